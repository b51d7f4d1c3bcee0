package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

/**
 * Name entry for a high score: Play on the main menu asks a new player's name (form 25, multi-tap
 * digits, Left erases), a won level records the name with the game's score, and the local
 * high-score table on the main menu lists it. The default table starts at 550000, so the test
 * sets the game's running total (ammo) on the map to stand for a long game.
 */
public class SphereNameTest {

    @Test
    public void theTypedNameAndTheScoreOfAWonGameShowInTheHighScores() throws Exception {
        Object game = Play.toMainMenu();
        Play.pressUntil(game, -5, 25);
        // 2 2 gives B; after the tap time 6 6 6 gives O; 3 gives D, which Left erases
        type(game, new int[] { 50, 50 }, "B");
        type(game, new int[] { 54, 54, 54 }, "BO");
        type(game, new int[] { 51 }, "BOD");
        type(game, new int[] { -3 }, "BO");
        Play.tap(game, -6);
        Play.waitState(game, 7);
        assertEquals("BO", new String((char[])Host.get(game, "personName")));

        SpherePlayTest.set(game, "ammo", 560000);
        SphereWinTest.winFromMap(game);
        Play.waitForm(game, 27);
        int total = SpherePlayTest.intOf(game, "ammo");
        assertTrue(total > 560000);
        Host.key(-7);
        Play.waitForm(game, 28);
        Host.key(-7);
        Play.waitState(game, 7);
        Play.pressUntil(game, -7, 6);

        // down to the high-score row (id 7), then its table (form 13)
        Object menu = Host.get(game, "currentScreen");
        while (((Integer)Host.call(menu, "getPageSize")).intValue() != 7) {
            Host.key(-2);
            Host.sleep(300);
        }
        Play.pressUntil(game, -5, 13);
        char[][][] rows = (char[][][])Host.call(Host.get(game, "currentScreen"), "getPages");
        String shown = "";
        for (int p = 0; p < rows.length; p++)
            for (int r = 0; r < rows[p].length; r++)
                shown += new String(rows[p][r]) + "\n";
        assertTrue(shown, shown.indexOf("BO") >= 0 && shown.indexOf(String.valueOf(total)) >= 0);
    }

    /** Presses the keys, then waits until the typed name reads the text and its letter is committed. */
    private static void type(Object game, int[] keys, String text) {
        for (int i = 0; i < keys.length; i++) {
            Play.tap(game, keys[i]);
        }
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (!(text.equals(new String((char[])Host.get(game, "nameText")))
                && !((Boolean)Host.get(game, "composing")).booleanValue())) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("typed " + new String((char[])Host.get(game, "nameText")) + ", not " + text);
            Host.sleep(20);
        }
    }
}
