/*
 * Raises text enclosed in matching (#+) tags by setting a superscript span from the given start to
 * the builder's current end, with exclusive span flags.
 */
package app.markup

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.SuperscriptSpan

class SuperscriptParensMarkup : MarkupRule("(#+)", "(#+)") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder): Unit = safeCall {
        builder.setSpan(SuperscriptSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule? = safeCall { SuperscriptParensMarkup() }
}
