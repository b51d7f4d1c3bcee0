package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// =====================================================================
// Game canvas (GameCanvas subclass -> double-buffered)
// =====================================================================
public final class BoardCanvas extends GameCanvas
{
    static BoardCanvas instance;
    static int sw;
    static int sh;
    static int centerX;
    static int bottomY;
    static int screenWidth2;
    static int screenHeight2;
    static int selectedIndex = 0;
    static boolean dirty = false;
    static boolean pending = false;
    static Image[] images = new Image[184];
    static String[] texts = new String[175];
    static int subState;
    // Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
    static final int[] fontSizes = {8, 0, 16};
    // Font.STYLE_PLAIN, STYLE_BOLD, STYLE_ITALIC, STYLE_UNDERLINED
    static final int[] fontStyles = {0, 1, 2, 4};
    // Font.FACE_SYSTEM, FACE_MONOSPACE, FACE_PROPORTIONAL
    static final int[] fontFaces = {0, 32, 64};
    static Font defaultFont = Font.getDefaultFont();
    static Font[] fonts;
    static String[] textLines;
    static String[] splitLines;
    static int[] lineStarts;
    static int[] lineEnds;
    static int tickCount;
    static final int SLOT_OFFSET = "".length();
    static final int LAST_OFFSET = "".length() - 1;

    // Indices into the tileImageIds bit-mask table.
    static final int maskSlot = BoardCanvas.overlaySlot + 1;
    static final int matchSlot = BoardCanvas.clearSlot + 1;
    static final int blockCell = matchSlot + 1;
    static final int lockCell = BoardCanvas.fallSlot + 1;
    static final int up2Slot = lockCell + 1;
    static final int raiseSlot = up2Slot + 1;
    static final int shi4Slot = raiseSlot + 1;
    static final int holdSlot = shi4Slot + 1;
    static final int shi2Slot = holdSlot + 1;
    static final int slotEnd = shi2Slot + 1 - SLOT_OFFSET;

    static final int[] bestHintTileA = new int[4];
    static final long[] tileImageIds = new long[BoardCanvas.slotTotal];
    static final boolean[] options = new boolean[13];
    static final int[] boxX = new int[30];
    static final int[] boxY = new int[30];
    static final int[] boxKind = new int[30];
    static final boolean[] boxLocked = new boolean[30];
    static final int[] boxActive = new int[30];
    static final int[] slotCounts = new int[12];
    static final int[] gunX = new int[36];
    static int bestTile = -1;
    static boolean isTempSel = false;
    static int hintX2 = -1;
    static int hintDepth = -1;
    static int hintCount = -1;
    static long columnMask = 0L;
    static int currentLevel = 0;
    static int shownLevel;
    static int sparkleStep = 0;
    static final int glyphCount = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".length();
    static int effectWidth;
    static int originX = 0;
    static int originY = 0;
    static int hudY = 0;
    static int panelSize = 216;
    static final int[] dotStates = new int[40];
    static int bonusTotal = 0;
    static int scrollIndex = 0;
    static int scrollX = 1024 * screenWidth2;
    static int scrollOffset = 0;
    static int scrollSpeed = -8192;
    static int scrollAccel = 7168;
    static int scrollRest = 24576;
    static int scrollTarget = 0;
    static boolean isScrolling = false;
    static int digitWidth = 0;
    static int digitHeight = 0;
    static final int[] gridTable = new int[32];
    static final int[] gunY = new int[36];
    static int boxY2 = 0;
    static Image imageLarge = null;
    static Image imageSmallA = null;
    static Image imageSmallB = null;
    static Image imageSmallC = null;
    static boolean particlesActive = false;
    static boolean scrollDone = false;
    static boolean moving;
    static int loadProgress;

