/*
 * Runs a time-limited demo of the game inside a Bundlet. A DemoThread gate loads a persisted play
 * count and shows a Form dialog. Choosing "Spielen" counts a play, starts a second DemoThread that
 * sleeps for the play limit, and calls startApp. startApp builds the PeggleCanvas once and drives
 * the game loop by queueing run() with display.callSerially. When the limit expires, the timer
 * thread pauses the game and shows the buy or exit dialog. Much of the state is static and shared
 * through instance, display and running.
 */
package unnamed;

import PLB.PeggleCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.Bundlet;

public class GamePeggle extends Bundlet implements Runnable {
    public static GamePeggle instance;
    public static Display display;
    public static long lastFrameTime = 0;
    public static boolean running = false;
    public static long frameElapsed = 0;
    public static long startTime = 0;
    public static String moreGamesUrl = null;
    public static String versionText = null;
    public static int loadState = 0;
    public static int errorCode = 0;
    public static boolean initialized = false;
    public static Displayable currentScreen = null;
    /**
     * Lifecycle stage: 0 before the game starts, 1 while startApp is building it, and 2 once it
     * has started. pauseApp and destroyApp do nothing below 2.
     */
    public int state;
    /**
     * Gate that decides whether startApp may build the game; it is replaced by a state-4 timer
     * thread when play begins.
     */
    public DemoThread demoThread;

    public static void shutdownEngine() {
        PeggleCanvas.exitTo(-1, 2);
    }

    public GamePeggle() {
        instance = this;
    }

    public void pauseApp() {
        if (this.state < 2) {
            return;
        }
        PeggleCanvas.pauseEngine();
        PeggleCanvas.instance.hideNotify();
    }

    public void resumeGame() {
        PeggleCanvas.resumeEngine();
        PeggleCanvas.resumeMusic();
    }

    public static void showLoadError() {
        PeggleCanvas.showError(35);
    }

    public void startApp() {
        // The demo dialogs run first; the game itself starts once the timer thread (state 4) is running
        if (demoThread == null) {
            demoThread = new DemoThread(0);
            demoThread.start();
            return;
        }
        // Below state 4 the demo dialogs still own the screen, so a restart only shows the current
        // dialog again.
        if (demoThread.state < 4) {
            demoThread.showScreen();
            return;
        }
        // State 1 means a startApp call is already part-way through, and returning here avoids
        // building the canvas twice.
        if (state > 0 && state < 2) {
            return;
        }
        state = 1;
        // On a later start, this puts the last shown screen back before the canvas checks run.
        if (currentScreen != null) {
            getDisplay(this).setCurrent(currentScreen);
        }
        if (PeggleCanvas.instance == null) {
            display = getDisplay(this);
            PeggleCanvas canvas = new PeggleCanvas();
            currentScreen = canvas;
            display.setCurrent(canvas);
            running = true;
            // A missing property leaves language unchanged. A value that fails to parse or lies
            // outside 0..1 falls back to 0: "1" gives 1, while "5" or "x" give 0.
            String language = instance.getAppProperty("Default-Language");
            if (language != null) {
                try {
                    PeggleCanvas.language = Integer.parseInt(language);
                    if (PeggleCanvas.language < 0 || PeggleCanvas.language >= 2) {
                        PeggleCanvas.language = 0;
                    }
                }
                catch (Exception e) {
                    PeggleCanvas.language = 0;
                }
            }
            PeggleCanvas.initLanguage(0);
            applyLanguage();
            PeggleCanvas.initGraphics();
            PeggleCanvas.setSoundEnabled(true);
            PeggleCanvas.startGame(true, 3, -1);
            PeggleCanvas.initLevel();
            running = true;
            // Queues run() on the display's event thread. run() queues itself again at its end, so
            // this one call keeps the loop going while running stays true.
            display.callSerially(this);
            // Holds the MIDlet version text with a leading space.
            versionText = new StringBuffer().append(" ").append(getAppProperty("MIDlet-Version")).toString();
            loadMoreGamesUrl();
        }
        // Restarts the loop when running has been cleared, as destroyApp does.
        if (!running) {
            running = true;
            display.callSerially(this);
        }
        PeggleCanvas.instance.showNotify();
        // Only from here on may pauseApp and destroyApp act on the game.
        state = 2;
    }

    public void destroyApp(final boolean unconditional) {
        if (state < 2)
            return;
        PeggleCanvas.release();
        PeggleCanvas.freeResources();
        running = false;
        notifyDestroyed();
    }

