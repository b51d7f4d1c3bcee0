package game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that draws the menu screens and keeps the high-score table. It stores the table in record
 * "a" and the settings in record "b".
 */
public final class Game extends GameCanvas implements Runnable, GameListener, PlayerListener
{
	public static final int[] RANGE_AT_14 = {14, 5};
	public static final int[] RANGE_AT_17 = {17, 4};
	public static final int[] RANGE_AT_15 = {15, 2};
	public static final int[] RANGE_AT_16 = {16, 8};
	public static int[] sharedTable;
	public static int visibleRowCount;
	private LevelActor cursor;
	private int lives;
	private short[] spriteFrames;
	private LevelActor stageSprite;
	private byte[] flags2;
	private int timer;
	private boolean canSaveRecords;
	private boolean canLoadRecords;
	private int ammo;
	private int clockTicks;
	private Game instance;
	private int activeEnemy;
	private BitmapFont activeMenu;
	public BitmapFont font2;
	public char[] charBuffer;
	public LevelActor secondaryActor;
	public int barPercent;
	public int screenWidth2;
	public int hudY;
	public int marginSize;
	public int headerHeight;
	public int offsetY;
	public int highlightLeft;
	public int anchorX;
	public int centerHalf;
	public int position;
	public int contentX;
	public int extraSpacing;
	public int arrowX;
	public int arrowY;
	public int bottomLimit;
	public int bannerText;
	public char[] captionText;
	public char[] promptText;
	public char[] statusText;
	public char[] titleText;
	public char[] footerText;
	public char[] infoText;
	public char[] personName;
	public char[] inputText;
	public LevelActor overlayActor;
	public LevelActor frameMap;
	public TreasureTracker soundManager;
	public int bonusPoints;
	public int gained;
	public boolean game2Unlocked;
	public boolean game1Unlocked;
	public int bufferX;
	public int bufferY;
	public int bufferW;
	public int bufferH;
	public int arrowPitch;
	public int[] levelData;
	public char[][] scoreNames;
	public int lastRank;
	public int health;
	public int handlerLevel;
	public BitmapFont currentMenu;
	public boolean chInput;
	public char[][] dialogLines;
	public LevelActor cursorSprite;
	public Engine entityList;
	public char[] mainText;
	public char[] hintText;
	public int screenWidth;
	public int canvasHeight;
	public char[] messageText;
	public LevelActor backdropActor;
	public int handlerParam;
	public int mode;
	public int handlerMode;
	public BitmapFont currentScreen;
	public int charWidth;
	public int blinkTimer;

	private final void drawTimerBar(Graphics g, int topY, int available)
	{
		int sc = this.computeScrollOffset();
		// barWidth is 70% of the reference width: 240 becomes 2400, then 168000, then 168.
		// barHeight is 0.4% of available, so 1000 gives 4.
		int widthRef = getTimerMode() != 1 ? this.getPlayWidth() : this.screenWidth, barWidth = (widthRef * 1000 / 100) * 70 / 1000;
		int barHeight = available * 4 / 1000;
		int x = (this.screenWidth - barWidth) >> 1;
        g.setColor(0);
        g.drawRect(x, topY + 1, barWidth, barHeight);
        g.setColor(11206665);
        // sc scales the inner width as a 16.16 fixed-point factor. The fill sits 2 pixels inside
        // the outline.
        g.fillRect(x + 2, topY + 3, Engine.multiplyFixed((barWidth - 3) << 16, sc) >> 16, barHeight - 3);
	}
	
