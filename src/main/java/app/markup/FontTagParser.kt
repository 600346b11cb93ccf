/*
 * Handles the font tag: parse reads the opening tag's arguments as a font name and a size value,
 * keeps the text before the closing "(#F)" as content, and stores that state on the instance.
 * applySpan then sets a typeface span, a size span, or both, from a position to the builder's end,
 * so parse must run first. markupLength uses the lengths that parse recorded. copy gives an
 * unparsed instance for each new tag.
 */
package app.markup

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import app.fonts.FontCache
import app.log.Binding

/**
 * Parses the font tag.
 */
public class FontTagParser : MarkupRule("(#F ", "(#F)") {
    /**
     * Set only when an argument contains a digit; while it is null, no size span is applied.
     */
    private var sizer: Binding? = null
    private var fontName: String? = null
    /**
     * Length of the argument text between startTag and the first ")", which is counted in
     * markupLength.
     */
    private var textLength = 0
    /**
     * Matches any string holding at least one digit, such as "12" or "h2"; parse treats such an
     * argument as the size and any other as the font name.
     */
    private val digitPattern = Regex("(.)*(\\d)(.)*")

    /**
     * Applies font face using a custom span.
     *
     * @param position Where to apply it from.
     * @param builder Builds the span string.
     */
    private fun applyFontFace(position: Int, builder: SpannableStringBuilder) {
        try {
            val typefaces = FontCache.typefaces
            // Cache keys are uppercase; when fontName has no entry, this fallback entry is used.
            var typeface: Typeface? = typefaces["OPENSANS-REGULAR"]
            if (typefaces[fontName!!.uppercase()] != null) {
                typeface = typefaces[fontName!!.uppercase()]
            }

            // If neither entry exists, typeface!! throws, the catch logs it, and no face span is
            // set.
            builder.setSpan(
                CustomTypefaceSpan(typeface!!),
                position,
                builder.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    /**
     * Applies font size using a span.
     *
     * @param position Where to apply it from.
     * @param builder Builds the span string.
     */
    private fun applySize(position: Int, builder: SpannableStringBuilder) {
        try {
            // Stays 100 unless the host has a non-empty "width"; a non-numeric width throws in
            // toInt and is caught, so no size span is set.
            var widthPercent = 100
            host?.takeIf {
                !TextUtils.isEmpty(it.getParameter("width"))
            }?.getParameter("width")?.let {
                widthPercent = it.toInt()
            }

            builder.setSpan(
                AbsoluteSizeSpan(sizer!!.resolve(widthPercent)),
                position,
                builder.length,
                SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (ignored: Exception) {
            ignored.printStackTrace()
        }
    }

    override fun applySpan(position: Int, builder: SpannableStringBuilder) {
        if (!TextUtils.isEmpty(fontName)) {
            applyFontFace(position, builder)
        }
        if (sizer != null) {
            applySize(position, builder)
        }
    }

    override fun parse(input: String): String {
        // Only TagParseException yields "" (no tag); other exceptions reach the caller.
        try {
            val startIndex = input.indexOf(startTag, 0, true)
            // The first ")" closes the arguments; e.g. "(#F serif 12)Hi(#F)" gives startIndex 0,
            // endOfText 12, endTagIndex 15, content "Hi".
            val endOfText = input.indexOf(")", 0, true)
            // The last end tag is used so that inner tags stay inside content.
            val endTagIndex = input.lastIndexOf(endTag, input.length, true)

            content =
                if (endTagIndex == -1)
                    ""
                else
                    input
                        .substring(
                            startIndex = endOfText + 1,
                            endIndex = endTagIndex
                        )

            val delimiterCount = countDelimiters(content)
            if (delimiterCount.first == delimiterCount.second && delimiterCount.first > 0) {
                // A closing tag comes before the next opening tag, so the content ends at the first closing tag
                if (content.indexOf(startTag, 0, true) > content.indexOf(endTag, 0, true)) {
                    // Content is cut at the first end tag instead of the last one.
                    val firstEndTag = input.indexOf(endTag, 0, true)
                    content =
                        if (firstEndTag == -1)
                            ""
                        else
                            input
                                .substring(
                                    startIndex = endOfText + 1,
                                    endIndex = firstEndTag
                                )
                }
            }

            // "serif 12" in the example, so textLength becomes 8.
            val allContent = input
                .substring(
                    startIndex = startIndex + startTag.length,
                    endIndex = endOfText
                )
            if (!TextUtils.isEmpty(allContent)) {
                textLength = allContent.length
            }

            // The tag's arguments: a font name and a size containing a digit
            val fonts = allContent
                .trim()
                .split(Regex("\\s"))
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()

            // Only the first two arguments are read: if both contain digits, the second is the
            // value; if neither does, the second is the fontName.
            var value = ""
            if (fonts.isNotEmpty()) {
                fonts.first().trim().let {
                    if (digitPattern.matches(it)) {
                        value = it
                    } else {
                        fontName = it
                    }
                }
                if (fonts.size > 1) {
                    fonts[1].trim().let {
                        if (digitPattern.matches(it)) {
                            value = it
                        } else {
                            fontName = it
                        }
                    }
                }
            }

            // With no digit argument, sizer keeps its earlier value, which is null on a fresh
            // copy.
            if (value.isNotEmpty()) {
                sizer = Binding(value)
            }

            return content
        } catch (ex: TagParseException) {
            return ""
        }
    }

    override val markupLength: Int get() {
        // For the example, 4 + 2 + 4 + 8 + 1 = 19, the whole input length; the 1 counts the ")".
        return startTag.length + content.length + endTag.length + textLength + 1
    }

    override fun copy(): MarkupRule? {
        return try {
            // Each copy starts with no fontName, no sizer and a textLength of 0.
            FontTagParser()
        } catch (ignored: TagParseException) {
            null
        }
    }
}
