/*
 * Runs a weapon that travels node by node along the level path, removing chain balls it reaches
 * until a hit budget runs out, and scores the hits. fire resets the run, step moves the position
 * along the current node's path and walks to previous nodes when it drops below zero, and
 * checkCollisions hits balls near that position. state is 0 idle, 1 firing, or 2 winding down,
 * where tick copies game.ballSprites[0].state each tick. loadSprites must run before the other
 * methods.
 */
package game2;

import javax.microedition.lcdui.Graphics;

public final class ScorpionWeapon extends Mover {

    private LevelActor bodySprite;
    private LevelActor hitSprite;
    /**
     * Position along the current node's path; accel is added to it each firing step.
     */
    private int        speed;
    private int        accel;
    /**
     * Hit budget set from BlockTables.tableX in fire; hitCount totals hits for one score.
     */
    private int        hitsLeft;
    private int        hitCount;
    /**
     * visitedTargets records the nodes passed, without repeats in a row, and trailCount counts
     * them; fire refills it with -1.
     */
    private int        trailCount;

    public int   state;
    public int   targetIndex;
    public int   lane;
    /**
     * The node the run started from; balls on it are hit whatever their offset.
     */
    public int   lastTarget;
    public Game  game;
    public int[] visitedTargets;

    public ScorpionWeapon(Game game) { this.game = game; }

    public final void tick() {
        if (state != 0) {
            hitSprite.advance(false);
            game.ballSprites[0].updateState();
            // When the budget runs out mid-shot, the ball sprite enters state 2, and this weapon
            // then mirrors its state.
            if (hitsLeft <= 0 && state == 1) {
                state = 2;
                game.ballSprites[0].setState(2);
            }
        }
        if (state == 2) state = game.ballSprites[0].state;
    }

    public final void paint(javax.microedition.lcdui.Graphics g, int frame) {
        // The hit sprite is drawn only when its node is visible and on the layer being painted.
        boolean inRange = game.entityList.pathVisible[targetIndex] && game.entityList.pathLayers[targetIndex] == frame;
        if (state == 1 && inRange) {
            int sx = game.getOffsetX() + (posX - startX >> 16);
            int sy = posY - startY >> 16;
            hitSprite.drawCurrent(g, sx, sy);
        }
        if (state != 0) game.ballSprites[0].drawBalls(g, frame, false);
    }

    public final boolean isFiring() {
        return state == 1;
    }

    public final void reset() {
        state = 0;
    }

    public final void loadSprites() {
        (bodySprite = new LevelActor(game, false, false, false)).loadLevel("/scorpion.png", "/scorpion.dat", "/scorpion.ani");
        hitSprite = new LevelActor(bodySprite);
        visitedTargets = new int[70];
    }

    public final void placeAtSpawn() {
        state = 0;
        targetIndex = game.entityList.endNodeOf(0);
        speed = game.entityList.pathLength(targetIndex);
        // Shifts bind after the negation, so the result is -(speedLevel*8) in 16.16, a negative
        // per-step change.
        accel = (game.entityList.speedLevel(targetIndex) << 3) * -1 << 16;
        super.start(0, 0, bodySprite.getWidthOf(0) << 15, bodySprite.getHeightOf(0) << 15, 0, 0);
    }

    public final void fire() {
        // A repeat fire during a shot only refills the budget and clears hitCount.
        if (state != 1) {
            lane = game.entityList.findLowestMatch(true);
            targetIndex = game.entityList.lowestEndTile;
            int lastNode = lastTarget = targetIndex;
            speed = game.entityList.pathLength(lastNode);
            accel = BlockTables.upperLimit;
            super.start(0, 0, bodySprite.getWidthOf(0) << 15, bodySprite.getHeightOf(0) << 15, 0, 0);
            hitSprite.selectByName("scorpion");
            state = 1;
            game.ballSprites[0].setup(0, lastNode, -1, lane, posX, posY, speed + (startX << 1), accel, -1, 0);
            for (int i = 0; i < visitedTargets.length; i++) visitedTargets[i] = -1;
            trailCount = 0;
            visitedTargets[trailCount] = lastNode;
            trailCount++;
        }
        hitsLeft = BlockTables.tableX[game.soundManager.getTreasureLevel(6)];
        hitCount = 0;
    }

