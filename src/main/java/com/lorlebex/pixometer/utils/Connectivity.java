/*
 * Reports whether the device has a connected active network, and whether that network is Wi-Fi or
 * mobile, using ConnectivityManager. Each call asks the system again, so nothing is cached between
 * calls.
 */
package com.lorlebex.pixometer.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the system's active network. init must be called once, with any context, before
 * the other methods.
 */
public final class Connectivity {

    /**
     * The application context, so holding it in a static field does not keep an activity alive.
     */
    private static Context context;

    private Connectivity() {
    }

    public static void init(Context context) {
        Connectivity.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        // On other transports, such as Ethernet, both type checks return false while isConnected
        // returns true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnectedMobile() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }
}
