/*
 * Bundles several roles in one class, each chosen by the constructor used: a wrapper that draws a
 * PNG image, a bitmap-font renderer that draws text by clipping glyph cells out of a sheet image,
 * a paged list whose tables live in the `data` slots, a pool of Mover entities with their animated
 * actors, and a queue that records GameListener calls for later replay. Static tables shared by
 * all instances hold language names and two-character file suffixes from loadLanguages, text pages
 * from loadPages and registered fonts from loadFont. A font must be registered by loadFont before
 * a font-handle constructor asks for its id, and getGlyph reads only pages that loadPages has
 * filled.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Which fields are usable depends on the constructor: the String constructor sets only `image`,
 * the int constructors set `data`, the Game constructors set `scene` and `capacity`, and only the
 * no-argument constructor creates `commandQueue`.
 */
public class BitmapFont implements GameListener {
    /**
     * Recorded listener calls, each an Object[] whose first element is an Integer opcode followed
     * by the boxed arguments; filled by the GameListener methods below and drained by
     * dispatchCommands.
     */
    private Vector commandQueue;
    public static char[] plus = {43};
    /**
     * Index into the language tables; -1 means none chosen, which loadPages treats as language 0.
     */
    private static int langIndex = -1;
    private Image image;
    public String name;
    public Game scene;
    /**
     * Length of the entities, pending and pool arrays and the number of entities loadEntities
     * creates; the (String, boolean) constructor sets it to 100.
     */
    public int capacity;
    public Mover[] entities;
    public int entityCount;
    /**
     * Entities queued by addEntity and taken out of `entities` by releaseEntities.
     */
    public Mover[] pending;
    public int pendingCount;
    /**
     * Stack of removed entities; removeEntity and poolEntities push, popEntity takes the most
     * recent.
     */
    public Mover[] pool;
    public int poolCount;
    /**
     * Per-entity actors loaded by loadEntities, indexed in step with `entities`; `movers` and
     * `views` are built from these templates.
     */
    private LevelActor[] templates;
    private LevelActor[] movers;
    public LevelActor[] views;
    public int[] flags;
    public static char[] minus;
    /**
     * Slot array. For a paged list, slot 0 is the int info block, 1 the pages, 2 the per-page
     * sizes, 3 the indexes, 4 and 5 the two names, 6 and 7 the segment arrays; for a font handle
     * slot 0 holds the registered font record.
     */
    public Object[] data;
    /**
     * Text pages from loadPages, indexed by page number; an entry stays null until that page is
     * loaded or after clearPage.
     */
    private static char[][][] glyphPages;
    /**
     * Cumulative string counts of the pages file: entry k is the number of strings in all pages
     * before page k, and the last entry is the total.
     */
    private static int[] pageOffsets;
    private static char[][] strings;
    /**
     * Registered font records from loadFont: [0] int metrics {row height, baseline, spacing,
     * default advance}, [1] the character set, [2] glyph start offsets, [3] the ids, [4] the sheet
     * image holder, [5] per-row padding.
     */
    private static Vector fonts;
    /**
     * Two characters per language, language k at positions 2k and 2k+1; loadPages inserts them
     * into file names.
     */
    private static char[] charPairs;

    public static int getLangIndex() {
        return langIndex;
    }

    public int getImageHeight() {
        return image.getHeight();
    }

    public int getImageWidth() {
        return image.getWidth();
    }

    public int getViewWidth() {
        // The getters below read fixed positions of the info block in slot 0, which the (boolean)
        // constructor creates with 10 entries.
        return getInfo()[6];
    }

    public int getCursor() {
        return getInfo()[7];
    }

    public int getMode() {
        return getInfo()[1];
    }

    public int getScale() {
        return getInfo()[0];
    }

    public int getPage() {
        return getInfo()[2];
    }

    public int getLineHeight() {
        return getInfo()[5];
    }

    public int getModeBits() {
        // Keeps only the low 11 bits of the mode value.
        return getInfo()[1] & 2047;
    }

    public int getTotalCount() {
        // Sum of the lengths of every page.
        return countGlyphsBefore(getPages().length);
    }

    public int getPageSize() {
        // Entry of the page-size table for the current page.
        return ((int[]) getDataAt(2))[getPage()];
    }

    public int[] getIndexes() {
        return (int[]) getDataAt(3);
    }

    public int[] getInfo() {
        return (int[]) getDataAt(0);
    }

    public char[][][] getPages() {
        return (char[][][]) getDataAt(1);
    }

    public char[] getPrimaryName() {
        return (char[]) getDataAt(4);
    }

    public char[] getSecondaryName() {
        return (char[]) getDataAt(5);
    }

    public char[][] getSegments() {
        return (char[][]) getDataAt(7);
    }

    public char[][] getAltSegments() {
        return (char[][]) getDataAt(6);
    }

    public static char[] arrowChar(int i) {
        // i must be 0 to 7; any other value makes substring throw.
        return "\u2564\u2565\u2190\u2563\u2566\u2567\u2191\u2193".substring(i, i + 1).toCharArray();
    }

    static {
        minus = new char[]{45};
    }

    public void initPages(int i) {
        // Sets up i empty pages, i zero sizes and i indexes all set to -1; `data` must already
        // have at least 4 slots.
        setDataAt(1, new char[i][0][0]);
        setDataAt(2, new int[i]);
        int[] iArr = new int[i];
        for (int i2 = 0; i2 < i; i2++) {
            iArr[i2] = -1;
        }
        setDataAt(3, iArr);
    }

