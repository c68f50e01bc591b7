/*
 * Receives a single UserPresence result through one onResult method.
 */
package app.chat;

public interface PresenceUpdateCallback {
    void onResult(UserPresence presence);
}
