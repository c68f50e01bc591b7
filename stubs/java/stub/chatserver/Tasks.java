/*
 * Stand-in for the app's chat server, which cannot be had here: the tasks posted to /api
 * (notes/protocol.md §2), each answered from State. Every reply has "status" as a string and a "reason".
 */
package stub.chatserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.chatserver.State.Group;
import stub.chatserver.State.Message;
import stub.chatserver.State.User;

class Tasks {

    static final String VALID_VERSION = "184";
    private final State s;
    private final Map<String, String> p;
    private User me;
    private long now;

    Tasks(State s, Map<String, String> params) {
        this.s = s;
        this.p = params;
    }

    JSONObject run() throws JSONException {
        synchronized (s) {
            now = System.currentTimeMillis();
            String task = f("task");
            switch (task) {
                case "register": return register();
                case "newsession": return newSession();
                case "login": case "newlogin": return login();
                case "emulator_detected":
                    s.log("emulator", State.json("eposta", f("eposta") + f("email"), "clientid", f("clientid"), "date", now));
                    return ok("reported");
                case "session": return session();
                default:
            }
            me = s.users.get(f("eposta"));
            if (me == null || !f("token").isEmpty() && !f("token").equals(me.token)) return fail("9999", "not logged in");
            switch (task) {
                case "profil_get": return ok("profile", "profil", State.json("eposta", me.email, "screen_name", me.screenName,
                        "status", me.status, "phone", me.phone, "photo", me.photo, "phone_verified", me.phoneVerified ? "1" : "0"));
                case "get_messages": return getMessages();
                case "profil_update2": return profileUpdate();
                case "dh_update": return dhUpdate();
                case "profil_edit": return profileEdit();
                case "phone_set": return phoneSet();
                case "sms_verification_code": return smsVerify();
                case "iosupdate": setPushToken(f("fbtoken")); return ok("push token stored");
                case "versionupdate": return audit("version", "app_version");
                case "phone_info": return audit("phone_info", "os", "brand", "model");
                case "phones_sync": case "phones_detail": return phones();
                case "get_public": return getPublic();
                case "get_all_public": return getAllPublic();
                case "whois": return whois();
                case "set_share_perm": me.sharePerm.put(f("to"), bool("value")); return ok("share permission stored");
                case "share_file_perm": return sharePerm();
                case "share_file_perm_group": return sharePermGroup();
                case "send_message": return "delete_message".equals(f("type")) ? deleteMessages() : sendMessage();
                case "endcall": return endCall();
                case "suspectcall": return audit("suspectcall", "participants");
                case "message_read": return messageRead();
                case "writing": return writing();
                case "group_message_info": return messageInfo();
                case "screenshot": return audit("screenshot", "conversation");
                case "iamonline": me.online = "1".equals(f("status")) || bool("status"); me.lastSeen = now; return ok("presence stored");
                case "isonline": return isOnline();
                case "create_group2": return createGroup();
                case "add_group": return addMembers();
                case "delete_group": return removeMember();
                case "member_update_role": return updateRole();
                case "group_user": return groupUsers();
                case "group_inf": return groupInfo();
                case "moderated_group": return moderated();
                case "update_group": return updateGroup();
                case "set_share_perm_group": return setSharePermGroup();
                case "my_groups2": case "my_groups": return myGroups();
                case "rejoin_groups2": case "rejoin_groups": case "rejoin_spec_group2": return rejoin();
                case "send_file": return sendFile();
                case "get_file": return getFile();
                case "shared_file": return audit("shared_file", "fileowner", "conversation", "message_type", "forwarded",
                        "textchar", "filesize", "filehash", "package_name");
                case "news": return news();
                case "jnet_user": return jnet("JNet state");
                case "jnet_login": return jnetLogin();
                case "jnet_logout": return jnetLogout();
                default: return fail("404", "unknown task " + task);
            }
        }
    }

    // ---- Helpers ----

