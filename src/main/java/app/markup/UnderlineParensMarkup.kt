/*
 * Underlines text enclosed in matching (__) tags, from the given start to the builder's current
 * end; copy returns a new instance through safeCall.
 */
package app.markup

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan

class UnderlineParensMarkup : MarkupRule("(__)", "(__)") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder): Unit = safeCall {
        builder.setSpan(UnderlineSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule? = safeCall { UnderlineParensMarkup() }
}
