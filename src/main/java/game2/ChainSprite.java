/*
 * Moves one member of a linked chain of sprites along the engine's path sections. Each step adds a
 * 16.16 fixed-point speed to an offset within the current section and carries the offset into the
 * next or previous section when it leaves that section. Sprites link through next/prev and
 * chainNext/chainPrev. Attaching a sprite, or a sprite reaching the path end, rewires those links
 * and can push a new speed down the chain. start must run before step, because step and
 * setBaseSpeed read the tile, offset and color that start sets.
 */
package game2;

public final class ChainSprite extends Mover {
    private Level engine;

    // Offset of the sprite along current path section.
    public int offset;

    // Current speed of the sprite, in 16.16 fixed point.
    public int speed;

    // Current path section to which the sprite has been affixed.
    public int tile;

    public int phase;

    public boolean visible;

    public boolean resized;

    public boolean collided, stuck;

    public int size, direction;

    // Index into the engine's sprite table and the lane of the path.
    public int spriteIndex, laneIndex;

    public boolean hidden;

    // Links to neighbouring sprites of the chain.
    public ChainSprite next, prev, chainNext, chainPrev, pusher, leader;

    public ChainSprite(Level engine) {
        this.engine = engine;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
        setBaseSpeed(speed);
    }

    /**
     * The animation rate comes from the integer part of speed times ten. Any nonzero magnitude
     * below 65536 counts as 1, so 0x8000 gives 10 and 0x28000 gives 20. Speed 0 falls to the shift
     * and gives 0. The shift rounds negatives down, so -0x28000 gives -3 and then 30. Color 8
     * sprites update both scarab table entries at the lane's ball index; other sprites update
     * their own sprite table entry.
     */
    public final void setBaseSpeed(int speed) {
        int speedQuotient = 1;
        if (speed > 0 && speed < 65536 || speed < 0 && speed > -65536) {
            speedQuotient = 1;
        } else {
            speedQuotient = speed >> 16;
        }
        speedQuotient = Math.abs(speedQuotient * 10);

        if (color == 8) {
            for (int i = 0; i < 2; i++) {
                engine.scarabSpritesAt[i][
                        engine.indexOfBall(laneIndex)].setFps(speedQuotient);
            }
        } else {
            engine.sprites[spriteIndex].setFps(speedQuotient);
        }
    }

