/*
 * Flat copy of a RectangleModel's geometry and quality scores for sending to the server: the
 * constructor copies all seven values once, and Gson writes them under snake_case keys such as
 * center_x.
 */
package com.lorlebex.pixometer.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RectanglePOSTModel implements Serializable {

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

    /**
     * Copies primitives, so later changes to rectangleModel do not show up here; a null argument
     * throws NullPointerException.
     */
    public RectanglePOSTModel(RectangleModel rectangleModel) {
        this.angle = rectangleModel.getAngle();
        this.centerX = rectangleModel.getCenterX();
        this.centerY = rectangleModel.getCenterY();
        this.height = rectangleModel.getHeight();
        this.width = rectangleModel.getWidth();
        this.sharpness = rectangleModel.getSharpness();
        this.confidence = rectangleModel.getConfidence();
    }
}
