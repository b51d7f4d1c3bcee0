/*
 * Keeps one ball's packed type code, position and motion, and advances it by one game tick at a
 * time. encode() unpacks a decimal code into bit fields of state and, depending on which digits
 * are set, adds further fields and an animation type; extractBits() reads those fields back by
 * mask. move() adds an optional one-unit jitter and integrates dx, dy and ddy into posX and posY.
 * update() steps the animation frame and runs the launch flight, which ends with callbacks into
 * the owning BoardCanvas and a return to the home cell.
 */
package game2;

public final class Ball extends Bounds
{

    /**
     * Builds the ball as the two-argument constructor does, then records the home column and row
     * that update() uses to put the ball back when a launch ends.
     */
    public Ball(int i, int j, int k, BoardCanvas _game)
    {
        this(i, _game);
        homeCol = j;
        homeRow = k;
    }

    /**
     * Sets every flag, counter and motion value to rest and keeps the board for callbacks;
     * encode(0) finds every digit zero, so neither branch adds bits and state ends at 0.
     */
    public Ball(int i, BoardCanvas _game)
    {
        phase = -1;
        active = true;
        launched = false;
        stuck = false;
        fireQueued = false;
        ticks = 0;
        hitWall = false;
        drifting = false;
        driftPhase = 0;
        kind = 0;
        dx = 0;
        dy = 0;
        ddy = 0;
        spawned = false;
        animType = 0;
        frame = 0;
        tick = 0;
        finished = false;
        game = _game;
        encode(0);
    }

    /**
     * Returns flags, counters and animation to rest and sets checkable so the ball can join flood
     * fills again; state, ticks, spawned, position and home cell are left as they are.
     */
    public void reset()
    {
        phase = -1;
        active = true;
        launched = false;
        stuck = false;
        hitWall = false;
        drifting = false;
        driftPhase = 0;
        kind = 0;
        dx = 0;
        dy = 0;
        ddy = 0;
        animType = 0;
        frame = 0;
        tick = 0;
        finished = false;
        fireQueued = false;
        checkable = true;
        removed = false;
        onPath = false;
    }

    /**
     * Masks 7, 120, 896, 3072 and 28672 read back the ones, tens, hundreds, thousands and
     * ten-thousands digits placed at shifts 0, 3, 7, 10 and 12. Example: encode(23) first gives 3
     * | 2 << 3 = 19, so the tens field reads 2 and the ones field 3.
     */
    public void encode(int i)
    {
        // the decimal digits of the code are packed into the low bit fields
        state = 0;
        int j = i % 10;
        state |= j;
        j = (i / 10) % 10;
        state |= j << 3;
        j = (i / 100) % 10;
        state |= j << 7;
        j = (i / 1000) % 10;
        state |= j << 10;
        j = (i / 0x2710) % 10;
        state |= j << 12;
        // A nonzero tens digit selects the switch on the ones digit, and ones digits above 4 add
        // nothing there.
        int k = extractBits(state, 120);
        if(k != 0)
        {
            int l = extractBits(state, 7);
            switch(l)
            {
            // With ones digit 0, a thousands digit of 3 leads to the ten-thousands test; any other
            // value stores tens minus one at bit 15.
            case 0: // '\0'
                int j1 = extractBits(state, 3072);
                if(j1 == 3)
                {
                    int l2 = extractBits(state, 28672);
                    if(l2 == 1 || l2 == 2)
                    {
                        state |= 0x40000;
                        // Shift binds after +, so this stores (4 + l2 - 1) << 19, which is 4 for
                        // l2 = 1 and 5 for l2 = 2.
                        state |= 4 + (l2 - 1) << 19;
                        // The defaults 9 and 6 are stored only when hundreds is 6; when tens is 9
                        // or hundreds is 7 the block is skipped and neither value is written.
                        int k3 = 9;
                        int i4 = 6;
                        if(extractBits(state, 120) != 9 && extractBits(state, 896) != 7)
                        {
                            if(extractBits(state, 896) != 6)
                            {
                                k3 = extractBits(state, 120) - 1;
                                i4 = extractBits(state, 896);
                            }
                            state |= 0 + k3 << 23;
                            state |= 0 + i4 << 27;
                        }
                    } else
                    {
                        int j3 = extractBits(state, 120) - 1;
                        int k4 = extractBits(state, 896);
                        state |= 0 + j3 << 15;
                        state |= 0 + k4 << 19;
                    }
                } else
                {
                    state |= 0 + (extractBits(state, 120) - 1) << 15;
                }
                break;

            case 1: // '\001'
            case 2: // '\002'
                // tick is seeded in steps of 6 because update() takes tick / 6 modulo 14 or 2, so
                // the ball starts on a random frame of its cycle.
                if(l == 2)
                {
                    animType = 2;
                    tick = BoardCanvas.randomInt(2) * 6;
                } else
                {
                    animType = 1;
                    tick = (byte)(BoardCanvas.randomInt(14) * 6);
                }
                int j2 = 0 + (extractBits(state, 120) - 1);
                int l3 = 6 + (extractBits(state, 7) - 1);
                state |= j2 << 15;
                state |= l3 << 19;
                int k2 = extractBits(state, 120) - 1;
                state |= 0 + k2 << 23;
                break;

            // Example: encode(23) lands here with tens 2, so i1 = 1 is stored at both bit 15 and
            // bit 23, and animType becomes the three-frame cycle.
            case 3: // '\003'
                kind = 3;
                int i1 = extractBits(state, 120) - 1;
                state |= 0 + i1 << 15;
                state |= 0 + i1 << 23;
                tick = 0;
                animType = 3;
                break;

            case 4: // '\004'
                state |= 0x40000;
                state |= 0x80000;
                int j4 = extractBits(state, 120) - 1;
                state |= 0 + j4 << 23;
                break;
            }
        } else
        {
            // With tens zero, a thousands digit of 1 or 2 sets bit 18 and puts 7 + thousands at
            // bit 19. If the ones digit is 4, that value goes at bit 27 instead, together with
            // bits 19 and 26. Otherwise a hundreds digit of 6 stores 8 and 6, and a ten-thousands
            // digit from 3 to 6 sets bits 17 and 18.
            int i2 = extractBits(state, 3072);
            if(i2 == 1 || i2 == 2)
            {
                int k1 = extractBits(state, 7);
                if(k1 == 4)
                {
                    state |= 0x40000;
                    state |= 0x80000;
                    state |= 0x4000000;
                    // This uses digit 3 as read from state above. Shift binds after +,
                    // so the value is (7 + digit3) << 27.
                    state |= 7 + i2 << 27;
                } else
                {
                    state |= 0x40000;
                    state |= 7 + i2 << 19;
                }
            } else
            if(extractBits(state, 896) == 6)
            {
                state |= 8 << 15;
                state |= 6 << 19;
            } else
            {
                int l1 = extractBits(state, 28672);
                if(l1 >= 3 && l1 <= 6)
                {
                    state |= 0x60000;
                }
            }
        }
        // Ones digit 5 adds fixed bits after either branch, including when tens is zero: 0x48000
        // sets bits 15 and 18, and 0x300000 sets bits 20 and 21.
        int i3 = extractBits(state, 7);
        if(i3 == 5)
        {
            state |= 0x48000;
            state |= 0x300000;
        }
    }

