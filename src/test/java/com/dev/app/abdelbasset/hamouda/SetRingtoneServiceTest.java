/*
 * Drives SetRingtoneService's intent handling against a fake media store provider and records the
 * local broadcasts it sends. The test sends one asset that exists and one that does not, then
 * checks the order of the broadcasts and the file copied to the public ringtones directory. It
 * also checks the row inserted into the provider and the default ringtone uri that results. The
 * static inserted field is the only state shared between the fake provider and the assertions.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * The prefix of every extra and action name the service uses. The receiver strips it off so
	 * results hold the bare action names.
	 */
	private static final String P = "com.dev.app.abdelbasset.hamouda.SetRingtoneService.";
	/**
	 * Static because Robolectric creates the provider instance itself. It holds only the most
	 * recently inserted row.
	 */
	static ContentValues inserted;

	// stands in for the media store: keeps the inserted row and calls every uri audio
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Appends id 7 to the given uri, which is why the default ringtone uri checked at the end
		 * has 7 as its last segment.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { inserted = values; return ContentUris.withAppendedId(uri, 7); }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	@Test
	public void copiesAnAssetAndSetsItAsDefaultOrReportsTheMissingFile() throws Exception {
		// Registers the fake under MediaStore's authority so the service's inserts and type
		// lookups reach it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// onHandleIntent is called directly on the created service, so each request runs
		// synchronously on the test thread.
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		List<String> results = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				results.add(intent.getAction().substring(P.length()));
			}
		}, filter);

		// The existing asset is sent first, so the expected broadcasts are RINGTONE_SET followed
		// by ERROR for the missing file.
		for (String asset : new String[] {"sample.mp3", "missing.mp3"}) {
			service.onHandleIntent(new Intent().putExtra(P + "AUDIO_FOLDER", "")
					.putExtra(P + "AUDIO_ITEM", new AudioItem("Bell", "", asset, AudioItem.Type.ASSET))
					.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		}
		// Local broadcasts are delivered through the main looper, and idling it flushes them
		// before the assertions run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "sample.mp3");
		// The copy must be as long as the asset's available byte count, so a truncated copy fails
		// here.
		assertEquals(service.getAssets().open("sample.mp3").available(), copy.length());
		assertEquals(copy.getAbsolutePath(), inserted.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// The default ringtone setting must point at the uri the fake insert returned.
		assertEquals("7", RingtoneManager.getActualDefaultRingtoneUri(service, RingtoneManager.TYPE_RINGTONE).getLastPathSegment());
	}
}
