/*
 * Keeps the in-memory list of chat groups and carries out group administration: creating groups,
 * adding and removing members, granting and revoking the admin role, and leaving. The create,
 * member, role and leave actions post a form with the account's credentials to apiUrl. On a reply
 * whose JSON "status" is accepted, they change the cached ChatGroup, tell listeners or a callback,
 * and mostly announce the change to the group through the chat manager's conversation handler. The
 * matching incoming handlers apply the same change when another member's announcement arrives.
 * They then refresh the conversation-list item, store a system Message in the SQLCipher database
 * opened with the account password, and insert that message into the group's open conversation if
 * there is one. A group's public and private keys are held in its topic and display name fields,
 * as traced through createGroupModel.
 */
package app.chat;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.melvarex.dev.ui.chat_groups.activities.NewGroupActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.security.SecureRandom;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupManager {
    /**
     * Observers told of group changes through onGroupUpdated(group, null). Duplicates are allowed,
     * so a listener added twice is called twice, and getGroupsListeners hands out this same list.
     */
    private List<GroupUpdateListener> groupsListeners = new ArrayList<>();

    /**
     * Endpoint for every sendPost in this class, read from Config when the instance is
     * constructed.
     */
    final String apiUrl = Config.getInstance().getLabel();

    /**
     * Used as the creator of groups built locally in createGroup.
     */
    private String username;
    /**
     * Supplies the request credentials: its email address is sent as eposta, its first name as
     * clientid and its last name as token. Its password opens the encrypted database in most
     * methods here.
     */
    private User account;

    /**
     * Created lazily by getListener and then reused.
     */
    private SettingsCallback listener;
    /**
     * Connection built for the account in the constructor. getListener registers the group
     * callback on it and asks it to load presence.
     */
    private Connection requestSender;
    /**
     * Cached groups in insertion order. updateGroup keys them by group id, and getGroups returns
     * this same list, so changes a caller makes to it show up here.
     */
    private List<ChatGroup> groups = new ArrayList<>();

    /**
     * Stores the identity fields and creates the connection through ConnectionFactory for the
     * given context and account. The group list starts empty until updateGroup fills it.
     */
    public GroupManager(String apiUrl, String userId, String username, User account, Context context) {
        this.username = username;
        this.account = account;
        requestSender = ConnectionFactory.getInstance(context).createManager(context, account);
    }

    /**
     * Returns the settings callback registered on the connection, creating it on the first call.
     * loadPresence is requested on every call, including when the cached callback is returned.
     */
    public SettingsCallback getListener() {
        if (this.listener == null) {
            // What gets stored and returned is setConversation's return value, not the anonymous
            // instance itself.
            this.listener = this.requestSender.setConversation(new SettingsCallback() {
                @Override
                public void onGroupChanged(ChatGroup group, String event) {
                    super.onGroupChanged(group, event);

                    // Runs the base behaviour first, then merges the changed group into the cache.
                    // groupsListeners are not notified on this path.
                    updateGroup(group);
                }
            });
        }

        this.requestSender.loadPresence();
        return this.listener;
    }

    public List<ChatGroup> getGroups() {
        return groups;
    }

    /**
     * Upserts by group id. The first cached group with the same id is replaced in place, keeping
     * its position; otherwise the group is appended. For example, with [A, B] cached, an updated B
     * lands at index 1 and a new C at index 2. Cached ids must be non-null because equals is
     * called on them. Callers notify listeners themselves.
     */
    public void updateGroup(ChatGroup group) {

        int index = -1;
        for (ChatGroup g: groups) {
            if (g.getGroupId().equals(group.getGroupId())) {
                index = groups.indexOf(g);
                break;
            }
        }
        if (index != -1) {
            groups.set(index, group);
        } else {
            groups.add(group);
        }
    }

    public List<GroupUpdateListener> getGroupsListeners() {
        return this.groupsListeners;
    }

    /**
     * Duplicates are kept. listener must be non-null because the log line calls hashCode on it.
     */
    public void addGroupsListener(GroupUpdateListener listener) {
        Log.v("CHAT_GROUPS", "  addGroupsListener called");
        this.groupsListeners.add(listener);
        Log.i("CHAT_GROUPS", "  chatGroupsListener with hashCode: " + listener.hashCode() + " added");
    }

    /**
     * ArrayList.remove drops only the first occurrence, so a listener added twice stays registered
     * once. A non-null listener is needed for the log line.
     */
    public void removeGroupsListener(GroupUpdateListener listener) {
        Log.v("CHAT_GROUPS", "  removeGroupsListener called");
        if (this.groupsListeners != null) {
            this.groupsListeners.remove(listener);
        }
        Log.i("CHAT_GROUPS", "  chatGroupsListener with hashCode: " + listener.hashCode() + " removed");
    }

    /**
     * Matches by ChatGroup.equals rather than by group id as updateGroup does. No listener is
     * notified.
     */
    public void removeGroup(ChatGroup group) {
        groups.remove(group);
    }

    /**
     * Linear scan by group id that returns the first match, or null when the id is not cached. The
     * role and membership methods below use the result without a null check, so they need the
     * group to be cached.
     */
    public ChatGroup getGroup(String groupId) {

        for (ChatGroup g: groups) {
            if (g.getGroupId().equals(groupId)) {
                return g;
            }
        }
        return null;
    }

    /**
     * Demotes member to plain member. If the member's email address is not among the admin
     * contacts, it returns without sending anything and without calling back. Otherwise it posts
     * member_update_role with role "member". Only a "200" reply changes the group, notifies
     * listeners and sends a "removeadmin" announcement to the group. callback only ever gets
     * onMessageDelivered(null, null), when that announcement is delivered.
     */
    public void removeAdmin(Context context, String groupId, User member, MessageListener callback) {
        ChatGroup group = getGroup(groupId);
        int index = groups.indexOf(group);
        List<String> adminEmails = new ArrayList<>();
        // Admin addresses are compared with getEmailAddress, while the role update, the form and
        // the announcement use getEmail.
        for(User admin: group.getAdminContacts()) {
            adminEmails.add(admin.getEmailAddress());
        }

        if (!adminEmails.contains(member.getEmailAddress())) return;

        // The response callback is built before the post and captures group, member, context and
        // callback for use when the reply arrives.
        HttpClient httpClient = new HttpClient(context);
        ResponseCallback callbackResponse = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!", "SET_ONLINE_SUCCESS " + response);
                // Any exception while parsing or handling the reply, such as a missing "status"
                // key, ends this handler with no change, toast or callback.
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String satusCode = jsonObject.getString("status");
                    Log.d("!!!!!", "satusCode: " + satusCode);
                    if (satusCode.equals("200")) {


                        // The cached group object is changed in place, and updateGroup writes it
                        // back at its own position.
                        group.addMember(member.getEmail(), "member");
                        updateGroup(group);
                        if (groupsListeners != null) {
                            for (GroupUpdateListener listener: groupsListeners) {
                                listener.onGroupUpdated(group, null);
                            }
                        }


                        // Packs the group into a UserAccount. The group id goes into the email,
                        // email address and display name; the public key (topic) goes into alias
                        // and the private key (display name) into occupation. The conversation
                        // handler for that account sends the announcement.
                        User subscriberAccount = new UserAccount();
                        subscriberAccount.setEmail(group.getGroupId());
                        subscriberAccount.setEmailAddress(group.getGroupId());
                        subscriberAccount.setDisplayName(group.getGroupId());
                        subscriberAccount.setAlias(group.getTopic());
                        subscriberAccount.setOccupation(group.getDisplayName());
                        Map<String, Object> extra = new HashMap<>();
                        // The announcement's content is the demoted member's email, and extra
                        // stays empty.
                        ChatManager.getInstance().getConversationHandler(subscriberAccount).sendGroupMessage(subscriberAccount, "removeadmin", member.getEmail(), "group", extra, new MessageListener() {
                            @Override
                            public void onMessageError(Message message, ChatException messageStatus) {
                                // On a send error the message is still shown in the group's open
                                // conversation, if any, and the conversation-list item is rebuilt
                                // from it.
                                ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
                                if (conversation != null) {
                                    conversation.getMessageListener().insertMessage(message, "from_add_admin_privilege");
                                }

                                // The item is used without a null check, so the group needs a list
                                // item. Its source name, source id and last text come from the
                                // message's id, location and mime type.
                                Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(group.getGroupId());
                                groupItem.setMessageType("removeadmin");
                                groupItem.setSourceName(message.getId());
                                groupItem.setSourceId(message.getLocation());
                                groupItem.setLastMessageText(message.getMimeType());
                                groupItem.setTimestamp(message.getTimestamp());
                                ChatManager.getInstance().getGroupHandler().updateGroupItem(groupItem);
                            }

                            @Override
                            public void onMessageDelivered(Message message, ChatException messageStatus) {
                                // The caller learns only that delivery happened; no message or
                                // status is passed on.
                                callback.onMessageDelivered(null, null);
                            }

                            @Override
                            public void onMessageRead(Message message, ChatException messageStatus) {
                            }
                        });


                    } else {
                        // Any other status shows the server's "reason" text as a long toast. A
                        // reply without "reason" throws and is caught below.
                        String reason = jsonObject.getString("reason");
                        Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
                    }



                } catch (Exception e) {

                }


            }

            @Override
            public void onError(Exception e) {

            }
        };


        // Request form: the acting account's credentials, the group id, the member's email as to,
        // and the target role.
        Map<String, String> params = new HashMap<>();
        params.put("task", "member_update_role");
        params.put("eposta", this.account.getEmailAddress());
        params.put("clientid", this.account.getFirstName());
        params.put("token", this.account.getLastName());
        params.put("groupid", groupId);
        params.put("to", member.getEmail());
        params.put("role", "member");
        httpClient.sendPost(callbackResponse, apiUrl, params);
    }

    /**
     * Applies a role downgrade announced by owner. member is set to "member", listeners are told,
     * the list item is refreshed, and a "removeadmin" system message from owner is stored and
     * shown. timestamp must parse as a decimal long; otherwise Long.valueOf throws after the group
     * and listeners have already been changed.
     */
    public void onRemoveAdminReceived(Context context, String groupId, String member, String owner, String timestamp) {

        ChatGroup group = getGroup(groupId);
        int index = groups.indexOf(group);
        group.addMember(member, "member");
        updateGroup(group);
        if (groupsListeners != null) {
            for (GroupUpdateListener listener: groupsListeners) {
                listener.onGroupUpdated(group, null);
            }
        }

        // Read before the counters are set. The item counts as read only when this group's
        // conversation is the one currently open.
        String currentConversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();

        Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(groupId);
        groupItem.setSourceId(owner);
        groupItem.setLastMessageText(member);
        groupItem.setMessageType("removeadmin");

        groupItem.setTimestamp(Long.valueOf(timestamp));
        boolean isNew = true;

        // If the conversation is open, unread resets to 0 and the stored message is marked read.
        // Otherwise the count grows by one (for example 2 becomes 3) and the message is stored
        // unread.
        if (currentConversationId != null && currentConversationId.equals(groupId)) {
            groupItem.setIsNew(false);
            groupItem.setUnreadCount(0);
            isNew = false;
        } else {
            groupItem.setIsNew(true);
            groupItem.setUnreadCount(groupItem.getUnreadCount() + 1);
        }
        // The refreshed item reaches the conversations listener through onMessageDeleted with a
        // source tag, before the message is written.
        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_imcoming_remove_admin_message");

        // createGroupMessage puts member in the mime type and groupId in the location, with owner
        // as sender and this account's email as recipient.
        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        Message message = createGroupMessage(account.getEmail(), owner, groupId, timestamp, member, "removeadmin", isNew);
        long messageId = ChatDatabase.getInstance(context).addMessage(database, message);
        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
        if (conversation != null) {
            // The local id from addMessage and owner as conversation id are set after the database
            // write, on the copy handed to the open conversation.
            message.setLocalId(Long.valueOf(messageId));
            message.setConversationId(owner);
            conversation.getMessageListener().insertMessage(message, "from_imcoming_remove_admin_message");
        }
    }

    /**
     * Mirrors onRemoveAdminReceived with role "admin" and message type "addadmin". The same unread
     * rule, call order and timestamp requirement apply.
     */
    public void onAddAdminReceived(Context context, String groupId, String member, String owner, String timestamp) {

        ChatGroup group = getGroup(groupId);
        int index = groups.indexOf(group);
        group.addMember(member, "admin");
        updateGroup(group);
        if (groupsListeners != null) {
            for (GroupUpdateListener listener: groupsListeners) {
                listener.onGroupUpdated(group, null);
            }
        }

        String currentConversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();

        Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(groupId);
        groupItem.setSourceId(owner);
        groupItem.setLastMessageText(member);
        groupItem.setMessageType("addadmin");

        groupItem.setTimestamp(Long.valueOf(timestamp));
        boolean isNew = true;

        if (currentConversationId != null && currentConversationId.equals(groupId)) {
            groupItem.setIsNew(false);
            groupItem.setUnreadCount(0);
            isNew = false;
        } else {
            groupItem.setIsNew(true);
            groupItem.setUnreadCount(groupItem.getUnreadCount() + 1);
        }
        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_imcoming_add_admin_message");

        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        Message message = createGroupMessage(account.getEmail(), owner, groupId, timestamp, member, "addadmin", isNew);
        long messageId = ChatDatabase.getInstance(context).addMessage(database, message);
        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
        if (conversation != null) {
            message.setLocalId(Long.valueOf(messageId));
            message.setConversationId(owner);
            conversation.getMessageListener().insertMessage(message, "from_imcoming_add_admin_message");
        }
    }

    /**
     * Promotes member to admin. If the member's email address is already among the admin contacts,
     * it returns without sending anything. Otherwise it posts member_update_role with role
     * "admin". On "200" it sets the role locally, notifies listeners and sends an "addadmin"
     * announcement; callback.onMessageDelivered(null, null) fires when that announcement is
     * delivered.
     */
    public void addAdmin(Context context, String groupId, User member, MessageListener callback) {
        ChatGroup group = getGroup(groupId);
        int index = groups.indexOf(group);
        List<String> adminEmails = new ArrayList<>();
        for(User admin: group.getAdminContacts()) {
            adminEmails.add(admin.getEmailAddress());
        }

        if (adminEmails.contains(member.getEmailAddress())) return;

        HttpClient httpClient = new HttpClient(context);
        ResponseCallback callbackResponse = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!", "SET_ONLINE_SUCCESS " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String satusCode = jsonObject.getString("status");
                    Log.d("!!!!!", "satusCode: " + satusCode);
                    if (satusCode.equals("200")) {

                        group.addMember(member.getEmail(), "admin");
                        updateGroup(group);
                        if (groupsListeners != null) {
                            for (GroupUpdateListener listener: groupsListeners) {
                                listener.onGroupUpdated(group, null);
                            }
                        }


                        // Same group-as-account packing as in removeAdmin: ids in the address
                        // fields, the public key in alias and the private key in occupation.
                        User subscriberAccount = new UserAccount();
                        subscriberAccount.setEmail(group.getGroupId());
                        subscriberAccount.setEmailAddress(group.getGroupId());
                        subscriberAccount.setDisplayName(group.getGroupId());
                        subscriberAccount.setAlias(group.getTopic());
                        subscriberAccount.setOccupation(group.getDisplayName());
                        Map<String, Object> extra = new HashMap<>();
                        ChatManager.getInstance().getConversationHandler(subscriberAccount).sendGroupMessage(subscriberAccount, "addadmin", member.getEmail(), "group", extra, new MessageListener() {
                            @Override
                            public void onMessageError(Message message, ChatException messageStatus) {
                                // On a send error the message goes into the open conversation and
                                // the list item is refreshed from it, as in removeAdmin.
                                ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
                                if (conversation != null) {
                                    conversation.getMessageListener().insertMessage(message, "from_add_admin_privilege");
                                }


                                Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(group.getGroupId());
                                groupItem.setMessageType("addadmin");
                                groupItem.setSourceName(message.getId());
                                groupItem.setSourceId(message.getLocation());
                                groupItem.setLastMessageText(message.getMimeType());
                                groupItem.setTimestamp(message.getTimestamp());
                                ChatManager.getInstance().getGroupHandler().updateGroupItem(groupItem);
                            }

                            @Override
                            public void onMessageDelivered(Message message, ChatException messageStatus) {
                                callback.onMessageDelivered(null, null);
                            }

                            @Override
                            public void onMessageRead(Message message, ChatException messageStatus) {
                            }
                        });


                    } else {
                        String reason = jsonObject.getString("reason");
                        Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
                    }



                } catch (Exception e) {

                }


            }

            @Override
            public void onError(Exception e) {

            }
        };


        // Same form as removeAdmin except that the role is "admin".
        Map<String, String> params = new HashMap<>();
        params.put("task", "member_update_role");
        params.put("eposta", this.account.getEmailAddress());
        params.put("clientid", this.account.getFirstName());
        params.put("token", this.account.getLastName());
        params.put("groupid", groupId);
        params.put("to", member.getEmail());
        params.put("role", "admin");
        httpClient.sendPost(callbackResponse, apiUrl, params);
    }

    /**
     * Handles another member's announcement that they left. They are dropped from the cached
     * group's members, listeners are told, the list item gets type "deletemyself", and a system
     * message is stored and shown. The item's source id is not set here, and the stored message
     * carries msgId from the announcement in place of the random id from createGroupMessage.
     */
    public void onDeleteMyselfReceived(Context context, String groupId, String member, String owner, String timestamp, String msgId) {
        ChatGroup group = getGroup(groupId);
        // Removes member from what getMembers returns; updateGroup is not called in this handler.
        group.getMembers().remove(member);
        if (groupsListeners != null) {
            for (GroupUpdateListener listener: groupsListeners) {
                listener.onGroupUpdated(group, null);
            }
        }

        // The database is opened before the unread decision, but the write happens only after the
        // list item is refreshed.
        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        String currentConversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();

        Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(groupId);
        groupItem.setLastMessageText(member);
        groupItem.setMessageType("deletemyself");
        groupItem.setTimestamp(Long.valueOf(timestamp));
        boolean isNew = true;

        if (currentConversationId != null && currentConversationId.equals(groupId)) {
            groupItem.setIsNew(false);
            groupItem.setUnreadCount(0);
            isNew = false;
        } else {
            groupItem.setIsNew(true);
            groupItem.setUnreadCount(groupItem.getUnreadCount() + 1);
        }
        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_imcoming_delete_myself_message");


        Message message = createGroupMessage(account.getEmail(), owner, groupId, timestamp, member, "deletemyself", isNew);
        // Overrides the generated id so the stored message carries the announcement's id.
        message.setId(msgId);
        Long messageId = ChatDatabase.getInstance(context).addMessage(database, message);
        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
        if (conversation != null) {
            message.setLocalId(messageId);
            conversation.getMessageListener().insertMessage(message, "from_imcoming_delete_myself_message");
        }
    }

    /**
     * Handles a member being removed by owner. The cache, list item and unread state are updated
     * as in the other handlers. When the removed member is the logged-in user, the group's stored
     * keys are cleared and the cached key fields are set to null. Listeners hear of the change
     * only after the system message is stored.
     */
    public void onDeleteMemberReceived(Context context, String groupId, String member, String owner, String timestamp) {
        ChatGroup group = getGroup(groupId);
        int index = groups.indexOf(group);
        group.getMembers().remove(member);

        String currentConversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();

        Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(groupId);
        groupItem.setMessageType("deletemember");
        groupItem.setSourceId(owner);
        groupItem.setLastMessageText(member);
        groupItem.setTimestamp(Long.valueOf(timestamp));
        boolean isNew = true;

        if (currentConversationId != null && currentConversationId.equals(groupId)) {
            groupItem.setIsNew(false);
            groupItem.setUnreadCount(0);
            isNew = false;
        } else {
            groupItem.setIsNew(true);
            groupItem.setUnreadCount(groupItem.getUnreadCount() + 1);
        }
        ChatManager.getInstance().getGroupHandler().getConversationsListener().onMessageDeleted(groupItem, "from_imcoming_delete_member_message");

        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
        // The self check uses the logged-in user from ChatManager and its getEmail value.
        if (member.equals(ChatManager.getInstance().getLoggedUser().getEmail())) {
            ChatDatabase.getInstance(context).clearGroupKeys(database, group);
            // With topic and display name nulled, the cached group no longer holds either key.
            group.setTopic(null);
            group.setDisplayName(null);
        }

        Message message = createGroupMessage(account.getEmail(), owner, groupId, timestamp, member, "deletemember", isNew);
        Long messageId = ChatDatabase.getInstance(context).addMessage(database, message);
        if (groupsListeners != null) {
            for (GroupUpdateListener listener: groupsListeners) {
                listener.onGroupUpdated(group, null);
            }
        }
        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
        if (conversation != null) {
            message.setLocalId(messageId);
            message.setConversationId(owner);
            conversation.getMessageListener().insertMessage(message, "from_imcoming_delete_member_message");
        }
    }


    /**
     * Leaves the group on behalf of member by posting delete_group with the member's email as to;
     * a status of "200" or "63" counts as success. On success it clears the group's keys from the
     * database and stores a read "deletemyself" message with the member's email as sender and
     * content. It then nulls the cached key fields, removes the group from the message factory,
     * tells listeners, shows the message in an open conversation and updates the list item. No
     * announcement is sent to the group.
     */
    public void deleteMyself(Context context, String groupId, User member, MessageListener callback) {

        ChatGroup group = getGroup(groupId);
        int index = groups.indexOf(group);


        HttpClient httpClient = new HttpClient(context);
        ResponseCallback callbackResponse = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!", "SET_ONLINE_SUCCESS " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String satusCode = jsonObject.getString("status");
                    Log.d("!!!!!", "satusCode: " + satusCode);
                    if (satusCode.equals("200") || satusCode.equals("63") ) {
                        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());
                        ChatDatabase.getInstance(context).clearGroupKeys(database, group);

                        // Clock supplies the message time as a decimal string, which
                        // createGroupMessage parses back into a long.
                        String timestamp = String.valueOf(Clock.currentTimeMillis());
                        Message message = createGroupMessage(account.getEmail(), member.getEmail(), groupId, timestamp, member.getEmail(), "deletemyself", false);
                        // Size is 1 here, whereas createGroupMessage gives 0 to the other system
                        // messages in this class.
                        message.setSize(1);
                        Long messageId = ChatDatabase.getInstance(context).addMessage(database, message);

                        // The key fields are nulled before listeners run, so listeners see the
                        // group without its key pair.
                        group.setTopic(null);
                        group.setDisplayName(null);
                        ChatManager.getInstance().getMessageFactory().removeGroup(group);
                        if (groupsListeners != null) {
                            for (GroupUpdateListener listener: groupsListeners) {
                                listener.onGroupUpdated(group, null);
                            }
                        }

                        ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
                        if (conversation != null) {
                            message.setLocalId(messageId);
                            conversation.getMessageListener().insertMessage(message, "from_remove_myself");
                        }


                        // The list item is updated last, with the leaving member's email as its
                        // text.
                        Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(group.getGroupId());
                        groupItem.setMessageType("deletemyself");
                        groupItem.setLastMessageText(member.getEmail());
                        groupItem.setTimestamp(Long.valueOf(System.currentTimeMillis()));
                        ChatManager.getInstance().getGroupHandler().updateGroupItem(groupItem);


                    } else {
                        String reason = jsonObject.getString("reason");
                        Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception e) {

            }
        };


        Map<String, String> params = new HashMap<>();
        params.put("task", "delete_group");
        params.put("eposta", account.getEmailAddress());
        params.put("clientid", account.getFirstName());
        params.put("token", account.getLastName());
        params.put("to", member.getEmail());
        params.put("groupid", groupId);
        httpClient.sendPost(callbackResponse, apiUrl, params);
    }

    /**
     * Removes another member from the group. It builds the same delete_group form as deleteMyself,
     * but only status "200" counts as success. On success the member is dropped locally, listeners
     * are told, and a "deletemember" announcement goes to the group. A separate direct message,
     * with the group id in extra, goes to the removed member.
     */
    public void deleteMember(Context context, String groupId, User member, MessageListener callback) {

        ChatGroup group = getGroup(groupId);
        int index = groups.indexOf(group);


        HttpClient httpClient = new HttpClient(context);
        ResponseCallback callbackResponse = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!", "SET_ONLINE_SUCCESS " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String satusCode = jsonObject.getString("status");
                    Log.d("!!!!!", "satusCode: " + satusCode);
                    if (satusCode.equals("200")) {

                        group.getMembers().remove(member.getEmail());
                        if (groupsListeners != null) {
                            for (GroupUpdateListener listener: groupsListeners) {
                                listener.onGroupUpdated(group, null);
                            }
                        }


                        User subscriberAccount = new UserAccount();
                        subscriberAccount.setEmail(group.getGroupId());
                        subscriberAccount.setEmailAddress(group.getGroupId());
                        subscriberAccount.setDisplayName(group.getGroupId());
                        subscriberAccount.setAlias(group.getTopic());
                        subscriberAccount.setOccupation(group.getDisplayName());
                        // The member's email is both the announcement content and the address
                        // looked up for the direct message.
                        String mime_type = member.getEmail();
                        Map<String, Object> extra = new HashMap<>();
                        ChatManager.getInstance().getConversationHandler(subscriberAccount).sendGroupMessage(subscriberAccount, "deletemember", mime_type, "group", extra, new MessageListener() {
                            @Override
                            public void onMessageError(Message message, ChatException messageStatus) {

                            }

                            @Override
                            public void onMessageDelivered(Message message, ChatException messageStatus) {
                                // On delivery, both callback and the group's open conversation
                                // hear about the announcement.
                                callback.onMessageDelivered(null, null);

                                ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
                                if (conversation != null) {
                                    conversation.getMessageListener().insertMessage(message, "denemeeeee");
                                }
                            }

                            @Override
                            public void onMessageRead(Message message, ChatException messageStatus) {
                            }
                        });



                        // Looks up the removed member's public profile so the direct message
                        // carries their alias. contacts[0] is read directly, so at least one
                        // result is expected.
                        ChatManager.getInstance().fetchAllPublicUsers(context, new String[]{mime_type}, new ChatManager.RecipientsCallback() {
                            @Override
                            public void onSuccess(User[] contacts) {
                                Map<String, Object> extra = new HashMap<>();
                                extra.put("groupid", groupId);
                                member.setAlias(contacts[0].getAlias());
                                // Direct send to the removed member, with groupid in extra. Only
                                // when this send fails is the list item updated, rebuilt from the
                                // message.
                                ChatManager.getInstance().sendGroupMessage(member, mime_type, "direct", extra, new MessageListener() {
                                    @Override
                                    public void onMessageError(Message message, ChatException messageStatus) {
                                        Conversation groupItem = ChatManager.getInstance().getGroupHandler().getGroupItem(group.getGroupId());
                                        groupItem.setMessageType("deletemember");
                                        groupItem.setSourceName(message.getId());
                                        groupItem.setSourceId(message.getLocation());
                                        groupItem.setLastMessageText(message.getMimeType());
                                        groupItem.setTimestamp(message.getTimestamp());
                                        ChatManager.getInstance().getGroupHandler().updateGroupItem(groupItem);
                                    }

                                    @Override
                                    public void onMessageDelivered(Message message, ChatException messageStatus) {

                                    }

                                    @Override
                                    public void onMessageRead(Message message, ChatException messageStatus) {

                                    }
                                });
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });

                    } else {
                        String reason = jsonObject.getString("reason");
                        Toast.makeText(context, reason, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Exception e) {

            }
        };



        Map<String, String> params = new HashMap<>();
        params.put("task", "delete_group");
        params.put("eposta", this.account.getEmailAddress());
        params.put("clientid", this.account.getFirstName());
        params.put("token", this.account.getLastName());
        params.put("to", member.getEmail());
        params.put("groupid", groupId);
        httpClient.sendPost(callbackResponse, apiUrl, params);

    }

    /**
     * Adds the requested addresses to the group. callback.onMessageError(null, null) is called
     * before the request is sent. After a "200" reply, the send task's onMessageReady passes the
     * message to callback.onMessageError(message, null) and onUsers calls onMessageDelivered(null,
     * null). onMessageDelivered(null, null) also arrives on a transport error or any exception
     * while handling the reply. Statuses 59 and 60 only show a fixed toast, and other statuses do
     * nothing.
     */
    public void addMembers(Context context, String groupId, Map<String, String> members, MessageListener callback) {

        callback.onMessageError(null, null);
        ChatGroup group = getGroup(groupId);


        HttpClient httpClient = new HttpClient(context);
        ResponseCallback callbackResponse = new ResponseCallback<String>() {
            @Override
            public void onSuccess(String response) {
                Log.d("!!!", "SET_ONLINE_SUCCESS " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String satusCode = jsonObject.getString("status");
                    Log.d("!!!!!", "satusCode: " + satusCode);
                    if (satusCode.equals("200")) {

                        // The server's "data" array lists the addresses; those, not the requested
                        // map, are added locally and announced.
                        JSONArray data = jsonObject.getJSONArray("data");

                        String[] recipients = new String[data.length()];


                        for (int i=0; i<data.length(); i++) {
                            recipients[i] = data.getString(i);
                            Log.d("!!!!!", "data: " + recipients[i]);
                        }

                        // Every returned address gets the role "member". For example, data
                        // ["a","b"] gives {a=member, b=member}.
                        Map<String, String> membersFinal = toMemberMap(recipients);
                        Log.d("!!!", membersFinal.toString());

                        String[] keys = Crypto.ecdh.generate();
                        try {
                            if (keys.length != 2) {
                                throw new Exception("ECDH pair size must be 2");
                            }
                        } catch (Exception e) {
                            Log.d("!!!", e.getMessage());
                        }
                        // The group's public and private keys, kept in topic and display name, are
                        // captured for the announcement account and for the send task to the new
                        // members.
                        String sourceId = group.getTopic();
                        String sourceName = group.getDisplayName();


                        for (String mime_type: recipients) {
                            // Each returned address is added as member before updateGroup writes
                            // the group back.
                            group.addMember(mime_type, "member");
                        }
                        updateGroup(group);
                        User subscriberAccount = new UserAccount();
                        subscriberAccount.setEmail(group.getGroupId());
                        subscriberAccount.setEmailAddress(group.getGroupId());
                        subscriberAccount.setDisplayName(group.getGroupId());
                        subscriberAccount.setAlias(sourceId);
                        subscriberAccount.setOccupation(sourceName);



                        Map<String, Object> extra = new HashMap<>();
                        // The announcement content is the JSON that keysToJson builds from the
                        // returned member map.
                        String mime_type = StringUtils.keysToJson(membersFinal);


                        ChatManager.getInstance().getConversationHandler(subscriberAccount).sendGroupMessage(subscriberAccount, "addmembermessage", mime_type, "group", extra, new MessageListener() {
                            @Override
                            public void onMessageError(Message message, ChatException messageStatus) {

                            }

                            @Override
                            public void onMessageDelivered(Message message, ChatException messageStatus) {

                            }

                            @Override
                            public void onMessageRead(Message message, ChatException messageStatus) {

                            }
                        });


                        // The new members are looked up and sent an "addmember" message through
                        // SendTask, with both group keys in extra under group_public and
                        // group_private.
                        ChatManager.getInstance().fetchAllPublicUsers(context, recipients, new ChatManager.RecipientsCallback() {
                            @Override
                            public void onSuccess(User[] contacts) {
                                Map<String, Object> extra = new HashMap<>();
                                extra.put("group_public", sourceId);
                                extra.put("group_private", sourceName);
                                new ChatManager.SendTask(extra, group, "group", "addmember", new ChatManager.MessageCallback() {
                                    @Override
                                    public void onMessageReady(Message message) {
                                        callback.onMessageError(message, null);
                                    }

                                    @Override
                                    public void onUsers(User[] contacts) {
                                        callback.onMessageDelivered(null, null);
                                    }

                                    @Override
                                    public void onMessageFailed(Message message) {

                                    }
                                }).execute(contacts);
                            }

                            @Override
                            public void onError(Exception e) {
                            }
                        });


                    } else if (satusCode.equals("59")) {
                        // Statuses 59 and 60 each show a fixed text, and neither calls back.
                        Toast.makeText(context, "Grup en az 3 ki\u015fiden olu\u015fmal\u0131d\u0131r", Toast.LENGTH_LONG).show();
                    } else if (satusCode.equals("60")) {
                        Toast.makeText(context, "Kullan\u0131c\u0131 eklenemedi!", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    // An exception while handling the reply still ends in onMessageDelivered(null,
                    // null).
                    callback.onMessageDelivered(null, null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onMessageDelivered(null, null);
            }
        };




        // The request names the members by the JSON that keysToJson builds from members, and sends
        // type "0".
        String membersString = StringUtils.keysToJson(members);
        Map<String, String> params = new HashMap<>();
        params.put("task", "add_group");
        params.put("eposta", this.account.getEmailAddress());
        params.put("clientid", this.account.getFirstName());
        params.put("token", this.account.getLastName());
        params.put("to", membersString);
        params.put("groupid", groupId);
        params.put("type", "0");
        httpClient.sendPost(callbackResponse, apiUrl, params);
    }

    /**
     * Installs a group this account has been added to, from an announcement carrying the key pair,
     * topic, creator and member map. Argument order matters: createGroupModel stores publicKey as
     * topic, privateKey as display name and topic as the name. For type "rejoin", the list item is
     * marked rejoin with last read time 0 and is neither inserted nor given a message. For any
     * other type, the item is inserted with the sender's display name (or the raw sender id when
     * unknown) plus a fixed suffix, and an "addmember" system message is stored and shown.
     */
    public void onMembersAdded(
            Context context,
            String groupId,
            String publicKey,
            String privateKey,
            String topic,
            String creator,
            String profilePhoto,
            long createdOn,
            String category,
            Map<String, String> membersFinal,
            String timestamp,
            String sender,
            String type
    ) {
        ChatGroup group = createGroupModel(
                groupId,
                creator,
                publicKey,
                privateKey,
                topic,
                profilePhoto,
                createdOn,
                category,
                membersFinal
        );

        updateGroup(group);
        // The list item is built from the group by NewGroupActivity's static helper.
        Conversation groupItem = NewGroupActivity.createGroupMessage(group);

        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(account.getPassword());

        // type must be non-null. Any value other than "rejoin" takes the normal added path.
        if (type.equals("rejoin")) {
            groupItem.setMessageType("rejoin");
            groupItem.setLastMessageText("rejoin");
            groupItem.setLastReadTime(Long.valueOf(0L));
        } else {
            groupItem.setMessageType("text");
            groupItem.setTimestamp(Long.valueOf(timestamp));
            User user = ChatManager.getInstance().getMessageSender().getUserById(sender);
            String myUsername = user != null ? user.getDisplayName() : sender;
            groupItem.setLastMessageText(myUsername + " sizi ekledi");

            String currentConversationId = ChatManager.getInstance().getGroupHandler().getCurrentConversationId();
            boolean isNew = true;

            // If the group is already open, the item keeps the new and unread state the helper
            // gave it. Otherwise it is marked new with exactly one unread.
            if (currentConversationId != null && currentConversationId.equals(groupId)) {
                isNew = false;
            } else {
                groupItem.setIsNew(true);
                groupItem.setUnreadCount(1);
            }


            ChatManager.getInstance().getGroupHandler().insertGroupItem(groupItem);

            // The type argument itself becomes the message's mime type, "addmember" is the message
            // type, and sender is set as the conversation id on the copy shown.
            Message message = createGroupMessage(account.getEmail(), sender, groupId, timestamp, type, "addmember", isNew);
            long messageId = ChatDatabase.getInstance(context).addMessage(database, message);
            ConversationMessagesHandler conversation = (ConversationMessagesHandler) ChatManager.getInstance().getConversationMap().get(groupId);
            if (conversation != null) {
                message.setLocalId(Long.valueOf(messageId));
                message.setConversationId(sender);
                conversation.getMessageListener().insertMessage(message, "from_imcoming_add_member_message");
            }
        }
        // The upsert runs in both branches, after any message write, and listeners are told last.
        ChatDatabase.getInstance(context).upsertGroup(database, group);


        if (groupsListeners != null) {
            for (GroupUpdateListener listener: groupsListeners) {
                listener.onGroupUpdated(group, null);
            }
        }
    }

    /**
     * Creates a new group owned by this user. The group id and an ECDH key pair are made on the
     * device, and the requested member map and the public key are posted with task create_group2.
     * On "200", the server's "data" list becomes the member set, with the logged-in user added as
     * admin. The group is then cached, upserted and reported through
     * callback.onGroupChanged(group, null), and the key pair is delivered to the members by
     * SendTask; groupsListeners are not notified. Status 59 shows one fixed toast and a transport
     * error shows another.
     */
    public void createGroup(Context context, String groupName, Map<String, String> membersFinal, String profilePhoto, GroupCreatedCallback callback) {


        HttpClient httpClient = new HttpClient(context);
        Long createdOn = Clock.currentTimeMillis();

        User currentUser = ChatManager.getInstance().getLoggedUser();

        // The id is Crypto.md5 over "g-", a SecureRandom int, the user's email and createdOn. The
        // random part keeps two groups created by the same user in the same millisecond apart.
        String groupId = Crypto.md5("g-" + String.valueOf((new SecureRandom()).nextInt()) + currentUser.getEmail() + createdOn);

        String[] keys = Crypto.ecdh.generate();
        try {
            if (keys.length != 2) {
                throw new Exception("ECDH pair size must be 2");
            }
        } catch (Exception e) {
            Log.d("!!!", e.getMessage());
        }
        // keys[0] is used as the public half and keys[1] as the private half, here and in
        // createTempMessage.
        String publicKey = keys[0];
        String privateKey = keys[1];

        ResponseCallback callbackResponse = new ResponseCallback<String>() {
            @Override
            public void onSuccess(final String response) {
                Log.d("!!!", "SET_ONLINE_SUCCESS " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    String satusCode = jsonObject.getString("status");
                    Log.d("!!!!!", "satusCode: " + satusCode);
                    if (satusCode.equals("200")) {
                        JSONArray data = jsonObject.getJSONArray("data");

                        String[] recipients = new String[data.length()];


                        for (int i=0; i<data.length(); i++) {
                            recipients[i] = data.getString(i);
                            Log.d("!!!!!", "data: " + recipients[i]);
                        }

                        // Shadows the membersFinal parameter. The stored members are the server's
                        // list, each as "member", plus the logged-in user as "admin". For example,
                        // data ["a","b"] for user me gives {a=member, b=member, me=admin}, and a
                        // repeated address collapses into one entry.
                        Map<String, String> membersFinal = toMemberMap(recipients);
                        membersFinal.put(ChatManager.getInstance().getLoggedUser().getEmail(), "admin");
                        Log.d("!!!", membersFinal.toString());



                        // Given createGroupModel's positions, publicKey becomes the topic,
                        // privateKey the display name and groupName the name, and the category is
                        // empty.
                        ChatGroup group = createGroupModel(
                                groupId,
                                username,
                                publicKey,
                                privateKey,
                                groupName,
                                profilePhoto,
                                createdOn,
                                "",
                                membersFinal
                        );

                        updateGroup(group);
                        // Opened with the logged-in user's password rather than the account field
                        // used by the other methods.
                        SQLiteDatabase database = ChatDatabase.getInstance(context).getWritableDatabase(currentUser.getPassword());
                        ChatDatabase.getInstance(context).upsertGroup(database, group);

                        if (callback != null) {
                            callback.onGroupChanged(group, null);
                        }




                        ChatManager.getInstance().fetchAllPublicUsers(context, recipients, new ChatManager.RecipientsCallback() {
                            @Override
                            public void onSuccess(User[] contacts) {
                                Map<String, Object> extra = new HashMap<>();
                                extra.put("group_public", publicKey);
                                extra.put("group_private", privateKey);
                                // The callback given to SendTask is null, so completion of this
                                // delivery is not reported.
                                new ChatManager.SendTask(extra, group, "group", "addmember", null).execute(contacts);
                            }

                            @Override
                            public void onError(Exception e) {

                            }
                        });


                    } else if (satusCode.equals("59")) {
                        Toast.makeText(context, "Grup en az 3 ki\u015fiden olu\u015fmal\u0131d\u0131r", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {

                }


            };

            @Override
            public void onError(Exception e) {
                Toast.makeText(context, "Grup Kurulamad\u0131", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                Log.d("!!!", e.getMessage());
            }


        };


        // The request carries the caller's membersFinal map and only the public key. In this
        // method the private key is sent only through SendTask, after success.
        String membersString = StringUtils.keysToJson(membersFinal);
        Map<String, String> params = new HashMap<>();
        params.put("task", "create_group2");
        params.put("eposta", currentUser.getEmailAddress());
        params.put("clientid", currentUser.getFirstName());
        params.put("token", currentUser.getLastName());
        params.put("to", membersString);
        params.put("groupid", groupId);
        params.put("topic", groupName);
        params.put("public_key", publicKey);
        params.put("profil_photo", profilePhoto);
        httpClient.sendPost(callbackResponse, apiUrl, params);

    }

    /**
     * Forwards message to the given recipients. A forwardid property is attached under the rule in
     * the comment below, and is_downloaded is set to 1. Once resolveRecipients turns the recipient
     * strings into users, a SendTask of kind "forwarded_temp_message" sends the message with its
     * file and thumbnail and reports through callback.
     */
    public void forwardMessage(Context context, Message message, NotificationContent messageFile, ArrayList<String> recipients, byte[] thumbnailImage, ChatManager.FileSendCallback callback) {

        Map<String, Object> properties = new HashMap<>();

        User currentUser = ChatManager.getInstance().getLoggedUser();

        // Own messages only carry a forward id when they have a thumbnail
        if (StringUtils.isNotEmpty(message.getSender()) && message.getSender().equals(currentUser.getEmailAddress())) {
            if (StringUtils.isNotEmpty(message.getThumbnailUrl())) {
                String forwardId = message.getId();
                if (forwardId != null) properties.put("forwardid", forwardId);
            }
        } else {
            // Messages from other senders carry their id whenever it is non-null, with or without
            // a thumbnail.
            String forwardId = message.getId();
            if (forwardId != null) properties.put("forwardid", forwardId);
        }

        // properties is captured by the anonymous callback, so its entries must be in place before
        // resolveRecipients is called.
        properties.put("is_downloaded", 1);
        int is_downloaded = (int) properties.get("is_downloaded");

        ChatManager.getInstance().resolveRecipients(context, recipients, new ChatManager.RecipientsCallback() {
            @Override
            public void onSuccess(User[] contacts) {
                new ChatManager.SendTask(properties, message, messageFile, "forwarded_temp_message", thumbnailImage, callback).execute(contacts);
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Gives every address the role "member". Duplicates collapse into one entry and an empty array
     * gives an empty map; callers add an admin entry afterwards when they need one.
     */
    private Map<String, String> toMemberMap(String[] keys) {
        Map<String, String> map = new HashMap<>();
        for (String k : keys) {
            map.put(k, "member");
        }
        return map;
    }

    /**
     * Builds a NotificationContent for a temporary group and neither sends nor stores it. The
     * header is type, the subtitle a "temp_" id hashed from a random int, the logged-in user's
     * email and the time, the body the new public key, the footer the private key, and the tag the
     * current time as a decimal string.
     */
    public static NotificationContent createTempMessage(String type) {

        String[] keys = Crypto.ecdh.generate();
        try {
            if (keys.length != 2) {
                throw new Exception("ECDH pair size must be 2");
            }
        } catch (Exception e) {
            Log.d("!!!", e.getMessage());
        }
        String publicKey = keys[0];
        String privateKey = keys[1];

        Long createdOn = Clock.currentTimeMillis();
        User account = ChatManager.getInstance().getLoggedUser();
        String groupId = "temp_" + Crypto.md5(String.valueOf((new SecureRandom()).nextInt()) + account.getEmail() + createdOn);

        NotificationContent messageFile = new NotificationContent();
        messageFile.setHeader(type);
        messageFile.setSubtitle(groupId);
        messageFile.setBody(publicKey);
        messageFile.setFooter(privateKey);
        messageFile.setTag(String.valueOf(Clock.currentTimeMillis()));
        return messageFile;
    }

    /**
     * Copies positional arguments into a new ChatGroup. The third argument is stored as the topic,
     * the fourth as the display name, the fifth as the name and the eighth as the category.
     * createGroup and onMembersAdded pass the public key, the private key and the group title in
     * those three slots, which is why other methods read the keys from getTopic and
     * getDisplayName.
     */
    public static ChatGroup createGroupModel(
            String groupId,
            String creator,
            String topic,
            String groupName,
            String name,
            String profilePhoto,
            long createdOn,
            String fingerprint,
            Map<String, String> membersFinal
    ) {
        ChatGroup group = new ChatGroup();
        group.setGroupId(groupId);
        group.setOwner(creator);
        group.setTopic(topic);
        group.setDisplayName(groupName);
        group.setName(name);
        group.setIconUrl(profilePhoto);
        group.setCreatedOn(createdOn);
        group.setCategory(fingerprint);
        group.addMembers(membersFinal);
        return group;
    }

    /**
     * Builds a group system message with status 200 and channel "group". The location argument is
     * stored as the mime type and groupId as the location; for example, a "removeadmin" event for
     * member m in group G gets mime type m and location G. timestamp must parse as a decimal long
     * or Long.valueOf throws. The id is Crypto.md5 over a random int, the recipient and the
     * current time, isNew sets the unread flag, and size is 0.
     */
    public static Message createGroupMessage(String recipient, String sender, String groupId, String timestamp , String location, String type, boolean isNew) {
        Message m = new Message();
        m.setSender(sender);
        m.setRecipient(recipient);
        m.setStatus(Long.valueOf(200));
        m.setChannelType("group");
        m.setType(type);
        m.setMimeType(location);
        m.setTimestamp(Long.valueOf(timestamp));
        Long timeNow = Clock.currentTimeMillis();
        String id = Crypto.md5(String.valueOf((new SecureRandom()).nextInt()) + recipient + timeNow);
        m.setId(id);
        m.setSize(0);
        m.setLocation(groupId);
        m.setUnread(isNew);

        return m;
    }
}
