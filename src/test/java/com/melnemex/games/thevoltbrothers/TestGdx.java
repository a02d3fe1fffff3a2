package com.melnemex.games.thevoltbrothers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.backends.headless.mock.input.MockInput;
import com.badlogic.gdx.graphics.GL20;

/**
 * The headless backend with a GL stand-in, an 800x480 screen at 60 frames a second and an input
 * stand-in that a test touches and presses keys on, as the desktop start's window would.
 */
public class TestGdx {

	public static class TestInput extends MockInput {
		public boolean touched, justTouched;
		public int x, y, key = -1;

		@Override public boolean isTouched() { return touched; }
		@Override public boolean isTouched(int pointer) { return pointer == 0 && touched; }
		@Override public boolean justTouched() { return justTouched; }
		@Override public int getX() { return x; }
		@Override public int getX(int pointer) { return x; }
		@Override public int getY() { return y; }
		@Override public int getY(int pointer) { return y; }
		@Override public boolean isKeyPressed(int k) { return key >= 0 && (k == key || k == -1); }
	}

	public static final TestInput input = new TestInput();
	public static int exits = 0;
	private static Application app;

	/** Starts the backend once, then gives each test its own preferences folder. */
	public static synchronized void start() {
		if (app == null) {
			HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
			config.preferencesDirectory = ".prefs/thevoltbrothers-test-" + System.nanoTime() + "/";
			final Application real = new HeadlessApplication(new ApplicationAdapter() {}, config);
			app = (Application) Proxy.newProxyInstance(TestGdx.class.getClassLoader(), new Class<?>[] { Application.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							if (method.getName().equals("exit")) {
								exits++;
								return null;
							}
							return method.invoke(real, args);
						}
					});
		}
		Gdx.app = app;
		standIns();
	}

	/** The GL, the 800x480 screen at 60 frames a second and the input that the tests drive. */
	public static void standIns() {
		GL20 gl = (GL20) Proxy.newProxyInstance(TestGdx.class.getClassLoader(), new Class<?>[] { GL20.class },
				new InvocationHandler() {
					int names = 1;
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("glGetShaderiv") || name.equals("glGetProgramiv")) {
							((IntBuffer) args[2]).put(0, 1);
						}
						Class<?> type = method.getReturnType();
						if (type == int.class) return name.startsWith("glGen") || name.startsWith("glCreate") ? names++ : 0;
						if (type == boolean.class) return false;
						if (type == String.class) return "";
						return null;
					}
				});
		Gdx.gl = gl;
		Gdx.gl20 = gl;
		Gdx.graphics = new MockGraphics() {
			@Override public float getDeltaTime() { return 1 / 60f; }
			@Override public int getWidth() { return 800; }
			@Override public int getHeight() { return 480; }
			@Override public GL20 getGL20() { return Gdx.gl20; }
		};
		Gdx.input = input;
		release();
		input.key = -1;
	}

	/** Empties every store the game keeps, as on a fresh install. */
	public static void clearStores() {
		for (String name : new String[] { "preferences", "onlinestate", "archievements", "unlockedcards", "bonusstate", "highscore" }) {
			Gdx.app.getPreferences(GameState.PREFERENCES_PREFIX + name).clear();
			Gdx.app.getPreferences(GameState.PREFERENCES_PREFIX + name).flush();
		}
	}

	/** A GameState on empty stores, made and started as MainGame.loadIt does. */
	public static GameState freshState() {
		start();
		clearStores();
		GameState state = new GameState(Constants.targetDESKTOP);
		state.preinit();
		state.init();
		return state;
	}

	/** The game as the desktop start makes it, created. */
	public static MainGame desktopGame(int level, ActionResolver resolver) {
		MainGame game = new MainGame(Constants.targetDESKTOP, true, level, null, resolver);
		game.create();
		return game;
	}

	/** From the start through loader, video (skipped by a key) and start screen to the menu. */
	public static MainGame toMenu(ActionResolver resolver) {
		MainGame game = desktopGame(-1, resolver);
		until(game, com.melnemex.games.thevoltbrothers.screens.VideoScreen.class, 20);
		frames(game, 15);
		press(game, com.badlogic.gdx.Input.Keys.SPACE);
		until(game, com.melnemex.games.thevoltbrothers.screens.MainMenuScreen.class, 10);
		frames(game, 80);
		return game;
	}

	/** Touches menu row i. */
	public static void choose(MainGame game, int row) {
		tap(game, 200, 101 + 59 * row + 28);
	}

	/** Touches menu row i and waits until its submenu has slid in. */
	public static void menu(MainGame game, int row) {
		choose(game, row);
		frames(game, 120);
	}

	public static void frames(MainGame game, int count) {
		for (int i = 0; i < count; i++) {
			game.render();
			input.justTouched = false;
		}
	}

	/** Renders until the screen is of the given class, failing after maxFrames. */
	@SuppressWarnings("unchecked")
	public static <T extends Screen> T until(MainGame game, Class<T> screen, int maxFrames) {
		for (int i = 0; i < maxFrames; i++) {
			if (screen.isInstance(game.getScreen())) {
				return (T) game.getScreen();
			}
			frames(game, 1);
		}
		throw new AssertionError("no " + screen.getSimpleName() + " after " + maxFrames + " frames, at "
				+ game.getScreen().getClass().getSimpleName());
	}

	/** Touches the 800x480 point for a few frames, then lifts. */
	public static void tap(MainGame game, float x, float y) {
		input.x = (int) x;
		input.y = (int) y;
		input.touched = true;
		input.justTouched = true;
		frames(game, 3);
		release();
		frames(game, 2);
	}

	public static void release() {
		input.touched = false;
		input.justTouched = false;
	}

	public static void press(MainGame game, int key) {
		input.key = key;
		frames(game, 2);
		input.key = -1;
		frames(game, 2);
	}
}
