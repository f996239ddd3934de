/*
 * Holds one meter's data as read from JSON through Gson's @Expose and @SerializedName fields, plus
 * local values: an id, a reading count and a local-change flag. The appearance, fraction-digit,
 * integer-digit and counter getters can replace the UNKNOWN markers with the value MeterFallback
 * returns for the physical medium. getCostFactor and getSecondaryTariff pick a price factor from
 * Preferences by medium and unit. calculateReadingConsumptionCosts passes these factors to each
 * neighbouring pair of ReadingModel entries. As a Response subclass it declares a JSON body and
 * accepts HTTP 200 or 201.
 */
package com.lorlebex.pixometer.models;

import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lorlebex.meterreading.MeterAppearance;
import com.lorlebex.pixometer.networking.Response;
import com.lorlebex.pixometer.utils.MeterFallback;
import com.lorlebex.pixometer.utils.Preferences;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Model representing meter data like meter ID, medium, unit, address and more
 */
public class MeterModel extends Response implements Serializable {

    /**
     * Values of physicalMedium that the cost methods switch on; any other medium gives a cost
     * factor of 0.
     */
    public static final String MEDIUM_ELECTRIC = "electricity";
    public static final String MEDIUM_GAS = "gas";
    public static final String MEDIUM_WATER = "water";

    /**
     * Units are compared with physicalUnit ignoring case; only kWh for electricity and m^3 for gas
     * or water give a non-zero factor, and UNIT_MWH and UNIT_LITER are not checked anywhere in
     * this class.
     */
    public static final String UNIT_KWH = "kWh";
    public static final String UNIT_MWH = "MWh";
    public static final String UNIT_M3 = "m^3";
    public static final String UNIT_LITER = "l";

    /**
     * Marker in the integer fields; getFractionDigits, getIntegerDigits and getNumberOfCounters
     * swap it for the medium's MeterFallback value when MeterFallback has one for that medium.
     */
    public static final int UNKNOWN_INT = -998;
    /**
     * Default of physicalMedium, and the value getAppearance compares against, ignoring case,
     * before it asks MeterFallback.
     */
    public static final String UNKNOWN = "unknown";

    /**
     * Used by Log.e when reading the HTTP status fails in checkResponseStatus.
     */
    @SuppressWarnings("unused")
    private static final String TAG = MeterModel.class.getSimpleName();

    /* Attributes from here on originate from server response */

    @Expose
    @SerializedName("address")
    private String address;

    @Expose
    @SerializedName("city")
    private String city;

    @Expose
    @SerializedName("label")
    private String label;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("zip_code")
    private String zipCode;

    /**
     * local ID
     */
    private long id;

    @Expose
    @SerializedName("owner")
    private String owner;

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
    @SerializedName("appearance")
    private String appearance;

    /**
     * Only the exact value UNKNOWN_INT makes getFractionDigits look up a fallback; 0 or any other
     * value is returned unchanged.
     */
    @Expose
    @SerializedName("fraction_digits")
    private int fractionDigits;

    @Expose
    @SerializedName("integer_digits")
    private int integerDigits;

    /**
     * Decides the 2-versus-1 guess in getNumberOfCounters and is handed to every reading so that
     * its second-tariff value is priced.
     */
    @Expose
    @SerializedName("is_double_tariff")
    private boolean doubleTariff;

    @Expose
    @SerializedName("location_in_building")
    private String locationInBuilding;

    @Expose
    @SerializedName("meter_id")
    private String meterId;

    /**
     * Key for every MeterFallback lookup and the value the cost switches test.
     */
    @Expose
    @SerializedName("physical_medium")
    private String physicalMedium = UNKNOWN;

    /**
     * The default "a.u." matches no unit constant, so both cost factors stay 0 until a real unit
     * is set.
     */
    @Expose
    @SerializedName("physical_unit")
    private String physicalUnit = "a.u.";

    @Expose
    @SerializedName("register_order")
    private String registerOrder;

    /**
     * Raw server value; callers should read it through getNumberOfCounters, which may replace it
     * with a fallback or a guess.
     */
    @Expose
    @SerializedName("number_of_counters")
    private int numberOfCounters;

    /* these attributes are only set locally, and do not originate from server response */

    private int readingCount;

    /**
     * Set only through setLocalChanges; nothing in this class clears it.
     */
    private boolean localChanges = false;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean hasLocalChanges() {
        return localChanges;
    }

