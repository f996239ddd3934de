/*
 * The test creates an account through the shared AccountManager and waits until its network status
 * reads inactive. It then starts MainActivity and checks that the poll alarm is due about ten
 * seconds after a time noted just before. An observer counts RefreshFeatures notifications, so the
 * test can wait for the first poll to finish before checking that the status and the alarm remain.
 * Opening the activation link and firing again must turn the status active and remove the alarm.
 */
package com.lorlebex.pixometer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.lorlebex.pixometer.MainActivity;
import com.lorlebex.pixometer.MeterServiceRule;
import com.lorlebex.pixometer.utils.AccountManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

/**
 * A new account is inactive until its link is opened: while the app shows it, its status is polled
 * every ten seconds, and polling stops once the account is active.
 */
@RunWith(RobolectricTestRunner.class)
public class PollAccountStatusAlarmTest {

    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /**
     * Like the lookup for the application alarm, but matched on PollAccountStatusAlarm; returns
     * null when it is not scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm pollAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(PollAccountStatusAlarm.class.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Builds a waitFor condition that compares the shared AccountManager's current status with the
     * given constant by identity.
     */
    private static Callable<Boolean> status(final AccountManager.Network_AccountStatus status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountManager.sharedInstance().getNetworkAccountStatus() == status;
            }
        };
    }

    @Test
    public void pollsWhileTheAccountIsInactiveAndStopsOnceItIsActive() throws Exception {
        AccountManager.sharedInstance().tryToCreateAccount(app, "poll@example.org", "secret-1");
        MeterServiceRule.waitFor(status(AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted));
        // Noted before the activity starts, so it is a lower bound: an alarm scheduled at any
        // later moment triggers at or after started + 10000 ms.
        long started = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup();

        // A one-element array, because the anonymous observer can only capture effectively final
        // locals.
        final int[] checks = {0};
        // Added after the activity is set up, so notifications from account creation and setup are
        // not counted; fields other than RefreshFeatures add 0.
        AccountManager.sharedInstance().addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object field) {
                checks[0] += field == AccountManager.AccountManagerFields.AccountManager_RefreshFeatures ? 1 : 0;
            }
        });
        ShadowAlarmManager.ScheduledAlarm alarm = pollAlarm();
        // The upper bound uses the current time, so the trigger must be ten seconds after some
        // moment between started and now.
        assertTrue(alarm.getTriggerAtMs() >= started + 10000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 10000);
        alarms.fireAlarm(alarm);
        // Exactly one refresh means the first poll has finished; after it, the status must still
        // be inactive and an alarm must still be scheduled.
        MeterServiceRule.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return checks[0] == 1;
            }
        });
        assertEquals(AccountManager.Network_AccountStatus.Network_AccountStatus_InactiveOrDeleted, AccountManager.sharedInstance().getNetworkAccountStatus());
        assertNotNull(pollAlarm());

        // Fetches the activation link from the test server with GET and no body, so the next poll
        // should find the account active.
        rule.api("GET", rule.server.getActivationLink("poll@example.org"), null);
        alarms.fireAlarm(pollAlarm());
        MeterServiceRule.waitFor(status(AccountManager.Network_AccountStatus.Network_AccountStatus_Active));
        // Once the account is active, no poll alarm remains scheduled.
        assertNull(pollAlarm());
    }
}
