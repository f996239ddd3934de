/*
 * Static tag-and-message logging hooks for four levels; the bodies are empty, so calls produce no
 * output.
 */
package com.lorlebex.meterreading;

final class Logger {
    static void logInfo(final String tag, final String message) {
    }

    static void logError(final String tag, final String message, final Exception exception) {
    }

    static void logDebug(final String tag, final String message) {
    }

    static void logWarning(final String tag, final String message) {
    }
}
