/*
 * Static option list with a single instance. open stores the options and lays them out for one of
 * four modes, and paint draws the current view from that shared state. moveSelection steps the
 * selected index, and markAnswer writes a result code into the selected option. Modes 0 to 2 show
 * a window of at most five rows with a highlight bar and up and down arrows. Mode 3 shows each
 * option as a wrapped page, one page at a time. open must run before the other methods, because
 * they read the choices it stores.
 */
package game2;

import javax.microedition.lcdui.Graphics;

import unnamed.ObrBT;

public final class Dialog
{

    public static boolean active = false;
    private static int mode;
    private static int panelX;
    private static int itemWidth;
    private static int itemX;
    private static int panelY;
    private static int cursorY;
    private static int listTop;
    private static int selected = 1;
    private static boolean dirty = true;
    private static BitmapFont2 font = ObrBT.instance.font;
    private static boolean scrollable;
    private static byte[][] choices = null;
    private static byte[][][] grid = null;
    private static int startY;
    private static int extraSpace = 0;

    /**
     * spacing becomes the initially selected index. The options array is kept by reference, so
     * markAnswer later writes into the caller's arrays.
     */
    public static void open(byte[][] options, int type, int spacing, boolean scroll, int offsetX, int offsetY) {
        scrollable = scroll;
        active = true;
        choices = options;
        mode = type;
        panelX = offsetX;
        panelY = offsetY;
        int optionCount = options.length;
        font.select(0, 0);
        int visibleOptions = optionCount;
        // Layout height is computed for at most five rows, the same window size that paint shows.
        if (visibleOptions > 5) {
            visibleOptions = 5;
        }
        if (scrollable) {
            // Centres the block on panelY. With a line height of 12 and five rows, the scrollable
            // case gives (6*15-3+10)>>1 = 48 above panelY. The non-scrollable case gives
            // (5*12+4*3)>>1 = 36.
            cursorY = panelY - ((visibleOptions + 1) * (font.getLineHeight() + 3) - 3 + 10 >> 1);
        } else {
            cursorY = panelY - ((visibleOptions * font.getLineHeight() + (visibleOptions - 1) * 3) >> 1);
        }
        // paint moves cursorY while drawing and sets it back to this value when done.
        listTop = cursorY;
        selected = spacing;
        switch (mode) {
            case 0:
                // Bar width is the widest measured option plus padding, centred on panelX.
                itemWidth = maxItemWidth(optionCount) + 26;
                itemX = panelX - (itemWidth >> 1);
                return;

            case 1:
                itemWidth = maxItemWidth(optionCount) + 16;
                itemX = panelX - (itemWidth >> 1);
                itemWidth += 0;
                return;

            case 2:
                itemWidth = maxItemWidth(optionCount) + 16;
                // Shifted left by a further half of 28, so that the bar plus the 8-pixel gap and
                // the 20-wide box that paint draws in mode 2 stay centred.
                itemX = panelX - (((itemWidth + 8 + 20) >> 1));
                return;

            case 3:
                font.select(0, 0);
                // Each option is wrapped to 210 pixels as one page. The loop below reads page 1,
                // so this mode needs at least two options.
                grid = new byte[optionCount][][];
                for (int idx = 0; idx < optionCount; idx++) {
                    grid[idx] = font.wrapText(choices[idx], 210, (font.variant));
                }
                int lastBlank = -1;
                short blankCount = 0;
                extraSpace = 0;
                // Counts the text lines before the first blank line of page 1 into blankCount.
                // Each blank line adds its height to extraSpace, and the loop stops at the first
                // text line after a blank. For lines A, B, blank, blank, C the result is
                // blankCount 2 and extraSpace of two line heights.
                for (int line = 0; line < grid[1].length; line++) {
                    if (grid[1][line].length == 0) {
                        lastBlank = 0;
                        extraSpace += font.getLineHeight();
                        continue;
                    }
                    if (lastBlank == 0) {
                        break;
                    }

                    blankCount++;
                }

                // startY, the y of the page 1 tile row, is the top of the centred page moved past
                // the leading text lines and half the blank run.
                startY = panelY - (grid[1].length * font.getLineHeight() >> 1) + blankCount * font.getLineHeight() + (extraSpace >> 1);
                return;
        }

    }

