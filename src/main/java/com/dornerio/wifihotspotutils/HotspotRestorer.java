/*
 * Remembers a user's hotspot configuration before the app replaces it, and puts it back later.
 * saveHotspotInfoIfUnknown keeps the current configuration in a static field and writes its SSID
 * and key to preferences, unless the SSID is the app's own name. restoreHotspotInfo applies the
 * in-memory copy if there is one; otherwise it rebuilds a configuration from the stored strings,
 * then clears them.
 */
package com.dornerio.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import com.solronix.smartfinevu.common.Logger;

public class HotspotRestorer extends HotspotBase {

    private static final String TAG = "HotspotRestorer";
    /**
     * Static, so a saved configuration outlives any single HotspotRestorer instance; it is null in
     * a new process, which is when the preference path below is used.
     */
    private static WifiConfiguration mPrevWifiConfiguration;

    public HotspotRestorer(Context context) {
        super(context);
    }

    public void saveHotspotInfoIfUnknown() {

        WifiConfiguration wifiConfiguration = wifiApManager.getWifiApConfiguration();

        // The SSID counts as the app's own when it equals the stored SN or the fallback literal;
        // with no SN stored, both checks compare against that same literal.
        String serialNo = prefManager.getString("SN", "FINEVu");
        if (!"FINEVu".equals(wifiConfiguration.SSID) && !serialNo.equals(wifiConfiguration.SSID)) {
            mPrevWifiConfiguration = wifiConfiguration;
            prefManager.setString("PREV_SSID", wifiConfiguration.SSID);
            prefManager.setString("PREV_PW", wifiConfiguration.preSharedKey);
            Logger.e(TAG, "saved SSID:" + wifiConfiguration.SSID);
        }
        else {
            Logger.e(TAG, "not saved SSID:" + wifiConfiguration.SSID + "= SN:" + serialNo);
        }
    }

    public void restoreHotspotInfo() {
        if (mPrevWifiConfiguration != null) {

            Logger.i("restore SSID to " + mPrevWifiConfiguration.SSID);
            wifiApManager.setWifiApConfiguration(mPrevWifiConfiguration);
            prefManager.setString("PREV_SSID", "");
            prefManager.setString("PREV_PW", "");
        }
        else {
            String prevSSID = prefManager.getString("PREV_SSID", "");

            if (!prevSSID.isEmpty()) {
                WifiConfiguration wifiConfiguration = wifiApManager.getWifiApConfiguration();
                // The current system configuration serves as the base, so its other settings stay;
                // only the SSID and key are overwritten below.
                mPrevWifiConfiguration = wifiConfiguration;
                if (wifiConfiguration.SSID != prevSSID) {
                    Logger.i("restore SSID to " + prevSSID + " by pref");
                    String preSharedKey = prefManager.getString("PREV_PW", "");
                    mPrevWifiConfiguration.SSID = prevSSID;
                    mPrevWifiConfiguration.preSharedKey = preSharedKey;
                    wifiApManager.setWifiApConfiguration(mPrevWifiConfiguration);
                    prefManager.setString("PREV_SSID", "");
                    prefManager.setString("PREV_PW", "");
                }
            }
        }
    }
}
