/*
 * Reads named settings from one properties asset, with each public getter asking read for its own
 * key. The asset is opened and parsed again on every call, so nothing is cached between lookups.
 */
package com.BraleDor.sdk_android.helpers.secure;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server settings, read from the plain properties asset {@value #SETTINGS_FILE}.
 * Each base URL ends with '/', since the API classes append paths such as "api/users".
 */
public class Guard {
    private static final String SETTINGS_FILE = "settings.properties";

    public static String authBase(AssetManager assets) {
        return read(assets, "auth_base");
    }

    public static String quickBase(AssetManager assets) {
        return read(assets, "quick_base");
    }

    public static String clientKey(AssetManager assets) {
        return read(assets, "client_key");
    }

    /**
     * Returns the value of the key in the settings asset, or an empty string if the asset cannot be
     * read or has no such key.
     */
    private static String read(AssetManager assets, String key) {
        final Properties properties = new Properties();
        // try-with-resources closes the stream even when loading fails.
        try (InputStream in = assets.open(SETTINGS_FILE)) {
            properties.load(in);
        } catch (IOException e) {
            Log.e("Guard", "Cannot read " + SETTINGS_FILE + ": " + e.getMessage());
        }
        // After a failed read, properties is empty, so every key falls back to the "" default.
        return properties.getProperty(key, "");
    }
}
