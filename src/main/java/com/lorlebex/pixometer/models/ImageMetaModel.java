/*
 * Describes one captured image and the conditions it was taken under: camera, flash, frame number,
 * timings, position and version strings, together with its annotations. Fields marked @Expose map
 * to JSON keys through Gson. The fields id, imagePath and localChanges carry no @Expose and so
 * stay local when Gson honours that annotation. ImageMetaPOSTModel is built from an instance of
 * this class for upload. equals and hashCode let instances be matched by value in lists and
 * hash-based collections.
 */
package com.lorlebex.pixometer.models;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageMetaModel implements Serializable {
    /**
     * Set through setLocalChanges; equals compares it, so the same image with and without pending
     * edits counts as unequal.
     */
    private boolean localChanges = false;

    @Expose
    @SerializedName("annotations")
    private List<AnnotationModel> annotations;

    @Expose
    @SerializedName("image")
    private String image;

    @Expose
    @SerializedName("image_download")
    private String imageDownload;

    /**
     * Not exposed to JSON, yet compared in equals and one of the three inputs to hashCode.
     */
    private long id;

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

    /**
     * A device-side path kept apart from image. It is not exposed and not printed by toString, but
     * it takes part in both equals and hashCode, so changing it on an instance held as a HashMap
     * key or HashSet entry leaves that entry under the old hash.
     */
    private String imagePath;

    @Expose
    @SerializedName("lorlebex_version")
    private String lorlebexVersion;

    public String getImagePath() {
        return this.imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public boolean hasLocalChanges() {
        return this.localChanges;
    }

    public void setLocalChanges(boolean localChanges) {
        this.localChanges = localChanges;
    }

    public List<AnnotationModel> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<AnnotationModel> annotations) {
        this.annotations = annotations;
    }

    /**
     * Creates the list on first use, so annotations can be added while the list is null, as it is
     * after construction or after setAnnotations(null). Duplicates are kept; nothing checks
     * whether the annotation is already present.
     */
    public void addAnnotation(AnnotationModel annotation) {
        if(this.annotations == null) {
            this.annotations = new ArrayList<>();
        }
        this.annotations.add(annotation);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getImageDownload() {
        return imageDownload;
    }

    public void setImageDownload(String imageDownload) {
        this.imageDownload = imageDownload;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCameraModel() {
        return cameraModel;
    }

    public void setCameraModel(String cameraModel) {
        this.cameraModel = cameraModel;
    }

    public boolean isFlash() {
        return flash;
    }

    public void setFlash(boolean flash) {
        this.flash = flash;
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    public void setFrameNumber(int frameNumber) {
        this.frameNumber = frameNumber;
    }

    public double getSecondsSinceDetection() {
        return secondsSinceDetection;
    }

    public void setSecondsSinceDetection(double secondsSinceDetection) {
        this.secondsSinceDetection = secondsSinceDetection;
    }

    public double getSecondsSinceStart() {
        return secondsSinceStart;
    }

    public void setSecondsSinceStart(double secondsSinceStart) {
        this.secondsSinceStart = secondsSinceStart;
    }

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLng() {
        return lng;
    }

    public void setLng(float lng) {
        this.lng = lng;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getLorlebexVersion() {
        return lorlebexVersion;
    }

    public void setLorlebexVersion(String lorlebexVersion) {
        this.lorlebexVersion = lorlebexVersion;
    }

    /**
     * Annotations are not compared. The String fields (image, imageDownload, cameraModel,
     * osVersion, imagePath, lorlebexVersion) may be null, and two nulls count as equal.
     * secondsSinceDetection is compared after a cast to float, so values that differ only beyond
     * float precision count as equal: 0.1 and 0.10000000001 both round to the same float. secondsSinceStart is compared as an exact double.
     */
    @Override
    public boolean equals(Object o) {
        // Any argument that is not an ImageMetaModel, including null, skips the field checks. lat
        // and lng are compared as floats with ==, so they must match exactly.
        if(o instanceof ImageMetaModel) {
            ImageMetaModel item = (ImageMetaModel) o;
            return TextUtils.equals(image, item.image)
                    && TextUtils.equals(imageDownload, item.imageDownload)
                    && id == item.id
                    && TextUtils.equals(cameraModel, item.cameraModel)
                    && flash == item.flash
                    && frameNumber ==  item.frameNumber
                    && (float) secondsSinceDetection == (float) item.secondsSinceDetection
                    && secondsSinceStart == item.secondsSinceStart
                    && lat == item.lat
                    && lng == item.lng
                    && TextUtils.equals(osVersion, item.osVersion)
                    && TextUtils.equals(imagePath, item.imagePath)
                    && TextUtils.equals(lorlebexVersion, item.lorlebexVersion)
                    && localChanges == item.localChanges;
        }
        // ImageMetaModel extends Object directly, so this is the identity check; since o is not an
        // ImageMetaModel here, it yields false.
        return super.equals(o);
    }

    /**
     * Built from fields that equals compares exactly, so equal instances get equal hashes.
     */
    @Override
    public int hashCode() {
        // The long id is boxed to Long in the array, and Arrays.hashCode counts a null image or
        // imagePath as 0 instead of failing.
        return Arrays.hashCode(new Object[]{image, imagePath, id});
    }

    /**
     * Leaves out imagePath even though equals compares it, so two logged instances can print
     * identically yet be unequal.
     */
    @Override
    public String toString() {
        return "ImageMetaModel{" +
                "annotations=" + annotations +
                ", image='" + image + '\'' +
                ", imageDownload='" + imageDownload + '\'' +
                ", id=" + id +
                ", cameraModel='" + cameraModel + '\'' +
                ", flash=" + flash +
                ", frameNumber=" + frameNumber +
                ", secondsSinceDetection=" + secondsSinceDetection +
                ", secondsSinceStart=" + secondsSinceStart +
                ", lat=" + lat +
                ", lng=" + lng +
                ", osVersion='" + osVersion + '\'' +
                ", lorlebexVersion='" + lorlebexVersion + '\'' +
                ", localChanges=" + localChanges +
                '}';
    }
}
