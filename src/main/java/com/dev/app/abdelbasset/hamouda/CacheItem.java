package com.dev.app.abdelbasset.hamouda;

/** One track's entry in the download cache, keyed by the track's uri in AudioCacheMap. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	public CacheState state = CacheState.NONE;
	/** The downloaded file is kept offline. */
	public boolean cached;
	/** Name of the file in the cache directory (see AudioCacheMap.getDownloadedPath). */
	public String fileName;
	/** The saved playback position. */
	public int progress;

	/** A fresh entry for keys the cache does not hold. */
	public static CacheItem empty() {
		// Each call returns a new instance, so a caller can change it without affecting other
		// entries.
		return new CacheItem();
	}
}
