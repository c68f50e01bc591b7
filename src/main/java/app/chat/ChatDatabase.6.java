package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Each method works on a database handle supplied by the caller. Errors are logged and turned into
 * sentinel results (-1, null, "" or an empty list) instead of being thrown, so callers must check
 * those values.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    private static final String TAGSIERA = "!!!";
    /**
     * Page size for loadMoreMessages. It is also bound as the LIMIT parameter.
     */
    private static final int RECORDS_PER_PAGE = 50;

    private static final String TABLE_CONTACTS = "contacts";
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_RECIPIENTPUBLICKEYS = "recipientpublickeys";

    private Context context;

    public int loadMoreMessages(SQLiteDatabase db, String userCid, String cid, SyncEventAdapter eventListener, String lastid) {
        boolean isGroup = isGroupId(cid);
        long start = System.currentTimeMillis();

        // Keyset paging: rows strictly older than lastid, newest first, at most RECORDS_PER_PAGE.
        // The caller passes the smallest _id it already holds as the next lastid. For groups the
        // cid argument is matched against gid. Direct chats require an empty or NULL gid, so group
        // rows never leak into a direct conversation.
        String sqltext =
                isGroup ? "SELECT\n" +
                        "M.*,\n" +
                        "CASE \n" +
                        "WHEN MS.d3 IS NOT NULL THEN 300\n" +
                        "WHEN MS.d2 IS NOT NULL THEN 250\n" +
                        "WHEN m.d1 IS NOT NULL THEN 100\n" +
                        "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                        "else 0\n" +
                        "end as status,\n" +
                        "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                        "c.screen_name, c.contact_name\n" +
                        "FROM messages AS M \n" +
                        "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                        "LEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                        "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                        " WHERE message_type != 'rejoin' \n" +
                        "AND gid = ? AND M._id < ?\n" +
                        "ORDER BY M._id DESC\n" +
                        "LIMIT ?"
                        :
                        "SELECT\n" +
                                "M.*,\n" +
                                "CASE \n" +
                                "WHEN MS.d3 IS NOT NULL THEN 300\n" +
                                "WHEN MS.d2 IS NOT NULL THEN 250\n" +
                                "WHEN m.d1 IS NOT NULL THEN 100\n" +
                                "WHEN m.d0 IS NOT NULL THEN -100 \n" +
                                "else 0\n" +
                                "end as status,\n" +
                                "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                                "c.screen_name, c.contact_name\n" +
                                "FROM messages AS M \n" +
                                "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                                "LEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                                "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                                " WHERE message_type != 'addmember' \n" +
                                "AND (gid IS NULL OR gid = '')\n" +
                                "AND cid = ? AND M._id < ?\n" +
                                "ORDER BY M._id DESC\n" +
                                "LIMIT ?";
        try {
            String parameters[] = new String[]{cid, lastid, String.valueOf(RECORDS_PER_PAGE)};

            Cursor cursorMessages = db.rawQuery(sqltext, parameters);
            if (cursorMessages.moveToFirst()) {
                while (!cursorMessages.isAfterLast()) {
                    Message message = new Message();

                    // Columns are read by position, so this mapping assumes the messages table has
                    // exactly 16 columns (0 to 15) ahead of the computed status at 16. The
                    // files_details columns then run 17 to 24 and the contact columns 25 to 26.
                    // Adding, removing or reordering a messages column shifts every later index.
                    Long _id = cursorMessages.getLong(0);
                    String mid = cursorMessages.getString(1);
                    String cidTo = cursorMessages.getString(2);
                    cursorMessages.getString(3);
                    String rmid = cursorMessages.getString(4);
                    String fmid = cursorMessages.getString(5);
                    String gid = cursorMessages.getString(6);
                    // getLong returns 0 for a NULL column, so d0 and d1 are never null here.
                    // getMessageByMid keeps NULL as null instead.
                    Long d0 = cursorMessages.getLong(7);
                    Long d1 = cursorMessages.getLong(8);
                    String text = cursorMessages.getString(9);
                    String messageType = cursorMessages.getString(10);
                    int gelenGiden = cursorMessages.getInt(11);
                    int fileId = cursorMessages.getInt(14);
                    int messageFlag = cursorMessages.getInt(15);
                    Long conversationStatus = cursorMessages.getLong(16);

                    messageType.equals("image");
                    String fileThumbPath = cursorMessages.getString(17);
                    long fileSize = cursorMessages.getLong(18);
                    int partCount = cursorMessages.getInt(19);
                    String fileName = cursorMessages.getString(20);
                    int fileNumberOfPages = cursorMessages.getInt(21);
                    String fileHash = cursorMessages.getString(22);
                    byte[] imagePreview = cursorMessages.getBlob(23);

                    // gelenGiden 0 means incoming, so the peer is the sender. Any other value is
                    // treated as outgoing.
                    String gfrom = gelenGiden == 0 ? cid : userCid;
                    String gto = gelenGiden == 0 ? userCid : cid;
                    // incoming group messages carry their sender in the cid column
                    if (gid != null)
                        if (gelenGiden == 0)
                            gfrom = cidTo;

                    final int isDownloaded = cursorMessages.getInt(24);
                    final String screenName = cursorMessages.getString(25);
                    final String contactName = cursorMessages.getString(26);
                    message.setId(_id);
                    message.setMid(mid);
                    message.setCid(cidTo);
                    message.setRmid(rmid);
                    message.setFmid(fmid);
                    message.setGid(gid);
                    message.setD0(d0);
                    message.setD1(d1);
                    message.setFrom(gfrom);
                    message.setTo(gto);
                    message.setText(text);
                    message.setMessageType(messageType);
                    message.setStatus(conversationStatus);
                    message.setGelenGiden(gelenGiden);
                    message.setIsDownloaded(isDownloaded);
                    message.setFileId(fileId);
                    message.setMessageFlag(messageFlag);
                    message.setFileThumb(fileThumbPath);
                    message.setFileSize(fileSize);
                    message.setFile((byte[]) null);
                    message.setFilePartCount(partCount);
                    message.setFileName(fileName);
                    message.setFileNumberOfPages(fileNumberOfPages);
                    message.setHash(fileHash);
                    message.setImagePreview(imagePreview);

                    // The name falls back from contact name, to screen name, to the from party for
                    // direct chats. In a direct outgoing message with no contact row, gfrom is
                    // userCid, so the user's own id is shown. Groups without a matching contact
                    // keep cidTo.
                    String displayName = cidTo;
                    if (contactName != null)
                        displayName = contactName;
                    else if (screenName != null)
                        displayName = screenName;
                    else if (!StringHelper.isNotEmpty(gid))
                        displayName = gfrom;

                    message.setDisplayName(displayName);

                    // Only the group type is set here, unlike getMessageByMid, which also sets
                    // "direct".
                    if (StringHelper.isNotEmpty(gid))
                        message.setChatType("group");

                    eventListener.onConversationChanged(message, "loadMoreMessage");

                    cursorMessages.moveToNext();
                }
            } else {
                // Only an empty page ends paging. A short page, for example 12 rows when 50 were
                // allowed, leaves the flag untouched, so one more query runs and comes back empty.
                MessageListActivity.noMoreMessages = true;
            }
            cursorMessages.close();

            // Elapsed time for the whole page, in milliseconds.
            long duration = System.currentTimeMillis() - start;
            Log.d(TAGSIERA, "" + duration);
            return 1;
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getMessages ERROR " + exce.getMessage());
            return -1;
        }
    }

    // Falls back to the stored file path when the file blob is empty.
    @Deprecated
    public byte[] getFileBytesByMid(SQLiteDatabase database, String mid) {
        byte[] result = null;
        try {
            Cursor cursor = database.rawQuery("SELECT file FROM files WHERE _id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getBlob(0);

                // The path fallback runs only when a files row exists and its blob is NULL. With
                // no files row at all, the method returns null without looking at files_details.
                if (result == null) {
                    cursor = database.rawQuery("SELECT filepath FROM files_details WHERE file_id IN (SELECT file_id FROM messages where mid = ?)", new String[]{mid});

                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        String filepath = cursor.getString(0);
                        if (filepath != null) {
                            try {
                                Uri uri = Uri.parse(filepath);
                                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                                result = StreamHelper.readAllBytes(inputStream);
                            } catch (Exception e2) {
                                try {
                                    Uri uri = Uri.parse(filepath);
                                    String path = FileHelper.getPathFromUri(context, uri);
                                    String newFilePath = "file://" + path;
                                    InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(newFilePath));
                                    result = StreamHelper.readAllBytes(inputStream);
                                } catch (Exception e3) {
                                    String newFilePath = "file://" + filepath;
                                    InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(newFilePath));
                                    result = StreamHelper.readAllBytes(inputStream);
                                }
                            }
                        }
                    }
                }
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return result;
    }

    public String getFileIdByMid(SQLiteDatabase db, String mid) {
        String fileId = "";
        try {
            Cursor cursor = db.rawQuery("SELECT file_id FROM messages WHERE mid = ?", new String[]{mid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fileId = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return fileId;
    }

    // Only matches files whose content is stored as a blob or as a file path.
    public int getStoredFileIdByHash(SQLiteDatabase db, String hash) {
        int fileId = -1;
        try {
            Cursor cursor = db.rawQuery("SELECT file_id FROM files_details\n" +
                    "INNER JOIN files ON files._id = files_details.file_id \n" +
                    "AND (files_details.filepath IS NOT NULL OR TYPEOF(file) != 'null') AND files_details.hash = ?\n" +
                    "LIMIT 1", new String[]{hash});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fileId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getFileIdByHash ERROR " + exce.getMessage());
        }
        return fileId;
    }

    public int getFileIdByHash(SQLiteDatabase db, String hash) {
        int fileId = -1;
        try {
            // Unlike getStoredFileIdByHash, this matches a hash even if no content is stored for
            // it. Returns -1 when the hash is unknown. A NULL file_id reads as 0.
            Cursor cursor = db.rawQuery("SELECT file_id FROM files_details WHERE hash = ? LIMIT 1", new String[]{hash});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                fileId = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getFileIdByHash ERROR " + exce.getMessage());
        }
        return fileId;
    }

    public String getRecipientPublicKey(SQLiteDatabase db, String eposta) {
        String publicKey = null;
        try {
            // Returns null when no key is stored for this eposta.
            Cursor cursor = db.rawQuery("SELECT public_key FROM recipientpublickeys WHERE eposta = ? LIMIT 1", new String[]{eposta});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                publicKey = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception exception) {
            Log.d(TAGSIERA, "DB HELPER getCidFromMd5 ERROR " + exception.getMessage());
        }
        return publicKey;
    }

    public int deleteRecipientPublicKeyByEPosta(SQLiteDatabase database, String eposta) {
        try {
            // Returns the number of rows deleted, or -1 on error.
            int result = database.delete(TABLE_RECIPIENTPUBLICKEYS, "eposta = ?", new String[]{eposta});
            return result;

        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER deleteRecipientPublicKeyByEPosta ERROR " + exce.getMessage());
            return -1;
        }
    }

    public Long addOrReplaceRecipientPublicKey(SQLiteDatabase database, String eposta, String publicKey) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("eposta", eposta);
            contentValues.put("public_key", publicKey);

            // replace runs INSERT OR REPLACE, so a row that conflicts on a unique key is removed
            // and re-inserted with a new row id. The return value is that row id, or -1 on
            // failure.
            Long result = database.replace(TABLE_RECIPIENTPUBLICKEYS, null, contentValues);

            return result;

        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER addOrReplaceRecipientPublicKey ERROR: " + exce.getMessage());
            return -1l;
        }
    }

    public long getMessageStatus(SQLiteDatabase db, String globalId) {
        long result = -1;
        try {
            // The receipt cases test that no message_status row still lacks d3 (300) or d2 (250).
            // A message with two recipients where only one has d3 therefore falls through to 250
            // or lower. Returns -1 when mid matches no message.
            String sqlQuery = "SELECT\n"
                    + "CASE\n"
                    + "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=messages.mid AND x.d3 IS NULL) THEN 300\n"
                    + "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=messages.mid AND x.d2 IS NULL) THEN 250\n"
                    + "WHEN messages.d1 IS NOT NULL THEN 100\n"
                    + "WHEN messages.d0 IS NOT NULL THEN -100\n"
                    + "else 0\n"
                    + "end as status\n"
                    + "FROM messages\n"
                    + "WHERE messages.mid = ?\n"
                    + "LIMIT 1";

            Cursor cursor = db.rawQuery(sqlQuery, new String[]{globalId});
            // LIMIT 1 makes the loop run at most once. With no row, result stays -1.
            while (cursor.moveToNext()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        } catch (Exception sqex) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + sqex.getMessage());
        }

        return result;
    }

    public List<MessageKey> getMessageReceipts(SQLiteDatabase db, String globalId) {
        List<MessageKey> receiptList = new ArrayList<>();
        try {
            String sql = "SELECT \n"
                    + "CASE \n"
                    + "	WHEN c.contact_name IS NOT NULL THEN c.contact_name\n"
                    + "	ELSE ms.eposta\n"
                    + "END AS FullName,\n"
                    + "ms.d2, ms.d3\n"
                    + "FROM message_status ms\n"
                    + "LEFT OUTER JOIN contacts c ON (ms.eposta = c.eposta)\n"
                    + "WHERE ms.mid = ?";

            Cursor cursor = db.rawQuery(sql, new String[]{globalId});
            while (cursor.moveToNext()) {
                // Each recipient row becomes one entry. The name falls back to the recipient's
                // eposta when there is no contact name. NULL d2 or d3 stays null instead of 0.
                String fullName = cursor.getString(cursor.getColumnIndex("FullName"));
                Long d2 = cursor.isNull(cursor.getColumnIndex("d2")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d2"));
                Long d3 = cursor.isNull(cursor.getColumnIndex("d3")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d3"));

                receiptList.add(new MessageKey("", fullName, d2, d3));
            }
            cursor.close();
        } catch (Exception sqex) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + sqex.getMessage());
        }

        return receiptList;
    }

    public Message getMessageByMid(SQLiteDatabase db, String globalId) {
        Message message = null;
        try {
            // Columns are looked up by name here, so this query does not depend on column order.
            // It loads the full file blob, which is used only for the file types below.
            String sqlQuery = "SELECT m.*,\n" +
                    "f.file,\n" +
                    "fd.filethumb, fd.filesize, fd.filepartcount, fd.filename, fd.filenumberofpages, fd.hash, fd.imagepreview, fd.is_downloaded,\n" +
                    "c.screen_name AS ScreenName, c.contact_name AS ContactName\n" +
                    "FROM messages m\n" +
                    "LEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "LEFT OUTER JOIN files f ON (m.file_id=f._id)\n" +
                    "LEFT OUTER JOIN files_details fd ON (m.file_id=fd.file_id)\n" +
                    "WHERE m.mid = ?";

            Cursor cursor = db.rawQuery(sqlQuery, new String[]{globalId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                message = new Message();

                Long _id = cursor.getLong(cursor.getColumnIndex("_id"));
                String mid = cursor.getString(cursor.getColumnIndex("mid"));
                String cid = cursor.getString(cursor.getColumnIndex("cid"));
                String rmid = cursor.getString(cursor.getColumnIndex("rmid"));
                String fmid = cursor.getString(cursor.getColumnIndex("fmid"));
                String gid = cursor.getString(cursor.getColumnIndex("gid"));
                Long d0 = cursor.isNull(cursor.getColumnIndex("d0")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d0"));
                Long d1 = cursor.isNull(cursor.getColumnIndex("d1")) ? null :
                        cursor.getLong(cursor.getColumnIndex("d1"));
                String message1 = cursor.getString(cursor.getColumnIndex("message"));
                String message_type = cursor.getString(cursor.getColumnIndex("message_type"));
                int file_id = cursor.getInt(cursor.getColumnIndex("file_id"));
                String screenName = cursor.getString(cursor.getColumnIndex("ScreenName"));
                String contactName = cursor.getString(cursor.getColumnIndex("ContactName"));

                int gelenGiden = cursor.getInt(cursor.getColumnIndex("gelengiden"));

                String gfrom = cid;
                String gto = cid;
                if (gelenGiden == 1) {
                    gfrom = ChatManager.getInstance().getLoggedUser().getEmail();
                    gto = cid;
                } else if (gelenGiden == 0) {
                    gto = ChatManager.getInstance().getLoggedUser().getEmail();
                    gfrom = cid;
                }
                // In a group the group id replaces the contact id as the other party. An incoming
                // group message therefore reports the group, not the individual sender, as from.
                // Any gelenGiden other than 0 or 1 leaves both from and to as cid.
                if (StringHelper.isNotEmpty(gid)) {
                    if (gelenGiden == 1) {
                        gfrom = ChatManager.getInstance().getLoggedUser().getEmail();
                        gto = gid;
                    } else if (gelenGiden == 0) {
                        gto = ChatManager.getInstance().getLoggedUser().getEmail();
                        gfrom = gid;
                    }
                }
                // File columns are copied only for these types. Every other type, and any type
                // added later but not listed here, keeps the Message defaults for file fields even
                // when file_id is set.
                if (message_type.equals("image")
                        || message_type.equals("pdf")
                        || message_type.equals("location")
                        || message_type.equals("audio")
                        || message_type.equals("video")
                        || message_type.equals("doc")
                        || message_type.equals("docx")
                        || message_type.equals("xls")
                        || message_type.equals("xlsx")
                        || message_type.equals("xla")
                        || message_type.equals("xlt")
                        || message_type.equals("ppt")
                        || message_type.equals("pptx")
                        || message_type.equals("txt")
                        || message_type.equals("rtf")) {
                    byte[] file = cursor.getBlob(cursor.getColumnIndex("file"));

                    String fileThumb = cursor.getString(cursor.getColumnIndex("filethumb"));
                    long fileSize = cursor.getLong(cursor.getColumnIndex("filesize"));
                    int filePartCount = cursor.getInt(cursor.getColumnIndex("filepartcount"));
                    String filename = cursor.getString(cursor.getColumnIndex("filename"));
                    int fileNumberOfPages = cursor.getInt(cursor.getColumnIndex("filenumberofpages"));
                    String hash = cursor.getString(cursor.getColumnIndex("hash"));
                    byte[] imagePreview = cursor.getBlob(cursor.getColumnIndex("imagepreview"));
                    int is_downloaded = cursor.getInt(cursor.getColumnIndex("is_downloaded"));

                    message.setFileThumb(fileThumb);
                    message.setFileSize(fileSize);
                    message.setFile(file);
                    message.setFilePartCount(filePartCount);
                    message.setFileName(filename);
                    message.setFileNumberOfPages(fileNumberOfPages);
                    message.setHash(hash);
                    message.setImagePreview(imagePreview);
                    message.setIsDownloaded(is_downloaded);
                }

                message.setMid(mid);
                message.setCid(cid);
                message.setText(message1);
                message.setD0(d0);
                // This status considers only d0 and d1. With d1 set it is 100, with only d0 set it
                // is 0, and with neither it is -100. It ignores message_status receipts and does
                // not use the CASE mapping in loadMoreMessages.
                message.setStatus(Long.valueOf(d1 != null ? 100L : (d0 != null ? 0L : -100L)));
                message.setRmid(rmid);
                message.setFmid(fmid);
                message.setGid(gid);
                message.setId(_id);
                message.setD1(d1);
                message.setGelenGiden(gelenGiden);
                message.setFrom(gfrom);
                message.setTo(gto);
                message.setMessageType(message_type);
                message.setFileId(file_id);

                String displayName = cid;
                if (contactName != null)
                    displayName = contactName;
                else if (screenName != null)
                    displayName = screenName;
                else if (!StringHelper.isNotEmpty(gid))
                    displayName = gfrom;

                message.setDisplayName(displayName);

                if (StringHelper.isNotEmpty(gid))
                    message.setChatType("group");
                else
                    message.setChatType("direct");
            }
            cursor.close();
        } catch (Exception sqex) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + sqex.getMessage());
        }

        return message;
    }

    public int markMessageDeletedForAll(SQLiteDatabase db, String mid) {
        try {
            ContentValues contentValues = new ContentValues();
            // The row is kept and only its type is rewritten. loadMoreMessages filters only
            // 'rejoin' and 'addmember', so these rows are still listed. Returns the number of rows
            // updated, which is 0 for an unknown mid.
            contentValues.put("message_type", "delete_message_from_all");

            int result = db.update(TABLE_MESSAGES, contentValues, "mid = ?", new String[]{mid});
            return result;

        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER updateMessage ERROR " + exce.getMessage());
            return -1;
        }
    }

    public int deleteMessage(SQLiteDatabase db, String messageId) {
        try {
            // The file id must be read before the row is deleted, because afterwards the lookup
            // finds nothing. getFileIdByMid yields "" when no message matches and null when
            // file_id is NULL, and that value is passed on unchanged.
            String fileId = getFileIdByMid(db, messageId);
            int result = db.delete(TABLE_MESSAGES, "mid = ?", new String[]{messageId});
            ArrayList<String> list = new ArrayList<>();
            list.add(fileId);
            deleteOrphanFiles(db, list);
            return result;
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER deleteFileParts ERROR " + exce.getMessage());
            return -1;
        }
    }

    public String getCidFromMd5(SQLiteDatabase db, String cidMd5) {
        String result = null;
        try {
            // The reverse lookup works only for cids that already appear in a stored message.
            // Returns null otherwise.
            Cursor cursor = db.rawQuery("SELECT cid FROM messages WHERE cid_md5 = ? LIMIT 1", new String[]{cidMd5});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = cursor.getString(0);
            }
            cursor.close();
        } catch (Exception exception) {
            Log.d(TAGSIERA, "DB HELPER getCidFromMd5 ERROR " + exception.getMessage());
        }
        return result;
    }

    public String getPrivateKey(SQLiteDatabase database) {
        String str = null;
        try {
            // Only the most recently inserted key row, the highest _id, is used.
            Cursor query = database.rawQuery("SELECT private_key FROM ecdhkeys ORDER BY _id DESC LIMIT 1", null);
            if (query.getCount() > 0) {
                query.moveToFirst();
                str = query.getString(0);
                query.close();
                return str;
            }
            query.close();
            return null;
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getPrivateKey ERROR " + exce.getMessage());
        }
        return str;
    }

    public void addContact(SQLiteDatabase database, String phone, String email, String emailHash, String display_name, String status, String custom_name) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("phone", phone);
            contentValues.put("eposta", email);
            contentValues.put("eposta_md5", emailHash);
            contentValues.put("screen_name", display_name);
            contentValues.put("status", status);
            contentValues.put("contact_name", custom_name);
            // The insert result is not checked, so a rejected row produces no log entry. Only
            // thrown exceptions are logged.
            database.insert(TABLE_CONTACTS, null, contentValues);
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER addContact ERROR " + exce.getMessage());
        }
    }

    public NotificationContent getTempForwardedGroup(SQLiteDatabase db, String globalId) {
        NotificationContent data = null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM tempforwardedmessagesgroup WHERE mid = ?", new String[]{globalId});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                data = new NotificationContent();

                String tempTo = cursor.getString(cursor.getColumnIndex("tempto"));
                String gpublic_key = cursor.getString(cursor.getColumnIndex("gpublic_key"));
                String gprivate_key = cursor.getString(cursor.getColumnIndex("gprivate_key"));
                String temp_group_time = cursor.getString(cursor.getColumnIndex("f_createdate"));

                // The row is carried in generic fields: header is the mid, subtitle is tempto,
                // body is the public key, footer is the private key and tag is the creation date.
                // Readers must use the same mapping.
                data.setHeader(globalId);
                data.setSubtitle(tempTo);
                data.setBody(gpublic_key);
                data.setFooter(gprivate_key);
                data.setTag(temp_group_time);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return data;
    }

    public User findContactByEPosta(SQLiteDatabase db, String eposta) {
        User user = null;
        try {
            Cursor cursor = db.rawQuery("SELECT * FROM contacts WHERE eposta = ?", new String[]{eposta});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                user = new UserAccount();

                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                String email = cursor.getString(cursor.getColumnIndex("eposta"));
                String screen_name = cursor.getString(cursor.getColumnIndex("screen_name"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                String contact_name = cursor.getString(cursor.getColumnIndex("contact_name"));

                user.setPhone(phone);
                user.setEmail(email);
                user.setScreenName(screen_name);
                user.setStatus(status);
                user.setContactName(contact_name);

                // The name prefers contact_name, then screen_name, then eposta. Returns null when
                // no contact has this eposta.
                String name = email;
                if (contact_name != null)
                    name = contact_name;
                else if (screen_name != null)
                    name = screen_name;

                user.setDisplayName(name);
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER findContactByEPosta ERROR " + exce.getMessage());
        }
        return user;
    }

    public String[] getTempForwardedGroupKeys(SQLiteDatabase db, String guuid) {
        String[] result = null;
        try {
            Cursor cursor = db.rawQuery("SELECT gpublic_key, gprivate_key FROM tempforwardedmessagesgroup WHERE mid = ? LIMIT 1", new String[]{guuid});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Index 0 holds the public key and index 1 the private key. The result is null
                // when no row matches, not an empty array.
                result = new String[2];

                String gPublicKey = cursor.getString(0);
                String gPrivateKey = cursor.getString(1);

                result[0] = gPublicKey;
                result[1] = gPrivateKey;
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getPrivateKey ERROR " + exce.getMessage());
        }
        return result;
    }

    public List<String> getGroupIdsWithKeys(SQLiteDatabase db) {
        List<String> result = new ArrayList<>();
        try {
            // A group is listed when either key is present, so one of the two keys may still be
            // NULL.
            Cursor cursor = db.rawQuery("SELECT gid FROM groups WHERE  gpublic_key IS NOT NULL OR gprivate_key IS NOT NULL", null);
            while (cursor.moveToNext()) {
                result.add(cursor.getString(0));
            }
            cursor.close();
        } catch (Exception exce) {
            Log.d(TAGSIERA, "DB HELPER getPrivateKey ERROR " + exce.getMessage());
        }
        return result;
    }
}
