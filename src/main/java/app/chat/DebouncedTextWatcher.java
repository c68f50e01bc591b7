package app.chat;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

/**
 * Hands on the typed text once typing pauses for 300 ms, so a search runs once per pause rather
 * than once per key.
 */
public abstract class DebouncedTextWatcher implements TextWatcher {

    private static final long DELAY_MILLIS = 300;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public abstract void onTextSearch(String queryText);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        final String text = s.toString();
        pending = () -> onTextSearch(text);
        handler.postDelayed(pending, DELAY_MILLIS);
    }
}
