/*
 * Options screen with music and sound volume sliders, a player-name field typed on an on-screen
 * keyboard, and the online rank and score. show() loads the saved name, score, volumes, atlas
 * regions and batch. render() draws only the transition image for five frames, then each frame
 * reads input, advances a fade-in, menu, fade-out state machine and draws everything with a slide
 * offset. hide() saves preferences, sends a nickname update if the name changed and frees the
 * sounds, batch and keyboard. Touches are mapped into the 800x480 top-down space used by the hit
 * rectangles.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.Keyboard;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class OptionScreen extends AbstractScreen {
	public OptionScreen(Game game) {
		super(game);
		mainGame = (MainGame)game;
		state = ((MainGame)game).state;
		keyboard = new Keyboard(state);
		
		soundManager = state.soundManager;
		musicVolume = soundManager.volumeMusic;
		soundVolume = soundManager.volumeSound;
	}
		
	MainGame mainGame;
	GameState state;
	
	float time = 0.0f;	
	int firstFrameNr = 0;
	/**
	 * Phase: 0 init, 1 fade in, 2 menu, 3 fade out, 4 return to the start screen.
	 */
	int gamestate = 0;
	/**
	 * touched marks a press that may end on a button; soundTouched limits startTapSound to once
	 * until input code clears it.
	 */
	boolean touched = false, soundTouched = false;
	/**
	 * Set by Back, Escape or the back button, but read only in phase 2, where it starts the fade
	 * out.
	 */
	boolean bacKToMenuEx = false;
	/**
	 * Grace time in seconds after the keyboard opens; keys are ignored while it is positive, and
	 * it counts down only once every finger is up, so the tap that opened the keyboard cannot
	 * type.
	 */
	float keyOpenTouched = 0.0f;
	boolean musicIsPlaying = false;
	PRNG randomGen = new PRNG();
	float musicVolume = 1.0f;
	float soundVolume = 1.0f;
	
	float soundTime = 0.0f;	
	
	SpriteBatch batch;
	TextureAtlas.AtlasRegion background, bar;
	Keyboard keyboard;
	
	float touchX, touchY;
	
	SoundManager soundManager;
	
	
	float stateValue = 0.0f;
	float stateTime = 0.0f;
	
	/**
	 * Keyboard visibility 0..1, moved by 4 per second, so a full fade takes 0.25 s.
	 */
	float keyboardAlpha = 0.0f;
	
	
	int rank = 0;
	long score = 0;
	String oldPlayerName  = "", rankStr = "????", scoreStr = "????";
		
	/**
	 * Draws only the left part of the full bar, its width rounded from amount: a 384-pixel region
	 * at 0.5 gives 192.
	 */
	public void drawBar(float x, float y, float amount) {
		batch.draw(bar.getTexture(), bar.offsetX + x, 480 - (bar.offsetY + bar.getRegionHeight() + y), bar.getRegionX(), bar.getRegionY(), (int)(bar.getRegionWidth() * amount + 0.5f), bar.getRegionHeight());		
	}
	
	/**
	 * Stops both tap sounds before playing one picked at random, so they never overlap.
	 */
	public void startTapSound() {
		if (!soundTouched) {
			soundTouched = true;
			soundTime = 0.0f;

    		soundManager.stop(soundManager.sfx_tap_screen_01);
    		soundManager.stop(soundManager.sfx_tap_screen_02);
			
			switch (randomGen.nextInt(2)) {
				case 0: soundManager.play(soundManager.sfx_tap_screen_01); break;
				case 1: soundManager.play(soundManager.sfx_tap_screen_02); break;
			}					
		}
	}	
	
		
    public void drawAtlasRegion(TextureAtlas.AtlasRegion region, float x, float y) {
        batch.draw(region, region.offsetX + x, 480 - (region.offsetY + region.getRegionHeight() + y));
    }
	
	@Override
	public void render(float delta) {		
		if (firstFrameNr < 5) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			
			batch.begin();
			batch.enableBlending();
			batch.setColor(1, 1, 1, 1);
			drawAtlasRegion(((MainGame)game).backgroundTransition, 0, 0);
			batch.end();		
			
			++firstFrameNr;			
		}
		else {
			// Manage inputs + sound
			boolean backToMenu = false;
			
			// The latch is set only when play() is called, so missing or already playing music is
			// rechecked on later frames; resume() clears it.
			if (!musicIsPlaying) {
				if (soundManager.musicMenu != null && !soundManager.musicMenu.isPlaying()) {
					soundManager.musicMenu.play();
	    			soundManager.musicMenu.setVolume(musicVolume);
	    			musicIsPlaying = true;
				}
			}
			
			// check inputs for the main screen
			if (Gdx.input.isKeyPressed(Keys.BACK)|| Gdx.input.isKeyPressed(Keys.ESCAPE)) {
		    	bacKToMenuEx = true;
			}
			
			// check keyboard
			if (keyboardAlpha >= 0.975f) {
				boolean ok = true;
				if (keyOpenTouched > 0) {
					for (int i = 0; i < 10; ++i) {
						if (Gdx.input.isTouched(i)) {
							ok = false;
							break;
						}
					}
				}
				
				if (ok) {
					if (!(keyOpenTouched > 0.0f)) {
						keyboard.touchReset();
						for (int i = 0; i < 10; ++i) {
							if (Gdx.input.isTouched(i)) {
								// Scales screen pixels to the 800x480 layout, keeping y top-down:
								// x 800 on a 1600-pixel-wide display becomes 400.
								final float tX = 800.0f * ((float)Gdx.input.getX(i) / Gdx.graphics.getWidth());
								final float tY = 480.0f * ((float)Gdx.input.getY(i) / Gdx.graphics.getHeight());
								keyboard.touchCheck(tX, tY);
							}
						}
						
						// A key hit plays the tap sound once; otherwise the latch is cleared so
						// the next key sounds again.
						if (keyboard.touchFinish()) {
							startTapSound();
						}
						else {
							soundTouched = false;
						}
					}
					else {
						keyOpenTouched -= delta;
						if (keyOpenTouched < 0.0f) {
							keyOpenTouched = 0.0f;
						}
					}
				}
			} else {
				// Once the keyboard is mostly faded out, reset and finish clear any key still
				// held.
				if (keyboardAlpha < 0.25f) {
					keyboard.touchReset();
					keyboard.touchFinish();					
				}
			}
				
			// update
			if (Gdx.input.isTouched()) {
				touchX = 800.0f * ((float)Gdx.input.getX() / Gdx.graphics.getWidth());
				touchY = 480.0f * ((float)Gdx.input.getY() / Gdx.graphics.getHeight());
				
				// While the keyboard is visible at all, touches never move the sliders.
				if (keyboardAlpha > 0.0f) {
					touched = true;
				}
				else if (touchX >= 14 && touchX <= 409) {
					// Maps the track to 0..1 and clamps: touchX 212 gives (212-20)/384 = 0.5,
					// touchX 14 gives 0.
					final float amount = Math.min(Math.max((touchX - 20) / 384.0f, 0.0f), 1.0f);
					
					if (touchY >= 148 && touchY <= 169) {
						// A jump over 0.1 clears the latch so the tap sound below plays at once;
						// slow drags replay it every 0.5 s.
						if (Math.abs(musicVolume - amount) > 0.1f) {
							soundTouched = false;
						}
						else {
							if (soundTouched) {
								soundTime += delta;
								if (soundTime > 0.5f) {
									soundTouched = false;
								}
							}
						}
							
						musicVolume = amount;
						soundManager.volumeMusic = musicVolume;
		            	// The preferences object is shared through GameState, hence the lock; the
		            	// write is flushed in hide().
		            	synchronized (state.preferences) {											
							state.preferences.putFloat("volumemusic", soundManager.volumeMusic);
						}
		            	
		            	if (soundManager.musicMenu != null && soundManager.musicMenu.isPlaying()) {				            	
			            	soundManager.musicMenu.setVolume(musicVolume);
		            	}
					}
					else if (touchY >= 198 && touchY <= 219) {
						if (Math.abs(soundVolume - amount) > 0.1f) {
							soundTouched = false;
						}
						else {
							if (soundTouched) {
								soundTime += delta;
								if (soundTime > 0.5f) {
									soundTouched = false;
								}
							}
						}
						
						soundVolume = amount;
						soundManager.volumeSound = soundVolume;
						
		            	synchronized (state.preferences) {											
							state.preferences.putFloat("volumesound", soundManager.volumeSound);
						}
					}
					else {
						touched = true;
					}
					
					startTapSound();
				}
				else {
					touched = true;
					
					startTapSound();
				}
			}
			else {
				// Buttons act on release at the last touch position, and only while the keyboard
				// is fully hidden.
				if (keyboardAlpha <= 0.0f) {
					if (touched) {
						if (touchX >= 599 && touchX <= (599+193) && touchY >= 317 && touchY <= (317+43)) {
							bacKToMenuEx = true;
						}
						else if (touchX >= 14 && touchX <= (14+395) && touchY >= 317 && touchY <= (317+43)) {
							keyboard.open();
							// Starts the grace period so the finger still down from this tap
							// cannot hit a key.
							keyOpenTouched = 0.125f;
						}
					}
				}
				
				soundTouched = false;
				touched = false;
			}
			
			switch (gamestate) {
				case 0: // init
					stateValue = 0.0f;			
					stateTime = 0.0f;
					gamestate = 1;
					break;
				case 1: // fade in
					stateTime += delta;
					stateValue = stateTime;
					if (stateTime > 1.0f) {
						gamestate = 2;
						stateTime = 0.0f;
						stateValue = 1.0f;
					}			
					break;
				case 2: // menu
					stateValue = 1.0f;
					
					if (bacKToMenuEx) {
						bacKToMenuEx = false;
						gamestate = 3;
						stateTime = 1.0f;
					}
					break;
				case 3: // fade out
					// Counts stateTime from 1 down past 0; phase 4 then requests the switch after
					// this frame is drawn.
					stateTime -= delta;
					stateValue = stateTime;
					if (stateTime < 0.0f) {
						gamestate = 4;
						stateTime = 0.0f;
						stateValue = 0.0f;
					}			
					break;
				case 4: // go back to menu
					stateValue = 0.0f;
					backToMenu = true;
					break;
			}
			
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);		
			
			batch.begin();
			batch.setColor(1, 1, 1, 1);
			batch.disableBlending();
			
			float scrollX = 0.0f, scrollY = 0.0f;
			if (stateValue < 1.0f) {
				// Only the first quarter of stateValue slides: at 0.125 scrollX is (1-0.5)*800 =
				// 400, from 0.25 up it is 0. The transition image sits one screen width to the
				// left so both meet.
				scrollX = (1.0f - Math.min(stateValue * 4.0f, 1.0f)) * 800.0f;
				scrollY = 0.0f;
				
				batch.enableBlending();
				batch.setColor(1, 1, 1, 1);
				drawAtlasRegion(((MainGame)game).backgroundTransition, -800 + scrollX, scrollY);
				batch.disableBlending();

				// The opaque background is drawn without blending; bars and text below turn it
				// back on.
				batch.draw(background, scrollX, scrollY);
			} else {
				batch.draw(background, 0, 0);
			}
			
			batch.enableBlending();
			drawBar(20 + scrollX, 151 + scrollY, musicVolume);
			drawBar(20 + scrollX, 201 + scrollY, soundVolume);
			
			batch.setColor(1, 1, 1, 1);
			keyboard.drawFontText(batch, 20 + scrollX, 328 + scrollY, keyboard.text, 1, 0, 0);
			
			// Rebuilds the rank text only when GameState's rank changes; zero or less shows
			// "????".
			if (rank != state.onlineRank) {
				rank = state.onlineRank;
				rankStr = (rank <= 0) ? "????" : String.valueOf(rank);				
			}
			keyboard.drawFontText(batch, 20 + scrollX, 258 + scrollY, rankStr, 1, 0, 0);
			keyboard.drawFontText(batch, 225 + scrollX, 258 + scrollY, scoreStr, 1, 0, 0);
			
			if (keyboard.done) {
				keyboardAlpha -= 4.0f * delta;
				if (keyboardAlpha < 0.0f) {
					keyboardAlpha = 0.0f;
				}
			}
			else {
				keyboardAlpha += 4.0f * delta;
				if (keyboardAlpha > 1.0f) {
					keyboardAlpha = 1.0f;
				}
			}
			
			if (keyboardAlpha > 0) {
				keyboard.render(batch, keyboardAlpha, delta);
			}
			
			batch.end();
					
			// setScreen runs hide(), which disposes this batch, so it comes after batch.end().
			if (backToMenu) {
				game.setScreen(new StartScreen(game));
			}	
		}
	}	
	
	@Override
	public void resume() {
		// Restart the menu music on the next frame
		musicIsPlaying = false;
	}
	
	@Override
	public void show() {
		state.requestUpdateRANK();
		synchronized (state.preferences) {
	        keyboard.text = state.preferences.getString("playername", "Player");
	        // A null saved name becomes empty so the toString and equals calls later have a value.
	        if (keyboard.text == null) {
	        	keyboard.text = "";
	        }		
		}
		
		// load the score information
   		synchronized (state.onlineState) {
	        score = state.onlineState.getLong("score", 0);
		}
   		scoreStr = (score <= 0) ? "????" : String.valueOf(state.onlineState.getLong("score", 0));
		
   		// Snapshot that hide() compares to decide on a nickname update.
   		oldPlayerName = keyboard.text.toString();
        
    	musicVolume = soundManager.volumeMusic;
    	soundVolume = soundManager.volumeSound;
		
		// menu sound set
		soundManager.load(SoundManager.ssMENU);
		
        background = state.findAtlasRegion("optionscreen_back");
    	bar = state.findAtlasRegion("optionscreen_bar_full");
		keyboard.init();
		// With done true and keyboardAlpha 0 the keyboard starts hidden until the name field is
		// tapped.
		keyboard.done = true;
		
		keyboard.limit = 24;
	
		batch = new SpriteBatch();		
        batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
	}

	@Override
	public void hide() {
		// Slider drags only put values; this flush writes them and the name to storage.
		synchronized (state.preferences) {
			state.preferences.putFloat("volumemusic", soundManager.volumeMusic);
			state.preferences.putFloat("volumesound", soundManager.volumeSound);
			state.preferences.putString("playername", keyboard.text);
			state.preferences.flush();
		}
		
		if (oldPlayerName == null || !oldPlayerName.equals(keyboard.text)) {
			state.updateNICKNAME();
		}
		
		soundManager.stopAll();
    	soundManager.dispose();
		
	    batch.dispose();
	    keyboard.dispose();
	}
}
