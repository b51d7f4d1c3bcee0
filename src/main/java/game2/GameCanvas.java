package game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ObrBT;

/**
 * Full screen canvas rendering the game and handling user input.
 */
public final class GameCanvas extends FullScreenCanvas implements Runnable {

    /** background loop thread */
    private Thread loopThread = null;

    /** true while game loop should run */
    private boolean running = false;

	private Scene currentScreen;

	private Scene menuScreen;

	private Scene gameScreen;

    public MusicPlayer hud;

	public static int nextState = 2;
    public static Image buffer = Image.createImage(240, 320);

    /** frame size constants */
   	private final static int WIDTH = 240;
	private final static int HEIGHT = 320;

	/** canvas margins */
	private static int offsetX;
	private static int offsetY;

    /** dimensions as told by java ME */
	private static int screenWidth;
	private static int screenHeight;

    /** scene scheduling flags */
	private boolean pendingShow;
	private boolean pendingHide;

    /** runtime used for garbage collection pacing */
    private Runtime runtime = Runtime.getRuntime();

    /** thread sleep duration */
    private long sleepTime;

    private static long paintTime = 0;
    private static long lastPaintTime = 0;

    /** key events queue */
	private int[] keyCodes = new int[10];
	private int[] keyTypes = new int[10];
	private int queueTail;
	private int queueSize;

    /** last translated game action */
    public static int lastGameAction = 0;

    private void switchScreen(Scene screen, int mode) {
        clearKeys();

        // Switching to the screen already shown only clears the keys; the old screen is updated
        // before the new one starts in the given mode.
        if (currentScreen != screen) {
            if (currentScreen != null) {
                currentScreen.update();
            }

            currentScreen = screen;
            currentScreen.onKeyRepeat(mode);
        }
    }

	/**Loads the font, creates the HUD and the screens
	 * Initialises canvas size and offsets from its top left corner
	 */
	public GameCanvas() {
        ObrBT.instance.font = new BitmapFont2("/1.dat",ObrBT.instance);

        hud = new MusicPlayer();

		screenHeight = getHeight();
        screenWidth = getWidth();

		if (screenHeight < HEIGHT) {
			screenHeight = HEIGHT;
		}

		// Half the spare width and height centre the fixed 240 by 320 frame; screen heights below
		// 320 are raised so offsetY is never negative.
		offsetX = (screenWidth - WIDTH) >> 1;
		offsetY = (screenHeight - HEIGHT) >> 1;

        menuScreen = new GameFlowScreen(this, 9);

		gameScreen = new BoardCanvas(this, 0);
	}

	/** Opens game loop thread */
	public final void start() {
        switchScreen(menuScreen, 9);

		if (loopThread == null) {
			running = true;
			loopThread = new Thread(this);
			loopThread.start();
		}
	}

	/** Closes game loop thread */
	public final void stop() {
		running = false;
		loopThread = null;
	}

