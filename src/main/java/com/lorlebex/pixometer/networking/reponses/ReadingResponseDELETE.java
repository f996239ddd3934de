package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Result of deleting a reading. Only the status matters here.
 */
public class ReadingResponseDELETE extends Response {

    private static final String TAG = ReadingResponseDELETE.class.getSimpleName();

    /**
     * The sucessful return code for a delete operation is {@link HttpURLConnection#HTTP_NO_CONTENT}
     * @param connection the HTTP {@link HttpURLConnection} to be checked for the correct return code.
     * @return true if the connection has {@link HttpURLConnection#HTTP_NO_CONTENT}, false else.
     * @throws IOException Is thrown if there was trouble reading the response.
     */
    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        try {
            // A 200 with a body still counts as failure; only 204 succeeds.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                // A missing or non-numeric X-Lorlebex-Error header becomes UNKNOWN.
                mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(connection.getHeaderField("X-Lorlebex-Error"));
                return false;
            } else {
                mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.RAW;
    }
}
