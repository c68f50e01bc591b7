package com.melvarex.dev.applink;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.chat.Crypto;
import app.chat.Screen;

import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** J12 (account): a web link with a phone number looks the number up at the server (phones_detail) and opens that user's chat with the link's text. */
@RunWith(RobolectricTestRunner.class)
public class AppLinkTest {

    @Test
    public void phoneLinkOpensTheChatOfThatUser() throws Exception {
        Screen.server().state().addUser("ayse.l@example.com", "tok-l", "Ayşe", "905553330001", Crypto.ecdh.generate()[0]);
        Screen.server().state().addUser("mehmet.l@example.com", "tok-lm", "Mehmet", "905553330002", Crypto.ecdh.generate()[0]);
        GroupJobsTest.signIn(RuntimeEnvironment.getApplication(), "ayse.l@example.com", "tok-l");

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://applinks.example/message?phone=905553330002&text=Selam"));
        Activity handler = Robolectric.buildActivity(AppLinksHandlerActivity.class, link).setup().get();
        Screen.idle();

        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println(opened + " " + (opened == null ? "" : opened.getExtras()));
        assertEquals("com.melvarex.dev.ui.messages.activities.MessageListActivity", opened.getComponent().getClassName());
        assertEquals(true, String.valueOf(opened.getExtras()).contains("mehmet.l@example.com"));
        Activity chat = Robolectric.buildActivity(com.melvarex.dev.ui.messages.activities.MessageListActivity.class, opened).setup().get();
        assertEquals("the link's text waits in the composer", "Selam",
                ((android.widget.TextView) chat.findViewById(com.melvarex.dev.R.id.message_input)).getText().toString());
    }
}
