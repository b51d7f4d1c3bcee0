/*
 * Plays the board and the map through Bubble. Tests reach the board, often rewrite cell states in
 * the grid by reflection to build a position, press keys or call canvas methods, then poll board
 * flags or wait for BoardCanvas states. The states seen here are 0 in play, 1 paused, 9 then 21
 * for a loss and its retry text, and 13 for a win.
 */
package game2;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

import unity.Host;

/** The jobs of the board and the map, each played from the launcher behind the demo gate. */
public class PlayJobsTest {

    @After
    public void stopTheGame() throws Exception {
        Bubble.stop();
    }


    /**
     * Counts the non-empty cells (state not 0) over the whole 15 by 15 grid, indexed as
     * grid[column][row].
     */
    static int ballsOnBoard(Object board) {
        Object[][] grid = (Object[][])Host.get(board, "grid");
        int n = 0;
        for (int c = 0; c < 15; c++)
            for (int r = 0; r < 15; r++)
                if (Bubble.integer(grid[c][r], "state") != 0)
                    n++;
        return n;
    }

    @Test
    public void aLevelOpensWithBannersThenAimsShootsAndLands() throws Exception {
        Bubble.menu();
        Bubble.choose(0);
        Bubble.waitFor("GameFlowScreen", 8);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("MapScene", -1);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 0);
        Object board = Bubble.scene();
        long shown = System.currentTimeMillis() + Host.TIMEOUT;
        // The board opens with banners up (inSubMenu); the test waits for them to show before
        // closeBanners.
        while (!Bubble.flag(board, "inSubMenu") && System.currentTimeMillis() < shown)
            Host.sleep(50);
        assertTrue(Bubble.flag(board, "inSubMenu"));
        Bubble.closeBanners(board);
        Object cursor = Host.get(board, "cursor");
        int angle = Bubble.integer(cursor, "budget");
        Bubble.press(Bubble.LEFT);
        assertTrue(Bubble.integer(cursor, "budget") < angle);
        int balls = ballsOnBoard(board);
        // The aimer's top counts shots left and must drop by one on FIRE.
        int left = Bubble.integer(Host.get(board, "aimer"), "top");
        Bubble.press(Bubble.FIRE);
        assertEquals(left - 1, Bubble.integer(Host.get(board, "aimer"), "top"));
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (Bubble.flag(board, "shotInFlight") && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertFalse(Bubble.flag(board, "shotInFlight"));
        // A landing may burst a group and leave the count unchanged, so a score above zero also
        // passes.
        assertTrue(ballsOnBoard(board) != balls || Bubble.integer(board, "score") > 0);
    }

