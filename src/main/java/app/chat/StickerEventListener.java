package app.chat;

import android.view.View;

/**
 * Told when a text sticker is selected and when a touch on it starts and ends.
 */
public interface StickerEventListener {
    void onStickerSelected(View v);

    void onStickerTouchStart();

    void onStickerTouchEnd();
}
