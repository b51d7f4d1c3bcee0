package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas
{
    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int bottomY;
    static int centerY;
    static int contentTop;
    static boolean started = false;
    static int level = 1;
    static int frameCount = 0;
    static boolean keyLocked = false;
    static boolean repaintPending = false;
    static String message = "";
    static String[] labels2 = new String[175];
    static int textColor = 16777215;
    static int scrollX;
    static int scrollY;
    static final int[] fontStyles = {0, 1, 2, 4};
    static final int[] fontFaces = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] wrappedLines;
    static int[] lineWidths;
    static int[] lineHeights;
    static final int lastTextIndex = "".length() - 1;
    static final int emptyCell = PuzzleCanvas.emptyLayer;
    static final int wallCell = PuzzleCanvas.wallLayer + 1;
    static final int goalCell = PuzzleCanvas.goalLayer + 1;
    static final int blockCell = PuzzleCanvas.blockLayer + 1;
    static final long[] bitboards = new long[PuzzleCanvas.layerCount];
    static int bestCell = -1;
    static int difficulty = 2;
    static int progress = 0;
    static int bestScore = 0;
    static int cursorRow;
    static int cursorCol2;
    static int resultDelta;
    static int resultCell;
    static int flagBits;
    static boolean soundFlag = false;
    static int menuFlags;
    static int menuId;
    static boolean leftArrowHeld = false;
    static boolean rightArrowHeld = false;
    static final boolean[] flagsTable = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static final int[] indexTable = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
    static int letterIndex = 0;
    static final String[] menuTexts = new String[32];
    static int menuItemCount;
    static int menuCursor;
    static int animTick;
    static boolean locked = false;
    static int mode = 1;
    static int animFrame = 0;
    static int markedItem = -1;
    static int nameCursor = 0;
    static int nameChar = 0;
    static int counter;
    static short[] slotValues = new short[20];
    static int filledCount = 0;
    static final int[] markerTable = new int[16];
    static int glyphWidth = 0;
    static int slideOffset;
    static int descriptionHeight;
    static int originX = 0;
    static int originY = 0;
    static int bottomOffset = 108;
    static int panelSize = 216;
    static boolean dialogOpen;

    static boolean handleInput() {
        int keys = Game.keysPressed;
        if ((Game.keysPressed & 0x800000) != 0 && checkKeyState(1, 1)) {
            if (mode != 8 && mode != 10 && mode != 11 && mode != 12) {
                if ((flagBits & 1) != 0 && menuId == 2) {
                    openMenu(1);
                } else if (mode != 4 && mode != 9) {
                    openMenu(0);
                } else {
                    filledCount = 0;
                    for (int i = 0; i < 20; i++) {
                        slotValues[i] = 1;
                    }
                    openMenu(0);
                }
            } else {
                openMenu(4);
            }
            dialogOpen = false;
            setScreen(0);
            return false;
        }
        if ((menuFlags & 1) != 0) {
            if ((keys & 0x10000) != 0) {
                if (markedItem < 0) {
                    markedItem = menuCursor;
                } else {
                    markedItem = -1;
                }
                applySelection();
                return false;
            }
            if ((keys & 0x8000) != 0) {
                menuCursor = (menuCursor + 1) % menuItemCount;
                if (menuId != 5 && menuId != 7 && menuId != 6 && menuId != 2) {
                    descriptionHeight = layoutText(menuTexts[menuCursor + menuItemCount], 0,
                            menuTexts[menuCursor + menuItemCount].length(), 145, 70, 4, true);
                }
                return false;
            }
            if ((keys & 0x4000) != 0) {
                menuCursor = (menuCursor + menuItemCount - 1) % menuItemCount;
                if (menuId != 5 && menuId != 7 && menuId != 6 && menuId != 2) {
                    descriptionHeight = layoutText(menuTexts[menuCursor + menuItemCount], 0,
                            menuTexts[menuCursor + menuItemCount].length(), 145, 70, 4, true);
                }
                return false;
            }
            if ((keys & 0x3000) != 0) {
                boolean skipLevelItem = "".length() <= 1;
                int item = menuCursor;
                if (skipLevelItem && menuCursor >= 1) {
                    item++;
                }
                if (menuId == 3) {
                    if (item == 0) {
                        setSoundEnabled(!isSoundEnabled());
                        soundFlag = isSoundEnabled();
                        if (!soundFlag) {
                            playSound(7, 1);
                        } else {
                            startSound(7, 0, 1);
                        }
                    } else if (!skipLevelItem && item == 1) {
                        if ((keys & 0x1000) != 0) {
                            Game.levelSetting = (5 + Game.levelSetting - 1) % 5;
                        } else {
                            Game.levelSetting = (Game.levelSetting + 1) % 5;
                        }
                        Game.applyLevelSetting();
                        openMenu(3);
                        menuCursor = 1;
                        descriptionHeight = layoutText(menuTexts[menuCursor + menuItemCount], 0,
                                menuTexts[menuCursor + menuItemCount].length(), 145, 70, 4, true);
                    } else if (item == 2) {
                        Game.vibrationMode = Game.vibrationMode == 1 ? 0 : 1;
                    } else if (item == 3) {
                        Game.showHints = !Game.showHints;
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
                openMenu(0);
                setScreen(0);
                return false;
            }
            if ((keys & 0x400000) != 0) {
                setSoundEnabled(true);
                clearSoftKeys();
                openMenu(0);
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
                glyphWidth = measureText("".charAt(indexTable[letterIndex]), screenWidth - 2,
                        screenHeight - 14 - getFontHeight(2) - 123, 2, false);
                return false;
            }
            if ((keys & 0x1000) != 0) {
                letterIndex--;
                if (letterIndex == -1) {
                    letterIndex = "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - 1;
                }
                rightArrowHeld = true;
                glyphWidth = measureText("".charAt(indexTable[letterIndex]), screenWidth - 2,
                        screenHeight - 14 - getFontHeight(2) - 123, 2, false);
                return false;
            }
        } else if (mode == 8) {
            if ((keys & 0x4000) != 0) {
                scrollPage(-1);
                return false;
            }
            if ((keys & 0x8000) != 0) {
                scrollPage(1);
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
		return ((Game.frameCounter % rate) == rate-1) && (Game.keysHeld & flags) != 0;
	}
	
    private static void setScreen(int s) {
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
            glyphWidth = measureText("".charAt(indexTable[letterIndex]), screenWidth - 2,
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
        if (Game.gameState == 3 || Game.gameState == 10){
            return;
        }
        
        boolean selIsOccupied;
        int selx, sely, ex, ey;
        int rad, sw;
        long selCell = bitAt(cursorCol2, cursorRow);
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
            if (Game.gameState == 12 || Game.gameState == 11) {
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
            mw = (getCharWidth((char)('0' + (score / 10)), 4) +
                  getCharWidth((char)('0' + (score % 10)), 4));
        } else {
            mw = getCharWidth((char)('0' + score), 4);
        }

        int ox = centerX - ((lw + mw) >> 1);
        int vx = ox + lw + getCharWidth(' ', 4);
        ey += (screenHeight / 5);

        drawIndexedString(g, 100, ox, ey, 4, 1);
        drawInt(g, score, vx, ey, 4);

        lw = measureString(labels2[101], 4);

        if ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score > 9) {
            mw = (getCharWidth((char)('0' + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score) / 10), 4) +
                  getCharWidth((char)('0' + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score) % 10), 4));
        } else {
            mw = getCharWidth((char)('0' + ("ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length() - score)), 4);
        }

        ox = centerX - ((lw + mw) >> 1);
        vx = ox + lw + getCharWidth(' ', 4);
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

            drawInt(g, bestScore, centerX - (measureInt(bestScore, 2) >> 1), sl + quarth, 2);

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

                xb += (measureString(labels2[15], 2) >> 1) + getCharWidth(' ', 2);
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
  
}
