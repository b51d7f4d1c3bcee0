package game2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs the staged asset loader and the per-frame screen state machine; processFrame is
 * synchronized, so queue and state changes happen under this object's monitor.
 */
public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener {
    public volatile boolean running;
    /**
     * Key-code pairs passed whole to anyCollected. ROW_SPAN_A confirms or dismisses screens,
     * ROW_SPAN_B steps the stage choice down and buttonCodesC steps it up.
     */
    public static final int[] ROW_SPAN_A = {14, 5};
    public static final int[] ROW_SPAN_B = {17, 4};
    public static final int[] buttonCodesC = {18, 6};
    public static final int[] COL_SPAN_A = {15, 2};
    public static final int[] COL_SPAN_B = {16, 8};
    public static int[] clipXTemplate;
    public static int[] clipYTemplate;
    public static int sharedValue;
    private boolean actionLocked;
    private LevelActor cursor;
    private short[] spriteFrames;
    private Player[] players;
    private boolean demoMode;
    private LevelActor stageAnim;
    private int subState;
    private int[] musicPositions;
    private int footerY;
    private int footerBottom;
    private int barCapY;
    private int[][] cellPool2;
    private char[][][] labelText2;
    private int[] cellPoolFlags2;
    private int[] colOffsets;
    private boolean dirty;
    private boolean[][] activeFlagsRows;
    private boolean[] revealed;
    private boolean inputLocked;
    private int[] cooldowns;
    private int[] cellDirtyCount;
    private int[][] cellPool;
    private LevelActor stageData;
    private int stageSprite;
    private boolean[] activeFlags;
    private boolean first;
    private byte[][] soundData;
    private int centerX;
    private int cursorRow;
    private String[] soundNames;
    private boolean settingsLoaded;
    private int hudTop;
    private int[] soundTable;
    private int[] musicTable;
    private int arrowY;
    private Object soundLock;
    private int leftArrowX;
    private int rightArrowX;
    private int hudTextY;
    private int middleCellX;
    private int hudBoxY;
    private int firstCellX;
    private int halfCellWidth;
    private int cellWidth;
    private int cellGap;
    private int bottomEdgeY;
    private int columnX;
    private int bottomBarEdgeY;
    private int topEdgeHeight;
    private int livesTextX;
    private int bottomBarMiddleY;
    private boolean stageFlag;
    private int[] blinkTimers;
    private int[][] blinkPositions;
    private int[] barPositions;
    private LevelActor backgroundSprite;
    private int gaugeX;
    private LevelActor cursorSprite2;
    private int bottomBarHeight;
    private LevelActor cursorLayer;
    private LevelActor barSprite;
    private LevelActor[] enemySprites;
    private int timerX;
    private int middleTop;
    private int livesX;
    private int bannerY;
    private int iconY;
    private int tutorialY;
    private int textY;
    private int innerTop;
    private int bottomBarY;
    private int shieldTime;
    private int rightEdgeX;
    private int capY;
    private int blastPower;
    private boolean busy;
    private int levelNumber;
    private int[] eventQueue;
    private int numLoaded;
    private int queueLength;
    private boolean skipIntro;
    private int loadedCount;
    private int returnState;
    private Game bottomPanel;
    private int bgIndex;
    private int innerBottom;
    private int centerTileX;
    private int rightCapX;
    private int lowerEdgeY;
    private int bottomBarFillHeight;
    private int gaugeTop;
    private int gaugeRightCapX;
    private int middleHeight;
    private int gaugeCapTop;
    private int gaugeLeftCapX;
    private int rightPanelCenterX;
    private int bottomPad;
    private int lastKeyIndex;
    private String[] passwordCodes;
    private int highlightIndex;
    private String[] cheatCodes;
    private BitmapFont smallFont;
    private BitmapFont altFont;
    private BitmapFont scoreFont;
    private BitmapFont storyFont;
    private BitmapFont iplayImage;
    private BitmapFont splashImage;
    public BitmapFont font2;
    public char[] scoreText;
    public LevelActor stoneBottom;
    public LevelActor menuBackground;
    public LevelActor trees;
    public int floorY;
    public int stoneX;
    public int playLeft;
    public int stoneTop;
    public int innerLeft;
    public int innerRight;
    public int scrollY;
    public int stoneStep;
    public int stoneGap;
    public int introOffset;
    public int introDistance;
    public int highlightTop;
    public int highlightBottom;
    public int highlightTextY;
    public int highlightShift;
    public int highlightTextBottom;
    public int highlightHeight;
    public int highlightLeftWidth;
    public int highlightRightWidth;
    public int treesX;
    public int menuTop;
    public int lineHeight;
    public int stoneLayerY;
    public char[] levelText;
    public char[] timeText;
    public char[] bonusText;
    public char[] livesText;
    public char[] stageText;
    public char[] messageText;
    public char[] nameText;
    public char[] recordText;
    public char[] counterText;
    public char[] hintText;
    public char[] extraText;
    public char[] statusText;
    public char[] promptText;
    public char[][] textLines;
    public char[] titleText;
    public char[][] itemLabels;
    public char[][] menuLabels;
    public LevelActor stone;
    public LevelActor arrows;
    public LevelActor menuHighlight;
    public LevelActor focusItem;
    public SpawnManager soundManager;
    public LevelActor camera;
    public NetPanel links;
    public BlockerSprite[] effects;
    public ScorpionWeapon poison;
    public LevelActor[] ballSprites;
    public boolean practiceMode;
    public int menuPosition;
    public int stageScale;
    public int stageStart;
    public int totalScore;
    public boolean bonusAwarded;
    public LevelActor tutorialSprite;
    public int[] clipX;
    public int[] clipY;
    public Image barImage;
    public Image bottomBarImage;
    public int stoneBaseY;
    public int stoneRowHeight;
    public int arrowAreaHeight;
    public boolean autoAdvance;
    public BitmapFont licensorImage;
    public Mover timeSource;
    public CombatAgent bulletManager;
    public BitmapFont currentMenu;
    public LevelActor headerSprite;
    public LevelActor cursorSprite;
    public FireballAimer dialog;
    public Level entityList;
    public char[] digitChars;
    public char[] inputBuffer;
    public char[] extraBytes;
    public BitmapFont sharedFont;
    public int screenWidth;
    public int screenHeight;
    public boolean ready;
    public RequestQueue requestQueue;
    public GameListener gameSink;
    public LevelActor overlaySprite;
    public int gameMode;
    public int operatorId;
    public BitmapFont defaultFont;
    public int lineSpacing;
    public int maxNameLength;
    public int arrowWidth;
    public char[][] keyLetters;
    public int cursorSpeed;
    public int arrowHeight;

    // Runs queued load events for up to 100 ms, then updates the active screen state.
    private synchronized void processFrame(int delta) {
        // Loading runs only while not busy and events remain. When the queue is empty and not
        // busy, loadedCount is reset instead (see the else branch below).
        if (!busy && queueLength > 0) {
            // Start of the 100 ms budget. The do-while runs at least one event per frame even if
            // the budget is already spent.
            long jCurrentTimeMillis = System.currentTimeMillis();
            do {
                // numLoaded is the read index into a circular queue and queueLength counts the
                // events still pending.
                int event = eventQueue[numLoaded];
                switch (event) {
                    case 0:
                        loadAssets(0);
                        break;
                    case 1:
                        {
                            new Random();
                            setFlagBit(false);
                            addItem("#3000");
                            addItem("#6736");
                            addItem("#3737");
                            addItem("#1771");
                            addItem("#3993");
                            addItem("#7172");
                            addItem("#9111");
                            addItem("#3939");
                            addItem("#9119");
                            addItem("#7777");
                            addItem("#3333");
                            addItem("#2222");
                            addItem("#8978");
                            addItem("#1111");
                            addItem("#1991");
                            addItem("#2992");
                            addItem("#9133");
                            int codeIndex = 0;
                            addItem("#7133");
                            // The 18 entries must equal the 6 rows times 3 columns of the loops
                            // below.
                            this.passwordCodes = new String[18];
                            for (int row = 1; row <= 6; row++) {
                                for (int col = 1; col <= 3; col++) {
                                    // The code is the prefix followed by the row and column
                                    // digits. For example, row 2, column 3 gives "#117723".
                                    this.passwordCodes[codeIndex] = new StringBuffer().append("#1177").append(row).append(col).toString();
                                    addItem(this.passwordCodes[codeIndex]);
                                    codeIndex++;
                                }
                            }
                            this.cheatCodes = new String[6];
                            this.cheatCodes[0] = ("#993479");
                            this.cheatCodes[1] = ("#679134");
                            this.cheatCodes[2] = ("#497463");
                            this.cheatCodes[3] = ("#143167");
                            this.cheatCodes[4] = ("#173646");
                            this.cheatCodes[5] = ("#797136");
                            for (int i5 = 0; i5 < this.cheatCodes.length; i5++) {
                                addItem(this.cheatCodes[i5]);
                            }
                            addItem(("#749761"));
                            // Case 12 calls this again with the stored value when a settings
                            // record exists, replacing this default.
                            openChecksum(-1);
                            this.digitChars = ("0123456789").toCharArray();
                            // Indexed by keypad key. Entry 10 is null, so any lookup must handle a
                            // key with no letters. Entry 11 holds only the underscore.
                            this.keyLetters = new char[][]{("0").toCharArray(), ("1").toCharArray(), ("abc2").toCharArray(), ("def3").toCharArray(), ("ghi4").toCharArray(), ("jkl5").toCharArray(), ("mno6").toCharArray(), ("pqrs7").toCharArray(), ("tuv8").toCharArray(), ("wxyz9").toCharArray(), null, ("_").toCharArray()};
                            this.inputBuffer = new char[0];
                            this.extraBytes = new char[0];
                            this.lastKeyIndex = -1;
                            this.maxNameLength = 10;
                            this.cursorSpeed = 15;
                            // Only this second assignment takes effect, so cursorSpeed ends as 8.
                            this.cursorSpeed = 8;
                            // Runs after the text buffers and limits above are set.
                            initLabels();
                            break;
                        }
                    case 2:
                        {
                            // The single player slot sets the length of musicPositions and
                            // activeFlags below.
                            this.players = new Player[1];
                            this.soundTable = new int[1];
                            // Six slots, one for each path/type pair in the table below (12
                            // strings / 2).
                            this.soundData = new byte[6][];
                            this.soundNames = new String[6];
                            for (int i10 = 0; i10 < 1; i10++) {
                                this.soundTable[i10] = -1;
                            }
                            this.musicTable = new int[6];
                            for (int i11 = 0; i11 < 6; i11++) {
                                this.musicTable[i11] = 1;
                            }
                            this.musicPositions = new int[this.players.length];
                            this.activeFlags = new boolean[this.players.length];
                            for (int i12 = 0; i12 < this.players.length; i12++) {
                                this.activeFlags[i12] = false;
                            }
                            this.soundLock = new Object();
                            // Pairs of resource path and content type; entries with an empty path are skipped.
                            String[] strArr = new String[]{"/menu.mid", "audio/midi", "/game.mid", "audio/midi", "/ding.mid", "audio/midi", "", "audio/x-wav", "", "audio/x-wav", "", "audio/x-wav"};
                            // Steps over the pairs. The slot index is i13 >> 1; for example, i13 =
                            // 4 is slot 2.
                            for (int i13 = 0; i13 < strArr.length; i13 += 2) {
                                // A slot for which hasSprite already returns true is not loaded
                                // again.
                                if (strArr[i13] != "" && !hasSprite(i13 >> 1)) {
                                    String str = strArr[i13];
                                    String str2 = strArr[i13 + 1];
                                    int i14 = i13 >> 1;
                                    try {
                                        byte[] bArrReadResourceBytes = BitmapFont.readResourceBytes(str);
                                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArrReadResourceBytes);
                                        // The raw bytes and content type are kept only for slots
                                        // where isLastSpecial is true. Every loaded slot still
                                        // reaches accessPlayerValue below.
                                        if (isLastSpecial(i14)) {
                                            if (!hasSprite(i14)) {
                                            }
                                            // A read failure here is swallowed. soundData for the
                                            // slot stays null, and accessPlayerValue still runs.
                                            try {
                                                this.soundData[i14] = BitmapFont.readAll(byteArrayInputStream);
                                                if (this.soundData[i14] == null) {
                                                }
                                                this.soundNames[i14] = str2;
                                            } catch (Exception e) {
                                            }
                                        }
                                        // Any exception from reading the resource skips this call
                                        // and leaves the slot empty. Loading carries on with the
                                        // next pair.
                                        accessPlayerValue(2, i14, 100L);
                                    } catch (Exception e2) {
                                    }
                                }
                            }
                            break;
                        }
                    case 3:
                        // first is true only when this app property is present at all; its value
                        // is not inspected.
                        this.first = DemoApp.getInstance().getAppProperty("UNITYGAMECATALOGURL") != null;
                        this.subState = 10;
                        this.autoAdvance = false;
                        break;
                    // This case reads stone, arrows, lineHeight, floorY, stoneTop, stoneStep and
                    // playLeft from case 7, and focusItem from case 5. Both must have run earlier,
                    // or these fields are null or zero.
                    case 4:
                        {
                            this.bottomPanel = this;
                            // findLevel(0) minus one, so a result of 1 gives levelNumber 0 and no
                            // stage animation is selected.
                            this.levelNumber = this.bottomPanel.focusItem.findLevel(0) - 1;
                            this.itemLabels = new char[1][];
                            int squareHeight = this.stone.getHeightOf(3);
                            int squareBoxHeight = this.stone.getHeightOf(5);
                            this.cellWidth = this.stone.getWidthOf(5);
                            int labelWidth = this.arrows.getWidthOf(2);
                            int labelHeight = this.arrows.getHeightOf(2);
                            this.cursor = new LevelActor(this.bottomPanel, false, false, false);
                            this.cursor.loadLevel("/pyramid.png", "/pyramid.dat", "/pyramid.ani");
                            this.stageAnim = new LevelActor(this.cursor);
                            if (this.levelNumber > 0) {
                                // For example, levelNumber 3 selects "stage3".
                                this.stageAnim.selectByName(new StringBuffer().append("stage").append(this.levelNumber).toString());
                                // Jumps to the end of the selected animation by adding its
                                // remaining steps to the current state.
                                this.stageAnim.setIndex(this.stageAnim.state + this.stageAnim.remainingSteps());
                            }
                            this.stageSprite = this.cursor.tileCount - 1 + this.levelNumber;
                            // Shift binds looser than subtraction, so this is (screenWidth -
                            // width) / 2. For example, 240 and 200 give 20. The same centring
                            // pattern is used throughout this method.
                            this.centerX = screenWidth - this.cursor.getWidthOf(this.cursor.tileCount) >> 1;
                            this.columnX = squareHeight - this.lineHeight >> 1;
                            this.bottomEdgeY = floorY - this.lineHeight;
                            // The HUD row sits 9 pixels above bottomEdgeY, plus one row height.
                            this.hudTop = this.bottomEdgeY - 9 - squareHeight;
                            this.cursorRow = this.hudTop - this.stoneStep;
                            this.introDistance = stoneTop - this.cursorRow;
                            // The intro starts offset by the full distance; state 7 scrolls it in
                            // 16 pixels per frame.
                            this.introOffset = this.introDistance;
                            this.arrowY = this.hudTop + (squareHeight - labelHeight >> 1);
                            this.leftArrowX = playLeft - labelWidth;
                            this.rightArrowX = playLeft + getPlayWidth();
                            this.hudTextY = this.hudTop + (squareHeight - this.lineHeight >> 1);
                            this.halfCellWidth = this.cellWidth >> 1;
                            this.hudBoxY = this.hudTop - (squareBoxHeight - squareHeight >> 1);
                            // The play width is split into 5 equal slots, and the gap is whatever
                            // a slot has beyond one cell. For example, width 200 and cellWidth 30
                            // give slot 40 and gap 10. The gap is negative if a cell is wider than
                            // a slot.
                            this.cellGap = getPlayWidth() / 5 - this.cellWidth;
                            // Half the gap on the left centres each cell in its slot. With the
                            // numbers above, the first cell is at playLeft + 5.
                            this.firstCellX = playLeft + (this.cellGap >> 1);
                            // Two slots to the right is the third of five, the middle cell. With
                            // the numbers above, that is firstCellX + 80.
                            this.middleCellX = this.firstCellX + (this.cellWidth + this.cellGap) * 2;
                            break;
                        }
                    case 5:
                        // Any exception ends this case at once, leaving every object not yet
                        // created as null.
                        try {
                            this.barSprite = new LevelActor(this, false, false, false, false);
                            this.barSprite.loadFrom("/bar.png", "/bar.dat");
                            this.barPositions = new int[5];
                            this.tutorialSprite = new LevelActor(this, false, false, false, false);
                            this.tutorialSprite.loadFrom("/tutorial.png", "/tutorial.dat");
                            this.blinkPositions = new int[4][2];
                            this.blinkTimers = new int[4];
                            this.cellPool = new int[8][2];
                            this.cellDirtyCount = new int[8];
                            this.cooldowns = new int[2];
                            this.camera = new LevelActor();
                            this.timeSource = new Mover(System.currentTimeMillis());
                            this.focusItem = new LevelActor(false, false);
                            this.focusItem.initGameData();
                            this.soundManager = new SpawnManager(this, 20);
                            this.soundManager.init();
                            this.activeFlagsRows = new boolean[3][];
                            for (int i15 = 0; i15 < 3; i15++) {
                                this.activeFlagsRows[i15] = new boolean[13];
                            }
                            this.revealed = new boolean[4];
                            clearAll();
                            this.dialog = new FireballAimer(this);
                            this.dialog.init();
                            this.cursorSprite = new LevelActor(this, false);
                            this.cursorSprite.initCursor();
                            this.currentMenu = new BitmapFont(this, 2, false);
                            this.currentMenu.init();
                            this.headerSprite = new LevelActor(this, false, false, false, false, false);
                            this.headerSprite.initHeader();
                            this.entityList = new Level(this, 100);
                            this.entityList.init();
                            this.bulletManager = new CombatAgent(this, 1);
                            this.bulletManager.init();
                            this.links = new NetPanel(this);
                            this.links.init();
                            this.effects = new BlockerSprite[2];
                            for (int i16 = 0; i16 < this.effects.length; i16++) {
                                this.effects[i16] = new BlockerSprite(this);
                                this.effects[i16].init();
                            }
                            this.poison = new ScorpionWeapon(this);
                            this.poison.init();
                            // Ball sprites are created only the first time and kept when this
                            // event runs again.
                            if (this.ballSprites == null) {
                                this.ballSprites = new LevelActor[2];
                                for (int i17 = 0; i17 < this.ballSprites.length; i17++) {
                                    this.ballSprites[i17] = new LevelActor(this, false, false);
                                    this.ballSprites[i17].initBall();
                                }
                            }
                            // Pools of 40 entries. The stage setup in case 8 loops over exactly 40
                            // entries of these arrays and of enemySprites.
                            this.cellPool2 = new int[40][];
                            this.cellPoolFlags2 = new int[40];
                            this.labelText2 = new char[40][][];
                            for (int i18 = 0; i18 < 40; i18++) {
                                this.cellPool2[i18] = new int[2];
                            }
                            this.cursorSprite2 = new LevelActor(this, false, false, false);
                            this.cursorSprite2.loadLevel("/dangerzone.png", "/dangerzone.dat", "/dangerzone.ani");
                            this.cursorLayer = new LevelActor(this.cursorSprite2);
                            this.cursorLayer.selectByName("dangerzone");
                            this.colOffsets = new int[8];
                            // clipXTemplate and clipYTemplate must already be set. A null template
                            // throws here and is swallowed by the catch, leaving clipX and clipY
                            // null for case 8.
                            this.clipX = new int[clipXTemplate.length];
                            this.clipY = new int[clipYTemplate.length];
                            break;
                        } catch (Exception e3) {
                            break;
                        }
                    case 6:
                        loadAssets(1);
                        break;
                    case 7:
                        {
                            this.defaultFont = new BitmapFont(false);
                            // font2 is created in case 14, which must run before this case.
                            this.lineHeight = (this.font2.getBaseWidth());
                            this.lineSpacing = (this.lineHeight + 3);
                            this.stone = new LevelActor(this, false, false, false, false);
                            this.stone.loadFrom("/stone.png", "/stone.dat");
                            this.stoneBottom = new LevelActor(this, false, false, false, false);
                            this.stoneBottom.loadFrom("/stonebottom.png", "/stonebottom.dat");
                            this.menuBackground = new LevelActor(this, false, false, false, false);
                            this.menuBackground.loadFrom("/menubackground.png", "/menubackground.dat");
                            this.trees = new LevelActor(this, false, false, false, false);
                            this.trees.loadFrom("/trees.png", "/trees.dat");
                            this.arrows = new LevelActor(this, false, false, false, false);
                            this.arrows.loadFrom("/arrows.png", "/arrows.dat");
                            this.menuHighlight = new LevelActor(this, false, false, false, false);
                            this.menuHighlight.loadFrom("/menuhighlight.png", "/menuhighlight.dat");
                            this.stoneRowHeight = this.stone.getHeightOf(3);
                            this.arrowWidth = this.arrows.getWidthOf(0);
                            this.arrowHeight = (this.arrows.getHeightOf(0));
                            // (arrowHeight + 3) * 2, because the shift applies to the sum. For
                            // example, arrowHeight 10 gives 26.
                            this.arrowAreaHeight = this.arrowHeight + 3 << 1;
                            this.menuTop = this.screenHeight - this.menuBackground.getHeightOf(1);
                            this.floorY = (this.screenHeight - this.stoneBottom.getHeightOf(2));
                            int stoneWidth = this.stone.getWidthOf(3);
                            this.stoneX = screenWidth - stoneWidth >> 1;
                            this.playLeft = (this.stoneX + this.stone.getWidthOf(0));
                            // Clamped so that a stone image taller than the space above the floor
                            // starts at the top of the screen instead of above it.
                            this.stoneTop = Math.max((this.floorY - this.stone.getHeightOf(this.stone.tileCount)), 0);
                            this.stoneLayerY = (this.stone.tileYs[2]);
                            this.stoneGap = this.floorY - (this.stoneTop + this.stoneLayerY);
                            this.scrollY = this.stoneTop;
                            int edgeWidth = this.stoneBottom.getWidthOf(2);
                            this.innerLeft = edgeWidth + this.stoneX;
                            // For example, stoneX 20, stoneWidth 200 and edgeWidth 8 give 204.
                            this.innerRight = this.stoneX + stoneWidth - edgeWidth - edgeWidth;
                            this.treesX = screenWidth - this.trees.getWidthOf(1);
                            this.stoneBaseY = (this.stone.tileYs[3]);
                            this.stoneStep = (this.stoneBaseY - this.stone.tileYs[4]);
                            this.highlightTop = this.menuHighlight.getHeightOf(6);
                            this.highlightBottom = this.menuHighlight.getHeightOf(7);
                            this.highlightHeight = (this.highlightTop + this.menuHighlight.getHeightOf(8) + this.highlightBottom);
                            // Text is centred vertically in the highlight. The odd pixel goes to
                            // highlightTextBottom. For example, height 25 and lineHeight 12 give 6
                            // above and 7 below.
                            this.highlightTextY = (this.highlightHeight - this.lineHeight >> 1);
                            this.highlightTextBottom = (this.highlightHeight - this.lineHeight - this.highlightTextY);
                            // Sum of how far the top and bottom highlight caps exceed the text
                            // margins.
                            this.highlightShift = (this.highlightTop - this.highlightTextY + (this.highlightBottom - this.highlightTextBottom));
                            this.highlightLeftWidth = (this.menuHighlight.getWidthOf(0));
                            this.highlightRightWidth = (this.menuHighlight.getWidthOf(3));
                            this.highlightIndex = -1;
                            this.spriteFrames = new short[35];
                            break;
                        }
                    case 8:
                        {
                            loadAssets(2);
                            setFlagState(0, false);
                            int iBgValue = this.stageData.state;
                            // The background is reloaded only when none exists or bgIndex differs
                            // from the stage's theme index.
                            if (this.backgroundSprite == null || bgIndex != iBgValue) {
                                this.backgroundSprite = null;
                                // Releasing the old image and collecting before and after the load
                                // keeps two backgrounds from being held at once.
                                System.gc();
                                this.backgroundSprite = new LevelActor(this, false, false, false, false);
                                this.backgroundSprite.loadFrom(new StringBuffer().append("/bg").append(iBgValue).append(".png").toString(), new StringBuffer().append("/bg").append(iBgValue).append(".dat").toString());
                                System.gc();
                            }
                            this.camera.attach(this);
                            for (int i19 = 0; i19 < this.clipX.length; i19++) {
                                this.clipX[i19] = 0;
                                this.clipY[i19] = 0;
                            }
                            // The horizontal clip bounds are 16.16 fixed point. For example,
                            // screen 240 and background 176 give an offset of 32, so clipX[0] = 32
                            // << 16 and clipX[2] = 208 << 16. A background as wide as the screen
                            // or wider gets offset 0.
                            int backgroundWidth = getBackgroundWidth();
                            int i20;
                            if (screenWidth <= backgroundWidth) {
                                i20 = 0;
                            } else {
                                i20 = screenWidth - backgroundWidth >> 1;
                            }
                            this.clipX[0] = i20 << 16;
                            this.clipX[2] = i20 + backgroundWidth << 16;
                            this.clipY[1] = -Bounds.margin;
                            this.clipY[3] = this.screenHeight << 16;
                            if (this.practiceMode) {
                                setFlagState(0, false);
                            }
                            int bgHeight = this.backgroundSprite.getHeightOf(0);
                            int bgStartX = this.camera.speed;
                            int bgWidth = this.camera.state;
                            int bgEndX = bgStartX + bgWidth;
                            int i21 = this.screenHeight;
                            BitmapFont smallFont = this.smallFont;
                            int fontHeight = smallFont.getBaseWidth();
                            int iconHeight = this.barSprite.getHeightOf(11);
                            // Holds the larger of the icon and font heights, so the banner row
                            // fits the taller of the two.
                            int maxWidth = Math.max(iconHeight, fontHeight);
                            this.bottomPad = this.barSprite.getHeightOf(0);
                            int gap = this.barSprite.getHeightOf(4);
                            // Banner height before any leftover screen space is shared out.
                            int i23 = this.bottomPad + maxWidth + gap;
                            // Leftover height below the background is shared between banner and
                            // bottom bar. If nothing is left over, there is no bottom bar.
                            if (i23 + bgHeight < i21) {
                                int i25 = i21 - (i23 + bgHeight);
                                // The leftover must hold at least bottomPad plus one font2 line to
                                // become a bottom bar. Otherwise it is added to the banner.
                                if (i25 >= this.bottomPad + this.font2.getBaseWidth()) {
                                    if (i25 <= i23) {
                                        this.bottomBarHeight = i25;
                                    } else {
                                        // With more leftover than banner, the two are pooled and
                                        // halved. For example, banner 30 and leftover 50 give 80,
                                        // so the bottom bar gets 40 and the banner 40. An odd
                                        // total gives the banner the extra pixel.
                                        int i26 = i25 + i23;
                                        this.bottomBarHeight = i26 >> 1;
                                        i23 = i26 - this.bottomBarHeight;
                                    }
                                } else {
                                    i23 += i25;
                                    this.bottomBarHeight = 0;
                                }
                            } else {
                                this.bottomBarHeight = 0;
                            }
                            this.bannerY = i23;
                            int i27 = this.barSprite.getWidthOf(8);
                            // Vertically centres cap tile 5 within the banner.
                            this.capY = this.bannerY - this.barSprite.getHeightOf(5) >> 1;
                            this.rightCapX = bgEndX - i27;
                            this.barCapY = this.bannerY;
                            this.rightEdgeX = bgEndX - this.barSprite.getWidthOf(7);
                            int i31 = this.bannerY - this.bottomPad - gap;
                            this.innerTop = this.bottomPad;
                            this.innerBottom = (this.innerTop + i31);
                            this.textY = this.innerTop + (i31 - fontHeight >> 1);
                            this.iconY = (this.innerTop + (i31 - iconHeight >> 1));
                            this.topEdgeHeight = this.barSprite.getHeightOf(3);
                            int i32 = this.barSprite.getHeightOf(2);
                            this.lowerEdgeY = (this.innerBottom - i32);
                            this.middleTop = (this.innerTop + this.topEdgeHeight);
                            this.middleHeight = this.lowerEdgeY - this.middleTop;
                            this.centerTileX = bgStartX + (bgWidth - this.barSprite.getWidthOf(10) >> 1);
                            this.footerY = (this.innerBottom + gap);
                            this.footerBottom = this.footerY + this.barSprite.getHeightOf(10);
                            int i38 = this.barSprite.getWidthOf(9);
                            this.gaugeX = (bgWidth - i38 >> 1) + bgStartX;
                            this.gaugeLeftCapX = (this.gaugeX - this.barSprite.getWidthOf(12));
                            this.gaugeRightCapX = (this.gaugeX + i38);
                            this.gaugeTop = (this.footerY - this.barSprite.getHeightOf(9));
                            this.gaugeCapTop = (this.footerY - this.barSprite.getHeightOf(12));
                            int i43 = this.gaugeX + i38;
                            this.rightPanelCenterX = i43 + (this.rightCapX - i43 >> 1) - 0;
                            int i46 = bgStartX + i27;
                            // Width of two '9' glyphs, reserved for a two-digit count.
                            int iMeasureChars = smallFont.measureChars(new char[]{'9'}, 0, 1) * 2;
                            int iMeasureChars2 = this.altFont.measureChars(BitmapFont.getGlyph(131242), 2, 1);
                            int i47 = this.gaugeX - i46;
                            // Centres the timer text in the span between the left cap and the
                            // gauge.
                            this.timerX = (i47 + iMeasureChars2 >> 1) + i46;
                            int i50 = this.barSprite.getWidthOf(11) + 1 + iMeasureChars;
                            // Centres icon, one pixel and the two digits in the same span. For
                            // example, a span from 10 to 110 with icon 12 and digits 16 gives a
                            // group of 29, livesX 45 and livesTextX 66.
                            this.livesX = (i47 - i50 >> 1) + i46;
                            this.livesTextX = i50 + this.livesX - (iMeasureChars >> 1);
                            // The bottom bar image exists only when space was left for it. Its
                            // height works out to exactly bottomBarHeight.
                            if (this.bottomBarHeight > 0) {
                                this.bottomBarY = this.screenHeight - this.bottomBarHeight;
                                this.bottomBarEdgeY = (this.bottomBarY + this.bottomPad);
                                this.bottomBarMiddleY = (this.bottomBarEdgeY + this.topEdgeHeight);
                                this.bottomBarFillHeight = (this.screenHeight - this.bottomBarMiddleY);
                                int i53 = this.camera.state;
                                // Image.createImage rejects a zero width or height, so
                                // camera.state must be positive here.
                                this.bottomBarImage = Image.createImage(i53, this.bottomPad + this.topEdgeHeight + this.bottomBarFillHeight);
                                Graphics graphics = this.bottomBarImage.getGraphics();
                                drawBarPart(graphics, this.barSprite, 0, 0, 0, i53, this.bottomPad);
                                drawBarPart(graphics, this.barSprite, 3, 0, this.bottomPad, i53, this.topEdgeHeight);
                                drawBarPart(graphics, this.barSprite, 1, 0, this.bottomPad + this.topEdgeHeight, i53, this.bottomBarFillHeight);
                            }
                            // Height is the sum of the five bar strips drawn below, from top to
                            // bottom.
                            this.barImage = Image.createImage(bgWidth, this.barSprite.getHeightOf(0) + this.barSprite.getHeightOf(3) + this.middleHeight + this.barSprite.getHeightOf(2) + this.barSprite.getHeightOf(4));
                            Graphics graphics2 = this.barImage.getGraphics();
                            drawBarPart(graphics2, this.barSprite, 0, 0, 0, bgWidth, this.barSprite.getHeightOf(0));
                            drawBarPart(graphics2, this.barSprite, 3, 0, this.innerTop, bgWidth, this.barSprite.getHeightOf(3));
                            drawBarPart(graphics2, this.barSprite, 1, 0, this.middleTop, bgWidth, this.middleHeight);
                            drawBarPart(graphics2, this.barSprite, 2, 0, this.lowerEdgeY, bgWidth, this.barSprite.getHeightOf(2));
                            drawBarPart(graphics2, this.barSprite, 4, 0, this.innerBottom, bgWidth, this.barSprite.getHeightOf(4));
                            // The image's left edge corresponds to screen x bgStartX, so screen
                            // positions have bgStartX subtracted.
                            this.barSprite.drawTileAt(graphics2, 5, 0, this.capY, false);
                            this.barSprite.drawTileAt(graphics2, 8, this.rightCapX - bgStartX, this.capY, false);
                            this.barSprite.drawTileAt(graphics2, 12, this.gaugeLeftCapX - bgStartX, this.gaugeCapTop, false);
                            this.barSprite.drawTileAt(graphics2, 9, this.gaugeX - bgStartX, this.gaugeTop, false);
                            this.barSprite.drawTileAt(graphics2, 13, this.gaugeRightCapX - bgStartX, this.gaugeCapTop, false);
                            this.barSprite.drawTileAt(graphics2, 10, this.centerTileX - bgStartX, this.footerY, false);
                            // Icon tile 11 is baked in only when focusItem's data is not in single
                            // mode.
                            if (!this.focusItem.data.isSingleMode()) {
                                this.barSprite.drawTileAt(graphics2, 11, this.livesX - bgStartX, this.iconY, false);
                            }
                            this.barSprite.drawTileAt(graphics2, 6, 0, this.barCapY, false);
                            this.barSprite.drawTileAt(graphics2, 7, this.rightEdgeX - bgStartX, this.barCapY, false);
                            this.tutorialY = (this.bannerY - this.tutorialSprite.tileYs[11]);
                            // The camera sees the band between the banner and the bottom bar. posX
                            // is how far the background overflows that band. For example, screen
                            // 320, banner 40 and bottom bar 40 give 240, and a background of 300
                            // gives 60.
                            this.camera.tileCount = this.bannerY;
                            int i55 = i21 - this.bannerY - this.bottomBarHeight + 0;
                            this.camera.maxSteps = i55;
                            if (bgHeight <= i55) {
                                this.camera.posX = 0;
                            } else {
                                this.camera.posX = bgHeight - i55;
                            }
                            // Horizontal centre of tutorial tile 11.
                            int i56 = (this.tutorialSprite.getWidthOf(11) >> 1) + this.tutorialSprite.tileXs[11];
                            int modeFlag;
                            int i57;
                            // Non-single mode scales by the stage speed and anchors at the lives
                            // text. Single mode uses a fixed 65536 and its own start position, and
                            // anchors at the timer.
                            if (!this.stageData.isSingleMode()) {
                                modeFlag = 0;
                                this.stageScale = this.stageData.speed;
                                i57 = this.livesTextX;
                            } else {
                                modeFlag = 1;
                                this.stageScale = 65536;
                                this.stageStart = this.stageData.posX;
                                this.dirty = false;
                                i57 = this.timerX;
                            }
                            // Placed so that tile 11's centre lines up with the chosen anchor x.
                            drawLevelRow(modeFlag, i57 - i56, this.tutorialY);
                            for (int i58 = 0; i58 < this.colOffsets.length; i58++) {
                                this.colOffsets[i58] = 0;
                            }
                            // 13 entries, matching the 13-wide activeFlagsRows and the 13 timers
                            // set up below.
                            for (int i59 = 0; i59 < 13; i59++) {
                                setToggle(i59, 0, false);
                            }
                            for (int i60 = 0; i60 < 4; i60++) {
                                setMuted(i60, false);
                            }
                            this.inputLocked = false;
                            this.actionLocked = false;
                            this.dialog.reset();
                            this.dialog.clear();
                            this.entityList.setTheme(iBgValue);
                            this.entityList.reset();
                            this.bulletManager.reset();
                            this.soundManager.reset();
                            this.links.reset();
                            for (int i61 = 0; i61 < this.effects.length; i61++) {
                                this.effects[i61].reset(i61);
                            }
                            this.poison.reset();
                            for (int i62 = 0; i62 < this.ballSprites.length; i62++) {
                                this.ballSprites[i62].resetBall();
                            }
                            this.shieldTime = 0;
                            this.stageFlag = (false);
                            for (int i63 = 0; i63 < this.cooldowns.length; i63++) {
                                this.cooldowns[i63] = 0;
                            }
                            LevelActor.initTimers(13);
                            for (int i64 = 0; i64 < 13; i64++) {
                                LevelActor.resetTimer(i64);
                            }
                            // Runs before the managers below are started.
                            handleBack(false);
                            this.bulletManager.start();
                            this.soundManager.start();
                            this.dialog.start();
                            clearMessages();
                            for (int i65 = 0; i65 < 40; i65++) {
                                this.cellPoolFlags2[i65] = (-1);
                                this.labelText2[i65] = null;
                            }
                            clearSelections();
                            for (int i66 = 0; i66 < 40; i66++) {
                                // Needs enemySprites to hold at least 40 entries. Each stage load
                                // replaces every entry with a new sprite.
                                this.enemySprites[i66] = new LevelActor(this);
                            }
                            break;
                        }
                    case 9:
                        saveRecords(-1);
                        break;
                    case 10:
                        {
                            this.demoMode = DemoApp.getInstance().getAppProperty("UNITYDEMOMODE") != null;
                            this.gameSink = new BitmapFont();
                            String appProperty = DemoApp.getInstance().getAppProperty("OPERATORCOMMUNITY");
                            int operator = -1;
                            if (appProperty != null) {
                                // operatorId stays -1 unless the property is "IPC" (1) or "SPR"
                                // (2).
                                if (!appProperty.equals("IPC")) {
                                    if (appProperty.equals("SPR")) {
                                        operator = 2;
                                    }
                                } else {
                                    operator = 1;
                                }
                            }
                            this.operatorId = operator;
                            // The request queue is created once and only when canPlayNext is true.
                            // Later runs keep the existing one.
                            if (canPlayNext() && this.requestQueue == null) {
                                this.requestQueue = new RequestQueue();
                            }
                            // Set last. State 17 waits on this flag when canPlayNext is true.
                            this.ready = true;
                            break;
                        }
                    case 11:
                        loadSavedState();
                        // If the loaded state is already at the last stage, progress is cleared
                        // and records are saved again.
                        if (isAtLastStage()) {
                            clearAll();
                            saveRecords(-1);
                        }
                        break;
                    case 12:
                        {
                            // The record holds a boolean and then an int, and must be read in that
                            // order. A missing record, or any read failure, keeps the defaults
                            // from case 1.
                            byte[] record = readRecord("b");
                            if (record != null) {
                                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                                DataInputStream input = new DataInputStream(byteStream);
                                try {
                                    try {
                                        setFlagBit(input.readBoolean());
                                        openChecksum(input.readInt());
                                    } finally {
                                        input.close();
                                    }
                                } catch (Exception e4) {
                                }
                            }
                            // Set whether or not the record was present or readable.
                            this.settingsLoaded = true;
                            break;
                        }
                    case 13:
                        this.scoreText = BitmapFont.getText(0);
                        this.levelText = BitmapFont.getText(3);
                        this.timeText = BitmapFont.getText(0);
                        this.bonusText = BitmapFont.getText(0);
                        this.livesText = BitmapFont.getText(1);
                        this.stageText = BitmapFont.getText(1);
                        this.messageText = BitmapFont.getText(4);
                        this.nameText = BitmapFont.getText(2);
                        this.recordText = BitmapFont.getText(0);
                        this.counterText = BitmapFont.getText(1);
                        this.hintText = BitmapFont.getText(7);
                        BitmapFont.getText(6);
                        BitmapFont.getText(7);
                        this.extraText = null;
                        this.statusText = null;
                        break;
                    case 14:
                        // Clears previously loaded fonts first. Each id loaded below is the one
                        // passed to the matching BitmapFont constructor, and sharedFont and font2
                        // both use 72.
                        BitmapFont.clearFonts();
                        BitmapFont.loadFonts(new int[]{72}, "/shared");
                        BitmapFont.loadFonts(new int[]{73}, "/story");
                        BitmapFont.loadFonts(new int[]{80}, "/topbar");
                        BitmapFont.loadFonts(new int[]{65}, "/timer");
                        BitmapFont.loadFonts(new int[]{64}, "/score");
                        this.sharedFont = new BitmapFont(72, false);
                        this.font2 = new BitmapFont(72, false);
                        this.smallFont = new BitmapFont(80, false);
                        this.altFont = new BitmapFont(65, false);
                        this.scoreFont = new BitmapFont(64, false);
                        this.storyFont = new BitmapFont(73, false);
                        break;
                    case 15:
                        this.splashImage = new BitmapFont("/splash.png");
                        this.licensorImage = new BitmapFont("/licensor.png");
                        break;
                    case 17:
                        try {
                            // Thread.sleep keeps this object's monitor, so other synchronized
                            // calls on it wait the full second. An interrupt only ends the wait
                            // early, and its status is left cleared.
                            Thread.sleep(1000);
                            break;
                        } catch (InterruptedException e5) {
                            break;
                        }
                    // Unknown event ids are consumed without doing anything.
                    default:
                        break;
                }
                Thread.yield();
                if (!true) {
                    throw new IllegalArgumentException(new StringBuffer().append("Unable to load event id = ").append(eventQueue[numLoaded]).toString());
                }
                // Advances the read index with wraparound.
                numLoaded = (numLoaded + 1) % eventQueue.length;
                if (--queueLength <= 0) {
                    queueLength = 0;
                    // After the last event, the queue array is dropped, so the next batch must
                    // supply a new one.
                    eventQueue = null;
                    break;
                }
            } while (System.currentTimeMillis() - jCurrentTimeMillis < 100);
        } else if (!busy) {
            loadedCount = 0;
        }
        if (canPlayNext() && (this.gameSink instanceof BitmapFont)) {
            ((BitmapFont) this.gameSink).setPageData(this);
        }
        int i67;
        // A state that finishes sets i67 and breaks to showMessage at the end. A return keeps the
        // current state.
        switch (getGameState()) {
            case 0:
                if (this.iplayImage == null) {
                    this.iplayImage = new BitmapFont("/iplay.png");
                }
                // Only when computeScrollOffset returns -65536 does the state move on. Any other
                // value stays in the state.
                if (computeScrollOffset() == -65536) {
                    i67 = 1;
                    break;
                }
                return;
            case 1:
            case 2:
            case 14:
                // While busy, only ROW_SPAN_A clears the flag, and the state is kept for that
                // frame.
                if (!busy) {
                    if (computeScrollOffset() == -65536) {
                        busy = false;
                        i67 = 6;
                        break;
                    }
                    return;
                }
                if (anyCollected(ROW_SPAN_A)) {
                    busy = false;
                    return;
                }
                return;
            case 3:
            case 4:
                if (!busy) {
                    if (computeScrollOffset() == -65536) {
                        busy = false;
                        i67 = 7;
                        break;
                    }
                    return;
                }
                if (anyCollected(ROW_SPAN_A)) {
                    busy = false;
                }
                return;
            case 5:
                if (computeScrollOffset() == -65536) {
                    i67 = 8;
                    break;
                }
                return;
            case 6:
            case 8:
            case 9:
            case 11:
            case 12:
            case 16:
                updateTimer(delta);
                return;
            case 7:
                // The stage animation plays only past the first level.
                if (this.bottomPanel.focusItem.findLevel(0) > 1) {
                    this.stageAnim.advance(false);
                }
                if (!this.skipIntro) {
                    // Scrolls 16 pixels per frame. On reaching or passing cursorRow it is clamped
                    // there, introOffset is zeroed and updateBossMessage runs once.
                    if (this.scrollY < this.cursorRow) {
                        this.scrollY += 16;
                        if (this.scrollY < this.cursorRow) {
                            this.introOffset += 16;
                            return;
                        }
                        this.scrollY = this.cursorRow;
                        this.introOffset = 0;
                        updateBossMessage();
                    }
                    if (0 != 0) {
                        this.stageAnim.selectByName(new StringBuffer().append("stage").append(this.levelNumber).toString());
                    }
                    switch (0) {
                        case 1:
                            if (!this.bottomPanel.anyCollected(ROW_SPAN_A) && !this.bottomPanel.isCollected(21) && 0 == 0) {
                                if (!this.bottomPanel.isCollected(22) && 0 == 0) {
                                    return;
                                }
                                confirmStage();
                                showMessage(6);
                                return;
                            }
                            confirmStage();
                            if (canPlayNext()) {
                                enterState(2);
                                return;
                            }
                            if (isAtLastStage()) {
                                showMessage(6);
                                return;
                            }
                            enterState(5);
                            return;
                        default:
                            // ROW_SPAN_A or key 21 confirms, ROW_SPAN_B steps down, buttonCodesC
                            // steps up, and key 22 shows screen 6.
                            if (!this.bottomPanel.anyCollected(ROW_SPAN_A) && !this.bottomPanel.isCollected(21) && 0 == 0) {
                                if (!this.bottomPanel.anyCollected(ROW_SPAN_B) && 0 == 0) {
                                    if (!this.bottomPanel.anyCollected(buttonCodesC) && 0 == 0) {
                                        if (!this.bottomPanel.isCollected(22) && 0 == 0) {
                                            return;
                                        }
                                        showMessage(6);
                                        return;
                                    }
                                    // Selection runs 0 to 29 and wraps: 29 plus one gives 0.
                                    blastPower++;
                                    if (blastPower == 30) {
                                        blastPower = 0;
                                    }
                                    updateStageSelection();
                                    updateStagePreview();
                                    return;
                                }
                                blastPower--;
                                // Stepping down from 0 wraps to 29.
                                if (blastPower < 0) {
                                    blastPower = 29;
                                }
                                updateStageSelection();
                                updateStagePreview();
                                return;
                            }
                            // Confirming starts only while blastPower is at most 0. Any other
                            // selection ignores the confirm.
                            if (blastPower <= 0) {
                                autoAdvance = false;
                                this.practiceMode = blastPower < 0;
                                enterState(13);
                                return;
                            }
                            return;
                    }
                }
                if (!isGameOver()) {
                    showMessage(this.returnState);
                    return;
                }
                return;
            case 10:
                // A labelled break skips the digit scan and setPending after the switch. A plain
                // break (cases 2 and 7) runs them.
                modeUpdate: {
                    switch (gameMode) {
                        case 1:
                            {
                                boolean z = false;
                                // 65536 is the same unit value used for stageScale in single mode.
                                this.dialog.update(65536);
                                this.bulletManager.update(65536);
                                this.dialog.move();
                                this.dialog.checkHits();
                                if (!anyCollected(ROW_SPAN_A)) {
                                    if (!this.focusItem.data.isModeTwo()) {
                                        for (int i69 = 0; i69 < this.ballSprites.length; i69++) {
                                            this.ballSprites[i69].update(65536);
                                            this.ballSprites[i69].move();
                                        }
                                        // Layout updates once any ball's state reaches 0.
                                        for (int i70 = 0; i70 < this.ballSprites.length; i70++) {
                                            if (this.ballSprites[i70].state == 0) {
                                                z = true;
                                            }
                                        }
                                    } else {
                                        this.cursorSprite.updateInput();
                                        z = this.cursorSprite.isDone();
                                    }
                                    if (z) {
                                        updateLayout();
                                    }
                                    break modeUpdate;
                                }
                                // Confirming forces a layout update, releasing the cursor first in
                                // mode two.
                                if (this.focusItem.data.isModeTwo()) {
                                    this.cursorSprite.release();
                                }
                                updateLayout();
                                break modeUpdate;
                            }
                        case 2:
                            break;
                        case 3:
                            this.ballSprites[0].update(65536);
                            this.ballSprites[0].move();
                            setPending(delta);
                            // Finishes only when ball 0 is at state 0, no spawns remain and
                            // canAdvance agrees. Timer 10 then starts the delay used by mode 5.
                            if (this.ballSprites[0].state == 0 && this.soundManager.isEmpty() && canAdvance()) {
                                this.actionLocked = true;
                                LevelActor.resetTimer(10);
                                flushSound(5);
                            }
                            break modeUpdate;
                        case 4:
                            if (anyCollected(ROW_SPAN_A)) {
                                flushSound(5);
                            }
                            break modeUpdate;
                        case 5:
                            // After a lock, mode 5 waits until timer 10 passes 1000 ms. Without a
                            // lock it proceeds at once.
                            if (this.actionLocked && LevelActor.elapsed(10) <= 1000) {
                                break modeUpdate;
                            }
                            hideMenu();
                            // Practice runs skip scoring and records and go straight to screen 11.
                            if (!this.practiceMode) {
                                if (isHoldingSet()) {
                                    this.soundManager.setStart(this.focusItem.data.startIndex);
                                }
                                setFlagState(computeProgressPercent() + delayMillis() + timeoutMillis() + getOffset(false), true);
                                // totalScore accumulates across stages, so the thresholds below
                                // (100, 1000, 2500) apply to the running total.
                                this.totalScore = getCounter(0) + this.totalScore;
                                int stage = this.focusItem.currentIndex;
                                // Each toggle is set only if isPointInside reports it unset,
                                // except toggles 8, 11 and 12, which depend only on the stage
                                // index.
                                if (!isPointInside(0, 1) && getCounter(6) > 1) {
                                    setToggle(0, 0, true);
                                }
                                int i72 = this.totalScore;
                                if (!isPointInside(1, 1) && i72 >= 100) {
                                    setToggle(1, 0, true);
                                }
                                if (!isPointInside(2, 1) && i72 >= 1000) {
                                    setToggle(2, 0, true);
                                }
                                if (!isPointInside(3, 1) && i72 >= 2500) {
                                    setToggle(3, 0, true);
                                }
                                if (!isPointInside(4, 1) && getCounter(5) >= 5) {
                                    setToggle(4, 0, true);
                                }
                                if (!isPointInside(5, 1) && isToggled(3)) {
                                    setToggle(5, 0, true);
                                }
                                if (!isPointInside(6, 1) && !isToggled(0)) {
                                    setToggle(6, 0, true);
                                }
                                if (!isPointInside(7, 1) && isToggled(2)) {
                                    setToggle(7, 0, true);
                                }
                                if (stage == 14) {
                                    setToggle(8, 0, true);
                                }
                                if (!isPointInside(9, 1) && !isToggled(1)) {
                                    setToggle(9, 0, true);
                                }
                                if (!isPointInside(10, 1) && getCounter(6) >= 4) {
                                    setToggle(10, 0, true);
                                }
                                // Stage 29 is the last of the 0 to 29 selection range. Toggle 12
                                // also needs bonusAwarded to be false.
                                if (stage == 29) {
                                    setToggle(11, 0, true);
                                    if (!this.bonusAwarded) {
                                        setToggle(12, 0, true);
                                    }
                                }
                                // Toggles are merged and saved only after all of them are set, so
                                // this stage's results are included in the save.
                                mergeCollected(0, 1);
                                mergeCollected(1, 2);
                                saveRecords(-1);
                                showMessage(17);
                                return;
                            }
                            showMessage(11);
                            break modeUpdate;
                        case 6:
                            setPending(delta);
                            if (canAdvance()) {
                                this.actionLocked = true;
                                LevelActor.resetTimer(10);
                                flushSound(5);
                            }
                            break modeUpdate;
                        case 7:
                            // Confirming is accepted only while more than 4 units of timeLeft
                            // remain. Otherwise the mode falls through to the digit scan.
                            if (anyCollected(ROW_SPAN_A) && this.entityList.timeLeft > 4) {
                                hideMenu();
                                drawHud();
                                showMessage(11);
                                break modeUpdate;
                            }
                            break;
                        case 8:
                            if (this.actionLocked && LevelActor.elapsed(10) <= 1000) {
                                break modeUpdate;
                            }
                            hideMenu();
                            drawHud();
                            showMessage(11);
                            break modeUpdate;
                        default:
                            break modeUpdate;
                    }
                    if (this.focusItem.data.isModeTwo() && this.cursorSprite.awaitingInput) {
                        // In mode two while awaiting input, the lowest collected digit key from 0
                        // to 9 becomes the cursor index.
                        for (int i71 = 0; i71 <= 9; i71++) {
                            if (isCollected(i71)) {
                                this.cursorSprite.currentIndex = (i71 - 0);
                                break;
                            }
                        }
                    }
                    setPending(delta);
                }
                // Key 22 clears the scene from any game mode.
                if (isCollected(22)) {
                    clearScene();
                    return;
                }
                return;
            case 13:
                if (computeScrollOffset() == -65536) {
                    i67 = 18;
                    break;
                }
                return;
            case 15:
                if (computeScrollOffset() == -65536) {
                    i67 = 6;
                    break;
                }
                return;
            case 17:
                // When canPlayNext is true, the state waits here until case 10 has set ready.
                if (canPlayNext() && !this.ready) {
                    updateTimer(delta);
                    return;
                }
                i67 = 11;
                break;
            case 18:
                if (!anyCollected(ROW_SPAN_A) && 0 == 0) {
                    return;
                }
                i67 = 10;
                break;
            default:
                return;
        }
        // Leaves the current state for the screen chosen above.
        showMessage(i67);
    }
}
