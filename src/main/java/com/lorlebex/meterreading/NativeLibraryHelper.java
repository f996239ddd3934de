/*
 * Reports whether this device can run the native meter-reading code. A small checker library is
 * loaded first and its native method is asked whether NEON is available; only if it is, the main
 * library is loaded. A load failure or missing NEON yields false rather than an exception.
 */
package com.lorlebex.meterreading;

import android.util.Log;

/**
 * Helper class for loading native libraries.
 */
final class NativeLibraryHelper {

    private static final String TAG = NativeLibraryHelper.class.getCanonicalName();

    /**
     * Private constructor, no instances of this class can be created.
     *
     */
    private NativeLibraryHelper() {
    }

    static boolean loadNativeLibraries() {
        boolean isSupported = false;

        boolean isNeonSupported;
        try {
            System.loadLibrary("neon-checker");
            // This native call can only bind once the checker library is loaded, so it must follow
            // loadLibrary.
            isNeonSupported = isNeonSupported();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "MeterReading is not supported on this architecture", e);
            // prevent usage of the library
            isNeonSupported = false;
        }

        if (!isNeonSupported) {
            Log.e(TAG, "MeterReading is not supported on this architecture as NEON is not available.");
            // Returning early skips loading the main library entirely.
            return false;
        }

        try {
            System.loadLibrary("meterreading");
            isSupported = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "MeterReading is not supported on this architecture", e);
        }

        return isSupported;
    }

    private static native boolean isNeonSupported();
}
