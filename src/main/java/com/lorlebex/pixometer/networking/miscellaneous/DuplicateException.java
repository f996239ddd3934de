/*
 * Network exception for a conflict with a record that already exists. Both constructors tag it
 * with the ALREADY_EXISTS status so callers can branch on it, and it can also carry the URL of the
 * existing duplicate.
 */
package com.lorlebex.pixometer.networking.miscellaneous;

import com.lorlebex.pixometer.networking.reponses.LorlebexErrorStatus;

/**
 * Simple custom exception type for duplicates
 */
public class DuplicateException extends NetworkException {

    /**
     * Sets the message of this Exception.
     *
     * @param detailMessage
     */
    public DuplicateException(String detailMessage) {
        super(detailMessage);
        setLorlebexErrorStatus(LorlebexErrorStatus.ALREADY_EXISTS);
    }

    /**
     * Passing the cause to the parent logs it to Logcat before the status is replaced.
     */
    public DuplicateException(Exception e,String detailMessage) {
        super(e,detailMessage);
        setLorlebexErrorStatus(LorlebexErrorStatus.ALREADY_EXISTS);
    }

    private String duplicateUrl;

    public void setDuplicateUrl(final String duplicateUrl) {
        this.duplicateUrl = duplicateUrl;
    }

    public String getDuplicateUrl() {
        return duplicateUrl;
    }
}
