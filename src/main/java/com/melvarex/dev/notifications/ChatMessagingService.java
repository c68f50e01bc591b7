/*
 * Forwards every intent to ParentChatMessagingService.handleIntent unchanged; the override adds no
 * behaviour of its own.
 */
package com.melvarex.dev.notifications;

import android.content.Intent;

import com.melvarex.dev.ParentChatMessagingService;

public class ChatMessagingService extends ParentChatMessagingService {

    @Override
    public void handleIntent(Intent message) {
        super.handleIntent(message);
    }
}
