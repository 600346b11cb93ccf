/*
 * Applies a bold span to text between double asterisks. The span covers everything appended since
 * start, and copy gives each match its own parse state.
 */
package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

open class BoldRule : MarkupRule("**", "**") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule = BoldRule()
}
