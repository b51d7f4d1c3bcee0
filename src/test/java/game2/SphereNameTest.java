package game2;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

import server.ScoreServer;
import unity.Host;

/**
 * Name entry for a high score: Play on the main menu asks a new player's name (form 25, multi-tap
 * digits, * switches case, Left erases), a won level records the name with the game's score, and
 * the local high-score table on the main menu lists it. The default table starts at 550000, so the
 * test sets the game's running total (ammo) on the map to stand for a long game. With SPR the
 * registration's nickname form also takes a password of digits (form 40).
 */
public class SphereNameTest {

    @Test
    public void theTypedNameAndTheScoreOfAWonGameShowInTheHighScores() throws Exception {
        Object game = Play.toMainMenu();
        Play.pressUntil(game, -5, 25);
        // 2 2 gives B; * switches to lower case; after the tap time 6 6 6 gives o; 3 gives d, which Left erases
        type(game, new int[] { 50, 50 }, "B");
        Play.tap(game, 42);
        for (long end = System.currentTimeMillis() + Host.TIMEOUT; !((Boolean)Host.get(game, "lowerCase")).booleanValue()
                && System.currentTimeMillis() < end;)
            Host.sleep(20);
        type(game, new int[] { 54, 54, 54 }, "Bo");
        type(game, new int[] { 51 }, "Bod");
        type(game, new int[] { -3 }, "Bo");
        Play.tap(game, -6);
        Play.waitState(game, 7);
        assertEquals("Bo", new String((char[])Host.get(game, "personName")));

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
        assertTrue(shown, shown.indexOf("Bo") >= 0 && shown.indexOf(String.valueOf(total)) >= 0);
    }

    @Test
    public void withSprTheNicknameAndAPasswordOfDigitsAreRegistered() throws Exception {
        ScoreServer server = new ScoreServer(0, new String[0]);
        try {
            Object game = Online.start("SPR", server);
            Play.pressUntil(game, -5, 38);
            Host.key(-5);
            Play.waitForm(game, 39);
            type(game, new int[] { 50 }, "A");
            // Down leads to the password row (form 40): digits, Left erases
            Play.pressUntil(game, -2, 40);
            int[] keys = { 49, 50, -3, 51 };
            for (int i = 0; i < keys.length; i++)
                Play.tap(game, keys[i]);
            // the password row (3) shows the digits
            String shown = "";
            for (long end = System.currentTimeMillis() + Host.TIMEOUT; !shown.startsWith("13")
                    && System.currentTimeMillis() < end; Host.sleep(50))
                shown = new String(((char[][][])Host.call(Host.get(game, "currentScreen"), "getPages"))[3][0]);
            assertTrue(shown, shown.startsWith("13"));
            Play.tap(game, -6);
            Play.waitForm(game, 43);
            assertEquals("13", ((Hashtable)Host.get(server, "passwords")).get("A"));
        } finally {
            server.stop();
        }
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
