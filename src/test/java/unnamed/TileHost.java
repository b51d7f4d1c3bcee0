package unnamed;

import static org.junit.Assert.*;

import unity.Host;

/** Test helper: drives the tile slide in the headless host, from the launcher on. */
public class TileHost {

    public static Class game;
    public static Class canvas;

    /** Starts the launcher, chooses the tile slide and waits for its sound prompt. */
    public static void startGame() throws Exception {
        Host.start();
        Host.waitForList("Game Bundle");
        // the host keeps its record stores for the whole JVM: each start begins with none
        Class records = Host.suiteClass("unnamed.PuzzleCanvas");
        String[] stores = { "g1", "g3", "g4", "s" };
        for (int i = 0; i < stores.length; i++)
            Host.call(records, "deleteRecord", stores[i]);
        Host.choose("Chuzzle Demo");
        Host.waitFor("PuzzleCanvas");
        game = Host.suiteClass("unnamed.Game");
        canvas = Host.suiteClass("unnamed.PuzzleCanvas");
        waitUntil("ready", true);
        waitForScreen(5);
    }

    public static Object get(String field) {
        return Host.get(canvas, field);
    }

    public static Object game(String field) {
        return Host.get(game, field);
    }

    public static void waitUntil(String gameField, Object value) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (!value.equals(game(gameField)) && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals(gameField, value, game(gameField));
    }

    public static void waitForScreen(int mode) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (((Integer)get("mode")).intValue() != mode && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals("screen", mode, ((Integer)get("mode")).intValue());
    }

    public static boolean menuOpen() {
        return (((Integer)get("flagBits")).intValue() & 1) != 0;
    }

    public static int menuType() {
        return ((Integer)get("menuType")).intValue();
    }

    public static String menuItem() {
        String[] items = (String[])get("menuItems");
        return items[((Integer)get("menuIndex")).intValue()];
    }

    /** Moves the menu cursor down to the entry with the given label and selects it. */
    public static void select(String label) {
        int count = ((Integer)get("labelCount")).intValue();
        for (int i = 0; i < count && !label.equals(menuItem()); i++)
            Host.key(-2);
        assertEquals(label, menuItem());
        Host.key(-5);
        Host.sleep(200);
    }

    public static int state() {
        return ((Integer)game("state")).intValue();
    }

    public static int screen() {
        return ((Integer)get("mode")).intValue();
    }

    /** Answers the sound prompt with No and waits for the main menu. */
    public static void toMainMenu() throws Exception {
        startGame();
        Host.key(-7);
        Host.sleep(200);
        assertTrue(menuOpen());
    }

    /** From the main menu: Play, the mode, then waits until the board takes moves. */
    public static void play(String modeLabel) throws Exception {
        select("Play");
        select(modeLabel);
        waitForPlay();
    }

    /** Waits for the selecting state, closing tutorial popups with Fire. */
    public static void waitForPlay() {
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
    public static void waitForState(int s) {
        long end = System.currentTimeMillis() + 2 * Host.TIMEOUT;
        while (state() != s && System.currentTimeMillis() < end) {
            if (state() == 12)
                Host.key(-5);
            Host.sleep(50);
        }
        assertEquals("state", s, state());
    }

    /** Waits until a canvas field holds the value. */
    public static void waitFor(String canvasField, int value) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (((Integer)get(canvasField)).intValue() != value && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals(canvasField, value, ((Integer)get(canvasField)).intValue());
    }

    /** Colour layer of each cell, -1 for empty. */
    public static int[] colours() {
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
    public static void setBoard(String rows) {
        long[] b = (long[])get("bitboards");
        for (int l = 0; l < b.length; l++)
            b[l] = 0L;
        for (int i = 0; i < 36; i++)
            b[rows.charAt(i) - '0'] |= 1L << i;
    }

    public static void set(String canvasField, int value) throws Exception {
        java.lang.reflect.Field f = canvas.getDeclaredField(canvasField);
        f.setAccessible(true);
        f.setInt(null, value);
    }

    public static void setGame(String gameField, Object value) throws Exception {
        java.lang.reflect.Field f = game.getDeclaredField(gameField);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static int intOf(Object o) {
        return ((Integer)o).intValue();
    }

    /** The softkey on the right, then waits a little. */
    public static void rightSoft() {
        Host.key(-7);
        Host.sleep(200);
    }

    /** Lays the board, takes hold of the cursor's row (row 0) and slides it one cell left. */
    public static void slideRowZeroLeft(String rows) {
        setBoard(rows);
        Host.key(-5);
        Host.key(-3);
    }

    public static void assertBoardFull() {
        int[] c = colours();
        for (int i = 0; i < 36; i++)
            assertTrue("cell " + i + " filled", c[i] >= 0);
    }
}
