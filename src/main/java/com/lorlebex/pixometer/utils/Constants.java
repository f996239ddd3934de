package com.lorlebex.pixometer.utils;

import android.graphics.Bitmap;

/**
 * Central place for constants.
 */
public class Constants {

    // Debugging/Logging
    public static final boolean DEBUG_LOGGING = false;

    // sync debugging
    public static final boolean DEBUG_SYNC = false;

    // server settings
    public static final boolean USE_STAGING_SERVER = false;
    public static final String SERVER_PRODUCTION = "https://production.example/";
    public static final String SERVER_STAGING = "https://staging.example/";

    // support account
    public static final String SUPPORT_EMAIL_ADDRESS = "support@meterapp.example";

    // files and folders
    public static final String DEFAULT_FOLDER_NAME = "pixometer";

    // camera
    /*
     * Camera output image format.
     */
    public static final Bitmap.CompressFormat sCompressFormat = Bitmap.CompressFormat.JPEG;

    // dates and time formatting
    public static final String DATE_TIME_FORMAT_1 = "yyyy-MM-dd_HH-mm-ss";
    /**
     * The quoted 'Z' is matched as a literal letter, not parsed as a zone pattern. Milliseconds
     * are required here.
     */
    public static final String DATE_TIME_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Same layout without milliseconds.
     */
    public static final String DATE_TIME_FORMAT_2_ALT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Date/Time format for purely up cosmetics and human readability.
     */
    public static final String HUMAN_READABLE_DATE_TIME_FORMAT_1 = "dd.MM.yyyy HH:mm";

    // time to disable sync in seconds
    public static final int TIME_TO_DISABLE_SYNC_IN_SEC = 10;
}
