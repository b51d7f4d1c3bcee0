/*
 * Runs the per-cell rules of a 15 by 15 ball board: unlocking locked cells, moving the launched
 * ball to the cell it reaches, recolouring or bursting neighbours, spreading a marked chain to a
 * random inner cell and scoring. processTile applies one cell's rule and returns a code for the
 * caller, updateAllCells sweeps the board and starts state 9 when a playable cell remains, and
 * both share grid, visited, typeCounts, boardChanged and dirtyFlags. The banner and help-text
 * helpers build wrapped byte-page text through the shared BitmapFont2 held in
 * ObrBT.instance.soundPlayer and set the layout fields that go with it.
 */
package PLB;
import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

public final class BoardCanvas extends Scene
{
    // Returns 0 when nothing happened, 1 after a neighbour burst, 2 after a plain burst,
    // 3 after a locked cell was released and 4 after the moving ball was placed.
    private int processTile(Ball cell)
    {
        // Each field is read through Ball.extractBits with a mask: 120 covers bits 3 to 6 (type),
        // 28672 bits 12 to 14 (lock), 896 bits 7 to 9 (special), 7 bits 0 to 2 (marker) and 3072
        // bits 10 to 11 (bonus).
        int type = Ball.extractBits(cell.getState(), 120);
        int lock = Ball.extractBits(cell.getState(), 28672);
        if(lock == 1 || lock == 2)
        {
            cell.frame = 0;
            resetCellFlags(cell);
            // A lock of 2 is only lowered to 1 by resetCellFlags, so a cell locked at 2 needs two
            // passes here before it is cleared and shifted.
            if(lock == 1)
            {
                // -28673 is ~0x7000, so this clears the whole lock field.
                cell.state &= -28673;
                if(Ball.extractBits(cell.getState(), 896) != 2)
                {
                    visited[cell.homeCol][cell.homeRow] = true;
                    shiftTile(cell, 1);
                    boardChanged = true;
                }
            }
            return 3;
        }
        switch(Ball.extractBits(cell.getState(), 896))
        {
        case 5:
            // cellAt gives an index with the column as index % 15 and the row as index / 15; the
            // cursor is 16.16 fixed point, so >> 16 takes whole pixels.
            int startCell = cellAt(cursorPixelX >> 16, cursorPixelY >> 16);
            cursorPixelX += savedDx;
            cursorPixelY += moveLimit;
            int nextCell;
            // Steps the cursor by (savedDx, moveLimit) until it leaves the starting cell, so
            // nextCell is always the first different cell along that direction.
            for(nextCell = cellAt(cursorPixelX >> 16, cursorPixelY >> 16); nextCell % 15 == startCell % 15 && nextCell / 15 == startCell / 15; nextCell = cellAt(cursorPixelX >> 16, cursorPixelY >> 16))
            {
                cursorPixelX += savedDx;
                cursorPixelY += moveLimit;
            }

            // Index 112 is column 7, row 7, the board centre; in mode 2 reaching it empties the
            // moving ball instead of taking the cell's contents.
            if(gameMode == 2 && nextCell % 15 == 7 && nextCell / 15 == 7)
            {
                ball.state = 0;
            } else
            {
                // The target cell's type count is dropped before its state is moved into the ball
                // and the cell is cleared, so typeCounts only counts balls left on the board.
                decrementTypeCount(grid[nextCell % 15][nextCell / 15]);
                ball.state = grid[nextCell % 15][nextCell / 15].state;
                ball.kind = grid[nextCell % 15][nextCell / 15].kind;
                grid[nextCell % 15][nextCell / 15].state = 0;
                grid[nextCell % 15][nextCell / 15].reset();
            }
            // resetCellFlags returns true only when the marker was 3, so a chain child is spawned
            // only for a marked ball; if no inner cell qualifies, a flash is queued at the ball
            // position.
            if(Ball.extractBits(ball.state, 7) != 0 && resetCellFlags(ball))
            {
                if(!spawnChildCell(ball))
                {
                    pendingMove = true;
                    flashX = ball.posX;
                    flashY = ball.posY;
                    flashFrame = 0;
                }
            }
            grid[cell.homeCol][cell.homeRow].state = 0;
            moveFinished = true;
            return 4;

        case 3:
            Ball neighbours[] = neighbors(cell.homeCol, cell.homeRow);
            for(int j1 = 0; j1 < neighbours.length; j1++)
            {
                // Null neighbours and cells with no type are skipped.
                if(neighbours[j1] == null || Ball.extractBits(neighbours[j1].getState(), 120) == 0)
                {
                    continue;
                }
                int bonus = Ball.extractBits(neighbours[j1].getState(), 3072);
                int special = Ball.extractBits(neighbours[j1].getState(), 896);
                int marker = Ball.extractBits(neighbours[j1].getState(), 7);
                int neighbourLock = Ball.extractBits(neighbours[j1].getState(), 28672);
                // Neighbours with a bonus, a special, marker 3 or any lock are not recoloured; a
                // marked one passes its chain on and a locked one is unlocked one step, as in the
                // lock branch above.
                if(bonus != 0 || special != 0 || marker == 3 || neighbourLock != 0)
                {
                    if(marker == 3)
                    {
                        resetCellFlags(neighbours[j1]);
                        if(!spawnChildCell(neighbours[j1]))
                        {
                            pendingMove = true;
                            flashX = neighbours[j1].posX;
                            flashY = neighbours[j1].posY;
                            flashFrame = 0;
                        }
                    }
                    if(neighbourLock != 1 && neighbourLock != 2)
                    {
                        continue;
                    }
                    neighbours[j1].frame = 0;
                    resetCellFlags(neighbours[j1]);
                    if(neighbourLock == 1 && Ball.extractBits(neighbours[j1].getState(), 896) != 2)
                    {
                        visited[neighbours[j1].homeCol][neighbours[j1].homeRow] = true;
                        shiftTile(neighbours[j1], 1);
                        boardChanged = true;
                    }
                    continue;
                }
                decrementTypeCount(neighbours[j1]);
                // A plain neighbour takes this cell's type through encode(type * 10), for example
                // type 3 gives encode(30), with the count moved from its old type to the new one
                // around the call.
                neighbours[j1].encode(type * 10);
                incrementTypeCount(neighbours[j1]);
                setBubbleState(7, neighbours[j1]);
            }

            setBubbleState(4, cell);
            return 1;

        case 4:
            setBubbleState(4, cell);
            burstTriggered = true;
            return 2;

        default:
            return 0;
        }
    }

