/*
 * Shows details of the contacts chosen in SelectContactActivity and returns them as JSON. onCreate
 * takes the list from SelectionStore, or from the retained instance after a configuration change,
 * then clears the store. It asks ContactsLoader for details, which fill the adapter. The send
 * button turns the adapter's selected contacts into JSON with ContactParser. It returns the JSON
 * as the result under "_INTENT_GET_CONTACT_DATA" and finishes. Presses are ignored until the
 * details have loaded.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.BottomSpaceDecoration;
import app.chat.SendContactDetailsAdapter;
import app.chat.SelectionStore;
import app.chat.ContactParser;
import app.chat.ContactItem;
import app.chat.ContactsLoader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SendContactActivity extends AppCompatActivity {

    private FloatingActionButton sendButton;
    private List<ContactItem> contacts;
    private RecyclerView contactList;
    private SendContactDetailsAdapter contactAdapter;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_contact);

        // Reads the list that SelectContactActivity placed in SelectionStore.
        // After a configuration change the store is already cleared, so the retained list is used.
        @SuppressWarnings("unchecked")
        List<ContactItem> retained = (List<ContactItem>) getLastCustomNonConfigurationInstance();
        // Copying into a new ArrayList keeps this list intact when the store is cleared a few
        // lines below.
        this.contacts = retained != null
                ? retained
                : new ArrayList<>(SelectionStore.getInstance().getItems());

        for (ContactItem contact : contacts) {
            Log.e("SendContactActivity", "+++: " + contact.getAccountId());
        }

        setUpViews();
        // The store is cleared only after setUpViews, which reads contacts.size() for the title.
        SelectionStore.getInstance().clearInstance();

        for (ContactItem contact : contacts) {
            Log.e("SendContactActivity", "displayName: " + contact.getAccountId());
            Log.e("SendContactActivity", "Id: " + contact.getLookupKey());
        }

        // The callback's parameter shadows the field, so the adapter gets the loaded detail list
        // rather than the original selection.
        ContactsLoader.fetchContactDetails(this, new ContactsLoader.ContactDetailsCallback() {
            @Override
            public void onContactDetailsLoaded(List<ContactItem> contacts) {
                contactAdapter = new SendContactDetailsAdapter(contacts);
                for (ContactItem contact : contacts) {
                    Log.e("SendContactActivity", "onComplete: " + contact.getAccountId());
                }
                contactList.setAdapter(contactAdapter);
                progressBar.setVisibility(View.GONE);
            }
        }, contacts);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // contactAdapter stays null until the details callback runs, so an early press
                // does nothing.
                if (contactAdapter == null) {
                    return;
                }
                Log.e("SendContactActivity", "--------- BUTONA BASILDI ---------");
                List<ContactItem> contacts = contactAdapter.getSelectedContacts();
                String json = ContactParser.contactsToJson(contacts);
                // The indented JSON is only logged; a parse failure is printed and the raw string
                // is still returned.
                try {
                    Log.e("SendContactActivity", new JSONArray(json).toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // This intent is never started; it only carries the JSON back to
                // SelectContactActivity through setResult.
                Intent intent = new Intent(SendContactActivity.this, MessageListActivity.class);
                intent.putExtra("_INTENT_GET_CONTACT_DATA", json);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setUpViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Kişi gönder");

        // One contact keeps the singular title set just above, more than one switches to the
        // plural, and an empty list also keeps the singular.
        if (this.contacts.size() == 1) {
            getSupportActionBar().setTitle("Kişi gönder");
        } else if (this.contacts.size() > 1) {
            getSupportActionBar().setTitle("Kişileri gönder");
        }

        progressBar = findViewById(R.id.progress_bar);
        sendButton = (FloatingActionButton) findViewById(R.id.btn_send_contact);
        contactList = findViewById(R.id.recyclerView);
        contactList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        contactList.addItemDecoration(new BottomSpaceDecoration());
    }

    /**
     * Keeps the contact list across a configuration change, because the SelectionStore is already
     * empty by then.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return contacts;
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
