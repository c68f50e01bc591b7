/*
 * Shows the stored contacts in a searchable RecyclerView and keeps them in step with the phone's
 * address book. Pull-to-refresh or the sync menu item runs onRefresh, which checks the contacts
 * permission and reads a phone-to-name map from the device. It then posts the phone numbers to the
 * server and applies the returned list to the local database, the in-memory contact store and
 * matching conversations. In group-creation and call-picker modes the adapter receives this
 * fragment as its CallHandler, and startCall asks for audio or camera permissions before starting
 * a call. Permission answers return through onRequestPermissionsResult, keyed by request code.
 */
package app.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melvarex.dev.R;

public class ContactsListFragment extends BaseContactFragment implements CallHandler, SwipeRefreshLayout.OnRefreshListener {

    HttpClient apiClient;
    /**
     * Label from Config that onRefresh passes to sendPost with each sync request.
     */
    final String apiKey = Config.getInstance().getLabel();
    private SearchView searchView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ContactListAdapter adapter;
    private static final String TAG = "X.ggm";
    /**
     * Null means the plain contacts screen; otherwise it is set from the "activityType" argument
     * in onCreateView.
     */
    private ActivityType activityType = null;
    /**
     * Handed to the adapter. It starts empty and is replaced by the "memberList" argument whenever
     * arguments exist; Bundle returns null for that key if it is absent.
     */
    private ArrayList<String> memberList = new ArrayList<>();
    private LinearLayout noContactsLayout;
    private TextView errorSubtitle;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Same objects as ChatManager's group handler and message sender, fetched once in onCreate.
     */
    private ConversationManager phoneBookStore;
    private ContactStore contactStore;
    private GroupManager groupStore;
    /**
     * Saved by startCall so the call can still start after the permission dialog returns; callType
     * and callSource are saved alongside it.
     */
    private User selectedContact;
    private String callType;
    private String callSource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // Enable options menu for this fragment

