package game2;

import javax.microedition.lcdui.List;

import unity.Host;

/**
 * Test helper: starts the launcher, chooses the sphere-chain entry (third in the list), passes
 * the demo gate with "Spielen" as a user does, and reads the game's state by reflection.
 */
public class Play {

    /** Starts the game from the launcher and returns its canvas once it is shown. */
    public static Object start(String... extraProperties) throws Exception {
        Host.start(extraProperties);
        return enter();
    }

    /** Chooses the game in the started launcher and passes the gate. */
    public static Object enter() throws Exception {
        List menu = Host.waitForList("Game Bundle");
        menu.setSelectedIndex(2, true);
        Host.display().commandAction(List.SELECT_COMMAND, menu);
        Host.waitFor("Form");
        Host.fire("Spielen");
        return Host.waitFor("game2.Game");
    }

    /** Starts the game and goes on to the main menu: first language, sound on, then the title screens. */
    public static Object toMainMenu() throws Exception {
        Object game = start();
        waitForm(game, 0);
        pressUntil(game, -5, 1);
        pressUntil(game, -5, 6);
        return game;
    }

    /** Presses the key (again every 300 ms) until the form is shown. */
    public static void pressUntil(Object game, int key, int form) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (form(game) != form) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("form " + form(game) + " (state " + state(game) + "), not " + form);
            int before = form(game);
            Host.key(key);
            // A slow frame may show the next form late: a second key would then skip it.
            long shown = System.currentTimeMillis() + 2000;
            while (form(game) == before && System.currentTimeMillis() < shown)
                Host.sleep(50);
            Host.sleep(300);
        }
        settle(game);
    }

    /**
     * Presses a key in name entry once the screen reads keys: a frame after the last key, not in
     * the tick after a (re)build, nor just before the caret's blink, which rebuilds the screen.
     */
    public static void tap(Object game, int key) {
        Host.sleep(150);
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while ((((Long)Host.get(game, "screenTime")).longValue() <= 0 || !((Boolean)Host.get(game, "composing")).booleanValue()
                && ((Integer)Host.get(game, "caretBlinkTimer")).intValue() < 200) && System.currentTimeMillis() < end)
            Host.sleep(10);
        Host.key(key);
    }

    /** Waits for the shown screen's first tick: the tick after a screen is built reads no keys. */
    public static void settle(Object game) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (((Long)Host.get(game, "screenTime")).longValue() <= 0 && System.currentTimeMillis() < end)
            Host.sleep(20);
    }

    /** From the main menu, through the map (stage 1), into play. */
    public static Object toPlay() throws Exception {
        Object game = toMainMenu();
        newPlayer(game);
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        // The map starts the level; its intro text (state 18) waits for a key.
        while (state(game) != 10) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no level from the map, state " + state(game));
            Host.key(-5);
            Host.sleep(300);
        }
        return game;
    }

    /** Play on the main menu: a new player first types a name (form 25; key 2 gives "A"), then the map. */
    public static void newPlayer(Object game) {
        pressUntil(game, -5, 25);
        tap(game, 50);
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (((char[])Host.get(game, "nameText")).length == 0 && System.currentTimeMillis() < end)
            Host.sleep(20);
        Host.sleep(200);
        Host.key(-6);
        waitState(game, 7);
    }

    /** After a level: the results (form 27), the awards (form 28), then the map. */
    public static void resultsToMap(Object game) {
        waitForm(game, 27);
        Host.key(-7);
        waitForm(game, 28);
        Host.key(-7);
        waitState(game, 7);
    }

    public static int gameMode(Object game) {
        return ((Integer)Host.get(game, "gameMode")).intValue();
    }

    /** The top of the game's state stack. */
    public static int state(Object game) {
        int[] stack = (int[])Host.get(game, "stateStack");
        return stack[((Integer)Host.get(game, "stateTop")).intValue()];
    }

    /** The form shown (its id). */
    public static int form(Object game) {
        return ((Integer)Host.get(game, "charIndex")).intValue();
    }

    /** Waits until the game reaches the state. */
    public static void waitState(Object game, int state) {
        waitUntil(game, false, state);
    }

    /** Waits until the form is shown. */
    public static void waitForm(Object game, int form) {
        waitUntil(game, true, form);
    }

    private static void waitUntil(Object game, boolean form, int value) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while ((form ? form(game) : state(game)) != value) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + state(game) + ", form " + form(game) + "; wanted "
                        + (form ? "form " : "state ") + value);
            Host.sleep(20);
        }
        settle(game);
    }
}
