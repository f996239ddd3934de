/*
 * Decides feature availability from a global mode. Lite turns the optional features off and Pro
 * turns them on. Normal defers each one to a user setting in Preferences. Demo meters are the
 * exception: they are offered in every mode except Pro. Tariff details and the plot are always
 * available.
 */
package com.lorlebex.pixometer.utils;

public class Module {

    public enum Mode {
        Normal,
        Lite,
        Pro,
    }

    /**
     * A public, mutable static: changing it switches every check below at once.
     */
    public static Mode mode = Mode.Normal;

    /**
     * Inventory mode.
     */
    public static boolean hasInventoryMode() {
        return isFeatureBarcodeReadingEnabled();
    }

    /**
     * Barcode scanner.
     */
    public static boolean canScanBarcode() {
        return isFeatureBarcodeReadingEnabled();
    }

    /**
     * Reading notes.
     */
    public static boolean canAddNoteToReading() {
        return isFeatureNotesEnabled();
    }

    /**
     * Reading location in-building.
     */
    public static boolean canChangeReadingLocation() {
        return isFeatureNotesEnabled();
    }

    /**
     * Meter properties: tariff details, moved to basement, dials zeroed, ...
     */
    public static boolean showAdditionalMeterInformation() {
        return isFeatureExtendedMeterAttributesEnabled();
    }

    /**
     * Demo meters.
     */
    public static boolean hasDemoMeters() {
        return isLite();
    }

    /**
     * Sorting.
     */
    public static boolean canSort() {
        return isFeatureExtendedMeterAttributesEnabled();
    }

    /**
     * Filter.
     */
    public static boolean canFilter() {
        return isFeatureExtendedMeterAttributesEnabled();
    }

    /**
     * Search.
     */
    public static boolean canSearch() {
        return isFeatureExtendedMeterAttributesEnabled();
    }

    /**
     * Full meter details.
     */
    public static boolean hasTariffDetails() {
        return true;
    }

    /**
     * Show chart with all readings.
     */
    public static boolean hasPlot() {
        return true;
    }

    /**
     * True for Normal and Lite, so hasDemoMeters is false only in Pro.
     */
    private static boolean isLite() {
        switch (mode) {
            case Pro:
                return false;
        }

        return true;
    }

    /**
     * True for Normal and Pro.
     */
    private static boolean isPro() {
        switch (mode) {
            case Lite:
                return false;
        }

        return true;
    }

    /**
     * Lite and Pro decide here without a stored setting. For example, in Pro mode this returns
     * true even when the barcode preference is off.
     */
    private static boolean isFeatureBarcodeReadingEnabled() {
        switch (mode) {
            case Lite:
                return false;
            case Pro:
                return true;
        }

        // Reached only in Normal mode.
        return Preferences.isFeatureBarcodeReadingEnabled();
    }

    private static boolean isFeatureNotesEnabled() {
        switch (mode) {
            case Lite:
                return false;
            case Pro:
                return true;
        }

        // Reached only in Normal mode; this one result controls both notes and reading location.
        return Preferences.isFeatureNotesEnabled();
    }

    private static boolean isFeatureExtendedMeterAttributesEnabled() {
        switch (mode) {
            case Lite:
                return false;
            case Pro:
                return true;
        }

        // Reached only in Normal mode; this one result controls sorting, filtering, search and
        // extra meter information.
        return Preferences.isFeatureExtendedMeterAttributesEnabled();
    }
}
