package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher-backed helper. Every method takes the open database from the caller, catches any
 * exception, logs it and returns -1, 0, false or the rows collected so far instead of throwing.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    private Context context;

    /**
     * Rewrites title, public key, owner and creation time of one group row; gprivate_key, gimage
     * and gdescription are left as they are.
     */
    public int updateGroup(SQLiteDatabase database, ChatUserInfo user) {
        try {
            ContentValues values = new ContentValues();
            values.put("gtitle", user.getName());
            values.put("gpublic_key", user.getTopic());
            values.put("gcreate_user", user.getOwner());
            values.put("gcreate_time", user.getCreatedOn());

            // Returns the number of rows changed, so 0 means no group with this gid exists and -1
            // means the update threw.
            return database.update("groups", values, "gid = ?", new String[]{user.getGroupId()});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }


    /**
     * Inserts the group or, when a row with the same gid already exists, overwrites it in place.
     * ON CONFLICT(gid) needs a unique constraint or index on gid, otherwise the statement fails
     * and -1 is returned.
     */
    public Long upsertGroup(SQLiteDatabase database, ChatUserInfo user) {
        try {

            // gimage is written as a literal only on insert; on conflict gimage and gdescription
            // keep their stored values.
            String sql = "INSERT INTO groups(gid, gpublic_key, gprivate_key, gtitle, gimage, gcreate_user, gcreate_time, gdescription) \n" +
                    "VALUES(?, ?, ?, ?, \"\", ?, ?, ?)\n" +
                    "ON CONFLICT(gid) DO UPDATE SET\n" +
                    "gcreate_user = excluded.gcreate_user,\n" +
                    "gcreate_time = excluded.gcreate_time,\n" +
                    "gpublic_key = excluded.gpublic_key,\n" +
                    "gprivate_key = excluded.gprivate_key,\n" +
                    "gtitle = excluded.gtitle";

            // Values bind positionally to the seven ? marks: gid, gpublic_key, gprivate_key,
            // gtitle, gcreate_user, gcreate_time, gdescription. Reordering the column list means
            // reordering this array.
            database.execSQL(
                    sql,
                    new Object[]{
                            user.getGroupId(),
                            user.getTopic(),
                            user.getDisplayName(),
                            user.getName(),
                            user.getOwner(),
                            user.getCreatedOn(),
                            user.getCategory()
                    }
            );

            // execSQL reports no row count, so 1 only means the statement ran, whether it inserted
            // or updated.
            return 1L;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER upsertGroup ERROR: " + e.getMessage());
        }
        return -1L;
    }

    /**
     * Nulls both key columns but keeps the group row; returns rows changed or -1.
     */
    public int clearGroupKeys(SQLiteDatabase database, ChatUserInfo user) {
        try {
            ContentValues values = new ContentValues();
            values.putNull("gpublic_key");
            values.putNull("gprivate_key");

            return database.update("groups", values, "gid = ?", new String[]{user.getGroupId()});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }

        return -1;
    }

    /**
     * Matches the preview by file_id, bound as text.
     */
    public int updateImagePreview(SQLiteDatabase database, int fileId, byte[] imagePreview) {
        try {
            ContentValues values = new ContentValues();
            values.put("imagepreview", imagePreview);
            return database.update("files_details", values, "file_id = ?", new String[]{String.valueOf(fileId)});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }


    /**
     * Stores the file blob on every files row referenced by messages with this mid, then the
     * preview on the matching files_details rows.
     */
    @Deprecated
    public int updateFileData(SQLiteDatabase database, String mid, byte[] contactFile, byte[] imagePreview, String messageType) {
        try {
            ContentValues values = new ContentValues();
            values.put("file", contactFile);
            int result = database.update("files", values, "_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});
            // The preview is written only when at least one files row changed and the type is
            // "image". A null messageType throws here after the files update, and the method
            // returns -1.
            if (result > 0 && messageType.equals("image")) {
                ContentValues valuesImage = new ContentValues();
                valuesImage.put("imagepreview", imagePreview);
                database.update("files_details", valuesImage, "file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});
            }
            // Counts only files rows; the files_details update is not included.
            return result;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }

        return -1;
    }


    public int updateDownloadedState(SQLiteDatabase database, String mid, int downloadedState) {
        try {
            ContentValues values = new ContentValues();
            values.put("is_downloaded", downloadedState);

            // Reaches files_details through messages.file_id, so a message without a file_id
            // changes nothing and returns 0.
            return database.update("files_details", values, "file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateIsFileDownloaded ERROR " + e.getMessage());
        }
        return -1;
    }


    public int updateStarred(SQLiteDatabase database, String mid, int starred) {
        try {
            ContentValues values = new ContentValues();
            values.put("starred", starred);
            return database.update("messages", values, "mid = ?", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }

    /**
     * d2 and d3 in message_status rank above d1 and d0 in the status computed by
     * getStarredMessages.
     */
    public int updateStatusD2(SQLiteDatabase database, String mid, String status) {
        try {
            ContentValues statusValues = new ContentValues();
            statusValues.put("d2", status);
            return database.update("message_status", statusValues, "mid = ?", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }


    public int updateStatusD3(SQLiteDatabase database, String mid, String status) {
        try {
            ContentValues statusValues = new ContentValues();
            statusValues.put("d3", status);
            return database.update("message_status", statusValues, "mid = ?", new String[]{mid});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }

    /**
     * Writes the value of getExpiresAt into d1; any non-null d1 gives status 100 in
     * getStarredMessages unless d2 or d3 is set.
     */
    public int updateMessageD1(SQLiteDatabase database, Message message) {
        try {
            ContentValues values = new ContentValues();
            values.put("d1", message.getExpiresAt());
            return database.update("messages", values, "mid = ?", new String[]{message.getId()});

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
        }
        return -1;
    }

    // Direct conversations are keyed by an address containing "@"; anything else is a group id
    private boolean isGroupId(String conversationId) {
        // A null id throws NullPointerException. The callers of this method invoke it outside
        // their try blocks, so a null recipient reaches their caller.
        return !conversationId.contains("@");
    }

    /**
     * Returns only 'text' messages of one conversation, newest first by _id.
     */
    public List<Message> getMessages(SQLiteDatabase database, String recipient) {
        List<Message> result = new ArrayList<>();

        String query = "";
        if (isGroupId(recipient)) {
            query = "SELECT messages.*";
            query += "\nFROM messages ";
            query += "\nWHERE gid = ? ";
            query += "\nAND \nmessages.message_type = 'text' ";
            query += "\nORDER BY _id DESC";
        } else {
            query = "SELECT messages.*";
            query += "\nFROM messages ";
            query += "\nWHERE cid = ? ";
            // A direct conversation skips rows with a non-empty gid, so group messages from the
            // same contact stay out.
            query += "\n and (messages.gid is null  or messages.gid=='') ";
            query += "\nAND \nmessages.message_type = 'text' ";
            query += "\nORDER BY _id DESC";
        }


        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            // An empty result leaves moveToFirst false and the list empty.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Message message = new Message();
                    // Columns are read by position from messages.*, so these indices follow the
                    // table's column order.
                    Long local_id = cursor.getLong(0);
                    String mid = cursor.getString(1);
                    String cid = cursor.getString(2);
                    String sender = cursor.getString(3);
                    String fileName = cursor.getString(4);
                    String fileType = cursor.getString(5);
                    String gid = cursor.getString(6);
                    Long timestamp = cursor.getLong(7);
                    Long expireTime = cursor.getLong(8);
                    String mimeType = cursor.getString(9);
                    String type = cursor.getString(10);
                    int is_unread = cursor.getInt(11);
                    int encrption = cursor.getInt(13);
                    int decrption = cursor.getInt(14);
                    int encryptionerrCode = cursor.getInt(15);


                    message.setLocalId(local_id);
                    message.setId(mid);
                    message.setConversationId(cid);
                    message.setFileName(fileName);
                    message.setThumbnailUrl(fileType);
                    message.setLocation(gid);
                    message.setTimestamp(timestamp);
                    message.setExpiresAt(expireTime);
                    message.setMimeType(mimeType);
                    message.setType(type);
                    message.setSize(is_unread);
                    message.setRetryCount(encrption);
                    message.setErrorCode(encryptionerrCode);

                    if (StringUtils.isNotEmpty(gid))
                        message.setChannelType("group");
                    result.add(message);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * Returns ids of downloaded files of the given message types, newest first. A null recipient
     * gives an empty list.
     */
    public List<String> getMessageIds(SQLiteDatabase database, String recipient, String[] message_type) {

        List<String> result = new ArrayList<>();

        String message_type_json = StringUtils.joinQuoted(message_type);

        String query = "";
        if (recipient == null) return result;

        boolean isDirect = recipient.contains("@");

        if (isDirect) {
            query = "SELECT messages.mid ";
            query += "\nFROM messages ";
            query += "\nLEFT OUTER JOIN files_details fd ON (messages.file_id=fd.file_id)";
            query += "\nWHERE cid = ?";
            query += "\nAND \n(gid IS NULL OR gid = '') ";
            // The joined types are pasted into the SQL text, not bound, so they must form a valid
            // SQL value list.
            query += "\nAND \nmessage_type IN (" + message_type_json + ")";
            // This WHERE test drops rows without a matching files_details row, since NULL never
            // equals 1. The outer join therefore acts like an inner join.
            query += "\nAND \nfd.is_downloaded = 1 ";
            query += "\n ORDER BY \nmessages._id DESC";

        } else {
            query = "SELECT messages.mid ";
            query += "\nFROM messages ";
            query += "\nLEFT OUTER JOIN files_details fd ON (messages.file_id=fd.file_id)";
            query += "\nWHERE gid = ?";
            query += "\nAND \nmessage_type IN (" + message_type_json + ")";
            query += "\nAND \nfd.is_downloaded = 1 ";
            query += "\n ORDER BY \nmessages._id DESC";
        }


        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    result.add(cursor.getString(0));
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * condition is raw SQL placed after AND and must be a complete boolean expression. It may use
     * alias f. AND binds tighter than OR, so an unparenthesised OR in condition escapes the
     * conversation filter.
     */
    public List<Message> getMessagesPage(SQLiteDatabase database, String recipient, int currentPage, String condition, int itemsPerPage) {
        List<Message> result = new ArrayList<>();

        String query = "";
        if (recipient == null) return result;

        boolean isDirect = recipient.contains("@");

        if (isDirect) {
            // LIMIT a, b means skip a rows, return b. currentPage is therefore a row offset:
            // currentPage 40 with itemsPerPage 20 returns the 41st to 60th newest rows.
            query = "SELECT messages.*, \n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE cid = ?\n" +
                    "AND \n" +
                    "(gid IS NULL OR gid = '') \n" +
                    "AND \n" +
                    condition + "\n" +
                    " ORDER BY _id DESC LIMIT " + currentPage + ", " + itemsPerPage;

        } else {
            query = "SELECT messages.*, \n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE gid = ?\n" +
                    "AND \n" +
                    condition + "\n" +
                    " ORDER BY _id DESC LIMIT " + currentPage + ", " + itemsPerPage;
        }

        // A null recipient was already turned into an empty list above, so rawQuery never gets a
        // null argument.
        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Message message = new Message();
                    Long local_id = cursor.getLong(0);
                    String mid = cursor.getString(1);
                    String cid = cursor.getString(2);
                    String sender = cursor.getString(3);
                    String fileName = cursor.getString(4);
                    String fileType = cursor.getString(5);
                    String gid = cursor.getString(6);
                    Long timestamp = cursor.getLong(7);
                    Long expireTime = cursor.getLong(8);
                    String mimeType = cursor.getString(9);
                    String type = cursor.getString(10);
                    int is_unread = cursor.getInt(11);
                    int decrption = cursor.getInt(14);
                    int errCode = cursor.getInt(15);
                    type.equals("image");
                    // The joined file columns come right after the 16 columns 0 to 15 read from
                    // messages.*, starting at index 16.
                    String fileThumb = cursor.getString(16);
                    long fileSize = cursor.getLong(17);
                    int filePartCount = cursor.getInt(18);
                    String detailFileName = cursor.getString(19);
                    int numberOfPages = cursor.getInt(20);
                    byte[] image = cursor.getBlob(22);
                    int isDownloaded = cursor.getInt(23);


                    message.setLocalId(local_id);
                    message.setId(mid);
                    message.setConversationId(cid);
                    message.setFileName(fileName);
                    message.setThumbnailUrl(fileType);
                    message.setLocation(gid);
                    message.setTimestamp(timestamp);
                    message.setExpiresAt(expireTime);
                    message.setMimeType(mimeType);
                    message.setType(type);
                    message.setSize(is_unread);
                    message.setErrorCode(errCode);
                    message.setRetryCount(isDownloaded);
                    message.setCaption(fileThumb);
                    message.setDuration(fileSize);
                    message.setThumbnail(null);
                    message.setWidth(filePartCount);
                    message.setUrl(detailFileName);
                    message.setPageCount(numberOfPages);
                    message.setEncryptionKey(image);
                    if (StringUtils.isNotEmpty(gid))
                        message.setChannelType("group");
                    result.add(message);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * Uses the same filters as getMessagesPage without LIMIT, so the count matches the rows that
     * paging can return for the same condition.
     */
    public int countFilesWithType(SQLiteDatabase database, String recipient, String condition) {
        int result = 0;

        String query = "";
        if (recipient == null) return result;

        boolean isDirect = recipient.contains("@");

        if (isDirect) {
            query = "SELECT COUNT(*) \n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE cid = ?\n" +
                    "AND \n" +
                    "(gid IS NULL OR gid = '') \n" +
                    "AND \n" +
                    condition + "\n";

        } else {
            query = "SELECT COUNT(*) \n" +
                    "FROM messages \n" +
                    "LEFT OUTER JOIN files_details f ON (messages.file_id=f.file_id)\n" +
                    "WHERE gid = ?\n" +
                    "AND \n" +
                    condition + "\n";
        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // COUNT(*) yields exactly one row, so the loop sets result once; no match
                    // gives 0.
                    result = cursor.getInt(0);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesCountWithType ERROR " + e.getMessage());
        }

        return result;
    }


    /**
     * COUNT(starred) counts non-null values, and starred = 1 already excludes nulls, so this is
     * the number of starred rows. Messages deleted for everyone are not counted.
     */
    public int countStarredMessages(SQLiteDatabase database, String recipient) {
        int countOfStarred = 0;
        String query = "";
        if (isGroupId(recipient)) {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    "message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND gid = ?";
        } else {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    " (gid is null  or gid=='')\n" +
                    "AND message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND cid = ?";
        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            // The result stays 0 when the query throws.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                countOfStarred = cursor.getInt(0);
            }
            cursor.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesCountWithType ERROR " + e.getMessage());
        }
        return countOfStarred;
    }


    /**
     * True when at least one starred message that was not deleted for everyone exists. No match, a
     * null cursor or an exception all give false.
     */
    public boolean hasStarredMessages(SQLiteDatabase database, String recipient) {
        String query = "";
        if (isGroupId(recipient)) {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    "message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND gid = ?\n" +
                    "LIMIT 1";
        } else {
            query = "SELECT COUNT(starred)\n" +
                    "FROM messages\n" +
                    "WHERE \n" +
                    " (gid is null  or gid=='')\n" +
                    "AND message_type NOT IN('delete_message_from_all')\n" +
                    "AND starred = 1\n" +
                    "AND cid = ?\n" +
                    "LIMIT 1";
        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if(cursor.getInt(0) >= 1) {
                    cursor.close();
                    return  true;
                }
            }
            cursor.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesCountWithType ERROR " + e.getMessage());
        }
        return false;
    }


    /**
     * Starred messages of one conversation, newest first, with delivery status, file details and
     * the contact's names attached.
     */
    public List<Message> getStarredMessages(SQLiteDatabase database, String recipient) {

        List<Message> result = new ArrayList<>();

        String query = "";

        boolean isGroup = isGroupId(recipient);
        // Read once before the loop; only outgoing rows use its address as sender.
        Account account = AppManager.getInstance().getAccount();

        if (isGroup) {
            // The first non-null stage wins, checked from d3 down. A row with both d2 and d1 set
            // gets 250, a row with only d0 gets -100, and a row with none gets 0.
            query = "select m.*,\n" +
                    "CASE \n" +
                    "WHEN ms.d3 IS NOT NULL THEN 300\n" +
                    "WHEN ms.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "from \n" +
                    "messages m\n" +
                    "LEFT OUTER JOIN contacts c\n" +
                    "ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status ms\n" +
                    "ON (m.mid=ms.mid) \n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    " where m.starred = 1 \n" +
                    " AND  m.gid = ? \n" +
                    " AND m.message_type NOT IN('delete_message_from_all')\n order by _id desc";

        } else {
            query = "select m.*,\n" +
                    "CASE \n" +
                    "WHEN ms.d3 IS NOT NULL THEN 300\n" +
                    "WHEN ms.d2 IS NOT NULL THEN 250\n" +
                    "WHEN m.d1 IS NOT NULL THEN 100\n" +
                    "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "else 0\n" +
                    "end as status,\n" +
                    "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "c.screen_name, c.contact_name\n" +
                    "from \n" +
                    "messages m\n" +
                    "LEFT OUTER JOIN contacts c\n" +
                    "ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN message_status ms\n" +
                    "ON (m.mid=ms.mid) \n" +
                    "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    " where m.starred = 1 \n" +
                    " and (m.gid is null  or m.gid=='') \n" +
                    " and cid = ?\n" +
                    " AND m.message_type NOT IN('delete_message_from_all')\n order by _id desc";

        }

        try {
            Cursor cursor = database.rawQuery(query, new String[]{recipient});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Message message = new Message();
                    Long local_id = cursor.getLong(0);
                    String mid = cursor.getString(1);
                    String cid = cursor.getString(2);
                    cursor.getString(3);
                    String fileName = cursor.getString(4);
                    String fileType = cursor.getString(5);
                    String gid = cursor.getString(6);
                    Long timestamp = cursor.getLong(7);
                    Long expireTime = cursor.getLong(8);
                    String mimeType = cursor.getString(9);
                    String type = cursor.getString(10);
                    int isOutgoing = cursor.getInt(11);
                    int is_unread = cursor.getInt(12);
                    int decrption = cursor.getInt(14);
                    int errCode = cursor.getInt(15);
                    // The computed status sits right after m.*, at index 16. This shifts every
                    // file column one place higher than in getMessagesPage.
                    Long dStatus = cursor.getLong(16);
                    type.equals("image");
                    String fileThumb = cursor.getString(17);
                    long fileSize = cursor.getLong(18);
                    int filePartCount = cursor.getInt(19);
                    String detailFileName = cursor.getString(20);
                    int numberOfPages = cursor.getInt(21);
                    String filehash = cursor.getString(22);
                    byte[] image = cursor.getBlob(23);

                    // Group messages are addressed to the group, direct ones to the contact
                    String messageRecipient = gid != null ? gid : cid;
                    // Outgoing messages were sent by the current account
                    String sender = isOutgoing == 1 ? account.getEmail() : cid;

                    // Index 24 is is_downloaded, after imagepreview at 23. The contact columns
                    // screen_name and contact_name follow at 25 and 26.
                    int isDownloaded = cursor.getInt(24);
                    String screenName = cursor.getString(25);
                    String contactName = cursor.getString(26);

                    message.setLocalId(local_id);
                    message.setId(mid);
                    message.setConversationId(cid);
                    message.setFileName(fileName);
                    message.setThumbnailUrl(fileType);
                    message.setLocation(gid);
                    message.setTimestamp(timestamp);
                    message.setExpiresAt(expireTime);
                    message.setSender(sender);
                    message.setRecipient(messageRecipient);
                    message.setMimeType(mimeType);
                    message.setType(type);
                    message.setStatus(dStatus);
                    message.setSize(isOutgoing);
                    message.setUnread(is_unread > 0);
                    message.setRetryCount(isDownloaded);
                    message.setFlags(decrption);
                    message.setErrorCode(errCode);


                    message.setCaption(fileThumb);
                    message.setDuration(fileSize);
                    message.setThumbnail(null);
                    message.setWidth(filePartCount);
                    message.setUrl(detailFileName);
                    message.setPageCount(numberOfPages);
                    message.setEncryptionKey(image);
                    message.setSubject(filehash);

                    // Name fallback order is contact_name, then screen_name. Without either, a
                    // direct message uses the resolved sender and a group message uses cid.
                    if (contactName != null) message.setSenderFullname(contactName);
                    else if (screenName != null) message.setSenderFullname(screenName);
                    else if (!StringUtils.isNotEmpty(gid)) message.setSenderFullname(sender);
                    else message.setSenderFullname(cid);

                    // Unlike the other readers, every row here gets a channel type, either "group"
                    // or "direct".
                    if (StringUtils.isNotEmpty(gid))
                        message.setChannelType("group");
                    else
                        message.setChannelType("direct");

                    result.add(message);
                    cursor.moveToNext();
                }
            }
            cursor.close();
            return result;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }
        return result;
    }

}
