/*
 * Checks a fresh GameState, whose stores setUp empties before each test: level codes round-trip
 * and fail on a changed bit, the local high-score list keeps ten sorted rows that outlive the
 * state, and a repeated achievement is listed once but counted each time.
 */
package com.melnemex.games.thevoltbrothers;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the menus rest on: level codes, the local high-score list and the stores.
 */
public class RulesTest {

	GameState state;

	@Before
	public void setUp() {
		state = TestGdx.freshState();
	}

	@Test(timeout = 10000)
	public void levelCodesCarryTheirLevelAndRejectAWrongCheck() {
		for (int level = 0; level < 200; level++) {
			int code = LevelCodeUtils.getLevelCode(level);
			assertTrue(LevelCodeUtils.isLevelCodeValid(code));
			assertEquals(level, LevelCodeUtils.getLevel(code));
			// Flipping the lowest bit of a valid code must fail the check.
			assertFalse(LevelCodeUtils.isLevelCodeValid(code ^ 1));
		}
		// 0123 is an octal literal.
		assertEquals(0123, LevelCodeUtils.decodeLevelCodeFromBalls(new int[] { 1, 2, 3, 7 }, 3));
		assertFalse(LevelCodeUtils.isLevelCodeValid(-1));
	}

	@Test
	public void localHighScoresKeepTheTenBestInOrder() {
		state.preferences.putString("playername", "ANA");
		for (int i = 1; i <= 11; i++) {
			state.updateLocalHIGHSCORE(i * 100, i);
		}
		// Scores 1100 down to 200 fill the list; 550 lands at index 6 and pushes 200 off, so 300
		// ends it.
		state.updateLocalHIGHSCORE(550, 3);
		HighScoreItem[] list = state.highScoreItems[0];
		assertEquals(1100, list[0].score);
		assertEquals(1, list[0].rank);
		assertEquals("ANA", list[0].nickName);
		assertEquals(600, list[5].score);
		assertEquals(550, list[6].score);
		assertEquals(3, list[6].level);
		assertEquals(10, list[9].rank);
		assertEquals(300, list[9].score);
		assertTrue(state.newHighScore.getAndSet(false));

		// A second state reads the stores without clearing them, so row 6 shows the list was
		// saved.
		GameState restarted = new GameState(Constants.targetDESKTOP);
		restarted.preinit();
		restarted.init();
		assertEquals(550, restarted.highScoreItems[0][6].score);
	}

	@Test
	public void achievementsAreListedOnceAndCounted() {
		state.addArchievement(7);
		state.addArchievement(2);
		// A repeat leaves count at 2, raises 7's own count to 2 and still adds to the collected
		// list.
		state.addArchievement(7);
		assertEquals(2, state.archievements.getInteger("count"));
		assertEquals(7, state.archievements.getInteger("archievement0"));
		assertEquals(2, state.archievements.getInteger("archievement1"));
		assertEquals(2, state.archievements.getInteger("archievementcount7"));
		assertEquals(3, state.whichArchievmentCollected.size());
		assertTrue(state.archievmentCollected);
	}
}
