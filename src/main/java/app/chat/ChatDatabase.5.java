package app.chat;
import android.content.Context;
import android.util.Log;

import com.melvarex.dev.ui.messages.activities.MessageListActivity;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

    /**
     * SQLCipher-backed helper. Every query method here takes the already-opened database from the
     * caller and does not open one itself.
     */
    public class ChatDatabase extends SQLiteOpenHelper {
        private Context context;

        /**
         * Finds text or location messages whose text contains the query, and document messages
         * whose joined file name contains it. Only the local id and mid are filled in on each
         * result. On any exception it logs and returns whatever rows were gathered up to that
         * point, so an empty list means either no match or an early failure.
         */
        public List<Message> searchTextInMessages(SQLiteDatabase db, String channelId, String query) {
            // The SQL side folds the Turkish letters İ Ç Ş Ğ Ö Ü ı ç ş ğ ö ü to plain ASCII before
            // comparing, so the query is stripped of accents here to meet it. For example, a
            // stored "Şükrü" is compared as "sukru".
            query = StringUtils.stripAccents(query);

            List<Message> responseData = new ArrayList<>();

            // The explicit REPLACE chain runs before LOWER because SQLite's built-in LOWER only
            // folds ASCII letters and would leave İ and Ş untouched. LIKE is itself
            // case-insensitive only for ASCII. The join is limited to document types, so
            // fd.filename is non-null only for those messages.
            String queryStringGroup ="SELECT messages._id, mid, message, fd.filename\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE gid = ?  AND (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text', 'location') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    "\tOR \n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ");";

            // Direct-chat variant. It matches on cid and requires gid to be null or empty, so
            // group messages from the same contact are left out.
            String queryStringPerson = "SELECT messages._id, mid, message, fd.filename\n" +
                    "FROM messages \n" +
                    "LEFT JOIN files_details fd ON messages.message_type IN('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND messages.file_id = fd.file_id\n" +
                    "WHERE \n" +
                    "cid = ?  \n" +
                    "AND (gid IS NULL OR gid =='')\n" +
                    "AND (\n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('text', 'location') AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(message, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    "\tOR \n" +
                    "\t(\n" +
                    "\t\tmessage_type IN ('pdf', 'doc', 'docx', 'xls', 'xlsx', 'xla', 'xlt', 'ppt', 'pptx', 'txt', 'rtf') AND fd.filename IS NOT NULL AND\n" +
                    "\t\tLOWER(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(fd.filename, 'İ','i'), 'Ç', 'c'), 'Ş', 's'), 'Ğ', 'g'), 'Ö', 'o'), 'Ü', 'u'), 'ı', 'i'), 'ç', 'c'), 'ş', 's'), 'ğ', 'g'), 'ö', 'o'), 'ü', 'u')) LIKE ?\n" +
                    "\t)\n" +
                    ");";


            // isGroupId picks the query. Both queries take the same three arguments in the same
            // order.
            String selectQuery = isGroupId(channelId) ? queryStringGroup : queryStringPerson;

            try {
                // Argument order is the channel id, then the same pattern twice: once for the
                // message text and once for the file name. The % on both sides makes it a
                // substring match, and any % or _ inside the query also acts as a wildcard.
                Cursor cursor = db.rawQuery(selectQuery, new String[]{channelId, "%" + query + "%", "%" + query + "%"});

                if(cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Long localId = cursor.getLong(0);
                        String message_id = cursor.getString(1);

                        Message message = new Message();
                        message.setLocalId(localId);
                        message.setId(message_id);

                        responseData.add(message);

                        cursor.moveToNext();
                    }
                }

                cursor.close();

                return responseData;
            } catch (Exception ex) {
                Log.d("!!!","DB HELPER searchTextInMessages ERROR " + ex.getMessage());
            }

            return responseData;
        }

        /**
         * Loads a window around messageId: up to 25 rows with _id at or below it, plus up to LIMIT
         * rows above it. It sends each row to syncEventAdapter and then flags the anchor row for
         * highlighting. Returns 1 after the cursor is read and -1 on any exception. Events already
         * sent before a failure are not withdrawn.
         */
        public int loadMessagesAround(SQLiteDatabase db, String username, String channelType, SyncEventAdapter syncEventAdapter, String messageId) {
            // The older half's LIMIT 25 is written into the SQL, while the newer half takes LIMIT
            // as an argument. Changing LIMIT only widens or narrows the newer side. Group chats
            // drop 'rejoin' rows.
            String queryStringGroup =  "SELECT * FROM\n" +
                    "\t(\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type != 'rejoin' \n" +
                    "\t\t AND  gid = ? \n" +
                    "\t\t AND M._id <= ?\n" +
                    "\t\t ORDER BY M._id DESC\n" +
                    "\t\t LIMIT 25\n" +
                    "\t )\n" +
                    "\t UNION\n" +
                    "\t SELECT * FROM (\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type!='rejoin' \n" +
                    "\t\t AND gid = ? AND M._id > ?\n" +
                    "\t\t ORDER BY M._id ASC\n" +
                    "\t\t LIMIT ?\n" +
                    "\t)";

            // Direct chats drop 'addmember' rows instead of 'rejoin', and only match rows whose
            // gid is null or empty.
            String queryStringPerson = "SELECT * FROM\n" +
                    "\t(\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type != 'addmember' \n" +
                    "\t\t AND (gid IS NULL OR gid == '')\n" +
                    "\t\t AND cid = ? AND M._id <= ?\n" +
                    "\t\t ORDER BY M._id DESC\n" +
                    "\t\t LIMIT 25\n" +
                    "\t )\n" +
                    "\t UNION\n" +
                    "\t SELECT * FROM (\n" +
                    "\t\tSELECT\n" +
                    "\t\t\t0,\n" +
                    "\t\t\tM.*,\n" +
                    "\t\t\tCASE \n" +
                    "\t\t\tWHEN MS.d3 IS NOT NULL THEN 300\n" +
                    "\t\t\tWHEN MS.d2 IS NOT NULL THEN 250\n" +
                    "\t\t\tWHEN m.d1 IS NOT NULL THEN 100\n" +
                    "\t\t\tWHEN m.d0 IS NOT NULL THEN -100 \n" +
                    "\t\t\telse 0\n" +
                    "\t\t\tend as status,\n" +
                    "\t\t\tf.filethumb, f.filesize, f.filepartcount, f.filename, f.filenumberofpages, f.hash, f.imagepreview, f.is_downloaded,\n" +
                    "\t\t\tc.screen_name, c.contact_name\n" +
                    "\t\tFROM messages AS M \n" +
                    "\t\tLEFT OUTER JOIN contacts c ON (m.cid = c.eposta)\n" +
                    "\t\tLEFT OUTER JOIN message_status as MS ON MS.mid = M.mid\n" +
                    "\t\tLEFT OUTER JOIN files_details f ON (m.file_id IS NOT NULL AND m.file_id=f.file_id)\n" +
                    "\t\t WHERE message_type != 'addmember' \n" +
                    "\t\t AND (gid IS NULL OR gid == '')\n" +
                    "\t\t AND cid = ? AND M._id > ?\n" +
                    "\t\t ORDER BY M._id ASC\n" +
                    "\t\t LIMIT ?\n" +
                    "\t)";

            String query = isGroupId(channelType) ? queryStringGroup : queryStringPerson;
            int LIMIT = 25;
            int totalCount = 0;
            Message currentMessage = null;
            try {
                // channelType is bound as gid or cid. The bind order follows the placeholders:
                // channel and anchor for the older half, then channel, anchor and LIMIT for the
                // newer half.
                Cursor cursor = db.rawQuery(query, new String[]{channelType, messageId, channelType, messageId, String.valueOf(LIMIT)});
                totalCount = cursor.getCount();
                if(cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Message msg = new Message();

                        // column 0 is the constant selected before M.*
                        Long localId = cursor.getLong(1);
                        String mid = cursor.getString(2);
                        String channel = cursor.getString(3);
                        cursor.getString(4);
                        String fileName = cursor.getString(5);
                        String thumbnailUrl = cursor.getString(6);
                        String groupId = cursor.getString(7);
                        Long timestamp = cursor.getLong(8);
                        Long expiresAt = cursor.getLong(9);
                        String mimeType = cursor.getString(10);
                        String type =  cursor.getString(11);
                        int direction = cursor.getInt(12);
                        cursor.getInt(13);
                        // Because of the leading constant, every messages column sits one index
                        // higher here than in loadMoreMessagesAfter, and status is at 17.
                        int flags = cursor.getInt(15);
                        int errorCode = cursor.getInt(16);
                        Long status = cursor.getLong(17);
                        boolean edit = type.equals("image");
                        // Indexes 18 to 25 are the files_details columns in select order, from
                        // filethumb through is_downloaded. 26 and 27 are screen_name and
                        // contact_name. Any change to the SELECT list shifts all of them.
                        String caption = cursor.getString(18);
                        long duration = cursor.getLong(19);
                        int width = cursor.getInt(20);
                        String url = cursor.getString(21);
                        int pageCount = cursor.getInt(22);
                        String subject = cursor.getString(23);
                        byte[] encryptionKey = cursor.getBlob(24);

                        // direction 0: the message came from the other side of the conversation
                        String senderId = direction==0 ? channelType:username;
                        String recipientId = direction==0 ? username:channelType;
                        // In a group, an incoming message's sender is taken from the row's own
                        // channel column rather than the conversation id.
                        if(groupId != null && direction==0){
                            senderId=channel;
                        }

                        int retryCount = cursor.getInt(25);
                        String screenName = cursor.getString(26);
                        String contactName = cursor.getString(27);

                        msg.setLocalId(localId);
                        msg.setId(mid);
                        msg.setConversationId(channel);
                        msg.setFileName(fileName);
                        msg.setThumbnailUrl(thumbnailUrl);
                        msg.setLocation(groupId);
                        msg.setTimestamp(timestamp);
                        msg.setExpiresAt(expiresAt);
                        msg.setSender(senderId);
                        msg.setRecipient(recipientId);
                        msg.setMimeType(mimeType);
                        msg.setType(type);
                        msg.setStatus(status);
                        msg.setSize(direction);
                        msg.setRetryCount(retryCount);
                        msg.setFlags(flags);
                        msg.setErrorCode(errorCode);
                        msg.setCaption(caption);
                        msg.setDuration(duration);
                        msg.setThumbnail(null);
                        msg.setWidth(width);
                        msg.setUrl(url);
                        msg.setPageCount(pageCount);
                        msg.setEncryptionKey(encryptionKey);
                        msg.setSubject(subject);

                        // Display name falls back in this order: contact name, then screen name.
                        // After that, direct chats use the computed sender id, and group chats
                        // keep the row's channel column.
                        String senderVal = channel;
                        if (contactName != null) {
                            senderVal = contactName;
                        } else if (screenName != null) {
                            senderVal = screenName;
                        } else if(!StringUtils.isNotEmpty(groupId)) {
                            senderVal = senderId;
                        }

                        msg.setSenderFullname(senderVal);

                        if (StringUtils.isNotEmpty(groupId)) {
                            msg.setChannelType("group");
                        } else {
                            msg.setChannelType("direct");
                        }

                        // The anchor is found by comparing the decimal local id as text, so
                        // messageId must be passed in that form.
                        if(messageId.equals(String.valueOf(localId))){
                            currentMessage = msg;
                        }

                        // This fires for the row at position totalCount minus 25. For example, 25
                        // older plus 10 newer rows gives 35, so it fires at position 10. That row
                        // also receives the ordinary event below. With fewer than 25 rows the
                        // position is negative and it never fires.
                        if(cursor.getPosition() == (totalCount -LIMIT)){
                            Log.d("!!!","last element");
                            syncEventAdapter.onConversationChanged(msg, "loadMessageBetweenLastMessage");
                        }
                        syncEventAdapter.onConversationChanged(msg, "loadMessageBetween");

                        cursor.moveToNext();
                    }

                    // Highlight is sent only after every row has been delivered, and only if the
                    // anchor row was in the result.
                    if(currentMessage != null){
                        syncEventAdapter.onConversationChanged(currentMessage, "highlightMessage");
                    }
                }

                cursor.close();

                return 1;
            } catch (Exception ex) {
                Log.d("!!!","DB HELPER getMessages ERROR " + ex.getMessage());
                return -1;
            }
        }

        /**
         * Loads up to 50 rows newer than messageId in ascending _id order. Here channel is used
         * for the local user's side of sender and recipient, and channelType is bound as gid or
         * cid. Returns 1 or -1, the same as loadMessagesAround.
         */
        public int loadMoreMessagesAfter(SQLiteDatabase db, String channel, String channelType, SyncEventAdapter syncEventAdapter, String messageId) {
            String queryStringGroup =  "SELECT\n" +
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
                    "WHERE message_type != 'rejoin' \n" +
                    "AND gid = ? AND M._id > ?\n" +
                    "ORDER BY M._id ASC\n" +
                    "LIMIT ?";

            String queryStringPerson = "SELECT\n" +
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
                    "AND cid = ? AND M._id > ?\n" +
                    "ORDER BY M._id ASC\n" +
                    "LIMIT ?";

            String query = isGroupId(channelType) ? queryStringGroup : queryStringPerson;
            int LIMIT = 50;
            int totalCount = 0;
            long startTime = System.currentTimeMillis();
            try {
                Cursor cursor = db.rawQuery(query, new String[]{channelType, messageId, String.valueOf(LIMIT)});
                totalCount = cursor.getCount();
                if(cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Message msg = new Message();

                        // With no leading constant, the messages columns start at index 0 and
                        // status is at 16. 17 to 24 are the files_details columns and 25 to 26 the
                        // contact names.
                        Long localId = cursor.getLong(0);
                        String mid = cursor.getString(1);
                        String channel2 = cursor.getString(2);
                        cursor.getString(3);
                        String fileName = cursor.getString(4);
                        String thumbnailUrl = cursor.getString(5);
                        String groupId = cursor.getString(6);
                        Long timestamp = cursor.getLong(7);
                        Long expiresAt = cursor.getLong(8);
                        String mimeType = cursor.getString(9);
                        String type =  cursor.getString(10);
                        int direction = cursor.getInt(11);
                        int flags = cursor.getInt(14);
                        int errorCode = cursor.getInt(15);
                        Long status = cursor.getLong(16);
                        boolean edit = type.equals("image");
                        String caption = cursor.getString(17);
                        long duration = cursor.getLong(18);
                        int width = cursor.getInt(19);
                        String url = cursor.getString(20);
                        int pageCount = cursor.getInt(21);
                        String subject = cursor.getString(22);
                        byte[] encryptionKey = cursor.getBlob(23);

                        // direction 0: the message came from the other side of the conversation
                        String senderId = direction==0 ? channelType:channel;
                        String recipientId = direction==0 ? channel:channelType;
                        if(groupId != null && direction==0){
                            senderId=channel2;
                        }

                        int retryCount = cursor.getInt(24);
                        String screenName = cursor.getString(25);
                        String contactName = cursor.getString(26);

                        msg.setLocalId(localId);
                        msg.setId(mid);
                        msg.setConversationId(channel2);
                        msg.setFileName(fileName);
                        msg.setThumbnailUrl(thumbnailUrl);
                        msg.setLocation(groupId);
                        msg.setTimestamp(timestamp);
                        msg.setExpiresAt(expiresAt);
                        msg.setSender(senderId);
                        msg.setRecipient(recipientId);
                        msg.setMimeType(mimeType);
                        msg.setType(type);
                        msg.setStatus(status);
                        msg.setSize(direction);
                        msg.setRetryCount(retryCount);
                        msg.setFlags(flags);
                        msg.setErrorCode(errorCode);
                        msg.setCaption(caption);
                        msg.setDuration(duration);
                        msg.setThumbnail(null);
                        msg.setWidth(width);
                        msg.setUrl(url);
                        msg.setPageCount(pageCount);
                        msg.setEncryptionKey(encryptionKey);
                        msg.setSubject(subject);

                        String senderVal = channel2;
                        if (contactName != null) {
                            senderVal = contactName;
                        } else if (screenName != null) {
                            senderVal = screenName;
                        }else if(!StringUtils.isNotEmpty(groupId)) {
                            senderVal = senderId;
                        }

                        msg.setSenderFullname(senderVal);

                        // Only "group" is set here. Direct messages keep whatever channel type a
                        // new Message starts with.
                        if (StringUtils.isNotEmpty(groupId)) {
                            msg.setChannelType("group");
                        }

                        // The offset is a fixed 25, not LIMIT. A full page of 50 marks position
                        // 25, and fewer than 25 rows never marks one. Unlike loadMessagesAround, a
                        // marked row gets only the "Last" event.
                        if(cursor.getPosition() == (totalCount - 25)){
                            Log.d("!!!","last element");
                            syncEventAdapter.onConversationChanged(msg, "loadMoreMessageLastMessageAfter");
                        } else {
                            syncEventAdapter.onConversationChanged(msg, "loadMoreMessageAfter");
                        }

                        cursor.moveToNext();
                    }

                } else {
                    // Set only when nothing newer than messageId exists, which tells the activity
                    // to stop asking for more.
                    MessageListActivity.allMessagesLoaded = true;
                }

                cursor.close();

                // Elapsed milliseconds for the query and the event delivery, logged only on
                // success.
                long finishTime = System.currentTimeMillis();
                Log.d("!!!",String.valueOf(finishTime-startTime));

                return 1;
            } catch (Exception ex) {
                Log.d("!!!","DB HELPER getMessages ERROR " + ex.getMessage());
                return -1;
            }
        }
}
