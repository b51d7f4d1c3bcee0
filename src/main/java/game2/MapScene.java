/*
 * Runs the level map screen: it paints a backdrop into the shared GameCanvas buffer, draws a
 * marker for every level over it, highlights the level held in maxLevelnum and prints that level's
 * stage label. It can also overlay a one-time dialog or a leaving screen. onKeyRepeat prepares the
 * scene by picking a destination type from the current level's stage, loading that area's images
 * and colours, and setting the blink and repaint flags; render reads those flags each frame. Keys
 * move the selection within limits set by currentLevel and BoardCanvas.paused, and either close
 * the dialog or set leaving, which render turns into a state change. update drops the loaded
 * images and resets the flags.
 */
package game2;

import javax.microedition.lcdui.Graphics;

import unnamed.ObrBT;

public final class MapScene extends Scene
{
	private GameCanvas canvas = null;
	/**
	 * Area chosen in onKeyRepeat from the current stage; values 0 to 3 select images and colours,
	 * and 4 also draws the ship on the backdrop.
	 */
	private int destinationType;
	private int bgColor;
	private int borderColor;
	private boolean blinkCamp;
	/**
	 * Set when the backdrop must be redrawn into the buffer; render clears it after drawing.
	 */
	private boolean repaint;
	/**
	 * Grows by 25 per tick until it passes 200, then restarts.
	 */
	private int blinkTimeout;
	/**
	 * Left x of the centred town image, added to every marker's x so markers line up with the
	 * town.
	 */
	private int campDx;
	private int campDY;
	/**
	 * The selected level, 1-based; render indexes the tile and order arrays with it minus one, so
	 * it must stay between 1 and the level count.
	 */
	private int maxLevelnum;

	/**
	 * While true, only the close key acts, and render redraws the backdrop and the dialog every
	 * frame.
	 */
	private boolean showDialog;
	private boolean leaving = false;

	/**
	 * Marker style per level, indexed by level minus one; 1 or 2 picks the gauge and bar entries
	 * in LayoutConstants, with 3 added for reached levels, e.g. level 3 maps to 2, then to 5 once
	 * reached.
	 */
	private int levelOrder[] =
	{
		1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 1, 2, 1, 1, 2, 2, 2
	};

	public MapScene(GameCanvas canvas,
		int msg)
	{
		this.canvas = canvas;
		this.destinationType = 0;
		// The selection starts on the furthest reached level.
		this.maxLevelnum = GameData.currentLevel;
		this.repaint = true;

		GameData.loadMapData();
	}

	public final void onKeyDown(int keyCode)
	{
		int action = GameCanvas.lastGameAction;
		// The -7 key requests state 1 and records the current level as the furthest one.
		if (keyCode == -7)
		{
			GameCanvas.nextState = 1;
			ObrBT.instance.gameCanvas.hud.play(0, true);
			GameData.maxLevel = GameData.currentLevel;
		}
		// A press first closes an open dialog; only with no dialog does it flag leaving, which
		// render then acts on.
		if (keyCode == -6 || action == 8)
		{
			if (showDialog)
			{
				showDialog = false;
				repaint = true;
				return;
			}
			leaving = true;
		}
		// The selection stops at level 1.
		if (action == 2 && (!showDialog) && (maxLevelnum > 1))
		{
			maxLevelnum--;
		}
		if (action == 5 && (!showDialog))
		{
			// With BoardCanvas.paused the selection may pass the reached level up to the last map
			// level, and stepping off the current level also raises currentLevel, e.g. current 5
			// with selection 5 becomes 6 and 6.
			if (BoardCanvas.paused)
			{
				if (maxLevelnum < GameData.tileIdsA.length)
				{
					if (GameData.currentLevel == maxLevelnum)
					{
						GameData.currentLevel++;
					}
					maxLevelnum++;
				}
			}
			else
			{
				// Otherwise the selection cannot pass the reached level.
				if (maxLevelnum < GameData.currentLevel)
				{
					maxLevelnum++;
				}
			}
		}
	}

