/*
 * Reads and writes SDK values in one private SharedPreferences file, opened by name on each call.
 */
package com.caltanix.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value storage of the SDK, kept in one private SharedPreferences file.
 */
public class LocalStorageUtils {
    private static final String PREFERENCES_NAME = "caltanix_sdk_local_storage";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, boolean value) {
        // apply updates the in-memory copy at once and writes the file in the background, so a
        // retrieve right after a save already returns the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }
}
