/*
 * Manages up to 20 launched pickups built on the entity pool of its base class, along with their
 * treasure animations and a four-step slow animation. spawnByType and spawnOne, reached directly
 * or through the burst, random and depth helpers, take an entry from the pool, give it a 16.16
 * fixed-point launch from configureEntry and set it up as an icon pickup (kind 2) or a coin (kind
 * 1); each coin also claims one of 20 animation slots. updateEntries moves entries and advances
 * the animations, drawEntities paints them relative to the scene offset, and removeEntry retires
 * an entry and frees its coin slot. loadEntities must run first, since it creates the animation
 * objects and the seven-element spawnLevel and collected arrays.
 */
package game2;

import javax.microedition.lcdui.Graphics;

public final class SpawnManager extends BitmapFont
{
	/**
	 * Delays returned by getPageSize, one picked by a roll of nextBounded(100) mod 6.
	 */
	public static int[] spawnIntervals =
		{
			250,
			1000,
			2000,
			2500,
			3000,
			4000
		};
	/**
	 * Per-index flags, seven of them after loadEntities.
	 */
	public boolean collected [];
	private boolean active;
	public int nextRoll;
	/**
	 * Per-index levels, seven after loadEntities, capped at 2 by setViewWidth.
	 */
	public int spawnLevel[];
	/**
	 * Icon sheet for kind 2 pickups; its frame 0 size also sets every pickup's bounds.
	 */
	public LevelActor spawnTemplate;
	/**
	 * Four loaded slow animations; slowAnims play over them.
	 */
	public LevelActor slowFrames[];
	public LevelActor slowAnims[];
	public LevelActor coinAnims[];
	/**
	 * 20 animation players, one for each possible entry; a null rootSprite marks a free slot.
	 */
	public LevelActor coinSlots[];
	/**
	 * Index of the slow animation now playing; 4 means none is playing.
	 */
	private int slowPhase;
	/**
	 * Screen point where the slow animation is drawn, set by resetMovers.
	 */
	private int originX;
	private int originY;
	/**
	 * Launch values written by configureEntry and read straight after by setup; 65536 stands for
	 * one pixel.
	 */
	private int speedX;
	private int speedY;
	private int sizeFactor;

	public SpawnManager(Game scene,
		int id)
	{
		super(scene, id);
	}

	public final void setIndexValue(int idx,
		int sp)
	{
		this.spawnLevel[idx] = sp;
	}

	public final void setCollected(int idx,
		boolean flag)
	{
		this.collected[idx] = flag;
	}

	public final boolean countGlyphsBefore(int idx)
	{
		return (this.collected[idx]);
	}

	public final int getTreasureLevel(int idx)
	{
		return (this.spawnLevel[idx]);
	}

	/**
	 * Drawing also moves the phase on: when the current animation ends, the next one is drawn in
	 * the same frame, and after the fourth the phase reaches 4 and nothing more is drawn.
	 */
	public final void paintSlowPhase(Graphics g)
	{
		if (this.slowPhase < 4)
		{
			this.slowAnims[this.slowPhase]
				.drawCurrent(g, this.originX, this.originY);
			if (this.slowAnims[this.slowPhase].isAtEnd())
			{
				this.slowPhase++;
				if (this.slowPhase < 4)
				{
					this.slowAnims[this.slowPhase]
						.drawCurrent(g, this.originX,
							this.originY);
				}
			}
		}
	}

	/**
	 * True when no entries are live.
	 */
	public final boolean getBaseHeight()
	{
		return this.entityCount <= 0;
	}

	/**
	 * True only when the focused level is not in mode two and effects2 is not firing; spawnByType
	 * uses it to allow icon 6.
	 */
	public final boolean isBusy()
	{
		return !this.scene.focusItem.cachedLevel.isModeTwo()
			&& !(this.scene.effects2.isFiring());
	}

	public final int getPageSize()
	{
		// e.g. a roll of 37 gives index 1, so the delay is 1000.
		int idx = this.scene.timeSource.nextBounded(100)
			% spawnIntervals.length;
		return spawnIntervals[idx];
	}

	public final void resetMovers()
	{
		this.slowPhase = 4;
		// Shift binds after minus, so x is camera.speed plus half of camera.state minus the width
		// of frame 128; setting the phase to 4 first stops any slow animation.
		this.originX = this.scene.camera.speed
			+ (this.scene.camera.state
			- this.slowFrames[0].getWidthOf(128) >> 1);
		this.originY = this.scene.camera.getCenterX()
			- (this.slowFrames[0].getHeightOf(128) >> 1);
	}