    //-----------------------------------------------------------------------
    // Board
    //-----------------------------------------------------------------------
    private static void drawTiles(Graphics g, int dt, int boardX, int boardY)
    {
        g.setClip(boardX, boardY, 216, 216);
        moving = true;

        if (Game.dropStep == 0)
        {
            boxY2 = 0;

            // Release any stale flags from the previous turn.
            for(int t = 0; t < 36; t++){
            	if(gunX[t] != 0){
            		long m = 1L << t;
            		gunY[t] = 0;
            		tileImageIds[raiseSlot] &= ~m;
            		tileImageIds[up2Slot] &= ~m;
            		tileImageIds[holdSlot] &= ~m;
            		tileImageIds[shi2Slot] &= ~m;
            		tileImageIds[shi4Slot] &= ~m;
            	}
            }
        }
        boxY2 += Game.dropStep;

        for (int t = 0; t < 36; t++)
        {
        	long m = 1L << t;
        	int sl = findSlot(m,tileImageIds);
            if (sl < 0)
                continue;

            boolean hint = false;
            int x = boardX + 36 * (t % 6);
            int y, vis, d;
            boolean skipThisTile = false;

            if(bestTile == t)
            {
            	hint = true;
            }
            else
            	if ((tileImageIds[blockCell] & m) != 0)
            		continue;

            if (gunX[t] >= 0)
            {
                if ((tileImageIds[lockCell] & 1L << t) == 0){
                    d = gunX[t] * 36;
                	y = boardY + 36 * (t / 6) + Math.min(boxY2, d);
                	vis = boxY2;
                }
                else{
                    d = gunX[t] * 36;
                    y = boardY + 36 * (t / 6) + Math.min(-Game.fallOffset, d);
                	vis = -Game.fallOffset;
                }
            }
            else
            {
                // Negative entries pack the rows above the board (high half)
                // and the number of cells to fall (low half).
                int ls  = -gunX[t] >> 16;
                int ink = -gunX[t] & 0xFFFF;

                int maxd;
                int bmm = Math.min(20 * -ls + dt * 3, 0);
                if(isTempSel && t % 6 == hintX2)
                {
                	d = (ink + hintDepth) * 36;
                	vis = boxY2 + bmm;
                	maxd = boardY - ls * 36;
                	y = maxd + Math.min(vis, d) - hintDepth * 36;
                }
                else if ((tileImageIds[lockCell] & columnMask << t % 6) != 0)
                {
	            	d = ink * 36;
    		    	vis = -Game.fallOffset - ls * 20;
    		    	maxd = boardY - ls * 36;
    		        y = maxd + Math.min(d, vis);
                }
                else
                {
                    d = ink * 36;
                    vis = boxY2 + bmm;
                    maxd = boardY - ls * 36;
                    y = maxd + Math.min(boxY2 + bmm, ink * 36);
                }
            }

            if (vis < d)
                moving = false;

            if ((gunX[t] != 0)
                    && (d > vis))
            {
                gunY[t]--;
                if (gunY[t] < -4)
                	gunY[t] = -4;

                tileImageIds[raiseSlot] |= m;
                tileImageIds[shi4Slot] |= m;
            }
            else
            {
                finishTile(t, skipThisTile);
            }

            int iy = y + gunY[t];

            if (hasBits(1L << t, lockCell, tileImageIds)) {}

            drawTileCell(g, t, x, y, -1, hint, x, iy);

            if (hasBits(m, maskSlot,tileImageIds))
            {
                g.setClip(boardX, boardY, 216, 216);
                g.clipRect(x, y, getImageWidth(147), getImageHeight(147));
                drawSpriteDefault(g,147,x,y,Graphics.LEFT | Graphics.TOP);
            }
        }

        if (!isTempSel && bestTile >= 0 && hintX2 >= 0)
        {
            for (int m = 0; m < hintDepth; m++)
            {
                int x = boardX + hintX2 * 36;
                int h = hintDepth - m + hintCount;
                int y = boardY - h * 36 + Math.min(boxY2, (hintCount + hintDepth) * 36);

                drawHintCell(g,6 * m + hintX2, x, y, bestHintTileA[hintDepth - m - 1],false);
            }
        }


        g.setClip(0, 0, sw, sh);
    }

