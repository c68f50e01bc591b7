/*
 * Stores each refreshed Firebase messaging token, encrypted, under YLDZ_FB_TOKEN, the same key
 * ParentChatMessagingService writes. It adds no message handling of its own.
 */
package com.melvarex.dev;

import app.chat.Preferences;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class ParentSaveInstanceIdService extends FirebaseMessagingService {

    private static final String logTag = ParentSaveInstanceIdService.class.getName();

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Log.d(logTag, "ParentSaveInstanceIdService.onNewToken()");
        Log.d(logTag, "ParentSaveInstanceIdService.onNewToken(): new token received");
        Preferences.saveEncryptedPref(getApplicationContext(), "YLDZ_FB_TOKEN", newToken);
    }
}