	public final void render(Graphics g)
	{
		BitmapFont2 font = ObrBT.instance.font;

		// -- background image
		if (this.repaint)
		{
			// A full repaint draws the backdrop once with footer page 89; while the dialog shows,
			// it is redrawn each frame with page 95 as the footer title.
			this.drawBackdrop(89);
			this.repaint = false;
		}
		else if (this.showDialog)
		{
			this.drawBackdrop(95);
		}
		// Anchor 20 is TOP|LEFT, so the buffer is drawn from the screen origin.
		g.drawImage(GameCanvas.buffer, 0, 0, 20);

		int initLevel = 0;
		int levelCount = GameData.tileIdsA.length;
		int selectedLevel = 0;

		// -- draw levels
		SpriteSheet sprites = Resources.sprites;
		// Walks from the last level to the first, so earlier levels' markers are painted over
		// later ones.
		for (int levelNum = levelCount; levelNum > initLevel; levelNum--)
		{
			int frameOffset;
			// Reached levels use the offset-3 style; on difficulty 3 every level does.
			if (levelNum <= GameData.currentLevel)
			{
				frameOffset = 3;
			}
			else
			{
				frameOffset = GameData.difficulty == 3 ? 3 : 0;
			}
			if (levelNum == maxLevelnum)
			{
				selectedLevel = levelNum;
			}
			// The current level's marker is skipped while blinkCamp is false on difficulty 0,
			// which makes it blink; all other markers always draw.
			if (levelNum != GameData.currentLevel || this.blinkCamp || GameData.difficulty != 0)
			{
				// Centres the region on the level's map point: x is the tile x plus campDx minus 6
				// minus half the width, y is the tile y minus half the height.
				sprites.drawRegion(
					g,
					LayoutConstants.gaugeFills[this.levelOrder[levelNum - 1] + frameOffset],
					LayoutConstants.gaugeXs[this.levelOrder[levelNum - 1] + frameOffset],
					GameData.tileIdsA[levelNum - 1] + this.campDx - 6
						- (LayoutConstants.gaugeYs[this.levelOrder[levelNum - 1] + frameOffset] >> 1),
					GameData.tileIdsB[levelNum - 1]
						- (LayoutConstants.gaugeSizes[this.levelOrder[levelNum - 1] + frameOffset] >> 1),
					LayoutConstants.gaugeYs[this.levelOrder[levelNum - 1] + frameOffset],
					LayoutConstants.gaugeSizes[this.levelOrder[levelNum - 1] + frameOffset]);
			}
		}

		// -- draw selector
		sprites.drawRegion(
			g,
			LayoutConstants.barWidths[this.levelOrder[selectedLevel - 1]],
			LayoutConstants.barHeights[this.levelOrder[selectedLevel - 1]],
			GameData.tileIdsA[selectedLevel - 1] + this.campDx - 6 - (LayoutConstants.barSteps[this.levelOrder[selectedLevel - 1]] >> 1),
			GameData.tileIdsB[selectedLevel - 1] - (LayoutConstants.barLimits[this.levelOrder[selectedLevel - 1]] >> 1),
			LayoutConstants.barSteps[this.levelOrder[selectedLevel - 1]],
			LayoutConstants.barLimits[this.levelOrder[selectedLevel - 1]]);

		// -- draw level num
		font.select(1, 0);

		// The label is page 47 followed by the selection's stage index, a dash and its stage
		// offset, such as index 3 and offset 2 giving 3-2, closed by the 0x46 byte.
		byte levelNumText[] = font.getPage(47);
		String info = GameData.stageIndex(maxLevelnum) + "" + "-"
			+ GameData.stageOffset(maxLevelnum);
		byte levelText[] = BitmapFont2.encode(info);
		levelText = font.terminate(levelText, (byte)0x46);
		levelText = font.concat(levelNumText, levelText);
		// Wraps the label to the width of the page-47 prefix and places it near the right edge,
		// one line height plus 2 below the top.
		font.drawLines(
			g,
			font.wrapText(levelText,
				font.measure(levelNumText), (byte)1),
			240 - (font.measure(levelNumText) >> 1) - 2,
			0 + font.getLineHeight() + 2,
			3, 0);

		// -- draw dialog
		if (this.showDialog)
		{
			font.select(1, 0);
			// Dialog page 118 is wrapped to 194 px, the inner box width.
			byte dialogLines[][] =
					font.wrapText(font.getPage(118),
							194, (byte)1);
			// Height is the wrapped lines plus three small line heights plus 16 px of padding,
			// centred on the 320 px screen; e.g. a height of 120 gives dialogY 100.
			int dialogHeight =
					(font.getLineHeight() * dialogLines.length) +
					16 + (font.lineHeights[0] * 3);
			int dialogY = (320 - dialogHeight) >> 1;
			// The 196 px outer box and the 194 px box set 1 px inside it leave a 1 px border.
			g.setColor(7554061);
			g.fillRoundRect(22, dialogY + 1, 196,
				dialogHeight, 10, 10);
			g.setColor(8781709);
			g.fillRoundRect(23, dialogY + 2, 194,
				dialogHeight - 2, 10, 10);
			font.drawText(
				g,
				BitmapFont2.encode(""),
				217 - font.glyphWidth((byte)0x36),
				dialogY + dialogHeight - (font.getLineHeight() >> 1),
				3);
			font.select(0, 0);
			int lineY = dialogY + font.lineHeights[1];
			font.drawText(g, font.getPage(117),
				120, lineY, 17);
			// The icon row sits 16 px below the title line, and iconX steps right from icon to
			// icon.
			int iconY = lineY + font.lineHeights[0] + 16;
			int iconX = (120 - (LayoutConstants.gaugeYs[3] >> 1))
				- 8 - 16;
			sprites.drawRegion(
				g,
				LayoutConstants.gaugeFills[3],
				LayoutConstants.gaugeXs[3],
				iconX - (LayoutConstants.gaugeYs[3] >> 1),
				iconY - (LayoutConstants.gaugeSizes[3] >> 1),
				LayoutConstants.gaugeYs[3],
				LayoutConstants.gaugeSizes[3]);
			iconX += (LayoutConstants.gaugeYs[3] >> 1) + 8 + 16;
			sprites.drawRegion(
				g,
				LayoutConstants.gaugeFills[4],
				LayoutConstants.gaugeXs[4],
				iconX - (LayoutConstants.gaugeYs[4] >> 1),
				iconY - (LayoutConstants.gaugeSizes[4] >> 1),
				LayoutConstants.gaugeYs[4],
				LayoutConstants.gaugeSizes[4]);
			// The bar region is drawn over the second gauge icon, around the same centre.
			sprites.drawRegion(
				g,
				LayoutConstants.barWidths[1],
				LayoutConstants.barHeights[1],
				iconX - (LayoutConstants.barSteps[1] >> 1),
				iconY - (LayoutConstants.barLimits[1] >> 1),
				LayoutConstants.barSteps[1],
				LayoutConstants.barLimits[1]);
			iconX += 24 + (LayoutConstants.gaugeYs[3] >> 1);
			sprites.drawRegion(
				g,
				LayoutConstants.gaugeFills[0],
				LayoutConstants.gaugeXs[0],
				iconX - (LayoutConstants.gaugeYs[0] >> 1),
				iconY - (LayoutConstants.gaugeSizes[0] >> 1),
				LayoutConstants.gaugeYs[0],
				LayoutConstants.gaugeSizes[0]);
			iconY += font.lineHeights[0];
			font.select(2, 1);
			font.drawLines(g, dialogLines, 120, iconY, 17, 0);
			// Clearing lives while the dialog shows stops the currentLevel 4 and lives 1 test in
			// onKeyRepeat from opening it again.
			GameData.lives = 0;
		}

		// -- draw exit
		if (this.leaving)
		{
			// Leaving blanks the 240 by 320 screen, shows page 0x15 centred, stores the selection
			// as maxLevel (cast to byte) and requests state 0.
			byte exitText[] = font.getPage((byte)0x15);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			font.select(0, 0);
			font.drawText(g, exitText, 120, 160 - (font.getLineHeight() >> 1), 17);
			GameData.maxLevel = (byte)maxLevelnum;
			GameCanvas.nextState = 0;
		}
	}

