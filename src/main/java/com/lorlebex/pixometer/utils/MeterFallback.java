/*
 * Reads meter defaults per physical medium from the asset file meter_fallback.json into a shared
 * static map. Gson fills it by field name, and instances hold medium, appearance and digit counts.
 * load must run before get, which looks up one medium's entry.
 */
package com.lorlebex.pixometer.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

/**
 * Gson sets the private fields of this class directly from the JSON objects in the map.
 */
public class MeterFallback {
    /**
     * Set only by load and shared by all callers; it stays null until a load succeeds.
     */
    private static MeterFallbackVersion meterFallbackVersion;

    private String medium;
    private String appearance;
    private int integerDigits;
    private int fractionDigits;
    private int numberOfCounters;

    /**
     * The JSON must have a top-level "medium" object that maps medium names to objects with these
     * five fields.
     */
    public static void load(Context context) {
        Gson gson = new Gson();

        try {
            InputStream inputStream = context.getAssets().open("meter_fallback.json");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            BufferedReader reader = new BufferedReader(inputStreamReader);

            meterFallbackVersion = gson.fromJson(reader, MeterFallbackVersion.class);
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Map.get returns null for a medium that has no entry.
     */
    public static MeterFallback get(String medium) {
        return meterFallbackVersion.getMedium().get(medium);
    }

    public String getMedium() {
        return medium;
    }
    public void setMedium(String medium) { this.medium = medium; }

    public String getAppearance() {
        return appearance;
    }
    public void setAppearance(String appearance) { this.appearance = appearance; }

    public int getIntegerDigits() {
        return integerDigits;
    }
    public void setIntegerDigits(int integerDigits) { this.integerDigits = integerDigits; }

    public int getFractionDigits() {
        return fractionDigits;
    }
    public void setFractionDigits(int fractionDigits) { this.fractionDigits = fractionDigits; }

    public int getNumberOfCounters() { return numberOfCounters; }
    public void setNumberOfCounters(int numberOfCounters) { this.numberOfCounters = numberOfCounters; }

    /**
     * Wrapper matching the JSON root; its single field is the per-medium map.
     */
    private class MeterFallbackVersion {
        private Map<String, MeterFallback> medium;

        public Map<String, MeterFallback> getMedium() {
            return medium;
        }

        public void setMedium(Map<String, MeterFallback> medium) {
            this.medium = medium;
        }
    }
}
