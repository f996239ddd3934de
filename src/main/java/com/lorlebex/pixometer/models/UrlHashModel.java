/*
 * Pairs a resource URL with its change hash as read from JSON, mapping the changed_hash key onto
 * the field hash; with no setters, values arrive through Gson.
 */
package com.lorlebex.pixometer.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UrlHashModel implements Serializable {

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("changed_hash")
    private String hash;

    public String getUrl() {
        return url;
    }

    public String getHash() {
        return hash;
    }

    @Override
    public String toString() {
        // Text form for logging; a missing url or hash prints as null inside the quotes.
        final StringBuilder sb = new StringBuilder("UrlHashModel{");
        sb.append("url='").append(url).append('\'');
        sb.append(", hash='").append(hash).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
