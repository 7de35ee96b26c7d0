/*
 * Drives the Audio492757 screen under Robolectric against a LocalServer, one test per job:
 * opening, playing each kind of row, the player controls, shuffle and repeat, sharing, track info,
 * setting sounds, refreshing and saving the playlist, and downloads. Each test opens the screen
 * through the shared AppHost and waits for its five rows. It then acts as a user would, by
 * clicking rows and buttons, by long-pressing rows through a freshly built context menu, and by
 * picking options items from the menu of the action bar's Toolbar. Waits go through host.runUntil
 * with a time limit, and assertions read the visible text, toasts, dialogs and started intents.
 * Tests that change LocalServer's static statusPage or audioDelayMillis put them back in a finally
 * block.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the Audio492757 screen, each from its own start, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio492757Test {
	/**
	 * Address of the downloadable song on the local server; the share text for that track, once it
	 * is playing, ends with it.
	 */
	private static final String REMOTE = LocalServer.BASE + "/audio/audio492757.mp3";
	/**
	 * Titles of the first four rows in list order, one row of each kind: the packaged asset, the
	 * file to fetch, the radio stream and a feed episode. After each click the player bar must
	 * show the matching title.
	 */
	private static final String[] TITLES = {"Packaged song", "Downloadable song", "Radio on air", "Episode 1"};
	/**
	 * JUnit makes a new test instance for each test, so each test has its own host, and every
	 * open() within one test reuses it.
	 */
	private final AppHost host = new AppHost();

	@After
	public void closeApp() {
		// Runs after every test, pass or fail, so nothing the test opened through the host
		// outlives it.
		host.close();
	}

	/** Opens the screen and waits for its list. */
	private Activity open() throws Exception {
		Activity a = host.open(Audio492757.class).get();
		// Five rows are the three tracks plus Episode 1 and Episode 2, as
		// opensWithItsTitleAndTracks checks; the ten-second limit allows for the fetch from the
		// local server.
		assertTrue(host.runUntil(() -> AppHost.rows(a).size() == 5, 10000));
		return a;
	}

	private static View row(Activity a, int position) {
		// AppHost.rows is called and its result dropped, so the children are read in the same
		// state that rows(a) leaves the list in.
		AppHost.rows(a);
		RecyclerView list = a.findViewById(R.id.recycler);
		// getChildAt counts the attached child views, not adapter positions, so the index matches
		// the row only while the list is unscrolled and all five rows are laid out.
		return list.getChildAt(position);
	}

	/** The entries a long press on the row shows. */
	private static List<String> entries(Activity a, int position) {
		// createContextMenu runs the same code a long press does and fills this fresh builder, so
		// the entries reflect the row's current state, for example Download against Cancel
		// download.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(a, position).createContextMenu(menu);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		return titles;
	}

	/** Long-presses the row and picks the entry with that title. */
	private static void pick(Activity a, int position, String title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(a, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Titles are compared exactly and the first match wins. onContextItemSelected is then
			// called directly, as the framework would after a tap on that entry.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// When nothing matches, the message lists what the row offered; this builds the menu a
		// second time.
		throw new AssertionError(title + " not in " + entries(a, position));
	}

	/** The options menu of the screen's action bar. */
	private static Menu options(Activity a) {
		// Breadth-first walk over the window's view tree from the decor view. The list grows while
		// it is iterated, and the index loop also visits the children added along the way.
		List<View> views = new ArrayList<>();
		views.add(a.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			// The first Toolbar found is taken as the action bar, and its menu holds the inflated
			// options items.
			if (view instanceof Toolbar) {
				return ((Toolbar) view).getMenu();
			}
			if (view instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
					views.add(((ViewGroup) view).getChildAt(j));
				}
			}
		}
		throw new AssertionError("no action bar");
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private boolean playing(Activity a, String title) {
		// Checks only the player bar, not the service: the title text must equal the given title
		// and the pause button must be visible.
		return title.equals(AppHost.text(a, R.id.track_title)) && shown(a, R.id.pause);
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null when there is no dialog, when the latest one is closed, when it lacks the
		// view, or when the view is not VISIBLE. Tests can then assert with assertNull that a
		// section is hidden.
		TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
	}

	/** Presses a button of the confirm dialog showing now. */
	private void press(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails at once if the latest dialog has already been dismissed, instead of clicking a
		// button of a stale one.
		assertTrue(dialog.isShowing());
		((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
		// The click is followed by host.idle so that work queued by the click runs before the test
		// reads the result.
		host.idle();
	}

	/**
	 * Closes the info dialog with OK. Robolectric's showDialog prepares a dialog only when it
	 * creates it, Android's every time it shows it, so the dialog is dropped for the next showing.
	 */
	private void closeInfo(Activity a) {
		press(DialogInterface.BUTTON_POSITIVE);
		// The 2 must match the id the screen passes to showDialog for the info dialog. With a
		// different id the old dialog would be shown again without being prepared.
		a.removeDialog(2);
	}

	@Test
	public void opensWithItsTitleAndTracks() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			assertEquals("Audio Jukebox", ((AppCompatActivity) a).getSupportActionBar().getTitle());
			// Rows read as title | description |. A downloaded row later ends in Available offline
			// |, as the download test checks.
			assertEquals(Arrays.asList("Packaged song | A song packaged inside the app |",
					"Downloadable song | A song to fetch from the server |",
					"Radio on air | A radio station on air |",
					"Episode 1 | First episode |", "Episode 2 | Second episode |"), AppHost.rows(a));
			// Before anything plays, the bar shows No track and the play button.
			assertEquals("No track", AppHost.text(a, R.id.track_title));
			assertTrue(shown(a, R.id.play));
		}
	}

	@Test
	public void playsARowOfEachKind() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			for (int i = 0; i < TITLES.length; i++) {
				row(a, i).performClick();
				String title = TITLES[i];
				// Each click must put that row's title in the bar within five seconds and also
				// make the row's marker visible.
				assertTrue(title, host.runUntil(() -> playing(a, title), 5000));
				// Copied into an effectively final local so the lambda below can capture it.
				int position = i;
				assertTrue(host.runUntil(() -> row(a, position).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE, 2000));
			}
		}
	}

	@Test
	public void controlsPauseResumeSkipSeekAndStop() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			row(a, 0).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Packaged song"), 5000));
			// Two thousand milliseconds pass, so the elapsed label reads 0:02.
			host.passTime(2000);
			assertEquals("0:02", AppHost.text(a, R.id.time_current));
			SeekBar seekBar = a.findViewById(R.id.seekbar);
			// Calls the seek bar's listener as a drag by the user would, with fromUser set to true
			// and progress 12000. The label reads 0:12 at once, so progress is in milliseconds,
			// and the service position is polled until 12000 / 1000 gives 12.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
			assertEquals("0:12", AppHost.text(a, R.id.time_current));
			AudioService service = host.service(AudioService.class);
			assertTrue(host.runUntil(() -> service.getCurrentPosition() / 1000 == 12, 2000));
			a.findViewById(R.id.pause).performClick();
			assertTrue(host.runUntil(() -> shown(a, R.id.play), 5000));
			a.findViewById(R.id.play).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Packaged song"), 5000));
			// Next from the first row moves to the second row, and prev brings the first row back.
			a.findViewById(R.id.next).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Downloadable song"), 5000));
			a.findViewById(R.id.prev).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Packaged song"), 5000));
			a.onOptionsItemSelected(options(a).findItem(R.id.goto_current_track));
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
			a.onOptionsItemSelected(options(a).findItem(R.id.stop));
			// Stop leaves the title empty, unlike the No track shown at start, and brings back the
			// play button.
			assertTrue(host.runUntil(() -> shown(a, R.id.play) && "".equals(AppHost.text(a, R.id.track_title)), 5000));
		}
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			a.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
			a.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
			List<String> toasts = new ArrayList<>();
			// Three taps take repeat from off through one song and all songs and back to off, as
			// the toasts record.
			for (int i = 0; i < 3; i++) {
				a.findViewById(R.id.indicator_repeat).performClick();
				toasts.add(ShadowToast.getTextOfLatestToast());
			}
			assertEquals(Arrays.asList("Repeating the current song", "Repeating all songs", "Repeat is off"), toasts);

			Menu menu = options(a);
			a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
			a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
			// The options menu is prepared by hand, so the check marks are refreshed from the
			// modes just chosen before they are read.
			a.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
			// The buttons and the menu share one state. Shuffle was turned on from the menu, so
			// the next tap turns it off, and repeat moves on from single to all.
			a.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
			a.findViewById(R.id.indicator_repeat).performClick();
			assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void sharesThePlayingTrackAndARow() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			row(a, 1).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Downloadable song"), 5000));
			a.onOptionsItemSelected(options(a).findItem(R.id.share));
			// The share is the next started activity; for the playing remote track its text ends
			// with the track's address.
			Intent shared = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, shared.getAction());
			assertEquals("Listening to Downloadable song " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
			// Sharing row 0 from its context menu gives the title alone, with no address after it.
			pick(a, 0, "Share");
			assertEquals("Listening to Packaged song", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void showsTrackInfoOfTheStreamAndTheAsset() throws Exception {
		// statusPage is static and shared across tests, so the original is kept here to restore in
		// finally.
		String page = LocalServer.statusPage;
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			// The dialog joins its lines with the platform line separator, so the expected texts
			// are built with it.
			String sep = System.getProperty("line.separator");
			pick(a, 2, "Track info");
			// The title text is the row title, a blank line, and then the song now on air as the
			// status page reports it.
			assertTrue(host.runUntil(() -> ("Radio on air" + sep + sep + "Test Song, Live").equals(dialogText(R.id.title_text)), 5000));
			assertTrue(dialogText(R.id.shoutcast_text).startsWith("Server is online" + sep + "Listeners: 5 (4 unique)"));
			assertEquals("A radio station on air", dialogText(R.id.description_text));
			closeInfo(a);

			// a status page that is not Shoutcast's: the title and description only, and the next
			// time without asking the server again, even once it answers
			LocalServer.statusPage = "<html><body>Not a Shoutcast server</body></html>";
			for (int i = 0; i < 2; i++) {
				pick(a, 2, "Track info");
				assertTrue(host.runUntil(() -> "Radio on air".equals(dialogText(R.id.title_text)), 5000));
				assertNull(dialogText(R.id.shoutcast_text));
				assertEquals("A radio station on air", dialogText(R.id.description_text));
				closeInfo(a);
				// Restoring the page here applies to the second pass, which must still show no
				// stream section.
				LocalServer.statusPage = page;
			}

			pick(a, 0, "Track info");
			assertTrue(host.runUntil(() -> "Packaged song".equals(dialogText(R.id.title_text)), 5000));
			assertEquals("A song packaged inside the app", dialogText(R.id.description_text));

			// a saved list whose asset the app no longer has
			File saved = a.getFileStreamPath("Audio492757_playlist.json");
			// Waits until the screen has written its list to disk, because that file is edited
			// next.
			assertTrue(host.runUntil(saved::exists, 5000));
			String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
			// Replaces the asset name in the saved JSON, so row 0 of the reloaded list names an
			// asset the app does not have.
			Files.write(saved.toPath(), json.replace("sample.mp3", "missing.mp3").getBytes(StandardCharsets.UTF_8));
			// A second screen opened through the same host; it builds its rows from the edited
			// file.
			Activity again = open();
			pick(again, 0, "Track info");
			assertTrue(host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			LocalServer.statusPage = page;
		}
	}

	/** Stands in for the media store: every file it is given gets the row id 7. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Appends id 7 to the given uri, so every insert returns a row uri that ends in /7.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	/** Whether the app may change system settings (the leave the settings screen gives). */
	private void setCanWrite(int mode) {
		// Sets the WRITE_SETTINGS app-op for this app's uid and package. The tests use
		// MODE_ERRORED to make the screen ask first and MODE_ALLOWED to let it go on.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void setsARowAsRingtoneNotificationSoundAndAlarmAfterAskingLeave() throws Exception {
		// Registers MediaProvider under the media store's authority, so the inserts the screen
		// makes get a row uri back.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Settings access starts refused, so the first pick has to ask.
		setCanWrite(AppOpsManager.MODE_ERRORED);
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			// no leave to change settings: the user is asked, refuses, then agrees and is sent to them
			pick(a, 0, "Set as ringtone");
			assertEquals("Setting a sound needs permission to change system settings. Open the settings?",
					dialogText(android.R.id.message));
			press(DialogInterface.BUTTON_NEGATIVE);
			// A no on the question starts no activity.
			assertNull(shadowOf(a).getNextStartedActivity());
			pick(a, 0, "Set as ringtone");
			press(DialogInterface.BUTTON_POSITIVE);
			Intent settings = shadowOf(a).getNextStartedActivity();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
			// back from the settings with leave, storage is asked for next, and refused
			setCanWrite(AppOpsManager.MODE_ALLOWED);
			// The user comes back from the settings screen after access was allowed there. The
			// screen then asks for the storage permission, with request code 1.
			shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
			assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
			// The result is delivered directly, as a denial, and no ringtone may be set
			// afterwards.
			a.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
			host.idle();
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

			// another time, after that refusal, the screen first says why and storage is granted
			shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
			Activity b = open();
			pick(b, 0, "Set as ringtone");
			assertEquals("Setting a sound needs access to storage. Allow it?", dialogText(android.R.id.message));
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(1, shadowOf(b).getLastRequestedPermission().requestCode);
			// The grant is recorded on the app as well as in the result, so any later check by the
			// screen finds the permission held.
			shadowOf(host.app).grantPermissions(storage);
			b.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(b, RingtoneManager.TYPE_RINGTONE) != null, 5000));

			// with both leaves the sounds are set at once
			pick(b, 0, "Set as notification sound");
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(b, RingtoneManager.TYPE_NOTIFICATION) != null, 5000));
			pick(b, 0, "Set as alarm sound");
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(b, RingtoneManager.TYPE_ALARM) != null, 5000));
			// Row 2 is the radio stream, and setting it as the alarm sound is refused with a
			// toast.
			pick(b, 2, "Set as alarm sound");
			assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void expandsThePlaylistRefreshesItAndReloadsItSaved() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			// The list must be saved before playback starts, so the reopened screen at the end has
			// a file to load.
			assertTrue(host.runUntil(() -> a.getFileStreamPath("Audio492757_playlist.json").exists(), 5000));
			row(a, 2).performClick();
			assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
			MenuItem refresh = options(a).findItem(R.id.refresh);
			a.onOptionsItemSelected(refresh);
			// The refresh item's action view stays expanded while the refresh runs, and its
			// collapse is what marks completion.
			assertTrue(refresh.isActionViewExpanded());
			assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 5000));
			assertEquals(5, AppHost.rows(a).size());
			// the playing track stays current in the refreshed list
			assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.row_marker).getVisibility());

			// opened again, the screen shows the saved list
			Activity again = open();
			// The reopened screen must show exactly the rows of the first one.
			assertEquals(AppHost.rows(a), AppHost.rows(again));
		}
	}

	@Test
	public void downloadsCancelsDeletesAndPlaysFromTheRowMenu() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			// A remote row that is neither downloaded nor playing offers Play, Download and play
			// and Download after the common entries.
			assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
					"Set as alarm sound", "Share", "Play", "Download and play", "Download"), entries(a, 1));
			// Delays the server's audio answer by one second, so the download is still running
			// when Cancel download is picked.
			LocalServer.audioDelayMillis = 1000;
			pick(a, 1, "Download");
			assertTrue(host.runUntil(() -> entries(a, 1).contains("Cancel download"), 5000));
			pick(a, 1, "Cancel download");
			// After cancelling, the entry turns back into Download.
			assertTrue(host.runUntil(() -> entries(a, 1).contains("Download"), 5000));
			LocalServer.audioDelayMillis = 0;
			pick(a, 1, "Download");
			// The delay is cleared first, so this download finishes and the row gets its offline
			// status.
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).endsWith("Available offline |"), 5000));
			pick(a, 1, "Delete download");
			assertTrue(host.runUntil(() -> !AppHost.rows(a).get(1).contains("Available offline"), 5000));
			pick(a, 1, "Download and play");
			assertTrue(host.runUntil(() -> playing(a, "Downloadable song"), 5000));
			// Download and play also leaves the file saved.
			assertTrue(AppHost.rows(a).get(1).endsWith("Available offline |"));

			// While the row is playing, its menu offers Pause, and then Resume, Restart and Stop,
			// instead of Play.
			pick(a, 1, "Pause");
			assertTrue(host.runUntil(() -> shown(a, R.id.play), 5000));
			pick(a, 1, "Resume");
			assertTrue(host.runUntil(() -> playing(a, "Downloadable song"), 5000));
			host.passTime(3000);
			// After three seconds of play, Restart must bring the position back under one second.
			pick(a, 1, "Restart");
			assertTrue(host.runUntil(() -> host.service(AudioService.class).getCurrentPosition() < 1000, 2000));
			pick(a, 1, "Stop");
			assertTrue(host.runUntil(() -> shown(a, R.id.play), 5000));
			pick(a, 0, "Play");
			assertTrue(host.runUntil(() -> playing(a, "Packaged song"), 5000));
		} finally {
			// Reset even when the test fails, because the static delay would otherwise slow the
			// tests that run later.
			LocalServer.audioDelayMillis = 0;
		}
	}
}
