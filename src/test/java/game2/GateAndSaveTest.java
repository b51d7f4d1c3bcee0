/*
 * Tests the bubble game's demo gate and its save through the launcher. Play counts are read from,
 * or seeded into, the UN_BubbleTown store as a four-byte int, and a save record is written to
 * BubbleTownObrBTDat before the game is entered. After each test the started game loop is ended,
 * so it cannot run on into the next test.
 */
package game2;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import unity.Host;

/** The demo gate in front of the game, and the save the game resumes from. */
public class GateAndSaveTest {

    @After
    public void stopTheGame() throws Exception {
        Bubble.stop();
    }


    /**
     * Encodes a play count as the four big-endian bytes that DataOutputStream writes for an int.
     */
    static byte[] count(int plays) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(plays);
        return bytes.toByteArray();
    }

    @Test
    public void theGateOffersThreePlaysAndCountsEachStart() throws Exception {
        Host.start();
        Host.waitForList("Game Bundle");
        Host.choose("BubbleTown Demo");
        Form gate = (Form)Host.waitFor("Form");
        assertEquals("Demo", gate.getTitle());
        assertTrue(((StringItem)gate.get(0)).getText().indexOf("3 Spiele") >= 0);
        Host.fire("Spielen");
        Bubble.waitForCanvas();
        // Index 3 is the low byte of that int, which is 1 after one start.
        assertEquals(1, Records.read("UN_BubbleTown")[3]);
    }

    @Test
    public void afterThreePlaysTheGateOnlyOffersToBuy() throws Exception {
        Host.start();
        Host.waitForList("Game Bundle");
        // The count is seeded once the launcher is up but before the game is chosen, so the gate
        // finds 3 plays and shows Abgelaufen.
        Records.write("UN_BubbleTown", count(3));
        Host.choose("BubbleTown Demo");
        Form gate = (Form)Host.waitFor("Form");
        assertEquals("Abgelaufen", gate.getTitle());
        Host.command("Kaufen");
    }

    @Test
    public void whenThePlayTimeEndsTheBuyLinkOpensAndTheSuiteEnds() throws Exception {
        assertTrue(Host.opens("http://localhost/buy", () -> {
            Bubble.menu("UN_BubbleTown_URL: http://localhost/buy");
            Object timer = Host.get(Host.get(Host.suiteClass("unnamed.ObrBT"), "instance"), "demoThread");
            // The timer's limit is 180000 ms, three minutes.
            assertEquals(new Integer(180000), Host.call(timer, "playTimeLimit"));
            // Cuts the three minutes short: the timer thread wakes as if its time were up.
            ((Thread)timer).interrupt();
            Form gate = (Form)Host.waitFor("Form");
            assertEquals("Abgelaufen", gate.getTitle());
            Host.fire("Kaufen");
            Host.waitForEnd();
        }));
    }

    @Test
    public void theGameResumesFromItsSave() throws Exception {
        Host.start();
        Host.waitForList("Game Bundle");
        // A 26-byte save record; the assertions below check that the game reads level 3 and a
        // score of 1234 from it.
        byte[] save = new byte[26];
        save[0] = 1;
        save[3] = 0;
        save[19] = 3;
        save[21] = 4;
        save[22] = (byte)210;
        save[24] = 1;
        Records.write("BubbleTownObrBTDat", save);
        Bubble.enter();
        Bubble.toMenu();
        assertEquals(3, Bubble.data("currentLevel"));
        assertEquals(1234, Bubble.data("score"));
        // With this save the main menu has 6 rows, and row 0 leads to a map whose maxLevelnum is
        // 3.
        assertEquals(6, Bubble.rows());
        Bubble.choose(0);
        Bubble.waitFor("MapScene", -1);
        assertEquals(3, Bubble.integer(Bubble.scene(), "maxLevelnum"));
    }
}
