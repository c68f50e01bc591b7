/*
 * Immutable holder for a conversation id, a sender id and a start and end time. It does not
 * override equals or hashCode, so two keys built from the same values are different keys in a map
 * or set.
 */
package app.chat;

public class MessageKey {
    private static final String MESSAGE_CLASS_NAME = Message.class.getName();

    private String conversationId;

    private String senderId;

    private Long startTime;

    private Long endTime;

    public MessageKey(String conversationId, String senderId, Long startTime, Long endTime) {
        this.conversationId = conversationId;

        this.senderId = senderId;

        this.startTime = startTime;

        this.endTime = endTime;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getSenderId() {
        return senderId;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }
}
