/*
 * Opens a link by starting an ACTION_VIEW activity for the parsed URI from the context that the
 * resolver was built with.
 */
package com.melnemex.games.thevoltbrothers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Android's answers to what the game asks of the platform.
 */
public class AndroidActionResolver implements ActionResolver {

	private final Context mContext;

	public AndroidActionResolver(Context context) {
		mContext = context;
	}

	@Override
	public void openURL(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Starting an activity from a Context that is not an Activity requires the new-task flag;
		// without it the start throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
