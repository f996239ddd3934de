package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Response to an image upload. Only HTTP 201 Created counts as success.
 */
public class ImageResponsePOST extends Response {

    private static final String TAG = ImageResponsePOST.class.getSimpleName();

    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("image_download")
    @Expose
    private String imageDownload;
    @SerializedName("owner")
    @Expose
    private String owner;
    @SerializedName("image")
    @Expose
    private String image;
    /**
     * The JSON key "url" maps to imageUrl, while "image" is kept separately in image.
     */
    @SerializedName("url")
    @Expose
    private String imageUrl;
    @SerializedName("modified")
    @Expose
    private String modified;

    /**
     * The owner of the image.
     * @return The owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Image download URL.
     * @return The image download URL
     */
    public String getImageDownload() {
        return imageDownload;
    }

    /**
     * Image URL.
     * @return The image URL
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Creation timestamp as string.
     * @return Timestamp of creation as string
     */
    public String getCreated() {
        return created;
    }

    /**
     * Modification timestamp as string.
     * @return Timestamp of the last modification
     */
    public String getModified() {
        return modified;
    }

    public String getImage() {
        return image;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                // Any other code, including 200, is a failure. A missing, empty or non-numeric
                // X-Lorlebex-Error header becomes UNKNOWN.
                mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(connection.getHeaderField("X-Lorlebex-Error"));
                return false;
            } else {
                mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            // The error is logged and then rethrown, so the caller still sees the I/O failure.
            throw e;
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.JSON;
    }
}
