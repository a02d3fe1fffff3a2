/*
 * Runs a memory-card bonus round on an 800x480 virtual screen. The constructor picks five card
 * ids, preferring ones not yet marked in `state.unlockedCards`, doubles them into pairs and
 * shuffles them into a 2x5 grid. `show` must run before `render`, because it loads the atlas
 * regions, clears the bonus state and creates the batch. `render` then drives an integer
 * `gameState` machine: reveal, pick two, compare, then remove the pair or end. It also handles
 * pause input, draws queued achievement medals and switches to the loading or start screen.
 * Matches unlock cards and add points through the shared `GameState`.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.IntegerArray;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class BonusGameScreen extends AbstractScreen {

	TextureAtlas.AtlasRegion background;
	TextureAtlas.AtlasRegion[] cards = new TextureAtlas.AtlasRegion[10];
	TextureAtlas.AtlasRegion cardback;
	TextureAtlas.AtlasRegion[] medals = new TextureAtlas.AtlasRegion[12];
	TextureAtlas.AtlasRegion dialogPaused;
	
	/**
	 * Card id for each of the 10 grid slots in row-major order, five per row. A slot is set to -1
	 * once its pair has been matched and removed, and both touch tests and drawing skip such
	 * slots.
	 */
	int[] cardsWhich = new int[10];
	int[] cardsInGame = new int[5];
	/**
	 * Degrees per slot. 0 draws the face and 360 draws the back. 180 draws nothing, because the
	 * width formula gives zero there and the draw loop skips it.
	 */
	float[] cardsRotation = new float[10];
	/**
	 * Slot indices picked in this turn, in tap order. `numCardsSelected` counts them, and the
	 * first pick is placed left in the enlarged view.
	 */
	int[] selectedCards = new int[2];
	boolean[] cardsSelected = new boolean[10];
	float time = 0;

	int numCardsSelected = 0;
	
	float touchX, touchY;
    private IntegerArray whichArchievmentCollectedNext = new IntegerArray(16);
	/**
	 * `touched` and `lastTouched` make a held touch count as one tap. `soundTouched` lets only one
	 * sound start per touch, and `pausedTouched` records a touch made while the pause dialog is
	 * up.
	 */
	boolean touched = false, soundTouched = false, pausedTouched = false;
	boolean lastTouched = false;
	boolean showPaused = false, lastBackPressed = false;
	/**
	 * -1 means hidden, 0 to 1 slides in, 1 is shown, and 1 to 2 slides out. `showPausedX` is the
	 * resulting horizontal offset of the dialog.
	 */
	float showPausedTime = -1.0f, showPausedX = 0.0f;
	PRNG randomGen = new PRNG();
	float soundTime = 0.0f;
	int step = 0;
	/**
	 * -1 init, -2 fade in, 0 reveal, 1 waiting for picks, 2 settle, 3 hide others, 4 enlarge, 5
	 * and 6 hide and fade out, 8 remove pair, 9 re-deal. The value 7 is terminal and has no case.
	 */
	int gameState = -1;
	float gameStateTime = 0.0f;
	int firstFrameNr = 0;
	/**
	 * Blend from 0 (cards in the grid) to 1 (selected cards enlarged in the middle).
	 */
	float middleFactor = 0.0f;
	int cardPairCorrectCount = 0;

	/**
	 * Per-medal animation clock in seconds. Values below -4000 mean idle; a medal is drawn while
	 * its clock is between 0 and 5.
	 */
	public float[] medalTimes = new float[12];
	
	/**
	 * Scene opacity and scroll driver. Below 0.5 the background slides and the transition image
	 * shows.
	 */
	float stateValue = 0.0f;
	
	GameState state;
	SoundManager soundManager;
	SpriteBatch batch;
	
	public BonusGameScreen(Game game) {
		super(game);
		state = ((MainGame)game).state;
		state.bonusGame = false;
		soundManager = state.soundManager;
		// First takes up to five card ids whose `"card"+i` flag is false. Example: if only cards
		// 0, 2 and 7 are still locked, then `j` ends at 3.
		int j = 0;
		synchronized (state.unlockedCards) {
			for (int i = 0; i < 10; i++)
				if (!state.unlockedCards.getBoolean("card" + i, false)) {
					cardsInGame[j] = i;
					j++;
					if (j >= cardsInGame.length) break;
				}
		}
		// Fills the remaining slots with the lowest ids not chosen yet. In the example above this
		// adds 1 and 3.
		for (; j < cardsInGame.length; j++) {
			int k = -1;
			for (int i = 0; i < 10; i++) {
				boolean OK = true;
				for (int h = 0; h < j; h++)
					if (cardsInGame[h] == i) {
						OK = false;
						break;
					}
				if (OK) {
					k = i;
					break;
				}
			}
			if (k < 0) break;
			cardsInGame[j] = k;
		}
		// Runs only if the search above stopped early; it gives each remaining slot its own index.
		for (; j < cardsInGame.length; j++) {
			cardsInGame[j] = j;
		}
		// Each chosen id appears exactly twice, so the grid always holds five pairs.
		cardsWhich[0] = cardsInGame[0];
		cardsWhich[1] = cardsInGame[0];
		cardsWhich[2] = cardsInGame[1];
		cardsWhich[3] = cardsInGame[1];
		cardsWhich[4] = cardsInGame[2];
		cardsWhich[5] = cardsInGame[2];
		cardsWhich[6] = cardsInGame[3];
		cardsWhich[7] = cardsInGame[3];
		cardsWhich[8] = cardsInGame[4];
		cardsWhich[9] = cardsInGame[4];
		
		// Tries up to 1024 random swap passes. If no pass meets the rules, the last shuffle is
		// kept as it is.
		for (int k = 0; k < 1024; k++) {
			for (int i = 0; i < 10; i++) {
				j = randomGen.nextInt(10);
				int t = cardsWhich[i];
				cardsWhich[i] = cardsWhich[j];
				cardsWhich[j] = t;
			}
			boolean OK = true;
			// Rejects a layout where equal ids sit in consecutive slots, including slot 4 followed
			// by slot 5 across the row break.
			for (int i = 0; i < 9; i++)
				if (cardsWhich[i] == cardsWhich[i + 1]) {
					OK = false;
					break;
				}
			if (OK) {
				// Also rejects equal ids in slot i and slot i+5, which are vertically stacked, for
				// the first four columns.
				for (int i = 0; i < 4; i++)
					if (cardsWhich[i] == cardsWhich[i + 5]) {
						OK = false;
						break;
					}
				if (OK) break;
			}
		}
		
		for (int i = 0; i < 10; i++) {
			cardsRotation[i] = 0;
			cardsSelected[i] = false;
		}
		selectedCards[0] = -1;
		selectedCards[1] = -1;
		middleFactor = 0;
	}
	
	/**
	 * Plays one of two tap sounds at random, at most once per touch. It shares the `soundTouched`
	 * gate with `startTurnSound`, so whichever runs first for a touch wins.
	 */
	public void startTapSound() {
		if (!soundTouched) {
			soundTouched = true;
			soundTime = 0;
			soundManager.stop(soundManager.sfx_tap_screen_01);
			soundManager.stop(soundManager.sfx_tap_screen_02);
			switch (randomGen.nextInt(2)) {
			case 0 : soundManager.play(soundManager.sfx_tap_screen_01); break;
			case 1 : soundManager.play(soundManager.sfx_tap_screen_02); break;
			}
		}
	}

	public void startTurnSound() {
		if (!soundTouched) {
			soundTouched = true;
			soundManager.stop(soundManager.sfx_cards_turn_01);
			soundManager.stop(soundManager.sfx_cards_turn_02);
			soundManager.stop(soundManager.sfx_cards_turn_03);
			switch (randomGen.nextInt(3)) {
			case 0 : soundManager.play(soundManager.sfx_cards_turn_01); break;
			case 1 : soundManager.play(soundManager.sfx_cards_turn_02); break;
			case 2 : soundManager.play(soundManager.sfx_cards_turn_03); break;
			}
		}
	}

	/**
	 * Converts a top-left, y-down position into the batch's y-up space and adds the atlas offsets.
	 * A region 100 high with offsetY 0 lands at y=380.
	 */
	public void drawAtlasRegion(TextureAtlas.AtlasRegion region) {
		batch.draw(region, region.offsetX, 480.0f - (region.offsetY + region.getRegionHeight()));
	}
	
	public void drawAtlasRegion(TextureAtlas.AtlasRegion region, float x, float y) {
		batch.draw(region, region.offsetX + x, 480.0f - (region.offsetY + region.getRegionHeight() + y));
	}

	/**
	 * Unlike the overloads above, this ignores atlas offsets and stretches the region to exactly w
	 * by h.
	 */
	public void drawAtlasRegionEx(TextureAtlas.AtlasRegion region, float x, float y, float w, float h) {
		batch.draw(region, x, 480.0f - (y + h), w, h);
	}
	
	/**
	 * Each frame does five things in order: read input, advance the state machine, draw the scene,
	 * schedule medals, then possibly change screen. The screen switch comes last so the frame
	 * finishes drawing before this screen is replaced.
	 */
	public void render(float delta) {
		// For the first five frames only the transition image is drawn, and nothing else runs.
		if (firstFrameNr >= 5) {
			boolean continueToGame = false;
			boolean backToMenu = false;
			
			if (soundManager.musicBonusGame != null)
				if (!soundManager.musicBonusGame.isPlaying()) {
					soundManager.musicBonusGame.play();
					soundManager.musicBonusGame.setVolume(soundManager.volumeMusic);
				}

			// Acts only on the change from released to pressed, so holding Back, Escape or P
			// toggles the pause dialog once.
			boolean backPressed = (Gdx.input.isKeyPressed(Input.Keys.BACK)) || (Gdx.input.isKeyPressed(Input.Keys.ESCAPE)) || (Gdx.input.isKeyPressed(Input.Keys.P));
			if (backPressed != lastBackPressed) {
				lastBackPressed = backPressed;
				if (backPressed) {
					showPaused = !showPaused;
					if ((showPaused) && (showPausedTime < 0.0f)) showPausedTime = 0.0f;
				}
			}
			if (showPaused) {
				if (showPausedTime < 1.0f) {
					showPausedTime += (delta * 2.5);
					if (showPausedTime > 1.0f) showPausedTime = 1.0f;
				} else
				if (showPausedTime > 1.0f) {
					showPausedTime -= (delta * 2.5);
					if (showPausedTime < 1.0f) showPausedTime = 1.0f;					
				} else 
					showPausedTime = 1.0f;
			} else {
				if ((showPausedTime > 0.0f)&&(showPausedTime < 2.0f)) {
					showPausedTime += (delta * 2.5);
					if (showPausedTime > 2.0f) showPausedTime = -1;
				} else
					showPausedTime = -1;
			}
			// Example: at t=0.5 the ease is 0.25, so the dialog sits at x-200. Sliding out, t=1.5
			// gives 0.25 negated, so the dialog sits at x+200 and leaves to the right at t=2.
			float pausedEase = showPausedTime;
			if (pausedEase < 1.0f) { pausedEase = (1 - pausedEase); pausedEase *= pausedEase; }
				else { pausedEase = (pausedEase - 1); pausedEase = (pausedEase * pausedEase + 1); pausedEase = (1 - pausedEase); }
			showPausedX = -(800 * pausedEase);
			
			if ((Gdx.input.isKeyPressed(Input.Keys.ENTER)) || (Gdx.input.isKeyPressed(Input.Keys.SPACE))) {
				touched = true;
				startTapSound();
			} else
			if (Gdx.input.isTouched()) {
				// Scales the raw pointer position to the 800x480 virtual screen.
				touchX = (800 * ((float) Gdx.input.getX() / Gdx.graphics.getWidth()));
				touchY = (480 * ((float) Gdx.input.getY() / Gdx.graphics.getHeight()));
				if (showPaused)
					pausedTouched = true;
				else {
					// Only a fresh touch in state 1 can pick a card. A held touch, or a touch
					// during an animation, is ignored.
					if ((!touched)&&(!lastTouched)&&(gameState == 1)) {
						int k = 0;
						for (int j = 0; j < 2; j++)
							for (int i = 0; i < 5; i++) {
								if (cardsWhich[k] >= 0) {
									// Each cell is 110 square on a 130 pitch. Example: a touch at
									// (210,300) hits i=1 (204 to 314) and j=1 (288 to 398), which
									// is slot 6.
									float x1 = (74 + 130 * i);
									float y1 = (158 + 130 * j);
									float x2 = x1 + 110;
									float y2 = y1 + 110;
									if ((touchX >= x1) && (touchX <= x2))
									if ((touchY >= y1) && (touchY <= y2))
									if ((!cardsSelected[k]) && (numCardsSelected < 2)) {
										startTurnSound();
										cardsSelected[k] = !cardsSelected[k];
										selectedCards[numCardsSelected] = k;
										numCardsSelected++;
										// On the second pick a match is decided at once. The card
										// is unlocked and saved, 1000 is passed to
										// `updatePlayerState`, and achievements are granted at 3
										// and 5 pairs. The state becomes 2 whether the cards match
										// or not.
										if ((gameState == 1) && (numCardsSelected == 2)) {
											if (cardsWhich[selectedCards[0]] == cardsWhich[selectedCards[1]])  {
												synchronized (state.unlockedCards) {
													state.unlockedCards.putBoolean("card" + cardsWhich[selectedCards[0]], true);
													state.unlockedCards.flush();
												}
												state.updatePlayerState(-1, -1, -1, 1000);
												cardPairCorrectCount++;
												if (cardPairCorrectCount >= 3) state.addArchievement(3);
												if (cardPairCorrectCount >= 5) state.addArchievement(4);
											}
											gameState = 2;
											gameStateTime = 0;
										}
									}
								}
								k++;
							}
					}
					touched = true;
					lastTouched = true;
				}
				// Runs after any `startTurnSound`, so when a card is flipped the tap sound is
				// suppressed by the shared gate.
				startTapSound();
			} else {
				lastTouched = false;
				// Pause buttons fire on release, using the last touch position. The band 225 to
				// 285 resumes, and 285 to 345 goes back to the menu, both shifted with the sliding
				// dialog.
				if (pausedTouched) {
					if ((touchX >= 190 + showPausedX)&&(touchX <= 470 + showPausedX)) {
						if ((touchY >= 225)&&(touchY < 285)) {
							showPaused = false;
							// Set so that a touch in the very next frame is not taken as a card
							// pick.
							lastTouched = true;
						} else
						if ((touchY >= 285)&&(touchY <= 345)) {
							backToMenu = true;
						}
					}
				}
				soundTouched = false;
				touched = false;
				pausedTouched = false;
			}

			float XscaleFactor = 1.0f;
			float YscaleFactor = 1.0f;
			float deltaFactor;
			float maxCardTime = 3.0f;

			switch (gameState) {
				// Falls through into case -2 and then case 0 in the same frame.
				case -1 : // Init ...
					gameState = -2;
					gameStateTime = 0;
					stateValue = 0;
				// While `gameState` is still -2, control also falls into the case 0 body. Its time
				// and rotation effects are discarded when the switch to 0 resets `gameStateTime`.
				case -2 : // ... fade in
					gameStateTime += delta;
					stateValue = Math.min(stateValue + delta, 1.0f);
					if (stateValue > 0.3f) {
						soundManager.play(soundManager.sfx_start_cardgame_01);
						gameState = 0;
						gameStateTime = 0;
						stateValue = 1.0f;
					}
				case 0 : // Show cards ...
					if (gameStateTime < 2.0f) {
						int k = 0;
						for (int j = 0; j < 2; j++)
							for (int i = 0; i < 5; i++) {
								// Staggered flip from back (360) to face (0). Card k starts at
								// `gameStateTime` k*0.075 and finishes 0.6 s later, so slot 9 is
								// face up by 1.275 s.
								float cardFactor = Math.min(Math.max(gameStateTime * 5.0f / maxCardTime - (float) k * 0.125f, 0.0f), 1.0f);
								cardsRotation[k] = 360.0f - 360.0f * cardFactor;
								k++;
							}
						// Zoom effect ...
						YscaleFactor = Math.min(gameStateTime * 2.0f, 1.0f);
						// Quartic ease-out of the zoom. At 0.25 s the linear value 0.5 becomes
						// 0.9375.
						XscaleFactor = Math.min(1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor), 1.0f);
						YscaleFactor = Math.min(1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor), 1.0f);

						gameStateTime += delta;
					} else {
						gameState = 1;
						gameStateTime = 0.0f;
					}
					break;
				case 1 : { // Game running ... 
					int k = 0;
					// This equals 1-exp(-delta/0.25), a frame-rate independent approach with a
					// 0.25 s time constant. At 60 fps it is about 0.064 per frame. The max call
					// avoids division by zero.
					deltaFactor = (float) (1 - Math.exp(-1.0f / (0.25f / Math.max(delta, 0.000000000000000001f))));
					for (int j = 0; j < 2; j++)
						for (int i = 0; i < 5; i++) {
							if (cardsSelected[k])
								cardsRotation[k] += (0 - cardsRotation[k]) * deltaFactor;
							else
								cardsRotation[k] += (360 - cardsRotation[k]) * deltaFactor;
							k++;
						}
					}
					break;
				case 2 : { // Two cards selected ...
					int k = 0;
					int h = 0;
					deltaFactor = (float) (1 - Math.exp(-1.0f / (0.25f / Math.max(delta, 0.000000000000000001f))));
					for (int j = 0; j < 2; j++)
						for (int i = 0; i < 5; i++) {
							// `h` counts slots close to their target. The state advances only when
							// all 10 have settled, and removed slots count too because their
							// rotation stays at its target.
							if (cardsSelected[k]) {
								cardsRotation[k] += (0 - cardsRotation[k]) * deltaFactor;
								if (cardsRotation[k] < 10.0f) h++;
							} else {
								cardsRotation[k] += (360 - cardsRotation[k]) * deltaFactor;
								if (cardsRotation[k] > 350.0f) h++;
							}
							k++;
						}
					if (h == 10) {
						gameState = 3;
						gameStateTime = 0.0f;
						switch (randomGen.nextInt(2)) {
							case 0 : soundManager.play(soundManager.sfx_cards_shuffle_01); break;
							case 1 : soundManager.play(soundManager.sfx_cards_shuffle_02); break;
						}
					}
					}
					break;
				case 3 : { // Hide the unselected cards ...
					int k = 0;
					int h = 0;
					deltaFactor = (float) (1 - Math.exp(-1.0f / (0.25f / Math.max(delta, 0.000000000000000001f))));
					for (int j = 0; j < 2; j++)
						for (int i = 0; i < 5; i++) {
							if (cardsSelected[k]) {
								cardsRotation[k] += (0 - cardsRotation[k]) * deltaFactor;
								if (cardsRotation[k] < 10.0f) {
									cardsRotation[k] = 0;
									h++;
								}
							} else {
								// Unselected cards turn to exactly 180 and so become invisible.
								// The snap is needed because the draw test only hides cards within
								// 0.25 degrees of 180.
								cardsRotation[k] += (180 - cardsRotation[k]) * deltaFactor;
								if (Math.abs(180 - cardsRotation[k]) < 5.0f) {
									cardsRotation[k] = 180;
									h++;
								}
							}
							k++;
						}
					if (h == 10) {
						gameState = 4;
						gameStateTime = 0.0f;
						if (cardsWhich[selectedCards[0]] == cardsWhich[selectedCards[1]]) {
							soundManager.play(soundManager.sfx_good_card_01);
						} else {
							soundManager.play(soundManager.sfx_wrong_card_01);
						}
					}
					}
					break;
				case 4 : { // Scale the selected cards into the middle ...
					deltaFactor = (float) (1 - Math.exp(-1.0f / (0.25f / Math.max(delta, 0.000000000000000001f))));
					// `middleFactor` drives the enlargement. The state needs both the blend above
					// 0.9 and at least 3 s on screen before it resolves.
					middleFactor += (1 - middleFactor) * deltaFactor;
					gameStateTime += delta;
					if ((middleFactor > 0.9f) && (gameStateTime > 3.0f)) {
						if (cardsWhich[selectedCards[0]] == cardsWhich[selectedCards[1]]) {
							int j = 0;
							// Counts cards still in play besides the selected pair. If any remain,
							// the round continues through state 8; otherwise the board is cleared
							// and 3000 more is awarded.
							for (int i = 0; i < 10; i++) {
								if ((i != selectedCards[0]) && (i != selectedCards[1]) && (cardsWhich[i] >= 0)) j++;
							}
							if (j > 0) {
								gameState = 8;
								gameStateTime = 0.0f;
								soundManager.play(soundManager.sfx_quit_cardgame_01);
							} else {
								gameState = 5;
								gameStateTime = 0.0f;
								soundManager.play(soundManager.sfx_quit_cardgame_01);
								state.updatePlayerState(-1, -1, -1, 3000);
							}
						} else {
							gameState = 5;
							gameStateTime = 0.0f;
							soundManager.play(soundManager.sfx_quit_cardgame_01);
						}
					}
					}
					break;
				case 5 : { // Hide all open and scaled cards
					int k = 0;
					int h = 0;
					// A 0.0625 s time constant, four times faster than the picking animations. The
					// shrink back from the middle uses 0.5 s.
					deltaFactor = (float) (1 - Math.exp(-1.0f / (0.0625f / Math.max(delta, 0.000000000000000001f))));
					for (int j = 0; j < 2; j++)
						for (int i = 0; i < 5; i++) {
							cardsRotation[k] += (180 - cardsRotation[k]) * deltaFactor;
							if (Math.abs(180 - cardsRotation[k]) < 5.0f) {
								cardsRotation[k] = 180;
								h++;
							}
							k++;
						}
					middleFactor += (0 - middleFactor) * (float) (1 - Math.exp(-1.0f / (0.5f / Math.max(delta, 0.000000000000000001f))));
					if (h == 10) {
						gameState = 6;
						gameStateTime = 0.0f;
					}
					}
					break;
				case 6 : // Fade out
					// Opacity falls linearly from 0.75 to 0 over 0.75 s. `continueToGame` then
					// triggers the screen change at the end of this frame.
					stateValue = Math.min(Math.max(0.75f - gameStateTime, 0.0f), 1.0f);
					gameStateTime += delta;
					if (gameStateTime > 0.75f) {
						gameState = 7;
						gameStateTime = 0.0f;
						stateValue = 0.0f;
						continueToGame = true;
					}
					break;
				case 8 : { // Hide all open and scaled cards and remove the matched pair
					int k = 0;
					int h = 0;
					deltaFactor = (float) (1 - Math.exp(-1.0f / (0.0625f / Math.max(delta, 0.000000000000000001f))));
					for (int j = 0; j < 2; j++)
						for (int i = 0; i < 5; i++) {
							cardsRotation[k] += (180 - cardsRotation[k]) * deltaFactor;
							if (Math.abs(180 - cardsRotation[k]) < 5.0f) { 
								cardsRotation[k] = 180;
								h++;
							}
							k++;
						}
					middleFactor += (0 - middleFactor) * (float) (1 - Math.exp(-1.0f / (0.5f / Math.max(delta, 0.000000000000000001f))));
					// The pair is removed only after every card is hidden and the enlarged pair
					// has mostly shrunk back. This means the removal never pops a visible card.
					if (h == 10) if (middleFactor < 0.1f) {
						cardsWhich[selectedCards[0]] = -1;
						cardsWhich[selectedCards[1]] = -1;
						numCardsSelected = 0;
						gameState = 9;
						gameStateTime = 0.0f;
						middleFactor = 0.0f;
					}
					}
					break;
				case 9 : // Show cards ...
					if (gameStateTime < 2.0f) {
						int k = 0;
						for (int j = 0; j < 2; j++)
							for (int i = 0; i < 5; i++) {
								float cardFactor = Math.min(Math.max(gameStateTime * 5.0f / maxCardTime - (float) k * 0.125f, 0.0f), 1.0f);
								// Unfolds from hidden (180) to back side up (360), unlike case 0,
								// so the remaining cards are not revealed again.
								cardsRotation[k] = 180.0f + 180.0f * cardFactor;
								k++;
							}
						// Zoom effect ...
						YscaleFactor = Math.min(gameStateTime * 2.0f, 1.0f);
						XscaleFactor = Math.min(1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor), 1.0f);
						YscaleFactor = Math.min(1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor), 1.0f);

						gameStateTime += delta;
					} else {
						gameState = 1;
						gameStateTime = 0.0f;
					}
					break;
			}
			
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

			batch.begin();
			batch.disableBlending();
			
			float scrollX = 0;
			
			// Example: `stateValue` at 0.125 gives scrollX 400. The background is then shifted
			// right by half the screen and the transition image fills the left half.
			if (stateValue < 0.5f) {
				scrollX = (1 - Math.min(stateValue * 4.0f, 1.0f)) * 800.0f;
				batch.enableBlending();
				batch.setColor(1, 1, 1, 1);
				drawAtlasRegion(((MainGame)game).backgroundTransition, -800.0f + scrollX, 0);
				batch.disableBlending();
				batch.draw(background, scrollX, 0);
			} else 
				batch.draw(background, 0, 0);

			batch.enableBlending();
			
			if (gameState >= 0) {
				int k = 0;
				TextureAtlas.AtlasRegion card;
				batch.setColor(1, 1, 1, 1);
				for (int j = 0; j < 2; j++)
					for (int i = 0; i < 5; i++) {
						// Skips removed slots and cards edge-on at 180.
						if (cardsWhich[k] >= 0) if (Math.abs(180 - (cardsRotation[k] % 360)) > 0.25f) {
							card = cards[cardsWhich[k]];
							float w, h, x, y;
							// Wraps the rotation into 0 to 720, so a value of -10 becomes 710.
							// Below 180 or above 540 the face shows; otherwise the back shows.
							float cardRotation = (cardsRotation[k] % 720 + 720) % 720;
							// The width is 55+55*cos(rotation): 110 at 0 or 360, 55 at 90, and 0
							// at 180, which fakes a flip about the vertical axis.
							w = XscaleFactor * (55 + (float) (Math.sin((((cardRotation % 360) + 90) % 360) * Math.PI / 180) * 55));
							h = YscaleFactor * 110;
							x = (74 + 130 * i) + ((110 - w) * 0.5f);
							y = (158 + 130 * j) + ((110 - h) * 0.5f);

							// Targets for the enlarged view: at full width the first pick goes to
							// x=105 and the other to x=425, each 270 wide at y=105. The result is
							// a pair centred on 800x480.
							float x2 = ((selectedCards[0] == k ? 210 : 850) + (270 - 270 * w / 110)) * 0.5f;
							w = ((1 - middleFactor) * w + (270 * w / 110) * middleFactor);
							h = ((1 - middleFactor) * h + 270 * middleFactor);
							x = ((1 - middleFactor) * x + middleFactor * x2);
							y = ((1 - middleFactor) * y + 105 * middleFactor);
							
							drawAtlasRegionEx((cardRotation < 180) || (cardRotation > 540) ? card : cardback, x, y, w, h);
						}
						k++;
					}
				batch.setColor(1, 1, 1, 1);
			}
			
			for (int mi = 0; mi < 12; mi++) {
				float mt = medalTimes[mi];
				if (mt >= -4000.0f) {
					if ((mt >= 0.0)&&(mt <= 5.0)) {
						for (int i = 0; i < 1; i++) {
							TextureAtlas.AtlasRegion m = medals[mi];
							int w = m.getRegionWidth();
							int h = m.getRegionHeight();
							float s, x;
							float t, t2, t3; 
							t = mt;
							batch.setColor(1, 1, 1, 1);
							// Fly-in for the first second. At t=0, t3=1 puts x at -1.5w, just off
							// the left edge. At t=1, t3=-1 centres it at (800-w)/2, and the scale
							// of -1,-1 with a -180 rotation draws it upright.
							if (t < 1) {
								t2 = (1 * t + 0.5f) * (float) Math.PI;
								t3 = (float) Math.sin(t2);
								s = 0.35f * t + 0.65f;
								s *= s;
								s++;
								s = (float) Math.cos(s * Math.PI) * 1;
								x = (800 - w) * 0.5f + w * 1.5f;
								x = (1 - t3) * (x * 0.5f) - w * 1.5f;
								batch.draw(m, scrollX + x, (480 - h) * 0.5f, w * 0.5f, h * 0.5f, w, h, -s, (float) Math.sin(t2) * s, (float) Math.sin(t2) * 180);
							} else if (t > 3) {
								// The medal has already left the screen
							} else if (t > 2) {
								// Time runs backwards through the fly-in curve and x is mirrored,
								// so between t=2 and 3 the medal leaves to the right.
								t = 1 - (t - 2);
								t2 = (1 * t + 0.5f) * (float) Math.PI;
								t3 = (float) Math.sin(t2);
								s = 0.35f * t + 0.65f;
								s *= s;
								s++;
								s = (float) Math.cos(s * Math.PI) * 1;
								x = (800 - w) * 0.5f + w * 1.5f;
								x = (1 - t3) * (x * 0.5f) - w * 1.5f;
								x = 800 - (w + x);
								t2 = (((1 - t) * 1) + 0.5f) * (float) Math.PI;
								batch.draw(m, scrollX + x, (480 - h) * 0.5f, w * 0.5f, h * 0.5f, w, h, -s, -(float) Math.sin(t2) * s, (float) Math.sin(t2) * 180);
								
							} else {
								// Between t=1 and 2 the sine is not positive, so the medal swells
								// to 1.25 and tilts up to 25 degrees at t=1.5.
								s = 1;
								batch.draw(m, scrollX + (800 - w) * 0.5f, (480 - h) * 0.5f, w * 0.5f, h * 0.5f, 
										w, h, 
										s - (float) Math.sin(t * Math.PI) * 0.25f, s - (float) Math.sin(t * Math.PI) * 0.25f, -((float) Math.sin(t * Math.PI) * 25.0f));
							}
						}
					}
					mt += delta;
					// Once 5 s have passed the medal returns to idle, which makes its slot free
					// for the next queued achievement.
					if (mt > 5) mt = -4096;
					medalTimes[mi] = mt;
				}
			}				
			
			batch.setColor(1, 1, 1, 1);

			if (showPausedTime > -1.0f) drawAtlasRegion(dialogPaused, 144 + showPausedX, 0);
			
			batch.end();

			// Starts queued medals whose slot is idle and keeps the rest for later frames. Ids are
			// clamped to 0..11.
			int c = state.whichArchievmentCollected.size();
			if (c > 0) {
				whichArchievmentCollectedNext.clear();
				for (int i = 0; i < c; i++) {
					int j = Math.min(Math.max(state.whichArchievmentCollected.get(i), 0), 11);
					if (medalTimes[j] < -4040.0f) {
						// Staggers the starts within one batch. With two medals queued, the second
						// begins 1.5 s after the first.
						medalTimes[j] = -((float) (i * 3) / (float) c);
					} else
						whichArchievmentCollectedNext.add(j);
				}
				if (whichArchievmentCollectedNext.size() > 0) {
					state.whichArchievmentCollected.assign(whichArchievmentCollectedNext);
					whichArchievmentCollectedNext.clear();
				} else
					state.whichArchievmentCollected.clear();
			}
			state.archievmentCollected = false;
			
			time += delta;

			if (continueToGame) {
				state.bonusGame = false;
				game.setScreen(new GameLoadingScreen(game));
			}

			if (backToMenu) {
				state.bonusGame = false;
				game.setScreen(new StartScreen(game));
			}
		} else {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			batch.enableBlending();
			batch.setColor(1, 1, 1, 1);
			drawAtlasRegion(((MainGame)game).backgroundTransition, 0, 0);
			batch.end();

			firstFrameNr++;
		}
	}

	public void show() {

		// Clears the persisted bonus state when the screen appears.
		synchronized (state.bonusState) {
			state.bonusState.clear();
			state.bonusState.flush();
		}
		state.archievmentCollected = false;

		soundManager.load(SoundManager.ssBONUSGAME);
		
		// Load all textures needed for this screen
		background = state.findAtlasRegion("bonusgamebackground");
		dialogPaused = state.findAtlasRegion("gamescreen_paused");
		cardback = state.findAtlasRegion("memory_karte_back");

		cards[0] = state.findAtlasRegion("memory_karte_a");
		cards[1] = state.findAtlasRegion("memory_karte_b");
		cards[2] = state.findAtlasRegion("memory_karte_c");
		cards[3] = state.findAtlasRegion("memory_karte_d");
		cards[4] = state.findAtlasRegion("memory_karte_e");
		cards[5] = state.findAtlasRegion("memory_karte_f");
		cards[6] = state.findAtlasRegion("memory_karte_g");
		cards[7] = state.findAtlasRegion("memory_karte_h");
		cards[8] = state.findAtlasRegion("memory_karte_i");
		cards[9] = state.findAtlasRegion("memory_karte_j");

		medals[0] = state.findAtlasRegion("med01t");
		medals[1] = state.findAtlasRegion("med02t");
		medals[2] = state.findAtlasRegion("med03t");
		medals[3] = state.findAtlasRegion("med04t");
		medals[4] = state.findAtlasRegion("med05t");
		medals[5] = state.findAtlasRegion("med06t");
		medals[6] = state.findAtlasRegion("med07t");
		medals[7] = state.findAtlasRegion("med08t");
		medals[8] = state.findAtlasRegion("med09t");
		medals[9] = state.findAtlasRegion("med10t");
		medals[10] = state.findAtlasRegion("med11t");
		medals[11] = state.findAtlasRegion("med12t");

		
		// Marks every medal slot idle so the queue in render can start them.
		for (int i = 0; i < 12; i++) medalTimes[i] = -4096.0f;
		
		batch = new SpriteBatch();
		// The y-up 800x480 projection that the draw helpers convert into.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);

		gameState = -1;
		gameStateTime = 0;
		
	}
	
	/**
	 * Stops and disposes the sound manager and disposes the batch created in `show`.
	 */
	public void hide() {
		soundManager.stopAll();
		soundManager.dispose();
		batch.dispose();
	}
	
	/**
	 * When the app is paused, the pause dialog opens, starting its slide-in if it was hidden.
	 */
	public void pause() {
		// Pause the game
		showPaused = true;
		if ((showPaused) && (showPausedTime < 0.0f)) showPausedTime = 0.0f;
	}

}
