/*
 * Runs one level of the board game: it builds the board from a level pack, keeps the screen state
 * and its dialogs, and draws the board frame, the reward tally and the high-score list.
 * onKeyRepeat loads images and then calls resetBoard, which fills the 15x15 stage from the pack,
 * resolves random cells, loads the ammo and places the first ball. drawTileAt is the single switch
 * between screen states; setVisible and resetBoard call it to open the pause menu or draw the
 * frame. Cell contents live in packed bit fields of Ball.state, and positions are 16.16 fixed
 * point, so most drawing code shifts them right by 16 to get pixels.
 */
package PLB;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

// Gameplay screen: board setup, screen states, result tallies and board frame drawing.
public final class BoardCanvas extends Scene
{
    private int horizonY;
    /**
     * Cleared by resetBoard at the start of every level.
     */
    private boolean paused2;
    public static int pendingCount;
    /**
     * Reset together with blinkTicks in resetBoard.
     */
    private boolean blinkOn2;
    private int blinkTicks;
    public static boolean resumeRequested = false;
    private boolean boostHeld;
    private int messageY;
    private int popupY;
    /**
     * Cleared to null whenever a level is reset, so no earlier message carries over.
     */
    private byte[] messageBytes = null;
    private int panelTop;
    /**
     * Running total for this board: the saved GameData.score when the current level is the
     * furthest one and difficulty is not 3, otherwise 0.
     */
    private int score;
    /**
     * Set to the starting score at reset and shown after text 30 in the reward tally.
     */
    private int highlightChoice;
    private int touchHandled;
    private int comboCount;
    private int resultCode;
    private boolean pauseToggleLock;
    private int linkExtra;
    public static boolean hintShown = false;
    public static boolean exitRequested = false;
    /**
     * Reset to -8 by resetBoard on each level.
     */
    private static int boardOriginY = -8;
    private static int boardLeft = 4;
    private static int boardTop;
    private static int brickY;
    /**
     * Up to four entries copied from layoutStacks for the current level, with -1 in unused slots;
     * a stack longer than four would overflow this array.
     */
    private int[] cMPlayers = new int[4];
    /**
     * Index of the last filled cMPlayers entry, or 0 when the level has no stack or a one-entry
     * stack.
     */
    private int cMPlayerNum;
    private int touchStartX = 0;
    private int touchStartY = 0;
    private int touchDeltaX = 0;
    private int touchDeltaY = 0;
    private int cursorIndex;
    private boolean shockWave = false;
    private boolean busDF = false;
    private boolean bonusActive;
    private int scrollOffset = 0;
    private int boostCount = 0;
    private boolean boosted = false;
    /**
     * Set to true for each bonus kind whose pack weight is nonzero; resetBoard only ever turns
     * entries on.
     */
    private boolean[] bonusEnabled = {false, false, false, false, false, false};
    /**
     * Six weights copied from pack bytes 121 to 126, used for the weighted random choice of bonus
     * cells.
     */
    private byte[] bonusWeights = new byte[6];
    private boolean rotationHeld;
    private int actionFrame;
    private int actionTimer;
    private boolean actionLoops = true;
    private int resultHandled = 0;
    private int actionStep;
    /**
     * Bits 12 to 14 of the centre cell stage[7][7] minus 3, set at reset; it picks which
     * actionTable entries are filled.
     */
    private int actionIndex = -1;
    /**
     * Six ids chosen by actionIndex; unused entries stay -1.
     */
    private int[] actionTable = {-1, -1, -1, -1, -1, -1};
    /**
     * Its length of eight caps how many cells level 30 turns into bonus cells.
     */
    private Ball[] bonusSlots = {null, null, null, null, null, null, null, null};
    /**
     * The current screen state; drawTileAt sets it and builds that state's dialog or panel.
     */
    private int screenState;
    private int previousScreenState;
    /**
     * Wrapped panel text from setPanelLayout; set to null when no panel is shown.
     */
    private byte[][] boardLinesA = null;
    private int boardOffsetX;
    private int boardOffsetY;
    private int panX = 0;
    private int panY = 0;
    private int scrollX = 0;
    private int scrollY = 0;
    private byte[] footerText = null;
    private byte[] footerText2 = null;
    private GameCanvas appHost = null;
    /**
     * Holds up to 30 balls; resetBoard nulls the first poolSize entries and sets poolSize to 0.
     */
    private Ball[] cPool = new Ball[30];
    private int poolSize = 0;
    /**
     * Bit mask of redraw requests; resetBoard sets it to 22 and onKeyRepeat then adds bit 5, so a
     * fresh level starts at 54.
     */
    private int dirty;
    /**
     * One play mode per level, read at index maxLevel - 1, so maxLevel must lie in 1 to 31.
     */
    private byte[] playModes = {1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 2};
    private int lineY;
    public static int lastBonus;
    private int boardRight;
    private boolean blinkOn;
    private SlotStack ammo = new SlotStack(this);
    private BudgetTracker timer = new BudgetTracker(this);
    private static int playMode;
    private int[] trajectory;
    private boolean busLP = false;
    private static final int[] bubbleIds;
    private int[] brickCount = {0, 0, 0, 0, 0, 0, 0, 0};
    private int brickColorCount;
    /**
     * Indexed stage[column][row]; only columns and rows 2 to 12 come from the pack, the outer two
     * rings are reset to empty cells.
     */
    private Ball[][] stage = new Ball[15][15];
    private boolean[][] cellDirty = new boolean[15][15];
    private Ball currentBall;
    private static int ceilingY;
    private static int ceilingYFixed;
    private boolean boardChanged = false;
    private boolean score3Written = false;
    private boolean flagB = false;
    private static int launchOffset;
    public static final int cellCount;
    private int rotation = 13725;
    public static Image cannonImage;
    public static Image cannonImage2;
    private static int[] layoutLevels;
    private static int[][] layoutStacks;
    /**
     * Stage index whose backdrop is loaded; resetBoard reloads the image only when the level's
     * stage index differs.
     */
    private byte season;
    private int animStep;
    private int justHitFrames;

