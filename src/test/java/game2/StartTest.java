package game2;

import org.junit.Test;

public class StartTest {

    @Test
    public void behindTheGateTheGameLoadsAndOffersTheLanguages() throws Exception {
        Object game = Play.start();
        Play.waitState(game, 6);
        Play.waitForm(game, 0);
    }
}
