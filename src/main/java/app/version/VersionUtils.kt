package app.version

/**
 * The rules [Version] parses and compares by: a version starts with a digit, its numeric parts
 * compare one by one, and a suffix ranks snapshot < alpha < beta < rc < a plain release, with the
 * number after the suffix's word ("rc2" is 2) breaking ties.
 */
object VersionUtils {

    enum class VersionPart(val word: String?) {
        SNAPSHOT("snapshot"), ALPHA("alpha"), BETA("beta"), RC("rc"), STABLE(null)
    }

    fun isValidVersion(versionString: String): Boolean =
        versionString.trim().firstOrNull()?.isDigit() == true

    fun isNumericPart(part: String): Boolean = part.isNotEmpty() && part.all { it.isDigit() }

    fun parsePart(part: String): Long = part.toLong()

    /** The lowest rank whose word the suffix holds, ignoring case; any other suffix is a release. */
    fun suffixRankOf(suffix: String): VersionPart =
        VersionPart.values().firstOrNull { it.word != null && suffix.contains(it.word, ignoreCase = true) }
            ?: VersionPart.STABLE

    /** The first digits after the rank's word, 0 when there are none. */
    fun suffixNumberOf(suffix: String, rank: VersionPart): Long {
        val word = rank.word ?: return 0
        val after = suffix.substring(suffix.indexOf(word, ignoreCase = true) + word.length)
        return Regex("\\d+").find(after)?.value?.toLong() ?: 0
    }

    /** Compares part by part; when one list is a prefix of the other, the shorter is lower. */
    fun comparePartLists(a: List<Long>, b: List<Long>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val rel = a[i].compareTo(b[i])
            if (rel != 0) return rel
        }
        return a.size.compareTo(b.size)
    }
}
