package app.chat;

/**
 * Marks a panel of the image editor that works with the keyboard and the main bitmap.
 */
public interface EditorPanel {
    void hideKeyboard();

    boolean isKeyboardActive();

    void refreshBitmap();
}
