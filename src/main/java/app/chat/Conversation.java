/*
 * Serializable value object describing one conversation in a chat list: who it is with, the last
 * message, unread and read state, pinning and muting. Identity is the conversationId alone, so
 * equals and hashCode let sets and maps hold one entry per conversation whatever the other fields
 * say. The is-methods classify the conversation from channelType or messageType by exact,
 * case-sensitive string matches.
 */
package app.chat;

import java.io.Serializable;
import java.util.Map;

public class Conversation implements Serializable {

    private String conversationId;

    private String contactId;

    private String contactFullname;

    /**
     * Boxed, so it is null until set; unboxing a null getIsNew() into a boolean throws
     * NullPointerException.
     */
    private Boolean isNew;

    private String lastMessageText;

    private String recipient;

    private String recipientFullname;

    private String sender;

    private String senderFullname;

    /**
     * Primitive, so a new conversation reports status 0 rather than null.
     */
    private long status;

    /**
     * Boxed, so null until setTimestamp is called; toString then prints it as null.
     */
    private Long timestamp;

    private String title;

    private Map<String, Object> extras;

    private String channelType;

    private int unreadCount;

    /** Whether the group's photo is shown rather than the default avatar. */
    private boolean hasPicture;

    /**
     * Drives isMembershipEvent, isMissedCall, isDeleteEvent and isSecurityInfo; all four need it
     * non-null.
     */
    private String messageType;

    private String sourceId;

    private String sourceName;

    private int priority;

    private Long silent;

    private String statusText;

    private String creatorId;

    private String creatorName;

    private Long lastReadTime;

    private boolean pinned;

    /**
     * Explicitly false; pinned and hasPicture also start false as primitive defaults.
     */
    private boolean muted=false;

    public Conversation() {

        // Gives a fresh conversation a read time of 0, so getLastReadTime returns 0 rather than
        // null until setLastReadTime is called, possibly with null.
        setLastReadTime(0L);
    }


    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }


    public void setHasPicture(boolean hasPicture) {
        this.hasPicture = hasPicture;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getContactFullname() {
        return contactFullname;
    }

    public void setContactFullname(String contactFullname) {
        this.contactFullname = contactFullname;
    }

    public Boolean getIsNew() {
        return isNew;
    }

    public void setIsNew(Boolean isNew) {
        this.isNew = isNew;
    }

    public String getLastMessageText() {
        return lastMessageText;
    }

    public void setLastMessageText(String lastMessageText) {
        this.lastMessageText = lastMessageText;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipientFullname() {
        return recipientFullname;
    }

    public void setRecipientFullname(String recipientFullname) {
        this.recipientFullname = recipientFullname;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderFullname() {
        return senderFullname;
    }

    public void setSenderFullname(String senderFullname) {
        this.senderFullname = senderFullname;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }


    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;

    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }


    public void setSourceId(String id) {
        this.sourceId=id;
    }

    public String getSourceId() {
        return sourceId;
    }


    public void setSourceName(String name) {
        this.sourceName = name;
    }

    public String getSourceName() {
        return this.sourceName;
    }

    public void setPriority(int priority) {
       this.priority=priority;
    }

    public int getPriority() {
      return priority;
    }

    /**
     * Only the exact string "group" counts; null or any other value, such as "Group", gives false.
     */
    public boolean isGroup(){
        return channelType != null && channelType.equals("group");
    }

    /**
     * A null channelType counts as direct. A value such as "channel" is neither direct nor group,
     * so these two methods are not complements.
     */
    public boolean isDirect(){
        return channelType == null ||  channelType.equals("direct");
    }

    public void setSilent(Long timeout) {
        this.silent=timeout;
    }


    public Long getSilent() {
       return this.silent;
    }


    public void setStatusText(String statusText) {
        this.statusText=statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId=creatorId;
    }

    public String getCreatorId() {
        return this.creatorId;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName=creatorName;
    }

    public String getCreatorName() {
        return this.creatorName;
    }

    public void setLastReadTime(Long lastReadTime) {
        this.lastReadTime=lastReadTime;
    }

    public Long getLastReadTime() {
        return this.lastReadTime;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public void setMuted(boolean muted) {
        this.muted=muted;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    /**
     * Matches messageType against a fixed set of ten membership and group-change event names,
     * case-sensitively. Requires messageType to be non-null: each comparison calls equals on
     * getMessageType(), so a null type throws NullPointerException before any match.
     */
    public boolean isMembershipEvent(){

        return this.getMessageType().equals("addmember") ||
                this.getMessageType().equals("addmembermessage") ||
                this.getMessageType().equals("deletemember") ||
                this.getMessageType().equals("deletemyself") ||
                this.getMessageType().equals("leave_group") ||
                this.getMessageType().equals("addadmin") ||
                this.getMessageType().equals("removeadmin") ||
                this.getMessageType().equals("rejoin") ||
                this.getMessageType().equals("group_topic_changed")||
                this.getMessageType().equals("group_picture_changed");
    }

    /**
     * True only for the two missed-call types; same non-null messageType requirement as
     * isMembershipEvent.
     */
    public boolean isMissedCall(){
        return this.getMessageType().equals("missed_audio_call") ||
                this.getMessageType().equals("missed_video_call");
    }

    /**
     * True for either delete event type; for example "delete_message_from_all" matches but
     * "delete" does not. Requires a non-null messageType.
     */
    public boolean isDeleteEvent(){
        return this.getMessageType().equals("delete_message") ||
                this.getMessageType().equals("delete_message_from_all");


    }

    /**
     * Exact match on "securityinfo"; a null messageType throws.
     */
    public boolean isSecurityInfo(){
        return this.getMessageType().equals("securityinfo");
    }



    /**
     * Two conversations are equal when their ids are equal, whatever their other fields hold. This
     * instance's id must be non-null, since equals is called on it; a null id on the other object
     * simply gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Conversation) {
            Conversation conv = (Conversation) obj;
            return this.getConversationId().equals(conv.getConversationId());
        }
        return false;
    }

    /**
     * Consistent with equals: hashes only conversationId, using 0 for a null id so hashing never
     * throws.
     */
    @Override
    public int hashCode() {
        return conversationId == null ? 0 : conversationId.hashCode();
    }

    /**
     * Prints a subset of fields for logging; contactId and contactFullname appear under the labels
     * convers_with and convers_with_fullname.
     */
    @Override
    public String toString() {
        return "Conversation{" +
                "conversationId='" + conversationId + '\'' +
                ", convers_with='" + contactId + '\'' +
                ", convers_with_fullname='" + contactFullname + '\'' +
                ", is_new=" + isNew +
                ", last_message_text='" + lastMessageText + '\'' +
                ", recipient='" + recipient + '\'' +
                ", recipient_fullname='" + recipientFullname + '\'' +
                ", sender='" + sender + '\'' +
                ", sender_fullname='" + senderFullname + '\'' +
                ", status=" + status +
                ", timestamp=" + timestamp +
                ", extras=" + extras +
                ", channelType=" + channelType +
                ", silent=" + silent +
                '}';
    }
}
