/*
 * Checks GameState's rules with no screen: step runs copyState, processLogic and one 1/60 s
 * physics step in that order. Where GameScreen would react to a touch, suck sets the sucking state
 * by hand and runs 30 steps, and play picks the side so a ball goes right or wrong on purpose. The
 * tests cover level loading, scores and combos, drops, time running out, saved progress,
 * achievements and letters, a lost game, and band extras.
 */
package com.melnemex.games.thevoltbrothers;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import com.melnemex.games.thevoltbrothers.GameState.State;

/**
 * GameState's level rules in GameScreen's fixed steps, with the screen's part (setting gsBALLSUCK,
 * gsBALLPOP, band state 6) played by the test.
 */
public class LevelRulesTest {

	GameState state;

	@Before
	public void setUp() {
		state = TestGdx.freshState();
	}

	void step() {
		state.copyState();
		// The world steps at the same 1/60 s with 10 velocity and 10 position iterations.
		state.processLogic(1 / 60f);
		state.world.step(1 / 60f, 10, 10);
	}

	void startLevel(int level) {
		state.levelToLoad = level;
		// initGame loads levelToLoad; the test then waits for the first ball to hang in the
		// magnet.
		state.initGame();
		waitFor(State.gsBALLMAGNETWAIT);
	}

	void waitFor(State... states) {
		// At most 2000 steps, checked before each, so a state already reached costs no step.
		for (int i = 0; i < 2000; i++) {
			for (State s : states) {
				if (state.state == s) {
					return;
				}
			}
			step();
		}
		fail("still " + state.state);
	}

	/** What GameScreen does on a touch of a side strip. */
	void suck(boolean left) {
		// Sets what GameScreen sets on a touch: the sucking state from time 0, the side, and the
		// ball's position as the start of the move. Thirty steps then let the logic finish and
		// score it.
		state.state = State.gsBALLSUCK;
		state.stateTime = 0;
		state.suckSideToLeft = left;
		state.stateSX = state.currentBall.x;
		state.stateSY = state.currentBall.y;
		for (int i = 0; i < 30; i++) {
			step();
		}
	}

	/** Sends the current ball to the monster that wants it, or to the wrong one. */
	void play(boolean right) {
		int which = state.currentBall.which;
		// With right true, a wanted ball goes to its monster and an unwanted plain ball is first
		// made wantLeft's. With right false, a wanted plain ball goes to the other side and an
		// unwanted one to the right. Balls numbered 8 or more go as they are. For example, with
		// wantLeft 2 and wantRight 5, ball 3 becomes 2 and goes left, or goes right when played
		// wrong.
		boolean toRight = which == state.wantRight;
		if (!right && which < 8) {
			if (which != state.wantLeft && which != state.wantRight) {
				toRight = true;
			} else {
				toRight = !toRight;
			}
		} else if (right && which != state.wantLeft && which != state.wantRight && which < 8) {
			state.currentBall.which = state.wantLeft;
		}
		suck(!toRight);
	}

	void playLevel(int level) {
		startLevel(level);
		while (state.state != State.gsLEVELDONE) {
			play(true);
			waitFor(State.gsBALLMAGNETWAIT, State.gsLEVELDONE);
		}
	}

	@Test
	public void theSameLevelNumberGivesTheSameLevel() {
		// Level 8 is loaded in between to show that another level really replaces the script;
		// reloading 7 must give back the same middle tube and wanted ball.
		state.loadLevel(7);
		int[] first = state.scriptMiddleTubeBallItems.toIntArray();
		int want = state.wantLeft;
		state.loadLevel(8);
		assertNotEquals(first.length, state.scriptMiddleTubeBallItems.size());
		state.loadLevel(7);
		assertArrayEquals(first, state.scriptMiddleTubeBallItems.toIntArray());
		assertEquals(want, state.wantLeft);
		assertNotEquals(state.wantLeft, state.wantRight);
	}

	@Test
	public void wantedBallsScoreAndBuildACombo() {
		startLevel(3);
		state.currentBall.which = state.wantLeft;
		suck(true);
		// One wanted ball scores 100 and starts a combo of 1.
		assertEquals(100, state.levelScore);
		assertEquals(1, state.combo);
		waitFor(State.gsBALLMAGNETWAIT);
		state.currentBall.which = state.wantRight;
		suck(false);
		// The second wanted ball adds 200 with the combo at 2, making 300.
		assertEquals(300, state.levelScore);
		assertEquals(2, state.combo);
		assertTrue(state.comboState != 0);
		waitFor(State.gsBALLMAGNETWAIT);
		state.currentBall.which = state.wantRight;
		// wantRight's ball sucked left fails: the combo resets, one of three lives goes, and the
		// left monster shows its fail state.
		suck(true);
		assertEquals(State.gsBALLFAIL, state.state);
		assertEquals(0, state.combo);
		assertEquals(2, state.lives);
		assertEquals(GameState.MonsterState.msFAIL, state.monsterLeft);
	}

	@Test
	public void aHeldBallDropsAndBreaksTheCombo() {
		startLevel(3);
		state.currentBall.which = state.wantLeft;
		suck(true);
		waitFor(State.gsBALLMAGNETWAIT);
		// Left unsucked, the ball drops; a drop breaks the combo but costs no life.
		state.currentBall.which = state.wantLeft;
		waitFor(State.gsBALLDROP);
		waitFor(State.gsBALLMAGNETWAIT);
		assertEquals(0, state.combo);
		assertEquals(3, state.lives);
	}

