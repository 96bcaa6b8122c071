/*
 * Keeps strings in one private SharedPreferences file named after the app's package, so every
 * instance reads and writes the same values.
 */
package com.quadelia.trulinco.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values kept in the app's SharedPreferences.
 */
public class LocalStorage {

    private final SharedPreferences preferences;

    public LocalStorage(Context context) {
        this.preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value; a null value removes the key.
        preferences.edit().putString(key, value).apply();
    }
}
