package app.chat

/**
 * Holds the platform implementation that ThrowableSuppressor hands suppressed exceptions to.
 */
object PlatformHelpers {
    @JvmField
    val implementation = Implementation()

    class Implementation {
        fun addSuppressed(cause: Throwable, exception: Throwable) = cause.addSuppressed(exception)
    }
}
