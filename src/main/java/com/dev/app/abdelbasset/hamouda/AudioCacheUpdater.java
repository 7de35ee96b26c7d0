package com.dev.app.abdelbasset.hamouda;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME (not the service's current one)
 * that KEY was downloaded to PATH; answers SAVED or ERROR with KEY, PATH, AUTOPLAY and
 * AUTOPLAY_INTENT as received.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.dev.app.abdelbasset.hamouda.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY"), path = intent.getStringExtra(EXTRA + "PATH");
		String result = "SAVED";
		try {
			// a map still held in memory is updated too, or switching back to it would lose the entry
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			File file = getFileStreamPath(filename);
			// With no map in memory, the file on disk is read, or an empty map is started if there
			// is no file yet; the whole map is then written back.
			if (map == null) map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			// Only the base name of PATH is kept, e.g. /x/y/a.mp3 is stored as a.mp3.
			map.setDownloadingFile(key, new File(path).getName());
			map.setFlag(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(file);
		} catch (Exception e) {
			result = "ERROR";
		}
		// The autoplay extras go back unchanged so the receiver can start playback once the entry
		// is saved.
		Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "KEY", key)
				.putExtra(EXTRA + "PATH", path)
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
	}
}
