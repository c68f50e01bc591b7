package app.chat;

import java.io.Serializable;

/**
 * One entry of the share log sent with the task shared_file (kept in the preferences while there
 * is no network). The fields are posted as fileowner, conversation, message_type, forwarded,
 * textchar, filesize, filehash and package_name.
 */
public class SharedFileInfo implements Serializable {

    private String fileOwner;
    private String conversation;
    private String messageType;
    private String forwarded;
    private String textChar;
    private String fileSize;
    private String fileHash;
    private String packageName;

    public SharedFileInfo(String fileOwner, String conversation, String messageType, String forwarded, String textChar, String fileSize, String fileHash, String packageName) {
        this.fileOwner = fileOwner;
        this.conversation = conversation;
        this.messageType = messageType;
        this.forwarded = forwarded;
        this.textChar = textChar;
        this.fileSize = fileSize;
        this.fileHash = fileHash;
        this.packageName = packageName;
    }

    public String getFileOwner() { return fileOwner; }

    public String getConversation() { return conversation; }

    public String getMessageType() { return messageType; }

    public String getForwarded() { return forwarded; }

    public String getTextChar() { return textChar; }

    public String getFileSize() { return fileSize; }

    public String getFileHash() { return fileHash; }

    public String getPackageName() { return packageName; }
}
