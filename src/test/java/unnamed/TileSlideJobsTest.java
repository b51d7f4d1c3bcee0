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
}
