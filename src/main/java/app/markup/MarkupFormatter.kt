/*
 * Builds a SpannableString from inline markup. It walks the input, takes the first rule whose
 * opening tag starts at each position, and appends plain and tagged segments to one
 * SpannableStringBuilder. Each tagged segment gets spans from every enclosing rule, which
 * recursive parseInto calls carry down as a list. toSpannable sets the shared host before parsing
 * and caches results in PageCache.
 */
package app.markup

import android.text.SpannableString
import android.text.SpannableStringBuilder
import app.action2.PageCache
import app.log.ColorValue
import com.quaridor.ccmd.ui.BaseElement

class MarkupFormatter {
    companion object Parser {
        /**
         * Order decides ties because findRule takes the first match, so "***" must come before
         * "**", and "**" before "*", or the shorter tag would claim "***a***".
         */
        private val rules = arrayListOf<MarkupRule>(
            BoldItalicRule(),
            BoldItalicParensMarkup(),
            BoldRule(),
            BoldParensMarkup(),
            ItalicRule(),
            BoldTagParser(),
            UnderlineSimpleMarkup(),
            UnderlineParensMarkup(),
            SubscriptParensMarkup(),
            SuperscriptParensMarkup(),
            LinkTagParser(),
            ColorParensMarkup(),
            FontTagParser(),
        )

        /**
         * This is shared across calls: toSpannable sets it before parsing, and each FontTagParser
         * match receives it.
         */
        private var host: BaseElement? = null

        /**
         * Spans start at the builder length taken before appending. With "nested", no text is
         * appended here, so a recursive parseInto appends the inner text.
         */
        private fun appendSegment(list: ArrayList<MarkupRule>, s: String,
                                  builder: SpannableStringBuilder, s2: String) {
            val start = builder.length
            if (s2 != "nested") {
                builder.append(s)
            }
            for (rule in list) {
                rule.applySpan(start, builder)
            }
        }

        private fun findRule(s: String): MarkupRule? {
            for (rule in rules) {
                if (rule.startsWith(s))
                    // It returns a copy because parse stores content on the rule and markupLength
                    // reads it back, and that copy then stays in the match's span list.
                    return rule.copy()
            }
            return null
        }

        /**
         * Returns true when any rule sees an opening tag with its closing tag somewhere after it.
         */
        fun containsMarkup(input: String): Boolean {
            for (rule in rules) {
                if (rule.matchesSpan(input))
                    return true
            }
            return false
        }

        private fun parseInto(s: String, builder: SpannableStringBuilder, list: ArrayList<MarkupRule>, h: ColorValue) {
            if (!containsMarkup(s)) {
                appendSegment(list, s, builder, "")
                return
            }

            val last = s.length
            var segmentStart = 0
            var cursor = 0
            while ( cursor < last) {
                val rem = s.substring(cursor)
                val rl = findRule(rem)
                if (rl !=  null) {
                    if(rl is FontTagParser){
                        rl.host = host
                    }
                    if (rl is LinkTagParser){
                        rl.fontColor = h
                    }

                    val markup = rl.parse(rem)
                    // Empty content means the closing tag was missing or nothing sits between the
                    // tags.
                    if (markup.isNotEmpty()) {
                        if (segmentStart < cursor) {
                            val seg = s.substring(segmentStart, cursor)
                            appendSegment(list, seg, builder, "")
                        }
                        val rules = ArrayList<MarkupRule>()
                        // The lone EmptyMarkup seeded by toSpannable is not copied into child
                        // lists.
                        if (list.size != 1 || list[0] !is EmptyMarkup) {
                            rules.addAll(list)
                        }
                        rules.add(rl)
                        if (containsMarkup(markup)) {
                            appendSegment(rules, markup, builder, "nested")
                            // A color match passes its own fontColor down, so LinkTagParser
                            // matches inside it take that color.
                            if(rl is ColorParensMarkup)
                                parseInto(markup, builder, rules, rl.fontColor) // Recursive call to handle nested markup
                            else
                                // Recursive call to handle nested markup
                                parseInto(markup, builder, rules, h) // Recursive call to handle nested markup
                        } else {
                            appendSegment(rules, markup, builder, "")
                        }
                        // For example, in "**ab** c" the content "ab" gives a markupLength of
                        // 2+2+2 = 6, so a fresh call parses " c" with the outer list and this loop
                        // ends.
                        cursor += rl.markupLength
                        if (cursor < last) {
                            return parseInto(s.substring(cursor), builder, list, h)
                        }
                        return
                    } else {
                        // No closing tag: emit the opening tag as plain text
                        val markup = s.substring(segmentStart, cursor + rl.startTag.length)
                        appendSegment(list, markup, builder, "")
                        // For example, "**" at cursor 3 sets segmentStart to 5 and cursor to 4,
                        // and the increment then moves cursor to 5.
                        segmentStart = cursor + rl.startTag.length
                        cursor += rl.startTag.length - 1
                    }
                } else if (!containsMarkup(rem)) {
                    appendSegment(list, rem, builder, "")
                    cursor = last // force exit
                }
                cursor++
            }
        }

        fun toSpannable(input: String, h: BaseElement?): SpannableString {
            // The cache key is the input alone, so repeated text returns the first result whatever
            // host is passed.
            val existing = PageCache.getInstance()!!.get("session", input)
            if(existing!= null){
                return existing as SpannableString
            }
            if(!containsMarkup(input)) {
                return SpannableString(input)
            }
            val builder = SpannableStringBuilder()
            val list = arrayListOf<MarkupRule>()
            host = h
            list.add(EmptyMarkup())
            parseInto(input, builder, list, ColorValue(0))
            val sStr = SpannableString(builder)
            PageCache.getInstance()!!.put("session", input, sStr)
            return sStr
        }
    }


}
