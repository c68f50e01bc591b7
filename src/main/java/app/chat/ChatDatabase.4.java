package app.chat;

import android.content.Context;
import android.util.Log;
import com.melvarex.dev.ui.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

// Reads starred messages, loads the messages of a conversation, runs text searches
// and builds the security notice message.
public class ChatDatabase extends SQLiteOpenHelper {

    /**
     * Values compared against searchType in searchMessages.
     */
    private static final String SEARCH_ALL = "SEARCH_ALL";
    private static final String SEARCH_LOCATION = "SEARCH_LOCATION";
    private static final String SEARCH_DOCUMENT = "SEARCH_DOCUMENT";
    private static final String SEARCH_CONTACT = "SEARCH_CONTACT";
    private static final String SEARCH_LINK = "SEARCH_LINK";

    private Context context;

    /**
     * Returns starred messages from all conversations, newest first, leaving out messages deleted
     * for everyone. On an exception, the rows read before it are returned.
     */
    public List<Message> getStarredMessages(SQLiteDatabase dbInstance) {
        List<Message> messages = new ArrayList<>();
        Account user = ChatManager.getInstance().getLoggedUser();

        try {

            String query = "select m.*,\n" +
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
                    " where m.starred = 1 \n " +
                    "AND m.message_type NOT IN('delete_message_from_all')\n " +
                    "order by _id desc";

            Cursor csr = dbInstance.rawQuery(query, null);

            if (csr.moveToFirst()) {
                while (!csr.isAfterLast()) {
                    Message msg = new Message();

                    Long _id = csr.getLong(0);
                    String mid = csr.getString(1);
                    String cid = csr.getString(2);
                    csr.getString(3);
                    String message = csr.getString(4);
                    String d0 = csr.getString(5);
                    String d1 = csr.getString(6);
                    Long gelengiden = csr.getLong(7);
                    Long d2 = csr.getLong(8);
                    String messageType = csr.getString(9);
                    String type = csr.getString(10);
                    int size = csr.getInt(11);
                    int unread = csr.getInt(12);
                    int flags = csr.getInt(14);
                    int errorCode = csr.getInt(15);
                    Long status = csr.getLong(16);
                    type.equals("image");

                    String caption = csr.getString(17);
                    long duration = csr.getLong(18);
                    int width = csr.getInt(19);
                    String url = csr.getString(20);
                    int pageCnt = csr.getInt(21);
                    String hash = csr.getString(22);
                    byte[] thumbnail = csr.getBlob(23);

                    // Group messages address the group held in d1; direct messages address the
                    // contact cid.
                    String recipientId = d1 != null ? d1 : cid;
                    String sender = cid;

                    // 1 marks a message sent by the logged-in user
                    if (size == 1) {
                        sender = user.getEmail();
                    }

                    // Columns after m.* sit at fixed positions: status 16, the eight files_details
                    // columns 17 to 24, then screen_name 25 and contact_name 26. A new column in
                    // messages shifts every index from 16 onward.
                    int is_downloaded = csr.getInt(23 + 1);
                    String screen_name = csr.getString(23 + 2);
                    String contact_name = csr.getString(23 + 3);

                    msg.setLocalId(_id);
                    msg.setId(mid);
                    msg.setConversationId(cid);
                    msg.setFileName(message);
                    msg.setThumbnailUrl(d0);
                    msg.setLocation(d1);
                    msg.setTimestamp(gelengiden);
                    msg.setExpiresAt(d2);
                    msg.setSender(sender);
                    msg.setRecipient(recipientId);
                    msg.setMimeType(messageType);
                    msg.setType(type);
                    msg.setStatus(status);
                    msg.setSize(size);
                    msg.setUnread(unread > 0);
                    msg.setRetryCount(is_downloaded);
                    msg.setFlags(flags);
                    msg.setErrorCode(errorCode);
                    msg.setCaption(caption);
                    msg.setDuration(duration);
                    msg.setThumbnail(null);
                    msg.setWidth(width);
                    msg.setUrl(url);
                    msg.setPageCount(pageCnt);
                    msg.setEncryptionKey(thumbnail);
                    msg.setSubject(hash);

                    // Same fallback as in loadMessages: contact_name, then screen_name, then the
                    // sender for direct messages, otherwise cid.
                    String fullname = cid;

                    if (contact_name != null) {
                        fullname = contact_name;
                    } else if (screen_name != null) {
                        fullname = screen_name;
                    } else {
                        if (!StringUtils.isNotEmpty(d1)) {
                            fullname = sender;
                        }
                    }

                    msg.setSenderFullname(fullname);

                    if (StringUtils.isNotEmpty(d1)) {
                        msg.setChannelType("group");
                    } else {
                        msg.setChannelType("direct");
                    }

                    messages.add(msg);
                    csr.moveToNext();
                }
            }

            csr.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }


        return messages;
    }

