package app.markup

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * A custom URLSpan that provides colored links.
 * 
 * URLSpan automatically handles link clicking by opening URLs externally,
 * so we just need to provide the color styling.
 */
class LinkSpan(
    url: String,
) : URLSpan(url) {

    /**
     * Stays 0 when the single-argument constructor is used.
     */
    private var linkColor: Int = 0

    constructor(url: String, linkColor: Int) : this(url) {
        this.linkColor = linkColor
    }

    override fun updateDrawState(drawState: TextPaint) {
        // Set before the super call, which reads linkColor to colour the text.
        drawState.linkColor = linkColor
        // URLSpan handles the click automatically - no need to interfere
        super.updateDrawState(drawState)
    }
}
