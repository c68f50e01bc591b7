/*
 * Builds the conversations table from existing messages, one row per chat. A single query
 * collapses messages into one row per direct chat (grouped by cid) and one per group (grouped by
 * gid). Each row is then copied into conversations with its latest message, its unread total and,
 * when gelengiden is 1, a delivery status looked up through ChatDatabase. A failed insert for one
 * row is logged and skipped; any other failure is rethrown wrapped in a new Exception so the
 * calling migration can react.
 */
package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.provider.BaseColumns;
import android.util.Log;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConversationsMigration {

    public static abstract class ConversationsCopier implements BaseColumns {
        public static void copyMessages(SQLiteDatabase db, Context context) throws Exception {
            try {

                // The first half takes non-group messages other than addmember and groups them by
                // cid; the second half takes addmember or gid-bearing messages and groups them by
                // gid. MAX(d0) is the only min/max aggregate, so SQLite fills the bare columns
                // from the row holding it, and message and mid therefore belong to the newest
                // message. Example: group g1 with three messages, two of them with is_new = 1,
                // yields one row with SUM(is_new) = 2, which becomes its badge.
                Cursor cursor = db.rawQuery("SELECT _id, cid, gid, MAX(d0), message, message_type, SUM(is_new), mid, gelengiden FROM messages " +
                        "WHERE message_type != 'addmember' AND (gid IS NULL OR gid == '') " +
                        "GROUP BY cid " +
                        "UNION " +
                        "SELECT _id, cid, gid, MAX(d0), message, message_type, SUM(is_new), mid, gelengiden FROM messages " +
                        "WHERE message_type = 'addmember' OR (gid IS NOT NULL AND gid != '') " +
                        "GROUP BY gid " +
                        "ORDER BY _id DESC", null);

                while (cursor.moveToNext()) {

                    Long id = cursor.getLong(0);
                    String cid = cursor.getString(1);
                    String gid = cursor.getString(2);
                    Long d0 = cursor.getLong(3);
                    String message = cursor.getString(4);
                    String messageType = cursor.getString(5);
                    int isNew = cursor.getInt(6);
                    String mid = cursor.getString(7);
                    int gelengiden = cursor.getInt(8);
                    // -1 marks rows where no status was looked up; only rows with gelengiden equal
                    // to 1 get a value from getMessageStatus.
                    long status = -1;
                    if (gelengiden == 1) status = ChatDatabase.getInstance(context).getMessageStatus(db, mid);

                    // group conversations are keyed by gid, single ones by cid
                    String conversationId = StringUtils.isNotEmpty(gid) ? gid : cid;

                    try {
                        ContentValues values = new ContentValues();
                        values.put("conversations_id", conversationId);
                        values.put("mid", mid);
                        values.put("cid", cid);
                        values.put("gid", gid);
                        values.put("d0", d0);
                        values.put("message", message);
                        values.put("message_type", messageType);
                        values.put("badge", isNew);
                        values.put("status", status);
                        values.put("gelengiden", gelengiden);

                        db.insert("conversations", null, values);
                    } catch (Exception ex) {
                        Log.d("!!!", "error inserting to conversations table");
                    }

                }

                cursor.close();

            } catch (Exception ex) {
                throw new Exception(ex);
            }

        }
    }

}
