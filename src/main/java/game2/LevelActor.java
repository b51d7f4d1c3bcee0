/*
 * Loads a sprite sheet from resource files and draws its tiles and tile groups from one image. The
 * same class also steps animation frames over a root sheet, moves a chain of 30 balls along a
 * level's path, spawns and retires target tiles, acts as a two-position path switch, and serves as
 * a viewport and swept-collision helper. The same fields carry different meanings in each role, so
 * a method only makes sense on an instance prepared by the matching calls: loadStars before setup
 * and update, and buildTiles and initTiles before tick. Static timers, created by initTimers and
 * indexed by number, time the tile spawner. Level parameters are read from levelflow.dat and
 * levelpacks.dat into one shared cached instance.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelActor {
   /**
    * Animation names given to the five star sprites by setup; setState gives the last name to
    * every star once the chain starts vanishing.
    */
   private static String[] starNames = new String[]{"stars1", "stars2", "stars3", "stars4", "starsvanish"};
   /**
    * Image that every tile region is cut from; loadImage also copies its pixels into levelLengths.
    */
   public BitmapFont tileMap;
   /**
    * Per-tile tables filled by readSpriteData: tileXs and tileYs offset the tile from the drawing
    * anchor, the widths and heights size it, and originX and originY locate it inside tileMap.
    */
   public short[] tileXs;
   public short[] tileYs;
   public short[] tileWidths;
   public short[] tileHeights;
   public short[] originX;
   public short[] originY;
   /**
    * Animation definitions read by loadLevel: capacity is the frame delay in ms, entityCount the
    * end mode used by advance, and flags the tile shown by each frame.
    */
   private BitmapFont[] levelInfos;
   /**
    * Meaning depends on role: the current frame of an animation (-1 before the first advance), the
    * chain mode of a ball chain (0 idle, 1 moving, 2 vanishing), the visible width of a viewport,
    * or the value handed to moveTo by a collision test.
    */
   public int state;
   public int posX;
   public int offset;
   /**
    * Also role-dependent: the frame delay in ms for an animation (below 1 stops timed frames), the
    * spawn phase of the tile manager (0 filling, 1 filled), the travel mode of the ball chain, or
    * the left margin of a viewport.
    */
   public int speed;
   /**
    * For a chain, each ball's path distance before the latest update step; for a path switch, the
    * root tile drawn at each of its two positions.
    */
   public int[] stepValues;
   public int tileCount;
   public int depth;
   /**
    * Index of the animation in rootSprite (-1 for none), the group count of a sheet, the signed
    * distance the chain moves per update call, the active position (0 or 1) of a path switch, or
    * the hit time stored by a collision test.
    */
   public int currentIndex;
   public Game handler;
   public LevelActor rootSprite;
   public MenuEntity[] tiles;
   public Mover lastBody;
   public Mover targetBody;
   /**
    * Runs animations backwards in advance, makes a sheet apply tile offsets in offsetOf, shows a
    * path switch in drawBranches, and turns on the preferred slot in spawnTiles and the outlines
    * in drawTiles.
    */
   public boolean reversed;
   public String[] levelNames;
   public String[] groupNames;
   /**
    * Per-ball distance along the current path node for a chain, the level sizes used by findLevel,
    * or ARGB pixels after loadImage.
    */
   public int[] levelLengths;
   public int startIndex;
   public int maxSteps;
   public LevelActor[] branches;
   public int[] tileIds;
   /**
    * Composite tiles: group g is addressed as tile index tileCount + g, and its row lists the
    * member tiles drawn together.
    */
   private byte[][] tileGroups;
   private LevelActor[] sprites;
   private Mover[] bodies;
   /**
    * Earliest System.currentTimeMillis value at which advance may step again; -1 makes the next
    * call due at once.
    */
   private long nextTime;
   public LevelActor cachedLevel;
   /**
    * One instance shared by every loadLevelData caller, so each load overwrites the values that
    * other holders see.
    */
   private static LevelActor cachedActor;
   /**
    * Values added to each non-transparent pixel by loadImage; alphaLevel picks one of these ten
    * entries.
    */
   private static int[] alphaTable = new int[]{503316480, 671088640, 838860800, 1006632960, 1174405120, 1342177280, 1509949440, 1677721600, 1845493760, 2013265920};
   /**
    * Per-timer base time that elapsed measures from; resetTimer sets it to now.
    */
   private static long[] timeTotals;
   /**
    * Per-timer moment at which the timer was frozen, or 0 while it runs.
    */
   private static long[] timeStarts;
   /**
    * Maps a hasFlag bit number to a bit of depth, counting down from bit 5.
    */
   private static int[] bitIndexes = new int[]{5, 4, 3, 2, 1, 0};

   public int getTileCount() {
      return this.tiles.length;
   }

   public int getLevelCount() {
      return this.levelLengths.length;
   }

   /**
    * Tile 0 of the root sheet sets the footprint used for balls and target tiles.
    */
   private int getRootWidth() {
      return this.rootSprite.getWidthOf(0);
   }

   private int getRootHeight() {
      return this.rootSprite.getHeightOf(0);
   }

   /**
    * Places all 30 balls on the path starting at node tileId. Ball 0 sits firstLength into that
    * node, and each later ball is offset from the one before it by twice that ball's startX. Mode
    * 2 places them in the negative direction, and the mode is also kept in speed to steer update.
    */
   public void setup(int mode, int tileId, int offsetValue, int start, int x, int y, int firstLength, int index, int endTile, int flags) {
      int direction = 1;
      this.levelLengths[0] = firstLength;
      this.stepValues[0] = firstLength;
      this.tileIds[0] = tileId;
      // Shifting the size left by 15 passes half of it in 16.16 fixed point; ball 0 must be
      // started here because the loop reads its startX for ball 1.
      this.bodies[0].start(x, y, this.rootSprite.getWidthOf(0) << 15, this.rootSprite.getHeightOf(0) << 15, 0, 0);
      this.currentIndex = index;
      this.startIndex = start;
      if (mode == 2) {
         direction = -1;
      }

      for(int ball = 1; ball < 30; ++ball) {
         // With direction -1, for example, ball 0 at 100 and a startX of 8 put ball 1 at 84, and
         // each later ball is placed 16 further back. The distance may go negative, and update's
         // backward pass then moves the ball onto earlier nodes.
         this.stepValues[ball] = this.levelLengths[ball] = this.levelLengths[ball - 1] + (this.bodies[ball - 1].startX << 1) * direction;
         this.tileIds[ball] = tileId;
         this.bodies[ball].start(x, y, this.rootSprite.getWidthOf(0) << 15, this.rootSprite.getHeightOf(0) << 15, 0, 0);
      }

      for(int star = 0; star < 5; ++star) {
         this.sprites[star].selectByName(starNames[star]);
      }

      this.maxSteps = 0;
      // State 1 is the only state in which update moves the balls.
      this.state = 1;
      this.tileCount = endTile;
      this.speed = mode;
      if (mode == 1) {
         while(endTile != tileId) {
            endTile = this.handler.entityList.nextNode(endTile, start, true, true);
         }
      }

      this.offset = offsetValue;
      this.depth = flags;
   }

   /**
    * Moves every ball by currentIndex along the path and carries it across node boundaries, then
    * steers its body toward the resulting path point. A forward move ends the chain when the last
    * ball reaches an end node. A backward move finishes the level when balls run back past the
    * start or onto the tileCount node.
    */
   public void update(int ticks) {
      if (this.state == 1) {
         Level level = this.handler.entityList;

         for(int ball = 0; ball < 30; ++ball) {
            // The distance before the step is kept so that stepValues still holds the previous
            // position after levelLengths advances.
            this.stepValues[ball] = this.levelLengths[ball];
            this.levelLengths[ball] += this.currentIndex;
            if (this.currentIndex > 0) {
               // A ball that passes the end of its node carries the excess onto the next node, for
               // example 95 + 10 on a node of length 100 leaves it 5 into the next node; the while
               // repeats when the step spans several nodes.
               while(this.levelLengths[ball] >= level.pathLength(this.tileIds[ball])) {
                  this.stepValues[ball] = this.levelLengths[ball] = this.levelLengths[ball] - level.pathLength(this.tileIds[ball]);
                  this.tileIds[ball] = level.nextNode(this.tileIds[ball], this.startIndex, true, false);
                  if (!level.isEndNode(this.tileIds[ball])) {
                     // With depth 1, a node of nonzero type names a switch (type minus 1). A
                     // switch with startIndex 1 whose next id is this node sends the ball to the
                     // switch's current id instead.
                     if (this.depth == 1 && level.nodeTypes[this.tileIds[ball]] != 0) {
                        LevelActor parent = this.handler.headerSprite;
                        int node = this.tileIds[ball];
                        int branchIndex = level.nodeTypes[this.tileIds[ball]] - 1;
                        if (branchIndex >= 0 && branchIndex < parent.branches.length && parent.branches[branchIndex].startIndex == 1 && node == parent.branches[branchIndex].getNextId()) {
                           node = parent.branches[branchIndex].getCurrentId();
                        }

                        this.tileIds[ball] = node;
                     }

                     // Only ball 0 accumulates maxSteps, so it totals the lengths of the nodes the
                     // chain has entered.
                     if (ball == 0) {
                        this.maxSteps += level.pathLength(this.tileIds[ball]);
                     }
                     continue;
                  }

                  // Reaching an end node stops that ball's carrying for this step. Only ball 29,
                  // the last, ends the whole chain by setting state 0.
                  if (ball != 29) {
                     break;
                  }

                  this.setState(0);
                  return;
               }
            } else {
               // In travel mode 1 the level finishes as soon as a ball on the tileCount node has
               // come back to within offset of that node's start.
               if (this.tileIds[ball] == this.tileCount && this.speed == 1 && this.levelLengths[ball] <= this.offset) {
                  this.finishLevel();
                  return;
               }

               while(this.levelLengths[ball] < 0) {
                  // A ball that goes below zero on the tileCount node (in any mode but 1) or on a
                  // start node has nowhere to step back to, so the level finishes.
                  if (this.tileIds[ball] == this.tileCount && this.speed != 1 || level.isStartNode(this.tileIds[ball])) {
                     this.finishLevel();
                     return;
                  }

                  // Speed 0 steps back along the weapon's trail: the entry after a node is the node
                  // before it. A node with no entry keeps its id, so the loop runs on that same node.
                  if (this.speed == 0) {
                     // Checking link + 1 against the length keeps the read of the following entry
                     // inside the array.
                     for(int link = 0; link + 1 < this.handler.effects2.visitedTargets.length; ++link) {
                        if (this.handler.effects2.visitedTargets[link] == this.tileIds[ball]) {
                           this.tileIds[ball] = this.handler.effects2.visitedTargets[link + 1];
                           break;
                        }
                     }
                  } else {
                     this.tileIds[ball] = level.prevNode(this.tileIds[ball], this.startIndex);
                  }

                  // The remaining negative distance is added to the new node's length, so -6 on a
                  // previous node of length 50 becomes 44.
                  this.stepValues[ball] = this.levelLengths[ball] = level.pathLength(this.tileIds[ball]) + this.levelLengths[ball];
                  if (ball == 0) {
                     this.maxSteps += level.pathLength(this.tileIds[ball]);
                     if (this.speed == 1 && this.tileIds[ball] != this.tileCount) {
                        // In mode 1, each node that ball 0 backs into, other than the tileCount
                        // node, spawns a random effect at its position with a variant of 0 or 1.
                        this.handler.soundManager.spawnRandom(this.bodies[ball].posX, this.bodies[ball].posY, this.handler.timeSource.nextBounded(2));
                     }
                  }
               }
            }

            // The body's delta is set to the gap between the path point and its current position
            // before step, so the body closes that gap over the given ticks.
            level.setPathPosition(this.levelLengths[ball], this.tileIds[ball]);
            this.bodies[ball].deltaX = level.pathX - this.bodies[ball].posX;
            this.bodies[ball].deltaY = level.pathY - this.bodies[ball].posY;
            this.bodies[ball].step(ticks);
         }
      }

   }

   /**
    * Drives the tile spawner on timer 4. In phase 0 one tile appears each second until tileCount
    * reaches maxSteps, and then phase 1 begins. Creation and hit animations are played on to their
    * end.
    */
   public void tick() {
      if (this.speed == 0 && elapsed(4) > 1000) {
         this.spawnTiles(1);
         resetTimer(4);
         if (this.tileCount == this.maxSteps) {
            this.speed = 1;
         }
      }

      for(int tile = 0; tile < this.tiles.length; ++tile) {
         if (this.tiles[tile].isBusy()) {
            this.sprites[tile].advance(false);
            // Status 2 is a tile being hit: when its animation ends the tile is freed, the count
            // drops, and the spawn timer restarts.
            if (this.tiles[tile].status == 2 && this.sprites[tile].isAtEnd()) {
               this.tiles[tile].status = 0;
               --this.tileCount;
               resetTimer(4);
            }

            // Status 3 is a tile being created: it becomes active (status 1) when its creation
            // animation ends.
            if (this.tiles[tile].status == 3 && this.sprites[tile].isAtEnd()) {
               this.tiles[tile].status = 1;
            }
         }
      }

      boolean hasMore = this.handler.effects2.isFiring();
      // Refilling in phase 1 happens only in game mode 2, while effects2 is not firing, below the
      // target count, and at least five seconds after the last spawn or hit.
      if (this.speed == 1 && this.handler.gameMode == 2 && !hasMore && this.tileCount < this.maxSteps && elapsed(4) > 5000) {
         this.spawnTiles(1);
         resetTimer(4);
      }

   }

   /**
    * Steps the animation one frame, in reverse when reversed is set. Without force it waits for
    * nextTime, and does nothing for mode 4 or a delay below 1. It returns true only when the
    * animation ends in mode 0 or mode 2.
    */
   public boolean advance(boolean force) {
      if (this.currentIndex >= 0) {
         BitmapFont info = this.rootSprite.getLevelInfo(this.currentIndex);
         int mode = info.entityCount;
         int frameCount = info.flags.length;
         if (!force) {
            if (mode == 4) {
               return false;
            }

            long time = System.currentTimeMillis();
            if (time < this.nextTime || this.speed < 1) {
               return false;
            }

            // The next frame is due speed milliseconds after this one.
            this.nextTime = time + (long)this.speed;
         }

         this.state = this.reversed ? this.state - 1 : this.state + 1;
         boolean pastEnd = this.state >= frameCount;
         int nextState;
         if (!this.reversed && pastEnd) {
            // A queued animation in offset takes over from frame 0 once the current one ends, and
            // the queue is emptied.
            if (this.offset != -1) {
               this.currentIndex = this.offset;
               this.state = 0;
               this.offset = -1;
               return false;
            }

            // Past the last frame, mode 0 switches to the startIndex animation, mode 1 loops to
            // frame 0, and mode 2 holds the last frame. Any other mode leaves state one past the
            // end.
            if (mode == 0) {
               this.currentIndex = this.startIndex;
               this.state = 0;
               return true;
            }

            if (mode != 1) {
               if (mode == 2) {
                  --this.state;
                  return true;
               }

               return false;
            }

            nextState = 0;
         } else {
            // When reversed, the frame wraps to the last one only after it drops below zero.
            if (!this.reversed || this.state >= 0) {
               // A forward step inside the frame range, or a reversed step still at or above zero,
               // keeps the new frame as it is.
               return false;
            }

            nextState = frameCount - 1;
         }

         this.state = nextState;
      }

      return false;
   }

   /**
    * Selects an animation of rootSprite by name. Null hides the sprite, and an unknown name
    * changes nothing and returns false. Reselecting the playing animation does not restart it.
    */
   public boolean selectByName(String name) {
      if (name != null) {
         int index = this.rootSprite.findLevelIndex(name);
         if (index >= 0) {
            if (index != this.currentIndex) {
               this.currentIndex = index;
               // State -1 makes the first advance show frame 0, and nextTime -1 lets that advance
               // happen at once.
               this.state = -1;
               this.offset = -1;
               this.nextTime = -1;
               BitmapFont info = this.currentLevelInfo();
               if (info != null) {
                  this.speed = info.capacity;
               }
            }

            return true;
         } else {
            return false;
         }
      } else {
         this.currentIndex = -1;
         return true;
      }
   }

   /**
    * Reads a record of a string, three ints and a count, then count entries of id, name, value and
    * group name. It returns the count, or -1 when reading fails, and closes the stream either way.
    */
   public int readHeader(DataInputStream stream) {
      int count;
      try {
         stream.readUTF();
         stream.readInt();
         this.currentIndex = stream.readInt();
         stream.readInt();
         count = stream.readInt();
         // depth holds the current array capacity, so the arrays are replaced only when a larger
         // count arrives and are reused otherwise.
         if (count > this.depth) {
            this.tileIds = new int[count];
            this.levelNames = new String[count];
            this.stepValues = new int[count];
            this.groupNames = new String[count];
         }

         this.depth = count;

         for(int entry = 0; entry < this.depth; ++entry) {
            this.tileIds[entry] = stream.readInt();
            this.levelNames[entry] = stream.readUTF();
            this.stepValues[entry] = stream.readInt();
            // The slot is cleared first so that a failed read leaves it null rather than holding a
            // name from an earlier read.
            this.groupNames[entry] = null;
            this.groupNames[entry] = stream.readUTF();
         }
      } catch (IOException e) {
         count = -1;
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
            ;
         }

      }

      return count;
   }

   /**
    * Linear search by exact name; -1 when no definitions are loaded or none match.
    */
   private int findLevelIndex(String name) {
      if (this.levelInfos != null) {
         for(int index = 0; index < this.levelInfos.length; ++index) {
            if (this.levelInfos[index].name.equals(name)) {
               return index;
            }
         }
      }

      return -1;
   }

   /**
    * Loads the sheet image and tile data, then the animation file. That file holds a count byte,
    * then for each animation a name, a delay byte, a mode byte, a frame count byte and that many
    * frame tile bytes, all read unsigned.
    */
   public boolean loadLevel(String imagePath, String dataPath, String animPath) {
      try {
         this.tileMap = new BitmapFont(imagePath);
         this.readSpriteData(dataPath);
      } catch (Throwable e) {
         return false;
      }

      DataInputStream stream;
      try {
         stream = BitmapFont.openResource(animPath);
      } catch (Throwable e) {
         return false;
      }

      try {
         byte count = stream.readByte();
         this.levelInfos = new BitmapFont[count];

         for(int index = 0; index < count; ++index) {
            String name = stream.readUTF();
            BitmapFont info = new BitmapFont(name, false);
            info.capacity = stream.readByte() & 255;
            info.entityCount = stream.readByte() & 255;
            int frameCount = stream.readByte() & 255;
            info.flags = new int[frameCount];

            for(int frame = 0; frame < frameCount; ++frame) {
               info.flags[frame] = stream.readByte() & 255;
            }

            this.levelInfos[index] = info;
         }
      } catch (Throwable e) {
         try {
            stream.close();
         } catch (Throwable ignored) {
            ;
         }

         return false;
      }

      try {
         stream.close();
      } catch (Throwable e) {
         ;
      }

      return false;
   }

   /**
    * Format: tile count (short), an unused short, two unsigned bytes kept in maxSteps and speed,
    * six shorts per tile, then a group count (short) and for each group a size byte followed by
    * member tile indexes. Returns false when the file cannot be opened or read.
    */
   public boolean readSpriteData(String path) {
      DataInputStream stream;
      try {
         stream = BitmapFont.openResource(path);
      } catch (Throwable e) {
         return false;
      }

      try {
         this.tileCount = stream.readShort();
         stream.readShort();
         // These two bytes become the starting left and top bounds that getWidthOf and getHeightOf
         // measure groups against.
         this.maxSteps = stream.readByte() & 255;
         this.speed = stream.readByte() & 255;
         this.tileXs = new short[this.tileCount];
         this.tileYs = new short[this.tileCount];
         this.tileWidths = new short[this.tileCount];
         this.tileHeights = new short[this.tileCount];
         this.originX = new short[this.tileCount];
         this.originY = new short[this.tileCount];

         for(int tile = 0; tile < this.tileCount; ++tile) {
            this.tileXs[tile] = stream.readShort();
            this.tileYs[tile] = stream.readShort();
            this.tileWidths[tile] = stream.readShort();
            this.tileHeights[tile] = stream.readShort();
            this.originX[tile] = stream.readShort();
            this.originY[tile] = stream.readShort();
         }

         // A sheet keeps its group count in currentIndex, so single tiles are 0..tileCount-1 and
         // groups follow from tileCount.
         this.currentIndex = stream.readShort();
         this.tileGroups = new byte[this.currentIndex][];

         for(int group = 0; group < this.currentIndex; ++group) {
            int size = stream.readByte() & 255;
            this.tileGroups[group] = new byte[size];

            for(int member = 0; member < size; ++member) {
               this.tileGroups[group][member] = stream.readByte();
            }
         }
      } catch (Throwable e) {
         try {
            stream.close();
         } catch (Throwable ignored) {
            ;
         }

         return false;
      }

      try {
         stream.close();
      } catch (Throwable e) {
         ;
      }

      return true;
   }

   /**
    * Returns the shared actor filled with the parameters of levelIndex, reading the files only
    * when the index differs from the last request or nothing is cached. currentIndex is set before
    * reading, so after a failed read the same index returns the previous cachedLevel without
    * reading again.
    */
   public LevelActor loadLevelData(int levelIndex) {
      if (this.cachedLevel == null || this.currentIndex != levelIndex) {
         this.currentIndex = levelIndex;

         try {
            InputStream flowStream = "/levelflow.dat".getClass().getResourceAsStream("/levelflow.dat");
            DataInputStream flow = new DataInputStream(flowStream);

            try {
               // levelflow.dat starts with a count byte and one more byte, then count bytes of
               // level sizes (read by loadLevelBounds), then four bytes per level. For level 2
               // with count 5 it skips 5 + 8 = 13 bytes.
               int skip = 1 * flow.readByte() + 4 * levelIndex;
               flow.readByte();
               int skipped = 0;

               while(skipped < skip) {
                  ++skipped;
                  flow.read();
               }

               int pack = flow.read();
               int mode = flow.read();
               int stateValue = flow.read();
               int start = flow.read();

               InputStream packStream = "/levelpacks.dat".getClass().getResourceAsStream("/levelpacks.dat");
               DataInputStream packs = new DataInputStream(packStream);

               try {
                  int skippedShorts = 0;

                  // levelpacks.dat has one header byte and then 7-byte records (five bytes and a
                  // short); skipping pack shorts, the header and 5 * pack bytes lands on record
                  // pack, for example 4 + 1 + 10 = 15 bytes for pack 2.
                  while(skippedShorts < pack) {
                     ++skippedShorts;
                     packs.readShort();
                  }

                  int packSkip = 5 * pack;
                  packs.readByte();
                  int skippedBytes = 0;

                  while(skippedBytes < packSkip) {
                     ++skippedBytes;
                     packs.read();
                  }

                  int speedValue = packs.read();
                  int x = packs.read();
                  int offsetValue = packs.read();
                  int index = packs.read();
                  int count = packs.read();
                  short flags = packs.readShort();
                  if (cachedActor == null) {
                     cachedActor = new LevelActor(false, false, false);
                  }

                  LevelActor actor = cachedActor;
                  actor.state = stateValue;
                  actor.maxSteps = mode;
                  actor.posX = x;
                  // With mode 1 the x byte is scaled, so 3 becomes 29999.
                  if (actor.isModeTwo()) {
                     actor.posX *= 10000;
                     --actor.posX;
                     actor.posX += 0;
                  }

                  actor.speed = speedValue;
                  actor.offset = offsetValue;
                  actor.currentIndex = index;
                  actor.tileCount = count;
                  actor.depth = flags;
                  actor.startIndex = start;
                  this.cachedLevel = cachedActor;
               } finally {
                  packStream.close();
                  System.gc();
               }
            } finally {
               flowStream.close();
               System.gc();
            }
         } catch (Exception e) {
            ;
         }
      }

      return this.cachedLevel;
   }

   /**
    * Reads the level-size table at the head of levelflow.dat into levelLengths for findLevel; on
    * error the array may be missing or partly filled.
    */
   public void loadLevelBounds() {
      try {
         InputStream flowStream = "/levelflow.dat".getClass().getResourceAsStream("/levelflow.dat");
         DataInputStream flow = new DataInputStream(flowStream);

         try {
            byte count = flow.readByte();
            flow.readByte();
            this.levelLengths = new int[count];

            for(int index = 0; index < count; ++index) {
               this.levelLengths[index] = flow.read();
            }
         } finally {
            flowStream.close();
            System.gc();
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Spawns up to amount tiles into free slots chosen at random from handler.buildSaveMask, where
    * -1 marks a slot already taken. Each spawned tile plays its creation animation with status 3
    * and raises tileCount.
    */
   private void spawnTiles(int amount) {
      byte[] slots = this.handler.buildSaveMask();
      if (slots != null) {
         int slot = this.handler.timeSource.nextBounded(slots.length);
         if (slots.length < amount) {
            amount = slots.length;
         }

         for(int spawned = 0; spawned < amount; ++spawned) {
            for(; slots[slot] == -1; slot = this.handler.timeSource.nextBounded(slots.length)) {
               ;
            }

            // When reversed is set, a pending tile in currentIndex overrides the random slot once,
            // and it is then cleared.
            if (this.reversed && this.currentIndex != -1) {
               for(int candidate = 0; candidate < slots.length; ++candidate) {
                  if (this.currentIndex == slots[candidate]) {
                     slot = candidate;
                     break;
                  }
               }

               this.currentIndex = -1;
            }

            this.sprites[slots[slot]].selectByName("creation");
            ++this.tileCount;
            this.setTileState(slots[slot], 3);
            slots[slot] = -1;
         }
      }

   }

   /**
    * Returns the x where a tile or group is drawn: a single tile goes through offsetOf, and a
    * group takes the smallest x of its members. Indexes past the groups give 0.
    */
   public int countSteps(int x, int tile, boolean mirrored) {
      if (tile >= 0 && tile < this.tileCount) {
         return this.offsetOf(x, tile, mirrored);
      } else if (tile < this.tileCount + this.currentIndex) {
         int group = tile - this.tileCount;
         int result = this.offsetOf(x, this.tileGroups[group][0], mirrored);

         for(int member = 1; member < this.tileGroups[group].length; ++member) {
            int candidate = this.offsetOf(x, this.tileGroups[group][member], mirrored);
            if (result > candidate) {
               result = candidate;
            }
         }

         return result;
      } else {
         return 0;
      }
   }

   /**
    * Same as countSteps for y, taking the topmost member of a group.
    */
   public int getMinStep(int y, int tile) {
      if (tile >= 0 && tile < this.tileCount) {
         return this.offsetPos(y, tile);
      } else if (tile < this.tileCount + this.currentIndex) {
         int group = tile - this.tileCount;
         int result = this.offsetPos(y, this.tileGroups[group][0]);

         for(int member = 1; member < this.tileGroups[group].length; ++member) {
            int candidate = this.offsetPos(y, this.tileGroups[group][member]);
            if (result > candidate) {
               result = candidate;
            }
         }

         return result;
      } else {
         return 0;
      }
   }

   /**
    * Single tiles return their stored width; a group returns the span of its members, so members
    * at x 2 (width 5) and x 10 (width 4) give 14 - 2 = 12.
    */
   public int getWidthOf(int tile) {
      if (tile >= 0 && tile < this.tileCount) {
         return this.tileWidths[tile];
      } else if (tile < this.tileCount + this.currentIndex) {
         int right = 0;
         // The left bound starts at the sheet's stored byte, so a group whose members all lie to
         // its right is measured from that value.
         int left = this.maxSteps;
         int group = tile - this.tileCount;

         for(int member = 0; member < this.tileGroups[group].length; ++member) {
            short memberX = this.tileXs[this.tileGroups[group][member]];
            if (memberX < left) {
               left = memberX;
            }

            int memberRight = memberX + this.tileWidths[this.tileGroups[group][member]];
            if (memberRight > right) {
               right = memberRight;
            }
         }

         return right - left;
      } else {
         return 0;
      }
   }

   public int getHeightOf(int tile) {
      if (tile >= 0 && tile < this.tileCount) {
         return this.tileHeights[tile];
      } else if (tile < this.tileCount + this.currentIndex) {
         int bottom = 0;
         int top = this.speed;
         int group = tile - this.tileCount;

         for(int member = 0; member < this.tileGroups[group].length; ++member) {
            short memberY = this.tileYs[this.tileGroups[group][member]];
            if (memberY < top) {
               top = memberY;
            }

            int memberBottom = memberY + this.tileHeights[this.tileGroups[group][member]];
            if (memberBottom > bottom) {
               bottom = memberBottom;
            }
         }

         return bottom - top;
      } else {
         return 0;
      }
   }

   /**
    * Draws one tile, or every member of a group, using width, height, x and y exactly as given,
    * without tile offsets.
    */
   public void drawTile(Graphics g, int tile, int x, int y, int width, int height, boolean mirrored) {
      if (tile >= 0 && tile < this.tileCount) {
         this.drawTileFrames(g, tile, x, y, width, height, mirrored);
      } else if (tile < this.tileCount + this.currentIndex) {
         int group = tile - this.tileCount;

         for(int member = 0; member < this.tileGroups[group].length; ++member) {
            this.drawTileFrames(g, this.tileGroups[group][member], x, y, width, height, mirrored);
         }
      }

   }

   /**
    * Draws each ball whose node is visible on the given layer; with all set, every ball not on an
    * end node is drawn as well. The balls share the five star sprites, six per sprite (ball / 6).
    */
   public void drawBalls(Graphics g, int frame, boolean all) {
      if (this.state != 0) {
         int centerX = this.handler.getOffsetX();
         Level level = this.handler.entityList;

         for(int ball = 0; ball < 30; ++ball) {
            boolean visible = level.pathVisible[this.tileIds[ball]] && level.pathLayers[this.tileIds[ball]] == frame;
            if (all && !level.isEndNode(this.tileIds[ball]) || visible) {
               // The subtraction happens before the shift, so the 16.16 corner position is
               // converted to pixels and then moved by the screen offset; y gets no offset.
               int x = (this.bodies[ball].posX - this.bodies[ball].startX >> 16) + centerX;
               int y = this.bodies[ball].posY - this.bodies[ball].startY >> 16;
               this.sprites[ball / 6].drawCurrent(g, x, y);
            }
         }
      }

   }

   /**
    * Draws busy tiles with their animation, shifted by the root sheet's tile 0 offset. When
    * reversed is set, idle tiles are outlined with their index printed instead.
    */
   public void drawTiles(Graphics g) {
      int left = this.handler.getOffsetX() - (this.getRootWidth() >> 1);
      int halfHeight = this.getRootHeight() >> 1;

      for(int tile = 0; tile < this.tiles.length; ++tile) {
         int x = this.tiles[tile].screenX + left;
         int y = this.tiles[tile].screenY - halfHeight;
         if (!this.tiles[tile].isBusy()) {
            if (this.reversed) {
               g.setColor(16711680);
               // startX is a 16.16 half size, so shifting down and doubling gives the full size in
               // pixels.
               g.drawRect(x, y, this.tiles[tile].startX >> 16 << 1, this.tiles[tile].startY >> 16 << 1);
               g.setColor(16776960);
               this.handler.getFont().drawText(g, "" + tile, x, y, 0);
            }
         } else {
            this.sprites[tile].drawCurrent(g, x - this.rootSprite.tileXs[0], y - this.rootSprite.tileYs[0]);
         }
      }

   }

   /**
    * Draws a tile or each group member at its offset position through drawSegment.
    */
   public void drawTileAt(Graphics g, int tile, int x, int y, boolean mirrored) {
      if (tile >= 0 && tile < this.tileCount) {
         this.drawSegment(g, tile, x, y, mirrored);
      } else if (tile < this.tileCount + this.currentIndex) {
         int group = tile - this.tileCount;

         for(int member = 0; member < this.tileGroups[group].length; ++member) {
            this.drawSegment(g, this.tileGroups[group][member], x, y, mirrored);
         }
      }

   }

   /**
    * Draws each visible path switch using the root tile stored for its active position, at its
    * position relative to the screen offset.
    */
   public void drawBranches(Graphics g) {
      int centerX = this.handler.getOffsetX();
      int centerY = this.handler.getOffsetY();

      for(int branch = 0; branch < this.branches.length; ++branch) {
         if (this.branches[branch].reversed) {
            LevelActor current = this.branches[branch];
            this.rootSprite.drawTileAt(g, current.stepValues[current.currentIndex], this.branches[branch].posX + centerX, this.branches[branch].depth + centerY, false);
         }
      }

   }

   /**
    * Draws one tile at x and y shifted by the tile's offset, cutting its region from originX and
    * originY in tileMap.
    */
   private void drawSegment(Graphics g, int tile, int x, int y, boolean mirrored) {
      if (tile >= 0) {
         short srcX = this.originX[tile];
         short srcY = this.originY[tile];
         short width = this.tileWidths[tile];
         short height = this.tileHeights[tile];
         int drawX = this.countSteps(x, tile, mirrored);
         int drawY = this.getMinStep(y, tile);
         if (this.isBlocked(tile - 1)) {
            drawX = 0 - this.getWidthOf(tile);
         }

         this.tileMap.drawRegion(g, srcX, srcY, width, height, drawX, drawY);
         if (this.isBlocked(tile)) {
            int span = this.getWidthOf(tile - 1) << 1;
            int step = this.getWidthOf(tile);

            boolean more;
            for(more = 0 - span > step; more; more = drawX <= 0 - (span >> 1)) {
               drawX += step;
               this.tileMap.drawRegion(g, srcX, srcY, width, height, drawX, drawY);
            }
         }
      }

   }

   /**
    * Tests whether body crosses clip edge side during its last move. On a hit it stores the
    * fraction of the move at which contact happens in currentIndex, stores the edge's x direction
    * in maxSteps, and returns true.
    */
   public boolean startMove(Mover body, int side) {
      this.lastBody = body;
      this.state = 1;
      int baseX = this.handler.clipX[side];
      int baseY = this.handler.clipY[side];
      int dirX = Game.directionX[side];
      int dirY = Game.directionY[side];
      // approach is the move projected on the edge direction; only a negative value, moving
      // against that direction, can reach the edge.
      int approach = dirX * (body.posX - body.prevX) + dirY * (body.posY - body.prevY);
      if (approach < 0) {
         // distance is the gap from the body's previous position to the edge, pulled in by the
         // body's half size along that direction.
         int distance = dirX * (body.prevX - (baseX + dirX * body.startX)) + dirY * (body.prevY - (baseY + dirY * body.startY));
         int closing = approach * -1;
         if (distance <= closing) {
            // Contact time comes from Level.divideFixedInt: a gap of 3 against a closing of 12
            // gives the quarter of the move at which contact happens.
            this.currentIndex = Level.divideFixedInt(distance, closing);
            this.maxSteps = dirX;
            return true;
         }
      }

      return false;
   }

   // Swept box test in 16.16 fixed point; stores the entry time and the hit side.
   private boolean overlapsBox(Mover body, int fromX, int fromY, int toX, int toY, int halfWidth, int halfHeight) {
      int bodyX = body.prevX;
      int bodyY = body.prevY;
      // Working with motion relative to the box means a moving target can be treated as fixed.
      int moveX = body.posX - body.prevX - (toX - fromX);
      int moveY = body.posY - body.prevY - (toY - fromY);
      // The box is grown by the body's half sizes so the body can be tested as a point.
      int minX = fromX - halfWidth - body.startX;
      int minY = fromY - halfHeight - body.startY;
      long near = 0L;
      int maxX = fromX + halfWidth + body.startX;
      long entry = 0L;
      int maxY = fromY + halfHeight + body.startY;
      int sideY = 0;
      int sideX = 0;
      long exit = 65536L;
      // Each axis with motion of at least 25 gives entry and exit times, where 65536 stands for
      // the whole move; a gap of 100 against a move of 400 enters at 16384.
      if (Math.abs(moveX) >= 25) {
         long first = Level.divideFixed((long)(minX - bodyX), (long)moveX);
         long far = Level.divideFixed((long)(maxX - bodyX), (long)moveX);
         if (first <= far) {
            near = first;
            sideX = -1;
         } else {
            sideX = 1;
            near = far;
            far = first;
         }

         // No hit when the x interval lies wholly before or after the move.
         if (0L > far || near > 65536L) {
            return false;
         }

         // A negative entry means the body already overlapped on x at the start, so there is no x
         // side.
         if (near < 0L) {
            sideX = 0;
         }

         entry = Math.max(0L, near);
         exit = Math.min(65536L, far);
      } else if (bodyX <= minX || bodyX >= maxX) {
         return false;
      }

      if (Math.abs(moveY) >= 25) {
         near = Level.divideFixed((long)(minY - bodyY), (long)moveY);
         long second = Level.divideFixed((long)(maxY - bodyY), (long)moveY);
         long far;
         if (near > second) {
            sideY = 1;
            far = near;
            near = second;
         } else {
            sideY = -1;
            far = second;
         }

         if (entry > far || near > exit) {
            return false;
         }

         if (near < 0L) {
            sideY = 0;
         }
      } else if (bodyY <= minY || bodyY >= maxY) {
         return false;
      }

      // When both axes have a side, the x side is kept only if x was entered last; otherwise the y
      // face was hit and the stored side becomes 0.
      if (sideX != 0 && sideY != 0 && entry <= near && entry < near) {
         sideX = 0;
      }

      if (entry <= near) {
         entry = near;
      }

      // Only the x side is stored; sideY affects only whether the x side is kept.
      this.currentIndex = (int)entry;
      this.maxSteps = sideX;
      return true;
   }

   /**
    * Runs the swept test against the button, then accepts the hit only if the body's top is at or
    * above the button's bottom minus the body's horizontal overlap. The overlap is measured from
    * the left edges for a highlighted button and from the right edges otherwise, which gives a
    * 45-degree cut.
    */
   public boolean collidesWith(Mover body, SphereButton button, int mode) {
      if (this.moveTo(body, button, 0)) {
         if (button.highlighted) {
            int left = button.posX - button.startX;
            int overlap = body.posX - body.startX - left;
            if (button.posY + button.startY - overlap >= body.posY - body.startY) {
               this.state = 4;
               this.maxSteps = -1;
               return true;
            }
         } else {
            int overlap = button.posX + button.startX - (body.posX + body.startX);
            if (button.posY + button.startY - overlap >= body.posY - body.startY) {
               this.state = 4;
               this.maxSteps = 1;
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Fits the screen to the background. A wider screen centres it with a margin of half the
    * excess, for example 20 for 360 against 320. A narrower one allows scrolling up to the
    * difference and starts centred, so 240 against 320 gives a range of 80 and starts at 40.
    */
   public final void resetFrom(Game game) {
      int limit = game.getBackgroundWidth();
      if (game.screenWidth > limit) {
         this.speed = game.screenWidth - limit >> 1;
         this.offset = 0;
         this.state = limit;
         this.depth = 0;
      } else {
         this.speed = 0;
         this.state = game.screenWidth;
         this.depth = limit - this.state;
         this.offset = this.depth >> 1;
      }

   }

   /**
    * True once phase 1 is reached and no tile is still playing its creation animation.
    */
   public boolean isFinished() {
      boolean settled = true;

      for(int tile = 0; tile < this.tiles.length; ++tile) {
         if (this.tiles[tile].status == 3) {
            settled = false;
         }
      }

      return this.speed == 1 && settled;
   }

   /**
    * Checks only the first two switches, comparing against the values stored by setBranchPos.
    */
   public boolean hasBranch(int value) {
      for(int branch = 0; branch < 2; ++branch) {
         if (value == this.branches[branch].speed) {
            return true;
         }
      }

      return false;
   }

   /**
    * Maps an entity index to its position in tiles, or -1 when none matches.
    */
   public int indexOfTile(int index) {
      for(byte tile = 0; tile < this.tiles.length; ++tile) {
         if (this.tiles[tile].index == index) {
            return tile;
         }
      }

      return -1;
   }

   /**
    * Converts a zero-based level number to a one-based group. The sizes are subtracted in turn, so
    * sizes 10, 10, 10 and number 14 give 15, then 5, then group 2. Numbers 30 and above return one
    * past the group count, and numbers beyond the total return -1.
    */
   public int findLevel(int number) {
      int remaining = number + 1;
      if (remaining > 30) {
         return this.levelLengths.length + 1;
      } else {
         int index = 0;

         while(true) {
            if (index >= this.levelLengths.length) {
               return -1;
            }

            if (this.levelLengths[index] >= remaining) {
               break;
            }

            remaining -= this.levelLengths[index];
            ++index;
         }

         return index + 1;
      }
   }

   /**
    * Draws levelLengths as a pixel buffer, so loadImage must have filled it.
    */
   public void drawLevelName(Graphics g, int x, int y) {
      this.tileMap.drawRgb(g, this.levelLengths, x, y);
   }

   private LevelActor(boolean first, boolean second, boolean third) {
   }

   public LevelActor() {
   }

   public LevelActor(boolean first) {
   }

   public LevelActor(boolean first, boolean second, boolean third, boolean fourth) {
   }

   public LevelActor(boolean first, boolean second) {
   }

   public LevelActor(Game game, boolean first, boolean second, boolean third, boolean fourth) {
      this.tileGroups = null;
      this.reversed = true;
      this.handler = game;
   }

   public LevelActor(Game game, boolean first, boolean second) {
      this.handler = game;
   }

   public LevelActor(Game game, boolean first, boolean second, boolean third, boolean fourth, boolean fifth) {
      this.handler = game;
   }

   public LevelActor(Game game, boolean first) {
      this.handler = game;
   }

   public LevelActor(Game game) {
      this.handler = game;
   }

   /**
    * Creates an animation instance drawing from root, with no animation selected and the first
    * advance due at once.
    */
   public LevelActor(LevelActor root) {
      this.rootSprite = root;
      this.currentIndex = -1;
      this.state = -1;
      this.startIndex = -1;
      this.offset = -1;
      this.nextTime = -1;
   }

   /**
    * Restarts the current animation before its first frame and reloads its delay.
    */
   public void reset() {
      BitmapFont info = this.currentLevelInfo();
      if (info != null) {
         this.speed = info.capacity;
      }

      this.state = -1;
      this.offset = -1;
      this.nextTime = -1;
   }

   /**
    * Sets up a path switch: position (x, depth), visibility, two node ids with the root tile shown
    * for each, and startIndex as the switch type that tryBranch (2) and tryOtherBranch (1) check.
    * The switch starts at position 0.
    */
   public void initBranch(int x, int y, boolean visible, int unused, int start, int firstStep, int secondStep, int stateValue, int firstId, int secondId) {
      this.reversed = visible;
      this.posX = x;
      this.depth = y;
      this.currentIndex = 0;
      this.stepValues[0] = firstStep;
      this.stepValues[1] = secondStep;
      this.startIndex = start;
      this.state = stateValue;
      this.tileIds[0] = firstId;
      this.tileIds[1] = secondId;
      this.speed = -1;
   }

   /**
    * Sweeps body against target's motion from its previous to its current position, using target's
    * half sizes.
    */
   public boolean moveTo(Mover body, Mover target, int stateValue) {
      this.lastBody = body;
      this.targetBody = target;
      this.state = stateValue;
      return this.overlapsBox(body, target.prevX, target.prevY, target.posX, target.posY, target.startX, target.startY);
   }

   public boolean moveToWithSize(Mover body, Mover target, int halfWidth, int halfHeight, int stateValue) {
      this.lastBody = body;
      this.targetBody = target;
      this.state = stateValue;
      return this.overlapsBox(body, target.prevX, target.prevY, target.posX, target.posY, halfWidth, halfHeight);
   }

   public boolean loadFrom(String imagePath, String dataPath) {
      this.tileMap = new BitmapFont(imagePath);
      return this.readSpriteData(dataPath);
   }

   /**
    * Reads the whole image into levelLengths and adds alphaTable[alphaLevel] to every pixel whose
    * top (alpha) byte is non-zero, leaving fully transparent pixels alone; alphaLevel must be 0 to
    * 9.
    */
   public void loadImage(String path, int alphaLevel) {
      this.tileCount = 1;
      this.tileMap = new BitmapFont(path);
      this.levelLengths = new int[this.tileMap.getImageWidth() * this.tileMap.getImageHeight()];
      this.tileMap.readRgb(this.levelLengths, 0, this.tileMap.getImageWidth(), 0, 0, this.tileMap.getImageWidth(), this.tileMap.getImageHeight());
      int length = this.levelLengths.length;

      for(int pixel = 0; pixel < length; ++pixel) {
         if ((this.levelLengths[pixel] & -16777216) != 0) {
            this.levelLengths[pixel] += alphaTable[alphaLevel];
         }
      }

   }

   /**
    * Creates a target tile for every cell of value 3 and places it on its path node at
    * PathConfig.startOffset plus half a tile, so cells are counted first to size the array.
    */
   public void buildTiles(byte[] cells) {
      int count = 0;

      for(int cell = 0; cell < cells.length; ++cell) {
         if (cells[cell] == 3) {
            ++count;
         }
      }

      this.tiles = new MenuEntity[count];
      int tile = 0;
      // Half the root tile size in 16.16 fixed point.
      int halfWidth = this.getRootWidth() << 16 >> 1;
      int halfHeight = this.getRootHeight() << 16 >> 1;

      for(int cell = 0; cell < cells.length; ++cell) {
         if (cells[cell] == 3) {
            this.tiles[tile] = new MenuEntity(this, cell);
            this.handler.entityList.setPathPosition(PathConfig.startOffset + halfWidth, this.tiles[tile].index);
            this.tiles[tile].setPosition(this.handler.entityList.pathX, this.handler.entityList.pathY, halfWidth, halfHeight);
            ++tile;
         }
      }

   }

   /**
    * For a type-2 switch numbered from 1, checks whether node matches its current id (forward) or
    * next id (backward). It returns 0 when no switch applies, -1 when the move is refused, and 1
    * after flipping the switch.
    */
   public int tryBranch(int node, int branch, boolean backwards, boolean checkAhead, boolean blocked) {
      --branch;
      if (branch >= 0 && branch < this.branches.length && this.branches[branch].startIndex == 2 && (node == this.branches[branch].getCurrentId() && !backwards || backwards && node == this.branches[branch].getNextId())) {
         boolean free;
         if (checkAhead) {
            free = this.handler.isLocalTarget(this.handler.entityList.nextNode(node, 0, false, false));
         } else {
            free = false;
         }

         // Going forward needs checkAhead and a local target on the following node; the blocked
         // flag refuses in both directions.
         if (!free && !backwards || blocked) {
            return -1;
         }

         this.branches[branch].advanceBranch();
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Same as tryBranch for type-1 switches, matching the next id forward and the current id
    * backward. Only a backward move is refused, when the previous node is not a local target.
    */
   public int tryOtherBranch(int node, int branch, boolean backwards) {
      --branch;
      if (branch >= 0 && branch < this.branches.length && this.branches[branch].startIndex == 1 && (node == this.branches[branch].getNextId() && !backwards || backwards && node == this.branches[branch].getCurrentId())) {
         if (!this.handler.isLocalTarget(this.handler.entityList.prevNode(node, 0)) && backwards) {
            return -1;
         } else {
            this.branches[branch].advanceBranch();
            return 1;
         }
      } else {
         return 0;
      }
   }

   /**
    * Sheets with reversed unset ignore tile offsets. Mirroring flips the tile about the anchor, so
    * offset 4 and width 10 at x 100 give 104 normally and 86 mirrored.
    */
   private int offsetOf(int x, int tile, boolean mirrored) {
      if (!this.reversed) {
         return x;
      } else {
         return !mirrored ? x + this.tileXs[tile] : x - this.tileXs[tile] - this.tileWidths[tile];
      }
   }

   /**
    * Converts frames per second to a delay in ms, for example 12 gives 83; zero or less gives 0,
    * which stops timed advance.
    */
   public void setFps(int fps) {
      int delay = fps >= 1 ? 1000 / fps : 0;
      this.speed = delay;
   }

   /**
    * Scrolls by amount within 0..depth, clamping at either end and returning false when clamped;
    * from offset 70 with range 80, +20 stops at 80.
    */
   public final boolean moveSteps(int amount) {
      int target = this.offset + amount;
      if (target >= 0) {
         if (this.depth >= target) {
            this.offset = target;
            return true;
         } else {
            this.offset = this.depth;
            return false;
         }
      } else {
         this.offset = 0;
         return false;
      }
   }

   public int currentFrame() {
      // A sprite not yet advanced shows frame 0; the result is a tile index in rootSprite.
      int frame = this.state < 0 ? 0 : this.state;
      return this.currentLevelInfo().flags[frame];
   }

   public void toggleReverse() {
      this.reversed = !this.reversed;
   }

   /**
    * State 2 switches every star to the vanish animation; updateState then waits for it to end.
    */
   public void setState(int stateValue) {
      this.state = stateValue;
      if (stateValue == 2) {
         for(int star = 0; star < 5; ++star) {
            this.sprites[star].selectByName(starNames[starNames.length - 1]);
         }
      }

   }

   /**
    * Advances the star animations while the chain is active, and ends the vanish by clearing the
    * path from startIndex to ball 0's node once sprite 0 finishes.
    */
   public void updateState() {
      if (this.state != 0) {
         for(int star = 0; star < 5; ++star) {
            this.sprites[star].advance(false);
         }

         if (this.state == 2 && this.sprites[0].isAtEnd()) {
            this.state = 0;
            this.handler.entityList.clearPath(this.startIndex, this.tileIds[0]);
         }
      }

   }

   /**
    * Loads the switch sheet with offsets enabled and creates two switches, each with two-slot id
    * and tile arrays.
    */
   public void loadBranches() {
      this.rootSprite = new LevelActor(this.handler, false, false, false, false);
      this.rootSprite.loadFrom("/branch.png", "/branch.dat");
      this.branches = new LevelActor[2];

      for(int branch = 0; branch < 2; ++branch) {
         this.branches[branch] = new LevelActor(false, false, false, false);
         this.branches[branch].tileIds = new int[2];
         this.branches[branch].stepValues = new int[2];
      }

   }

   /**
    * Loads the star sheet and five animation instances. The 30 bodies and per-ball arrays are
    * created only on the first call, so later calls keep existing ball state.
    */
   public void loadStars() {
      this.rootSprite = new LevelActor(this.handler, false, false, false);
      this.rootSprite.loadLevel("/stars.png", "/stars.dat", "/stars.ani");
      this.sprites = new LevelActor[5];

      for(int star = 0; star < this.sprites.length; ++star) {
         this.sprites[star] = new LevelActor(this.rootSprite);
      }

      if (this.bodies == null) {
         this.bodies = new Mover[30];

         for(int ball = 0; ball < this.bodies.length; ++ball) {
            this.bodies[ball] = new Mover();
         }

         this.tileIds = new int[30];
         this.stepValues = new int[30];
         this.levelLengths = new int[30];
      }

   }

   /**
    * Resets the tile manager to phase 0 with one animation per tile and a target count; buildTiles
    * must have run first.
    */
   public void initTiles(int target) {
      this.reversed = false;
      this.currentIndex = -1;
      this.sprites = new LevelActor[this.tiles.length];
      this.maxSteps = target;
      this.tileCount = 0;

      for(int tile = 0; tile < this.tiles.length; ++tile) {
         this.sprites[tile] = new LevelActor(this.rootSprite);
      }

      this.speed = 0;
   }

   public void hitTiles() {
      for(int tile = 0; tile < this.tiles.length; ++tile) {
         if (this.tiles[tile].isBusy()) {
            this.onTileHit(this.tiles[tile]);
         }
      }

   }

   /**
    * False when no tile has that entity index.
    */
   public boolean isTileDone(int index) {
      int tile = this.indexOfTile(index);
      return tile >= 0 ? this.tiles[tile].isBusy() : false;
   }

   public boolean hasWidth() {
      return this.startIndex > 0;
   }

   public boolean isAtEnd() {
      return this.remainingSteps() == 0;
   }

   public boolean isModeTwo() {
      return this.maxSteps == 1;
   }

   public boolean isSingleMode() {
      return this.maxSteps == 2;
   }

   /**
    * Bit 0 reads bit 5 of depth, so depth 32 gives true for bit 0; valid bits are 0 to 5.
    */
   public boolean hasFlag(int bit) {
      return (this.depth >> bitIndexes[bit] & 1) == 1;
   }

   public BitmapFont getLevelInfo(int index) {
      return this.levelInfos != null && index >= 0 ? this.levelInfos[index] : null;
   }

   private BitmapFont currentLevelInfo() {
      return this.currentIndex >= 0 ? this.rootSprite.getLevelInfo(this.currentIndex) : null;
   }

   /**
    * Frames left after the current one: 4 frames at state 1 leave 2, and state -1 leaves all 4.
    */
   public int remainingSteps() {
      return this.currentIndex >= 0 ? this.rootSprite.getLevelInfo(this.currentIndex).flags.length - this.state - 1 : 0;
   }

   public void setIndex(int index) {
      if (this.currentIndex != -1) {
         int length = this.rootSprite.getLevelInfo(this.currentIndex).flags.length;
         if (index < 0) {
            index = 0;
         }

         if (index > length) {
            index = length;
         }

         this.state = index;
      }

   }

   /**
    * An animation drawn before it is advanced starts at frame 0; a negative frame tile draws
    * nothing.
    */
   public void drawCurrent(Graphics g, int x, int y) {
      if (this.currentIndex >= 0) {
         if (this.state < 0) {
            this.state = 0;
         }

         int frame = this.currentFrame();
         if (frame >= 0) {
            this.rootSprite.drawTileAt(g, frame, x, y, false);
         }
      }

   }

   /**
    * Spawns tiles until the target count is reached, then moves to phase 1.
    */
   public void fillTiles() {
      while(this.tileCount < this.maxSteps) {
         this.spawnTiles(1);
      }

      this.speed = 1;
   }

   /**
    * Starts the vanish animation; the burst effect at ball 0 plays only in travel mode 1.
    */
   private void finishLevel() {
      this.setState(2);
      if (this.speed == 1) {
         this.handler.soundManager.spawnBurst(this.bodies[0].posX, this.bodies[0].posY, true);
      }

   }

   private void drawTileFrames(Graphics g, int tile, int x, int y, int width, int height, boolean mirrored) {
      if (tile >= 0) {
         this.tileMap.drawRegion(g, this.originX[tile], this.originY[tile], width, height, x, y);
      }

   }

   private void setTileState(int tile, int status) {
      this.tiles[tile].status = status;
      if (status == 2) {
         this.sprites[tile].selectByName("hit");
      }

   }

   /**
    * Switch numbers start at 1 here, unlike the branches array.
    */
   public void setBranchPos(int branch, int value) {
      this.branches[branch - 1].speed = value;
   }

   public int getBranchPos(int branch) {
      return this.branches[branch - 1].speed;
   }

   /**
    * Centre of the horizontal span starting at posX with width maxSteps.
    */
   public final int getCenterX() {
      return this.posX + (this.maxSteps >> 1);
   }

   /**
    * Vertical centre of the visible area after the margin and scroll offset.
    */
   public final int getCenterY() {
      return this.speed + this.offset + (this.state >> 1);
   }

   /**
    * A switch's other position, for example 1 while currentIndex is 0.
    */
   public int getNextId() {
      return this.tileIds[(this.currentIndex + 1) % 2];
   }

   public int getCurrentId() {
      return this.tileIds[this.currentIndex];
   }

   public final int getTotal() {
      return this.tileCount + this.maxSteps;
   }

   /**
    * Toggles the switch between positions 0 and 1.
    */
   public void advanceBranch() {
      ++this.currentIndex;
      this.currentIndex %= 2;
   }

   public void onTileHit(MenuEntity tile) {
      this.setTileState(this.indexOfTile(tile.index), 2);
   }

   /**
    * Moves every timer's base forward by duration so the gap is not counted. A timer frozen before
    * pauseTime keeps its freeze shifted by duration; one frozen later is moved to pauseTime +
    * duration.
    */
   public static void addTimes(long pauseTime, long duration) {
      if (timeTotals != null) {
         for(int timer = 0; timer < timeTotals.length; ++timer) {
            timeTotals[timer] += duration;
            if (timeStarts[timer] != 0L) {
               timeStarts[timer] = pauseTime >= timeStarts[timer] ? timeStarts[timer] + duration : pauseTime + duration;
            }
         }
      }

   }

   /**
    * Ends a freeze: the base moves forward by the frozen time, so elapsed resumes from its frozen
    * value; base 1000, frozen at 5000 and released at 7000 gives base 3000 and elapsed 4000.
    */
   public static void pauseTimer(int timer) {
      if (timeStarts != null && timeStarts[timer] != 0L) {
         long paused = now() - timeStarts[timer];
         timeTotals[timer] += paused;
         timeStarts[timer] = 0L;
      }

   }

   /**
    * Freezes the timer at the current time, so elapsed stops growing until pauseTimer.
    */
   public static void resumeTimer(int timer) {
      if (timeStarts != null && timeStarts[timer] == 0L) {
         timeStarts[timer] = now();
      }

   }

   /**
    * While frozen, elapsed is measured up to the freeze moment instead of now.
    */
   public static long elapsed(int timer) {
      return timeStarts[timer] != 0L ? timeStarts[timer] - timeTotals[timer] : now() - timeTotals[timer];
   }

   /**
    * A fixedTime other than -1 in the view replaces the system clock.
    */
   private static long now() {
      long fixed = DemoApp.getView().fixedTime;
      return fixed == -1L ? System.currentTimeMillis() : fixed;
   }

   /**
    * Restarts the timer from now in the running state; initTimers must have been called.
    */
   public static void resetTimer(int timer) {
      timeTotals[timer] = now();
      timeStarts[timer] = 0L;
   }

   /**
    * Creates count timers, all with base 0 and running.
    */
   public static void initTimers(int count) {
      timeTotals = new long[count];
      timeStarts = new long[count];
   }

   public static boolean probe(String text) {
      text.length();
      return false;
   }

   public boolean isBlocked(int tile) {
      return false;
   }

   /**
    * Unlike offsetOf, the y offset is applied whatever reversed is.
    */
   private int offsetPos(int y, int tile) {
      return y + this.tileYs[tile];
   }

   /**
    * Delegates to the sheet constructor, so sheets made this way apply tile offsets.
    */
   public LevelActor(Game game, boolean first, boolean second, boolean third) {
      this(game, false, false, false, false);
   }

   public void resetIndex() {
      this.state = 0;
   }

   public void loadPole() {
      this.rootSprite = new LevelActor(this.handler, false, false, false);
      this.rootSprite.loadLevel("/pole.png", "/pole.dat", "/pole.ani");
   }
}
