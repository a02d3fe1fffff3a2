/*
 * Holds what the screens share and runs a level's rules. preinit opens the preference stores from
 * the running application, and init then reads volumes, bonus letters and the local high scores
 * from them, so preinit must come first. Online calls build JSON, POST it on onlineQueue and write
 * the answers back into the same arrays and stores from that queue's thread, which is why the
 * stores are locked. A level starts with initGame, which builds the script through loadLevel and
 * fills the three tubes. processLogic then advances the State machine one fixed step at a time,
 * and copyState and finalizeState blend poses for drawing.
 */
package com.melnemex.games.thevoltbrothers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.melnemex.games.thevoltbrothers.elements.ElementBall;
import com.melnemex.games.thevoltbrothers.json.JSONStringer;
import com.melnemex.games.thevoltbrothers.json.JSONWriter;

/**
 * Everything the screens share: the atlases and sounds, the stores kept in preferences, the menu
 * flow, the high scores and achievements, and the running level.
 */
public class GameState {

	/**
	 * Within processLogic a level runs gsINIT, gsSTART and gsCOUNTDOWN, then for each ball
	 * gsBALLMAGNETFALLING, gsBALLMAGNETWAIT and gsBALLDROP; gsBALLSUCK leads to judge, and while
	 * fiveBallCount is above zero balls go through gsFIVEBALLFALL and gsFIVEBALLPOP instead.
	 */
	public enum State {
		gsINIT, gsSTART, gsCOUNTDOWN, gsBALLMAGNETFALLING, gsBALLMAGNETWAIT, gsBALLSUCK, gsBALLFAIL,
		gsBALLPOP, gsBALLDROP, gsFIVEBALLFALL, gsFIVEBALLPOP, gsLEVELDONE, gsGAMEOVER
	}

	public enum MonsterState {
		msIDLE, msSUCK, msFAIL
	}

	public static final String PREFERENCES_PREFIX = "thevoltbrothers.";

	public int target;
	/**
	 * findAtlasRegion searches these four atlases in array order, and null slots are skipped.
	 */
	public TextureAtlas[] textureAtlas = new TextureAtlas[4];
	public SoundManager soundManager = null;
	public OnUnlockListener onUnlockListener = null;
	public ActionResolver mActionResolver = null;
	/**
	 * Created in init; post uses it, so every online call needs init to have run.
	 */
	private ThreadWorkQueue onlineQueue = null;

	// Stores, each locked by its callers
	public Preferences preferences = null;
	public Preferences onlineState = null;
	public Preferences archievements = null;
	public Preferences unlockedCards = null;
	public Preferences bonusState = null;
	/** Keeps the local list; HighscoreScreen locks it while copying rows. */
	public Preferences highScoreJSONStorage = null;

	// Full version
	public boolean fullVersion = false;
	public boolean paidFullVersion = false;

	// Menu and flow
	public int levelNumber = 0;
	public int levelToLoad = 0;
	public boolean resumed = false;
	public boolean enterCode = false;
	public boolean tutorial = false;
	public boolean bonusGame = false;
	public int whichHighScore = 0;

	// High scores and achievements
	public HighScoreItem[][] highScoreItems = new HighScoreItem[4][10];
	/**
	 * Atomic because both the local update and the online answers, which arrive on the queue's
	 * thread, set it.
	 */
	public AtomicBoolean newHighScore = new AtomicBoolean(false);
	public int onlineRank = 0;
	public boolean archievmentCollected = false;
	public IntegerArray whichArchievmentCollected = new IntegerArray(16);

	// Level play
	public World world = null;
	/**
	 * A fixed pool: refill takes free slots through freeBall, which throws once all 64 are in use.
	 */
	public ElementBall[] balls = new ElementBall[64];
	public State state = State.gsINIT;
	public float stateTime = 0;
	public ElementBall currentBall = null;
	public float stateSX = 0, stateSY = 0;
	public boolean suckSideToLeft = false;
	public MonsterState monsterLeft = MonsterState.msIDLE;
	public MonsterState monsterRight = MonsterState.msIDLE;
	/**
	 * The colour each monster accepts, chosen by loadLevel so that the two always differ.
	 */
	public int wantLeft = -1, wantRight = -1;
	public int monsterSide = 0;
	public float magnetAlpha = 0, magnetLeftAlpha = 0, magnetRightAlpha = 0, magnetTime = 0;
	/**
	 * Used only on Android: magnetField sets 1 to start the field sound and 3 to stop it, and
	 * gsBALLSUCK also sets 3.
	 */
	public int soundMagnetField = 0;
	public int lives = 3;
	public int levelScore = 0;
	public long totalScore = 0;
	public int combo = 0;
	public int comboState = 0;
	public int nextLevelCode = 0;
	public float levelTime = 0, levelDuration = 60, levelPosition = 0;
	public IntegerArray scriptLeftTubeBallItems = new IntegerArray();
	public IntegerArray scriptMiddleTubeBallItems = new IntegerArray();
	public IntegerArray scriptRightTubeBallItems = new IntegerArray();
	public int scriptLeftTubeBallItemIndex = 0, scriptMiddleTubeBallItemIndex = 0, scriptRightTubeBallItemIndex = 0;
	public boolean endlessMode = false;
	public int infoBallLeft = -1;
	/**
	 * Letter i is collected by a ball whose which is 8 + i.
	 */
	public boolean[] haveBonus = new boolean[5];
	public boolean bonusCollected = false;
	/**
	 * Index 0 and 1 are the two magnet bands, driven by updateBands.
	 */
	public int[] bandStates = new int[2];
	public float[] bandTimes = new float[2];
	public int[] bandWhich = new int[2];
	public float[] bandRealFactors = new float[2];
	public boolean extraComes = false;
	public int extraCollected = -1;
	public int fiveBallCount = 0;
	public boolean bugActive = false, bugBusted = false;
	public int bugBustedCount = 0;
	public float bugX = 0, bugY = 0, bugPX = 0, bugPY = 0, bugPA = 0;
	public int handShow = 0, blinkSide = 0;
	public int whichBackground = 0, forceBackgroundSide = 0;
	public boolean playGameOverJingle = false, playLevelDoneJingle = false;

