// Stand-in for the TikTok Business SDK's com.tiktok.appevents.base.TTBaseEvent: an event name with
// its properties (null values are left out, as JSONObject does). toString gives
// "name {properties as JSON}", which TikTokBusinessSdk records.
package com.tiktok.appevents.base;

import org.json.JSONException;
import org.json.JSONObject;

public class TTBaseEvent {
    private final String eventName;
    private final String eventId;
    private final JSONObject properties;

    protected TTBaseEvent(String eventName, String eventId, JSONObject properties) {
        this.eventName = eventName;
        this.eventId = eventId;
        this.properties = properties;
    }

    public static Builder newBuilder(String eventName, String eventId) {
        return new Builder(eventName, eventId);
    }

    @Override
    public String toString() {
        return eventName + (eventId == null || eventId.isEmpty() ? "" : "#" + eventId) + " " + properties;
    }

    public static class Builder {
        private final String eventName;
        private final String eventId;
        private final JSONObject properties = new JSONObject();

        Builder(String eventName, String eventId) {
            this.eventName = eventName;
            this.eventId = eventId;
        }

        public Builder addProperty(String key, Object value) {
            try {
                properties.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public TTBaseEvent build() {
            return new TTBaseEvent(eventName, eventId, properties);
        }
    }
}
