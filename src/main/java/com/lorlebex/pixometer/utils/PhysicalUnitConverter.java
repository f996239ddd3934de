/*
 * Turns free-form unit strings into a canonical display symbol, then into localized words for that
 * unit. Three static tables filled once in the static block drive this. An alias table maps each
 * display symbol to its lowercase spellings, a per-locale table maps lowercase symbols to words,
 * and a language table picks a fallback locale. wordsForPhysicalUnit normalizes through the alias
 * table and then looks up the locale, so the words tables' keys must equal the lowercased display
 * symbols.
 */
package com.lorlebex.pixometer.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class PhysicalUnitConverter {
    /**
     * Keyed by "language_COUNTRY" strings. Inner keys are lowercased display symbols such as "kwh"
     * or "m³", the form normalizedPhysicalUnit produces.
     */
    private static Dictionary<String, Dictionary<String, String>> mPhysicalUnitToWord = new Hashtable<>();
    /**
     * Maps a bare language code to the locale key used when the exact language and country have no
     * table. "en" maps to en_US, so the en_GB table is reached only by an exact en_GB locale.
     */
    private static Dictionary<String, String> mLanguageCodeToLocale = new Hashtable<>();
    /**
     * Maps each display symbol to its accepted spellings, all lowercase because lookups lowercase
     * the input first. Hashtable key order is unspecified, so each spelling must belong to one
     * symbol only, or the match would depend on iteration order.
     */
    private static Dictionary<String, List<String>> mAliasDict;

    static {
        Dictionary<String, String> en_US = new Hashtable<>();
        en_US.put("kwh", "kilowatt hours");
        en_US.put("mwh", "megawatt hours");
        en_US.put("l", "liters");
        en_US.put("m\u00b3", "cubic meters");
        en_US.put("wh", "watt hours");
        en_US.put("gwh", "gigawatt hours");
        en_US.put("gj", "giga joule");
        en_US.put("km\u00b3", "cubic kilometers");
        en_US.put("h", "hours");
        en_US.put("t", "tons");
        en_US.put("bar", "bar");
        en_US.put("pa", "pascal");
        en_US.put("varh", "varhours");
        en_US.put("kvarh", "kilovarhours");
        en_US.put("mvarh", "megavarhours");
        en_US.put("gvarh", "gigavarhours");
        en_US.put("ft\u00b3", "cubic feet");
        en_US.put("km", "kilometers");
        en_US.put("kg", "kilograms");
        en_US.put("mi", "miles");
        en_US.put("gal", "gallons");
        en_US.put("a.u.", "units");
        mPhysicalUnitToWord.put("en_US", en_US);

        Dictionary<String, String> en_GB = new Hashtable<>();
        en_GB.put("kwh", "kilowatt hours");
        en_GB.put("mwh", "megawatt hours");
        en_GB.put("l", "litres");
        en_GB.put("m\u00b3", "cubic metres");
        en_GB.put("wh", "watt hours");
        en_GB.put("gwh", "gigawatt hours");
        en_GB.put("gj", "giga joule");
        en_GB.put("km\u00b3", "cubic kilometres");
        en_GB.put("h", "hours");
        en_GB.put("t", "tons");
        en_GB.put("bar", "bar");
        en_GB.put("pa", "pascal");
        en_GB.put("varh", "varhours");
        en_GB.put("kvarh", "kilovarhours");
        en_GB.put("mvarh", "megavarhours");
        en_GB.put("gvarh", "gigavarhours");
        en_GB.put("ft\u00b3", "cubic feet");
        en_GB.put("km", "kilometres");
        en_GB.put("kg", "kilograms");
        en_GB.put("mi", "miles");
        en_GB.put("gal", "gallons");
        en_GB.put("a.u.", "units");
        mPhysicalUnitToWord.put("en_GB", en_GB);

        Dictionary<String, String> de_DE = new Hashtable<>();
        de_DE.put("kwh", "Kilowattstunden");
        de_DE.put("mwh", "Megawattstunden");
        de_DE.put("l", "Liter");
        de_DE.put("m\u00b3", "Kubikmeter");
        de_DE.put("wh", "Wattstunden");
        de_DE.put("gwh", "Gigawattstunden");
        de_DE.put("gj", "Gigajoule");
        de_DE.put("km\u00b3", "Kubikkilometer");
        de_DE.put("h", "Stunden");
        de_DE.put("t", "Tonnen");
        de_DE.put("bar", "Bar");
        de_DE.put("pa", "Pascal");
        de_DE.put("varh", "Varstunden");
        de_DE.put("kvarh", "Kilovarstunden");
        de_DE.put("mvarh", "Megavarstunden");
        de_DE.put("gvarh", "Gigavarstunden");
        de_DE.put("ft\u00b3", "Kubikfu\u00df");
        de_DE.put("km", "Kilometer");
        de_DE.put("kg", "Kilogramm");
        de_DE.put("mi", "Meilen");
        de_DE.put("gal", "Gallonen");
        de_DE.put("a.u.", "Einheiten");
        mPhysicalUnitToWord.put("de_DE", de_DE);

        mLanguageCodeToLocale.put("en", "en_US");
        mLanguageCodeToLocale.put("de", "de_DE");
        mAliasDict = new Hashtable<>();

        mAliasDict.put("m³", Arrays.asList(new String[]{"cubicmeters", "cubicmetres", "cubic meters", "cubic metres", "cu m", "m3", "m^3", "m**3", "cbm", "mtq"}));
        mAliasDict.put("km³", Arrays.asList(new String[]{"cubickilometers", "cubickilometres", "cubic kilometers", "cubic kilometres", "cu km", "km3", "km^3", "km**3", "cbkm", "kmtq"}));
        mAliasDict.put("kWh", Arrays.asList(new String[]{"kilowatthours", "kilowatt hours", "kwh", "kw·h", "kw h"}));
        mAliasDict.put("MWh", Arrays.asList(new String[]{"megawatthours", "megawatt hours", "mwh", "mw·h", "mw h"}));
        mAliasDict.put("GWh", Arrays.asList(new String[]{"gigawatthours", "gigawatt hours", "gwh", "gw·h", "gw h"}));
        mAliasDict.put("Wh", Arrays.asList(new String[]{"watthours", "watt hours", "wh", "w·h", "w h"}));
        // This list does not contain "l" itself. Input "l" therefore misses every list and comes
        // back unchanged, yet it still normalizes to the words-table key "l".
        mAliasDict.put("l", Arrays.asList(new String[]{"liters", "litres"}));
        mAliasDict.put("t", Collections.singletonList("tons"));
        mAliasDict.put("bar", Collections.singletonList("bar"));
        mAliasDict.put("pa", Arrays.asList(new String[]{"pascal", "pa"}));
        mAliasDict.put("varh", Arrays.asList(new String[]{"volt ampere reactive hours", "var hours", "voltamperereactive hours", "voltamperereactivehours"}));
        mAliasDict.put("kvarh", Arrays.asList(new String[]{"kilo volt ampere reactive hours", "kvar hours", "kilovoltamperereactive hours", "kilovoltamperereactivehours"}));
        mAliasDict.put("Mvarh", Arrays.asList(new String[]{"mega volt ampere reactive hours", "mvar hours", "megavoltamperereactive hours", "megavoltamperereactivehours"}));
        mAliasDict.put("Gvarh", Arrays.asList(new String[]{"giga volt ampere reactive hours", "gvar hours", "gigavoltamperereactive hours", "gigavoltamperereactivehours"}));
        mAliasDict.put("km", Arrays.asList(new String[]{"kilometers", "kilometres"}));
        mAliasDict.put("gal", Collections.singletonList("gallons"));
        mAliasDict.put("kg", Arrays.asList(new String[]{"kilograms", "kilo grams"}));
        mAliasDict.put("mi", Collections.singletonList("miles"));
        mAliasDict.put("ft³", Arrays.asList(new String[]{"cubicfeet", "cubic feet", "cu ft", "ft3", "ft^3", "ft**3"}));
        mAliasDict.put("a.u.", Arrays.asList(new String[]{"arbitrary units", "units", "a. u."}));
    }

    /**
     * True when some words table can serve the locale, either by exact match or through the
     * language fallback.
     */
    public static boolean supportsLocale(Locale locale) {
        return keyForPhysicalUnitToWordDictFromLocale(locale) != null;
    }

    /**
     * Tries "language_COUNTRY" first, then the language fallback. Example: Locale("de","AT")
     * builds "de_AT", which has no table, so "de_DE" is returned. Locale("fr","FR") finds neither
     * and yields null.
     */
    public static String keyForPhysicalUnitToWordDictFromLocale(Locale locale) {
        String languageCode = locale.getLanguage();
        String countryCode = locale.getCountry();
        String localeKey;
        if (countryCode != null) {
            localeKey = String.format("%s_%s", new Object[]{languageCode, countryCode});
        } else {
            localeKey = preferredLocaleIdentifierForLanguageCode(languageCode);
        }
        if (physicalUnitToWord().get(localeKey) != null) {
            return localeKey;
        }
        return preferredLocaleIdentifierForLanguageCode(languageCode);
    }

    public static String preferredLocaleIdentifierForLanguageCode(String languageCode) {
        return mLanguageCodeToLocale.get(languageCode);
    }

    public static Dictionary<String, Dictionary<String, String>> physicalUnitToWord() {
        return mPhysicalUnitToWord;
    }

    /**
     * Returns the display symbol whose alias list contains the lowercased input. For example, "M3"
     * becomes "m3", which is in the "m³" list, and "KWH" gives "kWh". Unknown units come back
     * unchanged with their original case, and null is treated as arbitrary units.
     */
    public static String displayStringForPhysicalUnit(String physicalUnit) {
        if (physicalUnit == null) {
            return "a.u.";
        }
        // Locale.US keeps case mapping independent of the device language, which could otherwise
        // change letters such as "I" under a Turkish locale.
        String lowerCaseUnit = physicalUnit.toLowerCase(Locale.US);
        for (String displayString : Collections.list(mAliasDict.keys())) {
            if (mAliasDict.get(displayString).contains(lowerCaseUnit)) {
                return displayString;
            }
        }
        return physicalUnit;
    }

    /**
     * Lowercases the display symbol so it matches the words-table keys, for example "Mvarh"
     * becomes "mvarh" and "kWh" becomes "kwh".
     */
    public static String normalizedPhysicalUnit(String physicalUnit) {
        return displayStringForPhysicalUnit(physicalUnit).toLowerCase(Locale.US);
    }

    /**
     * Returns null when no table fits the locale or the unit has no entry in that table. Example:
     * "cubic metres" with Locale.GERMANY normalizes to "m³", selects "de_DE" and yields
     * "Kubikmeter".
     */
    public static String wordsForPhysicalUnit(String physicalUnit, Locale locale) {
        String normalizedUnit = normalizedPhysicalUnit(physicalUnit);
        String dictKey = keyForPhysicalUnitToWordDictFromLocale(locale);
        if (dictKey == null) {
            return null;
        }
        return physicalUnitToWord().get(dictKey).get(normalizedUnit);
    }
}
