package game2;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import unity.Host;

/**
 * Playing a level of the sphere chain: the chain rolls along the stage's track, the player's shot
 * flies up and joins it, and three of a colour vanish and score.
 */
public class SpherePlayTest {

    /** Key codes by the game's key index (Game.updateKey). */
    private static final int[] CODES = { -5, -1, -2, -3, -4 };

    @Test
    public void theChainRollsAlongTheTrackAndAShotJoinsIt() throws Exception {
        Object game = play();
        Object level = Host.get(game, "entityList");
        assertEquals(1, intOf(level, "chainCount"));
        Object leader = leader(level);
        int x = x(leader);
        Host.sleep(500);
        assertTrue("the chain moves along the track", x(leader(level)) > x);

        waitLeaderPast(level, 100);
        int balls = intOf(level, "entityCount");
        Object shooter = Host.get(game, "bulletManager");
        aim(game, ahead(game, leader(level)) - 40);
        shoot(game);
        assertTrue("the shot flies", ((Boolean)Host.get(shooter, "busy")).booleanValue());
        long end = System.currentTimeMillis() + Host.TIMEOUT;
        while (intOf(level, "entityCount") == balls && System.currentTimeMillis() < end)
            Host.sleep(20);
        int now = intOf(level, "entityCount");
        // the shot joins the chain (one more ball), or completes three of a colour (two fewer)
        assertTrue("balls " + balls + " -> " + now, now == balls + 1 || now == balls - 2);
    }

    @Test
    public void threeOfAColourVanishAndScore() throws Exception {
        Object game = play();
        Object level = Host.get(game, "entityList");
        Object shooter = Host.get(game, "bulletManager");
        waitLeaderPast(level, 110);
        // a ball on the first row of the track, shot at with its own colour until three meet
        Object target = null;
        Object[] balls = (Object[])Host.get(level, "entities");
        for (int i = 0; i < intOf(level, "entityCount") && target == null; i++)
            if (intOf(balls[i], "color") < 6 && intOf(balls[i], "tile") == 1 && x(balls[i]) > 10 && x(balls[i]) < 50)
                target = balls[i];
        assertNotNull("a ball on the first row", target);
        int colour = intOf(target, "color");
        // its neighbour takes its colour: one shot of that colour beside them makes three
        set(Host.get(target, "next"), "color", colour);
        int score = intOf(game, "multiplier");
        boolean matched = false;
        for (int shot = 0; shot < 4 && !matched; shot++) {
            long end = System.currentTimeMillis() + Host.TIMEOUT;
            while ((((Boolean)Host.get(shooter, "busy")).booleanValue() || intOf(shooter, "entityCount") == 0
                    || ((Boolean)Host.get(shooter, "pathing")).booleanValue()) && System.currentTimeMillis() < end)
                Host.sleep(20);
            set(shooter, "currentAction", colour);
            aim(game, ahead(game, target));
            int before = intOf(level, "entityCount");
            shoot(game);
            while (intOf(level, "entityCount") == before && System.currentTimeMillis() < end)
                Host.sleep(20);
            // a shot that completes three of a colour takes them out soon after it lands
            long settle = System.currentTimeMillis() + 1500;
            while (!matched && System.currentTimeMillis() < settle) {
                matched = intOf(level, "entityCount") <= before - 2;
                Host.sleep(20);
            }
        }
        assertTrue("three of a colour vanish", matched);
        assertTrue("the match scores: " + score + " -> " + intOf(game, "multiplier"), intOf(game, "multiplier") >= score + 300);
    }

    @Test
    public void heldRightTheShooterStopsAtTheFieldsEdge() throws Exception {
        Object game = play();
        int field = ((Integer)Host.call(game, "getBackgroundWidth")).intValue();
        Host.display().keyPressed(-4);
        Host.sleep(2000);
        Host.display().keyReleased(-4);
        // The shooter's x counts from the field's left edge (the background, drawn centred on the screen).
        int x = x(Host.get(game, "dialog"));
        assertTrue("x " + x + " on a field " + field + " wide", x > field * 3 / 4 && x < field);
    }

    /** Starts the game and passes its front screens and the name entry until a level plays. */
    static Object play() throws Exception {
        Object game = Play.toPlay();
        long end = System.currentTimeMillis() + 4 * Host.TIMEOUT;
        while (intOf(game, "gameMode") != 2 && System.currentTimeMillis() < end)
            Host.sleep(20);
        return game;
    }

    /** Puts the player (and the shot waiting on it) under x. */
    static void aim(Object game, int x) throws Exception {
        Object player = Host.get(game, "dialog");
        set(player, "posX", x << 16);
        set(player, "prevX", x << 16);
        Host.sleep(120);
    }

    /** Where the ball will be when a shot gets there: it rolls 1 px a frame, the shot flies 8. */
    static int ahead(Object game, Object ball) {
        return x(ball) + (y(Host.get(game, "dialog")) - y(ball)) / 8;
    }

    static void shoot(Object game) throws Exception {
        int index = ((Integer)Host.get(Host.suiteClass("game2.Game"), "KEY_SELECT")).intValue();
        Host.key(CODES[index - 14]);
        Host.sleep(100);
    }

    static Object leader(Object level) {
        Object[] balls = (Object[])Host.get(level, "entities");
        for (int i = 0; i < intOf(level, "entityCount"); i++)
            if (Host.get(balls[i], "leader") == balls[i])
                return balls[i];
        throw new AssertionError("no leading ball");
    }

    static void waitLeaderPast(Object level, int x) {
        long end = System.currentTimeMillis() + 2 * Host.TIMEOUT;
        while (intOf(leader(level), "tile") != 1 || x(leader(level)) < x) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the chain does not come in");
            Host.sleep(20);
        }
    }

    static int intOf(Object target, String field) {
        return ((Integer)Host.get(target, field)).intValue();
    }

    static int x(Object mover) {
        return intOf(mover, "posX") >> 16;
    }

    static int y(Object mover) {
        return intOf(mover, "posY") >> 16;
    }

    static void set(Object target, String name, int value) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.setInt(target, value);
                return;
            } catch (NoSuchFieldException e) {
            }
        throw new AssertionError("no field " + name);
    }
}
