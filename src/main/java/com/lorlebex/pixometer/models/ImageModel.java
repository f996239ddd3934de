/*
 * Carries an image resource as the server returns it, with its links and its created and modified
 * times as strings. It plugs into the Response base class by naming the expected format and by
 * judging success from the HTTP status code. The fields owner and bitmap have no @Expose and are
 * filled locally through their setters.
 */
package com.lorlebex.pixometer.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;

public class ImageModel extends Response implements Serializable {

    private static final String TAG = "ImageModel";

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("created")
    private String created;

    @Expose
    @SerializedName("modified")
    private String modified;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("image_download")
    private String imageDownload;

    private String owner;

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getImageDownload() {
        return imageDownload;
    }

    public void setImageDownload(String imageDownload) {
        this.imageDownload = imageDownload;
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Reports ResponseFormat.IMAGE to the Response base class as the format expected for this
     * response.
     */
    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.IMAGE;
    }

    @Override
    public String toString() {
        return "ImageModel{" +
                "owner='" + owner + '\'' +
                ", imageDownload='" + imageDownload + '\'' +
                ", url='" + url + '\'' +
                ", created='" + created + '\'' +
                ", modified='" + modified + '\'' +
                ", image='" + image + '\'' +
                '}';
    }

    /**
     * Only status 200 counts as success; any other code, including other 2xx codes such as 201 or
     * 204, returns false.
     */
    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        int responseCode;
        try {
            // getResponseCode throws IOException when the connection fails; the message is logged
            // under TAG and the same exception rethrown, so the caller still sees the failure.
            // String.valueOf turns a null message into the text "null" before logging.
            responseCode =  connection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
        return responseCode == HttpURLConnection.HTTP_OK;
    }
}
