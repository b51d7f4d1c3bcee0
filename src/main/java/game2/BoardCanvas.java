/*
 * Holds the main puzzle board state: a 15 by 15 grid of Ball cells, a launcher, and fixed-point
 * geometry and tables that are set up once in the static initializer and the constructor.
 * Positions and angles are 16.16 fixed-point integers, combined through FixedMath and shifted by
 * 16 to get whole pixels. Its own 48-bit generator drives randomness. fillRegion flood-marks
 * connected balls. updateScore folds end-of-level bonuses into the score, records progress and the
 * high-score table, and then moves to screen state 13.
 */
package game2;
import java.util.Random;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

public final class BoardCanvas extends Scene {
   private boolean inSubMenu;
   public static int frameCount;
   private boolean boardLocked;
   private int fallCount;
   private boolean introPending;
   public static boolean paused = false; // toggled by the activation cheat code; enables the debug keys
   private boolean waiting;
   private int groupId;
   private int moveLimit;
   private int currentColor;
   /**
    * While non-null and no sub-menu is open, soft key -6 or FIRE clears this and rebuilds the
    * trajectory, and other FIRE, LEFT and RIGHT presses are swallowed.
    */
   private byte[][] levelData = null;
   private byte[] cachedLevel = null;
   private int pathLength;
   /**
    * Running total for this board: the saved GameData.score when the current level is the
    * furthest one and difficulty is not 3, otherwise 0.
    */
   private int score;
   /**
    * Set to the starting score at reset and shown after text 30 in the reward tally.
    */
   private int highlightChoice;
   private int horizonY;
   private int flashX;
   private int comboCount;
   private int chainCount;
   private int hudValueW;
   private Ball target = null;
   private boolean shotInFlight;
   private boolean boosted = false;
   private int horizon;
   private int lastAction;
   /**
    * Per-step length of the aim ray in the same fixed-point units as the positions.
    */
   private int speed = 65536;
   private int bonusCount;
   public static boolean debugMode = false;
   public static boolean shiftStarted = false;
   private int[] lastKeys = new int[5];
   private int cheatIndex = 0;
   // key codes: '#'
   private int[] cheatPrefix = {35};
   // digit key codes, each sequence ends with -1
   /**
    * Each row is four key codes ended by -1, and the row index picks the effect in onKeyDown's
    * switch. A code fires only when the typed keys match a row's prefix and the next entry in
    * that row is -1.
    */
   private int[][] cheatCodes = {{49, 57, 55, 51, -1}, {50, 48, 48, 53, -1}, {50, 48, 48, 54, -1}, {50, 48, 48, 56, -1},
         {50, 48, 48, 50, -1}, {50, 48, 50, 48, -1}, {50, 51, 52, 53, -1}};
   private static int edgeMargin = -8;
   private static int boardLeft = 4;
    /**
     * Pixel top of the board, shared by cellAt and encodeLevel so that hit-testing and drawing use
     * the same rows.
     * Reset to -8 by resetBoard on each level.
     */
    private static int boardOriginY = -8;
   private static int boardTop;
   private static int scanColumn;
   private boolean pendingAction = false;
   private byte[] pattern;
   private int swapX;
   private int panX;
   private int panY;
   private int scrollX;
   /**
    * Back stack for the sub-menu: FIRE pops the top entry into applyPowerUp, and at depth 0 FIRE
    * leaves the sub-menu.
    * Up to four entries copied from layoutStacks for the current level, with -1 in unused slots;
    * a stack longer than four would overflow this array.
    */
   private int[] historyStack = new int[4];
   private int scrollY;
   private int clickCount = 0;
   private int rowsCleared = 0;
   private int delayTicks = 0;
   private int messageY;
   private int animTimer;
   private int offsetY = 0;
   private int tickThreshold;
   private int bannerY;
   private int bannerHeight;
   private int cellWidth;
   private boolean blinkOn = false;
   private boolean hintShown = false;
   private boolean dragging;
   private int escapeCount = 0;
   private int rowOffset = 0;
   public static boolean musicOn = false;
   private boolean[] menuFlags = {false, false, false, false, false, false};
   private byte[] menuValues = new byte[6];
   private boolean leftDone;
   private int phase = 0;
   private int animCounter;
   private boolean soundEnabled = true;
   private int colorCounter = 0;
   private int aiTicks;
   private int actionIndex = -1;
   private int[] colorIds = {-1, -1, -1, -1, -1, -1};
   private Ball[] bombs = {null, null, null, null, null, null, null, null};
   private int activeTypes;
   private int[] timers = new int[1];
   private int velY;
   private int animFrame;
   private int pendingState;
   private boolean hasTarget;
   private boolean pieceSpawned;
   private boolean aborted;
   private boolean midDone;
   /**
    * The current screen state; drawTileAt sets it and builds that state's dialog or panel.
    */
   private int screenState;
   private int inputMode = 0;
   /**
    * Wrapped panel text from setPanelLayout; set to null when no panel is shown.
    */
   private byte[][] boardLinesA = null;
   private byte[][] boardLinesB = null;
   private int cellX;
   private int cellY;
   /**
    * Output of interpolatePath: the 16.16 point at the requested distance along the shot path.
    */
   private int pixelX = 0;
   private int pixelY = 0;
   private int cursorDy = 0;
   private int savedDx;
   private byte[] footerText = null;
   private byte[] footerText2 = null;
   private GameCanvas appHost = null;
   /**
    * Reusable path nodes; a node whose changed flag is true is free, and obtainNode doubles this
    * array when none is.
    */
   private Bounds[] nodePool = new Bounds[20];
   private Bounds[] dirtyRegions = new Bounds[20];
   private int chainCount2 = 0;
   private boolean boardChanged = false;
   private Ball hitCell = null;
   private int frameDelay;
   private int lineY;
   public static int maxTick;
   private int iter;
   private boolean pendingMove;
   private int repeatDelay;
   /**
    * Packed 24-bit RGB values; each index pairs with the same index in ballHighlights.
    */
   private int[] ballColors = {16777215, 16399420, 3182299, 14595116, 14861042, 3458842, 9737364, 14885049, 7180041};
   private int[] ballHighlights = {16777215, 16748945, 4368383, 16767324, 15196144, 5701432, 13421772, 16748519, 9094166};
   private static int gameMode;
   /**
    * pathX, pathY and pathDist are rebuilt on every shot with pathLength entries. pathDist holds
    * cumulative distance, and pathDist[0] stays 0.
    */
   private int[] pathX;
   private int[] pathY;
   private int[] pathDist;
   // ── Level geometry (cell indices) ──
   private int[] laneA = {97, 96, 81, 80, 66, 65, 50, 49, 35, 34, 19};
   /**
    * Each lane entry encodes a cell as row*15+col, so 113 gives column 113%15=8 and row 113/15=7.
    * setupAnchors and applyTile walk laneA, laneB and laneC from the first entry onward. All
    * three lanes hold 11 entries, and applyTile relies on this when it uses laneA.length for
    * every lane.
    */
   private int[] laneB = {113, 99, 114, 100, 115, 101, 116, 102, 117, 103, 118};
   private int[] laneC = {127, 142, 141, 157, 156, 171, 170, 186, 185, 200, 199};
   private static int leftStep;
   private static int slantDx;
   private static int slantDy;
   private static int slantDx2;
   private static int slantDx3;
   private static int slantDy2;
   private static int slantDy3;
   private static int slantDx4;
   private static int leftStep2;
   private static int slantDy4;
   private boolean endless = false;
   private int comboCount2 = 0;
   private static final int[] bonusIds;
   /**
    * Cell indices: entry [c][r] normally equals r*15+c, so [0][1] is 15. A few entries are
    * permuted to other cells, and lookupCell follows them.
    */
   private int columnIndex;
   private short[][] positionTable = {{0, 15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195, 210},
         {1, 16, 31, 46, 61, 76, 91, 106, 121, 136, 151, 166, 181, 196, 211},
         {2, 17, 32, 47, 62, 77, 92, 35, 122, 137, 152, 167, 182, 197, 212},
         {3, 18, 33, 48, 63, 37, 36, 50, 49, 64, 153, 168, 183, 198, 213},
         {4, 19, 34, 39, 38, 52, 51, 66, 65, 79, 78, 93, 184, 199, 214},
         {5, 20, 40, 54, 53, 68, 67, 81, 80, 95, 94, 108, 107, 200, 215},
         {6, 21, 55, 70, 69, 83, 82, 97, 96, 110, 109, 124, 123, 201, 216},
         {7, 22, 71, 85, 84, 99, 98, 112, 111, 126, 125, 139, 138, 202, 217},
         {8, 23, 86, 101, 100, 114, 113, 128, 127, 141, 140, 155, 154, 203, 218},
         {9, 24, 102, 116, 115, 130, 129, 143, 142, 157, 156, 170, 169, 204, 219},
         {10, 25, 117, 132, 131, 145, 144, 159, 158, 172, 171, 186, 185, 205, 220},
         {11, 26, 41, 56, 146, 161, 160, 174, 173, 188, 187, 176, 191, 206, 221},
         {12, 27, 42, 57, 72, 87, 175, 190, 189, 147, 162, 177, 192, 207, 222},
         {13, 28, 43, 58, 73, 88, 103, 118, 133, 148, 163, 178, 193, 208, 223},
         {14, 29, 44, 59, 74, 89, 104, 119, 134, 149, 164, 179, 194, 209, 224}};
   // angles in 16.16 fixed-point radians
   private int[][] angleTable = {{-1, -1, -1, -1, -1, 205887, -1, -1, -1, -1, -1},
         {-1, -1, -1, 233339, 219613, 205887, 192161, 178435, -1, -1, -1},
         {-1, 260790, 247064, 240201, 223044, 205887, 188730, 171572, 164709, 150984, -1},
         {274516, 274516, 257359, 251640, 228763, 205887, 183011, 160134, 154415, 137258, 137258},
         {288242, 291673, 274516, 274516, 240201, 205887, 171572, 137258, 137258, 120100, 123532},
         {301968, 308831, 297392, 308831, 274516, -2, 137258, 102943, 114381, 102943, 109806},
         {315694, 325988, 320269, 343145, 343145, 0, 68629, 68629, 91505, 85786, 96080},
         {329419, 343145, 343145, 366022, 377460, 0, 34314, 45752, 68629, 68629, 82354},
         {343145, 356871, 360302, 377460, 388898, 0, 22876, 34314, 51471, 54903, 68629},
         {-1, -1, 370597, 384323, 394617, 0, 17157, 27451, 41177, -1, -1},
         {-1, -1, -1, -1, 398049, 0, 13725, -1, -1, -1, -1}};
   /**
    * Indexed [col][row], matching the bounds that positionTable and the other 15 by 15 arrays use.
    * Indexed [col][row] by the geometry code; the inner 11x11 region, indices 2 to 12, is the
    * part reset before each shot.
    * Indexed grid[column][row]; rows use hex offsets, so a neighbour's column depends on the
    * row's parity (see neighborIndex).
    */
   private Ball[][] grid = new Ball[15][15];
   /**
    * Set for lane cells activated by setupAnchors and for neighbors released by collectDrops.
    * Indexed [column][row]; visited uses the same layout and flags cells already handled during a
    * sweep.
    */
   private boolean[][] visited = new boolean[15][15];
   private boolean[][] marked = new boolean[15][15];
   /**
    * A 16.16 slope that cellAt uses to split a cell's bounding rectangle along its diagonal
    * edges.
    */
   private static int cellScale;
   private Ball currentBall;
   private Ball hoverTile = null;
   private Ball dragTile = null;
   private Ball dropTile = null;
   private Ball cursorCell = null;
   /**
    * 65536 is 1.0 in 16.16 fixed point.
    */
   private int scaleFactor = 65536;
   private static int wallInset;
   private static int leftEdge;
   private static int topEdge;
   private static int rightEdge;
   private static int leftEdgeFixed;
   private static int topEdgeFixed;
   private static int rightEdgeFixed;
   private static int wallInsetFixed;
   private boolean boardBusy = false;
   private boolean pendingClear = false;
   private boolean resumePending = false;
   private static int scrollBase;
   public static final int CELL_RATIO;
   public static final int CELL_SPAN;
   private int crossoverBias;
   private int colorSlotA;
   private int colorSlotB;
   private int flashFrame;
   private static int[] sizeLimits;
   private int angleStep = 13725;
   public static Image cannonImage;
   public static Image cannonImage2;
   private int activeFrame = 0;
   /**
    * Only the low 48 bits are meaningful; nextRandom masks after every step.
    */
   private static long randomState;
   private static int[] layoutLevels;
   private static int[][] layoutStacks;
   private byte cachedLevelId;
   private int hudX;
   private int hudY;
   private int animStep;
   private int animLimit;

