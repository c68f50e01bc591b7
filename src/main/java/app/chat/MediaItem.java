package app.chat;

import android.net.Uri;

import java.io.Serializable;

public class MediaItem implements Serializable {
    private Uri uri;
    private String name;
    private long dateAdded;
    private String path;
    private boolean selected;

    /**
     * Items always start unselected. Only the selection flag can change after construction.
     */
    public MediaItem(Uri uri, String name, long dateAdded, String path) {
        this.uri = uri;
        this.name = name;
        this.dateAdded = dateAdded;
        this.path = path;
        this.selected = false;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
