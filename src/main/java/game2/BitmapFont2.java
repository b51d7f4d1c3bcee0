package game2;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unity.Bundlet;

public final class BitmapFont2 {

	/**
	 * Index der aktiven Schrift (Schriftbild).
	 */
	public int variant; // abbild

	/**
	 * Zeile (Frame) im aktiven Schriftbild.
	 */
	public int frame; // frame

	/**
	 * Anzahl der Zeilen (Frames) im jeweiligen Schriftbild.
	 */
	private byte[] rows;

	/**
	 * Zeilenhöhe je Schrift (Bildhöhe / Zeilen).
	 */
	public byte[] lineHeights;

	/**
	 * Basislinie je Schrift.
	 */
	public byte[] baselines;

	/**
	 * Verschiebung je Schrift.
	 */
	public byte[] offsets;

	/**
	 * Abstaene zwischen den einzelnen Zeichen.
	 */
	private byte[] spacings;

	/**
	 * X-Positionen der Zeichen im jeweiligen Schriftbild. Die Breite eines
	 * Zeichens ist die Differenz zweier benachbarter Werte.
	 */
	private short[][] glyphX;

	/**
	 * Anzahl der Sprachen in der Datei.
	 */
	private int langCount;

	/**
	 * Sprachkennungen aus der Datei, je ein Zeichen.
	 */
	private StringBuffer charSet = new StringBuffer();

	/**
	 * Reihenfolge der Sprachen, aus der App-Eigenschaft "Default-Languages" oder
	 * sonst aus charSet.
	 * <p>
	 * Wird später noch in {@linkplain #loadPage(int)} und
	 * {@linkplain #getAllEntries()} benutzt
	 * </p>
	 */
	private String languages = "";

	/**
	 * Die gesamten Seiten
	 */
	private byte[][] pages = null;

	/**
	 * Schriftbilder, eines je Schrift.
	 */
	private Image[] images;

	/**
	 * Einträge je Sprache und Index.
	 */
	private byte[][][] pageData;

	/**
	 * Anzahl der Einträge je Sprache.
	 */
	private int pageCount;

	// Anwendung, für App-Eigenschaften und Ressourcen
	private Bundlet host = null;

