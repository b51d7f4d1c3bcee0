package game2;

import server.ScoreServer;
import unity.Host;

/**
 * Test helper for the sphere chain's online jobs: starts the game from the launcher with the
 * online menu on (descriptor OPERATORCOMMUNITY) and UNITYENTRYPOINT pointed at the stand-in score
 * server on this machine, and walks the game's own forms with keys.
 */
public class Online {

    /**
     * Starts the game for the operator ("IPC" or "SPR") and answers language and sound. A record
     * "a" of an earlier run, when given, is put in the new host's store first, as a phone keeps it.
     */
    public static Object start(String operator, ScoreServer server, byte[]... saved) throws Exception {
        Host.start("OPERATORCOMMUNITY: " + operator, "UNITYENTRYPOINT: http://localhost:" + server.getPort() + "/",
                "UNITYUSERID: player1", "UNITYDEVICEID: 7");
        for (int i = 0; i < saved.length; i++)
            Records.write("Luxora", saved[i]);
        Object game = Play.enter();
        Play.waitForm(game, 0);
        Play.pressUntil(game, -5, 1);
        return game;
    }

    /** From the start to the main menu; an offer to register (form 38) is declined. */
    public static void toMainMenu(Object game) throws Exception {
        long end = System.currentTimeMillis() + 3 * Host.TIMEOUT;
        while (Play.form(game) != 6 || Play.state(game) != 6) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no main menu: state " + Play.state(game) + ", form " + Play.form(game));
            int form = Play.form(game);
            if (form == 38)
                Host.key(-2);
            // the message forms take OK on the left soft key
            Host.key(form == 42 || form == 43 ? -6 : -5);
            Host.sleep(500);
        }
    }

    /** Starts the game and opens the online menu (form 49) from the main menu. */
    public static Object toOnlineMenu(String operator, ScoreServer server) throws Exception {
        Object game = start(operator, server);
        toMainMenu(game);
        chooseEntry(game, 49);
        return game;
    }

    /** Moves the cursor of the shown menu to the row with the given id and selects it. */
    public static void chooseRow(Object game, int id) throws Exception {
        Object menu = Host.get(game, "currentScreen");
        for (int i = 0; i < 12 && rowId(menu) != id; i++)
            Host.key(-2);
        if (rowId(menu) != id)
            throw new AssertionError("no row " + id + " on form " + Play.form(game));
        Host.key(-5);
    }

    /** Moves the cursor of the shown menu to the row leading to the given form and selects it. */
    public static void chooseEntry(Object game, int form) throws Exception {
        Object menu = Host.get(game, "currentScreen");
        for (int i = 0; i < 12 && action(menu) != form; i++)
            Host.key(-2);
        Host.key(-5);
        Play.waitForm(game, form);
    }

    private static int rowId(Object menu) throws Exception {
        return ((Integer)Host.call(menu, "getPageSize")).intValue();
    }

    private static int action(Object menu) throws Exception {
        int page = ((Integer)Host.call(menu, "getPage")).intValue();
        return ((int[])Host.call(menu, "getIndexes"))[page];
    }
}
