/*
 * Represents a major.minor.patch version packed into one integer, so comparison, equality and
 * hashing all use that single value.
 */
package app.chat

class SemanticVersion(private val major: Int, private val minor: Int, private val patch: Int) :
    Comparable<SemanticVersion> {

    private val packed: Int = packVersion(major, minor, patch)

    override fun compareTo(other: SemanticVersion): Int = compareVersions(other)

    /**
     * The subtraction cannot overflow because each packed value is below 2^24; e.g. 1.6.21 packs
     * to 65536 + 1536 + 21 = 67093.
     */
    fun compareVersions(other: SemanticVersion): Int = packed - other.packed

    override fun toString(): String = "$major.$minor.$patch"

    override fun equals(other: Any?) = other is SemanticVersion && packed == other.packed

    override fun hashCode() = packed

    companion object {
        @JvmField
        val current = VersionConstants.currentVersion()

        private fun packVersion(major: Int, minor: Int, patch: Int): Int {
            // Each part must fit in 8 bits, or construction throws IllegalArgumentException.
            require(major in 0..255 && minor in 0..255 && patch in 0..255) {
                "Version components are out of range: $major.$minor.$patch"
            }
            return (major shl 16) + (minor shl 8) + patch
        }

    }
}
