/*
 * displayStringForPhysicalUnit maps the service's spellings to one display form, and
 * wordsForPhysicalUnit turns a display form into words for a locale. Each test covers known units
 * plus the null or unknown cases.
 */
package com.lorlebex.pixometer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Locale;

/**
 * Units as the service spells them, shown in one spelling and spoken in the words of the locale.
 */
public class PhysicalUnitConverterTest {

    @Test
    public void showsOneSpellingPerUnit() {
        assertEquals("m\u00b3", PhysicalUnitConverter.displayStringForPhysicalUnit("m^3"));
        // A unit spelled by symbol, by name or in another case gives the same display string.
        assertEquals("m\u00b3", PhysicalUnitConverter.displayStringForPhysicalUnit("Cubic Meters"));
        assertEquals("kWh", PhysicalUnitConverter.displayStringForPhysicalUnit("KWH"));
        assertEquals("Mvarh", PhysicalUnitConverter.displayStringForPhysicalUnit("MVAR hours"));
        // Null becomes a.u., while an unknown unit is passed through unchanged.
        assertEquals("a.u.", PhysicalUnitConverter.displayStringForPhysicalUnit(null));
        assertEquals("Furlong", PhysicalUnitConverter.displayStringForPhysicalUnit("Furlong"));
    }

    @Test
    public void speaksUnitsInTheWordsOfTheLocaleOrItsLanguage() {
        // UK and US English differ in spelling.
        assertEquals("cubic metres", PhysicalUnitConverter.wordsForPhysicalUnit("m3", Locale.UK));
        assertEquals("cubic meters", PhysicalUnitConverter.wordsForPhysicalUnit("m3", Locale.US));
        // en-AU gives the plain English words, and a bare German locale gives the German ones.
        assertEquals("kilowatt hours", PhysicalUnitConverter.wordsForPhysicalUnit("kWh", new Locale("en", "AU")));
        assertEquals("Kilowattstunden", PhysicalUnitConverter.wordsForPhysicalUnit("kWh", new Locale("de")));
        assertEquals("megavarhours", PhysicalUnitConverter.wordsForPhysicalUnit("Mvarh", Locale.US));
        // No words are expected for kWh in French or for Furlong in US English, so both give null.
        assertNull(PhysicalUnitConverter.wordsForPhysicalUnit("kWh", Locale.FRANCE));
        assertNull(PhysicalUnitConverter.wordsForPhysicalUnit("Furlong", Locale.US));
    }
}
