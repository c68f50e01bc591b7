/*
 * Opens a ContactsListFragment in its contact-list-for-call mode inside R.id.container, below a
 * toolbar with an up arrow that acts as back.
 */
package com.melvarex.dev.ui.contacts.activites;

import app.chat.ContactsListFragment;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.melvarex.dev.R;

public class CallListActivity extends AppCompatActivity {

    private ContactsListFragment listFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_list);
        setupToolbar();

        listFragment = new ContactsListFragment();

        // The mode travels as the serializable "activityType" argument and is set before the
        // fragment is committed.
        Bundle args = new Bundle();
        args.putSerializable("activityType", ContactsListFragment.ActivityType.CONTACT_LIST_FOR_CALL);
        listFragment.setArguments(args);

        // replace, rather than add, leaves only this fragment in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, listFragment)
                .commit();

    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
