/*
 * Callbacks from the media grid for a tap, a confirmed selection and closing the preview.
 */
package app.chat;

import java.util.List;

public interface MediaActionListener {

    void onMediaClick(MediaItem media);
    void onMediaSelected(List<MediaItem> mediaItems);
    void onClose();
}
