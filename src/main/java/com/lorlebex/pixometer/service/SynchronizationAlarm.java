/*
 * Runs a sync pass each time its broadcast arrives, either from the repeating alarm that
 * startAlarm schedules or from a direct broadcast. startAlarm and stopAlarm build the same intent
 * with request code 0, so stopAlarm's PendingIntent matches the one startAlarm registered and
 * cancels it.
 */
package com.lorlebex.pixometer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorlebex.pixometer.utils.DebugLog;

public class SynchronizationAlarm extends BroadcastReceiver {

	private static final String TAG = SynchronizationAlarm.class.getName();
	private static final int MINUTE_COUNT = 30;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		Synchronization synchronization = new Synchronization(context);
		DebugLog.d(TAG, "Synchronization Alarm went off!");
		synchronization.update();
		
	}

	public void startAlarm(Context context) {

		DebugLog.d(TAG, "starting Synchronization Alarm manager");

		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SynchronizationAlarm.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so calling startAlarm again
		// reschedules instead of adding a second alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);

		
		// Fires immediately, then every 30 × 60000 = 1,800,000 ms; RTC alarms do not wake a
		// sleeping device.
		alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), MINUTE_COUNT*60000, pendingIntent); 

	}

	public void stopAlarm(Context context) {
		DebugLog.d(TAG, "stopping Synchronization Alarm manager");

		Intent intent = new Intent(context, SynchronizationAlarm.class);
		PendingIntent pendingIntent = PendingIntent
				.getBroadcast(context, 0, intent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);

	}
}
