/*
 * Keeps game progress in a 26-byte record in an RMS store and reads level data from the map.dat
 * and packs resources. The record layout is: bytes 0-2 are the version parts, 3 is progress, 4-18
 * hold five 3-byte high scores, 19 is the level, 20-22 the score, 23 unlocked, 24 lives and 25
 * difficulty. loadSave must run before saveState, setProgress or getProgress, because it creates
 * saveBuffer. The static fields hold the live values that both directions copy.
 */
package game2;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import unnamed.ObrBT;

public final class GameData {

    private String versionString;
	public static int frameCounter = 0;
	public static int[] starThresholds = new int[] {7, 20, 30, 31};
    public static int difficulty = 0;
    public static int lives = 1;
    public static int currentLevel = 1;
    public static int maxLevel = 1;
    public static int unlocked = 1;
    public static int score = 0;
    public static int[] highScores = new int[] {150000, 100000, 70000, 30000, 10000};
    private byte[] saveBuffer;
    private RecordStore recordStore;
	private static byte mapBytes[] = null;

	public static short[] tileIdsA;
	public static short[] tileIdsB;
	public static byte[][] mapLayers;
	public static byte[][] packLayers;

	public static int levelCount;
	private static int tileCount;
	public static int packCount;
	private static int packSize;
	private static int stageBreaks[] = { 0, 3, 7, 10, 13, 16, 20, 23, 26, 31};


    public GameData(final String version) {
		versionString = version;
    }


    public final void loadSave() {

        try {
            this.recordStore =
                RecordStore.openRecordStore( "BubbleTown" + "ObrBTDat", true );

            // A new store gets default bytes. The static fields are not read back here, so they
            // keep their initial values.
            if( recordStore.getNumRecords() == 0) {

                this.initSave();
                recordStore.addRecord( saveBuffer, 0, 26);
            }
            else {

                saveBuffer = recordStore.getRecord( 1 );

		//CHECKING VERSION COMPATIBILITY
		byte _version[] = new byte[3];
		// Splits the version at dots into bytes; "1.2.3" gives 1, 2, 3. More than three parts
		// overflows _version and falls into the catch below.
		final String versionString = this.versionString;
		int part = 0;
		int j = 0;
		int k = 0;
		StringBuffer tmpString = new StringBuffer();
		for (;j < versionString.length(); j = k + 1)
	    	{
			for (k = j; k < versionString.length()
				&& versionString.charAt(k) != '.'; k++)
		    		tmpString.append(versionString.charAt(k));

			final int _byte = Integer.valueOf(tmpString.toString()).intValue();
			_version[part] = (byte) _byte;
			tmpString.delete(0, tmpString.length());
			part++;
	    	}

		boolean acceptable = (this.saveBuffer[0] == _version[0]
			&& this.saveBuffer[1] == _version[1]
			&& this.saveBuffer[2] == _version[2]);

		// A save whose version differs is discarded and recreated with defaults. The reads below
		// then return those defaults.
		if (!acceptable)
		{
			//delete old file, save new one.
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("BubbleTown" + "ObrBTDat");

			this.recordStore = RecordStore.openRecordStore(
				"BubbleTown" + "ObrBTDat", true );
			this.initSave();
			recordStore.addRecord( saveBuffer, 0, 26);

		}

		currentLevel= maxLevel= this.saveBuffer[19];
		score= readMedium(this.saveBuffer, 20);
		unlocked= this.saveBuffer[23];
		lives= this.saveBuffer[24];
		difficulty= this.saveBuffer[25];
		// A stored difficulty of 2 is loaded as 3; other values pass through unchanged.
		if (difficulty == 2) {
			difficulty= 3;
		}

		for (int i= 0; i < GameData.highScores.length; i++) {
			GameData.highScores[i]= readMedium(this.saveBuffer, 4 + i * 3);
		}
            }

            recordStore.closeRecordStore();
        } catch( Exception e ) {
			this.initSave();
			GameData.currentLevel= 1;
        }
    }

	public final void saveState() {
		try {
			int i2;
			for (i2= 0; i2 < highScores.length; i2++) {
				writeMedium(this.saveBuffer, 4 + i2 * 3, highScores[i2]);
			}
			// The level, unlocked, lives and difficulty are each cut to one byte, and the score to
			// 24 bits, so larger values lose their high bits.
			this.saveBuffer[19]= (byte) currentLevel;
			writeMedium(this.saveBuffer, 20, score);
			this.saveBuffer[23]= (byte) unlocked;
			this.saveBuffer[24]= (byte) lives;
			this.saveBuffer[25]= (byte) difficulty;

			this.recordStore= RecordStore.openRecordStore("BubbleTown" + "ObrBTDat", true);
			recordStore.setRecord(1, this.saveBuffer, 0, 26);
			recordStore.closeRecordStore();
		} catch (final Exception e) {
		}
	}

