/*
 * Holds attribute-id arrays and index constants, all fixed once in the static block. indexZero to
 * indexTwo fit three-entry arrays such as attrsBase and attrsDivider, while indexAltZero and
 * indexAltOne fit two-entry ones like attrsShort and attrsPair. attrsEmpty and attrsNone have no
 * entries, so any index into them throws.
 */
package app.ids;

public final class StyleableRes {

    public static final int indexZero;
    public static final int indexOne;
    public static final int indexTwo;

    public static final int indexAltZero;
    public static final int indexAltOne;

    public static final int[] attrsBase;
    public static final int[] attrsExtended;
    public static final int[] attrsEmpty;
    public static final int[] attrsDivider;
    public static final int[] attrsShort;
    public static final int[] attrsNone;
    public static final int[] attrsPair;

    static {
        indexZero = 0;
        indexOne = 1;
        indexTwo = 2;
        indexAltZero = 0;
        indexAltOne = 1;

        attrsBase = new int[]{
                16843173,
                16843551,
                2130968618
        };
        attrsExtended = new int[]{
                2130968925,
                2130968926,
                2130968927,
                2130968928,
                2130968929,
                2130968930,
                2130968931
        };
        attrsEmpty = new int[]{};
        attrsDivider = new int[]{
                16842755,
                16842960,
                16842961
        };
        // Same as attrsDivider without its middle entry.
        attrsShort = new int[]{
                16842755,
                16842961
        };
        attrsNone = new int[]{};
        attrsPair = new int[]{
                16843173,
                16844052
        };
    }

}
