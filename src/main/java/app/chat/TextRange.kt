package app.chat

/**
 * Start and end indexes of a match inside a shortcode (see SearchEmojiResult).
 */
data class TextRange(val start: Int, val end: Int)
