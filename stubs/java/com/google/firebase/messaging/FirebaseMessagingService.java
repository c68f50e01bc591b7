/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. FCM's server can't be reached
 * here, so the push host's part is played by FirebaseMessaging: it creates the app's service
 * declared for com.google.firebase.MESSAGING_EVENT, attaches it to the application context (as
 * Robolectric's ServiceController does), and hands it new tokens and pushes.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /** Handles a MESSAGING_EVENT intent: its string extras are one push. */
    public void handleIntent(Intent intent) {
        Map<String, String> fields = new HashMap<>();
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new HashSet<String>() : extras.keySet()) {
            fields.put(key, extras.getString(key));
        }
        onMessageReceived(new RemoteMessage(fields));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Runs work on a fresh instance of the app's messaging service; false if it declares none. */
    static boolean withService(Context context, Consumer<FirebaseMessagingService> work) throws Exception {
        Intent filter = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(filter, 0);
        if (found.isEmpty()) {
            return false;
        }
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(
                found.get(0).serviceInfo.name, true, context.getClassLoader()).getDeclaredConstructor().newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        try {
            work.accept(service);
        } finally {
            service.onDestroy();
        }
        return true;
    }
}
