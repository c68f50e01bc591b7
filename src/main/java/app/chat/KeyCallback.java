package app.chat;

/**
 * A fetched key or the error that stopped it: ChatManager.PublicKeyCallback under the name its
 * callers use.
 */
public interface KeyCallback extends ChatManager.PublicKeyCallback {
}
