/*
 * One media entry with its URI, name, date added, path and a selection flag, made Serializable so
 * it can travel in intents.
 */
package app.chat;

import android.net.Uri;

import java.io.Serializable;

public class MediaItem implements Serializable {
    /**
     * Uri is not Serializable, so it is transient and skipped by Java serialization. uriString
     * carries it across, and getUri rebuilds the Uri on first access after deserialization.
     */
    private transient Uri uri;
    private String uriString;
    private String name;
    private long dateAdded;
    private String path;
    private boolean selected;

    public MediaItem(Uri uri, String name, long dateAdded, String path) {
        this.uri = uri;
        // A null uri leaves both fields null, so getUri then returns null.
        this.uriString = uri != null ? uri.toString() : null;
        this.name = name;
        this.dateAdded = dateAdded;
        this.path = path;
        this.selected = false;
    }

    public Uri getUri() {
        if (uri == null && uriString != null) {
            uri = Uri.parse(uriString);
        }
        return uri;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