    /**
     * Delivers the newest messages of one conversation to callback. Group ids match on gid and
     * skip 'rejoin'. Other ids match on cid with no gid and skip 'addmember'.
     */
    public int loadMessages(SQLiteDatabase dbInstance, String email, String conversationId, int page, final SettingsCallback callback) {

        // Page 0 loads the newest 50 rows. Any other page loads page + 25 rows from the newest,
        // e.g. page 50 gives limit 75, so earlier rows are read again each time.
        int limit = 50;

        if (page != 0) {
            limit = page + 25;
        }

        String query = "select m.*,\n" +
                "CASE \n" +
                "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=m.mid AND x.d3 IS NULL) THEN 300\n" +
                "WHEN NOT EXISTS(SELECT x.mid FROM message_status as x WHERE x.mid=m.mid AND x.d2 IS NULL) THEN 250\n" +
                "WHEN m.d1 IS NOT NULL THEN 100\n" +
                "WHEN m.d0 IS NOT NULL THEN -100\n" +
                "else 0\n" +
                "end as status,\n" +
                "f.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                "c.screen_name, c.contact_name\n" +
                "from \n" +
                "messages m\n" +
                "LEFT OUTER JOIN contacts c\n" +
                "ON (m.cid = c.eposta)\n" +
                "LEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                " where m.message_type!='rejoin' \n " +
                "AND  m.gid = ? \n " +
                "order by _id desc limit ?";

        if (!isGroupId(conversationId)) {
            // Direct chats join message_status row by row instead. A message with several status
            // rows comes back once per row, and the first matching WHEN wins: d3, then d2, then
            // m.d1, then m.d0.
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
                    " where m.message_type!='addmember' \n " +
                    "and (m.gid is null  or m.gid=='') \n " +
                    "and cid = ?\n " +
                    "order by _id desc limit ?";
        }

        try {
            // Both queries take the conversation id first and the limit second. The argument order
            // must match the two placeholders.
            Cursor csr = dbInstance.rawQuery(query, new String[]{conversationId, String.valueOf(limit)});

            if (csr.moveToFirst()) {
                while (!csr.isAfterLast()) {
                    Message msg = new Message();

                    Long _id = csr.getLong(0);
                    String mid = csr.getString(1);
                    String cid = csr.getString(2);
                    csr.getString(3);
                    String message = csr.getString(4);
                    String d0 = csr.getString(5);
                    String location = csr.getString(6);
                    Long gelengiden = csr.getLong(7);
                    Long d2 = csr.getLong(8);
                    String messageType = csr.getString(9);
                    String type = csr.getString(10);
                    int size = csr.getInt(11);
                    int unread = csr.getInt(12);
                    int flags = csr.getInt(14);
                    int errorCode = csr.getInt(15);
                    Long status = csr.getLong(16);
                    type.equals("image");

                    String caption = csr.getString(17);
                    long duration = csr.getLong(18);
                    int width = csr.getInt(19);
                    String url = csr.getString(20);
                    int pageCnt = csr.getInt(21);
                    String hash = csr.getString(22);
                    byte[] thumbnail = csr.getBlob(23);
                    // size 0 marks an incoming message: the other side is the sender and the
                    // logged-in user is the recipient. In an incoming group message, marked by a
                    // location value, the author cid replaces the conversation id as sender.
                    String sender = size == 0 ? conversationId : email;
                    String recipient = size == 0 ? email : conversationId;

                    if (location != null && size == 0) {
                        sender = cid;
                    }

                    int is_downloaded = csr.getInt(23 + 1);
                    String screen_name = csr.getString(23 + 2);
                    String contact_name = csr.getString(23 + 3);

                    msg.setLocalId(_id);
                    msg.setId(mid);
                    msg.setConversationId(cid);
                    msg.setFileName(message);
                    msg.setThumbnailUrl(d0);
                    msg.setLocation(location);
                    msg.setTimestamp(gelengiden);
                    msg.setExpiresAt(d2);
                    msg.setSender(sender);
                    msg.setRecipient(recipient);
                    msg.setMimeType(messageType);
                    msg.setType(type);
                    msg.setStatus(status);
                    msg.setSize(size);
                    msg.setUnread(unread > 0);
                    msg.setRetryCount(is_downloaded);
                    msg.setFlags(flags);
                    msg.setErrorCode(errorCode);
                    msg.setCaption(caption);
                    msg.setDuration(duration);
                    msg.setThumbnail(null);
                    msg.setWidth(width);
                    msg.setUrl(url);
                    msg.setPageCount(pageCnt);
                    msg.setEncryptionKey(thumbnail);
                    msg.setSubject(hash);

                    // The display name falls back from contact_name to screen_name. With neither,
                    // direct messages use the sender and group messages keep cid.
                    String fullname = cid;

                    if (contact_name != null) {
                        fullname = contact_name;
                    } else if (screen_name != null) {
                        fullname = screen_name;
                    } else {
                        if (!StringUtils.isNotEmpty(location)) {
                            fullname = sender;
                        }
                    }

                    msg.setSenderFullname(fullname);

                    // A non-empty location value is what marks a group message.
                    if (StringUtils.isNotEmpty(location)) {
                        msg.setChannelType("group");
                    } else {
                        msg.setChannelType("direct");
                    }

                    // Rows go to the callback one at a time, newest first; nothing is collected or
                    // returned.
                    callback.onConversationChanged(msg, "from_get_messages");
                    csr.moveToNext();
                }
            } else {
                // Reached only when moveToFirst fails, meaning the conversation has no rows. The
                // notice goes to the callback in place of messages and is not written to the
                // database here.
                if (csr.getCount() == 0) {
                    // no messages yet: show the security notice

                    callback.onConversationChanged(createSecurityNotice(), "temp_security_message");
                }
            }

            csr.close();

            // 1 once every row has been delivered. -1 if an exception occurs, by which time
            // earlier rows have already reached the callback.
            return 1;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getMessages ERROR " + e.getMessage());
        }

        return -1;
    }

