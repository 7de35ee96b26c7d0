/*
 * Handles one request per intent on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from extras named under the P prefix, then picks the public directory
 * and media-store flag for that type. It copies the audio there, inserts a media-store row for the
 * copy and makes that row the system default for the type. A local broadcast whose action is P
 * plus RINGTONE_SET or ERROR is sent in every case.
 */
package com.dev.app.abdelbasset.hamouda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type; then broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix for both the extra keys and the broadcast actions, so senders and receivers must
	 * build names from the same string.
	 */
	private static final String P = "com.dev.app.abdelbasset.hamouda.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		// Any type other than notification or alarm keeps the ringtone directory and flag.
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String dirName = Environment.DIRECTORY_RINGTONES, flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			dirName = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		// Stays ERROR unless every step succeeds, from the copy through the insert to setting the
		// default.
		String result = "ERROR";
		try {
			File dir = Environment.getExternalStoragePublicDirectory(dirName);
			dir.mkdirs();
			// Named after the last segment of the item's uri, so a track with the same file name
			// overwrites an earlier copy.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			String cached = item.isAsset() ? null : AudioService.cachedPath(item.uri);
			// Source order: an asset, opened under folder when one is given, else the path
			// AudioService.cachedPath returns, else a network stream from the uri.
			try (InputStream in = item.isAsset()
					? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
					: cached != null ? new FileInputStream(cached) : new URL(item.uri).openStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// read returns -1 at end of stream, and the loop also stops on 0.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(flag, true);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(P + result));
	}
}
