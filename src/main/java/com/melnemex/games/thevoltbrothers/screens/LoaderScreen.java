/*
 * Shows a static loading image while MainGame loads its assets. render draws the image each frame,
 * calls mainGame.loadIt once on the sixth frame, and from then on calls mainGame.manager.update
 * each frame, calling startIt whenever update reports that loading is done. show creates the
 * texture and batch and hide disposes them, so show must run before render.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.melnemex.games.thevoltbrothers.MainGame;

public class LoaderScreen extends AbstractScreen {

	SpriteBatch batch;
	TextureRegion background;

	float time = 0;
	int frames = 0;

	MainGame mainGame;
	
	public LoaderScreen(Game game) {
		super(game);
		mainGame = (MainGame)game;
	}
	
	@Override
	public void render(float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		batch.begin();
		batch.disableBlending();
		batch.draw(background, 0f, 0f);
		batch.enableBlending();
		batch.end();
		// start loading after a few frames, then poll the asset manager until done
		if (frames == 5) {
			mainGame.loadIt();	
		} else {
			if (frames > 5) {
				if (mainGame.manager.update()) {
					mainGame.startIt();
				}
			}
		}
		// frames only grows, and only show resets it, so loadIt runs once per showing.
		frames++;
	}

	@Override
	public void show() {  
		System.gc();
		frames = 0;
		// The region takes 800x480 pixels of the image, matching the projection, so it fills the
		// screen when drawn at the origin.
		background = new TextureRegion(new Texture(Gdx.files.internal("data/loadscreen.png")), 0, 0, 800, 480);  
		background.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
		background.getTexture().setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
		batch = new SpriteBatch();
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800, 480);
	}

	@Override
	public void hide() {
		batch.dispose();
		background.getTexture().dispose();
	}
	

}
