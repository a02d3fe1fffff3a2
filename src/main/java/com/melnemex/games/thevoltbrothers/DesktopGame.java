package com.melnemex.games.thevoltbrothers;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * The desktop start: an 800x480 window. A level number as the first argument starts that level.
 */
public class DesktopGame {
	public static void main(String[] args) {
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("The Volt Brothers");
		config.setWindowedMode(800, 480);
		int level = (args.length > 0) ? Integer.parseInt(args[0]) : -1;
		new Lwjgl3Application(new MainGame(Constants.targetDESKTOP, true, level, null, new ActionResolver() {
			@Override
			public void openURL(String url) {
				Gdx.net.openURI(url);
			}
		}), config);
	}
}
