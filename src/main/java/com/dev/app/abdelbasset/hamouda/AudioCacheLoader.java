package com.dev.app.abdelbasset.hamouda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME (in the app's files dir) and publishes its map through
 * AudioCacheService.putCacheMap; answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.dev.app.abdelbasset.hamouda.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The same FILENAME is echoed in every broadcast, so receivers can tell which load ended,
		// failures included.
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try {
			// putCacheMap is reached only when load succeeds. On any failure nothing is published.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (Exception e) {
			// Any other failure, such as bad JSON or an unknown state name, is reported as ERROR.
			result = "ERROR";
		}
		// The action ends in the result word, so each outcome is a separate action. A missing
		// MERGE_AND_DELETE is sent as false.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast." + result)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)));
	}
}
