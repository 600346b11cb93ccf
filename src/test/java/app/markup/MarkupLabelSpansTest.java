/*
 * Checks that label markup becomes Android spans. MarkupFormatter.Parser strips the markup from
 * the text and marks bold, italic, colour and link runs. TextStyler applies named style ranges
 * loaded from Data. The covered helper turns the spans of one type into the text each one covers,
 * which the assertions compare with expected lists.
 */
package app.markup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action2.Data;
import app.log.TextStyler;

/**
 * Page rendering: a Label's markup becomes spans through MarkupFormatter.Parser, as TextLinkView
 * calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class MarkupLabelSpansTest {

    /** The text each span of the type covers, in order. */
    private static <T> List<String> covered(Spanned s, Class<T> type) {
        // The list keeps the order getSpans returns, and the assertions expect that to be the
        // order the spans appear in the text.
        List<String> out = new ArrayList<>();
        for (T span : s.getSpans(0, s.length(), type)) {
            out.add(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
        }
        return out;
    }

    @Test
    public void labelWithBoldLinkAndColourBecomesSpans() {
        // "**double**" becomes a bold "double", and "[terms](url)" leaves "terms" as a link. "(#C
        // Red)" opens a red run that "(#C)" closes, so the run covers "today only".
        String label = "Earn **double** points: [terms](https://example.com/terms) and "
                + "(#C Red)today [only](https://example.com/only)(#C)!";
        assertTrue(MarkupFormatter.Parser.containsMarkup(label));

        SpannableString s = MarkupFormatter.Parser.toSpannable(label, null);

        assertEquals("Earn double points: terms and today only!", s.toString());
        StyleSpan[] bold = s.getSpans(0, s.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(List.of("double"), covered(s, StyleSpan.class));
        // The red run is split around the link inside it, giving one span over "today " and one
        // over "only".
        assertEquals(List.of("today ", "only"), covered(s, ForegroundColorSpan.class));
        for (ForegroundColorSpan c : s.getSpans(0, s.length(), ForegroundColorSpan.class)) {
            assertEquals(Color.RED, c.getForegroundColor());
        }

        // A link outside a colour run is a plain URLSpan; inside one it is a LinkSpan in that colour.
        assertEquals(List.of("terms", "only"), covered(s, URLSpan.class));
        // As in covered, links[0] is the earlier link in the text and links[1] the later one.
        URLSpan[] links = s.getSpans(0, s.length(), URLSpan.class);
        assertEquals("https://example.com/terms", links[0].getURL());
        assertFalse(links[0] instanceof LinkSpan);
        assertEquals("https://example.com/only", links[1].getURL());
        TextPaint paint = new TextPaint();
        // The link inside the red run writes that red into paint.linkColor when drawn.
        links[1].updateDrawState(paint);
        assertEquals(Color.RED, paint.linkColor);
    }

    @Test
    public void unclosedTagStaysTextAndTagsIgnoreCase() {
        // "**open" has no closing pair, so its asterisks stay as text and no StyleSpan is made.
        // The lowercase "#c" tag still opens a colour run that takes an #AARRGGBB value.
        SpannableString s = MarkupFormatter.Parser.toSpannable("**open (#c #FF00FF00)green(#C) end", null);

        assertEquals("**open green end", s.toString());
        assertEquals(List.of("green"), covered(s, ForegroundColorSpan.class));
        assertEquals(0xFF00FF00, s.getSpans(0, s.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0, s.getSpans(0, s.length(), StyleSpan.class).length);

        // A bracket that opens no link stays text beside other markup.
        s = MarkupFormatter.Parser.toSpannable("Save [now] on **fuel**", null);
        assertEquals("Save [now] on fuel", s.toString());
        assertEquals(List.of("fuel"), covered(s, StyleSpan.class));
        // Without its closing parenthesis the link stays literal text and gets no URLSpan.
        s = MarkupFormatter.Parser.toSpannable("[a](bcd", null);
        assertEquals("[a](bcd", s.toString());
        assertEquals(0, s.getSpans(0, s.length(), URLSpan.class).length);
    }

    /**
     * A label's style (TextStyler, as TextLinkView applies it) whose range has an open end colours
     * to the end.
     */
    @Test
    public void styleRangeWithAnOpenEndColoursToTheEnd() {
        // loadStyles fills TextStyler's named styles from the Data. "5:" is a range from index 5
        // with no end, so in "Earn double" it covers "double".
        TextStyler.loadStyles(new Data("{\"Tail\":\"5:|textColor|#FF0000\"}"));
        SpannableString s = TextStyler.applySpans(new SpannableString("Earn double"), "Tail");
        assertEquals(List.of("double"), covered(s, ForegroundColorSpan.class));
    }

    @Test
    public void nestedRulesAddTheirStylesToTheInnerText() {
        // "(**)" opens and closes a bold run across "all inner", and "*inner*" inside it adds
        // italic, while " after" stays plain.
        SpannableString s = MarkupFormatter.Parser.toSpannable("(**)all *inner*(**) after", null);

        assertEquals("all inner after", s.toString());
        List<String> bold = new ArrayList<>();
        List<String> italic = new ArrayList<>();
        for (StyleSpan span : s.getSpans(0, s.length(), StyleSpan.class)) {
            String text = s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString();
            (span.getStyle() == Typeface.BOLD ? bold : italic).add(text);
        }
        // The bold run splits where the italic one starts, so "inner" carries both a bold span and
        // an italic span.
        assertEquals(List.of("all ", "inner"), bold);
        assertEquals(List.of("inner"), italic);
    }
}
