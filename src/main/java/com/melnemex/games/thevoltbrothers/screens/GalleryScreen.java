/*
 * Shows the gallery of unlocked cards. The constructor packs the unlocked card numbers from the
 * saved flags, show loads the atlas regions, the batch and the bonus-game sounds, and render runs
 * a small state machine that animates the cards in, waits, animates them out and then opens the
 * start screen. Input and animation share fields across frames: a touch release or a back key sets
 * bacKToMenuEx, and only the waiting state acts on it. Drawing uses a virtual 800x480 space
 * measured from the top, which the drawAtlasRegion helpers flip; show must run before render.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.GameState;
import com.melnemex.games.thevoltbrothers.MainGame;
import com.melnemex.games.thevoltbrothers.PRNG;
import com.melnemex.games.thevoltbrothers.SoundManager;

public class GalleryScreen extends AbstractScreen {
	MainGame mainGame;
	GameState state;
	SpriteBatch batch;
	SoundManager soundManager;
	TextureAtlas.AtlasRegion background, photo, cardback;
	/**
	 * Card faces indexed by card number 0..9, filled in show.
	 */
	TextureAtlas.AtlasRegion cards[] = new TextureAtlas.AtlasRegion[10];
	/**
	 * Grid slot to card number: unlocked cards are packed from slot 0, and empty slots stay -1.
	 */
	int[] cardsWhich = new int[10];
	int[] cardsInGame = new int[5];
	/**
	 * Per-slot rotation in degrees: 0 shows the front at full width, 180 is edge-on, 360 shows the
	 * back.
	 */
	float[] cardsRotation = new float[10];
    float time = 0;
    int numCardsSelected = 0;

    float touchX, touchY;
    boolean touched = false;
    boolean soundTouched = false;
    boolean pausedTouched = false;
    boolean lastTouched = false;
    boolean lastBackPressed = false;
    boolean bacKToMenuEx=false;
	boolean musicIsPlaying = false;
    PRNG randomGen = new PRNG();
    float soundTime = 0;
    int step = 0;
    /**
     * -1 start, 0 intro, 1 waiting, 2 outro, 3 leave, 4 left.
     */
    int gameState = -1;
    float gameStateTime = 0;
    /**
     * Horizontal offset of the photo panel: 0 in place, 320 or 800 pushed right.
     */
    float photoX = 800;
    int photoCard = -1;
    int firstFrameNr = 0;
    /**
     * Blend from grid layout (0) to one enlarged, faded card per slot at the centre (1).
     */
    float middleFactor = 0;

	public GalleryScreen(Game game) {
		super(game);
		
		mainGame=(MainGame)game;
		state = ((MainGame)game).state;
		state.bonusGame = false;
		soundManager = state.soundManager;
		
        for (int i=0; i<10; i++) cardsWhich[i]=-1;
        int count=0;
        
        // collect unlocked cards into cardsWhich array
        synchronized (state.unlockedCards ) {
        	// Example: with card1 and card4 unlocked, cardsWhich becomes {1,4,-1,...} and
        	// photoCard ends as 4, the highest unlocked number.
        	for (int i=0; i<10; i++) {
                if (state.unlockedCards.getBoolean("card"+i,false)) {
                	cardsWhich[count] = i;
                	count++;
                	photoCard = i;
                }          	
        	}
        }
        
        // reset card rotations
        for (int i=0; i<10; i++) {
            cardsRotation[i] = 0;
        }
        middleFactor = 0;
	}
	
    // play one of the tap sounds, once per touch
    public void startTapSound () {
        // soundTouched is cleared only when render sees the touch released, so a held touch plays
        // one sound; both variants are stopped first so they never overlap.
        if (!soundTouched) {
            soundTouched = true;
            soundTime = 0;
            soundManager.stop(soundManager.sfx_tap_screen_01);
            soundManager.stop(soundManager.sfx_tap_screen_02);
            switch (randomGen.nextInt(2)) {
                case 0: soundManager.play(soundManager.sfx_tap_screen_01); break;
                case 1: soundManager.play(soundManager.sfx_tap_screen_02); break;
            }
        }
    }
    
    // play one of the card flip sounds, once per touch
    public void startTurnSound () {
        // Shares soundTouched with startTapSound, so whichever plays first blocks the other until
        // release.
        if (!soundTouched) {
            soundTouched = true;
            soundManager.stop(soundManager.sfx_cards_turn_01);
            soundManager.stop(soundManager.sfx_cards_turn_02);
            soundManager.stop(soundManager.sfx_cards_turn_03);
            switch (randomGen.nextInt(3)) {
                case 0: soundManager.play(soundManager.sfx_cards_turn_01); break;
                case 1: soundManager.play(soundManager.sfx_cards_turn_02); break;
                case 2: soundManager.play(soundManager.sfx_cards_turn_03); break;
            }
        }
    }
   /**
    * Adds the region's packing offsets and flips y so that (x, y) is the top-left corner in the
    * 480-high space.
    */
   public void drawAtlasRegion(TextureAtlas.AtlasRegion region) {
    	batch.draw(region, region.offsetX, 480-(region.offsetY+region.getRegionHeight()));
    } 
    public void drawAtlasRegion(TextureAtlas.AtlasRegion region, float x, float y) {
    	batch.draw(region, region.offsetX+x, 480-(region.offsetY+region.getRegionHeight()+y));
    }
    /**
     * Ignores packing offsets and stretches the region to w by h, with y as its top edge.
     */
    public void drawAtlasRegionEx(TextureAtlas.AtlasRegion region, float x, float y, float w, float h) {
    	batch.draw(region, x, 480-(y+h), w, h);
    }

	@Override
	public void render(float delta) {
		// show the transition background for the first frames
		if (firstFrameNr<5) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.begin();
			batch.enableBlending ();
			batch.setColor(1,1,1,1);
			drawAtlasRegion (mainGame.backgroundTransition, 0, 0);
			batch.end();
			firstFrameNr++;
			return;
		}

		// exit screen?
		boolean  continueToGame = false;
		boolean backToMenu = false;
		
		float scrollX = 0;
		float XscaleFactor = 1;
		float YscaleFactor = 1;
		
		// start music
		if (!musicIsPlaying) {
			// If the music is missing, the flag stays false and the check repeats each frame;
			// resume clears it so music restarts.
			if (soundManager.musicBonusGame != null && !soundManager.musicBonusGame.isPlaying()) {
				soundManager.musicBonusGame.play ();
				soundManager.musicBonusGame.setVolume(soundManager.volumeMusic);
				musicIsPlaying = true;
			}
		}

		float stateValue = 0;
		
	    // Back key pressed (back, escape or P)
	    boolean backPressed = Gdx.input.isKeyPressed(Input.Keys.BACK) || Gdx.input.isKeyPressed(Input.Keys.ESCAPE) || Gdx.input.isKeyPressed(Input.Keys.P);
	    // Acts only on the press edge, so a held key sets the exit flag once.
	    if (backPressed != lastBackPressed) {
	    	lastBackPressed = backPressed;
	    	if (backPressed) bacKToMenuEx = true;
	    }
		
	    // touch events
		if (Gdx.input.isKeyPressed(Input.Keys.ENTER) || Gdx.input.isKeyPressed(Input.Keys.SPACE)) {
			touched = true;
			startTapSound ();
		}
		else {
			if (Gdx.input.isTouched()) {
				// Scales window pixels to the 800x480 virtual space.
				touchX = 800f * ((float)Gdx.input.getX() / Gdx.graphics.getWidth());
		    	touchY = 480f * ((float)Gdx.input.getY() / Gdx.graphics.getHeight());
		    	if (!touched) {
		    	}
		    	touched = true;
		    	lastTouched = true;
				startTapSound ();
			} else {
				// releasing a touch leaves the gallery
				if (touched || lastTouched) {
					bacKToMenuEx = true;
				}
				lastTouched = false;
				soundTouched = false;
				touched = false;
			}
		}
		
		// animation logic
		switch (gameState) {
			// No break: the first frame falls into case 0 and starts the intro at once.
			case -1:
				soundManager.play (soundManager.sfx_start_cardgame_01);
				gameState = 0; 
				gameStateTime = 0;
			case 0: {
				float maxCardTime = 3;
				if (gameStateTime<2) {
					int i2 = 0;
					for (int j=0; j<2; j++) {
						for (int i=0; i<5; i++) {
							// Each slot starts 0.125 later on a 5/3-per-second ramp; slot 9 starts
							// turning at 0.675 s and ends at 1.275 s, so every card is done before
							// 2 s.
							float cardFactor = Math.min(Math.max(gameStateTime*5/maxCardTime-i2*0.25f*0.5f, 0), 1);
							cardsRotation[i2] = 360-360*cardFactor;
							i2 += 1;
						}
					}
					
					// Quartic ease: at 0.5 s the photo is 320*(0.5^4) = 20 units right.
					photoX = 1 - Math.min(gameStateTime*1, 1 );
					photoX = 320 * (photoX*photoX*photoX*photoX);

					middleFactor = 1 - Math.min(gameStateTime*2, 1 );
					
					float f = Math.min(gameStateTime*2, 1);
					// With f = 0.5 (0.25 s) the scale is 1 - 0.5^4 = 0.9375.
					XscaleFactor = Math.min(1-(1-f)*(1-f)*(1-f)*(1-f), 1);
					YscaleFactor = Math.min(1-(1-f)*(1-f)*(1-f)*(1-f), 1);

					gameStateTime += delta;
					stateValue = Math.min(gameStateTime, 1);
				} else {
					// switch to state 1
					gameState = 1; 
					gameStateTime = 0;
					// Snaps to the final layout in case the last frame stopped short.
					photoX = 0; middleFactor = 0;
					stateValue = 1;
				}
				break;
			}
			case 1: {
				stateValue = 1;
				int i2 = 0;
				// Frame-rate independent easing with a 0.25 s time constant; at 60 fps the factor
				// is about 0.064 per frame, and the max keeps a zero delta from dividing by zero.
				float deltaFactor = (float)(1-Math.exp(-1f / (0.25f / Math.max(delta, 1e-18f))));
				for (int j=0; j<2; j++) {
					for (int i=0; i<5; i++) {
						cardsRotation[i2] = cardsRotation[i2] + (0-cardsRotation[i2])*deltaFactor;
						i2 += 1;
					}
				}
				
				// A release during the intro stays set and starts the outro as soon as state 1 is
				// reached.
				if (bacKToMenuEx) {
					soundManager.play (soundManager.sfx_quit_cardgame_01);

					// switch to state 2
					gameState = 2; 
					gameStateTime = 0;
				}
				
				break;
			}
			case 2: {
				float maxCardTime = 3;
				if (gameStateTime<2) {
					int i2 = 0;
					for (int j=0; j<2; j++) {
						for (int i=0; i<5; i++) {
							// Mirror of the intro: cards turn from front to back with the same
							// per-slot delay.
							float cardFactor = Math.min(Math.max(gameStateTime*5/maxCardTime-i2*0.25f*0.5f, 0), 1);
							cardsRotation[i2] = 360*cardFactor;
							i2 += 1;
						}
					}
					
					photoX = 1 - Math.min(gameStateTime*1, 1 );
					photoX = 320 * (1-photoX*photoX*photoX*photoX);

					middleFactor = Math.min(gameStateTime*2, 1);
					
					float f = 1-Math.min(gameStateTime*2, 1 );
					XscaleFactor = Math.min(1-(1-f)*(1-f)*(1-f)*(1-f), 1);
					YscaleFactor = Math.min(1-(1-f)*(1-f)*(1-f)*(1-f), 1);

					gameStateTime += delta;
					// Stays 1 until 1 s, then falls to 0 at 2 s, so the background slides out only
					// after 1.75 s.
					stateValue = Math.max(Math.min(2-gameStateTime, 1),0);
				} else {
					// switch to state 3
					gameState = 3; 
					gameStateTime = 0;
					photoX = 800; middleFactor = 1;
					stateValue = 0;
				}
				break;
			}
			// Requests the start screen once; state 4 keeps the screen idle until it is replaced.
			case 3:
				continueToGame = false;
				backToMenu = true;
				gameState = 4;
				gameStateTime = 0;
				stateValue = 0;
				break;
			case 4: stateValue = 0; break;
		}

		// draw animation
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		batch.disableBlending();
		if (stateValue>=0) {
			// The background slides in over the first quarter of stateValue: at 0.125 scrollX is
			// 400.
			scrollX = (1-Math.min(4*stateValue,1))*800;
			batch.enableBlending ();
			batch.setColor(1,1,1,1);
			// The transition background sits directly left of the gallery background, so both
			// slide together.
			drawAtlasRegion (mainGame.backgroundTransition, -800+scrollX, 0);
			batch.disableBlending();
			batch.draw (background, scrollX, 0);
		} else {
			batch.draw (background, 0, 0);
		}
		batch.enableBlending ();
        int i2 = 0;
        // draw cards
		batch.setColor(1,1,1,(1-middleFactor)*(1-middleFactor));
        for (int j=0; j<2; j++) {
            for (int i=0; i<5; i++) {
                // Skips empty slots and cards within 0.25 degrees of edge-on, where the width is
                // about zero.
                if (cardsWhich[i2]>=0 && Math.abs(180-(cardsRotation[i2] % 360))>0.25f) {
                    TextureAtlas.AtlasRegion card = cards[cardsWhich[i2]];
                    
                    // scale and offset for different sides
                    float r = ((cardsRotation[i2] % 720)+720) % 720;
                    // Works out to 55 + 55*cos(r): r = 0 gives 110, 90 gives 55, 180 gives 0.
                    float w = 55+(float)(Math.sin(((((r%360)+90)%360)) *Math.PI/180)*55);
                    w *= XscaleFactor;
                    float h = 110*YscaleFactor;
                    float x = i*124+26+(110-w)*0.5f;
                    float y = j*123+132+(110-h)*0.5f;
                    // horizontal position of the enlarged card in the middle
                    float x2 = (530 + (270-270*w/110))*0.5f;
                    
                    w = (1-middleFactor)*w + 270*w/110*middleFactor;
                    h = (1-middleFactor)*h + middleFactor*270;
                    x = (1-middleFactor)*x + middleFactor*x2;
                    y = (1-middleFactor)*y + 105f*middleFactor;
                    
                    // front side while turned less than 180 or more than 540 degrees
                    drawAtlasRegionEx (((r<180) || (r>(180+360))) ? card : cardback, x, y, w, h);
                }
            	
                i2 += 1;
            }
        }

		batch.setColor(1,1,1,1);
		// draw photo
		drawAtlasRegion (photo, photoX, 0);
		// The thumbnail of the highest unlocked card rides with the photo panel.
		if (photoCard>=0) drawAtlasRegionEx (cards[photoCard], 620+photoX, 4, 142, 142);

		batch.end();
		time += delta;

		// Screen changes happen after batch.end so the batch is not left open.
		if (continueToGame) {
			state.bonusGame = false;
			game.setScreen (new GameLoadingScreen(game));
		}
		if (backToMenu) {
			state.bonusGame = false;
			game.setScreen (new StartScreen(game));
		}
		
	}

	@Override
	public void resume() {
		musicIsPlaying = false;
	}
	
	@Override
	public void show() {
		// Loads the sounds, regions and batch that render needs, and restarts the animation from
		// state -1.
		soundManager.load (SoundManager.ssBONUSGAME);
		background = state.findAtlasRegion("gallerybackground");
		photo = state.findAtlasRegion("photo");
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
		batch = new SpriteBatch ();
		batch.getProjectionMatrix().setToOrtho2D(0,0,800,480);
		
        gameState = -1;
        gameStateTime = 0;
	}

	@Override
	public void hide() {
		// Stops and disposes the shared sound manager as well as the batch.
		soundManager.stopAll();
		soundManager.dispose();
		batch.dispose();
	}

}
