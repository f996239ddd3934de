/*
 * Holds one annotation box in the form the server uses, next to its local database id, the id of
 * its annotation and a change flag. Gson maps the seven @Expose fields under their snake_case
 * names. getRect turns the centre and size into an android Rect.
 */
package com.lorlebex.pixometer.models;

import android.graphics.Rect;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The box of an annotation in picture pixels, given by its centre and size. id, annotation and
 * localChanges are local only and are not sent.
 */
public class RectangleModel implements Serializable {

    private long id;

    /**
     * Key of the owning annotation; the box holds no reference to the annotation object.
     */
    private long annotation;

    /**
     * Starts false; nothing in this class sets it.
     */
    private boolean localChanges = false;

    @Expose
    @SerializedName("center_x")
    private int centerX;

    @Expose
    @SerializedName("center_y")
    private int centerY;

    @Expose
    @SerializedName("height")
    private int height;

    @Expose
    @SerializedName("width")
    private int width;

    @Expose
    @SerializedName("angle")
    private double angle;

    @Expose
    @SerializedName("sharpness")
    private double sharpness;

    @Expose
    @SerializedName("confidence")
    private double confidence;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAnnotation() {
        return annotation;
    }

    public void setAnnotation(long annotation) {
        this.annotation = annotation;
    }

    public boolean hasLocalChanges() {
        return localChanges;
    }

    public void setLocalChanges(boolean localChanges) {
        this.localChanges = localChanges;
    }

    public int getCenterX() {
        return centerX;
    }

    public void setCenterX(int centerX) {
        this.centerX = centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    public void setCenterY(int centerY) {
        this.centerY = centerY;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public double getSharpness() {
        return sharpness;
    }

    public void setSharpness(double sharpness) {
        this.sharpness = sharpness;
    }

    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    /**
     * The axis-aligned box around the centre; the angle is not applied.
     */
    public Rect getRect() {
        // Half the size is rounded down by integer division. For example, centre 10 and width 5
        // give left 8 and right 13, and with Rect's exclusive right edge that covers pixels 8 to
        // 12.
        int left = centerX - width / 2;
        int top = centerY - height / 2;
        // Right and bottom are computed as left plus size, not as centre plus half, so the Rect's
        // width and height always equal width and height, odd or even.
        return new Rect(left, top, left + width, top + height);
    }
}
