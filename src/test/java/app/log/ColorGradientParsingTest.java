/*
 * Checks how colour strings in element data become colours and GradientDrawables. Data.getStyle
 * reads a key and falls back to a default colour name. GradientBuilder parses "colours|direction"
 * text into a drawable, and ColorValue formats a colour as #AARRGGBB. Each test builds the value
 * and asserts on the drawable or string. Robolectric supplies the android.graphics classes.
 */
package app.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;

import app.action2.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Page rendering: element colours and gradients, read as BaseElement reads them (Data.getStyle).
 */
@RunWith(RobolectricTestRunner.class)
public class ColorGradientParsingTest {

    @Test
    public void elementColoursFromNamesHexAndBadValues() {
        // Two comma-separated colours before the bar give a two-stop gradient, and the part after
        // the bar picks its direction. "#12345" has only five hex digits, so it is not a valid
        // colour.
        Data element = new Data("{\"backColor\":\"#80FF0000, Blue|T-B\",\"textColor\":\"darkGreen\","
                + "\"borderColor\":\"#12345\"}");

        GradientDrawable back = element.getStyle("backColor", "Transparent").toDrawable();
        assertArrayEquals(new int[] {0x80FF0000, Color.BLUE}, back.getColors());
        assertEquals(Orientation.TOP_BOTTOM, back.getOrientation());
        assertEquals(0xFF006400, element.getStyle("textColor", "Black").getStartColor());
        // A bad "#" value and a missing key both take the element's default.
        assertEquals(Color.BLACK, element.getStyle("borderColor", "Black").getStartColor());
        assertEquals(Color.TRANSPARENT, element.getStyle("shadowColor", "Transparent").getStartColor());
    }

    @Test
    public void gradientDirectionsRadialCentreAndSolidFill() {
        assertEquals(Orientation.LEFT_RIGHT, new GradientBuilder("red,blue|L-R").toDrawable().getOrientation());
        // Direction letters ignore case and surrounding spaces, and "lb-rt" reads as BL_TR. An
        // unknown word such as DIAGONAL falls back to LEFT_RIGHT.
        assertEquals(Orientation.BL_TR, new GradientBuilder("red,blue|lb-rt").toDrawable().getOrientation());
        assertEquals(Orientation.TL_BR, new GradientBuilder("red,blue| LT-RB ").toDrawable().getOrientation());
        assertEquals(Orientation.LEFT_RIGHT, new GradientBuilder("red,blue|DIAGONAL").toDrawable().getOrientation());

        // CENTER switches the gradient type to radial, and the orientation stays LEFT_RIGHT.
        GradientDrawable centre = new GradientBuilder("white,black|CENTER").toDrawable();
        assertEquals(GradientDrawable.RADIAL_GRADIENT, centre.getGradientType());
        assertEquals(Orientation.LEFT_RIGHT, centre.getOrientation());

        // One colour with no bar gives a solid fill, so getColors is null and the colour sits in
        // getColor's ColorStateList.
        GradientDrawable solid = new GradientBuilder("purple").toDrawable();
        assertNull(solid.getColors());
        assertEquals(0xFF800080, solid.getColor().getDefaultColor());
    }

    @Test
    public void glassNamesAreTranslucentAndFormatAsAarrggbb() {
        // A Glass name keeps its colour's RGB (008000 here) with alpha C0. "NOTSET" takes the
        // default name instead.
        assertEquals("#C0008000", new ColorValue("GreenGlass", "Black").toString());
        assertEquals("#FF8B0000", new ColorValue("NOTSET", "darkred").toString());
    }
}
