/*
 * A Serializable pair of a folder name and its media items; the list is stored and returned
 * exactly as given, not copied.
 */
package app.chat;

import java.io.Serializable;
import java.util.List;

public class MediaFolder implements Serializable {
    private String folderName;
    private List<MediaItem> items;

    public MediaFolder(String folderName, List<MediaItem> items) {
        this.folderName = folderName;
        this.items = items;
    }

    public String getFolderName() {
        return folderName;
    }

    public List<MediaItem> getItems() {
        return items;
    }
}
