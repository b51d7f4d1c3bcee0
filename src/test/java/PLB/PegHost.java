package PLB;

import static org.junit.Assert.assertEquals;

import unity.Host;

/** Test helper: starts the peg game from the launcher, passes its demo gate and waits on its state. */
public class PegHost {

    /** Chooses the peg game in the launcher and waits for its demo gate form. */
    public static void gate(String... extraProperties) throws Exception {
        Host.start(extraProperties);
        Host.waitForList("Game Bundle");
        Host.choose("Peggle Demo");
        Host.waitFor("Form");
    }

    /** Chooses the peg game, passes its gate and returns the engine class, its menu shown. */
    public static Class start(String... extraProperties) throws Exception {
        gate(extraProperties);
        return pass();
    }

    /** Passes the gate shown with "Spielen", as a player does, and returns the engine class, its menu shown. */
    public static Class pass() throws Exception {
        Host.fire("Spielen");
        Host.waitFor("PeggleCanvas");
        Class engine = Host.suiteClass("PLB.PeggleCanvas");
        waitUntil(engine, "gameMode", new Integer(PeggleCanvas.MENU));
        return engine;
    }

    /** Waits until the static field holds the value. */
    public static void waitUntil(Class c, String field, Object value) {
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (!value.equals(Host.get(c, field)) && System.currentTimeMillis() < end)
            Host.sleep(20);
        assertEquals(field, value, Host.get(c, field));
    }

    /** From the menu: Play, then waits until the select's first level and its preview are loaded. */
    public static void levelSelect(Class engine) {
        Host.key(-5);
        waitUntil(engine, "gameMode", new Integer(PeggleCanvas.SELECT));
        waitUntil(engine, "level", new Integer(1));
        while (Host.get(engine, "levelImage") == null)
            Host.sleep(20);
    }

    /** Starts the game and plays level 1 from the level select, the launcher aiming straight down. */
    public static Class levelOne() throws Exception {
        Class engine = start();
        levelSelect(engine);
        Host.key(-5);
        waitUntil(engine, "gameMode", new Integer(PeggleCanvas.PLAY));
        return engine;
    }
}
