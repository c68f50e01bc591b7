/*
 * Callback pair reporting that an int index was selected or deselected.
 */
package app.chat;

public interface IndexListener2 {
    void onIndexSelected(int index);
    void onIndexDeselected(int index);
}
