package app.chat;

import android.content.Context;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

/**
 * Runs once when the application's base context is attached, before anything else of the app.
 */
public class AppInitializer {

    public static void init(Context context) {
        KeyFileHelper.init(context);
        // The emoji text views and edit texts of the chat screens need an installed provider.
        EmojiManager.install(new GoogleEmojiProvider());
    }
}
