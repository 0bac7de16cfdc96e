/*
 * Static helpers over the app's default SharedPreferences, turning stored strings back into enum
 * values.
 */
package com.dortario.burungnuri;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "playback_mode" preference (a PlaybackMode name), STREAM when unset. */
    static PlaybackMode getPlaybackMode(Context context) {
        // valueOf throws IllegalArgumentException for a stored string that names no PlaybackMode
        // constant.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name()));
    }
}
