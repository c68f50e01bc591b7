package app.chat;

/**
 * Receives the sort order picked in SortBottomSheetFragment, one call per tap.
 */
public interface SortListener {

    void onNewestSelected();
    void onOldestSelected();
    void onLargestSelected();
    void onSmallestSelected();

}
