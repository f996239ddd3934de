/*
 * Holds the reply to a registration POST: Gson fills userId, token, email and url from the JSON
 * keys user_id, token, email and url. checkResponseStatus treats only 201 Created as success, so a
 * 200 counts as a failure here and takes its error status from the header. getResponseMessage
 * turns two failure codes into localized text and leaves every other code to the base Response. IO
 * failures while reading the code are logged and rethrown.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.content.Context;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UserRegistrationResponsePOST extends Response {

    @SuppressWarnings("unused")
    private static final String TAG = UserRegistrationResponsePOST.class.getSimpleName();

    public static final String REGISTRATION_STATUS = "RegistrationStatus";

    @Expose
    @SerializedName("user_id")
    private int userId;

    @Expose
    @SerializedName("token")
    private String token;

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("url")
    private String url;

    public UserRegistrationResponsePOST() {
        super();
    }

    public int getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws
            IOException {
        try {
            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_CREATED:
                    mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                    return true;
                default:
                    // The error status comes from the X-Lorlebex-Error header, which is null when
                    // the header is absent.
                    mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(
                            connection.getHeaderField("X-Lorlebex-Error"));
                    return false;
            }
        } catch (IOException e) {
            // String.valueOf keeps a null exception message from reaching Log.e as null.
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
    }

    @Override
    protected String getResponseMessage(Context context, int responseCode) {
        // Maps 400 to the password-too-short string and 409 to the already-registered string from
        // the app resources; a 500, for example, falls through to super.getResponseMessage.
        switch (responseCode) {
            case HttpURLConnection.HTTP_BAD_REQUEST:
                return context.getString(R.string.error_password_too_short);
            case HttpURLConnection.HTTP_CONFLICT:
                return context.getString(R.string.error_account_already_registered);
            default:
                return super.getResponseMessage(context, responseCode);
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.JSON;
    }

    @Override
    public String toString() {
        // Only userId and token are printed; email and url are left out of this text.
        return "UserRegistrationResponsePOST{" +
                "userId=" + userId +
                ", token='" + token + '\'' +
                '}';
    }
}
