package com.dev.app.abdelbasset.hamouda;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to that file in the app's files
 * dir; answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.dev.app.abdelbasset.hamouda.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Started with startForegroundService, so each start enters the foreground. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	/** The small notification of the cache's foreground workers (channel made by AudioCacheService). */
	static void startForeground(Service service) {
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.app_name))
				.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// FILENAME is both the key of the map in AudioCacheService and the file name in the files
		// dir, so one string names the map in memory and the file on disk.
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		try {
			// A missing map counts as a failed write, so the caller gets ERROR rather than no
			// reply.
			if (map == null) throw new IOException("no cache map for " + filename);
			map.save(getFileStreamPath(filename));
		} catch (IOException e) {
			result = "ERROR";
		}
		// FILENAME goes back with the reply so a listener can tell which cache file was written.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", filename));
	}
}
