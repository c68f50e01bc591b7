/*
 * Shows a three-column grid of file messages for one direct conversation, for one group, or for
 * all file messages over a size threshold, chosen by intent extras, and lets the user sort them or
 * select some and delete them. onCreate binds the views, then loadFromIntent fills the toolbar and
 * reads messages from the password-opened database through loadRecipientFiles or loadLargeFiles,
 * both of which pass the list to showFiles to build the adapter. The delete action of the
 * adapter's action mode reaches onItemAction, which checks whether any selected file is shared by
 * other messages and opens showDeleteDialog. Confirming deletes the message rows, notifies any
 * loaded conversation and the conversation list, shrinks the grid and sets RESULT_OK. The
 * deleteAllChecked field carries the dialog checkbox state from its listener to the confirm
 * handler.
 */
package com.melvarex.dev.ui.settings;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.app.AlertDialog;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.ChatDatabase;
import app.chat.ChatGroup;
import app.chat.Conversation;
import app.chat.DeleteOnlyActionCallback;
import app.chat.FileGridAdapter;
import app.chat.GlideUtils;
import app.chat.GridSpacingItemDecoration;
import app.chat.ConversationMessagesHandler;
import app.chat.ItemActionListener;
import app.chat.Message;
import app.chat.SortBottomSheetFragment;
import app.chat.SortListener;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements ItemActionListener so the adapter's action mode reports menu actions to onItemAction,
 * and SortListener so the sort bottom sheet calls the four sort methods at the end.
 */
public class ManageStorageFileListActivity extends AppCompatActivity implements ItemActionListener, SortListener {

    private TextView titleView, subtitleView;
    private ImageView pictureView;
    private RecyclerView recyclerView;
    private View noFileView;
    private LinearLayout selectAllLayout;
    private CheckBox selectAllCheckBox;

