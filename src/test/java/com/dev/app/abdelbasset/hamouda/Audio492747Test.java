/*
 * Drives the Audio492747 screen end to end under Robolectric. Each test builds its own AppHost,
 * starts a LocalServer and opens the screen. It then acts through row taps, context-menu picks,
 * options items and dialog buttons. Context entries are found by group id, the command number the
 * screen reads when an entry is chosen. Results are awaited with runUntil, which also runs any
 * service the screen starts. The forgetDownloads teardown clears the static download cache map and
 * the server delay between tests.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Audio492747's jobs, each from its own start as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio492747Test {
	/**
	 * The downloadable track's address, also used as the data source that the track-info test
	 * registers fake tags under.
	 */
	private static final String FILE = LocalServer.BASE + "/audio/audio492747.mp3";
	private static final String PLAY = "com.dev.app.abdelbasset.hamouda.audio.action.PLAY";

	/** Opens the screen and waits for its list: the podcast entry expands into its episodes. */
	private static Activity open(AppHost host) throws Exception {
		Activity a = host.open(Audio492747.class).get();
		// Waits up to 10 s for all five rows, three fixed tracks plus the two episodes.
		assertTrue(host.runUntil(() -> AppHost.rows(a).size() == 5, 10000));
		return a;
	}

	private static View row(Activity a, int position) {
		// rows forces a measure and layout first. Without it the RecyclerView has no holders, and
		// findViewHolderForAdapterPosition returns null.
		AppHost.rows(a);
		return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	/** The row's long-press menu. */
	private static ContextMenuBuilder menu(Activity a, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// createContextMenu calls the row's context-menu listener, the adapter's RowHolder, which
		// fills the builder as a real long press would.
		row(a, position).createContextMenu(menu);
		return menu;
	}

	/**
	 * Builds a fresh menu on every call, so the answer follows the current cache and player state.
	 */
	private static boolean offers(Activity a, int position, int group) {
		ContextMenuBuilder menu = menu(a, position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return true;
			}
		}
		return false;
	}

	/** Long-presses the row and picks the entry of the group. */
	private static void pick(Activity a, int position, int group) {
		ContextMenuBuilder menu = menu(a, position);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				// Hands the entry straight to the activity, as the framework does after the user
				// chooses it.
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// Fails when the row lacks the entry, for example DOWNLOAD on the live row.
		throw new AssertionError("row " + position + " offers no entry " + group);
	}

	/** Closes the track-info dialog with its OK button. */
	private static void closeInfo(AppHost host, Activity a) {
		press(host, DialogInterface.BUTTON_POSITIVE);
		// Robolectric prepares a managed dialog only when it creates it, a device on every
		// showDialog: the closed dialog is dropped so the next one is prepared as on a device.
		a.removeDialog(2);
	}

	private static void option(Activity a, int id) {
		// A bare menu item carrying only the id stands in for the user's tap on an options item.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean playing(AppHost host, Activity a, String title) throws Exception {
		AudioService service = host.service(AudioService.class);
		// All three must hold in the same check within 10 s: the service plays, the screen shows
		// the title, and the pause button is visible.
		return host.runUntil(() -> service.isPlaying() && title.equals(AppHost.text(a, R.id.track_title))
				&& shown(a, R.id.pause), 10000);
	}

	/** The text of a section of the shown track-info dialog, null when hidden or not shown. */
	private static String info(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dismissed dialog and a hidden section both give null, so assertNull checks that a
		// section was left out.
		TextView view = d != null && d.isShowing() ? (TextView) d.findViewById(id) : null;
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static void press(AppHost host, int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// idle runs the work the click queued, both looper tasks and any service it started.
		host.idle();
	}

	private static String shared(Activity a) {
		// getNextStartedActivity consumes the recorded intent, so successive calls check
		// successive shares in order.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The refresh spinner: the refresh action's progress bar in the action bar. */
	private static boolean spinning(View view) {
		// SeekBar is also a ProgressBar and is excluded, or the player's seek bar would count as
		// spinning. isShown also requires every ancestor to be visible.
		if (view instanceof ProgressBar && !(view instanceof SeekBar)) {
			return view.isShown();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (spinning(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@After
	public void forgetDownloads() {
		// Reset so that one test's slow server cannot slow later tests.
		LocalServer.audioDelayMillis = 0;
		// the cache maps are static, as on a device where the process lives on
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	@Test
	public void opensWithItsTracks() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			assertEquals("Sound Studio", ((AppCompatActivity) a).getSupportActionBar().getTitle());
			assertEquals(List.of("Studio take | A studio take shipped with the app |",
					"Studio download | A studio take loaded from the server |",
					"Studio live | The studio broadcasting live |",
					"Episode 1 | First episode |", "Episode 2 | Second episode |"), AppHost.rows(a));
			// Nothing has played yet, so the player area shows the placeholder title and a zero
			// total.
			assertEquals("No track", AppHost.text(a, R.id.track_title));
			assertEquals("0:00", AppHost.text(a, R.id.time_total));
		}
	}

	@Test
	public void tapOnARowPlaysAssetFileOrStream() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			row(a, 0).performClick();
			assertTrue(playing(host, a, "Studio take"));
			// The shadow media player gives every source 30000 ms, shown as "0:30".
			assertEquals("0:30", AppHost.text(a, R.id.time_total));
			row(a, 1).performClick();
			assertTrue(playing(host, a, "Studio download"));
			row(a, 2).performClick();
			assertTrue(playing(host, a, "Studio live"));
			// Row 2 is the live stream, and the service reports it as streaming.
			assertTrue(host.service(AudioService.class).isStreaming());
		}
	}

	@Test
	public void controlsAndMenuStopAndGoToCurrent() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			AudioService service = host.service(AudioService.class);
			row(a, 0).performClick();
			assertTrue(playing(host, a, "Studio take"));
			click(a, R.id.pause);
			assertTrue(host.runUntil(() -> service.isPaused() && shown(a, R.id.play), 10000));
			click(a, R.id.play);
			assertTrue(playing(host, a, "Studio take"));
			host.passTime(5000);
			// passTime advances the looper clock by 5000 ms, and the player's position follows,
			// shown as "0:05".
			assertEquals("0:05", AppHost.text(a, R.id.time_current));
			// the user drags the seek bar
			SeekBar bar = a.findViewById(R.id.seekbar);
			// Only the listener is called, with fromUser true as for a drag. The label updates at
			// once, and the service's position must reach 20000 ms within a 1000 ms tolerance.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
			assertEquals("0:20", AppHost.text(a, R.id.time_current));
			assertTrue(host.runUntil(() -> Math.abs(service.getCurrentPosition() - 20000) < 1000, 10000));
			click(a, R.id.next);
			assertTrue(playing(host, a, "Studio download"));
			click(a, R.id.prev);
			assertTrue(playing(host, a, "Studio take"));

			option(a, R.id.stop);
			assertTrue(host.runUntil(() -> service.isStopped() && shown(a, R.id.play), 10000));
			// After Stop the title is emptied rather than set back to "No track", and the screen
			// then has no current track to go to.
			assertEquals("", AppHost.text(a, R.id.track_title));
			assertEquals("0:00", AppHost.text(a, R.id.time_current));
			option(a, R.id.goto_current_track);
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void shuffleAndRepeatFromTheMenu() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			AudioService service = host.service(AudioService.class);
			option(a, R.id.shuffle_mode_on);
			option(a, R.id.repeat_mode_single);
			// Running onPrepareOptionsMenu on a freshly inflated menu shows which modes the screen
			// marks as checked.
			Menu menu = new MenuBuilder(a);
			a.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
			a.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

			row(a, 0).performClick();
			assertTrue(playing(host, a, "Studio take"));
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
			// the 30 s track ends and starts again
			host.passTime(31000);
			assertTrue(playing(host, a, "Studio take"));
			// A position under 2000 ms after 31 s have passed proves the track restarted rather
			// than played on.
			assertTrue(service.getCurrentPosition() < 2000);

			option(a, R.id.repeat_mode_off);
			option(a, R.id.shuffle_mode_off);
			assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
			// without repeat the end of the track goes on to the next one
			host.passTime(31000);
			// With shuffle off, the end of row 0 leads to row 1.
			assertTrue(playing(host, a, "Studio download"));
		}
	}

	@Test
	public void sharesWhatPlaysOrTheChosenTrack() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			row(a, 1).performClick();
			assertTrue(playing(host, a, "Studio download"));
			option(a, R.id.share);
			// A file track is shared with its address appended after the title.
			assertEquals("Listening to Studio download " + FILE, shared(a));
			// from a row: the asset without a link, the stream with its address
			pick(a, 0, 4);
			// The screen's share entry gives only the title for the asset and the stream's address
			// for the live row.
			assertEquals("Listening to Studio take", shared(a));
			pick(a, 2, 4);
			assertEquals("Listening to Studio live " + LocalServer.BASE + "/stream", shared(a));
		}
	}

	@Test
	public void trackInfoShowsTagsStatusPageAndFallbacks() throws Exception {
		AppHost host = new AppHost();
		String goodPage = LocalServer.statusPage;
		try (LocalServer server = new LocalServer()) {
			// The key must equal the URL and empty headers that StreamInfoTask passes, or the
			// shadow retriever returns no tags.
			DataSource file = DataSource.toDataSource(FILE, Collections.<String, String>emptyMap());
			ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
			ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
			Activity a = open(host);

			// a file's tags
			pick(a, 1, 6);
			// The dialog is filled only after the background read reports, hence the wait on its
			// title.
			assertTrue(host.runUntil(() -> "Studio download".equals(info(R.id.title_text)), 10000));
			assertEquals("The Band", info(R.id.artist_text));
			assertEquals("2001", info(R.id.year_text));
			// No album tag was registered, so that section stays hidden.
			assertNull(info(R.id.album_text));
			assertEquals("A studio take loaded from the server", info(R.id.description_text));
			closeInfo(host, a);

			// the stream's 7.html status page
			pick(a, 2, 6);
			assertTrue(host.runUntil(() -> info(R.id.shoutcast_text) != null, 10000));
			// The page's song title sits under the station title with its comma kept, since the
			// parser splits into at most seven parts.
			assertEquals("Studio live\n\nTest Song, Live", info(R.id.title_text));
			assertTrue(info(R.id.shoutcast_text).startsWith("Server is online\nListeners: 5 (4 unique)"));
			closeInfo(host, a);

			// a page that is no status page: title and description only, and that stream's page is
			// not asked again
			LocalServer.statusPage = "<html><body>Icecast</body></html>";
			pick(a, 2, 6);
			assertTrue(host.runUntil(() -> "Studio live".equals(info(R.id.title_text)), 10000));
			assertNull(info(R.id.shoutcast_text));
			closeInfo(host, a);
			LocalServer.statusPage = goodPage;
			pick(a, 2, 6);
			assertTrue(host.runUntil(() -> "Studio live".equals(info(R.id.title_text)), 10000));
			assertNull(info(R.id.shoutcast_text));
			// The description still shows when the status section is left out.
			assertEquals("The studio broadcasting live", info(R.id.description_text));
			closeInfo(host, a);

			// an asset that cannot be opened
			((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "gone.mp3";
			pick(a, 0, 6);
			// The asset uri now names a file missing from assets, so the read fails and the screen
			// reports it in a toast.
			assertTrue(host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			// Restored in finally because statusPage is static and shared with later tests.
			LocalServer.statusPage = goodPage;
		}
	}

	/** Stands in for the media store the sounds are registered with. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static, so ids keep rising across tests in one JVM and every insert gets a distinct
		 * content uri.
		 */
		private static int next;
		@Override public boolean onCreate() { return true; }
		/**
		 * A non-null uri is what SetRingtoneService stores as the default. The other operations
		 * return empty results, which these tests never need.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++next); }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	/** The user's choice in the system's "modify system settings" screen. */
	private static void allowWriteSettings(AppHost host, boolean allowed) {
		// Changing system settings is governed by an app-op, and MODE_ERRORED makes the system
		// report that the app may not write settings.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void ringtoneNotificationAndAlarmWithTheirPermissions() throws Exception {
		AppHost host = new AppHost();
		// Registered under the media store's authority, so the service's insert reaches this fake.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			allowWriteSettings(host, false);
			// refused: the user does not open the system settings
			pick(a, 0, 1);
			press(host, DialogInterface.BUTTON_NEGATIVE);
			// Declining the explanation dialog must not open the settings screen.
			assertNull(shadowOf(a).getNextStartedActivityForResult());

			// ringtone: the settings screen, then the storage permission
			pick(a, 0, 1);
			press(host, DialogInterface.BUTTON_POSITIVE);
			Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
			allowWriteSettings(host, true);
			// Returning from settings with the op now allowed leads the screen on to ask for
			// storage.
			shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
			assertEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
			shadowOf(host.app).grantPermissions(storage);
			// The grant is recorded in the shadow before the callback is delivered, as the system
			// does.
			a.onRequestPermissionsResult(1, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE) != null, 10000));

			// notification sound: both granted now, so at once; a live stream is refused
			pick(a, 2, 2);
			// The stream is refused before any permission check or service start.
			assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
			pick(a, 1, 2);
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null, 10000));

			// alarm: the storage permission is denied
			shadowOf(host.app).denyPermissions(storage);
			pick(a, 0, 3);
			a.onRequestPermissionsResult(3, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
			// There is nothing to wait for, so this only runs the looper and services for 500 ms,
			// giving any started job time to set an alarm.
			host.runUntil(() -> false, 500);
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
		}
	}

	@Test
	public void expandableListLoadsExpandsSavesAndSpins() throws Exception {
		AppHost host = new AppHost();
		// Opened before the server starts and destroyed inside its block, so the reopening at the
		// end finds no server.
		ActivityController<Audio492747> first = host.open(Audio492747.class);
		try (LocalServer server = new LocalServer()) {
			Activity a = first.get();
			// nothing saved yet: the list is expanded from the feed, then saved
			assertTrue(host.runUntil(() -> AppHost.rows(a).size() == 5, 10000));
			// The expanded list is written to this file in the app's files directory.
			assertTrue(host.runUntil(() -> new File(a.getFilesDir(), "Audio492747_playlist.json").exists(), 10000));
			row(a, 2).performClick();
			assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
			assertFalse(spinning(a.getWindow().getDecorView()));
			option(a, R.id.refresh);
			// The spinner must show right after the refresh, before the looper has run the load.
			assertTrue(spinning(a.getWindow().getDecorView()));
			assertTrue(host.runUntil(() -> !spinning(a.getWindow().getDecorView()), 10000));
			assertEquals(5, AppHost.rows(a).size());
			// the playing track stays current in the refreshed list
			assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.row_marker).getVisibility());
			// Destroyed while the server is still up, so that only the saved file can supply the
			// reopened screen.
			first.pause().stop().destroy();
			host.idle();
		}
		// opened again while the feed's server is away: the saved list is loaded
		Activity again = open(host);
		// Episode 2 as the last row shows the saved expansion was loaded without the feed.
		assertEquals("Episode 2 | Second episode |", AppHost.rows(again).get(4));
	}

	@Test
	public void downloadsCancelDeleteRestartAndContextPlayback() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			AudioService service = host.service(AudioService.class);
			// a file offers downloads, an asset and the stream do not
			assertTrue(offers(a, 1, PlaylistAdapter.DOWNLOAD));
			assertFalse(offers(a, 0, PlaylistAdapter.DOWNLOAD));
			assertFalse(offers(a, 2, PlaylistAdapter.DOWNLOAD));

			// download, then cancel it while it waits for the slow server
			LocalServer.audioDelayMillis = 2000;
			pick(a, 1, PlaylistAdapter.DOWNLOAD);
			// The 2 s server delay keeps the download queued or running, so the rebuilt menu
			// offers Cancel.
			pick(a, 1, PlaylistAdapter.CANCEL_DOWNLOAD);
			assertTrue(host.runUntil(() -> offers(a, 1, PlaylistAdapter.DOWNLOAD), 10000));
			LocalServer.audioDelayMillis = 0;
			// Once cancelled, the row shows no status line.
			assertEquals("Studio download | A studio take loaded from the server |", AppHost.rows(a).get(1));

			// download and play: the row shows the copy, the player plays it
			pick(a, 1, PlaylistAdapter.DOWNLOAD_AND_PLAY);
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).endsWith("Available offline |"), 10000));
			assertTrue(playing(host, a, "Studio download"));
			// The player uses the downloaded copy, not a network stream.
			assertFalse(service.isStreaming());

			// context pause, resume, restart and stop
			pick(a, 1, PlaylistAdapter.PAUSE);
			assertTrue(host.runUntil(service::isPaused, 10000));
			pick(a, 1, PlaylistAdapter.RESUME);
			assertTrue(playing(host, a, "Studio download"));
			host.passTime(5000);
			// The track is current and playing, so Restart is offered. It must bring the position
			// back under 1000 ms.
			pick(a, 1, PlaylistAdapter.RESTART);
			assertTrue(host.runUntil(() -> service.getCurrentPosition() < 1000, 10000));
			pick(a, 1, PlaylistAdapter.STOP);
			assertTrue(host.runUntil(() -> service.isStopped() && shown(a, R.id.play), 10000));

			// context play, then delete the copy
			pick(a, 1, PlaylistAdapter.PLAY);
			assertTrue(playing(host, a, "Studio download"));
			pick(a, 1, PlaylistAdapter.DELETE_DOWNLOAD);
			// Deleting the copy returns the row to the download entries.
			assertTrue(host.runUntil(() -> offers(a, 1, PlaylistAdapter.DOWNLOAD), 10000));
			assertEquals("Studio download | A studio take loaded from the server |", AppHost.rows(a).get(1));

			// a plain download
			pick(a, 1, PlaylistAdapter.DOWNLOAD);
			// A plain download without playing still marks the row as available offline.
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).endsWith("Available offline |"), 10000));
		}
	}
}
