/*
 * Robolectric tests that drive the Audio492755 screen as a user would, each against a fresh
 * LocalServer and AppHost opened in try-with-resources. Small helpers reach the screen's parts:
 * the RecyclerView rows, each row's context menu built through ContextMenuBuilder, view clicks,
 * options items sent as RoboMenuItem, and the AudioService's play state. The tests share static
 * state: LocalServer.statusPage, LocalServer.audioDelayMillis and the data sources registered with
 * ShadowMediaMetadataRetriever. restoreServer puts that state back after every test so later tests
 * see the defaults. The dialog and toast helpers read only the latest one shown, so each is called
 * right after the step that shows it.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The jobs of the Audio492755 screen, each run from the screen's start as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio492755Test {
	/**
	 * The share test expects this exact address in the share text, and the tag metadata is
	 * registered under this same string.
	 */
	private static final String FILE = LocalServer.BASE + "/audio/audio492755.mp3";
	private static final String STREAM = LocalServer.BASE + "/stream";
	/**
	 * The value is captured when the class loads, so restoreServer can put it back after a test
	 * replaces the page.
	 */
	private static final String STATUS_PAGE = LocalServer.statusPage;

	/**
	 * JUnit runs this after each test, including a failed one, because the static server fields
	 * and the data source registry would otherwise carry over into the next test.
	 */
	@After
	public void restoreServer() {
		LocalServer.statusPage = STATUS_PAGE;
		LocalServer.audioDelayMillis = 0;
		// Clears Robolectric's data source registry, so metadata added for FILE in one test does
		// not leak into another.
		DataSource.reset();
	}

	/** Opens the screen and waits for its list: the three tracks and the podcast feed's two episodes. */
	private static ActivityController<Audio492755> open(AppHost host) throws Exception {
		ActivityController<Audio492755> screen = host.open(Audio492755.class);
		// The list fills asynchronously, so it is polled for up to 10000 ms; runUntil returns
		// false on timeout and the assertion then fails.
		assertTrue(host.runUntil(() -> AppHost.rows(screen.get()).size() == 5, 10000));
		return screen;
	}

	private static View row(Activity a, int index) {
		// The rows call runs first and its result is unused. findViewHolderForAdapterPosition
		// gives null for a position with no bound holder, and the itemView access would then
		// throw.
		AppHost.rows(a);
		return ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	/** The row's context menu (a long press), as the adapter and the screen fill it. */
	private static ContextMenuBuilder menu(Activity a, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// View.createContextMenu fills the builder through the row's own listener and then up its
		// parents, as a long press would, without showing any menu.
		row(a, index).createContextMenu(menu);
		return menu;
	}

	/**
	 * Gives the titles in the order the menu holds them, so tests can check both which entries
	 * appear and in what order.
	 */
	private static List<String> entries(Activity a, int index) {
		ContextMenuBuilder menu = menu(a, index);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** Long-presses the row and picks the entry with this title. */
	private static void pick(Activity a, int index, String title) {
		// Each call builds a fresh menu, so it reflects the row's state at that moment, for
		// example Pause while the track plays.
		ContextMenuBuilder menu = menu(a, index);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				// The first entry whose title matches exactly is sent straight to the activity's
				// handler, without the menu's own UI.
				a.onContextItemSelected(item);
				return;
			}
		}
		// The message builds the menu again to list what was offered.
		throw new AssertionError("no " + title + " in " + entries(a, index));
	}

	private static void click(Activity a, int id) {
		// performClick returns true only when a click listener ran, so a view without one fails
		// here.
		assertTrue(a.findViewById(id).performClick());
	}

	private static void menuItem(Activity a, int id) {
		// The item carries only the id, so the screen's handler must act on the id alone.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private static boolean shows(Activity a, int id) {
		// Only VISIBLE counts, so INVISIBLE and GONE both read as hidden. The parents' visibility
		// is not checked.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The service plays this track and the screen shows it with the pause button. */
	private static boolean playing(AppHost host, Activity a, String title) {
		// All four conditions must hold together. Polled through runUntil, this waits until both
		// the service and the screen have caught up.
		return host.service(AudioService.class).isPlaying() && title.equals(AppHost.text(a, R.id.track_title))
				&& shows(a, R.id.pause) && !shows(a, R.id.play);
	}

	private static String toast() {
		// The latest toast stays the latest until another one shows, so an earlier toast can still
		// match a later check.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String shared(Activity a) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each share is read
		// exactly once and in order. With nothing started it returns null and getAction throws.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTitleRowsControlsAndNoTrack() throws Exception {
		// Both resources close in reverse order, host first, when the test ends or fails.
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			assertEquals("Audio Library", ((AppCompatActivity) a).getSupportActionBar().getTitle().toString());
			// Rows read as title, description and a third field that stays empty until a download
			// changes it.
			assertEquals(List.of("Built-in recording | A recording shipped with the app |",
					"Online recording | A recording hosted on the server |", "Live broadcast | A broadcast streamed live |",
					"Episode 1 | First episode |", "Episode 2 | Second episode |"), AppHost.rows(a));
			assertEquals("No track", AppHost.text(a, R.id.track_title));
			// Every transport control and both mode indicators show before anything plays. Only
			// pause is hidden.
			for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
				assertTrue(shows(a, id));
			}
			assertFalse(shows(a, R.id.pause));
			assertEquals("0:00", AppHost.text(a, R.id.time_current));
			assertEquals("0:00", AppHost.text(a, R.id.time_total));
		}
	}

	@Test
	public void tappingARowPlaysTheAssetTheRemoteFileAndTheLiveStream() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AudioService service = host.service(AudioService.class);
			String[] titles = {"Built-in recording", "Online recording", "Live broadcast"};
			for (int i = 0; i < titles.length; i++) {
				String title = titles[i];
				// The rows are played in order 0, 1, 2, each waited for up to 5000 ms before the
				// next tap.
				row(a, i).performClick();
				assertTrue(title, host.runUntil(() -> playing(host, a, title), 5000));
				// the asset plays from the app, the file and the stream from the server
				assertEquals(i > 0, service.isStreaming());
				// The playing row carries the marker.
				assertEquals(View.VISIBLE, row(a, i).findViewById(R.id.row_marker).getVisibility());
			}
			// After the stream on row 2 starts, row 0's marker is INVISIBLE rather than GONE, so
			// only the current row is marked.
			assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.row_marker).getVisibility());
			// The total is the last played track's, the live stream, here 30 s shown as 0:30.
			assertEquals("0:30", AppHost.text(a, R.id.time_total));
		}
	}

	@Test
	public void playPauseStopPreviousNextSeekAndTheMenuControlsWork() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AudioService service = host.service(AudioService.class);
			// nothing chosen yet: play starts the first track
			click(a, R.id.play);
			assertTrue(host.runUntil(() -> playing(host, a, "Built-in recording"), 5000));
			// Robolectric time runs 4000 ms, so on pause the label reads 0:04 (4000 ms is 0
			// minutes and 4 seconds).
			host.passTime(4000);
			click(a, R.id.pause);
			assertTrue(host.runUntil(() -> service.isPaused() && shows(a, R.id.play) && !shows(a, R.id.pause), 5000));
			assertEquals("0:04", AppHost.text(a, R.id.time_current));
			// play resumes the paused track where it was
			click(a, R.id.play);
			assertTrue(host.runUntil(() -> playing(host, a, "Built-in recording"), 5000));
			// The int arguments widen to the double form, so the position may lie anywhere from
			// 3500 to 4500 ms.
			assertEquals(4000, service.getCurrentPosition(), 500);

			click(a, R.id.next);
			assertTrue(host.runUntil(() -> playing(host, a, "Online recording"), 5000));
			click(a, R.id.prev);
			assertTrue(host.runUntil(() -> playing(host, a, "Built-in recording"), 5000));

			// the user drags the seek bar
			SeekBar bar = a.findViewById(R.id.seekbar);
			// Calling the listener directly with fromUser true stands for a drag to 21000 ms. The
			// label shows 0:21 at once, before the looper runs.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 21000, true);
			assertEquals("0:21", AppHost.text(a, R.id.time_current));
			// The service's seek happens only once queued work runs, which is why the position is
			// checked after idle.
			host.idle();
			assertEquals(21000, service.getCurrentPosition(), 500);

			menuItem(a, R.id.stop);
			assertTrue(host.runUntil(() -> service.isStopped() && shows(a, R.id.play) && !shows(a, R.id.pause), 5000));
			assertEquals("0:00", AppHost.text(a, R.id.time_current));
			// After a stop the title is empty, unlike the No track shown before anything played.
			assertEquals("", AppHost.text(a, R.id.track_title));

			menuItem(a, R.id.goto_current_track);
			assertEquals("No current track", toast());
		}
	}

	@Test
	public void shuffleAndRepeatFromTheMenuShowKeepAndRuleTheEndOfATrack() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AudioService service = host.service(AudioService.class);
			// The preferences file name differs from the screen class name and is used as it
			// stands. The modes are stored as plain strings under PLAYLIST_MODE and REPEAT_MODE.
			SharedPreferences prefs = a.getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity", Context.MODE_PRIVATE);
			ImageView shuffle = a.findViewById(R.id.indicator_shuffle);
			ImageView repeat = a.findViewById(R.id.indicator_repeat);
			// The off-state filters, possibly null, are kept only for equality checks. A mode
			// counts as on when its indicator's filter differs from these.
			Object shuffleOff = shuffle.getColorFilter();
			Object repeatOff = repeat.getColorFilter();

			menuItem(a, R.id.shuffle_mode_on);
			assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
			assertNotEquals(shuffleOff, shuffle.getColorFilter());
			row(a, 1).performClick();
			assertTrue(host.runUntil(() -> playing(host, a, "Online recording"), 5000));
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
			menuItem(a, R.id.shuffle_mode_off);
			assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
			assertEquals(shuffleOff, shuffle.getColorFilter());
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

			// repeat one: the track starts again
			menuItem(a, R.id.repeat_mode_single);
			assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
			assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			assertNotEquals(repeatOff, repeat.getColorFilter());
			// The tracks served here last 30 s, so 30500 ms carries playback past the end. Under
			// repeat one the same track is playing afterwards.
			host.passTime(30500);
			assertTrue(playing(host, a, "Online recording"));

			// repeat all: the last track goes on to the first
			menuItem(a, R.id.repeat_mode_all);
			assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
			assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
			// Row 4 is the last of the five, so its end wraps to row 0 under repeat all.
			row(a, 4).performClick();
			assertTrue(host.runUntil(() -> playing(host, a, "Episode 2"), 5000));
			host.passTime(30500);
			assertTrue(playing(host, a, "Built-in recording"));

			// repeat off: the last track ends the playing
			menuItem(a, R.id.repeat_mode_off);
			assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
			assertEquals(repeatOff, repeat.getColorFilter());
			row(a, 4).performClick();
			assertTrue(host.runUntil(() -> playing(host, a, "Episode 2"), 5000));
			host.passTime(30500);
			// With repeat off, the end of row 4 leaves the service stopped and the play button
			// back.
			assertTrue(service.isStopped());
			assertTrue(shows(a, R.id.play));
		}
	}

	@Test
	public void sharingSendsWhatIsListenedTo() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			// nothing played yet: the app itself
			menuItem(a, R.id.share);
			assertEquals("Listening to Audio Player", shared(a));
			row(a, 2).performClick();
			assertTrue(host.runUntil(() -> playing(host, a, "Live broadcast"), 5000));
			menuItem(a, R.id.share);
			// A live stream's share text adds the stream's address after its title.
			assertEquals("Listening to Live broadcast " + STREAM, shared(a));
			// from a row's context menu: an asset has no address to share, a remote file has
			pick(a, 0, "Share");
			assertEquals("Listening to Built-in recording", shared(a));
			pick(a, 1, "Share");
			assertEquals("Listening to Online recording " + FILE, shared(a));
		}
	}

	/** The texts the track-info dialog shows, by view id; null for a hidden section. */
	private static String info(int id) {
		// Reads the latest dialog Robolectric saw. An id missing from that dialog gives a null
		// view and throws.
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView view = dialog.findViewById(id);
		// A section that is not VISIBLE gives null, so assertNull checks that it is hidden.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static boolean infoShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The confirmation dialogs are AlertDialogs too. Requiring title_text tells the info
		// dialog apart from them.
		return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private static void closeInfo(AppHost host) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dismissal runs on the main looper, so idle must come before checking that the dialog is
		// gone.
		host.idle();
		assertFalse(infoShown());
	}

	@Test
	public void trackInfoShowsTagsStreamStatusOrTitleAndDescription() throws Exception {
		// the device's tag reader: what it reads from the remote file
		DataSource file = DataSource.toDataSource(FILE, Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2004");
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			ActivityController<Audio492755> screen = open(host);
			Activity a = screen.get();
			pick(a, 1, "Track info");
			assertTrue(host.runUntil(Audio492755Test::infoShown, 5000));
			assertEquals("Online recording", info(R.id.title_text));
			assertEquals("The Band", info(R.id.artist_text));
			// No album is registered for the file, so the album section stays hidden.
			assertNull(info(R.id.album_text));
			assertEquals("2004", info(R.id.year_text));
			assertEquals("A recording hosted on the server", info(R.id.description_text));
			assertNull(info(R.id.shoutcast_text));
			closeInfo(host);

			// a live stream: its server's 7.html status page
			pick(a, 2, "Track info");
			assertTrue(host.runUntil(Audio492755Test::infoShown, 5000));
			// With a status page, the title gains the current song after a blank line, and the
			// server's figures fill the stream section.
			assertEquals("Live broadcast\n\nTest Song, Live", info(R.id.title_text));
			assertEquals("Server is online\nListeners: 5 (4 unique)\nPeak listeners: 12\nMaximum listeners: 100\n"
					+ "Bitrate: 128 kbps", info(R.id.shoutcast_text));
			assertNull(info(R.id.artist_text));
			closeInfo(host);

			// a page that is no status page: title and description only
			LocalServer.statusPage = "<html><body>Not here</body></html>";
			pick(a, 2, "Track info");
			assertTrue(host.runUntil(Audio492755Test::infoShown, 5000));
			assertEquals("Live broadcast", info(R.id.title_text));
			assertEquals("A broadcast streamed live", info(R.id.description_text));
			assertNull(info(R.id.shoutcast_text));
			closeInfo(host);
			// the same stream again is not asked again: title and description only
			LocalServer.statusPage = STATUS_PAGE;
			pick(a, 2, "Track info");
			assertTrue(host.runUntil(Audio492755Test::infoShown, 5000));
			assertEquals("Live broadcast", info(R.id.title_text));
			assertNull(info(R.id.shoutcast_text));
			closeInfo(host);

			// the screen turns while the asset's tags are read: the list comes back and the info shows
			pick(a, 0, "Track info");
			// The activity is recreated while the tags are still being read. The old instance is
			// gone, so a is taken again from the controller.
			screen.recreate();
			a = screen.get();
			assertTrue(host.runUntil(Audio492755Test::infoShown, 5000));
			assertEquals("Built-in recording", info(R.id.title_text));
			// The list is checked on the new instance, screen.get(), because a recreated screen
			// loads its rows again.
			assertTrue(host.runUntil(() -> AppHost.rows(screen.get()).size() == 5, 10000));
			closeInfo(host);

			// an asset that cannot be opened
			((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.mp3";
			pick(a, 0, "Track info");
			// The failure arrives as a toast, polled for up to 5000 ms, and no info dialog is
			// shown.
			assertTrue(host.runUntil(() -> "Unable to get track info".equals(toast()), 5000));
			assertFalse(infoShown());
		}
	}

	/** Stands in for the media store, which registers the copied sound. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Each insert returns the given uri with id 1 appended.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 1); }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		/**
		 * Queries return null, and update and delete change nothing and report 0 rows.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	private static String confirmMessage() {
		// android.R.id.message is the view an AlertDialog shows its message in.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void confirm(AppHost host, int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// The button's handler and whatever it starts run only once the looper is idled.
		host.idle();
	}

	/** Answers the screen's storage request as the system's permission dialog does; its request code. */
	private static int answerStorage(AppHost host, Activity a, boolean grant) {
		// Robolectric turns requestPermissions into an activity started for result. Its intent
		// carries the requested names under this extra.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked));
		if (grant) {
			// The grant is applied to the application before the result arrives, so any permission
			// check made while handling the result already sees it.
			shadowOf(a.getApplication()).grantPermissions(asked);
		}
		// The result is built the way the system's dialog reports it: the names together with one
		// matching grant code each.
		shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
						new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
		host.idle();
		// The request code is returned so the caller can check which request the screen made.
		return request.requestCode;
	}

	private static Uri sound(Context context, int type) {
		// The default uri for the type is read from the system settings. It stays null until
		// something sets it.
		return RingtoneManager.getActualDefaultRingtoneUri(context, type);
	}

	@Test
	public void soundsAreSetAfterTheirPermissionsOrRefused() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AppOpsManager appOps = a.getSystemService(AppOpsManager.class);
			// The write-settings app op is set to errored. The dialog that follows shows the
			// screen treats this as no permission to change system settings.
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
			String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

			// refused: the system settings are not opened, storage is denied
			pick(a, 0, "Set as ringtone");
			assertEquals("Setting a sound needs permission to change system settings. Open the settings?", confirmMessage());
			confirm(host, DialogInterface.BUTTON_NEGATIVE);
			// Declining the settings dialog starts nothing for result.
			assertNull(shadowOf(a).getNextStartedActivityForResult());
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
			pick(a, 0, "Set as ringtone");
			// Storage is denied, so the request code is 1 and no ringtone gets set.
			assertEquals(1, answerStorage(host, a, false));
			// The condition never holds, so this only lets 300 ms pass to show nothing gets set
			// late. Its false result is ignored.
			host.runUntil(() -> false, 300);
			assertNull(sound(a, RingtoneManager.TYPE_RINGTONE));

			// ringtone: storage asked again after its reason
			shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
			pick(a, 0, "Set as ringtone");
			assertEquals("Setting a sound needs access to storage. Allow it?", confirmMessage());
			confirm(host, DialogInterface.BUTTON_POSITIVE);
			assertEquals(1, answerStorage(host, a, true));
			assertTrue(host.runUntil(() -> sound(a, RingtoneManager.TYPE_RINGTONE) != null, 5000));

			// notification sound: the system settings first, then at once from the server
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ERRORED);
			pick(a, 1, "Set as notification sound");
			confirm(host, DialogInterface.BUTTON_POSITIVE);
			ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
			shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), a.getPackageName(), AppOpsManager.MODE_ALLOWED);
			// The settings screen returns with no data, and the app op already allows the change.
			shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
			assertTrue(host.runUntil(() -> sound(a, RingtoneManager.TYPE_NOTIFICATION) != null, 5000));
			// Both permissions are now held, so the alarm sound is set without any dialog.
			pick(a, 0, "Set as alarm sound");
			assertTrue(host.runUntil(() -> sound(a, RingtoneManager.TYPE_ALARM) != null, 5000));

			// a live stream, and a device without a phone
			pick(a, 2, "Set as alarm sound");
			// Row 2 is the live stream and gets a toast instead of a sound.
			assertEquals("A live stream can't be set as the alarm sound", toast());
			// With no phone, a fresh menu for the same row drops the ringtone entry but keeps the
			// notification entry.
			shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertFalse(entries(a, 0).contains("Set as ringtone"));
			assertTrue(entries(a, 0).contains("Set as notification sound"));
		}
	}

	/** Whether the refresh action shows its spinner in the action bar. */
	private static boolean spinning(Activity a) {
		// Searches the whole window, so the action bar's views are included.
		return find(a.getWindow().getDecorView());
	}

	private static boolean find(View view) {
		// SeekBar is itself a ProgressBar and is always on the screen, so it is excluded. isShown
		// also needs every parent visible.
		if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
			return true;
		}
		if (view instanceof ViewGroup) {
			// Depth-first over the children, stopping at the first match.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (find(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void expandablePlaylistIsExpandedSavedLoadedAndRefreshed() throws Exception {
		AtomicInteger saves = new AtomicInteger();
		// Counts each broadcast saying the playlist was saved.
		BroadcastReceiver saved = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				saves.incrementAndGet();
			}
		};
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			IntentFilter filter = new IntentFilter(Audio492755_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			// An intent only matches if the filter holds all of its categories, so adding DEFAULT
			// lets broadcasts that carry it through.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(host.app).registerReceiver(saved, filter);
			// no saved list: the feed is expanded and the list saved
			ActivityController<Audio492755> first = open(host);
			// The saved list sits in the app's private files directory under this name.
			File file = first.get().getFileStreamPath("Audio492755_playlist.json");
			// One save follows the first expansion of the feed.
			assertTrue(host.runUntil(() -> saves.get() == 1, 5000));
			first.pause().stop().destroy();
			// Destroying the screen saves the list again, bringing the count to 2.
			assertTrue(host.runUntil(() -> saves.get() == 2, 5000));

			// the saved list is loaded as it was saved
			String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			// The saved JSON is edited in place. Seeing Kept episode in the next screen shows the
			// list came from the file and not from the feed.
			Files.write(file.toPath(), json.replace("Episode 2", "Kept episode").getBytes(StandardCharsets.UTF_8));
			Activity second = host.open(Audio492755.class).get();
			assertTrue(host.runUntil(() -> AppHost.rows(second).size() == 5, 5000));
			assertEquals("Kept episode | Second episode |", AppHost.rows(second).get(4));

			// refresh expands the feed again, with the spinner while it runs
			assertFalse(spinning(second));
			menuItem(second, R.id.refresh);
			// The spinner is checked right after the menu action, before the looper runs the
			// refresh.
			assertTrue(spinning(second));
			assertTrue(host.runUntil(() -> !spinning(second), 5000));
			// Expanding the feed again puts the feed's title back in place of the edited one.
			assertEquals("Episode 2 | Second episode |", AppHost.rows(second).get(4));
		} finally {
			// Runs even if the test fails, so the receiver does not keep counting broadcasts in
			// later tests.
			LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(saved);
		}
	}

	@Test
	public void downloadsShowInTheRowsPlayFromTheirFileAndAreControlled() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AudioService service = host.service(AudioService.class);
			// An online episode that is not downloaded offers these eight entries in this order.
			assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
					"Play", "Download and play", "Download"), entries(a, 3));

			pick(a, 3, "Download");
			// A finished download changes the row's third field to Available offline and adds a
			// delete entry.
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(3).endsWith("Available offline |"), 10000));
			assertTrue(entries(a, 3).contains("Delete download"));

			// the downloaded track plays from its file; the row's menu plays, pauses, restarts and stops it
			pick(a, 3, "Play");
			assertTrue(host.runUntil(() -> playing(host, a, "Episode 1"), 5000));
			// Not streaming means the episode plays from the downloaded file.
			assertFalse(service.isStreaming());
			host.passTime(6000);
			pick(a, 3, "Pause");
			assertTrue(host.runUntil(() -> service.isPaused() && shows(a, R.id.play), 5000));
			// While paused, entries 5 to 7 (subList's end is exclusive) become Resume, Stop and
			// Restart.
			assertEquals(List.of("Resume", "Stop", "Restart"), entries(a, 3).subList(5, 8));
			pick(a, 3, "Restart");
			host.idle();
			// Restart puts the position back within 500 ms of 0 and the label back to 0:00.
			assertEquals(0, service.getCurrentPosition(), 500);
			assertEquals("0:00", AppHost.text(a, R.id.time_current));
			pick(a, 3, "Resume");
			assertTrue(host.runUntil(() -> playing(host, a, "Episode 1"), 5000));
			pick(a, 3, "Stop");
			assertTrue(host.runUntil(() -> service.isStopped() && shows(a, R.id.play), 5000));

			pick(a, 3, "Delete download");
			// Deleting the download clears the row's third field.
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(3).equals("Episode 1 | First episode |"), 5000));
			assertTrue(entries(a, 3).contains("Download and play"));

			// a slow download is cancelled
			LocalServer.audioDelayMillis = 2000;
			pick(a, 1, "Download");
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).endsWith("Downloading… |"), 5000));
			assertTrue(entries(a, 1).contains("Cancel download"));
			pick(a, 1, "Cancel download");
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).equals("Online recording | A recording hosted on the server |"), 5000));
			assertTrue(entries(a, 1).contains("Download"));
			// Reset here so the next download runs at full speed. restoreServer resets it again
			// after the test.
			LocalServer.audioDelayMillis = 0;

			// download and play: downloaded first, then played from the file
			pick(a, 1, "Download and play");
			assertTrue(host.runUntil(() -> playing(host, a, "Online recording"), 10000));
			assertFalse(service.isStreaming());
			// The row shows the file as kept after playback has started from it.
			assertTrue(AppHost.rows(a).get(1).endsWith("Available offline |"));
		}
	}
}
