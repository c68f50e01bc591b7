/*
 * Lets the user pick contacts to share and hands them to SendContactActivity. ContactsLoader fills
 * the main list asynchronously. Taps there add to or remove from selectedContacts, which also
 * backs a horizontal strip adapter, so each change is followed by notify calls and a subtitle and
 * visibility refresh. Confirming places the selection in the SelectionStore singleton and opens
 * SendContactActivity with code 856. An OK result from it is passed to this activity's caller and
 * this one finishes. onDestroy clears the store.
 */
package com.melvarex.dev.ui.messages.activities;


import androidx.core.content.ContextCompat;
import app.chat.User;
import app.chat.ListDividerDecoration;
import app.chat.SelectedContactAdapter;
import app.chat.ContactListAdapter2;
import app.chat.SelectionStore;
import app.chat.ItemClickListener;
import app.chat.ItemSelectListener;
import app.chat.ContactItem;
import app.chat.ContactsLoader;
import androidx.recyclerview.widget.DefaultItemAnimator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvarex.dev.R;

import java.util.ArrayList;
import java.util.List;

public class SelectContactActivity extends AppCompatActivity {

    private RecyclerView contactList;
    /**
     * Null until onContactsLoaded builds it; the search listeners check for that.
     */
    private ContactListAdapter2 contactAdapter;
    private RecyclerView selectedList;
    private ProgressBar progressBar;
    private SelectedContactAdapter selectedAdapter;
    private List<ContactItem> selectedContacts;
    private FloatingActionButton confirmButton;
    private LinearLayout selectedContainer;
    private SearchView searchView;

    private User recipient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contact);

        this.recipient = (User) getIntent().getSerializableExtra("BUNDLE_RECIPIENT");
        // Created before setUpViews because the strip adapter is built with this list there.
        selectedContacts = new ArrayList<>();

        setUpViews();
        loadContacts();
    }

    private void loadContacts() {

        // onItemClickAt appends the contact and notifies an insert at the new last index; with two
        // already selected, the third lands at index 2. onItemClick removes it again.
        ItemClickListener listener = new ItemClickListener() {
            @Override
            public void onItemClickAt(ContactItem contact, int position) {
                Log.e("SelectContactActivity", "onSendContactAdded: " + contact.getAccountId() + " " + contact.isStarred());
                selectedContacts.add(contact);
                selectedAdapter.notifyItemInserted(selectedContacts.size() - 1);
                selectedList.smoothScrollToPosition(position);
                updateTitle();
                updateSelectedVisibility();
            }

            @Override
            public void onItemClick(ContactItem contact) {
                removeContact(contact);
            }
        };

        ContactsLoader.fetchContactList(this, new ContactsLoader.ContactListCallback() {
            @Override
            public void onContactsLoaded(List<ContactItem> contactItems) {

                // The main adapter exists only from this callback on; the progress bar is hidden
                // once contacts arrive.
                contactAdapter = new ContactListAdapter2(
                        SelectContactActivity.this, contactItems, listener);
                contactList.setAdapter(contactAdapter);
                progressBar.setVisibility(View.GONE);

            }
        }, true);
    }

    /**
     * Looks up the contact's position by lookup key, notifies a range change from that index,
     * removes the entry, then notifies the removal. The subtitle count and strip visibility are
     * recomputed afterwards.
     */
    public void removeContact(ContactItem contact) {
        int index = indexOfContact(contact);
        Log.e("SelectContactActivity", "onSendContactRemoved: " + contact.getAccountId() + " " + contact.isStarred());
        selectedAdapter.notifyItemRangeChanged(index, selectedContacts.size());
        selectedContacts.remove(index);
        selectedAdapter.notifyItemRemoved(index);
        updateTitle();
        updateSelectedVisibility();
    }

    /**
     * A linear scan comparing lookup keys that keeps the last match, so keys [a, b, a] searched
     * for a give 2. Returns -1 when nothing matches.
     */
    private int indexOfContact(ContactItem contact) {
        int index = -1;
        for (int i = 0; i < selectedContacts.size(); i++) {
            ContactItem event = selectedContacts.get(i);
            if (contact.getLookupKey().equals(event.getLookupKey())) {
                index = i;
            }
        }
        return index;
    }

    private void setUpViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The subtitle starts at a zero count; updateTitle later rewrites it as the list size
        // followed by the same suffix.
        getSupportActionBar().setTitle("Gönderilecek Kişiler");
        getSupportActionBar().setSubtitle("0 seçildi");

        progressBar = findViewById(R.id.progress_bar);

        selectedContainer = (LinearLayout) findViewById(R.id.cardview_selected_contacts);
        this.selectedList = findViewById(R.id.selected_list);
        this.selectedList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        this.selectedList.setItemAnimator(new DefaultItemAnimator());

        // Tapping a chip in the strip removes it from the selection and deselects it in the main
        // list, keeping the two lists in step.
        ItemSelectListener itemSelectListener = contact -> {
            removeContact(contact);
            contactAdapter.deselectContact(contact);
        };

        selectedAdapter = new SelectedContactAdapter(this, selectedContacts, itemSelectListener);
        selectedList.setAdapter(selectedAdapter);

        contactList = findViewById(R.id.contact_list);
        contactList.addItemDecoration(
                new ListDividerDecoration(
                        this,
                        DividerItemDecoration.VERTICAL,
                        ContextCompat.getDrawable(
                                this,
                                R.drawable.divider)));
        contactList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        confirmButton = findViewById(R.id.btn_select_contact);

        // With nothing selected, a centred toast appears and the screen stays. Otherwise the
        // selection goes through SelectionStore, not the intent, and SendContactActivity opens
        // with request code 856.
        confirmButton.setOnClickListener(view -> {

            if (selectedContacts.isEmpty()) {

                Toast toast = Toast.makeText(getApplicationContext(), "En az 1 kişi seçilmelidir", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();

            } else {

                SelectionStore.getInstance().setItems(selectedContacts);
                startActivityForResult(new Intent(SelectContactActivity.this, SendContactActivity.class), 856);

            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for 856 is forwarded, with its data (the contact JSON), and closes
        // this screen; a cancelled return keeps the current selection.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 856) {
                this.setResult(Activity.RESULT_OK, data);
                this.finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateTitle() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(String.valueOf(selectedContacts.size()) + " seçildi");
        }
    }

    /**
     * The strip is shown only while at least one contact is selected.
     */
    private void updateSelectedVisibility() {
        if (selectedContacts.size() >= 1) {
            selectedContainer.setVisibility(View.VISIBLE);
        } else {
            selectedContainer.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SelectionStore.getInstance().clearInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_contacts_list, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();

        // Submitting and typing both filter the main list; returning false leaves the default
        // SearchView handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (contactAdapter != null) {
                    contactAdapter.getFilter().filter(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (contactAdapter != null) {
                    contactAdapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {

        // Back first collapses an open search field; only a second press leaves the screen.
        if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        } else {
            super.onBackPressed();
        }

    }
}
