/*
 * Declares a concrete subclass of ThrowableSuppressor that adds no behavior.
 */
package app.chat

class ThrowableSuppressorImpl : ThrowableSuppressor()