    /**
     * One pass of the game loop on the event thread: it updates and draws a frame unless paused,
     * waits, then queues itself again. Clearing running ends the chain after the current pass.
     */
    public final void run() {
        if (running) {
            if (!PeggleCanvas.paused) {
                try {
                    PeggleCanvas.updateFrame();
                    PeggleCanvas.renderFrame();
                    // Throttle to roughly 24 frames per second
                    long delta = System.currentTimeMillis() - lastFrameTime;
                    // Example: if 25 ms have passed since the last frame it sleeps 16 ms. A delta
                    // of 0 skips both the sleep and the frameElapsed update.
                    if (delta != 0) {
                        frameElapsed = delta;
                        if (delta < 41)
                            Thread.sleep(41 - delta);
                    }
                    // The time is stamped after the sleep, so the next delta covers the next
                    // update, render and queue wait.
                    lastFrameTime = System.currentTimeMillis();
                    ((Canvas)PeggleCanvas.instance).repaint();
                }
                catch (Exception e) {}
            }
            else {
                try {
                    Thread.sleep(500);
                }
                catch (Exception e) {}
            }
            // The pass is re-queued even after a swallowed frame error, or while paused, when each
            // pass only sleeps 500 ms.
            display.callSerially(this);
        }
    }

    public static void loadMoreGamesUrl() {
        // Builds the link from up to three properties: the base, then "?" and the params, then the
        // operator after "&" (or after "?" when there are no params). Example: base B, params p=1
        // and operator op give B?p=1&op. Without a base, nothing is set up.
        moreGamesUrl = instance.getAppProperty("More-Games-Url");
        if (moreGamesUrl != null) {
            String params = instance.getAppProperty("More-Games-Url-Params");
            if (params != null)
                moreGamesUrl = new StringBuffer().append(moreGamesUrl).append("?").append(params).toString();
            String operator = instance.getAppProperty("More-Games-Url-Operator");
            if (operator != null) {
                if (params == null)
                    moreGamesUrl = new StringBuffer().append(moreGamesUrl).append("?").toString();
                else
                    moreGamesUrl = new StringBuffer().append(moreGamesUrl).append("&").toString();
                moreGamesUrl = new StringBuffer().append(moreGamesUrl).append(operator).toString();
            }
            PeggleCanvas.setupMoreGames();
        }
    }

    public static void openMoreGames() {
        try {
            // Any exception from the request or the exit shows error 34 instead, and the app is
            // not closed.
            instance.platformRequest(moreGamesUrl);
            instance.notifyDestroyed();
        }
        catch (Exception e) {
            PeggleCanvas.showError(34);
        }
    }

    public static void applyLanguage() {
        PeggleCanvas.loadLanguage(PeggleCanvas.language);
    }

    /**
     * Demo gate and play timer, where state picks the behaviour. 0 loads the count and offers
     * play; 1 and 2 are expired dialogs, 2 with a buy option. 3 shows a wait screen and starts
     * play, and 4 sleeps for the play limit. Each instance is its own Thread and the
     * CommandListener for the dialog it shows.
     */
    class DemoThread extends Thread implements CommandListener {
        public int state;
        public Displayable screen;
        /**
         * Plays used so far, persisted as a single int in record 1 of the UN_Peggle store.
         */
        private int gamesPlayed;
        /**
         * Set only by a state-4 timer, so exitGame tears the game down only when it was started.
         */
        private boolean appStarted;
        private final GamePeggle owner;

        private int maxGames() {
            return 3;
        }

        private int playTimeLimit() {
            return 180000;
        }

        private char placeholderChar() {
            return '#';
        }

        public DemoThread(final int state) {
            owner = GamePeggle.this;
            this.state = state;
        }

        public void showScreen() {
            String remainingStr;
            int remaining;
            char[] digits;
            switch (state) {
                case 0:
                    remainingStr = "Mit dieser Demoversion k\u00f6nnen Sie 3 Spiele f\u00fcr jeweils 3 Minuten spielen. Um das komplette Spiel freizuschalten,folgen Sie den Anweisungen am Ende des Spiels.";
                    // Remaining plays, floored at 0. When the result is one digit, each '#' in the
                    // text is replaced by it; for example, 1 play used gives '2'.
                    remaining = maxGames() - gamesPlayed;
                    if (remaining < 0)
                        remaining = 0;
                    digits = String.valueOf(remaining).toCharArray();
                    if (digits.length == 1)
                        remainingStr = "Mit dieser Demoversion k\u00f6nnen Sie 3 Spiele f\u00fcr jeweils 3 Minuten spielen. Um das komplette Spiel freizuschalten,folgen Sie den Anweisungen am Ende des Spiels.".replace(placeholderChar(), digits[0]);
                    showDialog("Demo", remainingStr, "Spielen", "Ende");
                    break;
                case 1:
                    showDialog("Abgelaufen", "Die Laufzeit ihrer Demoversion ist abgelaufen. Um die Vollversion des Spiel zu kaufen, klicken Sie auf \"Kaufen\".", "Ende", null);
                    break;
                case 2:
                    showDialog("Abgelaufen", "Die Laufzeit ihrer Demoversion ist abgelaufen. Um die Vollversion des Spiel zu kaufen, klicken Sie auf \"Kaufen\".", "Kaufen", "Ende");
                    break;
                case 3:
                    showDialog("Demo", "Bitte warten...", null, null);
                    break;
            }
        }

