package app.chat;

import androidx.activity.OnBackPressedDispatcher;
import androidx.lifecycle.LifecycleOwner;

/**
 * Adds the back-press dispatcher to what a LifecycleOwner provides.
 */
public interface BackPressedOwner extends LifecycleOwner {

    public OnBackPressedDispatcher getOnBackPressedDispatcher();

}
