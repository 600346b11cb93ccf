/*
 * Underlines text between bare __ tags, setting the same span as the parenthesised (__) rule but
 * with the shorter two-character tags.
 */
package app.markup

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan

class UnderlineSimpleMarkup : MarkupRule("__", "__") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder): Unit = safeCall {
        builder.setSpan(UnderlineSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule? = safeCall { UnderlineSimpleMarkup() }
}
