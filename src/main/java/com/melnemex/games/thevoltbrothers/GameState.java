package com.melnemex.games.thevoltbrothers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.World;
import com.melnemex.games.thevoltbrothers.elements.ElementBall;

/**
 * Everything the screens share: the atlases and sounds, the stores kept in preferences, the menu
 * flow, the high scores and achievements, and the running level.
 */
public class GameState {

	public enum State {
		gsINIT, gsSTART, gsCOUNTDOWN, gsBALLMAGNETFALLING, gsBALLMAGNETWAIT, gsBALLSUCK, gsBALLFAIL,
		gsBALLPOP, gsBALLDROP, gsFIVEBALLFALL, gsFIVEBALLPOP, gsLEVELDONE, gsGAMEOVER
	}

	public enum MonsterState {
		msIDLE, msSUCK, msFAIL
	}

	public static final String PREFERENCES_PREFIX = "thevoltbrothers.";

	public int target;
	public TextureAtlas[] textureAtlas = new TextureAtlas[4];
	public SoundManager soundManager = null;
	public OnUnlockListener onUnlockListener = null;
	public ActionResolver mActionResolver = null;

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
	public AtomicBoolean newHighScore = new AtomicBoolean(false);
	public int onlineRank = 0;
	public boolean archievmentCollected = false;
	public IntegerArray whichArchievmentCollected = new IntegerArray(16);

	// Level play
	public World world = null;
	public ElementBall[] balls = new ElementBall[64];
	public State state = State.gsINIT;
	public float stateTime = 0;
	public ElementBall currentBall = null;
	public float stateSX = 0, stateSY = 0;
	public boolean suckSideToLeft = false;
	public MonsterState monsterLeft = MonsterState.msIDLE;
	public MonsterState monsterRight = MonsterState.msIDLE;
	public int wantLeft = -1, wantRight = -1;
	public int monsterSide = 0;
	public float magnetAlpha = 0, magnetLeftAlpha = 0, magnetRightAlpha = 0, magnetTime = 0;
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
	public boolean[] haveBonus = new boolean[5];
	public boolean bonusCollected = false;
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
	 * Makes the sound manager with the kept volumes and reads the local high scores.
	 */
	public void init() {
		soundManager = new SoundManager(target);
		synchronized (preferences) {
			soundManager.volumeMusic = preferences.getFloat("volumemusic", 1f);
			soundManager.volumeSound = preferences.getFloat("volumesound", 1f);
		}
		updateLocalHIGHSCORE(-1L, -1);
	}

	public void shutdown() {
		if (world != null) {
			world.dispose();
			world = null;
		}
	}

	public TextureAtlas.AtlasRegion findAtlasRegion(String name) {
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
	}

	/**
	 * Carries on from the progress that the last finished level saved.
	 */
	public void continueGame() {
		synchronized (preferences) {
			levelNumber = preferences.getInteger("progresslevel", 0);
		}
		levelToLoad = levelNumber;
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
			HighScoreItem[] items = new HighScoreItem[11];
			int count = 0;
			for (int i = 0; i < 10; i++) {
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
				count = Math.min(count, 10);
			}
			for (int i = 0; i < 10; i++) {
				HighScoreItem item = (i < count) ? items[i] : new HighScoreItem();
				item.rank = (i < count) ? i + 1 : 0;
				highScoreItems[0][i] = item;
				highScoreJSONStorage.putInteger("rank" + i, item.rank);
				highScoreJSONStorage.putString("name" + i, item.nickName);
				highScoreJSONStorage.putLong("score" + i, item.score);
				highScoreJSONStorage.putInteger("level" + i, item.level);
			}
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
			int times = archievements.getInteger("archievementcount" + id, 0);
			if (times <= 0) {
				int count = archievements.getInteger("count", 0);
				archievements.putInteger("archievement" + count, id);
				archievements.putInteger("count", count + 1);
			}
			archievements.putInteger("archievementcount" + id, times + 1);
			archievements.flush();
		}
		whichArchievmentCollected.add(id);
		archievmentCollected = true;
		if (soundManager != null) {
			soundManager.play(soundManager.sfx_achievement_unlocked_01);
		}
	}

	// Online scores

	public void requestUpdateHIGHSCORE() {
	}

	public void requestUpdateRANK() {
	}

	public void updateNICKNAME() {
	}

	public void updatePlayerState(int level, int lives, int bonus, int score) {
	}

	// Level play

	public void initGame() {
		levelNumber = levelToLoad;
		loadLevel(levelToLoad);
		state = State.gsINIT;
		stateTime = 0;
	}

	public void loadLevel(int level) {
		if (world == null) {
			world = new World(new Vector2(0, -10), true);
		}
	}

	public void copyState() {
	}

	public void processLogic(float dt) {
	}

	public void finalizeState(float alpha) {
	}
}