	public final void setViewWidth(int idx)
	{
		// Raises the level by one but never past 2, e.g. 2 stays 2.
		this.spawnLevel[idx] = Math
			.min(this.spawnLevel[idx] + 1, 2);
	}

	public final void poolEntities()
	{
		super.poolEntities();
		// Re-enables spawnByType after the base pool is reset.
		this.active = true;
	}

	/**
	 * Reuses a pooled MapUnit or creates one, up to 20 live entries; past that it returns null and
	 * the caller spawns nothing.
	 */
	private MapUnit obtainEntry()
	{
		if (this.entityCount < 20)
		{
			MapUnit unit = (MapUnit) this.popEntity();
			if (unit == null)
			{
				unit = new MapUnit(this);
			}
			this.entities[this.entityCount++] = unit;
			return unit;
		}
		return null;
	}

	/**
	 * Turning off retires every icon pickup (kind 2) through addEntity and then calls
	 * releaseEntities; coins stay, and spawnByType refuses new pickups while inactive.
	 */
	public final void setActive(boolean active)
	{
		this.active = active;
		if (!this.active)
		{
			for (int i = 0; i < this.entityCount; i++)
			{
				MapUnit unit = (MapUnit) this.entities[i];
				if (unit.frame == 2)
				{
					this.addEntity(unit);
				}
			}
			this.releaseEntities();
		}
	}

	/**
	 * Retires every entry through removeEntry, which frees coin slots, and calls releaseEntities
	 * once after the loop.
	 */
	public final void expireAll()
	{
		for (int i = 0; i < this.entityCount; i++)
		{
			this.removeEntry((MapUnit) this.entities[i]);
		}
		this.releaseEntities();
	}

	/**
	 * Retires entries that have moved further down than the camera total, compared in 16.16 by
	 * shifting the total left by 16.
	 */
	public final void expireOld()
	{
		for (int i = 0; i < this.entityCount; i++)
		{
			Mover mover = this.entities[i];
			if ((mover.prevY - mover.startY) > this.scene.camera
				.getTotal() << 16)
			{
				this.removeEntry((MapUnit) mover);
			}
		}
		this.releaseEntities();
	}

	/**
	 * Points at or above a quarter of the scene threshold get the slow launch, speedX dir times
	 * 1.0 plus nextBounded(6.0) and speedY 4.0; lower points add 1.0 to speedX and use speedY 8.0.
	 * sizeFactor is 1.0 plus nextBounded(0.5).
	 */
	private void configureEntry(int y,
		int dir)
	{
		int rand;
		if ((y >> 16) <= (this.scene.threshold >> 2))
		{
			rand = 0;
		}
		else
		{
			rand = 1;
		}
		this.speedX = dir
			* (65536 + this.scene.timeSource
				.nextBounded(393216) + (rand == 0
				? 0
				: 65536));
		this.speedY = 131072
			+ (rand != 0 ? 393216 : 131072);
		this.sizeFactor = 65536 + this.scene.timeSource
			.nextBounded(32768);
	}

	public final void drawEntities(Graphics g)
	{
		int sx = this.scene.getOffsetX();
		for (int i = 0; i < this.entityCount; i++)
		{
			MapUnit unit = (MapUnit) this.entities[i];
			// Positions are taken relative to each entry's start and shifted to pixels; only x
			// gets the scene offset.
			int x = (unit.posX - unit.startX >> 16) + sx;
			int y = (unit.posY - unit.startY) >> 16;
			int type = unit.type;
			// Kind 2 draws icon tile type from spawnTemplate, kind 1 draws its coin slot's
			// animation when the slot is set, and other kinds are not drawn.
			if (unit.frame == 2)
			{
				this.spawnTemplate.drawTileAt(g, type, x, y, false);
			}
			else
			{
				if (unit.frame == 1)
				{
					int slot = unit.cost;
					if (this.coinSlots[slot].rootSprite != null)
					{
						this.coinSlots[slot].drawCurrent(
							g, x, y);
					}
				}
			}
		}
	}

	/**
	 * For each entry, fills targets from idx on: one move toward the dialog while it is active,
	 * then one toward achievements when they are moving or else a plain startMove. Each success
	 * uses the next slot, so targets needs up to two slots per entry past idx; the next free index
	 * is returned.
	 */
	public final int countHits(LevelActor targets[],
		int idx)
	{
		Mover target = this.scene.dialog;
		for (int i = 0; i < this.entityCount; i++)
		{
			if (target.active
				&& targets[idx].moveTo(this.entities[i], target, 2))
			{
				idx++;
			}
			if (this.scene.achievements.isMoving()
				? targets[idx].moveTo(this.entities[i],
					this.scene.achievements, 8)
				: targets[idx].startMove(this.entities[i], 3))
			{
				idx++;
			}
		}
		return idx;
	}

