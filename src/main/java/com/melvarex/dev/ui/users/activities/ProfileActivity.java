/*
 * Shows a chat contact's profile screen and the per-chat settings tied to it. onCreate reads the
 * recipient id and channel type from the intent, looks the contact up in the ContactStore and the
 * conversation in the group handler, then runs initViews, initDatabase and setupStarredMessages in
 * that order. initViews binds the contact (or fetches it by whois when it is not stored) and wires
 * the message, call, mute, ringtone and media rows. initDatabase opens the encrypted database that
 * the media strip and the starred-message count read from. Mute and ringtone state come from the
 * Conversation, falling back to the stored ChatSettings row when reading the conversation throws.
 */
package com.melvarex.dev.ui.users.activities;

import static app.chat.StringUtils.isNotEmpty;

import app.chat.ChatActions;
import app.chat.ChatManager;
import app.chat.ChatSettings;
import app.chat.Conversation;
import app.chat.ContactStore;
import app.chat.DateHelper;
import app.chat.GlideUtils;
import app.chat.MediaAdapter3;
import app.chat.ChatDatabase;
import app.chat.Message;
import app.chat.MuteNotificationDialog;
import app.chat.MuteNotificationListener;
import app.chat.PermissionUtils;
import app.chat.SelectToneDialog;
import app.chat.SelectToneListener;
import app.chat.SpacingItemDecoration;
import app.chat.TextResultListener;
import app.chat.User;
import app.chat.UserAccount;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.melvarex.dev.R;
import com.melvarex.dev.connectivity.AbstractNetworkReceiver;
import com.melvarex.dev.ui.media.MediaViewerActivity;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;
import com.melvarex.dev.ui.messages.activities.ProfilePictureDetailsActivity;
import com.melvarex.dev.ui.messages.activities.StarredMessageActivity;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Hosts the profile screen. Its fields are filled in two stages, views in initViews and the
 * database in initDatabase, and later methods depend on both.
 */
public class ProfileActivity extends AppCompatActivity {

    /**
     * Key taken from the intent extra; it serves as the contact lookup id, the conversation id and
     * the chat settings cid in every query below.
     */
    private String recipientId;

    /**
     * Stays null until the contact store returns a contact or the whois callback assigns one; on a
     * whois error it becomes a blank UserAccount.
     */
    User recipient;

    /**
     * May be null when the group handler has no conversation for the id; setupSilentSwitch,
     * stopSilent and loadTuneName catch the resulting exception.
     */
    private Conversation conversation;

    private ImageView profileImage;

    private ImageView messageImage;

    private ImageView audioCallImage;

    private ImageView videoCallImage;

    private TextView screenNameText;

    private TextView statusText;

    private TextView emailText;

    private TextView phoneText;


    private SwitchMaterial silentSwitch;

    private LinearLayout tuneLayout;

    private TextView muteDueDateText;

    private TextView tuneNameText;

    /**
     * Kept so that a second tap while the mute dialog is showing returns early instead of stacking
     * another dialog.
     */
    private MuteNotificationDialog muteDialog;

    /**
     * Same guard as muteDialog, for the ringtone picker.
     */
    private SelectToneDialog ringtoneDialog;

    /**
     * Used both as the fragment tag for the two dialogs and as the log tag in stopSilent.
     */
    private static final String activityTag = ProfileActivity.class.getName();

    /**
     * Set in initViews before loadMedia runs, because the media adapter and the media viewer
     * intent both receive it.
     */
    private String displayName;

    private LinearLayout banUserLayout;

    private TextView blockText;

    private TextView starredCountText;

    private SwitchMaterial filePermissionSwitch;

    private final int requestCode = 101;

    private ConstraintLayout mediaLayout;

    private ConstraintLayout muteLayout;

    private View headerTitle;

    private RecyclerView mediaRecyclerView;

    private ConstraintLayout sharePermissionLayout;

    private ConstraintLayout pageStatusLayout;

