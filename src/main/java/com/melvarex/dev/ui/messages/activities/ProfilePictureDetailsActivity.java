/*
 * Shows one contact's or group's picture full screen in a zoomable view, with the name as the
 * toolbar title. The "email" extra is resolved with the same "@" rule and placeholder account as
 * ProfilePictureActivity. setUpToolbar must run first: it installs the action bar and finds the
 * ZoomageView, and loadPicture draws into that view and sets the title.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.ChatManager;
import app.chat.ChatGroup;
import app.chat.User;
import app.chat.UserAccount;
import app.chat.GlideUtils;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jsibbold.zoomage.ZoomageView;
import com.melvarex.dev.R;

public class ProfilePictureDetailsActivity extends AppCompatActivity {

    private User recipient;
    private ChatGroup group;
    private ZoomageView zoomImageView;
    private String channelType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_picture_details_activity);
        setUpToolbar();

        // Contains "@" means a direct contact, resolved by email or replaced by a placeholder;
        // otherwise the value is looked up as a group id.
        String senderId = getIntent().getStringExtra("email");
        if (senderId.contains("@")) {
            channelType = "direct";
            this.recipient = ChatManager.getInstance().getMessageSender().findByEmail(senderId);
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

        loadPicture();
    }

    private void loadPicture() {
        if (channelType.equals("direct")) {
            // Direct pictures use the 512 URL for both sources; the title comes from
            // getDisplayName for contacts and getName for groups.
            GlideUtils.loadImageWithFallback(
                    this,
                    zoomImageView,
                    recipient.getPictureUrlForSize("512"),
                    recipient.getPictureUrlForSize("512"),
                    false);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(recipient.getDisplayName());
            }

        } else {
            if (group.isHidden()) {
                GlideUtils.loadImageWithFallbackCropped(
                        this,
                        zoomImageView,
                        group.getPictureUrl("512"),
                        group.getPictureUrl("512"),
                        true);
            } else {
                GlideUtils.loadImageWithFallback(
                        this,
                        zoomImageView,
                        group.getPictureUrl("512"),
                        group.getPictureUrl("512"),
                        true);
            }

            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(group.getName());
            }

        }
    }

    private void setUpToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setContentInsetStartWithNavigation(0);

        // The zoom view is found here rather than in onCreate, so loadPicture would get a null
        // view if called before setUpToolbar.
        zoomImageView = (ZoomageView) findViewById(R.id.imageView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
