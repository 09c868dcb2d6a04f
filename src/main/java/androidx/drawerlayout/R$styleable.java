/*
 * Constant tables of attribute resource ids, grouped into int arrays, plus index constants that
 * give an attribute's position within its array when styled attribute values are read.
 */
package androidx.drawerlayout;

public final class R$styleable {

    public static final int [] ColorStateListItem = {16843173, 16843551, 16844359, 2130968632, 2130969185};
    public static final int [] DrawerLayout = {2130968980};

    /**
     * Index 0 selects the only entry of the DrawerLayout array above.
     */
    public static final int DrawerLayout_elevation = 0;

    public static final int [] FontFamily = {2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084};

    public static final int [] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130969076, 2130969085, 2130969086, 2130969087, 2130969836};

    public static final int [] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int [] GradientColorItem = {16843173, 16844052};

}