	public static void drawTiledRegion(Graphics g, LevelActor level, int index, int x, int y, int w, int h)
	{
		int tw = level.getWidthOf(index), th = level.getHeightOf(index);
		
		// A zero tile size would cause a division by zero below.
		if (tw == 0 || th == 0)
			return;
		
		// For w=50 and tw=16 there are 4 columns, and the last one is 2 pixels wide.
		int cols = w / tw, rows = h / th, cx, cy, rw, rh;
		// the last column and row may be cut to fit the region
		boolean b1 = w % tw != 0, b2 = h % th != 0;
		
		if (b1)
			++cols;
		if (b2)
			++rows;
		cx = x;
		rw = tw;
		rh = th;
		
		for (int c = 0; c < cols; ++c, cx += tw)
		{
			cy = y;
			
			for (int r = 0; r < rows; ++r, cy += th)
			{
				if (b1)
					rw = Math.min(tw, x + w - cx);
				if (b2)
					rh = Math.min(th, y + h - cy);
				level.drawTile(g, index, cx, cy, rw, rh, false);
			}
		}
	}
	
	public static int drawLinesAligned(Graphics g, char[][] lines, int begin, int end, BitmapFont font,
			int x, int y, int spacing, int alignment)
	{
		// Only end is clamped; begin is not checked.
		if (end > lines.length)
			end = lines.length;
		// The masks keep the vertical Graphics bits (TOP, VCENTER, BOTTOM) and the horizontal ones
		// (HCENTER, LEFT, RIGHT). total leaves out the gap after the last line: 3 lines of height
		// 12 with spacing 3 give 42.
		int vertAlign = alignment & 0x32, lineHeight = font.getBaseWidth() + spacing,
				horiAlign = alignment & 0xd;
		int total = (end - begin) * lineHeight - spacing;
        
        if (vertAlign != 32)
        {
			if (vertAlign == 2)
				y -= total >> 1;
        }
        else
        	y -= total;
        
        for ( ; begin < end; y += lineHeight, ++begin)
			font.drawChars(g, lines[begin], 0, lines[begin].length, x, y, horiAlign | Graphics.TOP);
        // With no lines the result is -spacing.
        return total;
	}
	
	public final void updateClock()
	{
		this.clockTicks = this.instance.clock.ticks();
		
		if (this.stageSprite != null)
		{
			// timer is refreshed only while stageSprite exists, and it is set to the current tick
			// plus tileCount - 1.
			this.timer = (this.cursor.tileCount - 1) + this.clockTicks;
			this.stageSprite.selectByName((String) null);
		}
	}

	public final void resetGameData()
	{
		// The defaults are added in falling order, so each one lands one place below the one
		// before.
		this.scoreNames = new char[10][];
		this.setLevelData(new int[10]);
		drawChars("ACE".toCharArray(), 1000000);
		drawChars("BLAZE".toCharArray(), 950000);
		drawChars("COMET".toCharArray(), 900000);
		drawChars("DASH".toCharArray(), 850000);
		drawChars("EMBER".toCharArray(), 800000);
		drawChars("FLINT".toCharArray(), 780000);
		drawChars("GLOW".toCharArray(), 700000);
		drawChars("HAWK".toCharArray(), 650000);
		drawChars("IVY".toCharArray(), 600000);
		drawChars("JINX".toCharArray(), 550000);
		this.personName = new char[0];
		this.soundManager.resetCollected();
		
		for (int i = 0; i < 13; ++i)
			this.setToggle(i, 2, false);

		this.clearAll();
		this.addScore(-1, -1);
		this.mode = -1;
	}
	
	public final boolean hasFlaggedTile(int[] tiles)
	{
		for (int i = 0; i < tiles.length; ++i)
		{
			int index = tiles[i];
			
			// A tile counts when bit 1 or bit 4 is set, except when the value is exactly 7.
			if (!(this.flags2[index] != 0x7 && ((this.flags2[index] & 4) != 0 || (this.flags2[index] & 1) != 0)))
			{
				continue;
			}
			return true;
		}

		// Callers must pass at least one tile, because tiles[0] is read after the loop.
		switch (tiles[0])
		{
			default:
				return false;
		}
	}
	
