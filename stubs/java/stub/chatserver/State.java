/*
 * Stand-in for the app's chat server, which cannot be had here: all of its state, in memory.
 * Every read and change happens under this object's lock. The public methods are what tests use.
 */
package stub.chatserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class State {

    static class User {
        String email, clientId = "", token, fbToken = "", screenName = "", status = "", photo = "", phone = "";
        boolean approved = true, phoneVerified, online, internet, intra;
        String key, pendingPhone, smsCode, publicKey = "";
        long keyMailedAt, smsSentAt, smsExpires, lastSeen, typingAt;
        int smsSent, smsAttempts;
        String typingTo;
        final Map<String, Boolean> sharePerm = new HashMap<>();
        final List<JSONObject> inbox = new ArrayList<>();

        User(String email) {
            this.email = email;
        }
    }

    static class Group {
        String id, topic = "", creator, publicKey = "", photo = "", type = "0";
        long created;
        boolean sharePerm = true;
        final Map<String, String> members = new LinkedHashMap<>();
        final List<String> rejoins = new ArrayList<>();
        final Map<String, String> extra = new HashMap<>();
    }

    static class Message {
        String mid, from, to, type, data, date, groupId;
        boolean deleted;
        final List<String> recipients = new ArrayList<>();
        final Map<String, Long> received = new HashMap<>(), read = new HashMap<>();
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Message> messages = new HashMap<>();
    final Map<String, JSONObject> fileParts = new HashMap<>();
    final Map<String, List<JSONObject>> pushes = new HashMap<>();
    final Map<String, List<JSONObject>> logs = new HashMap<>();
    final List<String> blockedPhones = new ArrayList<>();
    String serverVersion = "184";
    private final SecureRandom random = new SecureRandom();

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    User user(String email, boolean create) {
        User u = users.get(email);
        if (u == null && create && email != null && !email.isEmpty()) users.put(email, u = new User(email));
        return u;
    }

    void log(String kind, JSONObject entry) {
        logs.computeIfAbsent(kind, k -> new ArrayList<>()).add(entry);
    }

    /** Stores an event for the user: in the inbox (when durable) and as a push for the device token. */
    void queue(User to, JSONObject event, boolean durable) {
        if (durable) to.inbox.add(event);
        if (!to.fbToken.isEmpty()) pushes.computeIfAbsent(to.fbToken, k -> new ArrayList<>()).add(event);
    }

    /** Takes events off both queues and marks the messages among them delivered to the user. */
    void delivered(User u, List<JSONObject> events) {
        u.inbox.removeAll(events);
        for (List<JSONObject> q : pushes.values()) q.removeAll(events);
        long now = System.currentTimeMillis();
        for (JSONObject e : events) {
            Message m = "send_message".equals(e.optString("task")) ? messages.get(e.optString("mid")) : null;
            if (m == null || m.received.containsKey(u.email)) continue;
            m.received.put(u.email, now);
            User sender = users.get(m.from);
            if (sender != null) {
                queue(sender, event("message_delivered", u.email, m.from, "[\"" + m.mid + "\"]", String.valueOf(now), m.groupId), true);
            }
        }
    }

    JSONObject event(String task, String from, String to, String mid, String date, String groupId) {
        JSONObject e = new JSONObject();
        try {
            e.put("task", task).put("type", task).put("from", from).put("to", to == null ? "" : to)
                    .put("mid", mid == null ? "" : mid).put("date", date);
            User sender = users.get(from);
            e.put("pub", sender == null ? "" : sender.publicKey);
            if (groupId != null) e.put("groupid", groupId);
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        return e;
    }

    // ---- Accessors for tests ----

    /** Adds an approved user with a session, profile, verified phone and public key. */
    public synchronized void addUser(String email, String token, String screenName, String phone, String publicKey) {
        User u = user(email, true);
        u.token = token;
        u.screenName = screenName;
        u.phone = phone;
        u.phoneVerified = true;
        u.publicKey = publicKey;
    }

    public synchronized String lastKey(String email) {
        User u = users.get(email);
        return u == null ? null : u.key;
    }

    public synchronized String lastSmsCode(String email) {
        User u = users.get(email);
        return u == null ? null : u.smsCode;
    }

    public synchronized String token(String email) {
        User u = users.get(email);
        return u == null ? null : u.token;
    }

    /** The user's stored fields as JSON, or null. */
    public synchronized JSONObject user(String email) {
        User u = users.get(email);
        if (u == null) return null;
        return json("eposta", u.email, "clientid", u.clientId, "token", u.token, "fbtoken", u.fbToken,
                "screen_name", u.screenName, "status", u.status, "photo", u.photo, "phone", u.phone,
                "phone_verified", u.phoneVerified, "public", u.publicKey, "approved", u.approved,
                "online", u.online, "internet", u.internet, "intra", u.intra);
    }

    public synchronized void setApproved(String email, boolean approved) {
        users.get(email).approved = approved;
    }

    public synchronized void setServerVersion(String version) {
        serverVersion = version;
    }

    public synchronized List<JSONObject> inbox(String email) {
        User u = users.get(email);
        return u == null ? new ArrayList<>() : new ArrayList<>(u.inbox);
    }

    /** The group's stored fields as JSON (members as {email: role}), or null. */
    public synchronized JSONObject group(String groupId) {
        Group g = groups.get(groupId);
        if (g == null) return null;
        return json("groupid", g.id, "topic", g.topic, "created", g.creator, "created_date", g.created,
                "public_key", g.publicKey, "type", g.type, "share_perm", g.sharePerm,
                "members", new JSONObject(g.members), "rejoins", new org.json.JSONArray(g.rejoins));
    }

    /** Entries of one append-only log: emulator, screenshot, shared_file, version, phone_info, suspectcall, call, rejoin, jnet. */
    public synchronized List<JSONObject> log(String kind) {
        return new ArrayList<>(logs.getOrDefault(kind, new ArrayList<>()));
    }

    static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
