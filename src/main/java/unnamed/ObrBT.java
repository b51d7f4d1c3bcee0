/*
 * Runs a time-limited demo around a GameCanvas game inside a Bundlet. The DemoThread gate reads a
 * persisted play count from the UN_BubbleTown store and shows Form dialogs. Choosing "Spielen"
 * starts a timer thread and calls startApp, which creates the stats data and canvas once and shows
 * the canvas. After the play limit, the timer pauses the game and shows the expiry dialog. exitApp
 * or the dialogs end the app through destroyApp and notifyDestroyed.
 */
package unnamed;

import game2.BitmapFont2;
import game2.GameData;
import game2.GameCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unity.Bundlet;

public final class ObrBT extends Bundlet {
    public GameCanvas gameCanvas;
    public static ObrBT instance = null;
    public BitmapFont2 font;
    /**
     * Created in startApp with the MIDlet version and loaded there; destroyApp saves it.
     */
    public GameData statsTracker;
    public static Displayable currentScreen = null;
    /**
     * 0 before start, 1 while startApp runs, and 2 once the canvas is shown. pauseApp and
     * destroyApp ignore calls below 2.
     */
    public int state;

    public ObrBT() {
        gameCanvas = null;
        font = null;
        statsTracker = null;
        instance = this;
    }

    public final void startApp() {
        if (demoThread == null) {
            demoThread = new DemoThread(0);
            demoThread.start();
            return;
        }
        // Until a state-4 timer thread exists, the demo dialogs own the screen, and a restart only
        // shows the current one again.
        if (demoThread.state < 4) {
            demoThread.showScreen();
            return;
        }
        // Guards against a second startApp while one is part-way through building.
        if (state > 0 && state < 2) return;
        state = 1;
        if (currentScreen != null) {
            getDisplay(this).setCurrent(currentScreen);
        }
        // Built once; later starts reuse the same canvas and stats data and only put the canvas
        // back on screen.
        if (gameCanvas == null) {
            statsTracker = new GameData(getAppProperty("MIDlet-Version"));
            statsTracker.loadSave();
            gameCanvas = new GameCanvas();
            gameCanvas.start();
        }
        Display display = getDisplay(this);
        GameCanvas c = gameCanvas;
        currentScreen = c;
        display.setCurrent(c);
        state = 2;
    }

    public final void pauseApp() {
        if (state < 2) return;
        gameCanvas.hideNotify();
    }

    public final void destroyApp(final boolean unconditional) {
        if (state < 2) return;
        // Any failure while stopping or saving is swallowed, so the notifyDestroyed that follows
        // in exitApp still runs.
        try {
            gameCanvas.stop();
            statsTracker.saveState();
            System.gc();
        }
        catch (final Exception e) {
        }
    }

    /**
     * destroyApp still returns early if the game never reached state 2, and the MIDlet is ended
     * either way.
     */
    public final void exitApp() {
        destroyApp(false);
        instance.notifyDestroyed();
    }

    /**
     * Replaced by a state-4 timer thread when play begins, which is what lets startApp pass the
     * gate.
     */
    public DemoThread demoThread;

    class DemoThread extends Thread implements CommandListener {
        public int state;
        private int gamesPlayed;
        public Displayable screen;
        /**
         * True only on the timer thread, whose expiry dialog is the one that must tear the game
         * down on exit.
         */
        private boolean appStarted;
        private final ObrBT owner;

        private int maxGames() {
            return 3;
        }

        private int playTimeLimit() {
            return 180000;
        }

        private char placeholderChar() {
            // The placeholder is the '#' character.
            return '\u0023';
        }

        public DemoThread(final int state) {
            super();
            this.owner = ObrBT.this;
            this.state = state;
        }

        public void showScreen() {
            switch (this.state) {
                case 0: {
                    String text = "Mit dieser Demoversion k\u00f6nnen Sie 3 Spiele f\u00fcr jeweils 3 Minuten spielen. Um das komplette Spiel freizuschalten,folgen Sie den Anweisungen am Ende des Spiels.";
                    // Example: 1 play used gives 2, and a count above 3 clamps to 0. Only
                    // single-digit results are substituted.
                    int remaining = this.maxGames() - this.gamesPlayed;
                    if (remaining < 0) {
                        remaining = 0;
                    }
                    final char[] digits = String.valueOf(remaining).toCharArray();
                    if (digits.length == 1) {
                        text = text.replace(this.placeholderChar(), digits[0]);
                    }
                    this.showDialog("Demo", text, "Spielen", "Ende");
                    break;
                }
                case 1: {
                    this.showDialog("Abgelaufen", "Die Laufzeit ihrer Demoversion ist abgelaufen. Um die Vollversion des Spiel zu kaufen, klicken Sie auf \"Kaufen\".", "Ende", null);
                    break;
                }
                case 2: {
                    this.showDialog("Abgelaufen", "Die Laufzeit ihrer Demoversion ist abgelaufen. Um die Vollversion des Spiel zu kaufen, klicken Sie auf \"Kaufen\".", "Kaufen", "Ende");
                    break;
                }
                case 3: {
                    this.showDialog("Demo", "Bitte warten...", null, null);
                    break;
                }
            }
        }

