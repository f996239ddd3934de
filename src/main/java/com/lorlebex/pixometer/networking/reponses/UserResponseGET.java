/*
 * Maps the JSON reply of a user GET: email, is_active and url fill plain fields, and the nested
 * features object fills a UserFeatures instance. The feature accessors read through that instance
 * and fall back to false or 0 when it is missing, so callers never have to handle the null.
 * checkResponseStatus treats only 200 as success and otherwise stores an error status from the
 * response header. IO failures are logged and rethrown.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UserResponseGET extends Response {

    /**
     * The log tag is the fully qualified class name, not the simple name that the other response
     * classes use.
     */
    private static final String TAG = UserResponseGET.class.getCanonicalName();

    /**
     * Maps the nested "features" object. When the body lacks it, userFeatures stays null.
     */
    private class UserFeatures {

        @Expose
        @SerializedName("barcode")
        private boolean barcode;

        @Expose
        @SerializedName("notes")
        private boolean notes;

        @Expose
        @SerializedName("extended_meter_attributes")
        private boolean extendedMeterAttributes;

        /**
         * The meter limit arrives as max_meters, and callers see it only through getMaxMeters.
         */
        @Expose
        @SerializedName("max_meters")
        private int maxMeters;
    }

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("is_active")
    private boolean active;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("features")
    private UserFeatures userFeatures;

    public String getEmail() {
        return email;
    }

    public boolean isActive() {
        return active;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Returns true only when the features object exists and its barcode flag is true; a body
     * without features gives false.
     */
    public boolean isBarcodeReadingEnabled() {
        return (userFeatures != null && userFeatures.barcode);
    }

    public boolean isTakingNotesEnabled() {
        return (userFeatures != null && userFeatures.notes);
    }

    public boolean isExtendedMeterAttributesEnabled() {
        return (userFeatures != null && userFeatures.extendedMeterAttributes);
    }

    public int getMaxMeters() {
        // Example: a body without "features" gives 0, while "features": {"max_meters": 3} gives 3.
        return (userFeatures == null) ? 0 : userFeatures.maxMeters;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws
			IOException {
		try {
			switch (connection.getResponseCode()) {
				// Only 200 counts as success. Other codes take their error status from the
				// X-Lorlebex-Error header.
				case HttpURLConnection.HTTP_OK:
					mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
					return true;
				default:
					mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(
							connection.getHeaderField("X-Lorlebex-Error"));
					return false;
			}
		} catch (IOException e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			throw e;
		}
	}

	@Override
	protected ResponseFormat getExpectedResponseFormat() {
		return ResponseFormat.JSON;
	}

	@Override
	public String toString() {
		return "UserResponseGET{" +
				", email='" + email + '\'' +
				", url='" + url + '\'' +
				", is_active='" + active + '\'' +
				'}';
	}
}
