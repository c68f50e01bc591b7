/*
 * Callback that receives the folder list once a FolderLoader query finishes.
 */
package app.chat;

import java.util.List;

public interface FoldersLoadedListener {

    public void onFoldersLoaded(List<MediaFolder> folders);
}
