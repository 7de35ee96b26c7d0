package com.dev.app.abdelbasset.hamouda;

/** What the screens ask of the download cache; keys are track uris. */
public interface IAudioCacheService {
	boolean queueDownload(String fromUri);
	void cancelDownload(String fromUri);
	boolean isDownloaded(String fromUri);
	CacheItem getCacheItem(String fromUri);
	String getCachedPath(String fromUri);
	/**
	 * progress is the saved playback position, as in CacheItem.progress.
	 */
	void updateProgress(String fromUri, int progress);
}
