package com.melnemex.games.thevoltbrothers;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
