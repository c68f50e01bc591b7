/*
 * Drives the confirmation-key screen under Robolectric, as the sign-up screen hands over to it.
 * confirm() registers an address through LoginSteps.post, opens ChatConfirmationKeyActivity with
 * the extras sign-up passes, types a key and taps confirm. Each test then compares the screen's
 * state and the saved preferences with what the server state recorded for that address. Before
 * every test the ChatDatabase singleton is dropped, so each test gets a new helper.
 */
package com.melvarex.dev.ui.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.melvarex.dev.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.chat.DeviceInfo;
import app.chat.Preferences;
import app.chat.Screen;

/** The key mailed at sign-up is typed in, and the server's token is kept. */
@RunWith(RobolectricTestRunner.class)
public class ChatConfirmationKeyActivityTest {

    @Before
    public void cleanDatabase() throws Exception {
        // LoginSteps.resetDatabase nulls ChatDatabase's static instance field by reflection, so a
        // helper built for an earlier test's application is not reused.
        LoginSteps.resetDatabase();
    }

    /** Registers the address from this device and types the given key (null: the mailed key) on the key screen. */
    private ChatConfirmationKeyActivity confirm(String email, String key) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The same device id is sent in the register request and passed as LOGIN_CLIENT_ID, so
        // registration and confirmation name one device.
        String clientId = DeviceInfo.getDeviceId(ctx);
        // Registering makes the server state hold a key for the address, which lastKey reads back
        // below when no key is given.
        LoginSteps.post("register", "device", "android", "eposta", email, "clientid", clientId);
        // LOGIN_TYPE "login" is the value sign-up passes for a first registration, as
        // ChatSignUpActivityTest asserts.
        Intent intent = new Intent(ctx, ChatConfirmationKeyActivity.class)
                .putExtra("LOGIN_CLIENT_ID", clientId).putExtra("LOGIN_EMAIL", email).putExtra("LOGIN_TYPE", "login");
        ChatConfirmationKeyActivity confirm = Robolectric.buildActivity(ChatConfirmationKeyActivity.class, intent).setup().get();
        ((EditText) confirm.findViewById(R.id.confirmation_text)).setText(key != null ? key : Screen.server().state().lastKey(email));
        confirm.findViewById(R.id.btn_confirmation).performClick();
        // Idling after the click lets callers assert on the finished confirmation, not on a
        // pending one.
        Screen.idle();
        return confirm;
    }

    @Test
    public void theMailedKeySignsIn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ChatConfirmationKeyActivity confirm = confirm("key.ayse@example.com", null);

        // Success closes the screen with RESULT_OK. SERVER_TOKEN must equal the token the server
        // issued for this address, and CLIENT_MAIL must hold the address itself.
        assertTrue(confirm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        assertEquals(Screen.server().state().token("key.ayse@example.com"), Preferences.getEncryptedOrPlainPref(ctx, "SERVER_TOKEN"));
        assertEquals("key.ayse@example.com", Preferences.getEncryptedOrPlainPref(ctx, "CLIENT_MAIL"));
    }

    /** A wrong key (status 38) is refused with its message; the screen stays and no token is kept. */
    @Test
    public void aWrongKeyIsRefused() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ChatConfirmationKeyActivity confirm = confirm("key.ali@example.com", "0");

        assertEquals(ctx.getString(R.string.konusma_sifre_hata), ShadowToast.getTextOfLatestToast());
        assertFalse(confirm.isFinishing());
        // The unsaved token is expected to read back as an empty string, not null.
        assertEquals("", Preferences.getEncryptedOrPlainPref(ctx, "SERVER_TOKEN"));
    }
}
