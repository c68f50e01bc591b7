package app.chat

import com.vanniktech.emoji.emoji.Emoji

/**
 * Keeps no memory: every emoji resolves to itself and updates are ignored.
 */
object IdentityVariantSelector : EmojiVariantSelector {

    override fun resolveVariant(desiredEmoji: Emoji): Emoji = desiredEmoji

    override fun updateVariant(newVariant: Emoji) {
        // No state to keep.
    }

    override fun reset() {
        // No state to clear.
    }
}
