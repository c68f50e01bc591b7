/*
 * Shows the contacts parsed from the "json" string extra in a vertical RecyclerView through
 * SendContactAdapter. initViews runs before the adapter is attached, because it looks up
 * recyclerView and gives it a LinearLayoutManager. The toolbar's up arrow is routed to
 * onBackPressed.
 */
package com.melvarex.dev.ui.messages.activities;

import app.chat.ContactItem;
import app.chat.ContactParser;
import app.chat.SendContactAdapter;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.dev.R;

import java.util.List;

public class AddContactActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private List<ContactItem> contacts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact);

        initViews();

        String json = getIntent().getStringExtra("json");
        // ContactParser turns the JSON text into ContactItem entries, which the adapter receives
        // as its data.
        contacts = ContactParser.contactsFromJson(json);

        SendContactAdapter adapter = new SendContactAdapter(contacts);

        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Kişileri görüntüle");

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
