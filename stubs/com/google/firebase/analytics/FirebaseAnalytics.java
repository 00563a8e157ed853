// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics).
// logEvent records each event with its parameters in `events` and prints it as
// "[Firebase] name {key=value, ...}" (keys sorted); getAppInstanceId answers an id made once per
// process (this stand-in's "install").
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class FirebaseAnalytics {
    public static final class Event {
        public static final String APP_OPEN = "app_open";
    }

    /** Every logged event, in order, as printed without the prefix: "name {key=value, ...}". */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private static FirebaseAnalytics instance;
    private final String appInstanceId = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Takes any name and parameters and uploads nothing, while Firebase Analytics checks names and
     * uploads events.
     */
    public void logEvent(String name, Bundle params) {
        Map<String, Object> sorted = new TreeMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                sorted.put(key, params.get(key));
            }
        }
        String line = name + " " + sorted;
        events.add(line);
        System.out.println("[Firebase] " + line);
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }
}