	/**
	 * Paints the footer, the tiled map, the town and, for type 4, the ship into the off-screen
	 * buffer, which render then blits; it also sets campDx, which every marker position uses.
	 */
	private void drawBackdrop(int titlePage)
	{
		SpriteSheet mapBack = Resources.mapBack;
		SpriteSheet town = Resources.town;
		Graphics g = GameCanvas.buffer.getGraphics();
		BitmapFont2 font = ObrBT.instance.font;

		GameFlowScreen.drawFooter(
			g,
			null,
			font.getPage(titlePage),
			font.getPage((byte)0x58));

		int townX = (240 - town.image.getWidth()) / 2;
		this.campDx = townX;
		this.campDY = 0;
		int srcX = 0;
		int mapHeight;
		// Map height is clamped to the area above the footer slot, 320 minus slotHeights[2] plus
		// 1.
		if (0 + mapBack.image.getHeight() > 320 - LayoutConstants.slotHeights[2] + 1)
		{
			mapHeight = (320 - LayoutConstants.slotHeights[2]) + 1;
		}
		else
		{
			mapHeight = mapBack.image.getHeight();
		}
		int srcY = 0;
		int tile = 0;
		// Tiles at an 85 px step, with the count taken as 240 over the image width, then fills the
		// rest of the 240 px row with one narrower strip; an 85 px image gives tiles at 0 and 85
		// and a 70 px strip at 170.
		for (; tile < 240 / mapBack.image.getWidth(); tile++)
		{
			mapBack.drawRegion(g, srcX, srcY, tile * 85, 0, 85, mapHeight);
		}
		mapBack.drawRegion(
			g,
			srcX,
			srcY,
			tile * 85,
			0,
			240 - (85 * tile),
			mapHeight);
		int townHeight = 0;
		// The town starts at y 67, so its height is clamped to what remains above the footer.
		if (67 + town.image.getHeight() > 320 - LayoutConstants.slotHeights[2] + 1)
		{
			townHeight = (320 - LayoutConstants.slotHeights[2]) + 1 - 67;
		}
		else
		{
			townHeight = town.image.getHeight();
		}
		town.drawRegion(
			g,
			srcX,
			srcY,
			townX,
			67,
			town.image.getWidth(),
			townHeight);
		// When the map is shorter than that area, the gap down to the footer is filled with
		// borderColor.
		if (srcX + mapBack.image.getHeight() < 320 - LayoutConstants.slotHeights[2] + 1)
		{
			g.setColor(this.bgColor);
			g.fillRect(srcX, srcY, 240, 0);
			g.setColor(this.borderColor);
			g.fillRect(srcX, mapHeight, 240, (320 - LayoutConstants.slotHeights[2]) + 1
				- mapHeight);
		}
		// Type 4 also draws a 98 px wide ship region at townX plus 68, y 23.
		if (this.destinationType == 4)
		{
			SpriteSheet ship = Resources.ship;
			srcX = 0;
			srcY = 0;
			ship.drawRegion(g, srcX, srcY, 68 + townX, 23,
				98, ship.image.getHeight());
		}
	}

