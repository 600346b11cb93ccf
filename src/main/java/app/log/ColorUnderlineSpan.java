/*
 * Character span that underlines text in its stored colour by calling TextPaint's
 * setUnderlineText(int, float) through reflection, with a 4.0f thickness, each time the paint is
 * updated. If looking up or invoking that method throws, the catch switches on the ordinary
 * boolean underline instead.
 */
package app.log;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.reflect.Method;

public class ColorUnderlineSpan extends CharacterStyle implements UpdateAppearance {
	private final int color;

	public ColorUnderlineSpan(int color) {
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint textPaint) {
		String s = "0";
		try {
		Class textPaintClass = null;
		String methodName;
			// s is "0", so i is 0 and each else branch runs, naming setUnderlineText and filling
			// its parameter types as int then float.
			int i = Integer.parseInt(s);
		Class[] classesArr;
			if (i != 0) {
				methodName = null;
				classesArr = null;
			} else {
				classesArr = new Class[2];
				methodName = "setUnderlineText";
			}

			if (i != 0) {
				s = "11";
			} else {
				classesArr[0] = int.class;
				classesArr[1] = float.class;
		}
			if(Integer.parseInt(s)!=0){
				textPaintClass = null;
			}
			else {

				textPaintClass = TextPaint.class;
		}
		Method setUnderlineText = textPaintClass.getMethod(methodName, classesArr);

		// The argument order matches classesArr: the ARGB colour first, then the thickness.
		setUnderlineText.invoke(textPaint, color, 4.0f);
		} catch (Exception ex) {
			textPaint.setUnderlineText(true);
		}
	}
}
