// Stand-in for Firebase Cloud Messaging (Google's push service is not reachable here): a received push,
// built directly by whoever delivers it (e.g. a test).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data == null ? Collections.emptyMap() : data));
        this.notification = notification;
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

    /** A push's notification part; nothing here builds one, the app's pushes carry data only. */
    public static class Notification {
        private String body;

        public String getBody() {
            return body;
        }
    }
}