    /**
     * Builds an unsaved notice with local id -1. The id hashes a random int, the user's email and
     * the time, so two notices get different ids.
     */
    private Message createSecurityNotice() {
        Long gelengiden = Clock.currentTimeMillis();
        String email = ChatManager.getInstance().getLoggedUser().getEmail();
        String mid = String.valueOf(new Random().nextInt()) + email + gelengiden;

        Message msg = new Message();

        mid = Crypto.hash(mid);

        msg.setLocalId(-1L);
        msg.setTimestamp(gelengiden);
        msg.setId(mid);
        // The notice text travels in the mime type field, as search results carry message text
        // there.
        msg.setMimeType("Bu sohbette g\u00f6nderdi\u011finiz t\u00fcm mesajlar u\u00e7tan uca \u015fifrelenme ile korunmaktad\u0131r.");
        msg.setType("securityinfo");

        return msg;

    }

    /**
     * Returns up to 50 matches per page for every type but SEARCH_LINK, which returns all matches.
     * offset is a page number, e.g. offset 2 skips the newest 100 matches.
     */
    public List<Message> searchMessages(SQLiteDatabase dbInstance, String text, int offset, String searchType) {
        String textSearched = StringUtils.stripAccents(text);

        Account user = ChatManager.getInstance().getLoggedUser();
        List<Message> messages = new ArrayList<>();
        Cursor csr = null;

        // An unknown searchType leaves csr null. The NullPointerException from moveToFirst is
        // caught below, and an empty list comes back.
        if (searchType.equals(SEARCH_ALL)) {
            // SQLite's built-in LOWER folds only ASCII letters, so Turkish capitals and dotless i
            // are replaced with ASCII first. stripAccents does the same job for the search text on
            // the Java side. The LEFT JOIN matches files_details only for document types, so other
            // rows get null file columns.
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, fd.filename, fd.filesize, fd.filenumberofpages, fd.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text', 'location', 'contact') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    "\tOR \n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            // The same pattern is bound twice: once for message text, once for file names. A % or
            // _ typed by the user acts as a LIKE wildcard.
            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%", "%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_DOCUMENT)) {
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, fd.filename, fd.filesize, fd.filenumberofpages, fd.is_downloaded\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE  ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_CONTACT)) {
            // Constant file columns keep the same 12-column layout as the document queries, so one
            // read loop serves every branch.
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, \"\" AS filename, 0 as filesize, 0 as filenumberofpages, 0 as is_downloaded\n" +
                    "FROM messages \n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('contact') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_LOCATION)) {
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, \"\" AS filename, 0 as filesize, 0 as filenumberofpages, 0 as is_downloaded\n" +
                    "FROM messages \n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('location') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC LIMIT " + offset * 50 + ",50";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        } else if (searchType.equals(SEARCH_LINK)) {
            String query = "SELECT messages._id, mid, cid, gid, d0, message, message_type, gelengiden, \"\" AS filename, 0 as filesize, 0 as filenumberofpages, 0 as is_downloaded\n" +
                    "FROM messages \n" +
                    "WHERE (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, '\u0130','i'), '\u00c7', 'c'), '\u015e', 's'), '\u011e', 'g'), '\u00d6', 'o'), '\u00dc', 'u'), '\u0131', 'i'), '\u00e7', 'c'), '\u015f', 's'), '\u011f', 'g'), '\u00f6', 'o'), '\u00fc', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ") ORDER BY messages._id DESC ";

            csr = dbInstance.rawQuery(query, new String[]{"%" + textSearched + "%"});
        }

        // Only cursor reading is inside the try. An exception from rawQuery above, or a null
        // searchType, reaches the caller.
        try {

            if (csr.moveToFirst()) {

                while (!csr.isAfterLast()) {
                    Long _id = csr.getLong(0);
                    String mid = csr.getString(1);
                    String cid = csr.getString(2);
                    String gid = csr.getString(3);
                    Long gelengiden = csr.getLong(4);
                    String message = csr.getString(5);
                    String messageType = csr.getString(6);
                    int size = csr.getInt(7);
                    String fileName = csr.getString(8);
                    long fileSize = csr.getLong(9);
                    int pageCount = csr.getInt(10);
                    int isDownloaded = csr.getInt(11);

                    Message msg = new Message();

                    msg.setLocalId(_id);
                    msg.setId(mid);
                    msg.setConversationId(cid);
                    msg.setLocation(gid);
                    msg.setTimestamp(gelengiden);
                    msg.setMimeType(message);
                    msg.setText(textSearched);
                    msg.setType(messageType);
                    msg.setSize(size);
                    msg.setUrl(fileName);
                    msg.setDuration(fileSize);
                    msg.setPageCount(pageCount);
                    msg.setRetryCount(isDownloaded);

                    if (StringUtils.isNotEmpty(gid)) {
                        msg.setChannelType("group");
                    } else {
                        msg.setChannelType("direct");
                    }

                    String sender = cid;

                    if (size == 1) {
                        sender = user.getEmail();
                    }

                    // Group rows address the group, direct rows the contact.
                    String recipient = gid == null ? cid : gid;

                    msg.setSender(sender);
                    msg.setRecipient(recipient);

                    messages.add(msg);

                    csr.moveToNext();
                }


            } else {
                // Set only when the search finds nothing; it is not cleared here.
                SearchActivity.linkSearchActive = true;
            }
            csr.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER searchTextInDatabase ERROR " + e.getMessage());
        }

        return messages;
    }

}
