package app.chat;

/**
 * Start, progress and finish events for one GroupItem, each with a ChatException.
 */
public interface TransferListener {

    public void onTransferStarted(GroupItem item, ChatException ex);
    public void onTransferProgress(GroupItem item, ChatException ex);
    public void onTransferFinished(GroupItem item, ChatException ex);
}
