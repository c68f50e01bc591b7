package com.melvarex.dev.ui.contacts.activites;

import app.chat.ContactClickListener;
import app.chat.ContactsListFragment;
import app.chat.GroupSessionStore;
import app.chat.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.chat_groups.activities.NewGroupActivity;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

/**
 * The new-chat screen: hosts a ContactsListFragment in its plain variant inside R.id.container;
 * picking a contact opens the chat with it. Started with "activityType" CREATE_GROUP it is the
 * member picker of a new group: picked contacts go into GroupSessionStore's group and "next"
 * opens NewGroupActivity.
 */
public class ContactListActivity extends AppCompatActivity implements ContactClickListener {

    private ContactsListFragment.ActivityType activityType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ContactsListFragment listFragment = new ContactsListFragment();
        activityType = (ContactsListFragment.ActivityType) getIntent().getSerializableExtra("activityType");
        if (activityType != null) {
            Bundle args = new Bundle();
            args.putSerializable("activityType", activityType);
            listFragment.setArguments(args);
        }
        getSupportActionBar().setTitle(activityType == ContactsListFragment.ActivityType.CREATE_GROUP ? R.string.action_new_group : R.string.new_chat);
        // Set before the fragment builds its adapter, which takes the callback only then.
        listFragment.setPickerCallback(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, listFragment)
                .commit();
    }

    @Override
    public void onContactClicked(User contact, int position) {
        if (activityType == ContactsListFragment.ActivityType.CREATE_GROUP) {
            // Told before the row toggles: an enabled contact is being deselected.
            if (contact.isEnabled()) {
                GroupSessionStore.getInstance().getCurrentGroup().getMembers().remove(contact.getEmail());
            } else {
                GroupSessionStore.getInstance().getCurrentGroup().addMember(contact.getEmail(), "member");
            }
            return;
        }
        // Entries without "@" are groups.
        Intent intent = new Intent(this, MessageListActivity.class);
        intent.putExtra("BUNDLE_RECIPIENT", contact);
        intent.putExtra("BUNDLE_CHANNEL_TYPE", contact.getEmail().contains("@") ? "direct" : "group");
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (activityType == ContactsListFragment.ActivityType.CREATE_GROUP) {
            menu.add(Menu.NONE, R.id.action_next, Menu.NONE, R.string.action_next).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_next) {
            startActivity(new Intent(this, NewGroupActivity.class));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaving the member picker drops the group being made.
        if (activityType == ContactsListFragment.ActivityType.CREATE_GROUP) {
            GroupSessionStore.getInstance().reset();
        }
        super.onBackPressed();
    }
}
