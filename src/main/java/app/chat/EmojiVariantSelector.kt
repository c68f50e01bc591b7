/*
 * Contract for resolving an emoji to a stored variant, updating it, and resetting.
 */
package app.chat

import com.vanniktech.emoji.emoji.Emoji

interface EmojiVariantSelector {
    fun resolveVariant(desiredEmoji: Emoji): Emoji
    fun updateVariant(newVariant: Emoji)
    fun reset()
}
