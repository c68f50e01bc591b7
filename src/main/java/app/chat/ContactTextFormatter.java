/*
 * Builds a one-line summary of a contact list from the first contact's account id and, for longer
 * lists, a Turkish count of the rest.
 */
package app.chat;

import java.util.List;

public class ContactTextFormatter {


    static public String summarize(List<ContactItem> contacts) {

        if (contacts.size() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        result.append(contacts.get(0).getAccountId());

        // Example: three contacts whose first account id is "a" give "a ve 2 kişi daha"; a single
        // contact gives just "a".
        if (contacts.size() > 1) {
            result.append(" ve ");
            result.append(contacts.size() - 1);
            result.append(" kişi daha");
        }

        return result.toString();

    }
}
