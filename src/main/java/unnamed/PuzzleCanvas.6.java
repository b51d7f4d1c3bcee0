package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {

    static PuzzleCanvas instance;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int screenWidth2;
    static int screenHeight2;

    static boolean dirty = false;
    static boolean loaded = false;
    static String[] labels = new String[175];
    static int textColor = 0xFFFFFF;
    static String message;

    static int lastKeyCode;
    static final int[] shifts = new int[] { 8, 0, 16 };
    static final int[] bitMasks = new int[] { 0, 1, 2, 4 };
    static final int[] rowOffsets = new int[] { 0, 32, 64 };
    static Font font = Font.getDefaultFont();

    static final int lastIndex = "".length() - 1;

    // Slot indices into bitboards
    static final int boardSlot = PuzzleCanvas.boardBaseSlot + 1;
    static final int blockCell = PuzzleCanvas.blockBaseSlot + 1;
    static final int lockSlot = PuzzleCanvas.lockBaseSlot + 1;
    static final int raiseUpSlot = PuzzleCanvas.lockSlot + 1;
    static final int raiseSlot = PuzzleCanvas.raiseUpSlot + 1;
    static final int changeSlot = PuzzleCanvas.raiseSlot + 1;
    static final int lowerSlot = PuzzleCanvas.changeSlot + 1;
    static final int lowerDownSlot = PuzzleCanvas.lowerSlot + 1;
    static final int levelDataOffset = PuzzleCanvas.lastIndex * 3 * 2;
    static final long[] bitboards = new long[PuzzleCanvas.slotCount];

    static final int[] effectX = new int[30];
    static final int[] effectY = new int[30];

    static int bestCell = -1;
    static boolean aborted = false;
    static int cursorRow2;
    static int cursorCol;
    static int targetRow = -1;
    static int downTarget = -1;
    static int dragX;
    static int colShift;
    static int beatIndex;
    static int pulsePhaseY;
    static boolean finished;
    static int progress = 0;
    static int capacity;
    static int cursorRow3 = -1;
    static int cursorCol3 = 3;
    static String[] levelStrings;
    static int levelWidth;
    static int selectedIndex;
    static int inputMode = 1;
    static int bobPhase = 0;
    static int boardLeft = 0;
    static int boardTop = 0;
    static int panelSize = 216;

    static final int[] innerColors = new int[] {};
    static final int[] outerColors = new int[] {};
    static final int[] progressColors = new int[] {};

    static final int[] dotStates = new int[40];
    static final int[] dotPositions = new int[40];

    static final String[] hintTexts = new String[] { "", "", "", "" };
    static final String[] statusTexts = new String[] { "", "", "", "" };

    static int stateLimit = 0;
    static int bonusTotal = 0;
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
        String levelData = levelStrings[levelIndex];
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

        if (isMarked(levelIndex, selected) && (Game.selectorActive || Game.selectorIndex != selected)) {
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

        if (selected != levelWidth - 1) {
            int arrowW = getImageWidth(169);
            int arrowH = getImageHeight(169);
            int halfW = arrowW >> 1;
            int clipX = right;
            int clipY = centerY - (arrowH >> 1);
            g.setClip(clipX, clipY, halfW, getImageHeight(169));
            drawSpriteDefault(g, 169, clipX - shakeX, clipY, 20);
        }

        if (hasTriple(levelIndex) && levelIndex != selectedIndex) {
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
            drawSpriteDefault(g, (int) "".charAt(stateLimit), 0, 296, 20);
        } else {
            drawSpriteDefault(g, (int) "".charAt(stateLimit), 0, 296, 20);
            drawSpriteDefault(g, (int) "".charAt(stateLimit), 0, 296, 20);
        }

        if (Game.mode == 2) {
            drawSprites(g, statusTexts[stateLimit]);
            drawSprites(g, "");
            for (int layer = 0; layer < levelWidth; ++layer) {
                if (Game.selectorIndex != layer) {
                    drawLevelCell(g, 40 + 40 * layer, rowY, 3, Game.currentLevel, layer);
                }
            }
            drawLevelCell(g, 40 + 40 * Game.selectorIndex, rowY, 5, Game.currentLevel, Game.selectorIndex);
        } else if (Game.mode == 4) {
            int rotateOffset = countSteps() / 10 % 4;
            drawSpriteDefault(g, (int) "".charAt(rotateOffset), 0, 296, 20);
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
            if (Game.showProgress || Game.currentLevel > 0) {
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

            if (Game.frameCount % 2 == 0) {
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
                            drawCharacterCell(g, trailBase, rx, dy + ry + 36, -1, false);
                            drawCharacterCell(g, trailBase + 1, rx + 36, dy + ry + 36, -1, false);
                        } else {
                            drawCharacterCell(g, trailBase, rx, dy + ry + 36, -1, trailNow);
                        }
                    } else if (row == 0 && dy > 0) {
                        int trailBase = cell + 6 * 5;
                        if (cell == bestCell) {
                            drawCharacterCell(g, trailBase, rx, oy - 36 + dy, -1, false);
                            drawCharacterCell(g, trailBase + 1, rx + 36, oy - 36 + dy, -1, false);
                        } else {
                            drawCharacterCell(g, trailBase, rx, oy - 36 + dy, -1, trailNow);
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
                            drawCharacterCell(g, cell - 5, dx + rx + 36, ry, -1, false);
                            drawCharacterCell(g, cell - 5 + 6, dx + rx + 36, dy + ry + 36, -1, false);
                        } else {
                            drawCharacterCell(g, cell - 5, dx + rx + 36, ry, -1, trailNow);
                        }
                    } else if (col == 0 && dragX > 0) {
                        if (cell == bestCell) {
                            drawCharacterCell(g, cell + 6 - 1, ox - 36 + dx, ry, -1, false);
                            drawCharacterCell(g, cell + 6 - 1 + 6, ox - 36 + dx, ry + 36, -1, false);
                        } else {
                            drawCharacterCell(g, cell + 6 - 1, ox - 36 + dx, ry, -1, trailNow);
                        }
                    }
                }

                int drawY = dy + ry;
                int drawX = dx + rx;
                int glowX = drawX;
                int glowY = drawY;
                updateCellState(cell, trailMask);
                if ((bitboards[raiseSlot] & bit) == 0L && (bitboards[raiseUpSlot] & bit) == 0L) {
                    glowX += cellOffsets[cell];
                } else {
                    glowY += cellOffsets[cell];
                }

                drawCellOverlay(g, cell, drawX, drawY, -1, trailNow, glowX, glowY);
            }
        }

        g.setClip(0, 0, screenWidth2, screenHeight2);
    }

}
