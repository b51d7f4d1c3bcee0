package game2;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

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
	private short[] spinnerValues;
	private byte[] soundFlags;
	private Player[] players;
	private Thread gameThread;
	private boolean threadRunning;
	private LevelActor titleActor;
	private long screenTime;
	private int countdown;
	private BitmapFont previousScreen;
	private int[] keyCodes;
	private byte[] levelData;
	private int levelWidth;
	private int levelHeight;
	private int levelCount;
	private char[][] levelNames;
	private int[][] levelScores;
	private char[][][] menuTexts;
	private int[] itemWidths;
	private int[] itemHeightTable;
	private boolean layoutDirty;
	private boolean[][] cellFlags;
	private boolean[] unlockedLevels;
	private boolean recordsLoaded;
	private int[] bestScores;
	private int[] bestTimes;
	private int[][] tilePositions;
	private LevelActor cursorActor;
	private char[][] helpLines;
	private long tickTime;
	private byte[] settings;
	private int settingsVersion;
	private boolean[] keysDown;
	private boolean keysChanged;
	private char[][] scoreNames;
	private Vector eventQueue;
	private byte[][] resourceData;
	private boolean lowerCase;
	private int scrollX;
	private int scrollY;
	private boolean composing;
	private String[] soundFiles;
	private StringBuffer textBuffer;
	private boolean textChanged;
	private int textWidth;
	private int[] lineOffsets;
	private Vector commandQueue;
	private boolean commandPending;
	private int[] scoreBonuses;
	private int bonusIndex;
	private Object renderLock;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int headerHeight;
	private int footerHeight;
	private int lineHeight;
	private int marginX;
	private int marginY;
	private int columnWidth;
	private int rowHeight;
	private int titleY;
	private int listY;
	private int currentLevel;
	private int selectedLevel;
	private int scrollOffset;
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
	private int arrowX;
	private int arrowY;
	private int arrowSpacing;
	private int panelX;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	private int gaugeValue;
	private int gaugeMax;
	private int blinkTimer;
	private int blinkPeriod;
	private boolean blinkVisible;
	private int animationFrame;
	private int[] animationDelays;
	private int animationTimer;
	private int animationIndex;
	private boolean animationLooping;
	private int fadeLevel;
	private int fadeStep;
	private Game parentCanvas;
	private int canvasWidth;
	private int canvasHeight;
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
	private String[] menuLabels;
	private int activeSpinner;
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
	public Scene scene;
	public LevelActor playerActor;
	public ItemTable itemTable;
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
	public int[] highScores;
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
	public Overlay overlay;
	public BitmapFont gameOverMenu;
	public LevelActor leftArrow;
	public LevelActor rightArrow;
	public Timeline timeline;
	public ExtrasPanel extras;
	public char[] digitChars;
	public char[] nameText;
	public char[] numberText;
	public boolean caretVisible;
	public char[] leftSoftLabel;
	public char[] rightSoftLabel;
	public BitmapFont inputMenu;
	public Image frameImage;
	public Graphics frameGraphics;
	public int frameDelay;
	public long frameStart;
	public int fps;
	public int frameCount;
	public char[] versionText;
	public boolean demoMode;
	public Navigator navigator;
	public GameListener listener;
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
	public int screenId;
	public int maxNameLength;
	public int nameCursor;

	static {
		int[] reservedKeys = {19, 20};
		// Index 0 to 3 turns a quarter each step, and index (i + 2) % 4 is the opposite direction.
		directionX = new int[]{1, 0, -1, 0};
		directionY = new int[]{0, 1, 0, -1};
	}

	public final char[] copyChars(int rank, char[] name, int score) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(rank).append(BitmapFont.lookupString(65694)).append(" ");
		StringBuffer shortName = new StringBuffer();
		// Names longer than 6 characters are cut to 6 and marked, and an empty name adds nothing.
		// name must not be null.
		if (name.length > 6) {
			shortName.append(name, 0, 6);
			shortName.append(BitmapFont.lookupString(65));
		} else if (name.length != 0) {
			shortName.append(name, 0, name.length);
		}

		buffer.append(shortName.toString().toCharArray());
		buffer.append(" ").append(BitmapFont.lookupString(65693)).append(" ").append(score);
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
			int viewType = currentScreen.getViewType();
			if (viewType != 1) {
				boolean changed = false;
				if (activeSpinner != -1) {
					int base = activeSpinner * 7;
					boolean vertical = spinnerValues[base + 5] == 1;
					short spinnerValue = spinnerValues[base + 0];
					int maximum = spinnerValues[base + 2];
					short limit = spinnerValues[base + 4];
					short step = spinnerValues[base + 1];
					boolean stepped = spinnerValues[base + 6] == 1;
					int[] increaseKeys;
					if (!vertical) {
						increaseKeys = INCREASE_KEYS;
					} else {
						increaseKeys = VERTICAL_INCREASE_KEYS;
					}
					short newValue;
					// Increase keys win over decrease keys pressed in the same tick. Decreasing
					// never goes below 0.
					if (!wasAnyKeyPressed(increaseKeys)) {
						int[] decreaseKeys;
						if (!vertical) {
							decreaseKeys = DECREASE_KEYS;
						} else {
							decreaseKeys = VERTICAL_DECREASE_KEYS;
						}
						if (wasAnyKeyPressed(decreaseKeys)) {
							newValue = (short) Math.max(spinnerValue - 1, 0);
						} else if (!stepped) {
							newValue = spinnerValue;
						} else if (!wasAnyKeyPressed(CONFIRM_KEYS) || spinnerValue >= limit - step) {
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
					spinnerValues[base + 0] = newValue;
					changed = spinnerValue != newValue;
				}
				// The menu is rebuilt only when the value actually moved.
				if (changed) {
					refreshMenu(currentScreen, this.screenId);
				}
			}

			// A pending selection ends the tick here, so key, timeout and interval handling all
			// wait for a later tick.
			if (hasPendingSelection()) {
				int selection = currentScreen.getSelection();
				selectItem(selection, selection);
				return;
			}

			boolean textView = viewType == 4 || viewType == 8;
			if (viewType == 4) {
				// Letter entry with multi-tap keys
				if (!composing && (caretBlinkTimer -= elapsed) < 0) {
					caretBlinkTimer = 500;
					caretVisible = !caretVisible;
					refreshTextInput();
				}
				if (wasKeyPressed(10)) {
					lowerCase = !lowerCase;
					if (composing) {
						replaceLastChar(keyLetters[tapKeyIndex][tapCharIndex]);
					}
					tapTimer = 1000;
				} else if (wasKeyPressed(15)) {
					handleCursorKey();
				} else if (wasKeyPressed(16)) {
					handleCursorKey();
				} else if (wasKeyPressed(17)) {
					eraseLetter();
				} else {
					for (int key = 0; key < keyLetters.length; key++) {
						if (wasKeyPressed(0 + key)) {
							// Pressing the same key again while its letter is open cycles through
							// that key's letters. Once the tap timer has expired, tapKeyIndex is
							// -1, so the next press starts a new letter.
							if (tapKeyIndex == key && keyLetters[key].length > 1) {
								tapCharIndex = (tapCharIndex + 1) % keyLetters[key].length;
								replaceLastChar(keyLetters[key][tapCharIndex]);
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
								refreshTextInput();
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
							refreshTextInput();
						}
					}
				}
			} else if (viewType != 8) {
				if (textView && wasKeyPressed(16) || !textView && wasAnyKeyPressed(INCREASE_KEYS)) {
					currentScreen.selectNext();
				} else if (textView && wasKeyPressed(15) || !textView && wasAnyKeyPressed(DECREASE_KEYS)) {
					currentScreen.selectPrevious();
				}
			} else {
				// Digit entry
				if (!composing && (caretBlinkTimer -= elapsed) < 0) {
					caretBlinkTimer = 500;
					caretVisible = !caretVisible;
					refreshTextInput();
				}
				if (wasKeyPressed(15)) {
					handleCursorKey();
				} else if (wasKeyPressed(16)) {
					handleCursorKey();
				} else if (wasKeyPressed(17)) {
					eraseDigit();
				} else if (numberText.length < maxNumberLength) {
					for (int key = 0; key < digitChars.length; key++) {
						if (wasKeyPressed(0 + key)) {
							char digit = digitChars[key];
							char[] text = new char[numberText.length + 1];
							System.arraycopy(numberText, 0, text, 0, numberText.length);
							text[numberText.length] = digit;
							numberText = text;
							refreshTextInput();
						}
					}
				}
			}

			if (textView && wasKeyPressed(14) || !textView && wasAnyKeyPressed(CONFIRM_KEYS)) {
				activateSelection();
			} else if (wasKeyPressed(21)) {
				char[] label = this.leftSoftLabel;
				int command = currentScreen.findCommand(label);
				// findCommand gives -3 for no command, -2 to activate the selection, -1 for
				// handleCommand, and otherwise a screen to show.
				if (command != -3) {
					if (command != -2) {
						if (command != -1) {
							showScreen(command);
						} else {
							handleCommand(currentScreen, this.screenId, label);
						}
					} else {
						activateSelection();
					}
				}
			} else if (wasKeyPressed(22)) {
				char[] label = this.rightSoftLabel;
				int command = currentScreen.findCommand(label);
				if (command != -3) {
					if (command != -2) {
						if (command == -1) {
							handleCommand(currentScreen, this.screenId, label);
						} else {
							showScreen(command);
						}
					} else {
						activateSelection();
					}
				}
			}
		}

		int timeout = currentScreen.getTimeout();
		// Timeouts act only for screen kinds 6, 8 and 17.
		if (timeout != -1 && this.screenTime > timeout) {
			int screen = this.screenId;
			int kind = getScreenKind();
			if (kind == 6 || kind == 8 || kind == 17) {
				onTimeout(screen);
			}
		}

		int interval = currentScreen.getTickInterval();
		// Subtracting the interval keeps the overshoot. For example, interval 1000 and tickTime
		// 1040 leave 40 toward the next tick. Only one interval is used up per call.
		if (interval != -1 && tickTime > interval) {
			tickTime -= (long) interval;
			int screen = this.screenId;
			int kind = getScreenKind();
			if (kind == 6 || kind == 8 || kind == 17) {
				// Screens 3 and 5 only toggle the blink flag on each interval.
				if (screen == 3 || screen == 5) {
					blinkOn = !blinkOn;
					return;
				}
				if (screen == 1) {
					countdown--;
					// The countdown runs out only after it passes zero. If changeLives(-1) returns
					// true, a high score leads to screen 37, first through the navigator when no
					// player name is stored, and otherwise to screen 3. If it returns false, the
					// game goes to screen 26.
					if (countdown < 0) {
						if (changeLives(-1)) {
							if (isHighScore()) {
								if (getPlayerName(false).length == 0) {
									setPendingScreen(37);
									navigator.show(listener);
									return;
								}
								showScreen(37);
								return;
							}
							showScreen(3);
							return;
						}
						showScreen(26);
						return;
					}
					currentScreen.setLines(buildTimerLines());
				}
			}
		}
	}
}
