/*
 * Logs an account in, then broadcasts a Wi-Fi "connected" state three times and asks the rule
 * whether each broadcast started UpdateService. The order matters. Straight after login no sync is
 * expected. After a status check and a completed sync, the last sync is too fresh for a new one.
 * Only after the stored last-sync time is moved back does the broadcast start a sync.
 */
package com.lorlebex.pixometer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lorlebex.pixometer.utils.Preferences;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Wi-Fi connecting starts a sync for an active, logged-in account when the last sync is more than
 * ten seconds old.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateBroadcastReceiverTest {

    @Rule
    public final MeterServiceRule rule = new MeterServiceRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Broadcasts "Wi-Fi connected" as the system does and answers whether it started UpdateService. */
    private boolean wifiConnectedStartsSync() {
        return rule.startsUpdateService(new Runnable() {
            @Override
            public void run() {
                // The shadow builds a NetworkInfo whose state is CONNECTED on TYPE_WIFI, and the
                // intent carries it under EXTRA_NETWORK_INFO, the extra that goes with
                // NETWORK_STATE_CHANGED_ACTION.
                NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
                app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
            }
        });
    }

    @Test
    public void wifiConnectingSyncsWhenTheLastSyncIsMoreThanTenSecondsOld() throws Exception {
        rule.createActiveAccount("wifi@example.org", "secret-1");
        rule.logIn("wifi@example.org", "secret-1");
        // The account status has not been checked yet, and the broadcast is expected not to start
        // a sync.
        assertFalse(wifiConnectedStartsSync());

        rule.checkAccountStatus();
        rule.sync();
        // The sync that just ran left a last-sync time under ten seconds old, so connecting again
        // starts nothing.
        assertFalse(wifiConnectedStartsSync());

        // The time is taken in UTC and written with the yyyy-MM-dd_HH-mm-ss pattern before being
        // stored as the last sync. Eleven seconds back is one second past the limit.
        String elevenSecondsAgo = new DateTime(DateTimeZone.UTC).minusSeconds(11).toString("yyyy-MM-dd_HH-mm-ss");
        Preferences.setString(elevenSecondsAgo, Preferences.KEY_LAST_SYNCHRONIZATION);
        assertTrue(wifiConnectedStartsSync());
    }
}
