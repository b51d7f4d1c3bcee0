package unnamed;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas: menu handling and screen rendering.
 * Keeps a 6 x 6 board as 36-bit masks in layers and runs its match logic, with cell index row * 6
 * + column and row 0 at the top. findGroups flood-fills same-coloured cells into cellMasks.
 * detonateBombs spreads blasts from bombs caught in those groups into CLEARED_LAYER. computeDrops
 * turns the cleared cells into fall distances and a frame count for the drop animation. It also
 * draws text and numbers with bitmap fonts read from the "/f" resource or with system fonts, and
 * offers fixed-point math with 10 fraction bits; loadFonts must run before any text call.
 * Keeps the state of a 6-column grid of 36-pixel cells, stored as long bitmasks in static arrays,
 * and turns each set of found matches into score boxes, queued event codes and short-lived moving
 * effects. drawMatches reads cellMasks, values and flagged for the first foundFlag matches.
 * placeItems and fillItems append effect blocks to the packed cellData buffer, updateItems
 * advances them each frame, and removeMatched drops the leading block once all its entries are
 * finished. resetBoard and dropNextRow rebuild the bitboards from grid2, while tickMode advances
 * per-mode frame counters. All state is static and shared with Game through direct field access.
 */
// =====================================================================
// Game canvas (GameCanvas subclass -> double-buffered)
// =====================================================================
public final class PuzzleCanvas extends GameCanvas {
    // ---- layer index chain (all parts) ----
	/**
	 * Slot indices into bitboards chain from the length of a string constant: boardMaxX equals
	 * cellCount, then charStep and boardSlot each add one; maskSlot and blockCell chain the same
	 * way from maxBlock.
	 */
	static final int cellCount = "LMNKOPQR\u0010".length();
	static final int boardMaxX = cellCount;
	static final int charStep = boardMaxX + 1;

	/**
	 * The number of colour layers is the length of this string; BOMB_LAYER takes the first index
	 * after them.
	 */
	static final int COLOR_LAYERS = "LMNKOPQR\u0010".length();

	static final int BOMB_LAYER = COLOR_LAYERS;
    static final int ORIGIN = "012345678".length();
    static final int SLOT_ZERO = PuzzleCanvas.ORIGIN;
    static final int SLOT_ONE = PuzzleCanvas.SLOT_ZERO + 1;
    static final int SLOT_TWO = PuzzleCanvas.SLOT_ONE + 1;
    static final int SLOT_THREE = PuzzleCanvas.SLOT_TWO + 1;
    static final int SLOT_FOUR = PuzzleCanvas.SLOT_THREE + 1;
    static final int SLOT_FIVE = PuzzleCanvas.SLOT_FOUR + 1;
    static final int SLOT_SIX = PuzzleCanvas.SLOT_FIVE + 1;
    static final int SLOT_SEVEN = PuzzleCanvas.SLOT_SIX + 1;
    static final int SLOT_EIGHT = PuzzleCanvas.SLOT_SEVEN + 1;
    static final int plainSlot = PuzzleCanvas.SLOT_EIGHT;
    static final int styleFirst = PuzzleCanvas.plainSlot + 1;
    static final int styleSecond = styleFirst + 1;
    static final int styleThird = styleSecond + 1;
    static final int styleFourth = styleThird + 1;
    static final int SLOT_NINE = PuzzleCanvas.SLOT_EIGHT + 1;
    static final int SLOT_TEN = PuzzleCanvas.SLOT_NINE + 1;
    static final int SLOT_ELEVEN = PuzzleCanvas.SLOT_TEN + 1;
    static final int SLOT_TWELVE = PuzzleCanvas.SLOT_ELEVEN + 1;
    static final int SLOT_THIRTEEN = PuzzleCanvas.SLOT_TWELVE + 1;
    static final int SLOT_FOURTEEN = PuzzleCanvas.SLOT_THIRTEEN + 1;
    static final int SLOT_FIFTEEN = PuzzleCanvas.SLOT_FOURTEEN + 1;
    static final int SLOT_SIXTEEN = PuzzleCanvas.SLOT_FIFTEEN + 1;
    static final int SLOT_SEVENTEEN = PuzzleCanvas.SLOT_SIXTEEN + 1;
    static final int SLOT_EIGHTEEN = PuzzleCanvas.SLOT_SEVENTEEN + 1;
    static final int SLOT_NINETEEN = PuzzleCanvas.SLOT_EIGHTEEN + 1;
    static final int SLOT_TWENTY = PuzzleCanvas.SLOT_NINETEEN + 1;
    static final int fallSlot = PuzzleCanvas.SLOT_TWENTY;
    static final int PENULTIMATE_DEPTH_LAYER = PuzzleCanvas.SLOT_SIX;
    static final int COLOR_COUNT = "012345678".length();
	static final int boardSlot = charStep + 1;
    static final int lockBaseSlot = PuzzleCanvas.SLOT_TWENTY;
    static final int lockSlot = PuzzleCanvas.lockBaseSlot + 1;
    static final int raiseUpSlot = PuzzleCanvas.lockSlot + 1;
    static final int raiseSlot = PuzzleCanvas.raiseUpSlot + 1;
    static final int shi4Slot = raiseSlot + 1;
    static final int holdSlot = shi4Slot + 1;
    static final int shi2Slot = holdSlot + 1;
    static final int BEFORE_ORIGIN = "012345678".length() - 1;
    static final int BACK_STEP = PuzzleCanvas.BEFORE_ORIGIN * 3 * 2;
    static final int SLOT_TWENTY_ONE = PuzzleCanvas.SLOT_TWENTY + 1;
    static final int SLOT_TWENTY_TWO = PuzzleCanvas.SLOT_TWENTY_ONE + 1;
    static final int SLOT_TWENTY_THREE = PuzzleCanvas.SLOT_TWENTY_TWO + 1;
    static final int SLOT_OFFSET = "012345678".length();
    static final int slotEnd = shi2Slot + 1 - SLOT_OFFSET;
    static final int variantLast = PuzzleCanvas.SLOT_SEVEN;
    static final int clearSlot = PuzzleCanvas.SLOT_TWELVE;
    static final int styleFifth = styleFourth + 1;
    static final int emptyLayer = PuzzleCanvas.SLOT_ZERO;
    static final int emptyCell = PuzzleCanvas.emptyLayer;
    static final int wallLayer = PuzzleCanvas.SLOT_ZERO;
    static final int wallCell = PuzzleCanvas.wallLayer + 1;
    static final int LAST_DEPTH_LAYER = PuzzleCanvas.PENULTIMATE_DEPTH_LAYER + 1;
    static final int changeSlot = PuzzleCanvas.raiseSlot + 1;
    static final int lowerSlot = PuzzleCanvas.changeSlot + 1;
    static final int lowerDownSlot = PuzzleCanvas.lowerSlot + 1;
    static final int shiftSlotBase = PuzzleCanvas.SLOT_EIGHT;
    static final int minCol = PuzzleCanvas.shiftSlotBase + 1;
    static final int maxCol = minCol + 1;
    static final int minBlock = maxCol + 1;
    static final int maxBlock = minBlock + 1;
	static final int maskSlot = maxBlock + 1;
	static final int blockCell = maskSlot + 1;
    static final int markSlot = PuzzleCanvas.SLOT_TWO;
    static final int LAYER_BEFORE_SELECTION = PuzzleCanvas.SLOT_THIRTEEN;
    static final int SLOT_TWENTY_FOUR = PuzzleCanvas.SLOT_TWENTY_THREE + 1;
    static final int SLOT_TWENTY_FIVE = PuzzleCanvas.SLOT_TWENTY_FOUR + 1;
    static final int STORED_LAYER_COUNT = "012345678".length() - 1;
    static final int lockCell = PuzzleCanvas.fallSlot + 1;
    static final int SLOT_TWENTY_SIX = PuzzleCanvas.SLOT_TWENTY_FIVE + 1;
    static final int SLOT_SPAN = PuzzleCanvas.SLOT_TWENTY_SIX + 1 - PuzzleCanvas.ORIGIN;
    static final int EXTRA_LAYER_COUNT = PuzzleCanvas.SLOT_SPAN;
    static final int LAYER_COUNT = COLOR_COUNT + PuzzleCanvas.EXTRA_LAYER_COUNT;
    static final int laneEnd = PuzzleCanvas.SLOT_SEVEN;
    static final int BASE_LAYER = PuzzleCanvas.SLOT_ZERO;
    static final int goalLayer = PuzzleCanvas.SLOT_ONE;
    static final char COLOR_LIMIT = (char) (COLOR_COUNT - 1);

	static final char charLimit = (char) (cellCount - 1);
    static final int styleSpare = PuzzleCanvas.SLOT_SIXTEEN;
    static final int styleExtra = PuzzleCanvas.styleSpare + 1;
    static final int TILE_LAYER = PuzzleCanvas.SLOT_TWELVE;
    static final int rowCount = PuzzleCanvas.SLOT_ZERO;
	static final int rowLimit = rowCount + 1;
    static final int spareSlot = PuzzleCanvas.SLOT_SEVENTEEN;
    static final int CURSOR_DATA_OFFSET = STORED_LAYER_COUNT * 3 * 2;
    static final int extraLayerCount = PuzzleCanvas.SLOT_SPAN;
    static final int goalCell = PuzzleCanvas.goalLayer + 1;
    static final int LAYER_AFTER_BASE = PuzzleCanvas.BASE_LAYER + 1;
    static final int colCount = PuzzleCanvas.SLOT_ONE;
	static final int colLimit = colCount + 1;

	static final int OVERLAY_LAYER = TILE_LAYER + 1;

	static final int BIG_BLOCK_LAYER = OVERLAY_LAYER + 1;
    static final int lastTextIndex = "012345678".length() - 1;
    static final int topSlot = PuzzleCanvas.spareSlot + 1;
    static final int up2Slot = lockCell + 1;
    static final int laneStart = PuzzleCanvas.SLOT_TWO;

    static final int lastIndex = "012345678".length() - 1;
    static final int levelDataOffset = PuzzleCanvas.lastIndex * 3 * 2;
    static final int gridIndex = styleFifth + 1;
    static final int DEPTH_LAYER_END = LAST_DEPTH_LAYER + 1;
    static final int LAYER_BEFORE_DEPTH = PuzzleCanvas.SLOT_TWO;
    static final int HIGHLIGHT_LAYER = PuzzleCanvas.SLOT_FIFTEEN;

	static final int BLAST_FILL_LAYER = HIGHLIGHT_LAYER + 1;
    static final int SPECIAL_LAYER = PuzzleCanvas.SLOT_ONE;

	static final int CLEARED_LAYER = SPECIAL_LAYER + 1;
    static final int GLYPH_COUNT = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static final int SLOT_COUNT = PuzzleCanvas.ORIGIN + PuzzleCanvas.SLOT_SPAN;
	static final int minRow = laneStart + 1;
    static final int variantEnd = PuzzleCanvas.variantLast + 1;
	static final int clipRight = laneEnd + 1;
    static final int ORIGIN_MASK = (1 << PuzzleCanvas.ORIGIN) - 1;
    static final int FIRST_DEPTH_LAYER = PuzzleCanvas.LAYER_BEFORE_DEPTH + 1;
	static final int cellLimit = cellCount;
    static final int matchSlot = PuzzleCanvas.clearSlot + 1;
    static final char NO_CHAR = (char) (PuzzleCanvas.ORIGIN - 1);
    static final int glyphCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static final int variantFirst = PuzzleCanvas.markSlot + 1;
    static final int LAST_OFFSET = "012345678".length() - 1;

	static final int MATCHED_LAYER = BIG_BLOCK_LAYER + 1;
    static final int maskCount = cellCount + PuzzleCanvas.extraLayerCount;
    static final int SELECTION_LAYER = PuzzleCanvas.LAYER_BEFORE_SELECTION + 1;
    static final int fullMask = (1 << cellCount) - 1;

    // ---- from PC ----

    static PuzzleCanvas instance;

    static int screenWidth;

    static int screenHeight;

    static int centerX;
    static int bottomY;

    static int screenWidth2;
    static int screenHeight2;
    static boolean paused = false;
    static int speed = 1;
    static int mode2 = 0;
    static boolean dirty = false;
    static boolean loaded = false;
    static String statusText = "";

    static Image[] images = new Image[184];
    static String[] labels2 = new String[175];
    static int textColor = 16777215;

    static String currentText;
    static int lineCount;
    static int firstVisibleLine;
    static int visibleLineCount;

    static int textWidth;

    static int textBoxHeight;

