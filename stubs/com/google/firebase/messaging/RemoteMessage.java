// Stand-in for Firebase Cloud Messaging, written for this project: the members the app calls.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message as the host delivers it in an intent's extras: "notification.title" and
 * "notification.body" make its notification part, every other string extra its data.
 */
public class RemoteMessage {
    static final String TITLE = "notification.title";
    static final String BODY = "notification.body";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(TITLE) && !key.equals(BODY)) {
                data.put(key, (String) value);
            }
        }
        notification = extras.containsKey(TITLE) || extras.containsKey(BODY)
                ? new Notification(extras.getString(TITLE), extras.getString(BODY)) : null;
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
