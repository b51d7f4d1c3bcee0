package game2;

import static org.junit.Assert.*;

import org.junit.Test;

import unity.Host;

/** Jobs that rest on the menu layout: a table longer than the stone's content area scrolls. */
public class LayoutTest {

    static int value(Object game, String field) {
        return ((Integer)Host.get(game, field)).intValue();
    }

    @Test
    public void highScoreTableScrollsUntilItsLastLineFitsOnTheStone() throws Exception {
        Object game = Play.toMainMenu();
        for (int i = 0; i < 3; i++)
            Host.key(-2);
        Host.sleep(200);
        Play.pressUntil(game, -5, 13);
        int lines = ((Integer)Host.call(Host.get(game, "currentScreen"), "getTotalCount")).intValue();
        int base = value(game, "scrollDepth") * 7;
        for (int i = 0; i < lines; i++)
            Host.key(-2);
        Host.sleep(500);
        int first = ((short[])Host.get(game, "spriteFrames"))[base];
        int fit = (value(game, "contentHeight") + 3) / value(game, "lineSpacing");
        // The table is longer than the area, the view moved down, and the rest fits in it.
        assertTrue(fit < lines);
        assertTrue(first > 0);
        assertTrue(first + fit >= lines);
        // The area lies on the stone, above the floor.
        assertTrue(value(game, "contentTop") >= value(game, "headerHeight"));
        assertTrue(value(game, "contentTop") + value(game, "contentHeight") <= value(game, "barPercent"));
    }
}
