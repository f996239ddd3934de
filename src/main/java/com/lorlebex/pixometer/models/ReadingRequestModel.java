/*
 * Holds one reading request as parsed from the server's JSON. Gson fills the annotated fields:
 * meter, owner, delegate, the linked reading, expected value bounds for two tariffs, the planned
 * date window and a change hash. The id and readingUrl fields carry no Gson annotations and are
 * filled through their setters. As a Response subclass it expects a JSON body and accepts only
 * HTTP 200. compareTo orders requests by planned start date, so a sorted list runs from earliest
 * to latest.
 */
package com.lorlebex.pixometer.models;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;
import com.lorlebex.pixometer.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;

import org.joda.time.DateTime;

public class ReadingRequestModel extends Response implements Serializable, Comparable<ReadingRequestModel> {

    private static final String TAG = "ReadingRequestModel";

    /**
     * Local identifier with no Gson annotations, so it is set only through setId rather than from
     * the JSON keys.
     */
    private long id;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("meter")
    private String meter;

    @Expose
    @SerializedName("owner")
    private String owner;

    @Expose
    @SerializedName("delegate")
    private String delegate;

    @Expose
    @SerializedName("reading")
    private ReadingModel reading; // associated reading, if any (null otherwise)

    /**
     * Upper bound expected for a reading; the ST variants below hold the same bounds for the
     * second tariff, per their JSON keys.
     */
    @Expose
    @SerializedName("max_expected_value")
    private double maxExpectedValue;

    @Expose
    @SerializedName("max_expected_value_second_tariff")
    private double maxExpectedValueST;

    @Expose
    @SerializedName("min_expected_value")
    private double minExpectedValue;

    @Expose
    @SerializedName("min_expected_value_second_tariff")
    private double minExpectedValueST;

    /**
     * Kept as the raw server string and parsed only when compareTo runs; plannedReadingDateEnd
     * plays no part in ordering.
     */
    @Expose
    @SerializedName("planned_reading_date")
    private String plannedReadingDate;

    @Expose
    @SerializedName("planned_reading_date_end")
    private String plannedReadingDateEnd;

    /**
     * Read from the same changed_hash key that UrlHashModel maps to its hash field.
     */
    @Expose
    @SerializedName("changed_hash")
    private String changedHash;

    /**
     * Kept apart from url, which is the request's own address, and has no Gson annotations.
     */
    private String readingUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDelegate() {
        return delegate;
    }

    public void setDelegate(String delegate) {
        this.delegate = delegate;
    }

    public double getMaxExpectedValue() {
        return maxExpectedValue;
    }

    public void setMaxExpectedValue(double maxExpectedValue) {
        this.maxExpectedValue = maxExpectedValue;
    }

    public double getMaxExpectedValueST() {
        return maxExpectedValueST;
    }

    public void setMaxExpectedValueST(double maxExpectedValueST) {
        this.maxExpectedValueST = maxExpectedValueST;
    }

    public double getMinExpectedValue() {
        return minExpectedValue;
    }

    public void setMinExpectedValue(double minExpectedValue) {
        this.minExpectedValue = minExpectedValue;
    }

    public double getMinExpectedValueST() {
        return minExpectedValueST;
    }

    public void setMinExpectedValueST(double minExpectedValueST) {
        this.minExpectedValueST = minExpectedValueST;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPlannedReadingDate() {
        return plannedReadingDate;
    }

    public void setPlannedReadingDate(String plannedReadingDate) {
        this.plannedReadingDate = plannedReadingDate;
    }

    public String getPlannedReadingDateEnd() {
        return plannedReadingDateEnd;
    }

    public void setPlannedReadingDateEnd(String plannedReadingDateEnd) {
        this.plannedReadingDateEnd = plannedReadingDateEnd;
    }

    public String getChangedHash() {
        return changedHash;
    }

    public void setChangedHash(String changedHash) {
        this.changedHash = changedHash;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The meter URL is stored in the field mapped to the JSON key meter.
     */
    public void setMeterUrl(String meter) {
        this.meter = meter;
    }

    public String getMeterUrl() {
        return this.meter;
    }

    public void setReading(ReadingModel reading) {
        this.reading = reading;
    }

    public ReadingModel getReading() {
        return reading;
    }

    @Override
    public int compareTo(@NonNull ReadingRequestModel other) {

        // Starts at 0, so equal dates and parse failures both leave the two requests ordered as
        // equal.
        int compare = 0;

        // If either date string is rejected with IllegalArgumentException, the trace is printed
        // and 0 is returned instead of failing the sort.
        try {
            DateTime dateTime1 = Utils.dateTimeFromString1(getPlannedReadingDate());
            DateTime dateTime2 = Utils.dateTimeFromString1(other.getPlannedReadingDate());

            // When this request's date is earlier than the other's the result is -1, so an
            // ascending sort places it first; a later date gives 1.
            if (dateTime1.isBefore(dateTime2)) {
                compare =  -1;
            } else if (dateTime1.isAfter(dateTime2)) {
                compare = 1;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return compare;
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.JSON;
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection connection) {

        int responseCode;
        try {
            // getResponseCode can throw IOException when the connection fails; that case is logged
            // and counted as a bad status, and String.valueOf turns a null message into the text
            // "null".
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        }

        // Only exactly 200 passes, so other success codes such as 201 are treated as failures.
        return responseCode == HttpURLConnection.HTTP_OK;

    }

    public String getReadingUrl() {
        return readingUrl;
    }

    public void setReadingUrl(String readingUrl) {
        this.readingUrl = readingUrl;
    }
}