    private ConstraintLayout starredMessageLayout;

    private TextView filesCountText;

    private User currentAccount;

    /**
     * Encrypted handle opened once in initDatabase with the logged-in user's password and shared
     * by loadMedia and setupStarredMessages; stopSilent and the fallbacks open their own handle.
     */
    private SQLiteDatabase database;

    /**
     * SQL WHERE fragment, built once, selecting downloaded file messages of the listed types.
     */
    private String mediaFilter;

    /**
     * Taken from the intent and passed unchanged to every startCall.
     */
    String channelType;
    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs the setup in a fixed order: fields that initViews reads (recipient, conversation)
        // first, then the views, then the database, whose handle the starred count needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Both extras are read as Serializable and cast to String, so a missing extra leaves the
        // field null.
        recipientId = (String) getIntent().getSerializableExtra("BUNDLE_RECIPIENT_ID");
        channelType = (String) getIntent().getSerializableExtra("BUNDLE_CHANNEL_TYPE");

        // The store can be null, in which case recipient stays null and populateProfile shows
        // placeholders.
        ContactStore contactStore = ChatManager.getInstance().getMessageSender();

        if (contactStore != null) {
            User contact = contactStore.getContact(recipientId);
            if (contact != null) {
                recipient = contact;
            }
        }

        conversation = ChatManager.getInstance().getGroupHandler().getConversation(recipientId);