    private boolean resetCellFlags(Ball cell)
    {
        // The marker value 3 is captured before the marker bits are cleared so the caller can tell
        // whether a chain was present.
        boolean wasMarked = false;
        if(Ball.extractBits(cell.state, 7) == 3)
        {
            wasMarked = true;
        }
        int lock;
        if((lock = Ball.extractBits(cell.getState(), 28672)) == 2)
        {
            // For lock 2, 4096 is the lowest bit of the 0x7000 field, so the lock becomes 1; bits
            // 15 to 22 are cleared and then only bits 18 and 21 are set.
            cell.state &= -28673;
            cell.state |= 4096;
            cell.state &= -491521;
            cell.state &= -7864321;
            cell.state |= 0x40000;
            cell.state |= 0x200000;
        } else
        {
            // Clears the marker (-8 is ~7), then copies bits 23 to 26 into 15 to 18 and bits 27 to
            // 30 into 19 to 22 before clearing both source ranges.
            cell.state &= -8;
            int savedLow = Ball.extractBits(cell.state, 125829120);
            int savedHigh = Ball.extractBits(cell.state, 0x78000000);
            cell.state &= -491521;
            cell.state |= savedLow << 15;
            cell.state &= -7864321;
            cell.state |= savedHigh << 19;
            cell.state &= 0xf87fffff;
            cell.state &= 0x87ffffff;
            cell.animType = 0;
        }
        return wasMarked;
    }

    private void incrementTypeCount(Ball cell)
    {
        int type;
        if((type = Ball.extractBits(cell.getState(), 120)) < 1 || type > 8)
        {
            return;
        } else
        {
            // A type whose count is already zero stays at zero here, and activeTypes is never
            // raised, so a type that ran out is not brought back as active.
            if(typeCounts[type - 1] != 0)
            {
                typeCounts[type - 1]++;
            }
            return;
        }
    }

    private void decrementTypeCount(Ball cell)
    {
        int type;
        if((type = Ball.extractBits(cell.getState(), 120)) < 1 || type > 8)
        {
            return;
        } else
        {
            // If the count was already 0 it goes to -1, misses the activeTypes decrement and is
            // clamped back to 0, so activeTypes drops once per type only.
            typeCounts[type - 1]--;
            if(typeCounts[type - 1] == 0)
            {
                activeTypes--;
            }
            typeCounts[type - 1] = typeCounts[type - 1] < 0 ? 0 : typeCounts[type - 1];
            return;
        }
    }

