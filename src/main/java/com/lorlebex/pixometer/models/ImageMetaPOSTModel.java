/*
 * Copies the uploadable part of an ImageMetaModel into a body for Gson, with every field marked
 * @Expose. The local id, imagePath, imageDownload and localChanges are not copied. Each annotation
 * passes through AnnotationPOSTModel, which drops the annotation's id and image reference.
 */
package com.lorlebex.pixometer.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageMetaPOSTModel implements Serializable {
    @Expose
    @SerializedName("annotations")
    private List<AnnotationPOSTModel> annotations;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("camera_model")
    private String cameraModel;

    @Expose
    @SerializedName("flash")
    private boolean flash;

    @Expose
    @SerializedName("frame_number")
    private int frameNumber;

    @Expose
    @SerializedName("seconds_since_detection")
    private double secondsSinceDetection;

    @Expose
    @SerializedName("seconds_since_start")
    private double secondsSinceStart;

    @Expose
    @SerializedName("lat")
    private float lat;

    @Expose
    @SerializedName("lng")
    private float lng;

    @Expose
    @SerializedName("os_version")
    private String osVersion;

    @Expose
    @SerializedName("lorlebex_version")
    private String lorlebexVersion;

    /**
     * Converts an imageMetaModel to a POST model.
     * Converts also all annotations in the parent imageMetaModel.
     * Id info is excluded.
     * @param imageMetaModel model to convert
     */
    public ImageMetaPOSTModel(ImageMetaModel imageMetaModel) {
        // A null or empty source list leaves annotations null rather than an empty list; Gson
        // omits null fields unless built with serializeNulls, so the key may then be absent
        // instead of sent as [].
        if(imageMetaModel.getAnnotations() != null && imageMetaModel.getAnnotations().size() > 0) {
            this.annotations = new ArrayList<>();
            // Order is kept: the source list is walked front to back and each converted copy
            // appended.
            for(AnnotationModel annotation : imageMetaModel.getAnnotations()) {
                this.annotations.add(new AnnotationPOSTModel(annotation));
            }
        }
        // Values are copied as they are, with no checks or trimming; null strings stay null.
        this.image = imageMetaModel.getImage();
        this.cameraModel = imageMetaModel.getCameraModel();
        this.flash = imageMetaModel.isFlash();
        this.frameNumber = imageMetaModel.getFrameNumber();
        this.secondsSinceDetection = imageMetaModel.getSecondsSinceDetection();
        this.secondsSinceStart = imageMetaModel.getSecondsSinceStart();
        this.lat = imageMetaModel.getLat();
        this.lng = imageMetaModel.getLng();
        this.osVersion = imageMetaModel.getOsVersion();
        this.lorlebexVersion = imageMetaModel.getLorlebexVersion();
    }
}
