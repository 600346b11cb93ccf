package app.markup

import android.text.SpannableStringBuilder

class EmptyMarkup : MarkupRule("", "") {

    override fun applySpan(start: Int, builder: SpannableStringBuilder) {
        // Empty implementation for empty markup - no formatting applied
    }

    /**
     * Returns a new instance each time, so per-parse state is never shared between uses.
     */
    override fun copy(): MarkupRule? = safeCall { EmptyMarkup() }
}