    private FileGridAdapter adapter;
    /**
     * Set only by the checkbox in the multiple-file dialog, and reset to false after both confirm
     * and cancel so the next dialog starts unchecked.
     */
    private boolean deleteAllChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of the calls below matters: initViews binds the views that loadFromIntent
        // writes to, and showFiles, reached through loadFromIntent, creates the adapter that the
        // select-all listener uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_storage_file_list);
        initViews();
        loadFromIntent();
        setupSelectAllListener();
    }

    /**
     * Reads three extras: the channel type ("direct", "group" or "5mb"), a ready-made size string
     * shown as the subtitle, and the recipient id. With any other type the title stays unset and
     * no adapter is created.
     */
    private void loadFromIntent() {

        String type = getIntent().getStringExtra("BUNDLE_CHANNEL_TYPE");
        String size = getIntent().getStringExtra("size");
        String recipientId = getIntent().getStringExtra("BUNDLE_RECIPIENT_ID");

        subtitleView.setText(size);

        if (type.equals("direct")) {

            User recipientInfo = ChatManager.getInstance().getMessageSender().getAccount(recipientId);

            // When no account is found, a placeholder account built from the recipient id (used as
            // email and screen name, with an empty picture) keeps the title and picture code below
            // working.
            if (recipientInfo == null) {
                recipientInfo = new UserAccount();
                recipientInfo.setEmail(recipientId);
                recipientInfo.setScreenName(recipientId);
                recipientInfo.setProfilePictureBase64("");
            }

            // Uses the display name when present, otherwise the screen name.
            String conversationTitle = recipientInfo.getDisplayName() != null ? recipientInfo.getDisplayName() : recipientInfo.getScreenName();

            titleView.setText(conversationTitle);
            GlideUtils.loadImageRemoteCached(this, pictureView, recipientInfo.getPictureUrl(), false);

            loadRecipientFiles(recipientId);

        } else if (type.equals("group")) {

            // Get Conversation Info
            ChatGroup recipientInfo = ChatManager.getInstance().getMessageFactory().getGroup(recipientId);

            titleView.setText(recipientInfo.getName());
            GlideUtils.loadImageRemoteCached(this, pictureView, recipientInfo.getThumbnailUrl(), true);

            loadRecipientFiles(recipientId);

        } else if (type.equals("5mb")) {

            String conversationTitle = getString(R.string.manage_storage_larger_than_5_mb);
            titleView.setText(conversationTitle);

            // There is no single conversation here, so the toolbar picture is hidden.
            pictureView.setVisibility(View.GONE);

            loadLargeFiles();

        }
    }

    /**
     * Opens the database with the logged-in user's password and shows every file message stored
     * for the recipient id.
     */
    private void loadRecipientFiles(String recipientId) {
        // Get the logged-in user
        User accountInfo = ChatManager.getInstance().getLoggedUser();

        //-- Decrypt the database
        SQLiteDatabase databaseInstance = ChatDatabase.getInstance(this).getWritableDatabase(accountInfo.getPassword());

        showFiles(ChatDatabase.getInstance(this).getFilesByRecipient(databaseInstance, recipientId));
    }

    private void loadLargeFiles(){
        // Get the logged-in user
        User accountInfo = ChatManager.getInstance().getLoggedUser();

        //-- Decrypt the database
        SQLiteDatabase databaseInstance = ChatDatabase.getInstance(this).getWritableDatabase(accountInfo.getPassword());

        // The size threshold is passed to the query as the string "5000000".
        showFiles(ChatDatabase.getInstance(this).getFileMessagesOverSize(databaseInstance, "5000000"));
    }

    /**
     * Each call builds a fresh adapter and adds another item decoration, and it runs once per
     * onCreate. The action callback supplies the delete-only action menu, and the adapter also
     * receives selectAllCheckBox.
     */
    private void showFiles(List<Message> messages ) {
        DeleteOnlyActionCallback actionCallback = new DeleteOnlyActionCallback(R.menu.menu_activity_manage_storage_file_list_action, this);
        adapter = new FileGridAdapter(this, messages, actionCallback, selectAllCheckBox);
        // Stable ids must be set before setAdapter, because RecyclerView refuses the change once
        // the adapter has observers.
        adapter.setHasStableIds(true);
        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        int space = getResources().getDimensionPixelSize(R.dimen.manage_storage_grid_item_space);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(space));
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {

        Toolbar rootView = findViewById(R.id.toolbar);
        setSupportActionBar(rootView);
        // getSupportActionBar is not null here because the toolbar was installed on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Removes the gap between the up arrow and the title.
        rootView.setContentInsetStartWithNavigation(0);

        titleView = findViewById(R.id.toolbar_title);
        subtitleView = findViewById(R.id.toolbar_subtitle);

        pictureView = findViewById(R.id.toolbar_picture);

        recyclerView = findViewById(R.id.recycler_view);

        noFileView = findViewById(R.id.no_file);

        selectAllLayout = findViewById(R.id.select_all_items_layout);
        selectAllCheckBox = findViewById(R.id.select_all_items_checkbox);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_manage_storage_file_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The up arrow behaves like the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // The sort item opens the bottom sheet with this activity as its SortListener. The item is
        // still passed on to super, and super's result is returned.
        if (item.getItemId() == R.id.action_sort) {
            new SortBottomSheetFragment(this).show(getSupportFragmentManager(),
                    ManageStorageFileListActivity.class.getName());
        }

        return super.onOptionsItemSelected(item);
    }

    public void setupSelectAllListener() {
        selectAllCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the checkbox's selected state, which is separate from its checked state,
                // and then lets the adapter toggle selection of all items.
                selectAllCheckBox.setSelected(!selectAllCheckBox.isSelected());
                adapter.toggleSelectAll();
            }
        });
    }

    @Override
    public void onItemAction(int position, final ActionMode actionMode) {

        // Position 0 is the delete action, the only one handled here.
        if (position == 0) {

            adapter.getSelectedItems().size();

            // Get an array of selected files
            final List<Message> messages = adapter.getSelectedItems();

            // Get the logged-in user
            User accountInfo = ChatManager.getInstance().getLoggedUser();

            //-- Decrypt the database
            SQLiteDatabase databaseInstance = ChatDatabase.getInstance(this).getWritableDatabase(accountInfo.getPassword());


            // deleteOne stays true only if no selected file is used by more than one message. The
            // first shared file stops the scan: with three selected files where the second is
            // shared, the loop breaks at i = 1 and the multiple-file dialog is shown.
            boolean deleteOne = true;
            for (int i = 0; i < messages.size(); i++) {


                boolean isRepeat = ChatDatabase.getInstance(this).hasMultipleMessagesForFile(databaseInstance, messages.get(i).getFlags());

                if (isRepeat == true) {

                    deleteOne = false;
                    break;
                }
                Log.d("!!!", isRepeat + "");

            }

            showDeleteDialog(deleteOne, messages, actionMode);
        }
    }

    /**
     * isSingle picks the dialog: a plain title and message, or a title, an HTML message and a
     * checkbox that makes confirming delete every message of each selected file. deleteDialog is a
     * second dialog with a custom layout, shown while the deletion runs and dismissed when it
     * ends.
     */
    private void showDeleteDialog(boolean isSingle, List<Message> messages, ActionMode actionMode) {

        View deleteDialogView = getLayoutInflater().inflate(R.layout.dialog_custom_delete_media, null);
        final AlertDialog deleteDialog = new AlertDialog.Builder(this)
                .setView(deleteDialogView)
                .create();


        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        if (isSingle) {

            String title = getResources().getString(R.string.manage_storage_dialog_title_single);
            String message = getResources().getString(R.string.manage_storage_dialog_message_single);


            dialog.setTitle(title);
            dialog.setMessage(message);


        } else {

            // Only the checkbox of this inflated layout is used; its text is replaced below.
            View choiceView = getLayoutInflater().inflate(R.layout.fragment_mute_notifications_alert_dialog, null, false);

            String checkBoxText = getResources().getString(R.string.manage_storage_dialog_checkbox_text);

            CheckBox mCheckBox = choiceView.findViewById(R.id.checkbox);
            mCheckBox.setText(checkBoxText);
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Recorded in the field because the confirm handler reads it later.
                    deleteAllChecked = isChecked;
                }
            });

            dialog.setView(choiceView);


            String title = getResources().getString(R.string.manage_storage_dialog_title_multiple);
            String message = getResources().getString(R.string.manage_storage_dialog_message_multiple);

            dialog.setTitle(title);

            // The two-argument Html.fromHtml exists only from API 24 (N); older versions use the
            // deprecated one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dialog.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT));
            } else {
                //noinspection deprecation
                dialog.setMessage(Html.fromHtml(message));
            }
        }

        dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog1, int which) {

                // Closes the confirmation and shows the progress dialog before the work starts.
                dialog1.dismiss();

                deleteDialog.show();

                // Posting to the main looper runs the deletion in a later main-thread message
                // instead of inside this click callback, after the dialog calls above have been
                // queued.
                final Handler listDialogHandler = new Handler(Looper.getMainLooper());

                listDialogHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Get the logged-in user
                        User accountInfo = ChatManager.getInstance().getLoggedUser();

                        //-- Decrypt the database
                        SQLiteDatabase database = ChatDatabase.getInstance(ManageStorageFileListActivity.this).getWritableDatabase(accountInfo.getPassword());


                        // Only the multiple-file dialog has a checkbox that can set the flag, so
                        // the single-file dialog always deletes one by one.
                        if (isSingle || !deleteAllChecked) {

                            // Delete file one by one
                            ArrayList<String> fileIds = new ArrayList<>();


                            // This mode deletes only the selected message rows themselves, not
                            // other messages that use the same file.
                            for (int i = 0; i < messages.size(); i++) {


                                Message message = messages.get(i);

                                int messageDeleted = ChatDatabase.getInstance(ManageStorageFileListActivity.this).deleteMessage(database, message.getId());

                                fileIds.add(String.valueOf(message.getFlags()));

                                // The in-memory and list updates happen only when a row was
                                // actually deleted.
                                if (messageDeleted > 0) {

                                    String location_id;
                                    // Direct messages are keyed by conversation id and others by
                                    // location; the same key is used for the conversation map and
                                    // the group handler.
                                    if (message.getChannelType().equals("direct"))
                                        location_id = message.getConversationId();
                                    else
                                        location_id = message.getLocation();

                                    // Falls back to the deleted message when its conversation is
                                    // not loaded.
                                    Message msgLocal = message;

                                    // If the conversation is loaded, its in-memory copy of the
                                    // message is looked up and its listener told it was removed.
                                    // If the copy is not found, msgLocal becomes null and the list
                                    // update below is skipped.
                                    ConversationMessagesHandler convo = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(location_id);

                                    if (convo != null) {
                                        msgLocal = convo.getMessageById(message.getId());

                                        if (convo.getMessageListener() != null && msgLocal != null) {
                                            convo.getMessageListener().onMessageRemoved(msgLocal);
                                        }
                                    }


                                    // Update conversation list adapter
                                    Conversation localGroupItem = ChatManager.getInstance().getGroupHandler().getItem(location_id);

                                    // Only when the deleted message was the conversation's latest
                                    // one (its source name equals the message id) is the list item
                                    // refreshed from the newest message left in the database. Both
                                    // the in-memory item and the stored conversation are updated,
                                    // then the list listener is told.
                                    if (localGroupItem != null && msgLocal != null && localGroupItem.getSourceName().equals(msgLocal.getId())) {

                                        // Update database conversation list item
                                        //Get last message from that channel and update it
                                        Conversation groupItem = ChatDatabase.getInstance(ManageStorageFileListActivity.this).getLastMessage(database, location_id);

                                        if (groupItem != null) {
                                            localGroupItem.setMessageType(groupItem.getMessageType());
                                            localGroupItem.setLastMessageText(groupItem.getLastMessageText());
                                            localGroupItem.setSourceName(groupItem.getSourceName());
                                            localGroupItem.setTimestamp(groupItem.getTimestamp());

                                            // Update database conversation list item
                                            ChatDatabase.getInstance(ManageStorageFileListActivity.this).updateConversation(database, groupItem);

                                            ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(localGroupItem, "from_service");
                                        }
                                    }
                                }
                            }


                            // A returned count of zero switches the screen to its empty state: the
                            // no-file view is shown, the select-all row hidden and the subtitle
                            // set to "0 MB".
                            int itemCount = adapter.removeItems(messages);
                            if (itemCount == 0) {
                                noFileView.setVisibility(View.VISIBLE);
                                selectAllLayout.setVisibility(View.GONE);

                                if (subtitleView != null) {
                                    subtitleView.setText("0 MB");
                                }
                            }

                            // Lets the launching screen receive RESULT_OK when this activity
                            // finishes.
                            setResult(Activity.RESULT_OK);
                        } else if (!isSingle && deleteAllChecked) {

                            // Delete all
                            List<Message> allMessage = deduplicateFiles(messages);

                            // Collects the file id of each distinct file; the grid removal below
                            // goes by these ids.
                            ArrayList<String> fileIds = new ArrayList<>();


                            // For each distinct file, every message that uses its file id is
                            // fetched and deleted, whatever conversation it is in, so
                            // conversations other than the one shown in this grid are updated too.
                            for (int i = 0; i < allMessage.size(); i++) {


                                Message file = allMessage.get(i);

                                // Get all messages of this file info
                                List<Message> singleFileMsgs = ChatDatabase.getInstance(ManageStorageFileListActivity.this).getMessagesByFile(database, String.valueOf(file.getFlags()));

                                fileIds.add(String.valueOf(file.getFlags()));

                                for (int j = 0; j < singleFileMsgs.size(); j++) {

                                    Message message = singleFileMsgs.get(j);

                                    int messageDeleted = ChatDatabase.getInstance(ManageStorageFileListActivity.this).deleteMessage(database, message.getId());
                                    if (messageDeleted > 0) {

                                        String location_id;
                                        if (message.getChannelType().equals("direct"))
                                            location_id = message.getConversationId();
                                        else
                                            location_id = message.getLocation();

                                        // Same conversation and list update steps as in the
                                        // per-message branch, run for every deleted message of the
                                        // file.
                                        ConversationMessagesHandler convo = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(location_id);

                                        // Falls back to the deleted message when its conversation is not loaded
                                        Message msgLocal = message;

                                        if (convo != null) {
                                            msgLocal = convo.getMessageById(message.getId());

                                            if (convo.getMessageListener() != null && msgLocal != null) {
                                                convo.getMessageListener().onMessageRemoved(msgLocal);
                                            }
                                        }


                                        // Update conversation list adapter
                                        Conversation localGroupItem = ChatManager.getInstance().getGroupHandler().getItem(location_id);

                                        if (localGroupItem != null && msgLocal != null && localGroupItem.getSourceName().equals(msgLocal.getId())) {


                                            // Update database conversation list item
                                            //Get last message from that channel and update it
                                            Conversation groupItem = ChatDatabase.getInstance(ManageStorageFileListActivity.this).getLastMessage(database, location_id);

                                            if (groupItem != null) {
                                                localGroupItem.setMessageType(groupItem.getMessageType());
                                                localGroupItem.setLastMessageText(groupItem.getLastMessageText());
                                                localGroupItem.setSourceName(groupItem.getSourceName());
                                                localGroupItem.setTimestamp(groupItem.getTimestamp());

                                                // Update database conversation list item
                                                ChatDatabase.getInstance(ManageStorageFileListActivity.this).updateConversation(database, groupItem);

                                                ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(localGroupItem, "from_service");
                                            }

                                        }


                                    }
                                }
                            }

                            // Removal goes by file id rather than by the selected messages, and a
                            // returned count of zero switches to the same empty state as above.
                            int itemCount = adapter.removeItemsById(fileIds);
                            if (itemCount == 0) {

                                noFileView.setVisibility(View.VISIBLE);
                                selectAllLayout.setVisibility(View.GONE);

                                if (subtitleView != null) {
                                    subtitleView.setText("0 MB");
                                }

                            }

                            setResult(Activity.RESULT_OK);
                        }

                        // Runs after either branch, so the flag never carries over to the next
                        // deletion.
                        deleteAllChecked = false;
                        deleteDialog.dismiss();
                        // Ends the selection action mode once the deletion is done.
                        actionMode.finish();
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling also clears the flag and ends the action mode, leaving the database
                // unchanged.
                deleteAllChecked = false;
                actionMode.finish();
            }
        });
        dialog.show();
    }

    /**
     * Used before delete-all so that each file's messages are fetched and deleted once, using
     * getFlags as the file id.
     */
    public List<Message> deduplicateFiles(List<Message> messages) {


        // Keeps one message per file id
        Set<Message> set = new TreeSet<>(new Comparator<Message>() {
            @Override
            public int compare(Message o1, Message o2) {

                // Messages with equal getFlags compare as equal, and TreeSet does not add an
                // element that compares equal to one it already holds.
                if (o1.getFlags() == o2.getFlags()) {
                    return 0;
                }

                return 1;

            }
        });
        set.addAll(messages);

        // Copied into a list so the caller can walk it by index.
        return new ArrayList<>(set);
    }

    /**
     * Each sort choice from the bottom sheet is forwarded to one adapter sort method.
     */
    @Override
    public void onNewestSelected() {
        adapter.sortByNameDescending();
    }

    @Override
    public void onOldestSelected() {
        adapter.sortByNameAscending();
    }

    @Override
    public void onLargestSelected() {
        // Size sorts: largest selects descending order, smallest ascending.
        adapter.sortBySizeDescending();
    }

    @Override
    public void onSmallestSelected() {
        adapter.sortBySizeAscending();
    }
}
