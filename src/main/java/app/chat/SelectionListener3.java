package app.chat;

/**
 * Told when a sticker is selected or deselected by a touch.
 */
public interface SelectionListener3 {
    void onSelected();

    void onDeselected();
}
