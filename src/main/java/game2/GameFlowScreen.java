/*
 * Runs the front-end screens as a state machine: a timed name logo and splash, then menus, an
 * entry list, a yes/no screen for host.hud, options, credits, version text, a quit confirmation
 * and a start prompt. tick counts 2000 ms on each timed screen, then calls setState. onKeyDown
 * turns soft keys, FIRE and UP/DOWN into transitions for the current state. setState opens the
 * shared Dialog and sets the bar texts and overlay, which render draws over the buffered
 * background. GameData statics, the tracked selection and cursor slots 0 and 1 carry choices
 * between screens.
 */
package game2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unity.Bundlet;

import unnamed.ObrBT;

public final class GameFlowScreen extends Scene
{
	/**
	 * GAME_MENU needs codes 0 to 6 to match the order of its menu entries, because the chosen
	 * index goes straight to setState.
	 */
	public static final byte GAME_LOGO = 0;
	public static final byte MENU = 1;
	private static final byte INFORMATION = 2;
	private static final byte CREDITS = 3;
	private static final byte WELCOME_MSG = 4;
	private static final byte BROWSE_MORE_GAMES = 5;

	protected static final byte ERROR_MSG = 6;

	protected static final byte START_GAME = 8;

	protected static final byte GAME_MENU = 11;
	protected static final byte GAME_SELECT_IN_GAME = 12;

	public static final byte GAME_SPLASH = 10;
	protected static final byte GAME_NAME = 9;

	protected static final byte SURE_QUIT = 13;
	protected static final byte MUSICSWITCH = 15;

	protected static final byte SELECTIONLOGO_MENU = 16;

	protected static final byte SELECTIONLOGO_INFO = 31;

	protected static final byte WELCOME_MSG_FOR_DIFFICULTY = 23;

	/**
	 * Some setState cases overwrite this again after entering, such as MENU, BROWSE_MORE_GAMES and
	 * MUSICSWITCH.
	 */
	private int state;

	private GameCanvas host = null;
	// Dialog keeps its state in static members; this field only names it.
	private static Dialog dialog;
	/**
	 * Clock value from the previous tick, or -1 while the next timed screen has not started
	 * counting.
	 */
	private long lastTick = -1;
	/**
	 * State at the last key press; MUSICSWITCH reads it back to return to that screen.
	 */
	private int prevState = -1;
	/**
	 * Wrapped lines that render draws over the screen; every setState clears this before the new
	 * state may rebuild it.
	 */
	private byte[][] overlayImages = null;
	/**
	 * Overlay layout filled by setImageLayout: the x and y, a Graphics anchor, the last drawLines
	 * argument and the two font.select arguments.
	 */
	private int imageX = 0;
	private int imageY = 0;
	private int imageAnchor = 0;
	private int imageFlags = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean drawing = false;

	// soft key and background texts
	private byte[] bgImage = null;
	/**
	 * render hands bgImage to GameCanvas.drawBar at the top, and drawFooter prints midImage on the
	 * left soft key and footerImage on the right; null leaves that side blank.
	 */
	private byte[] midImage = null;
	private byte[] footerImage = null;

	private GameData selection;
	/**
	 * Screen that ERROR_MSG goes back to on any answer but 0 and on the back key.
	 */
	private int returnState;
	private String catalogUrl;
	/**
	 * True only when the UNITYGAMECATALOGURL property is set and non-empty; GAME_MENU adds the
	 * catalogue item only then.
	 */
	private boolean hasCatalogUrl;
	/**
	 * Milliseconds counted on the current timed screen.
	 */
	private long elapsed;
	/**
	 * Key sequence accumulator, -1 while no sequence is being read; cheatByte counts the keys
	 * taken so far.
	 */
	private int cheatCode = -1;
	private byte cheatByte = 0;
	private static boolean pendingRetry = false;

	/**
	 * Starts on GAME_NAME with stage 0 resources loaded; tick moves on from there.
	 */
	public GameFlowScreen(GameCanvas hostCanvas, int selectionIndex)
	{
		this.active = true;
		host = hostCanvas;
		state = GAME_NAME;

		// Its progress value is -1 until an entry is chosen, which tick and SURE_QUIT both test.
		selection = ObrBT.instance.statsTracker;

		Resources.loadStage(0);

		catalogUrl = ObrBT.instance.getAppProperty("UNITYGAMECATALOGURL");
		if (catalogUrl != null && !catalogUrl.equals(""))
		{
			hasCatalogUrl = true;
		}
		else
		{
			hasCatalogUrl = false;
		}
		return;
	}

