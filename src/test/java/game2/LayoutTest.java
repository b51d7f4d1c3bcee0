package game2;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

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
        // The paint scrolls the rows by the same entry: the last one is drawn, so blanking it changes the picture.
        int[] shown = painted(game);
        char[][][] pages = (char[][][])Host.call(Host.get(game, "currentScreen"), "getPages");
        pages[pages.length - 1] = new char[0][];
        assertFalse(Arrays.equals(shown, painted(game)));
    }

    static int[] painted(Object game) throws Exception {
        Image frame = Image.createImage(240, 320);
        Host.call(game, "paint", frame.getGraphics());
        int[] pixels = new int[240 * 320];
        frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
