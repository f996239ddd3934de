/*
 * Carries a reply of hash entries plus a changed_hash value, mapped by Gson from the JSON keys,
 * with a getter for every field. The base Response calls checkResponseStatus. HTTP 200 sets
 * NO_ERROR and returns true, and any other code sets a status parsed from the X-Lorlebex-Error
 * header and returns false.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.models.UrlHashModel;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

public class ReadingHashesResponseGET extends Response {

    private static final String TAG = ReadingHashesResponseGET.class.getSimpleName();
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
     * Mapped from changed_hash; null when the reply omits that key.
     */
    @SerializedName("changed_hash")
    @Expose
    private String hash;
    @SerializedName("results")
    @Expose
    List<UrlHashModel> results;

    public String getHash() {
        return hash;
    }

    public List<UrlHashModel> getResults() {
        return results;
    }

    public int getCount() { return count; }

    /**
     * Returned unchecked, so it may be null or empty. Unlike MeterHashesResponseGET there is no
     * hasNext here, so callers check both cases themselves.
     */
    public String getNext() { return next; }

    public String getPrevious() { return previous; }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        try {
            // Any code other than 200 is a failure, and the status comes from the X-Lorlebex-Error
            // header.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Example: header "3" gives WRONG_PASSWORD, while an empty header gives UNKNOWN
                // without any parse attempt.
                mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(connection.getHeaderField("X-Lorlebex-Error"));
                return false;
            } else {
                mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                return true;
            }
        } catch (IOException e) {
            // Logging then rethrowing keeps the failure visible to the caller and leaves
            // mLorlebexErrorStatus as it was.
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
        return "MeterHashesResponseGET{" +
                "count=" + count +
                ", next='" + next + '\'' +
                ", previous='" + previous + '\'' +
                ", hash='" + hash + '\'' +
                ", results=" + results +
                '}';
    }
}