	/**
	 * Lädt die Schriftdatei.
	 *
	 * @param rscName Name der Ressource
	 * @param midlet  Anwendung
	 */
	public BitmapFont2(String rscName, Bundlet midlet) {
		host = midlet;

		DataInputStream din = null;
		int x;

		try {
			// Schriftdatei einlesen
			din = new DataInputStream(getClass().getResourceAsStream(rscName));

			//#1 langCount
			// Anzahl der beinhalteten Sprachen. 1 Byte (Char)
			langCount = din.readByte();
			// Null or empty property falls back to the file's language characters below.
			languages = host.getAppProperty("Default-Languages");
			for ( x = 0; x < langCount; x++ ) {
				// 1 Zeichen je Sprache
				charSet.append( (char) din.readByte() );
			}
			//#2 charSet
			// Sprachreihenfolge aus der App-Eigenschaft, sonst aus der Datei
			languages = ( languages == null || languages.equals( "" ) ) ? charSet.toString().trim() : languages;
			// Languages the file does not hold are dropped from the order, so each slot stays
			// below langCount.
			for ( x = languages.length() - 1; x >= 0; x-- ) {
				if ( charSet.toString().indexOf( languages.charAt( x ) ) < 0 ) {
					languages = languages.substring( 0, x ) + languages.substring( x + 1 );
				}
			}

			// Position jeder Sprache der Datei in der Sprachreihenfolge
			int[] map = new int[charSet.length()];

			// Languages missing from the order take slots from the end, counting down from the
			// file's language count. With three file languages and order "DE", an unknown third
			// gets slot 2.
			int max = charSet.length();
			for ( x = 0; x < map.length; x++ ) {
				int index;
				if ( ( index = languages.indexOf( charSet.charAt( x ) ) ) < 0 ) {
					index = --max; // unbekannte Sprache: von hinten einordnen
				}
				map[x] = index;
			}

			//#3 pageCount
			// Anzahl der Einträge je Sprache
			pageCount = din.readByte();

			pageData = new byte[langCount][pageCount][];

			short[][] seitenLaenge = new short[langCount][pageCount];
			// Längen der Einträge einlesen
			for ( x = 0; x < seitenLaenge.length; x++ ) {
				// Seiten in den einzelnen Sprachen
				for ( int y = 0; y < seitenLaenge[x].length; y++ ) {
					// Lengths are stored under the mapped slot, so getEntry indexes by position in
					// the language order, not by position in the file.
					seitenLaenge[map[x]][y] = din.readShort();
				}
			}

			// Einlesen der Texte
			for ( x = 0; x < seitenLaenge.length; x++ ) {
				// Seiten in den einzelnen Sprachen
				for ( int y = 0; y < seitenLaenge[x].length; y++ ) {
					// Assumes map is a permutation, which a property naming a language twice breaks.
					pageData[map[x]][y] = new byte[seitenLaenge[map[x]][y]];
					din.readFully( pageData[map[x]][y] );
				}
			}

			//#4 Schriftarten
			// Anzahl der Schriftbilder
			byte fonts = din.readByte();
			// Anzahl der Zeichen je Schrift
			byte glyphs = din.readByte();

			images = new Image[fonts];

			rows = new byte[fonts];
			baselines = new byte[fonts];
			lineHeights = new byte[fonts];
			offsets = new byte[fonts];
			spacings = new byte[fonts];

			glyphX = new short[fonts][];

			for ( x = 0; x < fonts; x++ ) {
				// Erzeuge ein Image aus den vorhandenen Daten
				byte[] buf = new byte[din.readShort()]; // Länge der Bilddaten
				din.readFully( buf );

				images[x] = Image.createImage( buf, 0, buf.length );

				rows[x] = din.readByte(); // Zeilen im Bild
				// Row count zero from the file throws ArithmeticException here; the empty catch
				// then leaves later fonts unset and skips select(0, 1).
				lineHeights[x] = (byte) ( images[x].getHeight() / rows[x] ); // Zeilenhöhen
				baselines[x] = din.readByte();
				offsets[x] = din.readByte();
				// Pixelabstand zwischen den Zeichen
				spacings[x] = din.readByte();

				// One position per glyph plus two, so the width of the last glyph (next minus
				// current) stays in range.
				glyphX[x] = new short[glyphs + 2];
				// X-Positionen der Zeichen einlesen, die Zeichen liegen horizontal nebeneinander im Bild.
				for ( int y = 0; y < glyphX[x].length; y++ ) {
					glyphX[x][y] = din.readShort();
				}
			}
			// Runs only if the whole file was read; a failed read leaves variant and frame at
			// zero.
			select( 0, 1 );
		} catch ( Exception e ) {
		} finally {
			try {
				if ( din != null ) {
					din.close();
				}
			}
			catch ( Exception e ) {
			}
		}
	}

	/**
	 * Bitmapschrift auswählen und die Bildposition gleichsetzen.
	 * 
	 * @param variant
	 *            Abbild
	 * @param frame
	 *            frame
	 */
	public final void select(int variant, int frame) {
		this.frame = frame; // frame
		this.variant = variant; // abbild
	}

	/**
	 * Lädt die Texte der angegebenen Sprache.
	 * 
	 * @param langIndex
	 *            Sprach-Index vom Text.
	 */
	public final void loadPage(int langIndex) {
		final int GLYPHS_PER_PAGE = 121;

		DataInputStream stream = null;

		try {
			// Länge der gesamten Datei
			short zeichenLaenge = ( stream = new DataInputStream( host.getClass().getResourceAsStream(
					"/" + "" + languages.charAt( langIndex ) ) ) ).readShort();

			pages = new byte[GLYPHS_PER_PAGE][];

			// Startpositionen der Einträge (Little Endian)
			int positions[] =  new int[pages.length];
			// 121
			for ( int i = 0; i < pages.length; ++i ) {
				// Two unsigned bytes, low first: bytes 0x10, 0x02 give 0x0210 = 528.
				positions[i] = ( stream.read() | ( stream.read() << 8 ) );
			}
			// 121
			for ( int i = 0; i < pages.length; ++i ) {
				// The last entry ends at the stated length minus the 242-byte offset table (121
				// entries, two bytes each).
				int iEnde = ( i < GLYPHS_PER_PAGE - 1 ) ? positions[i + 1] : ( zeichenLaenge - ( 0 + ( GLYPHS_PER_PAGE << 1 ) ) );
				pages[i] = new byte[( iEnde - positions[i] )];
				stream.readFully( pages[i] );
			}
			stream.close();
			stream = null;
			for ( int i = 0; i < pages.length; ++i ) {
				if ( pages[i] == null ) {
					// Never reached, since every slot is assigned in the loop above; any exception
					// is swallowed and pages may stay partly filled.
					throw new Exception( "exp " + i );
				}
			}
		}

		catch ( Exception e ) {
		} finally {
			try {
				// Stream is null after the normal close, so this close throws and is ignored.
				stream.close();
			}
			catch ( Exception e ) {
			}
		}
	}

