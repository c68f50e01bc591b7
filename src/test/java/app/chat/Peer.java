package app.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.tabs.LoggedIn;

import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: "me" signed in on this phone, and a peer whose phone the test plays through the
 * chat protocol, sending and fetching files as the app does.
 */
public final class Peer {

    public final String email;
    public final User me;
    private final String[] myKeys = Crypto.ecdh.generate();
    private final String[] keys = Crypto.ecdh.generate();

    public Peer(String me, String email) throws Exception {
        this.email = email;
        Screen.server().state().addUser(me, "tok-" + me, "Ayşe", "90555" + Math.abs(me.hashCode() % 10000000), myKeys[0]);
        Screen.server().state().addUser(email, "tok-" + email, "Mehmet", "90544" + Math.abs(email.hashCode() % 10000000), keys[0]);
        this.me = Screen.signIn(me, "tok-" + me, myKeys);
    }

    /** The chat's row of that message, with the list laid out at phone size; null when it is off screen. */
    public static View row(MessageListActivity chat, String mid) {
        RecyclerView list = chat.findViewById(R.id.recycler_view_messages);
        LoggedIn.layout(list);
        return list.getLayoutManager().findViewByPosition(((ChatAdapter) list.getAdapter()).indexOfMessage(mid));
    }

    /** A photo's JPEG bytes, as the peer's camera would send them: one colour, 30 px high. */
    public static byte[] jpeg(int width, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The chat with the peer, opened as a contact's row opens it. */
    public MessageListActivity openChat() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageListActivity.class);
        intent.putExtra("BUNDLE_RECIPIENT", new UserAccount(email, "Mehmet"));
        intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        Screen.idle();
        return chat;
    }

    /**
     * Sends a file as the app does: the parts, encrypted with a temporary key pair, under a temp_
     * id, then the message (forwarded_temp_message) that names that id and carries the pair.
     */
    public void send(String mid, String type, String name, byte[] file) throws Exception {
        String[] temp = Crypto.ecdh.generate();
        String tempId = "temp_" + mid;
        int parts = (file.length + 262143) / 262144;
        for (int part = 0; part < parts; part++) {
            byte[] chunk = Arrays.copyOfRange(file, part * 262144, Math.min(file.length, (part + 1) * 262144));
            post("task", "send_file", "to", tempId, "mid", tempId, "date", "1765800000000", "type", type,
                    "filepart", String.valueOf(part + 1), "filepartcount", String.valueOf(parts),
                    "data", Crypto.ecdh.encrypt(temp[1], temp[0], Base64.encodeToString(chunk, Base64.DEFAULT)));
        }
        JSONObject body = new JSONObject().put("mid", mid).put("to", me.getEmail()).put("tempto", tempId).put("from", email).put("message", "")
                .put("messagetype", type).put("hash", Crypto.hashFile(file)).put("date", 1765800000000L).put("rand", "3c")
                .put("filethumb", "").put("filesize", String.valueOf(file.length)).put("filename", name)
                .put("filepartcount", String.valueOf(parts)).put("filenumberofpage", "0")
                .put("temp_gpublic_key", temp[0]).put("temp_gprivate_key", temp[1]).put("is_downloaded", 1).put("f_createdate", "1765800000000");
        post("task", "send_message", "to", me.getEmail(), "type", "forwarded_temp_message", "mid", mid, "date", "1765800000000",
                "filepartcount", String.valueOf(parts), "data", Crypto.ecdh.encrypt(keys[1], myKeys[0], body.toString()));
    }

    /** Sends a text message as the app does. */
    public void sendText(String mid, String text) throws Exception {
        JSONObject body = new JSONObject().put("mid", mid).put("to", me.getEmail()).put("from", email).put("message", text)
                .put("messagetype", "text").put("hash", "").put("date", 1765800000000L).put("rand", "3c");
        post("task", "send_message", "to", me.getEmail(), "type", "text", "mid", mid, "date", "1765800000000",
                "data", Crypto.ecdh.encrypt(keys[1], myKeys[0], body.toString()));
    }

    /** The last file sent to the peer, read as the peer's phone reads it: the message, then each part. */
    public byte[] receiveLastFile(String type) throws Exception {
        List<JSONObject> inbox = Screen.server().state().inbox(email);
        JSONObject event = inbox.get(inbox.size() - 1);
        JSONObject body = new JSONObject(Crypto.ecdh.decrypt(keys[1], event.getString("pub"), event.getString("data")));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (int part = 1; part <= body.getInt("filepartcount"); part++) {
            JSONObject reply = new JSONObject(post("task", "get_file", "mid", body.getString("tempto") + ":_" + part + "_." + type));
            String data = reply.getJSONObject("msg").getString("data");
            file.write(Base64.decode(Crypto.ecdh.decrypt(body.getString("temp_gprivate_key"), body.getString("temp_gpublic_key"), data), Base64.DEFAULT));
        }
        return file.toByteArray();
    }

    private String post(String... fields) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("eposta", email);
        params.put("clientid", "");
        params.put("token", "tok-" + email);
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        return JsonPostTask.post(Config.getInstance().getLabel(), params);
    }
}
