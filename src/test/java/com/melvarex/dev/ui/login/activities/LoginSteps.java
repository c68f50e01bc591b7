package com.melvarex.dev.ui.login.activities;

import android.content.Context;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;

import app.chat.ChatDatabase;
import app.chat.Config;
import app.chat.DeviceInfo;
import app.chat.JsonPostTask;
import app.chat.Preferences;
import app.chat.Screen;
import app.chat.ServiceLocator;

/** Steps the account tests share: a user signed in on this device, and a clean database helper. */
final class LoginSteps {

    private LoginSteps() {
    }

    /** One task posted to the stand-in server, as the app posts it. */
    static JSONObject post(String task, String... keyValues) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("task", task);
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        return new JSONObject(JsonPostTask.post(Config.getInstance().getLabel(), params));
    }

    /**
     * A user who signed up and confirmed the mailed key on this device: token and mail saved as
     * ChatConfirmationKeyActivity saves them, and the session checked as AppContext does at start.
     */
    static void signIn(String email) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        String clientId = DeviceInfo.getDeviceId(ctx);
        post("register", "device", "android", "eposta", email, "clientid", clientId);
        JSONObject login = post("login", "device", "android", "eposta", email, "clientid", clientId,
                "sifre", Screen.server().state().lastKey(email), "fbtoken", "push-token");
        Preferences.saveEncryptedPref(ctx, "SERVER_TOKEN", login.getString("token"));
        Preferences.saveEncryptedPref(ctx, "CLIENT_MAIL", email);
        ServiceLocator.getInstance().restoreSession(Config.getInstance().getLabel());
    }

    /** The database helper is a singleton: a new test's app gets a new one (new files, new key). */
    static void resetDatabase() throws Exception {
        Screen.server();
        Field instance = ChatDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
