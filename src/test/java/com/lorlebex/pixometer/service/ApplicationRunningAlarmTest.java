/*
 * applicationAlarm finds the alarm by the class its pending intent targets. fireStartsSync fires
 * that alarm inside the rule's check, which answers whether UpdateService was started. The test
 * goes through the activity lifecycle twice: first with no account, then after the rule has
 * created, logged in and checked an active account. Each time it checks that the alarm exists
 * while the activity is set up and is gone after pause and stop.
 */
package com.lorlebex.pixometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.lorlebex.pixometer.MainActivity;
import com.lorlebex.pixometer.MeterServiceRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * While an activity of the app runs, the application alarm repeats every sync_frequency minutes and
 * starts a sync for an active, logged-in account; it stops with the last activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationRunningAlarmTest {

    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /**
     * Returns the first scheduled alarm whose saved intent names ApplicationRunningAlarm as its
     * component, or null when none is scheduled; the app's other alarms are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm applicationAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(ApplicationRunningAlarm.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm and answers whether it started UpdateService. */
    private boolean fireStartsSync() {
        return rule.startsUpdateService(new Runnable() {
            @Override
            public void run() {
                alarms.fireAlarm(applicationAlarm());
            }
        });
    }

    @Test
    public void runsWithTheActivitiesAndSyncsOnlyForAnActiveLoggedInAccount() throws Exception {
        ActivityController<MainActivity> loggedOut = Robolectric.buildActivity(MainActivity.class).setup();
        // 10 * 60 * 1000 ms is ten minutes, matching the sync frequency default of 10 that
        // PreferencesTest reads.
        assertEquals(10 * 60 * 1000, applicationAlarm().getIntervalMs());
        // With no account, the alarm fires but no sync starts.
        assertFalse(fireStartsSync());
        // Stopping the only running activity must remove the alarm.
        loggedOut.pause().stop();
        assertNull(applicationAlarm());

        // The order is create, log in, then check the status; the second activity is set up and
        // the alarm fired only after all three.
        rule.createActiveAccount("alarm@example.org", "secret-1");
        rule.logIn("alarm@example.org", "secret-1");
        rule.checkAccountStatus();
        ActivityController<MainActivity> loggedIn = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(fireStartsSync());
        loggedIn.pause().stop();
        assertNull(applicationAlarm());
    }
}
