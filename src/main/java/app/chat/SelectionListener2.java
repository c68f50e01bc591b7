/*
 * Callback pair reporting that the item at a position was selected or deselected.
 */
package app.chat;

public interface SelectionListener2 {
    void onItemSelected(int position);
    void onItemDeselected(int position);
}
