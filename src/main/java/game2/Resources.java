/*
 * Static holders for images and sprite sheets. loadStage fills one fixed group per stage number
 * and does nothing for other numbers. loadImageResource builds an image from a resource with
 * caller bytes patched in, and stores it as mapBack or town. Both methods catch every exception,
 * so a failed load leaves the affected field as it was, while sheets assigned earlier in the same
 * stage stay loaded.
 */
package game2;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

public final class Resources {
    public static SpriteSheet sprites = null;
    public static Image logo = null;
    public static Image splash = null;

    public static SpriteSheet gameCover = null;
    public static SpriteSheet tiles = null;
    public static SpriteSheet popC = null;
    public static SpriteSheet ship = null;

    public static SpriteSheet sides = null;
    public static SpriteSheet bottom = null;

    public static Image backdrop = null;
    public static SpriteSheet mapBack = null;
    public static SpriteSheet town = null;

    public static void loadStage(int stage) {
        try {
            // Stage 0 loads the startup images, 1 the in-game sheets, 2 the map sheets and 4 the
            // ship. Stage 3 and any other value reach the plain return.
            switch (stage) {
                case 0:
                    logo = Image.createImage("/oberon.png");
                    splash = Image.createImage("/bt/splash.png");
                    sprites = new SpriteSheet("/graphics3.png");
                    return;

                case 1:
                    sides = new SpriteSheet("/sides.png");
                    bottom = new SpriteSheet("/bottom.png");
                    popC = new SpriteSheet("/pop-c.png");
                    tiles = new SpriteSheet("/tiles.png");
                    gameCover = new SpriteSheet("/gamecover.png");
                    return;

                case 2:
                    mapBack = new SpriteSheet("/map-back.png");
                    town = new SpriteSheet("/town.png");
                    return;


                case 4:
                    ship = new SpriteSheet("/ship.png");
                    return;
            }


            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static void loadImageResource(int mode, byte[] imageData, int imageOffset, String url) {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(ObrBT.instance.getClass().getResourceAsStream(url));
            // The buffer is sized by available() and filled with readFully before imageData
            // overwrites part of it.
            byte[] headerBuf = new byte[dis.available()];
            dis.readFully(headerBuf);
            // The source is imageData and the destination is headerBuf. imageOffset plus
            // imageData.length must fit in the buffer, otherwise the copy throws and no image is
            // set.
            System.arraycopy(imageData, 0, headerBuf, imageOffset, imageData.length);
            // Modes other than 2 and 3 read and patch the data but keep no image.
            switch (mode) {
                case 2:
                    mapBack = new SpriteSheet(Image.createImage(headerBuf, 0, headerBuf.length));
                    break;

                case 3:
                    town = new SpriteSheet(Image.createImage(headerBuf, 0, headerBuf.length));

                    break;
            }
            System.gc();
            return;

        } catch (Exception e) {

            return;
        } finally {
            if (dis != null) try {
                dis.close();
            } catch (Exception ee) {
            }
        }
    }
}