	/**
	 * Fills every high score row and ball slot, so no entry is ever null: four lists of ten rows
	 * and 64 balls.
	 */
	public GameState(int target) {
		this.target = target;
		for (int i = 0; i < highScoreItems.length; i++) {
			for (int j = 0; j < highScoreItems[i].length; j++) {
				highScoreItems[i][j] = new HighScoreItem();
			}
		}
		for (int i = 0; i < balls.length; i++) {
			balls[i] = new ElementBall();
		}
	}

	/**
	 * Opens the stores; needs the running application.
	 */
	public void preinit() {
		preferences = Gdx.app.getPreferences(PREFERENCES_PREFIX + "preferences");
		onlineState = Gdx.app.getPreferences(PREFERENCES_PREFIX + "onlinestate");
		archievements = Gdx.app.getPreferences(PREFERENCES_PREFIX + "archievements");
		unlockedCards = Gdx.app.getPreferences(PREFERENCES_PREFIX + "unlockedcards");
		bonusState = Gdx.app.getPreferences(PREFERENCES_PREFIX + "bonusstate");
		highScoreJSONStorage = Gdx.app.getPreferences(PREFERENCES_PREFIX + "highscore");
	}

	/**
	 * Makes the sound manager with the kept volumes, reads the kept bonus letters and the local
	 * high scores.
	 */
	public void init() {
		onlineQueue = new ThreadWorkQueue(1);
		soundManager = new SoundManager(target);
		synchronized (preferences) {
			soundManager.volumeMusic = preferences.getFloat("volumemusic", 1f);
			soundManager.volumeSound = preferences.getFloat("volumesound", 1f);
		}
		synchronized (bonusState) {
			for (int i = 0; i < haveBonus.length; i++) {
				haveBonus[i] = bonusState.getBoolean("bonus" + i, false);
			}
		}
		// A score of -1 only reads the kept local list into row set 0.
		updateLocalHIGHSCORE(-1L, -1);
	}

	public void shutdown() {
		if (onlineQueue != null) {
			onlineQueue.shutdown();
		}
		if (world != null) {
			world.dispose();
			world = null;
		}
	}

	public TextureAtlas.AtlasRegion findAtlasRegion(String name) {
		// The first atlas in array order that has the region wins; the result is null when none
		// has it.
		for (TextureAtlas atlas : textureAtlas) {
			if (atlas != null) {
				TextureAtlas.AtlasRegion region = atlas.findRegion(name);
				if (region != null) {
					return region;
				}
			}
		}
		return null;
	}

	public void unlockFullVersion() {
		fullVersion = true;
		paidFullVersion = true;
	}

	public void lockFullVersion() {
		fullVersion = false;
		paidFullVersion = false;
	}

	/**
	 * Asks the listener (the platform) to sell the full version.
	 */
	public void triggerUnlock() {
		if (onUnlockListener != null) {
			onUnlockListener.onUnlock();
		}
	}

	/**
	 * A new game: the first level, after the tutorial.
	 */
	public void resetGame() {
		levelNumber = 0;
		levelToLoad = 0;
		resumed = false;
		enterCode = false;
		bonusGame = false;
		tutorial = true;
		totalScore = 0;
		lives = 3;
		Arrays.fill(haveBonus, false);
		// Clearing the kept letters too keeps init from bringing back letters from the last game.
		synchronized (bonusState) {
			bonusState.clear();
			bonusState.flush();
		}
	}

	/**
	 * Carries on from the progress that the last finished level saved.
	 */
	public void continueGame() {
		synchronized (preferences) {
			// levelDone writes progresslevel as the next level to play; with no saved progress
			// this is 0.
			levelNumber = preferences.getInteger("progresslevel", 0);
		}
		levelToLoad = levelNumber;
		// resumed makes the next initGame read the saved score and lives.
		resumed = true;
		enterCode = false;
		bonusGame = false;
		tutorial = false;
	}

	/**
	 * Enters a score in the local list (list 0) under the player's name, keeping the ten best, and
	 * reads the kept list back; a negative score only reads it. Sets newHighScore.
	 */
	public void updateLocalHIGHSCORE(long score, int level) {
		String name;
		synchronized (preferences) {
			name = preferences.getString("playername", "Player");
		}
		synchronized (highScoreJSONStorage) {
			// Eleven slots: up to ten kept rows plus the new score.
			HighScoreItem[] items = new HighScoreItem[11];
			int count = 0;
			for (int i = 0; i < 10; i++) {
				// A rank above zero marks a filled row, so empty rows are skipped and the entries
				// close up.
				if (highScoreJSONStorage.getInteger("rank" + i, 0) > 0) {
					HighScoreItem item = new HighScoreItem();
					item.nickName = highScoreJSONStorage.getString("name" + i, "");
					item.score = highScoreJSONStorage.getLong("score" + i, 0);
					item.level = highScoreJSONStorage.getInteger("level" + i, 0);
					items[count++] = item;
				}
			}
			if (score >= 0) {
				HighScoreItem item = new HighScoreItem();
				item.nickName = name;
				item.score = score;
				item.level = level;
				items[count++] = item;
				// Stable, so an equal score stays below the older entry.
				Arrays.sort(items, 0, count);
				// With ten kept rows and a new score, the eleven are sorted and the last is
				// dropped.
				count = Math.min(count, 10);
			}
			// Rows past count are written blank with rank 0, so the next read skips them.
			for (int i = 0; i < 10; i++) {
				HighScoreItem item = (i < count) ? items[i] : new HighScoreItem();
				item.rank = (i < count) ? i + 1 : 0;
				highScoreItems[0][i] = item;
				highScoreJSONStorage.putInteger("rank" + i, item.rank);
				highScoreJSONStorage.putString("name" + i, item.nickName);
				highScoreJSONStorage.putLong("score" + i, item.score);
				highScoreJSONStorage.putInteger("level" + i, item.level);
			}
			// Only entering a score flushes; a read-only call still puts the values but does not
			// flush them.
			if (score >= 0) {
				highScoreJSONStorage.flush();
			}
		}
		newHighScore.set(true);
	}

