package game2;

import javax.microedition.lcdui.Graphics;

public final class CombatAgent extends BitmapFont {
	/** next ball sprites, drawn at the selector */
	private LevelActor[] units;

	/** toggles between the two preview animations */
	private boolean ready;

	/** To check for shooter animation change */
	private int lastState;

	private boolean hasLeftExit;

	private boolean hasRightExit;

	/** path waypoints */
	private int[] targetX;
	private int[] targetY;

	/** cumulative lengths along the waypoints */
	private int[] pathLength;

	/** plotted path points */
	private int[][] path = null;

	private int idleTicks;

	private int optionCount;

	private int[] options;

	/** count per action */
	private int[] cooldowns;

	/** actions with a non-zero count */
	private int[] pending2;

	private LevelActor specialSprite;

	/**shown shooter */
	private LevelActor[] idleSprites;

	/** Maximum consecutive same ball choices */
	private int maxCount;

	/** Current consecutive same ball choices */
	private int repeatCount;

	/** Last random choice */
	private int lastChoice;

	private LevelActor[] moveSprites;

	private LevelActor[] attackSprites;

	/** number of entries in pending2 */
	public int queued;

	/**is updating busy?*/
	public boolean busy;

	/** Path step */
	public int pathIndex;

	/**current animation*/
	public int currentAction;

	/**preview*/
	public int nextAction;

	public boolean pathing;

	/** set while idle ticks are counted in mode two */
	public boolean waiting;

	/**
	 * Moves the current action by dir through the available options,
	 * switching to the exit actions 6 and 7 where the level allows them
	 */
	public final void stepAction(int dir) {

		if (!busy) {
			{
				int[] rs;
				int bins;

				int next;

				// Actions 6 and 7 are the exit actions; stepping off either end of the options
				// list moves onto an available exit before wrapping.
				if (currentAction == 6) {
					if (dir > 0) {
						if (hasLeftExit) {
							currentAction = 7;

							scene.applyTile(2);
							return;
						}
						rs = options;

						bins = 0;

					} else {
						rs = options;
						bins = optionCount - 1;
					}
				} else if (currentAction == 7) {
					if (dir <= 0) {
						if (hasRightExit) {
							currentAction = 6;

							scene.applyTile(0);
							return;
						}
						rs = options;
						bins = optionCount - 1;
					} else {
						rs = options;
						bins = 0;
					}
				} else {
					int i;
					// If currentAction is not among the options, i ends at optionCount, so moving
					// forward lands on the exit branch.
					for (i = 0; i < optionCount; i++) {
						if (options[i] == currentAction) {
							break;
						}
					}
					next = i + dir;
					if (next < 0) {
						if (hasLeftExit) {
							currentAction = 7;

							scene.applyTile(2);
							return;
						}
						if (hasRightExit) {
							currentAction = 6;

							scene.applyTile(0);
							return;
						}
						rs = options;
						bins = optionCount - 1;
					} else if (next == optionCount) {
						if (hasRightExit) {
							currentAction = 6;

							scene.applyTile(0);
							return;
						}
						if (hasLeftExit) {
							currentAction = 7;

							scene.applyTile(2);
							return;
						}
						rs = options;
						bins = 0;
					} else {
						rs = options;
						bins = next;
					}
				}

				currentAction = rs[bins];
			}

		}
	}

	/**
	 * Places the shot at the selector before updating it, then steps it along the plotted path
	 */
	public final void setEntityValue(int value) {
		int currentMode = scene.gameMode;
		// In mode two the shot follows the selector only while no plotted path is being walked.
		if (currentMode == 1 || (currentMode == 2 && (!pathing || pathIndex == -1))) {
			if (!busy) {
				entities[0].prevX = entities[0].posX = getBaseX();
				entities[0].prevY = entities[0].posY = getBaseY();
			}

			super.setEntityValue(value);
		}

		if (pathing) {
			// Reaching the end of the path sets pathIndex to -1 and releases the shot; the next
			// call then clears pathing.
			if (pathIndex == path.length) {
				pathIndex = -1;
				{
					addEntity(entities[0]);

					releaseEntities();
				}
				return;
			}
			if (pathIndex != -1) {
				entities[0].posX = entities[0].prevX = path[pathIndex][0];
				entities[0].posY = entities[0].prevY = path[pathIndex][1];

				pathIndex++;

			} else {
				pathIndex = 0;
				pathing = false;
			}
		}
	}

	public CombatAgent(Game game, int capacity) {
		super(game, capacity);

	}

	public final int getMode() {
		LevelActor s = moveSprites[0];
		return s.getHeightOf(0) + s.tileYs[0];
	}

