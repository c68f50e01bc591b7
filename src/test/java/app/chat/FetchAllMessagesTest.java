/*
 * Checks the pull at start-up for a group message. A peer creates a group through the server,
 * sends the new member an addmember message that carries the group's key pair, and then writes to
 * the group. The one fetchAllMessages call must therefore decrypt the addmember message, store the
 * group, and then decrypt and store the text. The order of the posts matters, because the text can
 * only be read with the group key that the addmember message delivers.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Pull at start: the main screen fetches the messages that arrived while the app was closed (task get_messages). */
@RunWith(RobolectricTestRunner.class)
public class FetchAllMessagesTest {

    @Test
    public void pendingGroupMessageIsFetchedDecryptedAndStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = "ayse.f1@example.com", peer = "mehmet.f1@example.com", gid = "f1group";
        // Each generate call returns a pair: index 0 is the public key, which is registered with
        // the server, and index 1 is the private key, used to encrypt.
        String[] myKeys = Crypto.ecdh.generate(), peerKeys = Crypto.ecdh.generate(), groupKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-f1a", "Ayşe", "905551230001", myKeys[0]);
        Screen.server().state().addUser(peer, "tok-f1m", "Mehmet", "905551230002", peerKeys[0]);
        // A third registered user makes the group's member list hold two addresses.
        Screen.server().state().addUser("zeynep.f1@example.com", "tok-f1z", "Zeynep", "905551230003", Crypto.ecdh.generate()[0]);
        User user = Screen.signIn(me, "tok-f1a", myKeys);
        ChatDatabase chatDatabase = ChatDatabase.getInstance(app);
        SQLiteDatabase db = chatDatabase.getWritableDatabase("db-key");

        // Mehmet creates a group with Ayşe (its keys travel to her encrypted for her key), then writes to the group.
        post(peer, "tok-f1m", "task", "create_group2", "to", "[\"" + me + "\",\"zeynep.f1@example.com\"]", "groupid", gid,
                "topic", "Proje", "public_key", groupKeys[0]);
        JSONObject added = new JSONObject().put("mid", "f1-a").put("to", me).put("from", peer).put("message", me)
                .put("messagetype", "addmember").put("hash", "").put("date", "1765800000000").put("gid", gid)
                .put("gpublic_key", groupKeys[0]).put("gprivate_key", groupKeys[1]).put("gtitle", "Proje")
                .put("gcreate_user", peer).put("gcreate_time", "1765800000000");
        // The addmember body is encrypted with the peer's private key and the receiver's public
        // key, so the receiver can open it with the pair that signIn stored.
        post(peer, "tok-f1m", "to", me, "type", "addmember", "mid", "f1-a", "date", "1765800000000",
                "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], added.toString()));
        JSONObject text = new JSONObject().put("mid", "f1-t").put("to", me).put("from", peer).put("message", "Toplantı 10'da")
                .put("messagetype", "text").put("hash", "").put("date", 1765800005000L).put("gid", gid);
        // The text is encrypted for the group's public key, so reading it needs the group's
        // private key from the message posted above.
        post(peer, "tok-f1m", "to", gid, "type", "text", "mid", "f1-t", "date", "1765800005000",
                "data", Crypto.ecdh.encrypt(peerKeys[1], groupKeys[0], text.toString()));

        // A one-element array lets the lambda write the result. If the callback never runs, the
        // value stays "waiting" and the assertion below fails.
        final String[] status = {"waiting"};
        MessageReceivedHandler.fetchAllMessages(app, user, null, result -> status[0] = result);
        Screen.idle();

        assertEquals("200", status[0]);
        // Besides the messages, the fetch stores the version code that the server reports.
        assertEquals("184", Preferences.getStringPref(app, "VERSION_CODE_FROM_SERVER_PREF"));
        assertEquals("Proje", chatDatabase.getGroupByGid(db, gid).getName());
        Message stored = chatDatabase.getMessageByMid(db, "f1-t");
        assertNotNull(stored);
        // The message text is read back through getMimeType, the field in which the stored message
        // keeps it.
        assertEquals("Toplantı 10'da", stored.getMimeType());
        assertEquals(gid, stored.getLocation());
    }

    /**
     * Fields come as key, value pairs placed over the defaults, so a "task" pair replaces
     * send_message. For example, the group creation above sends task create_group2. An odd number
     * of fields fails on the missing value.
     */
    private static void post(String from, String token, String... fields) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("task", "send_message");
        params.put("eposta", from);
        params.put("clientid", "");
        params.put("token", token);
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        JsonPostTask.post(Config.getInstance().getLabel(), params);
    }
}
