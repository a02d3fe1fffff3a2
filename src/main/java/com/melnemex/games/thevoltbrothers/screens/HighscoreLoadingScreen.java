/*
 * Draws the transition background for a few frames and then always switches to the high score
 * screen. It uses the same timing rule as the game loading screen, and show must run before render
 * because render draws with the batch created there.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.MainGame;

public class HighscoreLoadingScreen extends AbstractScreen {
	MainGame mainGame;
	SpriteBatch batch;
    float time = 0;
    int frames = 0;
    
	public HighscoreLoadingScreen(Game game) {
		super(game);
		
		mainGame=(MainGame)game;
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
		// With no input, the switch comes on the fourth render; a key or fresh touch after 0.1 s
		// switches sooner.
		if (frames++>=3 || (time>0.1 && (Gdx.input.isKeyPressed(Input.Keys.ANY_KEY) || Gdx.input.justTouched()))) {
			// go to high score screen
			game.setScreen(new HighscoreScreen(game));
		}
	}

	@Override
	public void show() {
		System.gc();
		batch = new SpriteBatch ();
		batch.getProjectionMatrix().setToOrtho2D(0,0,800,480);
	}

	@Override
	public void hide() {
		batch.dispose();
	}
}
