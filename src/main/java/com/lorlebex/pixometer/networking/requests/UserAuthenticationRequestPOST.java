/*
 * Sends the login credentials as a POST to the api-token-auth/ path under the base URL, with
 * authentication turned off. The Gson from the superclass turns the object into the JSON body, so
 * the username set here goes out under the key "email".
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Request;

import java.io.Serializable;

public class UserAuthenticationRequestPOST extends Request implements Serializable {
    @Expose
    @SerializedName("password")
    private String password;
    @Expose
    @SerializedName("email")
    private String username;

    public UserAuthenticationRequestPOST(Gson gson) {
        super(gson);
        // Turned off because this request is what logs the user in.
        setAuthentication(false);
        setMethod("POST");
    }

    public void setUsername(String username) {
        this.username = username;
    }
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    protected String getUrl() {
        return getBaseUrl() + "api-token-auth/";
    }

    @Override
    protected String getPostParameters() {
        // With no Gson the body is an empty string instead of a thrown exception.
        if(getGson() == null)
            return "";

        return getGson().toJson(this);
    }

}