   static {
      new Random();
      // The same fixed-point quotient of the two constants, negated. The slant values below scale
      // that quotient by the sine or the cosine of the angle the locals call sixty, and the sign
      // picks the direction of each diagonal step.
      leftStep = -1 * FixedMath.divFixed(1310720, 589824);
      int sixty = 68629;
      // sin(x + pi/2) gives cos(x)
      slantDx = FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629 + 102943)), 589824);
      slantDy = -1 * FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629)), 589824);
      int sixty2 = 68629;
      slantDx2 = FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629 + 102943)), 589824);
      int sixty3 = 68629;
      slantDx3 = FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629 + 102943)), 589824);
      slantDy2 = -1 * FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629)), 589824);
      slantDy3 = FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629)), 589824);
      int sixty4 = 68629;
      slantDx4 = FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629 + 102943)), 589824);
      leftStep2 = -1 * FixedMath.divFixed(1310720, 589824);
      slantDy4 = FixedMath.divFixed(FixedMath.mulFixed(1310720, FixedMath.sin(68629)), 589824);
      bonusIds = new int[]{0, 20, 10, 30, 1000, 24, 31, 34, 14, 11, 3110, 3130, 50, 3120, 51, 21, 54, 3420, 40, 3240, 3140,
            3220, 30000, 3230, 3430, 3450, 3150, 3550, 41, 44, 60, 64, 3540, 3410, 23, 3330, 43, 3350, 23790, 3320,
            3310, 53, 33, 3210, 63, 3600, 80, 61, 1004, 81, 40000, 70, 73, 3570, 84, 74, 3580, 3170, 2000, 2004,
            3530, 72, 42, 52, 3470, 22, 71, 12, 50000, 60000};
      // Ratio 4/7 as a 16.16 value, because both operands are whole numbers shifted left by 16.
      cellScale = FixedMath.divFixed(262144, 458752);
      // Keeps only the integer pixel part of the encoded level position.
      wallInset = encodeLevel(16) >> 16;
      leftEdge = boardLeft;
      // These edges copy the static fields as they stand at class initialization. The constructor
      // assigns boardTop later, and that change never reaches topEdge or topEdgeFixed.
      topEdge = boardTop;
      rightEdge = boardLeft + 231;
      leftEdgeFixed = leftEdge << 16;
      topEdgeFixed = topEdge << 16;
      rightEdgeFixed = rightEdge << 16;
      wallInsetFixed = wallInset << 16;
      // gameMode has no initializer and still holds its default 0 here, so scrollBase is always
      // -30.
      scrollBase = -30 + (gameMode == 1 ? 5 : 0);
      // Cell columns start 30 pixels left of the board edge, so the inner columns 2 to 12 fill it.
      originX = boardLeft - 30;
      CELL_RATIO = cellPixelX(7, 7);
      CELL_SPAN = encodeLevel(7);
      sizeLimits = new int[]{7, 16};
      cannonImage = null;
      cannonImage2 = null;
      // Parallel to layoutStacks: entry i of layoutStacks lists the bit flags tied to
      // layoutLevels[i], for example level 1 with two flags and level 2 with flag 2.
      layoutLevels = new int[]{1, 2, 3, 4, 5, 7, 8, 9, 10, 12, 13, 14, 17, 20, 24, 30, 31};
      layoutStacks = new int[][]{{262144, 131072}, {2}, {8, 16}, {1}, {4}, {64}, {32}, {128}, {256}, {512}, {1024}, {2048},
            {4096}, {8192}, {16384}, {32768}, {65536}};
   }

   public BoardCanvas(GameCanvas appHost, int mode) {
      String[] directionNames = {"WEST", "WEST_NORTH", "EAST_NORTH", "EAST", "EAST_SOUTH", "WEST_SOUTH"};
      cachedLevelId = -1;
      animStep = 1;
      animLimit = 7;
      // Every pooled Bounds starts flagged as changed, so the first use treats all regions as
      // needing work.
      for(int n = 0; n < nodePool.length; ++n) {
         nodePool[n] = new Bounds();
         nodePool[n].changed = true;
      }

      // Static, so each new board resets the value that all instances share.
      frameCount = cellPixelX(12, 1);
      // XORs the time with the LCG multiplier and masks to 48 bits, the same seed scrambling
      // java.util.Random applies, so that nextRandom starts from a spread-out state.
      randomState = (System.currentTimeMillis() ^ 25214903917L) & 281474976710655L;
      this.appHost = appHost;
      this.screenState = 0;
      this.lineY = encodeLevel(15);
      boardLeft = 4;
      // Must run before maxTick, which is derived from boardTop below.
      boardTop = (encodeLevel(1) >> 16) - 2 - 2;
      // 120 pixels in 16.16 fixed point; the current ball and the launcher share this x.
      int startX = 7864320;
      currentBall = new Ball(0, this);
      currentBall.setPosition(startX, this.lineY);
      BudgetTracker launcher = this.cursor;
      launcher.budget = 309974;
      launcher.pendingA = startX;
      launcher.pendingB = this.lineY;
      // The launcher's ball is moved only here, so its position matches the x and y just stored.
      launcher.queue.setPosition(launcher.pendingA, launcher.pendingB);
      // Shift binds looser than + and -, so the whole pixel sum is shifted into fixed point.
      maxTick = boardTop + 255 - 8 - 14 << 16;
      for(int n = 0; n < historyStack.length; ++n) {
         // -1 marks an empty history slot.
         historyStack[n] = -1;
      }

      hoverTile = new Ball(0, this);
      dragTile = new Ball(0, this);
      dropTile = new Ball(0, this);
      // rowOffset is still 0 here, so this is the integer part of encodeLevel(13).
      horizonY = encodeLevel(13 - rowOffset) >> 16;
      Resources.loadStage(1);
   }

   // follows the cell permutation `depth` more times
   private int lookupCell(int col, int row, int depth) {
      // The parameter is reused to hold the flat index; col%15 and col/15 turn it back into a
      // column and row for the next hop. Trace: lookupCell(2,7,0) returns positionTable[2][7] =
      // 35. With depth 1 it then reads [5][2] and returns 40.
      col = this.positionTable[col][row];
      return depth == 0 ? col : this.lookupCell(col % 15, col / 15, depth - 1);
   }

   // 48-bit linear congruential generator
   private static int nextRandom(int bits) {
      // Standard 48-bit step: multiply, add 11, and mask. The argument is not used; the result is
      // always the top 31 bits of the state.
      randomState = (randomState * 25214903917L + 11L) & 281474976710655L;
      return (int)(randomState >>> 17);
   }

   public static int randomInt(int bound) {
      // A power-of-two bound passes this test, and the bound times 31 random bits, shifted right
      // by 31, gives the high bits uniformly. For bound 8 the result lies in 0 to 7.
      if ((bound & -bound) == bound) {
         return (int)((long)bound * (long)nextRandom(31) >> 31);
      }

      int raw;
      int value;
      do {
         value = (raw = nextRandom(31)) % bound;
      } while(raw - value + (bound - 1) < 0);

      return value;
   }

   private void fillRegion(Ball ball) {
      // The ball is marked before recursion so that cycles in the neighbor graph cannot revisit
      // it. Recursion depth is bounded by the 225 grid cells.
      ball.finished = true;
      Ball[] around = neighbors(ball.homeCol, ball.homeRow);

      for(int k = 0; k < around.length; ++k) {
         // The fill spreads only through balls that are present, unfinished, in a nonzero state
         // and not on the path. It skips the current ball and animation types 4 and 6, so those
         // cells act as walls.
         if (around[k] != null && around[k] != currentBall && !around[k].finished && around[k].getState() != 0 && !around[k].onPath && around[k].animType != 4 && around[k].animType != 6) {
            this.fillRegion(around[k]);
         }
      }

   }

   private void updateScore() {
      GameData data = ObrBT.instance.statsTracker;
      // Where the run started from the score stored in GameData (the furthest level, difficulty
      // not 3), that score is subtracted, so only points earned on this run count as the base.
      int baseScore = GameData.maxLevel == GameData.currentLevel && GameData.difficulty != 3 ? this.score - GameData.score : this.score;
      highlightChoice = baseScore;
      if (this.actionIndex > 0) {
         highlightChoice += 5000;
      }

      highlightChoice += this.comboCount * 50;
      highlightChoice += this.chainCount * 200;
      highlightChoice += this.bonusCount * 400;
      if (gameMode == 2) {
         // The cast to byte wraps values outside -128 to 127. hudValueW also keeps the figure,
         // presumably for display.
         this.hudValueW = (byte)(this.animLimit - 2);
         highlightChoice += this.hudValueW * 1000;
      } else {
         this.hudValueW = (byte)(11 - this.rowOffset);
         // Example: base 1000, comboCount 2, chainCount 1, rowOffset 3, actionIndex 0 and mode not
         // 2 give 1000+100+200+8*500 = 5300.
         highlightChoice += this.hudValueW * 500;
      }

      // Adds only the bonuses: in the example above the score grows by 4300.
      this.score += highlightChoice - baseScore;
      // Progress is saved only when finishing the furthest reached level at difficulty 0. Every
      // other case only shows help text 3.
      if (GameData.currentLevel == GameData.maxLevel && GameData.difficulty == 0) {
         if (GameData.difficulty == 0 && GameData.currentLevel == 31) {
            GameData.difficulty = 1;
         }

         GameData.score = this.score;
         data.advanceLevel();
         // The score before bonuses decides which help text is shown.
         if (data.isNewHighScore(this.score - highlightChoice)) {
            this.loadHelpText(4);
         } else {
            this.loadHelpText(3);
         }

         BoardCanvas board = this;
         int newScore = this.score;
         GameData stats = ObrBT.instance.statsTracker;
         int previousScore = board.score - board.highlightChoice;
         int previousIndex = stats.findHighScoreIndex(previousScore);
         int newIndex = stats.findHighScoreIndex(board.score);
         // An existing table entry equal to the pre-bonus score is raised to the new score and
         // then bubbled upward.
         if (previousIndex != -1) {
            if (newScore > previousScore) {
               if (newScore > GameData.highScores[previousIndex]) {
                  GameData.highScores[previousIndex] = newScore;
               }

               if (previousIndex != 0) {
                  previousIndex--;
                  // Shifts each entry less than or equal to newScore down one slot. Example:
                  // [900,700,500,300,100] with 300 raised to 800 becomes [900,800,700,500,100].
                  while (newScore >= GameData.highScores[previousIndex]) {
                     GameData.highScores[previousIndex + 1] = GameData.highScores[previousIndex];
                     previousIndex--;
                     // The loop stops once index 0 has been shifted, so index -1 is never read.
                     if (previousIndex + 1 == 0) {
                        break;
                     }
                  }

                  GameData.highScores[previousIndex + 1] = newScore;
               }
            }
         } else if (newIndex == -1) {
            // Inserts from the last slot upward, so the table must have at least five entries kept
            // in descending order. Nothing happens when the pre-bonus score is absent but the new
            // score is already present.
            int slot = 4;

            do {
               // Example: [900,700,500,300,100] with 600 moves up past 100, 300 and 500, stops at
               // 700, and ends as [900,700,600,500,300], with 100 dropped.
               if (newScore <= GameData.highScores[slot]) {
                  break;
               }

               if (slot == 4) {
                  GameData.highScores[4] = newScore;
               } else {
                  GameData.highScores[slot + 1] = GameData.highScores[slot];
                  GameData.highScores[slot] = newScore;
               }
            } while(--slot != -1);
         }

         // Runs after advanceLevel and the table update, so the saved state includes both.
         data.saveState();
      } else {
         this.loadHelpText(3);
      }

      // Both branches end here, resetting the click counter and queuing the intro for screen state
      // 13.
      this.clickCount = 0;
      this.introPending = true;
      this.screenState = 13;
   }

   // ---- from piece 2 ----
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

    /**
     * Cleared by resetBoard at the start of every level.
     */
    private boolean paused2;
    // GameData keeps its state in static members; this field only names it.
    private static GameData gameData;
    private int flashY;
    private int[] cheatBuffer = new int[5]; // buffer for typed cheat sequence

    /**
     * Only index 0 is ever read, because this array is consulted only while cheatIndex is 0.
     */
    private int[] cheatStart = {35}; // key '#'
    private int historyDepth;
    private int resultCode = 0;
    /**
     * Live aim path for the current frame, terminated by the first null entry, which
     * buildTrajectory relies on when it clears the path.
     */
    private Bounds[] pathPoints = new Bounds[20]; // ball travel path points
    /**
     * Filled by countConnected with every ball joined to the flood fill; cellPoolSize is the next
     * free slot.
     */
    private Ball[] cellPool = new Ball[15 * 15];
    private int cellPoolSize = 0;
    /**
     * Change bits OR-ed in here: 2 after drifting balls snap back, 4 after every shot, 0x10 when
     * the aiming stack refuses a ball.
     */
    private int dirtyFlags;
    private SlotStack aimer = new SlotStack(this);
    private BudgetTracker cursor = new BudgetTracker(this);
    private boolean[][] cellDirty = new boolean[15][15];
    private boolean flagB = false;
    private static int originX;
    private int dropCount;

    /**
     * Dispatches a key press by screenState, using GameCanvas.lastGameAction as the game action. In
     * states 8–11 and 13 soft key -7 records the state in pendingState and calls drawTileAt(1, 0),
     * and 9–11 ignore everything else. State 12 waits for a confirm. State 0 is the board: cheat
     * entry, debug keys, sub-menu, aiming and firing. States 1–6 are menus driven by
     * Dialog.moveSelection. States 19–22 step through the result screens and raise
     * GameData.difficulty.
     */
    public final void onKeyDown(int key) {
        int gameAction = GameCanvas.lastGameAction;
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
                                break;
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
                    cursor.queue.encode(getTilesLeft());
                    dirtyFlags |= 0x10;
                    return;
                }
                if (key == '3') {
                    // With the 0x380 field reading 5 and the 0x78 field reading 2, bonus is 3000 +
                    // ((5+1)%6)*100 + 2*10 = 3020. Repeated presses therefore cycle the hundreds
                    // digit through 0–5 while keeping the colour.
                    int typeBits = Ball.extractBits(cursor.queue.state, 0x78);
                    int bonus = 3000 + ((Ball.extractBits(cursor.queue.state, 0x380) + 1) % 6) * 100 + typeBits * 10;
                    cursor.queue.encode(bonus);
                    buildTrajectory();
                    return;
                }
                if (key == '9') {
                    cursor.queue.encode(3600);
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
                        int lane = Ball.extractBits(cursor.queue.state, 0x7000) == 0
                                ? Ball.extractBits(cursor.queue.getState(), 896) : 0;
                        // takePending hands the queued bits to the ball that travels along the
                        // path.
                        this.currentBall.state = cursor.takePending();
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
            int a1 = Dialog.moveSelection(gameAction);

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
                                setByte(0, a1);
                                drawTileAt(2 + a1, 0);
                                introPending = false;
                                break;
                            case 4:
                                // Toggles the hud sound and plays a cue only when turning it on;
                                // Dialog.markAnswer then shows the new on or off state.
                                if (appHost.hud.enabled) {
                                    appHost.hud.disable();
                                } else {
                                    appHost.hud.enable();
                                    appHost.hud.play(3, false);
                                }
                                Dialog.markAnswer(appHost.hud.enabled);
                                break;
                            case 5:
                                setByte(0, a1);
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
                            drawTileAt(1, getByte(0));
                        }
                    } else if (key == -7) {
                        drawTileAt(1, getByte(0));
                    }
                    break;
                case 5:
                    if (key == -7) {
                        drawTileAt(1, getByte(0));
                    }
                    break;
                case 6:
                    if (key == -6 || gameAction == Canvas.FIRE) {
                        if (a1 == 0) {
                            GameCanvas.nextState = 1;
                            appHost.hud.play(0, true);
                        } else {
                            drawTileAt(1, getByte(0));
                        }
                    } else if (key == -7) {
                        drawTileAt(1, getByte(0));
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
	 * and the lane's number as mode, and stops at the first empty cell (bits 0). Only the unbroken run of filled
	 * cells at the head of a lane starts moving.
	 */
	private void setupAnchors() {
		int col = grid[7][7].posX;
		int row = grid[7][7].posY;
		hoverTile.setPosition(col, row);
		dragTile.setPosition(col, row);
		dropTile.setPosition(col, row);
		hoverTile.dx = -slantDx;
		hoverTile.dy = slantDy;
		hoverTile.active = true;
		hoverTile.tick = 0;
		dragTile.dx = -leftStep;
		dragTile.active = true;
		dragTile.tick = 0;
		dropTile.dx = -slantDx;
		dropTile.dy = -slantDy;
		dropTile.active = true;
		dropTile.tick = 0;
		for (int i = 0; i < laneA.length; i++) {
			int c = laneA[i] % 15;
			int r = laneA[i] / 15;
			if (grid[c][r].state == 0) {
				break;
			}
			visited[c][r] = true;
			grid[c][r].ownerId = 1;
			grid[c][r].active = true;
		}
		for (int i = 0; i < laneB.length; i++) {
			int c = laneB[i] % 15;
			int r = laneB[i] / 15;
			if (grid[c][r].state == 0) {
				break;
			}
			visited[c][r] = true;
			grid[c][r].ownerId = 2;
			grid[c][r].active = true;
		}
		for (int i = 0; i < laneC.length; i++) {
			int c = laneC[i] % 15;
			int r = laneC[i] / 15;
			if (grid[c][r].state == 0) {
				break;
			}
			visited[c][r] = true;
			grid[c][r].ownerId = 3;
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
			cell.posX = grid[c][r].anchorX;
			cell.posY = grid[c][r].anchorY;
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
			if (c != cell.homeCol || r != cell.homeRow) {
				continue;
			}
			if (i == laneA.length - 1) {
				break;
			}
			// next cell along the same lane
			int[] lane = mode == 2 ? laneB : mode == 3 ? laneC : laneA;
			int nc = lane[i + 1] % 15;
			int nr = lane[i + 1] / 15;
			grid[c][r].posX = grid[nc][nr].anchorX;
			grid[c][r].posY = grid[nc][nr].anchorY;
			return;
		}
	}

	/**
	 * Visits the six neighbors of cell. Neighbors whose 0x7000 field is 1 or 2 are released from
	 * it: 2 is rewritten through several bit fields, and 1 goes through resetCellFlags and, unless its
	 * 0x380 field is 2, is marked visited, shifted and flags boardChanged. Other neighbors award
	 * 50 points when of kind 5 and are marked dirty when they share cell's colour or are kind 3 or
	 * 4; kind 4 is then drawn and set to state 5. Returns true only if some neighbor had the field
	 * value 1.
	 */
	private boolean collectDrops(Ball cell) {
		boolean result = false;
		Ball[] neighbors = neighbors(cell.homeCol, cell.homeRow);
		for (int i = 0; i < neighbors.length; i++) {
			if (neighbors[i] != null) {
				int typeBits;
				if ((typeBits = Ball.extractBits(neighbors[i].state, 0x7000)) == 1
						|| typeBits == 2) {
					neighbors[i].state = (neighbors[i].state
							& (~0x7000));
					neighbors[i].frame = 0;
					if (typeBits == 2) {
						neighbors[i].state = neighbors[i].state
								| 0x1000;
						neighbors[i].state = (neighbors[i].state
								& (~0x78000));
						neighbors[i].state = (neighbors[i].state
								& (~0x780000));
						neighbors[i].state = neighbors[i].state
								| 262144;
						neighbors[i].state = neighbors[i].state
								| 2097152;
					} else {
						resetCellFlags(neighbors[i]);
						if (Ball.extractBits(
								neighbors[i].getState(), 896) != 2) {
							visited[neighbors[i].homeCol][neighbors[i].homeRow] = true;
							shiftTile(neighbors[i], 1);
							boardChanged = true;
						}
						result = true;
					}
				} else if (neighbors[i] != null) {
					int kind;
					if ((kind = Ball.extractBits(neighbors[i].state, 7)) == 5) {
						score += 50;
						this.dirtyFlags |= 0x10;
						setBubbleState(4, neighbors[i]);
					}
					// Kind 0 is always skipped; kinds 3 and 4 react whatever their colour, and
					// every other kind reacts only on a colour match.
					if ((Ball.extractBits(cell.state, 0x78) != Ball.extractBits(
							neighbors[i].state, 0x78)
							&& kind != 4 && kind != 3)
							|| kind == 0) {
						continue;
					}
					cellDirty[neighbors[i].homeCol][neighbors[i].homeRow] = true;
					// A neighbor that resetCellFlags frees and that is not locked starts the flash
					// animation at its position.
					if (resetCellFlags(neighbors[i]) && !spawnChildCell(neighbors[i])) {
						pendingMove = true;
						flashX = neighbors[i].posX;
						flashY = neighbors[i].posY;
						flashFrame = 0;
					}
					neighbors[i].frame = 0;
					if (kind != 4) {
						setBubbleState(0, neighbors[i]);
						if (kind == 3) {
							neighbors[i].checkable = false;
						} else if ((Ball.extractBits(cell.state, 896) != 6 || Ball
								.extractBits(cell.state, 0x7000) == (0))
								&& Ball.extractBits(cell.state, 0x78) == Ball
										.extractBits(neighbors[i].state, 0x78)) {
							neighbors[i].checkable = false;
						}
					} else {
						cellDirty[neighbors[i].homeCol][neighbors[i].homeRow] = false;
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
		Ball[] neighbors = neighbors(cell.homeCol, cell.homeRow);
		int count = 0;
		cell.finished = true;
		for (int i = 0; i < neighbors.length; i++) {
			if (neighbors[i] == null || neighbors[i].state == 0) {
				continue;
			}
			int b1 = Ball.extractBits(neighbors[i].state, 3072);
			int b2 = Ball.extractBits(neighbors[i].state, 896);
			int b3 = Ball.extractBits(neighbors[i].state, 0x78);
			int b4 = Ball.extractBits(neighbors[i].state, 0x7000);
			int b5 = Ball.extractBits(neighbors[i].state, 7);
			if (b4 != (0)
					|| ((neighbors[i].removed || neighbors[i].finished))
					|| (b5 != 0 && b5 != 4)) {
				continue;
			}
			if ((Ball.extractBits(cell.state, 0x78) == b3 && b3 != 0
					|| b1 == Ball.extractBits(cell.state, 3072) && b1 >= 1 && b1 <= 2
					|| Ball.extractBits(cell.state, 896) == 6
							&& (b3 == groupId && b1 != 1 && b1 != 2 || groupId == 0 && (b1 == 0 || b1 == 3))
					|| b2 == 6 && Ball.extractBits(cell.state, 0x78) != 0
					|| b2 == Ball.extractBits(cell.state, 896) && b2 == 6)
					&& neighbors[i].checkable
					&& !(gameMode == 2 && neighbors[i].homeCol == 7 && neighbors[i].homeRow == 7)) {
				// A wildcard neighbor meeting a coloured ball fixes groupId to that colour, so
				// later wildcard joins in this fill match it.
				if (b2 == 6 && Ball.extractBits(cell.state, 0x78) != (0)) {
					groupId = Ball.extractBits(cell.state, 0x78);
				}
				neighbors[i].finished = true;
				if (b2 == 2) {
					hintShown = true;
				}
				cellPool[cellPoolSize] = neighbors[i];
				cellPoolSize++;
				count += countConnected(neighbors[i]) + 1;
			} else if (neighbors[i] != null) {
				neighbors[i].checkable = true;
				neighbors[i].finished = true;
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
				grid[c][r].finished = false;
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

   // ---- from piece 3 ----
   /*
    * Runs one level of the board game: it builds the board from a level pack, keeps the screen state
    * and its dialogs, and draws the board frame, the reward tally and the high-score list.
    * onKeyRepeat loads images and then calls resetBoard, which fills the 15x15 grid from the pack,
    * resolves random cells, loads the ammo and places the first ball. drawTileAt is the single switch
    * between screen states; setVisible and resetBoard call it to open the pause menu or draw the
    * frame. Cell contents live in packed bit fields of Ball.state, and positions are 16.16 fixed
    * point, so most drawing code shifts them right by 16 to get pixels.
    */
   // Gameplay screen: board setup, screen states, result tallies and board frame drawing.

    private boolean hidePointer;
    public static int pendingCount;
    /**
     * Reset together with blinkTicks in resetBoard.
     */
    private boolean blinkOn2;
    private int blinkTicks;
    public static boolean resumeRequested = false;
    private boolean boostHeld;
    private int popupY;
    /**
     * Cleared to null whenever a level is reset, so no earlier message carries over.
     */
    private byte[] messageBytes = null;
    private int panelTop;
    private int touchHandled;
    private boolean pauseToggleLock;
    private int linkExtra;
    public static boolean exitRequested = false;
    private static int brickY;
    private int touchStartX = 0;
    private int touchStartY = 0;
    private int touchDeltaX = 0;
    private int touchDeltaY = 0;
    private int cursorIndex;
    private boolean shockWave = false;
    private boolean busDF = false;
    private boolean bonusActive;
    private int scrollOffset;
    private int boostCount = 0;
    /**
     * Set to true for each bonus kind whose pack weight is nonzero; resetBoard only ever turns
     * entries on.
     */
    private boolean[] bonusEnabled = {false, false, false, false, false, false};
    /**
     * Six weights copied from pack bytes 121 to 126, used for the weighted random choice of bonus
     * cells.
     */
    private byte[] bonusWeights = new byte[6];
    private boolean rotationHeld;
    private int actionFrame;
    private int actionTimer;
    private boolean actionLoops = true;
    private int resultHandled = 0;
    private int actionStep;
    /**
     * Six ids chosen by actionIndex; unused entries stay -1.
     */
    private int[] actionTable = {-1, -1, -1, -1, -1, -1};
    /**
     * Its length of eight caps how many cells level 30 turns into bonus cells.
     */
    private Ball[] bonusSlots = {null, null, null, null, null, null, null, null};
    private int boardOffsetX;
    private int boardOffsetY;
    /**
     * Bit mask of redraw requests; resetBoard sets it to 22 and onKeyRepeat then adds bit 5, so a
     * fresh level starts at 54.
     */
    private int dirty;
    /**
     * One play mode per level, read at index maxLevel - 1, so maxLevel must lie in 1 to 31.
     */
    private byte[] playModes = {1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 2};
    public static int lastBonus;
    private int boardRight;
    private boolean busLP = false;
    private static int ceilingY;
    private static int boardOriginShifted;
    private boolean score3Written = false;
    private int rotation = 13725;
    /**
     * Stage index whose backdrop is loaded; resetBoard reloads the image only when the level's
     * stage index differs.
     */
    private byte season;
    private int justHitFrames;

    private void drawRewardTally(Graphics g, int[] reward) {
        // Local copy so the total drawn near the bottom matches the value when drawing began.
        int score = this.score;
        BitmapFont2 font = ObrBT.instance.font;
        font.select(1, 0);
        int i2 = 0;
        // Finds the first star threshold that is not below maxLevel - 1; for example with
        // thresholds 4 and 9 and maxLevel 7, 6 > 4 moves to index 1 and 6 > 9 stops there. Level
        // 31 jumps straight to the last threshold, but only when the loop body runs at least once.
        while (GameData.maxLevel - 1 > GameData.starThresholds[i2]) {
            i2++;
            if (GameData.maxLevel == 31) {
                i2 = GameData.starThresholds.length - 1;
                break;
            }
        }
        byte[] titleBytes = font.getPage(97);
        // Right column x so that a label as wide as the title ends at the screen edge.
        int columnRight = 240 - font.measure(titleBytes);
        // Horizontal gap: the 240-pixel width minus two title widths and the tier tile, split into
        // four.
        int i5 = (240 - (font.measure(titleBytes) << 1) - LayoutConstants.tileWidths[i2]) / 4;
        // Vertical gap: the height left after the bottom margin, the top slot, the label and three
        // text lines, split into nine.
        int i9 = (320 - LayoutConstants.panelMargin - LayoutConstants.slotHeights[0]
                - (40 + (LayoutConstants.labelHeights[i2] >> 1) + 3 * font.getLineHeight())) / 9;
        int y = LayoutConstants.slotHeights[0] + (i9 >> 1);
        StringBuffer countPrefix = new StringBuffer("x ");
        font.drawText(g, titleBytes, columnRight, y + 2, 3);
        // Only nonzero reward kinds take a row, so rows close up; kinds 0 to 3 advance by a fixed
        // 10 pixels plus the gap, kind 4 by half the tier tile height plus one and a half gaps.
        for (int i11 = 0; i11 < reward.length; i11++) {
            if (reward[i11] > 0) {
                if (i11 < 4) {
                    y += 10 + i9;
                } else {
                    y += (LayoutConstants.tileHeights[i2] >> 1) + i9 + (i9 >> 1);
                }

                switch (i11) {
                    case 0:
                        Resources.tiles.drawRegion(g, 161, 156, 20, y - 10, 20, 20);
                        // Middle column shows the count, the "x " prefix and the unit value; the
                        // right column shows count times unit, e.g. 3 of kind 0 gives 150.
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString()).append(50).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 50).toString()),
                                columnRight, y, 3);
                        break;
                    case 1:
                        Resources.tiles.drawRegion(g, 269, 71, 12, y - 6, 12, 12);
                        Resources.tiles.drawRegion(g, 269, 71, 24, y - 6, 12, 12);
                        Resources.tiles.drawRegion(g, 269, 71, 37, y - 6, 12, 12);
                        // Kind 1 is worth 500 per item times gameMode, so 2 items in play mode 2
                        // give 2000.
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString())
                                .append(500 * gameMode).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 500 * gameMode).toString()),
                                columnRight, y, 3);
                        break;
                    case 2:
                        Resources.tiles.drawRegion(g, 159, 178, 20, y - 10, 20, 20);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString()).append(200).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 200).toString()),
                                columnRight, y, 3);
                        break;
                    case 3:
                        Resources.tiles.drawRegion(g, 160, 2, 20, y - 10, 20, 20);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(reward[i11]).append(countPrefix.toString()).append(400).toString()),
                                30 + (i5 * 3 + 20), y, 3);
                        font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(reward[i11] * 400).toString()),
                                columnRight, y, 3);
                        break;
                    case 4:
                        // Kind 4 draws a small badge above the tier tile picked by i2 and always
                        // shows a fixed 5000.
                        Resources.tiles.drawRegion(g, 0, 201, 19, y - 14 - 6, 23, 13);
                        Resources.tiles.drawRegion(g, LayoutConstants.tileXs[i2], LayoutConstants.tileYs[i2], 30 - (LayoutConstants.tileWidths[i2] / 2),
                                y - (LayoutConstants.tileHeights[i2] / 2), LayoutConstants.tileWidths[i2], LayoutConstants.tileHeights[i2]);
                        font.drawText(g, BitmapFont2.encode("5000"), columnRight, y, 3);
                        break;
                    default:
                        break;
                }
            }
        }

        byte[] scoreBytes = font.getPage(30);
        font.drawText(g, BitmapFont2.encode(new StringBuffer().append(BitmapFont2.decodeBytes(scoreBytes)).append(" ").append(highlightChoice).toString()),
                120, 320 - (LayoutConstants.slotHeights[2] + LayoutConstants.buttonSizes[1] + LayoutConstants.buttonSizes[2])
                - (font.getLineHeight() << 1) + (font.getLineHeight() >> 1),
                3);

        // The total and the levels-to-go line appear only on the furthest level reached and at
        // difficulty 0 or 1.
        if (GameData.currentLevel == GameData.maxLevel && (GameData.difficulty == 0 || GameData.difficulty == 1)) {
            byte[] totalBytes = font.getPage(31);
            font.drawText(g, BitmapFont2.encode(new StringBuffer().append(BitmapFont2.decodeBytes(totalBytes)).append(" ").append(score).toString()),
                    120, 320 - (LayoutConstants.slotHeights[2] + LayoutConstants.buttonSizes[1] + LayoutConstants.buttonSizes[2])
                    - (font.getLineHeight() >> 1), 3);
            if (GameData.difficulty == 0) {
                byte[] levelAdvanceBytes;
                // Levels left until the threshold of tier i2 is passed; for example threshold 9 at
                // maxLevel 8 gives 2, which replaces "%" in text 32.
                int levelsUntilNextGroup = GameData.starThresholds[i2] + 1 - GameData.maxLevel;
                if (levelsUntilNextGroup == 1) {
                    levelAdvanceBytes = font.getPage(98);
                } else {
                    // A result of 0 means this level is the threshold itself, so the count is
                    // taken against the next threshold, e.g. next threshold 14 at maxLevel 9 gives
                    // 6.
                    if (levelsUntilNextGroup == 0) {
                        levelsUntilNextGroup = GameData.starThresholds[i2 + 1] + 1 - GameData.maxLevel;
                    }
                    levelAdvanceBytes = font.replaceFirst(
                            font.getPage(32),
                            BitmapFont2.encode("%"),
                            BitmapFont2.encode(new StringBuffer().append("").append(levelsUntilNextGroup).toString()));
                }
                font.drawText(g, levelAdvanceBytes, 120,
                        320 - (LayoutConstants.buttonSizes[1] >> 1)
                        - LayoutConstants.slotHeights[2], 3);
            }
        }
    }

    private void drawScoreList(Graphics g) {
        GameData gd = ObrBT.instance.statsTracker;
        BitmapFont2 font = ObrBT.instance.font;
        font.select(0, 0);
        int y = LayoutConstants.panelRight - (2 * font.getLineHeight());
        // Anywhere other than the furthest level, or at difficulty 3, the five scores are drawn
        // plainly.
        if (GameData.currentLevel != GameData.maxLevel || GameData.difficulty == 3) {
            for (int i = 0; i < 5; i++) {
                font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(GameData.highScores[i]).toString()), 120, y,
                        3);
                y += font.getLineHeight();
            }
        } else {
            // The new entry blinks
            for (int i = 0; i < 5; i++) {
                // The index of the current score is looked up again on every row; that row is
                // drawn only while blinkOn is true, which makes it flash.
                if (i != gd.findHighScoreIndex(GameData.score)) {
                    font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(GameData.highScores[i]).toString()), 120, y,
                            3);
                } else if (blinkOn) {
                    font.drawText(g, BitmapFont2.encode(new StringBuffer().append("").append(GameData.highScores[i]).toString()), 120, y,
                            3);
                }
                y += font.getLineHeight();
            }
        }
    }

    /**
     * Opens the pause menu when the screen is shown again in a state that allows it.
     */
    public final void setVisible(boolean showing) {
        super.setVisible(showing);
        if (showing && (screenState == 0 || screenState == 12
                || screenState == 13
                || (screenState >= 8 && screenState <= 11))) {
            // Remembers the state to return to when the pause menu is closed.
            pendingState = screenState;
            // State 1 opens the pause dialog with its first entry selected.
            drawTileAt(1, 0);
        }
    }

    /**
     * Loads the images for the level and then rebuilds the board; resetBoard assigns screenState
     * again, so the passed state holds only during loading.
     */
    public final void onKeyRepeat(int state) {
        try {
            this.screenState = state;
            try {
                // The backdrop file name is built from the stage index of the furthest level; a
                // load failure is ignored and drawFrame then skips the image.
                Resources.backdrop = Image
                        .createImage(new StringBuffer().append("/scb")
                                .append(String.valueOf(GameData.stageIndex(GameData.maxLevel))).append(".png")
                                .toString());
            } catch (Exception e_15_) {
            }
            // The cannon images are kept in static fields and loaded only once.
            if (cannonImage == null) {
                cannonImage = Image.createImage("/canon2.png");
            }
            if (cannonImage2 == null) {
                cannonImage2 = Image.createImage("/canon22.png");
            }
        } catch (Exception e_16_) {
        }
        // Asks for a collection before resetBoard allocates balls and may load the backdrop again.
        System.gc();
        resetBoard();
        // Adds redraw bit 5 on top of the mask resetBoard sets.
        dirty |= 1 << 5;
    }

    private void resetBoard() {
        paused2 = false;
        hidePointer = false;
        // Avoids loading the backdrop twice when the stage has not changed; the old image is
        // released first so both are not held at once.
        if (GameData.stageIndex(GameData.maxLevel) != season) {
            try {
                Resources.backdrop = null;
                System.gc();
                Resources.backdrop = Image
                        .createImage(new StringBuffer().append("/scb")
                                .append(String.valueOf(GameData.stageIndex(GameData.maxLevel))).append(".png")
                                .toString());
            }
            catch (IOException localIOException1) {
            }
        }
        blinkOn2 = false;
        blinkTicks = 0;
        messageBytes = null;
        season = GameData.stageIndex(GameData.maxLevel);
        pauseToggleLock = false;
        boostHeld = false;

        touchDeltaY = 0;
        cursor.budget = 309974;
        // Carries the saved score into the furthest level except at difficulty 3; replays start
        // from 0.
        if ((GameData.maxLevel == GameData.currentLevel) && (GameData.difficulty != 3)) {
            score = GameData.score;
        }
        else {
            score = 0;
        }
        highlightChoice = score;
        touchHandled = 0;
        comboCount = 0;
        resultCode = 0;
        linkExtra = 0;
        rotation = 13725;
        rotationHeld = false;
        animStep = 1;
        justHitFrames = 7;
        score3Written = false;
        flagB = false;
        boardChanged = false;
        shotInFlight = false;
        rowOffset = 0;
        animLimit = 7;
        horizonY = encodeLevel(13) >> 16;
        busLP = false;
        shockWave = false;
        busDF = false;
        boosted = false;
        scrollOffset = 0;
        bonusActive = false;
        boardOriginY = -8;
        boostCount = 0;

        // lineY is 16.16 fixed point, so the shift gives pixels before the offsets are added.
        brickY = (lineY >> 16) - 5 + 19;
        byte[] arrayOfByte = GameData.loadPack();
        gameMode = playModes[GameData.maxLevel - 1];
        // Play mode 1 moves the launch offset from -30 to -25.
        scrollBase = -30 + (gameMode == 1 ? 5 : 0);
        for (int i2 = 0; i2 < typeCounts.length; i2++) {
            typeCounts[i2] = 0;
        }
        // Every one of the 225 cells is reused when present and moved to its grid position, so
        // later code never meets a null cell.
        for (int i2 = 0; i2 < 15; i2++) {
            for (int i3 = 0; i3 < 15; i3++) {
                if (grid[i3][i2] == null) {
                    grid[i3][i2] = new Ball(0, i3, i2, this);
                } else {
                    grid[i3][i2].reset();
                    // Row 13 lies outside the pack's rows but takes shots: a ball a lost level
                    // left there would stay for the retry.
                    grid[i3][i2].state = 0;
                }
                grid[i3][i2].setPosition(cellPixelX(i3, i2), encodeLevel(i2));
            }
        }
        // The level pack holds the 11x11 playfield inside a two-cell border
        for (int i2 = 2; i2 < 13; i2++) {
            for (int i3 = 2; i3 < 13; i3++) {
                cellDirty[i3][i2] = true;
                grid[i3][i2]
                        .encode(bonusIds[arrayOfByte[(i3 - 2) + 11 * (i2 - 2)]]);
                grid[i3][i2].bounceCount = angleTable[i3 - 2][i2 - 2];

                int i4;
                // A tens digit of 1 to 8 in the id counts one brick of that colour; other digits
                // are not counted.
                if (((i4 = bonusIds[arrayOfByte[(i3 - 2) + 11 * (i2 - 2)]] / 10 % 10) >= 1)
                        && (i4 <= 8))
                    typeCounts[(i4 - 1)]++;
            }
        }
        // The six bytes after the 121 grid bytes are the bonus weights.
        System.arraycopy(arrayOfByte, 121, bonusWeights, 0, bonusWeights.length);
        for (int i2 = 0; i2 < bonusWeights.length; i2++) {
            if (bonusWeights[i2] != 0)
                bonusEnabled[i2] = true;
        }
        activeTypes = 0;
        for (int i2 = 0; i2 < typeCounts.length; i2++) {
            if (typeCounts[i2] != 0)
                activeTypes++;
        }
        // Cells marked 9 or 7 in these fields get their value picked at random
        for (int i2 = 2; i2 < 13; i2++) {
            for (int i3 = 2; i3 < 13; i3++) {
                // Bits 3 to 6 and bits 7 to 9 of the cell state, matching the masks cleared and
                // refilled below.
                int i5 = Ball.extractBits(grid[i3][i2].state, 120);
                int i6 = Ball.extractBits(grid[i3][i2].state, 896);
                if ((i5 == 9) || (i6 == 7)) {
                    if (i5 == 9) {
                        // A 9 is replaced by a tenth of getTilesLeft.
                        i5 = getTilesLeft() / 10;
                    }
                    if (i6 == 7) {
                        int i4 = 0;
                        for (int i7 = 0; i7 < bonusEnabled.length; i7++) {
                            if (bonusEnabled[i7]) {
                                i4 += bonusWeights[i7];
                            }
                        }
                        // Weighted pick over the enabled kinds; with weights 2 and 3 for kinds 0
                        // and 2 and a roll of 3, the running sum goes -1+2 = 1, then 1+3 = 4 >= 3,
                        // so kind 3 (index 2 plus one) is chosen.
                        i6 = randomInt(i4);
                        int i8 = -1;
                        for (int i9 = 0; i9 < bonusEnabled.length; i9++) {
                            if (bonusEnabled[i9] && (i8 += bonusWeights[i9]) >= i6) {
                                i6 = i9 + 1;
                                break;
                            }
                        }
                    }
                    // Clears bits 23 to 26, 27 to 30, 3 to 6 and 7 to 9 before the resolved values
                    // are written back.
                    grid[i3][i2].state &= 0xf87fffff;
                    grid[i3][i2].state &= 0x87ffffff;
                    grid[i3][i2].state &= ~0x78;
                    grid[i3][i2].state &= ~0x380;
                    grid[i3][i2].state |= i6 << 7;
                    // Kind 6 stores 0 in bits 3 to 6 and 8 in bits 23 to 26; every other kind
                    // stores the value minus one there.
                    if (i6 == 6) {
                        i5 = 0;
                    }
                    grid[i3][i2].state |= i5 << 3;
                    if (i6 == 6) {
                        i5 = 8;
                        i6 = 6;
                    } else {
                        i5--;
                    }
                    grid[i3][i2].state |= 0 + i5 << 23;
                    grid[i3][i2].state |= 0 + i6 << 27;
                }
            }
        }
        // Play mode 1 puts the ceiling 7 pixels below the centre of grid[0][1] plus the scroll
        // offset; other modes use boardTop. The fixed-point copy is the same value shifted left by
        // 16.
        boardOriginShifted = (ceilingY = gameMode == 1 ? (grid[0][1].posY >> 16) + 7
                + scrollOffset : boardTop) << 16;
        // Level 30 turns up to eight plain cells into bonus cells at random
        if (GameData.maxLevel == 30) {
            Ball[] arrayOfBallTemp = new Ball[225];
            int i2 = 0;
            // Candidates are cells with a nonzero value in bits 3 to 6 and zero in bits 0 to 2 and
            // 7 to 9.
            for (int i3 = 2; i3 < 13; i3++) {
                for (int i5 = 2; i5 < 13; i5++) {
                    int i7 = Ball.extractBits(grid[i5][i3].state, 896);
                    int i6 = Ball.extractBits(grid[i5][i3].state, 120);
                    int i4 = Ball.extractBits(grid[i5][i3].state, 7);
                    if ((i6 != 0) && (i4 == 0) && (i7 == 0)) {
                        arrayOfBallTemp[i2] = grid[i5][i3];
                        i2++;
                    }
                }
            }
            // Picks min(candidates, 8) cells; each picked entry is set to null, and the retry loop
            // skips nulls so no cell is picked twice.
            for (int i5 = 0; i5 < (bonusSlots.length > i2 ? i2 : bonusSlots.length); i5++) {
                int i3;
                for (i3 = randomInt(i2); arrayOfBallTemp[i3] == null; i3 = randomInt(i2)) {
                }
                arrayOfBallTemp[i3].state &= ~0x78000;
                arrayOfBallTemp[i3].state &= ~0x780000;
                int i4 = Ball.extractBits(arrayOfBallTemp[i3].state, 120);
                // Writes value minus one into bits 15 to 18 and 23 upward, 7 into bits 19 to 22
                // and sets bit 1, then hands the cell to setBubbleState with state 2.
                arrayOfBallTemp[i3].state |= 0 + (i4 - 1) << 15;
                arrayOfBallTemp[i3].state |= 7 << 19;
                arrayOfBallTemp[i3].state |= 0 + i4 - 1 << 23;
                arrayOfBallTemp[i3].state |= 2;
                setBubbleState(2, arrayOfBallTemp[i3]);
                arrayOfBallTemp[i3] = null;
            }
        }
        historyDepth = 0;
        for (int i2 = 0; i2 < historyStack.length; i2++) {
            historyStack[i2] = -1;
        }
        int found = 0;
        int layoutIndex;
        // Linear search for the current level; when absent, layoutIndex ends past the array and
        // the found check stops any use of it.
        for (layoutIndex = 0; layoutIndex < layoutLevels.length; layoutIndex++) {
            if (layoutLevels[layoutIndex] == GameData.maxLevel) {
                found = 1;
                break;
            }
        }
        if (found != 0) {
            if (layoutStacks[layoutIndex].length > 1) {
                for (int i5 = 0; i5 < layoutStacks[layoutIndex].length; i5++) {
                    historyStack[i5] = layoutStacks[layoutIndex][i5];
                }
                // A multi-entry stack applies only its last entry now and records that entry's
                // index.
                historyDepth = (byte) (layoutStacks[layoutIndex].length - 1);
                applyPowerUp(historyStack[(layoutStacks[layoutIndex].length - 1)]);
            } else {
                applyPowerUp(layoutStacks[layoutIndex][0]);
            }
        }
        dirty = 22;
        // The unlocked flag is consumed once on a stage above 1 and shows state 12, which draws
        // the full frame; otherwise the level starts in state 0.
        if ((GameData.unlocked == 1) && (GameData.stageIndex(GameData.maxLevel) > 1)) {
            GameData.unlocked = 0;
            drawTileAt(12, 0);
        } else {
            screenState = 0;
        }
        actionIndex = Ball.extractBits(grid[7][7].state, 28672) - 3;
        resultHandled = 0;
        actionStep = 0;
        actionTable[0] = -1;
        actionTable[1] = -1;
        actionTable[2] = -1;
        actionTable[3] = -1;
        actionTable[4] = -1;
        actionTable[5] = -1;
        switch (actionIndex) {
            case 1:
                actionTable[0] = 97;
                actionTable[1] = 98;
                break;
            case 2:
            case 3:
                actionTable[0] = 111;
                actionTable[1] = 127;
                actionTable[2] = 128;
                actionTable[3] = 113;
                break;
            default:
                break;
        }
        actionFrame = 0;
        blinkTicks = 0;
        actionTimer = 0;
        // Only action index 3 loops its animation.
        if (actionIndex == 3) {
            actionLoops = true;
        } else {
            actionLoops = false;
        }
        for (int i3 = 0; i3 < cellPoolSize; i3++) {
            cellPool[i3] = null;
        }
        cellPoolSize = 0;

        // Capacity comes from the level table before reset, so reset fills the ammo for this
        // level; the first pop becomes the ball in play.
        aimer.capacity = LayoutConstants.codeTable[GameData.maxLevel - 1];
        aimer.reset();
        int topValue = aimer.pop();
        currentBall.state = topValue;
        // The budget was set earlier in this method; setLevel then reads the loaded ball's state.
        cursor.setLevel(currentBall.getState());
        // The trajectory is built before markPath, which runs on it.
        buildTrajectory();
        markPath();
        // Mode 2 starts its three lanes from the centre.
        if (gameMode == 2) {
            setupAnchors();
        }
        // Message and popup rows sit at the centres of board rows 12 and 13, converted to pixels.
        messageY = (encodeLevel(12) >> 16);
        popupY = ((encodeLevel(13) >> 16) - 4);
        loadHelpText(0);
    }

    private void drawTileAt(int paramInt1, int paramInt2) {
        BitmapFont2 font = ObrBT.instance.font;
        // The state is stored first so the case bodies and anything they call see the new value;
        // states without a case change only this field.
        screenState = paramInt1;
        switch (screenState) {
            case 0:
                Dialog.active = false;
                boardLinesA = null;
                break;

            case 1:
                // Five entries; the third gets a two-byte prefix chosen by appHost.hud.enabled
                // before text 15. The list is centred on x 120 and on the height above the bottom
                // slot.
                Dialog.open(new byte[][]{font.getPage(12),
                        font.getPage(13),
                        font.concat(new byte[]{1,
                                appHost.hud.enabled ? (byte) 2 : (byte) 3},
                                font.getPage(15)),
                                font.getPage(6),
                                font.getPage(88)}, 2, paramInt2, true,
                                120,
                                (320 - LayoutConstants.slotHeights[2]) >> 1);
                // The panel text sits one line above the dialog list, so it must be laid out after
                // Dialog.open has set the list top.
                setPanelLayout(11,
                        120, Dialog.getListTop() - font.getLineHeight(), 210, 17,
                        0, 0, 0);
                footerText = font.getPage(96);
                footerText2 = font.getPage(94);
                break;

            case 3:
                // States 3 and 6 build the same two-entry dialog below the panel and differ only
                // in panel text id.
                setPanelLayout(17, 120, LayoutConstants.panelRight - (2 * font.getLineHeight()), 210, 3, 0, 0, 0);
                Dialog.active = false;
                footerText2 = font.getPage(94);
                Dialog.open(new byte[][]{font.getPage(90), font.getPage(91)}, 0, 0, true, 120, LayoutConstants.panelRight + font.getLineHeight());
                break;

            case 5:
                screenState = 5;

                // Text 50 is terminated and joined with text 52 to form the first entry; text 53
                // is the second.
                byte[] arrayOfByte1 = font.terminate(font.getPage(50), (byte) 70);
                byte[] arrayOfByte2 = font.terminate(font.getPage(53), (byte) 70);

                byte[] b5 = font.concat(font.terminate(arrayOfByte1, (byte) 70),
                        font.getPage(52));

                byte[][] arrayOfByte3 = { b5, arrayOfByte2 };
                Dialog.open(arrayOfByte3, 3, 0, false, 120, (320 - (LayoutConstants.slotHeights[2])) >> 1);
                boardLinesA = null;
                footerText = null;
                footerText2 = font.getPage(94);
                break;

            case 6:
                Dialog.active = false;
                setPanelLayout(19, 120, LayoutConstants.panelRight - (2 * font.getLineHeight()), 210, 3, 0, 0, 0);
                Dialog.open(new byte[][]{font.getPage(90), font.getPage(91)}, 0, 0, true, 120, LayoutConstants.panelRight + font.getLineHeight());
                footerText2 = font.getPage(94);
                break;

            case 12:
                // The right edge is the left edge plus the 231-pixel inner width used in
                // drawFrame.
                boardRight = boardLeft + 231;
                // Clearing dirty before drawing the full frame into the buffer drops any pending
                // partial redraws.
                dirty = 0;
                drawFrame(GameCanvas.buffer.getGraphics(), true);
                break;

            case 20:
                blinkOn = true;
                footerText = font.getPage(92);
                footerText2 = null;
                // The footer is drawn into the buffer at once instead of waiting for the next
                // frame.
                GameFlowScreen.drawFooter(GameCanvas.buffer.getGraphics(), font.getPage(28), footerText, footerText2);
                break;

            default:
                break;
        }
    }

    /**
     * Empty cells (state 0) are skipped; positions are shifted from 16.16 to pixels.
     */
    private void drawCell(Ball ball) { Graphics g = GameCanvas.buffer.getGraphics(); if (ball.state != 0) drawCell(g, ball.posX >> 16, ball.posY >> 16, ball.state, ball.frame, ball.animType); }

    private void drawFrame(Graphics paramGraphics, boolean paramBoolean) {
        int i;
        // Height of the top band from the line position, clamped at 0; e.g. a line at pixel 200
        // gives 200 - 5 + 10 - 142 = 63, so the side tiles are 67 pixels tall.
        if ((i = (lineY >> 16) - 5 + 10 - 142) < 0)
            i = 0;
        int j;
        int k;
        // Only a full redraw clears the screen and tiles the sides and bottom; a partial one
        // redraws just the board frame.
        if (paramBoolean) {
            paramGraphics.setColor(LayoutConstants.paletteA[0]);
            paramGraphics.fillRect(0, 0, 240, 320);
            if (i > 0) {
                GameCanvas.drawTiled(paramGraphics, Resources.sides, 0, 0, 0, 0, 120, i + 4, 38, 4, 4);
                GameCanvas.drawTiled(paramGraphics, Resources.sides, 0, 0, 120, 0, 120, i + 4, 38, 4, 4);
            }
            // The bottom tiles start 46 pixels below the line (k) and fill the rest of the
            // 320-pixel height.
            if ((j = 320 - (k = (lineY >> 16) - 5 + 51)) > 0) {
                GameCanvas.drawTiled(paramGraphics, Resources.bottom, 0, 47, 0, k, 240, j, 4, 4, 4);
            }
        }
        paramGraphics.setColor(14058754);
        // Nested borders, each 2 pixels inside the last, frame a 231-pixel-wide inner area.
        paramGraphics.fillRect(boardLeft - 6 - 1, boardTop - 6, 245, 267);
        paramGraphics.setColor(16769539);
        paramGraphics.fillRect(boardLeft - 4, boardTop - 4, 239, 263);
        paramGraphics.setColor(16424192);
        paramGraphics.fillRect(boardLeft - 2, boardTop - 2, 235, 259);
        paramGraphics.setColor(10342375);
        // Sky colour fills from boardTop to horizonY and black from horizonY to the frame's bottom
        // at boardTop + 255.
        paramGraphics.fillRect(boardLeft, boardTop, 231, horizonY - boardTop);
        paramGraphics.setColor(0);
        paramGraphics.fillRect(boardLeft, horizonY, 231, boardTop + 255 - horizonY);
        // The clip keeps the backdrop inside the board width; anchor 36 is BOTTOM|LEFT, so the
        // image's lower edge sits on horizonY.
        paramGraphics.setClip(boardLeft, boardTop, 231, 320);
        if (Resources.backdrop != null) {
            paramGraphics.drawImage(Resources.backdrop, boardLeft, horizonY, 36);
        }
        // The clip is reset to the whole screen so later drawing is not cut off.
        paramGraphics.setClip(0, 0, 240, 320);
        if (paramBoolean) {
            // In a full redraw the 51-pixel bottom bar is drawn last, over the frame, starting 5
            // pixels above the line.
            Resources.bottom.drawRegion(paramGraphics, 0, 0, 0, (lineY >> 16) - 5,
                240, 51);
        }
    }

    // Only the text id, the y position and the anchor are taken; the rest is fixed.
    private void setPanelLayout(int paramInt1, int paramInt2, int paramInt3,
        int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8)
    {
        boardOffsetX = 120;
        boardOffsetY = paramInt3;
        // Scroll and pan start at zero so a new panel always opens at its first line.
        panX = paramInt5;
        scrollX = 0;
        scrollY = 0;
        panY = 0;
        // The text is wrapped to the fixed 210-pixel width.
        boardLinesA = ObrBT.instance.font.wrapPage(paramInt1, 210, 0);
    }

    /**
     * A held LEFT or RIGHT keeps aiming; every fifth repeat makes the step larger.
     */
    public final void onKeyUp(int keyCode) {
        int gameAction = GameCanvas.lastGameAction;
        if (screenState == 0 && levelData == null && !inSubMenu
                && (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT)) {
            this.clickCount++;
            cursor.adjustBudget(2287 * (this.clickCount / 5 + 1), gameAction == Canvas.LEFT ? -3 : -4);
            if (!shotInFlight) {
                buildTrajectory();
            }
        }
    }

    public final void onEvent(int paramInt)
    {
        // Touch tracking is kept only in states 8 to 11 and 13; in all others the horizontal start
        // and delta are cleared.
        if ((screenState != 13) && ((screenState < 8) || (screenState > 11)))
        {
            touchDeltaX = 0;
            touchStartX = 0;
        }
    }

    public final void update()
    {
    }

   // ---- from piece 4 ----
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

	public static int status;
	public static boolean centerOnScreen = false;
	public static boolean fullscreen = false;
	private static int mouseBarY;
	/**
	 * Cursor coordinates are 16.16 fixed point and advance by savedDx and moveLimit on each step
	 * of a move.
	 */
	private int cursorPixelX;
	private int cursorPixelY;
	/**
	 * Per-type tile counts for types 1 to 8 (index type-1), rebuilt by getTilesLeft only while
	 * activeTypes is zero.
	 * One count per ball type 1 to 8, indexed by type minus 1.
	 */
	private int[] typeCounts = {0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Grid column and row last probed by buildTrajectory; kept between calls so the next call can
	 * clear a type-5 highlight on the cell it marked.
	 */
	private int tx;
	private int ty;
	// The mode-2 border ring starts left of the hexagon's left corner (2,7), one cell longer a side
	// than the hexagon's six.
	private int borderStartX = 1;
	private int maxBordersLength = 7;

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
				// Strip above the tile advances with actionFrame up to frame 5 while blinkOn2 is
				// false and shows frame 1 while it is true; actionFrame 8 gives frame 5, source x
				// 115.
				is.drawRegion(g, 0 + (!blinkOn2 ? (actionFrame > 5 ? 5 : actionFrame) : 1) * 23, 201, x - 11, y - 14 - 6, 23, 13);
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
			is.drawRegion(g, LayoutConstants.textXs[idx], LayoutConstants.stepLimits[idx], dc, dr, LayoutConstants.iconSizes[idx], LayoutConstants.iconLimits[idx]);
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
					appHost.hud.play(3, false);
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
		while (y < wallInsetFixed) {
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
			if (x + dx > rightEdgeFixed) {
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
			} else if (x + dx < leftEdgeFixed) {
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
			if (y + dy > wallInsetFixed) {
				pathPoints[pathLength] = obtainNode();
				pathPoints[pathLength].posX = pathPoints[pathLength].extentX = x;
				pathPoints[pathLength].posY = y;
				pathPoints[pathLength].extentY = wallInsetFixed;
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
						moveLimit = dy;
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
			// scrollOffset, drawn in 13-pixel pieces.
			int rowsNumber = ((grid[0][1].posY >> 16) + 2) + scrollOffset;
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

   // ---- from piece 5 ----
   /*
    * Runs the per-cell rules of a 15 by 15 ball board: unlocking locked cells, moving the launched
    * ball to the cell it reaches, recolouring or bursting neighbours, spreading a marked chain to a
    * random inner cell and scoring. processTile applies one cell's rule and returns a code for the
    * caller, updateAllCells sweeps the board and starts state 9 when a playable cell remains, and
    * both share grid, visited, typeCounts, boardChanged and dirtyFlags. The banner and help-text
    * helpers build wrapped byte-page text through the shared BitmapFont2 held in
    * ObrBT.instance.font and set the layout fields that go with it.
    */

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
                currentBall.state = 0;
            } else
            {
                // The target cell's type count is dropped before its state is moved into the ball
                // and the cell is cleared, so typeCounts only counts balls left on the board.
                decrementTypeCount(grid[nextCell % 15][nextCell / 15]);
                currentBall.state = grid[nextCell % 15][nextCell / 15].state;
                currentBall.kind = grid[nextCell % 15][nextCell / 15].kind;
                grid[nextCell % 15][nextCell / 15].state = 0;
                grid[nextCell % 15][nextCell / 15].reset();
            }
            // resetCellFlags returns true only when the marker was 3, so a chain child is spawned
            // only for a marked ball; if no inner cell qualifies, a flash is queued at the ball
            // position.
            if(Ball.extractBits(currentBall.state, 7) != 0 && resetCellFlags(currentBall))
            {
                if(!spawnChildCell(currentBall))
                {
                    pendingMove = true;
                    flashX = currentBall.posX;
                    flashY = currentBall.posY;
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
                        screenState = 9;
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
            screenState = 9;
        }
        if(triggered)
        {
            clickCount = 0;
            cursorActive = false;
            active = true;
            appHost.hud.play(1, false);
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
        BitmapFont2 bitmapfont = ObrBT.instance.font;
        inSubMenu = true;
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
        BitmapFont2 bitmapfont = ObrBT.instance.font;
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
        BitmapFont2 bitmapfont = ObrBT.instance.font;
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
    private Ball targetBall = null;
    private boolean cursorActive;
    private int blockedCount;
    public static boolean levelIntroPending = false;
    private static int bannerBaseY;
    private byte bannerText[];
    private int bannerItemHeight;
    private int bannerItem;
    private boolean burstTriggered = false;
    private boolean moveFinished = false;
    private int slotValues[];
    public static int MAX_SIZE;

    /**
     * Draws the board into the shared buffer, then copies it to the screen: the frame, the border
     * pieces, the balls, the aim line, the cannon with the ball to shoot, the score, the banner
     * and help text, and the dialog and footer of the menu states.
     */
    public final void render(Graphics g) {
        Graphics b = GameCanvas.buffer.getGraphics();
        BitmapFont2 font = ObrBT.instance.font;
        int launcherX = cursor.pendingA >> 16;
        int launcherY = cursor.pendingB >> 16;
        drawFrame(b, true);
        drawGrid(b);
        for (int r = 0; r < 15; r++) {
            for (int c = 0; c < 15; c++) {
                drawCell(grid[c][r]);
            }
        }
        if (screenState == 0 && !shotInFlight && levelData == null) {
            b.setColor(16777215);
            for (int i = 1; i < pathLength; i++) {
                b.drawLine(pathPoints[i - 1].extentX >> 16, pathPoints[i - 1].extentY >> 16,
                        pathPoints[i].extentX >> 16, pathPoints[i].extentY >> 16);
            }
        }
        if (cannonImage != null) {
            b.drawImage(cannonImage, launcherX, launcherY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (cannonImage2 != null) {
            b.drawImage(cannonImage2, launcherX, launcherY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (cursor.hasPending()) {
            drawCell(b, launcherX, launcherY, cursor.queue.state, 0, 0);
        }
        if (shotInFlight) {
            drawCell(currentBall);
        }
        // The pop flash where a chain found no ball to pass on to.
        if (pendingMove && Resources.popC != null) {
            b.drawImage(Resources.popC.image, flashX >> 16, flashY >> 16, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The next ball in the stack and the count of balls left sit left of the cannon.
        if (aimer.top > 0) {
            drawCell(b, launcherX - 60, launcherY + 14, aimer.slots[0].state, 0, 0);
        }
        font.select(1, 0);
        font.drawText(b, BitmapFont2.encode(String.valueOf(aimer.top)), launcherX - 40, launcherY + 14, 3);
        font.drawText(b, BitmapFont2.encode(String.valueOf(score)), 236, launcherY + 14, 0x08 | 0x02);
        if (inSubMenu && boardLinesB != null) {
            b.setColor(0);
            b.fillRect(30, bannerY, 180, bannerHeight);
            int y = bannerY;
            if (bannerText != null) {
                font.select(0, 0);
                font.drawText(b, bannerText, 120, y, 1);
                y += font.lineHeights[0];
            }
            if (bannerItemHeight != 0 && bannerItem >= 0) {
                drawCell(b, 120, y + 2 + (bannerItemHeight >> 1), bannerItem, 0, 0);
                y += 4 + bannerItemHeight;
            }
            font.select(1, 0);
            font.drawLines(b, boardLinesB, 120, y, 1, 1);
        } else if (levelData != null) {
            font.select(1, 0);
            font.drawLines(b, levelData, 120, messageY, 1 | 2, 0);
        }
        if (screenState == 13 || screenState == 19 || screenState == 22) {
            drawRewardTally(b, new int[] {comboCount, hudValueW, chainCount, bonusCount, actionIndex > 0 ? 1 : 0});
        } else if (screenState == 20) {
            drawScoreList(b);
        }
        if (boardLinesA != null) {
            font.select(0, 0);
            font.drawLines(b, boardLinesA, boardOffsetX, boardOffsetY, 1, panX);
        }
        if (Dialog.active) {
            Dialog.paint(b);
        }
        if (screenState != 0 && screenState != 9) {
            GameFlowScreen.drawFooter(b, null, footerText, footerText2);
        }
        g.drawImage(GameCanvas.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Runs the board one frame: ball animations and falls, the shot's flight along the path, the
     * landing with its matching, dropping and scoring, the end of the ball stack, and the win and
     * lose screens that follow.
     */
    public final void tick(long dt) {
        actionFrame = (actionFrame + 1) % 6;
        if (pendingMove && ++flashFrame > 10) {
            pendingMove = false;
        }
        blinkTicks++;
        blinkOn = (blinkTicks & 4) != 0;
        boolean moving = false;
        for (int r = 0; r < 15; r++) {
            for (int c = 0; c < 15; c++) {
                Ball ball = grid[c][r];
                ball.update();
                if (ball.launched) {
                    ball.move();
                    moving = true;
                } else if (ball.onPath && ball.state == 0) {
                    ball.onPath = false;
                    ball.removed = false;
                }
                if (ball.animType == 4 || ball.animType == 6) {
                    moving = true;
                }
            }
        }
        switch (screenState) {
            case 0:
                if (shotInFlight) {
                    flightDist += (10 << 16) / 4;
                    if (!interpolatePath(flightDist)) {
                        currentBall.posX = pixelX;
                        currentBall.posY = pixelY;
                    } else {
                        landShot();
                    }
                } else if (boardChanged && !moving) {
                    boardChanged = false;
                    if (!updateAllCells() && !cursor.hasPending() && aimer.top == 0) {
                        nextRound();
                    }
                }
                break;
            case 9:
                // The lost board shows for about two seconds before the retry text.
                if (++clickCount > 50) {
                    resetBoard();
                    loadHelpText(2);
                    screenState = 21;
                }
                break;
            case 13:
                if (++clickCount > 50) {
                    clickCount = 0;
                    screenState = 19;
                }
                break;
        }
    }

    // Distance the shot has flown along the path, in the units of pathDist (4 pixels, 16.16); it
    // flies 10 pixels a tick.
    private int flightDist;

    // Puts the shot ball into its cell, then pops the group it joins and drops what hangs free.
    private void landShot() {
        shotInFlight = false;
        flightDist = 0;
        Ball cell = type5Target();
        if (cell == null) {
            handleShot(currentBall);
        } else {
            cell.state = currentBall.state;
            cell.kind = currentBall.kind;
            cell.removed = false;
            cell.onPath = false;
            cell.checkable = true;
            // A type 5 ball leaves its cell empty (processTile), so it doesn't join the tally.
            if (Ball.extractBits(cell.state, 896) != 5) {
                incrementTypeCount(cell);
            }
            if (processTile(cell) == 0) {
                groupId = 0;
                cellPoolSize = 0;
                int joined = countConnected(cell);
                if (joined >= 2) {
                    cellPool[cellPoolSize++] = cell;
                    for (int i = 0; i < cellPoolSize; i++) {
                        collectDrops(cellPool[i]);
                        addScore(cellPool[i], 1);
                        cellPool[i].removed = true;
                        setBubbleState(4, cellPool[i]);
                        cellPool[i] = null;
                    }
                    comboCount2++;
                }
                cellPoolSize = 0;
                clearFlags();
                dropFloating();
            } else if (burstTriggered) {
                // The bomb bursts its occupied neighbours (the mode-2 centre stays) and scores them.
                burstTriggered = false;
                cell.removed = true;
                Ball[] around = neighbors(cell.homeCol, cell.homeRow);
                for (int i = 0; i < around.length; i++) {
                    if (around[i] != null && around[i].state != 0 && !around[i].removed
                            && !(gameMode == 2 && around[i].homeCol == 7 && around[i].homeRow == 7)) {
                        addScore(around[i], 1);
                        around[i].removed = true;
                        setBubbleState(6, around[i]);
                    }
                }
                clearFlags();
                dropFloating();
            }
        }
        // A type 5 ball hands the ball it picked up to the cannon (a stack ball if it took none).
        if (moveFinished) {
            moveFinished = false;
            cursor.setLevel(currentBall.state != 0 ? currentBall.state : aimer.pop());
        }
        currentBall.state = 0;
        currentBall.setPosition(cursor.pendingA, cursor.pendingB);
        boardChanged = true;
        dirtyFlags |= 4;
        if (tilesLeft() == 0) {
            updateScore();
        } else {
            buildTrajectory();
        }
    }

    // The landing cell: the occupied cell hit for a type 5 ball, else the empty cell before it.
    private Ball type5Target() {
        if (!hasTarget) {
            return null;
        }
        int lane = Ball.extractBits(currentBall.state, 0x7000) == 0 ? Ball.extractBits(currentBall.state, 896) : 0;
        return lane == 5 && hitCell != null ? hitCell : target;
    }

    // Balls that no longer hang from the top row (mode 1) or the centre (mode 2) fall.
    private void dropFloating() {
        if (gameMode == 2) {
            if (grid[7][7].state != 0) {
                fillRegion(grid[7][7]);
            }
        } else {
            for (int c = 0; c < 15; c++) {
                if (grid[c][2].state != 0 && !grid[c][2].removed && grid[c][2].animType != 4) {
                    fillRegion(grid[c][2]);
                }
            }
        }
        for (int r = 2; r < 14; r++) {
            for (int c = 2; c < 13; c++) {
                Ball ball = grid[c][r];
                if (ball.state != 0 && !ball.finished && !ball.removed && !ball.launched
                        && ball.animType != 4 && ball.animType != 6) {
                    addScore(ball, 1);
                    fallCount++;
                    ball.onPath = true;
                    ball.removed = true;
                    visited[c][r] = true;
                    shiftTile(ball, 0);
                }
            }
        }
        clearFlags();
    }

    // Coloured balls still on the board, not counting those popping or falling.
    private int tilesLeft() {
        int left = 0;
        for (int r = 0; r < 15; r++) {
            for (int c = 0; c < 15; c++) {
                if (Ball.extractBits(grid[c][r].state, 120) != 0 && !grid[c][r].removed) {
                    left++;
                }
            }
        }
        return left;
    }

    // The stack ran out: mode 1 moves the line up a row, mode 2 uses up one of its rounds.
    private void nextRound() {
        if (gameMode == 2) {
            animLimit -= animStep;
        } else {
            rowOffset++;
            horizonY = encodeLevel(13 - rowOffset) >> 16;
            markPath();
        }
        aimer.reset();
        cursor.setLevel(aimer.pop());
        buildTrajectory();
        if (!updateAllCells() && gameMode != 2 && rowOffset >= 11) {
            clickCount = 0;
            screenState = 9;
        }
    }
}
