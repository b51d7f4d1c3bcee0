package game2;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;

import unity.Host;

/**
 * The end of a won level of the sphere chain: when its last balls vanish the stars run, the
 * results and awards follow and the map comes back; the progress saved then is read at the next
 * start. To clear the chain in a few shots, the test sets the loaded level record (on the map) to
 * a chain of one ball.
 */
public class SphereWinTest {

    @Test
    public void whenTheLastBallsVanishTheLevelIsWonThenResultsThenTheMap() throws Exception {
        Object game = Play.toMainMenu();
        int score = winLevel(game);
        assertEquals(3, Play.gameMode(game));
        assertTrue(SpherePlayTest.intOf(game, "multiplier") > score);
        Play.resultsToMap(game);
    }

    @Test
    public void theProgressSavedAfterAWinIsReadAtTheNextStart() throws Exception {
        Object game = Play.toMainMenu();
        winLevel(game);
        Play.waitForm(game, 27);
        int total = SpherePlayTest.intOf(game, "ammo");
        boolean[][] awards = (boolean[][])Host.get(game, "itemStates");
        assertTrue("the win gains an award", Arrays.toString(awards[1]).indexOf("true") >= 0);
        String won = Arrays.toString(awards[1]);
        byte[] progress = Records.read("Luxora");
        byte[] settings = Records.read("Luxorb");

        // The next start: the host's store is fresh, so it gets the bytes the first run saved.
        Host.start();
        List menu = Host.waitForList("Game Bundle");
        Records.write("Luxora", progress);
        Records.write("Luxorb", settings);
        menu.setSelectedIndex(2, true);
        Host.display().commandAction(List.SELECT_COMMAND, menu);
        Host.waitFor("Form");
        Host.fire("Spielen");
        game = Host.waitFor("game2.Game");
        // the language is known: the sound prompt comes first
        Play.waitForm(game, 1);
        assertEquals(total, SpherePlayTest.intOf(game, "ammo"));
        assertEquals(won, Arrays.toString(((boolean[][])Host.get(game, "itemStates"))[1]));
    }

    /** From the main menu, plays a one-ball chain until the shots clear it; returns the level score before. */
    static int winLevel(Object game) throws Exception {
        Play.newPlayer(game);
        return winFromMap(game);
    }

    /** On the map: plays a one-ball chain until the shots clear it; returns the level score before. */
    static int winFromMap(Object game) throws Exception {
        SpherePlayTest.set(Host.get(Host.get(game, "focusItem"), "cachedLevel"), "tileCount", 1);
        while (Play.state(game) != 10) {
            Host.key(-5);
            Host.sleep(300);
        }
        Object level = Host.get(game, "entityList");
        Object shooter = Host.get(game, "bulletManager");
        SpherePlayTest.waitLeaderPast(level, 60);
        int colour = SpherePlayTest.intOf(SpherePlayTest.leader(level), "color");
        int score = SpherePlayTest.intOf(game, "multiplier");
        long end = System.currentTimeMillis() + 2 * Host.TIMEOUT;
        while (Play.gameMode(game) == 2 && System.currentTimeMillis() < end) {
            while ((((Boolean)Host.get(shooter, "busy")).booleanValue()
                    || ((Boolean)Host.get(shooter, "pathing")).booleanValue()) && System.currentTimeMillis() < end)
                Host.sleep(20);
            if (SpherePlayTest.intOf(level, "chainCount") == 0)
                break;
            SpherePlayTest.set(shooter, "currentAction", colour);
            SpherePlayTest.aim(game, SpherePlayTest.ahead(game, SpherePlayTest.leader(level)));
            SpherePlayTest.shoot(game);
            Host.sleep(600);
        }
        // the stars run to the end of the track (mode 3), then the level's score is counted (mode 5)
        while (Play.gameMode(game) == 2 && System.currentTimeMillis() < end)
            Host.sleep(20);
        return score;
    }
}
