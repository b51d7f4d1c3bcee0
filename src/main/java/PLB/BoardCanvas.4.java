/*
 * Runs a board of tiles laid out on a 15x15 hex-offset grid, whose inner block (indices 2 to 12)
 * holds live tiles and whose other cells can carry border pieces. buildTrajectory turns the
 * launcher position and angle into a chain of Bounds path nodes borrowed from a reusable pool,
 * reflecting off walls, the top limit and locked tiles, and marks the empty cell where the shot
 * would stop. markPath assigns border phase codes that drawGrid then paints, and drawCell paints
 * one cell with one of several overlay variants. setBubbleState, shiftTile and handleShot change
 * ball animation, launch falling balls and hand fired balls to the aiming stack. Positions are
 * 16.16 fixed point (shifted right by 16 for pixels), and dirtyFlags bits tell later code what
 * changed.
 */
package PLB;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardCanvas extends Scene {
	private boolean paused2;
	public static int status;
	private boolean blinkOn2;
	public static boolean paused = false;
	private int score;
	private int animTimer;
	private int comboCount;
	private int chainCount;
	public static boolean centerOnScreen = false;
	public static boolean fullscreen = false;
	private static int mouseBarY;
	private int comboCount2 = 0;
	private int inputMode = 0;
	private int cursorPixelX;
	private int cursorPixelY;
	private int savedDx;
	private int savedDy;
	private boolean musicOn = false;
	private boolean boardLocked;
	private int bandOffset = 0;
	private int rowOffset = 0;
	private boolean[] menuFlags = {false, false, false, false, false, false};
	private boolean hasTarget;
	private int frameCount;
	private int phase = 0;
	private int actionIndex = -1;
	private int screenState;
	private GameHost appHost = null;
	/**
	 * Reusable path nodes; a node whose changed flag is true is free, and obtainNode doubles this
	 * array when none is.
	 */
	private Bounds[] nodePool = new Bounds[20];
	/**
	 * Live aim path for the current frame, terminated by the first null entry, which
	 * buildTrajectory relies on when it clears the path.
	 */
	private Bounds[] pathPoints = new Bounds[20];
	private int pathLength = 0;
	private Ball hitCell = null;
	/**
	 * Change bits OR-ed in here: 2 after drifting balls snap back, 4 after every shot, 0x10 when
	 * the aiming stack refuses a ball.
	 */
	private int dirtyFlags;
	private SlotStack aimer = new SlotStack(this);
	private BudgetTracker cursor = new BudgetTracker(this);
	private static int gameMode;
	private int[] pathDist;
	/**
	 * Per-type tile counts for types 1 to 8 (index type-1), rebuilt by getTilesLeft only while
	 * activeTypes is zero.
	 */
	private int[] typeCounts = {0, 0, 0, 0, 0, 0, 0, 0};
	private int activeTypes;
	/**
	 * Indexed grid[column][row]; rows use hex offsets, so a neighbour's column depends on the
	 * row's parity (see neighborIndex).
	 */
	private Ball[][] grid = new Ball[15][15];
	private Ball target = null;
	/**
	 * Per-step length of the aim ray in the same fixed-point units as the positions.
	 */
	private int speed = 65536;
	private static int minX;
	private static int boardOriginShifted;
	private static int maxX;
	private static int maxY;
	private boolean boardBusy = false;
	public static Image bubbleImage;
	public static Image overlayImage;
	/**
	 * Grid column and row last probed by buildTrajectory; kept between calls so the next call can
	 * clear a type-5 highlight on the cell it marked.
	 */
	private int tx;
	private int ty;
	private int borderStartX;
	private int maxBordersLength;

	/**
	 * x,y is the cell centre; dc,dr start as the top-left of a 20x22 tile, and t selects which
	 * overlay is drawn over or instead of the base tile taken from the piece's animation bits.
	 */
	public final void drawCell(Graphics g, int x, int y, int piece, int idx, int t) {
		int dc = x - 10;
		int dr = y - 11;
		SpriteSheet is = Resources.tiles;
		int type = Ball.extractBits(piece, 28672);
		int animFrame = Ball.extractBits(piece, 491520);
		int animType = Ball.extractBits(piece, 7864320);
		if (t == 0) {
			if (type >= 3) {
				// Strip above the tile advances with frameCount up to frame 5 while blinkOn2 is
				// false and shows frame 1 while it is true; frameCount 8 gives frame 5, source x
				// 115.
				is.drawRegion(g, 0 + (!blinkOn2 ? (frameCount > 5 ? 5 : frameCount) : 1) * 23, 201, x - 11, y - 14 - 6, 23, 13);
				is.drawRegion(g, LayoutConstants.tileXs[actionIndex], LayoutConstants.tileYs[actionIndex],
						x - (LayoutConstants.tileWidths[actionIndex] >> 1),
						y - (LayoutConstants.tileHeights[actionIndex] >> 1), LayoutConstants.tileWidths[actionIndex],
						LayoutConstants.tileHeights[actionIndex]);
				if (actionIndex == 2 && phase == 1) {
					// Halves the tile width, divides by 3 and only then scales by idx, so integer
					// truncation happens before the multiply; a 30-pixel tile gives 15/3 = 5
					// pixels per idx step.
					int w2 = (LayoutConstants.tileWidths[actionIndex] >> 1) / 3 * idx;
					is.drawRegion(g, 179, 192, x - w2 - 3, y - 10, 7, 20);
					is.drawRegion(g, 186, 192, x + w2 - 3, y - 10, 7, 20);
				}
			} else {
				is.drawRegion(g, animFrame * 20, animType * 22, dc, dr, 20, 22);
			}
			// Variant 0 returns here, so none of the later variant checks run for it.
			return;
		} else if (t == 1) {
			// Out-of-range overlay indices fall back to 0 so the layout tables are never read past
			// entry 4.
			if (idx >= 5) {
				idx = 0;
			}
			is.drawRegion(g, animFrame * 20, animType * 22, dc, dr, 20, 22);
			dc = x - (LayoutConstants.tileRows[idx] >> 1);
			dr = y - (LayoutConstants.tileCols[idx] >> 1);
			is.drawRegion(g, LayoutConstants.cursorWidths[idx], LayoutConstants.cursorHeights[idx], dc, dr, LayoutConstants.tileRows[idx], LayoutConstants.tileCols[idx]);
		}
		if (t == 2) {
			is.drawRegion(g, animFrame * 20, (animType + idx) * 22, dc, dr, 20, 22);
		}
		if (t == 3) {
			is.drawRegion(g, animFrame * 20, animType * 22, dc, dr, 20, 22);
			is.drawRegion(g, 160 + idx * 20, 2, x - 10, y - 9, 20, 18);
		}
		// Variant 4 draws only the centred icon, without the base tile.
		if (t == 4) {
			dc = x - (LayoutConstants.iconSizes[idx] >> 1);
			dr = y - (LayoutConstants.iconLimits[idx] >> 1);
			is.drawRegion(g, LayoutConstants.textXs[idx], LayoutConstants.textYs[idx], dc, dr, LayoutConstants.iconSizes[idx], LayoutConstants.iconLimits[idx]);
		}
		if (t == 5) {
			// The base tile under variants 5 and 7 appears only while the board is busy or locked;
			// otherwise the overlay is drawn alone.
			if (boardBusy || boardLocked) {
				is.drawRegion(g, animFrame * 20, animType * 22, dc, dr, 20, 22);
			}
			is.drawRegion(g, LayoutConstants.colorXs[idx], LayoutConstants.colorYs[idx], dc, dr, LayoutConstants.stepX[idx], LayoutConstants.stepY[idx]);
		}
		if (t == 7) {
			if (boardBusy || boardLocked) {
				is.drawRegion(g, animFrame * 20, animType * 22, dc, dr, 20, 22);
			}
			int left = x - (LayoutConstants.shadowXs[idx] >> 1);
			int top = y - (LayoutConstants.shadowYs[idx] >> 1);
			is.drawRegion(g, LayoutConstants.barXs[idx], LayoutConstants.barYs[idx], left, top, LayoutConstants.shadowXs[idx], LayoutConstants.shadowYs[idx]);
		}
		if (t == 6) {
			is.drawRegion(g, LayoutConstants.speedTable[idx], LayoutConstants.timeTable[idx],
					x - (LayoutConstants.durationTable[idx] >> 1), y - (LayoutConstants.delayTable[idx] >> 1),
					LayoutConstants.durationTable[idx], LayoutConstants.delayTable[idx]);
		}
		if (t == 8) {
			// Two 4x12 bars sit symmetrically 3*idx pixels either side of the centre, so idx 0
			// overlaps them and each step widens the gap by 6.
			int left = x - 3 * idx - 2;
			int top = y - 6;
			is.drawRegion(g, 192, 196, left, top, 4, 12);
			is.drawRegion(g, 196, 196, x + 3 * idx - 2, top, 4, 12);
		}
	}

	/**
	 * Returns a node to the pool: changed=true marks it free, and the -1 coordinates and slot
	 * clear the previous path data.
	 */
	private void resetNode(Bounds nd) {
		nd.changed = true;
		nd.slot = -1;
		nd.posX = -1;
		nd.posY = -1;
		nd.extentX = -1;
		nd.extentY = -1;
	}

	// Takes a free node from the pool, doubling the pool when none is free.
	private Bounds obtainNode() {
		// Scans for the first free node; this relies on every pool slot already holding a Bounds.
		Bounds node = null;
		for (int i = 0; i < nodePool.length; i++) {
			if (nodePool[i].changed) {
				node = nodePool[i];
				break;
			}
		}
		if (node == null) {
			int length = nodePool.length;
			// On exhaustion the old nodes keep their indices and the upper half gets fresh nodes,
			// so the first new one, at the old length, is handed out.
			Bounds[] tmpNode = new Bounds[length << 1];
			for (int i = 0; i < length << 1; i++) {
				if (i < length) {
					tmpNode[i] = nodePool[i];
				} else {
					tmpNode[i] = new Bounds();
				}
			}
			nodePool = tmpNode;
			node = nodePool[length];
		}
		node.changed = false;
		return node;
	}

	/**
	 * Does nothing for an empty ball; otherwise counts combo and chain tiles by type and, for
	 * modes 0 and 1, gives the ball a launch velocity in fixed point.
	 */
	private void shiftTile(Ball bubble, int mode) {
		if (bubble.getState() == 0) {
			return;
		}
		int bubbleType;
		if ((bubbleType = Ball.extractBits(bubble.state, 3072)) == 1 && (screenState < 8 || screenState > 11)) {
			comboCount++;
		}
		if (bubbleType == 2) {
			chainCount++;
		}
		// min(14, 14 - homeCol) is 14 - homeCol for any column from 0, so direction is -1 for
		// columns 8 to 14 and 1 for columns up to 7; column 9 gives 9 > 5, so -1.
		int direction = (bubble.homeCol > Math.min(14, 15 - bubble.homeCol - 1)) ? -1 : 1;
		switch (mode) {
			case 0:
				// The launched guard makes mode 0 apply its velocity and tally update only once
				// per ball.
				if (!bubble.launched) {
					decrementTypeCount(bubble);
					bubble.ddy = FixedMath.mulFixed(40000, FixedMath.divFixed(bubble.homeRow, 11));
					bubble.dy = (3 + randomInt(5)) << 16;
					bubble.launched = true;
				}
				break;
			case 1:
				decrementTypeCount(bubble);
				// Sideways speed grows with distance from column 7: column 7 gets 0 and column 14
				// gets the full 400000 times direction.
				bubble.dx = direction * FixedMath.mulFixed(400000, FixedMath.divFixed(Math.abs(bubble.homeCol - 7), 7));
				bubble.dy = -100000;
				bubble.ddy = 40000;
				bubble.launched = true;
				break;
			default:
				break;
		}
	}

	/**
	 * Switches a ball's animation; states 4 and 6 also remove the ball from the type tally, and
	 * state 6 unmutes HUD channel 3 unless paused2 is set.
	 */
	public final void setBubbleState(int state, Ball bubble) {
		switch (state) {
			case 0:
				// Leaving animation 4 or 6 through state 0 re-encodes the ball with 0 before its
				// frame and type are reset.
				if (bubble.animType == 4 || bubble.animType == 6) {
					bubble.encode(0);
				}
				bubble.frame = 0;
				bubble.animType = 0;
				break;
			case 1:
				// Random start tick in steps of 6, so idle animations of different balls are out
				// of step.
				bubble.tick = (byte) (randomInt(14) * 6);
				bubble.animType = state;
				break;
			case 2:
				bubble.tick = (byte) (randomInt(2) * 6);
				bubble.animType = 2;
				break;
			case 3:
				bubble.tick = 0;
				bubble.frame = 0;
				bubble.animType = 3;
				break;
			case 4:
				decrementTypeCount(bubble);
				bubble.tick = 0;
				bubble.frame = 0;
				bubble.animType = 4;
				break;
			case 5:
				bubble.frame = 0;
				bubble.tick = 0;
				bubble.animType = 5;
				break;
			case 6:
				if (!paused2) {
					appHost.hud.setMuted(3, false);
				}
				decrementTypeCount(bubble);
				bubble.tick = 0;
				bubble.animType = 6;
				break;
			case 7:
				bubble.frame = 0;
				bubble.tick = 0;
				bubble.animType = 7;
				break;
			case 8:
				bubble.tick = 0;
				bubble.animType = 8;
				break;
			default:
				break;
		}
	}

	/**
	 * Snaps every drifting ball in the inner block back to its anchor and resets the input mode;
	 * dirty bit 2 is raised only when at least one ball moved.
	 */
	private void setPaused(boolean pause) {
		boolean update = false;
		for (int r = 2; r < 13; r++) {
			for (int c = 2; c < 13; c++) {
				if (grid[c][r].drifting) {
					update = true;
					grid[c][r].posX = grid[c][r].anchorX;
					grid[c][r].posY = grid[c][r].anchorY;
					grid[c][r].drifting = false;
				}
			}
		}
		inputMode = 0;
		if (update) {
			dirtyFlags |= 2;
		}
	}

	// Traces the aim line from the launcher, bouncing off walls and locked tiles, until it hits a tile or leaves the board.
	private void buildTrajectory() {
		animTimer = 0;
		// The launcher supplies the start point and angle; the fired ball's type decides whether
		// the ray bounces (ordinary), runs straight through (type 4, cont) or targets an occupied
		// cell (type 5).
		int startX = cursor.pendingA;
		int startY = cursor.pendingB;
		int angle = cursor.budget;
		int type = Ball.extractBits(cursor.queue.state, 28672) == 0 ? Ball.extractBits(cursor.queue.getState(), 896) : 0;
		boolean cont = type == 4;
		inputMode = 0;
		hitCell = null;
		pathLength = 0;
		int i = 0;
		// Frees last frame's nodes up to the first null entry, so the array must stay
		// null-terminated.
		for (Bounds node = pathPoints[i]; node != null; node = pathPoints[i]) {
			resetNode(node);
			pathPoints[i] = null;
			i++;
		}

		// 102943 is a quarter turn in 16.16 fixed point, giving the horizontal component
		int dx = FixedMath.mulFixed(speed, FixedMath.sin(angle + 102943));
		int dy = FixedMath.mulFixed(speed, FixedMath.sin(angle));
		hasTarget = false;
		// Highlights from the previous call are cleared before tx and ty are overwritten below;
		// moving this after the loop would clear the wrong cell.
		if (target != null) {
			target.spawned = false;
		}
		if (type == 5 && tx >= 2 && tx < 13 && ty >= 2 && ty < 13) {
			grid[tx][ty].spawned = false;
		}
		int x = startX + dx;
		int y = startY + dy;
		pathPoints[pathLength] = obtainNode();
		// The first node starts a little ahead of the launcher, twice a 655360 step along the aim
		// direction, so the drawn line does not begin inside the launcher.
		pathPoints[pathLength].posX = pathPoints[pathLength].extentX = startX + (FixedMath.mulFixed(655360, FixedMath.sin(cursor.budget + 102943)) << 1);
		pathPoints[pathLength].posY = pathPoints[pathLength].extentY = startY + (FixedMath.mulFixed(655360, FixedMath.sin(cursor.budget)) << 1);
		pathLength++;
		boolean missed = true;
		target = null;
		hitCell = null;
		while (y < maxY) {
			// An off-board probe gives -1, which yields tx = -1 and ty = 0 and so fails every
			// in-board check below.
			int hitTile = cellAt(x + dx >> 16, y + dy >> 16);
			tx = hitTile % 15;
			ty = hitTile / 15;
			// Locked tiles (type bits equal to 2) reflect ordinary shots; type 5 and cont shots
			// pass over them.
			if (type != 5 && tx >= 2 && tx < 13 && ty >= 2 && ty < 13
					&& Ball.extractBits(grid[tx][ty].state, 3072) == 2 && !cont) {
				boolean resolve = false;
				int vx = x;
				int vy = y;
				while (!resolve) {
					// Backs the probe up one step at a time until it leaves the tile's box;
					// leaving vertically is tested first, so a corner exit counts as a top or
					// bottom bounce.
					if (vy > grid[tx][ty].posY + 720896 || vy < grid[tx][ty].posY - 720896) {
						dy *= -1;
						resolve = true;
					}
					if (!resolve && (vx > grid[tx][ty].posX + 655360 || vx < grid[tx][ty].posX - 655360)) {
						dx *= -1;
						resolve = true;
					}
					if (resolve) {
						x = vx;
						y = vy;
						continue;
					}
					vx -= dx;
					vy -= dy;
				}
				pathPoints[pathLength] = obtainNode();
				pathPoints[pathLength].posX = pathPoints[pathLength].extentX = x;
				pathPoints[pathLength].posY = pathPoints[pathLength].extentY = y;
				pathLength++;
				x += dx;
				y += dy;
				// Steps past the rest of the locked cell so the next pass does not reflect off the
				// same tile again.
				while ((tx - ((hitTile = cellAt(x >> 16, y >> 16)) % 15)) == 0
						&& (ty - (hitTile / 15)) == 0) {
					x += dx;
					y += dy;
				}
				continue;
			}
			// Side walls flip dx and add a node pinned to that wall's edge; a cont shot instead
			// leaps 64 steps onward and ends the trace.
			if (x + dx > maxX) {
				if (cont) {
					x += dx << 6;
					y += dy << 6;
					break;
				}
				animTimer++;
				dx *= -1;
				pathPoints[pathLength] = obtainNode();
				pathPoints[pathLength].posX = x;
				pathPoints[pathLength].extentX = 15728640;
				pathPoints[pathLength].posY = pathPoints[pathLength].extentY = y;
				pathPoints[pathLength].slot = 3;
				pathLength++;
			} else if (x + dx < minX) {
				if (cont) {
					x += dx << 6;
					y += dy << 6;
					break;
				}
				animTimer++;
				dx *= -1;
				pathPoints[pathLength] = obtainNode();
				pathPoints[pathLength].posX = x;
				pathPoints[pathLength].extentX = 0;
				pathPoints[pathLength].posY = pathPoints[pathLength].extentY = y;
				pathPoints[pathLength].slot = 0;
				pathLength++;
			}
			// Reaching the bottom limit ends the trace; missed stays true, so another node is
			// added at the same point after the loop.
			if (y + dy > maxY) {
				pathPoints[pathLength] = obtainNode();
				pathPoints[pathLength].posX = pathPoints[pathLength].extentX = x;
				pathPoints[pathLength].posY = y;
				pathPoints[pathLength].extentY = maxY;
				pathLength++;
				break;
			}
			if (y + dy < boardOriginShifted) {
				if (cont) {
					x += dx << 6;
					y += dy << 6;
					break;
				}
				animTimer++;
				dy *= -1;
				pathPoints[pathLength] = obtainNode();
				pathPoints[pathLength].posX = pathPoints[pathLength].extentX = x;
				pathPoints[pathLength].posY = y;
				pathPoints[pathLength].extentY = boardOriginShifted;
				pathPoints[pathLength].slot = 6;
				pathLength++;
			}
			// Hit tests allow row 13 as well, one row further than the locked-tile test above.
			if (hitTile != -1 && tx >= 2 && tx < 13 && ty >= 2 && ty < 14) {
				// Balls in animation 4 count as empty, so the ray passes through them.
				if (grid[tx][ty].state != 0 && grid[tx][ty].animType != 4) {
					if (cont || type == 5) {
						cursorPixelX = x;
						cursorPixelY = y;
						savedDx = dx;
						savedDy = dy;
					}
					hitCell = grid[tx][ty];
					if (target != null) {
						// An edge-column landing cell with no occupied neighbour is replaced by
						// the cell one row up, in the same column.
						if (target.homeCol <= 2 || target.homeCol >= 12) {
							boolean empty = true;
							Ball[] neis = neighbors(target.homeCol, target.homeRow);
							for (int j = 0; j < neis.length; j++) {
								if (neis[j] != null && neis[j].getState() != 0) {
									empty = false;
									j = neis.length;
								}
							}
							if (empty) {
								target = grid[target.homeCol][target.homeRow - 1];
							}
						}
						pathPoints[pathLength] = obtainNode();
						hasTarget = true;
						// Type 5 ends the path on the occupied cell it hit; other types end on the
						// last empty cell passed, and that cell's spawned flag marks it.
						if (type == 5) {
							pathPoints[pathLength].extentX = grid[tx][ty].posX;
							pathPoints[pathLength].extentY = grid[tx][ty].posY;
							grid[tx][ty].spawned = true;
						} else {
							target.spawned = true;
							pathPoints[pathLength].extentX = target.posX;
							pathPoints[pathLength].extentY = target.posY;
						}
						pathPoints[pathLength].posX = x;
						pathPoints[pathLength].posY = y;
						pathLength++;
					} else {
						pathPoints[pathLength] = obtainNode();
						pathPoints[pathLength].posX = pathPoints[pathLength].extentX = x;
						pathPoints[pathLength].posY = pathPoints[pathLength].extentY = y;
						pathLength++;
					}
					missed = false;
					break;
				}
				// Each empty in-board cell crossed becomes the candidate landing cell, so the one
				// just before the first occupied cell wins.
				target = grid[tx][ty];
				hasTarget = true;
			}
			x += dx;
			y += dy;
		}
		// animTimer counts wall and ceiling bounces for the caller and is capped at 3.
		if (animTimer > 3) {
			animTimer = 3;
		}
		if (missed) {
			pathPoints[pathLength] = obtainNode();
			pathPoints[pathLength].posX = pathPoints[pathLength].extentX = x;
			pathPoints[pathLength].posY = pathPoints[pathLength].extentY = y;
			pathLength++;
		}
	}

	// Marks the border cells with their frame piece, walking a hexagon in mode 2 or a single row otherwise.
	private void markPath() {
		// The hexagon walk starts at row 7 in column borderStartX and turns after maxBordersLength
		// cells or when the next cell is off the grid.
		int cellX = borderStartX;
		int cellY = 7;
		int sideLength = maxBordersLength;
		int dir = 2;
		boolean all = true;
		int step = 0;
		// Only indices 0 to 13 are reset to -1 here.
		for (int i = 0; i < 14; i++) {
			for (int j = 0; j < 14; j++) {
				grid[j][i].phase = -1;
			}
		}
		if (gameMode == 2) {
			while (all) {
				int nIndex;
				step++;
				// Sides are walked in the order up-right (2), right (3), down-right (4), down-left
				// (5), left (0), up-left (1); each side marks an even phase on its straight cells
				// and the next odd phase on its corner, e.g. 0 and 1 for the first side.
				switch (dir) {
					case 0:
						if ((nIndex = neighborIndex(0, cellX, cellY)) != -1 && step != sideLength) {
							grid[cellX][cellY].phase = 8;
							cellX = nIndex;
						} else {
							dir = 1;
							grid[cellX][cellY].phase = 9;
							step = 1;
							cellX = neighborIndex(1, cellX, cellY);
							cellY--;
						}
						break;
					case 1:
						if ((nIndex = neighborIndex(1, cellX, cellY)) != -1 && step != sideLength) {
							grid[cellX][cellY].phase = 10;
							cellX = nIndex;
							cellY--;
						} else {
							// The walk ends at the corner of the up-left side, giving that cell
							// phase 11.
							all = false;
							grid[cellX][cellY].phase = 11;
							step = 1;
						}
						break;
					case 2:
						if ((nIndex = neighborIndex(2, cellX, cellY)) != -1 && step != sideLength) {
							grid[cellX][cellY].phase = 0;
							cellX = nIndex;
							cellY--;
						} else {
							dir = 3;
							grid[cellX][cellY].phase = 1;
							step = 1;
							cellX++;
						}
						break;
					case 3:
						if ((nIndex = neighborIndex(3, cellX, cellY)) != -1 && step != sideLength) {
							grid[cellX][cellY].phase = 2;
							cellX = nIndex;
						} else {
							dir = 4;
							grid[cellX][cellY].phase = 3;
							step = 1;
							cellX = neighborIndex(4, cellX, cellY);
							cellY++;
						}
						break;
					case 4:
						if ((nIndex = neighborIndex(4, cellX, cellY)) != -1 && step != sideLength) {
							grid[cellX][cellY].phase = 4;
							cellX = nIndex;
							cellY++;
						} else {
							dir = 5;
							grid[cellX][cellY].phase = 5;
							step = 1;
							cellX = neighborIndex(5, cellX, cellY);
							cellY++;
						}
						break;
					case 5:
						if ((nIndex = neighborIndex(5, cellX, cellY)) != -1 && step != sideLength) {
							grid[cellX][cellY].phase = 6;
							cellX = nIndex;
							cellY++;
						} else {
							dir = 0;
							grid[cellX][cellY].phase = 7;
							step = 1;
							cellX--;
						}
						break;
				}
			}
		} else {
			// In other modes the border is a single row of phase-12 pieces, raised by rowOffset
			// from row 13.
			for (int i = 0; i < 15; i++) {
				grid[i][13 - rowOffset].phase = 12;
			}
		}
	}

	// Column of the neighbour in the given hex direction, or -1 when it lies off the grid.
	private int neighborIndex(int dir, int x, int y) {
		// Only the column is returned; callers move the row themselves for the diagonal
		// directions. Odd rows sit half a cell to the right, so from (5,7) up-right gives 6 and
		// up-left 5, while from (5,6) they give 5 and 4.
		if (dir == 2) {
			if ((y & 1) == 0) {
				if (y == 0) {
					return -1;
				} else {
					return x;
				}
			} else {
				return x + 1;
			}
		} else if (dir == 3) {
			if (x == 14) {
				return -1;
			} else {
				return x + 1;
			}
		} else if (dir == 0) {
			if (x == 0) {
				return -1;
			} else {
				return x - 1;
			}
		} else if (dir == 1) {
			if ((y & 1) == 0) {
				if (y == 0) {
					return -1;
				} else {
					return x - 1;
				}
			} else {
				return x;
			}
		} else if (dir == 4) {
			if ((y & 1) == 0) {
				if (y == 14) {
					return -1;
				} else {
					return x;
				}
			} else {
				if (x == 14) {
					return -1;
				} else {
					return x + 1;
				}
			}
		} else if (dir == 5) {
			if ((y & 1) == 0) {
				if (x == 0 || y == 14) {
					return -1;
				} else {
					return x - 1;
				}
			} else {
				return x;
			}
		} else {
			// Directions outside 0 to 5 return column 0, not -1.
			return 0;
		}
	}

	private void drawGrid(Graphics g) {
		SpriteSheet is = Resources.tiles;
		int pn, pm;
		for (int i = 0; i < 15; i++) {
			for (int j = 0; j < 15; j++) {
				if (grid[j][i].phase != -1) {
					// Border sprites sit three per row from source x 245: phase 7 maps to column 1
					// and row 2, that is source (265, 44).
					pn = 245 + (grid[j][i].phase % 3) * 20;
					pm = 0 + (grid[j][i].phase / 3) * 22;
					if (gameMode == 1) {
						// In mode 1 even rows are shifted 10 pixels left and odd rows are not;
						// other modes centre every piece.
						is.drawRegion(g, pn, pm, (grid[j][i].posX >> 16) - ((i % 2 == 0) ? 10 : 0), (grid[j][i].posY >> 16) - 11, 20, 22);
					} else
					is.drawRegion(g, pn, pm, (grid[j][i].posX >> 16) - 10, (grid[j][i].posY >> 16) - 11, 20, 22);
				}
			}
		}
		if (gameMode == 1) {
			// The mode-1 strip runs from mouseBarY to 2 pixels below row 1's centre plus
			// bandOffset, drawn in 13-pixel pieces.
			int rowsNumber = ((grid[0][1].posY >> 16) + 2) + bandOffset;
			for (int i = mouseBarY; i < rowsNumber; i += 13) {
				pm = 201;
				pn = 138;
				// The last piece is cut to the remaining height, e.g. 5 pixels when only 5 remain.
				is.drawRegion(g, pn, pm, 108, i, 23, (rowsNumber - i < 13) ? (rowsNumber - i) : 13);
			}
			pm = 234;
			pn = 0;
			is.drawRegion(g, pn, pm, 4, rowsNumber, 232, 5);
		}
	}

	// Picks one of the tile types still on the board at random and returns it scaled by ten.
	public final int getTilesLeft() {
		int type = 0;
		int t, r, c;
		// Recounts only when activeTypes is zero; otherwise the cached typeCounts and activeTypes
		// are reused as they stand.
		if (activeTypes == 0) {
			for (t = 0; t < typeCounts.length; t++) {
				typeCounts[t] = 0;
			}
			for (r = 2; r < 13; r++) {
				for (c = 2; c < 13; c++) {
					if (grid[c][r] != null) {
						if (grid[c][r].state != 0) {
							if ((type = Ball.extractBits(grid[c][r].state, 120)) >= 1
									&& type <= 8) {
								typeCounts[type - 1]++;
							}
						}
					}
				}
			}
			for (t = 0; t < typeCounts.length; t++) {
				if (typeCounts[t] != 0) {
					activeTypes++;
				}
			}
		}
		int pick = 0;
		if (activeTypes != 0) {
			pick = randomInt(activeTypes);
		}
		int actual = -1;
		// The loop stops one past the chosen index, so t ends equal to the type number: with types
		// 2 and 4 present and pick 1, counts[1] and counts[3] are counted and t stops at 4,
		// returning 40.
		for (t = 0; actual < pick; t++) {
			// On an empty board nothing is counted and type 3 (30) is returned.
			if (activeTypes == 0) {
				t = 3;
				break;
			}
			if (typeCounts[t] != 0) {
				actual++;
			}
		}
		return t * 10;
	}

	public final void handleShot(Ball bubble) {
		// A ball the aiming stack refuses is worth 50 points instead and raises dirty bit 0x10.
		if (!aimer.push(bubble)) {
			score += 50;
			dirtyFlags |= 0x10;
		}
		// The cursor is refilled from the stack top only when nothing is pending, so a queued
		// value is never overwritten.
		if (!cursor.hasPending()) {
			int topValue = aimer.pop();
			cursor.setLevel(topValue);
		}
		dirtyFlags |= 4;
	}
}
