/*
 * Turns the Wi-Fi state extra of each broadcast into a word and logs it.
 */
package com.solronix.smartfinevu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.solronix.smartfinevu.common.Logger;

/**
 * Logs the phone's new Wi-Fi state on WIFI_STATE_CHANGED_ACTION.
 */
public class WifiStateChangeReceiver extends BroadcastReceiver {
    private static final String TAG = WifiStateChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra gives WIFI_STATE_UNKNOWN, which getState logs as "Unknown".
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        Logger.d(TAG, "Wi-Fi state : " + getState(state));
    }

    private String getState(int state) {
        // Only the four transition and steady states get names. WIFI_STATE_UNKNOWN and any other
        // value fall to the default.
        switch (state) {
            case WifiManager.WIFI_STATE_DISABLING: return "Disabling";
            case WifiManager.WIFI_STATE_DISABLED:  return "Disabled";
            case WifiManager.WIFI_STATE_ENABLING:  return "Enabling";
            case WifiManager.WIFI_STATE_ENABLED:   return "Enabled";
            default:                               return "Unknown";
        }
    }
}
