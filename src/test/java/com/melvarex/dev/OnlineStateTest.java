package com.melvarex.dev;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.startup.InitializationProvider;

import com.melvarex.dev.ui.tabs.YildizTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.chat.Crypto;
import app.chat.Screen;

/** My own online state: the server shows me online while the main screen is open and offline once the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class OnlineStateTest {

    @Test
    public void serverShowsMeOnlineOnlyWhileTheAppIsInTheForeground() throws Exception {
        String[] keys = Crypto.ecdh.generate();
        Screen.server().state().addUser("ayse.o@example.com", "tok-o", "Ayşe", "905556660009", keys[0]);
        Screen.signIn("ayse.o@example.com", "tok-o", keys);
        // A device creates the manifest's startup provider (process lifecycle) as the process starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.melvarex.dev.androidx-startup");

        ActivityController<YildizTabActivity> main = Robolectric.buildActivity(YildizTabActivity.class).setup();
        Screen.idle();
        assertTrue(Screen.server().state().user("ayse.o@example.com").getBoolean("online"));

        main.pause().stop();
        Screen.idle();
        assertFalse(Screen.server().state().user("ayse.o@example.com").getBoolean("online"));
    }
}
