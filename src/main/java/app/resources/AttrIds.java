/*
 * Holds fixed int arrays of attribute ids, where a value's position in its array is its index, and
 * short runs of index constants that each start at zero: six TAB_INDEX values, two MODE values and
 * four ALIGN values.
 */
package app.resources;

/**
 * Styled attribute id arrays, with the index constants of their entries.
 */
public final class AttrIds {
    
    public static final int TAB_INDEX_0 = 0;
    public static final int TAB_INDEX_1 = 1;
    public static final int TAB_INDEX_2 = 2;
    public static final int TAB_INDEX_3 = 3;
    public static final int TAB_INDEX_4 = 4;
    public static final int TAB_INDEX_5 = 5;
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int ALIGN_0 = 0;
    public static final int ALIGN_1 = 1;
    public static final int ALIGN_2 = 2;
    public static final int ALIGN_3 = 3;
    
    /**
     * Six ids; buttonAttrs repeats these same six in the same order.
     */
    public static final int[] frameAttrs = {
            16843036, 
            16843156, 
            16843157, 
            16843158, 
            16843532, 
            16843533
    };
    
    /**
     * Its second id is also the first of shapeAttrs and the only entry of iconAttrs.
     */
    public static final int[] colorAttrs = {
            16842960, 
            16843161
    };
    
    public static final int[] shapeAttrs = {
            16843161, 
            16843849, 
            16843850, 
            16843851
    };
    
    /**
     * Its first id also opens dimenAttrs.
     */
    public static final int[] sizeAttrs = {
            16843173, 
            16843551, 
            2130968618
    };
    
    /**
     * Seven values, each one greater than the one before.
     */
    public static final int[] spacingAttrs = {
            2130968925, 
            2130968926, 
            2130968927, 
            2130968928, 
            2130968929, 
            2130968930, 
            2130968931
    };
    
    /**
     * As in every array here, ids run in ascending numeric order; inserting one shifts the index
     * of every later entry.
     */
    public static final int[] textAttrs = {
            16844082, 
            16844083, 
            16844095, 
            16844143, 
            16844144, 
            2130968923, 
            2130968932, 
            2130968933, 
            2130968934, 
            2130969435
    };
    
    public static final int[] layoutAttrs = {
            16843165, 
            16843166, 
            16843169, 
            16843170, 
            16843171, 
            16843172, 
            16843265, 
            16843275, 
            16844048, 
            16844049, 
            16844050, 
            16844051
    };
    
    public static final int[] dimenAttrs = {
            16843173, 
            16844052
    };
    
    public static final int[] buttonAttrs = {
            16843036, 
            16843156, 
            16843157, 
            16843158, 
            16843532, 
            16843533
    };
    
    public static final int[] iconAttrs = {
            16843161
    };
    
}
