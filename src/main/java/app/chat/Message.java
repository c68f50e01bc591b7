/*
 * Serializable, cloneable value object for a single chat message, covering text, addressing,
 * timestamps, media and document attributes and encryption material. Fields are mostly
 * package-private, so other classes in app.chat can read and write them directly as well as
 * through the accessors. Instances come from the no-argument constructor plus setters, or from
 * MessageBuilder, whose build copies its fields one to one through the private constructor.
 * Identity is the id string alone, and the is-methods classify the message by exact string matches
 * on type and channelType.
 */
package app.chat;

import java.io.Serializable;
import java.util.Map;
import java.util.Random;

@SuppressWarnings("unused")
public class Message implements Serializable, Cloneable {
    private static final String CLASS_TAG = Message.class.getName();

    /**
     * Not set by MessageBuilder, so a built message starts unencrypted; only setEncrypted changes
     * it.
     */
    private boolean encrypted;

    /**
     * Likewise outside the builder: a built message has null text until setText is called.
     */
    private String text;

    /**
     * Package-private; starts from the builder's explicit false or is changed by setDelivered.
     */
    boolean delivered;

    /**
     * Boxed Long, separate from the string id; equals and hashCode ignore it.
     */
    Long localId;
    /**
     * The only field used by equals and hashCode.
     */
    String id;
    String conversationId;
    boolean unread;
    String sender;
    String senderFullname;
    String recipient;
    String recipientFullname;
    String mimeType;
    /**
     * Boxed, so getStatus returns null rather than 0 for a message whose status was never set.
     */
    Long status;
    Long timestamp;
    Long expiresAt;
    Long modifiedAt;
    Long deletedAt;
    String type;
    String channelType;
    /**
     * Stored by reference: setMetadata keeps the caller's map, so later changes to that map show
     * up here.
     */
    Map<String, Object> metadata;
    Map<String, Object> attributes;

    String subject;
    int size;
    /**
     * Stored and returned by reference, not copied, so changing the array a caller passed in or
     * received changes this message.
     */
    byte[] thumbnail;
    String caption;
    /**
     * Boxed, so null unless set, while width, height, size and pageCount are ints that start at 0.
     */
    Long duration;
    int width;
    int height;
    String url;

    String fileName;
    String thumbnailUrl;
    int pageCount;


    String location;
    int retryCount;

    String hash;
    int flags;

    /**
     * Same reference semantics as thumbnail; clone also shares it.
     */
    byte[] encryptionKey;
    String iv;



    /**
     * Private, unlike most fields, so package code must use getSequence and setSequence.
     */
    private int sequence;

    /**
     * progress and errorCode are not carried by the builder, so a built message has 0 for both.
     */
    float progress;

    int errorCode;

    public Message () {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress=progress;
    }

