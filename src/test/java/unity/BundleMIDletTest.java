package unity;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class BundleMIDletTest {

    @Test
    public void splashThenTheListOfGames() throws Exception {
        Host.start();
        Host.waitFor("SplashImpl");
        List menu = Host.waitForList("Game Bundle");
        assertEquals(4, menu.size());
        assertEquals("BubbleTown Demo", menu.getString(0));
        Host.command("Exit");
    }
}