	/**
	 * The argument is treated as a running clock: each call adds its difference from the previous
	 * value to elapsed, and the first call on a timed screen only records it.
	 */
	public final void tick(long dt)
	{
		if ((state == GAME_NAME) || (state == GAME_SPLASH))
		{
			if (lastTick == -1)
			{
				elapsed = 0;
				lastTick = dt;
			}
			else
			{
				elapsed += dt - lastTick;
				lastTick = dt;
				// After more than 2000 ms the timed screen ends; lastTick goes back to -1 so the
				// next timed screen counts from zero.
				if (elapsed > 2000)
				{
					BitmapFont2 font = ObrBT.instance.font;
					lastTick = -1;

					if (state == GAME_NAME)
					{
						// With several entries and none chosen, the list comes first; otherwise
						// the font page is picked, page 0 for a single entry or no choice and else
						// the stored one (progress 2 loads page 2), and the splash follows.
						if ((font.getAllEntries().length > 1) && (selection.getProgress() == -1))
						{
							setState(GAME_SELECT_IN_GAME,0);
						}
						else
						{
							if (font.getAllEntries().length == 1)
							{
								ObrBT.instance.font.loadPage(0);
								selection.setProgress((byte) 0);
							}
							else if (selection.getProgress() == -1)
							{
								ObrBT.instance.font.loadPage(0);
								selection.setProgress((byte) 0);
							}
							else
							{
								ObrBT.instance.font.loadPage(selection.getProgress());
							}
							setState(GAME_SPLASH,0);
						}

						// render no longer draws the logo after this state, so the image is
						// released for collection.
						Resources.logo = null;
						System.gc();
					}
					else if (state == GAME_SPLASH)
					{
						setState(GAME_MENU,0);
						Resources.splash = null;
					}
				}
			}
		}
	}

	/**
	 * Draws in layers: buffered background, top bar and soft key bar, state artwork, overlay text,
	 * then the dialog on top.
	 */
	public final void render(Graphics g)
	{
		drawing = true;// Signal to repaint that we are doing a bitmap draw that needs to be copied to screen.

		if (drawing)
		{
			g.drawImage(GameCanvas.buffer, 0, 0, Graphics.LEFT|Graphics.TOP);
		}

		drawFooter(g, bgImage, midImage, footerImage);

		BitmapFont2 font = ObrBT.instance.font;
		font.select(0, 0);

		switch (state)
		{
			case INFORMATION:
			case GAME_MENU:
				// Draw the logo
				int licenseY = 96 - LayoutConstants.slotHeights[2];
				if(licenseY<LayoutConstants.slotHeights[0])
				{
					// drawRegion takes source x and y, then destination x and y, then width and
					// height.
					Resources.sprites.drawRegion(g, 53, 38, 173, LayoutConstants.slotHeights[0], 67, 320-(LayoutConstants.slotHeights[0]+LayoutConstants.slotHeights[2]));
					Resources.sprites.drawRegion(g, 41,62, 161, LayoutConstants.slotHeights[0]+23, 12,16);
					Resources.sprites.drawRegion(g,47,140,167, licenseY+101,6,19);
				}
				else 
				{
					Resources.sprites.drawRegion(g, 53, 38, 173, licenseY, 67, 224);
					Resources.sprites.drawRegion(g, 41,62, 161, licenseY+23, 12,16);
					Resources.sprites.drawRegion(g,47,140,167, licenseY+101,6,19);
				}
				break;

			case GAME_NAME:
				// Draw the logo on white
				g.setColor(0xffffff);
				// 240 by 320 is the screen size assumed throughout.
				g.fillRect(0, 0, 240, 320);
				g.drawImage(Resources.logo, 49, 109, Graphics.LEFT|Graphics.TOP);
				break;

			case GAME_SPLASH:
				g.drawImage(Resources.splash, 0, 0, Graphics.LEFT|Graphics.TOP);
				break;

			case WELCOME_MSG_FOR_DIFFICULTY:
				// Draw the text
				font.select(1, 0);

				// The message wraps at 194 pixels and starts one line below the top bar, at x 30.
				byte[][] text = font.wrapText(font.getPage(119), 194, 1);
				font.drawLines(g, text, 30, LayoutConstants.slotHeights[0]+font.getLineHeight(), Graphics.LEFT|Graphics.TOP, 0);
				// Places the prompt below the wrapped text, e.g. panelMargin 40, line height 16
				// and 5 lines give (320 - 40 + 80) >> 1 = 180.
				int i = (320 - LayoutConstants.panelMargin + font.getLineHeight() * text.length) >> 1;
				font.select(0, 0);
				// Subtracting half the measured width from 120 centres the text on the 240-pixel
				// screen.
				font.drawText(g, font.getPage(115), 120 - (font.measure(font.getPage(115)) >> 1), i, Graphics.LEFT|Graphics.TOP);
				break;

			default:
				break;
		}

		if(overlayImages != null)
		{
			// The font settings stored by setImageLayout are applied just for the overlay.
			font.select(offsetX, offsetY);
			int flags = imageFlags;
			font.drawLines(g, overlayImages, imageX, imageY, imageAnchor, flags);
		}
		if (dialog.active)
		{
			dialog.paint(g);
		}
		drawing = false;
	}

