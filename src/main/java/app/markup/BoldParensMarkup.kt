/*
 * Bolds text enclosed in matching (**) tags with one bold StyleSpan from the given start to the
 * builder's current end; the class is open, so other rules can extend it.
 */
package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

open class BoldParensMarkup : MarkupRule("(**)", "(**)") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder): Unit = safeCall {
        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule? = safeCall { BoldParensMarkup() }
}