    private boolean spawnChildCell(Ball parent)
    {
        // Only a parent with kind above 1 can pass the chain on; each child gets kind one lower,
        // so kind 3 yields children of kind 2 and then 1, and the chain stops there.
        if(parent.kind > 1)
        {
            Ball candidates[] = new Ball[225];
            int count = 0;
            // Only the inner 11 by 11 area, columns and rows 2 to 12, is searched; the 225-slot
            // buffer is larger than the 121 cells this can add.
            for(int row = 2; row < 13; row++)
            {
                for(int col = 2; col < 13; col++)
                {
                    int special = Ball.extractBits(grid[col][row].state, 896);
                    int type = Ball.extractBits(grid[col][row].state, 120);
                    int marker = Ball.extractBits(grid[col][row].state, 7);
                    // A candidate must hold a type and have no marker and no special.
                    if(grid[col][row] != parent && type != 0 && marker == 0 && special == 0)
                    {
                        candidates[count] = grid[col][row];
                        count++;
                    }
                }

            }

            // Each failed spread, here or with kind 1 or less below, raises blockedCount.
            if(count == 0)
            {
                blockedCount++;
                return false;
            }
            Ball found[] = new Ball[count];
            System.arraycopy(candidates, 0, found, 0, found.length);
            int pick = randomInt(found.length);
            found[pick].kind = (byte)(parent.kind - 1);
            found[pick].state = found[pick].state & -8;
            found[pick].state = found[pick].state | 3;
            int typeIndex = Ball.extractBits(found[pick].state, 120) - 1;
            // Operator precedence makes this state | (typeIndex << 23), ORing the zero-based type
            // into bits 23 to 26 without clearing them first.
            found[pick].state = found[pick].state | 0 + typeIndex << 23;
            found[pick].state = found[pick].state;
            setBubbleState(3, found[pick]);
            return true;
        }
        blockedCount++;
        return false;
    }

    private boolean updateAllCells()
    {
        boolean triggered;
        triggered = false;
        // Only indices 0 to 13 are swept, so column 14 and row 14 are never checked here.
        for(int i1 = 0; i1 < 14; i1++)
        {
            for(int j1 = 0; j1 < 14; j1++)
            {
                if(grid[j1][i1].state != 0 && !grid[j1][i1].launched && grid[j1][i1].animType != 4 && grid[j1][i1].animType != 6 && grid[j1][i1].phase != -1)
                {
                    // Locked cells and typeless cells whose special is not 6 are shifted and
                    // marked visited; && binds tighter than ||, so a lock alone is enough.
                    if(Ball.extractBits(grid[j1][i1].state, 28672) != 0 || Ball.extractBits(grid[j1][i1].state, 120) == 0 && Ball.extractBits(grid[j1][i1].state, 896) != 6)
                    {
                        visited[j1][i1] = true;
                        boardChanged = true;
                        shiftTile(grid[j1][i1], 0);
                    } else
                    {
                        // Any other live cell starts state 9; when several qualify, targetBall
                        // ends as the last one reached in row-major order.
                        triggered = true;
                        state = 9;
                        targetBall = grid[j1][i1];
                        grid[j1][i1].encode(1000);
                        visited[j1][i1] = true;
                        dirtyFlags |= 2;
                        setBubbleState(5, grid[j1][i1]);
                    }
                }
            }

        }

        // Mode 2 with animLimit 2 enters state 9 even when no cell triggered it.
        if(!triggered && gameMode == 2 && animLimit == 2)
        {
            triggered = true;
            state = 9;
        }
        if(triggered)
        {
            clickCount = 0;
            cursorActive = false;
            active = true;
            appHost.hud.setMuted(1, false);
        }
        return triggered;
    }

