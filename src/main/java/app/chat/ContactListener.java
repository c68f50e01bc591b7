/*
 * Receives contact additions, removals and changes, each with a ChatException.
 */
package app.chat;

public interface ContactListener {

    void onContactAdded(User contact, ChatException exception);

    void onContactRemoved(User added, ChatException exception);

    void onContactChanged(User modified, ChatException excepiton);


}
