/*
 * Wraps the phone's WifiManager for hotspot control. Each public method goes through invoke, which
 * finds a public method by name and exact parameter types on the runtime WifiManager class and
 * calls it. Any exception, such as a missing method, refused access or an error thrown inside the
 * call, is logged and becomes null. The public methods then turn that null into false, null or
 * WIFI_AP_STATE_FAILED. Each call to isWifiApEnabled or isWifiApDisabled makes a fresh reflective
 * query, and no state is kept between calls.
 */
package com.dornerio.wifihotspotutils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.solronix.smartfinevu.common.Logger;

import java.lang.reflect.Method;

/**
 * The phone's hotspot through WifiManager's hidden hotspot calls, reached by reflection. A call that
 * the phone's Android lacks or refuses gives false, null or WIFI_AP_STATE_FAILED.
 */
public class WifiApManager {
    private static final String TAG = "WifiApManager";
    private final WifiManager mWifiManager;

    public WifiApManager(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public boolean setWifiApEnabled(WifiConfiguration wifiConfig, boolean enabled) {
        // boolean.class is the primitive type, which getMethod needs to match a boolean parameter.
        // The boxed enabled is unboxed again by Method.invoke.
        Object result = invoke("setWifiApEnabled", new Class[]{WifiConfiguration.class, boolean.class}, wifiConfig, enabled);
        // Boolean.TRUE.equals(null) is false, so a failed lookup or call reports false and does
        // not throw.
        return Boolean.TRUE.equals(result);
    }

    /**
     * The hidden getWifiApState gives 10..14 (older Android 0..4) in the order of WIFI_AP_STATE.
     */
    public WIFI_AP_STATE getWifiApState() {
        Object result = invoke("getWifiApState", new Class[0]);
        // A null from a failed invoke is not an Integer, so it lands here.
        if (!(result instanceof Integer)) return WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
        int state = (Integer) result;
        // Both numberings map to the same index. For example, 13 becomes 3, the same as an older
        // 3, and picks the fourth constant. A value such as -1, or one past the enum's length,
        // falls through to FAILED below.
        if (state >= 10) state -= 10;
        WIFI_AP_STATE[] states = WIFI_AP_STATE.values();
        return (state >= 0 && state < states.length) ? states[state] : WIFI_AP_STATE.WIFI_AP_STATE_FAILED;
    }

    public boolean isWifiApEnabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_ENABLED;
    }

    public boolean isWifiApDisabled() {
        return getWifiApState() == WIFI_AP_STATE.WIFI_AP_STATE_DISABLED;
    }

    public WifiConfiguration getWifiApConfiguration() {
        return (WifiConfiguration) invoke("getWifiApConfiguration", new Class[0]);
    }

    public boolean setWifiApConfiguration(WifiConfiguration wifiConfig) {
        Object result = invoke("setWifiApConfiguration", new Class[]{WifiConfiguration.class}, wifiConfig);
        return Boolean.TRUE.equals(result);
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            // getMethod sees only public methods, inherited ones included, so a method that exists
            // but is not public also ends in the catch.
            Method method = mWifiManager.getClass().getMethod(name, types);
            return method.invoke(mWifiManager, args);
        } catch (Exception e) {
            Logger.e(TAG, name + " failed: " + e);
            return null;
        }
    }
}
