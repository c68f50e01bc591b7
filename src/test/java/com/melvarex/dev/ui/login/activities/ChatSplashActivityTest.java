/*
 * Checks where the splash screen sends the user. With no saved session, tapping the animation
 * leads to sign-up. When the session was taken over on another device, every relaunch also leads
 * to sign-up. A saved session with a stored profile leads to YildizTabActivity. Sessions come from
 * LoginSteps.signIn, which saves SERVER_TOKEN and CLIENT_MAIL and calls
 * ServiceLocator.restoreSession. The database helper is reset before each test so files and key
 * are new.
 */
package com.melvarex.dev.ui.login.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.melvarex.dev.R;
import com.melvarex.dev.SplashActivity;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.Config;
import app.chat.Preferences;
import app.chat.Screen;
import app.chat.ServiceLocator;
import app.chat.User;

/** Opening the app, first as a new user, then as a returning one. */
@RunWith(RobolectricTestRunner.class)
public class ChatSplashActivityTest {

    @Before
    public void cleanDatabase() throws Exception {
        LoginSteps.resetDatabase();
    }

    /** Tapping the animation skips it and opens sign-up once (cancelling it also ends it). */
    @Test
    public void tapOnTheAnimationOpensSignUpOnce() {
        // No signIn runs first, so the splash finds no saved session.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_animation).performClick();
        Screen.idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChatSignUpActivity.class.getName(), next.getComponent().getClassName());
        // Each read removes the intent it returns, so a null second read proves the tap started
        // exactly one activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** Signed in on another phone: this one's relaunch opens sign-up, and so does the one after it. */
    @Test
    public void relaunchAfterSignInElsewhereOpensSignUp() throws Exception {
        String email = "splash.mehmet@example.com";
        LoginSteps.signIn(email);
        // After newsession, the login under another client id with the newest key becomes the
        // server's latest sign-in. This device still holds the token signIn saved.
        LoginSteps.post("newsession", "eposta", email);
        LoginSteps.post("login", "device", "android", "eposta", email, "clientid", "other-phone",
                "sifre", Screen.server().state().lastKey(email), "fbtoken", "other-push-token");

        // Two launches: the first meets the superseded token, the second whatever state the first
        // left. Both must end on sign-up.
        for (int launch = 0; launch < 2; launch++) {
            // What AppContext.onCreate does on each start.
            ServiceLocator.getInstance().setContext(RuntimeEnvironment.getApplication());
            // Session restore is skipped while the valid_version preference is empty.
            if (!Preferences.getStringPref(RuntimeEnvironment.getApplication(), "valid_version").equals("")) {
                ServiceLocator.getInstance().restoreSession(Config.getInstance().getLabel());
            }
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            splash.findViewById(R.id.splash_animation).performClick();
            Screen.idle();
            assertEquals(ChatSignUpActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The saved session is checked, the stored profile read, and the main screen opens with the database's own key. */
    @Test
    public void returningUserOpensTheMainScreen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        LoginSteps.signIn("splash.ayse@example.com");
        User session = ServiceLocator.getInstance().getSession();
        // The session password is the database key. Opening with it creates this test's database,
        // and the profile row below is written under that key.
        SQLiteDatabase db = ChatDatabase.getInstance(ctx).getWritableDatabase(session.getPassword());
        ChatDatabase.getInstance(ctx).insertUserProfile(db, "905321234567", "splash.ayse@example.com", "Ayşe", "Merhaba", null, "");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // There is no tap here, yet a started activity is read, so with a session the splash moves
        // on without the animation click.
        Screen.idle();
        assertEquals(YildizTabActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        User logged = ChatManager.getInstance().getLoggedUser();
        assertEquals("Ayşe", logged.getScreenName());
        // Finding the profile with the logged user's password shows it is the same key the row was
        // written with.
        assertNotNull(ChatDatabase.getInstance(ctx).findUserProfile(ChatDatabase.getInstance(ctx).getWritableDatabase(logged.getPassword())));
    }
}
