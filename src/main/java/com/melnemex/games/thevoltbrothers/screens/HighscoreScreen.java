/*
 * Shows a ten-row high score table that slides in from the right, waits for a touch or the
 * back/escape key, then slides out and switches to StartScreen. render drives a five-state machine
 * (0 plays the start sound, 1 ramps in over about a second, 2 waits, 3 ramps out, 4 leaves), and
 * its stateValue feeds every scroll, shift and alpha value drawn. The table text comes from
 * updateData, which copies the shared GameState high score items whenever the newHighScore flag is
 * set. show must run before render, since it creates the batch and looks up the background.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas.AtlasRegion;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.Keyboard;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class HighscoreScreen extends AbstractScreen {

	
	SpriteBatch batch;
	AtlasRegion background, bar;
	
	
	float touchX, touchY;
	
	float time = 0;
	int firstFrameNr = 0;
	int gamestate = 0;
	boolean touched = false;
	boolean soundTouched = false;
	boolean bacKToMenuEx = false;
	float keyOpenTouched = 0;

	boolean musicIsPlaying = false;
	PRNG randomGen = new PRNG();
	
	float musicVolume = 1;
	float soundVolume = 1;
	float soundTime = 0;
	float stateValue = 0;
	float stateTime = 0;

	int whichHighScore = 0;
	/**
	 * Ten rows by four columns (rank, name, score, level) of ready-to-draw strings; entries stay
	 * null until updateData fills them.
	 */
	String dataStrings[][];
	/**
	 * Seconds since the last periodic refresh request; it resets once it passes 60.
	 */
	float updateTime;
	
	MainGame mainGame;
	GameState state;
	Keyboard keyboard;
	SoundManager soundManager; 

	
	public HighscoreScreen(Game game) {
		super(game);
		dataStrings = new String[10][4];
		updateTime = 0f;
		mainGame = (MainGame)game;
		state = ((MainGame)game).state; 
		keyboard = new Keyboard(state);
		whichHighScore = state.whichHighScore;		
		soundManager = state.soundManager;
		musicVolume = soundManager.volumeMusic;
		soundVolume = soundManager.volumeSound;
	}
	
	public void startTapSound() {
		if (!soundTouched) {
				soundTouched = true;
				soundTime = 0;
				soundManager.stop(soundManager.sfx_tap_screen_01);
				soundManager.stop(soundManager.sfx_tap_screen_02);
				switch (randomGen.nextInt(2)) { 
				case 0: soundManager.play(soundManager.sfx_tap_screen_01);break;
				case 1: soundManager.play(soundManager.sfx_tap_screen_02);break;
				}
		}
	}	

	
	public void drawAtlasRegion(AtlasRegion region, float x, float y) {
		// Turns a top-down y into the batch's bottom-up 480-high space and adds the region's
		// packing offsets; for example, a region 100 high with offsetY 0 drawn at y=0 lands at
		// 380.
		batch.draw(region, x + region.offsetX, 480 - (y + region.getRegionHeight() + region.offsetY));
	}
	
	@Override
	public void render(float delta) {
		// the first frames only show the transition background
		if (firstFrameNr < 5) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			batch.enableBlending();
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			drawAtlasRegion(mainGame.backgroundTransition, 0.0f, 0.0f);
			batch.end();
			firstFrameNr++;
			return;
		}
		// getAndSet clears the flag in the same step, so each time it is set leads to one
		// updateData call.
		if (state.newHighScore.getAndSet(false)) {
			updateData();
		}
		// Periodic requests are sent only while whichHighScore is non-zero.
		if (updateTime > 60) {
			updateTime = 0.0f;
			if (whichHighScore != 0) {
				state.requestUpdateHIGHSCORE();
			}
		} else {
			updateTime += delta;
		}

		boolean backToMenu = false;
		// resume clears musicIsPlaying, so the music is started again after the app comes back.
		if (!musicIsPlaying && soundManager.musicBonusGame != null) {
			if (!soundManager.musicBonusGame.isPlaying()) {
				soundManager.musicBonusGame.play();
				soundManager.musicBonusGame.setVolume(soundManager.volumeMusic);
				musicIsPlaying = true;
			}
	    }

		if (Gdx.input.isKeyPressed(Keys.BACK) || Gdx.input.isKeyPressed(Keys.ESCAPE)) {
			bacKToMenuEx = true;
		}

		if (Gdx.input.isTouched()) {
			// Scales window pixels to the 800x480 virtual space; for example, x=640 on a 1280-wide
			// window gives 400.
			touchX = 800.0f * ((float)Gdx.input.getX() /(float)Gdx.graphics.getWidth());
			touchY = 480.0f * ((float)Gdx.input.getY() /(float)Gdx.graphics.getHeight());
			
			// A touch always sets the exit flag, but only state 2 acts on it; a touch during the
			// ramp-in stays pending until state 2 is reached.
			bacKToMenuEx = true;
			soundTouched = false; 
			touched = false;
		}		
		
		switch (gamestate) {
		case 0: 
			soundManager.play(soundManager.sfx_start_cardgame_01);

			stateValue = 0.0f;
			stateTime = 0.0f; gamestate = 1;
			break;
			
		case 1: 
			stateTime += delta;
			stateValue = stateTime; 
			// stateValue follows stateTime from 0 up to 1, then is held at exactly 1.
			if (stateTime > 1.0f) {
				gamestate = 2;
				stateTime = 0.0f; 
				stateValue = 1.0f;
			}
			break;
			
		case 2: 
			stateValue = 1.0f; 	
			if (bacKToMenuEx) {
				bacKToMenuEx = false;
				soundManager.play(soundManager.sfx_quit_cardgame_01);
				// stateTime starts at 1 so that state 3 counts down and mirrors the ramp-in.
				gamestate = 3; stateTime = 1.0f;
			}	

			break;
		
		case 3: 
			stateTime -= delta;
			stateValue = stateTime; 
			if (stateTime < 0.0f) {
				gamestate = 4;
				stateTime = 0.0f; 
				stateValue = 0.0f;
			}
			break;
			
		case 4: 
			stateValue = 0.0f; 	
			// The screen switch waits until after this frame has been drawn, at the end of render.
			backToMenu = true;
			break;
		default: break;
		}
		
		// RENDER		
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		batch.disableBlending();
		float scrollX = 0;
		float scrollY = 0;
		if (stateValue < 1.0f) {
			// Only the first quarter of the ramp slides the background; at stateValue 0.125,
			// min(0.5, 1) gives scrollX 400, and from 0.25 upward scrollX is 0.
			scrollX = (1.0f - Math.min(stateValue * 4.0f, 1.0f)) * 800.0f;
			scrollY = 0.0f;
			batch.enableBlending();
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			// The transition image sits one screen width to the left of the sliding background, so
			// the two move as one strip.
			drawAtlasRegion(mainGame.backgroundTransition, -800.0f + scrollX, scrollY);
			batch.disableBlending();
			batch.draw(background, scrollX, scrollY);
		} else {
			batch.draw(background, 0f, 0f);
		}
		batch.enableBlending();

		// fadeAlpha equals (1-(1-s)^2)^16; at s=0.5 this is 0.75^16, about 0.01, so the headers
		// appear only near the end of the ramp.
		float fadeAlpha = 1.0f - stateValue;
		fadeAlpha *= fadeAlpha;
		fadeAlpha = 1.0f - fadeAlpha;
		fadeAlpha *= fadeAlpha;
		fadeAlpha *= fadeAlpha;
		fadeAlpha *= fadeAlpha;
		fadeAlpha *= fadeAlpha;

		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);

		keyboard.drawFontText(batch, 10f + scrollX, 160f + scrollY, "RANK", fadeAlpha, 0.0f, 0);	
		keyboard.drawFontText(batch, 150f + scrollX, 160f + scrollY, "NAME", fadeAlpha, 0.0f, 0);	
		keyboard.drawFontText(batch, 520f + scrollX, 160f + scrollY, "SCORE", fadeAlpha, 0.0f, 0);	
		keyboard.drawFontText(batch, 680f + scrollX, 160f + scrollY, "LEVEL", fadeAlpha, 0.0f, 0);	

		
		for (int i = 0; i < 10; i++) {
			int rowY = (i + 1) * 18;

			// Rows are staggered: row i starts fading when stateValue reaches i/20 and is fully
			// shown at (10+i)/20; at stateValue 0.5, row 0 is at 1 and row 9 is at 0.1.
			float rowFade = ((stateValue * 20.0f) - i) * 0.1f;
			
			if (rowFade < 0.0f) { 
				rowFade = 0.0f;
			} else {
				if (rowFade > 1.0f) {
					rowFade = 1.0f;
				}
			}
			
			// Squaring the fade eases the slide: rowFade 0 gives a shift of 800, 0.5 gives 600,
			// and 1 gives 0.
			float rowShift = (1.0f -rowFade * rowFade) * 800.0f;
			
			keyboard.drawFontSmallText(batch, 10f + scrollX + 8 + rowShift, 160f + scrollY + rowY, dataStrings[i][0], rowFade * rowFade);	
			keyboard.drawFontSmallText(batch, 150f + scrollX + 8 + rowShift, 160f + scrollY + rowY, dataStrings[i][1], rowFade * rowFade);	
			keyboard.drawFontSmallText(batch, 520f + scrollX + 8 + rowShift, 160f + scrollY + rowY, dataStrings[i][2], rowFade * rowFade);	
			keyboard.drawFontSmallText(batch, 680f + scrollX + 8 + rowShift, 160f + scrollY + rowY, dataStrings[i][3], rowFade * rowFade);	
		}
		
		batch.end();
		
		if (backToMenu) {
			game.setScreen(new StartScreen(game)); 
		}
	}

	public void updateData() {
		// Locks the same object as any other code that synchronizes on highScoreJSONStorage, so
		// the items are read together as one set.
		synchronized (state.highScoreJSONStorage) {
			whichHighScore = state.whichHighScore;
			for (int i = 0; i < 10; i++) {  
				// A rank of 0 or below marks an empty slot, which is drawn as blank strings.
				if (state.highScoreItems[whichHighScore][i].rank > 0) {
					dataStrings[i][0] = String.valueOf(state.highScoreItems[whichHighScore][i].rank) + ".";
					dataStrings[i][1] = state.highScoreItems[whichHighScore][i].nickName;
					dataStrings[i][2] = String.valueOf(state.highScoreItems[whichHighScore][i].score);
					// The stored level is zero-based; the table shows it one-based.
					dataStrings[i][3] = String.valueOf(state.highScoreItems[whichHighScore][i].level + 1);
				} else {
					dataStrings[i][0] = "";
					dataStrings[i][1] = "";
					dataStrings[i][2] = "";
					dataStrings[i][3] = "";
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
		
		state.updateLocalHIGHSCORE(-1L, -1);
		state.requestUpdateHIGHSCORE();
		
		// If the data is already flagged as new, it is copied here, before the first table frame.
		if (state.newHighScore.getAndSet(false)) {
			updateData();
		}
				
		musicVolume = soundManager.volumeMusic;
		soundVolume = soundManager.volumeSound;
		
		
		soundManager.load(SoundManager.ssBONUSGAME);

		background = state.findAtlasRegion("highscorebackground");
		

		keyboard.init();
		keyboard.done = true;
		keyboard.limit = 24;

		batch = new SpriteBatch();
		// The 800x480 projection matches the virtual coordinates used by every draw call and by
		// the touch scaling.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		
	}

	@Override
	public void hide() {
		// Stops and releases the sounds loaded in show, then frees the batch and the keyboard's
		// resources.
		soundManager.stopAll();
		soundManager.dispose();
		batch.dispose();
		keyboard.dispose();
	}
	

}
