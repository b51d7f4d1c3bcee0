/*
 * Keeps a budget held between two bounds, plus one pending value stored in the state of a Ball.
 * setLevel stores the value, hasPending tests it, and takePending returns it and then passes 0 to
 * encode.
 */
package game2;

public final class BudgetTracker {
    public int budget;
    public Ball queue;
    public BoardCanvas host;
    public int pendingA;
    public int pendingB;

    public BudgetTracker(BoardCanvas host) {
        this.host = host;
        this.queue = new Ball(0, null);
    }

    public final void setLevel(int stage) {
        this.queue.state = stage;
    }

    public final void adjustBudget(int delta, int direction) {
        // Direction -3 lowers the budget and -4 raises it, each only while the budget is inside
        // its bound, and the result is then clamped. For example, 228800 minus 100 gives 228763.
        // Any other direction is ignored.
        if (direction == -3 && this.budget > 228763) {
            this.budget -= delta;
            this.budget = this.budget < 228763 ? 228763 : this.budget;
        }
        if (direction == -4 && this.budget < 388898) {
            this.budget += delta;
            this.budget = this.budget > 388898 ? 388898 : this.budget;
        }
    }

    public final boolean hasPending() {
        if (this.queue.getState() != 0) {
            return true;
        }
        return false;
    }

    public final int takePending() {
        int result = this.queue.getState();
        this.queue.encode(0);
        return result;
    }
}
