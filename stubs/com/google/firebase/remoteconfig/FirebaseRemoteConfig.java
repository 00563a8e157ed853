// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig).
// The "server" holds only what a test published with FirebaseRemoteConfig.publish(key, value)
// (FirebaseRemoteConfig.reset() clears it and the fetched/activated values). fetch copies the
// published values, activate makes the fetched ones active; reads give the active value, else the
// default from setDefaultsAsync, else ""/false/0. The minimum fetch interval is kept but not
// enforced: every fetch reads the published values.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Map<String, String> published = new HashMap<>();
    private static FirebaseRemoteConfig instance;

    private FirebaseRemoteConfigSettings settings;
    private final Map<String, String> defaults = new HashMap<>();
    private Map<String, String> fetched;
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Test hook: a value the next fetch will find on the "server". */
    public static synchronized void publish(String key, Object value) {
        published.put(key, String.valueOf(value));
    }

    /** Test hook: empties the "server" and drops fetched and activated values (defaults stay). */
    public static synchronized void reset() {
        published.clear();
        if (instance != null) {
            instance.fetched = null;
            instance.active.clear();
        }
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        this.defaults.clear();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        synchronized (FirebaseRemoteConfig.class) {
            fetched = new HashMap<>(published);
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active.clear();
        active.putAll(fetched);
        fetched = null;
        System.out.println("[RemoteConfig] activated " + active);
        return Tasks.forResult(true);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        fetch(settings != null ? settings.minimumFetchIntervalInSeconds : 0);
        return activate();
    }

    public synchronized String getString(String key) {
        String value = value(key);
        return value != null ? value : "";
    }

    /**
     * An active value that matches neither pattern gives false here; Firebase also checks a false
     * pattern and, when neither matches, falls back to the default.
     */
    public synchronized boolean getBoolean(String key) {
        String value = value(key);
        return value != null && TRUE.matcher(value).matches();
    }

    public synchronized long getLong(String key) {
        String value = value(key);
        try {
            // An active value that is not a number gives 0 here; Firebase then tries the default
            // before giving 0.
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }
}