    private String f(String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private boolean bool(String key) {
        return "true".equalsIgnoreCase(f(key)) || "1".equals(f(key));
    }

    private static JSONObject reply(String status, String reason, Object... kv) throws JSONException {
        JSONObject o = State.json(kv);
        return o.put("status", status).put("reason", reason);
    }

    private static JSONObject ok(String reason, Object... kv) throws JSONException {
        return reply("200", reason, kv);
    }

    private static JSONObject fail(String status, String reason) throws JSONException {
        return reply(status, reason);
    }

    /** Items of a list field: a JSON array, or Arrays.toString text (unquoted, ", " between). */
    private List<String> list(String key) {
        List<String> out = new ArrayList<>();
        String v = f(key).trim();
        if (v.startsWith("[")) v = v.substring(1, v.endsWith("]") ? v.length() - 1 : v.length());
        for (String item : v.split(",")) {
            item = item.trim().replaceAll("^\"|\"$", "");
            if (!item.isEmpty() && !out.contains(item)) out.add(item);
        }
        return out;
    }

    private static String phoneKey(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private JSONObject audit(String log, String... keys) throws JSONException {
        JSONObject entry = State.json("eposta", me.email, "date", now);
        for (String k : keys) entry.put(k, f(k));
        s.log(log, entry);
        return ok("logged");
    }

    private void mail(User u) {
        System.out.println("MAIL to " + u.email + ": your confirmation key is " + u.key);
    }

    private void setPushToken(String token) {
        if (token.isEmpty() || token.equals(me.fbToken)) return;
        List<JSONObject> pending = s.pushes.remove(me.fbToken);
        me.fbToken = token;
        if (pending != null) s.pushes.computeIfAbsent(token, k -> new ArrayList<>()).addAll(pending);
    }

    // ---- Login, register and profile ----

    private JSONObject register() throws JSONException {
        String email = f("eposta");
        if (!email.contains("@")) return fail("400", "invalid e-mail address");
        User u = s.user(email, true);
        if (u.token != null && !u.clientId.isEmpty() && !u.clientId.equals(f("clientid"))) {
            return fail("32", "this account has a session on another device");
        }
        u.key = s.digits(6);
        mail(u);
        return ok("a confirmation key was sent to " + email);
    }

    private JSONObject newSession() throws JSONException {
        User u = s.users.get(f("eposta"));
        if (u == null) return fail("35", "no account for this e-mail address");
        if (u.key != null) {
            mail(u);
            return fail("43", "a key was already sent to " + u.email);
        }
        u.key = s.digits(6);
        mail(u);
        return ok("a confirmation key was sent to " + u.email);
    }

    private JSONObject login() throws JSONException {
        me = s.users.get(f("eposta"));
        if (me == null || me.key == null) return fail("37", "confirm your account again");
        if (!me.key.equals(f("sifre").trim())) return fail("38", "wrong key");
        me.key = null;
        me.token = s.hex(16);
        me.clientId = f("clientid");
        setPushToken(f("fbtoken"));
        return ok("logged in", "token", me.token);
    }

    private JSONObject session() throws JSONException {
        User u = s.users.get(f("eposta"));
        if (u == null || u.token == null || !u.token.equals(f("token"))) return fail("9999", "not logged in");
        if (!u.approved) return fail("71", "your account is not approved yet");
        return ok("session valid", "valid_version", VALID_VERSION);
    }

    private JSONObject getMessages() throws JSONException {
        List<JSONObject> events = new ArrayList<>(me.inbox);
        s.delivered(me, events);
        return ok(events.size() + " events", "version", s.serverVersion, "data", new JSONArray(events));
    }

    private JSONObject profileUpdate() throws JSONException {
        if (p.containsKey("profil_photo")) me.photo = f("profil_photo");
        if (p.containsKey("profil_screen_name")) me.screenName = f("profil_screen_name");
        if (p.containsKey("profil_status")) me.status = f("profil_status");
        return ok("profile stored");
    }

    private JSONObject dhUpdate() throws JSONException {
        if (f("mydf").isEmpty()) return fail("400", "mydf is missing");
        me.publicKey = f("mydf");
        return ok("public key stored");
    }

    private JSONObject profileEdit() throws JSONException {
        String field = f("field"), value = f(field);
        switch (field.replaceFirst("^profil_", "")) {
            case "screen_name": me.screenName = value; break;
            case "status": me.status = value; break;
            case "photo": me.photo = value; break;
            default: return fail("400", "unknown field " + field);
        }
        return ok("profile stored");
    }

    private JSONObject phoneSet() throws JSONException {
        String phone = f("phone");
        if (phoneKey(phone).length() < 10) return fail("400", "invalid phone number");
        if (s.blockedPhones.contains(phoneKey(phone))) return fail("558", "this number is blocked");
        if (me.smsCode != null && me.smsExpires > now) {
            return reply("557", "a code was already sent; retry later", "seconds", String.valueOf((me.smsExpires - now + 999) / 1000));
        }
        if (me.smsSent >= 5) return fail("556", "SMS limit reached");
        me.smsSent++;
        me.pendingPhone = phone;
        me.smsCode = s.digits(6);
        me.smsExpires = now + 120_000;
        me.smsAttempts = 0;
        System.out.println("SMS to " + phone + ": your verification code is " + me.smsCode);
        return ok("code sent", "seconds", "120");
    }

    private JSONObject smsVerify() throws JSONException {
        if (me.smsCode == null) return fail("600", "invalid code");
        if (me.smsAttempts >= 3) return fail("602", "too many attempts");
        if (now > me.smsExpires) return fail("601", "the code has expired");
        boolean phoneOk = f("phone").isEmpty() || phoneKey(f("phone")).equals(phoneKey(me.pendingPhone));
        if (!phoneOk || !me.smsCode.equals(f("smscode").trim())) {
            if (++me.smsAttempts >= 3) s.blockedPhones.add(phoneKey(me.pendingPhone));
            return fail("600", "invalid code");
        }
        me.phone = me.pendingPhone;
        me.phoneVerified = true;
        me.smsCode = me.pendingPhone = null;
        return ok("phone verified");
    }

    // ---- Contacts, keys and user info ----

    private JSONObject phones() throws JSONException {
        JSONArray data = new JSONArray();
        for (String phone : list("phones")) {
            for (User u : s.users.values()) {
                if (u != me && u.phoneVerified && phoneKey(u.phone).equals(phoneKey(phone))) {
                    data.put(State.json("eposta", u.email, "phone", phone, "status", u.status, "screen_name", u.screenName, "photo", u.photo));
                }
            }
        }
        return ok(data.length() + " contacts", "data", data);
    }

    private JSONObject getPublic() throws JSONException {
        User u = s.users.get(f("to"));
        if (u == null) return fail("72", "no such user");
        if (u.publicKey.isEmpty()) return fail("45", "the user has no key");
        return ok("public key", "public", u.publicKey);
    }

    private JSONObject getAllPublic() throws JSONException {
        JSONArray data = new JSONArray();
        for (String email : list("to")) {
            User u = s.users.get(email);
            if (u != null && !u.publicKey.isEmpty()) data.put(State.json("eposta", u.email, "public", u.publicKey));
        }
        return ok(data.length() + " keys", "data", data);
    }

    private JSONObject whois() throws JSONException {
        User u = s.users.get(f("to"));
        if (u == null) return fail("64", "user not found");
        String seen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(u.lastSeen));
        return ok("profile", "profil", State.json("eposta", u.email, "online", u.online ? "1" : "0", "online_date", seen,
                "online_timestamp", String.valueOf(u.lastSeen), "phone", u.phone, "screen_name", u.screenName, "status", u.status),
                "share_opt", me.sharePerm.getOrDefault(u.email, true));
    }

    private JSONObject sharePerm() throws JSONException {
        User owner = s.users.get(f("to"));
        if (owner == null) return fail("64", "user not found");
        return ok("permission", "permission", owner.sharePerm.getOrDefault(me.email, true));
    }

    private JSONObject sharePermGroup() throws JSONException {
        Group g = s.groups.get(f("groupid"));
        if (g == null) return fail("61", "no such group");
        return ok("permission", "permission", g.sharePerm);
    }

    // ---- Messages ----

    /** Recipients of a conversation id: the user, or the other members of a group (null if not a member). */
    private List<String> recipients(String to) {
        List<String> out = new ArrayList<>();
        Group g = s.groups.get(to);
        if (g != null) {
            if (!g.members.containsKey(me.email)) return null;
            for (String m : g.members.keySet()) if (!m.equals(me.email)) out.add(m);
        } else if (s.users.containsKey(to)) {
            out.add(to);
        }
        return out;
    }

    private JSONObject eventFromRequest() throws JSONException {
        JSONObject e = new JSONObject();
        for (Map.Entry<String, String> en : p.entrySet()) {
            if (!List.of("eposta", "clientid", "token", "to_pub").contains(en.getKey())) e.put(en.getKey(), en.getValue());
        }
        e.put("from", me.email).put("pub", me.publicKey);
        if (f("date").isEmpty()) e.put("date", String.valueOf(now));
        if (s.groups.containsKey(f("to"))) e.put("groupid", f("to"));
        return e;
    }

    private void deliver(List<String> to, JSONObject event, boolean durable) throws JSONException {
        for (String r : to) {
            User u = s.users.get(r);
            if (u != null) s.queue(u, new JSONObject(event.toString()), durable);
        }
    }

    private JSONObject sendMessage() throws JSONException {
        String to = f("to"), mid = f("mid");
        Group g = s.groups.get(to);
        List<String> recipients = recipients(to);
        if (recipients == null) return fail("61", "you are not a member of this group");
        String key = g != null ? g.publicKey : s.users.containsKey(to) ? s.users.get(to).publicKey : "";
        if (g == null && key.isEmpty()) return fail("45", "the recipient has no key");
        if (!f("to_pub").isEmpty() && !key.isEmpty() && !f("to_pub").equals(key)) return reply("75", "the recipient's key has changed", "pub", key);
        Message old = s.messages.get(mid);
        if (old != null && old.from.equals(me.email) && old.to.equals(to) && old.data.equals(f("data"))) return ok("sent", "date", String.valueOf(now));
        Message m = new Message();
        m.mid = mid;
        m.from = me.email;
        m.to = to;
        m.type = f("type");
        m.data = f("data");
        m.date = f("date").isEmpty() ? String.valueOf(now) : f("date");
        m.groupId = g != null ? to : p.get("groupid");
        m.recipients.addAll(recipients);
        s.messages.put(mid, m);
        deliver(recipients, eventFromRequest(), true);
        if ("call".equals(m.type)) s.log("call", State.json("from", me.email, "to", to, "mid", mid, "date", now));
        Group rejoined = s.groups.get(f("groupid"));
        if (g == null && rejoined != null && "addmember".equals(m.type)) rejoined.rejoins.remove(to);
        return ok("sent", "date", String.valueOf(now));
    }

    private JSONObject deleteMessages() throws JSONException {
        JSONArray deleted = new JSONArray();
        for (String mid : list("mid")) {
            Message m = s.messages.get(mid);
            if (m != null && m.from.equals(me.email) && !m.deleted) {
                m.deleted = true;
                deleted.put(mid);
            }
        }
        List<String> recipients = recipients(f("to"));
        if (recipients == null) return fail("61", "you are not a member of this group");
        JSONObject e = eventFromRequest().put("mid", deleted.toString()).put("data", "");
        if (deleted.length() > 0) deliver(recipients, e, true);
        return ok(deleted.length() + " deleted", "mid", deleted.toString());
    }

    private JSONObject endCall() throws JSONException {
        s.log("call", State.json("from", me.email, "to", f("to"), "uid", f("uid"), "date", now, "event", "endcall"));
        List<String> recipients = recipients(f("to"));
        if (recipients != null) deliver(recipients, s.event("endcall", me.email, f("to"), null, String.valueOf(now), null).put("uid", f("uid")), true);
        return ok("call ended");
    }

    private JSONObject messageRead() throws JSONException {
        Map<String, JSONArray> bySender = new LinkedHashMap<>();
        Map<String, String> groupOf = new LinkedHashMap<>();
        for (String mid : list("mid")) {
            Message m = s.messages.get(mid);
            if (m == null || !m.recipients.contains(me.email) || m.read.containsKey(me.email)) continue;
            m.received.putIfAbsent(me.email, now);
            m.read.put(me.email, now);
            bySender.computeIfAbsent(m.from, k -> new JSONArray()).put(mid);
            groupOf.put(m.from, m.groupId);
        }
        for (Map.Entry<String, JSONArray> e : bySender.entrySet()) {
            User sender = s.users.get(e.getKey());
            if (sender != null) s.queue(sender, s.event("message_read", me.email, e.getKey(), e.getValue().toString(), f("date").isEmpty() ? String.valueOf(now) : f("date"), groupOf.get(e.getKey())), true);
        }
        return ok("read receipts stored");
    }

    private JSONObject writing() throws JSONException {
        List<String> recipients = f("to").isEmpty() ? null : recipients(f("to"));
        if (recipients == null) return ok("ignored");
        me.typingTo = f("to");
        me.typingAt = now;
        String group = s.groups.containsKey(f("to")) ? f("to") : null;
        deliver(recipients, s.event("writing", me.email, f("to"), null, String.valueOf(now), group), false);
        return ok("typing relayed");
    }

    private JSONObject messageInfo() throws JSONException {
        Message m = s.messages.get(f("mid"));
        if (m == null) return fail("404", "unknown message");
        JSONArray info = new JSONArray();
        for (String r : m.recipients) {
            Long got = m.received.get(r), seen = m.read.get(r);
            info.put(new JSONArray().put(r).put(got == null ? "" : got.toString()).put(seen == null ? "" : seen.toString()));
        }
        int n = m.recipients.size();
        return ok("message info", "info", info, "to_count", n, "received_count", m.received.size(), "read_count", m.read.size(),
                "is_received", m.received.size() >= n, "is_read", m.read.size() >= n);
    }

    /** The news desk's send: the item newsid of news.json as one push to each device (breaking "1" or "0"). */
    private JSONObject news() throws JSONException {
        JSONObject item = ChatServer.newsItem(f("newsid"));
        if (item == null) return fail("404", "no such news");
        JSONObject push = State.json("task", "news", "newsid", item.getString("id"), "title", item.getString("title"),
                "description", item.getString("body"), "breaking", bool("breaking") ? "1" : "0", "date", String.valueOf(now));
        Set<String> devices = new HashSet<>();
        for (User u : s.users.values()) if (devices.add(u.fbToken)) s.queue(u, new JSONObject(push.toString()), false);
        return ok("news sent");
    }

    private JSONObject isOnline() throws JSONException {
        User u = s.users.get(f("to"));
        if (u == null) return fail("64", "user not found");
        return ok("presence", "last_seen", String.valueOf(u.lastSeen), "online", u.online ? "1" : "0");
    }

    // ---- Groups ----

    /** The group of the request when the user is a member (and an admin, when asked); else null. */
    private Group group(boolean admin) {
        Group g = s.groups.get(f("groupid"));
        if (g == null || !g.members.containsKey(me.email)) return null;
        return !admin || "admin".equals(g.members.get(me.email)) ? g : null;
    }

    private JSONObject notMember() throws JSONException {
        return s.groups.containsKey(f("groupid")) && s.groups.get(f("groupid")).members.containsKey(me.email)
                ? fail("62", "only group admins can do this") : fail("61", "you are not a member of this group");
    }

    private JSONObject createGroup() throws JSONException {
        String id = f("groupid");
        if (id.isEmpty() || id.contains("@") || s.groups.containsKey(id)) return fail("400", "invalid or used group id");
        JSONArray accepted = new JSONArray();
        for (String email : list("to")) if (s.users.containsKey(email) && !email.equals(me.email)) accepted.put(email);
        if (accepted.length() < 2) return fail("59", "a group needs at least 3 people");
        Group g = new Group();
        g.id = id;
        g.topic = f("topic");
        g.creator = me.email;
        g.created = now;
        g.publicKey = f("public_key");
        g.photo = f("profil_photo");
        g.members.put(me.email, "admin");
        for (int i = 0; i < accepted.length(); i++) g.members.put(accepted.getString(i), "member");
        s.groups.put(id, g);
        return ok("group created", "data", accepted);
    }

    private JSONObject addMembers() throws JSONException {
        Group g = group(true);
        if (g == null) return notMember();
        JSONArray added = new JSONArray();
        for (String email : list("to")) {
            if (s.users.containsKey(email) && !g.members.containsKey(email)) {
                g.members.put(email, "member");
                added.put(email);
            }
        }
        return added.length() == 0 ? fail("60", "user could not be added") : ok("members added", "data", added);
    }

    private JSONObject removeMember() throws JSONException {
        Group g = s.groups.get(f("groupid"));
        String who = f("to");
        if (g == null || !g.members.containsKey(who)) return fail("63", "not a member of this group");
        if (!who.equals(me.email) && group(true) == null) return notMember();
        g.members.remove(who);
        g.rejoins.remove(who);
        return ok("member removed");
    }

    private JSONObject updateRole() throws JSONException {
        Group g = group(true);
        if (g == null) return notMember();
        if (!g.members.containsKey(f("to"))) return fail("63", "not a member of this group");
        if (!List.of("admin", "member").contains(f("role"))) return fail("400", "unknown role");
        g.members.put(f("to"), f("role"));
        return ok("role stored");
    }

    private JSONObject groupUsers() throws JSONException {
        Group g = group(false);
        if (g == null) return notMember();
        JSONArray data = new JSONArray();
        for (Map.Entry<String, String> e : g.members.entrySet()) data.put(new JSONArray().put(e.getKey()).put(e.getValue()));
        return ok("members", "data", data);
    }

    private JSONObject groupInfo() throws JSONException {
        Group g = group(false);
        if (g == null) return fail("61", "you are not a member of this group");
        return ok("group info", "type", g.type, "role", g.members.get(me.email), "share_perm", g.sharePerm,
                "group_data", State.json("topic", g.topic, "created", g.creator, "created_date", g.created, "public_key", g.publicKey),
                "rejoins", new JSONArray(g.rejoins));
    }

    private JSONObject moderated() throws JSONException {
        Group g = group(true);
        if (g == null) return notMember();
        if (!List.of("0", "1").contains(f("type"))) return fail("400", "type must be 0 or 1");
        g.type = f("type");
        return ok("group type stored", "type", g.type);
    }

    private JSONObject updateGroup() throws JSONException {
        Group g = group(false);
        if (g == null) return notMember();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (List.of("task", "eposta", "clientid", "token", "groupid").contains(k)) continue;
            if (k.contains("photo")) g.photo = e.getValue();
            else if (k.contains("topic")) g.topic = e.getValue();
            else g.extra.put(k, e.getValue());
        }
        return ok("group stored");
    }

