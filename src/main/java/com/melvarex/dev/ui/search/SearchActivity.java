/*
 * Searches the logged-in user's chats and shows the results in one list. Typing searches
 * conversations, contacts and stored messages, and four tag chips (document, contact, location,
 * link) narrow the search to one message kind. The text watcher and the tag callbacks share the
 * query, page, filter flags and activeFilter, pick a search method and hand its results to
 * ConversationListAdapter2. The scroll listener later appends further pages for the same
 * activeFilter. Message searches go to ChatDatabase, which is opened with the logged user's
 * password, and some kinds are filtered again in memory. Multi-select actions delete, pin or unpin
 * conversations through ConversationManager, whose transfer callbacks refresh the adapter.
 */
package com.melvarex.dev.ui.search;

import androidx.appcompat.app.AlertDialog;
import app.chat.ChatManager;
import app.chat.User;
import app.chat.ChatActions;
import app.chat.ChatDatabase;
import app.chat.ContactItem;
import app.chat.ContactParser;
import app.chat.ConversationListAdapter2;
import app.chat.DebouncedTextWatcher;
import app.chat.ConversationManager;
import app.chat.Conversation;
import app.chat.LinkClickListener;
import app.chat.Message;
import app.chat.ChatException;
import app.chat.SearchActionCallback;
import app.chat.SearchTagAdapter;
import app.chat.SearchTagClickListener;
import app.chat.StringActionListener;
import app.chat.StringUtils;
import app.chat.TransferListener;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvarex.dev.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Gets multi-select menu actions through onStringAction and chip taps through openDocuments,
 * openContacts, openLocations and openLinks.
 */
public class SearchActivity extends AppCompatActivity implements StringActionListener, SearchTagClickListener
{
    private ImageView backButton;
    private EditText searchField;
    private RecyclerView searchRecyclerView;
    private RecyclerView tagRecyclerView;
    private ImageView closeButton;
    private TextView searchTag;
    /**
     * Holds the last text passed to onTextSearch and is replaced only there. The tag callbacks and
     * the pager reuse it.
     */
    private String query = "";
    /**
     * Result page passed to searchMessages. Every new search and every tag tap starts again at 0,
     * and the scroll listener increments it before each extra load.
     */
    private int page = 0;
    /**
     * Static, so one value is shared by every instance of this activity. It is true only while the
     * link filter drives the results, and the scroll listener then skips paging.
     */
    public static boolean linkSearchActive;
    private SearchTagAdapter tagAdapter;
    /**
     * A tag callback sets its own flag to true and applyTagFilter clears the other three, so at
     * most one flag is true after a tag tap. onTextSearch checks them in this order.
     */
    private boolean documentFilter = false, contactFilter = false, locationFilter = false, linkFilter = false;
    /**
     * Filter key used by the pager: one of the searchTags keys, SEARCH_ALL, or empty when nothing
     * is searched. The scroll listener loads more only when it is non-empty, and passes it to
     * searchMessages as the filter.
     */
    private String activeFilter = "";

    private ConversationListAdapter2 resultsAdapter;
    private ConversationManager conversationManager;
    private SearchActionCallback multiSelectMenu;

    private ArrayList<String> searchTags;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // These four keys are shown as chips; the same strings are matched in applyTagFilter and
        // passed to searchMessages as the filter.
        searchTags = new ArrayList<>();
        searchTags.add("SEARCH_DOCUMENT");
        searchTags.add("SEARCH_CONTACT");
        searchTags.add("SEARCH_LOCATION");
        searchTags.add("SEARCH_LINK");

        // Views must be bound first, because setupSearchField and setupTagList both use them.
        bindViews();
        setupSearchField();
        setupTagList();

        // Registered here and removed in onDestroy; its callbacks refresh the results after
        // delete, pin and unpin.
        conversationManager = ChatManager.getInstance().getGroupHandler();
        conversationManager.addTransferListener(conversationListener);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackPressed();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        searchRecyclerView.setLayoutManager(layoutManager);
        searchRecyclerView.setHasFixedSize(true);

        searchRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                int lastVisibleItem, visibleItemCount, totalItemCount;
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                visibleItemCount = layoutManager.getChildCount();
                // Only downward scrolls (dy above zero) hide the keyboard and may fetch another
                // page.
                if (dy > 0)
                {
                    View view = SearchActivity.this.getCurrentFocus();
                    if (view != null)
                    {
                        InputMethodManager imm = (InputMethodManager)SearchActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    // Link results are not paged
                    if (linkSearchActive)
                    {
                        return;
                    }

                    // Load the next page once the user scrolls close to the end of a filtered list
                    if (StringUtils.isNotEmpty(activeFilter) && lastVisibleItem >= totalItemCount - 25)
                    {
                        Log.d("@@@@@@", "lastVisible: " + lastVisibleItem);
                        Log.d("@@@@", "totalItem: " + totalItemCount);

                        // Example: with 60 loaded items, reaching item 35 (60 - 25) triggers a
                        // load. Each qualifying scroll event increments page once and fetches that
                        // page with the saved query and activeFilter.
                        page++;
                        User account = ChatManager.getInstance().getLoggedUser();
                        SQLiteDatabase database = ChatDatabase.getInstance(SearchActivity.this).getWritableDatabase(account.getPassword());
                        List<Message> matchedMessages = ChatDatabase.getInstance(SearchActivity.this).searchMessages(database, query, page, activeFilter);

                        List<Message> tempList = new ArrayList<>();
                        for (Message message : matchedMessages)
                        {
                            // A location message is kept only when the place text from its JSON
                            // payload contains the accent-stripped query, the same rule searchAll
                            // applies. Every other message type is appended unchanged.
                            if (message.getType().equals("location"))
                            {
                                String locationInfo = getLocationInfo(message);
                                locationInfo = StringUtils.stripAccents(locationInfo);

                                if (StringUtils.isNotEmpty(locationInfo))
                                {
                                    if (locationInfo.contains(StringUtils.stripAccents(query)))
                                    {
                                        tempList.add(message);
                                    }
                                }
                            }
                            else
                            {
                                tempList.add(message);
                            }
                        }
                        matchedMessages = tempList;

                        // Appended rather than replaced, so earlier pages stay in the list.
                        resultsAdapter.appendMessages(matchedMessages);
                    }
                }
            }
        });

        // The adapter is created only here, after the listeners above are registered; those
        // listeners use resultsAdapter only when they fire later.
        setupResultsList();
        setupCloseButton();
    }

    private void setupCloseButton()
    {
        // A tap with a query or any filter flag set clears the flags and shows the chip row again.
        // A tap with no query and no flag closes the activity.
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tagRecyclerView.setVisibility(View.VISIBLE);
                // Clearing the text notifies the watcher added in setupSearchField.
                searchField.setText("");
                searchTag.setVisibility(View.GONE);

                if (StringUtils.isNotEmpty(query) || documentFilter || contactFilter || locationFilter || linkFilter)
                {
                    documentFilter = false;
                    contactFilter = false;
                    locationFilter = false;
                    linkFilter = false;
                }
                else
                {
                    finish();
                }
            }
        });
    }

    /**
     * Clears the flags of the other three filters and shows the chip label with its icon; the
     * caller sets the chosen filter's own flag. A type other than the four keys changes nothing.
     */
    public void applyTagFilter(String type)
    {
        switch (type)
        {
            case "SEARCH_DOCUMENT":
            {
                contactFilter = false;
                locationFilter = false;
                linkFilter = false;

                searchTag.setText("Belgeler");
                searchTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_document, 0, 0, 0);
                searchTag.setVisibility(View.VISIBLE);
                break;
            }
            case "SEARCH_CONTACT":
            {
                documentFilter = false;
                locationFilter = false;
                linkFilter = false;

                searchTag.setText("Kişiler");
                searchTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_contact, 0, 0, 0);
                searchTag.setVisibility(View.VISIBLE);
                break;
            }
            case "SEARCH_LOCATION":
            {
                documentFilter = false;
                contactFilter = false;
                linkFilter = false;

                searchTag.setText("Konum");
                searchTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_location, 0, 0, 0);
                searchTag.setVisibility(View.VISIBLE);
                break;
            }
            case "SEARCH_LINK":
            {
                documentFilter = false;
                locationFilter = false;
                contactFilter = false;

                searchTag.setText("Bağlantılar");
                searchTag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_label_link, 0, 0, 0);
                searchTag.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Both branches differ only in the text sent: a query for which isNotEmpty is false is sent as
     * an empty string. The current page is always used.
     */
    private List<Message> searchDocuments(String query)
    {
        User account = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
        if (StringUtils.isNotEmpty(query))
        {
            List<Message> matchedMessages = ChatDatabase.getInstance(this).searchMessages(database, query, page, "SEARCH_DOCUMENT");
            return matchedMessages;
        }
        else
        {
            List<Message> matchedMessages = ChatDatabase.getInstance(this).searchMessages(database, "", page, "SEARCH_DOCUMENT");
            return matchedMessages;
        }
    }

    /**
     * Keeps a message when any contact parsed from its JSON mimeType has an account id containing
     * the query, both accent-stripped. The contains check stops a message with two matching
     * contacts from being added twice; for example, ids containing abc and xabc in one message,
     * with query abc, give one entry.
     */
    private List<Message> searchContacts(String query)
    {
        User account = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
        List<Message> contactMessages;
        if (StringUtils.isNotEmpty(query))
        {
            List<Message> matchedMessages = ChatDatabase.getInstance(this).searchMessages(database, query, page, "SEARCH_CONTACT");
            contactMessages = new ArrayList<>();
            for (Message message : matchedMessages)
            {
                List<ContactItem> contactItems = ContactParser.contactsFromJson(message.getMimeType());
                for (ContactItem contactItem : contactItems)
                {
                    if (StringUtils.stripAccents(contactItem.getAccountId())
                        .contains(StringUtils.stripAccents(query)))
                    {
                        if (!contactMessages.contains(message))
                        {
                            contactMessages.add(message);
                        }
                    }
                }
            }
        }
        else
        {
            // Without a query, the database result is returned as is, with no in-memory check.
            contactMessages = ChatDatabase.getInstance(this).searchMessages(database, "", page, "SEARCH_CONTACT");
        }

        return contactMessages;
    }

    /**
     * With a query, keeps location messages whose place text contains it. Without one, keeps only
     * those whose payload has non-empty place text, so entries with no info value are dropped
     * either way.
     */
    private List<Message> searchLocations(String query)
    {
        User account = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
        List<Message> matchedMessages;
        if (StringUtils.isNotEmpty(query))
        {
            List<Message> messageList = ChatDatabase.getInstance(this).searchMessages(database, query, page, "SEARCH_LOCATION");
            matchedMessages = new ArrayList<>();
            for (Message message : messageList)
            {
                String locationInfo = getLocationInfo(message);
                locationInfo = StringUtils.stripAccents(locationInfo);

                if (StringUtils.isNotEmpty(locationInfo))
                {
                    if (locationInfo.contains(StringUtils.stripAccents(query)))
                    {
                        matchedMessages.add(message);
                    }
                }
            }
        }
        else
        {
            List<Message> messageList = ChatDatabase.getInstance(this).searchMessages(database, "", page, "SEARCH_LOCATION");

            matchedMessages = new ArrayList<>();
            for (Message message : messageList)
            {
                String locationInfo = StringUtils.stripAccents(getLocationInfo(message));
                if (StringUtils.isNotEmpty(locationInfo))
                {
                    matchedMessages.add(message);
                }
            }
        }
        return matchedMessages;
    }

    /**
     * Keeps messages whose mimeType has at least one line matching the URL pattern. With a query,
     * the accent-stripped mimeType must also contain the accent-stripped query. The pattern runs
     * on the raw mimeType, while the query check uses the stripped text.
     */
    private List<Message> searchLinks(String query)
    {
        User account = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
        List<Message> matchedMessages;
        if (StringUtils.isNotEmpty(query))
        {
            List<Message> messageList = ChatDatabase.getInstance(this).searchMessages(database, query, page, "SEARCH_LINK");
            matchedMessages = new ArrayList<>();
            for (Message message : messageList)
            {
                String mimeType = StringUtils.stripAccents(message.getMimeType());
                // MULTILINE lets ^ and $ match at each line break, so a single matching line
                // inside longer text is enough.
                Pattern urlPattern = Pattern.compile("^(https://ajans/[a-zA-Z0-9]+)|"
                    + "((http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?"
                    + "[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\/?\\.([a-z]{2,3})"
                    + "(:[0-9]{1,5})?(\\/.*)?)$", Pattern.MULTILINE);
                Matcher matcher = urlPattern.matcher(message.getMimeType());
                // find() can succeed several times for one message; the contains check adds the
                // message at most once.
                while (matcher.find())
                {
                    if (mimeType.contains(StringUtils.stripAccents(query)) && !matchedMessages.contains(message))
                    {
                        matchedMessages.add(message);
                    }
                }
            }
        }
        else
        {
            List<Message> messageList = ChatDatabase.getInstance(this).searchMessages(database, "", page, "SEARCH_LINK");
            matchedMessages = new ArrayList<>();
            for (Message message : messageList)
            {
                Pattern urlPattern = Pattern.compile("^(https://ajans/[a-zA-Z0-9]+)|"
                    + "((http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?"
                    + "[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\/?\\.([a-z]{2,3})"
                    + "(:[0-9]{1,5})?(\\/.*)?)$", Pattern.MULTILINE);
                Matcher matcher = urlPattern.matcher(message.getMimeType());
                while (matcher.find())
                {
                    if (!matchedMessages.contains(message))
                    {
                        matchedMessages.add(message);
                    }
                }
            }
        }

        return matchedMessages;
    }

    /**
     * Builds the unfiltered result set from three parts: conversations matched by the manager,
     * contacts with no matching conversation whose contact name contains the query, and messages
     * from the SEARCH_ALL search. It then replaces all three adapter sections at once.
     */
    private void searchAll(String queryText)
    {
        List<Conversation> matchedConversations = conversationManager.searchConversations(queryText);
        if (matchedConversations == null)
        {
            matchedConversations = new ArrayList<>();
        }

        List contactsList = ChatManager.getInstance().getMessageSender().getAllUsers();
        List<User> usersWithoutConversations = new ArrayList<>();
        for (int index = 0; index < contactsList.size(); index++)
        {
            User user = (User)contactsList.get(index);
            // A contact is identified by its contact name, or by its email when the name is empty.
            // Because that text is looked for in the matched conversations' full names, a contact
            // already shown as a conversation is left out of the user list.
            String contactTag = user.getEmail();
            if (StringUtils.isNotEmpty(user.getContactName()))
            {
                contactTag = user.getContactName();
            }

            if (!containsMatch(matchedConversations, contactTag))
            {
                usersWithoutConversations.add(user);
            }
        }
        // filterByTitle returns null for an empty query or an empty user list, so null becomes an
        // empty list before the adapter gets it.
        List<User> matchedUsers = filterByTitle(queryText, usersWithoutConversations);
        if (matchedUsers == null)
        {
            matchedUsers = new ArrayList<>();
        }

        User account = ChatManager.getInstance().getLoggedUser();
        SQLiteDatabase database = ChatDatabase.getInstance(this).getWritableDatabase(account.getPassword());
        // Uses the current page, which onTextSearch has just reset to 0.
        List<Message> matchedMessages = ChatDatabase.getInstance(this).searchMessages(database, queryText, page, "SEARCH_ALL");

        List<Message> tempList = new ArrayList<>();
        for (Message message : matchedMessages)
        {
            if (message.getType().equals("location"))
            {
                String locationInfo = getLocationInfo(message);
                locationInfo = StringUtils.stripAccents(locationInfo);

                if (StringUtils.isNotEmpty(locationInfo))
                {
                    if (locationInfo.contains(StringUtils.stripAccents(queryText)))
                    {
                        tempList.add(message);
                    }
                }
            }
            else
            {
                tempList.add(message);
            }
        }
        matchedMessages = tempList;

        resultsAdapter.setItems(matchedConversations, matchedUsers, matchedMessages);
    }

    /**
     * Accent-stripped substring test that stops at the first conversation whose full name contains
     * the input; for example, a full name containing abc matches the input b. An empty list gives
     * false.
     */
    public boolean containsMatch(List<Conversation> matchedConversations, String input)
    {
        boolean isMatch = false;
        input = StringUtils.stripAccents(input);
        for (int index = 0; index < matchedConversations.size(); index++)
        {
            String stringSet = matchedConversations.get(index).getContactFullname();
            stringSet = StringUtils.stripAccents(stringSet);
            if (stringSet.contains(input))
            {
                isMatch = true;
                break;
            }
        }
        return isMatch;
    }

    /**
     * Fills the adapter with all current conversations, so the list is populated before anything
     * is typed. The adapter also gets the multi-select action-mode callback, and message taps go
     * to messageClickListener.
     */
    private void setupResultsList()
    {
        List<Conversation> conversationList = conversationManager.getConversations();
        multiSelectMenu = new SearchActionCallback(this, R.menu.menu_fragment_conversations_multiselect);
        resultsAdapter = new ConversationListAdapter2(conversationList, multiSelectMenu);
        resultsAdapter.setSelectionListener(messageClickListener);
        searchRecyclerView.setAdapter(resultsAdapter);
        resultsAdapter.notifyDataSetChanged();
    }

    private void bindViews()
    {
        backButton = (ImageView)findViewById(R.id.backButton);
        closeButton = (ImageView)findViewById(R.id.closeButton);
        searchField = (EditText)findViewById(R.id.searchView);
        searchRecyclerView = (RecyclerView)findViewById(R.id.search_recyclerView);
        tagRecyclerView = (RecyclerView)findViewById(R.id.search_tag_rv);
        searchTag = (TextView)findViewById(R.id.search_tag);
    }

    private void setupTagList()
    {
        // The four filter chips appear in a horizontal row; taps come back through the
        // SearchTagClickListener callbacks below.
        tagAdapter = new SearchTagAdapter(searchTags, this);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        tagRecyclerView.setLayoutManager(layoutManager2);
        tagRecyclerView.setAdapter(tagAdapter);
    }

    private void setupSearchField()
    {
        searchField.requestFocus();
        // The keyboard's search key is consumed by returning true without running a search, since
        // results come from the text watcher.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    Log.d("@@@@@@@", "IME_ACTION_SEARCH");
                    return true;
                }
                return false;
            }
        });

        searchField.addTextChangedListener(new DebouncedTextWatcher()
        {
            @Override
            public void onTextSearch(String queryText)
            {
                // Each new text starts a fresh search from page 0 with link mode off; the link
                // branch turns it back on.
                query = queryText;
                linkSearchActive = false;
                page = 0;
                List<Message> matchedMessages;
                // Flags are checked in a fixed order: document, contact, location, link, then a
                // plain search for non-empty text. With no flag and no text, activeFilter is
                // emptied, which stops paging, and the adapter rebuilds its default items.
                if (documentFilter)
                {
                    activeFilter = "SEARCH_DOCUMENT";
                    matchedMessages = searchDocuments(query);
                    resultsAdapter.setMessages(matchedMessages);
                }
                else if (contactFilter)
                {
                    activeFilter = "SEARCH_CONTACT";
                    matchedMessages = searchContacts(query);
                    resultsAdapter.setMessages(matchedMessages);
                }
                else if (locationFilter)
                {
                    activeFilter = "SEARCH_LOCATION";
                    matchedMessages = searchLocations(query);
                    resultsAdapter.setMessages(matchedMessages);
                }
                else if (linkFilter)
                {
                    linkSearchActive = true;
                    activeFilter = "SEARCH_LINK";
                    matchedMessages = searchLinks(query);
                    resultsAdapter.setMessages(matchedMessages);
                }
                else if (StringUtils.isNotEmpty(queryText))
                {
                    activeFilter = "SEARCH_ALL";
                    searchAll(query);
                }
                else
                {
                    activeFilter = "";
                    resultsAdapter.rebuildItems();
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Returns null when the input is empty or there are no users; otherwise returns a new list of
     * users whose contact name contains the input, both accent-stripped. A user without a contact
     * name is compared as an empty string and so never matches a non-empty input.
     */
    public List<User> filterByTitle(String userInput, List<User> usersWithoutConversations)
    {
        List<User> usersConversations = null;
        if (!StringUtils.isNotEmpty(userInput))
        {
            return usersConversations;
        }

        if (usersWithoutConversations.size() <= 0)
        {
            return usersConversations;
        }

        userInput = StringUtils.stripAccents(userInput);
        usersConversations = new ArrayList<>();
        for (int index = 0; index < usersWithoutConversations.size(); index++)
        {
            String user = StringUtils.isNotEmpty(usersWithoutConversations.get(index).getContactName())
                ? usersWithoutConversations.get(index).getContactName() : "";

            user = StringUtils.stripAccents(user);
            if (user.contains(userInput))
            {
                usersConversations.add(usersWithoutConversations.get(index));
            }
        }
        return usersConversations;
    }

    // Location messages carry a JSON payload; its "info" entry describes the place
    private String getLocationInfo(Message message)
    {
        // Returns an empty string when the mimeType is empty, when parsing yields null, or when
        // the info value is missing or empty, so callers only need isNotEmpty on the result.
        if (StringUtils.isNotEmpty(message.getMimeType()))
        {
            Gson converter = new Gson();
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a map with
            // String keys.
            Type type = new TypeToken<HashMap<String, Object>>()
            {
            }.getType();

            Map<String, Object> locationSet = (Map<String, Object>)converter.fromJson(message.getMimeType(), type);
            if (locationSet != null)
            {
                String info = "";
                if (locationSet.containsKey("info"))
                {
                    info = (String)locationSet.get("info");
                }

                if (StringUtils.isNotEmpty(info))
                {
                    return info;
                }
            }
        }
        return "";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles multi-select menu actions by name. Every branch except select-all ends the action
     * mode; delete ends it from either dialog button.
     */
    @Override
    public void onStringAction(String action, ActionMode mode)
    {
        if (action.equals("DELETE_ACTION"))
        {
            new AlertDialog.Builder(this)
                .setMessage("Seçilen sohbetler silinsin mi?")
                .setNegativeButton("İptal", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        mode.finish();
                    }
                })
                .setPositiveButton("Sil", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Deletes every conversation the adapter returns from getConversations;
                        // each result arrives through conversationListener.
                        for (Conversation item : resultsAdapter.getConversations())
                        {
                            if (conversationManager != null)
                            {
                                conversationManager.deleteConversation(item, conversationListener);
                            }
                        }
                        mode.finish();
                    }
                })
                .show();
        }
        else if (action.equals("SELECT_ALL_ACTION"))
        {
            resultsAdapter.selectAll();
        }
        else if (action.equals("CONVERSATION_PIN_ACTION"))
        {
            // At most three conversations may be pinned in total
            List<Conversation> conversationList = resultsAdapter.getConversations();
            // A selection of more than three is rejected before the stored conversations are
            // consulted.
            if (conversationList.size() > 3)
            {
                Toast.makeText(this, "En fazla 3 sohbet sabitleyebilirsiniz", Toast.LENGTH_SHORT).show();
            }
            else
            {
                int totalPinCount = 0;
                // Stored conversations with a nonzero getLastReadTime count as already pinned, and
                // selected ones with zero count as new pins. Example: two stored nonzero plus two
                // selected zero give 4, over 3, so the toast shows; with one selected the total is
                // 3 and it is pinned.
                List<Conversation> previousConversations = ChatManager.getInstance().getGroupHandler().getConversations();
                for (Conversation group : previousConversations)
                {
                    if (group.getLastReadTime() > 0)
                    {
                        totalPinCount++;
                    }
                }

                for (Conversation conversation : conversationList)
                {
                    if (conversation.getLastReadTime() == 0)
                    {
                        totalPinCount++;
                    }
                }

                if (totalPinCount > 3)
                {
                    Toast.makeText(this, "En fazla 3 sohbet sabitleyebilirsiniz", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    for (Conversation item : conversationList)
                    {
                        // Only selected items with a zero value are pinned, so items counted as
                        // already pinned are not pinned again.
                        if (conversationManager != null && item.getLastReadTime() == 0)
                        {
                            conversationManager.pinConversation(item, conversationListener);
                        }
                    }
                }
            }
            mode.finish();
        }
        else if (action.equals("CONVERSATION_UNPIN_ACTION"))
        {
            for (Conversation item : resultsAdapter.getConversations())
            {
                if (conversationManager != null)
                {
                    conversationManager.unpinConversation(item, conversationListener);
                }
            }
            mode.finish();
        }
    }

    /**
     * Created with the activity instance, before onCreate registers it, and passed to every
     * delete, pin and unpin call. A finished transfer removes that conversation's row by id, while
     * started and progress only redraw the list.
     */
    private TransferListener conversationListener = new TransferListener()
    {
        @Override
        public void onTransferStarted(Conversation conversation, ChatException message)
        {
            resultsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onTransferProgress(Conversation conversation, ChatException message)
        {
            resultsAdapter.notifyDataSetChanged();
        }

        @Override
        public void onTransferFinished(Conversation conversation, ChatException message)
        {
            if (resultsAdapter != null)
            {
                resultsAdapter.removeConversation(conversation.getConversationId());
            }
        }
    };

    /**
     * Undoes the registration made in onCreate, so the manager stops calling back into this
     * finished activity.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        conversationManager.removeTransferListener(conversationListener);
    }

    /**
     * Forwards a tapped message id to the app-wide listener held by ChatActions; when none is
     * configured it only logs.
     */
    public LinkClickListener messageClickListener = new LinkClickListener()
    {
        @Override
        public void onStringResult(String messageId)
        {
            if (ChatActions.getInstance().getMessageClickListener() != null)
            {
                ChatActions.getInstance().getMessageClickListener().onStringResult(messageId);
            }
            else
            {
                Log.d("Search Activity", "Chat.Configuration.getMessageClickListener() == null");
            }
        }
    };

    /**
     * Resets paging and link mode, sets the document flag, hides the chip row and runs
     * searchDocuments with the current query. If documents were already the active filter,
     * activeFilter becomes SEARCH_ALL with a query or empty without one; otherwise it becomes
     * SEARCH_DOCUMENT. The scroll pager follows that value.
     */
    @Override
    public void openDocuments()
    {
        linkSearchActive = false;
        page = 0;
        documentFilter = true;
        tagRecyclerView.setVisibility(View.GONE);
        applyTagFilter("SEARCH_DOCUMENT");

        if (activeFilter.equals("SEARCH_DOCUMENT"))
        {
            if (StringUtils.isNotEmpty(query))
            {
                activeFilter = "SEARCH_ALL";
            }
            else
            {
                activeFilter = "";
            }
        }
        else
        {
            activeFilter = "SEARCH_DOCUMENT";
        }

        if (documentFilter)
        {
            List<Message> matchedMessages = searchDocuments(query);
            resultsAdapter.setMessages(matchedMessages);
        }
        else if (StringUtils.isNotEmpty(query))
        {
            searchAll(query);
        }
        else
        {
            resultsAdapter.rebuildItems();
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same sequence as openDocuments for contacts, using searchContacts and the SEARCH_CONTACT
     * key.
     */
    @Override
    public void openContacts()
    {
        linkSearchActive = false;
        page = 0;
        contactFilter = true;
        tagRecyclerView.setVisibility(View.GONE);
        applyTagFilter("SEARCH_CONTACT");

        if (activeFilter.equals("SEARCH_CONTACT"))
        {
            if (StringUtils.isNotEmpty(query))
            {
                activeFilter = "SEARCH_ALL";
            }
            else
            {
                activeFilter = "";
            }
        }
        else
        {
            activeFilter = "SEARCH_CONTACT";
        }

        if (contactFilter)
        {
            List<Message> matchedMessages = searchContacts(query);
            resultsAdapter.setMessages(matchedMessages);
        }
        else if (StringUtils.isNotEmpty(query))
        {
            searchAll(query);
        }
        else
        {
            resultsAdapter.rebuildItems();
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same sequence as openDocuments for locations, using searchLocations and the SEARCH_LOCATION
     * key.
     */
    @Override
    public void openLocations()
    {
        linkSearchActive = false;
        page = 0;
        locationFilter = true;
        tagRecyclerView.setVisibility(View.GONE);
        applyTagFilter("SEARCH_LOCATION");

        if (activeFilter.equals("SEARCH_LOCATION"))
        {
            if (StringUtils.isNotEmpty(query))
            {
                activeFilter = "SEARCH_ALL";
            }
            else
            {
                activeFilter = "";
            }
        }
        else
        {
            activeFilter = "SEARCH_LOCATION";
        }

        if (locationFilter)
        {
            List<Message> matchedMessages = searchLocations(query);
            resultsAdapter.setMessages(matchedMessages);
        }
        else if (StringUtils.isNotEmpty(query))
        {
            searchAll(query);
        }
        else
        {
            resultsAdapter.rebuildItems();
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same sequence as openDocuments for links, using searchLinks and SEARCH_LINK. In addition,
     * linkSearchActive is set true before the search runs, so the scroll listener does not load
     * further pages.
     */
    @Override
    public void openLinks()
    {
        linkSearchActive = false;
        page = 0;
        linkFilter = true;
        tagRecyclerView.setVisibility(View.GONE);
        applyTagFilter("SEARCH_LINK");

        if (activeFilter.equals("SEARCH_LINK"))
        {
            if (StringUtils.isNotEmpty(query))
            {
                activeFilter = "SEARCH_ALL";
            }
            else
            {
                activeFilter = "";
            }
        }
        else
        {
            activeFilter = "SEARCH_LINK";
        }

        if (linkFilter)
        {
            linkSearchActive = true;
            List<Message> matchedMessages = searchLinks(query);
            resultsAdapter.setMessages(matchedMessages);
        }
        else if (StringUtils.isNotEmpty(query))
        {
            searchAll(query);
        }
        else
        {
            resultsAdapter.rebuildItems();
            resultsAdapter.notifyDataSetChanged();
        }
    }
}
