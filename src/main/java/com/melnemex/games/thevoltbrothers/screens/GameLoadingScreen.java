/*
 * Draws the transition background for a few frames and then picks the next screen from GameState
 * flags in a fixed priority: code entry, tutorial, bonus game, trial gate, then the level itself.
 * Each of the first three flags is cleared as it is used, so the next pass through this screen
 * moves on to the next choice.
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

public class GameLoadingScreen extends AbstractScreen {
	MainGame mainGame;
	GameState state;
	SpriteBatch batch;
    float time = 0;
    int frames = 0;
    
	public GameLoadingScreen(Game game) {
		super(game);
		
		mainGame=(MainGame)game;
		state = ((MainGame)game).state;
		
	}
	
    public void drawAtlasRegion(TextureAtlas.AtlasRegion region, float x, float y) {
    	batch.draw(region, region.offsetX+x, 480-(region.offsetY+region.getRegionHeight()+y));
    }
	
	@Override
	public void render(float delta) {
		
		GL20 gl = Gdx.gl;
		gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		batch.begin();
		
		batch.enableBlending ();
		
		batch.setColor(1,1,1,1);
		drawAtlasRegion (mainGame.backgroundTransition, 0, 0);

		batch.end();
		time += delta;
		// frames is compared before incrementing, so with no input the switch comes on the fourth
		// render; a key or fresh touch after 0.1 s switches sooner.
		if (frames++>=3 || (time>0.1 && (Gdx.input.isKeyPressed(Input.Keys.ANY_KEY) || Gdx.input.justTouched()))) {
			// go to enter code screen
			if (state.enterCode) {
				state.enterCode=false;
				game.setScreen(new EnterCodeScreen(game));
			} else if (state.tutorial) {
				state.tutorial=false;
				game.setScreen(new TutorialScreen(game));
			} else if (state.bonusGame) {
				state.bonusGame=false;
				game.setScreen(new BonusGameScreen(game));
			} else if (state.levelToLoad >= 10 && (!state.fullVersion)) { 
				game.setScreen(new TrialScreen(game));
			} else {
				game.setScreen(new GameScreen(game));
			}
		}
	}

	@Override
	public void show() {
		// Requests a collection before the next screen allocates; render needs the batch created
		// here.
		System.gc();
		batch = new SpriteBatch ();
		batch.getProjectionMatrix().setToOrtho2D(0,0,800,480);
	}

	@Override
	public void hide() {
		batch.dispose();
	}
}
