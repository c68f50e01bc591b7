/*
 * Builds a text-selection action mode for an EditText that wraps the selected text in markup
 * characters. The menu comes from menu_formatted_edit_text. On a click, the text is split into
 * before, selected and after, and the selection is wrapped in *, _ or ~, which MarkdownStyler
 * matches as bold, italic and strikethrough. The field's text is then replaced with the joined
 * result.
 */
package app.chat;

import android.text.SpannableStringBuilder;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.melvarex.dev.R;

public class FormattedTextActionCallback implements ActionMode.Callback {
    private EditText editText;

    public FormattedTextActionCallback(EditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_formatted_edit_text, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed after creation.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // min and max are used because a selection made backward has start after end.
        int start = Math.min(editText.getSelectionStart(), editText.getSelectionEnd());
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        // The text is copied before setText replaces it. The pieces are turned into plain strings,
        // so spans already in the field do not carry into the new text.
        SpannableStringBuilder textBuilder = new SpannableStringBuilder(editText.getText());
        String textBeforeSelection = textBuilder.subSequence(0, start).toString();
        String textAfterSelection = textBuilder.subSequence(end, textBuilder.length()).toString();
        switch (item.getItemId()) {
            case R.id.bold:
                String selectedTextWithBoldMarkup = textBuilder.subSequence(start, end).toString();
                selectedTextWithBoldMarkup = "*" + selectedTextWithBoldMarkup + "*";
                editText.setText(new SpannableStringBuilder().append(textBeforeSelection).append(selectedTextWithBoldMarkup).append(textAfterSelection));
                // The selection collapses to a cursor at the end offset measured before the
                // markers were added.
                editText.setSelection(end);
                return true;
            case R.id.italic:
                String selectedTextWithItalicMarkup = textBuilder.subSequence(start, end).toString();
                selectedTextWithItalicMarkup = "_" + selectedTextWithItalicMarkup + "_";
                editText.setText(new SpannableStringBuilder().append(textBeforeSelection).append(selectedTextWithItalicMarkup).append(textAfterSelection));
                editText.setSelection(end);
                return true;
            // The item id says overline, but the ~ marker it adds is rendered by MarkdownStyler as
            // strikethrough.
            case R.id.overline:
                String selectedTextWithStrikethroughMarkup = textBuilder.subSequence(start, end).toString();
                selectedTextWithStrikethroughMarkup = "~" + selectedTextWithStrikethroughMarkup + "~";
                editText.setText(new SpannableStringBuilder().append(textBeforeSelection).append(selectedTextWithStrikethroughMarkup).append(textAfterSelection));
                editText.setSelection(end);
                return true;
        }
        // Items not handled here return false, which leaves them to other handlers.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {

    }
}
