/*
 * Wraps one private SharedPreferences file in a lazily created shared instance. Callers pass an
 * AppKey, whose name() becomes the stored key, and read values back with a default for missing
 * ones. Writes use apply(), so they show in memory at once and reach disk in the background.
 */
package com.BraleDor.sdk_android.helpers.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's key-value store, kept in {@link SharedPreferences} under the names of {@link AppKey}.
 */
public class AppPreferencesEnum {
    private static final String PREFERENCES_NAME = "sdk_android_preferences";
    private static volatile AppPreferencesEnum _instance = null;
    private final SharedPreferences preferences;

    /**
     * Returns the singleton instance of {@link AppPreferencesEnum}, creating it from the given
     * {@link Context} on first use.
     *
     * @param context the context used to open the preferences
     * @return the singleton instance
     */
    public static AppPreferencesEnum getInstance(Context context) {
        if (_instance == null) {
            // Only the first caller's context opens the preferences; contexts passed later are
            // ignored.
            _instance = new AppPreferencesEnum(context);
        }
        return _instance;
    }

    private AppPreferencesEnum(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void put(AppKey key, String value) {
        // Each key should hold one type; reading a string value with getInt, or the reverse,
        // throws ClassCastException.
        preferences.edit().putString(key.name(), value).apply();
    }

    public void put(AppKey key, int value) {
        preferences.edit().putInt(key.name(), value).apply();
    }

    public String getString(AppKey key, String defaultValue) {
        return preferences.getString(key.name(), defaultValue);
    }

    public int getInt(AppKey key, int defaultValue) {
        return preferences.getInt(key.name(), defaultValue);
    }

    /**
     * Removes every stored value.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }
}
