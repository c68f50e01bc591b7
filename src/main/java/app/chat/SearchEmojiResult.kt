/*
 * Holds an emoji matched by search, its shortcode and a text range.
 */
package app.chat

import com.vanniktech.emoji.emoji.Emoji

data class SearchEmojiResult(
    val emoji: Emoji,
    val shortcode: String,
    val range: TextRange,
) {

    /**
     * Both range ends must be valid indices of shortcode, so an empty shortcode always fails.
     */
    init {
        require(range.start in shortcode.indices) {
            "Index ${range.start} is out of bounds in $shortcode"
        }
        require(range.end in shortcode.indices) {
            "Index ${range.end} is out of bounds in $shortcode"
        }
    }
}
