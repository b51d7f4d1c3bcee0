package game2;

/**
 * Eine Klasse zur Bewegung von Actors in einem Level.
 */
public class Mover {

	/** Aktuelle X-Position. */
	public int posX;

	/** Vorherige X-Position. */
	public int prevX;

	/** Aktuelle Y-Position. */
	public int posY;

	/** Vorherige Y-Position. */
	public int prevY;

	/** Geschwindigkeit in der X-Achse. */
	public int deltaX;

	/** Geschwindigkeit in der Y-Achse. */
	public int deltaY;

	/** Startposition auf der X-Achse. */
	public int startX;

	/** Startposition auf der Y-Achse. */
	public int startY;

	/** Extra-Parameter für zusätzliche Funktionalitäten. */
	public int color;

	/** Flag, das angibt, ob der Bewegungsprozess aktiv ist. */
	public boolean active;

	/** Seed für den Zufallsgenerator. */
	private long seed;

	/**
	 * Setzt die Startposition.
	 *
	 * @param x
	 *            Neue Start-X-Position.
	 * @param y
	 *            Neue Start-Y-Position.
	 */
	public final void setStart(int x, int y) {
		startX = x;
		startY = y;
	}

	/**
	 * Startet einen neuen Bewegungsprozess mit den angegebenen Parametern.
	 *
	 * @param x
	 *            Aktuelle X-Position.
	 * @param y
	 *            Aktuelle Y-Position.
	 * @param startX
	 *            Start-X-Position.
	 * @param startY
	 *            Start-Y-Position.
	 * @param deltaX
	 *            Geschwindigkeit auf der X-Achse.
	 * @param deltaY
	 *            Geschwindigkeit auf der Y-Achse.
	 */
	public void start(int x, int y, int startX, int startY, int deltaX, int deltaY) {
		this.startX = startX;
		this.startY = startY;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		prevX = posX = x;
		prevY = posY = y;
		active = true;
	}

	/**
	 * Verarbeitet Ereignisse, die an den Actor weitergeleitet werden. Kann von
	 * abgeleiteten Klassen überschrieben werden.
	 *
	 * @param actor
	 *            Der Actor, an den das Ereignis weitergeleitet wird.
	 */
	public void handleEvent(LevelActor actor) {
	}

	/**
	 * Interpoliert die Position zwischen vorheriger und aktueller Position.
	 *
	 * @param dt
	 *            Interpolationsfaktor im Fixed-Point-Format.
	 */
	public final void lerpPosition(int dt) {
		// Moves the current position toward itself by factor dt from prev; the result replaces
		// posX, so repeated calls compound.
		posX = prevX + Level.multiplyFixed( dt, ( posX - prevX ) );
		posY = prevY + Level.multiplyFixed( dt, ( posY - prevY ) );
	}

	/** Leerer Konstruktor. */
	public Mover() {
	}

	/**
	 * Konstruktor mit Angabe des Seeds.
	 *
	 * @param lSeed
	 *            Der Seed für den Zufallsgenerator.
	 */
	public Mover(long lSeed) {
		// Same scrambling and 48-bit mask as java.util.Random, so equal seeds give equal
		// sequences.
		this.seed = ( lSeed ^ 0x5deece66dL ) & ( ( 1L << 48 ) - 1 );
	}

	/**
	 * Führt einen Bewegungsschritt aus.
	 *
	 * @param iAcc
	 *            Zeitschritt im Fixed-Point-Format.
	 */
	public void step(int iAcc) {
		prevX = posX;
		prevY = posY;
		posX += Level.multiplyFixed( deltaX, iAcc );
		posY += Level.multiplyFixed( deltaY, iAcc );
	}

	/**
	 * Generiert eine Reihe von zufälligen Bits für den Zufallswertgenerator.
	 *
	 * @param bits
	 *            Anzahl der Bits, die generiert werden sollen.
	 * @return Eine generierte Zahl, die die angegebenen Bits darstellt.
	 */
	private int nextBits(int bits) {
		// 48-bit linear congruential step with the java.util.Random constants; the top bits are
		// returned.
		seed = ( seed * 0x5deece66dL + 0xBL ) & ( ( 1L << 48 ) - 1 );
		return (int) ( seed >>> ( 48 - bits ) );
	}

	/**
	 * Generiert einen neuen, nicht negativen Zufallswert.
	 *
	 * @return Ein neuer Zufallswert als Ganzzahl.
	 */
	public int nextInt() {
		return nextBits( 31 );
	}

	/**
	 * Gibt eine zufällige Zahl innerhalb eines bestimmten Bereichs zurück.
	 * Implementiert den Algorithmus zur Erzeugung von zufälligen Zahlen.
	 *
	 * @param n
	 *            Die Grenze für den Zufallswert (exklusive).
	 * @return Ein zufälliger Wert im Bereich [0, n).
	 */
	public int nextBounded(int n) {
		if ( ( n & -n ) == n ) { // Überprüfung, ob n eine Potenz von zwei ist
			// For powers of two the high bits give an even spread: n = 8 uses the top 3 of 31
			// bits.
			return (int) ( ( n * (long) ( nextBits( 31 ) ) ) >> 31 );
		}

		int bits, val;
		do {
			bits = nextBits( 31 );
			val = bits % n;
		} while ( bits - val + ( n - 1 ) < 0 );
		return val;
	}

}
