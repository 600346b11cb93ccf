/*
 * Marks text enclosed in matching (***) tags as both bold and italic by setting two separate style
 * spans over the same range, from the given start to the builder's current end.
 */
package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

class BoldItalicParensMarkup : MarkupRule("(***)", "(***)") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule? = safeCall { BoldItalicParensMarkup() }
}
