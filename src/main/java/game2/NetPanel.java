/*
 * Animates a net strip along the bottom of the field through states 0 hidden, 1 entering, 2 moving
 * and 3 exiting. enter and exit request changes, and update advances the animations and completes
 * the entering and exiting phases. checkExit ends the moving phase once timer 1 passes a limit set
 * by treasure level, and calling enter while moving restarts that timer. load must run before the
 * other methods, which use its animations.
 */
package game2;

import javax.microedition.lcdui.Graphics;

public final class NetPanel extends Mover {
    private int state;
    private Game host;
    private LevelActor netAnim;
    private LevelActor moveAnim;
    private LevelActor exitAnim;
    private int baseY;

    public NetPanel(Game host) {
        this.host = host;
    }

    private int getHeight() {
        return this.netAnim.getHeightOf(6);
    }

    public final void update() {
        if (this.state != 0) {
            this.moveAnim.advance(false);
            this.exitAnim.advance(false);
            if (this.state == 1) {
                // Entering ends when the entry animation finishes. exitAnim then switches to its
                // move sequence, the net animation restarts and timer 1 starts counting for
                // checkExit.
                if (this.exitAnim.isAtEnd()) {
                    this.state = 2;
                    LevelActor.resetTimer(1);
                    this.exitAnim.selectByName("move");
                    this.moveAnim.reset();
                    return;
                }
            } else if (this.state == 3 && this.exitAnim.isAtEnd()) {
                this.state = 0;
            }
        }
    }

    public final void enter() {
        if (this.state != 0) {
            if (this.state == 2) {
                LevelActor.resetTimer(1);
                return;
            }
            // Calling enter while already entering changes nothing.
            if (this.state != 3) {
                return;
            }
            // Reversing an exit midway: the entry animation starts as many steps in as the exit
            // had left.
            int i = this.exitAnim.remainingSteps();
            this.exitAnim.selectByName("enter");
            this.exitAnim.setIndex(i);
        } else {
            this.exitAnim.selectByName("enter");
        }
        this.state = 1;
    }

    public final void exit() {
        if (this.isMoving() || this.state == 1) {
            this.state = 3;
            this.exitAnim.selectByName("exit");
        }
    }

    public final void checkExit() {
        // The limit comes from tableT indexed by treasure level 3.
        int i = BlockTables.tableT
                [this.host.soundManager.getTreasureLevel(3)];
        if (this.isMoving()
                && LevelActor.elapsed(1) > i) {
            this.state = 3;
            this.exitAnim.selectByName("exit");
        }
    }

    public final void paint(Graphics g) {
        int drawX = this.host.camera.speed;
        int w = this.host.camera.state;

        if (this.state != 0) {
            // Frame 6 is the reference frame; the strip shifts by how far the current exitAnim
            // frame's tile x differs from it.
            int dx = this.netAnim.tileXs[6] - this.netAnim.tileXs[this.exitAnim.currentFrame()];
            int nx = drawX + dx;
            // Widen the area by however far it shifted left of the board.
            if (nx < drawX) {
                // With drawX 10, w 100 and nx 4, w becomes 106, so the right edge stays at 110.
                w = drawX + w - nx;
            }
            drawX = nx;
            int drawY;
            // While moving the net sits at baseY; otherwise it is lifted by the y difference
            // between frame 6 and the current exit frame.
            if (this.state == 2) {
                drawY = this.baseY;
            } else {
                drawY = this.baseY - (this.netAnim.tileYs[6] - this.netAnim.tileYs[this.exitAnim.currentFrame()]);
            }
            Game.drawTiledRegion(g, this.netAnim, this.moveAnim.currentFrame(), drawX, drawY, w, this.getHeight());
        }
    }

    public final void load() {
        this.netAnim = new LevelActor(this.host, false, false, false);
        this.netAnim.loadLevel("/net.png", "/net.dat", "/net.ani");
        this.exitAnim = new LevelActor(this.netAnim);
        this.moveAnim = new LevelActor(this.netAnim);
        this.moveAnim.selectByName("net");
    }

    public final void reset() {
        this.state = 0;
        // Puts the net's bottom at camera.getTotal(), using frame 6's height.
        this.baseY = this.host.camera.getTotal() - this.getHeight();
        // Shifting by 15 gives half the field width and half the net height in 16.16 units.
        super.start(this.host.camera.getCenterY() << 16, this.host.camera.getTotal() << 16, this.host.getFieldWidth() << 15, this.getHeight() << 15, 0, 0);
    }

    public final boolean isMoving() {
        return this.state == 2;
    }
}
