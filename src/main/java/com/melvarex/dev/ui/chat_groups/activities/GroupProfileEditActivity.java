/*
 * Lets the user rename a group and change or remove its picture, then spreads each confirmed
 * change to the in-memory group store, the encrypted local database, the open chat screen and the
 * conversation list. onCreate looks the group up by the id passed in the intent and registers this
 * activity as a group listener, and onDestroy removes it again. A new picture goes through a chain
 * of activity results: the camera or gallery result opens a square crop, and the crop result is
 * compressed, scaled and Base64-encoded before it is sent. updateGroupName and updateGroupPicture
 * both call ChatManager.updateGroupProfile. On success they store a system message, notify every
 * group listener, including this activity, and update the conversation preview.
 */
package com.melvarex.dev.ui.chat_groups.activities;

import app.chat.ChatDatabase;
import app.chat.ChatManager;
import app.chat.ChatException;
import app.chat.ChatGroup;
import app.chat.ConversationMessagesHandler;
import app.chat.Conversation;
import app.chat.DateHelper;
import app.chat.GlideUtils;
import app.chat.GroupManager;
import app.chat.GroupNameListener;
import app.chat.GroupNameSheet;
import app.chat.GroupUpdateListener;
import app.chat.ImageCompressor;
import app.chat.ImageUtils;
import app.chat.Message;
import app.chat.PermissionUtils;
import app.chat.PhotoFileCreator;
import app.chat.StringUtils;
import app.chat.User;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.vanniktech.emoji.EmojiTextView;
import com.melvarex.dev.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupProfileEditActivity extends AppCompatActivity implements GroupUpdateListener, GroupNameListener {
    private RelativeLayout groupNameLayout;
    private RelativeLayout groupImageLayout;
    private EmojiTextView groupNameView;
    private CircleImageView groupImageView;
    private FloatingActionButton selectImageButton;
    /**
     * The group being edited, fetched from the message factory in onCreate. Its name and picture
     * flag are changed in place after the server accepts an update.
     */
    private ChatGroup group;
    private String groupId;
    /**
     * Base64 JPEG of the cropped, compressed and scaled photo, produced in onActivityResult and
     * passed to updateGroupPicture.
     */
    private String encodedImage;
    /**
     * Content URI of the file the camera app writes to. It is set in openCamera and read back when
     * the camera result arrives, so it must survive until then.
     */
    private Uri cameraImageUri;
    /**
     * URI of the compressed crop output. updateGroupPicture deletes it on both success and error.
     */
    private Uri compressedImageUri;
    private GroupManager groupsSynchronizer;
    private final int cameraRequestCode;
    private final int galleryRequestCode;
    private final int galleryPermissionRequestCode;
    private final int cameraPermissionRequestCode;
    String[] storagePermissions;
    String[] cameraPermissions;

    /**
     * Request codes 100 and 101 tag the camera and gallery results, and 1 and 2 tag the gallery
     * and camera permission requests. These match the literals used in showImagePicker,
     * onRequestPermissionsResult and onActivityResult. Camera capture asks for the two storage
     * permissions plus CAMERA.
     */
    public GroupProfileEditActivity() {
        cameraRequestCode = 100;
        galleryRequestCode = 101;
        galleryPermissionRequestCode = 1;
        cameraPermissionRequestCode = 2;
        storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        cameraPermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CAMERA"};
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_group_profile_edit);
        // initViews dereferences group straight away, so the id in this extra must name a group
        // the factory already knows.
        groupId = getIntent().getStringExtra("BUNDLE_GROUP_ID");
        group = ChatManager.getInstance().getMessageFactory().getGroup(groupId);
        (groupsSynchronizer = ChatManager.getInstance().getMessageFactory()).addGroupsListener(this);
        initViews();
        setListeners();
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Grup bilgilerini d\u00fczenle");
        groupNameView = (EmojiTextView) findViewById(R.id.show_group_name);
        groupImageView = (CircleImageView) findViewById(R.id.show_group_image);
        selectImageButton = (FloatingActionButton) findViewById(R.id.show_group_profile_select_image);
        groupNameLayout = (RelativeLayout) findViewById(R.id.show_group_name_layout);
        groupImageLayout = (RelativeLayout) findViewById(R.id.show_group_image_layout);
        loadGroupImage();
        if (group.getName() != null) {
            groupNameView.setText(group.getName());
        }
    }

    /**
     * Both branches request the 512 size picture URL. When the group has a picture it goes through
     * the cached remote loader; otherwise loadImageUri is used.
     */
    private void loadGroupImage() {
        if (group.hasPicture()) {
            GlideUtils.loadImageRemoteCached(getApplicationContext(), groupImageView, group.getPictureUrl("512"), true);
        } else {
            GlideUtils.loadImageUri(getApplicationContext(), groupImageView, group.getPictureUrl("512"), true);
        }
    }

    private void setListeners() {
        selectImageButton.setOnClickListener(view -> showImagePicker());
        groupImageView.setOnClickListener(view -> showImagePicker());
        groupNameLayout.setOnClickListener(view -> showEditNameDialog());
    }

    /**
     * Opens the bottom sheet prefilled with the current name under the "groupName" key. The
     * submitted name is handled by updateGroupName, this class's GroupNameListener method.
     */
    private void showEditNameDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("groupName", group.getName());
        GroupNameSheet dialog = new GroupNameSheet();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), GroupNameSheet.class.getName());
    }

    /**
     * Shows four options and dispatches by comparing the tapped label's text. Camera and gallery
     * open directly when their permissions are held. If not, they request them with codes 2 and 1,
     * and onRequestPermissionsResult opens the picker after the grant.
     */
    private void showImagePicker() {
        CharSequence[] options = {"Kamera", "Galeri", "Foto\u011fraf\u0131 Kald\u0131r", "Vazge\u00e7"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Grup Foto\u011fraf\u0131 Se\u00e7in");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (options[which].equals("Kamera")) {
                    GroupProfileEditActivity activity = GroupProfileEditActivity.this;
                    if (activity.hasPermissions(activity.cameraPermissions)) {
                        GroupProfileEditActivity.this.openCamera();
                    } else {
                        GroupProfileEditActivity requestingActivity = GroupProfileEditActivity.this;
                        ActivityCompat.requestPermissions(requestingActivity, requestingActivity.cameraPermissions, 2);
                    }
                } else if (options[which].equals("Galeri")) {
                    GroupProfileEditActivity activity = GroupProfileEditActivity.this;
                    if (activity.hasPermissions(activity.storagePermissions)) {
                        GroupProfileEditActivity.this.openGallery();
                    } else {
                        GroupProfileEditActivity requestingActivity = GroupProfileEditActivity.this;
                        ActivityCompat.requestPermissions(requestingActivity, requestingActivity.storagePermissions, 1);
                    }
                } else if (options[which].equals("Foto\u011fraf\u0131 Kald\u0131r")) {
                    // An empty picture value removes the group photo
                    GroupProfileEditActivity.this.updateGroupPicture("");
                } else if (options[which].equals("Vazge\u00e7")) {
                    dialogInterface.dismiss();
                }
            }
        });
        builder.show();
    }

    @Override
    public void updateGroupName(String newName) {
        if (StringUtils.isNotEmpty(newName.trim()) && !TextUtils.equals(group.getName(), newName)) {
            ProgressDialog progressDialog = ProgressDialog.show(this, "", "G\u00fcncelleniyor", true);
            progressDialog.show();
            // "topic" is the profile field that carries the group name in the update request.
            ChatManager.getInstance().updateGroupProfile(group.getGroupId(), "topic", newName, new ChatManager.ProfileCallback() {
                @Override
                public void onSuccess(String response) {
                    Toast.makeText(GroupProfileEditActivity.this, "grup ismi de\u011fi\u015ftirildi", Toast.LENGTH_LONG).show();
                    // The in-memory group is updated first, so the factory, the database row, the
                    // system message and the listeners below all see the new name.
                    GroupProfileEditActivity.this.group.setName(newName);
                    ChatManager.getInstance().getMessageFactory().updateGroup(GroupProfileEditActivity.this.group);
                    User user = ChatManager.getInstance().getLoggedUser();
                    // The local database is opened with the logged-in user's password as the
                    // SQLCipher key.
                    SQLiteDatabase writableDatabase = ChatDatabase.getInstance(GroupProfileEditActivity.this).getWritableDatabase(user.getPassword());
                    ChatDatabase.getInstance(GroupProfileEditActivity.this).updateGroup(writableDatabase, GroupProfileEditActivity.this.group);
                    Long timestamp = DateHelper.currentTimeMillis();
                    // Builds a system message in the group's own conversation. The group id is the
                    // sender and the group name the sender name, and it is marked unread with type
                    // group_topic_changed so it appears in the chat history.
                    Message message = new Message.MessageBuilder().withRandomId().withConversationId(GroupProfileEditActivity.this.group.getGroupId()).withLocation(GroupProfileEditActivity.this.group.getGroupId()).withTimestamp(timestamp).withChannelType("group")
                            .withSender(GroupProfileEditActivity.this.group.getGroupId()).withSenderFullname(GroupProfileEditActivity.this.group.getName())
                            .withType("group_topic_changed").withUnread(true).build();
                    message.setStatus(1L);
                    // addMessage returns the local row id, which is stored back on the message
                    // before it is handed to listeners.
                    message.setLocalId(ChatDatabase.getInstance(GroupProfileEditActivity.this).addMessage(writableDatabase, message));
                    ConversationMessagesHandler chatSession = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(GroupProfileEditActivity.this.group.getGroupId());
                    // The chat screen for this group is notified only if a session for it exists
                    // in the conversation map and has a listener attached.
                    if (chatSession != null && chatSession.getMessageListener() != null) {
                        chatSession.getMessageListener().onNewMessage(message, "from_group_topic_changed");
                    }
                    List<GroupUpdateListener> listeners = ChatManager.getInstance().getMessageFactory().getGroupsListeners();
                    if (listeners != null) {
                        for (GroupUpdateListener listener : listeners) {
                            // This activity is among these listeners, so onGroupUpdated refreshes
                            // its own name view here.
                            listener.onGroupUpdated(GroupProfileEditActivity.this.group, null);
                        }
                    }
                    // The conversation list entry gets the new title, the new name as preview
                    // text, and the message id and timestamp. The conversations listener is then
                    // called so the list redraws.
                    Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(GroupProfileEditActivity.this.group.getGroupId());
                    if (conversation != null) {
                        conversation.setTitle(GroupProfileEditActivity.this.group.getName());
                        conversation.setMessageType("group_topic_changed");
                        conversation.setStatus(1);
                        conversation.setLastMessageText(newName);
                        conversation.setSourceName(message.getId());
                        conversation.setTimestamp(timestamp);
                        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_service");
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onError(Exception e, String response) {
                    Toast.makeText(GroupProfileEditActivity.this, "grup ismi de\u011fi\u015ftirme hatas\u0131!!", Toast.LENGTH_LONG)
                            .show();
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Sends a new group picture, or removes it when picture is the empty string. Callers pass
     * either the Base64 image from onActivityResult or "" from the remove option.
     */
    public void updateGroupPicture(String picture) {
        ProgressDialog progressDialog = ProgressDialog.show(this, "", "G\u00fcncelleniyor", true);
        progressDialog.show();
        ChatManager.getInstance().updateGroupProfile(group.getGroupId(), "profil_photo", picture, new ChatManager.ProfileCallback() {
            @Override
            public void onSuccess(String response) {
                progressDialog.dismiss();
                Toast.makeText(GroupProfileEditActivity.this, "Grup resmi de\u011fi\u015ftirildi", Toast.LENGTH_LONG).show();
                // The picture flag follows the argument: "" leaves the group without a picture,
                // and any other value marks it as having one. loadGroupImage picks its loading
                // path from this flag.
                GroupProfileEditActivity.this.group.setHasPicture(!picture.equals(""));
                ChatManager.getInstance().getMessageFactory().updateGroup(GroupProfileEditActivity.this.group);
                User user = ChatManager.getInstance().getLoggedUser();
                SQLiteDatabase writableDatabase = ChatDatabase.getInstance(GroupProfileEditActivity.this).getWritableDatabase(user.getPassword());
                Long timestamp = DateHelper.currentTimeMillis();
                // Same system message pattern as the rename, typed group_picture_changed, stored
                // and given its local id before listeners see it.
                Message message = new Message.MessageBuilder().withRandomId().withConversationId(GroupProfileEditActivity.this.group.getGroupId()).withLocation(GroupProfileEditActivity.this.group.getGroupId()).withTimestamp(timestamp).withChannelType("group")
                        .withSender(GroupProfileEditActivity.this.group.getGroupId()).withSenderFullname(GroupProfileEditActivity.this.group.getName())
                        .withType("group_picture_changed").withUnread(true).build();
                message.setStatus(1L);
                message.setLocalId(ChatDatabase.getInstance(GroupProfileEditActivity.this).addMessage(writableDatabase, message));
                ConversationMessagesHandler chatSession = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(GroupProfileEditActivity.this.group.getGroupId());
                if (chatSession != null && chatSession.getMessageListener() != null) {
                    chatSession.getMessageListener().onNewMessage(message, "from_group_topic_changed");
                }
                List<GroupUpdateListener> listeners = ChatManager.getInstance().getMessageFactory().getGroupsListeners();
                if (listeners != null) {
                    for (GroupUpdateListener listener : listeners) {
                        listener.onGroupUpdated(GroupProfileEditActivity.this.group, null);
                    }
                }
                Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(GroupProfileEditActivity.this.group.getGroupId());
                if (conversation != null) {
                    conversation.setHasPicture(!picture.equals(""));
                    conversation.setTitle(GroupProfileEditActivity.this.group.getName());
                    conversation.setMessageType("group_picture_changed");
                    conversation.setStatus(1);
                    conversation.setSourceName(message.getId());
                    conversation.setTimestamp(timestamp);
                    ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_group_photo_change");
                }
                // Temporary photo files are removed after the upload finishes, and onError does
                // the same, so files are deleted whether or not the server accepted the picture.
                PhotoFileCreator.cleanCache2(GroupProfileEditActivity.this.getApplicationContext());
                PhotoFileCreator.deleteFileFromUri(GroupProfileEditActivity.this.compressedImageUri);
                PhotoFileCreator.deleteFilesInPictures(GroupProfileEditActivity.this.getApplicationContext());
            }

            @Override
            public void onError(Exception e, String response) {
                Toast.makeText(GroupProfileEditActivity.this, "Grup resmi de\u011fi\u015ftirme hatas\u0131!!", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
                PhotoFileCreator.cleanCache2(GroupProfileEditActivity.this.getApplicationContext());
                PhotoFileCreator.deleteFileFromUri(GroupProfileEditActivity.this.compressedImageUri);
                PhotoFileCreator.deleteFilesInPictures(GroupProfileEditActivity.this.getApplicationContext());
            }
        });
    }

    /**
     * Does nothing if no app handles the capture intent or the temp file cannot be created,
     * because the IOException is swallowed and file stays null. The camera writes into the file
     * through a FileProvider URI passed as the output extra.
     */
    private void openCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try {
                file = createImageFile();
            } catch (IOException e) {}
            if (file != null) {
                intent.putExtra("output", cameraImageUri = FileProvider.getUriForFile(this, "com.melvarex.dev.provider", file));
                startActivityForResult(intent, 100);
            }
        }
    }

    private void openGallery() {
        startActivityForResult(new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                101);
    }

    /**
     * Creates an empty, uniquely named file in the app's external pictures folder. The name is
     * JPEG_ plus the current time as yyyyMMdd_HHmmss and an underscore, with a random suffix added
     * by createTempFile before .jpg.
     */
    private File createImageFile() throws IOException {
        return File.createTempFile("JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_", ".jpg",
                getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) {
            if (requestCode == 2) {
                if (PermissionUtils.allGranted(grantResults)) {
                    openCamera();
                } else if (PermissionUtils.anyPermissionMissing(this, permissions)) {
                    PermissionUtils.showPermissionDialog(this, getString(R.string.camera_warn_dialog), R.drawable.ic_photo_camera_24dp, true, -999);
                }
            }
        } else if (PermissionUtils.allGranted(grantResults)) {
            openGallery();
        } else if (PermissionUtils.anyPermissionMissing(this, permissions)) {
            PermissionUtils.showPermissionDialog(this, getString(R.string.gallery_warn_dialog), R.drawable.ic_folder_24, false, -999);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != 0) {
            if (requestCode != 100) {
                if (requestCode != 101) {
                    // 203: result of the crop screen
                    if (requestCode == 203) {
                        CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                        if (resultCode == -1) {
                            // The cropped file is compressed asynchronously. The upload starts
                            // from the compression callback, not from this method.
                            Uri uri = result.getUri();
                            ImageCompressor.compress(getApplicationContext(), uri, new ImageCompressor.OnImageCompressedListener() {
                                @Override
                                public void onImageCompressed(Uri uri) {
                                    Log.d("!!!", "compressed image path uri: " + uri);
                                    try {
                                        GroupProfileEditActivity.this.compressedImageUri = uri;
                                        // The compressed image is decoded, scaled to fit inside
                                        // 600 by 600, and encoded as Base64 at quality 85. Any
                                        // failure along this chain is only logged, and no update
                                        // is sent.
                                        Bitmap bitmap = ImageUtils.scaleBitmapToFit(ImageUtils.decodeBitmapFromUri(GroupProfileEditActivity.this.getContentResolver(),
                                                uri), 600, 600);
                                        GroupProfileEditActivity.this.encodedImage = ImageUtils.encodeBitmapToBase64(bitmap, 85);
                                        GroupProfileEditActivity activity = GroupProfileEditActivity.this;
                                        activity.updateGroupPicture(activity.encodedImage);
                                    } catch (Exception e) {
                                        Log.d("!!!", "COMPRESSION ERROR: " + e.getMessage());
                                    }
                                }
                            });
                        } else if (resultCode == 204) {
                            Log.d("!!!", "CROP_IMAGE_RETURN_ERROR: " + result.getError().getMessage());
                        }
                    }
                } else if (resultCode == -1) {
                    Log.d("!!!", "RESULTOK-FROM_GALLERY: " + intent.getData());
                    // The gallery returns the picked image's URI in the result intent's data, and
                    // that URI is the crop source.
                    CropImage.activity(intent.getData()).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this);
                }
            } else if (resultCode == -1) {
                try {
                    // cameraImageUri is the file the camera wrote to, so the crop reads from it
                    // rather than from the result intent.
                    CropImage.activity(cameraImageUri).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1).start(this);
                } catch (Exception e) {
                    Log.d("!!!", "getExtras ERROR: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns false at the first permission not granted, since checkSelfPermission returns 0 only
     * for a granted permission. An empty list returns true.
     */
    private boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onGroupUpdated(ChatGroup updatedGroup, ChatException change) {
        ChatGroup currentGroup = group;
        if (currentGroup != null && currentGroup.getGroupId().equals(updatedGroup.getGroupId())) {
            groupNameView.setText(updatedGroup.getName());
            // The name and the image are both refreshed; loadGroupImage skips the cache when the
            // group has no picture, so a removed photo is not shown again.
            loadGroupImage();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GroupManager synchronizer = this.groupsSynchronizer;
        if (synchronizer != null) {
            synchronizer.removeGroupsListener(this);
            Log.d("!!!", "GroupProfileEditActivity.onDestroy: groupsSyncronizer detached");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
