/*
 * Base for outgoing API calls: each subclass supplies its endpoint URL and POST body, while this
 * class carries the HTTP method, the authentication and image-upload flags, and the Gson instance
 * used for serialization. The constructor defaults to an authenticated GET without image upload.
 */
package com.lorlebex.pixometer.networking;

import com.google.gson.Gson;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkingFactory;

import java.io.Serializable;

public abstract class Request implements Serializable {

    // HTTP methods
    protected static final String METHOD_GET = "GET";
    protected static final String METHOD_POST = "POST";
    protected static final String METHOD_DELETE = "DELETE";

    private String baseUrl;

    protected String method;

    /**
     * needs authentication or not
     */
    private boolean authentication;

    private Gson gson;

    private boolean imageUpload;

    /**
     * The base URL is read from NetworkingFactory once and kept in a field, so each request holds
     * the value current at construction.
     */
    public Request(Gson gson) {
        this.gson = gson;
        this.authentication = true;
        this.baseUrl = NetworkingFactory.getUrl();
        this.method = METHOD_GET; // default
        this.imageUpload = false;
    }

    protected abstract String getUrl();

    /**
     * Body text sent when the method is POST.
     */
    protected abstract String getPostParameters();

    public String getMethod() {
        return method;
    }

    /**
     * Any string is accepted here, but isPost and isDelete compare case-sensitively, so "post"
     * counts as neither.
     */
    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public void setAuthentication(boolean authentication) {
        this.authentication = authentication;
    }

    public Gson getGson() {
        return gson;
    }

    public void setGson(Gson gson) {
        this.gson = gson;
    }

    protected String getBaseUrl() {
        return baseUrl;
    }

    public boolean isPost() {
        return method.equals(METHOD_POST);
    }

    public boolean isDelete() {
        return method.equals(METHOD_DELETE);
    }

    public boolean isImageUpload() {
        return imageUpload;
    }

    public void setImageUpload(boolean imageUpload) {
        this.imageUpload = imageUpload;
    }

}