    private void applyPowerUp(int i)
    {
        // Each power-up bit is shown at most once, recorded in gameData.frameCounter, and only on
        // the highest reached level at difficulty 0.
        if((gameData.frameCounter & i) == i || gameData.maxLevel != gameData.currentLevel || gameData.difficulty != 0)
        {
            return;
        }
        // The bit is recorded before the switch, so a value without a case is still marked as
        // shown but loads no banner and leaves bannerItem at -1.
        gameData.frameCounter |= i;
        bannerItemHeight = 22;
        bannerItem = -1;
        switch(i)
        {
        case 1:
            bannerItem = LayoutConstants.shortTable[0];
            loadBanner(54, 55);
            break;

        case 2:
            bannerItem = LayoutConstants.shortTable[1];
            loadBanner(56, 57);
            break;

        case 4:
            bannerItem = LayoutConstants.shortTable[2];
            loadBanner(58, 59);
            break;

        case 8:
            // Cases that set the item height to 0 drop the 4-pixel gap and item space from the
            // banner height.
            bannerItemHeight = 0;
            loadBanner(60, 61);
            break;

        case 16:
            bannerItem = LayoutConstants.shortTable[3];
            loadBanner(62, 63);
            break;

        case 32:
            bannerItem = LayoutConstants.shortTable[4];
            loadBanner(64, 65);
            break;

        case 64:
            bannerItem = LayoutConstants.shortTable[5];
            bannerItemHeight = (byte)LayoutConstants.tileHeights[0];
            loadBanner(66, 67);
            break;

        case 128:
            bannerItem = LayoutConstants.shortTable[6];
            loadBanner(68, 69);
            break;

        case 256:
            bannerItem = LayoutConstants.shortTable[7];
            loadBanner(70, 71);
            break;

        case 512:
            bannerItem = LayoutConstants.shortTable[8];
            loadBanner(72, 73);
            break;

        case 1024:
            bannerItem = LayoutConstants.shortTable[9];
            loadBanner(74, 75);
            break;

        case 2048:
            bannerItem = LayoutConstants.shortTable[10];
            loadBanner(76, 77);
            break;

        case 4096:
            bannerItem = LayoutConstants.shortTable[11];
            loadBanner(78, 79);
            break;

        case 8192:
            bannerItem = LayoutConstants.shortTable[12];
            bannerItemHeight = (byte)LayoutConstants.tileHeights[1];
            loadBanner(80, 81);
            break;

        case 16384:
            bannerItem = LayoutConstants.shortTable[13];
            loadBanner(82, 83);
            break;

        case 32768:
            bannerItem = LayoutConstants.shortTable[14];
            bannerItemHeight = (byte)LayoutConstants.tileHeights[2];
            loadBanner(84, 85);
            break;

        case 65536:
            bannerItem = LayoutConstants.shortTable[15];
            bannerItemHeight = (byte)LayoutConstants.tileHeights[3];
            loadBanner(86, 87);
            break;

        case 131072:
            bannerItemHeight = 0;
            loadBanner(49, 50);
            break;

        case 262144:
            bannerItem = LayoutConstants.shortTable[16];
            loadBanner(51, 52);
            break;
        }
    }

    private void loadBanner(int startPage, int bodyPage)
    {
        BitmapFont2 bitmapfont = ObrBT.instance.soundPlayer;
        bannerVisible = true;
        bannerText = null;
        bannerHeight = 0;
        if(startPage != -1)
        {
            bannerText = bitmapfont.getPage(startPage);
            // The banner height adds the title line, then 4 plus the item height, then one line
            // height plus 1 for each wrapped body line; for example a 12-pixel title, 22-pixel
            // item and three 12-pixel lines give 12 + 26 + 39 = 77.
            bannerHeight += bitmapfont.lineHeights[0];
        }
        if(bannerItemHeight != 0)
        {
            bannerHeight += 4 + bannerItemHeight;
        }
        bitmapfont.select(1, bitmapfont.frame);
        // The body page is terminated twice with byte 70 and wrapped to a width of 170.
        boardLinesB = bitmapfont.wrapText(bitmapfont.terminate(bitmapfont.terminate(bitmapfont.getPage(bodyPage), (byte)70), (byte)70), 170, 1);
        bannerHeight += (bitmapfont.getLineHeight() + 1) * boardLinesB.length;
        // centre the banner vertically in a 255-pixel area
        bannerY = bannerBaseY + (255 - bannerHeight >> 1);
    }

