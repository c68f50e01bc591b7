/*
 * Follows a plain-text ACTION_SEND from another app through ForwardActivity and
 * FromOutsideActivity to the server. Both users are added to the server state with fresh ECDH
 * keys, and the sender is signed in with its own pair. The test picks the peer as the contact and
 * taps forward. It then checks that the picked display name travels as the usernames extra, and
 * that sending adds one message to the peer's inbox.
 */
package com.melvarex.dev.ui.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.melvarex.dev.R;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.Crypto;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

/** Text shared from another app is sent, through the recipient picker and the share screen, to the chosen contact. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sharedTextReachesThePickedContact() throws Exception {
        String me = "ayse.f1@example.com", peer = "mehmet.f1@example.com";
        // Element 0 of each generated pair is what addUser stores for that user. The sender's
        // whole pair goes to Screen.signIn.
        String[] myKeys = Crypto.ecdh.generate();
        Screen.server().state().addUser(me, "tok-" + me, "Ben", "905551100001", myKeys[0]);
        Screen.server().state().addUser(peer, "tok-" + peer, "Mehmet", "905441100001", Crypto.ecdh.generate()[0]);
        Screen.signIn(me, "tok-" + me, myKeys);

        Intent share = new Intent(app, ForwardActivity.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Paylaşılan metin");
        ForwardActivity picker = Robolectric.buildActivity(ForwardActivity.class, share).setup().get();
        User contact = new UserAccount(peer);
        contact.setEmail(peer);
        contact.setContactName("Mehmet");
        // The contact is picked in code through onContactClicked rather than by tapping a list
        // row. Only its address and contact name are set.
        picker.onContactClicked(contact, 0);
        picker.findViewById(R.id.forward_button).performClick();

        Activity outside = Screen.follow(picker);
        // The started activity must be FromOutsideActivity. Its actual class name is the failure
        // message otherwise.
        assertTrue(outside.getClass().getName(), outside instanceof FromOutsideActivity);
        assertEquals("the picked names travel as text", "Mehmet", outside.getIntent().getStringExtra("usernames"));

        outside.findViewById(R.id.outside_button).performClick();
        Screen.idle();
        // Exactly one inbox entry shows the shared text was sent once.
        assertEquals(1, Screen.server().state().inbox(peer).size());
    }
}
