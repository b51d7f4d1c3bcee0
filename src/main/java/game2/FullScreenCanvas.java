package game2;

import javax.microedition.lcdui.Canvas;

/**
 * Benutzerdefiniertes Canvas im Vollbildmodus. Diese Klasse stellt sicher, dass
 * die Anwendung im Vollbildmodus läuft.
 */
public abstract class FullScreenCanvas extends Canvas {

	/**
	 * Konstruktor, der den Vollbildmodus für das Canvas setzt. Der Vollbildmodus
	 * wird aktiviert, um das gesamte Bildschirmformat zu nutzen.
	 */
	public FullScreenCanvas() {
		// Set once here so every subclass canvas covers the whole screen.
		setFullScreenMode( true ); // Vollbildmodus für das Canvas aktivieren
	}

}
