/*
 * Interprets the reply to an account-activation GET, read in raw format rather than parsed as
 * JSON. checkResponseStatus accepts 200 and the redirect codes 301, 302 and 307, and on any other
 * code records an error status read from the response header. success() then judges the outcome by
 * the URL the request ended at, not by the status code.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.lorlebex.pixometer.networking.Response;
import com.lorlebex.pixometer.utils.DebugLog;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UserActivationResponseGET extends Response {

    private static final String TAG = UserActivationResponseGET.class.getSimpleName();

    /**
     * Returns true only when the resulting URL ends with "/accounts/activate/complete/"; for
     * example, a URL ending in "/accounts/activate/abc" gives false.
     */
    public boolean success() {
        DebugLog.d(TAG, getResultingUrl().toString());
        return getResultingUrl().toString().endsWith("/accounts/activate/complete/");
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws
            IOException {
        try {
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_OK:
                case 307: // TEMPORARY REDIRECT
                    mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                    return true;
                default:
                    mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(
                            connection.getHeaderField("X-Lorlebex-Error"));
                    return false;
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null" before logging, and the
            // exception is then rethrown to the caller.
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.RAW;
    }

    @Override
    public String toString() {
        return "UserHashResponseGET{" +
                " }";
    }
}