    private void drawRewardTally(Graphics g, int[] reward) {
        // Local copy so the total drawn near the bottom matches the value when drawing began.
        int score = this.score;
        BitmapFont2 font = ObrBT.instance.font;
        font.select(1, 0);
        int i2 = 0;
        // Finds the first star threshold that is not below maxLevel - 1; for example with
        // thresholds 4 and 9 and maxLevel 7, 6 > 4 moves to index 1 and 6 > 9 stops there. Level
        // 31 jumps straight to the last threshold, but only when the loop body runs at least once.
        while (GameData.maxLevel - 1 > GameData.starThresholds[i2]) {
            i2++;
            if (GameData.maxLevel == 31) {
                i2 = GameData.starThresholds.length - 1;
                break;
            }
        }
        byte[] titleBytes = font.get(97);
        // Right column x so that a label as wide as the title ends at the screen edge.
        int columnRight = 240 - font.measure(titleBytes);
        // Horizontal gap: the 240-pixel width minus two title widths and the tier tile, split into
        // four.
        int i5 = (240 - (font.measure(titleBytes) << 1) - LayoutConstants.tileWidths[i2]) / 4;
        // Vertical gap: the height left after the bottom margin, the top slot, the label and three
        // text lines, split into nine.
        int i9 = (320 - LayoutConstants.panelMargin - LayoutConstants.slotHeights[0]
                - (40 + (LayoutConstants.labelHeights[i2] >> 1) + 3 * font.getLineHeight())) / 9;
        int y = LayoutConstants.slotHeights[0] + (i9 >> 1);
        StringBuffer countPrefix = new StringBuffer("x ");
        font.drawText(g, titleBytes, columnRight, y + 2, 3);
        // Only nonzero reward kinds take a row, so rows close up; kinds 0 to 3 advance by a fixed
        // 10 pixels plus the gap, kind 4 by half the tier tile height plus one and a half gaps.
        for (int i11 = 0; i11 < reward.length; i11++) {
            if (reward[i11] > 0) {
                if (i11 < 4) {
                    y += 10 + i9;
                } else {
                    y += (LayoutConstants.tileHeights[i2] >> 1) + i9 + (i9 >> 1);
                }

                switch (i11) {
                    case 0:
                        Resources.tiles.drawRegion(g, 161, 156, 20, y - 10, 20, 20);
                        // Middle column shows the count, the "x " prefix and the unit value; the
                        // right column shows count times unit, e.g. 3 of kind 0 gives 150.
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString()).append(50).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 50).toString()),
                                columnRight, y, 3);
                        break;
                    case 1:
                        Resources.tiles.drawRegion(g, 269, 71, 12, y - 6, 12, 12);
                        Resources.tiles.drawRegion(g, 269, 71, 24, y - 6, 12, 12);
                        Resources.tiles.drawRegion(g, 269, 71, 37, y - 6, 12, 12);
                        // Kind 1 is worth 500 per item times playMode, so 2 items in play mode 2
                        // give 2000.
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString())
                                .append(500 * playMode).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 500 * playMode).toString()),
                                columnRight, y, 3);
                        break;
                    case 2:
                        Resources.tiles.drawRegion(g, 159, 178, 20, y - 10, 20, 20);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString()).append(200).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 200).toString()),
                                columnRight, y, 3);
                        break;
                    case 3:
                        Resources.tiles.drawRegion(g, 160, 2, 20, y - 10, 20, 20);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString()).append(400).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 400).toString()),
                                columnRight, y, 3);
                        break;
                    case 4:
                        // Kind 4 draws a small badge above the tier tile picked by i2 and always
                        // shows a fixed 5000.
                        Resources.tiles.drawRegion(g, 0, 201, 19, y - 14 - 6, 23, 13);
                        Resources.tiles.drawRegion(g, LayoutConstants.tileXs[i2], LayoutConstants.tileYs[i2], 30 - (LayoutConstants.tileWidths[i2] / 2),
                                y - (LayoutConstants.tileHeights[i2] / 2), LayoutConstants.tileWidths[i2], LayoutConstants.tileHeights[i2]);
                        font.drawText(g, BitmapFont2.encode("5000"), columnRight, y, 3);
                        break;
                    default:
                        break;
                }
            }
        }

        byte[] scoreBytes = font.get(30);
        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(BitmapFont2.decodeBytes(scoreBytes)).append(" ").append(highlightChoice).toString()),
                120, 320 - (LayoutConstants.slotHeights[2] + LayoutConstants.buttonSizes[1] + LayoutConstants.buttonSizes[2])
                - (font.getLineHeight() << 1) + (font.getLineHeight() >> 1),
                3);

        // The total and the levels-to-go line appear only on the furthest level reached and at
        // difficulty 0 or 1.
        if (GameData.currentLevel == GameData.maxLevel && (GameData.difficulty == 0 || GameData.difficulty == 1)) {
            byte[] totalBytes = font.get(31);
            font.drawText(g, BitmapFont2.encode(new StringBuffer().append(BitmapFont2.decodeBytes(totalBytes)).append(" ").append(score).toString()),
                    120, 320 - (LayoutConstants.slotHeights[2] + LayoutConstants.buttonSizes[1] + LayoutConstants.buttonSizes[2])
                    - (font.getLineHeight() >> 1), 3);
            if (GameData.difficulty == 0) {
                byte[] levelAdvanceBytes;
                // Levels left until the threshold of tier i2 is passed; for example threshold 9 at
                // maxLevel 8 gives 2, which replaces "%" in text 32.
                int levelsUntilNextGroup = GameData.starThresholds[i2] + 1 - GameData.maxLevel;
                if (levelsUntilNextGroup == 1) {
                    levelAdvanceBytes = font.get(98);
                } else {
                    // A result of 0 means this level is the threshold itself, so the count is
                    // taken against the next threshold, e.g. next threshold 14 at maxLevel 9 gives
                    // 6.
                    if (levelsUntilNextGroup == 0) {
                        levelsUntilNextGroup = GameData.starThresholds[i2 + 1] + 1 - GameData.maxLevel;
                    }
                    levelAdvanceBytes = font.replaceFirst(
                            font.get(32),
                            BitmapFont2.encode("%"),
                            BitmapFont2.encode(new StringBuffer().append("").append(levelsUntilNextGroup).toString()));
                }
                font.drawText(g, levelAdvanceBytes, 120,
                        320 - (LayoutConstants.buttonSizes[1] >> 1)
                        - LayoutConstants.slotHeights[2], 3);
            }
        }
    }

    private void drawScoreList(Graphics g) {
        GameData gd = ObrBT.instance.gameData;
        BitmapFont2 font = ObrBT.instance.font;
        font.select(0, 0);
        int y = LayoutConstants.panelRight - (2 * font.getLineHeight());
        // Anywhere other than the furthest level, or at difficulty 3, the five scores are drawn
        // plainly.
        if (GameData.currentLevel != GameData.maxLevel || GameData.difficulty == 3) {
            for (int i = 0; i < 5; i++) {
                font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(GameData.highScores[i]).toString()), 120, y,
                        3);
                y += font.getLineHeight();
            }
        } else {
            // The new entry blinks
            for (int i = 0; i < 5; i++) {
                // The index of the current score is looked up again on every row; that row is
                // drawn only while blinkOn is true, which makes it flash.
                if (i != gd.findHighScoreIndex(GameData.score)) {
                    font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(GameData.highScores[i]).toString()), 120, y,
                            3);
                } else if (blinkOn) {
                    font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(GameData.highScores[i]).toString()), 120, y,
                            3);
                }
                y += font.getLineHeight();
            }
        }
    }

    /**
     * Opens the pause menu when the screen is shown again in a state that allows it.
     */
    public final void setVisible(boolean showing) {
        if (showing && (screenState == 0 || screenState == 12
                || screenState == 13
                || (screenState >= 8 && screenState <= 11))) {
            // Remembers the state to return to when the pause menu is closed.
            previousScreenState = screenState;
            // State 1 opens the pause dialog with its first entry selected.
            drawTileAt(1, 0);
        }
    }

    /**
     * Loads the images for the level and then rebuilds the board; resetBoard assigns screenState
     * again, so the passed state holds only during loading.
     */
    public final void onKeyRepeat(int state) {
        try {
            this.screenState = state;
            try {
                // The backdrop file name is built from the stage index of the furthest level; a
                // load failure is ignored and drawFrame then skips the image.
                Resources.backdrop = Image
                        .createImage(new StringBuffer().append("/scb")
                                .append(String.valueOf(GameData.stageIndex(GameData.maxLevel))).append(".png")
                                .toString());
            } catch (Exception e_15_) {
            }
            // The cannon images are kept in static fields and loaded only once.
            if (cannonImage == null) {
                cannonImage = Image.createImage("/canon2.png");
            }
            if (cannonImage2 == null) {
                cannonImage2 = Image.createImage("/canon22.png");
            }
        } catch (Exception e_16_) {
        }
        // Asks for a collection before resetBoard allocates balls and may load the backdrop again.
        System.gc();
        resetBoard();
        // Adds redraw bit 5 on top of the mask resetBoard sets.
        dirty |= 1 << 5;
    }

    private void resetBoard() {
        paused2 = false;
        hidePointer = false;
        // Avoids loading the backdrop twice when the stage has not changed; the old image is
        // released first so both are not held at once.
        if (GameData.stageIndex(GameData.maxLevel) != season) {
            try {
                Resources.backdrop = null;
                System.gc();
                Resources.backdrop = Image
                        .createImage(new StringBuffer().append("/scb")
                                .append(String.valueOf(GameData.stageIndex(GameData.maxLevel))).append(".png")
                                .toString());
            }
            catch (IOException localIOException1) {
            }
        }
        blinkOn2 = false;
        blinkTicks = 0;
        messageBytes = null;
        season = GameData.stageIndex(GameData.maxLevel);
        pauseToggleLock = false;
        boostHeld = false;

        touchDeltaY = 0;
        timer.budget = 309974;
        // Carries the saved score into the furthest level except at difficulty 3; replays start
        // from 0.
        if ((GameData.maxLevel == GameData.currentLevel) && (GameData.difficulty != 3)) {
            score = GameData.score;
        }
        else {
            score = 0;
        }
        highlightChoice = score;
        touchHandled = 0;
        comboCount = 0;
        resultCode = 0;
        linkExtra = 0;
        rotation = 13725;
        rotationHeld = false;
        animStep = 1;
        justHitFrames = 7;
        score3Written = false;
        flagB = false;
        boardChanged = false;
        busLP = false;
        shockWave = false;
        busDF = false;
        boosted = false;
        scrollOffset = 0;
        bonusActive = false;
        boardOriginY = -8;
        boostCount = 0;

        // lineY is 16.16 fixed point, so the shift gives pixels before the offsets are added.
        brickY = (lineY >> 16) - 5 + 19;
        byte[] arrayOfByte = GameData.loadPack();
        playMode = playModes[GameData.maxLevel - 1];
        // Play mode 1 moves the launch offset from -30 to -25.
        launchOffset = -30 + (playMode == 1 ? 5 : 0);
        for (int i2 = 0; i2 < brickCount.length; i2++) {
            brickCount[i2] = 0;
        }
        // Every one of the 225 cells is reused when present and moved to its grid position, so
        // later code never meets a null cell.
        for (int i2 = 0; i2 < 15; i2++) {
            for (int i3 = 0; i3 < 15; i3++) {
                if (stage[i3][i2] == null) {
                    stage[i3][i2] = new Ball(0, i3, i2, this);
                } else {
                    stage[i3][i2].reset();
                }
                stage[i3][i2].setPosition(predictBallPosition(i3, i2), cellCenterY(i2));
            }
        }
        // The level pack holds the 11x11 playfield inside a two-cell border
        for (int i2 = 2; i2 < 13; i2++) {
            for (int i3 = 2; i3 < 13; i3++) {
                cellDirty[i3][i2] = true;
                stage[i3][i2]
                        .encode(bubbleIds[arrayOfByte[(i3 - 2) + 11 * (i2 - 2)]]);
                stage[i3][i2].bounceCount = levelSolutions[i3 - 2][i2 - 2];

                int i4;
                // A tens digit of 1 to 8 in the id counts one brick of that colour; other digits
                // are not counted.
                if (((i4 = bubbleIds[arrayOfByte[(i3 - 2) + 11 * (i2 - 2)]] / 10 % 10) >= 1)
                        && (i4 <= 8))
                    brickCount[(i4 - 1)]++;
            }
        }
        // The six bytes after the 121 grid bytes are the bonus weights.
        System.arraycopy(arrayOfByte, 121, bonusWeights, 0, bonusWeights.length);
        for (int i2 = 0; i2 < bonusWeights.length; i2++) {
            if (bonusWeights[i2] != 0)
                bonusEnabled[i2] = true;
        }
        brickColorCount = 0;
        for (int i2 = 0; i2 < brickCount.length; i2++) {
            if (brickCount[i2] != 0)
                brickColorCount++;
        }
        // Cells marked 9 or 7 in these fields get their value picked at random
        for (int i2 = 2; i2 < 13; i2++) {
            for (int i3 = 2; i3 < 13; i3++) {
                // Bits 3 to 6 and bits 7 to 9 of the cell state, matching the masks cleared and
                // refilled below.
                int i5 = Ball.extractBits(stage[i3][i2].state, 120);
                int i6 = Ball.extractBits(stage[i3][i2].state, 896);
                if ((i5 == 9) || (i6 == 7)) {
                    if (i5 == 9) {
                        // A 9 is replaced by a tenth of totalBonusCount.
                        i5 = totalBonusCount() / 10;
                    }
                    if (i6 == 7) {
                        int i4 = 0;
                        for (int i7 = 0; i7 < bonusEnabled.length; i7++) {
                            if (bonusEnabled[i7]) {
                                i4 += bonusWeights[i7];
                            }
                        }
                        // Weighted pick over the enabled kinds; with weights 2 and 3 for kinds 0
                        // and 2 and a roll of 3, the running sum goes -1+2 = 1, then 1+3 = 4 >= 3,
                        // so kind 3 (index 2 plus one) is chosen.
                        i6 = randomInt(i4);
                        int i8 = -1;
                        for (int i9 = 0; i9 < bonusEnabled.length; i9++) {
                            if (bonusEnabled[i9] && (i8 += bonusWeights[i9]) >= i6) {
                                i6 = i9 + 1;
                                break;
                            }
                        }
                    }
                    // Clears bits 23 to 26, 27 to 30, 3 to 6 and 7 to 9 before the resolved values
                    // are written back.
                    stage[i3][i2].state &= 0xf87fffff;
                    stage[i3][i2].state &= 0x87ffffff;
                    stage[i3][i2].state &= ~0x78;
                    stage[i3][i2].state &= ~0x380;
                    stage[i3][i2].state |= i6 << 7;
                    // Kind 6 stores 0 in bits 3 to 6 and 8 in bits 23 to 26; every other kind
                    // stores the value minus one there.
                    if (i6 == 6) {
                        i5 = 0;
                    }
                    stage[i3][i2].state |= i5 << 3;
                    if (i6 == 6) {
                        i5 = 8;
                        i6 = 6;
                    } else {
                        i5--;
                    }
                    stage[i3][i2].state |= 0 + i5 << 23;
                    stage[i3][i2].state |= 0 + i6 << 27;
                }
            }
        }
        // Play mode 1 puts the ceiling 7 pixels below the centre of stage[0][1] plus the scroll
        // offset; other modes use boardTop. The fixed-point copy is the same value shifted left by
        // 16.
        ceilingYFixed = (ceilingY = playMode == 1 ? (stage[0][1].posY >> 16) + 7
                + scrollOffset : boardTop) << 16;
        // Level 30 turns up to eight plain cells into bonus cells at random
        if (GameData.maxLevel == 30) {
            Ball[] arrayOfBallTemp = new Ball[225];
            int i2 = 0;
            // Candidates are cells with a nonzero value in bits 3 to 6 and zero in bits 0 to 2 and
            // 7 to 9.
            for (int i3 = 2; i3 < 13; i3++) {
                for (int i5 = 2; i5 < 13; i5++) {
                    int i7 = Ball.extractBits(stage[i5][i3].state, 896);
                    int i6 = Ball.extractBits(stage[i5][i3].state, 120);
                    int i4 = Ball.extractBits(stage[i5][i3].state, 7);
                    if ((i6 != 0) && (i4 == 0) && (i7 == 0)) {
                        arrayOfBallTemp[i2] = stage[i5][i3];
                        i2++;
                    }
                }
            }
            // Picks min(candidates, 8) cells; each picked entry is set to null, and the retry loop
            // skips nulls so no cell is picked twice.
            for (int i5 = 0; i5 < (bonusSlots.length > i2 ? i2 : bonusSlots.length); i5++) {
                int i3;
                for (i3 = randomInt(i2); arrayOfBallTemp[i3] == null; i3 = randomInt(i2)) {
                }
                arrayOfBallTemp[i3].state &= ~0x78000;
                arrayOfBallTemp[i3].state &= ~0x780000;
                int i4 = Ball.extractBits(arrayOfBallTemp[i3].state, 120);
                // Writes value minus one into bits 15 to 18 and 23 upward, 7 into bits 19 to 22
                // and sets bit 1, then hands the cell to setBubbleState with state 2.
                arrayOfBallTemp[i3].state |= 0 + (i4 - 1) << 15;
                arrayOfBallTemp[i3].state |= 7 << 19;
                arrayOfBallTemp[i3].state |= 0 + i4 - 1 << 23;
                arrayOfBallTemp[i3].state |= 2;
                setBubbleState(2, arrayOfBallTemp[i3]);
                arrayOfBallTemp[i3] = null;
            }
        }
        cMPlayerNum = 0;
        for (int i2 = 0; i2 < cMPlayers.length; i2++) {
            cMPlayers[i2] = -1;
        }
        int found = 0;
        int layoutIndex;
        // Linear search for the current level; when absent, layoutIndex ends past the array and
        // the found check stops any use of it.
        for (layoutIndex = 0; layoutIndex < layoutLevels.length; layoutIndex++) {
            if (layoutLevels[layoutIndex] == GameData.maxLevel) {
                found = 1;
                break;
            }
        }
        if (found != 0) {
            if (layoutStacks[layoutIndex].length > 1) {
                for (int i5 = 0; i5 < layoutStacks[layoutIndex].length; i5++) {
                    cMPlayers[i5] = layoutStacks[layoutIndex][i5];
                }
                // A multi-entry stack applies only its last entry now and records that entry's
                // index.
                cMPlayerNum = (byte) (layoutStacks[layoutIndex].length - 1);
                applyPowerUp(cMPlayers[(layoutStacks[layoutIndex].length - 1)]);
            } else {
                applyPowerUp(layoutStacks[layoutIndex][0]);
            }
        }
        dirty = 22;
        // The unlocked flag is consumed once on a stage above 1 and shows state 12, which draws
        // the full frame; otherwise the level starts in state 0.
        if ((GameData.unlocked == 1) && (GameData.stageIndex(GameData.maxLevel) > 1)) {
            GameData.unlocked = 0;
            drawTileAt(12, 0);
        } else {
            screenState = 0;
        }
        actionIndex = Ball.extractBits(stage[7][7].state, 28672) - 3;
        resultHandled = 0;
        actionStep = 0;
        actionTable[0] = -1;
        actionTable[1] = -1;
        actionTable[2] = -1;
        actionTable[3] = -1;
        actionTable[4] = -1;
        actionTable[5] = -1;
        switch (actionIndex) {
            case 1:
                actionTable[0] = 97;
                actionTable[1] = 98;
                break;
            case 2:
            case 3:
                actionTable[0] = 111;
                actionTable[1] = 127;
                actionTable[2] = 128;
                actionTable[3] = 113;
                break;
            default:
                break;
        }
        actionFrame = 0;
        blinkTicks = 0;
        actionTimer = 0;
        // Only action index 3 loops its animation.
        if (actionIndex == 3) {
            actionLoops = true;
        } else {
            actionLoops = false;
        }
        for (int i3 = 0; i3 < poolSize; i3++) {
            cPool[i3] = null;
        }
        poolSize = 0;

        // Capacity comes from the level table before reset, so reset fills the ammo for this
        // level; the first pop becomes the ball in play.
        ammo.capacity = LayoutConstants.levelCapacities[GameData.maxLevel - 1];
        ammo.reset();
        int topValue = ammo.pop();
        currentBall.state = topValue;
        // The budget was set earlier in this method; setLevel then reads the loaded ball's state.
        timer.setLevel(currentBall.getState());
        // The trajectory is built before markPath, which runs on it.
        buildTrajectory();
        markPath();
        // Message and popup rows sit at the centres of board rows 12 and 13, converted to pixels.
        messageY = (cellCenterY(12) >> 16);
        popupY = ((cellCenterY(13) >> 16) - 4);
        loadHelpText(0);
    }

    private void drawTileAt(int paramInt1, int paramInt2) {
        BitmapFont2 font = ObrBT.instance.font;
        // The state is stored first so the case bodies and anything they call see the new value;
        // states without a case change only this field.
        screenState = paramInt1;
        switch (screenState) {
            case 0:
                Dialog.active = false;
                boardLinesA = null;
                break;

            case 1:
                // Five entries; the third gets a two-byte prefix chosen by appHost.hud.enabled
                // before text 15. The list is centred on x 120 and on the height above the bottom
                // slot.
                Dialog.open(new byte[][]{font.get(12),
                        font.get(13),
                        font.concat(new byte[]{1,
                                appHost.hud.enabled ? (byte) 2 : (byte) 3},
                                font.get(15)),
                                font.get(6),
                                font.get(88)}, 2, paramInt2, true,
                                120,
                                (320 - LayoutConstants.slotHeights[2]) >> 1);
                // The panel text sits one line above the dialog list, so it must be laid out after
                // Dialog.open has set the list top.
                setPanelLayout(11,
                        120, Dialog.getListTop() - font.getLineHeight(), 210, 17,
                        0, 0, 0);
                footerText = font.get(96);
                footerText2 = font.get(94);
                break;

            case 3:
                // States 3 and 6 build the same two-entry dialog below the panel and differ only
                // in panel text id.
                setPanelLayout(17, 120, LayoutConstants.panelRight - (2 * font.getLineHeight()), 210, 3, 0, 0, 0);
                Dialog.active = false;
                footerText2 = font.get(94);
                Dialog.open(new byte[][]{font.get(90), font.get(91)}, 0, 0, true, 120, LayoutConstants.panelRight + font.getLineHeight());
                break;

            case 5:
                screenState = 5;

                // Text 50 is terminated and joined with text 52 to form the first entry; text 53
                // is the second.
                byte[] arrayOfByte1 = font.terminate(font.get(50), (byte) 70);
                byte[] arrayOfByte2 = font.terminate(font.get(53), (byte) 70);

                byte[] b5 = font.concat(font.terminate(arrayOfByte1, (byte) 70),
                        font.get(52));

                byte[][] arrayOfByte3 = { b5, arrayOfByte2 };
                Dialog.open(arrayOfByte3, 3, 0, false, 120, (320 - (LayoutConstants.slotHeights[2])) >> 1);
                boardLinesA = null;
                footerText = null;
                footerText2 = font.get(94);
                break;

            case 6:
                Dialog.active = false;
                setPanelLayout(19, 120, LayoutConstants.panelRight - (2 * font.getLineHeight()), 210, 3, 0, 0, 0);
                Dialog.open(new byte[][]{font.get(90), font.get(91)}, 0, 0, true, 120, LayoutConstants.panelRight + font.getLineHeight());
                footerText2 = font.get(94);
                break;

            case 12:
                // The right edge is the left edge plus the 231-pixel inner width used in
                // drawFrame.
                boardRight = boardLeft + 231;
                // Clearing dirty before drawing the full frame into the buffer drops any pending
                // partial redraws.
                dirty = 0;
                drawFrame(GameCanvas.buffer.getGraphics(), true);
                break;

            case 20:
                blinkOn = true;
                footerText = font.get(92);
                footerText2 = null;
                // The footer is drawn into the buffer at once instead of waiting for the next
                // frame.
                GameFlowScreen.drawFooter(GameCanvas.buffer.getGraphics(), font.get(28), footerText, footerText2);
                break;

            default:
                break;
        }
    }

    /**
     * Empty cells (state 0) are skipped; positions are shifted from 16.16 to pixels.
     */
    private void drawCell(Ball ball) { Graphics g = GameCanvas.buffer.getGraphics(); if (ball.state != 0) drawCellAt(g, ball.posX >> 16, ball.posY >> 16, ball.state, ball.frame, ball.animType); }

    private void drawFrame(Graphics paramGraphics, boolean paramBoolean) {
        int i;
        // Height of the top band from the line position, clamped at 0; e.g. a line at pixel 200
        // gives 200 - 5 + 10 - 142 = 63, so the side tiles are 67 pixels tall.
        if ((i = (lineY >> 16) - 5 + 10 - 142) < 0)
            i = 0;
        int j;
        int k;
        // Only a full redraw clears the screen and tiles the sides and bottom; a partial one
        // redraws just the board frame.
        if (paramBoolean) {
            paramGraphics.setColor(LayoutConstants.paletteA[0]);
            paramGraphics.fillRect(0, 0, 240, 320);
            if (i > 0) {
                GameCanvas.drawTiled(paramGraphics, Resources.sides, 0, 0, 0, 0, 120, i + 4, 38, 4, 4);
                GameCanvas.drawTiled(paramGraphics, Resources.sides, 0, 0, 120, 0, 120, i + 4, 38, 4, 4);
            }
            // The bottom tiles start 46 pixels below the line (k) and fill the rest of the
            // 320-pixel height.
            if ((j = 320 - (k = (lineY >> 16) - 5 + 51)) > 0) {
                GameCanvas.drawTiled(paramGraphics, Resources.bottom, 0, 47, 0, k, 240, j, 4, 4, 4);
            }
        }
        paramGraphics.setColor(14058754);
        // Nested borders, each 2 pixels inside the last, frame a 231-pixel-wide inner area.
        paramGraphics.fillRect(boardLeft - 6 - 1, boardTop - 6, 245, 267);
        paramGraphics.setColor(16769539);
        paramGraphics.fillRect(boardLeft - 4, boardTop - 4, 239, 263);
        paramGraphics.setColor(16424192);
        paramGraphics.fillRect(boardLeft - 2, boardTop - 2, 235, 259);
        paramGraphics.setColor(10342375);
        // Sky colour fills from boardTop to horizonY and black from horizonY to the frame's bottom
        // at boardTop + 255.
        paramGraphics.fillRect(boardLeft, boardTop, 231, horizonY - boardTop);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(boardLeft, horizonY, 231, boardTop + 255 - horizonY);
        // The clip keeps the backdrop inside the board width; anchor 36 is BOTTOM|LEFT, so the
        // image's lower edge sits on horizonY.
        paramGraphics.setClip(boardLeft, boardTop, 231, 320);
        if (Resources.backdrop != null) {
            paramGraphics.drawImage(Resources.backdrop, boardLeft, horizonY, 36);
        }
        // The clip is reset to the whole screen so later drawing is not cut off.
        paramGraphics.setClip(0, 0, 240, 320);
        if (paramBoolean) {
            // In a full redraw the 51-pixel bottom bar is drawn last, over the frame, starting 5
            // pixels above the line.
            Resources.bottom.drawRegion(paramGraphics, 0, 0, 0, (lineY >> 16) - 5,
                240, 51);
        }
    }

    // Only the text id, the y position and the anchor are taken; the rest is fixed.
    private void setPanelLayout(int paramInt1, int paramInt2, int paramInt3,
        int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
    {
        boardOffsetX = 120;
        boardOffsetY = paramInt3;
        // Scroll and pan start at zero so a new panel always opens at its first line.
        panX = paramInt5;
        scrollX = 0;
        scrollY = 0;
        panY = 0;
        // The text is wrapped to the fixed 210-pixel width.
        boardLinesA = ObrBT.instance.font.wrapPage(paramInt1, 210, 0);
    }

    public final void onKeyUp(int keyCode) {
    }

    public final void onEvent(int paramInt)
    {
        // Touch tracking is kept only in states 8 to 11 and 13; in all others the horizontal start
        // and delta are cleared.
        if ((screenState != 13) && ((screenState < 8) || (screenState > 11)))
        {
            touchDeltaX = 0;
            touchStartX = 0;
        }
    }

    public final void update()
    {
    }
}
