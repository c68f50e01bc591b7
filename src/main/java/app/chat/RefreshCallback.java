/*
 * Receives RefreshTokenTask's outcome: a non-empty token or an exception.
 */
package app.chat;

public interface RefreshCallback {
    void onSuccess(String token);

    void onFailure(Exception exception);
}
