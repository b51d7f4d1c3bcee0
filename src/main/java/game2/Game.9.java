package game2;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Main game canvas: it runs its own loop, receives game and media player events, and builds every
 * menu and result form through buildScreen.
 */
public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener {
    public static final int[] ROW_SPAN_A = {14, 5};
    public static final int[] ROW_SPAN_B = {17, 4};
    public static final int[] buttonCodesC = {18, 6};
    public static final int[] COL_SPAN_A = {15, 2};
    public static final int[] COL_SPAN_B = {16, 8};
    public static int[] spanRows;
    public static int[] spanCols;
    /**
     * Scroll entries of seven shorts each, addressed as scrollDepth times 7. buildScreen pushes an
     * entry whenever it switches to a form that scrolls.
     */
    private short[] scrollStack;
    private int tick;
    private boolean hasSavedGame;
    /**
     * Capped at 4 in buildScreen, so entries start at offsets 7 to 28 and scrollStack needs at
     * least 35 slots.
     */
    private int scrollDepth;
    public BitmapFont font;
    public char[] labelOk;
    public Profile records;
    public Profile backupRecords;
    public int layoutX;
    public int layoutY;
    public int layoutLeft;
    public int top;
    public int layoutWidth;
    public int screenHeight;
    public int layoutBottom;
    public int layoutRight;
    public int layoutTop;
    public int headerHeight;
    public char[] labelBack;
    public char[] labelSelect;
    public char[] labelYes;
    public char[] labelNo;
    public char[] labelExit;
    public char[] labelContinue;
    public char[] labelClear;
    public char[] labelMenu;
    public char[] labelCancel;
    public char[] labelStop;
    public char[] labelSkip;
    public char[] labelPause;
    public char[][] textLines;
    public Profile onlineRecord;
    public Profile levelRecord;
    public Campaign campaign;
    public boolean bonusDisabled;
    public boolean showExtraEntry;
    public int contentTop;
    public int contentHeight;
    public char[][] footerLines;
    public int selectedPack;
    public char[] playParams_nick;
    public char[] playParams_pass;
    public boolean cursorOn;
    public char[] confirmLabel;
    public int textWidth;
    public boolean onlineHidden;
    public char[] serverMessage;
    public int serverStatus;
    public Profile highScores;
    public String[] nameList;
    public int resultType;
    public int connectionMode;
    public BitmapFont currentScreen;
    public int lineHeight;
    public int maxPasswordLength;

    /**
     * Returns the form for screen, either newly built or the current form kept as it is. When
     * prevScreen equals screen the call is a refresh, and several cases then only swap the left
     * command on the current form. After a form is chosen, the content area is recomputed and, if
     * the form id changed, the overlay and scroll state are updated.
     */
    public final BitmapFont buildScreen(int screen, int prevScreen) {
        int screenId = screenKind();
        BitmapFont current = this.currentScreen;
        BitmapFont result = null;
        // The current screen kind chooses which group of forms applies. The thirteen listed kinds
        // share the main table below, while kinds 9, 11/12 and 16 each have their own smaller set.
        if (screenId != 6 && screenId != 13 && screenId != 18 && screenId != 1 && screenId != 15 && screenId != 14
                && screenId != 2 && screenId != 3 && screenId != 4
                && screenId != 5 && screenId != 7 && screenId != 8 && screenId != 17) {
            if (screenId != 9) {
                if (screenId != 11 && screenId != 12) {
                    if (screenId == 16) {
                        // Kind 16 always builds form 2, whatever screen was asked for.
                        createForm(2, 2, BitmapFont.getString(4), (char[]) null, -3, null, -3);
                        addItem(2, 0, BitmapFont.getString(1), (char[][]) null, -1);
                        result = takeResult();
                    }
                } else {
                    char[][] args = new char[3][];
                    // Levels are shown counting from one, so levelRecord.index 0 becomes "1". The
                    // same args array is reused by both result screens.
                    args[0] = new StringBuffer().append("").append(levelRecord.index + 1).toString().toCharArray();
                    switch (screen) {
                        case 27:
                            {
                                int titleId;
                                // Title 131244 is used only when resultType is 5, and that same
                                // title is the one condition that allows the extra bonus row
                                // below.
                                if (resultType != 5) {
                                    titleId = 131245;
                                } else {
                                    titleId = 131244;
                                }
                                createForm(screen, 1024, fillLines(this.font, BitmapFont.getString(titleId), getPlayWidth(), args)[0], this.labelOk, -2, labelContinue, -1);
                                int levelBonus = levelBonus();
                                int speedBonus = speedBonus();
                                int extraBonus = extraBonus();
                                char[][] noArgs = (char[][]) null;
                                int row = 0 + 1;
                                // Worked example: stat 7 = 5000 and stat 4 = 3000 give a
                                // difference of 2000. With bonuses of 200, 100 and 50 the total
                                // becomes 5350.
                                int difference = getStat(7) - getStat(4);
                                int total = getStat(7) + levelBonus + speedBonus + extraBonus;
                                // Row 0 always holds the total, which is the stat 7 value plus the
                                // three bonuses.
                                addItem(screen, 0, appendNumber(BitmapFont.getString(131251), total), noArgs, -1);
                                // The optional bonus row takes row 1 and pushes every later row
                                // down by one. With it, the rows are total 0, bonus 1, stat 2,
                                // level 3, speed 4, extra 5, difference 6. Without it, stat
                                // through difference sit at rows 1 to 5.
                                if (!bonusDisabled && titleId == 131244) {
                                    row++;
                                    addItem(screen, 1, appendNumber(BitmapFont.getString(131252), computeBonus(true)), noArgs, -1);
                                }
                                int nextRow = row + 1;
                                addItem(screen, row, appendNumber(BitmapFont.getString(131246), getStat(4)), noArgs, -1);
                                addItem(screen, nextRow, appendNumber(BitmapFont.getString(131247), levelBonus), noArgs, -1);
                                int lastRow = nextRow + 1;
                                addItem(screen, lastRow, appendNumber(BitmapFont.getString(131248), speedBonus), noArgs, -1);
                                lastRow++;
                                addItem(screen, lastRow, appendNumber(BitmapFont.getString(131249), extraBonus), noArgs, -1);
                                addItem(screen, lastRow + 1, appendNumber(BitmapFont.getString(131250), difference), noArgs, -1);
                                result = takeResult();
                                break;
                            }
                        case 28:
                            {
                                int row = 0;
                                createForm(screen, 1024, fillLines(this.font, BitmapFont.getString(134), getPlayWidth(), args)[0], this.labelOk, -2, labelContinue, -1);
                                // Row 0 holds the award heading only when there are awards.
                                // Otherwise the episode line can start at row 0 with no leading
                                // blank line.
                                if (hasAwards()) {
                                    row = 0 + 1;
                                    int lastAward = -1;
                                    char[][] noArgs = (char[][]) null;
                                    int award = 0;
                                    addItem(screen, 0, BitmapFont.getString(132), noArgs, -1);
                                    // The first pass finds the last award with flag 0 set. The
                                    // second pass can then skip the blank separator after that
                                    // entry.
                                    for (; award < 13; award++) {
                                        if (awardFlag(award, 0)) {
                                            lastAward = award;
                                        }
                                    }
                                    if (lastAward != -1) {
                                        // Thirteen awards are used. Names are string ids 80 to 92,
                                        // descriptions 93 to 105 and codes 106 to 118, each offset
                                        // by the award index.
                                        for (int index = 0; index < 13; index++) {
                                            if (awardFlag(index, 0)) {
                                                StringBuffer buffer = new StringBuffer();
                                                buffer.append(BitmapFont.getString(80 + index));
                                                buffer.append(" :");
                                                addItem(screen, row, buffer.toString().toCharArray(), noArgs, -1);
                                                // Each award takes two rows, one for its name and
                                                // one for its description, so row moves forward by
                                                // two per listed award.
                                                int textRow = row + 1;
                                                char[] code = BitmapFont.getString(106 + index);
                                                int number = index + 1;
                                                StringBuffer placeholder = new StringBuffer().append("TEXT_AWARD_")
                                                        .append(number)
                                                        .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                                                String padding;
                                                // Award numbers 1 to 9 get an extra "_" so their
                                                // placeholder has the same length as the two-digit
                                                // numbers 10 to 13. The length check below relies on
                                                // that.
                                                if (number >= 10) {
                                                    padding = "";
                                                } else {
                                                    padding = "_";
                                                }
                                                char[] placeholderChars = placeholder.append(padding).toString().toCharArray();
                                                char[][] formatArgs;
                                                long amount;
                                                // Only awards 1, 2 and 3 have a numeric argument,
                                                // 100, 1000 or 2500, formatted with ',' and '.'
                                                // separators. Every other description is wrapped
                                                // with no arguments.
                                                switch (index) {
                                                    case 1:
                                                        amount = 100;
                                                        formatArgs = new char[1][];
                                                        formatArgs[0] = formatNumber(amount, BitmapFont.getString(123), "", BitmapFont.digitGlyphs, BitmapFont.separatorGlyphs, ',', '.').toCharArray();
                                                        break;
                                                    case 2:
                                                        formatArgs = new char[1][];
                                                        amount = 1000;
                                                        formatArgs[0] = formatNumber(amount, BitmapFont.getString(123), "", BitmapFont.digitGlyphs, BitmapFont.separatorGlyphs, ',', '.').toCharArray();
                                                        break;
                                                    case 3:
                                                        formatArgs = new char[1][];
                                                        amount = 2500;
                                                        formatArgs[0] = formatNumber(amount, BitmapFont.getString(123), "", BitmapFont.digitGlyphs, BitmapFont.separatorGlyphs, ',', '.').toCharArray();
                                                        break;
                                                    default:
                                                        formatArgs = noArgs;
                                                        break;
                                                }
                                                int line = 0;
                                                StringBuffer description = new StringBuffer();
                                                char[][] lines = fillLines(this.font, BitmapFont.getString(93 + index), getPlayWidth(), formatArgs);
                                                // Every wrapped line ends with a newline here,
                                                // including the last one, unlike the single-award
                                                // screen.
                                                while (line < lines.length) {
                                                    description.append(lines[line]);
                                                    line++;
                                                    description.append("\n");
                                                }
                                                // The award code is shown only when it is no longer the build-time placeholder
                                                int codeDiffers = 0;
                                                if (awardFlag(index, 2)) {
                                                    if (code.length == placeholderChars.length) {
                                                        for (int pos = 0; pos < placeholderChars.length; pos++) {
                                                            if (code[pos] != placeholderChars[pos]) {
                                                                codeDiffers = 1;
                                                                break;
                                                            }
                                                        }
                                                    } else {
                                                        codeDiffers = 1;
                                                    }
                                                }
                                                if (codeDiffers != 0) {
                                                    description.append(code);
                                                    description.append("\n");
                                                }
                                                // A blank line separates awards, but none is added
                                                // after the last listed one.
                                                if (index < lastAward) {
                                                    description.append("\n");
                                                }
                                                // Worked example: with two listed awards the rows
                                                // are heading 0, then 1 and 2, then 3 and 4, so the
                                                // episode line lands at row 5.
                                                row = textRow + 1;
                                                addItem(screen, textRow, description.toString().toCharArray(), noArgs, -1);
                                            }
                                        }
                                    }
                                }
                                if (hasEpisodeProgress()) {
                                    int episode = levelRecord.state.episode;
                                    StringBuffer buffer = new StringBuffer().append("");
                                    String separator;
                                    // The episode line starts with a newline only when award rows
                                    // come before it.
                                    if (row > 0) {
                                        separator = "\n";
                                    } else {
                                        separator = "";
                                    }
                                    args[0] = buffer.append(separator).toString().toCharArray();
                                    args[1] = BitmapFont.getString(124 + episode);
                                    // The level inside the episode is shown counting from one.
                                    args[2] = new StringBuffer().append("").append(campaign.levelInEpisode(episode) + 1).toString().toCharArray();
                                    addItem(screen, row, BitmapFont.getString(133), args, -1);
                                }
                                result = takeResult();
                                break;
                            }
                        default:
                            result = current;
                            break;
                    }
                }
            } else {
                switch (screen) {
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        result = buildSubScreen(screen, prevScreen);
                        break;
                    case 53:
                        {
                            char[][] noArgs = (char[][]) null;
                            // Row indexes are fixed, 0 to 4, even when row 1 is left out, so each
                            // row keeps the same index whichever rows are shown.
                            createForm(53, 1, BitmapFont.getString(4), labelSelect, -2, labelBack, -1);
                            addItem(53, 0, BitmapFont.getString(3), noArgs, -1);
                            if (showExtraEntry) {
                                addItem(53, 1, BitmapFont.getString(76), noArgs, 54);
                            }
                            int soundTextId;
                            // The label depends on the current sound state: text 16 when
                            // isEnabled(1) holds, otherwise 17.
                            if (isEnabled(1)) {
                                soundTextId = 16;
                            } else {
                                soundTextId = 17;
                            }
                            addItem(53, 2, BitmapFont.getString(soundTextId), noArgs, -1);
                            addItem(53, 3, BitmapFont.getString(14), noArgs, 56);
                            addItem(53, 4, BitmapFont.getString(2), noArgs, 55);
                            result = takeResult();
                            // When this menu is rebuilt in place, for example after its label
                            // changes, the cursor stays on the same row instead of jumping back to
                            // the top.
                            if (prevScreen == 53) {
                                result.setSelectedIndex(current.getSelectedIndex());
                            }
                            break;
                        }
                    case 54:
                        createForm(54, 2, BitmapFont.getString(76), labelYes, -2, labelNo, 53);
                        addItem(54, 0, BitmapFont.getString(77), (char[][]) null, -1);
                        result = takeResult();
                        break;
                    case 55:
                        createForm(55, 2, BitmapFont.getString(2), labelYes, -2, labelNo, 53);
                        addItem(55, 0, BitmapFont.getString(74), (char[][]) null, -1);
                        result = takeResult();
                        break;
                    case 56:
                        // Screen 56 always reports 53 as its previous screen, so the sub screen
                        // leads back to this menu.
                        prevScreen = 53;
                        result = buildSubScreen(screen, prevScreen);
                        break;
                    default:
                        result = current;
                        break;
                }
            }
        } else {
            screens: switch (screen) {
                case 0:
                    // Without a language choice, screen 0 keeps the current form and builds
                    // nothing.
                    if (hasLanguageChoice()) {
                        createForm(0, 1, BitmapFont.getString(65685), labelSelect, -2, null, -3);
                        for (int language = 0; language < BitmapFont.languageCount(); language++) {
                            addItem(0, language, BitmapFont.getLanguageName(language), (char[][]) null, -1);
                        }
                        result = takeResult();
                        break;
                    }
                    result = current;
                    break;
                case 1:
                    {
                        createForm(1, 133121, BitmapFont.getString(65679), labelSelect, -2, null, -3);
                        addItem(1, 0, BitmapFont.getString(5), (char[][]) null, -1);
                        addItem(1, 1, BitmapFont.getString(6), (char[][]) null, -1);
                        result = takeResult();
                        result.setValue(optionValue());
                        int selected;
                        // Row 0 is text 5 and row 1 is text 6, so the preselected row follows
                        // isEnabled(1).
                        if (isEnabled(1)) {
                            selected = 0;
                        } else {
                            selected = 1;
                        }
                        result.setSelectedIndex(selected);
                        break;
                    }
                case 3:
                    createForm(3, 73760, null, null, -3, null, -3);
                    addItem(3, 0, BitmapFont.getString(1), (char[][]) null, -1);
                    result = takeResult();
                    // Screen 3 and screen 5 use the same 600 delay, but screen 3 times out after
                    // 2000 and screen 5 after 10000.
                    result.setDelay(600);
                    result.setTimeout(2000);
                    break;
                case 4:
                case 10:
                case 22:
                    result = current;
                    break;
                case 5:
                    createForm(5, 12352, null, null, -3, null, -3);
                    addItem(5, 0, BitmapFont.getString(1), (char[][]) null, -1);
                    result = takeResult();
                    result.setDelay(600);
                    result.setTimeout(10000);
                    break;
                case 6:
                    {
                        createForm(6, 1, BitmapFont.getString(65682), labelSelect, -2, labelExit, 21);
                        int hasFirstEntry;
                        if (0 <= 0) {
                            hasFirstEntry = 0;
                        } else {
                            hasFirstEntry = 1;
                        }
                        if (hasFirstEntry != 0) {
                            addItem(6, 0, BitmapFont.getString(65689), (char[][]) null, -1);
                        }
                        char[] text = BitmapFont.getString(65691);
                        char[][] noArgs = (char[][]) null;
                        int action;
                        if (hasFirstEntry == 0) {
                            action = -1;
                        } else {
                            action = 24;
                        }
                        addItem(6, 1, text, noArgs, action);
                        // The online entry is shown only when online play is enabled and not
                        // hidden. Its label is text 20 in connection mode 2 and text 40 otherwise.
                        if (isOnlineEnabled() && !onlineHidden) {
                            int onlineTextId;
                            if (connectionMode != 2) {
                                onlineTextId = 40;
                            } else {
                                onlineTextId = 20;
                            }
                            addItem(6, 49, BitmapFont.getString(onlineTextId), noArgs, 49);
                        }
                        addItem(8, 3, BitmapFont.getString(79), noArgs, 8);
                        addItem(6, 2, BitmapFont.getString(65688), noArgs, 7);
                        // The entry leading to form 12 appears only when hasSavedGame is set.
                        if (hasSavedGame) {
                            addItem(6, 4, BitmapFont.getString(65690), noArgs, 12);
                        }
                        // Entry 7, leading to 13, appears only when online play is disabled.
                        if (!isOnlineEnabled()) {
                            addItem(6, 7, BitmapFont.getString(51), noArgs, 13);
                        }
                        addItem(6, 6, BitmapFont.getString(14), noArgs, 15);
                        addItem(6, 8, BitmapFont.getString(15), noArgs, 21);
                        result = takeResult();
                        break;
                    }
                case 7:
                    {
                        createForm(7, 1, BitmapFont.getString(65688), labelSelect, -2, labelBack, 6);
                        // Row indexes stay fixed whether or not the language row is present.
                        if (hasLanguageChoice()) {
                            addItem(7, 0, BitmapFont.getString(65685), (char[][]) null, -1);
                        }
                        int soundTextId;
                        if (!isEnabled(1)) {
                            soundTextId = 17;
                        } else {
                            soundTextId = 16;
                        }
                        addItem(7, 1, BitmapFont.getString(soundTextId), (char[][]) null, -1);
                        // The row leading to confirmation form 11 appears only when there is
                        // progress to clear.
                        if (!isProgressEmpty()) {
                            addItem(7, 2, BitmapFont.getString(65696), (char[][]) null, 11);
                        }
                        result = takeResult();
                        if (prevScreen == 7) {
                            result.setSelectedIndex(current.getSelectedIndex());
                        }
                        break;
                    }
                case 8:
                    {
                        int textId = 80;
                        createForm(8, 1, BitmapFont.getString(79), labelSelect, -2, labelBack, 6);
                        int award = 0;
                        // One row per award, 0 to 12. textId only counts through the name ids 80
                        // to 92, and the names are read by award index.
                        while (textId <= 92) {
                            boolean unlocked = awardFlag(award, 1);
                            StringBuffer buffer = new StringBuffer();
                            int mark;
                            if (unlocked) {
                                mark = 0;
                            } else {
                                mark = 1;
                            }
                            // Check mark 0 is used for awards with flag 1 set and mark 1 for the
                            // others.
                            buffer.append(BitmapFont.checkMark(mark));
                            buffer.append(" ");
                            buffer.append(BitmapFont.getString(80 + award));
                            addItem(8, award, buffer.toString().toCharArray(), (char[][]) null, -1);
                            textId++;
                            award++;
                        }
                        result = takeResult();
                        break;
                    }
                case 9:
                    {
                        // Screen 8 adds one row per award in index order, so its selected row
                        // index is the award index.
                        int award = current.getSelectedIndex();
                        createForm(9, 1024, BitmapFont.getString(80 + award), null, -3, labelBack, 8);
                        char[] code = BitmapFont.getString(106 + award);
                        int number = award + 1;
                        StringBuffer buffer = new StringBuffer().append("TEXT_AWARD_").append(number)
                                .append("_LUXOR_4_CHEAT_Placeholder_for_PC_cheat_strings_to_be_replaced_by_the_weaver_one_hundred_and_twenty_eight_character");
                        String padding;
                        if (number >= 10) {
                            padding = "";
                        } else {
                            padding = "_";
                        }
                        // The award code is shown only when it is no longer the build-time placeholder
                        int codeDiffers = 0;
                        char[] placeholderChars = buffer.append(padding).toString().toCharArray();
                        if (awardFlag(award, 2)) {
                            if (code.length == placeholderChars.length) {
                                for (int pos = 0; pos < placeholderChars.length; pos++) {
                                    if (code[pos] != placeholderChars[pos]) {
                                        codeDiffers = 1;
                                        break;
                                    }
                                }
                            } else {
                                codeDiffers = 1;
                            }
                        }
                        char[][] formatArgs = (char[][]) null;
                        long amount;
                        switch (award) {
                            case 1:
                                amount = 100;
                                formatArgs = new char[1][];
                                formatArgs[0] = formatNumber(amount, BitmapFont.getString(123), "", BitmapFont.digitGlyphs, BitmapFont.separatorGlyphs, ',', '.').toCharArray();
                                break;
                            case 2:
                                amount = 1000;
                                formatArgs = new char[1][];
                                formatArgs[0] = formatNumber(amount, BitmapFont.getString(123), "", BitmapFont.digitGlyphs, BitmapFont.separatorGlyphs, ',', '.').toCharArray();
                                break;
                            case 3:
                                formatArgs = new char[1][];
                                amount = 2500;
                                formatArgs[0] = formatNumber(amount, BitmapFont.getString(123), "", BitmapFont.digitGlyphs, BitmapFont.separatorGlyphs, ',', '.').toCharArray();
                                break;
                            default:
                                break;
                        }
                        StringBuffer description = new StringBuffer();
                        char[][] lines = fillLines(this.font, BitmapFont.getString(93 + award), getPlayWidth(), formatArgs);
                        for (int line = 0; line < lines.length; line++) {
                            description.append(lines[line]);
                            // Lines are joined without a trailing newline. When the code is shown,
                            // it follows after one blank line.
                            if (line < lines.length - 1) {
                                description.append("\n");
                            }
                        }
                        if (codeDiffers != 0) {
                            description.append("\n\n");
                            description.append(code);
                        }
                        addItem(9, 0, description.toString().toCharArray(), (char[][]) null, -1);
                        result = takeResult();
                        break;
                    }
                case 11:
                    createForm(11, 2, BitmapFont.getString(65696), labelYes, -2, labelNo, 7);
                    addItem(11, 0, BitmapFont.getString(65697), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 12:
                    createForm(12, 2, BitmapFont.getString(65690), labelYes, -1, labelNo, 6);
                    addItem(12, 0, BitmapFont.getString(65680), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 13:
                    // When refreshed in place, only the left command changes: it is removed while
                    // isWorking holds and set to Stop otherwise.
                    if (prevScreen == screen) {
                        if (isWorking()) {
                            result = current;
                            current.setLeftCommand(null, -3);
                            break;
                        }
                        result = current;
                        current.setLeftCommand(labelStop, -2);
                        break;
                    }
                    result = createDialog(13, labelStop, -2, labelBack, 6);
                    break;
                case 14:
                    // When refreshed in place, the left command becomes OK while isWorking holds
                    // and Stop otherwise. The form itself is kept.
                    if (prevScreen == screen) {
                        if (isWorking()) {
                            current.setLeftCommand(this.labelOk, -2);
                            result = current;
                            break;
                        }
                        current.setLeftCommand(labelStop, -2);
                        result = current;
                        break;
                    }
                    result = createDialog(14, labelStop, -2, null, -3);
                    break;
                case 15:
                    result = buildSubScreen(screen, 6);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    result = buildSubScreen(screen, prevScreen);
                    break;
                case 20:
                    {
                        char[][] args = new char[3][];
                        // getAppProperty returns null for an attribute the descriptor does not
                        // define, so fixed fallbacks keep the about text formattable.
                        String appName = App.getInstance().getAppProperty("MIDlet-Name");
                        if (appName == null) {
                            appName = "??";
                        }
                        args[0] = appName.toCharArray();
                        String appVersion = App.getInstance().getAppProperty("MIDlet-Version");
                        if (appVersion == null) {
                            appVersion = "?.?.?";
                        }
                        args[1] = appVersion.toCharArray();
                        String appVendor = App.getInstance().getAppProperty("MIDlet-Vendor");
                        if (appVendor == null) {
                            appVendor = "??";
                        }
                        args[2] = appVendor.toCharArray();
                        result = createInfoForm(20, 256, 65687, 65686, args, prevScreen);
                        break;
                    }
                case 21:
                    createForm(21, 2, BitmapFont.getString(15), labelYes, -1, labelNo, 6);
                    addItem(21, 0, BitmapFont.getString(65684), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 23:
                    createForm(23, 1, BitmapFont.getString(65685), labelSelect, -2, labelBack, 7);
                    for (int language = 0; language < BitmapFont.languageCount(); language++) {
                        addItem(23, language, BitmapFont.getLanguageName(language), (char[][]) null, -1);
                    }
                    result = takeResult();
                    break;
                case 24:
                    createForm(24, 2, BitmapFont.getString(65691), labelYes, -1, labelNo, 6);
                    addItem(24, 0, BitmapFont.getString(65695), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 25:
                    {
                        char[] shownNick = this.playParams_nick;
                        if (isCursorVisible()) {
                            // The cursor is appended to a copy, so playParams_nick itself never
                            // holds it. It alternates between '*' when cursorOn is set and a space
                            // when it is not, and the copy is one char longer than the nick.
                            char[] withCursor = new char[shownNick.length + 1];
                            System.arraycopy(shownNick, 0, withCursor, 0, shownNick.length);
                            int length = shownNick.length;
                            int cursor;
                            if (cursorOn) {
                                cursor = 42;
                            } else {
                                cursor = 32;
                            }
                            shownNick = withCursor;
                            withCursor[length] = (char) cursor;
                        }
                        char[] title = BitmapFont.getString(65691);
                        char[] leftLabel;
                        // With an empty nick there is no left command and the right command is
                        // Back. Once text exists, Select and Clear are offered.
                        if (this.playParams_nick.length != 0) {
                            leftLabel = labelSelect;
                        } else {
                            leftLabel = null;
                        }
                        int leftAction;
                        if (this.playParams_nick.length == 0) {
                            leftAction = -3;
                        } else {
                            leftAction = -1;
                        }
                        char[] rightLabel;
                        if (this.playParams_nick.length == 0) {
                            rightLabel = labelBack;
                        } else {
                            rightLabel = labelClear;
                        }
                        createForm(25, 4, title, leftLabel, leftAction, rightLabel, -1);
                        addItem(25, 0, BitmapFont.getString(65681), (char[][]) null, -3);
                        addItem(25, 1, shownNick, (char[][]) null, -3);
                        result = takeResult();
                        // Row 1 is the text row, so input goes to the nick rather than the label
                        // on row 0.
                        result.setSelectedIndex(1);
                        break;
                    }
                case 26:
                    createForm(26, 2, BitmapFont.getString(65698), this.labelOk, -2, null, -3);
                    addItem(26, 0, BitmapFont.getString(65683), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 29:
                    // Thirty day rows, labelled 1 to 30, are built only on first entry. A refresh
                    // keeps the list and its selection.
                    if (prevScreen != 29) {
                        createForm(29, 1, BitmapFont.getString(65701), null, -3, labelBack, -1);
                        char[][] dayArgs = new char[1][];
                        for (int day = 0; day < 30; day++) {
                            dayArgs[0] = new StringBuffer().append("").append(day + 1).toString().toCharArray();
                            addItem(29, day, fillLines(this.font, BitmapFont.getString(139), getPlayWidth(), dayArgs)[0], (char[][]) null, -1);
                        }
                        result = takeResult();
                        result.setSelectedIndex(0);
                        if (0 <= 0) {
                            result.setLeftCommand(this.labelOk, -1);
                        }
                        break;
                    }
                    // On refresh, confirmLabel is OK only while the first row, or no row, is
                    // selected. Any later day clears it.
                    if (current.getSelectedIndex() <= 0) {
                        confirmLabel = this.labelOk;
                        result = current;
                        break;
                    }
                    confirmLabel = null;
                    result = current;
                    break;
                case 30:
                    createForm(30, 2, BitmapFont.getString(65703), this.labelOk, -2, labelBack, 6);
                    addItem(30, 0, BitmapFont.getString(65704), (char[][]) null, -1);
                    result = takeResult();
                    break;
                case 31:
                    {
                        createForm(31, 2, BitmapFont.getString(134), this.labelOk, 6, null, -3);
                        // The third argument is the text "3" here, whereas the result screen
                        // passes the level number within the episode.
                        char[][] args = {"".toCharArray(), BitmapFont.getString(124 + campaign.episode), "3".toCharArray()};
                        addItem(31, 0, BitmapFont.getString(133), args, 6);
                        result = takeResult();
                        break;
                    }
                case 32:
                    createForm(32, 2, BitmapFont.getString(134), this.labelOk, 6, null, -3);
                    addItem(32, 0, BitmapFont.getString(65699), (char[][]) null, 6);
                    result = takeResult();
                    break;
                case 33:
                    createForm(33, 2, BitmapFont.getString(134), this.labelOk, 6, null, -3);
                    addItem(33, 0, BitmapFont.getString(65700), (char[][]) null, 6);
                    result = takeResult();
                    break;
                case 34:
                    createForm(34, 512, BitmapFont.getString(138), null, -3, null, -3);
                    result = takeResult();
                    break;
                case 35:
                    createForm(35, 512, BitmapFont.getString(138), null, -3, null, -3);
                    result = takeResult();
                    break;
                default:
                    // Screens from 36 upward exist only with online play enabled. Otherwise the
                    // current form is returned unchanged.
                    if (isOnlineEnabled()) {
                        result = this.currentScreen;
                        int action;
                        int row;
                        char[][] args;
                        char[] text;
                        int formId;
                        int textId;
                        // Cases that end with a plain break have called createForm and addItem and
                        // reach takeResult after this switch. Cases that break out of screens have
                        // already set result, either to the taken form or to currentScreen with
                        // only its command changed.
                        switch (screen) {
                            case 36:
                                createForm(36, 2, BitmapFont.getString(119), null, -3, labelCancel, -1);
                                addItem(36, 0, BitmapFont.getString(46), (char[][]) null, -3);
                                result = takeResult();
                                // The waiting form times out after 60000.
                                result.setTimeout(60000);
                                break screens;
                            case 37:
                                row = 0;
                                formId = 37;
                                createForm(37, 2, BitmapFont.getString(56), labelMenu, -2, null, -3);
                                text = buildStatusText(true);
                                args = (char[][]) null;
                                action = -1;
                                addItem(formId, row, text, args, action);
                                break;
                            case 38:
                                {
                                    createForm(38, 1, BitmapFont.getString(55), labelSelect, -1, null, -3);
                                    int messageId;
                                    if (connectionMode == 2) {
                                        messageId = 22;
                                    } else {
                                        messageId = 41;
                                    }
                                    row = 1;
                                    textId = 57;
                                    formId = 38;
                                    addItem(38, 0, BitmapFont.getString(messageId), (char[][]) null, -1);
                                    text = BitmapFont.getString(textId);
                                    args = (char[][]) null;
                                    action = -1;
                                    addItem(formId, row, text, args, action);
                                    break;
                                }
                            case 39:
                            case 40:
                                {
                                    char[] nick = this.playParams_nick;
                                    char[] pass = this.playParams_pass;
                                    int hasText;
                                    char[] shownNick;
                                    // Screen 40 edits the password and screen 39 the nick. Both
                                    // screens show both fields, but the cursor is drawn only on
                                    // the field being edited.
                                    if (screen != 39) {
                                        int belowLimit;
                                        // No cursor is drawn once the password reaches
                                        // maxPasswordLength, so the shown field never grows past
                                        // the limit plus one.
                                        if (this.playParams_pass.length >= maxPasswordLength) {
                                            belowLimit = 0;
                                        } else {
                                            belowLimit = 1;
                                        }
                                        if (belowLimit != 0) {
                                            char[] withCursor = new char[pass.length + 1];
                                            System.arraycopy(pass, 0, withCursor, 0, pass.length);
                                            int length = pass.length;
                                            int cursor;
                                            if (cursorOn) {
                                                cursor = 42;
                                            } else {
                                                cursor = 32;
                                            }
                                            pass = withCursor;
                                            withCursor[length] = (char) cursor;
                                        }
                                        if (this.playParams_pass.length != 0) {
                                            hasText = 1;
                                            shownNick = nick;
                                        } else {
                                            shownNick = nick;
                                            hasText = 0;
                                        }
                                    } else {
                                        if (isCursorVisible()) {
                                            shownNick = new char[nick.length + 1];
                                            System.arraycopy(nick, 0, shownNick, 0, nick.length);
                                            int length = nick.length;
                                            int cursor;
                                            if (cursorOn) {
                                                cursor = 42;
                                            } else {
                                                cursor = 32;
                                            }
                                            shownNick[length] = (char) cursor;
                                        } else {
                                            shownNick = nick;
                                        }
                                        if (this.playParams_nick.length == 0) {
                                            hasText = 0;
                                        } else {
                                            hasText = 1;
                                        }
                                    }
                                    int canSubmit;
                                    // OK needs a nick and, in connection mode 2, also a password.
                                    // Worked example: nick "ab" with an empty password allows
                                    // submit in mode 1 but not in mode 2.
                                    if (this.playParams_nick.length > 0 && (connectionMode != 2 || this.playParams_pass.length > 0)) {
                                        canSubmit = 1;
                                    } else {
                                        canSubmit = 0;
                                    }
                                    int style;
                                    if (screen == 39) {
                                        style = 4;
                                    } else {
                                        style = 8;
                                    }
                                    char[] title = BitmapFont.getString(47);
                                    char[] leftLabel;
                                    if (canSubmit == 0) {
                                        leftLabel = null;
                                    } else {
                                        leftLabel = this.labelOk;
                                    }
                                    int leftAction;
                                    if (hasText == 0) {
                                        leftAction = -3;
                                    } else {
                                        leftAction = -1;
                                    }
                                    char[] rightLabel;
                                    if (hasText != 0) {
                                        rightLabel = labelClear;
                                    } else {
                                        rightLabel = labelBack;
                                    }
                                    createForm(screen, style, title, leftLabel, leftAction, rightLabel, -1);
                                    char[][] noArgs = (char[][]) null;
                                    addItem(screen, 0, BitmapFont.getString(48), noArgs, -3);
                                    addItem(screen, 1, shownNick, noArgs, -3);
                                    // The password rows exist only in connection mode 2.
                                    if (connectionMode == 2) {
                                        addItem(screen, 2, BitmapFont.getString(49), noArgs, -3);
                                        addItem(screen, 3, pass, noArgs, -3);
                                    }
                                    result = takeResult();
                                    int selected;
                                    // The cursor row is 3, the password text, on screen 40, and 1,
                                    // the nick text, on screen 39.
                                    if (screen != 39) {
                                        selected = 3;
                                    } else {
                                        selected = 1;
                                    }
                                    result.setSelectedIndex(selected);
                                    break screens;
                                }
                            case 41:
                                {
                                    char[] message = this.serverMessage;
                                    int nextScreen = 39;
                                    // A status from -39 to 0 replaces the server text with a local
                                    // message, and OK then leads to screen 3. Any other status
                                    // shows serverMessage, and OK returns to nick entry on screen
                                    // 39. Worked example: -5 uses the local text, while -40 or 1
                                    // keeps the server text.
                                    if (serverStatus <= 0 && serverStatus > -40) {
                                        nextScreen = 3;
                                        int messageId;
                                        if (connectionMode == 2) {
                                            messageId = 19;
                                        } else {
                                            messageId = 42;
                                        }
                                        message = BitmapFont.getString(messageId);
                                    }
                                    // The message form is built only on first entry. Refreshes
                                    // change just the left command, which is Stop while the work
                                    // is not finished and OK once isWorking holds.
                                    if (prevScreen != screen) {
                                        createForm(41, 2, BitmapFont.getString(120), null, -3, null, -3);
                                        addItem(41, 0, message, (char[][]) null, -1);
                                        result = takeResult();
                                        break screens;
                                    }
                                    result = this.currentScreen;
                                    if (!isWorking()) {
                                        result.setLeftCommand(labelStop, -2);
                                        break screens;
                                    }
                                    result.setLeftCommand(this.labelOk, nextScreen);
                                    break screens;
                                }
                            case 42:
                                if (prevScreen != screen) {
                                    createForm(42, 2, BitmapFont.getString(120), null, -3, null, -3);
                                    if (connectionMode != 2) {
                                        textId = 43;
                                    } else {
                                        textId = 18;
                                    }
                                    formId = 42;
                                    row = 0;
                                    text = BitmapFont.getString(textId);
                                    args = (char[][]) null;
                                    action = -1;
                                    addItem(formId, row, text, args, action);
                                    break;
                                }
                                if (isWorking()) {
                                    result.setLeftCommand(this.labelOk, 3);
                                    break screens;
                                }
                                result.setLeftCommand(labelStop, -2);
                                break screens;
                            case 43:
                                if (prevScreen != screen) {
                                    row = 0;
                                    formId = 43;
                                    createForm(43, 2, BitmapFont.getString(121), null, -3, null, -3);
                                    text = this.serverMessage;
                                    args = (char[][]) null;
                                    action = -1;
                                    addItem(formId, row, text, args, action);
                                    break;
                                }
                                if (!isWorking()) {
                                    result.setLeftCommand(labelStop, -2);
                                    break screens;
                                }
                                result.setLeftCommand(this.labelOk, 3);
                                break screens;
                            case 44:
                                {
                                    createForm(44, 1, BitmapFont.getString(45), labelSelect, -2, labelBack, 49);
                                    int lastTextId;
                                    // Connection mode 1 lists only rows 5 to 8, texts 69 to 72,
                                    // and ends with text 73. Other modes list rows 0 to 8, texts
                                    // 30 to 38, and end with text 39. Row 9 is always the last
                                    // entry.
                                    if (connectionMode != 1) {
                                        char[][] noArgs = (char[][]) null;
                                        addItem(44, 0, BitmapFont.getString(30), noArgs, -1);
                                        addItem(44, 1, BitmapFont.getString(31), noArgs, -1);
                                        lastTextId = 39;
                                        addItem(44, 2, BitmapFont.getString(32), noArgs, -1);
                                        addItem(44, 3, BitmapFont.getString(33), noArgs, -1);
                                        addItem(44, 4, BitmapFont.getString(34), noArgs, -1);
                                        addItem(44, 5, BitmapFont.getString(35), noArgs, -1);
                                        addItem(44, 6, BitmapFont.getString(36), noArgs, -1);
                                        addItem(44, 7, BitmapFont.getString(37), noArgs, -1);
                                        addItem(44, 8, BitmapFont.getString(38), noArgs, -1);
                                    } else {
                                        lastTextId = 73;
                                        char[][] noArgs = (char[][]) null;
                                        addItem(44, 5, BitmapFont.getString(69), noArgs, -1);
                                        addItem(44, 6, BitmapFont.getString(70), noArgs, -1);
                                        addItem(44, 7, BitmapFont.getString(71), noArgs, -1);
                                        addItem(44, 8, BitmapFont.getString(72), noArgs, -1);
                                    }
                                    addItem(44, 9, BitmapFont.getString(lastTextId), (char[][]) null, -1);
                                    break;
                                }
                            case 45:
                                {
                                    args = new char[1][];
                                    int topic = this.selectedPack;
                                    int baseTextId;
                                    // Outside mode 2, selectedPack is a row index from 5 up, so 5
                                    // is subtracted to reach ids 69 and later. Worked example:
                                    // pack 6 gives 69 + 1 = 70, the text shown on row 6 of screen
                                    // 44.
                                    if (connectionMode == 2) {
                                        baseTextId = 30;
                                    } else {
                                        baseTextId = 69;
                                        topic -= 5;
                                    }
                                    action = 49;
                                    args[0] = BitmapFont.getString(baseTextId + topic);
                                    createForm(45, 2, BitmapFont.getString(45), labelMenu, -2, labelBack, 44);
                                    text = BitmapFont.getString(27);
                                    formId = 45;
                                    row = 0;
                                    addItem(formId, row, text, args, action);
                                    break;
                                }
                            case 46:
                                action = 49;
                                row = 0;
                                args = (char[][]) null;
                                createForm(46, 2, BitmapFont.getString(120), this.labelOk, -2, null, -3);
                                text = BitmapFont.getString(53);
                                formId = 46;
                                addItem(formId, row, text, args, action);
                                break;
                            case 47:
                                formId = 47;
                                createForm(47, 2, BitmapFont.getString(120), this.labelOk, -2, null, -3);
                                text = BitmapFont.getString(52);
                                action = 49;
                                row = 0;
                                args = (char[][]) null;
                                addItem(formId, row, text, args, action);
                                break;
                            case 48:
                                if (prevScreen != screen) {
                                    createForm(48, 16512, BitmapFont.getString(51), null, -3, labelBack, 49);
                                    // Ranked rows start at 1. Row 0 is used only for the
                                    // empty-table message.
                                    if (highScores.count != 0) {
                                        int count = highScores.count;
                                        for (int rank = 0; rank < count; rank++) {
                                            addItem(48, rank + 1, formatScoreLine(rank + 1, highScores.names[rank].toCharArray(), highScores.scores[rank]), (char[][]) null,
                                                    -1);
                                        }
                                    } else {
                                        addItem(48, 0, BitmapFont.getString(54), (char[][]) null, -1);
                                    }
                                    char[][] footerArgs;
                                    BitmapFont textFont;
                                    char[] message;
                                    int width;
                                    // A nonzero index is passed as the argument of text 58.
                                    // Otherwise text 59 is shown with no argument.
                                    if (highScores.index != 0) {
                                        footerArgs = new char[1][];
                                        footerArgs[0] = new StringBuffer().append("").append(highScores.index).toString().toCharArray();
                                        textFont = this.font;
                                        message = BitmapFont.getString(58);
                                        width = this.textWidth;
                                    } else {
                                        textFont = this.font;
                                        message = BitmapFont.getString(59);
                                        width = this.textWidth;
                                        footerArgs = (char[][]) null;
                                    }
                                    // footerLines is wrapped at textWidth and later sizes the
                                    // footer for forms whose flags include 16384. In this method,
                                    // only this case fills footerLines.
                                    footerLines = fillLines(textFont, message, width, footerArgs);
                                    break;
                                }
                                if (isWorking()) {
                                    result.setLeftCommand(null, -3);
                                    break screens;
                                }
                                result.setLeftCommand(labelStop, -2);
                                break screens;
                            case 49:
                                {
                                    int titleId;
                                    if (connectionMode != 2) {
                                        titleId = 40;
                                    } else {
                                        titleId = 20;
                                    }
                                    createForm(49, 1, BitmapFont.getString(titleId), labelSelect, -2, labelBack, 6);
                                    char[][] noArgs = (char[][]) null;
                                    addItem(49, 0, BitmapFont.getString(50), noArgs, -1);
                                    addItem(49, 1, BitmapFont.getString(24), noArgs, -1);
                                    if (connectionMode == 2) {
                                        addItem(49, 3, BitmapFont.getString(23), noArgs, -1);
                                        addItem(49, 2, BitmapFont.getString(21), noArgs, -1);
                                    }
                                    break;
                                }
                            case 50:
                                createForm(50, 2, BitmapFont.getString(23), null, -3, labelBack, -2);
                                action = 49;
                                args = (char[][]) null;
                                text = BitmapFont.getString(75);
                                formId = 50;
                                row = 0;
                                addItem(formId, row, text, args, action);
                                break;
                            case 51:
                                {
                                    createForm(51, 2, BitmapFont.getString(23), null, -3, labelBack, -2);
                                    int index = 0;
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.insert(0, BitmapFont.getString(25));
                                    buffer.append("\n\n");
                                    while (index < nameList.length) {
                                        String name = nameList[index];
                                        int separator;
                                        // The first name is preceded by a space and every later
                                        // one by a comma with no space. Worked example: names "a"
                                        // and "b" produce the heading, a blank line, then " a,b".
                                        if (index != 0) {
                                            separator = 44;
                                        } else {
                                            separator = 32;
                                        }
                                        buffer.append((char) separator);
                                        index++;
                                        buffer.append(name);
                                    }
                                    row = 0;
                                    action = 49;
                                    args = (char[][]) null;
                                    text = new char[buffer.length()];
                                    buffer.getChars(0, buffer.length(), text, 0);
                                    formId = 51;
                                    addItem(formId, row, text, args, action);
                                    break;
                                }
                            case 52:
                                row = 0;
                                createForm(52, 2, BitmapFont.getString(120), this.labelOk, 49, null, -3);
                                text = BitmapFont.getString(26);
                                args = (char[][]) null;
                                formId = 52;
                                action = 49;
                                addItem(formId, row, text, args, action);
                                break;
                            case 57:
                                formId = 57;
                                textId = 44;
                                createForm(57, 2, BitmapFont.getString(122), labelYes, -1, labelNo, -1);
                                row = 0;
                                text = BitmapFont.getString(textId);
                                args = (char[][]) null;
                                action = -1;
                                addItem(formId, row, text, args, action);
                                break;
                            case 58:
                                if (prevScreen != screen) {
                                    textId = 28;
                                    row = 0;
                                    formId = 58;
                                    createForm(58, 2, BitmapFont.getString(120), null, -3, null, -3);
                                    text = BitmapFont.getString(textId);
                                    args = (char[][]) null;
                                    action = -1;
                                    addItem(formId, row, text, args, action);
                                    break;
                                }
                                if (isWorking()) {
                                    result.setLeftCommand(this.labelOk, -2);
                                    break screens;
                                }
                                result.setLeftCommand(labelStop, -2);
                                break screens;
                            case 59:
                                if (prevScreen != screen) {
                                    createForm(59, 2, BitmapFont.getString(121), labelStop, -2, null, -3);
                                    char[] message;
                                    if (this.serverMessage != null) {
                                        message = this.serverMessage;
                                    } else {
                                        message = BitmapFont.getString(29);
                                    }
                                    addItem(59, 0, message, (char[][]) null, -1);
                                    break;
                                }
                                if (isWorking()) {
                                    result.setLeftCommand(this.labelOk, -2);
                                    break screens;
                                }
                                result.setLeftCommand(labelStop, -2);
                                break screens;
                            default:
                                break screens;
                        }
                        // Reached only by inner cases that built a new form with a plain break.
                        result = takeResult();
                        break;
                    }
                    result = current;
                    break;
            }
        }
        // The layout below applies to every returned form, whether new or reused.
        int flags = result.getFlags();
        int extraHeight = 0;
        // Flag 131072 reserves one lineHeight per result line above the content. Worked example: 2
        // lines at lineHeight 14 reserve 28.
        if (Bits.isSet(131072, flags)) {
            extraHeight = result.getLines().length * this.lineHeight;
        }
        int footerHeight = 0;
        // Flag 16384 reserves one lineHeight per footer line below the content, so footerLines
        // must already be filled for such a form.
        if (Bits.isSet(16384, flags)) {
            footerHeight = footerLines.length * this.lineHeight;
        }
        // Worked example: top 0, headerHeight 20 and 28 reserved above give a contentTop of 0 + 20
        // + 9 + 28 = 57.
        contentTop = top + headerHeight + 9 + extraHeight;
        // Worked example: screenHeight 320 with 28 reserved above and 28 below leaves 320 - 1 - 9
        // - 28 - 28 = 254.
        contentHeight = this.screenHeight - 1 - 9 - extraHeight - footerHeight;
        // Overlay and scroll state change only when the form id changes, so a refresh of the same
        // screen never pushes a second scroll entry.
        if (result.getId() != current.getId()) {
            int oldStyle = current.getStyle();
            // Leaving a form whose style is not 0, 1, 4, 8 or 512 closes its overlay before the
            // new form takes over.
            if (oldStyle != 0 && oldStyle != 1 && oldStyle != 4 && oldStyle != 8 && oldStyle != 512) {
                closeOverlay();
            }
            int newStyle = result.getStyle();
            if (newStyle != 0 && newStyle != 1 && newStyle != 4 && newStyle != 8 && newStyle != 512) {
                // Pushes a 7-slot scroll entry for the new list form: visible lines, max scroll, line height and line count
                int visibleHeight = contentHeight + 3;
                int lineCount = result.getLineCount();
                int lineHeight = this.lineHeight;
                // Depth stops at 4, so a deeper push reuses the fourth entry instead of writing
                // past it.
                scrollDepth = Math.min(scrollDepth + 1, 4);
                int base = scrollDepth * 7;
                int slot;
                short maxScroll;
                short[] stack;
                // A zero lineHeight skips the division, so no divide-by-zero occurs.
                if (lineHeight != 0) {
                    slot = base + 2;
                    short visibleLines = (short) (visibleHeight / lineHeight);
                    // Worked example: a visible height of 103 at lineHeight 12 gives 8 visible
                    // lines, so 20 lines give a maximum scroll of 12. When every line fits, the
                    // value is negative, for example 5 - 8 = -3.
                    maxScroll = (short) (lineCount - visibleLines);
                    this.scrollStack[base + 1] = visibleLines;
                    stack = this.scrollStack;
                } else {
                    maxScroll = 0;
                    this.scrollStack[base + 2] = 0;
                    slot = base + 1;
                    stack = this.scrollStack;
                }
                stack[slot] = maxScroll;
                this.scrollStack[base + 3] = (short) lineHeight;
                this.scrollStack[base + 4] = (short) lineCount;
                // Slot 0 of the entry is reset to 0 on every push, along with slot 5.
                this.scrollStack[base + 0] = 0;
                short[] entry = this.scrollStack;
                int flagSlot = base + 6;
                int flagValue;
                if (0 == 0) {
                    flagValue = 0;
                } else {
                    flagValue = 1;
                }
                entry[flagSlot] = (short) flagValue;
                this.scrollStack[base + 5] = (short) 0;
            }
        }
        // When screen 6 is built while another screen kind is active, enterScreen(6) runs after
        // the form has been chosen and laid out.
        if (screen == 6 && screenId != 6) {
            enterScreen(6);
        }
        return result;
    }
}
