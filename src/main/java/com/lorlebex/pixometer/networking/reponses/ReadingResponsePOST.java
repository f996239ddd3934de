/*
 * Holds the server's answer to a POST that creates a reading and converts it into a ReadingModel.
 * Gson annotations map the fourteen reply fields from the JSON keys. The base Response calls
 * checkResponseStatus, which accepts only HTTP 201. getReading then copies every field into a
 * fresh model flagged as having no local changes.
 */
package com.lorlebex.pixometer.networking.reponses;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.models.ImageMetaModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.networking.Response;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ReadingResponsePOST extends Response {

    private static final String TAG = ReadingResponsePOST.class.getSimpleName();

    @SerializedName("applying_person")
    @Expose
    private String applyingPerson;
    /**
     * The two meta values are nested JSON objects mapped to ImageMetaModel; either is null when
     * its key is absent.
     */
    @SerializedName("image_meta")
    @Expose
    private ImageMetaModel imageMeta;
    @SerializedName("image_second_tariff_meta")
    @Expose
    private ImageMetaModel imageSecondTariffMeta;
    @SerializedName("meter")
    @Expose
    private String meter;
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * changed_hash arrives with the created reading, and getReading copies it into the model.
     */
    @SerializedName("changed_hash")
    @Expose
    private String changedHash;
    @SerializedName("created")
    @Expose
    private String created;
    @SerializedName("modified")
    @Expose
    private String modified;
    @SerializedName("applied_method")
    @Expose
    private String appliedMethod;
    @SerializedName("reading_date")
    @Expose
    private String readingDate;
    /**
     * Reading values are kept as strings exactly as sent, not as numbers.
     */
    @SerializedName("value")
    @Expose
    private String value;
    @SerializedName("value_second_tariff")
    @Expose
    private String valueSecondTariff;
    /**
     * The fraction-digit counts are ints, so a missing key leaves 0 rather than null.
     */
    @SerializedName("provided_fraction_digits")
    @Expose
    private int providedFractionDigits;
    @SerializedName("provided_fraction_digits_second_tariff")
    @Expose
    private int providedFractionDigitsSecondTariff;

    public String getApplyingPerson() {
        return applyingPerson;
    }

    public ImageMetaModel getImageMeta() {
        return imageMeta;
    }

    public ImageMetaModel getImageSecondTariffMeta() {
        return imageSecondTariffMeta;
    }

    public String getMeter() {
        return meter;
    }

    public String getUrl() {
        return url;
    }

    public String getChangedHash() {
        return changedHash;
    }

    public String getCreated() {
        return created;
    }

    public String getModified() {
        return modified;
    }

    public String getAppliedMethod() {
        return appliedMethod;
    }

    public String getReadingDate() {
        return readingDate;
    }

    public String getValue() {
        return value;
    }

    public String getValueSecondTariff() {
        return valueSecondTariff;
    }

    public int getProvidedFractionDigits() {
        return providedFractionDigits;
    }

    public int getProvidedFractionDigitsSecondTariff() {
        return providedFractionDigitsSecondTariff;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) throws IOException {
        try {
            // Any other code, including 200, is a failure, and the status comes from the
            // X-Lorlebex-Error header.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                // Example: a 200 reply counts as a failure here. With header "4" the status
                // becomes PASSWORD_TOO_SHORT, and with a missing header it becomes UNKNOWN.
                mLorlebexErrorStatus = LorlebexErrorStatus.lorlebexErrorStatusFromString(connection.getHeaderField("X-Lorlebex-Error"));
                return false;
            } else {
                mLorlebexErrorStatus = LorlebexErrorStatus.NO_ERROR;
                return true;
            }
        } catch (IOException e) {
            // The exception is logged and rethrown, so mLorlebexErrorStatus keeps its earlier
            // value.
            Log.e(TAG, String.valueOf(e.getMessage()));
            throw e;
        }
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.JSON;
    }

    /**
     * Builds a new ReadingModel on each call from the current field values; nothing is cached
     * between calls.
     */
    public ReadingModel getReading() {
        ReadingModel r = new ReadingModel();
        r.setApplyingPerson(applyingPerson);
        r.setImageMeta(imageMeta);
        r.setImageSecondTariffMeta(imageSecondTariffMeta);
        r.setMeter(meter);
        r.setUrl(url);
        r.setChangedHash(changedHash);
        r.setCreated(created);
        r.setModified(modified);
        r.setAppliedMethod(appliedMethod);
        r.setReadingDate(readingDate);
        r.setValue(value);
        r.setValueSecondTariff(valueSecondTariff);
        r.setProvidedFractionDigits(providedFractionDigits);
        r.setProvidedFractionDigitsSecondTariff(providedFractionDigitsSecondTariff);
        // The model is flagged with no local changes because every value in it came from this
        // reply.
        r.setLocalChanges(false);
        return r;
    }
}
