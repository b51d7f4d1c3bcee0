/*
 * Keeps a 6 x 6 board as 36-bit masks in layers and runs its match logic, with cell index row * 6
 * + column and row 0 at the top. findGroups flood-fills same-coloured cells into groupMasks.
 * detonateBombs spreads blasts from bombs caught in those groups into CLEARED_LAYER. computeDrops
 * turns the cleared cells into fall distances and a frame count for the drop animation. It also
 * draws text and numbers with bitmap fonts read from the "/f" resource or with system fonts, and
 * offers fixed-point math with 10 fraction bits; loadFonts must run before any text call.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BoardCanvas extends GameCanvas {

	static BoardCanvas instance;

	static int canvasWidth;

	static int canvasHeight;

	static int originX;

	static int originY;

	static boolean initialized = false;

	static int tick = 0;

	static String imageDir = "/i";

	static Image[] images = new Image[184];

	static String[] texts = new String[175];

	/**
	 * 0xFFFFFF in RGB, that is white.
	 */
	static int textColor = 16777215;

	static String currentText;

	// Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE
	static final int[] FONT_SIZES = {
		8, 0, 16
	};

	// Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_ITALIC, Font.STYLE_UNDERLINED
	static final int[] FONT_STYLES = {
		0, 1, 2, 4
	};

	// Font.FACE_SYSTEM, Font.FACE_MONOSPACE, Font.FACE_PROPORTIONAL
	static final int[] FONT_FACES = {
		0, 32, 64
	};

	static Font defaultFont = Font.getDefaultFont();

	static Font[] systemFonts;

	// per bitmap font: three chars per glyph (source x, source y, width)
	static String[] glyphData;

	// per bitmap font: pairs of first and last char of each covered range
	static String[] glyphRanges;

	static int[] fontImageIds;

	static int[] fontHeights;

	static int[] fontColors;

	static boolean[] upperCaseOnly;

	static int bitmapFontCount;

	static int systemFontCount;

	/**
	 * The number of colour layers is the length of this string; BOMB_LAYER takes the first index
	 * after them.
	 */
	static final int COLOR_LAYERS = "LMNKOPQR\u0010".length();

	static final int BOMB_LAYER = COLOR_LAYERS;

	static final int CLEARED_LAYER = SPECIAL_LAYER + 1;

	static final int OVERLAY_LAYER = TILE_LAYER + 1;

	static final int BIG_BLOCK_LAYER = OVERLAY_LAYER + 1;

	static final int MATCHED_LAYER = BIG_BLOCK_LAYER + 1;

	static final int BLAST_FILL_LAYER = HIGHLIGHT_LAYER + 1;

	static final int[] animSlots = new int[5];

	static final short[] effectData = new short[400];

	// one 36-cell bitboard (6 x 6) per layer
	static final long[] layers = new long[LAYER_COUNT];

	static final long[] groupMasks = new long[13];

	static final int[] groupColors = new int[13];

	static final int[] effectSlots = new int[30];

	static final int[] cellPhase = new int[36];

	static final int[] clearedColors = new int[36];

	static final int[] cellColors = new int[36];

	static final int[] cellStack = new int[36];

	// >= 0: rows a cell falls; < 0: -(order << 16 | count) for a refilled cell
	static final int[] dropInfo = new int[36];

	/**
	 * Top-left cell of the 2 x 2 big block, or -1 if there is none; its other cells are this plus
	 * 1, 6 and 7, and it must not lie in the last column or row.
	 */
	static int bigBlockPos = -1;

	static boolean matchHintShown = false;

	/**
	 * Set by computeDrops: the big-block column that must fall further, how many extra rows, and
	 * how many cleared cells that column had below the block; -1 or 0 when there is no shift.
	 */
	static int shiftColumn = -1;

	static int shiftAmount = -1;

	static int shiftBase = -1;

	static int groupCount;

	static int stackSize;

	static int maxDrop;

	static int dropFrames;

	static int hintLevel = 1;

	static int comboCount = 0;

	static long detonatedBombs;

	static String[] messages;

	static int messageScale;

	static int messageCount;

	/**
	 * Draws the digits most significant first by recursing on value / 10 before drawing the last
	 * digit, and returns the total width, so -42 draws '-', then '4', then '2', each placed after
	 * the width drawn so far.
	 */
	private static int drawNumber(Graphics graphics, int value, int x, int y, int font) {
		int width = 0;
		if (value < 0) {
			drawChar(graphics, '-', x, y, font);
			width = 0 + charWidth('-', font);
			value = -value;
		}
		if (value > 9) {
			width += drawNumber(graphics, value / 10, x + width, y, font);
		}
		char digit = (char) (48 + value % 10);
		drawChar(graphics, digit, x + width, y, font);
		return width + charWidth(digit, font);
	}

	/**
	 * Mirrors drawNumber's recursion without drawing, so the two agree on width.
	 */
	private static int numberWidth(int value, int font) {
		int width = 0;
		if (value < 0) {
			width = 0 + charWidth('-', font);
			value = -value;
		}
		if (value > 9) {
			width += numberWidth(value / 10, font);
		}
		return width + charWidth((char) (48 + value % 10), font);
	}

	private static void drawText(Graphics graphics, int textId, int x, int y, int font, int align) {
		String text = texts[textId];
		drawAlignedString(graphics, text, 0, text.length(), x, y, font, align);
	}

	// align 2 centres the text on x, align 3 ends it at x
	private static void drawAlignedString(Graphics graphics, String text, int start, int length, int x, int y, int font, int align) {
		// Any other align value, such as 0, draws starting at x.
		if (align == 2) {
			x -= substringWidth(text, start, length, font) / 2;
		} else if (align == 3) {
			x -= substringWidth(text, start, length, font);
		}
		drawSubstring(graphics, text, start, length, x, y, font);
	}

	// fixed point with 10 fraction bits
	private static int fixedToInt(int value) {
		// Negative values are negated before shifting so the result rounds toward zero: -1536
		// gives -1, where a plain shift would give -2.
		if (value >= 0) {
			return value >> 10;
		}
		return -(-value >> 10);
	}

	private static int fixedMul(int a, int b) {
		return (int) ((long) a * b >> 10);
	}

	private static int fixedDiv(int a, int b) {
		// Shifting a left by 20 and the quotient right by 10 leaves a << 10 / b, so 2048 / 512
		// (2.0 / 0.5) gives 4096 (4.0).
		return (int) (((long) a << 20) / b >> 10);
	}

	// angle in 1/1024 radians (3216 is about pi), polynomial approximation
	private static int fixedSin(int angle) {
		int sign = 1;
		if (angle < 0) {
			angle = -angle;
			sign = -1;
		}
		int quadrantSign = 1;
		// Folds the angle into 0..1608 (0 to about pi / 2) and keeps in quadrantSign whether the
		// result must be negated.
		if (angle > 1608 && angle <= 3216) {
			angle = 3216 - angle;
		} else if (angle > 3216 && angle <= 4824) {
			angle -= 3216;
			quadrantSign = -1;
		} else if (angle > 4824) {
			angle = 6432 - angle;
			quadrantSign = -1;
		}
		// Computes x * (1 - 170/1024 x^2 + 7/1024 x^4); for angle 1608 the square is 2525, term is
		// 17 - 170 = -153, poly is 1024 - 378 = 646, and the result is 1014, about 0.99.
		int square = fixedMul(angle, angle);
		int term = fixedMul(7, square);
		term -= 170;
		int poly = fixedMul(term, square);
		poly += 1024;
		return sign * quadrantSign * fixedMul(poly, angle);
	}

	private static int fixedCos(int angle) {
		// Uses cos(a) = sin(pi/2 - a), with 1608 as pi/2.
		return fixedSin(1608 - angle);
	}

	private static void loadFonts() {
		try {
			Runtime.getRuntime().gc();
			InputStream input = "/f".getClass().getResourceAsStream("/f");
			DataInputStream stream = new DataInputStream(input);
			// Format: a count byte, then per bitmap font an unsigned short image id, a height
			// byte, an upper-case flag byte and two UTF strings for glyph data and ranges; then a
			// second count byte for system fonts.
			int count = stream.readByte() & 0xff;
			bitmapFontCount = count;
			if (count > 0) {
				glyphData = new String[count];
				glyphRanges = new String[count];
				fontHeights = new int[count];
				upperCaseOnly = new boolean[count];
				fontImageIds = new int[count];
				for (int font = 0; font < count; font++) {
					fontImageIds[font] = 0xffff & stream.readShort();
					fontHeights[font] = 0xff & stream.readByte();
					upperCaseOnly[font] = (0xff & stream.readByte()) != 0;
					glyphData[font] = stream.readUTF();
					glyphRanges[font] = stream.readUTF();
				}
			}
			int systemCount = stream.readByte() & 0xff;
			systemFontCount = systemCount;
			if (systemCount > 0) {
				systemFonts = new Font[systemCount];
				fontColors = new int[systemFontCount];
				for (int font = 0; font < systemCount; font++) {
					byte sizeBits = stream.readByte();
					int size = 0;
					// Size takes the lowest set bit only, while style ORs every set bit together.
					for (int bit = 0; bit < FONT_SIZES.length; bit++) {
						if ((sizeBits & 1 << bit) != 0) {
							size = FONT_SIZES[bit];
							break;
						}
					}
					int style = 0;
					byte styleBits = stream.readByte();
					for (int bit = 0; bit < FONT_STYLES.length; bit++) {
						if ((styleBits & 1 << bit) != 0) {
							style |= FONT_STYLES[bit];
						}
					}
					int face = 0;
					byte faceBits = stream.readByte();
					for (int bit = 0; bit < FONT_FACES.length; bit++) {
						if ((faceBits & 1 << bit) != 0) {
							face = FONT_FACES[bit];
							break;
						}
					}
					// A negative colour makes drawChar keep the current graphics colour.
					fontColors[font] = stream.readInt();
					// System fonts are addressed after the bitmap fonts: font id bitmapFontCount +
					// i means systemFonts[i].
					systemFonts[font] = Font.getFont(face, style, size);
				}
			}
			stream.close();
			Runtime.getRuntime().gc();
			return;
		} catch (Exception e) {
			// missing or broken font data leaves the fonts unset
			return;
		}
	}

	// offset of the glyph in glyphData, or -1 if the font has no glyph for the char
	private static int glyphIndex(char c, int font) {
		// The sharp s is left alone, since upper-casing it would not give a single char.
		if (upperCaseOnly[font] && c != '\u00df') {
			c = Character.toUpperCase(c);
		}
		String ranges = glyphRanges[font];
		int length = ranges.length();
		int base = 0;
		for (int i = 0; i < length; i += 2) {
			char first = ranges.charAt(i);
			char last = ranges.charAt(i + 1);
			if (c >= first && c <= last) {
				// Glyph offset counts all glyphs of earlier ranges: with ranges '0'-'9' then
				// 'A'-'Z', 'C' has base 10 and offset (10 + 2) * 3 = 36.
				return (base + c - first) * 3;
			}
			base += last - first + 1;
		}
		return -1;
	}

	static int fontHeight(int font) {
		if (font < bitmapFontCount) {
			return fontHeights[font];
		}
		return systemFonts[font - bitmapFontCount].getHeight();
	}

	private static int charWidth(char c, int font) {
		if (font < bitmapFontCount) {
			int glyph;
			if ((glyph = glyphIndex(c, font)) >= 0) {
				return glyphData[font].charAt(glyph + 2);
			}
			// A char the bitmap font lacks is measured with the default font, which matches how
			// drawChar draws it.
			return defaultFont.charWidth(c);
		}
		return systemFonts[font - bitmapFontCount].charWidth(c);
	}

	private static int charsWidth(char[] chars, int start, int length, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += charWidth(chars[i], font);
		}
		return width;
	}

	static int stringWidth(String text, int font) {
		int width = 0;
		int length = text.length();
		for (int i = 0; i < length; i++) {
			width += charWidth(text.charAt(i), font);
		}
		return width;
	}

	private static int substringWidth(String text, int start, int length, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += charWidth(text.charAt(i), font);
		}
		return width;
	}

	private static int drawChar(Graphics graphics, char c, int x, int y, int font) {
		int width;
		if (font < bitmapFontCount) {
			int glyph;
			if ((glyph = glyphIndex(c, font)) >= 0) {
				width = glyphData[font].charAt(glyph + 2);
				int clipX = graphics.getClipX();
				int clipY = graphics.getClipY();
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				// Narrowing the clip to the glyph box means only this glyph shows out of the whole
				// font image, which is placed so the glyph's source x and y land on x and y;
				// anchor 20 is TOP | LEFT.
				graphics.clipRect(x, y, width, fontHeights[font]);
				drawSpriteDefault(graphics, fontImageIds[font], x - glyphData[font].charAt(glyph + 0), y - glyphData[font].charAt(glyph + 1), 20);
				// The saved clip is put back so later drawing is not confined to this glyph.
				graphics.setClip(clipX, clipY, clipWidth, clipHeight);
			} else {
				graphics.setFont(defaultFont);
				graphics.drawChar(c, x, y, 20);
				width = defaultFont.charWidth(c);
			}
		} else {
			int systemIndex = font - bitmapFontCount;
			Font systemFont = systemFonts[systemIndex];
			graphics.setFont(systemFont);
			if (fontColors[systemIndex] >= 0) {
				graphics.setColor(fontColors[systemIndex]);
			}
			graphics.drawChar(c, x, y, 20);
			width = systemFont.charWidth(c);
		}
		return width;
	}

	private static int drawChars(Graphics graphics, char[] chars, int start, int length, int x, int y, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += drawChar(graphics, chars[i], x + width, y, font);
		}
		return width;
	}

	private static int drawSubstring(Graphics graphics, String text, int start, int length, int x, int y, int font) {
		int width = 0;
		int end = start + length;
		for (int i = start; i < end; i++) {
			width += drawChar(graphics, text.charAt(i), x + width, y, font);
		}
		return width;
	}

	static void initData() {
		effectData[0] = -1;
		for (int i = 0; i < 5; i++) {
			animSlots[i] = -1;
		}
		for (int i = 0; i < effectSlots.length; i++) {
			effectSlots[i] = -1;
		}
		InputStream input = imageDir.getClass().getResourceAsStream("/mb");
		DataInputStream stream = new DataInputStream(input);
		try {
			messageCount = stream.readShort();
			messages = new String[messageCount];
			for (int i = 0; i < messageCount; i++) {
				messages[i] = stream.readUTF();
				// messageScale comes from the first message whose length is 50 or more, as length
				// / 50; while it stays 0, each next message is tried.
				if (messageScale == 0) {
					messageScale = messages[i].length() / 50;
				}
			}
			input.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	static void computeDrops() {
		long cleared = layers[CLEARED_LAYER];
		maxDrop = 0;
		shiftAmount = 0;
		shiftColumn = -1;
		for (int i = 0; i < dropInfo.length; i++) {
			dropInfo[i] = 0;
		}
		// First pass: each cleared cell is marked -1 and records the colour layer findSlot
		// reports, and every kept cell above it in the column gains one row of fall.
		for (int cell = 0; cell < 36; cell++) {
			long bit = 1L << cell;
			if ((cleared & bit) != 0L) {
				int color = findSlot(bit, layers);
				cellPhase[cell] = -1;
				clearedColors[cell] = color;
				cellColors[cell] = color;
				dropInfo[cell] = -1;
				if (cell >= 6) {
					// every kept cell above falls one more row
					for (int above = cell - 6; above >= 0; above -= 6) {
						if ((cleared & 1L << above) == 0L) {
							dropInfo[above]++;
							if (dropInfo[above] > maxDrop) {
								maxDrop = dropInfo[above];
							}
						}
					}
				}
			}
		}
		// Second pass encodes refilled cells: count is the number of cleared cells in the column
		// and order is 1 plus those below this cell; cleared rows 3 and 5 give row 3 order 2 and
		// row 5 order 1, both count 2, so row 3 gets -(2 << 16 | 2).
		for (int cell = 0; cell < 36; cell++) {
			if (dropInfo[cell] < 0) {
				int order = 1;
				int count = 0;
				for (int other = cell % 6; other < cell % 6 + 36; other += 6) {
					if (dropInfo[other] < 0) {
						if (other > cell) {
							order++;
						}
						count++;
					}
				}
				dropInfo[cell] = -(order << 16 | count);
				if (count > maxDrop) {
					maxDrop = count;
				}
			}
		}
		// Only a big block that survives and moves needs the two-column correction.
		boolean bigBlockKept = (cleared & layers[BIG_BLOCK_LAYER]) == 0L;
		if (bigBlockKept && bigBlockPos >= 0 && (dropInfo[bigBlockPos] != 0 || dropInfo[bigBlockPos + 1] != 0)) {
			// the big block falls as one piece, so the column below it that clears less falls further
			int leftCleared = 0;
			int rightCleared = 0;
			// Counts cleared cells in each block column, starting two rows below the block's top
			// row, that is, under the block.
			for (int cell = bigBlockPos + 12; cell < 36; cell += 6) {
				if (dropInfo[cell] < 0) {
					leftCleared++;
				}
				if (dropInfo[cell + 1] < 0) {
					rightCleared++;
				}
			}
			if (leftCleared > rightCleared) {
				shiftColumn = bigBlockPos % 6 + 1;
				shiftAmount = leftCleared - rightCleared;
				shiftBase = rightCleared;
			} else if (rightCleared > leftCleared) {
				shiftColumn = bigBlockPos % 6;
				shiftAmount = rightCleared - leftCleared;
				shiftBase = leftCleared;
			} else {
				shiftColumn = -1;
				shiftAmount = 0;
				shiftBase = 0;
			}
			if (shiftColumn >= 0) {
				// Adds the extra rows to every cell of the shifted column, kept and refilled
				// alike, keeping the order bits of refilled cells.
				for (int cell = shiftColumn; cell < 36; cell += 6) {
					int drop;
					if (dropInfo[cell] >= 0) {
						dropInfo[cell] += shiftAmount;
						drop = dropInfo[cell];
					} else {
						int order = -dropInfo[cell] >> 16;
						drop = (-dropInfo[cell] & 0xffff) + shiftAmount;
						dropInfo[cell] = -(order << 16 | drop);
					}
					if (drop > maxDrop) {
						maxDrop = drop;
					}
				}
			}
		}
		// Simulates a fall whose speed grows by one per frame up to 14 over maxDrop * 36 units;
		// maxDrop 1 takes 8 frames (36, 35, 33, 30, 26, 21, 15, 8 remaining).
		int step = 0;
		int remaining = maxDrop * 36;
		int frames = 0;
		while (remaining > step) {
			remaining -= step;
			if (step < 14) {
				step++;
			}
			frames++;
		}
		dropFrames = frames;
		// Restarts the drop animation counter in Game.
		Game.dropFrame = 0;
	}

	static void detonateBombs() {
		detonatedBombs = 0L;
		long triggered = 0L;
		long blast = 0L;
		long bombs;
		if ((bombs = layers[BOMB_LAYER]) == 0L) {
			return;
		}
		// Only bombs inside a matched group go off; the rest wait and can be set off by a blast.
		for (int group = 0; group < groupCount; group++) {
			triggered |= bombs & groupMasks[group];
		}
		if (triggered == 0L) {
			return;
		}
		long waiting = bombs & ~triggered;
		// 0xfe186187f marks the border cells, 0x840000021 the four corners
		long border = 0xfe186187fL & triggered;
		long inner = ~0xfe186187fL & triggered;
		long corners = border & 0x840000021L;
		// Each round recomputes blast areas for every triggered bomb, adds any waiting bombs the
		// areas hit, and drops one cell, so chains spread until no triggered bomb is left; areas
		// overlap harmlessly since they are ORed.
		for (int cell = lowestSetBitFrom(triggered, 0); cell != -1; cell = lowestSetBitFrom(triggered, 0)) {
			long bit = 1L << cell;
			if ((triggered & bit) != 0L) {
				// Corner and edge bombs use fixed masks cut to stay on the board, while inner
				// bombs shift one mask by position.
				if (corners != 0L) {
					if ((corners & 1L) != 0L) {
						blast |= 0xc2L;
						triggered |= waiting & 0xc2L;
					}
					if ((corners & 0x40000000L) != 0L) {
						blast |= 0x83000000L;
						triggered |= waiting & 0x83000000L;
					}
					if ((corners & 0x20L) != 0L) {
						blast |= 0xc10L;
						triggered |= waiting & 0xc10L;
					}
					if ((corners & 0x800000000L) != 0L) {
						blast |= 0x430000000L;
						triggered |= waiting & 0x430000000L;
					}
				}
				if (border != 0L) {
					long top = border & 0x1eL;
					long bottom = border & 0x780000000L;
					long left = border & 0x1041040L;
					long right = border & 0x20820800L;
					if (top != 0L) {
						for (int col = 1; col < 5; col++) {
							if ((top & 1L << col) != 0L) {
								long area = 453L << col - 1;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
					if (bottom != 0L) {
						for (int col = 1; col < 5; col++) {
							if ((bottom & 1L << col + 30) != 0L) {
								long area = 5486149632L << col - 1;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
					if (left != 0L) {
						for (int pos = 6; pos < 25; pos += 6) {
							if ((left & 1L << pos) != 0L) {
								long area = 12419L << pos - 6;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
					if (right != 0L) {
						for (int pos = 11; pos < 30; pos += 6) {
							if ((right & 1L << pos) != 0L) {
								long area = 197680L << pos - 11;
								blast |= area;
								triggered |= waiting & area;
							}
						}
					}
				}
				if (inner != 0L) {
					// the eight neighbours of an inner bomb
					for (int bomb = lowestSetBitFrom(inner, 0); bomb != -1; bomb = lowestSetBitFrom(inner, bomb + 1)) {
						long area = 28999L << bomb - 7;
						blast |= area;
						triggered |= waiting & area;
					}
				}
			}
			// Removing the handled bomb from both sets keeps it from being set off again.
			triggered &= ~bit;
			if ((bit & waiting) > 0L) {
				waiting &= ~bit;
			}
			// Border, corner and inner sets are rebuilt from the updated triggered set for the
			// next round.
			corners = (border = 0xfe186187fL & triggered) & 0x840000021L;
			inner = ~0xfe186187fL & triggered;
		}
		// Hitting any cell of the big block blasts all of it.
		if ((blast & layers[BIG_BLOCK_LAYER]) != 0L) {
			blast |= layers[BIG_BLOCK_LAYER];
		}
		// Only the 36 board bits are cleared, dropping any bits a shifted mask pushed beyond the
		// board.
		layers[CLEARED_LAYER] |= blast & 0xfffffffffL;
		// Records every bomb that ends up cleared, whether matched or chained.
		detonatedBombs = bombs & layers[CLEARED_LAYER];
		layers[BLAST_FILL_LAYER] = 0L;
		for (int row = 0; row < 6; row++) {
			long rowBits = 0L;
			for (int col = 0; col < 6; col++) {
				if ((blast & bitAt(row, col)) > 0L) {
					rowBits += 1L << col;
				}
			}
			if (rowBits != 0L) {
				// set every bit below the highest blasted one
				long smeared = rowBits | rowBits >> 1;
				smeared |= smeared >> 2;
				smeared |= smeared >> 4;
				smeared |= smeared >> 8;
				smeared |= smeared >> 16;
				smeared |= smeared >> 32;
				// Keeps bits below the highest blasted bit that were not blasted: bits 3 and 5
				// give 0b010111.
				setColumn(row, BLAST_FILL_LAYER, (0xffffffffffffffc0L ^ ~rowBits) & smeared, layers);
			}
		}
		long bigBlockFill;
		// The same gap fill runs again over the fill cells that lie on the big block.
		if ((bigBlockFill = layers[BIG_BLOCK_LAYER] & layers[BLAST_FILL_LAYER]) != 0L) {
			for (int row = 0; row < 6; row++) {
				long rowBits = 0L;
				for (int col = 0; col < 6; col++) {
					if ((bigBlockFill & bitAt(row, col)) > 0L) {
						rowBits += 1L << col;
					}
				}
				if (rowBits != 0L) {
					long smeared = rowBits | rowBits >> 1;
					smeared |= smeared >> 2;
					smeared |= smeared >> 4;
					smeared |= smeared >> 8;
					smeared |= smeared >> 16;
					smeared |= smeared >> 32;
					setColumn(row, BLAST_FILL_LAYER, (0xffffffffffffffc0L ^ ~rowBits) & smeared, layers);
				}
			}
		}
	}

	private static void pushCell(int cell) {
		cellStack[stackSize++] = cell;
	}

	private static int popCell() {
		return cellStack[--stackSize];
	}

	// flood fills same-coloured cells; groups of three or more are stored in groupMasks
	static void findGroups(long[] board, boolean mark) {
		board[MATCHED_LAYER] = 0L;
		// In game state 2 no groups are searched, so groupCount keeps its old value.
		if (Game.state == 2) {
			return;
		}
		long visited = 0L;
		long colorMask = -1L;
		groupCount = 0;
		for (int cell = 0; cell < 36; cell++) {
			long bit;
			int color;
			// colorMask follows the current cell's colour layer; when findSlot gives no valid
			// index it keeps the previous cell's mask, starting from all bits.
			if ((color = findSlot(bit = 1L << cell, board)) >= 0 && color < board.length) {
				colorMask = board[color];
			}
			if ((visited & bit) == 0L) {
				stackSize = 0;
				int size = 1;
				long group;
				if ((bit & board[BIG_BLOCK_LAYER]) != 0L) {
					// Only the block's top-left cell starts a fill for the block; its other cells
					// are skipped until the block is added as a whole.
					if (bigBlockPos != cell) {
						continue;
					}
					pushBigBlock();
					// 195 covers the 2 x 2 cells of the big block
					group = 195L << bigBlockPos;
				} else {
					pushCell(cell);
					group = bit;
				}
				// Depth-first fill over right, down, left and up neighbours; a neighbour joins
				// when it has the same colour and is not yet in the group.
				while (stackSize > 0) {
					int current;
					int row = (current = popCell()) / 6;
					int col;
					if ((col = current % 6) < 5) {
						long next = 1L << current + 1;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bigBlockPos;
							} else {
								pushCell(current + 1);
								group |= next;
							}
							// The whole big block counts as one toward the size of three.
							size++;
						}
					}
					if (row < 5) {
						long next = 1L << current + 6;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bigBlockPos;
							} else {
								pushCell(current + 6);
								group |= next;
							}
							size++;
						}
					}
					if (col > 0) {
						long next = 1L << current - 1;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bigBlockPos;
							} else {
								pushCell(current - 1);
								group |= next;
							}
							size++;
						}
					}
					if (row > 0) {
						long next = 1L << current - 6;
						if ((group & next) == 0L && (colorMask & next) != 0L) {
							if ((next & board[BIG_BLOCK_LAYER]) != 0L) {
								pushBigBlock();
								group |= 195L << bigBlockPos;
							} else {
								pushCell(current - 6);
								group |= next;
							}
							size++;
						}
					}
				}
				if (size >= 3) {
					groupColors[groupCount] = color;
					groupMasks[groupCount++] = group;
				}
				// Every cell of a found group, kept or not, is skipped as a later starting point.
				visited |= group;
			}
		}
		if (groupCount == 0) {
			comboCount = 0;
		}
		// At hintLevel 2 or more, groups are found but not marked in MATCHED_LAYER.
		if (groupCount > 0 && mark && hintLevel < 2) {
			markGroupCells();
			for (int group = 0; group < groupCount; group++) {
				board[MATCHED_LAYER] |= groupMasks[group];
			}
			// Queues event 99 once, on the first marked match at hintLevel 1.
			if (!matchHintShown && hintLevel == 1) {
				matchHintShown = true;
				Game.eventQueue[Game.eventCount] = 99;
				Game.eventCount++;
			}
		}
	}

	/**
	 * Pushes all four cells, so the fill continues from every side of the block.
	 */
	private static void pushBigBlock() {
		pushCell(bigBlockPos);
		pushCell(bigBlockPos + 1);
		pushCell(bigBlockPos + 6);
		pushCell(bigBlockPos + 6 + 1);
	}

}
