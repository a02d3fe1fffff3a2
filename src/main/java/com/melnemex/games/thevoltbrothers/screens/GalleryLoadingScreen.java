/*
 * Shows the transition background for a few frames before switching to the gallery screen. A key
 * press or touch after 0.1 seconds switches earlier. show requests garbage collection and creates
 * the batch, and hide disposes it.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.MainGame;

public class GalleryLoadingScreen extends AbstractScreen {
	
	MainGame mainGame;
	
	SpriteBatch batch;
	
	float time = 0;	
	int frames = 0;
	
	public GalleryLoadingScreen(Game g) {
		super(g);
		mainGame = (MainGame)game;
	}
	
	public void drawAtlasRegion(TextureAtlas.AtlasRegion r, float dx, float dy) {		
		batch.draw(r, r.offsetX + dx, 480.0f - (r.offsetY + r.getRegionHeight() + dy));
	}
	
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		batch.enableBlending();
		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);
		drawAtlasRegion(mainGame.backgroundTransition, 0, 0);
		batch.end();
		// Because frames is post-incremented, the switch happens on the fourth render call at the
		// latest.
		time += delta;
		/* Switch to the gallery after a few frames, or earlier on key press or touch */
		if(frames++ >= 3 || (time > 0.1 && (Gdx.input.isKeyPressed(Keys.ANY_KEY) || Gdx.input.justTouched())) ) {
			game.setScreen(new GalleryScreen(game));
		}
	}
 
	@Override
	public void show() {
		// Asks the JVM for a collection before the gallery loads.
		System.gc();
		batch = new SpriteBatch();
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
	}
 
	
	
	@Override
	public void hide() {
		batch.dispose();
	}

}
