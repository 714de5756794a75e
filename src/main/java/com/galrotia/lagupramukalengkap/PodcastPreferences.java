/*
 * A static holder that always reports the streaming player type; the context argument is never
 * read.
 */
package com.galrotia.lagupramukalengkap;

import android.content.Context;

/**
 * The player settings. The app has no settings screen: the player streams.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
