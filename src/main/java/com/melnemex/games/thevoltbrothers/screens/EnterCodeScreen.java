/*
 * Lets the player build a level code from up to eight colored balls, then either start the decoded
 * level or go back to the start screen. show loads the menu sounds, the atlas regions and a batch
 * set to an 800x480 coordinate system. Each render decodes the current ball sequence through
 * LevelCodeUtils and acts on a tap when it is released. It then advances a fade state machine and
 * draws the background, the lock and the animated balls. hide stops and disposes the sounds and
 * the batch.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.LevelCodeUtils;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

	/* Screen for entering a level code with colored balls */
	public class EnterCodeScreen extends AbstractScreen {
		
		MainGame mainGame;
		GameState state;
		SoundManager soundManager;
		
		TextureRegion[] balls = new TextureRegion[8];
		
		TextureAtlas.AtlasRegion background;
		TextureAtlas.AtlasRegion downBalls;
		TextureAtlas.AtlasRegion bar;
		TextureAtlas.AtlasRegion lock;
		
		/**
		 * Stays -1 for a return to the menu; a non-negative value makes the exit in state 4 load
		 * that level instead.
		 */
		int gotoLevel = -1;
		boolean touched = false;
		/**
		 * Set on the first frame of a press so the tap sound plays once; cleared when the press
		 * ends.
		 */
		boolean soundTouched = false;
		boolean pausedTouched = false;
		float touchX, touchY;
		boolean lastTouched = false;
		
		boolean lastBackPressed = false;
		/**
		 * Exit request; only state 2 consumes it, so a request during the fade-in waits until that
		 * fade finishes.
		 */
		boolean backToMenuEx = false;
		
		SpriteBatch batch;
		boolean musicIsPlaying = false;
		
		PRNG randomGen = new PRNG(); 
		
		float time = 0;
		float soundTime = 0;
		float stateTime = 0;
		float stateValue = 0;
		float lockValue = 0;
		
		int frames = 0;
		/**
		 * 0 initialises, 1 fades in, 2 waits for input, 3 fades out, 4 leaves the screen.
		 */
		int gamestate = 0;
		
		int firstFrameNr = 0;
		
		/**
		 * Count of entered balls; codeBallsWhich holds their color indices 0..7 in entry order,
		 * and codeBallsTime holds each ball's fly-in progress from 0 to 1.
		 */
		int codeBalls = 0;
		int[] codeBallsWhich = new int[8];
		float[] codeBallsTime = new float[8];
		
		/**
		 * Slots for balls being removed: Where is the row position, or -1 when the slot is free,
		 * and Time runs from 1 down to 0.
		 */
		int[] codeOutBallsWhere = new int[8];
		int[] codeOutBallsWhich = new int[8];
		float[] codeOutBallsTime = new float[8];
		
		public EnterCodeScreen(Game g) {
			super(g);
			mainGame = (MainGame)game;
			state = mainGame.state;
			soundManager = state.soundManager;
		}
		
		public void drawAtlasRegion(TextureAtlas.AtlasRegion r) {		
			// Converts the region's top-down atlas offset to y-up screen space; offsetY 10 with
			// height 50 gives y = 480 - 60 = 420.
			batch.draw(r, r.offsetX, 480.0f - (r.offsetY + r.getRegionHeight()));
		}
		
		public void drawAtlasRegion(TextureAtlas.AtlasRegion r, float dx, float dy) {		
			batch.draw(r, r.offsetX + dx, 480.0f - (r.offsetY + r.getRegionHeight() + dy));
		}
		
		/**
		 * Stops both tap effects before playing one of them, picked at random.
		 */
		public void startTapSound() {
			if(!soundTouched) {
				soundTouched = true;
				soundTime = 0;
				soundManager.stop(soundManager.sfx_tap_screen_01);
				soundManager.stop(soundManager.sfx_tap_screen_02);
				switch(randomGen.nextInt(2)) {
					case 0: 
						soundManager.play(soundManager.sfx_tap_screen_01);
						break;
					case 1:
						soundManager.play(soundManager.sfx_tap_screen_02);
						break;
				}
			}
		}
		
		@Override
		public void render(float delta) {	
			// For the first five frames only the transition background is drawn, and the frame
			// returns early.
			if(firstFrameNr < 5) {
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
				batch.begin();
				batch.enableBlending();
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				drawAtlasRegion(mainGame.backgroundTransition, 0, 0);
				batch.end();
				firstFrameNr++;
				return;
			}
			// Decoded every frame, so isValid and the lock always follow the current sequence.
			int code = LevelCodeUtils.decodeLevelCodeFromBalls(codeBallsWhich, codeBalls);
			boolean continueToGame = false;
			boolean backToMenu = false;
			boolean isValid = LevelCodeUtils.isLevelCodeValid(code);
			// Started once; resume clears the flag so the music is started again after a pause.
			if(!musicIsPlaying) {
				if(soundManager.musicMenu != null && !soundManager.musicMenu.isPlaying()) {
					soundManager.musicMenu.play();
					soundManager.musicMenu.setVolume(soundManager.volumeMusic);
					musicIsPlaying = true;
				}
			}
			boolean backPressed = false;
			if(Gdx.input.isKeyPressed(Keys.BACK) || Gdx.input.isKeyPressed(Keys.ESCAPE) || Gdx.input.isKeyPressed(Keys.P)) backPressed = true;
			// Edge-triggered: only a change from released to pressed requests the exit, so holding
			// the key fires once.
			if(backPressed != lastBackPressed) {
				lastBackPressed = backPressed;
				if(backPressed){
					/* Back pressed by button or keyboard */
					backToMenuEx = true;
					gotoLevel = -1;
				}
			}		
			/* Enter or space count as a tap; the touch is evaluated when released */
			if(Gdx.input.isKeyPressed(Keys.ENTER) || Gdx.input.isKeyPressed(Keys.SPACE)) {
				touched = true;
				startTapSound();
			} else if(Gdx.input.isTouched()) {
				// Maps window pixels to 800x480 with y pointing down; x 960 on a 1920-wide window
				// gives 400.
				touchX = 800*((float)Gdx.input.getX()/ Gdx.graphics.getWidth());
				touchY = 480*((float)Gdx.input.getY()/ Gdx.graphics.getHeight());
				if(!touched) {
					// first touch
				}
				touched = true;
				lastTouched = true;
				startTapSound();
			} else {
				// Release branch: the last stored touch position decides the action.
				if(touched || lastTouched) {
					if(touchX >= 599 && touchX <= 792 && touchY >= 317 && touchY <= 360) {
						// back to menu
						backToMenuEx = true;
						gotoLevel = -1;
					} else if(touchX >= 520 && touchX <= 620 && touchY >= 140 && touchY <= 220 && isValid) {
						// continue
						backToMenuEx = true;
						// Continuing is only possible when the code is valid.
						gotoLevel = LevelCodeUtils.getLevel(code);
					} else {
						if(touchX >= 28 && touchX < 516 && touchY >= 244 && touchY <= 308) {
							if(codeBalls < 8) {
								// Palette cell width is 61 starting at x 28, so touchX 150 gives
								// (150 - 28) / 61 = 2.
								codeBallsWhich[codeBalls] = (int)((touchX-28)/61.0f);
								codeBallsTime[codeBalls] = 0.0f;
								codeBalls++;
							}
						}
						// Tapping the entered row removes the last ball and gives it to a free
						// removal slot; if no slot is free, the ball is still removed but without
						// an animation.
						if(touchX >= 24 && touchX <= 512 && touchY >= 152 && touchY <= 216) {
							if(codeBalls > 0) {
								for(int i = 0; i < 8; i++) {
									if(codeOutBallsWhere[i] < 0) {
										codeOutBallsWhere[i] = codeBalls-1;
										codeOutBallsWhich[i] = codeBallsWhich[codeBalls-1];
										codeOutBallsTime[i] = 1.0f;
										break;
									}
								}
								codeBalls--;
							}
						}
					}
				}
				lastTouched = false;
				soundTouched = false;
				touched = false;
			}
			switch(gamestate) {
			case 0:
				stateValue = 0;
				stateTime = 0;
				gamestate = 1;
				break;
			case 1:
				stateTime+=delta;
				stateValue = stateTime;
				// The fade-in lasts a little over one second.
				if(stateTime > 1.0f) {
					gamestate = 2;
					stateTime = 0;
					stateValue = 1.0f;
				} 
				break;
			case 2:
				stateValue = 1;
				if(backToMenuEx) {
					backToMenuEx = false;
					gamestate = 3;
					// The fade-out counts stateTime down from 1 to 0.
					stateTime = 1;
				}
				break;
			case 3:
				stateTime-=delta;
				stateValue = stateTime;
				if(stateTime < 0.0f) {
					gamestate = 4;
					stateTime = 0.0f;
					stateValue = 0.0f;
				}
				break;
			case 4:
				stateValue = 0.0f;
				// State 4 persists; the code at the end of render switches screens on this frame.
				backToMenu = true;
				break;
			}			
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin(); 
			batch.disableBlending();
			
			float scrollY = 0;
			// Slides at four times the state speed; stateValue 0.1 gives 480 * (1 - 0.4) = 288.
			if(stateValue < 1.0f) {
				scrollY = 480.0f*(1.0f-Math.min(stateValue*4.0f, 1.0f));
				batch.enableBlending();
				batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
				drawAtlasRegion(mainGame.backgroundTransition, 0, 480.0f - scrollY);
				batch.disableBlending();
				batch.draw(background, 0, scrollY);
			} else {
				scrollY = 0.0f;
				batch.draw(background, 0, 0);
			}
			batch.enableBlending();
			
			// Eased fade v * (1 - (1 - v)^2); v = 0.5 gives 0.375.
			float alpha = stateValue*(1.0f-(1.0f-stateValue)*(1.0f-stateValue));
			batch.setColor(1.0f, 1.0f, 1.0f, alpha);
			drawAtlasRegion(downBalls, 0, scrollY);
			float lockValueDest = isValid?1.0f:0.25f;
			// Exponential smoothing with a 250 ms time constant; at 60 fps the step is about 1 -
			// exp(-16.7/250) ≈ 0.064. Clamping to 1 ms keeps the factor non-zero when delta is 0.
			lockValue = (lockValueDest - lockValue)*
				(float)(1.0-Math.exp(-1.0f/(250/Math.max(1000.0f*delta, 1)))) + lockValue;
			batch.setColor(1.0f, 1.0f, 1.0f, alpha*lockValue);
			drawAtlasRegion(lock, 0, scrollY);
			batch.setColor(1.0f, 1.0f, 1.0f, alpha);
			
			// Each index draws its removal slot, if one is in use, and its entered ball, if it has
			// one.
			for(int i = 0; i < 8; i++) {
				if(codeOutBallsWhere[i] >= 0) {
					// Counts down at 3 per second, so a removal takes about a third of a second.
					codeOutBallsTime[i] = Math.min(Math.max(codeOutBallsTime[i]-3.0f*delta, 0.0f), 1.0f);
					int ball = codeOutBallsWhich[i]%8;
					
					float srcW = 52;
					float srcH = 52;
					// Source is the ball's palette cell and destination is its row slot. Position
					// and width move linearly with tm, while y and height follow the eased curve
					// h.
					float srcX = ball*61+28;
					float srcY = 480 - (244+srcH);
					
					float dstW = 60;
					float dstH = 60;
					float dstX = codeOutBallsWhere[i]*61+24;
					float dstY = 480 - (152+dstH);
					
					float tm = codeOutBallsTime[i];
					float h = (1-(1-tm)*(1-tm))*tm*tm;
					// Opacity reaches full by tm = 0.01 and is squared before use.
					float a = Math.min(100.0f*tm, 1.0f);
					batch.setColor(1.0f, 1.0f, 1.0f, alpha*a*a);
					float ax = srcX + (dstX-srcX)*tm;
					float ay = srcY + (dstY-srcY)*h;
					float aw = srcW + (dstW-srcW)*tm;
					float ah = srcH + (dstH-srcH)*h;
					batch.draw(balls[ball], ax, ay, aw, ah);
					// The slot becomes free once its animation reaches 0.
					if(codeOutBallsTime[i] <= 0) 
						codeOutBallsWhere[i] = -1;
				}
				if(i < codeBalls) {
					// Counts up at 3 per second toward the resting position in the row.
					codeBallsTime[i] = Math.min(Math.max(codeBallsTime[i]+3.0f*delta, 0.0f), 1.0f);
					int ball = codeBallsWhich[i]%8;
					
					float srcW = 52;
					float srcH = 52;
					float srcX = ball*61+28;
					float srcY = 480 - (244+srcH);
					
					float dstW = 60;
					float dstH = 60;
					float dstX = i*61+24;
					float dstY = 480 - (152+dstH);
					
					float tm = codeBallsTime[i];
					float h = (1-(1-tm)*(1-tm))*tm*tm;
					float a = Math.min(100.0f*tm, 1.0f);
					batch.setColor(1.0f, 1.0f, 1.0f, alpha*a*a);
					float ax = srcX + (dstX-srcX)*tm;
					float ay = srcY + (dstY-srcY)*h;
					float aw = srcW + (dstW-srcW)*tm;
					float ah = srcH + (dstH-srcH)*h;
					batch.draw(balls[ball], ax, ay, aw, ah);
				}
			}
			
			batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
			
			batch.end();
			
			time += delta;
					
			// On leaving, a chosen level is stored and loaded; otherwise the screen returns to the
			// start screen. Both paths clear bonusGame.
			if(backToMenu && gotoLevel >= 0) {
				backToMenu = false;
				continueToGame = true;
				state.levelNumber = gotoLevel;
				state.levelToLoad = gotoLevel;
			}
			
			if(continueToGame) {
				state.bonusGame = false;
				game.setScreen(new GameLoadingScreen(game));
			}
			if(backToMenu) {
				state.bonusGame = false;
				game.setScreen(new StartScreen(game)); 
			}
		}
		
		@Override
		public void resume() {
			// Forces the music check in render to run again.
			musicIsPlaying = false;			
		}
 
		@Override
		public void show() {
			soundManager.load(SoundManager.ssMENU);
			balls[0] = state.findAtlasRegion("ball_a_red"); 
			balls[1] = state.findAtlasRegion("ball_b_green");
			balls[2] = state.findAtlasRegion("ball_c_blue");
			balls[3] = state.findAtlasRegion("ball_d_pink");
			balls[4] = state.findAtlasRegion("ball_e_tuerkis");
			balls[5] = state.findAtlasRegion("ball_f_grau");
			balls[6] = state.findAtlasRegion("ball_g_schwarz");
			balls[7] = state.findAtlasRegion("ball_h_toxic");
			// Marks every removal slot free; render relies on this from its first frame.
			codeOutBallsWhere[0] = -1;
			codeOutBallsWhere[1] = -1;
			codeOutBallsWhere[2] = -1;
			codeOutBallsWhere[3] = -1;
			codeOutBallsWhere[4] = -1;
			codeOutBallsWhere[5] = -1;
			codeOutBallsWhere[6] = -1;
			codeOutBallsWhere[7] = -1;
			background = state.findAtlasRegion("entercodebackground");
			downBalls = state.findAtlasRegion("entercodeballs");
			lock = state.findAtlasRegion("lock");
			batch = new SpriteBatch();
			// All drawing coordinates assume an 800x480 space with the origin at the bottom left.
			batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
		}
		
		@Override
		public void hide() {
			
			// Sounds are disposed here and reloaded in show, so show and hide must stay paired.
			soundManager.stopAll();
			soundManager.dispose();
			batch.dispose();
		}
 
		
		
	}
