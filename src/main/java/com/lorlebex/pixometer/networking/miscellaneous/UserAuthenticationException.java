package com.lorlebex.pixometer.networking.miscellaneous;

/**
 * Simple custom exception type for user-related errors.
 * Calling context can react upon this type of exception and show error accordingly.
 */
public class UserAuthenticationException extends NetworkException {

    /**
     * Sets the message of this Exception.
     *
     * @param detailMessage
     */
    public UserAuthenticationException(String detailMessage) {
        // Keeps the UNKNOWN status. Callers recognise this exception by its type and map it to
        // response code 400.
        super(detailMessage);
    }

    public UserAuthenticationException(Exception e ,String detailMessage) {
        super(e,detailMessage);
    }


}
