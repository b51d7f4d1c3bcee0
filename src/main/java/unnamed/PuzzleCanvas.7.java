package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class PuzzleCanvas extends GameCanvas {
	// --- Screen dimensions and state flags ---
	static PuzzleCanvas instance;
	static int screenWidth, screenHeight;
	static int centerX, bottomY;
	static int screenWidth2, screenHeight2;

	static boolean paused = false;
	static int speed = 1;
	static int mode2 = 0;

	static boolean dirty = false;

	static boolean loaded = false;
	static String[] labels2 = new String[175];
	static int textColor = 0xffffff;

	static String message;
	static int lastKeyCode;
	static int keyState;
	static int lastKey;

	static int bandHeight;
	static int scrollOffset2;

	// --- Static lookup tables ---
	static final int[] shifts = { 8, 0, 16 };

	static final int[] bitMasks = { 0, 1, 2, 4 };

	static int[] glyphHeights;
	static int[] fontColors;
	static boolean[] glyphUpperCase;

	static int drawPhase;

	static final char charLimit = (char) (MAP_SIZE - 1);
	static final int boardMaxX = MAP_SIZE;
	static final int charStep = boardMaxX + 1;
	static final int boardSlot = charStep + 1;
	static final int minRow = laneStart + 1;
	static final int clipRight = laneEnd + 1;

	// --- Cell effect records read by drawCellEffects ---
	static final short[] cellData = new short[400];
	static int cellCount2 = 0;
	static int progress = 0;
	static int capacity;
	static int columnCount = 3;

	// --- Ambient particle pool: 4 slots of 4 values each ---
	static final int[] particleData = new int[4 * 4];
	static boolean particlesActive = false;
	static int particleTick = 0;

	private static boolean soundEnabled = true;
	private static Player player = null;
	private static String[] soundNames = new String[25];
	private static Object[] soundData = new Object[25];
	private static String soundListPath = "";
	private static final String[] mimeTypes = { "", "", "", "", "" };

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
		for (int index = 0; index < "".length(); index++) {
			int delay = (particleTick - offset) * 4;
			if (offset > particleTick) { // not yet sliding
				int cellX = index * 18;
				graphics.setClip(28 + cellX, top, 36, 36);
				drawSprite(graphics, (int) "".charAt(index), 28 + cellX - 1, top - 1, 20);
				int txX = 28 + cellX - 1 + 9;
				int txY = top - 1 + 18;
				graphics.clipRect(txX, txY, getImageWidth(160), getImageHeight(160));
				drawSprite(graphics, 160, txX, txY, 20);
				drawWrappedText(graphics, txX, txY, (long) index);
				allDone = false;
			} else {
				int cellX = index * 18;
				int slide = -delay;
				if (delay < 86 + index * 36) {
					graphics.setClip(28 + cellX, top - slide, 36, 36);
					drawSprite(graphics, (int) "".charAt(index), 28 + cellX - 1, top - slide - 1, 20);
					int txX = 28 + cellX - 1 + 9;
					int txY = top - slide - 1 + 18;
					graphics.clipRect(txX, txY, getImageWidth(160), getImageHeight(160));
					drawSprite(graphics, 160, txX, txY, 20);
					drawWrappedText(graphics, txX, txY, (long) index);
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
										drawCellSprite(graphics, x, y, lane, 0);
										break;
									}
									drawCellSprite(graphics, x, y, lane, progressX);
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
								char frameOffset = "".charAt(2 * phase + 1);
								graphics.clipRect(x, y,
										"".charAt(2 * phase),
										"".charAt(2 * phase + 1));
								drawSprite(graphics, 6, x, y - frameOffset, 20);
								break;
							}
							case 4: {
								int phase = 0;
								if (frame >= 2) {
									phase = 4 - frame;
								}
								int frameShift = phase * (getImageWidth(38) / 3);
								graphics.clipRect(Math.max(x, progressX), y, getImageWidth(38) / 3, getImageHeight(38));
								drawSprite(graphics, 38, x - frameShift, y, 20);
								break;
							}
							case 5: {
								int phase = frame;
								if (frame >= 3) {
									phase = 6 - frame;
								}
								char frameOffset = "".charAt(2 * phase + 1);
								char frameWidth = "".charAt(2 * phase);
								char frameHeight = "".charAt(2 * phase + 1);
								graphics.clipRect(Math.max(x, progressX), y, frameWidth, frameHeight);
								drawSprite(graphics, 6, x, y - frameOffset, 20);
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
		char sprite = "".charAt(index);
		int drawX = x - (getImageWidth(sprite) >> 1);
		int spriteHeight = getImageHeight(sprite);
		int drawY = y - (spriteHeight >> 1);

		short headOffsetY = (short) "".charAt(bodyFrame * 2 + 1);
		short headWidth = (short) "".charAt(bodyFrame * 2 + 0);
		short headHeight = (short) "".charAt(bodyFrame * 2 + 1);
		int headX = x - (getImageWidth(152) >> 1);
		int headY = drawY + spriteHeight - headHeight - headHeight / 5;

		short eyeOffsetY = (short) "".charAt(eyeFrame * 2 + 1);
		short eyeWidth = (short) "".charAt(eyeFrame * 2 + 0);
		short eyeHeight = (short) "".charAt(eyeFrame * 2 + 1);

		int leftIndex = bodyFrame
				* ("".length() / columnCount) + eyeFrame * 2;
		int leftX = headX + (short) "".charAt(leftIndex + 0);
		int leftY = headY + (short) "".charAt(leftIndex + 1);
		int rightIndex = bodyFrame
				* ("".length() / columnCount) + eyeFrame * 2;
		int rightX = headX + (short) "".charAt(rightIndex + 0);
		int rightY = headY + (short) "".charAt(rightIndex + 1);

		graphics.setClip(drawX, drawY, getImageWidth(sprite), spriteHeight);
		drawSprite(graphics, (int) sprite, drawX, drawY, 20);

		if (!blink) {
			graphics.setClip(headX, headY, headWidth, headHeight);
			drawSprite(graphics, showEffects ? 7 : 152, headX, headY - headOffsetY, 20);
			graphics.setClip(leftX, leftY, eyeWidth, eyeHeight);
			drawSprite(graphics, 19, leftX, leftY - eyeOffsetY, 20);
			graphics.setClip(rightX, rightY, eyeWidth, eyeHeight);
			drawSprite(graphics, 19, rightX, rightY - eyeOffsetY, 20);
		} else {
			graphics.setClip(headX, headY, getImageWidth(84), getImageHeight(84));
			drawSprite(graphics, 84, headX, headY, 20);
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
						char dropHeight = "".charAt(phase * 2 + 0);
						char dropOffsetY = "".charAt(phase * 2 + 1);
						graphics.setClip(particleData[j + 0], particleData[j + 1], getImageWidth(122), dropHeight);
						drawSprite(graphics, 122, particleData[j + 0], particleData[j + 1] - dropOffsetY, 20);
						graphics.setClip(particleData[j + 0], particleData[j + 1], getImageWidth(122), dropHeight);
						drawSprite(graphics, 122, particleData[j + 0], particleData[j + 1] - dropOffsetY, 20);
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
					in.skip(perID);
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
						in.skip(len);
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
						if ((format = "".charAt(soundNum)) != -1) {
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
					mask |= 1 << "".charAt(mi);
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
		keyMap = keyMap1;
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
		initResources();
		resetInput();
		loadSoundData(1, true);
		loadTableHeader();
		loadImages(0, true);
		// prepare base label height
		initLabelHeight();
		updateViewport();
		initSizes();
	}

}
