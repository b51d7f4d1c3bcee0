package game2;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener {
    private volatile int loadState;
    public volatile boolean running;
    public static final int[] ROW_SPAN_A = {14, 5};
    public static final int[] ROW_SPAN_B = {17, 4};
    public static final int[] COL_SPAN_A = {15, 2};
    public static final int[] COL_SPAN_B = {16, 8};
    public static int[] rowSpans;
    public static int[] colSpans;
    private Object keyLock;
    private short[] slotData;
    private byte[] rawData;
    private Player[] players;
    private int counterValue;
    private Menu dialog;
    private int[] playerPriorities;
    private byte[] keyStates;
    private int[] eventTimers;
    private char[][] textSlots;
    private int cursorIndex;
    private boolean[] activeFlags;
    private Vector messageQueue;
    private byte[][] soundData;
    private boolean lowerCaseInput;
    private String[] soundTypes;
    private int[] playerSounds;
    private Vector events;
    private int[] loopCounts;
    private Object soundLock;
    private int mainSelection;
    private int stateFlags;
    private int optionFlags;
    private int altSelection;
    private boolean eventPending;
    private Sprite[] sprites;
    private int eventFlags;
    private int hideCount;
    private boolean started;
    private int progressCurrent;
    private int progressTotal;
    private int[] stateStack;
    private int stackSize;
    private int currentSlot;
    private int scrollOffset;
    private int selectedEntry;
    public Menu menu;
    public char[] titleText;
    public Sprite primarySprite;
    public Sprite secondarySprite;
    public Sprite tertiarySprite;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int scrollTarget;
    public int areaX;
    public int areaY;
    public int scrollPos;
    public int areaWidth;
    public int areaHeight;
    public int scrollY;
    public int scrollYTarget;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int lineHeight;
    public char[] headerText;
    public char[] footerText;
    public char[] statusText;
    public char[][] textLines;
    public char[] captionText;
    public char[][] pageLines;
    public char[][] helpLines;
    public Sprite cursorSprite;
    public Sprite focusSprite;
    public GameAi gameAi;
    public Module module;
    public int focusPosition;
    public boolean optionEnabled;
    public boolean enabled;
    public char[] inputText;
    public char[] visibleTitle;
    public int tick;
    public long lastTime;
    public int screenWidth;
    public int screenHeight;
    public char[] playerName;
    public boolean requestFailed;
    public RequestQueue requestQueue;
    public GameListener listener;
    public char[] messageText;
    public int messageCode;
    public String[] entries;
    public int pendingState;
    public int scoreLevel;
    public int pendingBoard;
    public int boardId;
    public Menu activeMenu;
    public int menuState;

    private boolean hasStateFlag(int bit) {
        // Java masks int shift counts to 5 bits, so bit 32 tests bit 0.
        if ((stateFlags & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    private boolean hasOptionFlag(int bit) {
        if ((optionFlags & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    public final boolean hasEventFlag(int bit) {
        if ((eventFlags & 1 << bit) == 0) {
            return false;
        }
        return true;
    }

    // Each slot takes 7 shorts: [0] current amount, [1] step, [4] capacity.
    public final boolean isSlotFull() {
        // Having no slot counts as full. Otherwise the slot is full once amount is within one step
        // of capacity. Example: capacity 100 with step 10 is full from 90.
        if (currentSlot != -1) {
            int base = currentSlot * 7;
            if (slotData[base + 0] < slotData[base + 4] - slotData[base + 1]) {
                return false;
            }
        }
        return true;
    }

    public final boolean isSlotEmpty() {
        // Having no slot also counts as empty.
        if (currentSlot != -1 && slotData[currentSlot * 7 + 0] != 0) {
            return false;
        }
        return true;
    }

    public final void setReadyFlag() {
        if (isReady() && !hasStateFlag(3)) {
            setStateFlag(3);
        }
    }

    public final void setPlayerName(String name) {
        // The name is stored and saved only when it differs from the current one.
        if (name == null || !new String(getPlayerName(false)).equals(name)) {
            playerName = name.toCharArray();
            saveSettings(-1);
        }
    }

    private void updateVisibleTitle() {
        char[] title;
        // The title stays hidden while hideCount is above 0.
        if (hideCount <= 0) {
            title = this.titleText;
        } else {
            title = null;
        }
        visibleTitle = title;
    }

    public final char[] getPlayerName(boolean shorten) {
        // A missing name becomes an empty array, so this never returns null.
        if (this.playerName == null) {
            this.playerName = new char[0];
        }
        char[] name = this.playerName;
        // Names longer than 12 chars are cut to 12, with the last 3 replaced by "...". Example: a
        // 15-char name keeps its first 9 chars. Without shortening, the stored array itself is
        // returned.
        if (shorten && name.length > 12) {
            name = new char[12];
            System.arraycopy(this.playerName, 0, name, 0, 12);
            System.arraycopy("...".toCharArray(), 0, name, 9, 3);
        }
        return name;
    }

    public final void openUrl(String url) {
        // A failing request is ignored and leaves the canvas active. The canvas is deactivated
        // only after a successful call.
        try {
            App.getInstance().platformRequest(url);
            setActive(false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Bits: 1 prefetch, 2 realize, 0x10 stop, 4 deallocate, 8 close.
    private static void controlPlayer(Player player, int actions) {
        try {
            if ((actions & 1) > 0) {
                player.prefetch();
            }
            if ((actions & 2) > 0) {
                player.realize();
            }
            if ((actions & 0x10) > 0) {
                player.stop();
            }
            if ((actions & 4) > 0) {
                player.deallocate();
            }
            if ((actions & 8) > 0) {
                player.close();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final boolean scrollStep() {
        // Moves 16 per call toward scrollTarget. On reaching or passing it, both positions snap to
        // their targets and onScrollDone runs. Example: 40 toward 10 goes 24, then snaps to 10.
        if (scrollPos > scrollTarget) {
            scrollPos -= 16;
            if (scrollPos <= scrollTarget) {
                scrollPos = scrollTarget;
                scrollY = scrollYTarget;
                onScrollDone();
                return true;
            }
            scrollY -= 16;
            return true;
        }
        return false;
    }

    private int getProgress() {
        if (progressTotal != 0) {
            // Both operands are shifted left by 16, giving the remaining fraction on a 65536
            // scale. Example: total 4 and current 1 give 49152. A zero total returns -65536 so the
            // division is never reached.
            int ratio = Util.div(progressTotal - progressCurrent << 16, progressTotal << 16);
            if (0 != 0) {
                if (0 == 0) {
                    return 0 + Util.mul(65536 - 0, ratio);
                }
                return 0;
            }
            return ratio;
        }
        return -65536;
    }

    private int getScoreBonus() {
        int total = getStat(2);
        if (total != 0) {
            // The integer division truncates before the multiply by 15. Example: stat 2 of 8 and
            // stat 3 of 2 give 6 * 100 / 8 = 75, then 1125. A zero stat 2 gives 0.
            return (total - getStat(3)) * 100 / total * 15;
        }
        return 0;
    }

    private void setLastChar(char ch) {
        // inputText must hold at least one char. Only its last char is replaced, upper-cased
        // unless lowerCaseInput is set.
        char[] input = this.inputText;
        int last = this.inputText.length - 1;
        if (!lowerCaseInput) {
            ch = Character.toUpperCase(ch);
        }
        input[last] = ch;
        refreshInput();
    }

    public final void onMessage(int id, String text, int code) {
        this.messageCode = code;
        // A null text is stored as an empty array, so messageText is never null after this call.
        if (text == null) {
            text = "";
        }
        messageText = text.toCharArray();
        setMenuState(41);
    }

    private void runMenuAction() {
        int action = activeMenu.getActions()[activeMenu.getSelectedIndex()];
        // -3 does nothing, -1 reopens the current menu, and any other action is a menu state to
        // enter.
        if (action != -3) {
            if (action != -1) {
                setMenuState(action);
                return;
            }
            openMenu(activeMenu, menuState);
        }
    }

    public final void requestScores() {
        // A boardId of -1 means no board, and nothing is requested.
        if (boardId != -1) {
            requestQueue.fetch(boardId, "", listener);
        }
    }

    public final int getSelection(boolean main) {
        if (main) {
            return mainSelection;
        }
        return altSelection;
    }

    private final char[][] buildCounterText() {
        char[][] args = new char[1][];
        args[0] = Integer.toString(counterValue).toCharArray();
        int textId;
        if (!isOptionOn(1)) {
            textId = 65677;
        } else {
            textId = 65678;
        }
        return formatText(Menu.getText(textId), args);
    }

    public static boolean hasMultipleEntries() {
        if (Menu.getCount() <= 1) {
            return false;
        }
        return true;
    }

    public final void advanceSlot() {
        int base = currentSlot * 7;
        short amount = slotData[base + 0];
        short capacity = slotData[base + 4];
        short step = slotData[base + 1];
        short increment;
        if (capacity <= step) {
            increment = step;
        } else {
            increment = (short) (step - 2);
        }
        // Each call adds step - 2 while capacity exceeds step, otherwise the full step. The result
        // is clamped to capacity - step. Example: capacity 100, step 10 and amount 85 give min(93,
        // 90) = 90. currentSlot must not be -1 here.
        if (amount < capacity - step) {
            short updated = (short) Math.min(amount + increment, capacity - step);
            slotData[base + 0] = updated;
        }
    }

    // Command 7 reads the loop count, 8 sets it, 101 reports whether the sound is playing.
    public final long soundControl(int command, int sound, long value) {
        if (isValidSound(sound)) {
            try {
                switch (command) {
                    case 7:
                        return loopCounts[sound];
                    case 8:
                        // Zero is stored as 1 because Player.setLoopCount rejects 0. An invalid
                        // sound, an unknown command or a thrown exception all return -1.
                        if (value == 0L) {
                            value = 1L;
                        }
                        loopCounts[sound] = (int) value;
                        break;
                    case 101:
                        {
                            Player player = getPlayer(sound);
                            // State 400 is Player.STARTED. Any other state reports 0, the same as
                            // having no player.
                            if (player != null && player.getState() != 400) {
                                player = null;
                            }
                            if (player == null) {
                                return 0L;
                            }
                            break;
                        }
                    default:
                        return -1;
                }
                return 1L;
            } catch (Exception e) {}
        }
        return -1;
    }

    public final void setSelection(int value, boolean main) {
        if (main) {
            this.mainSelection = value;
            // Only the main selection records the focus sprite's position.
            if (focusSprite != null) {
                focusPosition = focusSprite.position;
            }
            return;
        }
        altSelection = value;
    }

    /**
     * Positions are offset by one: probe mid reads values[mid - 1], so the highest index examined
     * is high - 2. Values must be ascending. The result is the index of a match, otherwise of the
     * last element below key, or -1 when every element is greater. Example: values {10, 20, 30},
     * low 0, high 4 gives 1 for key 25, 2 for key 30 and -1 for key 5.
     */
    public static int binarySearch(int[] values, int key, int low, int high) {
        while (true) {
            int previous = low;
            low = previous + high >> 1;
            if (previous >= low) {
                return low - 1;
            }
            if (values[low - 1] >= key) {
                if (values[low - 1] > key) {
                    high = low;
                    low = previous;
                    continue;
                }
                high = low;
            }
        }
    }

    public static void showText(int id) {
        // The id is recorded even when it is -1. Without content, the default launch is used.
        Menu.setCurrent(id);
        if (id != -1) {
            char[] content = Menu.getContent(id);
            if (content != null) {
                Util.launch(App.getInstance(), new String(content));
                return;
            }
            Util.launchDefault(App.getInstance());
            return;
        }
        Util.launchDefault(App.getInstance());
    }

    public final void drawBar(Graphics graphics, Sprite sprite, int leftFrame, int middleFrame, int rightFrame, int x,
            int y, int width, int anchor) {
        int leftWidth = sprite.getFrameWidth(leftFrame);
        // The left cap is drawn just before x and the right cap starts at x + width, so width
        // covers only the middle frame.
        if (leftFrame != -1) {
            drawSpriteFrame(graphics, sprite, leftFrame, x - leftWidth, y, leftWidth, anchor);
        }
        drawSpriteFrame(graphics, sprite, middleFrame, x, y, width, anchor);
        if (rightFrame != -1) {
            drawSpriteFrame(graphics, sprite, rightFrame, x + width, y, sprite.getFrameWidth(rightFrame), anchor);
        }
    }

    public final void onCommand(int command) {
        switch (command) {
            // The current queue is closed and replaced. The callback matching pendingState then
            // receives -1 results, and any other pendingState gets no callback.
            case 36:
                requestQueue.close();
                requestQueue = new RequestQueue();
                switch (pendingState) {
                    case 37:
                        onLoginFailed(-1, -1);
                        return;
                    case 39:
                    case 40:
                        onMessage(-1, (String) null, -1);
                        return;
                    case 44:
                        onProfileResult(-1);
                        return;
                    case 48:
                        onUploadResult(-1);
                        return;
                    case 51:
                        onListResult(-1);
                        return;
                    case 57:
                        onRankResult(-1);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    public final void setEventFlag(int bit) {
        // The first flag set while no event is active clears eventPending and triggers sprite 11.
        // Each set restarts that bit's timer.
        if (!isEventActive()) {
            eventPending = false;
            Sprite.trigger(11);
        }
        eventFlags |= 1 << bit;
        eventTimers[bit] = 0;
    }

    public final int popState(boolean apply) {
        // The size is decremented before reading, so callers must pop only when stackSize is above
        // 0. With apply set, the entry just above the new top is also passed to switchState.
        stackSize--;
        if (apply) {
            switchState(stateStack[stackSize + 1], stateStack[stackSize]);
        }
        return stateStack[stackSize];
    }

    public final void refreshOption() {
        boolean previous = this.optionEnabled;
        loadOptions();
        // If loading changed optionEnabled, the value held before the load is restored and the
        // settings are saved again with it.
        if (this.optionEnabled != previous) {
            this.optionEnabled = previous;
            saveSettings(-1);
        }
    }

    public final void onScoreResult(int id, int status, String text) {
        if (pendingBoard == -1) {
            setBoard(-1, -1);
            char[] chars;
            // A null text stays null in messageText on this path.
            if (text != null) {
                chars = text.toCharArray();
            } else {
                chars = null;
            }
            messageText = chars;
            setMenuState(59);
            return;
        }
        setBoard(pendingBoard, scoreLevel);
        // The pending board becomes current and is then cleared, so the next result takes the
        // first branch.
        pendingBoard = -1;
        // Levels above 19 are posted under the "ADVANCED" tag, and all others under an empty tag.
        if (scoreLevel > 19) {
            requestQueue.post(boardId, "ADVANCED", null, listener);
            return;
        }
        requestQueue.post(boardId, "", null, listener);
    }

    public final void queueMessage(int id, int kind, char[] text, char[][] args, int delay) {
        if (args == null) {
            args = (char[][]) null;
        }
        char[][] lines = formatText(text, args);
        if (messageQueue == null) {
            messageQueue = new Vector<>(2);
        }
        messageQueue.addElement(lines);
        messageQueue.addElement(new int[]{kind, delay});
    }

    public final void createDialog(int posX, int posY, char[] title, char[] leftLabel, int leftCommand,
            char[] rightLabel, int rightCommand) {
        dialog = new Menu(false);
        int[] params = dialog.getParams();
        params[0] = posX;
        params[1] = posY;
        params[5] = -1;
        params[6] = -1;
        dialog.reset();
        char[][] titleLines;
        if (title != null) {
            titleLines = formatText(title, (char[][]) null);
        } else {
            titleLines = (char[][]) null;
        }
        dialog.setTitle(titleLines);
        dialog.setItems((char[][]) null);
        dialog.setLeftSoft(leftLabel, leftCommand);
        dialog.setRightSoft(rightLabel, rightCommand);
        dialog.setData((Object) null);
    }

    private void stopPlayer(int sound, boolean discard) {
        Player player = getPlayer(sound);
        if (player != null) {
            int slot = findPlayerSlot(player, false);
            boolean[] flags;
            boolean resume;
            // A started player is stopped as well as deallocated and closed. Any other player is
            // only deallocated and closed.
            if (player.getState() == 400) {
                if (!discard) {
                    soundControl(6, sound, player.getMediaTime());
                }
                controlPlayer(player, 28);
                players[slot] = null;
                if (!discard) {
                    flags = this.activeFlags;
                    resume = true;
                } else {
                    soundControl(6, sound, 0L);
                    resume = false;
                    flags = this.activeFlags;
                }
            } else {
                controlPlayer(player, 12);
                players[slot] = null;
                soundControl(6, sound, 0L);
                resume = false;
                flags = this.activeFlags;
            }
            // The slot's flag is true only when a playing sound was stopped without discard. Every
            // other path stores false.
            flags[slot] = resume;
        }
    }

    public final void onLogin(int id, String name) {
        playerName = name.toCharArray();
        saveAccount(-1);
        saveSettings(-1);
        setMenuState(37);
    }

    public final void onRegister(int id, String name, String text) {
        // This stores the inputText array itself rather than a copy. Later in-place edits such as
        // setLastChar therefore also change playerName.
        playerName = inputText;
        saveAccount(-1);
        saveSettings(-1);
        messageText = text.toCharArray();
        setMenuState(43);
        requestFailed = false;
    }

    // Picks a free slot, or one playing a sound of lower priority, and starts the sound there.
    public final void playSound(int sound, int priority) {
        if (isOptionOn(1)) {
            synchronized (soundLock) {
                if (isValidSound(sound)) {
                    int slot = -1;
                    // Takes the first slot that is empty, holds a player not in state 400
                    // (Player.STARTED), or is playing at strictly lower priority. An equal
                    // priority never pre-empts, and when no slot qualifies the sound is dropped.
                    for (int i = 0; i < this.players.length && slot == -1; i++) {
                        if (this.players[i] != null) {
                            if (this.players[i].getState() == 400) {
                                if (playerPriorities[i] < priority) {
                                    slot = i;
                                }
                            } else {
                                slot = i;
                            }
                        } else {
                            slot = i;
                        }
                    }
                    Player player;
                    if (slot != -1 && soundData[sound] != null) {
                        if (this.players[slot] != null) {
                            stopPlayer(slot, true);
                        }
                        playerPriorities[slot] = priority;
                        playerSounds[slot] = sound;
                        Player[] slots = this.players;
                        // A new Player is built from the stored bytes on every call. If creation
                        // or prefetch throws, the slot is left null and nothing starts.
                        ByteArrayInputStream stream = new ByteArrayInputStream(soundData[sound]);
                        String type = soundTypes[sound];
                        Player created;
                        try {
                            created = Manager.createPlayer(stream, type);
                            controlPlayer(created, 1);
                        } catch (Exception e) {
                            created = null;
                        }
                        slots[slot] = created;
                        player = this.players[slot];
                    } else {
                        player = null;
                    }
                    if (player != null) {
                        try {
                            player.addPlayerListener(this);
                            controlPlayer(player, 3);
                            // loopCounts is read here, so a loop count set through soundControl
                            // only affects sounds started afterwards.
                            player.setLoopCount(loopCounts[sound]);
                            player.start();
                        } catch (Exception e) {}
                    }
                }
                return;
            }
        }
    }

    private void updateKey(int keyCode, int state) {
        int index;
        // Digits map to indices 0-9, '*' (42) to 10 and '#' (35) to 11. The listed negative codes
        // map to 14-22, and any other code is ignored.
        if (keyCode >= 48 && keyCode <= 57) {
            index = keyCode - 48;
        } else {
            switch (keyCode) {
                case -99:
                    index = 20;
                    break;
                case -98:
                    index = 19;
                    break;
                case -7:
                    index = 22;
                    break;
                case -6:
                    index = 21;
                    break;
                case -5:
                    index = 14;
                    break;
                case -4:
                    index = 18;
                    break;
                case -3:
                    index = 17;
                    break;
                case -2:
                    index = 16;
                    break;
                case -1:
                    index = 15;
                    break;
                case 35:
                    index = 11;
                    break;
                case 42:
                    index = 10;
                    break;
                default:
                    index = -1;
                    break;
            }
        }
        synchronized (keyLock) {
            if (index != -1) {
                byte[] states;
                // State 1 overwrites the entry. Any other state is ORed into an entry that is
                // already nonzero, and is dropped when the entry is zero. Example: an entry of 1
                // given state 2 becomes 3.
                if (state != 1) {
                    if (this.keyStates[index] == 0) {
                        return;
                    }
                    states = this.keyStates;
                    state = states[index] | state;
                } else {
                    states = this.keyStates;
                }
                states[index] = (byte) state;
            }
            return;
        }
    }

    public final void onLoginFailed(int id, int error) {
        // Error -40 leads to state 38 and leaves requestFailed unchanged. Every other error sets
        // it.
        if (error != -40) {
            setMenuState(42);
            requestFailed = true;
            return;
        }
        setMenuState(38);
    }

    public final void onEntries(int id, String[] entries) {
        int nextState;
        // An empty list keeps the previously stored entries.
        if (entries.length != 0) {
            this.entries = entries;
            nextState = 51;
        } else {
            nextState = 50;
        }
        setMenuState(nextState);
    }

    public final void sizeChanged(int width, int height) {
        this.screenWidth = width;
        this.screenHeight = height;
    }

    // Construction is split over chained constructors told apart by their number of marker arguments.
    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        // The canvas size is read only after every delegated constructor has run.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
        soundLock = null;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
        tick = 0;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        rawData = new byte[0];
        lastTime = -1;
        loadState = 0;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2) {
        this(false, false, false, false, false, false, false);
        enabled = true;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24, boolean flag25) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
        selectedEntry = -1;
        scrollOffset = 0;
        events = new Vector<>();
        textSlots = new char[3][];
        resetState();
        registerCode("#7377");
        registerCode("#3767");
        registerCode("#2006");
        running = true;
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false);
        sprites = new Sprite[40];
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23,
            boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public Game() {
        this(false);
        started = false;
        // The state stack holds at most 10 entries.
        stateStack = new int[10];
        stackSize = 0;
    }
}