	/**
	 * Key code -6 or FIRE confirms, -7 goes back, and UP or DOWN refreshes the highlighted entry;
	 * the three blocks run in order and each may change the state.
	 */
	public final void onKeyDown(int keyflags)
	{
		// A fixed key sequence starting with '#' toggles BoardCanvas.paused.
		if(cheatCode==-1 && keyflags == 35)
		{
			cheatByte=0;
			cheatCode=0;
		}
		if(cheatCode!=-1)
		{
			// Each key shifts the accumulator two bits left and ORs in its code. The toggle fires
			// only when the seventh key gives the target value. The sequence is dropped once more
			// than seven keys are read or the value passes the target.
			cheatCode<<=2;
			cheatCode|=keyflags;
			cheatByte++;
			if(cheatByte==7 && cheatCode == 180223)
			{
				BoardCanvas.paused = !BoardCanvas.paused;
			}
			if(cheatByte>7 || cheatCode>180223)
			{
				cheatCode=-1;
				cheatByte=0;
			}
		}

		drawing = true;// Signal to repaint that we are doing a bitmap draw that needs to be copied to screen.

		GameCanvas host = this.host;

		BitmapFont2 font = ObrBT.instance.font;
		int action = GameCanvas.lastGameAction;
		// Every branch below acts on the index that dialog.moveSelection returns for this action.
		int selection = dialog.moveSelection(action);

		// Recorded before any change so that MUSICSWITCH can restore the screen the key was
		// pressed on.
		prevState = state;

		if ((keyflags == -6)|| (action == Canvas.FIRE))
		{
			switch (state)
			{
				case INFORMATION:
					// Index 0 gives MUSICSWITCH and index 1 gives SELECTIONLOGO_MENU, since the
					// target is MUSICSWITCH plus the index.
					if (selection > 1)
					{
						setByte(1, selection);
					}
					setState((byte) (MUSICSWITCH + selection),0);
					break;

				case ERROR_MSG:
					// Answer 0 exits the application; any other returns to the remembered screen
					// with cursor slot 0.
					if (selection == 0)
					{
						ObrBT.instance.exitApp();
						break;
					}
					setState(returnState,getByte(0));
					break;

				case START_GAME:
					// Starting play resets the frame counter and sets GameCanvas.nextState to 4.
					GameData.frameCounter = 0;
					GameCanvas.nextState = 4;
					break;

				case GAME_MENU:
					// Cursor slot 0 keeps the menu position for later returns to GAME_MENU.
					setByte(0, selection);
					// At level 1 the menu has no first entry, so the index moves up one to keep
					// entry i tied to state i.
					if (GameData.currentLevel == 1)
					{
						selection++;
					}

					// Without a catalogue URL the menu lacks that item and index 5 is the quit
					// item. At level 1, cursor 4 becomes 5, ERROR_MSG is entered, then 6 (also
					// ERROR_MSG) is set again. The second entry sees ERROR_MSG as the previous
					// state and returns to GAME_MENU.
					if (hasCatalogUrl == false && (byte) selection == BROWSE_MORE_GAMES)
					{
						setState(ERROR_MSG,0);
						selection++;
					}
					pendingRetry = false;
					setState((byte) selection,0);
					break;

				case GAME_SELECT_IN_GAME:
					// this.selection is the tracked data, not the local index that shadows it.
					this.selection.setProgress((byte) selection);
					font.loadPage(selection);
					setState(SURE_QUIT,0);
					break;

				case SURE_QUIT:
					setState(GAME_SPLASH,0);
					// The splash is entered before the answer is applied. Answer 0 turns host.hud
					// on and starts track 0 looping, any other turns it off.
					if (selection == 0)
					{
						host.hud.enable();
						host.hud.play(0, true);
						break;
					}
					host.hud.disable();
					break;

				case SELECTIONLOGO_MENU:
					dialog.active = true;
					this.selection.setProgress((byte) selection);
					font.loadPage(selection);
					setState(INFORMATION,getByte(1));
					break;

				case WELCOME_MSG_FOR_DIFFICULTY:
					setState(GAME_MENU,getByte(0));
					break;

				case SELECTIONLOGO_INFO:
					if (selection == 0)
					{
						// Answer 0 starts over with fresh GameData values and saves them before
						// the start prompt.
						GameData.currentLevel = 1;
						GameData.score = 0;
						GameData.frameCounter = 0;
						GameData.difficulty = 0;
						GameData.lives = 1;
						GameData.maxLevel = 1;
						this.selection.saveState();

						setState(START_GAME,0);
						break;
					}
					setState(GAME_MENU,getByte(0));
					break;

				default:
					break;
			}
		}

		if (keyflags == -7)
		{
			switch (state)
			{
				case INFORMATION:
				case CREDITS:
				case WELCOME_MSG:
				case SELECTIONLOGO_INFO:
					setState(GAME_MENU,getByte(0));
					break;

				case ERROR_MSG:
					setState(returnState,getByte(0));
					break;

				case GAME_SELECT_IN_GAME:
					// Leaving the list keeps the highlighted entry, then shares the quit
					// confirmation below.
					dialog.active = true;
					this.selection.setProgress((byte) selection);
					font.loadPage(selection);
					// falls through to the quit confirmation
				case SURE_QUIT:
				case GAME_MENU:
					// Cursor slot 0 is overwritten with the current index before the confirmation
					// opens.
					setByte(0, selection);
					setState(ERROR_MSG,0);
					break;

				case SELECTIONLOGO_MENU:
					setState(INFORMATION,getByte(1));
					break;

				default:
					break;
			}
		}

		// Moving the highlight swaps the top bar, soft key texts and preview to that entry; the
		// right key uses field 1 in the list and field 2 in SELECTIONLOGO_MENU.
		if (action == Canvas.UP || action == Canvas.DOWN)
		{
			switch (state)
			{
				case GAME_SELECT_IN_GAME:
					dialog.active = true;
					
					bgImage = font.getEntry(selection, 3);
					midImage = font.getEntry(selection, 0);
					footerImage = font.getEntry(selection, 1);
					
					// Preview of the highlighted entry.
					overlayImages = new byte[][] { font.getEntry(selection, 4) };
					return;
					
				case SELECTIONLOGO_MENU:
					dialog.active = true;
					
					bgImage = font.getEntry(selection, 3);
					midImage = font.getEntry(selection, 0);
					footerImage = font.getEntry(selection, 2);
					
					// Preview of the highlighted entry.
					overlayImages = new byte[][] { font.getEntry(selection, 4) };
					break;

				default:
					break;
			}
		}
	}


