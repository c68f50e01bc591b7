/*
 * Builds a multiple-choice list of the message sender's contacts that are not yet members of the
 * group named in the intent. The add button sends the checked contacts to the group manager with
 * the role "member". candidates and the list rows are filled in the same loop and the same order,
 * so a checked row position indexes straight into candidates. The screen closes when the add is
 * reported delivered and stays open otherwise.
 */
package com.melvarex.dev.ui.chat_groups.activities;

import app.chat.ChatException;
import app.chat.ChatGroup;
import app.chat.ChatManager;
import app.chat.Message;
import app.chat.MessageListener;
import app.chat.User;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks contacts who are not yet in the group given in BUNDLE_GROUP_ID and adds them to it.
 */
public class AddMemberToChatGroupActivity extends AppCompatActivity {

    private String groupId;
    private final List<User> candidates = new ArrayList<>();
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member_to_chat_group);
        groupId = getIntent().getStringExtra("BUNDLE_GROUP_ID");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Katılımcı ekle");

        // The result is used without a null check, so groupId must name a group the manager knows.
        ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(groupId);
        List<String> names = new ArrayList<>();
        for (User contact : ChatManager.getInstance().getMessageSender().getContacts()) {
            if (!group.hasMember(contact.getEmail())) {
                candidates.add(contact);
                names.add(contact.getDisplayName());
            }
        }
        listView = findViewById(R.id.add_member_list);
        // Multiple choice makes getCheckedItemPositions keep a checked state for each row.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        ExtendedFloatingActionButton addButton = findViewById(R.id.add_member_button);
        addButton.setOnClickListener(v -> addMembers());
    }

    private void addMembers() {
        Map<String, String> members = new HashMap<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < candidates.size(); i++) {
            // Rows never touched read as false. Example: with candidates A, B and C and rows 0 and
            // 2 checked, the map holds A's and C's emails, each mapped to "member".
            if (checked.get(i)) {
                members.put(candidates.get(i).getEmail(), "member");
            }
        }
        // With nothing checked, no request is sent and the screen stays open.
        if (members.isEmpty()) {
            return;
        }
        ChatManager.getInstance().getMessageFactory().addMembers(getApplicationContext(), groupId, members, new MessageListener() {
            @Override
            public void onMessageError(Message message, ChatException exception) {
            }

            @Override
            public void onMessageDelivered(Message message, ChatException exception) {
                // runOnUiThread lets the callback arrive on any thread while finish still runs on
                // the UI thread.
                runOnUiThread(() -> finish());
            }

            @Override
            public void onMessageRead(Message message, ChatException exception) {
            }
        });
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
