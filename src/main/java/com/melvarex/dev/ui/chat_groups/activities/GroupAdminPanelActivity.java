/*
 * Shows a chat group's profile screen, lets members change its settings and keeps the screen in
 * step with group updates. onCreate loads the group and its conversation from ChatManager,
 * registers this activity as a group listener and binds views. A role lookup runs once per group,
 * until the group is marked pinned, and it broadcasts the result to every group listener, this
 * activity included. onGroupUpdated then rebinds the screen. The encrypted database handle set in
 * loadMedia is shared by the media preview and starred-message count, so bindGroupData must run
 * before setupStarredMessages. Mute, tone, send-permission and file-permission changes go through
 * dialogs, server callbacks and the database.
 */
package com.melvarex.dev.ui.chat_groups.activities;

import androidx.appcompat.app.AlertDialog;
import app.chat.ChatGroup;
import app.chat.ChatManager;
import app.chat.ChatException;
import app.chat.ChatSettings;
import app.chat.Conversation;
import app.chat.DateHelper;
import app.chat.GroupManager;
import app.chat.GroupUpdateListener;
import app.chat.MemberClickListener;
import app.chat.MemberListAdapter;
import app.chat.Message;
import app.chat.ChatDatabase;
import app.chat.MessageListener;
import app.chat.MuteNotificationDialog;
import app.chat.MuteNotificationListener;
import app.chat.HttpClient;
import app.chat.ResponseCallback;
import app.chat.SelectToneDialog;
import app.chat.SelectToneListener;
import app.chat.SpacingItemDecoration;
import app.chat.StringUtils;
import app.chat.DarkModeUtils;
import app.chat.Config;
import app.chat.GlideUtils;
import app.chat.MediaAdapter3;
import app.chat.User;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.switchmaterial.SwitchMaterial;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.melvarex.dev.R;
import com.melvarex.dev.connectivity.AbstractNetworkReceiver;
import com.melvarex.dev.ui.media.MediaViewerActivity;
import com.melvarex.dev.ui.messages.activities.ProfilePictureDetailsActivity;
import com.melvarex.dev.ui.messages.activities.StarredMessageActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the group manager in onCreate and removed in onDestroy, so onGroupUpdated
 * receives group changes only while the activity exists; also receives member-row clicks from the
 * member adapter.
 */
public class GroupAdminPanelActivity extends AppCompatActivity implements GroupUpdateListener, MemberClickListener {

    private static final String TAG = GroupAdminPanelActivity.class.getName();


    /**
     * Logged user read once in onCreate; bindGroupHeader compares its email address with the group
     * owner.
     */
    private User currentUser;
    private String groupId;
    /**
     * Replaced in loadMemberList by the factory's current instance after members are merged, so
     * later reads see the merged member map.
     */
    private ChatGroup group;
    private GroupManager groupManager;
    private Conversation conversation;
    private User dbUser;
    /**
     * Encrypted database opened with the logged user's password in loadMedia; null until
     * bindGroupData has run, which is why onCreate binds data before counting starred messages.
     */
    private SQLiteDatabase database;
    /**
     * SQL WHERE fragment that limits the preview to downloaded files of the listed message types;
     * passed unchanged to both the page query and the count query.
     */
    private String mediaQuery;

    private Toolbar toolbar;
    private Menu menu;
    private ImageView groupImage;
    private TextView adminText, dateText, memberCountText;
    private LinearLayout addPersonRow, leaveRow, viewAllPersonRow, toneRow, filePermissionRow;
    private ConstraintLayout mediaRow, muteRow, canSendMessageRow, groupPersonRow, starredMessagesRow;
    private TextView canSendMessageStatus, muteDueDateText, toneNameText, starredMessagesCount;
    private SwitchMaterial muteSwitch, filePermissionSwitch;
    private ProgressBar progressBar;
    private View headerTitle;

    private RecyclerView mediaRecyclerView;
    private RecyclerView memberRecyclerView;
    private TextView numberOfFiles;
    private TextView viewAllPersonText;

    /**
     * members comes from the group when data is bound and is used for the membership test in the
     * menu; memberList holds the list after the server member fetch.
     */
    private List<User> members, memberList;
    private MemberListAdapter membersAdapter;
    private MuteNotificationDialog muteDialog;
    private SelectToneDialog selectToneDialog;
    /**
     * Role code used as an index into the sender-type string array: "0" selects the first entry
     * (all users) and "1" the second (only admins); it falls back to "0" when the group has no
     * invite code.
     */
    private String canSendMessageRole;
    /**
     * Holds the radio choice while the send-permission dialog is open; it is only sent to the
     * server and applied on OK.
     */
    private String pendingCanSendMessageRole;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: initViews must find the views before any bind call, and
        // bindGroupData opens the database that setupStarredMessages later reads.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_profile);

        currentUser = ChatManager.getInstance().getLoggedUser();

        groupId = getIntent().getStringExtra("BUNDLE_GROUP_ID");
        group = ChatManager.getInstance().getMessageFactory().getGroup(groupId);
        conversation = ChatManager.getInstance().getGroupHandler().getConversation(groupId);
        groupManager = ChatManager.getInstance().getMessageFactory();
        // The listener is added before loadUserRoles starts, so the broadcast from that callback
        // also reaches this activity and rebinds the screen.
        groupManager.addGroupsListener(this);

        // Taken from the group's invite code, which loadUserRoles fills from the server's "type"
        // field.
        canSendMessageRole = StringUtils.isNotEmpty(group.getInviteCode()) ? group.getInviteCode() : "0";

