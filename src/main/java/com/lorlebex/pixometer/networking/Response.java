/*
 * Base for parsed server replies: subclasses state the body format they expect and decide from the
 * open connection whether the status is acceptable. Each instance starts with an UNKNOWN error
 * status and a map from HTTP status codes to string resources, taken from NetworkingFactory.
 * getResponseMessage uses that map to turn a status code into localized text.
 */
package com.lorlebex.pixometer.networking;

import android.content.Context;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.base.SerializableSparseArray;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkingFactory;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class Response implements Serializable {

    private static final long serialVersionUID = 824056059663678000L;

    protected LorlebexErrorStatus mLorlebexErrorStatus;

    protected SerializableSparseArray responseStatuses;

    public enum ResponseFormat {
        RAW, JSON, IMAGE
    }

    private URL resultingUrl;

    protected abstract ResponseFormat getExpectedResponseFormat();

    protected abstract boolean checkResponseStatus(HttpURLConnection connection) throws IOException;

    public Response() {
        mLorlebexErrorStatus = LorlebexErrorStatus.UNKNOWN;
        responseStatuses = NetworkingFactory.getStatuses();
    }

    protected String getResponseMessage(Context context, int status) {
        // A code missing from the map falls back to the http_status_unknown string, so every
        // status resolves to some message.
        return context.getString(responseStatuses.get(status,R.string.http_status_unknown));
    }

    public void setResultingUrl(URL resultingUrl) {
        this.resultingUrl = resultingUrl;
    }

    public URL getResultingUrl() {
        return resultingUrl;
    }

    public LorlebexErrorStatus getLorlebexErrorStatus() {
        return mLorlebexErrorStatus;
    }

}
