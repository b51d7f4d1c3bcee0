/*
 * Keeps the state of a 6-column grid of 36-pixel cells, stored as long bitmasks in static arrays,
 * and turns each set of found matches into score boxes, queued event codes and short-lived moving
 * effects. drawMatches reads cellMasks, values and flagged for the first foundFlag matches.
 * placeItems and fillItems append effect blocks to the packed cellData buffer, updateItems
 * advances them each frame, and removeMatched drops the leading block once all its entries are
 * finished. resetBoard and dropNextRow rebuild the bitboards from grid2, while tickMode advances
 * per-mode frame counters. All state is static and shared with Game through direct field access.
 */
package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class PuzzleCanvas extends GameCanvas {

	//<editor-fold defaultstate="collapsed" desc="Static Fields">
	//Instance of itself
	static PuzzleCanvas instance;
	// Display size
	static int screenWidth;
	static int screenHeight;
	static int bottomY;
	static int screenWidth2;
	static int screenHeight2;
	// Global game state
	static boolean paused = false;
	static int speed = 1;
	static int mode2 = 0;
	static boolean dirty = false;
	// Resource loading state
	static boolean loaded = false;
	static String message = "/i";
	// Image resources
	static Image[] images = new Image[184];
	static int lastKeyCode;
	static int keyState;
	static int lastKey;
	static int scrollOffset2;
	static Font defaultFont = Font.getDefaultFont();
	static String[] labels;
	static String[] glyphRanges;
	static int drawPhase;
	/**
	 * Slot indices into bitboards chain from the length of a string constant: boardMaxX equals
	 * cellCount, then charStep and boardSlot each add one; maskSlot and blockCell chain the same
	 * way from maxBlock.
	 */
	static final int cellCount = "LMNKOPQR\u0010".length();
	static final int boardMaxX = cellCount;
	static final int charStep = boardMaxX + 1;
	static final int boardSlot = charStep + 1;
	static final int maskSlot = maxBlock + 1;
	static final int blockCell = maskSlot + 1;
	// Packed effect blocks: a length followed by eight fields per item
	static final short[] cellData = new short[400];
	/**
	 * Per-item inputs to placeItems: cellsA holds a grid cell index for kind 1 or x * 1000 + y for
	 * kind 3, and sizes holds each item's entry count.
	 */
	static final int[] cellsA = new int[36];
	static final int[] sizes = new int[36];
	// Boards and masks
	static final long[] bitboards = new long[maskCount];
	static final long[] grid2 = new long[maskCount];
	static final long[] cellMasks = new long[13];
	static final int[] values = new int[13];
	static final boolean[] flagged = new boolean[13];
	/**
	 * Popup box slots filled through addBox; drawMatches empties them by setting boxX to -1 after
	 * an abort, and clearMarkers resets boxActive.
	 */
	static final int[] boxX = new int[30];
	static final boolean[] boxLocked = new boolean[30];
	static final int[] boxActive = new int[30];
	static final int[] hintFrom = new int[36];
	static final int[] colBitIndex = new int[36];
	static final int[] centersX = new int[36];
	static final int[] centersY = new int[36];
	//Cursor
	static int bestCell = -1;
	/**
	 * Number of blocks currently chained in cellData; placeItems, updateItems and removeMatched
	 * all stop walking the chain at this count.
	 */
	static int cellCount2 = 0;
	static boolean hasTriple = false;
	static boolean hasQuad = false;
	static long totalGain = 0L;
	static boolean flagThree = false;
	static boolean flagFour = false;
	static boolean aborted = false;
	static int foundFlag;
	static int cursorCol;
	static int activeIndex = -1;
	static int chainLevel = 1;
	static int beatIndex;
	static int progress = 0;
	static int capacity;
	static int cursorRow3 = -1;
	static int cursorCol3 = 3;
	static boolean skipTurn = false;
	static boolean doneFlag = false;
	static int rowsDone = 0;
	static int flagBits;
	static final boolean[] flagsTable = new boolean["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static final int[] indexTable = new int["ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length()];
	static int animTick;
	static int mode = 1;
	static int counter;
	static short[] offsetsA = new short[20];
	static short[] columnHeights2 = new short[20];
	// Frames time
	static int frameCounter = 0;
	static final int[] markerTable = new int[16];
	// Board origin on screen
	static int originX = 0;
	static int originY = 0;
	static boolean flagE;
	static int bonusTotal = 0;
	static int sizeS = 0;
	static int sizeT = 0;
	static int barHeight = 0;
	static int cellWidth = 0;
	static int barWidth = 0;
	/**
	 * Read in pairs by kind-3 effects in updateItems, one pair per live kind-3 entry in order.
	 */
	static final int[] gridTable = new int[32];

	//</editor-fold>

	static void drawMatches() {
		// resetBoard sets aborted, so the following call wipes every popup slot instead of
		// scoring.
		if (aborted) {
			for (int idx = 0; idx < boxX.length; idx++) {
				boxX[idx] = -1;
				boxLocked[idx] = false;
			}
			return;
		}
		// foundFlag is the number of matches to process from cellMasks, values, flagged and
		// Game.bonusPending; each index is handled on its own.
		if (foundFlag > 0) {
			int sumA = 0;
			int sumB = 0;
			int sumC = 0;
			int sumD = 0;
			int sumE = 0;
			if (foundFlag == 3) {
				flagThree = true;
			} else if (foundFlag == 4) {
				flagFour = true;
			}
			for (int index = 0; index < foundFlag; index++) {
				// Base gain is the match's cell count; because the grid is row-major, the lowest
				// set bit is the top or left end and the highest the bottom or right end.
				int gain = countLongBits(cellMasks[index]);
				int fromCell = lowestSetBitFrom(cellMasks[index], 0);
				int toCell = highestSetBit(cellMasks[index]);

				// A pending bonus adds one and is consumed, so it is counted only once.
				if (Game.bonusPending[index]) {
					gain++;
					Game.bonusPending[index] = false;
				}

				// Touching any cell of the blockCell board costs three gain, counts a cleared
				// block and resets Game.timer; e.g. a 4-cell match over a block yields 1.
				if ((bitboards[blockCell] & cellMasks[index]) != 0L) {
					Game.blocksCleared++;
					gain -= 3;
					Game.blocksClearedTotal++;
					Game.timer = 0;
				}

				// Each special cell in the match adds one to specialsCleared, but only one 303
				// event is queued per match. Every queue push writes at eventCount and then
				// increments it, with no bound check here.
				if ((bitboards[boardMaxX] & cellMasks[index]) != 0L) {
					Game.specialsCleared += countLongBits(bitboards[boardMaxX] & cellMasks[index]);
					Game.eventQueue[Game.eventCount] = 303;
					Game.eventCount++;
				}

				totalGain += gain;
				if (Game.gameMode == 4) {
					bonusTotal += gain;
				}

				// Gains of exactly 7 and 8, after bonus and block adjustments, set hasTriple and
				// hasQuad.
				if (gain == 7) {
					hasTriple = true;
				} else if (gain == 8) {
					hasQuad = true;
				}

				int hasActive = 0; boolean val = activeIndex != -1 && flagged[index]; if(val) hasActive = 1;

				// screen centres of the first and last cell of the match
				int x1 = originX + 18 + fromCell % 6 * 36;
				int y1 = originY + 18 + fromCell / 6 * 36;
				int x2 = originX + 18 + toCell % 6 * 36;
				int y2 = originY + 18 + toCell / 6 * 36;
				int dx = x1 - x2;
				int dy = y1 - y2;
				int midX = x1 + Math.abs(dx / 2);
				int midY = y1 + Math.abs(dy / 2);

				// The value box widens with the digit count: under 100 it is two cell widths, 100
				// to 999 three, 1000 and up four, centred on the midpoint; e.g. 150 gives width
				// cellWidth * 3 starting at midX - cellWidth * 3 / 2.
				int scale = 2;
				if (values[index] >= 1000) {
					scale = 4;
				} else if (values[index] >= 100) {
                	scale = 3;
        				}

				addBox(midX - cellWidth * scale / 2, midY, cellWidth * scale, barWidth, values[index]);
				// A flagged match while activeIndex is set resets Game.timer and adds a 250 box
				// plus a -1000 box of size sizeS by barHeight.
				if (hasActive != 0) {
						Game.timer = 0;
						int markX = midX;
						int markY = midY;
						int markW = cellWidth * 3;
						addBox(markX - markW / 2, markY, markW, barWidth, 250);
						addBox(markX - sizeS / 2, markY, sizeS, barHeight, -1000);
						}

				// In a chain, a box carries minus the chain level and Game.timer is divided by two
				// to the power of level minus one, e.g. level 3 divides it by 4.
				if (chainLevel > 1) {
					int w2 = cellWidth * 2;
					addBox(midX - w2 / 2, midY, w2, barWidth, chainLevel * -1);
					Game.timer /= (1 << (chainLevel - 1));
					}

			}
			// Several matches in one first-level step queue event 302 and add a 250 box and a
			// -2000 box placed between the first and last match; these positions use cell corners,
			// without the 18-pixel offset.
			if (foundFlag > 1 && chainLevel == 1) {
				Game.eventQueue[Game.eventCount] = 302;
				Game.eventCount++;
				for (int index = 0; index < foundFlag; index++) {
					int fromCell = lowestSetBitFrom(cellMasks[index], 0);
					int toCell = highestSetBit(cellMasks[index]);

					int x1 = originX + fromCell % 6 * 36;
					int y1 = originY + fromCell / 6 * 36;
					int x2 = originX + toCell % 6 * 36;
					int y2 = originY + toCell / 6 * 36;
					int dx = x1 - x2;
					int dy = y1 - y2;
					int midX = x1 + dx / 2;
					int midY = y1 + dy / 2;

					centersX[index] = midX;
					centersY[index] = midY;
				}
				int midX = centersX[0] + (centersX[foundFlag - 1] - centersX[0]) / 2;
				int midY = centersY[0] + (centersY[foundFlag - 1] - centersY[0]) / 2;
				addBox(midX - cellWidth * 3 / 2, midY, cellWidth * 3, barWidth, 250);
				addBox(midX - sizeT / 2, midY, sizeT, barHeight, -2000);
			}
			// One event per step is picked by chain level: 101, 105, 108, and 110 from level 4 on;
			// levels above 6 fall to the default case and take 110 from the check below.
			if (foundFlag > 0 && chainLevel > 0) {
				switch (chainLevel) {
					case 1:
						Game.eventQueue[Game.eventCount] = 101;
						Game.eventCount++;
						break;
					case 2:
						Game.eventQueue[Game.eventCount] = 105;
						Game.eventCount++;
						break;
					case 3:
						Game.eventQueue[Game.eventCount] = 108;
						Game.eventCount++;
						break;
					case 4:
						Game.eventQueue[Game.eventCount] = 110;
						Game.eventCount++;
						break;
					case 5:
						Game.eventQueue[Game.eventCount] = 110;
						Game.eventCount++;
						break;
					case 6:
						Game.eventQueue[Game.eventCount] = 110;
						Game.eventCount++;
						break;
					default:
						break;
				}
				if (chainLevel > 6) {
					Game.eventQueue[Game.eventCount] = 110;
					Game.eventCount++;
				}
			}
		}
	}

	/**
	 * Resets every boxActive slot to -1; boxX and boxLocked keep their values.
	 */
	static void clearMarkers() {
		for (int idx = 0; idx < boxX.length; idx++) {
			boxActive[idx] = -1;
		}
	}

	/**
	 * Starts a fresh board: sets skipTurn and aborted so the next drawMatches clears popups,
	 * queues event 400, empties grid2 before refilling it through searchPlacement, and switches
	 * Game to state 1.
	 */
	static void resetBoard() {
		skipTurn = true;
		aborted = true;
		Game.eventQueue[Game.eventCount] = 400;
		Game.eventCount++;
		for (int idx = 0; idx < grid2.length; idx++) {
			grid2[idx] = 0L;
		}
		searchPlacement(grid2, -1L, false);
		Game.changeState(1, true);
		cursorCol = 0;
		doneFlag = false;
		rowsDone = 0;
		// Zeroing these boards leaves no block or special cell after the reset; Game.phase 0 also
		// stops dropNextRow until the phase returns to 12.
		bitboards[blockCell] = 0L;
		bestCell = -1;
		bitboards[charStep] = 0L;
		bitboards[boardMaxX] = 0L;
		Game.phase = 0;
	}

	/**
	 * Rebuilds bitboards one row per call while Game.phase is 12, only on calls where beatIndex is
	 * a multiple of six; after six rows it sets doneFlag instead.
	 */
	static void dropNextRow() {
		if (Game.phase == 0xC) {
			if (rowsDone < 6) {
				if (beatIndex % 6 == 0) {
					// Because beatIndex % 6 is zero here, the source row is just rowsDone. Each
					// source bit's owning board in grid2 comes from findSlot, then the bit moves
					// one row: odd columns shift up with 0 wrapping to 5, even columns down with 5
					// wrapping to 0; e.g. rowsDone 2 sends column 3 to cell 9 and column 2 to cell
					// 20.
					for (int idx = 6 * rowsDone; idx < 6 * (rowsDone + 1); idx++) {
						int row = idx / 6;
						int col = idx % 6;
						int slot = findSlot(1L << ((row + beatIndex % 6) * 6 + col), grid2);
						row += beatIndex % 6;                                                              if (col % 2 == 1) {
							if (--row < 0) {
								row = 5;
							}
						} else if (++row > 5) {
							row = 0;
						}
						int target = row * 6 + col;
						placeBits(bitboards, slot, 1L << target);
						// The owning slot is recorded for the destination cell in both colBitIndex
						// and hintFrom.
						colBitIndex[target] = slot;
						hintFrom[target] = slot;
					}
					rowsDone++;
					return;
					}
				} else {
				doneFlag = true;
			}
		}
	}

	/**
	 * Appends count effect blocks of the given kind, built from cellsA and sizes, after the last
	 * live block in cellData.
	 */
	static void placeItems(int count, int kind) {
		int found = 0;
		int start = 0;
		int total = 0;
		int attempt = 1;
		short len = cellData[0];
		int fits = 0;

		// Each item needs 8 * sizes[k] + 1 shorts; total collects the sizes, e.g. sizes 3 and 4
		// need 7 * 8 + 2 = 58.
		for (int k = 0; k < count; k++) {
			total += sizes[k];
		}

		// Walks the chain, each next block starting 8 * len + 1 shorts later, until a non-positive
		// length or more than cellCount2 blocks, leaving start just past the last live block. When
		// cellData[0] is not positive the loop never runs and start stays 0.
		while (found == 0 && len > 0 && start + len * 8 < cellData.length) {
			int prev = start;
			int next = start + (len * 8 + 1);
			if ((len = cellData[next]) <= 0 || attempt > cellCount2) {
				if (attempt <= cellCount2) {
					start = next;
				}
				found = 1;
			} else {
				start = next;
				found = 0;
			}
			attempt++;
		}

		if (start == -1) {
			start = 0;
		}
		// Strict room check; on success every item is appended and counted in cellCount2.
		if ((cellData.length - start) > (total * 8 + count)) {
			cellCount2 += count;
			fillItems(start, count, kind);
			return;
		} else {
			// Otherwise span sums each leading item's footprint and fits counts items until span
			// passes start - cellData.length; any counted items are appended.
			int span = 0;
			for (int idx = 0; idx < count; idx++) {
				span += sizes[idx] * 8 + idx + 1;
				if (span > (start - cellData.length)) {
					break;
				}
				fits++;
			}
			if (fits > 0) {
				cellCount2 += fits;
				fillItems(start, fits, kind);
				return;
			}
		}
	}

	/**
	 * Every entry of an item shares the same start position, while fields drawn from randomInt
	 * differ per entry.
	 */
	private static void fillItems(int start, int count, int kind) {
		int scratch1 = 0;
		int scratch2 = 0;
		int scratch3 = 0;
		int scratch4 = 0;
		int pos = start;
		for (int idx = 0; idx < count; idx++) {
			int x;
			int y;
			// Kind 1 starts at its cell corner plus (9, 18), or plus (31, 54) for bestCell; kind 3
			// unpacks x * 1000 + y, e.g. 123045 gives x 123 and y 45; other kinds start on the
			// progress bar at 36 + 187 * percent / 100, e.g. progress 50 of capacity 200 gives x
			// 82, so capacity must be non-zero for them.
			if (kind == 1) {
				int row = cellsA[idx] / 6;
				int col = cellsA[idx] % 6;
				x = originX + col * 36;
				y = originY + row * 36;
				if (cellsA[idx] != bestCell) {
					x += 9;
					y += 18;
				} else {
					x += 31;
					y += 54;
				}
			} else if (kind == 3) {
				y = cellsA[idx] % 1000;
				x = (cellsA[idx] - y) / 1000;
			} else {
				x = 36 + 187 * (progress * 100 / capacity) / 100;
				y = 274 + randomInt(8) - 8;
			}
			cellData[pos] = (short) sizes[idx];
			int k;
			// Runs in order: state (a random delay for kind 1, else 0), x, y, a kind-specific
			// fourth field, a fifth field set to 1 only for kind 1, two velocity fields, then the
			// kind.
			for (k = pos + 1; k < pos + sizes[idx] * 8 + idx + 1; k++) {
				if (k < pos + sizes[idx] * 1 + 1) {
					if (kind == 1) {
						cellData[k] = (short) randomInt(8);
					} else if (kind == 3) {
						cellData[k] = 0;
					} else {
						cellData[k] = 0;
					}
				} else if (k < pos + sizes[idx] * 2 + 1) {
					cellData[k] = (short) x;
				} else if (k < pos + sizes[idx] * 3 + 1) {
					cellData[k] = (short) y;
				} else if (k < pos + sizes[idx] * 4 + 1) {
					if (kind == 1) {
						cellData[k] = (short) findRow((long) (1 << cellsA[idx]));
					} else if (kind == 3) {
						cellData[k] = 3;
					} else if (kind == 5) {
						cellData[k] = 7;
					} else if (kind == 2) {
						cellData[k] = (short) randomInt(5);
					}
				} else if (k < pos + sizes[idx] * 5 + 1) {
					if (kind == 1) {
						cellData[k] = 1;
					} else {
						cellData[k] = 0;
					}
				} else if (k < pos + sizes[idx] * 6 + 1) {
					if (kind == 3) {
						cellData[k] = (short) x;
					} else if (kind == 1) {
						cellData[k] = (short) (10 + randomInt(10));
					} else if (kind == 4) {
						cellData[k] = (short) randomInt(10);
					} else if (kind == 5) {
						cellData[k] = (short) (10 + randomInt(20));
					} else if (kind == 2) {
						cellData[k] = (short) (10 + randomInt(10));
					}
				} else if (k < pos + sizes[idx] * 7 + 1) {
					if (kind == 3) {
						cellData[k] = (short) y;
					} else if (kind == 1) {
						cellData[k] = (short) -(2 * (2 + randomInt(2)));
					} else if (kind == 4 || kind == 5) {
						cellData[k] = (short) (5 + randomInt(10));
						// A random sign lets kinds 4 and 5 drift either way.
						if (randomInt(2) == 1) {
							cellData[k] *= -1;
						}
					} else if (kind == 2) {
						cellData[k] = (short) randomInt(10);
						if (randomInt(2) == 1) {
							cellData[k] *= -1;
						}
					}
				} else if (k < pos + sizes[idx] * 8 + 1) {
					cellData[k] = (short) kind;
				}
			}
			// k ends at pos + sizes[idx] * 8 + idx + 1, and the extra idx iterations write
			// nothing, so subtracting idx puts the next block directly after this one's eighth
			// run.
			pos = k - idx;
		}
	}

	/**
	 * Advances every live entry of every chained block by one frame; field f of an entry is read
	 * at pos + (f - 1) * len, written here as pos + f * len - len, and entries with state -1 are
	 * skipped.
	 */
	private static void updateItems() {
		if (cellData[0] > 0) {
			int blockStart = 0;
			int blockNum = 1;
			short len = cellData[0];
			int gridIdx = 0;

			for (int pos = 1; pos <= blockStart + len + 1; pos++) {
				// Past a block's last entry the next block starts 8 * len + 1 shorts after the
				// current one; the walk ends at a non-positive length or once cellCount2 blocks
				// are done, and pos is rewound so the loop increment reaches the first entry.
				if (pos == blockStart + len + 1) {
					blockNum++;
					if ((blockStart = pos + len * 8 - len) + 1 >= cellData.length) {
						if (blockNum > cellCount2) {
							return;
						}
					}
					if ((len = cellData[blockStart]) <= 0 || blockNum > cellCount2) {
						return;
					}
					pos = blockStart;
				} else if (cellData[pos] != -1) {
					short valA = cellData[pos + 2 * len - len];
					short valB = cellData[pos + 3 * len - len];
					short valC = cellData[pos + 6 * len - len];
					short valD = cellData[pos + 7 * len - len];
					short valE = cellData[pos + 5 * len - len];
					short kind = cellData[pos + 8 * len - len];
					short state = cellData[pos + 1 * len - len];

					// Kind 1 moves once its state is 0. With a positive vertical speed it steers x
					// toward 10: the step is the distance to 10 divided by the frames left before
					// y reaches 280 at speed min(valD + valE, 25); e.g. x 110, y 180, speed 25
					// gives 10000 / -400 = -25.
					if (kind == 1) {
						if (state == 0) {
							int deltaA;
							if (valD > 0) {
								int capped;
								if ((capped = Math.min(valD + valE, 25)) != 0) {
									int mag = Math.abs(100 * (10 - valA));
									if (valA < 10) {
										mag = -mag;
									}
									deltaA = mag / (100 * (valB - 280) / capped);
								} else {
									deltaA = 0;
								}
							} else {
								// Otherwise field 6 is reduced by valE and becomes the horizontal
								// step.
								deltaA = (cellData[pos + 6 * len - len] -= valE);
							}
							// While that step is positive, field 7 keeps dropping by valE;
							// otherwise it becomes min(valD + valE, 25), and valE grows by one up
							// to 10.
							int deltaB;
							if (deltaA > 0) {
								deltaB = (cellData[pos + 7 * len - len] -= valE);
							} else {
								deltaB = Math.min(valD + valE, 25);
								cellData[pos + 7 * len - len] = (short) deltaB;
							}
							cellData[pos + 3 * len - len] += deltaB;
							int capped;
							capped = Math.min(valE + 1, 10);
							cellData[pos + 5 * len - len] = (short) capped;
							cellData[pos + 2 * len - len] += deltaA;
							// Reaching y 280 or leaving x from -screenWidth2 to 2 * screenWidth2
							// retires the entry and adds one progress; at capacity, outside mode
							// 4, progress is clamped and goalReached set unless goalLocked.
							if (cellData[pos + 3 * len - len] >= 280 || cellData[pos + 2 * len - len] >= (screenWidth2 * 2) || cellData[pos + 2 * len - len] < -screenWidth2) {
								progress++;
								if (progress >= capacity && Game.gameMode != 4) {
									Game.goalReached = !Game.goalLocked;
									progress = capacity;
								}
								cellData[pos + 1 * len - len] = -1;
							}
						} else {
							// A positive state is a delay: the entry sinks 2 pixels per frame
							// while it counts down.
							cellData[pos + 3 * len - len] += 2;
							cellData[pos]--;
						}
					} else if (kind == 3) {
						// Kind 3 moves outward from its start in fields 6 and 7 along the pair at
						// gridTable[gridIdx], with radius step * 8 + 18 scaled by 1024 for
						// fixedMul, e.g. 26 on the first step, and retires after 12 steps.
						short step = ++cellData[pos + 1 * len - len];
						int deltaA = valC + fixedToInt(fixedMul(gridTable[gridIdx], 1024 * (step * 8 + 18)));
						int deltaB = valD + fixedToInt(fixedMul(gridTable[gridIdx + 1], 1024 * (step * 8 + 18)));
						cellData[pos + 2 * len - len] = (short) deltaA;
						cellData[pos + 3 * len - len] = (short) deltaB;
						if (step >= 12) {
							cellData[pos + 1 * len - len] = -1;
						}
						gridIdx += 2;
					} else if (kind == 4) {
						// Kind 4 drifts by a shrinking field 6 and moves vertically away faster
						// each frame, retiring off screen or once its state exceeds 4.
						cellData[pos + 1 * len - len]++;
						short step = ++cellData[pos + 5 * len - len];
						short back = --cellData[pos + 6 * len - len];
						cellData[pos + 2 * len - len] += back;
						if (valD < 0) {
							cellData[pos + 3 * len - len] += valD - step;
						} else {
							cellData[pos + 3 * len - len] += valD + step;
						}
						short p11 = cellData[pos + 3 * len - len];
						short p12 = cellData[pos + 2 * len - len];
						if (p11 < 0 || p11 > screenHeight2 || p12 < 0 || p12 > screenWidth2 || cellData[pos + 1 * len - len] > 4) {
							cellData[pos + 1 * len - len] = -1;
						}
					} else if (kind == 5) {
						// Kind 5 moves in a straight line by fields 6 and 7 and retires off screen
						// or when its state reaches field 4, which fillItems sets to 7.
						cellData[pos + 1 * len - len]++;
						cellData[pos + 5 * len - len]++;
						cellData[pos + 2 * len - len] += valC;
						cellData[pos + 3 * len - len] += valD;
						short p9 = cellData[pos + 3 * len - len];
						short p10 = cellData[pos + 2 * len - len];
						if (p9 < 0 || p9 > screenHeight2 || p10 < 0 || p10 > screenWidth2 || cellData[pos + 1 * len - len] >= cellData[pos + 4 * len - len]) {
							cellData[pos + 1 * len - len] = -1;
						}
					} else if (kind == 2) {
						// Kind 2 moves up by field 7, which grows by the rising field 5 each
						// frame, and drifts by a shrinking field 6 until it leaves the screen.
						short step = ++cellData[pos + 5 * len - len];
						short p10 = (cellData[pos + 7 * len - len] += step);
						short back = --cellData[pos + 6 * len - len];
						cellData[pos + 2 * len - len] += back;
						cellData[pos + 3 * len - len] -= p10;
						short p12 = cellData[pos + 3 * len - len];
						short p13 = cellData[pos + 2 * len - len];
						if (p12 < 0 || p12 > screenHeight2 || p13 < 0 || p13 > screenWidth2) {
							cellData[pos + 1 * len - len] = -1;
						}
					}
				}
			}
		}
	}

	/**
	 * Drops only the first block, and only when all of its entries have state -1; the scan stops
	 * at the first live entry.
	 */
	private static void removeMatched(boolean keepAll) {
		int unusedCount = 0;
		int matched = 0;
		short len;
		if ((len = cellData[0]) > 0) {
			for (int pos = 1; pos <= 0 + len + 1; pos++) {
				if (cellData[pos + 1 * len - len] == -1) {
					if (keepAll || cellData[pos + 1 * len - len] == -1) {
						matched++;
					}
					if (matched == len) {
						// end is the first short after the first block, 8 * len + 1; e.g. len 3
						// gives 25.
						int end = 0 + len + 1 + len * 8 - len;
						// With no following block the buffer is marked empty by a -1 length and
						// zero count; otherwise every later short moves down by end and the
						// vacated tail is filled with -1.
						if (cellCount2 == 1 || end >= cellData.length) {
							cellData[0] = -1;
							cellCount2 = 0;
						} else {
							if (cellData[end] <= 0) {
								cellData[0] = -1;
								cellCount2 = 0;
								return;
							}
							for (int idx = end; idx < cellData.length; idx++) {
								cellData[idx - end] = cellData[idx];
								cellData[idx] = -1;
							}
							cellCount2--;
						}
						break;
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Stores the requested cursor, then snaps the column to bestCell's column when rowDirection is
	 * non-zero for it, and the row to bestCell's row when columnDirection is; with bestCell -1 the
	 * snap yields column -1 and row 0.
	 */
	static void setCursor(int row, int col) {
		cursorRow3 = row;
		cursorCol3 = col;
		if (rowDirection(cursorCol3, bitboards) != 0) {
			cursorCol3 = bestCell % 6;
		}

		if (columnDirection(cursorRow3, bitboards) != 0) {
			cursorRow3 = bestCell / 6;
		}
	}

	/**
	 * Resets lookup tables: markers to -1, flags cleared with identity indexes, random offsetsA
	 * and heights of 1, then clears the soft keys.
	 */
	static void initTables() {
		for (int idx = 0; idx < markerTable.length; idx++) {
			markerTable[idx] = -1;
		}
		for (int idx = 0; idx < "ghijk\u00a4l\u00a5\u00a6\u00a7mnopqrstuvwx".length(); idx++) {
			flagsTable[idx] = false;
			indexTable[idx] = idx;
		}
		for (int idx = 0; idx < offsetsA.length; idx++) {
			offsetsA[idx] = (short) randomInt(5);
			columnHeights2[idx] = (short) 1;
		}
		clearSoftKeys();
	}

	/**
	 * Advances animTick on every call and returns true only for modes other than 4, 8, 9, 10 and
	 * 11 while bit 0 of flagBits is clear.
	 */
	static boolean tickMode() {
		boolean result = true;
		animTick++;
		if ((flagBits & 1) != 0) {
			result = false;
		}

		switch (mode) {
			case 4:
			case 9:
				frameCounter++;
				break;
			case 8:
			case 10:
				break;
			// A negative counter is a start delay; while keyState is below lastKeyCode - lastKey
			// the text scrolls one step every rollInterval(4) frames; then the counter runs up to
			// scrollOffset2 before the menu switches to type 4 and screen 0.
			case 11: {
				int interval = rollInterval(4);
				if (counter < 0) {
					counter++;
					frameCounter++;
					break;
				}
				boolean scrollDown = keyState < (lastKeyCode - lastKey);
				if (scrollDown) {
					counter++;
					if (counter >= interval) {
						counter -= interval;
						scrollText(1);
					}
					frameCounter++;
					break;
				}
				boolean scrollUp = counter < scrollOffset2;
				if (scrollUp) {
					counter++;
					frameCounter++;
					break;
				}
				setMenuType(4);
				flagE = false;
				setScreen(0);
				frameCounter++;
				break;
			}
			default:
				return result;
		}
		return false;
	}
}
