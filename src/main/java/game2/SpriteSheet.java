/*
 * Wraps one MIDP Image, loaded from a resource path or passed in, and draws rectangular regions of
 * it untransformed with their top-left at the given point. Exceptions during drawing are ignored.
 */
package game2;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet 
{
	public Image image;
	
	public SpriteSheet(Image param)
	{
		this.image = param;
	}

	public SpriteSheet(String param) throws IOException
	{
		image = Image.createImage(param);
	}
	
	
	public final void drawRegion(Graphics g, int regMinX, int regMinY, int x, int y, int regWidth, int regHeight)
	{
		try
		{
			g.drawRegion(image, regMinX, regMinY, regWidth, regHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception e)
		{
		}
	}
}
