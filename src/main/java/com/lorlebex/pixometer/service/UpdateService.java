/*
 * Keeps the periodic sync alarm alive while sync work is pending. startService marks sync as
 * needed, starts this service if it isn't already running, and broadcasts straight to
 * SynchronizationAlarm so a sync runs at once. onStartCommand schedules the repeating alarm,
 * onDestroy cancels it, and Synchronization calls stopService once the needed flag is cleared.
 */
package com.lorlebex.pixometer.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorlebex.pixometer.utils.Preferences;

public class UpdateService extends Service{

    private SynchronizationAlarm mAlarm = new SynchronizationAlarm();

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAlarm.stopAlarm(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mAlarm.startAlarm(getApplicationContext());
        // START_STICKY asks the system to recreate the service after it is killed, which schedules
        // the alarm again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    public static void startService(Context context) {
    	
		// anytime we add a task for synchronisation we also set this flag to true, so we can check if there's something to do later on and stop the service for now
		Preferences.setSyncNeeded(true);
        
        if (!isServiceRunning(context)) {
            context.startService(new Intent(context, UpdateService.class));
        }
		context.sendBroadcast(new Intent(context,SynchronizationAlarm.class));
    }

    public static void stopService(Context context) {
        context.stopService(new Intent(context, UpdateService.class));
    }
 
    private static boolean isServiceRunning(Context context) {
        
    	final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name across running services; the Integer.MAX_VALUE limit keeps any
        // from being left out of the list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UpdateService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        
        return false;
    }
}
