package com.melnemex.games.thevoltbrothers;

/**
 * Target platform codes; 0 means the platform is not known.
 */
public final class Constants {
    public final static int targetUNKNOWN = 0;
    public final static int targetDESKTOP = 1;
    public final static int targetANDROID = 2;
}
