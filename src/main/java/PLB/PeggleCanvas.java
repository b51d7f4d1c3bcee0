package PLB;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import unnamed.GamePeggle;

/**
 * The peg game's engine: a menu, a level select with previews (filled by LevelLoader) and the
 * field. A ball fired from the launcher at the top falls and bounces off the pegs; a hit peg
 * scores and is cleared. A level is won when no peg is left and lost when the balls run out.
 * Positions and speeds are fixed-point, 1/256 pixel.
 */
public class PeggleCanvas extends Canvas {
    // Screens held in gameMode. LevelLoader maps level numbers while the level select (2) shows.
    static final int PLAY = 0;
    static final int ERROR = 1;
    static final int SELECT = 2;
    static final int MENU = 3;
    static final int WON = 4;
    static final int LOST = 5;

    static final int LEVELS = 6;
    static final int BALLS = 5;
    // A level file is rows of cells, 'o' a peg; each cell is CELL pixels, the first row at FIELD_TOP.
    static final int CELL = 16;
    static final int FIELD_TOP = 48;
    static final int LAUNCH_Y = 16;
    static final int BALL_R = 2;
    static final int PEG_R = 3;
    static final int GRAVITY = 32;
    static final int SPEED = 1024;
    // Sine and cosine of the aim, 0 to 60 degrees in 5 degree steps, in 1/256.
    static final int[] SIN = {0, 22, 44, 66, 88, 108, 128, 147, 165, 181, 196, 210, 222};
    static final int[] COS = {256, 255, 252, 247, 241, 232, 222, 210, 196, 181, 165, 147, 128};

    static final int T_PLAY = 0;
    static final int T_SOUND = 1;
    static final int T_SOUND_OFF = 2;
    static final int T_MORE = 3;
    static final int T_EXIT = 4;
    static final int T_RESUME = 5;
    static final int T_MENU = 6;
    static final int T_LEVEL = 7;
    static final int T_SCORE = 8;
    static final int T_BALLS = 9;
    static final int T_PAUSED = 10;
    static final int T_WON = 11;
    static final int T_LOST = 12;
    static final int T_LOADING = 13;
    static final int T_ERROR = 14;
    static final int T_ERROR_34 = 15;
    static final int T_ERROR_35 = 16;
    static final String[][] TEXTS = {
        {"Play", "Sound: on", "Sound: off", "More games", "Exit", "Resume", "Menu", "Level", "Score", "Balls",
            "Paused", "Level cleared", "No balls left", "Loading", "Error", "Request failed", "Level not loaded"},
        {"Spiel", "Ton: an", "Ton: aus", "Mehr Spiele", "Beenden", "Weiter", "Men\u00fc", "Level", "Punkte", "Kugeln",
            "Pause", "Level geschafft", "Keine Kugeln mehr", "Laden", "Fehler", "Anfrage fehlgeschlagen", "Level nicht geladen"}
    };

    public static PeggleCanvas instance;
    public static boolean paused;
    public static int language;
    // Set by LevelLoader.setLevel, cleared when loadLevel is done.
    static boolean levelLoading;
    // The score.
    static int currentValue;
    static int gameMode;
    static Image levelImage;

    static String[] text;
    static boolean soundOn;
    static boolean moreGames;
    static Font font;
    static int width;
    static int height;
    static Image buffer;
    static int menuIndex;
    // Entry of the level select, and number (from 1) of the level in the field.
    static int selected;
    static int level;
    static int balls;
    // Peg centres; x is -1 once the peg is cleared.
    static int[] pegX;
    static int[] pegY;
    static int pegsLeft;
    // -12..12, 5 degrees a step, negative to the left.
    static int aim;
    static boolean flying;
    static int ballX;
    static int ballY;
    static int ballVX;
    static int ballVY;

    public PeggleCanvas() {
        instance = this;
        setFullScreenMode(true);
    }

    public static void initLanguage(int lang) {
        text = TEXTS[lang];
    }

