/*
 * Counts the `*`, `_` and `~` characters after every edit and, when any count differs from the
 * stored one, restyles the whole text with MarkdownStyler.applyMarkdownWithMarkers 10 ms later.
 * The three counters are shared between hasFormatChanged and the watcher, so edits that keep the
 * counts unchanged cause no restyle. applyFormatting detaches the watcher while it replaces the
 * text, keeps the selection, then runs the watcher once by hand so the counters match the new
 * text.
 */
package com.melvarex.dev.ui.customviews.formatted;

import app.chat.MarkdownStyler;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;

import com.vanniktech.emoji.EmojiEditText;

public class FormattedEditText extends EmojiEditText {

    /**
     * Last seen count of each marker character; all start at zero, so the first edit that adds a
     * marker reports a change.
     */
    private int NUM_BOLD = 0;
    private int NUM_ITALIC = 0;
    private int NUM_OVER_LINE = 0;

    public FormattedEditText(Context context) {
        super(context);
        this.addTextChangedListener(textWatcher);
    }

    public FormattedEditText(Context context, AttributeSet set) {
        super(context, set);
        this.addTextChangedListener(textWatcher);
    }

    /**
     * Counts each marker as the length lost when it is removed, e.g. "*a*" has length 3 and "a"
     * length 1, giving 2. Returns at the first counter that differs and updates only that one, so
     * if bold and italic both changed in one edit, italic is caught on the next call.
     */
    private boolean hasFormatChanged(Editable s) {
        String text = s.toString();
        int boldSize = text.length() - text.replace("*", "").length();
        int italicSize = text.length() - text.replace("_", "").length();
        int overLineSize = text.length() - text.replace("~", "").length();

        Log.e("FormattedEditText", "NUM_BOLD: " + boldSize);
        Log.e("FormattedEditText", "NUM_ITALIC: " + italicSize);
        Log.e("FormattedEditText", "NUM_OVER_LINE: " + overLineSize);

        if (boldSize != NUM_BOLD) {
            NUM_BOLD = boldSize;
            return true;
        }

        if (italicSize != NUM_ITALIC) {
            NUM_ITALIC = italicSize;
            return true;
        }

        if (overLineSize != NUM_OVER_LINE) {
            NUM_OVER_LINE = overLineSize;
            return true;
        }

        return false;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (hasFormatChanged(editable)) {
                // Posted rather than run inside afterTextChanged, so setText happens after the
                // current change has finished.
                postDelayed(() -> {
                    applyFormatting(editable);
                }, 10);
            }
        }
    };

    private void applyFormatting(CharSequence s) {
        CharSequence formatted = MarkdownStyler.applyMarkdownWithMarkers(s);

        // Detached so the setText below does not re-enter this watcher.
        this.removeTextChangedListener(textWatcher);

        // Selection is read before setText, which replaces the content and its cursor.
        int cursor_end = getSelectionEnd();
        int cursor_start = getSelectionStart();

        this.setText(formatted);
        this.setSelection(cursor_start, cursor_end);

        // Manual call resyncs the counters with the styled text; if any still differs, another
        // delayed pass is posted.
        textWatcher.afterTextChanged(getText());

        this.addTextChangedListener(textWatcher);
    }
}