    private static int textFontSize;
    private static int lineHeight;
    private static int[] lineBreaks = new int[128];
    private static boolean hasScrollbar;
    private static int textWidth2;
    static final int[] fontSizes = {8, 0, 16};
    static final int[] fontStyles = {0, 1, 2, 4};
    static final int[] fontFaces = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] menuLabels;
    static String[] menuDescriptions;
    static int[] menuActions;
    static int[] menuXs;
    static int[] menuYs;
    static boolean[] menuEnabled;
    static int menuCount;
    static final int[] scoreDigits = new int[5];
    static final short[] moveHistory = new short[400];
    static final int[] cellColors = new int[36];
    static final int[] cellKinds = new int[36];
    static final int[] neighbourOffsets = new int[4];
    static final long[] occupiedMasks = new long[PuzzleCanvas.SLOT_COUNT];
    static final long[] targetMasks = new long[PuzzleCanvas.SLOT_COUNT];
    static final long[] blockedMasks = new long[PuzzleCanvas.SLOT_COUNT];
    static final long[] visitedMasks = new long[PuzzleCanvas.SLOT_COUNT];
    static final int[] cellOwners = new int[36];
    static final long[] timerStarts = new long[13];
    static final int[] timerDurations = new int[13];
    static final int[] timerTargets = new int[13];
    static final boolean[] timerActive = new boolean[13];
    static final int[] levelScores = new int[10];
    static final int[] particleX = new int[30];
    static final int[] particleY = new int[30];
    static final int[] particleSpeedX = new int[30];
    static final int[] particleSpeedY = new int[30];
    static final int[] particleLife = new int[30];
    static final boolean[] particleAlive = new boolean[30];
    static final int[] particleKind = new int[30];
    static final int[] bestTimes = new int[12];
    static final int[] bestMoves = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    static final int[] cellX = new int[36];
    static final int[] cellY = new int[36];
    static final int[] cellTargetX = new int[36];
    static final int[] cellTargetY = new int[36];
    static final int[] cellFrame = new int[36];
    static final int[] cellDelay = new int[36];
    static final int[] cellFlags = new int[36];
    static final int[] cellLinks = new int[36];
    static final int[] cellGroups = new int[36];
    static int cursorX = 0;
    static int cursorY = 0;
    static boolean soundEnabled = true;
    static int selectedSlot = -1;
    static int moveCount = 0;
    static boolean levelComplete = false;
    static int hoverSlot = -1;
    static boolean dragging = false;
    static int dragSlot = -1;
    static int dropSlot = -1;
    static int lastSlot = -1;
    static boolean hintShown = false;
    static boolean undoAvailable = false;
    static boolean vibrationEnabled = false;
    static boolean tutorialDone = false;
    static boolean gameOver = false;
    static long levelStartTime = 0L;
    static boolean timerRunning = false;
    static boolean timeUp = false;
    static int difficulty = 2;
    static boolean newRecord = false;
    static long pauseStart = 0L;
    static long pausedTotal = 0L;
    static int boardX;
    static int boardY;
    static int boardWidth;
    static int boardHeight;
    static int pressedKey = -1;
    static int heldKey = -1;
    static int cellSize;
    static int cellGap;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int menuSelection = -1;
    static int menuScroll = -1;
    static int menuPrevious = -1;
    static int menuStep = 1;
    static int dialogId = -1;
    static int dialogResult = -1;
    static long dialogTime = 0L;
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static boolean scrolling;
    static int animFrame = 0;
    static int animCount;
    static int blinkTimer = 0;
    static int blinkPhase;
    static int shakeTimer = 0;
    static int shakeX;
    static int shakeY;
    static int fadeLevel;
    static int fadeStep;
    static boolean firstRun = true;
    static int levelIndex;
    static int pendingLevel = -1;
    static int lives = 3;
    static int chapterIndex = -1;
    static int pendingChapter = -1;
    static int unlockedLevels = 0;
    static int unlockedChapters = 0;
    static long lastTick;
    static boolean saveNeeded = false;
    static boolean loadDone = false;
    static int frameCount = 0;
    static long frameTime = 0L;
    static String[] helpLines;
    static int helpPage;
    static int helpPageCount;
    static int hintX = 0;
    static int hintY = 0;
    static int hintTimer = 0;
    static int hintStep = 0;
    static int hintCell = -1;
    static boolean hintActive = false;
    static int comboTimer;
    static boolean comboActive = false;
    static boolean bonusActive = false;
    static final boolean[] toggleStates = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static final int[] toggleValues = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static int toggleMask = 0;
    static final String[] messageQueue = new String[32];
    static int messageCount;
    static int messageTimer;
    static int messageY;
    static boolean messageShown = false;
    static int messageStep = 1;
    static int messageId = -1;
    static final int[] levelOffsets = {};
    static final int[] levelSizes = {};
    static int introFrame = 0;
    static int introTimer = 0;
    static int introStage = -1;
    static int creditsScroll = 0;
    static int creditsTimer = 0;
    static int creditsHeight;
    static int maxHints = 3;
    static short[] undoFrom = new short[20];
    static short[] undoTo = new short[20];
    static int undoIndex = -1;
    static int undoCount = 0;
    static String playerName = null;
    static final int[] digitWidths = new int[16];
    static int digitCount = 0;
    static int numberX;
    static int numberY;
    static int numberBase = 10;
    static int starCount = 0;
    static int starTimer = 0;
    static int layoutLeft = 0;
    static int layoutShift = 0;
    static int boardTop = 0;
    static int boardLeft = 0;
    static int halfBoardSize = 108;
    static int boardSize = 216;
    static final int[] pieceShapes = {};
    static final int[] pieceColors = {};
    static final int[] pieceSizes = {};
    static final int[][] levelData = new int[12][64];
    static final int[] pathX = new int[40];
    static final int[] pathY = new int[40];
    static final String[] tipTitles = {"", "", "",
            ""};
    static final String[] tipTexts = {"", "", "",
            ""};
    static int tipIndex = 0;
    static final int[] starX = new int[32];
    static final int[] starY = new int[32];
    static final int[] starSpeed = new int[32];
    static final int[] starColor = new int[32];
    static boolean starsVisible;
    static int waveFrame = 0;
    static int wavePhase = 0;
    static int waveHeight;
    static int cameraX = 0;
    static int cameraY = 0;
    static int zoomShift = 7;
    static int viewDepth = 1024 * PuzzleCanvas.screenWidth2;
    static int viewAngle = 0;
    static int viewNear = -8192;
    static int viewFar = 7168;
    static int viewLimit = 24576;
    static int viewSpeed = 0;
    static boolean viewMoving = false;
    static int tiltX = 0;
    static int tiltY = 0;
    static int tiltTargetX = 0;
    static int tiltTargetY = 0;
    static int tiltTimer = 0;
    static int tiltSteps = 11;
    static final int[] sineTable = new int[128];
    static final int[] cosineTable = new int[128];
    static final int[] paletteColors = new int[32];
    static final int[] cellShades = new int[36];
    static int shadeFrame = 0;
    static final int[] fadeColors = new int[16];
    static int fadeTarget = -1;
    static Image backgroundImage = null;
    static Image boardImage = null;
    static Image panelImage = null;
    static Image bufferImage = null;
    static boolean bufferValid = false;
    static int bufferFrame = 0;
    static boolean redrawAll = false;
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int clipMargin;
    public static int statusBarY = PuzzleCanvas.boardTop + PuzzleCanvas.boardSize + 35;
    static int statusX;
    static int statusWidth;
    static int statusTimer = 0;
    static Graphics bufferGraphics;
    static boolean bufferReady;
    private static boolean musicEnabled = true;
    private static Player player = null;
    private static String[] soundNames = new String[25];
    private static Object[] soundData = new Object[25];
    private static String currentSoundName = "";
    private static final String[] soundTypes = {"", "", "", "", ""};
    private static boolean soundLoaded;
    private static int currentTrack = -1;
    private static int queuedTrack = -1;
    private static int volume = 0;
    private static int loopCount = 0;
    private static boolean soundPaused = false;
    private static int soundDelay = 0;
    static String[] scoreNames;
    static int[] scoreValues;
    static int[] softKeyCodes = new int[2];
    static int loadStep;
    static int loadProgress;
    static long loadStart;
    static long loadTime;
    static final Random random;
    static byte[] resourceData;
    static short[] resourceOffsets;
    private static int[] rgbBuffer;
    static byte[] decodeBuffer;

    static {
        int[] steps = {2, 4};
        loadProgress = -1;
        loadStart = 0L;
        random = new Random();
    }

    public PuzzleCanvas() {
        super(false);
        instance = this;
        this.setFullScreenMode(true);
        this.screenWidth2 = this.getWidth();
        this.screenHeight2 = this.getHeight();
        updateViewport();
    }

    private static void updateViewport() {
        PuzzleCanvas.screenWidth = screenWidth2;
        PuzzleCanvas.screenHeight = screenHeight2;
        if (PuzzleCanvas.paused && PuzzleCanvas.speed == 1) {
            PuzzleCanvas.screenHeight -= getBannerHeight(); // space for softkey labels.
        }
        PuzzleCanvas.centerX = (PuzzleCanvas.screenWidth >> 1) + (PuzzleCanvas.screenWidth & 0x1);
        PuzzleCanvas.bottomY = (PuzzleCanvas.screenHeight >> 1) + (PuzzleCanvas.screenHeight & 0x1);
    }

    public final void paint(Graphics graphics) {
        if (dirty) {
            showNotify();
        }
        if (loaded && !dirty) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            loaded = false;
        }
        if (loadProgress < 0) {
            if (Game.ready) {
                paintFrame(graphics);
                if (paused) {
                    drawSoftKeyLabels(graphics, 0xffffff, speed, mode2);
                }
            }

        } else {
            drawLoadingBar(graphics);
        }
    }

    static void showMessage(int messageId) {
        if(labels2[0] == null) {
            loadStrings("/s0", 0, 10);
        }
        final int firstChar = "\001".charAt(messageId);
        // Load the string table whose resource name is stored at that entry.
        loadStrings("" + labels2[firstChar], 10, 165);
    }

    private static void loadStrings(String path, int baseIndex, int count) {
        try {
            final InputStream inputStream = path.getClass().getResourceAsStream(path);
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            for (int i = 0; i < count; i++) {
                labels2[baseIndex + i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception exception) {

        }
    }

    private static void drawSprite(final Graphics graphics, final int imageId, final int x, final int y, final int anchor, int transform) {
        transform ^= "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageId);
        int regionTransform = 0;
        if ((transform & 0x1) != 0x0) {
            regionTransform = 2;
        }
        if ((transform & 0x2) != 0x0) {
            regionTransform ^= 1;
        }
        if ((transform & 0x8) != 0x0) {
            regionTransform ^= 5;
        }
        if (PuzzleCanvas.images[imageId] != null) {
            final int width = PuzzleCanvas.images[imageId].getWidth();
            final int height = PuzzleCanvas.images[imageId].getHeight();
            graphics.drawRegion(PuzzleCanvas.images[imageId], 0, 0, width, height, regionTransform, x, y, anchor);
        }
    }

    private static void drawSpriteDefault(final Graphics graphics, final int imageId, final int x, final int y, final int anchor) {
        drawSprite(graphics, imageId, x, y, anchor, 0);
    }

    private static void drawImageIfPresent(final Graphics graphics, final Image image, final int x, final int y, final int anchor) {
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    protected final void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    private static void resetInput() {
        loadFonts();
    }

    protected final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    protected final void hideNotify() {
        playSound(-1, 2);
        PuzzleCanvas.dirty = true;
        Game.instance.pauseApp();
    }

    protected final void showNotify() {
        this.setFullScreenMode(true);
        playSound(-1, 3);
        resetKeyState();
        dirty = false;
        loaded = true;
    }

    private static void loadImage(int imageId, byte[] data, int offset, int length) {
        int imageIndex;
        int mask = ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageId)) & 0xB;
        int elementKey = ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageId)) & 0xFFFF ^ mask;

        if ((imageIndex = findImageIndex(imageId, elementKey, 11)) == -1) {
            byte[] decoded = decodeSprite(data, offset, length, elementKey);
            PuzzleCanvas.images[imageId] = Image.createImage(decoded, 0, length);

            while (mask != 0 && PuzzleCanvas.images[--imageId] == null) {
                PuzzleCanvas.images[imageId] = PuzzleCanvas.images[imageId + 1];
                mask = ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(imageId)) & 0xB;
            }
        } else {
            PuzzleCanvas.images[imageId] = PuzzleCanvas.images[imageIndex];
        }
    }

    private static int getImageWidth(int imageId) {
        if (images[imageId] != null) {
            return images[imageId].getWidth();
        }
        return 0;
    }

    private static int getImageHeight(int imageId) {
        if (images[imageId] != null) {
            return images[imageId].getHeight();
        }
        return 0;
    }

    static int measureText(int stringId, int maxWidth, int boxHeight, int fontSize, boolean wrappedText) {
        return wrapText(PuzzleCanvas.labels2[stringId], 0, PuzzleCanvas.labels2[stringId].length(), maxWidth, boxHeight, fontSize, wrappedText);
    }

    // Splits the text into lines that fit textWidth2; each entry of lineBreaks packs start << 16 | length.
    private static int wrapText(String text, int offset, int length, int maxWidth, int boxHeight, int fontSize, boolean wrappedText) {
        char prefixExcludedChar = 0;
        // An "@x" prefix makes the character x act as an extra line break.
        if (text.charAt(0) == '@') {
            prefixExcludedChar = text.charAt(1);
            offset += 2;
            length -= 2;
        }
        PuzzleCanvas.currentText = text;
        PuzzleCanvas.textWidth = maxWidth;
        PuzzleCanvas.textBoxHeight = boxHeight;
        PuzzleCanvas.textFontSize = fontSize;
        PuzzleCanvas.lineHeight = getFontHeight(fontSize);
        PuzzleCanvas.lineCount = 0;
        PuzzleCanvas.firstVisibleLine = 0;
        PuzzleCanvas.visibleLineCount = PuzzleCanvas.textBoxHeight / PuzzleCanvas.lineHeight;
        PuzzleCanvas.textWidth2 = PuzzleCanvas.textWidth;
        PuzzleCanvas.hasScrollbar = wrappedText;
        if (wrappedText) {
            PuzzleCanvas.textWidth2 -= 7;
        }
        int currentLineWidth = 0;
        int currentLineStart = offset;
        int nextBreakIndex = offset;
        int breakWidth = 0;
        int maxIndex2 = offset + length;
        int lastBreakPos = offset;
        int lastSpacePos = offset;
        for (int charPos2 = offset; charPos2 < maxIndex2; charPos2++) {
            char ch;
            if (!isNewline(ch = text.charAt(charPos2)) && ch != prefixExcludedChar) {
                int charWidth = charWidth(ch, fontSize);
                int newLineWidth = currentLineWidth + charWidth;

                // split at whitespace normally.
                if (isSpace(ch)) {
                    if (lastSpacePos < charPos2 - 1) {
                        lastBreakPos = charPos2;
                    }
                    nextBreakIndex = charPos2 + 1;
                    breakWidth = 0;
                    lastSpacePos = charPos2;
                    currentLineWidth = newLineWidth;
                } else if (newLineWidth > PuzzleCanvas.textWidth2) {
                    // new line if overshooting max width.
                    if (nextBreakIndex > currentLineStart) {
                        PuzzleCanvas.lineBreaks[PuzzleCanvas.lineCount++] = (currentLineStart << 16 | (lastBreakPos - currentLineStart));
                        currentLineStart = nextBreakIndex;
                        currentLineWidth = breakWidth + charWidth;
                    } else {
                        PuzzleCanvas.lineBreaks[PuzzleCanvas.lineCount++] = (currentLineStart << 16 | (charPos2 - currentLineStart));
                        currentLineStart = charPos2;
                        currentLineWidth = charWidth;
                        nextBreakIndex = charPos2;
                        breakWidth = charWidth;
                    }
                } else {
                    currentLineWidth = newLineWidth;
                    breakWidth += charWidth;
                }

            } else {
                // new line on newline character.
                PuzzleCanvas.lineBreaks[PuzzleCanvas.lineCount++] = (currentLineStart << 16 | (charPos2 - currentLineStart));
                currentLineStart = charPos2 + 1;
                currentLineWidth = 0;
                nextBreakIndex = charPos2 + 1;
                breakWidth = 0;
            }
        }
        if (currentLineWidth > 0) {
            PuzzleCanvas.lineBreaks[PuzzleCanvas.lineCount++] = (currentLineStart << 16 | (maxIndex2 - currentLineStart));
        }
        if (PuzzleCanvas.lineCount < PuzzleCanvas.visibleLineCount) {
            PuzzleCanvas.visibleLineCount = PuzzleCanvas.lineCount;
        }
        return PuzzleCanvas.textWidth2;
    }

    private static final boolean isSpace(char c2) {
        return c2 == ' ' || c2 == '\t';
    }

    private static boolean isNewline(char ch) {
        return ch == '\n';
    }

    private static void drawWrappedText(Graphics graphics, int x, int y, int alignment) {
        if (PuzzleCanvas.lineCount <= 0) {
            return;
        }
        int yPos = y;
        int xPos = x;
        if (alignment == 2) {
            xPos += PuzzleCanvas.textWidth2 / 2;
        } else if (alignment == 3) {
            xPos += PuzzleCanvas.textWidth2;
        }
        final int limit = PuzzleCanvas.firstVisibleLine + PuzzleCanvas.visibleLineCount;
        for (int i = PuzzleCanvas.firstVisibleLine; i < limit; i++) {
            final int startChar = PuzzleCanvas.lineBreaks[i] >> 16 & 0xFFFF;
            final int textLength = PuzzleCanvas.lineBreaks[i] & 0xFFFF;
            if (textLength > 0) {
                drawAlignedString(graphics, PuzzleCanvas.currentText, startChar, textLength, xPos, yPos, PuzzleCanvas.textFontSize, alignment);
            }
            yPos += PuzzleCanvas.lineHeight;
        }
        if (PuzzleCanvas.hasScrollbar && PuzzleCanvas.visibleLineCount < PuzzleCanvas.lineCount) {
            graphics.setColor(textColor);
            final int scrollIcoX = x + PuzzleCanvas.textWidth2 + 1;
            for (int j = 0; j < 5; j++) {
                graphics.drawLine(scrollIcoX + 2 - j / 2, y + 1 + j, scrollIcoX + 2 + j / 2, y + 1 + j);
                graphics.drawLine(scrollIcoX + 2 - j / 2, y + PuzzleCanvas.textBoxHeight - 1 - j, scrollIcoX + 2 + j / 2, y + PuzzleCanvas.textBoxHeight - 1 - j);
            }
            final int scrollheight = PuzzleCanvas.textBoxHeight - 10 - 4;
            final int scrollIcoH = Math.min(PuzzleCanvas.visibleLineCount * scrollheight / PuzzleCanvas.lineCount, PuzzleCanvas.textBoxHeight);
            graphics.fillRect(scrollIcoX, y + 5 + 2 + PuzzleCanvas.firstVisibleLine * (scrollheight - scrollIcoH) / (PuzzleCanvas.lineCount - PuzzleCanvas.visibleLineCount), 5, scrollIcoH);
        }
    }

    private static void scrollText(final int shiftIndex) {
        if (shiftIndex < 0) {
            PuzzleCanvas.firstVisibleLine = Math.max(0, PuzzleCanvas.firstVisibleLine + shiftIndex);
        } else {
            PuzzleCanvas.firstVisibleLine = Math.min(PuzzleCanvas.lineCount - PuzzleCanvas.visibleLineCount, PuzzleCanvas.firstVisibleLine + shiftIndex);
        }
    }
    // ---- from PC.2 ----

    static boolean initialized = false;
    static int stepSize = 1;
    static int menuIndex = 0;
    static boolean keyHeld = false;
    static int keyCode;
    static int lastKey;
    static final int[] alignments = {8, 0, 16};
    static final short[] moveLog = new short[400];
    static final long[] bitboards = new long[LAYER_COUNT];
    static final long[] goalBoard = new long[LAYER_COUNT];
    static final int[] cellFrames = new int[36];
    static final boolean[] eventFlags = new boolean[13];
    static final int[] effectSlots = new int[10];
    static final boolean[] particleActive = new boolean[30];
    static final int[] particleColor = new int[30];
    static final int[] vanishTimer = new int[36];
    static final int[] hintFrom = new int[36];
    static final int[] appearTimer = new int[36];
    static final int[] colBitIndex = new int[36];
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
    static int totalScore = 0;
    static int clearedCount = 0;
    static int levelGoal;
    static int chainCount = 0;
    static int animationTick;
    static int hoverCell = -1;
    static int hintsLeft = 3;
    static int hintStart = -1;
    static int hintEnd = -1;
    static long dirtyCells = 0L;
    static String[] messages;
    static int messageScale;
    static int clearedFirstQuarter = 0;
    static int clearedSecondQuarter = 0;
    static int clearedThirdQuarter = 0;
    static int clearedFourthQuarter = 0;
    static int goalCursor = -1;
    static final String[] tips = {"", "", "",
            ""};
    static int endlessRound = 0;
    static int cellFrameCount;

    // Builds the 2x2 selection for the column pair of the given cell and puts it on the given color layer
    private static void createSelection(int cell, int color) {
        int leftCount = 0;
        int rightCount = 0;
        int column;
        for (int index = column = cell % 6; index < 36; index += 6) {
            if (dropInfo[index] < 0) {
                leftCount++;
            }
            if (dropInfo[index + 1] < 0) {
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
        bitboards[SELECTION_LAYER] = 0L;
        for (int index = column + 30; index >= 0; index -= 6) {
            if (dropInfo[index] < 0) {
                leftFound++;
                if (column == selectionColumn) {
                    if (leftFound == 1) {
                        bitboards[SELECTION_LAYER] |= 1L << index;
                    } else if (leftFound == 2) {
                        cursor = index;
                        bitboards[SELECTION_LAYER] |= 1L << index;
                    }
                } else if (leftFound == selectionOffset + 1) {
                    bitboards[SELECTION_LAYER] |= 1L << index;
                } else if (leftFound == selectionOffset + 2) {
                    cursor = index;
                    bitboards[SELECTION_LAYER] |= 1L << index;
                }
            }
            if (dropInfo[index + 1] < 0) {
                rightFound++;
                if (column != selectionColumn) {
                    if (rightFound < 3) {
                        bitboards[SELECTION_LAYER] |= 1L << index + 1;
                    }
                } else if (rightFound > selectionOffset && rightFound < selectionOffset + 3) {
                    bitboards[SELECTION_LAYER] |= 1L << index + 1;
                }
            }
        }
        if (color < 0 || color >= COLOR_LIMIT) {
            color = randomInt(COLOR_LIMIT);
        }
        selectionColor = color;
        selectionActive = true;
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            if (layer != SELECTION_LAYER) {
                bitboards[layer] &= ~bitboards[SELECTION_LAYER];
            }
        }
        bitboards[color] |= bitboards[SELECTION_LAYER];
    }

    static int findSlot(long mask, long[] layers) {
        for (int layer = 0; layer < COLOR_COUNT; layer++) {
            if ((layers[layer] & mask) != 0L) {
                return layer;
            }
        }
        return -1;
    }

    private static int depthAt(long mask) {
        for (int layer = FIRST_DEPTH_LAYER; layer < DEPTH_LAYER_END; layer++) {
            if ((bitboards[layer] & mask) != 0L) {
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
        // the block moves from the cell the match search holds for it, also in its trial moves
        cursor = bestCell;
        if (cursor != -1 && columnDirection(row, layers) != 0) {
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
            // The big block moves with the cursor; the match search reads it there.
            bestCell = cursor;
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
        findGroups(layers, scoring);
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
        // the block moves from the cell the match search holds for it, also in its trial moves
        cursor = bestCell;
        if (cursor != -1 && rowDirection(column, layers) != 0) {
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
            // The big block moves with the cursor; the match search reads it there.
            bestCell = cursor;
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
            findGroups(layers, scoring);
        }
    }

    // Rotates a line of six cells by one place
    private static long rotateLine(long bits, boolean forward) {
        if (forward) {
            return bits << 1 & 0x3fL | bits >> 5;
        }
        return bits >> 1 | bits << 5 & 0x3fL;
    }

    static int rowDirection(int column, long[] layers) {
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

    static int columnDirection(int row, long[] layers) {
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
            searchPlacement(bitboards, -1L, false);
        }
        Game.level++;
        clearedCount = 0;
        chainCount = 0;
        levelGoal = "\170\031\014\165\031\017\162\032\022\157\032\025\154\033\030\151\033\033\146\034\036\143\034\041\140\035\044\135\035\047\132\036\052\127\036\055\124\037\060\121\037\063\116\040\066\113\040\071\110\041\074\105\041\077\102\042\102\077\042\105"
                .charAt(Math.min(Game.level - 1,
                "\170\031\014\165\031\017\162\032\022\157\032\025\154\033\030\151\033\033\146\034\036\143\034\041\140\035\044\135\035\047\132\036\052\127\036\055\124\037\060\121\037\063\116\040\066\113\040\071\110\041\074\105\041\077\102\042\102\077\042\105"
                .length() / 3 - 1) * 3 + 2);
        changeState(4);
        for (int cell = 0; cell < 36; cell++) {
            if (cellFrameCount > 0) {
                cellFrames[cell] = randomInt(cellFrameCount);
            }
            vanishTimer[cell] = -2;
            appearTimer[cell] = -2;
            hintFrom[cell] = colBitIndex[cell] = -1;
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
            moveLimit = "\170\031\014\165\031\017\162\032\022\157\032\025\154\033\030\151\033\033\146\034\036\143\034\041\140\035\044\135\035\047\132\036\052\127\036\055\124\037\060\121\037\063\116\040\066\113\040\071\110\041\074\105\041\077\102\042\102\077\042\105"
                    .charAt((levelIndex - 1) * 3 + 1);
            timeLimit = "\170\031\014\165\031\017\162\032\022\157\032\025\154\033\030\151\033\033\146\034\036\143\034\041\140\035\044\135\035\047\132\036\052\127\036\055\124\037\060\121\037\063\116\040\066\113\040\071\110\041\074\105\041\077\102\042\102\077\042\105"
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
        tipIndex = randomInt(tips.length);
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
                if ((second = lowestSetBitFrom(~(long) clearedSecondQuarter, 0)) >= 0 && second < 25) {
                    stageIndex = 25 + second;
                } else {
                    int third;
                    if ((third = lowestSetBitFrom(~(long) clearedThirdQuarter, 0)) >= 0 && third < 25) {
                        stageIndex = 50 + third;
                    } else {
                        int fourth;
                        if ((fourth = lowestSetBitFrom(~(long) clearedFourthQuarter, 0)) >= 0 && fourth < 25) {
                            stageIndex = 75 + fourth;
                        }
                    }
                }
            }
            Game.level = stageIndex / 5;
            Game.stage = stageIndex % 5;
            if (isCleared(Game.level, Game.stage)) {
                measureText(174, 212, getFontHeight(4) * 2, 4, false);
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
        String data = messages[level];
        for (int layer = 0; layer < STORED_LAYER_COUNT; layer++) {
            int position;
            if (isCleared(level, stage) && !forceStart) {
                position = layer * 3 + STORED_LAYER_COUNT * 3 + stageOffset;
            } else {
                position = layer * 3 + stageOffset;
            }
            bitboards[layer] = data.charAt(position);
            bitboards[layer] |= (long) data.charAt(position + 1) << 16;
            bitboards[layer] |= (long) data.charAt(position + 2) << 32;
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
        bitboards[SELECTION_LAYER] = 0L;
        goalSelection = 0L;
        if (cursor != -1) {
            // 195 sets bits 0, 1, 6 and 7: a 2x2 block
            bitboards[SELECTION_LAYER] = 195L << cursor;
            goalCursor = (short) data.charAt(cursorPosition + 1);
            goalSelection = 195L << goalCursor;
            return;
        }
        goalCursor = -1;
    }

    static boolean isSolved() {
        for (int layer = 0; layer < STORED_LAYER_COUNT; layer++) {
            if (bitboards[layer] != goalBoard[layer]) {
                return false;
            }
        }
        if (bitboards[SELECTION_LAYER] != goalSelection) {
            return false;
        }
        return true;
    }

    static void markCleared() {
        int index;
        if ((index = Game.level * messageScale + Game.stage) < 25) {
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
        if ((index = level * messageScale + stage) < 25) {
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

    static boolean update() {
        boolean free = handleInput();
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
                    colBitIndex[cell] = -1;
                }
            }
            if (vanishTimer[cell] != -2) {
                vanishTimer[cell]++;
                if (vanishTimer[cell] == 3) {
                    appearTimer[cell] = -1;
                }
                if (vanishTimer[cell] == 4) {
                    vanishTimer[cell] = -2;
                    hintFrom[cell] = -1;
                }
            }
        }
        animationTick = (animationTick + 1) % 4;
        return free;
    }

    private static void clearBoard() {
        for (int layer = 0; layer < LAYER_COUNT; layer++) {
            bitboards[layer] = 0L;
        }
        moveCount = 0;
        cursor = -1;
    }
    // ---- from PC.3 ----


	//<editor-fold defaultstate="collapsed" desc="Static Fields">

	// Display size

	// Global game state

	// Resource loading state

	static String message = "/i";
	// Image resources

	static int lastKeyCode;
	static int keyState;
	static int scrollOffset2;
	static String[] glyphRanges;
	static int drawPhase;
	// Packed effect blocks: a length followed by eight fields per item
	static final short[] cellData = new short[400];
	/**
	 * Per-item inputs to placeItems: cellsA holds a grid cell index for kind 1 or x * 1000 + y for
	 * kind 3, and sizes holds each item's entry count.
	 */
	static final int[] cellsA = new int[36];
	static final int[] sizes = new int[36];
	// Boards and masks

	static final long[] grid2 = new long[maskCount];
	static final long[] cellMasks = new long[13];
	static final int[] values = new int[13];
	static final boolean[] flagged = new boolean[13];
	/**
	 * Popup box slots filled through addBox; drawMatches empties them by setting boxX to -1 after
	 * an abort, and clearMarkers resets boxActive.
	 */
	static final int[] boxX = new int[30];
	static final boolean[] boxLocked = new boolean[30];
	static final int[] boxActive = new int[30];
	static final int[] centersX = new int[36];
	static final int[] centersY = new int[36];
	//Cursor
	static int bestCell = -1;
	/**
	 * Number of blocks currently chained in cellData; placeItems, updateItems and removeMatched
	 * all stop walking the chain at this count.
	 */
	static int cellCount2 = 0;
	static boolean hasTriple = false;
	static boolean hasQuad = false;
	static long totalGain = 0L;
	static boolean flagThree = false;
	static boolean flagFour = false;
	static boolean aborted = false;
	static int foundFlag;
	static int cursorCol;
	static int activeIndex = -1;
	static int chainLevel = 1;
	static int beatIndex;
	static int progress = 0;
	static int capacity;
	static int cursorRow3 = -1;
	static int cursorCol3 = 3;
	static boolean skipTurn = false;
	static boolean doneFlag = false;
	static int rowsDone = 0;
	static int flagBits;
	static final boolean[] flagsTable = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static final int[] indexTable = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static int animTick;
	static int mode = 1;
	static int counter;
	static short[] offsetsA = new short[20];
	static short[] columnHeights2 = new short[20];
	// Frames time
	static int frameCounter = 0;
	static final int[] markerTable = new int[16];
	// Board origin on screen
	static int originX = 0;
	static int originY = 0;
	static boolean flagE;
	static int bonusTotal = 0;
	static int sizeS = 0;
	static int sizeT = 0;
	static int barHeight = 0;
	static int cellWidth = 0;
	static int barWidth = 0;
	/**
	 * Read in pairs by kind-3 effects in updateItems, one pair per live kind-3 entry in order.
	 */
	static final int[] gridTable = new int[32];

	//</editor-fold>

	static void drawMatches() {
		// resetBoard sets aborted, so the following call wipes every popup slot instead of
		// scoring.
		if (aborted) {
			for (int idx = 0; idx < boxX.length; idx++) {
				boxX[idx] = -1;
				boxLocked[idx] = false;
			}
			return;
		}
		// foundFlag is the number of matches to process from cellMasks, values, flagged and
		// Game.bonusPending; each index is handled on its own.
		if (foundFlag > 0) {
			int sumA = 0;
			int sumB = 0;
			int sumC = 0;
			int sumD = 0;
			int sumE = 0;
			if (foundFlag == 3) {
				flagThree = true;
			} else if (foundFlag == 4) {
				flagFour = true;
			}
			for (int index = 0; index < foundFlag; index++) {
				// Base gain is the match's cell count; because the grid is row-major, the lowest
				// set bit is the top or left end and the highest the bottom or right end.
				int gain = countLongBits(cellMasks[index]);
				int fromCell = lowestSetBitFrom(cellMasks[index], 0);
				int toCell = highestSetBit(cellMasks[index]);

				// A pending bonus adds one and is consumed, so it is counted only once.
				if (Game.bonusPending[index]) {
					gain++;
					Game.bonusPending[index] = false;
				}

				// Touching any cell of the blockCell board costs three gain, counts a cleared
				// block and resets Game.timer; e.g. a 4-cell match over a block yields 1.
				if ((bitboards[blockCell] & cellMasks[index]) != 0L) {
					Game.blocksCleared++;
					gain -= 3;
					Game.blocksClearedTotal++;
					Game.timer = 0;
				}

				// Each special cell in the match adds one to specialsCleared, but only one 303
				// event is queued per match. Every queue push writes at eventCount and then
				// increments it, with no bound check here.
				if ((bitboards[boardMaxX] & cellMasks[index]) != 0L) {
					Game.specialsCleared += countLongBits(bitboards[boardMaxX] & cellMasks[index]);
					Game.eventQueue[Game.eventCount] = 303;
					Game.eventCount++;
				}

				totalGain += gain;
				if (Game.mode == 4) {
					bonusTotal += gain;
				}

				// Gains of exactly 7 and 8, after bonus and block adjustments, set hasTriple and
				// hasQuad.
				if (gain == 7) {
					hasTriple = true;
				} else if (gain == 8) {
					hasQuad = true;
				}

				int hasActive = 0; boolean val = activeIndex != -1 && flagged[index]; if(val) hasActive = 1;

				// screen centres of the first and last cell of the match
				int x1 = originX + 18 + fromCell % 6 * 36;
				int y1 = originY + 18 + fromCell / 6 * 36;
				int x2 = originX + 18 + toCell % 6 * 36;
				int y2 = originY + 18 + toCell / 6 * 36;
				int dx = x1 - x2;
				int dy = y1 - y2;
				int midX = x1 + Math.abs(dx / 2);
				int midY = y1 + Math.abs(dy / 2);

				// The value box widens with the digit count: under 100 it is two cell widths, 100
				// to 999 three, 1000 and up four, centred on the midpoint; e.g. 150 gives width
				// cellWidth * 3 starting at midX - cellWidth * 3 / 2.
				int scale = 2;
				if (values[index] >= 1000) {
					scale = 4;
				} else if (values[index] >= 100) {
                	scale = 3;
        				}

				addBox(midX - cellWidth * scale / 2, midY, cellWidth * scale, barWidth, values[index]);
				// A flagged match while activeIndex is set resets Game.timer and adds a 250 box
				// plus a -1000 box of size sizeS by barHeight.
				if (hasActive != 0) {
						Game.timer = 0;
						int markX = midX;
						int markY = midY;
						int markW = cellWidth * 3;
						addBox(markX - markW / 2, markY, markW, barWidth, 250);
						addBox(markX - sizeS / 2, markY, sizeS, barHeight, -1000);
						}

				// In a chain, a box carries minus the chain level and Game.timer is divided by two
				// to the power of level minus one, e.g. level 3 divides it by 4.
				if (chainLevel > 1) {
					int w2 = cellWidth * 2;
					addBox(midX - w2 / 2, midY, w2, barWidth, chainLevel * -1);
					Game.timer /= (1 << (chainLevel - 1));
					}

			}
			// Several matches in one first-level step queue event 302 and add a 250 box and a
			// -2000 box placed between the first and last match; these positions use cell corners,
			// without the 18-pixel offset.
			if (foundFlag > 1 && chainLevel == 1) {
				Game.eventQueue[Game.eventCount] = 302;
				Game.eventCount++;
				for (int index = 0; index < foundFlag; index++) {
					int fromCell = lowestSetBitFrom(cellMasks[index], 0);
					int toCell = highestSetBit(cellMasks[index]);

					int x1 = originX + fromCell % 6 * 36;
					int y1 = originY + fromCell / 6 * 36;
					int x2 = originX + toCell % 6 * 36;
					int y2 = originY + toCell / 6 * 36;
					int dx = x1 - x2;
					int dy = y1 - y2;
					int midX = x1 + dx / 2;
					int midY = y1 + dy / 2;

					centersX[index] = midX;
					centersY[index] = midY;
				}
				int midX = centersX[0] + (centersX[foundFlag - 1] - centersX[0]) / 2;
				int midY = centersY[0] + (centersY[foundFlag - 1] - centersY[0]) / 2;
				addBox(midX - cellWidth * 3 / 2, midY, cellWidth * 3, barWidth, 250);
				addBox(midX - sizeT / 2, midY, sizeT, barHeight, -2000);
			}
			// One event per step is picked by chain level: 101, 105, 108, and 110 from level 4 on;
			// levels above 6 fall to the default case and take 110 from the check below.
			if (foundFlag > 0 && chainLevel > 0) {
				switch (chainLevel) {
					case 1:
						Game.eventQueue[Game.eventCount] = 101;
						Game.eventCount++;
						break;
					case 2:
						Game.eventQueue[Game.eventCount] = 105;
						Game.eventCount++;
						break;
					case 3:
						Game.eventQueue[Game.eventCount] = 108;
						Game.eventCount++;
						break;
					case 4:
						Game.eventQueue[Game.eventCount] = 110;
						Game.eventCount++;
						break;
					case 5:
						Game.eventQueue[Game.eventCount] = 110;
						Game.eventCount++;
						break;
					case 6:
						Game.eventQueue[Game.eventCount] = 110;
						Game.eventCount++;
						break;
					default:
						break;
				}
				if (chainLevel > 6) {
					Game.eventQueue[Game.eventCount] = 110;
					Game.eventCount++;
				}
			}
		}
	}

	/**
	 * Resets every boxActive slot to -1; boxX and boxLocked keep their values.
	 */
	static void clearMarkers() {
		for (int idx = 0; idx < boxX.length; idx++) {
			boxActive[idx] = -1;
		}
	}

	/**
	 * Starts a fresh board: sets skipTurn and aborted so the next drawMatches clears popups,
	 * queues event 400, empties grid2 before refilling it through searchPlacement, and switches
	 * Game to state 1.
	 */
	static void resetBoard() {
		skipTurn = true;
		aborted = true;
		Game.eventQueue[Game.eventCount] = 400;
		Game.eventCount++;
		for (int idx = 0; idx < grid2.length; idx++) {
			grid2[idx] = 0L;
		}
		searchPlacement(grid2, -1L, false);
		Game.changeState(1, true);
		cursorCol = 0;
		doneFlag = false;
		rowsDone = 0;
		// Zeroing these boards leaves no block or special cell after the reset; Game.subState 0 also
		// stops dropNextRow until the phase returns to 12.
		bitboards[blockCell] = 0L;
		bestCell = -1;
		bitboards[charStep] = 0L;
		bitboards[boardMaxX] = 0L;
		Game.subState = 0;
	}

	/**
	 * Rebuilds bitboards one row per call while Game.subState is 12, only on calls where beatIndex is
	 * a multiple of six; after six rows it sets doneFlag instead.
	 */
	static void dropNextRow() {
		if (Game.subState == 0xC) {
			if (rowsDone < 6) {
				if (beatIndex % 6 == 0) {
					// Because beatIndex % 6 is zero here, the source row is just rowsDone. Each
					// source bit's owning board in grid2 comes from findSlot, then the bit moves
					// one row: odd columns shift up with 0 wrapping to 5, even columns down with 5
					// wrapping to 0; e.g. rowsDone 2 sends column 3 to cell 9 and column 2 to cell
					// 20.
					for (int idx = 6 * rowsDone; idx < 6 * (rowsDone + 1); idx++) {
						int row = idx / 6;
						int col = idx % 6;
						int slot = findSlot(1L << ((row + beatIndex % 6) * 6 + col), grid2);
						row += beatIndex % 6;                                                              if (col % 2 == 1) {
							if (--row < 0) {
								row = 5;
							}
						} else if (++row > 5) {
							row = 0;
						}
						int target = row * 6 + col;
						moveBits(bitboards, slot, 1L << target);
						// The owning slot is recorded for the destination cell in both colBitIndex
						// and hintFrom.
						colBitIndex[target] = slot;
						hintFrom[target] = slot;
					}
					rowsDone++;
					return;
					}
				} else {
				doneFlag = true;
			}
		}
	}

	/**
	 * Appends count effect blocks of the given kind, built from cellsA and sizes, after the last
	 * live block in cellData.
	 */
	static void placeItems(int count, int kind) {
		int found = 0;
		int start = 0;
		int total = 0;
		int attempt = 1;
		short len = cellData[0];
		int fits = 0;

		// Each item needs 8 * sizes[k] + 1 shorts; total collects the sizes, e.g. sizes 3 and 4
		// need 7 * 8 + 2 = 58.
		for (int k = 0; k < count; k++) {
			total += sizes[k];
		}

		// Walks the chain, each next block starting 8 * len + 1 shorts later, until a non-positive
		// length or more than cellCount2 blocks, leaving start just past the last live block. When
		// cellData[0] is not positive the loop never runs and start stays 0.
		while (found == 0 && len > 0 && start + len * 8 < cellData.length) {
			int prev = start;
			int next = start + (len * 8 + 1);
			if ((len = cellData[next]) <= 0 || attempt > cellCount2) {
				if (attempt <= cellCount2) {
					start = next;
				}
				found = 1;
			} else {
				start = next;
				found = 0;
			}
			attempt++;
		}

		if (start == -1) {
			start = 0;
		}
		// Strict room check; on success every item is appended and counted in cellCount2.
		if ((cellData.length - start) > (total * 8 + count)) {
			cellCount2 += count;
			fillItems(start, count, kind);
			return;
		} else {
			// Otherwise span sums each leading item's footprint and fits counts items until span
			// passes start - cellData.length; any counted items are appended.
			int span = 0;
			for (int idx = 0; idx < count; idx++) {
				span += sizes[idx] * 8 + idx + 1;
				if (span > (cellData.length - start)) {
					break;
				}
				fits++;
			}
			if (fits > 0) {
				cellCount2 += fits;
				fillItems(start, fits, kind);
				return;
			}
		}
	}

	/**
	 * Every entry of an item shares the same start position, while fields drawn from randomInt
	 * differ per entry.
	 */
	private static void fillItems(int start, int count, int kind) {
		int scratch1 = 0;
		int scratch2 = 0;
		int scratch3 = 0;
		int scratch4 = 0;
		int pos = start;
		for (int idx = 0; idx < count; idx++) {
			int x;
			int y;
			// Kind 1 starts at its cell corner plus (9, 18), or plus (31, 54) for bestCell; kind 3
			// unpacks x * 1000 + y, e.g. 123045 gives x 123 and y 45; other kinds start on the
			// progress bar at 36 + 187 * percent / 100, e.g. progress 50 of capacity 200 gives x
			// 82, so capacity must be non-zero for them.
			if (kind == 1) {
				int row = cellsA[idx] / 6;
				int col = cellsA[idx] % 6;
				x = originX + col * 36;
				y = originY + row * 36;
				if (cellsA[idx] != bestCell) {
					x += 9;
					y += 18;
				} else {
					x += 31;
					y += 54;
				}
			} else if (kind == 3) {
				y = cellsA[idx] % 1000;
				x = (cellsA[idx] - y) / 1000;
			} else {
				x = 36 + 187 * (progress * 100 / capacity) / 100;
				y = 274 + randomInt(8) - 8;
			}
			cellData[pos] = (short) sizes[idx];
			int k;
			// Runs in order: state (a random delay for kind 1, else 0), x, y, a kind-specific
			// fourth field, a fifth field set to 1 only for kind 1, two velocity fields, then the
			// kind.
			for (k = pos + 1; k < pos + sizes[idx] * 8 + idx + 1; k++) {
				if (k < pos + sizes[idx] * 1 + 1) {
					if (kind == 1) {
						cellData[k] = (short) randomInt(8);
					} else if (kind == 3) {
						cellData[k] = 0;
					} else {
						cellData[k] = 0;
					}
				} else if (k < pos + sizes[idx] * 2 + 1) {
					cellData[k] = (short) x;
				} else if (k < pos + sizes[idx] * 3 + 1) {
					cellData[k] = (short) y;
				} else if (k < pos + sizes[idx] * 4 + 1) {
					if (kind == 1) {
						cellData[k] = (short) findRow((long) (1 << cellsA[idx]));
					} else if (kind == 3) {
						cellData[k] = 3;
					} else if (kind == 5) {
						cellData[k] = 7;
					} else if (kind == 2) {
						cellData[k] = (short) randomInt(5);
					}
				} else if (k < pos + sizes[idx] * 5 + 1) {
					if (kind == 1) {
						cellData[k] = 1;
					} else {
						cellData[k] = 0;
					}
				} else if (k < pos + sizes[idx] * 6 + 1) {
					if (kind == 3) {
						cellData[k] = (short) x;
					} else if (kind == 1) {
						cellData[k] = (short) (10 + randomInt(10));
					} else if (kind == 4) {
						cellData[k] = (short) randomInt(10);
					} else if (kind == 5) {
						cellData[k] = (short) (10 + randomInt(20));
					} else if (kind == 2) {
						cellData[k] = (short) (10 + randomInt(10));
					}
				} else if (k < pos + sizes[idx] * 7 + 1) {
					if (kind == 3) {
						cellData[k] = (short) y;
					} else if (kind == 1) {
						cellData[k] = (short) -(2 * (2 + randomInt(2)));
					} else if (kind == 4 || kind == 5) {
						cellData[k] = (short) (5 + randomInt(10));
						// A random sign lets kinds 4 and 5 drift either way.
						if (randomInt(2) == 1) {
							cellData[k] *= -1;
						}
					} else if (kind == 2) {
						cellData[k] = (short) randomInt(10);
						if (randomInt(2) == 1) {
							cellData[k] *= -1;
						}
					}
				} else if (k < pos + sizes[idx] * 8 + 1) {
					cellData[k] = (short) kind;
				}
			}
			// k ends at pos + sizes[idx] * 8 + idx + 1, and the extra idx iterations write
			// nothing, so subtracting idx puts the next block directly after this one's eighth
			// run.
			pos = k - idx;
		}
	}

	/**
	 * Advances every live entry of every chained block by one frame; field f of an entry is read
	 * at pos + (f - 1) * len, written here as pos + f * len - len, and entries with state -1 are
	 * skipped.
	 */
	private static void updateItems() {
		if (cellData[0] > 0) {
			int blockStart = 0;
			int blockNum = 1;
			short len = cellData[0];
			int gridIdx = 0;

			for (int pos = 1; pos <= blockStart + len + 1; pos++) {
				// Past a block's last entry the next block starts 8 * len + 1 shorts after the
				// current one; the walk ends at a non-positive length or once cellCount2 blocks
				// are done, and pos is rewound so the loop increment reaches the first entry.
				if (pos == blockStart + len + 1) {
					blockNum++;
					if ((blockStart = pos + len * 8 - len) + 1 >= cellData.length) {
						if (blockNum > cellCount2) {
							return;
						}
					}
					if ((len = cellData[blockStart]) <= 0 || blockNum > cellCount2) {
						return;
					}
					pos = blockStart;
				} else if (cellData[pos] != -1) {
					short valA = cellData[pos + 2 * len - len];
					short valB = cellData[pos + 3 * len - len];
					short valC = cellData[pos + 6 * len - len];
					short valD = cellData[pos + 7 * len - len];
					short valE = cellData[pos + 5 * len - len];
					short kind = cellData[pos + 8 * len - len];
					short state = cellData[pos + 1 * len - len];

					// Kind 1 moves once its state is 0. With a positive vertical speed it steers x
					// toward 10: the step is the distance to 10 divided by the frames left before
					// y reaches 280 at speed min(valD + valE, 25); e.g. x 110, y 180, speed 25
					// gives 10000 / -400 = -25.
					if (kind == 1) {
						if (state == 0) {
							int deltaA;
							if (valD > 0) {
								int capped;
								if ((capped = Math.min(valD + valE, 25)) != 0) {
									int mag = Math.abs(100 * (10 - valA));
									if (valA < 10) {
										mag = -mag;
									}
									deltaA = mag / (100 * (valB - 280) / capped);
								} else {
									deltaA = 0;
								}
							} else {
								// Otherwise field 6 is reduced by valE and becomes the horizontal
								// step.
								deltaA = (cellData[pos + 6 * len - len] -= valE);
							}
							// While that step is positive, field 7 keeps dropping by valE;
							// otherwise it becomes min(valD + valE, 25), and valE grows by one up
							// to 10.
							int deltaB;
							if (deltaA > 0) {
								deltaB = (cellData[pos + 7 * len - len] -= valE);
							} else {
								deltaB = Math.min(valD + valE, 25);
								cellData[pos + 7 * len - len] = (short) deltaB;
							}
							cellData[pos + 3 * len - len] += deltaB;
							int capped;
							capped = Math.min(valE + 1, 10);
							cellData[pos + 5 * len - len] = (short) capped;
							cellData[pos + 2 * len - len] += deltaA;
							// Reaching y 280 or leaving x from -screenWidth2 to 2 * screenWidth2
							// retires the entry and adds one progress; at capacity, outside mode
							// 4, progress is clamped and goalReached set unless goalLocked.
							if (cellData[pos + 3 * len - len] >= 280 || cellData[pos + 2 * len - len] >= (screenWidth2 * 2) || cellData[pos + 2 * len - len] < -screenWidth2) {
								progress++;
								if (progress >= capacity && Game.mode != 4) {
									Game.goalReached = !Game.goalLocked;
									progress = capacity;
								}
								cellData[pos + 1 * len - len] = -1;
							}
						} else {
							// A positive state is a delay: the entry sinks 2 pixels per frame
							// while it counts down.
							cellData[pos + 3 * len - len] += 2;
							cellData[pos]--;
						}
					} else if (kind == 3) {
						// Kind 3 moves outward from its start in fields 6 and 7 along the pair at
						// gridTable[gridIdx], with radius step * 8 + 18 scaled by 1024 for
						// fixedMul, e.g. 26 on the first step, and retires after 12 steps.
						short step = ++cellData[pos + 1 * len - len];
						int deltaA = valC + fixedToInt(fixedMul(gridTable[gridIdx], 1024 * (step * 8 + 18)));
						int deltaB = valD + fixedToInt(fixedMul(gridTable[gridIdx + 1], 1024 * (step * 8 + 18)));
						cellData[pos + 2 * len - len] = (short) deltaA;
						cellData[pos + 3 * len - len] = (short) deltaB;
						if (step >= 12) {
							cellData[pos + 1 * len - len] = -1;
						}
						gridIdx += 2;
					} else if (kind == 4) {
						// Kind 4 drifts by a shrinking field 6 and moves vertically away faster
						// each frame, retiring off screen or once its state exceeds 4.
						cellData[pos + 1 * len - len]++;
						short step = ++cellData[pos + 5 * len - len];
						short back = --cellData[pos + 6 * len - len];
						cellData[pos + 2 * len - len] += back;
						if (valD < 0) {
							cellData[pos + 3 * len - len] += valD - step;
						} else {
							cellData[pos + 3 * len - len] += valD + step;
						}
						short p11 = cellData[pos + 3 * len - len];
						short p12 = cellData[pos + 2 * len - len];
						if (p11 < 0 || p11 > screenHeight2 || p12 < 0 || p12 > screenWidth2 || cellData[pos + 1 * len - len] > 4) {
							cellData[pos + 1 * len - len] = -1;
						}
					} else if (kind == 5) {
						// Kind 5 moves in a straight line by fields 6 and 7 and retires off screen
						// or when its state reaches field 4, which fillItems sets to 7.
						cellData[pos + 1 * len - len]++;
						cellData[pos + 5 * len - len]++;
						cellData[pos + 2 * len - len] += valC;
						cellData[pos + 3 * len - len] += valD;
						short p9 = cellData[pos + 3 * len - len];
						short p10 = cellData[pos + 2 * len - len];
						if (p9 < 0 || p9 > screenHeight2 || p10 < 0 || p10 > screenWidth2 || cellData[pos + 1 * len - len] >= cellData[pos + 4 * len - len]) {
							cellData[pos + 1 * len - len] = -1;
						}
					} else if (kind == 2) {
						// Kind 2 moves up by field 7, which grows by the rising field 5 each
						// frame, and drifts by a shrinking field 6 until it leaves the screen.
						short step = ++cellData[pos + 5 * len - len];
						short p10 = (cellData[pos + 7 * len - len] += step);
						short back = --cellData[pos + 6 * len - len];
						cellData[pos + 2 * len - len] += back;
						cellData[pos + 3 * len - len] -= p10;
						short p12 = cellData[pos + 3 * len - len];
						short p13 = cellData[pos + 2 * len - len];
						if (p12 < 0 || p12 > screenHeight2 || p13 < 0 || p13 > screenWidth2) {
							cellData[pos + 1 * len - len] = -1;
						}
					}
				}
			}
		}
	}

	/**
	 * Drops only the first block, and only when all of its entries have state -1; the scan stops
	 * at the first live entry.
	 */
	private static void removeMatched(boolean keepAll) {
		int unusedCount = 0;
		int matched = 0;
		short len;
		if ((len = cellData[0]) > 0) {
			for (int pos = 1; pos < 0 + len + 1; pos++) {
				if (cellData[pos + 1 * len - len] == -1) {
					if (keepAll || cellData[pos + 1 * len - len] == -1) {
						matched++;
					}
					if (matched == len) {
						// end is the first short after the first block, 8 * len + 1; e.g. len 3
						// gives 25.
						int end = 0 + len + 1 + len * 8 - len;
						// With no following block the buffer is marked empty by a -1 length and
						// zero count; otherwise every later short moves down by end and the
						// vacated tail is filled with -1.
						if (cellCount2 == 1 || end >= cellData.length) {
							cellData[0] = -1;
							cellCount2 = 0;
						} else {
							if (cellData[end] <= 0) {
								cellData[0] = -1;
								cellCount2 = 0;
								return;
							}
							for (int idx = end; idx < cellData.length; idx++) {
								cellData[idx - end] = cellData[idx];
								cellData[idx] = -1;
							}
							cellCount2--;
						}
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Stores the requested cursor, then snaps the column to bestCell's column when rowDirection is
	 * non-zero for it, and the row to bestCell's row when columnDirection is; with bestCell -1 the
	 * snap yields column -1 and row 0.
	 */
	static void setCursor(int row, int col) {
		cursorRow3 = row;
		cursorCol3 = col;
		if (rowDirection(cursorCol3, bitboards) != 0) {
			cursorCol3 = bestCell % 6;
		}

		if (columnDirection(cursorRow3, bitboards) != 0) {
			cursorRow3 = bestCell / 6;
		}
	}

	/**
	 * Resets lookup tables: markers to -1, flags cleared with identity indexes, random offsetsA
	 * and heights of 1, then clears the soft keys.
	 */
	static void initTables() {
		for (int idx = 0; idx < markerTable.length; idx++) {
			markerTable[idx] = -1;
		}
		for (int idx = 0; idx < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); idx++) {
			flagsTable[idx] = false;
			indexTable[idx] = idx;
		}
		for (int idx = 0; idx < offsetsA.length; idx++) {
			offsetsA[idx] = (short) randomInt(5);
			columnHeights2[idx] = (short) 1;
		}
		clearSoftKeys();
	}

	/**
	 * Advances animTick on every call and returns true only for modes other than 4, 8, 9, 10 and
	 * 11 while bit 0 of flagBits is clear.
	 */
	static boolean tickMode() {
		boolean result = true;
		animTick++;
		if ((flagBits & 1) != 0) {
			result = false;
		}

		switch (mode) {
			case 4:
			case 9:
				frameCounter++;
				break;
			case 8:
			case 10:
				break;
			// A negative counter is a start delay; while keyState is below lastKeyCode - lastKey
			// the text scrolls one step every getFontHeight(4) frames; then the counter runs up to
			// scrollOffset2 before the menu switches to type 4 and screen 0.
			case 11: {
				int interval = getFontHeight(4);
				if (counter < 0) {
					counter++;
					frameCounter++;
					break;
				}
				boolean scrollDown = keyState < (lastKeyCode - lastKey);
				if (scrollDown) {
					counter++;
					if (counter >= interval) {
						counter -= interval;
						scrollText(1);
					}
					frameCounter++;
					break;
				}
				boolean scrollUp = counter < scrollOffset2;
				if (scrollUp) {
					counter++;
					frameCounter++;
					break;
				}
				setMenuType(4);
				flagE = false;
				setScreen(0);
				frameCounter++;
				break;
			}
			default:
				return result;
		}
		return false;
	}
    // ---- from PC.4 ----

    static int centerY;
    static int contentTop;
    static boolean started = false;
    static int level = 1;
    static boolean keyLocked = false;
    static boolean repaintPending = false;
    static String[] wrappedLines;
    static int[] lineWidths;
    static int[] lineHeights;
    static int bestScore = 0;
    static int cursorRow;
    static int cursorCol2;
    static int resultDelta;
    static int resultCell;
    static boolean soundFlag = false;
    static int inputBits;
    static int menuType;
    static boolean leftArrowHeld = false;
    static boolean rightArrowHeld = false;
    static int letterIndex = 0;
    static final String[] menuItems = new String[32];
    static int labelCount;
    static boolean locked = false;
    static int markedItem = -1;
    static int nameCursor = 0;
    static int nameChar = 0;
    static short[] slotValues = new short[20];
    static int filledCount = 0;
    static int glyphWidth = 0;
    static int slideOffset;
    static int bottomOffset = 108;
    static int panelSize = 216;
    static boolean dialogOpen;

    static boolean handleInput() {
        int keys = Game.keysPressed;
        if ((Game.keysPressed & 0x800000) != 0 && isSoftKeyBound(1, 1)) {
            if (mode != 8 && mode != 10 && mode != 11 && mode != 12) {
                if ((flagBits & 1) != 0 && menuType == 2) {
                    setMenuType(1);
                } else if (mode != 4 && mode != 9) {
                    setMenuType(0);
                } else {
                    filledCount = 0;
                    for (int i = 0; i < 20; i++) {
                        slotValues[i] = 1;
                    }
                    setMenuType(0);
                }
            } else {
                setMenuType(4);
            }
            dialogOpen = false;
            setScreen(0);
            return false;
        }
        if ((inputBits & 1) != 0) {
            if ((keys & 0x10000) != 0) {
                if (markedItem < 0) {
                    markedItem = menuIndex;
                } else {
                    markedItem = -1;
                }
                applySelection();
                return false;
            }
            if ((keys & 0x8000) != 0) {
                menuIndex = (menuIndex + 1) % labelCount;
                if (menuType != 5 && menuType != 7 && menuType != 6 && menuType != 2) {
                    textWidth = wrapText(menuItems[menuIndex + labelCount], 0,
                            menuItems[menuIndex + labelCount].length(), 145, 70, 4, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0) {
                menuIndex = (menuIndex + labelCount - 1) % labelCount;
                if (menuType != 5 && menuType != 7 && menuType != 6 && menuType != 2) {
                    textWidth = wrapText(menuItems[menuIndex + labelCount], 0,
                            menuItems[menuIndex + labelCount].length(), 145, 70, 4, true);
                }
                return false;
            }
            if ((keys & 0x3000) != 0) {
                boolean skipLevelItem = "".length() <= 1;
                int item = menuIndex;
                if (skipLevelItem && menuIndex >= 1) {
                    item++;
                }
                if (menuType == 3) {
                    if (item == 0) {
                        setSoundEnabled(!isSoundEnabled());
                        soundFlag = isSoundEnabled();
                        if (!soundFlag) {
                            playSound(7, 1);
                        } else {
                            controlSound(7, 0, 1);
                        }
                    } else if (!skipLevelItem && item == 1) {
                        if ((keys & 0x1000) != 0) {
                            Game.difficulty = (5 + Game.difficulty - 1) % 5;
                        } else {
                            Game.difficulty = (Game.difficulty + 1) % 5;
                        }
                        Game.applyLevelSetting();
                        setMenuType(3);
                        menuIndex = 1;
                        textWidth = wrapText(menuItems[menuIndex + labelCount], 0,
                                menuItems[menuIndex + labelCount].length(), 145, 70, 4, true);
                    } else if (item == 2) {
                        Game.vibrationMode = Game.vibrationMode == 1 ? 0 : 1;
                    } else if (item == 3) {
                        Game.tipsEnabled = !Game.tipsEnabled;
                    }
                }
                return false;
            }
            if ((keys & 0x400000) != 0) {
                return true;
            }
            return false;
        }
        if (mode == 5) {
            if ((keys & 0x800000) != 0) {
                setSoundEnabled(false);
                clearSoftKeys();
                setMenuType(0);
                setScreen(0);
                return false;
            }
            if ((keys & 0x400000) != 0) {
                setSoundEnabled(true);
                clearSoftKeys();
                setMenuType(0);
                setScreen(0);
                return false;
            }
        } else if (mode == 4) {
            leftArrowHeld = false;
            rightArrowHeld = false;
            if ((keys & 0x10000) != 0) {
                return false;
            }
            if ((keys & 0x2000) != 0) {
                letterIndex++;
                if (letterIndex == "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()) {
                    letterIndex = 0;
                }
                leftArrowHeld = true;
                glyphWidth = measureText("\171\172\173\174\175\176\177\200\201\202\203\204\205\206\207\210\211\212\213\214\215\216".charAt(indexTable[letterIndex]), screenWidth - 2,
                        screenHeight - 14 - getFontHeight(2) - 123, 2, false);
                return false;
            }
            if ((keys & 0x1000) != 0) {
                letterIndex--;
                if (letterIndex == -1) {
                    letterIndex = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - 1;
                }
                rightArrowHeld = true;
                glyphWidth = measureText("\171\172\173\174\175\176\177\200\201\202\203\204\205\206\207\210\211\212\213\214\215\216".charAt(indexTable[letterIndex]), screenWidth - 2,
                        screenHeight - 14 - getFontHeight(2) - 123, 2, false);
                return false;
            }
        } else if (mode == 8) {
            if ((keys & 0x4000) != 0) {
                scrollText(-1);
                return false;
            }
            if ((keys & 0x8000) != 0) {
                scrollText(1);
                return false;
            }
        } else if (mode == 13) {
            if ((keys & 0x8000) != 0) {
                nameChar = (nameChar - 1 + 59) % 59;
            } else if ((keys & 0x4000) != 0) {
                nameChar = (nameChar + 1) % 59;
            } else if ((keys & 0x1000) != 0) {
                nameCursor = (nameCursor - 1 + 3) % 3;
                nameChar = Game.playerName[nameCursor] - 32;
            } else if ((keys & 0x2000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.playerName[nameCursor] - 32;
            } else if ((keys & 0x10000) != 0) {
                nameCursor = (nameCursor + 1) % 3;
                nameChar = Game.playerName[nameCursor] - 32;
            } else if ((keys & 0x400000) != 0) {
                clearSoftKeys();
                Game.storeEntry();
                Game.saveRecords();
                showSoftKeys(1);
                setScreen(9);
                bindSoftKey(1);
                return false;
            }
            Game.playerName[nameCursor] = (char) (32 + nameChar);
        }
        return true;
    }

	private static boolean isBlinkOn(int flags, int rate)
	{
		return ((Game.frameCounter % rate) == rate-1) && (Game.keyState & flags) != 0;
	}
	
     static void setScreen(int s) {
        animTick = 0;
        mode = s;
        Game.overlayActive = true;

        if (mode == 5) {
            measureText(28, screenWidth - 4, bottomY, 2, false);
            clearSoftKeys();
            bindSoftKey(8);
            bindSoftKey(9);
        } else if (mode == 8) {
            measureText(161, screenWidth - 4, screenHeight - 6 - getFontHeight(2) - getBannerHeight(), 4, true);
            textColor = 0xf2f200;
        } else if (mode == 10) {
            measureText(99, screenWidth - 4, screenHeight - getBannerHeight() - 8 - getFontHeight(2) - 123, 4, false);
        } else if (mode == 11) {
            int y = screenHeight - getBannerHeight() - 6 - 61;
            measureText(159, screenWidth - 4, y, 4, false);
            counter = -y;
        } else if (mode == 13) {
            nameChar = 33;
            for (int i = 0; i < 3; i++) {
                Game.playerName[i] = 65;
            }
            clearSoftKeys();
            bindSoftKey(11);
        } else if (mode == 4) {
            buildLetterOrder();
            glyphWidth = measureText("\171\172\173\174\175\176\177\200\201\202\203\204\205\206\207\210\211\212\213\214\215\216".charAt(indexTable[letterIndex]), screenWidth - 2,
                               screenHeight - 14 - getFontHeight(2) - 123, 2, false);
        } else if (mode == 9) {
            bindSoftKey(1);
        } else {
            Game.overlayActive = false;
        }
    }

    private static boolean hasMenuItems() {
        boolean b = false;
        b |= (flagBits & 1) != 0 || mode == 11 || mode == 4 || mode == 9 || mode == 8 || mode == 10;
        return b;
    }

    private static void drawBoard(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (Game.state == 3 || Game.state == 10){
            return;
        }
        
        boolean selIsOccupied;
        int selx, sely, ex, ey;
        int rad, sw;
        long selCell = cellBit(cursorCol2, cursorRow);
        selIsOccupied = hasBits(selCell, blockCell, bitboards);
        sw = selIsOccupied ? (getImageWidth(119)<<1) : (getImageWidth(157));
        rad = sw>>1;
        selx = selIsOccupied ? (((bestCell % 6) * 36) + 36) : ((cursorCol2 * 36) + 18);
        sely = selIsOccupied ? (((bestCell / 6) * 36) + 36) : ((cursorRow * 36) + 18);
        ex = selIsOccupied ? ((resultCell * 36) + 36) : (resultCell * 36 + 18);
        ey = selIsOccupied ? ((resultDelta * 36) + 36) : (resultDelta * 36 + 18);

        selx += originX;
        sely += originY;
        ex += originX;
        ey += originY;

        if (selIsOccupied) {
            drawSpriteDefault(g, 119, selx, sely, Graphics.BOTTOM|Graphics.RIGHT);
            drawSpriteDefault(g, 120, selx, sely, Graphics.BOTTOM|Graphics.LEFT);
            drawSpriteDefault(g, 118, selx, sely, Graphics.TOP|Graphics.RIGHT);
            drawSpriteDefault(g, 121, selx, sely, Graphics.TOP|Graphics.LEFT);
        } else {
            drawSpriteDefault(g, 157, selx, sely, Graphics.HCENTER|Graphics.VCENTER);
        }

        if (cursorRow <= resultDelta && cursorRow >= resultDelta) {
            if (!(cursorCol2 >= resultCell && cursorCol2 <= resultCell)) {
                drawSpriteDefault(g, 115, selx + rad, ey, Graphics.VCENTER|Graphics.LEFT);
                drawSpriteDefault(g, 114, selx - rad, ey, Graphics.VCENTER|Graphics.RIGHT);
            } 
        } else {
            drawSpriteDefault(g, 158, ex, sely - rad, Graphics.HCENTER|Graphics.BOTTOM);
            drawSpriteDefault(g, 159, ex, sely + rad, Graphics.HCENTER|Graphics.TOP);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void paintScreen(Graphics g) {

        if ((flagBits & 1) != 0) {
            drawMenu(g);
            return;
        }

        if (mode == 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawWrappedText(g, 2, bottomY, 2);
        } else 

        if (mode == 9 || mode == 13) {
            drawScores(g);
        } else if (mode == 4) {
            drawSelect(g);
        } else if (mode == 3) {
            if (Game.state == 12 || Game.state == 11) {
            } else {
                drawBoard(g);
            }
        } else if (mode == 8) {
            drawSplash(g);
        } else if (mode == 10) {
            drawTitle(g);
        } else if (mode == 11) {
            drawHud(g);
        }
    }

    private static void drawCard(Graphics g, int which, int x, int y) {
        int img = 37;
        if (which < 8) {
            img = 42;
        } else if (which < 16) {
            img = 39;
        }
        int acx = 0, acy = 0;
        if ((which % 8) > 3) {
            acx = getImageWidth(42) / 2;
        }
        acy = (which % 4) * (getImageHeight(42) / 4);
        g.setClip(x - (getImageWidth(42) / 4), y - (getImageHeight(42) / 8),
                  getImageWidth(42) / 2, getImageHeight(42) / 4);
        drawSpriteDefault(g, img, x - (getImageWidth(42) / 4) - acx,
                   y - (getImageHeight(42) / 8) - acy, Graphics.TOP|Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void buildLetterOrder() {
        int ord = 0;
        for (int i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
            if (flagsTable[i]) {
                indexTable[ord++] = i;
            }
        }
        for (int i = 0; i < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); i++) {
            if (!flagsTable[i]) {
                indexTable[ord++] = i;
            }
        }
    }

    private static void drawSelect(Graphics g) {
        int index = indexTable[letterIndex];
        int ey;
        int hw = getImageWidth(42) / 2;
        int hh = getImageHeight(42) / 4;

        drawBackground(g);

        if (flagsTable[index]) {
            drawCard(g, index, centerX, 85);

            for (int i = 0; i < 16; i += 4) {
                if (markerTable[i + 2] < 0) {
                    markerTable[i + 2] = 10 * (randomInt(2) + 1);
                    markerTable[i + 0] = randomInt(hw) - (hw >> 1);
                    markerTable[i + 1] = randomInt(hh);
                    markerTable[i + 3] = 0;
                } else {
                    markerTable[i + 3] = markerTable[i + 2] / 3;
                    drawMiniIcon(g, centerX + markerTable[i + 0], 40 + markerTable[i + 1], markerTable[i + 3]);
                    markerTable[i + 2]--;
                }
            }
        } else {
            drawSpriteDefault(g, 125, centerX, 40, Graphics.TOP|Graphics.HCENTER);
        }

        drawTrail(g, 1, 9);
        g.setClip(0, 0, screenWidth, screenHeight);

        int ay = 40 + (getImageHeight(125) / 2) - (getImageHeight(181) / 2);

        if (leftArrowHeld) {
            drawSpriteDefault(g, 182, centerX + (screenWidth / 4), ay, Graphics.TOP|Graphics.LEFT);
        } else {
            drawSpriteDefault(g, 91, centerX + (screenWidth / 4), ay, Graphics.TOP|Graphics.LEFT);
        }

        if (rightArrowHeld) {
            drawSpriteDefault(g, 181, centerX - (screenWidth / 4), ay, Graphics.TOP|Graphics.RIGHT);
        } else {
            drawSpriteDefault(g, 90, centerX - (screenWidth / 4), ay, Graphics.TOP|Graphics.RIGHT);
        }

        drawSpriteDefault(g, 174, 0, 0, Graphics.TOP|Graphics.LEFT);
        drawSpriteDefault(g, 175, screenWidth, 0, Graphics.TOP|Graphics.RIGHT);

        ey = screenHeight / 16;

        drawIndexedString(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(index), centerX, ey, 2, 2);

        ey += 115;

        drawWrappedText(g, centerX - (glyphWidth >> 1), ey, 2);

        int score = Game.countUnlocked();
        int lw = measureString(labels2[100], 4);
        int mw;

        if (score > 9) {
            mw = (charWidth((char)('0' + (score / 10)), 4) +
                  charWidth((char)('0' + (score % 10)), 4));
        } else {
            mw = charWidth((char)('0' + score), 4);
        }

        int ox = centerX - ((lw + mw) >> 1);
        int vx = ox + lw + charWidth(' ', 4);
        ey += (screenHeight / 5);

        drawIndexedString(g, 100, ox, ey, 4, 1);
        drawInt(g, score, vx, ey, 4);

        lw = measureString(labels2[101], 4);

        if ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score > 9) {
            mw = (charWidth((char)('0' + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score) / 10), 4) +
                  charWidth((char)('0' + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score) % 10), 4));
        } else {
            mw = charWidth((char)('0' + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score)), 4);
        }

        ox = centerX - ((lw + mw) >> 1);
        vx = ox + lw + charWidth(' ', 4);
        ey += getFontHeight(4);

        drawIndexedString(g, 101, ox, ey, 4, 1);
        drawInt(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score, vx, ey, 4);
    }

    private static void drawBackground(Graphics g) {
        int i = 0;
        while (i < screenHeight) {
            drawSpriteDefault(g, 110, 0, i, Graphics.TOP|Graphics.LEFT);
            i += getImageHeight(110);
        }
    }

    private static void drawResult(Graphics g) {
        if (Game.unlockedCard < 0) {
            return;
        }
        
        drawLeaderboard(g, false);
        
        drawIndexedString(g, 22, centerX, 65, 4, 2);
        drawCard(g, Game.unlockedCard, centerX, 70 + (140 / 2));
        drawIndexedString(g, 23, centerX, 70 + getFontHeight(4), 4, 2);
        drawIndexedString(g, "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".charAt(Game.unlockedCard), centerX, 180, 4, 2);
    }

    private static void drawLeaderboard(Graphics g, boolean pause) {
        clearMarkers();
        
        g.setClip(30, 60, 173, 155);
        drawBackground(g);
        g.setClip(0, 0, screenWidth, 200);
        drawSprites(g,"");
        g.setClip(0, 0, screenWidth, screenHeight);
        
        drawSprites(g,"");
        g.setClip(0, 0, screenWidth, screenHeight);
        if (pause) {
            drawIndexedString(g, 152, centerX, 65, 4, 2);
            drawWrappedText(g, 60, 90, 2);
        }
    }

    private static void drawTransition(Graphics g) {
        int quarth = getFontHeight(2) >> 1;
        int sp = 0;
        int sl = originY+bottomOffset-quarth;

        if (Game.transitionPhase == 0) {
            return;
        }

        if (Game.transitionPhase == 1) { // sliding in
            int y2 = 0;
            int slide = animFrame * 4;

            g.setColor(0xfe);
            if (244 - slide > 27 + slide) {
                g.fillRect(11, 27, 218, slide);
                g.fillRect(11, 244 - slide, 218, slide);
                g.setClip(originX, originY, panelSize, panelSize);
                drawSpriteDefault(g, 148, centerX, 244 - slide, Graphics.TOP|Graphics.RIGHT);
                drawSpriteDefault(g, 148, centerX, 244 - slide, Graphics.TOP|Graphics.LEFT);
                drawSpriteDefault(g, 149, centerX, 27 + slide, Graphics.BOTTOM|Graphics.RIGHT);
                drawSpriteDefault(g, 149, centerX, 27 + slide, Graphics.BOTTOM|Graphics.LEFT);
            } else {
                g.fillRect(11, 27, 218, 218);
                drawSpriteDefault(g, 148, centerX, originY+bottomOffset, Graphics.TOP|Graphics.RIGHT);
                drawSpriteDefault(g, 148, centerX, originY+bottomOffset, Graphics.TOP|Graphics.LEFT);
                drawSpriteDefault(g, 149, centerX, originY+bottomOffset, Graphics.BOTTOM|Graphics.RIGHT);
                drawSpriteDefault(g, 149, centerX, originY+bottomOffset, Graphics.BOTTOM|Graphics.LEFT);
                sp = 1;
            }
            g.setClip(0, 0, screenWidth, screenHeight);

            if (!Game.quickMode)
                drawLabelBox(g, 11, sl);

            int snd = isSoundEnabled() ? 80 : 20;

            if (!Game.quickMode && animFrame >= (snd)) {
                playSound(0, 0);
                Game.transitionPhase = 3;
                animFrame = 0;
            } else if (Game.quickMode && sp != 0) {
                Game.transitionPhase = 4;
                animFrame = 0;
            }
        } else

        if (Game.transitionPhase == 3) { // displaying score
            g.setColor(0xfe);
            g.fillRect(11, 27, 218, 218);
            slideOffset = animFrame;

            drawBurst(g);

            drawSpriteDefault(g, 148, centerX, originY+bottomOffset, Graphics.TOP|Graphics.RIGHT);
            drawSpriteDefault(g, 148, centerX, originY+bottomOffset, Graphics.TOP|Graphics.LEFT);
            drawSpriteDefault(g, 149, centerX, originY+bottomOffset, Graphics.BOTTOM|Graphics.RIGHT);
            drawSpriteDefault(g, 149, centerX, originY+bottomOffset, Graphics.BOTTOM|Graphics.LEFT);

            drawLabelBox(g, 17, sl-quarth);
            g.setColor(0xffff00);

            drawInt(g, Game.points, centerX - (numberWidth(Game.points, 2) >> 1), sl + quarth, 2);

            if (progress == -1 && animFrame == 55) {
                animFrame = 0;
                Game.transitionPhase = 4;
            }
        } else

        if (Game.transitionPhase == 4) {
            g.setColor(0xfe);
            g.fillRect(11, 27, 218, 218);

            slideOffset -= animFrame;
            drawBurst(g);
            drawSpriteDefault(g, 148, centerX, originY+bottomOffset, Graphics.TOP|Graphics.RIGHT);
            drawSpriteDefault(g, 148, centerX, originY+bottomOffset, Graphics.TOP|Graphics.LEFT);
            drawSpriteDefault(g, 149, centerX, originY+bottomOffset, Graphics.BOTTOM|Graphics.RIGHT);
            drawSpriteDefault(g, 149, centerX, originY+bottomOffset, Graphics.BOTTOM|Graphics.LEFT);
            drawLabelBox(g, 18, sl);

            if (animFrame == 20) {
                animFrame = 0;
                Game.transitionPhase = 5;
            }
        } else

        if (Game.transitionPhase == 8) {
            drawLabelBox(g, 13, sl);
        } else
        
        if (Game.transitionPhase == 7) {

            if (difficulty > 0) {
                int yb = 120+getFontHeight(2)*2/2;
                drawLabelBox(g, -1, 0);
                int xb = centerX;
                drawIndexedString(g, 14,xb,120,2,2);
                drawIndexedString(g, 15, xb, yb, 2, 2);

                xb += (measureString(labels2[15], 2) >> 1) + charWidth(' ', 2);
                drawInt(g, difficulty - 1, xb, yb, 2);
               
            } else {
                drawLabelBox(g, 16, sl);
                if (!locked) {
                    locked = true;
                    playSound(6, 0);
                }
            }
        } else

        if (Game.transitionPhase == 5) { // sliding out
            int y2 = 0;
            int slide = animFrame * 4;
            g.setColor(0xfe);
            g.setClip(originX, originY, panelSize, panelSize);
            g.fillRect(11, 27, 218, 110 - slide);
            g.fillRect(11, originY+bottomOffset + slide, 218, 110);
            drawSpriteDefault(g, 148, centerX, originY+bottomOffset + slide, Graphics.TOP|Graphics.RIGHT);
            drawSpriteDefault(g, 148, centerX, originY+bottomOffset + slide, Graphics.TOP|Graphics.LEFT);
            drawSpriteDefault(g, 149, centerX, originY+bottomOffset - slide, Graphics.BOTTOM|Graphics.RIGHT);
            drawSpriteDefault(g, 149, centerX, originY+bottomOffset - slide, Graphics.BOTTOM|Graphics.LEFT);

            g.setClip(0, 0, screenWidth, screenHeight);

            if (animFrame == 28) {
                animFrame = 0;
                Game.setState(4);
                setScreen(1);
            }
        } else

        if (Game.transitionPhase == 10) {
            drawLabelBox(g, 12, sl);
        }

        animFrame++;
    }

    private static void drawBurst(Graphics g) {
        if (Game.quickMode)
            return;
        
        int hi = originY+(panelSize>>1) - getImageHeight(180);
        int lo = originY+(panelSize>>1) - slideOffset - 10;
        int left = originX+(panelSize>>1);
        int fr = getImageHeight(180)>>1;
        if (lo > bottomY-fr || hi > bottomY-fr) 
            return;

        if (lo <= hi) {
            lo = hi;
        }

        drawCharacterCell(g, left, lo, 6, 1, 2, false);
    }
    // ---- from PC.5 ----

	static boolean hidden = false;
	static boolean interrupted = false;

	static int keyStates;
	static int keysPressed;
	static int keysReleased;

	static final int[] shifts = {8, 0, 16};
	static final int[] bitMasks = {0, 1, 2, 4};
	static int[] glyphHeights;
	static int[] fontColors;
	static final int[] boxY = new int[30];
	static final int[] boxKind = new int[30];

	static boolean busy = false;

	static boolean hintEnabled = true;

	static boolean hasBackdrop = false;
	static int pendingScreen = -1;
	static int savedFrame = 0;
	static int lastScreen = -1;

	static String codeSequence = null;
	static int fadeSteps = 10;
	static boolean stateChanged;

	private static void drawLabelBox(Graphics graphics, int strIdx, int strIndex2) {
		int textWidth = screenWidth;
		int textWidth2;
		if (strIdx != -1) {
			textWidth2 = substringWidth(labels2[strIdx], 0, labels2[strIdx].length(), 2);
		} else {
			textWidth2 = 100;
		}
		int imgWidth = getImageWidth(163);
		int imgHeight = getImageHeight(163);
		int y = originY + bottomOffset - (imgHeight >> 1);
		int x_offset = imgWidth / 2;
		int p1x = centerX - textWidth2 / 2 - textWidth / 20 - x_offset;
		int p2x = centerX + textWidth2 / 2 + textWidth / 20;

		int startX = p1x + x_offset;
		int startY = y;
		int endX = p2x;
		int extendLen = 1 + endX - startX;

		int x = startX;
		graphics.setClip(startX, startY, extendLen, imgHeight);
		for (; x < startX + extendLen; x += getImageWidth(9)) {
			drawSpriteDefault(graphics, 9, x, startY, 20);
		}

		graphics.setClip(p1x, y, x_offset, imgHeight);
		drawSpriteDefault(graphics, 163, p1x, y, 20);

		graphics.setClip(p2x, y, x_offset, imgHeight);
		drawSpriteDefault(graphics, 163, p2x - x_offset, y, 20);

		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (strIdx != -1) {
			drawIndexedString(graphics, strIdx, centerX, strIndex2, 2, 2);
		}
	}

	static void setMenuType(int type) {
		Game.menuOpen = true;
		lastScreen = -1;
		if (!hasBackdrop) {
			hasBackdrop = true;
			controlSound(7, 0, 1);
		}
		System.currentTimeMillis();
		clearSoftKeys();
		menuType = type;
		String labelKeys = null;
		if (menuType == 0) {
			labelKeys = " \035\036\037!\"#";
			codeSequence = "FGHIJKL";
		} else if (menuType == 1) {
			labelKeys = "$%&'";
			codeSequence = "VWXY";
			bindSoftKey(1);
		} else if (menuType == 4) {
			labelKeys = "Z[\\]";
			codeSequence = "QRST";
			bindSoftKey(1);
		} else if (menuType == 3) {
			labelKeys = "8;?BE";
			codeSequence = "MNOPU";
			bindSoftKey(1);
		} else if ((menuType == 5) || (menuType == 6) || (menuType == 7)) {
			labelKeys = "*+";
		} else if (menuType == 2) {
			labelKeys = "()";
			bindSoftKey(1);
		}
		labelCount = labelKeys.length();
		int[] skips = new int[] {-1, -1};
		if (menuType == 0) {
			if (Game.mode < 1) {
				skips[0] = 0;
				--labelCount;
			}
		} else if ((menuType == 3) && "".length() <= 1) {
			skips[0] = 1;
			--labelCount;
		}
		// entries at or after a skipped position read their keys shifted by one
		int shift = 0;
		for (int i = 0; i < labelCount; ++i) {
			if ((skips[1] >= 0) && (i + 1 >= skips[1])) {
				shift = 2;
			} else if ((skips[0] >= 0) && (i >= skips[0])) {
				shift = 1;
			}
			menuItems[i] = labels2[labelKeys.charAt(i + shift)];
			menuItems[i + labelCount] = labels2[codeSequence.charAt(i + shift)];
		}
		getFontHeight(2);
		inputBits |= 0x1;
		menuIndex = 0;
		flagBits |= 0x1;
		if ((menuType != 5) && (menuType != 7) && (menuType != 6)
				&& (menuType != 2)) {
			textWidth = wrapText(menuItems[menuIndex
					+ labelCount], 0, menuItems[menuIndex + labelCount]
					.length(), 0x91, 70, 4, true);
		}
	}

	private static void clearFlags(int bits) {
		flagBits &= ~bits;
		inputBits = flagBits;
	}

	private static void setFlags(int bits) {
		flagBits |= bits;
	}

	private static void applySelection() {
		int count = 1;
		switch (menuType) {
		case 0:
			if (menuItems[menuIndex] == labels2[29]) {
				if (Game.mode > 0 && !Game.gameSaved) {
					Game.saveGame();
				}
				setMenuType(1);
				count = 0;
			} else if (menuItems[menuIndex] == labels2[34]) {
				setMenuType(4);
				count = 0;
			} else if (menuItems[menuIndex] == labels2[31]) {
				clearSoftKeys();
				Game.loadScores();
				setScreen(9);
				bindSoftKey(1);
				frameCounter = 0;
				for (int i = 0; i < 20; ++i) {
					columnHeights2[i] = 1;
				}
				count = 1;
			} else if (menuItems[menuIndex] == labels2[33]) {
				setMenuType(3);
				count = 0;
			} else if (menuItems[menuIndex] == labels2[30]) {
				clearSoftKeys();
				setScreen(4);
				bindSoftKey(1);
				frameCounter = 0;
				for (int i = 0; i < 20; ++i) {
					columnHeights2[i] = 1;
				}
				count = 1;
			} else if (menuItems[menuIndex] == labels2[35]) {
				setMenuType(5);
				count = 0;
			} else if (menuItems[menuIndex] == labels2[69]) {
				setMenuType(7);
				count = 0;
			} else if (menuItems[menuIndex] == labels2[32]) {
				resumeGame();
				count = 1;
			} else {
				count = 0;
			}
			break;
		case 1: {
			int level;
			if (menuItems[menuIndex] == labels2[36]) {
				level = 1;
				hintEnabled = true;
			} else if (menuItems[menuIndex] == labels2[37]) {
				level = 2;
			} else if (menuItems[menuIndex] == labels2[38]) {
				level = 3;
				hintEnabled = true;
			} else {
				level = 4;
				hintEnabled = true;
			}
			boolean flag = false;
			if (level != 2) {
				String str = "g1";
				if (level == 3) {
					str = "g3";
				} else if (level == 4) {
					str = "g4";
				}
				flag = recordExists(str);
			}
			if (!flag) {
				if (level != 2 && !Game.tutorialDone) {
					Game.nextMode = level;
					Game.beginLoading(false);
				} else {
					Game.nextMode = 0;
					enterState(level);
				}
				count = 1;
			} else {
				Game.savedMode = level;
				setMenuType(2);
				count = 0;
			}
			break;
		}
		case 2:
			if (menuItems[menuIndex] == labels2[40]) {
				Game.pendingHint = -1;
				Game.mode = Game.savedMode;
				pendingScreen = 0;
				Game.savedState = 4;
				Game.savedSubState = 0;
				savedFrame = 0;
				Game.newGame();
				resumeGame();
				count = 1;
			} else {
				setMenuType(6);
				count = 0;
			}
			break;
		case 3:
			if (menuItems[menuIndex] == labels2[69]) {
				setMenuType(7);
			}
			count = 0;
			break;
		case 4:
			if (menuItems[menuIndex] == labels2[91]) {
				count = 1;
				setScreen(8);
			} else if (menuItems[menuIndex] == labels2[93]) {
				count = 1;
				setScreen(10);
			} else if (menuItems[menuIndex] == labels2[90]) {
				if (Game.mode > 0) {
					Game.saveGame();
				}
				if (Game.savedMode == 0 || Game.mode == 0) {
					Game.resetPending = true;
				}
				Game.leavingGame = true;
				Game.beginLoading(false);
				count = 1;
			} else {
				setScreen(11);
				count = 1;
			}
			break;
		case 6:
			if (menuItems[menuIndex] == labels2[42]) {
				if (Game.savedMode != 2 && !Game.tutorialDone) {
					Game.nextMode = Game.savedMode;
					Game.beginLoading(false);
				} else {
					enterState(Game.savedMode);
				}
				count = 1;
			} else if (menuItems[menuIndex] == labels2[43]) {
				setMenuType(2);
				count = 0;
			}
			break;
		case 5:
			if (menuItems[menuIndex] == labels2[42]) {
				Game.instance.destroyApp(true);
			} else if (menuItems[menuIndex] == labels2[43]) {
				setMenuType(0);
				count = 0;
			}
			break;
		case 7:
			if (menuItems[menuIndex] == labels2[42]) {
				Game.hintStart = Game.hintMove = Game.hintMatch = (Game.hintCombo = Game.hintTimed = Game.hintBonus = true);
				Game.hintCount = 0;
				Game.pendingHint = -1;
				Game.activeHint = -1;
				Game.pendingHint = -1;
				Game.tutorialDone = false;
				setMenuType(3);
				count = 0;
			} else if (menuItems[menuIndex] == labels2[43]) {
				setMenuType(3);
				count = 0;
			}
			break;
		}

		if (count != 0) {
			clearFlags(0x1);
		}
	}

	private static void resumeGame() {
		Game.menuOpen = false;
		clearMarkers();
		if (Game.mode != 2) {
			hasBackdrop = false;
			playSound(7, 1);
		} else if (!hasBackdrop) {
			hasBackdrop = true;
			controlSound(7, 0, 1);
		}
		if (Game.mode >= 1) {
			setScreen(pendingScreen);
			Game.setState(Game.savedState);
			Game.subState = Game.savedSubState;
			animFrame = savedFrame;
			if (Game.state <= 1) {
				Game.setState(4);
			}
			if (Game.state == 12) {
				Game.activeHint = -1;
				Game.state = Game.previousState;
				Game.resumeState();
			}
			clearSoftKeys();
			bindSoftKey(0);
			if (Game.mode == 2) {
				if (isCleared(Game.level, Game.stage)) {
					if (Game.state != 3) {
						measureText(0xAE, 212, getFontHeight(4) * 2, 4,
								false);
					} else {
						measureText(0xAC, 212, getFontHeight(4) * 2, 4,
								false);
					}
				}
				Game.recordPending = false;
				bindSoftKey(7);
			} else {
				if (foundFlag <= 0 && !trySolve(bitboards)) {
					Game.setState(10);
				}
				bindSoftKey(2);
			}
			stateChanged = true;
		}
	}

	static void enterState(int level) {
		Game.gameSaved = false;
		busy = false;
		Game.mode = level;
		newGame(level);
		clearSoftKeys();
		bindSoftKey(0);
		if (level == 2) {
			if (Game.hintTimed) {
				Game.showHint(6);
			}
			bindSoftKey(3);
		} else {
			bindSoftKey(2);
			if (hasBackdrop) {
				hasBackdrop = false;
				playSound(7, 1);
			}
		}
		Game.menuOpen = false;
		stateChanged = true;
		setScreen(1);
	}

	private static void drawMenu(Graphics graphics) {
		boolean flag = true;
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		frameCounter++;
		drawTrail(graphics, 10, 0x14);
		graphics.fillRect(0x1c, 0x2a, 0xb8, 0xdc);
		drawSprites(graphics, "");
		int imgWidth = getImageWidth(173);
		drawSpriteDefault(graphics, 173, (screenWidth - imgWidth) / 2, 0, 20);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int lineHeight = getFontHeight(2);
		int startY = centerX;
		int logoHeight;
		int y = logoHeight = getImageHeight(173);
		if (menuType == 3) {
			drawMenuButtons(graphics);
		} else {
			y -= 3;
			if (menuType == 5) {
				drawIndexedString(graphics, 24, startY, y, 2, 2);
				y += 2 * lineHeight;
				flag = false;
				int t = bottomY + (bottomY >> 2);
				drawCharacterCell(graphics, centerX + 50, t, 7, 2, 0, true);
				drawCharacterCell(graphics, centerX, t, 6, 0, 0, true);
				drawCharacterCell(graphics, centerX - 50, t, 4, 1, 0, true);
			}
			if (menuType == 7) {
				measureText(0x1a, 0x8a, 0x6e, 2, false);
				drawWrappedText(graphics, startY - 69, logoHeight + 2, 2);
				y += 4 * lineHeight;
				flag = false;
			}
			if (menuType == 6) {
				measureText(0x19, 0x8a, 0x6e, 2, false);
				drawWrappedText(graphics, startY - 69, logoHeight + 2, 2);
				y += 4 * lineHeight;
				flag = false;
			} else if (menuType == 2) {
				y += 2 * lineHeight;
				flag = false;
			}
			for (int i = 0; i < labelCount; ++i) {
				if (i == menuIndex) {
					int iconSize = getImageWidth(63);
					int iconY = y + (lineHeight - iconSize) / 2;
					int labelWidth = measureString(menuItems[i], 2);
					int x = startY - labelWidth / 2 - iconSize - iconSize / 2;
					graphics.setClip(x, iconY, iconSize, iconSize);
					// the cursor icon bounces: frames 2..4 then back down
					int frame;
					int offset;
					if ((frame = 2 + animTick / 3 % 5) < 5) {
						offset = frame * iconSize;
					} else {
						offset = (10 - frame - 1) * iconSize;
					}
					int dx = "\077\100\101\102\103".charAt(2);
					drawSpriteDefault(graphics, dx, x, iconY - offset, 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					x = x + (labelWidth + 2 * iconSize);
					graphics.setClip(x, iconY, iconSize, iconSize);
					dx = "\077\100\101\102\103".charAt(2);
					drawSpriteDefault(graphics, dx, x, iconY - offset, 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
				}
				drawAlignedString(graphics, menuItems[i], 0, menuItems[i].length(),
						startY, y, 2, 2);
				y += lineHeight;
			}
			if (flag) {
				if ((menuType != 1) && (menuType != 4)) {
					drawWrappedText(graphics, centerX - (textWidth >> 1), 0xc3, 2);
				} else {
					drawWrappedText(graphics, centerX - (textWidth >> 1), 0xb4, 2);
				}
			}
		}
		drawTrail(graphics, 1, 9);
	}

	private static void drawMenuButtons(Graphics graphics) {
		int lineHeight = getFontHeight(2);
		int startY = centerX;
		int y = getImageHeight(173) - 3;
		for (int i = 0; i < labelCount; ++i) {
			if (i == menuIndex) {
				int iconSize = getImageWidth(63);
				int iconY = y + (lineHeight - iconSize) / 2;
				int labelWidth = measureString(menuItems[i], 2);
				int x = startY - labelWidth / 2 - iconSize - iconSize / 2;
				graphics.setClip(x, iconY, iconSize, iconSize);
				int frame;
				int offset;
				if ((frame = 2 + animTick / 3 % 5) < 5) {
					offset = frame * iconSize;
				} else {
					offset = (10 - frame - 1) * getImageWidth(63);
				}
				int dx = "\077\100\101\102\103".charAt(2);
				drawSpriteDefault(graphics, dx, x, iconY - offset, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				x = x + (labelWidth + 2 * iconSize);
				graphics.setClip(x, iconY, iconSize, iconSize);
				dx = "\077\100\101\102\103".charAt(2);
				drawSpriteDefault(graphics, dx, x, iconY - offset, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
			}
			drawAlignedString(graphics, menuItems[i], 0, menuItems[i].length(),
					startY, y, 2, 2);
			y += lineHeight;
			if (i == menuIndex) {
				// current value of the selected option, framed by arrows
				String value = null;
				if (menuItems[i] == labels2[56]) {
					value = labels2[isSoundEnabled() ? 57 : 58];
				} else if (menuItems[i] == labels2[59]) {
					value = labels2["<<=>>".charAt(Game.difficulty)];
				} else if (menuItems[i] == labels2[63]) {
					value = labels2[(Game.vibrationMode == 0) ? 64 : 65];
				} else if (menuItems[i] == labels2[66]) {
					value = labels2[!Game.tipsEnabled ? 'D' : 'C'];
				}
				if (value != null) {
					graphics.setColor(0xFFFFFF);
					drawAlignedString(graphics, value, 0, value.length(), startY, y, 5, 2);
					int txtW = measureString(value, 5);
					int tick = (animTick / 2) % 3;
					for (int j = 4; j >= 0; --j) {
						int x = startY - txtW / 2 - tick - 9 + j;
						int lineY = y + (lineHeight - j) / 2;
						graphics.drawLine(x, lineY, x, lineY + j);
						x = startY + txtW / 2 + tick + 9 - j;
						graphics.drawLine(x, lineY, x, lineY + j);
					}
					y += getFontHeight(5);
				}
			}
		}
		drawWrappedText(graphics, centerX - (textWidth >> 1), 0xbe, 2);
	}

	private static void drawSplash(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		drawIndexedString(graphics, 97, centerX, 2, 2, 2);
		drawWrappedText(graphics, 2, 4 + getFontHeight(2), 1);
	}

	private static void drawTitle(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int i = (screenWidth - 0xf0) / 2;
		drawCell(graphics, i + 0, 0x2d, 3);
		drawCell(graphics, i + 0x9f, 0x13, 9);
		drawCell(graphics, i + 0x19, 0x18, 2);
		drawCell(graphics, i + 0xb8, 0x2c, 7);
		drawCell(graphics, i + 0x56, 0x02, 8);
		drawCell(graphics, i + 0x8c, 0x2f, 6);
		drawCell(graphics, i + 0x3c, 0x38, 1);
		drawCell(graphics, i + 0x5d, 0x36, 0);
		int y = getFontHeight(2);
		int x = 0x99 - 2 * y;
		int txtW = charWidth('v', 5);
		int labelWidth = measureString(labels2[98], 2);
		drawIndexedString(graphics, 98, (screenWidth - labelWidth) / 2, x, 2, 1);
		graphics.setColor(0xFFFF00);
		drawAlignedString(graphics, "v", 0, "v".length(), 1, 0, 5, 1);
		drawAlignedString(graphics, Game.version, 0, Game.version.length(), 1 + (txtW + 1), 0, 5,
				1);
		drawWrappedText(graphics, 2, 6 + y + 0x7b - 2 * y + 30, 2);
	}

	private static void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int i = (screenWidth - 0xf0) / 2;
		graphics.setClip(0, 0x41, screenWidth, screenHeight
				- 0x41 - getBannerHeight());
		drawWrappedText(graphics, 2, 0x41 - counter, 2);
		drawCell(graphics, i + 0, 0x2d, 3);
		drawCell(graphics, i + 0x9f, 0x13, 9);
		drawCell(graphics, i + 0x19, 0x18, 2);
		drawCell(graphics, i + 0xb8, 0x2c, 7);
		drawCell(graphics, i + 0x56, 0x02, 8);
		drawCell(graphics, i + 0x8c, 0x2f, 6);
		drawCell(graphics, i + 0x3c, 0x38, 1);
		drawCell(graphics, i + 0x5d, 0x36, 0);
	}

	private static void drawScores(Graphics graphics) {
		int lineHeight = getFontHeight(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		int spaceWidth = charWidth(' ', 0);
		drawBackground(graphics);
		drawTrail(graphics, 1, 9);
		drawSpriteDefault(graphics, 174, 0, 0, 20);
		drawSpriteDefault(graphics, 175, screenWidth, 0, 24);
		drawIndexedString(graphics, 94, centerX, 0x10, 0, 2);
		int y = 34;
		if (mode == 9) {
			// rows slide in one after another, 5 ticks apart
			int n = screenWidth2 / 2;
			int delay = 0;
			int x2 = measureSubstring(Game.highScoreNames, 0, 3, 0) + spaceWidth;
			for (int k = Game.highScores.length - 1; k >= 0; --k) {
				int i = 0;
				int j;
				if ((j = animTick - delay) > 0) {
					if (j < fadeSteps) {
						i = n - n / fadeSteps * j;
					}
					y += lineHeight;
					drawInt(graphics, Game.highScores[k], centerX + 30 + i, y, 0);
					drawChars(graphics, Game.highScoreNames, k * 3, 3, centerX - 30
							- x2 - i, y, 0);
					delay += 5;
				}
			}
		} else if (mode == 13) {
			y = y + lineHeight;
			drawIndexedString(graphics, 96, centerX, y, 0, 2);
			y += lineHeight + lineHeight;
			int x2 = measureSubstring(Game.highScoreNames, 0, 3, 0) + spaceWidth;
			int startX = centerX - x2 + measureSubstring(Game.highScoreNames, 0,
					nameCursor, 0);
			drawInt(graphics, Game.highScores[0], centerX, y, 0);
			drawChars(graphics, Game.highScoreNames, 0, 3, centerX - x2, y, 0);
			int width = getImageWidth(24) >> 1;
			graphics.setClip(startX, y - getImageHeight(24),
					width, getImageHeight(24));
			drawSpriteDefault(graphics, 24, startX - width, y
					- getImageHeight(24), 20);
			graphics.setClip(startX, y + lineHeight, width,
					getImageHeight(24));
			drawSpriteDefault(graphics, 24, startX, y + lineHeight, 20);
		}
	}

	static boolean markVisited(int i) {
		boolean flag;
		if (!(flag = flagsTable[i])) {
			Game.visitedMask |= (1 << i);
			for (int k = 0; k < boxX.length; k++) {
				boxActive[k] = -1;
			}
			flagsTable[i] = true;
		}
		return flag == false;
	}
    // ---- from PC.6 ----

    static String[] labels = new String[175];
    static Font font = Font.getDefaultFont();

    // Slot indices into bitboards


    static final int[] effectX = new int[30];
    static final int[] effectY = new int[30];
    static int cursorRow2;
    static int targetRow = -1;
    static int downTarget = -1;
    static int dragX;
    static int colShift;
    static int pulsePhaseY;
    static boolean finished;
    static int inputMode = 1;
    static int bobPhase = 0;

    static final int[] innerColors = new int[] { 0xff4040, 0x40ff40, 0x4040ff, 0xffff40, 0xc040ff, 0xffa040, 0x40ffff, 0xffffff };
    static final int[] outerColors = new int[] { 0x800000, 0x008000, 0x000080, 0x808000, 0x600080, 0x805000, 0x008080, 0x808080 };
    static final int[] progressColors = new int[] { 0x00ff00, 0x20ff20, 0x40ff40, 0x60ff60, 0x80ff80, 0x60ff60, 0x40ff40, 0x20ff20 };

    static final int[] dotStates = new int[40];
    static final int[] dotPositions = new int[40];

    static final String[] hintTexts = new String[] { "", "", "", "" };
    static final String[] statusTexts = new String[] { "", "", "", "" };

    static int stateLimit = 0;
    static int shiftOffset = 0;
    static int scrollFrame = 7;
    static final int[] cellOffsets = new int[36];

    public static int rowY = PuzzleCanvas.boardTop + PuzzleCanvas.panelSize + 35;
    static int tick = 0;

    private static void drawLevelCell(Graphics g, int centerXPos, int top, int cellSize, int levelIndex, int selected) {
        int cellStep = cellSize + 1;
        int dataBase = lastIndex * 3;
        int boxSize = 6 * (cellSize + 1);
        int offset = selected * 50;
        String levelData = messages[levelIndex];
        int shakeX = 0;
        int shakeY = 0;
        int left = centerXPos - (boxSize >> 1) - 4 - 1;
        int right = centerXPos + (boxSize >> 1) - 4 + 1;
        int pieceSize = (cellSize << 1) + 1;
        int centerY = top + (boxSize >> 1);

        g.setColor(0xF21813);
        g.fillRect(left, top, boxSize + 2 + 2, boxSize + 2 + 1);

        top += 2;

        g.setColor(0);
        g.fillRect(left + 2, top, boxSize + 1, boxSize);
        g.setClip(0, 0, screenWidth, screenHeight);

        // A 2x2 piece anchored at marker is drawn once at double size; -1 means none
        short marker = (short) levelData.charAt(offset + levelDataOffset) != -1
                ? (short) levelData.charAt(offset + levelDataOffset + 1) : (short) -1;

        for (int layer = 0; layer < lastIndex; ++layer) {
            int base = layer * 3 + dataBase + offset;
            long mask = levelData.charAt(base) | (long) levelData.charAt(base + 1) << 16
                    | (long) levelData.charAt(base + 2) << 32;
            int innerColor = innerColors[layer];
            int outerColor = outerColors[layer];

            for (int idx = 0; idx < 36; ++idx) {
                int cellX = left + 2 + 1 + idx % 6 * cellStep;
                int cellY = top + idx / 6 * cellStep;

                boolean useMarker = marker != -1
                        && (idx == marker + 1 || idx == marker + 6 || idx == marker + 6 + 1);
                if (idx == marker && (mask & 1L << idx) != 0L) {
                    g.setColor(outerColor);
                    g.fillRect(cellX, cellY, pieceSize, pieceSize);
                    g.setColor(innerColor);
                    g.fillRect(cellX + 2, cellY, pieceSize - 3, pieceSize);
                    g.fillRect(cellX, cellY + 2, pieceSize, pieceSize - 3);
                } else if (!useMarker && (mask & 1L << idx) != 0L) {
                    g.setColor(outerColor);
                    g.fillRect(cellX, cellY, cellSize, cellSize);
                    g.setColor(innerColor);
                    g.fillRect(cellX + 1, cellY, cellSize - 2, cellSize);
                    g.fillRect(cellX, cellY + 1, cellSize, cellSize - 2);
                }
            }
        }

        if (isCleared(levelIndex, selected) && (Game.selectorActive || Game.selectorIndex != selected)) {
            drawSpriteDefault(g, 15, centerXPos, top + (boxSize >> 1), 3);
        }

        if (selected != Game.selectorIndex || !Game.selectorActive) {
            g.setClip(0, 0, screenWidth, screenHeight);
            return;
        }

        if (tick == 1) {
            shakeX = getImageWidth(170) >> 1;
            shakeY = getImageWidth(12) >> 1;
            tick = 0;
        } else {
            ++tick;
        }

        if (selected != 0) {
            int arrowW = getImageWidth(170);
            int arrowH = getImageHeight(170);
            int halfW = arrowW >> 1;
            int clipX = left - halfW;
            int clipY = centerY - (arrowH >> 1);
            g.setClip(clipX, clipY, halfW, getImageHeight(170));
            drawSpriteDefault(g, 170, clipX - shakeX, clipY, 20);
        }

        if (selected != messageScale - 1) {
            int arrowW = getImageWidth(169);
            int arrowH = getImageHeight(169);
            int halfW = arrowW >> 1;
            int clipX = right;
            int clipY = centerY - (arrowH >> 1);
            g.setClip(clipX, clipY, halfW, getImageHeight(169));
            drawSpriteDefault(g, 169, clipX - shakeX, clipY, 20);
        }

        if (isLevelComplete(levelIndex) && levelIndex != selectedIndex) {
            int arrowW = getImageWidth(12);
            int arrowH = getImageHeight(12);
            int halfW = arrowW >> 1;
            int clipX = left + (right - left >> 1) - (halfW >> 1) + 1;
            int clipY = top - arrowH;
            g.setClip(clipX, clipY, halfW, arrowH);
            drawSpriteDefault(g, 12, clipX - shakeY, clipY, 20);
        }

        if (levelIndex != 0) {
            int arrowW = getImageWidth(11);
            int arrowH = getImageHeight(11);
            int halfW = arrowW >> 1;
            int clipX = left + (right - left >> 1) - (halfW >> 1) + 1;
            int clipY = top + boxSize;
            g.setClip(clipX, clipY, halfW, arrowH);
            drawSpriteDefault(g, 11, clipX - shakeY, clipY, 20);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawStatusBar(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (Game.mode != 2) {
            drawSpriteDefault(g, (int) "\260\261\262\263".charAt(stateLimit), 0, 296, 20);
        } else {
            drawSpriteDefault(g, (int) "\260\261\262\263".charAt(stateLimit), 0, 296, 20);
            drawSpriteDefault(g, (int) "\260\261\262\263".charAt(stateLimit), 0, 296, 20);
        }

        if (Game.mode == 2) {
            drawSprites(g, statusTexts[stateLimit]);
            drawSprites(g, "");
            for (int layer = 0; layer < messageScale; ++layer) {
                if (Game.selectorIndex != layer) {
                    drawLevelCell(g, 40 + 40 * layer, rowY, 3, Game.level, layer);
                }
            }
            drawLevelCell(g, 40 + 40 * Game.selectorIndex, rowY, 5, Game.level, Game.selectorIndex);
        } else if (Game.mode == 4) {
            int rotateOffset = countSteps() / 10 % 4;
            drawSpriteDefault(g, (int) "\260\261\262\263".charAt(rotateOffset), 0, 296, 20);
            drawSprites(g, hintTexts[rotateOffset]);
            drawSprites(g, "");
        } else {
            drawSprites(g, hintTexts[stateLimit]);
            drawSprites(g, "");
            drawInfo(g);
        }

        if (dotStates[0] != -1) {
            drawEffects(g);
        }

        if (Game.showProgress || Game.mode == 4 || Game.showProgress || Game.mode == 1 || Game.mode == 3
                || Game.state == 10) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (Game.showProgress || Game.level > 0) {
                int bonusPercent;
                if (Game.mode != 4) {
                    bonusPercent = progress * 100 / capacity;
                } else {
                    // Each bonus level needs 10 more points than the one before
                    int total = 0;
                    int levelIndex = 0;
                    for (; total <= bonusTotal; total += 200 + 10 * levelIndex) {
                        levelIndex++;
                    }
                    int prevTotal = total - (200 + 10 * levelIndex);
                    levelIndex--;
                    bonusPercent = (bonusTotal - prevTotal) * 100 / (200 + levelIndex * 10);
                }

                if (bonusPercent > 100) {
                    bonusPercent = 100;
                }

                g.setColor(progressColors[scrollFrame]);
                int bonusWidth = 187 * bonusPercent / 100;
                g.fillRect(36, 274, bonusWidth - 1, 7);
                g.drawLine(36 + bonusWidth - 1, 275, 36 + bonusWidth - 1, 279);
            }

            int frameOffset = scrollFrame * 22;
            g.clipRect(13, 266, 23, 22);
            drawSpriteDefault(g, 21, 13, 266 - frameOffset, 20);

            if (Game.frameCounter % 2 == 0) {
                --scrollFrame;
            }
            if (scrollFrame < 0) {
                scrollFrame = 7;
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawSlideHints(Graphics g) {
        int boardW = screenWidth;
        int boardH = screenHeight;

        g.setColor(0);
        g.fillRect(0, 0, boardW, boardH);

        if (aborted || Game.selectorActive) {
            return;
        }

        int focusCol = cursorCol3;
        int focusRow = cursorRow3;

        if (Game.state == 9) {
            g.setColor(0x7F0000);
            if (focusCol > -1) {
                int span = rowDirection(focusCol, bitboards);
                if (span != 0) {
                    g.fillRect(boardLeft + bestCell % 6 * 36 + 4, boardTop, 64, 216);
                } else {
                    g.fillRect(boardLeft + focusCol * 36 + 4, boardTop, 28, 216);
                }
            } else {
                int span = columnDirection(focusRow, bitboards);
                if (span != 0) {
                    g.fillRect(boardLeft, boardTop + bestCell / 6 * 36 + 4, 216, 64);
                } else {
                    g.fillRect(boardLeft, boardTop + focusRow * 36 + 4, 216, 28);
                }
            }
        } else if (Game.state == 5 || inputMode == 1 || inputMode == 3) {
            if (finished) {
                return;
            }

            if (focusCol > -1) {
                bobPhase = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(beatIndex % 6));
                int armTop = getImageHeight(145) - 25 - 25 * bobPhase;
                int boostLift = 48 * bobPhase;
                int footTop = getImageHeight(133) - 48 - boostLift;
                int spanRight = rowDirection(focusCol, bitboards);
                for (int rowIdx = -1; rowIdx < 6; ++rowIdx) {
                    int armX = boardLeft + focusCol * 36 + 3;
                    int armY = boardTop + rowIdx * 36 + 24 + colShift;
                    if (spanRight == 0) {
                        g.setClip(0, 0, boardW, boardH);
                        g.clipRect(armX, armY, 30, 25);
                        drawSpriteDefault(g, 145, armX, armY - armTop, 20);
                    } else {
                        g.setClip(0, 0, boardW, boardH);
                        g.clipRect(armX, armY, 30, 25);
                        drawSpriteDefault(g, 145, armX, armY - armTop, 20);
                        int footXR = boardLeft + (focusCol + spanRight) * 36 + 3;
                        g.setClip(0, 0, boardW, boardH);
                        g.clipRect(footXR, armY, 30, 25);
                        drawSpriteDefault(g, 146, footXR, armY - armTop, 20);
                    }
                }

                if (spanRight != 0) {
                    int cellX = boardLeft + bestCell % 6 * 36;
                    int cellY = boardTop + bestCell / 6 * 36;
                    int footXL = cellX + 3;
                    int hoverYL = cellY - 16 + colShift;
                    int footXR = cellX + 72 - 3;
                    int hoverYR = cellY + 5 + 36 + colShift;
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXL, hoverYL, 30, 48);
                    drawSpriteDefault(g, 133, footXL, hoverYL - boostLift, 20);
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXL, hoverYR, 30, 48);
                    drawSpriteDefault(g, 132, footXL, hoverYR - footTop + 0, 20);
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXR - 30, hoverYL, 30, 48);
                    drawSpriteDefault(g, 135, footXR, hoverYL - boostLift, 24);
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXR - 30, hoverYR, 30, 48);
                    drawSpriteDefault(g, 134, footXR, hoverYR - footTop + 0, 24);
                }
            } else if (focusRow > -1) {
                bobPhase = Game.mode == 2 ? 3 : Math.abs(3 - Math.abs(pulsePhaseY % 6));
                int armLeft = 30 * bobPhase;
                int armTop = getImageHeight(127) - 30 - armLeft;
                int spanDown = columnDirection(focusRow, bitboards);
                for (int colIdx = -1; colIdx < 6; ++colIdx) {
                    int armX = boardLeft + colIdx * 36 + 24 + dragX;
                    int armY = boardTop + focusRow * 36 + 3;
                    if (spanDown == 0) {
                        g.setClip(0, 0, boardW, boardH);
                        g.clipRect(armX, armY, 25, 30);
                        drawSpriteDefault(g, 127, armX, armY - armTop, 20);
                    } else {
                        g.setClip(0, 0, boardW, boardH);
                        g.clipRect(armX, armY, 25, 30);
                        drawSpriteDefault(g, 127, armX, armY - armTop, 20);
                        int footYD = boardTop + (focusRow + spanDown) * 36 + 3;
                        g.setClip(0, 0, boardW, boardH);
                        g.clipRect(armX, footYD, 25, 30);
                        drawSpriteDefault(g, 128, armX, footYD - armLeft, 20);
                    }
                }

                if (spanDown != 0) {
                    int footXL = boardLeft + bestCell % 6 * 36;
                    int hoverYL = boardTop + bestCell / 6 * 36;
                    int footXR = footXL;
                    int hoverYR = hoverYL;
                    footXL += dragX - 16;
                    hoverYL += 3;
                    footXR += dragX + 36 + 36 + 16;
                    hoverYR += 36 + 3;
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXL, hoverYL, 48, 30);
                    drawSpriteDefault(g, 71, footXL, hoverYL - armTop, 20);
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXL, hoverYR, 48, 30);
                    drawSpriteDefault(g, 72, footXL, hoverYR - armLeft, 20);
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXR - 48, hoverYL, 48, 30);
                    drawSpriteDefault(g, 73, footXR, hoverYL - armTop, 24);
                    g.setClip(0, 0, boardW, boardH);
                    g.clipRect(footXR - 48, hoverYR, 48, 30);
                    drawSpriteDefault(g, 74, footXR, hoverYR - armLeft, 24);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawCounters(Graphics g, int index, int x, int y) {
        if (hasBits(1L << index, lockSlot, bitboards)) {
            y -= shiftOffset;
        }
        for (int i = 0; i < 40; i += 5) {
            g.setClip(0, 0, screenWidth, screenHeight);
            int dotFrame = dotPositions[i + 4];
            int dotIndex = dotFrame / 3;
            int spriteW = 9 * dotIndex;
            int drawX = x + 18 + dotPositions[i];
            int drawY = y + 18 + dotPositions[i + 1];
            g.clipRect(drawX, drawY, 9, 9);
            drawSpriteDefault(g, 38, drawX - spriteW, drawY, 20);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private static void drawTiles(Graphics g, int ox, int oy) {
        g.setClip(ox, oy, panelSize, panelSize);
        boolean trailMask = false;
        for (int cell = 0; cell < 36; ++cell) {
            long bit = 1L << cell;
            boolean trailNow = (bitboards[blockCell] & bit) != 0L;
            if (findSlot(bit, bitboards) != -1 || hasBits(bit, boardSlot, bitboards)) {
                int row = cell / 6;
                int col = cell % 6;
                int dx = 0;
                int dy = 0;
                int rx = ox + col * 36;
                int ry = oy + row * 36;
                if (aborted || cursorCol == col || downTarget == col) {
                    dy = colShift;
                    if (aborted && col % 2 == 0) {
                        dy = -dy;
                    }

                    if (dy > 0) {
                        --cellOffsets[cell];

                        if (cellOffsets[cell] < -4) {
                            cellOffsets[cell] = -4;
                        }

                        bitboards[raiseSlot] |= bit;
                        bitboards[changeSlot] |= bit;
                        trailMask = true;
                    } else if (dy < 0) {
                        ++cellOffsets[cell];

                        if (cellOffsets[cell] > 4) {
                            cellOffsets[cell] = 4;
                        }

                        bitboards[raiseUpSlot] |= bit;
                        bitboards[changeSlot] |= bit;
                        trailMask = true;
                    }

                    // Cells scrolled off one edge reappear on the opposite edge
                    if (row == 5 && dy < 0) {
                        int trailBase = cell - 6 * 5;
                        if (cell - 6 == bestCell) {
                            drawCellSprite(g, trailBase, rx, dy + ry + 36, -1, false);
                            drawCellSprite(g, trailBase + 1, rx + 36, dy + ry + 36, -1, false);
                        } else {
                            drawCellSprite(g, trailBase, rx, dy + ry + 36, -1, trailNow);
                        }
                    } else if (row == 0 && dy > 0) {
                        int trailBase = cell + 6 * 5;
                        if (cell == bestCell) {
                            drawCellSprite(g, trailBase, rx, oy - 36 + dy, -1, false);
                            drawCellSprite(g, trailBase + 1, rx + 36, oy - 36 + dy, -1, false);
                        } else {
                            drawCellSprite(g, trailBase, rx, oy - 36 + dy, -1, trailNow);
                        }
                    }
                }

                if (cursorRow2 == row || targetRow == row) {
                    dx = dragX;
                    if (dragX > 0) {
                        --cellOffsets[cell];

                        if (cellOffsets[cell] < -4) {
                            cellOffsets[cell] = -4;
                        }

                        bitboards[lowerDownSlot] |= bit;
                        bitboards[changeSlot] |= bit;
                        trailMask = true;
                    } else if (dragX < 0) {
                        ++cellOffsets[cell];

                        if (cellOffsets[cell] > 4) {
                            cellOffsets[cell] = 4;
                        }

                        bitboards[lowerSlot] |= bit;
                        bitboards[changeSlot] |= bit;
                        trailMask = true;
                    }

                    if (col == 5 && dragX < 0) {
                        if (cell - 1 == bestCell) {
                            drawCellSprite(g, cell - 5, dx + rx + 36, ry, -1, false);
                            drawCellSprite(g, cell - 5 + 6, dx + rx + 36, dy + ry + 36, -1, false);
                        } else {
                            drawCellSprite(g, cell - 5, dx + rx + 36, ry, -1, trailNow);
                        }
                    } else if (col == 0 && dragX > 0) {
                        if (cell == bestCell) {
                            drawCellSprite(g, cell + 6 - 1, ox - 36 + dx, ry, -1, false);
                            drawCellSprite(g, cell + 6 - 1 + 6, ox - 36 + dx, ry + 36, -1, false);
                        } else {
                            drawCellSprite(g, cell + 6 - 1, ox - 36 + dx, ry, -1, trailNow);
                        }
                    }
                }

                int drawY = dy + ry;
                int drawX = dx + rx;
                int glowX = drawX;
                int glowY = drawY;
                stepCellOffset(cell, trailMask);
                if ((bitboards[raiseSlot] & bit) == 0L && (bitboards[raiseUpSlot] & bit) == 0L) {
                    glowX += cellOffsets[cell];
                } else {
                    glowY += cellOffsets[cell];
                }

                drawCellWithOffset(g, cell, drawX, drawY, -1, trailNow, glowX, glowY);
            }
        }

        g.setClip(0, 0, screenWidth2, screenHeight2);
    }
    // ---- from PC.7 ----

	// --- Screen dimensions and state flags ---


	static int bandHeight;

	// --- Static lookup tables ---

	static boolean[] glyphUpperCase;

	// --- Cell effect records read by drawCellEffects ---

	static int columnCount = 3;

	// --- Ambient particle pool: 4 slots of 4 values each ---
	static final int[] particleData = new int[4 * 4];
	static boolean particlesActive = false;
	static int particleTick = 0;
	private static String soundListPath = "/snd";
	private static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg", "audio/x-tone-seq" };

	private static boolean loopMusic;
	private static int currentSound = -1;
	private static int pausedSound = -1;

	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static boolean digitKeyMode = false;
	private static int margin = 0;

	static String[] keyLabels;
	static int[] keyMap;
	static int[] softKeyIndex = new int[2]; // -1 = slot unused
	static int labelHeight;

	private static void drawIntro(Graphics graphics) {
		int offset;
		int top;
		boolean allDone;

		particleTick++;
		top = screenHeight2 - 36;
		offset = 0;
		allDone = true;
		for (int index = 0; index < "\031\032\033\034\035\036\037\040\041".length(); index++) {
			int delay = (particleTick - offset) * 4;
			if (offset > particleTick) { // not yet sliding
				int cellX = index * 18;
				graphics.setClip(28 + cellX, top, 36, 36);
				drawSpriteDefault(graphics, (int) "\031\032\033\034\035\036\037\040\041".charAt(index), 28 + cellX - 1, top - 1, 20);
				int txX = 28 + cellX - 1 + 9;
				int txY = top - 1 + 18;
				graphics.clipRect(txX, txY, getImageWidth(160), getImageHeight(160));
				drawSpriteDefault(graphics, 160, txX, txY, 20);
				drawCellOverlay(graphics, txX, txY, (long) index);
				allDone = false;
			} else {
				int cellX = index * 18;
				int slide = -delay;
				if (delay < 86 + index * 36) {
					graphics.setClip(28 + cellX, top - slide, 36, 36);
					drawSpriteDefault(graphics, (int) "\031\032\033\034\035\036\037\040\041".charAt(index), 28 + cellX - 1, top - slide - 1, 20);
					int txX = 28 + cellX - 1 + 9;
					int txY = top - slide - 1 + 18;
					graphics.clipRect(txX, txY, getImageWidth(160), getImageHeight(160));
					drawSpriteDefault(graphics, 160, txX, txY, 20);
					drawCellOverlay(graphics, txX, txY, (long) index);
					allDone = false;
				}
			}
			offset += 8;
		}

		if (allDone) {
			particlesActive = false;
			particleTick = 0;
		}
	}

	// =========================================================================
	// Cell drawing
	// =========================================================================

	private static void drawCellEffects(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		final int maxX = clipRight - minRow;
		int frameBase = 0;
		int group = 1;

		if (cellData[0] > 0 && cellCount2 > 0) {
			short cycle = cellData[0];
			// Records of a group are stored field by field: field k of a record
			// is at scan + (k - 1) * cycle.
			for (int scan = 1; scan <= frameBase + cycle + 1; scan++) {
				if (scan + 1 < cellData.length) {
					if (scan == frameBase + cycle + 1) {
						group++;
						frameBase = scan + cycle * 8 - cycle;
						if (frameBase + 1 >= cellData.length || group > cellCount2) {
							graphics.setClip(clipX, clipY, clipWidth, clipHeight);
							return;
						}
						cycle = cellData[frameBase];
						if (cycle <= 0 || group > cellCount2) {
							graphics.setClip(clipX, clipY, clipWidth, clipHeight);
							return;
						}
						scan = frameBase;
					} else if (cellData[scan + 1 * cycle - cycle] != -1) {
						graphics.setClip(0, 0, screenWidth, screenHeight);
						short frame = cellData[scan + 1 * cycle - cycle];
						short type = cellData[scan + 8 * cycle - cycle];
						short x = cellData[scan + 2 * cycle - cycle];
						short y = cellData[scan + 3 * cycle - cycle];
						short lane = cellData[scan + 4 * cycle - cycle];
						int progressX = 36 + 187 * (progress * 100 / capacity) / 100;
						switch (type) {
							case 1:
							case 2:
								if (lane < maxX && lane >= 0) {
									if (type == 1) {
										drawClippedCell(graphics, x, y, lane, 0);
										break;
									}
									drawClippedCell(graphics, x, y, lane, progressX);
								}
								break;
							case 3: {
								int phase;
								if (frame < 3) {
									phase = frame;
								} else if (frame >= 8) {
									phase = 3 - (frame - 8);
								} else {
									phase = 3;
								}
								char frameOffset = "\030\030\030\030\030\030\030\030".charAt(2 * phase + 1);
								graphics.clipRect(x, y,
										"\030\030\030\030\030\030\030\030".charAt(2 * phase),
										"\030\030\030\030\030\030\030\030".charAt(2 * phase + 1));
								drawSpriteDefault(graphics, 6, x, y - frameOffset, 20);
								break;
							}
							case 4: {
								int phase = 0;
								if (frame >= 2) {
									phase = 4 - frame;
								}
								int frameShift = phase * (getImageWidth(38) / 3);
								graphics.clipRect(Math.max(x, progressX), y, getImageWidth(38) / 3, getImageHeight(38));
								drawSpriteDefault(graphics, 38, x - frameShift, y, 20);
								break;
							}
							case 5: {
								int phase = frame;
								if (frame >= 3) {
									phase = 6 - frame;
								}
								char frameOffset = "\030\030\030\030\030\030\030\030".charAt(2 * phase + 1);
								char frameWidth = "\030\030\030\030\030\030\030\030".charAt(2 * phase);
								char frameHeight = "\030\030\030\030\030\030\030\030".charAt(2 * phase + 1);
								graphics.clipRect(Math.max(x, progressX), y, frameWidth, frameHeight);
								drawSpriteDefault(graphics, 6, x, y - frameOffset, 20);
								break;
							}
							default:
								break;
						}
					}
				}
			}
		}
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// =========================================================================
	// Single-cell renderer
	// =========================================================================

	private static void drawCharacterCell(Graphics graphics, int x, int y, int index, int bodyFrame, int eyeFrame,
			boolean showEffects) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();

		boolean blink = randomInt(80) == 0;

		// Body sprite centered on (x, y)
		char sprite = "\113\114\115\116\117\120\121\122\123\140".charAt(index);
		int drawX = x - (getImageWidth(sprite) >> 1);
		int spriteHeight = getImageHeight(sprite);
		int drawY = y - (spriteHeight >> 1);

		short headOffsetY = (short) "\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030".charAt(bodyFrame * 2 + 1);
		short headWidth = (short) "\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030".charAt(bodyFrame * 2 + 0);
		short headHeight = (short) "\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030\030".charAt(bodyFrame * 2 + 1);
		int headX = x - (getImageWidth(152) >> 1);
		int headY = drawY + spriteHeight - headHeight - headHeight / 5;

		short eyeOffsetY = (short) "\006\006\006\006\006\006".charAt(eyeFrame * 2 + 1);
		short eyeWidth = (short) "\006\006\006\006\006\006".charAt(eyeFrame * 2 + 0);
		short eyeHeight = (short) "\006\006\006\006\006\006".charAt(eyeFrame * 2 + 1);

		int leftIndex = bodyFrame
				* ("\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010".length() / columnCount) + eyeFrame * 2;
		int leftX = headX + (short) "\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010".charAt(leftIndex + 0);
		int leftY = headY + (short) "\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010".charAt(leftIndex + 1);
		int rightIndex = bodyFrame
				* ("\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010".length() / columnCount) + eyeFrame * 2;
		int rightX = headX + (short) "\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010".charAt(rightIndex + 0);
		int rightY = headY + (short) "\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010\005\010\015\010".charAt(rightIndex + 1);

		graphics.setClip(drawX, drawY, getImageWidth(sprite), spriteHeight);
		drawSpriteDefault(graphics, (int) sprite, drawX, drawY, 20);

		if (!blink) {
			graphics.setClip(headX, headY, headWidth, headHeight);
			drawSpriteDefault(graphics, showEffects ? 7 : 152, headX, headY - headOffsetY, 20);
			graphics.setClip(leftX, leftY, eyeWidth, eyeHeight);
			drawSpriteDefault(graphics, 19, leftX, leftY - eyeOffsetY, 20);
			graphics.setClip(rightX, rightY, eyeWidth, eyeHeight);
			drawSpriteDefault(graphics, 19, rightX, rightY - eyeOffsetY, 20);
		} else {
			graphics.setClip(headX, headY, getImageWidth(84), getImageHeight(84));
			drawSpriteDefault(graphics, 84, headX, headY, 20);
		}
		if (showEffects) {
			// Each particle slot: x, y, lifetime, age (age < 0 = free)
			for (int j = 0; j < 16; j += 4) {
				if (particleData[j + 3] < 0 && randomInt(20) == 0) {
					if (randomInt(2) == 0) {
						particleData[j + 0] = leftX;
						particleData[j + 1] = leftY + eyeHeight;
						particleData[j + 2] = randomInt(20) + 20;
						particleData[j + 3] = 0;
					} else {
						particleData[j + 0] = rightX;
						particleData[j + 1] = rightY + eyeHeight;
						particleData[j + 2] = randomInt(20) + 20;
						particleData[j + 3] = 0;
					}
				}
				if (particleData[j + 3] >= 0) {
					particleData[j + 1]++;
					particleData[j + 3]++;
					if (particleData[j + 3] >= particleData[j + 2]) {
						particleData[j + 3] = -1;
					} else {
						int phase = particleData[j + 3] / (particleData[j + 2] / 3);
						if (phase > 2) {
							phase = 2;
						}
						char dropHeight = "\010\000\010\000\010\000".charAt(phase * 2 + 0);
						char dropOffsetY = "\010\000\010\000\010\000".charAt(phase * 2 + 1);
						graphics.setClip(particleData[j + 0], particleData[j + 1], getImageWidth(122), dropHeight);
						drawSpriteDefault(graphics, 122, particleData[j + 0], particleData[j + 1] - dropOffsetY, 20);
						graphics.setClip(particleData[j + 0], particleData[j + 1], getImageWidth(122), dropHeight);
						drawSpriteDefault(graphics, 122, particleData[j + 0], particleData[j + 1] - dropOffsetY, 20);
					}
				}
			}
		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// =========================================================================
	// Sound
	// =========================================================================

	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void stopSound() {
		playSound(-1, 1);
		if (player != null) {
			player.close();
			player = null;
		}
	}

	// Load the sound table from the resource pack and read the bytes of the sounds
	// whose mask has bit loadMask set.
	// loadAll forces all the sounds to be loaded
	private static void loadSoundData(int loadMask, boolean loadAll) {
		DataInputStream in;
		try {
			in = new DataInputStream(
					(soundListPath.getClass().getResourceAsStream(soundListPath)));

			int count = in.readUnsignedByte();
			in.readUnsignedShort();

			for (int i = 0; i < count; i++) {
				int needMask = in.readInt();
				int shared = in.readUnsignedByte(); // how many ids share this entry
				int[] ids = new int[shared];
				int type = in.readUnsignedByte(); // 2 = locator string, otherwise embedded data
				int perID = in.readUnsignedByte(); // bytes skipped after each id
				for (int j = 0; j < shared; j++) {
					ids[j] = in.readUnsignedByte();
					in.readFully(new byte[perID]);
				}
				byte[] data = null; // embedded sound bytes
				if (type == 2) {
					// the sound is played from a locator
					String ln = in.readUTF();
					for (int j = 0; j < ids.length; j++) {
						soundNames[ids[j]] = ln;
					}
				} else {
					// Embedded data
					int len = in.readUnsignedShort();
					if (!loadAll && ((needMask & (1 << loadMask)) == 0)) {
						// not needed now
						in.readFully(new byte[len]);
					} else {
						// load now
						data = new byte[len];
						readFully(in, data, 0, len);
					}
				}
				for (int j = 0; j < ids.length; j++) {
					soundData[ids[j]] = data;
				}
			}

			in.close();
		} catch (Exception e) {
		}
	}

	public static void playSound(int soundNum, int loopMode) {
		controlSound(soundNum, loopMode, 0);
	}

	public static void controlSound(int soundNum, int action, int param) {
		switch (action) {
			case 0:
				if (soundEnabled && soundNum >= 0 && soundNum < soundData.length) {
					try {
						char format;
						if ((format = "\000\uffff\uffff\uffff\uffff\uffff\000\000\uffff\000".charAt(soundNum)) != (char) -1) {
							// stop any currently playing track
							playSound(-1, 1);
							loopMusic = (param & 1) != 0;
							ByteArrayInputStream bais = null;

							// no embedded bytes: play from the locator
							if (soundData[soundNum] == null) {
								player = Manager.createPlayer(soundNames[soundNum]);
							} else {
								// local data
								bais = new ByteArrayInputStream((byte[]) soundData[soundNum]);
								player = Manager.createPlayer(bais, mimeTypes[format]);
							}
							if (player != null) {
								player.realize();
								player.prefetch();
								if (loopMusic) {
									player.setLoopCount(-1);
								} else {
									player.setLoopCount(1);
								}
								player.start();
							}
							if (bais != null) {
								bais.close();
							}
						}
						currentSound = soundNum;
					} catch (Exception e) {
					}
				}
				break;

			case 1: // STOP_SOUND
				currentSound = -1;
				// $FALL-THROUGH$
			case 2: // PAUSE_SOUND
				try {
					if (player != null) {
						player.stop();
						player.deallocate();
						player.close();
						player = null;
					}
					if (loopMusic) {
						pausedSound = currentSound;
					}
					currentSound = -1;
				} catch (Exception e) {
				}
				break;

			case 3: // RESUME_SOUND
				if (soundEnabled) {
					if (pausedSound != -1) {
						if (loopMusic) {
							controlSound(pausedSound, 0, 1);
						}
						pausedSound = -1;
					}
					break;
				}
				playSound(-1, 1);
				break;

			default:
				break;
		}
	}

	private static void drawGradientBar(Graphics graphics, int x, int y, int w, int h, int r1, int g1, int b1,
			int r2, int g2, int b2, boolean vertical) {
		int steps = vertical ? h : w;
		int stepR = 10000 * (r2 - r1) / steps;
		int stepG = 10000 * (g2 - g1) / steps;
		int stepB = 10000 * (b2 - b1) / steps;
		int red = 10000 * r1;
		int green = 10000 * g1;
		int blue = 10000 * b1;
		for (int line = 0; line < steps; line++) {
			graphics.setColor(red / 10000, green / 10000, blue / 10000);
			if (vertical) {
				graphics.drawLine(x, y + line, x + w, y + line);
			} else {
				graphics.drawLine(x + line, y, x + line, y + h);
			}
			red += stepR;
			green += stepG;
			blue += stepB;
		}
	}

	static void setScreenState(boolean p, int s, int m) {
		paused = p;
		speed = s;
		mode2 = m;
		updateViewport();
	}

	// =========================================================================
	// Small internal helpers
	// =========================================================================

	private static void initLabelHeight() {
		labelHeight = getFontHeight(4);
	}

	// --- private: user input routing ---

	private static int keyCodeToMask(int keyCode) {
		int mask = 0;
		switch (keyCode) {
			case KEY_POUND:
				mask = 2048;
				break;
			case KEY_STAR:
				mask = 1024;
				break;
			default:
				if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
					mask = 0 | 1 << (keyCode - KEY_NUM0);
		}
		if (!digitKeyMode || keyCode < KEY_NUM0 || keyCode > KEY_NUM9) {
			boolean found = false;
			for (int mi = 0; mi < "\ufffa\ufff9123456789".length(); mi++) {
				// key codes are read as signed values (soft keys are negative)
				if (keyCode == (short) "\ufffa\ufff9123456789".charAt(mi)) {
					mask |= 1 << "\026\027\001\016\003\014\020\015\007\017\011".charAt(mi);
					found = true;
				}
			}

			int action = 0;
			if (instance != null) {
				try {
					action = instance.getGameAction(keyCode);
				} catch (IllegalArgumentException e) {
				}
			}

			if (!found) {
				switch (action) {
					case UP:
						mask |= 0x4000;
						break;
					case LEFT:
						mask |= 0x1000;
						break;
					case RIGHT:
						mask |= 0x2000;
						break;
					case DOWN:
						mask |= 0x8000;
						break;
					case FIRE:
						mask |= 0x10000;
						break;
					default:
						break;
				}
			}
		}
		if ((mask & 0x400000) != 0 && softKeyIndex[0] < 0) {
			mask &= ~0x400000;
		}
		if ((mask & 0x800000) != 0 && softKeyIndex[1] < 0) {
			mask &= ~0x800000;
		}
		return mask;
	}

	private static void pressKey(int keyCode) {
		int v1 = keyCodeToMask(keyCode);
		pressedKeys |= v1;
		heldKeys |= v1;
	}

	static int takePressedKeys() {
		int k = pressedKeys;
		pressedKeys = 0;
		return k;
	}

	static int getHeldKeys() {
		return heldKeys;
	}

	private static void releaseKey(int keyCode) {
		int v1 = keyCodeToMask(keyCode);
		heldKeys &= ~v1;
	}

	static void setKeyLabels(int[] stringIds, int[] keyMap1) {
		if (keyLabels == null || keyLabels.length != stringIds.length)
			keyLabels = new String[stringIds.length];
		if (keyMap == null || keyMap.length != keyMap1.length)
			keyMap = new int[keyMap1.length];
		for (int i = 0; i < stringIds.length; i++)
			keyLabels[i] = labels2[stringIds[i]];
		System.arraycopy(keyMap1, 0, keyMap, 0, keyMap.length);
	}

	static void clearSoftKeys() {
		for (int i = 0; i < 2; i++)
			softKeyIndex[i] = -1;
	}

	static void bindSoftKey(int index) {
		softKeyIndex[keyMap[index]] = index;
	}

	private static void drawSoftKeyLabels(Graphics graphics, int textColor, int labelMode, int highlightColor) {
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, screenWidth2, screenHeight2);
		if (highlightColor > -1 && labelMode == 1) {
			graphics.setColor(highlightColor);
			graphics.fillRect(0, screenHeight2 - getBannerHeight(), screenWidth2, getBannerHeight());
		}
		{
			int i4;
			if ((i4 = softKeyIndex[0]) != -1) {
				String label = keyLabels[i4];
				int x = margin;
				int y = screenHeight2 - labelHeight - margin;
				if (labelMode == 3 && highlightColor >= 0) {
					int w = measureString(label, 4);
					graphics.setColor(highlightColor);
					graphics.fillRect(x, y, w + 2, labelHeight);
				}
				graphics.setColor(textColor);
				drawAlignedString(graphics, label, 0, label.length(), x, y, 4, 1);
			}
			int i5;
			if ((i5 = softKeyIndex[1]) != -1) {
				String label2 = keyLabels[i5];
				int x2 = screenWidth2 - 1 - margin;
				int y = screenHeight2 - labelHeight - margin;
				if (labelMode == 3 && highlightColor >= 0) {
					int w = measureString(label2, 4);
					graphics.setColor(highlightColor);
					graphics.fillRect(x2 - 1 - w, y, w + 2, labelHeight);
				}
				graphics.setColor(textColor);
				drawAlignedString(graphics, label2, 0, label2.length(), x2, y, 4, 3);
			}
		}
	}

	private static int getBannerHeight() {
		return paused ? labelHeight + margin * 2 : 0;
	}

	private static void resetKeyState() {
		heldKeys = 0;
		pressedKeys = 0;
	}

	static boolean isSoftKeyBound(int map, int index) {
		return softKeyIndex[map] == index;
	}

	public static void initialize() {
		loadImages();
		resetInput();
		loadSoundData(1, true);
		loadTableHeader();
		loadImages(0, true);
		// prepare base label height
		initLabelHeight();
		updateViewport();
		initSizes();
	}
    // ---- from BC ----


	static int canvasWidth;

	static int canvasHeight;

	static String imageDir = "/i";

	/**
	 * 0xFFFFFF in RGB, that is white.
	 */


	// Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
	static final int[] FONT_SIZES = {
		8, 0, 16
	};

	// Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED
	static final int[] FONT_STYLES = {
		0, 1, 2, 4
	};

	// Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL
	static final int[] FONT_FACES = {
		0, 32, 64
	};

	static Font[] systemFonts;

	// per bitmap font: three chars per glyph (source x, source y, width)
	static String[] glyphData;

	// per bitmap font: pairs of first and last char of each covered range


	static int[] fontImageIds;

	static int[] fontHeights;

	static boolean[] upperCaseOnly;

	static int bitmapFontCount;

	static int systemFontCount;

	static final int[] animSlots = new int[5];

	// one 36-cell bitboard (6 x 6) per layer


	static final int[] others = new int[13];

	static final int[] effectSlots2 = new int[30];

	static final int[] cellPhase = new int[36];

	static final int[] clearedColors = new int[36];

	static final int[] cellStack = new int[36];

	// >= 0: rows a cell falls; < 0: -(order << 16 | count) for a refilled cell
	static final int[] dropInfo = new int[36];

	/**
	 * Top-left cell of the 2 x 2 big block, or -1 if there is none; its other cells are this plus
	 * 1, 6 and 7, and it must not lie in the last column or row.
	 */


	static boolean matchHintShown = false;

	/**
	 * Set by computeDrops: the big-block column that must fall further, how many extra rows, and
	 * how many cleared cells that column had below the block; -1 or 0 when there is no shift.
	 */
	static int shiftColumn = -1;

	static int shiftAmount = -1;

	static int shiftBase = -1;

	static int stackSize;

	static int maxDrop;

	static int dropFrames;

	static int hintLevel = 1;

	static int comboCount;

	static long detonatedBombs;

	/**
	 * Draws the digits most significant first by recursing on value / 10 before drawing the last
	 * digit, and returns the total width, so -42 draws '-', then '4', then '2', each placed after
	 * the width drawn so far.
	 */
	private static int drawInt(Graphics graphics, int value, int x, int y, int font) {
		int width = 0;
		if (value < 0) {
			drawChar(graphics, '-', x, y, font);
			width = 0 + charWidth('-', font);
			value = -value;
		}
		if (value > 9) {
			width += drawInt(graphics, value / 10, x + width, y, font);
		}
		char digit = (char) (48 + value % 10);
		drawChar(graphics, digit, x + width, y, font);
		return width + charWidth(digit, font);
	}

	/**
	 * Mirrors drawInt's recursion without drawing, so the two agree on width.
	 */
	private static int numberWidth(int value, int font) {
		int width = 0;
		if (value < 0) {
			width = 0 + charWidth('-', font);
			value = -value;
		}
		if (value > 9) {
			width += numberWidth(value / 10, font);
		}
		return width + charWidth((char) (48 + value % 10), font);
	}

	private static void drawIndexedString(Graphics graphics, int textId, int x, int y, int font, int align) {
		String text = labels2[textId];
		drawAlignedString(graphics, text, 0, text.length(), x, y, font, align);
	}

	// align 2 centres the text on x, align 3 ends it at x
	private static void drawAlignedString(Graphics graphics, String text, int start, int length, int x, int y, int font, int align) {
		// Any other align value, such as 0, draws starting at x.
		if (align == 2) {
			x -= substringWidth(text, start, length, font) / 2;
		} else if (align == 3) {
			x -= substringWidth(text, start, length, font);
		}
		drawSubstring(graphics, text, start, length, x, y, font);
	}

	// fixed point with 10 fraction bits
	private static int fixedToInt(int value) {
		// Negative values are negated before shifting so the result rounds toward zero: -1536
		// gives -1, where a plain shift would give -2.
		if (value >= 0) {
			return value >> 10;
		}
		return -(-value >> 10);
	}

	private static int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 10);
	}

	private static int fixedDiv(int a, int b) {
		// Shifting a left by 20 and the quotient right by 10 leaves a << 10 / b, so 2048 / 512
		// (2.0 / 0.5) gives 4096 (4.0).
		return (int) (((long) a << 20) / b >> 10);
	}

	// angle in 1/1024 radians (3216 is about pi), polynomial approximation
	private static int fixedSin(int angle) {
		int sign = 1;
		if (angle < 0) {
			angle = -angle;
			sign = -1;
		}
		int quadrantSign = 1;
		// Folds the angle into 0..1608 (0 to about pi / 2) and keeps in quadrantSign whether the
		// result must be negated.
		if (angle > 1608 && angle <= 3216) {
			angle = 3216 - angle;
		} else if (angle > 3216 && angle <= 4824) {
			angle -= 3216;
			quadrantSign = -1;
		} else if (angle > 4824) {
			angle = 6432 - angle;
			quadrantSign = -1;
		}
		// Computes x * (1 - 170/1024 x^2 + 7/1024 x^4); for angle 1608 the square is 2525, term is
		// 17 - 170 = -153, poly is 1024 - 378 = 646, and the result is 1014, about 0.99.
		int square = fixedMul(angle, angle);
		int term = fixedMul(7, square);
		term -= 170;
		int poly = fixedMul(term, square);
		poly += 1024;
		return sign * quadrantSign * fixedMul(poly, angle);
	}

	private static int fixedCos(int angle) {
		// Uses cos(a) = sin(pi/2 - a), with 1608 as pi/2.
		return fixedSin(1608 - angle);
	}

	private static void loadFonts() {
		try {
			Runtime.getRuntime().gc();
			InputStream input = "/f".getClass().getResourceAsStream("/f");
			DataInputStream stream = new DataInputStream(input);
			// Format: a count byte, then per bitmap font an unsigned short image id, a height
			// byte, an upper-case flag byte and two UTF strings for glyph data and ranges; then a
			// second count byte for system fonts.
			int count = stream.readByte() & 0xff;
			bitmapFontCount = count;
			if (count > 0) {
				glyphData = new String[count];
				glyphRanges = new String[count];
				fontHeights = new int[count];
				upperCaseOnly = new boolean[count];
				fontImageIds = new int[count];
				for (int font = 0; font < count; font++) {
					fontImageIds[font] = 0xffff & stream.readShort();
					fontHeights[font] = 0xff & stream.readByte();
					upperCaseOnly[font] = (0xff & stream.readByte()) != 0;
					glyphData[font] = stream.readUTF();
					glyphRanges[font] = stream.readUTF();
				}
			}
			int systemCount = stream.readByte() & 0xff;
			systemFontCount = systemCount;
			if (systemCount > 0) {
				systemFonts = new Font[systemCount];
				fontColors = new int[systemFontCount];
				for (int font = 0; font < systemCount; font++) {
					byte sizeBits = stream.readByte();
					int size = 0;
					// Size takes the lowest set bit only, while style ORs every set bit together.
					for (int bit = 0; bit < FONT_SIZES.length; bit++) {
						if ((sizeBits & 1 << bit) != 0) {
							size = FONT_SIZES[bit];
							break;
						}
					}
					int style = 0;
					byte styleBits = stream.readByte();
					for (int bit = 0; bit < FONT_STYLES.length; bit++) {
						if ((styleBits & 1 << bit) != 0) {
							style |= FONT_STYLES[bit];
						}
					}
					int face = 0;
					byte faceBits = stream.readByte();
					for (int bit = 0; bit < FONT_FACES.length; bit++) {
						if ((faceBits & 1 << bit) != 0) {
							face = FONT_FACES[bit];
							break;
						}
					}
					// A negative colour makes drawChar keep the current graphics colour.
					fontColors[font] = stream.readInt();
					// System fonts are addressed after the bitmap fonts: font id bitmapFontCount +
					// i means systemFonts[i].
					systemFonts[font] = Font.getFont(face, style, size);
				}
			}
			stream.close();
			Runtime.getRuntime().gc();
			return;
		} catch (Exception e) {
			// missing or broken font data leaves the fonts unset
			return;
		}
	}

	// offset of the glyph in glyphData, or -1 if the font has no glyph for the char
	private static int glyphIndex(char c, int font) {
		// The sharp s is left alone, since upper-casing it would not give a single char.
		if (upperCaseOnly[font] && c != '\u00df') {
			c = Character.toUpperCase(c);
		}
		String ranges = glyphRanges[font];
		int length = ranges.length();
		int base = 0;
		for (int i = 0; i < length; i += 2) {
			char first = ranges.charAt(i);
			char last = ranges.charAt(i + 1);
			if (c >= first && c <= last) {
				// Glyph offset counts all glyphs of earlier ranges: with ranges '0'-'9' then
				// 'A'-'Z', 'C' has base 10 and offset (10 + 2) * 3 = 36.
				return (base + c - first) * 3;
			}
			base += last - first + 1;
		}
		return -1;
	}

	static int getFontHeight(int font) {
		if (font < bitmapFontCount) {
			return fontHeights[font];
		}
		return systemFonts[font - bitmapFontCount].getHeight();
	}

	private static int charWidth(char c, int font) {
		if (font < bitmapFontCount) {
			int glyph;
			if ((glyph = glyphIndex(c, font)) >= 0) {
				return glyphData[font].charAt(glyph + 2);
			}
			// A char the bitmap font lacks is measured with the default font, which matches how
			// drawChar draws it.
			return defaultFont.charWidth(c);
		}
		return systemFonts[font - bitmapFontCount].charWidth(c);
	}

	private static int measureSubstring(char[] chars, int start, int length, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += charWidth(chars[i], font);
		}
		return width;
	}

	static int measureString(String text, int font) {
		int width = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			width += charWidth(text.charAt(i), font);
		}
		return width;
	}

	private static int substringWidth(String text, int start, int length, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += charWidth(text.charAt(i), font);
		}
		return width;
	}

	private static int drawChar(Graphics graphics, char c, int x, int y, int font) {
		int width;
		if (font < bitmapFontCount) {
			int glyph;
			if ((glyph = glyphIndex(c, font)) >= 0) {
				width = glyphData[font].charAt(glyph + 2);
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				// Narrowing the clip to the glyph box means only this glyph shows out of the whole
				// font image, which is placed so the glyph's source x and y land on x and y;
				// anchor 20 is TOP | LEFT.
				graphics.clipRect(x, y, width, fontHeights[font]);
				drawSpriteDefault(graphics, fontImageIds[font], x - glyphData[font].charAt(glyph + 0), y - glyphData[font].charAt(glyph + 1), 20);
				// The saved clip is put back so later drawing is not confined to this glyph.
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				graphics.setFont(defaultFont);
				graphics.drawChar(c, x, y, 20);
				width = defaultFont.charWidth(c);
			}
		} else {
			int systemIndex = font - bitmapFontCount;
			Font systemFont = systemFonts[systemIndex];
			graphics.setFont(systemFont);
			if (fontColors[systemIndex] >= 0) {
				graphics.setColor(fontColors[systemIndex]);
			}
			graphics.drawChar(c, x, y, 20);
			width = systemFont.charWidth(c);
		}
		return width;
	}

	private static int drawChars(Graphics graphics, char[] chars, int start, int length, int x, int y, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += drawChar(graphics, chars[i], x + width, y, font);
		}
		return width;
	}

	private static int drawSubstring(Graphics graphics, String text, int start, int length, int x, int y, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += drawChar(graphics, text.charAt(i), x + width, y, font);
		}
		return width;
	}

	static void initData() {
		cellData[0] = -1;
		for (int i = 0; i < 5; i++) {
			animSlots[i] = -1;
		}
		for (int i = 0; i < effectSlots2.length; i++) {
			effectSlots2[i] = -1;
		}
		InputStream input = imageDir.getClass().getResourceAsStream("/mb");
		DataInputStream stream = new DataInputStream(input);
		try {
			messageCount = stream.readShort();
			messages = new String[messageCount];
			for (int i = 0; i < messageCount; i++) {
				messages[i] = stream.readUTF();
				// messageScale comes from the first message whose length is 50 or more, as length
				// / 50; while it stays 0, each next message is tried.
				if (messageScale == 0) {
					messageScale = messages[i].length() / 50;
				}
			}
			input.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	static void computeDrops() {
		long cleared = bitboards[CLEARED_LAYER];
		maxDrop = 0;
		shiftAmount = 0;
		shiftColumn = -1;
		for (int i = 0; i < dropInfo.length; i++) {
			dropInfo[i] = 0;
		}
		// First pass: each cleared cell is marked -1 and records the colour layer findSlot
		// reports, and every kept cell above it in the column gains one row of fall.
		for (int cell = 0; cell < 36; cell++) {
			long bit = 1L << cell;
			if ((cleared & bit) != 0L) {
				int color = findSlot(bit, bitboards);
				cellPhase[cell] = -1;
				clearedColors[cell] = color;
				cellColors[cell] = color;
				dropInfo[cell] = -1;
				if (cell >= 6) {
					// every kept cell above falls one more row
					for (int above = cell - 6; above >= 0; above -= 6) {
						if ((cleared & 1L << above) == 0L) {
							dropInfo[above]++;
							if (dropInfo[above] > maxDrop) {
								maxDrop = dropInfo[above];
							}
						}
					}
				}
			}
		}
		// Second pass encodes refilled cells: count is the number of cleared cells in the column
		// and order is 1 plus those below this cell; cleared rows 3 and 5 give row 3 order 2 and
		// row 5 order 1, both count 2, so row 3 gets -(2 << 16 | 2).
		for (int cell = 0; cell < 36; cell++) {
			if (dropInfo[cell] < 0) {
				int order = 1;
				int count = 0;
				for (int other = cell % 6; other < cell % 6 + 36; other += 6) {
					if (dropInfo[other] < 0) {
						if (other > cell) {
							order++;
						}
						count++;
					}
				}
				dropInfo[cell] = -(order << 16 | count);
				if (count > maxDrop) {
					maxDrop = count;
				}
			}
		}
		// Only a big block that survives and moves needs the two-column correction.
		boolean bigBlockKept = (cleared & bitboards[BIG_BLOCK_LAYER]) == 0L;
		if (bigBlockKept && bestCell >= 0 && (dropInfo[bestCell] != 0 || dropInfo[bestCell + 1] != 0)) {
			// the big block falls as one piece, so the column below it that clears less falls further
			int leftCleared = 0;
			int rightCleared = 0;
			// Counts cleared cells in each block column, starting two rows below the block's top
			// row, that is, under the block.
			for (int cell = bestCell + 12; cell < 36; cell += 6) {
				if (dropInfo[cell] < 0) {
					leftCleared++;
				}
				if (dropInfo[cell + 1] < 0) {
					rightCleared++;
				}
			}
			if (leftCleared > rightCleared) {
				shiftColumn = bestCell % 6 + 1;
				shiftAmount = leftCleared - rightCleared;
				shiftBase = rightCleared;
			} else if (rightCleared > leftCleared) {
				shiftColumn = bestCell % 6;
				shiftAmount = rightCleared - leftCleared;
				shiftBase = leftCleared;
			} else {
				shiftColumn = -1;
				shiftAmount = 0;
				shiftBase = 0;
			}
			if (shiftColumn >= 0) {
				// Adds the extra rows to every cell of the shifted column, kept and refilled
				// alike, keeping the order bits of refilled cells.
				for (int cell = shiftColumn; cell < 36; cell += 6) {
					int drop;
					if (dropInfo[cell] >= 0) {
						dropInfo[cell] += shiftAmount;
						drop = dropInfo[cell];
					} else {
						int order = -dropInfo[cell] >> 16;
						drop = (-dropInfo[cell] & 0xffff) + shiftAmount;
						dropInfo[cell] = -(order << 16 | drop);
					}
					if (drop > maxDrop) {
						maxDrop = drop;
					}
				}
			}
		}
		// Simulates a fall whose speed grows by one per frame up to 14 over maxDrop * 36 units;
		// maxDrop 1 takes 8 frames (36, 35, 33, 30, 26, 21, 15, 8 remaining).
		int step = 0;
		int remaining = maxDrop * 36;
		int frames = 0;
		while (remaining > step) {
			remaining -= step;
			if (step < 14) {
				step++;
			}
			frames++;
		}
		dropFrames = frames;
		// Restarts the drop animation counter in Game.
		Game.dropFrame = 0;
	}

	static void detonateBombs() {
		detonatedBombs = 0L;
		long triggered = 0L;
		long blast = 0L;
		long bombs;
		if ((bombs = bitboards[BOMB_LAYER]) == 0L) {
			return;
		}
		// Only bombs inside a matched group go off; the rest wait and can be set off by a blast.
		for (int group = 0; group < foundFlag; group++) {
			triggered |= bombs & cellMasks[group];
		}
		if (triggered == 0L) {
			return;
		}
		long waiting = bombs & ~triggered;
		// 0xfe186187f marks the border cells, 0x840000021 the four corners
		long border = 0xfe186187fL & triggered;
		long inner = ~0xfe186187fL & triggered;
		long corners = border & 0x840000021L;
		// Each round recomputes blast areas for every triggered bomb, adds any waiting bombs the
		// areas hit, and drops one cell, so chains spread until no triggered bomb is left; areas
		// overlap harmlessly since they are ORed.
		for (int cell = lowestSetBitFrom(triggered, 0); cell != -1; cell = lowestSetBitFrom(triggered, 0)) {
			long bit = 1L << cell;
			if ((triggered & bit) != 0L) {
				// Corner and edge bombs use fixed masks cut to stay on the board, while inner
				// bombs shift one mask by position.
				if (corners != 0L) {
					if ((corners & 1L) != 0L) {
						blast |= 0xc2L;
						triggered |= waiting & 0xc2L;
					}
					if ((corners & 0x40000000L) != 0L) {
						blast |= 0x83000000L;
						triggered |= waiting & 0x83000000L;
					}
					if ((corners & 0x20L) != 0L) {
						blast |= 0xc10L;
						triggered |= waiting & 0xc10L;
					}
					if ((corners & 0x800000000L) != 0L) {
						blast |= 0x430000000L;
						triggered |= waiting & 0x430000000L;
					}
				}
				if (border != 0L) {
					long top = border & 0x1eL;
					long bottom = border & 0x780000000L;
					long left = border & 0x1041040L;
					long right = border & 0x20820800L;
					if (top != 0L) {
						for (int col = 1; col < 5; col++) {
							if ((top & 1L << col) != 0L) {
								long area = 453L << col - 1;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
					if (bottom != 0L) {
						for (int col = 1; col < 5; col++) {
							if ((bottom & 1L << col + 30) != 0L) {
								long area = 5486149632L << col - 1;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
					if (left != 0L) {
						for (int pos = 6; pos < 25; pos += 6) {
							if ((left & 1L << pos) != 0L) {
								long area = 12419L << pos - 6;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
					if (right != 0L) {
						for (int pos = 11; pos < 30; pos += 6) {
							if ((right & 1L << pos) != 0L) {
								long area = 197680L << pos - 11;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
				}
				if (inner != 0L) {
					// the eight neighbours of an inner bomb
					for (int bomb = lowestSetBitFrom(inner, 0); bomb != -1; bomb = lowestSetBitFrom(inner, bomb + 1)) {
						long area = 28999L << bomb - 7;
						blast |= area;
						triggered |= waiting & area;
					}
				}
			}
			// Removing the handled bomb from both sets keeps it from being set off again.
			triggered &= ~bit;
			if ((bit & waiting) > 0L) {
				waiting &= ~bit;
			}
			// Border, corner and inner sets are rebuilt from the updated triggered set for the
			// next round.
			corners = (border = 0xfe186187fL & triggered) & 0x840000021L;
			inner = ~0xfe186187fL & triggered;
		}
		// Hitting any cell of the big block blasts all of it.
		if ((blast & bitboards[BIG_BLOCK_LAYER]) != 0L) {
			blast |= bitboards[BIG_BLOCK_LAYER];
		}
		// Only the 36 board bits are cleared, dropping any bits a shifted mask pushed beyond the
		// board.
		bitboards[CLEARED_LAYER] |= blast & 0xfffffffffL;
		// Records every bomb that ends up cleared, whether matched or chained.
		detonatedBombs = bombs & bitboards[CLEARED_LAYER];
		bitboards[BLAST_FILL_LAYER] = 0L;
		for (int row = 0; row < 6; row++) {
			long rowBits = 0L;
			for (int col = 0; col < 6; col++) {
				if ((blast & cellBit(row, col)) > 0L) {
					rowBits += 1L << col;
				}
			}
			if (rowBits != 0L) {
				// set every bit below the highest blasted one
				long smeared = rowBits | rowBits >> 1;
				smeared |= smeared >> 2;
				smeared |= smeared >> 4;
				smeared |= smeared >> 8;
				smeared |= smeared >> 16;
				smeared |= smeared >> 32;
				// Keeps bits below the highest blasted bit that were not blasted: bits 3 and 5
				// give 0b010111.
				setColumn(row, BLAST_FILL_LAYER, (0xffffffffffffffc0L ^ ~rowBits) & smeared, bitboards);
			}
		}
		long bigBlockFill;
		// The same gap fill runs again over the fill cells that lie on the big block.
		if ((bigBlockFill = bitboards[BIG_BLOCK_LAYER] & bitboards[BLAST_FILL_LAYER]) != 0L) {
			for (int row = 0; row < 6; row++) {
				long rowBits = 0L;
				for (int col = 0; col < 6; col++) {
					if ((bigBlockFill & cellBit(row, col)) > 0L) {
						rowBits += 1L << col;
					}
				}
				if (rowBits != 0L) {
					long smeared = rowBits | rowBits >> 1;
					smeared |= smeared >> 2;
					smeared |= smeared >> 4;
					smeared |= smeared >> 8;
					smeared |= smeared >> 16;
					smeared |= smeared >> 32;
					setColumn(row, BLAST_FILL_LAYER, (0xffffffffffffffc0L ^ ~rowBits) & smeared, bitboards);
				}
			}
		}
	}

	private static void pushCell(int cell) {
		cellStack[stackSize++] = cell;
	}

	private static int popCell() {
		return cellStack[--stackSize];
	}

	// flood fills same-coloured cells; groups of three or more are stored in groupMasks
	static void findGroups(long[] board, boolean mark) {
		board[MATCHED_LAYER] = 0L;
		// In game state 2 no groups are searched, so groupCount keeps its old value.
		if (Game.state == 2) {
			return;
		}
		long visited = 0L;
		long colorMask = -1L;
		foundFlag = 0;
		for (int cell = 0; cell < 36; cell++) {
			long bit;
			int color;
			// colorMask follows the current cell's colour layer; when findSlot gives no valid
			// index it keeps the previous cell's mask, starting from all bits.
			if ((color = findSlot(bit = 1L << cell, board)) >= 0 && color < board.length) {
				colorMask = board[color];
			}
			if ((visited & bit) == 0L) {
				stackSize = 0;
				int size = 1;
				long group;
				if ((bit & board[BIG_BLOCK_LAYER]) != 0L) {
					// Only the block's top-left cell starts a fill for the block; its other cells
					// are skipped until the block is added as a whole.
					if (bestCell != cell) {
						continue;
					}
					pushBigBlock();
					// 195 covers the 2 x 2 cells of the big block
					group = 195L << bestCell;
				} else {
					pushCell(cell);
					group = bit;
				}
				// Depth-first fill over right, down, left and up neighbours; a neighbour joins
				// when it has the same colour and is not yet in the group.
				while (stackSize > 0) {
					int current;
					int row = (current = popCell()) / 6;
					int col;
					if ((col = current % 6) < 5) {
						long next = 1L << current + 1;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bestCell;
							} else {
								pushCell(current + 1);
								group |= next;
							}
							// The whole big block counts as one toward the size of three.
							size++;
						}
					}
					if (row < 5) {
						long next = 1L << current + 6;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bestCell;
							} else {
								pushCell(current + 6);
								group |= next;
							}
							size++;
						}
					}
					if (col > 0) {
						long next = 1L << current - 1;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bestCell;
							} else {
								pushCell(current - 1);
								group |= next;
							}
							size++;
						}
					}
					if (row > 0) {
						long next = 1L << current - 6;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bestCell;
							} else {
								pushCell(current - 6);
								group |= next;
							}
							size++;
						}
					}
				}
				if (size >= 3) {
					others[foundFlag] = color;
					Game.bonusPending[foundFlag] = (group & board[charStep]) != 0L;
					cellMasks[foundFlag++] = group;
				}
				// Every cell of a found group, kept or not, is skipped as a later starting point.
				visited |= group;
			}
		}
		if (foundFlag == 0) {
			comboCount = 0;
		}
		// At hintLevel 2 or more, groups are found but not marked in MATCHED_LAYER.
		if (foundFlag > 0 && mark && hintLevel < 2) {
			buildEdges();
			for (int group = 0; group < foundFlag; group++) {
				board[MATCHED_LAYER] |= cellMasks[group];
			}
			// Queues event 99 once, on the first marked match at hintLevel 1.
			if (!matchHintShown && hintLevel == 1) {
				matchHintShown = true;
				Game.eventQueue[Game.eventCount] = 99;
				Game.eventCount++;
			}
		}
	}

	/**
	 * Pushes all four cells, so the fill continues from every side of the block.
	 */
	private static void pushBigBlock() {
		pushCell(bestCell);
		pushCell(bestCell + 1);
		pushCell(bestCell + 6);
		pushCell(bestCell + 6 + 1);
	}
    // ---- from BC.2 ----

    static int width;
    static int height;
    static int halfWidth;
    static int halfHeight;
    static int menuY = 0;
    static int[] colorTable;

    // Layer indices into the board's bitboard array; qualified so that layers declared further down may be read.

    static final int[] hintCells = new int[4];
    static final long[] clone = new long[maskCount];
    static final long[] targetBits = new long[maskCount];
    static final int[] cellOrder = new int[36];
    static final int[] popupWidth = new int[30];
    static final int[] popupHeight = new int[30];
    static final int[] maskStack = new int[36];
    static int bonusChanceLimit = 0;
    static int bonusInterval = 0;
    static boolean autoPlay = true;
    static boolean hasTarget = false;
    static int dragColumn = -1;
    static int hintDepth = -1;
    static long columnMask = 0L;
    static int firstBonus = -1;
    static int secondBonus = -1;
    static long bonusMask = 0L;
    static int cellIndex;
    static int target;
    static int dragIndex;
    static int dragType;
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
                            int big = randomInt(bitCount(mask));
                            int seen = -1;
                            // pick the big-th colour still left in mask
                            for (small = 0; small < cellCount && ((1 << small & mask) == 0 || ++seen != big); small++) {
                            }
                        } else {
                            small = "".charAt(Game.demoIndex * 3 + placed);
                        }

                        mask &= ~(1 << small);
                        moveBits(cells, small, bit);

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

                    if (hintEnabled && target != -1L && bestCell < 0 && (Game.level > 1 || Game.mode == 4)) {
                        int freeMask = (1 << charLimit) - 1;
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
                                if ('\0' < charLimit) {
                                    int special;
                                    int specialBit;
                                    do {
                                        special = randomInt(charLimit);
                                        specialBit = 1 << special;
                                    } while ((freeMask & specialBit) == 0);
                                    freeMask &= ~specialBit;
                                    createSelection(cell, special);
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
                        for (int n = 0; n < hintDepth; n++) {
                            if (strict && countLongBits(cells[charLimit]) < 3) {
                                hintCells[n] = randomInt(cellCount);
                            } else {
                                hintCells[n] = randomInt(cellCount - 1);
                            }
                        }
                    }

                    if (target != -1L && (Game.mode == 4 || Game.level <= 1)) {
                        System.arraycopy(cells, 0, targetBits, 0, targetBits.length);

                        for (int n = 35; n >= 0; n--) {
                            swapCells(targetBits, n);
                        }

                        if (!hasTarget && dragColumn >= 0) {
                            for (int n = 0; n < hintDepth; n++) {
                                moveBits(targetBits, hintCells[n], 1L << dragColumn + (hintDepth - n - 1) * GRID_COLUMNS);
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
            if (depth == charLimit)
                return false;
        } else if (depth == charLimit) {
            if ((countLongBits(cells[charLimit]) > 3))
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

    // Moves the cells of one column down by the number of rows stored in dropInfo.
    static void swapCells(long[] cells, int colorIndex) {
        int id = (dropInfo[colorIndex] >= 0 ? dropInfo[colorIndex] : 0);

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
                    int start = lowestSetBitFrom(cellMasks[0], index * GRID_COLUMNS);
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
                        end = lowestSetBitFrom(cellMasks[0] & columnMask << index, 0);
                        cellIndex = start / GRID_COLUMNS;
                        dragIndex = end / GRID_COLUMNS;
                    } else {
                        end = lowestSetBitFrom(cellMasks[0] & columnMask << index, 0);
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
            int value = columnDirection(cursorRow3, bitboards);
            cursorRow2 = cursorRow3;
            cursorCol = -1;
            targetRow = (value != 0) ? (cursorRow2 + value) : -1;

            if ((Game.keysPressed & 0x1000) != 0 || isBlinkOn(0x1000, 5)) {
                dragX = -5;
                Game.trigger(9);
                setScreen(0);

            } else if ((Game.keysPressed & 0x2000) != 0 || isBlinkOn(0x2000, 5)) {
                dragX = 5;
                Game.trigger(9);
                setScreen(0);
            }
        } else {
            int v = rowDirection(cursorCol3, bitboards);

            cursorRow2 = -1;
            cursorCol = cursorCol3;

            downTarget = (v != 0 ? (cursorCol + v) : -1);

            if ((Game.keysPressed & 0x4000) != 0 || isBlinkOn(0x4000, 5)) {
                colShift = -5;
                setScreen(0);
                Game.trigger(9);

            } else if ((Game.keysPressed & 0x8000) != 0 || isBlinkOn(0x8000, 5)) {
                colShift = 5;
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
                shiftColumn(row, false, cells, false);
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
                        int fd = lowestSetBitFrom(cellMasks[0], row * GRID_COLUMNS) / GRID_COLUMNS;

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
                        int fd = lowestSetBitFrom(cellMasks[0], row * GRID_COLUMNS) / GRID_COLUMNS;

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
                    shiftColumn(column, true, cells, false);

                    if (foundFlag > 0) {
                        int fd = (lowestSetBitFrom(cellMasks[0] & columnMask << column, 0)) % GRID_COLUMNS;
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
                    shiftColumn(column, false, cells, false);
                    if (foundFlag > 0) {
                        int fd = (lowestSetBitFrom(cellMasks[0] & columnMask << column, 0)) % GRID_COLUMNS;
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
        } else if (Game.demoMode || Game.mode == 4 || Game.state == 3 || !autoPlay || bonusInterval == 0 || bonusMask != 0L) {
            return false;
        }

        int v = countFree(cells);

        if (v >= bonusInterval) {
            return false;
        }

        int v2 = 0;

        if (Game.bonusChance > bonusChanceLimit) {
            Game.bonusChance = bonusChanceLimit;
        }

        Game.bonusChance -= 3 * v;
        v2 = randomInt(100);

        if (v2 <= Game.bonusChance) {
            int index = 0;

            for (index = randomInt(36); hasBits(1L << index, gridIndex, cells) ||
                    hasBits(1L << index, charStep, cells); ) {
                index = randomInt(36);
            }

            if (firstBonus == -1) {
                firstBonus = drawPhase;
            } else if (secondBonus == -1) {
                secondBonus = drawPhase;
            } else {
                return false;
            }

            Game.eventQueue[Game.eventCount] = 301;
            Game.eventCount += 1;

            setBits(1L << index, charStep, cells);
            bonusMask |= 1L << index;
            return true;
        }
        return false;
    }

    private static int countFree(long[] cells) {
        return bitCount((int) cells[charStep]) + bitCount((int) (cells[charStep] >> 32));
    }

    private static void setVariant(long bits, int layer) {
        for (int n = variantFirst; n < variantEnd; n++) {
            clearBits(bits, n, bitboards);
        }
        setBits(bits, layer, bitboards);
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
        setBits(bits, layer, bitboards);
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
        boolean here = getColumn(column, charStep, cells) > 0L;
        boolean there = !here && shift != 0 && getColumn(column + shift, charStep, cells) > 0L;
        if (!here && !there) {
            return false;
        }
        return true;
    }

    static boolean isBlockedAt(long[] cells, int row) {
        int shift = columnDirection(row, cells);
        boolean here = (cells[charStep] & 63L << row * 6) > 0L;
        boolean there = !here && shift != 0 && (cells[charStep] & 63L << (row + shift) * 6) > 0L;
        if (!here && !there) {
            return false;
        }
        return true;
    }

    // Moves popup index clear of the other active popups and inside the play area; false when no spot is found.
    private static boolean placePopup(int index) {
        int tries = 0;
        int x = boxX[index];
        int y = boxY[index];
        int w = popupWidth[index];
        int h = popupHeight[index];
        boolean overlapping = true;
        int right = areaLeft + 216;
        int bottom = areaTop + 216;
        for (int pass = 0; overlapping && pass < 110; pass++) {
            overlapping = false;
            for (int other = 0; other < boxX.length; other++) {
                if (boxActive[other] != -1 && other != index) {
                    int otherX = boxX[other];
                    int otherY = boxY[other] - boxActive[other];
                    if ((otherX >= x && otherX <= x + w || x >= otherX && x <= otherX + popupWidth[other])
                            && (otherY >= y && otherY <= y + h || y >= otherY && y <= otherY + popupHeight[other])
                            || x < areaLeft || y < areaTop
                            || x + w > right || y + h > bottom) {
                        overlapping = true;
                        tries++;
                        x = boxX[index];
                        y = boxY[index];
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
                        boxActive[index] = -1;
                        return false;
                    }
                }
            }
        }
        boxX[index] = x;
        boxY[index] = y;
        popupWidth[index] = w;
        popupHeight[index] = h;
        return true;
    }

    private static void addBox(int x, int y, int w, int h, int value) {
        for (int n = 0; n < boxX.length; n++) {
            if (boxActive[n] == -1) {
                boxX[n] = x;
                boxY[n] = y;
                popupWidth[n] = w;
                popupHeight[n] = h;
                boxKind[n] = value;
                boxLocked[n] = false;
                boxActive[n] = 0;
                return;
            }
        }
    }
    // ---- from BC.3 ----


    
    static int bitmapGlyphCount;
    
    static final int[] groupStarts;
    
    static final int[] columnHeights;
    
    static final int[] rowOffsets;
    
    static final int[][] pathPoints;
    
    static final int[] cellA;
    
    static final int[] cellB;
    
    static final int[] cellC;
    
    static final int[] cellD;
    
    static int bounceStep;
    
    static int maxPathLength;
    
    static final int[] edgePoints;
    
    static final int[] edgeEnds;
    
    static int pendingDigit;
    static {
        groupStarts = new int[13];
        columnHeights = new int[12];
        rowOffsets = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        pathPoints = new int[12][64];
        cellA = new int[32];
        cellB = new int[32];
        cellC = new int[32];
        cellD = new int[32];
        maxPathLength = 0;
        edgePoints = new int[128];
        edgeEnds = new int[128];
        pendingDigit = -1;
    }
    
    static int cellUnitW;
    
    static int stepX;
    
    static int gridLeft;
    
    static int cellUnitH;
    
    static int halfH;
    
    static int cycleLength;
    
    static int halfRows;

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
        int num = (PuzzleCanvas.screenWidth2 - x) / 2;
        for (int i = 0; i < difficulty; ++i) {
            if (PuzzleCanvas.pendingDigit != -1 && (PuzzleCanvas.pendingDigit == -1 || i == difficulty - 1)) {
                if (PuzzleCanvas.pendingDigit != -1) {
                    final int n = "\030\030\030\030\030\030\030\030".charAt(2 * PuzzleCanvas.pendingDigit + 1) - getImageHeight(41);
                    final char char1 = "\030\030\030\030\030\030\030\030".charAt(2 * PuzzleCanvas.pendingDigit + 1);
                    final char char2 = "\030\030\030\030\030\030\030\030".charAt(2 * PuzzleCanvas.pendingDigit);
                    g.setClip(num - (digitWidth - getImageWidth(41)) / 2, 249 - n / 2, char2, "\030\030\030\030\030\030\030\030".charAt(2 * PuzzleCanvas.pendingDigit + 1));
                    drawSpriteDefault(g, 6, num - (digitWidth - getImageWidth(41)) / 2, 249 - n / 2 - char1, 20);
                    --PuzzleCanvas.pendingDigit;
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
            if (appearTimer[i] > -1) {
                final int frame;
                if ((frame = appearTimer[i]) < 0) {
                    return;
                }
                if (colBitIndex[i] == -1) {
                    ++i;
                    continue;
                }
                final int n11 = frame * 4;
                final char sprite = "\053\144\145\146\147\150\151\152\153".charAt(colBitIndex[i]);
                if (appearTimer[i] > 6) {
                    if (appearTimer[i] == 7) {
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
            if (vanishTimer[i] > -1) {
                final int frame;
                if ((frame = vanishTimer[i]) == -1) {
                    return;
                }
                if (hintFrom[i] == -1) {
                    ++i;
                    continue;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                final char sprite = "\210\211\212\213\214\215\216\217\220".charAt(hintFrom[i]);
                final char char3 = "\066\066\066\066\066\066\066\066".charAt(2 * frame + 1);
                final char char4 = "\066\066\066\066\066\066\066\066".charAt(2 * frame);
                final char char5 = "\066\066\066\066\066\066\066\066".charAt(2 * frame + 1);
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
            if (n8 > PuzzleCanvas.halfRows) {
                n8 = PuzzleCanvas.cycleLength - n8;
            }
            n7 = n8 * cellSize;
        }
        if (blockId >= 0) {
            if (n3 < 0 && visualBrick) {
                if (cellIndex == bestCell) {
                    g.clipRect(n, n2, cellSize, cellSize);
                    drawSpriteDefault(g, (int)"\031\032\033\034\035\036\037\040\041".charAt(blockId), n, n2, 20);
                    drawCellItem(g, n4, n5, blockId, bitMask, true);
                }
            }
            else {
                final int n9 = (n3 >= 0) ? n3 : blockId;
                g.clipRect(n, n2, cellSize, cellSize);
                drawSpriteDefault(g, (int)"\031\032\033\034\035\036\037\040\041".charAt(n9), n, n2 - n7, 20);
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
        final int n7 = ((Game.mode != 2 && (bitboards[clipRight] & n4) == 0x0L) || (Game.mode == 2 && !Game.hideItems)) ? 1 : 0;
        if (n7 != 0) {
            if ((bitboards[boardMaxX] & n4) != 0x0L) {
                final int n9 = n2 - PuzzleCanvas.halfH;
                n -= 2;
                g.clipRect(n, n9, getImageWidth(111), PuzzleCanvas.cellUnitH);
                int n8 = PuzzleCanvas.bounceStep;
                if (n8 > 4) {
                    n8 = 8 - n8;
                }
                drawSpriteDefault(g, 111, n, n9 - n8 * PuzzleCanvas.cellUnitH, 20);
                drawCellOverlay(g, n + 2, n9 + 2, n4);
                return;
            }
            drawSpriteDefault(g, 160, n, n2, 20);
            drawCellOverlay(g, n, n2, n4);
            return;
        }
        drawSpriteDefault(g, (int)"\054\055\056\057\060\061\062\064\065".charAt(n3), n, n2, 20);
    }

    private static void drawCellOverlay(final Graphics g, final int n, final int n2, final long n3) {
        final int n4 = findRow(n3);
        int n5 = PuzzleCanvas.cellUnitW * n4;
        int n6 = n + 2;
        int n7 = n2 + 2;
        if ((bitboards[maskSlot] & n3) == 0x0L) {
            if ((bitboards[minCol] & n3) != 0x0L) {
                n6 -= PuzzleCanvas.stepX;
            }
            else if ((bitboards[maxCol] & n3) != 0x0L) {
                n6 += PuzzleCanvas.stepX;
            }
            else if ((bitboards[minBlock] & n3) != 0x0L) {
                n7 -= PuzzleCanvas.stepX;
            }
            else if ((bitboards[maxBlock] & n3) != 0x0L) {
                n7 += PuzzleCanvas.stepX;
            }
        }
        g.clipRect(n6, n7, PuzzleCanvas.gridLeft, PuzzleCanvas.cellUnitW);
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
        final int frameOffset = n3 * PuzzleCanvas.cellUnitW;
        g.clipRect(Math.max(n4, n5), n6, PuzzleCanvas.gridLeft, PuzzleCanvas.cellUnitW);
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
                while (j >= n10 - n16 && j >= 0) {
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
                    final char char1 = "\125\126\127\130\131\134\135\136\137".charAt(groupStarts[i]);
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
        for (int i = 0; i < PuzzleCanvas.foundFlag; ++i) {
            int n = -1;
            comboCount |= 1 << i;
            rowOffsets[i] = 0;
            for (int j = 0; j < 36; ++j) {
                if ((cellMasks[i] & 1L << j) != 0L) {
                    final int n3 = j % 6;
                    final int n2 = j / 6;
                    if (n2 == 0 || (cellMasks[i] & 1L << j - 6) == 0L) {
                        ++n;
                        PuzzleCanvas.edgePoints[n] = PuzzleCanvas.originX + n3 * 36;
                        PuzzleCanvas.edgePoints[n + 1] = PuzzleCanvas.originY + n2 * 36;
                        PuzzleCanvas.edgeEnds[n] = PuzzleCanvas.originX + n3 * 36 + 36;
                        PuzzleCanvas.edgeEnds[n + 1] = PuzzleCanvas.originY + n2 * 36;
                        ++n;
                    }
                    if (n3 == 0 || (cellMasks[i] & 1L << j - 1) == 0L) {
                        ++n;
                        PuzzleCanvas.edgePoints[n] = PuzzleCanvas.originX + n3 * 36;
                        PuzzleCanvas.edgePoints[n + 1] = PuzzleCanvas.originY + n2 * 36 + 36;
                        PuzzleCanvas.edgeEnds[n] = PuzzleCanvas.originX + n3 * 36;
                        PuzzleCanvas.edgeEnds[n + 1] = PuzzleCanvas.originY + n2 * 36;
                        ++n;
                    }
                    if (n2 == 5 || (cellMasks[i] & 1L << j + 6) == 0L) {
                        ++n;
                        PuzzleCanvas.edgePoints[n] = PuzzleCanvas.originX + n3 * 36 + 36;
                        PuzzleCanvas.edgePoints[n + 1] = PuzzleCanvas.originY + n2 * 36 + 36;
                        PuzzleCanvas.edgeEnds[n] = PuzzleCanvas.originX + n3 * 36;
                        PuzzleCanvas.edgeEnds[n + 1] = PuzzleCanvas.originY + n2 * 36 + 36;
                        ++n;
                    }
                    if (n3 == 5 || (cellMasks[i] & 1L << j + 1) == 0L) {
                        ++n;
                        PuzzleCanvas.edgePoints[n] = PuzzleCanvas.originX + n3 * 36 + 36;
                        PuzzleCanvas.edgePoints[n + 1] = PuzzleCanvas.originY + n2 * 36;
                        PuzzleCanvas.edgeEnds[n] = PuzzleCanvas.originX + n3 * 36 + 36;
                        PuzzleCanvas.edgeEnds[n + 1] = PuzzleCanvas.originY + n2 * 36 + 36;
                        ++n;
                    }
                }
            }

            int n8 = 0;
            PuzzleCanvas.pathPoints[i][n8++] = PuzzleCanvas.edgePoints[0];
            PuzzleCanvas.pathPoints[i][n8++] = PuzzleCanvas.edgePoints[1];

            PuzzleCanvas.pathPoints[i][n8++] = PuzzleCanvas.edgeEnds[0];
            PuzzleCanvas.pathPoints[i][n8++] = PuzzleCanvas.edgeEnds[1];
            int n9;
            for (n9 = 2; n9 != n + 3; n9 += 2) {
                for (int n11 = 2; n11 < n; n11 += 2) {
                    if (PuzzleCanvas.pathPoints[i][n9] == PuzzleCanvas.edgePoints[n11] && PuzzleCanvas.pathPoints[i][n9 + 1] == PuzzleCanvas.edgePoints[n11 + 1]) {
                        PuzzleCanvas.pathPoints[i][n8++] = PuzzleCanvas.edgeEnds[n11];
                        PuzzleCanvas.pathPoints[i][n8++] = PuzzleCanvas.edgeEnds[n11 + 1];
                    }
                }
            }
            if (n9 > PuzzleCanvas.maxPathLength) {
                PuzzleCanvas.maxPathLength = n9;
            }
            PuzzleCanvas.columnHeights[i] = n9;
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
            final int originX = PuzzleCanvas.originX;
            final int originY = PuzzleCanvas.originY;
            final int n3;
            final int n4 = n3 = 36;
            if ((n2 = lowestSetBitFrom(bitboards[charStep], n2 + 1)) == -1) {
                return;
            }
            final int n5 = originY + n2 / 6 * n4;
            final int n6 = originX + n2 % 6 * n4;
            if ((PuzzleCanvas.bonusMask & 1L << n2) != 0x0L) {
                int n7 = n3;
                if (++i != 2 && PuzzleCanvas.firstBonus != -1) {
                    if (i == 1) {
                        n7 = n3 + PuzzleCanvas.firstBonus;
                    }
                }
                else {
                    n7 = n3 + PuzzleCanvas.secondBonus;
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
            final int originX = PuzzleCanvas.originX;
            final int originY = PuzzleCanvas.originY;
            if ((n2 = lowestSetBitFrom(bitboards[PuzzleCanvas.charStep], n2 + 1)) == -1) {
                return;
            }
            int k = originY + n2 / 6 * 36;
            int n3 = originX + n2 % 6 * 36;
            if (Game.state == 9) {
                if (PuzzleCanvas.cursorCol != n2 % 6 && PuzzleCanvas.downTarget != n2 % 6) {
                    if (PuzzleCanvas.cursorRow2 == n2 / 6 || PuzzleCanvas.targetRow == n2 / 6) {
                        n3 += PuzzleCanvas.dragX;
                    }
                }
                else {
                    k += PuzzleCanvas.colShift;
                }
            }
            if ((PuzzleCanvas.bonusMask & 1L << n2) == 0x0L) {
                g.clipRect(n3, k, getImageWidth(147), getImageHeight(147));
                drawSpriteDefault(g, 147, n3, k, 20);
            }
            int n7 = 0;
            int slot = -1;
            for (int i = 0; i < 30; ++i) {
                if (PuzzleCanvas.cellA[i] != -1 && PuzzleCanvas.cellA[i] == n2) {
                    n7 = 1;
                    slot = i;
                    break;
                }
            }
            if (n7 != 0) {
                if (PuzzleCanvas.cellD[slot] == 5) {
                    PuzzleCanvas.cellA[slot] = -1;
                }
                else {
                    drawMiniIcon(g, n3 + PuzzleCanvas.cellB[slot], k + PuzzleCanvas.cellC[slot], PuzzleCanvas.cellD[slot]);
                    PuzzleCanvas.cellD[slot]++;
                }
            }
            else if (randomInt(7) == 1) {
                for (int l = 0; l < 30; l++) {
                    if (PuzzleCanvas.cellA[l] == -1) {
                        PuzzleCanvas.cellA[l] = n2;
                        PuzzleCanvas.cellD[l] = 0;
                        final int n10 = randomInt("\004\004\014\010\010\024\024\014".length() / 2) * 2;
                        PuzzleCanvas.cellB[l] = "\004\004\014\010\010\024\024\014".charAt(n10);
                        PuzzleCanvas.cellC[l] = "\004\004\014\010\010\024\024\014".charAt(n10 + 1);
                        break;
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth2, screenHeight2);
    }
    // ---- from BC.4 ----

    static int selectedIndex = 0;
    static boolean pending = false;
    static int subState;
    // Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE

    // Font.STYLE_PLAIN, STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED

    // Font.FACE_SYSTEM, FACE_MONOSPACE, FACE_PROPORTIONAL

    static String[] textLines;
    static String[] splitLines;
    static int[] lineStarts;
    static int[] lineEnds;
    static int tickCount;

    // Indices into the tileImageIds bit-mask table.

    static final boolean[] options = new boolean[13];
    static final int[] slotCounts = new int[12];
    static int hintCount = -1;
    static int currentLevel = 0;
    static int shownLevel;
    static int sparkleStep = 0;
    static int effectWidth;
    static int hudY = 0;
    static int scrollIndex = 0;
    static int scrollX = 1024 * screenWidth2;
    static int scrollOffset = 0;
    static int scrollSpeed = -8192;
    static int scrollAccel = 7168;
    static int scrollRest = 24576;
    static int scrollTarget = 0;
    static boolean isScrolling = false;
    static int digitWidth = 0;
    static int digitHeight = 0;
    static int boxY2 = 0;
    static Image imageLarge = null;
    static Image imageSmallA = null;
    static Image imageSmallB = null;
    static Image imageSmallC = null;
    static boolean scrollDone = false;
    static boolean moving;

    //-----------------------------------------------------------------------
    // Board
    //-----------------------------------------------------------------------
    private static void drawTiles(Graphics g, int dt, int boardX, int boardY)
    {
        g.setClip(boardX, boardY, 216, 216);
        moving = true;

        if (Game.dropStep == 0)
        {
            boxY2 = 0;

            // Release any stale flags from the previous turn.
            for(int t = 0; t < 36; t++){
            	if(dropInfo[t] != 0){
            		long m = 1L << t;
            		cellOffsets[t] = 0;
            		bitboards[raiseSlot] &= ~m;
            		bitboards[up2Slot] &= ~m;
            		bitboards[holdSlot] &= ~m;
            		bitboards[shi2Slot] &= ~m;
            		bitboards[shi4Slot] &= ~m;
            	}
            }
        }
        boxY2 += Game.dropStep;

        for (int t = 0; t < 36; t++)
        {
        	long m = 1L << t;
        	int sl = findSlot(m,bitboards);
            if (sl < 0)
                continue;

            boolean hint = false;
            int x = boardX + 36 * (t % 6);
            int y, vis, d;
            boolean skipThisTile = false;

            if(bestCell == t)
            {
            	hint = true;
            }
            else
            	if ((bitboards[blockCell] & m) != 0)
            		continue;

            if (dropInfo[t] >= 0)
            {
                if ((bitboards[lockCell] & 1L << t) == 0){
                    d = dropInfo[t] * 36;
                	y = boardY + 36 * (t / 6) + Math.min(boxY2, d);
                	vis = boxY2;
                }
                else{
                    d = dropInfo[t] * 36;
                    y = boardY + 36 * (t / 6) + Math.min(-Game.fallOffset, d);
                	vis = -Game.fallOffset;
                }
            }
            else
            {
                // Negative entries pack the rows above the board (high half)
                // and the number of cells to fall (low half).
                int ls  = -dropInfo[t] >> 16;
                int ink = -dropInfo[t] & 0xFFFF;

                int maxd;
                int bmm = Math.min(20 * -ls + dt * 3, 0);
                if(hasTarget && t % 6 == dragColumn)
                {
                	d = (ink + hintDepth) * 36;
                	vis = boxY2 + bmm;
                	maxd = boardY - ls * 36;
                	y = maxd + Math.min(vis, d) - hintDepth * 36;
                }
                else if ((bitboards[lockCell] & columnMask << t % 6) != 0)
                {
	            	d = ink * 36;
    		    	vis = -Game.fallOffset - ls * 20;
    		    	maxd = boardY - ls * 36;
    		        y = maxd + Math.min(d, vis);
                }
                else
                {
                    d = ink * 36;
                    vis = boxY2 + bmm;
                    maxd = boardY - ls * 36;
                    y = maxd + Math.min(boxY2 + bmm, ink * 36);
                }
            }

            if (vis < d)
                moving = false;

            if ((dropInfo[t] != 0)
                    && (d > vis))
            {
                cellOffsets[t]--;
                if (cellOffsets[t] < -4)
                	cellOffsets[t] = -4;

                bitboards[raiseSlot] |= m;
                bitboards[shi4Slot] |= m;
            }
            else
            {
                stepCellOffset(t, skipThisTile);
            }

            int iy = y + cellOffsets[t];

            if (hasBits(1L << t, lockCell, bitboards)) {}

            drawCellWithOffset(g, t, x, y, -1, hint, x, iy);

            if (hasBits(m, charStep,bitboards))
            {
                g.setClip(boardX, boardY, 216, 216);
                g.clipRect(x, y, getImageWidth(147), getImageHeight(147));
                drawSpriteDefault(g,147,x,y,Graphics.LEFT | Graphics.TOP);
            }
        }

        if (!hasTarget && bestCell >= 0 && dragColumn >= 0)
        {
            for (int m = 0; m < hintDepth; m++)
            {
                int x = boardX + dragColumn * 36;
                int h = hintDepth - m + hintCount;
                int y = boardY - h * 36 + Math.min(boxY2, (hintCount + hintDepth) * 36);

                drawCellSprite(g,6 * m + dragColumn, x, y, hintCells[hintDepth - m - 1],false);
            }
        }


        g.setClip(0, 0, screenWidth, screenHeight);
    }

    //-----------------------------------------------------------------------
    // HUD numbers: stage number and level counter
    //-----------------------------------------------------------------------
    private static void drawHud2(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (Game.mode == 2)
        {
            drawInt(g, Game.stage + 1, 202, 8, 3);

            return;
        }

        if (Game.mode != 4 && !Game.hideHud)
        {
            int p = Math.max(Game.level, 1);
            int sx = 0;

            if (Game.mode != 3)
            {
                drawInt(g, p, 210, 250, 3);
            }
            else
            {
                drawInt(g, p - 4, 210, 250, 3);
            }
        }

        int n = Game.points - shownLevel;
        int px = 216 - numberWidth(n,1);
        drawInt(g, n, px, hudY, 1);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    //-----------------------------------------------------------------------
    // Draws a number digit by digit from the glyph table and returns
    // the width drawn.
    //-----------------------------------------------------------------------
    private static int drawInt(Graphics g, int value, int x, int y, int font, int style)
    {
        int width = 0;

        // Higher digits first; each digit follows the width drawn so far.
        if (value > 9)
            width = 0 + drawInt(g, value / 10, x + 0, y, font, style);

        char c = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + style * (glyphCount / 4));
        drawChar(g, c, x + width, y, font);

        return width + charWidth(c, font);
    }

    //-----------------------------------------------------------------------
    // Score popups rising above the board
    //-----------------------------------------------------------------------
    private static void drawFloatingScores(Graphics g)
    {
        if ((Game.hideHud) || Game.state == 3 || Game.state == 10)
            return;

        int i = 0;

        for (i = 0; i < boxX.length; i++)
        {
        	g.setClip(0, 0, screenWidth, screenHeight);

            if (boxActive[i] == -1)
                continue;

            boxActive[i]++;
            int offD = -1 * boxActive[i]; // float upward

            if (boxActive[i] == 20)
                boxActive[i] = -1;

            if (!boxLocked[i])
            {
                boolean last = placePopup(i);

                if (last)
                    boxLocked[i] = true;
            }

            if (boxLocked[i])
            {
                int f = 0;

                if ((20 + offD) <= 6)
                    f = 3 - (20 + offD) / 2;

                if (boxKind[i] == -2000)
                {
                    f *= 16;
                    g.clipRect(boxX[i], boxY[i] + offD, getImageWidth(61), 16);
                    drawSpriteDefault(g, 61, boxX[i], boxY[i] + offD - f,Graphics.LEFT | Graphics.TOP);
                }
                else if (boxKind[i] == -1000)
                {
                    f *= 16;
                    g.clipRect(boxX[i], boxY[i] + offD, getImageWidth(161), 16);
                    drawSpriteDefault(g, 161, boxX[i], boxY[i] + offD - f,Graphics.LEFT | Graphics.TOP);
                }
                else if (boxKind[i] <= 0)
                {
                    g.clipRect(boxX[i] - 1, boxY[i] + offD, digitWidth, digitHeight + 2);
                    drawSpriteDefault(g, 20, boxX[i] - digitWidth * 10, boxY[i] + offD - f * digitHeight,Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);

                    drawInt(g, -1 * boxKind[i], boxX[i] + digitWidth, boxY[i] + offD, 3, f);
                }
                else
                {
                    drawInt(g, boxKind[i], boxX[i], boxY[i] + offD, 3, f);
                }
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    //-----------------------------------------------------------------------
    // Effect dots: four ints each (x, y, remaining life, frame)
    //-----------------------------------------------------------------------
    private static void drawEffects(Graphics g)
    {
        g.setClip(0, 0, screenWidth, screenHeight);

        if (dotStates[0] == -1)
            return;

        int j0, j1, j2, j3;
        j1 = j0 = 0;
        j2 = j1;
        int i = j2;
        j3 = j2;
        i = j2;

        for (i = 0; i < dotStates.length; i += 4)
        {
        	if(dotStates[i+2] >= 0){
	            dotStates[i + 2]--;
	            dotStates[i + 3]++;

	            int s = dotStates[i + 3] % 4;
	            j0 = "\030\030\030\030\030\030\030\030".charAt(2 * s + 1);
	            j1 = "\030\030\030\030\030\030\030\030".charAt(2 * s);
	            j2 = "\030\030\030\030\030\030\030\030".charAt(2 * s + 1);

	            g.clipRect(dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1], j1, j2);
	            drawSpriteDefault(g, 6, dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1] - j0,Graphics.LEFT | Graphics.TOP);

	            g.setClip(0, 0, screenWidth, screenHeight);
	            g.clipRect(dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1], j1, j2);
	            drawSpriteDefault(g, 6, dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1] - j0,Graphics.LEFT | Graphics.TOP);
        	}
        	else{
        		dotStates[i + 0] = -1;
        		dotStates[i + 1] = -1;
    			dotStates[i + 2] = -1;
                dotStates[i + 3] = -1;
        	}
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    //-----------------------------------------------------------------------
    // Effect dots: fixed-size pool, so once it is full new effects
    // simply never start.
    //-----------------------------------------------------------------------
    static void addEffect(int x, int y, int life)
    {
        // Find the first free slot (negative x) and put the
        // new effect into it.
        int s = 0;

        while (dotStates[s] >= 0)
        {
            s += 4;

            if (s >= dotStates.length)
                return; // pool full, drop the dot
        }

        dotStates[s + 0] = x;
        dotStates[s + 1] = y;
        dotStates[s + 2] = life; // >= 0 => "active"
        dotStates[s + 3] = randomInt(4); // starting frame
    }

    //-----------------------------------------------------------------------
    // Draws one 9x9 icon frame from sprite 38.
    //-----------------------------------------------------------------------
    private static void drawMiniIcon(Graphics g, int x, int y, int kind)
    {
        int pad = 0;

        // kind 3 -> frame 1, kind 4 -> frame 0, kinds above 4 are not drawn.
        if (kind == 3)
            pad += 2;
        else if (kind == 4)
            pad += 4;
        else if (kind > 4)
            return;

        g.setClip(0, 0, screenWidth, screenHeight);
        g.clipRect(x, y, 9, 9);

        drawSpriteDefault(g, 38, x - (kind - pad) * 9, y,Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    //-----------------------------------------------------------------------
    // Menu overlay
    //-----------------------------------------------------------------------
    private static void drawMenu2(Graphics g)
    {
        if (Game.popupTitle < 0)
            return;

        int fh = getFontHeight(4);
        int popupHeight;

        if (Game.popupOption < 0)
            popupHeight = 2 * fh + 4 * getImageHeight(151) + getImageHeight(51);
        else
        {
            popupHeight = 3 * fh + 4;

            if (Game.popupOption2 >= 0)
                popupHeight += fh;
        }

        popupHeight += 8;
        int popupTop = originY + panelSize / 2 - popupHeight / 2;

        drawRoundedPanel(g, originX, popupTop, panelSize, popupHeight, 18);

        if ((Game.popupOption < 0) && (Game.state == 4))
        {
            int l;

            // Four direction icons and a centre icon; each frame is
            // chosen by a bit of Game.keyState.
            l = getImageWidth(131) >> 1;

            int offL, offR, offU, offD;
            offL = offR = offU = offD = 0;

            if ((Game.keyState & (1 << 12)) != 0)
                offD = l + 1;
            int x = centerX - 2 * l;
            int y = bottomY - l / 2;

            g.setClip(x, y, l, getImageHeight(131));
            drawSpriteDefault(g, 131, x - offD, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(130) >> 1;

            if ((Game.keyState & (1 << 13)) == 0)
                offL += l;
            x = centerX + l;
            y = bottomY - l / 2;
            g.setClip(x, y, l, getImageHeight(130));
            drawSpriteDefault(g, 130, x - offL, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(151) >> 1;
            x = centerX - l / 2;
            y = bottomY + l;

            if ((Game.keyState & (1 << 15)) != 0)
                offU += l;
            g.setClip(x, y, l, getImageHeight(151));
            drawSpriteDefault(g, 151, x - offU, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(150) >> 1;
            x = centerX - l / 2;
            y = bottomY - 2 * l;

            if ((Game.keyState & (1 << 14)) != 0)
                offR += l;
            g.setClip(x, y, l, getImageHeight(150));
            drawSpriteDefault(g, 150, x - offR, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(51) >> 1;
            x = centerX - l / 2;
            y = bottomY - l / 2;

            int offC = 0;

            if ((Game.keyState & (1 << 16)) != 0)
            {
                offC = l;
            }

            g.setClip(x, y, l, getImageHeight(51));
            drawSpriteDefault(g, 51, x - offC, y,Graphics.LEFT | Graphics.TOP);

            popupTop += 4;
        }
        else
        {
            popupTop = originY + panelSize / 2 - 3 * fh / 2;

            if (Game.popupOption2 >= 0)
                popupTop -= fh / 2;
        }

        // Text lines are drawn at the centre x.
        int tx = centerX;
        g.setClip(0, 0, screenWidth, screenHeight);

        drawIndexedString(g, Game.popupTitle, tx, popupTop, 4,2);
        drawIndexedString(g, Game.popupText, tx, popupTop + fh, 4,2);

        if (Game.popupOption >= 0)
            drawIndexedString(g, Game.popupOption, tx, popupTop + fh * 2, 4,2);

        if (Game.popupOption2 >= 0)
            drawIndexedString(g, Game.popupOption2, tx, popupTop + fh * 3, 4,2);
    }

    //-----------------------------------------------------------------------
    // Sparkles around every cell set in Game.sparkleMask
    //-----------------------------------------------------------------------
    private static void drawSparkles(Graphics g)
    {
        if (sparkleStep < 0)
            return;

        int i = 0;
        int imgw = getImageWidth(63);


        int half = imgw >> 1;
        int oy = (4 - sparkleStep / 3) * imgw; // frame offset in the sprite strip
        int angle = 0;
        int scale = 0;
        int baseX = originX + 18;
        int baseY = originY + 18;

        for (i = 0; i < 36; i++)
        {
            long m = 1L << i;

            if ((m & Game.sparkleMask) == 0L)
                continue;

            int cx = baseX + 36 * (i % 6);
            int cy = baseY + 36 * (i / 6);
            int k = 0;

            for (k = 0; k < 32; k += 2)
            {

                g.setClip(0, 0, screenWidth, screenHeight);
                int dx = cx + fixedToInt(fixedMul(gridTable[k + 0], 1024 * (18 + 2 * sparkleStep)));
                int dy = cy + fixedToInt(fixedMul(gridTable[k + 1], 1024 * (18 + 2 * sparkleStep)));
                g.clipRect(dx - half, dy - half, imgw, imgw);

                char c = "\077\100\101\102\103".charAt((k >> 1) % 5);
                drawSpriteDefault(g,(int)c, dx - half, dy - half - oy,Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    //-----------------------------------------------------------------------
    // Black rounded panel with a white inset outline
    //-----------------------------------------------------------------------
    private static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int r)
    {
        // Save and restore the canvas clip.
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw_ = g.getClipWidth();
        int sh_ = g.getClipHeight();
        g.setClip(x, y, w, h);

        // Filled black round rect...
        g.setColor(0x000000);
        g.fillRoundRect(x, y, w, h, r, r);

        // ...with a white outline, drawn on x+2/y+2/width-4/height-4 so it sits
        // inset from the fill edge.
        g.setColor(0xffffff);
        g.drawRoundRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1, r, r);

        g.setClip(sx, sy, sw_, sh_);
    }

    //-----------------------------------------------------------------------
    // Loading screen images
    //-----------------------------------------------------------------------
    private static void loadImages()
    {
        try
        {
        	imageLarge = Image.createImage("");
        	imageSmallA = Image.createImage("");
        	imageSmallB = Image.createImage("");
        	imageSmallC = Image.createImage("");
        }
        catch (Exception e)
        {
        }
    }

    private static void releaseImages()
    {
        imageLarge = null;
        imageSmallA = null;
        imageSmallB = null;
        imageSmallC = null;
    }

    //-----------------------------------------------------------------------
    // Loading screen with progress bar
    //-----------------------------------------------------------------------
    private static void drawLoadingBar(Graphics g)
    {
        g.setClip(0, 0,  screenWidth2,  screenHeight2);

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth2,  screenHeight2);

        int barWidth = 80 * screenWidth2  / 100;
        int barY;

        if (imageLarge != null)
        {
            int hd = 10 + imageLarge.getHeight() + 10;

            int boxy = ( screenHeight2 - hd) / 2;
            int y3 = boxy + 110;
            int y4 = boxy + 110;
            drawImageIfPresent(g, imageLarge, screenWidth2 / 2, boxy, Graphics.TOP | Graphics.HCENTER);

            barY = boxy + (hd - 10);

            // Every tenth progress step shows imageSmallB instead of
            // imageSmallC and the two imageSmallA frames.
            if(imageSmallC != null || imageSmallA != null || imageSmallB != null)
            {
	            int baseX = (screenWidth2 - imageLarge.getWidth())/2;
		            int x1 = baseX;
		            int x2 = baseX;
		            if(loadProgress < 15)
		            {
		            	x1 -= 2;
		            	x2 -= 2;
		            	y3 += 2;
		            	y4 += 2;
		            }
		            else if(loadProgress < 20){
		            	;
		            }
		            else if(loadProgress < 35){
		            	y3 += 2;
		            	y4 += 2;
		            }
		            else if(loadProgress < 55){
		            	;
		            }
		            else if(loadProgress < 80){
		            	x1 += 2;
		            	x2 += 2;
		            	y3 += 2;
		            	y4 += 2;
		            }
		            else{
		            	;
		            }

		            boolean blink = (loadProgress % 10) == 0;
		            if(!blink)
		            {
		            	g.setClip(10 + baseX, boxy + 110 - 4, imageSmallC.getWidth(), imageSmallC.getHeight());
		            	drawImageIfPresent(g, imageSmallC, 10 + baseX, boxy + 110 - 4, Graphics.TOP | Graphics.LEFT);

		            	g.setClip(14 + x1, y3, 6,6);
		            	drawImageIfPresent(g, imageSmallA, 14 + x1, y3 - 24, Graphics.TOP | Graphics.LEFT);

		            	g.setClip(23 + x2, y4, 6,6);
		            	drawImageIfPresent(g, imageSmallA, 23 + x2, y4 - 24, Graphics.TOP | Graphics.LEFT);
		            }
		            else
		            {
		            	g.setClip(14 + baseX - 4, boxy + 110 - 4, imageSmallB.getWidth(), imageSmallB.getHeight());
		            	drawImageIfPresent(g, imageSmallB, 14 + baseX - 4, boxy + 110 - 4, Graphics.TOP | Graphics.LEFT);
		            }
            }
        }
        else
        {
            barY = ( screenHeight2 - 10) / 2;
        }

        // Progress bar - a grey rounded track with a red fill.
        if (loadProgress > 0)
        {
            g.setClip(0, 0,  screenWidth2,  screenHeight2);

            int hh = 10;

            g.setColor(0x888888);
            g.fillRoundRect(( screenWidth2 - barWidth ) / 2, barY, barWidth, hh,3,3);
            drawGradientBar(g,( screenWidth2 - barWidth ) / 2            , barY + 1, barWidth/2,hh-3,0x88,0x88,0x88,0xee,0xee,0xee,false);
            drawGradientBar(g,( screenWidth2 - barWidth ) / 2 + barWidth/2, barY + 1, barWidth/2,hh-3,0xee,0xee,0xee,0x88,0x88,0x88,false);

            int fillWidth = Math.min((loadProgress ) * (barWidth-2) / 100 , barWidth - 2);
            g.setColor(0xCC0000);
            g.fillRoundRect(( screenWidth2 - barWidth ) / 2 + 1, barY + 1, fillWidth, hh - 2,3,3);
        }
    }

    //-----------------------------------------------------------------------
    // Badge flying into its slot in the bottom row
    //-----------------------------------------------------------------------
    private static void drawScroller(Graphics g)
    {
        // Vertical motion: the speed loses 1024 every frame.
        scrollAccel -= 1024;
        scrollOffset += scrollAccel;

        if (scrollOffset < scrollTarget * 1024 && fixedToInt(scrollX) == scrollTarget)
        {
            // Landed on the target: stop.
            scrollOffset = 0;
            scrollAccel = 0;
            isScrolling = false;
        }
        else if (scrollOffset < scrollRest && (fixedToInt(scrollX) != scrollTarget))
        {
            // Crossed the rest-boundary without reaching target: bounce back.
            scrollAccel = -scrollAccel;
            scrollOffset = scrollRest;
        }

        scrollX += (scrollSpeed);
        if (fixedToInt(scrollX) < scrollTarget)
            scrollX = scrollTarget * 1024; // snap horizontal scroll position to target

        int oy = screenHeight2 - 36;
        int idx = scrollIndex - 1;
        int ox = (18 * idx) + fixedToInt(scrollX);
        int dy = fixedToInt(scrollOffset);

        g.setClip(28 + ox, oy - dy, 36, 36);
        drawSpriteDefault(g,(int)"\031\032\033\034\035\036\037\040\041".charAt(idx),  28 + ox - 1, oy - dy - 1,Graphics.LEFT | Graphics.TOP);

        int px = 28 + ox + 9;
        int py = oy - dy + 18;
        g.clipRect(px, py, getImageWidth(160), getImageHeight(160));
        drawSpriteDefault(g, 160, px, py,Graphics.LEFT | Graphics.TOP);
        drawCellOverlay(g, px, py, (long) idx);
    }

    //-----------------------------------------------------------------------
    // Starts the next badge: advances scrollIndex and resets its motion.
    //-----------------------------------------------------------------------
    private static void advanceScroller()
    {
        scrollIndex += 1;
        scrollX = 1024 * (screenWidth - scrollIndex * 18);
        scrollOffset = scrollRest;
        scrollSpeed = -1024 * 3;
        scrollAccel = 1024 * 7;
        scrollTarget = 0;
        isScrolling = true;
    }

    // Number of thresholds reached by bonusTotal; each step needs
    // 10 more than the one before.
    static int countSteps()
    {
        int s = 0;

        for (int total = 0; total <= bonusTotal; total += 200 + 10 * s)
            s++;

        s--;
        return s;
    }

    private static void drawProgress(Graphics g)
    {
        int steps = countSteps();
        steps = steps % ("\031\032\033\034\035\036\037\040\041".length() + 1);

        if (steps == 0)
        {
            if ((countSteps() > 0) && (scrollIndex != 0))
                scrollDone = true;
            else
                scrollIndex = 0;
        }
        // Sequentially advances the scroller one step at a time.
        if (steps > scrollIndex)
        {
            advanceScroller();
        }

        int oy = screenHeight2 - 36;
        steps = isScrolling ? steps - 1 : steps;
        steps = scrollDone ? "\031\032\033\034\035\036\037\040\041".length() : steps;

        for (int i = 0; i < steps; i++)
        {
            int ox = 18 * i;

            g.setClip(28 + ox, oy - 0, 36, 36);
            drawSpriteDefault(g,(int) "\031\032\033\034\035\036\037\040\041".charAt(i),  28 + ox - 1, oy - 0 - 1,Graphics.LEFT | Graphics.TOP);

            int px = 28 + ox - 1 + 9;
            int py = oy - 0 - 1 + 18;
            g.clipRect(px, py, getImageWidth(160), getImageHeight(160));
            drawSpriteDefault(g, 160, px, py,Graphics.LEFT | Graphics.TOP);

            drawCellOverlay(g, px, py, (long) i);

            drawCellItem(g, 28 + ox - 1, oy - 0 - 1, 0, (long) i, false);
        }

        if (isScrolling)
            drawScroller(g);

        if (particlesActive)
            drawIntro(g);
    }
    // ---- from BC.5 ----

  static final int rowStrides[] = { 0, 32, 64 }; 
  static long lastRepaintTime; 
  static long startTime;
  
  private static void updateProgress(int progress) {     
    if(loadProgress < 0 && progress >= 0) { 
      startTime = System.currentTimeMillis(); 
    }

    if(progress >= 0 && !dirty) {       
      long sleepTime; 
      loadProgress = progress; 

      long currentTime = System.currentTimeMillis(); 
      if((sleepTime = 5 * 1000 * loadProgress / 100 - (currentTime - startTime)) > 0) {
        try {
          Thread.sleep(sleepTime);
        } catch(Exception exception) {}
      }

      if(currentTime - lastRepaintTime > 100) { 
        instance.repaint(); 
        instance.serviceRepaints(); 
        lastRepaintTime = currentTime;      
      }
    } 

    if(progress < 0) { 
      loadProgress = 100; 
      instance.repaint(); 
      instance.serviceRepaints(); 
      loadProgress = progress;
      releaseImages();
    }
  }

  public static boolean saveRecord(String recordId, byte data[], int offset, int length) { 
    boolean success = false;     
    RecordStore recordStore = null;

    try { RecordStore.deleteRecordStore("Chuzzle" + recordId); } catch(Exception exception) {}
    try {
      recordStore = RecordStore.openRecordStore("Chuzzle" + recordId, true);
      recordStore.addRecord(data, offset, length);            
      recordStore.closeRecordStore();
      success = true; 
    } catch(Exception exception) {}

    return success; 
  }

  public static boolean deleteRecord(String recordId) { 
    boolean success = false;

    try { 
      RecordStore.deleteRecordStore("Chuzzle" + recordId);
      success = true; 
    } catch(Exception exception) {}

    return success; 
  }

  public static byte []loadRecord(String recordId) { 
    RecordStore recordStore = null; 
    byte data[] = null;

    try {
      recordStore = RecordStore.openRecordStore("Chuzzle" + recordId, false); 
      data = recordStore.getRecord(1);
      recordStore.closeRecordStore();
    } catch(Exception exception) {}

    return data; 
  }

   private static boolean recordExists(String recordId) {
    RecordStore recordStore = null;
    boolean success; 

    try {
      recordStore = RecordStore.openRecordStore("Chuzzle" + recordId, false);
      recordStore.closeRecordStore();
      success = true;
    } catch(Exception exception) {
      success = false;
    }
    return success; 
  }

  private static int readFully(InputStream inputStream, byte buffer[], int offset, int length) {
    int bytesReceived; 
    int bytesRead = 0;

    try { 
      if(inputStream != null && buffer != null && (length + offset <= buffer.length)) {
        while(bytesRead < length) {
          if((bytesReceived = inputStream.read(buffer, offset + bytesRead, length - bytesRead)) > 0) {
            bytesRead += bytesReceived; 
          } else {
            break;
          }
        }
      }
    } catch(Exception exception) { }

    return bytesRead > 0 ? bytesRead : -1;
  }

  private static int nextRandom(int bound, Random random) {
    return (random.nextInt() & 0x7FFFFFFF) % bound;
  }

  static int randomInt(int bound) { 
    return nextRandom(bound, random);
  }

  private static void loadImages(int mask, boolean selected) { 
    boolean needSeek;
    int byteCount = 0, value0, value1;
    InputStream inputStream = message.getClass().getResourceAsStream(message);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    
    try { 
      
      byte buffer[] = new byte[11068];      
      for(int index = 0; index < 184; index++) { 
        needSeek = !(selected | (dataInputStream.readInt() & mask) != 0); 
        if((value1 = dataInputStream.readUnsignedShort()) != 0) {          
          value0 = dataInputStream.readInt(); 
          if(!(needSeek & ((value0 & mask) == 0))) { 
            value1 = byteCount = value1;
            readFully(dataInputStream, buffer, 0, value1); 
          } else {
            dataInputStream.readFully(new byte[value1]);
          }
        }
        if(!needSeek & (images[index] == null)) {     
          loadImage(index, buffer, 0, byteCount);
          updateProgress(index * 100 / 184);    
        }
      } 

      dataInputStream.close();
    } catch(Exception exception) { } 

    updateProgress(-1); 
  }

  private static int findImageIndex(int position, int mask, int scale) {
    while("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(position) != 0) { position--; }    
    do {
      if(images[position] != null) { 
        if(((mask ^ ("\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(position))) & ~scale) == 0) { 
          return position; 
        }
      }
    } while(++position < "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".length() && "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0".charAt(position) != 0); 
    return -1;
  }

  static byte tableData[];
  static short tableOffsets[]; 

  private static void loadTableHeader() {    
    InputStream inputStream = message.getClass().getResourceAsStream("/p");
    tableData = new byte[1382];
    readFully(inputStream, tableData, 0, 1382);

    byte headerLength = tableData[0];
    short position = 1; 
    tableOffsets = new short[headerLength];

    for(int index = 0; index < headerLength; index++) {      
      byte tableLength = tableData[position]; 
      tableOffsets[index] = position;
      position += 1 + (tableLength * 6);
    } 
  }

  static byte outputBuffer[]; 

  private static byte []decodeSprite(byte sprite[], int origin, int length, int flags) {
    if(flags == 0) {
      return sprite;
    }

    int index = origin;
    int outputIndex = 0;

    if(outputBuffer == null) {
      outputBuffer = new byte[11068];      
      System.arraycopy(sprite, index, outputBuffer, 0, 8);
    }

    boolean invertImage = (flags & 1) != 0;
    boolean mirrorImage = (flags & 2) != 0;
    boolean recolorImage = (flags & 4) != 0;

    int colorCount = 0;     
    int width = 0; 
    int height = 0;
    int bitmapData = 0;
    int rowStride = 0;
    int bitDepth = 0;
    int colorTableIndex = flags >> 8;
    int bytesPerByte = 0;

    index += 8;
    outputIndex += 8;

    while(index < origin + length - 8) {

      if(!recolorImage && !invertImage && !mirrorImage) {
        System.arraycopy(sprite, index, outputBuffer, outputIndex, length - index);
        break; 
      }

      int chunkLength = readInt(sprite, index, 4);
      int chunkId = readInt(sprite, index + 4, 4);

      System.arraycopy(sprite, index, outputBuffer, outputIndex, chunkLength + 12);
      // PLTE chunk: swap matching palette colours
      if(recolorImage && chunkId == 1347179589) {
        int colorTableOffset = tableOffsets[colorTableIndex];
        colorCount = tableData[colorTableOffset++] & 0xFF;

        for(int colorIndex = 0; colorIndex < chunkLength / 3; colorIndex++) {  
          byte r0 = outputBuffer[outputIndex + 8 + colorIndex * 3];
          byte g0 = outputBuffer[outputIndex + 8 + colorIndex * 3 + 1];
          byte b0 = outputBuffer[outputIndex + 8 + colorIndex * 3 + 2];
          int matchIndex = -1;
          
          for(int compare = 0; compare < colorCount; compare++) {
            if(r0 == tableData[colorTableOffset + compare * 6] && 
                g0 == tableData[colorTableOffset + compare * 6 + 1] && 
                b0 == tableData[colorTableOffset + compare * 6 + 2]) {
              matchIndex = compare;
              break;
            }
          }

          int paletteOffset = colorTableOffset + 6 * matchIndex;
          if(matchIndex != -1) {             
            System.arraycopy(tableData, paletteOffset + 3, outputBuffer, outputIndex + 8 + colorIndex * 3, 3);
          }
        } 

        int crc32Value = crc32(outputBuffer, outputIndex + 4, chunkLength + 4);
        writeInt(outputBuffer, crc32Value, outputIndex + chunkLength + 8, 4);  
        recolorImage = false; 
      } else if(invertImage | mirrorImage) {
        // IHDR chunk: image geometry
        if(chunkId == 1229472850) { 
          width = readInt(sprite, index + 8, 4);
          height = readInt(sprite, index + 12, 4);
          bitDepth = sprite[index + 16]; 
          
          bytesPerByte = 8 / bitDepth;
          bitmapData = (1 << bitDepth) - 1;

          rowStride = width * bitDepth / 8 + 1;
          if(((width * bitDepth) % 8) != 0) {
            rowStride++;
          }
        // IDAT chunk: flip the uncompressed pixel rows in place
        } else if(chunkId == 1229209940) { 
          int pixelIndex, outerLimit, innerLimit, bitsRead;
          int pixelDataOffset = outputIndex + 15;
          
          if(invertImage) {             
            outerLimit = width / 2 + width % 2;          
            innerLimit = height;
          } else { 
            outerLimit = width;          
            innerLimit = height / 2 + height % 2;
          }

          if(mirrorImage & invertImage & ((width % 2) != 0)) { 
            bitsRead = 1; 
          } else {
            bitsRead = 0; 
          }

          for(int outerIndex = 0; outerIndex < outerLimit; outerIndex++) { 
            if(bitsRead != 0 && (outerIndex == outerLimit - 1)) { 
              innerLimit /= 2;
            }

            for(int innerIndex = 0; innerIndex < innerLimit; innerIndex++) {
              if(bitsRead != 0 && (outerIndex == outerLimit - 1) && 
                  innerIndex > height / 2) {
                break;
              }

              pixelIndex = innerIndex * rowStride + 1 + outerIndex / bytesPerByte;
              int bitShift0 = outerIndex % bytesPerByte;

              int swapIndex, swapShift;
              int position0, position1;
              if(mirrorImage & invertImage) {                 
                swapIndex = (height - innerIndex - 1) * rowStride + 1 + (width - outerIndex - 1) / bytesPerByte;
                swapShift = (width - outerIndex - 1) % bytesPerByte;
              } else if(invertImage) {
                swapIndex = innerIndex * rowStride + 1 + (width - outerIndex - 1) / bytesPerByte;
                swapShift = (width - outerIndex - 1) % bytesPerByte;
              } else {
                swapIndex = (height - innerIndex - 1) * rowStride + 1 + outerIndex / bytesPerByte;
                swapShift = outerIndex % bytesPerByte;
              }

              int bitShift1 = (bytesPerByte - swapShift - 1) * bitDepth;
              bitShift0 = (bytesPerByte - bitShift0 - 1) * bitDepth;
              
              position0 = pixelIndex + pixelDataOffset;
              position1 = swapIndex + pixelDataOffset;

              int bitValue0 = (outputBuffer[position0] >> bitShift0) & bitmapData;
              int bitValue1 = (outputBuffer[position1] >> bitShift1) & bitmapData;

              outputBuffer[position0] &= ~(bitmapData << bitShift0);
              outputBuffer[position1] &= ~(bitmapData << bitShift1);
              outputBuffer[position0] |= (bitValue1 << bitShift0);
              outputBuffer[position1] |= (bitValue0 << bitShift1);
            }
          }

          pixelIndex = adler32(outputBuffer, pixelDataOffset, chunkLength - 11);
          writeInt(outputBuffer, pixelIndex, outputIndex + chunkLength + 4, 4);
          pixelIndex = crc32(outputBuffer, outputIndex + 4, chunkLength + 4);
          writeInt(outputBuffer, pixelIndex, outputIndex + chunkLength + 8, 4);  

          invertImage = false; 
          mirrorImage = false; 
        }
      }

      index += chunkLength + 12;
      outputIndex += chunkLength + 12;  
    }

    return outputBuffer;
  }

  public static final int readInt(byte data[], int position, int size) {
    int result = 0;
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      result |= (data[position + index] & 0xFF) << (shift - (8 * index));
    } 

    return result;
  }

  public static void writeInt(byte data[], int value, int position, int size) {
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      data[position + index] = (byte) ((value >> (shift - (8 * index))) & 0xFF);
    } 
  }

  public static final long readLong(byte data[], int position, int size) {
    long result = 0;
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      result |= ((long) data[position + index] & 0xFF) << (shift - (8 * index));
    } 

    return result;
  }

  public static void writeLong(byte data[], long value, int position, int size) {
    int shift = (size - 1) * 8;
    for(int index = 0; index < size; index++) {
      data[position + index] = (byte) ((value >> (shift - (8 * index))) & 0xFF);
    } 
  }

  public static char readChar(byte data[], int position) {
    return (char) ((data[position] & 0xFF) + (data[position + 1] << 8));
  }

  public static void writeChar(byte data[], char character, int position) {
    data[position] = (byte) (character & 0xFF);
    data[position + 1] = (byte) ((character >> 8) & 0xFF);
  }

  private static int crcTable[]; 
  
  private static int crc32(byte data[], int position, int size) {
    int index, c, crc;

    if(crcTable == null) {
      crcTable = new int[256];    
      for(int i = 0; i <= 255; i++) {
        c = i;
        for(int k = 8; k > 0; k--) { 
          if((c & 1) == 1) {
            c = 0xEDB88320 ^ (c >>> 1);
          } else {
            c = c >>> 1;
          }
        }
        crcTable[i] = c;
      }
    }

    crc = 0xFFFFFFFF;
    index = position;

    while(size-- != 0) {
      crc = crcTable[(crc ^ data[index++]) & 0xFF] ^ (crc >>> 8);
    }

    return crc ^ 0xFFFFFFFF;
  }

  private static int adler32(byte data[], int position, int size) {
    int s1 = 1, s2 = 0;
    int index = position;
    int endIndex = position + size;

    while(index < endIndex) {
      s1 += data[index++] & 0xFF;
      s1 %= 65521;
      s2 += s1;
      s2 %= 65521;
    }

    return (s2 << 16) + s1; 
  }

  private static int bitCount(int value) {
    int result = 0;
    if(value < 0) {
      result++;
      value &= Integer.MAX_VALUE;
    }

    while(value != 0) {
      value = value & (value - 1);
      result++;
    }

    return result;
  }

  static int lowestSetBitFrom(long value, int from) {
    int result = 0;
    value >>= from;

    while(value != 0) {
      if((value & 1) == 1) {
        return from + result;
      } else {
        value >>= 1;
        result++;
      }
    }

    return -1;
  } 

  static int highestSetBit(long value) {    
    if(value == 0) {
      return -1;
    }

    // smear the highest bit downwards, then count the ones below it
    long t0 = value | (value >> 1);    
    long t1 = t0 | (t0 >> 2);
    long t2 = t1 | (t1 >> 4);
    long t3 = t2 | (t2 >> 8);
    long t4 = t3 | (t3 >> 16);
    long t5 = t4 | (t4 >> 32);
    t5 >>= 1;

    return countLongBits(t5);
  } 

  static int countLongBits(long value) {
    value = value - ((value >>> 1) & 0x5555555555555555L); 
    value = (value & 0x3333333333333333L) + ((value >>> 2) & 0x3333333333333333L); 
    value = (value + (value >>> 4)) & 0x0f0f0f0f0f0f0f0fL; 
    return (int) ((value * 0x0101010101010101L) >>> 56); 
  }

    // ---- canvas methods the parts call and no part held ----

    /** Index 0-4 of the variant layer holding the bit, -1 for none. */
    static int findRow(long mask) {
        for (int layer = variantFirst; layer < variantEnd; layer++) {
            if ((bitboards[layer] & mask) != 0L) {
                return layer - variantFirst;
            }
        }
        return -1;
    }

    /** Runs the flying match items one step and drops the finished ones. */
    static void updateEffects(boolean keepAll) {
        updateItems();
        removeMatched(keepAll);
    }

    static void changeState(int s) {
        Game.changeState(s, true);
    }

    /** Shows the soft key bar in the given label mode. */
    static void showSoftKeys(int labelMode) {
        setScreenState(true, labelMode, mode2);
    }

    /** One figure of the title art. */
    static void drawCell(Graphics g, int x, int y, int n) {
        drawCharacterCell(g, x, y, n, 0, 0, false);
    }

    /** Draws the sprites a table string lists, three chars each: image id, x, y. */
    static void drawSprites(Graphics g, String sprites) {
        for (int i = 0; i + 2 < sprites.length(); i += 3) {
            drawSpriteDefault(g, sprites.charAt(i), sprites.charAt(i + 1), sprites.charAt(i + 2), 20);
        }
    }

    /** Draws the live ambient particles from slot first up to (not including) slot last. */
    static void drawTrail(Graphics g, int first, int last) {
        g.setClip(0, 0, screenWidth, screenHeight);
        for (int i = first; i < last && i < particleX.length; i++) {
            if (particleActive[i]) {
                drawSpriteDefault(g, 122, particleX[i], particleY[i], 20);
            }
        }
    }

    static void drawInfo(Graphics g) {
        drawHud2(g);
        drawPendingDigit(g);
    }

    /** Board origin and the sizes the drawing code reads, from the art. */
    static void initSizes() {
        originX = (screenWidth - panelSize) / 2;
        originY = 28;
        boardLeft = originX;
        boardTop = originY;
        cellUnitH = Math.max(getImageHeight(111) / 5, 1);
        halfH = cellUnitH / 2;
        cellUnitW = Math.max(getImageWidth(171), 1);
        gridLeft = cellUnitW;
        stepX = 2;
        cycleLength = 6;
        halfRows = 3;
        effectWidth = getImageWidth(6);
        digitWidth = getImageWidth(20) / 11;
        digitHeight = getImageHeight(20) / 4;
        cellWidth = digitWidth;
        barWidth = digitHeight;
        barHeight = digitHeight + 4;
        sizeS = 5 * digitWidth;
        sizeT = 5 * digitWidth;
        // these were computed at class load, before the board origin and screen were known
        rowY = boardTop + panelSize + 35;
        statusBarY = boardTop + boardSize + 35;
        scrollX = 1024 * screenWidth2;
        // effect slots are free at -1
        for (int i = 0; i < dotStates.length; i++) {
            dotStates[i] = -1;
        }
        clearMarkers();
    }

    /** The main renderer: the game board and its layers while a game runs, else the screen. */
    static void paintFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if ((flagBits & 1) == 0 && Game.mode > 0 && (mode == 0 || mode == 1 || mode == 3)) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            boolean board = Game.transitionPhase == 0 || Game.transitionPhase >= 7;
            // The slide hints clear the screen's ground, so all else comes after them.
            if (board)
                drawSlideHints(g);
            drawStatusBar(g);
            if (board) {
                // while Game lets the tiles fall (state 9, sub-state 1) the drop view draws them
                if (Game.subState == 1)
                    drawTiles(g, Game.dropFrame, originX, originY);
                else
                    drawTiles(g, originX, originY);
                drawCellEffects(g);
                drawItems(g);
                drawBonusRings(g);
                drawPaths(g);
                drawHints(g);
                drawCellLabels(g, 0);
                drawSparkles(g);
                drawFloatingScores(g);
                drawProgress(g);
            }
            drawTransition(g);
            drawResult(g);
            paintScreen(g);
            drawMenu2(g);
        } else {
            paintScreen(g);
        }
    }
}