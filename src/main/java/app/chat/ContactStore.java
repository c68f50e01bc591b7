package app.chat;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The logged user's contacts: loaded from the contacts table on start, kept in memory, and
 * written back when a contact is added, changed or removed. Contacts are found by e-mail address.
 */
public class ContactStore {

    private final List<User> contacts = new CopyOnWriteArrayList<>();
    private final Connection connection;
    private final User loggedUser;
    private final Context context;
    private SettingsCallback contactsCallback;

    public ContactStore(String serverUrl, String appId, User loggedUser, Context context) {
        this.loggedUser = loggedUser;
        this.context = context;
        this.connection = ConnectionFactory.getInstance(context).createManager(context, loggedUser);
    }

    /** Loads the stored contacts; each one arrives through onSessionChanged. */
    public synchronized void start() {
        if (contactsCallback == null) {
            contactsCallback = connection.setConversation(new SettingsCallback() {
                @Override
                public void onSessionChanged(User contact, String source) {
                    putContact(contact);
                }
            });
            connection.loadHistory();
        }
    }

    public List<User> getContacts() {
        return contacts;
    }

    public User findUser(String email) {
        if (email == null) {
            return null;
        }
        for (User contact : contacts) {
            if (email.equals(contact.getEmail())) {
                return contact;
            }
        }
        return null;
    }

    public User findByPhone(String phone) {
        if (phone == null) {
            return null;
        }
        for (User contact : contacts) {
            if (phone.equals(contact.getPhone())) {
                return contact;
            }
        }
        return null;
    }

    private void putContact(User contact) {
        // The shown name follows the contact's name, its screen name, then its e-mail, also when
        // these were set after the contact was made (UserAccount.setDisplayName).
        contact.setDisplayName(contact.getContactName());
        User stored = findUser(contact.getEmail());
        if (stored != null) {
            contacts.set(contacts.indexOf(stored), contact);
        } else {
            contacts.add(contact);
        }
    }

    public void addContact(User contact) {
        updateContact(contact);
    }

    /** Stores the contact in memory and in the contacts table, replacing one with the same e-mail. */
    public void updateContact(User contact) {
        putContact(contact);
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
        ChatDatabase.getInstance(context).replaceContact(db, contact.getPhone(), contact.getEmail(),
                Crypto.md5(contact.getEmail()), contact.getScreenName(), contact.getStatus(), contact.getContactName());
    }

    public void removeContact(User contact) {
        User stored = findUser(contact.getEmail());
        if (stored != null) {
            contacts.remove(stored);
        }
        SQLiteDatabase db = ChatDatabase.getInstance(context).getWritableDatabase(loggedUser.getPassword());
        ChatDatabase.getInstance(context).deleteContact(db, contact.getEmail());
    }

    // The same look-ups and writes under the names the callers use.

    public User findAccount(String email) { return findUser(email); }

    public User findAccountByEmail(String email) { return findUser(email); }

    public User findByEmail(String email) { return findUser(email); }

    public User findContact(String email) { return findUser(email); }

    public User findUserById(String email) { return findUser(email); }

    public User findPresenceHandler(String email) { return findUser(email); }

    public User getAccount(String email) { return findUser(email); }

    public User getContact(String email) { return findUser(email); }

    public User getUser(String email) { return findUser(email); }

    public User getUserById(String email) { return findUser(email); }

    public List<User> getAccounts() { return getContacts(); }

    public List<User> getAllUsers() { return getContacts(); }

    public void addAccount(User contact) { addContact(contact); }

    public void updateAccount(User contact) { updateContact(contact); }

    public void updateUser(User contact) { updateContact(contact); }

    public void saveContact(User contact) { updateContact(contact); }
}
