package game2;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.ScoreServer;
import unity.Host;

/**
 * A score offered for the online table after a level (form 57): sent to the stand-in score
 * server and shown in the online table, or kept as the pending score of record "a" when the
 * server does not answer, which the next start sends. The level is finished with the game's own
 * in-play code #3993.
 */
public class SphereOnlineScoreTest {

    private ScoreServer server;

    @Before
    public void startTheServer() throws Exception {
        server = new ScoreServer(0, new String[0]);
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    @Test
    public void aScoreSentAfterALevelComesBackInTheOnlineTable() throws Exception {
        Object game = Online.start("IPC", server);
        Online.toMainMenu(game);
        finishALevel(game);
        Host.key(-6);
        Play.waitForm(game, 59);
        // the results, then the map, then back to the main menu and its online menu
        Play.pressUntil(game, -6, 27);
        Play.pressUntil(game, -7, 28);
        Host.key(-7);
        Play.waitState(game, 7);
        // the map takes keys once its stone has come down
        Play.pressUntil(game, -7, 6);
        Online.chooseEntry(game, 49);
        Online.chooseRow(game, 0);
        Play.waitForm(game, 48);
        Object table = Host.get(game, "scoreTable");
        assertEquals(1, ((Integer)Host.get(table, "depth")).intValue());
        assertEquals("player1", ((String[])Host.get(table, "levelNames"))[0]);
        assertEquals(Host.get(game, "lastScore"), new Integer(((int[])Host.get(table, "stepValues"))[0]));
    }

    @Test
    public void withTheServerGoneTheScoreStaysPendingAndTheNextStartSendsIt() throws Exception {
        server.stop();
        Object game = Online.start("IPC", server);
        // the nickname check at the start fails (form 42)
        Play.pressUntil(game, -5, 42);
        Online.toMainMenu(game);
        finishALevel(game);
        Host.key(-6);
        Play.waitForm(game, 58);
        Object score = Host.get(game, "lastScore");
        assertEquals(score, Host.get(game, "handlerMode"));
        // the next start, with the server back, reads the pending score from record "a" and sends it
        server = new ScoreServer(0, new String[0]);
        Online.start("IPC", server, Records.read("Luxora"));
        Vector scores = (Vector)Host.get(server, "scores");
        for (long end = System.currentTimeMillis() + Host.TIMEOUT; scores.isEmpty() && System.currentTimeMillis() < end;)
            Host.sleep(50);
        assertEquals(1, scores.size());
        assertEquals(score, ((Object[])scores.elementAt(0))[2]);
    }

    /** From the main menu (or the map) into stage 1, which the in-play code #3993 ends: form 57 offers the score. */
    private static void finishALevel(Object game) throws Exception {
        Host.key(-5);
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (Play.state(game) != 10 || Play.gameMode(game) != 2) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no level from the map, state " + Play.state(game));
            // a player who skipped registration types a local name first (the form stays named on the map)
            if (Play.state(game) == 6 && Play.form(game) == 25)
                Play.newPlayer(game);
            Host.key(-5);
            Host.sleep(300);
        }
        int[] code = { 35, 51, 57, 57, 51 };
        for (int i = 0; i < code.length; i++)
            Host.key(code[i]);
        Play.waitForm(game, 57);
    }
}
