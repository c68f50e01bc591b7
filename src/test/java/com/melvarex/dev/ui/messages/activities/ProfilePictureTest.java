/*
 * Signs in a user, opens a contact's picture card with the contact's address as the "email" extra,
 * and checks both of the card's actions. Clicking the picture must lead to
 * ProfilePictureDetailsActivity. Clicking the send-message button must start MessageListActivity,
 * with a User whose email is the same address as the card's extra.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.melvarex.dev.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.chat.ChatManager;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** A contact's picture card: the full picture, then a message to the contact. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePictureTest {

    @Test
    public void pictureCardOpensTheFullPictureAndTheChat() {
        Application app = RuntimeEnvironment.getApplication();
        User me = new UserAccount("ayse.pp@example.com");
        me.setPassword("db-key");
        me.setToken("tok");
        // The session is started before the card is built, so the card's activity runs with a
        // signed-in user.
        ChatManager.start(app, me);

        Intent intent = new Intent(app, ProfilePictureActivity.class);
        intent.putExtra("email", "mehmet.pp@example.com");
        // setup() takes the card through create, start and resume, so its views can be found and
        // clicked.
        Activity card = Robolectric.buildActivity(ProfilePictureActivity.class, intent).setup().get();
        card.findViewById(R.id.profile_picture).performClick();
        // Screen.follow yields the activity that the picture click led to, and only its class is
        // checked.
        Activity details = Screen.follow(card);
        assertEquals(ProfilePictureDetailsActivity.class, details.getClass());

        card.findViewById(R.id.btn_send_message).performClick();
        Intent chat = Shadows.shadowOf(card).getNextStartedActivity();
        assertEquals(MessageListActivity.class.getName(), chat.getComponent().getClassName());
        // The recipient travels as a serialized User under BUNDLE_RECIPIENT, and its email must
        // match the card's extra exactly.
        assertEquals("mehmet.pp@example.com", ((User) chat.getSerializableExtra("BUNDLE_RECIPIENT")).getEmail());
    }
}
