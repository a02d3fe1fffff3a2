/*
 * Plays levels through the desktop MainGame that TestGdx builds, feeding taps, key presses and
 * frames, and checks the GameState the screens leave behind. The helpers wait frame by frame on
 * GameState.state and fail with the state reached once a limit runs out. playBall is the move most
 * tests repeat. The tests cover finishing a level, losing all lives, pausing, the bonus game after
 * letters, the bug, and the trial screen.
 */
package com.melnemex.games.thevoltbrothers;

import static com.melnemex.games.thevoltbrothers.TestGdx.*;
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.badlogic.gdx.Input;
import com.melnemex.games.thevoltbrothers.GameState.State;
import com.melnemex.games.thevoltbrothers.screens.*;

/**
 * A level played through GameScreen and GameState as MainGame joins them, with touches on the
 * sides, the dialogs and the bug.
 */
public class GamePlayTest {

	MainGame game;
	GameState state;

	@Before
	public void setUp() {
		start();
		clearStores();
	}

	/** The desktop start at a level number, until its GameScreen. */
	void startLevel(int level) {
		game = desktopGame(level, null);
		// Renders with a limit of 30 until a GameScreen is up; state is taken from this game so
		// later reads see what it plays.
		until(game, GameScreen.class, 30);
		state = game.state;
	}

	/** Renders until the logic is in one of the states. */
	void waitFor(int maxFrames, State... states) {
		// Checks before each frame, so a state already reached returns with no frame rendered;
		// after maxFrames frames it fails naming the state it is stuck in.
		for (int i = 0; i < maxFrames; i++) {
			for (State s : states) {
				if (state.state == s) {
					return;
				}
			}
			frames(game, 1);
		}
		fail("still " + state.state);
	}

	/** Plays the ball in the magnet: a wanted ball or a letter goes to its side, others drop. */
	void playBall() {
		// The level can end while waiting for the next ball.
		waitFor(600, State.gsBALLMAGNETWAIT, State.gsLEVELDONE);
		if (state.state == State.gsLEVELDONE) {
			return;
		}
		int which = state.currentBall.which;
		// A wanted ball is tapped to its monster's side, 740 for wantRight and 60 otherwise. A
		// ball numbered 8 or more also goes to 60 unless it equals wantRight. Any other ball is
		// left to drop.
		if (which == state.wantLeft || which == state.wantRight || which >= 8) {
			tap(game, which == state.wantRight ? 740 : 60, 400);
		} else {
			waitFor(600, State.gsBALLDROP);
		}
	}

	/** Renders until a new screen of the class is up. */
	void untilNew(Class<? extends com.badlogic.gdx.Screen> screen) {
		com.badlogic.gdx.Screen old = game.getScreen();
		// Needs both a different screen object and the wanted class, so a retry from GameScreen
		// only counts once a new GameScreen is up.
		for (int i = 0; i < 200 && (game.getScreen() == old || !screen.isInstance(game.getScreen())); i++) {
			frames(game, 1);
		}
		assertTrue(screen.isInstance(game.getScreen()) && game.getScreen() != old);
	}

	@Test
	public void aLevelPlaysToItsEndAndTheNextLevelsCode() {
		startLevel(1);
		// Lives are saved to check that a level played through costs none.
		int lives = state.lives;
		while (state.state != State.gsLEVELDONE) {
			assertNotEquals(State.gsGAMEOVER, state.state);
			playBall();
		}
		assertEquals(lives, state.lives);
		assertTrue(state.totalScore > 0);
		assertEquals(LevelCodeUtils.getLevelCode(1), state.nextLevelCode);
		// The desktop argument 1 plays level 0, so the next level's code, the saved progresslevel
		// and the next levelToLoad all point at level 1.
		assertEquals(1, state.preferences.getInteger("progresslevel"));
		frames(game, 40);
		tap(game, 400, 240);
		until(game, GameLoadingScreen.class, 60);
		assertEquals(1, state.levelToLoad);
	}