    @Test
    public void clearingTheLastColourWinsTheLevel() throws Exception {
        Bubble.menu();
        Object board = Bubble.board();
        // Leaves one row of the cannon's colour at the top, as a nearly cleared board.
        Object ball = Host.get(Host.get(board, "cursor"), "queue");
        Field state = ball.getClass().getField("state");
        int colour = state.getInt(ball);
        Object[][] grid = (Object[][])Host.get(board, "grid");
        // Only row 2, columns 2 to 12, keeps the cannon's colour, so one matching shot can clear
        // the board.
        for (int c = 0; c < 15; c++)
            for (int r = 0; r < 15; r++)
                state.setInt(grid[c][r], r == 2 && c >= 2 && c <= 12 ? colour : 0);
        // LEFT then RIGHT return the aim to its start, the straight shot.
        Bubble.press(Bubble.LEFT);
        Bubble.press(Bubble.RIGHT);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 13);
        assertEquals(2, Bubble.data("currentLevel"));
    }

    @Test
    public void aModeTwoLevelIsWonByClearingTheBallsRoundItsCentre() throws Exception {
        Host.start();
        Host.waitForList("Game Bundle");
        // A save that has reached level 3, the first "a round is used up" level.
        byte[] save = new byte[26];
        save[0] = 1;
        save[19] = 3;
        save[24] = 1;
        // The save is written after the launcher list shows and before Bubble.enter; byte 19 is
        // the level reached, as the won-level test reads it.
        Records.write("BubbleTownObrBTDat", save);
        Bubble.enter();
        Bubble.toMenu();
        Bubble.choose(0);
        Bubble.waitFor("MapScene", -1);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 0);
        Object board = Bubble.closeBanners(Bubble.scene());
        // The level's centre stays; the six cells round it take the cannon's colour.
        Object ball = Host.get(Host.get(board, "cursor"), "queue");
        Field state = ball.getClass().getField("state");
        Object[][] grid = (Object[][])Host.get(board, "grid");
        // grid[7][7] keeps its state while every other cell is emptied; then the cells from
        // neighbors(7, 7) take the cannon ball's state.
        Object centre = grid[7][7];
        for (int c = 0; c < 15; c++)
            for (int r = 0; r < 15; r++)
                if (grid[c][r] != centre)
                    state.setInt(grid[c][r], 0);
        Object[] round = (Object[])Host.call(board, "neighbors", new Integer(7), new Integer(7));
        for (int i = 0; i < round.length; i++)
            state.setInt(round[i], state.getInt(ball));
        Bubble.press(Bubble.LEFT);
        Bubble.press(Bubble.RIGHT);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 13);
        assertEquals(4, Bubble.data("currentLevel"));
    }

    @Test
    public void thePauseMenuResumesRestartsSwitchesSoundHelpsAndQuits() throws Exception {
        Bubble.menu();
        Object board = Bubble.board();
        // From pause (1), row 0 resumes to 0. Row 1 leads to state 3, whose row 0 restarts into
        // play with levelData still set.
        Bubble.press(Bubble.RIGHT_SOFT);
        Bubble.waitFor("BoardCanvas", 1);
        Bubble.choose(0);
        Bubble.waitFor("BoardCanvas", 0);
        Bubble.press(Bubble.RIGHT_SOFT);
        Bubble.choose(1);
        Bubble.waitFor("BoardCanvas", 3);
        Bubble.choose(0);
        Bubble.waitFor("BoardCanvas", 0);
        assertNotNull(Host.get(board, "levelData"));
        Bubble.press(Bubble.FIRE);
        Bubble.press(Bubble.RIGHT_SOFT);
        Object hud = Host.get(Bubble.canvas(), "hud");
        // Row 2 toggles sound without a state change, so the hud flag is read at once.
        Bubble.choose(2);
        assertFalse(Bubble.flag(hud, "enabled"));
        // Row 3 opens help (5). The right soft key returns to pause, where row 4 asks to quit (6)
        // and row 0 ends on main menu screen 11.
        Bubble.choose(3);
        Bubble.waitFor("BoardCanvas", 5);
        Bubble.press(Bubble.RIGHT_SOFT);
        Bubble.waitFor("BoardCanvas", 1);
        Bubble.choose(4);
        Bubble.waitFor("BoardCanvas", 6);
        Bubble.choose(0);
        Bubble.waitFor("GameFlowScreen", 11);
    }

    @Test
    public void holdingLeftKeepsAiming() throws Exception {
        Bubble.menu();
        Object board = Bubble.board();
        Object cursor = Host.get(board, "cursor");
        int angle = Bubble.integer(cursor, "budget");
        // keyRepeated is called on the canvas directly, as for a held key; the 150 ms sleep leaves
        // the game a tick to turn the aim.
        Host.call(Bubble.canvas(), "keyRepeated", new Object[] {new Integer(Bubble.LEFT)});
        Host.sleep(150);
        assertTrue(Bubble.integer(cursor, "budget") < angle);
    }

    @Test
    public void thePhoneHidingTheGameOpensThePauseMenu() throws Exception {
        Bubble.menu();
        Bubble.board();
        // pauseApp on the suite's ObrBT instance must leave the board paused (1); showNotify is
        // called before row 0 resumes.
        Host.call(Host.get(Host.suiteClass("unnamed.ObrBT"), "instance"), "pauseApp");
        Bubble.waitFor("BoardCanvas", 1);
        Host.call(Bubble.canvas(), "showNotify");
        Bubble.choose(0);
        Bubble.waitFor("BoardCanvas", 0);
    }

    @Test
    public void aWonLevelTalliesShowsTheScoresSavesAndOpensTheNextOnTheMap() throws Exception {
        Bubble.menu();
        Bubble.board();
        Bubble.cheat("2008");
        Bubble.waitFor("BoardCanvas", 13);
        assertEquals(2, Bubble.data("currentLevel"));
        Bubble.waitFor("BoardCanvas", 19);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 20);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("MapScene", -1);
        byte[] save = Records.read("BubbleTownObrBTDat");
        assertEquals(2, save[19]);
        // The score is stored big-endian in bytes 20 to 22: 0x00, 0x01, 0x2C give (1 << 8) | 44 =
        // 300.
        assertEquals(Bubble.data("score"), ((save[20] & 0xff) << 16) | ((save[21] & 0xff) << 8) | (save[22] & 0xff));
        // The map now offers levels 1 and 2; going back one level replays level 1.
        assertEquals(2, Bubble.integer(Bubble.scene(), "maxLevelnum"));
        Bubble.press(Bubble.LEFT);
        assertEquals(1, Bubble.integer(Bubble.scene(), "maxLevelnum"));
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", -1);
        assertEquals(1, Bubble.data("maxLevel"));
    }

    @Test
    public void aBallLandingOnTheLastRowLosesAndTheRetryStartsWithoutIt() throws Exception {
        Bubble.menu();
        Object board = Bubble.board();
        Object[][] grid = (Object[][])Host.get(board, "grid");
        Field state = grid[0][0].getClass().getField("state");
        // A board full of a colour other than the cannon's: the straight shot lands on row 13,
        // the losing row.
        int shot = Bubble.integer(Host.get(Host.get(board, "cursor"), "queue"), "state");
        // The filler's (state >> 3) & 15 is 2 when extractBits of the shot gives 1, else 1.
        int other = (Ball.extractBits(shot, 120) == 1 ? 2 : 1) << 3;
        // Columns and rows 2 to 12 are filled; row 13 stays empty for the shot to land on.
        for (int c = 2; c < 13; c++)
            for (int r = 2; r < 13; r++)
                state.setInt(grid[c][r], other);
        Bubble.press(Bubble.LEFT);
        Bubble.press(Bubble.RIGHT);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 9);
        Bubble.waitFor("BoardCanvas", 21);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 0);
        Bubble.closeBanners(board);
        // After the retry, no cell of row 13 holds a ball.
        for (int c = 0; c < 15; c++)
            assertEquals(0, Bubble.integer(grid[c][13], "state"));
        // The same straight shot now lands on the level's balls.
        int balls = ballsOnBoard(board);
        Bubble.press(Bubble.FIRE);
        land(board);
        assertTrue(ballsOnBoard(board) != balls || Bubble.integer(board, "score") > 0);
    }

    @Test
    public void aLostLevelShowsTheRetryTextThenStartsOver() throws Exception {
        Bubble.menu();
        Object board = Bubble.board();
        Bubble.cheat("2002");
        Bubble.waitFor("BoardCanvas", 9);
        Bubble.waitFor("BoardCanvas", 21);
        assertNotNull(Host.get(board, "levelData"));
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("BoardCanvas", 0);
    }
    /** Turns the cannon's ball into the special ball of the given kind with the debug key '3'. */
    static Object special(Object board, int kind) {
        Bubble.cheat("1973");
        for (int i = 0; i < kind; i++)
            Bubble.press('3');
        Object queue = Host.get(Host.get(board, "cursor"), "queue");
        // The kind is bits 7 to 9 of the state: 0x210 gives (528 >> 7) & 7 = 4.
        assertEquals(kind, (Bubble.integer(queue, "state") >> 7) & 7);
        return queue;
    }

    static void land(Object board) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        // Waits until the shot has landed and the board has stopped changing. At the timeout it
        // returns quietly, and the callers' asserts then fail.
        while ((Bubble.flag(board, "shotInFlight") || Bubble.flag(board, "boardChanged")) && System.currentTimeMillis() < end)
            Host.sleep(50);
    }

    @Test
    public void theBombBurstsTheBallItLandsBy() throws Exception {
        Bubble.menu();
        Object board = Bubble.board();
        special(board, 4);
        // hitCell is read before the shot, then polled until its state is 0.
        Object hit = Host.get(board, "hitCell");
        Bubble.press(Bubble.FIRE);
        land(board);
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (Bubble.integer(hit, "state") != 0 && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals(0, Bubble.integer(hit, "state"));
        assertTrue(Bubble.integer(board, "score") > 0);
    }

    @Test
    public void aTypeFiveBallHandsTheBallItTakesToTheCannonAndPlayGoesOn() throws Exception {
        Bubble.menu();
        Object board = Bubble.board();
        Object queue = special(board, 5);
        // The colour is bits 3 to 6 of the state, 1-based, so typeCounts[colour - 1] holds its
        // tally.
        int colour = (Bubble.integer(queue, "state") >> 3) & 15;
        Object hit = Host.get(board, "hitCell");
        int taken = Bubble.integer(hit, "state");
        Bubble.press(Bubble.FIRE);
        land(board);
        assertEquals(0, Bubble.integer(hit, "state"));
        // The hit cell is emptied, and the cannon's queue ball now holds the state that cell had.
        assertEquals(taken, Bubble.integer(queue, "state"));
        // the tally of the shot's colour still counts only the balls on the board
        Object[][] grid = (Object[][])Host.get(board, "grid");
        int on = 0;
        for (int c = 2; c < 13; c++)
            for (int r = 2; r < 14; r++)
                if (((Bubble.integer(grid[c][r], "state") >> 3) & 15) == colour)
                    on++;
        assertEquals(on, ((int[])Host.get(board, "typeCounts"))[colour - 1]);
        int left = Bubble.integer(Host.get(board, "aimer"), "top");
        // A second shot must still fire, so play goes on.
        Bubble.press(Bubble.FIRE);
        assertEquals(left - 1, Bubble.integer(Host.get(board, "aimer"), "top"));
    }
}
