/*
 * Receives PushTokenFetcher.fetchToken's outcome: the token or the failure.
 */
package app.chat;

public interface TokenCallback {
    void onSuccess(String token);

    void onFailure(Exception exception);
}
