package game2;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener {
    public volatile boolean running;
    public static final int[] ROW_SPAN_A = {14, 5};
    public static final int[] ROW_SPAN_B = {17, 4};
    public static final int[] COL_SPAN_A = {15, 2};
    public static final int[] COL_SPAN_B = {16, 8};
    public static int[] cursorColumns;
    public static int[] pageOffsets;
    public static int frameCounter;
    private LevelActor stageLogo;
    private int lastScore;
    private Object lock;
    private short[] animData;
    private Player[] audioPlayers;
    private LevelActor stageBanner;
    private int[] soundLoops;
    private byte[] resourceFlags;
    private int messageBaseY;
    private char[][] messageLines;
    private int[] stats;
    private boolean[][] itemStates;
    private boolean[] switches;
    private int[][] anchorPoints;
    private byte[] pendingFlags;
    private int stageFrame;
    private boolean[] resumePending;
    private Vector menuItems;
    private int stageLogoX;
    private int gateOpenTop;
    private StringBuffer cheatInput;
    private int[] playerSoundIds;
    private Vector cheatCodes;
    private int shutterY;
    private int shutterLeftX;
    private int shutterRightX;
    private int changedButtons;
    private int shownButtons;
    private int[] buttonTimers;
    private int[][] buttonPositions;
    private int[] tickCounters;
    private int activeMask;
    private int messageY;
    private int stageIndex;
    private Game owner;
    private int[] stateStack;
    private int stateTop;
    private int animSlot;
    private int maxCheatLength;
    private BitmapFont messageFont;
    private int activeCheat;
    private BitmapFont pendingMenu;
    public BitmapFont font;
    public char[] labelDone;
    public LevelActor groundSprite;
    public LevelActor skySprite;
    public LevelActor wallSprite;
    public int groundY;
    public int gateX;
    public int margin;
    public int groundLeftX;
    public int groundRightX;
    public int gateTop;
    public int gateHeight;
    public int areaX;
    public int areaY;
    public int areaWidth;
    public int areaHeight;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    public int wallLeftX;
    public int wallRightX;
    public int horizonY;
    public int bottomY;
    public char[] labelBack;
    public char[] labelSelect;
    public char[] labelYes;
    public char[] labelNo;
    public char[] labelMore;
    public char[] labelClear;
    public char[] labelEdit;
    public char[] labelPlay;
    public char[] labelPause;
    public char[] labelResume;
    public char[] nickname;
    public char[][] menuTexts;
    public LevelActor gateSprite;
    public LevelActor shutterSprite;
    public LevelActor levelSprite;
    public Progress progress;
    public LevelActor frameSprite;
    public Options options;
    public boolean continued;
    public int currentLevel;
    public int stepsLeft;
    public int comboCount;
    public boolean bonusActive;
    public boolean gameWon;
    public LevelActor buttonSprite;
    public int selectedRow;
    public int selectedColumn;
    public boolean editingNickname;
    public BitmapFont dialogMenu;
    public int selectedBoard;
    public Hud hud;
    public Camera camera;
    public char[] nameInput;
    public char[] passwordInput;
    public int optionFlags;
    public int screenWidth;
    public int canvasHeight;
    public boolean skipRegistration;
    public OnlineService onlineService;
    public GameListener listener;
    public int pendingLevel;
    public int deferredScore;
    public int pendingScore;
    public int inputMode;
    public BitmapFont listMenu;
    public int lineHeight;
    public int menuId;

    public final void onMenuSelect(BitmapFont menu, int id) {
        // States 6, 7, 8 and 17 use the front-end menus, 11 and 12 go to the game menu, 9 has its
        // own handler, and 16 ends the game.
        int state = getState();
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state == 11 || state == 12) {
                handleGameMenu(id);
                return;
            }
            if (state == 9) {
                int selected = menu.getSelectedIndex();
                switch (id) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        hideMenu();
                        break;
                    case 53:
                        if (selected == 0) {
                            confirmSelection();
                            return;
                        }
                        // Row 2 flips the current sound setting.
                        if (selected == 2) {
                            boolean enable;
                            if (!isFlagSet(1)) {
                                enable = true;
                            } else {
                                enable = false;
                            }
                            // Order matters: the toggle stops all sounds, the setting is saved,
                            // and only then is the confirmation sound played, and only if the flag
                            // now reports on.
                            setSoundEnabled(enable);
                            saveSettings(-1);
                            if (isFlagSet(1)) {
                                playSound(2, 0);
                            }
                            // Sound toggle falls through to reopen menu 53 so it shows the new
                            // state; selections other than 0 and 2 return without action.
                            id = 53;
                            break;
                        }
                        return;
                    case 54:
                        {
                            endGame(false);
                            clearScene();
                            restartLevel();
                            replaceState(13);
                            return;
                        }
                    case 55:
                        {
                            clearListMenu();
                            popAnimSlot();
                            endGame(false);
                            clearScene();
                            if (!continued) {
                                // The stage index is the level value minus one. For example, with
                                // a value of 3 and a logo tileCount of 4, stageIndex is 2 and
                                // stageFrame is 5. The banner animation "stage2" plays only when
                                // stageIndex > 0.
                                stageIndex = owner.levelSprite.getValue(0) - 1;
                                stageFrame = stageLogo.tileCount - 1 + stageIndex;
                                if (stageIndex > 0) {
                                    stageBanner.play(new StringBuffer().append("stage").append(stageIndex).toString());
                                    stageBanner.setSize(stageBanner.size + stageBanner.getStep());
                                }
                            }
                            replaceState(2);
                            return;
                        }
                    default:
                        return;
                }
                openMenu(id);
                return;
            }
            if (state == 16) {
                endGame(true);
                return;
            }
        } else {
            int selected = menu.getSelectedIndex();
            dispatch: switch (id) {
                case 0:
                    if (hasLevelSelect()) {
                        selectLevel(selected);
                        saveSettings(-1);
                        replaceState(15);
                        return;
                    }
                    break;
                case 1:
                    {
                        boolean enable;
                        if (selected != 0) {
                            enable = false;
                        } else {
                            enable = true;
                        }
                        setSoundEnabled(enable);
                        // && short-circuits: if saveProfile fails, saveSettings is not attempted
                        // and menu 26 opens.
                        if (saveProfile(-1) && saveSettings(-1)) {
                            if (isOnlineEnabled()) {
                                // A stored non-empty nickname goes straight to menu 37; otherwise
                                // the menu waits for the account check answer under id 37.
                                if (getStoredNickname(false) != null && getStoredNickname(false).length != 0) {
                                    openMenu(37);
                                    return;
                                }
                                awaitResponse(37);
                                this.onlineService.checkAccount(listener);
                                return;
                            }
                            openMenu(3);
                            return;
                        }
                        openMenu(26);
                        return;
                    }
                case 3:
                case 4:
                case 5:
                    handleMenuAction(id);
                    return;
                case 6:
                    // Row 0 goes to state 7. Row 1 checks registration online, then profile. Other
                    // rows do nothing.
                    if (selected != 0) {
                        if (selected == 1) {
                            if (isOnlineEnabled() && !skipRegistration) {
                                nickname = getStoredNickname(false);
                                replaceState(7);
                                return;
                            }
                            if (!hasProfile()) {
                                openMenu(25);
                                return;
                            }
                            replaceState(13);
                            return;
                        }
                        break;
                    }
                    replaceState(7);
                    return;
                case 7:
                    if (hasLevelSelect() && selected == 0) {
                        openMenu(23);
                        return;
                    }
                    if (selected == 1) {
                        boolean enable;
                        if (!isFlagSet(1)) {
                            enable = true;
                        } else {
                            enable = false;
                        }
                        setSoundEnabled(enable);
                        saveSettings(-1);
                        if (isFlagSet(1)) {
                            playSound(0, 0);
                        }
                        openMenu(7);
                        return;
                    }
                    break;
                case 8:
                    openMenu(9);
                    return;
                case 11:
                    {
                        clearNickname();
                        saveProfile(-1);
                        openMenu(6);
                        return;
                    }
                case 13:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                    hideMenu();
                    openMenu(id);
                    return;
                case 14:
                    if (!hasSavedGame()) {
                        hideMenu();
                        openMenu(id);
                        return;
                    }
                    // With a saved game, lastScore is reset to -1 before returning to menu 6;
                    // without one, menu 14 is shown.
                    lastScore = -1;
                    openMenu(6);
                    return;
                case 23:
                    if (hasLevelSelect()) {
                        selectLevel(selected);
                        replaceState(14);
                        saveSettings(-1);
                        return;
                    }
                    break;
                case 26:
                    if (isOnlineEnabled()) {
                        if (getStoredNickname(false).length != 0) {
                            openMenu(37);
                            return;
                        }
                        awaitResponse(37);
                        this.onlineService.checkAccount(listener);
                        return;
                    }
                    openMenu(3);
                    return;
                case 29:
                    {
                        int choice = menu.getValue();
                        // A negative value resumes with continued set, zero starts with it
                        // cleared, and a positive value does nothing.
                        if (choice <= 0) {
                            editingNickname = false;
                            boolean restart;
                            if (choice < 0) {
                                restart = true;
                            } else {
                                restart = false;
                            }
                            continued = restart;
                            replaceState(13);
                            return;
                        }
                        break;
                    }
                case 30:
                    if (!isOnlineEnabled()) {
                        if (hasProfile()) {
                            openMenu(6);
                            return;
                        }
                        replaceState(5);
                        return;
                    }
                    openMenu(6);
                    return;
                default:
                    if (isOnlineEnabled()) {
                        switch (id) {
                            case 37:
                                skipRegistration = false;
                                id = 3;
                                break;
                            case 38:
                                // Row 0 leads to menu 39; any other row skips registration and
                                // opens menu 3.
                                if (selected == 0) {
                                    id = 39;
                                    break;
                                }
                                openMenu(3);
                                skipRegistration = true;
                                return;
                            case 58:
                            // Without a saved game, ids 58 and 59 fall through to the hideMenu
                            // cases below.
                            case 59:
                                if (hasSavedGame()) {
                                    replaceState(11);
                                    return;
                                }
                            case 41:
                            case 42:
                            case 43:
                            case 48:
                                hideMenu();
                                break;
                            case 44:
                                showWaitScreen();
                                selectedBoard = selected;
                                // The request count is 10 minus the selected row, so row 0 asks
                                // for 10 and row 3 for 7; the row is kept in selectedBoard.
                                this.onlineService.requestList(10 - selected, null, listener);
                                awaitResponse(44);
                                return;
                            case 49:
                                // Row 1 opens menu 44, row 0 requests the catalog, row 3 requests
                                // an invite, and row 2 opens a URL built from two JAD properties.
                                // Any other row does nothing.
                                if (selected != 1) {
                                    if (selected != 0) {
                                        if (selected != 3) {
                                            if (selected == 2) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(GameMidlet.getInstance().getAppProperty("PCS-Game-Lobby-URI"));
                                                buffer.append(GameMidlet.getInstance().getAppProperty("PCS-Game-Main"));
                                                openUrl(buffer.toString());
                                                return;
                                            }
                                            break dispatch;
                                        }
                                        showWaitScreen();
                                        this.onlineService.requestInvite(listener);
                                        awaitResponse(51);
                                        return;
                                    }
                                    showWaitScreen();
                                    OnlineService service;
                                    String category;
                                    if (0 > 20) {
                                        service = this.onlineService;
                                        category = "ADVANCED";
                                    } else {
                                        category = "";
                                        service = this.onlineService;
                                    }
                                    service.requestCatalog(category, 0, listener);
                                    awaitResponse(48);
                                    return;
                                }
                                id = 44;
                                break;
                            default:
                                break dispatch;
                        }
                        // Online cases that break, rather than return, end up opening the menu for
                        // the possibly rewritten id.
                        openMenu(id);
                        return;
                    }
                    break;
            }
        }
    }

    public final void onSoftkey(BitmapFont menu, int id, Object label) {
        int state = getState();
        if (state != 6 && state != 7 && state != 8 && state != 17) {
            if (state != 11 && state != 12) {
                if (state == 9) {
                    switch (id) {
                        case 53:
                            confirmSelection();
                            return;
                        default:
                            break;
                    }
                }
            } else {
                // Labels are compared by reference, so softkeys must be set with these exact
                // char[] instances; an equal copy will not match.
                if (label == labelDone) {
                    handleGameMenu(id);
                    return;
                }
                if (label == labelClear) {
                    deleteChar();
                    return;
                }
            }
        } else {
            switch (id) {
                case 10:
                    openMenu(7);
                    return;
                case 12:
                    if (label == labelYes) {
                        saveSettings(-1);
                        saveProfile(-1);
                        openUrl(GameMidlet.getInstance().getAppProperty("UNITYGAMECATALOGURL"));
                        return;
                    }
                    return;
                case 21:
                    if (label == labelYes) {
                        exitGame(false);
                        return;
                    }
                    return;
                case 24:
                    if (label == labelYes) {
                        resetGame();
                        saveProfile(-1);
                        if (isOnlineEnabled() && !skipRegistration) {
                            nickname = getStoredNickname(false);
                            replaceState(7);
                            return;
                        }
                        if (hasProfile()) {
                            replaceState(13);
                            return;
                        }
                        openMenu(25);
                        return;
                    }
                    if (label == labelNo) {
                        openMenu(6);
                        return;
                    }
                    return;
                case 25:
                    {
                        if (label == labelSelect) {
                            // An empty name input is ignored; otherwise it becomes the nickname,
                            // is saved, and editing continues in state 7.
                            if (nameInput.length > 0) {
                                nickname = nameInput;
                                saveProfile(-1);
                                editingNickname = true;
                                replaceState(7);
                                return;
                            }
                            return;
                        }
                        if (label != labelEdit) {
                            if (label == labelBack) {
                                openMenu(6);
                                return;
                            }
                            return;
                        }
                        editNickname();
                        return;
                    }
                case 29:
                    if (label != labelDone) {
                        int next;
                        // Leaving menu 29 returns to menu 25 only while a nickname is being
                        // edited, and that flag is cleared on the way out.
                        if (editingNickname) {
                            editingNickname = false;
                            next = 25;
                        } else {
                            next = 6;
                        }
                        openMenu(next);
                        break;
                    }
                    onMenuSelect(menu, id);
                    break;
                default:
                    break;
            }
            // Offline-menu cases that break instead of return continue into this online switch.
            if (isOnlineEnabled()) {
                switch (id) {
                    case 36:
                        handleOnlineAction(id);
                        return;
                    case 37:
                        skipRegistration = false;
                        openMenu(3);
                        return;
                    case 38:
                        if (label == labelSelect) {
                            int next;
                            if (menu.getSelectedIndex() == 0) {
                                next = 39;
                            } else {
                                next = 3;
                                skipRegistration = true;
                            }
                            openMenu(next);
                            return;
                        }
                        break;
                    case 39:
                    case 40:
                        if (label == labelDone) {
                            String password;
                            // The password is sent only in input mode 2; otherwise registration
                            // passes null.
                            if (inputMode == 2) {
                                password = new String(passwordInput);
                            } else {
                                password = null;
                            }
                            onlineService.register(new String(nameInput), password, listener);
                            awaitResponse(id);
                            return;
                        }
                        if (label == labelEdit) {
                            if (id != 40) {
                                editNickname();
                                return;
                            }
                            editPassword();
                            return;
                        }
                        if (label == labelBack) {
                            openMenu(38);
                            return;
                        }
                        break;
                    case 44:
                        if (label == labelSelect) {
                            // Same count rule as the menu path: 10 minus the selected row.
                            int count = 10 - menu.getSelectedIndex();
                            showWaitScreen();
                            onlineService.requestList(count, null, listener);
                            awaitResponse(44);
                            return;
                        }
                        openMenu(49);
                        return;
                    case 57:
                        {
                            if (label != labelYes) {
                                replaceState(11);
                                return;
                            }
                            awaitResponse(57);
                            int score = this.lastScore;
                            int level = this.currentLevel;
                            // If an earlier score is still pending, that one is sent first and the
                            // current score is parked in deferredScore. Levels above 19 go to the
                            // "ADVANCED" category, the rest to "".
                            if (pendingScore == -1) {
                                setPendingScore(score, level);
                                if (level > 19) {
                                    onlineService.submitScore(score, "ADVANCED", null, listener);
                                    return;
                                }
                                onlineService.submitScore(score, "", null, listener);
                                return;
                            }
                            deferredScore = score;
                            if (pendingLevel > 19) {
                                onlineService.submitScore(pendingScore, "ADVANCED", null, listener);
                                return;
                            }
                            onlineService.submitScore(pendingScore, "", null, listener);
                            return;
                        }
                    default:
                        break;
                }
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // '#' starts a cheat code; digits and '*' extend it until it matches a registered code
        if (keyCode == 35) {
            cheatInput = new StringBuffer();
        }
        if (cheatInput != null) {
            // By Java precedence this reads (length < maxCheatLength && digit) || '*' || '#', so
            // digits extend the buffer only while it is shorter than the longest registered code,
            // but '*' and '#' are always appended. Any other key drops the partial code.
            if (cheatInput.length() < maxCheatLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                cheatInput.append((char) keyCode);
                // Vector.indexOf compares with equals, so a match needs the exact whole string;
                // the buffer is dropped on a match and activeCheat keeps the code's registration
                // index.
                int index = cheatCodes.indexOf(cheatInput.toString());
                if (index != -1) {
                    cheatInput = null;
                    activeCheat = index;
                }
            } else {
                cheatInput = null;
            }
        }
        System.currentTimeMillis();
        handleKey(keyCode, 1);
    }

    public final void handleMenuAction(int id) {
        switch (id) {
            case 3:
                dialogMenu = null;
                openMenu(5);
                return;
            case 4:
            case 22:
                break;
            case 5:
                pendingMenu = null;
                if (!hasProfile()) {
                    // Without a profile, the gate is placed at its full height above the ground
                    // before the sound plays and the level begins; with a profile, the game goes
                    // straight to state 13.
                    gateTop = groundY - gateHeight;
                    playSound(0, 0);
                    openMenu(6);
                    beginLevel();
                    return;
                }
                replaceState(13);
                return;
            default:
                if (isOnlineEnabled()) {
                    handleOnlineAction(id);
                }
                break;
        }
    }

    public final void stepCountdown(boolean finish) {
        if (stepsLeft > 0) {
            // The arrow state is reset only on the first step, when stepsLeft still equals
            // pointCount - 1.
            if (hasTouchButtons() && stepsLeft == levelSprite.path.pointCount - 1) {
                setArrowState(0);
            }
            // The clamp keeps stepsLeft at zero or above. Once it reaches 0, a call with finish
            // set moves to phase 3 instead of stepping the camera.
            stepsLeft = Math.max(stepsLeft - 1, 0);
            CameraStep step = camera.move(levelSprite.path.id, 0, 1);
            camera.offset = step.offset;
        } else if (finish) {
            setPhase(3);
            return;
        }
    }

    // bit 0 of optionFlags holds the sound setting
    public final void setSoundEnabled(boolean enabled) {
        int flags;
        if (!enabled) {
            flags = optionFlags & ~1;
        } else {
            flags = optionFlags | 1;
            optionFlags = flags;
        }
        optionFlags = flags;
        // The test is constant, so every call stops all sounds, whether sound is being turned on
        // or off. A confirmation sound must therefore be played after this call, as the menu
        // handlers do.
        if ((1 & 1) > 0) {
            stopAllSounds();
        }
    }

    public final void stopAllSounds() {
        if (audioPlayers != null) {
            for (int index = 0; index < audioPlayers.length; index++) {
                // Clearing resumePending here means a later resume will not restart anything
                // stopped by this call.
                resumePending[index] = false;
                if (playerSoundIds[index] != -1) {
                    haltSound(playerSoundIds[index], true);
                }
            }
        }
    }

    private final void pauseSounds(boolean pause) {
        // On resume, only sounds flagged in resumePending are replayed, with their stored loop
        // counts. The flag is then cleared so each restarts once.
        if (!pause) {
            if (audioPlayers != null) {
                for (int index = 0; index < audioPlayers.length; index++) {
                    if (resumePending[index]) {
                        playSound(playerSoundIds[index], soundLoops[index]);
                        resumePending[index] = false;
                    }
                }
            }
        } else if (audioPlayers != null) {
            for (int index = 0; index < audioPlayers.length; index++) {
                if (playerSoundIds[index] != -1) {
                    // Pausing halts with false, unlike stopAllSounds, and leaves resumePending
                    // alone so the resume branch can restart them.
                    haltSound(playerSoundIds[index], false);
                }
            }
        }
    }

    public final void markResourcesStale() {
        // 23 matches the array sizes in initResources. Only entries already nonzero get bit 1 set;
        // their other bits are kept and zero entries stay zero.
        for (int index = 0; index < 23; index++) {
            if (resourceFlags[index] != 0) {
                resourceFlags[index] |= 2;
            }
        }
    }

    public final void queueEvent(int type, int value) {
        // The value is widened to long and posted under event type 8.
        postEvent(8, type, (long) value);
    }

    // each animation slot holds 7 shorts
    public final void setAnimRange(int from, int to) {
        // Slot layout: offset 1 = from, 2 = to - from, 4 = to. For example, from 10 to 30 stores
        // 10, 20, 30. Values are cast to short, so anything outside 16 bits is truncated.
        int base = animSlot * 7;
        animData[base + 1] = (short) from;
        animData[base + 2] = (short) (to - from);
        animData[base + 4] = (short) to;
    }

    public final void resetGame() {
        selectedColumn = -1;
        selectedRow = -1;
        setMode(0, true);
        continued = false;
        stageIndex = 0;
        // The banner may not exist yet; stageFrame is only reset when it does.
        if (stageBanner != null) {
            stageFrame = stageLogo.tileCount - 1 + stageIndex;
            stageBanner.play((String) null);
        }
        progress.reset();
        gameWon = false;
        // Group 1 of items 0 to 12 is cleared for a new game.
        for (int item = 0; item < 13; item++) {
            setItemState(item, 1, false);
        }
        bonusActive = false;
        comboCount = 0;
    }

    public final BitmapFont getFont() {
        return font;
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13, boolean flag14,
            boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
    }

    public final void drawMenu(Graphics graphics, BitmapFont menu, int x, int y, int w, int h, int centerX, int centerY) {
        menu.drawRegion(graphics, x, y, w, h, centerX, centerY);
    }

    private final void drawHeader(Graphics graphics, BitmapFont menu) {
        graphics.setColor(16777215);
        // Bottom-aligned: the header's first page ends at canvasHeight. For example, 320 - 14 * 2
        // lines = 292. 16777215 is 0xFFFFFF, white.
        int y = canvasHeight - lineHeight * menu.getPages()[0].length - 0;
        int left = getHeaderX();
        int right = left + getHeaderWidth();
        drawText(graphics, menu.getPages()[0], left, right, font, screenWidth >> 1, y, 3, 17);
    }

    public final void setButtonPosition(int button, int x, int y) {
        buttonPositions[button][0] = x;
        buttonPositions[button][1] = y;
    }

    public final void setAnchor(int anchor, int x, int y) {
        anchorPoints[anchor][0] = x;
        anchorPoints[anchor][1] = y;
    }

    public final void setItemState(int item, int group, boolean state) {
        itemStates[group][item] = state;
    }

    public final void onScoreResult(int code, int rank, String message) {
        // Any result, including failure, clears the pending score and level to -1.
        setPendingScore(-1, -1);
    }

    public static void loadTexts(int language) {
        BitmapFont.loadTexts(language, "/text_.utf8");
    }

    public final boolean isSwitchOn(int index) {
        return switches[index];
    }

    public final int getTick(int index) {
        return tickCounters[index];
    }

    public final int getStat(int index) {
        return stats[index];
    }

    public final int rowY(int row) {
        // For example, lineHeight 12 and row 2 give 21.
        return row * lineHeight - 3;
    }

    public final boolean getItemState(int item, int group) {
        return itemStates[group][item];
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        super(false);
        setFullScreenMode(true);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false);
    }

    public Game(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6, boolean flag7,
            boolean flag8) {
        this(false, false, false, false, false, false, false, false, false);
    }

    private int computeTimeScore() {
        // For example, stat 6 equal to 3 scores 3000.
        return getStat(6) * 1000;
    }

    private int computeItemScore() {
        // For example, stat 5 equal to 4 scores 3000.
        return getStat(5) * 750;
    }

    private int getState() {
        return stateStack[stateTop];
    }

    public final void replaceState(int state) {
        // replaceState overwrites the top entry in place; onStateChanged always receives the
        // previous and new top state.
        int previous = stateStack[stateTop];
        stateStack[stateTop] = state;
        onStateChanged(previous, state);
    }

    public final void pushState(int state) {
        int previous = stateStack[stateTop];
        // No bound check: stateTop must be below stateStack.length - 1 before a push, or an
        // ArrayIndexOutOfBoundsException is thrown.
        stateTop++;
        stateStack[stateTop] = state;
        onStateChanged(previous, state);
    }

    public final void addCheatCode(String code) {
        cheatCodes.addElement(code);
        // maxCheatLength follows the longest code added so far; keyPressed stops taking digits
        // once the buffer reaches that length.
        maxCheatLength = Math.max(code.length(), maxCheatLength);
    }

    public final void showMessage(int index) {
        BitmapFont messageFont = this.messageFont;
        // The index is capped at 7, so only texts 124 to 131 can be shown.
        messageLines = wrapLines(messageFont, BitmapFont.getText(124 + Math.min(index, 7)), frameSprite.size, (char[][]) null);
        // Centre offset: half the block height, where each line has 2px spacing and the last gap
        // is dropped. For example, lineHeight 10 and 3 lines give (36 - 2) >> 1 = 17 above
        // messageBaseY.
        messageY = ((messageFont.getLineHeight() + 2) * messageLines.length - 2 >> 1) + messageBaseY;
        LevelActor.trigger(7);
    }

    public final void resetTick(int index) {
        tickCounters[index] = 0;
    }

    public final void setSwitch(int index, boolean on) {
        switches[index] = on;
    }

    public Game(boolean flag1, boolean flag2) {
        this(false, false, false);
    }

    public Game(boolean flag1) {
        this(false, false);
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, 2);
    }

    public final void stopSound(int sound) {
        haltSound(sound, true);
    }

    public final void onActivationRequired(int code) {
        openMenu(52);
    }

    public final void onFeedbackRequested(int code, int value) {
        openMenu(45);
    }

    public final void maxStat(int index, int value) {
        stats[index] = Math.max(stats[index], value);
    }

    public final void addStat(int index, int amount) {
        stats[index] += amount;
    }

    public final void incrementTick(int index) {
        tickCounters[index]++;
    }

    public final void showButton(int button) {
        // A shown button is also marked changed, and its timer restarts from 0.
        shownButtons |= 1 << button;
        changedButtons |= 1 << button;
        buttonTimers[button] = 0;
    }

    public final void clearActive(int bit) {
        activeMask &= ~(1 << bit);
    }

    public final void popAnimSlot() {
        // Clamped so popping an empty slot stack leaves animSlot at 0 rather than negative.
        animSlot = Math.max(animSlot - 1, 0);
    }

    public final void initResources() {
        resourceFlags = new byte[23];
        pendingFlags = new byte[23];
        lock = new Object();
    }

    public final void clearListMenu() {
        menuItems = null;
        menuId = 0;
        listMenu.setScrollY(0);
        listMenu.setScrollX(0);
        listMenu.setFooter((char[][]) null);
        listMenu.setLines((char[][]) null);
        listMenu.setLeftSoftkey(null, -3);
        listMenu.setRightSoftkey(null, -3);
        listMenu.select(-1);
        listMenu.setHighlight(-1);
        listMenu.layout();
    }

    public final int getContentWidth() {
        // A margin is taken from both sides. For example, 240 - 2 * 8 = 224.
        return screenWidth - (margin << 1);
    }

    public final int getFrameOffset() {
        return frameSprite.posX - frameSprite.offsetX;
    }

    private void updateButtons() {
        if (levelSprite.path.isFinished()) {
            LevelActor.trigger(3);
            setArrowState(1);
        }
        if (hasTouchButtons()) {
            // Both masks are reset before laying out, so only buttons 0 and 1 end up shown here;
            // buttons 2 and 3 are positioned but left hidden.
            shownButtons = 0;
            changedButtons = 0;
            int left = frameSprite.posX;
            int right = left + frameSprite.size;
            int bottom = hud.getTop() - 5 - buttonSprite.getHeightOf(16);
            setButtonPosition(0, left, bottom - buttonSprite.tileYs[0]);
            setButtonPosition(1, right - buttonSprite.getWidthOf(17) - buttonSprite.tileXs[6], bottom - buttonSprite.tileYs[0]);
            // Precedence gives bottom - ((bottom - tileCount) >> 2). For example, bottom 280 and
            // tileCount 40 give 280 - 60 = 220. Buttons 2 and 3 are vertically centred on that
            // line.
            int middle = bottom - (bottom - frameSprite.tileCount >> 2);
            setButtonPosition(2, right - buttonSprite.getWidthOf(18) - buttonSprite.tileXs[7], middle - (buttonSprite.getHeightOf(18) >> 1) - buttonSprite.tileYs[7]);
            setButtonPosition(3, left - buttonSprite.tileXs[8], middle - (buttonSprite.getHeightOf(19) >> 1) - buttonSprite.tileYs[8]);
            showButton(0);
            showButton(1);
        }
        // The phase moves to 2 whether or not touch buttons exist.
        setPhase(2);
    }

    public static char[][] wrapLines(BitmapFont font, char[] chars, int width, char[][] result) {
        return BitmapFont.wrapText(font, BitmapFont.fillTemplate(chars, result), width);
    }

    public final void drawBackground(Graphics graphics) {
        // The band below the horizon is drawn before the sky above it.
        drawBand(graphics, skySprite, 1, 0, horizonY, screenWidth, skySprite.getHeightOf(1));
        drawBand(graphics, skySprite, 0, 0, 0, screenWidth, horizonY);
        if (owner.levelSprite.getValue(0) > 1) {
            LevelActor logo;
            int frame;
            // When the banner has finished, the current stage frame is drawn; otherwise the
            // previous frame is drawn, but only from stage index 2 onwards.
            if (0 == 0 && stageBanner.isAtEnd()) {
                logo = this.stageLogo;
                frame = this.stageFrame;
                logo.drawTileAt(graphics, frame, stageLogoX - this.stageLogo.tileXs[0], horizonY, false);
            } else if (stageIndex > 1) {
                logo = this.stageLogo;
                frame = this.stageFrame - 1;
                logo.drawTileAt(graphics, frame, stageLogoX - this.stageLogo.tileXs[0], horizonY, false);
            }
            if (0 == 0) {
                stageBanner.drawCurrent(graphics, stageLogoX - this.stageLogo.tileXs[0], horizonY);
            }
        }
        wallSprite.drawTileAt(graphics, 0, 0, horizonY, false);
        wallSprite.drawTileAt(graphics, 1, wallRightX, horizonY, false);
        drawBand(graphics, groundSprite, 2, 0, groundY, screenWidth, groundSprite.getHeightOf(2));
        groundSprite.drawTileAt(graphics, 0, groundLeftX, groundY, false);
        groundSprite.drawTileAt(graphics, 1, groundRightX, groundY, false);
        // The clip confines the gate to the strip from gateTop down to groundY, so it never draws
        // over the ground. The full-canvas clip is restored at the end.
        graphics.setClip(0, gateTop, screenWidth, groundY - gateTop);
        gateSprite.drawTileAt(graphics, gateSprite.tileCount, gateX, gateTop, false);
        // Shutters are drawn only while the gate sits exactly at its open height.
        if (0 == 0 && gateTop == gateOpenTop) {
            shutterSprite.drawTileAt(graphics, 2, shutterLeftX - shutterSprite.tileXs[2], shutterY - shutterSprite.tileYs[2], false);
            shutterSprite.drawTileAt(graphics, 3, shutterRightX - shutterSprite.tileXs[3], shutterY - shutterSprite.tileYs[3], false);
        }
        graphics.setClip(0, 0, screenWidth, canvasHeight);
    }
}
