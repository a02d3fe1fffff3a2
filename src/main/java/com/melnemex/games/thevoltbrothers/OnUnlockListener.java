package com.melnemex.games.thevoltbrothers;

/**
 * MainGame implements this with an empty method and uses itself when no listener is given.
 */
public interface OnUnlockListener {
    /**
     * Called when the app gets unlocked
     */
    public void onUnlock();
}
