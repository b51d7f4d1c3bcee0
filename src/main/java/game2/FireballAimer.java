/*
 * Moves a player sprite left and right under key control, scrolls the camera with it, and draws an
 * aiming guide for the current shot. tick reads keys, switches body animation through setState,
 * hands fire and select presses to game.bulletManager, and computes deltaX in 16.16 fixed point
 * for the Mover base to apply in step. computeTargets scans chain sprites, tiles and locked
 * buttons under the shot's column and stores aimX, hitX, hitY, limitX, targetX, targetEdge and
 * aimState, which paint reads to place its markers. paint also changes aimX and hitX, so those
 * values hold what computeTargets produced only until the next paint. loadSprites must run before
 * reset, tick or paint, since they use the sprites it builds.
 */
package game2;

import javax.microedition.lcdui.Graphics;

public final class FireballAimer extends Mover {

    /**
     * Template loaded from the player files; bodySprite and cursorSprite are built from it, and
     * its frame 0 gives the player's width and offsets.
     */
    private LevelActor playerSprite;
    private LevelActor cursorSprite;
    /**
     * While set, key codes 11 and 10 step the bullet manager's action; toggleFlag flips it and
     * startTurn clears it.
     */
    private boolean    flipped;
    /**
     * One sixth of the screen width, set in startTurn; the pixel margin from each view edge where
     * movement is shortened so the camera can follow.
     */
    private int        stepWidth;
    /**
     * 16.16 x that reset starts the player at; set from the camera offset in startTurn or from the
     * target in scrollTo.
     */
    private int        lastX;
    /**
     * -1 or 1 while a direction key is held; it survives release so the idle branch can scroll the
     * camera after the player, and is cleared once camera and prevX match.
     */
    private int        pendingDir;
    /**
     * Direction used for deltaX (-1, 0 or 1); moveFrame indexes BlockTables.tableK, returns to 0
     * on each direction change and grows through advanceFrame.
     */
    private int        moveMode;
    private int        moveFrame;

    // Aim targeting
    private int aimX;
    /**
     * hitX, hitY and limitX use -65536 to mean no value.
     */
    private int hitX, hitY;
    private int limitX;
    private int targetX;
    private int targetEdge;

    // Fireball
    private LevelActor aimerSprite;
    /**
     * Treasure level whose fireball sprites are loaded; loadSprites sets -1 so the next
     * loadFireballSprites always loads.
     */
    private int        levelIndex;
    private LevelActor fireballLevelSprite;
    private LevelActor fireballSprite;
    /**
     * Pixel offsets subtracted in paint so fireballSprite lands on targetX and targetEdge.
     */
    private int        fireballOffsetX;
    private int        fireballOffsetY;

    public Game        game;
    /**
     * -1 draws nothing, 0 means a ball or tile lies under the column, and 1 or 2 mean a locked
     * button overrides it, 2 when that button is highlighted.
     */
    public int         aimState;
    public LevelActor  bodySprite;
    /**
     * Index into Level.animNames for the body animation; outside reset it changes only through
     * setState.
     */
    public int         state;

