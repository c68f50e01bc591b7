package app.chat;

/**
 * Reports a result by its integer index, with a ChatException.
 */
public interface IndexedResultListener {

    void onIndexedResult(int resultIndex, ChatException ex);
}
