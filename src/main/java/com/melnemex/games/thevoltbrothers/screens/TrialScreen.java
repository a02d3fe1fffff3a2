/*
 * Shows an 800x480 screen with a rotating slide show of four images, a top-left area that calls
 * state.triggerUnlock() and a quit dialog that slides in from the left and out to the right. Each
 * render call polls keys and touch, then advances three small state machines: a fade that slides
 * the scene in from below and back out, the slide carousel, and the quit dialog position. Then it
 * draws. Once state.fullVersion is true, or BACK, ESCAPE or P goes down, the scene slides out and
 * StartScreen replaces this screen. show() must run before render(), since it creates the batch
 * and looks up every region.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.melnemex.games.thevoltbrothers.Constants;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class TrialScreen extends AbstractScreen {
	SpriteBatch batch;
	
	AtlasRegion dialogquit;
	AtlasRegion background0;
	AtlasRegion background1;
	AtlasRegion[] slides = new AtlasRegion[5];
	
	/**
	 * Last touch point in the virtual 800x480 space with y growing downward, kept after release so
	 * the release frame can hit-test it.
	 */
	float touchX;
	float touchY;
	
	float time = 0;
	boolean touched = false;
	/**
	 * Set by startTapSound so one press plays only one tap sound; cleared when no touch is seen.
	 */
	boolean soundTouched = false;
	boolean backToMenu = false;
	/**
	 * Key state of the previous frame, so a held back key counts once, on the frame it goes down.
	 */
	boolean lastBackPressed = false;
	boolean musicIsPlaying = false;
	
	PRNG randomGen = new PRNG();
	
	float soundTime = 0;
	
	int step = 0;
	
	int firstFrameNr = 0;
	
	// state of the fade in/out effect
	int gamestate = 0;
	
	/**
	 * Carousel state: 0 init, 1 hold the current slide for 2 seconds, 2 move to the next one over
	 * 2 seconds while scrollPos runs from 0 to 1.
	 */
	int scrollState = 0;
	int scrollPreviousSlide = 0;
	int scrollSlide = 0;
	float stateValue = 0;
	float stateTime = 0;
	float scrollTime = 0;
	float scrollPos = 0;
	boolean showQuit = false;
	/**
	 * Dialog timeline: -1 hidden, 0 to 1 sliding in, exactly 1 fully shown, above 1 up to 2
	 * sliding out.
	 */
	float showQuitTime = -1;
	
	/**
	 * True when a press was seen while the dialog was open, so its release is tested only against
	 * the dialog buttons.
	 */
	boolean dialogTouched = false;
	
	GameState state = null;
	SoundManager soundManager = null;
	
	public TrialScreen(final Game game) {
		super(game);
		// game must be a MainGame, or this cast throws ClassCastException.
		this.state = ((MainGame) game).state;
		this.state.tutorial = false;
		this.soundManager = this.state.soundManager;
	}
	
	public void startTapSound() {
		// Stops both tap sounds and plays one picked at random; soundTouched stays set until
		// render sees the touch end.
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
		// Atlas offsets are measured from the top of an 800x480 screen; this turns them into the
		// batch's y-up coordinates. Example: offsetY 10 and height 100 put the bottom edge at 480
		// - 110 = 370.
		batch.draw(region, region.offsetX, 480 - (region.offsetY + region.getRegionHeight()));
	}
	
	public void drawAtlasRegion(final AtlasRegion region, final float x, final float y) {
		// Same conversion plus a shift: x moves right, y moves down in screen terms, so a negative
		// y lifts the region.
		batch.draw(region, region.offsetX + x, 480 - (region.offsetY + region.getRegionHeight() + y));
	}
	
	@Override
	public void render(final float delta) {
		// For the first five frames only the shared transition image is drawn; no input, music or
		// state is handled until then.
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
			
			// Starts the bonus music once; resume() clears musicIsPlaying so it is started again
			// if it stopped.
			if (!musicIsPlaying) {
				if (soundManager.musicBonusGame != null) {
					if (!soundManager.musicBonusGame.isPlaying()) {
						soundManager.musicBonusGame.play();
						soundManager.musicBonusGame.setVolume(soundManager.volumeMusic);
						musicIsPlaying = true;
					}
				}
			}
			
			final boolean backPressed = Gdx.input.isKeyPressed(Input.Keys.BACK) || Gdx.input.isKeyPressed(Input.Keys.ESCAPE)
					|| Gdx.input.isKeyPressed(Input.Keys.P);
			if (backPressed != lastBackPressed) {
				lastBackPressed = backPressed;
				if (backPressed) {
					backToMenu = true;
					continueToGameEx = true;
				}
			}
			
			// animate the show quit menu
			if (showQuit) {
				// Opening moves the time toward 1 at 2.5 per second from either side, so a dialog
				// that was sliding out turns back. Each half takes 0.4 seconds.
				if (showQuitTime < 1.0f) {
					showQuitTime += delta * 2.5;
					if (showQuitTime > 1.0f) {
						showQuitTime = 1.0f;
					}
				} else if (showQuitTime > 1.0f) {
					showQuitTime -= delta * 2.5;
					if (showQuitTime < 1.0f) {
						showQuitTime = 1.0f;
					}
				} else {
					showQuitTime = 1.0f;
				}
			} else {
				// After closing, the time runs on from 1 to 2 for the slide-out; any other value,
				// including 0, goes straight to -1.
				if (showQuitTime > 0 && showQuitTime < 2.0f) {
					showQuitTime += delta * 2.5;
					if (showQuitTime > 2.0f) {
						showQuitTime = -1.0f;
					}
				} else {
					showQuitTime = -1.0f;
				}
			}
			
			float value = showQuitTime;
			// Below 1 the offset factor is (1-t)^2, so t 0.5 gives x -200. From 1 on it is
			// -(t-1)^2, so t 1.5 gives x +200 and t 2 gives x 800, fully off the right edge.
			if (value < 1.0f) {
				value = 1.0f - value;
				value = value * value;
			} else {
				value -= 1.0f;
				value = 1.0f - (value * value + 1.0f);
			}
			final float showQuitX = -value * 800.0f;
			
			// code used for touch controls
			if (Gdx.input.isTouched()) { // poll the input state during touch
				// Window pixels are scaled to the virtual 800x480 space; y stays top-down, so the
				// hit areas below count rows from the top.
				touchX = (float) 800 * ((float) Gdx.input.getX() / (float) Gdx.graphics.getWidth());
				touchY = (float) 480 * ((float) Gdx.input.getY() / (float) Gdx.graphics.getHeight());
				
				if (showQuit) {
					dialogTouched = true;
				}
				
				touched = true;
				startTapSound();
			} else {
				// On release the point from the last held frame is tested. The 120-wide dialog
				// buttons move with showQuitX, so they only line up while the dialog is in place.
				if (dialogTouched && showQuit) {
					if (touchY >= 250 && touchY <= 300) {
						if (touchX >= showQuitX + 150 && touchX <= showQuitX + 270) {
							Gdx.app.exit();
						} else if (touchX >= showQuitX + 290 && touchX <= showQuitX + 410) {
							showQuit = false;
						}
					}
				} else if (touched) {
					// Top-left 220x81 area calls triggerUnlock and top-right 150x81 area toggles
					// the dialog; the point is then moved to -10,-10, outside every area.
					if (touchX >= 0 && touchX <= 220 && touchY >= 0 && touchY <= 81) {
						state.triggerUnlock();
						touchX = -10;
						touchY = -10;
					} else if (touchX >= 650 && touchX <= 800 && touchY >= 0 && touchY <= 81) {
						showQuit = !showQuit;
						if (showQuit) {
							// A hidden dialog starts its slide-in from 0; one still sliding out
							// keeps its time and reverses.
							if (showQuitTime < 0) {
								showQuitTime = 0;
							}
						}
						touchX = -10;
						touchY = -10;
					}
				}
				// Cleared on any frame without a touch, so the next press plays a sound and is
				// handled as new.
				soundTouched = false;
				touched = false;
				dialogTouched = false;
			}
			
			// Checked every frame, so once fullVersion is set the slide-out starts as soon as the
			// fade-in has finished.
			if (state.fullVersion) {
				this.backToMenu = true;
				continueToGameEx = true;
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
					// Counting down from 1 while drawing clamps stateValue*4 at 1 holds the scene
					// still for 0.75 seconds before the last 0.25-second move. Example: stateTime
					// 0.125 gives scrollY 240.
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
				// Triggers the switch to StartScreen at the end of this frame.
				continueToGame = true;
				break;
			}
			
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			
			batch.begin();
			batch.disableBlending();
			
			float scrollX = 0;
			float scrollY = 0;
			// While fading, the scene is lifted by scrollY and the transition image is drawn
			// directly beneath it; at stateValue 0 scrollY is 480 and the scene sits wholly above
			// the screen. Backgrounds are drawn unblended as opaque layers.
			if (stateValue < 1.0f) {
				scrollX = 0;
				scrollY = (1.0f - Math.min(stateValue * 4.0f, 1.0f)) * 480.0f;
				batch.enableBlending();
				batch.setColor(1, 1, 1, 1);
				drawAtlasRegion(((MainGame) game).backgroundTransition, scrollX, 480 - scrollY);
				batch.disableBlending();
				batch.draw(background0, scrollX, 480 - background0.getRegionHeight() + scrollY);
				batch.draw(background1, scrollX, scrollY);
			} else {
				batch.draw(background0, 0, 480 - background0.getRegionHeight());
				batch.draw(background1, 0, 0);
			}
			
			batch.enableBlending();
			
			if (step > 3) {
				step = 0;
			}
			
			switch (scrollState) {
			case 0: // init
				scrollState = 1;
				scrollTime = 0.0f;
				scrollPos = 1;
				break;
			case 1: // wait
				scrollTime += delta;
				if (scrollTime > 2) {
					scrollState = 2;
					scrollTime = 0;
					scrollPos = 0;
					scrollPreviousSlide = scrollSlide;
					// & 3 cycles the index 0, 1, 2, 3, 0, so only the first four slots of slides
					// are used.
					scrollSlide = (scrollSlide + 1) & 3;
				}
				break;
			case 2: // scroll one slide
				scrollTime += delta;
				scrollPos = scrollTime * 0.5f;
				if (scrollTime > 2) {
					scrollState = 1;
					scrollTime = 0.0f;
					scrollPos = 1;
				}
				break;
			}
			
			final int slideCount = 4;
			// While moving, four layers of the same two slides are drawn; otherwise one layer with
			// pos 1 puts the current slide at x 0, fully opaque.
			for (int i = 0; i < (scrollState == 2 ? slideCount : 1); i++) {
				value = Math.min(Math.max(scrollPos, 0.0f), 1.0f);
				float pos = value;
				float alpha = 1.0f;
				if (scrollState == 2) {
					// ease in/out, steeper for each further layer
					if (value < 0.5f) {
						// Exponent i+1: layer 0 moves linearly, layer 3 with power 4. Example:
						// value 0.25 gives pos 0.25 (x -200) for layer 0 but 0.03125 (x -25) for
						// layer 3; value 0.75 gives 0.75 and 0.96875.
						pos = (float) Math.pow(value * 2.0f, (float) i * 1.0f + 1.0f) * 0.5f;
					} else {
						pos = (float) Math.pow(1.0f - (value - 0.5f) * 2.0f, (float) i * 1.0f + 1.0f);
						pos = (1 - pos) * 0.5f + 0.5f;
					}
					// Layers 0 to 2 are scaled by sin(pi*value) and by i/4, squared on the
					// desktop. Layer 0 is therefore invisible and only layer 3 stays
					// opaque. Example: i=2, value 0.25 gives pos 0.0625 and alpha about 0.35, or
					// 0.18 on the desktop.
					if (i < 3) {
						alpha *= (float) Math.sin(value * Math.PI);
						float c = (float) i / (float) slideCount;
						if (state.target == Constants.targetDESKTOP) {
							c *= c;
						}
						alpha *= c;
					}
				}
				final float x = -(800.0f * pos);
				if (scrollState == 2) {
					// The outgoing slide fades as (1-value)^2 at x while the incoming one sits 800
					// to its right and fades in as value^2; layer 3 is drawn last, on top.
					batch.setColor(1, 1, 1, (1.0f - value) * (1.0f - value) * alpha);
					drawAtlasRegion(slides[scrollPreviousSlide], scrollX + x, -scrollY);
				}
				
				batch.setColor(1, 1, 1, value * value * alpha);
				drawAtlasRegion(slides[scrollSlide], scrollX + x + 800, -scrollY);
				batch.setColor(1, 1, 1, 1);
			}
			
			if (showQuitTime > 0) {
				// Drawn after the slides so it covers them.
				batch.draw(dialogquit, dialogquit.offsetX + showQuitX, dialogquit.offsetY);
			}
			
			batch.end();
			
			// back to start screen
			if (continueToGame) {
				// Both outcomes clear the tutorial flag and open StartScreen.
				if (backToMenu) {
					this.state.tutorial = false;
					game.setScreen(new StartScreen(game));
					return;
				} else {
					this.state.tutorial = false;
					game.setScreen(new StartScreen(game));
				}
			}
		}
	}
	
	@Override
	public void resume() {
		musicIsPlaying = false;
	}
	
	@Override
	public void show() {
		// Loads the bonus-game sound set and every region; the 800x480 orthographic camera makes
		// all coordinates in this screen virtual.
		soundManager.load(SoundManager.ssBONUSGAME);
		background0 = state.findAtlasRegion("trialscreenbackgroundoben");
		background1 = state.findAtlasRegion("trialscreenbackgroundunten");
		dialogquit = state.findAtlasRegion("quit");
		
		slides[0] = state.findAtlasRegion("slidea");
		slides[1] = state.findAtlasRegion("slideb");
		slides[2] = state.findAtlasRegion("slidec");
		slides[3] = state.findAtlasRegion("slided");
		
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
