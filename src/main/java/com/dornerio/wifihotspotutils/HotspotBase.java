/*
 * Shared base for the hotspot helpers. It builds a WifiApManager and a PrefManager from the
 * application context. It answers the enabled, disabled and current-SSID queries by passing them
 * to that manager.
 */
package com.dornerio.wifihotspotutils;

import android.content.Context;

import com.solronix.smartfinevu.common.PrefManager;

public class HotspotBase {

    protected WifiApManager wifiApManager = null;
    protected final PrefManager prefManager;
    /**
     * Static, so every HotspotBase subclass instance sees the same value; HotspotToggler keeps it
     * true while an enable sequence runs.
     */
    protected static volatile boolean isOnEnablingHotspot = false;

    public HotspotBase(Context context){
        wifiApManager = new WifiApManager(context.getApplicationContext());
        prefManager = new PrefManager((context.getApplicationContext()));
    }

    public boolean isEnabled() { return wifiApManager.isWifiApEnabled(); };
    public boolean isDisabled() { return wifiApManager.isWifiApDisabled(); };

    public String getCurrentSSID() {
        return wifiApManager.getWifiApConfiguration().SSID;
    }
}