    public void setLocalChanges(boolean localChangesValue) {
        this.localChanges = localChangesValue;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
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

    /**
     * Falls back only when the stored string equals "unknown" ignoring case and the medium has a
     * fallback; a null appearance is returned as null. Example: appearance "UNKNOWN" with medium
     * "gas" returns the gas fallback's appearance.
     */
    public String getAppearance() {
        if (UNKNOWN.equalsIgnoreCase(appearance)) {
            if (MeterFallback.get(getPhysicalMedium()) != null) {
                return MeterFallback.get(getPhysicalMedium()).getAppearance();
            }
        }
        return appearance;
    }

    /**
     * Stores the enum's string form, so the field stays a plain string for JSON and for the
     * UNKNOWN comparison.
     */
    public void setAppearance(MeterAppearance appearance) {
        this.appearance = appearance.getStringValue();
    }

    public void setAppearance(String value) {
        this.appearance = value;
    }

    public int getFractionDigits() {
        // Fallback is used only for UNKNOWN_INT and only when MeterFallback knows the medium;
        // otherwise the marker itself is returned.
        if (fractionDigits == UNKNOWN_INT) {
            if (MeterFallback.get(getPhysicalMedium()) != null) {
                return MeterFallback.get(getPhysicalMedium()).getFractionDigits();
            }
        }
        return fractionDigits;
    }

    public void setFractionDigits(int fractionDigits) {
        this.fractionDigits = fractionDigits;
    }

    public boolean isDoubleTariff() {
        return doubleTariff;
    }

    public void setDoubleTariff(boolean doubleTariff) {
        this.doubleTariff = doubleTariff;
    }

    /**
     * The number of counters of a meter is determined by several parameters.
     *
     * @return The number of counters
     */
    public int getNumberOfCounters() {
        // For UNKNOWN_INT the medium's fallback decides when it has one. Positive
        // values and -999 are returned unchanged. Zero, UNKNOWN_INT without a fallback and any other
        // negative value fall through to the guess based on appearance.
        if (numberOfCounters == UNKNOWN_INT && MeterFallback.get(getPhysicalMedium()) != null) {
            return MeterFallback.get(getPhysicalMedium()).getNumberOfCounters();
        } else if (numberOfCounters > 0 || numberOfCounters == -999) {
            // -999 is returned as is
            return numberOfCounters;
        }

        // No number of counters known: rely on appearance and double tariff as fallback.
        String meterAppearance = getAppearance();

        // EDL21 meters count as single-counter; a meter without appearance is not one
        if (MeterAppearance.LCD_EDL21.getStringValue().equals(meterAppearance)) {
            // Example: numberOfCounters 0 and appearance LCD_EDL21 gives 1 even when doubleTariff
            // is true.
            return 1;
        }

        // Example: numberOfCounters 0, another appearance and doubleTariff true gives 2.
        return doubleTariff ? 2 : 1;
    }

    public void setNumberOfCounters(int numberOfCounters) {
        this.numberOfCounters = numberOfCounters;
    }

    public String getLocationInBuilding() {
        return locationInBuilding;
    }

    public void setLocationInBuilding(String locationInBuilding) {
        this.locationInBuilding = locationInBuilding;
    }

    public String getMeterId() {
        return meterId;
    }

    public void setMeterId(String meterId) {
        this.meterId = meterId;
    }

    public String getPhysicalMedium() {
        return physicalMedium;
    }

    public void setPhysicalMedium(String physicalMedium) {
        this.physicalMedium = physicalMedium;
    }

    public String getPhysicalUnit() {
        return physicalUnit;
    }

    public void setPhysicalUnit(String physicalUnit) {
        this.physicalUnit = physicalUnit;
    }

    public int getIntegerDigits() {
        // Same substitution rule as getFractionDigits: UNKNOWN_INT with no fallback is returned as
        // -998.
        if (integerDigits == UNKNOWN_INT) {
            if (MeterFallback.get(getPhysicalMedium()) != null) {
                return MeterFallback.get(getPhysicalMedium()).getIntegerDigits();
            }
        }
        return integerDigits;
    }

    public void setIntegerDigits(int integerDigits) {
        this.integerDigits = integerDigits;
    }

    public String getRegisterOrder() {
        return registerOrder;
    }

    public void setRegisterOrder(String registerOrder) {
        this.registerOrder = registerOrder;
    }

    @Override
    protected ResponseFormat getExpectedResponseFormat() {
        // Tells Response to parse the body as JSON.
        return ResponseFormat.JSON;
    }

    @Override
    public String toString() {
        return "MeterModel{" +
                "owner='" + owner + '\'' +
                ", url='" + url + '\'' +
                ", changedHash='" + changedHash + '\'' +
                ", created='" + created + '\'' +
                ", modified='" + modified + '\'' +
                ", appearance='" + appearance + '\'' +
                ", fractionDigits=" + fractionDigits +
                ", doubleTariff=" + doubleTariff +
                ", locationInBuilding='" + locationInBuilding + '\'' +
                ", meterId='" + meterId + '\'' +
                ", physicalMedium='" + physicalMedium + '\'' +
                ", physicalUnit='" + physicalUnit + '\'' +
                ", integerDigits=" + integerDigits +
                ", registerOrder='" + registerOrder + '\'' +
                ", localChanges=" + localChanges +
                '}';
    }

    @Override
    protected boolean checkResponseStatus(HttpURLConnection urlConnection) {
        int responseCode;
        try {
            // An IOException while reading the status is logged and counted as failure instead of
            // being thrown.
            responseCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        }
        switch (responseCode) {
            // Both 200 and 201 count as success here, while ReadingModel accepts only 200.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Get the current meter-related cost-per-unit factor.
     *
     * @return Value corresponding to the meter and its units.
     */
    public float getCostFactor() {
        // Example: medium "electricity", unit "KWH" and preference electricity_price 30 give 30 /
        // 100 = 0.3 per kWh.
        switch (physicalMedium) {
            case MEDIUM_ELECTRIC:
                if (physicalUnit.equalsIgnoreCase(UNIT_KWH)) {
                    return Preferences.getFloat("electricity_price") / 100f;
                }
                break;
            case MEDIUM_GAS:
                if (physicalUnit.equalsIgnoreCase(UNIT_M3)) {
                    // Two preferences are multiplied, then divided by 100; example: 10 × 11 / 100
                    // = 1.1 per m^3.
                    return Preferences.getFloat("gas_price") *
                            Preferences.getFloat("gas_caloric_value_price")
                            / 100f;
                }
                break;
            case MEDIUM_WATER:
                if (physicalUnit.equalsIgnoreCase(UNIT_M3)) {
                    // The water price is used as stored, with no division by 100.
                    return Preferences.getFloat("water_price");
                }
                break;
        }
        // Any other combination of medium and unit gives 0, so every reading priced with it costs
        // 0.
        return 0;
    }

    /**
     * Get the current meter-related cost-per-unit factor for the secondary tariff.
     *
     * @return Value corresponding to the meter and its units.
     */
    public float getSecondaryTariff() {
        // Only electricity in kWh has a secondary price; gas and water reach the end and return 0.
        switch (physicalMedium) {
            case MEDIUM_ELECTRIC:
                if (physicalUnit.equalsIgnoreCase(UNIT_KWH)) {
                    return Preferences.getFloat("electricity_price_secondary") / 100f;
                }
                break;
            case MEDIUM_GAS:
                break;
            case MEDIUM_WATER:
                break;
        }
        return 0;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Treats entry i+1 as the older reading of each pair, so the list must run newest first. Each
     * entry except the last is priced against the next one, and the last entry is left unchanged.
     * Example: 3 readings give pairs (0,1) and (1,2). Null lists and lists of 0 or 1 entries do
     * nothing. Both factors are read once, before the loop.
     */
    public void calculateReadingConsumptionCosts(List<ReadingModel> readings) {
        if (readings != null && readings.size() > 1) {
            float costFactor = getCostFactor();
            float secondaryTariffCostFactor = getSecondaryTariff();
            for (int i = 0; i < readings.size() - 1; i++) {
                ReadingModel oldReading = readings.get(i + 1);
                ReadingModel reading = readings.get(i);
                // 2.6352E6 seconds: about one month
                reading.setConsumptionCostsSince(2.6352E6, oldReading, costFactor, isDoubleTariff(), secondaryTariffCostFactor);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two meters are equal when the other meter's url is non-null and equal to this url; if
        // the other url is null, Response's equals decides.
        if (o instanceof MeterModel) {
            MeterModel om = (MeterModel) o;
            if (om.getUrl() != null) {
                return om.getUrl().equals(getUrl());
            } else {
                return super.equals(o);
            }
        }
        return super.equals(o);
    }

    public int getReadingCount() {
        return readingCount;
    }

    public void setReadingCount(int readingCount) {
        this.readingCount = readingCount;
    }

    /**
     * Example: zip "12345", city "Town" and address "Main St 1" give "Main St 1, 12345 Town"; a
     * zip alone gives "12345 " with a trailing space; all fields empty or null give "".
     */
    public String getFormattedAddress() {

        String addressString = "";

        String cityString = "";

        if (getZipCode() != null && !getZipCode().isEmpty()) {
            cityString = String.format(Locale.US, "%s%s ", cityString, getZipCode());
        }

        if (getCity() != null && !getCity().isEmpty()) {
            cityString = String.format(Locale.US, "%s%s", cityString, getCity());
        }

        if (getAddress() != null && !getAddress().isEmpty()) {
            addressString = addressString + getAddress();
            // The comma goes in only when a zip or city part follows the street.
            if (!cityString.isEmpty()) {
                addressString = addressString + ", ";
            }
        }

        addressString = addressString + cityString;

        return addressString;
    }
}
