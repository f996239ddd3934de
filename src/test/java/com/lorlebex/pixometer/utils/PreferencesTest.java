/*
 * Preferences is read through static getters backed by the default shared preferences of the
 * rule's context. The test reads the defaults first, then writes raw strings and a string set
 * directly through PreferenceManager. It reads them back through the same getters, then
 * round-trips the server URL, a price and the user through the setters.
 */
package com.lorlebex.pixometer.utils;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.lorlebex.meterreading.BarcodeFormat;
import com.lorlebex.pixometer.MeterServiceRule;
import com.lorlebex.pixometer.models.UserModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * Settings are kept as strings, string sets and JSON and parsed on every read; their defaults apply
 * while nothing is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    @Test
    public void parsesStoredSettingsAndFallsBackToTheirDefaults() {
        // Nothing is stored yet, so each getter returns its default.
        assertEquals(10, Preferences.getSyncFrequency());
        assertEquals(1.3f, Preferences.getMeterReadingVideoZoom(), 0);
        assertEquals(2.0f, Preferences.getSpeechRate(), 0);
        assertEquals(Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF), Preferences.getBarcodeFormats());
        assertEquals(1.66f, Preferences.getFloat(Preferences.KEY_PRICE_WATER), 0);

        // apply() updates the in-memory preferences at once, so the reads below see the values
        // without waiting for the disk write.
        PreferenceManager.getDefaultSharedPreferences(rule.context()).edit()
                .putString(Preferences.KEY_USER_SYNC_FREQUENCY, "15")
                .putString(Preferences.KEY_USER_MANUAL_CAPTURE_TIMEOUT, "-1")
                .putString(Preferences.KEY_USER_TIMEOUT, "7.5")
                .putStringSet(Preferences.KEY_USER_BARCODE_FORMAT, new HashSet<>(Collections.singletonList("EAN_8")))
                .putString(Preferences.KEY_SERVER_URL, "http://127.0.0.1:8000").apply();
        assertEquals(15, Preferences.getSyncFrequency());
        // A stored -1 is read back unchanged.
        assertEquals(-1, Preferences.getManualCaptureTimeout());
        // Parsed as a float, so 7.5 keeps its fraction.
        assertEquals(7.5f, Preferences.getMeterReadingTimeout(), 0);
        assertEquals(Collections.singletonList(BarcodeFormat.EAN_8), Preferences.getBarcodeFormats());
        // A URL stored without a trailing slash is read back with one.
        assertEquals("http://127.0.0.1:8000/", Preferences.getServerUrl());
        // An empty URL falls back to the default server.
        Preferences.setServerUrl("");
        assertEquals("https://meter-service.example/", Preferences.getServerUrl());

        Preferences.setFloat(2.5f, Preferences.KEY_PRICE_WATER);
        assertEquals(2.5f, Preferences.getFloat(Preferences.KEY_PRICE_WATER), 0);
        // Storing 0 reads back the default 1.66, so a price of 0 cannot be kept.
        Preferences.setFloat(0f, Preferences.KEY_PRICE_WATER);
        assertEquals(1.66f, Preferences.getFloat(Preferences.KEY_PRICE_WATER), 0);

        UserModel user = new UserModel();
        user.setUserId(7);
        user.setToken("t0k3n");
        user.setWasOnceActive(false);
        // Each getUser call parses the stored value again; the id, the token and the false flag
        // must all survive.
        Preferences.setUser(user);
        assertEquals(7, Preferences.getUser().getUserId());
        assertEquals("t0k3n", Preferences.getUser().getToken());
        assertEquals(false, Preferences.getUser().wasOnceActive());
    }
}
