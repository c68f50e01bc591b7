package app.chat;

import android.view.View;
import android.widget.EditText;

/**
 * The emoji keyboard shown over the soft keyboard of rootView, typing into editText
 * (vanniktech emoji popup, coloured by EmojiPopupColors).
 */
public class EmojiPopup {
    private final com.vanniktech.emoji.EmojiPopup popup;

    public EmojiPopup(View rootView, EditText editText, EmojiPopupColors colors) {
        popup = com.vanniktech.emoji.EmojiPopup.Builder.fromRootView(rootView)
                .setBackgroundColor(colors.backgroundColor)
                .setIconColor(colors.iconColor)
                .setSelectedIconColor(colors.selectedIconColor)
                .setDividerColor(colors.dividerColor)
                .build(editText);
    }

    public void toggle() {
        popup.toggle();
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
