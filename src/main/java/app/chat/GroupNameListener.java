/*
 * Callback through which a sheet hands a new group name on.
 */
package app.chat;

public interface GroupNameListener {
    void updateGroupName(String groupName);
}
