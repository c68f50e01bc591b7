/*
 * Exercises the sign-up screen. signUp() types an address, taps sign-up and idles, and the tests
 * then read which activity the screen started and with which extras. Where a test needs an
 * existing session, it is set up first through LoginSteps.post. Afterwards the server state is
 * queried for the key it recorded. The database helper is reset before every test.
 */
package com.melvarex.dev.ui.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.melvarex.dev.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.chat.Screen;

/** Sign up with an e-mail address. */
@RunWith(RobolectricTestRunner.class)
public class ChatSignUpActivityTest {

    @Before
    public void cleanDatabase() throws Exception {
        LoginSteps.resetDatabase();
    }

    /**
     * Builds the screen from an explicit intent and types the address exactly as given, blanks
     * included. The idle after the click puts the started intent and any toast in place before the
     * caller reads them.
     */
    private ChatSignUpActivity signUp(String email) {
        ChatSignUpActivity signUp = Robolectric.buildActivity(ChatSignUpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatSignUpActivity.class)).setup().get();
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        signUp.findViewById(R.id.signup).performClick();
        Screen.idle();
        return signUp;
    }

    @Test
    public void registeringMailsAKeyAndAsksForIt() throws Exception {
        // getNextStartedActivity removes and returns the first intent the screen started. On
        // success that intent is the key screen's.
        Intent next = shadowOf(signUp("signup.ayse@example.com")).getNextStartedActivity();
        assertEquals(ChatConfirmationKeyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("LOGIN_TYPE"));
        assertEquals("signup.ayse@example.com", next.getStringExtra("LOGIN_EMAIL"));
        // A recorded key shows the register request reached the server, not only that the screen
        // moved on.
        assertNotNull(Screen.server().state().lastKey("signup.ayse@example.com"));
    }

    /** Signed in on another device (status 32): a new session is asked for, and confirmed as "newlogin". */
    @Test
    public void signedInElsewhereAsksForANewSession() throws Exception {
        // Registering and logging in under another client id leaves the address with a live
        // session elsewhere before this device signs up.
        LoginSteps.post("register", "device", "android", "eposta", "signup.ali@example.com", "clientid", "other-device");
        // The login sends the key the server recorded for the register call just above.
        LoginSteps.post("login", "device", "android", "eposta", "signup.ali@example.com", "clientid", "other-device",
                "sifre", Screen.server().state().lastKey("signup.ali@example.com"), "fbtoken", "t");
        Intent next = shadowOf(signUp("signup.ali@example.com")).getNextStartedActivity();
        assertEquals(ChatConfirmationKeyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("newlogin", next.getStringExtra("LOGIN_TYPE"));
    }

    /** An empty address is refused on the screen: no register request, so no progress and no key screen. */
    @Test
    public void anEmptyAddressIsRefused() {
        // Two spaces rather than an empty string, so the refusal must also cover a blank address.
        ChatSignUpActivity signUp = signUp("  ");
        assertEquals(signUp.getString(R.string.konusma_email_kontrpş), ShadowToast.getTextOfLatestToast());
        // The progress bar is still GONE because no request was started.
        assertEquals(View.GONE, signUp.findViewById(R.id.progress_bar).getVisibility());
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }
}
