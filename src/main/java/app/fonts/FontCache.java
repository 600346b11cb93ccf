/*
 * Loads a fixed list of font files from the app's assets/fonts folder and keeps each one in a
 * shared static map under an upper-case FAMILY-WEIGHT key, so other code can fetch a ready
 * Typeface by name instead of reading the file again. The map is created empty when the class is
 * initialised and only gains entries when loadTypefaces runs with a Context, whose getAssets()
 * result is passed to each Typeface.createFromAsset call. Fonts are created and stored one at a
 * time in a fixed family order, and each one is put into the map before the next file is opened.
 * Most of the method passes an int counter and a numeric string from one if/else test to the next,
 * and those values alone decide which branch runs; the last stretch is plain one-line put calls.
 */
package app.fonts;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no instance state. The only shared state is the static map below, which loadTypefaces fills
 * and callers read directly through the public field, so any code holding the class can also add,
 * replace or remove entries.
 */
public class FontCache {

	/**
	 * Maps an upper-case FAMILY-WEIGHT key to its loaded Typeface. Keys are written by hand and do
	 * not always mirror the file name: RedHatText-Regular.ttf is stored under REDHAT-REGULAR and
	 * OpenSans-Semibold.ttf under OPENSANS-SEMIBOLD, so lookups must use the key exactly as
	 * spelled in loadTypefaces. Because this is a HashMap, get returns null for a key that was
	 * never stored, which includes every key until loadTypefaces has run. The map has no locking,
	 * so filling it on one thread while reading it on another needs ordering from outside this
	 * class.
	 */
	public static final Map<String, Typeface> typefaces;

	static {
		// Runs once when the class is initialised, so the map exists, empty, before loadTypefaces
		// or any reader touches it. Since the field is final, every later call reuses this same
		// map, and a second loadTypefaces call overwrites each key with a newly created Typeface
		// instead of adding a second entry.
		typefaces = new HashMap<>();
	}

