package com.melvarex.dev.notifications;

import com.melvarex.dev.ParentChatMessagingService;

public class ChatMessagingService extends ParentChatMessagingService {

    @Override
    public void handleMessage(String message) {
        // Only delegates, so handling is exactly that of ParentChatMessagingService.
        super.handleMessage(message);
    }
}
