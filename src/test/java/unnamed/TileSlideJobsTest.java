package unnamed;

import static org.junit.Assert.*;
import static unnamed.TileHost.*;

import org.junit.Test;

import unity.Host;

/** The tile slide's jobs, each reached from the launcher in the headless host. */
public class TileSlideJobsTest {

    @Test
    public void soundPromptThenMainMenu() throws Exception {
        startGame();
        Host.key(-6);
        // the menu music starts as the menu opens: a host with no sound device takes a while to
        // fail to open it, and goes on silently
        long start = System.currentTimeMillis();
        for (long end = start + Host.TIMEOUT; !menuOpen() && System.currentTimeMillis() < end;)
            Host.sleep(50);
        assertTrue(menuOpen());
        assertEquals(0, menuType());
        assertEquals(Boolean.TRUE, Host.call(canvas, "isSoundEnabled"));
        assertEquals("Play", menuItem());
        // the sound pack's MIDI tracks are loaded and the music's player is made from its track
        Object[] sounds = (Object[])get("soundData");
        assertNotNull(sounds[0]);
        assertNotNull(sounds[6]);
        assertNotNull(sounds[9]);
        assertNotNull(get("player"));
    }

    @Test
    public void slideARowMatchesDropsAndRefills() throws Exception {
        toMainMenu();
        play("Classic");
        // row 0 slid left by one lines up three 0s in column 0 with rows 1 and 2
        slideRowZeroLeft("102345" + "012345" + "034512" + "123450" + "234501" + "345012");
        // a floating box shows the match's points as the match is made: the three 0s score
        // 3 * 10 at chain level 1 (the random refill may chain on and later take the box's slot)
        int[] active = (int[])get("boxActive");
        int box = -1;
        for (long end = System.currentTimeMillis() + Host.TIMEOUT; box < 0 && System.currentTimeMillis() < end;) {
            for (int i = 0; i < active.length && box < 0; i++)
                if (active[i] != -1)
                    box = i;
            Host.sleep(5);
        }
        assertTrue("a box shows", box >= 0);
        assertEquals(30, ((int[])get("boxKind"))[box]);
        waitFor("moveCount", 1);
        waitForState(5);
        assertTrue(((Integer)game("points")).intValue() >= 30);
        assertTrue(((Integer)get("progress")).intValue() >= 3);
        assertBoardFull();
        assertEquals(1, ((Integer)get("moveCount")).intValue());
    }

    @Test
    public void modeMenuListsFourModesAndStartsEndless() throws Exception {
        toMainMenu();
        select("Play");
        assertEquals(1, menuType());
        String[] items = (String[])get("menuItems");
        assertEquals("Classic", items[0]);
        assertEquals("Puzzle", items[1]);
        assertEquals("Time attack", items[2]);
        assertEquals("Endless", items[3]);
        select("Endless");
        waitForPlay();
        assertEquals(4, intOf(game("mode")));
        assertEquals(1, intOf(game("level")));
    }

    @Test
    public void aBoardWithNoMovesIsReplaced() throws Exception {
        toMainMenu();
        play("Classic");
        // (3 * row + column) % 9 leaves no two neighbours alike; row 0 is laid one step to the
        // right so that sliding it back left gives that board
        slideRowZeroLeft("501234" + "345678" + "678012" + "012345" + "345678" + "678012");
        waitForState(10);
        waitForState(5);
        assertEquals(Boolean.TRUE, Host.call(canvas, "trySolve", get("bitboards")));
        assertBoardFull();
    }

    @Test
    public void reachingTheGoalWinsACardAndStartsTheNextLevel() throws Exception {
        toMainMenu();
        play("Classic");
        set("progress", intOf(get("capacity")) - 1);
        slideRowZeroLeft("102345" + "012345" + "034512" + "123450" + "234501" + "345012");
        waitForState(11);
        Host.sleep(300);
        assertEquals(0, intOf(game("unlockedCard")));
        assertEquals(1, intOf(Host.call(game, "countUnlocked")));
        waitForState(4);
        assertEquals(2, intOf(game("level")));
        waitForPlay();
    }