    public final void tick() {
        // Fire pressed
        if (game.isKeyPressed(Game.KEY_FIRE) && game.isGameActive() && !game.bulletManager.busy && state != 6) {
            setState(6);
            game.bulletManager.swapActions();
        }

        // From 0 go to 2; states 2, 4 and 8 stay; state 6 waits for its animation to end, then 8;
        // anything else goes to 4.
        if (game.isKeyPressed(Game.KEY_LEFT)) {
            if (state == 0) setState(2);
            else if (isFireState(state) || state == 6) {
                if (state == 6 && bodySprite.isAtEnd()) setState(8);
            } else setState(4);
            pendingDir = -1;
            // The camera step grows as moveFrame advances, so holding the key accelerates the
            // scroll.
            int step = -BlockTables.tableK[moveFrame];
            game.camera.moveSteps(step);
            setMoveMode(pendingDir);
        } else if (game.isKeyPressed(Game.KEY_RIGHT)) {
            // Mirror of the left branch: 2 goes to 0, states 0, 5 and 9 stay, 6 becomes 9 once its
            // animation ends, anything else 5.
            if (state == 2) setState(0);
            else if (isAimState(state) || state == 6) {
                if (state == 6 && bodySprite.isAtEnd()) setState(9);
            } else setState(5);
            pendingDir = 1;
            game.camera.moveSteps(BlockTables.tableK[moveFrame]);
            setMoveMode(pendingDir);
        } else if (flipped && game.isKeyTapped(11)) {
            game.bulletManager.stepAction(1);
        } else if (flipped && game.isKeyTapped(10)) {
            game.bulletManager.stepAction(-1);
        } else {
            // On release the held-direction states settle to 1 or 3, and 6, 1 or 3 fall to 7 once
            // their animation has finished.
            if (isFireState(state)) {
                setState(1);
            } else if (isAimState(state)) {
                setState(3);
            } else if ((state == 6 && bodySprite.isAtEnd()) || ((state == 1 || state == 3) && bodySprite.isAtEnd())) {
                setState(7);
            }
            moveMode = 0;
            moveFrame = 0;
            // Catch-up scroll toward the player, capped at tableK[length - 2] per tick. Example:
            // pendingDir -1, offset 100, prevX at 90 pixels gives diff 10, so the camera moves -10
            // unless the cap is smaller.
            if (pendingDir != 0) {
                int scrollX = game.camera.offset << 16;
                if (prevX == scrollX) pendingDir = 0;
                if (pendingDir < 0 && prevX < scrollX) {
                    int diff = scrollX - prevX >> 16;
                    int limit = BlockTables.tableK[BlockTables.tableK.length - 2];
                    game.camera.moveSteps(-(limit <= diff ? limit : diff));
                } else if (0 < pendingDir && scrollX < prevX) {
                    int diff = prevX - scrollX >> 16;
                    int limit = BlockTables.tableK[BlockTables.tableK.length - 2];
                    game.camera.moveSteps(limit <= diff ? limit : diff);
                }
            }
        }

        // Select pressed
        if (game.wasPressed(Game.KEY_SELECT) && game.isGameActive() && !game.bulletManager.busy) {
            game.bulletManager.launchShot();
            game.addStat(2, 1);
            cursorSprite.selectByName(Level.animNames[12]);
            cursorSprite.reset();
        }

        bodySprite.advance(false);
        cursorSprite.advance(false);
        // The bullet manager's sprite advances only while the game is active.
        if (game.isGameActive()) game.bulletManager.updateSprite();
        fireballSprite.advance(false);

        // Horizontal velocity, clamped to the field (the background's width) and the scroll margins
        int screenW = game.getBackgroundWidth();
        int viewSpan = game.camera.state;
        int scrollOffset = game.camera.offset;
        int scrollDepth = game.camera.depth;
        int halfW;
        // halfW is the current shot's half-extent, so the player's centre is kept at least that
        // far from both field edges.
        if (game.bulletManager.entityCount > 0) {
            if (game.bulletManager.currentAction != 7) halfW = game.bulletManager.entities[0].startX;
            else halfW = 851968;
        } else {
            halfW = MapLayout.halfScale;
        }
        // Shifts bind after the additions, so this is (offset + stepWidth) in 16.16; the right
        // margin below is built the same way.
        int leftMargin = scrollOffset + stepWidth << 16;
        // The per-tick speed grows with tableK[moveFrame].
        int speedStep = 524288 + (BlockTables.tableK[moveFrame] << 16);
        int minX = halfW - 1;
        // moveMode 0 leaves the player still.
        if (moveMode >= 0) {
            if (moveMode > 0) {
                int maxX = (screenW << 16) - (halfW + 1);
                int px = posX;
                int rightMargin = scrollOffset + viewSpan - stepWidth << 16;
                // A full step that would cross the right margin while the camera can still scroll
                // is cut to end on the margin; e.g. px at margin minus half a step moves only that
                // half.
                if (px <= maxX - speedStep) {
                    if (scrollOffset < scrollDepth - stepWidth && px > rightMargin - speedStep) speedStep = rightMargin - px;
                    deltaX = speedStep;
                    return;
                }
                // Too close to maxX for a full step: land exactly on it and stop moving.
                deltaX = maxX - px;
                moveMode = 0;
                return;
            }
            deltaX = 0;
            return;
        }
        int px = posX;
        // Leftward mirror: cut the step at the left margin while the camera can scroll, or clamp
        // to minX and stop.
        if (px >= speedStep + minX) {
            if (scrollOffset > stepWidth && px < speedStep + leftMargin) deltaX = leftMargin - px;
            else deltaX = -speedStep;
            return;
        }
        deltaX = minX - px;
        moveMode = 0;
    }