	private void initSave() {

		if (this.saveBuffer == null) {
			this.saveBuffer= new byte[26];
		}

		//STORING PLAYING VERSION INTO RMS
		int part = 0;
		int j = 0;
		int k = 0;
		StringBuffer tmpString = new StringBuffer();
		for (;j < versionString.length(); j = k + 1)
	    	{
			for (k = j; k < versionString.length()
				&& versionString.charAt(k) != '.'; k++)
		    		tmpString.append(versionString.charAt(k));
			saveBuffer[part] = Integer.valueOf(tmpString.toString()).byteValue();
			tmpString.delete(0, tmpString.length());
			part++;
	    	}

		// Default progress is -1, read back as -1 by getProgress.
		saveBuffer[3]= -1;
		int index= 0;
		for (int i= 0; i < highScores.length; i++) {
			writeMedium(saveBuffer, 4 + index, highScores[i]);
			index+= 3;
		}
		saveBuffer[19]= 1;
		writeMedium(saveBuffer, 20, 0);
		saveBuffer[23]= 0;
		saveBuffer[24]= 1;
		saveBuffer[25]= 0;
	}

	public final int findHighScoreIndex(int value) {
		// Scans the whole table, so a duplicated value yields its last index.
		int index= -1;
		boolean found= false;
		for (int i= 0; i < highScores.length; i++) {
			if (value == highScores[i]) {
				index= i;
				found= true;
			}
		}
		return found ? index : -1;
	}

	/**
	 * Ranks by the given value but compares the static score. If value is absent, score must beat
	 * the lowest entry. If value is at rank 2, score must beat the entry at rank 1. Rank 0 is
	 * always false.
	 */
	public final boolean isNewHighScore(int value) {
		int rank= findHighScoreIndex(value);
		if (rank == -1) {
			if (score > highScores[highScores.length - 1]) {
				return true;
			}
		} else if (rank != 0) {
			if (score > highScores[rank - 1]) {
				return true;
			}
		}
		return false;
	}

	public final void setProgress(byte newProgress) {
		this.saveBuffer[3]= newProgress;
	}

	public final int getProgress() {
		return this.saveBuffer[3];
	}

