package app.chat;

import android.view.View;

/**
 * Told when a dragged view is dropped over the bounds view.
 */
public interface TapCallback {
    void onDrop(View view);
}
