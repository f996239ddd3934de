/*
 * Holds one annotation on an image: an optional rectangle, a meaning, its text and the numeric id
 * of the image it belongs to, mapped to JSON keys through Gson annotations. The public string
 * constants are fixed keys kept with the model; nothing in this class reads them.
 */
package com.lorlebex.pixometer.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AnnotationModel implements Serializable {
    public static final String VERSION = "com.lorlebex.meterreading.version";
    public static final String LOCATION = "location";
    public static final String NOTES = "notes";
    public static final String ZOOM = "video.zoom";
    public static final String CAPTURE_TYPE = "capture_type";
    public static final String VALUE = "value";

    private boolean localChanges = false;

    public boolean hasLocalChanges() {
        return this.localChanges;
    }

    public void setLocalChanges(boolean localChanges) {
        this.localChanges = localChanges;
    }

    @Expose
    @SerializedName("rectangle")
    private RectangleModel rectangle;

    private long id;

    @Expose
    @SerializedName("meaning")
    private String meaning;

    @Expose
    @SerializedName("text")
    private String text;

    /**
     * A numeric reference, unlike the String image field of ImageMetaModel.
     */
    @Expose
    @SerializedName("image")
    private long image;

    public RectangleModel getRectangle() {
        return rectangle;
    }

    public void setRectangle(RectangleModel rectangle) {
        this.rectangle = rectangle;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMeaning() {
        return meaning;
    }

    public void setMeaning(String meaning) {
        this.meaning = meaning;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getImage() {
        return image;
    }

    public void setImage(long image) {
        this.image = image;
    }

    @Override
    public String toString() {
        return "AnnotationModel{" +
                "rectangle=" + rectangle +
                ", id=" + id +
                ", meaning='" + meaning + '\'' +
                ", text='" + text + '\'' +
                ", image=" + image +
                '}';
    }
}
