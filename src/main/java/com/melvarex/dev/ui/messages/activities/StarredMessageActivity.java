/*
 * Shows the user's starred messages from the SQLCipher chat database, either for one conversation
 * (when a recipient id is passed in the intent) or for all of them, in a list with search and a
 * multi-select action mode. The action-mode callback reports a chosen action as a string to
 * onStringAction, which deletes, forwards, opens info, edits, shares, unstars or copies the
 * selected messages, and uses resolveRecipient to turn each message into the User its chat
 * handlers are keyed by. Forwarding goes through ForwardActivity and returns to onActivityResult.
 * That method sends text, contact and location messages directly, and either reuses a cached
 * upload for file messages or loads, compresses and uploads their bytes first. Going back returns
 * the remaining starred count to the caller.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.User;
import app.chat.UserAccount;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.app.AlertDialog;
import app.chat.ChatManager;
import app.chat.ConversationMessagesHandler;
import app.chat.GroupManager;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.Clock;
import app.chat.Conversation;
import app.chat.DownloadCallback;
import app.chat.FileUtils;
import app.chat.Conversation;
import app.chat.IndexListener;
import app.chat.LinkClickListener;
import app.chat.Message;
import app.chat.NotificationContent;
import app.chat.PhotoFileCreator;
import app.chat.Preferences;
import app.chat.SharedFileInfo;
import app.chat.StarredMessageActionCallback;
import app.chat.StarredMessageDivider;
import app.chat.StarredMessagesAdapter;
import app.chat.StringActionListener;
import app.chat.StringUtils;
import app.chat.VideoCompressor;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;
import com.melvarex.dev.core.receivers.ShareSendReceiver;
import com.melvarex.dev.ui.messages.ForwardActivity;
import com.melvarex.dev.ui.messages.FromOutsideActivity;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Activity that holds the loaded list of starred messages and its adapter. It also acts as the
 * adapter's IndexListener, where onIndexSelected toggles the empty-state view, and as the
 * StringActionListener that receives multi-select actions.
 */
public class StarredMessageActivity extends AppCompatActivity implements IndexListener, StringActionListener{

    private static final String TAG = "com.melvarex.dev.ui.messages.activities.StarredMessageActivity";
    /**
     * Layout shown in place of the RecyclerView whenever updateEmptyState gets a count of zero or
     * less.
     */
    private LinearLayout noStarredMessageLayout;

    private RecyclerView recyclerView;
    private StarredMessagesAdapter messageAdapter;
    /**
     * Loaded once in onCreate and handed to the adapter. onBackPressed reports its size, and the
     * unstar action scans this list, not the adapter's view, to find the selected messages.
     */
    private List<Message> messages;
    /**
     * Request code given to ForwardActivity; onActivityResult only handles forward results that
     * carry this same value.
     */
    private final int forwardRequestCode = 8;
    private LinearLayoutManager layoutManager;
    /**
     * Optional intent extra. Null means starred messages from every conversation are shown. A
     * value containing "@" is resolved as a direct user, and any other value as a group id in
     * resolveRecipient.
     */
    private String recipientId;
    /**
     * Written by resolveRecipient on each call and returned from it. When no branch there assigns
     * a new value, the previous value is returned, so the delete handler sets it to null first to
     * make an unresolved message yield null.
     */
    private User recipient;


    /**
     * Activities are created by the framework through a public no-argument constructor, so none of
     * the setup can happen here; it is all done in onCreate.
     */
    public StarredMessageActivity() {
    }

    /**
     * The order matters: the layout must be inflated and messages loaded before setupViews,
     * because setupViews reads messages.size(). setupViews must also run before initRecyclerView,
     * because it assigns recyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_starred_message);

        recipientId = this.getIntent().getStringExtra("recipient_id");

        User loggedUser = ChatManager.getInstance().getLoggedUser();
        // Opens the encrypted database with the logged-in user's password, so a logged-in user
        // must exist when this screen opens. The same handle is used for both queries below.
        SQLiteDatabase db = ChatDatabase.getInstance(this).getWritableDatabase(loggedUser.getPassword());
        // With a recipient id, only that conversation's starred messages are fetched; without one,
        // the overload returns the starred messages across all conversations.
        if (recipientId != null) {
            messages = ChatDatabase.getInstance(this).getStarredMessages(db, recipientId);
        } else {
            messages = ChatDatabase.getInstance(this).getStarredMessages(db);
        }

        setupViews();
        initRecyclerView();
    }


    /**
     * Installs the toolbar as the action bar with an up arrow and a fixed title, finds the list
     * and empty-state views, and sets the initial visibility from the loaded count.
     */
    private void setupViews(){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Yıldızlı mesajlar");

        recyclerView = findViewById(R.id.starred_activity_recycler_view);
        noStarredMessageLayout = findViewById(R.id.no_starred_message_layout);

        // This call needs both recyclerView and noStarredMessageLayout already assigned, which is
        // why it comes after the two findViewById lines.
        updateEmptyState(messages.size());
    }