	/**
	 * Enters a state and sets up its dialog, bar texts and overlay; list states pass setting to
	 * dialog.open. Some cases recurse into another state or change state again after entry.
	 */
	private void setState(int nextState, int setting)
	{
		overlayImages = null;
		drawing = true;// Signal to repaint that we are doing a bitmap draw that needs to be copied to screen.

		BitmapFont2 font = ObrBT.instance.font;

		// Kept so ERROR_MSG can remember which screen to return to.
		int prevstate = state;
		state = nextState;

		// Immediate processes:
		switch (state)
		{
			case GAME_LOGO:
				// Only difficulty 1 sees the welcome message first. That screen saves difficulty
				// 3, so a later GAME_LOGO goes straight to nextState 4.
				if (GameData.difficulty != 1)
				{
					GameCanvas.nextState = 4;
					return;
				}
				setState(WELCOME_MSG_FOR_DIFFICULTY,0);
				return;

			case MENU:
				dialog.active = false;
				if (GameData.currentLevel != 1)
				{
					this.state = SELECTIONLOGO_INFO;
					showImage(20, 120, LayoutConstants.panelRight - (font.getLineHeight() << 1), 210, 3, 0, 0, 0);
					bgImage = font.getPage(3);
					footerImage = font.getPage(94);
					dialog.open(new byte[][] { font.getPage(90), font.getPage(91) }, 0, 0, true, 120,
							LayoutConstants.panelRight + font.getLineHeight());
					return;
				}
				setState(START_GAME,0);
				return;

			case INFORMATION:
			{
				int length = font.getAllEntries().length;
				byte[][] items;
				if (length > 1 && this.state == INFORMATION)
				{
					items = new byte[][] {
							font.concat(new byte[] { 1, host.hud.enabled ? (byte) 2 : (byte) 3 }, font.getPage(15)),
							font.concat(font.getPage(-1), font.getEntry(selection.getProgress(), 5)) };
				}
				else
				{
					items = new byte[][] {
							font.concat(new byte[] { 1, host.hud.enabled ? (byte) 2 : (byte) 3 }, font.getPage(15)) };
				}
				midImage = font.getPage(93);
				bgImage = font.getPage(5);
				footerImage = font.getPage(94);
				dialog.open(items, 2, setting, false, 86, LayoutConstants.panelRight);
				return;
			}

			case CREDITS:
			{
				dialog.active = false;
				midImage = null;
				overlayImages = null;
				// The first line is page 50 passed through terminate with byte 70 twice, followed
				// by page 52; the second line is page 53 passed through terminate once.
				byte[] top = font.terminate(font.getPage(50), (byte) 70);
				byte[] bottom = font.terminate(font.getPage(53), (byte) 70);
				byte[] page = font.concat(font.terminate(top, (byte) 70),font.getPage(52));
				byte[][]lines = {page, bottom};
				// The y given is the middle of the area above the soft key bar.
				dialog.open(lines, 3, 0, false, 120, (320-LayoutConstants.slotHeights[2])>>1);
				bgImage = font.getPage(6);
				footerImage = font.getPage(94);
				return;
			}

			case WELCOME_MSG:
				// The first '%' in page 18 is replaced with the MIDlet-Version property, and the
				// result is wrapped at 210 pixels around x 120.
				setImageLayout(font.replaceFirst(font.getPage(18), BitmapFont2.encode("%"), BitmapFont2.encode(ObrBT.instance.getAppProperty("MIDlet-Version"))), 120, LayoutConstants.panelRight, 210, 3, 0, 0, 0);
				dialog.active = false;
				bgImage = font.getPage(7);
				footerImage = font.getPage(94);
				midImage = null;
				return;

			case BROWSE_MORE_GAMES:
				// Open the game catalogue; a true result means the MIDlet has to exit first.
				if (hasCatalogUrl)
				{
					boolean catalogueLoaded;
					try
					{
						host.hud.stop(false);
						Bundlet midlet = ObrBT.instance;
						// state becomes GAME_MENU before the request, so the menu stays current if
						// the request returns false or throws.
						state = GAME_MENU;
						catalogueLoaded = midlet.platformRequest(catalogUrl);
					}
					catch (Exception e)
					{
						break;
					}
					if (catalogueLoaded)
					{
						ObrBT.instance.exitApp();
						break;
					}
				}
				return;

			case ERROR_MSG:
				// Quit confirmation; remembers the screen to go back to.
				dialog.open(new byte[][] { font.getPage(90), font.getPage(91) }, 0, 0, true, 120,
						LayoutConstants.panelRight + font.getLineHeight());
				showImage(19, 120, LayoutConstants.panelRight - (font.getLineHeight() << 1), 210, 3, 0, 0, 0);
				bgImage = font.getPage(9);
				footerImage = font.getPage(94);
				// Re-entering from ERROR_MSG, as the menu's quit path does, returns to GAME_MENU
				// instead of back to the confirmation.
				if (prevstate == ERROR_MSG)
				{
					returnState = GAME_MENU;
					return;
				}
				returnState = prevstate;
				break;

			case START_GAME:
				font.select(1, 0);
				// Page 23 is wrapped into the overlay, drawn with font settings (1, 0) and anchor
				// 6, Graphics.LEFT|VCENTER, at x 15.
				showImage(23, 15, LayoutConstants.panelRight, 210, 6, 0, 1, 0);
				dialog.active = false;
				bgImage = font.getPage(22);
				midImage = font.getPage(92);
				footerImage = null;
				return;

			case GAME_SPLASH:
				dialog.active = false;
				return;

			case GAME_MENU:
				// Page 120 leads when past level 1 at difficulty 3, and page 2 when past level 1
				// otherwise; at level 1 there is no leading entry. Page 8 appears only with a
				// catalogue URL. onKeyDown depends on this order.
				if (hasCatalogUrl)
				{
					if (GameData.currentLevel > 1 && GameData.difficulty == 3)
					{
						dialog.open(new byte[][] { font.getPage(120), font.getPage(3), font.getPage(5), font.getPage(6),
								font.getPage(7), font.getPage(8), font.getPage(9) }, 1, setting, false, 80,
								LayoutConstants.panelRight);
					}
					else if (GameData.currentLevel > 1)
					{
						dialog.open(new byte[][] { font.getPage(2), font.getPage(3), font.getPage(5), font.getPage(6),
								font.getPage(7), font.getPage(8), font.getPage(9) }, 1, setting, false, 80,
								LayoutConstants.panelRight);
					}
					else
					{
						dialog.open(new byte[][] { font.getPage(3), font.getPage(5), font.getPage(6), font.getPage(7),
								font.getPage(8), font.getPage(9) }, 1, setting, false, 80, LayoutConstants.panelRight);
					}
				}
				else if (GameData.currentLevel > 1 && GameData.difficulty == 3)
				{
					dialog.open(new byte[][] { font.getPage(120), font.getPage(3), font.getPage(5), font.getPage(6),
							font.getPage(7), font.getPage(9) }, 1, setting, false, 80, LayoutConstants.panelRight);
				}
				else if (GameData.currentLevel > 1)
				{
					dialog.open(new byte[][] { font.getPage(2), font.getPage(3), font.getPage(5), font.getPage(6),
							font.getPage(7), font.getPage(9) }, 1, setting, false, 80, LayoutConstants.panelRight);
				}
				else
				{
					dialog.open(new byte[][] { font.getPage(3), font.getPage(5), font.getPage(6), font.getPage(7),
							font.getPage(9) }, 1, setting, false, 80, LayoutConstants.panelRight);
				}
				bgImage = font.getPage(4);
				midImage = font.getPage(96);
				footerImage = font.getPage(9);
				return;

			case GAME_SELECT_IN_GAME:
			{
				drawing = true;
				// The background is painted into the shared buffer here, since render only copies
				// the buffer.
				drawBackground( GameCanvas.buffer.getGraphics() );

				dialog.open(font.getAllEntries(), 0, 0, true, 120, LayoutConstants.panelRight);

				// Entry 0's preview text is placed at the list top the dialog reports.
				int sign = dialog.getListTop();
				setImageLayout(font.getEntry(0, 4), 120, sign, 210, 17, 0, 0, 0);

				bgImage = font.getEntry(0, 3);
				midImage = font.getEntry(0, 0);
				footerImage = font.getEntry(0, 1);
				return;
			}

			case SURE_QUIT:
				drawing = true;// Signal to repaint that we are doing a bitmap draw that needs to be copied to screen.
				drawBackground(GameCanvas.buffer.getGraphics());

				// Unless the list still needs a choice, the font page is resolved the same way as
				// in tick.
				if (!(font.getAllEntries().length > 1 && selection.getProgress() == -1))
				{
					if (font.getAllEntries().length == 1)
					{
						ObrBT.instance.font.loadPage(0);
						selection.setProgress((byte) 0);
					}
					else if (selection.getProgress() == -1)
					{
						ObrBT.instance.font.loadPage(0);
						selection.setProgress((byte) 0);
					}
					else
					{
						ObrBT.instance.font.loadPage(selection.getProgress());
					}
				}

				dialog.open(new byte[][] { font.getPage(90), font.getPage(91) }, 0, 0, true, 120,
						LayoutConstants.panelRight);
				showImage(1, 120, LayoutConstants.panelRight - (font.getLineHeight() << 1), 210, 3, 0, 0, 0);
				bgImage = font.getPage(15);
				midImage = font.getPage(96);
				footerImage = font.getPage(9);
				return;

			case MUSICSWITCH:
				if (host.hud.enabled)
				{
					host.hud.disable();
					host.hud.stop(false);
				}
				else
				{
					host.hud.enable();
					host.hud.play(0, true);
				}
				// The dialog's mark follows the new host.hud state. state then reverts to the
				// screen recorded in onKeyDown without reopening its dialog.
				dialog.markAnswer(host.hud.enabled);
				// return to previous screen
				this.state = prevState;
				bgImage = font.getPage(5);
				midImage = font.getPage(93);
				footerImage = font.getPage(94);
				return;

			case SELECTIONLOGO_MENU:
				// The list opens with the stored progress as its starting entry.
				dialog.open(font.getAllEntries(), 0, selection.getProgress(), true, 120, LayoutConstants.panelRight);
				setImageLayout(font.getEntry(selection.getProgress(), 4), 120, dialog.getListTop(), 210, 17, 0, 0, 0);
				bgImage = font.getEntry(selection.getProgress(), 3);
				midImage = font.getEntry(selection.getProgress(), 0);
				footerImage = font.getEntry(selection.getProgress(), 2);
				return;

			case WELCOME_MSG_FOR_DIFFICULTY:
				dialog.active = false;
				midImage = font.getPage(95);
				footerImage = null;
				bgImage = font.getPage(116);
				// With difficulty 3 saved, a later GAME_LOGO no longer leads here.
				GameData.difficulty = 3;
				selection.saveState();
				return;

			default:
				break;
		}
	}

