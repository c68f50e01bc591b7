package app.chat

/**
 * Base of PlaceholderError; it declares no members of its own.
 */
open class PlaceholderBase
