package game2;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import unity.Host;

/** The sphere chain's demo gate: the count of plays, the play time and the buy link. */
public class SphereGateTest {

    static final PrintStream CONSOLE = System.out;

    /** The host logs platformRequest and notifyDestroyed on System.out: from here on it goes to the returned buffer. */
    static ByteArrayOutputStream captureLog() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        return log;
    }

    /** Waits until the log holds the text and, when later is given, that after it. */
    static boolean logShows(ByteArrayOutputStream log, String text, String later) {
        for (long end = System.currentTimeMillis() + Host.TIMEOUT; System.currentTimeMillis() < end; Host.sleep(50)) {
            int at = log.toString().indexOf(text);
            if (at >= 0 && (later == null || log.toString().indexOf(later, at) >= 0))
                return true;
        }
        return false;
    }

    @After
    public void restoreLog() {
        System.setOut(CONSOLE);
    }

    /** Chooses the sphere-chain entry and returns the gate's form. */
    static Form gate() {
        List menu = Host.waitForList("Game Bundle");
        menu.setSelectedIndex(2, true);
        Host.display().commandAction(List.SELECT_COMMAND, menu);
        return (Form)Host.waitFor("Form");
    }

    @Test
    public void eachPlayIsCounted() throws Exception {
        Host.start();
        Records.write("UN_Luxor", GateAndSaveTest.count(2));
        assertEquals("Demo", gate().getTitle());
        Host.fire("Spielen");
        Host.waitFor("game2.Game");
        assertEquals(3, Records.read("UN_Luxor")[3]);
    }

    @Test
    public void afterThreePlaysTheGateOnlyOffersToBuyOrLeave() throws Exception {
        Host.start();
        Records.write("UN_Luxor", GateAndSaveTest.count(3));
        assertEquals("Abgelaufen", gate().getTitle());
        Host.command("Kaufen");
        Host.fire("Ende");
        Host.waitForEnd();
    }

    @Test
    public void whenThePlayTimeEndsTheBuyLinkOpensAndTheSuiteEnds() throws Exception {
        ByteArrayOutputStream log = captureLog();
        Object game = Play.start("UN_Luxor_URL: http://localhost/buy");
        Play.waitState(game, 6);
        Object timer = Host.get(Host.call(Host.suiteClass("game2.DemoApp"), "getInstance"), "timer");
        // Cuts the three minutes short: the timer thread wakes as if its time were up.
        ((Thread)timer).interrupt();
        assertEquals("Abgelaufen", Host.waitFor("Form").getTitle());
        Host.fire("Kaufen");
        // The game's loop and the gate both end the suite, after which the host shows no screen.
        assertTrue(logShows(log, "http://localhost/buy", "notifyDestroyed"));
    }
}
