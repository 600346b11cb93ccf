/*
 * Holds one ARGB colour, parsed either from "#" hex text through Color.parseColor or from a
 * case-insensitive name looked up in a static table that is built on first use. parse resolves the
 * value and falls back to the default name when nothing matched. It logs the bad input to
 * MessageLog unless that input reads NOTSET. The channel getters split the stored int, and
 * toString rebuilds it as eight uppercase hex digits.
 */
package app.log;

import android.graphics.Color;

import app.action.MessageLog;

import java.util.HashMap;
import java.util.Locale;

public class ColorValue {

	/**
	 * Maps uppercase names to ARGB ints; stays null until the first lookup fills it.
	 */
	private static HashMap<String, Integer> NAMED_COLORS;

	/**
	 * Upper-casing with Locale.ROOT lets "darkred" and "DarkRed" both hit the DARKRED key
	 * (0xff8b0000) on any device locale; an unknown name returns null.
	 */
	public static Integer lookupNamedColor(String param) {
		if (NAMED_COLORS == null) {
			initNamedColors();
		}
		return NAMED_COLORS.get(param.toUpperCase(Locale.ROOT));
	}

	private static void initNamedColors() {
		HashMap<String, Integer> hashCol = new HashMap<String, Integer>();
		String s0 = "0";
		// s0 is "0", so i is 0. NAMED_COLORS is assigned the new map before any put, and every put
		// below lands in that one map, with 19 uppercase keys in all.
		int i = Integer.parseInt(s0);
		String s1 = i != 0 ? null : "BLACK";
		if (i == 0) {
			NAMED_COLORS = hashCol;
		}
		if (Integer.parseInt(s0) == 0) {
			hashCol.put(s1, Color.BLACK);
			hashCol = NAMED_COLORS;
		}

		String s3 = "BLUE";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		} else {
			hashCol = NAMED_COLORS;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : Color.BLUE));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "WHITE";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : Color.WHITE));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "BROWN";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xffa52a2a));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "DARKBLUE";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xff00008b));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "DARKGRAY";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xffa9a9a9));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "DARKGREEN";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xff006400));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "DARKRED";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xff8b0000));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "GRAY";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xff808080));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "GREEN";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xff008000));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "PURPLE";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xff800080));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "RED";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xffff0000));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		// Each GLASS entry keeps its base colour's RGB but uses 0xc0 as the alpha byte, as BROWN
		// 0xffa52a2a and BROWNGLASS 0xc0a52a2a show.
		s3 = "BLACKGLASS";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xc0000000));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "BLUEGLASS";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xc00000ff));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "BROWNGLASS";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xc0a52a2a));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "DARKREDGLASS";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xc08b0000));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "GRAYGLASS";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xc0808080));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "GREENGLASS";
		if (i != 0) {
			s1 = s3;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0xc0008000));
		if (i == 0) {
			hashCol = NAMED_COLORS;
		}

		s3 = "TRANSPARENT";
		if (i != 0) {
			hashCol = null;
			s3 = null;
		}
		hashCol.put(s3, (Integer) (i != 0 ? 1 : 0));
	}

	/**
	 * Null until parse finds a match or a colour is set.
	 */
	private Integer color;

	/**
	 * str is parsed first; str1 names the colour to use when str does not resolve.
	 */
	public ColorValue(String str, String str1) {
		parse(str, str1);
	}

	/** A value that is neither "#" hex nor a known name gives Transparent. */
	public ColorValue(String str) {
		this(str, "Transparent");
	}

	public ColorValue(Integer integer) {
		setColor(integer);
	}

	public int getAlpha() {
		try {
			return Color.alpha(color);
		} catch (BaseElement exception) {
			return 0;
		}
	}

	public int getBlue() {
		try {
			return Color.blue(color);
		} catch (BaseElement exception) {
			return 0;
		}
	}

	public int getGreen() {
		try {
			return Color.green(color);
		} catch (BaseElement exception) {
			return 0;
		}
	}

	public Integer getColor() {
		return color;
	}

	public int getRed() {
		try {
			return Color.red(color);
		} catch (BaseElement exception) {
			return 0;
		}
	}

	public void setColor(int integer) {
		try {
			color = integer;
		} catch (BaseElement exception) {
		}
	}

	/**
	 * Updates this instance's colour and also returns a new ColorValue holding the same value.
	 */
	public ColorValue parse(String value, String defaultValue) {
		if (value.startsWith("#")) {
			try {
				// Accepts forms such as "#80FF0000", giving 0x80FF0000. When parsing throws, color
				// keeps whatever it held; called from the constructor, that is null, so the
				// default below applies.
				color = Color.parseColor(value);
			} catch (Exception ex) {
			}
		} else
			color = lookupNamedColor(value);
		// For example, "pink" is not in the table, so with default "Transparent" the colour
		// becomes 0.
		if (color == null) {
			color = lookupNamedColor(defaultValue);
			// NOTSET still gets the default but is not logged.
			if (!value.equalsIgnoreCase("NOTSET"))
				MessageLog
						.append(new StringBuilder().append("Invalid Color : ").append(value)
								.toString());
		}
		return new ColorValue(color);
	}

	@Override
	public String toString() {
		// Each channel is masked to 0..255 and printed as two uppercase hex digits in alpha, red,
		// green, blue order; 0xc0a52a2a gives "#C0A52A2A".
		int alpha;
		int red;
		int green;
		int blue;

		StringBuilder stringbuilder;

		String s0 = "0";
		// s0 is "0", so i is 0 and every ternary below takes the real channel value and the "%02X"
		// pattern.
		int i = Integer.parseInt(s0);
		if (i != 0) {
			stringbuilder = null;
		} else {
			stringbuilder = new StringBuilder();
			stringbuilder.append("#");
		}

		alpha = i != 0 ? 1 : 0xFF & getAlpha();

		String s2 = "%02X";
		Object arr[];
		if(i!=0){
			arr = null;
		} else {
			arr = new Object[] { alpha };
			s0 = "11";
		}

		String s1 = i != 0 ? null : String.format(s2, arr);
		stringbuilder.append(s1);

		red = i != 0 ? 1 : 0xFF & getRed();
		s0 = i != 0 ? s2 : "%02X";

		arr = i != 0 ? null : new Object[] { red };
		stringbuilder.append(String.format(s0, arr));

		green =  (i != 0 ? 1 : 0xFF & getGreen());
		s0 = i != 0 ? s2 : "%02X";

		arr = i != 0 ? null : new Object[] { green };
		stringbuilder.append(String.format(s0, arr));

		blue = i != 0 ? 1 : (0xFF & getBlue());
		s0 = i != 0 ? s2 : "%02X";

		arr = i != 0 ? null : new Object[] { blue };
		stringbuilder.append(String.format(s0, arr));

		return stringbuilder.toString();
	}
}