    public int getState()
    {
        return state;
    }

    /**
     * Puts the ball at (i, j) and stores the same point as its extent and anchor, then sets speed
     * to the point's distance from the board centre cell.
     */
    public void setPosition(int i, int j)
    {
        extentX = i;
        anchorX = i;
        super.posX = i;
        extentY = j;
        anchorY = j;
        super.posY = j;
        // The squared distance from the board centre cell (CELL_RATIO, CELL_SPAN), in 16.16.
        int k = FixedMath.mulFixed(i - BoardCanvas.CELL_RATIO, i - BoardCanvas.CELL_RATIO) + FixedMath.mulFixed(j - BoardCanvas.CELL_SPAN, j - BoardCanvas.CELL_SPAN);
        // The initial guess is (k + 1.0) / 2, and each step averages the guess with k / guess,
        // dividing in 64 bits to keep 16.16 precision. Example: k = 4.0 (0x40000) starts at 2.5,
        // then runs 2.05, about 2.0006, then 2.0 (0x20000).
        int i1 = k + 0x10000 >> 1;
        int j1 = 8;
        // Newton iterations for the 16.16 fixed-point square root
        do
        {
            i1 = (int)(i1 + (((long)k << 32) / i1 >> 16) >> 1);
        } while(--j1 != 0);

        speed = i1;
    }

