/*
 * Keeps a repeating alarm that starts the update service in the background. startAlarm schedules a
 * broadcast to this same receiver, and onReceive starts UpdateService only when the account allows
 * it. stopAlarm cancels the broadcast, and restartAlarm chains stop and start so a new sync
 * frequency takes effect.
 */
package com.lorlebex.pixometer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.DebugLog;
import com.lorlebex.pixometer.utils.Preferences;

public class ApplicationRunningAlarm extends BroadcastReceiver {

    private static final String TAG = ApplicationRunningAlarm.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.d(TAG, "Application Alarm went off!");
        // start update service if necessary

        AccountManager accountManager = AccountManager.sharedInstance();
        boolean loggedIn = accountManager.isLoggedIn();
        // The service starts only when the user is logged in and the network account status is
        // active. Otherwise the alarm goes off and nothing happens.
        boolean activeAccount = accountManager.getNetworkAccountStatus() == AccountManager.Network_AccountStatus.Network_AccountStatus_Active;

        if(loggedIn && activeAccount) {
            UpdateService.startService(context);
        }
    }

    public void startAlarm(Context context) {
        DebugLog.i(TAG, "starting Application Alarm manager");
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ApplicationRunningAlarm.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The sync frequency is taken as minutes and turned into milliseconds, so 15 gives 15 * 60
        // * 1000 = 900000.
        int alarmFrequency = Preferences.getSyncFrequency() * 60 * 1000;
        // The first alarm goes off at once. With RTC the alarm does not wake a sleeping device.
        manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), alarmFrequency, pendingIntent);
    }

    public void stopAlarm(Context context) {
        DebugLog.i(TAG, "stopping Application Alarm manager");
        Intent intent = new Intent(context, ApplicationRunningAlarm.class);
        // This is built with the same intent and request code 0 as in startAlarm, so the
        // PendingIntent matches and cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    /**
     * Stopping first clears the old schedule, and starting again reads the current sync frequency.
     */
    public void restartAlarm(Context context) {
        stopAlarm(context);
        startAlarm(context);
    }

}
