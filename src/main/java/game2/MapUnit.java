/*
 * Moves a unit by a fixed step each tick and reacts to events; state 1 removes it, and states 2 or
 * 8 apply an effect chosen by the colliding body's type or record a score, then remove it.
 */
package game2;

public final class MapUnit extends Mover {
	private int dx;
	private int dy;
	public int cost;
	private SpawnManager owner;

	/**
	 * Adds the step set in setup to the accumulated deltas on every call.
	 */
	public void move() {
		deltaX += dx;
		deltaY += dy;
	}

	public MapUnit(SpawnManager owner) {
		this.owner = owner;
	}

	public void handleEvent(LevelActor eventObj) {
		// The effect comes from the event's last body, but the unit removed is this one.
		MapUnit mapEntity = (MapUnit) eventObj.lastBody;

		Game game = owner.scene;
		if (eventObj.state == 1) {
			game.setFlag(0, true);
			owner.removeEntry(this);
		}
		if (eventObj.state == 2 || eventObj.state == 8) {
			// A frame of 1 records a score at the body's position instead of applying an effect.
			if (mapEntity.frame != 1) {
				if (mapEntity.type == 2) {
					game.bulletManager.setState(7);
				}
				if (mapEntity.type == 0) {
					game.bulletManager.setState(6);
				}
				if (mapEntity.type == 6) {
					game.effects2.fire();
				}
				if (mapEntity.type == 3) {
					game.achievements.enter();
				}
				if (mapEntity.type == 5) {
					for (int i = 0; i < game.effects.length; i++) {
						game.effects[i].start();
					}
				}
				if (mapEntity.type == 4) {
					game.entityList.startReverse();
				}
				if (mapEntity.type == 1) {
					game.entityList.startSlowMode();
					owner.restartSlow();
				}
				// Type 7 removes colour 0, type 9 removes colour 2.
				if (mapEntity.type >= 7) {
					game.entityList.removeColor(mapEntity.type - 7);
				}

				game.applyTile(mapEntity.type);

			} else {
				game.recordScore(owner.getPageSize(), 1, 0, 0, mapEntity.posX, mapEntity.posY - (mapEntity.startY << 1), true, 4);
			}

			owner.removeEntry(this);
		}

		owner.releaseEntities();
	}

	public void setup(int x, int y, int baseHeight, int idx, int initialState, int x2, int y2, int tileWidth, int tileHeight, int tileIndex) {

		super.start(x, y, baseHeight, idx, initialState, x2);
		// The step comes from y2 and tileWidth, the frame from tileHeight and the type from
		// tileIndex.
		dx = y2;
		dy = tileWidth;
		frame = tileHeight;
		type = tileIndex;
	}

	public int type;
	public int frame;
}
