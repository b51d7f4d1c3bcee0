package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

public class FrontEndTest {

    @Test
    public void languageSoundAndTitlesLeadToTheMainMenu() throws Exception {
        Object game = Play.start();
        Play.waitForm(game, 0);
        Host.sleep(500);
        Host.key(-2);
        Play.pressUntil(game, -5, 1);
        assertTrue(((Integer)Host.get(Host.suiteClass("game2.BitmapFont"), "langIndex")).intValue() >= 0);
        Host.sleep(300);
        boolean yes = ((Integer)Host.call(Host.get(game, "currentScreen"), "getCursor")).intValue() == 0;
        Host.key(-5);
        Play.pressUntil(game, -5, 6);
        assertEquals(6, Play.state(game));
        assertEquals(Boolean.valueOf(yes), Host.call(game, "hasFlag", new Integer(1)));
    }
}
