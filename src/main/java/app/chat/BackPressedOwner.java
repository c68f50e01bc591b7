package app.chat;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Adds the back-press dispatcher to what a ComponentOwner provides.
 */
public interface BackPressedOwner extends ComponentOwner {

    public OnBackPressedDispatcher getOnBackPressedDispatcher();

}