    private void initRecyclerView() {
        Log.d(TAG, "initRecyclerView");

        // The layout manager is kept in a field but is only attached here; it gives a plain
        // vertical list.
        layoutManager = new LinearLayoutManager(StarredMessageActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not change its own dimensions, so it can skip
        // measuring itself again when items are removed.
        recyclerView.setHasFixedSize(true);

        setupAdapter(recyclerView);
    }

    /**
     * Builds the adapter over the same messages list the activity holds, gives it the multi-select
     * action-mode callback and the link click listener, and then attaches it together with a
     * divider decoration.
     */
    private void setupAdapter(RecyclerView recyclerView) {
        //Create an Adapter and supply the data to be displayed
        //multiselect action mode callback
        StarredMessageActionCallback actionModeCallback = new StarredMessageActionCallback(this, R.menu.menu_message_multiselect);
        messageAdapter = new StarredMessagesAdapter(this, messages, actionModeCallback, this);
        messageAdapter.setListener(onMessageClickListener);
        // Stable ids must be switched on before setAdapter registers the RecyclerView as an
        // observer; RecyclerView throws an IllegalStateException if this flag is changed once
        // observers exist.
        messageAdapter.setHasStableIds(true);

        //Connect the Adapter with the RecyclerView
        recyclerView.setAdapter(messageAdapter);
        recyclerView.addItemDecoration(new StarredMessageDivider(this, R.drawable.divider));
    }



    /**
     * The toolbar up arrow is sent through onBackPressed so that the starred-count result is set
     * in that case too; all other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * setResult must be called before super.onBackPressed finishes the activity, or the caller
     * would not receive the data.
     */
    @Override
    public void onBackPressed() {
        final Intent data = new Intent();
        // Reports how many messages remain in the list held by this activity, so the caller can
        // refresh its starred indicator without running a query again.
        data.putExtra("starred_count", messages.size());
        // A custom result code is used instead of RESULT_OK, so the caller has to compare against
        // exactly this value to read starred_count.
        setResult(29122022, data);
        super.onBackPressed();
    }


    /**
     * Dispatches on the action string sent by the action-mode callback. Most branches finish the
     * action mode themselves. In the delete branch the dialog decides: choosing cancel leaves the
     * selection active.
     */
    @Override
    public void onStringAction(String action, ActionMode actionMode) {
        if (action.equals("DELETE_ACTION")) {
            final User loggedUser = ChatManager.getInstance().getLoggedUser();
            SQLiteDatabase db = ChatDatabase.getInstance(StarredMessageActivity.this).getWritableDatabase(loggedUser.getPassword());
            // These ids are captured here and used later inside the dialog lambda, so the lambda
            // acts on the selection as it was when the dialog was built.
            final List<String> selectedIds = messageAdapter.getSelectedIds();
            // 1: only "delete for me" is offered, 2: "delete for everyone" is offered too
            int deleteMode = 2;
            for (int i = 0; i < selectedIds.size(); i++) {
                String mid = selectedIds.get(i);
                Message message = messageAdapter.findMessageById(mid);
                if (message != null) {
                    // Once the mode has dropped to 1 this guard skips the remaining time and size
                    // checks, because they could not change the outcome.
                    if (deleteMode == 2) {
                        boolean isFifteenMinutesPassed = Clock.isFifteenMinutesPassed(message.getTimestamp());
                        Log.d("!!!", String.valueOf(isFifteenMinutesPassed));
                        if (isFifteenMinutesPassed) {
                            deleteMode = 1;
                        }
                        if (message.getSize() == 0) {
                            deleteMode = 1;
                        }
                    }
                }
            }


            // The positions in these arrays are what the click handler's which value refers to.
            // Index 0 and 1 are the same in both arrays, and index 2 exists only in mode 2, so
            // which == 2 can only be reached when every selected message passed the checks above.
            String[] deleteModeArray = null;
            if (deleteMode == 1) {
                deleteModeArray = new String[]{"BENDEN SİL", "İPTAL"};
            } else if (deleteMode == 2) {
                deleteModeArray = new String[]{"BENDEN SİL", "İPTAL", "HERKESTEN SİL"};
            }

            // A single selection gets a fixed title; with more, the count is put at the front, so
            // three selections give a title that starts with "3".
            String message = "Mesajı Sil";
            if (selectedIds.size() > 1) {
                message = selectedIds.size() + " mesaj silinsin mi?";
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(StarredMessageActivity.this,R.style.AppTheme_DeleteDialogStyle);
            alertDialog.setTitle(message);
            // Runs when an item is tapped. It reuses the db handle opened above and the
            // selectedIds list captured before the dialog was shown.
            alertDialog.setItems(deleteModeArray, (dialog, which) -> {

                // Delete for me: each found message is removed from the local database, open
                // conversation handlers are told about it, it is removed from the adapter, and the
                // conversation summary is repaired if it pointed at the message.
                if (which == 0) {
                    for (int i = 0; i < selectedIds.size(); i++) {
                        String mid = selectedIds.get(i);
                        Message message1 = messageAdapter.findMessageById(mid);
                        if (message1 != null) {
                            // Clears the cached recipient so that resolveRecipient returns null,
                            // instead of an earlier result, when it cannot resolve this message's
                            // group.
                            this.recipient = null;
                            // Handlers are notified only when the database reports at least one
                            // row deleted. The adapter removal further down runs whether or not
                            // that happened.
                            int result = ChatDatabase.getInstance(StarredMessageActivity.this).deleteMessage(db, mid);
                            if (result > 0) {

                                User recipient = resolveRecipient(message1);
                                // For group messages, the handler is only looked up when the
                                // recipient resolved and the message factory still knows the
                                // group. Direct messages skip that check. Both paths catch any
                                // exception and only print it.
                                if (message1.getChannelType().equals("group")) {
                                    if (recipient != null && ChatManager.getInstance().getMessageFactory().getGroup(recipient.getEmail()) != null) {
                                        try {
                                            Message gvMessage = ChatManager.getInstance().getConversationHandler(recipient).getMessageById(mid);
                                            if (gvMessage != null) {
                                                // Passes the handler's own copy of the message,
                                                // found by id, to onMessageRemoved, rather than the
                                                // starred list's copy.
                                                ChatManager.getInstance().getConversationHandler(recipient).getMessageListener().onMessageRemoved(gvMessage);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        Message uevMessage = ChatManager.getInstance().getConversationHandler(recipient).getMessageById(mid);
                                        if (uevMessage != null)
                                            ChatManager.getInstance().getConversationHandler(recipient).getMessageListener().onMessageRemoved(uevMessage);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }



                            // After the adapter's own removal, the list returned by getMessages()
                            // is also trimmed at the position indexOfInMessages gives for the id.
                            // This is skipped when that list is null or empty.
                            messageAdapter.removeMessage(message1);
                            List<Message> filteredList = messageAdapter.getMessages();

                            if (filteredList != null && filteredList.size() > 0) {
                                int index = messageAdapter.indexOfInMessages(message1.getId());
                                filteredList.remove(index);
                            }

                            // A full refresh is used because the positions after the removed item
                            // have shifted.
                            messageAdapter.notifyDataSetChanged();


                            // If the conversation summary's source name equals the deleted message
                            // id, the summary was showing this message. It is then overwritten
                            // field by field from the newest remaining message in the database.
                            User sah = resolveRecipient(message1);
                            Conversation sahGroupItem = sah == null ? null : ChatManager.getInstance().getGroupHandler().findConversation(sah.getEmail());
                            if (sahGroupItem != null && sahGroupItem.getSourceName().equals(message1.getId())) {
                                // A null result leaves the summary untouched; the code only
                                // repairs it when another message exists to take its place.
                                Conversation lastMessage = ChatDatabase.getInstance(StarredMessageActivity.this).getLastMessage(db, sah.getEmail());
                                if (lastMessage != null) {

                                    sahGroupItem.setSourceName(lastMessage.getSourceName());
                                    sahGroupItem.setTimestamp(lastMessage.getTimestamp());
                                    sahGroupItem.setLastMessageText(lastMessage.getLastMessageText());
                                    sahGroupItem.setMessageType(lastMessage.getMessageType());
                                    sahGroupItem.setStatus(lastMessage.getStatus());
                                    sahGroupItem.setPriority(lastMessage.getPriority());
                                    sahGroupItem.setSourceId(lastMessage.getSourceId());

                                    // The repaired summary is written back to the database first,
                                    // and the conversations listener is notified afterwards with
                                    // the same object.
                                    ChatDatabase.getInstance(StarredMessageActivity.this).updateConversation(db, lastMessage);

                                    ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(lastMessage, "from_service");

                                }
                            }


                        }
                    }
                    // The count in the toast comes from the selection size, so it includes ids
                    // whose messages were not found in the adapter.
                    String resultString = "Mesaj silindi";
                    if (selectedIds.size() > 1) {
                        resultString = selectedIds.size() + " mesaj silindi";
                    }

                    Toast toast = Toast.makeText(getApplicationContext(), resultString, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                    // Finishing the action mode here clears the selection UI after the local
                    // delete. The cancel branch below does nothing, so the selection stays active.
                    actionMode.finish();


                } else if (which == 1) {
                    //intention of cancelling operation
                } else if (which == 2) {
                    // Delete for everyone: found messages are gathered first, their distinct
                    // recipients are collected, they are removed from the adapter's lists, and
                    // then one server delete is requested per recipient.
                    List<Message> localDeletedList = new ArrayList<>();
                    List<User> recipientList = new ArrayList<>();
                    for (int i = 0; i < selectedIds.size(); i++) {
                        String mid = selectedIds.get(i);
                        Message message1 = messageAdapter.findMessageById(mid);
                        if (message1 != null) {
                            localDeletedList.add(message1);
                        }
                    }

                    for (Message message1 : localDeletedList) {
                        User recipient = resolveRecipient(message1);
                        // Removes duplicate recipients using List.contains, which relies on User
                        // equality. Example: five messages from two chats lead to two
                        // deleteMessagesForAll calls. Each of those calls still receives the full
                        // selectedIds list.
                        if (!recipientList.contains(recipient)) {
                            recipientList.add(recipient);
                        }

                        // The same index-based removal as in the delete-for-me branch, repeated
                        // for each message before the server calls are made.
                        List<Message> filteredList = messageAdapter.getMessages();
                        if (filteredList != null && filteredList.size() > 0) {
                            int index = messageAdapter.indexOfInMessages(message1.getId());
                            filteredList.remove(index);
                        }

                        messageAdapter.notifyDataSetChanged();
                    }

                    for (User account : recipientList) {

                        ChatManager.getInstance().deleteMessagesForAll(account, selectedIds, null);


                    }

                    // The adapter's own removal runs after the server requests have been issued,
                    // with the list of messages that were found in the adapter.
                    messageAdapter.removeMessages(localDeletedList);
                    actionMode.finish();

                }
            });
            alertDialog.show();

        } else if (action.equals("FORWARD_ACTION")) {

            List<String> selectedIds = messageAdapter.getSelectedIds();
            actionMode.finish();
            // Copied into an ArrayList because Intent.putExtra accepts it as a Serializable, which
            // a plain List is not.
            ArrayList<String> mIdList = new ArrayList<String>(selectedIds);
            Intent forwardIntent = new Intent(StarredMessageActivity.this, ForwardActivity.class);
            forwardIntent.putExtra("FORWARDED_MESSAGE_IDS_BUNDLE_RECIPIENT", mIdList);
            // ForwardActivity's result comes back to onActivityResult under forwardRequestCode,
            // along with the chosen message ids and recipient list.
            startActivityForResult(forwardIntent, forwardRequestCode);

        } else if (action.equals("INFO_ACTION")) {

            // Uses only the first selected id, so a selection must exist; get(0) on an empty list
            // would throw.
            String mid = messageAdapter.getSelectedIds().get(0);
            Message message = messageAdapter.findMessageById(mid);
            if (message != null) {
                User recipient = resolveRecipient(message);
                Intent messageInfoIntent = new Intent(StarredMessageActivity.this, MessageInfoActivity.class);
                messageInfoIntent.putExtra("mid", mid);
                messageInfoIntent.putExtra("channelType", message.getChannelType());
                // The resolved User is passed as an extra; it may be null when a group message's
                // group is not known to the message factory.
                messageInfoIntent.putExtra("BUNDLE_RECIPIENT", recipient);
                startActivity(messageInfoIntent);
            }
            actionMode.finish();

        } else if (action.equals("EDIT_ACTION")) {

            // Opens FromOutsideActivity in EDIT_TEXT mode. The message's getMimeType() value is
            // passed as the data, together with the resolved recipient's email, so
            // resolveRecipient must return non-null here.
            String mid = messageAdapter.getSelectedIds().get(0);
            Message message = messageAdapter.findMessageById(mid);
            if (message != null) {
                User recipient = resolveRecipient(message);
                Intent fromOutsideIntent = new Intent(StarredMessageActivity.this, FromOutsideActivity.class);
                fromOutsideIntent.putExtra("sharedParam", "EDIT_TEXT");
                fromOutsideIntent.putExtra("sharedData", message.getMimeType());
                fromOutsideIntent.putExtra("recipient_email", recipient.getEmail());
                startActivity(fromOutsideIntent);
            }
            actionMode.finish();

        } else if (action.equals("SHARE_ACTION")) {
            // Sharing acts only on a single selection. With zero or several selections the branch
            // just finishes the action mode.
            List<String> selectedIds = messageAdapter.getSelectedIds();

            if (selectedIds.size() == 1) {

                String mid = selectedIds.get(0);
                Message message = messageAdapter.findMessageById(mid);
                if (message != null) {
                    User recipient = resolveRecipient(message);
                    List<Message> messages = new ArrayList<>();
                    messages.add(message);
                    // The share intent is built only after the permission check succeeds. A null
                    // intent means createShareIntent has already shown its own toast.
                    ChatManager.getInstance().checkSharePermissions(messages, new ChatManager.ShareFileCallback() {
                        @Override
                        public void onSuccess() {
                            Intent sendIntent = createShareIntent(message, recipient);
                            if (sendIntent != null) {
                                startActivity(sendIntent);
                            }
                        }

                        @Override
                        public void onError(Exception exception, Message failedMessage) {
                            // An UnknownHostException is shown as a connectivity problem. Any
                            // other error is treated as a refusal, and the toast is chosen by
                            // whether the message is direct or group.
                            if (exception instanceof UnknownHostException) {
                                Toast.makeText(StarredMessageActivity.this, "Lütfen internet bağlantınızı kontrol ediniz !", Toast.LENGTH_LONG).show();
                            } else {
                                if (message.getChannelType().equals("direct")) {
                                    Toast.makeText(StarredMessageActivity.this, "Mesaj sahibi tarafından mesajların paylaşılmasına izin verilmemiştir.", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(StarredMessageActivity.this, "Grup yöneticisi tarafından mesajların paylaşılmasına izin verilmemiştir.", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                }
            }
            // Called straight after the permission check has been started, without waiting for
            // either callback.
            actionMode.finish();
        } else if (action.equals("UNSTAR_ACTION")) {

            // Unstar: for each selected id, the activity's messages list is scanned, the database
            // starred flag is set to 0, and on success the open conversation handler's copy is
            // updated and the message is queued for removal from the adapter.
            List<String> selectedIds = messageAdapter.getSelectedIds();
            List<Message> removedList = new ArrayList<>();
            User loggedUser = ChatManager.getInstance().getLoggedUser();
            SQLiteDatabase db = ChatDatabase.getInstance(StarredMessageActivity.this).getWritableDatabase(loggedUser.getPassword());
            for (int i = 0; i < selectedIds.size(); i++) {
                String mid = selectedIds.get(i);
                for (Message message : messages) {
                    if (message.getId().equals(mid)) {
                        // updateStarred returns the number of rows changed. Only a positive count
                        // leads to the handlers being notified and the message being removed from
                        // this list.
                        int result = ChatDatabase.getInstance(StarredMessageActivity.this).updateStarred(db, mid, 0);
                        if (result > 0) {
                            User recipient = resolveRecipient(message);
                            if (message.getChannelType().equals("group")) {
                                // recipient.getEmail() is called without a null check, so group
                                // messages reaching this point must have resolved to a User.
                                if (ChatManager.getInstance().getMessageFactory().getGroup(recipient.getEmail()) != null) {
                                    try {
                                        Message gvMessage = ChatManager.getInstance().getConversationHandler(recipient).getMessageById(mid);
                                        if (gvMessage != null) {
                                            // The handler's copy has its error code set to 0
                                            // before onMessageUpdated is called with an empty tag,
                                            // so the chat view receives an updated object.
                                            gvMessage.setErrorCode(0);
                                            ChatManager.getInstance().getConversationHandler(recipient).getMessageListener().onMessageUpdated(gvMessage, "");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    Message uevMessage = ChatManager.getInstance().getConversationHandler(recipient).getMessageById(mid);
                                    if (uevMessage != null) {
                                        uevMessage.setErrorCode(0);
                                        ChatManager.getInstance().getConversationHandler(recipient).getMessageListener().onMessageUpdated(uevMessage, "");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            removedList.add(message);
                        }
                    }
                }
            }

            // Adapter removal is skipped entirely when no database update succeeded.
            if (removedList.size() > 0) {
                messageAdapter.removeMessages(removedList);
            }


            actionMode.finish();
        } else if (action.equals("COPY_ACTION")) {

            // Copy: selected messages found in the adapter are collected, and missing ids are
            // skipped. The single and multiple branches produce the same list.
            List<String> selectedIds = messageAdapter.getSelectedIds();
            List<Message> messagesToCopy = new ArrayList<>();

            if (selectedIds.size() == 1) {
                String mid = selectedIds.get(0);
                Message message = messageAdapter.findMessageById(mid);
                if (message != null) {
                    messagesToCopy.add(message);
                }

            } else if (selectedIds.size() > 1) {

                for (int i = 0; i < selectedIds.size(); i++) {
                    String mid = selectedIds.get(i);
                    Message message = messageAdapter.findMessageById(mid);
                    if (message != null) {
                        messagesToCopy.add(message);
                    }
                }

            }


            // Copying goes through the same permission check as sharing, so a refused message
            // blocks the copy for the whole selection.
            ChatManager.getInstance().checkSharePermissions(messagesToCopy, new ChatManager.ShareFileCallback() {
                @Override
                public void onSuccess() {

                    // A single message copies its raw getMimeType() value. Several messages are
                    // copied as one formatted block, described below.
                    if (messagesToCopy.size() == 1) {
                        Message message = messagesToCopy.get(0);
                        String text = message.getMimeType();
                        copyToClipboard(text);
                        Toast.makeText(getApplicationContext(), "Mesaj kopyalandı.", Toast.LENGTH_SHORT).show();


                        String recipient;
                        // With getSize() equal to 1 the recipient field is used, otherwise the
                        // sender. For direct chats this value becomes the channel id; for groups
                        // getLocation() is used instead.
                        if (message.getSize() == 1) {
                            recipient = message.getRecipient();
                        } else {
                            recipient = message.getSender();
                        }
                        String sender = message.getSender();
                        String channelIdOrNumber;

                        if (message.getChannelType().equals("direct")) {
                            channelIdOrNumber = recipient;
                        } else {
                            channelIdOrNumber = message.getLocation();
                        }
                        String eventType = message.getType();
                        String isThumbnailAvaliable = StringUtils.isNotEmpty(message.getThumbnailUrl()) ? "true" : "false";
                        // This counts characters, not bytes: a text of "hello" gives "5". It stays
                        // 0 when the text is empty or null.
                        int byteDataSize = 0;
                        if (StringUtils.isNotEmpty(message.getMimeType())) {
                            byteDataSize = message.getMimeType().length();
                        }
                        String duration = String.valueOf(message.getDuration());
                        String tag = StringUtils.isNotEmpty(message.getSubject()) ? message.getSubject() : "";
                        String dataType = "text";

                        // The constructor arguments are positional strings, so their order has to
                        // match SharedFileInfo's parameter order exactly; dataType is always
                        // "text" here.
                        SharedFileInfo sharedFileInfo = new SharedFileInfo(sender, channelIdOrNumber, eventType, isThumbnailAvaliable, String.valueOf(byteDataSize), duration, tag, dataType);
                        // The success result is ignored. Only an UnknownHostException stores the
                        // entry in the share logs kept in Preferences; any other error is dropped.
                        ChatManager.getInstance().sendSharedFile(sharedFileInfo, new ChatManager.SharedFileCallback() {
                            @Override
                            public void onSuccess(SharedFileInfo sharedFileInfo) {

                            }

                            @Override
                            public void onError(Exception exception) {

                                if (exception instanceof UnknownHostException) {
                                    Log.d("!!!", "internet yok: " + exception.getMessage());

                                    // A read-modify-write of the whole stored list, which appends
                                    // this one entry.
                                    ArrayList<SharedFileInfo> sharedFileInfos = Preferences.getShareLogs(StarredMessageActivity.this);
                                    sharedFileInfos.add(sharedFileInfo);

                                    Preferences.saveShareLogs(StarredMessageActivity.this, sharedFileInfos);
                                }

                            }
                        });
                    } else if (messagesToCopy.size() > 1) {

                        // Builds one line per message in the form "[dd.MM.yyyy HH:mm] sender:
                        // text", with the platform line separator between lines and none after the
                        // last, in the order of the selection.
                        StringBuilder contentBuilder = new StringBuilder();
                        for (int i = 0; i < selectedIds.size(); i++) {
                            String mid = selectedIds.get(i);
                            Message message = messageAdapter.findMessageById(mid);
                            if (message == null) {
                                continue;
                            }
                            String date = Clock.formatDate(message.getTimestamp(), "dd.MM.yyyy HH:mm");
                            String sender = "";
                            // With getSize() equal to 0 the stored sender full name is shown. With
                            // 1 the logged-in user's screen name is shown, or their email when the
                            // screen name is null. Any other value leaves the name empty.
                            if (message.getSize() == 0) {
                                sender = message.getSenderFullname();
                            } else if (message.getSize() == 1) {
                                User sah = ChatManager.getInstance().getLoggedUser();
                                if (sah.getScreenName() != null) {
                                    sender = sah.getScreenName();
                                } else {
                                    sender = sah.getEmail();
                                }
                            }

                            String dataText = message.getMimeType();
                            // The separator is added before every entry except the first, which is
                            // why nothing trails the final line.
                            if (contentBuilder.length() != 0) {
                                contentBuilder.append(System.getProperty("line.separator"));
                            }

                            contentBuilder.append("[")
                                    .append(date)
                                    .append("]")
                                    .append(" ")
                                    .append(sender)
                                    .append(": ")
                                    .append(dataText);
                        }

                        copyToClipboard(contentBuilder.toString());
                        // The toast count is the selection size, even when some ids were skipped
                        // as missing.
                        Toast.makeText(getApplicationContext(), selectedIds.size() + " mesaj kopyalandı.", Toast.LENGTH_SHORT).show();

                        // Sends one share-log entry per copied message, with the same field rules
                        // and offline fallback as the single-message case.
                        for (int i = 0; i < selectedIds.size(); i++) {
                            String mid = selectedIds.get(i);
                            Message message = messageAdapter.findMessageById(mid);
                            if (message == null) {
                                continue;
                            }

                            String recipient;
                            if (message.getSize() == 1) {
                                recipient = message.getRecipient();
                            } else {
                                recipient = message.getSender();
                            }
                            String sender = message.getSender();
                            String channelIdOrNumber;

                            if (message.getChannelType().equals("direct")) {
                                channelIdOrNumber = recipient;
                            } else {
                                channelIdOrNumber = message.getLocation();
                            }
                            String eventType = message.getType();
                            String isThumbnailAvaliable = StringUtils.isNotEmpty(message.getThumbnailUrl()) ? "true" : "false";
                            int byteDataSize = 0;
                            if (StringUtils.isNotEmpty(message.getMimeType())) {
                                byteDataSize = message.getMimeType().length();
                            }
                            String duration = String.valueOf(message.getDuration());
                            String tag = StringUtils.isNotEmpty(message.getSubject()) ? message.getSubject() : "";
                            String dataType = "text";

                            SharedFileInfo sharedFileInfo = new SharedFileInfo(sender, channelIdOrNumber, eventType, isThumbnailAvaliable, String.valueOf(byteDataSize), duration, tag, dataType);
                            ChatManager.getInstance().sendSharedFile(sharedFileInfo, new ChatManager.SharedFileCallback() {
                                @Override
                                public void onSuccess(SharedFileInfo sharedFileInfo) {

                                }

                                @Override
                                public void onError(Exception exception) {
                                    if (exception instanceof UnknownHostException) {
                                        Log.d("!!!", "internet yok: " + exception.getMessage());

                                        ArrayList<SharedFileInfo> sharedFileInfos = Preferences.getShareLogs(StarredMessageActivity.this);
                                        sharedFileInfos.add(sharedFileInfo);

                                        Preferences.saveShareLogs(StarredMessageActivity.this, sharedFileInfos);
                                    }
                                }
                            });
                        }
                    }
                }


                // The message argument is the one that failed the check, and its channel type
                // chooses between the direct and group refusal texts.
                @Override
                public void onError(Exception exception, Message message) {
                    if (exception instanceof UnknownHostException) {
                        Toast.makeText(StarredMessageActivity.this, "Lütfen internet bağlantınızı kontrol ediniz !", Toast.LENGTH_LONG).show();
                    } else {
                        if (message.getChannelType().equals("direct")) {
                            Toast.makeText(StarredMessageActivity.this, "Mesaj sahibi tarafından mesajların paylaşılmasına/kopyalanmasına izin verilmemiştir.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(StarredMessageActivity.this, "Grup yöneticisi tarafından mesajların paylaşılmasına/kopyalanmasına izin verilmemiştir.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });


            // Like sharing, this finishes the action mode right away while the permission check
            // may still be running.
            actionMode.finish();
            Log.d("!!!", "" + selectedIds);
        }

    }


    /**
     * Builds an ACTION_SEND intent for one message, wrapped in a chooser that reports the chosen
     * target back to ShareSendReceiver. It returns null, after showing a toast, when a media
     * message cannot be exported.
     */
    private Intent createShareIntent(Message selectedMessage, User selectedRecipient) {
        String sendData;
        String mime;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        Uri uri;
        if (selectedMessage.isMediaMessage()) {

            // Only a retry count of exactly 1 allows a media message to be shared; any other value
            // stops here with a toast.
            if (selectedMessage.getRetryCount() != 1) {
                Toast.makeText(getApplicationContext(), "İndirme / Yükleme işlemindeki dosya paylaşılamaz !", Toast.LENGTH_SHORT).show();
                return null;
            }

            File file = null;
            try {
                // The export writes the message content to a file. An IOException is printed and
                // leaves the file null, which is then handled by the null check below.
                file = FileUtils.exportDocumentToFile(selectedMessage, getApplicationContext());
                if (file != null) {
                    // deleteOnExit only registers the file for removal when the VM terminates; it
                    // is not removed once sharing finishes.
                    file.deleteOnExit(); // on exit of application
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (file == null) {
                Toast.makeText(getApplicationContext(), "Dosya paylaşma sırasında hata", Toast.LENGTH_SHORT).show();
                return null;
            } else {
                mime = FileUtils.getMimeTypeOfFile(file);
                // FileProvider turns the file into a content URI. The authority string must match
                // a provider declared in the manifest, or getUriForFile throws.
                uri = FileProvider.getUriForFile(getApplicationContext(), "com.melvarex.dev.provider", file);

                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                intent.setType(mime);
            }
        } else {
            // A non-media message that is not of type text gets neither an extra nor a MIME type,
            // and the intent is still returned.
            if (selectedMessage.getType().equals("text")) {
                sendData = selectedMessage.getMimeType();
                intent.putExtra(Intent.EXTRA_TEXT, sendData);
                intent.setType("text/plain");
            }
            uri = null;
        }

        // The receiver intent carries the message id and recipient email so that the broadcast
        // fired after a target is picked can tell which message was shared. selectedRecipient must
        // be non-null.
        Intent receiver = new Intent(this, ShareSendReceiver.class);
        receiver.putExtra("mid", selectedMessage.getId());
        receiver.putExtra("recipient_email", selectedRecipient.getEmail());

        // Request code 0 with FLAG_UPDATE_CURRENT means each new share replaces the extras of the
        // previous pending intent. FLAG_MUTABLE is needed because the system adds the chosen
        // component to it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, receiver, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);


        // The createChooser overload that takes an IntentSender exists only from API 22. On older
        // versions the plain send intent is returned, and no receiver callback takes place.
        if (Build.VERSION.SDK_INT >= 22) {
            intent = Intent.createChooser(intent, null, pendingIntent.getIntentSender());
        }
        // For file shares, every package that resolves the intent is granted read and write access
        // to the content URI, so the chosen app can open it.
        if (uri != null) {
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }

        return intent;

    }

    /**
     * Puts the text on the system clipboard as a plain-text clip labelled "text", replacing
     * whatever was there.
     */
    private void copyToClipboard(String clipboardData) {

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", clipboardData);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Given to the adapter in setupAdapter. Clicked text is passed on to the app-wide click
     * listener in ChatActions when one is set; otherwise it is only logged.
     */
    public LinkClickListener onMessageClickListener = new LinkClickListener() {
        @Override
        public void onStringResult(String clickedText) {
            Log.d(TAG, "onMessageClickListener.onRepliedMessageClick");
            Log.d(TAG, "text: " + clickedText);

            if (ChatActions.getInstance().getMessageClickListener() != null) {
                ChatActions.getInstance().getMessageClickListener().onStringResult(clickedText);
            } else {
                Log.d(TAG, "Chat.Configuration.getMessageClickListener() == null");
            }
        }
    };

    /**
     * With a recipientId, an id containing "@" becomes the found user or a new UserAccount of that
     * id, and another id becomes UserAccount(id, id) when the group exists. Without one, direct
     * messages resolve by conversation id the same way and group messages by location. Example:
     * group "team1" unknown to the factory leaves the field unchanged.
     */
    private User resolveRecipient(Message message) {
        if (this.recipientId != null) {
            if (this.recipientId.contains("@")) {
                this.recipient = ChatManager.getInstance().getMessageSender().findUser(this.recipientId);
                if (this.recipient == null) {
                    this.recipient = new UserAccount(this.recipientId);
                }
            } else {
                if (ChatManager.getInstance().getMessageFactory().getGroup(recipientId) != null) {
                    this.recipient = new UserAccount(recipientId, recipientId);
                }
            }
        } else {
            if (message.isDirect()) {
                this.recipient = ChatManager.getInstance().getMessageSender().findUser(message.getConversationId());
                if (this.recipient == null) {
                    this.recipient = new UserAccount(message.getConversationId());
                }
            } else {
                if (ChatManager.getInstance().getMessageFactory().getGroup(message.getLocation()) != null) {
                    this.recipient = new UserAccount(message.getLocation(), message.getLocation());
                }
            }
        }
        // Returns the field, not a local variable, so a call that assigns nothing returns whatever
        // the previous call, or the delete handler's reset, left there.
        return recipient;
    }

    /**
     * Shows the list for a positive count and the empty-state layout for zero or a negative value;
     * exactly one of the two is visible after each call.
     */
    private void updateEmptyState(int size) {
        if (size > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noStarredMessageLayout.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noStarredMessageLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter's index is treated as a count, so a value of 0 switches the screen to the empty
     * state.
     */
    @Override
    public void onIndexSelected(int index) {
        updateEmptyState(index);
    }

    /**
     * Inflates a menu with a search item and wires its SearchView to the adapter's filter on both
     * text change and submit. The max width is raised so the expanded field fills the toolbar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_header_contact_list_fragment, menu);

        MenuItem searchViewItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchViewItem.getActionView();
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if (messageAdapter != null) {
                    messageAdapter.getFilter().filter(query);
                }
                // Returning false lets SearchView carry out its default action as well; the
                // filtering has already been started above.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (messageAdapter != null) {
                    messageAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles only successful results from ForwardActivity. For each forwarded id that is still in
     * the adapter, it chooses a path by message type: text, contact and location are forwarded
     * directly, and other types go through a file path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == forwardRequestCode && resultCode == Activity.RESULT_OK) {
            User loggedUser = ChatManager.getInstance().getLoggedUser();
            // Both lists are read back as Serializable extras, so the result intent must be
            // non-null and must carry both keys.
            ArrayList<String> midList = (ArrayList<String>) data.getExtras().getSerializable("_INTENT_GET_FORWARDED_MESSAGE_IDS");
            ArrayList<String> recipientList = (ArrayList<String>) data.getExtras().getSerializable("_INTENT_GET_FORWARDED_USER_LIST");
            User recipient = ChatManager.getInstance().getLoggedUser();
            // The database is opened with the logged-in user's password. It is only used by the
            // file branch, for the temp-forward lookup and byte reads.
            SQLiteDatabase db = ChatDatabase.getInstance(StarredMessageActivity.this).getWritableDatabase(recipient.getPassword());
            for (int i = 0; i < midList.size(); i++) {
                String mid = midList.get(i);
                Message message = messageAdapter.findMessageById(mid);

                if (message != null) {

                    // Text and contact messages are forwarded without any upload. Ready and failed
                    // results are posted to the UI thread before ChatActions or a conversation
                    // listener is called.
                    if (message.getType().equals("text") || message.getType().equals("contact")) {

                        ChatManager.getInstance().forwardMessages(message, recipientList, loggedUser, new ChatManager.MessageCallback() {
                            @Override
                            public void onMessageReady(Message message) {
                                if (message != null) {
                                    StarredMessageActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatActions.getInstance().onMessageForwarded(message);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onUsers(User[] accounts) {
                                if (recipientList.size() == 1) {
                                    // The return value is not used, so this call only refreshes
                                    // the cached recipient field.
                                    resolveRecipient(message);

                                    // With a single recipient the matching chat is opened: an id
                                    // containing "@" opens a direct chat and any other id opens a
                                    // group chat, each through a UserAccount whose email is set to
                                    // that id.
                                    if (recipientList.get(0).contains("@")) {
                                        User account = new UserAccount();
                                        account.setEmail(recipientList.get(0));
                                        ChatActions.getInstance().openDirectChat(account);
                                    } else {
                                        User account = new UserAccount();
                                        account.setEmail(recipientList.get(0));
                                        ChatActions.getInstance().openGroupChat(account);
                                    }
                                }
                            }

                            @Override
                            public void onMessageFailed(Message message) {
                                StarredMessageActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The failed message is handed to the open conversation
                                        // handler keyed by its recipient, when one exists with a
                                        // listener, so it shows up in that chat.
                                        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(message.getRecipient());
                                        if (conversation != null && conversation.getMessageListener() != null) {
                                            conversation.getMessageListener().addMessage(message, "from_notification");
                                        }
                                    }
                                });
                            }
                        });


                    } else if (message.getType().equals("location")) {

                        ChatManager.getInstance().forwardMessages(message, recipientList, loggedUser, new ChatManager.MessageCallback() {
                            @Override
                            public void onMessageReady(Message message1) {
                                if (message1 != null) {
                                    StarredMessageActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ChatActions.getInstance().onMessageForwarded(message1);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onUsers(User[] accounts) {
                                if (recipientList.size() == 1) {
                                    resolveRecipient(message);

                                    if (recipientList.get(0).contains("@")) {
                                        User account = new UserAccount();
                                        account.setEmail(recipientList.get(0));
                                        ChatActions.getInstance().openDirectChat(account);
                                    } else {
                                        User account = new UserAccount();
                                        account.setEmail(recipientList.get(0));
                                        ChatActions.getInstance().openGroupChat(account);
                                    }
                                }
                            }

                            @Override
                            public void onMessageFailed(Message message1) {
                                StarredMessageActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(message1.getRecipient());
                                        if (conversation != null && conversation.getMessageListener() != null) {
                                            conversation.getMessageListener().addMessage(message1, "from_notification");
                                        }
                                    }
                                });
                            }
                        });

                    } else {
                        // Files: a temp-forward record whose tag holds a timestamp is looked up.
                        // If it exists and is not older than 5 days according to Clock, the
                        // earlier upload is reused. Example: a record from 3 days ago is reused,
                        // while one from 6 days ago sends the file through loadMessageBytes and a
                        // new upload.
                        NotificationContent messageFile = ChatDatabase.getInstance(StarredMessageActivity.this).getTempForwardedGroup(db, message.getId());

                        // Long.parseLong requires the tag to be numeric once it is non-empty; a
                        // non-numeric tag would throw here.
                        if (messageFile != null && StringUtils.isNotEmpty(messageFile.getTag()) && !Clock.isExpiredAfterDays(Long.parseLong(messageFile.getTag()), 5)) {
                            Toast.makeText(this, "Dosya gönderiliyor...", Toast.LENGTH_SHORT).show();

                            if (recipientList.size() == 1) {
                                resolveRecipient(message);

                                if (recipientList.get(0).contains("@")) {
                                    User account = new UserAccount();
                                    account.setEmail(recipientList.get(0));
                                    ChatActions.getInstance().openDirectChat(account);
                                } else {
                                    User account = new UserAccount();
                                    account.setEmail(recipientList.get(0));
                                    ChatActions.getInstance().openGroupChat(account);
                                }
                            }

                            // On the reuse path the stored bytes are read straight from the
                            // database, and the chat is opened before forwardMessage is called.
                            byte[] dataFile = ChatDatabase.getInstance(this).getFileBytesByMid(db, message.getId());
                            ChatManager.getInstance().getMessageFactory().forwardMessage(this, message, messageFile, recipientList, dataFile, new ChatManager.FileSendCallback() {
                                @Override
                                public void onMessageReady(Message message) {
                                    if (message != null) {
                                        StarredMessageActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ChatActions.getInstance().onMessageForwarded(message);
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onUsers(User[] accounts) {

                                }

                                @Override
                                public void onStatus(String elapsedTime) {

                                }

                                @Override
                                public void onFinished(ArrayList files) {
                                }
                            });

                        } else {

                            // No reusable upload exists: bytes are loaded (videos are compressed
                            // first), the progress dialog is prepared, and the file is uploaded
                            // with a fresh temp record. The forward happens in onFinished.
                            loadMessageBytes(db, message.getId(), message.getType(), new DownloadCallback() {
                                @Override
                                public void onSuccess(byte[] data) {
                                    ProgressDialog progressDailog = new ProgressDialog(StarredMessageActivity.this);
                                    progressDailog.setMessage(getString(R.string.dialog_encrypting));
                                    progressDailog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressDailog.setCancelable(false);

                                    // A new temp record keyed by the message id is created here
                                    // and later handed to forwardMessage together with the
                                    // uploaded data.
                                    NotificationContent messageFile = GroupManager.createTempMessage(message.getId());

                                    ChatManager.getInstance().uploadForwardedFile(message, messageFile, data, new ChatManager.FileSendCallback() {
                                        @Override
                                        public void onMessageReady(Message message) {
                                            if (message != null) {
                                                StarredMessageActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ChatActions.getInstance().onMessageForwarded(message);
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onFinished(ArrayList files) {
                                            // Passes this same callback object to forwardMessage,
                                            // so the forward's onMessageReady, onStatus and
                                            // onFinished events reach these methods too. The
                                            // dialog is dismissed and the chat opened afterwards.
                                            ChatManager.getInstance().getMessageFactory().forwardMessage(StarredMessageActivity.this, message, messageFile, recipientList, data, this);
                                            progressDailog.dismiss();

                                            if (recipientList.size() == 1) {
                                                resolveRecipient(message);

                                                if (recipientList.get(0).contains("@")) {
                                                    User account = new UserAccount();
                                                    account.setEmail(recipientList.get(0));
                                                    ChatActions.getInstance().openDirectChat(account);
                                                } else {
                                                    User account = new UserAccount();
                                                    account.setEmail(recipientList.get(0));
                                                    ChatActions.getInstance().openGroupChat(account);
                                                }
                                            }

                                        }

                                        // An upload failure dismisses the dialog and is reported
                                        // as a connectivity problem.
                                        @Override
                                        public void onFailed() {
                                            progressDailog.dismiss();
                                            Toast.makeText(StarredMessageActivity.this, "Lütfen internet bağlantınızı kontrol ediniz !", Toast.LENGTH_LONG).show();
                                        }

                                        @Override
                                        public void onStatus(String elapsedTime) {

                                            // Status strings: "crypto_started" shows the dialog,
                                            // "crypto_finished" switches its text to the upload
                                            // message, and anything else is parsed as a number and
                                            // truncated for the progress bar, so "42.7" gives 42.
                                            // A non-numeric value here would throw
                                            // NumberFormatException.
                                            if (elapsedTime.equals("crypto_started")) {

                                                progressDailog.show();

                                            } else if (elapsedTime.equals("crypto_finished")) {

                                                progressDailog.setMessage(getString(R.string.dialog_upload_text));

                                            } else {
                                                double time = Double.parseDouble(elapsedTime);
                                                progressDailog.setProgress((int) time);
                                            }

                                        }

                                        @Override
                                        public void onUsers(User[] accounts) {

                                        }
                                    });

                                }

                                // Raised by loadMessageBytes when the temp copy of a video cannot
                                // be made; the toast says the file is missing or has moved.
                                @Override
                                public void onError(final Exception exception) {
                                    Toast.makeText(StarredMessageActivity.this, "Dosya silinmiş ya da konumu değişmiş.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /**
     * Delivers a message's bytes to the callback. A video with a stored path is copied to a temp
     * file, compressed, and read back from the compressed file. Videos without a path, and all
     * other types, are read from the database and passed to onSuccess synchronously.
     */
    private void loadMessageBytes(SQLiteDatabase db, String messageId, String type, DownloadCallback callback) {

        if (type.equals("video")) {
            String path = ChatDatabase.getInstance(this).getFilePath(db, messageId);
            if (StringUtils.isNotEmpty(path)) {
                // Compression works on a temp copy rather than the stored path. A null copy is
                // reported through onError and nothing is compressed.
                final File file = FileUtils.copyToTempFile(this, path);
                if (file == null) {
                    callback.onError(new Exception("File not found"));
                } else {
                    VideoCompressor.compressVideo(this, file.getPath(), false, new VideoCompressor.CompressCallback() {
                        @Override
                        public void onCompressed(String compressedVideoPath) {

                            Uri uri = Uri.parse("file://" + compressedVideoPath);
                            byte[] data = FileUtils.readUriBytes(StarredMessageActivity.this, uri);
                            callback.onSuccess(data);

                            // Once the bytes have been handed over, only the temp copy made above
                            // is passed for deletion.
                            PhotoFileCreator.deleteFileFromUri(Uri.parse(file.getPath()));
                        }
                    });
                }
            } else {
                callback.onSuccess(ChatDatabase.getInstance(this).getFileBytesByMid(db, messageId));
            }
        } else {
            callback.onSuccess(ChatDatabase.getInstance(this).getFileBytesByMid(db, messageId));
        }
    }
}