    //-----------------------------------------------------------------------
    // HUD numbers: stage number and level counter
    //-----------------------------------------------------------------------
    private static void drawHud2(Graphics g)
    {
        g.setClip(0, 0, sw, sh);

        if (Game.gameMode == 2)
        {
            drawInt(g, Game.stage + 1, 202, 8, 3);

            return;
        }

        if (Game.gameMode != 4 && !Game.hideHud)
        {
            int p = Math.max(Game.stage, 1);
            int sx = 0;

            if (Game.gameMode != 3)
            {
                drawInt(g, p, 210, 250, 3);
            }
            else
            {
                drawInt(g, p - 4, 210, 250, 3);
            }
        }

        int n = currentLevel - shownLevel;
        int px = 216 - measureInt(n,1);
        drawInt(g, n, px, hudY, 1);

        g.setClip(0, 0, sw, sh);
    }

    //-----------------------------------------------------------------------
    // Draws a number digit by digit from the glyph table and returns
    // the width drawn.
    //-----------------------------------------------------------------------
    private static int drawNumber(Graphics g, int value, int x, int y, int font, int style)
    {
        int width = 0;

        // Higher digits first; each digit follows the width drawn so far.
        if (value > 9)
            width = 0 + drawNumber(g, value / 10, x + 0, y, font, style);

        char c = "0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[".charAt(value % 10 + style * (glyphCount / 4));
        drawSpriteDefault(g, c, x + width, y, font);

        return width + glyphWidth(c, font);
    }

    //-----------------------------------------------------------------------
    // Score popups rising above the board
    //-----------------------------------------------------------------------
    private static void drawFloatingScores(Graphics g)
    {
        if ((Game.hideHud) || Game.screenState == 3 || Game.screenState == 10)
            return;

        int i = 0;

        for (i = 0; i < boxX.length; i++)
        {
        	g.setClip(0, 0, sw, sh);

            if (boxActive[i] == -1)
                continue;

            boxActive[i]++;
            int offD = -1 * boxActive[i]; // float upward

            if (boxActive[i] == 20)
                boxActive[i] = -1;

            if (!boxLocked[i])
            {
                boolean last = relaxBoxes(i);

                if (last)
                    boxLocked[i] = true;
            }

            if (boxLocked[i])
            {
                int f = 0;

                if ((20 + offD) <= 6)
                    f = 3 - (20 + offD) / 2;

                if (boxKind[i] == -2000)
                {
                    f *= 16;
                    g.clipRect(boxX[i], boxY[i] + offD, getImageWidth(61), 16);
                    drawSpriteDefault(g, 61, boxX[i], boxY[i] + offD - f,Graphics.LEFT | Graphics.TOP);
                }
                else if (boxKind[i] == -1000)
                {
                    f *= 16;
                    g.clipRect(boxX[i], boxY[i] + offD, getImageWidth(161), 16);
                    drawSpriteDefault(g, 161, boxX[i], boxY[i] + offD - f,Graphics.LEFT | Graphics.TOP);
                }
                else if (boxKind[i] <= 0)
                {
                    g.clipRect(boxX[i] - 1, boxY[i] + offD, digitWidth, digitHeight + 2);
                    drawSpriteDefault(g, 20, boxX[i] - digitWidth * 10, boxY[i] + offD - f * digitHeight,Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, sw, sh);

                    drawNumber(g, -1 * boxKind[i], boxX[i] + digitWidth, boxY[i] + offD, 3, f);
                }
                else
                {
                    drawNumber(g, boxKind[i], boxX[i], boxY[i] + offD, 3, f);
                }
            }
        }

        g.setClip(0, 0, sw, sh);
    }

