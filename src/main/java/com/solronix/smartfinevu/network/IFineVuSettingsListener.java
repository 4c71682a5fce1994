/*
 * Callback pair for settings: config data received as a JSONObject, and a set-config result with
 * busy and reboot times.
 */
package com.solronix.smartfinevu.network;

import org.json.JSONObject;

public interface IFineVuSettingsListener {
    void onFvConfigData(JSONObject configData);

    void onFvResultSetConfigData(int result, int busyTime, int rebootTime);
}