    public BitmapFont(String str) {
        this(createImageOrNull(str));
    }

    /**
     * Returns null when the image cannot be created, so the size and drawing methods need a loaded
     * image to work.
     */
    private static Image createImageOrNull(String str) {
        try {
            return Image.createImage(str);
        } catch (Exception e) {
            return null;
        }
    }

    public void drawRegion(Graphics graphics, int i, int i2, int i3, int i4, int i5, int i6) {
        try {
            // Transform 0 draws the region unrotated and anchor 20 (TOP|LEFT) places its top-left
            // corner at the target; any exception, such as a region outside the image, just leaves
            // nothing drawn.
            graphics.drawRegion(this.image, i, i2, i3, i4, 0, i5, i6, 20);
        } catch (Exception e) {
        }
    }

    public void readRgb(int[] iArr, int i, int i2, int i3, int i4, int i5, int i6) {
        // Arguments go straight to Image.getRGB as offset, scan length, x, y, width and height.
        this.image.getRGB(iArr, i, i2, i3, i4, i5, i6);
    }

    public void drawChars(Graphics graphics, char[] cArr, int i, int i2, int i3, int i4, int i5) {
        drawCharsInternal(graphics, cArr, i, i2, i3, i4, i5);
    }

    public void drawText(Graphics graphics, String str, int i, int i2, int i3) {
        char[] charArray = str.toCharArray();
        drawChars(graphics, charArray, 0, charArray.length, i, i2, i3);
    }

    public int getGlyphIndex(char[] cArr) {
        // Returns info[3] or info[4] only when cArr is the very array stored in slot 4 or 5
        // (compared by identity, not content), and -3 for any other array.
        int i;
        int[] iArr = getInfo();
        Object dataAt = getDataAt(4);
        Object dataAt2 = getDataAt(5);
        if (dataAt == cArr) {
            i = 3;
        } else if (dataAt2 == cArr) {
            i = 4;
        } else {
            return -3;
        }
        return iArr[i];
    }

    private int countGlyphsBefore(int i) {
        // Example: pages of lengths 3, 5 and 2 with i = 2 give 8, the flat index of the first
        // entry of page 2.
        char[][][] pages = getPages();
        int i2 = 0;
        for (int i3 = 0; i3 < i; i3++) {
            i2 += pages[i3].length;
        }
        return i2;
    }

    public void setMode2(int i) {
        getInfo()[1] = i;
    }

    public void setScale(int i) {
        getInfo()[0] = i;
    }

    public void setMode(int i) {
        // Each of these listener methods records the call with its opcode first, for
        // dispatchCommands to replay in order; the opcode must match the case of the same call
        // there.
        enqueue(new Object[]{new Integer(4), new Integer(i)});
    }

    public void setVolume(int i) {
        enqueue(new Object[]{new Integer(2), new Integer(i)});
    }

    public void setSpeed(int i) {
        enqueue(new Object[]{new Integer(10), new Integer(i)});
    }

    public void scrollTo(int i) {
        enqueue(new Object[]{new Integer(8), new Integer(i)});
    }

    public void log(String str) {
        enqueue(new Object[]{new Integer(13), str});
    }

    public void setText(int i, int i2, String str) {
        enqueue(new Object[]{new Integer(0), new Integer(i), new Integer(i2), str});
    }

    public void drawText(int i, int i2, String str) {
        enqueue(new Object[]{new Integer(1), new Integer(i), new Integer(i2), str});
    }

    public void showMessage(int i, String str, String str2) {
        enqueue(new Object[]{new Integer(11), new Integer(i), str, str2});
    }

    public void setStat(int i, String str, int i2) {
        enqueue(new Object[]{new Integer(12), new Integer(i), str, new Integer(i2)});
    }

    public void addItem(int i, LevelActor levelActor, String str, int i2) {
        enqueue(new Object[]{new Integer(3), new Integer(i), levelActor, str, new Integer(i2)});
    }

    public void showOptions(int i, String[] strArr) {
        enqueue(new Object[]{new Integer(9), new Integer(i), strArr});
    }

    public void showTitle(int i, String str) {
        enqueue(new Object[]{new Integer(5), new Integer(i), str});
    }

    public void setPosition(int i, int i2) {
        enqueue(new Object[]{new Integer(7), new Integer(i), new Integer(i2)});
    }

    public void setSize(int i, int i2) {
        enqueue(new Object[]{new Integer(6), new Integer(i), new Integer(i2)});
    }

    public void setIndexValue(int i, int i2) {
        ((int[]) getDataAt(3))[i] = i2;
    }

    public void setPage(int i, char[][] cArr, int i2) {
        ((char[][][]) getDataAt(1))[i] = cArr;
        ((int[]) getDataAt(2))[i] = i2;
    }

    public BitmapFont(Game scene2, int i, boolean z) {
        // The boolean argument is ignored.
        this(scene2, i);
    }

    public BitmapFont(boolean z) {
        // Nine data slots with a 10-entry info block, the layout the paged-list getters expect.
        this(9);
        setDataAt(0, new int[10]);
    }

    public BitmapFont() {
        this.commandQueue = new Vector();
    }

    public BitmapFont(String str, boolean z) {
        this.name = str;
        this.capacity = 100;
    }

