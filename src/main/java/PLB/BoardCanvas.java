/*
 * Holds the main puzzle board state: a 15 by 15 grid of Ball cells, a launcher, and fixed-point
 * geometry and tables that are set up once in the static initializer and the constructor.
 * Positions and angles are 16.16 fixed-point integers, combined through FixedMath and shifted by
 * 16 to get whole pixels. Its own 48-bit generator drives randomness. fillRegion flood-marks
 * connected balls. updateScore folds end-of-level bonuses into the score, records progress and the
 * high-score table, and then moves to screen state 13.
 */
package PLB;
import java.util.Random;
import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

public final class BoardCanvas extends Scene {
   private int cursorTarget;
   private boolean inSubMenu;
   public static int frameCount;
   private boolean boardLocked;
   private int fallCount;
   private boolean introPending;
   public static boolean paused = false;
   private boolean waiting;
   private int groupId;
   private int moveLimit;
   private int currentColor;
   private byte[][] levelData = null;
   private byte[] cachedLevel = null;
   private int pathLength;
   private int score;
   private int highlightChoice;
   private int horizonY;
   private int flashX;
   private int comboCount;
   private int chainCount;
   private int hudValueW;
   private Ball target = null;
   private boolean shotInFlight;
   private boolean boosted;
   private int horizon;
   private int lastAction;
   private int speed;
   private int bonusCount;
   public static boolean debugMode = false;
   public static boolean shiftStarted = false;
   private int[] lastKeys = new int[5];
   private int cheatIndex = 0;
   // key codes: '#'
   private int[] cheatPrefix = {35};
   // digit key codes, each sequence ends with -1
   private int[][] cheatCodes = {{49, 57, 55, 51, -1}, {50, 48, 48, 53, -1}, {50, 48, 48, 54, -1}, {50, 48, 48, 56, -1},
         {50, 48, 48, 50, -1}, {50, 48, 50, 48, -1}, {50, 51, 52, 53, -1}};
   private static int edgeMargin = -8;
   private static int boardLeft = 4;
   private static int boardOrigin;
   private static int scanColumn;
   private boolean pendingAction = false;
   private byte[] pattern;
   private int swapX;
   private int panX;
   private int panY;
   private int scrollX;
   private int[] historyStack = new int[4];
   private int scrollY;
   private int clickCount = 0;
   private int rowsCleared = 0;
   private int delayTicks = 0;
   private int messageY;
   private int animTimer = 0;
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
   private boolean musicOn = false;
   private boolean[] menuFlags = {false, false, false, false, false, false};
   private byte[] menuValues = new byte[6];
   private boolean leftDone;
   private int phase;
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
   private int screenState;
   private int inputMode;
   private byte[][] boardLinesA = null;
   private byte[][] boardLinesB = null;
   private int cellX;
   private int cellY;
   private int pixelX = 0;
   private int pixelY = 0;
   private int cursorDy = 0;
   private int savedDx = 0;
   private byte[] footerText = null;
   private byte[] footerText2 = null;
   private GameCanvas appHost = null;
   private Bounds[] nodePool = new Bounds[20];
   private Bounds[] dirtyRegions = new Bounds[20];
   private Ball[] fallingBalls = new Ball[30];
   private int fallingCount = 0;
   private int chainCount2 = 0;
   private boolean boardChanged;
   private Ball hitCell = null;
   private int frameDelay;
   private byte[] rowPattern = {1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 2};
   private int lineY;
   public static int lowerBoundY;
   private int iter;
   private boolean pendingMove;
   private int repeatDelay;
   private BoardLogic boardLogic = new BoardLogic(this);
   private BudgetTracker trajectory = new BudgetTracker(this);
   /**
    * Packed 24-bit RGB values; each index pairs with the same index in ballHighlights.
    */
   private int[] ballColors = {16777215, 16399420, 3182299, 14595116, 14861042, 3458842, 9737364, 14885049, 7180041};
   private int[] ballHighlights = {16777215, 16748945, 4368383, 16767324, 15196144, 5701432, 13421772, 16748519, 9094166};
   private static int gameMode;
   private int[] pathX;
   private int[] pathY;
   private int[] pathDist;
   private int[] laneA = {97, 96, 81, 80, 66, 65, 50, 49, 35, 34, 19};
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
   private int[] cellPool = {0, 0, 0, 0, 0, 0, 0, 0};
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
    */
   private Ball[][] grid = new Ball[15][15];
   private boolean[][] visited = new boolean[15][15];
   private boolean[][] marked = new boolean[15][15];
   private static int shrinkRatio;
   private Ball currentBall;
   private Ball hoverTile = null;
   private Ball dragTile = null;
   private Ball reserveTile = null;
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
   public static Image overlayImage;
   public static Image backgroundImage;
   private int activeFrame = 0;
   /**
    * Only the low 48 bits are meaningful; nextRandom masks after every step.
    */
   private static long randomState;
   private static int[] unlockLevels;
   private static int[][] unlockFlags;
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
      leftStep = -1 * FixedMath.div(1310720, 589824);
      int sixty = 68629;
      // sin(x + pi/2) gives cos(x)
      slantDx = FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629 + 102943)), 589824);
      slantDy = -1 * FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629)), 589824);
      int sixty2 = 68629;
      slantDx2 = FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629 + 102943)), 589824);
      int sixty3 = 68629;
      slantDx3 = FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629 + 102943)), 589824);
      slantDy2 = -1 * FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629)), 589824);
      slantDy3 = FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629)), 589824);
      int sixty4 = 68629;
      slantDx4 = FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629 + 102943)), 589824);
      leftStep2 = -1 * FixedMath.div(1310720, 589824);
      slantDy4 = FixedMath.div(FixedMath.mul(1310720, FixedMath.sin(68629)), 589824);
      bonusIds = new int[]{0, 20, 10, 30, 1000, 24, 31, 34, 14, 11, 3110, 3130, 50, 3120, 51, 21, 54, 3420, 40, 3240, 3140,
            3220, 30000, 3230, 3430, 3450, 3150, 3550, 41, 44, 60, 64, 3540, 3410, 23, 3330, 43, 3350, 23790, 3320,
            3310, 53, 33, 3210, 63, 3600, 80, 61, 1004, 81, 40000, 70, 73, 3570, 84, 74, 3580, 3170, 2000, 2004,
            3530, 72, 42, 52, 3470, 22, 71, 12, 50000, 60000};
      // Ratio 4/7 as a 16.16 value, because both operands are whole numbers shifted left by 16.
      shrinkRatio = FixedMath.div(262144, 458752);
      // Keeps only the integer pixel part of the encoded level position.
      wallInset = encodeLevel(16) >> 16;
      leftEdge = boardLeft;
      // These edges copy the static fields as they stand at class initialization. The constructor
      // assigns boardOrigin later, and that change never reaches topEdge or topEdgeFixed.
      topEdge = boardOrigin;
      rightEdge = boardLeft + 231;
      leftEdgeFixed = leftEdge << 16;
      topEdgeFixed = topEdge << 16;
      rightEdgeFixed = rightEdge << 16;
      wallInsetFixed = wallInset << 16;
      // gameMode has no initializer and still holds its default 0 here, so scrollBase is always
      // -30.
      scrollBase = -30 + (gameMode == 1 ? 5 : 0);
      CELL_RATIO = scaleFraction(7, 7);
      CELL_SPAN = encodeLevel(7);
      sizeLimits = new int[]{7, 16};
      overlayImage = null;
      backgroundImage = null;
      // Parallel to unlockFlags: entry i of unlockFlags lists the bit flags tied to
      // unlockLevels[i], for example level 1 with two flags and level 2 with flag 2.
      unlockLevels = new int[]{1, 2, 3, 4, 5, 7, 8, 9, 10, 12, 13, 14, 17, 20, 24, 30, 31};
      unlockFlags = new int[][]{{262144, 131072}, {2}, {8, 16}, {1}, {4}, {64}, {32}, {128}, {256}, {512}, {1024}, {2048},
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
      frameCount = scaleFraction(12, 1);
      // XORs the time with the LCG multiplier and masks to 48 bits, the same seed scrambling
      // java.util.Random applies, so that nextRandom starts from a spread-out state.
      randomState = (System.currentTimeMillis() ^ 25214903917L) & 281474976710655L;
      this.appHost = appHost;
      this.screenState = 0;
      this.lineY = encodeLevel(15);
      boardLeft = 4;
      // Must run before lowerBoundY, which is derived from boardOrigin below.
      boardOrigin = (encodeLevel(1) >> 16) - 2 - 2;
      // 120 pixels in 16.16 fixed point; the current ball and the launcher share this x.
      int startX = 7864320;
      currentBall = new Ball(0, this);
      currentBall.setPosition(startX, this.lineY);
      BudgetTracker launcher = this.trajectory;
      launcher.angle = 309974;
      launcher.x = startX;
      launcher.y = this.lineY;
      // The launcher's ball is moved only here, so its position matches the x and y just stored.
      launcher.ball.setPosition(launcher.x, launcher.y);
      // Shift binds looser than + and -, so the whole pixel sum is shifted into fixed point.
      lowerBoundY = boardOrigin + 255 - 8 - 14 << 16;
      for(int n = 0; n < historyStack.length; ++n) {
         // -1 marks an empty history slot.
         historyStack[n] = -1;
      }

      hoverTile = new Ball(0, this);
      dragTile = new Ball(0, this);
      reserveTile = new Ball(0, this);
      // rowOffset is still 0 here, so this is the integer part of encodeLevel(13).
      cursorTarget = encodeLevel(13 - rowOffset) >> 16;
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
      // When replaying the furthest level, the score stored in GameData is subtracted, so only
      // points earned on this run count as the base.
      int baseScore = GameData.maxLevel == GameData.currentLevel ? this.score - GameData.score : this.score;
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
}
