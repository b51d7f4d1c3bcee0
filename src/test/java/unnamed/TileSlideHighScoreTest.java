package unnamed;

import static org.junit.Assert.*;
import static unnamed.TileHost.*;

import org.junit.Test;

import unity.Host;

/** The tile slide: game over, name entry and the high score table (a class of its own: the record store lives as long as the JVM). */
public class TileSlideHighScoreTest {

    @Test
    public void gameOverEntersANameIntoTheHighScores() throws Exception {
        toMainMenu();
        play("Time attack");
        setGame("points", new Integer(99999));
        set("timeLimit", 0);
        waitForState(3);
        waitForScreen(13);
        Host.key(-1);
        Host.sleep(200);
        // the letter typed shows in the new score's slot at once
        assertEquals('B', ((char[])game("highScoreNames"))[0]);
        Host.key(-6);
        Host.sleep(200);
        assertEquals(9, screen());
        int[] scores = (int[])game("highScores");
        assertEquals(99999, scores[scores.length - 1]);
        char[] names = (char[])game("highScoreNames");
        assertEquals('B', names[names.length - 3]);
        rightSoft();
        assertTrue(menuOpen());
        select("High scores");
        assertEquals(9, screen());
    }
}