    public static void paint(Graphics g) {
        // Set on every paint, so the highlight bar is drawn at most once per paint.
        dirty = true;
        int itemCount = choices.length;
        switch (mode) {
            case 0:
            case 1:
            case 2:
                if (scrollable) {
                    // This shift only lasts for the current paint, because cursorY is restored to
                    // listTop at the end.
                    cursorY += font.getLineHeight() + 10;
                }
                // Shows five rows with the selection in the middle where possible. With 8 items
                // and selected 7, first is 5, which is then pulled back to 8-5 = 3, and last is 7.
                int first = selected - 2;
                if (first < 0) {
                    first = 0;
                } else if (first + 5 > itemCount) {
                    if ((first = itemCount - 5) < 0) {
                        first = 0;
                    }
                }
                int last = first + 5 - 1;
                if (last > itemCount - 1) {
                    last = itemCount - 1;
                }
                if (selected > 0) {
                    // The up arrow appears only when an earlier row exists. The down arrow after
                    // the loop appears only when a later row exists.
                    Resources.gameCover.drawRegion(g, 105, 41, panelX, cursorY - 6 - 3, 10, 6);
                }
                for (int idx = first; idx <= last; idx++) {
                    if (dirty & selected == idx) {
                        GameCanvas.drawBar(g, Resources.gameCover, itemX, cursorY, itemWidth, 0, 1, null);
                        dirty = false;
                    }
                    switch (mode) {
                        case 0:
                            font.drawText(g, choices[idx], 120, cursorY + (LayoutConstants.slotHeights[1] >> 1), 3);
                            break;

                        case 1:
                            font.drawText(g, choices[idx], ((itemX) + (font.glyphWidth(54))), cursorY + (LayoutConstants.slotHeights[1] >> 1), 6);
                            break;

                        case 2:
                            font.drawText(g, choices[idx], itemX + 8, cursorY + (LayoutConstants.slotHeights[1] >> 1), 6);
                            // When byte 0 of a mode 2 option is 1, a box is drawn to the right of
                            // the bar. When byte 1 is 2, the value markAnswer(true) writes, two
                            // more regions are drawn inside that box.
                            if (choices[idx][0] == 1) {
                                int x = itemX + itemWidth + 8;
                                int y = cursorY;
                                GameCanvas.drawBar(g, Resources.gameCover, x, y, 20, 0, 4, null);
                                if (choices[idx][1] == 2) {
                                    Resources.gameCover.drawRegion(g, 75, 64, x + 3, y - 2, 26, 11);
                                    Resources.gameCover.drawRegion(g, 56, 61, x + 3, (y - 2) + 11, 16, 12);
                                }
                            }
                            break;
                    }

                    // Each row advances by the line height plus the same 3-pixel gap that open
                    // used for layout.
                    cursorY += font.getLineHeight() + 3;
                }

                if (selected < itemCount - 1) {
                    Resources.gameCover.drawRegion(g, 105, 47, panelX, cursorY + 6, 10, 6);
                }
                cursorY = listTop;
                break;

            case 3:
                font.select(0, 0);
                // Draws only the selected page at x 15, with its arrows at x 115 above and below
                // the text.
                font.drawLines(g, grid[selected], 15, panelY, 6, 0);
                if (selected < itemCount - 1) {
                    Resources.gameCover.drawRegion(g, 105, 47, 115, panelY + (((grid[selected].length + 1) * font.getLineHeight()) >> 1), 10, 6);
                }
                if (selected == 1) {
                    // Page 1 adds five tiles 47 pixels apart, then a row of three 20-wide icons
                    // followed by three labels.
                    for (int i = 0; i < 5; i++) {
                        Resources.tiles.drawRegion(g, 0 + ((i * 10) << 1), 22 + i * 22, 15 + i * 47, startY - 11, 20, 22);
                    }

                    int y = panelY + (grid[selected].length * font.getLineHeight() >> 1);
                    int xOff = 0;
                    int used = 60 + LayoutConstants.labelWidths[0] + LayoutConstants.labelWidths[1] + LayoutConstants.labelWidths[2];
                    // Spreads the 210 pixels left after the fixed items over five gaps, rounding
                    // up. Label widths 42, 40 and 34 give used = 176, then 34/5 = 6 with remainder
                    // 4, so the spacing is 7.
                    int spacing = (210 - used) / 5;
                    if ((210 - used) % 5 > 0) {
                        spacing++;
                    }
                    // xOff adds up the widths already drawn, so item i starts after the earlier
                    // items plus i gaps.
                    for (int i = 0; i < 6; i++) {
                        if (i < 3) {
                            Resources.tiles.drawRegion(g, 160, LayoutConstants.iconIds[i], 15 + i * spacing + xOff, y, 20, 20);
                            xOff += 20;
                            continue;
                        }
                        Resources.gameCover.drawRegion(g, LayoutConstants.labelXs[i - 3], LayoutConstants.labelOffsets[i - 3], 15 + i * spacing + xOff, y + 10 - (LayoutConstants.labelHeights[1] >> 1), LayoutConstants.labelWidths[i - 3], LayoutConstants.labelHeights[i - 3]);
                        xOff += LayoutConstants.labelWidths[i - 3];
                    }

                }

                if (selected > 0) {
                    Resources.gameCover.drawRegion(g, 105, 41, 115, panelY - ((grid[selected].length + 1) * font.getLineHeight() >> 1) - 6, 10, 6);
                }
                break;
        }
    }

    public static int getListTop() {
        return listTop;
    }

    public static int moveSelection(int direction) {
        // Returns -1 until open has activated the dialog.
        if (!active) {
            return -1;
        }
        // Direction 1 moves up and 6 moves down, and both stop at the ends. Any other value
        // returns the selection unchanged.
        if ((direction == 1) && (selected > 0)) {
            selected--;
        } else {
            int itemCount = choices.length;
            // In mode 3 the bound is the number of pages.
            if (mode == 3) {
                itemCount = grid.length;
            }
            if ((direction == 6) && (selected < (itemCount - 1))) {
                selected++;
            }
        }
        return selected;
    }

    private static int maxItemWidth(int count) {
        // Reads choices[0] before the loop, so at least one option is required.
        int maxWidth = font.measure(choices[0]);
        for (int i = 1; i < count; i++) {
            int width = font.measure(choices[i]);
            if (width > maxWidth) {
                maxWidth = width;
            }
        }
        return maxWidth;
    }

    public static void markAnswer(boolean correct) {
        // Writes 2 for a correct answer and 3 for a wrong one into byte 1 of the selected option,
        // which paint checks in mode 2.
        int value = correct ? 2 : 3;
        choices[selected][1] = (byte) value;
    }
}