    /**
     * True only when core is non-null, neither color is 8, and the colors are equal or either one
     * is 6.
     */
    public final boolean canJoin(ChainSprite core) {
        if (core != null) {
            int mi = color, ci = core.color;
            if (mi != 8 && ci != 8) {
                if (mi == ci || mi == 6 || ci == 6) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Places the sprite on path section index at the given offset and resets every per-run flag;
     * direction and size start at -1, and type becomes the color.
     */
    public final void start(int offset, int speed, int cx, int cy,
                            int index, int type) {
        this.offset = offset;
        this.speed = speed;
        super.start(cx, cy, BlockTables.tableL[1] << 15,
                BlockTables.tableL[1] << 15, 0, 0);
        tile = index;
        direction = -1;
        size = -1;
        visible = true;
        phase = 0;
        hidden = false;
        resized = false;
        collided = false;
        stuck = false;
        color = type;
    }

    /**
     * Splits the section into codeUnits minus tensOf equal parts, finds which part the offset
     * falls in and adds that part's number to tensOf. When the two counts are equal, the result is
     * just tensOf.
     */
    public final int nextInt() {
        int subint = 0;
        int length = engine.codeUnits(tile);
        length -= engine.tensOf(tile);
        if (length != 0) {
            length = Level.divideFixedInt(engine.pathLength(tile),
                    length << 16);
            subint = Level.divideFixedInt(offset, length);
            subint >>= 16;
        }
        return engine.tensOf(tile) + subint;
    }

    /**
     * Moving forward on a non-end node, each whole section length is carried into the section that
     * nextNode returns; the last argument tells it whether this sprite leads its group. On an end
     * node the loop also triggers once the offset reaches four startX before the section end,
     * unless the sprite is stuck.
     */
    public final void step(int ticks) {
        offset += speed;

        if (speed > 0) {
            while (offset >= engine.pathLength(tile) || this.engine.isEndNode(
                    this.tile) && this.offset >= this.engine.pathLength(
                    this.tile) - this.startX * 2 - this.startX * 2
                    && !this.stuck) {
                if (!this.engine.isEndNode(this.tile)) {
                    this.offset -= this.engine.pathLength(this.tile);
                    this.tile = this.engine.nextNode(this.tile, this.laneIndex,
                            this.leader == this, true);
                } else {
                    // The sprite reached the end of the path: unlink it
                    // and remove it.
                    ChainSprite head = this.chainNext;
                    // chainNext is read before clearLinks wipes it. For colors other than 8, that
                    // neighbour becomes the head of a new group with no predecessor.
                    clearLinks();
                    if (this.color != 8) {
                        engine.sprites[spriteIndex].reset();
                        engine.sprites[spriteIndex].rootSprite = null;

                        head.chainPrev = null;
                        head.prev = null;
                        Level.linkGroup(head, head);
                    } else {
                        engine.removeChain(this);
                    }

                    // The removed sprite is counted, handed to addEntity and flagged for an end
                    // check, and step returns without moving it.
                    engine.stateTimer++;
                    engine.addEntity(this);
                    engine.endCheckPending = true;
                    return;
                }
            }
        } else if (!this.engine.isStartNode(this.tile)) {
            // Moving backwards: step back through the previous path
            // sections.
            while (this.offset < 0) {
                // Each negative offset borrows the previous section's length; for example, offset
                // -3 before a section of length 50 becomes 47.
                this.tile = this.engine.prevNode(this.tile, this.laneIndex);
                this.offset = this.engine.pathLength(this.tile) + this.offset;
            }
        }

        // setPathPosition fills engine.pathX and pathY, and their distance from the current
        // position becomes the delta that Mover.step receives.
        engine.setPathPosition(offset, tile);
        deltaX = engine.pathX - posX;
        deltaY = engine.pathY - posY;
        super.step(ticks);
    }

    public final void clearLinks() {
        this.next = null;
        this.prev = null;
        this.chainNext = null;
        this.chainPrev = null;
        this.pusher = null;
        this.leader = null;
    }

    /**
     * Repacks the sprites after this one so each sits behind its prev, one startX of each apart,
     * and stops at the first sprite on a start node. A negative result walks back through previous
     * sections on the leader's lane.
     */
    public final void restart() {
        for (ChainSprite cs = this.next; cs != null && !engine.isStartNode(
                cs.tile); cs = cs.next) {
            int nextOffset = 0;
            nextOffset =
                    cs.prev.offset - cs.prev.startX - cs.startX;
            int tileIndex = cs.prev.tile;
            if (!this.engine.isStartNode(tileIndex)) {
                while (nextOffset < 0) {
                    tileIndex = this.engine.prevNode(tileIndex, this.leader.laneIndex);
                    nextOffset += this.engine.pathLength(tileIndex);
                }
            }
            cs.offset = nextOffset;
            cs.tile = tileIndex;
        }
    }

    public final void attachTo(ChainSprite where) {
        if (where.color != 8) {
            // Link this sprite behind the given one.
            this.prev = where;

            this.chainPrev = where;
            where.next = this;
            where.chainNext = this;

            // A stuck target that is not moving forward stores this sprite's speed as the engine's
            // insertSpeed.
            if (where.stuck && where.speed <= 0) {
                engine.insertSpeed = this.speed;
            }

            if (!this.engine.reverseMode) {
                int speedInt = 0;
                // With a zero integer part, the tile's speed is used only if a color 8 sprite lies
                // from where onward; otherwise the speed is 0. The scaled value is then applied
                // from the chain head along every next link.
                if (this.speed >> 16 == 0) {
                    ChainSprite probe = where;
                    while (probe != null) {
                        if (probe.color == 8) {
                            break;
                        }
                        probe = probe.next;
                    }
                    if (probe != null) {
                        speedInt = engine.speedOf(this.tile);
                    } else {
                        speedInt = 0;
                    }
                } else {
                    speedInt = this.speed;
                }

                ChainSprite csi = engine.findHead(this);
                int speed = engine.scaleSpeed(speedInt);

                // Set everything to new speed.
                while (csi != null) {
                    csi.setSpeed(speed);
                    csi = csi.next;
                }
            } else {
                // Bring the linked sprites to the speed of the given one.
                int nsi = where.speed;

                // In reverse mode, only this sprite and the sprites after it take where's speed.
                ChainSprite csi = this;
                while (csi != null) {
                    csi.setSpeed(nsi);
                    csi = csi.next;
                }
            }

            engine.addPair(this, where);
        } else {
            ChainSprite owned = where;
            // Relink the neighbours of the given sprite to this one.
            if (owned.prev != null) {
                owned.prev.next = null;
                owned.prev.chainNext = this;
                this.chainPrev = this.chainPrev;
            }
            this.chainPrev = owned.chainPrev;
            if (owned.chainPrev != null) {
                owned.chainPrev.chainNext = this;
            }

            // apc is taken before clearLinks empties where, and the delay at the end is applied
            // from it.
            ChainSprite apc = owned.prev != null ? owned.prev : owned.chainPrev;

            // The merge and the group relink read this.pusher and where.leader, so they must run
            // before where's links are cleared.
            engine.mergeChains(this.pusher, where);

            Level.linkGroup(where.leader, this);

            engine.removeChain(where);

            where.clearLinks();

            engine.addEntity(where);
            engine.applyLinks();

            engine.applyDelay(apc, apc.speed);
        }
    }
}
