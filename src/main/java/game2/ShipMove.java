/*
 * Movement for a shot owned by a CombatAgent. start sends it straight up at speed, and handleEvent
 * reacts to the actor it reached according to that actor's state. State 1 records a stat,
 * registers the shot with the owner and loads the next shot. State 4 turns vertical motion into
 * horizontal motion, and state 16 rests the shot on a body. State 0 chooses a side of a chain
 * ball, 0 or 1, and passes it to owner.planPath.
 */
package game2;

public final class ShipMove extends Mover {
    private CombatAgent owner;
    public int speed;

    public ShipMove(CombatAgent agent) {
        this.owner = agent;
    }

    private static int distanceSq(int x1, int y1, int x2, int y2) {
        // Squared distance built from Level.multiplyFixed. It is only compared in handleEvent, so
        // no root is taken.
        return Level.multiplyFixed(x1 - x2, x1 - x2) + Level.multiplyFixed(y1 - y2, y1 - y2);
    }

    public final boolean start() {
        deltaX = 0;
        // Negative deltaY with zero deltaX moves the shot straight up.
        deltaY = -this.speed;
        active = true;
        return true;
    }

    public final boolean isBusy() {
        return active;
    }

    public final void handleEvent(LevelActor nextTarget) {
        if (nextTarget.state == 1) {
            owner.scene.addStat(3, 1);
            owner.scene.poolEntities();
            owner.scene.entityList.comboLane = -1;
            owner.addEntity(this);
            owner.loadNextShot();
        }
        if (nextTarget.state == 4) {
            owner.scene.setMode2(3);
            // Horizontal speed becomes the old vertical speed times maxSteps, so the sign of the
            // upward motion carries over.
            this.deltaX = this.deltaY * nextTarget.maxSteps;
            this.deltaY = 0;
        }
        if (nextTarget.state == 16) {
            Mover ball = (MenuEntity) nextTarget.targetBody;
            if (owner.currentAction == 7) {
                owner.scene.entityList.popGroup(posX, ball.posY + ball.startY + 851968, -1);
            }
            // Marks the owner as waiting and snaps both posY and prevY onto the body's y offsets.
            owner.waiting = true;
            prevY = posY = ball.posY + ball.startY + this.startY;
        }
        if (nextTarget.state == 0) {
            int leftX;
            int leftY;
            int rightX;
            int rightY;
            Level level = owner.scene.entityList;
            ChainSprite ball = (ChainSprite) nextTarget.targetBody;
            // With action 7 the shot pops a group at its x instead of choosing a side, then
            // reactivates the owner.
            if (owner.currentAction == 7) {
                level.popGroup(this.posX, ball.posY + ball.startY + 851968, -1);
                owner.setActive(true);
                return;
            }
            int nextTarget2 = -1;
            // Without a next ball, the next-side point is found by walking back along the path by
            // twice startX from the ball's offset. The walk moves to previous nodes until the
            // distance is non-negative or a start node is reached. For example, offset 5 and
            // startX 4 give -3, and a previous node of length 20 turns that into 17.
            if (ball.next == null) {
                int target = ball.offset - (ball.startX << 1);
                int node = ball.tile;
                while ((target < 0) && (!level.isStartNode(node))) {
                    node = level.prevNode(node, ball.laneIndex);
                    target += level.pathLength(node);
                }
                level.setPathPosition(target, node);
                rightX = level.pathX;
                rightY = level.pathY;
            } else {
                rightX = ball.next.posX;
                rightY = ball.next.posY;
            }
            // Without a prev ball, the walk goes forward instead, subtracting node lengths while
            // the target exceeds the current node's length.
            if (ball.prev == null) {
                boolean isBackup = false;
                int target = ball.offset + (ball.startX << 1);
                int node = ball.tile;
                while (target > level.pathLength(node)) {
                    target -= level.pathLength(node);
                    node = level.nextNode(node, ball.laneIndex, ball.leader == ball, isBackup);
                }
                level.setPathPosition(target, node);
                leftX = level.pathX;
                leftY = level.pathY;
            } else {
                leftX = ball.prev.posX;
                leftY = ball.prev.posY;
            }
            // down measures the distance to the next-side point, and up the distance to the
            // prev-side point.
            int down = distanceSq(rightX, rightY, posX, posY);
            int up = distanceSq(leftX, leftY, posX, posY);
            // While the game is active and the ball's color is not 8, hidden neighbours decide the
            // side. A hidden neighbour ball or path node on the next side gives 1, and one on the
            // prev side gives 0. When both neighbour balls exist, the next ball is checked first.
            if (owner.scene.isGameActive() && ball.color != 8) {
                if ((ball.next != null) && (ball.prev != null)) {
                    if (!ball.next.visible) {
                        nextTarget2 = 1;
                    } else if (!ball.prev.visible) {
                        nextTarget2 = 0;
                    }
                } else if ((ball.next == null) && (ball.prev != null)) {
                    if (ball.prev.visible) {
                        if (owner.scene.entityList.pathVisible[level.prevNode(ball.tile, ball.laneIndex)]) {
                        } else {
                            nextTarget2 = 1;
                        }
                    } else {
                        nextTarget2 = 0;
                    }
                } else if ((ball.next != null) && (ball.prev == null)) {
                    if (!ball.next.visible) {
                        nextTarget2 = 1;
                    } else if (owner.scene.entityList.pathVisible[level.nextNode(ball.tile, ball.laneIndex, ball.leader == ball, false)]) {
                    } else {
                        nextTarget2 = 0;
                    }
                } else if ((ball.next == null) && (ball.prev == null)) {
                    if (owner.scene.entityList.pathVisible[level.prevNode(ball.tile, ball.laneIndex)]) {
                        if (owner.scene.entityList.pathVisible[level.nextNode(ball.tile, ball.laneIndex, ball.leader == ball, false)]) {
                        } else {
                            nextTarget2 = 0;
                        }
                    } else {
                        nextTarget2 = 1;
                    }
                }
            }
            // Otherwise the nearer point decides. 1 is chosen when the prev side is closer, and 0
            // when the next side is closer or the distances tie. Color 8 always takes 1.
            if (nextTarget2 == -1) {
                if ((down > up) || (ball.color == 8)) {
                    nextTarget2 = 1;
                } else {
                    nextTarget2 = 0;
                }
            }
            owner.planPath(this.posX, this.posY, ball, nextTarget2);
        }
    }
}
