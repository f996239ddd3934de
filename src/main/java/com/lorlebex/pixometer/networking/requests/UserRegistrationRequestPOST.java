/*
 * Sends a new account's credentials as a POST to the users/ path under the base URL, with
 * authentication turned off. The Gson from the superclass builds the JSON body from the two
 * exposed fields.
 */
package com.lorlebex.pixometer.networking.requests;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Request;

import java.io.Serializable;

public class UserRegistrationRequestPOST extends Request implements Serializable {
    @Expose
    @SerializedName("password")
    private String password;
    /**
     * The username field is sent under the key "email".
     */
    @Expose
    @SerializedName("email")
    private String username;

    public UserRegistrationRequestPOST(Gson gson) {
        super(gson);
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
        return getBaseUrl() + "users/";
    }

    @Override
    protected String getPostParameters() {
        // With no Gson the body is an empty string instead of a thrown exception.
        if(getGson() == null)
            return "";

        return getGson().toJson(this);
    }

}
