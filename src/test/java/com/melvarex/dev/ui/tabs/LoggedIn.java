package com.melvarex.dev.ui.tabs;

import android.content.Context;
import android.view.View;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Message;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

import org.robolectric.RuntimeEnvironment;

/** Main-screen tests: a signed-up user known to the stand-in server and started in the app. */
public final class LoggedIn {

    private LoggedIn() {
    }

    static User login() throws Exception {
        Screen.server().state().addUser("ayse@example.com", "token1", "Ayşe", "+905550000001", "");
        UserAccount me = new UserAccount("ayse@example.com");
        me.setEmail("ayse@example.com");
        me.setPassword("dbkey");
        me.setFirstName("device1");
        me.setLastName("token1");
        ChatManager.start(RuntimeEnvironment.getApplication(), me);
        return me;
    }

    /** A text message from a peer, stored as the app stores a received one. */
    static void receive(User me, String id, String from, String text, long time, boolean unread) {
        Message received = new Message();
        received.setId(id);
        received.setSender(from);
        received.setRecipient(me.getEmail());
        received.setSize(0);
        received.setTimestamp(time);
        received.setMimeType(text);
        received.setType("text");
        received.setUnread(unread);
        received.setChannelType("direct");
        received.setConversationId(from);
        Context ctx = RuntimeEnvironment.getApplication();
        ChatDatabase.getInstance(ctx).addMessage(ChatDatabase.getInstance(ctx).getWritableDatabase(me.getPassword()), received);
    }

    /** Lays the window out at phone size, so lists make their rows. */
    public static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
