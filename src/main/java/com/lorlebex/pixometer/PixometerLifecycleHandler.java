/*
 * Keeps the periodic sync alarm and the speech service running for as long as any activity of the
 * app is in the started state, by counting start and stop callbacks. The first start begins both
 * and the last stop ends both; the other callbacks do nothing. The count only stays in step if the
 * handler is registered before the first activity starts.
 */
package com.lorlebex.pixometer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lorlebex.pixometer.service.ApplicationRunningAlarm;
import com.lorlebex.pixometer.service.SpeechService;
import com.lorlebex.pixometer.utils.Preferences;

/**
 * Counts the started activities. While at least one runs, ApplicationRunningAlarm syncs
 * periodically and, when results are read out, SpeechService speaks them; both stop with the last
 * activity.
 */
public class PixometerLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    private final Context context;

    private final ApplicationRunningAlarm alarm = new ApplicationRunningAlarm();

    /**
     * Started minus stopped activities. Moving between two activities keeps it above zero, since
     * Android starts the next activity before it stops the previous one.
     */
    private int startedActivities = 0;

    public PixometerLifecycleHandler(Context context) {
        this.context = context;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the change from 0 to 1 starts the
        // alarm.
        if (startedActivities++ == 0) {
            alarm.startAlarm(context);
            // The preference is read only here, so changing it while activities run takes effect
            // at the next first start.
            if (Preferences.getReadOutResults()) {
                context.startService(new Intent(context, SpeechService.class));
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0) {
            alarm.stopAlarm(context);
            // Stopped whether or not the preference started it.
            context.stopService(new Intent(context, SpeechService.class));
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
