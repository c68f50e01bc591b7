package com.melvarex.dev.ui.contacts.activites;

import app.chat.ContactClickListener;
import app.chat.ContactsListFragment;
import app.chat.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.dev.R;
import com.melvarex.dev.ui.messages.activities.MessageListActivity;

/**
 * The new-chat screen: hosts a ContactsListFragment in its plain variant inside R.id.container;
 * picking a contact opens the chat with it.
 */
public class ContactListActivity extends AppCompatActivity implements ContactClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ContactsListFragment listFragment = new ContactsListFragment();
        // Set before the fragment builds its adapter, which takes the callback only then.
        listFragment.setPickerCallback(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, listFragment)
                .commit();
    }

    @Override
    public void onContactClicked(User contact, int position) {
        // Entries without "@" are groups.
        Intent intent = new Intent(this, MessageListActivity.class);
        intent.putExtra("BUNDLE_RECIPIENT", contact);
        intent.putExtra("BUNDLE_CHANNEL_TYPE", contact.getEmail().contains("@") ? "direct" : "group");
        startActivity(intent);
        finish();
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
