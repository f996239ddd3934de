package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.lorlebex.pixometer.utils.DebugLog;

import java.io.Serializable;

/**
 * Codes 7 to 9 have no constant, so the values are not contiguous.
 */
public enum LorlebexErrorStatus implements Serializable{

    UNKNOWN(-1),
    NO_ERROR(0),
    ACCOUNT_INACTIVE(1),
    ACCOUNT_DOES_NOT_EXIST(2),
    WRONG_PASSWORD(3),
    PASSWORD_TOO_SHORT(4),
    INVALID_EMAIL_ADDRESS(5),
    ALREADY_EXISTS(6),
    LOGGED_INTO_INACTIVE_ACCOUNT(10),
    NOT_LOGGED_IN(11);

    private final int value;

    LorlebexErrorStatus(int i) {
        value=i;
    }

    /**
     * Returns the numeric code, which is -1 for UNKNOWN.
     */
    public int getValue() {
        return value;
    }

    /**
     * Every int not listed, such as 7 or -1, is logged and becomes UNKNOWN.
     */
    public static LorlebexErrorStatus lorlebexErrorStatusFromInt(int code){
        switch(code) {
            case 0:
                // 0 is not an error value, it is logged and mapped to NO_ERROR
                DebugLog.d(LorlebexErrorStatus.class.getSimpleName(), "Received undefined error value '0'");
                return NO_ERROR;
            case 1:
                return ACCOUNT_INACTIVE;
            case 2:
                return ACCOUNT_DOES_NOT_EXIST;
            case 3:
                return WRONG_PASSWORD;
            case 4:
                return PASSWORD_TOO_SHORT;
            case 5:
                return INVALID_EMAIL_ADDRESS;
            case 6:
                return ALREADY_EXISTS;
            case 10:
                return LOGGED_INTO_INACTIVE_ACCOUNT;
            case 11:
                return NOT_LOGGED_IN;
            // -1 also ends up here, even though it is UNKNOWN's own value.
            default:
                Log.e(LorlebexErrorStatus.class.getSimpleName(), "Received unknown X-Lorlebex-Error:" + code);
                return UNKNOWN;
        }
    }

    /**
     * This method takes the header of the response and tries to parse it into the lorlebex error
     * as a integer value into an enum. E.g. "11" -> NOT_LOGGED_IN
     * If the header is empty or null or not parseable, it simply returns
     * {@link LorlebexErrorStatus#UNKNOWN}
     * @param lorlebexErrorStatusInteger the error message to parse into enum
     * @return the according lorlebex error status to the given string, {@link LorlebexErrorStatus#UNKNOWN} if not parseable
     */
    public static LorlebexErrorStatus lorlebexErrorStatusFromString(String lorlebexErrorStatusInteger){
        // UNKNOWN is returned for null, empty or non-numeric input.
        LorlebexErrorStatus status = LorlebexErrorStatus.UNKNOWN;
        if(lorlebexErrorStatusInteger != null && !lorlebexErrorStatusInteger.isEmpty()) {
            try {
                // parseInt does not trim, so " 11" throws and gives UNKNOWN, while "11" gives
                // NOT_LOGGED_IN.
                int errorCode = Integer.parseInt(lorlebexErrorStatusInteger);
                status = LorlebexErrorStatus.lorlebexErrorStatusFromInt(errorCode);
            } catch (NumberFormatException nfe) {
                Log.e(LorlebexErrorStatus.class.getSimpleName(), "Received malformatted X-Lorlebex-Error: " + lorlebexErrorStatusInteger);
            }
        }
        return status;
    }
}