    /**
     * The column runs from aimX minus to aimX plus the shot's half-extent; nothing is computed
     * while the game is inactive.
     */
    public final void computeTargets() {
        if (!game.isGameActive()) return;

        aimX = game.dialog.prevX;
        targetX = aimX;
        hitX = -65536;
        aimState = -1;
        hitY = -65536;
        limitX = -65536;

        int left = aimX - game.bulletManager.entities[0].startX;
        int right = aimX + game.bulletManager.entities[0].startX;
        boolean found = false;

        // checkHit leaves hitX as the largest bottom edge among reachable sprites overlapping the
        // column.
        for (int i = 0; i < game.entityList.entityCount; i++) {
            ChainSprite s = (ChainSprite)game.entityList.entities[i];
            if (game.bulletManager.canReach(s)) checkHit(left, right, s);
        }

        if (game.focusItem.cachedLevel.isModeTwo()) {
            for (int i = 0; i < game.cursorSprite.tiles.length; i++) {
                MenuEntity e = game.cursorSprite.tiles[i];
                if (e.isDone()) checkHit(left, right, e);
            }
        }

        targetEdge = hitX + game.bulletManager.entities[0].startX;

        // Each locked button overlapping the column overwrites found, hitY and limitX, so the last
        // one in the list wins.
        for (int i = 0; i < game.currentMenu.entityCount; i++) {
            SphereButton b = (SphereButton)game.currentMenu.entities[i];
            if (!b.locked) continue;
            int top = b.posX - b.startX, bot = b.posX + b.startX;
            if ((top <= left && left <= bot) || (top <= right && right <= bot)) {
                found = b.highlighted;
                int base, from;
                if (!found) {
                    // Shifts bind last, so h is (tile 7 width minus its x offset) in 16.16; hitY
                    // stays at left unless that would start more than h before the button.
                    int h = aimerSprite.getWidthOf(7) - aimerSprite.tileXs[7] << 16;
                    hitY = h + left >= top ? left : top - h;
                    base = b.posY + right;
                    from = b.posX;
                } else {
                    hitY = left;
                    base = b.posY + b.posX;
                    from = hitY;
                }
                // Example: posY 50, posX 30 and right 34 (all 16.16) give limitX 54 when not
                // highlighted.
                limitX = base - from;
            }
        }

        // A button result lower than any ball hit overrides it: aimX moves off the right edge
        // (highlighted) or off the left, and flag 6 or 7 is set once outside transitions.
        if (limitX > hitX) {
            int altY = limitX + (game.bulletManager.entities[0].startY << 1);
            hitX = -65536;
            if (found) {
                aimX = (game.getScreenWidth() << 16) + game.bulletManager.entities[0].startX;
                aimState = 2;
                if (!game.inTransition && !game.hasFlag(6)) game.setFlag(6);
            } else {
                aimX = -game.bulletManager.entities[0].startX;
                aimState = 1;
                if (!game.inTransition && !game.hasFlag(7)) game.setFlag(7);
            }

            for (int i = 0; i < game.entityList.entityCount; i++) {
                ChainSprite s = (ChainSprite)game.entityList.entities[i];
                if (!s.visible) continue;
                int lo = s.prevY - s.startY, hi = s.prevY + s.startY;
                // A visible sprite whose vertical span holds limitX or altY sets hitX just below
                // limitX and pulls aimX to its nearest edge: the smallest left edge when found,
                // otherwise the largest right edge.
                if ((lo <= limitX && limitX <= hi) || (lo <= altY && altY <= hi)) {
                    hitX = limitX + game.bulletManager.entities[0].startY;
                    targetEdge = hitX;
                    if (found) {
                        int edge = s.prevX - s.startX;
                        if (edge < aimX) { aimX = edge; targetX = aimX - game.bulletManager.entities[0].startX; }
                    } else {
                        int edge = s.prevX + s.startX;
                        if (aimX < edge) { aimX = edge; targetX = aimX + game.bulletManager.entities[0].startX; }
                    }
                }
            }
        } else if (!game.inTransition) {
            game.clearFlag(6);
            game.clearFlag(7);
        }
    }

