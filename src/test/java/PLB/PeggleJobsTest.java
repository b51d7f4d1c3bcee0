/*
 * Drives the peg game end to end through the headless host: each test starts the launcher, passes
 * or trips the demo gate, then presses key codes and reads the engine's static fields until the
 * expected mode, level or score shows. The play counter is one int in record 1 of the UN_Peggle
 * store, which playCount reads and one test seeds before the game is chosen. The buy and
 * more-games links are checked by wrapping the presses that should open them in Host.opens.
 */
package PLB;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unity.Host;

/** The peg game's jobs, from the launcher through the demo gate in the headless host. */
public class PeggleJobsTest {

    /**
     * Reads the play count back as a four-byte int from record 1; the store must already exist,
     * since it is opened with create set to false.
     */
    static int playCount() throws Exception {
        RecordStore store = RecordStore.openRecordStore("UN_Peggle", false);
        int count = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return count;
    }

    @Test
    public void theGateCountsAPlayThenTheGameStarts() throws Exception {
        PegHost.gate();
        assertEquals("Demo", Host.current().getTitle());
        PegHost.pass();
        // A single pass through the gate leaves a count of 1.
        assertEquals(1, playCount());
    }

    @Test
    public void afterThreePlaysTheGateOffersTheBuyLinkWhichOpensAndEnds() throws Exception {
        // The extra descriptor property supplies the buy link that the expired gate opens.
        Host.start("UN_Peggle_URL: http://localhost/buy");
        Host.waitForList("Game Bundle");
        // Seeds a count of 3 before the game is chosen, so the gate finds its plays used up;
        // writeInt yields exactly the 4 bytes added.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(3);
        RecordStore store = RecordStore.openRecordStore("UN_Peggle", true);
        store.addRecord(bytes.toByteArray(), 0, 4);
        store.closeRecordStore();
        Host.choose("Peggle Demo");
        Form form = (Form)Host.waitFor("Form");
        assertEquals("Abgelaufen", form.getTitle());
        // Firing Kaufen must open the descriptor's URL and then end the suite.
        assertTrue(Host.opens("http://localhost/buy", () -> {
            Host.fire("Kaufen");
            Host.waitForEnd();
        }));
    }

    @Test
    public void theTimerEndsThePlayWithTheExpiryFormAndTheGamePauses() throws Exception {
        Class engine = PegHost.start();
        Object game = Host.get(Host.suiteClass("unnamed.GamePeggle"), "instance");
        // The timer thread sleeps its three minutes; waking it early takes its own expiry path.
        ((Thread)Host.get(game, "demoThread")).interrupt();
        Form form = (Form)Host.waitFor("Form");
        assertEquals("Abgelaufen", form.getTitle());
        assertNotNull(Host.command("Kaufen"));
        // Behind the expiry form the engine is left paused, not ended.
        PegHost.waitUntil(engine, "paused", Boolean.TRUE);
    }

    @Test
    public void theLanguageComesFromTheDescriptor() throws Exception {
        // Default-Language 1 selects the text table in which the play entry reads Spiel.
        Class engine = PegHost.start("Default-Language: 1");
        assertEquals(new Integer(1), Host.get(engine, "language"));
        assertEquals("Spiel", ((String[])Host.get(engine, "text"))[PeggleCanvas.T_PLAY]);
    }

    @Test
    public void theLevelSelectShowsEachLevelsPreview() throws Exception {
        Class engine = PegHost.start();
        PegHost.levelSelect(engine);
        Image first = (Image)Host.get(engine, "levelImage");
        // Level 1's preview is 96 pixels wide.
        assertEquals(96, first.getWidth());
        // -4 steps the select to level 2; the loop waits for the new preview to be non-null, and
        // it must be a different object from level 1's.
        Host.key(-4);
        PegHost.waitUntil(engine, "level", new Integer(2));
        while (Host.get(engine, "levelImage") == null)
            Host.sleep(20);
        assertNotSame(first, Host.get(engine, "levelImage"));
        Host.key(-5);
        PegHost.waitUntil(engine, "gameMode", new Integer(PeggleCanvas.PLAY));
        // Playing level 2 starts with 11 pegs.
        assertEquals(new Integer(11), Host.get(engine, "pegsLeft"));
    }

