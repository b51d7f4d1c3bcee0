package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

/** The chain's movement along the track: the balls come in from the hidden start track one ball apart. */
public class SphereChainTest {

    @Test
    public void theBallsOnTheVisibleTrackRollOneBallApart() throws Exception {
        Object game = SpherePlayTest.play();
        Object level = Host.get(game, "entityList");
        SpherePlayTest.waitLeaderPast(level, 150);
        int pairs = 0;
        for (Object ball = SpherePlayTest.leader(level); Host.get(ball, "next") != null; ball = Host.get(ball, "next")) {
            Object behind = Host.get(ball, "next");
            if (SpherePlayTest.intOf(behind, "color") == 8 || SpherePlayTest.intOf(behind, "tile") != 1)
                break;
            // 16 px balls (size 3 on the track): centres 16 px apart
            assertEquals(16, SpherePlayTest.x(ball) - SpherePlayTest.x(behind), 1);
            pairs++;
        }
        assertTrue("balls on the first row: " + pairs, pairs >= 3);
    }
}