    public boolean isDelivered() {
        return this.delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered=delivered;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getSenderFullname() {
        return senderFullname;
    }

    public void setSenderFullname(String senderFullname) {
        this.senderFullname = senderFullname;
    }

    public void setRecipientFullname(String recipientFullname) {
        this.recipientFullname = recipientFullname;
    }

    public String getChannelType() {
        return channelType;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Long getStatus() {
        return status;
    }

    public void setStatus(Long status) {
        this.status = status;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setModifiedAt(Long modifiedAt) {
        this.modifiedAt=modifiedAt;
    }

    public void setDeletedAt(Long deletedAt) {
        this.deletedAt=deletedAt;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return this.caption;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Long getDuration() {
        return duration;
    }

    public byte[] getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getHash() {
        return this.hash;
    }

    public void setHash(String hash) {
        this.hash=hash;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags=flags;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode=errorCode;
    }

    public byte[] getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * A null channelType counts as direct; only the exact string "group" makes isGroup true. Any
     * other value, such as "broadcast", gives false from both.
     */
    public boolean isDirect(){
        return channelType == null ||  channelType.equals("direct");
    }

    public boolean isGroup(){
        return channelType != null && channelType.equals("group");
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata=metadata;
    }


    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Every type that isDocument accepts is also media, plus image, file, audio and video. For
     * example "pdf" is both, "image" is media only and "text" is neither. Matching is
     * case-sensitive, so "PDF" fails, and a null type throws NullPointerException.
     */
    public boolean isMediaMessage() {
        return  this.getType().equals("image") ||
                this.getType().equals("file") ||
                this.getType().equals("pdf") ||
                this.getType().equals("docx") ||
                this.getType().equals("doc") ||
                this.getType().equals("xlsx") ||
                this.getType().equals("xls") ||
                this.getType().equals("xla") ||
                this.getType().equals("xlt") ||
                this.getType().equals("pptx") ||
                this.getType().equals("ppt") ||
                this.getType().equals("txt") ||
                this.getType().equals("rtf") ||
                this.getType().equals("audio") ||
                this.getType().equals("video");
    }

    /**
     * Accepts exactly the eleven lower-case document types listed; type must be non-null.
     */
    public boolean isDocument() {
        return  this.getType().equals("pdf") ||
                this.getType().equals("docx") ||
                this.getType().equals("doc") ||
                this.getType().equals("xlsx") ||
                this.getType().equals("xls") ||
                this.getType().equals("xla") ||
                this.getType().equals("xlt") ||
                this.getType().equals("pptx") ||
                this.getType().equals("ppt") ||
                this.getType().equals("txt") ||
                this.getType().equals("rtf");
    }

    /**
     * Equal when the ids match. This message's id must be non-null, since equals is called on it;
     * a different id or a non-Message argument gives false.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof Message){
            Message message = (Message) o;
            if(this.getId().equals(message.getId()))
                return true;
        }

        return false;
    }

    /**
     * Matches equals by hashing only id, with 0 for a null id.
     */
    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Object.clone copies fields shallowly, so the copy shares metadata, attributes, thumbnail and
     * encryptionKey with this message. Because Message implements Cloneable, super.clone does not
     * throw here and the null return is not reached.
     */
    @Override
    public Object clone(){
        try {
            return super.clone();
        }catch (CloneNotSupportedException e){
            return null;
        }
    }

    /**
     * Logs addressing, state and type fields; text, media fields and encryption material are left
     * out.
     */
    @Override
    public String toString() {
        return "Message{" +
                "id='" + id + '\'' +
                ", sender='" + sender + '\'' +
                ", senderFullname='" + senderFullname + '\'' +
                ", recipient='" + recipient + '\'' +
                ", recipientFullname='" + recipientFullname + '\'' +
                ", status=" + status +
                ", timestamp=" + timestamp +
                ", type='" + type + '\'' +
                ", channelType='" + channelType + '\'' +
                ", metadata=" + metadata +
                ", attributes=" + attributes +
                '}';
    }

//----------------------------------------------------> Builder <----------------------------------------------------

    private Message(MessageBuilder builder){
        // Copies each builder field into the same-named field; fields the builder lacks, such as
        // text, encrypted, progress and errorCode, keep their defaults.
        this.localId=builder.localId;
        this.id=builder.id;
        this.conversationId=builder.conversationId;
        this.unread=builder.unread;
        this.sender=builder.sender;
        this.senderFullname=builder.senderFullname;
        this.recipient=builder.recipient;
        this.recipientFullname=builder.recipientFullname;
        this.mimeType=builder.mimeType;
        this.status=builder.status;
        this.timestamp=builder.timestamp;
        this.expiresAt=builder.expiresAt;
        this.modifiedAt=builder.modifiedAt;
        this.deletedAt=builder.deletedAt;
        this.type=builder.type;
        this.channelType=builder.channelType;
        this.metadata=builder.metadata;
        this.attributes=builder.attributes;

        this.subject=builder.subject;

        this.size=builder.size;
        this.thumbnail=builder.thumbnail;
        this.caption=builder.caption;
        this.duration=builder.duration;
        this.width=builder.width;
        this.height=builder.height;
        this.url=builder.url;
        this.fileName=builder.fileName;
        this.thumbnailUrl=builder.thumbnailUrl;
        this.pageCount=builder.pageCount;

        this.location=builder.location;
        this.retryCount=builder.retryCount;

        this.hash=builder.hash;
        this.delivered=builder.delivered;
        this.flags=builder.flags;

        this.encryptionKey=builder.encryptionKey;
        this.iv=builder.iv;

        this.sequence=builder.sequence;

    }

    /**
     * Fluent builder for Message. Each with-method stores one value and returns this, so calls
     * chain and a repeated call keeps the last value. Fields without a with-method, such as
     * localId, status or metadata, stay at their defaults: null, zero or false. For example, new
     * MessageBuilder().withRandomId().withType("image").build() gives a message with a generated
     * id, isMediaMessage true and, with no channel type, isDirect true.
     */
    public static class MessageBuilder{

        private Long localId;
        private String id;
        private String conversationId;
        private boolean unread;
        private String sender;
        private String senderFullname;
        private String recipient;
        private String recipientFullname;
        private String mimeType;
        private Long status;
        private Long timestamp;
        private Long expiresAt;
        private Long modifiedAt;
        private Long deletedAt;
        private String type;
        private String channelType;
        private Map<String, Object> metadata;
        private Map<String, Object> attributes;


        private String subject;

        private int size;
        private byte thumbnail[];
        private String caption;
        private Long duration;
        private int width;
        private int height;
        private String url;
        private String fileName;
        private String thumbnailUrl;
        private int pageCount;

        private String location;
        private int retryCount;

        private String hash;
        /**
         * Explicit false, the same as the boolean default; the constructor copies it into
         * delivered.
         */
        private boolean delivered=false;
        private int flags;

        private byte encryptionKey[];
        private String iv;

        private int sequence;


        /**
         * Any string, including null, is accepted; equals on the built message then needs a
         * non-null id.
         */
        public MessageBuilder withId(String id){
            this.id=id;
            return this;
        }

        /**
         * The id is Crypto.md5 of the random int, the logged-in user's email and the current
         * millis, concatenated. For example, random -7, user "u" and time 1000 hash the string
         * "-7u1000". The random part may be negative. Two calls in the same millisecond differ
         * only by the random int. Requires getLoggedUser() to be non-null.
         */
        public MessageBuilder withRandomId(){
            Long timestamp = Clock.currentTimeMillis();
            String user = ChatManager.getInstance().getLoggedUser().getEmail();
            String hash = Crypto.md5(String.valueOf(new Random().nextInt())+user+timestamp);

            this.id = hash;
            return this;
        }

        /**
         * Not tied to a Conversation object; any string is stored as given.
         */
        public MessageBuilder withConversationId(String conversationId){
            this.conversationId = conversationId;
            return this;
        }
        public MessageBuilder withUnread(boolean unread) {
            this.unread=unread;
            return this;

        }

        /**
         * The sender set here is independent of the logged-in user that withRandomId reads.
         */
        public MessageBuilder withSender(String sender){
            this.sender = sender;
            return this;
        }
        public MessageBuilder withSenderFullname(String senderFullname){
            this.senderFullname = senderFullname;
            return this;
        }

        /**
         * There is no builder method for recipientFullname; a built message has it null until
         * setRecipientFullname is called.
         */
        public MessageBuilder withRecipient(String recipient){
            this.recipient = recipient;
            return this;
        }

        public MessageBuilder withMimeType(String mimeType){
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Takes a caller-supplied time; withRandomId reads its own clock and does not set this
         * field.
         */
        public MessageBuilder withTimestamp(Long timestamp){
            this.timestamp = timestamp;
            return this;
        }

        /**
         * Set this before calling isMediaMessage or isDocument on the built message, which need a
         * non-null type.
         */
        public MessageBuilder withType(String type){
            this.type = type;
            return this;
        }

        /**
         * Null, the default, makes the built message direct.
         */
        public MessageBuilder withChannelType(String channelType){
            this.channelType = channelType;
            return this;
        }
         /**
          * A plain int, so the built size is 0 when this is not called.
          */
         public MessageBuilder withSize(int size){
            this.size=size;
            return this;
        }

        public MessageBuilder withLocation(String location){
            this.location=location;
            return this;
        }

        /**
         * Returns a new Message each call from the builder's current values, so the builder can be
         * reused or changed between builds.
         */
        public Message build(){
            Message message = new Message(this);
            return message;

        }
    }
}
