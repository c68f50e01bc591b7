package app.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Base64;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** J6: a received photo is fetched part by part (get_file), decrypted, joined and stored in the chat's database. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTest {

    @Test
    public void receivedPhotoDownloadsWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String me = "ayse.d1@example.com", peer = "mehmet.d1@example.com";
        String[] myKeys = Crypto.ecdh.generate(), peerKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-d1a", "Ayşe", "905551240001", myKeys[0]);
        Screen.server().state().addUser(peer, "tok-d1m", "Mehmet", "905551240002", peerKeys[0]);
        User user = Screen.signIn(me, "tok-d1a", myKeys);
        ChatDatabase chatDatabase = ChatDatabase.getInstance(app);
        SQLiteDatabase db = chatDatabase.getWritableDatabase("db-key");

        // Mehmet sends a two-part photo: the message, then each 256 KiB part encrypted for Ayşe.
        byte[] photo = new byte[300000];
        new Random(7).nextBytes(photo);
        JSONObject body = new JSONObject().put("mid", "d1-img").put("to", me).put("from", peer).put("message", "")
                .put("messagetype", "image").put("hash", "").put("date", 1765800000000L).put("rand", "3c");
        post(peer, "tok-d1m", "task", "send_message", "to", me, "type", "image", "mid", "d1-img", "date", "1765800000000",
                "filepartcount", "2", "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], body.toString()));
        for (int part = 0; part < 2; part++) {
            byte[] chunk = Arrays.copyOfRange(photo, part * 262144, Math.min(photo.length, (part + 1) * 262144));
            post(peer, "tok-d1m", "task", "send_file", "to", me, "mid", "d1-img", "date", "1765800000000", "type", "image",
                    "filepart", String.valueOf(part + 1), "filepartcount", "2",
                    "data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], Base64.encodeToString(chunk, Base64.DEFAULT)));
        }
        MessageReceivedHandler.fetchAllMessages(app, user, null, null);
        Screen.idle();

        Message received = chatDatabase.getMessageByMid(db, "d1-img");
        assertEquals(2, received.getWidth());
        final String[] done = {null};
        new FileDownloader(app, received, "image", received.getWidth(), "d1-img", new FileDownloader.DownloadListener() {
            public void onProgress(int part, int partCount) { }
            public void onError(int errorCode, Exception e) { done[0] = "error " + errorCode; }
            public void onComplete(String alias, Message message) { done[0] = alias; }
        }).execute(new Integer[]{0});
        Screen.idle();

        assertEquals("success", done[0]);
        assertArrayEquals(photo, chatDatabase.getFileBytesByMid(db, "d1-img"));
    }

    private static void post(String from, String token, String... fields) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("eposta", from);
        params.put("clientid", "");
        params.put("token", token);
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        JsonPostTask.post(Config.getInstance().getLabel(), params);
    }
}