    /**
     * With drifting on, the ball alternates between a one-unit step in a randomly picked direction
     * and a step back on the next call, so the jitter nets to zero over two calls.
     */
    public void move()
    {
        if(drifting)
        {
            // i is the signed step: 1 when a new direction is picked, -1 when the previous step is
            // undone.
            int i = -1;
            if(driftPhase == -1)
            {
                i = 1;
                // The running sum starts at -1, so with six weights of 1 the sums are 0 to 5 and a
                // random value v picks index v; j1 ends at 5, the bound passed to randomInt.
                int j1 = -1;
                for(int l1 = 0; l1 < SPEED_STEPS.length; l1++)
                {
                    j1 += SPEED_STEPS[l1];
                }

                int i2 = BoardCanvas.randomInt(j1);
                j1 = -1;
                for(int i1 = 0; i1 < SPEED_STEPS.length; i1++)
                {
                    j1 += SPEED_STEPS[i1];
                    if(j1 >= i2)
                    {
                        driftPhase = i1;
                        break;
                    }
                }

            }
            // Phase 0 lowers x, 1 lowers x and y, 2 raises x and lowers y, 3 raises x, 4 raises
            // both, and 5 lowers x and raises y, each by i << 16.
            switch(driftPhase)
            {
            case 0: // '\0'
            {
                int i1 = super.posX;
                int j1 = i << 16;
                int l1 = i1 - j1;
                super.posX = l1;
                break;
            }

            case 1: // '\001'
            {
                int i2 = super.posX;
                int j2 = i << 16;
                int k2 = i2 - j2;
                super.posX = k2;
                i2 = super.posY;
                j2 = i << 16;
                k2 = i2 - j2;
                super.posY = k2;
                break;
            }

            case 2: // '\002'
            {
                int j3 = super.posX;
                int k3 = i << 16;
                int l2 = j3 + k3;
                super.posX = l2;
                j3 = super.posY;
                k3 = i << 16;
                l2 = j3 - k3;
                super.posY = l2;
                break;
            }

            case 3: // '\003'
            {
                int k3 = super.posX;
                int l3 = i << 16;
                int l2 = k3 + l3;
                super.posX = l2;
                break;
            }

            case 4: // '\004'
            {
                int k1 = super.posX;
                int l2 = i << 16;
                int i3 = k1 + l2;
                super.posX = i3;
                k1 = super.posY;
                l2 = i << 16;
                i3 = k1 + l2;
                super.posY = i3;
                break;
            }

            case 5: // '\005'
            {
                int l1 = super.posX;
                int i3 = i << 16;
                int j3 = l1 - i3;
                super.posX = j3;
                l1 = super.posY;
                i3 = i << 16;
                j3 = l1 + i3;
                super.posY = j3;
                break;
            }
            }
            // After an undo step, driftPhase goes back to -1 so the next call picks a fresh
            // direction.
            if(i == -1)
            {
                driftPhase = -1;
            }
        }
        // The position moves with dy from before this call's ddy is added.
        int k = super.posY + dy;
        super.posY = k;
        k = super.posX + dx;
        super.posX = k;
        k = dy + ddy;
        dy = k;
    }

    /**
     * Types 1 and 2 change frame every 6 ticks over 14 and 2 frames; types 3 to 8 change every 2
     * ticks. Types 4 to 7 call setBubbleState(0, this) on each tick that lands on their last
     * frame.
     */
    public void update()
    {
        int k = ++tick;
        switch(animType)
        {
        case 1: // '\001'
            k = tick / 6;
            k = k % 14;
            frame = k;
            break;

        case 2: // '\002'
            k = tick / 6;
            k = k % 2;
            frame = k;
            break;

        case 3: // '\003'
            k = tick / 2;
            k = k % 3;
            frame = k;
            break;

        case 4: // '\004'
            k = tick / 2;
            k = k % 5;
            frame = k;
            if(k == 4)
            {
                game.setBubbleState(0, this);
            }
            break;

        case 5: // '\005'
            k = tick / 2;
            k = k % 5;
            frame = k;
            if(k == 4)
            {
                game.setBubbleState(0, this);
            }
            break;

        case 6: // '\006'
            k = tick / 2;
            k = k % 6;
            frame = k;
            if(k == 5)
            {
                game.setBubbleState(0, this);
            }
            break;

        case 7: // '\007'
            k = tick / 2;
            k = k % 6;
            frame = k;
            if(k == 5)
            {
                game.setBubbleState(0, this);
            }
            break;

        case 8: // '\b'
            k = tick / 2;
            k = k % 4;
            frame = k;
            break;
        }
        // The bouncing flight runs only for launched balls whose thousands field is 0, whose ones
        // field is not 5 and that are not stuck.
        if(launched && extractBits(state, 0xc00) == 0 && extractBits(state, 7) != 5 && !stuck)
        {
            // On the first tick past maxTick, posY is clamped to it, ddy is cleared, fixed dx and
            // dy are set and hitWall is marked.
            if(!hitWall && super.posY > BoardCanvas.maxTick)
            {
                hitWall = true;
                dy = 100000;
                super.posY = BoardCanvas.maxTick;
                ddy = 0;
                dx = 0x61a80;
            }
            // Reversing dy at maxTick and three units short of it keeps the ball bouncing in that
            // band while dx carries it along x.
            if(hitWall && (super.posY > BoardCanvas.maxTick || super.posY < BoardCanvas.maxTick - 0x30000))
            {
                dy = -dy;
            }
            // Once past frameCount, the ball is pinned one unit beyond it. Because posX stays past
            // frameCount, every later update makes dy positive again after the band reversal and
            // adds 2.0, so the ball keeps speeding up along y.
            if(hitWall && super.posX > BoardCanvas.frameCount)
            {
                super.posX = 0x10000 + BoardCanvas.frameCount;
                dx = 0;
                dy = dy >= 0 ? dy : -1 * dy;
                dy += 0x20000;
            }
            // Fifteen units past maxTick, handleShot is called before the ball is cleared and sent
            // home, so it still sees the final position and state.
            if(hitWall && super.posY > BoardCanvas.maxTick + 0xf0000)
            {
                game.handleShot(this);
                animType = 0;
                launched = false;
                super.posY = BoardCanvas.encodeLevel(homeRow);
                super.posX = BoardCanvas.cellPixelX(homeCol, homeRow);
                dy = 0;
                state = 0;
                dx = 0;
                dy = 0;
                ddy = 0;
                hitWall = false;
            }
        } else
        if(launched && super.posY > BoardCanvas.maxTick)
        {
            // Launched balls that skip the bouncing flight return home here without a handleShot
            // call, and stuck is also cleared.
            launched = false;
            super.posY = BoardCanvas.encodeLevel(homeRow);
            super.posX = BoardCanvas.cellPixelX(homeCol, homeRow);
            dy = 0;
            state = 0;
            dx = 0;
            dy = 0;
            ddy = 0;
            animType = 0;
            stuck = false;
        }
        // ticks counts every update and is reset only when a fire happens. A queued fire waits
        // until the ball is moving and at least 9 ticks have passed, then stops the ball and
        // passes it to applyTile with ownerId.
        ticks++;
        if(fireQueued && (dx != 0 || dy != 0) && ticks >= 9)
        {
            ticks = 0;
            fireQueued = false;
            dx = 0;
            dy = 0;
            game.applyTile(this, ownerId);
        }
    }

