package game2;

import javax.microedition.lcdui.Displayable;

import unity.Host;

/**
 * Test helper for the bubble board: starts the launcher, chooses the game, passes the demo gate
 * with "Spielen" as a user would, presses keys at the pace of the game loop (one key a frame) and
 * reads the game's screens by reflection.
 */
public class Bubble {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the suite and enters the game up to its canvas. */
    public static Displayable start(String... jad) throws Exception {
        Host.start(jad);
        return enter();
    }

    /** Chooses the game in the launcher's list and passes the demo gate. */
    public static Displayable enter() throws Exception {
        Host.waitForList("Game Bundle");
        Host.choose("BubbleTown Demo");
        Host.waitFor("Form");
        Host.fire("Spielen");
        return Host.waitFor("GameCanvas");
    }

    /** Starts the suite and waits for the main menu, passing language choice and sound prompt. */
    public static void menu(String... jad) throws Exception {
        start(jad);
        toMenu();
    }

    public static void toMenu() throws Exception {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (!(is("GameFlowScreen") && state() == 11)) {
            if (is("GameFlowScreen") && (state() == 12 || state() == 13))
                press(FIRE);
            Host.sleep(100);
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no main menu, now " + scene() + " " + state());
        }
    }

    /** From the main menu of a fresh save: new game, story, map, first level, banners closed. */
    public static Object board() throws Exception {
        choose(0);
        waitFor("GameFlowScreen", 8);
        press(FIRE);
        waitFor("MapScene", -1);
        press(FIRE);
        waitFor("BoardCanvas", 0);
        return closeBanners(scene());
    }

    /** Closes the banners and the level's intro text with FIRE, as a player does. */
    public static Object closeBanners(Object board) {
        while (Host.get(board, "levelData") != null || flag(board, "inSubMenu"))
            press(FIRE);
        return board;
    }

    /** Ends the game loop of the suite a test started, so it does not run on into the next test. */
    public static void stop() throws Exception {
        Object instance = Host.get(Host.suiteClass("unnamed.ObrBT"), "instance");
        Object canvas = instance == null ? null : Host.get(instance, "gameCanvas");
        if (canvas != null) {
            java.lang.reflect.Field running = canvas.getClass().getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(canvas, false);
        }
    }

    public static void press(int key) {
        Host.key(key);
        Host.sleep(150);
    }

    /** Types a cheat code on the board: '#' and its digits. */
    public static void cheat(String digits) {
        press(35);
        for (int i = 0; i < digits.length(); i++)
            press(digits.charAt(i));
    }

    /** Moves the open dialog's selection to the given row and confirms it. */
    public static void choose(int row) throws Exception {
        Class dialog = Host.suiteClass("game2.Dialog");
        for (int i = 0; i < 10 && selected() != row; i++)
            press(selected() < row ? DOWN : UP);
        if (selected() != row)
            throw new AssertionError("row " + row + " not reached");
        press(FIRE);
    }

    public static int selected() throws Exception {
        return ((Integer)Host.get(Host.suiteClass("game2.Dialog"), "selected")).intValue();
    }

    public static int rows() throws Exception {
        return ((Object[])Host.get(Host.suiteClass("game2.Dialog"), "choices")).length;
    }

    public static Object canvas() throws Exception {
        return Host.get(Host.get(Host.suiteClass("unnamed.ObrBT"), "instance"), "gameCanvas");
    }

    /** The scene the canvas shows now. */
    public static Object scene() throws Exception {
        return Host.get(canvas(), "currentScreen");
    }

    public static boolean is(String scene) throws Exception {
        Object s = scene();
        return s != null && s.getClass().getName().endsWith(scene);
    }

    public static int state() throws Exception {
        Object s = scene();
        String name = s.getClass().getName();
        if (name.endsWith("MapScene"))
            return -1;
        return integer(s, name.endsWith("BoardCanvas") ? "screenState" : "state");
    }

    public static int integer(Object target, String field) {
        return ((Number)Host.get(target, field)).intValue();
    }

    public static boolean flag(Object target, String field) {
        return ((Boolean)Host.get(target, field)).booleanValue();
    }

    public static int data(String field) throws Exception {
        return integer(Host.suiteClass("game2.GameData"), field);
    }

    /** Waits until the current scene is of the given class and in the given state (-1: any). */
    public static void waitFor(String scene, int state) throws Exception {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (System.currentTimeMillis() < end) {
            if (is(scene) && (state < 0 || state() == state))
                return;
            Host.sleep(50);
        }
        throw new AssertionError("no " + scene + " in state " + state + ", now " + scene() + " " + state());
    }
}