    private JSONObject setSharePermGroup() throws JSONException {
        Group g = group(true);
        if (g == null) return notMember();
        g.sharePerm = bool("value");
        return ok("share permission stored");
    }

    private JSONObject myGroups() throws JSONException {
        JSONArray data = new JSONArray();
        for (Group g : s.groups.values()) {
            if (g.members.containsKey(me.email)) {
                data.put(State.json("created", g.creator, "created_date", g.created, "groupid", g.id,
                        "public_key", g.publicKey, "topic", g.topic, "type", g.type));
            }
        }
        return ok(data.length() + " groups", "data", data);
    }

    private JSONObject rejoin() throws JSONException {
        for (Group g : s.groups.values()) {
            boolean asked = f("groupid").isEmpty() || g.id.equals(f("groupid"));
            if (asked && g.members.containsKey(me.email) && !g.rejoins.contains(me.email)) {
                g.rejoins.add(me.email);
                s.log("rejoin", State.json("eposta", me.email, "groupid", g.id, "date", now));
            }
        }
        return ok("rejoin requested");
    }

    // ---- Files ----

    private JSONObject sendFile() throws JSONException {
        if (f("mid").isEmpty() || f("filepart").isEmpty()) return fail("400", "mid and filepart are required");
        s.fileParts.put(f("mid") + ":_" + f("filepart") + "_." + f("type"), State.json("data", f("data"), "to", f("to"),
                "from", me.email, "type", f("type"), "filepartcount", Integer.parseInt(f("filepartcount").isEmpty() ? "1" : f("filepartcount")),
                "pub", me.publicKey));
        return ok("part stored");
    }

    private JSONObject getFile() throws JSONException {
        JSONObject part = s.fileParts.get(f("mid"));
        if (part == null) return fail("51", "the file is not available");
        return ok("file part", "msg", State.json("pub", part.getString("pub"), "filepartcount", part.getInt("filepartcount"),
                "data", part.getString("data"), "to", part.getString("to")));
    }

    // ---- JNet ----

    private JSONObject jnet(String reason) throws JSONException {
        return ok(reason, "internet", me.internet, "intra", me.intra);
    }

    private JSONObject jnetLogin() throws JSONException {
        if (f("code").trim().isEmpty()) return fail("400", "invalid code");
        me.internet = me.intra = true;
        s.log("jnet", State.json("eposta", me.email, "code", f("code"), "date", now));
        return jnet("JNet session opened");
    }

    private JSONObject jnetLogout() throws JSONException {
        if (bool("internet")) me.internet = false;
        if (bool("intra")) me.intra = false;
        return jnet("JNet session closed");
    }
}
