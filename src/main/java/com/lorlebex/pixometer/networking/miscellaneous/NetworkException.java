package com.lorlebex.pixometer.networking.miscellaneous;

import android.util.Log;

import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;

/**
 * Simple custom exception type for error-handling.
 */
public class NetworkException extends Exception {

    private static final String TAG = NetworkException.class.getCanonicalName();

    /**
     * Selection of useful error-status for the application to handle.
     */
    private LorlebexErrorStatus mLorlebexErrorStatus;

    /**
     * Sets the message of this Exception.
     *
     * @param detailMessage
     */
    public NetworkException(String detailMessage) {
        super(detailMessage);
        // Every instance starts as UNKNOWN, and subclasses overwrite it after calling super.
        // CheckAccountStatusAsync treats UNKNOWN as an undecided outcome.
        this.mLorlebexErrorStatus = LorlebexErrorStatus.UNKNOWN;
    }

    /**
     * Use that constructor to log the applied {@link Exception} automatically to the console (Logcat). Within the detailMessage you should
     * clarify where the exception occurred.
     *
     * @param e             The original exception
     * @param detailMessage Usually set to where it occurred for debug purpose
     */
    public NetworkException(Exception e, String detailMessage) {
        // The cause is only logged, not attached, so getCause() returns null for exceptions built
        // this way.
        super(detailMessage);
        this.mLorlebexErrorStatus = LorlebexErrorStatus.UNKNOWN;

        // Log the exception automatically
        if (e != null) {
            Log.e(TAG, "A network exception occurred!", e);
        } else {
            // A null cause still produces an error log line, but without a stack trace.
            Log.e(TAG, "A network exception without exception and/or message occurred!");
        }
    }

    public LorlebexErrorStatus getLorlebexErrorStatus() {
        return mLorlebexErrorStatus;
    }

    public void setLorlebexErrorStatus(final LorlebexErrorStatus lorlebexErrorStatus) {
        this.mLorlebexErrorStatus = lorlebexErrorStatus;
    }
}
