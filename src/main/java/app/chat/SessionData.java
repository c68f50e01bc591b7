package app.chat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * One received push: its sender and its data fields (the fields of the server's event, e.g. task,
 * type, from, to, mid, data, date, pub, groupid).
 */
public class SessionData {

    private final String from;
    private final Map<String, String> data;

    public SessionData(RemoteMessage remoteMessage) {
        this.from = remoteMessage.getFrom();
        this.data = remoteMessage.getData();
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
