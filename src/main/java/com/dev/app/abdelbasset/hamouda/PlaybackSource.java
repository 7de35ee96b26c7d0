package com.dev.app.abdelbasset.hamouda;

/** How podcast tracks are played. */
public enum PlaybackSource {
	/**
	 * PodcastPreferences falls back to this name when no source is stored.
	 */
	STREAM
}
