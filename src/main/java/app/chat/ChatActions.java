package app.chat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentManager;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.melvarex.dev.ui.call.IncomingInvitationActivity;
import com.melvarex.dev.ui.call.OutgoingInvitationActivity;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.workmanager.workers.GetPublicKeyFromServer;
import com.melvarex.dev.workmanager.workers.GetPublicKeyWorker;
import com.melvarex.dev.workmanager.workers.SendCallMessageWorker;
import com.melvarex.dev.workmanager.workers.SendHerkestenSilWorker;
import com.melvarex.dev.workmanager.workers.SendTextMessageWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The app's hand-over point for chat actions: the app registers its link and new-chat listeners
 * here, and screens open chats, calls and locations, and hand on messages sent outside the chat
 * screen to the open conversation.
 */
public class ChatActions {

    private static ChatActions instance;

    private boolean ready;
    private boolean appActive;
    private User currentUser;
    private User activeContact;
    private User activeGroup;
    private LinkClickListener linkClickListener;
    private OnNewChatListener newChatListener;

    public static ChatActions getInstance() {
        if (instance == null) {
            instance = new ChatActions();
        }
        return instance;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isAppActive() {
        return appActive;
    }

    public void setAppActive(boolean appActive) {
        this.appActive = appActive;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public void setActiveContact(User contact) {
        this.activeContact = contact;
    }

    public void setActiveGroup(User group) {
        this.activeGroup = group;
    }

    public void addLinkClickListener(LinkClickListener listener) {
        this.linkClickListener = listener;
    }

    /** Clicks on links and messages go to the listener the app registered. */
    public LinkClickListener getMessageClickListener() {
        return linkClickListener;
    }

    public void addNewChatListener(OnNewChatListener listener) {
        this.newChatListener = listener;
    }

    /** The new-chat button hands on to the app's new-chat listener. */
    public OnNewChatListener getFabClickListener() {
        return newChatListener;
    }

    /** Puts the conversation list into the given container. */
    public void attachTo(FragmentManager fragmentManager, int containerId) {
        fragmentManager.beginTransaction().replace(containerId, ActionDispatcher.newInstance()).commitAllowingStateLoss();
    }

    private Context getContext() {
        return ChatManager.getInstance().getContext();
    }

    private void openConversation(User recipient, String channelType, String messageId) {
        Intent intent = new Intent(getContext(), MessageListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_RECIPIENT", recipient);
        intent.putExtra("BUNDLE_CHANNEL_TYPE", channelType);
        if (messageId != null) {
            intent.putExtra("BUNDLE_MESSAGE_ID", messageId);
        }
        getContext().startActivity(intent);
    }

    public void openChat(User recipient) {
        openConversation(recipient, "direct", null);
    }

    public void openChat(User recipient, String messageId) {
        openConversation(recipient, "direct", messageId);
    }

    public void openNewChat(User recipient) {
        openChat(recipient);
    }

    public void openDirectChat(User recipient) {
        openChat(recipient);
    }

    public void openDirectChat(User recipient, String messageId) {
        openChat(recipient, messageId);
    }

    public void openContactChat(User recipient, String messageId) {
        openChat(recipient, messageId);
    }

    public void openChatWithAccount(User recipient, String messageId) {
        openChat(recipient, messageId);
    }

    public void openGroupChat(User group) {
        openConversation(group, "group", null);
    }

    public void openGroupChat(User group, String messageId) {
        openConversation(group, "group", messageId);
    }

    public void openGroupChat(String groupId, String groupName) {
        openConversation(new UserAccount(groupId, groupName), "group", null);
    }

    public void openChatWithGroup(User group, String messageId) {
        openGroupChat(group, messageId);
    }

    /** Shows a shared location in the map app the system picks. */
    public void openLocation(String latitude, String longitude, String info) {
        String label = info == null ? "" : "(" + Uri.encode(info) + ")";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latitude + "," + longitude + "?q=" + latitude + "," + longitude + label));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    public void openMap(String latitude, String longitude, String info) {
        openLocation(latitude, longitude, info);
    }

    public void showLocation(String latitude, String longitude, String info) {
        openLocation(latitude, longitude, info);
    }

    /** Starts an outgoing call in a new room. */
    public void startCall(User recipient, String callType, String channelType) {
        Intent intent = new Intent(getContext(), OutgoingInvitationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_RECIPIENT", recipient);
        intent.putExtra("roomName", MeetingUtils.generateRoomName());
        intent.putExtra("callType", callType);
        intent.putExtra("channelType", channelType);
        getContext().startActivity(intent);
    }

    /** Opens the incoming call screen for a call to a known room. */
    public void startCall(User recipient, String callType, String roomName, String channelType, String voipIdentifier,
                          boolean fromNotificationButtonAccept, boolean fromNotificationButtonReject) {
        Intent intent = new Intent(getContext(), IncomingInvitationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("BUNDLE_RECIPIENT", recipient);
        intent.putExtra("roomName", roomName);
        intent.putExtra("callType", callType);
        intent.putExtra("channelType", channelType);
        intent.putExtra("voipIdentifier", voipIdentifier);
        intent.putExtra("fromNotificationButtonAccept", fromNotificationButtonAccept);
        intent.putExtra("fromNotificationButtonReject", fromNotificationButtonReject);
        getContext().startActivity(intent);
    }

    /**
     * A message sent outside the chat screen is handed to its conversation, if that conversation
     * is open, as a newly added message.
     */
    public void addMessage(Message message) {
        ConversationMessagesHandler handler = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(message.getRecipient());
        if (handler != null && handler.getMessageListener() != null) {
            handler.getMessageListener().onConversationChanged(message, "from_chat_actions");
        }
    }

    public void addPendingMessage(Message message) {
        addMessage(message);
    }

    /**
     * A message whose sending failed is sent again once the network is up: the recipient's key is
     * fetched (GetPublicKeyFromServer), then SendTextMessageWorker resends the stored message. A
     * call message goes to addFailedCallMessage instead.
     */
    public void addFailedMessage(Message message) {
        if ("call".equals(message.getType())) {
            addFailedCallMessage(message);
            return;
        }
        sendWhenOnline("resend_" + message.getId(), GetPublicKeyFromServer.class, SendTextMessageWorker.class, new Data.Builder()
                .putString("RECIPIENT_ID", message.getRecipient())
                .putString("SEND_TEXT_MESSAGE_WORKER_MESSAGE_ID", message.getId())
                .build());
    }

    /**
     * A call invitation whose sending failed is sent again from its call record (found by room
     * name) once the network is up: GetPublicKeyWorker, then SendCallMessageWorker. Answers to a
     * call are not, since that worker sends an invitation.
     */
    private void addFailedCallMessage(Message message) {
        JSONObject call;
        try {
            call = new JSONObject(message.getMimeType());
        } catch (JSONException e) {
            return;
        }
        if (call.optString("callstatus").equals("call_invitation")) {
            sendWhenOnline("call_" + call.optString("roomname"), GetPublicKeyWorker.class, SendCallMessageWorker.class, new Data.Builder()
                    .putString("RECIPIENT_ID", message.getRecipient())
                    .putString("SEND_TEXT_MESSAGE_WORKER_MESSAGE_ID", call.optString("roomname"))
                    .build());
        }
    }

    /** A delete for everyone whose sending failed is sent again once the network is up (SendHerkestenSilWorker). */
    public void addFailedDeleteMessages(String recipientId, List messageIds) {
        String ids = StringUtils.listToJson(messageIds);
        sendWhenOnline("delete_" + ids, GetPublicKeyWorker.class, SendHerkestenSilWorker.class, new Data.Builder()
                .putString("RECIPIENT_ID", recipientId)
                .putString("SEND_HERKESTEN_SIL_MESSAGE_WORKER_MESSAGE_IDS", ids)
                .build());
    }

    /** Runs the key worker, then the send worker (which gets its RECIPIENT_PUBLIC_KEY), both once online. */
    private void sendWhenOnline(String name, Class<? extends ListenableWorker> keyWorker, Class<? extends ListenableWorker> sendWorker, Data input) {
        Constraints online = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest fetchKey = new OneTimeWorkRequest.Builder(keyWorker)
                .setInputData(input).setConstraints(online).build();
        OneTimeWorkRequest send = new OneTimeWorkRequest.Builder(sendWorker)
                .setInputData(input).setConstraints(online).build();
        WorkManager.getInstance(getContext()).beginUniqueWork(name, ExistingWorkPolicy.KEEP, fetchKey).then(send).enqueue();
    }

    public void onMessageForwarded(Message message) {
        addMessage(message);
    }
}