    public BitmapFont(Game scene2, int i) {
        this.scene = scene2;
        this.capacity = i;
    }

    private BitmapFont(Image image2) {
        this.image = image2;
    }

    public BitmapFont(int i) {
        this.data = new Object[i];
    }

    public void drawImage(Graphics graphics, int i, int i2, int i3) {
        graphics.drawImage(this.image, i, i2, i3);
    }

    public void drawRgb(Graphics graphics, int[] iArr, int i, int i2) {
        // The array must hold width times height ints from index 0, laid out with the image's
        // width as scan length; alpha is honoured.
        graphics.drawRGB(iArr, 0, getImageWidth(), i, i2, getImageWidth(), getImageHeight(), true);
    }

    public void setPrimaryName(char[] cArr, int i) {
        getInfo()[3] = i;
        setDataAt(4, cArr);
    }

    public void setSecondaryName(char[] cArr, int i) {
        getInfo()[4] = i;
        setDataAt(5, cArr);
    }

    public void setPageData(Object obj) {
        setDataAt(7, obj);
    }

    public void setSegments(char[][] cArr) {
        setDataAt(7, cArr);
    }

    public void setAltSegments(char[][] cArr) {
        setDataAt(6, cArr);
    }

    public void setDataAt(int i, Object obj) {
        this.data[i] = obj;
    }

    public Object getDataAt(int i) {
        return this.data[i];
    }

    public int getBaseWidth() {
        // Returns the first metric of the font record, which drawCharsInternal uses as the glyph
        // row height.
        return ((int[]) ((Object[]) this.data[0])[0])[0];
    }

    private int getBaseHeight() {
        // Returns the second metric of the font record, which drawing uses as the baseline offset
        // for underline, strike-through and baseline anchoring.
        return ((int[]) ((Object[]) this.data[0])[0])[1];
    }

    public final void allocateEntities() {
        // The counts are not reset here.
        this.entities = new Mover[this.capacity];
        this.pool = new Mover[this.capacity];
        this.pending = new Mover[this.capacity];
    }

    public void resetCursor() {
        int[] info = getInfo();
        info[2] = 0;
        info[7] = 0;
    }

    public static void setLangIndex(int i) {
        langIndex = i;
    }

    public static DataInputStream openResource(String str) {
        // Resources resolve through String's class, so a name starting with '/' is taken from the
        // root of the class path; callers catch the failure of a missing resource.
        return new DataInputStream(str.getClass().getResourceAsStream(str));
    }

    public static char[] getString(int i) {
        return strings[i];
    }

    public int measureChars(char[] cArr, int i, int i2) {
        // Null graphics makes drawCharsInternal only add up advances without drawing.
        return drawCharsInternal(null, cArr, i, i2, 0, 0, 0);
    }

    public final void addEntity(Mover mover) {
        // Appends to the pending list; releaseEntities later takes these out of `entities`.
        Mover[] moverArr = this.pending;
        int i = this.pendingCount;
        this.pendingCount = i + 1;
        moverArr[i] = mover;
    }

    public void setLineHeight(int i) {
        getInfo()[5] = i;
    }

    public void setViewWidth(int i) {
        getInfo()[6] = i;
    }

    public void setExtra(int i) {
        getInfo()[9] = i;
    }

    public static void clearPage(int i) {
        // Drops the loaded strings of one page; loadPages can fill it again.
        boolean z = glyphPages != null && glyphPages[i] != null;
        if (z) {
            glyphPages[i] = (char[][]) null;
        }
    }

    public static int getLangCount() {
        if (strings != null) {
            return strings.length;
        }
        // Reports one language when no language table is loaded.
        return 1;
    }

    // The high 16 bits select the page, the low 16 bits are the index counted from the first page.
    public static char[] getGlyph(int i) {
        // Example: i = (2 << 16) | 57 with pageOffsets[2] = 40 gives local index 17, returned if
        // page 2 holds more than 17 strings; negative i and out-of-range indexes give null. The
        // page must have been loaded.
        if (i >= 0) {
            int i2 = i >>> 16;
            int i3 = (i & 65535) - pageOffsets[i2];
            char[][] cArr = glyphPages[i2];
            if (i3 >= 0 && i3 < cArr.length) {
                return cArr[i3];
            }
        }
        return null;
    }

    public static char[] getCharPair(int i) {
        if (charPairs != null) {
            // A new two-element array each call; i must be below the number of languages.
            return new char[]{charPairs[i * 2], charPairs[(i * 2) + 1]};
        }
        return null;
    }

    public final Mover popEntity() {
        // Returns null when the pool is empty, otherwise the most recently pooled entity.
        if (this.poolCount <= 0) {
            return null;
        }
        Mover[] moverArr = this.pool;
        int i = this.poolCount - 1;
        this.poolCount = i;
        return moverArr[i];
    }

    public void setPageIndex(int i) {
        int[] info = getInfo();
        info[2] = i;
        // In any mode other than 2 the cursor moves to the first entry of the chosen page; in mode
        // 2 only the page index changes.
        if (info[1] != 2) {
            info[7] = countGlyphsBefore(info[2]);
        }
    }

