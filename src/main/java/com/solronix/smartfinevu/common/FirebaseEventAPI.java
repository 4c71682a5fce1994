package com.solronix.smartfinevu.common;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solronix.smartfinevu.MainActivity;

/**
 * Usage events sent through the FirebaseAnalytics instance that MainActivity creates.
 */
public class FirebaseEventAPI {
    private static final String TAG = "FirebaseEventAPI";
    private static final String EVENT_SETTING = "setting";

    /**
     * Sends one "setting" event with the model name and key = value (the speaker volume).
     */
    public static void sendFirebaseLog_Setting_spkCount(String model, String key, String value) {
        FirebaseAnalytics analytics = MainActivity.getmFirebaseAnalytics();
        // Null until MainActivity has created the instance. The event is then dropped, not queued.
        if (analytics == null) {
            Logger.e(TAG, "FirebaseAnalytics is not ready, " + key + " not sent");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("model", model);
        // The key becomes the bundle's parameter name, so each key logs as its own parameter.
        bundle.putString(key, value);
        analytics.logEvent(EVENT_SETTING, bundle);
        Logger.i(TAG, "sent " + EVENT_SETTING + ": model=" + model + ", " + key + "=" + value);
    }
}
