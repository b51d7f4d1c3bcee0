/*
 * Plays a level from the main menu through Play and checks two rules of play by reading the game's
 * fields.
 */
package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

public class PlayTest {

    @Test
    public void whenTheChainReachesTheEndTheLevelIsLostThenResultsThenTheMap() throws Exception {
        Object game = Play.toPlay();
        // Allows 60 s for gameMode 7, the chain at the end, then walks results and awards back to
        // the map.
        long end = System.currentTimeMillis() + 60000;
        while (Play.gameMode(game) != 7 && System.currentTimeMillis() < end)
            Host.sleep(50);
        assertEquals(7, Play.gameMode(game));
        Play.resultsToMap(game);
    }

    @Test
    public void upSwapsTheBallToShootWithTheNextOne() throws Exception {
        Object game = Play.toPlay();
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        // Mode 2 is awaited first; the up key (-1) must then swap currentAction and nextAction.
        while (Play.gameMode(game) != 2 && System.currentTimeMillis() < end)
            Host.sleep(50);
        Object shooter = Host.get(game, "bulletManager");
        int current = ((Integer)Host.get(shooter, "currentAction")).intValue();
        int next = ((Integer)Host.get(shooter, "nextAction")).intValue();
        Host.key(-1);
        Host.sleep(200);
        assertEquals(next, ((Integer)Host.get(shooter, "currentAction")).intValue());
        assertEquals(current, ((Integer)Host.get(shooter, "nextAction")).intValue());
    }
}
