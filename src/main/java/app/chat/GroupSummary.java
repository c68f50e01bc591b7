/*
 * One group's listing data. The constructor sets all six fields, and the class offers only
 * getters, so a summary does not change after it is built.
 */
package app.chat;

/**
 * One group of the logged user as listed by the tasks my_groups2/my_groups.
 */
public class GroupSummary {

    private String creator;
    private long createdDate;
    private String groupId;
    private String publicKey;
    private String topic;
    private String type;

    /**
     * Five of the six parameters are Strings, so swapped arguments still compile; callers must
     * keep this order.
     */
    public GroupSummary(String creator, long createdDate, String groupId, String publicKey, String topic, String type) {
        this.creator = creator;
        this.createdDate = createdDate;
        this.groupId = groupId;
        this.publicKey = publicKey;
        this.topic = topic;
        this.type = type;
    }

    public String getCreator() { return creator; }

    public long getCreatedDate() { return createdDate; }

    public String getGroupId() { return groupId; }

    public String getPublicKey() { return publicKey; }

    public String getTopic() { return topic; }

    public String getType() { return type; }
}
