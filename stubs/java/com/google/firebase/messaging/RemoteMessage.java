/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push, a flat string map. FCM's server
 * can't be reached here; pushes come from the app's chat server (see FirebaseMessaging).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    /** The push's fields; "from" is its sender, the rest its data. */
    public RemoteMessage(Map<String, String> fields) {
        data = new HashMap<>(fields);
        from = data.remove("from");
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
