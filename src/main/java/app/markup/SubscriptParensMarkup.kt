/*
 * Lowers text enclosed in matching (#-) tags by setting a subscript span from the given start to
 * the builder's current end; the class is open to subclasses.
 */
package app.markup

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.SubscriptSpan

open class SubscriptParensMarkup : MarkupRule("(#-)", "(#-)") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder) = safeCall<Unit> {
        builder.setSpan(SubscriptSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun copy(): MarkupRule? = safeCall { SubscriptParensMarkup() }
}
