/*
 * Relative API paths, custom error header names and the default page size shared by the networking
 * code. Every path ends with a slash.
 */
package com.lorlebex.pixometer.networking;

public class Constants {

    public final static String NETWORK_USER_ACCOUNT_ACTIVATE = "accounts/activate/";
    public final static String NETWORK_API_TOKEN_AUTH = "api-token-auth/";

    public final static String NETWORK_API_USER = "users/";
    public final static String NETWORK_API_USER_HASH = "user-hash/";

    public final static String NETWORK_API_METERS = "meters/";
    public final static String NETWORK_API_METER_HASHES = "meter-hashes/";

    /**
     * These two paths use an underscore, unlike the hyphenated ones, and must match the server's
     * paths character for character.
     */
    public final static String NETWORK_API_READING_REQUESTS = "reading_requests/";
    public final static String NETWORK_API_READING_REQUEST_HASHES = "reading_request-hashes/";

    public final static String NETWORK_API_READING = "readings/";
    public final static String NETWORK_API_READING_HASHES = "reading-hashes/";

    public final static String NETWORK_API_IMAGES = "images/";

    /**
     * Names of custom response headers carrying the server's error code, error message and
     * duplicate URL.
     */
    public final static String HeaderField_LorlebexErrorCode = "X-Lorlebex-Error";
    public final static String HeaderField_LorlebexErrorMessage = "X-Lorlebex-Error-Msg";
    public final static String HeaderField_LorlebexDuplicateURLHTTPHeaderString = "X-Lorlebex-Duplicate-URL";

    /**
     * Default number of items asked for per page.
     */
    public final static int DEFAULT_PAGE_SIZE = 100;

}
