/*
 * Holds styleable attribute tables as int arrays of attribute resource ids in a fixed order. Each
 * RecyclerView_ constant is a position in the RecyclerView array, so values read against that
 * array can be looked up by name. Every field is assigned once, in the static initializer.
 */
package androidx.recyclerview;

public final class R$styleable {
    public static final int[] ColorStateListItem;
    public static final int[] FontFamily;
    public static final int[] FontFamilyFont;
    public static final int[] GradientColor;
    public static final int[] GradientColorItem;
    /**
     * Has twelve entries, matching the index constants 0 to 11 declared below.
     */
    public static final int[] RecyclerView;
    public static final int RecyclerView_android_clipToPadding;
    public static final int RecyclerView_android_descendantFocusability;
    public static final int RecyclerView_android_orientation;
    public static final int RecyclerView_fastScrollEnabled;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable;
    public static final int RecyclerView_layoutManager;
    public static final int RecyclerView_reverseLayout;
    public static final int RecyclerView_spanCount;
    public static final int RecyclerView_stackFromEnd;

    static {
        // Each index constant must match the entry order in the RecyclerView array. For example,
        // RecyclerView_spanCount is 10, so it selects the eleventh id in that array.
        // RecyclerView_android_orientation is 0, so it selects the first.
        RecyclerView_android_clipToPadding = 1;
        RecyclerView_android_descendantFocusability = 2;
        RecyclerView_android_orientation = 0;
        RecyclerView_fastScrollEnabled = 3;
        RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        RecyclerView_fastScrollVerticalThumbDrawable = 6;
        RecyclerView_fastScrollVerticalTrackDrawable = 7;
        RecyclerView_layoutManager = 8;
        RecyclerView_reverseLayout = 9;
        RecyclerView_spanCount = 10;
        RecyclerView_stackFromEnd = 11;
        // Mixes literal ids with ids read from the application's own R.attr class. No index
        // constants are declared here for this array or the other non-RecyclerView arrays.
        ColorStateListItem = new int[]{16843173, 16843551, 16844359, com.sellavia.erpretail.R.attr.alpha, com.sellavia.erpretail.R.attr.lStar};
        FontFamily = new int[]{com.sellavia.erpretail.R.attr.fontProviderAuthority, com.sellavia.erpretail.R.attr.fontProviderCerts, com.sellavia.erpretail.R.attr.fontProviderFetchStrategy, com.sellavia.erpretail.R.attr.fontProviderFetchTimeout, com.sellavia.erpretail.R.attr.fontProviderPackage, com.sellavia.erpretail.R.attr.fontProviderQuery, com.sellavia.erpretail.R.attr.fontProviderSystemFontFamily};
        FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, com.sellavia.erpretail.R.attr.font, com.sellavia.erpretail.R.attr.fontStyle, com.sellavia.erpretail.R.attr.fontVariationSettings, com.sellavia.erpretail.R.attr.fontWeight, com.sellavia.erpretail.R.attr.ttcIndex};
        GradientColor = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        GradientColorItem = new int[]{16843173, 16844052};
        RecyclerView = new int[]{16842948, 16842987, 16842993, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969199, 2130969555, 2130969615, 2130969631};
    }
}
