/*
 * Holds the reply to an authentication POST: Gson fills userId and token from the JSON keys
 * user_id and token, and checkResponseStatus decides whether the reply counts as a success. A 200
 * sets the error status to NO_ERROR and returns true. Any other code stores the status read from
 * the error header and returns false. Failures while reading the code are logged and rethrown.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UserAuthenticationResponsePOST extends Response {

    @SuppressWarnings("unused")
    private static final String TAG = UserAuthenticationResponsePOST.class.getSimpleName();

    /**
     * userId stays 0, and token stays null, until a JSON body has been parsed into this object.
     */
    @Expose
    @SerializedName("user_id")
    private int userId;


    @Expose
    @SerializedName("token")
    private String token;

    public UserAuthenticationResponsePOST() {
        super();
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws
            IOException {
        try {
            switch (connection.getResponseCode()) {
                // Only 200 counts as success. For any other code the error status comes from the
                // X-Lorlebex-Error header, and getHeaderField returns null when that header is
                // missing.
                case HttpURLConnection.HTTP_OK:
                    mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                    return true;
                default:
                    mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(
                            connection.getHeaderField("X-Lorlebex-Error"));
                    return false;
            }
        } catch (IOException e) {
            // String.valueOf keeps Log.e from receiving a null message, and rethrowing leaves the
            // handling of the failure to the caller.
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
        return "UserAuthenticationResponsePOST{" +
                "userId=" + userId +
                ", token='" + token + '\'' +
                '}';
    }
}
