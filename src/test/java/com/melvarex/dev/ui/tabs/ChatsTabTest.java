/*
 * Each test signs in with LoggedIn.login, stores messages through LoggedIn.receive, opens the main
 * tab activity and lays out its decor view before describing it. The first test stores two
 * conversations an hour apart and checks the last text, the unread count of 1 and the newest-first
 * order. It also checks that tapping the top row starts MessageListActivity for that sender. The
 * second test swipes open the only conversation, deletes it, confirms, and expects the
 * no-conversations layout.
 */
package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ChatManager;
import app.chat.Screen;
import app.chat.User;

import com.daimajia.swipe.SwipeLayout;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Main screen, chats tab: the conversations from the database, newest first, opening a chat, deleting one by swipe. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {

    @Test
    public void storedConversationIsListedAndOpensItsChat() throws Exception {
        User me = LoggedIn.login();
        // The two messages differ by 3600000 ms, one hour, and in their final flag, true here and
        // false below. An unread count of 1 is asserted for this pair.
        LoggedIn.receive(me, "mid-1", "mehmet@example.com", "Merhaba Ayşe", System.currentTimeMillis(), true);
        LoggedIn.receive(me, "mid-0", "zeynep@example.com", "Eski mesaj", System.currentTimeMillis() - 3600000, false);

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        LoggedIn.layout(main.getWindow().getDecorView());
        String shown = Screen.describe(main);
        System.out.println(shown);
        assertTrue(shown.contains("#last_text_message \"Merhaba Ayşe\""));
        assertTrue(shown.contains("#count_of_unread_messages \"1\""));
        // Order is checked by position in the description text, so the newer message must appear
        // before the older one.
        assertTrue(shown.indexOf("Merhaba Ayşe") < shown.indexOf("Eski mesaj"));

        RecyclerView list = main.findViewById(R.id.conversations_list);
        ((SwipeLayout) list.getChildAt(0)).getSurfaceView().performClick();
        // The row is a SwipeLayout and the click went to its surface view; the started intent is
        // read from the main activity's shadow.
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        // The recipient arrives as a serialized User whose email must be the sender of the top
        // conversation.
        assertEquals("mehmet@example.com", ((User) chat.getSerializableExtra("BUNDLE_RECIPIENT")).getEmail());
    }

    /** Swiping the only chat open and confirming its delete: the list is empty on screen. */
    @Test
    public void swipeDeleteEmptiesTheList() throws Exception {
        User me = LoggedIn.login();
        LoggedIn.receive(me, "mid-2", "mehmet@example.com", "Silinecek", System.currentTimeMillis(), false);

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        LoggedIn.layout(main.getWindow().getDecorView());
        assertTrue(Screen.describe(main).contains("\"Silinecek\""));

        SwipeLayout row = (SwipeLayout) ((RecyclerView) main.findViewById(R.id.conversations_list)).getChildAt(0);
        // open(false) reveals the row's hidden actions without animation, so message_delete can be
        // clicked at once.
        row.open(false);
        row.findViewById(R.id.message_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        // The view is laid out again before describing, so the description reflects the list after
        // the delete.
        LoggedIn.layout(main.getWindow().getDecorView());
        String shown = Screen.describe(main);
        assertFalse(shown.contains("\"Silinecek\""));
        // Both the missing message text and the empty-state layout are required.
        assertTrue(shown.contains("#layout_no_conversations"));
    }
}