	/**
	 * Wandelt kodierte Bytes zurück in einen String.
	 *
	 * @param bytes byte[]
	 * @return String
	 */
	public static String decodeBytes(byte[] bytes) {
		StringBuffer strbuf = new StringBuffer();
		for ( int i = 0; i < bytes.length; i++ ) {
			// Inverse of the uppercase branch of encode: glyph 0x26 plus 27 gives 'A' (0x41).
			strbuf.append( (char) ( bytes[i] + 27 ) );
		}
		return strbuf.toString();
	}

	/**
	 * Abrufen von den dortigen Daten.
	 *
	 * @param referenceIndex   Index der Sprache
	 * @param translationIndex Index des Eintrags
	 * @return Die dort vorhandenen Daten
	 */
	public final byte[] getEntry(int referenceIndex, int translationIndex) {
		return pageData[referenceIndex][translationIndex];
	}

	/**
	 * Breite eines Textes in Pixeln in der aktiven Schrift.
	 * 
	 * @param txt
	 *            byte[]
	 * @return int
	 */
	public final int measure(byte[] txt) {
		int result = 0;
		for ( int i = 0; i < txt.length; ++i ) {
			result += ( glyphWidth( txt[i] ) + spacings[variant] );
		}
		// The last glyph gets no trailing gap; an empty text gives minus one spacing.
		return ( result - spacings[variant] );
	}

	public final int glyphWidth(int bytePosition) {
		// abbild
		if ( bytePosition >= 5 ) {
			// Glyph codes start at 5, so code 5 uses the first position pair; codes below 5 have
			// no width.
			return ( glyphX[variant][( bytePosition - 5 ) + 1] - glyphX[variant][bytePosition - 5] ); // Breite in der png vom Zeichen
		} else {
			return 0;
		}
	}

	/**
	 * Automatische Zeilenhöhe abrufen
	 * 
	 * @return int
	 */
	public final int getLineHeight() {
		return lineHeights[variant]; // abbild
	}

	/**
	 * Umbrechen anhand von der Seitenanzahl<br>
	 * stellt ein Byte Array bereit.
	 *
	 * @param id      Seiten ID von wo kann Seite geladen werden kann
	 * @param lineW   Die Zeilenbreite
	 * @param variant Schrift
	 * @return Jede Zeile ist ein byte array
	 */
	public final byte[][] wrapPage(int id, int lineW, int variant) {
		return wrapText( pages[id], lineW, variant );
	}

	public final byte[] getPage(int id) {
		// -1 yields an empty array.
		return ( id == -1 ) ? encode( "" ) : pages[id];
	}