	private int drawCenteredText(Graphics g, BitmapFont menu, int y)
	{
		char[][] seg = menu.getAltSegments();
        if (seg != null)
        {
        	// The block is centred in bufferY, with 3 taken off for the gap after the last line.
        	y += ((this.bufferY - ((this.charWidth * seg.length) - 3)) >> 1);
        	
            for (int i = 0; i < seg.length; ++i)
            {
                this.font2.drawChars(g, seg[i], 0, seg[i].length, this.screenWidth >> 1, y,
                		Graphics.HCENTER | Graphics.TOP);
                y += this.charWidth;
            }
		}
        return y;
	}
	
	public final void paint2(Graphics g)
	{
		int j;
		g.setColor(16173933);
        g.fillRect(0, 0, this.screenWidth, this.canvasHeight);
        BitmapFont menu = this.currentScreen;
        // The clip is reset to the full screen so that the background is not cut by a clip left
        // from before.
        g.setClip(0, 0, this.screenWidth, this.canvasHeight);
        j = menu.getModeBits();
        int drawMode = menu.getMode();
        
        if (!Engine.hasFlag(65536, drawMode))
        	this.drawBackground(g);
        
		int y = this.headerHeight + this.bufferX;
		
		switch (j)
		{
		case 1:
		case 4:
		case 8:
		case 128:
		case 1024:
		{
			g.setColor(0);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
			this.drawCenteredText(g, menu, y);
			g.setClip(0, 0, this.screenWidth, this.canvasHeight);
			
			if (Engine.hasFlag(131072, drawMode))
			{
				int yy = this.headerHeight + this.bannerText + 9 + 3;
				char[][] heading = menu.getSegments();
				if (heading != null)
		        {
		            for (int i = 0; i < heading.length; i++)
		            {	
		                this.font2.drawChars(g, heading[i], 0, heading[i].length, this.screenWidth >> 1, yy,
		                		Graphics.HCENTER | Graphics.TOP);
		                yy += this.charWidth;
		            }
		        }
			}
			
			int startY = this.bufferW;
			
			if (menu.getPages() != null)
			{
				int areaHeight = this.bufferH;
				int startX = this.screenWidth2;
				int clipWidth = this.getPlayWidth();
				int endX = menu.getTotalCount();
				// Adding 3 back covers the gap that the last row does not need: areaHeight 117 and
				// charWidth 15 give 8 rows. The field is public and static, so its value outlives
				// this frame.
				visibleRowCount = (areaHeight + 3) / this.charWidth;
				int visibleTopY = this.centerHalf + this.columnX(visibleRowCount) + this.contentX;
				
				// One row is dropped when a full view would spill past the area.
				if (endX >= visibleRowCount && visibleTopY > areaHeight)
				{
					--visibleRowCount;
					visibleTopY -= this.charWidth;
					this.setRect(visibleRowCount, endX);
				}
				
				int iTmp = 0;
				menu.setExtra(visibleRowCount);
				int fullHeight = this.centerHalf + this.columnX(endX) + this.contentX;
				
				// When every row fits, the view shrinks to the list's own height.
				if (endX <= visibleRowCount && (endX != visibleRowCount || fullHeight <= areaHeight))
				{
					visibleTopY = fullHeight;
					visibleRowCount = endX;
				}
				else if (areaHeight - visibleTopY < this.arrowPitch)
				{
					// leave room for the scroll arrows
					iTmp = this.arrowPitch > this.charWidth ? 2 : 1;
					endX += iTmp;
					this.setRect(visibleRowCount, endX);
					visibleRowCount -= iTmp;
					visibleTopY -= this.charWidth * iTmp;
				}
				
				int listMode = menu.getModeBits();
				char[][][] pages = menu.getPages();
				int top = startY + ((areaHeight - visibleTopY) >> 1);
				int clipHeight = Math.min(visibleTopY, this.barPercent - top);
				int localDy = top + this.centerHalf;
				g.setClip(0, top, startX + clipWidth, clipHeight);
				boolean showUp = false;
				boolean showDown = false;
				
				if (listMode != 128 && listMode != 1024)
				{
					if (endX > visibleRowCount)
					{
						showUp = true;
						showDown = true;
						int cursorIndex = menu.getCursor();
						
						// keep the cursor row near the middle of the list
						if (this.centerHalf + this.charWidth * cursorIndex > visibleTopY >> 1)
						{
							int shift = cursorIndex - (visibleRowCount >> 1);
							Math.min(shift, endX - visibleRowCount);
							int byCursor = shift * this.charWidth;
							// Scrolling stops once the last row reaches the bottom, less the rows
							// kept for the arrows.
							int maxShift = (endX - visibleRowCount - iTmp) * this.charWidth;
							if (byCursor < maxShift)
								maxShift = byCursor;
							localDy -= maxShift;
						}
					}
				}
				else
				{
					this.currentStat();
					this.getHeightOffset();
					// Each spriteFrames entry is 7 shorts long; the scroll offset is field 0 times
					// field 3.
					int frame = this.activeEnemy * 7;
					localDy -= this.spriteFrames[frame + 0] * this.spriteFrames[frame + 3];
					showUp = !this.isDefeated();
					showDown = !this.canAct();
				}
				
				int centerX = startX + (clipWidth >> 1);
				int maxWidth = 0;
				
				// When headerHeight equals hudY, drawing stops at the first page whose bottom
				// would pass the clip.
				for (int i = 0; i < pages.length && (this.headerHeight != this.hudY || localDy + this.bottomLimit <= top + clipHeight);
						localDy += pages[i].length * this.charWidth, ++i)
				{
					boolean selected = menu.getPage() == i && (listMode == 1 || listMode == 4 || listMode == 8);
					
					if (listMode == 128)
						selected = i == this.handlerLevel - 1;
					
					if (listMode != 1024 && selected)
					{
						for (int pl = 0; pl < pages[i].length; ++pl)
							maxWidth = Math.max(maxWidth, this.font2.measureChars(pages[i][pl],
									0, pages[i][pl].length));
						
						int boxWidth;
						// The highlight is narrowed so that it and both arrow margins fit in
						// clipWidth.
						if (this.arrowX + maxWidth + this.arrowY <= clipWidth)
							boxWidth = maxWidth;
						else
							boxWidth = clipWidth - this.arrowX - this.arrowY;
						
						int bottomLoc = centerX - (boxWidth >> 1);
						int middle = this.columnX(pages[i].length) - this.position;
						LevelActor bc = this.frameMap;
						int pr = localDy - this.centerHalf;
						int topPart = this.highlightLeft;
						int bottomPart = this.anchorX;
						
						// The box is drawn as top, middle and bottom strips, and a strip is
						// skipped when its height is zero.
						if (topPart > 0)
						{
							drawRow(g, bc, 0, 6, 3, bottomLoc, pr, boxWidth, topPart);
							pr += topPart;
						}
						if (middle > 0)
						{
							drawRow(g, bc, 2, 8, 5, bottomLoc, pr, boxWidth, middle);
							pr += middle;
						}
						if (bottomPart > 0)
							drawRow(g, bc, 1, 7, 4, bottomLoc, pr, boxWidth, bottomPart);
					}
					
					g.setColor(0);
					int l = localDy;
					
					for (int start = 0; start < pages[i].length; ++start)
					{
						this.font2.drawChars(g, pages[i][start], 0, pages[i][start].length,
								centerX, l, Graphics.HCENTER | Graphics.TOP);
						l += this.charWidth;
					}
				}
				
				g.setColor(0);
				g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
	            this.drawSelectors(g, centerX - (this.blinkTimer >> 1), top,
	            		visibleTopY, showUp, showDown);
	            g.setClip(0, 0, this.screenWidth, this.canvasHeight);
			}
            
			if (Engine.hasFlag(16384, drawMode))
			{
				g.setColor(0);
				y = startY + (this.bufferH + 3);
				// Of 273, drawLinesAligned uses only the TOP and HCENTER bits.
				drawLinesAligned(g, this.dialogLines, 0, this.dialogLines.length, this.font2, this.screenWidth >> 1, y, 3, 273);
			}
			
			break;
		}
		case 2:
		case 256:
		{
			g.setColor(0);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
            this.drawCenteredText(g, menu, y);
            g.setClip(0, 0, this.screenWidth, this.canvasHeight);
            
            int startY = this.bufferW;
			int areaHeight = this.bufferH;
			boolean showUp = !this.isDefeated();
			boolean showDown = !this.canAct();
			int startX = this.screenWidth2;
			int menuHeight = this.getPlayWidth();
			int rows = this.getHeightOffset();
			int endX = menu.getPages()[0].length;
			int visibleTopY = this.columnX(rows);
			
			// Rows are given up for the arrows only when the list is longer than the view and the
			// spare height is below arrowPitch.
			if (endX > rows && areaHeight - visibleTopY < this.arrowPitch)
			{
				int iTmp = this.arrowPitch > this.charWidth ? 2 : 1;
				endX += iTmp;
				
				this.setRect(rows, endX);
				rows -= iTmp;
			}
			
			int opw = startX + (menuHeight >> 1);
			int shown = Math.min(endX, rows);
			int shownHeight = this.columnX(shown);
			int iFrom = this.currentStat();
			startY = startY + ((areaHeight - shownHeight) >> 1);
			g.setClip(startX, startY, menuHeight, Math.min(shownHeight, this.barPercent - startY));
			
			drawLinesAligned(g, menu.getPages()[0], iFrom, iFrom + shown, this.font2, opw, startY, 3, Graphics.HCENTER | Graphics.TOP);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
            this.drawSelectors(g, opw - (this.blinkTimer >> 1),
            		startY, shownHeight, showUp, showDown);
            g.setClip(0, 0, this.screenWidth, this.canvasHeight);
			break;
		}
		case 16:
		case 32:
		{
			BitmapFont image;
			int color;
			
			if (j == 32)
			{
				image = this.currentMenu;
				color = 0;
			}
			else
			{
				color = 16374651;
				image = null;
			}
			g.setColor(color);
			g.fillRect(0, 0, this.screenWidth, this.canvasHeight);
			image.drawImage(g, this.screenWidth >> 1, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			
			if (this.chInput)
				this.drawHeader(g, menu);
			break;
		}
		case 64:
			g.setColor(0);
			g.fillRect(0, 0, this.screenWidth, this.canvasHeight);
			this.activeMenu.drawImage(g, this.screenWidth >> 1, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			
			if (this.chInput)
				this.drawHeader(g, menu);
			break;
		case 512:
			g.setColor(0);
			g.setClip(0, this.headerHeight, this.screenWidth, this.barPercent - this.headerHeight);
			this.drawCenteredText(g, menu, y);
			g.setClip(0, 0, this.screenWidth, this.canvasHeight);
			break;
		default:
			break;
		}
		
		drawTitleBar(g, this.mainText, this.hintText);
	}
	
	/**
	 * Inserts the score before the first lower one, shifts the later entries down and drops the
	 * last. Equal scores go after existing ones. Returns the 1-based rank, or -1 when no entry is
	 * beaten. With 900, 800, 700, a score of 800 gets rank 3.
	 */
	public final int drawChars(char[] name, int score)
	{
		int j;
		for (j = 0; j < this.levelData.length; ++j)
		{
			if (score <= this.levelData[j])
				continue;
			System.arraycopy(this.scoreNames, j, this.scoreNames, j + 1, this.scoreNames.length - j - 1);
			System.arraycopy(this.levelData, j, this.levelData, j + 1, this.levelData.length - j - 1);
			this.scoreNames[j] = name;
			this.levelData[j] = score;
			return j + 1;
		}
		return -1;
	}
	
	/**
	 * Changes the table only when score is at least the stored best (health). handlerLevel holds
	 * the current 1-based rank, or -1 when there is no entry.
	 */
	public final void setRecordName(char[] name, int score)
	{
		if (this.canPlayNext())
		{
			this.lives = score;
			return;
		}
		
		// An empty or null name is stored as "DEFAULT".
		if (name == null || name.length == 0)
			name = "DEFAULT".toCharArray();
		
		int best = this.health;
		
		if (best > score)
			return;
		
		int rank = this.handlerLevel;
		int j;
		
		if (best == score)
		{
			j = rank;
			this.lastRank = j;
		}
		else if (rank == -1)
		{
			j = this.drawChars(name, score);
			this.lastRank = j;
		}
		else
		{
			j = -1;
			for (int i = 0; i < this.levelData.length; ++i)
			{
				if (score > this.levelData[i])
				{
					j = i + 1;
					break;
				}
			}
			
			if (rank != j)
			{
				// move the entry up to its new place
				if (rank > j)
				{
					int from = rank - 1;
					int to = j - 1;
					System.arraycopy(this.scoreNames, to, this.scoreNames, to + 1, from - to);
					System.arraycopy(this.levelData, to, this.levelData, to + 1, from - to);
					this.scoreNames[to] = name;
					this.levelData[to] = score;
					this.lastRank = j;
				}
			}
			else
			{
				this.lastRank = rank;
				this.levelData[rank - 1] = score;
			}
		}
		
		this.lives = score;

		if (this.lastRank != -1)
		{
			this.health = score;
			this.handlerLevel = this.lastRank;
			// The "a" record is written only when the table changed.
			this.isOnRow(-1);
		}
	}

	public final boolean isOnStage(int slot)
	{
		// Every slot up to 4 passes, including -1. Record "b" holds the flag and the language
		// index.
		if (slot <= 4 && this.canSaveRecords)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dous = new DataOutputStream(bout);
			boolean saved = false;
			
			try {
			dous.writeBoolean(hasFlag(1));
			dous.writeInt(BitmapFont.getLangIndex());
			dous.flush();
			// Any write failure returns false, and the stream is closed either way.
			saved = this.saveRecord(bout.toByteArray(), "b");
			} catch (Exception e) {
				saved = false;
			} finally {
				try {
					dous.close();
				} catch (Exception e) {
				}
			}
			return saved;
		}
		return false;
	}
	
	public final boolean isOnRow(int slot)
	{
		if (slot <= 4 && this.canLoadRecords)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dous = new DataOutputStream(bout);
			boolean saved = false;
			int i;
			int gw1;
			
			// The fields must be written in exactly the order loadRecords reads them. The treasure
			// arrays are written without their lengths, so both sides rely on the arrays having
			// the same sizes.
			try {
			dous.writeUTF(new String(this.personName));
			i = 0;
			gw1 = this.levelData != null ? this.levelData.length : 0;
			dous.writeInt(gw1);
			
			for ( ; i < (this.levelData != null ? this.levelData.length : 0); ++i)
			{
				dous.writeUTF(new String(this.scoreNames[i]));
				dous.writeInt(this.levelData[i]);
			}
			
			dous.writeInt(this.health);
			// The rank is written as a single byte. Ranks run from -1 to the table size, and
			// readByte sign-extends, so -1 reads back as -1.
			dous.writeByte(this.handlerLevel);
			dous.writeUTF(new String(this.buildNameBuffer(false)));
			dous.writeInt(this.handlerMode);
			dous.writeInt(this.handlerParam);
			dous.writeInt(this.getOffset(true));
			dous.writeInt(this.bonusPoints);
			// This zero only holds a place in the layout; loadRecords reads it and discards it.
			dous.writeInt(0);
			
			for (int l = 0; l < this.soundManager.treasureLevels.length; ++l)
				dous.writeInt(this.soundManager.getTreasureLevel(l));
			
			for (int l = 0; l < this.soundManager.treasureCollected.length; ++l)
				dous.writeBoolean(this.soundManager.countGlyphsBefore(l));
			
			dous.writeBoolean(this.game1Unlocked);
			dous.writeBoolean(this.game2Unlocked);
			dous.writeInt(this.gained);

			for (i = 0; i < 13; i++)
				dous.writeBoolean(this.isPointInside(i, 1));
			for (i = 0; i < 13; i++)
				dous.writeBoolean(this.isPointInside(i, 2));
			dous.flush();
			saved = this.saveRecord(bout.toByteArray(), "a");
			}
			catch (Exception e) { saved = false; }
			finally { try { dous.close(); } catch (Exception e) {} }
			
			return saved;
		}
		return false;
	}
	
