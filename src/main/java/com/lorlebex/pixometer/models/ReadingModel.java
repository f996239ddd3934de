/*
 * Holds one meter reading as read from JSON, plus a local id, a local-change flag, and consumption
 * and price figures worked out on the device. setConsumptionCostsSince takes the previous reading
 * of the same meter and works out consumption for each tariff from the value strings cut to a
 * shared precision. It prices that consumption with the given factors and scales the cost to a
 * given period. updateParametersFromResponse copies the server's fields after a POST and clears
 * the flag. compareTo orders readings by reading date using Joda DateTime.
 */
package com.lorlebex.pixometer.models;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.pixometer.networking.Response;
import com.lorlebex.pixometer.networking.reponses.ReadingResponsePOST;
import com.lorlebex.pixometer.utils.Utils;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Model representing data of one reading
 */
@SuppressWarnings("unused")
public class ReadingModel extends Response implements Serializable, Comparable<ReadingModel> {

    @SuppressWarnings("unused")
    private static final String TAG = ReadingModel.class.getSimpleName();

    /* Attributes from here on originate from server response */

    @Expose
    @SerializedName("applying_person")
    private String applyingPerson;

    @Expose
    @SerializedName("image_meta")
    private ImageMetaModel imageMeta;

    @Expose
    @SerializedName("image_second_tariff_meta")
    private ImageMetaModel imageSecondTariffMeta;

    @Expose
    @SerializedName("meter")
    private String meter;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("changed_hash")
    private String changedHash;

    @Expose
    @SerializedName("created")
    private String created;

    @Expose
    @SerializedName("modified")
    private String modified;

    @Expose
    @SerializedName("applied_method")
    private String appliedMethod;

    @Expose
    @SerializedName("reading_date")
    private String readingDate;

    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("value_second_tariff")
    private String valueSecondTariff;

    @Expose
    @SerializedName("provided_fraction_digits")
    private int providedFractionDigits;

    @Expose
    @SerializedName("provided_fraction_digits_second_tariff")
    private int providedFractionDigitsSecondTariff;

    /**
     * local ID
     */
    private long id;

    /* these attributes are only set locally, and do not originate from server response */

    private boolean localChanges = false;

    /**
     * Set by the last cost calculation; it can be negative and is 0 until a calculation runs.
     */
    private double primaryConsumption;

    private double secondaryConsumption;

    /**
     * Copied from the meter on each cost calculation, before any parsing, so it is recorded even
     * when the calculation fails.
     */
    private boolean meterIsDoubleTariff;

    /**
     * Set only when the two readings are more than one second apart; while it stays null,
     * getEstimatedPrice shows "--".
     */
    private String estimatedPrice;

    private double estimatedPriceValue;

    /**
     * Unlike estimatedPrice it has no placeholder and stays null until a calculation succeeds.
     */
    private String absolutePrice;

    private double absolutePriceValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEstimatedPrice() {
        return estimatedPrice == null ? "--" : estimatedPrice;
    }

    public String getAbsolutePrice() {
        return absolutePrice;
    }

    public double getEstimatedPriceValue() {
        return estimatedPriceValue;
    }

    public double getAbsolutePriceValue() {
        return absolutePriceValue;
    }

    public boolean isMeterDoubleTariff() {
        return meterIsDoubleTariff;
    }

    /* Used when reading posted to server to update the local model with values from the response.
    * Those values that are set locally, like the id, ARE NOT MODIFIED, see also localChanges!. */
    public void updateParametersFromResponse(ReadingResponsePOST readingResponsePOST) {
        setAppliedMethod(readingResponsePOST.getAppliedMethod());
        setApplyingPerson(readingResponsePOST.getApplyingPerson());
        setChangedHash(readingResponsePOST.getChangedHash());
        setCreated(readingResponsePOST.getCreated());
        setModified(readingResponsePOST.getModified());
        setReadingDate(readingResponsePOST.getReadingDate());
        setImageMeta(readingResponsePOST.getImageMeta());
        setImageSecondTariffMeta(readingResponsePOST.getImageSecondTariffMeta());
        setMeter(readingResponsePOST.getMeter());
        setProvidedFractionDigits(readingResponsePOST.getProvidedFractionDigits());
        setProvidedFractionDigitsSecondTariff(readingResponsePOST.getProvidedFractionDigitsSecondTariff());
        setUrl(readingResponsePOST.getUrl());
        setValue(readingResponsePOST.getValue());
        setValueSecondTariff(readingResponsePOST.getValueSecondTariff());
        // The fields now match the server's response, so the reading no longer counts as changed
        // locally.
        setLocalChanges(false);
    }

