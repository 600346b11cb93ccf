package app.markup

import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.URLSpan

public class LinkTagParser : MarkupRule("[", "](") {
    private var url = ""

    override fun applySpan(position: Int, builder: SpannableStringBuilder) {
        if (fontColor != null) {
            val color: Int? = fontColor!!.getColor()
            // A color of 0 falls back to a plain URLSpan.
            if (color == null || color != 0) {
                builder.setSpan(
                    LinkSpan(url, fontColor!!.getColor()!!),
                    position,
                    builder.length,
                    SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return
            }
        }
        builder.setSpan(
            URLSpan(url),
            position,
            builder.length,
            SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    override fun parse(input: String): String {
        val startIndex = input.indexOf(startTag)
        val subInput = input.substring(startIndex = startIndex + startTag.length)
        // By default the last "](" is used, so the link text may itself contain brackets; the url
        // ends at the first ")" after it.
        var endTagIndex = subInput.lastIndexOf(endTag)
        var endOfText = subInput.indexOf(")", endTagIndex)

        content =
            if (endTagIndex == -1)
                ""
            else
                input
                    .substring(
                        startIndex = startIndex + startTag.length,
                        endIndex = endTagIndex + startTag.length
                    )

        val delimiterCount = countDelimiters(content)
        if (delimiterCount.first == delimiterCount.second && delimiterCount.first > 0) {
            // Balanced delimiters: the link text ends at the first closing tag
            endTagIndex = subInput.indexOf(endTag)
            endOfText = subInput.indexOf(")")
            content =
                if (endTagIndex == -1)
                    ""
                else
                    input
                        .substring(
                            startIndex = startIndex + startTag.length,
                            endIndex = endTagIndex + startTag.length
                        )
        }

        // The 2 skips the "](" so the url starts right after it.
        // Without a "](" and a closing ")" after it there is no link, and the text stays plain.
        if (endTagIndex == -1 || endOfText == -1) {
            content = ""
            url = ""
        } else {
            url = subInput
                .substring(
                    startIndex = endTagIndex + 2,
                    endIndex = endOfText
                )
        }

        return content
    }

    override val markupLength: Int get() {
        // The 1 counts the ")" that closes the url.
        return startTag.length + content.length + endTag.length + url.length + 1
    }

    override fun copy(): MarkupRule? {
        return try {
            LinkTagParser()
        } catch (ex: LinkParseException) {
            null
        }
    }
}
