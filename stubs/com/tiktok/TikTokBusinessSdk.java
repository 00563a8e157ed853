// Stand-in for the TikTok Business SDK's com.tiktok.TikTokBusinessSdk (app event tracking).
// initializeSdk answers success() when both ids are given, else fail(); tracked events, identify
// and logout are recorded in `events` and printed as "[TikTok] name {properties}".
package com.tiktok;

import android.content.Context;

import com.tiktok.appevents.base.EventName;
import com.tiktok.appevents.base.TTBaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TikTokBusinessSdk {
    /** Every tracked event, identify and logout, in order, as printed without the prefix. */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public interface TTInitCallback {
        void success();

        void fail(int code, String msg);
    }

    public static class TTConfig {
        private String appId;
        private String ttAppId;
        private boolean autoIapTrack;

        /**
         * The context is ignored here; the SDK's config uses it to reach the app.
         */
        public TTConfig(Context context) {
        }

        public TTConfig setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public TTConfig setTTAppId(String ttAppId) {
            this.ttAppId = ttAppId;
            return this;
        }

        public TTConfig enableAutoIapTrack() {
            autoIapTrack = true;
            return this;
        }
    }

    public static void initializeSdk(TTConfig config, TTInitCallback callback) {
        System.out.println("[TikTok] initializeSdk app id " + config.appId + ", TikTok app id " + config.ttAppId
                + ", auto IAP track " + config.autoIapTrack);
        if (config.appId == null || config.appId.isEmpty() || config.ttAppId == null || config.ttAppId.isEmpty()) {
            callback.fail(1, "app id and TikTok app id are required");
        } else {
            callback.success();
        }
    }

    /**
     * Only prints here, and events are recorded whether or not it ran; in the SDK it starts
     * sending tracked events.
     */
    public static void startTrack() {
        System.out.println("[TikTok] startTrack");
    }

    public static void identify(String externalId, String externalUserName, String phoneNumber, String email) {
        try {
            record("identify " + new JSONObject()
                    .put("external_id", externalId)
                    .put("external_user_name", externalUserName)
                    .put("phone_number", phoneNumber)
                    .put("email", email));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void logout() {
        record("logout {}");
    }

    public static void trackTTEvent(EventName eventName) {
        record(eventName + " {}");
    }

    public static void trackTTEvent(TTBaseEvent event) {
        record(event.toString());
    }

    private static void record(String line) {
        events.add(line);
        System.out.println("[TikTok] " + line);
    }
}
