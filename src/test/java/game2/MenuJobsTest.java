/*
 * Drives the screens before play through Bubble: each test presses keys or chooses rows, then
 * waits for the GameFlowScreen state that step should lead to. The first-start tests walk the
 * language and sound prompts. The rest begin at the main menu, check its rows and where each one
 * leads.
 */
package game2;

import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Test;

import unity.Host;

/** The game's screens before play, each reached from the launcher behind the demo gate. */
public class MenuJobsTest {

    /**
     * Runs after every test, pass or fail, so no game is left running when the next test starts.
     */
    @After
    public void stopTheGame() throws Exception {
        Bubble.stop();
    }


    @Test
    public void logoAndSplashFrameTheFirstStart() throws Exception {
        Bubble.start();
        // State 9 comes before the language prompt (12). FIRE leads on to the sound prompt (13),
        // then 10, then 11, the main menu that Back and Quit return to in the tests below.
        Bubble.waitFor("GameFlowScreen", 9);
        Bubble.waitFor("GameFlowScreen", 12);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("GameFlowScreen", 13);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("GameFlowScreen", 10);
        Bubble.waitFor("GameFlowScreen", 11);
    }

    @Test
    public void theFirstStartAsksForTheLanguage() throws Exception {
        Bubble.start();
        Bubble.waitFor("GameFlowScreen", 12);
        assertTrue(Bubble.rows() > 1);
        Bubble.choose(1);
        Bubble.waitFor("GameFlowScreen", 13);
        // The chosen row, 1, is read back from getProgress on the statsTracker of the suite's
        // ObrBT instance.
        Object data = Host.get(Host.get(Host.suiteClass("unnamed.ObrBT"), "instance"), "statsTracker");
        assertEquals(new Integer(1), Host.call(data, "getProgress"));
    }

    @Test
    public void aLanguageOrderNamingALanguageTheFontLacksOffersTheFontsLanguages() throws Exception {
        // An extra descriptor line sets the language order; the prompt is then expected to show
        // two rows.
        Bubble.start("Default-Languages: fde");
        Bubble.waitFor("GameFlowScreen", 12);
        assertEquals(2, Bubble.rows());
        Bubble.choose(0);
        Bubble.waitFor("GameFlowScreen", 13);
    }

    @Test
    public void theSoundPromptCanSwitchTheMusicOff() throws Exception {
        Bubble.start();
        Bubble.waitFor("GameFlowScreen", 12);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("GameFlowScreen", 13);
        Bubble.choose(1);
        Bubble.waitFor("GameFlowScreen", 10);
        assertFalse(Bubble.flag(Host.get(Bubble.canvas(), "hud"), "enabled"));
    }

    @Test
    public void aFreshSaveOffersNewGameOptionsHelpAboutExit() throws Exception {
        Bubble.menu();
        // A fresh save gives five rows, and row 4 is exit (see exitAsksThenEnds).
        assertEquals(5, Bubble.rows());
    }

    @Test
    public void newGameTellsTheStoryThenOpensTheMap() throws Exception {
        Bubble.menu();
        Bubble.choose(0);
        Bubble.waitFor("GameFlowScreen", 8);
        Bubble.press(Bubble.FIRE);
        Bubble.waitFor("MapScene", -1);
    }

    @Test
    public void optionsSwitchMusicAndLanguage() throws Exception {
        Bubble.menu();
        Object hud = Host.get(Bubble.canvas(), "hud");
        assertTrue(Bubble.flag(hud, "enabled"));
        // On options (2), row 0 toggles music and stays on 2. Row 1 opens the language list (16),
        // whose row 1 returns to 2 and is stored as progress 1.
        Bubble.choose(1);
        Bubble.waitFor("GameFlowScreen", 2);
        Bubble.choose(0);
        Bubble.waitFor("GameFlowScreen", 2);
        assertFalse(Bubble.flag(hud, "enabled"));
        Bubble.choose(1);
        Bubble.waitFor("GameFlowScreen", 16);
        Bubble.choose(1);
        Bubble.waitFor("GameFlowScreen", 2);
        Object data = Host.get(Host.get(Host.suiteClass("unnamed.ObrBT"), "instance"), "statsTracker");
        assertEquals(new Integer(1), Host.call(data, "getProgress"));
        Bubble.press(Bubble.RIGHT_SOFT);
        Bubble.waitFor("GameFlowScreen", 11);
    }

    @Test
    public void helpShowsItsPagesAndGoesBack() throws Exception {
        Bubble.menu();
        Bubble.choose(2);
        Bubble.waitFor("GameFlowScreen", 3);
        assertEquals(3, Bubble.integer(Host.suiteClass("game2.Dialog"), "mode"));
        Bubble.press(Bubble.RIGHT_SOFT);
        Bubble.waitFor("GameFlowScreen", 11);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Bubble.menu();
        Bubble.choose(3);
        Bubble.waitFor("GameFlowScreen", 4);
        byte[][] lines = (byte[][])Host.get(Bubble.scene(), "overlayImages");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++)
            text.append(Host.call(Host.suiteClass("game2.BitmapFont2"), "decodeBytes", new Object[] {lines[i]}));
        assertTrue(text.toString(), text.toString().indexOf("1.0.0") >= 0);
    }

    @Test
    public void moreGamesOpensTheCatalogueThenTheSuiteEnds() throws Exception {
        // With the catalogue property the menu has six rows and index 4 is more games; Host.opens
        // must return true for the catalogue address once the body reaches the suite's end.
        assertTrue(Host.opens("http://localhost/games", () -> {
            Bubble.menu("UNITYGAMECATALOGURL: http://localhost/games");
            assertEquals(6, Bubble.rows());
            Bubble.choose(4);
            Host.waitForEnd();
        }));
    }

    @Test
    public void exitAsksThenEnds() throws Exception {
        Bubble.menu();
        Bubble.choose(4);
        Bubble.waitFor("GameFlowScreen", 6);
        Bubble.choose(0);
        Host.waitForEnd();
    }
}
