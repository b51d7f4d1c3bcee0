package game2;

import javax.microedition.lcdui.Graphics;

/**
 * Abstrakte Klasse für Szenen im Spiel. Definiert die Eigenschaften und
 * Methoden, die jede Szene haben muss.
 */
public abstract class Scene {

	/** Sichtbarkeit der Szene. */
	public boolean visible = false;

	/** Aktivität der Szene. */
	public boolean active = false;

	/** Flags für die Szene, um verschiedene Zustände zu verwalten. */
	private int flags = 0;

	/**
	 * Wird aufgerufen, wenn eine Taste gedrückt wird.
	 *
	 * @param key
	 *            Die gedrückte Taste.
	 */
	public abstract void onKeyDown(int key);

	/**
	 * Wird aufgerufen, wenn eine Taste gedrückt gehalten wird.
	 *
	 * @param key
	 *            Die gehaltene Taste.
	 */
	public abstract void onKeyRepeat(int key);

	/**
	 * Wird aufgerufen, wenn eine Taste wieder losgelassen wird.
	 *
	 * @param key
	 *            Die losgelassene Taste.
	 */
	public abstract void onKeyUp(int key);

	/** Aktualisiert den Zustand der Szene. */
	public abstract void update();

	/**
	 * Rendert die Szene.
	 *
	 * @param g
	 *            Das Graphics-Objekt für das Zeichnen auf dem Bildschirm.
	 */
	public abstract void render(Graphics g);

	/**
	 * Aktualisiert die Szene über die Zeit.
	 *
	 * @param dt
	 *            Die Zeit, die seit dem letzten Update vergangen ist.
	 */
	public abstract void tick(long dt);

	/**
	 * Setzt die Sichtbarkeit der Szene.
	 *
	 * @param val
	 *            true, um die Szene sichtbar zu machen, false, um sie unsichtbar
	 *            zu machen.
	 */
	public void setVisible(boolean val) {
		visible = val;
	}

	/**
	 * Wird aufgerufen, wenn ein Ereignis eintritt. Diese Methode kann in
	 * Unterklassen überschrieben werden.
	 */
	public void onEvent(int i) {
	}

	/**
	 * Holt einen Wert aus den Flags.
	 *
	 * @param pos
	 *            Position des Bytes in den Flags.
	 * @return Der ausgewählte Wert.
	 */
	public final int getByte(int pos) {
		int result = 0;

		switch ( pos ) {
			case 0:
				// The low byte holds position 0, bits 8 to 15 hold position 1.
				result = flags & 0xff; // 0..255
				break;
			case 1:
				result = ( flags >> 8 & 0xff ); // 0..255
				break;
		}

		return result;
	}

	/**
	 * Setzt einen Wert in den Flags.
	 *
	 * @param pos
	 *            Position des Bytes in den Flags.
	 * @param val
	 *            Der Wert, der gesetzt werden soll.
	 */
	public final void setByte(int pos, int val) {
		switch ( pos ) {
			case -1:
				flags = 0;
				break;
			case 0:
				// Clears position 1 too; values above 255 spill into position 1.
				flags = 0;
				flags |= val;
				break;
			case 1:
				flags &= 0xff;
				// Keeps the low byte; val is not masked, so values above 255 reach higher bits.
				flags |= val << 8;
				break;
		}
	}

}
