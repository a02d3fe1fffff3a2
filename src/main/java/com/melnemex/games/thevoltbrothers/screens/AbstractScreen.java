package com.melnemex.games.thevoltbrothers.screens;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;

/**
 * Base of every screen: holds the game, and does nothing for the Screen methods a screen leaves
 * out.
 */
public abstract class AbstractScreen implements Screen {

	protected final Game game;

	public AbstractScreen(Game game) {
		this.game = game;
	}

	@Override
	public void render(float delta) {
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void show() {
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}

	@Override
	public void dispose() {
	}
}