	public final int getPageSize() {
		return (getBaseY() - MapLayout.halfScale) >> 16;
	}

	public final void resetIdle() {
		waiting = false;
		idleTicks = 0;
	}

	public final void loadNextShot() {
		int col = swapToNext();

		loadShot(col);
	}

	/** Pools the entities and picks the next action */
	public final void poolEntities() {
		super.poolEntities();
		nextAction = chooseAction();
		if (nextAction == -1) {
			nextAction = pickChoice();
		}
	}

	/** Launches the waiting shot unless one is already flying */
	public final void launchShot() {
		if (entityCount > 0 && !busy) {
			busy = ((ShipMove) entities[0]).start();
		}
	}

	/**
	 * The current and next actions are swapped
	 */
	public final void swapActions() {
		int next = currentAction;
		currentAction = nextAction;
		nextAction = next;

		refreshSprites();
	}

	/** Ends the plotted path
	 * If active, also stops pathing and releases the shot at once
	 *@param active whether to release the shot now
	 */
	public final void setActive(boolean active) {
		// Setting pathIndex to the path length makes the next step finish the path.
		pathIndex = path.length;

		if (active) {
			pathing = false;
			pathIndex = 0;
			{
				addEntity(entities[0]);

				releaseEntities();
			}
		}
	}

	/**
	 * Draws the current action at the shot's position and the next action at the selector
	 */
	public final void drawEntities(Graphics g) {
		int pX2 = scene.getOffsetX();
		LevelActor sprite = idleSprites[currentAction];

		int toX;
		int toY;

		// Action 7 is drawn with a fixed 13 pixel offset instead of the shot's own start offset.
		if (currentAction != 7) {
			toX = entities[0].startX;
			toY = entities[0].startY;
		} else {
			toX = 13 << 16;
			toY = 13 << 16;
		}

		// Positions are 16.16 fixed point; shifting right by 16 gives whole pixels.
		int x2 = (entities[0].prevX - toX >> 16) + pX2;
		int y2 = (entities[0].prevY - toY >> 16);

		sprite.drawCurrent(g, x2, y2);

		int sX = scene.dialog.getScreenX();
		int sY = scene.dialog.getScreenY();

		sprite = units[nextAction];

		sprite.drawCurrent(g, sX, sY);
	}

	/**
	 * @return the x position of the level's selector
	 */
	private int getBaseX() {
		return scene.dialog.posX;
	}

	/**
	 * @return the y position of the level's selector, fixed point, moved down by 4
	 */
	private int getBaseY() {
		// The selector y is converted to 16.16 fixed point and moved down by 4 pixels.
		return (scene.dialog.getScreenY() << 16) + (4 << 16);
	}

	/**
	 * @return a random one of the available options
	 */
	public final int pickChoice() {
		// nextBounded(100) modulo optionCount is slightly uneven when optionCount does not divide
		// 100; with no options this divides by zero.
		int modeIndex = scene.timeSource.nextBounded(100) % optionCount;

		return options[modeIndex];
	}

	/**
	 * @return a random pending action, or -1 if none is pending
	 */
	public final int nextQueuedColor() {
		if (queued != 0) {
			int idx = scene.timeSource.nextBounded(100) % queued;
			int actionType = pending2[idx];

			return actionType;
		}
		return -1;
	}

	/**
	 * @return the level's choice, or a random pending action in some cases or when the level has none
	 */
	private int chooseAction() {

		// Roughly one draw in six ignores the level and takes a random pending action, which may
		// be -1.
		if (scene.timeSource.nextBounded(100) <= 15) {
			return nextQueuedColor();
		}
		int ballIndex = scene.entityList.pickColor();

		if (ballIndex == -1) {
			return nextQueuedColor();
		}
		return ballIndex;
	}

	/**
	 * Moves the next action to current and picks a new next action
	 * @return the previous current action
	 */
	private int swapToNext() {
		int oldColor = currentAction;
		currentAction = nextAction;
		int newDir = chooseAction();

		if (newDir == -1) {
			newDir = pickChoice();
		}

		nextAction = newDir;

		refreshSprites();

		return oldColor;
	}

	/** Resets all sprites */
	public final void resetAll() {
		pathing = false;

		for (int i = 0; i < entityCount; i++) {
			addEntity(entities[i]);
		}

		releaseEntities();
	}

	/**
	 * @return true if any shot is busy
	 */
	public final boolean updateBusy() {
		busy = false;
		for (int i = 0; i < entityCount; i++) {
			busy |= ((ShipMove) entities[i]).isBusy();
		}

		return busy;
	}

