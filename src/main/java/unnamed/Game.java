package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

import unity.Bundlet;

/**
 * Bundle entry point of the tile slide and the static controller its canvas calls. run() is the
 * frame loop: it takes the keys, runs the screen and menu input, the game logic when the canvas's
 * tickMode allows it, and repaints.
 */
public class Game extends Bundlet implements Runnable {
    public static Game instance;
    public static Display display;
    public static String version;
    public static boolean ready = false;
    public static boolean running = false;
    public static Thread loop;

    // Keys of this frame: newly pressed and held, in the canvas's key bits
    public static int keysPressed;
    public static int keyState;
    public static int frameCounter;

    // Game mode 0 (none) to 4, and the play state: 1 new board, 2 no match search, 3 game over,
    // 4 level start, 5 selecting, 9 sliding, 10 no moves, 11 level done, 12 hint popup
    public static int mode;
    public static int state;
    public static int previousState;
    public static int subState;
    public static int savedState;
    public static int savedSubState;
    public static int savedMode;
    public static int nextMode;
    public static boolean menuOpen;
    public static boolean overlayActive;
    public static int transitionPhase;
    public static boolean quickMode;
    public static int level;
    public static int stage;
    public static boolean selectorActive;
    public static int selectorIndex;

    public static int points;
    public static int bonus;
    public static int elapsedTime;
    public static int timer;
    public static int blocksCleared;
    public static int blocksClearedTotal;
    public static int specialsCleared;
    public static int bonusChance;
    public static boolean[] bonusPending = new boolean[13];
    public static boolean goalReached;
    public static boolean goalLocked;
    public static boolean specialPlaced;
    public static boolean showProgress = true;
    public static boolean hideHud;
    public static boolean hideItems;
    public static boolean resetTimeOnNewGame = true;
    public static boolean demoMode;
    public static int demoIndex;
    public static long sparkleMask;
    public static int dropFrame;
    public static int dropStep;
    public static int fallOffset;
    public static int[] eventQueue = new int[64];
    public static int eventCount;

    // Tutorial hints, each shown once while tips are on
    public static boolean hintStart = true;
    public static boolean hintMove = true;
    public static boolean hintMatch = true;
    public static boolean hintCombo = true;
    public static boolean hintTimed = true;
    public static boolean hintBonus = true;
    public static boolean tutorialDone;
    public static int hintCount;
    public static int pendingHint = -1;
    public static int activeHint = -1;
    public static int popupTitle = -1;
    public static int popupText = -1;
    public static int popupOption = -1;
    public static int popupOption2 = -1;

    public static int unlockedCard = -1;
    public static int visitedMask;
    public static boolean gameSaved;
    public static boolean leavingGame;
    public static boolean resetPending;
    public static boolean recordPending;
    public static int[] highScores = new int[5];
    public static char[] highScoreNames = new char[15];
    // the name being entered is the table's slot 0, where endGame puts the new score
    public static char[] playerName = highScoreNames;
    public static int difficulty = 2;
    public static int vibrationMode;
    public static boolean tipsEnabled = true;

    // Frames a result label (level done, no moves, game over) stays up
    static int stateTimer;
    static boolean grabbed;
    static boolean loadingPending;

    // Soft key labels 44..55 for indices 0..11 and the side each is bound to (0 left, 1 right)
    static final int[] softKeyLabels = { 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55 };
    static final int[] softKeySides = { 0, 1, 1, 1, 0, 0, 1, 1, 0, 1, 1, 0 };
    // Title and text string ids of the tutorial popups by hint number
    static final int[] hintTitles = { 143, 145, 147, 149, 151, 154, 156, 162, 168, 170 };
    static final int[] hintTexts = { 144, 146, 148, 150, 153, 155, 157, 163, 169, 171 };

    public Game() {
        instance = this;
    }

    public void startApp() {
        if (PuzzleCanvas.instance == null) {
            display = getDisplay(this);
            display.setCurrent(new PuzzleCanvas());
            version = getAppProperty("MIDlet-Version");
            if (version == null) {
                version = "";
            }
        } else {
            display.setCurrent(PuzzleCanvas.instance);
        }
        if (!running) {
            running = true;
            loop = new Thread(this);
            loop.start();
        }
    }

