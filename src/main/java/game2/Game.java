package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas: it runs its own loop, receives game and media player events, and builds every
 * menu and result form through buildScreen.
 * Canvas that runs the staged asset loader and the per-frame screen state machine; processFrame is
 * synchronized, so queue and state changes happen under this object's monitor.
 * Canvas whose run method drives the frame loop on its own thread until running is cleared. It
 * then destroys the application if an instance exists.
 * Canvas that draws the menu screens and keeps the high-score table. It stores the table in record
 * "a" and the settings in record "b".
 */
public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener {

	private volatile int pendingKey;
	public volatile boolean active;
	/**
	 * Text views test only the first code of a group (14, 15, 16, 17), since text entry reads
	 * codes from 0 upward as letter and digit keys.
	 */
	public static final int[] CONFIRM_KEYS = {14, 5};
	public static final int[] VERTICAL_DECREASE_KEYS = {17, 4};
	public static final int[] VERTICAL_INCREASE_KEYS = {18, 6};
	public static final int[] DECREASE_KEYS = {15, 2};
	public static final int[] INCREASE_KEYS = {16, 8};
	public static int[] directionX;
	public static int[] directionY;
	public static int frameCounter;
	private boolean soundEnabled;
	private LevelActor backgroundActor;
	private int soundIndex;
	private long lastSoundTime;
	private Object soundLock;
	// Seven values per spinner: value, step, maximum, -, limit, vertical flag, stepped flag
	private byte[] soundFlags;
	private Player[] players;
	private Thread gameThread;
	private boolean threadRunning;
	private LevelActor titleActor;
	private long screenTime;
	private int countdown;
	private BitmapFont previousScreen;
	private int[] keyCodes;
	private int levelWidth;
	private int levelHeight;
	private int levelCount;
	private int[][] levelScores;
	private int[] itemWidths;
	private int[] itemHeightTable;
	private boolean layoutDirty;
	private boolean[][] cellFlags;
	private boolean[] unlockedLevels;
	private boolean recordsLoaded;
	private int[] bestScores;
	private int[] bestTimes;
	private int[][] tilePositions;
	public char[][] helpLines;
	private long tickTime;
	private byte[] settings;
	private int settingsVersion;
	private boolean[] keysDown;
	private boolean keysChanged;
	public char[][] scoreNames;
	private Vector eventQueue;
	private byte[][] resourceData;
	private boolean lowerCase;
	public int scrollX;
	public int scrollY;
	private boolean composing;
	private String[] soundFiles;
	private StringBuffer textBuffer;
	private boolean textChanged;
	public int textWidth;
	private int[] lineOffsets;
	private Vector events;
	private boolean commandPending;
	private int[] scoreBonuses;
	private int bonusIndex;
	private Object renderLock;
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int headerHeight;
	private int footerHeight;
	public int lineHeight;
	private int marginX;
	private int marginY;
	private int columnWidth;
	private int rowHeight;
	private int titleY;
	private int listY;
	public int currentLevel;
	public int selectedLevel;
	public int scrollOffset;
	private int visibleRows;
	private int totalRows;
	private int rowSpacing;
	private boolean showCursor;
	private int[] cursorFrames;
	private int[][] iconPositions;
	private int[] iconFrames;
	private LevelActor arrowActor;
	private int arrowFrame;
	private LevelActor iconActor;
	private int iconFrame;
	private LevelActor frameActor;
	private LevelActor borderActor;
	private LevelActor[] digitActors;
	public int arrowX;
	public int arrowY;
	private int arrowSpacing;
	public int panelX;
	public int panelY;
	public int panelWidth;
	public int panelHeight;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	private int gaugeValue;
	private int gaugeMax;
	public int blinkTimer;
	private int blinkPeriod;
	private boolean blinkVisible;
	private int animationFrame;
	private int[] animationDelays;
	private int animationTimer;
	private int animationIndex;
	private boolean animationLooping;
	private int fadeLevel;
	private Game parentCanvas;
	private int canvasWidth;
	private int centerX;
	private int centerY;
	private int textX;
	private int textY;
	private int textWidthLimit;
	private int inputX;
	private int inputY;
	private int inputWidth;
	private int inputHeight;
	private int caretX;
	private int caretY;
	private int tapKeyIndex;
	private int tapTimer;
	private int[] charWidths;
	private int lineCount;
	private int tapCharIndex;
	private String[] spinnerLabels;
	private BitmapFont mainMenu;
	private BitmapFont optionsMenu;
	private int optionsIndex;
	private BitmapFont pauseMenu;
	private int pauseIndex;
	private BitmapFont levelMenu;
	private int caretBlinkTimer;
	private BitmapFont scoreMenu;
	private int scoreIndex;
	private BitmapFont helpMenu;
	private int helpIndex;
	public BitmapFont activeMenu;
	public char[] titleText;
	public LevelActor fontActor;
	public LevelActor smallFontActor;
	public LevelActor largeFontActor;
	public int screenWidth;
	public int screenHeight;
	public int halfWidth;
	public int halfHeight;
	public int topMargin;
	public int bottomMargin;
	public int leftMargin;
	public int rightMargin;
	public int softKeyHeight;
	public int softKeyWidth;
	public int titleHeight;
	public int menuTop;
	public int menuBottom;
	public int menuLeft;
	public int menuRight;
	public int menuItemHeight;
	public int itemSpacing;
	public int scrollBarX;
	public int scrollBarY;
	public int scrollBarHeight;
	public int fontHeight;
	public int smallFontHeight;
	public int largeFontHeight;
	public char[] okLabel;
	public char[] backLabel;
	public char[] yesLabel;
	public char[] noLabel;
	public char[] menuLabel;
	public char[] pauseLabel;
	public char[] resumeLabel;
	public char[] exitLabel;
	public char[] selectLabel;
	public char[] clearLabel;
	public char[] deleteLabel;
	public char[] saveLabel;
	public char[] continueLabel;
	public char[][] yesNoLabels;
	public char[] loadingText;
	public char[][] optionLabels;
	public char[][] difficultyLabels;
	public LevelActor logoActor;
	public LevelActor splashActor;
	public LevelActor menuBackground;
	public LevelActor softKeyActor;
	public LevelActor playerActor;
	public BlockerSprite[] blockers;
	public ScorpionWeapon weapon;
	public LevelActor[] ballSprites;
	public char[][] messageLines;
	public boolean messageVisible;
	public int messageX;
	public int messageY;
	public int messageWidth;
	public int messageHeight;
	public int messageTimer;
	public int messageLine;
	public int messageScroll;
	public boolean soundOn;
	public boolean vibrationOn;
	public LevelActor messageBox;
	public int[] highScoreLevels;
	public Image backBuffer;
	public Image overlayImage;
	public boolean needsRedraw;
	public int loadProgress;
	public int loadTotal;
	public int loadStep;
	public int loadX;
	public int loadY;
	public int[] loadOrder;
	public char[][] creditLines;
	public int creditScroll;
	public int creditLineHeight;
	public int creditTimer;
	public boolean creditsDone;
	public BitmapFont confirmMenu;
	public boolean blinkOn;
	public char[][] instructionLines;
	public int instructionPage;
	public SpawnManager spawnManager;
	public BitmapFont gameOverMenu;
	public LevelActor leftArrow;
	public LevelActor rightArrow;
	public char[] digitChars;
	public char[] nameText;
	public char[] numberText;
	public boolean caretVisible;
	public BitmapFont inputMenu;
	public Image frameImage;
	public Graphics frameGraphics;
	public int frameDelay;
	public long frameStart;
	public int fps;
	public int frameCount;
	public char[] versionText;
	public boolean demoMode;
	public char[] passwordText;
	public int passwordLength;
	public LevelActor keyboardActor;
	public String[] resourceNames;
	public int pendingScreen;
	public int returnScreen;
	public int menuX;
	public int menuY;
	public int menuWidth;
	public int menuHeight;
	public BitmapFont currentScreen;
	public int numberCursor;
	public int maxNumberLength;
	public int inputType;
	public char[][] keyLetters;
	public int maxNameLength;
	public int nameCursor;
    public volatile boolean running;
    /**
     * Key-code pairs passed whole to anyCollected. CONFIRM_KEYS confirms or dismisses screens,
     * VERTICAL_DECREASE_KEYS steps the stage choice down and VERTICAL_INCREASE_KEYS steps it up.
     */
    public static int sharedValue;
    private boolean actionLocked;
    private LevelActor cursor;
    private short[] spriteFrames;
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
    private boolean[][] itemStates;
    private boolean[] revealed;
    private boolean inputLocked;
    private int[] cooldowns;
    private int[] cellDirtyCount;
    private int[][] cellPool;
    private int stageTile;
    private boolean[] activeFlags;
    private boolean first;
    private byte[][] soundData;
    private int cursorRow;
    private String[] soundNames;
    private boolean settingsLoaded;
    public int hudTop;
    private int[] soundTable;
    private int[] musicTable;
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
    public LevelActor backgroundSprite;
    private int gaugeX;
    private LevelActor cursorSprite2;
    private int bottomBarHeight;
    private LevelActor cursorLayer;
    private LevelActor barSprite;
    private LevelActor[] enemies;
    private int timerX;
    private int middleTop;
    private int livesX;
    private int bannerY;
    private int iconY;
    private int tutorialY;
    private int innerTop;
    private int bottomBarY;
    private int shieldTime;
    private int rightEdgeX;
    private int capY;
    public int blastPower;
    private boolean busy;
    private int levelNumber;
    private int[] eventQueue2;
    private int eventHead;
    private int baseLevel;
    private int loadedCount;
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
    public LevelActor trees;
    public int floorY;
    public int stoneX;
    public int playLeft;
    public int stoneTop;
    public int innerLeft;
    public int innerRight;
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
    public int stoneLayerY;
    public char[] levelText;
    public char[] timeText;
    public char[] bonusText;
    public char[] livesText;
    public char[] stageText;
    public char[] messageText;
    public char[] recordText;
    public char[] counterText;
    public char[] hintText;
    public char[] extraText;
    public char[] statusText;
    public char[] promptText;
    public char[][] textLines;
    public char[][] itemLabels;
    public char[][] menuLabels;
    public LevelActor stone;
    public LevelActor arrows;
    public LevelActor menuHighlight;
    public LevelActor focusItem;
    public SpawnManager soundManager;
    public LevelActor camera;
    public BlockerSprite[] effects;
    public boolean practiceMode;
    public int menuPosition;
    public int stageScale;
    public int stageStart;
    public int totalScore;
    public boolean bonusAwarded;
    public LevelActor hudPanel;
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
    public char[] inputBuffer;
    public char[] extraBytes;
    public BitmapFont sharedFont;
    public boolean ready;
    public RequestQueue requestQueue;
    public GameListener gameSink;
    public LevelActor overlaySprite;
    public int gameMode;
    public int operatorId;
    public BitmapFont defaultFont;
    public int lineSpacing;
    public int arrowWidth;
    public int cursorSpeed;
    public int arrowHeight;
    private int lastScore;
    private Object lock;
    private byte[] flags;
    private int messageBaseY;
    private byte[] flags2;
    private Vector menuItems;
    private StringBuffer cheatInput;
    private int shutterY;
    private int shutterLeftX;
    private int shutterRightX;
    private int changedButtons;
    private int shownButtons;
    private int activeMask;
    private int[] stateStack;
    private int stateTop;
    private int maxCheatLength;
    private int selectedEntry;
    private BitmapFont pendingMenu;
    public char[] labelDone;
    public int margin;
    public int gateTop;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int wallLeftX;
    public int bottomY;
    public char[] labelBack;
    public char[] labelSelect;
    public char[] labelYes;
    public char[] labelNo;
    public char[] labelMore;
    public char[] labelClear;
    public char[] labelEdit;
    public char[] labelPlay;
    public char[] labelPause;
    public char[] labelResume;
    public char[] nickname;
    public char[][] menuTexts;
    public LevelActor progress;
    public boolean continued;
    public int stepsLeft;
    public int comboCount;
    public boolean bonusActive;
    public boolean gameWon;
    public int selectedRow;
    public int selectedColumn;
    public boolean editingNickname;
    public BitmapFont dialogMenu;
    public int selectedBoard;
    public char[] nameInput;
    public char[] passwordInput;
    public int optionFlags;
    public boolean skipRegistration;
    public int pendingLevel;
    public int deferredScore;
    public int pendingScore;
    public int inputMode;
    public int menuId;
    private volatile int loadState;
    private byte[] rawData;
    private int counterValue;
    private BitmapFont currentActor;
    private char[][] textSlots;
    private int cursorIndex;
    private boolean lowerCaseInput;
    private int mainSelection;
    private int stateFlags;
    private int altSelection;
    private boolean eventPending;
    private int eventFlags;
    private int hideCount;
    private boolean started;
    public BitmapFont menu;
    public LevelActor primarySprite;
    public LevelActor secondarySprite;
    public LevelActor tertiarySprite;
    public int scrollTarget;
    public int scrollPos;
    public int scrollYTarget;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public char[] headerText;
    public char[] footerText;
    public char[] captionText;
    public char[][] pageLines;
    public LevelActor focusSprite;
    public int focusPosition;
    public boolean optionEnabled;
    public boolean enabled;
    public char[] inputText;
    public char[] visibleTitle;
    public int tick;
    public long lastTime;
    public char[] playerName;
    public boolean requestFailed;
    public int messageCode;
    public String[] entries;
    public int pendingState;
    public int scoreLevel;
    public int pendingBoard = -1;
    public int boardId;

    public static final int[] BOX_CHARACTERS = { 14, 5 };
    public static final int[] BOX_PEARLS = { 17, 4 };
    public static final int[] BOX_ITEMS = { 15, 2 };
    public static final int[] BOX_EXTRAS = { 16, 8 };
    public static int[] sharedTable;
    public static int[] sharedOffsets;
    public static int sharedIndex;
        private int levelScroll;
        private boolean demoMode2;
        private long frameTime;
        private long elapsedTime;
        private int soundCount;
        private boolean nameLocked;
        private int activeMask2;
        private LevelActor panelSprite;
        private boolean screenPending;
        private int keyCycleIndex;
        private int buttonState;
        public LevelActor itemMonster;
        public int highlightLeft;
        public int highlightX;
        public int contentX;
        public int itemCount;
        public int counter;
        public int bottomLimit;
        public int alphaSphere;
        public int dataPos;
        public int activeEnemy;
        public int screenWidth2;
        public int highlightX2;
        public int type;
        public int cursorX2;
        public char[] subtitleText;
        public char[] infoText;
        public char[] savedCommandText;
        public char[][] choiceLabels;
        public char[] altTitle;
        public char[][] scoreLines;
        public NetPanel achievements;
        public ScorpionWeapon effects2;
        public int[] levelData;
        public char[] generalString;
        public char[] altName;
        public char[] commandBuffer;
        public char[] commandText;
        public LevelActor sourceSprite;
        public int bonusLeft;
        public int dialogId;
        public int charIndex;
        public int arrowOffset;
    public static int[] layoutValues;
    public static int layoutIndex;
    private long lastMillis_b;
    private int selectionIndex;
    private boolean alternateMode;
    private int numTargets;
    public LevelActor selectedActor;
    public int clipWidth;
    public int clipHeight;
    public int anchorX;
    public int anchorY;
    public char[] idleCommandText;
    public int startDirection;
    public int cursorX;
    public int startLane;
    public int bestTime;
    public int timeLimit;
    public int scoreOffset;
    public boolean allUnlocked;
    public boolean trialMode;
    public char[] bannerChars;
    public int activityIndex;
	private int[] pageTotals;
	private boolean timeAlert;
	private LevelActor bossSprite;
	private char[][] labelLines;
	private int cursorCol;
	private int hudCenterX;
	private int gaugeY;
	private int columnGap;
	private int angle;
	private int timeLeft;
	private int ammo;
	private int bottomLineY;
	private int multiplier;
	private int enemyCount;
	private int healthBonus;
	private int dangerY;
	private int jumpTime;
	private int gridCols;
	private int centerLineX;
	private BitmapFont gameOverActor;
	private int endingIndex;
	public char[] backLabel2;
	public LevelActor backSprite;
	public LevelActor frontSprite;
	public int barPercent;
	public int centerOffsetX;
	public int hudY;
	public int brightness;
	public int focusIndex;
	public int pauseColor;
	public int hudX;
	public int hudHeight;
	public int hudWidth;
	public int bannerText;
	public char[] helpText;
	public char[] creditsText;
	public char[] confirmLabel2;
	public char[] confirmLabel;
	public char[] creditChars;
	public char[] cancelLabel;
	public char[] endText;
	public char[] cancelLabel2;
	public char[][] colorLabels;
	public char[][] hintLines;
	public int cameraScale;
	public int cameraTargetY;
	public int baseBonus;
	public Image backBuffer2;
	public boolean showExtra;
	public boolean returnToAltState;
	public BitmapFont confirmActor;
	public Graphics currentGraphics;
	public static int visibleRowCount;
	private int lives;
	private boolean canSaveRecords;
	private boolean canLoadRecords;
	public char[] charBuffer;
	public LevelActor secondaryActor;
	public int marginSize;
	public int offsetY;
	public int centerHalf;
	public int position;
	public int extraSpacing;
	public char[] personName;
	public LevelActor overlayActor;
	public LevelActor frameMap;
	public int bonusPoints;
	public int gained;
	public boolean game2Unlocked;
	public boolean game1Unlocked;
	public int bufferX;
	public int bufferY;
	public int arrowPitch;
	public int lastRank;
	public int health;
	public int handlerLevel;
	public boolean chInput;
	public char[][] dialogLines;
	public char[] mainText;
	public LevelActor backdropActor;
	public int handlerParam;
	public int mode;
	public int handlerMode;
    /**
     * Capped at 4 in buildScreen, so entries start at offsets 7 to 28 and spriteFrames needs at
     * least 35 slots.
     */
    private int scrollDepth;
    public char[] labelOk;
    public LevelActor records;
    public LevelActor backupRecords;
    public int layoutX;
    public int layoutY;
    public int layoutLeft;
    public int top;
    public int layoutWidth;
    public int layoutBottom;
    public int layoutRight;
    public int layoutTop;
    public char[] labelExit;
    public char[] labelMenu;
    public char[] labelCancel;
    public char[] labelStop;
    public char[] labelSkip;
    public LevelActor onlineRecord;
    public boolean bonusDisabled;
    public boolean showExtraEntry;
    public int contentTop;
    public int contentHeight;
    public char[][] footerLines;
    public int selectedPack;
    public char[] playParams_nick;
    public char[] playParams_pass;
    public boolean cursorOn;
    public boolean onlineHidden;
    public char[] serverMessage;
    public int serverStatus;
    public LevelActor scoreTable;
    public String[] nameList;
    public int resultType;
    public int maxPasswordLength;

	static {
		int[] reservedKeys = {19, 20};
		// Index 0 to 3 turns a quarter each step, and index (i + 2) % 4 is the opposite direction.
		directionX = new int[]{1, 0, -1, 0};
		directionY = new int[]{0, 1, 0, -1};
	}

	public final char[] copyChars(int rank, char[] name, int score) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(rank).append(BitmapFont.getGlyph(65694)).append(" ");
		StringBuffer shortName = new StringBuffer();
		// Names longer than 6 characters are cut to 6 and marked, and an empty name adds nothing.
		// name must not be null.
		if (name.length > 6) {
			shortName.append(name, 0, 6);
			shortName.append(BitmapFont.getGlyph(65));
		} else if (name.length != 0) {
			shortName.append(name, 0, name.length);
		}

		buffer.append(shortName.toString().toCharArray());
		buffer.append(" ").append(BitmapFont.getGlyph(65693)).append(" ").append(score);
		return buffer.toString().toCharArray();
	}

	// Formats a number after a pattern of '0', '#' and separator placeholders
	public static String formatLabel(long value, char[] pattern, String currency, char[] positiveChars, char[] negativeChars, char groupSeparator, char decimalSeparator) {
		int digitStart = 0;
		String placeholders = new String(new char[]{'0', '#', groupSeparator, decimalSeparator});
		String positives = new String(positiveChars);
		String negatives = new String(negativeChars);
		StringBuffer buffer = new StringBuffer(pattern.length + 1 + 1);
		// 0: before the digits, 1: inside the digits, 2: after the digits
		int state = 0;
		for (int index = 0; index < pattern.length; index++) {
			char current = pattern[index];
			int noDigits = digitStart - 1;
			int digitEnd;
			if (placeholders.indexOf(current) >= 0) {
				if (state == 0) {
					state = 1;
					digitStart = index;
				}
				if (index == pattern.length - 1) {
					digitEnd = index;
				} else {
					digitEnd = noDigits;
				}
			} else if (state == 1) {
				state = 2;
				digitEnd = index - 1;
			} else {
				digitEnd = noDigits;
			}

			// Digits are written right to left from the last placeholder. A '0' always yields a
			// digit, even a leading zero, while a '#' stops the run once the value is used up. For
			// example, 1234 with "#,##0" gives "1,234", and 5 with the same pattern gives "5".
			if (digitEnd >= digitStart) {
				long remaining;
				if (value >= 0L) {
					remaining = value;
				} else {
					remaining = -value;
				}
				boolean done = false;
				StringBuffer digits = new StringBuffer(digitEnd - digitStart + 1);
				for (; digitEnd >= digitStart && !done; digitEnd--) {
					char placeholder = pattern[digitEnd];
					if (placeholder != groupSeparator && placeholder != decimalSeparator) {
						if (placeholder != '0' && remaining <= 0L) {
							done = true;
						} else {
							digits.insert(0, (char) (int) (48 + remaining % 10));
							remaining /= (long) 10;
						}
					} else if (digitEnd > digitStart && (remaining > 0L || pattern[digitEnd - 1] == '0')) {
						digits.insert(0, placeholder);
					}
				}
				buffer.append(digits.toString());
			}

			if (state == 0 || state == 2) {
				if (current != ' ' && (value < 0L || positives.indexOf(current) < 0) && (value >= 0L || negatives.indexOf(current) < 0)) {
					if (current == '\u00a4' && !currency.equals("")) {
						buffer.append(currency);
					}
				} else {
					buffer.append(current);
				}
			}
		}

		// An empty result, or a lone character when a currency text is given, gets a '0' appended.
		// So an empty pattern yields "0".
		if (buffer.length() == 0 || buffer.length() == 1 && !currency.equals("")) {
			buffer.append('0');
		}
		return buffer.toString();
	}

	public final void tick(int elapsed) {
		long previousTime = this.screenTime;
		// The sign is taken before the clocks advance, so a tick that starts with screenTime at
		// zero or below only moves the clocks and reads no keys.
		int timeSign = previousTime < 0L ? -1 : previousTime == 0L ? 0 : 1;
		this.screenTime += (long) elapsed;
		tickTime += (long) elapsed;
		if (timeSign > 0) {
			int viewType = currentScreen.getMode();
			if (viewType != 1) {
				boolean changed = false;
				if (scrollDepth != -1) {
					int base = scrollDepth * 7;
					boolean vertical = spriteFrames[base + 5] == 1;
					short spinnerValue = spriteFrames[base + 0];
					int maximum = spriteFrames[base + 2];
					short limit = spriteFrames[base + 4];
					short step = spriteFrames[base + 1];
					boolean stepped = spriteFrames[base + 6] == 1;
					int[] increaseKeys;
					if (!vertical) {
						increaseKeys = INCREASE_KEYS;
					} else {
						increaseKeys = VERTICAL_INCREASE_KEYS;
					}
					short newValue;
					// Increase keys win over decrease keys pressed in the same tick. Decreasing
					// never goes below 0.
					if (!anyCollected(increaseKeys)) {
						int[] decreaseKeys;
						if (!vertical) {
							decreaseKeys = DECREASE_KEYS;
						} else {
							decreaseKeys = VERTICAL_DECREASE_KEYS;
						}
						if (anyCollected(decreaseKeys)) {
							newValue = (short) Math.max(spinnerValue - 1, 0);
						} else if (!stepped) {
							newValue = spinnerValue;
						} else if (!anyCollected(CONFIRM_KEYS) || spinnerValue >= limit - step) {
							newValue = spinnerValue;
						} else {
							maximum = limit - 1;
							newValue = (short) Math.min(spinnerValue + step, maximum);
						}
					} else if (spinnerValue >= maximum) {
						newValue = spinnerValue;
					} else {
						newValue = (short) Math.min(spinnerValue + 1, maximum);
					}
					spriteFrames[base + 0] = newValue;
					changed = spinnerValue != newValue;
				}
				// The menu is rebuilt only when the value actually moved.
				if (changed) {
					refreshMenu(currentScreen, this.charIndex);
				}
			}

			// A pending selection ends the tick here, so key, timeout and interval handling all
			// wait for a later tick.
			if (hasPendingSelection()) {
				int selection = currentScreen.getCursor();
				selectItem(selection, selection);
				return;
			}

			boolean textView = viewType == 4 || viewType == 8;
			if (viewType == 4) {
				// Letter entry with multi-tap keys
				if (!composing && (caretBlinkTimer -= elapsed) < 0) {
					caretBlinkTimer = 500;
					caretVisible = !caretVisible;
					reloadState();
				}
				if (isCollected(10)) {
					lowerCase = !lowerCase;
					if (composing) {
						setLastChar(keyLetters[tapKeyIndex][tapCharIndex]);
					}
					tapTimer = 1000;
				} else if (isCollected(15)) {
					toggleAlternateScreen();
				} else if (isCollected(16)) {
					toggleAlternateScreen();
				} else if (isCollected(17)) {
					deleteNameChar();
				} else {
					for (int key = 0; key < keyLetters.length; key++) {
						if (isCollected(0 + key)) {
							// Pressing the same key again while its letter is open cycles through
							// that key's letters. Once the tap timer has expired, tapKeyIndex is
							// -1, so the next press starts a new letter.
							if (tapKeyIndex == key && keyLetters[key].length > 1) {
								tapCharIndex = (tapCharIndex + 1) % keyLetters[key].length;
								setLastChar(keyLetters[key][tapCharIndex]);
							} else if (nameText.length < maxNameLength) {
								tapKeyIndex = key;
								tapCharIndex = 0;
								composing = true;
								char letter = keyLetters[key][0];
								char[] text = new char[nameText.length + 1];
								System.arraycopy(nameText, 0, text, 0, nameText.length);
								int length = nameText.length;
								if (!lowerCase) {
									letter = Character.toUpperCase(letter);
								}
								text[length] = letter;
								nameText = text;
								reloadState();
							}
							// A key with one letter gets a timer of 1, which the countdown below
							// uses up in this same tick whenever elapsed is at least 1. Its letter
							// is therefore committed at once.
							if (keyLetters[key].length > 1) {
								tapTimer = 1000;
							} else {
								tapTimer = 1;
							}
						}
					}
					// The tap countdown only runs on ticks with no case, cursor or erase key.
					if (tapTimer > 0) {
						tapTimer -= elapsed;
						if (tapTimer <= 0) {
							tapTimer = 0;
							tapKeyIndex = -1;
							caretBlinkTimer = 500;
							caretVisible = true;
							tapCharIndex = 0;
							composing = false;
							reloadState();
						}
					}
				}
			} else if (viewType != 8) {
				if (textView && isCollected(16) || !textView && anyCollected(INCREASE_KEYS)) {
					currentScreen.nextPage();
				} else if (textView && isCollected(15) || !textView && anyCollected(DECREASE_KEYS)) {
					currentScreen.prevPage();
				}
			} else {
				// Digit entry
				if (!composing && (caretBlinkTimer -= elapsed) < 0) {
					caretBlinkTimer = 500;
					caretVisible = !caretVisible;
					reloadState();
				}
				if (isCollected(15)) {
					toggleAlternateScreen();
				} else if (isCollected(16)) {
					toggleAlternateScreen();
				} else if (isCollected(17)) {
					deleteAltNameChar();
				} else if (numberText.length < maxNameLength) {
					for (int key = 0; key < digitChars.length; key++) {
						if (isCollected(0 + key)) {
							char digit = digitChars[key];
							char[] text = new char[numberText.length + 1];
							System.arraycopy(numberText, 0, text, 0, numberText.length);
							text[numberText.length] = digit;
							numberText = text;
							reloadState();
						}
					}
				}
			}

			if (textView && isCollected(14) || !textView && anyCollected(CONFIRM_KEYS)) {
				runMenuAction();
			} else if (isCollected(21)) {
				char[] label = this.commandBuffer;
				int command = findCommand(currentScreen, label);
				// findCommand gives -3 for no command, -2 to activate the selection, -1 for
				// handleCommand, and otherwise a screen to show.
				if (command != -3) {
					if (command != -2) {
						if (command != -1) {
							setGameState(command);
						} else {
							onSoftkey(currentScreen, this.charIndex, label);
						}
					} else {
						runMenuAction();
					}
				}
			} else if (isCollected(22)) {
				char[] label = this.commandText;
				int command = findCommand(currentScreen, label);
				if (command != -3) {
					if (command != -2) {
						if (command == -1) {
							onSoftkey(currentScreen, this.charIndex, label);
						} else {
							setGameState(command);
						}
					} else {
						runMenuAction();
					}
				}
			}
		}

		int timeout = currentScreen.getViewWidth();
		// Timeouts act only for screen kinds 6, 8 and 17.
		if (timeout != -1 && this.screenTime > timeout) {
			int screen = this.charIndex;
			int kind = getState();
			if (kind == 6 || kind == 8 || kind == 17) {
				handleMenuAction(screen);
			}
		}

		int interval = currentScreen.getLineHeight();
		// Subtracting the interval keeps the overshoot. For example, interval 1000 and tickTime
		// 1040 leave 40 toward the next tick. Only one interval is used up per call.
		if (interval != -1 && tickTime > interval) {
			tickTime -= (long) interval;
			int screen = this.charIndex;
			int kind = getState();
			if (kind == 6 || kind == 8 || kind == 17) {
				// Screens 3 and 5 only toggle the blink flag on each interval.
				if (screen == 3 || screen == 5) {
					chInput = !chInput;
					return;
				}
				if (screen == 1) {
					countdown--;
					// The countdown runs out only after it passes zero. If changeLives(-1) returns
					// true, a high score leads to screen 37, first through the requestQueue when no
					// player name is stored, and otherwise to screen 3. If it returns false, the
					// game goes to screen 26.
					if (countdown < 0) {
						if (changeLives(-1)) {
							if (canPlayNext()) {
								if (getPlayerName(false).length == 0) {
									openConfirm(37);
									requestQueue.queueNickname(gameSink);
									return;
								}
								setGameState(37);
								return;
							}
							setGameState(3);
							return;
						}
						setGameState(26);
						return;
					}
					currentScreen.setAltSegments(buildCounterText());
				}
			}
		}
	}

    // Runs queued load events for up to 100 ms, then updates the active screen state.
    private synchronized void processFrame(int delta) {
        // Loading runs only while not busy and events remain. When the queue is empty and not
        // busy, loadedCount is reset instead (see the else branch below).
        if (!busy && baseLevel > 0) {
            // Start of the 100 ms budget. The do-while runs at least one event per frame even if
            // the budget is already spent.
            long jCurrentTimeMillis = System.currentTimeMillis();
            do {
                // eventHead is the read index into a circular queue and baseLevel counts the
                // events still pending.
                int event = eventQueue2[eventHead];
                switch (event) {
                    case 0:
                        loadAssets(0);
                        break;
                    case 1:
                        {
                            new Random();
                            setSoundEnabled(false);
                            addCheatCode("#3000");
                            addCheatCode("#6736");
                            addCheatCode("#3737");
                            addCheatCode("#1771");
                            addCheatCode("#3993");
                            addCheatCode("#7172");
                            addCheatCode("#9111");
                            addCheatCode("#3939");
                            addCheatCode("#9119");
                            addCheatCode("#7777");
                            addCheatCode("#3333");
                            addCheatCode("#2222");
                            addCheatCode("#8978");
                            addCheatCode("#1111");
                            addCheatCode("#1991");
                            addCheatCode("#2992");
                            addCheatCode("#9133");
                            int codeIndex = 0;
                            addCheatCode("#7133");
                            // The 18 entries must equal the 6 rows times 3 columns of the loops
                            // below.
                            this.passwordCodes = new String[18];
                            for (int row = 1; row <= 6; row++) {
                                for (int col = 1; col <= 3; col++) {
                                    // The code is the prefix followed by the row and column
                                    // digits. For example, row 2, column 3 gives "#117723".
                                    this.passwordCodes[codeIndex] = new StringBuffer().append("#1177").append(row).append(col).toString();
                                    addCheatCode(this.passwordCodes[codeIndex]);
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
                                addCheatCode(this.cheatCodes[i5]);
                            }
                            addCheatCode(("#749761"));
                            // Case 12 calls this again with the stored value when a settings
                            // record exists, replacing this default.
                            showText(-1);
                            this.digitChars = ("0123456789").toCharArray();
                            // Indexed by keypad key. Entry 10 is null, so any lookup must handle a
                            // key with no letters. Entry 11 holds only the underscore.
                            this.keyLetters = new char[][]{("0").toCharArray(), ("1").toCharArray(), ("abc2").toCharArray(), ("def3").toCharArray(), ("ghi4").toCharArray(), ("jkl5").toCharArray(), ("mno6").toCharArray(), ("pqrs7").toCharArray(), ("tuv8").toCharArray(), ("wxyz9").toCharArray(), null, ("_").toCharArray()};
                            this.nameText = new char[0];
                            this.numberText = new char[0];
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
                                        soundControl(2, i14, 100L);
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
                            this.stageTile = this.cursor.tileCount - 1 + this.levelNumber;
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
                            this.rightArrowX = playLeft + getContentWidth();
                            this.hudTextY = this.hudTop + (squareHeight - this.lineHeight >> 1);
                            this.halfCellWidth = this.cellWidth >> 1;
                            this.hudBoxY = this.hudTop - (squareBoxHeight - squareHeight >> 1);
                            // The play width is split into 5 equal slots, and the gap is whatever
                            // a slot has beyond one cell. For example, width 200 and cellWidth 30
                            // give slot 40 and gap 10. The gap is negative if a cell is wider than
                            // a slot.
                            this.cellGap = getContentWidth() / 5 - this.cellWidth;
                            // Half the gap on the left centres each cell in its slot. With the
                            // numbers above, the first cell is at playLeft + 5.
                            this.firstCellX = playLeft + (this.cellGap >> 1);
                            // Two slots to the right is the third of five, the middle cell. With
                            // the numbers above, that is firstCellX + 80.
                            this.middleCellX = this.firstCellX + (this.cellWidth + this.cellGap) * 2;
                            // The map screen reads its row under other names; the menu highlight reads arrowY as its
                            // right edge width (the map's arrow row above is drawn by nothing).
                            this.cursorCol = this.cursorRow;
                            this.shutterY = this.arrowY;
                            this.shutterLeftX = this.leftArrowX;
                            this.shutterRightX = this.rightArrowX;
                            this.focusIndex = this.hudTop;
                            this.timeLeft = this.columnX;
                            this.angle = this.bottomEdgeY;
                            this.hudCenterX = this.hudTextY;
                            this.gaugeY = this.hudBoxY;
                            this.columnX = this.firstCellX;
                            this.columnGap = this.halfCellWidth;
                            this.bottomEdgeY = this.middleCellX;
                            this.arrowY = this.highlightRightWidth;
                            break;
                        }
                    case 5:
                        // Any exception ends this case at once, leaving every object not yet
                        // created as null.
                        try {
                            this.barSprite = new LevelActor(this, false, false, false, false);
                            this.barSprite.loadFrom("/bar.png", "/bar.dat");
                            this.barPositions = new int[5];
                            this.hudPanel = new LevelActor(this, false, false, false, false);
                            this.hudPanel.loadFrom("/tutorial.png", "/tutorial.dat");
                            this.blinkPositions = new int[4][2];
                            this.blinkTimers = new int[4];
                            this.cellPool = new int[8][2];
                            this.cellDirtyCount = new int[8];
                            this.cooldowns = new int[2];
                            // Score totals per kind of hit (recordScore), 8 kinds.
                            this.pageTotals = new int[8];
                            this.camera = new LevelActor();
                            this.timeSource = new Mover(System.currentTimeMillis());
                            this.focusItem = new LevelActor(false, false);
                            this.focusItem.loadLevelBounds();
                            this.soundManager = new SpawnManager(this, 20);
                            this.soundManager.loadEntities();
                            this.itemStates = new boolean[3][];
                            for (int i15 = 0; i15 < 3; i15++) {
                                this.itemStates[i15] = new boolean[13];
                            }
                            this.revealed = new boolean[4];
                            clearAll();
                            this.dialog = new FireballAimer(this);
                            this.dialog.loadSprites();
                            this.cursorSprite = new LevelActor(this, false);
                            this.cursorSprite.loadPole();
                            this.currentMenu = new BitmapFont(this, 2, false);
                            this.currentMenu.loadEntities();
                            this.headerSprite = new LevelActor(this, false, false, false, false, false);
                            this.headerSprite.loadBranches();
                            this.entityList = new Level(this, 100);
                            this.entityList.initResources();
                            this.bulletManager = new CombatAgent(this, 1);
                            this.bulletManager.loadEntities();
                            this.achievements = new NetPanel(this);
                            this.achievements.load();
                            this.effects = new BlockerSprite[2];
                            for (int i16 = 0; i16 < this.effects.length; i16++) {
                                this.effects[i16] = new BlockerSprite(this);
                                this.effects[i16].load();
                            }
                            this.effects2 = new ScorpionWeapon(this);
                            this.effects2.loadSprites();
                            // Ball sprites are created only the first time and kept when this
                            // event runs again.
                            if (this.ballSprites == null) {
                                this.ballSprites = new LevelActor[2];
                                for (int i17 = 0; i17 < this.ballSprites.length; i17++) {
                                    this.ballSprites[i17] = new LevelActor(this, false, false);
                                    this.ballSprites[i17].loadStars();
                                }
                            }
                            // Pools of 40 entries. The stage setup in case 8 loops over exactly 40
                            // entries of these arrays and of enemies.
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
                            // directionX and directionY must already be set. A null template
                            // throws here and is swallowed by the catch, leaving clipX and clipY
                            // null for case 8.
                            this.clipX = new int[directionX.length];
                            this.clipY = new int[directionY.length];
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
                            // The menu forms, the map and the scroll arrows read these values under their own names.
                            this.barPercent = this.floorY;
                            this.hudY = this.scrollTarget = this.scrollYTarget = this.stoneTop;
                            this.bannerText = this.top = this.stoneLayerY;
                            this.screenWidth2 = this.margin = this.playLeft;
                            this.centerOffsetX = this.stoneX;
                            this.bufferX = this.stoneBaseY;
                            this.bufferY = this.stoneRowHeight;
                            this.arrowPitch = this.arrowAreaHeight;
                            this.blinkTimer = this.arrowWidth;
                            this.arrowOffset = this.arrowHeight;
                            this.frameMap = this.menuHighlight;
                            this.bottomLimit = this.lineHeight;
                            this.highlightLeft = this.highlightTop;
                            this.anchorX = this.highlightBottom;
                            this.centerHalf = this.highlightTextY;
                            this.contentX = this.highlightTextBottom;
                            this.position = this.highlightShift;
                            this.arrowX = this.highlightLeftWidth;
                            break;
                        }
                    case 8:
                        {
                            loadAssets(2);
                            setFlagState(0, false);
                            int iBgValue = this.bossSprite.state;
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
                            this.camera.resetFrom(this);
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
                            this.clipY[1] = -(this.margin << 16);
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
                                drawTiledRegion(graphics, this.barSprite, 0, 0, 0, i53, this.bottomPad);
                                drawTiledRegion(graphics, this.barSprite, 3, 0, this.bottomPad, i53, this.topEdgeHeight);
                                drawTiledRegion(graphics, this.barSprite, 1, 0, this.bottomPad + this.topEdgeHeight, i53, this.bottomBarFillHeight);
                            }
                            // Height is the sum of the five bar strips drawn below, from top to
                            // bottom.
                            this.barImage = Image.createImage(bgWidth, this.barSprite.getHeightOf(0) + this.barSprite.getHeightOf(3) + this.middleHeight + this.barSprite.getHeightOf(2) + this.barSprite.getHeightOf(4));
                            Graphics graphics2 = this.barImage.getGraphics();
                            drawTiledRegion(graphics2, this.barSprite, 0, 0, 0, bgWidth, this.barSprite.getHeightOf(0));
                            drawTiledRegion(graphics2, this.barSprite, 3, 0, this.innerTop, bgWidth, this.barSprite.getHeightOf(3));
                            drawTiledRegion(graphics2, this.barSprite, 1, 0, this.middleTop, bgWidth, this.middleHeight);
                            drawTiledRegion(graphics2, this.barSprite, 2, 0, this.lowerEdgeY, bgWidth, this.barSprite.getHeightOf(2));
                            drawTiledRegion(graphics2, this.barSprite, 4, 0, this.innerBottom, bgWidth, this.barSprite.getHeightOf(4));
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
                            if (!this.focusItem.cachedLevel.isSingleMode()) {
                                this.barSprite.drawTileAt(graphics2, 11, this.livesX - bgStartX, this.iconY, false);
                            }
                            this.barSprite.drawTileAt(graphics2, 6, 0, this.barCapY, false);
                            this.barSprite.drawTileAt(graphics2, 7, this.rightEdgeX - bgStartX, this.barCapY, false);
                            this.tutorialY = (this.bannerY - this.hudPanel.tileYs[11]);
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
                            int i56 = (this.hudPanel.getWidthOf(11) >> 1) + this.hudPanel.tileXs[11];
                            int modeFlag;
                            int i57;
                            // Non-single mode scales by the stage speed and anchors at the lives
                            // text. Single mode uses a fixed 65536 and its own start position, and
                            // anchors at the timer.
                            if (!this.bossSprite.isSingleMode()) {
                                modeFlag = 0;
                                this.stageScale = this.bossSprite.speed;
                                i57 = this.livesTextX;
                            } else {
                                modeFlag = 1;
                                this.stageScale = 65536;
                                this.stageStart = this.bossSprite.posX;
                                this.dirty = false;
                                i57 = this.timerX;
                            }
                            // Placed so that tile 11's centre lines up with the chosen anchor x.
                            setButtonPosition(modeFlag, i57 - i56, this.tutorialY);
                            // The play screen's HUD reads these under its own names.
                            this.backBuffer = this.barImage;
                            this.backBuffer2 = this.bottomBarImage;
                            this.dangerY = this.bottomBarY;
                            this.healthBonus = this.textY;
                            this.centerLineX = this.rightPanelCenterX;
                            this.enemyCount = this.timerX;
                            this.bottomLineY = this.livesTextX;
                            this.cameraTargetY = this.stageStart;
                            for (int i58 = 0; i58 < this.colOffsets.length; i58++) {
                                this.colOffsets[i58] = 0;
                            }
                            // 13 entries, matching the 13-wide itemStates and the 13 timers
                            // set up below.
                            for (int i59 = 0; i59 < 13; i59++) {
                                setItemState(i59, 0, false);
                            }
                            for (int i60 = 0; i60 < 4; i60++) {
                                setSwitch(i60, false);
                            }
                            this.inputLocked = false;
                            this.actionLocked = false;
                            this.dialog.reset();
                            this.dialog.loadFireballSprites();
                            this.entityList.loadPaths(iBgValue);
                            this.entityList.resetMovers();
                            this.bulletManager.setupLevel();
                            this.soundManager.resetLevels();
                            this.achievements.reset();
                            for (int i61 = 0; i61 < this.effects.length; i61++) {
                                this.effects[i61].placeAtEnd(i61);
                            }
                            this.effects2.reset();
                            for (int i62 = 0; i62 < this.ballSprites.length; i62++) {
                                this.ballSprites[i62].setState(0);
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
                            this.bulletManager.resetIdle();
                            this.soundManager.setActive(true);
                            this.dialog.startTurn();
                            clearMessages();
                            for (int i65 = 0; i65 < 40; i65++) {
                                this.cellPoolFlags2[i65] = (-1);
                                this.labelText2[i65] = null;
                            }
                            clearSelections();
                            for (int i66 = 0; i66 < 40; i66++) {
                                // Needs enemies to hold at least 40 entries. Each stage load
                                // replaces every entry with a new sprite.
                                this.enemies[i66] = new LevelActor(this);
                            }
                            break;
                        }
                    case 9:
                        isOnRow(-1);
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
                            // The online table's footer is wrapped at the width of the form rows.
                            this.textWidth = getTextWidth();
                            // Set last, once the online parts above are in place.
                            this.ready = true;
                            break;
                        }
                    case 11:
                        loadRecords();
                        // If the loaded state is already at the last stage, progress is cleared
                        // and records are saved again.
                        if (isAtLastStage()) {
                            clearAll();
                            isOnRow(-1);
                        }
                        // Online, a score still pending from the last run is sent first.
                        if (canPlayNext()) {
                            requestScores();
                        }
                        break;
                    case 12:
                        {
                            // The record holds a boolean and then an int, and must be read in that
                            // order. A missing record, or any read failure, keeps the defaults
                            // from case 1.
                            byte[] record = loadRecord("b");
                            if (record != null) {
                                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                                DataInputStream input = new DataInputStream(byteStream);
                                try {
                                    try {
                                        setSoundEnabled(input.readBoolean());
                                        showText(input.readInt());
                                    } finally {
                                        input.close();
                                    }
                                } catch (Exception e4) {
                                }
                            }
                            // Set whether or not the record was present or readable.
                            this.canSaveRecords = true;
                            break;
                        }
                    case 13:
                        this.scoreText = BitmapFont.getGlyph(0);
                        this.levelText = BitmapFont.getGlyph(3);
                        this.timeText = BitmapFont.getGlyph(0);
                        this.bonusText = BitmapFont.getGlyph(0);
                        this.livesText = BitmapFont.getGlyph(1);
                        this.stageText = BitmapFont.getGlyph(1);
                        this.messageText = BitmapFont.getGlyph(4);
                        BitmapFont.getGlyph(2);
                        this.recordText = BitmapFont.getGlyph(0);
                        this.counterText = BitmapFont.getGlyph(1);
                        // The map's left soft key reads this one by another name.
                        this.backLabel2 = this.scoreText;
                        this.hintText = BitmapFont.getGlyph(7);
                        BitmapFont.getGlyph(6);
                        BitmapFont.getGlyph(7);
                        this.extraText = null;
                        this.statusText = null;
                        break;
                    case 14:
                        // Clears previously loaded fonts first. Each id loaded below is the one
                        // passed to the matching BitmapFont constructor, and sharedFont and font2
                        // both use 72.
                        BitmapFont.clearFonts();
                        BitmapFont.loadFont(new int[]{72}, "/shared");
                        BitmapFont.loadFont(new int[]{73}, "/story");
                        BitmapFont.loadFont(new int[]{80}, "/topbar");
                        BitmapFont.loadFont(new int[]{65}, "/timer");
                        BitmapFont.loadFont(new int[]{64}, "/score");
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
                    throw new IllegalArgumentException(new StringBuffer().append("Unable to load event id = ").append(eventQueue2[eventHead]).toString());
                }
                // Advances the read index with wraparound.
                eventHead = (eventHead + 1) % eventQueue2.length;
                if (--baseLevel <= 0) {
                    baseLevel = 0;
                    // After the last event, the queue array is dropped, so the next batch must
                    // supply a new one.
                    eventQueue2 = null;
                    break;
                }
            } while (System.currentTimeMillis() - jCurrentTimeMillis < 100);
        } else if (!busy) {
            loadedCount = 0;
        }
        if (canPlayNext() && (this.gameSink instanceof BitmapFont)) {
            ((BitmapFont) this.gameSink).dispatchCommands(this);
        }
        int i67;
        // A state that finishes sets i67 and breaks to showMessage at the end. A return keeps the
        // current state.
        switch (getState()) {
            case 0:
                if (this.iplayImage == null) {
                    this.iplayImage = new BitmapFont("/iplay.png");
                }
                // Only when computeScrollOffset returns -65536 does the state move on. Any other
                // value stays in the state.
                if (getProgress() == -65536) {
                    i67 = 1;
                    break;
                }
                return;
            case 1:
            case 2:
            case 14:
                // While busy, only CONFIRM_KEYS clears the flag, and the state is kept for that
                // frame.
                if (!busy) {
                    if (getProgress() == -65536) {
                        busy = false;
                        i67 = 6;
                        break;
                    }
                    return;
                }
                if (anyCollected(CONFIRM_KEYS)) {
                    busy = false;
                    return;
                }
                return;
            case 3:
            case 4:
                if (!busy) {
                    if (getProgress() == -65536) {
                        busy = false;
                        i67 = 7;
                        break;
                    }
                    return;
                }
                if (anyCollected(CONFIRM_KEYS)) {
                    busy = false;
                }
                return;
            case 5:
                if (getProgress() == -65536) {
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
                tick(delta);
                return;
            case 7:
                // The stage animation plays only past the first level.
                if (this.bottomPanel.focusItem.findLevel(0) > 1) {
                    this.stageAnim.advance(false);
                }
                if (!this.screenPending) {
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
                            if (!this.bottomPanel.anyCollected(CONFIRM_KEYS) && !this.bottomPanel.isCollected(21) && 0 == 0) {
                                if (!this.bottomPanel.isCollected(22) && 0 == 0) {
                                    return;
                                }
                                confirmStage();
                                replaceState(6);
                                return;
                            }
                            confirmStage();
                            if (canPlayNext()) {
                                enterState(2);
                                return;
                            }
                            if (isAtLastStage()) {
                                replaceState(6);
                                return;
                            }
                            enterState(5);
                            return;
                        default:
                            // CONFIRM_KEYS or key 21 confirms, VERTICAL_DECREASE_KEYS steps down, VERTICAL_INCREASE_KEYS
                            // steps up, and key 22 shows screen 6.
                            if (!this.bottomPanel.anyCollected(CONFIRM_KEYS) && !this.bottomPanel.isCollected(21) && 0 == 0) {
                                if (!this.bottomPanel.anyCollected(VERTICAL_DECREASE_KEYS) && 0 == 0) {
                                    if (!this.bottomPanel.anyCollected(VERTICAL_INCREASE_KEYS) && 0 == 0) {
                                        if (!this.bottomPanel.isCollected(22) && 0 == 0) {
                                            return;
                                        }
                                        replaceState(6);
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
                    replaceState(this.pendingScreen);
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
                                this.dialog.step(65536);
                                this.bulletManager.update();
                                this.dialog.advanceFrame();
                                this.dialog.computeTargets();
                                if (!anyCollected(CONFIRM_KEYS)) {
                                    if (!this.focusItem.cachedLevel.isModeTwo()) {
                                        for (int i69 = 0; i69 < this.ballSprites.length; i69++) {
                                            this.ballSprites[i69].update(65536);
                                            this.ballSprites[i69].updateState();
                                        }
                                        // Layout updates once any ball's state reaches 0.
                                        for (int i70 = 0; i70 < this.ballSprites.length; i70++) {
                                            if (this.ballSprites[i70].state == 0) {
                                                z = true;
                                            }
                                        }
                                    } else {
                                        this.cursorSprite.tick();
                                        z = this.cursorSprite.isFinished();
                                    }
                                    if (z) {
                                        updateButtons();
                                    }
                                    break modeUpdate;
                                }
                                // Confirming forces a layout update, releasing the cursor first in
                                // mode two.
                                if (this.focusItem.cachedLevel.isModeTwo()) {
                                    this.cursorSprite.hitTiles();
                                }
                                updateButtons();
                                break modeUpdate;
                            }
                        case 2:
                            break;
                        case 3:
                            this.ballSprites[0].update(65536);
                            this.ballSprites[0].updateState();
                            setPending(delta);
                            // Finishes only when ball 0 is at state 0, no spawns remain and
                            // canAdvance agrees. Timer 10 then starts the delay used by mode 5.
                            if (this.ballSprites[0].state == 0 && this.soundManager.getBaseHeight() && canAdvance()) {
                                this.actionLocked = true;
                                LevelActor.resetTimer(10);
                                flushSound(5);
                            }
                            break modeUpdate;
                        case 4:
                            if (anyCollected(CONFIRM_KEYS)) {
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
                                    this.soundManager.setViewWidth(this.focusItem.cachedLevel.startIndex);
                                }
                                setFlagState(computeProgressPercent() + delayMillis() + timeoutMillis() + getOffset(false), true);
                                // totalScore accumulates across stages, so the thresholds below
                                // (100, 1000, 2500) apply to the running total.
                                this.totalScore = getStat(0) + this.totalScore;
                                int stage = this.focusItem.currentIndex;
                                // Each toggle is set only if isPointInside reports it unset,
                                // except toggles 8, 11 and 12, which depend only on the stage
                                // index.
                                if (!getItemState(0, 1) && getStat(6) > 1) {
                                    setItemState(0, 0, true);
                                }
                                int i72 = this.totalScore;
                                if (!getItemState(1, 1) && i72 >= 100) {
                                    setItemState(1, 0, true);
                                }
                                if (!getItemState(2, 1) && i72 >= 1000) {
                                    setItemState(2, 0, true);
                                }
                                if (!getItemState(3, 1) && i72 >= 2500) {
                                    setItemState(3, 0, true);
                                }
                                if (!getItemState(4, 1) && getStat(5) >= 5) {
                                    setItemState(4, 0, true);
                                }
                                if (!getItemState(5, 1) && isSwitchOn(3)) {
                                    setItemState(5, 0, true);
                                }
                                if (!getItemState(6, 1) && !isSwitchOn(0)) {
                                    setItemState(6, 0, true);
                                }
                                if (!getItemState(7, 1) && isSwitchOn(2)) {
                                    setItemState(7, 0, true);
                                }
                                if (stage == 14) {
                                    setItemState(8, 0, true);
                                }
                                if (!getItemState(9, 1) && !isSwitchOn(1)) {
                                    setItemState(9, 0, true);
                                }
                                if (!getItemState(10, 1) && getStat(6) >= 4) {
                                    setItemState(10, 0, true);
                                }
                                // Stage 29 is the last of the 0 to 29 selection range. Toggle 12
                                // also needs bonusAwarded to be false.
                                if (stage == 29) {
                                    setItemState(11, 0, true);
                                    if (!this.bonusAwarded) {
                                        setItemState(12, 0, true);
                                    }
                                }
                                // Toggles are merged and saved only after all of them are set, so
                                // this stage's results are included in the save.
                                mergeCollected(0, 1);
                                mergeCollected(1, 2);
                                isOnRow(-1);
                                replaceState(17);
                                return;
                            }
                            replaceState(11);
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
                            if (anyCollected(CONFIRM_KEYS) && this.entityList.stateTimer > 4) {
                                hideMenu();
                                updateClock();
                                replaceState(11);
                                break modeUpdate;
                            }
                            break;
                        case 8:
                            if (this.actionLocked && LevelActor.elapsed(10) <= 1000) {
                                break modeUpdate;
                            }
                            hideMenu();
                            updateClock();
                            replaceState(11);
                            break modeUpdate;
                        default:
                            break modeUpdate;
                    }
                    if (this.focusItem.cachedLevel.isModeTwo() && this.cursorSprite.speed == 0) {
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
                if (getProgress() == -65536) {
                    i67 = 18;
                    break;
                }
                return;
            case 15:
                if (getProgress() == -65536) {
                    i67 = 6;
                    break;
                }
                return;
            case 17:
                // With online play the submission forms run here, as paint and changeState treat
                // state 17, until a form leaves for state 11.
                if (canPlayNext() && !autoAdvance) {
                    tick(delta);
                    return;
                }
                i67 = 11;
                break;
            case 18:
                if (!anyCollected(CONFIRM_KEYS) && 0 == 0) {
                    return;
                }
                i67 = 10;
                break;
            default:
                return;
        }
        // Leaves the current state for the screen chosen above.
        replaceState(i67);
    }

    public final void onMenuSelect(BitmapFont menu, int id) {
        // States 6, 7, 8 and 17 use the front-end menus, 11 and 12 go to the game menu, 9 has its
        // own handler, and 16 ends the game.
        int state = getState();
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state == 11 || state == 12) {
                handleGameMenu(id);
                return;
            }
            if (state == 9) {
                int selected = menu.getPageSize();
                switch (id) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        // A help page over the paused level keeps the level's objects.
                        break;
                    case 53:
                        if (selected == 0) {
                            confirmSelection();
                            return;
                        }
                        // Row 2 flips the current sound setting.
                        if (selected == 2) {
                            boolean enable;
                            if (!hasFlag(1)) {
                                enable = true;
                            } else {
                                enable = false;
                            }
                            // Order matters: the toggle stops all sounds, the setting is saved,
                            // and only then is the confirmation sound played, and only if the flag
                            // now reports on.
                            setSoundEnabled(enable);
                            isOnStage(-1);
                            if (hasFlag(1)) {
                                playSound(2, 0);
                            }
                            // Sound toggle falls through to reopen menu 53 so it shows the new
                            // state; selections other than 0 and 2 return without action.
                            id = 53;
                            break;
                        }
                        return;
                    case 54:
                        {
                            endGame(false);
                            clearScene();
                            restartLevel();
                            replaceState(13);
                            return;
                        }
                    case 55:
                        {
                            clearListMenu();
                            popAnimSlot();
                            endGame(false);
                            clearScene();
                            if (!continued) {
                                // The stage index is the level value minus one. For example, with
                                // a value of 3 and a logo tileCount of 4, levelNumber is 2 and
                                // stageTile is 5. The banner animation "stage2" plays only when
                                // levelNumber > 0.
                                levelNumber = bottomPanel.focusItem.findLevel(0) - 1;
                                stageTile = cursor.tileCount - 1 + levelNumber;
                                if (levelNumber > 0) {
                                    stageAnim.selectByName(new StringBuffer().append("stage").append(levelNumber).toString());
                                    stageAnim.advance(true);
                                }
                            }
                            replaceState(2);
                            return;
                        }
                    default:
                        return;
                }
                setGameState(id);
                return;
            }
            if (state == 16) {
                endGame(true);
                return;
            }
        } else {
            int selected = menu.getPageSize();
            dispatch: switch (id) {
                case 0:
                    if (hasMultipleEntries()) {
                        showText(selected);
                        isOnStage(-1);
                        replaceState(15);
                        return;
                    }
                    break;
                case 1:
                    {
                        boolean enable;
                        if (selected != 0) {
                            enable = false;
                        } else {
                            enable = true;
                        }
                        setSoundEnabled(enable);
                        // && short-circuits: if saveProfile fails, saveSettings is not attempted
                        // and menu 26 opens.
                        if (isOnRow(-1) && isOnStage(-1)) {
                            if (canPlayNext()) {
                                // A stored non-empty nickname goes straight to menu 37; otherwise
                                // the menu waits for the account check answer under id 37.
                                if (getPlayerName(false) != null && getPlayerName(false).length != 0) {
                                    setGameState(37);
                                    return;
                                }
                                openConfirm(37);
                                this.requestQueue.queueNickname(gameSink);
                                return;
                            }
                            setGameState(3);
                            return;
                        }
                        setGameState(26);
                        return;
                    }
                case 3:
                case 4:
                case 5:
                    handleMenuAction(id);
                    return;
                case 6:
                    // Row 0 goes to state 7. Row 1 checks registration online, then profile. Other
                    // rows do nothing.
                    if (selected != 0) {
                        if (selected == 1) {
                            if (canPlayNext() && !skipRegistration) {
                                personName = getPlayerName(false);
                                replaceState(7);
                                return;
                            }
                            if (!hasProfile()) {
                                setGameState(25);
                                return;
                            }
                            replaceState(13);
                            return;
                        }
                        break;
                    }
                    replaceState(7);
                    return;
                case 7:
                    if (hasMultipleEntries() && selected == 0) {
                        setGameState(23);
                        return;
                    }
                    if (selected == 1) {
                        boolean enable;
                        if (!hasFlag(1)) {
                            enable = true;
                        } else {
                            enable = false;
                        }
                        setSoundEnabled(enable);
                        isOnStage(-1);
                        if (hasFlag(1)) {
                            playSound(0, 0);
                        }
                        setGameState(7);
                        return;
                    }
                    break;
                case 8:
                    setGameState(9);
                    return;
                case 11:
                    {
                        resetGameData();
                        isOnRow(-1);
                        setGameState(6);
                        return;
                    }
                case 13:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    hideMenu();
                    setGameState(id);
                    return;
                case 14:
                    if (!first()) {
                        hideMenu();
                        setGameState(id);
                        return;
                    }
                    // With a saved game, lastScore is reset to -1 before returning to menu 6;
                    // without one, menu 14 is shown.
                    lastScore = -1;
                    setGameState(6);
                    return;
                case 23:
                    if (hasMultipleEntries()) {
                        showText(selected);
                        replaceState(14);
                        isOnStage(-1);
                        return;
                    }
                    break;
                case 26:
                    if (canPlayNext()) {
                        if (getPlayerName(false).length != 0) {
                            setGameState(37);
                            return;
                        }
                        openConfirm(37);
                        this.requestQueue.queueNickname(gameSink);
                        return;
                    }
                    setGameState(3);
                    return;
                case 29:
                    {
                        int choice = menu.getCursor();
                        // A negative value resumes with continued set, zero starts with it
                        // cleared, and a positive value does nothing.
                        if (choice <= 0) {
                            editingNickname = false;
                            boolean restart;
                            if (choice < 0) {
                                restart = true;
                            } else {
                                restart = false;
                            }
                            continued = restart;
                            replaceState(13);
                            return;
                        }
                        break;
                    }
                case 30:
                    if (!canPlayNext()) {
                        if (hasProfile()) {
                            setGameState(6);
                            return;
                        }
                        replaceState(5);
                        return;
                    }
                    setGameState(6);
                    return;
                default:
                    if (canPlayNext()) {
                        // The online forms tell their rows apart by id, since some rows are left out.
                        selected = menu.getPageSize();
                        switch (id) {
                            case 37:
                                skipRegistration = false;
                                id = 3;
                                break;
                            case 38:
                                // Row 0 leads to menu 39; any other row skips registration and
                                // opens menu 3.
                                if (selected == 0) {
                                    id = 39;
                                    break;
                                }
                                setGameState(3);
                                skipRegistration = true;
                                return;
                            case 58:
                            // After a level (state 17) the results follow; otherwise, without a saved
                            // game, ids 58 and 59 fall through to the hideMenu cases below.
                            case 59:
                                if (getState() == 17 || first()) {
                                    replaceState(11);
                                    return;
                                }
                            case 41:
                            case 42:
                            case 43:
                            case 48:
                                hideMenu();
                                break;
                            case 44:
                                showWaitScreen();
                                selectedBoard = selected;
                                // The request count is 10 minus the selected row, so row 0 asks
                                // for 10 and row 3 for 7; the row is kept in selectedBoard.
                                this.requestQueue.queueStatus(10 - selected, null, gameSink);
                                openConfirm(44);
                                return;
                            case 49:
                                // Row 1 opens menu 44, row 0 requests the catalog, row 3 requests
                                // an invite, and row 2 opens a URL built from two JAD properties.
                                // Any other row does nothing.
                                if (selected != 1) {
                                    if (selected != 0) {
                                        if (selected != 3) {
                                            if (selected == 2) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(DemoApp.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(DemoApp.getInstance().getAppProperty("PCS-Game-Main"));
                                                openUrl(buffer.toString());
                                                return;
                                            }
                                            break dispatch;
                                        }
                                        showWaitScreen();
                                        this.requestQueue.requestRecommend(gameSink);
                                        openConfirm(51);
                                        return;
                                    }
                                    showWaitScreen();
                                    RequestQueue service;
                                    String category;
                                    if (0 > 20) {
                                        service = this.requestQueue;
                                        category = "ADVANCED";
                                    } else {
                                        category = "";
                                        service = this.requestQueue;
                                    }
                                    service.queueDownload(category, 0, gameSink);
                                    openConfirm(48);
                                    return;
                                }
                                id = 44;
                                break;
                            default:
                                break dispatch;
                        }
                        // Online cases that break, rather than return, end up opening the menu for
                        // the possibly rewritten id.
                        setGameState(id);
                        return;
                    }
                    break;
            }
        }
    }

    public final void onSoftkey(BitmapFont menu, int id, Object label) {
        int state = getState();
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state != 11 && state != 12) {
                if (state == 9) {
                    switch (id) {
                        case 53:
                            confirmSelection();
                            return;
                        default:
                            break;
                    }
                }
            } else {
                // Labels are compared by reference, so softkeys must be set with these exact
                // char[] instances; an equal copy will not match.
                if (label == labelDone) {
                    handleGameMenu(id);
                    return;
                }
                if (label == labelClear) {
                    deleteNameChar();
                    return;
                }
            }
        } else {
            switch (id) {
                case 10:
                    setGameState(7);
                    return;
                case 12:
                    if (label == labelYes) {
                        isOnStage(-1);
                        isOnRow(-1);
                        openUrl(DemoApp.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
                        return;
                    }
                    return;
                case 21:
                    if (label == labelYes) {
                        exitGame(false);
                        return;
                    }
                    return;
                case 24:
                    if (label == labelYes) {
                        resetGame();
                        isOnRow(-1);
                        if (canPlayNext() && !skipRegistration) {
                            personName = getPlayerName(false);
                            replaceState(7);
                            return;
                        }
                        if (hasProfile()) {
                            replaceState(13);
                            return;
                        }
                        setGameState(25);
                        return;
                    }
                    if (label == labelNo) {
                        setGameState(6);
                        return;
                    }
                    return;
                case 25:
                    {
                        if (label == labelSelect) {
                            // An empty name input is ignored; otherwise it becomes the nickname,
                            // is saved, and editing continues in state 7.
                            if (nameText.length > 0) {
                                personName = nameText;
                                isOnRow(-1);
                                editingNickname = true;
                                replaceState(7);
                                return;
                            }
                            return;
                        }
                        if (label != labelEdit) {
                            if (label == labelBack) {
                                setGameState(6);
                                return;
                            }
                            return;
                        }
                        editNickname();
                        return;
                    }
                case 29:
                    if (label != labelDone) {
                        int next;
                        // Leaving menu 29 returns to menu 25 only while a nickname is being
                        // edited, and that flag is cleared on the way out.
                        if (editingNickname) {
                            editingNickname = false;
                            next = 25;
                        } else {
                            next = 6;
                        }
                        setGameState(next);
                        break;
                    }
                    onMenuSelect(menu, id);
                    break;
                default:
                    break;
            }
            // Offline-menu cases that break instead of return continue into this online switch.
            if (canPlayNext()) {
                switch (id) {
                    case 36:
                        onCommand(id);
                        return;
                    case 37:
                        skipRegistration = false;
                        setGameState(3);
                        return;
                    case 38:
                        if (label == labelSelect) {
                            int next;
                            if (menu.getCursor() == 0) {
                                next = 39;
                            } else {
                                next = 3;
                                skipRegistration = true;
                            }
                            setGameState(next);
                            return;
                        }
                        break;
                    case 39:
                    case 40:
                        if (label == this.labelOk) {
                            String password;
                            // The password is sent only with SPR (operator 2); otherwise registration
                            // passes null.
                            if (operatorId == 2) {
                                password = new String(numberText);
                            } else {
                                password = null;
                            }
                            requestQueue.queueLookup(new String(nameText), password, gameSink);
                            openConfirm(id);
                            return;
                        }
                        if (label == labelEdit) {
                            if (id != 40) {
                                editNickname();
                                return;
                            }
                            editPassword();
                            return;
                        }
                        if (label == labelBack) {
                            setGameState(38);
                            return;
                        }
                        break;
                    case 44:
                        if (label == labelSelect) {
                            // Same count rule as the menu path: 10 minus the selected row.
                            int count = 10 - menu.getPageSize();
                            showWaitScreen();
                            requestQueue.queueStatus(count, null, gameSink);
                            openConfirm(44);
                            return;
                        }
                        setGameState(49);
                        return;
                    case 57:
                        {
                            if (label != labelYes) {
                                replaceState(11);
                                return;
                            }
                            openConfirm(57);
                            int score = this.lastScore;
                            int level = this.focusItem.currentIndex;
                            // If an earlier score is still pending, that one is sent first and the
                            // current score is parked in pendingBoard. Levels above 19 go to the
                            // "ADVANCED" category, the rest to "".
                            if (handlerMode == -1) {
                                addScore(score, level);
                                if (level > 19) {
                                    requestQueue.queueQueryPaged(score, "ADVANCED", null, gameSink);
                                    return;
                                }
                                requestQueue.queueQueryPaged(score, "", null, gameSink);
                                return;
                            }
                            pendingBoard = score;
                            if (handlerParam > 19) {
                                requestQueue.queueQueryPaged(handlerMode, "ADVANCED", null, gameSink);
                                return;
                            }
                            requestQueue.queueQueryPaged(handlerMode, "", null, gameSink);
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // '#' starts a cheat code; digits and '*' extend it until it matches a registered code
        if (keyCode == 35) {
            cheatInput = new StringBuffer();
        }
        if (cheatInput != null) {
            // By Java precedence this reads (length < maxCheatLength && digit) || '*' || '#', so
            // digits extend the buffer only while it is shorter than the longest registered code,
            // but '*' and '#' are always appended. Any other key drops the partial code.
            if (cheatInput.length() < maxCheatLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                cheatInput.append((char) keyCode);
                // Vector.indexOf compares with equals, so a match needs the exact whole string;
                // the buffer is dropped on a match and selectedEntry keeps the code's registration
                // index.
                int index = events.indexOf(cheatInput.toString());
                if (index != -1) {
                    cheatInput = null;
                    selectedEntry = index;
                }
            } else {
                cheatInput = null;
            }
        }
        System.currentTimeMillis();
        updateKey(keyCode, 1);
    }

    public final void handleMenuAction(int id) {
        switch (id) {
            case 3:
                dialogMenu = null;
                setGameState(5);
                return;
            case 4:
            case 22:
                break;
            case 5:
                pendingMenu = null;
                if (!hasProfile()) {
                    // Without a profile, the gate is placed at its full height above the ground
                    // before the sound plays and the level begins; with a profile, the game goes
                    // straight to state 13.
                    gateTop = floorY - stoneRowHeight;
                    playSound(0, 0);
                    setGameState(6);
                    beginLevel();
                    return;
                }
                replaceState(13);
                return;
            default:
                if (canPlayNext()) {
                    onCommand(id);
                }
                break;
        }
    }

    public final void stepCountdown(boolean finish) {
        if (stepsLeft > 0) {
            // The arrow state is reset only on the first step, when stepsLeft still equals
            // pointCount - 1.
            if (canStartDemo() && stepsLeft == cursorSprite.tileCount - 1) {
                setArrowState(0);
            }
            // The clamp keeps stepsLeft at zero or above. Once it reaches 0, a call with finish
            // set moves to phase 3 instead of stepping the camera.
            stepsLeft = Math.max(stepsLeft - 1, 0);
            camera.moveSteps(1);
        } else if (finish) {
            flushSound(3);
            return;
        }
    }

    // bit 0 of optionFlags holds the sound setting
    public final void setSoundEnabled(boolean enabled) {
        int flags;
        if (!enabled) {
            flags = optionFlags & ~1;
        } else {
            flags = optionFlags | 1;
            optionFlags = flags;
        }
        optionFlags = flags;
        // The test is constant, so every call stops all sounds, whether sound is being turned on
        // or off. A confirmation sound must therefore be played after this call, as the menu
        // handlers do.
        if ((1 & 1) > 0) {
            stopAllSounds();
        }
    }

    public final void stopAllSounds() {
        if (players != null) {
            for (int index = 0; index < players.length; index++) {
                // Clearing activeFlags here means a later resume will not restart anything
                // stopped by this call.
                activeFlags[index] = false;
                if (soundTable[index] != -1) {
                    deferredCall(soundTable[index], true);
                }
            }
        }
    }

    private final void pauseSounds(boolean pause) {
        // On resume, only sounds flagged in activeFlags are replayed, with their stored loop
        // counts. The flag is then cleared so each restarts once.
        if (!pause) {
            if (players != null) {
                for (int index = 0; index < players.length; index++) {
                    if (activeFlags[index]) {
                        playSound(soundTable[index], musicPositions[index]);
                        activeFlags[index] = false;
                    }
                }
            }
        } else if (players != null) {
            for (int index = 0; index < players.length; index++) {
                if (soundTable[index] != -1) {
                    // Pausing halts with false, unlike stopAllSounds, and leaves activeFlags
                    // alone so the resume branch can restart them.
                    deferredCall(soundTable[index], false);
                }
            }
        }
    }

    public final void markResourcesStale() {
        // 23 matches the array sizes in initResources. Only entries already nonzero get bit 1 set;
        // their other bits are kept and zero entries stay zero.
        for (int index = 0; index < 23; index++) {
            if (flags[index] != 0) {
                flags[index] |= 2;
            }
        }
    }

    public final void queueEvent(int type, int value) {
        // The value is widened to long and posted under event type 8.
        soundControl(8, type, (long) value);
    }

    // each animation slot holds 7 shorts
    public final void setAnimRange(int from, int to) {
        // Slot layout: offset 1 = from, 2 = to - from, 4 = to. For example, from 10 to 30 stores
        // 10, 20, 30. Values are cast to short, so anything outside 16 bits is truncated.
        int base = scrollDepth * 7;
        spriteFrames[base + 1] = (short) from;
        spriteFrames[base + 2] = (short) (to - from);
        spriteFrames[base + 4] = (short) to;
    }

    public final void resetGame() {
        selectedColumn = -1;
        selectedRow = -1;
        setMode(0, true);
        continued = false;
        levelNumber = 0;
        // The banner may not exist yet; stageTile is only reset when it does.
        if (stageAnim != null) {
            stageTile = cursor.tileCount - 1 + levelNumber;
            stageAnim.selectByName((String) null);
        }
        progress.reset();
        gameWon = false;
        // Group 1 of items 0 to 12 is cleared for a new game.
        for (int item = 0; item < 13; item++) {
            setItemState(item, 1, false);
        }
        bonusActive = false;
        comboCount = 0;
    }

    public final BitmapFont getFont() {
        return sharedFont;
    }

    public final void showNotify() {
        onResume();
    }

    public final void hideNotify() {
        onPause();
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14,
            boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
    }

    public final void drawMenu(Graphics graphics, BitmapFont menu, int x, int y, int w, int h, int centerX, int centerY) {
        menu.drawRegion(graphics, x, y, w, h, centerX, centerY);
    }

    private final void drawHeader(Graphics graphics, BitmapFont menu) {
        graphics.setColor(16777215);
        // Bottom-aligned: the header's first page ends at screenHeight. For example, 320 - 14 * 2
        // lines = 292. 16777215 is 0xFFFFFF, white.
        int y = screenHeight - lineSpacing * menu.getPages()[0].length - 0;
        int left = getFrameX();
        int right = left + getFrameY();
        drawLinesAligned(graphics, menu.getPages()[0], left, right, sharedFont, screenWidth >> 1, y, 3, 17);
    }

    public final void setButtonPosition(int button, int x, int y) {
        blinkPositions[button][0] = x;
        blinkPositions[button][1] = y;
    }

    public final void setAnchor(int anchor, int x, int y) {
        cellPool[anchor][0] = x;
        cellPool[anchor][1] = y;
    }

    public final void setItemState(int item, int group, boolean state) {
        itemStates[group][item] = state;
    }

    public final void drawText(int code, int rank, String message) {
        // Any result, including failure, clears the pending score and level to -1.
        addScore(-1, -1);
    }

    public static void loadTexts(int language) {
        BitmapFont.loadPages(language, "/text_.utf8");
    }

    public final boolean isSwitchOn(int index) {
        return revealed[index];
    }

    public final int getTick(int index) {
        return barPositions[index];
    }

    public final int getStat(int index) {
        return colOffsets[index];
    }

    public final int rowY(int row) {
        // For example, lineSpacing 12 and row 2 give 21.
        return row * lineSpacing - 3;
    }

    public final boolean getItemState(int item, int group) {
        return itemStates[group][item];
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        super(false);
        setFullScreenMode(true);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8) {
        this(false, false, false, false, false, false, false, false, false);
    }

    private int computeTimeScore() {
        // For example, stat 6 equal to 3 scores 3000.
        return getStat(6) * 1000;
    }

    private int computeItemScore() {
        // For example, stat 5 equal to 4 scores 3000.
        return getStat(5) * 750;
    }

    private int getState() {
        return stateStack[stateTop];
    }

    public final void replaceState(int state) {
        // replaceState overwrites the top entry in place; onStateChanged always receives the
        // previous and new top state.
        int previous = stateStack[stateTop];
        stateStack[stateTop] = state;
        changeState(previous, state);
    }

    public final void pushState(int state) {
        int previous = stateStack[stateTop];
        // No bound check: stateTop must be below stateStack.length - 1 before a push, or an
        // ArrayIndexOutOfBoundsException is thrown.
        stateTop++;
        stateStack[stateTop] = state;
        changeState(previous, state);
    }

    public final void addCheatCode(String code) {
        events.addElement(code);
        // maxCheatLength follows the longest code added so far; keyPressed stops taking digits
        // once the buffer reaches that length.
        maxCheatLength = Math.max(code.length(), maxCheatLength);
    }

    public final void showMessage(int index) {
        BitmapFont messageFont = this.sharedFont;
        // The index is capped at 7, so only texts 124 to 131 can be shown.
        messageLines = wrapLines(messageFont, BitmapFont.getGlyph(124 + Math.min(index, 7)), camera.state, (char[][]) null);
        // Centre offset: half the block height, where each line has 2px spacing and the last gap
        // is dropped. For example, lineHeight 10 and 3 lines give (36 - 2) >> 1 = 17 above
        // messageBaseY.
        messageY = ((messageFont.getLineHeight() + 2) * messageLines.length - 2 >> 1) + messageBaseY;
        LevelActor.resetTimer(7);
    }

    public final void resetTick(int index) {
        barPositions[index] = 0;
    }

    public final void setSwitch(int index, boolean on) {
        revealed[index] = on;
    }

    public Game(boolean flag1, boolean flag2) {
        this(false, false, false);
    }

    public Game(boolean flag1) {
        this(false, false);
    }

    public final void keyReleased(int keyCode) {
        updateKey(keyCode, 2);
    }

    public final void stopSound(int sound) {
        deferredCall(sound, true);
    }

    public final void setSpeed(int code) {
        setGameState(52);
    }

    public final void setPosition(int code, int value) {
        setGameState(45);
    }

    public final void maxStat(int index, int value) {
        colOffsets[index] = Math.max(colOffsets[index], value);
    }

    public final void addStat(int index, int amount) {
        colOffsets[index] += amount;
    }

    public final void incrementTick(int index) {
        barPositions[index]++;
    }

    public final void showButton(int button) {
        // A shown button is also marked changed, and its timer restarts from 0.
        shownButtons |= 1 << button;
        changedButtons |= 1 << button;
        blinkTimers[button] = 0;
    }

    public final void clearActive(int bit) {
        activeMask &= ~(1 << bit);
    }

    public final void popAnimSlot() {
        // Clamped so popping an empty slot stack leaves scrollDepth at 0 rather than negative.
        scrollDepth = Math.max(scrollDepth - 1, 0);
    }

    public final void initResources() {
        flags = new byte[23];
        flags2 = new byte[23];
        lock = new Object();
    }

    public final void clearListMenu() {
        menuItems = null;
        menuId = 0;
        // The list is the current form: back to its top, without texts or soft keys.
        currentScreen.resetCursor();
        currentScreen.setSegments((char[][]) null);
        currentScreen.setAltSegments((char[][]) null);
        currentScreen.setPrimaryName(null, -3);
        currentScreen.setSecondaryName(null, -3);
    }

    public final int getContentWidth() {
        // A margin is taken from both sides. For example, 240 - 2 * 8 = 224.
        return screenWidth - (margin << 1);
    }

    public final int getFrameOffset() {
        return camera.posX - camera.offset;
    }

    private void updateButtons() {
        if (!focusItem.cachedLevel.isModeTwo() || cursorSprite.isFinished()) {
            LevelActor.resetTimer(3);
            setArrowState(1);
        }
        if (canStartDemo()) {
            // Both masks are reset before laying out, so only buttons 0 and 1 end up shown here;
            // buttons 2 and 3 are positioned but left hidden.
            shownButtons = 0;
            changedButtons = 0;
            int left = camera.posX;
            int right = left + camera.state;
            int bottom = camera.tileCount - 5 - hudPanel.getHeightOf(16);
            setButtonPosition(0, left, bottom - hudPanel.tileYs[0]);
            setButtonPosition(1, right - hudPanel.getWidthOf(17) - hudPanel.tileXs[6], bottom - hudPanel.tileYs[0]);
            // Precedence gives bottom - ((bottom - tileCount) >> 2). For example, bottom 280 and
            // tileCount 40 give 280 - 60 = 220. Buttons 2 and 3 are vertically centred on that
            // line.
            int middle = bottom - (bottom - camera.tileCount >> 2);
            setButtonPosition(2, right - hudPanel.getWidthOf(18) - hudPanel.tileXs[7], middle - (hudPanel.getHeightOf(18) >> 1) - hudPanel.tileYs[7]);
            setButtonPosition(3, left - hudPanel.tileXs[8], middle - (hudPanel.getHeightOf(19) >> 1) - hudPanel.tileYs[8]);
            showButton(0);
            showButton(1);
        }
        // The phase moves to 2 whether or not touch buttons exist.
        flushSound(2);
    }

    public static char[][] wrapLines(BitmapFont font, char[] chars, int width, char[][] result) {
        return BitmapFont.wrapText(font, BitmapFont.fillTemplate(chars, result), width);
    }

    public final void drawBackground(Graphics graphics) {
        // The band below the horizon is drawn before the sky above it.
        drawTiledRegion(graphics, menuBackground, 1, 0, menuTop, screenWidth, menuBackground.getHeightOf(1));
        drawTiledRegion(graphics, menuBackground, 0, 0, 0, screenWidth, menuTop);
        if (bottomPanel.focusItem.findLevel(0) > 1) {
            LevelActor logo;
            int frame;
            // When the banner has finished, the current stage frame is drawn; otherwise the
            // previous frame is drawn, but only from stage index 2 onwards.
            if (0 == 0 && stageAnim.isAtEnd()) {
                logo = this.cursor;
                frame = this.stageTile;
                logo.drawTileAt(graphics, frame, centerX - this.cursor.tileXs[0], menuTop, false);
            } else if (levelNumber > 1) {
                logo = this.cursor;
                frame = this.stageTile - 1;
                logo.drawTileAt(graphics, frame, centerX - this.cursor.tileXs[0], menuTop, false);
            }
            if (0 == 0) {
                stageAnim.drawCurrent(graphics, centerX - this.cursor.tileXs[0], menuTop);
            }
        }
        trees.drawTileAt(graphics, 0, 0, menuTop, false);
        trees.drawTileAt(graphics, 1, treesX, menuTop, false);
        drawTiledRegion(graphics, stoneBottom, 2, 0, floorY, screenWidth, stoneBottom.getHeightOf(2));
        stoneBottom.drawTileAt(graphics, 0, innerLeft, floorY, false);
        stoneBottom.drawTileAt(graphics, 1, innerRight, floorY, false);
        // The clip confines the gate to the strip from gateTop down to floorY, so it never draws
        // over the ground. The full-canvas clip is restored at the end.
        graphics.setClip(0, gateTop, screenWidth, floorY - gateTop);
        stone.drawTileAt(graphics, stone.tileCount, stoneX, gateTop, false);
        // The map's arrows are drawn only while the gate sits exactly at the map's row.
        if (0 == 0 && gateTop == cursorRow) {
            arrows.drawTileAt(graphics, 2, shutterLeftX - arrows.tileXs[2], shutterY - arrows.tileYs[2], false);
            arrows.drawTileAt(graphics, 3, shutterRightX - arrows.tileXs[3], shutterY - arrows.tileYs[3], false);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private boolean hasStateFlag(int bit) {
        // Java masks int shift counts to 5 bits, so bit 32 tests bit 0.
        if ((stateFlags & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    private boolean hasOptionFlag(int bit) {
        if ((optionFlags & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    public final boolean hasEventFlag(int bit) {
        if ((eventFlags & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    // Each slot takes 7 shorts: [0] current amount, [1] step, [4] capacity.
    public final boolean isSlotFull() {
        // Having no slot counts as full. Otherwise the slot is full once amount is within one step
        // of capacity. Example: capacity 100 with step 10 is full from 90.
        if (scrollDepth != -1) {
            int base = scrollDepth * 7;
            if (spriteFrames[base + 0] < spriteFrames[base + 4] - spriteFrames[base + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isSlotEmpty() {
        // Having no slot also counts as empty.
        if (scrollDepth != -1 && spriteFrames[scrollDepth * 7 + 0] != 0) {
            return false;
        }
        return true;
    }

    public final void setReadyFlag() {
        if (isReady() && !hasStateFlag(3)) {
            setStateFlag(3);
        }
    }

    public final void log(String name) {
        // The name is stored and saved only when it differs from the current one.
        if (name != null && !new String(getPlayerName(false)).equals(name)) {
            playerName = name.toCharArray();
            isOnStage(-1);
        }
    }

    private void updateVisibleTitle() {
        char[] title;
        // The title stays hidden while hideCount is above 0.
        if (hideCount <= 0) {
            title = this.titleText;
        } else {
            title = null;
        }
        visibleTitle = title;
    }

    public final char[] getPlayerName(boolean shorten) {
        // A missing name becomes an empty array, so this never returns null.
        if (this.playerName == null) {
            this.playerName = new char[0];
        }
        char[] name = this.playerName;
        // Names longer than 12 chars are cut to 12, with the last 3 replaced by "...". Example: a
        // 15-char name keeps its first 9 chars. Without shortening, the stored array itself is
        // returned.
        if (shorten && name.length > 12) {
            name = new char[12];
            System.arraycopy(this.playerName, 0, name, 0, 12);
            System.arraycopy("...".toCharArray(), 0, name, 9, 3);
        }
        return name;
    }

    public final void openUrl(String url) {
        // A failing request is ignored and leaves the canvas active. The canvas is deactivated
        // only after a successful call.
        try {
            DemoApp.getInstance().platformRequest(url);
            setActive(false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Level: 1 prefetch, 2 realize, 0x10 stop, 4 deallocate, 8 close.
    private static void controlPlayer(Player player, int actions) {
        try {
            if ((actions & 1) > 0) {
                player.prefetch();
            }
            if ((actions & 2) > 0) {
                player.realize();
            }
            if ((actions & 0x10) > 0) {
                player.stop();
            }
            if ((actions & 4) > 0) {
                player.deallocate();
            }
            if ((actions & 8) > 0) {
                player.close();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final boolean scrollStep() {
        // Moves 16 per call toward scrollTarget. On reaching or passing it, both positions snap to
        // their targets and onScrollDone runs. Example: 40 toward 10 goes 24, then snaps to 10.
        if (scrollPos > scrollTarget) {
            scrollPos -= 16;
            if (scrollPos <= scrollTarget) {
                scrollPos = scrollTarget;
                scrollY = scrollYTarget;
                updateBossMessage();
                return true;
            }
            scrollY -= 16;
            return true;
        }
        return false;
    }

    private int getProgress() {
        if (loadedCount != 0) {
            // Both operands are shifted left by 16, giving the remaining fraction on a 65536
            // scale. Example: total 4 and current 1 give 49152. A zero total returns -65536 so the
            // division is never reached.
            int ratio = Level.divideFixedInt(loadedCount - baseLevel << 16, loadedCount << 16);
            if (0 != 0) {
                if (0 == 0) {
                    return 0 + Level.multiplyFixed(65536 - 0, ratio);
                }
                return 0;
            }
            return ratio;
        }
        return -65536;
    }

    private int getScoreBonus() {
        int total = getStat(2);
        if (total != 0) {
            // The integer division truncates before the multiply by 15. Example: stat 2 of 8 and
            // stat 3 of 2 give 6 * 100 / 8 = 75, then 1125. A zero stat 2 gives 0.
            return (total - getStat(3)) * 100 / total * 15;
        }
        return 0;
    }

    private void setLastChar(char ch) {
        // nameText must hold at least one char. Only its last char is replaced, upper-cased
        // unless lowerCase (the * key) is set.
        char[] input = this.nameText;
        int last = this.nameText.length - 1;
        if (!lowerCase) {
            ch = Character.toUpperCase(ch);
        }
        input[last] = ch;
        reloadState();
    }

    public final void setStat(int id, String text, int code) {
        this.serverStatus = code;
        // A null text is stored as an empty array, so serverMessage is never null after this call.
        if (text == null) {
            text = "";
        }
        serverMessage = text.toCharArray();
        setGameState(41);
    }

    private void runMenuAction() {
        // A form without rows has no selection to act on.
        if (currentScreen.getIndexes().length == 0) {
            return;
        }
        int action = currentScreen.getIndexes()[currentScreen.getCursor()];
        // -3 does nothing, -1 reopens the current menu, and any other action is a menu state to
        // enter.
        if (action != -3) {
            if (action != -1) {
                setGameState(action);
                return;
            }
            onMenuSelect(currentScreen, charIndex);
        }
    }

    public final void requestScores() {
        // A handlerMode of -1 means no board, and nothing is requested.
        if (handlerMode != -1) {
            requestQueue.queueQuery(handlerMode, "", gameSink);
        }
    }

    public final int getSelection(boolean main) {
        if (main) {
            return mainSelection;
        }
        return altSelection;
    }

    private final char[][] buildCounterText() {
        char[][] args = new char[1][];
        args[0] = Integer.toString(counterValue).toCharArray();
        int textId;
        if (!hasFlag(1)) {
            textId = 65677;
        } else {
            textId = 65678;
        }
        return buildLines(BitmapFont.getGlyph(textId), args);
    }

    public static boolean hasMultipleEntries() {
        if (BitmapFont.getLangCount() <= 1) {
            return false;
        }
        return true;
    }

    public final void advanceSlot() {
        int base = scrollDepth * 7;
        short amount = spriteFrames[base + 0];
        short capacity = spriteFrames[base + 4];
        short step = spriteFrames[base + 1];
        short increment;
        if (capacity <= step) {
            increment = step;
        } else {
            increment = (short) (step - 2);
        }
        // Each call adds step - 2 while capacity exceeds step, otherwise the full step. The result
        // is clamped to capacity - step. Example: capacity 100, step 10 and amount 85 give min(93,
        // 90) = 90. scrollDepth must not be -1 here.
        if (amount < capacity - step) {
            short updated = (short) Math.min(amount + increment, capacity - step);
            spriteFrames[base + 0] = updated;
        }
    }

    // Command 7 reads the loop count, 8 sets it, 101 reports whether the sound is playing.
    public final long soundControl(int command, int sound, long value) {
        if (isLastSpecial(sound)) {
            try {
                switch (command) {
                    case 7:
                        return musicTable[sound];
                    case 8:
                        // Zero is stored as 1 because Player.setLoopCount rejects 0. An invalid
                        // sound, an unknown command or a thrown exception all return -1.
                        if (value == 0L) {
                            value = 1L;
                        }
                        musicTable[sound] = (int) value;
                        break;
                    case 101:
                        {
                            Player player = findPlayer(sound);
                            // State 400 is Player.STARTED. Any other state reports 0, the same as
                            // having no player.
                            if (player != null && player.getState() != 400) {
                                player = null;
                            }
                            if (player == null) {
                                return 0L;
                            }
                            break;
                        }
                    default:
                        return -1;
                }
                return 1L;
            } catch (Exception e) {}
        }
        return -1;
    }

    public final void setSelection(int value, boolean main) {
        if (main) {
            this.mainSelection = value;
            // Only the main selection records the focus sprite's position.
            if (focusSprite != null) {
                focusPosition = focusSprite.offset;
            }
            return;
        }
        altSelection = value;
    }

    /**
     * Positions are offset by one: probe mid reads values[mid - 1], so the highest index examined
     * is high - 2. Values must be ascending. The result is the index of a match, otherwise of the
     * last element below key, or -1 when every element is greater. Example: values {10, 20, 30},
     * low 0, high 4 gives 1 for key 25, 2 for key 30 and -1 for key 5.
     */
    public static int binarySearch(int[] values, int key, int low, int high) {
        while (true) {
            int previous = low;
            low = previous + high >> 1;
            if (previous >= low) {
                return low - 1;
            }
            if (values[low - 1] >= key) {
                if (values[low - 1] > key) {
                    high = low;
                    low = previous;
                    continue;
                }
                high = low;
            }
        }
    }

    public static void showText(int id) {
        // The id is recorded even when it is -1. Without content, the default launch is used.
        BitmapFont.setLangIndex(id);
        if (id != -1) {
            char[] content = BitmapFont.getCharPair(id);
            if (content != null) {
                Level.setMidletWithLanguage(DemoApp.getInstance(), new String(content));
                return;
            }
            Level.setMidlet(DemoApp.getInstance());
            return;
        }
        Level.setMidlet(DemoApp.getInstance());
    }

    public final void drawBar(Graphics graphics, LevelActor sprite, int leftFrame, int middleFrame, int rightFrame, int x,
            int y, int width, int anchor) {
        int leftWidth = sprite.getWidthOf(leftFrame);
        // The left cap is drawn just before x and the right cap starts at x + width, so width
        // covers only the middle frame.
        if (leftFrame != -1) {
            drawTiledRegion(graphics, sprite, leftFrame, x - leftWidth, y, leftWidth, anchor);
        }
        drawTiledRegion(graphics, sprite, middleFrame, x, y, width, anchor);
        if (rightFrame != -1) {
            drawTiledRegion(graphics, sprite, rightFrame, x + width, y, sprite.getWidthOf(rightFrame), anchor);
        }
    }

    public final void onCommand(int command) {
        switch (command) {
            // The current queue is closed and replaced. The callback matching pendingState then
            // receives -1 results, and any other pendingState gets no callback.
            case 36:
                requestQueue.stop();
                requestQueue = new RequestQueue();
                switch (pendingState) {
                    case 37:
                        setSize(-1, -1);
                        return;
                    case 39:
                    case 40:
                        setStat(-1, (String) null, -1);
                        return;
                    case 44:
                        scrollTo(-1);
                        return;
                    case 48:
                        setMode(-1);
                        return;
                    case 51:
                        setSpeed(-1);
                        return;
                    case 57:
                        setVolume(-1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void setEventFlag(int bit) {
        // The first flag set while no event is active clears eventPending and triggers sprite 11.
        // Each set restarts that bit's timer.
        if (!hasAnimations()) {
            eventPending = false;
            LevelActor.resetTimer(11);
        }
        eventFlags |= 1 << bit;
        cellDirtyCount[bit] = 0;
    }

    public final int popState(boolean apply) {
        // The size is decremented before reading, so callers must pop only when stateTop is above
        // 0. With apply set, the entry just above the new top is also passed to switchState.
        stateTop--;
        if (apply) {
            changeState(stateStack[stateTop + 1], stateStack[stateTop]);
        }
        return stateStack[stateTop];
    }

    public final void refreshOption() {
        boolean previous = this.optionEnabled;
        loadOptions();
        // If loading changed optionEnabled, the value held before the load is restored and the
        // settings are saved again with it.
        if (this.optionEnabled != previous) {
            this.optionEnabled = previous;
            isOnStage(-1);
        }
    }

    public final void setText(int id, int status, String text) {
        if (pendingBoard == -1) {
            addScore(-1, -1);
            char[] chars;
            // A null text stays null in serverMessage on this path.
            if (text != null) {
                chars = text.toCharArray();
            } else {
                chars = null;
            }
            serverMessage = chars;
            setGameState(59);
            return;
        }
        addScore(pendingBoard, handlerParam);
        // The pending board becomes current and is then cleared, so the next result takes the
        // first branch.
        pendingBoard = -1;
        // Levels above 19 are posted under the "ADVANCED" tag, and all others under an empty tag.
        if (handlerParam > 19) {
            requestQueue.queueQueryPaged(handlerMode, "ADVANCED", null, gameSink);
            return;
        }
        requestQueue.queueQueryPaged(handlerMode, "", null, gameSink);
    }

    public final void queueMessage(int id, int kind, char[] text, char[][] args, int delay) {
        if (args == null) {
            args = (char[][]) null;
        }
        char[][] lines = buildLines(text, args);
        if (eventQueue == null) {
            eventQueue = new Vector(2);
        }
        eventQueue.addElement(lines);
        eventQueue.addElement(new int[]{kind, delay});
    }

    public final void createDialog(int posX, int posY, char[] title, char[] leftLabel, int leftCommand,
            char[] rightLabel, int rightCommand) {
        currentActor = new BitmapFont(false);
        int[] params = currentActor.getInfo();
        params[0] = posX;
        params[1] = posY;
        params[5] = -1;
        params[6] = -1;
        currentActor.resetCursor();
        char[][] titleLines;
        if (title != null) {
            titleLines = buildLines(title, (char[][]) null);
        } else {
            titleLines = (char[][]) null;
        }
        currentActor.setSegments(titleLines);
        currentActor.setAltSegments((char[][]) null);
        currentActor.setPrimaryName(leftLabel, leftCommand);
        currentActor.setSecondaryName(rightLabel, rightCommand);
        currentActor.setDataAt(8, (Object) null);
    }

    private void stopPlayer(int sound, boolean discard) {
        Player player = findPlayer(sound);
        if (player != null) {
            int slot = findPlayerIndex(player, false);
            boolean[] flags;
            boolean resume;
            // A started player is stopped as well as deallocated and closed. Any other player is
            // only deallocated and closed.
            if (player.getState() == 400) {
                if (!discard) {
                    soundControl(6, sound, player.getMediaTime());
                }
                controlPlayer(player, 28);
                players[slot] = null;
                if (!discard) {
                    flags = this.activeFlags;
                    resume = true;
                } else {
                    soundControl(6, sound, 0L);
                    resume = false;
                    flags = this.activeFlags;
                }
            } else {
                controlPlayer(player, 12);
                players[slot] = null;
                soundControl(6, sound, 0L);
                resume = false;
                flags = this.activeFlags;
            }
            // The slot's flag is true only when a playing sound was stopped without discard. Every
            // other path stores false.
            flags[slot] = resume;
        }
    }

    public final void showTitle(int id, String name) {
        playerName = name.toCharArray();
        isOnRow(-1);
        isOnStage(-1);
        setGameState(37);
    }

    public final void showMessage(int id, String name, String text) {
        // This stores the nameText array itself rather than a copy. Later in-place edits such as
        // setLastChar therefore also change playerName.
        playerName = nameText;
        isOnRow(-1);
        isOnStage(-1);
        serverMessage = text.toCharArray();
        setGameState(43);
        requestFailed = false;
    }

    // Picks a free slot, or one playing a sound of lower priority, and starts the sound there.
    public final void playSound(int sound, int priority) {
        if (hasFlag(1)) {
            synchronized (soundLock) {
                if (isLastSpecial(sound)) {
                    int slot = -1;
                    // Takes the first slot that is empty, holds a player not in state 400
                    // (Player.STARTED), or is playing at strictly lower priority. An equal
                    // priority never pre-empts, and when no slot qualifies the sound is dropped.
                    for (int i = 0; i < this.players.length && slot == -1; i++) {
                        if (this.players[i] != null) {
                            if (this.players[i].getState() == 400) {
                                if (musicPositions[i] < priority) {
                                    slot = i;
                                }
                            } else {
                                slot = i;
                            }
                        } else {
                            slot = i;
                        }
                    }
                    Player player;
                    if (slot != -1 && soundData[sound] != null) {
                        if (this.players[slot] != null) {
                            stopPlayer(soundTable[slot], true);
                        }
                        musicPositions[slot] = priority;
                        soundTable[slot] = sound;
                        Player[] slots = this.players;
                        // A new Player is built from the stored bytes on every call. If creation
                        // or prefetch throws, the slot is left null and nothing starts.
                        ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
                        String type = soundNames[sound];
                        Player created;
                        try {
                            created = Manager.createPlayer(stream, type);
                            controlPlayer(created, 1);
                        } catch (Exception e) {
                            created = null;
                        }
                        slots[slot] = created;
                        player = this.players[slot];
                    } else {
                        player = null;
                    }
                    if (player != null) {
                        try {
                            player.addPlayerListener(this);
                            controlPlayer(player, 3);
                            // musicTable is read here, so a loop count set through soundControl
                            // only affects sounds started afterwards.
                            player.setLoopCount(musicTable[sound]);
                            player.start();
                        } catch (Exception e) {}
                    }
                }
                return;
            }
        }
    }

    private void updateKey(int keyCode, int state) {
        int index;
        // Digits map to indices 0-9, '*' (42) to 10 and '#' (35) to 11. The listed negative codes
        // map to 14-22, and any other code is ignored.
        if (keyCode >= 48 && keyCode <= 57) {
            index = keyCode - 48;
        } else {
            switch (keyCode) {
                case -99:
                    index = 20;
                    break;
                case -98:
                    index = 19;
                    break;
                case -7:
                    index = 22;
                    break;
                case -6:
                    index = 21;
                    break;
                case -5:
                    index = 14;
                    break;
                case -4:
                    index = 18;
                    break;
                case -3:
                    index = 17;
                    break;
                case -2:
                    index = 16;
                    break;
                case -1:
                    index = 15;
                    break;
                case 35:
                    index = 11;
                    break;
                case 42:
                    index = 10;
                    break;
                default:
                    index = -1;
                    break;
            }
        }
        synchronized (lock) {
            if (index != -1) {
                byte[] states;
                // State 1 overwrites the entry. Any other state is ORed into an entry that is
                // already nonzero, and is dropped when the entry is zero. Example: an entry of 1
                // given state 2 becomes 3.
                if (state != 1) {
                    if (this.flags[index] == 0) {
                        return;
                    }
                    states = this.flags;
                    state = states[index] | state;
                } else {
                    states = this.flags;
                }
                states[index] = (byte) state;
            }
            return;
        }
    }

    public final void setSize(int id, int error) {
        // Error -40 leads to state 38 and leaves requestFailed unchanged. Every other error sets
        // it.
        if (error != -40) {
            setGameState(42);
            requestFailed = true;
            return;
        }
        setGameState(38);
    }

    public final void showOptions(int id, String[] entries) {
        int nextState;
        // An empty list keeps the previously stored entries.
        if (entries.length != 0) {
            this.nameList = entries;
            nextState = 51;
        } else {
            nextState = 50;
        }
        setGameState(nextState);
    }

    public final void sizeChanged(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    // Construction is split over chained constructors told apart by their number of marker arguments.
    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        // The canvas size is read only after every delegated constructor has run.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
        soundLock = null;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        tick = 0;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        rawData = new byte[0];
        lastTime = -1;
        loadState = 0;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2) {
        this(false, false, false, false, false, false, false);
        enabled = true;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
        selectedEntry = -1;
        // The pause menu offers "restart level" (form 54).
        showExtraEntry = true;
        scrollOffset = 0;
        events = new Vector();
        textSlots = new char[3][];
        initResources();
        addCheatCode("#7377");
        addCheatCode("#3767");
        addCheatCode("#2006");
        running = true;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false);
        enemies = new LevelActor[40];
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public Game() {
        this(false);
        started = false;
        // The state stack holds at most 10 entries.
        stateStack = new int[10];
        stateTop = 0;
    }

    public final void handleKey() {
        int c = pollEvent();
        switch (c) {
            case 2:
            case 3:
            case 4:
                BitmapFont r = currentScreen;
                // The first press saves the current segments in choiceLabels before replacing them
                // with glyph 4. The next press clears busy again.
                if (!busy) {
                    busy = true;
                    choiceLabels = r.getAltSegments();
                    altTitle = BitmapFont.getGlyph(4);
                    r.setAltSegments(altTitle != null ? buildLines(altTitle, null) : null);
                } else {
                    r.setAltSegments(choiceLabels != null ? buildLines(altTitle, null) : null);
                    busy = false;
                }
                break;
            case 10:
            case 11:
            case 12:
                clearSound();
                break;
            case 6:
                // Key 6 only opens screen 16 from screens 1, 3 or 5, and remembers which one in
                // buttonState.
                if (charIndex == 3 || charIndex == 5 || charIndex == 1) {
                    buttonState = charIndex;
                    setGameState(16);
                }
        }
    }

    // Appends to a growable ring buffer
    private void clearStateFlags(int optButtons) {
        // A baseLevel of zero means the queue is empty. The buffer is then recreated with room for
        // 10, and head and loadedCount are reset.
        if (baseLevel == 0) {
            eventQueue2 = new int[10];
            eventHead = 0;
            loadedCount = 0;
        }
        // When full, the buffer grows by 10 and is unrolled so the oldest entry lands at 0. With
        // length 10 and head 7, slots 7..9 are copied first, then 0..6, and head becomes 0.
        if (baseLevel == eventQueue2.length) {
            int e0 = eventQueue2.length - eventHead;
            int[] ide = new int[eventQueue2.length + 10];
            System.arraycopy(eventQueue2, eventHead, ide, 0, e0);
            System.arraycopy(eventQueue2, 0, ide, e0, eventHead);
            eventQueue2 = ide;
            eventHead = 0;
        }
        // The write slot is head plus count, wrapped. With head 7, count 5 and length 10, the
        // entry goes to slot 2.
        int ix = (eventHead + baseLevel) % eventQueue2.length;
        eventQueue2[ix] = optButtons;
        baseLevel++;
        loadedCount++;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            synchronized (soundLock) {
            // Two lookups are needed: idx is the sound id kept in soundTable, and mr is the slot
            // index used to pick the restart position.
            int idx = findPlayerIndex(player, true);
            int mr = findPlayerIndex(player, false);
            stopPlayer(idx, true);
            if (idx >= 0) {
                int repeat = (int) soundControl(7, idx, 0L);
                // Positive repeat counts are used up one per end of media and stop at 0. A
                // negative count never reaches 0, so the sound keeps restarting.
                if (repeat > 0) {
                    repeat--;
                }
                if (repeat != 0) {
                    soundControl(8, idx, (long) repeat);
                    playSound(idx, musicPositions[mr]);
                }
            }
            }
        }
    }

    public final void drawScrollArrows(Graphics g, int x, int y, int height, boolean up, boolean down) {
        // Arrow frames 0 and 1 sit 3 pixels outside the area. The up arrow is also shifted by
        // arrowOffset.
        if (up) {
            arrows.drawTileAt(g, 0, x - arrows.tileXs[0], y - 3 - arrowOffset - arrows.tileYs[0], false);
        }
        if (down) {
            arrows.drawTileAt(g, 1, x - arrows.tileXs[1], y + height + 3 - arrows.tileYs[1], false);
        }
    }

    public final void drawTitleBar(Graphics g, char[] viewName, char[] title) {
        int m = font2.getBaseWidth();
        // Both texts sit on the bottom line, one font base width above the canvas bottom.
        int my = screenHeight - m;
        int x;

        g.setColor(0);
        if (viewName != null) {
            font2.drawChars(g, viewName, 0, viewName.length, 1, my, Graphics.LEFT | Graphics.TOP);
        }
        if (title != null) {
            // The title is right-aligned with a 1 pixel margin. At width 176 with a 30 pixel title
            // it starts at x 145.
            x = screenWidth - font2.measureChars(title, 0, title.length) - 1;
            font2.drawChars(g, title, 0, title.length, x, my, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void onPause() {
        // Locks are taken as rawData, then soundLock. Other paths that hold both should keep
        // this order.
        synchronized (rawData) {
            // The pause time is only recorded while lastTime is -1, so repeated pauses keep the
            // first timestamp.
            if (lastTime == -1) {
                lastTime = System.currentTimeMillis();
            }
            if (soundLock != null) {
                synchronized (soundLock) {
                    pauseSounds(true);
                }
            }
            // A pause only becomes state 1 while the game runs and is not in state 2.
            if (running && loadState != 2) {
                loadState = 1;
            }
        }
    }

    public final void onResume() {
        synchronized (rawData) {
            // The first resume starts the game thread. Later resumes only wake or re-flag the
            // existing loop.
            if (gameThread == null && running) {
                loadState = 0;
                gameThread = new Thread(this);
                gameThread.start();
            } else {
                onResumeGame();
            }
        }
    }

    public final void onResumeGame() {
        synchronized (rawData) {
            // A resume arriving while state 1 is pending becomes state 3 instead of waking the
            // loop. State 3 is left as it is. Any other state is set to 0 and waiters are
            // notified.
            if (loadState != 1) {
                if (loadState != 3) {
                    loadState = 0;
                    rawData.notifyAll();
                }
            } else {
                loadState = 3;
            }
        }
    }

    public final void resumeSounds() {
        if (soundLock != null) {
            synchronized (soundLock) {
                pauseSounds(false);
            }
        }
    }

    private void deferredCall(int optButtons, boolean next) {
        if (isLastSpecial(optButtons)) {
            synchronized (soundLock) {
                stopPlayer(optButtons, next);
            }
        }
    }

    private Player findPlayer(int sfx) {
        Player player = null;
        // The first slot whose sound id matches wins. The result is null when none does.
        for (int i = 0; i < players.length && player == null; i++) {
            if (soundTable[i] == sfx) {
                player = players[i];
            }
        }
        return player;
    }

    public final boolean isLocalTarget(int id) {
        if (effects2.targetIndex == id) {
            return false;
        }

        for (int i = 0; i < entityList.entityCount; i++) {
            // Every entity in entityList is assumed to be a ChainSprite.
            if (((ChainSprite) entityList.entities[i]).tile == id) {
                return false;
            }
        }
        return true;
    }

    public final boolean anyCollected(int[] actions) {
        for (int i = 0; i < actions.length; i++) {
            if (isCollected(actions[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasRoomForName() {
        // The name length limit is the value held in cursorSpeed. Further input is refused while
        // nameLocked is set.
        return !nameLocked && generalString.length < cursorSpeed;
    }

    public final boolean deleteNameChar() {
        if (nameText.length != 0) {
            char[] result = new char[nameText.length - 1];
            System.arraycopy(nameText, 0, result, 0, nameText.length - 1);
            nameText = result;
            reloadState();
            // Resetting the key cycle makes the next key press start a new character instead of
            // cycling the deleted one.
            keyCycleIndex = 0;
            lastKeyIndex = -1;
            nameLocked = false;
            return true;
        }
        return false;
    }

    public final boolean deleteAltNameChar() {
        if (numberText.length != 0) {
            char[] result = new char[numberText.length - 1];
            System.arraycopy(numberText, 0, result, 0, numberText.length - 1);
            numberText = result;
            reloadState();
            return true;
        }
        return false;
    }

    public final boolean isPlayingState() {
        return !(gameMode == 5 || gameMode == 3
                || gameMode == 4 || gameMode == 6
                || gameMode == 1 || gameMode == 7
                || gameMode == 8);
    }

    public final boolean hasFlag(int pattern) {
        return (optionFlags & pattern) > 0;
    }

    public final boolean hasSprite(int index) {
        return soundData[index] != null;
    }

    private static boolean isLastSpecial(int selIndex) {
        return selIndex >= 0;
    }

    public final boolean consumeHit(int channel, int wantedValue) {
        // The channel is refreshed before comparing, and the hit is only cleared when it matches.
        updateChannel(channel);
        if (barPositions[channel] == wantedValue) {
            clearHit(channel);
            return true;
        }
        return false;
    }

    public final void setGameState(int screen) {
        int lastScreen = charIndex;
        charIndex = screen;
        // Both timers restart with every screen build, including reloads.
        screenTime = 0;
        tickTime = 0;
        currentScreen = buildScreen(screen, lastScreen);
        currentScreen.setScale(charIndex);
        commandBuffer = currentScreen.getPrimaryName();
        commandText = currentScreen.getSecondaryName();
        // The transition hook only runs on a real change, so reloadState rebuilds the screen
        // without it.
        if (screen != lastScreen) {
            routeCommand(currentScreen, screen);
        }
    }

    public final void handleMenuKey(int key) {
        switch (key) {
            case 27:
                // Confirmation is only asked outside demo mode in mode 5, when something is held
                // or itemStates. Otherwise key 27 falls through to the same exit as 28.
                if (!demoMode && gameMode == 5 && (isHoldingSet() || hasCollectedAny())) {
                    openDialog(12);
                    break;
                }
                // falls through
            case 28:
                leaveScreen();
                openDialog(2);
                break;
        }
    }

    private boolean canAdvance() {
        // Advancing needs every one of the 40 key states to be negative, meaning no key is held.
        boolean keysReleased = true;
        for (int i = 0; i < 40; i++) {
            if (cellPoolFlags2[i] >= 0) {
                keysReleased = false;
                break;
            }
        }
        return keysReleased && soundManager.getBaseHeight()
                && !achievements.isMoving();
    }

    public final boolean hasCollectedAny() {
        for (int i = 0; i < 13; i++) {
            if (itemStates[0][i]) {
                return true;
            }
        }
        return false;
    }

    private void mergeCollected(int from, int to) {
        for (int i = 0; i < 13; i++) {
            // The merge is an OR, so it can add itemStates flags to the target row but never clear
            // them.
            itemStates[to][i] |= itemStates[from][i];
        }
    }

    private int findPlayerIndex(Player player, boolean asPlayer) {
        int ret = -1;
        // The loop stops at the first match. The result is -1 when the player is not registered.
        for (int i = 0; i < players.length && ret == -1; i++) {
            if (players[i] != null && players[i].equals(player)) {
                ret = asPlayer ? soundTable[i] : i;
            }
        }
        return ret;
    }

    public final BitmapFont buildLevelList(int listId, char[] title, int titleColor, char[] footer, int footerColor) {
        createDialog(listId, 128, BitmapFont.getGlyph(51), title, titleColor, footer, footerColor);
        int count;
        // levelNames must hold a null before index 10 or have at least 10 entries. Names after the
        // first null are not listed.
        for (count = 0; count < 10 && scoreNames[count] != null; count++) {
        }
        for (int i = 0; i < count; i++) {
            // List item ids and labels are numbered from 1.
            queueMessage(listId, i + 1, copyChars(i + 1, scoreNames[i], levelData[i]), null, -1);
        }
        return takeResult();
    }

    public static boolean saveRecord(byte[] foo, String record) {
        try {
            // The store is deleted first, so normally a fresh store is opened and the record is
            // added as id 1. setRecord only runs if deletion failed and the old store still holds
            // records.
            try {
                RecordStore.deleteRecordStore("Luxor" + record);
            } catch (Exception e0) {
            }
            RecordStore r = RecordStore.openRecordStore("Luxor" + record, true);
            try {
                if (r.getNumRecords() != 0) {
                    r.setRecord(1, foo, 0, foo.length);
                } else {
                    r.addRecord(foo, 0, foo.length);
                }
            } finally {
                r.closeRecordStore();
            }
            // Any failure while opening or writing returns false rather than throwing.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            // The store is never created here. A missing store or a missing record 1 gives null.
            RecordStore r = RecordStore.openRecordStore("Luxor" + name,
                    false);
            try {
                return r.getRecord(1);
            } finally {
                r.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Bit 0x08000000 selects the persistent flag table
    public final boolean isCollected(int tile) {
        int data;
        boolean isPersistent = (tile & 0x08000000) != 0;
        tile &= 0xf7ffffff;
        data = isPersistent ? flags[tile] : flags2[tile];

        // Clearing the persistent bit turns this into a lookup in the transient table at the same
        // index. If that entry already counts, it returns true before the persistent entry is
        // marked with bit 2.
        if (isPersistent && isCollected(tile)) {
            return true;
        }
        // An entry counts when bit 1 is set and bit 4 is not. Only persistent entries get bit 2
        // recorded on a hit.
        boolean res = (data & 1) != 0 && (data & 4) == 0;
        if (isPersistent && res) {
            flags[tile] |= 2;
        }

        return res;
    }

    public final void clearSound() {
        for (int i = 0; i < 13; i++) {
            LevelActor.pauseTimer(i);
        }
        setGameState(9);
    }

    public final void clearSelections() {
        for (int i = 0; i < 5; i++) {
            clearHit(i);
        }
    }

    private final void toggleAlternateScreen() {
        // Screens 39 and 40 only swap at difficulty 2, and only from one of those two screens.
        if (operatorId == 2) {
            int next;
            if (charIndex != 39) {
                if (charIndex != 40) {
                    return;
                }
                next = 39;
            } else {
                next = 40;
            }
            setGameState(next);
        }
    }

    /**
     * running is cleared before waking the loop, so a thread blocked in onResumeGame's wait sees
     * the stop flag.
     */
    public final void shutdown(boolean wait) {
        running = false;
        onResumeGame();
        // Joining from the game thread itself would wait forever, so the join is skipped there.
        if (Thread.currentThread() != gameThread) {
            try {
                gameThread.join();
            } catch (Exception ie) {
            }
        }
    }

    public final void setLevelData(int[] levelData) {
        this.levelData = levelData;
        levelScroll = 0;
        selectedLevel = 0;
    }

    public final int getFrameX() {
        // spriteFrames rows are 7 values wide, with X in column 0 and Y in column 1. scrollDepth 2
        // reads index 14.
        int index = scrollDepth * 7 + 0;
        return spriteFrames[index];
    }

    public final int getFrameY() {
        return spriteFrames[scrollDepth * 7 + 1];
    }

    public final int getCenterX() {
        return cursorSprite.posX + (getPanelWidth() >> 1);
    }

    public final int getPanelWidth() {
        return panelSprite.getWidthOf(panelSprite.currentFrame());
    }

    public final int getRelativeFrame() {
        return cursorSprite.currentFrame() - cursorSprite.currentIndex + 0;
    }

    /**
     * eventQueue holds pairs. The even element is a page's char[][] and the odd one an int[] of
     * page value and index value, so 6 elements make 3 pages.
     */
    public final BitmapFont takeResult() {
        BitmapFont r = currentActor;
        // Both builders are cleared so the next list starts empty.
        currentActor = null;
        if (eventQueue != null) {
            r.initPages(eventQueue.size() / 2);
            for (int i = 0; i < eventQueue.size(); i += 2) {
                int[] items = (int[]) eventQueue.elementAt(i + 1);
                r.setPage(i / 2, (char[][]) eventQueue.elementAt(i + 0), items[0]);
                r.setIndexValue(i / 2, items[1]);
            }
            eventQueue = null;
        } else {
            // A form without rows still gets its (empty) page table.
            r.initPages(0);
        }
        return r;
    }

    private void buildScoreText() {
        scoreLines = null;
        BitmapFont font;
        char[] text;
        int width;
        char[][] args;
        switch (0) {
            case 1:
                font = font2;
                text = BitmapFont.getGlyph(65704);
                width = screenWidth;
                args = null;
                break;
            default:
                // The current score is passed as the first argument of the wrapped text.
                itemLabels[0] = ("" + bottomPanel.getStat(scoreIndex)).toCharArray();
                font = font2;
                text = BitmapFont.getGlyph(65702);
                width = screenWidth;
                args = itemLabels;
                break;
        }
        scoreLines = wrapLines(font, text, width, args);
    }

    /**
     * Pads to two digits, so 7 gives "07" and 12 gives "12".
     */
    private static char[] formatNumber(int number) {
        return (number >= 10 ? "" + number
                : ("0" + number)).toCharArray();
    }

    private char[] cropChars(char[] label, int value) {
        StringBuffer t = new StringBuffer();
        t.append(label);
        t.append(" ");
        t.append(formatLabel(value, BitmapFont.getGlyph(123),
                "", BitmapFont.plus, BitmapFont.minus, ',', '.'));
        return t.toString().toCharArray();
    }

    public final char[][] buildLines(char[] text, char[][] args) {
        return wrapLines(font2, text, getTextWidth(), args);
    }

    public final void addItem(int id, LevelActor sourceSprite, String name, int value) {
        this.scoreTable = sourceSprite;
        setGameState(returnScreen);
    }

    public final void reloadState() {
        setGameState(charIndex);
    }

    private void clearMessages() {
        messageLines = null;
    }

    private void resetMode() {
        selectMode(2);
        updateState(true);
    }

    public final void closeMenu() {
        // The labels are saved here so restoreTitle can put them back.
        labelBack = commandBuffer;
        savedCommandText = commandText;
        commandBuffer = commandText = null;
    }

    public final void restoreTitle() {
        commandBuffer = labelBack;
        commandText = savedCommandText;
    }

    public final void hideMenu() {
        entityList.removeAll();
        bulletManager.resetAll();
        soundManager.expireAll();
        clearMessages();
        activeMask2 = 0;
        activeMask = 0;
    }

    public final boolean isHoldingSet() {
        return focusItem.cachedLevel.hasWidth() && !soundManager.countGlyphsBefore(focusItem.cachedLevel.startIndex)
                && !soundManager.countGlyphsBefore(0);
    }

    private boolean canStartDemo() {
        return !demoMode && focusItem.currentIndex == 0;
    }

    public final boolean isAtLastStage() {
        return demoMode2 && !LevelActor.probe("bce_isUpgraded");
    }

    private boolean hasPendingActions() {
        return activeMask2 != 0;
    }

    private boolean hasAnimations() {
        return activeMask != 0;
    }

    public final boolean canPlayNext() {
        return operatorId > 0 && !isAtLastStage();
    }

    private void enterState(int newScreen) {
        screenPending = true;
        scrollPos = scrollY;
        pendingScreen = newScreen;
        commandBuffer = null;
        commandText = null;
        closeMenu();
    }

    public final void openConfirm(int returnScreen) {
        this.returnScreen = returnScreen;
        setGameState(36);
    }

    public final void setVolume(int v) {
        // The score that could not be sent stays pending in record "a".
        isOnRow(-1);
        setGameState(58);
    }

    public final void setMode(int newMode) {
        setGameState(47);
    }

    public final void scrollTo(int index) {
        setGameState(46);
    }

    public final void addScore(int displayMode, int addAct) {
        handlerMode = displayMode;
        handlerParam = addAct;
    }

    /**
     * One frame of game update. time is added to each slot counter.
     */
    private void setPending(int time)
      {
        try
          {
            // Each of the 40 slots with a non-negative counter ages by time and its label moves up
            // 2 units. At 800 the slot becomes -1 (inactive).
            for (int ii = 0; ii < 40; ii++)
              if (cellPoolFlags2[ii] >= 0)
                {
                  if (cellPoolFlags2[ii] < 800)
                    {
                      cellPoolFlags2[ii] += time;
                      cellPool2[ii][1] = cellPool2[ii][1] - 2;
                    }
                  else
                      cellPoolFlags2[ii] = -1;
                }
            if (messageLines != null && LevelActor.elapsed(7) > 3500)
                messageLines = null;
            if (canStartDemo() && hasPendingActions())
              {
                // Each of the four slots accumulates time. At 7000 its bit in activeMask2 is
                // cleared.
                for (int ii = 0; ii < 4; ii++)
                  if (isFlagB(ii))
                    {
                      blinkTimers[ii] += time;
                      if (blinkTimers[ii] >= 7000)
                          activeMask2 &= ~(1 << ii);
                    }
                // Pending 2 is marked once slot 0 has run for 6000.
                if (!isFlagA(2) && blinkTimers[0] >= 6000)
                    showButton(2);
              }
            long clockTime;
            if (hasAnimations())
              {
                clockTime = LevelActor.elapsed(11);
                // The toggle is asymmetric: 400 ms in alternate mode and 700 ms otherwise, a
                // period of 1100 ms.
                if ( alternateMode ? clockTime >= 400 : clockTime >= 700)
                  {alternateMode = !alternateMode; LevelActor.resetTimer(11);}
                for (int ii = 0; ii < 8; ii++)
                  if (hasEventFlag(ii))
                    {
                      // These eight slots are cleared once their counter reaches 4000.
                      cellDirtyCount[ii] += time;
                      if (cellDirtyCount[ii] >= 4000)
                        clearActive(ii);
                    }
              }
            dialog.tick();
            soundManager.updateEntries();
            achievements.update();
            cursorLayer.advance(false);
            // With shakeCount at most 5, timer 6 breaks blocks every 3000 ms. On frames where
            // timer 6 has not expired, the else branch still checks timer 5 against 6000 ms. Above
            // 10, no timed breaks happen.
            if (BlockerSprite.shakeCount <= 5 && LevelActor.elapsed(6) > 3000)
              {
                LevelActor.resetTimer(6);
                for (int ii = 0; ii < effects.length; ii++)
                    effects[ii].breakBlock();
              }
            else
              if (BlockerSprite.shakeCount <= 10 && LevelActor.elapsed(5) > 6000)
                {
                  LevelActor.resetTimer(5);
                  for (int ii = 0; ii < effects.length; ii++)
                      effects[ii].breakBlock();
                }
            for (int ii = 0; ii < effects.length; ii++)
                effects[ii].tick();
            effects2.tick();
            // the frame is split into 16.16 fixed-point sub-steps, each ending at the earliest hit
            int remaining = 65536;
            int dt = 65536;
            try
              {
                // The loop runs until less than 4096 (one sixteenth of the frame) is left. Any
                // smaller remainder is not simulated this frame.
                for (; dt > 4095; dt = remaining)
                  {
                    dialog.step(dt);
                    bulletManager.setEntityValue(dt);
                    entityList.setEntityValue(dt);
                    soundManager.setEntityValue(dt);
                    for (int ii = 0; ii < effects.length; ii++)
                        effects[ii].step(dt);
                    effects2.step(dt);
                    // Targets are gathered fresh in each pass. countTargets and countHits each
                    // append to enemies, starting at the count they are given.
                    numTargets = 0;
                    ChainSprite[] chs = entityList.snapshotBalls();
                    for (int ii = 0; ii < effects.length; ii++)
                        effects[ii].checkHits(chs, entityList.snapshotCount);
                    effects2.checkCollisions(chs, entityList.snapshotCount);
                    // In mode 6, or while the bullet manager is pathing, it contributes no targets
                    // and only the sound manager's hits count.
                    if (gameMode != 6 && !bulletManager.pathing)
                        numTargets = bulletManager.countTargets(enemies, numTargets);
                    int earliest = Integer.MAX_VALUE;
                    numTargets = soundManager.countHits(enemies, numTargets);
                    for (int ii = 0; ii < numTargets; ii++)
                        if (enemies[ii].currentIndex < earliest)
                            earliest = enemies[ii].currentIndex;
                    // No hits means the whole of dt was simulated, so nothing more is needed this
                    // frame.
                    if (numTargets <= 0)
                        break;
                    bulletManager.updateEntities(earliest);
                    soundManager.updateEntities(earliest);
                    for (int i = 0; i < numTargets; i++)
                      {
                        LevelActor t = enemies[i];
                        // Every target that ties for the earliest hit is resolved in this pass.
                        // Later ones are found again in the next pass.
                        if (t.currentIndex == earliest)
                          {
                            t.lastBody.handleEvent(t);
                            // States 4 and 16 also take the target body after the last body.
                            switch (t.state)
                              {
                                case 4:
                                case 16:
                                    t.targetBody.handleEvent(t);
                                    break;
                                default:
                                    break;
                              }
                          }
                      }
                    // A hit at the very start of the step (earliest 0) would leave remaining
                    // unchanged and repeat the same pass forever, so the loop stops here instead.
                    if (earliest <= 0)
                        break;
                    // Only the part of the step after the earliest hit is carried into the next
                    // pass. If multiplyFixed is a 16.16 product, a hit halfway (earliest 32768)
                    // turns remaining 65536 into 32768.
                    remaining = Level.multiplyFixed(remaining, 65536 - earliest);
                  }
                // settleBalls is repeated until it reports no further change.
                while (entityList.resolveCollisions())
                    ;
                if (focusItem.cachedLevel.isModeTwo())
                  {
                    for (int i = 0; i < entityList.chainCount; i++)
                        entityList.resolveBall(entityList.ballChain[i].leader);
                  }
              }
            catch (Throwable ex) {}
            bulletManager.update();
            currentMenu.resetMovers();
            dialog.computeTargets();
            entityList.updateState();
            soundManager.expireOld();
            achievements.checkExit();
            final int mode = gameMode;
            if (mode != 6)
              {
                if (focusItem.cachedLevel.isModeTwo())
                    cursorSprite.tick();
                dialog.computeTargets();
                if (focusItem.cachedLevel.isSingleMode() && mode == 2)
                  {
                    clockTime = LevelActor.elapsed(3);
                    // When the time limit is reached, blinking stops, pending 1 is cleared and the
                    // mode switches to 6. The return skips the rest of the frame.
                    if (clockTime >= timeLimit)
                      { dirty = false; clearActive(1); flushSound(6); return;}
                    // blink during the last ten seconds
                    if (timeLimit - clockTime <= 10000)
                        dirty = clockTime % 1000 > 500;
                  }
                // Once no entries remain while playing, a frozen list is resumed before
                // handleBack(true).
                if (entityList.chainCount == 0 && isPlayingState())
                  {
                    if (entityList.reverseMode) entityList.stopReverse();
                    handleBack(true);
                  }
                byte msgType = 4;
                int sY = camera.state;
                // Indicators 4 and 5 store their group in scoreBonuses[0] and scoreBonuses[1] as
                // index + 1, with 0 meaning none. Each is dropped when its group is no longer
                // filled or its step count passes the limit.
                if (hasEventFlag(msgType) || hasEventFlag(msgType+1))
                  for (int ii = 0; ii < entityList.groupLeaders.length; ii++)
                    {
                      int cb = backgroundSprite.countSteps(getFrameOffset(), backgroundSprite.tileCount - entityList.countEndNodes() + ii, false);
                      if (scoreBonuses[0] == ii + 1)
                        {
                          if (!entityList.isGroupFilled(ii + 1) || 0 <= cb)
                          {
                            clearActive(msgType);
                            scoreBonuses[0] = 0;
                          }
                        }
                      else
                        if (scoreBonuses[1] == ii + 1)
                          {
                            if (!entityList.isGroupFilled(ii + 1) || cb <= sY)
                            {
                              clearActive(msgType + 1);
                              scoreBonuses[1] = 0;
                            }
                          }
                    }
                int counter = 0;
                while (counter < entityList.groupLeaders.length)
                  {
                    if (entityList.groupLeaders[counter] != -1)
                      {
                        setSwitch(1, true);
                        int sY2 = backgroundSprite.countSteps(getFrameOffset(), backgroundSprite.tileCount - entityList.countEndNodes() + counter, false);
                        int dY2 = backgroundSprite.getMinStep(playerHeight(), backgroundSprite.tileCount - entityList.countEndNodes() + counter);
                        // The indicator row is kept at least camera.tileCount + 3.
                        dY2 = Math.max(camera.tileCount + 3, dY2 - (hudPanel.getHeightOf(23) >> 1) - hudPanel.tileYs[10]);
                        // A negative step count raises indicator 4. A count beyond camera.state
                        // raises indicator 5.
                        if (sY2 >= 0)
                          {
                            if (sY < sY2)
                            {
                              setEventFlag(5);
                              setButtonPosition(5, camera.state - hudPanel.getWidthOf(24) - hudPanel.tileXs[9], dY2);
                              scoreBonuses[1] = counter + 1;
                            }
                          }
                        else
                          {
                            setEventFlag(4);
                            setButtonPosition(4, camera.speed, dY2);
                            scoreBonuses[0] = counter + 1;
                          }
                      }
                    counter++;
                  }
              }
            return;
          }
        catch (Throwable ignored)
          {
            // Any throwable skips the rest of this frame's update.
            return;
          }
      }

    public final void run()
      {
        int frameCountInternal = 0;
        clear();
        lastMillis_b = System.currentTimeMillis();
        long lastMS = System.currentTimeMillis();
        while (running)
          {
            // -1 means no pending command. Index 0 toggles the frame-rate line. Index 2 toggles
            // both memory lines together. Any other index is a string code in events.
            if (selectedEntry != -1)
              {
                if (selectedEntry == 0)
                    this.textSlots[0] = this.textSlots[0] == null ? "N/A".toCharArray() : null;
                else
                  if (selectedEntry == 2)
                    {
                      final char[] text = this.textSlots[2] != null ? null : "N/A".toCharArray();
                      this.textSlots[1] = text;
                      this.textSlots[2] = text;
                    }
                  else
                    {
                      final String messageText = (String) events.elementAt(selectedEntry);
                      final int pageIndex = getState();
                      // These three codes act on any screen. Others depend on the current screen
                      // and activity.
                      if (messageText.equals("#3000"))
                        {
                          bannerChars = null;
                          isOnRow(-1);
                        }
                      else
                        if (messageText.equals("#6736"))
                          {
                            trialMode = false;
                            refreshMenu();
                            for (int i = 1; i < soundManager.spawnLevel.length; i++)
                                soundManager.setIndexValue(i, 2);
                            allUnlocked = true;
                            isOnRow(-1);
                            if (pageIndex == 6 && activityIndex == 6)
                                setGameState(6);
                          }
                        else
                          if (messageText.equals("#3939"))
                            {
                              for (int i = 0; i < 13; i++)
                                {
                                  setItemState(i, 1, true);
                                  setItemState(i, 2, true);
                                }
                              isOnRow(-1);
                              if (pageIndex == 6 && activityIndex == 8)
                                  setGameState(8);
                            }
                          else
                            switch (pageIndex)
                              {
                                case 6:
                                  if (activityIndex == 21)
                                    {
                                      for (int passCodeIndex = 0; passCodeIndex < passwordCodes.length; passCodeIndex++)
                                        if (messageText.equals(passwordCodes[passCodeIndex]))
                                          {
                                            // The matched code must have a decimal suffix after
                                            // its first five characters. The tens give the level
                                            // and the last digit minus one the second argument, so
                                            // suffix 23 gives copyAndFlip(2, 2).
                                            passCodeIndex = Integer.parseInt(messageText.substring("#1177".length()));
                                            soundManager.setIndexValue(passCodeIndex / 10, passCodeIndex % 10 - 1);
                                            break;
                                          }
                                    }
                                  else
                                    if (activityIndex == 6)
                                      {
                                        if (messageText.equals("#749761"))
                                          {
                                            int nextState;
                                            // Below 3 on counter A of slot 1, all items are
                                            // unlocked and state 33 follows. Otherwise state 32
                                            // follows.
                                            if (soundManager.getTreasureLevel(1) < 3)
                                              {
                                                soundManager.setCollected(0, true);
                                                for (int j = 0; j < cheatCodes.length; j++)
                                                  {
                                                    soundManager.setIndexValue(j + 1, 3);
                                                    soundManager.setCollected(j + 1, true);
                                                  }
                                                nextState = 33;
                                                isOnRow(-1);
                                              }
                                            else
                                              nextState = 32;
                                            setGameState(nextState);
                                          }
                                        else
                                          {
                                            for (int cheatCodeIndex = 0; cheatCodeIndex < cheatCodes.length; cheatCodeIndex++)
                                              {
                                                if (messageText.equals(cheatCodes[cheatCodeIndex]))
                                                  {
                                                    // Items start at 1, matching the j + 1 numbering
                                                    // above.
                                                    final int item = cheatCodeIndex + 1;
                                                    int nextState;
                                                    if (soundManager.getTreasureLevel(item) < 2)
                                                      {
                                                        soundManager.setIndexValue(item, 2);
                                                        soundManager.setCollected(item, true);
                                                        soundManager.nextRoll = item;
                                                        isOnRow(-1);
                                                        nextState = 31;
                                                      }
                                                    else
                                                      nextState = 32;
                                                    setGameState(nextState);
                                                    break;
                                                  }
                                              }
                                          }
                                      }
                                  break;
                                case 10:
                                  // Codes here apply only while playing or in mode 1, and all but
                                  // the first need a mode other than 1.
                                  final int gameState = gameMode;
                                  if (isPlayingState() || gameState == 1)
                                    {
                                      if (messageText.equals("#3993"))
                                        {
                                          if (focusItem.cachedLevel.isSingleMode())
                                            {
                                              // Remaining time is capped at 10000 by restarting
                                              // timer 3, which also starts the last-ten-seconds
                                              // blink.
                                              if (timeLimit > 10000)
                                                {
                                                  timeLimit = 10000;
                                                  LevelActor.resetTimer(3);
                                                }
                                              if (gameState == 1)
                                                flushSound(2);
                                            }
                                          else
                                            {
                                              bestTime = 0;
                                              entityList.removeAll();
                                              flushSound(5);
                                            }
                                        }
                                      else
                                        if (gameState != 1)
                                          {
                                            if (messageText.equals("#3737"))
                                              dialog.toggleFlag();
                                            else
                                              if (messageText.equals("#1771"))
                                                {
                                                  if (!entityList.resetQueued)
                                                    entityList.queueReset();
                                                }
                                              else
                                                if (messageText.equals("#7777"))
                                                  {
                                                    if (focusItem.cachedLevel.hasFlag(4))
                                                      {
                                                        final int cb = bulletManager.nextQueuedColor();
                                                        // -1 means no image height is available.
                                                        if (cb != -1)
                                                          { entityList.setLineHeight(cb); buildOptions(7); }
                                                      }
                                                  }
                                                else
                                                  if (messageText.equals("#3333"))
                                                    {
                                                      if (focusItem.cachedLevel.hasFlag(3))
                                                        {
                                                          entityList.startSlowMode();
                                                          soundManager.restartSlow();
                                                          buildOptions(1);
                                                        }
                                                    }
                                                  else
                                                    if (messageText.equals("#2222"))
                                                      {
                                                        if (focusItem.cachedLevel.hasFlag(1) && !focusItem.cachedLevel.isModeTwo())
                                                          {
                                                            entityList.startReverse();
                                                            buildOptions(4);
                                                          }
                                                      }
                                                    else
                                                      if (messageText.equals("#1111"))
                                                        {
                                                          if (focusItem.cachedLevel.hasFlag(1))
                                                            {
                                                              achievements.enter();
                                                              buildOptions(3);
                                                            }
                                                        }
                                                      else
                                                        if (messageText.equals("#1991"))
                                                          {
                                                            if (focusItem.cachedLevel.hasFlag(5))
                                                              {
                                                                for (int p = 0; p < effects.length; p++)
                                                                  effects[p].start();
                                                                buildOptions(5);
                                                              }
                                                          }
                                                        else
                                                          if (messageText.equals("#2992"))
                                                            {
                                                              if (focusItem.cachedLevel.hasFlag(4) && soundManager.isBusy())
                                                                {
                                                                  effects2.fire();
                                                                  buildOptions(6);
                                                                }
                                                            }
                                                          else
                                                            if (messageText.equals("#9133"))
                                                              {
                                                                inputLocked = !inputLocked;
                                                              }
                                                            else
                                                              if (messageText.equals("#7133"))
                                                                {
                                                                  // raises the score to the top of its current tier
                                                                  final int total = getStat(0) + scoreOffset;
                                                                  // Scores above 2499 are left unchanged. For example,
                                                                  // total 450 with offset 50 sets the score to 949,
                                                                  // making the total 999.
                                                                  if (total <= 99)
                                                                    setScore(0, 99 - scoreOffset);
                                                                  else
                                                                    if (total <= 999)
                                                                      setScore(0, 999 - scoreOffset);
                                                                    else
                                                                      if (total <= 2499)
                                                                        setScore(0, 2499 - scoreOffset);
                                                                }
                                                              else
                                                                if (messageText.equals("#7172"))
                                                                  {
                                                                    if (focusItem.cachedLevel.isSingleMode())
                                                                      timeLimit += 60000;
                                                                  }
                                                                else
                                                                  if (messageText.equals("#9111"))
                                                                    recordScore(1000, 1, 0, 0, 0, 0, false, 9);
                                                                  else
                                                                    if (messageText.equals("#9119"))
                                                                      handleBack(false);
                                                                    else
                                                                      if (messageText.equals("#8978"))
                                                                        cursorSprite.fillTiles();
                                          }
                                    }
                                  break;
                              }
                    }
                // Resetting here makes each command run once.
                selectedEntry = -1;
              }
            synchronized (lock)
              {
                // flags2 keeps this frame's 23 flag values as they were before the aging below.
                System.arraycopy(flags, 0, flags2, 0, 23);
                
                // states 3 and 7 are cleared, any other non-zero state gets bit 4
                for (int i = 0; i < 23; i++)
                    switch (flags[i])
                      {
                        case 3:
                        case 7:
                          flags[i] = 0;
                          break;
                        case 0:
                            break;
                        default:
                          flags[i] |= 4;
                      }
            }
            frameCountInternal++;
            processFrame(50);
            repaint();
            serviceRepaints();
            frameCount++;
            boolean intentTo;
            // rawData is the monitor for pausing. Load state 1 blocks this thread until another
            // thread notifies on rawData. Load state 3 takes the same steps without waiting and
            // returns to 0.
            synchronized (rawData)
              {
                if (loadState == 1)
                  {
                    markResourcesStale();
                    loadState = 2;
                    handleKeyInput();
                    try
                      { rawData.wait(); } catch (Exception ignored) {}
                    // The time since lastTime is recorded with LevelActor.addTimes. lastTime
                    // is then set to -1.
                    LevelActor.addTimes(lastTime, System.currentTimeMillis() - lastTime);
                    lastTime = -1;
                    resumeSounds();
                  }
                else
                    if (loadState == 3)
                      {
                        
                        markResourcesStale();
                        handleKeyInput();
                        LevelActor.addTimes(lastTime, System.currentTimeMillis() - lastTime);
                        lastTime = -1;
                        resumeSounds();
                        loadState = 0;
                      }
                // This is set on every frame, so each frame yields for at least 1 ms.
                intentTo = true;
              }
            for (;;)
              {
                final long nowTime = System.currentTimeMillis();
                // Frames are paced to 50 ms each. If 30 ms have passed since the last frame, the
                // thread sleeps 20 ms, then passes again and breaks.
                int timeToSleep = (int) (50 - (nowTime - lastMillis_b));
                if (intentTo)
                  {
                    // The first pass always sleeps at least 1 ms, even after an overrun. At 70 ms
                    // it sleeps 1 ms, then breaks with lastMillis_b reset to now, so the overrun
                    // is not carried into the next frame.
                    timeToSleep = Math.max(1, timeToSleep);
                    intentTo = false;
                  }
                if (timeToSleep <= 0)
                  {
                    lastMillis_b = nowTime;
                    final char[][] d = textSlots;
                    // The frame count is shown once per second if line 0 is enabled, and reset
                    // either way.
                    if (nowTime - lastMS > 1000)
                      {
                        if (d[0] != null)
                          d[0] = Integer.toString(frameCountInternal).toCharArray();
                        frameCountInternal = 0;
                        lastMS = nowTime;
                      }
                    if (d[2] != null)
                      {
                        d[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        d[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                      }
                    break;
                  }
                
                try
                  { Thread.sleep(timeToSleep); } catch (Exception ignored) {}
              }
          }
        stop();
        if (DemoApp.getInstance() != null)
          DemoApp.getInstance().notifyDestroyed();
      }

    public final void flushSound(int mode)
      {
        // gameMode is set for every value. Unlisted modes return without touching the command
        // text.
        gameMode = mode;
        switch (gameMode)
          {
            case 1:
              commandBuffer = null;
              commandText = idleCommandText;
              if (!focusItem.cachedLevel.isModeTwo())
                {
                  for (int i = 0; i < ballSprites.length; i++)
                      ballSprites[i].setup(2, entityList.startNodes[0], 0, 0, 0, 0, 0, BlockTables.maxHeight, entityList.endNodes[0], i);
                }
              return;
            case 2:
              break;
            case 3:
              {
                int ciTileLocation;
                // The path from cursorX along startDirection must reach an end node, or this walk
                // does not end.
                for (ciTileLocation = cursorX; !entityList.isEndNode(ciTileLocation); ciTileLocation = entityList.nextNode(ciTileLocation, startDirection, true, false))
                    ;
                effects2.reset();
                ballSprites[0].setup(1, ciTileLocation, startLane, startDirection, 0, 0, 0, BlockTables.initialY, cursorX, 0);
              }
              // falls through to case 5
            case 5:
              soundManager.setActive(false);
              if (focusItem.cachedLevel.isModeTwo())
                cursorSprite.hitTiles();
              for (int i = 0; i < effects.length; i++)
                  effects[i].reset();
              break;
            case 6:
              entityList.removeAll();
              bulletManager.resetAll();
              soundManager.setActive(false);
              achievements.exit();
              effects2.reset();
              for (int i = 0; i < effects.length; i++)
                  effects[i].reset();
              activeMask = 0;
              break;
            // Mode 7 returns early, so the command buffer and text keep their current values.
            case 7:
              if (focusItem.cachedLevel.isSingleMode())
                {
                  LevelActor.resumeTimer(3);
                  dirty = false;
                }
              entityList.resumeAll();
              bulletManager.resetAll();
              soundManager.setActive(false);
              achievements.exit();
              effects2.reset();
              bonusAwarded = true;
              return;
            case 8:
                actionLocked = true;
                LevelActor.resetTimer(10);
              break;
            default:
                return;
          }
        // Reached by modes 2, 3, 5, 6 and 8.
        commandBuffer = null;
        commandText = idleCommandText;
      }

	/**
	 * Handles an event code (the second argument) against the state being left. Cases that return
	 * early never reach setGameState, so the current state stays unless the case sets it itself.
	 */
	private void changeState(int oldState, int transparent) {
		int nextState;
		switch (transparent) {
		case 1:
			clearStateFlags(14);
			clearStateFlags(10);
			clearStateFlags(5);
			clearStateFlags(3);
			clearStateFlags(1);
			clearStateFlags(12);
			clearStateFlags(11);
			clearStateFlags(0);
			clearStateFlags(13);
			clearStateFlags(7);
			clearStateFlags(2);
			clearStateFlags(4);
			clearStateFlags(6);
			clearStateFlags(15);
			clearStateFlags(17);
			return;
		case 5:
			// Case 5 plays sound 0 and then falls into the shared handling of 2 to 4.
			stopSound(0);
			// fall through
		case 2:
		case 3:
		case 4:
			// Page 2 and its sound are released only when leaving states 9 to 13 or 18.
			if (oldState == 9 || oldState == 10 || oldState == 11 || oldState == 12 || oldState == 13
					|| oldState == 18) {
				BitmapFont.clearPage(2);
				stopAllSounds();
			}
			this.commandBuffer = null;
			this.commandText = null;
			clearStateFlags(6);
			clearStateFlags(17);
			stopSound(1);
			this.gameOverActor = null;
			nextState = 34;
			break;
		case 6:
			if (gameOverActor != null)
				gameOverActor = null;
			if (oldState == 7) {
				// Back from the map the stone is at its top again.
				this.scrollY = hudY;
				if (returnToAltState) {
					nextState = 25;
					returnToAltState = false;
				} else
					nextState = 6;

				// Leaving state 7 sets the state and closes the menu right away, bypassing the
				// shared setGameState at the end. The alternate return target is one-shot and is
				// cleared once used.
				setGameState(nextState);
				closeMenu();
				return;
			}
			if (oldState == 3) {
				playSound(0, 0);
				nextState = 29;
			} else if (oldState == 4) {
				nextState = 30;
				playSound(0, 0);
			} else if (oldState == 8)
				nextState = 6;
			else if (oldState == 2) {
				nextState = 6;
				playSound(0, 0);
			} else if (oldState == 1) {
				// If isDemoAvailable gives the same answer on each call, this resets the level
				// only when no demo is available.
				if (hasMultipleEntries() && BitmapFont.getLangIndex() == -1 && !hasMultipleEntries() || !hasMultipleEntries())
					resetLevel(0);
				if (hasMultipleEntries() && BitmapFont.getLangIndex() == -1) {
					nextState = 0;
				} else {
					nextState = 1;
				}
			} else if (oldState == 14) {
				nextState = 7;
				playSound(0, 0);
			} else if (oldState == 15)
				nextState = 1;
			else if (oldState == 16)
				nextState = endingIndex;
			else
				return;
			break;
		case 7:
			if (oldState == 3 || oldState == 4)
				playSound(0, 0);
			this.commandText = helpText;
			this.headerHeight = hudY;
			this.scrollY = hudY;
			this.brightness = focusIndex;
			this.screenPending = false;
			this.blastPower = 0;
			this.commandBuffer = backLabel2;
			buildMessage();
			closeMenu();
			return;
		case 8:
			nextState = 14;
			playSound(0, 0);
			break;
		case 9:
			if (oldState == 10 || oldState == 11 || oldState == 12 || oldState == 13 || oldState == 18) {
				if (oldState != 13 && oldState != 18)
					refreshSelection();
				// showExtra ends up false only when coming back from states 11 or 12.
				showExtra = (oldState != 11 && oldState != 12);
			} else
				return;
			nextState = 53;
			break;
		case 10:
			if (oldState == 18) {
				stopSound(1);
				queueEvent(1, -1);
				playSound(1, 0);
				flushSound(1);
				clear();
				return;
			}
			if (oldState == 9) {
				stopSound(1);
				queueEvent(1, -1);
				playSound(1, 0);
				// Pauses timers 0 to 12. Timer 3 keeps running in game mode 7 single mode, because
				// it feeds the countdown drawn in paint.
				for (int i = 0; i < 13; i++) {
					if (i != 3 || gameMode != 7 || !focusItem.cachedLevel.isSingleMode())
						LevelActor.pauseTimer(i);
				}
				commandBuffer = null;
				commandText = infoText;
			} else
				return;
			commandBuffer = null;
			commandText = infoText;
			return;
		case 11:
			stopSound(1);
			nextState = 27;
			break;
		case 12:
			nextState = 28;
			break;
		case 13:
			// Keeps the previous boss state before it is replaced, or -1 when there is no
			// background sprite.
			gridCols = (backgroundSprite != null ? bossSprite.state : -1);
			bossSprite = focusItem.loadLevelData(0);
			// The level number shown is one-based, so currentIndex 0 displays "1".
			char[][] bs = { Integer.toString(focusItem.currentIndex + 1).toCharArray() };
			hintLines = wrapLines(font2, BitmapFont.getGlyph(135 + bossSprite.maxSteps), getContentWidth(), bs);
			if (oldState != 9) {
				stopAllSounds();
				clearHelp();
				if (oldState == 6 || oldState == 7) {
					BitmapFont.clearPage(1);
					stopAllSounds();
				}
				clearStateFlags(8);
				clearStateFlags(17);
			}
			stopSound(0);
			// fall through
		case 18:
			commandBuffer = null;
			commandText = null;
			nextState = 35;
			break;
		case 14:
		case 15:
			clearStateFlags(0);
			clearStateFlags(13);
			clearStateFlags(6);
			clearStateFlags(17);
			stopSound(0);
			nextState = 34;
			break;
		case 16:
			nextState = 2;
			break;
		case 17:
			stopSound(1);
			// Both paths show the result, but only this one moves on to state 57.
			if (canPlayNext() && !autoAdvance) {
				setRecordName(personName, getOffset(true));
				setGameState(57);
				return;
			}
			setRecordName(personName, getOffset(true));
			return;
		default:
			return;
		}
		setGameState(nextState);
	}

	public final synchronized void paint(Graphics g) {
		// All drawing goes to this off-screen image, created once at canvas size. It is copied to
		// the screen in a single drawImage at the end.
		if (frameImage == null)
			frameImage = Image.createImage(getWidth(), getHeight());
		currentGraphics = g;
		// The stone's height is kept in scrollY; the drawing code reads it under two more names.
		headerHeight = gateTop = scrollY;
		Graphics cg = frameImage.getGraphics();
		int state = getState();
		switch (state) {
		case 1:
			cg.setColor(0xffffff);
			cg.fillRect(0, 0, screenWidth, screenHeight);
			if (gameOverActor != null)
				gameOverActor.drawImage(cg, screenWidth >> 1, screenHeight >> 1, 3);
			// -65536 means there is no timer bar. barHeight is screenHeight times 10, so for 320
			// it is 3200 and the bar sits at 3200*85/1000 = 272, which is 85% of the height.
			if (getProgress() != -65536) {
				int barHeight = screenHeight * 1000 / 100;
				drawTimerBar(cg, barHeight * 85 / 1000, barHeight);
			}
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 13:
		case 14:
		case 15:
		case 18: {
			paint2(cg);
			int h;
			// State 18 always shows the status text. It swaps in glyph 1 and suppresses the timer
			// bar, just as busy does.
			if (state == 18)
				h = 1;
			else
				h = 0;
			if (getProgress() != -65536 || h != 0 || busy) {
				// barPercent is also scaled by 10. For 300 this gives 3000, which puts y at 255.
				int barHeight = barPercent * 1000 / 100;
				int y = barHeight * 85 / 1000;
				if (state == 18 || state == 13)
					y += lineSpacing;
				char[][] b0;
				if (h != 0 || busy)
					b0 = buildLines(BitmapFont.getGlyph(1), null);
				else
					b0 = buildLines(BitmapFont.getGlyph(0), null);
				cg.setColor(0);
				// Moves the start up by lineOffset so the block of lines sits above y.
				int n = y - rowY(b0.length);
				for (int a0 = 0; a0 < b0.length; a0++) {
					font2.drawChars(cg, b0[a0], 0, b0[a0].length, screenWidth >> 1, n, 17);
					n += font2.getBaseWidth();
				}

				if (h == 0 && !busy)
					drawTimerBar(cg, y, barHeight);
				cg.setColor(0);
			}
			if (state == 13 || h != 0) {
				int n = font2.getBaseWidth() + 3;
				int y = headerHeight + bannerText + 9 + 3;
				BitmapFont fnt = font2;
				char[] vc;
				for (int a0 = 0; a0 < hintLines.length; a0++) {
					vc = hintLines[a0];
					fnt.drawChars(cg, vc, 0, vc.length, screenWidth >> 1, y, 17);
					y += n;
				}
			}
			break;
		}
		case 6:
		case 8:
		case 9:
		case 11:
		case 12:
		case 16:
			paint2(cg);
			break;
		case 7:
			drawBackground(cg);
			stone.drawTileAt(cg, 3, centerOffsetX, brightness - stone.tileYs[3], false);
			if (headerHeight == cursorCol && !screenPending) {
				char[] vc = BitmapFont.getGlyph(65701);
				font2.drawChars(cg, vc, 0, vc.length, screenWidth >> 1, timeLeft, 17);
				font2.drawChars(cg, colorLabels[0], 0, colorLabels[0].length, screenWidth >> 1, angle, 17);
				if (0 == 0) {
					int sx = columnX + columnGap;
					// Shows 5 numbers from a ring of 30, starting two before the selection. For
					// blastPower 0 it shows 29, 30, 1, 2, 3. (n+31)%30 steps forward by one
					// with wraparound.
					int n = (blastPower - 2 + 30) % 30;
					BitmapFont fnt;
					for (int m = 0; m < 5; m++) {
						// n is never negative, so only the entry for number 1 uses font2.
						fnt = n <= 0 ? font2 : scoreFont;
						vc = Integer.toString(n + 1).toCharArray();
						fnt.drawChars(cg, vc, 0, vc.length, sx, hudCenterX, 17);
						n = (n + 31) % 30;
						sx += cellWidth + cellGap;
					}
					stone.drawTileAt(cg, 5, bottomEdgeY - stone.tileXs[5], gaugeY - stone.tileYs[5], false);
				} else {
					vc = BitmapFont.getGlyph(65703);
					font2.drawChars(cg, vc, 0, vc.length, screenWidth >> 1, hudCenterX, 17);
				}
			}
			drawTitleBar(cg, commandBuffer, commandText);
			break;
		case 10:
			switch (gameMode) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8: {
				int recomLen = getFrameOffset();
				int n = playerHeight();
				int a = gameMode;
				cg.setColor(0);
				cg.fillRect(0, 0, screenWidth, screenHeight);
				int ts = backgroundSprite.tileCount;
				// Limits drawing to the play field until the clip is reset after the HUD.
				cg.setClip(camera.speed, 0, camera.state, screenHeight + 0);
				// Background layers ts, ts+1 and ts+2 are drawn between entity and ball passes 1
				// and 2. This order is the depth order, so moving a call changes what covers what.
				backgroundSprite.drawTileAt(cg, ts, recomLen, n, false);
				// An exception here abandons the rest of the play-field drawing for this frame.
				// The title bar below is still drawn.
				try {
					for (int i = 0; i < effects.length; i++) {
						effects[i].paint(cg);
					}

					if (focusItem.cachedLevel.isModeTwo())
						cursorSprite.drawTiles(cg);

					// draw pieces
					if (a != 1) {
						entityList.paint(cg, 1);
					}
					effects2.paint(cg, 1);
					if (a == 3) {
						ballSprites[0].drawBalls(cg, 1, false);
					}
					backgroundSprite.drawTileAt(cg, ts + 1, recomLen, n, false);
					if (a != 1) {
						entityList.paint(cg, 2);
					}
					effects2.paint(cg, 2);
					if (a == 3) {
						ballSprites[0].drawBalls(cg, 2, false);
					}
					if (a == 1) {
						for (int i = 0; i < ballSprites.length; i++) {
							ballSprites[i].drawBalls(cg, 1, true);
						}
					}
					backgroundSprite.drawTileAt(cg, ts + 2, recomLen, n, false);
					if (a == 2 || a == 7) {
						if (entityList.isGroupFilled(1)) {
							cursorLayer.drawCurrent(cg,
									backgroundSprite.countSteps(recomLen, backgroundSprite.tileCount - entityList.countEndNodes(), false) - (cursorSprite2.maxSteps >> 1),
									backgroundSprite.getMinStep(n, backgroundSprite.tileCount - entityList.countEndNodes()) - (cursorSprite2.speed >> 1));
						}
						if (entityList.isGroupFilled(2)) {
							cursorLayer.drawCurrent(cg,
									backgroundSprite.countSteps(recomLen, backgroundSprite.tileCount - 1, false) - (cursorSprite2.maxSteps >> 1),
									backgroundSprite.getMinStep(n, backgroundSprite.tileCount - 1) - (cursorSprite2.speed >> 1));
						}
					}

					headerSprite.drawBranches(cg);

					currentMenu.drawEntities(cg);
					soundManager.drawEntities(cg);
					achievements.paint(cg);
					dialog.paint(cg);
					if (isPlayingState())
						bulletManager.drawEntities(cg);
					soundManager.paintSlowPhase(cg);

					if (canStartDemo() && hasPendingActions()) {
						for (int i = 0; i < 4; i++) {
							if (isFlagB(i))
								hudPanel.drawTileAt(cg, 16 + i, blinkPositions[i][0], blinkPositions[i][1], false);
						}
					}
					if (gameMode == 2 && hasAnimations() && !alternateMode) {
						if (hasEventFlag(0))
							hudPanel.drawTileAt(cg, 11, cellPool[0][0], cellPool[0][1], false);
						final int w = getFrameOffset();
						// Icons 6 and 7 are shifted right by the play height. Icons 1 to 5 use
						// their stored positions as they are.
						for (int i = 1; i < 8; i++)
							if (hasEventFlag(i))
								hudPanel.drawTileAt(cg, 19 + i, cellPool[i][0] + (i < 6 ? 0 : w), cellPool[i][1], false);
					}

					// floating score labels
					int labelX = getFrameOffset();
					BitmapFont fnt = sharedFont;
					int lineHeight = fnt.getBaseWidth() + 2;
					// There are 40 floating label slots, and a negative key state marks a slot as
					// free.
					for (int a0 = 0; a0 < 40; a0++) {
						if (cellPoolFlags2[a0] < 0)
							continue;
						int y = cellPool2[a0][1];
						for (int b0 = 0; b0 < labelText2[a0].length; b0++) {
							char[] vc = labelText2[a0][b0];
							fnt.drawChars(cg, vc, 0, vc.length, cellPool2[a0][0] + labelX, y, 3);
							y += lineHeight;
						}
					}
					if (gameMode == 2 && messageLines != null) {
						int msgX = getFrameOffset();
						BitmapFont msgFont = sharedFont;
						int step = msgFont.getBaseWidth() + 2;
						int h = jumpTime;
						for (int i = 0; i < messageLines.length; i++) {
							char[] vc = messageLines[i];
							msgFont.drawChars(cg, vc, 0, vc.length, camera.getCenterY() + msgX, h, 3);
							h += step;
						}
					}

					cg.drawImage(backBuffer, camera.speed, 0, 0);

					String s = formatLabel(getOffset(false), BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.');
					smallFont.drawChars(cg, s.toCharArray(), 0, s.length(), centerLineX, healthBonus, 17);

					if (focusItem.cachedLevel.isSingleMode()) {
						long ng;
						if (gameMode == 1)
							ng = 0;
						else
							ng = LevelActor.elapsed(3);
						BitmapFont timeFont = !timeAlert ? smallFont : altFont;
						final long mspmin = 60000;

						// cameraTargetY is the time limit in ms. Adding 1000 rounds the display
						// up: a limit of 120000 with 30500 elapsed shows 1:30. Past the limit it
						// shows 0, and in mode 1 the full limit is shown.
						ng = ng > cameraTargetY ? 0 : cameraTargetY - ng + 1000;
						int minute = (int) (ng / mspmin);
						int second = (int) ((ng % mspmin) / 1000);
						int minLen;
						char[][] b0 = new char[2][];
						if (minute <= 0) {
							b0[0] = Integer.toString(minute).toCharArray();
							minLen = 2;
						} else {
							b0[0] = formatNumber(minute);
							minLen = 3;
						}
						b0[1] = formatNumber(second);
						labelLines = null;
						labelLines = wrapLines(timeFont, BitmapFont.getGlyph(131242), getStageHeight(), b0);
						// Right-aligns the first minLen characters, 2 or 3 depending on the minute
						// digits, so that they end at enemyCount.
						int tx = enemyCount - timeFont.measureChars(labelLines[0], 0, minLen);
						timeFont.drawChars(cg, labelLines[0], 0, labelLines[0].length, tx, healthBonus, 20);
						if (timeAlert)
							hudPanel.drawTileAt(cg, 20, cellPool[1][0], cellPool[1][1], false);
					} else {
						s = formatLabel(cameraScale, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.');
						smallFont.drawChars(cg, s.toCharArray(), 0, s.length(), bottomLineY, healthBonus, 17);
					}

					if (bottomBarHeight > 0) {
						cg.drawImage(backBuffer2, camera.speed, dangerY, 0);
					}

					if (dirty) {
						BitmapFont bonusFont = smallFont;
						char[] vc = Integer.toString(baseBonus + getStat(0)).toCharArray();
						int w = bonusFont.measureChars(vc, 0, vc.length) + 8;
						cg.setColor(0x800080);
						int h = bannerY + 4;
						cg.fillRect(4, h, w, bonusFont.getBaseWidth() + 8);
						bonusFont.drawChars(cg, vc, 0, vc.length, 8, h + 4, 20);
					}

					cg.setClip(0, 0, screenWidth, screenHeight + 0);
				} catch (Exception e) {
				}
				drawTitleBar(cg, commandBuffer, commandText);
				break;
			}
			default:
				break;
			}
			break;
		case 17:
			if (canPlayNext() && !autoAdvance) {
				paint2(cg);
			}
			break;
		default:
			break;
		}
		// The overlay block is drawn when line 0 or line 2 is set and its font exists.
		if ((textSlots[0] != null || textSlots[2] != null) && confirmActor != null) {
			int y = 0;
			cg.setClip(0, 0, screenWidth, screenHeight);
			int n = confirmActor.getBaseWidth() + 1;
			for (int k = 0; k < 3; k++) {
				char[] vc = textSlots[k];
				if (vc != null) {
					int maxWidth = confirmActor.measureChars(vc, 0, vc.length);
					cg.setColor(0xff00ff);
					cg.fillRect(0, y, maxWidth, n);
					cg.setColor(0);
					confirmActor.drawChars(cg, vc, 0, vc.length, 0, y, 20);
				}
				y += n;
			}
		}
		// Anchor 20 is TOP|LEFT, so the frame covers the canvas from the origin.
		currentGraphics.drawImage(frameImage, 0, 0, 20);
	}

	/**
	 * Score is (baseVal + extra) * weaponVal, tripled per effect level. For example, 100, 20, 2
	 * and effect 1 give 240 * 3 = 720. Page totals get only baseVal, and only for pages 0 to 7.
	 */
	public final void recordScore(int baseVal, int weaponVal, int extra, int effect, int cx, int cy, boolean addFlag, int pageIdx) {
		int v = (baseVal + extra) * weaponVal;
		if (effect > 0) {
			v *= 3 * effect;
		}
		if (pageIdx < 8) {
			pageTotals[pageIdx] += baseVal;
		}

		addStat(7, v);
		if (0 == 0) {
			// Caps the running total at 9999999.
			multiplier = Math.min(multiplier + v, 9999999);
		} else {
			ammo += v;
		}

		if (addFlag) {
			// Positions arrive in 16.16 fixed point, so shifting right by 16 gives whole pixels.
			int x = cx >> 16;
			int y = cy >> 16;
			int a0;
			// first free label slot
			for (a0 = 0; cellPoolFlags2[a0] >= 0; a0++)
				;
			BitmapFont fnt = sharedFont;
			char[][] b1;
			char[] vc;
			if (weaponVal > 1) {
				b1 = new char[2][];
				b1[0] = formatLabel(v, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.')
						.toCharArray();
				b1[1] = Integer.toString(weaponVal).toCharArray();
				vc = BitmapFont.getGlyph(131243);
			} else {
				b1 = null;
				vc = formatLabel(v, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.').toCharArray();
			}
			labelText2[a0] = wrapLines(fnt, vc, getStageHeight(), b1);
			// Total label height is lines times (baseWidth + 2), minus the trailing gap.
			int n = (fnt.getBaseWidth() + 2) * labelText2[a0].length - 2;
			int maxWidth = 0;
			for (int i = 0; i < labelText2[a0].length; i++) {
				maxWidth = Math.max(fnt.measureChars(labelText2[a0][i], 0, labelText2[a0][i].length), maxWidth);
			}
			int h = maxWidth >> 1;
			// Keeps the whole label horizontally between 0 and getStageHeight(), and below
			// camera.tileCount by half its height.
			cellPool2[a0][0] = Math.min(Math.max(x, h), getStageHeight() - h);
			cellPool2[a0][1] = Math.max(y, camera.tileCount + (n >> 1));
			// Zero claims the slot, so the next label and the paint loop treat it as in use.
			cellPoolFlags2[a0] = 0;
		}
	}

	/**
	 * Forms 15 and 56 get four entries sending commands 16 to 19, and form 15 also gets a fifth
	 * sending command 20. Codes 16 to 19 build a single-text form from their title and text
	 * glyphs.
	 */
	public final BitmapFont pickFont(int x, int y) {
		int textGlyph;
		int titleGlyph;
		switch (x) {
		case 15:
		case 56:
			createDialog(x, 1, BitmapFont.getGlyph(14), creditsText, -2, helpText, y);
			char[][] vc = null;
			queueMessage(x, 0, BitmapFont.getGlyph(61), vc, 16);
			queueMessage(x, 1, BitmapFont.getGlyph(60), vc, 17);
			queueMessage(x, 2, BitmapFont.getGlyph(62), vc, 18);
			queueMessage(x, 3, BitmapFont.getGlyph(63), vc, 19);
			if (x == 15)
				queueMessage(x, 4, BitmapFont.getGlyph(65687), vc, 20);
			return takeResult();
		case 16:
			textGlyph = 64;
			titleGlyph = 61;
			break;
		case 17:
			return makeLabelFont(x, 256, 60, 66, new char[][] { infoText }, y);
		case 18:
			titleGlyph = 62;
			textGlyph = 67;
			break;
		case 19:
			textGlyph = 68;
			titleGlyph = 63;
			break;
		default:
			return null;
		}
		return makeLabelFont(x, 256, titleGlyph, textGlyph, null, y);
	}

	public final BitmapFont makeLabelFont(int x, int y, int label, int textGlyph, char[][] bigVc, int focusIndex) {
		// A new form is built only when x differs from the focused one. Otherwise the current
		// screen is reused and only its primary name is switched according to canAct().
		if (focusIndex != x) {
			createDialog(x, y, BitmapFont.getGlyph(label), creditChars, -2, helpText, focusIndex);
			queueMessage(x, 0, BitmapFont.getGlyph(textGlyph), bigVc, -1);
			return takeResult();
		}
		BitmapFont fnt = currentScreen;
		if (!isSlotFull())
			fnt.setPrimaryName(creditChars, -2);
		else
			fnt.setPrimaryName(null, -3);
		return fnt;
	}

	/**
	 * In the listed states, the accepted command codes are used directly as the next state. State
	 * 9 accepts only 16 to 19, and other states ignore commands.
	 */
	public final void routeCommand(BitmapFont font, int cmd) {
		int state = getState();
		switch (state) {
		case 1:
		case 15:
		case 14:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 17:
		case 13:
		case 18:
			if (cmd == 17 || cmd == 16 || cmd == 18 || cmd == 19 || cmd == 20 || cmd == 13 || cmd == 14) {
				setGameState(cmd);
			} else if ((cmd == 41 || cmd == 42 || cmd == 43 || cmd == 48 || cmd == 58 || cmd == 59)) {
				setGameState(cmd);
			}
			break;
		case 9:
			if ((cmd != 17 && cmd != 16 && cmd != 18 && cmd != 19)) {
				break;
			}
			setGameState(cmd);
			break;
		default:
			break;
		}
		return;
	}

	private final void drawTimerBar(Graphics g, int topY, int available)
	{
		int sc = this.getProgress();
		// barWidth is 70% of the reference width: 240 becomes 2400, then 168000, then 168.
		// barHeight is 0.4% of available, so 1000 gives 4.
		int widthRef = getTimerMode() != 1 ? this.getContentWidth() : this.screenWidth, barWidth = (widthRef * 1000 / 100) * 70 / 1000;
		int barHeight = available * 4 / 1000;
		int x = (this.screenWidth - barWidth) >> 1;
        g.setColor(0);
        g.drawRect(x, topY + 1, barWidth, barHeight);
        g.setColor(11206665);
        // sc scales the inner width as a 16.16 fixed-point factor. The fill sits 2 pixels inside
        // the outline.
        g.fillRect(x + 2, topY + 3, Level.multiplyFixed((barWidth - 3) << 16, sc) >> 16, barHeight - 3);
	}
	
	public static void drawTiledRegion(Graphics g, LevelActor level, int index, int x, int y, int w, int h)
	{
		int tw = level.getWidthOf(index), th = level.getHeightOf(index);
		
		// A zero tile size would cause a division by zero below.
		if (tw == 0 || th == 0)
			return;
		
		// For w=50 and tw=16 there are 4 columns, and the last one is 2 pixels wide.
		int cols = w / tw, rows = h / th, cx, cy, rw, rh;
		// the last column and row may be cut to fit the region
		boolean b1 = w % tw != 0, b2 = h % th != 0;
		
		if (b1)
			++cols;
		if (b2)
			++rows;
		cx = x;
		rw = tw;
		rh = th;
		
		for (int c = 0; c < cols; ++c, cx += tw)
		{
			cy = y;
			
			for (int r = 0; r < rows; ++r, cy += th)
			{
				if (b1)
					rw = Math.min(tw, x + w - cx);
				if (b2)
					rh = Math.min(th, y + h - cy);
				level.drawTile(g, index, cx, cy, rw, rh, false);
			}
		}
	}
	
	public static int drawLinesAligned(Graphics g, char[][] lines, int begin, int end, BitmapFont font,
			int x, int y, int spacing, int alignment)
	{
		// Only end is clamped; begin is not checked.
		if (end > lines.length)
			end = lines.length;
		// The masks keep the vertical Graphics bits (TOP, VCENTER, BOTTOM) and the horizontal ones
		// (HCENTER, LEFT, RIGHT). total leaves out the gap after the last line: 3 lines of height
		// 12 with spacing 3 give 42.
		int vertAlign = alignment & 0x32, lineHeight = font.getBaseWidth() + spacing,
				horiAlign = alignment & 0xd;
		int total = (end - begin) * lineHeight - spacing;
        
        if (vertAlign != 32)
        {
			if (vertAlign == 2)
				y -= total >> 1;
        }
        else
        	y -= total;
        
        for ( ; begin < end; y += lineHeight, ++begin)
			font.drawChars(g, lines[begin], 0, lines[begin].length, x, y, horiAlign | Graphics.TOP);
        // With no lines the result is -spacing.
        return total;
	}
	
	public final void updateClock()
	{
		this.levelNumber = this.bottomPanel.focusItem.findLevel(0) - 1;
		
		if (this.stageAnim != null)
		{
			// stageTile is refreshed only while stageAnim exists, and it is set to the current tick
			// plus tileCount - 1.
			this.stageTile = (this.cursor.tileCount - 1) + this.levelNumber;
			this.stageAnim.selectByName((String) null);
		}
	}

	public final void resetGameData()
	{
		// The defaults are added in falling order, so each one lands one place below the one
		// before.
		this.scoreNames = new char[10][];
		this.setLevelData(new int[10]);
		drawChars("ACE".toCharArray(), 1000000);
		drawChars("BLAZE".toCharArray(), 950000);
		drawChars("COMET".toCharArray(), 900000);
		drawChars("DASH".toCharArray(), 850000);
		drawChars("EMBER".toCharArray(), 800000);
		drawChars("FLINT".toCharArray(), 780000);
		drawChars("GLOW".toCharArray(), 700000);
		drawChars("HAWK".toCharArray(), 650000);
		drawChars("IVY".toCharArray(), 600000);
		drawChars("JINX".toCharArray(), 550000);
		this.personName = new char[0];
		this.soundManager.resetCollected();
		
		for (int i = 0; i < 13; ++i)
			this.setItemState(i, 2, false);

		this.clearAll();
		this.addScore(-1, -1);
		this.handlerLevel = -1;
	}
	
	public final boolean hasFlaggedTile(int[] tiles)
	{
		for (int i = 0; i < tiles.length; ++i)
		{
			int index = tiles[i];
			
			// A tile counts when bit 1 or bit 4 is set, except when the value is exactly 7.
			if (!(this.flags2[index] != 0x7 && ((this.flags2[index] & 4) != 0 || (this.flags2[index] & 1) != 0)))
			{
				continue;
			}
			return true;
		}

		// Callers must pass at least one tile, because tiles[0] is read after the loop.
		switch (tiles[0])
		{
			default:
				return false;
		}
	}
	
	private int drawCenteredText(Graphics g, BitmapFont menu, int y)
	{
		char[][] seg = menu.getAltSegments();
        if (seg != null)
        {
        	// The block is centred in bufferY, with 3 taken off for the gap after the last line.
        	y += ((this.bufferY - ((this.lineSpacing * seg.length) - 3)) >> 1);
        	
            for (int i = 0; i < seg.length; ++i)
            {
                this.font2.drawChars(g, seg[i], 0, seg[i].length, this.screenWidth >> 1, y,
                		Graphics.HCENTER | Graphics.TOP);
                y += this.lineSpacing;
            }
		}
        return y;
	}
	
	public final void paint2(Graphics g)
	{
		int j;
		g.setColor(16173933);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);
        BitmapFont menu = this.currentScreen;
        // The clip is reset to the full screen so that the background is not cut by a clip left
        // from before.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        j = menu.getModeBits();
        int drawMode = menu.getMode();
        
        if (!Level.hasFlag(65536, drawMode))
        	this.drawBackground(g);
        
		int y = this.headerHeight + this.bufferX;
		
		switch (j)
		{
		case 1:
		case 4:
		case 8:
		case 128:
		case 1024:
		{
			g.setColor(0);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
			this.drawCenteredText(g, menu, y);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			
			if (Level.hasFlag(131072, drawMode))
			{
				int yy = this.headerHeight + this.bannerText + 9 + 3;
				char[][] heading = menu.getSegments();
				if (heading != null)
		        {
		            for (int i = 0; i < heading.length; i++)
		            {	
		                this.font2.drawChars(g, heading[i], 0, heading[i].length, this.screenWidth >> 1, yy,
		                		Graphics.HCENTER | Graphics.TOP);
		                yy += this.lineSpacing;
		            }
		        }
			}
			
			int startY = this.contentTop;
			
			if (menu.getPages() != null)
			{
				int areaHeight = this.contentHeight;
				int startX = this.screenWidth2;
				int clipWidth = this.getContentWidth();
				int endX = menu.getTotalCount();
				// Adding 3 back covers the gap that the last row does not need: areaHeight 117 and
				// charWidth 15 give 8 rows. The field is public and static, so its value outlives
				// this frame.
				visibleRowCount = (areaHeight + 3) / this.lineSpacing;
				int visibleTopY = this.centerHalf + this.rowY(visibleRowCount) + this.contentX;
				
				// One row is dropped when a full view would spill past the area.
				if (endX >= visibleRowCount && visibleTopY > areaHeight)
				{
					--visibleRowCount;
					visibleTopY -= this.lineSpacing;
					this.setAnimRange(visibleRowCount, endX);
				}
				
				int iTmp = 0;
				menu.setExtra(visibleRowCount);
				int fullHeight = this.centerHalf + this.rowY(endX) + this.contentX;
				
				// When every row fits, the view shrinks to the list's own height.
				if (endX <= visibleRowCount && (endX != visibleRowCount || fullHeight <= areaHeight))
				{
					visibleTopY = fullHeight;
					visibleRowCount = endX;
				}
				else if (areaHeight - visibleTopY < this.arrowPitch)
				{
					// leave room for the scroll arrows
					iTmp = this.arrowPitch > this.lineSpacing ? 2 : 1;
					endX += iTmp;
					this.setAnimRange(visibleRowCount, endX);
					visibleRowCount -= iTmp;
					visibleTopY -= this.lineSpacing * iTmp;
				}
				
				int listMode = menu.getModeBits();
				char[][][] pages = menu.getPages();
				int top = startY + ((areaHeight - visibleTopY) >> 1);
				int clipHeight = Math.min(visibleTopY, this.barPercent - top);
				int localDy = top + this.centerHalf;
				g.setClip(0, top, startX + clipWidth, clipHeight);
				boolean showUp = false;
				boolean showDown = false;
				
				if (listMode != 128 && listMode != 1024)
				{
					if (endX > visibleRowCount)
					{
						showUp = true;
						showDown = true;
						int cursorIndex = menu.getCursor();
						
						// keep the cursor row near the middle of the list
						if (this.centerHalf + this.lineSpacing * cursorIndex > visibleTopY >> 1)
						{
							int shift = cursorIndex - (visibleRowCount >> 1);
							Math.min(shift, endX - visibleRowCount);
							int byCursor = shift * this.lineSpacing;
							// Scrolling stops once the last row reaches the bottom, less the rows
							// kept for the arrows.
							int maxShift = (endX - visibleRowCount - iTmp) * this.lineSpacing;
							if (byCursor < maxShift)
								maxShift = byCursor;
							localDy -= maxShift;
						}
					}
				}
				else
				{
					this.getFrameX();
					this.getFrameY();
					// Each spriteFrames entry is 7 shorts long; the scroll offset is field 0 times
					// field 3.
					int frame = this.scrollDepth * 7;
					localDy -= this.spriteFrames[frame + 0] * this.spriteFrames[frame + 3];
					showUp = !this.isSlotEmpty();
					showDown = !this.isSlotFull();
				}
				
				int centerX = startX + (clipWidth >> 1);
				int maxWidth = 0;
				
				// When headerHeight equals hudY, drawing stops at the first page whose bottom
				// would pass the clip.
				for (int i = 0; i < pages.length && (this.headerHeight != this.hudY || localDy + this.bottomLimit <= top + clipHeight);
						localDy += pages[i].length * this.lineSpacing, ++i)
				{
					boolean selected = menu.getPage() == i && (listMode == 1 || listMode == 4 || listMode == 8);
					
					if (listMode == 128)
						selected = i == this.handlerLevel - 1;
					
					if (listMode != 1024 && selected)
					{
						for (int pl = 0; pl < pages[i].length; ++pl)
							maxWidth = Math.max(maxWidth, this.font2.measureChars(pages[i][pl],
									0, pages[i][pl].length));
						
						int boxWidth;
						// The highlight is narrowed so that it and both arrow margins fit in
						// clipWidth.
						if (this.arrowX + maxWidth + this.arrowY <= clipWidth)
							boxWidth = maxWidth;
						else
							boxWidth = clipWidth - this.arrowX - this.arrowY;
						
						int bottomLoc = centerX - (boxWidth >> 1);
						int middle = this.rowY(pages[i].length) - this.position;
						LevelActor bc = this.frameMap;
						int pr = localDy - this.centerHalf;
						int topPart = this.highlightLeft;
						int bottomPart = this.anchorX;
						
						// The box is drawn as top, middle and bottom strips, and a strip is
						// skipped when its height is zero.
						if (topPart > 0)
						{
							drawBar(g, bc, 0, 6, 3, bottomLoc, pr, boxWidth, topPart);
							pr += topPart;
						}
						if (middle > 0)
						{
							drawBar(g, bc, 2, 8, 5, bottomLoc, pr, boxWidth, middle);
							pr += middle;
						}
						if (bottomPart > 0)
							drawBar(g, bc, 1, 7, 4, bottomLoc, pr, boxWidth, bottomPart);
					}
					
					g.setColor(0);
					int l = localDy;
					
					for (int start = 0; start < pages[i].length; ++start)
					{
						this.font2.drawChars(g, pages[i][start], 0, pages[i][start].length,
								centerX, l, Graphics.HCENTER | Graphics.TOP);
						l += this.lineSpacing;
					}
				}
				
				g.setColor(0);
				g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
	            this.drawScrollArrows(g, centerX - (this.blinkTimer >> 1), top,
	            		visibleTopY, showUp, showDown);
	            g.setClip(0, 0, this.screenWidth, this.screenHeight);
			}
            
			if (Level.hasFlag(16384, drawMode))
			{
				g.setColor(0);
				y = startY + (this.contentHeight + 3);
				// Of 273, drawLinesAligned uses only the TOP and HCENTER bits.
				drawLinesAligned(g, this.dialogLines, 0, this.dialogLines.length, this.font2, this.screenWidth >> 1, y, 3, 273);
			}
			
			break;
		}
		case 2:
		case 256:
		{
			g.setColor(0);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
            this.drawCenteredText(g, menu, y);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            
            int startY = this.contentTop;
			int areaHeight = this.contentHeight;
			boolean showUp = !this.isSlotEmpty();
			boolean showDown = !this.isSlotFull();
			int startX = this.screenWidth2;
			int menuHeight = this.getContentWidth();
			int rows = this.getFrameY();
			int endX = menu.getPages()[0].length;
			int visibleTopY = this.rowY(rows);
			
			// Rows are given up for the arrows only when the list is longer than the view and the
			// spare height is below arrowPitch.
			if (endX > rows && areaHeight - visibleTopY < this.arrowPitch)
			{
				int iTmp = this.arrowPitch > this.lineSpacing ? 2 : 1;
				endX += iTmp;
				
				this.setAnimRange(rows, endX);
				rows -= iTmp;
			}
			
			int opw = startX + (menuHeight >> 1);
			int shown = Math.min(endX, rows);
			int shownHeight = this.rowY(shown);
			int iFrom = this.getFrameX();
			startY = startY + ((areaHeight - shownHeight) >> 1);
			g.setClip(startX, startY, menuHeight, Math.min(shownHeight, this.barPercent - startY));
			
			drawLinesAligned(g, menu.getPages()[0], iFrom, iFrom + shown, this.font2, opw, startY, 3, Graphics.HCENTER | Graphics.TOP);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
            this.drawScrollArrows(g, opw - (this.blinkTimer >> 1),
            		startY, shownHeight, showUp, showDown);
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		}
		case 16:
		case 32:
		{
			BitmapFont image;
			int color;
			
			if (j == 32)
			{
				image = this.licensorImage;
				color = 0;
			}
			else
			{
				color = 16374651;
				image = null;
			}
			g.setColor(color);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			image.drawImage(g, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			
			if (this.chInput)
				this.drawHeader(g, menu);
			break;
		}
		case 64:
			g.setColor(0);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			this.splashImage.drawImage(g, this.screenWidth >> 1, this.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			
			if (this.chInput)
				this.drawHeader(g, menu);
			break;
		case 512:
			g.setColor(0);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
			this.drawCenteredText(g, menu, y);
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			break;
		default:
			break;
		}
		
		drawTitleBar(g, this.commandBuffer, this.commandText);
	}
	
	/**
	 * Inserts the score before the first lower one, shifts the later entries down and drops the
	 * last. Equal scores go after existing ones. Returns the 1-based rank, or -1 when no entry is
	 * beaten. With 900, 800, 700, a score of 800 gets rank 3.
	 */
	public final int drawChars(char[] name, int score)
	{
		int j;
		for (j = 0; j < this.levelData.length; ++j)
		{
			if (score <= this.levelData[j])
				continue;
			System.arraycopy(this.scoreNames, j, this.scoreNames, j + 1, this.scoreNames.length - j - 1);
			System.arraycopy(this.levelData, j, this.levelData, j + 1, this.levelData.length - j - 1);
			this.scoreNames[j] = name;
			this.levelData[j] = score;
			return j + 1;
		}
		return -1;
	}
	
	/**
	 * Changes the table only when score is at least the stored best (health). handlerLevel holds
	 * the current 1-based rank, or -1 when there is no entry.
	 */
	public final void setRecordName(char[] name, int score)
	{
		if (this.canPlayNext())
		{
			this.lastScore = score;
			return;
		}
		
		// An empty or null name is stored as "DEFAULT".
		if (name == null || name.length == 0)
			name = "DEFAULT".toCharArray();
		
		int best = this.health;
		
		if (best > score)
			return;
		
		int rank = this.handlerLevel;
		int j;
		
		if (best == score)
		{
			j = rank;
			this.lastRank = j;
		}
		else if (rank == -1)
		{
			j = this.drawChars(name, score);
			this.lastRank = j;
		}
		else
		{
			j = -1;
			for (int i = 0; i < this.levelData.length; ++i)
			{
				if (score > this.levelData[i])
				{
					j = i + 1;
					break;
				}
			}
			
			if (rank != j)
			{
				// move the entry up to its new place
				if (rank > j)
				{
					int from = rank - 1;
					int to = j - 1;
					System.arraycopy(this.scoreNames, to, this.scoreNames, to + 1, from - to);
					System.arraycopy(this.levelData, to, this.levelData, to + 1, from - to);
					this.scoreNames[to] = name;
					this.levelData[to] = score;
					this.lastRank = j;
				}
			}
			else
			{
				this.lastRank = rank;
				this.levelData[rank - 1] = score;
			}
		}
		
		this.lastScore = score;

		if (this.lastRank != -1)
		{
			this.health = score;
			this.handlerLevel = this.lastRank;
			// The "a" record is written only when the table changed.
			this.isOnRow(-1);
		}
	}

	public final boolean isOnStage(int slot)
	{
		// Every slot up to 4 passes, including -1. Record "b" holds the flag and the language
		// index.
		if (slot <= 4 && this.canSaveRecords)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dous = new DataOutputStream(bout);
			boolean saved = false;
			
			try {
			dous.writeBoolean(hasFlag(1));
			dous.writeInt(BitmapFont.getLangIndex());
			dous.flush();
			// Any write failure returns false, and the stream is closed either way.
			saved = this.saveRecord(bout.toByteArray(), "b");
			} catch (Exception e) {
				saved = false;
			} finally {
				try {
					dous.close();
				} catch (Exception e) {
				}
			}
			return saved;
		}
		return false;
	}
	
	public final boolean isOnRow(int slot)
	{
		if (slot <= 4 && this.canLoadRecords)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dous = new DataOutputStream(bout);
			boolean saved = false;
			int i;
			int gw1;
			
			// The fields must be written in exactly the order loadRecords reads them. The treasure
			// arrays are written without their lengths, so both sides rely on the arrays having
			// the same sizes.
			try {
			dous.writeUTF(new String(this.personName));
			i = 0;
			gw1 = this.levelData != null ? this.levelData.length : 0;
			dous.writeInt(gw1);
			
			for ( ; i < (this.levelData != null ? this.levelData.length : 0); ++i)
			{
				dous.writeUTF(new String(this.scoreNames[i]));
				dous.writeInt(this.levelData[i]);
			}
			
			dous.writeInt(this.health);
			// The rank is written as a single byte. Ranks run from -1 to the table size, and
			// readByte sign-extends, so -1 reads back as -1.
			dous.writeByte(this.handlerLevel);
			dous.writeUTF(new String(this.getPlayerName(false)));
			dous.writeInt(this.handlerMode);
			dous.writeInt(this.handlerParam);
			dous.writeInt(this.getOffset(true));
			dous.writeInt(this.bonusPoints);
			// This zero only holds a place in the layout; loadRecords reads it and discards it.
			dous.writeInt(0);
			
			for (int l = 0; l < this.soundManager.spawnLevel.length; ++l)
				dous.writeInt(this.soundManager.getTreasureLevel(l));
			
			for (int l = 0; l < this.soundManager.collected.length; ++l)
				dous.writeBoolean(this.soundManager.countGlyphsBefore(l));
			
			dous.writeBoolean(this.game1Unlocked);
			dous.writeBoolean(this.game2Unlocked);
			dous.writeInt(this.gained);

			for (i = 0; i < 13; i++)
				dous.writeBoolean(this.getItemState(i, 1));
			for (i = 0; i < 13; i++)
				dous.writeBoolean(this.getItemState(i, 2));
			dous.flush();
			saved = this.saveRecord(bout.toByteArray(), "a");
			}
			catch (Exception e) { saved = false; }
			finally { try { dous.close(); } catch (Exception e) {} }
			
			return saved;
		}
		return false;
	}
	
	public final void loadRecords()
	{
		byte[] tmp;
		if ((tmp = loadRecord("a")) != null)
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(tmp);
			DataInputStream dais = new DataInputStream(bin);
			
			try {
			this.personName = dais.readUTF().toCharArray();
			int count = dais.readInt();
			this.scoreNames = new char[count][];
			this.setLevelData(new int[count]);
			
			for (int i = 0; i < count; ++i)
			{
				this.scoreNames[i] = dais.readUTF().toCharArray();
				this.levelData[i] = dais.readInt();
			}
			
			this.health = dais.readInt();
			this.handlerLevel = dais.readByte();
			this.playerName = dais.readUTF().toCharArray();
			// Java evaluates arguments left to right, so handlerMode is read before handlerParam,
			// which matches the write order.
			this.addScore(dais.readInt(), dais.readInt());

			int tmp1 = dais.readInt();
			int tmp2 = dais.readInt();
			// The value written from getOffset(true) comes back into ammo.
			this.ammo = tmp1;
			this.bonusPoints = tmp2;
			dais.readInt();
			Math.min(0, 29);

			for (int i = 0; i < this.soundManager.spawnLevel.length; i++)
				this.soundManager.setIndexValue(i, dais.readInt());

			for (int i = 0; i < this.soundManager.collected.length; ++i)
				this.soundManager.setCollected(i, dais.readBoolean());
			
			this.game1Unlocked = dais.readBoolean();
			this.game2Unlocked = dais.readBoolean();
			this.gained = dais.readInt();
			
			for (int i = 0; i < 13; ++i)
				this.setItemState(i, 1, dais.readBoolean());
			for (int i = 0; i < 13; ++i)
				this.setItemState(i, 2, dais.readBoolean());
			} catch (Exception e) {
				// a damaged record keeps whatever was read so far
			} finally {
				try {
					dais.close();
				} catch (Exception e) {
				}
			}
		} else {
			// No record yet (first start): the default high-score table and fresh progress.
			resetGameData();
		}
		// Saves through isOnRow are refused until this point, so a stored record cannot be
		// replaced by defaults before it has been read. The flag is set even when no record
		// exists.
		this.canLoadRecords = true;
	}

	/**
	 * Returns the indices of tiles that are neither under a type-3 entity whose tile is not done
	 * nor report step() as true. Returns null when every tile is marked.
	 */
	public final byte[] buildSaveMask()
	{
		byte[] fullTileMask = new byte[this.cursorSprite.getTileCount()];
		int rem = fullTileMask.length;

		for (int i = 0; i < this.entityList.entityCount; i++)
		{
			int tile = ((ChainSprite)this.entityList.entities[i]).tile;
			
			if (this.entityList.nodeTypes[tile] != 3 || this.cursorSprite.isTileDone(tile))
				continue;
			int idx = this.cursorSprite.indexOfTile(tile);
			
			// The zero check counts each tile once, so rem ends equal to the number of unmarked
			// tiles and sizes localMask exactly.
			if (fullTileMask[idx] == 0)
			{
				fullTileMask[idx] = -1;
				--rem;
			}
		}

		// The loop counters and the stored indices are bytes, so this works for at most 127 tiles.
		for (byte i = 0; i < fullTileMask.length; i++)
		{
			if (fullTileMask[i] == 0 && !this.cursorSprite.tiles[i].isBusy())
			{
				fullTileMask[i] = -1;
				--rem;
			}
		}

		byte[] localMask;
		if (rem > 0)
		{
			int sampleIndex = 0;
			
			localMask = new byte[rem];
			
			for (byte i = 0; i < fullTileMask.length; i++)
			{
				if (fullTileMask[i] != 0)
					continue;
				localMask[sampleIndex] = i;
				++sampleIndex;
			}
		}
		else
			localMask = null;
		return localMask;
	}

    /**
     * Returns the form for screen, either newly built or the current form kept as it is. When
     * prevScreen equals screen the call is a refresh, and several cases then only swap the left
     * command on the current form. After a form is chosen, the content area is recomputed and, if
     * the form id changed, the overlay and scroll state are updated.
     */
    public final BitmapFont buildScreen(int screen, int prevScreen) {
        int screenId = getState();
        BitmapFont current = this.currentScreen;
        BitmapFont result = null;
        // The current screen kind chooses which group of forms applies. The thirteen listed kinds
        // share the main table below, while kinds 9, 11/12 and 16 each have their own smaller set.
        if (screenId != 6 && screenId != 13 && screenId != 18 && screenId != 1 && screenId != 15 && screenId != 14
                && screenId != 2 && screenId != 3 && screenId != 4
                && screenId != 5 && screenId != 7 && screenId != 8 && screenId != 17) {
            if (screenId != 9) {
                if (screenId != 11 && screenId != 12) {
                    if (screenId == 16) {
                        // Kind 16 always builds form 2, whatever screen was asked for.
                        createDialog(2, 2, BitmapFont.getGlyph(4), (char[]) null, -3, null, -3);
                        queueMessage(2, 0, BitmapFont.getGlyph(1), (char[][]) null, -1);
                        result = takeResult();
                    }
                } else {
                    char[][] args = new char[3][];
                    // Levels are shown counting from one, so focusItem.index 0 becomes "1". The
                    // same args array is reused by both result screens.
                    args[0] = new StringBuffer().append("").append(focusItem.currentIndex + 1).toString().toCharArray();
                    switch (screen) {
                        case 27:
                            {
                                int titleId;
                                // Title 131244 is used only when resultType is 5, and that same
                                // title is the one condition that allows the extra bonus row
                                // below.
                                if (resultType != 5) {
                                    titleId = 131245;
                                } else {
                                    titleId = 131244;
                                }
                                createDialog(screen, 1024, wrapLines(this.sharedFont, BitmapFont.getGlyph(titleId), getContentWidth(), args)[0], this.labelOk, -2, labelDone, -1);
                                int levelBonus = levelBonus();
                                int speedBonus = speedBonus();
                                int extraBonus = extraBonus();
                                char[][] noArgs = (char[][]) null;
                                int row = 0 + 1;
                                // Worked example: stat 7 = 5000 and stat 4 = 3000 give a
                                // difference of 2000. With bonuses of 200, 100 and 50 the total
                                // becomes 5350.
                                int difference = getStat(7) - getStat(4);
                                int total = getStat(7) + levelBonus + speedBonus + extraBonus;
                                // Row 0 always holds the total, which is the stat 7 value plus the
                                // three bonuses.
                                queueMessage(screen, 0, cropChars(BitmapFont.getGlyph(131251), total), noArgs, -1);
                                // The optional bonus row takes row 1 and pushes every later row
                                // down by one. With it, the rows are total 0, bonus 1, stat 2,
                                // level 3, speed 4, extra 5, difference 6. Without it, stat
                                // through difference sit at rows 1 to 5.
                                if (!bonusDisabled && titleId == 131244) {
                                    row++;
                                    queueMessage(screen, 1, cropChars(BitmapFont.getGlyph(131252), computeBonus(true)), noArgs, -1);
                                }
                                int nextRow = row + 1;
                                queueMessage(screen, row, cropChars(BitmapFont.getGlyph(131246), getStat(4)), noArgs, -1);
                                queueMessage(screen, nextRow, cropChars(BitmapFont.getGlyph(131247), levelBonus), noArgs, -1);
                                int lastRow = nextRow + 1;
                                queueMessage(screen, lastRow, cropChars(BitmapFont.getGlyph(131248), speedBonus), noArgs, -1);
                                lastRow++;
                                queueMessage(screen, lastRow, cropChars(BitmapFont.getGlyph(131249), extraBonus), noArgs, -1);
                                queueMessage(screen, lastRow + 1, cropChars(BitmapFont.getGlyph(131250), difference), noArgs, -1);
                                result = takeResult();
                                break;
                            }
                        case 28:
                            {
                                int row = 0;
                                createDialog(screen, 1024, wrapLines(this.sharedFont, BitmapFont.getGlyph(134), getContentWidth(), args)[0], this.labelOk, -2, labelDone, -1);
                                // Row 0 holds the award heading only when there are awards.
                                // Otherwise the episode line can start at row 0 with no leading
                                // blank line.
                                if (hasCollectedAny()) {
                                    row = 0 + 1;
                                    int lastAward = -1;
                                    char[][] noArgs = (char[][]) null;
                                    int award = 0;
                                    queueMessage(screen, 0, BitmapFont.getGlyph(132), noArgs, -1);
                                    // The first pass finds the last award with flag 0 set. The
                                    // second pass can then skip the blank separator after that
                                    // entry.
                                    for (; award < 13; award++) {
                                        if (getItemState(award, 0)) {
                                            lastAward = award;
                                        }
                                    }
                                    if (lastAward != -1) {
                                        // Thirteen awards are used. Names are string ids 80 to 92,
                                        // descriptions 93 to 105 and codes 106 to 118, each offset
                                        // by the award index.
                                        for (int index = 0; index < 13; index++) {
                                            if (getItemState(index, 0)) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(BitmapFont.getGlyph(80 + index));
                                                buffer.append(" :");
                                                queueMessage(screen, row, buffer.toString().toCharArray(), noArgs, -1);
                                                // Each award takes two rows, one for its name and
                                                // one for its description, so row moves forward by
                                                // two per listed award.
                                                int textRow = row + 1;
                                                char[] code = BitmapFont.getGlyph(106 + index);
                                                int number = index + 1;
                                                StringBuffer placeholder = new StringBuffer().append("TEXT_AWARD_")
                                                        .append(number)
                                                        .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                                                String padding;
                                                // Award numbers 1 to 9 get an extra "_" so their
                                                // placeholder has the same length as the two-digit
                                                // numbers 10 to 13. The length check below relies on
                                                // that.
                                                if (number >= 10) {
                                                    padding = "";
                                                } else {
                                                    padding = "_";
                                                }
                                                char[] placeholderChars = placeholder.append(padding).toString().toCharArray();
                                                char[][] formatArgs;
                                                long amount;
                                                // Only awards 1, 2 and 3 have a numeric argument,
                                                // 100, 1000 or 2500, formatted with ',' and '.'
                                                // separators. Every other description is wrapped
                                                // with no arguments.
                                                switch (index) {
                                                    case 1:
                                                        amount = 100;
                                                        formatArgs = new char[1][];
                                                        formatArgs[0] = formatLabel(amount, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.').toCharArray();
                                                        break;
                                                    case 2:
                                                        formatArgs = new char[1][];
                                                        amount = 1000;
                                                        formatArgs[0] = formatLabel(amount, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.').toCharArray();
                                                        break;
                                                    case 3:
                                                        formatArgs = new char[1][];
                                                        amount = 2500;
                                                        formatArgs[0] = formatLabel(amount, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.').toCharArray();
                                                        break;
                                                    default:
                                                        formatArgs = noArgs;
                                                        break;
                                                }
                                                int line = 0;
                                                StringBuffer description = new StringBuffer();
                                                char[][] lines = wrapLines(this.sharedFont, BitmapFont.getGlyph(93 + index), getContentWidth(), formatArgs);
                                                // Every wrapped line ends with a newline here,
                                                // including the last one, unlike the single-award
                                                // screen.
                                                while (line < lines.length) {
                                                    description.append(lines[line]);
                                                    line++;
                                                    description.append("\n");
                                                }
                                                // The award code is shown only when it is no longer the build-time placeholder
                                                int codeDiffers = 0;
                                                if (getItemState(index, 2)) {
                                                    if (code.length == placeholderChars.length) {
                                                        for (int pos = 0; pos < placeholderChars.length; pos++) {
                                                            if (code[pos] != placeholderChars[pos]) {
                                                                codeDiffers = 1;
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        codeDiffers = 1;
                                                    }
                                                }
                                                if (codeDiffers != 0) {
                                                    description.append(code);
                                                    description.append("\n");
                                                }
                                                // A blank line separates awards, but none is added
                                                // after the last listed one.
                                                if (index < lastAward) {
                                                    description.append("\n");
                                                }
                                                // Worked example: with two listed awards the rows
                                                // are heading 0, then 1 and 2, then 3 and 4, so the
                                                // episode line lands at row 5.
                                                row = textRow + 1;
                                                queueMessage(screen, textRow, description.toString().toCharArray(), noArgs, -1);
                                            }
                                        }
                                    }
                                }
                                if (hasEpisodeProgress()) {
                                    int episode = focusItem.findLevel(focusItem.currentIndex) - 1;
                                    StringBuffer buffer = new StringBuffer().append("");
                                    String separator;
                                    // The episode line starts with a newline only when award rows
                                    // come before it.
                                    if (row > 0) {
                                        separator = "\n";
                                    } else {
                                        separator = "";
                                    }
                                    args[0] = buffer.append(separator).toString().toCharArray();
                                    args[1] = BitmapFont.getGlyph(124 + episode);
                                    // The level inside the episode is shown counting from one.
                                    args[2] = new StringBuffer().append("").append(levelInEpisode(episode) + 1).toString().toCharArray();
                                    queueMessage(screen, row, BitmapFont.getGlyph(133), args, -1);
                                }
                                result = takeResult();
                                break;
                            }
                        default:
                            result = current;
                            break;
                    }
                }
            } else {
                switch (screen) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        result = pickFont(screen, prevScreen);
                        break;
                    case 53:
                        {
                            char[][] noArgs = (char[][]) null;
                            // Row indexes are fixed, 0 to 4, even when row 1 is left out, so each
                            // row keeps the same index whichever rows are shown.
                            createDialog(53, 1, BitmapFont.getGlyph(4), labelSelect, -2, labelBack, -1);
                            queueMessage(53, 0, BitmapFont.getGlyph(3), noArgs, -1);
                            if (showExtraEntry) {
                                queueMessage(53, 1, BitmapFont.getGlyph(76), noArgs, 54);
                            }
                            int soundTextId;
                            // The label depends on the current sound state: text 16 when
                            // isEnabled(1) holds, otherwise 17.
                            if (hasFlag(1)) {
                                soundTextId = 16;
                            } else {
                                soundTextId = 17;
                            }
                            queueMessage(53, 2, BitmapFont.getGlyph(soundTextId), noArgs, -1);
                            queueMessage(53, 3, BitmapFont.getGlyph(14), noArgs, 56);
                            queueMessage(53, 4, BitmapFont.getGlyph(2), noArgs, 55);
                            result = takeResult();
                            // When this menu is rebuilt in place, for example after its label
                            // changes, the cursor stays on the same row instead of jumping back to
                            // the top.
                            if (prevScreen == 53) {
                                result.setPageIndex(current.getCursor());
                            }
                            break;
                        }
                    case 54:
                        createDialog(54, 2, BitmapFont.getGlyph(76), labelYes, -2, labelNo, 53);
                        queueMessage(54, 0, BitmapFont.getGlyph(77), (char[][]) null, -1);
                        result = takeResult();
                        break;
                    case 55:
                        createDialog(55, 2, BitmapFont.getGlyph(2), labelYes, -2, labelNo, 53);
                        queueMessage(55, 0, BitmapFont.getGlyph(74), (char[][]) null, -1);
                        result = takeResult();
                        break;
                    case 56:
                        // Screen 56 always reports 53 as its previous screen, so the sub screen
                        // leads back to this menu.
                        prevScreen = 53;
                        result = pickFont(screen, prevScreen);
                        break;
                    default:
                        result = current;
                        break;
                }
            }
        } else {
            screens: switch (screen) {
                case 0:
                    // Without a language choice, screen 0 keeps the current form and builds
                    // nothing.
                    if (hasMultipleEntries()) {
                        createDialog(0, 1, BitmapFont.getGlyph(65685), labelSelect, -2, null, -3);
                        for (int language = 0; language < BitmapFont.getLangCount(); language++) {
                            queueMessage(0, language, BitmapFont.getString(language), (char[][]) null, -1);
                        }
                        result = takeResult();
                        break;
                    }
                    result = current;
                    break;
                case 1:
                    {
                        createDialog(1, 133121, BitmapFont.getGlyph(65679), labelSelect, -2, null, -3);
                        queueMessage(1, 0, BitmapFont.getGlyph(5), (char[][]) null, -1);
                        queueMessage(1, 1, BitmapFont.getGlyph(6), (char[][]) null, -1);
                        result = takeResult();
                        result.setPageIndex(optionValue());
                        int selected;
                        // Row 0 is text 5 and row 1 is text 6, so the preselected row follows
                        // isEnabled(1).
                        if (hasFlag(1)) {
                            selected = 0;
                        } else {
                            selected = 1;
                        }
                        result.setPageIndex(selected);
                        break;
                    }
                case 3:
                    createDialog(3, 73760, null, null, -3, null, -3);
                    queueMessage(3, 0, BitmapFont.getGlyph(1), (char[][]) null, -1);
                    result = takeResult();
                    // Screen 3 and screen 5 use the same 600 delay, but screen 3 times out after
                    // 2000 and screen 5 after 10000.
                    result.setLineHeight(600);
                    result.setViewWidth(2000);
                    break;
                case 4:
                case 10:
                case 22:
                    result = current;
                    break;
                case 5:
                    createDialog(5, 12352, null, null, -3, null, -3);
                    queueMessage(5, 0, BitmapFont.getGlyph(1), (char[][]) null, -1);
                    result = takeResult();
                    result.setLineHeight(600);
                    result.setViewWidth(10000);
                    break;
                case 6:
                    {
                        createDialog(6, 1, BitmapFont.getGlyph(65682), labelSelect, -2, labelExit, 21);
                        int hasFirstEntry;
                        if (0 <= 0) {
                            hasFirstEntry = 0;
                        } else {
                            hasFirstEntry = 1;
                        }
                        if (hasFirstEntry != 0) {
                            queueMessage(6, 0, BitmapFont.getGlyph(65689), (char[][]) null, -1);
                        }
                        char[] text = BitmapFont.getGlyph(65691);
                        char[][] noArgs = (char[][]) null;
                        int action;
                        if (hasFirstEntry == 0) {
                            action = -1;
                        } else {
                            action = 24;
                        }
                        queueMessage(6, 1, text, noArgs, action);
                        // The online entry is shown only when online play is enabled and not
                        // hidden. Its label is text 20 in connection mode 2 and text 40 otherwise.
                        if (canPlayNext() && !onlineHidden) {
                            int onlineTextId;
                            if (operatorId != 2) {
                                onlineTextId = 40;
                            } else {
                                onlineTextId = 20;
                            }
                            queueMessage(6, 49, BitmapFont.getGlyph(onlineTextId), noArgs, 49);
                        }
                        queueMessage(8, 3, BitmapFont.getGlyph(79), noArgs, 8);
                        queueMessage(6, 2, BitmapFont.getGlyph(65688), noArgs, 7);
                        // The entry leading to form 12 appears only when hasSavedGame is set.
                        if (first) {
                            queueMessage(6, 4, BitmapFont.getGlyph(65690), noArgs, 12);
                        }
                        // Entry 7, leading to 13, appears only when online play is disabled.
                        if (!canPlayNext()) {
                            queueMessage(6, 7, BitmapFont.getGlyph(51), noArgs, 13);
                        }
                        queueMessage(6, 6, BitmapFont.getGlyph(14), noArgs, 15);
                        queueMessage(6, 8, BitmapFont.getGlyph(15), noArgs, 21);
                        result = takeResult();
                        break;
                    }
                case 7:
                    {
                        createDialog(7, 1, BitmapFont.getGlyph(65688), labelSelect, -2, labelBack, 6);
                        // Row indexes stay fixed whether or not the language row is present.
                        if (hasMultipleEntries()) {
                            queueMessage(7, 0, BitmapFont.getGlyph(65685), (char[][]) null, -1);
                        }
                        int soundTextId;
                        if (!hasFlag(1)) {
                            soundTextId = 17;
                        } else {
                            soundTextId = 16;
                        }
                        queueMessage(7, 1, BitmapFont.getGlyph(soundTextId), (char[][]) null, -1);
                        // The row leading to confirmation form 11 appears only when there is
                        // progress to clear.
                        if (!isProgressEmpty()) {
                            queueMessage(7, 2, BitmapFont.getGlyph(65696), (char[][]) null, 11);
                        }
                        result = takeResult();
                        if (prevScreen == 7) {
                            result.setPageIndex(current.getCursor());
                        }
                        break;
                    }
                case 8:
                    {
                        int textId = 80;
                        createDialog(8, 1, BitmapFont.getGlyph(79), labelSelect, -2, labelBack, 6);
                        int award = 0;
                        // One row per award, 0 to 12. textId only counts through the name ids 80
                        // to 92, and the names are read by award index.
                        while (textId <= 92) {
                            boolean unlocked = getItemState(award, 1);
                            StringBuffer buffer = new StringBuffer();
                            int mark;
                            if (unlocked) {
                                mark = 0;
                            } else {
                                mark = 1;
                            }
                            // Check mark 0 is used for awards with flag 1 set and mark 1 for the
                            // others.
                            buffer.append(BitmapFont.arrowChar(mark));
                            buffer.append(" ");
                            buffer.append(BitmapFont.getGlyph(80 + award));
                            queueMessage(8, award, buffer.toString().toCharArray(), (char[][]) null, -1);
                            textId++;
                            award++;
                        }
                        result = takeResult();
                        break;
                    }
                case 9:
                    {
                        // Screen 8 adds one row per award in index order, so its selected row
                        // index is the award index.
                        int award = current.getCursor();
                        createDialog(9, 1024, BitmapFont.getGlyph(80 + award), null, -3, labelBack, 8);
                        char[] code = BitmapFont.getGlyph(106 + award);
                        int number = award + 1;
                        StringBuffer buffer = new StringBuffer().append("TEXT_AWARD_").append(number)
                                .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                        String padding;
                        if (number >= 10) {
                            padding = "";
                        } else {
                            padding = "_";
                        }
                        // The award code is shown only when it is no longer the build-time placeholder
                        int codeDiffers = 0;
                        char[] placeholderChars = buffer.append(padding).toString().toCharArray();
                        if (getItemState(award, 2)) {
                            if (code.length == placeholderChars.length) {
                                for (int pos = 0; pos < placeholderChars.length; pos++) {
                                    if (code[pos] != placeholderChars[pos]) {
                                        codeDiffers = 1;
                                        break;
                                    }
                                }
                            } else {
                                codeDiffers = 1;
                            }
                        }
                        char[][] formatArgs = (char[][]) null;
                        long amount;
                        switch (award) {
                            case 1:
                                amount = 100;
                                formatArgs = new char[1][];
                                formatArgs[0] = formatLabel(amount, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.').toCharArray();
                                break;
                            case 2:
                                amount = 1000;
                                formatArgs = new char[1][];
                                formatArgs[0] = formatLabel(amount, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.').toCharArray();
                                break;
                            case 3:
                                formatArgs = new char[1][];
                                amount = 2500;
                                formatArgs[0] = formatLabel(amount, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.').toCharArray();
                                break;
                            default:
                                break;
                        }
                        StringBuffer description = new StringBuffer();
                        char[][] lines = wrapLines(this.sharedFont, BitmapFont.getGlyph(93 + award), getContentWidth(), formatArgs);
                        for (int line = 0; line < lines.length; line++) {
                            description.append(lines[line]);
                            // Lines are joined without a trailing newline. When the code is shown,
                            // it follows after one blank line.
                            if (line < lines.length - 1) {
                                description.append("\n");
                            }
                        }
                        if (codeDiffers != 0) {
                            description.append("\n\n");
                            description.append(code);
                        }
                        queueMessage(9, 0, description.toString().toCharArray(), (char[][]) null, -1);
                        result = takeResult();
                        break;
                    }
                case 11:
                    createDialog(11, 2, BitmapFont.getGlyph(65696), labelYes, -2, labelNo, 7);
                    queueMessage(11, 0, BitmapFont.getGlyph(65697), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 12:
                    createDialog(12, 2, BitmapFont.getGlyph(65690), labelYes, -1, labelNo, 6);
                    queueMessage(12, 0, BitmapFont.getGlyph(65680), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 13:
                    // When refreshed in place, only the left command changes: it is removed while
                    // isWorking holds and set to Stop otherwise.
                    if (prevScreen == screen) {
                        if (isSlotFull()) {
                            result = current;
                            current.setPrimaryName(null, -3);
                            break;
                        }
                        result = current;
                        current.setPrimaryName(labelStop, -2);
                        break;
                    }
                    result = buildLevelList(13, labelStop, -2, labelBack, 6);
                    break;
                case 14:
                    // When refreshed in place, the left command becomes OK while isWorking holds
                    // and Stop otherwise. The form itself is kept.
                    if (prevScreen == screen) {
                        if (isSlotFull()) {
                            current.setPrimaryName(this.labelOk, -2);
                            result = current;
                            break;
                        }
                        current.setPrimaryName(labelStop, -2);
                        result = current;
                        break;
                    }
                    result = buildLevelList(14, labelStop, -2, null, -3);
                    break;
                case 15:
                    result = pickFont(screen, 6);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    result = pickFont(screen, prevScreen);
                    break;
                case 20:
                    {
                        char[][] args = new char[3][];
                        // getAppProperty returns null for an attribute the descriptor does not
                        // define, so fixed fallbacks keep the about text formattable.
                        String appName = DemoApp.getInstance().getAppProperty("MIDlet-Name");
                        if (appName == null) {
                            appName = "??";
                        }
                        args[0] = appName.toCharArray();
                        String appVersion = DemoApp.getInstance().getAppProperty("MIDlet-Version");
                        if (appVersion == null) {
                            appVersion = "?.?.?";
                        }
                        args[1] = appVersion.toCharArray();
                        String appVendor = DemoApp.getInstance().getAppProperty("MIDlet-Vendor");
                        if (appVendor == null) {
                            appVendor = "??";
                        }
                        args[2] = appVendor.toCharArray();
                        result = makeLabelFont(20, 256, 65687, 65686, args, prevScreen);
                        break;
                    }
                case 21:
                    createDialog(21, 2, BitmapFont.getGlyph(15), labelYes, -1, labelNo, 6);
                    queueMessage(21, 0, BitmapFont.getGlyph(65684), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 23:
                    createDialog(23, 1, BitmapFont.getGlyph(65685), labelSelect, -2, labelBack, 7);
                    for (int language = 0; language < BitmapFont.getLangCount(); language++) {
                        queueMessage(23, language, BitmapFont.getString(language), (char[][]) null, -1);
                    }
                    result = takeResult();
                    break;
                case 24:
                    createDialog(24, 2, BitmapFont.getGlyph(65691), labelYes, -1, labelNo, 6);
                    queueMessage(24, 0, BitmapFont.getGlyph(65695), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 25:
                    {
                        char[] shownNick = this.nameText;
                        if (isCursorVisible()) {
                            // The cursor is appended to a copy, so nameText itself never
                            // holds it. It alternates between '*' when caretVisible is set and a space
                            // when it is not, and the copy is one char longer than the nick.
                            char[] withCursor = new char[shownNick.length + 1];
                            System.arraycopy(shownNick, 0, withCursor, 0, shownNick.length);
                            int length = shownNick.length;
                            int cursor;
                            if (caretVisible) {
                                cursor = 42;
                            } else {
                                cursor = 32;
                            }
                            shownNick = withCursor;
                            withCursor[length] = (char) cursor;
                        }
                        char[] title = BitmapFont.getGlyph(65691);
                        char[] leftLabel;
                        // With an empty nick there is no left command and the right command is
                        // Back. Once text exists, Select and Clear are offered.
                        if (this.nameText.length != 0) {
                            leftLabel = labelSelect;
                        } else {
                            leftLabel = null;
                        }
                        int leftAction;
                        if (this.nameText.length == 0) {
                            leftAction = -3;
                        } else {
                            leftAction = -1;
                        }
                        char[] rightLabel;
                        if (this.nameText.length == 0) {
                            rightLabel = labelBack;
                        } else {
                            rightLabel = labelClear;
                        }
                        createDialog(25, 4, title, leftLabel, leftAction, rightLabel, -1);
                        queueMessage(25, 0, BitmapFont.getGlyph(65681), (char[][]) null, -3);
                        queueMessage(25, 1, shownNick, (char[][]) null, -3);
                        result = takeResult();
                        // Row 1 is the text row, so input goes to the nick rather than the label
                        // on row 0.
                        result.setPageIndex(1);
                        break;
                    }
                case 26:
                    createDialog(26, 2, BitmapFont.getGlyph(65698), this.labelOk, -2, null, -3);
                    queueMessage(26, 0, BitmapFont.getGlyph(65683), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 29:
                    // Thirty day rows, labelled 1 to 30, are built only on first entry. A refresh
                    // keeps the list and its selection.
                    if (prevScreen != 29) {
                        createDialog(29, 1, BitmapFont.getGlyph(65701), null, -3, labelBack, -1);
                        char[][] dayArgs = new char[1][];
                        for (int day = 0; day < 30; day++) {
                            dayArgs[0] = new StringBuffer().append("").append(day + 1).toString().toCharArray();
                            queueMessage(29, day, wrapLines(this.sharedFont, BitmapFont.getGlyph(139), getContentWidth(), dayArgs)[0], (char[][]) null, -1);
                        }
                        result = takeResult();
                        result.setPageIndex(0);
                        if (0 <= 0) {
                            result.setPrimaryName(this.labelOk, -1);
                        }
                        break;
                    }
                    // On refresh, confirmLabel is OK only while the first row, or no row, is
                    // selected. Any later day clears it.
                    if (current.getCursor() <= 0) {
                        confirmLabel = this.labelOk;
                        result = current;
                        break;
                    }
                    confirmLabel = null;
                    result = current;
                    break;
                case 30:
                    createDialog(30, 2, BitmapFont.getGlyph(65703), this.labelOk, -2, labelBack, 6);
                    queueMessage(30, 0, BitmapFont.getGlyph(65704), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 31:
                    {
                        createDialog(31, 2, BitmapFont.getGlyph(134), this.labelOk, 6, null, -3);
                        // The third argument is the text "3" here, whereas the result screen
                        // passes the level number within the episode.
                        char[][] args = {"".toCharArray(), BitmapFont.getGlyph(124 + focusItem.findLevel(focusItem.currentIndex) - 1), "3".toCharArray()};
                        queueMessage(31, 0, BitmapFont.getGlyph(133), args, 6);
                        result = takeResult();
                        break;
                    }
                case 32:
                    createDialog(32, 2, BitmapFont.getGlyph(134), this.labelOk, 6, null, -3);
                    queueMessage(32, 0, BitmapFont.getGlyph(65699), (char[][]) null, 6);
                    result = takeResult();
                    break;
                case 33:
                    createDialog(33, 2, BitmapFont.getGlyph(134), this.labelOk, 6, null, -3);
                    queueMessage(33, 0, BitmapFont.getGlyph(65700), (char[][]) null, 6);
                    result = takeResult();
                    break;
                case 34:
                    createDialog(34, 512, BitmapFont.getGlyph(138), null, -3, null, -3);
                    result = takeResult();
                    break;
                case 35:
                    createDialog(35, 512, BitmapFont.getGlyph(138), null, -3, null, -3);
                    result = takeResult();
                    break;
                default:
                    // Screens from 36 upward exist only with online play enabled. Otherwise the
                    // current form is returned unchanged.
                    if (canPlayNext()) {
                        result = this.currentScreen;
                        int action;
                        int row;
                        char[][] args;
                        char[] text;
                        int formId;
                        int textId;
                        // Cases that end with a plain break have called createForm and addItem and
                        // reach takeResult after this switch. Cases that break out of screens have
                        // already set result, either to the taken form or to currentScreen with
                        // only its command changed.
                        switch (screen) {
                            case 36:
                                createDialog(36, 2, BitmapFont.getGlyph(119), null, -3, labelCancel, -1);
                                queueMessage(36, 0, BitmapFont.getGlyph(46), (char[][]) null, -3);
                                result = takeResult();
                                // The waiting form times out after 60000.
                                result.setViewWidth(60000);
                                break screens;
                            case 37:
                                row = 0;
                                formId = 37;
                                createDialog(37, 2, BitmapFont.getGlyph(56), labelMenu, -2, null, -3);
                                text = buildStatusText(true);
                                args = (char[][]) null;
                                action = -1;
                                queueMessage(formId, row, text, args, action);
                                break;
                            case 38:
                                {
                                    createDialog(38, 1, BitmapFont.getGlyph(55), labelSelect, -1, null, -3);
                                    int messageId;
                                    if (operatorId == 2) {
                                        messageId = 22;
                                    } else {
                                        messageId = 41;
                                    }
                                    row = 1;
                                    textId = 57;
                                    formId = 38;
                                    queueMessage(38, 0, BitmapFont.getGlyph(messageId), (char[][]) null, -1);
                                    text = BitmapFont.getGlyph(textId);
                                    args = (char[][]) null;
                                    action = -1;
                                    queueMessage(formId, row, text, args, action);
                                    break;
                                }
                            case 39:
                            case 40:
                                {
                                    char[] nick = this.nameText;
                                    char[] pass = this.numberText;
                                    int hasText;
                                    char[] shownNick;
                                    // Screen 40 edits the password and screen 39 the nick. Both
                                    // screens show both fields, but the cursor is drawn only on
                                    // the field being edited.
                                    if (screen != 39) {
                                        int belowLimit;
                                        // No cursor is drawn once the password reaches
                                        // maxNameLength, so the shown field never grows past
                                        // the limit plus one.
                                        if (this.numberText.length >= maxNameLength) {
                                            belowLimit = 0;
                                        } else {
                                            belowLimit = 1;
                                        }
                                        if (belowLimit != 0) {
                                            char[] withCursor = new char[pass.length + 1];
                                            System.arraycopy(pass, 0, withCursor, 0, pass.length);
                                            int length = pass.length;
                                            int cursor;
                                            if (caretVisible) {
                                                cursor = 42;
                                            } else {
                                                cursor = 32;
                                            }
                                            pass = withCursor;
                                            withCursor[length] = (char) cursor;
                                        }
                                        if (this.numberText.length != 0) {
                                            hasText = 1;
                                            shownNick = nick;
                                        } else {
                                            shownNick = nick;
                                            hasText = 0;
                                        }
                                    } else {
                                        if (isCursorVisible()) {
                                            shownNick = new char[nick.length + 1];
                                            System.arraycopy(nick, 0, shownNick, 0, nick.length);
                                            int length = nick.length;
                                            int cursor;
                                            if (caretVisible) {
                                                cursor = 42;
                                            } else {
                                                cursor = 32;
                                            }
                                            shownNick[length] = (char) cursor;
                                        } else {
                                            shownNick = nick;
                                        }
                                        if (this.nameText.length == 0) {
                                            hasText = 0;
                                        } else {
                                            hasText = 1;
                                        }
                                    }
                                    int canSubmit;
                                    // OK needs a nick and, in connection mode 2, also a password.
                                    // Worked example: nick "ab" with an empty password allows
                                    // submit in mode 1 but not in mode 2.
                                    if (this.nameText.length > 0 && (operatorId != 2 || this.numberText.length > 0)) {
                                        canSubmit = 1;
                                    } else {
                                        canSubmit = 0;
                                    }
                                    int style;
                                    if (screen == 39) {
                                        style = 4;
                                    } else {
                                        style = 8;
                                    }
                                    char[] title = BitmapFont.getGlyph(47);
                                    char[] leftLabel;
                                    if (canSubmit == 0) {
                                        leftLabel = null;
                                    } else {
                                        leftLabel = this.labelOk;
                                    }
                                    int leftAction;
                                    if (hasText == 0) {
                                        leftAction = -3;
                                    } else {
                                        leftAction = -1;
                                    }
                                    char[] rightLabel;
                                    if (hasText != 0) {
                                        rightLabel = labelClear;
                                    } else {
                                        rightLabel = labelBack;
                                    }
                                    createDialog(screen, style, title, leftLabel, leftAction, rightLabel, -1);
                                    char[][] noArgs = (char[][]) null;
                                    queueMessage(screen, 0, BitmapFont.getGlyph(48), noArgs, -3);
                                    queueMessage(screen, 1, shownNick, noArgs, -3);
                                    // The password rows exist only in connection mode 2.
                                    if (operatorId == 2) {
                                        queueMessage(screen, 2, BitmapFont.getGlyph(49), noArgs, -3);
                                        queueMessage(screen, 3, pass, noArgs, -3);
                                    }
                                    result = takeResult();
                                    int selected;
                                    // The cursor row is 3, the password text, on screen 40, and 1,
                                    // the nick text, on screen 39.
                                    if (screen != 39) {
                                        selected = 3;
                                    } else {
                                        selected = 1;
                                    }
                                    result.setPageIndex(selected);
                                    break screens;
                                }
                            case 41:
                                {
                                    char[] message = this.serverMessage;
                                    int nextScreen = 39;
                                    // A status from -39 to 0 replaces the server text with a local
                                    // message, and OK then leads to screen 3. Any other status
                                    // shows serverMessage, and OK returns to nick entry on screen
                                    // 39. Worked example: -5 uses the local text, while -40 or 1
                                    // keeps the server text.
                                    if (serverStatus <= 0 && serverStatus > -40) {
                                        nextScreen = 3;
                                        int messageId;
                                        if (operatorId == 2) {
                                            messageId = 19;
                                        } else {
                                            messageId = 42;
                                        }
                                        message = BitmapFont.getGlyph(messageId);
                                    }
                                    // The message form is built only on first entry. Refreshes
                                    // change just the left command, which is Stop while the work
                                    // is not finished and OK once isWorking holds.
                                    if (prevScreen != screen) {
                                        createDialog(41, 2, BitmapFont.getGlyph(120), null, -3, null, -3);
                                        queueMessage(41, 0, message, (char[][]) null, -1);
                                        result = takeResult();
                                        break screens;
                                    }
                                    result = this.currentScreen;
                                    if (!isSlotFull()) {
                                        result.setPrimaryName(labelStop, -2);
                                        break screens;
                                    }
                                    result.setPrimaryName(this.labelOk, nextScreen);
                                    break screens;
                                }
                            case 42:
                                if (prevScreen != screen) {
                                    createDialog(42, 2, BitmapFont.getGlyph(120), null, -3, null, -3);
                                    if (operatorId != 2) {
                                        textId = 43;
                                    } else {
                                        textId = 18;
                                    }
                                    formId = 42;
                                    row = 0;
                                    text = BitmapFont.getGlyph(textId);
                                    args = (char[][]) null;
                                    action = -1;
                                    queueMessage(formId, row, text, args, action);
                                    break;
                                }
                                if (isSlotFull()) {
                                    result.setPrimaryName(this.labelOk, 3);
                                    break screens;
                                }
                                result.setPrimaryName(labelStop, -2);
                                break screens;
                            case 43:
                                if (prevScreen != screen) {
                                    row = 0;
                                    formId = 43;
                                    createDialog(43, 2, BitmapFont.getGlyph(121), null, -3, null, -3);
                                    text = this.serverMessage;
                                    args = (char[][]) null;
                                    action = -1;
                                    queueMessage(formId, row, text, args, action);
                                    break;
                                }
                                if (!isSlotFull()) {
                                    result.setPrimaryName(labelStop, -2);
                                    break screens;
                                }
                                result.setPrimaryName(this.labelOk, 3);
                                break screens;
                            case 44:
                                {
                                    createDialog(44, 1, BitmapFont.getGlyph(45), labelSelect, -2, labelBack, 49);
                                    int lastTextId;
                                    // Connection mode 1 lists only rows 5 to 8, texts 69 to 72,
                                    // and ends with text 73. Other modes list rows 0 to 8, texts
                                    // 30 to 38, and end with text 39. Row 9 is always the last
                                    // entry.
                                    if (operatorId != 1) {
                                        char[][] noArgs = (char[][]) null;
                                        queueMessage(44, 0, BitmapFont.getGlyph(30), noArgs, -1);
                                        queueMessage(44, 1, BitmapFont.getGlyph(31), noArgs, -1);
                                        lastTextId = 39;
                                        queueMessage(44, 2, BitmapFont.getGlyph(32), noArgs, -1);
                                        queueMessage(44, 3, BitmapFont.getGlyph(33), noArgs, -1);
                                        queueMessage(44, 4, BitmapFont.getGlyph(34), noArgs, -1);
                                        queueMessage(44, 5, BitmapFont.getGlyph(35), noArgs, -1);
                                        queueMessage(44, 6, BitmapFont.getGlyph(36), noArgs, -1);
                                        queueMessage(44, 7, BitmapFont.getGlyph(37), noArgs, -1);
                                        queueMessage(44, 8, BitmapFont.getGlyph(38), noArgs, -1);
                                    } else {
                                        lastTextId = 73;
                                        char[][] noArgs = (char[][]) null;
                                        queueMessage(44, 5, BitmapFont.getGlyph(69), noArgs, -1);
                                        queueMessage(44, 6, BitmapFont.getGlyph(70), noArgs, -1);
                                        queueMessage(44, 7, BitmapFont.getGlyph(71), noArgs, -1);
                                        queueMessage(44, 8, BitmapFont.getGlyph(72), noArgs, -1);
                                    }
                                    queueMessage(44, 9, BitmapFont.getGlyph(lastTextId), (char[][]) null, -1);
                                    break;
                                }
                            case 45:
                                {
                                    args = new char[1][];
                                    int topic = this.selectedBoard;
                                    int baseTextId;
                                    // Outside mode 2, selectedPack is a row index from 5 up, so 5
                                    // is subtracted to reach ids 69 and later. Worked example:
                                    // pack 6 gives 69 + 1 = 70, the text shown on row 6 of screen
                                    // 44.
                                    if (operatorId == 2) {
                                        baseTextId = 30;
                                    } else {
                                        baseTextId = 69;
                                        topic -= 5;
                                    }
                                    action = 49;
                                    args[0] = BitmapFont.getGlyph(baseTextId + topic);
                                    createDialog(45, 2, BitmapFont.getGlyph(45), labelMenu, -2, labelBack, 44);
                                    text = BitmapFont.getGlyph(27);
                                    formId = 45;
                                    row = 0;
                                    queueMessage(formId, row, text, args, action);
                                    break;
                                }
                            case 46:
                                action = 49;
                                row = 0;
                                args = (char[][]) null;
                                createDialog(46, 2, BitmapFont.getGlyph(120), this.labelOk, -2, null, -3);
                                text = BitmapFont.getGlyph(53);
                                formId = 46;
                                queueMessage(formId, row, text, args, action);
                                break;
                            case 47:
                                formId = 47;
                                createDialog(47, 2, BitmapFont.getGlyph(120), this.labelOk, -2, null, -3);
                                text = BitmapFont.getGlyph(52);
                                action = 49;
                                row = 0;
                                args = (char[][]) null;
                                queueMessage(formId, row, text, args, action);
                                break;
                            case 48:
                                if (prevScreen != screen) {
                                    createDialog(48, 16512, BitmapFont.getGlyph(51), null, -3, labelBack, 49);
                                    // Ranked rows start at 1. Row 0 is used only for the
                                    // empty-table message.
                                    if (scoreTable.depth != 0) {
                                        int count = scoreTable.depth;
                                        for (int rank = 0; rank < count; rank++) {
                                            queueMessage(48, rank + 1, copyChars(rank + 1, scoreTable.levelNames[rank].toCharArray(), scoreTable.stepValues[rank]), (char[][]) null,
                                                    -1);
                                        }
                                    } else {
                                        queueMessage(48, 0, BitmapFont.getGlyph(54), (char[][]) null, -1);
                                    }
                                    char[][] footerArgs;
                                    BitmapFont textFont;
                                    char[] message;
                                    int width;
                                    // A nonzero index is passed as the argument of text 58.
                                    // Otherwise text 59 is shown with no argument.
                                    if (scoreTable.currentIndex != 0) {
                                        footerArgs = new char[1][];
                                        footerArgs[0] = new StringBuffer().append("").append(scoreTable.currentIndex).toString().toCharArray();
                                        textFont = this.sharedFont;
                                        message = BitmapFont.getGlyph(58);
                                        width = this.textWidth;
                                    } else {
                                        textFont = this.sharedFont;
                                        message = BitmapFont.getGlyph(59);
                                        width = this.textWidth;
                                        footerArgs = (char[][]) null;
                                    }
                                    // footerLines is wrapped at textWidth and later sizes the
                                    // footer for forms whose flags include 16384. In this method,
                                    // only this case fills footerLines.
                                    footerLines = wrapLines(textFont, message, width, footerArgs);
                                    dialogLines = footerLines;
                                    break;
                                }
                                if (isSlotFull()) {
                                    result.setPrimaryName(null, -3);
                                    break screens;
                                }
                                result.setPrimaryName(labelStop, -2);
                                break screens;
                            case 49:
                                {
                                    int titleId;
                                    if (operatorId != 2) {
                                        titleId = 40;
                                    } else {
                                        titleId = 20;
                                    }
                                    createDialog(49, 1, BitmapFont.getGlyph(titleId), labelSelect, -2, labelBack, 6);
                                    char[][] noArgs = (char[][]) null;
                                    queueMessage(49, 0, BitmapFont.getGlyph(50), noArgs, -1);
                                    queueMessage(49, 1, BitmapFont.getGlyph(24), noArgs, -1);
                                    if (operatorId == 2) {
                                        queueMessage(49, 3, BitmapFont.getGlyph(23), noArgs, -1);
                                        queueMessage(49, 2, BitmapFont.getGlyph(21), noArgs, -1);
                                    }
                                    break;
                                }
                            case 50:
                                createDialog(50, 2, BitmapFont.getGlyph(23), null, -3, labelBack, -2);
                                action = 49;
                                args = (char[][]) null;
                                text = BitmapFont.getGlyph(75);
                                formId = 50;
                                row = 0;
                                queueMessage(formId, row, text, args, action);
                                break;
                            case 51:
                                {
                                    createDialog(51, 2, BitmapFont.getGlyph(23), null, -3, labelBack, -2);
                                    int index = 0;
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.insert(0, BitmapFont.getGlyph(25));
                                    buffer.append("\n\n");
                                    while (index < nameList.length) {
                                        String name = nameList[index];
                                        int separator;
                                        // The first name is preceded by a space and every later
                                        // one by a comma with no space. Worked example: names "a"
                                        // and "b" produce the heading, a blank line, then " a,b".
                                        if (index != 0) {
                                            separator = 44;
                                        } else {
                                            separator = 32;
                                        }
                                        buffer.append((char) separator);
                                        index++;
                                        buffer.append(name);
                                    }
                                    row = 0;
                                    action = 49;
                                    args = (char[][]) null;
                                    text = new char[buffer.length()];
                                    buffer.getChars(0, buffer.length(), text, 0);
                                    formId = 51;
                                    queueMessage(formId, row, text, args, action);
                                    break;
                                }
                            case 52:
                                row = 0;
                                createDialog(52, 2, BitmapFont.getGlyph(120), this.labelOk, 49, null, -3);
                                text = BitmapFont.getGlyph(26);
                                args = (char[][]) null;
                                formId = 52;
                                action = 49;
                                queueMessage(formId, row, text, args, action);
                                break;
                            case 57:
                                formId = 57;
                                textId = 44;
                                createDialog(57, 2, BitmapFont.getGlyph(122), labelYes, -1, labelNo, -1);
                                row = 0;
                                text = BitmapFont.getGlyph(textId);
                                args = (char[][]) null;
                                action = -1;
                                queueMessage(formId, row, text, args, action);
                                break;
                            case 58:
                                if (prevScreen != screen) {
                                    textId = 28;
                                    row = 0;
                                    formId = 58;
                                    createDialog(58, 2, BitmapFont.getGlyph(120), null, -3, null, -3);
                                    text = BitmapFont.getGlyph(textId);
                                    args = (char[][]) null;
                                    action = -1;
                                    queueMessage(formId, row, text, args, action);
                                    break;
                                }
                                if (isSlotFull()) {
                                    result.setPrimaryName(this.labelOk, -2);
                                    break screens;
                                }
                                result.setPrimaryName(labelStop, -2);
                                break screens;
                            case 59:
                                if (prevScreen != screen) {
                                    createDialog(59, 2, BitmapFont.getGlyph(121), labelStop, -2, null, -3);
                                    char[] message;
                                    if (this.serverMessage != null) {
                                        message = this.serverMessage;
                                    } else {
                                        message = BitmapFont.getGlyph(29);
                                    }
                                    queueMessage(59, 0, message, (char[][]) null, -1);
                                    break;
                                }
                                if (isSlotFull()) {
                                    result.setPrimaryName(this.labelOk, -2);
                                    break screens;
                                }
                                result.setPrimaryName(labelStop, -2);
                                break screens;
                            default:
                                break screens;
                        }
                        // Reached only by inner cases that built a new form with a plain break.
                        result = takeResult();
                        break;
                    }
                    result = current;
                    break;
            }
        }
        // The layout below applies to every returned form, whether new or reused.
        int flags = result.getModeBits();
        int extraHeight = 0;
        // Flag 131072 reserves one lineHeight per result line above the content. Worked example: 2
        // lines at lineHeight 14 reserve 28.
        if (Level.hasFlag(131072, flags)) {
            extraHeight = result.getAltSegments().length * this.lineSpacing;
        }
        int footerHeight = 0;
        // Flag 16384 reserves one lineHeight per footer line below the content, so footerLines
        // must already be filled for such a form.
        if (Level.hasFlag(16384, flags)) {
            footerHeight = footerLines.length * this.lineSpacing;
        }
        // Worked example: top 0, headerHeight 20 and 28 reserved above give a contentTop of 0 + 20
        // + 9 + 28 = 57.
        headerHeight = scrollY;
        contentTop = top + headerHeight + 9 + extraHeight;
        // Worked example: stoneGap 320 with 28 reserved above and 28 below leaves 320 - 1 - 9
        // - 28 - 28 = 254.
        contentHeight = this.stoneGap - 1 - 9 - extraHeight - footerHeight;
        // Overlay and scroll state change only when the form id changes, so a refresh of the same
        // screen never pushes a second scroll entry.
        // The first form has no form before it (current is null).
        if (current == null || result.getScale() != current.getScale()) {
            int oldStyle = current != null ? current.getMode() : 0;
            // Leaving a form whose style is not 0, 1, 4, 8 or 512 closes its overlay before the
            // new form takes over.
            if (oldStyle != 0 && oldStyle != 1 && oldStyle != 4 && oldStyle != 8 && oldStyle != 512) {
                popAnimSlot();
            }
            int newStyle = result.getMode();
            if (newStyle != 0 && newStyle != 1 && newStyle != 4 && newStyle != 8 && newStyle != 512) {
                // Pushes a 7-slot scroll entry for the new list form: visible lines, max scroll, line height and line count
                int visibleHeight = contentHeight + 3;
                int lineCount = result.getTotalCount();
                int lineHeight = this.lineSpacing;
                // Depth stops at 4, so a deeper push reuses the fourth entry instead of writing
                // past it.
                scrollDepth = Math.min(scrollDepth + 1, 4);
                int base = scrollDepth * 7;
                int slot;
                short maxScroll;
                short[] stack;
                // A zero lineHeight skips the division, so no divide-by-zero occurs.
                if (lineHeight != 0) {
                    slot = base + 2;
                    short visibleLines = (short) (visibleHeight / lineHeight);
                    // Worked example: a visible height of 103 at lineHeight 12 gives 8 visible
                    // lines, so 20 lines give a maximum scroll of 12. When every line fits, the
                    // value is negative, for example 5 - 8 = -3.
                    maxScroll = (short) (lineCount - visibleLines);
                    this.spriteFrames[base + 1] = visibleLines;
                    stack = this.spriteFrames;
                } else {
                    maxScroll = 0;
                    this.spriteFrames[base + 2] = 0;
                    slot = base + 1;
                    stack = this.spriteFrames;
                }
                stack[slot] = maxScroll;
                this.spriteFrames[base + 3] = (short) lineHeight;
                this.spriteFrames[base + 4] = (short) lineCount;
                // Slot 0 of the entry is reset to 0 on every push, along with slot 5.
                this.spriteFrames[base + 0] = 0;
                short[] entry = this.spriteFrames;
                int flagSlot = base + 6;
                int flagValue;
                if (0 == 0) {
                    flagValue = 0;
                } else {
                    flagValue = 1;
                }
                entry[flagSlot] = (short) flagValue;
                this.spriteFrames[base + 5] = (short) 0;
            }
        }
        // When screen 6 is built while another screen kind is active, enterScreen(6) runs after
        // the form has been chosen and laid out.
        if (screen == 6 && screenId != 6) {
            enterScreen(6);
        }
        return result;
    }

    // Members that the pieces call and no piece declared, written from their callers.

    /** Staged loading: 0 at boot (languages, texts, labels), 1 after a language is chosen (texts, labels), 2 for a stage. */
    private void loadAssets(int stage) {
        if (stage == 0) {
            BitmapFont.loadLanguages();
        }
        if (stage < 2) {
            loadTexts(0);
            loadTexts(1);
            loadTexts(2);
            labelOk = BitmapFont.getGlyph(8);
            labelBack = BitmapFont.getGlyph(9);
            labelSelect = BitmapFont.getGlyph(10);
            labelYes = BitmapFont.getGlyph(11);
            labelNo = BitmapFont.getGlyph(12);
            labelMore = BitmapFont.getGlyph(13);
            labelClear = BitmapFont.getGlyph(14);
            labelEdit = BitmapFont.getGlyph(15);
            labelPlay = BitmapFont.getGlyph(16);
            labelPause = BitmapFont.getGlyph(17);
            labelResume = BitmapFont.getGlyph(18);
            labelDone = BitmapFont.getGlyph(19);
            labelExit = BitmapFont.getGlyph(20);
            labelMenu = BitmapFont.getGlyph(22);
            labelCancel = BitmapFont.getGlyph(23);
            labelStop = BitmapFont.getGlyph(24);
            labelSkip = BitmapFont.getGlyph(25);
            // The help and about forms' soft keys: select on the topic list, back on every page.
            creditsText = labelSelect;
            helpText = labelBack;
        }
    }

    /** The soft-key labels (page-0 text ids 8 to 25); they need the texts, so the boot stage loads them here. */
    private void initLabels() {
        loadAssets(0);
    }

    /** Clears the campaign progress: stage index and the score totals. */
    public final void clearAll() {
        if (focusItem != null) {
            focusItem.currentIndex = 0;
        }
        totalScore = 0;
        ammo = 0;
        multiplier = 0;
        bonusPoints = 0;
    }

    /** Width of the stage background (tile 0 of backgroundSprite). */
    public final int getBackgroundWidth() {
        return backgroundSprite.getWidthOf(0);
    }

    /** Sets (add false) or adds to (add true) the score: the level score is set, the game total grows. */
    private void setFlagState(int value, boolean add) {
        if (add) {
            ammo = Math.min(ammo + value, 9999999);
        } else {
            multiplier = value;
        }
    }

    /** The score: the running total of the game (total) or the score of the current level. */
    private int getOffset(boolean total) {
        return total ? ammo : multiplier;
    }

    private int computeProgressPercent() {
        return getScoreBonus();
    }

    private int delayMillis() {
        return computeTimeScore();
    }

    private int timeoutMillis() {
        return computeItemScore();
    }

    private int levelBonus() {
        return getScoreBonus();
    }

    private int speedBonus() {
        return computeTimeScore();
    }

    private int extraBonus() {
        return computeItemScore();
    }

    /** The optional bonus row of the result form: the sum of the level bonuses, or the score without them. */
    private int computeBonus(boolean withBonus) {
        return withBonus ? levelBonus() + speedBonus() + extraBonus() : getOffset(false);
    }

    /** Key 22 in play pauses the level (pause menu, state 9 over 10); from the pause menu it leaves the pause again. */
    private void clearScene() {
        if (getState() == 10) {
            pushState(9);
        } else if (getState() == 9) {
            popState();
        }
    }

    /** Pause menu row 0: back to play. */
    private void confirmSelection() {
        popState();
    }

    private void popState() {
        int previous = stateStack[stateTop];
        stateTop--;
        changeState(previous, stateStack[stateTop]);
    }

    /** Ends the current game: the level's objects and sounds stop; from the exit state (true) the application closes. */
    private void endGame(boolean quit) {
        hideMenu();
        stopAllSounds();
        if (quit) {
            exitGame(false);
        }
    }

    /** Resets the stage for a retry: the level score and the level counters. */
    private void restartLevel() {
        setFlagState(0, false);
        for (int i = 0; i < colOffsets.length; i++) {
            colOffsets[i] = 0;
        }
    }

    /** Commands on the result forms 27 and 28: go on to the next form, then back to the map (state 3 reloads the menu texts first). */
    private void handleGameMenu(int id) {
        if (id == 27 && getState() == 11) {
            replaceState(12);
            return;
        }
        replaceState(3);
    }

    /** Leaves the application (exit form 21, or exit state 16). */
    private void exitGame(boolean unconditional) {
        shutdown(unconditional);
        if (DemoApp.getInstance() != null) {
            DemoApp.getInstance().notifyDestroyed();
        }
    }

    /** Whether a player name is stored. */
    private boolean hasProfile() {
        return personName != null && personName.length > 0;
    }

    /** Whether a game can be resumed: a stage past the first has been reached. */
    private boolean first() {
        return focusItem != null && focusItem.currentIndex > 0;
    }

    /** Shows the "connecting" form before a request. */
    private void showWaitScreen() {
        setGameState(36);
    }

    /** Opens the nickname (39) and password (40) text-entry forms. */
    private void editNickname() {
        setGameState(39);
    }

    private void editPassword() {
        setGameState(40);
    }

    /** Starts the intro after the first-run splash: menu 6 is built, the gate stands at its height. */
    private void beginLevel() {
        replaceState(6);
    }

    /** The stage caption on entering the map (state 7). */
    private void buildMessage() {
        colorLabels = wrapLines(font2, BitmapFont.getGlyph(3), getContentWidth(), null);
        updateStageSelection();
        updateStagePreview();
    }

    /** After the stone's scroll on the map: the caption of the selected stage and the soft keys back. */
    private void updateBossMessage() {
        buildMessage();
        restoreTitle();
    }

    /** Commits the stage chosen on the map. */
    private void confirmStage() {
        if (blastPower >= 0) {
            focusItem.currentIndex = blastPower;
        }
    }

    /** The map selection (0 to 29) changed: the level record follows it. */
    private void updateStageSelection() {
        focusItem.loadLevelData(blastPower < 0 ? 0 : blastPower);
    }

    /** The map selection changed: the stage animation shows its stage. */
    private void updateStagePreview() {
        levelNumber = focusItem.findLevel(blastPower < 0 ? 0 : blastPower) - 1;
        stageAnim.selectByName(new StringBuffer().append("stage").append(levelNumber).toString());
    }

    /** The map is left only once the stone has risen back to its top (scrollStep). */
    private boolean isGameOver() {
        return scrollStep();
    }

    /** In-play cheat: shows the power-up message n. */
    private void buildOptions(int n) {
        setEventFlag(n);
    }

    /** Text for form 37: the logged-in nickname, or the status text. */
    private char[] buildStatusText(boolean withName) {
        char[] name = getPlayerName(false);
        if (withName && name != null) {
            return name;
        }
        return statusText;
    }

    /** Saves progress (a) and settings (b); true when both were written. */
    private boolean changeLives(int slot) {
        return isOnRow(slot) && isOnStage(slot);
    }

    /** Resets the key flags (loop start, entering play). */
    private void clear() {
        if (lock != null) {
            synchronized (lock) {
                for (int i = 0; i < flags.length; i++) {
                    flags[i] = 0;
                    flags2[i] = 0;
                }
            }
        }
    }

    /** Drops menu-only resources before a level loads. */
    private void clearHelp() {
        textSlots[0] = null;
        textSlots[1] = null;
        textSlots[2] = null;
    }

    private void clearHit(int channel) {
        barPositions[channel] = 0;
    }

    private void updateChannel(int channel) {
        if (channel < 0 || channel >= barPositions.length) {
            throw new IllegalArgumentException();
        }
    }

    /** Starts the level's chain (wave false) or the next chain when the board is empty (wave true); with none left the level is won. */
    private void handleBack(boolean wave) {
        LevelActor level = focusItem.cachedLevel;
        if (wave && chainsSpawned >= Math.max(1, level.maxSteps)) {
            stepCountdown(true);
            return;
        }
        if (!wave) {
            chainsSpawned = 0;
        }
        chainsSpawned++;
        entityList.spawnChain(level.tileCount, level.offset, level.speed);
    }

    public int chainsSpawned;

    /** The pause hook before the loop waits. */
    private void handleKeyInput() {
        if (!active) {
            markResourcesStale();
        }
    }

    private boolean hasEpisodeProgress() {
        return focusItem.currentIndex > 0 && focusItem.findLevel(focusItem.currentIndex - 1) != focusItem.findLevel(focusItem.currentIndex);
    }

    /** A row chosen directly (highlightIndex, -1 when none) waits to be acted on. */
    private boolean hasPendingSelection() {
        return highlightIndex != -1;
    }

    private void selectItem(int item, int value) {
        highlightIndex = -1;
        onMenuSelect(currentScreen, charIndex);
    }

    /** Caret blink for the text-entry forms: on for 500 ms, off for 500 ms. */
    private boolean isCursorVisible() {
        return (System.currentTimeMillis() / 500 & 1) == 0;
    }

    private boolean isFlagA(int bit) {
        return (activeMask2 & 1 << bit) == 0 && (activeMask & 1 << bit) == 0;
    }

    private boolean isFlagB(int bit) {
        return (activeMask2 & 1 << bit) != 0;
    }

    /** Whether "reset progress" has nothing to clear: no stage past the first, no award kept (group 2, which the reset clears). */
    private boolean isProgressEmpty() {
        for (int i = 0; i < 13; i++) {
            if (getItemState(i, 2)) {
                return false;
            }
        }
        return !first();
    }

    public final boolean isReady() {
        return ready;
    }

    private void setStateFlag(int bit) {
        stateFlags |= 1 << bit;
    }

    private void setActive(boolean on) {
        active = on;
    }

    private void leaveScreen() {
        clearListMenu();
    }

    private void openDialog(int id) {
        setGameState(id);
    }

    /** Re-reads the settings record "b". */
    private void loadOptions() {
        optionEnabled = hasFlag(1);
    }

    /** Countdown shown on form 1 (seconds). */
    private int optionValue() {
        return countdown;
    }

    /** Play-field y offset. */
    private int playerHeight() {
        return getFrameOffset();
    }

    /** Pops the next UI event (0 when none). */
    private int pollEvent() {
        int event = pendingKey;
        pendingKey = 0;
        return event;
    }

    private void refreshMenu() {
        reloadState();
    }

    private void refreshMenu(BitmapFont screen, int id) {
        setGameState(id);
    }

    private void refreshSelection() {
        selectedRow = -1;
        selectedColumn = -1;
    }

    /** Resets progress when no language has been chosen yet. */
    private void resetLevel(int index) {
        BitmapFont.setLangIndex(index);
    }

    private void selectMode(int mode) {
        gameMode = mode;
    }

    private void updateState(boolean redraw) {
        dirty = redraw;
    }

    /** The hint arrow of the first level: 0 while the chain rolls in, 1 once the poles stand. */
    private void setArrowState(int state) {
        arrowState = state;
    }

    public int arrowState;

    private void setScore(int index, int value) {
        colOffsets[index] = value;
    }

    /** Width limit for the HUD and score labels. */
    private int getStageHeight() {
        return getContentWidth();
    }

    private int getTextWidth() {
        return getContentWidth();
    }

    /** 1 while the loading bar spans the whole screen (state 1). */
    private int getTimerMode() {
        return getState() == 1 ? 1 : 0;
    }

    /** After the loop: sounds stop and the request queue closes. */
    private void stop() {
        stopAllSounds();
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    private void enterScreen(int state) {
        replaceState(state);
    }

    private void setMode(int mode, boolean reset) {
        gameMode = mode;
        if (reset) {
            actionLocked = false;
        }
    }

    /** Play-area offsets used by the helper classes. */
    public final int getOffsetX() {
        return clipX[0] >> 16;
    }

    public final int getOffsetY() {
        return getFrameOffset();
    }

    /** Key indexes the aimer reads (see updateKey): KEY_FIRE swaps the two balls (up), KEY_SELECT shoots (select). */
    public static final int KEY_FIRE = 15;
    public static final int KEY_LEFT = 17;
    public static final int KEY_RIGHT = 18;
    public static final int KEY_SELECT = 14;

    /** Whether key index k is down in this frame's snapshot. */
    public final boolean isKeyPressed(int k) {
        return (flags2[k] & 1) != 0;
    }

    /** Whether key index k went down since it was last read. */
    public final boolean wasPressed(int k) {
        return isCollected(k | 0x08000000);
    }

    public final boolean isKeyTapped(int k) {
        return isCollected(k);
    }

    /** Play runs (state 10, game mode 2) and takes input. */
    public final boolean isGameActive() {
        return getState() == 10 && gameMode == 2 && !inTransition;
    }

    public boolean inTransition;
    public boolean hintsHidden;
    public boolean spheresReady;
    public int stageOffset;
    public int extraBalls;
    public int threshold;


    public final int getPlayWidth() {
        return getContentWidth();
    }

    public final int getScreenWidth() {
        return screenWidth;
    }

    /** Width of the net's field: the play width. */
    public final int getFieldWidth() {
        return getContentWidth();
    }

    /** Horizontal centre of the play area, px. */
    public final int getBaseHeight() {
        return getOffsetX() + (getContentWidth() >> 1);
    }

    /** Hint flags: setFlag marks hint n shown, clearFlag drops it. */
    public final void setFlag(int n) {
        setEventFlag(n);
    }

    public final void setFlag(int n, boolean on) {
        if (on) {
            setEventFlag(n);
        } else {
            clearFlag(n);
        }
    }

    public final void clearFlag(int n) {
        activeMask &= ~(1 << n);
    }

    /** SphereButton hints 6 and 7 (bouncers) are shown once. */
    public final void setEntityValue(int n) {
        if (!hintsHidden) {
            setEventFlag(n);
        }
    }

    /** A chain has fully left the start: the roll-in ends. */
    public final void notifyClear(boolean all) {
        if (all && gameMode == 1) {
            flushSound(2);
        }
    }

    /** The pole cells of mode two are set again for a new chain. */
    public final void resetTiles() {
        if (focusItem.cachedLevel.isModeTwo()) {
            cursorSprite.hitTiles();
        }
    }

    /** A power-up was caught: its hint is shown once. */
    public final void applyTile(int type) {
        setEventFlag(type < 8 ? type : 7);
    }

    /** The shooter takes the next ball. */
    public final void advance() {
        bulletManager.swapActions();
    }

    public final void poolEntities() {
        bulletManager.poolEntities();
    }

    /** A shot hit a bouncer (3). */
    public final void setMode2(int n) {
        addStat(n, 1);
    }

    /** The demo clock: -1 runs on the wall clock, any other value pins the time (LevelActor.now). */
    public long fixedTime = -1;

    /** The command of a soft key: its label is the form's left (slot 4) or right (slot 5) label; -3 for none. */
    private static int findCommand(BitmapFont screen, char[] label) {
        if (label != null) {
            if (label == screen.getPrimaryName()) {
                return screen.getInfo()[3];
            }
            if (label == screen.getSecondaryName()) {
                return screen.getInfo()[4];
            }
        }
        return -3;
    }

    /** Index of the current level inside its episode (the episodes are the level groups of /levelflow.dat). */
    private int levelInEpisode(int episode) {
        int index = focusItem.currentIndex;
        for (int i = 0; i < episode && i < focusItem.levelLengths.length; i++) {
            index -= focusItem.levelLengths[i];
        }
        return index;
    }
}
