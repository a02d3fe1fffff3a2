/*
 * Runs GameState's online calls against a ScoreServer started on a free local port, whose address
 * is written into the game's preferences before each test; the server is stopped afterwards. await
 * renders frames until an answer shows up in the game state. otherPlayer posts a second player
 * straight to the server so ranks and lists have someone to compare against. The last test stops
 * the server first and checks that nothing online changes.
 */
package com.melnemex.games.thevoltbrothers;

import static com.melnemex.games.thevoltbrothers.TestGdx.*;
import static org.junit.Assert.*;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.melnemex.games.thevoltbrothers.screens.*;
import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;

/**
 * The online members against the stand-in score server started here, and with no server.
 */
public class OnlineTest {

	HttpServer server;
	MainGame game;

	@Before
	public void setUp() throws Exception {
		start();
		clearStores();
		int port;
		// A socket bound to port 0 gets a free port from the system; it is closed before the
		// server binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server = ScoreServer.start(port);
		// Points the game at the local server through the server key of its preference store,
		// flushed so the game reads it.
		com.badlogic.gdx.Gdx.app.getPreferences(GameState.PREFERENCES_PREFIX + "preferences")
				.putString("server", "http://127.0.0.1:" + port + "/").flush();
	}

	@After
	public void tearDown() {
		server.stop(0);
		if (game != null) {
			// shutdown runs only when a test made a game.
			game.state.shutdown();
		}
	}

	/** Renders and waits until the online answer is in. */
	void await(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of one frame and a 10 ms sleep, then fails if the answer never came.
		for (int i = 0; i < 500 && !done.call(); i++) {
			frames(game, 1);
			Thread.sleep(10);
		}
		assertTrue(done.call());
	}

	/** Another player's score, sent as a second install would. */
	void otherPlayer(long score) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				game.state.preferences.getString("server") + "player").openConnection();
		c.setDoOutput(true);
		// The player id, nickname and score go to the server's player path as JSON; reading the
		// input stream sends the request and waits for the reply.
		c.getOutputStream().write(("{\"player\":\"other\",\"nickname\":\"OTHER\",\"score\":" + score + "}").getBytes());
		c.getInputStream().close();
	}

	@Test
	public void optionsShowTheRankAndScore() throws Exception {
		game = toMenu(null);
		otherPlayer(900);
		// With 500 against the other player's 900, the option screen's request must show rank 2.
		game.state.updatePlayerState(3, 2, -1, 500);
		await(() -> game.state.onlineState.getLong("score", 0) == 500);
		menu(game, 1);
		until(game, OptionScreen.class, 150);
		await(() -> game.state.onlineRank == 2);
		assertEquals(500, game.state.onlineState.getLong("score"));
		await(() -> game.state.archievements.getInteger("archievementcount9", 0) == 1);
	}

	@Test
	public void bonusPointsAndANewNameReachTheOnlineLists() throws Exception {
		game = toMenu(null);
		otherPlayer(1500);
		// The updates of 1000 and 3000 add up to 4000 online, ahead of the other player's 1500.
		// The new name ZED must reach the list, and the third row keeps rank 0 with only two
		// players sent.
		game.state.updatePlayerState(-1, -1, -1, 1000);
		game.state.updatePlayerState(-1, -1, -1, 3000);
		game.state.preferences.putString("playername", "ZED");
		game.state.updateNICKNAME();
		// Unlocked so the online lists open instead of TrialScreen.
		game.state.unlockFullVersion();
		menu(game, 2);
		choose(game, 3);
		until(game, HighscoreScreen.class, 150);
		await(() -> "ZED".equals(game.state.highScoreItems[1][0].nickName));
		assertEquals(4000, game.state.highScoreItems[1][0].score);
		assertEquals(1, game.state.highScoreItems[1][0].rank);
		assertEquals("OTHER", game.state.highScoreItems[1][1].nickName);
		assertEquals(0, game.state.highScoreItems[1][2].rank);
	}

	@Test
	public void withNoServerNothingChanges() throws Exception {
		// With the server stopped, none of the requests get an answer; after 30 frames and 300 ms,
		// the rank and list 2's first entry still hold 0.
		server.stop(0);
		game = toMenu(null);
		game.state.whichHighScore = 2;
		game.state.requestUpdateHIGHSCORE();
		game.state.requestUpdateRANK();
		game.state.updatePlayerState(-1, -1, -1, 1000);
		frames(game, 30);
		Thread.sleep(300);
		assertEquals(0, game.state.onlineRank);
		assertEquals(0, game.state.highScoreItems[2][0].rank);
	}
}
