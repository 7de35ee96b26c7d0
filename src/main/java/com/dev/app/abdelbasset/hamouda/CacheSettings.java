package com.dev.app.abdelbasset.hamouda;

/** The app's fixed cache settings. */
public final class CacheSettings {
	/** Downloaded tracks are kept offline. */
	public static boolean keepCached() {
		return true;
	}

	/** Queued downloads are resumed when a screen syncs its list with the cache. */
	public static boolean isAutoDownloadEnabled() {
		// Both settings are constants; nothing changes them while the app runs.
		return true;
	}
}
