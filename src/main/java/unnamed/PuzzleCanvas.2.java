package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int boardX;
    static int boardY;
    static int cellSize;
    static boolean initialized = false;
    static int stepSize = 1;
    static int menuIndex = 0;
    static boolean keyHeld = false;
    static int keyCode;
    static int lastKey;
    static final int[] alignments = {8, 0, 16};
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] texts;
    static final int COLOR_COUNT = "".length();
    static final int STORED_LAYER_COUNT = "".length() - 1;
    static final char COLOR_LIMIT = (char) (COLOR_COUNT - 1);
    static final int LAYER_AFTER_BASE = PuzzleCanvas.BASE_LAYER + 1;
    static final int FIRST_DEPTH_LAYER = PuzzleCanvas.LAYER_BEFORE_DEPTH + 1;
    static final int LAST_DEPTH_LAYER = PuzzleCanvas.PENULTIMATE_DEPTH_LAYER + 1;
    static final int DEPTH_LAYER_END = LAST_DEPTH_LAYER + 1;
    static final int SELECTION_LAYER = PuzzleCanvas.LAYER_BEFORE_SELECTION + 1;
    static final int LAYER_COUNT = COLOR_COUNT + PuzzleCanvas.EXTRA_LAYER_COUNT;
    static final int CURSOR_DATA_OFFSET = STORED_LAYER_COUNT * 3 * 2;
    static final short[] moveLog = new short[400];
    static final long[] board = new long[LAYER_COUNT];
    static final long[] goalBoard = new long[LAYER_COUNT];
    static final int[] cellFrames = new int[36];
    static final boolean[] eventFlags = new boolean[13];
    static final int[] effectSlots = new int[10];
    static final int[] particleX = new int[30];
    static final int[] particleY = new int[30];
    static final int[] particleSpeedX = new int[30];
    static final int[] particleSpeedY = new int[30];
    static final boolean[] particleActive = new boolean[30];
    static final int[] particleColor = new int[30];
    static final int[] vanishTimer = new int[36];
    static final int[] vanishColor = new int[36];
    static final int[] appearTimer = new int[36];
    static final int[] appearColor = new int[36];
    static final int[] cellState = new int[36];
    static int timeLimit = 0;
    static int moveLimit = 0;
    static int cursor = -1;
    static int selectionColor = -1;
    static boolean selectionActive = false;
    static int selectionColumn = -1;
    static int selectionOffset = -1;
    static int continues = 2;
    static boolean suspendMatching = false;
    static long goalSelection = 0L;
    static int moveCount;
    static int totalScore = 0;
    static int scrollOffset;
    static int clearedCount = 0;
    static int levelGoal;
    static int chainCount = 0;
    static int animationTick;
    static int hoverCell = -1;
    static int hintsLeft = 3;
    static int hintStart = -1;
    static int hintEnd = -1;
    static long dirtyCells = 0L;
    static String[] levelData;
    static int stagesPerLevel;
    static int clearedFirstQuarter = 0;
    static int clearedSecondQuarter = 0;
    static int clearedThirdQuarter = 0;
    static int clearedFourthQuarter = 0;
    static int goalCursor = -1;
    static boolean gameOver = false;
    static final String[] tips = {"", "", "",
            ""};
    static int tipIndex = 0;
    static int endlessRound = 0;
    static int cellFrameCount;

    // Builds the 2x2 selection for the column pair of the given cell and puts it on the given color layer
    private static void createSelection(int cell, int color) {
        int leftCount = 0;
        int rightCount = 0;
        int column;
        for (int index = column = cell % 6; index < 36; index += 6) {
            if (cellState[index] < 0) {
                leftCount++;
            }
            if (cellState[index + 1] < 0) {
                rightCount++;
            }
        }
        selectionColumn = -1;
        selectionOffset = 0;
        if (rightCount < leftCount) {
            selectionOffset = leftCount - rightCount;
            selectionColumn = column + 1;
        } else if (rightCount > leftCount) {
            selectionOffset = rightCount - leftCount;
            selectionColumn = column;
        }
        int leftFound = 0;
        int rightFound = 0;
        cursor = cell;
        board[SELECTION_LAYER] = 0L;
        for (int index = column + 30; index >= 0; index -= 6) {
            if (cellState[index] < 0) {
                leftFound++;
                if (column == selectionColumn) {
                    if (leftFound == 1) {
                        board[SELECTION_LAYER] |= 1L << index;
                    } else if (leftFound == 2) {
                        cursor = index;
                        board[SELECTION_LAYER] |= 1L << index;
                    }
                } else if (leftFound == selectionOffset + 1) {
                    board[SELECTION_LAYER] |= 1L << index;
                } else if (leftFound == selectionOffset + 2) {
                    cursor = index;
                    board[SELECTION_LAYER] |= 1L << index;
                }
            }
            if (cellState[index + 1] < 0) {
                rightFound++;
                if (column != selectionColumn) {
                    if (rightFound < 3) {
                        board[SELECTION_LAYER] |= 1L << index + 1;
                    }
                } else if (rightFound > selectionOffset && rightFound < selectionOffset + 3) {
                    board[SELECTION_LAYER] |= 1L << index + 1;
                }
            }
        }
        if (color < 0 || color >= COLOR_LIMIT) {
            color = random(COLOR_LIMIT);
        }
        selectionColor = color;
        selectionActive = true;
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            if (layer != SELECTION_LAYER) {
                board[layer] &= ~board[SELECTION_LAYER];
            }
        }
        board[color] |= board[SELECTION_LAYER];
    }

    static int colorAt(long mask, long[] layers) {
        for (int layer = 0; layer < COLOR_COUNT; layer++) {
            if ((layers[layer] & mask) != 0L) {
                return layer;
            }
        }
        return -1;
    }

    private static int depthAt(long mask) {
        for (int layer = FIRST_DEPTH_LAYER; layer < DEPTH_LAYER_END; layer++) {
            if ((board[layer] & mask) != 0L) {
                return LAST_DEPTH_LAYER - layer;
            }
        }
        return 0;
    }

    // Cells are stored row by row, six to a row
    private static long cellBit(int x, int y) {
        return 1L << y * 6 + x;
    }

    static void setBits(long mask, int layer, long[] layers) {
        layers[layer] |= mask;
    }

    static boolean hasBits(long mask, int layer, long[] layers) {
        if ((layers[layer] & mask) != 0L) {
            return true;
        }
        return false;
    }

    static void clearBits(long mask, int layer, long[] layers) {
        layers[layer] &= ~mask;
    }

    static void moveBits(long[] layers, int target, long mask) {
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            layers[layer] &= ~mask;
        }
        layers[target] |= mask;
    }

    private static long getRow(int row, int layer, long[] layers) {
        return layers[layer] >> row * 6 & 0x3fL;
    }

    private static void setRow(int row, int layer, long bits, long[] layers) {
        int shift = row * 6;
        layers[layer] &= ~(63L << shift);
        layers[layer] |= bits << shift;
    }

    static void shiftRow(int row, boolean forward, long[] layers, boolean scoring) {
        int count = 0;
        if (cursor != -1 && rowPartner(row, layers) != 0) {
            int x = cursor % 6;
            if (forward) {
                if (x >= 4) {
                    return;
                }
                cursor++;
            } else {
                if (x <= 0) {
                    return;
                }
                cursor--;
            }
        }
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            setRow(row, layer, rotateLine(getRow(row, layer, layers), forward), layers);
            // The selection spans two rows, so its partner row moves too
            if ((getRow(row, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
                if (row != 0) {
                    if (row == 5) {
                        setRow(row - 1, layer, rotateLine(getRow(row - 1, layer, layers), forward), layers);
                        continue;
                    }
                    if ((getRow(row - 1, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
                        setRow(row - 1, layer, rotateLine(getRow(row - 1, layer, layers), forward), layers);
                        continue;
                    }
                }
                setRow(row + 1, layer, rotateLine(getRow(row + 1, layer, layers), forward), layers);
            }
        }
        if (forward) {
            int first;
            int last = (first = row * 6) + 6 - 1;
            int saved = cellFrames[last];
            for (int index = last; index > first; index--) {
                cellFrames[index] = cellFrames[index - 1];
            }
            cellFrames[first] = saved;
        } else {
            int first;
            int last = (first = row * 6) + 6 - 1;
            int saved = cellFrames[first];
            for (int index = first; index < last; index++) {
                cellFrames[index] = cellFrames[index + 1];
            }
            cellFrames[last] = saved;
        }
        checkMatches(layers, scoring);
    }

    private static long getColumn(int column, int layer, long[] layers) {
        long bits = 0L;
        for (int y = 0; y < 6; y++) {
            if ((layers[layer] & cellBit(column, y)) > 0L) {
                bits += 1L << y;
            }
        }
        return bits;
    }

    private static void setColumn(int column, int layer, long bits, long[] layers) {
        for (int y = 0; y < 6; y++) {
            clearBits(cellBit(column, y), layer, layers);
        }
        for (int y = 0; y < 6; y++) {
            if ((bits & 1 << y) > 0L) {
                setBits(cellBit(column, y), layer, layers);
            }
        }
    }

    static void shiftColumn(int column, boolean forward, long[] layers, boolean scoring) {
        if (cursor != -1 && columnPartner(column, layers) != 0) {
            int y = cursor / 6;
            if (forward) {
                if (y >= 4) {
                    return;
                }
                cursor += 6;
            } else {
                if (y <= 0) {
                    return;
                }
                cursor -= 6;
            }
        }
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            setColumn(column, layer, rotateLine(getColumn(column, layer, layers), forward), layers);
            // The selection spans two columns, so its partner column moves too
            if ((getColumn(column, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
                if (column != 0) {
                    if (column == 5) {
                        setColumn(column - 1, layer, rotateLine(getColumn(column - 1, layer, layers), forward), layers);
                        continue;
                    }
                    if ((getColumn(column - 1, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
                        setColumn(column - 1, layer, rotateLine(getColumn(column - 1, layer, layers), forward), layers);
                        continue;
                    }
                }
                setColumn(column + 1, layer, rotateLine(getColumn(column + 1, layer, layers), forward), layers);
            }
        }
        if (forward) {
            int last = 30 + column;
            int first = column;
            int saved = cellFrames[last];
            int index;
            for (index = last; index > first; index -= 6) {
                cellFrames[index] = cellFrames[index - 6];
            }
            cellFrames[index] = saved;
        } else {
            int first = column;
            int last = 30 + column;
            int saved = cellFrames[first];
            int index;
            for (index = first; index < last; index += 6) {
                cellFrames[index] = cellFrames[index + 6];
            }
            cellFrames[index] = saved;
        }
        if (!suspendMatching) {
            checkMatches(layers, scoring);
        }
    }

    // Rotates a line of six cells by one place
    private static long rotateLine(long bits, boolean forward) {
        if (forward) {
            return bits << 1 & 0x3fL | bits >> 5;
        }
        return bits >> 1 | bits << 5 & 0x3fL;
    }

    static int columnPartner(int column, long[] layers) {
        if (column >= 0 && column < 6 && (getColumn(column, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
            if (column == 0) {
                return 1;
            }
            if (column == 5) {
                return -1;
            }
            if ((getColumn(column - 1, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static int rowPartner(int row, long[] layers) {
        if (row >= 0 && row < 6 && (getRow(row, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
            if (row == 0) {
                return 1;
            }
            if (row == 5) {
                return -1;
            }
            if ((getRow(row - 1, SELECTION_LAYER, layers) & 0x3fL) != 0L) {
                return -1;
            }
            return 1;
        }
        return 0;
    }

    static void startLevel(int mode) {
        moveLog[0] = -1;
        Game.resetLevelState();
        cursor = -1;
        clearBoard();
        if (mode != 2) {
            fillBoard(board, -1L, false);
        }
        Game.level++;
        clearedCount = 0;
        chainCount = 0;
        levelGoal = ""
                .charAt(Math.min(Game.level - 1,
                ""
                .length()) * 3 + 2);
        changeState(4);
        for (int cell = 0; cell < 36; cell++) {
            if (cellFrameCount > 0) {
                cellFrames[cell] = random(cellFrameCount);
            }
            vanishTimer[cell] = -2;
            appearTimer[cell] = -2;
            vanishColor[cell] = appearColor[cell] = -1;
        }
        for (int index = 0; index < eventFlags.length; index++) {
            eventFlags[index] = false;
        }
        for (int index = 0; index < effectSlots.length; index++) {
            effectSlots[index] = -1;
        }
        for (int index = 0; index < 30; index++) {
            particleColor[index] = particleX[index] = particleY[index] = particleSpeedX[index] = particleSpeedY[index] = -1;
            particleActive[index] = false;
        }
        int levelIndex;
        if ((levelIndex = Game.mode == 3 ? Game.level + 5 : Game.level) <= 20) {
            moveLimit = ""
                    .charAt((levelIndex - 1) * 3 + 1);
            timeLimit = ""
                    .charAt((levelIndex - 1) * 3 + 0);
        } else {
            moveLimit = 10;
            timeLimit = 55;
        }
        Game.prepareLevel();
        hintsLeft = 3;
        hoverCell = -1;
        hintEnd = -1;
        hintStart = -1;
    }

    private static void newGame(int mode) {
        Game.points = 0;
        tipIndex = random(tips.length);
        gameOver = false;
        Game.bonus = 0;
        totalScore = 0;
        Game.level = 0;
        continues = 2;
        if (Game.resetTimeOnNewGame) {
            Game.elapsedTime = 0;
        }
        Game.setState(4);
        startLevel(mode);
        if (mode == 3) {
            Game.level = 5;
        } else if (mode == 2) {
            // Start at the first stage that has not been cleared yet
            int stageIndex = 0;
            int first;
            if ((first = lowestSetBitFrom(~(long) clearedFirstQuarter, 0)) >= 0 && first < 25) {
                stageIndex = first;
            } else {
                int second;
                if ((second = lowestSetBitFrom(~(long) clearedSecondQuarter, 0)) >= 0 && second < 50) {
                    stageIndex = 25 + second;
                } else {
                    int third;
                    if ((third = lowestSetBitFrom(~(long) clearedThirdQuarter, 0)) >= 0 && third < 75) {
                        stageIndex = 50 + third;
                    } else {
                        int fourth;
                        if ((fourth = lowestSetBitFrom(~(long) clearedFourthQuarter, 0)) >= 0 && fourth < 100) {
                            stageIndex = 75 + fourth;
                        }
                    }
                }
            }
            Game.level = stageIndex / 5;
            Game.stage = stageIndex % 5;
            if (isCleared(Game.level, Game.stage)) {
                showPopup(174, 212, fontHeight(4) * 2, 4, false);
            }
            moveLog[0] = -1;
            loadLevel(Game.level, Game.stage, false);
        }
        if (mode == 4) {
            endlessRound = 0;
        }
        moveCount = 0;
    }

    // Each level string holds the start layers, the goal layers and then the two cursor positions
    static void loadLevel(int level, int stage, boolean forceStart) {
        int stageOffset = 50 * stage;
        String data = levelData[level];
        for (int layer = 0; layer < STORED_LAYER_COUNT; layer++) {
            int position;
            if (isCleared(level, stage) && !forceStart) {
                position = layer * 3 + STORED_LAYER_COUNT * 3 + stageOffset;
            } else {
                position = layer * 3 + stageOffset;
            }
            board[layer] = data.charAt(position);
            board[layer] |= (long) data.charAt(position + 1) << 16;
            board[layer] |= (long) data.charAt(position + 2) << 32;
        }
        for (int layer = 0; layer < STORED_LAYER_COUNT; layer++) {
            int position = layer * 3 + STORED_LAYER_COUNT * 3 + stageOffset;
            goalBoard[layer] = data.charAt(position);
            goalBoard[layer] |= (long) data.charAt(position + 1) << 16;
            goalBoard[layer] |= (long) data.charAt(position + 2) << 32;
        }
        int cursorPosition = stageOffset + CURSOR_DATA_OFFSET;
        if (isCleared(level, stage) && !forceStart) {
            cursor = (short) data.charAt(cursorPosition + 1);
        } else {
            cursor = (short) data.charAt(cursorPosition);
        }
        board[SELECTION_LAYER] = 0L;
        goalSelection = 0L;
        if (cursor != -1) {
            // 195 sets bits 0, 1, 6 and 7: a 2x2 block
            board[SELECTION_LAYER] = 195L << cursor;
            goalCursor = (short) data.charAt(cursorPosition + 1);
            goalSelection = 195L << goalCursor;
            return;
        }
        goalCursor = -1;
    }

    static boolean isSolved() {
        for (int layer = 0; layer < STORED_LAYER_COUNT; layer++) {
            if (board[layer] != goalBoard[layer]) {
                return false;
            }
        }
        if (board[SELECTION_LAYER] != goalSelection) {
            return false;
        }
        return true;
    }

    static void markCleared() {
        int index;
        if ((index = Game.level * stagesPerLevel + Game.stage) < 25) {
            clearedFirstQuarter |= 1 << index;
            return;
        }
        if (index < 50) {
            clearedSecondQuarter |= 1 << index - 25;
            return;
        }
        if (index < 75) {
            clearedThirdQuarter |= 1 << index - 50;
            return;
        }
        clearedFourthQuarter |= 1 << index - 75;
    }

    static boolean isCleared(int level, int stage) {
        int index;
        if ((index = level * stagesPerLevel + stage) < 25) {
            if ((clearedFirstQuarter & 1 << index) != 0) {
                return true;
            }
            return false;
        }
        if (index < 50) {
            if ((clearedSecondQuarter & 1 << index - 25) != 0) {
                return true;
            }
            return false;
        }
        if (index < 75) {
            if ((clearedThirdQuarter & 1 << index - 50) != 0) {
                return true;
            }
            return false;
        }
        if ((clearedFourthQuarter & 1 << index - 75) != 0) {
            return true;
        }
        return false;
    }

    // A level counts as complete once at least three of its five stages are cleared
    static boolean isLevelComplete(int level) {
        int mask = 31 << level * 5 % 25;
        if (level < 5) {
            if (bitCount(clearedFirstQuarter & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (level < 10) {
            if (bitCount(clearedSecondQuarter & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (level < 15) {
            if (bitCount(clearedThirdQuarter & mask) >= 3) {
                return true;
            }
            return false;
        }
        if (bitCount(clearedFourthQuarter & mask) >= 3) {
            return true;
        }
        return false;
    }

    static void update() {
        processInput();
        updateEffects(false);
        if (scrollOffset < 0) {
            scrollOffset += Math.min(-scrollOffset, Math.max(-scrollOffset / 5, 10));
        } else if (scrollOffset > 0) {
            scrollOffset -= Math.min(scrollOffset, Math.max(scrollOffset / 5, 10));
        }
        for (int cell = 0; cell < 36; cell++) {
            if (animationTick == 0) {
                cellFrames[cell]++;
                dirtyCells |= 1L << cell;
            }
            if (cellFrames[cell] >= cellFrameCount) {
                cellFrames[cell] = 0;
            }
            if (appearTimer[cell] != -2) {
                appearTimer[cell]++;
                if (appearTimer[cell] == 8) {
                    appearTimer[cell] = -2;
                    appearColor[cell] = -1;
                }
            }
            if (vanishTimer[cell] != -2) {
                vanishTimer[cell]++;
                if (vanishTimer[cell] == 3) {
                    appearTimer[cell] = -1;
                }
                if (vanishTimer[cell] == 4) {
                    vanishTimer[cell] = -2;
                    vanishColor[cell] = -1;
                }
            }
        }
        animationTick = (animationTick + 1) % 4;
    }

    private static void clearBoard() {
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            board[layer] = 0L;
        }
        moveCount = 0;
        cursor = -1;
    }
}
