/*
 * Applies an italic span to text between single asterisks. It comes after the triple and double
 * asterisk rules in the formatter, so those longer tags match first.
 */
package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

class ItalicRule : MarkupRule("*", "*") {


    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule = ItalicRule()
}
