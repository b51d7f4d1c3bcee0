/*
 * Tests the bubble board's matching, dropping and scoring on a BoardCanvas built without the host.
 * Each test colours cells with put, then imitates a finished shot by setting the board's target
 * fields through reflection and calling landShot. It then reads the removed and launched flags,
 * the score and the stack. The 15 by 15 grid is the board's own array, so writes to it change the
 * board directly.
 */
package game2;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import unity.Host;

/** The board's rules on a board of its own, without the host: matching, dropping, scoring. */
public class BoardRulesTest {

    /**
     * These are colour codes given to Ball.encode; a landed ball's state is expected to keep one
     * tenth of its code.
     */
    static final int RED = 10, GREEN = 20, BLUE = 30;

    BoardCanvas board;
    Ball[][] grid;

    @Before
    public void emptyBoard() throws Exception {
        board = new BoardCanvas(null, 0);
        grid = (Ball[][])Host.get(board, "grid");
        // Every cell gets a code 0 ball at its pixel position; only cells that put gives a colour
        // take part in a test.
        for (int c = 0; c < 15; c++)
            for (int r = 0; r < 15; r++) {
                grid[c][r] = new Ball(0, c, r, board);
                grid[c][r].setPosition(BoardCanvas.cellPixelX(c, r), BoardCanvas.encodeLevel(r));
            }
        // A stray ball far away keeps the board from counting as cleared.
        put(12, 2, BLUE);
    }

    void put(int c, int r, int code) {
        grid[c][r].encode(code);
    }

    void set(String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in BoardCanvas itself, and setAccessible
        // lets private ones be written.
        Field f = BoardCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(board, value);
    }

    /** Lands a ball of the given colour in cell (c, r) as a finished shot does. */
    void land(int c, int r, int code) throws Exception {
        // The board's current ball is recoloured and used as the shot.
        Ball shot = (Ball)Host.get(board, "currentBall");
        shot.encode(code);
        set("target", grid[c][r]);
        set("hasTarget", Boolean.TRUE);
        set("shotInFlight", Boolean.TRUE);
        // The target and the flags are set first, because landShot acts on them; test 407 shows
        // that hasTarget false takes another path.
        Host.call(board, "landShot");
    }

    int score() {
        return ((Integer)Host.get(board, "score")).intValue();
    }

    @Test
    public void threeOfAColourPopAndScoreTenEach() throws Exception {
        // Two reds and the landed third at (6,2) make a row of three: all pop, the landed ball
        // gets animation 4, and 3 × 10 = 30.
        put(4, 2, RED);
        put(5, 2, RED);
        land(6, 2, RED);
        assertTrue(grid[4][2].removed && grid[5][2].removed && grid[6][2].removed);
        assertEquals(4, grid[6][2].animType);
        assertEquals(30, score());
    }

    @Test
    public void aGroupOfMoreThanThirtyPopsWhole() throws Exception {
        // Three rows of eleven reds plus the landed one make a group of 34.
        for (int r = 3; r < 6; r++)
            for (int c = 2; c < 13; c++)
                put(c, r, RED);
        land(2, 6, RED);
        for (int r = 3; r < 6; r++)
            for (int c = 2; c < 13; c++)
                assertTrue(grid[c][r].removed);
    }

    @Test
    public void twoOfAColourOrAnotherColourInBetweenStay() throws Exception {
        put(4, 2, RED);
        put(5, 2, GREEN);
        land(6, 2, RED);
        assertFalse(grid[4][2].removed || grid[6][2].removed);
        // The landed red stays with its colour: extractBits(state, 120) gives RED/10 = 1.
        assertEquals(RED / 10, Ball.extractBits(grid[6][2].state, 120));
        assertEquals(0, score());
    }

    @Test
    public void ballsHangingOnlyFromAPoppedGroupFallAndScore() throws Exception {
        put(4, 2, RED);
        put(5, 2, RED);
        // (5,3) hangs from the reds only; (8,3) hangs from (8,2), which stays.
        put(5, 3, GREEN);
        put(8, 2, BLUE);
        put(8, 3, GREEN);
        // The three reds score 30 and the falling green scores 10, for 40; launched marks a ball
        // that falls.
        land(6, 2, RED);
        assertTrue(grid[5][3].launched);
        assertFalse(grid[8][3].launched);
        assertEquals(40, score());
    }

    @Test
    public void aShotThatFindsNoCellGoesBackOnTheStack() throws Exception {
        SlotStack stack = (SlotStack)Host.get(board, "aimer");
        // The cannon already holds the next ball, as after every shot.
        ((BudgetTracker)Host.get(board, "cursor")).setLevel(GREEN);
        // With no target the shot is pushed back onto the stack, raising its top by one.
        int top = stack.top;
        Ball shot = (Ball)Host.get(board, "currentBall");
        shot.encode(RED);
        set("hasTarget", Boolean.FALSE);
        Host.call(board, "landShot");
        assertEquals(top + 1, stack.top);
    }

    @Test
    public void whenTheStackRunsOutTheLineRisesARowAndTheStackRefills() throws Exception {
        SlotStack stack = (SlotStack)Host.get(board, "aimer");
        // With capacity 8 and the board marked changed, one tick raises the line a row (rowOffset
        // 1), gives cell (5,12) phase 12 and refills the stack to a top of 7.
        stack.capacity = 8;
        set("boardChanged", Boolean.TRUE);
        board.tick(0);
        assertEquals(new Integer(1), Host.get(board, "rowOffset"));
        assertEquals(12, grid[5][12].phase);
        assertEquals(7, stack.top);
    }
}
