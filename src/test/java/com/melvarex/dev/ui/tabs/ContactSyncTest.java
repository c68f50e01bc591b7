/*
 * Checks that a contact name taken from the phone book replaces the server name in the chat list,
 * and that the name still shows on a newly built main screen. The test signs in, adds a server
 * user who has sent one stored message, grants contact access and registers
 * EditProfileEntryActivityTest.FakeContacts under the contacts authority. It then starts the main
 * screen, sends a contacts-changed notice, lays the window out and searches the screen description
 * for the quoted name.
 */
package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.provider.ContactsContract;

import app.chat.Screen;
import app.chat.User;

import com.melvarex.dev.ui.login.activities.EditProfileEntryActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A phone-book change is synced while the main screen runs; the chat shows the phone-book name, also after a restart. */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {

    @Test
    public void phoneBookNameIsKeptAcrossRestart() throws Exception {
        User me = LoggedIn.login();
        Screen.server().state().addUser("mehmet.r@example.com", "token2", "Mehmet", "905551112233", "");
        Context ctx = RuntimeEnvironment.getApplication();
        // Permission and provider are set up before the main screen starts, since the sync under
        // test runs while that screen is up.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(EditProfileEntryActivityTest.FakeContacts.class, ContactsContract.AUTHORITY);
        // The received message makes a conversation with Mehmet exist, so the chat list has a row
        // whose name can change.
        LoggedIn.receive(me, "mid-r", "mehmet.r@example.com", "Selam", System.currentTimeMillis(), false);

        YildizTabActivity main = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        // Start-up work runs to completion before the change notice is sent.
        Screen.idle();
        // "Mehmet Bey" is saved in the phone book, which tells its observers.
        ctx.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        // Runs the work the notice started, so the sync has finished before the check.
        Screen.idle();
        // Without a measured layout the chat list makes no rows, and the description would lack
        // the name.
        LoggedIn.layout(main.getWindow().getDecorView());
        assertTrue(Screen.describe(main).contains("\"Mehmet Bey\""));

        // A second activity is built from scratch; the name must show again without another change
        // notice.
        YildizTabActivity restarted = Robolectric.buildActivity(YildizTabActivity.class).setup().get();
        Screen.idle();
        LoggedIn.layout(restarted.getWindow().getDecorView());
        assertTrue(Screen.describe(restarted).contains("\"Mehmet Bey\""));
    }
}
