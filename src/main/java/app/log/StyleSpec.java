package app.log;

import android.text.TextUtils;

/******************************************************************************
* A style entry of three parts separated by "|". It is used to set spans on
* text; currently only textColor is applied.
******************************************************************************/
public class StyleSpec {

	private static String TAG = "Style";
	protected String range = "";
	protected String property = "";
	protected String value = "";
	
	/**
	 * Needs exactly three "|"-separated parts, or all fields stay "". For example "a|b|" gives
	 * only two parts, because split drops trailing empty strings, while "a||c" gives three with an
	 * empty middle. Null or empty input is ignored.
	 */
	public StyleSpec(String style) {

		if (!TextUtils.isEmpty(style)) {
			if (style.length() > 0) {
				// parse the style
				try {
					String list[] = style.split("\\|");
					if (list.length == 3) {
						this.range = list[0].trim();
						this.property = list[1].trim();
						this.value = list[2].trim();
					}
				} catch (Exception e) {
					Logger.log(TAG, "Error while getting the style:"
							+ e.toString());
				}
			}
		}
	}
	
	public String getRange() {
		return range;
	}
	
	public String getProperty() {
		return property;
	}
	
	public String getValue() {
		return value;
	}
}