	/**
	 * The argument is used as the state to enter. A visible screen is only hidden; otherwise
	 * missing sprite sheets are loaded, the background is redrawn into the buffer, and setState
	 * runs.
	 */
	public final void onKeyRepeat(int keyCode)
	{

		if (visible)
		{
			setVisible(false);
			return;
		}

		try
		{
			if (Resources.tiles == null)
			{
				Resources.tiles = new SpriteSheet("/tiles.png");
			}

			if (Resources.sprites == null)
			{
				Resources.sprites = new SpriteSheet("/graphics3.png");
			}
		}
		catch (Exception e)
		{
		}

		// Draw the background. - a little slow.
		drawing = true;// Signal to repaint that we are doing a bitmap draw that needs to be copied to screen.
		drawBackground(GameCanvas.buffer.getGraphics());

		setState((byte)keyCode,0);
	}

	/**
	 * Releases the logo and splash images for collection.
	 */
	public final void update()
	{
		Resources.logo = null;
		Resources.splash = null;
		System.gc();
	}

	/**
	 * Paints bands anchored to the bottom: a tiled top block ending above the tile row, an
	 * alternating tile row, a middle block, then the soft key bar at 320 - slotHeights[2].
	 */
	public static void drawBackground( Graphics g)
	{
		// Draw the tiled background
		SpriteSheet image = Resources.sprites;
		
		int y0 = 320 - LayoutConstants.slotHeights[2] - LayoutConstants.buttonSizes[0] - LayoutConstants.buttonSizes[1] - LayoutConstants.buttonSizes[2];
		// y0 is clamped at 0 so the top block starts on screen even when the bands are taller than
		// the screen.
		int top = y0 < 0 ? 0 : y0;

		// Fill the background.
		g.setColor(0xC83B0A);
		g.fillRect(0, 0, 240, 320);

		// Draw the top tiled block.
		GameCanvas.drawTiled(g, image, LayoutConstants.buttonXs[0], LayoutConstants.buttonYs[0], 0, top, 240,
				LayoutConstants.buttonSizes[0], LayoutConstants.buttonWidths[0], LayoutConstants.buttonSizes[0],
				LayoutConstants.buttonWidths[0]);

		int rowY = 320 - LayoutConstants.slotHeights[2] - LayoutConstants.buttonSizes[2] - LayoutConstants.buttonSizes[1];

		// Draw the row of alternating tiles.
		for (int i = 0; i < 240; i += LayoutConstants.buttonWidths[2] + LayoutConstants.buttonWidths[3])
		{
			GameCanvas.drawTiled(g, image, LayoutConstants.buttonXs[2], LayoutConstants.buttonYs[2], i, rowY, 240,
					LayoutConstants.buttonSizes[1], LayoutConstants.buttonWidths[2], LayoutConstants.buttonSizes[1],
					LayoutConstants.buttonWidths[2]);
			GameCanvas.drawTiled(g, image, LayoutConstants.buttonXs[3], LayoutConstants.buttonYs[3],
					i + LayoutConstants.buttonWidths[2], rowY, 240, LayoutConstants.buttonSizes[1],
					LayoutConstants.buttonWidths[3], LayoutConstants.buttonSizes[1], LayoutConstants.buttonWidths[3]);
		}

		int midY = rowY + LayoutConstants.buttonSizes[3];

		// Draw the middle block tiled.
		GameCanvas.drawTiled(g, image, LayoutConstants.buttonXs[1], LayoutConstants.buttonYs[1], 0, midY, 240,
				LayoutConstants.buttonSizes[1], LayoutConstants.buttonWidths[1], LayoutConstants.buttonSizes[1],
				LayoutConstants.buttonWidths[1]);

		short y = (short) (320 - LayoutConstants.slotHeights[2]);
		// Fill the soft key bar.
		g.setColor(0x4F2102);
		// The bar spans x -1 to 241, so the outline's side edges fall off screen and only its top
		// and bottom lines show.
		g.fillRect(-1,y,242,LayoutConstants.slotHeights[2]);

		// Outline the soft key bar.
		g.setColor(0xD15110);
		g.drawRect(-1,y,242, LayoutConstants.slotHeights[2]);
	}

