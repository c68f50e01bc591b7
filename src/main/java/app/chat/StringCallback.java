/*
 * A one-method callback that hands back a single string result, whose parameter is named uid.
 */
package app.chat;

public interface StringCallback {
    void onResult(String uid);
}
