package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int screenWidth2;
    static int screenHeight2;
    static int mode2;
    static boolean dirty;
    static boolean loaded;
    static int lastKeyCode;
    static int keyState;
    static int lastKey;
    static int bandHeight;
    static int scrollOffset2;
    static final int[] bitMasks;
    static Font defaultFont;

    static int bitmapGlyphCount;
    static final int boardMaxX;
    static final int charStep;
    static final int clipRight;
    static final int minCol;
    static final int maxCol;
    static final int minBlock;
    static final int maxBlock;
    static final int maskSlot;
    static final int raiseUpSlot;
    static final int raiseSlot;
    static final int changeSlot;
    static final int lowerSlot;
    static final int lowerDownSlot;
    static final long[] bitboards;
    static final int[] cellOrder;
    static final long[] cellMasks;
    static final int[] groupStarts;
    static final int[] boxWidth;
    static final int[] columnHeights;
    static final int[] rowOffsets;
    static final int[] hintTimer;
    static final int[] hintFrom;
    static final int[] flashTimer;
    static final int[] colBitIndex;
    static int bestCell;
    static int difficulty;
    static int foundFlag;
    static int cursorRow2;
    static int cursorCol;
    static int lastRow;
    static int downTarget;
    static int dragX;
    static int colShift;
    static int firstBonus;
    static int secondBonus;
    static long bonusMask;
    static int comboCount;
    static int digitWidth;
    static int originX;
    static int originY;
    static int panelSize;
    static final int[][] pathPoints;
    static final int[] cellA;
    static final int[] cellB;
    static final int[] cellC;
    static final int[] cellD;
    static int bounceStep;
    static int maxPathLength;
    static final int[] edgePoints;
    static final int[] edgeEnds;
    static final int[] cellOffsets;
    static int pendingDigit;
    static int cellUnitW;
    static int stepX;
    static int gridLeft;
    static int cellUnitH;
    static int halfH;
    static int cycleLength;
    static int halfRows;
    static {
        BoardCanvas.mode2 = 0;
        BoardCanvas.dirty = false;
        BoardCanvas.loaded = false;
        bitMasks = new int[] { 0, 1, 2, 4 };
        BoardCanvas.defaultFont = Font.getDefaultFont();
        boardMaxX = BoardCanvas.itemSlotBase;
        charStep = boardMaxX + 1;
        clipRight = BoardCanvas.coverSlotBase + 1;
        minCol = BoardCanvas.shiftSlotBase + 1;
        maxCol = minCol + 1;
        minBlock = maxCol + 1;
        maxBlock = minBlock + 1;
        maskSlot = maxBlock + 1;
        raiseUpSlot = BoardCanvas.raiseSlotBase + 1;
        raiseSlot = raiseUpSlot + 1;
        changeSlot = raiseSlot + 1;
        lowerSlot = changeSlot + 1;
        lowerDownSlot = lowerSlot + 1;

        bitboards = new long[BoardCanvas.slotCount];
        cellOrder = new int[36];
        cellMasks = new long[13];
        groupStarts = new int[13];
        boxWidth = new int[30];
        columnHeights = new int[12];
        rowOffsets = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        hintTimer = new int[36];
        hintFrom = new int[36];
        flashTimer = new int[36];
        colBitIndex = new int[36];
        bestCell = -1;
        difficulty = 2;
        lastRow = -1;
        downTarget = -1;
        firstBonus = -1;
        secondBonus = -1;
        bonusMask = 0L;
        comboCount = 0;
        originX = 0;
        originY = 0;
        panelSize = 216;
        pathPoints = new int[12][64];
        cellA = new int[32];
        cellB = new int[32];
        cellC = new int[32];
        cellD = new int[32];
        maxPathLength = 0;
        edgePoints = new int[128];
        edgeEnds = new int[128];
        cellOffsets = new int[36];
        pendingDigit = -1;
    }

    private static void stepCellOffset(int cellIdx, boolean pop) {
        long cellBit = 1L << cellIdx;
        int diff = ((bitboards[changeSlot] & cellBit) != 0L) ? 2 : 1;

        if ((bitboards[raiseSlot] & cellBit) != 0L) {
            if (!pop) cellOffsets[cellIdx] += diff;
            if (cellOffsets[cellIdx] >= 0 && (bitboards[changeSlot] & cellBit) == 0L) {
                cellOffsets[cellIdx] = 0;
                bitboards[raiseSlot] &= ~cellBit;
            } else if (cellOffsets[cellIdx] >= 2) {
                cellOffsets[cellIdx] = 2;
                bitboards[raiseUpSlot] |= cellBit;
                bitboards[raiseSlot] &= ~cellBit;
                bitboards[changeSlot] &= ~cellBit;
            }

        }

        else if ((bitboards[raiseUpSlot] & cellBit) != 0L) {
            if (!pop) cellOffsets[cellIdx] -= diff;
            if (cellOffsets[cellIdx] <= 0 && (bitboards[changeSlot] & cellBit) == 0L) {
                cellOffsets[cellIdx] = 0;
                bitboards[raiseUpSlot] &= ~cellBit;
            } else if (cellOffsets[cellIdx] <= -2) {
                cellOffsets[cellIdx] = -2;
                bitboards[raiseSlot] |= cellBit;
                bitboards[raiseUpSlot] &= ~cellBit;
                bitboards[changeSlot] &= ~cellBit;
            }

        } else if ((bitboards[lowerDownSlot] & cellBit) != 0L) {
            if (!pop) cellOffsets[cellIdx] += diff;
            if (cellOffsets[cellIdx] >= 0 && (bitboards[changeSlot] & cellBit) == 0L) {
                cellOffsets[cellIdx] = 0;
                bitboards[lowerDownSlot] &= ~cellBit;
            } else if (cellOffsets[cellIdx] >= 2) {
                cellOffsets[cellIdx] = 2;
                bitboards[lowerSlot] |= cellBit;
                bitboards[lowerDownSlot] &= ~cellBit;
                bitboards[changeSlot] &= ~cellBit;
            }

        } else if ((bitboards[lowerSlot] & cellBit) != 0L) {
            if (!pop) cellOffsets[cellIdx] -= diff;
            if (cellOffsets[cellIdx] <= 0 && (bitboards[changeSlot] & cellBit) == 0L) {
                cellOffsets[cellIdx] = 0;
                bitboards[lowerSlot] &= ~cellBit;
            } else if (cellOffsets[cellIdx] <= -2) {
                cellOffsets[cellIdx] = -2;
                bitboards[lowerDownSlot] |= cellBit;
                bitboards[lowerSlot] &= ~cellBit;
                bitboards[changeSlot] &= ~cellBit;
            }
        }

    }

    private static void drawPendingDigit(final Graphics g) {
        final int x = getImageWidth(41) * difficulty;
        int num = (BoardCanvas.screenWidth2 - x) / 2;
        for (int i = 0; i < difficulty; ++i) {
            if (BoardCanvas.pendingDigit != -1 && (BoardCanvas.pendingDigit == -1 || i == difficulty - 1)) {
                if (BoardCanvas.pendingDigit != -1) {
                    final int n = "".charAt(2 * BoardCanvas.pendingDigit + 1) - getImageHeight(41);
                    final char char1 = "".charAt(2 * BoardCanvas.pendingDigit + 1);
                    final char char2 = "".charAt(2 * BoardCanvas.pendingDigit);
                    g.setClip(num - (digitWidth - getImageWidth(41)) / 2, 249 - n / 2, char2, "".charAt(2 * BoardCanvas.pendingDigit + 1));
                    drawSpriteDefault(g, 6, num - (digitWidth - getImageWidth(41)) / 2, 249 - n / 2 - char1, 20);
                    --BoardCanvas.pendingDigit;
                }
            } else {
                drawSpriteDefault(g, 41, num, 249, 20);
            }
            num += getImageWidth(41);
        }
    }

    private static void drawCellLabels(final Graphics g, final int n) {
        g.setClip(0, 0, screenWidth, screenHeight);
        final int imageWidth = getImageWidth(43);
        final int n2 = getImageHeight(43) / 8;
        int n3 = originX;
        int n4 = originY;
        int n5 = 0;
        int n6 = 0;
        int n7 = 36;
        int i = 0;
        if (n != -1) {
            i = n;
            n7 = n + 1;
        }
        while (i < n7) {
            if (flashTimer[i] > -1) {
                final int frame;
                if ((frame = flashTimer[i]) < 0) {
                    return;
                }
                if (colBitIndex[i] == -1) {
                    return;
                }
                final int n11 = frame * 4;
                final char sprite = "".charAt(colBitIndex[i]);
                if (flashTimer[i] > 6) {
                    if (flashTimer[i] == 7) {
                        n6 = 1;
                    }
                    else {
                        n6 = 2;
                    }
                }
                final int n15 = n3 + i % 6 * 36;
                final int n16 = n4 + i / 6 * 36;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(n15 + 3 + n6, n16 + n11 + n2, imageWidth - n6 * 2, n2);
                drawSpriteDefault(g, (int)sprite, n15 + 3, n16, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(n15 + 36 - 9 + n6, n16 - 3 - n2 + n11, imageWidth - n6 * 2, n2);
                drawSpriteDefault(g, (int)sprite, n15 + 36 - 9, n16 - 3, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(n15 + 18 + n6, n16 + n11, imageWidth - n6 * 2, n2);
                drawSpriteDefault(g, (int)sprite, n15 + 18, n16, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(n15 + 14 + n6, n16 + 17 + n11 + n2, imageWidth - n6 * 2, n2);
                drawSpriteDefault(g, (int)sprite, n15 + 14, n16 + 17, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(n15 + 36 - 15 + n6, n16 + 23 - n2 + n11, imageWidth - n6 * 2, n2);
                drawSpriteDefault(g, (int)sprite, n15 + 36 - 15, n16 + 23, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(n15 + 7 + n6, n16 + 36 - 7 + n11, imageWidth - n6 * 2, n2);
                drawSpriteDefault(g, (int)sprite, n15 + 7, n16 + 36 - 7, 20);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.clipRect(n15 + n6 + 36 - 3, n16 + 36 - 11 + n11 + n2 * 2, imageWidth - n6 * 2, n2);
                drawSpriteDefault(g, (int)sprite, n15 + 36 - 3, n16 + 36 - 11, 20);
            }
            ++i;
        }
        g.setClip(0, 0, screenWidth2, screenHeight2);
    }

    private static void drawHints(final Graphics g) {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int i = 0;
        while (i < 36) {
            if (hintTimer[i] > -1) {
                final int frame;
                if ((frame = hintTimer[i]) == -1) {
                    return;
                }
                if (hintFrom[i] == -1) {
                    return;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                final char sprite = "".charAt(hintFrom[i]);
                final char char3 = "".charAt(2 * frame + 1);
                final char char4 = "".charAt(2 * frame);
                final char char5 = "".charAt(2 * frame + 1);
                final int n6 = originX + i % 6 * 36 - 9;
                final int n7 = originY + i / 6 * 36 - (char5 - 36) / 2;
                g.clipRect(n6, n7, char4, char5);
                drawSpriteDefault(g, (int)sprite, n6, n7 - char3, 20);
            }
            ++i;
        }
        g.setClip(0, 0, screenWidth2, screenHeight2);
    }

    private static void drawCellSprite(final Graphics g, final int cellIndex, final int n, final int n2, final int n3, final boolean clipped) {
        drawCellWithOffset(g, cellIndex, n, n2, n3, clipped, n, n2);
    }

    private static void drawCellWithOffset(final Graphics g, final int cellIndex, final int n, final int n2, final int n3, final boolean visualBrick, final int n4, final int n5) {
        g.setClip(originX, originY, panelSize, panelSize);
        final long bitMask = 1L << cellIndex;
        final int blockId = findSlot(bitMask, bitboards);
        if (blockId == -1) {
            return;
        }
        int n7 = 0;
        int cellSize = (n3 < 0 && visualBrick) ? 72 : 36;
        if (!visualBrick) {
            int n8 = cellOrder[cellIndex];
            if (n8 > BoardCanvas.halfRows) {
                n8 = BoardCanvas.cycleLength - n8;
            }
            n7 = n8 * cellSize;
        }
        if (blockId >= 0) {
            if (n3 < 0 && visualBrick) {
                if (cellIndex == bestCell) {
                    g.clipRect(n, n2, cellSize, cellSize);
                    drawSpriteDefault(g, (int)"".charAt(blockId), n, n2, 20);
                    drawCellItem(g, n4, n5, blockId, bitMask, true);
                }
            }
            else {
                final int n9 = (n3 >= 0) ? n3 : blockId;
                g.clipRect(n, n2, cellSize, cellSize);
                drawSpriteDefault(g, (int)"".charAt(n9), n, n2 - n7, 20);
                drawCellItem(g, n4, n5, n9, bitMask, false);
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawCellItem(final Graphics g, int n, int n2, final int n3, final long n4, final boolean b) {
        if (!b) {
            n += 9;
            n2 += 18;
        }
        else {
            n += 31;
            n2 += 52;
        }
        final int n7 = ((Game.gameMode != 2 && (bitboards[clipRight] & n4) == 0x0L) || (Game.gameMode == 2 && !Game.hideItems)) ? 1 : 0;
        if (n7 != 0) {
            if ((bitboards[boardMaxX] & n4) != 0x0L) {
                final int n9 = n2 - BoardCanvas.halfH;
                n -= 2;
                g.clipRect(n, n9, getImageWidth(111), BoardCanvas.cellUnitH);
                int n8 = BoardCanvas.bounceStep;
                if (n8 > 4) {
                    n8 = 8 - n8;
                }
                drawSpriteDefault(g, 111, n, n9 - n8 * BoardCanvas.cellUnitH, 20);
                drawCellOverlay(g, n + 2, n9 + 2, n4);
                return;
            }
            drawSpriteDefault(g, 160, n, n2, 20);
            drawCellOverlay(g, n, n2, n4);
            return;
        }
        drawSpriteDefault(g, (int)"".charAt(n3), n, n2, 20);
    }

    private static void drawCellOverlay(final Graphics g, final int n, final int n2, final long n3) {
        final int n4 = findRow(n3);
        int n5 = BoardCanvas.cellUnitW * n4;
        int n6 = n + 2;
        int n7 = n2 + 2;
        if ((bitboards[maskSlot] & n3) == 0x0L) {
            if ((bitboards[minCol] & n3) != 0x0L) {
                n6 -= BoardCanvas.stepX;
            }
            else if ((bitboards[maxCol] & n3) != 0x0L) {
                n6 += BoardCanvas.stepX;
            }
            else if ((bitboards[minBlock] & n3) != 0x0L) {
                n7 -= BoardCanvas.stepX;
            }
            else if ((bitboards[maxBlock] & n3) != 0x0L) {
                n7 += BoardCanvas.stepX;
            }
        }
        g.clipRect(n6, n7, BoardCanvas.gridLeft, BoardCanvas.cellUnitW);
        drawSpriteDefault(g, 171, n6, n7 - n5, 20);
    }

    private static void drawClippedCell(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();
        if (n4 > 0) {
            g.clipRect(Math.max(n4, n), n2, getImageWidth(160), getImageHeight(160));
        }
        else {
            g.clipRect(n, n2, getImageWidth(160), getImageHeight(160));
        }
        drawSpriteDefault(g, 160, n, n2, 20);
        final int n5 = n + 2;
        final int n6 = n2 + 2;
        final int frameOffset = n3 * BoardCanvas.cellUnitW;
        g.clipRect(Math.max(n4, n5), n6, BoardCanvas.gridLeft, BoardCanvas.cellUnitW);
        drawSpriteDefault(g, 171, n5, n6 - frameOffset, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawPaths(final Graphics graphics) {
        final int imageWidth = getImageWidth(63);
        final int n9 = imageWidth >> 1;
        for (int i = 0; i < foundFlag; ++i) {
            int n10;
            if ((n10 = rowOffsets[i]) != -1) {
                final int n11 = (columnHeights[i] / 2 - 1) * 3;
                int n15 = 0;
                int n13 = 4;
                final int n14 = n11 + 5 - 1;
                if (n10 <= 5) {
                    n15 = 5 - n10;
                }
                else if (n10 > n11) {
                    n13 = n14 - n10;
                }
                final int n16 = n13 - n15 + 1;
                if (n10 > n11) {
                    n10 = n11;
                }
                int j = n10;
                int n17 = n10 % 3;
                while (j >= n10 - n16) {
                    final int n18 = j / 3 * 2;
                    int n19 = 0;
                    int n20 = 0;
                    if (n14 <= 0) {
                        return;
                    }
                    if (pathPoints[i][n18 + 2] == pathPoints[i][n18]) {
                        if (pathPoints[i][n18 + 1] > pathPoints[i][n18 + 3]) {
                            n20 = -18;
                        }
                        else {
                            n20 = 18;
                        }
                    }
                    else if (pathPoints[i][n18] > pathPoints[i][n18 + 2]) {
                        n19 = -18;
                    }
                    else {
                        n19 = 18;
                    }

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.clipRect(pathPoints[i][n18] - n9 + n19 * n17, pathPoints[i][n18 + 1] - n9 + n20 * n17, imageWidth, imageWidth);
                    final char char1 = "".charAt(groupStarts[i]);
                    final int n22 = pathPoints[i][n18] - n9 + n19 * n17;
                    final int n23 = pathPoints[i][n18 + 1] - n9 + n20 * n17;
                    final int n24 = n13;
                    n13 = n24 - 1;
                    drawSpriteDefault(graphics, char1, n22, n23 - n24 * imageWidth, 20);

                    if (n17 == 0) {
                        n17 = 3;
                    }
                    --j;
                    --n17;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Collects the outer edges of each group's cells and chains them into one outline path.
    private static void buildEdges() {
        for (int i = 0; i < BoardCanvas.foundFlag; ++i) {
            int n = -1;
            comboCount |= 1 << i;
            rowOffsets[i] = 0;
            for (int j = 0; j < 36; ++j) {
                if ((cellMasks[i] & 1L << j) != 0L) {
                    final int n3 = j % 6;
                    final int n2 = j / 6;
                    if (n2 == 0 || (cellMasks[i] & 1L << j - 6) == 0L) {
                        ++n;
                        BoardCanvas.edgePoints[n] = BoardCanvas.originX + n3 * 36;
                        BoardCanvas.edgePoints[n + 1] = BoardCanvas.originY + n2 * 36;
                        BoardCanvas.edgeEnds[n] = BoardCanvas.originX + n3 * 36 + 36;
                        BoardCanvas.edgeEnds[n + 1] = BoardCanvas.originY + n2 * 36;
                        ++n;
                    }
                    if (n3 == 0 || (cellMasks[i] & 1L << j - 1) == 0L) {
                        ++n;
                        BoardCanvas.edgePoints[n] = BoardCanvas.originX + n3 * 36;
                        BoardCanvas.edgePoints[n + 1] = BoardCanvas.originY + n2 * 36 + 36;
                        BoardCanvas.edgeEnds[n] = BoardCanvas.originX + n3 * 36;
                        BoardCanvas.edgeEnds[n + 1] = BoardCanvas.originY + n2 * 36;
                        ++n;
                    }
                    if (n2 == 5 || (cellMasks[i] & 1L << j + 6) == 0L) {
                        ++n;
                        BoardCanvas.edgePoints[n] = BoardCanvas.originX + n3 * 36 + 36;
                        BoardCanvas.edgePoints[n + 1] = BoardCanvas.originY + n2 * 36 + 36;
                        BoardCanvas.edgeEnds[n] = BoardCanvas.originX + n3 * 36;
                        BoardCanvas.edgeEnds[n + 1] = BoardCanvas.originY + n2 * 36 + 36;
                        ++n;
                    }
                    if (n3 == 5 || (cellMasks[i] & 1L << j + 1) == 0L) {
                        ++n;
                        BoardCanvas.edgePoints[n] = BoardCanvas.originX + n3 * 36 + 36;
                        BoardCanvas.edgePoints[n + 1] = BoardCanvas.originY + n2 * 36;
                        BoardCanvas.edgeEnds[n] = BoardCanvas.originX + n3 * 36 + 36;
                        BoardCanvas.edgeEnds[n + 1] = BoardCanvas.originY + n2 * 36 + 36;
                        ++n;
                    }
                }
            }

            int n8 = 0;
            BoardCanvas.pathPoints[i][n8++] = BoardCanvas.edgePoints[0];
            BoardCanvas.pathPoints[i][n8++] = BoardCanvas.edgePoints[1];

            BoardCanvas.pathPoints[i][n8++] = BoardCanvas.edgeEnds[0];
            BoardCanvas.pathPoints[i][n8++] = BoardCanvas.edgeEnds[1];
            int n9;
            for (n9 = 2; n9 != n + 3; n9 += 2) {
                for (int n11 = 2; n11 < n; n11 += 2) {
                    if (BoardCanvas.pathPoints[i][n9] == BoardCanvas.edgePoints[n11] && BoardCanvas.pathPoints[i][n9 + 1] == BoardCanvas.edgePoints[n11 + 1]) {
                        BoardCanvas.pathPoints[i][n8++] = BoardCanvas.edgeEnds[n11];
                        BoardCanvas.pathPoints[i][n8++] = BoardCanvas.edgeEnds[n11 + 1];
                    }
                }
            }
            if (n9 > BoardCanvas.maxPathLength) {
                BoardCanvas.maxPathLength = n9;
            }
            BoardCanvas.columnHeights[i] = n9;
        }
    }

    private static void drawBonusRings(final Graphics graphics) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
        final int n = countFree(bitboards);
        int n2 = -1;
        int j;
        for (int i = j = 0; j < n; ++j) {
            final int originX = BoardCanvas.originX;
            final int originY = BoardCanvas.originY;
            final int n3;
            final int n4 = n3 = 36;
            if ((n2 = lowestSetBitFrom(bitboards[charStep], n2 + 1)) == -1) {
                return;
            }
            final int n5 = originY + n2 / 6 * n4;
            final int n6 = originX + n2 % 6 * n4;
            if ((BoardCanvas.bonusMask & 1L << n2) != 0x0L) {
                int n7 = n3;
                if (++i != 2 && BoardCanvas.firstBonus != -1) {
                    if (i == 1) {
                        n7 = n3 + BoardCanvas.firstBonus;
                    }
                }
                else {
                    n7 = n3 + BoardCanvas.secondBonus;
                }
                final int max = Math.max(n7 / n4, 4);
                graphics.setColor(8355711);
                graphics.drawArc(n6, n5, n7, n7, 0, 360);
                for (int k = 1; k <= max; ++k) {
                    graphics.setColor(15921906);
                    graphics.drawArc(n6 + k, n5 + k, n7 - k * 2, n7 - k * 2, 0, 360);
                }
                for (int l = 1; l <= max; ++l) {
                    graphics.setColor(11382189);
                    graphics.drawArc(n6 + l, n5 + l, n7 - l * 2, n7 - l * 2, max - l, 90 + max - l * 3);
                }
                for (int n8 = 1; n8 <= max; ++n8) {
                    graphics.setColor(12237498);
                    graphics.drawArc(n6 + n8, n5 + n8, n7 - n8 * 2, n7 - n8 * 2, 190 + max - n8, 70 + max - n8 * 4);
                }
                graphics.setColor(8355711);
                graphics.drawArc(n6 + max + 1, n5 + max + 1, n7 - max * 2, n7 - max * 2, 0, 360);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    private static void drawItems(final Graphics g) {
        final int n = countFree(bitboards);
        if (n == 0) {
            return;
        }
        int n2 = -1;
        for (int j = 0; j < n; ++j) {
            g.setClip(originX, originY, panelSize, panelSize);
            final int originX = BoardCanvas.originX;
            final int originY = BoardCanvas.originY;
            if ((n2 = lowestSetBitFrom(bitboards[BoardCanvas.charStep], n2 + 1)) == -1) {
                return;
            }
            int k = originY + n2 / 6 * 36;
            int n3 = originX + n2 % 6 * 36;
            if (Game.gameState == 9) {
                if (BoardCanvas.cursorCol != n2 % 6 && BoardCanvas.downTarget != n2 % 6) {
                    if (BoardCanvas.cursorRow2 == n2 / 6 || BoardCanvas.lastRow == n2 / 6) {
                        n3 += BoardCanvas.dragX;
                    }
                }
                else {
                    k += BoardCanvas.colShift;
                }
            }
            if ((BoardCanvas.bonusMask & 1L << n2) == 0x0L) {
                g.clipRect(n3, k, getImageWidth(147), getImageHeight(147));
                drawSpriteDefault(g, 147, n3, k, 20);
            }
            int n7 = 0;
            int slot = -1;
            for (int i = 0; i < 30; ++i) {
                if (BoardCanvas.cellA[i] != -1 && BoardCanvas.cellA[i] == n2) {
                    n7 = 1;
                    slot = i;
                    break;
                }
            }
            if (n7 != 0) {
                if (BoardCanvas.cellD[slot] == 5) {
                    BoardCanvas.cellA[slot] = -1;
                }
                else {
                    drawMiniIcon(g, n3 + BoardCanvas.cellB[slot], k + BoardCanvas.cellC[slot], BoardCanvas.cellD[slot]);
                    BoardCanvas.cellD[slot]++;
                }
            }
            else if (randomInt(7) == 1) {
                for (int l = 0; l < 30; l++) {
                    if (BoardCanvas.cellA[l] == -1) {
                        BoardCanvas.cellA[l] = n2;
                        BoardCanvas.cellD[l] = 0;
                        final int n10 = randomInt("".length() / 2) * 2;
                        BoardCanvas.cellB[l] = "".charAt(n10);
                        BoardCanvas.cellC[l] = "".charAt(n10 + 1);
                        break;
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth2, screenHeight2);
    }
}
