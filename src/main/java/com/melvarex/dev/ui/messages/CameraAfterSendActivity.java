/*
 * Lets the user pick contacts from a contact list fragment, then sends one image, located by the
 * "path" Intent extra, to every picked recipient. Each contact tap toggles an entry in
 * selectedContacts and animates a bottom bar that holds the forward button and a comma-separated
 * list of names. Pressing the button compresses the image and builds one shared fileData map plus
 * a template Message. It then records a file id in the encrypted database and creates a pending
 * message for each recipient. Finally it resolves the recipients and starts one upload, whose
 * callbacks push status changes to open conversations and, when finished, forward each saved
 * message to its contact or group.
 */
package com.melvarex.dev.ui.messages;

import app.chat.ChatActions;
import app.chat.ChatException;
import app.chat.ChatGroup;
import app.chat.ChatManager;
import app.chat.ContactClickListener;
import app.chat.ConversationMessagesHandler;
import app.chat.Crypto;
import app.chat.DateHelper;
import app.chat.FileUtils;
import app.chat.GroupManager;
import app.chat.HeaderContactListFragment;
import app.chat.ImageCompressor;
import app.chat.ImageUtils;
import app.chat.Message;
import app.chat.ChatDatabase;
import app.chat.MessageListener;
import app.chat.NotificationContent;
import app.chat.SyncEventAdapter;
import app.chat.PhotoFileCreator;
import app.chat.User;
import app.chat.UserAccount;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvarex.dev.R;
import com.melvarex.dev.ui.tabs.YildizTabActivity;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Contact taps arrive through ContactClickListener, because onCreate hands this activity to the
 * fragment as its picker callback.
 */
