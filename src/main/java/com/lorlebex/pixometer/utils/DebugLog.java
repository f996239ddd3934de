package com.lorlebex.pixometer.utils;

/**
 * Debug logging; all calls are no-ops in this build.
 */
public class DebugLog {

    /**
     * Bodies are empty, so every message passed here is discarded.
     */
    public static void i(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }

    public static void v(String tag, String message) {
    }
}
