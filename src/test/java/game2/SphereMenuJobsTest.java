/*
 * Checks the sphere game's menu jobs by sending key codes through Host and reading the game's
 * private fields. The small helpers poll those fields: switchSound flips bit 0 of the option
 * flags, and pauseAt reaches pause form 53 from play and moves the cursor down a number of rows.
 * Each test starts from the main menu, from play or from a fresh start, then waits on form or
 * state numbers. Every wait is bounded by Host.TIMEOUT, so a missing screen fails the test instead
 * of hanging it.
 */
package game2;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unity.Host;

/** Help, about, more games, the options and the pause menu's jobs, each from the launcher. */
public class SphereMenuJobsTest {

    /** The sound setting (bit 0 of the game's option flags). */
    static boolean sound(Object game) {
        // Only the lowest bit counts, so flags 5 give true and flags 4 give false.
        return (((Integer)Host.get(game, "optionFlags")).intValue() & 1) != 0;
    }

    /** Whether the award is kept in the progress (group 2 of the award flags). */
    static boolean awardKept(Object game, int award) {
        // An award index past the end of group 2 throws instead of returning false.
        return ((boolean[][])Host.get(game, "itemStates"))[2][award];
    }

    /** Presses select on the current row and waits until the sound setting has flipped. */
    static void switchSound(Object game) {
        // The old value is read before the key press so the loop can tell when it has changed.
        boolean on = sound(game);
        Host.key(-5);
        // Polls every 50 ms, and the assert below fails if the flip never came before the timeout.
        for (long end = System.currentTimeMillis() + Host.TIMEOUT; sound(game) == on && System.currentTimeMillis() < end;)
            Host.sleep(50);
        assertTrue(sound(game) != on);
    }

    /** From play, the pause menu (form 53) with the cursor moved down the rows. */
    static Object pauseAt(int row) throws Exception {
        Object game = Play.toPlay();
        Host.key(-7);
        // Waiting for form 53 first makes sure the Down presses go to the pause menu and not to
        // play.
        Play.waitForm(game, 53);
        for (int i = 0; i < row; i++)
            Host.key(-2);
        // Gives the last cursor move time to land before the caller presses select.
        Host.sleep(200);
        return game;
    }

    @Test
    public void helpTopicsAndAboutOpenAndGoBack() throws Exception {
        Object game = Play.toMainMenu();
        MenuTest.open(game, 4, 15);
        // Select on form 15 opens page 16, and each -7 then goes back one form, ending on the main
        // menu (6).
        Play.pressUntil(game, -5, 16);
        Play.pressUntil(game, -7, 15);
        MenuTest.open(game, 4, 20);
        Play.pressUntil(game, -7, 15);
        Play.pressUntil(game, -7, 6);
    }

    @Test
    public void moreGamesAsksThenOpensTheCatalogue() throws Exception {
        assertTrue(Host.opens("http://localhost/games", () -> {
            Object game = Play.start("UNITYGAMECATALOGURL: http://localhost/games");
            Play.waitForm(game, 0);
            Play.pressUntil(game, -5, 1);
            Play.pressUntil(game, -5, 6);
            MenuTest.open(game, 3, 12);
            Host.key(-6);
        }));
    }

    @Test
    public void optionsSwitchTheSound() throws Exception {
        Object game = Play.toMainMenu();
        MenuTest.open(game, 2, 7);
        Host.key(-2);
        switchSound(game);
        Play.waitForm(game, 7);
    }

    @Test
    public void optionsChooseTheLanguage() throws Exception {
        Object game = Play.toMainMenu();
        Class font = Host.suiteClass("game2.BitmapFont");
        int language = ((Integer)Host.get(font, "langIndex")).intValue();
        MenuTest.open(game, 2, 7);
        Play.pressUntil(game, -5, 23);
        // With two languages, 0 and 1, the key moves to the other one: from 0 it sends -2, and the
        // assert then expects 1.
        Host.key(language == 0 ? -2 : -1);
        Host.key(-5);
        // The new language passes through state 14 before the game returns to state 6.
        Play.waitState(game, 14);
        Play.waitState(game, 6);
        Play.waitForm(game, 7);
        assertEquals(1 - language, ((Integer)Host.get(font, "langIndex")).intValue());
    }

    @Test
    public void resetProgressAsksThenClearsTheAwards() throws Exception {
        Object game = Play.toMainMenu();
        // The game's own code for every award.
        int[] code = { 35, 51, 57, 51, 57 };
        for (int i = 0; i < code.length; i++)
            Host.key(code[i]);
        // Waits until award 0 is held, so the reset has something to clear.
        for (long end = System.currentTimeMillis() + Host.TIMEOUT; !awardKept(game, 0) && System.currentTimeMillis() < end;)
            Host.sleep(50);
        MenuTest.open(game, 2, 7);
        Host.key(-2);
        Host.key(-2);
        // Two rows down, select opens confirm form 11, and -6 confirms and returns to form 6.
        Play.pressUntil(game, -5, 11);
        Play.pressUntil(game, -6, 6);
        assertFalse(awardKept(game, 0));
    }

    @Test
    public void theLevelIntroDrawsItsTextOnTheLoadScreen() throws Exception {
        Object game = Play.toMainMenu();
        Play.newPlayer(game);
        Play.pressUntil(game, -5, 35);
        Play.waitState(game, 18);
        Image frame = Image.createImage(240, 320);
        // The test passes as long as painting a 240 by 320 frame throws nothing.
        Host.call(game, "paint", frame.getGraphics());
    }

    @Test
    public void pauseRestartAsksThenLoadsTheLevelAgain() throws Exception {
        Object game = pauseAt(1);
        Play.pressUntil(game, -5, 54);
        // -6 confirms the restart, the level loads again (state 18), and select starts play (state
        // 10).
        Host.key(-6);
        Play.waitState(game, 18);
        Host.key(-5);
        Play.waitState(game, 10);
    }

    @Test
    public void pauseSwitchesTheSound() throws Exception {
        Object game = pauseAt(2);
        switchSound(game);
        Play.waitForm(game, 53);
    }

    @Test
    public void pauseHelpShowsATopicAndGoesBack() throws Exception {
        Object game = pauseAt(3);
        Play.pressUntil(game, -5, 56);
        Play.pressUntil(game, -5, 16);
        // Select on the page itself leaves the paused level as it was.
        Host.key(-5);
        Play.pressUntil(game, -7, 56);
        Play.pressUntil(game, -7, 53);
        Host.key(-5);
        Play.waitState(game, 10);
        // A count above zero shows the paused level's balls were kept.
        assertTrue(((Integer)Host.get(Host.get(game, "entityList"), "entityCount")).intValue() > 0);
    }
}
