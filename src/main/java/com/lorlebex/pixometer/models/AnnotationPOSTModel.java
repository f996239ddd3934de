package com.lorlebex.pixometer.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AnnotationPOSTModel implements Serializable {
    @Expose
    @SerializedName("rectangle")
    private RectanglePOSTModel rectangle;

    @Expose
    @SerializedName("meaning")
    private String meaning;

    @Expose
    @SerializedName("text")
    private String text;

    /**
     * Creates a POST model from the given annotation model.
     * Excludes id & image parent reference.
     * @param annotationModel the model to convert
     */
    public AnnotationPOSTModel(AnnotationModel annotationModel) {
        // With no rectangle the POST field stays null, and Gson's default settings then leave the
        // key out of the JSON. A null annotationModel throws NullPointerException here.
        if (annotationModel.getRectangle() != null) {
            this.rectangle = new RectanglePOSTModel(annotationModel.getRectangle());
        }
        this.meaning = annotationModel.getMeaning();
        this.text = annotationModel.getText();
    }
}