	/** Sets the given action as a new shot, as next while busy, else as current
	 * @param index the action
	 */
	public final void setState(int index) {
		if (entityCount == 0) {
			loadShot(index);
		} else {
			if (busy) {
				nextAction = index;
				refreshSprites();
			} else {
				currentAction = index;
			}
		}
	}

	/**
	 * Advances the shooter animations, handles the idle ticks in mode two
	 * and creates a new shot when none is left
	 */
	public final void update() {
		for (int i = 0; i < 8; i++) {
			idleSprites[i].advance(false);
		}

		// In mode two two waiting ticks advance the scene and return the shot to the pool.
		if (scene.focusItem.cachedLevel.isModeTwo() && waiting) {
			idleTicks++;
			if (idleTicks >= 2) {
				scene.advance();
				scene.entityList.comboLane = -1;

				resetIdle();

				addEntity(entities[0]);
			}
		}

		releaseEntities();

		// When no shot is left, a new one is made from a random option if no extra balls and no
		// pending actions remain, otherwise from the next action.
		if (entityCount == 0 && scene.isReady()) {
			if (scene.extraBalls <= 0 && queued <= 0) {
				loadShot(pickChoice());
			} else {
				loadNextShot();
			}
		}
	}

	public final void setViewWidth(int fireMode) {
		if (scene.dialog.state != -1) {
			lastState = attackSprites[nextAction].currentFrame();
		}
		attackSprites[nextAction].selectByName(Level.animNames[fireMode]);

	}

	/** Creates a shot for the given action at the selector */
	private void loadShot(int action) {
		ShipMove ship = (ShipMove) popEntity();
		if (ship == null) {
			ship = new ShipMove(this);
		}
		// The entities array must have room for another shot; it is not checked here.
		entities[entityCount++] = ship;
		ship.start(getBaseX(), getBaseY(), MapLayout.halfScale, MapLayout.halfScale, 0, 0);
		ship.speed = Motion.defaultType;
		ship.color = action;
		busy = false;
	}

