/*
 * Callback that receives a single String result.
 */
package app.chat;

public interface StringListener {
    void onResult(String item);
}