	/**
	 * Prepares the scene: shows the current marker, hides the HUD, puts the selection on the saved
	 * maxLevel unless it equals currentLevel, then chooses the area and loads its assets.
	 */
	public final void onKeyRepeat(int keyCode)
	{
		this.blinkCamp = true;
		this.canvas.hud.setVisible(false);

		if (GameData.maxLevel == GameData.currentLevel)
		{
			maxLevelnum = GameData.currentLevel;
		}
		else
		{
			maxLevelnum = GameData.maxLevel;
		}
		if (GameData.currentLevel == 4 && GameData.lives == 1)
		{
			this.showDialog = true;
		}
		// Stage index maps to a destination type: below 4 gives 0, 4 to 5 gives 1, 6 to 7 gives 2,
		// 8 gives 3, and 9 or more gives 4; e.g. stage 7 gives 2.
		if(GameData.stageIndex(GameData.currentLevel) < 4)
			this.destinationType = 0;
		
		if(GameData.stageIndex(GameData.currentLevel) >= 4
			&& GameData.stageIndex(GameData.currentLevel) < 6)
			this.destinationType = 1;
		
		if(GameData.stageIndex(GameData.currentLevel) >= 6
			&& GameData.stageIndex(GameData.currentLevel) < 8)
			this.destinationType = 2;
		
		if(GameData.stageIndex(GameData.currentLevel) >= 8
			&& GameData.stageIndex(GameData.currentLevel) < 9)
			this.destinationType = 3;
		
		if(GameData.stageIndex(GameData.currentLevel) >= 9)
			this.destinationType = 4;
		
		// Type 4 reuses the type 3 colours.
		if(this.destinationType != 4)
		{
			this.bgColor = LayoutConstants.paletteA[this.destinationType];
			this.borderColor = LayoutConstants.paletteB[this.destinationType];
		}
		else
		{
			this.bgColor = LayoutConstants.paletteA[3];
			this.borderColor = LayoutConstants.paletteB[3];
		}
		switch (this.destinationType)
		{
			// Type 0 loads stage 2; types 1 to 3 load map and town layers indexed by type minus
			// one; type 4 loads the layer-2 images and then stage 4.
			case 0:
				Resources.loadStage(2);
				break;
			case 1:
			case 2:
			case 3:
				Resources.loadImageResource(2, GameData.mapLayers[this.destinationType - 1], GameData.levelCount,
					"/map-back.png");
				Resources.loadImageResource(3, GameData.packLayers[this.destinationType - 1], GameData.packCount,
					"/town.png");
				break;
			case 4:
				Resources.loadImageResource(2, GameData.mapLayers[2],
					GameData.levelCount, "/map-back.png");
				Resources.loadImageResource(3, GameData.packLayers[2],
					GameData.packCount, "/town.png");
				Resources.loadStage(4);
				break;
			default:
				break;
		}
		if (this.visible)
		{
			this.setVisible(false);
		}
		// With the dialog, repaint stays false, so render draws the page-95 backdrop instead of
		// the page-89 one.
		if (GameData.currentLevel == 4 && GameData.lives == 1)
		{
			this.showDialog = true;
			this.repaint = false;
		}
		else
		{
			this.repaint = true;
		}
	}

	/**
	 * Ignores frameTimeMs and counts 25 per call; the flag flips on the ninth call, when the total
	 * first passes 200 (225).
	 */
	public final void tick(long frameTimeMs)
	{
		this.blinkTimeout += 25;
		if (this.blinkTimeout > 200)
		{
			this.blinkCamp = !this.blinkCamp;
			this.blinkTimeout = 0;
		}
	}

	/**
	 * Drops the three map images and resets the flags so the next render repaints; drawBackdrop
	 * reads those images, so they must be set again before it runs.
	 */
	public final void update()
	{
		Resources.ship = null;
		Resources.town = null;
		Resources.mapBack = null;
		this.leaving = false;
		this.repaint = true;
		System.gc();
	}

	public final void onKeyUp(int keyCode)
	{
	}
}
