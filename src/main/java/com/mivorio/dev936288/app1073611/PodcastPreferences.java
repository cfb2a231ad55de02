/*
 * Always reports streaming playback; the context is not read.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Context;

/** The user's playback choices. */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