        this.apiClient = new HttpClient(getContext());
        contactStore = ChatManager.getInstance().getMessageSender();
        phoneBookStore = ChatManager.getInstance().getGroupHandler();
        groupStore = ChatManager.getInstance().getMessageFactory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "ContactsListFragment.onCreateView");

        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

        // Without arguments the fragment runs in its plain mode with an empty member list.
        if (getArguments() != null) {
            activityType = (ActivityType) getArguments().getSerializable("activityType");
            memberList = getArguments().getStringArrayList("memberList");
        }

        // Get conversations
        List<Conversation> conversations = phoneBookStore.getConversations();
        ArrayList<User> contactList = new ArrayList<>();

        // Process conversations
        for (Conversation conversation : conversations) {
            UserAccount contact = toContact(conversation);
            if (contact.getEmail().contains("@")) {
                contactList.add(contact);
            } else if (StringUtils.isNotEmpty(contact.getAlias()) && StringUtils.isNotEmpty(contact.getOccupation())) {
                contactList.add(contact);
            }
        }

        // Add stored contacts
        List<User> storedContacts = contactStore.getContacts();
        for (User contact : storedContacts) {
            boolean unique = true;
            for (User c : contactList) {
                if (contact.getEmail().equals(c.getEmail())) {
                    unique = false;
                    break;
                }
            }
            if (unique) {
                contactList.add(contact);
            }
        }

        // Setup RecyclerView
        recyclerView = view.findViewById(R.id.contacts_list);
        layoutManager = new LinearLayoutManager(getActivity());
        // The RecyclerView must be configured before showContacts runs, because the first call
        // attaches the new adapter to it.
        recyclerView.setLayoutManager(layoutManager);

        // Load stored contacts into the adapter
        showContacts();

        // Setup empty state
        errorSubtitle = view.findViewById(R.id.error_subtitle);
        noContactsLayout = view.findViewById(R.id.layout_no_contacts);
        // Both views must be looked up and showContacts must already have created the adapter
        // before this call, since all three are dereferenced inside.
        updateEmptyState(adapter.getItemCount());

        // Setup swipe refresh
        swipeRefresh = view.findViewById(R.id.contact_list_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // Group-creation and call-picker modes turn off pull-to-refresh.
        if (activityType == ActivityType.CREATE_GROUP || activityType == ActivityType.CONTACT_LIST_FOR_CALL) {
            swipeRefresh.setEnabled(false);
            swipeRefresh.setRefreshing(false);
        }

        return view;
    }

    /**
     * Returns the current grant state. When the permission is missing it also starts request 100;
     * onRequestPermissionsResult turns a grant into another onRefresh. A false return therefore
     * means the request has started, not that the user refused.
     */
    private boolean hasContactsPermission() {
        boolean hasPermission = ContextCompat.checkSelfPermission(getActivity(), "android.permission.READ_CONTACTS") == 0;
        if (!hasPermission) {
            String[] permissions = new String[]{"android.permission.READ_CONTACTS"};
            requestPermissions(permissions, 100);
        }
        return hasPermission;
    }

    @Override
    public void startCall(User contact, String callType, String callSource) {
        this.selectedContact = contact;
        this.callType = callType;
        this.callSource = callSource;

        if (callType.equals("audio")) {
            if (PermissionUtils.hasAllPermissions(getContext(), PermissionUtils.audioPermissions)) {
                ChatActions.getInstance().startCall(contact, callType, callSource);
            } else {
                requestPermissions(PermissionUtils.audioPermissions, 300);
            }
        } else if (callType.equals("video")) {
            if (PermissionUtils.hasAllPermissions(getContext(), PermissionUtils.audioCameraPermissions)) {
                ChatActions.getInstance().startCall(contact, callType, callSource);
            } else {
                requestPermissions(PermissionUtils.audioCameraPermissions, 301);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            if (grantResults.length == 1 && grantResults[0] == 0) {
                onRefresh();
            } else if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                String message = getString(R.string.contact_warn_dialog);
                PermissionUtils.showPermissionDialog(getActivity(), message, R.drawable.ic_person_24, false, -999);
            }
        } else if (requestCode == 300) {
            if (PermissionUtils.allGranted(grantResults)) {
                // The call type here comes from the request code, not from the saved callType
                // field.
                ChatActions.getInstance().startCall(selectedContact, "audio", callSource);
            } else if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                String message = getResources().getString(R.string.permission_call_audio);
                PermissionUtils.showPermissionDialogSimple(getContext(), message, R.drawable.ic_mic_on, false);
            }
        } else if (requestCode == 301) {
            if (PermissionUtils.allGranted(grantResults)) {
                ChatActions.getInstance().startCall(selectedContact, "video", callSource);
            } else if (PermissionUtils.anyPermissionMissing(getActivity(), permissions)) {
                String message = getString(R.string.permission_call_video);
                PermissionUtils.showPermissionDialogSimple(getContext(), message, R.drawable.ic_mic_on, true);
            }
        }
    }

    /**
     * Sets the action-bar subtitle to the stored contact count plus a label, then sorts the
     * contacts. The adapter is created once: picker modes use the four-argument constructor so
     * this fragment receives call requests, and the picker callback is attached if set. Later
     * calls only swap the data and redraw every row. The host must be an AppCompatActivity with a
     * support action bar.
     */
    public void showContacts() {
        List<User> contacts = contactStore.getContacts();
        String title = contacts.size() + " kişi";

        AppCompatActivity appCompatActivity = (AppCompatActivity) this.getActivity();
        appCompatActivity.getSupportActionBar().setSubtitle(title);

        List<User> sortedContacts = sortContacts(contacts);

        if (this.adapter == null) {
            if (activityType == ActivityType.CREATE_GROUP || activityType == ActivityType.CONTACT_LIST_FOR_CALL) {
                this.adapter = new ContactListAdapter(sortedContacts, memberList, activityType, this);
            } else {
                this.adapter = new ContactListAdapter(sortedContacts, memberList);
            }

            if (getPickerCallback() != null) {
                adapter.setSelectionListener(getPickerCallback());
            }
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateContacts(sortedContacts);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the matching contact disabled in the sorted stored list and notifies the adapter at
     * that index, so it relies on the adapter showing stored contacts in sortContacts order.
     * Example: if the email sorts third, row 2 is redrawn. If no email matches, nothing happens.
     */
    public void deselectContact(User contact) {
        List<User> contacts = sortContacts(contactStore.getContacts());
        int index = -1;

        for (int i = 0; i < contacts.size(); i++) {
            User c = contacts.get(i);
            if (c.getEmail().equals(contact.getEmail())) {
                c.setEnabled(false);
                index = i;
                break;
            }
        }

        if (adapter != null && index != -1) {
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Example: 0 items hides the list and shows the empty layout with the permission text; 3 items
     * shows the list and hides the empty layout.
     */
    private void updateEmptyState(int itemCount) {
        if (itemCount > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noContactsLayout.setVisibility(View.GONE);
            errorSubtitle.setText(getString(R.string.no_contact_error));
        } else {
            recyclerView.setVisibility(View.GONE);
            noContactsLayout.setVisibility(View.VISIBLE);
            errorSubtitle.setText(getString(R.string.contact_permission));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_activity_contacts_list, menu);

        if (activityType == null) {
            MenuItem syncItem = menu.findItem(R.id.action_sync);
            syncItem.setVisible(true);
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        MenuItemCompat.setShowAsAction(searchItem, 9);
        MenuItemCompat.setActionView(searchItem, searchView);

        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                // Returning false lets the SearchView go on with its own submit handling after
                // filtering.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                // True marks the text change as handled.
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_sync) {
            refreshContacts();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void collapseSearch() {
        // Collapses only an expanded search view. It does nothing before the menu is created,
        // because searchView stays null until then.
        if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        }
    }

    /**
     * Re-enables the refresh control so the spinner shows even in modes that disabled it. The sync
     * starts 500 ms later and is skipped if the fragment has been detached by then.
     */
    public void refreshContacts() {
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(true);

        swipeRefresh.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    onRefresh();
                }
            }
        }, 500L);
    }

    /**
     * Syncs the phone book with the server and updates or removes stored contacts.
     */
    @Override
    public void onRefresh() {
        // Without the permission the spinner stops at once; the pending request may call onRefresh
        // again when it is answered.
        if (!hasContactsPermission()) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        // This user's password opens the encrypted database once the server answers.
        final User loggedUser = ChatManager.getInstance().getLoggedUser();

        // Receives a map from phone number to address-book name. Its keys are sent to the server
        // and its values become contact names.
        ContactsLoader.ValueCallback2<Map<String, String>> contactNameCallback = new ContactsLoader.ValueCallback2<Map<String, String>>() {
            @Override
            public void onResult(Map<String, String> mapList) {

                ResponseCallback<String> phonesSyncResponse = new ResponseCallback<String>() {
                    @Override
                    public void onSuccess(String phonesSyncResult) {
                        Log.d("!!!", "phonesSyncResponse ONSUCCESS: " + phonesSyncResult);
                        try {
                            // 1. Parse response
                            JSONObject obj = new JSONObject(phonesSyncResult);
                            String status = obj.getString("status");

                            // Status is compared as a string. Any value but "200" shows the
                            // server's reason as a toast while attached and changes no data.
                            if (!status.equals("200")) {
                                String reason = obj.getString("reason");
                                swipeRefresh.setRefreshing(false);
                                // Show error message when we have a valid context
                                if (getContext() != null) {
                                    android.widget.Toast.makeText(getContext(), reason, android.widget.Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // 2. Parse profile data
                                SQLiteDatabase writable = ChatDatabase.getInstance(getContext()).getWritableDatabase(loggedUser.getPassword());
                                Log.d("!!!", "GOT RESPONSE FROM PROFILE_UPDATE_CALLBACK: " + obj);

                                JSONArray array = obj.getJSONArray("data");
                                Log.d("!!!", "JSON ARRAY LENGTH: " + array.length());
                                Log.d("!!!", "COKLU REPLACE BASLADI");

                                // Track which phones are still valid
                                List<String> validPhones = new ArrayList<>();

                                // 3. Update existing contacts and prepare new contacts
                                for (int i = 0; i < array.length(); i++) {
                                    // Each entry needs eposta, phone, status, screen_name and
                                    // photo, or getString throws JSONException. That abandons the
                                    // rest of the sync, while entries already processed stay
                                    // written.
                                    JSONObject contactObj = array.getJSONObject(i);

                                    String email = contactObj.getString("eposta");
                                    String encodedEmail = Crypto.encode(email);
                                    String phone = contactObj.getString("phone");
                                    // The status sits in a one-element array and only index 0 is
                                    // ever read.
                                    String[] status1 = new String[]{contactObj.getString("status")};
                                    String screen_name = contactObj.getString("screen_name");
                                    String photo = contactObj.getString("photo");

                                    // Null when the server returns a phone that is not a key of
                                    // the address-book map.
                                    String contactFullName = mapList.get(phone);

                                    // Track valid phone numbers
                                    validPhones.add(phone);

                                    // Matches by phone, which gives three cases: unknown phone,
                                    // known phone with the same email, and known phone now under
                                    // another email. In every case the database row is replaced
                                    // before the in-memory store changes.
                                    User storedContact = contactStore.findByPhone(phone);
                                    if (storedContact == null) {
                                        // A new contact takes its name from the address book and
                                        // an empty display name; a conversation with that email
                                        // gets the same full name.
                                        UserAccount newContact = new UserAccount(screen_name, phone, email, photo, status1[0], null, null, null);
                                        newContact.setContactName(mapList.get(phone));
                                        newContact.setDisplayName("");

                                        ChatDatabase.getInstance(getContext()).replaceContact(writable,
                                                phone,
                                                email,
                                                encodedEmail,
                                                screen_name,
                                                status1[0],
                                                contactFullName).longValue();

                                        contactStore.addContact(newContact);

                                        Conversation conversation = ChatManager.getInstance().getGroupHandler().findConversation(email);
                                        if (conversation != null) {
                                            conversation.setContactFullname(contactFullName);
                                            ChatManager.getInstance().getGroupHandler().updateConversation(conversation);
                                        }
                                    } else {
                                        // Update existing contact
                                        ChatDatabase.getInstance(getContext()).replaceContact(writable,
                                                phone,
                                                email,
                                                encodedEmail,
                                                screen_name,
                                                status1[0],
                                                contactFullName).longValue();

                                        // Same email: status, screen name and name are refreshed
                                        // on the stored object, which is then written back to the
                                        // store.
                                        if (storedContact.getEmail().equals(email)) {
                                            // Contact exists with same email - just update
                                            storedContact.setStatus(status1[0]);
                                            storedContact.setScreenName(screen_name);
                                            storedContact.setContactName(contactFullName);
                                            contactStore.updateContact(storedContact);

                                            Conversation conversation = ChatManager.getInstance().getGroupHandler().findConversation(email);
                                            if (conversation != null) {
                                                conversation.setContactFullname(contactFullName);
                                                ChatManager.getInstance().getGroupHandler().updateConversation(conversation);
                                            }
                                        } else {
                                            // Phone number reassigned to different email
                                            contactStore.removeContact(storedContact);

                                            // The old email's conversation now shows the email
                                            // itself as its name, because no saved contact holds
                                            // it any more.
                                            Conversation oldConversation = ChatManager.getInstance().getGroupHandler().findConversation(storedContact.getEmail());
                                            if (oldConversation != null) {
                                                oldConversation.setContactFullname(storedContact.getEmail());
                                                ChatManager.getInstance().getGroupHandler().updateConversation(oldConversation);
                                            }

                                            // Add as new contact
                                            UserAccount newContact = new UserAccount(email);
                                            // The replacement is built from the email with phone,
                                            // status and names copied over. Unlike the new-contact
                                            // branch, its display name is the address-book name.
                                            newContact.setStatus(status1[0]);
                                            newContact.setScreenName(screen_name);
                                            newContact.setContactName(contactFullName);
                                            newContact.setDisplayName(contactFullName);
                                            newContact.setPhone(phone);
                                            contactStore.addContact(newContact);

                                            Conversation newConversation = ChatManager.getInstance().getGroupHandler().findConversation(email);
                                            if (newConversation != null) {
                                                newConversation.setContactFullname(contactFullName);
                                                ChatManager.getInstance().getGroupHandler().updateConversation(newConversation);
                                            }
                                        }
                                    }
                                }

                                // 4. Delete contacts whose phone numbers are no longer valid
                                List<User> allStoredContacts = ChatManager.getInstance().getMessageSender().getContacts();
                                // Any stored contact with a non-empty phone missing from this
                                // response is deleted from the database, along with its recipient
                                // public key. Contacts without a phone are kept. Example: stored
                                // phones A, B, C and response A, C deletes B.
                                for (User contact : allStoredContacts) {
                                    String contactPhone = contact.getPhone();
                                    if (StringUtils.isNotEmpty(contactPhone) && !validPhones.contains(contactPhone)) {
                                        // This phone number was not returned by the server - delete the contact
                                        int ll = ChatDatabase.getInstance(getContext()).deleteContact(writable, contact.getEmailAddress());
                                        ChatDatabase.getInstance(getContext()).deleteRecipientPublicKeyByEPosta(writable, contact.getEmailAddress());

                                        // The in-memory entry is removed only when the database
                                        // delete hit at least one row; the conversation rename
                                        // below happens either way.
                                        if (ll > 0) {
                                            contactStore.removeContact(contact);
                                        }

                                        Conversation conversation = ChatManager.getInstance().getGroupHandler().findConversation(contact.getEmailAddress());
                                        if (conversation != null) {
                                            conversation.setContactFullname(contact.getEmailAddress());
                                            ChatManager.getInstance().getGroupHandler().updateConversation(conversation);
                                        }
                                    }
                                }

                                // Stops if the fragment was detached while the request ran,
                                // because the UI calls below need a context.
                                if (getContext() == null) return;

                                // 5. Refresh UI
                                showContacts();
                                // The adapter is refreshed first, so the empty-state check sees
                                // the new count.
                                updateEmptyState(adapter.getItemCount());

                                swipeRefresh.setRefreshing(false);

                                // Show success toast
                                if (getActivity() != null) {
                                    android.widget.Toast.makeText(getActivity(), R.string.contact_list_updated, android.widget.Toast.LENGTH_SHORT).show();
                                }

                                Log.d("!!!", "COKLU INSERT BITTI");
                            }
                        } catch (JSONException e) {
                            // A parse or database error ends the refresh without a message; other
                            // exception types are not caught here.
                            Log.d("!!!", "PROFILE_UPDATE JSON PARSE HATASI");
                            swipeRefresh.setRefreshing(false);
                        } catch (SQLiteException e) {
                            Log.d("!!!", "CONTACT LISTESI YENILEME HATASI");
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A request failure only stops the spinner.
                        Log.d("!!!", "ContactListFragment phonesSyncResponse ONERROR: " + e.getStackTrace());
                        swipeRefresh.setRefreshing(false);
                    }
                };

                // The request fields come from the logged user, and "phones" holds the map's keys
                // as joined by StringUtils.keysAsString.
                User loggedUser = ChatManager.getInstance().getLoggedUser();
                HashMap<String, String> values = new HashMap<>();
                values.put("task", "phones_detail");
                values.put("eposta", loggedUser.getEmailAddress());
                values.put("clientid", loggedUser.getFirstName());
                values.put("token", loggedUser.getLastName());
                values.put("phones", StringUtils.keysAsString(mapList));

                // The answer arrives in phonesSyncResponse above.
                apiClient.sendPost(phonesSyncResponse, apiKey, values);
            }
        };

        // Starts the chain: read the address book, post to the server, then update local data.
        ContactsLoader.fetchPhoneNameMap(getActivity(), contactNameCallback, true);
    }

    /**
     * Values passed in the "activityType" argument; null stands for the plain contact list.
     */
    public enum ActivityType {
        CREATE_GROUP,
        CONTACT_LIST_FOR_CALL
    }
}
