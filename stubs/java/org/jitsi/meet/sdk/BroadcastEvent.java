/*
 * Stand-in for the Jitsi Meet SDK's BroadcastEvent: a conference event sent as a local broadcast
 * (action "org.jitsi.meet.<TYPE>", its data as extras). No registry serves the SDK; the stand-in
 * JitsiMeetView sends CONFERENCE_JOINED and CONFERENCE_TERMINATED.
 */
package org.jitsi.meet.sdk;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public class BroadcastEvent {

    public enum Type {
        CONFERENCE_JOINED, CONFERENCE_TERMINATED, PARTICIPANT_JOINED, PARTICIPANT_LEFT, ENDPOINT_TEXT_MESSAGE_RECEIVED;

        public String getAction() {
            return "org.jitsi.meet." + name();
        }

        static Type fromAction(String action) {
            for (Type t : values()) {
                if (t.getAction().equals(action)) {
                    return t;
                }
            }
            return null;
        }
    }

    private final Type type;
    private final HashMap<String, Object> data = new HashMap<>();

    public BroadcastEvent(Intent intent) {
        type = Type.fromAction(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, extras.get(key));
            }
        }
    }

    public Type getType() {
        return type;
    }

    public HashMap<String, Object> getData() {
        return data;
    }
}
