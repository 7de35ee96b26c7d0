/*
 * Robolectric tests that drive the Audio492748 screen the way a user would, each against a fresh
 * LocalServer and AppHost that try-with-resources closes at the end. The helpers find rows in the
 * RecyclerView, build a row's long-press menu and pick an entry by its title, click views, and
 * send options items straight to the activity. Checks poll through host.runUntil until the
 * AudioService, the labels and the play/pause buttons agree, or the time limit passes.
 * LocalServer.statusPage and audioDelayMillis are static and shared by all tests, so tests that
 * change them depend on restoreServer putting them back.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The jobs of the Audio492748 screen, each run from the screen's start as a user does them. */
@RunWith(RobolectricTestRunner.class)
public class Audio492748Test {
	/**
	 * The downloadable tune's address on the local server, expected at the end of the text shared
	 * for that track.
	 */
	private static final String FILE = LocalServer.BASE + "/audio/audio492748.mp3";
	/**
	 * Read once when the class loads, so restoreServer has the server's normal status page to put
	 * back.
	 */
	private static final String STATUS_PAGE = LocalServer.statusPage;

	/**
	 * Runs after every test. The server fields are static, so a changed status page or download
	 * delay would otherwise carry into later tests.
	 */
	@After
	public void restoreServer() {
		LocalServer.statusPage = STATUS_PAGE;
		LocalServer.audioDelayMillis = 0;
	}

	/** Opens the screen and waits for its list: the three tracks and the podcast feed's two episodes. */
	private static ActivityController<Audio492748> open(AppHost host) throws Exception {
		ActivityController<Audio492748> screen = host.open(Audio492748.class);
		// Five rows means the feed's episodes have joined the three fixed tracks. The test fails
		// if the list does not reach that count within 10000 ms.
		assertTrue(host.runUntil(() -> AppHost.rows(screen.get()).size() == 5, 10000));
		return screen;
	}

	private static View row(Activity a, int index) {
		// Called only for its effect; the returned list is dropped. getChildAt counts laid-out
		// child views, so index matches the list position only while all five rows are on screen
		// from the top.
		AppHost.rows(a);
		return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(index);
	}

