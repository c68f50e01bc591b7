package app.chat;

/**
 * Tap, touch-down and long-press callbacks of DragScaleTouchListener.
 */
public interface GestureCallback {
    void onClick();

    void onDown();

    void onLongClick();
}
