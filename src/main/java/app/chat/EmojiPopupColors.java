/*
 * Holds five colour ints for the emoji popup. EmojiPopup reads the background, icon, selected-icon
 * and divider colours from these package-private fields when it builds its popup.
 */
package app.chat;

/**
 * The colours of the emoji keyboard popup.
 */
public class EmojiPopupColors {
    final int backgroundColor;
    final int iconColor;
    final int selectedIconColor;
    final int secondaryIconColor;
    final int dividerColor;

    public EmojiPopupColors(int backgroundColor, int iconColor, int selectedIconColor, int secondaryIconColor, int dividerColor) {
        this.backgroundColor = backgroundColor;
        this.iconColor = iconColor;
        this.selectedIconColor = selectedIconColor;
        this.secondaryIconColor = secondaryIconColor;
        this.dividerColor = dividerColor;
    }
}
