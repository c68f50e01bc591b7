package app.chat;

import android.view.View;
import android.widget.EditText;

/**
 * The emoji popup under the name the group screens use.
 */
public class EmojiKeyboardPopup extends EmojiPopup {
    public EmojiKeyboardPopup(View rootView, EditText editText, EmojiPopupColors colors) {
        super(rootView, editText, colors);
    }
}
