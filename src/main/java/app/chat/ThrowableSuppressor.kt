/*
 * Attaches one throwable as suppressed to another through a platform helper, skipping
 * self-suppression.
 */
package app.chat

open class ThrowableSuppressor {

    companion object {
        @JvmStatic
        fun addSuppressedException(e: Throwable, exception: Throwable) {
            if (e !== exception) {
                PlatformHelpers.implementation.addSuppressed(e, exception)
            }
        }

    }


}