    public static void loadLanguage(int lang) {
        language = lang;
        text = TEXTS[lang];
    }

    public static void initGraphics() {
        width = instance.getWidth();
        height = instance.getHeight();
        buffer = Image.createImage(width, height);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public static void setSoundEnabled(boolean on) {
        soundOn = on;
    }

    static void playSound(int note) {
        if (soundOn && !paused) {
            try {
                Manager.playTone(note, 40, 60);
            }
            catch (Exception e) {}
        }
    }

    /** newGame clears the score; mode is the screen to show and level the select entry (-1: none). */
    public static void startGame(boolean newGame, int mode, int level) {
        if (newGame)
            currentValue = 0;
        gameMode = mode;
        selected = level;
        menuIndex = 0;
    }

    /** Starts the level loader and asks it for the selected level's field and preview. */
    public static void initLevel() {
        LevelLoader.startThread();
        if (selected >= 0)
            LevelLoader.setLevel(selected);
    }

    /** Maps a select entry to its level number, or with toIndex back; -1 when check finds no such level. */
    public static int mapLevel(int value, boolean toIndex, boolean check) {
        int index = toIndex ? value - 1 : value;
        if (check && (index < 0 || index >= LEVELS))
            return -1;
        return toIndex ? index : index + 1;
    }

    /**
     * Reads level number's pegs into the field with a full set of balls. play shows the field at
     * once, report shows a failure as error 35, keepScore carries the score over.
     */
    public static void loadLevel(int number, boolean play, boolean report, boolean keepScore) {
        try {
            InputStream in = PeggleCanvas.class.getResourceAsStream("/Peggle/l" + number);
            StringBuffer rows = new StringBuffer();
            for (int c = in.read(); c >= 0; c = in.read())
                rows.append((char)c);
            in.close();
            int count = 0;
            for (int i = 0; i < rows.length(); i++)
                if (rows.charAt(i) == 'o')
                    count++;
            int[] xs = new int[count];
            int[] ys = new int[count];
            int row = 0, column = 0, n = 0;
            // the field is centred on the screen; its width is that of the first row
            int first = rows.toString().indexOf('\n');
            if (first > 0 && rows.charAt(first - 1) == '\r')
                first--;
            int left = (width - first * CELL) / 2;
            for (int i = 0; i < rows.length(); i++) {
                char c = rows.charAt(i);
                if (c == '\n') {
                    row++;
                    column = 0;
                }
                else if (c != '\r') {
                    if (c == 'o') {
                        xs[n] = (left + column * CELL + CELL / 2) << 8;
                        ys[n++] = (FIELD_TOP + row * CELL) << 8;
                    }
                    column++;
                }
            }
            pegX = xs;
            pegY = ys;
            pegsLeft = count;
            level = number;
            balls = BALLS;
            aim = 0;
            flying = false;
            if (!keepScore)
                currentValue = 0;
            if (play)
                gameMode = PLAY;
        }
        catch (Exception e) {
            if (report)
                GamePeggle.showLoadError();
        }
        levelLoading = false;
    }

    static void fire() {
        if (flying || balls == 0)
            return;
        balls--;
        flying = true;
        int step = aim < 0 ? -aim : aim;
        ballX = (width / 2) << 8;
        ballY = LAUNCH_Y << 8;
        ballVX = (aim < 0 ? -SIN[step] : SIN[step]) * SPEED >> 8;
        ballVY = COS[step] * SPEED >> 8;
        playSound(60);
    }

    /** Moves the ball one frame: gravity, walls, pegs; then win or loss. */
    public static void updateFrame() {
        if (gameMode != PLAY || !flying)
            return;
        ballVY += GRAVITY;
        ballX += ballVX;
        ballY += ballVY;
        if (ballX < BALL_R << 8 || ballX > (width - BALL_R) << 8) {
            ballX = ballX < BALL_R << 8 ? BALL_R << 8 : (width - BALL_R) << 8;
            ballVX = -ballVX;
        }
        if (ballY < BALL_R << 8) {
            ballY = BALL_R << 8;
            ballVY = -ballVY;
        }
        for (int i = 0; i < pegX.length; i++) {
            if (pegX[i] < 0)
                continue;
            // Distance in 1/16 pixel, so that the products below stay inside an int.
            int dx = (ballX - pegX[i]) >> 4;
            int dy = (ballY - pegY[i]) >> 4;
            int d2 = dx * dx + dy * dy;
            if (d2 >= ((BALL_R + PEG_R) * (BALL_R + PEG_R)) << 8)
                continue;
            int dot = ballVX * dx + ballVY * dy;
            // Coming at the peg: the speed is mirrored on the line between the centres, losing 1/8.
            if (dot < 0) {
                ballVX = (ballVX - 2 * dot * dx / d2) * 7 / 8;
                ballVY = (ballVY - 2 * dot * dy / d2) * 7 / 8;
            }
            pegX[i] = -1;
            pegsLeft--;
            currentValue += 10;
            playSound(72 + pegsLeft % 12);
            if (pegsLeft == 0) {
                flying = false;
                gameMode = WON;
                return;
            }
        }
        if (ballY > height << 8) {
            flying = false;
            if (balls == 0)
                gameMode = LOST;
        }
    }

    static int[] items() {
        if (paused)
            return new int[] {T_RESUME, T_SOUND, T_MENU};
        if (moreGames)
            return new int[] {T_PLAY, T_SOUND, T_MORE, T_EXIT};
        return new int[] {T_PLAY, T_SOUND, T_EXIT};
    }

    static void drawItems(Graphics g, int[] items, int y) {
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
            String label = text[items[i] == T_SOUND && !soundOn ? T_SOUND_OFF : items[i]];
            g.drawString(label, width / 2, y + i * (font.getHeight() + 4), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void renderFrame() {
        Graphics g = buffer.getGraphics();
        g.setFont(font);
        g.setColor(0x000040);
        g.fillRect(0, 0, width, height);
        int center = Graphics.TOP | Graphics.HCENTER;
        if (gameMode == MENU) {
            drawItems(g, items(), height / 3);
            if (GamePeggle.versionText != null)
                g.drawString(GamePeggle.versionText, width, height, Graphics.BOTTOM | Graphics.RIGHT);
            return;
        }
        g.setColor(0xFFFFFF);
        if (gameMode == SELECT) {
            g.drawString("< " + text[T_LEVEL] + " " + (selected + 1) + " >", width / 2, 8, center);
            if (levelImage != null)
                g.drawImage(levelImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
            else if (levelLoading)
                g.drawString(text[T_LOADING], width / 2, height / 2, center);
            return;
        }
        if (gameMode == ERROR) {
            g.drawString(text[T_ERROR], width / 2, height / 3, center);
            g.drawString(text[GamePeggle.errorCode == 34 ? T_ERROR_34 : T_ERROR_35], width / 2, height / 2, center);
            return;
        }
        g.drawString(text[T_SCORE] + " " + currentValue + "  " + text[T_BALLS] + " " + balls, 2, height - 2, Graphics.BOTTOM | Graphics.LEFT);
        int step = aim < 0 ? -aim : aim;
        int x = width / 2;
        g.drawLine(x, LAUNCH_Y, x + (aim < 0 ? -SIN[step] : SIN[step]) * 20 / 256, LAUNCH_Y + COS[step] * 20 / 256);
        g.setColor(0xFF8000);
        for (int i = 0; i < pegX.length; i++)
            if (pegX[i] >= 0)
                g.fillArc((pegX[i] >> 8) - PEG_R, (pegY[i] >> 8) - PEG_R, 2 * PEG_R, 2 * PEG_R, 0, 360);
        g.setColor(0xC0C0C0);
        if (flying)
            g.fillArc((ballX >> 8) - BALL_R, (ballY >> 8) - BALL_R, 2 * BALL_R, 2 * BALL_R, 0, 360);
        if (gameMode != PLAY) {
            g.setColor(0xFFFF00);
            g.drawString(text[gameMode == WON ? T_WON : T_LOST], width / 2, height / 2, center);
        }
    }

    protected void paint(Graphics g) {
        if (buffer == null)
            return;
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (paused) {
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawString(text[T_PAUSED], width / 2, height / 4, Graphics.TOP | Graphics.HCENTER);
            drawItems(g, items(), height / 3);
        }
    }

    static void choose(int item) {
        if (item == T_PLAY) {
            startGame(true, SELECT, selected < 0 ? 0 : selected);
            initLevel();
        }
        else if (item == T_SOUND)
            setSoundEnabled(!soundOn);
        else if (item == T_MORE)
            GamePeggle.openMoreGames();
        else if (item == T_EXIT)
            GamePeggle.shutdownEngine();
        else if (item == T_RESUME)
            GamePeggle.instance.resumeGame();
        else if (item == T_MENU) {
            resumeEngine();
            exitTo(MENU, 0);
        }
    }

    /** Soft keys pause the field and leave the other screens; the rest goes by game action. */
    protected void keyPressed(int keyCode) {
        boolean soft = keyCode == -6 || keyCode == -7;
        int action = soft ? 0 : getGameAction(keyCode);
        if (paused || gameMode == MENU) {
            int[] items = items();
            if (action == UP)
                menuIndex = (menuIndex + items.length - 1) % items.length;
            else if (action == DOWN)
                menuIndex = (menuIndex + 1) % items.length;
            else if (action == FIRE)
                choose(items[menuIndex]);
        }
        else if (gameMode == SELECT) {
            if (soft) {
                LevelLoader.stopThread();
                exitTo(MENU, 0);
            }
            else if ((action == LEFT && selected > 0) || (action == RIGHT && selected < LEVELS - 1)) {
                selected += action == LEFT ? -1 : 1;
                LevelLoader.setLevel(selected);
            }
            else if (action == FIRE && !levelLoading && level == mapLevel(selected, false, true))
                gameMode = PLAY;
        }
        else if (gameMode == PLAY) {
            if (soft)
                pauseEngine();
            else if (action == LEFT && aim > -12)
                aim--;
            else if (action == RIGHT && aim < 12)
                aim++;
            else if (action == FIRE)
                fire();
        }
        else if (gameMode == ERROR) {
            if (soft || action == FIRE)
                exitTo(MENU, 0);
        }
        else if (soft) {
            startGame(false, SELECT, mapLevel(level, true, false));
            initLevel();
        }
        else if (action == FIRE) {
            // Won: on to the next level with the score; lost: the same level again.
            loadLevel(gameMode == WON ? level + 1 : level, true, gameMode == LOST, gameMode == WON);
            if (gameMode == WON)
                exitTo(MENU, 0);
        }
        repaint();
    }

    public void showNotify() {
        repaint();
    }

    public void hideNotify() {
        pauseEngine();
    }

    public static void pauseEngine() {
        paused = true;
        menuIndex = 0;
        instance.repaint();
    }

    public static void resumeEngine() {
        paused = false;
    }

    public static void resumeMusic() {
        playSound(67);
    }

    public static void showError(int code) {
        GamePeggle.errorCode = code;
        flying = false;
        gameMode = ERROR;
    }

    public static void setupMoreGames() {
        moreGames = GamePeggle.moreGamesUrl != null;
    }

    /** Leaves the current screen for the given one; how 2 ends the game instead. */
    public static void exitTo(int screen, int how) {
        if (how == 2) {
            GamePeggle.instance.destroyApp(true);
            return;
        }
        gameMode = screen;
        menuIndex = 0;
        flying = false;
    }

    public static void release() {
        LevelLoader.stopThread();
    }

    public static void freeResources() {
        levelImage = null;
        buffer = null;
        pegX = null;
        pegY = null;
    }
}
