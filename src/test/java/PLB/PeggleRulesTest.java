/*
 * Checks the peg engine's rules by calling its static methods directly: the field size is set,
 * level 1 is loaded, then fire and updateFrame are stepped and the ball, peg and mode fields are
 * read. The state is all static and shared, so the @Before method reloads level 1 before every
 * test.
 */
package PLB;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import unnamed.GamePeggle;

/** The engine's rules, without the host: level 1 is a column of four pegs under the launcher. */
public class PeggleRulesTest {

    @Before
    public void field() {
        PeggleCanvas.width = 176;
        PeggleCanvas.height = 220;
        PeggleCanvas.loadLevel(1, true, true, false);
    }

    @Test
    public void aBallDroppedOnAPegBouncesBackUpAndTheWallsTurnIt() {
        PeggleCanvas.fire();
        // Steps frames until the first peg is hit, when pegsLeft drops below 4.
        while (PeggleCanvas.pegsLeft == 4)
            PeggleCanvas.updateFrame();
        assertTrue(PeggleCanvas.ballVY < 0);
        assertEquals(0, PeggleCanvas.ballVX);
        // 3<<8 = 768 puts the ball by the left wall, moving left at -512; one frame reverses the
        // speed to 512.
        PeggleCanvas.ballX = 3 << 8;
        PeggleCanvas.ballVX = -512;
        PeggleCanvas.updateFrame();
        assertEquals(512, PeggleCanvas.ballVX);
    }

    @Test
    public void aHitPegScoresAndIsClearedAndTheLastOneWinsTheLevel() {
        PeggleCanvas.fire();
        while (PeggleCanvas.pegsLeft == 4)
            PeggleCanvas.updateFrame();
        // A cleared peg is marked by a pegX of -1 and scores 10.
        assertEquals(-1, PeggleCanvas.pegX[0]);
        assertEquals(10, PeggleCanvas.currentValue);
        // Capped at 2000 frames so that a stuck ball fails the test instead of hanging it; the one
        // ball clears all four pegs, 4 × 10 = 40.
        for (int i = 0; i < 2000 && PeggleCanvas.gameMode == PeggleCanvas.PLAY; i++)
            PeggleCanvas.updateFrame();
        assertEquals(PeggleCanvas.WON, PeggleCanvas.gameMode);
        assertEquals(40, PeggleCanvas.currentValue);
        assertEquals(PeggleCanvas.BALLS - 1, PeggleCanvas.balls);
    }

    @Test
    public void aMissedBallCostsABallAndTheLastOneLosesTheLevel() {
        // An aim of -12 sends every ball past the column.
        PeggleCanvas.aim = -12;
        for (int ball = PeggleCanvas.BALLS; ball > 0; ball--) {
            assertEquals(PeggleCanvas.PLAY, PeggleCanvas.gameMode);
            PeggleCanvas.fire();
            while (PeggleCanvas.flying)
                PeggleCanvas.updateFrame();
        }
        assertEquals(4, PeggleCanvas.pegsLeft);
        assertEquals(PeggleCanvas.LOST, PeggleCanvas.gameMode);
    }

    @Test
    public void aLevelThatIsNotThereShowsErrorThirtyFiveWhenReported() {
        // For a level past LEVELS, a false third flag keeps level 1 in play, while a true one
        // switches the engine to ERROR with code 35.
        PeggleCanvas.loadLevel(PeggleCanvas.LEVELS + 1, true, false, false);
        assertEquals(1, PeggleCanvas.level);
        assertEquals(PeggleCanvas.PLAY, PeggleCanvas.gameMode);
        PeggleCanvas.loadLevel(PeggleCanvas.LEVELS + 1, true, true, false);
        assertEquals(PeggleCanvas.ERROR, PeggleCanvas.gameMode);
        assertEquals(35, GamePeggle.errorCode);
    }
}
