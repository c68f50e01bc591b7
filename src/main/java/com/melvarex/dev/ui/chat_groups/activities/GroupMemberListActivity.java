/*
 * Shows the members of the group named in the intent through MemberListAdapter. Rows can be
 * selected only when the logged-in user's role in that group is "admin". Tapping another member
 * opens a two-item dialog: the first item toggles that member's admin role and the second removes
 * them. Each change goes through the group manager and, once it is reported delivered, the list is
 * rebuilt from the group's current state.
 */
package com.melvarex.dev.ui.chat_groups.activities;

import app.chat.ChatException;
import app.chat.ChatGroup;
import app.chat.ChatManager;
import app.chat.GroupManager;
import app.chat.MemberClickListener;
import app.chat.MemberListAdapter;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.User;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

/**
 * All members of the group given in BUNDLE_GROUP_ID. An admin taps a member to make them admin,
 * take the admin role back, or remove them from the group.
 */
public class GroupMemberListActivity extends AppCompatActivity implements MemberClickListener {

    private String groupId;
    private RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_member_list);
        groupId = getIntent().getStringExtra("BUNDLE_GROUP_ID");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Grup üyeleri");

        recyclerView = findViewById(R.id.member_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        showMembers();
    }

    /**
     * A new adapter is built on each call, so after a change the list shows the group as the
     * manager now holds it.
     */
    private void showMembers() {
        ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(groupId);
        User me = ChatManager.getInstance().getLoggedUser();
        MemberListAdapter adapter = new MemberListAdapter(this, group.getMemberList(), groupId);
        // A role other than "admin", including null, leaves the rows unselectable.
        adapter.setSelectable("admin".equals(group.getMemberRole(me.getEmail())));
        adapter.setMemberClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onMemberClick(final User user, int position) {
        // Tapping your own row does nothing, so your own role cannot be changed and you cannot
        // remove yourself here.
        if (user.getEmail().equals(ChatManager.getInstance().getLoggedUser().getEmail())) {
            return;
        }
        final GroupManager groupManager = ChatManager.getInstance().getMessageFactory();
        // The role is read at tap time, and both the first item's label and its action follow this
        // value.
        final boolean isAdmin = "admin".equals(groupManager.getGroup(groupId).getMemberRole(user.getEmail()));
        // Index 0 is the role toggle and index 1 is removal; the branches below rely on this
        // order.
        String[] options = {isAdmin ? "Yöneticilikten çıkar" : "Yönetici yap", "Gruptan çıkar"};
        new AlertDialog.Builder(this)
                .setTitle(user.getDisplayName())
                .setItems(options, (dialog, which) -> {
                    // One listener serves all three actions. Only a delivery report refreshes the
                    // list; error and read reports are ignored.
                    MessageListener listener = new MessageListener() {
                        @Override
                        public void onMessageError(Message message, ChatException exception) {
                        }

                        @Override
                        public void onMessageDelivered(Message message, ChatException exception) {
                            // The new adapter is set on the UI thread, whatever thread the
                            // delivery report arrives on.
                            runOnUiThread(() -> showMembers());
                        }

                        @Override
                        public void onMessageRead(Message message, ChatException exception) {
                        }
                    };
                    // Example: for an admin, item 0 calls removeAdmin; for a plain member, item 0
                    // calls addAdmin; item 1 calls deleteMember for either.
                    if (which == 0 && isAdmin) {
                        groupManager.removeAdmin(getApplicationContext(), groupId, user, listener);
                    } else if (which == 0) {
                        groupManager.addAdmin(getApplicationContext(), groupId, user, listener);
                    } else {
                        groupManager.deleteMember(getApplicationContext(), groupId, user, listener);
                    }
                })
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
