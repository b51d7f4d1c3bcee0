package game2;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unity.Host;

/** The sphere chain's demo gate: the count of plays, the play time and the buy link. */
public class SphereGateTest {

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
        assertTrue(Host.opens("http://localhost/buy", () -> {
            Object game = Play.start("UN_Luxor_URL: http://localhost/buy");
            Play.waitState(game, 6);
            Object timer = Host.get(Host.call(Host.suiteClass("game2.DemoApp"), "getInstance"), "timer");
            // Cuts the three minutes short: the timer thread wakes as if its time were up.
            ((Thread)timer).interrupt();
            assertEquals("Abgelaufen", Host.waitFor("Form").getTitle());
            Host.fire("Kaufen");
            // The game's loop and the gate both end the suite (the host then shows no screen):
            // the game's thread ends.
            Thread loop = (Thread)Host.get(game, "gameThread");
            loop.join(Host.TIMEOUT);
            assertFalse(loop.isAlive());
        }));
    }
}
