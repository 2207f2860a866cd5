/*
 * Process-wide wrapper around the default SharedPreferences, used to read stored strings such as
 * the security answer.
 */
package com.caltavik.lock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    private static AppPreferences instance;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        instance = new AppPreferences(context);
    }

    /**
     * Returns null until init has run; LockApplication calls init when the process starts.
     */
    public static AppPreferences getInstance() {
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }
}