	public final void loadRecords()
	{
		byte[] tmp;
		if ((tmp = loadRecord("a")) != null)
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(tmp);
			DataInputStream dais = new DataInputStream(bin);
			
			try {
			this.personName = dais.readUTF().toCharArray();
			int count = dais.readInt();
			this.scoreNames = new char[count][];
			this.setLevelData(new int[count]);
			
			for (int i = 0; i < count; ++i)
			{
				this.scoreNames[i] = dais.readUTF().toCharArray();
				this.levelData[i] = dais.readInt();
			}
			
			this.health = dais.readInt();
			this.handlerLevel = dais.readByte();
			this.messageText = dais.readUTF().toCharArray();
			// Java evaluates arguments left to right, so handlerMode is read before handlerParam,
			// which matches the write order.
			this.addScore(dais.readInt(), dais.readInt());

			int tmp1 = dais.readInt();
			int tmp2 = dais.readInt();
			// The value written from getOffset(true) comes back into ammo.
			this.ammo = tmp1;
			this.bonusPoints = tmp2;
			dais.readInt();
			Math.min(0, 29);

			for (int i = 0; i < this.soundManager.treasureLevels.length; i++)
				this.soundManager.setIndexValue(i, dais.readInt());

			for (int i = 0; i < this.soundManager.treasureCollected.length; ++i)
				this.soundManager.setCollected(i, dais.readBoolean());
			
			this.game1Unlocked = dais.readBoolean();
			this.game2Unlocked = dais.readBoolean();
			this.gained = dais.readInt();
			
			for (int i = 0; i < 13; ++i)
				this.setToggle(i, 1, dais.readBoolean());
			for (int i = 0; i < 13; ++i)
				this.setToggle(i, 2, dais.readBoolean());
			} catch (Exception e) {
				// a damaged record keeps whatever was read so far
			} finally {
				try {
					dais.close();
				} catch (Exception e) {
				}
			}
		}
		// Saves through isOnRow are refused until this point, so a stored record cannot be
		// replaced by defaults before it has been read. The flag is set even when no record
		// exists.
		this.canLoadRecords = true;
	}

	/**
	 * Returns the indices of tiles that are neither under a type-3 entity whose tile is not done
	 * nor report step() as true. Returns null when every tile is marked.
	 */
	public final byte[] buildSaveMask()
	{
		byte[] fullTileMask = new byte[this.cursorSprite.getTileCount()];
		int rem = fullTileMask.length;

		for (int i = 0; i < this.entityList.entityCount; i++)
		{
			int tile = ((ChainSprite)this.entityList.entities[i]).tile;
			
			if (this.entityList.nodeTypes[tile] != 3 || this.cursorSprite.isTileDone(tile))
				continue;
			int idx = this.cursorSprite.indexOfTile(tile);
			
			// The zero check counts each tile once, so rem ends equal to the number of unmarked
			// tiles and sizes localMask exactly.
			if (fullTileMask[idx] == 0)
			{
				fullTileMask[idx] = -1;
				--rem;
			}
		}

		// The loop counters and the stored indices are bytes, so this works for at most 127 tiles.
		for (byte i = 0; i < fullTileMask.length; i++)
		{
			if (fullTileMask[i] == 0 && this.cursorSprite.tiles[i].step())
			{
				fullTileMask[i] = -1;
				--rem;
			}
		}

		byte[] localMask;
		if (rem > 0)
		{
			int sampleIndex = 0;
			
			localMask = new byte[rem];
			
			for (byte i = 0; i < fullTileMask.length; i++)
			{
				if (fullTileMask[i] != 0)
					continue;
				localMask[sampleIndex] = i;
				++sampleIndex;
			}
		}
		else
			localMask = null;
		return localMask;
	}
}
