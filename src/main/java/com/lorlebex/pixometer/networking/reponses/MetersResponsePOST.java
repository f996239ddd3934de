/*
 * Checks the reply to a POST and has no parsed fields of its own. HTTP 201 means success with
 * NO_ERROR. Any other code, 200 included, fails with a status taken from the X-Lorlebex-Error
 * header.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class MetersResponsePOST extends Response {

    private static final String TAG = MetersResponsePOST.class.getSimpleName();

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(connection.getHeaderField("X-Lorlebex-Error"));
                return false;
            } else {
                mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            // The IOException is logged and rethrown, with the status field left unchanged.
            throw e;
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.JSON;
    }
}
