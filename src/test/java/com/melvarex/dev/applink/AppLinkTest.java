package com.melvarex.dev.applink;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import app.chat.ChatManager;
import app.chat.Crypto;
import app.chat.GroupManager;
import app.chat.Screen;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;

/** A web link with a phone number looks the number up at the server (phones_detail) and opens that user's chat with the link's text; a group link opens the group's chat, with text only when it carries text=. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {

    @Test
    public void phoneAndGroupLinksOpenTheirChatWithTheirOwnText() throws Exception {
        Screen.server().state().addUser("ayse.l@example.com", "tok-l", "Ayşe", "905553330001", Crypto.ecdh.generate()[0]);
        Screen.server().state().addUser("mehmet.l@example.com", "tok-lm", "Mehmet", "905553330002", Crypto.ecdh.generate()[0]);
        GroupJobsTest.signIn(RuntimeEnvironment.getApplication(), "ayse.l@example.com", "tok-l");

        Intent opened = open("https://applinks.example/message?phone=905553330002&text=Selam");
        assertEquals(true, String.valueOf(opened.getExtras()).contains("mehmet.l@example.com"));
        assertEquals("the link's text waits in the composer", "Selam", composer(opened));

        ChatManager.getInstance().getMessageFactory().updateGroup(GroupManager.createGroupModel("lgroup", "", "", "Proje", "Proje", "", 0, "", new HashMap<>()));
        assertEquals("Merhaba", composer(open("https://applinks.example/message?groupid=lgroup&text=Merhaba")));
        assertEquals("a group link without text= leaves the composer empty", "", composer(open("https://applinks.example/message?groupid=lgroup")));
    }

    /** Opens the link as the system hands it to the app; returns the chat it starts. */
    private static Intent open(String url) {
        Robolectric.buildActivity(AppLinksHandlerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        Screen.idle();
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private static String composer(Intent chat) {
        return ((TextView) Robolectric.buildActivity(MessageListActivity.class, chat).setup().get().findViewById(R.id.message_input)).getText().toString();
    }
}
