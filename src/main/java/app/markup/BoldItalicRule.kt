/*
 * Styles text between triple asterisks with both a bold and an italic span. The formatter checks
 * this rule before the double and single asterisk rules.
 */
package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

class BoldItalicRule : MarkupRule("***", "***") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule = BoldItalicRule()
}
