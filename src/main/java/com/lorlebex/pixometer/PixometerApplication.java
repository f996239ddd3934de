/*
 * On process start, gives the application context to Preferences and Connectivity, registers the
 * lifecycle handler, and then loads MeterFallback.
 */
package com.lorlebex.pixometer;

import android.app.Application;

import com.lorlebex.pixometer.utils.Connectivity;
import com.lorlebex.pixometer.utils.MeterFallback;
import com.lorlebex.pixometer.utils.Preferences;

public class PixometerApplication extends Application {

    private static final String TAG = PixometerApplication.class.getCanonicalName();

    @Override
    public void onCreate() {
        super.onCreate();

        Preferences.setContext(this);

        Connectivity.init(this);

        this.registerActivityLifecycleCallbacks(new PixometerLifecycleHandler(this));

        MeterFallback.load(this);
    }
}
