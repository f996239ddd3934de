/*
 * Stopwatch on System.nanoTime that reports the seconds since the last start. startFrom backdates
 * the start by a skew, and after reset elapsedSeconds returns 0.
 */
package com.lorlebex.meterreading;

class FocusTimer {
    private long startNanos = 0;
    private boolean running = false;

    boolean isRunning() {
        return running;
    }

    void start() {
        startNanos = System.nanoTime();
        running = true;
    }

    void startFrom(final double skewSeconds) {
        // For example, 1.5 s becomes 1,500,000 µs here and 1.5e9 ns after the next line.
        long skewNanos = (long) (skewSeconds * 1e6);
        skewNanos *= 1000L;
        startNanos = System.nanoTime() - skewNanos;
        running = true;
    }

    @SuppressWarnings("WeakerAccess")
    void reset() {
        startNanos = 0L;
        running = false;
    }

    double elapsedSeconds() {
        if (!isRunning()) {
            return 0d;
        }
        final long now = System.nanoTime();
        return ((double) (now - startNanos)) / (1e9);
    }
}
