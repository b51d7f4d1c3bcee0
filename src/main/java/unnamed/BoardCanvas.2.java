package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {
    static BoardCanvas instance;
    static int width;
    static int height;
    static int halfWidth;
    static int halfHeight;
    static int drawPhase;
    static int level = 1;
    static int menuY = 0;
    static boolean paused = false;
    static String message = "";
    static int keyState;

    static final int[] shifts = {8, 0, 16};
    static final int[] bitMasks = {0, 1, 2, 4};
    static Font defaultFont = Font.getDefaultFont();
    static int[] colorTable;
    static int frameCount;

    // Layer indices into the board's bitboard array; qualified so that layers declared further down may be read.
    static final int cellCount = "".length();
    static final char font = (char) (cellCount - 1);
    static final int maskSlot = BoardCanvas.lockedSlot + 1;
    static final int variantFirst = BoardCanvas.markSlot + 1;
    static final int variantEnd = BoardCanvas.variantLast + 1;
    static final int styleFirst = BoardCanvas.plainSlot + 1;
    static final int styleSecond = styleFirst + 1;
    static final int styleThird = styleSecond + 1;
    static final int styleFourth = styleThird + 1;
    static final int styleFifth = styleFourth + 1;
    static final int gridIndex = styleFifth + 1;
    static final int styleExtra = BoardCanvas.styleSpare + 1;
    static final int topSlot = BoardCanvas.spareSlot + 1;
    static final int maskCount = cellCount + BoardCanvas.extraLayerCount;
    static final int[] hintCells = new int[4];
    static final int fullMask = (1 << cellCount) - 1;
    static final long[] bitboards = new long[maskCount];
    static final long[] clone = new long[maskCount];
    static final long[] targetBits = new long[maskCount];
    static final int[] cellOrder = new int[36];
    static final long[] tables = new long[13];
    static final int[] others = new int[13];
    static final int[] popupX = new int[30];
    static final int[] popupY = new int[30];
    static final int[] popupWidth = new int[30];
    static final int[] popupHeight = new int[30];
    static final int[] popupValue = new int[30];
    static final boolean[] popupShown = new boolean[30];
    static final int[] popupRise = new int[30];
    static final int[] maskStack = new int[36];
    static final int[] cellState = new int[36];
    static int mode2 = 0;
    static int speed = 0;
    static boolean autoPlay = true;
    static int bestCell = -1;
    static boolean hasTarget = false;
    static int dragColumn = -1;
    static int dragDepth = -1;
    static boolean aborted = false;
    static long columnMask = 0L;
    static int foundFlag;
    static int offset;
    static int distance;
    static int limit = -1;
    static int restore = -1;
    static int delta;
    static int columnDelta;
    static int firstBonus = -1;
    static int secondBonus = -1;
    static long bonusMask = 0L;
    static int cellIndex;
    static int target;
    static int dragIndex;
    static int dragType;
    static boolean hintEnabled = true;
    static int selectedRow = -1;
    static int selectedColumn = 3;
    static boolean skipTurn = false;
    static int areaLeft = 0;
    static int areaTop = 0;

    private static final int GRID_COLUMNS = 6;

    // Fills the cells of target with colours by backtracking, so that no pattern is complete and a move remains.
    static boolean searchPlacement(long[] cells, long target, boolean strict) {
        int lastIndex = 0;
        int saved = bestCell;
        boolean lastFound = hasTarget;
        long snapshot = cells[gridIndex];

        while (true) {
            int mask = fullMask;
            boolean advancing = true;
            int idx = 0;
            int placed = 0;
            int k;
            if (target != -1L) {
                k = countLongBits(target);
            } else {
                k = 36;
            }

            while (true) {
                long bit = 1L << idx;
                boolean inTarget = (target & bit) != 0L;
                boolean found = false;

                if (inTarget) {
                    while (mask != 0) {
                        int small;
                        if (!Game.demoMode) {
                            int big = randomInt(countBits(mask));
                            int seen = -1;
                            // pick the big-th colour still left in mask
                            for (small = 0; small < cellCount && ((1 << small & mask) == 0 || ++seen != big); small++) {
                            }
                        } else {
                            small = "".charAt(Game.demoIndex * 3 + placed);
                        }

                        mask &= ~(1 << small);
                        setBits(cells, small, bit);

                        if (!Game.demoMode && (!canPlace(cells, idx, small, target, strict)
                                || placed == k - 1 && target == -1L && !trySolve(cells))) {
                            continue;
                        }

                        placed++;
                        setVariant(bit, variantFirst + randomInt(5));
                        applyStyle(bit, -1);
                        maskStack[idx++] = mask;
                        advancing = true;
                        mask = fullMask;
                        found = true;
                        break;
                    }
                } else if (advancing) {
                    maskStack[idx++] = mask;
                    advancing = true;
                    mask = fullMask;
                    found = true;
                }

                if (idx >= 36) {
                    foundFlag = 0;

                    if (hintEnabled && target != -1L && bestCell < 0 && (Game.levelNumber > 1 || Game.gameMode == 4)) {
                        int freeMask = (1 << font) - 1;
                        for (int row = 0; row < 5; row++) {
                            int col = 0;
                            while (col < 5) {
                                // 2x2 block whose top-left cell is (row, col)
                                long square = 195L << row * 6 + col;
                                if ((target & square) != square || aborted) {
                                    col++;
                                    continue;
                                }
                                int cell = row * 6 + col;
                                if ('\0' < font) {
                                    int special;
                                    int specialBit;
                                    do {
                                        special = randomInt(font);
                                        specialBit = 1 << special;
                                    } while ((freeMask & specialBit) == 0);
                                    freeMask = ~specialBit;
                                    placeSpecial(cell, special);
                                    Game.specialPlaced = true;
                                }
                                break;
                            }
                            if (hasTarget) {
                                break;
                            }
                        }
                    }

                    if (dragColumn >= 0) {
                        for (int n = 0; n < dragDepth; n++) {
                            if (strict && countLongBits(cells[font]) < 3) {
                                hintCells[n] = randomInt(cellCount);
                            } else {
                                hintCells[n] = randomInt(cellCount - 1);
                            }
                        }
                    }

                    if (target != -1L && (Game.gameMode == 4 || Game.levelNumber <= 1)) {
                        System.arraycopy(cells, 0, targetBits, 0, targetBits.length);

                        for (int n = 35; n >= 0; n--) {
                            swapCells(targetBits, n);
                        }

                        if (!hasTarget && dragColumn >= 0) {
                            for (int n = 0; n < dragDepth; n++) {
                                setBits(targetBits, hintCells[n], 1L << dragColumn + (dragDepth - n - 1) * GRID_COLUMNS);
                            }
                        }

                        int previousBest = bestCell;
                        bestCell = lowestSetBitFrom(targetBits[gridIndex], 0);

                        if (!trySolve(targetBits)) {
                            if (lastIndex++ > 10) {
                                target = -1L;
                            }
                            bestCell = saved;
                            hasTarget = lastFound;
                            cells[gridIndex] = snapshot;
                            break;
                        }
                        bestCell = previousBest;
                    }
                    return true;
                }

                if (!found) {
                    // backtrack to the previous cell and try its remaining colours
                    if (idx > 0) {
                        mask = maskStack[--idx];
                        advancing = false;
                        continue;
                    }
                    return false;
                }
            }
        }
    }

    private static boolean canPlace(long[] cells, int color, int depth, long target, boolean strict) {
        int row, col;

        row = color / GRID_COLUMNS;
        col = color % GRID_COLUMNS;

        if (!strict) {
            if (depth == font)
                return false;
        } else if (depth == font) {
            if ((countLongBits(cells[font]) > 3))
                return false;
        }

        if (row != 0 && col != 0) {
            if (((target & (0x42L << (color - GRID_COLUMNS - 1))) == 0x42L <<
                    (color - GRID_COLUMNS - 1)) && ((cells[depth] &
                    (0x42L << (color - GRID_COLUMNS - 1))) == (0x42L << (color - GRID_COLUMNS - 1))))
                return false;
            if (((target & (0x41L << (color - GRID_COLUMNS - 1))) == 0x41L <<
                    (color - GRID_COLUMNS - 1)) && ((cells[depth] &
                    (0x41L << (color - GRID_COLUMNS - 1))) == (0x41L << (color - GRID_COLUMNS - 1))))
                return false;
        }

        if (row != 0) {
            if (((target & (0x3L << (color - GRID_COLUMNS))) == 0x3L << (color - GRID_COLUMNS)) &&
                    ((cells[depth] & (0x3L << (color - GRID_COLUMNS))) == (0x3L << (color - GRID_COLUMNS))))
                return false;

            if (col != 0)
                if (((target & (0x3L << (color - GRID_COLUMNS - 1))) == 0x3L <<
                        (color - GRID_COLUMNS - 1)) && ((cells[depth] &
                        (0x3L << (color - GRID_COLUMNS - 1))) == (0x3L << (color - GRID_COLUMNS - 1))))
                    return false;
        }

        if (col > 1) {
            if (((target & (0x3L << (color - 2))) == 0x3L << (color - 2)) &&
                    ((cells[depth] & (0x3L << (color - 2))) == (0x3L << (color - 2))))
                return false;
        }

        if (row > 1) {
            if ((((target & (0x41L << (color - GRID_COLUMNS - GRID_COLUMNS)))
                    == 0x41L << (color - GRID_COLUMNS - GRID_COLUMNS)) && ((cells[depth] &
                    (0x41L << (color - GRID_COLUMNS - GRID_COLUMNS))) ==
                    (0x41L << (color - GRID_COLUMNS - GRID_COLUMNS)))))
                return false;
        }

        return true;
    }

    // Moves the cells of one column down by the number of rows stored in cellState.
    static void swapCells(long[] cells, int colorIndex) {
        int id = (cellState[colorIndex] >= 0 ? cellState[colorIndex] : 0);

        for (int k = 0; id > 0 && k < id; k++) {
            int i = colorIndex + GRID_COLUMNS * k;
            final long bitA = 1L << i;
            final long bitB = 1L << i + GRID_COLUMNS;

            int colorA = findSlot(bitA, cells);
            int colorB = findSlot(bitB, cells);

            if (colorA >= 0 && colorA < cellCount && colorB >= 0 && colorB < cellCount) {
                cells[colorA] &= ~bitA;
                if (colorB >= 0) {
                    cells[colorB] &= ~bitB;
                    cells[colorB] |= bitA;
                }
                cells[colorA] |= bitB;

                if (i < 30) {
                    int temp = cellOrder[i];
                    cellOrder[i] = cellOrder[i + GRID_COLUMNS];
                    cellOrder[i + GRID_COLUMNS] = temp;
                }

                for (int j = cellCount; j < maskCount; j++) {
                    long value = 0L;
                    if ((cells[j] & bitA) != 0L) {
                        value = 0L | bitB;
                    }
                    if ((cells[j] & bitB) != 0L) {
                        value |= bitA;
                    }

                    cells[j] &= ~(bitA | bitB);
                    cells[j] |= value;
                }
            }
        }
    }

    // Looks for one row or column shift that completes a pattern, and records it.
    static boolean trySolve(long[] baseCells) {
        boolean found = false;

        for (int index = 0; index < 6; index++) {
            System.arraycopy(baseCells, 0, clone, 0, clone.length);
            int res = findMoveAlt(index, clone, baseCells);
            found = res >= 0;
            if (found) {
                dragIndex = index;
                cellIndex = index;

                if ((res & 0x100) != 0) {
                    int start = lowestSetBitFrom(baseCells[others[0]], index * GRID_COLUMNS);
                    res -= 0x100;
                    int end = start + res;
                    target = start % GRID_COLUMNS;
                    dragType = end % GRID_COLUMNS;
                } else {
                    int start = lowestSetBitFrom(tables[0], index * GRID_COLUMNS);
                    target = (start % GRID_COLUMNS) + res;
                    dragType = start % GRID_COLUMNS;
                }

                if (target >= 6) {
                    target = (6 + target) % 6;
                }

                foundFlag = 0;
                return true;
            }
        }

        if (!found) {
            for (int index = 0; index < 6; index++) {
                System.arraycopy(baseCells, 0, clone, 0, clone.length);
                int res = findMove(index, clone, baseCells);
                if (res >= 0) {
                    int end;
                    if ((res & 0x100) != 0) {
                        int start = lowestSetBitFrom(baseCells[others[0]] & columnMask << index, 0);
                        end = lowestSetBitFrom(tables[0] & columnMask << index, 0);
                        cellIndex = start / GRID_COLUMNS;
                        dragIndex = end / GRID_COLUMNS;
                    } else {
                        end = lowestSetBitFrom(tables[0] & columnMask << index, 0);
                        cellIndex = end / GRID_COLUMNS + res;
                    }

                    if (cellIndex >= 6)
                        cellIndex %= 6;

                    dragIndex = end / GRID_COLUMNS;
                    dragType = index;
                    target = index;
                    foundFlag = 0;

                    return true;
                }
            }
        }

        foundFlag = 0;
        return false;
    }

    static void applyMove(boolean horizontal) {
        if (horizontal) {
            int value = columnDirection(selectedRow, bitboards);
            offset = selectedRow;
            distance = -1;
            limit = (value != 0) ? (offset + value) : -1;

            if ((Game.keys & 0x1000) != 0 || isKeyHeld(0x1000, 5)) {
                delta = -5;
                Game.trigger(9);
                setScreen(0);

            } else if ((Game.keys & 0x2000) != 0 || isKeyHeld(0x2000, 5)) {
                delta = 5;
                Game.trigger(9);
                setScreen(0);
            }
        } else {
            int v = rowDirection(selectedColumn, bitboards);

            offset = -1;
            distance = selectedColumn;

            restore = (v != 0 ? (distance + v) : -1);

            if ((Game.keys & 0x4000) != 0 || isKeyHeld(0x4000, 5)) {
                columnDelta = -5;
                setScreen(0);
                Game.trigger(9);

            } else if ((Game.keys & 0x8000) != 0 || isKeyHeld(0x8000, 5)) {
                columnDelta = 5;
                setScreen(0);
                Game.trigger(9);
            }
        }
    }

    static int findMove(int row, long[] cells, long[] state) {

        if (isBlocked(cells, row)) {
            return -1;

        } else if (rowDirection(row, cells) == 0) {
            for (int i = 1; i < 7; i++) {
                fill(row, false, cells, false);
                if (foundFlag > 0) {
                    return i;
                }
            }
            return -1;
        } else {
            int res = bestCell;
            int left = bestCell / GRID_COLUMNS;
            int right = (4 - (bestCell / GRID_COLUMNS));
            int result = -1;

            if (left != 0)
                result = findMoveDepthAlt(row, cells, res, left, false);

            if (result <= 0 && right != 0) {
                if (left != 0)
                    System.arraycopy(state, 0, cells, 0, cells.length);
                result = findMoveDepthAlt(row, cells, res, right, true);
            }

            bestCell = res;

            return result;
        }
    }

    static int findMoveAlt(int column, long[] cells, long[] state) {
        if (isBlockedAt(cells, column)) {
            return -1;
        } else if (columnDirection(column, cells) == 0) {
            for (int i = 1; i < 7; i++) {
                shiftRow(column, false, cells, false);
                if (foundFlag > 0) {
                    return i;
                }
            }
            return -1;
        } else {
            int res = bestCell;
            int left = (bestCell % GRID_COLUMNS);
            int right = (4 - (bestCell % GRID_COLUMNS));
            int result = -1;

            if (left != 0)
                result = findMoveDepth(column, cells, res, left, false);

            if (result <= 0 && right != 0) {
                if (left != 0)
                    System.arraycopy(state, 0, cells, 0, cells.length);
                result = findMoveDepth(column, cells, res, right, true);
            }
            bestCell = res;
            return result;
        }
    }

    static int findMoveDepth(int row, long[] cells, int cell, int steps, boolean strict) {
        if (isBlockedAt(cells, row)) {
            return -1;
        } else {
            if (strict) {
                bestCell = cell;

                for (int i = 1; i < steps + 1; i++) {
                    shiftRow(row, true, cells, false);

                    if (foundFlag > 0) {
                        int fd = lowestSetBitFrom(tables[0], row * GRID_COLUMNS) / GRID_COLUMNS;

                        if (fd == row) {
                            bestCell = cell;

                            return i + 0x100;
                        }

                        strict = false;
                    }
                }
            }
            if (!strict) {
                for (int i = 1; i < steps + 1; i++) {
                    shiftRow(row, false, cells, false);
                    if (foundFlag > 0) {
                        int fd = lowestSetBitFrom(tables[0], row * GRID_COLUMNS) / GRID_COLUMNS;

                        if (fd == row) {
                            bestCell = cell;
                            return i;
                        }
                    }
                }
            }
            bestCell = cell;
            return -1;
        }
    }

    static int findMoveDepthAlt(int column, long[] cells, int cell, int steps, boolean strict) {
        if (isBlocked(cells, column)) {
            return -1;
        } else {
            if (strict) {
                bestCell = cell;
                for (int i = 1; i < steps + 1; i++) {
                    fill(column, true, cells, false);

                    if (foundFlag > 0) {
                        int fd = (lowestSetBitFrom(tables[0] & columnMask << column, 0)) % GRID_COLUMNS;
                        if (fd == column) {
                            bestCell = cell;
                            return i + 0x100;
                        }

                        strict = false;
                    }
                }
            }
            if (!strict) {
                for (int i = 1; i < steps + 1; i++) {
                    fill(column, false, cells, false);
                    if (foundFlag > 0) {
                        int fd = (lowestSetBitFrom(tables[0] & columnMask << column, 0)) % GRID_COLUMNS;
                        if (fd == column) {
                            bestCell = cell;
                            return i;
                        }
                    }
                }
            }
            bestCell = cell;
            return -1;
        }
    }

    static boolean spawnBit(long[] cells) {
        if (skipTurn) {
            skipTurn = false;
            return false;
        } else if (Game.demoMode || Game.gameMode == 4 || Game.gameState == 3 || !autoPlay || speed == 0 || bonusMask != 0L) {
            return false;
        }

        int v = countFree(cells);

        if (v >= speed) {
            return false;
        }

        int v2 = 0;

        if (Game.bonusChance > mode2) {
            Game.bonusChance = mode2;
        }

        Game.bonusChance -= 3 * v;
        v2 = randomInt(100);

        if (v2 <= Game.bonusChance) {
            int index = 0;

            for (index = randomInt(36); hasBits(1L << index, gridIndex, cells) ||
                    hasBits(1L << index, maskSlot, cells); ) {
                index = randomInt(36);
            }

            if (firstBonus == -1) {
                firstBonus = drawPhase;
            } else if (secondBonus == -1) {
                secondBonus = drawPhase;
            } else {
                return false;
            }

            Game.events[Game.eventCount] = 301;
            Game.eventCount += 1;

            addBits(1L << index, maskSlot, cells);
            bonusMask |= 1L << index;
            return true;
        }
        return false;
    }

    private static int countFree(long[] cells) {
        return countBits((int) cells[maskSlot]) + countBits((int) (cells[maskSlot] >> 32));
    }

    private static void setVariant(long bits, int layer) {
        for (int n = variantFirst; n < variantEnd; n++) {
            clearBits(bits, n, bitboards);
        }
        addBits(bits, layer, bitboards);
    }

    // Moves the given cells into one style layer; -1 picks one of the first four at random.
    static void applyStyle(long bits, int layer) {
        if (bits == -1L) {
            return;
        }
        if (layer == -1) {
            layer = randomInt(4) + styleFirst;
        }
        clearBits(bits, styleExtra, bitboards);
        clearBits(bits, styleFirst, bitboards);
        clearBits(bits, styleSecond, bitboards);
        clearBits(bits, styleThird, bitboards);
        clearBits(bits, styleFourth, bitboards);
        clearBits(bits, styleFifth, bitboards);
        addBits(bits, layer, bitboards);
    }

    static void assignStyle(long bits, int layer, long[] cells) {
        cells[styleExtra] &= ~bits;
        cells[styleFirst] &= ~bits;
        cells[styleSecond] &= ~bits;
        cells[styleThird] &= ~bits;
        cells[styleFourth] &= ~bits;
        cells[styleFifth] &= ~bits;
        cells[layer] |= bits;
    }

    static boolean isBlocked(long[] cells, int column) {
        int shift = rowDirection(column, cells);
        boolean here = columnBits(column, maskSlot, cells) > 0L;
        boolean there = !here && shift != 0 && columnBits(column + shift, maskSlot, cells) > 0L;
        if (!here && !there) {
            return false;
        }
        return true;
    }

    static boolean isBlockedAt(long[] cells, int row) {
        int shift = columnDirection(row, cells);
        boolean here = (cells[maskSlot] & 63L << row * 6) > 0L;
        boolean there = !here && shift != 0 && (cells[maskSlot] & 63L << (row + shift) * 6) > 0L;
        if (!here && !there) {
            return false;
        }
        return true;
    }

    // Moves popup index clear of the other active popups and inside the play area; false when no spot is found.
    private static boolean placePopup(int index) {
        int tries = 0;
        int x = popupX[index];
        int y = popupY[index];
        int w = popupWidth[index];
        int h = popupHeight[index];
        boolean overlapping = true;
        int right = areaLeft + 216;
        int bottom = areaTop + 216;
        for (int pass = 0; overlapping && pass < 110; pass++) {
            overlapping = false;
            for (int other = 0; other < popupX.length; other++) {
                if (popupRise[other] != -1 && other != index) {
                    int otherX = popupX[other];
                    int otherY = popupY[other] - popupRise[other];
                    if ((otherX >= x && otherX <= x + w || x >= otherX && x <= otherX + popupWidth[other])
                            && (otherY >= y && otherY <= y + h || y >= otherY && y <= otherY + popupHeight[other])
                            || x < areaLeft || y < areaTop
                            || x + w > right || y + h > bottom) {
                        overlapping = true;
                        tries++;
                        x = popupX[index];
                        y = popupY[index];
                        w = popupWidth[index];
                        h = popupHeight[index];
                        if (tries == 1) {
                            y -= h + 6 + popupHeight[other];
                            break;
                        }
                        if (tries == 2) {
                            y += h + 6 + popupHeight[other];
                            break;
                        }
                        if (tries == 3) {
                            x -= w + 6 + popupWidth[other];
                            break;
                        }
                        if (tries == 4) {
                            x += w + 6 + popupWidth[other];
                            break;
                        }
                        popupRise[index] = -1;
                        return false;
                    }
                }
            }
        }
        popupX[index] = x;
        popupY[index] = y;
        popupWidth[index] = w;
        popupHeight[index] = h;
        return true;
    }

    private static void addPopup(int x, int y, int w, int h, int value) {
        for (int n = 0; n < popupX.length; n++) {
            if (popupRise[n] == -1) {
                popupX[n] = x;
                popupY[n] = y;
                popupWidth[n] = w;
                popupHeight[n] = h;
                popupValue[n] = value;
                popupShown[n] = false;
                popupRise[n] = 0;
                return;
            }
        }
    }
}
