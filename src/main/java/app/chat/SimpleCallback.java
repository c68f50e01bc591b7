/*
 * Single-method callback signalling that an operation finished, with no result or error.
 */
package app.chat;

public interface SimpleCallback {
    void onComplete();
}
