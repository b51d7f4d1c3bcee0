/*
 * Holds a position and extent, a change flag starting false, and a slot starting at -1.
 */
package game2;

public class Bounds
{
	    public boolean changed;
	    public int slot;
	    public int extentX;
	    public int extentY;
	    public int posX;
	    public int posY;
	    
	    public Bounds()
	    {
	    	changed = false;
	    	slot = -1;
	    }
	}
