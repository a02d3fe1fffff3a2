/*
 * Shows a grid of two rows of six medal cards for the achievements the player has earned. Tapping
 * a card shows its description; a back key or a tap along the bottom edge flips the cards away and
 * returns to the start screen. The constructor reads the stored per-medal counts to decide which
 * slots show a medal. show loads the sounds, atlas regions and sprite batch that render uses every
 * frame. render polls input, steps a state machine (flip in, idle, flip out, leave) and draws from
 * the shared fields it updates. hide releases what show created.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.IntegerArray;
import com.melnemex.games.thevoltbrothers.Keyboard;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class ArchievementsScreen extends AbstractScreen {

	/**
	 * Entry 0 is the prompt shown while no card is selected. Entry k+1 describes card slot k,
	 * matching the index shift used with cardsTextState.
	 */
	static final String[] archievementsStrings = {
		"TOUCH AN ARCHIEVEMENT",
		"FINISH A LEVEL WITH MORE THAN 10 SECONDS LEFT",
		"FINISH A LEVEL WITH MORE THAN 20 SECONDS LEFT",
		"PLAY A PERFECT LEVEL WITHOUT ANY WRONG BALL",
		"COLLECT MORE THAN 3 CARDS IN AN BONUS GAME",
		"COLLECT MORE THAN 5 CARDS IN AN BONUS GAME",
		"PLAY 3 PERFECT LEVELS IN AN ROW",
		"SMASH 25 BUGS TOTAL IN AN LEVEL",
		"PLAY 3 LEVELS IN AN ROW WITH MORE THAN 20 SECONDS LEFT",
		"COLLECT 50 BONUS PLATES",
		"GAIN TOP TEN PLACEMENT IN THE ONLINE HIGHSCORE",
		"PLAY 25 LEVELS IN AN ROW",
		"LOOSE AN GAME WITHOUT ANY CORRECT SINGLE BALL",
		""
	};
	
	MainGame mainGame;
	GameState state;
	TextureAtlas.AtlasRegion background, backall, cardback;
	TextureAtlas.AtlasRegion medals[] = new TextureAtlas.AtlasRegion[12];
	Keyboard keyboard;
	/**
	 * Per-slot medal index into medals, or -1 when the slot stays empty.
	 */
	int cardsWhich[] = new int[12];
	int cardsInGame[] = new int[12];
	/**
	 * Card turn angle in degrees; 0 shows the face at full width, and the intro spins each card
	 * down from 360.
	 */
	float cardsRotation[] = new float[12];
	/**
	 * Text fade level from 0 to 1: index 0 belongs to the prompt and index k+1 to card k.
	 */
	float cardsTextState[] = new float[13];
	boolean cardsActive[] = new boolean[12];
	SpriteBatch batch;
	float time = 0.0f;
	int numCardsSelected = 0;
	int currentArchievement = -1;
	float touchX, touchY;
	boolean touched = false;
	boolean soundTouched = false;
	boolean pausedTouched = false;
	boolean lastTouched = false;
	boolean lastBackPressed = false;
	boolean backToMenuEx = false;
	boolean musicIsPlaying = false;
	PRNG randomGen = new PRNG();
	SoundManager soundManager;
	float soundTime = 0.0f;
	int step = 0;
	int gameState = -1;
	float gameStateTime = 0.0f;
	float photoX = 800.0f;
	int firstFrameNr = 0;
	float middleFactor = 0.0f;
	
	public ArchievementsScreen(Game game) {
		super(game);
		mainGame = (MainGame)game;
		state = ((MainGame)game).state;
		keyboard = new Keyboard(state);
		state.bonusGame = false;
		soundManager = state.soundManager;
		IntegerArray archievements = new IntegerArray(16);
		int k = state.archievements.getInteger("count");
		int i, j;
		for (i = 0; i < k; i++) {
			j = state.archievements.getInteger("archievement" + String.valueOf(i), -1);
			if (j >= 0) {			
				archievements.addUnique(j);
			}
		}
		for (i = 0; i < 12; i++) {
			cardsActive[i] = false;
		}
		for (i = 0; i < 12; i++) {
			if (i < archievements.size()) {
				j = archievements.get(i);
				if (j < 0) j = -j;
				while (j >= 12) { 
					j -= 12;
				}
				cardsActive[j] = true;
			}			
		}
		// Each slot is active only when its stored "archievementcount" is positive. An active slot
		// k shows medal k; any other slot gets -1 and is skipped when drawing.
		for (i = 0; i < 12; i++) {
			cardsActive[i] = (state.archievements.getInteger("archievementcount" + String.valueOf(i), -1) > 0);
			cardsWhich[i] = (cardsActive[i]) ? i : -1;
			cardsRotation[i] = 0.0f;
			cardsTextState[i + 1] = 0.0f;
		}
		// The prompt starts fully visible because no card is selected.
		cardsTextState[0] = 1.0f;
		currentArchievement = -1;
		middleFactor = 0.0f;
	}
	
	/**
	 * The soundTouched guard plays one sample per press, since render calls this on every frame of
	 * a held touch and clears the flag on release. Both samples are stopped first so they never
	 * overlap.
	 */
	public void startTapSound() {
		if (!soundTouched) {
			soundTouched = true;
			soundTime = 0.0f;
			soundManager.stop (soundManager.sfx_tap_screen_01);
			soundManager.stop (soundManager.sfx_tap_screen_02);
			switch (randomGen.nextInt(2)) {
			case 0:
				soundManager.play(soundManager.sfx_tap_screen_01);
				break;
			case 1:
				soundManager.play(soundManager.sfx_tap_screen_02);
				break;
			}
		}
	}
	
	/**
	 * Uses the same once-per-press guard as startTapSound, picking one of three card-turn samples
	 * at random.
	 */
	public void startTurnSound() {
		if (!soundTouched) {
			soundTouched = true;
			soundManager.stop (soundManager.sfx_cards_turn_01);
			soundManager.stop (soundManager.sfx_cards_turn_02);
			soundManager.stop (soundManager.sfx_cards_turn_03);
			switch (randomGen.nextInt(3)) {
			case 0:
				soundManager.play(soundManager.sfx_cards_turn_01);
				break;
			case 1:
				soundManager.play(soundManager.sfx_cards_turn_02);
				break;
			case 2:
				soundManager.play(soundManager.sfx_cards_turn_03);
				break;
			}
		}
	}
	
	/**
	 * Converts a top-left, y-down layout into the batch's y-up 800x480 space. For example, a
	 * 100-pixel-high region with offsetY 0 lands at y 380, so its top edge touches 480.
	 */
	public void drawAtlasRegion (TextureAtlas.AtlasRegion region) {
		batch.draw(region, region.offsetX, 480 - (region.offsetY + region.getRegionHeight()));
	}
	
	public void drawAtlasRegion (TextureAtlas.AtlasRegion region, float x, float y) {
		batch.draw(region, region.offsetX + x, 480 - (region.offsetY + region.getRegionHeight() + y));
	}

	/**
	 * Stretches the region to w by h and ignores its packing offsets; y is still measured down
	 * from the top.
	 */
	public void drawAtlasRegionEx (TextureAtlas.AtlasRegion region, float x, float y, float w, float h) {
		batch.draw(region, x, 480 - (y + h), w, h);
	}
	
	public void render(float delta) {
		// Only the transition background is drawn during the first frames
		if (firstFrameNr < 5) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			batch.enableBlending();
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			drawAtlasRegion (((MainGame)game).backgroundTransition, 0, 0);
			batch.end();
			firstFrameNr++;
			return;
		}
		
		boolean continueToGame = false;
		boolean backToMenu = false;
		int i, j, k;
		
		// The flag is cleared in resume, so music is restarted after the app returns from the
		// background.
		if (!musicIsPlaying && soundManager.musicBonusGame != null) {
			if (!soundManager.musicBonusGame.isPlaying()) {
				soundManager.musicBonusGame.play();
				soundManager.musicBonusGame.setVolume(soundManager.volumeMusic);
				musicIsPlaying = true;
			}
		}

		boolean backPressed = false;
		
		if (Gdx.input.isKeyPressed(Keys.BACK) || Gdx.input.isKeyPressed(Keys.ESCAPE) || Gdx.input.isKeyPressed(Keys.P)) 
			backPressed = true;
		
		// Acts only on the change from released to pressed, so holding the key requests the exit
		// once.
		if (backPressed != lastBackPressed) {
			lastBackPressed = backPressed;
			if (backPressed) backToMenuEx = true;			
		}
		
		boolean touchCard = false;
		
		// Enter or Space counts as a tap but keeps the last touch coordinates, so on release it
		// acts on wherever the screen was last touched.
		if (Gdx.input.isKeyPressed(Keys.ENTER) || Gdx.input.isKeyPressed(Keys.SPACE)) {
			touched = true;
			startTapSound();
		} else if (Gdx.input.isTouched()) {
			// Maps physical pixels into the 800x480 virtual screen used for hit tests.
			touchX = 800.0f * ((float)Gdx.input.getX() / (float)Gdx.graphics.getWidth());
			touchY = 480.0f * ((float)Gdx.input.getY() / (float)Gdx.graphics.getHeight());
			touched = true;
			lastTouched = true;
			startTapSound();
		} else {
			// The action happens on release. A release in the card band sets touchCard, and the
			// drawing loop below then hit-tests the cells. A release at or below y 432 exits, and
			// any other release clears the selection.
			if (touched || lastTouched) {
				if (touchY >= 86 && touchY <= 370) {
					currentArchievement = -1;
					touchCard = true;
				} else if (touchY >= 432) {
					backToMenuEx = true;
				} else {
					currentArchievement = -1;
				}
			}
			lastTouched = false;
			soundTouched = false;
			touched = false;
        }
		
		float XscaleFactor = 1.0f;
		float YscaleFactor = 1.0f;
		float jx = 0.0f;
		
		switch (gameState) {
		case -1:
			// No break here: the start sound plays once and then falls straight into the intro.
			soundManager.play(soundManager.sfx_start_cardgame_01);
			gameState = 0;
			gameStateTime = 0.0f;
		case 0:
			{
				float maxCardTime = 3.0f;
				if (gameStateTime < 2.0f) {
					k = 0;
					for (j = 0; j < 2; j++) {
						for (i = 0; i < 6; i++) {
							// Each card lags the previous one by 0.06125, so its turn ends when
							// gameStateTime reaches 0.6 × (1 + k × 0.06125): about 0.6 s for card
							// 0 and about 1.004 s for card 11.
							float cardFactor = Math.min(Math.max((gameStateTime * 5.0f / maxCardTime) - (float)k * 0.06125f, 0.0f), 1.0f);
							cardsRotation[k] = (360.0f - 360.0f * cardFactor);
							k++;
						}
					}
					photoX = (1.0f - Math.min(gameStateTime * 1.0f, 1.0f)); 
					photoX = 320 * (photoX * photoX * photoX * photoX);
					middleFactor = (1.0f - Math.min(gameStateTime * 2.0f, 1.0f)); 
					YscaleFactor = Math.min(gameStateTime * 2.0f, 1.0f); 
					// Quartic ease-out 1−(1−u)⁴: at u = 0.5 the scale is already 0.9375.
					XscaleFactor = Math.min((1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor)), 1.0f);
					YscaleFactor = Math.min((1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor)), 1.0f);
					gameStateTime += delta;
					// jx feeds scrollX below: at jx 0.125, scrollX is (1 − 0.5) × 800 = 400, and
					// the screen is fully in place from 0.25 s on.
					jx = Math.min(gameStateTime, 1.0f);
				} else {
					gameState = 1;
					gameStateTime = 0.0f;
					photoX = 0;
					middleFactor = 0;
					jx = 1.0f;
				}
			}
			break;
		case 1:
			{
				jx = 1.0f;
				k = 0;
				// This equals 1 − exp(−delta / 0.25), an exponential approach to 0 with a 0.25 s
				// time constant that does not depend on frame rate. At 60 fps about 6.45 % of the
				// remaining angle is removed each frame. The max keeps a zero delta from dividing
				// by zero.
				float deltaFactor = (float)(1.0 - Math.exp (-1.0f / (0.25f / Math.max (delta, 1e-18f))));
				for (j = 0; j < 2; j++) {
					for (i = 0; i < 6; i++) {
						cardsRotation[k] += (0.0f - cardsRotation[k]) * deltaFactor;
						k++;
					}
				}
				if (backToMenuEx) {
					soundManager.play(soundManager.sfx_quit_cardgame_01);
					gameState = 2;
					gameStateTime = 0.0f;
				}
			}
			break;
		case 2:
			{
				float maxCardTime = 3.0f;
				if (gameStateTime < 2.0f) {
					k = 0;
					for (j = 0; j < 2; j++) {
						for (i = 0; i < 6; i++) {
							float cardFactor = Math.min(Math.max((gameStateTime * 5.0f / maxCardTime) - (float)k * 0.06125f, 0.0f), 1.0f);
							cardsRotation[k] = (360.0f * cardFactor);
							k++;
						}
					}
					photoX = (1.0f - Math.min(gameStateTime * 1.0f, 1.0f)); 
					photoX = 320 * (1.0f - photoX * photoX * photoX * photoX);
					// The outro mirrors the intro: cards spin up to 360, then shrink toward the
					// centre and fade as middleFactor rises to 1.
					middleFactor = Math.min(gameStateTime * 2.0f, 1.0f); 
					YscaleFactor = 1.0f - Math.min(gameStateTime * 2.0f, 1.0f); 
					XscaleFactor = Math.min((1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor)), 1.0f);
					YscaleFactor = Math.min((1.0f - (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor) * (1.0f - YscaleFactor)), 1.0f);
					gameStateTime += delta;
					// jx stays at 1 until 1 s and then falls. Because scrollX uses 4 × jx, the
					// slide-out only shows between 1.75 s and 2 s.
					jx = Math.max(Math.min(2.0f - gameStateTime, 1.0f), 0.0f);
				} else {
					gameState = 3;
					gameStateTime = 0.0f;
					photoX = 800.0f;
					middleFactor = 1.0f;
					jx = 0;
				}
			}
			break;
		case 3:
			gameState = 4;
			gameStateTime = 0.0f;
			jx = 0.0f;
			// Set for exactly one frame; case 4 then idles until the screen switch below takes
			// effect.
			backToMenu = true;
			break;
		case 4:
			jx = 0.0f;
			break;
		};
		
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		
		batch.disableBlending();
		float scrollX = 0.0f;
		if (jx >= 0.0f) {
			// The transition image is drawn one screen-width to the left of the background, so the
			// two slide together.
			scrollX = (1.0f - Math.min(4*jx, 1.0f)) * 800.0f; 
			batch.enableBlending();
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			drawAtlasRegion (((MainGame)game).backgroundTransition, -800.0f + scrollX, 0);
			batch.disableBlending();
			batch.draw(background, scrollX, 0);
		} else {
			batch.draw(background, 0, 0);
		}
		
		batch.enableBlending();
		k = 0;
		batch.setColor(1.0f, 1.0f, 1.0f, (1.0f - middleFactor) * (1.0f - middleFactor));
		batch.draw(backall, 12 + scrollX, 120);
		batch.setColor(1.0f, 1.0f, 1.0f, (1.0f - middleFactor) * (1.0f - middleFactor));
		for (j = 0; j < 2; j++) {
			for (i = 0; i < 6; i++) {
				if (cardsWhich[k] >= 0) {
					// Skips a card seen exactly edge-on (within 0.25° of 180), where its width
					// would be about 0.
					if (Math.abs(180.0f - (cardsRotation[k] % 360.0f)) > 0.25f) {
						TextureAtlas.AtlasRegion card = medals[cardsWhich[k]];
						// Brings any angle, including a negative one, into [0, 720).
						float cardRotation = (cardsRotation[k] % 720.0f + 720.0f) % 720.0f;
						float fw = 124.0f, fh = 124.0f, w, h, x, y, x2;
						// This works out to 62 + 62·cos(angle), which simulates a flip by
						// narrowing the card: width 124 at 0°, 62 at 90° and 0 at 180°.
						w = 0.5f * fw + (float)Math.sin((((cardRotation % 360.0f) + 90.0f) % 360.0f) * Math.PI / 180.0) * (0.5f * fw);
						h = fh;
						w *= XscaleFactor;
						h *= YscaleFactor;
						x = (i * 130 + 14) + (fw - w) * 0.5f;
						y = (j * 130 + 104) + (fh - h) * 0.5f;
						// Because 530 + 270 = 800, this centres the enlarged card horizontally.
						// Its width is scaled by 270/110, its height is 270 and its top is at y
						// 105.
						x2 = (530.0f + (270.0f - (w * 270.0f / 110.0f))) * 0.5f;
						w = (1.0f - middleFactor) * w + (w * 270.0f / 110.0f) * middleFactor;
						h = (1.0f - middleFactor) * h + 270.0f * middleFactor;
						x = (1.0f - middleFactor) * x + x2 * middleFactor;
						y = (1.0f - middleFactor) * y + 105.0f * middleFactor;
						// Only the first and last half turns of the 720° cycle show the face.
						if (cardRotation < 180.0f || cardRotation > 540.0f) {
							drawAtlasRegionEx(card, x, y, w, h);
						}
					}
				}
				// The hit test uses the full 130-pixel cell whether or not the slot holds a medal,
				// so tapping an empty slot selects it too.
				if (touchCard) {
					float x = i * 130 + 14;
					float y = j * 130 + 104;
					if (touchX >= x && touchX < (x + 130) && touchY >= y && touchY < (y + 130)) {
						currentArchievement = k;
					}
				}
				k++;
			}
		}
		
		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				
		for (i = -1; i < 12; i++) {
			j = i + 1;
			// The selected entry fades in over 0.5 s; every other entry fades out over 0.25 s.
			cardsTextState[j] = (i == currentArchievement) ? Math.min(cardsTextState[j] + 2.0f * delta, 1.0f) : Math.max(cardsTextState[j] - 4.0f * delta, 0.0f);
			if (cardsTextState[j] > 0.0f) {
				String s = archievementsStrings[j];
				float mw = keyboard.getFontTextWidth(s); 
				float mx = (800 - mw) * 0.5f;
				// As the fade level falls from 1 to 0, the text sways horizontally through one
				// sine cycle of ±8 pixels.
				float x = mx + (float)Math.sin((1.0f - cardsTextState[j]) * 1.0f * 2.0f * Math.PI) * 8;
				float y = (float)Math.cos((1.0f - cardsTextState[j]) * 4.0f * 2.0f * Math.PI) * 0.125f;
				// Alpha is the fade level squared, and it also fades out as the cards collapse
				// toward the middle.
				keyboard.drawFontText(batch, scrollX + x, 388.0f + y, s, cardsTextState[j] * cardsTextState[j] * (1.0f - middleFactor), 1.0f, -1);
			}
		}
		
		batch.end();

		time += delta;

		if (continueToGame) {
			state.bonusGame = false;
			game.setScreen(new GameLoadingScreen(game));
		}
		if (backToMenu) {
			state.bonusGame = false;
			game.setScreen(new StartScreen(game));
		}
	}
	
	@Override
	public void resume() {
		// Clearing the flag lets render start the bonus music again after a pause.
		musicIsPlaying = false;
	}

	@Override
	public void show() {
		// render depends on everything set up here, above all the batch and the medal regions.
		soundManager.load(SoundManager.ssBONUSGAME);
		background = state.findAtlasRegion("volt_arch_bg");  
		backall = state.findAtlasRegion("volt_arch_image_covers");
		cardback = state.findAtlasRegion("volt_arch_image_covers");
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
		keyboard.init();
		keyboard.done = true;
		keyboard.limit = 24;
		batch = new SpriteBatch();
		// Fixes a virtual 800x480 coordinate space whatever the real screen size.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		// Resetting the state machine replays the intro each time the screen is shown.
		gameState = -1;
		gameStateTime = 0.0f;
	}

	@Override
	public void hide() {
		// Releases the sounds loaded in show along with the batch and the keyboard, so show must
		// run again before this screen renders.
		soundManager.stopAll();
		soundManager.dispose();
		batch.dispose();
		keyboard.dispose();
	}

}
