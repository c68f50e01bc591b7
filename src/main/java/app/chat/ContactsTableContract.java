/*
 * SQL for moving contact rows from tmp_contacts into contacts and removing tmp_contacts. The copy
 * must run before the drop, since the drop discards the source rows.
 */
package app.chat;

import android.provider.BaseColumns;

public final class ContactsTableContract {

    public static abstract class ContactsTableColumns implements BaseColumns {
        public static String dropTempContacts = "DROP TABLE IF EXISTS tmp_contacts;";
        public static String copyTempContacts = "INSERT INTO contacts(phone, eposta, eposta_md5, screen_name, status, contact_name) " +
                "SELECT  phone, eposta, eposta_md5, screen_name, status, contact_name FROM tmp_contacts;";
    }
}
