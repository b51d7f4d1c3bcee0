package game2;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas whose run method drives the frame loop on its own thread until running is cleared. It
 * then destroys the application if an instance exists.
 */
public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener
  {
    /**
     * Read by the loop under the enemyKinds monitor. 1 pauses with a wait and moves to 2; 3
     * finishes without waiting and returns to 0.
     */
    private volatile int loadState;
    public volatile boolean running;
    public static final int[] ROW_SPAN_A = {14, 5};
    public static final int[] COL_SPAN_B = {16, 8};
    public static int[] layoutValues;
    public static int layoutIndex;
    private boolean actionLocked;
    private long lastMillis_b;
    private Object lock;
    private byte[] enemyKinds;
    private byte[] flags;
    private char[][] messageLines;
    private int[][] labelPos;
    private int[] keyStates;
    private boolean dirty;
    private boolean inputLocked;
    private int[] scoreBonuses;
    private int[] contentY;
    private char[][] hintLines2;
    private byte[] flags2;
    private int selectionIndex;
    private Vector commandQueue;
    private int activeMask2;
    private boolean alternateMode;
    private int[] cursorSprite2;
    private LevelActor arrowsSprite;
    private LevelActor cursorLayer;
    private LevelActor[] enemies;
    private int numTargets;
    private int activeMask;
    private String[] passwordCodes;
    private String[] cheatCodes;
    private int highlightedIndex;
    private int frameCount;
    public BitmapFont font;
    public LevelActor selectedActor;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int anchorX;
    public int anchorY;
    public int lineSpacing;
    public char[] headerText;
    public char[] idleCommandText;
    public char[] footerText;
    public LevelActor backgroundSprite;
    public LevelActor focusItem;
    public SpawnManager soundManager;
    public LevelActor camera;
    public NetPanel achievements;
    public BlockerSprite[] effects;
    public ScorpionWeapon effects2;
    public LevelActor[] ballSprites;
    public int startDirection;
    public int cursorX;
    public int startLane;
    public int bestTime;
    public int timeLimit;
    public int scoreOffset;
    public boolean bonusAwarded;
    public boolean allUnlocked;
    public LevelActor hudPanel;
    public boolean trialMode;
    public CombatAgent bulletManager;
    public BitmapFont cursorActor;
    public LevelActor cursorSprite;
    public FireballAimer dialog;
    public Level entityList;
    public char[] commandBuffer;
    public char[] commandText;
    public long startMillis;
    public char[] bannerText;
    public int gameMode;
    public int activityIndex;

    /**
     * One frame of game update. time is added to each slot counter.
     */
    private void setPending(int time)
      {
        try
          {
            // Each of the 40 slots with a non-negative counter ages by time and its label moves up
            // 2 units. At 800 the slot becomes -1 (inactive).
            for (int ii = 0; ii < 40; ii++)
              if (keyStates[ii] >= 0)
                {
                  if (keyStates[ii] < 800)
                    {
                      keyStates[ii] += time;
                      labelPos[ii][1] = labelPos[ii][1] - 2;
                    }
                  else
                      keyStates[ii] = -1;
                }
            if (messageLines != null && LevelActor.elapsed(7) > 3500)
                messageLines = null;
            if (canStartDemo() && hasPendingActions())
              {
                // Each of the four slots accumulates time. At 7000 its bit in activeMask2 is
                // cleared.
                for (int ii = 0; ii < 4; ii++)
                  if (isFlagB(ii))
                    {
                      cursorSprite2[ii] += time;
                      if (cursorSprite2[ii] >= 7000)
                          activeMask2 &= ~(1 << ii);
                    }
                // Pending 2 is marked once slot 0 has run for 6000.
                if (!isFlagA(2) && cursorSprite2[0] >= 6000)
                    markPending(2);
              }
            long clockTime;
            if (hasAnimations())
              {
                clockTime = LevelActor.elapsed(11);
                // The toggle is asymmetric: 400 ms in alternate mode and 700 ms otherwise, a
                // period of 1100 ms.
                if ( alternateMode ? clockTime >= 400 : clockTime >= 700)
                  {alternateMode = !alternateMode; LevelActor.resetTimer(11);}
                for (int ii = 0; ii < 8; ii++)
                  if (isFlagC(ii))
                    {
                      // These eight slots are cleared once their counter reaches 4000.
                      contentY[ii] += time;
                      if (contentY[ii] >= 4000)
                        clearPending(ii);
                    }
              }
            dialog.tick();
            soundManager.updateEntries();
            achievements.update();
            cursorLayer.advance(false);
            // With shakeCount at most 5, timer 6 breaks blocks every 3000 ms. On frames where
            // timer 6 has not expired, the else branch still checks timer 5 against 6000 ms. Above
            // 10, no timed breaks happen.
            if (BlockerSprite.shakeCount <= 5 && LevelActor.elapsed(6) > 3000)
              {
                LevelActor.resetTimer(6);
                for (int ii = 0; ii < effects.length; ii++)
                    effects[ii].breakBlock();
              }
            else
              if (BlockerSprite.shakeCount <= 10 && LevelActor.elapsed(5) > 6000)
                {
                  LevelActor.resetTimer(5);
                  for (int ii = 0; ii < effects.length; ii++)
                      effects[ii].breakBlock();
                }
            for (int ii = 0; ii < effects.length; ii++)
                effects[ii].tick();
            effects2.tick();
            // the frame is split into 16.16 fixed-point sub-steps, each ending at the earliest hit
            int remaining = 65536;
            int dt = 65536;
            try
              {
                // The loop runs until less than 4096 (one sixteenth of the frame) is left. Any
                // smaller remainder is not simulated this frame.
                for (; dt > 4095; dt = remaining)
                  {
                    dialog.step(dt);
                    bulletManager.setEntityValue(dt);
                    entityList.setEntityValue(dt);
                    soundManager.setEntityValue(dt);
                    for (int ii = 0; ii < effects.length; ii++)
                        effects[ii].step(dt);
                    effects2.step(dt);
                    // Targets are gathered fresh in each pass. countTargets and countHits each
                    // append to enemies, starting at the count they are given.
                    numTargets = 0;
                    ChainSprite[] chs = entityList.snapshotBalls();
                    for (int ii = 0; ii < effects.length; ii++)
                        effects[ii].checkHits(chs, entityList.liveCount);
                    effects2.checkCollisions(chs, entityList.liveCount);
                    // In mode 6, or while the bullet manager is pathing, it contributes no targets
                    // and only the sound manager's hits count.
                    if (gameMode != 6 && !bulletManager.pathing)
                        numTargets = bulletManager.countTargets(enemies, numTargets);
                    int earliest = Integer.MAX_VALUE;
                    numTargets = soundManager.countHits(enemies, numTargets);
                    for (int ii = 0; ii < numTargets; ii++)
                        if (enemies[ii].currentIndex < earliest)
                            earliest = enemies[ii].currentIndex;
                    // No hits means the whole of dt was simulated, so nothing more is needed this
                    // frame.
                    if (numTargets <= 0)
                        break;
                    bulletManager.advanceTo(earliest);
                    soundManager.advanceTo(earliest);
                    for (int i = 0; i < numTargets; i++)
                      {
                        LevelActor t = enemies[i];
                        // Every target that ties for the earliest hit is resolved in this pass.
                        // Later ones are found again in the next pass.
                        if (t.currentIndex == earliest)
                          {
                            t.lastBody.applyTo(t);
                            // States 4 and 16 also take the target body after the last body.
                            switch (t.state)
                              {
                                case 4:
                                case 16:
                                    t.targetBody.applyTo(t);
                                    break;
                                default:
                                    break;
                              }
                          }
                      }
                    // A hit at the very start of the step (earliest 0) would leave remaining
                    // unchanged and repeat the same pass forever, so the loop stops here instead.
                    if (earliest <= 0)
                        break;
                    // Only the part of the step after the earliest hit is carried into the next
                    // pass. If multiplyFixed is a 16.16 product, a hit halfway (earliest 32768)
                    // turns remaining 65536 into 32768.
                    remaining = Level.multiplyFixed(remaining, 65536 - earliest);
                  }
                // settleBalls is repeated until it reports no further change.
                while (entityList.settleBalls())
                    ;
                if (focusItem.cachedLevel.isModeTwo())
                  {
                    for (int i = 0; i < entityList.ballTotal; i++)
                        entityList.resolveBall(entityList.balls[i].rightLink);
                  }
              }
            catch (Throwable ex) {}
            bulletManager.update();
            cursorActor.resetMovers();
            dialog.computeTargets();
            entityList.update();
            soundManager.checkExit();
            achievements.checkExit();
            final int mode = gameMode;
            if (mode != 6)
              {
                if (focusItem.cachedLevel.isModeTwo())
                    cursorSprite.tick();
                dialog.updateAim();
                if (focusItem.cachedLevel.isSingleMode() && mode == 2)
                  {
                    clockTime = LevelActor.elapsed(3);
                    // When the time limit is reached, blinking stops, pending 1 is cleared and the
                    // mode switches to 6. The return skips the rest of the frame.
                    if (clockTime >= timeLimit)
                      { dirty = false; clearPending(1); flushSound(6); return;}
                    // blink during the last ten seconds
                    if (timeLimit - clockTime <= 10000)
                        dirty = clockTime % 1000 > 500;
                  }
                // Once no entries remain while playing, a frozen list is resumed before
                // handleBack(true).
                if (entityList.entryCount == 0 && isPlayingState())
                  {
                    if (entityList.frozen) entityList.resume();
                    handleBack(true);
                  }
                byte msgType = 4;
                int sY = camera.state;
                // Indicators 4 and 5 store their group in scoreBonuses[0] and scoreBonuses[1] as
                // index + 1, with 0 meaning none. Each is dropped when its group is no longer
                // filled or its step count passes the limit.
                if (isFlagC(msgType) || isFlagC(msgType+1))
                  for (int ii = 0; ii < entityList.groupLeaders.length; ii++)
                    {
                      int cb = arrowsSprite.countSteps(getPlayHeight(), arrowsSprite.tileCount - entityList.countEnds() + ii, false);
                      if (scoreBonuses[0] == ii + 1)
                        {
                          if (!entityList.isGroupFilled(ii + 1) || 0 <= cb)
                          {
                            clearPending(msgType);
                            scoreBonuses[0] = 0;
                          }
                        }
                      else
                        if (scoreBonuses[1] == ii + 1)
                          {
                            if (!entityList.isGroupFilled(ii + 1) || cb <= sY)
                            {
                              clearPending(msgType + 1);
                              scoreBonuses[1] = 0;
                            }
                          }
                    }
                int counter = 0;
                while (counter < entityList.groupLeaders.length)
                  {
                    if (entityList.groupLeaders[counter] != -1)
                      {
                        setMuted(1, true);
                        int sY2 = arrowsSprite.countSteps(getPlayHeight(), arrowsSprite.tileCount - entityList.countEnds() + counter, false);
                        int dY2 = arrowsSprite.stepsTo(playerHeight(), arrowsSprite.tileCount - entityList.countEnds() + counter);
                        // The indicator row is kept at least camera.tileCount + 3.
                        dY2 = Math.max(camera.tileCount + 3, dY2 - (hudPanel.getHeightOf(23) >> 1) - hudPanel.tileYs[10]);
                        // A negative step count raises indicator 4. A count beyond camera.state
                        // raises indicator 5.
                        if (sY2 >= 0)
                          {
                            if (sY < sY2)
                            {
                              markFlagC(5);
                              drawLevelRow(5, camera.state - hudPanel.getWidthOf(24) - hudPanel.tileXs[9], dY2);
                              scoreBonuses[1] = counter + 1;
                            }
                          }
                        else
                          {
                            markFlagC(4);
                            drawLevelRow(4, camera.speed, dY2);
                            scoreBonuses[0] = counter + 1;
                          }
                      }
                    counter++;
                  }
              }
            return;
          }
        catch (Throwable ignored)
          {
            // Any throwable skips the rest of this frame's update.
            return;
          }
      }

    public final void run()
      {
        int frameCountInternal = 0;
        clear();
        lastMillis_b = System.currentTimeMillis();
        long lastMS = System.currentTimeMillis();
        while (running)
          {
            // -1 means no pending command. Index 0 toggles the frame-rate line. Index 2 toggles
            // both memory lines together. Any other index is a string code in commandQueue.
            if (highlightedIndex != -1)
              {
                if (highlightedIndex == 0)
                    this.hintLines2[0] = this.hintLines2[0] == null ? "N/A".toCharArray() : null;
                else
                  if (highlightedIndex == 2)
                    {
                      final char[] text = this.hintLines2[2] != null ? null : "N/A".toCharArray();
                      this.hintLines2[1] = text;
                      this.hintLines2[2] = text;
                    }
                  else
                    {
                      final String messageText = (String) commandQueue.elementAt(highlightedIndex);
                      final int pageIndex = currentScreenId();
                      // These three codes act on any screen. Others depend on the current screen
                      // and activity.
                      if (messageText.equals("#3000"))
                        {
                          bannerText = null;
                          isOnRow(-1);
                        }
                      else
                        if (messageText.equals("#6736"))
                          {
                            trialMode = false;
                            refreshMenu();
                            for (int i = 1; i < soundManager.levels.length; i++)
                                soundManager.copyAndFlip(i, 2);
                            allUnlocked = true;
                            isOnRow(-1);
                            if (pageIndex == 6 && activityIndex == 6)
                                setGameState(6);
                          }
                        else
                          if (messageText.equals("#3939"))
                            {
                              for (int i = 0; i < 13; i++)
                                {
                                  setUnlocked(i, 1, true);
                                  setUnlocked(i, 2, true);
                                }
                              isOnRow(-1);
                              if (pageIndex == 6 && activityIndex == 8)
                                  setGameState(8);
                            }
                          else
                            switch (pageIndex)
                              {
                                case 6:
                                  if (activityIndex == 21)
                                    {
                                      for (int passCodeIndex = 0; passCodeIndex < passwordCodes.length; passCodeIndex++)
                                        if (messageText.equals(passwordCodes[passCodeIndex]))
                                          {
                                            // The matched code must have a decimal suffix after
                                            // its first five characters. The tens give the level
                                            // and the last digit minus one the second argument, so
                                            // suffix 23 gives copyAndFlip(2, 2).
                                            passCodeIndex = Integer.parseInt(messageText.substring("#1177".length()));
                                            soundManager.copyAndFlip(passCodeIndex / 10, passCodeIndex % 10 - 1);
                                            break;
                                          }
                                    }
                                  else
                                    if (activityIndex == 6)
                                      {
                                        if (messageText.equals("#749761"))
                                          {
                                            int nextState;
                                            // Below 3 on counter A of slot 1, all items are
                                            // unlocked and state 33 follows. Otherwise state 32
                                            // follows.
                                            if (soundManager.getCounterA(1) < 3)
                                              {
                                                soundManager.setData(0, true);
                                                for (int j = 0; j < cheatCodes.length; j++)
                                                  {
                                                    soundManager.copyAndFlip(j + 1, 3);
                                                    soundManager.setData (j + 1, true);
                                                  }
                                                nextState = 33;
                                                isOnRow(-1);
                                              }
                                            else
                                              nextState = 32;
                                            setGameState(nextState);
                                          }
                                        else
                                          {
                                            for (int cheatCodeIndex = 0; cheatCodeIndex < cheatCodes.length; cheatCodeIndex++)
                                              {
                                                if (messageText.equals(cheatCodes[cheatCodeIndex]))
                                                  {
                                                    // Items start at 1, matching the j + 1 numbering
                                                    // above.
                                                    final int item = cheatCodeIndex + 1;
                                                    int nextState;
                                                    if (soundManager.getCounterA(item) < 2)
                                                      {
                                                        soundManager.copyAndFlip(item, 2);
                                                        soundManager.setData (item, true);
                                                        soundManager.count = item;
                                                        isOnRow(-1);
                                                        nextState = 31;
                                                      }
                                                    else
                                                      nextState = 32;
                                                    setGameState(nextState);
                                                    break;
                                                  }
                                              }
                                          }
                                      }
                                  break;
                                case 10:
                                  // Codes here apply only while playing or in mode 1, and all but
                                  // the first need a mode other than 1.
                                  final int gameState = gameMode;
                                  if (isPlayingState() || gameState == 1)
                                    {
                                      if (messageText.equals("#3993"))
                                        {
                                          if (focusItem.cachedLevel.isSingleMode())
                                            {
                                              // Remaining time is capped at 10000 by restarting
                                              // timer 3, which also starts the last-ten-seconds
                                              // blink.
                                              if (timeLimit > 10000)
                                                {
                                                  timeLimit = 10000;
                                                  LevelActor.resetTimer(3);
                                                }
                                              if (gameState == 1)
                                                flushSound(2);
                                            }
                                          else
                                            {
                                              bestTime = 0;
                                              entityList.clearAll();
                                              flushSound(5);
                                            }
                                        }
                                      else
                                        if (gameState != 1)
                                          {
                                            if (messageText.equals("#3737"))
                                              dialog.toggleFlag();
                                            else
                                              if (messageText.equals("#1771"))
                                                {
                                                  if (!entityList.isResetPending())
                                                    entityList.markResetPending();
                                                }
                                              else
                                                if (messageText.equals("#7777"))
                                                  {
                                                    if (focusItem.cachedLevel.hasFlag(4))
                                                      {
                                                        final int cb = bulletManager.getImageHeight();
                                                        // -1 means no image height is available.
                                                        if (cb != -1)
                                                          { entityList.setLineHeight(cb); buildOptions(7); }
                                                      }
                                                  }
                                                else
                                                  if (messageText.equals("#3333"))
                                                    {
                                                      if (focusItem.cachedLevel.hasFlag(3))
                                                        {
                                                          entityList.toggleFast();
                                                          soundManager.resetSpeed();
                                                          buildOptions(1);
                                                        }
                                                    }
                                                  else
                                                    if (messageText.equals("#2222"))
                                                      {
                                                        if (focusItem.cachedLevel.hasFlag(1) && !focusItem.cachedLevel.isModeTwo())
                                                          {
                                                            entityList.getBaseHeight();
                                                            buildOptions(4);
                                                          }
                                                      }
                                                    else
                                                      if (messageText.equals("#1111"))
                                                        {
                                                          if (focusItem.cachedLevel.hasFlag(1))
                                                            {
                                                              achievements.enter();
                                                              buildOptions(3);
                                                            }
                                                        }
                                                      else
                                                        if (messageText.equals("#1991"))
                                                          {
                                                            if (focusItem.cachedLevel.hasFlag(5))
                                                              {
                                                                for (int p = 0; p < effects.length; p++)
                                                                  effects[p].start();
                                                                buildOptions(5);
                                                              }
                                                          }
                                                        else
                                                          if (messageText.equals("#2992"))
                                                            {
                                                              if (focusItem.cachedLevel.hasFlag(4) && soundManager.isBusy())
                                                                {
                                                                  effects2.fire();
                                                                  buildOptions(6);
                                                                }
                                                            }
                                                          else
                                                            if (messageText.equals("#9133"))
                                                              {
                                                                inputLocked = !inputLocked;
                                                              }
                                                            else
                                                              if (messageText.equals("#7133"))
                                                                {
                                                                  // raises the score to the top of its current tier
                                                                  final int total = getScore(0) + scoreOffset;
                                                                  // Scores above 2499 are left unchanged. For example,
                                                                  // total 450 with offset 50 sets the score to 949,
                                                                  // making the total 999.
                                                                  if (total <= 99)
                                                                    setScore(0, 99 - scoreOffset);
                                                                  else
                                                                    if (total <= 999)
                                                                      setScore(0, 999 - scoreOffset);
                                                                    else
                                                                      if (total <= 2499)
                                                                        setScore(0, 2499 - scoreOffset);
                                                                }
                                                              else
                                                                if (messageText.equals("#7172"))
                                                                  {
                                                                    if (focusItem.cachedLevel.isSingleMode())
                                                                      timeLimit += 60000;
                                                                  }
                                                                else
                                                                  if (messageText.equals("#9111"))
                                                                    recordScore(1000, 1, 0, 0, 0, 0, false, 9);
                                                                  else
                                                                    if (messageText.equals("#9119"))
                                                                      handleBack(false);
                                                                    else
                                                                      if (messageText.equals("#8978"))
                                                                        cursorSprite.trigger();
                                          }
                                    }
                                  break;
                              }
                    }
                // Resetting here makes each command run once.
                highlightedIndex = -1;
              }
            synchronized (lock)
              {
                // flags2 keeps this frame's 23 flag values as they were before the aging below.
                System.arraycopy(flags, 0, flags2, 0, 23);
                
                // states 3 and 7 are cleared, any other non-zero state gets bit 4
                for (int i = 0; i < 23; i++)
                    switch (flags[i])
                      {
                        case 3:
                        case 7:
                          flags[i] = 0;
                          break;
                        case 0:
                            break;
                        default:
                          flags[i] |= 4;
                      }
            }
            frameCountInternal++;
            processEvents(50);
            repaint();
            serviceRepaints();
            frameCount++;
            boolean intentTo;
            // enemyKinds is the monitor for pausing. Load state 1 blocks this thread until another
            // thread notifies on enemyKinds. Load state 3 takes the same steps without waiting and
            // returns to 0.
            synchronized (enemyKinds)
              {
                if (loadState == 1)
                  {
                    clearFlags();
                    loadState = 2;
                    handleKeyInput();
                    try
                      { enemyKinds.wait(); } catch (Exception ignored) {}
                    // The time since startMillis is recorded with LevelActor.addTimes. startMillis
                    // is then set to -1.
                    LevelActor.addTimes(startMillis, System.currentTimeMillis() - startMillis);
                    startMillis = -1;
                    onPauseGame();
                  }
                else
                    if (loadState == 3)
                      {
                        
                        clearFlags();
                        handleKeyInput();
                        LevelActor.addTimes(startMillis, System.currentTimeMillis() - startMillis);
                        startMillis = -1;
                        onPauseGame();
                        loadState = 0;
                      }
                // This is set on every frame, so each frame yields for at least 1 ms.
                intentTo = true;
              }
            for (;;)
              {
                final long nowTime = System.currentTimeMillis();
                // Frames are paced to 50 ms each. If 30 ms have passed since the last frame, the
                // thread sleeps 20 ms, then passes again and breaks.
                int timeToSleep = (int) (50 - (nowTime - lastMillis_b));
                if (intentTo)
                  {
                    // The first pass always sleeps at least 1 ms, even after an overrun. At 70 ms
                    // it sleeps 1 ms, then breaks with lastMillis_b reset to now, so the overrun
                    // is not carried into the next frame.
                    timeToSleep = Math.max(1, timeToSleep);
                    intentTo = false;
                  }
                if (timeToSleep <= 0)
                  {
                    lastMillis_b = nowTime;
                    final char[][] d = hintLines2;
                    // The frame count is shown once per second if line 0 is enabled, and reset
                    // either way.
                    if (nowTime - lastMS > 1000)
                      {
                        if (d[0] != null)
                          d[0] = Integer.toString(frameCountInternal).toCharArray();
                        frameCountInternal = 0;
                        lastMS = nowTime;
                      }
                    if (d[2] != null)
                      {
                        d[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        d[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                      }
                    break;
                  }
                
                try
                  { Thread.sleep(timeToSleep); } catch (Exception ignored) {}
              }
          }
        stop();
        if (DemoApp.getInstance() != null)
          DemoApp.getInstance().notifyDestroyed();
      }

    public final void flushSound(int mode)
      {
        // gameMode is set for every value. Unlisted modes return without touching the command
        // text.
        gameMode = mode;
        switch (gameMode)
          {
            case 1:
              commandBuffer = null;
              commandText = idleCommandText;
              if (!focusItem.cachedLevel.isModeTwo())
                {
                  for (int i = 0; i < ballSprites.length; i++)
                      ballSprites[i].setup(2, entityList.startNodes[0], 0, 0, 0, 0, 0, BlockTables.maxHeight, entityList.endNodes[0], i);
                }
              return;
            case 2:
              break;
            case 3:
              {
                int ciTileLocation;
                // The path from cursorX along startDirection must reach an end node, or this walk
                // does not end.
                for (ciTileLocation = cursorX; !entityList.isEndNode(ciTileLocation); ciTileLocation = entityList.nextNode(ciTileLocation, startDirection, true, false))
                    ;
                effects2.reset();
                ballSprites[0].setup(1, ciTileLocation, startLane, startDirection, 0, 0, 0, BlockTables.initialY, cursorX, 0);
              }
              // falls through to case 5
            case 5:
              soundManager.setActive(false);
              if (focusItem.cachedLevel.isModeTwo())
                cursorSprite.hitTiles();
              for (int i = 0; i < effects.length; i++)
                  effects[i].reset();
              break;
            case 6:
              entityList.clearAll();
              bulletManager.resetAll();
              soundManager.setActive(false);
              achievements.exit();
              effects2.reset();
              for (int i = 0; i < effects.length; i++)
                  effects[i].reset();
              activeMask = 0;
              break;
            // Mode 7 returns early, so the command buffer and text keep their current values.
            case 7:
              if (focusItem.cachedLevel.isSingleMode())
                {
                  LevelActor.resumeTimer(3);
                  dirty = false;
                }
              entityList.resetSpeed();
              bulletManager.resetAll();
              soundManager.setActive(false);
              achievements.exit();
              effects2.reset();
              bonusAwarded = true;
              return;
            case 8:
                actionLocked = true;
                LevelActor.resetTimer(10);
              break;
            default:
                return;
          }
        // Reached by modes 2, 3, 5, 6 and 8.
        commandBuffer = null;
        commandText = idleCommandText;
      }
  }
