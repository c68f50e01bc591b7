package app.chat;

import java.io.Serializable;

/**
 * Contains the presence status of a user
 */
public class UserPresence implements Serializable {

    /** When the user was last seen */
    private long lastSeen;

    /** 1 when the user is online */
    private int online;

    /** If the user is typing */
    private boolean typing;

    /**
     * The fields stay at 0 and false, so online is not 1.
     */
    public UserPresence(){
    }

    /**
     * Typing always starts false here and changes only through setTyping. Online uses 1 for
     * online.
     */
    public UserPresence(long lastSeen, int online) {
        this.lastSeen = lastSeen;
        this.online = online;
        this.typing = false;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public int getOnline() {
        return online;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    public boolean isTyping() {
        return typing;
    }
}
