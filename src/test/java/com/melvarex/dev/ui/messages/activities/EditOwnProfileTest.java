/*
 * Signs a user in against the server from Screen.server() and seeds the local encrypted profile
 * row with an older status. It then calls updateStatus directly on the profile activity. The new
 * value is read back from the server's user record, from the profile row (opened with the same
 * key) and from the described screen. Screen.idle() must run between the update and the
 * assertions, or the server and database would still hold the old value.
 */
package com.melvarex.dev.ui.messages.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.chat.ChatDatabase;
import app.chat.Screen;
import app.chat.User;

import com.melvarex.dev.ui.chat_groups.activities.GroupJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A new status saved from the status sheet goes to the server (profil_status), the local profile row and the screen. */
@RunWith(RobolectricTestRunner.class)
public class EditOwnProfileTest {

    @Test
    public void newStatusIsSavedOnServerAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Screen.server().state().addUser("ayse.p@example.com", "tok-p", "Ayşe", "905556660001", "");
        User me = GroupJobsTest.signIn(app, "ayse.p@example.com", "tok-p");
        // The row is seeded before the activity is built, so the screen starts from the old status
        // and the three assertions can only pass through updateStatus. me.getPassword() is the key
        // that opens the database both here and when the row is read back.
        ChatDatabase.getInstance(app).insertUserProfile(ChatDatabase.getInstance(app).getWritableDatabase(me.getPassword()),
                "905556660001", "ayse.p@example.com", "Ayşe", "Müsait", "Ayşe", "tok-p");

        ShowAndEditProfileActivity screen = Robolectric.buildActivity(ShowAndEditProfileActivity.class).setup().get();
        screen.updateStatus("Toplantıda");
        Screen.idle();

        assertEquals("Toplantıda", Screen.server().state().user("ayse.p@example.com").getString("status"));
        assertEquals("Toplantıda", ChatDatabase.getInstance(app).findUserProfile(ChatDatabase.getInstance(app).getWritableDatabase(me.getPassword())).getStatus());
        assertTrue(Screen.describe(screen).contains("#show_profile_status \"Toplantıda\""));
    }
}