	/** Resets the choices, counts and path for the current level */
	public final void setupLevel() {
		LevelActor levelData = scene.focusItem.cachedLevel;
		optionCount = 0;
		// The three tables have room for six actions, one per enabled flag checked below.
		for (int i = 0; i < 6; i++) {
			options[i] = 0;
			cooldowns[i] = 0;
			pending2[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			if (levelData.hasFlag(i)) {
				options[optionCount++] = i;
			}
		}
		hasLeftExit = levelData.hasFlag(0);
		hasRightExit = levelData.hasFlag(2);
		queued = 0;
		maxCount = levelData.posX;
		lastChoice = -1;
		repeatCount = 0;
		ready = true;
		lastState = -1;
		path = new int[0][0];
		pathing = false;
		pathIndex = 0;
		if (scene.focusItem.cachedLevel.isModeTwo()) {
			resetIdle();
		}
	}

	public final void setIndexValue(int animIndex, int value) {
		if (animIndex != 6 && animIndex != 8) {
			cooldowns[animIndex] += value;

			// An action leaves the pending list only when its count drops back to exactly zero;
			// actions 6 and 8 are never counted.
			if (cooldowns[animIndex] == 0) {

				for (int i = 0; i < queued; i++) {
					if (pending2[i] == animIndex) {

						// The found entry is overwritten by the last one, so pending2 stays packed
						// in its first queued slots without keeping order.
						if (queued > 1 && i != queued - 1) {
							pending2[i] = pending2[queued - 1];
						}
						pending2[queued - 1] = 0;

						queued--;
						break;
					}
				}

				if (queued == 0) {
					if (scene.extraBalls <= 0) {
						return;
					}
					pickAction(true);
				}

				boolean nxtChanged = false;

				if (nextAction == animIndex) {
					nextAction = chooseAction();
					nxtChanged = true;
				}

				// A swap refreshes the sprites itself, so the separate refresh for a changed next
				// action is skipped.
				if (!busy && currentAction == animIndex && entityCount > 0) {
					swapToNext();
					nxtChanged = false;
				}

				if (nxtChanged) {
					refreshSprites();
				}
			}
		}
	}

	/**
	 * Picks a random option, limiting consecutive repeats to maxCount, and counts it
	 * @param mode2 whether a repeat is allowed without limit
	 * @return picked action
	 */
	public final int pickAction(boolean mode2) {
		int colorIndex = pickChoice();
		int count;
		// The same option may repeat at most maxCount times in a row unless mode2 is set; at the
		// limit the pick is redrawn with the limit in force when another option exists.
		if (colorIndex == lastChoice && !mode2) {
			if (repeatCount == maxCount && optionCount > 1) {
				return pickAction(false);
			}

			count = repeatCount + 1;
		} else {
			count = 1;
			lastChoice = colorIndex;
		}

		repeatCount = count;

		// An action is added to pending2 only on its first count, so it is listed once however
		// often it is picked.
		if (cooldowns[colorIndex] == 0) {
			pending2[queued++] = colorIndex;
		}
		setIndexValue(colorIndex, 1);

		return colorIndex;
	}

	public final void updateSprite() {
		if (lastState == -1) {
			lastState = attackSprites[nextAction].currentFrame();
		}
		attackSprites[nextAction].advance(false);

		if (lastState != attackSprites[nextAction].currentFrame()) {
			int frame = units[nextAction].state;
			if (!ready) {
				units[nextAction].selectByName(Level.animNames[10]);
			} else {
				units[nextAction].selectByName(Level.animNames[11]);
			}

			units[nextAction].setIndex(frame);

			ready = !ready;
			lastState = -1;
		}

		units[nextAction].advance(false);
	}

	private void refreshSprites() {
		if (!ready) {
			units[nextAction].selectByName(Level.animNames[11]);
		} else {
			units[nextAction].selectByName(Level.animNames[10]);
		}

		attackSprites[nextAction].selectByName(Level.animNames[scene.dialog.state]);
		attackSprites[nextAction].setIndex(scene.dialog.bodySprite.state);
	}

	/**Loads the sprites of all eight actions */
	public final void loadEntities() {
		super.allocateEntities();

		idleSprites = new LevelActor[8];
		moveSprites = new LevelActor[8];
		attackSprites = new LevelActor[8];

		options = new int[6];
		cooldowns = new int[6];
		pending2 = new int[6];

		units = new LevelActor[8];

		int i = 0;

		for (; i < 8; i++) {
			moveSprites[i] = new LevelActor(scene, false, false, false);
			moveSprites[i].loadLevel(Level.ballImagePaths[i] + 0 + ".png", Level.ballImagePaths[i] + 0 + ".dat", Level.ballImagePaths[i] + 0 + ".ani");

			attackSprites[i] = new LevelActor(moveSprites[i]);
			units[i] = new LevelActor(moveSprites[i]);
			LevelActor target;

			if (i < 7) {
				target = new LevelActor(scene.entityList.ballSprites[i][2]);
			} else {
				specialSprite = new LevelActor(scene, false, false, false);
				specialSprite.loadLevel(Level.ballImagePaths[i] + 3 + ".png", Level.ballImagePaths[i] + 3 + ".dat", Level.ballImagePaths[i] + 3 + ".ani");
				target = new LevelActor(specialSprite);
			}

			idleSprites[i] = target;
			idleSprites[i].selectByName("sphere");
		}

		ready = true;
	}

	/**Plots the path of the shot from the given start to the level's target point
	 * in as many evenly spaced steps as the level reports
	 * @param baseHeight start x
	 * @param idx start y
	 * @param initialState the targeted sprite
	 * @param x2 passed on to the level with the sprite
	 */
	public final void planPath(int baseHeight, int idx, ChainSprite initialState, int x2) {

		setIndexValue(currentAction, 1);

		pathing = true;

		int dx = scene.entityList.insertBall(initialState, x2);

		int x = scene.entityList.pathX;
		int y = scene.entityList.pathY;

		targetX = new int[] { baseHeight, x };
		targetY = new int[] { idx, y };

		pathLength = new int[targetY.length];

		// pathLength[0] stays 0 and each later entry adds the fixed point distance from the
		// previous waypoint, so the last entry is the total length.
		for (int i = 0, counts = pathLength.length; i < counts; i++) {
			if (i > 0) {
				int x1 = (targetX[i] - targetX[i - 1]);
				int y1 = (targetY[i] - targetY[i - 1]);
				int dist2 = Level.multiplyFixed(x1, x1) + Level.multiplyFixed(y1, y1);

				int d = Level.sqrtFixed(dist2);
				pathLength[i] = d + pathLength[i - 1];
			}
		}

		int index = 0;
		int pathPosition = 0;

		// Step length in fixed point is the total path length divided by the step count, e.g. a
		// length of 100 in 16.16 over 20 steps gives 5 per step.
		int dl = Level.divideFixedInt(pathLength[pathLength.length - 1], dx << 16);

		int counts = dx;

		int[][] plottedPath = new int[counts][2];

		// Each step samples the polyline at pathPosition, wrapped into [0, total length) so a
		// position past the end restarts at the first waypoint instead of overrunning the segment
		// search.
		while (index < counts) {
			int[] cords = new int[2];

			int l = pathPosition;

			{
				int m = pathLength[pathLength.length - 1];

				if (l < 0) {
					l %= m;
					l += m;
					l %= m;
				} else if (l >= m) {
					l %= m;
				}
			}

			int i = Game.binarySearch(pathLength, l, 1, pathLength.length);
			int j = i + 1;

			// kPlane is the fraction of segment i covered, in 16.16, used to interpolate both
			// coordinates linearly.
			int kPlane = Level.divideFixedInt(l - pathLength[i], pathLength[j] - pathLength[i]);
			int kX = targetX[i] + Level.multiplyFixed(targetX[j] - targetX[i], kPlane);
			int kY = targetY[i] + Level.multiplyFixed(targetY[j] - targetY[i], kPlane);
			cords[0] = kX;
			cords[1] = kY;

			plottedPath[index++] = cords;

			pathPosition += dl;
		}

		path = plottedPath;
	}

	/**
	 * Checks that the track nodes covered by twice the sprite's width in both directions are visible
	 * @param sprite the sprite on the track
	 * @return false if the sprite is off the track or runs into a hidden node
	 */
	public final boolean canReach(ChainSprite sprite) {

		if (sprite.visible) {
			if (scene.focusItem.cachedLevel.isModeTwo()) {
				return true;
			}

			int index = sprite.offset;

			int animIndex = sprite.tile;

			// The check reaches twice the sprite width ahead and behind, following linked nodes;
			// any hidden node on the way fails it.
			index += sprite.startX << 1;

			while (index > scene.entityList.pathLength(animIndex)) {
				index -= scene.entityList.pathLength(animIndex);

				animIndex = scene.entityList.nextNode(animIndex, sprite.laneIndex, sprite.leader == sprite, false);

				if (!scene.entityList.pathVisible[animIndex]) {
					return false;
				}
			}

			index = sprite.offset - (sprite.startX << 1);

			animIndex = sprite.tile;

			// Walking back stops at a start node, since there is no earlier node to test.
			while (index < 0 && !scene.entityList.isStartNode(animIndex)) {
				animIndex = scene.entityList.prevNode(animIndex, sprite.laneIndex);

				index += scene.entityList.pathLength(animIndex);

				if (!scene.entityList.pathVisible[animIndex]) {
					return false;
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Tests the shots against walls, shooters, towers and track sprites
	 * @param target collision sprites
	 * @param index position in target
	 * @return index advanced by the wall hits, plus one on the first other hit
	 */
	public final int countTargets(LevelActor[] target, int index) {
		if (busy && !(scene.focusItem.cachedLevel.isModeTwo() && waiting)) {

			Mover[] chain = scene.entityList.entities;
			int sprites = scene.entityList.entityCount;

			for (int i = 0; i < entityCount; i++) {
				Mover place = entities[i];

				// Each of the three wall checks that hits moves index on, so later tests use a
				// later collision sprite.
				for (int k = 0; k < 3; k++) {
					if (target[index].startMove(place, k)) {
						index++;
					}
				}

				for (int j = 0; j < scene.currentMenu.entityCount; j++) {
					SphereButton shooter = (SphereButton) scene.currentMenu.entities[j];
					if (shooter.locked && target[index].collidesWith(place, shooter, 4)) {
						return index + 1;
					}
				}

				if (scene.focusItem.cachedLevel.isModeTwo()) {
					for (int j = 0; j < scene.cursorSprite.getTileCount(); j++) {
						if (scene.cursorSprite.tiles[j].isBusy() && target[index].moveTo(place, scene.cursorSprite.tiles[j], 16)) {
							return index + 1;
						}
					}
				}

				for (int j = 0; j < sprites; j++) {
					boolean blocked = false;
					ChainSprite wall = ((ChainSprite) chain[j]);

					boolean reachable = canReach(wall);

					if (scene.focusItem.cachedLevel.isModeTwo()) {
						blocked = scene.entityList.isLaneHeld(wall.laneIndex);
					}

					if (!blocked) {
						blocked = scene.headerSprite.hasBranch(wall.laneIndex);
					}

					// Only active, reachable and unblocked track sprites are tested; kind 8 uses a
					// speed dependent offset.
					if (wall.active && reachable && !blocked) {
						if (wall.color == 8) {
							int offset = scene.entityList.sizeFor(wall);
							if (target[index].moveToWithSize(place, wall, offset, offset, 0)) {
								return index + 1;
							}
						} else if (target[index].moveTo(place, wall, 0)) {
							return index + 1;
						}
					}
				}
			}
		}

		return index;
	}
}
