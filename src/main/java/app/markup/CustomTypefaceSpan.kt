/*
 * Draws and measures spanned text in a given Typeface, faking bold or italic on the paint when the
 * previous typeface had a style the new one lacks.
 */
package app.markup

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * Helper class to apply custom typefaces with proper styling support.
 */
class CustomTypefaceSpan(private val typeface: Typeface) : TypefaceSpan("") {

    private fun applyTypeface(paint: android.graphics.Paint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // Keeps the bits the old style has and the new typeface lacks: an old BOLD style over a
        // plain typeface gives fakeStyle BOLD.
        val fakeStyle = oldStyle and typeface.style.inv()
        
        if (fakeStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fakeStyle and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        
        paint.typeface = typeface
    }

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds, typeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint, typeface)
    }
}
