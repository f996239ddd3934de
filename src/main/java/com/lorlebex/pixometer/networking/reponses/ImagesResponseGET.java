/*
 * Holds a parsed list-of-images reply whose annotated fields are mapped by Gson from the JSON
 * keys, while the base Response calls checkResponseStatus to decide success. Only HTTP 200 counts.
 * Any other code records a status parsed from the X-Lorlebex-Error header, and an IOException
 * while reading the code is logged and rethrown.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.models.ImageModel;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class ImagesResponseGET extends Response {

    private static final String TAG = ImagesResponseGET.class.getSimpleName();

    @SerializedName("count")
    @Expose
    private int count;
    @SerializedName("next")
    @Expose
    private String next;
    @SerializedName("previous")
    @Expose
    private String previous;
    /**
     * The field stays null when the key is missing; getResults returns it as is.
     */
    @SerializedName("results")
    @Expose
    private List<ImageModel> results;

    public List<ImageModel> getResults() {
        return results;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        try {
            // Any code other than 200 is a failure, and the status comes from the X-Lorlebex-Error
            // header.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Example: header "11" gives NOT_LOGGED_IN. A missing header makes getHeaderField
                // return null and yields UNKNOWN. "0" yields NO_ERROR, although false is still
                // returned.
                mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(connection.getHeaderField("X-Lorlebex-Error"));
                return false;
            } else {
                mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                return true;
            }
        } catch (IOException e) {
            // String.valueOf writes "null" when the exception has no message; mLorlebexErrorStatus
            // is not touched on this path.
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
        return "ImagesResponseGET{" +
                "count=" + count +
                ", next='" + next + '\'' +
                ", previous='" + previous + '\'' +
                ", results=" + results +
                '}';
    }
}
