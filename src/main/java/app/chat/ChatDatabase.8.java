package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * SQLCipher-backed helper for file parts, file details and message lookups. Every method works on
 * the database handle the caller passes in. Most methods catch exceptions, log them and return a
 * fallback value (0, -1, "-1", null or an empty list). columnExists and getFilePath let exceptions
 * reach the caller.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    private Context context;

    /**
     * Returns the number of stored parts for a mid. Returns 0 both when there are none and on
     * error.
     */
    public int countFileParts(SQLiteDatabase db, String mid) {
        try {
            Cursor cursor = db.rawQuery("SELECT midpath FROM fileupdownload WHERE mid = ?", new String[]{mid});
            int count = cursor.getCount();
            cursor.close();
            return count;
        } catch (Exception e) {
            Log.i("!!!", "getFileError" + e.getMessage());
            return 0;
        }
    }

    /**
     * Returns "-1" when no row matches or the query fails, so callers cannot tell those cases
     * apart.
     */
    public String getFileStatus(SQLiteDatabase db, String mid, String midPath) {
        try {
            Cursor cursor = db.rawQuery("SELECT status FROM fileupdownload WHERE mid = ? AND midpath = ?", new String[]{mid, midPath});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String status = cursor.getString(cursor.getColumnIndex("status"));
                cursor.close();
                return status;
            }
        } catch (Exception e) {
            Log.i("!!!", "getFileError" + e.getMessage());
        }
        return "-1";
    }

    /**
     * Returns null when no row matches or on error.
     */
    public byte[] getFileData(SQLiteDatabase db, String mid, String midPath) {
        try {
            Cursor cursor = db.rawQuery("SELECT file FROM fileupdownload WHERE mid = ? AND midpath = ?", new String[]{mid, midPath});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getBlob(cursor.getColumnIndex("file"));
            }
            cursor.close();
        } catch (Exception e) {
            Log.i("!!!", "getFileError" + e.getMessage());
        }
        return null;
    }

    /**
     * A null fileBytes updates only status and leaves the stored file column as it was. The update
     * matches on midpath alone, so every row with that midpath is affected. Returns the number of
     * rows changed, or -1 on error.
     */
    public int updateFileData(SQLiteDatabase db, String midPath, byte[] fileBytes) {
        if (fileBytes == null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", "1");
                // enableWriteAheadLogging switches the database to WAL journaling. It is called
                // before each update.
                db.enableWriteAheadLogging();
                db.execSQL("PRAGMA cipher_memory_security = OFF;");
                return db.update("fileupdownload", contentValues, "midpath = ?", new String[]{midPath});
            } catch (Exception e) {
                Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
                return -1;
            }
        }
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("file", fileBytes);
            contentValues.put("status", "1");
            db.enableWriteAheadLogging();
            return db.update("fileupdownload", contentValues, "midpath = ?", new String[]{midPath});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
            return -1;
        }
    }

    public int deleteFileParts(SQLiteDatabase db) {
        try {
            // journal_mode=OFF removes the rollback journal for this connection, so the delete
            // below cannot be rolled back.
            db.rawExecSQL("PRAGMA journal_mode=OFF;");
            System.currentTimeMillis();
            // A mid group is removed only when its row count equals the sum of its status values.
            // With statuses of 0 and 1, that means every part is 1. For example, parts with
            // statuses 1, 1, 0 give 3 - 2 = 1 and are kept, while 1, 1, 1 give 0 and all three
            // rows are deleted. Status is stored as the text "1", and SUM converts it to a number.
            db.execSQL("DELETE FROM fileupdownload WHERE mid IN (SELECT mid FROM fileupdownload GROUP BY mid HAVING COUNT(mid) - SUM(status)=0)");
            return 1;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteFileParts ERROR " + e.getMessage());
            return 0;
        }
    }

    public boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The comparison ignores case because SQLite identifiers are case-insensitive.
                    if (columnName.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("name")))) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Only the first matching row's thumbnail is returned. Returns null when nothing matches.
     */
    public String getFileThumb(SQLiteDatabase db, String mid) {
        try {
            Cursor cursor = db.rawQuery("SELECT filethumb FROM files_details AS fd LEFT JOIN messages AS m ON m.file_id = fd.file_id WHERE mid = ?", new String[]{mid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                return cursor.getString(cursor.getColumnIndex("filethumb"));
            }
            cursor.close();
        } catch (Exception e) {
            Log.i("!!!", "getFileThumbByMid" + e.getMessage());
        }
        return null;
    }

    /**
     * Both columns are always overwritten, and a null argument stores NULL. Returns the number of
     * rows changed, or -1 on error.
     */
    public int updateThumbAndImagePreview(SQLiteDatabase db, byte[] imagePreview, String fileThumb, String fileId) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("filethumb", fileThumb);
            contentValues.put("imagepreview", imagePreview);
            return db.update("files_details", contentValues, "file_id = ?", new String[]{fileId});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns an empty string when no row exists or the path is null.
     */
    public String getFilePath(SQLiteDatabase db, String messageId) {
        Cursor cursor = db.rawQuery("SELECT filepath FROM files_details WHERE file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{messageId});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String filePath = cursor.getString(0);
            if (filePath != null) {
                return filePath;
            }
        }
        return "";
    }

    public GroupItem getLastMessage(SQLiteDatabase db, String source_id) {
        // isGroupId picks between the group query (by gid) and the direct query (by cid). The row
        // with the highest _id is taken as the last message.
        String sql = isGroupId(source_id) ? "SELECT _id, cid, gid, (d0), message, message_type, (is_new), mid, gelengiden\nFROM messages\nWHERE _id IN (\n\tSELECT max(_id) from messages\n\tWHERE message_type = 'addmember' OR (gid IS NOT NULL AND gid != '')\n\tAND  gid = ?\n)" : "SELECT _id, cid, gid, (d0), message, message_type, (is_new), mid, gelengiden\nFROM messages\nWHERE _id IN (\n\tSELECT max(_id) from messages\n\tWHERE message_type != 'addmember' AND (gid IS NULL OR gid == '')\n\tAND  cid = ?\n)";
        GroupItem groupItem = null;
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{source_id});
            // Returns null when there is no matching row or when any step throws.
            if (cursor.moveToNext()) {
                groupItem = new GroupItem();
                Account currentUser = AppManager.getInstance().getLoggedUser();
                Long.valueOf(cursor.getLong(0));
                String cid = cursor.getString(1);
                String gid = cursor.getString(2);
                Long timestamp = Long.valueOf(cursor.getLong(3));
                String messageText = cursor.getString(4);
                String messageType = cursor.getString(5);
                int unreadCount = cursor.getInt(6);
                String mid = cursor.getString(7);
                // The gelengiden column is read as the priority. Message status is looked up only
                // when priority is 1 and is -1 otherwise.
                int priority = cursor.getInt(8);
                long status = priority == 1 ? getMessageStatus(db, mid) : -1L;
                boolean isNew = false;
                // is_new holds an unread count, and any positive count marks the item as new.
                if (unreadCount > 0) {
                    isNew = true;
                }
                if (StringUtils.isNotEmpty(gid)) {
                    ChatUserInfo group = getGroupByGid(db, gid);
                    ChatSettings settings = getChatSettingsByCid(db, gid);
                    if (settings != null) {
                        groupItem.setContactId(settings.getContactId());
                        groupItem.setStatusText(settings.getStatusText());
                        groupItem.setCreatorId(settings.getCreatorId());
                        groupItem.setCreatorName(settings.getCreatorName());
                    }
                    groupItem.setChannelType("group");
                    // group.getId() overwrites the contact id that the settings may have set
                    // above.
                    groupItem.setConversationId(group.getId());
                    groupItem.setTimestamp(timestamp);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipientFullname(group.getName());
                    groupItem.setContactId(group.getId());
                    groupItem.setContactFullname(group.getName());
                    groupItem.setMessageType(messageType);
                    groupItem.setLastMessageText(messageText);
                    groupItem.setSourceId(cid);
                    groupItem.setUnreadCount(unreadCount);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority);
                    groupItem.setStatus(status);
                } else {
                    Account contact = AppManager.getInstance().getMessageSender().getContact(cid);
                    String senderFullname = null;
                    String displayName = contact != null ? contact.getDisplayName() : null;
                    String username = contact != null ? contact.getUsername() : null;
                    String title = contact != null ? contact.getTitle() : null;
                    ChatSettings settings = getChatSettingsByCid(db, cid);
                    if (settings != null) {
                        groupItem.setContactId(settings.getContactId());
                        groupItem.setStatusText(settings.getStatusText());
                        groupItem.setCreatorId(settings.getCreatorId());
                        groupItem.setCreatorName(settings.getCreatorName());
                    }
                    groupItem.setConversationId(cid);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setLastMessageText(messageText);
                    groupItem.setSourceId(cid);
                    groupItem.setRecipient(currentUser.getUserId());
                    groupItem.setRecipientFullname(currentUser.getFullname());
                    groupItem.setSender(cid);
                    if (displayName != null) {
                        senderFullname = displayName;
                    }
                    // Sender name order: display name, then username, then, further down, the cid
                    // itself.
                    if (senderFullname == null) {
                        senderFullname = username;
                    }
                    groupItem.setSenderFullname(senderFullname);
                    groupItem.setTimestamp(timestamp);
                    groupItem.setChannelType("direct");
                    groupItem.setTitle(title);
                    groupItem.setUnreadCount(unreadCount);
                    groupItem.setMessageType(messageType);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority);
                    groupItem.setStatus(status);
                    // Recipient was set to the current user's id a few lines earlier, so this
                    // branch takes the contact from the sender.
                    if (groupItem.getRecipient().equals(currentUser.getUserId())) {
                        groupItem.setContactId(groupItem.getSender());
                        groupItem.setContactFullname(groupItem.getSenderFullname());
                        groupItem.setSenderFullname(groupItem.getSenderFullname() != null ? groupItem.getSenderFullname() : groupItem.getSender());
                    } else {
                        groupItem.setContactId(groupItem.getRecipient());
                        groupItem.setContactFullname(groupItem.getRecipientFullname());
                    }
                }
            } else {
                cursor.close();
            }
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getLastMessageInConversation ERROR " + e.getMessage());
        }
        return groupItem;
    }

    public ArrayList<Message> getFilesOverSize(SQLiteDatabase db, String fileSizeStr) {
        ArrayList<Message> messages = new ArrayList<>();
        try {
            // The subquery groups by file_id and message_type. A file shared by several messages
            // of the same type therefore yields one row, but one row per distinct listed type.
            // Only files without a filepath, marked downloaded and at least fileSizeStr in size
            // are returned, largest first.
            Cursor cursor = db.rawQuery("SELECT FD.*, M.message_type AS _filetype\n" +
                            "FROM files_details AS FD\n" +
                            "LEFT JOIN (\n" +
                            "    SELECT file_id, message_type\n" +
                            "    FROM messages\n" +
                            "\tWHERE message_type IN ('pdf', 'doc', 'docx', 'xlsx', 'xls', 'xla', 'xlt', 'pptx', 'ppt', 'txt', 'rtf', 'audio', 'video')\n" +
                            "    GROUP BY file_id, message_type\n" +
                            ") AS M ON M.file_id = FD.file_id\n" +
                            "WHERE FD.filepath IS NULL\n" +
                            "    AND FD.filesize >= ?\n" +
                            "    AND FD.is_downloaded = 1\n" +
                            "ORDER BY FD.filesize DESC",
                    new String[]{fileSizeStr});
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                int flags = cursor.getInt(1);
                String caption = cursor.getString(2);
                long duration = cursor.getLong(3);
                int width = cursor.getInt(4);
                String url = cursor.getString(5);
                int pageCount = cursor.getInt(6);
                String subject = cursor.getString(7);
                byte[] encryptionKey = cursor.getBlob(8);
                String iv = cursor.getString(9);
                int retryCount = cursor.getInt(10);
                // Index 11 is the _filetype alias only while FD.* supplies columns 0–10. It is
                // null when no message of a listed type references the file.
                String type = cursor.getString(11);
                Message mMessage = new Message();
                mMessage.setType(type);
                mMessage.setRetryCount(retryCount);
                mMessage.setFlags(flags);
                mMessage.setCaption(caption);
                mMessage.setDuration(Long.valueOf(duration));
                mMessage.setWidth(width);
                mMessage.setUrl(url);
                mMessage.setPageCount(pageCount);
                mMessage.setEncryptionKey(encryptionKey);
                mMessage.setSubject(subject);
                mMessage.setIv(iv);
                messages.add(mMessage);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesOverByte ERROR " + e.getMessage());
        }
        return messages;
    }

    /**
     * LIMIT 2 stops the count at two rows, since only "more than one" matters.
     */
    public boolean hasMultipleMessagesForFile(SQLiteDatabase db, int fileId) {
        try {
            Cursor cursor = db.rawQuery("SELECT\n" +
                            "\tCOUNT(*) file_count\n" +
                            "FROM\n" +
                            "\t(SELECT mid FROM messages WHERE file_id = ? LIMIT 2)",
                    new Integer[]{fileId});
            if (cursor.moveToNext()) {
                return cursor.getInt(0) > 1;
            }
            cursor.close();
            return false;
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER isThereMoreThanOneMessageForFileId ERROR " + e.getMessage());
            return false;
        }
    }

    public ArrayList<Message> getFileMessagesOverSize(SQLiteDatabase db, String fileSizeStr) {
        ArrayList<Message> messages = new ArrayList<>();
        try {
            // The positional reads below depend on FD.* having exactly 11 columns in this order.
            // Index 11 onward are M.message_type, d0, mid, cid, gid and starred. Adding a column
            // to files_details shifts every one of these indexes.
            Cursor cursor = db.rawQuery("SELECT FD.*,\n M.message_type, M.d0, M.mid, M.cid, M.gid, M.starred\nFROM files_details AS FD \nLEFT JOIN messages AS M \nON M.file_id = FD.file_id \nWHERE FD.filesize >= ? AND\nFD.filepath IS NULL AND\nFD.is_downloaded = 1\nORDER BY FD.filesize DESC", new String[]{fileSizeStr});
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                int flags = cursor.getInt(1);
                String caption = cursor.getString(2);
                long duration = cursor.getLong(3);
                int width = cursor.getInt(4);
                String url = cursor.getString(5);
                int pageCount = cursor.getInt(6);
                String subject = cursor.getString(7);
                byte[] encryptionKey = cursor.getBlob(8);
                String iv = cursor.getString(9);
                int retryCount = cursor.getInt(10);
                String type = cursor.getString(11);
                // Because of the LEFT JOIN, a file with no message still produces a row, with the
                // message columns null. The type and id fallbacks cover that row.
                if (!StringUtils.isNotEmpty(type)) {
                    type = "unknown";
                }
                Long timestamp = cursor.getLong(12);
                if (timestamp == null) {
                    timestamp = 0L;
                }
                String id = cursor.getString(13);
                if (!StringUtils.isNotEmpty(id)) {
                    // A random id is generated for each row that lacks a mid.
                    id = new Message.MessageBuilder().withRandomId().build().getId();
                }
                String conversationId = cursor.getString(14);
                String location = cursor.getString(15);
                int errorCode = cursor.getInt(16);
                Message mMessage = new Message();
                mMessage.setType(type);
                mMessage.setRetryCount(retryCount);
                mMessage.setFlags(flags);
                mMessage.setCaption(caption);
                mMessage.setDuration(Long.valueOf(duration));
                mMessage.setWidth(width);
                mMessage.setUrl(url);
                mMessage.setPageCount(pageCount);
                mMessage.setEncryptionKey(encryptionKey);
                mMessage.setSubject(subject);
                mMessage.setIv(iv);
                mMessage.setTimestamp(timestamp);
                mMessage.setId(id);
                mMessage.setConversationId(conversationId);
                mMessage.setLocation(location);
                mMessage.setErrorCode(errorCode);
                if (StringUtils.isNotEmpty(location)) {
                    mMessage.setChannelType("group");
                    mMessage.setRecipient(location);
                    // The group name comes from the in-memory handler first, then from the
                    // database. If neither finds the group, the name is empty.
                    ChatUserInfo group = AppManager.getInstance().getGroupHandler().getGroupByGid(location);
                    if (group == null) {
                        group = getGroupByGid(db, location);
                    }
                    if (group == null) {
                        mMessage.setSenderFullname("");
                    } else {
                        mMessage.setSenderFullname(group.getName());
                    }
                } else {
                    mMessage.setChannelType("direct");
                    mMessage.setRecipient(conversationId);
                    // The contact comes from the sender's cache first, then from the database. The
                    // name falls back to the conversation id when there is no contact or no
                    // display name.
                    Account contact = AppManager.getInstance().getMessageSender().getContact(conversationId);
                    if (contact == null) {
                        contact = getContactByEposta(db, conversationId);
                    }
                    if (contact == null) {
                        mMessage.setSenderFullname(conversationId);
                    } else {
                        String fullname = conversationId;
                        if (StringUtils.isNotEmpty(contact.getDisplayName())) {
                            fullname = contact.getDisplayName();
                        }
                        mMessage.setSenderFullname(fullname);
                    }
                }
                messages.add(mMessage);
            }
            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesOverByte ERROR " + e.getMessage());
        }
        return messages;
    }

    public LinkedHashMap<GroupItem, Long> getTotalFileSizesByConversation(SQLiteDatabase db) {
        // LinkedHashMap keeps the query's order of descending total size.
        LinkedHashMap<GroupItem, Long> conversationFileSizeMap = new LinkedHashMap<>();
        try {
            // Direct conversations are keyed by cid and groups by gid, both in the first column.
            // DISTINCT file_id makes a file sent several times in one conversation count once
            // toward that conversation's total. A file that appears in two conversations counts in
            // both. Conversations whose files are all saved to a path or not downloaded get a NULL
            // sum, and the outer WHERE drops them.
            Cursor cursor = db.rawQuery("SELECT * FROM (\n" +
                            "\tSELECT\n" +
                            "\t\tmessages.cid,\n" +
                            "\t\t(\n" +
                            "\t\t\tSELECT SUM(fd.filesize) FROM files_details as fd\n" +
                            "\t\t\tWHERE fd.filepath IS NULL AND fd.is_downloaded = 1 AND fd.file_id IN (\n" +
                            "\t\t\t\tSELECT DISTINCT m.file_id FROM messages m\n" +
                            "\t\t\t\tWHERE m.cid=messages.cid AND\n" +
                            "\t\t\t\t(gid IS NULL OR gid = '')\n" +
                            "\t\t\t)\n" +
                            "\t\t)  as file_size\n" +
                            "\tFROM\n" +
                            "\t\tmessages\n" +
                            "\tWHERE\n" +
                            "\t\t(gid IS NULL OR gid = '') AND\n" +
                            "\t\tmessages.file_id IS NOT NULL\n" +
                            "\tGROUP BY messages.cid\n" +
                            "\tUNION\n" +
                            "\tSELECT\n" +
                            "\t\tmessages.gid,\n" +
                            "\t\t(\n" +
                            "\t\t\tSELECT SUM(fd.filesize) FROM files_details as fd\n" +
                            "\t\t\tWHERE fd.filepath IS NULL AND fd.is_downloaded = 1 AND fd.file_id IN (\n" +
                            "\t\t\t\tSELECT DISTINCT m.file_id FROM messages m\n" +
                            "\t\t\t\tWHERE m.gid=messages.gid\n" +
                            "\t\t\t)\n" +
                            "\t\t) as file_size\n" +
                            "\tFROM\n" +
                            "\t\tmessages\n" +
                            "\tWHERE\n" +
                            "\t\tgid IS NOT NULL AND gid != '' AND\n" +
                            "\t\tmessages.file_id IS NOT NULL\n" +
                            "\tGROUP BY messages.gid\n" +
                            "ORDER BY file_size DESC\n" +
                            ")\n" +
                            "WHERE file_size IS NOT NULL",
                    null);

            while (cursor.moveToNext()) {
                String source_id = cursor.getString(0);
                Long totalFileSize = cursor.getLong(1);

                GroupItem groupItem = AppManager.getInstance().getHandler().getGroupItem(source_id);

                conversationFileSizeMap.put(groupItem, totalFileSize);
            }

            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getTotalOfFileSizesInConversations ERROR " + e.getMessage());
        }
        return conversationFileSizeMap;
    }

    public List<Message> getMessagesByFileId(SQLiteDatabase db, String fileId) {
        ArrayList<Message> messageList = new ArrayList<>();
        try {
            // Returns one Message per referencing message. It is a group message when gid is
            // non-empty and direct otherwise.
            Cursor cursor = db.rawQuery("SELECT M.message_type, M.d0, M.mid, M.cid, M.gid FROM messages AS M WHERE file_id = ?",
                    new String[]{fileId});

            while (cursor.moveToNext()) {
                String messageType = cursor.getString(0);
                Long timestamp = cursor.getLong(1);
                String messageId = cursor.getString(2);
                String conversationId = cursor.getString(3);
                String location = cursor.getString(4);


                Message message = new Message();
                message.setType(messageType);
                message.setTimestamp(timestamp);
                message.setId(messageId);
                message.setConversationId(conversationId);
                message.setLocation(location);

                if (StringUtils.isNotEmpty(location)) {
                    message.setChannelType("group");
                    message.setRecipient(location);
                } else {
                    message.setChannelType("direct");
                    message.setRecipient(conversationId);
                }
                messageList.add(message);
            }

            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getAllMidsByFileId ERROR " + e.getMessage());
        }
        return messageList;
    }

    public ArrayList<Message> getFileMessagesByConversation(SQLiteDatabase db, String s) {
        ArrayList<Message> messages = new ArrayList<>();
        String sql;
        if (s.contains("@")) {
            // An '@' in the id selects the direct query by cid, which excludes group messages.
            // Otherwise the id is treated as a gid. In both queries, the is_downloaded filter on
            // FD also drops messages whose file_id has no files_details row.
            sql = "SELECT  FD.*, \nM.message_type, M.d0, M.mid, M.cid, M.gid, M.starred\nFROM messages AS M \nLEFT JOIN files_details AS FD \nON FD.file_id = M.file_id \nWHERE M.cid = ?\nAND (M.file_id IS NOT NULL AND M.file_id != '') \nAND FD.is_downloaded == 1 \nAND (M.gid IS NULL OR M.gid == '') \nORDER BY FD.filesize DESC";
        } else {
            sql = "SELECT  FD.*, \nM.message_type, M.d0, M.mid, M.cid, M.gid, M.starred\nFROM messages AS M \nLEFT JOIN files_details AS FD \nON FD.file_id = M.file_id \nWHERE M.gid = ?\nAND (M.file_id IS NOT NULL AND M.file_id != '') \nAND FD.is_downloaded = 1 \nORDER BY FD.filesize DESC";
        }
        try {
            Cursor cursor = db.rawQuery(sql, new String[]{s});
            while (cursor.moveToNext()) {
                cursor.getInt(0);
                int flags = cursor.getInt(1);
                String caption = cursor.getString(2);
                long duration = cursor.getLong(3);
                int width = cursor.getInt(4);
                String url = cursor.getString(5);
                int pageCount = cursor.getInt(6);
                String subject = cursor.getString(7);
                byte[] encryptionKey = cursor.getBlob(8);
                String iv = cursor.getString(9);
                int retryCount = cursor.getInt(10);
                String type = cursor.getString(11);
                Long timestamp = cursor.getLong(12);
                String id = cursor.getString(13);
                String conversationId = cursor.getString(14);
                String location = cursor.getString(15);
                int errorCode = cursor.getInt(16);

                Message message = new Message();
                message.setType(type);
                message.setRetryCount(retryCount);
                message.setFlags(flags);
                message.setCaption(caption);
                message.setDuration(Long.valueOf(duration));
                message.setWidth(width);
                message.setUrl(url);
                message.setPageCount(pageCount);
                message.setEncryptionKey(encryptionKey);
                message.setSubject(subject);
                message.setIv(iv);
                message.setTimestamp(timestamp);
                message.setId(id);
                message.setConversationId(conversationId);
                message.setLocation(location);
                message.setErrorCode(errorCode);

                if (StringUtils.isNotEmpty(location)) {
                    message.setChannelType("group");
                    message.setRecipient(location);
                    ChatUserInfo groupMessage = AppManager.getInstance().getGroupHandler().getGroupByGid(location);
                    if (groupMessage == null) {
                        groupMessage = getGroupByGid(db, location);
                    }

                    message.setSenderFullname(groupMessage == null ? "" : groupMessage.getName());
                } else {
                    message.setChannelType("direct");
                    message.setRecipient(conversationId);

                    Account receiver = AppManager.getInstance().getMessageSender().getContact(conversationId);
                    if (receiver == null) {
                        receiver = getContactByEposta(db, conversationId);
                    }
                    String fullname = conversationId;
                    // The name falls back to the conversation id when no contact is found or the
                    // display name is empty.
                    if (receiver != null) fullname = StringUtils.isNotEmpty(receiver.getDisplayName()) ? receiver.getDisplayName() : conversationId;
                    message.setSenderFullname(fullname);
                }
                messages.add(message);
            }

            cursor.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getFilesOverByte ERROR " + e.getMessage());
        }
        return messages;
    }
}
