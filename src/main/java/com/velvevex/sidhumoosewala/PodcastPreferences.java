/*
 * Answers the player-type setting; every caller gets PlayerType.STREAM, whatever context it
 * passes.
 */
package com.velvevex.sidhumoosewala;

import android.content.Context;

/**
 * Player settings. The app has one player, which streams.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
