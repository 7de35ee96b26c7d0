package com.dev.app.abdelbasset.hamouda;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
	private static final String PLAYBACK_SOURCE_KEY = "playback_source";

	private PodcastPreferences() {
	}

	/** The playback source chosen in the app's preferences, STREAM by default. */
	public static PlaybackSource getPlaybackSource(Context context) {
		// The preference holds an enum constant's name; with none stored, STREAM's name is parsed.
		return PlaybackSource.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PLAYBACK_SOURCE_KEY, PlaybackSource.STREAM.name()));
	}
}
