package app.log;

import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.action2.Data;
import app.data.TemplateUtils;

public class TextStyler {

	/**
     * Store the styles, keyed by id.
     */
	public static Map<String, List<StyleSpec>> styles;

	/**
     * Apply the textColor style spans stored for the given id to the text.
     */
	public static SpannableString applySpans(SpannableString spannableString, String id) {

		// get the style information for this text view 
		if (styles != null) {
			if (styles.containsKey(id)) {

				if (!TextUtils.isEmpty(spannableString)) {

					if (spannableString.length() > 0) {

						// get the style info for this type id
						List<StyleSpec> specs = styles.get(id);

						if (specs != null) {
							if (specs.size() > 0) {

								// iterate over the style specs and apply the 
								// range style onto the structure 
								for (int i = 0; i < specs.size(); i++) {
									if (!TextUtils.isEmpty(specs.get(i).getProperty())) {

										// Entries of any other kind are skipped, and only text
										// colors become spans.
										if (specs.get(i).getProperty().equalsIgnoreCase("textColor")) {

											// read the color value
											String baseColor = specs.get(i)
													.getValue();
											// "Black" is the fallback color name passed with the
											// stored value.
											ColorValue colorValue = new ColorValue(
													baseColor, "Black");

											// Store the annotation range
											Data range = TemplateUtils
													.parseIndexRange(
															spannableString
																	.length(),
															specs.get(i)
																	.getRange());

											// -99999 marks a missing index. A span is set only
											// when both ends parsed.
											int startIndex = range.getInt(
													"start_index", -99999);
											int endIndex = range.getInt(
													"end_index", -99999);

											// Apply the spans
											if (startIndex != -99999
													&& endIndex != -99999) {
												// Flag 0 sets no span mode. Spans are added in list
												// order, so later colors on an overlapping range are
												// added after earlier ones.
												spannableString
														.setSpan(
																new ForegroundColorSpan(
																		colorValue
																				.getColor()
																				.intValue()),
																startIndex,
																endIndex, 0);

											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return spannableString;
	}

	/**
     * Load the styles from the given data. Each value holds style entries
     * separated by ",".
     */
	public static void loadStyles(Data styleValue) {
		// A null argument leaves the stored styles untouched.
		if (styleValue != null) {

			// first parse the style into discrete components
			Iterator<String> it = styleValue.keys();

			// Later loads merge into the same map. A repeated key replaces its whole list, and
			// other keys stay.
			if (styles == null) {
				styles = new HashMap<String, List<StyleSpec>>();
			}

			// parse the style
			while (it.hasNext()) {
				List<StyleSpec> spec = new ArrayList<StyleSpec>();
				String key = it.next().toString();
				String entry = styleValue.getString(key);

				// split at ","
				String styleEntries[] = entry.split(",");
				for (int i = 0; i < styleEntries.length; i++) {
					// also get the value of the styles in that entry
					StyleSpec style = new StyleSpec(styleEntries[i].trim());
					if (isValid(style)) {
						spec.add(style);
					}
				}

				// add each one of the specs to the style key
				styles.put(key, spec);
			}
		}
	}

	/** 
     * Check for validity. 
     */
	private static boolean isValid(StyleSpec spec) {
		// All three parts must be non-empty for a spec to be kept.
		try {
			if (!TextUtils.isEmpty(spec.getProperty())
					&& !TextUtils.isEmpty(spec.getValue())
					&& !TextUtils.isEmpty(spec.getRange())) {
				return true;
			}
		} catch (SpanException e) {
		}

		return false;
	}
}
