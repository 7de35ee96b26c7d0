/*
 * Robolectric tests drive the Audio492760 screen through one AppHost per test instance, closed
 * after each test, against a LocalServer opened in try-with-resources. Long-press entries are
 * found by their shown titles, options items come from the Toolbar's menu found in the window, and
 * permission answers are delivered as the system permission screen's result. Each check polls with
 * runUntil until the views, a toast, a dialog or the player service match. Static server settings,
 * the status page and the audio delay, are put back in finally blocks.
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
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The jobs of the Audio492760 screen, each from its own start, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class Audio492760Test {
	private static final String REMOTE = LocalServer.BASE + "/audio/audio492760.mp3";
	/**
	 * Titles of rows 0 to 3 in list order; the loop in playsARowOfEachKind plays exactly these
	 * four.
	 */
	private static final String[] TITLES = {"Packaged clip", "Downloadable clip", "Radio on air", "Episode 1"};
	private final AppHost host = new AppHost();

	@After
	public void close() {
		host.close();
	}

	/** Opens the screen and waits for its list. */
	private Activity open() throws Exception {
		Activity a = host.open(Audio492760.class).get();
		// The list fills in asynchronously; five rows means the three tracks and the two episodes
		// shown in opensWithItsTitleAndTracks.
		assertTrue(host.runUntil(() -> AppHost.rows(a).size() == 5, 10000));
		return a;
	}

	private static View row(Activity a, int position) {
		AppHost.rows(a);
		// getChildAt counts attached child views, not adapter positions; the two agree only while
		// the first row is the list's first child and the row is laid out.
		RecyclerView list = a.findViewById(R.id.recycler);
		return list.getChildAt(position);
	}

	/** The entries a long press on the row shows. */
	private static List<String> entries(Activity a, int position) {
		// Titles are kept in menu order, for comparing with an expected list and for failure
		// messages.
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
			// The first entry whose title matches is chosen; a title is matched exactly, case
			// included.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				a.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		// The message lists the entries the row did offer.
		throw new AssertionError(title + " not in " + entries(a, position));
	}

	/** The options menu of the screen's action bar. */
	private static Menu options(Activity a) {
		// A breadth-first walk: the list grows while it is read, and the first Toolbar met
		// supplies the menu.
		List<View> views = new ArrayList<>();
		views.add(a.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			View view = views.get(i);
			if (view instanceof Toolbar) {
				return ((Toolbar) view).getMenu();
			}
			if (view instanceof ViewGroup) {
				for (int j = 0; j < ((ViewGroup) view).getChildCount(); j++) {
					views.add(((ViewGroup) view).getChildAt(j));
				}
			}
		}
		// Reached only when the window holds no Toolbar at all.
		throw new AssertionError("no action bar");
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean playing(Activity a, String title) {
		// Only the views are checked, not the service, so the title and a shown pause button are
		// taken as playback.
		return title.equals(AppHost.text(a, R.id.track_title)) && shown(a, R.id.pause);
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// getLatestDialog can still return a dismissed dialog, and a hidden section reads as null.
		TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
	}

	/** Presses a button of the confirm dialog showing now. */
	private void press(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails plainly when no dialog is up, instead of clicking a button of a closed one.
		assertTrue(dialog.isShowing());
		((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
		// Lets the work posted by the click run before the caller checks its result.
		host.idle();
	}

	/**
	 * Closes the track-info dialog with its button. Android prepares a managed dialog each time it
	 * is shown, Robolectric only when it creates it, so the closed dialog is dropped here and the
	 * next show builds and prepares it again.
	 */
	private void closeInfo(Activity a) {
		press(DialogInterface.BUTTON_POSITIVE);
		a.removeDialog(2);
	}

	/** Answers the screen's permission request as the system's permission screen does. */
	private void answer(Activity a, String permission, int result) {
		// The request started an activity; answering it with these extras, the names and results
		// in the form the platform's permission screen returns, lets the activity's own result
		// handling reach onRequestPermissionsResult.
		Intent request = shadowOf(a).getNextStartedActivity();
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
		host.idle();
	}

	@Test
	public void opensWithItsTitleAndTracks() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			assertEquals("Audio Corner", ((AppCompatActivity) a).getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Packaged clip | A clip packaged inside the app |",
					"Downloadable clip | A clip fetched from the web server |",
					"Radio on air | A radio station on air right now |",
					"Episode 1 | First episode |", "Episode 2 | Second episode |"), AppHost.rows(a));
			assertEquals("No track", AppHost.text(a, R.id.track_title));
			// With nothing chosen the play button, not pause, is shown.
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
				// The title doubles as the failure message, so a failed loop names the row that
				// did not play.
				assertTrue(title, host.runUntil(() -> playing(a, title), 5000));
				// A copy the lambda can capture, since the loop index changes.
				int position = i;
				// The marker moves to the row now playing.
				assertTrue(host.runUntil(() -> row(a, position).findViewById(R.id.row_marker).getVisibility() == View.VISIBLE, 2000));
			}
		}
	}

	@Test
	public void controlsPauseResumeSkipSeekAndStop() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			row(a, 0).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Packaged clip"), 5000));
			host.passTime(2000);
			// Advancing the clock 2000 ms shows 0:02.
			assertEquals("0:02", AppHost.text(a, R.id.time_current));
			SeekBar seekBar = a.findViewById(R.id.seekbar);
			// A drag to 12000 ms, shown as 0:12; after idle the service reports that exact
			// position.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
			host.idle();
			assertEquals("0:12", AppHost.text(a, R.id.time_current));
			assertEquals(12000, host.service(AudioService.class).getCurrentPosition());
			a.findViewById(R.id.pause).performClick();
			assertTrue(host.runUntil(() -> shown(a, R.id.play), 5000));
			a.findViewById(R.id.play).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Packaged clip"), 5000));
			a.findViewById(R.id.next).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Downloadable clip"), 5000));
			a.findViewById(R.id.prev).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Packaged clip"), 5000));
			a.onOptionsItemSelected(options(a).findItem(R.id.goto_current_track));
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
			a.onOptionsItemSelected(options(a).findItem(R.id.stop));
			// Stop brings back the play button and empties the title.
			assertTrue(host.runUntil(() -> shown(a, R.id.play) && "".equals(AppHost.text(a, R.id.track_title)), 5000));
		}
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndTheButtons() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			Menu menu = options(a);
			a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
			a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
			// Preparing the menu again sets the check marks from the modes the activity now holds.
			a.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			// the buttons go on from the modes the menu set
			a.findViewById(R.id.indicator_shuffle).performClick();
			// From shuffle on the button turns it off, and from repeat all the other button turns
			// repeat off.
			assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
			a.findViewById(R.id.indicator_repeat).performClick();
			assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
			a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
			a.onPrepareOptionsMenu(menu);
			// Shuffle stays off as the button left it, while the menu sets repeat to single.
			assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		}
	}

	@Test
	public void sharesThePlayingTrackAndARow() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			row(a, 1).performClick();
			assertTrue(host.runUntil(() -> playing(a, "Downloadable clip"), 5000));
			a.onOptionsItemSelected(options(a).findItem(R.id.share));
			Intent shared = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, shared.getAction());
			// The share text is "Listening to", the title and the remote address.
			assertEquals("Listening to Downloadable clip " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));
			pick(a, 0, "Share");
			// The packaged row is shared with no address after its title.
			assertEquals("Listening to Packaged clip", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void showsTrackInfoOfTheStreamTheFileAndTheAsset() throws Exception {
		String page = LocalServer.statusPage;
		// Registered before the server and screen start, keyed by the address with no headers.
		DataSource remote = DataSource.toDataSource(REMOTE, Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
		ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			// The expected texts are built with the platform's line separator.
			String sep = System.getProperty("line.separator");
			pick(a, 2, "Track info");
			// The station title and the current song are joined with a blank line.
			assertTrue(host.runUntil(() -> ("Radio on air" + sep + sep + "Test Song, Live").equals(dialogText(R.id.title_text)), 5000));
			assertTrue(dialogText(R.id.shoutcast_text).startsWith("Server is online" + sep + "Listeners: 5 (4 unique)"));
			assertEquals("A radio station on air right now", dialogText(R.id.description_text));
			closeInfo(a);

			// a status page that is not Shoutcast's: the title and description only, and the next
			// time without asking the server again
			LocalServer.statusPage = "<html><body>Not a Shoutcast server</body></html>";
			for (int i = 0; i < 2; i++) {
				pick(a, 2, "Track info");
				assertTrue(host.runUntil(() -> "Radio on air".equals(dialogText(R.id.title_text)), 5000));
				assertNull(dialogText(R.id.shoutcast_text));
				assertEquals("A radio station on air right now", dialogText(R.id.description_text));
				closeInfo(a);
			}

			// the remote file's tags
			pick(a, 1, "Track info");
			// The tags load asynchronously, so the artist is polled before the other sections are
			// read.
			assertTrue(host.runUntil(() -> "The Players".equals(dialogText(R.id.artist_text)), 5000));
			assertEquals("Downloadable clip", dialogText(R.id.title_text));
			assertEquals("2001", dialogText(R.id.year_text));
			// No album tag was registered, so that section is hidden.
			assertNull(dialogText(R.id.album_text));
			closeInfo(a);

			pick(a, 0, "Track info");
			assertTrue(host.runUntil(() -> "Packaged clip".equals(dialogText(R.id.title_text)), 5000));
			// The packaged asset shows its title and description.
			assertEquals("A clip packaged inside the app", dialogText(R.id.description_text));
			closeInfo(a);

			// an asset the app does not hold
			RecyclerView list = a.findViewById(R.id.recycler);
			((PlaylistAdapter) list.getAdapter()).getItem(0).uri = "missing.mp3";
			pick(a, 0, "Track info");
			assertTrue(host.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			// Restored even when an assertion fails, so other tests get the normal status page.
			LocalServer.statusPage = page;
		}
	}

	/** Stands in for the media store: every file it is given gets the row id 7. */
	public static class MediaProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
		@Override public String getType(Uri uri) { return "audio/mpeg"; }
		/**
		 * No cursor is returned and updates and deletes report zero rows.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	/** Whether the app may change system settings (the leave the settings screen gives). */
	private void setCanWrite(int mode) {
		// The mode is set for the write-settings app op of this app's uid and package.
		shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), host.app.getPackageName(), mode);
	}

	@Test
	public void setsARowAsRingtoneNotificationSoundAndAlarmAfterAskingLeave() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		String[] grant = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Refused before the screen opens, so the first request has to ask.
		setCanWrite(AppOpsManager.MODE_ERRORED);
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			// no leave to change settings: the user is asked, refuses, then agrees and is sent to them
			pick(a, 0, "Set as ringtone");
			press(DialogInterface.BUTTON_NEGATIVE);
			// After the negative button no settings screen was started.
			assertNull(shadowOf(a).getNextStartedActivity());
			pick(a, 0, "Set as ringtone");
			press(DialogInterface.BUTTON_POSITIVE);
			Intent settings = shadowOf(a).getNextStartedActivity();
			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
			// back from the settings with leave: storage is asked for next, refused, then granted
			setCanWrite(AppOpsManager.MODE_ALLOWED);
			shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
			// The storage request follows with request code 1.
			assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
			answer(a, grant[0], PackageManager.PERMISSION_DENIED);
			// With storage denied the ringtone stays unset.
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
			// asked again after a refusal, the screen first says why
			shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(grant[0], true);
			pick(a, 0, "Set as ringtone");
			// The rationale dialog shows its text in the alert's standard message view.
			assertEquals("Setting a sound needs access to storage. Allow it?", dialogText(android.R.id.message));
			press(DialogInterface.BUTTON_POSITIVE);
			answer(a, grant[0], PackageManager.PERMISSION_GRANTED);
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE) != null, 5000));

			// with both leaves the sounds are set at once
			shadowOf(host.app).grantPermissions(grant);
			pick(a, 0, "Set as notification sound");
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION) != null, 5000));
			pick(a, 0, "Set as alarm sound");
			assertTrue(host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM) != null, 5000));
			pick(a, 2, "Set as alarm sound");
			// The stream row is refused with a toast.
			assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void expandsThePlaylistRefreshesItAndReloadsItSaved() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			// getFileStreamPath points into the same files folder where the list is saved.
			assertTrue(host.runUntil(() -> a.getFileStreamPath("Audio492760_playlist.json").exists(), 5000));
			row(a, 2).performClick();
			assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
			MenuItem refresh = options(a).findItem(R.id.refresh);
			a.onOptionsItemSelected(refresh);
			// The refresh item's action view is expanded while the refresh runs and collapses when
			// it ends.
			assertTrue(refresh.isActionViewExpanded());
			assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 5000));
			assertEquals(5, AppHost.rows(a).size());
			// the playing track stays current in the refreshed list
			assertEquals(View.VISIBLE, row(a, 2).findViewById(R.id.row_marker).getVisibility());

			// opened again, the screen shows the saved list
			Activity again = open();
			assertEquals(AppHost.rows(a), AppHost.rows(again));
		}
	}

	@Test
	public void downloadsCancelsDeletesAndPlaysFromTheRowMenu() throws Exception {
		try (LocalServer server = new LocalServer()) {
			Activity a = open();
			assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
					"Set as alarm sound", "Share", "Play", "Download and play", "Download"), entries(a, 1));
			// The 1000 ms delay keeps the download running long enough for the cancel entry to
			// appear.
			LocalServer.audioDelayMillis = 1000;
			pick(a, 1, "Download");
			// The cancel entry shows that the download has started.
			assertTrue(host.runUntil(() -> entries(a, 1).contains("Cancel download"), 5000));
			pick(a, 1, "Cancel download");
			assertTrue(host.runUntil(() -> entries(a, 1).contains("Download"), 5000));
			LocalServer.audioDelayMillis = 0;
			pick(a, 1, "Download");
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).endsWith("Available offline |"), 5000));
			pick(a, 1, "Delete download");
			assertTrue(host.runUntil(() -> !AppHost.rows(a).get(1).contains("Available offline"), 5000));
			pick(a, 1, "Download and play");
			assertTrue(host.runUntil(() -> playing(a, "Downloadable clip"), 5000));
			// Download and play leaves the row marked as available offline.
			assertTrue(AppHost.rows(a).get(1).endsWith("Available offline |"));

			pick(a, 1, "Pause");
			assertTrue(host.runUntil(() -> shown(a, R.id.play), 5000));
			pick(a, 1, "Resume");
			assertTrue(host.runUntil(() -> playing(a, "Downloadable clip"), 5000));
			host.passTime(3000);
			pick(a, 1, "Restart");
			host.idle();
			// After idle the restart puts the service back at exactly 0, even after the 3000 ms
			// played.
			assertEquals(0, host.service(AudioService.class).getCurrentPosition());
			pick(a, 1, "Stop");
			assertTrue(host.runUntil(() -> shown(a, R.id.play), 5000));
			pick(a, 0, "Play");
			assertTrue(host.runUntil(() -> playing(a, "Packaged clip"), 5000));
		} finally {
			// Reset even on failure, so no later test waits on a slow server.
			LocalServer.audioDelayMillis = 0;
		}
	}
}
