/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging. FCM's server can't be reached here:
 * the token is made on the device (random) and kept in the app's SharedPreferences until
 * deleteToken(); the app's messaging service gets onNewToken when one is made. Pushes are fetched
 * from the app's chat server by deliverPending and handed to that service as the push host would.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Iterator;

import app.chat.Config;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The instance for the running application. */
    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseMessaging((Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no running application", e);
            }
        }
        return instance;
    }

    public Task<String> getToken() {
        TaskCompletionSource<String> result = new TaskCompletionSource<>();
        try {
            result.setResult(token(true));
        } catch (Exception e) {
            result.setException(e);
        }
        return result.getTask();
    }

    public Task<Void> deleteToken() {
        prefs().edit().remove("token").commit();
        TaskCompletionSource<Void> result = new TaskCompletionSource<>();
        result.setResult(null);
        return result.getTask();
    }

    /**
     * Fetches this device's pending pushes from the chat server (GET server/push?token=...) and
     * hands each to the app's messaging service. Blocking: call it off the main thread on a device.
     * Returns how many were delivered.
     */
    public static int deliverPending(Context context) throws Exception {
        String token = getInstance().token(false);
        if (token == null) {
            return 0;
        }
        HttpURLConnection http = (HttpURLConnection) new URL(Config.getServerUrl().replaceAll("/+$", "")
                + "/push?token=" + URLEncoder.encode(token, "UTF-8")).openConnection();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
        } finally {
            http.disconnect();
        }
        JSONObject reply = new JSONObject(body.toString("UTF-8"));
        if (!"200".equals(reply.optString("status"))) {
            throw new IllegalStateException("push fetch refused: " + reply.optString("reason"));
        }
        JSONArray pushes = reply.optJSONArray("data");
        int count = pushes == null ? 0 : pushes.length();
        boolean delivered = count > 0 && FirebaseMessagingService.withService(context, service -> {
            for (int i = 0; i < count; i++) {
                JSONObject push = pushes.optJSONObject(i);
                Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
                for (Iterator<String> keys = push.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    intent.putExtra(key, push.optString(key));
                }
                service.handleIntent(intent);
            }
        });
        return delivered ? count : 0;
    }

    /** The stored token; with create, a new one is made (and the app's service told) if none is. */
    private synchronized String token(boolean create) throws Exception {
        String token = prefs().getString("token", null);
        if (token == null && create) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String made = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            prefs().edit().putString("token", made).commit();
            FirebaseMessagingService.withService(context, service -> service.onNewToken(made));
            token = made;
        }
        return token;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
