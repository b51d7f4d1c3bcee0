package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

public class PauseTest {

    @Test
    public void theRightSoftKeyPausesAndResumeGoesBackToPlay() throws Exception {
        Object game = Play.toPlay();
        Host.key(-7);
        Play.waitState(game, 9);
        Play.waitForm(game, 53);
        Host.key(-5);
        Play.waitState(game, 10);
    }
}
