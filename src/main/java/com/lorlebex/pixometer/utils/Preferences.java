/*
 * Wraps Android SharedPreferences behind static getters and setters for stored account data, sync
 * state and user settings. It uses two stores. A private file named by KEY_APP holds the
 * serialized user, email, sync flags, data hashes, feature flags and prices. The default shared
 * preferences hold settings-screen values, several of which are kept as strings and parsed on
 * read. Every method reads the static context, so setContext must run before any other call, and
 * writes use apply(), which updates memory at once and persists in the background.
 */
package com.lorlebex.pixometer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.lorlebex.meterreading.BarcodeFormat;
import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.models.UserModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Preferences {
    public static final String KEY_LAST_SYNCHRONIZATION = "synchronization_time";
    public static final String KEY_INVENTORY_MODE = "inventory_mode";
    /**
     * FLOAT_DEFAULTS uses these same literal strings as its keys, so getFloat falls back to its
     * values for the price keys.
     */
    public static final String KEY_PRICE_ELECTRICITY = "electricity_price";
    public static final String KEY_PRICE_ELECTRICITY_SECONDARY = "electricity_price_secondary";
    public static final String KEY_PRICE_WATER = "water_price";
    public static final String KEY_PRICE_GAS = "gas_price";
    public static final String KEY_PRICE_GAS_CALORIC_VALUE = "gas_caloric_value_price";
    public static final String KEY_USER_HASH = "user_hash";
    public static final String KEY_METERS_HASH = "meter_hash";
    public static final String KEY_READINGS_HASH = "reading_hash";
    public static final String KEY_READING_REQUESTS_HASH = "reading_request_hash";
    /**
     * The getters below read these settings keys from the default shared preferences, not from the
     * private store.
     */
    public static final String KEY_USER_MANUAL_CAPTURE_TIMEOUT = "manual_capture_timeout";
    public static final String KEY_USER_TIMEOUT = "meter_reading_timeout";
    public static final String KEY_USER_VIDEO_ZOOM = "meter_reading_video_zoom";
    public static final String KEY_USER_IMAGE_QUALITY = "meter_reading_image_quality";
    public static final String KEY_USER_SPEECH_RATE = "meter_reading_result_speech_rate";
    public static final String KEY_USER_SYNC_FREQUENCY = "sync_frequency";
    public static final String KEY_USER_CELLULAR_IMAGE_DOWNLOAD = "cellular_image_download";
    public static final String KEY_USER_DOWNLOAD_ALL_IMAGES = "download_all_images";
    public static final String KEY_USER_CELLULAR_IMAGE_UPLOAD = "cellular_image_upload";
    public static final String KEY_USER_READ_OUT_RESULTS = "speak_meter_reading_result";
    public static final String KEY_USER_BARCODE_FORMAT = "barcode_reading_format";
    public static final String KEY_USER_METER_SORT = "meter_sort";
    public static final String KEY_USER_METER_FILTER = "meter_filter";
    public static final String KEY_USER_METER_FILTER_ZIP = "meter_filter_zip";
    /**
     * Feature flags live in the private store through getBoolean and setBoolean and default to
     * false when never written.
     */
    public static final String KEY_FEATURE_BARCODES = "feature_barcodes";
    public static final String KEY_FEATURE_NOTES = "feature_notes";
    public static final String KEY_FEATURE_EXTENDED_METER_ATTRIBUTES = "extended_meter_attributes";
    public static final String KEY_ORGANIZE_ALREADY_READ = "organization_already_read";
    public static final String KEY_SERVER_URL = "server_url";

    /**
     * Name of the private preferences file. The private keys that follow are used only inside this
     * class.
     */
    private static final String KEY_APP = "pixometer";
    private static final String KEY_USER = "user";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_SYNC_NEEDED = "sync_needed";
    private static final String KEY_DATA_CHANGED = "data_changed";

    /**
     * Default prices per key for getFloat, written with literal key strings that must stay equal
     * to the KEY_PRICE_* constants. The map is public and mutable, so any change to it affects
     * later reads.
     */
    public static Map<String, Float> FLOAT_DEFAULTS = new HashMap<>();

    static {
        FLOAT_DEFAULTS.put("electricity_price", 26.72f);
        FLOAT_DEFAULTS.put("electricity_price_secondary", 24.72f);
        FLOAT_DEFAULTS.put("gas_price", 6.08f);
        FLOAT_DEFAULTS.put("gas_caloric_value_price", 10.23f);
        FLOAT_DEFAULTS.put("water_price", 1.66f);
    }

    /**
     * Shared by every method. It stays null until setContext is called, and any read or write
     * before then throws NullPointerException.
     */
    private static Context context = null;

    public static void setContext(Context context) {
        Preferences.context = context;
    }

    /**
     * Resets the account-specific entries in the private store. Email, the reading-request hash,
     * the sync flags, prices and all default-store settings keep their values.
     */
    public static void deleteAllPreferences() {
        setUser(null);
        setString(null, KEY_USER_HASH);
        setString(null, KEY_METERS_HASH);
        setString(null, KEY_READINGS_HASH);
        setBoolean(false, KEY_FEATURE_BARCODES);
        setBoolean(false, KEY_FEATURE_NOTES);
        setBoolean(false, KEY_FEATURE_EXTENDED_METER_ATTRIBUTES);
    }

    /**
     * Null removes the stored user. Otherwise the model is serialized to Gson JSON under KEY_USER,
     * which getUser parses back.
     */
    public static void setUser(UserModel user) {
        if (user == null) {
            cleanUser();
        } else {
            Gson gson = new GsonBuilder()
                    .create();
            String json = gson.toJson(user);

            SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(KEY_USER, json);

            editor.apply();
        }
    }

    /**
     * Returns null when no user JSON has been stored.
     */
    public static UserModel getUser() {
        Gson gson = new GsonBuilder()
                .create();

        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_USER, null);
        UserModel model = null;
        if (json != null) {
            model = gson.fromJson(json, UserModel.class);
        }
        return model;
    }

    private static void cleanUser() {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_USER);
        editor.apply();
    }

    /**
     * Returns the configured address with a trailing slash added, so "host/api" becomes
     * "host/api/". An empty or unset value gives the built-in default service address, which
     * already ends in a slash.
     */
    public static String getServerUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String server = prefs.getString(KEY_SERVER_URL, "");
        if (!server.isEmpty()) {
            if (!server.endsWith("/")) {
                server += "/";
            }
        } else {
            server = "https://meter-service.example/";
        }
        return server;
    }

    /**
     * Stores the value as given; the trailing slash is added only when getServerUrl reads it.
     */
    public static void setServerUrl(String url) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(KEY_SERVER_URL, url).apply();
    }

    public static boolean isInInventoryMode() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_INVENTORY_MODE, false);
    }

    public static String getEmail() {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return prefs.getString(KEY_EMAIL, null);
    }

    /**
     * Null removes the entry instead of storing null, so getEmail then returns null.
     */
    public static void setEmail(String mail) {
        if (mail == null) {
            cleanEmail();
        } else {
            SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(KEY_EMAIL, mail);

            editor.apply();
        }
    }

    private static void cleanEmail() {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_EMAIL);
        editor.apply();
    }

    /**
     * Both this flag and the data-changed flag default to false when never written.
     */
    public static boolean getSyncNeeded() {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_SYNC_NEEDED, false);
    }

    public static void setSyncNeeded(boolean needed) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_SYNC_NEEDED, needed);

        editor.apply();
    }

    public static boolean getDataSetChanged() {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_DATA_CHANGED, false);
    }

    public static void setDataSetChanged(boolean changed) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_DATA_CHANGED, changed);

        editor.apply();
    }

    /**
     * Stored as a string, so it is parsed here. The default "10" applies when unset, and text that
     * is not an integer throws NumberFormatException.
     */
    public static int getSyncFrequency() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(KEY_USER_SYNC_FREQUENCY, "10"));
    }

    public static String getMobileImageDownload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_USER_CELLULAR_IMAGE_DOWNLOAD, "access");
    }

    public static boolean getDownloadAllImages() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_USER_DOWNLOAD_ALL_IMAGES, false);
    }

    public static boolean getMobileImageUpload() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_USER_CELLULAR_IMAGE_UPLOAD, true);
    }

    /**
     * Also parsed from a string, defaulting to 10 when unset.
     */
    public static float getMeterReadingTimeout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Float.parseFloat(prefs.getString(KEY_USER_TIMEOUT, "10"));
    }

    /**
     * Parsed from a string, giving 0 when unset.
     */
    public static int getManualCaptureTimeout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(KEY_USER_MANUAL_CAPTURE_TIMEOUT, "0"));
    }

    /**
     * Float.parseFloat accepts a trailing "f" type suffix, so the default "1.3f" parses as 1.3.
     * The same holds for "2.0f" in getSpeechRate.
     */
    public static float getMeterReadingVideoZoom() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Float.parseFloat(prefs.getString(KEY_USER_VIDEO_ZOOM, "1.3f"));
    }

    public static String getMeterReadingImageQuality() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_USER_IMAGE_QUALITY, "medium");
    }

    public static float getSpeechRate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Float.parseFloat(prefs.getString(KEY_USER_SPEECH_RATE, "2.0f"));
    }

    public static boolean getReadOutResults() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(KEY_USER_READ_OUT_RESULTS, true);
    }

    /**
     * Converts stored enum names to BarcodeFormat values, in the iteration order of the stored
     * set. When no set is stored, the names in the pref_barcode_reading_default_format resource
     * array are used instead.
     */
    public static ArrayList<BarcodeFormat> getBarcodeFormats() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> barcodesStrings = prefs.getStringSet(KEY_USER_BARCODE_FORMAT, null);
        ArrayList<BarcodeFormat> barcodes = new ArrayList<>();
        if (barcodesStrings != null) {
            for (String barcodeString : barcodesStrings) {
                BarcodeFormat f = BarcodeFormat.valueOf(barcodeString);
                if (f != null) {
                    barcodes.add(f);
                }
            }
        } else {
            String[] defaultBarcodes = context.getResources().getStringArray(R.array.pref_barcode_reading_default_format);
            for (String barcodeString : defaultBarcodes) {
                BarcodeFormat f = BarcodeFormat.valueOf(barcodeString);
                if (f != null) {
                    barcodes.add(f);
                }
            }
        }
        return barcodes;
    }

    /**
     * Sort and filter are plain ints in the default store and read back as 0 when unset; callers
     * define what the numbers mean.
     */
    public static void setSort(int sort) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_USER_METER_SORT, sort).apply();
    }

    public static int getSort() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(KEY_USER_METER_SORT, 0);
    }

    public static void setFilter(int filter) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_USER_METER_FILTER, filter).apply();
    }

    public static int getFilter() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(KEY_USER_METER_FILTER, 0);
    }

    public static void setFilterZip(String zips) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USER_METER_FILTER_ZIP, zips).apply();
    }

    /**
     * Returns an empty string when no ZIP filter has been stored.
     */
    public static String getFilterZip() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(KEY_USER_METER_FILTER_ZIP, "");
    }

    public static boolean isFeatureBarcodeReadingEnabled() {
        return getBoolean(KEY_FEATURE_BARCODES, false);
    }

    public static void setFeatureBarcodeReadingEnabled(boolean featureBarcodeReadingEnabled) {
        setBoolean(featureBarcodeReadingEnabled, KEY_FEATURE_BARCODES);
    }

    public static boolean isFeatureNotesEnabled() {
        return getBoolean(KEY_FEATURE_NOTES, false);
    }

    public static void setFeatureNotesEnabled(boolean featureNotesEnabled) {
        setBoolean(featureNotesEnabled, KEY_FEATURE_NOTES);
    }

    public static boolean isFeatureExtendedMeterAttributesEnabled() {
        return getBoolean(KEY_FEATURE_EXTENDED_METER_ATTRIBUTES, false);
    }

    public static void setFeatureExtendedMeterAttributesEnabled(boolean featureExtendedMeterAttributesEnabled) {
        setBoolean(featureExtendedMeterAttributesEnabled, KEY_FEATURE_EXTENDED_METER_ATTRIBUTES);
    }

    /**
     * Generic accessors for the private store, used among other things for the data hashes;
     * getString returns null when the key is absent.
     */
    public static String getString(String key) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return prefs.getString(key, null);
    }

    /**
     * Null removes the key, so a later getString returns null again rather than an empty value.
     */
    public static void setString(String value, String key) {
        if (value == null) {
            clearKey(key);
        } else {
            SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString(key, value);

            editor.apply();
        }
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        return prefs.getBoolean(key, defaultValue);
    }

    public static void setBoolean(boolean value, String key) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(key, value);

        editor.apply();
    }

    /**
     * Prices fall back to FLOAT_DEFAULTS and any other key falls back to 0. Example:
     * getFloat(KEY_PRICE_WATER) with nothing stored returns 1.66.
     */
    public static float getFloat(String key) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        if (FLOAT_DEFAULTS.containsKey(key)) {
            return prefs.getFloat(key, FLOAT_DEFAULTS.get(key));
        }
        return prefs.getFloat(key, 0f);
    }

    /**
     * Zero removes the key instead of storing it. After setFloat(0f, KEY_PRICE_GAS), getFloat
     * returns the 6.08 default, not 0, while keys without a default read back 0.
     */
    public static void setFloat(float value, String key) {
        if (value == 0f) {
            clearKey(key);
        } else {
            SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putFloat(key, value);

            editor.apply();
        }
    }

    /**
     * Shared removal step for the null case of setString and the zero case of setFloat.
     */
    private static void clearKey(String key) {
        SharedPreferences prefs = context.getSharedPreferences(KEY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }
}
