/*
 * Parses a dotted version string into numeric parts plus a trailing text suffix, and orders
 * versions by them. The constructor collects leading numeric parts, sends everything after the
 * first non-digit to the suffix, then keeps a copy of the numbers with trailing zeros removed.
 * compareParts compares those trimmed numbers first and the suffix rank and number second.
 * compareTo, equals, isEqualTo and isLessThan all go through it, and hashCode hashes the same
 * three fields.
 */
package app.version

import app.version.VersionUtils.VersionPart

class Version : Comparable<Version> {
    private val numericParts = mutableListOf<Long>()
    private val trimmedParts = mutableListOf<Long>()
    private val originalString: String?
    private val suffix: String
    private val suffixRank: VersionPart
    private val suffixNumber: Long

    /**
     * Strict mode throws IllegalArgumentException on a null or invalid string; otherwise such
     * input leaves empty parts and an empty suffix, so all such versions compare equal.
     */
    constructor(versionString: String?, strict: Boolean) {
        originalString = versionString
        if (strict) {
            requireNotNull(versionString) { "Argument versionString is null" }
            require(VersionUtils.isValidVersion(versionString)) { "Argument versionString is no valid version" }
        }
        if (versionString != null && VersionUtils.isValidVersion(versionString)) {
            val parts = versionString.replace(Regex("\\s"), "").split(".")
            var suffixSb: StringBuilder? = null
            for (part in parts) {
                // Once a suffix has started, every remaining part belongs to it
                if (suffixSb != null) {
                    suffixSb!!.append(".").append(part)
                    continue
                }
                if (VersionUtils.isNumericPart(part)) {
                    numericParts.add(VersionUtils.parsePart(part))
                    continue
                }
                // Leading digits are numeric, the rest starts the suffix
                val size = part.length
                var i = 0
                // Example: "2beta" stops at i = 1, adding 2 and starting suffix "beta"; "rc1" has
                // no leading digit and becomes the whole suffix.
                while (i < size) {
                    if (!part[i].isDigit()) {
                        suffixSb = StringBuilder()
                        if (i > 0) {
                            numericParts.add(VersionUtils.parsePart(part.substring(0, i)))
                            suffixSb!!.append(part.substring(i))
                        } else {
                            suffixSb!!.append(part)
                        }
                        break
                    }
                    i++
                }
            }
            suffix = suffixSb?.toString() ?: ""
            trimmedParts.addAll(numericParts)
            // Trailing zero parts don't affect ordering
            while (trimmedParts.isNotEmpty() && trimmedParts.lastIndexOf(0L) == trimmedParts.size - 1) {
                trimmedParts.removeAt(trimmedParts.size - 1)
            }
        } else {
            suffix = ""
        }
        suffixRank = VersionUtils.suffixRankOf(suffix)
        suffixNumber = VersionUtils.suffixNumberOf(suffix, suffixRank)
    }

    constructor(versionString: String?) : this(versionString, false)

    private fun compareParts(b: Version, skipSuffix: Boolean): Int {
        val rel = VersionUtils.comparePartLists(trimmedParts, b.trimmedParts)
        if (rel != 0 || skipSuffix) return rel

        val rank = suffixRank.compareTo(b.suffixRank)
        return if (rank == 0) suffixNumber.compareTo(b.suffixNumber) else rank
    }

    /**
     * A null argument counts as equal, so isEqualTo(null) is true and isLessThan(null) is false.
     */
    fun compareVersion(b: Version?): Int = if (b == null) 0 else compareParts(b, skipSuffix = false)

    override fun compareTo(other: Version): Int = compareVersion(other)

    override fun equals(other: Any?): Boolean {
        if (other is Version) return isEqualTo(other)
        return super.equals(other)
    }

    fun isEqualTo(b: Version?): Boolean = compareVersion(b) == 0

    fun isLessThanString(str: String?): Boolean = isLessThan(Version(str))

    override fun hashCode(): Int {
        var result = trimmedParts.hashCode()
        result = 31 * result + suffixRank.hashCode()
        result = 31 * result + suffixNumber.hashCode()
        return result
    }

    fun isLessThan(b: Version?): Boolean = compareVersion(b) < 0

    /**
     * A null input string prints as "null".
     */
    override fun toString(): String = originalString.toString()
}
