/*
 * Runs two start-up checks of the main screen after a sign-in. One sets the test server's version
 * to 200, starts the screen and looks through every shown dialog for the Turkish update text. The
 * other stores a pending database upgrade from 17 to 18 in shared preferences and expects the
 * screen's start to clear the hasUpdate flag.
 */
package com.melvarex.dev.ui.tabs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import app.chat.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What runs when the main screen opens: the update prompt and the database upgrade. */
@RunWith(RobolectricTestRunner.class)
public class MainHousekeepingTest {

    @Test
    public void newerServerVersionShowsTheUpdatePrompt() throws Exception {
        LoggedIn.login();
        Screen.server().state().setServerVersion("200");
        Robolectric.buildActivity(YildizTabActivity.class).setup();
        Screen.idle();
        boolean prompted = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            // Dialogs without a standard message view are skipped; one matching dialog is enough
            // for the flag.
            prompted |= message != null && message.getText().toString().contains("yeni bir sürümü");
        }
        // The server version goes back to 184 before the assertion, so a failing check still
        // leaves the shared server as the other tests expect it.
        Screen.server().state().setServerVersion("184");
        assertTrue(prompted);
    }

    @Test
    public void pendingDatabaseUpgradeRunsAndIsCleared() throws Exception {
        LoggedIn.login();
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are stored before the activity reads them.
        ctx.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE).edit()
                .putInt("oldVersion", 17).putInt("newVersion", 18).putBoolean("hasUpdate", true).commit();
        Robolectric.buildActivity(YildizTabActivity.class).setup();
        Screen.idle();
        // The default of true means a missing key fails the check too; only an explicit false
        // passes.
        assertFalse(ctx.getSharedPreferences("dev.yildiz.sharedpreferences.db.version", Context.MODE_PRIVATE).getBoolean("hasUpdate", true));
    }
}