    @Test
    public void leavingTheSelectWhileALevelLoadsShowsTheMenu() throws Exception {
        Class engine = PegHost.start();
        PegHost.levelSelect(engine);
        // Each round steps to the next level and at once leaves with -6, so the load for that
        // level is still pending when the menu shows.
        for (int level = 2; level <= 6; level++) {
            Host.key(-4);
            Host.key(-6);
            PegHost.waitUntil(engine, "gameMode", new Integer(PeggleCanvas.MENU));
            // the loader wakes within half a second; the request left behind must not load
            Host.sleep(1000);
            assertEquals(new Integer(PeggleCanvas.MENU), Host.get(engine, "gameMode"));
            // The level may lag behind the request but never goes past it.
            assertTrue(((Integer)Host.get(engine, "level")).intValue() <= level);
            // Re-entering the select must show the level last requested, here the loop's level.
            Host.key(-5);
            PegHost.waitUntil(engine, "level", new Integer(level));
        }
    }

    @Test
    public void aLevelPlayedToAWin() throws Exception {
        Class engine = PegHost.levelOne();
        // On level 1 the launcher aims straight down the column of four pegs, so one shot clears
        // them all: 4 × 10 = 40.
        Host.key(-5);
        PegHost.waitUntil(engine, "gameMode", new Integer(PeggleCanvas.WON));
        assertEquals(new Integer(40), Host.get(engine, "currentValue"));
    }

    @Test
    public void aLevelPlayedToALoss() throws Exception {
        Class engine = PegHost.levelOne();
        // Twelve presses of -3 before the first shot turn the launcher off the column, so that
        // every ball misses.
        for (int i = 0; i < 12; i++)
            Host.key(-3);
        for (int ball = PeggleCanvas.BALLS - 1; ball >= 0; ball--) {
            // Each shot waits until the count has dropped to ball and the ball has landed, so the
            // next press fires a new ball.
            Host.key(-5);
            PegHost.waitUntil(engine, "balls", new Integer(ball));
            PegHost.waitUntil(engine, "flying", Boolean.FALSE);
        }
        PegHost.waitUntil(engine, "gameMode", new Integer(PeggleCanvas.LOST));
        assertEquals(new Integer(0), Host.get(engine, "currentValue"));
    }

    @Test
    public void pauseHoldsTheBallAndResumeLetsItFall() throws Exception {
        Class engine = PegHost.levelOne();
        // -5 fires and -7 pauses mid-flight; while paused, ballY must not change for 600 ms.
        Host.key(-5);
        Host.key(-7);
        PegHost.waitUntil(engine, "paused", Boolean.TRUE);
        Object y = Host.get(engine, "ballY");
        Host.sleep(600);
        assertEquals(y, Host.get(engine, "ballY"));
        // While paused, -5 resumes instead of firing, and within 300 ms the ball has moved.
        Host.key(-5);
        PegHost.waitUntil(engine, "paused", Boolean.FALSE);
        Host.sleep(300);
        assertFalse(y.equals(Host.get(engine, "ballY")));
    }

    @Test
    public void theMenuTurnsTheSoundOffAndOn() throws Exception {
        Class engine = PegHost.start();
        assertEquals(Boolean.TRUE, Host.get(engine, "soundOn"));
        // -2 moves the menu to the sound entry; each -5 after that flips soundOn.
        Host.key(-2);
        Host.key(-5);
        assertEquals(Boolean.FALSE, Host.get(engine, "soundOn"));
        Host.key(-5);
        assertEquals(Boolean.TRUE, Host.get(engine, "soundOn"));
    }

    @Test
    public void moreGamesOpensTheUrlThenTheSuiteEnds() throws Exception {
        PegHost.start("More-Games-Url: http://localhost/more", "More-Games-Url-Params: a=1");
        // Two -2 presses reach the more-games entry; the URL opened is the Url property joined to
        // its Params with '?'.
        Host.key(-2);
        Host.key(-2);
        assertTrue(Host.opens("http://localhost/more?a=1", () -> {
            Host.key(-5);
            Host.waitForEnd();
        }));
    }

    @Test
    public void exitEndsTheGame() throws Exception {
        PegHost.start();
        Class game = Host.suiteClass("unnamed.GamePeggle");
        // -1 then -5 choose exit; after that the game class's static running flag is false.
        Host.key(-1);
        Host.key(-5);
        Host.waitForEnd();
        assertEquals(Boolean.FALSE, Host.get(game, "running"));
    }
}