	public final void spawnBurst(int x,
		int y,
		boolean highCap)
	{
		// nextBounded(3) plus a base of 3 with highCap, or 2 without.
		int count = this.scene.timeSource
			.nextBounded(3)
			+ (highCap ? 3 : 2);
		for (int i = 0; i < count; i++)
		{
			this.spawnOne(x, y);
		}
	}

	public final void spawnRandom(int x,
		int y,
		int seed)
	{
		// Only seed 0 spawns, repeating nextBounded(1) plus 1 times.
		if (seed == 0)
		{
			int repeats = this.scene.timeSource.nextBounded(1)
				+ 1;
			for (int i = 0; i < repeats; i++)
			{
				this.spawnOne(x, y);
			}
		}
	}

	public final void spawnByDepth(int depth,
		int x,
		int y)
	{
		// The chance grows by 250 per thousand for each depth step from 3 to 6: depth 4 gives 500,
		// 5 gives 750, and 6 or more gives 1000; depth 3 or less spawns nothing.
		if (depth > 3)
		{
			int chance = 0;
			int depthIdx = 3;
			while (depthIdx <= 6)
			{
				if (depth >= depthIdx)
				{
					depthIdx++;
					chance += 250;
				}
				else
				{
					break;
				}
			}
			if (this.scene.timeSource.nextBounded(1000) <= chance)
			{
				this.spawnOne(x, y);
			}
		}
	}

	public final void spawnByType(int x,
		int y,
		int type)
	{
		if (!this.active)
		{
			return;
		}
		// Entries right of baseHeight, shifted to 16.16, launch leftward; all others launch
		// rightward.
		int side = x > this.scene.getBaseHeight() << 16
			? -1
			: 1;

		// Type 6 is replaced by a pick from bulletManager before mapping.
		if (type == 6)
		{
			type = this.scene.bulletManager.pickChoice();
		}
		int frame;
		switch (type)
		{
			case 0:
				frame = 2;
				break;
			case 1:
				if (!(this.scene.focusItem.cachedLevel.isModeTwo()))
				{
					frame = (this.scene.timeSource.nextInt() & 0x1) == 0
						? 4
						: 3;
				}
				else
				{
					frame = 3;
				}
				break;
			case 2:
				frame = 0;
				break;
			case 3:
				frame = 1;
				break;
			// Type 4 gives icon 6 on half the rolls when isBusy, else 7 plus the next queued
			// colour, or nothing when none is queued (-1).
			case 4:
				if ((this.scene.timeSource.nextInt() & 0x1) != 0
					&& this.isBusy())
				{
					frame = 6;
					break;
				}
				frame = this.scene.bulletManager.nextQueuedColor();
				if (frame != -1)
				{
					frame = 7 + frame;
				}
				break;
			case 5:
				frame = 5;
				break;
			default:
				// Any unlisted type yields -1, so nothing spawns.
				frame = type == 5 ? 5 : -1;
		}
		if (frame != -1)
		{
			MapUnit unit = this.obtainEntry();
			if (unit != null)
			{
				this.configureEntry(y, side);
				// Half-size bounds in 16.16 are size << 15; speedY is passed negated, and 2
				// matches the icon kind drawEntities paints from spawnTemplate.
				unit.setup(
					x,
					y,
					this.spawnTemplate.getWidthOf(0) << 15,
					this.spawnTemplate.getHeightOf(0) << 15,
					this.speedX,
					-this.speedY,
					0,
					this.sizeFactor,
					2,
					frame);
			}
		}
	}

	private void spawnOne(int x,
		int y)
	{
		// Entries at or left of baseHeight move right (1), others left (-1).
		int fromX = x <= this.scene.getBaseHeight() << 16
			? 1
			: -1;
		// Coin style 0 to 2 comes from a roll mod 3.
		int typeIdx = this.scene.timeSource.nextBounded(100) % 3;
		MapUnit unit = this.obtainEntry();
		if (unit != null)
		{
			this.configureEntry(y, fromX);
			unit
				.setup(
					x,
					y,
					this.coinAnims[typeIdx].getWidthOf(0) << 15,
					this.coinAnims[typeIdx].getHeightOf(0) << 15,
					this.speedX,
					-this.speedY,
					0,
					this.sizeFactor,
					1,
					typeIdx);
		}
		if (unit == null)
		{
			return;
		}
		// find the first free coin slot
		int j = 0;
		while (this.coinSlots[j].rootSprite != null)
		{
			j++;
		}
		unit.cost = j;
		this.coinSlots[j].rootSprite = this.coinAnims[typeIdx];
		// The slot plays the treasure animation of the chosen style until removeEntry frees it.
		this.coinSlots[j].selectByName("treasure");
	}

