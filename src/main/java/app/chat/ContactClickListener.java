package app.chat;

/**
 * Told when a contact row is tapped in a contact list used as a picker.
 */
public interface ContactClickListener {
    void onContactClicked(User contact, int position);
}
