/*
 * Turns text such as "red, blue|T-B" into a list of colours, a gradient type and an orientation,
 * then builds a GradientDrawable from them. Text before "|" is split on commas and each entry is
 * resolved through ColorValue. Text after the "|" picks a direction, or a radial gradient for
 * CENTER. Both constructors run parse, so colors is set before getStartColor or toDrawable reads
 * it.
 */
package app.log;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import java.util.Locale;

public class GradientBuilder {

	private int[] colors;
	private int gradientType;
	private Orientation orientation;
	/**
	 * A colour name that ColorValue resolves whenever an entry does not parse.
	 */
	private String defaultColor = "Transparent";

	public GradientBuilder(String paramString) {
		parse(paramString);
	}

	/** defaultColor stands in for each colour that does not parse. */
	public GradientBuilder(String paramString, String defaultColor) {
		this.defaultColor = defaultColor;
		parse(paramString);
	}

	/**
	 * CENTER only switches to a radial gradient and leaves the orientation that parse set. Any
	 * text not matched by a case falls back to LEFT_RIGHT.
	 */
	private void parseOrientation(String str) {
		try {
			String orientation = str.toUpperCase(Locale.ROOT);

			switch (orientation) {
			case "L-R":
				this.orientation = Orientation.LEFT_RIGHT;
				break;
			case "T-B":
				this.orientation = Orientation.TOP_BOTTOM;
				break;
			case "LB-RT":
				this.orientation = Orientation.BL_TR;
				break;
			case "LT-RB":
				this.orientation = Orientation.TL_BR;
				break;
			case "CENTER":
				this.gradientType = GradientDrawable.RADIAL_GRADIENT;
				break;
			default:
				this.orientation = Orientation.LEFT_RIGHT;
				break;
			}
		} catch (GradientException ex) {
		}
	}

	public void parse(String property) {
		try {
			// Type and orientation are reset first, so parsing again does not keep an earlier
			// CENTER or direction.
			gradientType = GradientDrawable.LINEAR_GRADIENT;

			this.orientation = Orientation.LEFT_RIGHT;
			boolean colorParsed;
			String split[];

			// The bar is escaped because split takes a regex. "red, blue|T-B" gives the colours
			// 0xffff0000 and 0xff0000ff with TOP_BOTTOM.
			split = property.split("\\|");
			colorParsed = false;

			if (split.length >= 1) {
				String values = split[0];
				if (split.length > 1) {
					String orientation = split[1];
					parseOrientation(orientation.trim());
				}
				// Java's split drops trailing empty strings, so "," yields no entries and leaves
				// colorParsed false, while "" yields one empty entry.
				split = values.split(",");
				if (split.length > 0) {
					colors = new int[split.length];
					for (int i = 0; i < split.length; i++) {
						// Unknown names become the default colour. An empty entry, such as from "",
						// also resolves this way and is logged.
						colors[i] = new ColorValue(split[i].trim(), defaultColor)
								.getColor();

					}
					colorParsed = true;
				}
			}

			// Reached for input such as "," or "|", whose split arrays are empty; one transparent
			// colour stands in.
			if (!colorParsed) {
				colors = new int[1];
				colors[0] = Color.TRANSPARENT;
			}
		} catch (GradientException ex) {
		}
	}

	public int getStartColor() {
		int colorVal = 0;

		try {
			colorVal = colors[0];
		} catch (GradientException ex) {
		}
		return colorVal;
	}

	/**
	 * A single colour gives a solid fill, and two or more give a gradient. The orientation is
	 * applied even when the type is radial.
	 */
	public GradientDrawable toDrawable() {

		GradientDrawable gradDrawable = new GradientDrawable();
		if (colors.length > 1) {
			gradDrawable.setColors(colors);
		} else {
			gradDrawable.setColor(colors[0]);
		}

		gradDrawable.setGradientType(gradientType);
		gradDrawable.setOrientation(orientation);

		return gradDrawable;
	}
}
