package com.melnemex.games.thevoltbrothers;

import static com.melnemex.games.thevoltbrothers.TestGdx.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input;
import com.melnemex.games.thevoltbrothers.screens.*;

/**
 * What the start and the main menu do, through MainGame as the desktop start makes it.
 */
public class MenuTest {

	/**
	 * Every link the game asks the platform to open, in order.
	 */
	final List<String> urls = new ArrayList<String>();
	final ActionResolver resolver = new ActionResolver() {
		public void openURL(String url) {
			urls.add(url);
		}
	};

	@Before
	public void setUp() {
		start();
		clearStores();
	}

	@Test
	public void startRunsLoaderVideoStartScreenToMenu() {
		// Level argument -1 starts at LoaderScreen; by VideoScreen the game is ready with its
		// atlas regions found, and SPACE moves on to the menu.
		MainGame game = desktopGame(-1, resolver);
		assertTrue(game.getScreen() instanceof LoaderScreen);
		until(game, VideoScreen.class, 20);
		assertTrue(game.ready);
		assertNotNull(game.state.findAtlasRegion("transitionscreen"));
		frames(game, 15);
		press(game, Input.Keys.SPACE);
		until(game, MainMenuScreen.class, 10);
	}

	@Test
	public void levelArgumentGoesStraightToThatLevelsLoading() {
		MainGame game = desktopGame(3, resolver);
		until(game, GameLoadingScreen.class, 20);
		// The level argument counts from 1, while levelToLoad and levelNumber count from 0:
		// argument 3 loads level 2.
		assertEquals(2, game.state.levelToLoad);
		assertEquals(2, game.state.levelNumber);
	}

	@Test
	public void optionsKeepVolumeAndNameAcrossARestart() {
		MainGame game = toMenu(resolver);
		choose(game, 1);
		until(game, OptionScreen.class, 150);
		frames(game, 70);
		// The taps follow OptionScreen's layout and must leave music at 0.5, sound at 1 and the
		// player name ZED once the menu is back.
		tap(game, 212, 158);
		tap(game, 100, 340);
		frames(game, 20);
		for (int i = 0; i < 7; i++) {
			tap(game, 647, 121);
		}
		tap(game, 195, 270);
		tap(game, 232, 171);
		tap(game, 245 + 25, 220);
		tap(game, 625, 220);
		frames(game, 20);
		tap(game, 700, 340);
		until(game, MainMenuScreen.class, 100);
		assertEquals("ZED", game.state.preferences.getString("playername"));
		game.dispose();

		// A second game made after dispose reads the same stores, so the options come back.
		MainGame restarted = toMenu(resolver);
		assertEquals(0.5f, restarted.state.soundManager.volumeMusic, 0.01f);
		assertEquals(1f, restarted.state.soundManager.volumeSound, 0.01f);
		assertEquals("ZED", restarted.state.preferences.getString("playername"));
	}

	@Test
	public void galleryAchievementsAndLocalHighscoresOpenAndComeBack() {
		MainGame game = toMenu(resolver);
		// A card and an achievement are unlocked first, so the gallery and achievements screens
		// each open with an unlocked entry.
		game.state.unlockedCards.putBoolean("card2", true);
		game.state.addArchievement(5);
		choose(game, 3);
		until(game, GalleryScreen.class, 150);
		frames(game, 150);
		press(game, Input.Keys.ESCAPE);
		until(game, MainMenuScreen.class, 150);
		frames(game, 80);

		choose(game, 4);
		until(game, ArchievementsScreen.class, 150);
		frames(game, 150);
		tap(game, 100, 300);
		press(game, Input.Keys.ESCAPE);
		until(game, MainMenuScreen.class, 150);
		frames(game, 80);

		// Local high scores are entry 0 under menu 2; the next test opens the online lists as
		// entry 3 of the same menu.
		menu(game, 2);
		choose(game, 0);
		until(game, HighscoreScreen.class, 150);
		frames(game, 90);
		tap(game, 400, 240);
		until(game, MainMenuScreen.class, 150);
	}

	@Test
	public void onlineListsOpenTheTrialWithoutTheFullVersion() {
		MainGame game = toMenu(resolver);
		menu(game, 2);
		choose(game, 3);
		until(game, TrialScreen.class, 150);
		// Without the full version the online list goes to TrialScreen, with whichHighScore left
		// at 1.
		assertEquals(1, game.state.whichHighScore);
	}

	@Test
	public void newGameShowsTheTutorialAndContinueTheSavedLevel() {
		MainGame game = toMenu(resolver);
		// New game loads level 0 with tutorial set and then shows TutorialScreen; continue loads
		// the saved progresslevel 6 with resumed set.
		menu(game, 0);
		choose(game, 0);
		until(game, GameLoadingScreen.class, 150);
		assertTrue(game.state.tutorial);
		assertEquals(0, game.state.levelToLoad);
		until(game, TutorialScreen.class, 10);

		game = toMenu(resolver);
		game.state.preferences.putInteger("progresslevel", 6);
		menu(game, 0);
		choose(game, 1);
		until(game, GameLoadingScreen.class, 150);
		assertEquals(6, game.state.levelToLoad);
		assertTrue(game.state.resumed);
	}

	@Test
	public void enterCodeStartsTheCodedLevelAndKeepsAnInvalidOneLocked() {
		MainGame game = toMenu(resolver);
		menu(game, 0);
		choose(game, 2);
		EnterCodeScreen screen = until(game, EnterCodeScreen.class, 150);
		frames(game, 70);
		int code = LevelCodeUtils.getLevelCode(4);
		// A wrong last ball: the lock stays dim and does not start anything.
		int[] balls = { (code >> 6) & 7, (code >> 3) & 7, ((code & 7) + 1) & 7 };
		for (int ball : balls) {
			tap(game, 28 + 61 * ball + 30, 270);
		}
		tap(game, 570, 180);
		frames(game, 60);
		assertSame(screen, game.getScreen());
		// After a tap at (200, 180), the correct last ball and the lock start loading level 4.
		tap(game, 200, 180);
		tap(game, 28 + 61 * (code & 7) + 30, 270);
		tap(game, 570, 180);
		until(game, GameLoadingScreen.class, 100);
		assertEquals(4, game.state.levelToLoad);
	}

	@Test
	public void quitDialogExitsOrCancels() {
		MainGame game = toMenu(resolver);
		// exits counts the game's exit requests in TestGdx; the first choice in the quit dialog
		// leaves it as it was, and the second adds one.
		int before = exits;
		tap(game, 700, 60);
		frames(game, 40);
		tap(game, 350, 275);
		frames(game, 40);
		assertEquals(before, exits);
		tap(game, 700, 60);
		frames(game, 40);
		tap(game, 200, 275);
		assertEquals(before + 1, exits);
	}

	@Test
	public void unlockButtonAndStudioLinkReachThePlatform() {
		final int[] unlocks = { 0 };
		// Built directly to pass an unlock listener. The unlock button calls it once and does not
		// unlock the game itself, and the studio link goes out as one URL through the resolver.
		MainGame game = new MainGame(Constants.targetDESKTOP, false, -1, new OnUnlockListener() {
			public void onUnlock() {
				unlocks[0]++;
			}
		}, resolver);
		game.create();
		until(game, MainMenuScreen.class, 30);
		frames(game, 80);
		tap(game, 600, 370);
		assertEquals(1, unlocks[0]);
		assertFalse(game.state.fullVersion);
		tap(game, 738, 426);
		assertEquals(1, urls.size());
	}
}
