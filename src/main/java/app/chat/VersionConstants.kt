/*
 * Supplies the current version, 1.6.21, read by SemanticVersion's companion.
 */
package app.chat

internal object VersionConstants {
    @JvmStatic
    fun currentVersion() = SemanticVersion(1, 6, 21)
}