    /** Opens the pause menu and stops the loop. */
    public void pauseApp() {
        openPauseMenu();
        running = false;
    }

    public void destroyApp(boolean unconditional) {
        if (mode > 0 && mode != 2) {
            saveGame();
        }
        saveRecords();
        PuzzleCanvas.stopSound();
        running = false;
        notifyDestroyed();
    }

    /** First call: loads everything and shows the sound prompt; then one frame per pass. */
    public void run() {
        if (!ready) {
            PuzzleCanvas.initialize();
            PuzzleCanvas.initData();
            PuzzleCanvas.initTables();
            PuzzleCanvas.showMessage(0);
            PuzzleCanvas.setKeyLabels(softKeyLabels, softKeySides);
            PuzzleCanvas.setScreenState(true, 1, 0);
            loadScores();
            applyLevelSetting();
            ready = true;
            PuzzleCanvas.setScreen(5);
        }
        while (running && loop == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            frame();
            PuzzleCanvas.instance.repaint();
            PuzzleCanvas.instance.serviceRepaints();
            long delta = System.currentTimeMillis() - start;
            try {
                Thread.sleep(delta < 50 ? 50 - delta : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One frame: keys, screen and menu input, then the game logic when allowed. */
    static void frame() {
        keysPressed = PuzzleCanvas.takePressedKeys();
        keyState = PuzzleCanvas.getHeldKeys();
        frameCounter++;
        if (loadingPending) {
            finishLoading();
        }
        boolean free = PuzzleCanvas.update();
        if (PuzzleCanvas.tickMode() && free && mode > 0) {
            play();
        }
        eventCount = 0;
    }

    static void setState(int s) {
        if (s == 4 && transitionPhase == 5) {
            // the level's slide-out has ended: play starts
            transitionPhase = 0;
            PuzzleCanvas.progress = 0;
            s = 5;
            PuzzleCanvas.setScreen(3);
            if (mode == 2) {
                PuzzleCanvas.bestCell = PuzzleCanvas.cursor;
            }
            if (hintStart) {
                hintStart = false;
                showHint(mode == 2 ? 6 : 0);
                return;
            }
        }
        changeState(s, true);
    }

    static void changeState(int s, boolean reset) {
        if (state != s) {
            previousState = state;
        }
        state = s;
        if (reset) {
            subState = 0;
        }
        stateTimer = 0;
    }

    /** Back to the state before the hint popup; its timer starts again. */
    static void resumeState() {
        stateTimer = 0;
        popupTitle = popupText = popupOption = popupOption2 = -1;
        activeHint = -1;
        if (state == 12) {
            state = previousState;
        }
        int next = pendingHint;
        pendingHint = -1;
        showHint(next);
    }

    static void resetLevelState() {
        timer = 0;
        blocksCleared = 0;
        specialsCleared = 0;
        goalReached = false;
        goalLocked = false;
        specialPlaced = false;
        sparkleMask = 0L;
        dropFrame = 0;
        dropStep = 0;
        fallOffset = 0;
        eventCount = 0;
        grabbed = false;
        for (int i = 0; i < bonusPending.length; i++) {
            bonusPending[i] = false;
        }
    }

    /** Last step of a level start: the goal, then the intro transition. */
    static void prepareLevel() {
        PuzzleCanvas.capacity = Math.max(PuzzleCanvas.levelGoal, 1);
        PuzzleCanvas.progress = -1;
        PuzzleCanvas.moveCount = 0;
        PuzzleCanvas.animFrame = 0;
        transitionPhase = 1;
        timer = 0;
        changeState(4, true);
    }

    /**
     * Leaves to the main menu, or starts the chosen mode, on the next frame: the menu that asked
     * for it closes first.
     */
    static void beginLoading(boolean quick) {
        quickMode = quick;
        loadingPending = true;
    }

    static void finishLoading() {
        loadingPending = false;
        PuzzleCanvas.clearSoftKeys();
        if (leavingGame) {
            leavingGame = false;
            mode = 0;
            transitionPhase = 0;
            PuzzleCanvas.setMenuType(0);
            PuzzleCanvas.setScreen(0);
            return;
        }
        tutorialDone = true;
        hintStart = hintMove = hintMatch = hintCombo = hintBonus = hintTimed = tipsEnabled;
        PuzzleCanvas.enterState(nextMode);
    }

    static String saveName(int m) {
        return "g" + m;
    }

    /** Loads the saved game of savedMode. */
    static void newGame() {
        byte[] data = PuzzleCanvas.loadRecord(saveName(savedMode));
        if (data == null) {
            PuzzleCanvas.enterState(savedMode);
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            mode = in.readInt();
            level = in.readInt();
            stage = in.readInt();
            points = in.readInt();
            timer = in.readInt();
            PuzzleCanvas.moveCount = in.readInt();
            PuzzleCanvas.capacity = in.readInt();
            PuzzleCanvas.progress = in.readInt();
            PuzzleCanvas.bestCell = in.readInt();
            PuzzleCanvas.moveLimit = in.readInt();
            PuzzleCanvas.timeLimit = in.readInt();
            for (int i = 0; i < PuzzleCanvas.bitboards.length; i++) {
                PuzzleCanvas.bitboards[i] = in.readLong();
            }
        } catch (Exception e) {
        }
        transitionPhase = 0;
        savedState = 5;
        savedSubState = 0;
        PuzzleCanvas.pendingScreen = 3;
        gameSaved = false;
    }

    /** Writes the running game to the record store of its mode. */
    static void saveGame() {
        if (mode <= 0 || mode == 2) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mode);
            out.writeInt(level);
            out.writeInt(stage);
            out.writeInt(points);
            out.writeInt(timer);
            out.writeInt(PuzzleCanvas.moveCount);
            out.writeInt(PuzzleCanvas.capacity);
            out.writeInt(PuzzleCanvas.progress);
            out.writeInt(PuzzleCanvas.bestCell);
            out.writeInt(PuzzleCanvas.moveLimit);
            out.writeInt(PuzzleCanvas.timeLimit);
            for (int i = 0; i < PuzzleCanvas.bitboards.length; i++) {
                out.writeLong(PuzzleCanvas.bitboards[i]);
            }
            byte[] data = bytes.toByteArray();
            PuzzleCanvas.saveRecord(saveName(mode), data, 0, data.length);
            gameSaved = true;
            savedMode = mode;
        } catch (Exception e) {
        }
    }

    /** Reads the score table and the settings. */
    static void loadScores() {
        byte[] data = PuzzleCanvas.loadRecord("s");
        if (data == null) {
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = (i + 1) * 1000;
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = 'A';
            }
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = in.readInt();
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                highScoreNames[i] = in.readChar();
            }
            PuzzleCanvas.setSoundEnabled(in.readBoolean());
            vibrationMode = in.readInt();
            tipsEnabled = in.readBoolean();
            tutorialDone = in.readBoolean();
            difficulty = in.readInt();
            visitedMask = in.readInt();
            for (int i = 0; i < PuzzleCanvas.flagsTable.length; i++) {
                PuzzleCanvas.flagsTable[i] = (visitedMask & 1 << i) != 0;
            }
        } catch (Exception e) {
        }
    }

