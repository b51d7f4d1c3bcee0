package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class PuzzleCanvas extends GameCanvas {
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
    static int menuIndex;
    static int menuCount;
    static final int ORIGIN = "".length();
    static final int BEFORE_ORIGIN = "".length() - 1;
    static final char NO_CHAR = (char) (PuzzleCanvas.ORIGIN - 1);
    static final int SLOT_ZERO = PuzzleCanvas.ORIGIN;
    static final int SLOT_ONE = PuzzleCanvas.SLOT_ZERO + 1;
    static final int SLOT_TWO = PuzzleCanvas.SLOT_ONE + 1;
    static final int SLOT_THREE = PuzzleCanvas.SLOT_TWO + 1;
    static final int SLOT_FOUR = PuzzleCanvas.SLOT_THREE + 1;
    static final int SLOT_FIVE = PuzzleCanvas.SLOT_FOUR + 1;
    static final int SLOT_SIX = PuzzleCanvas.SLOT_FIVE + 1;
    static final int SLOT_SEVEN = PuzzleCanvas.SLOT_SIX + 1;
    static final int SLOT_EIGHT = PuzzleCanvas.SLOT_SEVEN + 1;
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
    static final int SLOT_TWENTY_ONE = PuzzleCanvas.SLOT_TWENTY + 1;
    static final int SLOT_TWENTY_TWO = PuzzleCanvas.SLOT_TWENTY_ONE + 1;
    static final int SLOT_TWENTY_THREE = PuzzleCanvas.SLOT_TWENTY_TWO + 1;
    static final int SLOT_TWENTY_FOUR = PuzzleCanvas.SLOT_TWENTY_THREE + 1;
    static final int SLOT_TWENTY_FIVE = PuzzleCanvas.SLOT_TWENTY_FOUR + 1;
    static final int SLOT_TWENTY_SIX = PuzzleCanvas.SLOT_TWENTY_FIVE + 1;
    static final int SLOT_SPAN = PuzzleCanvas.SLOT_TWENTY_SIX + 1 - PuzzleCanvas.ORIGIN;
    static final int SLOT_COUNT = PuzzleCanvas.ORIGIN + PuzzleCanvas.SLOT_SPAN;
    static final int BACK_STEP = PuzzleCanvas.BEFORE_ORIGIN * 3 * 2;
    static final int[] scoreDigits = new int[5];
    static final short[] moveHistory = new short[400];
    static final int[] cellColors = new int[36];
    static final int[] cellKinds = new int[36];
    static final int[] neighbourOffsets = new int[4];
    static final int ORIGIN_MASK = (1 << PuzzleCanvas.ORIGIN) - 1;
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
    static int scrollX;
    static int scrollY;
    static int scrollTargetX;
    static int scrollTargetY;
    static boolean scrolling;
    static boolean scrollDone;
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
    static int hintCount;
    static boolean hintActive = false;
    static int comboCount;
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
    static final int GLYPH_COUNT = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static int glyphWidth;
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
    private static String currentSound = "";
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
            loadStrings("", 0, 10);
        }
        final int firstChar = "".charAt(messageId);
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
        transform ^= "".charAt(imageId);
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
        loadFontData();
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
        int mask = ("".charAt(imageId)) & 0xB;
        int elementKey = ("".charAt(imageId)) & 0xFFFF ^ mask;

        if ((imageIndex = findImageIndex(imageId, elementKey, 11)) == -1) {
            byte[] decoded = decodeSprite(data, offset, length, elementKey);
            PuzzleCanvas.images[imageId] = Image.createImage(decoded, 0, length);

            while (mask != 0 && PuzzleCanvas.images[--imageId] == null) {
                PuzzleCanvas.images[imageId] = PuzzleCanvas.images[imageId + 1];
                mask = ("".charAt(imageId)) & 0xB;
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
                int charWidth = getCharWidth(ch, fontSize);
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
}