        initViews();
        // Pinned is set only after a successful role lookup, so each group is looked up once and
        // later openings use the stored data.
        if (!group.isPinned()) {
            loadUserRoles();
        }
        bindGroupData(group);
        bindGroupHeader(group);
        setupStarredMessages(groupId);
    }

    /**
     * Asks the server for the logged user's role in this group and copies the answer into the
     * local group. Status "200" updates role, rejoin state, send permission, file permission and
     * the group header data, then marks the group pinned, persists it and notifies all group
     * listeners. Status "61" clears the group's topic and display name, notifies listeners and
     * removes stored keys. Any parse or runtime failure is only logged, and the group stays
     * unpinned so the lookup is retried the next time the screen opens.
     */
    private void loadUserRoles() {
        ChatManager.getInstance().getGroupInfo(group.getGroupId(), new ChatManager.GroupInfoCallback() {
            @Override
            public void onSuccess(String jsonStringResult) {
                try {
                    JSONObject jsonResultObject = new JSONObject(jsonStringResult);
                    String status = jsonResultObject.getString("status");

                    // Any status other than "200" or "61" leaves the group unchanged.
                    if (status.equals("200")) {
                        String inviteCode = jsonResultObject.getString("type");

                        // Only a "member" role with type "1" marks the group active; an "admin"
                        // role takes no action here.
                        if (inviteCode.equals("1")) {
                            String role = jsonResultObject.getString("role");

                            if (role.equals("member")) {
                                group.setActive(true);
                                ChatManager.getInstance().getMessageFactory().updateGroup(group);
                            } else if (role.equals("admin")) {
                            }
                        }

                        // Rejoin handling is gated by a static flag on ChatGroup, and its own
                        // catch keeps a failure here from skipping the updates that follow.
                        if (ChatGroup.enabled) {
                            try {
                                JSONArray group_rejoins = jsonResultObject.getJSONArray("rejoins");

                                if (group_rejoins.length() > 0) {
                                    // Gson with the raw List class gives a list of the JSON
                                    // values; for string entries, contains matches the user's
                                    // email directly.
                                    List<String> rejoins = new Gson().fromJson(group_rejoins.toString(), List.class);

                                    User currentUser = ChatManager.getInstance().getLoggedUser();

                                    // A user already listed in rejoins only gets a log line;
                                    // nothing is sent.
                                    if (rejoins.contains(currentUser.getEmail())) {
                                        Log.d("!!!", "sada");
                                    } else if (!rejoins.contains(currentUser.getEmail()) && !StringUtils.isNotEmpty(group.getDisplayName())) {
                                        ArrayList<String> groupAdd = new ArrayList<>();
                                        groupAdd.add(group.getGroupId());
                                        ChatManager.getInstance().rejoinSpecGroups(groupAdd);
                                    } else {
                                        String[] rejoinArray = new String[group_rejoins.length()];
                                        for (int i = 0; i < group_rejoins.length(); i++) {
                                            rejoinArray[i] = group_rejoins.optString(i);
                                        }
                                        ChatManager.getInstance().rejoinGroups(rejoinArray, group);
                                    }
                                } else if (group_rejoins.length() == 0 && !StringUtils.isNotEmpty(group.getDisplayName())) {
                                    ArrayList<String> groupAdd = new ArrayList<>();
                                    groupAdd.add(group.getGroupId());
                                    ChatManager.getInstance().rejoinSpecGroups(groupAdd);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // group_data is required: if it is missing, the JSONException skips
                        // everything below, including pinning, so the lookup repeats on the next
                        // open.
                        JSONObject groupData = jsonResultObject.getJSONObject("group_data");

                        User loggedUser = ChatManager.getInstance().getLoggedUser();
                        String role = jsonResultObject.getString("role");

                        // Records the server role for the logged user in the group's member map,
                        // and stores "type" as the invite code that drives the send-permission
                        // row.
                        group.addMember(loggedUser.getEmail(), role);
                        group.setInviteCode(inviteCode);

                        // The share_perm boolean is kept in the group's locked flag, which
                        // bindFilePermission later shows on the file-permission switch.
                        boolean sharePerm = jsonResultObject.getBoolean("share_perm");
                        group.setLocked(sharePerm);

                        try {
                            String topic = groupData.getString("topic");

                            // Header fields are refreshed only when the server topic differs from
                            // the stored group name; for example, a group stored as "A" with
                            // server topic "B" gets name, owner, creation date and public_key
                            // copied and written to the database.
                            if (!group.getName().equals(topic)) {
                                String owner = groupData.getString("created");
                                long createdOn = groupData.getLong("created_date");
                                String delegateKey = groupData.getString("public_key");

                                group.setName(topic);
                                group.setOwner(owner);
                                group.setCreatedOn(createdOn);
                                // The server's public_key value goes into the group's topic field;
                                // bindGroupData and the menu treat a null topic as the signal to
                                // hide the member-only rows.
                                group.setTopic(delegateKey);

                                User user = ChatManager.getInstance().getLoggedUser();
                                SQLiteDatabase db = ChatDatabase.getInstance(GroupAdminPanelActivity.this).getWritableDatabase(user.getPassword());
                                long updated = ChatDatabase.getInstance(GroupAdminPanelActivity.this).updateGroup(db, group);
                                // The conversation title is changed only when the database update
                                // reports at least one changed row; the conversations listener is
                                // told through onMessageDeleted with a reason tag so the list
                                // refreshes.
                                if (updated > 0) {
                                    Conversation conversation = ChatManager.getInstance().getGroupHandler().getConversation(group.getGroupId());
                                    if (conversation != null) {
                                        conversation.setContactFullname(topic);
                                        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_topic_change");
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Pinning and persisting here stops later onCreate calls from repeating
                        // the lookup.
                        group.setPinned(true);
                        ChatManager.getInstance().getMessageFactory().updateGroup(group);

                        // Notifies every registered group listener, so this activity's
                        // onGroupUpdated rebinds the screen with the new data.
                        List<GroupUpdateListener> listeners = ChatManager.getInstance().getMessageFactory().getGroupsListeners();

                        if (listeners != null) {
                            for (GroupUpdateListener listener : listeners) {
                                listener.onGroupUpdated(group, null);
                            }
                        }
                    } else if (status.equals("61")) {
                        // Records whether the group held a topic or display name before both are
                        // cleared; the database keys are cleared only in that case, which avoids a
                        // database write for groups that had nothing stored.
                        boolean hadKeys = StringUtils.isNotEmpty(group.getTopic()) || StringUtils.isNotEmpty(group.getDisplayName());
                        group.setTopic(null);
                        group.setDisplayName(null);
                        ChatManager.getInstance().getMessageFactory().updateGroup(group);

                        List<GroupUpdateListener> listeners = ChatManager.getInstance().getMessageFactory().getGroupsListeners();

                        if (listeners != null) {
                            for (GroupUpdateListener listener : listeners) {
                                listener.onGroupUpdated(group, null);
                            }
                        }

                        if (hadKeys) {
                            User user = ChatManager.getInstance().getLoggedUser();
                            SQLiteDatabase db = ChatDatabase.getInstance(GroupAdminPanelActivity.this).getWritableDatabase(user.getPassword());
                            ChatDatabase.getInstance(GroupAdminPanelActivity.this).clearGroupKeys(db, group);
                        }

                    }
                } catch (JSONException ex) {
                    // Parse and runtime errors are only logged; the group is not pinned, so the
                    // next open tries again.
                    Log.d("!!!", "getUserRoles JSON_PARSE HATASI " + ex.getMessage());
                } catch (Exception ex) {
                    Log.d("!!!", "getUserRoles success ERROR " + ex.getMessage());
                }
            }

            @Override
            public void onError(Exception ex) {
                Log.d("!!!", "getUserRoles ERROR " + ex.getMessage());
            }
        });

    }

    /**
     * Finds every view and sets up the toolbar with an up arrow. Member-only rows start hidden and
     * are shown later by the bind methods, so nothing appears before membership and topic are
     * known.
     */
    private void initViews() {
        toolbar = findViewById(R.id.group_profile_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setContentInsetStartWithNavigation(0);

        groupImage = findViewById(R.id.group_image);
        adminText = findViewById(R.id.group_admin);
        dateText = findViewById(R.id.group_date);
        memberCountText = findViewById(R.id.group_member_count);

        mediaRow = findViewById(R.id.row_media);
        muteRow = findViewById(R.id.row_mute);
        toneRow = findViewById(R.id.row_tune);
        canSendMessageRow = findViewById(R.id.row_can_send_message);
        addPersonRow = findViewById(R.id.view_add_person);
        filePermissionRow = findViewById(R.id.row_can_share_file_permission);
        groupPersonRow = findViewById(R.id.row_group_person);
        leaveRow = findViewById(R.id.row_leave_button);
        viewAllPersonRow = findViewById(R.id.view_all_person);

        canSendMessageStatus = findViewById(R.id.status_can_send_message);
        muteSwitch = findViewById(R.id.silentSwitch);
        filePermissionSwitch = findViewById(R.id.groupFilePermissionSwitch);
        muteDueDateText = findViewById(R.id.group_mute_due_date);
        toneNameText = findViewById(R.id.group_tune_name);

        starredMessagesCount = findViewById(R.id.starred_messages_count);
        starredMessagesRow = findViewById(R.id.profile_starred_message);


        muteRow.setVisibility(View.GONE);
        toneRow.setVisibility(View.GONE);
        canSendMessageRow.setVisibility(View.GONE);
        addPersonRow.setVisibility(View.GONE);
        filePermissionRow.setVisibility(View.GONE);
        groupPersonRow.setVisibility(View.GONE);
        leaveRow.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        headerTitle = findViewById(R.id.header_title);

        mediaRecyclerView = findViewById(R.id.recycler_view_larger_horizontal);
        numberOfFiles = findViewById(R.id.number_of_files);

        memberRecyclerView = findViewById(R.id.person_recycler_view_vertical);
        viewAllPersonText = findViewById(R.id.view_all_person_text);
    }

    /**
     * Opens the encrypted database with the logged user's password, stores the handle in the
     * shared field for later queries, builds the filter for downloaded media and document
     * messages, and loads the first preview page.
     */
    private void loadMedia() {
        dbUser = ChatManager.getInstance().getLoggedUser();
        database = ChatDatabase.getInstance(this).getWritableDatabase(dbUser.getPassword());

        // Downloaded media and document messages
        mediaQuery = "f.is_downloaded = 1 AND (messages.message_type = \"image\" OR messages.message_type = \"video\""
                + " OR messages.message_type = \"pdf\""
                + " OR messages.message_type = \"doc\""
                + " OR messages.message_type = \"docx\""
                + " OR messages.message_type = \"xls\""
                + " OR messages.message_type = \"xlsx\""
                + " OR messages.message_type = \"xla\""
                + " OR messages.message_type = \"xlt\""
                + " OR messages.message_type = \"txt\""
                + " OR messages.message_type = \"ppt\""
                + " OR messages.message_type = \"pptx\" )";

        // Page 0 is the first page; loadMediaPreview asks for 10 messages per page.
        loadMediaPreview(0, mediaQuery);
    }

    /**
     * Shows the starred-message count for this group, if it is above zero, from the database
     * handle set by loadMedia. The row opens the starred-message screen, and onActivityResult uses
     * the request code to update the count when that screen returns.
     */
    private void setupStarredMessages(String cid) {
        int starredMessageCount = ChatDatabase.getInstance(this).countStarredMessages(database, cid);
        if (starredMessageCount > 0) {
            starredMessagesCount.setVisibility(View.VISIBLE);
            starredMessagesCount.setText(starredMessageCount + " yıldızlı mesaj");
        }
        starredMessagesRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupAdminPanelActivity.this, StarredMessageActivity.class);
                intent.putExtra("recipient_id", groupId);
                startActivityForResult(intent, 29122022);
            }
        });
    }

    /**
     * The layout manager is set before loading, because loadMemberList only sets the adapter once
     * the server reply arrives.
     */
    private void setupMemberList() {
        memberRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        memberRecyclerView.setHasFixedSize(true);

        loadMemberList();
    }

    /**
     * Runs from onResume, so the image is loaded again each time the screen comes back to the
     * foreground.
     */
    private void loadGroupImage(ChatGroup group) {
        // For hidden groups the image is fetched with a CDN user-agent header and with disk and
        // memory caching off, so each load goes to the network.
        if (group.isHidden()) {
            int resid = DarkModeUtils.getAvatarResource(this, true);

            String url = group.getThumbnailUrl();
            GlideUrl remoteUrl = null;
            // If building the URL fails, remoteUrl stays null and Glide shows the avatar resource
            // set as the error image.
            try {
                remoteUrl = new GlideUrl(url, new LazyHeaders.Builder()
                        .addHeader("CDN-User-Agent", Config.getCdnUserAgent())
                        .build());
            } catch (Exception e) {
            }

            Glide.with(this)
                    .load(remoteUrl)
                    .placeholder(resid)
                    .error(resid)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(groupImage);
        } else {
            // Other groups load through the shared cached image helper.
            GlideUtils.loadImageRemoteCached(this, groupImage, group.getThumbnailUrl(), true);
        }
    }

    /**
     * Binds the header: the image click opens the profile-picture screen with a shared-element
     * transition, the collapsing toolbar shows the group name, and the text lines show who created
     * the group and when.
     */
    private void bindGroupHeader(ChatGroup group) {
        groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupAdminPanelActivity.this, ProfilePictureDetailsActivity.class);
                intent.putExtra("email", group.getGroupId());
                ActivityOptionsCompat transition = ActivityOptionsCompat.makeSceneTransitionAnimation(GroupAdminPanelActivity.this,
                        groupImage,
                        ViewCompat.getTransitionName(groupImage));
                startActivity(intent, transition.toBundle());
            }
        });

        // Set status bar color
        getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapseToolbar);

        collapsingToolbarLayout.setTitle(group.getName());
        collapsingToolbarLayout.setExpandedTitleTextAppearance(R.style.CollapseTitleTextStyle);


        // Tint the back arrow and overflow icon depending on whether the app bar is collapsed
        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        // verticalOffset equals minus the total scroll range only when the app bar is fully
        // collapsed; for example, with a range of 300 the icons turn white at -300 and use the
        // accent color at any other offset.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (verticalOffset == appBarLayout.getTotalScrollRange() * -1) {
                    toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.white));
                    toolbar.getOverflowIcon().setTint(getResources().getColor(R.color.white));
                } else {
                    toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.colorAccent));
                    toolbar.getOverflowIcon().setTint(getResources().getColor(R.color.colorAccent));
                }
            }
        });

        // An empty owner leaves only the fixed suffix; the current user as owner shows a fixed
        // word for "you"; any other owner shows the matching contact's display name, or the raw
        // address when no contact matches.
        String groupOwner = "";

        if (StringUtils.isNotEmpty(group.getOwner())) {
            if (!group.getOwner().equals(currentUser.getEmailAddress())) {
                groupOwner = group.getOwner();
                for (User contact : ChatManager.getInstance().getMessageSender().getContacts()) {
                    if (contact.getEmailAddress().equals(group.getOwner())) {
                        groupOwner = contact.getDisplayName();
                        break;
                    }
                }
            } else {
                groupOwner = "Siz";
            }
        }

        adminText.setText(groupOwner + " tarafından oluşturuldu");

        // The creation time stored in the group is formatted by DateHelper for the chat date line.
        String createdOn = DateHelper.formatChatDate(this, group.getCreatedOn().longValue());
        dateText.setText(createdOn);
    }

    /**
     * Binds the data that depends on membership and topic. Runs from onCreate and again from
     * onGroupUpdated, so each call reloads media and reattaches row listeners.
     */
    private void bindGroupData(ChatGroup group) {
        loadMedia();

        // Membership is decided by whether the group's member list contains the logged user; this
        // uses the list's contains, so it depends on how User defines equality.
        members = group.getMemberList();

        // Members see send permission, add-person and file-permission rows; non-members have those
        // rows hidden.
        if (members.contains(ChatManager.getInstance().getLoggedUser())) {
            setupAdminControls();
            setupCanSendMessageRow();
            setupAddPersonRow();
            setupFilePermissionRow();
        } else {
            canSendMessageRow.setVisibility(View.GONE);
            addPersonRow.setVisibility(View.GONE);
            filePermissionRow.setVisibility(View.GONE);
        }
        // A null topic hides every member-only row and rebuilds the menu, so onCreateOptionsMenu
        // returns an empty menu; this check runs after the membership block, so it overrides rows
        // shown there.
        if (group.getTopic() == null) {
            invalidateOptionsMenu();

            muteRow.setVisibility(View.GONE);
            toneRow.setVisibility(View.GONE);
            groupPersonRow.setVisibility(View.GONE);
            leaveRow.setVisibility(View.GONE);
            canSendMessageRow.setVisibility(View.GONE);
            filePermissionRow.setVisibility(View.GONE);
        } else {
            // With a topic present, the member list is fetched and the mute, tone, view-all and
            // leave rows are shown.
            setupMemberList();
            setupMuteRow();
            setupToneRow();
            setupViewAllPersonRow();
            setupLeaveRow();
        }
    }

    /**
     * Loads one page of matching messages and the total count of matching files into the
     * horizontal preview; the count can be larger than the page, for example 10 items shown with
     * 37 counted.
     */
    private void loadMediaPreview(int page, String query) {
        List<Message> messages = ChatDatabase.getInstance(this).getMessagesPage(database, groupId, page, query, 10);

        int numberOfFiles = ChatDatabase.getInstance(this).countFilesWithType(database, groupId, query);

        // With no messages on the page, the whole media row is hidden and no click targets are
        // wired.
        if (messages.size() > 0) {
            this.numberOfFiles.setText(String.valueOf(numberOfFiles));

            mediaRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            mediaRecyclerView.addItemDecoration(new SpacingItemDecoration(20));
            MediaAdapter3 adapter = new MediaAdapter3(this, messages, groupId, group.getName());
            // Stable IDs let the adapter keep item identity when the list is rebound.
            adapter.setHasStableIds(true);
            mediaRecyclerView.setAdapter(adapter);

            // The recycler, header title and count label share one listener that opens the media
            // viewer; onActivityResult checks request code 6614 to forward the viewer's result.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GroupAdminPanelActivity.this, MediaViewerActivity.class);
                    intent.putExtra("title", group.getName());
                    intent.putExtra("BUNDLE_RECIPIENT_ID", groupId);
                    startActivityForResult(intent, 6614);
                }
            };

            mediaRecyclerView.setOnClickListener(onClickListener);
            headerTitle.setOnClickListener(onClickListener);
            this.numberOfFiles.setOnClickListener(onClickListener);
        } else {
            mediaRow.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches members from the server and, on success, merges them into the factory's group,
     * re-reads that group and rebuilds the adapter and count labels. The member adapter is
     * replaced on every load.
     */
    private void loadMemberList() {
        fetchMembers(group, new MembersCallback() {
            @Override
            public void onLoadStart() {
                // A blank space is shown in the count label while the request is running.
                memberCountText.setText(" ");
            }

            @Override
            public void onLoaded(Map<String, String> newMembers) {
                // The merge goes into the instance held by the message factory, and the field is
                // then pointed at that instance, so this screen and others share one group object.
                ChatManager.getInstance().getMessageFactory().getGroup(group.getGroupId()).addMembers(newMembers);
                group = ChatManager.getInstance().getMessageFactory().getGroup(groupId);

                memberList = new ArrayList<>();
                memberList = group.getMemberList();

                // Count labels use the merged list; for example, 5 entries give a label starting
                // with 5 and a link label ending in "(5)".
                memberCountText.setText(memberList.size() + " Katılımcı");
                viewAllPersonText.setText("Tüm grup üyelerini gör" + " (" + memberList.size() + ")");
                membersAdapter = new MemberListAdapter(GroupAdminPanelActivity.this, memberList, group.getGroupId());
                membersAdapter.setSelectable(true);
                membersAdapter.setMemberClickListener(GroupAdminPanelActivity.this);
                memberRecyclerView.setAdapter(membersAdapter);
            }

            @Override
            public void onLoadError(Exception e) {
                Toast.makeText(GroupAdminPanelActivity.this, "Kişiler listesi alınamadı. Lütfen tekrar deneyin.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Calls onLoadStart at once, then posts a "group_user" task to the configured label endpoint.
     * In a "200" reply each item of "data" is a two-element array turned into a map entry; a
     * duplicate first element keeps the later value. Other statuses and parse errors go to
     * onLoadError.
     */
    private void fetchMembers(ChatGroup group, MembersCallback callback) {
        callback.onLoadStart();
        ResponseCallback<String> requestCallback = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String stringResult) {
                Log.e("!!!!", "getGroupUsersList SUCCESS " + stringResult);

                try {
                    JSONObject jsonObject = new JSONObject(stringResult);
                    String status = jsonObject.getString("status");

                    if (status.equals("200")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        Map<String, String> newMembers = new HashMap<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONArray arrayItem = jsonArray.getJSONArray(i);
                            newMembers.put(arrayItem.getString(0), arrayItem.getString(1));
                        }

                        callback.onLoaded(newMembers);
                    } else {
                        // A non-200 status reports an error with a null exception; onLoadError in
                        // loadMemberList only shows a toast, so it does not read the exception.
                        callback.onLoadError(null);
                    }
                } catch (JSONException ex) {
                    Log.e("!!!!", "getGroupUsersList JSON_PARSE HATASI " + ex.getMessage());
                    callback.onLoadError(ex);
                } catch (Exception ex) {
                    Log.e("!!!!", "getGroupUsersList success ERROR " + ex.getMessage());
                    callback.onLoadError(ex);
                }
            }

            // Transport errors are logged and do not reach the members callback.
            @Override
            public void onError(Exception ex) {
                Log.d("!!!", "getGroupUsersList ERROR " + ex.getMessage());
            }
        };
        HttpClient requestSender = new HttpClient(GroupAdminPanelActivity.this);
        String label = Config.getInstance().getLabel();

        User user = ChatManager.getInstance().getLoggedUser();
        // Request fields are read from the logged user: email address, first-name field as
        // clientid and last-name field as token, plus the group id.
        HashMap<String, String> data = new HashMap<>();
        data.put("task", "group_user");
        data.put("eposta", user.getEmailAddress());
        data.put("clientid", user.getFirstName());
        data.put("token", user.getLastName());
        data.put("groupid", group.getGroupId());

        requestSender.sendPost(requestCallback, label, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading here lets a picture changed on the edit screen show up when this screen
        // resumes.
        loadGroupImage(group);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches addGroupsListener in onCreate, so the manager stops calling back into a
        // destroyed activity.
        if (groupManager != null) {
            groupManager.removeGroupsListener(this);
            Log.d(TAG, "MessageListActivity.onDestroy: groupsSyncronizer detached");
        }
    }

    /**
     * Shows the ringtone title for this group. It reads the conversation's status text as a
     * ringtone URI; if that throws (for example with a null conversation), it reads the tone from
     * the stored chat settings. Titles equal to "new_sound" or empty, or a failure in both paths,
     * leave the default label.
     */
    private void loadToneName() {
        String defaultName = "Varsayılan Yıldız Sesi";
        String name = defaultName;

        try {
            String title = RingtoneManager.getRingtone(GroupAdminPanelActivity.this, Uri.parse(conversation.getStatusText())).getTitle(GroupAdminPanelActivity.this);

            if (!title.equals("new_sound") && !title.equals("")) {
                name = title;
            }
        } catch (Exception e) {
            Log.d("!!!", e.getMessage());

            try {
                User user = ChatManager.getInstance().getLoggedUser();
                SQLiteDatabase db = ChatDatabase.getInstance(GroupAdminPanelActivity.this).getWritableDatabase(user.getPassword());
                ChatSettings settings = ChatDatabase.getInstance(GroupAdminPanelActivity.this).getChatSettingsByCid(db, groupId);

                String title = RingtoneManager.getRingtone(GroupAdminPanelActivity.this, Uri.parse(settings.getTone())).getTitle(GroupAdminPanelActivity.this);
                if (!title.equals("new_sound") && !title.equals("")) {
                    name = title;
                }
            } catch (Exception ex) {

            }
        }

        // name is never null here, so setToneName always makes the label visible.
        setToneName(name);
    }

    /**
     * A null name hides the label; the tone dialog callback can pass any value.
     */
    private void setToneName(String name) {
        if (name == null) {
            toneNameText.setVisibility(View.GONE);
        } else {
            toneNameText.setVisibility(View.VISIBLE);
            toneNameText.setText(name);
        }
    }

    /**
     * Turning the switch on opens the mute dialog, and the switch shows off until the dialog
     * reports a choice through onMuteChosen. Turning it off clears the mute at once with
     * stopSilentTime.
     */
    private final CompoundButton.OnCheckedChangeListener silentSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            muteSwitch.setChecked(false);
            if (checked) {
                // An open dialog is not shown a second time.
                if (muteDialog != null && muteDialog.isShown()) {
                    return;
                }

                // Show dialog
                muteDialog = MuteNotificationDialog.showMuteDialog(getSupportFragmentManager(), TAG, groupId, new MuteNotificationListener() {
                    @Override
                    public void onMuteChosen(boolean muted) {
                        // The listener is detached while the switch is set to the chosen state, so
                        // that change does not reopen the dialog or clear the mute.
                        muteSwitch.setOnCheckedChangeListener(null);
                        muteSwitch.setChecked(muted);
                        muteSwitch.setOnCheckedChangeListener(silentSwitchListener);
                    }

                    @Override
                    public void onMuteUntil(Long dueDate) {
                        setMuteDueDate(dueDate);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel parcel, int flags) {
                    }
                });
            } else {
                // Clears the mute in the database and in the conversation.
                stopSilentTime();
            }
        }
    };

    /**
     * Ends a mute: stores a null silent value and shownotification "1" in this group's chat
     * settings, mirrors both values into the conversation, tells the conversations listener to
     * refresh with a reason tag, hides the due-date label and sets a result code for the calling
     * screen.
     */
    private void stopSilentTime() {
        User user = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase db = ChatDatabase.getInstance(GroupAdminPanelActivity.this).getWritableDatabase(user.getPassword());

        ChatDatabase.getInstance(GroupAdminPanelActivity.this).updateChatSettings(db, groupId, "silent", null).longValue();
        ChatDatabase.getInstance(getApplicationContext()).updateChatSettings(db, groupId, "shownotification", "1").longValue();
        try {
            // The conversation can be null; the catch then only logs, and the database values
            // written above still apply.
            conversation.setSilent(null);
            conversation.setCreatorName("1");
            ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(conversation, "from_set_silent_time");
        } catch (Exception e) {
            Log.e(TAG, "stopSilentTime: conversation is null " + e.getMessage());
            e.printStackTrace();
        }
        muteDueDateText.setVisibility(View.GONE);

        setResult(6615);
    }

    /**
     * Binds the switch from the stored mute state, then makes the row open the same mute dialog as
     * the switch, using the same detach, set and reattach steps in onMuteChosen.
     */
    private void setupMuteRow() {
        bindMuteSwitch();

        muteRow.setVisibility(View.VISIBLE);
        muteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Prevents a second dialog while one is showing.
                if (muteDialog != null && muteDialog.isShown()) {
                    return;
                }

                // Show dialog
                muteDialog = MuteNotificationDialog.showMuteDialog(getSupportFragmentManager(), TAG, groupId, new MuteNotificationListener() {
                    @Override
                    public void onMuteChosen(boolean muted) {
                        muteSwitch.setOnCheckedChangeListener(null);
                        muteSwitch.setChecked(muted);
                        muteSwitch.setOnCheckedChangeListener(silentSwitchListener);
                    }

                    @Override
                    public void onMuteUntil(Long dueDate) {
                        setMuteDueDate(dueDate);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel parcel, int flags) {
                    }
                });
            }
        });
    }

    /**
     * Shows the current tone name, then makes the row open the tone dialog; the chosen name is
     * passed to setToneName.
     */
    private void setupToneRow() {
        loadToneName();

        toneRow.setVisibility(View.VISIBLE);
        toneRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents a second dialog while one is showing.
                if (selectToneDialog != null && selectToneDialog.isShown()) {
                    return;
                }

                // Show dialog
                selectToneDialog = SelectToneDialog.showToneDialog(getSupportFragmentManager(), TAG, groupId, new SelectToneListener() {
                    @Override
                    public void onToneSelected(String name) {
                        setToneName(name);
                    }

                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel parcel, int flags) {
                    }
                });
            }
        });
    }

    /**
     * Shows who may send messages and lets the user change it. The label is an index into the
     * sender-type array, so the role must be "0" or "1". The change goes to the server, and the
     * group's invite code and label are updated only on success.
     */
    private void setupCanSendMessageRow() {

        canSendMessageRow.setVisibility(View.VISIBLE);
        canSendMessageStatus.setVisibility(View.VISIBLE);

        String[] senderTypes = getResources().getStringArray(R.array.dialog_can_send_message_sender_type);

        // Integer.parseInt turns the role into an array index; for example "1" selects the second
        // entry.
        canSendMessageStatus.setText(senderTypes[Integer.parseInt(canSendMessageRole)]);

        canSendMessageRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The role is read again from the group on each click, so the preset radio matches
                // the last applied value.
                canSendMessageRole = StringUtils.isNotEmpty(group.getInviteCode()) ? group.getInviteCode() : "0";
                // The pending role starts at the current role, so pressing OK without touching the
                // radios sends the current value.
                pendingCanSendMessageRole = canSendMessageRole;

                View view = getLayoutInflater().inflate(R.layout.fragment_can_send_message, null, false);
                RadioGroup roleRadioGroup = view.findViewById(R.id.radio_group_can_send_message);
                RadioButton allUsersRadio = view.findViewById(R.id.radio_button_user_all);
                RadioButton onlyAdminsRadio = view.findViewById(R.id.radio_button_only_admins);

                if (canSendMessageRole.equals("0")) {
                    allUsersRadio.setChecked(true);
                } else if (canSendMessageRole.equals("1")) {
                    onlyAdminsRadio.setChecked(true);
                }

                // Inside this listener the parameter named group is the RadioGroup and hides the
                // ChatGroup field; the positive-button code below uses the field.
                roleRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.radio_button_user_all) {
                            pendingCanSendMessageRole = "0";
                        } else if (checkedId == R.id.radio_button_only_admins) {
                            pendingCanSendMessageRole = "1";
                        }
                    }
                });


                new AlertDialog.Builder(GroupAdminPanelActivity.this)
                        .setTitle(R.string.dialog_can_send_message_title)
                        .setView(view)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Sends the pending role to the server; the label and the local
                                // invite code change only in onSuccess, and an error leaves both
                                // as they were.
                                ChatManager.getInstance().getModeratedGroup(group.getGroupId(), pendingCanSendMessageRole, new ChatManager.GroupInfoCallback2() {
                                    @Override
                                    public void onSuccess(String result) {
                                        canSendMessageStatus.setText(senderTypes[Integer.parseInt(pendingCanSendMessageRole)]);
                                        group.setInviteCode(pendingCanSendMessageRole);
                                    }

                                    @Override
                                    public void onError(Exception ex) {

                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows the add-person row. A group with no display name gets a missing-private-key toast, and
     * without a network connection a check-connection toast is shown instead of opening the
     * add-member screen.
     */
    private void setupAddPersonRow() {
        addPersonRow.setVisibility(View.VISIBLE);

        addPersonRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!StringUtils.isNotEmpty(group.getDisplayName())) {
                    Toast.makeText(getApplicationContext(), R.string.missing_private_key, Toast.LENGTH_SHORT).show();
                } else {
                    if (AbstractNetworkReceiver.isNetworkConnected(getApplicationContext())) {
                        Intent intent = new Intent(GroupAdminPanelActivity.this, AddMemberToChatGroupActivity.class);
                        intent.putExtra("BUNDLE_GROUP_ID", group.getGroupId());
                        startActivity(intent);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.check_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Shows the file-permission row and binds its switch; the row's own click only logs the switch
     * state, and changes go through the switch listener.
     */
    private void setupFilePermissionRow() {
        filePermissionRow.setVisibility(View.VISIBLE);

        bindFilePermission();

        filePermissionRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("!!!", "isChecked: " + filePermissionSwitch.isChecked());
            }
        });
    }

    /**
     * The switch is set from the group's locked flag before the listener is attached, so the
     * initial bind does not send a server request.
     */
    private void bindFilePermission() {
        boolean enabled = group.isLocked();

        filePermissionSwitch.setChecked(enabled);
        filePermissionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setFilePermission(isChecked);
                Log.d("!!!", "isChecked: " + isChecked);
            }
        });
    }

    /**
     * Sends the new file-sharing permission to the server; the group's locked flag is updated and
     * persisted only on success.
     */
    private void setFilePermission(boolean enabled) {
        ChatManager.getInstance().setSharePermGroup(group.getGroupId(), enabled, new ChatManager.SharePermGroupCallback() {
            @Override
            public void onSuccess() {
                group.setLocked(enabled);
                ChatManager.getInstance().getMessageFactory().updateGroup(group);
            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }

    /**
     * Shows the leave row; a confirmation dialog shows HTML-formatted text, and confirming asks
     * the group manager to remove the current user from the group and then closes the dialog.
     */
    private void setupLeaveRow() {
        leaveRow.setVisibility(View.VISIBLE);

        String confirmMessage = getString(R.string.grup_ayril);
        String confirmExit = getString(R.string.grup_ayril_onayla);
        leaveRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(GroupAdminPanelActivity.this)
                        .setTitle(getString(R.string.grup_admin_cikar_text))
                        .setMessage(Html.fromHtml(confirmMessage))
                        .setPositiveButton(confirmExit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Delivery, read and error callbacks are empty, so the screen does
                                // not react to the outcome of the removal.
                                groupManager.deleteMyself(getApplicationContext(), group.getGroupId(), currentUser, new MessageListener() {
                                    @Override
                                    public void onMessageDelivered(Message message, ChatException ex) {

                                    }

                                    @Override
                                    public void onMessageRead(Message message, ChatException ex) {

                                    }

                                    @Override
                                    public void onMessageError(Message message, ChatException ex) {

                                    }
                                });
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.grup_ayril_vazgec), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Shows the member section; the view-all row opens the full member list screen for this group.
     */
    private void setupViewAllPersonRow() {
        groupPersonRow.setVisibility(View.VISIBLE);

        viewAllPersonRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GroupAdminPanelActivity.this, GroupMemberListActivity.class);
                intent.putExtra("BUNDLE_GROUP_ID", groupId);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads the mute end time from the conversation and, if that throws (for example with a null
     * conversation), from the stored chat settings. A null value, including when both reads fail,
     * leaves the switch off; otherwise the switch is on and the due date is shown.
     */
    private void bindMuteSwitch() {
        Long muteUntil = null;
        try {
            muteUntil = conversation.getSilent();
        } catch (Exception e) {
            Log.d("!!!", e.getMessage());

            try {
                User user = ChatManager.getInstance().getLoggedUser();
                SQLiteDatabase db = ChatDatabase.getInstance(GroupAdminPanelActivity.this).getWritableDatabase(user.getPassword());
                ChatSettings settings = ChatDatabase.getInstance(GroupAdminPanelActivity.this).getChatSettingsByCid(db, groupId);
                muteUntil = settings.getSilent();
            } catch (Exception ex) {

            }
        }
        if (muteUntil == null) {
            muteSwitch.setChecked(false);
        } else {
            muteSwitch.setChecked(true);
            setMuteDueDate(muteUntil);
        }
        // The listener is attached only after the initial state is set, so binding does not open
        // the mute dialog.
        muteSwitch.setOnCheckedChangeListener(silentSwitchListener);
    }

    /**
     * Formats the mute end time (epoch milliseconds) with a day prefix: today's times get the
     * "today" prefix, tomorrow's the "tomorrow" prefix, and any later time only the formatted
     * time, followed by the fixed "until" suffix.
     */
    private void setMuteDueDate(Long dueDate) {
        muteDueDateText.setVisibility(View.VISIBLE);

        String muteDueDate = "";
        if (DateUtils.isToday(dueDate)) {
            muteDueDate = "Bugün " + DateHelper.formatMessageTime(dueDate) + " 'e kadar";
        } else if (DateHelper.isTomorrow(dueDate)) {
            muteDueDate = "Yarın " + DateHelper.formatMessageTime(dueDate) + " 'e kadar";
        } else if (DateHelper.isSameWeek(dueDate)) {
            muteDueDate = DateHelper.formatMessageTime(dueDate) + " 'e kadar";
        } else {
            muteDueDate = DateHelper.formatMessageTime(dueDate) + " 'e kadar";
        }

        muteDueDateText.setText(muteDueDate);
    }

    /**
     * The edit menu is inflated only when the group has a topic and the logged user is in members;
     * a null topic returns true with an empty menu. The menu is kept in a field for
     * onGroupUpdated.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;

        if (group.getTopic() != null) {
            if (members.contains(ChatManager.getInstance().getLoggedUser())) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.menu_group_edit, menu);
                return true;
            }
            return super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Opens the edit screen for this group; the call still falls through to the superclass.
        if (item.getItemId() == R.id.action_group_edit) {
            Intent intent = new Intent(this, GroupProfileEditActivity.class);

            intent.putExtra("BUNDLE_GROUP_ID", group.getGroupId());
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles group updates from the manager, which can concern any group, so the group id is
     * compared first. A matching update rebinds the data and rebuilds the menu, which
     * onCreateOptionsMenu then fills again from the current topic and membership.
     */
    @Override
    public void onGroupUpdated(ChatGroup updatedGroup, ChatException ex) {
        if (updatedGroup.getGroupId().equals(group.getGroupId())) {
            Log.d("!!!", updatedGroup.toString());
            // The updated group is bound, while the field keeps its own instance; both come from
            // the same message factory after loadMemberList.
            bindGroupData(updatedGroup);

            if (updatedGroup.getTopic() != null) {
                if (members.contains(ChatManager.getInstance().getLoggedUser())) {
                    invalidateOptionsMenu();
                    MenuInflater inflater = getMenuInflater();
                    inflater.inflate(R.menu.menu_group_edit, menu);
                } else {
                    invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Receives member-row clicks from the adapter set up in loadMemberList; no action is taken.
     */
    @Override
    public void onMemberClick(User user, int position) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the media viewer returns 6614 for request 6614, that result and its data are passed
        // on to the screen that started this one, and this screen closes.
        if (requestCode == 6614 && resultCode == 6614) {
            setResult(6614, data);
            finish();
        } else if (requestCode == 29122022) {
            // The starred-message screen returns its current count in "starred_count"; zero or a
            // missing extra hides the label.
            int starredMessageCount2 = data.getIntExtra("starred_count", 0);
            if (starredMessageCount2 > 0) {
                starredMessagesCount.setVisibility(View.VISIBLE);
                starredMessagesCount.setText(starredMessageCount2 + " Yıldızlı mesaj");
            } else {
                starredMessagesCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback used by fetchMembers: onLoadStart runs before the request is sent, onLoaded gets
     * the member map from a "200" reply, and onLoadError gets the exception, or null for a non-200
     * status.
     */
    interface MembersCallback {
        void onLoadStart();

        void onLoaded(Map<String, String> newMembers);

        void onLoadError(Exception e);
    }

    /**
     * Called from bindGroupData only for members of the group, before the send-permission,
     * add-person and file-permission rows are set up.
     */
    private void setupAdminControls() {

    }
}
