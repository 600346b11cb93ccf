package app.markup

import android.text.SpannableStringBuilder
import app.log.ColorValue
import com.quaridor.ccmd.ui.BaseElement

abstract class MarkupRule(private val startText: String, private val endText: String) {

    var host: BaseElement? = null

    val startTag: String get() = startText
    val endTag: String get() = endText

    open fun startsWith(input: String): Boolean {
        return input.startsWith(startTag, true)
    }

    /**
     * Sets content to the text between this tag pair, or "" when no closing tag follows; e.g.
     * "**ab** c" gives "ab".
     */
    open fun parse(input: String): String {
        val noTag = input.substring(startTag.length)
        val close = noTag.indexOf(endTag)
        val hasClosing = close != -1
        content = if (hasClosing) {
            val end = close + startTag.length
            input.substring(startTag.length, end)
        } else {
            ""
        }

        // Balanced nested delimiters inside the content: take the span up to the other closing tag instead
        val (opens, closes) = countDelimiters(content)
        if (opens == closes && opens > 0) {
            val lastClose = noTag.lastIndexOf(endTag)
            val hasClosingLast = lastClose != -1
            content = if (hasClosingLast) {
                input.substring(startTag.length, lastClose + startTag.length)
            } else {
                ""
            }
        }
        return content
    }

    var content: String = ""

    /**
     * Counts non-overlapping matches, ignoring case; e.g. "****" holds two "**".
     */
    fun countDelimiters(input: String): Pair<Int, Int> {
        fun countOccurrences(s: String, token: String): Int {
            var count = 0
            var index = 0
            while (true) {
                index = s.indexOf(token, index, ignoreCase = true)
                if (index == -1) break
                count++
                index += token.length
            }
            return count
        }

        val opens = countOccurrences(input, startTag)
        val closes = countOccurrences(input, endTag)
        return opens to closes
    }

    abstract fun copy(): MarkupRule?

    /**
     * Characters the whole match takes in the source, and the formatter advances by this; e.g.
     * "**ab**" gives 2+2+2 = 6.
     */
    open val markupLength: Int
        get() {
            val len = startTag.length + content.length + endTag.length
            return len
        }

    /**
     * True when a closing tag follows the first opening tag, so "**a**" and "**a** b" match but
     * "**a" does not.
     */
    open fun matchesSpan(input: String): Boolean {
        val startIndex = input.indexOf(startTag, ignoreCase = true)
        if (startIndex == -1) return false
        val afterStart = input.substring(startIndex + startTag.length)
        return afterStart.contains(endTag, ignoreCase = true)
    }

    open fun applySpan(start: Int, builder: SpannableStringBuilder) {
    }

    /**
     * Must be set before it is read; the formatter sets it on link rules.
     */
    lateinit var fontColor: ColorValue

}

/** Runs block and hands back its result; the rules wrap their span and copy code in it. */
inline fun <T> safeCall(block: () -> T): T = block()