	/**
	 * Records an achievement: the first time it is earned it joins the list that
	 * ArchievementsScreen reads, and every time it is counted and flown in as a medal.
	 */
	public void addArchievement(int id) {
		synchronized (archievements) {
			// A count of 0 means this achievement has never been earned.
			int times = archievements.getInteger("archievementcount" + id, 0);
			if (times <= 0) {
				int count = archievements.getInteger("count", 0);
				// The first-earned list is stored as archievement0, archievement1 and so on, in
				// earning order, with its length under count.
				archievements.putInteger("archievement" + count, id);
				archievements.putInteger("count", count + 1);
			}
			archievements.putInteger("archievementcount" + id, times + 1);
			archievements.flush();
		}
		// Appended on every earning, repeats included.
		whichArchievmentCollected.add(id);
		archievmentCollected = true;
		if (soundManager != null) {
			soundManager.play(soundManager.sfx_achievement_unlocked_01);
		}
	}

	// Online scores, through the score server that the "server" setting names

	private String serverUrl() {
		synchronized (preferences) {
			String url = preferences.getString("server", "");
			// An empty server setting falls back to the trimmed contents of data/server.txt.
			return url.isEmpty() ? Gdx.files.internal("data/server.txt").readString().trim() : url;
		}
	}

	private String playerId() {
		synchronized (onlineState) {
			String id = onlineState.getString("playerid", "");
			// A random id is made once and stored, so later calls send the same player id.
			if (id.isEmpty()) {
				id = UUID.randomUUID().toString();
				onlineState.putString("playerid", id);
				onlineState.flush();
			}
			return id;
		}
	}

	private String playerName() {
		synchronized (preferences) {
			return preferences.getString("playername", "Player");
		}
	}

