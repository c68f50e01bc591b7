/*
 * Shows a large picture of a direct contact or a group, with buttons for messaging, calling and
 * opening the profile. onCreate decides the channel from the "email" extra and sets either
 * recipient or group. loadProfilePicture and bindActions run only after that, because their click
 * listeners read channelType and whichever field was set. Most actions start another activity and
 * then finish this one. The call buttons first fetch a recipient key, then check permissions. If
 * permissions are missing, onRequestPermissionsResult resumes the call when request code 300
 * (audio) or 301 (video) comes back fully granted.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.ChatManager;
import app.chat.ChatGroup;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.ChatActions;
import app.chat.GlideUtils;
import app.chat.PermissionUtils;
import app.chat.KeyCallback;
import app.chat.ActivityCompatHelper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.melvarex.dev.R;
import com.melvarex.dev.connectivity.AbstractNetworkReceiver;
import com.melvarex.dev.ui.chat_groups.activities.GroupAdminPanelActivity;
import com.melvarex.dev.ui.users.activities.ProfileActivity;

public class ProfilePictureActivity extends AppCompatActivity {

    /**
     * Assigned in findViews, which onCreate calls before any listener is bound; the two call
     * buttons are hidden for groups.
     */
    private ImageView profilePicture, sendMessageButton, audioCallButton, videoCallButton, profileInfoButton;
    private ConstraintLayout background;

    /**
     * Holds "direct" or "group", set once in onCreate and compared with equals in every branch;
     * recipient is set only for "direct" and group only for "group", so the other stays null.
     */
    private String channelType;
    private User recipient;
    private ChatGroup group;

    private final int defaultRequestCode = 100;
    private final int messageListRequestCode = 101;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture);
        findViews();

        String senderId = getIntent().getStringExtra("email");
        if (senderId.contains("@")) {
            channelType = "direct";
            this.recipient = ChatManager.getInstance().getMessageSender().findByEmail(senderId);
            // A sender not found locally gets a placeholder account holding the email as its
            // email, address and contact name, with an empty picture, so later code always has a
            // recipient to read.
            if (this.recipient == null) {
                this.recipient = new UserAccount();
                this.recipient.setEmail(senderId);
                this.recipient.setEmailAddress(senderId);
                this.recipient.setContactName(senderId);
                this.recipient.setProfilePictureBase64("");
            }
        } else {
            channelType = "group";
            group = ChatManager.getInstance().getMessageFactory().getGroup(senderId);
        }

        loadProfilePicture();
        bindActions();
    }

    private void loadProfilePicture() {
        // The direct branch passes the plain URL and the 512 URL as the two sources with false;
        // the group branches pass the same 512 URL twice with true, and hidden groups use the
        // cropped loader.
        if (channelType.equals("direct")) {
            GlideUtils.loadImageWithFallback(
                    this,
                    profilePicture,
                    recipient.getPictureUrl(),
                    recipient.getPictureUrlForSize("512"),
                    false);
        } else {
            if (group.isHidden()) {
                GlideUtils.loadImageWithFallbackCropped(
                        this,
                        profilePicture,
                        group.getPictureUrl("512"),
                        group.getPictureUrl("512"),
                        true);
            } else {
                GlideUtils.loadImageWithFallback(
                        this,
                        profilePicture,
                        group.getPictureUrl("512"),
                        group.getPictureUrl("512"),
                        true);
            }
        }

        // Reopens the picture in ProfilePictureDetailsActivity under the same "email" key, sending
        // the email for direct chats or the group id for groups, so the "@" test there picks the
        // same branch as here.
        profilePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProfilePictureActivity.this, ProfilePictureDetailsActivity.class);
                if (channelType.equals("direct")) {
                    intent.putExtra("email", recipient.getEmail());
                } else {
                    intent.putExtra("email", group.getGroupId());
                }

                // The shared-element transition uses the view's own transition name; this activity
                // finishes right after starting the detail screen.
                ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        ProfilePictureActivity.this, profilePicture, ViewCompat.getTransitionName(profilePicture));
                startActivity(intent, transition.toBundle());
                finish();
            }
        });
    }

    private void bindActions() {
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both channel types send MessageListActivity a User under BUNDLE_RECIPIENT: for
                // groups, a UserAccount built from the group id and name. BUNDLE_CHANNEL_TYPE
                // tells the two apart.
                Intent intent = new Intent(ProfilePictureActivity.this, MessageListActivity.class);
                if (channelType.equals("direct")) {
                    intent.putExtra("BUNDLE_RECIPIENT", recipient);
                    intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
                } else {
                    intent.putExtra(
                            "BUNDLE_RECIPIENT",
                            new UserAccount(
                                    group.getGroupId(),
                                    group.getName()
                            )
                    );
                    intent.putExtra("BUNDLE_CHANNEL_TYPE", "group");
                }
                startActivityForResult(intent, messageListRequestCode);
                finish();
            }
        });

        // Calls are offered only in direct chats; for groups both call buttons are removed from
        // the layout.
        if (channelType.equals("direct")) {
            audioCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The key is fetched before the permission check and stored with setAlias on
                    // recipient, so the later startCall (here or in onRequestPermissionsResult)
                    // gets a recipient that already carries it.
                    ChatManager.getInstance().fetchRecipientKey(recipient, new KeyCallback() {
                        @Override
                        public void onSuccess(String key) {
                            recipient.setAlias(key);
                            if (PermissionUtils.hasAllPermissions(ProfilePictureActivity.this, PermissionUtils.audioPermissions)) {
                                ChatActions.getInstance().startCall(recipient, "audio", channelType);
                                finish();
                            } else {
                                // Request code 300 must match the audio branch in
                                // onRequestPermissionsResult.
                                ActivityCompatHelper.requestPermissions(
                                        ProfilePictureActivity.this, PermissionUtils.audioPermissions, 300);
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            // A key failure is reported only when the network is down; with a
                            // connection the error passes silently.
                            if (!AbstractNetworkReceiver.isNetworkConnected(getApplicationContext())) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getApplicationContext().getString(R.string.check_connection),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }
            });

            videoCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ChatManager.getInstance().fetchRecipientKey(recipient, new KeyCallback() {
                        @Override
                        public void onSuccess(String key) {
                            recipient.setAlias(key);
                            // Video needs the combined audio and camera set and uses request code
                            // 301, which onRequestPermissionsResult maps to a video call.
                            if (PermissionUtils.hasAllPermissions(ProfilePictureActivity.this, PermissionUtils.audioCameraPermissions)) {
                                ChatActions.getInstance().startCall(recipient, "video", channelType);
                                finish();
                            } else {
                                ActivityCompatHelper.requestPermissions(
                                        ProfilePictureActivity.this, PermissionUtils.audioCameraPermissions, 301);
                            }
                        }

                        @Override
                        public void onError(Exception exception) {
                            if (!AbstractNetworkReceiver.isNetworkConnected(getApplicationContext())) {
                                Toast.makeText(
                                        getApplicationContext(),
                                        getApplicationContext().getString(R.string.check_connection),
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    });
                }
            });
        } else {
            audioCallButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
        }

        // Direct chats open ProfileActivity by the recipient's email; groups open
        // GroupAdminPanelActivity by group id.
        profileInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (channelType.equals("direct")) {
                    intent = new Intent(ProfilePictureActivity.this, ProfileActivity.class);
                    intent.putExtra("BUNDLE_CHANNEL_TYPE", channelType);
                    intent.putExtra("BUNDLE_RECIPIENT_ID", recipient.getEmail());
                } else {
                    intent = new Intent(ProfilePictureActivity.this, GroupAdminPanelActivity.class);
                    intent.putExtra("BUNDLE_GROUP_ID", group.getGroupId());
                }
                startActivity(intent);
                finish();
            }
        });

        // A tap on the background outside the controls acts like the back button.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    private void findViews() {
        profilePicture = findViewById(R.id.profile_picture);
        sendMessageButton = findViewById(R.id.btn_send_message);
        audioCallButton = findViewById(R.id.btn_audio_call);
        videoCallButton = findViewById(R.id.btn_video_call);
        profileInfoButton = findViewById(R.id.btn_profile_info);
        background = findViewById(R.id.background);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 300 and 301 are the codes passed to requestPermissions above; any other code only
        // reaches super. After a refusal, the dialog appears only when anyPermissionMissing still
        // reports a missing permission. The last argument is false for audio and true for video.
        if (requestCode == 300) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(recipient, "audio", channelType);
                finish();
            } else if (
                    PermissionUtils.anyPermissionMissing(
                            this, permissions)) {
                PermissionUtils.showPermissionDialogSimple(
                        this,
                        getResources().getString(R.string.permission_call_audio),
                        com.melvarex.dev.R.drawable.ic_mic_on,
                        false);
            }
        } else if (requestCode == 301) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(recipient, "video", channelType);
                finish();
            } else if (
                    PermissionUtils.anyPermissionMissing(
                            this, permissions)) {
                PermissionUtils.showPermissionDialogSimple(
                        this,
                        getString(R.string.permission_call_video),
                        com.melvarex.dev.R.drawable.ic_mic_on,
                        true);
            }
        }
    }
}
