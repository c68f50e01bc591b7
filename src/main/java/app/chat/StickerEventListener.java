package app.chat;

import android.view.View;

/**
 * Told when a text sticker is selected.
 */
public interface StickerEventListener {
    void onStickerSelected(View v);
}
