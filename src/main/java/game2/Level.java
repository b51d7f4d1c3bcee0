/*
 * Moves chains of colored balls along a network of tracks, matches and removes runs of colors, and
 * also holds static helpers for an HTTP score service and 16.16 fixed-point math. initResources
 * allocates the sprites and arrays, then loadPaths reads a level's tracks and links those whose
 * ends touch. Each chain is a linked list of balls, joined by next/prev inside a touching group
 * and by chainNext/chainPrev across the chain, and it ends in a color 8 pusher kept in ballChain.
 * insertBall adds a shot, setEntityValue steps balls, lands shots and removes queued matches, and
 * updateState runs timers and directions. Network calls need setMidlet first.
 */
package game2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Graphics;

import unity.Bundlet;

/**
 * Uses BitmapFont's entity list: obtainBall takes balls from popEntity and appends them to
 * entities, and finished balls go back through addEntity and releaseEntities. The chain methods
 * read arrays that only initResources and loadPaths allocate.
 */
public final class Level extends BitmapFont {
	/**
	 * Indexed by ball color: 0 to 5 are the ordinary colors, and 6 is treated as matching any
	 * color by the match code. initResources loads the first seven entries, each in three sizes
	 * named path plus 1, 2 or 3 plus .png, .dat and .ani.
	 */
	public static String[] ballImagePaths = { "/red", "/green", "/yellow", "/blue", "/purple", "/black", "/wild", "/fireball" };
	public static Bundlet midlet;
	public static String[] animNames = { "lefttoright", "lefttoidle", "righttoleft", "righttoidle", "idletoleft", "idletoright",
			"swap", "idle", "left", "right", "centerspin", "sidespin", "shoot" };
	public static String language;
	/**
	 * Animation names for the eight direction codes from computeDirection, in the same order;
	 * setBallDirection and removeChain pick a pusher's scarab animation by indexing this with its
	 * direction.
	 */
	public static String[] bounceDirs = { "downup", "downupright", "leftright", "updownright", "updown", "updownleft",
			"rightleft", "downupleft" };
	public static String[] bouncerPaths = { "/bouncerleft", "/bouncerright" };
	/**
	 * Set by queueReset; while set, updateState in game mode 2 stops matching leaders to track
	 * speed, and once no leader sits on a grouped track it calls resumeAll and clears the flag.
	 */
	public boolean resetQueued;
	/**
	 * The per-track arrays below are sized trackCount and filled by loadPaths from one packed
	 * flags int per track; a ball's tile field indexes them.
	 */
	private byte[] pathSizes;
	private byte[] pathSpeeds;
	private byte[] pathGroups;
	private boolean[] finishPaths;
	private byte[] pathCodes;
	private int[][] trackXs;
	private int[][] trackYs;
	/**
	 * Per track, the cumulative distance at each point, so the last entry is the track's full
	 * length as pathLength returns it and setPathPosition searches it.
	 */
	private int[][] trackLengths;
	private int trackCount;
	/**
	 * While true, setBallDirection turns the chosen direction by four codes, the opposite heading;
	 * startReverse and each reverse-mode updateState set it, and updateState clears it again at
	 * its end.
	 */
	private boolean mirrored;
	/**
	 * Source of lane ids: spawnChain gives each new chain ballCounter and then increments it, so a
	 * lane id is not handed out twice until resetMovers zeroes it.
	 */
	private int ballCounter;
	private int maxBalls;
	/**
	 * Slope thresholds for computeDirection in 16.16: initResources sets slopeLow to 0.41 and
	 * slopeHigh to 2.41, close to tan 22.5 and tan 67.5 degrees, which splits headings into eight
	 * 45-degree sectors.
	 */
	private int slopeLow;
	private int slopeHigh;
	/**
	 * Index into startNodes for the next spawnChain; it cycles round and falls back to 0 at an
	 * unused -1 slot.
	 */
	private int spawnStart;
	private int[] colorCandidates;
	private int candidateCount;
	/**
	 * Number of occupied pendingPairs entries; setEntityValue drains them until it reaches zero.
	 */
	private int pendingCount;
	/**
	 * Number of occupied resolvedPairs ranges; setEntityValue removes one range per call.
	 */
	private int rangeCount;
	/**
	 * Where insertBall placed the new ball: the distance into insertTile, and the side, 0 behind
	 * the anchor or 1 ahead of it, which insertBall may change to 0.
	 */
	private int insertOffset;
	private int insertTile;
	private int insertSide;
	/**
	 * Per group 1 and 2 (slot = group - 1), the lane of a chain whose leader sits on a track with
	 * that group number, or -1; updateGroupLeader refreshes it in each setEntityValue of modes 2
	 * and 7.
	 */
	public int[] groupLeaders;
	/**
	 * Per lane in mode two: -1 when free, 0 after isBlocked stopped the lane; applyVelocity sets
	 * it back to -1. loadPaths allocates it only in mode two.
	 */
	private int[] laneHolds;
	/**
	 * One hundred drawing slots; a slot is free while its rootSprite is null, and each non-pusher
	 * ball keeps its slot number in spriteIndex.
	 */
	public LevelActor[] sprites;
	public LevelActor[][] shadows;
	/**
	 * The pusher of each chain in slots 0 to chainCount - 1; removeChain keeps the slots packed,
	 * and slot i also owns scarabSpritesAt[0][i] and scarabSpritesAt[1][i].
	 */
	public ChainSprite[] ballChain;
	public int chainCount;
	public int comboLane;
	public ChainSprite insertAnchor;
	public ChainSprite insertedBall;
	/**
	 * Matches to test: each entry holds a ball and a second ball or null, and an entry is free
	 * while its first element is null.
	 */
	public ChainSprite[][] pendingPairs;
	/**
	 * Runs waiting for removal, each stored as its first and last ball in next order; an entry is
	 * free while its first element is null.
	 */
	public ChainSprite[][] resolvedPairs;
	/**
	 * Ends of the run found by the match scan; pickColor skips the balls between them when it
	 * gathers colors.
	 */
	public ChainSprite matchLast;
	public ChainSprite matchFirst;
	public int insertSpeed;
	public int trackedChain;
	public int snapshotCount;
	public int[] groupCandidates;
	public int lowestEndTile;
	public boolean endCheckPending;
	public boolean[] pathVisible;
	public byte[] pathLayers;
	public byte[] nodeTypes;
	public byte[] prevNodes;
	public byte[] nextNodes;
	public byte[] altNextNodes;
	/**
	 * In mode two, per lane and track, the next track that lane's route takes, or -1 when not
	 * recorded; nextNode fills it when asked to record and prevNode searches it backwards.
	 */
	public byte[][] pathCache;
	/**
	 * Output of setPathPosition: the 16.16 point at the requested distance along a track.
	 */
	public int pathX;
	public int pathY;
	public int stateTimer;
	public boolean slowMode;
	public boolean reverseMode;
	public byte[] startNodes;
	public byte[] endNodes;
	public LevelActor[] scarabSprites;
	public LevelActor[][] scarabSpritesAt;
	public LevelActor[][] ballSprites;

	static {
		// Empty until setMidlet or setMidletWithLanguage runs; openRequest writes it into every
		// request header.
		language = "";
		int[] colors = { 16711680, 32768, 16776960, 255, 8388736, 1, 16777215 };
	}

	// 16.16 fixed-point division
	public static long divideFixed(long x, long y) {
		// Shifting x up 32 bits and the quotient down 16 leaves the ratio scaled by 65536: x = 1,
		// y = 2 gives 2^31 / 2 >> 16 = 32768, which is 0.5. For two 16.16 inputs the scales
		// cancel, so the result is again 16.16.
		return (x << 32) / y >> 16;
	}

	/**
	 * Resets counters, modes, candidates and group slots; balls, ballChain entries and the pair
	 * queues are left as they are, and removeAll is what returns the balls.
	 */
	public final void resetMovers() {
		for (int i = 0; i < 6; i++) {
			colorCandidates[i] = 0;
		}

		for (int i = 0; i < groupLeaders.length; i++) {
			groupLeaders[i] = -1;
			groupCandidates[i] = -1;
		}

		candidateCount = 0;
		comboLane = -1;
		chainCount = 0;
		mirrored = false;
		resetQueued = false;
		slowMode = false;
		reverseMode = false;
		ballCounter = 0;
		matchFirst = null;
		matchLast = null;
		endCheckPending = false;
	}

