package com.melvarex.dev.ui.tabs;

import android.view.View;

import app.chat.ChatManager;
import app.chat.Screen;
import app.chat.User;
import app.chat.UserAccount;

import org.robolectric.RuntimeEnvironment;

/** Main-screen tests: a signed-up user known to the stand-in server and started in the app. */
final class LoggedIn {

    private LoggedIn() {
    }

    static User login() throws Exception {
        Screen.server().state().addUser("ayse@example.com", "token1", "Ayşe", "+905550000001", "");
        UserAccount me = new UserAccount("ayse@example.com");
        me.setEmail("ayse@example.com");
        me.setPassword("dbkey");
        me.setFirstName("device1");
        me.setLastName("token1");
        ChatManager.start(RuntimeEnvironment.getApplication(), me);
        return me;
    }

    /** Lays the window out at phone size, so lists make their rows. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }
}
