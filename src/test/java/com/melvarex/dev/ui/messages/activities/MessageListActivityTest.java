package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.chat.ChatAdapter;
import app.chat.Config;
import app.chat.JsonPostTask;
import app.chat.ChatDatabase;
import app.chat.Crypto;
import app.chat.Message;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** J2/J3: a chat opened from a contact shows the conversation, sends a typed text, and its selection actions act on the messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** "me" signed in as the app keeps a session (user, DB key pair); the peer is known to the server. */
    private String[] myKeys;
    private String[] peerKeys;

    private void signIn(String me, String peer) throws Exception {
        myKeys = Crypto.ecdh.generate();
        peerKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "90555" + Math.abs(me.hashCode() % 10000000), myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "90544" + Math.abs(peer.hashCode() % 10000000), peerKeys[0]);
        Screen.signIn(me, "tok-" + me, myKeys);
    }

    private MessageListActivity openChat(String peer) {
        Intent intent = new Intent(app, MessageListActivity.class);
        intent.putExtra("BUNDLE_RECIPIENT", new UserAccount(peer, "Mehmet"));
        intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        Screen.idle();
        return activity;
    }

    private static RecyclerView list(MessageListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_messages);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void typedTextIsSentToThePeerAndShownInTheChat() throws Exception {
        signIn("ayse.c1@example.com", "mehmet.c1@example.com");
        MessageListActivity chat = openChat("mehmet.c1@example.com");

        ((EditText) chat.findViewById(R.id.message_input)).setText("Merhaba Mehmet");
        chat.findViewById(R.id.send_button).performClick();
        Screen.idle();

        List<JSONObject> inbox = Screen.server().state().inbox("mehmet.c1@example.com");
        assertEquals("the server holds the message for the peer", 1, inbox.size());
        assertEquals("", ((EditText) chat.findViewById(R.id.message_input)).getText().toString());
        assertTrue(Screen.describe(chat), Screen.describe(chat).contains("\"Merhaba Mehmet\""));
    }

    @Test
    public void selectedMessageIsStarredThenDeletedForMe() throws Exception {
        signIn("ayse.c2@example.com", "mehmet.c2@example.com");
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        Message in = new Message();
        in.setId("c2-m1");
        in.setSender("mehmet.c2@example.com");
        in.setRecipient("ayse.c2@example.com");
        in.setType("text");
        in.setMimeType("Nasılsın?");
        in.setTimestamp(System.currentTimeMillis());
        in.setFileName("");
        in.setThumbnailUrl("");
        in.setChannelType("direct");
        ChatDatabase.getInstance(app).addMessage(db, in);

        MessageListActivity chat = openChat("mehmet.c2@example.com");
        RecyclerView list = list(chat);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        View row = list.getChildAt(adapter.indexOfMessage("c2-m1"));
        row.performLongClick();
        assertNotNull("a long press starts the selection", adapter.getActionMode());

        chat.onStringAction("STAR_ACTION", adapter.getActionMode());
        assertEquals(1, ChatDatabase.getInstance(app).getStarredMessages(db).size());

        list(chat).getChildAt(adapter.indexOfMessage("c2-m1")).performLongClick();
        chat.onStringAction("DELETE_ACTION", adapter.getActionMode());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        Screen.idle();
        assertNull(ChatDatabase.getInstance(app).getMessageByMid(db, "c2-m1"));
        assertEquals(-1, adapter.indexOfMessage("c2-m1"));
    }

    @Test
    public void ownFreshMessageIsDeletedForEveryone() throws Exception {
        signIn("ayse.c3@example.com", "mehmet.c3@example.com");
        MessageListActivity chat = openChat("mehmet.c3@example.com");
        ((EditText) chat.findViewById(R.id.message_input)).setText("Yanlış mesaj");
        chat.findViewById(R.id.send_button).performClick();
        Screen.idle();
        assertEquals(1, Screen.server().state().inbox("mehmet.c3@example.com").size());

        RecyclerView list = list(chat);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        chat.onStringAction("DELETE_ACTION", adapter.getActionMode());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("a fresh own message can be deleted for everyone", 3, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 2, 2);
        Screen.idle();

        List<JSONObject> inbox = Screen.server().state().inbox("mehmet.c3@example.com");
        assertEquals(2, inbox.size());
        assertTrue(inbox.get(1).toString(), inbox.get(1).toString().contains("delete_message"));
    }

    @Test
    public void selectedMessageIsForwardedToAnotherContact() throws Exception {
        signIn("ayse.c4@example.com", "mehmet.c4@example.com");
        Screen.server().state().addUser("zeynep.c4@example.com", "tok-z", "Zeynep", "905331100004", Crypto.ecdh.generate()[0]);
        MessageListActivity chat = openChat("mehmet.c4@example.com");
        ((EditText) chat.findViewById(R.id.message_input)).setText("Bunu ilet");
        chat.findViewById(R.id.send_button).performClick();
        Screen.idle();

        RecyclerView list = list(chat);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        chat.onStringAction("FORWARD_ACTION", adapter.getActionMode());
        Intent pick = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        com.melvarex.dev.ui.messages.ForwardActivity picker = Robolectric.buildActivity(com.melvarex.dev.ui.messages.ForwardActivity.class, pick).setup().get();
        User zeynep = new UserAccount("zeynep.c4@example.com");
        zeynep.setEmail("zeynep.c4@example.com");
        zeynep.setContactName("Zeynep");
        picker.onContactClicked(zeynep, 0);
        picker.findViewById(R.id.forward_button).performClick();
        org.robolectric.Shadows.shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(picker).getResultIntent());
        Screen.idle();

        List<JSONObject> inbox = Screen.server().state().inbox("zeynep.c4@example.com");
        assertEquals(1, inbox.size());
    }

    @Test
    public void messageArrivingWhileTheChatIsOpenIsShownAtOnce() throws Exception {
        signIn("ayse.c5@example.com", "mehmet.c5@example.com");
        String pushToken = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("task", "iosupdate"); params.put("eposta", "ayse.c5@example.com"); params.put("clientid", ""); params.put("token", "tok-ayse.c5@example.com"); params.put("fbtoken", pushToken);
        JsonPostTask.post(Config.getInstance().getLabel(), params);
        MessageListActivity chat = openChat("mehmet.c5@example.com");

        JSONObject body = new JSONObject().put("mid", "c5-m1").put("to", "ayse.c5@example.com").put("from", "mehmet.c5@example.com")
                .put("message", "Orada mısın?").put("messagetype", "text").put("hash", "").put("date", System.currentTimeMillis()).put("rand", "5a");
        params = new java.util.HashMap<>();
        params.put("task", "send_message"); params.put("eposta", "mehmet.c5@example.com"); params.put("clientid", ""); params.put("token", "tok-mehmet.c5@example.com");
        params.put("to", "ayse.c5@example.com"); params.put("type", "text"); params.put("mid", "c5-m1"); params.put("date", String.valueOf(System.currentTimeMillis()));
        params.put("data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], body.toString()));
        JsonPostTask.post(Config.getInstance().getLabel(), params);
        com.google.firebase.messaging.FirebaseMessaging.deliverPending(app);
        Screen.idle();

        list(chat);
        assertTrue(Screen.describe(chat), Screen.describe(chat).contains("\"Orada mısın?\""));
    }
}