	@Test
	public void timeRunningOutEndsTheGameIntoTheHighScores() {
		startLevel(2);
		state.levelScore = 700;
		// With the time at the level's duration, one step ends the game and puts the 700 points
		// and level 2 into the top local entry.
		state.levelTime = state.levelDuration;
		step();
		assertEquals(State.gsGAMEOVER, state.state);
		assertTrue(state.playGameOverJingle);
		assertEquals(700, state.highScoreItems[0][0].score);
		assertEquals(2, state.highScoreItems[0][0].level);
	}

	@Test
	public void theEndOfALevelSavesProgressThatContinueResumes() {
		state.resetGame();
		// Playing level 4 through sets the next code to level 5's; after a reset, continueGame
		// loads 5, and initGame carries the total score over.
		playLevel(4);
		assertTrue(state.playLevelDoneJingle);
		assertEquals(LevelCodeUtils.getLevelCode(5), state.nextLevelCode);
		long total = state.totalScore;
		assertTrue(total > 0);
		state.resetGame();
		state.continueGame();
		assertEquals(5, state.levelToLoad);
		state.initGame();
		assertEquals(total, state.totalScore);
	}

	@Test
	public void levelAchievements() {
		playLevel(0);
		// Counts are checked one by one: 0 to 2 after level 0, 5 and 7 after levels 1 and 2, and
		// 10 after every level up to 24.
		int[] earned = { 0, 1, 2 };
		for (int id : earned) {
			assertEquals(1, state.archievements.getInteger("archievementcount" + id, 0));
		}
		playLevel(1);
		playLevel(2);
		assertEquals(1, state.archievements.getInteger("archievementcount5", 0));
		assertEquals(1, state.archievements.getInteger("archievementcount7", 0));
		for (int level = 3; level < 25; level++) {
			playLevel(level);
		}
		assertEquals(1, state.archievements.getInteger("archievementcount10", 0));

		state.preferences.putInteger("bonusletters", 49);
		startLevel(0);
		// A ball numbered 9, sucked in level 0 with bonusletters preset to 49, sets haveBonus[1]
		// and bonusCollected and counts achievement 8.
		state.currentBall.which = 9;
		suck(true);
		assertTrue(state.haveBonus[1] && state.bonusCollected);
		assertEquals(1, state.archievements.getInteger("archievementcount8", 0));

		// A second GameState reads the stored letter back on init; resetGame clears it, so the
		// following init no longer sees it.
		GameState restarted = new GameState(Constants.targetDESKTOP);
		restarted.preinit();
		restarted.init();
		assertTrue(restarted.haveBonus[1]);
		restarted.resetGame();
		restarted.init();
		assertFalse(restarted.haveBonus[1]);
	}

	@Test
	public void aGameLostWithoutACorrectBall() {
		state.resetGame();
		startLevel(0);
		// Four wrong balls take lives from 3 to -1. After each fail, the test sets what the screen
		// would: game over once lives fall below 0, otherwise a new ball.
		for (int i = 0; i < 4; i++) {
			play(false);
			assertEquals(State.gsBALLFAIL, state.state);
			state.state = state.lives < 0 ? State.gsGAMEOVER : State.gsBALLPOP;
			waitFor(State.gsBALLMAGNETWAIT, State.gsGAMEOVER);
			step();
		}
		assertEquals(State.gsGAMEOVER, state.state);
		// Losing without a single correct ball counts achievement 11 and not 2.
		assertEquals(1, state.archievements.getInteger("archievementcount11", 0));
		assertEquals(0, state.archievements.getInteger("archievementcount2", 0));
	}

	@Test
	public void extrasTakeEffectWhenTouched() {
		startLevel(3);
		// Balls still scripted in the three tubes, to check that the extras add five.
		int left = state.scriptLeftTubeBallItems.size() + state.scriptMiddleTubeBallItems.size() + state.scriptRightTubeBallItems.size();
		state.levelTime = 20;
		// Each step also adds 1/60 s to levelTime, starting from 20. Extras 0 and 2 leave the
		// time, 1 takes 5 s off and 3 adds 5 s back. So levelTime is 20 + 1/60 after extra 0, and
		// 15 + 2/60 after extra 1.
		float[] times = { 20, 15, 15, 20 };
		for (int which = 0; which < 4; which++) {
			state.bandWhich[0] = which;
			// Band state 6 stands for a touched extra; the step applies it, records the extra in
			// extraCollected and moves the band to state 4.
			state.bandStates[0] = 6;
			step();
			assertEquals(which, state.extraCollected);
			assertEquals(4, state.bandStates[0]);
			assertEquals(times[which] + (which + 1) / 60f, state.levelTime, 0.01f);
		}
		assertEquals(5, state.fiveBallCount);
		assertEquals(left + 5, state.scriptLeftTubeBallItems.size() + state.scriptMiddleTubeBallItems.size() + state.scriptRightTubeBallItems.size());
		// The ball's value is not set, so the suck may fail; the test then plays the screen's pop
		// and waits for the five balls to fall, ending with fiveBallCount back at 0.
		suck(true);
		waitFor(State.gsFIVEBALLFALL, State.gsBALLFAIL);
		if (state.state == State.gsBALLFAIL) {
			state.state = State.gsBALLPOP;
			waitFor(State.gsFIVEBALLFALL);
		}
		waitFor(State.gsBALLMAGNETWAIT);
		assertEquals(0, state.fiveBallCount);
	}
}
