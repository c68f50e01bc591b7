/*
 * Starts the server through Screen.server, then builds and sets up the launcher activity and
 * passes it to Screen.follow. It prints a description of the activity that follow returns and
 * saves a PNG of it. A fresh install is expected to land on the sign-up activity.
 */
package com.melvarex.dev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.melvarex.dev.ui.login.activities.ChatSignUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import app.chat.Screen;

/** The start: the launcher activity under Robolectric, with the stand-in server running. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void freshInstallOpensSignUp() throws Exception {
        Screen.server();
        Activity shown = Screen.follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        System.out.println(Screen.describe(shown));
        // The path is relative to the test run's working directory; the printed line shows what
        // savePng returned.
        System.out.println("saved " + Screen.savePng(shown, new File("target/start-screen.png")));
        assertEquals(ChatSignUpActivity.class, shown.getClass());
    }
}
