/*
 * Drives the bundle launcher in the headless host through its splash, its game list, exiting, the
 * catalogue entry added by a catalogue URL, and starting a game.
 */
package unity;

import static org.junit.Assert.*;


import javax.microedition.lcdui.List;

import org.junit.Test;

public class BundleMIDletTest {

    @Test
    public void splashThenTheListOfGamesThenExit() throws Exception {
        Host.start();
        Host.waitFor("SplashImpl");
        List menu = Host.waitForList("Game Bundle");
        assertEquals(4, menu.size());
        assertEquals("BubbleTown Demo", menu.getString(0));
        Host.fire("Exit");
        Host.waitForEnd();
    }

    @Test
    public void moreGamesOpensTheCatalogueThenTheSuiteEnds() throws Exception {
        assertTrue(Host.opens("http://localhost/catalogue", () -> {
            // The extra descriptor line adds a fifth entry, More Games, at index 4, after the four
            // shown without it.
            Host.start("UNITYBUNDLECATALOGURL: http://localhost/catalogue");
            List menu = Host.waitForList("Game Bundle");
            assertEquals("More Games", menu.getString(4));
            Host.choose("More Games");
            Host.waitForEnd();
        }));
    }

    @Test
    public void choosingAnEntryStartsThatGame() throws Exception {
        Host.start();
        Host.waitForList("Game Bundle");
        Host.choose("Chuzzle Demo");
        Host.waitFor("unnamed.PuzzleCanvas");
    }
}
