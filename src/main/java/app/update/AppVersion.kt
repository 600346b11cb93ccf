/*
 * Holds a version as integer parts, orders versions by their first differing part, and prints the
 * parts joined with dots.
 */
package app.update

class AppVersion(private val numbers: List<Int>) : Comparable<AppVersion?> {
    override fun compareTo(other: AppVersion?): Int = try {
        compareVersions(other!!)
    } catch (e: BaseElement) {
        0
    }
    fun compareVersions(other: AppVersion): Int = try {
        // Pairs parts only up to the shorter list's length and returns the first nonzero
        // difference. For example, [1,4,2] against [1,2,9] gives 2, and equal prefixes give 0.
        numbers.zip(other.numbers).map { (a, b) -> a - b }.find { it != 0 } ?: 0
    } catch (e: BaseElement) {
        0
    }
    override fun toString(): String = numbers.joinToString(".")
    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        other !is AppVersion -> false
        else -> numbers == other.numbers
    }

    override fun hashCode(): Int =
        try {
            numbers.hashCode()
        } catch (e: BaseElement) {
            0
        }
}
