/*
 * Receives Firebase Cloud Messaging pushes. Each RemoteMessage is wrapped in SessionData and
 * handed, with this service as the context, to MessageReceivedHandler. When the token is
 * refreshed, the new token is stored encrypted under YLDZ_FB_TOKEN.
 */
package com.melvarex.dev;

import app.chat.MessageReceivedHandler;
import app.chat.Preferences;
import app.chat.SessionData;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ParentChatMessagingService extends FirebaseMessagingService {

   /**
    * The tag uses ParentSaveInstanceIdService's class name, so this class's logs appear under that
    * name.
    */
   private static final String logTag = ParentSaveInstanceIdService.class.getName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Log data to Log Cat
        Log.d("APP_NOTIFICATION", "From: " + remoteMessage.getFrom());
        Log.d("!!!", "remoteMessage size: " + remoteMessage.getData().size());

        // Every incoming push, whatever its data size, is forwarded. No filtering happens here.
        SessionData data = new SessionData(remoteMessage);
        MessageReceivedHandler.onMessageReceived(data, this);
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        Log.d(logTag, "ParentChatMessagingService.onNewToken()");
        Log.d(logTag, "ParentChatMessagingService.onNewToken(): new token received");
        // ParentSaveInstanceIdService writes the same key, so whichever service handles a token
        // last sets the stored value.
        Preferences.saveEncryptedPref(getApplicationContext(), "YLDZ_FB_TOKEN", newToken);
    }
}
