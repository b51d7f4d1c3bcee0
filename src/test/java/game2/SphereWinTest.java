package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

/**
 * The end of a won level of the sphere chain: when its last balls vanish the stars run, the
 * results and awards follow and the map comes back. To clear the chain in a few shots, the test
 * sets the loaded level record (on the map) to a chain of one ball.
 */
public class SphereWinTest {

    @Test
    public void whenTheLastBallsVanishTheLevelIsWonThenResultsThenTheMap() throws Exception {
        Object game = Play.toMainMenu();
        Host.key(-5);
        Play.waitState(game, 7);
        SpherePlayTest.set(Host.get(Host.get(game, "focusItem"), "cachedLevel"), "tileCount", 1);
        while (Play.state(game) != 10) {
            Host.key(-5);
            Host.sleep(300);
        }
        Object level = Host.get(game, "entityList");
        Object shooter = Host.get(game, "bulletManager");
        SpherePlayTest.waitLeaderPast(level, 60);
        Object ball = SpherePlayTest.leader(level);
        int colour = SpherePlayTest.intOf(ball, "color");
        long end = System.currentTimeMillis() + 2 * Host.TIMEOUT;
        int score = SpherePlayTest.intOf(game, "multiplier");
        while (Play.gameMode(game) == 2 && System.currentTimeMillis() < end) {
            while ((((Boolean)Host.get(shooter, "busy")).booleanValue()
                    || ((Boolean)Host.get(shooter, "pathing")).booleanValue()) && System.currentTimeMillis() < end)
                Host.sleep(20);
            if (SpherePlayTest.intOf(level, "chainCount") == 0)
                break;
            SpherePlayTest.set(shooter, "currentAction", colour);
            SpherePlayTest.aim(game, SpherePlayTest.x(SpherePlayTest.leader(level)) + 18);
            SpherePlayTest.shoot(game);
            Host.sleep(600);
        }
        // the stars run to the end of the track (mode 3), then the level's score is counted (mode 5)
        while (Play.gameMode(game) == 2 && System.currentTimeMillis() < end)
            Host.sleep(20);
        assertEquals(3, Play.gameMode(game));
        assertTrue(SpherePlayTest.intOf(game, "multiplier") > score);
        Play.waitForm(game, 27);
        Host.key(-7);
        Play.waitForm(game, 28);
        Host.key(-7);
        Play.waitState(game, 7);
    }
}
