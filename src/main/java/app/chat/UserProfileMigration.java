/*
 * SQL for rebuilding userprofile: rename the table to tmp_userprofile, copy its six profile
 * columns into a userprofile table, then drop the temporary table. The statements depend on this
 * order.
 */
package app.chat;

import android.provider.BaseColumns;

public final class UserProfileMigration {
    public static abstract class UserProfileContract implements BaseColumns {

        public static String renameUserprofileSql = "ALTER TABLE userprofile RENAME TO tmp_userprofile;";

        public static String copyUserprofileSql = "INSERT INTO userprofile(phone, eposta, screen_name, status, contact_name, server_token) " +
                    "SELECT phone, eposta, screen_name, status, contact_name, server_token FROM tmp_userprofile;";

        public static String dropTmpTableSql = "DROP TABLE tmp_userprofile;";

        /**
         * Unlike dropTmpTableSql, this IF EXISTS form does not fail when tmp_userprofile is
         * absent.
         */
        public static String dropTmpUserprofileSql = "DROP TABLE IF EXISTS tmp_userprofile;";

    }
}
