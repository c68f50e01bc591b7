package app.chat;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The logged user's conversation list: read from the database, kept in memory and updated by the
 * conversations listener, which gets a new conversation as onMessageChanged and a changed one as
 * onMessageDeleted. Conversations are found by conversation id (an e-mail or a group id).
 */
public class ConversationManager {

    private final String appId;
    private final User loggedUser;
    private final Context context;
    private final Connection connection;
    private final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    private SyncEventAdapter conversationsListener;
    private SettingsCallback listListener;
    private final List<TransferListener> transferListeners = new CopyOnWriteArrayList<>();
    private String currentConversationId;

    public ConversationManager(String appId, User loggedUser, Context context) {
        this.appId = appId;
        this.loggedUser = loggedUser;
        this.context = context;
        this.connection = ConnectionFactory.getInstance(context).createManager(context, loggedUser);
    }

    public String getAppId() {
        return appId;
    }

    public synchronized SyncEventAdapter getConversationsListener() {
        if (conversationsListener == null) {
            conversationsListener = connection.setConversation(new SyncEventAdapter() {
                @Override
                public void onMessageChanged(Conversation conversation, String source) {
                    putConversation(conversation);
                    if (listListener != null) {
                        listListener.onMessageChanged(conversation, source);
                    }
                }

                @Override
                public void onMessageDeleted(Conversation conversation, String source) {
                    putConversation(conversation);
                    if (listListener != null) {
                        listListener.onMessageDeleted(conversation, source);
                    }
                }
            });
            connection.loadUnread();
        }
        return conversationsListener;
    }

    /** The chats list hears each new, changed and deleted conversation through this listener. */
    public void setConversationsListener(SettingsCallback listener) {
        this.listListener = listener;
    }

    /** Reads the conversations from the database again. */
    public void loadConversations() {
        if (conversationsListener == null) {
            getConversationsListener();
        } else {
            connection.loadUnread();
        }
    }

    /** Pinned ones first (latest pin first), then the rest newest first. */
    public List<Conversation> getConversations() {
        conversations.sort((a, b) -> {
            long pinA = a.getLastReadTime() == null ? 0 : a.getLastReadTime();
            long pinB = b.getLastReadTime() == null ? 0 : b.getLastReadTime();
            if (pinA != pinB) {
                return Long.compare(pinB, pinA);
            }
            return Long.compare(b.getTimestamp() == null ? 0 : b.getTimestamp(), a.getTimestamp() == null ? 0 : a.getTimestamp());
        });
        return conversations;
    }

    /** Conversations whose contact name (or id, when there is no name) holds the query, ignoring case. */
    public List<Conversation> searchConversations(String query) {
        String needle = query.toLowerCase(Locale.getDefault());
        List<Conversation> found = new ArrayList<>();
        for (Conversation conversation : getConversations()) {
            String name = conversation.getContactFullname() != null ? conversation.getContactFullname() : conversation.getConversationId();
            if (name.toLowerCase(Locale.getDefault()).contains(needle)) {
                found.add(conversation);
            }
        }
        return found;
    }

    public void addTransferListener(TransferListener listener) {
        if (!transferListeners.contains(listener)) {
            transferListeners.add(listener);
        }
    }

    public void removeTransferListener(TransferListener listener) {
        transferListeners.remove(listener);
    }

    /** Tells the given listener, then every registered one, that the conversation changed. */
    private void notifyTransferFinished(Conversation conversation, TransferListener listener) {
        listener.onTransferFinished(conversation, null);
        for (TransferListener registered : transferListeners) {
            if (registered != listener) {
                registered.onTransferFinished(conversation, null);
            }
        }
    }

    /** Pins the conversation now: its pin date (kept as lastReadTime) goes to chatsettings. */
    public void pinConversation(Conversation conversation, TransferListener listener) {
        long pinDate = Clock.currentTimeMillis();
        connection.savePinDate(conversation.getConversationId(), pinDate);
        conversation.setLastReadTime(pinDate);
        notifyTransferFinished(conversation, listener);
    }

    public void unpinConversation(Conversation conversation, TransferListener listener) {
        connection.savePinDate(conversation.getConversationId(), 0L);
        conversation.setLastReadTime(0L);
        notifyTransferFinished(conversation, listener);
    }

    /**
     * The conversation from the list; one not loaded yet is read from the database and kept.
     * Null when the database has none either.
     */
    public Conversation findConversation(String conversationId) {
        Conversation stored = findLoaded(conversationId);
        if (stored == null) {
            SQLiteDatabase db = ChatDatabase.getInstance(context).getReadableDatabase(loggedUser.getPassword());
            stored = ChatDatabase.getInstance(context).getConversation(db, conversationId);
            if (stored != null) {
                conversations.add(stored);
            }
        }
        return stored;
    }

    private Conversation findLoaded(String conversationId) {
        for (Conversation conversation : conversations) {
            if (conversation.getConversationId().equals(conversationId)) {
                return conversation;
            }
        }
        return null;
    }

    private void putConversation(Conversation conversation) {
        Conversation stored = findLoaded(conversation.getConversationId());
        if (stored != null) {
            conversations.set(conversations.indexOf(stored), conversation);
        } else {
            conversations.add(conversation);
        }
    }

    /** Stores the conversation in memory and in the database. */
    public void updateConversation(Conversation conversation) {
        putConversation(conversation);
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
        ChatDatabase.getInstance(context).updateConversation(db, conversation);
    }

    public void deleteConversation(Conversation conversation, TransferListener listener) {
        listener.onTransferStarted(conversation, null);
        connection.deleteConversation(conversation.getConversationId());
        Conversation stored = findLoaded(conversation.getConversationId());
        if (stored != null) {
            conversations.remove(stored);
        }
        if (listListener != null) {
            listListener.onMessageDeleted(conversation, "deleted");
        }
        notifyTransferFinished(conversation, listener);
    }

    /** Marks the conversation's messages read in the database and sends their read receipt, as the chat screen does. */
    public void markAsRead(String conversationId) {
        connection.queryUnreadCount(conversationId, (e, data) -> {
            if (e == null && data instanceof ArrayList) {
                connection.sendReadReceipt((ArrayList) data, conversationId);
            }
        });
    }

    /** The conversation the chat screen shows now, or null. */
    public String getCurrentConversationId() {
        return currentConversationId;
    }

    public void setCurrentConversationId(String conversationId) {
        this.currentConversationId = conversationId;
    }

    public ChatGroup getGroupByGid(String groupId) {
        SQLiteDatabase db = ChatDatabase.getInstance(context).getReadableDatabase(loggedUser.getPassword());
        return ChatDatabase.getInstance(context).getGroupByGid(db, groupId);
    }

    // The same look-ups and writes under the names the callers use.

    public Conversation getConversation(String conversationId) { return findConversation(conversationId); }

    public Conversation findGroup(String conversationId) { return findConversation(conversationId); }

    public Conversation findItemById(String conversationId) { return findConversation(conversationId); }

    public Conversation getGroupItem(String conversationId) { return findConversation(conversationId); }

    public Conversation getItem(String conversationId) { return findConversation(conversationId); }

    public List<Conversation> getGroups() { return getConversations(); }

    public void sync() { loadConversations(); }

    public void reloadGroups() { loadConversations(); }

    public void resetGroups() { conversations.clear(); }

    public void addGroupItem(Conversation conversation) { updateConversation(conversation); }

    public void insertGroupItem(Conversation conversation) { updateConversation(conversation); }

    public void updateGroupItem(Conversation conversation) { updateConversation(conversation); }

    public String getCurrentChatId() { return getCurrentConversationId(); }
}
