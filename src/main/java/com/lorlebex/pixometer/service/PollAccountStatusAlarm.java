/*
 * Repeats an account-status check about every ten seconds by chaining one-shot alarms. startAlarm
 * schedules the first alarm, and each broadcast runs the check and schedules the next, unless
 * stopAlarm has set the static stop flag and cancelled the pending alarm.
 */
package com.lorlebex.pixometer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.DebugLog;

public class PollAccountStatusAlarm extends BroadcastReceiver {
	private static final String TAG = PollAccountStatusAlarm.class.getName();

	/**
	 * Delay between checks: 10 × 1000 = 10000 ms.
	 */
	private static final int SECONDS_COUNT = 10;


	private static int intervalMillis = SECONDS_COUNT * 1000;
	/**
	 * Static, so a flag set through one instance is seen by the new receiver instance the system
	 * creates for each broadcast.
	 */
	private static boolean shouldStop = true;

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.d(TAG, "PollAccountStatus Alarm went off!");

		AccountManager manager = AccountManager.sharedInstance();
		if(manager != null) {
			manager.checkAccountStatus(context);
		} else {
			DebugLog.d(TAG, "AccountManager not available");
		}

		//check if alarm should be stopped again
		if(!shouldStop) {
			scheduleNextAlarm(context);
		}
	}

	public void startAlarm(Context context) {
		DebugLog.d(TAG, "starting AccountStatus polling");
		shouldStop = false;
		scheduleNextAlarm(context);

	}

	private void scheduleNextAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// stopAlarm uses the same request code and target class, so its cancel matches this
		// PendingIntent; the RTC type does not wake the device.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, PollAccountStatusAlarm.class), 0);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + intervalMillis, pendingIntent);
	}

	public void stopAlarm(Context context) {
		DebugLog.d(TAG, "stopping AccountStatus polling");
		Intent intent = new Intent(context, PollAccountStatusAlarm.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, 0);
		shouldStop = true;

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