	// The step counter and the "0"/"27" flag strings only steer the control flow;
	// on every run each font is loaded and stored under its key, in order.
	public static void loadTypefaces(Context context) {
		// lastFlag, together with altFlag and lastStep further down, only feeds the tail handling
		// of the TITILLIUMWEB-BOLD and TITILLIUMWEB-BOLDITALIC entries. It keeps the value "0"
		// along the path the constants select, and that is what lets the TITILLIUMWEB-BOLD entry
		// be stored.
		String lastFlag = "0";
		// Integer.parseInt("0") yields 0, so the conditional on the next line passes
		// context.getAssets() and not null to the first createFromAsset call.
		int firstCheck = Integer.parseInt("0");
		// lastAssets stays null until the lastStep test near the end assigns context.getAssets(),
		// and the TITILLIUMWEB-BOLDITALIC load reads it, so that assignment has to happen before
		// that load.
		AssetManager lastAssets = null;
		// The first font is loaded before any branching and before the map is touched.
		// Typeface.createFromAsset throws a RuntimeException when the named asset cannot be found,
		// so a missing file here leaves the map empty. A failure at any later font leaves only the
		// entries stored before it, and lookups of later keys then return null.
		Typeface MERRIWEATHER_BLACK_TYPEFACE = Typeface.createFromAsset(firstCheck != 0 ? null : context.getAssets(),
				"fonts/Merriweather-Black.ttf");
		// secondCheck is also 0, so the else branch below runs. It stores the first typeface and
		// sets step to 3 and str to "27", the non-zero state that the next group's first test
		// needs in order to take its loading branch.
		int secondCheck = Integer.parseInt("0");
		String altFlag = "27";
		int step;
		String str;
		if (secondCheck != 0) {
			str = "0";
			step = 7;
		} else {
			// This is the only entry in the chained section whose key is a literal. Every later
			// group stores under a local String that was assigned in the group's first branch.
			typefaces.put("MERRIWEATHER-BLACK", MERRIWEATHER_BLACK_TYPEFACE);
			step = 3;
			str = "27";
		}
		// lastStep starts at 0 and is not touched again until the TITILLIUMWEB-BOLD group. There
		// the put branch raises it to 11, and that value makes the final test fetch lastAssets.
		int lastStep = 0;
		AssetManager assetsforMWBItalic;
		String MERRIWEATHER_BLACKITALIC;
		// From here each font takes three if/else tests that alternate between step != 0 and
		// Integer.parseInt(str) != 0. On the taken path, every branch that resets step to 0 also
		// sets str to "0", and every branch that adds to step also sets str to "27". Each test
		// therefore finds the value that sends it to the working branch: first fetch the
		// AssetManager and key, then create the Typeface, then put it. Trace for this group: step
		// 3 passes, then both are reset, then "0" selects the create and step becomes 0 + 4 = 4.
		if (step != 0) {
			assetsforMWBItalic = context.getAssets();
			str = "0";
			// The key and the AssetManager are assigned in the same branch, so they are always set
			// together. If an edit to step made the else branch run, both would stay null, and the
			// later put would store a null key with a null value, which a HashMap accepts without
			// complaint.
			MERRIWEATHER_BLACKITALIC = "MERRIWEATHER-BLACKITALIC";
			step = 0;
		} else {
			step += 14;
			MERRIWEATHER_BLACKITALIC = null;
			assetsforMWBItalic = null;
		}
		Typeface MERRIWEATHER_BLACKITALIC_TYPEFACE;
		// str is "0" after the branch above, so parseInt gives 0 and the else branch loads
		// Merriweather-BlackItalic.ttf. That branch raises step from 0 to 4 and sets str to "27",
		// so the put test that follows passes.
		if (Integer.parseInt(str) != 0) {
			step += 11;
			MERRIWEATHER_BLACKITALIC_TYPEFACE = null;
		} else {
			MERRIWEATHER_BLACKITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMWBItalic,
					"fonts/Merriweather-BlackItalic.ttf");
			step += 4;
			str = "27";
		}
		// step is 4, so the entry is stored, and step and str go back to 0 and "0". The
		// MERRIWEATHER_BOLD group that follows tests str first, so it sees the "0" it needs.
		if (step != 0) {
			typefaces.put(MERRIWEATHER_BLACKITALIC, MERRIWEATHER_BLACKITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 5;
		}
		AssetManager assetsforMWBold;
		String MERRIWEATHER_BOLD;
		// The group shape now flips: this group tests str, then step, then str, while the previous
		// one tested step, str, step. Each group's first test reads the variable that the previous
		// group's last branch left in its working state. Trace: str "0" gives the else branch,
		// step 0 + 2 = 2 and str "27"; step 2 then selects the load and resets both; str "0" then
		// selects the put, and step becomes 8.
		if (Integer.parseInt(str) != 0) {
			step += 13;
			assetsforMWBold = null;
			MERRIWEATHER_BOLD = null;
		} else {
			assetsforMWBold = context.getAssets();
			step += 2;
			MERRIWEATHER_BOLD = "MERRIWEATHER-BOLD";
			str = "27";
		}
		Typeface MERRIWEATHER_BOLD_TYPEFACE;
		if (step != 0) {
			MERRIWEATHER_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforMWBold,
					"fonts/Merriweather-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 13;
			MERRIWEATHER_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 8;
		} else {
			typefaces.put(MERRIWEATHER_BOLD, MERRIWEATHER_BOLD_TYPEFACE);
			step += 8;
			str = "27";
		}
		AssetManager assetsforMWBoldItalic;
		String MERRIWEATHER_BOLDITALIC;
		// The BOLD put left step at 8, so this first test passes and both values are reset. The
		// create then raises step to 9, which lets the put below run before both are cleared again
		// for the MERRIWEATHER_ITALIC group.
		if (step != 0) {
			assetsforMWBoldItalic = context.getAssets();
			str = "0";
			MERRIWEATHER_BOLDITALIC = "MERRIWEATHER-BOLDITALIC";
			step = 0;
		} else {
			step += 14;
			MERRIWEATHER_BOLDITALIC = null;
			assetsforMWBoldItalic = null;
		}
		Typeface MERRIWEATHER_BOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 9;
			MERRIWEATHER_BOLDITALIC_TYPEFACE = null;
		} else {
			MERRIWEATHER_BOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMWBoldItalic,
					"fonts/Merriweather-BoldItalic.ttf");
			step += 9;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MERRIWEATHER_BOLDITALIC, MERRIWEATHER_BOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 9;
		}
		AssetManager assetsforMWItalic;
		String MERRIWEATHER_ITALIC;
		// str is "0", so the else branch fetches the AssetManager and raises step to 4. The load
		// then resets both values, and the put raises step to 4 again, handing a non-zero step to
		// the LIGHT group.
		if (Integer.parseInt(str) != 0) {
			step += 6;
			assetsforMWItalic = null;
			MERRIWEATHER_ITALIC = null;
		} else {
			assetsforMWItalic = context.getAssets();
			step += 4;
			MERRIWEATHER_ITALIC = "MERRIWEATHER-ITALIC";
			str = "27";
		}
		Typeface MERRIWEATHER_ITALIC_TYPEFACE;
		if (step != 0) {
			MERRIWEATHER_ITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMWItalic,
					"fonts/Merriweather-Italic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 6;
			MERRIWEATHER_ITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 10;
		} else {
			typefaces.put(MERRIWEATHER_ITALIC, MERRIWEATHER_ITALIC_TYPEFACE);
			step += 4;
			str = "27";
		}
		AssetManager assetsforMWLight;
		String MERRIWEATHER_LIGHT;
		// step 4 passes here. The create adds 4, the put resets to 0 and "0", and the LIGHTITALIC
		// group starts with a str test.
		if (step != 0) {
			assetsforMWLight = context.getAssets();
			str = "0";
			MERRIWEATHER_LIGHT = "MERRIWEATHER-LIGHT";
			step = 0;
		} else {
			step += 6;
			assetsforMWLight = null;
			MERRIWEATHER_LIGHT = null;
		}
		Typeface MERRIWEATHER_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 13;
			MERRIWEATHER_LIGHT_TYPEFACE = null;
		} else {
			MERRIWEATHER_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforMWLight,
					"fonts/Merriweather-Light.ttf");
			step += 4;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MERRIWEATHER_LIGHT, MERRIWEATHER_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 13;
		}
		AssetManager assetsforMWLightItalic;
		String MERRIWEATHER_LIGHTITALIC;
		// Trace: str "0" selects the fetch branch and step becomes 10. Step 10 selects the load
		// and resets both values. str "0" then selects the put, and step becomes 13, which is what
		// the REGULAR group's first test reads.
		if (Integer.parseInt(str) != 0) {
			step += 15;
			assetsforMWLightItalic = null;
			MERRIWEATHER_LIGHTITALIC = null;
		} else {
			assetsforMWLightItalic = context.getAssets();
			step += 10;
			MERRIWEATHER_LIGHTITALIC = "MERRIWEATHER-LIGHTITALIC";
			str = "27";
		}
		Typeface MERRIWEATHER_LIGHTITALIC_TYPEFACE;
		if (step != 0) {
			MERRIWEATHER_LIGHTITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMWLightItalic,
					"fonts/Merriweather-LightItalic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 9;
			MERRIWEATHER_LIGHTITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 14;
		} else {
			typefaces.put(MERRIWEATHER_LIGHTITALIC, MERRIWEATHER_LIGHTITALIC_TYPEFACE);
			step += 13;
			str = "27";
		}
		AssetManager assetsforMWRegular;
		String MERRIWEATHER_REGULAR;
		// This is the last Merriweather weight. step 13 passes, the create adds 13, and the put
		// leaves step at 0 and str at "0", so the first Montserrat group can start with a str
		// test.
		if (step != 0) {
			assetsforMWRegular = context.getAssets();
			str = "0";
			MERRIWEATHER_REGULAR = "MERRIWEATHER-REGULAR";
			step = 0;
		} else {
			step += 6;
			assetsforMWRegular = null;
			MERRIWEATHER_REGULAR = null;
		}
		Typeface MERRIWEATHER_REGULAR_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 11;
			MERRIWEATHER_REGULAR_TYPEFACE = null;
		} else {
			MERRIWEATHER_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforMWRegular,
					"fonts/Merriweather-Regular.ttf");
			step += 13;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MERRIWEATHER_REGULAR, MERRIWEATHER_REGULAR_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 8;
		}
		AssetManager assetsforMTSBlack;
		String MONTSERRAT_BLACK;
		// The Montserrat groups keep the same alternation and differ only in the amounts added.
		// Here str "0" gives step 14, the load resets both values, and the put leaves step at 6
		// for the BLACKITALIC group's step test. Any non-zero amount would select the same
		// branches, because each test only distinguishes zero from non-zero.
		if (Integer.parseInt(str) != 0) {
			step += 10;
			assetsforMTSBlack = null;
			MONTSERRAT_BLACK = null;
		} else {
			assetsforMTSBlack = context.getAssets();
			step += 14;
			MONTSERRAT_BLACK = "MONTSERRAT-BLACK";
			str = "27";
		}
		Typeface MONTSERRAT_BLACK_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_BLACK_TYPEFACE = Typeface.createFromAsset(assetsforMTSBlack,
					"fonts/Montserrat-Black.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			MONTSERRAT_BLACK_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 4;
		} else {
			typefaces.put(MONTSERRAT_BLACK, MONTSERRAT_BLACK_TYPEFACE);
			step += 6;
			str = "27";
		}
		AssetManager assetsforMTSBlackItalic;
		String MONTSERRAT_BLACKITALIC;
		// step 6 passes and both values are reset. The create raises step to 11, the put clears
		// it, and the BOLD group starts with str "0".
		if (step != 0) {
			assetsforMTSBlackItalic = context.getAssets();
			str = "0";
			MONTSERRAT_BLACKITALIC = "MONTSERRAT-BLACKITALIC";
			step = 0;
		} else {
			step += 15;
			assetsforMTSBlackItalic = null;
			MONTSERRAT_BLACKITALIC = null;
		}
		Typeface MONTSERRAT_BLACKITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 9;
			MONTSERRAT_BLACKITALIC_TYPEFACE = null;
		} else {
			MONTSERRAT_BLACKITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSBlackItalic,
					"fonts/Montserrat-BlackItalic.ttf");
			step += 11;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_BLACKITALIC, MONTSERRAT_BLACKITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 13;
		}
		AssetManager assetsforMTSBold;
		String MONTSERRAT_BOLD;
		// Trace: str "0" gives 0 + 13 = 13, the load resets both values, and the put adds 2. The
		// resulting step of 2 carries the BOLDITALIC group into its fetch branch.
		if (Integer.parseInt(str) != 0) {
			step += 5;
			assetsforMTSBold = null;
			MONTSERRAT_BOLD = null;
		} else {
			assetsforMTSBold = context.getAssets();
			step += 13;
			MONTSERRAT_BOLD = "MONTSERRAT-BOLD";
			str = "27";
		}
		Typeface MONTSERRAT_BOLD_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforMTSBold,
					"fonts/Montserrat-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			MONTSERRAT_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 6;
		} else {
			typefaces.put(MONTSERRAT_BOLD, MONTSERRAT_BOLD_TYPEFACE);
			step += 2;
			str = "27";
		}
		AssetManager assetsforMTSBoldItalic;
		String MONTSERRAT_BOLDITALIC;
		if (step != 0) {
			assetsforMTSBoldItalic = context.getAssets();
			str = "0";
			MONTSERRAT_BOLDITALIC = "MONTSERRAT-BOLDITALIC";
			step = 0;
		} else {
			step += 10;
			assetsforMTSBoldItalic = null;
			MONTSERRAT_BOLDITALIC = null;
		}
		Typeface MONTSERRAT_BOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 7;
			MONTSERRAT_BOLDITALIC_TYPEFACE = null;
		} else {
			MONTSERRAT_BOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSBoldItalic,
					"fonts/Montserrat-BoldItalic.ttf");
			step += 11;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_BOLDITALIC, MONTSERRAT_BOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 8;
		}
		AssetManager assetsforMTSExtraBold;
		String MONTSERRAT_EXTRABOLD;
		// Trace for EXTRABOLD: str "0" gives step 14, the load resets both values, and the put
		// raises step to 15. The EXTRABOLDITALIC group that follows opens with a step test that 15
		// passes, then its create adds 8 and its put resets both values.
		if (Integer.parseInt(str) != 0) {
			step += 14;
			assetsforMTSExtraBold = null;
			MONTSERRAT_EXTRABOLD = null;
		} else {
			assetsforMTSExtraBold = context.getAssets();
			step += 14;
			MONTSERRAT_EXTRABOLD = "MONTSERRAT-EXTRABOLD";
			str = "27";
		}
		Typeface MONTSERRAT_EXTRABOLD_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_EXTRABOLD_TYPEFACE = Typeface.createFromAsset(assetsforMTSExtraBold,
					"fonts/Montserrat-ExtraBold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			MONTSERRAT_EXTRABOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 7;
		} else {
			typefaces.put(MONTSERRAT_EXTRABOLD, MONTSERRAT_EXTRABOLD_TYPEFACE);
			step += 15;
			str = "27";
		}
		AssetManager assetsforMTSExtraBoldItalic;
		String MONTSERRAT_EXTRABOLDITALIC;
		if (step != 0) {
			assetsforMTSExtraBoldItalic = context.getAssets();
			str = "0";
			MONTSERRAT_EXTRABOLDITALIC = "MONTSERRAT-EXTRABOLDITALIC";
			step = 0;
		} else {
			step += 7;
			assetsforMTSExtraBoldItalic = null;
			MONTSERRAT_EXTRABOLDITALIC = null;
		}
		Typeface MONTSERRAT_EXTRABOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 8;
			MONTSERRAT_EXTRABOLDITALIC_TYPEFACE = null;
		} else {
			MONTSERRAT_EXTRABOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSExtraBoldItalic,
					"fonts/Montserrat-ExtraBoldItalic.ttf");
			step += 8;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_EXTRABOLDITALIC, MONTSERRAT_EXTRABOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 14;
		}
		AssetManager assetsforMTSExtraLight;
		String MONTSERRAT_EXTRALIGHT;
		// Trace for EXTRALIGHT: step goes 0 to 2, then back to 0 at the load, then 13 after the
		// put. The following EXTRALIGHTITALIC group reads that 13, resets both values, adds 13 at
		// its create, and clears again at its put.
		if (Integer.parseInt(str) != 0) {
			step += 13;
			assetsforMTSExtraLight = null;
			MONTSERRAT_EXTRALIGHT = null;
		} else {
			assetsforMTSExtraLight = context.getAssets();
			step += 2;
			MONTSERRAT_EXTRALIGHT = "MONTSERRAT-EXTRALIGHT";
			str = "27";
		}
		Typeface MONTSERRAT_EXTRALIGHT_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_EXTRALIGHT_TYPEFACE = Typeface.createFromAsset(assetsforMTSExtraLight,
					"fonts/Montserrat-ExtraLight.ttf");
			str = "0";
			step = 0;
		} else {
			step += 8;
			MONTSERRAT_EXTRALIGHT_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 10;
		} else {
			typefaces.put(MONTSERRAT_EXTRALIGHT, MONTSERRAT_EXTRALIGHT_TYPEFACE);
			step += 13;
			str = "27";
		}
		AssetManager assetsforMTSExtraLightItalic;
		String MONTSERRAT_EXTRALIGHTITALIC;
		if (step != 0) {
			assetsforMTSExtraLightItalic = context.getAssets();
			str = "0";
			MONTSERRAT_EXTRALIGHTITALIC = "MONTSERRAT-EXTRALIGHTITALIC";
			step = 0;
		} else {
			step += 12;
			assetsforMTSExtraLightItalic = null;
			MONTSERRAT_EXTRALIGHTITALIC = null;
		}
		Typeface MONTSERRAT_EXTRALIGHTITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 8;
			MONTSERRAT_EXTRALIGHTITALIC_TYPEFACE = null;
		} else {
			MONTSERRAT_EXTRALIGHTITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSExtraLightItalic,
					"fonts/Montserrat-ExtraLightItalic.ttf");
			step += 13;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_EXTRALIGHTITALIC, MONTSERRAT_EXTRALIGHTITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 8;
		}
		AssetManager assetsforMTSItalic;
		String MONTSERRAT_ITALIC;
		// Trace for ITALIC: str "0" gives step 14, the load resets both values, and the put adds
		// 15. The LIGHT group then passes on 15, creates with step 12, and stores before clearing
		// both values.
		if (Integer.parseInt(str) != 0) {
			step += 10;
			assetsforMTSItalic = null;
			MONTSERRAT_ITALIC = null;
		} else {
			assetsforMTSItalic = context.getAssets();
			step += 14;
			MONTSERRAT_ITALIC = "MONTSERRAT-ITALIC";
			str = "27";
		}
		Typeface MONTSERRAT_ITALIC_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_ITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSItalic,
					"fonts/Montserrat-Italic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 4;
			MONTSERRAT_ITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 15;
		} else {
			typefaces.put(MONTSERRAT_ITALIC, MONTSERRAT_ITALIC_TYPEFACE);
			step += 15;
			str = "27";
		}
		AssetManager assetsforMTSLight;
		String MONTSERRAT_LIGHT;
		if (step != 0) {
			assetsforMTSLight = context.getAssets();
			str = "0";
			MONTSERRAT_LIGHT = "MONTSERRAT-LIGHT";
			step = 0;
		} else {
			step += 13;
			assetsforMTSLight = null;
			MONTSERRAT_LIGHT = null;
		}
		Typeface MONTSERRAT_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 11;
			MONTSERRAT_LIGHT_TYPEFACE = null;
		} else {
			MONTSERRAT_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforMTSLight,
					"fonts/Montserrat-Light.ttf");
			step += 12;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_LIGHT, MONTSERRAT_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 7;
		}
		AssetManager assetsforMTSLightItalic;
		String MONTSERRAT_LIGHTITALIC;
		// Trace for LIGHTITALIC: step 8, then reset at the load, then 14 after the put. That 14
		// opens the MEDIUM group, whose create adds 15 before its put clears both values.
		if (Integer.parseInt(str) != 0) {
			step += 4;
			assetsforMTSLightItalic = null;
			MONTSERRAT_LIGHTITALIC = null;
		} else {
			assetsforMTSLightItalic = context.getAssets();
			step += 8;
			MONTSERRAT_LIGHTITALIC = "MONTSERRAT-LIGHTITALIC";
			str = "27";
		}
		Typeface MONTSERRAT_LIGHTITALIC_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_LIGHTITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSLightItalic,
					"fonts/Montserrat-LightItalic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			MONTSERRAT_LIGHTITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 8;
		} else {
			typefaces.put(MONTSERRAT_LIGHTITALIC, MONTSERRAT_LIGHTITALIC_TYPEFACE);
			step += 14;
			str = "27";
		}
		AssetManager assetsforMTSMedium;
		String MONTSERRAT_MEDIUM;
		if (step != 0) {
			assetsforMTSMedium = context.getAssets();
			str = "0";
			MONTSERRAT_MEDIUM = "MONTSERRAT-MEDIUM";
			step = 0;
		} else {
			step += 10;
			assetsforMTSMedium = null;
			MONTSERRAT_MEDIUM = null;
		}
		Typeface MONTSERRAT_MEDIUM_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 7;
			MONTSERRAT_MEDIUM_TYPEFACE = null;
		} else {
			MONTSERRAT_MEDIUM_TYPEFACE = Typeface.createFromAsset(assetsforMTSMedium,
					"fonts/Montserrat-Medium.ttf");
			step += 15;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_MEDIUM, MONTSERRAT_MEDIUM_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 7;
		}
		AssetManager assetsforMTSMediumItalic;
		String MONTSERRAT_MEDIUMITALIC;
		// Trace for MEDIUMITALIC: str "0" gives step 8, the load resets both values, and the put
		// leaves 6. The REGULAR group then resets both values, adds 6 at its create, and clears
		// again at its put.
		if (Integer.parseInt(str) != 0) {
			step += 8;
			assetsforMTSMediumItalic = null;
			MONTSERRAT_MEDIUMITALIC = null;
		} else {
			assetsforMTSMediumItalic = context.getAssets();
			step += 8;
			MONTSERRAT_MEDIUMITALIC = "MONTSERRAT-MEDIUMITALIC";
			str = "27";
		}
		Typeface MONTSERRAT_MEDIUMITALIC_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_MEDIUMITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSMediumItalic,
					"fonts/Montserrat-MediumItalic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 4;
			MONTSERRAT_MEDIUMITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 8;
		} else {
			typefaces.put(MONTSERRAT_MEDIUMITALIC, MONTSERRAT_MEDIUMITALIC_TYPEFACE);
			step += 6;
			str = "27";
		}
		AssetManager assetsforMTSRegular;
		String MONTSERRAT_REGULAR;
		if (step != 0) {
			assetsforMTSRegular = context.getAssets();
			str = "0";
			MONTSERRAT_REGULAR = "MONTSERRAT-REGULAR";
			step = 0;
		} else {
			step += 14;
			assetsforMTSRegular = null;
			MONTSERRAT_REGULAR = null;
		}
		Typeface MONTSERRAT_REGULAR_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 8;
			MONTSERRAT_REGULAR_TYPEFACE = null;
		} else {
			MONTSERRAT_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforMTSRegular,
					"fonts/Montserrat-Regular.ttf");
			step += 6;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_REGULAR, MONTSERRAT_REGULAR_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 14;
		}
		AssetManager assetsforMTSSemiBold;
		String MONTSERRAT_SEMIBOLD;
		// Trace for SEMIBOLD: step 15, reset at the load, then 12 after the put. The
		// SEMIBOLDITALIC group passes on 12, creates with step 11, and stores.
		if (Integer.parseInt(str) != 0) {
			step += 8;
			assetsforMTSSemiBold = null;
			MONTSERRAT_SEMIBOLD = null;
		} else {
			assetsforMTSSemiBold = context.getAssets();
			step += 15;
			MONTSERRAT_SEMIBOLD = "MONTSERRAT-SEMIBOLD";
			str = "27";
		}
		Typeface MONTSERRAT_SEMIBOLD_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_SEMIBOLD_TYPEFACE = Typeface.createFromAsset(assetsforMTSSemiBold,
					"fonts/Montserrat-SemiBold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 6;
			MONTSERRAT_SEMIBOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 15;
		} else {
			typefaces.put(MONTSERRAT_SEMIBOLD, MONTSERRAT_SEMIBOLD_TYPEFACE);
			step += 12;
			str = "27";
		}
		AssetManager assetsforMTSSemiBoldItalic;
		String MONTSERRAT_SEMIBOLDITALIC;
		if (step != 0) {
			assetsforMTSSemiBoldItalic = context.getAssets();
			str = "0";
			MONTSERRAT_SEMIBOLDITALIC = "MONTSERRAT-SEMIBOLDITALIC";
			step = 0;
		} else {
			step += 4;
			assetsforMTSSemiBoldItalic = null;
			MONTSERRAT_SEMIBOLDITALIC = null;
		}
		Typeface MONTSERRAT_SEMIBOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 5;
			MONTSERRAT_SEMIBOLDITALIC_TYPEFACE = null;
		} else {
			MONTSERRAT_SEMIBOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSSemiBoldItalic,
					"fonts/Montserrat-SemiBoldItalic.ttf");
			step += 11;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_SEMIBOLDITALIC, MONTSERRAT_SEMIBOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 7;
		}
		AssetManager assetsforMTSThin;
		String MONTSERRAT_THIN;
		// Trace for THIN: step 13, reset at the load, then 7 after the put. The THINITALIC group
		// passes on 7, adds 10 at its create, and its put leaves 0 and "0", the state the first
		// Nunito group's str test needs.
		if (Integer.parseInt(str) != 0) {
			step += 12;
			assetsforMTSThin = null;
			MONTSERRAT_THIN = null;
		} else {
			assetsforMTSThin = context.getAssets();
			step += 13;
			MONTSERRAT_THIN = "MONTSERRAT-THIN";
			str = "27";
		}
		Typeface MONTSERRAT_THIN_TYPEFACE;
		if (step != 0) {
			MONTSERRAT_THIN_TYPEFACE = Typeface.createFromAsset(assetsforMTSThin,
					"fonts/Montserrat-Thin.ttf");
			str = "0";
			step = 0;
		} else {
			step += 7;
			MONTSERRAT_THIN_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 8;
		} else {
			typefaces.put(MONTSERRAT_THIN, MONTSERRAT_THIN_TYPEFACE);
			step += 7;
			str = "27";
		}
		AssetManager assetsforMTSThinItalic;
		String MONTSERRAT_THINITALIC;
		if (step != 0) {
			assetsforMTSThinItalic = context.getAssets();
			str = "0";
			MONTSERRAT_THINITALIC = "MONTSERRAT-THINITALIC";
			step = 0;
		} else {
			step += 7;
			assetsforMTSThinItalic = null;
			MONTSERRAT_THINITALIC = null;
		}
		Typeface MONTSERRAT_THINITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 11;
			MONTSERRAT_THINITALIC_TYPEFACE = null;
		} else {
			MONTSERRAT_THINITALIC_TYPEFACE = Typeface.createFromAsset(assetsforMTSThinItalic,
					"fonts/Montserrat-ThinItalic.ttf");
			step += 10;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(MONTSERRAT_THINITALIC, MONTSERRAT_THINITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 8;
		}
		AssetManager assetsforNTOBlack;
		String NUNITO_BLACK;
		// The Nunito groups follow the same alternation. Here str "0" gives step 14, the load
		// resets both values, and the put leaves 14. The BLACKITALIC group then resets both
		// values, adds 2 at its create, and stores.
		if (Integer.parseInt(str) != 0) {
			step += 7;
			assetsforNTOBlack = null;
			NUNITO_BLACK = null;
		} else {
			assetsforNTOBlack = context.getAssets();
			step += 14;
			NUNITO_BLACK = "NUNITO-BLACK";
			str = "27";
		}
		Typeface NUNITO_BLACK_TYPEFACE;
		if (step != 0) {
			NUNITO_BLACK_TYPEFACE = Typeface.createFromAsset(assetsforNTOBlack,
					"fonts/Nunito-Black.ttf");
			str = "0";
			step = 0;
		} else {
			step += 10;
			NUNITO_BLACK_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 10;
		} else {
			typefaces.put(NUNITO_BLACK, NUNITO_BLACK_TYPEFACE);
			step += 14;
			str = "27";
		}
		AssetManager assetsforNTOBlackItalic;
		String NUNITO_BLACKITALIC;
		// This group starts with step 14 and the create adds only 2. Any positive step passes the
		// put test, so the entry is stored and both values are cleared for the BOLD group.
		if (step != 0) {
			assetsforNTOBlackItalic = context.getAssets();
			str = "0";
			NUNITO_BLACKITALIC = "NUNITO-BLACKITALIC";
			step = 0;
		} else {
			step += 12;
			assetsforNTOBlackItalic = null;
			NUNITO_BLACKITALIC = null;
		}
		Typeface NUNITO_BLACKITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 12;
			NUNITO_BLACKITALIC_TYPEFACE = null;
		} else {
			NUNITO_BLACKITALIC_TYPEFACE = Typeface.createFromAsset(assetsforNTOBlackItalic,
					"fonts/Nunito-BlackItalic.ttf");
			step += 2;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(NUNITO_BLACKITALIC, NUNITO_BLACKITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 12;
		}
		AssetManager assetsforNTOBold;
		String NUNITO_BOLD;
		if (Integer.parseInt(str) != 0) {
			step += 10;
			assetsforNTOBold = null;
			NUNITO_BOLD = null;
		} else {
			assetsforNTOBold = context.getAssets();
			step += 6;
			NUNITO_BOLD = "NUNITO-BOLD";
			str = "27";
		}
		Typeface NUNITO_BOLD_TYPEFACE;
		if (step != 0) {
			NUNITO_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforNTOBold,
					"fonts/Nunito-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 8;
			NUNITO_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 7;
		} else {
			typefaces.put(NUNITO_BOLD, NUNITO_BOLD_TYPEFACE);
			step += 15;
			str = "27";
		}
		AssetManager assetsforNTOBoldItalic;
		String NUNITO_BOLDITALIC;
		if (step != 0) {
			assetsforNTOBoldItalic = context.getAssets();
			str = "0";
			NUNITO_BOLDITALIC = "NUNITO-BOLDITALIC";
			step = 0;
		} else {
			step += 8;
			assetsforNTOBoldItalic = null;
			NUNITO_BOLDITALIC = null;
		}
		Typeface NUNITO_BOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 4;
			NUNITO_BOLDITALIC_TYPEFACE = null;
		} else {
			NUNITO_BOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforNTOBoldItalic,
					"fonts/Nunito-BoldItalic.ttf");
			step += 9;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(NUNITO_BOLDITALIC, NUNITO_BOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 12;
		}
		AssetManager assetsforNTOExtraBold;
		String NUNITO_EXTRABOLD;
		// Trace for EXTRABOLD: str "0" gives step 7, the load resets both values, and the put
		// raises step to 10. EXTRABOLDITALIC then passes on 10 and creates with step 15.
		if (Integer.parseInt(str) != 0) {
			step += 7;
			assetsforNTOExtraBold = null;
			NUNITO_EXTRABOLD = null;
		} else {
			assetsforNTOExtraBold = context.getAssets();
			step += 7;
			NUNITO_EXTRABOLD = "NUNITO-EXTRABOLD";
			str = "27";
		}
		Typeface NUNITO_EXTRABOLD_TYPEFACE;
		if (step != 0) {
			NUNITO_EXTRABOLD_TYPEFACE = Typeface.createFromAsset(assetsforNTOExtraBold,
					"fonts/Nunito-ExtraBold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 9;
			NUNITO_EXTRABOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 4;
		} else {
			typefaces.put(NUNITO_EXTRABOLD, NUNITO_EXTRABOLD_TYPEFACE);
			step += 10;
			str = "27";
		}
		AssetManager assetsforNTOExtraBoldItalic;
		String NUNITO_EXTRABOLDITALIC;
		if (step != 0) {
			assetsforNTOExtraBoldItalic = context.getAssets();
			str = "0";
			NUNITO_EXTRABOLDITALIC = "NUNITO-EXTRABOLDITALIC";
			step = 0;
		} else {
			step += 6;
			assetsforNTOExtraBoldItalic = null;
			NUNITO_EXTRABOLDITALIC = null;
		}
		Typeface NUNITO_EXTRABOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 15;
			NUNITO_EXTRABOLDITALIC_TYPEFACE = null;
		} else {
			NUNITO_EXTRABOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforNTOExtraBoldItalic,
					"fonts/Nunito-ExtraBoldItalic.ttf");
			step += 15;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(NUNITO_EXTRABOLDITALIC, NUNITO_EXTRABOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 10;
		}
		AssetManager assetsforNTOExtraLight;
		String NUNITO_EXTRALIGHT;
		// Trace for EXTRALIGHT: step 11, reset at the load, then 11 again after the put. The
		// EXTRALIGHTITALIC group reads it, resets both values, adds 11 at its create, and clears
		// at its put.
		if (Integer.parseInt(str) != 0) {
			step += 15;
			assetsforNTOExtraLight = null;
			NUNITO_EXTRALIGHT = null;
		} else {
			assetsforNTOExtraLight = context.getAssets();
			step += 11;
			NUNITO_EXTRALIGHT = "NUNITO-EXTRALIGHT";
			str = "27";
		}
		Typeface NUNITO_EXTRALIGHT_TYPEFACE;
		if (step != 0) {
			NUNITO_EXTRALIGHT_TYPEFACE = Typeface.createFromAsset(assetsforNTOExtraLight,
					"fonts/Nunito-ExtraLight.ttf");
			str = "0";
			step = 0;
		} else {
			step += 8;
			NUNITO_EXTRALIGHT_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 10;
		} else {
			typefaces.put(NUNITO_EXTRALIGHT, NUNITO_EXTRALIGHT_TYPEFACE);
			step += 11;
			str = "27";
		}
		AssetManager assetsforNTOExtraLightItalic;
		String NUNITO_EXTRALIGHTITALIC;
		if (step != 0) {
			assetsforNTOExtraLightItalic = context.getAssets();
			str = "0";
			NUNITO_EXTRALIGHTITALIC = "NUNITO-EXTRALIGHTITALIC";
			step = 0;
		} else {
			step += 12;
			assetsforNTOExtraLightItalic = null;
			NUNITO_EXTRALIGHTITALIC = null;
		}
		Typeface NUNITO_EXTRALIGHTITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 10;
			NUNITO_EXTRALIGHTITALIC_TYPEFACE = null;
		} else {
			NUNITO_EXTRALIGHTITALIC_TYPEFACE = Typeface.createFromAsset(assetsforNTOExtraLightItalic,
					"fonts/Nunito-ExtraLightItalic.ttf");
			step += 11;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(NUNITO_EXTRALIGHTITALIC, NUNITO_EXTRALIGHTITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 4;
		}
		AssetManager assetsforNTOItalic;
		String NUNITO_ITALIC;
		// Trace for ITALIC: str "0" gives step 7, the load resets both values, and the put leaves
		// 8. The LIGHT group then passes and creates with step 3.
		if (Integer.parseInt(str) != 0) {
			step += 6;
			assetsforNTOItalic = null;
			NUNITO_ITALIC = null;
		} else {
			assetsforNTOItalic = context.getAssets();
			step += 7;
			NUNITO_ITALIC = "NUNITO-ITALIC";
			str = "27";
		}
		Typeface NUNITO_ITALIC_TYPEFACE;
		if (step != 0) {
			NUNITO_ITALIC_TYPEFACE = Typeface.createFromAsset(assetsforNTOItalic,
					"fonts/Nunito-Italic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			NUNITO_ITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 13;
		} else {
			typefaces.put(NUNITO_ITALIC, NUNITO_ITALIC_TYPEFACE);
			step += 8;
			str = "27";
		}
		AssetManager assetsforNTOLight;
		String NUNITO_LIGHT;
		if (step != 0) {
			assetsforNTOLight = context.getAssets();
			str = "0";
			NUNITO_LIGHT = "NUNITO-LIGHT";
			step = 0;
		} else {
			step += 7;
			assetsforNTOLight = null;
			NUNITO_LIGHT = null;
		}
		Typeface NUNITO_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 8;
			NUNITO_LIGHT_TYPEFACE = null;
		} else {
			NUNITO_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforNTOLight,
					"fonts/Nunito-Light.ttf");
			step += 3;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(NUNITO_LIGHT, NUNITO_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 5;
		}
		AssetManager assetsforNTOLightItalic;
		String NUNITO_LIGHTITALIC;
		// Trace for LIGHTITALIC: step 15, reset at the load, then 13 after the put. The REGULAR
		// group passes on 13, adds 2 at its create, and stores.
		if (Integer.parseInt(str) != 0) {
			step += 4;
			assetsforNTOLightItalic = null;
			NUNITO_LIGHTITALIC = null;
		} else {
			assetsforNTOLightItalic = context.getAssets();
			step += 15;
			NUNITO_LIGHTITALIC = "NUNITO-LIGHTITALIC";
			str = "27";
		}
		Typeface NUNITO_LIGHTITALIC_TYPEFACE;
		if (step != 0) {
			NUNITO_LIGHTITALIC_TYPEFACE = Typeface.createFromAsset(assetsforNTOLightItalic,
					"fonts/Nunito-LightItalic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 9;
			NUNITO_LIGHTITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 12;
		} else {
			typefaces.put(NUNITO_LIGHTITALIC, NUNITO_LIGHTITALIC_TYPEFACE);
			step += 13;
			str = "27";
		}
		AssetManager assetsforNTORegular;
		String NUNITO_REGULAR;
		if (step != 0) {
			assetsforNTORegular = context.getAssets();
			str = "0";
			NUNITO_REGULAR = "NUNITO-REGULAR";
			step = 0;
		} else {
			step += 6;
			assetsforNTORegular = null;
			NUNITO_REGULAR = null;
		}
		Typeface NUNITO_REGULAR_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 8;
			NUNITO_REGULAR_TYPEFACE = null;
		} else {
			NUNITO_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforNTORegular,
					"fonts/Nunito-Regular.ttf");
			step += 2;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(NUNITO_REGULAR, NUNITO_REGULAR_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 4;
		}
		AssetManager assetsforNTOSemiBold;
		String NUNITO_SEMIBOLD;
		// Trace for SEMIBOLD: step 13, reset at the load, then 13 after the put. SEMIBOLDITALIC
		// then resets both values, adds 4 at its create, and its put leaves 0 and "0" for the
		// first OpenSans group.
		if (Integer.parseInt(str) != 0) {
			step += 14;
			assetsforNTOSemiBold = null;
			NUNITO_SEMIBOLD = null;
		} else {
			assetsforNTOSemiBold = context.getAssets();
			step += 13;
			NUNITO_SEMIBOLD = "NUNITO-SEMIBOLD";
			str = "27";
		}
		Typeface NUNITO_SEMIBOLD_TYPEFACE;
		if (step != 0) {
			NUNITO_SEMIBOLD_TYPEFACE = Typeface.createFromAsset(assetsforNTOSemiBold,
					"fonts/Nunito-SemiBold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 15;
			NUNITO_SEMIBOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 13;
		} else {
			typefaces.put(NUNITO_SEMIBOLD, NUNITO_SEMIBOLD_TYPEFACE);
			step += 13;
			str = "27";
		}
		AssetManager assetsforNTOSemiBoldItalic;
		String NUNITO_SEMIBOLDITALIC;
		if (step != 0) {
			assetsforNTOSemiBoldItalic = context.getAssets();
			str = "0";
			NUNITO_SEMIBOLDITALIC = "NUNITO-SEMIBOLDITALIC";
			step = 0;
		} else {
			step += 6;
			assetsforNTOSemiBoldItalic = null;
			NUNITO_SEMIBOLDITALIC = null;
		}
		Typeface NUNITO_SEMIBOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 8;
			NUNITO_SEMIBOLDITALIC_TYPEFACE = null;
		} else {
			NUNITO_SEMIBOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforNTOSemiBoldItalic,
					"fonts/Nunito-SemiBoldItalic.ttf");
			step += 4;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(NUNITO_SEMIBOLDITALIC, NUNITO_SEMIBOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 9;
		}
		AssetManager assetsforOSBold;
		String OPENSANS_BOLD;
		// In the OpenSans groups: str "0" gives step 10, the load resets both values, and the put
		// leaves 15. BOLDITALIC passes on 15 and creates with step 3.
		if (Integer.parseInt(str) != 0) {
			step += 14;
			assetsforOSBold = null;
			OPENSANS_BOLD = null;
		} else {
			assetsforOSBold = context.getAssets();
			step += 10;
			OPENSANS_BOLD = "OPENSANS-BOLD";
			str = "27";
		}
		Typeface OPENSANS_BOLD_TYPEFACE;
		if (step != 0) {
			OPENSANS_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforOSBold,
					"fonts/OpenSans-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 12;
			OPENSANS_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 13;
		} else {
			typefaces.put(OPENSANS_BOLD, OPENSANS_BOLD_TYPEFACE);
			step += 15;
			str = "27";
		}
		AssetManager assetsforOSBoldItalic;
		String OPENSANS_BOLDITALIC;
		if (step != 0) {
			assetsforOSBoldItalic = context.getAssets();
			str = "0";
			OPENSANS_BOLDITALIC = "OPENSANS-BOLDITALIC";
			step = 0;
		} else {
			step += 8;
			assetsforOSBoldItalic = null;
			OPENSANS_BOLDITALIC = null;
		}
		Typeface OPENSANS_BOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 5;
			OPENSANS_BOLDITALIC_TYPEFACE = null;
		} else {
			OPENSANS_BOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforOSBoldItalic,
					"fonts/OpenSans-BoldItalic.ttf");
			step += 3;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OPENSANS_BOLDITALIC, OPENSANS_BOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 13;
		}
		AssetManager assetsforOSExtraBold;
		String OPENSANS_EXTRABOLD;
		// Trace for EXTRABOLD: step 10, reset at the load, then 2 after the put. The smallest
		// amounts are enough, since each test only checks for zero.
		if (Integer.parseInt(str) != 0) {
			step += 9;
			assetsforOSExtraBold = null;
			OPENSANS_EXTRABOLD = null;
		} else {
			assetsforOSExtraBold = context.getAssets();
			step += 10;
			OPENSANS_EXTRABOLD = "OPENSANS-EXTRABOLD";
			str = "27";
		}
		Typeface OPENSANS_EXTRABOLD_TYPEFACE;
		if (step != 0) {
			OPENSANS_EXTRABOLD_TYPEFACE = Typeface.createFromAsset(assetsforOSExtraBold,
					"fonts/OpenSans-ExtraBold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 4;
			OPENSANS_EXTRABOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 4;
		} else {
			typefaces.put(OPENSANS_EXTRABOLD, OPENSANS_EXTRABOLD_TYPEFACE);
			step += 2;
			str = "27";
		}
		AssetManager assetsforOSExtraBoldItalic;
		String OPENSANS_EXTRABOLDITALIC;
		if (step != 0) {
			assetsforOSExtraBoldItalic = context.getAssets();
			str = "0";
			OPENSANS_EXTRABOLDITALIC = "OPENSANS-EXTRABOLDITALIC";
			step = 0;
		} else {
			step += 11;
			assetsforOSExtraBoldItalic = null;
			OPENSANS_EXTRABOLDITALIC = null;
		}
		Typeface OPENSANS_EXTRABOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 7;
			OPENSANS_EXTRABOLDITALIC_TYPEFACE = null;
		} else {
			OPENSANS_EXTRABOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforOSExtraBoldItalic,
					"fonts/OpenSans-ExtraBoldItalic.ttf");
			step += 6;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OPENSANS_EXTRABOLDITALIC, OPENSANS_EXTRABOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 4;
		}
		AssetManager assetsforOSItalic;
		String OPENSANS_ITALIC;
		// Trace for ITALIC: str "0" gives step 15, the load resets both values, and the put leaves
		// 3. LIGHT then passes on 3, adds 5 at its create, and stores.
		if (Integer.parseInt(str) != 0) {
			step += 11;
			assetsforOSItalic = null;
			OPENSANS_ITALIC = null;
		} else {
			assetsforOSItalic = context.getAssets();
			step += 15;
			OPENSANS_ITALIC = "OPENSANS-ITALIC";
			str = "27";
		}
		Typeface OPENSANS_ITALIC_TYPEFACE;
		if (step != 0) {
			OPENSANS_ITALIC_TYPEFACE = Typeface.createFromAsset(assetsforOSItalic,
					"fonts/OpenSans-Italic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			OPENSANS_ITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 15;
		} else {
			typefaces.put(OPENSANS_ITALIC, OPENSANS_ITALIC_TYPEFACE);
			step += 3;
			str = "27";
		}
		AssetManager assetsforOSLight;
		String OPENSANS_LIGHT;
		if (step != 0) {
			assetsforOSLight = context.getAssets();
			str = "0";
			OPENSANS_LIGHT = "OPENSANS-LIGHT";
			step = 0;
		} else {
			step += 5;
			assetsforOSLight = null;
			OPENSANS_LIGHT = null;
		}
		Typeface OPENSANS_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 11;
			OPENSANS_LIGHT_TYPEFACE = null;
		} else {
			OPENSANS_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforOSLight,
					"fonts/OpenSans-Light.ttf");
			step += 5;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OPENSANS_LIGHT, OPENSANS_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 12;
		}
		AssetManager assetsforOSLightItalic;
		String OPENSANS_LIGHTITALIC;
		// Trace for LIGHTITALIC: step 3, reset at the load, then 7 after the put. The REGULAR
		// group passes on 7 and creates with step 4.
		if (Integer.parseInt(str) != 0) {
			step += 9;
			assetsforOSLightItalic = null;
			OPENSANS_LIGHTITALIC = null;
		} else {
			assetsforOSLightItalic = context.getAssets();
			step += 3;
			OPENSANS_LIGHTITALIC = "OPENSANS-LIGHTITALIC";
			str = "27";
		}
		Typeface OPENSANS_LIGHTITALIC_TYPEFACE;
		if (step != 0) {
			OPENSANS_LIGHTITALIC_TYPEFACE = Typeface.createFromAsset(assetsforOSLightItalic,
					"fonts/OpenSans-LightItalic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 10;
			OPENSANS_LIGHTITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 10;
		} else {
			typefaces.put(OPENSANS_LIGHTITALIC, OPENSANS_LIGHTITALIC_TYPEFACE);
			step += 7;
			str = "27";
		}
		AssetManager assetsforOSRegular;
		String OPENSANS_REGULAR;
		if (step != 0) {
			assetsforOSRegular = context.getAssets();
			str = "0";
			OPENSANS_REGULAR = "OPENSANS-REGULAR";
			step = 0;
		} else {
			step += 14;
			assetsforOSRegular = null;
			OPENSANS_REGULAR = null;
		}
		Typeface OPENSANS_REGULAR_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 7;
			OPENSANS_REGULAR_TYPEFACE = null;
		} else {
			OPENSANS_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforOSRegular,
					"fonts/OpenSans-Regular.ttf");
			step += 4;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OPENSANS_REGULAR, OPENSANS_REGULAR_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 5;
		}
		AssetManager assetsforOSSemiBold;
		String OPENSANS_SEMIBOLD;
		// Trace for SEMIBOLD: str "0" gives step 9, the load resets both values, and the put
		// leaves 2 for the SEMIBOLDITALIC step test.
		if (Integer.parseInt(str) != 0) {
			step += 12;
			assetsforOSSemiBold = null;
			OPENSANS_SEMIBOLD = null;
		} else {
			assetsforOSSemiBold = context.getAssets();
			step += 9;
			OPENSANS_SEMIBOLD = "OPENSANS-SEMIBOLD";
			str = "27";
		}
		Typeface OPENSANS_SEMIBOLD_TYPEFACE;
		if (step != 0) {
			// The asset is named OpenSans-Semibold.ttf with a lower-case b, while the key is
			// OPENSANS-SEMIBOLD. Renaming the file means changing this path, not the key that
			// callers use.
			OPENSANS_SEMIBOLD_TYPEFACE = Typeface.createFromAsset(assetsforOSSemiBold,
					"fonts/OpenSans-Semibold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 8;
			OPENSANS_SEMIBOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 8;
		} else {
			typefaces.put(OPENSANS_SEMIBOLD, OPENSANS_SEMIBOLD_TYPEFACE);
			step += 2;
			str = "27";
		}
		AssetManager assetsforOSSemiBoldItalic;
		String OPENSANS_SEMIBOLDITALIC;
		if (step != 0) {
			assetsforOSSemiBoldItalic = context.getAssets();
			str = "0";
			OPENSANS_SEMIBOLDITALIC = "OPENSANS-SEMIBOLDITALIC";
			step = 0;
		} else {
			step += 6;
			assetsforOSSemiBoldItalic = null;
			OPENSANS_SEMIBOLDITALIC = null;
		}
		Typeface OPENSANS_SEMIBOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 6;
			OPENSANS_SEMIBOLDITALIC_TYPEFACE = null;
		} else {
			// The same spelling split applies here: the file is OpenSans-SemiboldItalic.ttf and
			// the key is OPENSANS-SEMIBOLDITALIC. The create adds 6, so the put that follows
			// passes and clears both values for the Oswald groups.
			OPENSANS_SEMIBOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforOSSemiBoldItalic,
					"fonts/OpenSans-SemiboldItalic.ttf");
			step += 6;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OPENSANS_SEMIBOLDITALIC, OPENSANS_SEMIBOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 4;
		}
		AssetManager assetsforOSWBold;
		String OSWALD_BOLD;
		// The Oswald groups load fewer weights, with the same alternation. Trace: str "0" gives
		// step 6, the load resets both values, and the put leaves 14 for the EXTRALIGHT group's
		// step test.
		if (Integer.parseInt(str) != 0) {
			step += 10;
			assetsforOSWBold = null;
			OSWALD_BOLD = null;
		} else {
			assetsforOSWBold = context.getAssets();
			step += 6;
			OSWALD_BOLD = "OSWALD-BOLD";
			str = "27";
		}
		Typeface OSWALD_BOLD_TYPEFACE;
		if (step != 0) {
			OSWALD_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforOSWBold,
					"fonts/Oswald-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 7;
			OSWALD_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 5;
		} else {
			typefaces.put(OSWALD_BOLD, OSWALD_BOLD_TYPEFACE);
			step += 14;
			str = "27";
		}
		AssetManager assetsforOSWExtraLight;
		String OSWALD_EXTRALIGHT;
		if (step != 0) {
			assetsforOSWExtraLight = context.getAssets();
			str = "0";
			OSWALD_EXTRALIGHT = "OSWALD-EXTRALIGHT";
			step = 0;
		} else {
			step += 12;
			assetsforOSWExtraLight = null;
			OSWALD_EXTRALIGHT = null;
		}
		Typeface OSWALD_EXTRALIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 15;
			OSWALD_EXTRALIGHT_TYPEFACE = null;
		} else {
			OSWALD_EXTRALIGHT_TYPEFACE = Typeface.createFromAsset(assetsforOSWExtraLight,
					"fonts/Oswald-ExtraLight.ttf");
			step += 4;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OSWALD_EXTRALIGHT, OSWALD_EXTRALIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 12;
		}
		AssetManager assetsforOSWLight;
		String OSWALD_LIGHT;
		// Trace for LIGHT: step 14, reset at the load, then 9 after the put. The MEDIUM group
		// passes on 9 and creates with step 5.
		if (Integer.parseInt(str) != 0) {
			step += 7;
			assetsforOSWLight = null;
			OSWALD_LIGHT = null;
		} else {
			assetsforOSWLight = context.getAssets();
			step += 14;
			OSWALD_LIGHT = "OSWALD-LIGHT";
			str = "27";
		}
		Typeface OSWALD_LIGHT_TYPEFACE;
		if (step != 0) {
			OSWALD_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforOSWLight,
					"fonts/Oswald-Light.ttf");
			str = "0";
			step = 0;
		} else {
			step += 6;
			OSWALD_LIGHT_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 14;
		} else {
			typefaces.put(OSWALD_LIGHT, OSWALD_LIGHT_TYPEFACE);
			step += 9;
			str = "27";
		}
		AssetManager assetsforOSWMedium;
		String OSWALD_MEDIUM;
		if (step != 0) {
			assetsforOSWMedium = context.getAssets();
			str = "0";
			OSWALD_MEDIUM = "OSWALD-MEDIUM";
			step = 0;
		} else {
			step += 5;
			assetsforOSWMedium = null;
			OSWALD_MEDIUM = null;
		}
		Typeface OSWALD_MEDIUM_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 4;
			OSWALD_MEDIUM_TYPEFACE = null;
		} else {
			OSWALD_MEDIUM_TYPEFACE = Typeface.createFromAsset(assetsforOSWMedium,
					"fonts/Oswald-Medium.ttf");
			step += 5;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OSWALD_MEDIUM, OSWALD_MEDIUM_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 11;
		}
		AssetManager assetsforOSWRegular;
		String OSWALD_REGULAR;
		// Trace for REGULAR: str "0" gives step 11, the load resets both values, and the put
		// leaves 12. SEMIBOLD then resets both values, adds 14 at its create, and its put hands 0
		// and "0" to the first Quicksand group.
		if (Integer.parseInt(str) != 0) {
			step += 9;
			assetsforOSWRegular = null;
			OSWALD_REGULAR = null;
		} else {
			assetsforOSWRegular = context.getAssets();
			step += 11;
			OSWALD_REGULAR = "OSWALD-REGULAR";
			str = "27";
		}
		Typeface OSWALD_REGULAR_TYPEFACE;
		if (step != 0) {
			OSWALD_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforOSWRegular,
					"fonts/Oswald-Regular.ttf");
			str = "0";
			step = 0;
		} else {
			step += 6;
			OSWALD_REGULAR_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 8;
		} else {
			typefaces.put(OSWALD_REGULAR, OSWALD_REGULAR_TYPEFACE);
			step += 12;
			str = "27";
		}
		AssetManager assetsforOSWSemiBold;
		String OSWALD_SEMIBOLD;
		if (step != 0) {
			assetsforOSWSemiBold = context.getAssets();
			str = "0";
			OSWALD_SEMIBOLD = "OSWALD-SEMIBOLD";
			step = 0;
		} else {
			step += 7;
			assetsforOSWSemiBold = null;
			OSWALD_SEMIBOLD = null;
		}
		Typeface OSWALD_SEMIBOLD_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 15;
			OSWALD_SEMIBOLD_TYPEFACE = null;
		} else {
			OSWALD_SEMIBOLD_TYPEFACE = Typeface.createFromAsset(assetsforOSWSemiBold,
					"fonts/Oswald-SemiBold.ttf");
			step += 14;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(OSWALD_SEMIBOLD, OSWALD_SEMIBOLD_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 5;
		}
		AssetManager assetsforQSBold;
		String QUICKSAND_BOLD;
		// In the Quicksand groups: str "0" gives step 6, the load resets both values, and the put
		// leaves 10. The LIGHT group passes on 10 and creates with step 15.
		if (Integer.parseInt(str) != 0) {
			step += 5;
			assetsforQSBold = null;
			QUICKSAND_BOLD = null;
		} else {
			assetsforQSBold = context.getAssets();
			step += 6;
			QUICKSAND_BOLD = "QUICKSAND-BOLD";
			str = "27";
		}
		Typeface QUICKSAND_BOLD_TYPEFACE;
		if (step != 0) {
			QUICKSAND_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforQSBold,
					"fonts/Quicksand-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 11;
			QUICKSAND_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 14;
		} else {
			typefaces.put(QUICKSAND_BOLD, QUICKSAND_BOLD_TYPEFACE);
			step += 10;
			str = "27";
		}
		AssetManager assetsforQSLight;
		String QUICKSAND_LIGHT;
		if (step != 0) {
			assetsforQSLight = context.getAssets();
			str = "0";
			QUICKSAND_LIGHT = "QUICKSAND-LIGHT";
			step = 0;
		} else {
			step += 9;
			assetsforQSLight = null;
			QUICKSAND_LIGHT = null;
		}
		Typeface QUICKSAND_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 14;
			QUICKSAND_LIGHT_TYPEFACE = null;
		} else {
			QUICKSAND_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforQSLight,
					"fonts/Quicksand-Light.ttf");
			step += 15;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(QUICKSAND_LIGHT, QUICKSAND_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 8;
		}
		AssetManager assetsforQSMedium;
		String QUICKSAND_MEDIUM;
		// Trace for MEDIUM: step 6, reset at the load, then 10 after the put. The REGULAR group
		// resets both values, adds 2 at its create, and clears both at its put.
		if (Integer.parseInt(str) != 0) {
			step += 10;
			assetsforQSMedium = null;
			QUICKSAND_MEDIUM = null;
		} else {
			assetsforQSMedium = context.getAssets();
			step += 6;
			QUICKSAND_MEDIUM = "QUICKSAND-MEDIUM";
			str = "27";
		}
		Typeface QUICKSAND_MEDIUM_TYPEFACE;
		if (step != 0) {
			QUICKSAND_MEDIUM_TYPEFACE = Typeface.createFromAsset(assetsforQSMedium,
					"fonts/Quicksand-Medium.ttf");
			str = "0";
			step = 0;
		} else {
			step += 13;
			QUICKSAND_MEDIUM_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 4;
		} else {
			typefaces.put(QUICKSAND_MEDIUM, QUICKSAND_MEDIUM_TYPEFACE);
			step += 10;
			str = "27";
		}
		AssetManager assetsforQSRegular;
		String QUICKSAND_REGULAR;
		if (step != 0) {
			assetsforQSRegular = context.getAssets();
			str = "0";
			QUICKSAND_REGULAR = "QUICKSAND-REGULAR";
			step = 0;
		} else {
			step += 8;
			assetsforQSRegular = null;
			QUICKSAND_REGULAR = null;
		}
		Typeface QUICKSAND_REGULAR_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 13;
			QUICKSAND_REGULAR_TYPEFACE = null;
		} else {
			QUICKSAND_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforQSRegular,
					"fonts/Quicksand-Regular.ttf");
			step += 2;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(QUICKSAND_REGULAR, QUICKSAND_REGULAR_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 6;
		}
		AssetManager assetsforRBTBlack;
		String ROBOTO_BLACK;
		// The Roboto groups resume the alternation with str "0". Trace: step 10, reset at the
		// load, then 7 after the put. BLACKITALIC then passes on 7 and creates with step 12.
		if (Integer.parseInt(str) != 0) {
			step += 4;
			assetsforRBTBlack = null;
			ROBOTO_BLACK = null;
		} else {
			assetsforRBTBlack = context.getAssets();
			step += 10;
			ROBOTO_BLACK = "ROBOTO-BLACK";
			str = "27";
		}
		Typeface ROBOTO_BLACK_TYPEFACE;
		if (step != 0) {
			ROBOTO_BLACK_TYPEFACE = Typeface.createFromAsset(assetsforRBTBlack,
					"fonts/Roboto-Black.ttf");
			str = "0";
			step = 0;
		} else {
			step += 14;
			ROBOTO_BLACK_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 4;
		} else {
			typefaces.put(ROBOTO_BLACK, ROBOTO_BLACK_TYPEFACE);
			step += 7;
			str = "27";
		}
		AssetManager assetsforRBTBlackItalic;
		String ROBOTO_BLACKITALIC;
		if (step != 0) {
			assetsforRBTBlackItalic = context.getAssets();
			str = "0";
			ROBOTO_BLACKITALIC = "ROBOTO-BLACKITALIC";
			step = 0;
		} else {
			step += 13;
			assetsforRBTBlackItalic = null;
			ROBOTO_BLACKITALIC = null;
		}
		Typeface ROBOTO_BLACKITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 13;
			ROBOTO_BLACKITALIC_TYPEFACE = null;
		} else {
			ROBOTO_BLACKITALIC_TYPEFACE = Typeface.createFromAsset(assetsforRBTBlackItalic,
					"fonts/Roboto-BlackItalic.ttf");
			step += 12;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTO_BLACKITALIC, ROBOTO_BLACKITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 4;
		}
		AssetManager assetsforRBTBold;
		String ROBOTO_BOLD;
		// Trace for BOLD: str "0" gives step 6, the load resets both values, and the put leaves
		// 13, which BOLDITALIC reads before adding 13 at its own create.
		if (Integer.parseInt(str) != 0) {
			step += 9;
			assetsforRBTBold = null;
			ROBOTO_BOLD = null;
		} else {
			assetsforRBTBold = context.getAssets();
			step += 6;
			ROBOTO_BOLD = "ROBOTO-BOLD";
			str = "27";
		}
		Typeface ROBOTO_BOLD_TYPEFACE;
		if (step != 0) {
			ROBOTO_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforRBTBold,
					"fonts/Roboto-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 11;
			ROBOTO_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 9;
		} else {
			typefaces.put(ROBOTO_BOLD, ROBOTO_BOLD_TYPEFACE);
			step += 13;
			str = "27";
		}
		AssetManager assetsforRBTBoldItalic;
		String ROBOTO_BOLDITALIC;
		if (step != 0) {
			assetsforRBTBoldItalic = context.getAssets();
			str = "0";
			ROBOTO_BOLDITALIC = "ROBOTO-BOLDITALIC";
			step = 0;
		} else {
			step += 8;
			assetsforRBTBoldItalic = null;
			ROBOTO_BOLDITALIC = null;
		}
		Typeface ROBOTO_BOLDITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 6;
			ROBOTO_BOLDITALIC_TYPEFACE = null;
		} else {
			ROBOTO_BOLDITALIC_TYPEFACE = Typeface.createFromAsset(assetsforRBTBoldItalic,
					"fonts/Roboto-BoldItalic.ttf");
			step += 13;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTO_BOLDITALIC, ROBOTO_BOLDITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 15;
		}
		AssetManager assetsforRBTItalic;
		String ROBOTO_ITALIC;
		// Trace for ITALIC: step 6, reset at the load, then 15 after the put. The LIGHT group
		// passes on 15 and creates with step 8.
		if (Integer.parseInt(str) != 0) {
			step += 5;
			assetsforRBTItalic = null;
			ROBOTO_ITALIC = null;
		} else {
			assetsforRBTItalic = context.getAssets();
			step += 6;
			ROBOTO_ITALIC = "ROBOTO-ITALIC";
			str = "27";
		}
		Typeface ROBOTO_ITALIC_TYPEFACE;
		if (step != 0) {
			ROBOTO_ITALIC_TYPEFACE = Typeface.createFromAsset(assetsforRBTItalic,
					"fonts/Roboto-Italic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 15;
			ROBOTO_ITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 5;
		} else {
			typefaces.put(ROBOTO_ITALIC, ROBOTO_ITALIC_TYPEFACE);
			step += 15;
			str = "27";
		}
		AssetManager assetsforRBTLight;
		String ROBOTO_LIGHT;
		if (step != 0) {
			assetsforRBTLight = context.getAssets();
			str = "0";
			ROBOTO_LIGHT = "ROBOTO-LIGHT";
			step = 0;
		} else {
			step += 13;
			assetsforRBTLight = null;
			ROBOTO_LIGHT = null;
		}
		Typeface ROBOTO_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 14;
			ROBOTO_LIGHT_TYPEFACE = null;
		} else {
			ROBOTO_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforRBTLight,
					"fonts/Roboto-Light.ttf");
			step += 8;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTO_LIGHT, ROBOTO_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 10;
		}
		AssetManager assetsforRBTLightItalic;
		String ROBOTO_LIGHTITALIC;
		// Trace for LIGHTITALIC: str "0" gives step 12, the load resets both values, and the put
		// leaves 8. The MEDIUM group passes and creates with step 7.
		if (Integer.parseInt(str) != 0) {
			step += 8;
			assetsforRBTLightItalic = null;
			ROBOTO_LIGHTITALIC = null;
		} else {
			assetsforRBTLightItalic = context.getAssets();
			step += 12;
			ROBOTO_LIGHTITALIC = "ROBOTO-LIGHTITALIC";
			str = "27";
		}
		Typeface ROBOTO_LIGHTITALIC_TYPEFACE;
		if (step != 0) {
			ROBOTO_LIGHTITALIC_TYPEFACE = Typeface.createFromAsset(assetsforRBTLightItalic,
					"fonts/Roboto-LightItalic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 10;
			ROBOTO_LIGHTITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 13;
		} else {
			typefaces.put(ROBOTO_LIGHTITALIC, ROBOTO_LIGHTITALIC_TYPEFACE);
			step += 8;
			str = "27";
		}
		AssetManager assetsforRBTMedium;
		String ROBOTO_MEDIUM;
		if (step != 0) {
			assetsforRBTMedium = context.getAssets();
			str = "0";
			ROBOTO_MEDIUM = "ROBOTO-MEDIUM";
			step = 0;
		} else {
			step += 6;
			assetsforRBTMedium = null;
			ROBOTO_MEDIUM = null;
		}
		Typeface ROBOTO_MEDIUM_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 7;
			ROBOTO_MEDIUM_TYPEFACE = null;
		} else {
			ROBOTO_MEDIUM_TYPEFACE = Typeface.createFromAsset(assetsforRBTMedium,
					"fonts/Roboto-Medium.ttf");
			step += 7;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTO_MEDIUM, ROBOTO_MEDIUM_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 5;
		}
		AssetManager assetsforRBTMediumItalic;
		String ROBOTO_MEDIUMITALIC;
		// Trace for MEDIUMITALIC: step 13, reset at the load, then 12 after the put. REGULAR
		// passes on 12 and also adds 12 at its create.
		if (Integer.parseInt(str) != 0) {
			step += 10;
			assetsforRBTMediumItalic = null;
			ROBOTO_MEDIUMITALIC = null;
		} else {
			assetsforRBTMediumItalic = context.getAssets();
			step += 13;
			ROBOTO_MEDIUMITALIC = "ROBOTO-MEDIUMITALIC";
			str = "27";
		}
		Typeface ROBOTO_MEDIUMITALIC_TYPEFACE;
		if (step != 0) {
			ROBOTO_MEDIUMITALIC_TYPEFACE = Typeface.createFromAsset(assetsforRBTMediumItalic,
					"fonts/Roboto-MediumItalic.ttf");
			str = "0";
			step = 0;
		} else {
			step += 8;
			ROBOTO_MEDIUMITALIC_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 5;
		} else {
			typefaces.put(ROBOTO_MEDIUMITALIC, ROBOTO_MEDIUMITALIC_TYPEFACE);
			step += 12;
			str = "27";
		}
		AssetManager assetsforRBTRegular;
		String ROBOTO_REGULAR;
		if (step != 0) {
			assetsforRBTRegular = context.getAssets();
			str = "0";
			ROBOTO_REGULAR = "ROBOTO-REGULAR";
			step = 0;
		} else {
			step += 10;
			assetsforRBTRegular = null;
			ROBOTO_REGULAR = null;
		}
		Typeface ROBOTO_REGULAR_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 10;
			ROBOTO_REGULAR_TYPEFACE = null;
		} else {
			ROBOTO_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforRBTRegular,
					"fonts/Roboto-Regular.ttf");
			step += 12;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTO_REGULAR, ROBOTO_REGULAR_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 15;
		}
		AssetManager assetsforRBTThin;
		String ROBOTO_THIN;
		// Trace for THIN: str "0" gives step 10, the load resets both values, and the put leaves
		// 12. THINITALIC then resets both values, adds 6 at its create, and its put leaves 0 and
		// "0" for the RobotoSlab groups.
		if (Integer.parseInt(str) != 0) {
			step += 12;
			assetsforRBTThin = null;
			ROBOTO_THIN = null;
		} else {
			assetsforRBTThin = context.getAssets();
			step += 10;
			ROBOTO_THIN = "ROBOTO-THIN";
			str = "27";
		}
		Typeface ROBOTO_THIN_TYPEFACE;
		if (step != 0) {
			ROBOTO_THIN_TYPEFACE = Typeface.createFromAsset(assetsforRBTThin,
					"fonts/Roboto-Thin.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			ROBOTO_THIN_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 15;
		} else {
			typefaces.put(ROBOTO_THIN, ROBOTO_THIN_TYPEFACE);
			step += 12;
			str = "27";
		}
		AssetManager assetsforRBTThinItalic;
		String ROBOTO_THINITALIC;
		if (step != 0) {
			assetsforRBTThinItalic = context.getAssets();
			str = "0";
			ROBOTO_THINITALIC = "ROBOTO-THINITALIC";
			step = 0;
		} else {
			step += 14;
			assetsforRBTThinItalic = null;
			ROBOTO_THINITALIC = null;
		}
		Typeface ROBOTO_THINITALIC_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 15;
			ROBOTO_THINITALIC_TYPEFACE = null;
		} else {
			ROBOTO_THINITALIC_TYPEFACE = Typeface.createFromAsset(assetsforRBTThinItalic,
					"fonts/Roboto-ThinItalic.ttf");
			step += 6;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTO_THINITALIC, ROBOTO_THINITALIC_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 4;
		}
		AssetManager assetsforRBTSBold;
		String ROBOTOSLAB_BOLD;
		// In the RobotoSlab groups: step 4, reset at the load, then 11 after the put. The LIGHT
		// group passes on 11 and also adds 11 at its create.
		if (Integer.parseInt(str) != 0) {
			step += 4;
			assetsforRBTSBold = null;
			ROBOTOSLAB_BOLD = null;
		} else {
			assetsforRBTSBold = context.getAssets();
			step += 4;
			ROBOTOSLAB_BOLD = "ROBOTOSLAB-BOLD";
			str = "27";
		}
		Typeface ROBOTOSLAB_BOLD_TYPEFACE;
		if (step != 0) {
			ROBOTOSLAB_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforRBTSBold,
					"fonts/RobotoSlab-Bold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 11;
			ROBOTOSLAB_BOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 12;
		} else {
			typefaces.put(ROBOTOSLAB_BOLD, ROBOTOSLAB_BOLD_TYPEFACE);
			step += 11;
			str = "27";
		}
		AssetManager assetsforRBTSLight;
		String ROBOTOSLAB_LIGHT;
		if (step != 0) {
			assetsforRBTSLight = context.getAssets();
			str = "0";
			ROBOTOSLAB_LIGHT = "ROBOTOSLAB-LIGHT";
			step = 0;
		} else {
			step += 13;
			assetsforRBTSLight = null;
			ROBOTOSLAB_LIGHT = null;
		}
		Typeface ROBOTOSLAB_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 13;
			ROBOTOSLAB_LIGHT_TYPEFACE = null;
		} else {
			ROBOTOSLAB_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforRBTSLight,
					"fonts/RobotoSlab-Light.ttf");
			step += 11;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTOSLAB_LIGHT, ROBOTOSLAB_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 13;
		}
		AssetManager assetsforRBTSRegular;
		String ROBOTOSLAB_REGULAR;
		// Trace for REGULAR: str "0" gives step 8, the load resets both values, and the put leaves
		// 4. The THIN group passes on 4, creates with step 14, and clears both values for the
		// SourceCodePro groups.
		if (Integer.parseInt(str) != 0) {
			step += 8;
			assetsforRBTSRegular = null;
			ROBOTOSLAB_REGULAR = null;
		} else {
			assetsforRBTSRegular = context.getAssets();
			step += 8;
			ROBOTOSLAB_REGULAR = "ROBOTOSLAB-REGULAR";
			str = "27";
		}
		Typeface ROBOTOSLAB_REGULAR_TYPEFACE;
		if (step != 0) {
			ROBOTOSLAB_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforRBTSRegular,
					"fonts/RobotoSlab-Regular.ttf");
			str = "0";
			step = 0;
		} else {
			step += 5;
			ROBOTOSLAB_REGULAR_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 12;
		} else {
			typefaces.put(ROBOTOSLAB_REGULAR, ROBOTOSLAB_REGULAR_TYPEFACE);
			step += 4;
			str = "27";
		}
		AssetManager assetsforRBTSThin;
		String ROBOTOSLAB_THIN;
		if (step != 0) {
			assetsforRBTSThin = context.getAssets();
			str = "0";
			ROBOTOSLAB_THIN = "ROBOTOSLAB-THIN";
			step = 0;
		} else {
			step += 11;
			assetsforRBTSThin = null;
			ROBOTOSLAB_THIN = null;
		}
		Typeface ROBOTOSLAB_THIN_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 12;
			ROBOTOSLAB_THIN_TYPEFACE = null;
		} else {
			ROBOTOSLAB_THIN_TYPEFACE = Typeface.createFromAsset(assetsforRBTSThin,
					"fonts/RobotoSlab-Thin.ttf");
			step += 14;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(ROBOTOSLAB_THIN, ROBOTOSLAB_THIN_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 14;
		}
		AssetManager assetsforSCPBlack;
		String SOURCECODEPRO_BLACK;
		// In the SourceCodePro groups: str "0" gives step 5, the load resets both values, and the
		// put leaves 8. The BOLD group passes and creates with step 10.
		if (Integer.parseInt(str) != 0) {
			step += 7;
			assetsforSCPBlack = null;
			SOURCECODEPRO_BLACK = null;
		} else {
			assetsforSCPBlack = context.getAssets();
			step += 5;
			SOURCECODEPRO_BLACK = "SOURCECODEPRO-BLACK";
			str = "27";
		}
		Typeface SOURCECODEPRO_BLACK_TYPEFACE;
		if (step != 0) {
			SOURCECODEPRO_BLACK_TYPEFACE = Typeface.createFromAsset(assetsforSCPBlack,
					"fonts/SourceCodePro-Black.ttf");
			str = "0";
			step = 0;
		} else {
			step += 11;
			SOURCECODEPRO_BLACK_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 4;
		} else {
			typefaces.put(SOURCECODEPRO_BLACK, SOURCECODEPRO_BLACK_TYPEFACE);
			step += 8;
			str = "27";
		}
		AssetManager assetsforSCPBold;
		String SOURCECODEPRO_BOLD;
		if (step != 0) {
			assetsforSCPBold = context.getAssets();
			str = "0";
			SOURCECODEPRO_BOLD = "SOURCECODEPRO-BOLD";
			step = 0;
		} else {
			step += 6;
			assetsforSCPBold = null;
			SOURCECODEPRO_BOLD = null;
		}
		Typeface SOURCECODEPRO_BOLD_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 9;
			SOURCECODEPRO_BOLD_TYPEFACE = null;
		} else {
			SOURCECODEPRO_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforSCPBold,
					"fonts/SourceCodePro-Bold.ttf");
			step += 10;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(SOURCECODEPRO_BOLD, SOURCECODEPRO_BOLD_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 10;
		}
		AssetManager assetsforSCPExtraLight;
		String SOURCECODEPRO_EXTRALIGHT;
		// Trace for EXTRALIGHT: step 14, reset at the load, then 8 after the put. LIGHT passes on
		// 8 and creates with step 13.
		if (Integer.parseInt(str) != 0) {
			step += 8;
			assetsforSCPExtraLight = null;
			SOURCECODEPRO_EXTRALIGHT = null;
		} else {
			assetsforSCPExtraLight = context.getAssets();
			step += 14;
			SOURCECODEPRO_EXTRALIGHT = "SOURCECODEPRO-EXTRALIGHT";
			str = "27";
		}
		Typeface SOURCECODEPRO_EXTRALIGHT_TYPEFACE;
		if (step != 0) {
			SOURCECODEPRO_EXTRALIGHT_TYPEFACE = Typeface.createFromAsset(assetsforSCPExtraLight,
					"fonts/SourceCodePro-ExtraLight.ttf");
			str = "0";
			step = 0;
		} else {
			step += 10;
			SOURCECODEPRO_EXTRALIGHT_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 10;
		} else {
			typefaces.put(SOURCECODEPRO_EXTRALIGHT, SOURCECODEPRO_EXTRALIGHT_TYPEFACE);
			step += 8;
			str = "27";
		}
		AssetManager assetsforSCPLight;
		String SOURCECODEPRO_LIGHT;
		if (step != 0) {
			assetsforSCPLight = context.getAssets();
			str = "0";
			SOURCECODEPRO_LIGHT = "SOURCECODEPRO-LIGHT";
			step = 0;
		} else {
			step += 5;
			assetsforSCPLight = null;
			SOURCECODEPRO_LIGHT = null;
		}
		Typeface SOURCECODEPRO_LIGHT_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 4;
			SOURCECODEPRO_LIGHT_TYPEFACE = null;
		} else {
			SOURCECODEPRO_LIGHT_TYPEFACE = Typeface.createFromAsset(assetsforSCPLight,
					"fonts/SourceCodePro-Light.ttf");
			step += 13;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(SOURCECODEPRO_LIGHT, SOURCECODEPRO_LIGHT_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 4;
		}
		AssetManager assetsforSCPMedium;
		String SOURCECODEPRO_MEDIUM;
		// Trace for MEDIUM: str "0" gives step 15, the load resets both values, and the put leaves
		// 6. REGULAR passes and creates with step 12.
		if (Integer.parseInt(str) != 0) {
			step += 8;
			assetsforSCPMedium = null;
			SOURCECODEPRO_MEDIUM = null;
		} else {
			assetsforSCPMedium = context.getAssets();
			step += 15;
			SOURCECODEPRO_MEDIUM = "SOURCECODEPRO-MEDIUM";
			str = "27";
		}
		Typeface SOURCECODEPRO_MEDIUM_TYPEFACE;
		if (step != 0) {
			SOURCECODEPRO_MEDIUM_TYPEFACE = Typeface.createFromAsset(assetsforSCPMedium,
					"fonts/SourceCodePro-Medium.ttf");
			str = "0";
			step = 0;
		} else {
			step += 8;
			SOURCECODEPRO_MEDIUM_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 11;
		} else {
			typefaces.put(SOURCECODEPRO_MEDIUM, SOURCECODEPRO_MEDIUM_TYPEFACE);
			step += 6;
			str = "27";
		}
		AssetManager assetsforSCPRegular;
		String SOURCECODEPRO_REGULAR;
		if (step != 0) {
			assetsforSCPRegular = context.getAssets();
			str = "0";
			SOURCECODEPRO_REGULAR = "SOURCECODEPRO-REGULAR";
			step = 0;
		} else {
			step += 7;
			assetsforSCPRegular = null;
			SOURCECODEPRO_REGULAR = null;
		}
		Typeface SOURCECODEPRO_REGULAR_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 12;
			SOURCECODEPRO_REGULAR_TYPEFACE = null;
		} else {
			SOURCECODEPRO_REGULAR_TYPEFACE = Typeface.createFromAsset(assetsforSCPRegular,
					"fonts/SourceCodePro-Regular.ttf");
			step += 12;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(SOURCECODEPRO_REGULAR, SOURCECODEPRO_REGULAR_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 9;
		}
		AssetManager assetsforSCPSemiBold;
		String SOURCECODEPRO_SEMIBOLD;
		// Trace for SEMIBOLD: step 13, reset at the load, then 11 after the put. That 11 opens the
		// TITILLIUMWEB_BLACK group, which is the last group to use the full three-test shape.
		if (Integer.parseInt(str) != 0) {
			step += 9;
			assetsforSCPSemiBold = null;
			SOURCECODEPRO_SEMIBOLD = null;
		} else {
			assetsforSCPSemiBold = context.getAssets();
			step += 13;
			SOURCECODEPRO_SEMIBOLD = "SOURCECODEPRO-SEMIBOLD";
			str = "27";
		}
		Typeface SOURCECODEPRO_SEMIBOLD_TYPEFACE;
		if (step != 0) {
			// The file is SourceCodePro-Semibold.ttf with a lower-case b, while the key is
			// SOURCECODEPRO-SEMIBOLD. The path must match the asset's own spelling.
			SOURCECODEPRO_SEMIBOLD_TYPEFACE = Typeface.createFromAsset(assetsforSCPSemiBold,
					"fonts/SourceCodePro-Semibold.ttf");
			str = "0";
			step = 0;
		} else {
			step += 14;
			SOURCECODEPRO_SEMIBOLD_TYPEFACE = null;
		}
		if (Integer.parseInt(str) != 0) {
			step += 15;
		} else {
			typefaces.put(SOURCECODEPRO_SEMIBOLD, SOURCECODEPRO_SEMIBOLD_TYPEFACE);
			step += 11;
			str = "27";
		}
		AssetManager assetsforTTWBlack;
		String TITILLIUMWEB_BLACK;
		// step 11 passes and both values are reset. The create adds 4, and the put leaves str at
		// "0", which the TITILLIUMWEB_BOLD group below tests first.
		if (step != 0) {
			assetsforTTWBlack = context.getAssets();
			str = "0";
			TITILLIUMWEB_BLACK = "TITILLIUMWEB-BLACK";
			step = 0;
		} else {
			step += 13;
			assetsforTTWBlack = null;
			TITILLIUMWEB_BLACK = null;
		}
		Typeface TITILLIUMWEB_BLACK_TYPEFACE;
		if (Integer.parseInt(str) != 0) {
			step += 13;
			TITILLIUMWEB_BLACK_TYPEFACE = null;
		} else {
			TITILLIUMWEB_BLACK_TYPEFACE = Typeface.createFromAsset(assetsforTTWBlack,
					"fonts/TitilliumWeb-Black.ttf");
			step += 4;
			str = "27";
		}
		if (step != 0) {
			typefaces.put(TITILLIUMWEB_BLACK, TITILLIUMWEB_BLACK_TYPEFACE);
			str = "0";
			step = 0;
		} else {
			step += 14;
		}
		AssetManager assetsforTTWBold;
		String TITILLIUMWEB_BOLD;
		// str is "0", so the else branch fetches the AssetManager and raises step from 0 to 2.
		// Unlike earlier groups, this branch does not set str to "27", because str is not read
		// again after this test.
		if (Integer.parseInt(str) != 0) {
			step += 6;
			assetsforTTWBold = null;
			TITILLIUMWEB_BOLD = null;
			altFlag = str;
		} else {
			assetsforTTWBold = context.getAssets();
			step += 2;
			TITILLIUMWEB_BOLD = "TITILLIUMWEB-BOLD";
		}
		Typeface TITILLIUMWEB_BOLD_TYPEFACE;
		// step is 2, so the Bold file is loaded. Neither step nor str is reset here, since the
		// tests that follow read lastFlag and lastStep instead.
		if (step != 0) {
			TITILLIUMWEB_BOLD_TYPEFACE = Typeface.createFromAsset(assetsforTTWBold,
					"fonts/TitilliumWeb-Bold.ttf");
		} else {
			// This branch needs step to be 0, and the traced value is 2. So lastStep still holds
			// its starting 0 and lastFlag keeps "0" when the next test runs.
			lastStep = step + 7;
			TITILLIUMWEB_BOLD_TYPEFACE = null;
			lastFlag = altFlag;
		}
		// lastFlag "0" parses to 0, so the TITILLIUMWEB-BOLD entry is stored and lastStep becomes
		// 0 + 11 = 11.
		if (Integer.parseInt(lastFlag) != 0) {
			lastStep += 7;
		} else {
			typefaces.put(TITILLIUMWEB_BOLD, TITILLIUMWEB_BOLD_TYPEFACE);
			lastStep += 11;
		}
		String TITILLIUMWEB_BOLDITALIC;
		// lastStep 11 is non-zero, so lastAssets receives the AssetManager and the key is set. The
		// put below reads lastAssets, which is declared at the top of the method, so this
		// assignment must stay ahead of it.
		if (lastStep != 0) {
			lastAssets = context.getAssets();
			TITILLIUMWEB_BOLDITALIC = "TITILLIUMWEB-BOLDITALIC";
		} else {
			TITILLIUMWEB_BOLDITALIC = null;
		}
		// The key and the load are arguments of one put call. If createFromAsset throws, put is
		// never called and no TITILLIUMWEB-BOLDITALIC entry is added.
		typefaces.put(TITILLIUMWEB_BOLDITALIC, Typeface.createFromAsset(lastAssets,
				"fonts/TitilliumWeb-BoldItalic.ttf"));

		// From here each weight is a single statement with a literal key and its own
		// context.getAssets() call. Adding a font means adding one such line, and reusing an
		// existing key replaces the earlier Typeface, because HashMap.put overwrites.
		typefaces.put("TITILLIUMWEB-EXTRALIGHT", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-ExtraLight.ttf"));

		typefaces.put("TITILLIUMWEB-EXTRALIGHTITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-ExtraLightItalic.ttf"));

		typefaces.put("TITILLIUMWEB-ITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-Italic.ttf"));

		typefaces.put("TITILLIUMWEB-LIGHT", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-Light.ttf"));

		typefaces.put("TITILLIUMWEB-LIGHTITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-LightItalic.ttf"));

		typefaces.put("TITILLIUMWEB-REGULAR", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-Regular.ttf"));

		typefaces.put("TITILLIUMWEB-SEMIBOLD", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-SemiBold.ttf"));

		typefaces.put("TITILLIUMWEB-SEMIBOLDITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/TitilliumWeb-SemiBoldItalic.ttf"));

		// The SOFIAPRO entries follow the same one-line shape. Each key is the file's base name
		// upper-cased without .ttf, so SofiaPro-Black.ttf becomes SOFIAPRO-BLACK.
		typefaces.put("SOFIAPRO-BLACK", Typeface.createFromAsset(context.getAssets(),
				"fonts/SofiaPro-Black.ttf"));

		typefaces.put("SOFIAPRO-BOLD", Typeface.createFromAsset(context.getAssets(),
				"fonts/SofiaPro-Bold.ttf"));

		typefaces.put("SOFIAPRO-LIGHT", Typeface.createFromAsset(context.getAssets(),
				"fonts/SofiaPro-Light.ttf"));

		typefaces.put("SOFIAPRO-MEDIUM", Typeface.createFromAsset(context.getAssets(),
				"fonts/SofiaPro-Medium.ttf"));

		typefaces.put("SOFIAPRO-REGULAR", Typeface.createFromAsset(context.getAssets(),
				"fonts/SofiaPro-Regular.ttf"));

		// Here the key and the file name differ: the files are RedHatText-*.ttf but the keys are
		// REDHAT-*. Callers must ask for REDHAT-REGULAR, not a name built from the file.
		typefaces.put("REDHAT-REGULAR", Typeface.createFromAsset(context.getAssets(),
				"fonts/RedHatText-Regular.ttf"));

		typefaces.put("REDHAT-BOLDITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/RedHatText-BoldItalic.ttf"));

		typefaces.put("REDHAT-BOLD", Typeface.createFromAsset(context.getAssets(),
				"fonts/RedHatText-Bold.ttf"));

		typefaces.put("REDHAT-ITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/RedHatText-Italic.ttf"));

		typefaces.put("REDHAT-MEDIUM", Typeface.createFromAsset(context.getAssets(),
				"fonts/RedHatText-Medium.ttf"));

		typefaces.put("REDHAT-MEDIUMITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/RedHatText-MediumItalic.ttf"));

		// The AVENIRNEXT entries are not in alphabetical order. Lookups do not depend on order,
		// but if a load throws partway through, the order decides which keys already exist.
		typefaces.put("AVENIRNEXT-REGULAR", Typeface.createFromAsset(context.getAssets(),
				"fonts/AvenirNext-Regular.ttf"));

		typefaces.put("AVENIRNEXT-BOLDITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/AvenirNext-BoldItalic.ttf"));

		typefaces.put("AVENIRNEXT-BOLD", Typeface.createFromAsset(context.getAssets(),
				"fonts/AvenirNext-Bold.ttf"));

		typefaces.put("AVENIRNEXT-ITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/AvenirNext-Italic.ttf"));

		typefaces.put("AVENIRNEXT-MEDIUM", Typeface.createFromAsset(context.getAssets(),
				"fonts/AvenirNext-Medium.ttf"));

		// This is the final entry. When it returns without an exception, every key written in this
		// method is present in the map. Any reader that needs these fonts must run after
		// loadTypefaces has completed.
		typefaces.put("AVENIRNEXT-MEDIUMITALIC", Typeface.createFromAsset(context.getAssets(),
				"fonts/AvenirNext-MediumItalic.ttf"));
	}

}