	/**
	 * Textumbruch und Zeilenanzahl
	 * 
	 * @param txt
	 *            Array mit Daten, die eingefügt werden sollen
	 * @param lineW
	 *            Breite der Zeile
	 * @param variant
	 *            Bitmapschrift auswählen und die Bildposition gleichsetzen.
	 * @return byte[][]
	 */
	public final byte[][] wrapText(byte[] txt, int lineW, int variant) {
		// Also changes the active font for later drawText and measure calls.
		select( variant, frame ); // Schrift wählen, Frame bleibt
		final int SPC = 0x05; // Leerzeichen
		final int EOL = 0x46; // Zeilenumbruch
		Vector lines = new Vector();

		int p = 0;
		int i = p;

		while ( i < txt.length ) {
			int w = 0;
			int spcWPos = -1;
			// Stops once the width reaches lineW, so the last glyph taken may overshoot.
			while ( w < lineW && p < txt.length && txt[p] != EOL ) {
				w += ( glyphWidth( txt[p] ) + spacings[variant] );
				if ( txt[p] == SPC ) {
					spcWPos = p;
				}
				++p;
			}
			// leere Zeile
			if ( i == p ) {
				lines.addElement( new byte[] { } );

				++p;
			} else {
				// Breaks back at the last space when the line overshoots, or fits exactly but
				// would split a word; with no space the word is cut hard.
				if ( ( w > lineW ) // Zeile länge ist zu groß
						|| ( ( w == lineW ) && ( p <= ( txt.length - 1 ) ) && ( txt[p] != SPC ) && ( txt[p - 1] != SPC ) )
						) {
					if ( spcWPos >= 0 ) {
						p = spcWPos;
					}
				}

				byte[] line = new byte[p - i];
				System.arraycopy( txt, i, line, 0, p - i ); // von Start bis Ende des einzelnen Zeilenstrings
				lines.addElement( line );

				// Trennzeichen nach der Zeile überspringen
				if ( ( p < txt.length )
						&& ( ( txt[p] == EOL ) || ( txt[p] == SPC ) ) ) {
					++p;
				}
			}
			i = p;
		}

		byte[][] textPageLines = new byte[lines.size()][]; // jede Zeile als eigenes Array bereitstellen
		for ( i = 0; i < textPageLines.length; ++i ) {
			textPageLines[i] = (byte[]) lines.elementAt( i );
		}

		return textPageLines;
	}

	/**
	 * Ersetzt das erste Vorkommen von oldWord durch newWord.
	 * 
	 * @param a
	 *            source
	 * @param oldWord
	 *            Wort, welches eliminiert werden soll
	 * @param newWord
	 *            Wort, welches stattdessen eingesetzt werden soll
	 * @return txt
	 */
	public final byte[] replaceFirst(byte[] a, byte[] oldWord, byte[] newWord) {
		try {
			byte[] txt = null;
			int offset = -1;
			for ( int i = 0; i < a.length; ++i ) {
				// An empty oldWord throws here and the catch returns a unchanged; a match running
				// past the end also throws and returns a.
				if ( a[i] == oldWord[0] ) {
					boolean found = true;
					for ( int n = 0; n < oldWord.length; ++n ) {
						if ( oldWord[n] != a[i + n] ) {
							found = false;

							break;
						}
					}

					if ( found ) {
						offset = i;

						break;
					}
				}
			}
			if ( offset < 0 ) {
				return a;
			}

			txt = new byte[( a.length - ( oldWord.length ) ) + ( newWord.length )];
			for ( int i = 0; i < offset; ++i ) {
				txt[i] = a[i];
			}
			for ( int i = 0; i < newWord.length; ++i ) {
				txt[i + offset] = newWord[i];
			}
			for ( int i = 0; i < ( a.length - ( offset + oldWord.length ) ); ++i ) {
				txt[( i + offset ) + newWord.length] = a[( i + offset ) + oldWord.length];
			}

			return txt;
		}

		catch ( Exception e ) {
			return a;
		}
	}

	/** Array aneinander hängen und zurückgeben. **/
	public final byte[] concat(byte[] a1, byte[] a2) {
		byte[] s = new byte[a1.length + a2.length];

		int i = 0;

		for ( int n = 0; n < a1.length; ++n ) {
			s[i++] = a1[n];
		}

		for ( int n = 0; n < a2.length; ++n ) {
			s[i++] = a2[n];
		}

		return s;
	}

	/** Zeilenumbruch anhängen und zurückgeben; a2 wird nicht verwendet. **/
	public final byte[] terminate(byte[] a1, byte a2) {
		// 0x46 is the line-break code wrapText splits on.
		return concat( a1, new byte[] { 0x46 } );
	}

