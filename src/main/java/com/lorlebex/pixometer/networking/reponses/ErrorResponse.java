package com.lorlebex.pixometer.networking.reponses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Error body from the server. Missing JSON keys leave their fields null. localErrorMessage has no
 * serialization annotations and is filled only in code.
 */
public class ErrorResponse {
    /**
     * Annotated names are the JSON keys and must match what the server sends.
     */
    @SerializedName("non_field_errors")
    @Expose
    private List<String> nonFieldErrors;
    @SerializedName("detail")
    @Expose
    private String detail;
    @SerializedName("image")
    @Expose
    private List<String> image;

    /**
     * Error message set locally, not read from the response.
     */
    private String localErrorMessage;

    /**
     *
     * @return
     * The nonFieldErrors
     */
    public List<String> getNonFieldErrors() {
        return nonFieldErrors;
    }

    /**
     *
     * @return
     * The detail
     */
    public String getDetail() {
        return detail;
    }

    /**
     *
     * @return
     * The image
     */
    public List<String> getImage() {
        return image;
    }

    /**
     * @return local error message
     */
    public String getLocalErrorMessage() {
        return localErrorMessage;
    }

    /**
     * @param localErrorMessage set local error message
     */
    public void setLocalErrorMessage(String localErrorMessage) {
        this.localErrorMessage = localErrorMessage;
    }

    @Override
    public String toString() {
        // Null fields print as 'null', so the output always shows all four lines.
        return "non field errors = '" + nonFieldErrors + "'\n" +
                "detail = '" +detail + "'\n" +
                "image = '" +image + "'\n" +
                "localErrorMessage = '" +localErrorMessage + "'";
    }
}
