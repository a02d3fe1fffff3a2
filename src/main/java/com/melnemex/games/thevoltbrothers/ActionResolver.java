package com.melnemex.games.thevoltbrothers;

/**
 * What the game asks of the platform it runs on.
 */
public interface ActionResolver {
	/**
	 * Opens the address in the platform's browser.
	 */
	public void openURL(String url);
}
