package game2;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.ScoreServer;
import unity.Host;

/**
 * The sphere chain's online jobs against the stand-in score server started here: the requests go
 * through the game's request queue and Level's HTTP calls, and the answers come back to the
 * game's callbacks, which show the form of each outcome. (The demo gate allows three games, so
 * this class starts the game three times.)
 */
public class SphereOnlineTest {

    private ScoreServer server;
    private Object game;
    private Object queue;

    @Before
    public void startTheServerAndTheGame() throws Exception {
        server = new ScoreServer(0, new String[] { "Peg Demo", "Tile Demo" });
        game = Play.start("UNITYENTRYPOINT: http://localhost:" + server.getPort() + "/", "UNITYUSERID: player1",
                "UNITYDEVICEID: 7");
        long end = System.currentTimeMillis() + 4 * Host.TIMEOUT;
        while (Play.form(game) != 6 || Play.state(game) != 6) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no main menu: state " + Play.state(game) + ", form " + Play.form(game));
            Host.key(-5);
            Host.sleep(600);
        }
        queue = Host.suiteClass("game2.RequestQueue").newInstance();
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    @Test
    public void registerANicknameThenASubmittedScoreComesBackInTheOnlineTable() throws Exception {
        Host.call(queue, "queueLookup", "Ann", null, game);
        Play.waitForm(game, 43);
        StringBuffer nickname = new StringBuffer();
        Object found = Host.call(Host.suiteClass("game2.Level"), "lookupUserProp", "nickname", nickname);
        assertEquals(1, ((Integer)found).intValue());
        assertEquals("Ann", nickname.toString());

        Host.call(queue, "queueQuery", Integer.valueOf(4321), "", game);
        Host.call(queue, "queueDownload", "", Integer.valueOf(0), game);
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (Host.get(game, "sourceSprite") == null && System.currentTimeMillis() < end)
            Host.sleep(20);
        Object table = Host.get(game, "sourceSprite");
        assertNotNull("the table arrives, form " + Play.form(game), table);
        assertEquals("Ann", ((String[])Host.get(table, "levelNames"))[0]);
        assertEquals(4321, ((int[])Host.get(table, "stepValues"))[0]);
    }

    @Test
    public void rateTheGameThenTheRecommendedGamesAreListed() throws Exception {
        Host.call(queue, "queueStatus", Integer.valueOf(4), null, game);
        Play.waitForm(game, 45);
        assertEquals(1, server.getRatingCount());
        Host.call(queue, "requestRecommend", game);
        Play.waitForm(game, 51);
        String[] entries = (String[])Host.get(game, "entries");
        assertEquals(2, entries.length);
        assertEquals("Peg Demo", entries[0]);
    }

    @Test
    public void withTheServerGoneTheFailureFormsShow() throws Exception {
        server.stop();
        Host.call(queue, "queueStatus", Integer.valueOf(4), null, game);
        Play.waitForm(game, 46);
        Host.call(queue, "requestRecommend", game);
        Play.waitForm(game, 52);
        Host.call(queue, "queueQueryPaged", Integer.valueOf(10), "", null, game);
        Play.waitForm(game, 58);
    }
}
