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
        Object prompt = Host.get(game, "currentScreen");
        boolean yes = ((Integer)Host.call(prompt, "getCursor")).intValue() == 0;
        // The paint draws the prompt's heading (its title lines, text 143) when its mode has bit 131072.
        assertEquals(Boolean.TRUE, Host.call(Host.suiteClass("game2.Level"), "hasFlag", new Integer(131072), Host.call(prompt, "getMode")));
        assertNotNull(Host.call(prompt, "getSegments"));
        Host.key(-5);
        // The title screen's prompt line (text 1) is drawn while chInput is on; the form's timer blinks it.
        Play.waitForm(game, 5);
        // the screen's clocks restart with it: its timeout and its blink count from here
        assertTrue(((Long)Host.get(game, "screenTime")).longValue() < 1000);
        for (long end = System.currentTimeMillis() + 2000; !((Boolean)Host.get(game, "chInput")).booleanValue() && System.currentTimeMillis() < end;)
            Host.sleep(20);
        assertTrue(((Boolean)Host.get(game, "chInput")).booleanValue());
        Play.pressUntil(game, -5, 6);
        assertEquals(6, Play.state(game));
        assertEquals(Boolean.valueOf(yes), Host.call(game, "hasFlag", new Integer(1)));
    }
}
