package com.solronix.smartfinevu.network;

import org.json.JSONObject;

public interface IFineVuSettingsListener {
    void onFvConfigData(JSONObject param1);

    void onFvResultSetConfigData(int param1, int param2, int param3);
}