    public final void paint(Graphics g) {
        int sx = getScreenX(), sy = getScreenY();
        bodySprite.drawCurrent(g, sx, sy);
        if (aimState == -1 || !game.isGameActive()) return;

        int aimFrame = -1;
        int ox = game.getOffsetX();

        int frame;
        // Not busy: draw the current action and overlay the next one. Action 6 is bumped to 7 and
        // 7 wraps to 0, so actions 6 and 7 both use row 0.
        if (!game.bulletManager.busy) {
            frame = game.bulletManager.currentAction;
            if (frame == 6) frame++;
            if ((aimFrame = game.bulletManager.nextAction) == 7) aimFrame = 0;
        } else {
            frame = game.bulletManager.nextAction;
        }
        if (frame == 7) frame = 0;

        int tile;
        if (aimState == 0) {
            tile = 0;
            // <<15 is half the tile width in 16.16, centring the marker on aimX.
            aimX -= aimerSprite.getWidthOf(72) << 15;
        } else if (aimState == 2) {
            tile = 7 + frame * 9;
            aimerSprite.drawTileAt(g, tile, (hitY >> 16) + ox - aimerSprite.tileXs[tile], (limitX >> 16) - aimerSprite.tileYs[tile], false);
            // hitX still -65536 means no sprite met limitX, so only the button marker is drawn.
            if (hitX == -65536) return;
            tile = 5;
            aimX -= aimerSprite.getWidthOf(5) << 16;
            // Removes the startY offset that computeTargets added to hitX.
            hitX -= game.bulletManager.entities[0].startY;
        } else {
            tile = 8 + frame * 9;
            aimerSprite.drawTileAt(g, tile, (hitY >> 16) + ox - aimerSprite.tileXs[tile], (limitX >> 16) - aimerSprite.tileYs[tile], false);
            if (hitX == -65536) return;
            tile = 3;
            hitX -= game.bulletManager.entities[0].startY;
        }

        // Action 7 draws the fireball at the target; other actions draw marker tile 72 + frame*3 +
        // aimState, e.g. frame 1 and aimState 2 give 77.
        if (game.bulletManager.currentAction == 7 && !game.bulletManager.busy) {
            int fx = game.getOffsetX() + (targetX >> 16), fy = targetEdge >> 16;
            fireballSprite.drawCurrent(g, fx - fireballOffsetX, fy - fireballOffsetY);
        } else {
            int dx = (aimX >> 16) - aimerSprite.tileXs[tile] + ox, dy = (hitX >> 16) - aimerSprite.tileYs[tile];
            tile = 72 + frame * 3 + aimState;
            aimerSprite.drawTileAt(g, tile, dx, dy, false);
            if (aimFrame != -1) aimerSprite.drawTileAt(g, 2 + aimFrame * 9, dx, dy, false);
        }
    }

    public final void loadFireballSprites() {
        int level = game.soundManager.getTreasureLevel(2);
        // Sprites reload only when the treasure level changes; level 0 reads the files numbered 1.
        if (levelIndex != level) {
            fireballLevelSprite = new LevelActor(game, false, false, false);
            fireballLevelSprite.loadLevel("/fireballaimerlevel" + (level + 1) + ".png", "/fireballaimerlevel" + (level + 1) + ".dat", "/fireballaimerlevel" + (level + 1) + ".ani");
            fireballSprite = new LevelActor(fireballLevelSprite);
            fireballSprite.selectByName("fireballaimer");
            fireballOffsetX = (fireballLevelSprite.getWidthOf(fireballLevelSprite.tileCount) - fireballLevelSprite.maxSteps >> 1) + fireballLevelSprite.tileXs[BlockTables.tableP[level]];
            fireballOffsetY = (fireballLevelSprite.getHeightOf(fireballLevelSprite.tileCount) - fireballLevelSprite.speed >> 1) + fireballLevelSprite.tileYs[BlockTables.tableQ[level]];
            levelIndex = level;
        }
    }

    public final void loadSprites() {
        aimerSprite = new LevelActor(game, false, false, false, false);
        aimerSprite.loadFrom("/aimer.png", "/aimer.dat");
        playerSprite = new LevelActor(game, false, false, false);
        playerSprite.loadLevel("/player.png", "/player.dat", "/player.ani");
        bodySprite = new LevelActor(playerSprite);
        cursorSprite = new LevelActor(playerSprite);
        // -1 never matches a treasure level, so the next loadFireballSprites always loads.
        levelIndex = -1;
    }

