package app.chat;

/**
 * A text result (such as a public key) or the error that stopped it: ChatManager.PublicKeyCallback
 * under the name its callers use.
 */
public interface TextResultListener extends ChatManager.PublicKeyCallback {
}
