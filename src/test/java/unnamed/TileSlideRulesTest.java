package unnamed;

import static org.junit.Assert.*;
import static unnamed.TileHost.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unity.Host;

/**
 * The tile slide's rules: the flood fill that finds matches, bombs, drops, the move finder and
 * the high score table. The suite runs in the host (the canvas needs its display); the game
 * waits on the main menu while the rules are called on its classes.
 */
public class TileSlideRulesTest {

    // (3 * row + column) % 9: no two neighbours share a colour, and no slide makes a match
    static final String NO_MOVES = "012345" + "345678" + "678012" + "012345" + "345678" + "678012";

    @BeforeClass
    public static void startOnce() throws Exception {
        toMainMenu();
    }

    static long layer(String name) {
        return ((long[])get("bitboards"))[intOf(get(name))];
    }

    static long bits(int... cells) {
        long b = 0L;
        for (int i = 0; i < cells.length; i++)
            b |= 1L << cells[i];
        return b;
    }

    /** NO_MOVES with cells 1 and 6 turned to colour 0, joining cell 0 in an L of three. */
    static void layL() {
        setBoard("002345" + "045678" + NO_MOVES.substring(12));
    }

    static void findGroups() throws Exception {
        Host.call(canvas, "findGroups", get("bitboards"), Boolean.TRUE);
    }

    @Test
    public void floodFillFindsAnLShapedGroupOfThreeAndNoPair() throws Exception {
        layL();
        findGroups();
        assertEquals(1, intOf(get("foundFlag")));
        assertEquals(bits(0, 1, 6), ((long[])get("cellMasks"))[0]);
        assertEquals(bits(0, 1, 6), layer("MATCHED_LAYER"));
        setBoard("002345" + NO_MOVES.substring(6));
        findGroups();
        assertEquals(0, intOf(get("foundFlag")));
        assertEquals(0L, layer("MATCHED_LAYER"));
    }

    @Test
    public void aMatchedBombBlastsItsNeighboursAndAnUnmatchedOneWaits() throws Exception {
        layL();
        long[] board = (long[])get("bitboards");
        board[intOf(get("BOMB_LAYER"))] = bits(0, 35);
        findGroups();
        board[intOf(get("CLEARED_LAYER"))] = board[intOf(get("MATCHED_LAYER"))];
        Host.call(canvas, "detonateBombs");
        long cleared = layer("CLEARED_LAYER");
        assertEquals(bits(0, 1, 6, 7), cleared & bits(0, 1, 6, 7));
        assertEquals(0L, cleared & bits(35, 29, 34));
    }

    @Test
    public void tilesAboveAClearedCellFallOneRowAndItsRefillRisesToTheTop() throws Exception {
        setBoard(NO_MOVES);
        long[] board = (long[])get("bitboards");
        board[intOf(get("CLEARED_LAYER"))] = bits(30);
        Host.call(canvas, "computeDrops");
        int[] drop = (int[])get("dropInfo");
        for (int cell = 0; cell < 30; cell += 6)
            assertEquals("cell " + cell, 1, drop[cell]);
        assertEquals(-(1 << 16 | 1), drop[30]);
        assertEquals(0, drop[31]);
        // the cleared cell keeps the tile laid into it (here its old one) until the drop
        Host.call(game, "applyDrops", board);
        int[] c = colours();
        assertEquals(NO_MOVES.charAt(30) - '0', c[0]);
        assertEquals(NO_MOVES.charAt(24) - '0', c[30]);
        assertEquals(NO_MOVES.charAt(0) - '0', c[6]);
        assertEquals(NO_MOVES.charAt(31) - '0', c[31]);
        assertEquals(bits(0), layer("CLEARED_LAYER"));
    }

    @Test
    public void theMoveFinderSeesAMoveOnlyWhereOneExists() throws Exception {
        setBoard(NO_MOVES);
        assertEquals(Boolean.FALSE, Host.call(canvas, "trySolve", get("bitboards")));
        // sliding row 1 one step left puts a 0 between the 0s of rows 0 and 2 in column 0
        setBoard("012345" + "304567" + "078012" + NO_MOVES.substring(18));
        assertEquals(Boolean.TRUE, Host.call(canvas, "trySolve", get("bitboards")));
    }

    @Test
    public void aSlidMoveTakesTheBigBlockFromTheCellTheSearchHolds() throws Exception {
        setBoard(NO_MOVES);
        long[] board = (long[])get("bitboards");
        board[intOf(get("BIG_BLOCK_LAYER"))] = 195L << 14;
        set("bestCell", 14);
        // a cursor left elsewhere, as a search's trial moves leave it
        set("cursor", 2);
        Host.call(canvas, "shiftRow", new Integer(2), Boolean.TRUE, board, Boolean.FALSE);
        assertEquals(195L << 15, layer("BIG_BLOCK_LAYER"));
        assertEquals(15, intOf(get("bestCell")));
    }

    @Test
    public void aNewScoreMovesUpTheTableWithItsName() throws Exception {
        int[] scores = (int[])game("highScores");
        char[] names = (char[])game("highScoreNames");
        int[] before = { 1000, 2000, 3000, 4000, 5000 };
        System.arraycopy(before, 0, scores, 0, 5);
        for (int i = 0; i < names.length; i++)
            names[i] = 'A';
        scores[0] = 3500;
        char[] player = (char[])game("playerName");
        player[0] = 'X';
        player[1] = 'Y';
        player[2] = 'Z';
        Host.call(game, "storeEntry");
        assertArrayEquals(new int[] { 2000, 3000, 3500, 4000, 5000 }, scores);
        assertEquals("AAAAAAXYZAAAAAA", new String(names));
    }

    @Test
    public void aBonusItemComesWhenItsChanceIsDueAndNotWhileOneWaits() throws Exception {
        setBoard(NO_MOVES);
        set("bonusChanceLimit", 100);
        setGame("bonusChance", new Integer(100));
        Host.call(canvas, "spawnBit", get("bitboards"));
        long item = layer("charStep");
        assertEquals(1, Long.bitCount(item));
        assertEquals(item, ((Long)get("bonusMask")).longValue());
        setGame("bonusChance", new Integer(100));
        assertEquals(Boolean.FALSE, Host.call(canvas, "spawnBit", get("bitboards")));
        assertEquals(item, layer("charStep"));
    }

    @Test
    public void aMatchThatHoldsABonusItemGainsOneMore() throws Exception {
        layL();
        long[] board = (long[])get("bitboards");
        findGroups();
        assertFalse(((boolean[])game("bonusPending"))[0]);
        board[intOf(get("charStep"))] = bits(1);
        findGroups();
        assertTrue(((boolean[])game("bonusPending"))[0]);
        long before = ((Long)get("totalGain")).longValue();
        Host.call(canvas, "drawMatches");
        assertEquals(4L, ((Long)get("totalGain")).longValue() - before);
        assertFalse(((boolean[])game("bonusPending"))[0]);
    }
}
