/*
 * Keeps a count of filled slots over a fixed pool of 13 balls. Slot 0 carries a tile value drawn
 * from rng.getTilesLeft(), redrawn on a push into an empty stack, on each pop and on reset.
 */
package game2;

public final class SlotStack {
    private BoardCanvas rng;
    public Ball[] slots;
    public int top = 0;
    public int capacity;

    public SlotStack(BoardCanvas rng) {
        this.rng = rng;
        this.slots = new Ball[13];
        for (int i = 0; i < this.slots.length; i++) {
            this.slots[i] = new Ball(0, rng);
        }
    }

    public final boolean push(Ball ball) {
        // Pushes stop at 12, one below the pool size.
        if (this.top < this.slots.length - 1) {
            this.slots[this.top].encode(0);
            if (this.top == 0) {
                int tile = this.rng.getTilesLeft();
                this.slots[0].encode(tile);
            }
            this.top++;
            return true;
        }
        return false;
    }

    public final int peek() {
        return this.slots[0].getState();
    }

    public final int pop() {
        if (this.top == 0) {
            return 0;
        }
        this.top--;
        int result = this.slots[0].getState();
        int tile = this.rng.getTilesLeft();
        this.slots[0].encode(tile);
        return result;
    }

    public final void reset() {
        this.top = 0;
        // The loop leaves top equal to capacity, or 0 when capacity is not positive.
        for (int i = 0; i < this.capacity; i++) {
            this.top++;
        }
        int tile = this.rng.getTilesLeft();
        this.slots[0].encode(tile);
    }
}
