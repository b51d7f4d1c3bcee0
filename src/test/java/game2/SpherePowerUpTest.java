package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

/**
 * Power-ups of the sphere chain: once the first award is held (here through the game's own code
 * "#3939", which grants every award), three of a colour throw up the colour's power-up; the
 * player catches it and it takes effect. Colour 0 gives the fireball (shooter action 7). The
 * test gives the ball it aims at and the one behind it colour 0. After the match the gap in the chain closes.
 */
public class SpherePowerUpTest {

    @Test
    public void aMatchThrowsUpAPowerUpThatThePlayerCatches() throws Exception {
        Object game = Play.toMainMenu();
        for (int i = 0; i < 5; i++) {
            Host.key("#3939".charAt(i));
            Host.sleep(60);
        }
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (!((boolean[][])Host.get(game, "itemStates"))[2][0] && System.currentTimeMillis() < end)
            Host.sleep(20);
        Play.newPlayer(game);
        while (Play.state(game) != 10 && System.currentTimeMillis() < end) {
            Host.key(-5);
            Host.sleep(300);
        }
        Object level = Host.get(game, "entityList");
        Object shooter = Host.get(game, "bulletManager");
        Object drops = Host.get(game, "soundManager");
        SpherePlayTest.waitLeaderPast(level, 110);
        // a ball on the first row behind the leader: a match there leaves balls on both sides
        Object target = null;
        Object[] balls = (Object[])Host.get(level, "entities");
        for (int i = 0; i < SpherePlayTest.intOf(level, "entityCount") && target == null; i++)
            if (SpherePlayTest.intOf(balls[i], "tile") == 1 && SpherePlayTest.x(balls[i]) > 50 && SpherePlayTest.x(balls[i]) < 90)
                target = balls[i];
        SpherePlayTest.set(target, "color", 0);
        SpherePlayTest.set(Host.get(target, "next"), "color", 0);
        end = System.currentTimeMillis() + 2 * Host.TIMEOUT;
        int before = SpherePlayTest.intOf(level, "entityCount");
        for (int shot = 0; shot < 4 && SpherePlayTest.intOf(level, "entityCount") > before - 2; shot++) {
            while ((((Boolean)Host.get(shooter, "busy")).booleanValue() || SpherePlayTest.intOf(shooter, "entityCount") == 0
                    || ((Boolean)Host.get(shooter, "pathing")).booleanValue()) && System.currentTimeMillis() < end)
                Host.sleep(20);
            SpherePlayTest.set(shooter, "currentAction", 0);
            SpherePlayTest.aim(game, SpherePlayTest.ahead(game, target));
            int count = SpherePlayTest.intOf(level, "entityCount");
            SpherePlayTest.shoot(game);
            while (SpherePlayTest.intOf(level, "entityCount") == count && System.currentTimeMillis() < end)
                Host.sleep(20);
            Host.sleep(300);
        }
        Object drop = null;
        while (drop == null && System.currentTimeMillis() < end) {
            Object[] units = (Object[])Host.get(drops, "entities");
            for (int i = 0; i < SpherePlayTest.intOf(drops, "entityCount"); i++)
                if (SpherePlayTest.intOf(units[i], "frame") == 2)
                    drop = units[i];
            Host.sleep(20);
        }
        assertNotNull("a power-up is thrown up", drop);
        assertEquals(2, SpherePlayTest.intOf(drop, "type"));
        // the player follows the falling power-up until it is caught
        while (SpherePlayTest.intOf(drops, "entityCount") > 0 && System.currentTimeMillis() < end) {
            SpherePlayTest.aim(game, SpherePlayTest.x(drop));
        }
        assertTrue(SpherePlayTest.intOf(shooter, "currentAction") == 7 || SpherePlayTest.intOf(shooter, "nextAction") == 7);
        // the front part waits until the rear part has closed the gap: one head again
        int heads = 2;
        while (heads > 1 && System.currentTimeMillis() < end) {
            heads = 0;
            balls = (Object[])Host.get(level, "entities");
            for (int i = 0; i < SpherePlayTest.intOf(level, "entityCount"); i++)
                if (Host.get(balls[i], "prev") == null && SpherePlayTest.intOf(balls[i], "color") != 8)
                    heads++;
            Host.sleep(20);
        }
        assertEquals(1, heads);
    }
}