	/**
	 * Draws the top bar with bgImage and refills the soft key bar from one pixel below its top
	 * edge. midImage goes on the left and footerImage on the right, each inset by glyphWidth(54)
	 * and centred vertically in the bar.
	 */
	public static void drawFooter(Graphics g, byte[] bgImage, byte[] midImage, byte[] footerImage)
	{
		GameCanvas.drawBar(g, Resources.gameCover, 7, 0, 226, 0, 0, bgImage);

		BitmapFont2 font = ObrBT.instance.font;

		short y0 = (short) (320 - LayoutConstants.slotHeights[2]);

		// Fill the soft key bar.
		g.setColor(0x4F2102);
		g.fillRect(0, y0 + 1, 240, LayoutConstants.slotHeights[2]);

		font.select(1, 0);

		// Left
		if (midImage != null)
		{
			font.drawText(g, midImage, font.glyphWidth(54), y0 + (LayoutConstants.slotHeights[2] >> 1), Graphics.LEFT|Graphics.VCENTER);
		}

		// Right
		if (footerImage != null)
		{
			font.drawText(g, footerImage, 240 - font.glyphWidth(54), y0 + (LayoutConstants.slotHeights[2] >> 1), Graphics.RIGHT|Graphics.VCENTER);
		}
	}

	/**
	 * Releasing a key whose last game action was UP or DOWN runs onKeyDown again with that key
	 * code.
	 */
	public final void onKeyUp(int keyCode)
	{
		int action;
		action = GameCanvas.lastGameAction;
		
		if (action == Canvas.UP || action == Canvas.DOWN)
		{
			onKeyDown(keyCode);
		}
	}

