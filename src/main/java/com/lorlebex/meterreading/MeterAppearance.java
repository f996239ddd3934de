package com.lorlebex.meterreading;

/**
 * Meter display types, each paired with the string used to exchange it with the native reader.
 * meterAppearanceFromString turns the reader's recognized appearance string back into a constant.
 */
public enum MeterAppearance
{
    MECHANICAL_BLACK("mechanical_black"),     /**< Mechanical meter with black background */
    MECHANICAL_WHITE("mechanical_white"),     /**< Mechanical meter with white background */
    LCD("lcd"),                               /**< Liquid Crystal Display (LCD) meter display */
    LCD_EDL21("lcd_edl21"),                   /**< Liquid Crystal Display (LCD) meter details display according to eHZ-prepayment
                                               * in EDL21 format (e.g. generic EDL21 OBIS values) */
    BLOOD_PRESSURE("blood_pressure"),         /**< Mechanical manometer display of a blood pressure meter */
    MECHANICAL_BLACK_OR_LCD_EDL21("mechanical_black_or_lcd_edl21"), /**< The SDK selects the best matching meter appearance for every frame
                                                                     * and returns the actual type in MeterReadingResult.meterAppearance. */
    AUTO_DE_WATER_HOME("auto_de_water_home"),       /**< Automatically selects appearance MECHANICAL_WHITE or MECHANICAL_BLACK, optimized for home use cases in the
                                                     * DACH region (Germany, Austria, Switzerland).
                                                     * The SDK selects the best matching meter appearance for every frame and returns the actual type in
                                                     * MeterReadingResult.meter_appearance. */
    AUTO_DE_GAS_HOME("auto_de_gas_home"),           /**< Automatically selects appearance LCD_EDL21 or MECHANICAL_BLACK, optimized for home use cases in the
                                                     * DACH region (Germany, Austria, Switzerland).
                                                     * The SDK selects the best matching meter appearance for every frame and returns the actual type in
                                                     * MeterReadingResult.meter_appearance. */
    @Deprecated
    UNKNOWN("invalid"),                     /**< Deprecated; shares its string value with INVALID. */
    /**
     * UNKNOWN above carries the same string, so a lookup by string always returns INVALID, never
     * UNKNOWN.
     */
    INVALID("invalid");                      /**<  An invalid meter appearance. */

    private final String stringValue;

    MeterAppearance(String value)
    {
        this.stringValue = value;
    }

    public String getStringValue()
    {
        return stringValue;
    }

    /**
     * Matching is exact and case-sensitive, unlike BarcodeFormat. A null value throws
     * NullPointerException from the switch, and an unmatched string throws
     * EnumConstantNotPresentException. Every constant with its own string needs a case here.
     */
    public static MeterAppearance meterAppearanceFromString(String value) throws EnumConstantNotPresentException
    {
        switch(value)
        {
            case "mechanical_black":          return MECHANICAL_BLACK;
            case "mechanical_white":          return MECHANICAL_WHITE;
            case "lcd":                       return LCD;
            case "blood_pressure":            return BLOOD_PRESSURE;
            case "lcd_edl21":                 return LCD_EDL21;
            case "mechanical_black_or_lcd_edl21": return MECHANICAL_BLACK_OR_LCD_EDL21;
            case "auto_de_water_home":        return AUTO_DE_WATER_HOME;
            case "auto_de_gas_home":          return AUTO_DE_GAS_HOME;
            case "invalid":                   return INVALID;
        }
        throw new EnumConstantNotPresentException(MeterAppearance.class, String.valueOf(value));
    }
}