    /** Writes the score table and the settings. */
    static void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < highScores.length; i++) {
                out.writeInt(highScores[i]);
            }
            for (int i = 0; i < highScoreNames.length; i++) {
                out.writeChar(highScoreNames[i]);
            }
            out.writeBoolean(PuzzleCanvas.isSoundEnabled());
            out.writeInt(vibrationMode);
            out.writeBoolean(tipsEnabled);
            out.writeBoolean(tutorialDone);
            out.writeInt(difficulty);
            out.writeInt(visitedMask);
            byte[] data = bytes.toByteArray();
            PuzzleCanvas.saveRecord("s", data, 0, data.length);
        } catch (Exception e) {
        }
    }

    /**
     * The new score and playerName stand in slot 0 (the lowest) while the name is entered; they
     * move up the ascending table.
     */
    static void storeEntry() {
        for (int i = 0; i + 1 < highScores.length && highScores[i] > highScores[i + 1]; i++) {
            int score = highScores[i];
            highScores[i] = highScores[i + 1];
            highScores[i + 1] = score;
            for (int k = 0; k < 3; k++) {
                char c = highScoreNames[i * 3 + k];
                highScoreNames[i * 3 + k] = highScoreNames[i * 3 + 3 + k];
                highScoreNames[i * 3 + 3 + k] = c;
            }
        }
    }

    /** Opens tutorial popup n over the game, or after the one open now. */
    static void showHint(int n) {
        if (!tipsEnabled || n < 0 || n >= hintTitles.length) {
            return;
        }
        if (state == 12 && activeHint != -1) {
            pendingHint = n;
            return;
        }
        hintCount++;
        activeHint = n;
        popupTitle = hintTitles[n];
        popupText = hintTexts[n];
        popupOption = 158;
        popupOption2 = 160;
        changeState(12, false);
    }

    /** Feedback for a game event: code 9 is a slide. */
    static void trigger(int code) {
        if (vibrationMode == 0 && display != null) {
            display.vibrate(code == 9 ? 30 : 100);
        }
        PuzzleCanvas.playSound(9, 0);
    }

    /** A finished level wins the first card not found yet; drawResult shows it. */
    static void unlockCard() {
        for (int i = 0; i < PuzzleCanvas.flagsTable.length; i++) {
            if (!PuzzleCanvas.flagsTable[i]) {
                PuzzleCanvas.markVisited(i);
                unlockedCard = i;
                saveRecords();
                return;
            }
        }
    }

    static int countUnlocked() {
        int count = 0;
        for (int i = 0; i < PuzzleCanvas.flagsTable.length; i++) {
            if (PuzzleCanvas.flagsTable[i] || (visitedMask & 1 << i) != 0) {
                count++;
            }
        }
        return count;
    }

    /** Difficulty 0..4 sets how often bonus items come and how many may wait on the board. */
    static void applyLevelSetting() {
        PuzzleCanvas.bonusInterval = 2 + difficulty;
        PuzzleCanvas.bonusChanceLimit = 10 + 5 * difficulty;
    }

    static void openPauseMenu() {
        if (!ready || menuOpen) {
            return;
        }
        if (mode > 0) {
            savedState = state;
            savedSubState = subState;
            PuzzleCanvas.pendingScreen = PuzzleCanvas.mode;
            PuzzleCanvas.savedFrame = PuzzleCanvas.animFrame;
        }
        PuzzleCanvas.setMenuType(0);
    }

    /** The game logic of one frame. */
    static void play() {
        int keys = keysPressed;
        if ((keys & 0x400000) != 0 && PuzzleCanvas.isSoftKeyBound(0, 0)) {
            openPauseMenu();
            return;
        }
        if (state == 12) {
            if ((keys & 0x10000) != 0) {
                resumeState();
            } else if ((keys & 0x800000) != 0) {
                tipsEnabled = false;
                resumeState();
            }
            return;
        }
        // a state's timer runs while no popup covers it
        stateTimer++;
        if (mode == 2 && !selectorActive) {
            // the status bar marks the stage in play among the stages of its level
            selectorIndex = stage;
            if ((keys & 0x800000) != 0 && (PuzzleCanvas.isSoftKeyBound(1, 3) || PuzzleCanvas.isSoftKeyBound(1, 7))) {
                selectorActive = true;
                // the last level has no level above it
                PuzzleCanvas.selectedIndex = PuzzleCanvas.messageCount - 1;
                return;
            }
        }
        if (selectorActive) {
            playSelector(keys);
            return;
        }
        if (state == 4) {
            if (transitionPhase == 0) {
                setState(5);
            }
            return;
        }
        if (mode == 3 && state == 5) {
            timer++;
            elapsedTime++;
            if (timer / 20 >= PuzzleCanvas.timeLimit) {
                gameOver();
                return;
            }
        }
        switch (state) {
        case 5:
            playSelecting(keys);
            break;
        case 9:
            if (subState == 1) {
                fall();
            } else {
                playSliding();
            }
            break;
        case 1:
            PuzzleCanvas.beatIndex = 0;
            subState = 12;
            PuzzleCanvas.dropNextRow();
            if (PuzzleCanvas.doneFlag) {
                PuzzleCanvas.aborted = false;
                PuzzleCanvas.findGroups(PuzzleCanvas.bitboards, false);
                changeState(5, true);
            }
            break;
        case 10:
            if (stateTimer > 30) {
                transitionPhase = 0;
                PuzzleCanvas.resetBoard();
            }
            break;
        case 11:
            if (stateTimer == 1 && mode != 2) {
                unlockCard();
            }
            if (stateTimer > 40) {
                unlockedCard = -1;
                transitionPhase = 0;
                if (mode == 2) {
                    nextStage();
                } else {
                    PuzzleCanvas.startLevel(mode);
                }
            }
            break;
        case 3:
            if (stateTimer > 40) {
                transitionPhase = 0;
                endGame();
            }
            break;
        default:
            break;
        }
    }

    /** Arrows move the cursor; Fire takes hold of its row and column, a direction then slides. */
    static void playSelecting(int keys) {
        if (PuzzleCanvas.mode != 3) {
            PuzzleCanvas.setScreen(3);
        }
        if ((keys & 0x800000) != 0 && PuzzleCanvas.isSoftKeyBound(1, 2)) {
            showMoveHint();
            return;
        }
        if ((keys & 0x10000) != 0) {
            grabbed = !grabbed;
            return;
        }
        if (grabbed) {
            if ((keys & 0x3000) != 0) {
                PuzzleCanvas.setCursor(PuzzleCanvas.cursorRow, PuzzleCanvas.cursorCol2);
                PuzzleCanvas.applyMove(true);
                changeState(9, true);
            } else if ((keys & 0xc000) != 0) {
                PuzzleCanvas.setCursor(PuzzleCanvas.cursorRow, PuzzleCanvas.cursorCol2);
                PuzzleCanvas.applyMove(false);
                changeState(9, true);
            }
            return;
        }
        if ((keys & 0x1000) != 0) {
            PuzzleCanvas.cursorCol2 = (PuzzleCanvas.cursorCol2 + 5) % 6;
        } else if ((keys & 0x2000) != 0) {
            PuzzleCanvas.cursorCol2 = (PuzzleCanvas.cursorCol2 + 1) % 6;
        } else if ((keys & 0x4000) != 0) {
            PuzzleCanvas.cursorRow = (PuzzleCanvas.cursorRow + 5) % 6;
        } else if ((keys & 0x8000) != 0) {
            PuzzleCanvas.cursorRow = (PuzzleCanvas.cursorRow + 1) % 6;
        }
        PuzzleCanvas.resultCell = PuzzleCanvas.cursorCol2;
        PuzzleCanvas.resultDelta = PuzzleCanvas.cursorRow;
    }

    /** The slid line moves 6 pixels a frame; a full cell shifts the board and resolves it. */
    static void playSliding() {
        boolean horizontal = PuzzleCanvas.dragX != 0;
        int offset = horizontal ? PuzzleCanvas.dragX : PuzzleCanvas.colShift;
        if (offset == 0) {
            changeState(5, true);
            PuzzleCanvas.setScreen(3);
            return;
        }
        offset += offset > 0 ? 6 : -6;
        if (offset > -36 && offset < 36) {
            if (horizontal) {
                PuzzleCanvas.dragX = offset;
            } else {
                PuzzleCanvas.colShift = offset;
            }
            return;
        }
        PuzzleCanvas.dragX = 0;
        PuzzleCanvas.colShift = 0;
        boolean scoring = mode != 2;
        if (horizontal) {
            PuzzleCanvas.shiftRow(PuzzleCanvas.cursorRow2, offset > 0, PuzzleCanvas.bitboards, scoring);
        } else {
            PuzzleCanvas.shiftColumn(PuzzleCanvas.cursorCol, offset > 0, PuzzleCanvas.bitboards, scoring);
        }
        PuzzleCanvas.moveCount++;
        grabbed = false;
        // the item that came with the last move shows from this one on
        PuzzleCanvas.bonusMask = 0L;
        PuzzleCanvas.setScreen(3);
        if (mode == 2) {
            PuzzleCanvas.bestCell = PuzzleCanvas.cursor;
            if (PuzzleCanvas.isSolved()) {
                PuzzleCanvas.markCleared();
                PuzzleCanvas.measureText(172, 212, PuzzleCanvas.getFontHeight(4) * 2, 4, false);
                transitionPhase = 7;
                changeState(11, true);
            } else {
                changeState(5, true);
            }
            return;
        }
        resolve();
        if (hintMove) {
            hintMove = false;
            showHint(1);
        }
    }

    /** Starts the match chain of a move. */
    static void resolve() {
        PuzzleCanvas.chainLevel = 1;
        clearMatches();
    }

    /**
     * Scores and clears the matches found, fills the cleared cells in place and lets the tiles
     * fall (sub-state 1 of state 9, fall()); with no match left the move ends: a bonus item may
     * come, then the goal, the limits and the moves left are checked.
     */
    static void clearMatches() {
        long[] board = PuzzleCanvas.bitboards;
        if (PuzzleCanvas.foundFlag > 0 && PuzzleCanvas.chainLevel < 10) {
            if (hintMatch) {
                hintMatch = false;
                showHint(2);
            }
            for (int i = 0; i < PuzzleCanvas.foundFlag; i++) {
                PuzzleCanvas.values[i] = PuzzleCanvas.countLongBits(PuzzleCanvas.cellMasks[i]) * 10 * PuzzleCanvas.chainLevel;
                points += PuzzleCanvas.values[i];
            }
            PuzzleCanvas.drawMatches();
            board[PuzzleCanvas.CLEARED_LAYER] = board[PuzzleCanvas.MATCHED_LAYER];
            PuzzleCanvas.detonateBombs();
            long cleared = board[PuzzleCanvas.CLEARED_LAYER];
            PuzzleCanvas.progress += PuzzleCanvas.countLongBits(cleared);
            if (PuzzleCanvas.progress >= PuzzleCanvas.capacity && mode != 4) {
                PuzzleCanvas.progress = PuzzleCanvas.capacity;
                goalReached = !goalLocked;
            }
            PuzzleCanvas.computeDrops();
            // the new tiles take the cleared cells (an item there is spent); the drop view brings
            // them in from above while the kept tiles fall
            PuzzleCanvas.searchPlacement(board, cleared, false);
            dropStep = 0;
            subState = 1;
            return;
        }
        PuzzleCanvas.foundFlag = 0;
        // a bonus slot stays taken while its item is on the board
        int items = PuzzleCanvas.countLongBits(board[PuzzleCanvas.charStep]);
        if (items < 2) {
            PuzzleCanvas.secondBonus = -1;
        }
        if (items < 1) {
            PuzzleCanvas.firstBonus = -1;
        }
        // each move raises the chance of a bonus item; spawnBit caps it and spends it
        bonusChance += 10;
        boolean spawned = PuzzleCanvas.spawnBit(board);
        if (goalReached) {
            goalReached = false;
            transitionPhase = 7;
            changeState(11, true);
        } else if (mode == 1 && PuzzleCanvas.moveCount >= PuzzleCanvas.moveLimit && PuzzleCanvas.moveLimit > 0) {
            gameOver();
        } else if (!PuzzleCanvas.trySolve(board)) {
            transitionPhase = 10;
            changeState(10, true);
        }
        if (spawned && hintBonus) {
            hintBonus = false;
            showHint(4);
        }
    }

    /**
     * One frame of the fall computeDrops timed: the fall speeds up by one a frame up to 14 (the
     * drop view adds dropStep each frame, and the step after dropFrames frames lands it); then
     * the board takes the drop and the chain goes on with the matches it makes.
     */
    static void fall() {
        if (dropFrame <= PuzzleCanvas.dropFrames) {
            dropStep = Math.min(dropFrame, 14);
            dropFrame++;
            return;
        }
        long[] board = PuzzleCanvas.bitboards;
        applyDrops(board);
        board[PuzzleCanvas.CLEARED_LAYER] = 0L;
        board[PuzzleCanvas.MATCHED_LAYER] = 0L;
        subState = 0;
        PuzzleCanvas.chainLevel++;
        PuzzleCanvas.findGroups(board, true);
        clearMatches();
    }

    /**
     * Every kept cell moves down by its rows in dropInfo and the refilled cells rise above them
     * (swapCells, bottom row first); the big block's top-left cell follows its layer.
     */
    static void applyDrops(long[] board) {
        for (int cell = 35; cell >= 0; cell--) {
            PuzzleCanvas.swapCells(board, cell);
        }
        if ((board[PuzzleCanvas.BIG_BLOCK_LAYER]) == 0L) {
            PuzzleCanvas.bestCell = -1;
        } else {
            PuzzleCanvas.bestCell = PuzzleCanvas.lowestSetBitFrom(board[PuzzleCanvas.BIG_BLOCK_LAYER], 0);
        }
    }

    /** Marks the move the finder sees: its row or column is drawn as the hint. */
    static void showMoveHint() {
        if (PuzzleCanvas.hintsLeft <= 0) {
            return;
        }
        if (PuzzleCanvas.trySolve(PuzzleCanvas.bitboards)) {
            PuzzleCanvas.hintsLeft--;
            PuzzleCanvas.hintStart = PuzzleCanvas.cellIndex;
            PuzzleCanvas.hintEnd = PuzzleCanvas.dragIndex;
            PuzzleCanvas.cursorRow = PuzzleCanvas.cellIndex % 6;
            PuzzleCanvas.cursorCol2 = PuzzleCanvas.dragType % 6;
        }
    }

    /**
     * Left/right pick the stage within the level, up/down the level as the selector's arrows show
     * (up once the level is complete); Fire, or right soft again, loads the stage shown.
     */
    static void playSelector(int keys) {
        if ((keys & 0x1000) != 0 && selectorIndex > 0) {
            selectorIndex--;
        } else if ((keys & 0x2000) != 0 && selectorIndex < PuzzleCanvas.messageScale - 1) {
            selectorIndex++;
        } else if ((keys & 0x4000) != 0 && PuzzleCanvas.isLevelComplete(level) && level != PuzzleCanvas.selectedIndex) {
            level++;
        } else if ((keys & 0x8000) != 0 && level > 0) {
            level--;
        } else if ((keys & 0x810000) != 0) {
            selectorActive = false;
            stage = selectorIndex;
            PuzzleCanvas.moveLog[0] = -1;
            PuzzleCanvas.loadLevel(level, stage, false);
            PuzzleCanvas.bestCell = PuzzleCanvas.cursor;
            changeState(5, true);
        }
    }

    static void nextStage() {
        stage++;
        if (stage >= Math.max(PuzzleCanvas.messageScale, 1)) {
            stage = 0;
            level++;
        }
        if (PuzzleCanvas.messages == null || level >= PuzzleCanvas.messages.length) {
            level = 0;
        }
        PuzzleCanvas.moveLog[0] = -1;
        PuzzleCanvas.loadLevel(level, stage, false);
        PuzzleCanvas.bestCell = PuzzleCanvas.cursor;
        changeState(5, true);
    }

    static void gameOver() {
        transitionPhase = 8;
        changeState(3, true);
    }

    /** After game over: name entry for a table score, else back to the main menu. */
    static void endGame() {
        PuzzleCanvas.deleteRecord(saveName(mode));
        mode = 0;
        PuzzleCanvas.clearSoftKeys();
        if (points > highScores[0]) {
            highScores[0] = points;
            PuzzleCanvas.setScreen(13);
        } else {
            PuzzleCanvas.setMenuType(0);
            PuzzleCanvas.setScreen(0);
        }
    }
}