public class CameraAfterSendActivity extends AppCompatActivity implements ContactClickListener {
    private HeaderContactListFragment contactsFragment;
    private RelativeLayout bottomLayer;
    private FloatingActionButton forwardButton;
    private TextView selectedContactsText;
    /**
     * Holds the picked User objects. Whether a contact is already present is decided by email in
     * containsContact, not by object identity.
     */
    ArrayList<User> selectedContacts;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_after_send);
        setupViews();
        selectedContacts = new ArrayList<>();
        contactsFragment = new HeaderContactListFragment();
        // The callback is set before the fragment is attached so that every tap reaches
        // onContactClicked.
        contactsFragment.setPickerCallback(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, contactsFragment).commit();
        // This relies on setupViews having run first, since setupViews fills forwardButton.
        setupForwardButton();

    }


    /**
     * Assigns the view fields that setupForwardButton and updateBottomBar use, so it must run
     * before either of them.
     */
    private void setupViews() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Kişileri Seç");

        bottomLayer = (RelativeLayout) findViewById(R.id.bottom_layer);
        forwardButton = (FloatingActionButton) findViewById(R.id.forward_button);
        selectedContactsText = (TextView) findViewById(R.id.bottom_selected_contacts);
    }


    private void setupForwardButton() {

        // Everything inside runs again on each tap and reads the selection as it stands at that
        // moment.
        forwardButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The image location is read from the launch Intent on every tap rather than kept
                // in a field.
                final Uri uri = Uri.parse(getIntent().getStringExtra("path"));

                // Recipient ids are the users' email values. Ids containing "@" are treated as
                // direct chats and all others as group ids, both here and in channelType below.
                ArrayList<String> selectedContactsJidList = new ArrayList<>();
                for (User selectedUser : selectedContacts) {
                    selectedContactsJidList.add(selectedUser.getEmail());
                }

                ImageCompressor.compress(getApplicationContext(), uri, new ImageCompressor.OnImageCompressedListener() {
                    @Override
                    public void onImageCompressed(Uri compressedUri) {


                        // With two or more recipients, the tab screen is started in a new task.
                        // With exactly one, that contact or group becomes the active chat. With
                        // none, neither happens, and the steps below still run over an empty list.
                        if (selectedContactsJidList.size() > 1) {

                            Intent a = new Intent(getApplicationContext(), YildizTabActivity.class);
                            a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(a);


                        } else if (selectedContactsJidList.size() == 1) {

                            User user = null;
                            String email = selectedContactsJidList.get(0);


                            // Recipients containing "@" are direct contacts, others are groups
                            if (email.contains("@")) {
                                // An address that findUser does not know still yields a
                                // UserAccount built from the address alone, so setActiveContact
                                // gets a user object either way.
                                user = ChatManager.getInstance().getMessageSender().findUser(email);
                                if (user == null) {
                                    user = new UserAccount(email);
                                }

                                ChatActions.getInstance().setActiveContact(user);
                            } else {
                                // The group id is passed as both constructor arguments.
                                UserAccount group = new UserAccount(email, email);
                                ChatActions.getInstance().setActiveGroup(group);
                            }

                        }

                        Message message = new Message();
                        message.setType("image");
                        // The whole compressed image is read into memory. These bytes serve as the
                        // upload payload, the thumbnail data and the source of both previews.
                        byte[] bytes = FileUtils.readUriBytes(CameraAfterSendActivity.this, compressedUri);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                        // Two previews are derived from the decoded bitmap: a blurred copy encoded
                        // to a Base64 string, and a JPEG scaled to fit within 300 by 300.
                        String blurHash = ImageUtils.encodeBitmapToBase64(ImageUtils.blurBitmap(bitmap, 0.1f, 7), 80);
                        byte[] imagePreviewBytes = ImageUtils.toJpegBytes(ImageUtils.scaleBitmapToFit(bitmap, 300, 300));

                        // The file is uploaded in parts of 256 KiB
                        int maxBufferSize = 256 * 1024;


                        String localFilePath = uri.getPath();
                        long fileSize = bytes.length;
                        byte[] fileBuffer = new byte[bytes.length];
                        int partitionSize = maxBufferSize;
                        byte[] thumbnailData = bytes;
                        // This is ceiling division. For example, a 600,000-byte image gives
                        // (600000 + 262143) / 262144 = 3 parts, and an empty image gives 0.
                        int partCount = (int) ((bytes.length + partitionSize - 1) / partitionSize);
                        String filename = "";
                        int numberOfPages = 0;

                        // The hash is taken from the content of the original uri's file, not
                        // from compressedUri.
                        String hash = Crypto.hashFile(localFilePath);

                        // fileData is one map shared by every createMessage call below, so all
                        // recipients get the same payload, preview, hash, file id and timestamp.
                        Map<String, Object> fileData = new HashMap<>();
                        fileData.put("file", bytes);
                        fileData.put("filename", filename);
                        fileData.put("blurred_base64", blurHash);
                        fileData.put("filesize", fileSize);
                        fileData.put("filepartitionsize", partitionSize);
                        fileData.put("partcount", partCount);
                        fileData.put("number_of_pages", numberOfPages);
                        fileData.put("imagepreview", imagePreviewBytes);
                        fileData.put("hash", hash);
                        fileData.put("__compresseduri", compressedUri);

                        // The template message carries the same values in its own fields: caption
                        // holds the blur string, duration the size, height the part size, width
                        // the part count, encryption key the preview bytes and subject the hash.
                        // resolveFileId below receives this message with these fields set.
                        message.setCaption(blurHash);
                        message.setUrl(filename);
                        message.setDuration(fileSize);
                        message.setHeight(partitionSize);
                        message.setWidth(partCount);
                        message.setPageCount(numberOfPages);
                        message.setEncryptionKey(imagePreviewBytes);
                        message.setSubject(hash);
                        message.setThumbnail(thumbnailData);




                        User loggedUser = ChatManager.getInstance().getLoggedUser();

                        ChatDatabase helper = ChatDatabase.getInstance(CameraAfterSendActivity.this);

                        // The database is opened with the logged-in user's password as its
                        // SQLCipher key. The same handle is used again in onFinished.
                        SQLiteDatabase database = helper.getWritableDatabase(loggedUser.getPassword());
                        int fileId = ChatDatabase.getInstance(CameraAfterSendActivity.this).resolveFileId(database, message);
                        Log.d("!!!", "" + fileId);
                        // timestamp and file_id are added only once the file id is known, so every
                        // per-recipient message created in the loop includes them.
                        fileData.put("timestamp", DateHelper.currentTimeMillis().longValue());
                        fileData.put("file_id", fileId);



                        ArrayList<Message> savedMessages = new ArrayList<>();
                        for (int i = 0; i < selectedContactsJidList.size(); i++) {

                            String channelType = selectedContactsJidList.get(i).contains("@") ? "direct" : "group";
                            // Each recipient gets its own message built from the shared fileData.
                            // Each one is kept in savedMessages so the upload callbacks can update
                            // it later.
                            Message newMessage = ChatManager.getInstance().createMessage(selectedContactsJidList.get(i), "image", null, "", channelType, fileData, null);
                            savedMessages.add(newMessage);
                            String chatJid = selectedContactsJidList.get(i);
                            ConversationMessagesHandler handler = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(chatJid);
                            if (handler != null) {

                                if (handler.getMessageListener() != null) {

                                    // The hash starts as "0" for messages shown in an open
                                    // conversation. onStatus later replaces it with each upload
                                    // status string and hands the message to updateMessage.
                                    newMessage.setHash("0");
                                    handler.getMessageListener().addMessage(newMessage, "");

                                }

                            }
                            // Every created message is registered as pending, whether or not its
                            // conversation screen is open.
                            ChatActions.getInstance().addPendingMessage(newMessage);


                        }

                        // The upload starts only after the recipient ids are resolved. The
                        // callbacks below capture savedMessages, database, message, bytes and
                        // compressedUri from this scope.
                        ChatManager.getInstance().resolveRecipients(CameraAfterSendActivity.this, selectedContactsJidList, new ChatManager.RecipientsCallback() {
                            @Override
                            public void onSuccess(final User[] recipients) {

                                // The notification content is keyed by the template message's id,
                                // not by the per-recipient messages, and one instance is shared by
                                // all forwards in onFinished.
                                NotificationContent notificationContent = GroupManager.createTempMessage(message.getId());


                                // The compressed bytes are uploaded once with the template
                                // message. The per-recipient messages are forwarded afterwards in
                                // onFinished using the same notification content.
                                ChatManager.getInstance().uploadForwardedFile(message, notificationContent, bytes , new ChatManager.FileSendCallback() {

                                    @Override
                                    public void onMessageReady(Message message) {
                                        Log.d("!!!", "onBeforeMessageSent");
                                        // The compressed file is deleted between deleteFilesInPictures and
                                        // cleanCache2, and the screen closes as soon as sending
                                        // begins, before the upload completes.
                                        PhotoFileCreator.deleteFilesInPictures(CameraAfterSendActivity.this.getApplicationContext());
                                        PhotoFileCreator.deleteFileFromUri(compressedUri);
                                        PhotoFileCreator.cleanCache2(CameraAfterSendActivity.this.getApplicationContext());

                                        // Later callbacks keep running after finish. They use
                                        // captured values and app-wide singletons, and touch no
                                        // views.
                                        finish();



                                    }

                                    @Override
                                    public void onUsers(User[] results) {
                                        Log.d("!!!", "onAfterEachMessageSavedToDb");

                                    }

                                    @Override
                                    public void onFinished(ArrayList users) {
                                        Log.d("!!!", "onMessageSentComplete");
                                        for (int i = 0; i < savedMessages.size(); i++) {

                                            // Sets each saved message's downloaded state to 1,
                                            // using the database handle opened before the upload.
                                            ChatDatabase.getInstance(CameraAfterSendActivity.this).updateDownloadedState(database, savedMessages.get(i).getId(), 1);


                                            Message newMessage = savedMessages.get(i);
                                            newMessage.setRetryCount(1);

                                            // For a direct chat, the target starts as findUser's
                                            // result and is replaced by the resolved recipient
                                            // with the same email, if there is one. For a group,
                                            // it is a UserAccount filled from the group's id,
                                            // topic and display name. It stays null when neither
                                            // applies.
                                            User loggedUser = null;
                                            if (newMessage.getChannelType().equals("direct")) {
                                                loggedUser = ChatManager.getInstance().getMessageSender().findUser(newMessage.getRecipient());
                                                for (User user : recipients) {
                                                    if (user.getEmail().equals(newMessage.getRecipient())) {
                                                        loggedUser = user;
                                                        break;
                                                    }

                                                }
                                            } else if (newMessage.getChannelType().equals("group")) {

                                                ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(newMessage.getRecipient());
                                                if (group != null) {
                                                    loggedUser = new UserAccount();
                                                    loggedUser.setEmail(group.getGroupId());
                                                    loggedUser.setAlias(group.getTopic());
                                                    loggedUser.setOccupation(group.getDisplayName());
                                                }
                                            }

                                            // All three MessageListener methods are empty, so
                                            // delivery, read and error results are not acted on
                                            // here.
                                            ChatManager.getInstance().forwardMessage(newMessage, notificationContent, null, loggedUser, newMessage.getChannelType(), new MessageListener() {
                                                @Override
                                                public void onMessageDelivered(Message message, ChatException e) {

                                                }

                                                @Override
                                                public void onMessageRead(Message message, ChatException e) {

                                                }

                                                @Override
                                                public void onMessageError(Message message, ChatException e) {

                                                }
                                            });


                                        }

                                    }

                                    @Override
                                    public void onFailed() {
                                        // This path only shows a toast; it neither deletes the
                                        // image files nor calls finish.
                                        Toast.makeText(getApplicationContext(), "Gönderilemedi. Tekrar deneyiniz", Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onStatus(String status) {
                                        Log.d("!!!", "onProgress");

                                        // The crypto_started and crypto_finished statuses are
                                        // ignored. Any other status string becomes the hash of
                                        // every saved message and is sent to that chat's listener.
                                        if (!status.equals("crypto_started") && !status.equals("crypto_finished")) {

                                            for (int i = 0; i < savedMessages.size(); i++) {
                                                Message newMessage = savedMessages.get(i);
                                                newMessage.setHash(String.valueOf(status));
                                                // The target is found the same way as in onFinished,
                                                // but here it only selects the conversation handler
                                                // to notify.
                                                User loggedUser = null;
                                                if (newMessage.getChannelType().equals("direct")) {
                                                    loggedUser = ChatManager.getInstance().getMessageSender().findUser(newMessage.getRecipient());
                                                    for (User user : recipients) {
                                                        if (user.getEmail().equals(newMessage.getRecipient())) {
                                                            loggedUser = user;
                                                            break;
                                                        }

                                                    }
                                                } else if (newMessage.getChannelType().equals("group")) {

                                                    ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(newMessage.getRecipient());
                                                    if (group != null) {
                                                        loggedUser = new UserAccount();
                                                        loggedUser.setEmail(group.getGroupId());
                                                        loggedUser.setAlias(group.getTopic());
                                                        loggedUser.setOccupation(group.getDisplayName());
                                                    }
                                                }


                                                // loggedUser stays null when a group id is not
                                                // found. The listener is null when no screen is
                                                // attached, and the update is then skipped.
                                                SyncEventAdapter syncEventAdapter = ChatManager.getInstance().getConversationHandler(loggedUser).getMessageListener();
                                                if (syncEventAdapter != null) {
                                                    syncEventAdapter.updateMessage(newMessage, "change_upload_status");

                                                }
                                            }
                                        }
                                    }

                                });


                            }

                            @Override
                            public void onError(Exception e) {

                                Log.d("!!!", "getAllMemberPublic hatasi: " + e.getMessage());
                                // Only an UnknownHostException triggers file cleanup and closes
                                // the screen. Any other error just logs, leaving the screen open
                                // and the files in place.
                                if (e instanceof UnknownHostException) {
                                    PhotoFileCreator.deleteFilesInPictures(CameraAfterSendActivity.this.getApplicationContext());
                                    PhotoFileCreator.deleteFileFromUri(compressedUri);
                                    PhotoFileCreator.cleanCache2(CameraAfterSendActivity.this.getApplicationContext());

                                    finish();
                                }

                            }
                        });


                    }
                });

            }
        });


    }

    @Override
    public void onBackPressed() {
        // The fragment's search field is collapsed before the normal back handling runs.
        contactsFragment.collapseSearch();
        super.onBackPressed();
    }

    @Override
    public void onContactClicked(User contact, int pos) {
        // A tap toggles the contact: if its email is already in the list it is removed, otherwise
        // it is added. The bar and the name text are refreshed after every tap.
        if (!containsContact(contact, selectedContacts)) {
            selectedContacts.add(contact);
        } else {
            selectedContacts.remove(contact);
        }

        updateBottomBar();

    }

    /**
     * A linear scan that compares emails and returns false for an empty list.
     */
    private boolean containsContact(User contact, List<User> list) {
        for (User user : list) {
            if (user.getEmail().equals(contact.getEmail())) {
                return true;
            }
        }
        return false;

    }

    private void updateBottomBar() {
        // The bar is shown only on the change from GONE to a first selection. The bar slides up,
        // then the button appears and grows. On any other non-zero count, only the name text
        // changes.
        if (selectedContacts.size() > 0 && bottomLayer.getVisibility() == View.GONE) {
            bottomLayer.setVisibility(View.VISIBLE);
            Animation animationUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_up);
            animationUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_growth);

                    forwardButton.setVisibility(View.VISIBLE);
                    forwardButton.startAnimation(pulse);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            bottomLayer.startAnimation(animationUp);
        } else if (selectedContacts.size() == 0) {
            Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_shrink);
            pulse.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    forwardButton.setVisibility(View.INVISIBLE);
                    Animation animationDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.anim_down);
                    animationDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            bottomLayer.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    bottomLayer.startAnimation(animationDown);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            forwardButton.startAnimation(pulse);
        }


        StringBuilder sb = new StringBuilder();
        // Names are listed from the latest pick to the earliest. Picking A and then B shows "B,
        // A".
        for (int i = selectedContacts.size() - 1; i >= 0; i--) {
            sb.append(selectedContacts.get(i).getContactName());
            sb.append(", ");

        }

        // Drops the trailing ", ". With no selection the builder is empty, and Math.max keeps the
        // length at 0.
        sb.setLength(Math.max(sb.length() - 2, 0));
        selectedContactsText.setText(sb);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == android.R.id.home) {

            // The up arrow goes through onBackPressed, so the search field is collapsed here too.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