        public void run() {
            switch (state) {
                case 0:
                    screen = null;
                    loadPlayCount();
                    // Example: a stored count of 3 reaches maxGames, so the expired dialog with
                    // Kaufen and Ende shows instead of the offer.
                    if (gamesPlayed >= maxGames())
                        state = 2;
                    showScreen();
                    break;
                case 2:
                    try {
                        if (!openBuyUrl())
                            return;
                    }
                    catch (Throwable t) {}
                    exitGame();
                // Timer for a started game. After 180000 ms it keeps the current screen in screen
                // and pauses the game. State becomes 2 even if the sleep is interrupted, and the
                // expired dialog then replaces the game.
                case 4:
                    appStarted = true;
                    try {
                        Thread.sleep(playTimeLimit());
                        state = 2;
                        screen = getDisplay((GamePeggle)owner).getCurrent();
                        owner.pauseApp();
                    }
                    catch (Throwable t) {}
                    state = 2;
                    showScreen();
                    break;
                case 3:
                    // The new state-4 thread is stored in owner.demoThread before startApp runs,
                    // so startApp sees state 4 and passes the demo gate.
                    owner.demoThread = new DemoThread(4);
                    owner.demoThread.start();
                    try {
                        owner.startApp();
                    }
                    catch (Throwable t) {}
                    break;
            }
        }

        /**
         * Opens the store without creating it. A missing store, missing record or short data
         * throws and is ignored, leaving gamesPlayed unchanged.
         */
        private void loadPlayCount() {
            DataInputStream dis = null;
            RecordStore rms = null;
            try {
                rms = RecordStore.openRecordStore("UN_Peggle", false);
                byte[] data = rms.getRecord(1);
                dis = new DataInputStream(new ByteArrayInputStream(data));
                gamesPlayed = dis.readInt();
            }
            catch (Exception ex) {}
            finally {
                if (dis != null) {
                    try {
                        dis.close();
                    }
                    catch (IOException ex) {}
                }
                if (rms != null) {
                    try {
                        rms.closeRecordStore();
                    }
                    catch (RecordStoreException ex) {}
                }
            }
        }

        private void savePlayCount() {
            DataOutputStream dos = null;
            RecordStore rms = null;
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeInt(gamesPlayed);
                // Creates the store on first save. Record 1 is overwritten when any record exists;
                // otherwise the data is added as the store's first record, which gets ID 1.
                rms = RecordStore.openRecordStore("UN_Peggle", true);
                byte[] data = baos.toByteArray();
                if (rms.getNumRecords() > 0 )
                    rms.setRecord(1, data, 0, data.length);
                else
                    rms.addRecord(data, 0, data.length);
            }
            catch (Exception ex) {}
            finally {
                if (baos != null) {
                    try {
                        baos.close();
                        dos.close();
                    }
                    catch (IOException ex) {}
                }
                if (rms != null) {
                    try {
                        rms.closeRecordStore();
                    }
                    catch (RecordStoreException ex) {}
                }
            }
        }

        public void showDialog(final String title, final String text, final String leftCommand, final String rightCommand) {
            // A null label omits that command. commandAction tells the commands apart only by
            // label, not by their OK or CANCEL type.
            Form form = new Form(title);
            form.append(text);
            if (leftCommand != null)
                form.addCommand(new Command(leftCommand, Command.OK, 1));
            if (rightCommand != null)
                form.addCommand(new Command(rightCommand, Command.CANCEL, 2));
            getDisplay((GamePeggle)owner).setCurrent(form);
            form.setCommandListener(this);
        }

        public void commandAction(final Command cmd, final Displayable displayable) {
            // Play: the wait dialog from a new state-3 thread is shown before that thread starts,
            // so startApp later replaces it with the game. The count is raised and saved from this
            // thread's copy.
            if (cmd.getLabel().equals("Spielen")) {
                owner.demoThread = new DemoThread(3);
                owner.demoThread.showScreen();
                owner.demoThread.start();
                gamesPlayed++;
                savePlayCount();
                return;
            }
            // Any other command exits; Kaufen first opens the buy link and ignores any failure.
            if (cmd.getLabel().equals("Kaufen")) {
                try {
                    openBuyUrl();
                }
                catch (Exception e) {}
            }
            exitGame();
        }

        private void exitGame() {
            try {
                // destroyApp is called only if the timer ran, so the game is torn down only after
                // startApp has built it.
                if (appStarted)
                    owner.destroyApp(true);
                owner.notifyDestroyed();
            }
            catch (Throwable t) {}
        }

        private boolean openBuyUrl() throws Exception {
            // A missing property makes trim throw. The callers in run and commandAction swallow
            // the error and still exit.
            String gameUrl = ((GamePeggle)owner).getAppProperty("UN_Peggle_URL").trim();
            owner.platformRequest(gameUrl);
            return true;
        }
    }
}
