/*
 * Decodes one page of reading requests from JSON, together with the next value the server gives
 * for paging. It turns the HTTP status and the X-Lorlebex-Error header into mLorlebexErrorStatus,
 * and the boolean it returns tells whether the call counts as a success.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * One page of reading requests. Only HTTP 200 counts as success.
 */
public class ReadingRequestsResponseGET extends Response {

    private static final String TAG = ReadingRequestsResponseGET.class.getSimpleName();
    @SerializedName("next")
    @Expose
    private String next;
    @SerializedName("results")
    @Expose
    private List<ReadingRequestModel> results;

    public List<ReadingRequestModel> getResults() {
        return results;
    }

    public String getNext() { return next; }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        try {
            // Any code other than 200 is a failure, and the status comes from the X-Lorlebex-Error
            // header.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Other 2xx codes, such as 201 or 204, also end up here and return false.
                mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(connection.getHeaderField("X-Lorlebex-Error"));
                return false;
            } else {
                // Overwrites any status from an earlier check, so the field reflects only the last
                // response.
                mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                return true;
            }
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null" so that it can be logged.
            // The exception is then rethrown unchanged to the caller.
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        // JSON matches the Gson annotations on next and results.
        return ResponseFormat.JSON;
    }
}