	/**
	 * Sets up a POST on the given connection and writes the common header every request starts
	 * with; callers then write their command name and fields to the returned stream. Any failure,
	 * including a missing UNITYUSERID or UNITYDEVICEID property or a non-numeric device id, is
	 * rethrown unchanged.
	 */
	public static DataOutputStream openRequest(HttpConnection connection, int requestType) {
		try {
			connection.setRequestMethod(HttpConnection.POST);

			String contentType = midlet.getAppProperty("UNITYCONTENTTYPE");
			if (contentType != null) {
				contentType = contentType.trim();
				if ("NONE".equals(contentType)) {
					contentType = null;
				}
			} else {
				contentType = "*/*";
			}

			if (contentType != null) {
				connection.setRequestProperty("content-type", contentType);
			}

			connection.setRequestProperty("accept", "*/*");

			DataOutputStream connectionOutputStream = new DataOutputStream(connection.openOutputStream());
			String userTag;

			// UNITYUSERTAG names which app property holds the user id; without it the id is read
			// from UNITYUSERID.
			if (midlet.getAppProperty("UNITYUSERTAG") != null) {
				userTag = midlet.getAppProperty("UNITYUSERTAG");
				userTag = userTag.trim();
			} else {
				userTag = "UNITYUSERID";
			}

			// Header order: int 90001, user id string, device id int, game id int, language
			// string, int 0, request type int.
			connectionOutputStream.writeInt(90001);
			connectionOutputStream.writeUTF(midlet.getAppProperty(userTag).trim());
			connectionOutputStream.writeInt(Integer.parseInt(midlet.getAppProperty("UNITYDEVICEID").trim()));

			int gameId;

			// A missing or non-numeric UNITYGAMEID is sent as -1 instead of failing the request.
			try {
				final String unityGameId = midlet.getAppProperty("UNITYGAMEID");

				if (unityGameId != null) {
					gameId = Integer.parseInt(unityGameId.trim());
				} else {
					gameId = -1;
				}
			} catch (Exception exception) {
				gameId = -1;
			}

			connectionOutputStream.writeInt(gameId);
			connectionOutputStream.writeUTF(language);
			connectionOutputStream.writeInt(0);
			connectionOutputStream.writeInt(requestType);
			return connectionOutputStream;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Sends getHighScore and returns the reply stream positioned after its status int, left open
	 * for the caller to read and close; returns null when the status is negative or anything
	 * fails.
	 */
	public static DataInputStream fetchHighScore(int userId, int gameId, String gameType) {
		HttpConnection connection = null;
		DataOutputStream dataOutputStream = null;
		DataInputStream dataInputStream = null;

		try {
			connection = openConnection();
			dataOutputStream = openRequest(connection, 1);
			dataOutputStream.writeUTF("getHighScore");
			dataOutputStream.writeInt(userId);
			dataOutputStream.writeInt(gameId);

			if (gameType == null) {
				gameType = "";
			}

			dataOutputStream.writeUTF(gameType);
			dataInputStream = readResponse(connection);

			// A non-200 reply makes readResponse return null, so this readInt throws and the
			// request ends in the catch with a null result.
			if (dataInputStream.readInt() < 0) {
				dataInputStream.close();
				dataInputStream = null;
			}
		} catch (Exception e) {
			closeQuietly(dataInputStream, dataOutputStream, connection);
			dataInputStream = null;
			dataOutputStream = null;
			connection = null;
		} finally {
			// the returned input stream is left open for the caller
			// and so is its connection: the host closes a connection's open streams with it
			closeQuietly(null, dataOutputStream, dataInputStream == null ? connection : null);
		}

		return dataInputStream;
	}

	/**
	 * Sends addHighScore with null strings sent as empty, returns the reply's status int and
	 * appends its message to outMessage; every failure is swallowed and leaves the result at -1.
	 */
	public static int submitHighScore(int userId, String gameType, String message, StringBuffer outMessage) {
		HttpConnection connection = null;
		DataOutputStream dataOutputStream = null;
		int result = -1;
		DataInputStream dataInputStream = null;

		try {
			connection = openConnection();
			dataOutputStream = openRequest(connection, 1);
			dataOutputStream.writeUTF("addHighScore");
			dataOutputStream.writeInt(userId);

			if (gameType == null) {
				gameType = "";
			}

			dataOutputStream.writeUTF(gameType);
			if (message == null) {
				message = "";
			}

			dataOutputStream.writeUTF(message);
			dataInputStream = readResponse(connection);
			result = dataInputStream.readInt();
			outMessage.append(dataInputStream.readUTF());
		} catch (Exception exception) {

		} finally {
			closeQuietly(dataInputStream, dataOutputStream, connection);
		}

		return result;
	}

	/**
	 * Sends REGISTERUSER; returns the reply status and appends the reply text to existing, or
	 * returns 0 with nothing appended when anything fails.
	 */
	public static int registerUser(String username, String password, StringBuffer existing) {
		HttpConnection connection = null;
		int result = 0;
		DataInputStream is = null;
		DataOutputStream os = null;

		try {
			connection = openConnection();
			os = openRequest(connection, 1);

			os.writeUTF("REGISTERUSER");
			os.writeUTF(username);

			// A null password is left out entirely rather than sent empty, so the request then
			// carries one field fewer.
			if (password != null) {
				os.writeUTF(password);
			}

			is = readResponse(connection);
			result = is.readInt();
			existing.append(is.readUTF());
		} catch (Exception e) {

		} finally {
			closeQuietly(is, os, connection);
		}

		return result;
	}

	/**
	 * Sends LookupUserProp for one property name; returns the status and appends the value text to
	 * valueOut, or returns 0 on any failure.
	 */
	public static int lookupUserProp(String propertyName, StringBuffer valueOut) {
		DataInputStream dataInputStream = null;
		int result = 0;
		HttpConnection connection = null;
		DataOutputStream os = null;

		try {
			connection = openConnection();
			os = openRequest(connection, 1);
			os.writeUTF("LookupUserProp");
			os.writeUTF(propertyName);
			dataInputStream = readResponse(connection);
			result = dataInputStream.readInt();
			valueOut.append(dataInputStream.readUTF());
		} catch (Exception exception) {

		} finally {
			closeQuietly(dataInputStream, os, connection);
		}

		return result;
	}

	/**
	 * Sends RATEGAME with an optional comment and returns the reply's status int; the finally
	 * block still closes everything after that return, and any failure gives 0.
	 */
	public static int rateGame(int gameId, String comment) {
		DataInputStream dataInputStream = null;
		DataOutputStream dataOutputStream = null;
		HttpConnection connection = null;

		try {
			connection = openConnection();
			dataOutputStream = openRequest(connection, 1);
			dataOutputStream.writeUTF("RATEGAME");
			dataOutputStream.writeInt(gameId);

			if (comment != null) {
				dataOutputStream.writeUTF(comment);
			}

			dataInputStream = readResponse(connection);
			return dataInputStream.readInt();
		} catch (Exception exception) {

		} finally {
			closeQuietly(dataInputStream, dataOutputStream, connection);
		}

		return 0;
	}

	/**
	 * Closes the output stream, then the input stream, then the connection, skipping nulls and
	 * ignoring each IOException so one failure does not stop the rest.
	 */
	public static void closeQuietly(DataInputStream dataInputStream, DataOutputStream dataOutputStream, HttpConnection connection) {
		if (dataOutputStream != null) {
			try {
				dataOutputStream.close();
			} catch (IOException exception) {

			}
		}

		if (dataInputStream != null) {
			try {
				dataInputStream.close();
			} catch (IOException exception) {

			}
		}

		if (connection != null) {
			try {
				connection.close();
			} catch (IOException exception) {

			}
		}

	}

	/**
	 * Fills every slot of array from the stream; a failed read is ignored and leaves that slot as
	 * it was, and once the stream ends each further read fails, so the rest of a new array stays
	 * 0.
	 */
	private static void readInts(DataInputStream dataInputStream, int[] array) {
		int length = array.length;

		for (int i = 0; i < length; ++i) {
			try {
				array[i] = dataInputStream.readInt();
			} catch (Exception exception) {

			}
		}

	}

	/**
	 * Returns a data stream past the reply's fixed header of a long, an int, a string and an int,
	 * only for HTTP 200; any other status, or a status that cannot be read, gives null, and other
	 * failures are rethrown.
	 */
	public static DataInputStream readResponse(HttpConnection connection) {
		try {
			int responseCode;

			try {
				responseCode = connection.getResponseCode();
			} catch (IOException exception) {
				responseCode = 0;
			}

			if (responseCode == 200) {
				DataInputStream dataInputStream = ((InputConnection) connection).openDataInputStream();
				// skip the response header
				dataInputStream.readLong();
				dataInputStream.readInt();
				dataInputStream.readUTF();
				dataInputStream.readInt();
				return dataInputStream;
			} else {
				return null;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Stores the midlet used for every app property lookup; UNITYLANGUAGE is trimmed, and a
	 * missing one gives an empty language.
	 */
	public static void setMidlet(Bundlet midlet) {
		Level.midlet = midlet;
		language = midlet.getAppProperty("UNITYLANGUAGE");
		if (language != null) {
			language = language.trim();
		} else {
			language = "";
		}
	}

	/**
	 * True only when every bit of bit is set in flags: bit 6 with flags 4 gives false, with flags
	 * 7 gives true, and bit 0 is always true.
	 */
	public static boolean hasFlag(int bit, int flags) {
		if ((flags & bit) != bit) {
			return false;
		}
		return true;
	}

	/**
	 * laneHolds exists only after loadPaths has run in mode two.
	 */
	public final boolean isLaneHeld(int lane) {
		if (laneHolds[lane] != -1) {
			return true;
		}
		return false;
	}

	/**
	 * Takes a 1-based group number, so group 1 reads groupLeaders[0].
	 */
	public final boolean isGroupFilled(int index) {
		if (groupLeaders[index - 1] != -1) {
			return true;
		}
		return false;
	}

	/**
	 * The last cumulative length is the track's whole length; a negative track index gives 0.
	 */
	public final int pathLength(int index) {
		if (index >= 0) {
			return trackLengths[index][trackLengths[index].length - 1];
		}
		return 0;
	}

	/**
	 * Returns the ballChain slot of the chain with this lane; an unknown or negative lane gives
	 * slot 0 rather than -1, so callers use the result as a scarab sprite index directly.
	 */
	public final int indexOfBall(int laneIndex) {
		if (laneIndex >= 0) {
			for (int i = 0; i < chainCount; ++i) {
				if (ballChain[i].laneIndex == laneIndex) {
					return i;
				}
			}
		}

		return 0;
	}

	/**
	 * Chooses a color for the next shot from the colors still in the chain findLowestMatch picks
	 * without recording routes. Colors are gathered as bits while walking from the pusher toward
	 * the front, and only bits 0 to 5 become candidates, so wild balls add none. Returns -1 when
	 * there are no chains or no ordinary colors. Example: red, blue, red sets bits 0 and 3, the
	 * candidates become [0, 3], and the draw modulo 2 picks one.
	 */
	public final int pickColor() {
		candidateCount = 0;
		int lane = findLowestMatch(false);

		if (lane != -1) {
			ChainSprite chain = null;

			if (lane >= 0) {
				for (int i = 0; i < chainCount; ++i) {
					if (ballChain[i].laneIndex == lane) {
						chain = ballChain[i];
						break;
					}
				}
			}

			ChainSprite skipFrom;

			// When the run found by the last match scan lies in this chain, the walk jumps from
			// matchLast to matchFirst, so none of those balls, both ends included, add their
			// color.
			if (matchLast != null && matchLast.laneIndex == lane) {
				skipFrom = matchLast;
			} else {
				skipFrom = null;
			}

			if (chain != null) {
				int bitfield = 0;

				for (ChainSprite currentBall = chain.chainPrev; currentBall != null; currentBall = currentBall.chainPrev) {
					if (currentBall == skipFrom) {
						if (skipFrom != null) {
							for (; skipFrom != matchFirst; skipFrom = skipFrom.chainPrev) {
							}

							currentBall = skipFrom;
						}
					} else {
						bitfield |= 1 << currentBall.color;
					}
				}

				for (int color = 0; color < 6; ++color) {
					if ((bitfield & 1 << color) != 0) {
						colorCandidates[candidateCount++] = color;
					}
				}
			}
		}

		if (candidateCount != 0) {
			// The value from nextBounded(100) is reduced modulo candidateCount, so the index
			// always falls among the filled candidates.
			int index = scene.timeSource.nextBounded(100) % candidateCount;
			return colorCandidates[index];
		}

		return -1;
	}

	/**
	 * Removes every ball of the given color and every wild ball (6) from all chains, scores 100
	 * per removed ball, then lets applyLinks pull split groups back together and launch chains
	 * left empty.
	 */
	public final void removeColor(int color) {
		int counter = 0;

		for (int i = 0; i < chainCount; ++i) {
			ChainSprite nextBall = ballChain[i].chainPrev;

			while (nextBall != null) {
				ChainSprite current = nextBall;
				int ballColor = current.color;
				// The next ball is read before destroyBall, which clears this ball's links.
				nextBall = current.chainPrev;

				if (ballColor != color && ballColor != 6) {
					continue;
				}

				++counter;
				destroyBall(current);
			}
		}

		releaseEntities();

		if (counter > 0) {
			scene.addStat(0, counter);
			// Camera centre coordinates are shifted into 16.16 for the score popup; 4 removed
			// balls give 400 points.
			scene.recordScore(counter * 100, 1, 0, 0, scene.camera.getCenterX() << 16, scene.camera.getCenterY() << 16, true, 1);
		}

		applyLinks();
	}

	/**
	 * Drops the ballChain slot of the ball's lane by moving the last slot into it, so slots stay
	 * packed. When the removed chain was the last one, its tile is followed to an end node with
	 * branch updates, and that tile, lane and offset are handed to the scene.
	 */
	public final void removeChain(ChainSprite ball) {
		int i = 0;

		while (i < chainCount) {
			if (ballChain[i].laneIndex != ball.laneIndex) {
				++i;
				continue;
			}

			--chainCount;

			if (chainCount == 0) {
				advanceToStop(ball.tile, true, ball.laneIndex);
				scene.startDirection = ball.laneIndex;
				scene.cursorX = ball.tile;
				scene.startLane = ball.offset;
			}

			// The moved chain's scarab sprites take its direction and copy the frame state of the
			// sprites in its old slot, so it keeps its look under the new slot index.
			if (i != chainCount) {
				ballChain[i] = ballChain[chainCount];
				ballChain[i].setBaseSpeed(ballChain[i].speed);
				int direction = ballChain[i].direction;

				for (int j = 0; j < 2; ++j) {
					scarabSpritesAt[j][i].selectByName(bounceDirs[direction]);
					scarabSpritesAt[j][i].setIndex(scarabSpritesAt[j][chainCount].state);
				}
			}

			ballChain[chainCount] = null;
			break;
		}
	}

	/**
	 * Turns a pusher to one of the eight directions and sets its scarab animation and its start
	 * extents from the route tables.
	 */
	private void setBallDirection(ChainSprite ball, int direction) {
		if (mirrored) {
			// Adding 4 modulo 8 gives the opposite heading: 1 becomes 5, and 6 becomes 2.
			direction = (direction + 4) % 8;
		}

		ball.direction = direction;

		for (int n = 0; n < 2; ++n) {
			scarabSpritesAt[n][indexOfBall(ball.laneIndex)].selectByName(bounceDirs[direction]);
		}

		// Sizes 1 and 2 use table row 0 and sizes 3 and 4 row 1; shifting left 15 puts half the
		// table value in 16.16.
		int sizeIndex = ball.size - 1 >> 1;
		ball.setStart(MapLayout.routeA[sizeIndex][direction] << 15, MapLayout.routeB[sizeIndex][direction] << 15);
	}

	/**
	 * Restarts a stopped ball's lane at landing speed when that lane is held and isBlocked finds
	 * the tile ahead free.
	 */
	public final void resolveBall(ChainSprite ball) {
		int pathIndex = ball.tile;
		int laneIndex = ball.laneIndex;
		boolean leading = ball.leader == ball;
		int nextNode = nextNode(pathIndex, laneIndex, leading, false);

		if (ball.speed == 0 && isLaneHeld(ball.laneIndex) && isBlocked(ball, nextNode, false) == 0) {
			applyVelocity(ball.laneIndex, landingSpeed(ball.tile));
			return;
		}

		if (ball.speed != 0 && pathLength(ball.tile) <= (ball.startX << 2) + ball.offset && ball.speed > 0
				&& isBlocked(ball, nextNode(ball.tile, ball.laneIndex, true, false), true) == 1) {
			return;
		}
	}

	/**
	 * Starts reverse mode or, when it is already on, only restarts timer 2, which updateState
	 * compares against its time limit. Slow mode is cleared first, so the two modes do not run
	 * together from here.
	 */
	public final void startReverse() {
		if (reverseMode) {
			LevelActor.resetTimer(2);
		} else {
			if (slowMode) {
				clearSlowMode();
			}

			reverseMode = true;
			mirrored = true;
			LevelActor.resetTimer(2);

			for (int i = 0; i < chainCount; ++i) {
				ChainSprite currentBall = ballChain[i].leader;

				if (currentBall != ballChain[i]) {
					// -131072 is -2.0 in 16.16. Each chain's front touching group, from the leader
					// to the first ball without a next, gets it, and every ball after that in the
					// chain gets 0. Chains whose leader is their pusher have no balls and are left
					// alone.
					int delta = -131072;

					for (; currentBall != null; currentBall = currentBall.chainNext) {
						currentBall.setSpeed(delta);

						if (currentBall.next == null) {
							delta = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Gives each chain's pusher group the track speed under that group's head, then applyLinks
	 * settles the groups in front, so leaving slow or reverse mode returns balls to track speed.
	 */
	private void refreshChains() {
		for (int i = 0; i < chainCount; ++i) {
			if (ballChain[i].chainPrev != null) {
				ChainSprite head = findHead(ballChain[i]);
				int speedValue = speedOf(head.tile);

				for (; head != null; head = head.next) {
					head.setSpeed(speedValue);
				}
			}
		}

		applyLinks();
	}

	/**
	 * With several chains on tracks of the group, the last one in ballChain order is kept.
	 */
	private void updateGroupLeader(int groupId) {
		int slot = groupId - 1;
		groupLeaders[slot] = -1;

		for (int i = 0; i < chainCount; ++i) {
			if (pathGroups[ballChain[i].leader.tile] == groupId) {
				groupLeaders[slot] = ballChain[i].laneIndex;
			}
		}
	}

	public final boolean anyInGroup() {
		for (int i = 0; i < chainCount; i++) {
			if (pathGroups[ballChain[i].leader.tile] != 0) {
				return true;
			}
		}
		return false;
	}

	// 16.16 fixed-point square root by Newton iteration
	public static int sqrtFixed(int n) {
		// Starts from (n + 1) / 2 and runs eight Newton steps x = (x + n / x) / 2. Example: n =
		// 4.0 (262144) starts at 2.5, then 2.05, and approaches 2.0 (131072).
		int x = n + 65536 >> 1;
		int i = 8;

		do {
			x = (int) (x + (((long) n << 32) / x >> 16) >> 1);
		} while (--i != 0);

		return x;
	}

	/**
	 * Integer form of divideFixed: divideFixedInt(41, 100) is 41 × 65536 / 100 = 26869, about 0.41
	 * in 16.16.
	 */
	public static int divideFixedInt(int x, int y) {
		return (int) (((long) x << 32) / y >> 16);
	}

	/**
	 * The 64-bit product keeps the high bits before shifting back: 1.5 (98304) times 2.0 (131072)
	 * gives 196608, which is 3.0.
	 */
	public static int multiplyFixed(int x, int y) {
		return (int) ((long) x * y >> 16);
	}

	public final int speedLevel(int tile) {
		return pathSpeeds[tile];
	}

	/**
	 * Unlike setMidlet, the language is stored as given, without trimming or replacing null.
	 */
	public static void setMidletWithLanguage(Bundlet midlet, String language) {
		Level.midlet = midlet;
		Level.language = language;
	}

	public final void queueReset() {
		resetQueued = true;
	}

	/**
	 * Only clears the flag and restores track speeds; mirrored stays set until the end of the next
	 * updateState.
	 */
	public final void stopReverse() {
		reverseMode = false;
		refreshChains();
	}

	private void clearSlowMode() {
		slowMode = false;
		refreshChains();
	}

	/**
	 * Points a drawing slot at the shared ball animation for a color and size index 0 to 2 and
	 * starts it at the given frame.
	 */
	private void setSprite(int position, int color, int size, int frame) {
		sprites[position].rootSprite = ballSprites[color][size];
		sprites[position].selectByName("sphere");
		sprites[position].setIndex(frame);
	}

	/**
	 * Turns a pusher toward the ball in front of it, its prev, and only when the new direction
	 * differs from the old.
	 */
	private void updateRotation(ChainSprite ball) {
		if (ball != null) {
			Mover mover = ball.prev;

			if (mover != null) {
				int oldDir = ball.direction;
				int newDir = computeDirection(ball.posX, mover.posX, ball.posY, mover.posY);

				if (newDir != -1 && oldDir != newDir) {
					setBallDirection(ball, newDir);
				}
			}
		}
	}

	/**
	 * Builds width one-bits starting at bit start: bitMask(4, 5) is 0x1E0, bits 5 to 8.
	 */
	private static int bitMask(int width, int start) {
		int mask = 0;

		for (int i = 0; i < width; ++i) {
			mask |= 1 << start + i;
		}

		return mask;
	}

	// maps a movement vector to one of eight directions, -1 when there is no movement
	private int computeDirection(int x1, int x2, int y1, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;

		// With y growing downward as in lcdui Graphics, the codes run clockwise: 0 up, 1 up-right,
		// 2 right, 3 down-right, 4 down, 5 down-left, 6 left, 7 up-left. Example: dx = dy = 1.0
		// gives slope 1.0, above slopeLow and not above slopeHigh, so 3. Steep slopes that match
		// no sector fall through to 0, and zero movement gives -1.
		if (dx != 0) {
			long slope = divideFixed((long) dy, (long) dx);

			if (dx < 0) {
				if (slope <= slopeHigh) {
					if (slope <= slopeLow) {
						if (slope <= -slopeLow) {
							if (slope > -slopeHigh) {
								return 5;
							}

							return 4;
						}

						return 6;
					}

					return 7;
				}
			} else {
				if (slope > slopeHigh) {
					return 4;
				}

				if (slope > slopeLow) {
					return 3;
				}

				if (slope > -slopeLow) {
					return 2;
				}

				if (slope > -slopeHigh) {
					return 1;
				}
			}
		} else {
			if (dy > 0) {
				return 4;
			}

			if (dy >= 0) {
				return -1;
			}
		}

		return 0;
	}

	public final void setPathPosition(int glideVal, int glideIndex) {
		int pathLength = trackLengths[glideIndex][trackLengths[glideIndex].length - 1];

		// Distances outside the track wrap round: with length 1000, -250 becomes -250 + 1000 =
		// 750, and 1250 becomes 250.
		if (glideVal < 0) {
			glideVal = glideVal % pathLength + pathLength;
			glideVal %= pathLength;
		} else if (glideVal >= pathLength) {
			glideVal %= pathLength;
		}

		// The search result is used as the segment start, so points index and index + 1 bracket
		// the distance and the position is interpolated between them.
		int index = Game.binarySearch(trackLengths[glideIndex], glideVal, 1, trackLengths[glideIndex].length);
		// fraction is the 16.16 share of the segment covered: distance 150 in a segment from 100
		// to 200 gives 0.5, and x running from 10 to 30 then gives 20.
		int fraction = divideFixedInt(
				glideVal - trackLengths[glideIndex][index],
				trackLengths[glideIndex][index + 1] - trackLengths[glideIndex][index]
		);
		pathX = trackXs[glideIndex][index]
				+ multiplyFixed(trackXs[glideIndex][index + 1] - trackXs[glideIndex][index], fraction);
		pathY = trackYs[glideIndex][index]
				+ multiplyFixed(trackYs[glideIndex][index + 1] - trackYs[glideIndex][index], fraction);
	}

	/**
	 * Queues a pair for the next setEntityValue in the first free entry; ball2 may be null, as for
	 * a shot that just landed.
	 */
	public final void addPair(ChainSprite ball1, ChainSprite ball2) {
		int i;

		for (i = 0; pendingPairs[i][0] != null; ++i) {
		}

		pendingPairs[i][0] = ball1;
		pendingPairs[i][1] = ball2;
		++pendingCount;
	}

	/**
	 * Reuses a pooled ball from popEntity when there is one, and appends it to the live entities
	 * either way.
	 */
	private ChainSprite obtainBall() {
		ChainSprite ball = (ChainSprite) popEntity();

		if (ball == null) {
			ball = new ChainSprite(this);
		}

		entities[entityCount++] = ball;
		return ball;
	}

	/**
	 * Walks next to the end of the ball's touching group; returns null only when no entity is
	 * live.
	 */
	private ChainSprite findTail(ChainSprite ball) {
		if (0 < entityCount) {
			while (ball.next != null) {
				ball = ball.next;
			}

			if (ball.next == null) {
				return ball;
			}
		}

		return null;
	}

	/**
	 * Walks prev to the front of the ball's touching group, with the same empty-list rule as
	 * findTail.
	 */
	public final ChainSprite findHead(ChainSprite ball) {
		if (0 < entityCount) {
			while (ball.prev != null) {
				ball = ball.prev;
			}

			if (ball.prev == null) {
				return ball;
			}
		}

		return null;
	}

	/**
	 * Makes leader the leader of ball and of every ball after it along chainNext, up to and
	 * including the pusher.
	 */
	public static void linkGroup(ChainSprite leader, ChainSprite ball) {
		while (ball != null) {
			ball.leader = leader;
			ball = ball.chainNext;
		}
	}

	/**
	 * Sends ball and every ball in front of it within its group backward at twice startDelay's
	 * size: 1.0 gives -2.0, which slow mode halves to -1.0 through scaleSpeed.
	 */
	private void propagateDelay(ChainSprite ball, int startDelay) {
		int delay = -scaleSpeed(Math.abs(startDelay) << 1);

		while (ball != null) {
			ball.setSpeed(delay);
			ball = ball.prev;
		}
	}

	/**
	 * Halves a 16.16 speed in slow mode when its whole part, taken with an arithmetic shift, has
	 * magnitude above 1: 3.0 becomes 1.5, 1.5 stays, and -1.5 shifts to -2 and so becomes -0.75.
	 */
	public final int scaleSpeed(int speed) {
		if (slowMode && Math.abs(speed >> 16) > 1) {
			return speed >> 1;
		} else {
			return speed;
		}
	}

	/**
	 * Speed for a lane restarting after a hold: the track speed, 10.0 in game mode 7, and -2.0
	 * whenever reverse mode is on.
	 */
	private int landingSpeed(int tile) {
		int result = speedOf(tile);

		if (scene.gameMode == 7) {
			result = 655360;
		}

		if (reverseMode) {
			return -131072;
		} else {
			return result;
		}
	}

	/**
	 * Follows a lane's route to an end node; with visible set it records mode-two routes and lets
	 * the branch sprites react to each tile passed.
	 */
	private void advanceToStop(int tile, boolean visible, int lane) {
		while (!isEndNode(tile)) {
			tile = nextNode(tile, lane, true, visible);

			if (visible) {
				scene.headerSprite.tryBranch(tile, nodeTypes[tile], false, true, false);
			}
		}
	}

	/**
	 * Removes a chain whose pusher has no balls in front: shows a burst at the pusher, drops its
	 * ballChain slot and returns the pusher to the pool.
	 */
	public final void launchBall(ChainSprite ball) {
		SpawnManager spawnManager = scene.soundManager;
		int posX = ball.posX;
		int posY = ball.posY;
		boolean lastChain;

		// The burst is marked as the last chain's only when one chain remains, the level is not in
		// single mode and the stage offset is 0.
		if (chainCount == 1 && !scene.focusItem.cachedLevel.isSingleMode() && scene.stageOffset == 0) {
			lastChain = true;
		} else {
			lastChain = false;
		}

		spawnManager.spawnBurst(posX, posY, lastChain);
		removeChain(ball);
		ball.clearLinks();
		addEntity(ball);
	}

	/**
	 * Returns each chain's leader in ballChain order and sets snapshotCount to chainCount.
	 */
	public final ChainSprite[] snapshotBalls() {
		int i = 0;
		ChainSprite[] result = new ChainSprite[chainCount];

		for (snapshotCount = 0; i < chainCount; ++i) {
			result[i] = ballChain[i].leader;
			++snapshotCount;
		}

		return result;
	}

	/**
	 * Settles every chain after balls were removed: each touching group in front of the pusher's
	 * group is pulled back with applyDelay, a pusher group cut from the balls ahead pulls those
	 * balls back, and chains with no balls left are launched.
	 */
	public final void applyLinks() {
		ChainSprite[] tempArray = new ChainSprite[maxBalls];
		int index = 0;

		for (int i = 0; i < chainCount; ++i) {
			if (ballChain[i].chainPrev != null) {
				ChainSprite backup = ballChain[i].leader;
				int delay;

				// The pull uses the pusher's speed while it moves forward by at least a whole
				// unit, else the track speed under it.
				if (ballChain[i].speed >> 16 <= 0) {
					delay = speedOf(ballChain[i].tile);
				} else {
					delay = ballChain[i].speed;
				}

				ChainSprite current;

				while (true) {
					current = backup;

					if (current == ballChain[i]) {
						break;
					}

					backup = current.next;

					// A group ends where next is null; applyDelay acts on that last ball and the
					// walk resumes at the first ball of the following group via chainNext, until
					// it reaches the pusher.
					if (backup == null) {
						applyDelay(current, delay);
						backup = current.chainNext;
					}
				}

				// current is the pusher here; with no prev it is cut off from the balls ahead,
				// which are pulled back.
				if (current.prev == null) {
					propagateDelay(current.chainPrev, current.speed);
				}
			} else {
				tempArray[index] = ballChain[i];
				index++;
			}
		}

		// Empty chains are launched only after the scan because launchBall reorders ballChain
		// through removeChain, which would skip slots mid-loop.
		for (int i = 0; i < index; ++i) {
			launchBall(tempArray[i]);
		}
	}

	/**
	 * Moves every ball in front of to into the chain pushed by from, taking from's lane; in mode
	 * two it also builds one route array that both lanes then share, and a combo on the old lane
	 * moves to the new one.
	 */
	public final void mergeChains(ChainSprite from, ChainSprite to) {
		ChainSprite current = to.chainPrev;
		int orig = to.laneIndex;
		int target = from.laneIndex;

		while (current != null) {
			current.pusher = from;
			current.laneIndex = target;
			current = current.chainPrev;
		}

		if (scene.focusItem.cachedLevel.isModeTwo()) {
			ChainSprite front = to.chainPrev.leader;
			byte[] newPaths = new byte[trackCount];

			for (int i = 0; i < newPaths.length; ++i) {
				newPaths[i] = -1;
			}

			int temp = from.leader.tile;
			int source = front.tile;

			// Advances temp from from's leader tile along from's route until it reaches to's tile,
			// recording that route.
			while (temp != to.tile) {
				temp = nextNode(temp, target, true, true);
			}

			// From the front ball's tile back to the meeting tile, route entries come from the old
			// lane.
			while (source != temp) {
				newPaths[source] = pathCache[orig][source];
				source = prevNode(source, orig);
			}

			nextNode(temp, from.leader.laneIndex, true, true);
			int destNode = orig;
			byte[][] paths = pathCache;

			// The meeting tile keeps the old lane's entry; tiles behind it back to a start node
			// take the new lane's entries, and the start node itself is taken from the new lane
			// after the loop.
			while (true) {
				newPaths[source] = paths[destNode][source];
				source = prevNode(source, target);

				if (isStartNode(source)) {
					break;
				}

				destNode = target;
				paths = pathCache;
			}

			newPaths[source] = pathCache[target][source];
			pathCache[target] = newPaths;
			pathCache[orig] = newPaths;
		}

		if (comboLane == orig) {
			comboLane = from.laneIndex;
		}
	}

	/**
	 * Returns 1 when targetTile lies on another chain's occupied span, from its leader's tile back
	 * toward its pusher, and that chain's pusher is neither on targetTile nor on the ball's tile;
	 * 0 otherwise. The first chain whose span contains targetTile decides the answer.
	 */
	private int isBlocked(ChainSprite ball, int targetTile, boolean hold) {
		for (int i = 0; i < chainCount; i++) {
			ChainSprite pusher = ballChain[i];
			ChainSprite leader = pusher.leader;
			int tile = leader.tile;

			if (leader != ball) {
				// The walk stops on reaching the pusher's tile or a start node, so those tiles
				// themselves are not compared.
				while (tile != pusher.tile && !isStartNode(tile)) {
					if (tile != targetTile) {
						tile = prevNode(tile, leader.laneIndex);
						continue;
					}

					if (targetTile != pusher.tile && pusher.tile != ball.tile) {
						// In mode two with hold set, the blocked lane is stopped and marked held,
						// which applyVelocity later releases.
						if (scene.focusItem.cachedLevel.isModeTwo() && hold) {
							applyVelocity(ball.laneIndex, 0);
							laneHolds[ball.laneIndex] = 0;
						}

						return 1;
					}

					return 0;
				}
			}
		}

		return 0;
	}

	/**
	 * An end node is its own successor. In mode two the next tile depends on the cursor sprite's
	 * tile state and may be recorded per lane, while without useSwitch it is read back from the
	 * cache, -1 if never recorded. Elsewhere a branch tile whose branch has startIndex 1 follows
	 * the branch's current id.
	 */
	public final int nextNode(int tile, int lane, boolean useSwitch, boolean record) {
		if (!isEndNode(tile)) {
			byte type = nodeTypes[tile];

			if (scene.focusItem.cachedLevel.isModeTwo()) {
				if (useSwitch) {
					if (scene.cursorSprite.isTileDone(nextNodes[tile])) {
						if (record) {
							pathCache[lane][tile] = altNextNodes[tile];
						}

						return altNextNodes[tile];
					}

					if (record) {
						pathCache[lane][tile] = nextNodes[tile];
					}

					return nextNodes[tile];
				}

				return pathCache[lane][tile];
			}

			if (type != 0) {
				LevelActor branch = scene.headerSprite.branches[type - 1];

				if (branch.startIndex == 1 && tile == branch.state) {
					return branch.getCurrentId();
				}

				return nextNodes[tile];
			}

			return nextNodes[tile];
		}

		return tile;
	}

	/**
	 * In mode two with a lane, the predecessor is the first tile whose recorded next is this tile,
	 * with the static link as fallback; elsewhere a branch with startIndex 2 at this tile supplies
	 * it.
	 */
	public final int prevNode(int tile, int lane) {
		byte type = nodeTypes[tile];

		if (scene.focusItem.cachedLevel.isModeTwo() && lane != -1) {
			for (int i = 0; i < pathCache[lane].length; i++) {
				if (pathCache[lane][i] == tile) {
					return i;
				}
			}

			return prevNodes[tile];
		}

		if (type != 0) {
			LevelActor branch = scene.headerSprite.branches[type - 1];

			if (branch.startIndex == 2 && tile == branch.state) {
				return branch.getCurrentId();
			}

			return prevNodes[tile];
		}

		return prevNodes[tile];
	}

	/**
	 * Forgets a mode-two lane's recorded route ahead of its leader: entries from the tile after
	 * the leader's tile up to an end node or an unrecorded step are set to -1. The tile argument
	 * is replaced by the leader's tile when the lane has a chain.
	 */
	public final void clearPath(int lane, int tile) {
		for (int i = 0; i < chainCount; i++) {
			if (ballChain[i].leader.laneIndex == lane) {
				tile = ballChain[i].leader.tile;
			}
		}

		int next = nextNode(tile, lane, true, false);

		if (scene.focusItem.cachedLevel.isModeTwo() && lane != -1) {
			while (true) {
				int current = next;

				if (isEndNode(current) || current == -1) {
					return;
				}

				next = nextNode(current, lane, false, false);
				pathCache[lane][current] = -1;
			}
		}
	}

	/**
	 * Opens the URL in the UNITYENTRYPOINT app property; a missing property or a non-HTTP
	 * connection fails and is rethrown.
	 */
	public static HttpConnection openConnection() {
		try {
			return (HttpConnection) Connector.open(midlet.getAppProperty("UNITYENTRYPOINT").trim());
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private int pathSize(int tile) {
		return pathSizes[tile];
	}

	public final int endNodeOf(int index) {
		return endNodes[index];
	}

	/**
	 * pathCodes holds seven bits (0 to 127); a code of 47 gives 4 here and 7 from codeUnits.
	 */
	public final int tensOf(int tile) {
		return pathCodes[tile] / 10;
	}

	public final int codeUnits(int tile) {
		return pathCodes[tile] % 10;
	}

	public final int speedOf(int tile) {
		// The track speed nibble (0–15) is divided by BlockTables.stepX into a 16.16 speed.
		return divideFixedInt(pathSpeeds[tile] << 16, BlockTables.stepX);
	}

	/**
	 * Shifting by 15 gives half the table entry for the size of the ball's track, in 16.16.
	 */
	public final int sizeFor(ChainSprite ball) {
		return BlockTables.tableL[pathSize(ball.tile)] << 15;
	}

	/**
	 * Allocates nothing of its own; initResources allocates the sprites and arrays afterwards.
	 */
	public Level(Game scene, int capacity) {
		super(scene, capacity);
	}

	/**
	 * Returns the lane of the chain whose leader has the shortest route to an end node, -1 with no
	 * chains and 0 if anything throws. With mark set, routes are recorded and the branch sprites
	 * along them updated.
	 */
	public final int findLowestMatch(boolean mark) {
		int best = 0;
		ChainSprite[] leaders = snapshotBalls();

		try {
			if (snapshotCount == 0) {
				return -1;
			}

			// distance is reset for each leader, so each total covers only that chain's route.
			// A tie keeps the later leader.
			int distance = 0;
			int bestDistance = -1;

			// Sorting leaders by ascending lane fixes which leader counts as later, so a tie goes
			// to the higher lane.
			for (int i = 0; i < snapshotCount; i++) {
				for (int j = i + 1; j < snapshotCount; j++) {
					if (leaders[i].laneIndex > leaders[j].laneIndex) {
						ChainSprite swap = leaders[i];
						leaders[i] = leaders[j];
						leaders[j] = swap;
					}
				}
			}

			// The distance counts whole lengths of the tiles after the leader's tile, not what is
			// left of its own.
			for (int i = 0; i < snapshotCount; i++) {
				distance = 0;
				int tile = leaders[i].tile;

				while (!isEndNode(tile)) {
					tile = nextNode(tile, leaders[i].laneIndex, true, mark);
					distance += pathLength(tile);

					if (!scene.focusItem.cachedLevel.isModeTwo() && mark) {
						LevelActor branches = scene.headerSprite;
						byte type = nodeTypes[tile];
						boolean free;

						if (isBlocked(leaders[i], tile, false) != 1) {
							free = true;
						} else {
							free = false;
						}

						branches.tryBranch(tile, type, false, free, false);
					}
				}

				if (bestDistance == -1) {
					bestDistance = distance;
				}

				if (distance <= bestDistance) {
					lowestEndTile = tile;
					bestDistance = distance;
					best = i;
				}
			}

			// The best route is walked once more, recording when mark is set, only when best and
			// snapshotCount have the same parity: with two chains, best 0 qualifies and best 1
			// does not.
			if ((best & 1) == (snapshotCount & 1)) {
				int tile = leaders[best].tile;

				if (!scene.focusItem.cachedLevel.isModeTwo()) {
					advanceToStop(tile, mark, leaders[best].laneIndex);
				} else {
					for (; !scene.entityList.isEndNode(tile); tile = scene.entityList.nextNode(tile, leaders[best].laneIndex, true, mark)) {
					}
				}
			}
		} catch (Exception e) {
			return 0;
		}

		return leaders[best].laneIndex;
	}

	/**
	 * Sets one speed on the front touching group of the chain with this lane, from its leader
	 * along next; later groups keep their speeds. In mode two it also releases the lane's hold.
	 */
	private void applyVelocity(int lane, int speed) {
		if (scene.focusItem.cachedLevel.isModeTwo()) {
			laneHolds[lane] = -1;
		}

		int i = 0;

		while (i < chainCount) {
			ChainSprite pusher = ballChain[i];

			if (pusher.laneIndex != lane) {
				i++;
				continue;
			}

			for (ChainSprite ball = pusher.leader; ball != null; ball = ball.next) {
				ball.setSpeed(speed);
			}

			break;
		}
	}

	/**
	 * Starts slow mode, ending reverse first, and halves every ball whose whole speed exceeds 1 in
	 * magnitude, matching scaleSpeed; when already slow, only timer 0 restarts.
	 */
	public final void startSlowMode() {
		if (!slowMode) {
			if (reverseMode) {
				stopReverse();
			}

			slowMode = true;
			LevelActor.resetTimer(0);

			for (int i = 0; i < entityCount; i++) {
				ChainSprite ball = (ChainSprite) entities[i];
				int speed = ball.speed;

				if (Math.abs(speed >> 16) > 1) {
					ball.setSpeed(speed >> 1);
				}
			}
		} else {
			LevelActor.resetTimer(0);
		}
	}

	/**
	 * Clears both modes, sets insertSpeed to 10 and gives every ball 10.0 (655360) unless the
	 * branch sprite reports its lane.
	 */
	public final void resumeAll() {
		slowMode = false;
		reverseMode = false;
		insertSpeed = 10;

		for (int i = 0; i < entityCount; i++) {
			ChainSprite ball = (ChainSprite) entities[i];

			if (!scene.headerSprite.hasBranch(ball.laneIndex)) {
				ball.setSpeed(655360);
			}
		}
	}

	/**
	 * Returns every ball to the pool, frees the drawing slot of each non-pusher and empties
	 * ballChain.
	 */
	public final void removeAll() {
		int i = 0;

		while (i < entityCount) {
			ChainSprite ball = (ChainSprite) entities[i];
			ball.clearLinks();

			if (ball.color != 8) {
				int spriteIndex = ball.spriteIndex;
				sprites[spriteIndex].reset();
				sprites[spriteIndex].rootSprite = null;
			}

			i++;
			addEntity(ball);
		}

		for (int j = 0; j < chainCount; j++) {
			ballChain[j] = null;
		}

		chainCount = 0;
		releaseEntities();
	}

	/**
	 * Unlinks one non-pusher ball: a lane stopped at a branch, or held in mode two, restarts
	 * first, the ball's touching group splits in two at it, the chain links close over it, and its
	 * sprite slot and color count are released.
	 */
	public final void destroyBall(ChainSprite ball) {
		if (!scene.focusItem.cachedLevel.isModeTwo() ? scene.headerSprite.hasBranch(ball.laneIndex) : isLaneHeld(ball.laneIndex)) {
			applyVelocity(ball.laneIndex, landingSpeed(ball.tile));
		}

		if (ball.equals(insertAnchor)) {
			insertAnchor = null;
		}

		if (ball.prev != null) {
			ball.prev.next = null;
		}

		if (ball.next != null) {
			ball.next.prev = null;
		}

		if (ball.chainPrev != null) {
			ball.chainPrev.chainNext = ball.chainNext;
		}

		// chainNext is used without a check: every ball ahead of a pusher has at least that pusher
		// behind it.
		ball.chainNext.chainPrev = ball.chainPrev;

		// A destroyed leader hands leadership to the ball behind it and to everything after that.
		if (ball.leader == ball) {
			linkGroup(ball.chainNext, ball);
		}

		ball.clearLinks();
		int color = ball.color;

		if (color != 8) {
			sprites[ball.spriteIndex].reset();
			sprites[ball.spriteIndex].rootSprite = null;

			// Wild balls (6) are not counted in the shooter's per-color totals.
			if (color != 6) {
				scene.bulletManager.setIndexValue(ball.color, -1);
			}
		}

		addEntity(ball);
	}

	/**
	 * Decides how the group ending at ball moves after the gap behind it opens. Outside reverse
	 * mode the group stops when the ball behind cannot join it and otherwise rolls back to close
	 * the gap. In reverse mode only the chain's front group keeps moving back, and the group
	 * behind stops.
	 */
	public final void applyDelay(ChainSprite ball, int delay) {
		if (!reverseMode) {
			int color = ball.color;
			int behindColor = ball.chainNext.color;
			int speed;

			// A gap can close when the two colors match, either side is wild, or the ball behind
			// is a pusher and ball ends its group. Example: red ahead of blue gives 0, while red
			// ahead of red rolls back.
			if (color != behindColor && color != 6 && behindColor != 6 && (behindColor != 8 || ball.next != null)) {
				speed = 0;
			} else {
				int base;

				// A forward delay of 1.0 gives -2.0; a zero or backward delay uses the track speed
				// under ball, negated.
				if (delay > 0) {
					base = Math.abs(delay) << 1;
				} else {
					base = speedOf(ball.tile);
				}

				speed = -base;
			}

			int scaled = scaleSpeed(speed);

			for (; ball != null; ball = ball.prev) {
				ball.setSpeed(scaled);
			}
		} else {
			ChainSprite head = findHead(ball);
			int speed;

			if (head != ball.leader) {
				speed = 0;
			} else {
				speed = -131072;
			}

			for (; head != null; head = head.prev) {
				head.setSpeed(speed);
			}

			for (ChainSprite behind = ball.chainNext; behind != null; behind = behind.next) {
				behind.setSpeed(0);
			}
		}
	}

	/**
	 * Resizes each touching group once when its balls enter tracks of another size, then tries to
	 * join each group's head to the tail of every other group. Returns true at the first join, and
	 * heads not yet visited keep resized set until a following call.
	 */
	public final boolean resolveCollisions() {
		ChainSprite[] heads = new ChainSprite[entityCount];
		int count = 0;

		for (int i = 0; i < entityCount; i++) {
			ChainSprite ball = (ChainSprite) entities[i];

			// Groups marked stuck by insertBall are not resized until the shot lands.
			if (!ball.stuck && pathSize(ball.tile) != ball.size) {
				int growth = 0;
				ChainSprite head = findHead(ball);
				int speed = head.speed;

				if (!head.resized) {
					for (ChainSprite current = head; current != null; current = current.next) {
						int size = pathSize(current.tile);

						if (current.size != size) {
							int delta = (size << 16) - (current.size << 16);

							// Only growth counts, and a ball whose old size is -1 adds none; size
							// << 16 == -65536 tests exactly that.
							if (delta > 0 && current.size << 16 != -65536) {
								growth += delta;
							}

							current.size = size;

							// A pusher takes its extents from the route tables for its direction,
							// using 0 when it has none; other balls use the size table and switch
							// their sprite to the new size at the same frame.
							if (current.color == 8) {
								int direction = current.direction;

								if (direction == -1) {
									direction = 0;
								}

								int sizeIndex = size - 1 >> 1;
								current.setStart(MapLayout.routeA[sizeIndex][direction] << 15, MapLayout.routeB[sizeIndex][direction] << 15);
							} else {
								current.setStart(BlockTables.tableL[size] << 15, BlockTables.tableL[size] << 15);
								int state = sprites[current.spriteIndex].state;
								scene.entityList.setSprite(current.spriteIndex, current.color, size - 1, state);
								current.setBaseSpeed(current.speed);
							}
						}
					}

					// Moving the head forward by the total growth for one 1.0 step opens room for
					// the larger balls, then the old speed is restored.
					if (growth > 0) {
						head.setSpeed(growth);
						head.step(65536);
						head.setSpeed(speed);
					}

					head.restart();
					head.resized = true;
					updateRotation(head.pusher);
				}
			}

			if (ball.prev == null) {
				heads[count] = ball;
				count++;
			}
		}

		boolean collided = false;
		int i = 0;

		while (i < count) {
			int j = 0;
			heads[i].resized = false;

			while (true) {
				if (j < count) {
					if (heads[i] == heads[j]) {
						j++;
						continue;
					}

					boolean held = false;
					ChainSprite tail = findTail(heads[j]);

					// A head whose lane waits at a branch, or a mode-two held leader, is not
					// joined.
					if (scene.headerSprite.hasBranch(heads[i].laneIndex)
							|| scene.focusItem.cachedLevel.isModeTwo() && isLaneHeld(heads[i].laneIndex) && heads[i].leader == heads[i]) {
						held = true;
					}

					if (!held) {
						collided = checkOverlap(heads[i], tail, true);
					}

					if (!collided) {
						j++;
						continue;
					}
				}

				if (!collided) {
					i++;
					break;
				}

				return collided;
			}
		}

		return collided;
	}

	/**
	 * Unused end slots hold -1, so tile -1 counts as an end node while a slot is empty.
	 */
	public final boolean isEndNode(int tile) {
		for (int i = 0; i < endNodes.length; i++) {
			if (endNodes[i] == tile) {
				return true;
			}
		}
		return false;
	}

	public final boolean isStartNode(int tile) {
		for (int i = 0; i < startNodes.length; i++) {
			if (startNodes[i] == tile) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts filled end slots, at most two.
	 */
	public final int countEndNodes() {
		int count = 0;

		for (int i = 0; i < endNodes.length; i++) {
			if (endNodes[i] != -1) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Allocates everything the chain code indexes and loads the shared ball, shadow and scarab
	 * sprites; it has to run before any spawn.
	 */
	public final void initResources() {
		super.allocateEntities();
		colorCandidates = new int[6];
		trackedChain = -1;
		ballSprites = new LevelActor[7][];

		for (int i = 0; i < 7; i++) {
			ballSprites[i] = new LevelActor[3];
			int j = 0;

			// j is incremented before the names are built, so the files carry size digits 1 to 3,
			// such as /red1.png, for sprite indexes 0 to 2.
			while (j < 3) {
				ballSprites[i][j] = new LevelActor(scene, false, false, false);
				LevelActor sprite = ballSprites[i][j];
				j++;
				sprite.loadLevel(ballImagePaths[i] + j + ".png", ballImagePaths[i] + j + ".dat", ballImagePaths[i] + j + ".ani");
			}
		}

		// Drawing slots start without a root sprite, which marks them free.
		sprites = new LevelActor[100];

		for (int i = 0; i < 100; i++) {
			sprites[i] = new LevelActor((LevelActor) null);
		}

		// Shadow images per size, ten frames each from /shadow1.png to /shadow3.png; paint picks
		// the frame from the ball.
		shadows = new LevelActor[3][];

		for (int i = 0; i < 3; i++) {
			shadows[i] = new LevelActor[10];

			for (int j = 0; j < 10; j++) {
				shadows[i][j] = new LevelActor(scene, false, false, false, false);
				shadows[i][j].loadImage("/shadow" + (i + 1) + ".png", j);
			}
		}

		slopeLow = divideFixedInt(41, 100);
		slopeHigh = 131072 + slopeLow;
		maxBalls = 6;
		ballChain = new ChainSprite[maxBalls];
		String[] scarabPaths = new String[2];
		scarabPaths[0] = "/scarabsmall";
		scarabPaths[1] = "/scarab";
		scarabSprites = new LevelActor[2];
		scarabSpritesAt = new LevelActor[2][maxBalls];

		// Scarab index 0 is the small image and 1 the large; every chain slot gets its own copy of
		// each, so animation state is per chain.
		for (int i = 0; i < 2; i++) {
			scarabSprites[i] = new LevelActor(scene, false, false, false);
			scarabSprites[i].loadLevel(scarabPaths[i] + ".png", scarabPaths[i] + ".dat", scarabPaths[i] + ".ani");

			for (int j = 0; j < maxBalls; j++) {
				ballChain[j] = null;
				scarabSpritesAt[i][j] = new LevelActor(scarabSprites[i]);
				scarabSpritesAt[i][j].selectByName(bounceDirs[0]);
			}
		}

		// Both pair queues hold 30 entries. Once full, addPair and the range merge in
		// setEntityValue overrun.
		pendingPairs = new ChainSprite[30][2];
		resolvedPairs = new ChainSprite[30][2];
		groupLeaders = new int[2];
		groupCandidates = new int[2];
	}

	/**
	 * Reads /bg<level>paths.dat into the track tables, sets up the two branches, the two bouncers
	 * and the scroll position, then derives start and end nodes by linking touching tracks. Any
	 * exception ends loading silently and leaves the tables partly filled.
	 */
	public final void loadPaths(int level) {
		try {
			String name = "/bg" + level + "paths" + ".dat";
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(name));
			trackCount = stream.readByte();
			trackXs = new int[trackCount][];
			trackYs = new int[trackCount][];
			trackLengths = new int[trackCount][];
			pathVisible = new boolean[trackCount];
			pathSizes = new byte[trackCount];
			pathLayers = new byte[trackCount];
			pathSpeeds = new byte[trackCount];
			pathGroups = new byte[trackCount];
			finishPaths = new boolean[trackCount];
			pathCodes = new byte[trackCount];
			nodeTypes = new byte[trackCount];
			nextNodes = new byte[trackCount];
			prevNodes = new byte[trackCount];
			// Up to three start and two end nodes; -1 marks an empty slot.
			startNodes = new byte[3];
			endNodes = new byte[2];
			altNextNodes = null;
			pathCache = null;

			for (int i = 0; i < startNodes.length; i++) {
				startNodes[i] = -1;
			}

			for (int i = 0; i < endNodes.length; i++) {
				endNodes[i] = -1;
			}

			// Every track y is shifted down by the scene's vertical offset, in 16.16, so track
			// points share the scene's coordinates.
			int offsetY = scene.getOffsetY() << 16;

			// each track: point count, packed attribute flags, then x, y and cumulative length tables
			for (int track = 0; track < trackCount; track++) {
				// Flag bits: 0 visible, 1 to 4 layer, 5 to 8 size, 9 to 12 speed, 13 and 14 group,
				// 15 and 16 finish when equal to 1, 17 to 19 node type, 20 to 26 code.
				byte points = stream.readByte();
				int flags = stream.readInt();
				pathVisible[track] = (flags & 1) == 1;
				pathLayers[track] = (byte) ((flags & 0x1e) >> 1);
				pathSizes[track] = (byte) ((flags & bitMask(4, 5)) >> 5);
				pathSpeeds[track] = (byte) ((flags & bitMask(4, 9)) >> 9);
				pathGroups[track] = (byte) ((flags & bitMask(2, 13)) >> 13);
				finishPaths[track] = (flags & bitMask(2, 15)) >> 15 == 1;
				nodeTypes[track] = (byte) ((flags & bitMask(3, 17)) >> 17);
				pathCodes[track] = (byte) ((flags & bitMask(7, 20)) >> 20);
				trackXs[track] = new int[points];
				trackYs[track] = new int[points];
				trackLengths[track] = new int[points];
				readInts(stream, trackXs[track]);
				readInts(stream, trackYs[track]);
				int length = trackYs[track].length;

				for (int i = 0; i < length; i++) {
					try {
						trackYs[track][i] += offsetY;
					} catch (Exception e) {
					}
				}

				readInts(stream, trackLengths[track]);
			}

			// Two branch records of two ints, a boolean, a packed int and three bytes; the packed
			// int yields four fields from bits 1-2, 3-4, 5-7 and 8-10.
			for (int i = 0; i < 2; i++) {
				int first = stream.readInt();
				int second = stream.readInt();
				boolean enabled = stream.readBoolean();
				int packed = stream.readInt();
				byte byte1 = stream.readByte();
				byte byte2 = stream.readByte();
				byte byte3 = stream.readByte();
				scene.headerSprite.branches[i]
						.initBranch(first, second, enabled, (packed & 6) >> 1, (packed & 0x18) >> 3,
						(packed & 0xe0) >> 5, (packed & 0x700) >> 8, byte3, byte1, byte2);
			}

			int spanX = stream.readInt() << 16;
			int spanY = stream.readInt() << 16;

			// Bouncer 0 is placed a fixed distance in from x + spanX with left set; bouncer 1 the
			// same distance past x.
			for (int i = 0; i < 2; i++) {
				SphereButton bouncer = (SphereButton) scene.currentMenu.entities[i];
				boolean enabled = stream.readBoolean();
				int x = stream.readInt() << 16;
				int y = (stream.readInt() << 16) + offsetY + spanY - 1671168;
				boolean left;
				int placeX;

				if (i != 0) {
					left = false;
					placeX = x + 1540096;
				} else {
					placeX = x + spanX - 1540096;
					left = true;
				}

				bouncer.init(placeX, y, 1540096, 1671168, enabled, left);
			}

			// When hints are shown, anchors 6 and 7 mark locked bouncers, offset left by half a
			// hint width from their previous position.
			if (!scene.hintsHidden) {
				int halfWidth = scene.hudPanel.getWidthOf(25) >> 1;
				int top = 40 - scene.hudPanel.tileYs[13];
				SphereButton first = (SphereButton) scene.currentMenu.entities[0];

				if (first.locked) {
					int markerX = (first.prevX >> 16) - halfWidth - scene.hudPanel.tileXs[13];
					int markerY = (first.prevY >> 16) + top;
					scene.setAnchor(6, markerX, markerY);
				}

				SphereButton second = (SphereButton) scene.currentMenu.entities[1];

				if (second.locked) {
					int markerX = (second.prevX >> 16) - halfWidth - scene.hudPanel.tileXs[14];
					int markerY = (second.prevY >> 16) + top;
					scene.setAnchor(7, markerX, markerY);
				}
			}

			int endIndex = 0;
			scene.dialog.scrollTo(stream.readInt());
			stream.close();
			int startIndex = 0;
			System.gc();

			// link tracks whose end points touch
			for (int i = 0; i < trackCount; i++) {
				prevNodes[i] = -1;
				nextNodes[i] = -1;

				for (int j = 0; j < trackCount && (prevNodes[i] == -1 || nextNodes[i] == -1); j++) {
					if (i != j) {
						// Ends within 2.0 (131072) on both axes count as touching; the first
						// matching track in index order wins.
						if (prevNodes[i] == -1 && Math.abs(trackXs[i][0] - trackXs[j][trackXs[j].length - 1]) <= 131072
								&& Math.abs(trackYs[i][0] - trackYs[j][trackYs[j].length - 1]) <= 131072) {
							prevNodes[i] = (byte) j;
						}

						if (nextNodes[i] == -1 && Math.abs(trackXs[i][trackXs[i].length - 1] - trackXs[j][0]) <= 131072
								&& Math.abs(trackYs[i][trackYs[i].length - 1] - trackYs[j][0]) <= 131072) {
							nextNodes[i] = (byte) j;
						}
					}
				}

				// A track with no successor becomes an end node and its own next, the same result
				// nextNode returns for end nodes.
				if (nextNodes[i] == -1) {
					endNodes[endIndex] = (byte) i;
					endIndex++;
					nextNodes[i] = (byte) i;
				}

				// End and start slots are filled in track order.
				if (prevNodes[i] == -1) {
					startNodes[startIndex] = (byte) i;
					startIndex++;
				}
			}

			// Mode two adds an alternative successor per track, a touching track of node type 4,
			// and one route array and hold per lane, where the lane count is the level's
			// currentIndex.
			if (scene.focusItem.cachedLevel.isModeTwo()) {
				altNextNodes = new byte[trackCount];

				for (int i = 0; i < trackCount; i++) {
					altNextNodes[i] = -1;

					for (int j = 0; j < trackCount && altNextNodes[i] == -1; j++) {
						if (i != j && altNextNodes[i] == -1 && nodeTypes[j] == 4
								&& Math.abs(trackXs[i][trackXs[i].length - 1] - trackXs[j][0]) <= 131072
								&& Math.abs(trackYs[i][trackYs[i].length - 1] - trackYs[j][0]) <= 131072) {
							altNextNodes[i] = (byte) j;
						}
					}
				}

				int lanes = scene.focusItem.cachedLevel.currentIndex;
				pathCache = new byte[lanes][];
				laneHolds = new int[lanes];

				for (int i = 0; i < lanes; i++) {
					pathCache[i] = new byte[trackCount];

					for (int j = 0; j < pathCache[i].length; j++) {
						pathCache[i][j] = -1;
					}

					laneHolds[i] = -1;
				}

				scene.cursorSprite.buildTiles(nodeTypes);
				scene.cursorSprite.initTiles(scene.focusItem.cachedLevel.offset);
			}

			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Creates a chain at the next start node: a leader and a pusher at the given distance and
	 * speed, then count - 1 balls pushed in between, one spacing apart. Returns the leader.
	 */
	public final ChainSprite spawnChain(int count, int offset, int speed) {
		CombatAgent shooter = scene.bulletManager;
		int color;

		// A chain spawned after earlier ones, with none left, takes the shooter's next or current
		// color when either is below 6, else a queued color, else a fresh pick.
		if (ballCounter > 0 && chainCount == 0) {
			if (shooter.nextAction < 6) {
				color = shooter.nextAction;
			} else if (shooter.currentAction < 6) {
				color = shooter.currentAction;
			} else if (shooter.queued > 0) {
				color = shooter.nextQueuedColor();
			} else {
				color = shooter.pickAction(true);
			}
		} else {
			color = shooter.pickAction(true);
		}

		byte start = startNodes[spawnStart];
		ChainSprite first = obtainBall();
		first.laneIndex = ballCounter++;
		ChainSprite pusher = obtainBall();
		pusher.laneIndex = first.laneIndex;
		ballChain[chainCount++] = pusher;
		first.next = pusher;
		first.chainNext = pusher;
		first.prev = null;
		first.chainPrev = null;
		first.pusher = pusher;
		first.leader = first;
		pusher.next = null;
		pusher.chainNext = null;
		int slot = 0;
		pusher.prev = first;
		pusher.chainPrev = first;
		pusher.pusher = pusher;
		pusher.leader = first;
		// Speed and offset arrive as whole units and are shifted into 16.16.
		int fixedSpeed = speed << 16;
		int fixedOffset = offset << 16;
		setPathPosition(fixedOffset, start);
		first.start(fixedOffset, fixedSpeed, pathX, pathY, start, color);
		// The pusher starts twice the leader's startX behind it, so startX works as a half
		// spacing.
		int pusherOffset = fixedOffset - (first.startX << 1);
		setPathPosition(pusherOffset, start);
		pusher.start(pusherOffset, fixedSpeed, pathX, pathY, start, 8);

		for (; sprites[slot].rootSprite != null; slot++) {
		}

		int sizeIndex;

		if (first.size <= 0) {
			sizeIndex = 2;
		} else {
			sizeIndex = first.size - 1;
		}

		int clamped = Math.max(sizeIndex, 0);
		scene.entityList.setSprite(slot, first.color, clamped, 0);
		first.spriteIndex = slot;
		// Spawning cycles through start nodes and wraps to 0 at an empty slot.
		spawnStart = (spawnStart + 1) % startNodes.length;

		if (startNodes[spawnStart] == -1) {
			spawnStart = 0;
		}

		// Each extra ball takes the pusher's current distance and the pusher steps back one
		// spacing, so the chain grows backward: count 3 yields leader, two balls, pusher.
		for (int i = 0; i < count - 1; i++) {
			int ballColor = shooter.pickAction(false);
			ChainSprite tail = findTail(first);

			if (tail.color == 8) {
				ChainSprite ball = obtainBall();
				ball.laneIndex = tail.laneIndex;
				ball.next = tail;
				ball.chainNext = tail;
				ball.prev = tail.prev;
				ball.chainPrev = tail.chainPrev;
				tail.prev.next = ball;
				tail.chainPrev.chainNext = ball;
				tail.prev = ball;
				tail.chainPrev = ball;
				int tailOffset = tail.offset;
				ball.start(tailOffset, first.speed, pathX, pathY, tail.tile, ballColor);
				ball.pusher = tail;
				ball.leader = first;
				tail.offset = tailOffset - (tail.startX << 1);
				int ballSlot;

				for (ballSlot = 0; sprites[ballSlot].rootSprite != null; ballSlot++) {
				}

				int ballSize;

				if (ball.size > 0) {
					ballSize = ball.size - 1;
				} else {
					ballSize = 2;
				}

				int clampedSize = Math.max(ballSize, 0);
				scene.entityList.setSprite(ballSlot, ball.color, clampedSize, 0);
				ball.spriteIndex = ballSlot;
			}
		}

		return first;
	}

	/**
	 * Inserts the shot ball next to target, on side 0 behind it or side 1 in front, boosts the
	 * balls ahead by 6.0 (393216) to open a gap, and returns the whole part of the time factor.
	 */
	public final int insertBall(ChainSprite target, int side) {
		insertSide = side;
		int gap = target.startX << 1;
		insertSpeed = target.speed;
		int boosted = insertSpeed + 393216;
		int offset;
		int tile;

		// A lone ball: in front, the spot is one spacing ahead along the route; behind, the spot
		// is the target's own and only the target is boosted.
		if (target.next == null && target.prev == null) {
			if (side != 0) {
				offset = target.offset + (target.startX << 1);

				for (tile = target.tile; offset > pathLength(tile); tile = nextNode(tile, target.laneIndex, target.leader == target, false)) {
					offset -= pathLength(tile);
				}

				insertOffset = offset;
				insertTile = tile;
				insertAnchor = target;
			} else {
				offset = target.offset;
				insertOffset = offset;
				tile = target.tile;
				insertTile = tile;
				insertAnchor = target;
				target.setSpeed(boosted);
			}
		} else if (side == 0 && target.next == null) {
			offset = target.offset;
			insertOffset = offset;
			tile = target.tile;
			insertTile = tile;
			insertAnchor = target;

			for (ChainSprite ball = target; ball != null; ball = ball.prev) {
				ball.setSpeed(boosted);
			}
		} else if (side == 1 && target.prev == null) {
			offset = target.offset + (target.startX << 1);

			for (tile = target.tile; offset > pathLength(tile); tile = nextNode(tile, target.laneIndex, target.leader == target, true)) {
				offset -= pathLength(tile);
			}

			insertOffset = offset;
			insertTile = tile;
			insertAnchor = target;
		} else {
			// Inside a group: in front means between target and its prev, so prev becomes the
			// anchor, and side drops to 0 when prev heads the group; the anchor and every ball
			// ahead of it are boosted.
			ChainSprite ball;

			if (side != 0) {
				offset = target.prev.offset;
				insertOffset = offset;
				tile = target.prev.tile;
				insertTile = tile;
				insertAnchor = target.prev;
				ball = target.prev;

				if (target.prev.prev == null) {
					insertSide = 0;
				}
			} else {
				offset = target.offset;
				insertOffset = offset;
				tile = target.tile;
				insertTile = tile;
				ball = target;
				insertAnchor = target;
			}

			for (; ball != null; ball = ball.prev) {
				ball.setSpeed(boosted);
			}
		}

		// factor is the gap over the 6.0 boost, at least 1.0, and shift is how far the boosted
		// group moves beyond the gap in that time. Example: gap 12.0 and speed 1.0 give boosted
		// 7.0, factor 2.0 and shift 2.0, and the method returns 2.
		int factor = Math.max(divideFixedInt(gap, boosted - insertSpeed), 65536);
		int shift = multiplyFixed(factor, boosted) - gap;
		int position = offset + shift;

		// The shifted point is walked across tiles forward or backward; in mode two the forward
		// walk takes the alternative successor when the cursor sprite marks the next tile done.
		if (shift > 0) {
			while (position >= pathLength(tile)) {
				position -= pathLength(tile);

				if (scene.focusItem.cachedLevel.isModeTwo()) {
					if (scene.cursorSprite.isTileDone(nextNodes[tile])) {
						tile = altNextNodes[tile];
						continue;
					}

					tile = nextNodes[tile];
					continue;
				}

				tile = nextNode(tile, target.laneIndex, target == target.leader, false);
			}
		} else {
			for (; position < 0; position = pathLength(tile) + position) {
				tile = prevNode(tile, target.laneIndex);
			}
		}

		int slot = 0;
		setPathPosition(position, tile);
		ChainSprite anchor = insertAnchor;
		ChainSprite ball = obtainBall();
		ball.laneIndex = anchor.laneIndex;

		for (; sprites[slot].rootSprite != null; slot++) {
		}

		int sizeIndex;

		if (ball.size <= 0) {
			sizeIndex = 2;
		} else {
			sizeIndex = ball.size - 1;
		}

		int clamped = Math.max(sizeIndex, 0);
		// The ball takes the shooter's current shot color. It stays hidden and its group stuck
		// until setEntityValue sees it land.
		scene.entityList.setSprite(slot, scene.bulletManager.currentAction, clamped, 0);
		ball.setBaseSpeed(insertSpeed);
		ball.spriteIndex = slot;
		ball.pusher = anchor.pusher;
		ball.start(insertOffset, insertSpeed, pathX, pathY, insertTile, scene.bulletManager.currentAction);

		// Appended after the anchor, the ball becomes its group's tail and is tested against the
		// ball behind, linking to it when they overlap.
		if (insertSide == 0 && anchor.next == null) {
			ChainSprite behind = anchor.chainNext;
			ball.chainNext = behind;

			if (behind != null) {
				behind.chainPrev = ball;
			}

			anchor.next = ball;
			anchor.chainNext = ball;
			ball.prev = anchor;
			ball.chainPrev = anchor;
			ball.next = null;
			ball.leader = anchor.leader;

			if (behind != null) {
				checkOverlap(behind, ball, false);
			}
		} else if (insertSide == 1 && anchor.prev == null) {
			ball.prev = null;
			ball.next = anchor;
			ball.chainNext = anchor;
			anchor.prev = ball;
			ChainSprite ahead = anchor.chainPrev;
			anchor.chainPrev = ball;
			ball.chainPrev = ahead;

			if (ahead == null) {
				for (ChainSprite current = ball; current != null; current = current.chainNext) {
					current.leader = ball;
				}
			} else {
				ahead.chainNext = ball;
				ball.leader = ahead.leader;
			}

			if (ahead != null) {
				checkOverlap(ball, ahead, false);
			}
		} else {
			anchor.next.prev = ball;
			anchor.chainNext.chainPrev = ball;
			ball.next = anchor.next;
			ball.chainNext = anchor.chainNext;
			ball.prev = anchor;
			ball.chainPrev = anchor;
			anchor.next = ball;
			anchor.chainNext = ball;
			ball.leader = anchor.leader;
		}

		insertedBall = ball;
		insertedBall.hidden = true;

		for (ChainSprite current = findHead(insertedBall); current != null; current = current.next) {
			current.stuck = true;
		}

		return factor >> 16;
	}

	/**
	 * Destroys every non-pusher ball strictly inside a square around (x, y), and in mode two hits
	 * busy gates inside it. The half size comes from MapLayout.slotXs, at index 0 when power is
	 * not negative and at the treasure level of type 2 otherwise.
	 */
	public final void popGroup(int x, int y, int power) {
		int removed = 0;
		boolean hit = false;
		int[] radii = MapLayout.slotXs;
		int level;

		if (power < 0) {
			level = scene.soundManager.getTreasureLevel(2);
		} else {
			level = 0;
		}

		int radius = radii[level];
		int top = y - radius;
		int right = x + radius;
		int left = x - radius;
		int bottom = y + radius;

		for (int i = 0; i < entityCount; i++) {
			ChainSprite ball = (ChainSprite) entities[i];

			if (ball.color != 8 && ball.posX > left && ball.posX < right && ball.posY > top && ball.posY < bottom) {
				destroyBall(ball);
				hit = true;
				removed++;
			}
		}

		if (scene.focusItem.cachedLevel.isModeTwo()) {
			for (int i = 0; i < scene.cursorSprite.getTileCount(); i++) {
				MenuEntity gate = scene.cursorSprite.tiles[i];

				if (gate.isBusy() && gate.posX > left && gate.posX < right && gate.posY > top && gate.posY < bottom) {
					hit = true;
					scene.cursorSprite.onTileHit(gate);
				}
			}
		}

		releaseEntities();

		// A negative-power shot that hits nothing adds to stat 3; every other case reports the
		// count to the dialog.
		if (!hit && power < 0) {
			scene.addStat(3, 1);
		} else {
			scene.dialog.fire(removed, power);
		}

		applyLinks();
	}

	/**
	 * Draws the visible, unhidden balls of one layer: ordinary balls through their drawing slot
	 * plus an optional shadow, pushers through their chain's scarab sprite offset by the route
	 * tables.
	 */
	public final void paint(Graphics graphics, int layer) {
		int offsetX = scene.getOffsetX();

		for (int i = 0; i < entityCount; i++) {
			Mover mover = entities[i];
			ChainSprite ball = (ChainSprite) mover;

			if (ball.phase == layer && ball.visible && !ball.hidden) {
				// Positions are 16.16 centres; subtracting the extents and shifting gives the
				// top-left pixel, and only x takes the scene scroll.
				int drawX = (mover.posX - mover.startX >> 16) + offsetX;
				int drawY = mover.posY - mover.startY >> 16;
				int color = ball.color;
				int sizeIndex = Math.max(ball.size - 1, 0);

				if (0 <= color && color < 7) {
					if (sprites[ball.spriteIndex].rootSprite != null) {
						sprites[ball.spriteIndex].drawCurrent(graphics, drawX, drawY);
					}

					// A frame of 0 means no shadow; frame n uses shadow image n - 1 of the ball's
					// size.
					int frame = ball.nextInt();

					if (frame > 0) {
						shadows[sizeIndex][frame - 1].drawLevelName(graphics, drawX, drawY);
					}
				} else if (color == 8) {
					int direction = ball.direction;

					if (direction != -1) {
						// Sizes 1 and 2 draw the small scarab and larger sizes the big one; a
						// pusher with direction -1 is not drawn.
						int scarabIndex = sizeIndex >> 1;
						int scarabX = drawX - MapLayout.routeC[scarabIndex][direction];
						int scarabY = drawY - MapLayout.routeD[scarabIndex][direction];
						scarabSpritesAt[scarabIndex][indexOfBall(ball.laneIndex)].drawCurrent(graphics, scarabX, scarabY);
					}
				}
			}
		}
	}

	/**
	 * Measures the route distance from ball to other and, when they overlap, links them. The
	 * search walks ball's route tile by tile adding lengths; if it reaches an end node or goes
	 * past three tiles it swaps roles once, and a second failure returns false.
	 */
	private boolean checkOverlap(ChainSprite ball, ChainSprite other, boolean attach) {
		int attempts = -1;
		int distance = other.offset;
		int targetTile = other.tile;
		int baseOffset = ball.offset;
		int steps = 0;
		int tile = ball.tile;

		// walk forward along the track until both balls share a tile; retry once from the other ball
		while (tile != targetTile) {
			distance += pathLength(tile);
			tile = nextNode(tile, ball.laneIndex, ball == ball.leader, false);

			if (isEndNode(tile) && isEndNode(targetTile)) {
				break;
			}

			if (isEndNode(tile) || steps > 2) {
				distance = ball.offset;
				targetTile = ball.tile;
				baseOffset = other.offset;
				attempts++;
				tile = other.tile;
				steps = 0;
			}

			if (attempts == 1) {
				return false;
			}

			steps++;
		}

		// They overlap when the gap is within the sum of both startX values either way: with
		// startX 6.0 each, a gap of 10.0 overlaps and 13.0 does not.
		if (distance - baseOffset <= ball.startX + other.startX && distance - baseOffset >= -(ball.startX + other.startX)) {
			if (attach) {
				boolean swap;

				// When either ball is the pusher of another chain, the ordinary ball is attached
				// to the pusher; otherwise ball is attached to other when other is directly ahead
				// of it in the chain, else other is attached to ball.
				if (other.color == 8 && ball.pusher != other || ball.color == 8 && other.pusher != ball) {
					swap = ball.color != 8;
				} else {
					swap = ball.chainPrev == other;
				}

				ChainSprite attached;

				if (swap) {
					attached = ball;
					ball = other;
				} else {
					attached = other;
				}

				attached.attachTo(ball);
				return true;
			}

			// Without attach, ball is linked directly behind other in both link pairs.
			ball.prev = other;
			ball.chainPrev = other;
			other.next = ball;
			other.chainNext = ball;
			return true;
		}

		return false;
	}

	/**
	 * Ends reverse and slow mode when their timers pass the limits for the current treasure
	 * levels, advances all sprite animations, and per ball handles mode-specific speed and clear
	 * checks, visibility, layer, facing and the off-screen marker.
	 */
	public final void updateState() {
		if (reverseMode) {
			mirrored = true;
			long limit = BlockTables.tableU[scene.soundManager.getTreasureLevel(4)];

			// Reverse mode holds while an inserted ball is still stuck, even past its limit.
			if (LevelActor.elapsed(2) > limit && (insertedBall == null || insertedBall != null && !insertedBall.stuck)) {
				stopReverse();
			}
		}

		if (slowMode) {
			long limit = BlockTables.tableS[scene.soundManager.getTreasureLevel(1)];

			if (LevelActor.elapsed(0) > limit) {
				clearSlowMode();
			}
		}

		for (int i = 0; i < 100; i++) {
			if (sprites[i].rootSprite != null) {
				sprites[i].advance(false);
			}
		}

		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < maxBalls; j++) {
				scarabSpritesAt[i][j].advance(false);
			}
		}

		int stageMode = scene.gameMode;

		for (int i = 0; i < entityCount; i++) {
			ChainSprite ball = (ChainSprite) entities[i];

			// In game mode 7, each unstuck group head is restarted every update and its chain's
			// pusher is turned with updateRotation.
			if (stageMode == 7 && ball.prev == null && !ball.stuck) {
				ball.restart();
				updateRotation(ball.pusher);
			}

			if (stageMode == 2) {
				if (ball.leader == ball) {
					// In mode 2, a leader moving forward at a speed other than its track's is set
					// to the track speed, scaled for slow mode, along with its group.
					if (!resetQueued) {
						int speed = speedOf(ball.tile);

						if (ball.speed > 0 && ball.speed != speed && !ball.stuck) {
							int scaled = scaleSpeed(speed);

							for (ChainSprite current = ball; current != null; current = current.next) {
								current.setSpeed(scaled);
							}
						}
					} else if (!anyInGroup()) {
						resumeAll();
						resetQueued = false;
					}
				}

				// A pusher on a finish track clears the level once, when no chain's pusher is on
				// the last filled start node or the tile after it; collided keeps it from firing
				// again.
				if (ball.color == 8 && finishPaths[ball.tile] && !ball.collided) {
					byte startTile = 0;
					int followingTile = 0;
					boolean occupied = false;

					for (int j = 0; j < startNodes.length; j++) {
						if (startNodes[j] != -1) {
							startTile = startNodes[j];
							followingTile = nextNode(startTile, ball.laneIndex, false, false);
						}
					}

					for (int j = 0; j < chainCount; j++) {
						if (ballChain[j].tile == startTile || ballChain[j].tile == followingTile) {
							occupied = true;
						}
					}

					if (!occupied) {
						ball.collided = true;
						scene.notifyClear(false);
					}
				}
			}

			// Visibility and draw layer follow the track under the ball on every update.
			ball.visible = pathVisible[ball.tile];
			ball.phase = pathLayers[ball.tile];
			int newDir = computeDirection(ball.prevX, ball.posX, ball.prevY, ball.posY);
			int oldDir = ball.direction;

			// Pushers turn only in mirrored updates or, for a change other than a direct reversal
			// (a difference of 4), while inside the play area; ordinary balls just flip their
			// sprite for directions 4 to 7.
			if (newDir != -1 && oldDir != newDir) {
				if (ball.color == 8) {
					if (mirrored || (oldDir == -1 || Math.abs(oldDir - newDir) != 4) && 0 <= ball.posX >> 16
							&& scene.camera.tileCount <= ball.posY >> 16 && ball.posX >> 16 <= scene.getPlayWidth()) {
						setBallDirection(ball, newDir);
					}
				} else {
					ball.direction = newDir;
					LevelActor sprite = sprites[ball.spriteIndex];
					sprite.reversed = newDir > 3;
				}
			}

			// Once the tracked chain's leader is visible inside the playfield, tracking stops, and
			// a marker is shown at the left or right camera edge when the leader lies outside the
			// camera span; a leader within it gets none.
			if (trackedChain != -1 && ball.laneIndex == trackedChain) {
				ChainSprite leader = ball.leader;
				int leaderX = leader.posX >> 16;

				if (leader.prevX > 0 && leader.prevX < scene.getPlayWidth() << 16 && leader.prevY > 0
						&& leader.prevY < scene.camera.maxSteps << 16 && leader.visible) {
					trackedChain = -1;
					int markerY = Math.max(scene.camera.tileCount + 3, (leader.posY >> 16) - (scene.hudPanel.getHeightOf(21) >> 1)) - scene.hudPanel.tileYs[9];
					int left = scene.camera.speed + scene.camera.offset;
					int right = left + scene.camera.state;
					int markerX;
					int side;

					// place an off-screen marker on the side where the chain entered
					if (left <= leaderX + (leader.startX >> 16)) {
						if (right >= leaderX - (leader.startX >> 16)) {
							continue;
						}

						scene.showButton(3);
						markerX = scene.camera.state - scene.hudPanel.getWidthOf(22) - scene.hudPanel.tileXs[9];
						side = 3;
					} else {
						scene.showButton(2);
						markerX = scene.camera.speed;
						side = 2;
					}

					scene.setAnchor(side, markerX, markerY);
				}
			}
		}

		// mirrored lasts only for this update; reverse mode sets it again on the next one.
		mirrored = false;
		releaseEntities();
	}

	/**
	 * Runs one update step of delta. In game modes 2 and 7 it handles branches, steps every ball
	 * and lands a pending shot; outside mode 7 it then scores queued pairs and removes one queued
	 * range; finally it handles the end check.
	 */
	public final void setEntityValue(int delta) {
		int stageMode = scene.gameMode;
		CombatAgent shooter = scene.bulletManager;
		boolean inserted = false;
		int matched = -1;

		if (stageMode == 2 || stageMode == 7) {
			updateGroupLeader(1);
			updateGroupLeader(2);
			groupCandidates[0] = -1;
			ChainSprite landed = null;
			groupCandidates[1] = -1;
			boolean branchTaken = false;

			// Outside mode two, each leader asks the branch sprite about the tile ahead and
			// pushers ask about the tile behind; branchTaken tells later leaders' tryBranch calls
			// that a branch was already taken this update.
			for (int i = 0; i < entityCount; i++) {
				if (!scene.focusItem.cachedLevel.isModeTwo()) {
					ChainSprite ball = (ChainSprite) entities[i];
					int tile = ball.tile;
					int result = 0;

					if (ball.leader == ball) {
						if (ball.speed < 0) {
							tile = nextNode(ball.tile, ball.laneIndex, true, false);
						}

						LevelActor branches = scene.headerSprite;
						byte type = nodeTypes[tile];
						boolean backwards = ball.speed < 0;
						boolean free = isBlocked(ball, scene.entityList.nextNode(tile, ball.laneIndex, true, false), false) != 1;
						result = branches.tryBranch(tile, type, backwards, free, branchTaken);

						if (result == 1) {
							branchTaken = true;
						}
					} else if (ball.color == 8) {
						if (ball.speed >= 0) {
							tile = prevNode(ball.tile, ball.laneIndex);
						}

						if (tile >= 0 && tile < trackCount) {
							LevelActor branches = scene.headerSprite;
							byte type = nodeTypes[tile];
							boolean stopped = ball.speed <= 0;
							result = branches.tryOtherBranch(tile, type, stopped);
						}
					}

					// A result of -1 stops the lane and records it at the branch; a 1 for the
					// recorded lane restarts it at landing speed and clears the record.
					if (result != -1) {
						if (result == 1 && ball.laneIndex == scene.headerSprite.getBranchPos(nodeTypes[tile])) {
							applyVelocity(ball.laneIndex, landingSpeed(ball.tile));
							scene.headerSprite.setBranchPos(nodeTypes[tile], -1);
						}
					} else {
						applyVelocity(ball.laneIndex, 0);
						scene.headerSprite.setBranchPos(nodeTypes[tile], ball.laneIndex);
					}
				}

				entities[i].step(delta);
				ChainSprite ball = (ChainSprite) entities[i];

				// Switch 2 is set whenever any ball's next tile is an end node.
				if (isEndNode(nextNode(ball.tile, ball.laneIndex, true, false))) {
					scene.setSwitch(2, true);
				}

				// Group candidates only fill for groups that have no leader yet.
				if (groupLeaders[0] == -1 && pathGroups[((ChainSprite) entities[i]).tile] == 1) {
					groupCandidates[0] = ((ChainSprite) entities[i]).laneIndex;
				}

				if (groupLeaders[1] == -1 && pathGroups[((ChainSprite) entities[i]).tile] == 2) {
					groupCandidates[1] = ((ChainSprite) entities[i]).laneIndex;
				}

				// With the shooter idle, finding the anchor among the entities marks the shot as
				// landed; if the anchor is gone while the shot is stuck, the shot is shown anyway.
				if (shooter.pathIndex == -1) {
					if (!entities[i].equals(insertAnchor)) {
						if (insertAnchor == null && insertedBall != null && insertedBall.stuck) {
							insertedBall.hidden = false;
						}
					} else {
						landed = (ChainSprite) entities[i];
					}
				}
			}

			if (landed != null) {
				ChainSprite head = findHead(landed);
				int speedValue = insertSpeed;

				// A landed group that leads its chain and ends in the pusher takes the speed of
				// the ball behind the shot, or -2.0 in reverse mode when insertSpeed is 0; other
				// groups keep insertSpeed.
				if (head == head.leader && findTail(head).color == 8) {
					if (reverseMode && insertSpeed == 0) {
						speedValue = -131072;
					} else {
						speedValue = insertedBall.chainNext.speed;
					}
				}

				int scaled = scaleSpeed(speedValue);

				for (; head != null; head = head.next) {
					head.setSpeed(scaled);
				}

				inserted = true;

				for (ChainSprite current = findHead(insertedBall); current != null; current = current.next) {
					current.stuck = false;
				}

				insertedBall.hidden = false;
				// The landed shot is queued with no partner, so it is tested as a run of its own.
				addPair(insertedBall, null);
				insertAnchor = null;
			}
		}

		if (stageMode != 7) {
			ChainSprite[] combinedPairs = null;

			// Drains every queued pair in one call; matched and combinedPairs keep the last pair's
			// values for the scoring below.
			while (pendingCount > 0) {
				int pairIndex;

				for (pairIndex = 0; pendingPairs[pairIndex][0] == null; pairIndex++) {
				}

				combinedPairs = new ChainSprite[2];

				for (int k = 0; k < 2; k++) {
					combinedPairs[k] = pendingPairs[pairIndex][k];
					pendingPairs[pairIndex][k] = null;
				}

				pendingCount--;
				ChainSprite ballA = combinedPairs[0];
				Mover ballB = combinedPairs[1];
				int color = ballA.color;
				int otherColor;

				if (ballB != null) {
					otherColor = ballB.color;
				} else {
					otherColor = -1;
				}

				// A two-ball pair is dropped when the colors differ and either is a pusher or
				// neither is wild.
				if (ballB != null && color != otherColor && (color == 8 || otherColor == 8 || color != 6 && otherColor != 6)) {
					matched = -1;
					matchLast = null;
					matchFirst = null;
					continue;
				}

				int otherCount = 0;
				int sameCount = 0;
				int wildCount = 0;

				// count the run of matching and wild balls around the new ball, plus the run beyond the wilds
				rangeDone: {
					ChainSprite first;

					firstFound: {
						// Example: a red shot between two reds, with blue beyond, counts sameCount
						// 3, so matched is 3.
						if (color < 6) {
							sameCount = 1;

							if (ballA.next != null && ballA.next.color != 8 && ballA.next.color != 6 && ballA.next.color != color
									|| ballA.prev == null || ballA.prev.color != 6) {
								if (ballA.prev != null && ballA.prev.color != 6 && ballA.prev.color != color
										|| ballA.next == null || ballA.next.color != 6) {
									ChainSprite last;

									if (ballA.prev != null) {
										if (ballA.prev.color == 6) {
											ChainSprite end;

											for (end = ballA; end.next != null && end.next.color == color; end = end.next) {
												sameCount++;
											}

											first = ballA;
											matchLast = end;

											for (; first.prev != null && first.prev.color == 6; first = first.prev) {
												wildCount++;
											}

											if (first.prev != null) {
												otherColor = first.prev.color;

												while (first.prev != null && first.prev.color == otherColor) {
													first = first.prev;
													otherCount++;
												}
											}

											break firstFound;
										}

										last = ballA;
									} else {
										last = ballA;
									}

									while (last.next != null) {
										int nextColor = last.next.color;

										if (nextColor == color) {
											last = last.next;
											sameCount++;
											continue;
										}

										if (nextColor != 6) {
											break;
										}

										last = last.next;
										wildCount++;
									}

									first = ballA;
									matchLast = last;

									while (true) {
										if (first.prev == null) {
											break;
										}

										int prevColor = first.prev.color;

										if (prevColor != color) {
											if (prevColor == 6) {
												wildCount++;
												first = first.prev;
												continue;
											}

											break;
										}

										first = first.prev;
										sameCount++;
									}

									break firstFound;
								}

								ChainSprite start;

								for (start = ballA; start.prev != null; start = start.prev) {
									int prevColor = start.prev.color;

									if (prevColor != 6 && prevColor != color) {
										break;
									}

									if (prevColor == 6) {
										wildCount++;
									} else {
										sameCount++;
									}
								}

								matchFirst = start;
								ChainSprite last = ballA;

								while (last.next != null && last.next.color == 6) {
									last = last.next;
									wildCount++;
								}

								if (last.next != null) {
									otherColor = last.next.color;
								}

								if (otherColor != 8) {
									while (last.next != null) {
										int nextColor = last.next.color;

										if (nextColor != otherColor) {
											if (nextColor == 6) {
												wildCount++;
												last = last.next;
												continue;
											}

											break;
										}

										otherCount++;
										last = last.next;
									}
								}

								matchLast = last;
								break rangeDone;
							}

							ChainSprite last;

							for (last = ballA; last.next != null; last = last.next) {
								int nextColor = last.next.color;

								if (nextColor != 6 && nextColor != color) {
									break;
								}

								if (nextColor == 6) {
									wildCount++;
								} else {
									sameCount++;
								}
							}

							matchLast = last;

							for (first = ballA; first.prev != null && first.prev.color == 6; first = first.prev) {
								wildCount++;
							}

							if (first.prev != null) {
								otherColor = first.prev.color;
							}

							while (first.prev != null) {
								int prevColor = first.prev.color;

								if (prevColor != otherColor) {
									if (prevColor == 6) {
										first = first.prev;
										wildCount++;
										continue;
									}

									break;
								}

								otherCount++;
								first = first.prev;
							}
						} else {
							if (color != 6) {
								break rangeDone;
							}

							// A wild shot takes the color of the run after it: red, red, wild,
							// blue, blue counts 2 blue as sameCount, 1 wild and 2 red as
							// otherCount, so matched is 5 and both colors lose their counts.
							wildCount = 1;
							ChainSprite last;

							for (last = ballA; last.next != null && last.next.color == 6; last = last.next) {
								wildCount++;
							}

							if (last.next != null) {
								int runColor = last.next.color;

								if (runColor != 8) {
									while (true) {
										if (last.next == null) {
											color = runColor;
											break;
										}

										int nextColor = last.next.color;

										if (nextColor != runColor) {
											if (nextColor == 6) {
												last = last.next;
												wildCount++;
												continue;
											}

											color = runColor;
											break;
										}

										sameCount++;
										last = last.next;
									}
								}
							}

							matchLast = last;
							first = ballA;

							while (first.prev != null && first.prev.color == 6) {
								first = first.prev;
								wildCount++;
							}

							if (first.prev != null) {
								otherColor = first.prev.color;

								while (first.prev != null) {
									int prevColor = first.prev.color;

									if (prevColor != otherColor) {
										if (prevColor == 6) {
											wildCount++;
											first = first.prev;
											continue;
										}

										break;
									}

									otherCount++;
									first = first.prev;
								}
							}
						}
					}

					matchFirst = first;
				}

				matched = sameCount + wildCount + otherCount;

				// Three or more balls match; each color's count in the shooter drops by the balls
				// it loses.
				if (matched >= 3) {
					if (sameCount > 0) {
						scene.bulletManager.setIndexValue(color, -sameCount);
					}

					if (otherCount > 0) {
						scene.bulletManager.setIndexValue(otherColor, -otherCount);
					}

					if (scene.getItemState(0, 2)) {
						scene.soundManager.spawnByType(ballA.prevX, ballA.prevY, ballA.color);
					}

					boolean merged = false;
					ChainSprite rangeFirst = matchFirst;
					ChainSprite rangeLast = matchLast;

					// widen an already queued range that overlaps this one
					nextRange: for (int m = 0; m < resolvedPairs.length; m++) {
						if (resolvedPairs[m][0] != null) {
							ChainSprite rangeStart = resolvedPairs[m][0];
							ChainSprite cursor = rangeStart;
							ChainSprite rangeEnd = resolvedPairs[m][1];

							for (ChainSprite current = rangeFirst; current != rangeLast.next; current = current.next) {
								cursor = rangeStart;
								while (cursor != rangeEnd.next) {
									if (current != cursor) {
										cursor = cursor.next;
										continue;
									}

									// A ball shared with a queued range merges the two: walking
									// back in step, the queued start is replaced when the new
									// range reaches at least as far back, and walking forward, the
									// queued end is replaced the same way.
									ChainSprite back = cursor;

									for (ChainSprite walk = current; walk != rangeFirst && back != rangeStart; walk = walk.prev, back = back.prev) {
									}

									if (back == rangeStart) {
										resolvedPairs[m][0] = rangeFirst;
									}

									for (; current != rangeLast && cursor != rangeEnd; current = current.next, cursor = cursor.next) {
									}

									if (cursor == rangeEnd) {
										resolvedPairs[m][1] = rangeLast;
									}

									merged = true;
									break nextRange;
								}
							}

							merged = false;
						}
					}

					if (!merged) {
						int slot;

						for (slot = 0; resolvedPairs[slot][0] != null; slot++) {
						}

						resolvedPairs[slot][0] = rangeFirst;
						resolvedPairs[slot][1] = rangeLast;
						rangeCount++;
					}

					// Matched or not, the run's group head and its last ball restart and the
					// pusher turns; the scan ends are then cleared.
					findHead(matchFirst).restart();
					matchLast.restart();
					updateRotation(matchLast.pusher);
					matchLast = null;
					matchFirst = null;
					continue;
				}

				matched = -1;
				findHead(matchFirst).restart();
				matchLast.restart();
				updateRotation(matchLast.pusher);
				matchLast = null;
				matchFirst = null;
			}

			if (matched != -1) {
				ChainSprite ball1 = combinedPairs[0];
				scene.addStat(0, matched);
				int points = matched * 100;
				int bonus = 0;
				// points is 100 per ball, and a tick 1 value above 2 adds 100 per extra: 4 balls
				// with tick 1 at 4 give 400 points and a 200 bonus.
				int extra = scene.getTick(1) - 2;

				if (extra > 0) {
					bonus = 0 + extra * 100;
				}

				int popupY = ball1.posY - (ball1.startY << 1);

				// A match made by the shot itself records a combo on its lane; a later match on
				// that same lane counts as a chain reaction and raises the multiplier through tick
				// 2.
				if (inserted) {
					scene.resetTick(2);
					int chain = scene.getTick(3);
					scene.recordScore(points, 1, bonus, chain, ball1.posX, popupY, true, 1);
					scene.incrementTick(1);
					scene.maxStat(5, scene.getTick(1));
					scene.resetTick(3);
					comboLane = ball1.laneIndex;

					if (!scene.getItemState(5, 1)) {
						if (chain > 0) {
							scene.incrementTick(4);

							if (scene.getTick(4) == 3) {
								scene.setSwitch(3, true);
							}
						} else {
							scene.resetTick(4);
						}
					}
				} else {
					int multiplier;

					if (comboLane == ball1.laneIndex) {
						scene.incrementTick(2);
						multiplier = scene.getTick(2) + 1;
						scene.maxStat(6, multiplier);
					} else {
						multiplier = 1;
					}

					scene.recordScore(points, multiplier, bonus, 0, ball1.posX, popupY, true, 1);
				}

				scene.soundManager.spawnByDepth(matched, ball1.posX, ball1.posY);
			} else if (inserted && combinedPairs[0] == insertedBall) {
				ChainSprite ball1 = combinedPairs[0];
				scene.resetTiles();
				comboLane = -1;

				if (!ball1.canJoin(ball1.prev) && !ball1.canJoin(ball1.next)) {
					scene.addStat(3, 1);
				}

				int speed;

				if (ball1.pusher.speed >> 16 > 0) {
					speed = ball1.pusher.speed;
				} else {
					speed = speedOf(ball1.pusher.tile);
				}

				if (ball1.prev == null && ball1.chainPrev != null) {
					applyDelay(ball1.chainPrev, speed);
				}

				if (ball1.next == null) {
					applyDelay(ball1, speed);
				}
			}

			// Only one queued range is removed per call; the rest wait for later updates.
			if (rangeCount > 0) {
				int resolvedIndex;

				for (resolvedIndex = 0; resolvedPairs[resolvedIndex][0] == null; ++resolvedIndex) {
				}

				ChainSprite[] range = new ChainSprite[2];

				for (int k = 0; k < 2; ++k) {
					range[k] = resolvedPairs[resolvedIndex][k];
					resolvedPairs[resolvedIndex][k] = null;
				}

				--rangeCount;
				ChainSprite ball1 = range[0];
				ChainSprite ball2 = range[1];
				int speed;

				// Speed for the groups around the gap: with the pusher not reversing, ball2's own
				// speed when it is stopped or backing unless a pusher lies at or after ball2 in
				// its group, else the pusher's; with the pusher reversing, the pusher's speed only
				// when the range starts the chain, else 0.
				if (ball1.pusher.speed >> 16 >= 0) {
					if (ball2.speed <= 0) {
						speed = ball2.speed;

						for (ChainSprite ball3 = ball2; ball3 != null; ball3 = ball3.next) {
							if (ball3.pusher == ball3) {
								speed = ball1.pusher.speed;
							}
						}
					} else {
						speed = ball1.pusher.speed;
					}
				} else if (ball1.leader == ball1) {
					speed = ball1.pusher.speed;
				} else {
					speed = 0;
				}

				// The group ahead of the range is cut off before it and pulled back by applyDelay;
				// with nothing ahead in the chain, the ball after the range becomes leader of the
				// rest.
				ChainSprite ahead = ball1.prev;

				if (ahead == null) {
					if (ball1.chainPrev != null) {
						ball1.chainPrev.chainNext = ball2.chainNext;
						applyDelay(ball1.chainPrev, speed);
					} else {
						linkGroup(ball2.chainNext, ball2.chainNext);
					}
				} else {
					ahead.next = null;
					ahead.chainNext = ball2.chainNext;
					applyDelay(ahead, speed);
				}

				ChainSprite behind = ball2.next;

				// The group behind the range loses its link ahead and moves at the chosen speed,
				// or stops when its tail is not its pusher but is moving forward.
				if (behind != null) {
					behind.prev = null;
					behind.chainPrev = ball1.chainPrev;
					ChainSprite tail = findTail(behind);

					if (behind.pusher != tail && tail.speed > 0) {
						speed = 0;
					}

					int scaled = scaleSpeed(speed);

					for (; behind != null; behind = behind.next) {
						behind.setSpeed(scaled);
					}
				} else {
					ball2.chainNext.chainPrev = ball1.chainPrev;
				}

				// Balls are freed from ball2 back to ball1; a hidden one is the shot still
				// landing, whose removal deactivates the shooter and unsticks its group.
				boolean hadInserted = false;
				ChainSprite pusher = ball2.pusher;

				while (true) {
					ChainSprite current = ball2;

					if (current == ball1) {
						break;
					}

					if (current.hidden) {
						hadInserted = true;
					}

					ball2 = current.prev;
					current.clearLinks();
					sprites[current.spriteIndex].reset();
					sprites[current.spriteIndex].rootSprite = null;

					if (current.equals(insertAnchor)) {
						insertAnchor = null;
					}

					addEntity(current);
				}

				if (ball1.hidden) {
					hadInserted = true;
				}

				if (hadInserted) {
					scene.bulletManager.setActive(false);

					for (ChainSprite current = findHead(insertedBall); current != null; current = current.chainNext) {
						current.stuck = false;
					}

					insertedBall = null;
					insertAnchor = null;
				}

				ball1.clearLinks();
				sprites[ball1.spriteIndex].reset();
				sprites[ball1.spriteIndex].rootSprite = null;

				if (ball1.equals(insertAnchor)) {
					insertAnchor = null;
				}

				addEntity(ball1);

				// A chain left with no balls is launched; otherwise a pusher now at the front of
				// its group pulls the balls ahead back, outside reverse mode.
				if (pusher.chainPrev != null) {
					if (pusher.prev == null && !reverseMode) {
						propagateDelay(pusher.chainPrev, pusher.speed);
					}
				} else {
					launchBall(pusher);
				}
			}
		}

		// The end check calls flushSound(7) and resets stateTimer while chains remain outside mode
		// 7, or flushSound(8) when none remain, then clears itself.
		if (endCheckPending) {
			if (chainCount != 0) {
				if (scene.gameMode != 7) {
					stateTimer = 0;
					scene.flushSound(7);
				}
			} else {
				scene.flushSound(8);
			}

			endCheckPending = false;
		}

		releaseEntities();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
