/*
 * Static lookups only; the private constructor keeps the class from being instantiated, and
 * getPlayerType never reads its context.
 */
package com.ixlerel.dev470543.app678250;

import android.content.Context;

/** The app's player settings. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The app has no setting for the player type: every screen streams. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