    public void prevPage() {
        char[][][] pages = getPages();
        int[] info = getInfo();
        int i = info[2];
        int i2;
        if (info[1] != 2) {
            // Outside mode 2 the page wraps: from page 0 of 3 it goes to page 2, and the cursor
            // becomes the total length of pages 0 and 1.
            if (i - 1 < 0) {
                i = pages.length;
            }
            info[2] = i - 1;
            i2 = countGlyphsBefore(info[2]);
        } else {
            i2 = Math.max(0, i - 1);
        }
        info[7] = i2;
    }

    public void nextPage() {
        char[][][] pages = getPages();
        int[] info = getInfo();
        int i = info[2];
        int i2;
        if (info[1] != 2) {
            // Outside mode 2 the last page wraps to page 0, whose first entry is at cursor 0.
            info[2] = i + 1 >= pages.length ? 0 : i + 1;
            i2 = countGlyphsBefore(info[2]);
        } else {
            i2 = Math.min(getTotalCount() - 1, i + 1);
        }
        info[7] = i2;
    }

    public void resetMovers() {
        for (int i = 0; i < this.entityCount; i++) {
            // Entities must be SphereButtons whose indexes still match `movers` and `views`, as
            // loadEntities built them.
            if (((SphereButton) this.entities[i]).locked) {
                this.movers[i].advance(false);
                this.views[i].advance(false);
            }
        }
    }

    public final void releaseEntities() {
        // Pending entries not found among the live entities are just dropped.
        for (int i = 0; i < this.pendingCount; i++) {
            removeEntity(this.pending[i]);
            this.pending[i] = null;
        }
        this.pendingCount = 0;
    }

    public void poolEntities() {
        // Every live entity goes onto the pool in order; the pending count is cleared without
        // releasing those entries.
        for (int i = 0; i < this.entityCount; i++) {
            Mover[] moverArr = this.pool;
            int i2 = this.poolCount;
            this.poolCount = i2 + 1;
            moverArr[i2] = this.entities[i];
            this.entities[i] = null;
        }
        this.entityCount = 0;
        this.pendingCount = 0;
    }

    public void setEntityValue(int i) {
        for (int i2 = 0; i2 < this.entityCount; i2++) {
            // Calls step with the same value on each live entity.
            this.entities[i2].step(i);
        }
    }

    public final void updateEntities(int i) {
        for (int i2 = 0; i2 < this.entityCount; i2++) {
            // Calls lerpPosition with the same value on each live entity.
            this.entities[i2].lerpPosition(i);
        }
    }

    public final void removeEntity(Mover mover) {
        int i = 0;
        while (true) {
            if (i >= this.entityCount) {
                break;
            } else if (this.entities[i].equals(mover)) {
                Mover[] moverArr = this.pool;
                int i2 = this.poolCount;
                this.poolCount = i2 + 1;
                moverArr[i2] = this.entities[i];
                // Later entries shift down one place to keep order: removing B from [A, B, C]
                // copies C into slot 1, leaving [A, C] and a null in slot 2.
                int i3 = (this.entityCount - i) - 1;
                if (i3 > 0) {
                    System.arraycopy(this.entities, i + 1, this.entities, i, i3);
                }
                this.entityCount--;
                this.entities[this.entityCount] = null;
                break;
            } else {
                i++;
            }
        }
    }

    public void loadEntities() {
        int i = 0;
        // Fresh arrays are created, so any live, pending or pooled entities from before are lost.
        allocateEntities();
        this.templates = new LevelActor[this.capacity];
        this.movers = new LevelActor[this.capacity];
        this.views = new LevelActor[this.capacity];
        // Creates one entity per sprite name, up to `capacity`, so `Level.bouncerPaths` needs
        // at least that many entries. `views` and `movers` are copies of the same template, and
        // each mover starts on its "movement" sequence.
        while (i < this.capacity) {
            // Each new SphereButton gets this object as its owner.
            this.entities[this.entityCount++] = new SphereButton(this);
            this.templates[i] = new LevelActor(this.scene, false, false, false);
            this.templates[i].loadLevel(new StringBuffer().append(Level.bouncerPaths[i]).append(".png").toString(), new StringBuffer().append(Level.bouncerPaths[i]).append(".dat").toString(), new StringBuffer().append(Level.bouncerPaths[i]).append(".ani").toString());
            this.views[i] = new LevelActor(this.templates[i]);
            this.movers[i] = new LevelActor(this.templates[i]);
            this.movers[i].selectByName("movement");
            i++;
        }
    }

