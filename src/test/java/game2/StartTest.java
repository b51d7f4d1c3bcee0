/*
 * Checks that the game starts in the headless host, and that a font or text file that fails to
 * load leaves what was already loaded in place.
 */
package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

public class StartTest {

    @Test
    public void behindTheGateTheGameLoadsAndOffersTheLanguages() throws Exception {
        Object game = Play.start();
        Play.waitState(game, 6);
        Play.waitForm(game, 0);
    }

    @Test
    public void aFontOrTextFileThatFailsToLoadLeavesWhatWasLoaded() throws Exception {
        BitmapFont.loadFont(new int[]{99}, "/none");
        try {
            new BitmapFont(99, false);
            fail("a font that did not load is registered");
        } catch (IllegalArgumentException e) {
        }
        BitmapFont.loadPages(0, "/none.utf8");
        Play.waitForm(Play.start(), 0);
        // The suite's own copy of the class, loaded by the host's loader, holds the fonts the
        // running game loaded.
        Class font = Host.suiteClass("game2.BitmapFont");
        Object label = Host.call(font, "getGlyph", 8);
        Host.call(font, "loadPages", 0, "/none.utf8");
        assertSame(label, Host.call(font, "getGlyph", 8));
    }
}
