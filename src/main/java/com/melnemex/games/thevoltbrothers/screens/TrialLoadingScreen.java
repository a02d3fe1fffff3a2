/*
 * Shows the shared transition image for a few frames, then switches to the trial screen. show()
 * builds an 800x480 batch that render() needs and hide() disposes, so show must run before render.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.MainGame;

public class TrialLoadingScreen extends AbstractScreen {
	public TrialLoadingScreen(Game game) {
		super(game);
		mainGame = (MainGame)game;
	}
	
	float time = 0.0f;
	int frames = 0;
	MainGame mainGame;
	SpriteBatch batch;	
	
	
	/**
	 * Converts a top-down y into the batch's bottom-up space: a 480-tall region with no offset at
	 * y 0 is drawn at 0.
	 */
	public void drawAtlasRegion(TextureAtlas.AtlasRegion region, float x, float y) {
        batch.draw(region, region.offsetX + x, 480 - (region.offsetY + region.getRegionHeight() + y));
    }	
	
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		batch.begin();
		batch.enableBlending();
		batch.setColor(1, 1, 1, 1);
		drawAtlasRegion(((MainGame)game).backgroundTransition, 0, 0);
		batch.end();		
	
		time += delta;
		// The post-increment lets frames 0 to 2 pass, so the fourth render always switches; a key
		// or touch after 0.1 s switches sooner.
		if (frames++ >= 3 || (time > 0.1 && (Gdx.input.isKeyPressed(Keys.ANY_KEY) || Gdx.input.justTouched()))) {
			game.setScreen(new TrialScreen(game));
		}		
	}

	@Override
	public void show() {
	    System.gc();
		batch = new SpriteBatch();		
        batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
	}

	@Override
	public void hide() {
	    batch.dispose();
	}
}
