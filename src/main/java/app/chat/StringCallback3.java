package app.chat;

/**
 * Receives one string: a clicked link or message text. LinkClickListener is this callback under
 * the name the app registers.
 */
public interface StringCallback3 {

    void onStringResult(String result);
}