    public final void step(int delta) {
        if (state == 1) {
            // Example: speed 5 and accel -8 give -3; moving to a previous node 20 long makes it
            // 17.
            speed = speed + accel;
            while (speed < 0 && !game.entityList.isStartNode(targetIndex)) {
                targetIndex = game.entityList.prevNode(targetIndex, lane);
                if (visitedTargets[trailCount - 1] != targetIndex) {
                    visitedTargets[trailCount] = targetIndex;
                    trailCount++;
                }
                speed = speed + game.entityList.pathLength(targetIndex);
            }
            game.entityList.setPathPosition(speed, targetIndex);
            deltaX = game.entityList.pathX - posX;
            deltaY = game.entityList.pathY - posY;
            super.step(delta);
            game.ballSprites[0].update(delta);
        }
    }

    public final void checkCollisions(ChainSprite[] objs, int count) {
        Level level = game.entityList;
        if (state == 1) {
            for (int i = 0; i < count; i++) {
                ChainSprite obj = objs[i];
                // Walks each chain ball by ball until the budget runs out, the chain ends, or a
                // ball is stuck.
                while (obj != null && hitsLeft > 0 && !obj.stuck) {
                    boolean crossed = false;
                    int node = obj.tile;
                    int dist = obj.offset;
                    int current = node;
                    // crossed is set when the target node lies behind this ball's node within a
                    // bounded path distance.
                    while (!level.isStartNode(current) && dist < Level.multiplyFixed(BlockTables.upperLimit, BlockTables.lowerLimit)) {
                        current = level.prevNode(current, obj.laneIndex);
                        dist += level.pathLength(current);
                        if (current == targetIndex) { crossed = true; break; }
                    }

                    // A ball is hit if it is on the start node, on the target node at or beyond
                    // speed, or just past the target node within both half-extents; otherwise the
                    // walk moves on.
                    if (node != lastTarget &&
                            (node != targetIndex || obj.offset < speed) &&
                            (!crossed || level.pathLength(node) + speed - obj.offset > obj.startX + startX)) {
                        obj = obj.chainNext;
                        continue;
                    }

                    hitsLeft--;
                    hitCount++;
                    if (hitsLeft == 0) {
                        game.addStat(0, hitCount);
                        game.recordScore(hitCount * 100, 1, 0, 0, obj.posX, obj.posY - (obj.startY << 1), true, 1);
                    }

                    // A ball with another leader also removes every ball from the leader up to it,
                    // each using one hit.
                    if (obj.leader != obj && obj.leader != null) {
                        ChainSprite other = obj.leader;
                        while (other != null && other != obj) {
                            other = other.chainNext;
                            level.destroyBall(other.chainPrev);
                            hitsLeft--;
                            hitCount++;
                            // A color 8 ball is launched, links rebuilt, the budget ended and the
                            // target reset to the end node.
                            if (other.color == 8) {
                                level.launchBall(other);
                                level.applyLinks();
                                hitsLeft = 0;
                                targetIndex = level.endNodeOf(0);
                            }
                            if (hitsLeft == 0) {
                                game.addStat(0, hitCount);
                                game.recordScore(hitCount * 100, 1, 0, 0, obj.posX, obj.posY - (obj.startY << 1), true, 1);
                            }
                        }
                    }

                    obj = obj.chainNext;
                    // Advance first, then destroy the hit ball through the next ball's chainPrev.
                    if (obj != null) level.destroyBall(obj.chainPrev);
                    if (obj != null && obj.color == 8) {
                        level.launchBall(obj);
                        targetIndex = level.endNodeOf(0);
                        level.applyLinks();
                        hitsLeft = 0;
                    }
                    level.applyLinks();
                }
            }
        }
    }
}
