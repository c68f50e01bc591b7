package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Message;
import app.chat.Screen;
import app.chat.User;

import com.daimajia.swipe.SwipeLayout;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Main screen, chats tab: the conversations from the database, newest first, opening a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {

    @Test
    public void storedConversationIsListedAndOpensItsChat() throws Exception {
        User me = LoggedIn.login();
        Context ctx = RuntimeEnvironment.getApplication();
        Message received = new Message();
        received.setId("mid-1");
        received.setSender("mehmet@example.com");
        received.setRecipient("ayse@example.com");
        received.setSize(0);
        received.setTimestamp(System.currentTimeMillis());
        received.setMimeType("Merhaba Ayşe");
        received.setType("text");
        received.setUnread(true);
        received.setChannelType("direct");
        received.setConversationId("mehmet@example.com");
        ChatDatabase.getInstance(ctx).addMessage(ChatDatabase.getInstance(ctx).getWritableDatabase(me.getPassword()), received);
        Message older = new Message();
        older.setId("mid-0");
        older.setSender("zeynep@example.com");
        older.setRecipient("ayse@example.com");
        older.setSize(0);
        older.setTimestamp(System.currentTimeMillis() - 3600000);
        older.setMimeType("Eski mesaj");
        older.setType("text");
        older.setUnread(false);
        older.setChannelType("direct");
        older.setConversationId("zeynep@example.com");
        ChatDatabase.getInstance(ctx).addMessage(ChatDatabase.getInstance(ctx).getWritableDatabase(me.getPassword()), older);

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        LoggedIn.layout(main.getWindow().getDecorView());
        String shown = Screen.describe(main);
        System.out.println(shown);
        assertTrue(shown.contains("#last_text_message \"Merhaba Ayşe\""));
        assertTrue(shown.contains("#count_of_unread_messages \"1\""));
        assertTrue(shown.indexOf("Merhaba Ayşe") < shown.indexOf("Eski mesaj"));

        RecyclerView list = main.findViewById(R.id.conversations_list);
        ((SwipeLayout) list.getChildAt(0)).getSurfaceView().performClick();
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("mehmet@example.com", ((User) chat.getSerializableExtra("BUNDLE_RECIPIENT")).getEmail());
    }
}
