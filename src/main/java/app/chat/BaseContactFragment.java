/*
 * Builds contact entries from three sources held by ChatManager: stored contacts from the message
 * sender, groups from the message factory and conversations from the group handler. The two
 * toContact overloads turn conversations and groups into UserAccount entries. getContactList and
 * getGroupContacts filter them, getAllContacts merges them by email and sortContacts orders them
 * by name. Subclasses read the picker callback when they build their adapters and override
 * collapseSearch.
 */
package app.chat;

import android.util.Log;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BaseContactFragment extends BaseFragment {
    /**
     * Subclasses hand this listener to their adapter once, when the adapter is built, and only if
     * it is non-null. Setting it after that has no effect on an existing adapter.
     */
    public ContactClickListener pickerCallback;

    public void setPickerCallback(final ContactClickListener pickerCallback) {
        this.pickerCallback = pickerCallback;
    }

    public ContactClickListener getPickerCallback() {
        return pickerCallback;
    }

    /**
     * A query containing "@" is looked up by email in the stored contacts, then among the
     * conversation-derived contacts. Any other query is treated as a group id and built into a
     * contact the same way toContact(ChatGroup) does it. Returns null when nothing matches, e.g.
     * "team42" with no such group.
     */
    public User findContact(final String query) {
        User result;
        if (query.contains("@")) {
            result = ChatManager.getInstance().getMessageSender().findByEmail(query);
            if (result == null) {
                // This fallback goes through getContactList, which reloads conversations, so it
                // also finds people who exist only as conversations.
                result = this.findContactInList(query);
            }
        } else {
            final ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(query);
            if (group != null) {
                final UserAccount conversation = new UserAccount();
                result = conversation;
                conversation.setContactName(group.getName());
                conversation.setEmail(group.getGroupId());
                conversation.setDisplayName(group.getName());

                conversation.setAlias(group.getTopic());
                conversation.setOccupation(group.getDisplayName());

                if (StringUtils.isNotEmpty(group.getIconUrl())) {
                    conversation.setProfilePictureBase64(group.getIconUrl());
                } else {
                    // A fixed marker takes the place of the picture value when the group has no
                    // icon URL, the same marker the other builders use.
                    conversation.setProfilePictureBase64("group_icon");
                }
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Linear scan with an exact, case-sensitive email match; the first hit wins and null means no
     * match.
     */
    private User findContactInList(final String id) {
        for (final User s : this.getContactList()) {
            if (s.getEmail().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Reloads conversations before reading them, so each call reflects current storage. An entry
     * is kept when its email contains "@", or when both alias and occupation are non-empty. For
     * group-built entries that means the group needs both a topic and a display name.
     */
    public List<User> getContactList() {
        final ArrayList<User> list = new ArrayList<>();
        final ConversationManager groupHandler = ChatManager.getInstance().getGroupHandler();
        groupHandler.loadConversations();

        for (final Conversation conversation : groupHandler.getConversations()) {
            final UserAccount contact = this.toContact(conversation);
            if (contact.getEmail().contains("@")) {
                list.add(contact);
            } else if (StringUtils.isNotEmpty(contact.getAlias()) && StringUtils.isNotEmpty(contact.getOccupation())) {
                list.add(contact);
            }
        }
        return list;
    }

    /**
     * Falls back in three steps on the conversation id: a stored contact with that email, then a
     * group with that id, then a new contact. The new contact uses the id as its name and email
     * and the sender's full name as its display name.
     */
    public UserAccount toContact(final Conversation conversation) {
        final UserAccount b = (UserAccount) ChatManager.getInstance().getMessageSender().findByEmail(conversation.getConversationId());
        if (b != null) {
            return b;
        }
        final ChatGroup group = ChatManager.getInstance().getMessageFactory().getGroup(conversation.getConversationId());
        if (group != null) {
            return this.toContact(group);
        }
        final UserAccount contact = new UserAccount();
        contact.setContactName(conversation.getConversationId());
        contact.setEmail(conversation.getConversationId());
        contact.setDisplayName(conversation.getSenderFullname());

        // The conversation title stands in as the picture value when present.
        if (StringUtils.isNotEmpty(conversation.getTitle())) {
            contact.setProfilePictureBase64(conversation.getTitle());
        } else {
            contact.setProfilePictureBase64("group_icon");
        }
        return contact;
    }

    /**
     * Later puts overwrite earlier ones with the same email, so a conversation-derived entry beats
     * a group entry, which beats a stored contact. Example: a stored contact and a conversation
     * both keyed "a@x" leave one entry, the conversation one. The final sort discards HashMap
     * order.
     */
    public List<User> getAllContacts() {
        final Map<String, User> contactMap = new HashMap<>();
        for (final User contact : this.getStoredContacts()) {
            contactMap.put(contact.getEmail(), contact);
        }
        for (final User contact : this.getGroupContacts()) {
            contactMap.put(contact.getEmail(), contact);
        }
        for (final User contact : this.getContactList()) {
            contactMap.put(contact.getEmail(), contact);
        }
        return this.sortContacts(new ArrayList<User>(contactMap.values()));
    }

    private List<User> getStoredContacts() {
        return ChatManager.getInstance().getMessageSender().getContacts();
    }

    /**
     * A group is kept only when its topic, copied into alias, is non-empty.
     */
    private List<User> getGroupContacts() {
        final ArrayList<User> list = new ArrayList<>();
        for (final ChatGroup group : ChatManager.getInstance().getMessageFactory().getGroups()) {
            final UserAccount contact = this.toContact(group);
            if (StringUtils.isNotEmpty(contact.getAlias())) {
                list.add(contact);
            }
        }
        return list;
    }

    /**
     * Maps group fields onto contact fields: name to contact and display name, id to email, topic
     * to alias, display name to occupation, and icon URL to picture with a fixed fallback.
     */
    public UserAccount toContact(final ChatGroup group) {
        final UserAccount contact = new UserAccount();
        contact.setContactName(group.getName());
        contact.setEmail(group.getGroupId());
        contact.setDisplayName(group.getName());

        contact.setAlias(group.getTopic());
        contact.setOccupation(group.getDisplayName());

        if (StringUtils.isNotEmpty(group.getIconUrl())) {
            contact.setProfilePictureBase64(group.getIconUrl());
        } else {
            contact.setProfilePictureBase64("group_icon");
        }
        return contact;
    }

    /**
     * Sorts the given list in place by contact name with a Turkish-locale Collator and returns
     * that same list. If this throws, a copy is sorted with plain String.compareTo and returned
     * instead. If that also throws, the original list is returned in whatever order it is in.
     */
    public List<User> sortContacts(final List<User> contactList) {
        try {
            Collections.sort(contactList, new Comparator<User>() {
                @Override
                public int compare(final User lhs, final User rhs) {
                    final Collator collator = Collator.getInstance(new Locale("tr", "TR"));
                    return collator.compare(lhs.getContactName(), rhs.getContactName());
                }
            });
            return contactList;
        }
        catch (final Exception ex) {
            Log.d("!!!", "SORT ERROR: " + ex.getMessage());
            Log.i("!!!", "Device not supported");

            final List<User> contactList2 = new ArrayList<>(contactList);

            try {
                Collections.sort(contactList2, new Comparator<User>() {
                    @Override
                    public int compare(final User lhs, final User rhs) {
                        return lhs.getContactName().compareTo(rhs.getContactName());
                    }
                });
                return contactList2;
            }
            catch (final Exception ex2) {
                return contactList;
            }
        }
    }

    /**
     * Does nothing here; subclasses that own a search view override it.
     */
    public void collapseSearch() {
    }
}