	/*
	 *
	 *      MAP HANDLING
	 *
	 */
	/**
	 * Load up all map data
	 */
	public static void loadMapData() {

		InputStream inputStream = null;
		try {
			if (mapBytes == null) {
				mapLayers = new byte[3][];
				packLayers = new byte[3][];
				/* read in *all* bytes from the map file */
				inputStream = ObrBT.instance.getClass().getResourceAsStream(
						"/map.dat");
				// The stream is read once just to count its bytes, then reopened so readFully can
				// fill an array of exactly that size.
				int totalNumberOfBytes = 0;
				while (inputStream.read() != -1) {
					totalNumberOfBytes++;
				}
				inputStream.close();
				inputStream = null;
				inputStream = ObrBT.instance.getClass().getResourceAsStream(
						"/map.dat");
				mapBytes = new byte[totalNumberOfBytes];
				new DataInputStream(inputStream).readFully(mapBytes);

				// Bytes 0-123 hold the id table parsed below. Here come two big-endian counts,
				// then three layers of tileCount bytes, then packSize and packCount, then three
				// layers of packSize bytes.
				int offset = 124;

				tileCount = (combineBytes((short) mapBytes[offset],
						(short) mapBytes[offset + 1]));
				levelCount = (combineBytes((short) mapBytes[offset + 2],
						(short) mapBytes[offset + 3]));
				offset += 4;

				// map layer data
				for (int i = 0; i < 3; i++) {
					mapLayers[i] = new byte[tileCount];
					System.arraycopy(mapBytes, offset + i * tileCount,
							mapLayers[i], 0, mapLayers[i].length);
				}
				offset += tileCount * 3;

				// pack file layouts

				packSize = (combineBytes((short) mapBytes[offset],
						(short) mapBytes[offset + 1]));
				packCount = combineBytes(
						(short) mapBytes[offset + 2], (short) mapBytes[offset
								+ 3]);
				offset += 4;

				for (int i = 0; i < 3; i++) {
					packLayers[i] = new byte[packSize];
					System.arraycopy(mapBytes, offset + i * packSize,
							packLayers[i], 0, packLayers[i].length);
				}

				tileIdsA = new short[31];
				tileIdsB = new short[31];
				/*
				 * two little-endian 16 bit ids per entry in the first 124 bytes
				 */
				for (int i = 0; i < 124; i += 4) {
					int num1 = mapBytes[i], num2 = mapBytes[i + 1];
					if (num1 < 0) {
						num1 += 256;
					}
					if (num2 < 0) {
						num2 += 256;
					}
					tileIdsA[i / 4] = 0;
					tileIdsA[i / 4] |= num1;
					tileIdsA[i / 4] |= num2 << 8;

					num1 = mapBytes[i + 2];
					num2 = mapBytes[i + 3];
					if (num1 < 0) {
						num1 += 256;
					}
					if (num2 < 0) {
						num2 += 256;
					}
					tileIdsB[i / 4] = 0;
					tileIdsB[i / 4] |= num1;
					tileIdsB[i / 4] |= num2 << 8;
				}
				inputStream.close();
			}
		} catch (Exception e) {
			// Resetting mapBytes lets a later call retry the whole load.
			mapBytes = null;
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e3) {
			}
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e2) {
			}
		}

	}

	/**
	 * Combines two 8bit values into a 16 bit mask, the first one being the
	 * high byte
	 */
	private static short combineBytes(short highByte, short lowByte) {
		// The result is big-endian: high 0x01 and low 0x2C give 300. Values over 32767 come back
		// negative as a short.
		short resultingMask = 0;
		if (lowByte < 0) {
			lowByte += 256;
		}
		if (highByte < 0) {
			highByte += 256;
		}

		resultingMask |= lowByte;
		resultingMask |= highByte << 8;
		return resultingMask;
	}

	/*
	 *
	 *      UTIL FUNCTIONS
	 *
	 */

	/**
	 * Read in 3 byte integer
	 */
	private int readMedium(byte[] bytes, int offset) {
		// Reverses writeMedium: bytes 02 49 F0 give 150000.
		return ((bytes[offset] & 0xff) << 16) | ((bytes[offset + 1] & 0xff) << 8)
				| (bytes[offset + 2] & 0xff);
	}

	/**
	 * Write 3 byte integer
	 */
	private void writeMedium(byte[] bytes, int offset, int value) {
		// Stores the low 24 bits high byte first, so 150000 becomes 02 49 F0.
		bytes[offset++] = (byte) (0xff & (value >> 16));
		bytes[offset++] = (byte) (0xff & (value >> 8));
		bytes[offset] = (byte) (0xff & value);
	}

	/*
	 *
	 *      STAGES
	 */

	/**
	 * Find the stage a level belongs to
	 */
	public static byte stageIndex(int level) {
		// Counts the breaks below level: level 3 gives 1, level 4 gives 2, level 31 gives 9.
		int num = 0;
		while (num < GameData.stageBreaks.length && level > GameData.stageBreaks[num]) {
			num++;
		}
		return (byte) num;
	}

	/**
	 * Finds the first break at or above level and subtracts the break before it; level 4 gives 4 -
	 * 3 = 1. The level must lie from 1 to 31 for both indexes to stay in range.
	 */
	public static byte stageOffset(int level) {
		int index;
		for (index= 0; level > GameData.stageBreaks[index]; index++)
			;
		return (byte) (level - GameData.stageBreaks[index - 1]);
	}

	public final void advanceLevel() {
		byte curStageIndex= stageIndex(GameData.currentLevel);
		// At level 31 nothing increments, so the stage cannot change and unlocked becomes 0.
		if (GameData.currentLevel != GameData.stageBreaks[GameData.stageBreaks.length - 1]) {
			/* map is not completed, so levels + 1 */
			GameData.currentLevel++;
			GameData.maxLevel++;
		}

		byte newStageIndex= stageIndex(GameData.currentLevel);
		// Moving from 3 to 4 raises the stage from 1 to 2, so unlocked becomes 1.
		if (newStageIndex - curStageIndex == 1) {
			GameData.unlocked= 1;
		} else {
			GameData.unlocked= 0;
		}
	}

    public static byte[] loadPack(){

            byte pack[] = new byte[127];
            DataInputStream inputStream = null;
            try {
                 inputStream = new DataInputStream(ObrBT.instance.getClass()
                         .getResourceAsStream("/packs"));
                 int pack2BytesToSkip = 0;
                 // Records are 121 bytes apart and selected by maxLevel rather than currentLevel.
                 // The 127 bytes read reach 6 bytes into the next record, and those 6 are then
                 // overwritten.
                 int bytesToSkip = (GameData.maxLevel- 1)* 121;
                 pack2BytesToSkip = GameData.maxLevel- 1;

                 inputStream.readFully(new byte[bytesToSkip]);

                 inputStream.readFully(pack);
                 byte[] pack2 = new byte[6];

                 // From level 14 a per-level 6-byte block after the 31 levels is copied in; below
                 // that the tail stays zero.
                 if( GameData.maxLevel >= 14 ){
                     // After the first read the stream sits at bytesToSkip + 127. This skip brings
                     // it to 3751 + (maxLevel - 14) * 6, past 31 records of 121 bytes; level 14
                     // reads at 3751.
                     inputStream.readFully(new byte[3630- bytesToSkip- 6+ ( pack2BytesToSkip- 13)* 6]);
                     inputStream.readFully(pack2);
                 }
                 System.arraycopy(pack2, 0, pack, pack.length- pack2.length, pack2.length);
                 inputStream.close();
                 inputStream= null;
                 System.gc();
            } catch (IOException e) {
                 e.printStackTrace();

            } finally {
                 try {
                      if (inputStream != null) {
                           inputStream.close();
                      }
                 } catch (Exception e2) {
                 }
            }

            return pack;
    }
}
