package unnamed;

import static org.junit.Assert.*;
import static unnamed.TileHost.*;

import org.junit.Test;

import unity.Host;

/** The tile slide's play after a match, from the launcher: the fall, bonus items, the big block. */
public class TileSlidePlayTest {

    // (3 * row + column) % 9 leaves no two neighbours alike
    static final String NO_MOVES = "012345" + "345678" + "678012" + "012345" + "345678" + "678012";
    // row 0 slid left by one lines up three 0s in column 0 with rows 1 and 2; row 4 slid left
    // by one joins its 7 to the two of row 5, so the board keeps a move whatever the refill
    static final String COLUMN_MATCH = "102345" + "012345" + "034512" + "123450" + "234517" + "345770";

    static long layer(String name) {
        return ((long[])get("bitboards"))[intOf(get(name))];
    }

    /** Lays the column match with an item on the given cell, slides row 0 and waits for play. */
    static void slideWithItemOn(int cell, int moves) throws Exception {
        set("progress", 0);
        setBoard(COLUMN_MATCH);
        ((long[])get("bitboards"))[intOf(get("charStep"))] = 1L << cell;
        Host.key(-5);
        Host.key(-3);
        waitFor("moveCount", moves);
        waitForState(5);
    }

    @Test
    public void theTilesAboveAMatchFallBeforeTheBoardTakesTheDrop() throws Exception {
        toMainMenu();
        play("Classic");
        // row 3 slid left by one holds three 0s; the tiles above them fall one row (row 4 slid
        // left by one joins its 7 to the two of row 5: a move stays whatever the refill)
        setBoard(NO_MOVES.substring(0, 18) + "100078" + "345678" + "687712");
        int[] before = colours();
        Host.key(-2);
        Host.key(-2);
        Host.key(-2);
        Host.key(-5);
        Host.key(-3);
        waitUntil("subState", new Integer(1));
        // the first match's tip holds the fall: the tiles above still stand where they were
        assertEquals(12, state());
        int[] falling = colours();
        for (int cell = 0; cell < 18; cell++)
            assertEquals("cell " + cell, before[cell], falling[cell]);
        assertTrue(intOf(get("dropFrames")) > 0);
        waitForState(5);
        int[] after = colours();
        for (int row = 1; row < 4; row++)
            for (int col = 0; col < 3; col++)
                assertEquals("cell " + (row * 6 + col), before[row * 6 + col - 6], after[row * 6 + col]);
        assertBoardFull();
        // the drop view has drawn the whole fall of one row
        assertTrue(intOf(get("boxY2")) >= 36);
    }

    @Test
    public void aBonusItemComesAsARingShowsOnTheNextMoveAndAMatchSpendsIt() throws Exception {
        toMainMenu();
        play("Classic");
        set("bonusChanceLimit", 100);
        setGame("bonusChance", new Integer(100));
        slideRowZeroLeft(COLUMN_MATCH);
        waitFor("moveCount", 1);
        waitForState(5);
        long item = layer("charStep");
        assertEquals(1, Long.bitCount(item));
        assertEquals(item, ((Long)get("bonusMask")).longValue());
        // no more items; the next move shows this one (laid off the match, on cell 35)
        set("bonusInterval", 0);
        slideWithItemOn(35, 2);
        assertEquals(1L << 35, layer("charStep"));
        assertEquals(0L, ((Long)get("bonusMask")).longValue());
        // a match that takes the item's cell spends it and frees its slot
        slideWithItemOn(6, 3);
        assertEquals(0L, layer("charStep"));
        assertEquals(-1, intOf(get("firstBonus")));
    }

    @Test
    public void aMatchOverTwoColumnsMakesABigBlockInEndless() throws Exception {
        toMainMenu();
        play("Endless");
        // row 0 slid left by one and row 1 make a group of six 0s over two rows
        setBoard("500078" + "000123" + NO_MOVES.substring(12));
        Host.key(-5);
        Host.key(-3);
        // the refill lays the block on the cleared cells; the match's tip holds the fall
        waitUntil("subState", new Integer(1));
        assertEquals(12, state());
        assertEquals(Boolean.TRUE, game("specialPlaced"));
        int corner = Long.numberOfTrailingZeros(layer("BIG_BLOCK_LAYER"));
        assertEquals(195L << corner, layer("BIG_BLOCK_LAYER"));
        int[] c = colours();
        assertEquals(c[corner], c[corner + 1]);
        assertEquals(c[corner], c[corner + 6]);
        assertEquals(c[corner], c[corner + 7]);
        assertTrue(c[corner] >= 0);
        // the block falls and the moves left are searched with it on the board
        waitForState(5);
        assertBoardFull();
    }
}