	/** The row's context menu (a long press), as the adapter and the screen fill it. */
	private static ContextMenuBuilder menu(Activity a, int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// createContextMenu lets the row's own handler and its listeners add their entries to the
		// empty builder. The result is the same menu a long press would show.
		row(a, index).createContextMenu(menu);
		return menu;
	}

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
		// The first entry whose title matches is handed straight to onContextItemSelected, as a
		// tap on it would be.
		ContextMenuBuilder menu = menu(a, index);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				a.onContextItemSelected(item);
				return;
			}
		}
		// A missing entry fails the test, and the message lists the titles the menu did offer,
		// read from a freshly built menu.
		throw new AssertionError("no " + title + " in " + entries(a, index));
	}

	private static void click(Activity a, int id) {
		// performClick returns false when the view has no click listener, so this also catches a
		// button that nothing handles.
		assertTrue(a.findViewById(id).performClick());
	}

	private static void menuItem(Activity a, int id) {
		// A bare RoboMenuItem carries only the id, which is all onOptionsItemSelected needs to
		// dispatch.
		a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private static boolean shows(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The service plays this track and the screen shows it with the pause button. */
	private static boolean playing(AppHost host, Activity a, String title) {
		// Playing needs all four of these at once: the service reports playing, the title label
		// shows this track, pause is visible and play is not.
		return host.service(AudioService.class).isPlaying() && title.equals(AppHost.text(a, R.id.track_title))
				&& shows(a, R.id.pause) && !shows(a, R.id.play);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static String shared(Activity a) {
		// getNextStartedActivity removes the intent it returns, so successive calls read
		// successive shares in order.
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithTitleRowsAndNoTrack() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			assertEquals("Audio Collection", ((AppCompatActivity) a).getSupportActionBar().getTitle().toString());
			// Each row reads title, description and a trailing state part, which holds a download
			// state such as "Downloading…" or "Available offline" and is empty here.
			assertEquals(List.of("Bundled tune | A tune packed inside the app |",
					"Downloadable tune | A tune fetched from the server |",
					"Radio channel | A radio channel broadcasting live |",
					"Episode 1 | First episode |", "Episode 2 | Second episode |"), AppHost.rows(a));
			assertEquals("No track", AppHost.text(a, R.id.track_title));
			assertTrue(shows(a, R.id.play));
			assertFalse(shows(a, R.id.pause));
		}
	}

	@Test
	public void tappingARowOfEachKindPlaysIt() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AudioService service = host.service(AudioService.class);
			// The loop taps only the first four rows. Each tap must switch playback to that row's
			// title.
			String[] titles = {"Bundled tune", "Downloadable tune", "Radio channel", "Episode 1"};
			for (int i = 0; i < titles.length; i++) {
				String title = titles[i];
				row(a, i).performClick();
				assertTrue(title, host.runUntil(() -> playing(host, a, title), 5000));
				// the asset plays from the app, the others from the server
				assertEquals(i > 0, service.isStreaming());
				// The marker shows which row is the current track.
				assertEquals(View.VISIBLE, row(a, i).findViewById(R.id.row_marker).getVisibility());
			}
		}
	}

	@Test
	public void playPauseNextPreviousAndStop() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AudioService service = host.service(AudioService.class);
			row(a, 0).performClick();
			assertTrue(host.runUntil(() -> playing(host, a, "Bundled tune"), 5000));
			// Advancing the clock 2000 ms is why the position label reads 0:02 once paused.
			host.passTime(2000);
			click(a, R.id.pause);
			assertTrue(host.runUntil(() -> service.isPaused() && shows(a, R.id.play) && !shows(a, R.id.pause), 5000));
			assertEquals("0:02", AppHost.text(a, R.id.time_current));
			click(a, R.id.play);
			assertTrue(host.runUntil(() -> playing(host, a, "Bundled tune"), 5000));
			click(a, R.id.next);
			assertTrue(host.runUntil(() -> playing(host, a, "Downloadable tune"), 5000));
			click(a, R.id.prev);
			assertTrue(host.runUntil(() -> playing(host, a, "Bundled tune"), 5000));
			// Stop is an options menu item, not a button on the screen.
			menuItem(a, R.id.stop);
			assertTrue(host.runUntil(() -> service.isStopped() && shows(a, R.id.play), 5000));
			// After stop the title is empty, not the "No track" shown when the screen opened.
			assertEquals("", AppHost.text(a, R.id.track_title));
		}
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			click(a, R.id.indicator_shuffle);
			// toast() returns only the latest toast, so every click is checked before the next
			// one.
			assertEquals("Shuffle is on", toast());
			click(a, R.id.indicator_shuffle);
			assertEquals("Shuffle is off", toast());
			List<String> toasts = new ArrayList<>();
			// Three presses of the repeat button step through the current song, then all songs,
			// then back to off.
			for (int i = 0; i < 3; i++) {
				click(a, R.id.indicator_repeat);
				toasts.add(toast());
			}
			assertEquals(List.of("Repeating the current song", "Repeating all songs", "Repeat is off"), toasts);
			// chosen from the menu, the modes are where the buttons go on from
			menuItem(a, R.id.shuffle_mode_on);
			// Menu choices set the state the buttons step on from. After shuffle on and repeat
			// all, one press of each button turns that mode off.
			menuItem(a, R.id.repeat_mode_all);
			click(a, R.id.indicator_shuffle);
			assertEquals("Shuffle is off", toast());
			click(a, R.id.indicator_repeat);
			assertEquals("Repeat is off", toast());
		}
	}

	@Test
	public void sharesThePlayingTrackOrARow() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			row(a, 1).performClick();
			assertTrue(host.runUntil(() -> playing(host, a, "Downloadable tune"), 5000));
			menuItem(a, R.id.share);
			// The track chosen by tapping its row is shared with its server address. Sharing the
			// bundled row from its menu gives the title alone.
			assertEquals("Listening to Downloadable tune " + FILE, shared(a));
			pick(a, 0, "Share");
			assertEquals("Listening to Bundled tune", shared(a));
		}
	}

	/** The text the track-info dialog shows in this view; null for a hidden section. */
	private static String info(int id) {
		// Reads the latest dialog only, so the info dialog must still be the one on top.
		TextView view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static boolean infoShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The title_text view is what marks a dialog as the track-info one.
		return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private static void closeInfo(AppHost host, Activity a) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the pending work so the dismissal has taken effect before the next step.
		host.idle();
		// Robolectric prepares a managed dialog only when it creates it (Android prepares it on
		// every show), so the closed one is dropped for the next request to fill a new one.
		a.removeDialog(2);
	}

	@Test
	public void trackInfoShowsTheStreamStatusOrTitleAndDescription() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			pick(a, 2, "Track info");
			assertTrue(host.runUntil(Audio492748Test::infoShown, 5000));
			// For a stream, the current song from the status page is added below the title.
			assertEquals("Radio channel\n\nTest Song, Live", info(R.id.title_text));
			assertTrue(info(R.id.shoutcast_text).startsWith("Server is online\nListeners: 5 (4 unique)"));
			closeInfo(host, a);

			// a page that is no status page, then the same stream again without asking the server
			LocalServer.statusPage = "<html><body>Not a status page</body></html>";
			// Two rounds: the first asks the server and gets a page that is not a status page; the
			// second is expected to show the same plain result.
			for (int i = 0; i < 2; i++) {
				pick(a, 2, "Track info");
				assertTrue(host.runUntil(Audio492748Test::infoShown, 5000));
				assertEquals("Radio channel", info(R.id.title_text));
				assertEquals("A radio channel broadcasting live", info(R.id.description_text));
				assertNull(info(R.id.shoutcast_text));
				closeInfo(host, a);
			}

			pick(a, 0, "Track info");
			assertTrue(host.runUntil(Audio492748Test::infoShown, 5000));
			assertEquals("Bundled tune", info(R.id.title_text));
			assertEquals("A tune packed inside the app", info(R.id.description_text));
			closeInfo(host, a);

			// an asset that cannot be opened
			((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri = "missing.mp3";
			// The row's address was just changed to an asset that cannot be opened, so a toast is
			// expected and no dialog.
			pick(a, 0, "Track info");
			assertTrue(host.runUntil(() -> "Unable to get track info".equals(toast()), 5000));
			assertFalse(infoShown());
		}
	}

	/** Stands in for the media store, which registers the copied sound. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every insert answers with id 7 appended to the given uri. That gives the screen a
		 * content uri it can store as a default sound. query returns no cursor, and update and
		 * delete change nothing.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	@Test
	public void setsARowAsRingtoneNotificationSoundOrAlarm() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			// Storage access is granted up front, so setting a sound goes ahead with no permission
			// prompt.
			shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			Activity a = open(host).get();
			String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
			int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
			for (int i = 0; i < entries.length; i++) {
				int type = types[i];
				// The notification sound is set from the downloadable row and the other two from
				// the bundled row.
				pick(a, i == 1 ? 1 : 0, entries[i]);
				// Success is judged by the system's default uri for that sound type no longer
				// being null.
				assertTrue(entries[i], host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, type) != null, 5000));
			}
			pick(a, 2, "Set as ringtone");
			assertEquals("A live stream can't be set as the ringtone", toast());
		}
	}

	/** Whether the refresh action shows its spinner in the action bar. */
	private static boolean spinning(View view) {
		// SeekBar is itself a ProgressBar, so the player's seek bar is excluded. isShown also
		// requires every parent to be visible.
		if (view instanceof ProgressBar && !(view instanceof SeekBar) && view.isShown()) {
			return true;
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

	@Test
	public void expandsThePlaylistSavesItAndRefreshes() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			ActivityController<Audio492748> first = open(host);
			// The saved list is written to the app's files folder under this name.
			assertTrue(host.runUntil(() -> first.get().getFileStreamPath("Audio492748_playlist.json").exists(), 5000));
			// The first screen is fully destroyed, so the next open starts again and finds the
			// saved list.
			first.pause().stop().destroy();

			// opened again, the saved list is shown; refresh expands it anew with the spinner
			Activity a = open(host).get();
			View window = a.getWindow().getDecorView();
			row(a, 2).performClick();
			assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
			menuItem(a, R.id.refresh);
			// Checked right after the click, before anything idles, while the refresh is still
			// running.
			assertTrue(spinning(window));
			assertTrue(host.runUntil(() -> !spinning(window), 5000));
			assertEquals("Episode 2 | Second episode |", AppHost.rows(a).get(4));
			// the playing track stays current in the refreshed list
			assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.row_marker).getVisibility());
		}
	}

	@Test
	public void downloadsCancelsDeletesAndControlsARowFromItsMenu() throws Exception {
		try (LocalServer server = new LocalServer(); AppHost host = new AppHost()) {
			Activity a = open(host).get();
			AudioService service = host.service(AudioService.class);
			// The downloadable row before any download offers Download and Download and play, with
			// no cancel or delete entry.
			assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
					"Play", "Download and play", "Download"), entries(a, 1));

			// a slow download is cancelled
			LocalServer.audioDelayMillis = 1500;
			// With the 1500 ms server delay the row stays in its Downloading state long enough to
			// be cancelled.
			pick(a, 1, "Download");
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).endsWith("Downloading… |"), 5000));
			pick(a, 1, "Cancel download");
			// Once cancelled, the menu offers Download again.
			assertTrue(host.runUntil(() -> entries(a, 1).contains("Download"), 5000));
			LocalServer.audioDelayMillis = 0;

			pick(a, 1, "Download and play");
			assertTrue(host.runUntil(() -> playing(host, a, "Downloadable tune"), 10000));
			// After download and play the track comes from the local file, so the service is not
			// streaming.
			assertFalse(service.isStreaming());
			assertTrue(AppHost.rows(a).get(1).endsWith("Available offline |"));

			pick(a, 1, "Pause");
			assertTrue(host.runUntil(() -> service.isPaused() && shows(a, R.id.play), 5000));
			pick(a, 1, "Resume");
			assertTrue(host.runUntil(() -> playing(host, a, "Downloadable tune"), 5000));
			// After 5000 ms of play, Restart must bring the position back to within 500 ms of
			// zero.
			host.passTime(5000);
			pick(a, 1, "Restart");
			host.idle();
			assertEquals(0, service.getCurrentPosition(), 500);
			pick(a, 1, "Stop");
			assertTrue(host.runUntil(() -> service.isStopped() && shows(a, R.id.play), 5000));

			pick(a, 1, "Delete download");
			// Deleting the download clears the row's state part, and another row still plays
			// afterwards.
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).equals("Downloadable tune | A tune fetched from the server |"), 5000));
			pick(a, 0, "Play");
			assertTrue(host.runUntil(() -> playing(host, a, "Bundled tune"), 5000));
		}
	}
}