        public void run() {
            switch (this.state) {
                case 0: {
                    this.screen = null;
                    this.loadPlayCount();
                    // A count of 3 or more skips the offer and shows the expiry dialog with
                    // Kaufen.
                    if (this.gamesPlayed >= this.maxGames()) {
                        this.state = 2;
                    }
                    this.showScreen();
                    break;
                }
                case 2: {
                    try {
                        if (!this.openBuyUrl()) {
                            return;
                        }
                    }
                    catch (Throwable x2) {}
                    this.exitGame();
                }
                // Timer: sleeps 180000 ms, keeps the current screen, pauses the game, then shows
                // the expiry dialog. An interrupt skips the pause but still sets state 2 and shows
                // the dialog.
                case 4: {
                    this.appStarted = true;
                    try {
                        Thread.sleep(this.playTimeLimit());
                        this.state = 2;
                        this.screen = getDisplay(this.owner).getCurrent();
                        this.owner.pauseApp();
                    }
                    catch (Throwable x) {}
                    this.state = 2;
                    this.showScreen();
                    break;
                }
                case 3: {
                    // Stored before startApp so that the gate check there sees state 4.
                    this.owner.demoThread = new DemoThread(4);
                    this.owner.demoThread.start();
                    try {
                        this.owner.startApp();
                    }
                    catch (Throwable x) {}
                    break;
                }
            }
        }

        private void loadPlayCount() {
            RecordStore rms = null;
            DataInputStream dis = null;
            try {
                // Opened without creating it. On a first run there is no store; the exception is
                // ignored and gamesPlayed stays 0.
                rms = RecordStore.openRecordStore("UN_BubbleTown", false);
                final byte[] data = rms.getRecord(1);
                dis = new DataInputStream(new ByteArrayInputStream(data));
                this.gamesPlayed = dis.readInt();
            }
            catch (Exception ex) {}
            finally {
                if (dis != null) {
                    try {
                        dis.close();
                    }
                    catch (IOException ex2) {}
                }
                if (rms != null) {
                    try {
                        rms.closeRecordStore();
                    }
                    catch (RecordStoreException ex3) {}
                }
            }
        }

        private void savePlayCount() {
            RecordStore rms = null;
            ByteArrayOutputStream baos = null;
            DataOutputStream dos = null;
            try {
                baos = new ByteArrayOutputStream();
                dos = new DataOutputStream(baos);
                dos.writeInt(this.gamesPlayed);
                rms = RecordStore.openRecordStore("UN_BubbleTown", true);
                final byte[] data = baos.toByteArray();
                // Updates record 1 when one exists, otherwise adds it; in a newly created store
                // the first added record gets ID 1.
                if (rms.getNumRecords() > 0) {
                    rms.setRecord(1, data, 0, data.length);
                }
                else {
                    rms.addRecord(data, 0, data.length);
                }
            }
            catch (Exception ex) {}
            finally {
                if (baos != null) {
                    try {
                        baos.close();
                        dos.close();
                    }
                    catch (IOException ex2) {}
                }
                if (rms != null) {
                    try {
                        rms.closeRecordStore();
                    }
                    catch (RecordStoreException ex3) {}
                }
            }
        }

        public void showDialog(final String title, final String text, final String leftCommand, final String rightCommand) {
            final Form form = new Form(title);
            form.append(text);
            if (leftCommand != null) {
                // Type 4 is Command.OK and 3 is Command.CANCEL; commandAction checks only the
                // labels.
                form.addCommand(new Command(leftCommand, 4, 1));
            }
            if (rightCommand != null) {
                form.addCommand(new Command(rightCommand, 3, 2));
            }
            getDisplay(this.owner).setCurrent(form);
            // The listener is this thread, so its own gamesPlayed and appStarted values decide
            // what the commands do.
            form.setCommandListener(this);
        }

        public void commandAction(final Command cmd, final Displayable displayable) {
            if (cmd.getLabel().equals("Spielen")) {
                this.owner.demoThread = new DemoThread(3);
                // The wait dialog is shown before the new thread starts, so startApp later swaps
                // it for the canvas.
                this.owner.demoThread.showScreen();
                this.owner.demoThread.start();
                ++this.gamesPlayed;
                this.savePlayCount();
            }
            else {
                if (cmd.getLabel().equals("Kaufen")) {
                    try {
                        this.openBuyUrl();
                    }
                    catch (Exception ex) {}
                }
                this.exitGame();
            }
        }

        private void exitGame() {
            try {
                // Skips destroyApp when the game was never started.
                if (this.appStarted) {
                    this.owner.destroyApp(true);
                }
                this.owner.notifyDestroyed();
            }
            catch (Throwable t) {}
        }

        private boolean openBuyUrl() throws Exception {
            // A missing property throws on trim. Both callers catch the error and still reach
            // exitGame.
            final String gameUrl = this.owner.getAppProperty("UN_BubbleTown_URL").trim();
            this.owner.platformRequest(gameUrl);
            return true;
        }
    }
}
