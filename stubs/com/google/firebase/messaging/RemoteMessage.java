// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage.
// A test or the start builds one: new RemoteMessage(from, data, title, body); the notification
// part is absent (null) when title and body are both null.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * Firebase builds messages from a Bundle or RemoteMessage.Builder; this constructor exists
     * only here.
     */
    public RemoteMessage(String from, Map<String, String> data, String title, String body) {
        this.from = from;
        this.data = data != null ? Collections.unmodifiableMap(new HashMap<>(data)) : Collections.emptyMap();
        this.notification = title != null || body != null ? new Notification(title, body) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