	/**
	 * Hiding marks the screen for redraw and moves BROWSE_MORE_GAMES back to the menu.
	 */
	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if(!visible)
		{
			drawing = true;
			if (state == BROWSE_MORE_GAMES)
			{
				setState(GAME_MENU,0);
			}
		}
	}

	/**
	 * Wraps font page text at 210 pixels into the overlay, passing null text so setImageLayout
	 * does not wrap again, and 0 for scale and flags; anchor 3 (Graphics.HCENTER|VCENTER) centres
	 * lines on x 120.
	 */
	private void showImage(int text, int spriteAnchor, int y, int limit, int w, int scale, int anchor, int flags)
	{
		setImageLayout(null,  spriteAnchor, y, 210, w, 0, anchor, 0);
		overlayImages = ObrBT.instance.font.wrapPage(text, 210, anchor);
	}

	// Stores the layout render() uses for the overlay text.
	private void setImageLayout(byte[] text, int spriteAnchor, int y, int limit, int w, int scale, int anchor, int flags)
	{
		// Parameters are stored under other names: spriteAnchor is the x, w the anchor for
		// drawLines, scale its last argument, and anchor and flags the font.select arguments.
		imageX = spriteAnchor;
		imageY = y;
		imageAnchor = w;
		offsetX = anchor;
		offsetY = flags;
		imageFlags = scale;
		if (text != null)
		{
			overlayImages = ObrBT.instance.font.wrapText(text, limit, anchor);
		}
	}

}
