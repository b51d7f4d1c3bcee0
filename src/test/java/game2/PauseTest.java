/*
 * Pauses play with key -7 and checks that resume returns to state 10 and that quit, after form 55,
 * reaches the main menu.
 */
package game2;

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

    @Test
    public void quitFromThePauseMenuAsksThenGoesBackToTheMainMenu() throws Exception {
        Object game = Play.toPlay();
        Host.key(-7);
        Play.waitForm(game, 53);
        // Rows: resume, restart, sound, help, quit.
        for (int i = 0; i < 4; i++)
            Host.key(-2);
        // Form 55 is the quit question.
        Play.pressUntil(game, -5, 55);
        Play.pressUntil(game, -5, 6);
        Play.waitState(game, 6);
    }
}