	@Test
	public void wrongBallsCostLivesUntilGameOverThenRetryOrMenu() {
		startLevel(1);
		// Four wrong balls take lives to 2, 1, 0 and -1; after the fourth fail, the tap leads to
		// game over instead of a new ball.
		for (int i = 0; i < 4; i++) {
			waitFor(600, State.gsBALLMAGNETWAIT);
			// Taps the side whose monster does not want this ball: the right side unless the ball
			// is wantRight's.
			boolean right = state.currentBall.which != state.wantRight;
			tap(game, right ? 740 : 60, 400);
			waitFor(60, State.gsBALLFAIL);
			assertEquals(2 - i, state.lives);
			assertEquals(0, state.combo);
			frames(game, 5);
			tap(game, 400, 300);
			if (i < 3) {
				assertEquals(State.gsBALLPOP, state.state);
			}
		}
		assertEquals(State.gsGAMEOVER, state.state);
		// The lost game's total and level score go in as the top local high score entry.
		assertEquals(state.totalScore + state.levelScore, state.highScoreItems[0][0].score);
		frames(game, 40);
		tap(game, 500, 180);
		// Retry builds a new GameScreen at level 0 with three lives again.
		untilNew(GameScreen.class);
		assertEquals(0, state.levelNumber);
		assertEquals(3, state.lives);

		// Loses again the same way, this time taking the game-over dialog's other button back to
		// the main menu.
		waitFor(600, State.gsBALLMAGNETWAIT);
		for (int i = 0; i < 4; i++) {
			tap(game, state.currentBall.which != state.wantRight ? 740 : 60, 400);
			waitFor(60, State.gsBALLFAIL);
			tap(game, 400, 300);
			waitFor(600, State.gsBALLMAGNETWAIT, State.gsGAMEOVER);
		}
		frames(game, 40);
		tap(game, 500, 280);
		until(game, MainMenuScreen.class, 100);
	}

	@Test
	public void backKeyPausesThenResumesOrLeavesToTheMenu() {
		startLevel(1);
		waitFor(600, State.gsBALLMAGNETWAIT);
		// ESCAPE pauses: magnetTime stays frozen over 60 frames, and a tap on the dialog resumes
		// it.
		press(game, Input.Keys.ESCAPE);
		frames(game, 30);
		float magnet = state.magnetTime;
		frames(game, 60);
		assertEquals(magnet, state.magnetTime, 0f);
		tap(game, 300, 250);
		frames(game, 30);
		assertTrue(state.magnetTime > magnet);
		// Paused again, the dialog's other button leaves to the main menu.
		press(game, Input.Keys.ESCAPE);
		frames(game, 30);
		tap(game, 300, 310);
		until(game, MainMenuScreen.class, 100);
	}

	@Test
	public void fiveLettersLeadToTheBonusGameAfterTheLevel() {
		game = desktopGame(1, null);
		state = game.state;
		until(game, GameLoadingScreen.class, 30);
		// Letters 1 to 4 are set during loading, before GameScreen starts; with the level played
		// through, bonusGame must be set.
		state.haveBonus[1] = state.haveBonus[2] = state.haveBonus[3] = state.haveBonus[4] = true;
		until(game, GameScreen.class, 30);
		while (state.state != State.gsLEVELDONE) {
			playBall();
		}
		assertTrue(state.bonusGame);
		frames(game, 40);
		tap(game, 400, 240);
		BonusGameScreen bonus = until(game, BonusGameScreen.class, 100);

		// Resumed by a touch, then a card tapped while the dialog slides out: the game stays.
		frames(game, 10);
		press(game, Input.Keys.ESCAPE);
		frames(game, 40);
		tap(game, 330, 255);
		tap(game, 390, 300);
		frames(game, 10);
		assertSame(bonus, game.getScreen());
	}

	@Test
	public void touchingTheBugScoresIt() {
		startLevel(10);
		// Plays balls for up to 2400 frames until the bug shows on level argument 10.
		for (int i = 0; i < 2400 && !state.bugActive; i++) {
			if (state.state == State.gsBALLMAGNETWAIT) {
				playBall();
			}
			frames(game, 1);
		}
		assertTrue(state.bugActive);
		frames(game, 30);
		int score = state.levelScore;
		// The touch point is 16 units in from bugX and bugY, with y flipped as 480 minus it
		// because touch y counts down from the top.
		input.x = (int) (state.bugX + 16);
		input.y = (int) (480 - (state.bugY + 16));
		input.touched = true;
		frames(game, 1);
		release();
		assertFalse(state.bugActive);
		// A touched bug is removed and scores exactly 100.
		assertEquals(score + 100, state.levelScore);
	}

	@Test
	public void levelElevenWithoutTheFullVersionOpensTheTrial() {
		// Level argument 11 plays level 10, which without the full version opens TrialScreen.
		MainGame game = desktopGame(11, null);
		until(game, TrialScreen.class, 40);
	}
}
