package app.chat;

/**
 * Result of a request to the chat server: the raw response text, or the error that stopped it.
 */
public interface ResponseCallback<T> {
    void onSuccess(T response);

    void onError(Exception e);
}