    public final void reset() {
        // setState ignores a repeat, so -1 first makes state 7 and its animation apply.
        state = -1;
        setState(7);
        cursorSprite.selectByName(Level.animNames[7]);
        int h = playerSprite.getHeightOf(0);
        // The Mover starts centred vertically on the player: screen top plus half the height, with
        // half-width and half-height extents.
        super.start(lastX, (getScreenY() << 16) + (h << 15), getSpriteWidth() << 15, h << 15, 0, 0);
        moveMode = 0;
        moveFrame = 0;
        game.bulletManager.setupLevel();
        aimState = -1;
    }

    public final void step(int elapsed) {
        super.step(elapsed);
    }

    public final void startTurn() {
        // Integer division: a 240-pixel screen gives a 40-pixel margin.
        stepWidth = game.getScreenWidth() / 6;
        lastX = game.camera.offset << 16;
        flipped = false;
    }

    private void setState(int s) {
        // A repeat returns early, so the animation does not restart and the bullet manager is not
        // told again.
        if (state == s) return;
        if (game.isGameActive()) game.bulletManager.setViewWidth(s);
        state = s;
        bodySprite.selectByName(Level.animNames[s]);
    }

    public final void toggleFlag() {
        flipped = !flipped;
    }

    public final void fire(int hitCount, int walker) {
        // Scores at the given effect's position, or at the aim target when walker is negative; 3
        // hits record 300.
        int px = walker >= 0 ? game.effects[walker].posX : targetX;
        int py = walker >= 0 ? game.effects[walker].posY : targetEdge;
        if (hitCount > 0) {
            game.addStat(0, hitCount);
            game.recordScore(hitCount * 100, 1, 0, 0, px, py, true, 1);
        }
    }

    public final void scrollTo(int targetScroll) {
        lastX = targetScroll << 16;
        // Centres the camera on targetScroll. With viewWidth 240: target 100 gives offset 0;
        // target 300 and depth 500 move it to 180; target 620 or more pins it at depth.
        int thresh = game.viewWidth >> 1;
        if (targetScroll > thresh) {
            int maxScroll = game.camera.depth;
            if (maxScroll + thresh > targetScroll) {
                game.camera.moveSteps(targetScroll - thresh - game.camera.offset);
            } else {
                game.camera.offset = maxScroll;
            }
        } else {
            game.camera.offset = 0;
        }
    }

    public final int getScreenX() {
        short ox = playerSprite.tileXs[0];
        // Left pixel of the sprite: centre minus half width minus frame 0's x offset, plus the
        // game's screen offset.
        return (prevX >> 16) - (getSpriteWidth() >> 1) - ox + game.getOffsetX();
    }

    private int getSpriteWidth() {
        return playerSprite.getWidthOf(0);
    }

    public final void advanceFrame() {
        // Only accelerates while moving, and stops at the last tableK index.
        if (moveMode != 0 && moveFrame < BlockTables.tableK.length - 1) moveFrame++;
    }

    private void setMoveMode(int m) {
        if (moveMode != m) { moveFrame = 0; moveMode = m; }
    }

    private static boolean isFireState(int s) {
        return s == 2 || s == 4 || s == 8;
    }

    private static boolean isAimState(int s) {
        return s == 0 || s == 5 || s == 9;
    }

    public final int getScreenY() {
        int y = game.camera.getTotal() - game.bulletManager.getMode();
        // While the cursor animation runs, its frame's y offset relative to frame 0 shifts the
        // player; once it ends the shift is 0.
        int yOff = cursorSprite.isAtEnd() ? 0 : cursorSprite.currentFrame();
        int adjY = yOff >= 0 ? playerSprite.tileYs[yOff] - playerSprite.tileYs[0] : 0;
        return y + adjY;
    }

    /**
     * Counts an overlap when either column edge lies inside the mover's horizontal span, then
     * keeps the lowest bottom edge in hitX.
     */
    private void checkHit(int left, int right, Mover m) {
        int lo = m.prevX - m.startX, hi = m.prevX + m.startX;
        if ((lo <= left && left <= hi) || (lo <= right && right <= hi)) {
            aimState = 0;
            int refY = m.prevY + m.startY;
            if (hitX < refY) hitX = refY;
        }
    }

    public FireballAimer(Game game) { this.game = game; }
}
