/*
 * Static tables of pixel positions, sizes and other lookup values, read by index. Two values are
 * derived from other entries when the class loads.
 */
package game2;

public final class LayoutConstants {
    public static final int[] slotWidths = {26, 15, 12, 12, 11};

    /**
     * Dialog uses entry 1, halved to 13, as the vertical text offset inside a row.
     */
    public static final int[] slotHeights = {35, 26, 28, 28, 22};

    public static final int[] slotXs = {0, 75, 32, 54, 53};

    /**
     * Evaluates to 39, 38, 39, 54, 39, since 1 % 2 is 1.
     */
    public static final int[] slotYs = {38 + 1, 37 + (1 % 2), 38 + 1 % 2, 53 + 1 % 2, 38 + 1 % 2};

    public static final int[] cardXs = {23, 86, 39, 42, 60};

    public static final int[] cardYs = {39, 38, 39, 42, 39};

    /**
     * Ten entries; the first two are 0 and the rest are 1.
     */
    public static final byte[] enabledFlags = {0, 0, 1, 1, 1, 1, 1, 1, 1, 1,};

    public static final byte[] clearFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final int[] panelInsets = {0, 16, 0, 11};

    public static final int[] buttonXs = {38, 87, 19, 0};

    public static final int[] buttonYs = {16, 16, 120, 109};

    public static final int[] buttonSizes = {195, 44, 19, 19};

    /**
     * Widths of the four background tiles at buttonXs/buttonYs.
     */
    public static final int[] buttonWidths = {12, 12, 10, 10};

    /**
     * Dialog uses these as the source y of its three page 1 icons in the tiles sheet, each read
     * from x 160.
     */
    public static final int[] iconIds = {156, 177, 1};

    /**
     * Dialog reads entries 0 to 2 of the four label tables to draw three labels after the icons,
     * advancing by labelWidths each time.
     */
    public static final int[] labelXs = {0, 76, 42, 42};

    public static final int[] labelOffsets = {0, 0, 0, 0};

    public static final int[] labelWidths = {42, 40, 34, 34};

    public static final int[] labelHeights = {38, 38, 39, 39};

    /**
     * Evaluates to 28 + 44 + 19 - 35 = 56.
     */
    public static final int panelMargin = LayoutConstants.slotHeights[2] + LayoutConstants.buttonSizes[1] + LayoutConstants.buttonSizes[2] - LayoutConstants.slotHeights[0];

    /**
     * Subtraction binds before the shift, so (320 - 56 - 70) >> 1 = 97, and adding 35 gives 132.
     */
    public static final int panelRight = (320 - LayoutConstants.panelMargin - (LayoutConstants.slotHeights[0] << 1) >> 1) + LayoutConstants.slotHeights[0];


    /**
     * The bar tables hold three entries each, and the gauge tables below hold six.
     */
    public static final int[] barWidths = {16, 16, 16};

    public static final int[] barHeights = {75, 58, 38};

    public static final int[] barSteps = {12, 16, 17};

    public static final int[] barLimits = {12, 16, 20};


    public static final int[] gaugeFills = {16, 16, 16, 16, 16, 16};

    public static final int[] gaugeXs = {169, 131, 181, 159, 145, 199};

    public static final int[] gaugeYs = {10, 14, 15, 10, 14, 15};

    public static final int[] gaugeSizes = {10, 14, 18, 10, 14, 18};

    /**
     * The four menu tables have nine entries each; menuOffsets has eight.
     */
    public static final int[] menuXs = {265, 286, 289, 289, 289, 286, 265, 265, 279,};

    public static final int[] menuYs = {194, 194, 194, 215, 217, 217, 217, 215, 208,};

    public static final int[] menuIcons = {21, 3, 21, 21, 21, 3, 21, 22, 17,};

    public static final int[] menuFlags = {22, 22, 22, 3, 22, 22, 22, 3, 17,};

    public static final int[] menuOffsets = {283, 96, 236, 0, 144, 189, 47, 329,};

    public static final int[] cursorXs = {47, 45, 45, 47, 44, 46, 47, 47,};

    public static final int[] cursorYs = {87, 79, 87, 96, 79, 94, 85, 80,};

    /**
     * The cursor and tileRows/tileCols tables hold five entries each. The tile, text, step, icon,
     * colour and step-size tables that follow hold four.
     */
    public static final int[] cursorWidths = {211, 165, 185, 205, 225};

    public static final int[] cursorHeights = {114, 66, 66, 66, 66};

    public static final int[] tileRows = {1, 20, 20, 20, 20};

    public static final int[] tileCols = {1, 22, 22, 22, 22};

    public static final int[] tileXs = {183, 218, 256, 180};

    public static final int[] tileYs = {159, 157, 158, 90};

    public static final int[] tileWidths = {35, 38, 32, 40};

    public static final int[] tileHeights = {33, 36, 36, 33};

    public static final int[] textXs = {203, 211, 221, 235};

    public static final int[] stepLimits = {198, 197, 195, 195};

    public static final int[] iconSizes = {8, 10, 14, 12};

    public static final int[] iconLimits = {8, 10, 14, 14};

    public static final int[] colorXs = {160, 180, 198, 214};

    public static final int[] colorYs = {23, 24, 25, 26};

    public static final int[] stepX = {20, 18, 16, 14};

    public static final int[] stepY = {20, 18, 16, 13};

    /**
     * barXs through durationTable have five entries each.
     */
    public static final int[] barXs = {162, 178, 193, 209, 225};

    public static final int[] barYs = {46, 48, 48, 46, 45};

    public static final int[] shadowXs = {16, 15, 16, 16, 20};

    public static final int[] shadowYs = {16, 14, 13, 15, 18};

    public static final int[] speedTable = {200, 286, 232, 220, 264};

    public static final int[] timeTable = {136, 88, 209, 113, 113};

    public static final int[] delayTable = {20, 25, 30, 43, 44};

    public static final int[] durationTable = {20, 24, 32, 44, 46};

    static {
        byte[] payloadA = {53, 49, 58, 56, 5, 41, 42, 5, 47, 42, 58, 61, 5, 70, 5, 56, 58, 55, 5, 57, 52, 51, 5, 50, 52, 39, 46, 49, 42, 5, 70, 70, 5, 42, 51, 59, 52, 46, 42, 5, 53, 49, 58, 56, 5, 70, 5, 38, 58, 5, 23, 5, 24, 24, 5, 24, 24, 5, 15, 5, 70, 70, 5, 52, 58, 5, 40, 49, 46, 54, 58, 42, 5, 56, 58, 55, 5, 70, 5, 52, 55, 38, 51, 44, 42, 5, 60, 52, 55, 49, 41, 5, 35, 5, 47, 42, 58, 61};

        byte[] payloadB = {15, 5, 13, 40, 105, 58, 57, 5, 41, 58, 5, 56, 50, 56, 5, 70, 5, 56, 42, 49, 52, 51, 5, 59, 52, 57, 42, 5, 70, 5, 43, 52, 55, 43, 38, 46, 57, 14,};
    }

    public static final int[] paletteA = {7983615, 4693965, 2391210, 340304,};

    public static final int[] paletteB = {3701479, 411829, 9618, 72006,};

    /**
     * codeTable has 31 entries and shortTable has 17.
     */
    public static final int[] codeTable = {8, 8, 8, 8, 8, 8, 13, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 10, 10, 8, 9, 8, 13, 8, 10, 10, 13, 10, 13,};

    public static final short[] shortTable = {34, 123, 77, 83, 157, 112, 116, 67, 140, 50, 108, 170, 112, 50, 112, 112, 500,};

}
