/*
 * Runs one background thread that loads a requested level and then its preview image, so the
 * caller of setLevel does not block. setLevel and the loop share static fields with no locking.
 * setLevel stores the request and raises levelPending. The loop, which runs while
 * GamePeggle.running is true, sleeps 500 ms while nothing is pending. Otherwise it loads the
 * level, fetches the image if the request did not change, and then calls requestPause to clear the
 * flag.
 */
package PLB;

import javax.microedition.lcdui.Image;

import unnamed.GamePeggle;

/**
 * Background thread that loads requested levels and their preview images.
 */
public class LevelLoader implements Runnable {

	public static Thread thread;
	public static int loadedImage = -1;
	public static boolean levelPending = false;
	public static int lastLevel = -1;
	public static int pendingLevel = -1;
	public static boolean paused = false;
	public static int savedValue;

	public static void startThread() {
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(new LevelLoader());
			thread.start();
		}
	}

	/**
	 * Requests loading of the given level; in game mode 2 the level number
	 * is mapped first.
	 */
	public static void setLevel(int level) {
		PeggleCanvas.levelLoading = true;
		savedValue = PeggleCanvas.currentValue;
		if (PeggleCanvas.gameMode == 2) {
			pendingLevel = PeggleCanvas.mapLevel(level, false, true);
		} else {
			pendingLevel = level;
		}
		PeggleCanvas.levelImage = null;
		levelPending = true;
		paused = false;
	}

	/**
	 * Only clears the pending flag; the thread keeps polling until GamePeggle.running turns false.
	 */
	public static void stopThread() {
		levelPending = false;
	}

	public void loadLevelImage(int index) {

		try {
			// Any index of 5 or more shares one image. A failed load is ignored and leaves
			// levelImage null, as setLevel cleared it.
			if (index >= 5) {
				PeggleCanvas.levelImage = Image.createImage("/l9.png");
			} else {
				PeggleCanvas.levelImage = Image.createImage("/Peggle/p" + index % 5);
			}
		} catch (Exception e) {
		}
	}

	public void run() {
		while (GamePeggle.running) {
			if (levelPending) {
				// Snapshot of the request: if setLevel replaced it during the slow loadLevel call,
				// the checks below skip the image and the next pass loads the newer level.
				int p = pendingLevel;
				if (PeggleCanvas.gameMode == 2) {
					if (pendingLevel >= 0) {
						PeggleCanvas.loadLevel(pendingLevel, false, true, false);
					}
				} else {
					PeggleCanvas.loadLevel(pendingLevel+1, false, true, false);
				}
				if (p == pendingLevel && levelPending) {
					System.gc();
					if (PeggleCanvas.gameMode == 2) {
						loadLevelImage(pendingLevel-1);
					} else {
						loadLevelImage(pendingLevel);
					}
					if (p == pendingLevel) {
						requestPause();
					}
				}
			} else {
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}
			}
		}
	}

	public static void requestPause() {
		paused = true;
		levelPending = false;
		Thread.yield();
	}



}
