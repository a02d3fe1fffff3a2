/*
 * Shows the transition background briefly, then switches to ArchievementsScreen. The batch is
 * created in show and disposed in hide, so render needs show to have run first.
 */
package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.melnemex.games.thevoltbrothers.MainGame;

public class ArchievementsLoadingScreen extends AbstractScreen {
	// Batch de Sprites para todos los gráficos
	SpriteBatch batch;

	MainGame mainGame;

	float time = 0;
	int frames = 0;

	public ArchievementsLoadingScreen(
			Game game) {
		super(game);
		mainGame = (MainGame) game;
	}

	public void drawAtlasRegion(
			TextureAtlas.AtlasRegion region,
			float x,
			float y) {
		// Atlas offsets and y count down from the top of the 480-high view, while the batch draws
		// from the bottom-left. Example: offsetY 20, region height 100, y 0 gives a bottom edge at
		// 480 - 120 = 360.
		batch.draw(region, region.offsetX + x, (480.0f - (region.offsetY + region.getRegionHeight() + y)));
	}

	@Override
	public void render(
			float delta) {
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		batch.begin();
		batch.enableBlending();
		batch.setColor(1.0f, 1.0f, 1.0f, 1.0f);

		drawAtlasRegion(mainGame.backgroundTransition, 0, 0);

		batch.end();

		time += delta;
		// With the post-increment, frames reads 0, 1, 2 on the first three renders, so the switch
		// comes on the fourth at the latest. A key or touch only counts once more than 0.1 s has
		// passed.
		if ((frames++ >= 3) || ((time > 0.1) && (Gdx.input.isKeyPressed(Input.Keys.ANY_KEY) || Gdx.input.justTouched()))) {
			game.setScreen(new ArchievementsScreen(game));
		}
	}

	@Override
	public void show() {
		System.gc();

		batch = new SpriteBatch();
		// The 800x480 view is what the 480.0f flip in drawAtlasRegion assumes.
		batch.getProjectionMatrix().setToOrtho2D(0, 0, 800.0f, 480.0f);
	}

	@Override
	public void hide() {
		batch.dispose();
	}
}
