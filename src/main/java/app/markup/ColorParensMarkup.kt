/*
 * Turns "(#C name)text(#C)" markup into a foreground colour span. parse must run first: it stores
 * the enclosed text in content, the colour in fontColor and the name length in extraLength, and
 * applySpan and markupLength then read these.
 */
package app.markup

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import app.log.ColorValue

class ColorParensMarkup : MarkupRule("(#C ", "(#C)") {

    private var extraLength: Int = 0

    override fun applySpan(start: Int, builder: SpannableStringBuilder) = safeCall {
        val color = fontColor.color
        builder.setSpan(ForegroundColorSpan(color), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun parse(input: String): String {
        val startIdx = input.indexOf(startTag, 0, true)
        val closeIdx = input.indexOf(")", 0, true)
        val endIdx = input.lastIndexOf(endTag, input.length, true)
        // The end tag is searched from the back, so content runs to the last (#C) in the input;
        // with no end tag, content is empty.
        content = if (endIdx == -1) "" else input.substring(closeIdx + 1, endIdx)

        val tagCounts = countDelimiters(content)
        if (tagCounts.first == tagCounts.second && tagCounts.first > 0) {
            // Content runs over several colour tags: stop at the first end tag instead
            if (content.indexOf(startTag, 0, true) > content.indexOf(endTag, 0, true)) {
                val firstEndIdx = input.indexOf(endTag, 0, true)
                content = if (firstEndIdx == -1) "" else input.substring(closeIdx + 1, firstEndIdx)
            }
        }

        var colorName = input.substring(startIdx + startTag.length, closeIdx)
        if (!TextUtils.isEmpty(colorName)) {
            extraLength = colorName.length
        } else {
            colorName = "Black"
        }

        fontColor = ColorValue(colorName.trim(), "Black")

        return content
    }

    override fun copy(): MarkupRule? = safeCall { ColorParensMarkup() }

    override val markupLength: Int get() {
        // The +1 counts the ")" after the colour name; for "(#C Red)hi(#C)" this gives 4+2+4+3+1 =
        // 14, the full input length.
        return startTag.length + content!!.length + endTag.length + extraLength + 1
    }
}