    private void loadHelpText(int kind)
    {
        BitmapFont2 bitmapfont = ObrBT.instance.soundPlayer;
        switch(kind)
        {
        case 0:
            byte header[] = bitmapfont.getPage(47);
            // Builds the stage label from stageIndex and stageOffset of maxLevel, for example 2
            // and 5 give "2-5", then prefixes it with a single byte 5.
            byte stageText[] = bitmapfont.terminate(BitmapFont2.encode((new StringBuffer()).append(gameData.stageIndex(gameData.maxLevel)).append("").append("-").append(gameData.stageOffset(gameData.maxLevel)).toString()), (byte)70);
            byte separator[] = new byte[1];
            separator[0] = 5;
            byte stageLine[] = bitmapfont.concat(separator, stageText);
            // The description page is chosen from the stage index, page 33 for stage 1, 34 for
            // stage 2 and so on.
            byte combined[] = bitmapfont.concat(bitmapfont.concat(header, stageLine), bitmapfont.getPage(33 + (gameData.stageIndex(gameData.maxLevel) - 1)));
            levelData = bitmapfont.wrapText(combined, 240, 2);
            // Two-part messages move messageY up by 14 pixels, once per call.
            messageY -= 14;
            break;

        case 1:
            levelData = bitmapfont.wrapText(bitmapfont.getPage(46), 240, 0);
            break;

        case 2:
            byte retryTitle[] = bitmapfont.terminate(bitmapfont.getPage(46), (byte)70);
            levelData = bitmapfont.wrapText(bitmapfont.concat(retryTitle, bitmapfont.getPage(44)), 240, 0);
            messageY -= 14;
            break;

        case 3:
            // The end-of-game texts clear cachedLevel.
            cachedLevel = null;
            levelData = bitmapfont.wrapText(bitmapfont.getPage(45), 240, 0);
            break;

        case 4:
            cachedLevel = null;
            byte endTitle[] = bitmapfont.terminate(bitmapfont.getPage(45), (byte)70);
            levelData = bitmapfont.wrapText(bitmapfont.concat(endTitle, bitmapfont.getPage(44)), 240, 0);
            break;
        }
    }

    private void loadIcon(int kind)
    {
        BitmapFont2 bitmapfont = ObrBT.instance.soundPlayer;
        // An unknown kind leaves cachedLevel unchanged but still resets cellWidth to 0.
        cellWidth = 0;
        switch(kind)
        {
        case 1:
            // Each page here is also the title page of one of the power-up banners in
            // applyPowerUp.
            cachedLevel = bitmapfont.getPage(56);
            break;

        case 2:
            cachedLevel = bitmapfont.getPage(70);
            break;

        case 3:
            cachedLevel = bitmapfont.getPage(74);
            break;

        case 4:
            cachedLevel = bitmapfont.getPage(64);
            break;

        case 5:
            cachedLevel = bitmapfont.getPage(68);
            break;

        case 6:
            cachedLevel = bitmapfont.getPage(78);
            break;
        }
    }

    private void addScore(Ball cell, int pointValue)
    {
        int bonus = Ball.extractBits(cell.state, 3072);
        // Bonus 3 scores like no bonus: 10, 100 or 300 points per unit, so pointValue 5 with bonus
        // 2 adds 1500.
        if(bonus == 3)
        {
            bonus = 0;
        }
        switch(bonus)
        {
        case 0:
            score += 10 * pointValue;
            break;

        case 1:
            score += 100 * pointValue;
            break;

        case 2:
            score += 300 * pointValue;
            break;
        }
        // Bit 16 of dirtyFlags is raised on every call, even when nothing was added.
        dirtyFlags |= 16;
    }

    private int clipX;
    public static int selection;
    public static boolean windowCreated = false;
    private int messageY;
    private byte levelData[][] = null;
    private byte cachedLevel[] = null;
    private int cellWidth;
    private int score;
    private Ball targetBall = null;
    private boolean cursorActive;
    private boolean pendingMove;
    private int flashX;
    private int flashY;
    private int flashFrame;
    private int blockedCount;
    public static boolean levelIntroPending = false;
    public static boolean paused = false;
    private static int bannerBaseY;
    private boolean bannerVisible = false;
    private byte bannerText[];
    private int bannerY;
    private int bannerHeight;
    private int bannerItemHeight;
    private int bannerItem;
    private int clickCount = 0;
    private int comboCount = 0;
    /**
     * Cursor coordinates are 16.16 fixed point and advance by savedDx and moveLimit on each step
     * of a move.
     */
    private int cursorPixelX;
    private int cursorPixelY;
    private int savedDx;
    private int moveLimit;
    private boolean burstTriggered = false;
    private boolean moveFinished = false;
    private int state;
    private byte boardLinesB[][] = null;
    private AppHost appHost = null;
    private int dirtyFlags;
    private static int gameMode;
    private int slotValues[];
    /**
     * One count per ball type 1 to 8, indexed by type minus 1.
     */
    private int typeCounts[] = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    private int activeTypes;
    /**
     * Indexed [column][row]; visited uses the same layout and flags cells already handled during a
     * sweep.
     */
    private Ball grid[][] = new Ball[15][15];
    private boolean visited[][] = new boolean[15][15];
    private Ball ball;
    private boolean boardChanged = false;
    public static int MAX_SIZE;
    public static Image bubbleImage;
    public static Image overlayImage;
    private int animLimit;
}
