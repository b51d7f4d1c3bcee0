package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

/** Main menu entries (rows: play, awards, options, high scores, help, exit). */
public class MenuTest {

    /** Moves down to the row and selects it until the form shows. */
    static void open(Object game, int row, int form) {
        for (int i = 0; i < row; i++)
            Host.key(-2);
        Host.sleep(200);
        Play.pressUntil(game, -5, form);
    }

    @Test
    public void highScoresListTheStoredTableAndBackReturns() throws Exception {
        Object game = Play.toMainMenu();
        open(game, 3, 13);
        assertTrue(((Integer)Host.call(Host.get(game, "currentScreen"), "getTotalCount")).intValue() >= 10);
        Play.pressUntil(game, -7, 6);
    }

    @Test
    public void optionsAndAwardsOpenFromTheMainMenu() throws Exception {
        Object game = Play.toMainMenu();
        open(game, 2, 7);
        Play.pressUntil(game, -7, 6);
        open(game, 1, 8);
        Play.pressUntil(game, -7, 6);
    }

    @Test
    public void exitAsksThenTheSuiteEnds() throws Exception {
        Object game = Play.toMainMenu();
        open(game, 5, 21);
        Host.key(-6);
        Host.waitForEnd();
    }
}
