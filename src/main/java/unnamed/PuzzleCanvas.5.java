package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas: menu handling and screen rendering.
 */
public final class PuzzleCanvas
		extends GameCanvas {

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
	static boolean hidden = false;
	static boolean interrupted = false;
	static String statusText = "";

	static String[] labels2 = new String[175];
	static int textColor = 0x00FFFFFF;

	static int keyStates;
	static int keysPressed;
	static int keysReleased;

	static final int[] shifts = {8, 0, 16};
	static final int[] bitMasks = {0, 1, 2, 4};

	static Font defaultFont = Font.getDefaultFont();
	static Font[] fonts;
	static int[] glyphHeights;
	static int[] fontColors;

	static final char charLimit = (char) (cellCount - 1);
	static final int cellLimit = cellCount;
	static final int rowLimit = rowCount + 1;
	static final int colLimit = colCount + 1;

	static final long[] bitboards = new long[maskCount];
	static final long[] grid2 = new long[maskCount];

	static final int[] boxX = new int[30];
	static final int[] boxY = new int[30];
	static final int[] boxType = new int[30];
	static final int[] boxActive = new int[30];

	static final int[] hintFrom = new int[36];
	static final int[] flashTimer = new int[36];

	static boolean busy = false;

	static int foundFlag;

	static boolean hintEnabled = true;

	static int flagBits;

	static boolean hasBackdrop = false;

	static int inputBits;

	static int menuType;

	static final boolean[] flagsTable = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx"
			.length()];

	static final String[] menuItems = new String[32];

	static int labelCount;
	static int menuIndex;
	static int animTick;
	static int mode = 1;
	static int pendingScreen = -1;
	static int animFrame = 0;
	static int cursor = 0;
	static int lastScreen = -1;
	static int nameSlot = 0;
	static int counter;

	static short[] columnHeights2 = new short[20];

	static int frameCounter = 0;

	static String codeSequence = null;

	static int textWidth;
	static int fadeSteps = 10;
	static int originY = 0;
	static int bottomOffset = 108;
	static boolean stateChanged;

	private static void drawLabelBox(Graphics graphics, int strIdx, int strIndex2) {
		int textWidth = screenWidth;
		int textWidth2;
		if (strIdx != -1) {
			textWidth2 = measureSubstring(labels2[strIdx], 0, labels2[strIdx].length(), 2);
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
			labelKeys = "";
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
			labelKeys = "";
			codeSequence = "";
			bindSoftKey(1);
		} else if ((menuType == 5) || (menuType == 6) || (menuType == 7)) {
			labelKeys = "";
		} else if (menuType == 2) {
			labelKeys = "";
			bindSoftKey(1);
		}
		labelCount = labelKeys.length();
		int[] skips = new int[] {-1, -1};
		if (menuType == 0) {
			if (Game.gameMode < 1) {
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
			textWidth = layoutString(menuItems[menuIndex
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

	private static void handleInput() {
		int count = 1;
		switch (menuType) {
		case 0:
			if (menuItems[menuIndex] == labels2[29]) {
				if (Game.gameMode > 0 && !Game.gameSaved) {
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
				String str = "";
				if (level == 3) {
					str = "";
				} else if (level == 4) {
					str = "";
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
				Game.gameMode = Game.savedMode;
				pendingScreen = 0;
				Game.savedState = 4;
				Game.savedSubState = 0;
				cursor = 0;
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
				if (Game.gameMode > 0) {
					Game.saveGame();
				}
				if (Game.savedMode == 0 || Game.gameMode == 0) {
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
				Game.midlet.destroyApp(true);
			} else if (menuItems[menuIndex] == labels2[43]) {
				setMenuType(0);
				count = 0;
			}
			// no break: the selection is then checked as in case 7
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
		if (Game.gameMode != 2) {
			hasBackdrop = false;
			playSound(7, 1);
		} else if (!hasBackdrop) {
			hasBackdrop = true;
			controlSound(7, 0, 1);
		}
		if (Game.gameMode >= 1) {
			setScreen(pendingScreen);
			Game.setState(Game.savedState);
			Game.subState = Game.savedSubState;
			animFrame = cursor;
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
			if (Game.gameMode == 2) {
				if (setKeyLabels(Game.score, Game.bestScore)) {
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
		Game.gameMode = level;
		startLevel(level);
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
					int dx = "".charAt(2);
					drawSpriteDefault(graphics, dx, x, iconY - offset, 20);
					graphics.setClip(0, 0, screenWidth, screenHeight);
					x = x + (labelWidth + 2 * iconSize);
					graphics.setClip(x, iconY, iconSize, iconSize);
					dx = "".charAt(2);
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
				int dx = "".charAt(2);
				drawSpriteDefault(graphics, dx, x, iconY - offset, 20);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				x = x + (labelWidth + 2 * iconSize);
				graphics.setClip(x, iconY, iconSize, iconSize);
				dx = "".charAt(2);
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
					value = labels2["".charAt(Game.difficulty)];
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
		int txtW = getCharWidth('v', 5);
		int labelWidth = measureString(labels2[98], 2);
		drawIndexedString(graphics, 98, (screenWidth - labelWidth) / 2, x, 2, 1);
		graphics.setColor(0xFFFF00);
		drawAlignedString(graphics, "", 0, "".length(), 1, 0, 5, 1);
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
		int spaceWidth = getCharWidth(' ', 0);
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
					drawSubstring(graphics, Game.highScoreNames, k * 3, 3, centerX - 30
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
					nameSlot, 0);
			drawInt(graphics, Game.highScores[0], centerX, y, 0);
			drawSubstring(graphics, Game.highScoreNames, 0, 3, centerX - x2, y, 0);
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
}