	/**
	 * Must run before anything spawns or draws: loads the icon sheet, slow1 to slow4 and treasure1
	 * to treasure3 from their png, dat and ani files, then makes 20 empty coin slots and the
	 * seven-element arrays.
	 */
	public final void loadEntities()
	{
		super.allocateEntities();
		this.spawnTemplate = new LevelActor(
			this.scene,
			false,
			false,
			false,
			false);
		this.spawnTemplate.loadFrom("/puicons.png", "/puicons.dat");
		this.slowFrames = new LevelActor[4];
		this.slowAnims = new LevelActor[4];

		for (int slowIdx = 0; slowIdx < 4;)
		{
			int slowLevel = slowIdx + 1;
			this.slowFrames[slowIdx] = new LevelActor(
				this.scene,
				false,
				false,
				false);
			this.slowFrames[slowIdx].loadLevel(
				"/slow" + slowLevel + ".png",
				"/slow" + slowLevel + ".dat",
				"/slow" + slowLevel + ".ani");
			this.slowAnims[slowIdx] = new LevelActor(
				this.slowFrames[slowIdx]);
			this.slowAnims[slowIdx].selectByName("slow");
			// The loop steps by assigning the next level number.
			slowIdx = slowLevel;
		}

		this.coinAnims = new LevelActor[3];
		this.coinSlots = new LevelActor[20];

		for (int coinIdx = 0; coinIdx < 3;)
		{
			this.coinAnims[coinIdx] = new LevelActor(
				this.scene,
				false,
				false,
				false);
			this.coinAnims[coinIdx].loadLevel(
				"/treasure" + (coinIdx + 1) + ".png",
				"/treasure" + (coinIdx + 1) + ".dat",
				"/treasure" + (coinIdx + 1) + ".ani");
			coinIdx++;
		}
		for (int coinSlotIdx = 0; coinSlotIdx < 20; coinSlotIdx++)
		{
			this.coinSlots[coinSlotIdx] = new LevelActor(
				(LevelActor) null);
		}
		this.spawnLevel = new int[7];
		this.collected = new boolean[7];
	}

	public final void updateEntries()
	{
		// When the current slow animation ends, the next one is advanced here too, since
		// paintSlowPhase only moves the phase on while drawing.
		if (this.slowPhase < 4)
		{
			this.slowAnims[this.slowPhase].advance(false);
			if (this.slowAnims[this.slowPhase].isAtEnd())
			{
				if (this.slowPhase + 1 < 4)
				{
					this.slowAnims[this.slowPhase + 1]
						.advance(false);
				}
			}
		}
		for (int i = 0; i < this.entityCount; i++)
		{
			((MapUnit) this.entities[i]).move();
		}
		// Only occupied coin slots advance.
		for (int i = 0; i < 20; i++)
		{
			if (this.coinSlots[i].rootSprite != null)
			{
				this.coinSlots[i].advance(false);
			}
		}
	}

	public final void resetLevels()
	{
		for (int idx = 0; idx < this.spawnLevel.length; idx++)
		{
			this.setIndexValue(idx, 0);
		}
	}

	public final void resetCollected()
	{
		for (int idx = 0; idx < this.collected.length; idx++)
		{
			this.setCollected(idx, false);
		}
	}

	/**
	 * Restarts only when idle, rewinding all four animations and starting again from phase 0.
	 */
	public final void restartSlow()
	{
		if (this.slowPhase >= 4)
		{
			this.slowPhase = 0;
			for (int i = 0; i < 4; i++)
			{
				this.slowAnims[i].reset();
			}
		}
	}

	/**
	 * A coin releases its animation slot before the entry goes back through addEntity.
	 */
	public final void removeEntry(MapUnit entry)
	{
		if (entry.frame == 1)
		{
			int slot = entry.cost;
			this.coinSlots[slot].reset();
			this.coinSlots[slot].rootSprite = null;
		}
		this.addEntity(entry);
	}
}
