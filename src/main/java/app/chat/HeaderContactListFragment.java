/*
 * Shows contacts in three sections through a GroupedContactAdapter. The first is an optional match
 * for a query given at construction, the second the conversation-derived contacts and the third
 * the merged, sorted list of all contacts. The lists come from the base fragment's getContactList
 * and getAllContacts, and the search view filters the adapter as the user types.
 */
package app.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.melvarex.dev.R;

public class HeaderContactListFragment extends BaseContactFragment {
    private RecyclerView recyclerView;
    private GroupedContactAdapter adapter;
    private SearchView searchView;
    /**
     * Set only by the one-argument constructor; null means no top section.
     */
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_header_contact_list, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        setupAdapter();

        return rootView;
    }

    /**
     * findContact can return null, so the top pair may hold a null user when the query matches
     * nothing. getContactList runs twice here, once directly and once inside getAllContacts, and
     * each run reloads conversations. The picker callback must already be set, since it is read
     * only here.
     */
    private void setupAdapter() {
        UserSessionPair userSessionPair = query != null
                ? new UserSessionPair(findContact(query), SectionType.RIGHT_NOW)
                : null;

        final List<UserSessionPair> contactListPairs = new ArrayList<>();
        for (final User contact : getContactList()) {
            contactListPairs.add(new UserSessionPair(contact, SectionType.RECENTLY));
        }

        final List<UserSessionPair> allContacts = new ArrayList<>();
        for (final User contact : getAllContacts()) {
            allContacts.add(new UserSessionPair(contact, SectionType.ALPHABETICALLY));
        }

        this.adapter = new GroupedContactAdapter(userSessionPair, contactListPairs, allContacts);
        final ContactClickListener pickerCallback = this.getPickerCallback();
        if (pickerCallback != null) {
            this.adapter.setSelectionListener(pickerCallback);
        }
        recyclerView.setAdapter(this.adapter);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_header_contact_list_fragment, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        MenuItemCompat.setShowAsAction(searchItem, 9);
        MenuItemCompat.setActionView(searchItem, searchView);
        // Filtering works as in the main contact list: on each change and on submit, once the
        // adapter exists.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(final String query) {
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void collapseSearch() {
        if (searchView != null && !searchView.isIconified()) {
            searchView.onActionViewCollapsed();
        }
    }

    public HeaderContactListFragment() {
    }

    /**
     * Supplies the query that setupAdapter resolves for the top section.
     */
    public HeaderContactListFragment(String query) {
        this.query = query;
    }
}
