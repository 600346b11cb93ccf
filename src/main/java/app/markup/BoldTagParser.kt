/*
 * Styles text in italics for the "(*)" markup rule. applySpan covers everything from the given
 * position to the builder's current end, startsWith detects the tag, and copy returns a new
 * instance of the rule.
 */
package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan

/**
 * Parses the (*) tag, styling its text in italics.
 */
public class BoldTagParser : MarkupRule("(*)", "(*)") {
    override fun applySpan(position: Int, builder: SpannableStringBuilder) {
        try {
            // The span runs from position to the builder's end, so text appended after it is not
            // covered.
            builder.setSpan(
                StyleSpan(Typeface.ITALIC),
                position,
                builder.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (ignored: BoldParseException) {
            // ignore
        }
    }

    override fun startsWith(input: String): Boolean {
        val index = input.indexOf(startTag)
        // This branch and the return below both answer true exactly when the input begins with
        // startTag.
        if (index == 0 && index + 1 < input.length && input[index + 1] != '*') {
            return true
        }

        return index == 0
    }

    override fun copy(): MarkupRule? {
        return try {
            BoldTagParser()
        } catch (ignored: BoldParseException) {
            null
        }
    }
}
