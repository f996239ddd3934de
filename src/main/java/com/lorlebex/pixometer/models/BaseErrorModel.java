package com.lorlebex.pixometer.models;

import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;

/**
 * The error of one synchronization step: a message for the user and the server's error status.
 */
public class BaseErrorModel {

    private String errorMessage;

    private LorlebexErrorStatus errorStatus = LorlebexErrorStatus.UNKNOWN;

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public LorlebexErrorStatus getErrorStatus() {
        return errorStatus;
    }

    public void setErrorStatus(LorlebexErrorStatus errorStatus) {
        this.errorStatus = errorStatus;
    }
}
