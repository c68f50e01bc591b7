/*
 * Callback that receives the folder a user tapped in the folder grid.
 */
package app.chat;

public interface FolderClickListener {

    void onFolderClick(MediaFolder folder);
}
