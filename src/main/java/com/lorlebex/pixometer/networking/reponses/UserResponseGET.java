package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Account details of the user, including the feature flags that switch app functions on.
 */
public class UserResponseGET extends Response {

    private static final String TAG = UserResponseGET.class.getCanonicalName();

    /**
     * Maps the nested "features" object. When the body lacks it, user_features stays null.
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
        private boolean extended_meter_attributes;

        @Expose
        @SerializedName("max_meters")
        private int max_meters;
    }

    @Expose
    @SerializedName("email")
    private String email;

    @Expose
    @SerializedName("is_active")
    private boolean is_active;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("features")
    private UserFeatures user_features;

    public String getEmail() {
        return email;
    }

    public boolean isActive() {
        return is_active;
    }

    public String getUrl() {
        return url;
    }

    public boolean isBarcodeReadingEnabled() {
        // A missing features object reads as disabled, so every flag getter returns false in that
        // case.
        return (user_features != null && user_features.barcode);
    }

    public boolean isTakingNotesEnabled() {
        return (user_features != null && user_features.notes);
    }

    public boolean isExtendedMeterAttributesEnabled() {
        return (user_features != null && user_features.extended_meter_attributes);
    }

    public int getMaxMeters() {
        // A missing features object yields 0 meters.
        return (user_features == null) ? 0 : user_features.max_meters;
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
				", is_active='" + is_active + '\'' +
				'}';
	}
}