    /**
     * Returns the field selected by mask j, shifted down to bit 0; any j other than the nine
     * listed masks returns 0. Example: extractBits(19, 120) = (19 & 0x78) >> 3 = 2.
     */
    public static int extractBits(int i, int j)
    {
        int k = 0;
        switch(j)
        {
        case 7: // '\007'
            k = i &= 7;
            break;

        case 120: // 'x'
            k = i &= 0x78;
            k >>= 3;
            break;

        case 896: // '\u0380'
            k = i &= 0x380;
            k >>= 7;
            break;

        case 3072: 
            k = i &= 0xc00;
            k >>= 10;
            break;

        case 28672: 
            k = i &= 0x7000;
            k >>= 12;
            break;

        case 491520: 
            k = i &= 0x78000;
            k >>= 15;
            break;

        case 7864320: 
            k = i &= 0x780000;
            k >>= 19;
            break;

        case 125829120: 
            k = i &= 0x7800000;
            k >>= 23;
            break;

        case 2013265920: 
            k = i &= 0x78000000;
            k >>= 27;
            break;
        }
        return k;
    }

    public int phase;
    public boolean active;
    public boolean launched;
    public boolean stuck;
    public boolean fireQueued;
    public int ticks;
    public int ownerId;
    private boolean hitWall;
    /**
     * Weights for the six drift directions in move(); the running-sum pick there depends on the
     * array having one entry per switch case.
     */
    private static int SPEED_STEPS[] = {
        1, 1, 1, 1, 1, 1
    };
    public boolean drifting;
    /**
     * -1 makes the next drifting move() pick a new direction; any other value is undone with a
     * reverse step and then reset to -1.
     */
    private int driftPhase;
    public int kind;
    public int variant;
    /**
     * Packed fields written by encode() and read through extractBits(); update() zeroes it when a
     * launch ends.
     */
    public int state;
    public int rowIndex;
    public int colIndex;
    public int anchorX;
    public int anchorY;
    /**
     * Distance from the board centre cell in 16.16, set by setPosition().
     */
    public int speed;
    public int bounceCount;
    /**
     * Per-tick velocity, plus the amount added to dy each tick, in the same fixed-point units as
     * posX and posY.
     */
    public int dx;
    public int dy;
    public int ddy;
    public boolean spawned;
    /**
     * Home cell that update() converts back to a position through BoardCanvas.encodeLevel and
     * cellPixelX.
     */
    public int homeCol;
    public int homeRow;
    /**
     * Selects the frame cycle in update(); 0 and values above 8 leave frame unchanged.
     */
    public int animType;
    public int frame;
    public int rowCount;
    public int colCount;
    /**
     * Animation counter that encode() may seed with an offset.
     */
    public int tick;
    public int alive;
    public boolean finished;
    /** countConnected joins only checkable balls. */
    public boolean checkable = true;
    /** removed and onPath keep a ball out of the flood fills. */
    public boolean removed;
    public boolean onPath;
    /**
     * Board that receives the setBubbleState, handleShot and applyTile callbacks.
     */
    private BoardCanvas game;
}
