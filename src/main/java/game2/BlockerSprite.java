/*
 * Runs a blocker that, once started, travels backwards along a row's path from that row's end node
 * until it reaches the node just before the end node, then takes hits from balls. The static
 * shakeCount is its hit budget. start fills it from a table by treasure level, and checkHits
 * lowers it for each qualifying hit. tick then removes the blocker through popGroup once the
 * budget reaches zero. load must run first, since start, tick, paint and checkHits use the
 * animations it creates.
 */
package game2;

import javax.microedition.lcdui.Graphics;

public final class BlockerSprite extends Mover {
    private Game host;
    private LevelActor animator;
    private LevelActor shakeAnim;
    public static int shakeCount;
    /**
     * 0 is idle, 1 travelling along the path and 2 parked; tick, reset, paint, breakBlock and
     * checkHits treat 1 and 2 alike.
     */
    private int state;
    /**
     * Distance into the node at index; start sets it to that node's full pathLength, and step
     * pulls it back into range by borrowing from earlier nodes.
     */
    private int offset;
    private int velocity;
    private int index;
    private int row;

    public BlockerSprite(Game host) {
        this.host = host;
    }

    public final void placeAtEnd(int n) {
        this.state = 0;
        this.row = n;
        this.index = this.host.entityList.endNodeOf(n);
    }

    public final void step(int dt) {
        if (this.state == 1) {
            this.offset += this.velocity;
            // Parks once the distance runs out on the node just before the row's end node,
            // clamping offset to 0 there.
            if (this.offset <= 0
                    && this.index == this.host.entityList.prevNode(
                            this.host.entityList.endNodeOf(this.row), -1)) {
                this.state = 2;
                this.shakeAnim.selectByName("static");
                this.offset = 0;
                return;
            }

            // Carries any overshoot into earlier nodes: with offset -3 and a previous node of
            // length 20, index steps back once and offset becomes 17.
            while (this.offset < 0) {
                this.index = this.host.entityList.prevNode(this.index, -1);
                this.offset += this.host.entityList.pathLength(this.index);
            }

            this.host.entityList.setPathPosition(this.offset, this.index);
            // The Mover step is fed the gap between the new path point and the current position.
            this.deltaX = this.host.entityList.pathX - this.posX;
            this.deltaY = this.host.entityList.pathY - this.posY;
            super.step(dt);
        }
    }

    public final void start() {
        if (this.state == 0 && this.index != -1) {
            this.offset = this.host.entityList.pathLength(this.index);
            this.velocity = BlockTables.gapLimit;
            // The <<15 values are half the frame width and height in the 16.16 units that posX and
            // posY use, since paint shifts by 16.
            super.start(0, 0, this.animator.getWidthOf(0) << 15,
                    this.animator.getHeightOf(0) << 15, 0, 0);
            this.shakeAnim.selectByName("enter");
            this.state = 1;
        }

        // Refilled on every call, even when the blocker was already moving or index is -1.
        shakeCount =
                BlockTables.tableZ[this.host.soundManager.getTreasureLevel(5)];
    }

    public final void load() {
        this.animator = new LevelActor(this.host, false, false, false);
        this.animator.loadLevel("/pyramidblocker.png",
                "/pyramidblocker.dat",
                "/pyramidblocker.ani");
        this.shakeAnim = new LevelActor(this.animator);
        this.shakeAnim.selectByName("enter");
    }

    public final void breakBlock() {
        if (this.state != 0) {
            this.shakeAnim.reset();
            this.shakeAnim.selectByName("explode");
        }
    }

    public final void tick() {
        if (this.state != 0) {
            this.shakeAnim.advance(false);
            // Once the hit budget is spent, the blocker hands its position and row to popGroup and
            // goes idle.
            if (shakeCount <= 0) {
                this.host.entityList
                        .popGroup(this.posX, this.posY, this.row);
                this.state = 0;
            }
        }
    }

    public final void reset() {
        if (this.state != 0) {
            shakeCount = 0;
            this.host.entityList.popGroup(this.posX,
                    this.posY,
                    this.row);
            this.state = 0;
        }
    }

    public final void paint(Graphics g) {
        if (this.state != 0
                && this.host.entityList.pathVisible[this.index]) {
            // Position less startX and startY, shifted right 16 bits to whole pixels; only x gets
            // the host's horizontal offset.
            int x = this.posX - this.startX >> 16;
            int y = this.posY - this.startY >> 16;
            x += this.host.getOffsetX();
            this.shakeAnim.drawCurrent(g, x, y);
        }
    }

    public final void checkHits(ChainSprite[] ballList, int count) {
        Level level = this.host.entityList;
        // Only the first matching ball is handled per call, because the loop returns after it.
        if (shakeCount > 0 && this.state != 0) {
            for (int i = 0; i < count; i++) {
                int bt = ballList[i].tile;
                // A ball counts when it is not stuck and sits on the row's end node or the
                // blocker's node, or on the node before with its offset plus its startX within
                // this blocker's startX of that node's end.
                if (!ballList[i].stuck
                        && (bt == level.endNodeOf(this.row) || bt == this.index
                                || bt == level.prevNode(this.index, -1)
                                && ballList[i].offset + ballList[i].startX >= level
                                        .pathLength(bt)
                                        - this.startX)) {
                    // Hits on the end node and balls of colour 8 are still scored and removed but
                    // leave the budget unchanged.
                    if (bt != level.endNodeOf(this.row)
                            && ballList[i].color != 8) {
                        shakeCount--;
                    }

                    // A colour-8 ball chained behind the hit one is kept and relaunched after the
                    // hit ball is destroyed, before applyLinks runs.
                    ChainSprite extra = null;
                    if (ballList[i].chainNext != null
                            && ballList[i].chainNext.color == 8) {
                        extra = ballList[i].chainNext;
                    }
                    int points = 100;
                    this.host.addStat(0, 1);
                    this.host.recordScore(points,
                            1,
                            0,
                            0,
                            ballList[i].posX,
                            ballList[i].posY
                                    - (ballList[i].startY << 1),
                            true, 1);
                    level.destroyBall(ballList[i]);
                    if (extra != null) {
                        level.launchBall(extra);
                    }
                    level.applyLinks();
                    this.shakeAnim.reset();
                    this.shakeAnim.selectByName("shake");
                    return;
                }
            }
        }
    }
}