	/** Zeilen zeichnen. **/
	public final int drawLines(Graphics g, byte[][] lines, int x, int y, int anchor, int lAdj) {
		// vertikal zentrieren
		if ( ( anchor & 0x02 ) == 0x02 ) {
			// The flag is cleared so each line is not centred again in drawText; the block is
			// shifted up by half its height.
			anchor &= ~0x02;

			y -= ( lineHeights[variant] + lAdj ) * ( lines.length >> 1 );
			if ( ( lines.length % 2 ) != 0 ) {
				// Odd line counts need another half line so the middle line sits on y.
				y -= ( lineHeights[variant] + lAdj ) >> 1;
			}
		}

		for ( int i = 0; i < lines.length; ++i ) {
			drawText( g, lines[i], x, y, anchor );
			y += ( lineHeights[variant] + lAdj );
		}

		return y;
	}

	/**
	 * Einen bestimmten Text anzeigen <br>
	 * Hier wird das png eingefügt, sodass die verschiedenen Zeichen gesetzt
	 * werden.
	 *
	 * @param g      Die Graphic
	 * @param txt    Der Text, welcher in die png übertragen werden soll.
	 * @param xO     Koordinate X
	 * @param yO     Koordinate Y
	 * @param anchor Ausrichtung
	 */
	public final void drawText(Graphics g, byte[] txt, int xO, int yO, int anchor) {
		// Bildhöhe
		int oldClipH = g.getClipHeight();
		// Bildbreite
		int oldClipW = g.getClipWidth();
		// Innere Bildanzeige
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();

		// 0x08 aligns right, 0x01 centres horizontally; otherwise x is the left edge.
		xO -= ( ( anchor & 0x08 ) == 0x08 ? measure( txt ) : ( ( anchor & 0x01 ) == 0x01 ) ? ( measure( txt ) >> 1 ) : 0 );

		yO -= ( ( ( anchor & 0x02 ) == 0x02 ) ? ( getLineHeight() >> 1 ) : ( ( ( anchor & 0x20 ) == 0x20 ) ? getLineHeight() : 0 ) );

		int gly = 0; // Zeichennummer
		for ( ; gly < txt.length; ++gly ) {
			// Steuerwerte unter 5 werden nicht gezeichnet
			if ( txt[gly] >= 5 ) {
				// Zeichenbreite
				int img_w = glyphWidth( txt[gly] ); 

				// Zeilenhöhe
				int clip = lineHeights[variant]; 
				// Clip to one glyph cell so the neighbouring glyphs of the strip stay hidden.
				g.setClip( xO, yO, img_w, clip );

				// Jetzt wird die Zeichnung gezeichnet.
				g.drawImage( images[variant], // Die Zeichnung
						xO - glyphX[variant][txt[gly] - 5], // X Koordinate
						yO - ( frame * lineHeights[variant] ), // Y Koordinate
						Graphics.LEFT | Graphics.TOP );

				xO += ( img_w + spacings[variant] ); // Zeichenbreite + Abstand
			}
		}

		// Restores the caller's clip.
		g.setClip( oldClipX, oldClipY, oldClipW, oldClipH );
	}

	/**
	 * Wandelt einen Text in Glyphenindizes um.<br>
	 * Dieses wird benutzt, um den Text in eine Grafik umzuwandeln.
	 *
	 * @param txt in String form
	 * @return byte[] Grafik preparation
	 */
	public static byte[] encode(String txt) {
		byte[] bytes = txt.trim().toUpperCase().getBytes();
		for ( int i = 0; i < bytes.length; ++i ) {
			if ( bytes[i] == ' ' ) {
				bytes[i] = (byte) 0x05;
			} else if ( bytes[i] == '|' || bytes[i] == 0x0A ) {
				bytes[i] = (byte) 0x46;
			} else if ( ( bytes[i] == 0x0A ) && ( ( i + 1 ) < bytes.length ) && ( bytes[i + 1] == '\r' ) ) {
				bytes[i] = (byte) 0x05;
				bytes[i + 1] = (byte) 0x46;
			} else {
				// Lowercase cannot occur after toUpperCase here; 'A' (0x41) minus 0x1B gives glyph
				// 0x26.
				bytes[i] -= ( bytes[i] < 'a' ? // Zeichencode in Glyphenindex verschieben
						0x1B : 0x36 );
			}
		}

		return bytes;
	}

	public final byte[][] getAllEntries() {
		byte[][] result = new byte[languages.length()][];
		for ( int i = 0; i < languages.length(); ++i ) {
			// Entry 5 of every language, in language order.
			result[i] = getEntry( i, 0x05 );
		}

		return result;
	}

}
