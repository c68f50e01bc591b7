/*
 * Drives the chat screen end to end in Robolectric against the server from Screen.server(). Each
 * test registers users with fresh ECDH key pairs, signs one in, opens a direct chat and acts
 * through views, the selection action mode and dialogs. Results are read back from three places:
 * the peer's inbox on the server, the local encrypted database opened with "db-key", and the
 * described or laid-out list. pushFromPeer plays the peer's phone by posting raw requests, and
 * Peer seeds long chats for the paging tests. Screen.idle() follows each action before anything is
 * asserted.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.search.SearchActivity;
import com.melvarex.dev.ui.tabs.LoggedIn;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

import app.chat.ChatAdapter;
import app.chat.Config;
import app.chat.JsonPostTask;
import app.chat.ChatDatabase;
import app.chat.Crypto;
import app.chat.FileUtils;
import app.chat.Message;
import app.chat.MessageReceivedHandler;
import app.chat.Peer;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** A chat opened from a contact shows the conversation, sends a typed text, and its selection actions act on the messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** "me" signed in as the app keeps a session (user, DB key pair); the peer is known to the server. */
    private String[] myKeys;
    /**
     * Index 0 of each pair is what addUser registers with the server; index 1 is only ever passed
     * as the first argument of encrypt and decrypt.
     */
    private String[] peerKeys;

    private void signIn(String me, String peer) throws Exception {
        myKeys = Crypto.ecdh.generate();
        peerKeys = Crypto.ecdh.generate();
        // The phone number comes from the address hash: hashCode() % 10000000 lies between
        // -9999999 and 9999999 and Math.abs, applied after the remainder, makes it non-negative.
        // It is appended without padding, so a remainder of 1234 gives 905551234.
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "90555" + Math.abs(me.hashCode() % 10000000), myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "90544" + Math.abs(peer.hashCode() % 10000000), peerKeys[0]);
        Screen.signIn(me, "tok-" + me, myKeys);
    }

    private MessageListActivity openChat(String peer) {
        Intent intent = new Intent(app, MessageListActivity.class);
        intent.putExtra("BUNDLE_RECIPIENT", new UserAccount(peer, "Mehmet"));
        intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class, intent).setup().get();
        // Callers read the list straight after openChat, so the idle here lets the chat's first
        // load finish before they look for rows.
        Screen.idle();
        return activity;
    }

    private static RecyclerView list(MessageListActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view_messages);
        // The list is laid out on each fetch so getChildAt and indexOfMessage refer to the current
        // rows; tests call list() again after changing the chat for that reason.
        LoggedIn.layout(list);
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
        // Exactly one entry is expected; a duplicate send would make it 2.
        assertEquals("the server holds the message for the peer", 1, inbox.size());
        // A successful send must leave the input empty.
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
        // The adapter index is used as a child index, which holds only while the list starts at
        // position 0 and every row is on screen.
        View row = list.getChildAt(adapter.indexOfMessage("c2-m1"));
        // A text sent just before the long press: the list has not been redrawn yet.
        ((EditText) chat.findViewById(R.id.message_input)).setText("Bir dakika");
        chat.findViewById(R.id.send_button).performClick();
        // The row view was taken before the send, so the long press acts on it as laid out before
        // the new message was added; the selection must still start.
        row.performLongClick();
        assertNotNull("a long press starts the selection", adapter.getActionMode());

        // The action is triggered through onStringAction with the adapter's action mode instead of
        // a menu tap; exactly one starred message is then expected.
        chat.onStringAction("STAR_ACTION", adapter.getActionMode());
        assertEquals(1, ChatDatabase.getInstance(app).getStarredMessages(db).size());

        // The list is laid out again and the row looked up afresh, since the send and the star
        // happened after row was taken.
        list(chat).getChildAt(adapter.indexOfMessage("c2-m1")).performLongClick();
        chat.onStringAction("DELETE_ACTION", adapter.getActionMode());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Item 0 of the delete dialog is the choice this test expects to remove the message
        // locally: afterwards getMessageByMid returns null and indexOfMessage returns -1.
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
        // The last child is the newest row, the message just sent.
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        chat.onStringAction("DELETE_ACTION", adapter.getActionMode());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Three choices must appear for a fresh own message, and item 2 is clicked as the
        // delete-for-everyone one.
        assertEquals("a fresh own message can be deleted for everyone", 3, dialog.getListView().getCount());
        dialog.getListView().performItemClick(null, 2, 2);
        Screen.idle();

        List<JSONObject> inbox = Screen.server().state().inbox("mehmet.c3@example.com");
        // Index 0 is the original text and index 1 must be the delete_message request, so the
        // inbox grows from 1 to 2.
        assertEquals(2, inbox.size());
        assertTrue(inbox.get(1).toString(), inbox.get(1).toString().contains("delete_message"));
    }

    /**
     * The peer's device sends "me" the message body (from/to/mid as in it) through the server
     * (send_message, encrypted for me), and the push reaches this phone.
     */
    private void pushFromPeer(JSONObject body) throws Exception {
        // from and to are read from the body itself, so the caller decides which side posts and
        // which receives.
        String me = body.getString("to"), peer = body.getString("from");
        java.util.Map<String, String> params = new java.util.HashMap<>();
        // The iosupdate request is posted as me before send_message, so this phone's messaging
        // token is on the server when the peer's message is posted.
        params.put("task", "iosupdate"); params.put("eposta", me); params.put("clientid", ""); params.put("token", "tok-" + me);
        // getResult() is called without waiting, so the token task must already be complete here;
        // on an unfinished Task it throws IllegalStateException.
        params.put("fbtoken", com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult());
        JsonPostTask.post(Config.getInstance().getLabel(), params);
        params = new java.util.HashMap<>();
        params.put("task", "send_message"); params.put("eposta", peer); params.put("clientid", ""); params.put("token", "tok-" + peer);
        params.put("to", me); params.put("type", "text"); params.put("mid", body.getString("mid")); params.put("date", String.valueOf(System.currentTimeMillis()));
        // The body is encrypted with peerKeys[1] and myKeys[0], the same argument order the place
        // test uses with decrypt to read what this phone sent.
        params.put("data", Crypto.ecdh.encrypt(peerKeys[1], myKeys[0], body.toString()));
        JsonPostTask.post(Config.getInstance().getLabel(), params);
        // deliverPending hands the queued push to the app; the idle after it lets the message be
        // stored and shown before the caller looks.
        com.google.firebase.messaging.FirebaseMessaging.deliverPending(app);
        Screen.idle();
    }

    @Test
    public void chatIsClearedFromItsMenu() throws Exception {
        signIn("ayse.c6@example.com", "mehmet.c6@example.com");
        MessageListActivity chat = openChat("mehmet.c6@example.com");
        // The three texts are each sent and idled in turn, so each one is on the server before the
        // next is typed.
        String[] texts = {"Birinci", "İkinci", "Üçüncü"};
        for (String text : texts) {
            ((EditText) chat.findViewById(R.id.message_input)).setText(text);
            chat.findViewById(R.id.send_button).performClick();
            Screen.idle();
        }
        assertTrue(Screen.describe(chat), Screen.describe(chat).contains("\"Üçüncü\""));

        Robolectric.buildActivity(com.melvarex.dev.ui.tabs.YildizTabActivity.class).setup();
        org.robolectric.Shadows.shadowOf(chat).clickMenuItem(R.id.action_clear_chat);
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The clear dialog is driven in two steps: item 0 of its list is clicked, then the
        // positive button confirms.
        confirm.getListView().performItemClick(null, 0, 0);
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();

        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        // After clearing, the conversation row must still exist with the peer as its source id,
        // while every mid the peer's inbox holds must be gone from the message table.
        assertEquals("the chats tab's row keeps its peer", "mehmet.c6@example.com", ChatDatabase.getInstance(app).getConversation(db, "mehmet.c6@example.com").getSourceId());
        for (JSONObject sent : Screen.server().state().inbox("mehmet.c6@example.com"))
            assertNull(ChatDatabase.getInstance(app).getMessageByMid(db, sent.getString("mid")));
        // Both the open chat and a freshly opened one are checked, so neither the current list nor
        // a reload may show any of the three texts.
        for (MessageListActivity screen : new MessageListActivity[]{chat, openChat("mehmet.c6@example.com")}) {
            list(screen);
            String shown = Screen.describe(screen);
            for (String text : texts) org.junit.Assert.assertFalse(shown, shown.contains("\"" + text + "\""));
        }
    }

    @Test
    public void sharedPlaceArrivesWithItsMapPreview() throws Exception {
        signIn("ayse.c7@example.com", "mehmet.c7@example.com");
        MessageListActivity chat = openChat("mehmet.c7@example.com");
        // The location permission and an enabled GPS provider are set up before the attach menu is
        // opened.
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager locations = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        org.robolectric.Shadows.shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);

        chat.findViewById(R.id.attach_button).performClick();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
        // Item 4 of the attach dialog starts the place picker for a result. Its intent is reused
        // both to build ShareLocationActivity and to deliver the result back to the chat.
        Intent pick = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        ShareLocationActivity places = Robolectric.buildActivity(ShareLocationActivity.class, pick).setup().get();
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.92);
        fix.setLongitude(32.85);
        fix.setAccuracy(12);
        fix.setTime(System.currentTimeMillis());
        // One GPS location at 39.92, 32.85 with 12 m accuracy is injected, then the picker's list
        // is idled up to 5 times until it has a row.
        org.robolectric.Shadows.shadowOf(locations).simulateLocation(fix);
        RecyclerView list = places.findViewById(R.id.location_list_view);
        for (int i = 0; i < 5 && list.getChildCount() == 0; i++) Screen.idle();
        list.getChildAt(0).performClick();
        // Up to 10 idles are allowed for the result intent; its mapuri extra names the saved map
        // snapshot read below.
        for (int i = 0; i < 10 && org.robolectric.Shadows.shadowOf(places).getResultIntent() == null; i++) Screen.idle();
        Intent place = org.robolectric.Shadows.shadowOf(places).getResultIntent();
        byte[] snapshot = FileUtils.readUriBytes(app, android.net.Uri.parse(place.getStringExtra("mapuri")));
        // The result is delivered against the same pick intent the chat started.
        org.robolectric.Shadows.shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, place);
        Screen.idle();

        JSONObject event = Screen.server().state().inbox("mehmet.c7@example.com").get(0);
        JSONObject body = new JSONObject(Crypto.ecdh.decrypt(peerKeys[1], myKeys[0], event.getString("data")));
        // The server copy is decrypted with the peer's private key and my public key. Its
        // imagepreview, Base64-decoded, must equal the snapshot bytes exactly, and the local row
        // returns the same bytes through getEncryptionKey.
        org.junit.Assert.assertArrayEquals(snapshot, android.util.Base64.decode(body.getString("imagepreview"), android.util.Base64.DEFAULT));
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        org.junit.Assert.assertArrayEquals("kept on my side", snapshot, ChatDatabase.getInstance(app).getMessageByMid(db, body.getString("mid")).getEncryptionKey());

        // The peer shares the same place back: it arrives with its preview, drawn in the row.
        pushFromPeer(body.put("mid", "c7-back").put("from", "mehmet.c7@example.com").put("to", "ayse.c7@example.com"));

        // The outgoing body was reused for the reply: put replaced mid, from and to, so it keeps
        // the same imagepreview and arrives as c7-back.
        org.junit.Assert.assertArrayEquals(snapshot, ChatDatabase.getInstance(app).getMessageByMid(db, "c7-back").getEncryptionKey());
        RecyclerView rows = list(chat);
        View row = rows.getChildAt(((ChatAdapter) rows.getAdapter()).indexOfMessage("c7-back"));
        // The row is taken before idling, so the drawable read next is the one set on that row
        // after pending work ran.
        Screen.idle();
        // A BitmapDrawable 400 pixels wide counts as the decoded preview; any other drawable fails
        // the assertion.
        android.graphics.drawable.Drawable shown = ((android.widget.ImageView) row.findViewById(R.id.location_image)).getDrawable();
        assertTrue("the map preview, not the error image", shown instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) shown).getBitmap().getWidth() == 400);
    }

    @Test
    public void selectedMessageIsForwardedToAnotherContact() throws Exception {
        signIn("ayse.c4@example.com", "mehmet.c4@example.com");
        // The third user is registered with only the public half of a fresh pair, enough for the
        // server to hold messages addressed to them.
        Screen.server().state().addUser("zeynep.c4@example.com", "tok-z", "Zeynep", "905331100004", Crypto.ecdh.generate()[0]);
        MessageListActivity chat = openChat("mehmet.c4@example.com");
        ((EditText) chat.findViewById(R.id.message_input)).setText("Bunu ilet");
        chat.findViewById(R.id.send_button).performClick();
        Screen.idle();

        RecyclerView list = list(chat);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        // The last child is the text just sent; long-pressing it selects it before FORWARD_ACTION.
        list.getChildAt(list.getChildCount() - 1).performLongClick();
        chat.onStringAction("FORWARD_ACTION", adapter.getActionMode());
        Intent pick = org.robolectric.Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        com.melvarex.dev.ui.messages.ForwardActivity picker = Robolectric.buildActivity(com.melvarex.dev.ui.messages.ForwardActivity.class, pick).setup().get();
        User zeynep = new UserAccount("zeynep.c4@example.com");
        zeynep.setEmail("zeynep.c4@example.com");
        zeynep.setContactName("Zeynep");
        // onContactClicked with position 0 picks the contact without a laid-out list. The forward
        // button then sets the picker's result intent, which is handed back to the chat against
        // the original pick intent.
        picker.onContactClicked(zeynep, 0);
        picker.findViewById(R.id.forward_button).performClick();
        org.robolectric.Shadows.shadowOf(chat).receiveResult(pick, android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(picker).getResultIntent());
        Screen.idle();

        List<JSONObject> inbox = Screen.server().state().inbox("zeynep.c4@example.com");
        // A single inbox entry for the third user means the forward went out once.
        assertEquals(1, inbox.size());
    }

    /**
     * A chat longer than its first page of 50 opens at its newest row; swiped to the top, it adds
     * the older rows once each, and an older voice message downloads from its row.
     */
    @Test
    public void longChatOpensAtItsNewestRowAndAddsTheOlderOnesAtTheTop() throws Exception {
        Peer peer = new Peer("ayse.c8@example.com", "mehmet.c8@example.com");
        byte[] voice = {1, 2, 3, 4, 5, 6, 7, 8};
        // c8-0 is the oldest message and the only audio one, so it is outside the first page and
        // appears only after scrolling up.
        peer.send("c8-0", "audio", "", voice);
        for (int i = 1; i < 60; i++) peer.sendText("c8-" + i, "Mesaj " + i);
        // fetchAllMessages pulls all 60 messages from the server into the local database before
        // the chat is opened.
        MessageReceivedHandler.fetchAllMessages(app, peer.me, null, null);
        Screen.idle();

        MessageListActivity chat = peer.openChat();
        RecyclerView list = list(chat);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Only one page is loaded, rows 0 to 49, and the newest sits at position 49.
        assertEquals(50, adapter.getItemCount());
        assertEquals("the newest row is shown", 49, layout.findLastVisibleItemPosition());

        // Brought a pixel short of the top, then to it: the older page comes, and the rows read stay in their places.
        layout.scrollToPositionWithOffset(1, 0);
        // With position 1 at the top there is still a row above, so the 1-pixel scroll up does not
        // reach the top and c8-12 must move down by exactly 1.
        int top = Peer.row(chat, "c8-12").getTop();
        list.scrollBy(0, -1);
        assertEquals("the rows on screen keep their pixel tops", top + 1, Peer.row(chat, "c8-12").getTop());
        // Swiped on to the top: no row comes twice.
        list.scrollBy(0, -100000);
        // A scroll far past the top reaches it; after the idle the older rows have been added.
        Screen.idle();
        // 61 is the security note plus 60 messages. The loop checks message i sits at index i + 1,
        // so c8-0 is at 1 and c8-59 at 60, each exactly once.
        assertEquals("the chat's security note, then the 60 messages", 61, adapter.getItemCount());
        for (int i = 0; i < 60; i++) assertEquals(i + 1, adapter.indexOfMessage("c8-" + i));

        // The oldest row's download button fetches the audio, whose stored bytes must equal the 8
        // bytes sent.
        Peer.row(chat, "c8-0").findViewById(R.id.file_download_button).performClick();
        Screen.idle();
        SQLiteDatabase db = ChatDatabase.getInstance(app).getWritableDatabase("db-key");
        org.junit.Assert.assertArrayEquals(voice, ChatDatabase.getInstance(app).getFileBytesByMid(db, "c8-0"));
    }

    /**
     * Main menu → Ara: a hit older than the chat's newest 50 rows opens the chat at that message,
     * highlighted; dragged down there at the list's top, the chat adds the older rows that remain.
     */
    @Test
    public void searchHitOlderThanTheLoadedRowsOpensTheChatAtIt() throws Exception {
        Peer peer = new Peer("ayse.c9@example.com", "mehmet.c9@example.com");
        // Only c9-13 contains the search word, and with 110 texts the newest 50 are c9-60 to
        // c9-109, so the hit is outside the chat's first page.
        for (int i = 0; i < 110; i++) peer.sendText("c9-" + i, i == 13 ? "Kırmızı elma" : "Mesaj " + i);
        MessageReceivedHandler.fetchAllMessages(app, peer.me, null, null);
        Screen.idle();

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Shadows.shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.searchView)).setText("Kırmızı");
        Screen.idle();
        RecyclerView hits = search.findViewById(R.id.search_recyclerView);
        LoggedIn.layout(hits);
        // The last hit child is checked to end with the matching text before it is tapped.
        View hit = hits.getChildAt(hits.getChildCount() - 1);
        assertTrue(((TextView) hit.findViewById(R.id.message_text)).getText().toString().endsWith("Kırmızı elma"));
        hit.performClick();

        // The hit's click starts the chat through the application, so the started intent is read
        // from the application's shadow.
        MessageListActivity chat = Robolectric.buildActivity(MessageListActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        View row = Peer.row(chat, "c9-13");
        assertNotNull("the hit is on screen", row);
        assertEquals("highlighted", R.drawable.background_selected_blue, Shadows.shadowOf(row.getBackground()).getCreatedFromResId());

        RecyclerView list = list(chat);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        // Opening at the hit gives 100 rows, fewer than the 110 texts plus the note, so 11 rows
        // are still to come.
        assertEquals(100, adapter.getItemCount());
        long time = SystemClock.uptimeMillis();
        // A real drag is dispatched instead of scrollBy: down at (500, 300), moved to y 700 after
        // 50 ms and released after 100 ms, pulling the list 400 pixels towards its top.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 500, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 500, 700, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 500, 700, 0));
        Screen.idle();
        // After the drag each of the 110 texts sits once at index i + 1, so c9-0 is at 1 and
        // c9-109 at 110.
        for (int i = 0; i < 110; i++) assertEquals("the note, then each text once and in order", i + 1, adapter.indexOfMessage("c9-" + i));
    }

    @Test
    public void messageArrivingWhileTheChatIsOpenIsShownAtOnce() throws Exception {
        signIn("ayse.c5@example.com", "mehmet.c5@example.com");
        MessageListActivity chat = openChat("mehmet.c5@example.com");

        // The push arrives while chat stays open; no second chat is built, so the text must appear
        // in the same activity.
        pushFromPeer(new JSONObject().put("mid", "c5-m1").put("to", "ayse.c5@example.com").put("from", "mehmet.c5@example.com")
                .put("message", "Orada mısın?").put("messagetype", "text").put("hash", "").put("date", System.currentTimeMillis()).put("rand", "5a"));

        // The same activity's list is laid out again before it is described.
        list(chat);
        assertTrue(Screen.describe(chat), Screen.describe(chat).contains("\"Orada mısın?\""));
    }
}
