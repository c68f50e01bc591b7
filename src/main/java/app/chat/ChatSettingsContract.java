/*
 * SQL statements for upgrading the chatsettings table. A temporary copy is built with a new
 * shownotification column that defaults to '1', the old rows are copied in, and shownotification
 * is set to '0' for chats that have a silent value. The old table is then dropped and the copy
 * renamed. The copy has to run before the drop, since the drop discards the source rows. Separate
 * statements add a pindate column defaulting to 0 and clear every tone.
 */
package app.chat;

import android.provider.BaseColumns;

public class ChatSettingsContract {
    public static abstract class ChatSettingsColumns implements BaseColumns {
        public static String dropTempTable = "DROP TABLE IF EXISTS tmp_chatsettings;";
        public static String createTempTable = "CREATE TABLE IF NOT EXISTS tmp_chatsettings (cid TEXT PRIMARY KEY, " +
                                     "silent BIGINT, tone TEXT, block TEXT, shownotification TEXT DEFAULT '1');";
        public static String copyToTempTable = "INSERT INTO tmp_chatsettings(cid, silent, tone, block) SELECT " +
                                    "cid, silent, tone, block FROM chatsettings;";
        /**
         * A silent value that is NULL or an empty string keeps the default '1'. Any other value,
         * such as a stored mute time, turns notifications off.
         */
        public static String setShowNotificationFromSilent = "UPDATE tmp_chatsettings SET shownotification = '0' WHERE silent " +
                                    "IS NOT NULL AND silent != '' ";
        public static String dropChatSettingsTable = "DROP TABLE chatsettings;";
        public static String renameTempToChatSettings = "ALTER TABLE tmp_chatsettings RENAME TO chatsettings;";
        public static String addPinDateColumn = "ALTER TABLE chatsettings ADD pindate BIGINT DEFAULT 0";
        public static String clearTone = "UPDATE chatsettings SET tone = NULL";
    }
}