    public boolean hasLocalChanges() {
        return localChanges;
    }

    public void setLocalChanges(boolean localChanges) {
        this.localChanges = localChanges;
    }

    public String getApplyingPerson() {
        return applyingPerson;
    }

    public void setApplyingPerson(String applyingPerson) {
        this.applyingPerson = applyingPerson;
    }

    public ImageMetaModel getImageMeta() {
        return imageMeta;
    }

    public void setImageMeta(ImageMetaModel imageMeta) {
        this.imageMeta = imageMeta;
    }

    public ImageMetaModel getImageSecondTariffMeta() {
        return imageSecondTariffMeta;
    }

    public void setImageSecondTariffMeta(ImageMetaModel imageSecondTariffMeta) {
        this.imageSecondTariffMeta = imageSecondTariffMeta;
    }

    public String getMeter() {
        return meter;
    }

    public void setMeter(String meter) {
        this.meter = meter;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getChangedHash() {
        return changedHash;
    }

    public void setChangedHash(String changedHash) {
        this.changedHash = changedHash;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getAppliedMethod() {
        return appliedMethod;
    }

    public void setAppliedMethod(String appliedMethod) {
        this.appliedMethod = appliedMethod;
    }

    public String getReadingDate() {
        return readingDate;
    }

    public void setReadingDate(String readingDate) {
        this.readingDate = readingDate;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueSecondTariff() {
        return valueSecondTariff;
    }

    public void setValueSecondTariff(String valueSecondTariff) {
        this.valueSecondTariff = valueSecondTariff;
    }

    public int getProvidedFractionDigits() {
        return providedFractionDigits;
    }

    public void setProvidedFractionDigits(int providedFractionDigits) {
        this.providedFractionDigits = providedFractionDigits;
    }

    public int getProvidedFractionDigitsSecondTariff() {
        return providedFractionDigitsSecondTariff;
    }

    public void setProvidedFractionDigitsSecondTariff(int providedFractionDigitsSecondTariff) {
        this.providedFractionDigitsSecondTariff = providedFractionDigitsSecondTariff;
    }

    public double getPrimaryConsumption() {
        return primaryConsumption;
    }

    public double getSecondaryConsumption() {
        return secondaryConsumption;
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        return ResponseFormat.JSON;
    }

    @Override
    public String toString() {
        return "ReadingModel{" +
                "applyingPerson='" + applyingPerson + '\'' +
                ", imageMeta=" + imageMeta +
                ", imageSecondTariffMeta=" + imageSecondTariffMeta +
                ", meter='" + meter + '\'' +
                ", url='" + url + '\'' +
                ", changedHash='" + changedHash + '\'' +
                ", created='" + created + '\'' +
                ", modified='" + modified + '\'' +
                ", appliedMethod='" + appliedMethod + '\'' +
                ", readingDate='" + readingDate + '\'' +
                ", value='" + value + '\'' +
                ", valueSecondTariff='" + valueSecondTariff + '\'' +
                ", providedFractionDigits=" + providedFractionDigits +
                ", providedFractionDigitsSecondTariff=" + providedFractionDigitsSecondTariff +
                ", localChanges=" + localChanges +
                '}';
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection urlConnection) {
        int responseCode;
        try {
            responseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        }
        // Only 200 counts as success for readings; 201 is treated as failure.
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                return true;
            default:
                return false;
        }
    }

    /**
     * The primary precision comes from Utils.getProvidedFractionDigits on each value string, while
     * the secondary precision comes from the stored providedFractionDigitsSecondTariff fields.
     * Both readings are cut to the smaller precision before they are subtracted, so neither
     * reading's extra digits count as consumption.
     */
    private double getConsumptionCostsSince(ReadingModel oldReading, float costFactor, boolean isDoubleTariff, float secondaryCostFactor) {
        // Double.parseDouble throws on a null or non-numeric value; setConsumptionCostsSince
        // catches this and keeps the prices from earlier runs.
        double currentPriValue = Double.parseDouble(getValue());
        double oldPriValue = Double.parseDouble(oldReading.getValue());
        int fractionDigitsPrimary = Math.min(Utils.getProvidedFractionDigits(getValue()), Utils.getProvidedFractionDigits(oldReading.getValue()));

        primaryConsumption = Utils.truncToPrecision(currentPriValue, fractionDigitsPrimary) - Utils.truncToPrecision(oldPriValue, fractionDigitsPrimary);

        // Reset on every call, so a single-tariff result never keeps a second-tariff figure from
        // an earlier run.
        secondaryConsumption = 0;

        if (isDoubleTariff) {
            double currentSecValue = Double.parseDouble(getValueSecondTariff());
            double oldSecValue = Double.parseDouble(oldReading.getValueSecondTariff());
            int fractionDigitsSecondary = Math.min(this.getProvidedFractionDigitsSecondTariff(), oldReading.getProvidedFractionDigitsSecondTariff());
            secondaryConsumption = Utils.truncToPrecision(currentSecValue, fractionDigitsSecondary) - Utils.truncToPrecision(oldSecValue, fractionDigitsSecondary);
        }

        double consumptionCostsSincePriTariff = 0;
        double consumptionCostsSinceSecTariff = 0;
        // Zero or negative consumption adds no cost, but the consumption fields keep the negative
        // difference.
        if (primaryConsumption > 0) {
            consumptionCostsSincePriTariff = primaryConsumption * costFactor;
        }
        if (secondaryConsumption > 0) {
            consumptionCostsSinceSecTariff = secondaryConsumption * secondaryCostFactor;
        }

        // Example: primary 4.0 × 0.30 = 1.2 and secondary 2.0 × 0.20 = 0.4 give 1.6.
        return consumptionCostsSincePriTariff + consumptionCostsSinceSecTariff;
    }

    /**
     * numberOfSeconds is the period the cost is scaled to. Example: 1.6 over 1,296,000 seconds (15
     * days) with a period of 2,635,200 gives 1.6 × 2635200 / 1296000 ≈ 3.25, shown as "~  3.25
     * EUR/M".
     */
    public void setConsumptionCostsSince(double numberOfSeconds, ReadingModel oldReading, float costFactor, boolean isDoubleTariff, float secondaryCostFactor) {

        try {
            meterIsDoubleTariff = isDoubleTariff;
            double costsUntilNow = this.getConsumptionCostsSince(oldReading, costFactor, isDoubleTariff, secondaryCostFactor);
            // The older reading's date goes first; a gap of one second or less, including zero or
            // negative, skips the scaling, so it never divides by zero.
            long timeDifferenceSeconds = Utils.timeDifferenceInSeconds1(oldReading.getReadingDate(), this.getReadingDate());
            if (timeDifferenceSeconds > 1) {
                estimatedPriceValue = (costsUntilNow * numberOfSeconds / timeDifferenceSeconds);
                absolutePriceValue = costsUntilNow;

                // The default locale sets the decimal separator; width 6 pads small amounts with
                // spaces on the left.
                estimatedPrice = String.format(Locale.getDefault(), "~%6.2f EUR/M", estimatedPriceValue);
                absolutePrice = String.format(Locale.getDefault(), "%6.2f EUR", absolutePriceValue);
            }
        } catch (Exception e) {
            // Every exception is printed and then swallowed, so a failed pair leaves the earlier
            // price values in place.
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(@NonNull ReadingModel other) {
        int comparison = 0;
        try {
            // Readings with equal dates compare as 0, and so do readings whose date parsing throws
            // IllegalArgumentException.
            DateTime thisInstant = Utils.dateTimeFromString1(getReadingDate());
            DateTime otherInstant = Utils.dateTimeFromString1(other.getReadingDate());

            if (thisInstant.isBefore(otherInstant)) {
                comparison = -1;
            } else if (thisInstant.isAfter(otherInstant)) {
                comparison = 1;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return comparison;
    }
}
