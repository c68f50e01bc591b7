package app.chat;

/**
 * Holds the group being created: its members are picked first, then NewGroupActivity names it and
 * creates it. reset() drops it, and the next getCurrentGroup() starts an empty one owned by the
 * logged user.
 */
public class GroupSessionStore {

    private static GroupSessionStore instance;

    private ChatGroup currentGroup;

    public static GroupSessionStore getInstance() {
        if (instance == null) {
            instance = new GroupSessionStore();
        }
        return instance;
    }

    public ChatGroup getCurrentGroup() {
        if (currentGroup == null) {
            currentGroup = new ChatGroup();
            currentGroup.setOwner(ChatManager.getInstance().getLoggedUser().getEmail());
        }
        return currentGroup;
    }

    public void reset() {
        currentGroup = null;
    }
}
