package app.chat;

import android.view.View;

/**
 * Told by MultiTouchDetector when a two-finger gesture begins, moves and ends.
 */
public interface TransformListener {
    boolean onBegin(View v, MultiTouchDetector detector);

    boolean onScale(View v, MultiTouchDetector detector);

    void onEnd(View v, MultiTouchDetector detector);
}
