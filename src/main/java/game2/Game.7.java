package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener {
	public volatile boolean running;
	public static final int[] MENU_ENTRY_14 = {14, 5};
	public static final int[] MENU_ENTRY_17 = {17, 4};
	public static final int[] MENU_ENTRY_18 = {18, 6};
	public static final int[] MENU_ENTRY_15 = {15, 2};
	public static final int[] MENU_ENTRY_16 = {16, 8};
	public static int[] cursorColumns;
	public static int[] pageOffsets;
	public static int frameCounter;
	private char[][] messageLines;
	private int[][] labelPos;
	private char[][][] labelText;
	private int[] keyStates;
	private int[] pageTotals;
	private boolean timeAlert;
	private boolean dirty;
	private int[][] iconPos;
	private LevelActor bossSprite;
	private char[][] overlayLines;
	private int counter;
	private char[][] labelLines;
	private int cursorCol;
	private int hudCenterX;
	private int bottomEdgeY;
	private int gaugeY;
	private int columnX;
	private int columnGap;
	private int cellWidth;
	private int cellGap;
	private int angle;
	private int timeLeft;
	private int ammo;
	private int bottomLineY;
	private int multiplier;
	private boolean alternateMode;
	private int[][] blinkPositions;
	private LevelActor backgroundSprite;
	private LevelActor cursorSprite2;
	private int bottomPad;
	private LevelActor cursorLayer;
	private int enemyCount;
	private int bannerY;
	private int healthBonus;
	private int dangerY;
	private int jumpTime;
	private int selectedIndex2;
	private boolean busy;
	private boolean exitRequested;
	private int gridCols;
	private int centerLineX;
	private BitmapFont smallFont;
	private BitmapFont altFont;
	private BitmapFont font;
	private BitmapFont accentFont;
	private BitmapFont gameOverActor;
	private int endingIndex;
	public BitmapFont font2;
	public char[] backLabel2;
	public LevelActor backSprite;
	public LevelActor frontSprite;
	public int barPercent;
	public int centerOffsetX;
	public int anchorX;
	public int hudY;
	public int cursorX2;
	public int itemCount;
	public int headerHeight;
	public int brightness;
	public int focusIndex;
	public int scrollOffset;
	public int arrowY;
	public int pauseColor;
	public int hudX;
	public int hudHeight;
	public int hudWidth;
	public int hudTop;
	public int bannerText;
	public char[] helpText;
	public char[] creditsText;
	public char[] confirmLabel2;
	public char[] confirmLabel;
	public char[] infoText;
	public char[] creditChars;
	public char[] cancelLabel;
	public char[] endText;
	public char[] cancelLabel2;
	public char[][] colorLabels;
	public LevelActor bgSprite;
	public LevelActor focusItem;
	public SoundManager soundManager;
	public LevelActor camera;
	public Achievements achievements;
	public BlockerSprite[] effects;
	public ScorpionWeapon effects2;
	public LevelActor[] ballSprites;
	public char[][] hintLines;
	public int cameraScale;
	public int cameraTargetY;
	public int baseBonus;
	public LevelActor hudPanel;
	public Image backBuffer;
	public Image backBuffer2;
	public boolean showExtra;
	public boolean returnToAltState;
	public CombatAgent bulletManager;
	public BitmapFont cursorActor;
	public LevelActor headerSprite;
	public LevelActor cursorSprite;
	public FireballAimer dialog;
	public EntityList entityList;
	public char[] commandBuffer;
	public char[] commandText;
	public BitmapFont confirmActor;
	public Image frameImage;
	public Graphics currentGraphics;
	public int screenWidth;
	public int canvasHeight;
	public boolean autoAdvance;
	public int gameMode;
	public BitmapFont currentScreen;
	public int charWidth;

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
			playOnce(0);
			// fall through
		case 2:
		case 3:
		case 4:
			// Page 2 and its sound are released only when leaving states 9 to 13 or 18.
			if (oldState == 9 || oldState == 10 || oldState == 11 || oldState == 12 || oldState == 13
					|| oldState == 18) {
				BitmapFont.clearPage(2);
				stopSound();
			}
			this.commandBuffer = null;
			this.commandText = null;
			clearStateFlags(6);
			clearStateFlags(17);
			playOnce(1);
			this.gameOverActor = null;
			nextState = 34;
			break;
		case 6:
			if (gameOverActor != null)
				gameOverActor = null;
			if (oldState == 7) {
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
				startPlayer(0, 0);
				nextState = 29;
			} else if (oldState == 4) {
				nextState = 30;
				startPlayer(0, 0);
			} else if (oldState == 8)
				nextState = 6;
			else if (oldState == 2) {
				nextState = 6;
				startPlayer(0, 0);
			} else if (oldState == 1) {
				// If isDemoAvailable gives the same answer on each call, this resets the level
				// only when no demo is available.
				if (isDemoAvailable() && BitmapFont.getLangIndex() == -1 && !isDemoAvailable() || !isDemoAvailable())
					resetLevel(0);
				if (isDemoAvailable() && BitmapFont.getLangIndex() == -1) {
					nextState = 0;
				} else {
					nextState = 1;
				}
			} else if (oldState == 14) {
				nextState = 7;
				startPlayer(0, 0);
			} else if (oldState == 15)
				nextState = 1;
			else if (oldState == 16)
				nextState = endingIndex;
			else
				return;
			break;
		case 7:
			if (oldState == 3 || oldState == 4)
				startPlayer(0, 0);
			this.commandText = helpText;
			this.headerHeight = hudY;
			this.brightness = focusIndex;
			this.exitRequested = false;
			this.selectedIndex2 = 0;
			this.commandBuffer = backLabel2;
			buildMessage();
			closeMenu();
			return;
		case 8:
			nextState = 14;
			startPlayer(0, 0);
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
				playOnce(1);
				queueSound(1, -1);
				startPlayer(1, 0);
				flushSound(1);
				clear();
				return;
			}
			if (oldState == 9) {
				playOnce(1);
				queueSound(1, -1);
				startPlayer(1, 0);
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
			playOnce(1);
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
			hintLines = wrapText(font2, BitmapFont.getGlyph(135 + bossSprite.maxSteps), getPlayWidth(), bs);
			if (oldState != 9) {
				stopSound();
				clearHelp();
				if (oldState == 6 || oldState == 7) {
					BitmapFont.clearPage(1);
					stopSound();
				}
				clearStateFlags(8);
				clearStateFlags(17);
			}
			playOnce(0);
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
			playOnce(0);
			nextState = 34;
			break;
		case 16:
			nextState = 2;
			break;
		case 17:
			playOnce(1);
			// Both paths show the result, but only this one moves on to state 57.
			if (canPlayNext() && !autoAdvance) {
				showResult(endText, getOffset(true));
				setGameState(57);
				return;
			}
			showResult(endText, getOffset(true));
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
		Graphics cg = frameImage.getGraphics();
		int state = currentState();
		switch (state) {
		case 1:
			cg.setColor(0xffffff);
			cg.fillRect(0, 0, screenWidth, canvasHeight);
			if (gameOverActor != null)
				gameOverActor.drawImage(cg, screenWidth >> 1, canvasHeight >> 1, 3);
			// -65536 means there is no timer bar. barHeight is canvasHeight times 10, so for 320
			// it is 3200 and the bar sits at 3200*85/1000 = 272, which is 85% of the height.
			if (computeScrollOffset() != -65536) {
				int barHeight = canvasHeight * 1000 / 100;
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
			if (computeScrollOffset() != -65536 || h != 0 || busy) {
				// barPercent is also scaled by 10. For 300 this gives 3000, which puts y at 255.
				int barHeight = barPercent * 1000 / 100;
				int y = barHeight * 85 / 1000;
				if (state == 18 || state == 13)
					y += charWidth;
				char[][] b0;
				if (h != 0 || busy)
					b0 = buildLines(BitmapFont.getGlyph(1), null);
				else
					b0 = buildLines(BitmapFont.getGlyph(0), null);
				cg.setColor(0);
				// Moves the start up by lineOffset so the block of lines sits above y.
				int n = y - lineOffset(b0.length);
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
			drawMenuBackground(cg);
			bgSprite.drawTileAt(cg, 3, centerOffsetX, brightness - bgSprite.tileYs[3], false);
			if (headerHeight == cursorCol && !exitRequested) {
				char[] vc = BitmapFont.getGlyph(65701);
				font2.drawChars(cg, vc, 0, vc.length, screenWidth >> 1, timeLeft, 17);
				font2.drawChars(cg, colorLabels[0], 0, colorLabels[0].length, screenWidth >> 1, angle, 17);
				if (0 == 0) {
					int sx = columnX + columnGap;
					// Shows 5 numbers from a ring of 30, starting two before the selection. For
					// selectedIndex2 0 it shows 29, 30, 1, 2, 3. (n+31)%30 steps forward by one
					// with wraparound.
					int n = (selectedIndex2 - 2 + 30) % 30;
					BitmapFont fnt;
					for (int m = 0; m < 5; m++) {
						// n is never negative, so only the entry for number 1 uses font2.
						fnt = n <= 0 ? font2 : accentFont;
						vc = Integer.toString(n + 1).toCharArray();
						fnt.drawChars(cg, vc, 0, vc.length, sx, hudCenterX, 17);
						n = (n + 31) % 30;
						sx += cellWidth + cellGap;
					}
					bgSprite.drawTileAt(cg, 5, bottomEdgeY - bgSprite.tileXs[5], gaugeY - bgSprite.tileYs[5], false);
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
				int recomLen = getPlayHeight();
				int n = playerHeight();
				int a = gameMode;
				cg.setColor(0);
				cg.fillRect(0, 0, screenWidth, canvasHeight);
				int ts = backgroundSprite.tileCount;
				// Limits drawing to the play field until the clip is reset after the HUD.
				cg.setClip(camera.speed, 0, camera.state, canvasHeight + 0);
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
									backgroundSprite.countSteps(recomLen, backgroundSprite.tileCount - entityList.countEnds(), false) - (cursorSprite2.maxSteps >> 1),
									backgroundSprite.getMinStep(n, backgroundSprite.tileCount - entityList.countEnds()) - (cursorSprite2.speed >> 1));
						}
						if (entityList.isGroupFilled(2)) {
							cursorLayer.drawCurrent(cg,
									backgroundSprite.countSteps(recomLen, backgroundSprite.tileCount - 1, false) - (cursorSprite2.maxSteps >> 1),
									backgroundSprite.getMinStep(n, backgroundSprite.tileCount - 1) - (cursorSprite2.speed >> 1));
						}
					}

					headerSprite.drawBranches(cg);

					cursorActor.drawEntities(cg);
					soundManager.drawEntities(cg);
					achievements.paint(cg);
					dialog.paint(cg);
					if (isPlayingState())
						bulletManager.drawEntities(cg);
					soundManager.drawOverlay(cg);

					if (canStartDemo() && hasPendingActions()) {
						for (int i = 0; i < 4; i++) {
							if (isFlagB(i))
								hudPanel.drawTileAt(cg, 16 + i, blinkPositions[i][0], blinkPositions[i][1], false);
						}
					}
					if (gameMode == 2 && hasAnimations() && !alternateMode) {
						if (isFlagC(0))
							hudPanel.drawTileAt(cg, 11, iconPos[0][0], iconPos[0][1], false);
						final int w = getPlayHeight();
						// Icons 6 and 7 are shifted right by the play height. Icons 1 to 5 use
						// their stored positions as they are.
						for (int i = 1; i < 8; i++)
							if (isFlagC(i))
								hudPanel.drawTileAt(cg, 19 + i, iconPos[i][0] + (i < 6 ? 0 : w), iconPos[i][1], false);
					}

					// floating score labels
					int labelX = getPlayHeight();
					BitmapFont fnt = font;
					int lineHeight = fnt.getBaseWidth() + 2;
					// There are 40 floating label slots, and a negative key state marks a slot as
					// free.
					for (int a0 = 0; a0 < 40; a0++) {
						if (keyStates[a0] < 0)
							continue;
						int y = labelPos[a0][1];
						for (int b0 = 0; b0 < labelText[a0].length; b0++) {
							char[] vc = labelText[a0][b0];
							fnt.drawChars(cg, vc, 0, vc.length, labelPos[a0][0] + labelX, y, 3);
							y += lineHeight;
						}
					}
					if (gameMode == 2 && messageLines != null) {
						int msgX = getPlayHeight();
						BitmapFont msgFont = font;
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
							b0[0] = padNumber(minute);
							minLen = 3;
						}
						b0[1] = padNumber(second);
						labelLines = null;
						labelLines = wrapText(timeFont, BitmapFont.getGlyph(131242), getStageHeight(), b0);
						// Right-aligns the first minLen characters, 2 or 3 depending on the minute
						// digits, so that they end at enemyCount.
						int tx = enemyCount - timeFont.measureChars(labelLines[0], 0, minLen);
						timeFont.drawChars(cg, labelLines[0], 0, labelLines[0].length, tx, healthBonus, 20);
						if (timeAlert)
							hudPanel.drawTileAt(cg, 20, iconPos[1][0], iconPos[1][1], false);
					} else {
						s = formatLabel(cameraScale, BitmapFont.getGlyph(123), "", BitmapFont.plus, BitmapFont.minus, ',', '.');
						smallFont.drawChars(cg, s.toCharArray(), 0, s.length(), bottomLineY, healthBonus, 17);
					}

					if (bottomPad > 0) {
						cg.drawImage(backBuffer2, camera.speed, dangerY, 0);
					}

					if (dirty) {
						BitmapFont bonusFont = smallFont;
						char[] vc = Integer.toString(baseBonus + getCounter(0)).toCharArray();
						int w = bonusFont.measureChars(vc, 0, vc.length) + 8;
						cg.setColor(0x800080);
						int h = bannerY + 4;
						cg.fillRect(4, h, w, bonusFont.getBaseWidth() + 8);
						bonusFont.drawChars(cg, vc, 0, vc.length, 8, h + 4, 20);
					}

					cg.setClip(0, 0, screenWidth, canvasHeight + 0);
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
		// && binds tighter than ||, so overlay line 0 alone is enough to draw the overlay block.
		if (overlayLines[0] != null || overlayLines[2] != null && confirmActor != null) {
			int y = 0;
			cg.setClip(0, 0, screenWidth, canvasHeight);
			int n = confirmActor.getBaseWidth() + 1;
			for (int k = 0; k < 3; k++) {
				char[] vc = overlayLines[k];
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

		playSoundAt(7, v);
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
			for (a0 = 0; keyStates[a0] >= 0; a0++)
				;
			BitmapFont fnt = font;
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
			labelText[a0] = wrapText(fnt, vc, getStageHeight(), b1);
			// Total label height is lines times (baseWidth + 2), minus the trailing gap.
			int n = (fnt.getBaseWidth() + 2) * labelText[a0].length - 2;
			int maxWidth = 0;
			for (int i = 0; i < labelText[a0].length; i++) {
				maxWidth = Math.max(fnt.measureChars(labelText[a0][i], 0, labelText[a0][i].length), maxWidth);
			}
			int h = maxWidth >> 1;
			// Keeps the whole label horizontally between 0 and getStageHeight(), and below
			// camera.tileCount by half its height.
			labelPos[a0][0] = Math.min(Math.max(x, h), getStageHeight() - h);
			labelPos[a0][1] = Math.max(y, camera.tileCount + (n >> 1));
			// Zero claims the slot, so the next label and the paint loop treat it as in use.
			keyStates[a0] = 0;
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
			createForm(x, 1, BitmapFont.getGlyph(14), creditsText, -2, helpText, y);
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
			createForm(x, y, BitmapFont.getGlyph(label), creditChars, -2, helpText, focusIndex);
			queueMessage(x, 0, BitmapFont.getGlyph(textGlyph), bigVc, -1);
			return takeResult();
		}
		BitmapFont fnt = currentScreen;
		if (!canAct())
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
		int state = currentState();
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
}
