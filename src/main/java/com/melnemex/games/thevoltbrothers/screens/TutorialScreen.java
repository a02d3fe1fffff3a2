/*
 * Shows a five-page tutorial over the level's background, then opens GameLoadingScreen, or
 * StartScreen if a back key was used. show() loads the level named by state.levelToLoad and the
 * game sound set before any frame is drawn. Each render call polls keys and touch to turn pages or
 * leave, then runs a four-state fade that slides the scene in from the right and back out. It then
 * draws the background, the page frame and the two regions of the current page. Paging past the
 * last page starts the slide-out, after which the loading screen takes over.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class TutorialScreen extends AbstractScreen {
	
	SpriteBatch batch;
	AtlasRegion background;
	AtlasRegion backgroundstep;
	/**
	 * Five pages, two regions each, indexed by step.
	 */
	AtlasRegion[][] steps = new AtlasRegion[5][2];
	/**
	 * Indexed by state.whichBackground (0 to 5) and side; only row 5 holds different regions for
	 * the two sides.
	 */
	AtlasRegion[][] backgrounds = new AtlasRegion[6][2];
	
	float touchX;
	float touchY;
	
	float time = 0;
	/**
	 * Shared by keyboard and touch, so one press of either kind turns one page.
	 */
	boolean touched = false;
	boolean soundTouched = false;
	boolean backToMenu = false;
	boolean lastBackPressed = false;
	boolean musicIsPlaying = false;
	
	PRNG randomGen = new PRNG();
	
	float soundTime = 0;
	
	int step = 0;
	
	int firstFrameNr = 0;
	
	// state of the fade in/out effect
	int gamestate = 0;
	float stateValue = 0;
	float stateTime = 0;
	
	GameState state = null;
	SoundManager soundManager = null;
	
	public TutorialScreen(final Game game) {
		super(game);
		// game must be a MainGame, or this cast throws ClassCastException.
		this.state = ((MainGame) game).state;
		this.state.tutorial = false;
		this.soundManager = this.state.soundManager;
	}
	
	public void startTapSound() {
		if (!soundTouched) {
			soundTouched = true;
			soundTime = 0;
			soundManager.stop(soundManager.sfx_tap_screen_01);
			soundManager.stop(soundManager.sfx_tap_screen_02);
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
	
	public void drawAtlasRegion(final AtlasRegion region) {
		batch.draw(region, region.offsetX, 480 - (region.offsetY + region.getRegionHeight()));
	}
	
	public void drawAtlasRegion(final AtlasRegion region, final float x, final float y) {
		batch.draw(region, region.offsetX + x, 480 - (region.offsetY + region.getRegionHeight() + y));
	}
	
	@Override
	public void render(final float delta) {
		if (firstFrameNr < 5) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			
			batch.begin();
			batch.enableBlending();
			batch.setColor(1, 1, 1, 1);
			drawAtlasRegion(((MainGame) game).backgroundTransition, 0, 0);
			batch.end();
			
			firstFrameNr++;
		} else {
			boolean continueToGame = false;
			boolean continueToGameEx = false;
			
			if (!musicIsPlaying) {
				if (soundManager.musicNormal != null) {
					if (!soundManager.musicNormal.isPlaying()) {
						soundManager.musicNormal.play();
						soundManager.musicNormal.setVolume(soundManager.volumeMusic);
						musicIsPlaying = true;
					}
				}
			}
			
			final boolean backPressed = Gdx.input.isKeyPressed(Input.Keys.BACK) || Gdx.input.isKeyPressed(Input.Keys.ESCAPE)
					|| Gdx.input.isKeyPressed(Input.Keys.P);
			// A back key going down leaves at once, without the slide-out, and marks the way back
			// to StartScreen.
			if (backPressed != lastBackPressed) {
				lastBackPressed = backPressed;
				if (backPressed) {
					this.backToMenu = true;
					continueToGame = true;
				}
			}
			
			// code used for touch controls
			if (Gdx.input.isKeyPressed(Input.Keys.ENTER) || Gdx.input.isKeyPressed(Input.Keys.SPACE)) {
				// The touched guard makes a held ENTER or SPACE turn only one page.
				if (!touched) {
					step++;
				}
				touched = true;
				startTapSound();
			} else if (Gdx.input.isTouched()) { // poll the input state during touch
				touchX = 800 * ((float) Gdx.input.getX() / Gdx.graphics.getWidth());
				touchY = 480 * ((float) Gdx.input.getY() / Gdx.graphics.getHeight());
				
				// A press on the 70x70 continue button does not turn the page; it is acted on at
				// release instead.
				if (!(touchX >= 570 && touchX <= 640 && touchY >= 345 && touchY <= 415)) {
					if (!touched) {
						step++;
					}
				}
				
				touched = true;
				startTapSound();
			} else {
				if (touched) {
					// continue when released over the continue button
					if (touchX >= 570 && touchX <= 640 && touchY >= 345 && touchY <= 415) {
						continueToGameEx = true;
					}
				}
				// Cleared once nothing is pressed, so the next press counts again.
				soundTouched = false;
				touched = false;
			}
			
			// logic to run the fade in/out effect
			switch (gamestate) {
			case 0: // init
				stateValue = 0;
				stateTime = 0;
				gamestate = 1;
				break;
			case 1: // fade in
				// Fade-in lasts 0.25 seconds; drawing scales stateValue by 4, so that span covers
				// the whole slide.
				stateTime += delta;
				stateValue = stateTime;
				if (stateTime > 0.25f) {
					gamestate = 2;
					stateTime = 0.0f;
					stateValue = 0.25f;
				}
				break;
			case 2: // wait
				stateValue = 1.0f;
				if (continueToGameEx == true) {
					gamestate = 3;
					// Fade-out from the button counts down from 1, so the scene stays still for
					// 0.75 seconds before its last 0.25-second move.
					stateTime = 1.0f;
				}
				break;
			case 3: // fade out
				stateTime -= delta;
				stateValue = stateTime;
				if (stateTime < 0.0f) {
					gamestate = 4;
					stateTime = 0.0f;
					stateValue = 0.0f;
				}
				break;
			case 4: // done
				stateValue = 0.0f;
				continueToGame = true;
				break;
			}
			
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			
			batch.begin();
			batch.disableBlending();
			
			float scrollX = 0;
			float scrollY = 0;
			
			// forceBackgroundSide 1 picks column 0, any other value column 1; whichBackground must
			// lie within 0 to 5.
			final AtlasRegion bg = backgrounds[this.state.whichBackground][this.state.forceBackgroundSide == 1 ? 0 : 1];
			
			if (stateValue < 1.0f) {
				// The scene shifts right by scrollX and the transition image sits 800 to its left;
				// at stateValue 0 the scene is fully off the right edge. Example: stateValue 0.1
				// gives scrollX 480.
				scrollX = (1.0f - Math.min(stateValue * 4.0f, 1.0f)) * 800.0f;
				scrollY = 0;
				batch.enableBlending();
				batch.setColor(1, 1, 1, 1);
				drawAtlasRegion(((MainGame) game).backgroundTransition, -800 + scrollX, scrollY);
				batch.disableBlending();
				batch.draw(bg, scrollX, scrollY);
			} else {
				batch.draw(bg, 0, 0);
			}
			
			batch.enableBlending();
			
			// Must run before steps[step] is read, since there are only five pages. Paging past
			// the last one starts the fade-out at 0.25, so the slide begins at once, unless
			// fade-out is already running. The new state takes effect next frame because the
			// switch has already run.
			if (step > 4) {
				step = 4;
				if (gamestate < 3) {
					// start fading out
					gamestate = 3;
					stateTime = 0.25f;
				}
			}
			
			// The page frame and page regions move with the scene during the slide.
			drawAtlasRegion(backgroundstep, scrollX, scrollY);
			drawAtlasRegion(steps[step][0], scrollX, scrollY);
			drawAtlasRegion(steps[step][1], scrollX, scrollY);
			
			batch.end();
			
			// leave the tutorial
			if (continueToGame || Gdx.input.isKeyPressed(Input.Keys.BACK) || Gdx.input.isKeyPressed(Input.Keys.ESCAPE)) {
				if (backToMenu) {
					this.state.tutorial = false;
					game.setScreen(new StartScreen(game));
				} else {
					this.state.tutorial = false;
					game.setScreen(new GameLoadingScreen(game));
				}
			}
		}
	}
	
	@Override
	public void resume() {
		// Lets render start the normal music again after resume if it stopped.
		musicIsPlaying = false;
	}
	
	@Override
	public void show() {
		// Loads the level to be played next and the game sound set while the tutorial is shown;
		// the 800x480 orthographic camera below makes all coordinates virtual.
		state.loadLevel(state.levelToLoad);
		soundManager.load(SoundManager.ssGAME);

		background = state.findAtlasRegion("tutorialbackground");
		backgroundstep = state.findAtlasRegion("stepbg");
		
		steps[0][0] = state.findAtlasRegion("tspa");
		steps[0][1] = state.findAtlasRegion("tsta");
		
		steps[1][0] = state.findAtlasRegion("tspb");
		steps[1][1] = state.findAtlasRegion("tstb");
		
		steps[2][0] = state.findAtlasRegion("tspc");
		steps[2][1] = state.findAtlasRegion("tstc");
		
		steps[3][0] = state.findAtlasRegion("tspd");
		steps[3][1] = state.findAtlasRegion("tstd");
		
		steps[4][0] = state.findAtlasRegion("tspe");
		steps[4][1] = state.findAtlasRegion("tste");
		
		backgrounds[0][0] = state.findAtlasRegion("bg0s");
		backgrounds[0][1] = state.findAtlasRegion("bg0s");
		
		backgrounds[1][0] = state.findAtlasRegion("bg1s");
		backgrounds[1][1] = state.findAtlasRegion("bg1s");
		
		backgrounds[2][0] = state.findAtlasRegion("bg2s");
		backgrounds[2][1] = state.findAtlasRegion("bg2s");
		
		backgrounds[3][0] = state.findAtlasRegion("bg3s");
		backgrounds[3][1] = state.findAtlasRegion("bg3s");
		
		backgrounds[4][0] = state.findAtlasRegion("bg4s");
		backgrounds[4][1] = state.findAtlasRegion("bg4s");
		
		backgrounds[5][0] = state.findAtlasRegion("bg5sa");
		backgrounds[5][1] = state.findAtlasRegion("bg5sb");
		
		batch = new SpriteBatch();
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
	}
	
	@Override
	public void hide() {
		// Releases sounds and batch; show() must run again before the next render.
		soundManager.stopAll();
		soundManager.dispose();
		batch.dispose();
	}
	
}
