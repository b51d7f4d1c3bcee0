/*
 * Runs the in-game board screen of a ball-matching shooter: onKeyDown routes each key by
 * screenState to cheat-sequence entry, debug keys, aiming, firing or the menu and result screens.
 * The board is a 15x15 grid of Ball objects addressed as grid[col][row], with odd rows offset half
 * a cell to the right; neighbors, cellAt, cellPixelX and encodeLevel all share this layout. Firing
 * copies pathPoints into pathX, pathY and pathDist, which interpolatePath then walks by travelled
 * distance. collectDrops and countConnected inspect neighbors after a hit, and countConnected
 * gathers matching balls into cellPool. The marked flags it sets stay set until clearFlags resets
 * them.
 */
package PLB;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends Scene {
    private int horizonY;
    private boolean paused2;
    public static int frameCount;
    private boolean introPending;
    public static boolean paused = false; // toggled by the activation cheat code; enables the debug keys
    private boolean hintShown;
    private int delayTicks;
    /**
     * While non-null and no sub-menu is open, soft key -6 or FIRE clears this and rebuilds the
     * trajectory, and other FIRE, LEFT and RIGHT presses are swallowed.
     */
    private byte[][] levelData = null;
    private int score;
    private int animTimer;
    private boolean pendingMove;
    private int flashX;
    private int flashY;
    private int flashFrame;
    public static boolean debugMode = false;
    public static boolean musicOn = false;
    private int[] cheatBuffer = new int[5]; // buffer for typed cheat sequence
    private int cheatIndex = 0; // current cheat input position

    /**
     * Only index 0 is ever read, because this array is consulted only while cheatIndex is 0.
     */
    private int[] cheatStart = {35}; // key '#'
    /**
     * Each row is four key codes ended by -1, and the row index picks the effect in onKeyDown's
     * switch. A code fires only when the typed keys match a row's prefix and the next entry in
     * that row is -1.
     */
    private int[][] cheatCodes = {{'1','9','7','3',-1}, {'2','0','0','5',-1}, {'2','0','0','6',-1}, {'2','0','0','8',-1}
    ,{'2','0','0','2',-1},{'2','0','2','0',-1},{'2','3','4','5',-1}};
    /**
     * Pixel top of the board, shared by cellAt and encodeLevel so that hit-testing and drawing use
     * the same rows.
     */
    private static int boardOriginY = -8;
    private boolean inSubMenu = false;
    /**
     * Back stack for the sub-menu: FIRE pops the top entry into applyPowerUp, and at depth 0 FIRE
     * leaves the sub-menu.
     */
    private int[] historyStack = new int[4];
    private int historyDepth;
    private int clickCount = 0;
    private int comboCount2 = 0;
    private int inputMode = 0;
    private int groupId;
    private int resultCode = 0;
    private int chainCount2 = 0;
    private boolean dragging = false;
    private boolean boosted = false;
    private int phase = 0;
    
    
    private int screenState;

    private int pendingState;
    private byte[][] boardLinesB = null;
    private GameCanvas appHost = null;
    private Bounds[] pathPoints = new Bounds[20]; // ball travel path points
    /**
     * Filled by countConnected with every ball joined to the flood fill; cellPoolSize is the next
     * free slot.
     */
    private Ball[] cellPool = new Ball[30];
    private int cellPoolSize = 0;
    private int pathLength = 0; // ball travel path point count
    private Ball hitCell = null;
    private int dirtyFlags;
    public static int maxTick;
    private SlotStack aimer = new SlotStack(this);
    private BudgetTracker cursor = new BudgetTracker(this);
    private static int gameMode;
    /**
     * pathX, pathY and pathDist are rebuilt on every shot with pathLength entries. pathDist holds
     * cumulative distance, and pathDist[0] stays 0.
     */
    private int[] pathX;
    private int[] pathY;
    private int[] pathDist;
    // ── Level geometry (cell indices) ──
    private int[] laneA = {97,96,81,80,66,65,50,49,35,34,19};
    /**
     * Each lane entry encodes a cell as row*15+col, so 113 gives column 113%15=8 and row 113/15=7.
     * setupAnchors and applyTile walk laneA, laneB and laneC from the first entry onward. All
     * three lanes hold 11 entries, and applyTile relies on this when it uses laneA.length for
     * every lane.
     */
    private int[] laneB = {113,99,114,100,115,101,116,102,117,103,118};
    private int[] laneC = {127,142,141,157,156,171,170,186,185,200,199};
    private static int anchorOffsetX2;
    private static int anchorOffsetY;
    private static int anchorOffsetX;
    private boolean shotInFlight = false; // shot in flight (advancing along path)
    /**
     * Indexed [col][row] by the geometry code; the inner 11x11 region, indices 2 to 12, is the
     * part reset before each shot.
     */
    private Ball[][] grid = new Ball[15][15];
    private boolean[][] cellDirty = new boolean[15][15];
    /**
     * Set for lane cells activated by setupAnchors and for neighbors released by collectDrops.
     */
    private boolean[][] visited = new boolean[15][15];
    /**
     * A 16.16 slope that cellAt uses to split a cell's bounding rectangle along its diagonal
     * edges.
     */
    private static int cellScale;
    private Ball currentBall;
    private Ball hoverTile = null;
    private Ball dragTile = null;
    private Ball dropTile = null;
    private boolean boardBusy = false;
    private boolean flagB = false;
    private boolean boardChanged = false;
    private static int originX;
    public static final int MAX_SIZE;
    /**
     * Output of interpolatePath: the 16.16 point at the requested distance along the shot path.
     */
    private int pixelX;
    private int pixelY;
    private int dropCount;
    private int fallCount;
    public static Image tileImage;
    public static Image panelImage;

    /**
     * Dispatches a key press by screenState, using GameCanvas.lastAction as the game action. In
     * states 8–11 and 13 soft key -7 records the state in pendingState and calls drawTileAt(1, 0),
     * and 9–11 ignore everything else. State 12 waits for a confirm. State 0 is the board: cheat
     * entry, debug keys, sub-menu, aiming and firing. States 1–6 are menus driven by
     * Menu.moveSelection. States 19–22 step through the result screens and raise
     * GameData.difficulty.
     */
    public final void onKeyDown(int key) {
        int gameAction = GameCanvas.lastAction;
        if ((this.screenState >= 8 && this.screenState <= 11 || this.screenState == 13) && key == -7) {
            // Remembers where the menu was opened from, so that backing out of state 1 can return
            // to this state.
            this.pendingState = this.screenState;
            drawTileAt(1, 0);
        } else if (this.screenState >= 9 && this.screenState <= 11) {
            // all other input is ignored in these states
        } else if (this.screenState == 12) {
            if (key == -6 || gameAction == Canvas.FIRE) {
                System.gc();
                // 28 is 0x04|0x08|0x10, which sets all three dirty bits that this class uses, so
                // the whole board is redrawn on return to state 0.
                this.dirtyFlags = 28;
                this.screenState = 0;
            }
        } else {
        // Each board key starts from input mode 0; the fire and sub-menu paths below set it again
        // before rebuilding the trajectory.
        this.inputMode = 0;

        // ── Game board keyboard handling ──
        if (this.screenState == 0) {
            // ── Cheat codes ──
            if (cheatIndex >= 1) {
                // cheatIndex is 1 right after '#', so the first digit lands in slot 0 and
                // cheatIndex becomes 2. pos is always one less than the number of digits typed so
                // far.
                int pos = cheatIndex - 1;
                cheatIndex++;
                cheatBuffer[pos] = key;
                // Compares the typed prefix against every code, so entering a full code in any
                // order of other attempts is never required.
                for (int code = 0; code < cheatCodes.length; code++) {
                    boolean matched = true;
                    for (int j = 0; j <= pos; j++) {
                        if (cheatCodes[code][j] != cheatBuffer[j]) {
                            matched = false;
                            break;
                        }
                    }
                    // Rows have five entries and pos never exceeds 3 here once the reset below
                    // applies, so pos + 1 stays inside the row.
                    if (matched && cheatCodes[code][pos + 1] == -1) {
                        switch (code) {
                            case 0:
                                paused = !paused;
                                System.out.println("Cheat code: activation");
                                break;
                            case 1:
                                debugMode = !debugMode;
                                System.out.println("Cheat code: fps");
                                break;
                            case 2:
                                musicOn = !musicOn;
                                System.out.println("Cheat code: heap");
                                break;
                            case 3:
                                System.out.println("Cheat code: win level");
                                updateScore();
                                break;
                            case 4:
                                this.screenState = 9;
                                System.out.println("Cheat code: lose level");
                                break;
                            case 5:
                                this.screenState = 13;
                                GameData.maxLevel = 31;
                                GameData.currentLevel = 31;
                            case 6:
                                this.chainCount2 += 3;
                                System.out.println("Cheat Code: Adding 3 sure shots");
                                break;
                        }
                        // Clearing the index and returning keeps the final digit from also acting
                        // as a board or debug key.
                        cheatIndex = 0;
                        return;
                    }
                }
                // After four digits with no complete match the entry starts over; this key still
                // goes on to the normal handling below.
                if (pos >= 4) {
                    cheatIndex = 0;
                }
            } else if (key == cheatStart[cheatIndex]) {
                cheatIndex++;
            } else {
                cheatIndex = 0;
            }

            // ── Debug keys, enabled by the activation cheat ──
            if (paused) {
                if (key == '7') { // +10000 score
                    score += 10000;
                    dirtyFlags |= 0x10;
                    return;
                }
                if (key == '0') {
                    aimer.push(null);
                    dirtyFlags |= 0x04;
                    return;
                }
                if (key == '1') {
                    cursor.queue.setBits(getTilesLeft());
                    dirtyFlags |= 0x10;
                    return;
                }
                if (key == '3') {
                    // With the 0x380 field reading 5 and the 0x78 field reading 2, bonus is 3000 +
                    // ((5+1)%6)*100 + 2*10 = 3020. Repeated presses therefore cycle the hundreds
                    // digit through 0–5 while keeping the colour.
                    int typeBits = Ball.extractBits(cursor.queue.bits, 0x78);
                    int bonus = 3000 + ((Ball.extractBits(cursor.queue.bits, 0x380) + 1) % 6) * 100 + typeBits * 10;
                    cursor.queue.setBits(bonus);
                    buildTrajectory();
                    return;
                }
                if (key == '9') {
                    cursor.queue.setBits(3600);
                    buildTrajectory();
                    return;
                }
            }

            if (gameAction == Canvas.FIRE
                        || gameAction == Canvas.LEFT
                        || gameAction == Canvas.RIGHT) {
                setPaused(true);
                hitCell = null;
            }

            if (key == -7) {
                drawTileAt(1, 0);
                return;
            }

            // Any open level-data overlay takes priority over the sub-menu and shooting input.
            if (!inSubMenu && levelData != null) {
                if (key == -6 || gameAction == Canvas.FIRE) {
                    this.inputMode = 0;
                    buildTrajectory();
                    levelData = null;
                    return;
                }
                // FIRE already returned above, so in effect only LEFT and RIGHT are swallowed
                // here.
                if (gameAction == Canvas.FIRE
                        || gameAction == Canvas.LEFT
                        || gameAction == Canvas.RIGHT) {
                    return;
                }
            }

            // The sub-menu consumes every key; aiming and firing are unreachable while it is open.
            if (inSubMenu) {
                if (this.historyDepth == 0) {
                    if (key == -6 || gameAction == Canvas.FIRE) {
                        this.inputMode = 0;
                        buildTrajectory();
                        inSubMenu = false;
                        boardLinesB = null;
                        return;
                    }
                } else if (key == -6 || gameAction == Canvas.FIRE) {
                    this.historyDepth--;
                    applyPowerUp(historyStack[this.historyDepth]);
                }
                return;
            }

            // ── Shooting input ──
            if (!dragging && !shotInFlight && !boardChanged && !flagB && !boardBusy && phase == 0) {

                switch (gameAction) {
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        // LEFT passes resultCode -3 and RIGHT passes -4. clickCount is zeroed
                        // before the call, so the step is always 2287*(0/5+1) = 2287.
                        if (gameAction == Canvas.LEFT) {
                            this.delayTicks = 0;
                            this.resultCode = -3;
                            this.clickCount = 0;
                    cursor.adjustBudget(2287 * (this.clickCount / 5 + 1), this.resultCode);
                            buildTrajectory();
                        } else {
                            this.delayTicks = 0;
                            this.resultCode = -4;
                            this.clickCount = 0;
                    cursor.adjustBudget(2287 * (this.clickCount / 5 + 1), this.resultCode);
                            buildTrajectory();
                        }
                        break;
                }

                switch (gameAction) {
                    case Canvas.FIRE:
                	this.paused2 = false;
                        // A shot needs a computed path and a ball waiting in cursor; otherwise
                        // FIRE does nothing beyond clearing paused2.
                        if (pathLength == 0 || !cursor.hasPending()) {
                            break;
                        }
                        if (this.chainCount2 > 0) {
                            this.chainCount2--;
                            this.dirtyFlags |= 0x10;
                        }
                        // Fresh arrays are sized to the current path so that interpolatePath can
                        // take pathDist.length - 1 as the final point.
                        this.pathX = new int[this.pathLength];
                        this.pathY = new int[this.pathLength];
                        this.pathDist = new int[this.pathLength];
                        for (int i = 0; i < this.pathLength; i++) {
                            Bounds c = this.pathPoints[i];
                            this.pathX[i] = c.extentX;
                            this.pathY[i] = c.extentY;
                            if (i > 0) {
                                int dx = this.pathX[i] - this.pathX[i - 1];
                                int dy = this.pathY[i] - this.pathY[i - 1];
                                // dx and dy are 16.16, so each square in a long is 32.32 and >>16
                                // brings it back to 16.16. For dx = 3<<16 and dy = 4<<16 the sum
                                // is 25<<16, and if sqrtFixed returns the 16.16 root, 5<<16, the
                                // segment adds 81920 after the division by 4.
                                int len = FixedMath.sqrtFixed(
                                		((long) dx * dx >> 16) + ((long) dy * dy >> 16)) / 4;
                                this.pathDist[i] = len + this.pathDist[i - 1];
                            }
                        }
                        // Clears the spawned flag on the inner region before the shot, so that
                        // flags left over from the previous shot are not reused.
                        for (int col = 2; col < 13; col++) {
                            for (int row = 2; row < 13; row++) {
                                this.grid[row][col].spawned = false;
                            }
                        }
                        this.fallCount = 0;
                        this.dropCount = 0;
                        // The lane value is the 0x380 field only when the 0x7000 field is 0, and
                        // otherwise 0. A value of 5 keeps the aimer stack and cursor level
                        // unchanged for this shot.
                        int lane = Ball.extractBits(cursor.queue.bits, 0x7000) == 0
                                ? Ball.extractBits(cursor.queue.getBits(), 896) : 0;
                        // takePending hands the queued bits to the ball that travels along the
                        // path.
                        this.currentBall.bits = cursor.takePending();
                        if (lane != 5) {
                            int slot = aimer.pop();
                            cursor.setLevel(slot);
                        }
                        // This flag blocks the shooting branch above until the flight ends.
                        this.shotInFlight = true;
                        this.dirtyFlags |= 0x04;
                        break;
                }
            } else if (phase == 0 && !dragging) {
                switch (gameAction) {
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                        if (gameAction == Canvas.LEFT) {
                            this.delayTicks = 0;
                            this.resultCode = -3;
                            this.clickCount = 0;
                    cursor.adjustBudget(2287 * (this.clickCount / 5 + 1), this.resultCode);
                        } else {
                            this.delayTicks = 0;
                            this.resultCode = -4;
                            this.clickCount = 0;
                    cursor.adjustBudget(2287 * (this.clickCount / 5 + 1), this.resultCode);
                        }
                        break;
                }
            }
        } else if (this.screenState >= 1 && this.screenState <= 6) {
            // ── Menu screens (states 1–6) ──
            int a1 = Menu.moveSelection(gameAction);

            switch (this.screenState) {
                case 1: {
                    if (key == -7) {
                        if (pendingState != 0) {
                            drawTileAt(pendingState, 0);
                        } else {
                            drawTileAt(0, 0);
                        }
                        pendingState = 0;
                        return;
                    }
                    if (gameAction == Canvas.FIRE || key == -6) {
                        // Selection index 0–4 maps to target states 2–6, so index 1 opens state 3
                        // and index 4 opens state 6 through the same case.
                        switch (2 + a1) {
                            case 2:
                                if (pendingState != 0) {
                                    drawTileAt(pendingState, 0);
                                } else {
                                    drawTileAt(0, 0);
                                }
                                pendingState = 0;
                                break;
                            case 3:
                            case 6:
                                setSelection(0, a1);
                                drawTileAt(2 + a1, 0);
                                introPending = false;
                                break;
                            case 4:
                                // Toggles the hud sound and plays a cue only when turning it on;
                                // Menu.markAnswer then shows the new on or off state.
                                if (appHost.hud.enabled) {
                                    appHost.hud.turnOff();
                                } else {
                                    appHost.hud.turnOn();
                                    appHost.hud.play(3, false);
                                }
                                Menu.markAnswer(appHost.hud.enabled);
                                break;
                            case 5:
                                setSelection(0, a1);
                                drawTileAt(5, 0);
                                break;
                        }
                    }
                    break;
                }
                case 3:
                    if (key == -6 || gameAction == Canvas.FIRE) {
                        if (a1 == 0) {
                            // Index 0 confirms: the board is reset and play returns to state 0;
                            // any other choice goes back to the main menu.
                            resetBoard();
                            drawTileAt(0, 0);
                        } else {
                            drawTileAt(1, lookupSlot(0));
                        }
                    } else if (key == -7) {
                        drawTileAt(1, lookupSlot(0));
                    }
                    break;
                case 5:
                    if (key == -7) {
                        drawTileAt(1, lookupSlot(0));
                    }
                    break;
                case 6:
                    if (key == -6 || gameAction == Canvas.FIRE) {
                        if (a1 == 0) {
                            GameCanvas.nextState = 1;
                            appHost.hud.play(0, true);
                        } else {
                            drawTileAt(1, lookupSlot(0));
                        }
                    } else if (key == -7) {
                        drawTileAt(1, lookupSlot(0));
                    }
                    break;
            }
        }

        // ── Other screen states ──
        if (this.screenState == 21 && (key == -6 || gameAction == Canvas.FIRE)) {
            drawTileAt(0, 0);
            return;
        }
        if (this.screenState == 19) {
            if (key == -6 || gameAction == Canvas.FIRE) {
                // Result screens chain by difficulty: from 19, difficulty 1 becomes 2 and the
                // screen moves to 22; otherwise it moves to 20. From 22 the screen moves to 20,
                // and in 20 difficulty 2 becomes 3 with nextState 1, while any other value gives
                // nextState 4.
                if (GameData.difficulty == 1) {
                    GameData.difficulty = 2;
                    drawTileAt(22, 0);
                } else {
                    drawTileAt(20, 0);
                }
            }
            return;
        }
        if (this.screenState == 22 && (key == -6 || gameAction == Canvas.FIRE)) {
            drawTileAt(20, 0);
            return;
        }
        if (this.screenState == 20) {
            if (key == -6 || gameAction == Canvas.FIRE) {
                if (GameData.difficulty == 2) {
                    GameData.difficulty = 3;
                    GameCanvas.nextState = 1;
                    appHost.hud.play(0, true);
                } else {
                    GameCanvas.nextState = 4;
                }
            }
            return;
        }
        }
    }

	/**
	 * Places hoverTile, dragTile and dropTile on the centre cell (7,7) with mirrored offsets and
	 * resets their ticks. It then activates each lane from its first cell onward, setting visited
	 * and mode 1, and stops at the first empty cell (bits 0). Only the unbroken run of filled
	 * cells at the head of a lane starts moving.
	 */
	private void setupAnchors() {
		int col = grid[7][7].posX;
		int row = grid[7][7].posY;
		hoverTile.setPosition(col, row);
		dragTile.setPosition(col, row);
		dropTile.setPosition(col, row);
		hoverTile.x = -anchorOffsetX;
		hoverTile.y = anchorOffsetY;
		hoverTile.active = true;
		hoverTile.tick = 0;
		dragTile.x = -anchorOffsetX2;
		dragTile.active = true;
		dragTile.tick = 0;
		dropTile.x = -anchorOffsetX;
		dropTile.y = -anchorOffsetY;
		dropTile.active = true;
		dropTile.tick = 0;
		for (int i = 0; i < laneA.length; i++) {
			int c = laneA[i] % 15;
			int r = laneA[i] / 15;
			if (grid[c][r].bits == 0) {
				break;
			}
			visited[c][r] = true;
			grid[c][r].mode = 1;
			grid[c][r].active = true;
		}
		for (int i = 0; i < laneB.length; i++) {
			int c = laneB[i] % 15;
			int r = laneB[i] / 15;
			if (grid[c][r].bits == 0) {
				break;
			}
			visited[c][r] = true;
			grid[c][r].mode = 1;
			grid[c][r].active = true;
		}
		for (int i = 0; i < laneC.length; i++) {
			int c = laneC[i] % 15;
			int r = laneC[i] / 15;
			if (grid[c][r].bits == 0) {
				break;
			}
			visited[c][r] = true;
			grid[c][r].mode = 1;
			grid[c][r].active = true;
		}
	}

	/**
	 * For one of the three anchor balls, snaps its target to the base of the first cell of its own
	 * lane. For any other ball, calls drawCell and then looks up the ball in the lane picked by
	 * mode (1 laneA, 2 laneB, 3 laneC) and aims the grid ball at that cell toward the base of the
	 * next lane cell. With mode 1 and a ball at 97 (column 7, row 6), the next entry 96 gives
	 * grid[6][6]'s base. A ball on the last lane cell, or a mode outside 1–3, leaves positions
	 * unchanged.
	 */
	public final void applyTile(Ball cell, int mode) {
		int c = 0;
		int r = 0;
		if (cell == hoverTile || cell == dragTile || cell == dropTile) {
			if (cell == hoverTile) {
				c = laneA[0] % 15;
				r = laneA[0] / 15;
			}
			if (cell == dragTile) {
				c = laneB[0] % 15;
				r = laneB[0] / 15;
			}
			if (cell == dropTile) {
				c = laneC[0] % 15;
				r = laneC[0] / 15;
			}
			cell.posX = grid[c][r].baseX;
			cell.posY = grid[c][r].baseY;
			return;
		}
		drawCell(cell);
		for (int i = 0; i < laneA.length; i++) {
			switch (mode) {
			case 1:
				c = laneA[i] % 15;
				r = laneA[i] / 15;
				break;
			case 2:
				c = laneB[i] % 15;
				r = laneB[i] / 15;
				break;
			case 3:
				c = laneC[i] % 15;
				r = laneC[i] / 15;
				break;
			}
			if (c != cell.col || r != cell.row) {
				continue;
			}
			if (i == laneA.length - 1) {
				break;
			}
			// next cell along the same lane
			int[] lane = mode == 2 ? laneB : mode == 3 ? laneC : laneA;
			int nc = lane[i + 1] % 15;
			int nr = lane[i + 1] / 15;
			grid[c][r].posX = grid[nc][nr].baseX;
			grid[c][r].posY = grid[nc][nr].baseY;
			return;
		}
	}

	/**
	 * Visits the six neighbors of cell. Neighbors whose 0x7000 field is 1 or 2 are released from
	 * it: 2 is rewritten through several bit fields, and 1 goes through tryRelease and, unless its
	 * 0x380 field is 2, is marked visited, shifted and flags boardChanged. Other neighbors award
	 * 50 points when of kind 5 and are marked dirty when they share cell's colour or are kind 3 or
	 * 4; kind 4 is then drawn and set to state 5. Returns true only if some neighbor had the field
	 * value 1.
	 */
	private boolean collectDrops(Ball cell) {
		boolean result = false;
		Ball[] neighbors = neighbors(cell.col, cell.row);
		for (int i = 0; i < neighbors.length; i++) {
			if (neighbors[i] != null) {
				int typeBits;
				if ((typeBits = Ball.extractBits(neighbors[i].bits, 0x7000)) == 1
						|| typeBits == 2) {
					neighbors[i].bits = (neighbors[i].bits
							& (~0x7000));
					neighbors[i].timer = 0;
					if (typeBits == 2) {
						neighbors[i].bits = neighbors[i].bits
								| 0x1000;
						neighbors[i].bits = (neighbors[i].bits
								& (~0x78000));
						neighbors[i].bits = (neighbors[i].bits
								& (~0x780000));
						neighbors[i].bits = neighbors[i].bits
								| 262144;
						neighbors[i].bits = neighbors[i].bits
								| 2097152;
					} else {
						tryRelease(neighbors[i]);
						if (Ball.extractBits(
								neighbors[i].getBits(), 896) != 2) {
							visited[neighbors[i].col][neighbors[i].row] = true;
							shiftTile(neighbors[i], 1);
							boardChanged = true;
						}
						result = true;
					}
				} else if (neighbors[i] != null) {
					int kind;
					if ((kind = Ball.extractBits(neighbors[i].bits, 7)) == 5) {
						score += 50;
						this.dirtyFlags |= 0x10;
						setBubbleState(4, neighbors[i]);
					}
					// Kind 0 is always skipped; kinds 3 and 4 react whatever their colour, and
					// every other kind reacts only on a colour match.
					if ((Ball.extractBits(cell.bits, 0x78) != Ball.extractBits(
							neighbors[i].bits, 0x78)
							&& kind != 4 && kind != 3)
							|| kind == 0) {
						continue;
					}
					cellDirty[neighbors[i].col][neighbors[i].row] = true;
					// A neighbor that tryRelease frees and that is not locked starts the flash
					// animation at its position.
					if (tryRelease(neighbors[i]) && !isLocked(neighbors[i])) {
						pendingMove = true;
						flashX = neighbors[i].posX;
						flashY = neighbors[i].posY;
						flashFrame = 0;
					}
					neighbors[i].timer = 0;
					if (kind != 4) {
						setBubbleState(0, neighbors[i]);
						if (kind == 3) {
							neighbors[i].checkable = false;
						} else if ((Ball.extractBits(cell.bits, 896) != 6 || Ball
								.extractBits(cell.bits, 0x7000) == (0))
								&& Ball.extractBits(cell.bits, 0x78) == Ball
										.extractBits(neighbors[i].bits, 0x78)) {
							neighbors[i].checkable = false;
						}
					} else {
						cellDirty[neighbors[i].col][neighbors[i].row] = false;
						drawCell(neighbors[i]);
						setBubbleState(5, neighbors[i]);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Depth-first flood fill from cell: marks it, then for each unmarked, non-removed neighbor
	 * with a zero 0x7000 field and kind 0 or 4, tests the matching rules. These are same colour,
	 * same 3072 value of 1 or 2, or a 0x380 value of 6 acting as a wildcard tied to groupId.
	 * Matches go into cellPool and are recursed into. Returns the number of balls joined, not
	 * counting cell itself: a straight run of three same-coloured balls started at one end returns
	 * 1 + (1 + 0) = 2.
	 */
	private int countConnected(Ball cell) {
		Ball[] neighbors = neighbors(cell.col, cell.row);
		int count = 0;
		cell.marked = true;
		for (int i = 0; i < neighbors.length; i++) {
			if (neighbors[i] == null || neighbors[i].bits == 0) {
				continue;
			}
			int b1 = Ball.extractBits(neighbors[i].bits, 3072);
			int b2 = Ball.extractBits(neighbors[i].bits, 896);
			int b3 = Ball.extractBits(neighbors[i].bits, 0x78);
			int b4 = Ball.extractBits(neighbors[i].bits, 0x7000);
			int b5 = Ball.extractBits(neighbors[i].bits, 7);
			if (b4 != (0)
					|| ((neighbors[i].removed || neighbors[i].marked))
					|| (b5 != 0 && b5 != 4)) {
				continue;
			}
			if ((Ball.extractBits(cell.bits, 0x78) == b3 && b3 != 0
					|| b1 == Ball.extractBits(cell.bits, 3072) && b1 >= 1 && b1 <= 2
					|| Ball.extractBits(cell.bits, 896) == 6
							&& (b3 == groupId && b1 != 1 && b1 != 2 || groupId == 0 && (b1 == 0 || b1 == 3))
					|| b2 == 6 && Ball.extractBits(cell.bits, 0x78) != 0
					|| b2 == Ball.extractBits(cell.bits, 896) && b2 == 6)
					&& neighbors[i].checkable
					&& !(gameMode == 2 && neighbors[i].col == 7 && neighbors[i].row == 7)) {
				// A wildcard neighbor meeting a coloured ball fixes groupId to that colour, so
				// later wildcard joins in this fill match it.
				if (b2 == 6 && Ball.extractBits(cell.bits, 0x78) != (0)) {
					groupId = Ball.extractBits(cell.bits, 0x78);
				}
				neighbors[i].marked = true;
				if (b2 == 2) {
					hintShown = true;
				}
				cellPool[cellPoolSize] = neighbors[i];
				cellPoolSize++;
				count += countConnected(neighbors[i]) + 1;
			} else if (neighbors[i] != null) {
				neighbors[i].checkable = true;
				neighbors[i].marked = true;
			}
		}
		return count;
	}

	/**
	 * Clears spawned and marked on every cell; countConnected skips marked balls, so stale marks
	 * would cut a later fill short.
	 */
	private void clearFlags() {
		for (int r = 0; r < 15; r++) {
			for (int c = 0; c < 15; c++) {
				grid[c][r].spawned = false;
				grid[c][r].marked = false;
			}
		}
	}

	/**
	 * Returns true once pos reaches the total path length, meaning the shot has arrived. Otherwise
	 * it binary-searches pathDist for the segment containing pos and sets pixelX and pixelY by
	 * linear interpolation. For pathDist {0,10,25} and pos 12, the search ends at i0 = 1 and i7 =
	 * 2, and frac is 2/15 in 16.16. For pos 5 it ends at i0 = 0 and i7 = 1.
	 */
	private boolean interpolatePath(int pos) {
		int total = pathDist[pathDist.length - 1];
		if (pos >= total) {
			return true;
		}
		if (pos < 0) {
			pos = (pos % total + total) % total;
		} else if (pos >= total) {
			pos %= total;
		}
		// binary search for the path segment containing pos
		int lo = 1;
		int hi = pathDist.length;
		int mid = lo + hi >> 1;
		while (lo < mid) {
			if (pathDist[mid - 1] < pos) {
				lo = mid;
			} else if (pathDist[mid - 1] > pos) {
				hi = mid;
			} else {
				hi = mid;
				lo = mid;
			}
			mid = lo + hi >> 1;
		}
		int i0;
		int i7 = (i0 = mid - 1) + 1;
		int frac = FixedMath.divFixed(pos
			 - pathDist[i0], pathDist[i7] - pathDist[i0]);
		pixelX = pathX[i0] + FixedMath.mulFixed(pathX[i7] - pathX[i0], frac);
		pixelY = pathY[i0] + FixedMath.mulFixed(pathY[i7] - pathY[i0], frac);
		return false;
	}

	/**
	 * Maps a pixel to a cell index row*15+col, or -1 when outside the 15x15 grid. The board is cut
	 * into 20x18 rectangles offset by originX-10 and boardOriginY-11, and the slanted corners of
	 * each rectangle are reassigned to the row above using cellScale. For tmpX = 40 and rowY = 40,
	 * the position is column 2, row 2 (even) with lx = 0 and ly = 4<<16; neither corner test
	 * holds, so the result is 2*15+2 = 32.
	 */
	private int cellAt(int x, int y) {
		int rowY = y - (boardOriginY - 7 - 4);
		int tmpX;
		int col = (tmpX = x - (originX - 10)) / 20;
		int row = rowY / 18;
		int lx = 0x10000 * (tmpX % 20);
		int ly = 0x10000 * (rowY % 18);
		int outRow = 0;
		int outCol = 0;
		if ((row & 1) == 0) {
			outRow = row;
			outCol = col;
			if (ly < 0x40000 - FixedMath.mulFixed(lx, cellScale)) {
				outRow = row - 1;
				outCol = col - 1;
			}
			if (ly < -0x40000 + FixedMath.mulFixed(lx, cellScale)) {
				outRow = row - 1;
				outCol = col;
			}
		} else {
			// Odd rows sit half a cell to the right, so their rectangle is split at x = 7 px into
			// a left part that belongs to the previous column and a right part that belongs to
			// this one.
			if (lx >= 0x70000) {
				if (ly < 0x80000 - FixedMath.mulFixed(lx, cellScale)) {
					outRow = row - 1;
					outCol = col;
				} else {
					outRow = row;
					outCol = col;
				}
			}
			if (lx < 0x70000) {
				if (ly < FixedMath.mulFixed(lx, cellScale)) {
					outRow = row - 1;
					outCol = col;
				} else {
					outRow = row;
					outCol = col - 1;
				}
			}
		}
		if (outCol < 0 || outRow < 0 || outCol >= 15
				|| outRow >= 15) {
			return -1;
		}
		return outRow * 15 + outCol;
	}

	/**
	 * Returns the six hex neighbors of (c, r), with null where the board ends. Slot 0 is left and
	 * slot 3 is right. For even rows, 1 and 2 are up-left and up and 4 and 5 are down and
	 * down-left, because odd rows sit to the right. For odd rows, 1 and 2 are up and up-right and
	 * 4 and 5 are down-right and down. Odd rows lie between 1 and 13, so they need no top or
	 * bottom check.
	 */
	private Ball[] neighbors(int c, int r) {
		Ball[] result;
		(result = new Ball[6])[0] = c == 0 ? null : grid[c - 1][r];
		result[3] = c == 14 ? null : grid[c + 1][r];
		Ball[] target;
		int idx;
		Ball last;
		if ((r & 1) == 0) {
			if (r == 0) {
				result[1] = null;
				result[2] = null;
				result[4] = grid[c][r + 1];
				result[5] = c == 0 ? null : grid[c - 1][r + 1];
				return result;
			}
			if (r != 14) {
				result[1] = c == 0 ? null : grid[c - 1][r - 1];
				result[2] = grid[c][r - 1];
				result[4] = grid[c][r + 1];
				result[5] = c == 0 ? null : grid[c - 1][r + 1];
				return result;
			}
			result[1] = c == 0 ? null : grid[c - 1][r - 1];
			result[2] = grid[c][r - 1];
			result[4] = null;
			target = result;
			idx = 5;
			last = null;
		} else {
			result[1] = grid[c][r - 1];
			result[5] = grid[c][r + 1];
			result[2] = c == 14 ? null : grid[c + 1][r - 1];
			target = result;
			idx = 4;
			last = c == 14 ? null : grid[c + 1][r + 1];
		}
		target[idx] = last;
		return result;
	}
    /** Convert grid column index to 16.16 fixed-point pixel x; odd rows are shifted right by half a cell. */
    public static int cellPixelX(int col, int row) {
        if (row % 2 == 1) {
            // The + operations bind before <<, so the sum is formed in pixels and then shifted.
            // Column 3 on an odd row gives (60 + 10 + originX) << 16.
            return (col << 1) * 10 + 10 + originX << 16;
        }
        return (col << 1) * 10 + originX << 16;
    }

    /** Convert grid row index to 16.16 fixed-point pixel y. */
    public static int encodeLevel(int row) {
        // Rows are 18 px apart, matching cellAt; with boardOriginY at -8, row 2 gives (36 - 8) <<
        // 16 = 28 px in 16.16.
        return row * 18 + boardOriginY << 16;
    }
}