    public static void loadLanguages() {
        try {
            DataInputStream openResource = openResource("/langs.utf8");
            try {
                // The header short counts strings: each language supplies two UTF strings, a name
                // and a suffix whose first two characters go into charPairs. Example: a header of
                // 6 gives 3 languages and 6 suffix characters.
                short readShort = openResource.readShort();
                strings = new char[(readShort / 2)][];
                charPairs = new char[readShort];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = openResource.readUTF().toCharArray();
                    System.arraycopy(openResource.readUTF().toCharArray(), 0, charPairs, i * 2, 2);
                }
            } finally {
                openResource.close();
            }
        } catch (Exception e) {
        }
    }

    public static byte[] readResourceBytes(String str) {
        byte[] bArr = null;
        try {
            DataInputStream openResource = openResource(str);
            try {
                // Returns null when the resource cannot be opened or read.
                bArr = readAll(openResource);
            } finally {
                openResource.close();
            }
        } catch (Exception e) {
        }
        return bArr;
    }

    private void enqueue(Object obj) {
        // Locks the same object as dispatchCommands, so calls may be recorded from another thread
        // while commands are replayed.
        synchronized (this.commandQueue) {
            this.commandQueue.addElement(obj);
        }
    }

    public void dispatchCommands(GameListener gameListener) {
        Object[] objArr = null;
        // Starting at -1 makes the first pass skip the switch and go straight to taking the oldest
        // command.
        int i = -1;
        do {
            // An opcode with no case is skipped and the loop moves on to the next command.
            switch (i) {
                case 0:
                    gameListener.setText(((Integer) objArr[1]).intValue(), ((Integer) objArr[2]).intValue(), (String) objArr[3]);
                    break;
                case 1:
                    gameListener.drawText(((Integer) objArr[1]).intValue(), ((Integer) objArr[2]).intValue(), (String) objArr[3]);
                    break;
                case 2:
                    gameListener.setVolume((Integer) objArr[1]);
                    break;
                case 3:
                    gameListener.addItem(((Integer) objArr[1]).intValue(), (LevelActor) objArr[2], (String) objArr[3], ((Integer) objArr[4]).intValue());
                    break;
                case 4:
                    gameListener.setMode((Integer) objArr[1]);
                    break;
                case 5:
                    gameListener.showTitle(((Integer) objArr[1]).intValue(), (String) objArr[2]);
                    break;
                case 6:
                    gameListener.setSize(((Integer) objArr[1]).intValue(), ((Integer) objArr[2]).intValue());
                    break;
                case 7:
                    gameListener.setPosition(((Integer) objArr[1]).intValue(), ((Integer) objArr[2]).intValue());
                    break;
                case 8:
                    gameListener.scrollTo((Integer) objArr[1]);
                    break;
                case 9:
                    gameListener.showOptions(((Integer) objArr[1]).intValue(), (String[]) objArr[2]);
                    break;
                case 10:
                    gameListener.setSpeed((Integer) objArr[1]);
                    break;
                case 11:
                    gameListener.showMessage(((Integer) objArr[1]).intValue(), (String) objArr[2], (String) objArr[3]);
                    break;
                case 12:
                    gameListener.setStat(((Integer) objArr[1]).intValue(), (String) objArr[2], ((Integer) objArr[3]).intValue());
                    break;
                case 13:
                    gameListener.log((String) objArr[1]);
                    break;
            }
            // Only the dequeue holds the lock; the listener runs outside it, so a listener that
            // records more calls has them replayed in this same call until the queue is empty.
            synchronized (this.commandQueue) {
                if (this.commandQueue.size() > 0) {
                    objArr = (Object[]) this.commandQueue.elementAt(0);
                    this.commandQueue.removeElementAt(0);
                    i = ((Integer) objArr[0]).intValue();
                } else {
                    i = -1;
                }
            }
        } while (i != -1);
    }

    // Draws the characters, or only measures them when graphics is null; returns the total advance.
    // Flag 128 underlines, 256 adds an inverted-colour shadow to the underline, 512 strikes through.
    private int drawCharsInternal(Graphics graphics, char[] cArr, int i, int i2, int i3, int i4, int i5) {
        // The low bits of i5 are Graphics anchor flags; 128, 256 and 512 are stripped into i14
        // before anchoring.
        boolean z = false;
        boolean z2 = (i5 & 128) != 0;
        boolean z3 = (i5 & 256) != 0;
        if ((i5 & 512) != 0) {
            z = true;
        }
        Object[] objArr = (Object[]) this.data[0];
        int[] iArr = (int[]) objArr[0];
        int i6 = iArr[2];
        int i7 = iArr[3];
        String str = (String) objArr[1];
        short[] sArr = (short[]) objArr[2];
        BitmapFont bitmapFont = (BitmapFont) objArr[4];
        int imageWidth = bitmapFont.getImageWidth();
        int i8 = 0;
        int i9 = 0;
        int i10 = 0;
        int i11 = 0;
        int i12 = 0;
        int i13 = 0;
        int i14 = i5 & -897;
        if (graphics != null) {
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            i10 = graphics.getClipWidth();
            i11 = graphics.getClipHeight();
            i8 = iArr[0];
            // Anchor 32 (BOTTOM) raises y by the row height; 64 (BASELINE) raises it by the
            // baseline offset.
            if ((i14 & 32) != 0) {
                i4 -= i8;
            } else if ((i14 & 64) != 0) {
                i4 -= getBaseHeight();
            }
            // Mask 13 keeps HCENTER (1), LEFT (4) and RIGHT (8). The width is measured first
            // unless the text is left-anchored without underline, and the measuring call uses
            // anchor 20 so it never measures again.
            int i15 = i14 & 13;
            int drawCharsInternal = (i15 != 4 || z2) ? drawCharsInternal(null, cArr, i, i2, i3, i4, 20) : -1;
            // Example: a width of 60 centred at x = 100 starts drawing at x = 70; right-anchored
            // it starts at x = 40.
            if (i15 == 1) {
                i3 -= drawCharsInternal >> 1;
            } else if (i15 == 8) {
                i3 -= drawCharsInternal;
            }
            if (z2) {
                int color = graphics.getColor();
                // The underline sits one pixel below the baseline; its shadow is drawn first, one
                // pixel right and down, in the current colour XOR 0xFFFFFF.
                int baseHeight = i4 + getBaseHeight() + 1;
                if (z3) {
                    graphics.setColor(16777215 ^ color);
                    graphics.fillRect(i3 + 1, baseHeight + 1, drawCharsInternal, 1);
                    graphics.setColor(color);
                }
                graphics.fillRect(i3, baseHeight, drawCharsInternal, 1);
            }
            i12 = clipX;
            i9 = clipY;
        }
        int i16 = i + i2;
        while (i < i16) {
            // A character not in the font's set draws nothing but still advances by the default
            // advance.
            int indexOf = str.indexOf(cArr[i], 0);
            int i17 = i7;
            if (indexOf >= 0) {
                int i18 = sArr[indexOf + 1];
                // Glyph offsets run through the sheet rows laid end to end, offset p being column
                // p % imageWidth of row p / imageWidth. An end that lands exactly on a row
                // boundary had row padding added by loadFont, so that padding is taken off again
                // to get the real width.
                int i19 = i18 % imageWidth == 0 ? i18 - ((short[]) objArr[5])[(i18 - 1) / imageWidth] : i18;
                i17 = (i19 - sArr[indexOf]) & 65535;
                if (graphics != null) {
                    // The clip is reset to the caller's clip before each glyph, then narrowed to
                    // this glyph's cell.
                    graphics.setClip(i12, i9, i10, i11);
                    graphics.clipRect(i3 + i13, i4, i17, i8);
                    // Example: with a sheet width of 128 and row height 12, a glyph starting at
                    // offset 140 lies at column 12 of row 1, so the sheet is drawn at (x + pen -
                    // 12, y - 12) and only that cell shows through the clip.
                    bitmapFont.drawImage(graphics, (i3 + i13) - (sArr[indexOf] % imageWidth), i4 - ((sArr[indexOf] / imageWidth) * i8), 20);
                }
            }
            // The pen advances by glyph width plus the signed spacing; the last spacing is removed
            // after the loop so the result is the ink width.
            i13 += i17 + i6;
            i++;
        }
        if (i2 > 0) {
            i13 -= i6;
        }
        if (graphics != null) {
            // The caller's clip is restored before returning.
            graphics.setClip(i12, i9, i10, i11);
            if (z) {
                graphics.fillRect(i3, (getBaseHeight() >> 1) + i4, i13, 1);
            }
        }
        return i13;
    }

    public void drawEntities(Graphics graphics) {
        int offset = this.scene.getOffsetX();
        for (int i = 0; i < this.entityCount; i++) {
            SphereButton sphereButton = (SphereButton) this.entities[i];
            if (sphereButton.locked) {
                // Positions are 16.16 fixed point; shifting by 16 gives whole pixels relative to
                // the start position.
                int i2 = (sphereButton.posX - sphereButton.startX) >> 16;
                int currentFrame = !this.views[i].isAtEnd() ? this.views[i].currentFrame() : 0;
                LevelActor levelActor = this.movers[i];
                // The x offset is the template's tileYs entry for the view's current frame minus
                // its entry 20, mirrored for entity 0; a finished view uses frame 0.
                int i3 = currentFrame >= 0 ? this.templates[i].tileYs[currentFrame] - this.templates[i].tileYs[20] : 0;
                if (i == 0) {
                    i3 = -i3;
                }
                levelActor.drawCurrent(graphics, ((i2 + i3) + offset) - (((SphereButton) this.entities[i]).highlighted ? this.templates[i].tileXs[0] : (short) 0), (sphereButton.posY - sphereButton.startY) >> 16);
            }
        }
    }

    public BitmapFont(int i, boolean z) {
        this(1);
        // Takes the first registered font whose id list contains i; loadFont must have run first,
        // and an unknown id throws.
        int size = fonts.size();
        Object[] objArr = null;
        for (int i2 = 0; i2 < size; i2++) {
            objArr = (Object[]) fonts.elementAt(i2);
            int[] iArr = (int[]) objArr[3];
            for (int i3 = 0; i3 < iArr.length; i3++) {
                if (iArr[i3] == i) {
                    setDataAt(0, objArr);
                    return;
                }
            }
        }
        throw new IllegalArgumentException(new StringBuffer().append("No overloaded graphical font found with id = ").append(i).toString());
    }

    public static byte[] readAll(InputStream inputStream) throws IOException {
        int i3 = 0;
        int i4 = 0;
        Vector vector = new Vector();
        byte[] bArr = new byte[1024];
        do {
            // i3 is how full the current 1 KB chunk is; a full chunk is stored and a new one
            // started, so reading stops only when read returns 0 or less.
            int i5 = i3 + i4;
            if (i5 == 1024) {
                i5 = 0;
                vector.addElement(bArr);
                bArr = new byte[1024];
            }
            i4 = inputStream.read(bArr, i5, 1024 - i5);
            i3 = i5;
        } while (i4 > 0);
        int size = vector.size();
        // Example: 2500 bytes give two full chunks plus 452 bytes in the last one, copied into one
        // array of 2500.
        byte[] bArr2 = new byte[(size * 1024) + i3];
        for (int i6 = 0; i6 < size; i6++) {
            System.arraycopy((byte[]) vector.elementAt(i6), 0, bArr2, i6 * 1024, 1024);
        }
        if (i3 > 0) {
            System.arraycopy(bArr, 0, bArr2, size * 1024, i3);
        }
        return bArr2;
    }

    public static void clearFonts() {
        // The next loadFont starts a new, empty registry.
        fonts = null;
    }

    public static void loadFont(int[] iArr, String str) {
        if (fonts == null) {
            fonts = new Vector();
        }
        String stringBuffer = new StringBuffer().append(str).append(".font").toString();
        String stringBuffer2 = new StringBuffer().append(str).append(".png").toString();
        Object[] objArr = null;
        System.gc();
        BitmapFont bitmapFont = new BitmapFont(stringBuffer2);
        try {
            DataInputStream openResource = openResource(stringBuffer);
            int readUnsignedByte;
            int readUnsignedByte2;
            int readUnsignedByte3;
            byte readByte;
            String readUTF;
            short[] sArr3;
            short[] sArr4;
            try {
                // Header: a skipped byte, row height, baseline, default advance, signed spacing,
                // the character set as UTF, then one unsigned width byte per character.
                openResource.readUnsignedByte();
                readUnsignedByte = openResource.readUnsignedByte();
                readUnsignedByte2 = openResource.readUnsignedByte();
                readUnsignedByte3 = openResource.readUnsignedByte();
                readByte = openResource.readByte();
                readUTF = openResource.readUTF();
                // One more offset than characters: entry k is where glyph k starts and glyph k - 1
                // ends, entry 0 being 0.
                sArr3 = new short[(readUTF.length() + 1)];
                // One padding value per sheet row.
                sArr4 = new short[(bitmapFont.getImageHeight() / readUnsignedByte)];
                int imageWidth = bitmapFont.getImageWidth();
                // Glyphs that would cross the right edge of a sheet row are shifted to the next row.
                for (int i5 = 1; i5 < sArr3.length; i5++) {
                    sArr3[i5] = (short) (openResource.readUnsignedByte() + sArr3[i5 - 1]);
                    if (sArr3[i5] > imageWidth) {
                        // Example: sheet width 100, previous end 95 and a glyph of width 10 give
                        // end 105; padding 5 goes into row 0, the boundary moves to 200, and the
                        // start and end become 100 and 110. Drawing the earlier glyph later
                        // subtracts row 0's padding from 100 to get back 95.
                        int imageWidth2 = imageWidth - sArr3[i5 - 1];
                        sArr4[(imageWidth - 1) / bitmapFont.getImageWidth()] = (short) imageWidth2;
                        imageWidth += bitmapFont.getImageWidth();
                        sArr3[i5] = (short) (sArr3[i5] + imageWidth2);
                        sArr3[i5 - 1] = (short) (imageWidth2 + sArr3[i5 - 1]);
                    }
                }
            } finally {
                openResource.close();
            }
            Object[] objArr2 = new Object[6];
            objArr = objArr2;
            objArr2[5] = sArr4;
            objArr2[0] = new int[]{readUnsignedByte, readUnsignedByte2, readByte, readUnsignedByte3};
            objArr2[1] = readUTF;
            objArr2[2] = sArr3;
            objArr2[4] = bitmapFont;
        } catch (Exception e) {
        }
        // A font that failed to load is not registered; a constructor given its id then throws.
        if (objArr == null) {
            return;
        }
        // Ids are attached only to a record that loaded fully.
        objArr[3] = iArr;
        fonts.addElement(objArr);
    }

    public static void loadPages(int i, String str) {
        // The language suffix goes in front of the file extension.
        if (charPairs != null) {
            int i2 = langIndex == -1 ? 0 : langIndex;
            // Example: with suffix characters ab, the name /t.dat becomes /tab.dat.
            str = new StringBuffer(str).insert(str.lastIndexOf(46), getCharPair(i2)).toString();
        }
        char[][] cArr = (char[][]) null;
        try {
            DataInputStream openResource = openResource(str);
            try {
                // File layout: an unsigned page count, one short string count per page, then every
                // string in page order.
                int readUnsignedByte = openResource.readUnsignedByte();
                pageOffsets = new int[(readUnsignedByte + 1)];
                int i3 = 0;
                for (int i4 = 0; i4 < readUnsignedByte; i4++) {
                    i3 += openResource.readShort();
                    pageOffsets[i4 + 1] = i3;
                }
                int i5 = 0;
                int i6 = pageOffsets[i];
                int i7 = pageOffsets[i + 1];
                char[][] cArr2 = new char[(i7 - i6)][];
                // Strings of earlier pages are read and discarded. Example: counts 4, 6 and 3 give
                // offsets 0, 4, 10, 13, so page 1 keeps strings 4 to 9.
                for (int i8 = 0; i8 < i7; i8++) {
                    cArr = cArr2;
                    String readUTF = openResource.readUTF();
                    if (readUTF == null) {
                        break;
                    }
                    if (i8 >= i6) {
                        cArr2[i5] = readUTF.toCharArray();
                        i5++;
                    }
                }
                cArr = cArr2;
            } finally {
                openResource.close();
            }
        } catch (Exception e) {
        }
        // A file that could not be read leaves the page table and its pages as they were.
        if (cArr == null) {
            return;
        }
        if (glyphPages == null) {
            // The page table is sized only on the first successful load, from that file's page
            // count.
            glyphPages = new char[(pageOffsets != null ? pageOffsets.length - 1 : 0)][][];
        }
        glyphPages[i] = cArr;
    }

    public static char[] fillTemplate(char[] cArr, char[][] cArr2) {
        // Null or empty arguments return the text array itself.
        if (cArr2 == null || cArr2.length <= 0) {
            return cArr;
        }
        int length = cArr.length;
        int i = 0;
        StringBuffer stringBuffer = new StringBuffer();
        boolean z = false;
        for (int i2 = 0; i2 < length; i2++) {
            char c = cArr[i2];
            // A '$' followed by a digit n is replaced by argument n, and "$$" leaves one '$'.
            // Example: "Score: $0" with {"42"} gives "Score: 42". A digit past the end of the
            // arguments throws.
            if (c == '$') {
                if (z) {
                    int i3 = i2 - i;
                    if (i3 != 0) {
                        stringBuffer.append(cArr, i, i3);
                    }
                    i = i2 + 1;
                }
                z = !z;
            } else if (z && c >= '0' && c <= '9') {
                int i4 = (i2 - 1) - i;
                if (i4 != 0) {
                    stringBuffer.append(cArr, i, i4);
                }
                stringBuffer.append(cArr2[c - '0']);
                i = i2 + 1;
                z = false;
            } else {
                z = false;
            }
        }
        // Nothing replaced leaves i at 0, so the original array is returned unchanged.
        if (i != 0) {
            int i5 = length - i;
            if (i5 != 0) {
                stringBuffer.append(cArr, i, i5);
            }
            cArr = new char[stringBuffer.length()];
            stringBuffer.getChars(0, stringBuffer.length(), cArr, 0);
        }
        return cArr;
    }

    public static char[][] wrapText(BitmapFont bitmapFont, char[] cArr, int i) {
        // Splits text into lines whose measured width is at most i; empty text returns one line
        // holding the empty array.
        int length = cArr.length;
        Vector vector = new Vector();
        if (length != 0) {
            StringBuffer stringBuffer = new StringBuffer();
            int i2 = 0;
            int i3 = 0;
            int i4 = 0;
            for (int i5 = 0; i5 < length; i5++) {
                char c = cArr[i5];
                boolean z = false;
                // Newline (10), char 130, the zero-width space (8203) and the soft hyphen (173)
                // are not copied; only newline ends a line by itself, the other three serve as
                // break points.
                if (!(c == 10 || c == 130 || c == 8203 || c == 173)) {
                    stringBuffer.append(c);
                }
                // Checks the line so far at each space, newline and the last character, measuring
                // it without its trailing space.
                if (c == ' ' || i5 == length - 1 || c == 10) {
                    int length2 = stringBuffer.length();
                    if (c == ' ') {
                        length2--;
                    }
                    char[] cArr3 = new char[length2];
                    if (length2 != 0) {
                        stringBuffer.getChars(0, length2, cArr3, 0);
                    }
                    if (bitmapFont.measureChars(cArr3, 0, length2) > i) {
                        if (i3 == 0) {
                            // No earlier space on this line: try a soft break point, else cut the word.
                            int i6 = 0;
                            int i7 = 0;
                            for (int i8 = i5; i8 >= i2; i8--) {
                                if (cArr[i8] != 130 && cArr[i8] != 8203 && cArr[i8] != 173) {
                                    i6++;
                                } else {
                                    int i9 = cArr[i8] == 173 ? 1 : 0;
                                    int measureChars;
                                    if (i9 != 0) {
                                        char[] cArr4 = {'-'};
                                        measureChars = i - bitmapFont.measureChars(cArr4, 0, cArr4.length);
                                    } else {
                                        measureChars = i;
                                    }
                                    if (bitmapFont.measureChars(cArr3, 0, stringBuffer.length() - i6) <= measureChars) {
                                        stringBuffer.setLength(stringBuffer.length() - i6);
                                        if (i9 != 0) {
                                            stringBuffer.append('-');
                                        }
                                        i5 = i8;
                                        i7 = 1;
                                        break;
                                    }
                                }
                            }
                            if (i7 == 0) {
                                for (int i10 = 2; i10 <= stringBuffer.length(); i10++) {
                                    if (bitmapFont.measureChars(cArr3, 0, i10) > i) {
                                        i5 = i2 + (i10 - 1) - 1;
                                        stringBuffer.setLength(i10 - 1);
                                    }
                                }
                            }
                        } else {
                            // Too wide with an earlier fitting space: the line is cut back to
                            // before that space and scanning resumes after it. Example: at a fixed
                            // width of five characters, "aa bb cc" yields "aa bb" and "cc".
                            stringBuffer.setLength(i4);
                            i5 = i3;
                        }
                        z = true;
                    } else if (!(i5 == length - 1 || c == 10)) {
                        // The line still fits, so this space becomes the latest break candidate:
                        // i4 is the line length before it and i3 its position.
                        i4 = stringBuffer.length() - 1;
                        i3 = i5;
                    } else {
                        z = true;
                    }
                }
                // Emitting a line starts the next one after the last character used.
                if (z) {
                    int length3 = stringBuffer.length();
                    char[] cArr5 = new char[length3];
                    if (length3 != 0) {
                        stringBuffer.getChars(0, length3, cArr5, 0);
                    }
                    stringBuffer = new StringBuffer();
                    vector.addElement(cArr5);
                    i2 = i5 + 1;
                    i3 = 0;
                    i4 = 0;
                }
            }
        } else {
            vector.addElement(cArr);
        }
        int size = vector.size();
        char[][] cArr6 = new char[size][];
        for (int i11 = 0; i11 < size; i11++) {
            cArr6[i11] = (char[]) vector.elementAt(i11);
        }
        return cArr6;
    }
}
