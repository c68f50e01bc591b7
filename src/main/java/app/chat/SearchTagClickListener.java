/*
 * Receives a tap on one of the four search filter tags.
 */
package app.chat;

public interface SearchTagClickListener {
    void openDocuments();

    void openContacts();

    void openLocations();

    void openLinks();
}
