package game2;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class Game extends GameCanvas implements Runnable, GameListener,
        PlayerListener {

    public static final int[] BOX_CHARACTERS = { 14, 5 };
    public static final int[] BOX_PEARLS = { 17, 4 };
    public static final int[] BOX_ITEMS = { 15, 2 };
    public static final int[] BOX_EXTRAS = { 16, 8 };
    public static int[] sharedTable;
    public static int[] sharedOffsets;
    public static int sharedIndex;

        private volatile int loadState;
        public volatile boolean running;
        private int levelScroll;
        private short[] spriteFrames;
        private byte[] enemyKinds;
        private Player[] players;
        private Thread gameThread;
        private boolean demoMode2;
        private long frameTime;
        private BitmapFont currentActor;
        private int[] musicPositions;
        private byte[] flags;
        private char[][] messageLines;
        private int[] keyStates;
        private boolean[][] collected;
        private long elapsedTime;
        private byte[] flags2;
        private int soundCount;
        private Vector eventQueue;
        private byte[][] soundData;
        private boolean nameLocked;
        private int[] highScores;
        private Object soundLock;
        private int activeMask2;
        private int[] barPositions;
        private LevelActor panelSprite;
        private int activeMask;
        private int scoreIndex;
        private boolean busy;
        private int[] eventQueue2;
        private int eventHead;
        private int baseLevel;
        private boolean screenPending;
        private int checkpointIndex;
        private int pendingScreen;
        private Game owner;
        private int lastKeyIndex;
        private int keyCycleIndex;
        private int frameRow;
        private int buttonState;

        public BitmapFont font2;
        public LevelActor backgroundSprite;
        public LevelActor itemMonster;
        public LevelActor camera;
        public int highlightLeft;
        public int highlightX;
        public int contentX;
        public int contentY;
        public int itemCount;
        public int blastPower;
        public int counter;
        public int arrowX;
        public int arrowY;
        public int bottomLimit;
        public int alphaSphere;
        public int selectedIndex2;
        public int dataPos;
        public int activeEnemy;
        public int screenWidth2;
        public int highlightX2;
        public int type;
        public int cursorX2;
        public int scrollX;
        public int scrollY;
        public int marginTop;
        public char[] titleText;
        public char[] subtitleText;
        public char[] infoText;
        public char[] hintText;
        public char[] footerText;
        public char[] labelBack;
        public char[] savedCommandText;
        public char[][] choiceLabels;
        public char[] altTitle;
        public char[][] itemLabels;
        public char[][] scoreLines;
        public LevelActor arrowsSprite;
        public LevelActor focusItem;
        public SpawnManager soundManager;
        public LevelActor cursorSprite;
        public NetPanel achievements;
        public ScorpionWeapon effects2;
        public boolean demoMode;
        public int[] levelData;
        public char[][] levelNames;
        public int selectedLevel;
        public CombatAgent bulletManager;
        public Level entityList;
        public char[] generalString;
        public char[] altName;
        public char[] commandBuffer;
        public char[] commandText;
        public int fadeStep;
        public long startMillis;
        public int screenWidth;
        public int canvasHeight;
        public LevelActor sourceSprite;
        public int returnScreen;
        public int bonusLeft;
        public int dialogId;
        public int gameMode;
        public int difficulty;
        public BitmapFont currentScreen;
        public int charIndex;
        public int cursorSpeed;
        public int arrowOffset;

    public final void handleKey() {
        int c = pollEvent();
        switch (c) {
            case 2:
            case 3:
            case 4:
                BitmapFont r = currentScreen;
                // The first press saves the current segments in choiceLabels before replacing them
                // with glyph 4. The next press clears busy again.
                if (!busy) {
                    busy = true;
                    choiceLabels = r.getAltSegments();
                    altTitle = BitmapFont.getGlyph(4);
                    r.setAltSegments(altTitle != null ? buildLines(altTitle, null) : null);
                } else {
                    r.setAltSegments(choiceLabels != null ? buildLines(altTitle, null) : null);
                    busy = false;
                }
                break;
            case 10:
            case 11:
            case 12:
                clearSound();
                break;
            case 6:
                // Key 6 only opens screen 16 from screens 1, 3 or 5, and remembers which one in
                // buttonState.
                if (charIndex == 3 || charIndex == 5 || charIndex == 1) {
                    buttonState = charIndex;
                    showScreen(16);
                }
        }
    }

    // Appends to a growable ring buffer
    private void clearStateFlags(int optButtons) {
        // A baseLevel of zero means the queue is empty. The buffer is then recreated with room for
        // 10, and head and checkpointIndex are reset.
        if (baseLevel == 0) {
            eventQueue2 = new int[10];
            eventHead = 0;
            checkpointIndex = 0;
        }
        // When full, the buffer grows by 10 and is unrolled so the oldest entry lands at 0. With
        // length 10 and head 7, slots 7..9 are copied first, then 0..6, and head becomes 0.
        if (baseLevel == eventQueue2.length) {
            int e0 = eventQueue2.length - eventHead;
            int[] ide = new int[eventQueue2.length + 10];
            System.arraycopy(eventQueue2, eventHead, ide, 0, e0);
            System.arraycopy(eventQueue2, 0, ide, e0, eventHead);
            eventQueue2 = ide;
            eventHead = 0;
        }
        // The write slot is head plus count, wrapped. With head 7, count 5 and length 10, the
        // entry goes to slot 2.
        int ix = (eventHead + baseLevel) % eventQueue2.length;
        eventQueue2[ix] = optButtons;
        baseLevel++;
        checkpointIndex++;
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == PlayerListener.END_OF_MEDIA) {
            // Two lookups are needed: idx is the sound id kept in highScores, and mr is the slot
            // index used to pick the restart position.
            int idx = findPlayerIndex(player, true);
            int mr = findPlayerIndex(player, false);
            setStateFlag(idx, true);
            if (idx >= 0) {
                int repeat = (int) accessPlayerValue(7, idx, 0L);
                // Positive repeat counts are used up one per end of media and stop at 0. A
                // negative count never reaches 0, so the sound keeps restarting.
                if (repeat > 0) {
                    repeat--;
                }
                if (repeat != 0) {
                    accessPlayerValue(8, idx, (long) repeat);
                    startPlayer(idx, musicPositions[mr]);
                }
            }
        }
    }

    public final void drawScrollArrows(Graphics g, int x, int y, int height, boolean up, boolean down) {
        // Arrow frames 0 and 1 sit 3 pixels outside the area. The up arrow is also shifted by
        // arrowOffset.
        if (up) {
            arrowsSprite.drawFrame(g, 0, x - arrowsSprite.offsetX[0], y - 3 - arrowOffset - arrowsSprite.offsetY[0], false);
        }
        if (down) {
            arrowsSprite.drawFrame(g, 1, x - arrowsSprite.offsetX[1], y + height + 3 - arrowsSprite.offsetY[1], false);
        }
    }

    public final void drawTitleBar(Graphics g, char[] viewName, char[] title) {
        int m = font2.getBaseWidth();
        // Both texts sit on the bottom line, one font base width above the canvas bottom.
        int my = canvasHeight - m;
        int x;

        g.setColor(0);
        if (viewName != null) {
            font2.drawChars(g, viewName, 0, viewName.length, 1, my, Graphics.LEFT | Graphics.TOP);
        }
        if (title != null) {
            // The title is right-aligned with a 1 pixel margin. At width 176 with a 30 pixel title
            // it starts at x 145.
            x = screenWidth - font2.measureChars(title, 0, title.length) - 1;
            font2.drawChars(g, title, 0, title.length, x, my, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void onPause() {
        // Locks are taken as enemyKinds, then soundLock. Other paths that hold both should keep
        // this order.
        synchronized (enemyKinds) {
            // The pause time is only recorded while startMillis is -1, so repeated pauses keep the
            // first timestamp.
            if (startMillis == -1) {
                startMillis = System.currentTimeMillis();
            }
            if (soundLock != null) {
                synchronized (soundLock) {
                    setSoundsPaused(true);
                }
            }
            // A pause only becomes state 1 while the game runs and is not in state 2.
            if (running && loadState != 2) {
                loadState = 1;
            }
        }
    }

    public final void onResume() {
        synchronized (enemyKinds) {
            // The first resume starts the game thread. Later resumes only wake or re-flag the
            // existing loop.
            if (gameThread == null && running) {
                loadState = 0;
                gameThread = new Thread(this);
                gameThread.start();
            } else {
                onResumeGame();
            }
        }
    }

    public final void onResumeGame() {
        synchronized (enemyKinds) {
            // A resume arriving while state 1 is pending becomes state 3 instead of waking the
            // loop. State 3 is left as it is. Any other state is set to 0 and waiters are
            // notified.
            if (loadState != 1) {
                if (loadState != 3) {
                    loadState = 0;
                    enemyKinds.notifyAll();
                }
            } else {
                loadState = 3;
            }
        }
    }

    public final void resumeSounds() {
        if (soundLock != null) {
            synchronized (soundLock) {
                setSoundsPaused(false);
            }
        }
    }

    private void deferredCall(int optButtons, boolean next) {
        if (isLastSpecial(optButtons)) {
            synchronized (soundLock) {
                setStateFlag(optButtons, next);
            }
        }
    }

    private Player findPlayer(int sfx) {
        Player player = null;
        // The first slot whose sound id matches wins. The result is null when none does.
        for (int i = 0; i < players.length && player == null; i++) {
            if (highScores[i] == sfx) {
                player = players[i];
            }
        }
        return player;
    }

    public final boolean isLocalTarget(int id) {
        if (effects2.targetId == id) {
            return false;
        }

        for (int i = 0; i < entityList.entityCount; i++) {
            // Every entity in entityList is assumed to be a ChainSprite.
            if (((ChainSprite) entityList.entities[i]).tile == id) {
                return false;
            }
        }
        return true;
    }

    public final boolean anyCollected(int[] actions) {
        for (int i = 0; i < actions.length; i++) {
            if (isCollected(actions[i])) {
                return true;
            }
        }
        return false;
    }

    public final boolean hasRoomForName() {
        // The name length limit is the value held in cursorSpeed. Further input is refused while
        // nameLocked is set.
        return !nameLocked && generalString.length < cursorSpeed;
    }

    public final boolean deleteNameChar() {
        if (generalString.length != 0) {
            char[] result = new char[generalString.length - 1];
            System.arraycopy(generalString, 0, result, 0, generalString.length - 1);
            generalString = result;
            reloadState();
            // Resetting the key cycle makes the next key press start a new character instead of
            // cycling the deleted one.
            keyCycleIndex = 0;
            lastKeyIndex = -1;
            nameLocked = false;
            return true;
        }
        return false;
    }

    public final boolean deleteAltNameChar() {
        if (altName.length != 0) {
            char[] result = new char[altName.length - 1];
            System.arraycopy(altName, 0, result, 0, altName.length - 1);
            altName = result;
            reloadState();
            return true;
        }
        return false;
    }

    public final boolean isPlayingState() {
        return !(gameMode == 5 || gameMode == 3
                || gameMode == 4 || gameMode == 6
                || gameMode == 1 || gameMode == 7
                || gameMode == 8);
    }

    public final boolean hasFlag(int pattern) {
        return (fadeStep & pattern) > 0;
    }

    public final boolean hasSprite(int index) {
        return soundData[index] != null;
    }

    private static boolean isLastSpecial(int selIndex) {
        return selIndex >= 0;
    }

    public final boolean consumeHit(int channel, int wantedValue) {
        // The channel is refreshed before comparing, and the hit is only cleared when it matches.
        updateChannel(channel);
        if (barPositions[channel] == wantedValue) {
            clearHit(channel);
            return true;
        }
        return false;
    }

    public final void setGameState(int screen) {
        int lastScreen = charIndex;
        charIndex = screen;
        // Both timers restart with every screen build, including reloads.
        frameTime = 0;
        elapsedTime = 0;
        currentScreen = buildScreen(screen, lastScreen);
        currentScreen.setScale(charIndex);
        commandBuffer = currentScreen.getSecondaryName();
        commandText = currentScreen.getPrimaryName();
        // The transition hook only runs on a real change, so reloadState rebuilds the screen
        // without it.
        if (screen != lastScreen) {
            previousScreen(currentScreen, screen);
        }
    }

    public final void handleMenuKey(int key) {
        switch (key) {
            case 27:
                // Confirmation is only asked outside demo mode in mode 5, when something is held
                // or collected. Otherwise key 27 falls through to the same exit as 28.
                if (!demoMode && gameMode == 5 && (isHoldingSet() || hasCollectedAny())) {
                    openDialog(12);
                    break;
                }
                // falls through
            case 28:
                leaveScreen();
                openDialog(2);
                break;
        }
    }

    private boolean canAdvance() {
        // Advancing needs every one of the 40 key states to be negative, meaning no key is held.
        boolean keysReleased = true;
        for (int i = 0; i < 40; i++) {
            if (keyStates[i] >= 0) {
                keysReleased = false;
                break;
            }
        }
        return keysReleased && soundManager.getBaseHeight()
                && !achievements.isMoving();
    }

    public final boolean hasCollectedAny() {
        for (int i = 0; i < 13; i++) {
            if (collected[0][i]) {
                return true;
            }
        }
        return false;
    }

    private void mergeCollected(int from, int to) {
        for (int i = 0; i < 13; i++) {
            // The merge is an OR, so it can add collected flags to the target row but never clear
            // them.
            collected[to][i] |= collected[from][i];
        }
    }

    private int findPlayerIndex(Player player, boolean asPlayer) {
        int ret = -1;
        // The loop stops at the first match. The result is -1 when the player is not registered.
        for (int i = 0; i < players.length && ret == -1; i++) {
            if (players[i] != null && players[i].equals(player)) {
                ret = asPlayer ? highScores[i] : i;
            }
        }
        return ret;
    }

    public final BitmapFont buildLevelList(int listId, char[] title, int titleColor, char[] footer, int footerColor) {
        startList(listId, 128, BitmapFont.getGlyph(51), title, titleColor, footer, footerColor);
        int count;
        // levelNames must hold a null before index 10 or have at least 10 entries. Names after the
        // first null are not listed.
        for (count = 0; count < 10 && levelNames[count] != null; count++) {
        }
        for (int i = 0; i < count; i++) {
            // List item ids and labels are numbered from 1.
            addListItem(listId, i + 1, formatLevelLabel(i + 1, levelNames[i], levelData[i]), null, -1);
        }
        return takeResult();
    }

    public static boolean saveRecord(byte[] foo, String record) {
        try {
            // The store is deleted first, so normally a fresh store is opened and the record is
            // added as id 1. setRecord only runs if deletion failed and the old store still holds
            // records.
            try {
                RecordStore.deleteRecordStore("Luxor" + record);
            } catch (Exception e0) {
            }
            RecordStore r = RecordStore.openRecordStore("Luxor" + record, true);
            try {
                if (r.getNumRecords() != 0) {
                    r.setRecord(1, foo, 0, foo.length);
                } else {
                    r.addRecord(foo, 0, foo.length);
                }
            } finally {
                r.closeRecordStore();
            }
            // Any failure while opening or writing returns false rather than throwing.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static byte[] loadRecord(String name) {
        try {
            // The store is never created here. A missing store or a missing record 1 gives null.
            RecordStore r = RecordStore.openRecordStore("Luxor" + name,
                    false);
            try {
                return r.getRecord(1);
            } finally {
                r.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Bit 0x08000000 selects the persistent flag table
    public final boolean isCollected(int tile) {
        int data;
        boolean isPersistent = (tile & 0x08000000) != 0;
        tile &= 0xf7ffffff;
        data = isPersistent ? flags[tile] : flags2[tile];

        // Clearing the persistent bit turns this into a lookup in the transient table at the same
        // index. If that entry already counts, it returns true before the persistent entry is
        // marked with bit 2.
        if (isPersistent && isCollected(tile)) {
            return true;
        }
        // An entry counts when bit 1 is set and bit 4 is not. Only persistent entries get bit 2
        // recorded on a hit.
        boolean res = (data & 1) != 0 && (data & 4) == 0;
        if (isPersistent && res) {
            flags[tile] |= 2;
        }

        return res;
    }

    public final void clearSound() {
        for (int i = 0; i < 13; i++) {
            LevelActor.setEnabledByTile(i);
        }
        showScreen(9);
    }

    public final void clearSelections() {
        for (int i = 0; i < 5; i++) {
            clearHit(i);
        }
    }

    private final void toggleAlternateScreen() {
        // Screens 39 and 40 only swap at difficulty 2, and only from one of those two screens.
        if (difficulty == 2) {
            int next;
            if (charIndex != 39) {
                if (charIndex != 40) {
                    return;
                }
                next = 39;
            } else {
                next = 40;
            }
            setGameState(next);
        }
    }

    /**
     * running is cleared before waking the loop, so a thread blocked in onResumeGame's wait sees
     * the stop flag.
     */
    public final void shutdown(boolean wait) {
        running = false;
        onResumeGame();
        // Joining from the game thread itself would wait forever, so the join is skipped there.
        if (Thread.currentThread() != gameThread) {
            try {
                gameThread.join();
            } catch (Exception ie) {
            }
        }
    }

    public final void setLevelData(int[] levelData) {
        this.levelData = levelData;
        levelScroll = 0;
        selectedLevel = 0;
    }

    public final int getFrameX() {
        // spriteFrames rows are 7 values wide, with X in column 0 and Y in column 1. frameRow 2
        // reads index 14.
        int index = frameRow * 7 + 0;
        return spriteFrames[index];
    }

    public final int getFrameY() {
        return spriteFrames[frameRow * 7 + 1];
    }

    public final int getCenterX() {
        return cursorSprite.posX + (getPanelWidth() >> 1);
    }

    public final int getPanelWidth() {
        return panelSprite.getFrameWidth(panelSprite.frame);
    }

    public final int getRelativeFrame() {
        return cursorSprite.frame - cursorSprite.frameBase + 0;
    }

    /**
     * eventQueue holds pairs. The even element is a page's char[][] and the odd one an int[] of
     * page value and index value, so 6 elements make 3 pages.
     */
    public final BitmapFont takeResult() {
        BitmapFont r = currentActor;
        // Both builders are cleared so the next list starts empty.
        currentActor = null;
        if (eventQueue != null) {
            r.initPages(eventQueue.size() / 2);
            for (int i = 0; i < eventQueue.size(); i += 2) {
                int[] items = (int[]) eventQueue.elementAt(i + 1);
                r.setPage(i / 2, (char[][]) eventQueue.elementAt(i + 0), items[0]);
                r.setIndexValue(i / 2, items[1]);
            }
            eventQueue = null;
        }
        return r;
    }

    private void buildScoreText() {
        scoreLines = null;
        BitmapFont font;
        char[] text;
        int width;
        char[][] args;
        switch (0) {
            case 1:
                font = font2;
                text = BitmapFont.getGlyph(65704);
                width = screenWidth;
                args = null;
                break;
            default:
                // The current score is passed as the first argument of the wrapped text.
                itemLabels[0] = ("" + owner.focusItem.getScore(scoreIndex)).toCharArray();
                font = font2;
                text = BitmapFont.getGlyph(65702);
                width = screenWidth;
                args = itemLabels;
                break;
        }
        scoreLines = wrapText(font, text, width, args);
    }

    /**
     * Pads to two digits, so 7 gives "07" and 12 gives "12".
     */
    private static char[] formatNumber(int number) {
        return (number >= 10 ? "" + number
                : ("0" + number)).toCharArray();
    }

    private char[] cropChars(char[] label, int value) {
        StringBuffer t = new StringBuffer();
        t.append(label);
        t.append(" ");
        t.append(formatLabel(value, BitmapFont.getGlyph(123),
                "", BitmapFont.plus, BitmapFont.minus, ',', '.'));
        return t.toString().toCharArray();
    }

    public final char[][] buildLines(char[] text, char[][] args) {
        return wrapText(font2, text, getTextWidth(), args);
    }

    public final void openWithSprite(int id, LevelActor sourceSprite, String name, int value) {
        this.sourceSprite = sourceSprite;
        setGameState(returnScreen);
    }

    public final void reloadState() {
        setGameState(charIndex);
    }

    private void clearMessages() {
        messageLines = null;
    }

    private void resetMode() {
        selectMode(2);
        updateState(true);
    }

    public final void closeMenu() {
        // The labels are saved here so restoreTitle can put them back.
        labelBack = commandBuffer;
        savedCommandText = commandText;
        commandBuffer = commandText = null;
    }

    public final void restoreTitle() {
        commandBuffer = labelBack;
        commandText = savedCommandText;
    }

    public final void hideMenu() {
        entityList.destroyAll();
        bulletManager.killAll();
        soundManager.mute();
        clearMessages();
        activeMask2 = 0;
        activeMask = 0;
    }

    public final boolean isHoldingSet() {
        return focusItem.cachedLevel.hasWidth() && !soundManager.countGlyphsBefore(focusItem.cachedLevel.startIndex)
                && !soundManager.countGlyphsBefore(0);
    }

    private boolean canStartDemo() {
        return !demoMode && focusItem.currentIndex == 0;
    }

    public final boolean isAtLastStage() {
        return demoMode2 && !LevelActor.probe("bce_isUpgraded");
    }

    private boolean hasPendingActions() {
        return activeMask2 != 0;
    }

    private boolean hasAnimations() {
        return activeMask != 0;
    }

    public final boolean canPlayNext() {
        return difficulty > 0 && !isAtLastStage();
    }

    private void enterState(int newScreen) {
        screenPending = true;
        pendingScreen = newScreen;
        commandBuffer = null;
        commandText = null;
        closeMenu();
    }

    public final void openConfirm(int returnScreen) {
        this.returnScreen = returnScreen;
        setGameState(36);
    }

    public final void setVolume(int v) {
        setGameState(58);
    }

    public final void setMode(int newMode) {
        setGameState(47);
    }

    public final void scrollTo(int index) {
        setGameState(46);
    }

    public final void addScore(int displayMode, int addAct) {
        dialogId = displayMode;
        bonusLeft = addAct;
    }
}
