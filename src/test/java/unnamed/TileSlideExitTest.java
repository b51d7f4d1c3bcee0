package unnamed;

import static org.junit.Assert.*;
import static unnamed.TileHost.*;

import org.junit.Test;

import unity.Host;

/** The tile slide: exit with confirm (a class of its own: the record store lives as long as the JVM). */
public class TileSlideExitTest {

    @Test
    public void exitAsksThenEndsTheGame() throws Exception {
        toMainMenu();
        select("Exit");
        assertEquals(5, menuType());
        select("Yes");
        Host.waitForEnd();
    }
}
