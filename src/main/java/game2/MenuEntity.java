/*
 * A Mover whose status reads as done at 1 and busy when non-zero. It calls its parent's onTileHit
 * when an actor in state 16 reaches it, and records the integer screen position when started.
 */
package game2;

public final class MenuEntity extends Mover
{
	public boolean isDone()
	{
		return this.status == 1 ? true : false;
	}
	
	public boolean isBusy() 
	{
		return this.status != 0 ? true : false;
	}
	
	private LevelActor parent;
	public int status;
	public int index;
	
	public void handleEvent(LevelActor actor)
	{
		if (actor.state == 16)
		{
			parent.onTileHit(this);
		}
	}
	
	
	public MenuEntity(LevelActor parent, int index) 
	{
		super();
		this.index = index;
		this.parent = parent;
	}
	
	public int screenX;
	public int screenY;
	
	public final void setPosition( int x, int y, int endPoint, int speed)
	{
		// Cache the integer screen position of the 16.16 fixed-point input.
		screenX = x >> 16;
		screenY = y >> 16;
		
		super.start(x,y, endPoint , speed, 0, 0);
	}

}
