package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

/** The tile slide's jobs, each reached from the launcher in the headless host. */
public class TileSlideJobsTest {

    static Class game;
    static Class canvas;

    /** Starts the launcher, chooses the tile slide and waits for its sound prompt. */
    static void startGame() throws Exception {
        Host.start();
        Host.waitForList("Game Bundle");
        Host.choose("Chuzzle Demo");
        Host.waitFor("PuzzleCanvas");
        game = Host.suiteClass("unnamed.Game");
        canvas = Host.suiteClass("unnamed.PuzzleCanvas");
        waitUntil("ready", true);
        waitForScreen(5);
    }

    static Object get(String field) {
        return Host.get(canvas, field);
    }

    static Object game(String field) {
        return Host.get(game, field);
    }

    static void waitUntil(String gameField, Object value) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (!value.equals(game(gameField)) && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals(gameField, value, game(gameField));
    }

    static void waitForScreen(int mode) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (((Integer)get("mode")).intValue() != mode && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals("screen", mode, ((Integer)get("mode")).intValue());
    }

    static boolean menuOpen() {
        return (((Integer)get("flagBits")).intValue() & 1) != 0;
    }

    static int menuType() {
        return ((Integer)get("menuType")).intValue();
    }

    static String menuItem() {
        String[] items = (String[])get("menuItems");
        return items[((Integer)get("menuIndex")).intValue()];
    }

    /** Moves the menu cursor down to the entry with the given label and selects it. */
    static void select(String label) {
        int count = ((Integer)get("labelCount")).intValue();
        for (int i = 0; i < count && !label.equals(menuItem()); i++)
            Host.key(-2);
        assertEquals(label, menuItem());
        Host.key(-5);
        Host.sleep(200);
    }

    static int state() {
        return ((Integer)game("state")).intValue();
    }

    static int screen() {
        return ((Integer)get("mode")).intValue();
    }

    /** Answers the sound prompt with No and waits for the main menu. */
    static void toMainMenu() throws Exception {
        startGame();
        Host.key(-7);
        Host.sleep(200);
        assertTrue(menuOpen());
    }

    /** From the main menu: Play, the mode, then waits until the board takes moves. */
    static void play(String modeLabel) throws Exception {
        select("Play");
        select(modeLabel);
        long t = System.currentTimeMillis();
        waitForPlay();
        System.err.println("PLAYTIME " + (System.currentTimeMillis() - t));
    }

    /** Waits for the selecting state, closing tutorial popups with Fire. */
    static void waitForPlay() {
        long end = System.currentTimeMillis() + 3 * Host.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            if (state() == 12)
                Host.key(-5);
            if (state() == 5 && screen() == 3)
                return;
            Host.sleep(100);
        }
        fail("no play, state " + state());
    }

    /** Waits until the given state, closing tutorial popups with Fire on the way. */
    static void waitForState(int s) {
        long end = System.currentTimeMillis() + 2 * Host.TIMEOUT;
        while (state() != s && System.currentTimeMillis() < end) {
            if (state() == 12)
                Host.key(-5);
            Host.sleep(50);
        }
        assertEquals("state", s, state());
    }

    /** Waits until a canvas field holds the value. */
    static void waitFor(String canvasField, int value) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (((Integer)get(canvasField)).intValue() != value && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals(canvasField, value, ((Integer)get(canvasField)).intValue());
    }

    /** Colour layer of each cell, -1 for empty. */
    static int[] colours() {
        long[] b = (long[])get("bitboards");
        int[] c = new int[36];
        for (int i = 0; i < 36; i++) {
            c[i] = -1;
            for (int l = 0; l < 9; l++)
                if ((b[l] >> i & 1) != 0)
                    c[i] = l;
        }
        return c;
    }

    /** Lays a board given row by row as colour digits (9 empty layers beyond the colours). */
    static void setBoard(String rows) {
        long[] b = (long[])get("bitboards");
        for (int l = 0; l < b.length; l++)
            b[l] = 0L;
        for (int i = 0; i < 36; i++)
            b[rows.charAt(i) - '0'] |= 1L << i;
        Host.get(canvas, "bitboards");
    }

    @Test
    public void soundPromptThenMainMenu() throws Exception {
        startGame();
        Host.key(-6);
        Host.sleep(200);
        assertTrue(menuOpen());
        assertEquals(0, menuType());
        assertEquals(Boolean.TRUE, Host.call(canvas, "isSoundEnabled"));
        assertEquals("Play", menuItem());
    }

    @Test
    public void slideARowMatchesDropsAndRefills() throws Exception {
        toMainMenu();
        play("Classic");
        // row 0 slid left by one lines up three 0s in column 0 with rows 1 and 2
        setBoard("102345" + "012345" + "034512" + "123450" + "234501" + "345012");
        Host.key(-5);
        Host.key(-3);
        waitFor("moveCount", 1);
        waitForState(5);
        assertTrue(((Integer)game("points")).intValue() > 0);
        assertTrue(((Integer)get("progress")).intValue() >= 3);
        int[] c = colours();
        for (int i = 0; i < 36; i++)
            assertTrue("cell " + i + " filled", c[i] >= 0);
        assertEquals(1, ((Integer)get("moveCount")).intValue());
    }
}
