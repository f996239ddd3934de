package com.lorlebex.pixometer.models;

import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;

import java.io.Serializable;

/**
 * The signed-in account as the app keeps it in Preferences, together with the outcome of the last
 * account request. Preferences stores it with a plain Gson, so every field is written.
 */
public class UserModel implements Serializable {

    @SerializedName("user_id")
    private int userId;

    @SerializedName("token")
    private String token;

    @SerializedName("email")
    private String email;

    @SerializedName("is_active")
    private boolean isActive;

    /**
     * True until an account is created and not yet activated.
     */
    private boolean wasOnceActive = true;

    private LorlebexErrorStatus status = LorlebexErrorStatus.UNKNOWN;

    private String errorMessage;

    private int responseCode;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean wasOnceActive() {
        return wasOnceActive;
    }

    public void setWasOnceActive(boolean wasOnceActive) {
        this.wasOnceActive = wasOnceActive;
    }

    public LorlebexErrorStatus getStatus() {
        return status;
    }

    public void setStatus(LorlebexErrorStatus status) {
        this.status = status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Every failed request sets a message; successful ones set none.
     */
    public boolean hasError() {
        return errorMessage != null;
    }

    /**
     * The request classes mark a request that was not authenticated with response code 400.
     */
    public boolean isAuthenticated() {
        return responseCode != 400;
    }
}
