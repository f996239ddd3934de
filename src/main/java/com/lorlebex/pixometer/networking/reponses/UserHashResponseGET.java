/*
 * Maps the reply to a GET that returns a user's hash: the JSON key changed_hash is read into hash,
 * which getHash returns and which stays null until parsing fills it. checkResponseStatus treats
 * only 200 as success and otherwise records an error status from the response header. Failures to
 * read the status code are logged and rethrown.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UserHashResponseGET extends Response {

    @SuppressWarnings("unused")
    private static final String TAG = UserHashResponseGET.class.getSimpleName();

    /**
     * The JSON key is changed_hash, not hash, so the field can be renamed as long as the
     * annotation keeps that key.
     */
    @Expose
    @SerializedName("changed_hash")
    private String hash;

    public UserHashResponseGET() {
        super();
    }

    public String getHash() {
        return hash;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws
            IOException {
        try {
            switch (connection.getResponseCode()) {
                // Only 200 counts as success. Other codes take their error status from the
                // X-Lorlebex-Error header, which is null if absent.
                case HttpURLConnection.HTTP_OK:
                    mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                    return true;
                default:
                    mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(
                            connection.getHeaderField("X-Lorlebex-Error"));
                    return false;
            }
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.JSON;
    }

    @Override
    public String toString() {
        return "UserHashResponseGET{" +
                ", hash='" + hash + '\'' + '}';
    }
}
