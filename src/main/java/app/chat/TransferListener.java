package app.chat;

/**
 * Reports a Conversation item's transfer start, progress and finish, each with a ChatException.
 */
public interface TransferListener {

    public void onTransferStarted(Conversation item, ChatException ex);
    public void onTransferProgress(Conversation item, ChatException ex);
    public void onTransferFinished(Conversation item, ChatException ex);
}
