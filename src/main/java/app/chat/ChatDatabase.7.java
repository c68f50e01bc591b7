package app.chat;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

// Group, call, contact, conversation and message queries, updates and deletions
// against the local SQLCipher store.
public class ChatDatabase extends SQLiteOpenHelper {
    private Context context;

    /**
     * Returns {public key, private key} for the first row with this gid. Returns null when no row
     * matches or the query fails.
     */
    public String[] getGroupKeys(SQLiteDatabase sqLiteDatabase, String gid) {
        String[] keys = null;

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT gpublic_key, gprivate_key FROM groups WHERE gid = ? LIMIT 1", new String[]{gid});

            if(query.getCount() > 0) {
                query.moveToFirst();
                keys = new String[2];
                // Read by position, so the SELECT column order must stay public key, then private
                // key.
                String gpublic_key = query.getString(0);
                String gprivate_key = query.getString(1);
                keys[0] = gpublic_key;
                keys[1] = gprivate_key;
            }

            query.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getPrivateKey ERROR " + e.getMessage());
        }
        return keys;
    }

    /**
     * Each group is passed to the callback as soon as its row is read, before the list is
     * returned. On an error the list holds only the rows read so far. Every group starts with an
     * empty member map.
     */
    public CopyOnWriteArrayList<ChatUserInfo> getGroups(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        CopyOnWriteArrayList<ChatUserInfo> chatUserInfos = new CopyOnWriteArrayList<>();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM groups", null);


            while (query.moveToNext()) {
                ChatUserInfo chatUserInfo = new ChatUserInfo();
                String gid = query.getString(query.getColumnIndex("gid"));
                String gpublic_key = query.getString(query.getColumnIndex("gpublic_key"));
                String gprivate_key = query.getString(query.getColumnIndex("gprivate_key"));
                String gtitle = query.getString(query.getColumnIndex("gtitle"));
                String gimage = query.getString(query.getColumnIndex("gimage"));
                String gcreate_user = query.getString(query.getColumnIndex("gcreate_user"));
                long gcreate_time = query.getLong(query.getColumnIndex("gcreate_time"));
                String gdescription = query.getString(query.getColumnIndex("gdescription"));
                HashMap<String, String> memberMap = new HashMap<>();

                chatUserInfo.setGroupId(gid);
                // The stored public key goes into the topic field and the private key into the
                // display name field.
                chatUserInfo.setTopic(gpublic_key);
                chatUserInfo.setDisplayName(gprivate_key);
                chatUserInfo.setName(gtitle);
                chatUserInfo.setIconUrl(gimage);
                chatUserInfo.setOwner(gcreate_user);
                chatUserInfo.setCreatedOn(Long.valueOf(gcreate_time));
                chatUserInfo.setDescription(gdescription);
                chatUserInfo.addMembers(memberMap);

                chatUserInfos.add(chatUserInfo);

                callback.onGroupChanged(chatUserInfo, "from_get_contacts");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return chatUserInfos;
    }

    /**
     * Matches by room_name, so every call row sharing that room is updated. Returns the number of
     * rows changed, or -1 on error.
     */
    public int updateCall(SQLiteDatabase sqLiteDatabase, CallRecord callRecord) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("call_endtime", callRecord.getEndTime());
            contentValues.put("call_transferreddata", callRecord.getTransferData());
            contentValues.put("is_new", callRecord.getNewFlag());
            contentValues.put("call_status", Integer.valueOf(callRecord.getCallStatus()));

            result = sqLiteDatabase.update("calls", contentValues, "room_name = ?", new String[]{callRecord.getRoomName()});


        } catch (Exception e) {

            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
            result = -1;
        }

        return result;
    }

    /**
     * Returns the number of contacts renamed (0 if the address is unknown), or -1 on error.
     */
    public int updateContactName(SQLiteDatabase sqLiteDatabase, String eposta, String contactName) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("contact_name", contactName);

            result = sqLiteDatabase.update("contacts", contentValues, "eposta = ?", new String[]{eposta});


        } catch (Exception e) {

            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }

        return result;
    }

    public Long replaceContact(SQLiteDatabase sqLiteDatabase, String getsPhone_No, String getsEmail_Address, String getsEmailMD5, String getsScreenName, String getsStatus, String contactName) {
        Long result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("phone", getsPhone_No);
            contentValues.put("eposta", getsEmail_Address);
            contentValues.put("eposta_md5", getsEmailMD5);
            contentValues.put("screen_name", getsScreenName);
            contentValues.put("status", getsStatus);
            contentValues.put("contact_name", contactName);

            // replace is SQLite INSERT OR REPLACE. On a key conflict the old row is deleted and a
            // new one inserted, so columns not set here fall back to their defaults. Returns the
            // new row id, or -1 on failure.
            result = sqLiteDatabase.replace("contacts", null, contentValues);


        } catch (Exception e) {

            Log.d("!!!", "DB HELPER updateMessage ERROR " + e.getMessage());
            result = -1L;
        }

        return result;
    }


    public int deleteTempForwardedMessages(SQLiteDatabase sqLiteDatabase, String currenttime) {
        try {
            // currenttime is bound as a string. The column's type affinity decides whether the <=
            // comparison is numeric or textual. Rows at or before that value are removed.
            int countRemoved = sqLiteDatabase.delete("tempforwardedmessagesgroup", "f_createdate <= ?", new String[]{currenttime});
            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteMessageStatusByEPosta ERROR " + e.getMessage());
            return -1;
        }
    }

    /**
     * Returns the number of contacts removed, or -1 on error.
     */
    public int deleteContact(SQLiteDatabase sqLiteDatabase, String getsEmail_Address) {
        try {
            int countRemoved = sqLiteDatabase.delete("contacts", "eposta = ?", new String[]{getsEmail_Address});
            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteMessageStatusByEPosta ERROR " + e.getMessage());
            return -1;
        }
    }

    public GlobalSettings getGlobalSettings(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        GlobalSettings settings = new GlobalSettings();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM globalsettings", null);


            // Every row is parsed and reported. The last row wins. An empty table returns a
            // default GlobalSettings without calling the callback.
            while (query.moveToNext()) {
                String json = query.getString(query.getColumnIndex("settings"));
                settings = ContactParser.settingsFromJson(json);
                callback.onReminderChanged(settings, "from_db_get_globalsettings");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return settings;
    }

    public CopyOnWriteArrayList<CallRecord> getCalls(SQLiteDatabase sqLiteDatabase, SettingsCallback callback, CallCallback callCallback) {
        CopyOnWriteArrayList<CallRecord> callRecords = new CopyOnWriteArrayList<>();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM calls", null);


            while (query.moveToNext()) {
                CallRecord callRecord = new CallRecord();
                String cid = query.getString(query.getColumnIndex("cid"));
                String room_name = query.getString(query.getColumnIndex("room_name"));
                Long call_starttime = query.getLong(query.getColumnIndex("call_starttime"));
                Long call_endtime = query.getLong(query.getColumnIndex("call_endtime"));
                Long call_transferreddata = query.getLong(query.getColumnIndex("call_transferreddata"));
                int gelengiden = query.getInt(query.getColumnIndex("gelengiden"));
                int is_new = query.getInt(query.getColumnIndex("is_new"));
                String call_type = query.getString(query.getColumnIndex("call_type"));
                int call_status = query.getInt(query.getColumnIndex("call_status"));

                callRecord.setCallId(cid);
                callRecord.setRoomName(room_name);
                callRecord.setStartTime(call_starttime);
                callRecord.setEndTime(call_endtime);
                callRecord.setTransferData(call_transferreddata);
                callRecord.setCallerSide(gelengiden);
                callRecord.setNewFlag(Boolean.valueOf(is_new > 0));
                callRecord.setCallType(call_type);
                callRecord.setCallStatus(call_status);

                callRecords.add(callRecord);
                // New calls are reported to callCallback first. Every call, new or not, then goes
                // to the general callback.
                if (is_new > 0)
                    callCallback.onSuccess(callRecord);
                callback.onContactChanged(callRecord, "from_get_calls");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return callRecords;
    }

    public CopyOnWriteArrayList<Account> getContacts(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        CopyOnWriteArrayList<Account> accounts = new CopyOnWriteArrayList<>();

        try {
            Cursor query = sqLiteDatabase.rawQuery("SELECT * FROM contacts", null);


            while (query.moveToNext()) {
                Account account = new AccountData();
                String phone_no = query.getString(query.getColumnIndex("phone"));
                String email_address = query.getString(query.getColumnIndex("eposta"));
                String screen_name = query.getString(query.getColumnIndex("screen_name"));
                String status = query.getString(query.getColumnIndex("status"));
                String contact_name = query.getString(query.getColumnIndex("contact_name"));

                account.setPhone(phone_no);
                account.setEmailAddress(email_address);
                account.setScreenName(screen_name);
                account.setContactName(contact_name);
                account.setStatus(status);

                // Display name falls back from contact name to screen name to e-mail address
                account.setDisplayName(contact_name != null ? contact_name : screen_name != null ? screen_name : email_address);

                accounts.add(account);
                callback.onSessionChanged(account, "from_get_contacts");
            }
            query.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getContacts ERROR " + e.getMessage());
        }
        return accounts;
    }

    /**
     * LIMIT 1 means at most one item is built. Returns null when no conversation has this id.
     */
    public GroupItem getConversation(SQLiteDatabase sqLiteDatabase, String cid) {
        GroupItem groupItem = null;
        try {
            // Columns are read by position below, so this select list must keep its order. The
            // badge value drives both isNew and the unread count, and gelengiden becomes the
            // priority.
            Cursor query = sqLiteDatabase.rawQuery("SELECT conversations_id, mid, cid, gid, d0, message, message_type, badge, status, gelengiden FROM conversations WHERE conversations_id = ? LIMIT 1", new String[]{cid});

            while (query.moveToNext()) {
                groupItem = new GroupItem();
                Account account = AppManager.getInstance().getLoggedUser();
                String conversations_id = query.getString(0);
                String mid = query.getString(1);
                String cid_result = query.getString(2);
                String gid = query.getString(3);
                Long d0 = query.getLong(4);
                String message = query.getString(5);
                String message_type = query.getString(6);
                int is_new_int = query.getInt(7);
                long status = query.getLong(8);
                int priority_int = query.getInt(9);

                boolean isNew = is_new_int > 0;

                if (StringUtils.isNotEmpty(gid)) {
                    ChatUserInfo chatUserInfo = getGroupByGid(sqLiteDatabase, gid);
                    // Group conversations look up their settings by gid, direct ones by the cid
                    // column.
                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, gid);

                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setChannelType("group");
                    groupItem.setConversationId(conversations_id);
                    groupItem.setTimestamp(d0);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipientFullname(chatUserInfo.getName());
                    groupItem.setContactId(chatUserInfo.getGroupId());
                    groupItem.setContactFullname(chatUserInfo.getName());
                    groupItem.setMessageType(message_type);
                    groupItem.setLastMessageText(message);
                    groupItem.setSourceId(cid_result);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority_int);
                    groupItem.setStatus(status);
                } else {
                    String senderFullName = null;
                    String screen_name = null;
                    String imageBase64 = null;

                    Account SenderAccount = AppManager.getInstance().getMessageSender().findPresenceHandler(cid_result);

                    if (SenderAccount != null) {
                        senderFullName = SenderAccount.getContactName();
                        screen_name = SenderAccount.getScreenName();
                        imageBase64 = SenderAccount.getProfilePictureBase64();
                    }

                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, cid_result);

                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setConversationId(conversations_id);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipient(account.getEmail());
                    groupItem.setRecipientFullname(account.getDisplayName());
                    groupItem.setSender(cid_result);
                    // Sender name falls back from contact name to screen name. Further down it
                    // falls back to the raw sender id.
                    groupItem.setSenderFullname(senderFullName != null ? senderFullName : screen_name);
                    groupItem.setTimestamp(d0);
                    groupItem.setChannelType("direct");
                    groupItem.setTitle(imageBase64);
                    groupItem.setPriority(priority_int);
                    groupItem.setMessageType(message_type);
                    groupItem.setSourceName(mid);
                    groupItem.setLastMessageText(message);
                    groupItem.setSourceId(cid_result);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setStatus(status);

                    // The recipient was set just above to the logged user's e-mail, so the contact
                    // becomes the other party, the sender.
                    if (groupItem.getRecipient().equals(account.getEmail())) {
                        groupItem.setContactId(groupItem.getSender());
                        groupItem.setContactFullname(groupItem.getSenderFullname());

                        String name = groupItem.getSenderFullname();

                        if (name == null)
                            name = groupItem.getSender();

                        groupItem.setSenderFullname(name);
                    } else {
                        groupItem.setContactId(groupItem.getRecipient());
                        groupItem.setContactFullname(groupItem.getRecipientFullname());
                    }
                }
            }
            query.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getConversations ERROR " + e.getMessage());
        }
        return groupItem;
    }

    /**
     * Rows arrive newest first by d0. Each row does its own group, settings and sender lookups.
     */
    public List<GroupItem> getConversations(SQLiteDatabase sqLiteDatabase, SettingsCallback callback) {
        List<GroupItem> groupItemList = new ArrayList<>();
        try {
            // Same columns and mapping as getConversation, here read by column name.
            Cursor query = sqLiteDatabase.rawQuery("SELECT conversations_id, mid, cid, gid, d0, message, message_type, badge, status, gelengiden FROM conversations ORDER BY d0 DESC", null);

            while (query.moveToNext()) {
                GroupItem groupItem = new GroupItem();
                Account account = AppManager.getInstance().getLoggedUser();
                String conversations_id = query.getString(query.getColumnIndex("conversations_id"));
                String mid = query.getString(query.getColumnIndex("mid"));
                String cid_result = query.getString(query.getColumnIndex("cid"));
                String gid = query.getString(query.getColumnIndex("gid"));
                Long d0 = query.getLong(query.getColumnIndex("d0"));
                String message = query.getString(query.getColumnIndex("message"));
                String message_type = query.getString(query.getColumnIndex("message_type"));
                int is_new_int = query.getInt(query.getColumnIndex("badge"));
                long status = query.getLong(query.getColumnIndex("status"));
                int priority_int = query.getInt(query.getColumnIndex("gelengiden"));

                boolean isNew = is_new_int > 0;

                if (StringUtils.isNotEmpty(gid)) {
                    ChatUserInfo chatUserInfo = getGroupByGid(sqLiteDatabase, gid);
                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, gid);

                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setChannelType("group");
                    groupItem.setConversationId(conversations_id);
                    groupItem.setTimestamp(d0);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setRecipientFullname(chatUserInfo.getName());
                    groupItem.setContactId(chatUserInfo.getGroupId());
                    groupItem.setContactFullname(chatUserInfo.getName());
                    groupItem.setMessageType(message_type);
                    groupItem.setLastMessageText(message);
                    groupItem.setSourceId(cid_result);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setSourceName(mid);
                    groupItem.setPriority(priority_int);
                    groupItem.setStatus(status);
                } else {
                    String senderFullName = null;
                    String screen_name = null;
                    String imageBase64 = null;

                    Account SenderAccount = AppManager.getInstance().getMessageSender().findPresenceHandler(cid_result);

                    if (SenderAccount != null) {
                        senderFullName = SenderAccount.getContactName();
                        screen_name = SenderAccount.getScreenName();
                        imageBase64 = SenderAccount.getProfilePictureBase64();
                    }

                    ChatSettings chatSettings = getChatSettingsByCid(sqLiteDatabase, cid_result);

                    if (chatSettings != null) {
                        groupItem.setSilent(chatSettings.getSilent());
                        groupItem.setStatusText(chatSettings.getTone());
                        groupItem.setCreatorId(chatSettings.getBlock());
                        groupItem.setCreatorName(chatSettings.getShowNotification());
                        groupItem.setLastReadTime(chatSettings.getPinDate());
                    }

                    groupItem.setConversationId(conversations_id);
                    groupItem.setIsNew(Boolean.valueOf(isNew));
                    groupItem.setLastMessageText(message);
                    groupItem.setRecipient(account.getEmail());
                    groupItem.setRecipientFullname(account.getDisplayName());
                    groupItem.setSender(cid_result);
                    groupItem.setSenderFullname(senderFullName != null ? senderFullName : screen_name);
                    groupItem.setTimestamp(d0);
                    groupItem.setChannelType("direct");
                    groupItem.setTitle(imageBase64);
                    groupItem.setPriority(priority_int);
                    groupItem.setMessageType(message_type);
                    groupItem.setSourceName(mid);
                    groupItem.setUnreadCount(is_new_int);
                    groupItem.setStatus(status);

                    if (groupItem.getRecipient().equals(account.getEmail())) {
                        groupItem.setContactId(groupItem.getSender());
                        groupItem.setContactFullname(groupItem.getSenderFullname());

                        String name = groupItem.getSenderFullname();

                        if (name == null)
                            name = groupItem.getSender();

                        groupItem.setSenderFullname(name);
                    } else {
                        groupItem.setContactId(groupItem.getRecipient());
                        groupItem.setContactFullname(groupItem.getRecipientFullname());
                    }
                }

                // Conversations are delivered through the callback only
                callback.onMessageChanged(groupItem, "deneme");
            }
            query.close();
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER getConversations ERROR " + e.getMessage());
        }
        return groupItemList;
    }

    public void deleteMessages(SQLiteDatabase sqLiteDatabase, String cid, boolean deleteStarred, Connection.ResultCallback callback) {
        try {
            // A group id matches on gid. Any other id matches on cid, limited to rows without a
            // gid, so that sender's messages inside groups are kept. Starred rows survive unless
            // deleteStarred is true.
            String where = isGroupId(cid)
                    ? (deleteStarred ? "gid = ?" : "gid = ? AND starred=0")
                    : (deleteStarred ? "cid = ? AND (gid IS NULL OR gid = '')" : "cid = ? AND (gid IS NULL OR gid = '') AND starred=0");
            // File ids must be read before the delete, because afterwards no message row points at
            // them. The list includes files of starred messages. These survive because
            // deleteOrphanFiles rechecks every id against the messages still present.
            ArrayList<String> fileIds = getFileIds(sqLiteDatabase, cid);
            Log.d("%%%", fileIds.size() + " Say\u0131s\u0131");

            // Message status and orphan files are cleaned only when at least one message was
            // deleted. Otherwise the callback gets an error and the constant "1" instead of the
            // cid.
            if (sqLiteDatabase.delete("messages", where, new String[]{cid}) > 0) {
                // The chat id is matched against the eposta column of message_status.
                deleteMessageStatus(sqLiteDatabase, cid);
                deleteOrphanFiles(sqLiteDatabase, fileIds);
                callback.onResult(null, cid);
            } else {
                callback.onResult(new Exception("no rows to delete"), "1");
            }
        } catch (Exception e) {
            callback.onResult(e, "1");
        }
    }

    /**
     * Unlike deleteMessages, this removes starred messages too. It reports success even when no
     * message row matched.
     */
    public void clearChat(SQLiteDatabase sqLiteDatabase, String cid, Connection.ResultCallback callback) {
        try {
            String where = isGroupId(cid) ? "gid = ?" : "cid = ? AND (gid IS NULL OR gid = '')";
            // Read before the delete for the same reason as in deleteMessages.
            ArrayList<String> fileIds = getFileIds(sqLiteDatabase, cid);
            Log.d("%%%", fileIds.size() + " Say\u0131s\u0131");

            sqLiteDatabase.delete("messages", where, new String[]{cid});
            removeChatRecords(sqLiteDatabase, cid);
            deleteOrphanFiles(sqLiteDatabase, fileIds);
            callback.onResult(null, cid);
        } catch (Exception e) {
            callback.onResult(e, "1");
        }
    }

    private int deleteMessageStatus(SQLiteDatabase sqLiteDatabase, String cid) {
        try {
            int countRemoved = sqLiteDatabase.delete("message_status", "eposta = ?", new String[]{cid});
            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER deleteMessageStatusByEPosta ERROR " + e.getMessage());
            return -1;
        }
    }

    // Removes file records that no remaining message refers to
    private void deleteOrphanFiles(SQLiteDatabase sqLiteDatabase, List<String> fileIds) {
        Log.d("@@@@@", fileIds.toString());
        for (int i = 0; i < fileIds.size(); i++) {
            int count = -999;
            // Each id has its own try, so a failure on one file does not stop the others from
            // being checked.
            try {
                Cursor queryNew = sqLiteDatabase.rawQuery("SELECT (file_id) FROM messages WHERE file_id = ? LIMIT 1", new String[]{fileIds.get(i)});

                if (queryNew.moveToFirst()) {
                    while (!queryNew.isAfterLast()) {
                        count = queryNew.getCount();
                        queryNew.moveToNext();
                    }
                }
                queryNew.close();
                if (count <= 0) {
                    int countRemoved = sqLiteDatabase.delete("files", "_id = ?", new String[]{fileIds.get(i)});
                    // files_details rows are removed only when a files row was actually deleted
                    // for the same id.
                    if (countRemoved > 0) {
                        sqLiteDatabase.delete("files_details", "file_id = ?", new String[]{fileIds.get(i)});
                    }
                }
                Log.d("%%%", fileIds.get(i) + "'y\u0131 sildim");
            } catch (Exception e) {
                Log.d("!!!", "DB HELPER deleteFileParts ERROR " + e.getMessage());
                Log.d("%%%", fileIds.get(i) + "'yi Silemedim \u00e7\u00fcnk\u00fc kullna\u0131l\u0131yor. " + e.getMessage());
            }
        }
    }

    /**
     * DISTINCT keeps each file id once, and null or empty ids are dropped. A query error yields an
     * empty or partial list rather than an exception.
     */
    private ArrayList<String> getFileIds(SQLiteDatabase sqLiteDatabase, String cid) {
        ArrayList<String> fileid = new ArrayList<>();
        String query = isGroupId(cid) ? "SELECT DISTINCT file_id FROM messages WHERE gid = ?" : "SELECT DISTINCT file_id FROM messages WHERE cid = ? AND (gid IS NULL OR gid = '')";
        try {
            Cursor result = sqLiteDatabase.rawQuery(query, new String[]{cid});

            if (result != null)
                if (result.getCount() > 0) {
                    while (result.moveToNext()) {
                        String file = result.getString(result.getColumnIndex("file_id"));
                        if (StringUtils.isNotEmpty(file))
                            fileid.add(file);
                    }
                }
            result.close();

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER findContactByEPosta ERROR " + e.getMessage());
        }
        return fileid;
    }

    /**
     * Returns 1 when the update ran and 0 on error, not a row count.
     */
    public int resetCallsIsNew(SQLiteDatabase sqLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("UPDATE calls SET is_new = 0");
            return 1;

        } catch (Exception e) {
            Log.d("!!!", "setCallsIsNewFalse UPDATE ERROR: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Returns the number of rows removed, or -1 on error.
     */
    public int deleteConversation(SQLiteDatabase sqLiteDatabase, String cid) {
        try {
            int countRemoved = sqLiteDatabase.delete("conversations", "conversations_id = ? ", new String[]{cid});

            return countRemoved;

        } catch (Exception e) {
            Log.d("!!!", "DB HELPER removeGroupByGid ERROR " + e.getMessage());
            return -1;
        }
    }

    /**
     * The badge is not touched here. Unread counts change only through resetBadgeCount or other
     * writers.
     */
    public int updateConversation(SQLiteDatabase sqLiteDatabase, GroupItem groupItem) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("mid", groupItem.getSourceName());
            contentValues.put("d0", groupItem.getTimestamp());
            contentValues.put("message", groupItem.getLastMessageText());
            contentValues.put("message_type", groupItem.getMessageType());
            contentValues.put("status", Long.valueOf(groupItem.getStatus()));
            contentValues.put("gelengiden", Integer.valueOf(groupItem.getPriority()));
            contentValues.put("cid", groupItem.getSourceId());

            result = sqLiteDatabase.update("conversations", contentValues, "conversations_id = ?", new String[]{groupItem.getConversationId()});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * messageId is matched against conversations_id.
     */
    public int updateConversationStatus(SQLiteDatabase sqLiteDatabase, String messageId, long status) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", Long.valueOf(status));

            result = sqLiteDatabase.update("conversations", contentValues, "conversations_id = ?", new String[]{messageId});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Clears the unread badge for one conversation. Returns rows changed, or -1 on error.
     */
    public int resetBadgeCount(SQLiteDatabase sqLiteDatabase, String messageId) {
        int result;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("badge", Integer.valueOf(0));

            result = sqLiteDatabase.update("conversations", contentValues, "conversations_id = ?", new String[]{messageId});
        } catch (Exception e) {
            Log.d("!!!", "DB HELPER updateThumbVideoAndImagePreview ERROR " + e.getMessage());
            result = -1;
        }
        return result;
    }

    /**
     * Matching mids are collected first. Then each one is updated by mid inside one transaction,
     * so the read-marks are committed together.
     */
    public void markMessagesRead(SQLiteDatabase sqLiteDatabase, String cid, Connection.ResultCallback callback) {
        String query = isGroupId(cid) ? "SELECT mid FROM messages WHERE gid = ? AND is_new = 1" : "SELECT mid FROM messages WHERE cid = ? AND (gid IS NULL OR gid = '') AND is_new = 1";
        int updateCount = 0;
        Cursor result = null;

        try {
            result = sqLiteDatabase.rawQuery(query, new String[]{cid});
            ArrayList<String> mids = new ArrayList<>();

            while (result.moveToNext()) {
                mids.add(result.getString(0));
            }

            sqLiteDatabase.beginTransaction();
            ContentValues contentValues = new ContentValues();
            contentValues.put("is_new", Integer.valueOf(0));

            for (String mid : mids) {
                // The update matches on mid alone, so every messages row with that mid is cleared,
                // whatever its cid or gid.
                updateCount += sqLiteDatabase.update("messages", contentValues, "mid = ?", new String[]{mid});
            }

            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();

            Log.d("!!!", "updated rows: " + updateCount);

            // Success passes the list of updated mids. Zero updates is turned into an error, and
            // the callback then receives the cid instead.
            if (updateCount > 0)
                callback.onResult(null, mids);
            else
                throw new Exception("no rows to update");

            result.close();
        } catch (Exception e) {
            callback.onResult(e, cid);

            if (result != null)
                result.close();
        }
    }

    /**
     * Writes rows to fileupdownload with status "0". A null filePart means write placeholders for
     * all parts. Otherwise one row holding the given bytes is written.
     */
    public boolean writeFileParts(SQLiteDatabase sqLiteDatabase, int fileParts, String ext, String fileid, String filePart, byte[] file) {
        ContentValues contentValues = new ContentValues();
        // Without a given part path, an empty placeholder row is written for every part
        if (filePart == null) {
            // With fileParts of 0 or less, nothing is inserted and the method still returns true.
            for (int index = 0; index < fileParts; ++index) {
                try {
                    // Parts are numbered from 1. For example, fileid "abc", ext "jpg" and 3 parts
                    // give "abc:_1_.jpg", "abc:_2_.jpg" and "abc:_3_.jpg".
                    filePart = fileid + ":_" + (index + 1) + "_." + ext;
                    // The same ContentValues is reused; each pass overwrites every key before the
                    // insert.
                    contentValues.put("mid", fileid);
                    contentValues.put("midpath", filePart);
                    contentValues.put("file", "");
                    contentValues.put("type", ext);
                    contentValues.put("status", "0");
                    sqLiteDatabase.insert("fileupdownload", null, contentValues);
                } catch (Exception e) {
                    Log.d("!!!", "DB HELPER writeFileAllParts ERROR " + e.getMessage());
                    // Stops at the first failing part. Rows already inserted for earlier parts
                    // remain.
                    return false;
                }
            }
        } else {
            try {
                contentValues.put("mid", fileid);
                contentValues.put("midpath", filePart);
                contentValues.put("file", file);
                contentValues.put("type", ext);
                contentValues.put("status", "0");
                sqLiteDatabase.insert("fileupdownload", null, contentValues);
            } catch (Exception e) {
                Log.d("!!!", "DB HELPER writeFileAllParts ERROR " + e.getMessage());
                return false;
            }
        }
        return true;
    }
}
