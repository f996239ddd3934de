/*
 * Starts a background sync when a Wi-Fi broadcast reports a connected network, the user is logged
 * in with an active account, and the last synchronization is older than
 * Constants.TIME_TO_DISABLE_SYNC_IN_SEC seconds.
 */
package com.lorlebex.pixometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lorlebex.pixometer.service.UpdateService;
import com.lorlebex.pixometer.utils.AccountManager;
import com.lorlebex.pixometer.utils.Constants;
import com.lorlebex.pixometer.utils.Preferences;
import com.lorlebex.pixometer.utils.Utils;

public class NetworkStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null  || intent.getAction().isEmpty()) return;
        if (!intent.getAction().equalsIgnoreCase(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION) &&
                !intent.getAction().equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) return;

        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo == null) return;

        AccountManager accountManager = AccountManager.sharedInstance();
        boolean loggedIn = accountManager.isLoggedIn();
        boolean active = accountManager.getNetworkAccountStatus() == AccountManager.Network_AccountStatus.Network_AccountStatus_Active;
        String date = Preferences.getString(Preferences.KEY_LAST_SYNCHRONIZATION);
        // With no stored sync date the elapsed time counts as 11 seconds, so whether a sync starts
        // depends on the threshold constant.
        long diff = date == null ?  11L : Utils.timeDifferenceInSeconds1(date);

        if (networkInfo.getState() == NetworkInfo.State.CONNECTED && diff > Constants.TIME_TO_DISABLE_SYNC_IN_SEC && loggedIn && active) {
            UpdateService.startService(context);
        }
    }
}
