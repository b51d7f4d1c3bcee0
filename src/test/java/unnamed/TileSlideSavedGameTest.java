package unnamed;

import static org.junit.Assert.*;
import static unnamed.TileHost.*;

import org.junit.Test;

import unity.Host;

/** The tile slide: quit to the menu, then continue the saved game (a class of its own: the record store lives as long as the JVM). */
public class TileSlideSavedGameTest {

    @Test
    public void quitToMenuSavesAndContinueRestoresTheGame() throws Exception {
        toMainMenu();
        play("Classic");
        setGame("points", new Integer(1234));
        Host.key(-6);
        Host.sleep(200);
        assertEquals(0, menuType());
        assertEquals("Resume", menuItem());
        select("Help");
        select("Main menu");
        assertEquals(0, intOf(game("mode")));
        assertEquals(0, menuType());
        assertEquals("Play", menuItem());
        select("Play");
        select("Classic");
        assertEquals(2, menuType());
        assertEquals("New game", ((String[])get("menuItems"))[1]);
        select("Continue");
        waitForPlay();
        assertEquals(1, intOf(game("mode")));
        assertEquals(1234, intOf(game("points")));
    }
}