        // initViews must come before initDatabase because loadMedia writes to views and passes
        // displayName, both of which initViews sets.
        initViews();
        initDatabase();
        // Must follow initDatabase, because the starred count query uses the database field it
        // opens.
        setupStarredMessages(recipientId);
    }

    /**
     * Opens the encrypted database and loads the first media page; getLoggedUser must return a
     * user, since its password unlocks the database.
     */
    private void initDatabase() {

        currentAccount = ChatManager.getInstance().getLoggedUser();
        database = ChatDatabase.getInstance(this).getWritableDatabase(currentAccount.getPassword());
        // Matches rows whose f.is_downloaded is 1 and whose messages.message_type is one of twelve
        // listed types. It names an alias f and the messages table, so it only works inside a
        // query that supplies both.
        mediaFilter = "f.is_downloaded = 1 AND " +
                "(" +
                "messages.message_type = \"image\" OR " +
                "messages.message_type = \"video\" OR " +
                "messages.message_type = \"pdf\" OR " +
                "messages.message_type = \"doc\" OR " +
                "messages.message_type = \"docx\" OR " +
                "messages.message_type = \"xls\" OR " +
                "messages.message_type = \"xlsx\" OR " +
                "messages.message_type = \"xla\" OR " +
                "messages.message_type = \"xlt\" OR " +
                "messages.message_type = \"txt\" OR " +
                "messages.message_type = \"ppt\" OR " +
                "messages.message_type = \"pptx\" " +
                ")";

        // Offset 0 loads the first page only; no later call asks for further pages.
        loadMedia(0, mediaFilter, recipientId);
    }

    private void setupStarredMessages(String recipientId) {
        // A count of 0 leaves the label at its layout default. Only onActivityResult hides it
        // explicitly.
        int saveCount = ChatDatabase.getInstance(this).countStarredMessages(database, recipientId);

        if (saveCount > 0) {
            starredCountText.setVisibility(View.VISIBLE);
            starredCountText.setText(saveCount + " yıldızlı mesaj");
        }

        starredMessageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, StarredMessageActivity.class);
                intent.putExtra("recipient_id", recipientId);
                // The request code is matched in onActivityResult, which refreshes the count from
                // the returned extra.
                startActivityForResult(intent, 29122022);

            } });
    }

    @SuppressLint({"SetTextI18n", "UseCompatLoadingForDrawables"})
    private void initViews() {

        Toolbar toolbar = findViewById(R.id.profile_toolbar);
        setSupportActionBar(toolbar);
        // Not null here, because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setContentInsetStartWithNavigation(0);

        profileImage = findViewById(R.id.profile_image);
        messageImage = findViewById(R.id.img_message);
        audioCallImage = findViewById(R.id.img_audio_call);
        videoCallImage = findViewById(R.id.img_video_call);

        screenNameText = findViewById(R.id.profile_screen_name);
        statusText = findViewById(R.id.profile_status_text);
        emailText = findViewById(R.id.profile_email);
        phoneText = findViewById(R.id.profile_phone_number);
        silentSwitch = findViewById(R.id.silentSwitch);
        muteDueDateText = findViewById(R.id.profile_mute_due_date);
        tuneNameText = findViewById(R.id.profile_tune_name);
        blockText = findViewById(R.id.profile_block_text);
        starredCountText = findViewById(R.id.starred_messages_count);

        starredMessageLayout = findViewById(R.id.profile_starred_message);
        filePermissionSwitch = findViewById(R.id.filePermissionSwitch);
        headerTitle = findViewById(R.id.header_title);
        mediaRecyclerView = findViewById(R.id.recycler_view_larger_horizontal);
        filesCountText = findViewById(R.id.number_of_files);

        if (recipient == null) {
            displayName = recipientId;
        } else {
            displayName = isNotEmpty(recipient.getDisplayName()) ? recipient.getDisplayName() : recipient.getEmail();
        }

        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapseToolbar);
        collapsingToolbarLayout.setTitle(displayName);
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.CollapseTitleTextStyle);

        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        // Recolours the up arrow to match the header: white over the collapsed bar, accent over
        // the expanded image.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

                boolean isCollapsed;

                // The bar is collapsed only when the offset equals minus the total scroll range,
                // e.g. range 300 and offset -300; any offset from -299 to 0 counts as expanded.
                if (verticalOffset ==  -1 * appBarLayout.getTotalScrollRange()) {
                    isCollapsed = true;
                } else {
                    isCollapsed = false;
                }


                if(isCollapsed){
                    toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.white));
                } else{
                    toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.colorAccent));
                }
            }});

        mediaLayout = findViewById(R.id.profile_media);
        muteLayout = findViewById(R.id.profile_mute);
        tuneLayout = findViewById(R.id.profile_tune);
        banUserLayout = findViewById(R.id.profile_ban_user);
        sharePermissionLayout = findViewById(R.id.profile_share_file_permission);
        pageStatusLayout = findViewById(R.id.profile_page_status);

        // Passing null here starts the whois lookup and leaves placeholders in place until it
        // answers.
        populateProfile(recipient);
        setupMediaClick(displayName);
        setupMuteButton();
        setupTuneButton();
        setupMessageButton();
        setupAudioCall();
        setupVideoCall();
    }

    /**
     * Loads one page of up to 10 matching messages into a horizontal strip and shows the total
     * matching count, not the page size. With no matches the whole media section is hidden, so the
     * count and click targets are only set when there is something to show.
     */
    private void loadMedia(int offset, String filter, String recipientId) {
        List<Message> messages = ChatDatabase.getInstance(this).getMessagesPage(database, recipientId, offset, filter, 10);
        // Counts across all pages, so the label can read e.g. 37 while the strip holds 10 items.
        int counts = ChatDatabase.getInstance(this).countFilesWithType(database, recipientId, filter);
        if (messages.size() > 0) {
            filesCountText.setText(String.valueOf(counts));
            mediaRecyclerView
                    .setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            SpacingItemDecoration itemDecoration = new SpacingItemDecoration(20);

            mediaRecyclerView.addItemDecoration(itemDecoration);
            // Stable ids are enabled before the adapter is attached, which RecyclerView requires.
            MediaAdapter3 mediaAdapter3 = new MediaAdapter3(this, messages, recipientId, displayName);
            mediaAdapter3.setHasStableIds(true);
            mediaRecyclerView.setAdapter(mediaAdapter3);

            // One listener for both the strip and the header, opening the media viewer with the
            // same request code that onActivityResult checks.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(ProfileActivity.this, MediaViewerActivity.class);
                    intent.putExtra("title", displayName);
                    intent.putExtra("BUNDLE_RECIPIENT_ID", recipientId);
                    startActivityForResult(intent, 6614);
                } };

            mediaRecyclerView.setOnClickListener(onClickListener);

            headerTitle.setOnClickListener(onClickListener);
        } else {
            // Only the section is hidden; the header keeps no click listener in this case.
            mediaLayout.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void populateProfile(User recipient) {
        if (recipient == null) {
            // Empty URL here, so the image area is still cleared before the contact arrives.
            GlideUtils.loadImageRemoteCached(this, profileImage, "", false);
            screenNameText.setText("Yükleniyor");
            statusText.setText("Yükleniyor");
            emailText.setText("Yükleniyor");
            phoneText.setText("Yükleniyor");

            fetchContact(recipientId);
        } else {
            GlideUtils.loadImageRemoteCached(this, profileImage, recipient.getPictureUrl(), false);

            String screenName;

            if (isNotEmpty(recipient.getScreenName())) {
                screenName = recipient.getScreenName();
            } else {
                screenName = "";
            }

            screenNameText.setText(screenName);

            String statusTextValue;

            if (isNotEmpty(recipient.getStatus())) {
                statusTextValue = recipient.getStatus();
            } else {
                statusTextValue = "";
            }

            // Trimming makes a whitespace-only status count as empty, which hides the whole status
            // row rather than showing a blank line.
            if (statusTextValue.trim().equals("")) {
                pageStatusLayout.setVisibility(View.GONE);;
            } else {
                statusText.setText(statusTextValue);
            }

            String emailText2;

            if (isNotEmpty(recipient.getEmailAddress())) {
                emailText2 = recipient.getEmailAddress();
            } else {
                emailText2 = "";
            }

            emailText.setText(emailText2);

            String phoneText2;

            if (isNotEmpty(recipient.getPhone())) {
                phoneText2 = recipient.getPhone();
            } else {
                phoneText2 = "";
            }

            // Adds a leading plus to non-empty numbers that lack one, e.g. "12345" becomes
            // "+12345"; "+12345" and "" stay as they are.
            if(!phoneText2.isEmpty() && !phoneText2.startsWith("+")){
                phoneText2 = "+" + phoneText2;
            }

            phoneText.setText(phoneText2);
            // setupSharePermission comes last because it reads recipient.isVisible for the switch
            // state.
            setupImageClick(emailText2);
            setupSharePermission();
        }
    }

    /**
     * Asks the server for a contact that the store does not have. When the store is null or
     * already holds the id, nothing is requested.
     */
    private void fetchContact(final String id) {
        ContactStore contactStore = ChatManager.getInstance().getMessageSender();

        if (contactStore != null) {

            final User contact = contactStore.getContact(id);

            if (contact == null) {

                ChatManager.getInstance().fetchWhois(id, new ChatManager.WhoisCallback() {
                    @Override
                    public void onSuccess(User result) {

                        // The plus prefix is applied here because bindContact, unlike
                        // populateProfile, does not add it.
                        String phoneText2 = result.getPhone();

                        if(!phoneText2.isEmpty() && !phoneText2.startsWith("+")){
                            phoneText2 = "+" + phoneText2;
                        }

                        result.setPhone(phoneText2);

                        // Views are bound from the result before the field is replaced, and
                        // setupSharePermission runs after, since it reads the field.
                        bindContact(result);

                        recipient = result;

                        setupSharePermission();
                    }

                    @Override
                    public void onError(Exception e) {

                        // A blank UserAccount keeps recipient non-null for the message and call
                        // buttons. The share permission switch is not set up on this path.
                        recipient = new UserAccount();
                        recipient.setEmailAddress("");
                        recipient.setPhone("");
                        recipient.setScreenName("");
                        recipient.setStatus("");
                        bindContact(recipient);
                    }
                });
            }
        }
    }

    /**
     * Fills the profile views from a fetched contact with the same empty-value rules as
     * populateProfile. It uses the application context for the image load and leaves phone
     * formatting to the caller.
     */
    private void bindContact(final User contact) {

        GlideUtils.loadImageRemoteCached(getApplicationContext(), profileImage, contact.getPictureUrl(), false);

        String screenName;

        if (isNotEmpty(contact.getScreenName())) {
            screenName = contact.getScreenName();
        } else {
            screenName = "";
        }

        screenNameText.setText(screenName);

        String statusTextValue;

        if (isNotEmpty(contact.getStatus())) {
            statusTextValue = contact.getStatus();
        } else {
            statusTextValue = "";
        }

        // As in populateProfile, a blank status hides the status row.
        if (statusTextValue.trim().equals("")) {
            pageStatusLayout.setVisibility(View.GONE);;
        } else {
            statusText.setText(statusTextValue);
        }

        String emailText2;

        if (isNotEmpty(contact.getEmailAddress())) {
            emailText2 = contact.getEmailAddress();
        } else {
            emailText2 = "";
        }

        emailText.setText(emailText2);
        String phoneText2;

        if (isNotEmpty(contact.getPhone())) {
            phoneText2 = contact.getPhone();
        } else {
            phoneText2 = "";
        }
        phoneText.setText(phoneText2);
        setupImageClick(emailText2);
    }

    /**
     * Opens the full picture with a shared-element transition keyed on the image's transition
     * name, passing the email the caller resolved (possibly empty).
     */
    private void setupImageClick(final String email) {
        profileImage.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this, ProfilePictureDetailsActivity.class);
            intent.putExtra("email", email);
            String transitionName = ViewCompat.getTransitionName(profileImage);
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(ProfileActivity.this, profileImage, transitionName);
            startActivity(intent, optionsCompat.toBundle());
        });
    }

    /**
     * Opens the conversation with the current recipient object. The channel type is fixed to
     * direct rather than the one received in the intent.
     */
    private void setupMessageButton() {

        messageImage.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this, MessageListActivity.class);

            intent.putExtra("BUNDLE_RECIPIENT", recipient);
            intent.putExtra("BUNDLE_CHANNEL_TYPE", "direct");
            startActivity(intent);
        });
    }

    /**
     * Fetches the recipient's key before each call and stores it as the alias. The call starts at
     * once only if audio permissions are held; otherwise request code 300 hands over to
     * onRequestPermissionsResult, which starts the call on grant.
     */
    private void setupAudioCall() {
        audioCallImage.setOnClickListener(v -> {
            ChatManager.getInstance()
                    .fetchRecipientKey(recipient, new TextResultListener() {
                        @Override
                        public void onSuccess(String result) {
                            recipient.setAlias(result);

                            if (PermissionUtils.hasAllPermissions(ProfileActivity.this, PermissionUtils.audioPermissions)) {
                                ChatActions.getInstance().startCall(recipient, "audio", channelType);
                            } else {
                                ActivityCompat.requestPermissions(ProfileActivity.this, PermissionUtils.audioPermissions, 300);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            // Errors give feedback only when the device is offline; any other
                            // failure is silent.
                            if (!AbstractNetworkReceiver.isNetworkConnected(
                                    getApplicationContext())) {
                                Toast.makeText(getApplicationContext(),
                                                getApplicationContext()
                                                        .getString(
                                                                R.string.check_connection),
                                                Toast.LENGTH_SHORT)
                                                .show();
                            }
                        }
                    });
        });
    }

    /**
     * Same flow as setupAudioCall, but with camera plus audio permissions, the video call type and
     * request code 301.
     */
    private void setupVideoCall() {
        videoCallImage.setOnClickListener(v -> {
            ChatManager.getInstance()
                    .fetchRecipientKey(recipient, new TextResultListener() {
                        @Override
                        public void onSuccess(String result) {
                            recipient.setAlias(result);

                            if (PermissionUtils.hasAllPermissions(ProfileActivity.this, PermissionUtils.audioCameraPermissions)) {
                                ChatActions.getInstance().startCall(recipient, "video", channelType);
                            } else {
                                ActivityCompat.requestPermissions(ProfileActivity.this, PermissionUtils.audioCameraPermissions, 301);
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (!AbstractNetworkReceiver.isNetworkConnected(
                                    getApplicationContext())) {
                                Toast.makeText(getApplicationContext(),
                                                getApplicationContext()
                                                        .getString(
                                                                R.string.check_connection),
                                                Toast.LENGTH_SHORT)
                                                .show();
                            }
                        }
                    });
        });
    }

    /**
     * Makes the whole media section open the viewer, using the same request code as the strip so
     * onActivityResult treats both alike.
     */
    private void setupMediaClick(String title) {
        mediaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileActivity.this, MediaViewerActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("BUNDLE_RECIPIENT_ID", recipientId);
                startActivityForResult(intent, 6614);
            } });
    }

    /**
     * Reacts to user toggles of the mute switch: turning it on opens the mute dialog and turning
     * it off clears the mute. The field refers to itself so dialog callbacks can reattach it after
     * a programmatic change.
     */
    private CompoundButton.OnCheckedChangeListener silentSwitchListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The switch only turns on once a mute duration is chosen in the dialog
            silentSwitch.setChecked(false);
            if (isChecked) {

                // A dialog already showing is left alone rather than opened twice.
                if (muteDialog != null && muteDialog.isShown()) {
                    return;
                }

                // The callback detaches this listener before setting the switch and reattaches it
                // after, so the programmatic change does not reopen the dialog or run stopSilent.
                muteDialog = MuteNotificationDialog.showMuteDialog(getSupportFragmentManager(), activityTag, recipientId, new MuteNotificationListener() {
                    @Override
                    public void onMuteChosen(boolean muteChosen) {
                        silentSwitch.setOnCheckedChangeListener(null);
                        silentSwitch.setChecked(muteChosen);
                        silentSwitch.setOnCheckedChangeListener(silentSwitchListener);
                    }

                    @Override
                    public void onMuteUntil(Long time) {
                        // The dialog reports the end time, shown under the switch in the format
                        // from showMuteDueDate.
                        showMuteDueDate(time);
                    }

                    // These Parcelable methods are overrides that write nothing, so the listener
                    // carries no state through a parcel.
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
            } else {
                // Turning the switch off clears the mute in storage and in the conversation.
                stopSilent();
            }
        }
    };

    /**
     * Restores the switch from the stored mute time. The conversation is tried first; if it
     * throws, e.g. because it is null, the chat settings row for the recipient is read instead,
     * and if that throws too the chat is treated as not muted.
     */
    private void setupSilentSwitch() {
        Long muteTime;

        try {
            muteTime = conversation.getSilent();
        } catch (Exception e) {
            Log.d("!!!", e.getMessage());
            muteTime = null;

            try {
                User sender = ChatManager.getInstance().getLoggedUser();
                SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(sender.getPassword());
                ChatSettings chatSettings = ChatDatabase.getInstance(this).getChatSettingsByCid(database, recipientId);
                muteTime =  chatSettings.getSilent();
            } catch (Exception er) {

            }
        }

        // The checked state is set before the listener is attached, so restoring it does not open
        // the dialog.
        if (muteTime == null) {
            silentSwitch.setChecked(false);
        } else {
            silentSwitch.setChecked(true);
            showMuteDueDate(muteTime);
        }

        silentSwitch.setOnCheckedChangeListener(silentSwitchListener);
    }

    /**
     * Restores the switch, then lets a tap on the whole row open the same mute dialog as the
     * switch.
     */
    private void setupMuteButton() {
        setupSilentSwitch();

        muteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (muteDialog != null && muteDialog.isShown()) {
                    return;
                }

                muteDialog = MuteNotificationDialog.showMuteDialog(getSupportFragmentManager(), activityTag, recipientId, new MuteNotificationListener() {
                    @Override
                    public void onMuteChosen(boolean muteChosen) {
                        silentSwitch.setOnCheckedChangeListener(null);
                        silentSwitch.setChecked(muteChosen);
                        silentSwitch.setOnCheckedChangeListener(silentSwitchListener);
                    }

                    @Override
                    public void onMuteUntil(Long time) {
                        showMuteDueDate(time);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {

                    }
                });
            }
        });
    }

    /**
     * Sets the share-permission switch from recipient.isVisible before attaching the listener, so
     * the initial state does not send a server update. Requires a non-null recipient.
     */
    private void setupFilePermissionSwitch() {
        boolean isChecked = recipient.isVisible();
        filePermissionSwitch.setChecked(isChecked);

        filePermissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateFilePermission(isChecked);
            }
        });
    }

    /**
     * Wires the switch, while a tap on the surrounding row only logs the switch state.
     */
    private void setupSharePermission() {
        setupFilePermissionSwitch();

        sharePermissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("!!!", "isChecked: " + filePermissionSwitch.isChecked());
            }
        });
    }

    /**
     * Sends the new permission to the server keyed by the recipient's email. On success the local
     * object is updated, and the store copy is saved only if the store already holds that contact.
     * On error nothing is reverted, so the switch keeps the user's choice.
     */
    private void updateFilePermission(boolean isChecked) {

        ChatManager.getInstance().setSharePerm(recipient.getEmail(), isChecked, new ChatManager.SharePermCallback() {
            @Override
            public void onSuccess() {
                recipient.setVisible(isChecked);
                User contact = ChatManager.getInstance().getMessageSender().getContact(recipient.getEmail());
                if (contact != null) {
                    ChatManager.getInstance().getMessageSender().saveContact(recipient);
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Clears the mute: the chat settings row gets a null silent value and shownotification "1".
     * The conversation, if present, is updated and reported to the conversations listener with a
     * marker string. The due date is hidden and result code 6615 is set for the caller.
     */
    private void stopSilent() {
        User sender = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(sender.getPassword());
        // Each returned Long is unboxed and discarded, so a null return would throw here before
        // the conversation update.
        ChatDatabase.getInstance(getApplicationContext()).updateChatSettings(database, recipientId, "silent", null).longValue();
        ChatDatabase.getInstance(getApplicationContext()).updateChatSettings(database, recipientId, "shownotification", "1").longValue();
        try {
            conversation.setSilent((Long) null);
            conversation.setCreatorName("1");
            // The conversation update is signalled through onMessageDeleted with a marker string
            // that tells it apart from a real deletion.
            ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_stop_silent_time");
        } catch(Exception e) {
            Log.e(activityTag, "stopSilentTime: conversation is null " + e.getMessage());
            e.printStackTrace();
        }

        // Runs even when the conversation update failed, since storage was already cleared above.
        muteDueDateText.setVisibility(View.GONE);
        setResult(6615);
    }

    /**
     * Shows the current tone name, then lets a tap on the row open the tone picker, guarded
     * against duplicates like the mute dialog.
     */
    private void setupTuneButton() {
        loadTuneName();

        tuneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (ringtoneDialog != null && ringtoneDialog.isShown()) {
                    return;
                }

                ringtoneDialog = SelectToneDialog.showToneDialog(getSupportFragmentManager(), activityTag, recipientId, new SelectToneListener() {
                    @Override
                    public void onToneSelected(String toneName) {
                        // The name chosen in the picker replaces the label at once; a null name
                        // hides it.
                        setTuneName(toneName);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                    }
                });
            }
        });
    }

    /**
     * Finds a label for the chat's notification tone, starting from a fixed default. The tone URI
     * comes from the conversation's status text, or from the stored chat settings tone when that
     * throws. A title of "new_sound" or "" keeps the default.
     */
    private void loadTuneName() {
        String ringtoneName = "Varsay\u0131lan Y\u0131ld\u0131z Sesi";

        try {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(conversation.getStatusText()));
            String tuneName = ringtone.getTitle(this);
            if (!tuneName.equals("new_sound") && !tuneName.equals("")) {
                ringtoneName = tuneName;
            }
        } catch (Exception e) {
            Log.d("!!!", e.getMessage());
            try {
                User sender = ChatManager.getInstance().getLoggedUser();
                SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(sender.getPassword());
                ChatSettings chatSettings = ChatDatabase.getInstance(this).getChatSettingsByCid(database, recipientId);
                // Any failure here, such as no settings row or no ringtone for the URI, keeps the
                // default label.
                Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(chatSettings.getTone()));
                String tuneName = ringtone.getTitle(this);
                if (!tuneName.equals("new_sound") && !tuneName.equals("")) {
                    ringtoneName = tuneName;
                }
            } catch (Exception er) {

            }
        }

        setTuneName(ringtoneName);
    }

    /**
     * A null name hides the label instead of showing empty text.
     */
    private void setTuneName(String toneName) {
        if (toneName == null) {
            tuneNameText.setVisibility(View.GONE);
        } else {
            tuneNameText.setVisibility(View.VISIBLE);
            tuneNameText.setText(toneName);
        }
    }

    /**
     * Builds the mute end label from epoch milliseconds: a today or tomorrow prefix before the
     * formatted time, and the formatted time alone otherwise. The same-week and later branches
     * produce identical text.
     */
    private void showMuteDueDate(Long muteTime) {
        muteDueDateText.setVisibility(View.VISIBLE);
        String due = "";

        if (DateUtils.isToday(muteTime)) {
            due = "Bugün " + DateHelper.formatMessageTime(muteTime) + " 'e kadar";
        } else if (DateHelper.isTomorrow(muteTime)) {
            due = "Yarın " + DateHelper.formatMessageTime(muteTime) + " 'e kadar";
        } else if (DateHelper.isSameWeek(muteTime)) {
            due = DateHelper.formatMessageTime(muteTime) + " 'e kadar";
        } else {
            due = DateHelper.formatMessageTime(muteTime) + " 'e kadar";
        }
        muteDueDateText.setText(due);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the media viewer returns 6614, this screen passes that result and its data to its
        // own caller and closes.
        if (requestCode == 6614 && resultCode == 6614) {
            setResult(6614, data);
            finish();
        } else if (requestCode == 29122022) {
            // Reads the count from the returned intent, which must be non-null here; a missing
            // extra counts as 0 and hides the label.
            int count = data.getIntExtra("starred_count", 0);

            if (count > 0) {

                starredCountText.setVisibility(View.VISIBLE);
                starredCountText.setText(count + " Yıldızlı mesaj");
            } else {

                starredCountText.setVisibility(View.GONE);
            }

        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 300) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(recipient, "audio", channelType);
            } else if (PermissionUtils.anyPermissionMissing(this, permissions)) {
                PermissionUtils.showPermissionDialogSimple(this, getResources().getString(R.string.permission_call_audio), R.drawable.ic_mic_on, false);
            }

        } else if (requestCode == 301) {

            if (PermissionUtils.allGranted(grantResults)) {

                ChatActions.getInstance().startCall(recipient, "video", channelType);
            } else if (PermissionUtils.anyPermissionMissing(this, permissions)) {

                // The last argument is true here and false for the audio case, the only other
                // difference between the two dialogs besides the message text.
                PermissionUtils.showPermissionDialogSimple(this, getString(R.string.permission_call_video), R.drawable.ic_mic_on, true);
            }
        }
    }
}
