package game2;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.ScoreServer;
import unity.Host;

/**
 * The sphere chain's online jobs through its own menus, against the stand-in score server started
 * here: a nickname registered at the first start, a rating and the recommended games from the
 * online menu. (The demo gate allows three games, so this class starts the game three times.)
 */
public class SphereOnlineTest {

    private ScoreServer server;

    @Before
    public void startTheServer() throws Exception {
        server = new ScoreServer(0, new String[] { "Peg Demo", "Tile Demo" });
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    @Test
    public void aNicknameTypedAtTheFirstStartIsRegistered() throws Exception {
        Object game = Online.start("IPC", server);
        // no nickname on the server yet: the game offers to register one
        Play.pressUntil(game, -5, 38);
        Host.key(-5);
        Play.waitForm(game, 39);
        Play.tap(game, 50);
        Play.tap(game, 51);
        Play.tap(game, -6);
        Play.waitForm(game, 43);
        StringBuffer nickname = new StringBuffer();
        Object found = Host.call(Host.suiteClass("game2.Level"), "lookupUserProp", "nickname", nickname);
        assertEquals(1, ((Integer)found).intValue());
        assertEquals("AD", nickname.toString());
        assertEquals("AD", new String((char[])Host.get(game, "playerName")));
        // then the title screens lead to the main menu
        Online.toMainMenu(game);
    }

    @Test
    public void aRatingChosenInTheOnlineMenuReachesTheServer() throws Exception {
        Object game = Online.toOnlineMenu("IPC", server);
        Online.chooseRow(game, 1);
        Play.waitForm(game, 44);
        Host.key(-5);
        Play.waitForm(game, 45);
        assertEquals(1, server.getRatingCount());
        // five ratings offered, the first row is the best: 10 - row id 5
        assertEquals(new Integer(5), Host.get(game, "selectedBoard"));
    }

    @Test
    public void theRecommendedGamesAreListed() throws Exception {
        Object game = Online.toOnlineMenu("SPR", server);
        Online.chooseRow(game, 3);
        Play.waitForm(game, 51);
        String[] names = (String[])Host.get(game, "nameList");
        assertEquals(2, names.length);
        assertEquals("Peg Demo", names[0]);
    }
}