	/**
	 * POSTs the request off the render thread and hands the answer on; with no server reachable
	 * nothing changes.
	 */
	private void post(final String path, final JSONWriter request, final Consumer<JsonValue> answer) {
		// The URL and body are built on the calling thread, taking the preference locks there;
		// only the request itself runs on the queue.
		final String url = serverUrl() + path;
		final String json = request.toString();
		onlineQueue.execute(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// Connecting and reading each give up after five seconds.
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					try (OutputStream out = connection.getOutputStream()) {
						out.write(json.getBytes("UTF-8"));
					}
					try (InputStream in = connection.getInputStream()) {
						// The answer is parsed and its consumer runs on the queue's thread, not
						// the render thread.
						answer.accept(new JsonReader().parse(in));
					}
				} catch (IOException e) {
					// no server: the screens keep what they show
				}
			}
		});
	}

	/** Fetches the online list whichHighScore (1 to 3) into its rows. */
	public void requestUpdateHIGHSCORE() {
		// Read once when the call is made, so changing whichHighScore before the answer arrives
		// does not change which list is filled.
		final int list = whichHighScore;
		if (list < 1 || list > 3) {
			return;
		}
		post("highscore", new JSONStringer().object().key("list").value(list).endObject(), new Consumer<JsonValue>() {
			public void accept(JsonValue rows) {
				synchronized (highScoreJSONStorage) {
					for (int i = 0; i < 10; i++) {
						HighScoreItem item = new HighScoreItem();
						JsonValue row = rows.get(i);
						// A missing row stays a blank item with rank 0.
						if (row != null) {
							item.rank = row.getInt("rank", 0);
							item.nickName = row.getString("nickname", "");
							item.score = row.getLong("score", 0);
							item.level = row.getInt("level", 0);
						}
						highScoreItems[list][i] = item;
					}
				}
				newHighScore.set(true);
			}
		});
	}

	/** Fetches the player's rank and score; a place in the top ten earns achievement 9. */
	public void requestUpdateRANK() {
		post("rank", new JSONStringer().object().key("player").value(playerId()).endObject(), new Consumer<JsonValue>() {
			public void accept(JsonValue answer) {
				int rank = answer.getInt("rank", 0);
				storeScore.accept(answer);
				onlineRank = rank;
				if (rank >= 1 && rank <= 10) {
					// addArchievement runs on the application thread through postRunnable, and
					// only while achievement 9 has never been counted.
					Gdx.app.postRunnable(new Runnable() {
						public void run() {
							if (archievements.getInteger("archievementcount9", 0) == 0) {
								addArchievement(9);
							}
						}
					});
				}
			}
		});
	}

	public void updateNICKNAME() {
		post("nickname", new JSONStringer().object().key("player").value(playerId())
				.key("nickname").value(playerName()).endObject(), IGNORE);
	}

	/**
	 * Reports level, lives and bonus (-1 leaves one alone) and adds score to the player's; the
	 * answer's new total is kept for the options screen.
	 */
	public void updatePlayerState(int level, int lives, int bonus, int score) {
		// levelDone passes the level's own score, which the server adds to the player's total.
		post("player", new JSONStringer().object().key("player").value(playerId())
				.key("nickname").value(playerName()).key("level").value(level).key("lives").value(lives)
				.key("bonus").value(bonus).key("score").value(score).endObject(), storeScore);
	}

	/** Keeps the player's online score that an answer gives. */
	private final Consumer<JsonValue> storeScore = new Consumer<JsonValue>() {
		public void accept(JsonValue answer) {
			synchronized (onlineState) {
				onlineState.putLong("score", answer.getLong("score", 0));
				onlineState.flush();
			}
		}
	};

	private static final Consumer<JsonValue> IGNORE = new Consumer<JsonValue>() {
		public void accept(JsonValue answer) {
		}
	};

	// Level play

	/** Where things stand on screen, in pixels with y up. */
	static final float BALL_RADIUS = 24f;
	static final float[] COLUMN_X = { 348f, 400f, 452f };
	static final float TUBE_FLOOR = 300f;
	static final float MAGNET_X = 400f, MAGNET_Y = 190f;
	static final float MOUTH_LEFT_X = 110f, MOUTH_RIGHT_X = 690f, MOUTH_Y = 180f;

	/**
	 * levelRandom is reset from the level number in loadLevel and playRandom from the level number
	 * plus 7 in initGame.
	 */
	private final PRNG levelRandom = new PRNG();
	private final PRNG playRandom = new PRNG();
	/**
	 * Each tube's ball slots, pushed by refill as they stack up; nextBall shifts one out.
	 */
	private final IntegerQueue[] columns = { new IntegerQueue(5), new IntegerQueue(5), new IntegerQueue(5) };
	/**
	 * For each tube, how many script entries have been dropped in; the script index counts how
	 * many have been taken out.
	 */
	private final int[] spawned = new int[3];
	/**
	 * The tube a ball slot sits in, or -1 when it is not in a tube.
	 */
	private final int[] ballColumn = new int[balls.length];
	private State lastState = null;
	private boolean gameOverDone = false;
	private int colours = 3;
	private float holdTime = 4f;
	private int nextTube = 0;
	private boolean wrongBall = false;
	private int correctInGame = 0, perfectRow = 0, fastRow = 0, levelsRow = 0;
	private float blinkTime = 0, nextExtraTime = 0, nextBugTime = 0;
	private float bugVX = 0, bugVY = 0, bugPrevX = 0, bugPrevY = 0, bugA = 0;

	/** The level's script, duration, background and wanted balls, all from its number. */
	public void loadLevel(int level) {
		levelRandom.reset(level + 1);
		// Level 0 has 3 colours and 24 balls; colours reach the cap of 8 at level 10 and balls the
		// cap of 90 at level 22.
		colours = Math.min(3 + level / 2, 8);
		int count = Math.min(24 + level * 3, 90);
		wantLeft = levelRandom.nextInt(colours);
		// Adding 1 to colours - 1 and wrapping can never land back on wantLeft: with 3 colours,
		// wantLeft 2 and a draw of 1 gives (2 + 1 + 1) % 3 = 1.
		wantRight = (wantLeft + 1 + levelRandom.nextInt(colours - 1)) % colours;
		IntegerArray[] scripts = { scriptLeftTubeBallItems, scriptMiddleTubeBallItems, scriptRightTubeBallItems };
		for (IntegerArray script : scripts) {
			script.clear();
		}
		// One bonus letter a level, in turn, so five levels in a row can spell BONUS.
		int letterAt = 4 + levelRandom.nextInt(count - 8);
		for (int i = 0; i < count; i++) {
			int r = levelRandom.nextInt(10);
			// Draws 0 to 3 give the left monster's colour, 4 to 7 the right's, and the rest a
			// random colour that may be either.
			int item = (r < 4) ? wantLeft : (r < 8) ? wantRight : levelRandom.nextInt(colours);
			// Entries go to the tubes in turn, so their lengths differ by at most one; level 7
			// places letter 8 + 2, which fills haveBonus[2].
			scripts[i % 3].add(i == letterAt ? 8 + level % 5 : item);
		}
		scriptLeftTubeBallItemIndex = scriptMiddleTubeBallItemIndex = scriptRightTubeBallItemIndex = 0;
		// Level 0: 24 balls give 24 × 2.5 + 20 = 80 seconds.
		levelDuration = count * 2.5f + 20f;
		// The magnet holds each ball 0.1 seconds less per level, down to 1.5 seconds from level
		// 25.
		holdTime = Math.max(1.5f, 4f - level * 0.1f);
		// The background changes every three levels and cycles through six.
		whichBackground = (level / 3) % 6;
		forceBackgroundSide = 0;
		// Gives either -1 or 1.
		monsterSide = levelRandom.nextInt(2) * 2 - 1;
	}

	/** Starts levelToLoad at gsINIT: a fresh world with the tubes filled. */
	public void initGame() {
		levelNumber = levelToLoad;
		if (resumed) {
			synchronized (preferences) {
				totalScore = preferences.getLong("progressscore", 0);
				lives = preferences.getInteger("progresslives", 3);
			}
			resumed = false;
		}
		// A negative count left over from a lost game is reset to three lives.
		if (lives < 0) {
			lives = 3;
		}
		// A full set of five letters is cleared before the level, so collecting starts over.
		if (haveBonus[0] && haveBonus[1] && haveBonus[2] && haveBonus[3] && haveBonus[4]) {
			Arrays.fill(haveBonus, false);
		}
		loadLevel(levelNumber);
		playRandom.reset(levelNumber + 7);
		if (world != null) {
			// The old world is disposed, so every body in it goes with it; the ball loop below
			// only drops the stale references.
			world.dispose();
		}
		world = new World(new Vector2(0, -50), true);
		// The tube's walls and its floor hold the balls still in the tube (where 0).
		addBox(320, 300, 4, 400, 4);
		// The inner walls stand 52 pixels apart, the same as COLUMN_X, so each tube holds one
		// column of balls.
		addBox(374, 300, 4, 400, 4);
		addBox(426, 300, 4, 400, 4);
		addBox(480, 300, 4, 400, 4);
		// The floor spans all three tubes with its top at TUBE_FLOOR (y 300).
		addBox(320, 296, 164, 4, 8);
		for (int i = 0; i < balls.length; i++) {
			balls[i].used = false;
			balls[i].body = null;
			ballColumn[i] = -1;
		}
		for (int c = 0; c < 3; c++) {
			while (!columns[c].empty()) {
				columns[c].shift();
			}
			spawned[c] = 0;
			refill(c);
		}
		state = State.gsINIT;
		lastState = null;
		gameOverDone = false;
		stateTime = 0;
		currentBall = null;
		levelTime = 0;
		levelPosition = 0;
		levelScore = 0;
		combo = 0;
		comboState = 0;
		monsterLeft = monsterRight = MonsterState.msIDLE;
		magnetAlpha = magnetLeftAlpha = magnetRightAlpha = magnetTime = 0;
		soundMagnetField = 0;
		clearExtras();
		extraComes = false;
		extraCollected = -1;
		fiveBallCount = 0;
		bugBusted = false;
		handShow = blinkSide = 0;
		infoBallLeft = -1;
		bonusCollected = false;
		playGameOverJingle = playLevelDoneJingle = false;
		wrongBall = false;
		// Each level's first extra and first bug come at a random time; updateBands and updateBug
		// then schedule the following ones.
		nextExtraTime = 15 + playRandom.nextInt(10);
		nextBugTime = 8 + playRandom.nextInt(12);
	}

	private void addBox(float x, float y, float w, float h, int category) {
		BodyDef def = new BodyDef();
		// Box2D positions a body by its centre, so half the size is added before scaling.
		def.position.set((x + w * 0.5f) * 0.1f, (y + h * 0.5f) * 0.1f);
		PolygonShape shape = new PolygonShape();
		// setAsBox takes half extents: a 4-pixel wall becomes 0.4 units wide, a half width of 0.2.
		shape.setAsBox(w * 0.05f, h * 0.05f);
		FixtureDef fixture = new FixtureDef();
		fixture.shape = shape;
		fixture.filter.categoryBits = (short) category;
		// These boxes collide only with fixtures in category 1.
		fixture.filter.maskBits = 1;
		world.createBody(def).createFixture(fixture);
		// The fixture keeps its own copy of the shape, so the shape can be disposed here.
		shape.dispose();
	}

	private int ballsLeft() {
		// Counts every script entry not yet taken out, including the balls that already sit in the
		// tubes.
		return scriptLeftTubeBallItems.size() - scriptLeftTubeBallItemIndex
				+ scriptMiddleTubeBallItems.size() - scriptMiddleTubeBallItemIndex
				+ scriptRightTubeBallItems.size() - scriptRightTubeBallItemIndex;
	}

	private IntegerArray script(int c) {
		return c == 0 ? scriptLeftTubeBallItems : c == 1 ? scriptMiddleTubeBallItems : scriptRightTubeBallItems;
	}

	/** Drops the tube's next balls in on top of what it holds, three at most. */
	private void refill(int c) {
		// Counts the balls already in tube c and finds the highest one, so new balls stack above
		// it.
		int inColumn = 0;
		float top = TUBE_FLOOR;
		for (int i = 0; i < balls.length; i++) {
			if (balls[i].used && ballColumn[i] == c) {
				inColumn++;
				top = Math.max(top, balls[i].y);
			}
		}
		// A tube is topped up to three balls, and stops early when its script has no entries left.
		while (inColumn < 3 && spawned[c] < script(c).size()) {
			int i = freeBall();
			ElementBall ball = balls[i];
			ball.used = true;
			ball.inTube = true;
			ball.where = 0;
			ball.level = 0;
			ball.which = script(c).get(spawned[c]++);
			ball.radius = BALL_RADIUS;
			ball.x = COLUMN_X[c];
			// Each new ball starts a diameter plus 4 pixels above the top, and at least at 528,
			// above the 480-pixel screen: with the top at 300 the first starts at 528 and the next
			// at 580.
			ball.y = top = Math.max(top + 2 * BALL_RADIUS + 4, 480 + BALL_RADIUS * 2);
			ball.rotation = 0;
			ball.reassignBody(world);
			ballColumn[i] = c;
			columns[c].push(i);
			inColumn++;
		}
	}

	private int freeBall() {
		for (int i = 0; i < balls.length; i++) {
			if (!balls[i].used) {
				return i;
			}
		}
		throw new IllegalStateException("no free ball");
	}

	/**
	 * Only marks the slot free; nextBall has already destroyed its body.
	 */
	private void freeCurrent() {
		if (currentBall != null) {
			currentBall.used = false;
			currentBall = null;
		}
	}

	private void setState(State s) {
		state = s;
		stateTime = 0;
	}

	/**
	 * On Android only the flag is set; on other targets the loop sound starts or stops here.
	 */
	private void magnetField(boolean on) {
		if (target == Constants.targetANDROID) {
			soundMagnetField = on ? 1 : 3;
		} else if (on) {
			soundManager.loop(soundManager.sfx_magnetic_field_01);
		} else {
			soundManager.stop(soundManager.sfx_magnetic_field_01);
		}
	}

	/** Takes the next ball out of the tubes in turn, or ends the level when none is left. */
	private void nextBall() {
		freeCurrent();
		int left = ballsLeft();
		if (left == 0) {
			levelDone();
			return;
		}
		// infoBallLeft is set only when exactly 50, 25 or 10 balls remain.
		if (left == 50 || left == 25 || left == 10) {
			infoBallLeft = left;
		}
		// Skips exhausted tubes; this loop ends because a nonzero count means some tube still has
		// entries.
		while (scriptIndex(nextTube) >= script(nextTube).size()) {
			nextTube = (nextTube + 1) % 3;
		}
		int c = nextTube;
		// The next turn moves on by one or two tubes, so a tube is never picked twice in a row
		// unless the others are exhausted.
		nextTube = (nextTube + 1 + playRandom.nextInt(2)) % 3;
		int i = columns[c].shift();
		setScriptIndex(c, scriptIndex(c) + 1);
		ballColumn[i] = -1;
		ElementBall ball = balls[i];
		// Leaving the tube, the ball loses its body, since moveCurrent now moves it along a path
		// instead of physics.
		world.destroyBody(ball.body);
		ball.body = null;
		ball.inTube = false;
		ball.level = 1;
		currentBall = ball;
		stateSX = ball.x;
		stateSY = ball.y;
		magnetTime = 0;
		// Refilling at once keeps the tube at three balls while its script lasts.
		refill(c);
		// While five-ball extras remain, the ball falls straight away and pops instead of visiting
		// the magnet.
		setState(fiveBallCount > 0 ? State.gsFIVEBALLFALL : State.gsBALLMAGNETFALLING);
		soundManager.play(soundManager.sfx_ball_falls_to_pot_01);
	}

	private int scriptIndex(int c) {
		return c == 0 ? scriptLeftTubeBallItemIndex : c == 1 ? scriptMiddleTubeBallItemIndex : scriptRightTubeBallItemIndex;
	}

	private void setScriptIndex(int c, int index) {
		if (c == 0) {
			scriptLeftTubeBallItemIndex = index;
		} else if (c == 1) {
			scriptMiddleTubeBallItemIndex = index;
		} else {
			scriptRightTubeBallItemIndex = index;
		}
	}

	/** Moves the current ball from where its state began towards (x, y), done at t = 1. */
	private void moveCurrent(float x, float y, float t) {
		float e = Math.min(t, 1f);
		// Ease-out: halfway through the time, e is 1 - 0.5 × 0.5 = 0.75 of the distance.
		e = 1f - (1f - e) * (1f - e);
		currentBall.x = stateSX + (x - stateSX) * e;
		currentBall.y = stateSY + (y - stateSY) * e;
	}

	/** The sucked ball has reached a monster: a letter is collected, the wanted ball eaten. */
	private void judge() {
		int which = currentBall.which;
		boolean left = suckSideToLeft;
		// A letter ball counts on either side.
		if (which >= 8) {
			haveBonus[which - 8] = true;
			bonusCollected = true;
			synchronized (bonusState) {
				bonusState.putBoolean("bonus" + (which - 8), true);
				bonusState.flush();
			}
			levelScore += 250;
			int letters;
			synchronized (preferences) {
				letters = preferences.getInteger("bonusletters", 0) + 1;
				preferences.putInteger("bonusletters", letters);
			}
			// Achievement 8 comes with the 50th letter counted across all games, and only then.
			if (letters == 50) {
				addArchievement(8);
			}
			if (haveBonus[0] && haveBonus[1] && haveBonus[2] && haveBonus[3] && haveBonus[4]) {
				bonusGame = true;
				soundManager.play(soundManager.sfx_bonus_item_special_01);
			} else {
				soundManager.play(soundManager.sfx_bonus_item_01);
			}
			nextBall();
		} else if (which == (left ? wantLeft : wantRight)) {
			// The combo is capped at 5, so one ball scores 100, 200 and so on up to 500;
			// comboState is set from the second ball in a row.
			combo = Math.min(combo + 1, 5);
			if (combo >= 2) {
				comboState = 1;
			}
			levelScore += 100 * combo;
			correctInGame++;
			blinkSide = left ? -1 : 1;
			blinkTime = 0.5f;
			soundManager.play(playRandom.nextInt(2) == 0 ? soundManager.sfx_creature_noms_ball_01 : soundManager.sfx_creature_noms_ball_02);
			nextBall();
		} else {
			// The wrong monster costs a life and ends the combo, and the ball waits in gsBALLFAIL.
			lives--;
			combo = 0;
			wrongBall = true;
			soundManager.play(soundManager.sfx_creature_noms_fail_01);
			soundManager.play(soundManager.sfx_creature_noms_fail_extrafx_01);
			setState(State.gsBALLFAIL);
		}
	}

	/** Every ball played: the score, the next level's code, the progress and the achievements. */
	private void levelDone() {
		setState(State.gsLEVELDONE);
		clearExtras();
		totalScore += levelScore;
		nextLevelCode = LevelCodeUtils.getLevelCode(levelNumber + 1);
		playLevelDoneJingle = true;
		synchronized (preferences) {
			// continueGame resumes at the next level with the score and lives saved here.
			preferences.putInteger("progresslevel", levelNumber + 1);
			preferences.putLong("progressscore", totalScore);
			preferences.putInteger("progresslives", lives);
			preferences.flush();
		}
		// With 80 seconds and 55 used, 25 remain: achievements 0 and 1, and the level counts
		// towards the fast row.
		float timeLeft = levelDuration - levelTime;
		if (timeLeft > 10) {
			addArchievement(0);
		}
		if (timeLeft > 20) {
			addArchievement(1);
		}
		// wrongBall is cleared by initGame, so it reflects only this level.
		perfectRow = wrongBall ? 0 : perfectRow + 1;
		if (!wrongBall) {
			addArchievement(2);
		}
		// Comparing with exactly 3 gives the streak achievement once per streak; the same holds
		// for achievements 7 and 10.
		if (perfectRow == 3) {
			addArchievement(5);
		}
		fastRow = (timeLeft > 20) ? fastRow + 1 : 0;
		if (fastRow == 3) {
			addArchievement(7);
		}
		if (++levelsRow == 25) {
			addArchievement(10);
		}
		// -1 leaves the bonus alone on the server.
		updatePlayerState(levelNumber, lives, -1, levelScore);
	}

	/** Time ran out or the lives are gone: the total enters the local high scores. */
	private void gameOver() {
		// Not resetting stateTime when already in gsGAMEOVER keeps the state's timer running.
		if (state != State.gsGAMEOVER) {
			setState(State.gsGAMEOVER);
		}
		// Stops the gsGAMEOVER case from calling gameOver again.
		gameOverDone = true;
		playGameOverJingle = true;
		magnetField(false);
		// The unfinished level's points count in the entered score.
		updateLocalHIGHSCORE(totalScore + levelScore, levelNumber);
		// Achievement 11 needs a whole game without one ball eaten.
		if (correctInGame == 0) {
			addArchievement(11);
		}
		// The streaks and the correct count start again with each game.
		correctInGame = perfectRow = fastRow = levelsRow = 0;
		clearExtras();
	}

	private void clearExtras() {
		Arrays.fill(bandStates, 0);
		Arrays.fill(bandTimes, 0);
		Arrays.fill(bandRealFactors, 0);
		bugActive = false;
	}

	/** One fixed step of the level's rules. */
	public void processLogic(float dt) {
		for (ElementBall ball : balls) {
			if (ball.used) {
				ball.refreshBody(world);
			}
		}
		// The first step in a new state sees entered true; lastState is null after initGame, so
		// the first step counts as entered too.
		boolean entered = state != lastState;
		lastState = state;
		stateTime += dt;
		// The level clock runs only between the countdown and the end of the level or game.
		boolean playing = state != State.gsINIT && state != State.gsSTART && state != State.gsCOUNTDOWN
				&& state != State.gsLEVELDONE && state != State.gsGAMEOVER;
		if (playing) {
			levelTime += dt;
			levelPosition = Math.min(levelTime / levelDuration, 1f);
			if (levelTime > levelDuration) {
				gameOver();
				// Returning here skips the rest of this step's rules.
				return;
			}
		}
		switch (state) {
			case gsINIT:
				// Half a second before gsSTART, one second before the countdown, then four seconds
				// before the first ball.
				if (stateTime >= 0.5f) {
					setState(State.gsSTART);
					soundManager.play(soundManager.sfx_game_area_in_01);
				}
				break;
			case gsSTART:
				if (stateTime >= 1f) {
					setState(State.gsCOUNTDOWN);
					soundManager.play(soundManager.sfx_counter_2_1_go_01);
				}
				break;
			case gsCOUNTDOWN:
				if (stateTime >= 4f) {
					nextBall();
				}
				break;
			case gsBALLMAGNETFALLING:
				// The ball reaches the magnet in 0.4 seconds.
				moveCurrent(MAGNET_X, MAGNET_Y, stateTime / 0.4f);
				if (stateTime >= 0.4f) {
					setState(State.gsBALLMAGNETWAIT);
					magnetField(true);
				}
				break;
			case gsBALLMAGNETWAIT:
				// magnetTime reaches 1 after holdTime seconds: with 4 seconds and steps of 1/60
				// that is 240 steps.
				magnetTime = Math.min(magnetTime + dt / holdTime, 1f);
				currentBall.rotation += dt * 2f;
				if (magnetTime >= 1f) {
					magnetField(false);
					// The drop starts from wherever the ball hangs now.
					stateSX = currentBall.x;
					stateSY = currentBall.y;
					setState(State.gsBALLDROP);
					soundManager.play(soundManager.sfx_ball_drop_out_01);
				}
				break;
			case gsBALLSUCK:
				if (entered && target == Constants.targetANDROID) {
					soundMagnetField = 3;
				}
				// The ball reaches the chosen mouth in 0.35 seconds, then judge decides.
				moveCurrent(suckSideToLeft ? MOUTH_LEFT_X : MOUTH_RIGHT_X, MOUTH_Y, stateTime / 0.35f);
				if (stateTime >= 0.35f) {
					judge();
				}
				break;
			case gsBALLPOP:
			case gsFIVEBALLPOP:
				// The radius shrinks evenly to zero over 0.3 seconds.
				currentBall.radius = BALL_RADIUS * Math.max(1f - stateTime / 0.3f, 0f);
				if (stateTime >= 0.3f) {
					if (state == State.gsFIVEBALLPOP) {
						// Each five-ball pop uses up one of the five.
						fiveBallCount--;
					}
					nextBall();
				}
				break;
			case gsBALLDROP:
			case gsFIVEBALLFALL:
				// A dropped ball falls for one second and a five-ball one for 0.3, to one diameter
				// below the screen.
				float fall = (state == State.gsBALLDROP) ? 1f : 0.3f;
				moveCurrent(stateSX, -2 * BALL_RADIUS, stateTime / fall);
				if (stateTime >= fall) {
					if (state == State.gsFIVEBALLFALL) {
						setState(State.gsFIVEBALLPOP);
						break;
					}
					// Letting a wanted ball drop breaks the combo but costs no life.
					if (currentBall.which == wantLeft || currentBall.which == wantRight) {
						combo = 0;
					}
					nextBall();
				}
				break;
			case gsGAMEOVER:
				// Runs gameOver once when the state reached gsGAMEOVER without it.
				if (!gameOverDone) {
					gameOver();
				}
				break;
			default:
				break;
		}
		boolean sucking = state == State.gsBALLSUCK;
		boolean failed = state == State.gsBALLFAIL || state == State.gsBALLPOP;
		// The sucking side's monster shows msSUCK during gsBALLSUCK and msFAIL during gsBALLFAIL
		// or gsBALLPOP; the other stays idle.
		monsterLeft = (sucking && suckSideToLeft) ? MonsterState.msSUCK : (failed && suckSideToLeft) ? MonsterState.msFAIL : MonsterState.msIDLE;
		monsterRight = (sucking && !suckSideToLeft) ? MonsterState.msSUCK : (failed && !suckSideToLeft) ? MonsterState.msFAIL : MonsterState.msIDLE;
		// Alphas move 4 per second, so a full fade takes a quarter of a second.
		float fade = dt * 4f;
		magnetAlpha = approach(magnetAlpha, (state == State.gsBALLMAGNETFALLING || state == State.gsBALLMAGNETWAIT) ? 1 : 0, fade);
		magnetLeftAlpha = approach(magnetLeftAlpha, (sucking && suckSideToLeft) ? 1 : 0, fade);
		magnetRightAlpha = approach(magnetRightAlpha, (sucking && !suckSideToLeft) ? 1 : 0, fade);
		handShow = 0;
		// On the first two levels the hand points at the monster that wants the hanging ball: -1
		// left, 1 right, 0 for neither.
		if (levelNumber < 2 && state == State.gsBALLMAGNETWAIT) {
			handShow = (currentBall.which == wantLeft) ? -1 : (currentBall.which == wantRight) ? 1 : 0;
		}
		// judge sets blinkTime to half a second, after which the blink side clears.
		blinkTime -= dt;
		if (blinkTime <= 0) {
			blinkSide = 0;
		}
		if (playing) {
			updateBands(dt);
			updateBug(dt);
		}
	}

	private static float approach(float value, float target, float step) {
		// Steps towards the target without passing it.
		return value < target ? Math.min(value + step, target) : Math.max(value - step, target);
	}

	/**
	 * The extras on the magnet bands: 1 lowers one, 2 keeps it hanging, 3 pulls it up again; a
	 * touch (6, set by the screen) collects it, then 4 holds the magnet and 5 flies it away.
	 */
	private void updateBands(float dt) {
		// Extras appear from the second level on, and only while both bands are idle.
		if (levelNumber >= 1 && levelTime >= nextExtraTime && bandStates[0] == 0 && bandStates[1] == 0) {
			int band = playRandom.nextInt(2);
			bandWhich[band] = playRandom.nextInt(4);
			bandStates[band] = 1;
			bandTimes[band] = 0;
			extraComes = true;
			// The next extra comes at least 20 seconds later.
			nextExtraTime = levelTime + 20 + playRandom.nextInt(15);
		}
		for (int band = 0; band < 2; band++) {
			bandTimes[band] += dt;
			switch (bandStates[band]) {
				case 1:
					// The factor rises from 0 to 1 over one second as the band lowers.
					bandRealFactors[band] = Math.min(bandTimes[band], 1f);
					if (bandTimes[band] >= 1f) {
						bandStates[band] = 2;
						bandTimes[band] = 0;
					}
					break;
				case 2:
					// The extra hangs for six seconds before it is pulled up.
					if (bandTimes[band] >= 6f) {
						bandStates[band] = 3;
						bandTimes[band] = 0;
					}
					break;
				case 3:
					bandRealFactors[band] = Math.max(1f - bandTimes[band], 0f);
					if (bandTimes[band] >= 1f) {
						bandStates[band] = 0;
					}
					break;
				// collectExtra runs once, then the band moves to 4.
				case 6:
					collectExtra(bandWhich[band]);
					bandStates[band] = 4;
					bandTimes[band] = 0;
					break;
				case 4:
					if (bandTimes[band] >= 0.3f) {
						bandStates[band] = 5;
						bandTimes[band] = 0;
					}
					break;
				case 5:
					if (bandTimes[band] >= 1f) {
						bandStates[band] = 0;
						bandTimes[band] = 0;
						bandRealFactors[band] = 0;
					}
					break;
				default:
					break;
			}
		}
	}

	/** 0 five balls fewer, 1 five seconds more, 2 five balls more, 3 five seconds fewer. */
	private void collectExtra(int which) {
		extraCollected = which;
		soundManager.play(soundManager.sfx_bonus_item_01);
		switch (which) {
			case 0:
				// nextBall starts gsFIVEBALLFALL while this count is above zero, so the next five
				// balls pop instead of being played.
				fiveBallCount = 5;
				break;
			case 1:
				// Giving time back never takes levelTime below zero.
				levelTime = Math.max(levelTime - 5f, 0f);
				break;
			case 2:
				for (int i = 0; i < 5; i++) {
					int c = playRandom.nextInt(3);
					// Added balls lengthen the scripts, so ballsLeft grows; refill drops them into
					// a tube only when it has room.
					script(c).add(playRandom.nextInt(colours));
					refill(c);
				}
				break;
			case 3:
				levelTime += 5f;
				break;
		}
	}

	/** The bug crosses the screen now and then; GameScreen scores the hit. */
	private void updateBug(float dt) {
		if (!bugActive) {
			if (levelTime >= nextBugTime) {
				boolean fromLeft = playRandom.nextInt(2) == 0;
				bugActive = true;
				// The bug enters just off the left or right edge, and its previous pose is set too
				// so blending does not streak.
				bugX = bugPrevX = fromLeft ? -32 : 800;
				bugY = bugPrevY = 150 + playRandom.nextInt(250);
				// The horizontal speed is 60 pixels a second or more, towards the far side.
				bugVX = (fromLeft ? 1 : -1) * (60 + playRandom.nextInt(40));
				bugVY = playRandom.nextInt(41) - 20;
				nextBugTime = levelTime + 15 + playRandom.nextInt(20);
			}
			return;
		}
		bugX += bugVX * dt;
		bugY += bugVY * dt;
		// atan2 gives the heading; subtracting 90 degrees turns a sprite drawn facing up to face
		// that way.
		bugA = (float) Math.toDegrees(Math.atan2(bugVY, bugVX)) - 90f;
		// The bug stops once it is more than 40 pixels past any edge.
		if (bugX < -40 || bugX > 840 || bugY < -40 || bugY > 520) {
			bugActive = false;
		}
	}

	/** Keeps the pose of the step before, for finalizeState to blend. */
	public void copyState() {
		// Called before a step, so the step's motion lies between these values and the new ones.
		for (ElementBall ball : balls) {
			if (ball.used) {
				ball.px = ball.x;
				ball.py = ball.y;
				ball.pr = ball.rotation;
			}
		}
		bugPrevX = bugX;
		bugPrevY = bugY;
	}

	/** Blends the previous and the current pose by alpha, for drawing. */
	public void finalizeState(float alpha) {
		for (ElementBall ball : balls) {
			if (ball.used) {
				// alpha 0 gives the previous pose and 1 the current: x going from 100 to 120 with
				// alpha 0.25 draws at 105.
				ball.rx = ball.px + (ball.x - ball.px) * alpha;
				ball.ry = ball.py + (ball.y - ball.py) * alpha;
				ball.rr = ball.pr + (ball.rotation - ball.pr) * alpha;
			}
		}
		bugPX = bugPrevX + (bugX - bugPrevX) * alpha;
		bugPY = bugPrevY + (bugY - bugPrevY) * alpha;
		// The bug's angle is taken as it stands, not blended.
		bugPA = bugA;
	}
}
