package com.solronix.smartfinevu.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's settings in one SharedPreferences file. Writes are committed at once,
 * because MainActivity ends the process right after it is destroyed.
 */
public class PrefManager {
    private static final String PREF_NAME = "FineVu";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        // MODE_PRIVATE keeps the file readable by this app only.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return pref.getString(key, defValue);
    }

    public void setString(String key, String value) {
        // commit() blocks the calling thread until the file is written. Its boolean result is not
        // checked.
        pref.edit().putString(key, value).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return pref.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        // Committed at once, like setString.
        pref.edit().putBoolean(key, value).commit();
    }
}