    //-----------------------------------------------------------------------
    // Effect dots: four ints each (x, y, remaining life, frame)
    //-----------------------------------------------------------------------
    private static void drawEffects(Graphics g)
    {
        g.setClip(0, 0, sw, sh);

        if (dotStates[0] == -1)
            return;

        int j0, j1, j2, j3;
        j1 = j0 = 0;
        j2 = j1;
        int i = j2;
        j3 = j2;
        i = j2;

        for (i = 0; i < dotStates.length; i += 4)
        {
        	if(dotStates[i+2] >= 0){
	            dotStates[i + 2]--;
	            dotStates[i + 3]++;

	            int s = dotStates[i + 3] % 4;
	            j0 = "".charAt(2 * s + 1);
	            j1 = "".charAt(2 * s);
	            j2 = "".charAt(2 * s + 1);

	            g.clipRect(dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1], j1, j2);
	            drawSpriteDefault(g, 6, dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1] - j0,Graphics.LEFT | Graphics.TOP);

	            g.setClip(0, 0, sw, sh);
	            g.clipRect(dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1], j1, j2);
	            drawSpriteDefault(g, 6, dotStates[i + 0] - (effectWidth >> 1), dotStates[i + 1] - j0,Graphics.LEFT | Graphics.TOP);
        	}
        	else{
        		dotStates[i + 0] = -1;
        		dotStates[i + 1] = -1;
    			dotStates[i + 2] = -1;
                dotStates[i + 3] = -1;
        	}
        }

        g.setClip(0, 0, sw, sh);
    }

    //-----------------------------------------------------------------------
    // Effect dots: fixed-size pool, so once it is full new effects
    // simply never start.
    //-----------------------------------------------------------------------
    static void addEffect(int x, int y, int life)
    {
        // Find the first free slot (negative x) and put the
        // new effect into it.
        int s = 0;

        while (dotStates[s] >= 0)
        {
            s += 4;

            if (s >= dotStates.length)
                return; // pool full, drop the dot
        }

        dotStates[s + 0] = x;
        dotStates[s + 1] = y;
        dotStates[s + 2] = life; // >= 0 => "active"
        dotStates[s + 3] = randomInt(4); // starting frame
    }

    //-----------------------------------------------------------------------
    // Draws one 9x9 icon frame from sprite 38.
    //-----------------------------------------------------------------------
    private static void drawMiniIcon(Graphics g, int x, int y, int kind)
    {
        int pad = 0;

        // kind 3 -> frame 1, kind 4 -> frame 0, kinds above 4 are not drawn.
        if (kind == 3)
            pad += 2;
        else if (kind == 4)
            pad += 4;
        else if (kind > 4)
            return;

        g.setClip(0, 0, sw, sh);
        g.clipRect(x, y, 9, 9);

        drawSpriteDefault(g, 38, x - (kind - pad) * 9, y,Graphics.LEFT | Graphics.TOP);

        g.setClip(0, 0, sw, sh);
    }

    //-----------------------------------------------------------------------
    // Menu overlay
    //-----------------------------------------------------------------------
    private static void drawMenu2(Graphics g)
    {
        if (Game.popupTitle < 0)
            return;

        int fh = getFontHeight(4);
        int popupHeight;

        if (Game.popupOption < 0)
            popupHeight = 2 * fh + 4 * getImageHeight(151) + getImageHeight(51);
        else
        {
            popupHeight = 3 * fh + 4;

            if (Game.popupOption2 >= 0)
                popupHeight += fh;
        }

        popupHeight += 8;
        int popupTop = originY + panelSize / 2 - popupHeight / 2;

        drawRoundedPanel(g, originX, popupTop, panelSize, popupHeight, 18);

        if ((Game.popupOption < 0) && (Game.screenState == 4))
        {
            int l;

            // Four direction icons and a centre icon; each frame is
            // chosen by a bit of Game.keyState.
            l = getImageWidth(131) >> 1;

            int offL, offR, offU, offD;
            offL = offR = offU = offD = 0;

            if ((Game.keyState & (1 << 12)) != 0)
                offD = l + 1;
            int x = centerX - 2 * l;
            int y = bottomY - l / 2;

            g.setClip(x, y, l, getImageHeight(131));
            drawSpriteDefault(g, 131, x - offD, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(130) >> 1;

            if ((Game.keyState & (1 << 13)) == 0)
                offL += l;
            x = centerX + l;
            y = bottomY - l / 2;
            g.setClip(x, y, l, getImageHeight(130));
            drawSpriteDefault(g, 130, x - offL, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(151) >> 1;
            x = centerX - l / 2;
            y = bottomY + l;

            if ((Game.keyState & (1 << 15)) != 0)
                offU += l;
            g.setClip(x, y, l, getImageHeight(151));
            drawSpriteDefault(g, 151, x - offU, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(150) >> 1;
            x = centerX - l / 2;
            y = bottomY - 2 * l;

            if ((Game.keyState & (1 << 14)) != 0)
                offR += l;
            g.setClip(x, y, l, getImageHeight(150));
            drawSpriteDefault(g, 150, x - offR, y,Graphics.LEFT | Graphics.TOP);

            l = getImageWidth(51) >> 1;
            x = centerX - l / 2;
            y = bottomY - l / 2;

            int offC = 0;

            if ((Game.keyState & (1 << 16)) != 0)
            {
                offC = l;
            }

            g.setClip(x, y, l, getImageHeight(51));
            drawSpriteDefault(g, 51, x - offC, y,Graphics.LEFT | Graphics.TOP);

            popupTop += 4;
        }
        else
        {
            popupTop = originY + panelSize / 2 - 3 * fh / 2;

            if (Game.popupOption2 >= 0)
                popupTop -= fh / 2;
        }

        // Text lines are drawn at the centre x.
        int tx = centerX;
        g.setClip(0, 0, sw, sh);

        drawIndexedString(g, Game.popupTitle, tx, popupTop, 4,2);
        drawIndexedString(g, Game.popupText, tx, popupTop + fh, 4,2);

        if (Game.popupOption >= 0)
            drawIndexedString(g, Game.popupOption, tx, popupTop + fh * 2, 4,2);

        if (Game.popupOption2 >= 0)
            drawIndexedString(g, Game.popupOption2, tx, popupTop + fh * 3, 4,2);
    }

    //-----------------------------------------------------------------------
    // Sparkles around every cell set in Game.sparkleMask
    //-----------------------------------------------------------------------
    private static void drawSparkles(Graphics g)
    {
        if (sparkleStep < 0)
            return;

        int i = 0;
        int imgw = getImageWidth(63);


        int half = imgw >> 1;
        int oy = (4 - sparkleStep / 3) * imgw; // frame offset in the sprite strip
        int angle = 0;
        int scale = 0;
        int baseX = originX + 18;
        int baseY = originY + 18;

        for (i = 0; i < 36; i++)
        {
            long m = 1L << i;

            if ((m & Game.sparkleMask) == 0L)
                continue;

            int cx = baseX + 36 * (i % 6);
            int cy = baseY + 36 * (i / 6);
            int k = 0;

            for (k = 0; k < 32; k += 2)
            {

                g.setClip(0, 0, sw, sh);
                int dx = cx + fixedToInt(fixedMul(gridTable[k + 0], 1024 * (18 + 2 * sparkleStep)));
                int dy = cy + fixedToInt(fixedMul(gridTable[k + 1], 1024 * (18 + 2 * sparkleStep)));
                g.clipRect(dx - half, dy - half, imgw, imgw);

                char c = "".charAt((k >> 1) % 5);
                drawSpriteDefault(g,(int)c, dx - half, dy - half - oy,Graphics.LEFT | Graphics.TOP);
            }
        }

        g.setClip(0, 0, sw, sh);
    }

    //-----------------------------------------------------------------------
    // Black rounded panel with a white inset outline
    //-----------------------------------------------------------------------
    private static void drawRoundedPanel(Graphics g, int x, int y, int w, int h, int r)
    {
        // Save and restore the canvas clip.
        int sx = g.getClipX();
        int sy = g.getClipY();
        int sw_ = g.getClipWidth();
        int sh_ = g.getClipHeight();
        g.setClip(x, y, w, h);

        // Filled black round rect...
        g.setColor(0x000000);
        g.fillRoundRect(x, y, w, h, r, r);

        // ...with a white outline, drawn on x+2/y+2/width-4/height-4 so it sits
        // inset from the fill edge.
        g.setColor(0xffffff);
        g.drawRoundRect(x + 2, y + 2, w - 4 - 1, h - 4 - 1, r, r);

        g.setClip(sx, sy, sw_, sh_);
    }

    //-----------------------------------------------------------------------
    // Loading screen images
    //-----------------------------------------------------------------------
    private static void loadImages()
    {
        try
        {
        	imageLarge = Image.createImage("");
        	imageSmallA = Image.createImage("");
        	imageSmallB = Image.createImage("");
        	imageSmallC = Image.createImage("");
        }
        catch (Exception e)
        {
        }
    }

    private static void releaseImages()
    {
        imageLarge = null;
        imageSmallA = null;
        imageSmallB = null;
        imageSmallC = null;
    }

    //-----------------------------------------------------------------------
    // Loading screen with progress bar
    //-----------------------------------------------------------------------
    private static void drawLoadingBar(Graphics g)
    {
        g.setClip(0, 0,  screenWidth2,  screenHeight2);

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth2,  screenHeight2);

        int barWidth = 80 * screenWidth2  / 100;
        int barY;

        if (imageLarge != null)
        {
            int hd = 10 + imageLarge.getHeight() + 10;

            int boxy = ( screenHeight2 - hd) / 2;
            int y3 = boxy + 110;
            int y4 = boxy + 110;
            drawImageIfPresent(g, imageLarge, screenWidth2 / 2, boxy, Graphics.TOP | Graphics.HCENTER);

            barY = boxy + (hd - 10);

            // Every tenth progress step shows imageSmallB instead of
            // imageSmallC and the two imageSmallA frames.
            if(imageSmallC != null || imageSmallA != null || imageSmallB != null)
            {
	            int baseX = (screenWidth2 - imageLarge.getWidth())/2;
		            int x1 = baseX;
		            int x2 = baseX;
		            if(loadProgress < 15)
		            {
		            	x1 -= 2;
		            	x2 -= 2;
		            	y3 += 2;
		            	y4 += 2;
		            }
		            else if(loadProgress < 20){
		            	;
		            }
		            else if(loadProgress < 35){
		            	y3 += 2;
		            	y4 += 2;
		            }
		            else if(loadProgress < 55){
		            	;
		            }
		            else if(loadProgress < 80){
		            	x1 += 2;
		            	x2 += 2;
		            	y3 += 2;
		            	y4 += 2;
		            }
		            else{
		            	;
		            }

		            boolean blink = (loadProgress % 10) == 0;
		            if(!blink)
		            {
		            	g.setClip(10 + baseX, boxy + 110 - 4, imageSmallC.getWidth(), imageSmallC.getHeight());
		            	drawImageIfPresent(g, imageSmallC, 10 + baseX, boxy + 110 - 4, Graphics.TOP | Graphics.LEFT);

		            	g.setClip(14 + x1, y3, 6,6);
		            	drawImageIfPresent(g, imageSmallA, 14 + x1, y3 - 24, Graphics.TOP | Graphics.LEFT);

		            	g.setClip(23 + x2, y4, 6,6);
		            	drawImageIfPresent(g, imageSmallA, 23 + x2, y4 - 24, Graphics.TOP | Graphics.LEFT);
		            }
		            else
		            {
		            	g.setClip(14 + baseX - 4, boxy + 110 - 4, imageSmallB.getWidth(), imageSmallB.getHeight());
		            	drawImageIfPresent(g, imageSmallB, 14 + baseX - 4, boxy + 110 - 4, Graphics.TOP | Graphics.LEFT);
		            }
            }
        }
        else
        {
            barY = ( screenHeight2 - 10) / 2;
        }

        // Progress bar - a grey rounded track with a red fill.
        if (loadProgress > 0)
        {
            g.setClip(0, 0,  screenWidth2,  screenHeight2);

            int hh = 10;

            g.setColor(0x888888);
            g.fillRoundRect(( screenWidth2 - barWidth ) / 2, barY, barWidth, hh,3,3);
            drawGradientBar(g,( screenWidth2 - barWidth ) / 2            , barY + 1, barWidth/2,hh-3,0x88,0x88,0x88,0xee,0xee,0xee,false);
            drawGradientBar(g,( screenWidth2 - barWidth ) / 2 + barWidth/2, barY + 1, barWidth/2,hh-3,0xee,0xee,0xee,0x88,0x88,0x88,false);

            int fillWidth = Math.min((loadProgress ) * (barWidth-2) / 100 , barWidth - 2);
            g.setColor(0xCC0000);
            g.fillRoundRect(( screenWidth2 - barWidth ) / 2 + 1, barY + 1, fillWidth, hh - 2,3,3);
        }
    }

    //-----------------------------------------------------------------------
    // Badge flying into its slot in the bottom row
    //-----------------------------------------------------------------------
    private static void drawScroller(Graphics g)
    {
        // Vertical motion: the speed loses 1024 every frame.
        scrollAccel -= 1024;
        scrollOffset += scrollAccel;

        if (scrollOffset < scrollTarget * 1024 && fixedToInt(scrollX) == scrollTarget)
        {
            // Landed on the target: stop.
            scrollOffset = 0;
            scrollAccel = 0;
            isScrolling = false;
        }
        else if (scrollOffset < scrollRest && (fixedToInt(scrollX) != scrollTarget))
        {
            // Crossed the rest-boundary without reaching target: bounce back.
            scrollAccel = -scrollAccel;
            scrollOffset = scrollRest;
        }

        scrollX += (scrollSpeed);
        if (fixedToInt(scrollX) < scrollTarget)
            scrollX = scrollTarget * 1024; // snap horizontal scroll position to target

        int oy = screenHeight2 - 36;
        int idx = scrollIndex - 1;
        int ox = (18 * idx) + fixedToInt(scrollX);
        int dy = fixedToInt(scrollOffset);

        g.setClip(28 + ox, oy - dy, 36, 36);
        drawSpriteDefault(g,(int)"".charAt(idx),  28 + ox - 1, oy - dy - 1,Graphics.LEFT | Graphics.TOP);

        int px = 28 + ox + 9;
        int py = oy - dy + 18;
        g.clipRect(px, py, getImageWidth(160), getImageHeight(160));
        drawSpriteDefault(g, 160, px, py,Graphics.LEFT | Graphics.TOP);
        drawCountBadge(g, px, py, (long) idx);
    }

    //-----------------------------------------------------------------------
    // Starts the next badge: advances scrollIndex and resets its motion.
    //-----------------------------------------------------------------------
    private static void advanceScroller()
    {
        scrollIndex += 1;
        scrollX = 1024 * (sw - scrollIndex * 18);
        scrollOffset = scrollRest;
        scrollSpeed = -1024 * 3;
        scrollAccel = 1024 * 7;
        scrollTarget = 0;
        isScrolling = true;
    }

    // Number of thresholds reached by bonusTotal; each step needs
    // 10 more than the one before.
    static int countSteps()
    {
        int s = 0;

        for (int total = 0; total <= bonusTotal; total += 200 + 10 * s)
            s++;

        s--;
        return s;
    }

    private static void drawProgress(Graphics g)
    {
        int steps = countSteps();
        steps = steps % ("".length() + 1);

        if (steps == 0)
        {
            if ((countSteps() > 0) && (scrollIndex != 0))
                scrollDone = true;
            else
                scrollIndex = 0;
        }
        // Sequentially advances the scroller one step at a time.
        if (steps > scrollIndex)
        {
            advanceScroller();
        }

        int oy = screenHeight2 - 36;
        steps = isScrolling ? steps - 1 : steps;
        steps = scrollDone ? "".length() : steps;

        for (int i = 0; i < steps; i++)
        {
            int ox = 18 * i;

            g.setClip(28 + ox, oy - 0, 36, 36);
            drawSpriteDefault(g,(int) "".charAt(i),  28 + ox - 1, oy - 0 - 1,Graphics.LEFT | Graphics.TOP);

            int px = 28 + ox - 1 + 9;
            int py = oy - 0 - 1 + 18;
            g.clipRect(px, py, getImageWidth(160), getImageHeight(160));
            drawSpriteDefault(g, 160, px, py,Graphics.LEFT | Graphics.TOP);

            drawCountBadge(g, px, py, (long) i);

            drawLabelCell(g, 28 + ox - 1, oy - 0 - 1, 0, (long) i, false);
        }

        if (isScrolling)
            drawScroller(g);

        if (particlesActive)
            drawIntro(g);
    }

}