    @Test
    public void puzzleStagesAndTheStageSelector() throws Exception {
        toMainMenu();
        play("Puzzle");
        assertEquals(2, intOf(game("mode")));
        assertEquals(0, intOf(game("stage")));
        // the first stage is solved by sliding column 3 down one cell
        Host.key(-4);
        Host.key(-4);
        Host.key(-4);
        Host.key(-5);
        Host.key(-2);
        waitForState(11);
        assertEquals(Boolean.TRUE, Host.call(canvas, "isCleared", new Integer(0), new Integer(0)));
        waitForState(5);
        assertEquals(1, intOf(game("stage")));
        rightSoft();
        assertEquals(Boolean.TRUE, game("selectorActive"));
        // left/right: the stage within the level; up: the level above, once three of this
        // level's stages are cleared
        assertEquals(1, intOf(game("selectorIndex")));
        Host.key(-4);
        Host.key(-1);
        assertEquals(0, intOf(game("level")));
        set("clearedFirstQuarter", 7);
        Host.key(-1);
        assertEquals(1, intOf(game("level")));
        paintFrame();
        Host.key(-5);
        Host.sleep(200);
        assertEquals(Boolean.FALSE, game("selectorActive"));
        assertEquals(1, intOf(game("level")));
        assertEquals(2, intOf(game("stage")));
        assertEquals(Boolean.FALSE, Host.call(canvas, "isSolved"));
        paintFrame();
    }

    @Test
    public void theHintKeyShowsAMove() throws Exception {
        toMainMenu();
        play("Classic");
        assertEquals(3, intOf(get("hintsLeft")));
        rightSoft();
        assertEquals(2, intOf(get("hintsLeft")));
        assertEquals(intOf(get("cellIndex")), intOf(get("hintStart")));
    }

    @Test
    public void tutorialPopupShowsAndFireClosesIt() throws Exception {
        toMainMenu();
        select("Play");
        select("Classic");
        waitForState(12);
        assertEquals(143, intOf(game("popupTitle")));
        Host.key(-5);
        Host.sleep(200);
        assertEquals(-1, intOf(game("popupTitle")));
        assertEquals(5, state());
        // the first slide that matches shows the match tip, then the move tip
        waitFor("mode", 3);
        slideRowZeroLeft("102345" + "012345" + "034512" + "123450" + "234501" + "345012");
        waitFor("moveCount", 1);
        assertEquals(147, intOf(game("popupTitle")));
        Host.key(-5);
        Host.sleep(200);
        assertEquals(145, intOf(game("popupTitle")));
        Host.key(-5);
        Host.sleep(200);
        assertEquals(-1, intOf(game("popupTitle")));
    }

    @Test
    public void pauseMenuAndResume() throws Exception {
        toMainMenu();
        play("Classic");
        Host.key(-6);
        Host.sleep(200);
        assertTrue(menuOpen());
        assertEquals(Boolean.TRUE, game("menuOpen"));
        select("Resume");
        assertFalse(menuOpen());
        assertEquals(5, state());
        assertEquals(3, screen());
    }

    @Test
    public void helpHowToPlayAboutAndCredits() throws Exception {
        toMainMenu();
        select("Help");
        assertEquals(4, menuType());
        select("How to play");
        assertEquals(8, screen());
        rightSoft();
        assertEquals(4, menuType());
        select("About");
        assertEquals(10, screen());
        rightSoft();
        select("Credits");
        assertEquals(11, screen());
        rightSoft();
        assertTrue(menuOpen());
    }

    @Test
    public void cardGallery() throws Exception {
        toMainMenu();
        select("Cards");
        assertEquals(4, screen());
        Host.key(-4);
        Host.sleep(200);
        assertEquals(1, intOf(get("letterIndex")));
        rightSoft();
        assertTrue(menuOpen());
    }

    @Test
    public void optionsSoundVibrationTipsAndResetTutorial() throws Exception {
        toMainMenu();
        select("Options");
        assertEquals(3, menuType());
        assertEquals("Sound", menuItem());
        Host.key(-4);
        Host.sleep(200);
        assertEquals(Boolean.TRUE, Host.call(canvas, "isSoundEnabled"));
        Host.key(-2);
        assertEquals("Vibration", menuItem());
        Host.key(-4);
        Host.sleep(200);
        assertEquals(1, intOf(game("vibrationMode")));
        Host.key(-2);
        assertEquals("Tips", menuItem());
        Host.key(-4);
        Host.sleep(200);
        assertEquals(Boolean.FALSE, game("tipsEnabled"));
        setGame("tutorialDone", Boolean.TRUE);
        select("Reset tutorial");
        assertEquals(7, menuType());
        select("Yes");
        assertEquals(3, menuType());
        assertEquals(Boolean.FALSE, game("tutorialDone"));
    }

    static void paintFrame() throws Exception {
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
        Host.call(get("instance"), "paint", frame.getGraphics());
    }
}