	/**the game's main loop
	 * manages frame rate and updates Scene objects
	 */
	public final void run() {
        // One frame per pass, targeting 40 ms, which is 25 frames a second; a slow frame only
        // yields instead of sleeping.
        while (running && loopThread == Thread.currentThread()) {
            try {
                long before = System.currentTimeMillis();

                // Visibility changes arrive on the system thread as flags and are applied here,
                // between ticks, so the scene is not changed mid frame.
                if(pendingHide){
                    hideCurrent();
                }

                // The scene is only ticked while its visible flag is false, which is what
                // hideCurrent and showCurrent set it to.
                if(!currentScreen.visible)
                currentScreen.tick(before);

                if(pendingShow){
                    showCurrent();
                }

                try {
                    //force a paint on the graphics pipeline
                    repaint();
                    // serviceRepaints blocks until paint finishes, so drawing never overlaps the
                    // next tick.
                    serviceRepaints();
                } catch (Exception ex) {
                }

                // A collection is forced whenever free memory falls below about 150 KB.
                if(runtime.freeMemory()<150000) System.gc();
                dispatchKeys();
                // After a screen change, queued keys are dropped so they do not reach the new
                // screen.
                if(processState()){
                     Thread.yield();
                     clearKeys();
                }

                sleepTime = 40 - (System.currentTimeMillis() - before);
                if (sleepTime > 0) {
					Thread.sleep(sleepTime);
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        }
	}


    /**Renders to the canvas using its own graphics pipeline
     */
    public final synchronized void paint(Graphics g) {
		 g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);

		// The four black bars cover the area outside the centred frame before drawing is
		// translated into it.
		g.fillRect(0, 0, offsetX, screenHeight);
		g.fillRect(screenWidth - offsetX, 0, offsetX, screenHeight);
		g.fillRect(offsetX, 0, WIDTH, (screenHeight - HEIGHT) >> 1);
		g.fillRect(offsetX, screenHeight - ((screenHeight - HEIGHT) >> 1),
					WIDTH, ((screenHeight - HEIGHT) >> 1) + 2);

		g.translate(offsetX, offsetY);

        currentScreen.render(g);
        try{
          Thread.sleep(10);
        }catch(Exception e){
        }
        // frames per second overlay
        if (BoardCanvas.debugMode) {
            paintTime = System.currentTimeMillis();
            // Two paints in the same millisecond count as one millisecond apart.
            int fps = 1000 / (int) Math.max(1, paintTime - lastPaintTime);

            g.setClip(0, 0, 20, 20);
            g.setColor(0);
            g.fillRect(0, 0, 20, 20);

            g.setColor(255, 255, 255);

            g.drawString(fps + "", 0, 0, 20);

            lastPaintTime = System.currentTimeMillis();
        }

        // free memory overlay
        if (BoardCanvas.musicOn) {
            g.setClip(0, 0, 80, 20);
            g.setColor(0);
            g.fillRect(0, 0, 80, 20);

            g.setColor(0xffffff);
            g.drawString(Runtime.getRuntime().freeMemory() + "", 0, 0, 20);
        }
	}

	/** renders a resizable element by repeating tiles of the sprite sheet
	 *an optional pivot column is drawn first on the left, then the area is filled
	 *with the main tile, partial tiles covering the remainders
	 *@param g the graphics engine to render to
	 *@param part the sprite sheet to draw from
	 *@param subpart source x of the main tile
	 *@param subsection source y of the tiles
	 *@param startW target x
	 *@param startH target y
	 *@param totalW target width
	 *@param totalH target height
	 *@param partsLength tile width
	 *@param partsHeight tile height
	 *@param pivot source x of the pivot column, 0 for none
	 */
	public static void drawTiled(Graphics g, SpriteSheet part, int subpart, int subsection, int startW, int startH, int totalW, int totalH, int partsLength, int partsHeight, int pivot) {
		int rowY = startH;
		if (pivot != 0) {
			int pivotW;
			// The pivot column is at most the rest of the tile after the pivot, and never wider
			// than the whole area.
			if (partsLength - pivot < totalW) {
				pivotW = partsLength - pivot;
			} else {
				pivotW = totalW;
			}
			for (int i = 0; i < totalH / partsHeight; i++) {
				part.drawRegion(g, pivot, subsection, startW, rowY, pivotW, partsHeight);
				rowY += partsHeight;
			}
			if (totalH % partsHeight > 0) {
				part.drawRegion(g, pivot, subsection, startW, rowY, pivotW, totalH % partsHeight);
			}
			startW += pivotW;
			totalW -= pivotW;
		}

		int y = startH;
		// Full tiles across, then one narrower tile for the remainder, e.g. width 20 with 6 pixel
		// tiles gives 3 tiles and a 2 pixel piece.
		int rows = totalW / partsLength;
		int extraCols = totalW % partsLength;
		for (int i = 0; i < totalH / partsHeight; i++) {
			for (int j = 0; j < rows; j++) {
				part.drawRegion(g, subpart, subsection, startW + j * partsLength, y, partsLength, partsHeight);
			}
			if (extraCols > 0) {
				part.drawRegion(g, subpart, subsection, startW + rows * partsLength, y, extraCols, partsHeight);
			}

			y += partsHeight;
		}
		// A shorter last row covers the height remainder.
		if (totalH % partsHeight > 0) {
			for (int j = 0; j < rows; j++) {
				part.drawRegion(g, subpart, subsection, startW + j * partsLength, y, partsLength, totalH % partsHeight);
			}
			if (extraCols > 0) {
				part.drawRegion(g, subpart, subsection, startW + rows * partsLength, y, extraCols, totalH % partsHeight);
			}
		}
	}

	/** draws a bar with left and right caps, a tiled middle and an optional centred label
	 * @param g graphics engine to render to
	 * @param part the sprite sheet to draw from
	 * @param pX left x
	 * @param pY top y
	 * @param totalW total width
	 * @param percent unused
	 * @param style index into the layout tables
	 * @param label text drawn in the middle, or null
	 */
	public static void drawBar(Graphics g, SpriteSheet part, int pX, int pY, int totalW, int percent, int style, byte[] label) {
		int start = 0;
		byte[] percent2 = label;
		int totalW2 = style;
		int pY2 = totalW;
		int pX2 = pY;
		SpriteSheet style2 = part;
		Graphics g2 = g;

		// start is always 0, so pX3 is simply pX.
		int pX3 = pX - (start == 1 ? pY2 / 2 : (start == 2 ? pY2 : 0));

		int y = pX3;
		int buttonW = LayoutConstants.slotWidths[totalW2];
		int buttonH = LayoutConstants.slotHeights[totalW2];
		int triggerX = LayoutConstants.slotXs[totalW2];
		int triggerY = LayoutConstants.slotYs[totalW2];

		style2.drawRegion(g2, triggerX, triggerY, pX3, pX2, buttonW, buttonH);
		// The right cap is drawn from the tile next to the left cap, flush with the right edge.
		style2.drawRegion(g2, triggerX + buttonW, triggerY, y + (pY2 - buttonW), (pX2), buttonW, buttonH);
		// The middle is tiled 6 pixels at a time between the two caps.
		drawTiled(g2, style2, LayoutConstants.cardXs[totalW2], LayoutConstants.cardYs[totalW2], pX3 + buttonW, (pX2), pY2 - (buttonW << 1), buttonH, 6, buttonH, 0);

		if (percent2 != null) {
			BitmapFont2 font = ObrBT.instance.font;
			font.select(LayoutConstants.enabledFlags[totalW2], LayoutConstants.clearFlags[totalW2]);
			font.drawText(g2, percent2, pX3 + (pY2 >> 1), (pX2) + ((buttonH - font.getLineHeight()) >> 1), 1);
		}
	}

	/**the following methods refer to changes in canvas visibility*/
	public final synchronized void showNotify() {
		pendingShow = true;
	}

	public final synchronized void hideNotify() {
		pendingHide = true;
    }

    private final synchronized void hideCurrent(){
        pendingHide = false;
        if(currentScreen!=null){    hud.setVisible(false);  currentScreen.setVisible(true);}
    }
    private final synchronized void showCurrent(){
        pendingShow = false;
         if(currentScreen!=null) currentScreen.setVisible(false);
    }

	/** Changes the current screen depending on the requested state */
	//return true if changes made
	private synchronized boolean processState() {
        boolean changes = false;
		// nextState 2 means no request; it is reset after every check, so a request is handled
		// once.
		switch(nextState){
            case 0 :
    			switchScreen(gameScreen, 0);
                changes = true;
                break;
            case 1 :
				switchScreen(menuScreen, 11);
    			changes = true;
                break;
			case 4 :
				switchScreen(new MapScene(this, 0), 0);
				changes = true;
                break;
		}
	    nextState = 2;
        return changes;
	}

	/**the following methods refer to key events*/
	public final void keyPressed(int keyCode) {
		queueKey(keyCode, 0);

    }

	public final void keyReleased(int keyCode) {
		queueKey(keyCode, 1);
	}

    public final void keyRepeated(int keyCode) {
		queueKey(keyCode, 2);
	}

	private synchronized void clearKeys(){
		queueTail = 0;
        queueSize = 0;
	}

	private synchronized void queueKey(int keyCode, int eventType) {
		keyCodes[queueTail] = keyCode;
		keyTypes[queueTail] = eventType;
		// The ring holds 10 events; more than 10 overwrite the oldest, and dispatchKeys caps the
		// count.
		queueTail = (queueTail + 1) % 10;
		queueSize++;
	}

	private synchronized void dispatchKeys()
	{
		if(queueSize>10) queueSize = 10;
		while(queueSize>0)
		{
			// The head is the oldest unread slot, counted back from the tail; adding 10 keeps it
			// non-negative.
			int queueHead = (10+queueTail - queueSize)%10;

			int keyCode = keyCodes[queueHead];
			int eventType = keyTypes[queueHead];

			queueSize--;

            GameCanvas.lastGameAction = 0;

            try{
                GameCanvas.lastGameAction = getGameAction(keyCode);
            }catch(Exception e){GameCanvas.lastGameAction =0;}

            switch(eventType){
                case 0:
                    currentScreen.onKeyDown(keyCode);
                    break;
                case 1:
                    currentScreen.onEvent(keyCode);
                    break;
                case 2:
                    currentScreen.onKeyUp(keyCode);
                    break;
            }

            //one active key input only
            if(currentScreen.active){
				queueSize = 0;
				return;
			}
		}
	}

    /**translates gameCodes to game actions
     */
    public final int getGameAction(int keyCode){
        int gameAction = 0;
        try{
            gameAction = super.getGameAction(keyCode);
        }catch(Exception e){
            return 0;
        }
        return gameAction;
    }
}
