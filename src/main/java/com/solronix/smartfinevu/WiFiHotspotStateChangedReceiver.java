/*
 * Logs the action of each broadcast it receives, then reads every extra as an int and logs it as a
 * state name.
 */
package com.solronix.smartfinevu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solronix.smartfinevu.common.Logger;

/**
 * WIFI AP 상태 전이 시 수신한 상태 값을 로그로 남긴다.
 */
public class WiFiHotspotStateChangedReceiver extends BroadcastReceiver {
    private static final String TAG = WiFiHotspotStateChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "" +  intent.getAction());

        Bundle bundle = intent.getExtras();

        for(String key : bundle.keySet()) {
            Logger.d(TAG, "key:" +  key);

            // Each extra is read with a default of -1, so an extra that holds no int logs as
            // "not_defined".
            int wifi_state = bundle.getInt(key, -1);
            Logger.d(TAG, "state=" +  getState(wifi_state));
        }
    }

    private String getState(int state) {
        // Values of 10 or more are shifted down by 10 before matching, so 13 and 3 both give
        // "Enabled", while 15 and -1 give "not_defined".
        if (state >= 10 ) state -= 10;
        switch (state) {
            case 0:  return "Disabling";
            case 1:  return "Disabled";
            case 2:  return "Enabling";
            case 3:  return "Enabled";
            case 4:  return "Unknown";
            default: return "not_defined";
        }
    }
}
