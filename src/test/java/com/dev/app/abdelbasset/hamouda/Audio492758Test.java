/*
 * Drives the Audio492758 screen under Robolectric against the local servers, one test per job, and
 * each test makes its own AppHost. Options and context choices are made by passing hand-built
 * RoboMenuItems to onOptionsItemSelected and onContextItemSelected instead of opening real menus.
 * The context item's id gives the row and its group id the action. Started activities and services
 * are read back from the shadows rather than run, so a permission prompt is answered by replying
 * to its request intent, and setting a sound is checked through the extras of the service intent.
 * Tests that change LocalServer.statusPage restore it in finally.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

/** Audio492758 as a user drives it, one test a job, against the local servers. */
@RunWith(RobolectricTestRunner.class)
public class Audio492758Test {
	/**
	 * Address of the fetchable melody on the local server. It is also the data source key that the
	 * metadata shadow is given in the track info test.
	 */
	private static final String FILE = "http://localhost:18080/audio/audio492758.mp3";

	private static Activity open(AppHost host) throws Exception {
		Activity a = host.open(Audio492758.class).get();
		// Five rows are the three tracks plus the two episodes the first test lists.
		assertTrue(host.runUntil(() -> AppHost.rows(a).size() == 5, 10000));
		return a;
	}

	private static void tap(Activity a, int row) {
		// rows(a) is called and its result dropped before the lookup;
		// findViewHolderForAdapterPosition returns null for a position that is not laid out.
		AppHost.rows(a);
		((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
	}

	private static boolean menu(Activity a, int id) {
		// The item carries only the id, and the result tells whether the screen handled it.
		return a.onOptionsItemSelected(new RoboMenuItem(id));
	}

	private static boolean context(Activity a, int group, int row) {
		// The row position goes in as the item id and the action as the group id. For example,
		// context(a, 6, 1) is followed by the info dialog for row 1's track.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		return a.onContextItemSelected(item);
	}

	/** The options menu as the screen's action bar holds it. */
	private static Menu optionsMenu(Activity a) {
		Menu menu = ((Toolbar) a.findViewById(R.id.action_bar)).getMenu();
		// Preparing the menu refreshes the check marks from the player's current modes before they
		// are read.
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String title(Activity a) {
		return AppHost.text(a, R.id.track_title);
	}

	private static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives null for a missing or closed dialog, for a missing view or for a view that is not
		// VISIBLE, so tests can assert with assertNull that a line is hidden.
		TextView view = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? null : view.getText().toString();
	}

	/** The user closes the track info dialog with OK. */
	private static void closeInfo(Activity a, AppHost host) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the OK click run before the dialog is removed.
		host.idle();
		// Android prepares a managed dialog at every showDialog, Robolectric only when it creates it
		a.removeDialog(2);
	}

	/** Grants or refuses the screen's access to the system settings. */
	private static void settingsAccess(Activity a, int mode) {
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				android.os.Process.myUid(), a.getPackageName(), mode);
		// Confirms through Settings.System.canWrite that the mode took effect, so a mode that had
		// no effect fails here and not later in the test.
		assertEquals(mode == AppOpsManager.MODE_ALLOWED, android.provider.Settings.System.canWrite(a));
	}

	/** The user answers the system's dialog that asks for storage access. */
	private static void answerPermission(Activity a, int result) {
		// Robolectric records requestPermissions as a started activity with the
		// request-permissions action. The reply carries the names and results in the extras, as
		// the system dialog's reply would.
		Intent ask = shadowOf(a).getNextStartedActivity();
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.getAction());
		if (result == PackageManager.PERMISSION_GRANTED) {
			// A grant is also recorded on the application, so the screen's own permission check
			// finds it held.
			shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
	}

	/** The next service the screen started of that class (the host has not run it). */
	private static Intent started(Activity a, Class<?> cls) {
		// Reads started services in order and skips other classes. Each read consumes the intent,
		// so a later call sees only services started after it.
		for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		// Null when no service of that class was started since the last read.
		return null;
	}

	@Test
	public void opensWithItsTracksAndTheFeedsEpisodes() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			assertEquals("Music Crate", ((AppCompatActivity) a).getSupportActionBar().getTitle());
			assertEquals(Arrays.asList("Crate melody | A melody that ships in the crate |",
					"Fetchable melody | A melody to save for later |",
					"Crate radio | A radio feed streaming live |",
					"Episode 1 | First episode |", "Episode 2 | Second episode |"), AppHost.rows(a));
			assertEquals("No track", title(a));
		}
	}

	@Test
	public void tappingARowPlaysTheAssetTheFileAndTheStream() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			AudioService player = host.service(AudioService.class);
			String[] titles = {"Crate melody", "Fetchable melody", "Crate radio"};
			for (int row = 0; row < titles.length; row++) {
				tap(a, row);
				String expected = titles[row];
				// Each row must reach playing with its title within five seconds, and the bar must
				// then show pause in place of play.
				assertTrue(expected, host.runUntil(() -> player.isPlaying() && expected.equals(title(a)), 5000));
				assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
				assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
			}
			// The last row played is the radio, so the service must report streaming.
			assertTrue(player.isStreaming());
		}
	}

	@Test
	public void controlsAndMenuDriveThePlayer() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			AudioService player = host.service(AudioService.class);
			// Play with no track chosen starts the first row.
			a.findViewById(R.id.play).performClick();
			assertTrue(host.runUntil(() -> player.isPlaying() && "Crate melody".equals(title(a)), 5000));
			host.passTime(3000);
			a.findViewById(R.id.pause).performClick();
			assertTrue(host.runUntil(() -> player.isPaused() && a.findViewById(R.id.play).getVisibility() == View.VISIBLE, 5000));
			a.findViewById(R.id.play).performClick();
			// Three seconds passed before the pause, so a position of at least 3000 ms shows that
			// resume kept the place and did not restart.
			assertTrue(host.runUntil(() -> player.isPlaying() && player.getCurrentPosition() >= 3000, 5000));
			a.findViewById(R.id.next).performClick();
			assertTrue(host.runUntil(() -> player.isPlaying() && "Fetchable melody".equals(title(a)), 5000));
			a.findViewById(R.id.prev).performClick();
			assertTrue(host.runUntil(() -> player.isPlaying() && "Crate melody".equals(title(a)), 5000));

			SeekBar seekBar = a.findViewById(R.id.seekbar);
			// The listener is called with progress 12000 as a user drag; the label shows 0:12 and
			// the service position is at least 12000 ms.
			shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
			host.idle();
			assertEquals("0:12", AppHost.text(a, R.id.time_current));
			assertTrue(player.getCurrentPosition() >= 12000);

			assertTrue(menu(a, R.id.stop));
			// Stop must leave the service stopped and the title empty.
			assertTrue(host.runUntil(() -> player.isStopped() && "".equals(title(a)), 5000));
			assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
			assertTrue(menu(a, R.id.goto_current_track));
			// With playback stopped there is no current track to scroll to.
			assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void shuffleAndRepeatAreChosenFromTheMenu() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			AudioService player = host.service(AudioService.class);
			tap(a, 0);
			assertTrue(host.runUntil(player::isPlaying, 5000));
			// Before any choice, both menus have off checked.
			assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_off).isChecked());
			assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_off).isChecked());

			menu(a, R.id.shuffle_mode_on);
			menu(a, R.id.repeat_mode_all);
			assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_all).isChecked());
			// The choices reach the service's modes, not just the check marks.
			assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

			menu(a, R.id.shuffle_mode_off);
			menu(a, R.id.repeat_mode_single);
			assertTrue(optionsMenu(a).findItem(R.id.shuffle_mode_off).isChecked());
			assertTrue(optionsMenu(a).findItem(R.id.repeat_mode_single).isChecked());
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
			assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		}
	}

	@Test
	public void sharesWhatPlaysOrTheChosenTrack() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			menu(a, R.id.share);
			Intent send = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// With nothing played yet, the share text has a fixed name and no address.
			assertEquals("Listening to Audio Player", send.getStringExtra(Intent.EXTRA_TEXT));

			tap(a, 1);
			assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
			menu(a, R.id.share);
			assertEquals("Listening to Fetchable melody " + FILE,
					shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
			// Sharing row 2 from its context menu gives the stream's address on the local server
			// after the title.
			assertTrue(context(a, 4, 2));
			assertEquals("Listening to Crate radio http://localhost:18080/stream",
					shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void trackInfoShowsTagsTheStreamStatusAndFallbacks() throws Exception {
		AppHost host = new AppHost();
		// Saved so the static page can be restored in finally.
		String page = LocalServer.statusPage;
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			// The shadow matches on this data source, built from the file's address with no
			// headers, so the metadata added below is returned for it.
			DataSource file = DataSource.toDataSource(FILE, Collections.<String, String>emptyMap());
			ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
			ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
			assertTrue(context(a, 6, 1));
			assertTrue(host.runUntil(() -> "Fetchable melody".equals(dialogText(R.id.title_text)), 5000));
			assertEquals("The Tuners", dialogText(R.id.artist_text));
			assertEquals("2001", dialogText(R.id.year_text));
			// No album was added, so the album line stays hidden and reads null.
			assertNull(dialogText(R.id.album_text));
			assertEquals("A melody to save for later", dialogText(R.id.description_text));
			closeInfo(a, host);

			// the live stream's 7.html status page
			assertTrue(context(a, 6, 2));
			// The dialog joins its lines with the platform line separator.
			String sep = System.getProperty("line.separator");
			assertTrue(host.runUntil(() -> ("Crate radio" + sep + sep + "Test Song, Live").equals(dialogText(R.id.title_text)), 5000));
			assertTrue(dialogText(R.id.shoutcast_text).startsWith("Server is online" + sep + "Listeners: 5 (4 unique)"));
			closeInfo(a, host);

			// a page that is no status page: the title alone, and that stream's page is not asked again
			LocalServer.statusPage = "<html><body>no status here</body></html>";
			assertTrue(context(a, 6, 2));
			assertTrue(host.runUntil(() -> "Crate radio".equals(dialogText(R.id.title_text)), 5000));
			assertNull(dialogText(R.id.shoutcast_text));
			closeInfo(a, host);
			// Restores the proper page before asking again; the dialog must still lack the stream
			// section.
			LocalServer.statusPage = page;
			assertTrue(context(a, 6, 2));
			assertTrue(host.runUntil(() -> "Crate radio".equals(dialogText(R.id.title_text)), 5000));
			assertNull(dialogText(R.id.shoutcast_text));
			closeInfo(a, host);

			// an asset without tags: its title and description
			assertTrue(context(a, 6, 0));
			assertTrue(host.runUntil(() -> "Crate melody".equals(dialogText(R.id.title_text)), 5000));
			assertNull(dialogText(R.id.artist_text));
			assertEquals("A melody that ships in the crate", dialogText(R.id.description_text));
		} finally {
			LocalServer.statusPage = page;
		}
	}

	@Test
	public void setsSoundsAfterAskingForPermissionsAndTakesNoForAnAnswer() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			// Settings access starts refused, so the ringtone pick asks first.
			settingsAccess(a, AppOpsManager.MODE_ERRORED);
			// ringtone: system settings access is asked first; a no drops the request
			assertTrue(context(a, 1, 0));
			AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
			ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			host.idle();
			// A no starts no activity.
			assertNull(shadowOf(a).getNextStartedActivity());
			assertTrue(context(a, 1, 0));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.idle();
			Intent settings = shadowOf(a).getNextStartedActivity();
			assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
			settingsAccess(a, AppOpsManager.MODE_ALLOWED);
			// Coming back with access allowed leads straight to the storage request.
			shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
			// then storage access: refused once, granted the next time
			answerPermission(a, PackageManager.PERMISSION_DENIED);
			// A denial starts no SetRingtoneService.
			assertNull(started(a, SetRingtoneService.class));
			// Settings access is now held, so this pick goes straight to the storage request.
			assertTrue(context(a, 1, 0));
			answerPermission(a, PackageManager.PERMISSION_GRANTED);
			Intent set = started(a, SetRingtoneService.class);
			// The default of 0 would show a missing extra; here the type is 1 and the item carries
			// row 0's title.
			assertEquals(1, set.getIntExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", 0));
			assertEquals("Crate melody", ((AudioItem) set.getParcelableExtra(
					"com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM")).title);

			// with both granted a notification sound is set at once; a live stream is no alarm
			assertTrue(context(a, 2, 1));
			set = started(a, SetRingtoneService.class);
			// Both permissions are held, so the service is started directly with type 2.
			assertEquals(2, set.getIntExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", 0));
			assertTrue(context(a, 3, 2));
			// Row 2 is the stream, so no service is started and a toast explains why.
			assertNull(started(a, SetRingtoneService.class));
			assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void thePlaylistIsExpandedSavedRefreshedAndLoaded() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			// The controller is kept so the first screen can be paused, stopped and destroyed
			// before the second one opens.
			ActivityController<Audio492758> first = host.open(Audio492758.class);
			Activity a = first.get();
			// nothing saved yet: the feed is expanded into episodes and the list saved
			assertTrue(host.runUntil(() -> AppHost.rows(a).size() == 5
					&& a.getFileStreamPath("Audio492758_playlist.json").exists(), 10000));
			tap(a, 2);
			assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
			MenuItem refresh = optionsMenu(a).findItem(R.id.refresh);
			assertFalse(refresh.isActionViewExpanded());
			assertTrue(a.onOptionsItemSelected(refresh));
			assertTrue(refresh.isActionViewExpanded());
			// The refresh item's action view collapses when the refresh ends.
			assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
			assertEquals(5, AppHost.rows(a).size());
			// the playing track stays current in the refreshed list
			assertEquals(View.VISIBLE, ((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2)
					.itemView.findViewById(R.id.row_marker).getVisibility());
			first.pause().stop().destroy();
		}
		// with the servers gone the list comes from the saved file
		Activity b = open(host);
		assertEquals("Episode 2 | Second episode |", AppHost.rows(b).get(4));
	}

	@Test
	public void downloadsPlaysCancelsAndDeletesWithTheRowsCacheStates() throws Exception {
		AppHost host = new AppHost();
		try (LocalServer server = new LocalServer()) {
			Activity a = open(host);
			AudioService player = host.service(AudioService.class);
			assertTrue(context(a, 12, 1));
			// After the download, row 1 ends in its offline status; the delete below must return
			// it to the plain text.
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).endsWith("Available offline |"), 10000));
			assertTrue(context(a, 19, 1));
			assertTrue(host.runUntil(() -> AppHost.rows(a).get(1).equals("Fetchable melody | A melody to save for later |"), 10000));

			// download and play: the downloaded file plays, not the network
			assertTrue(context(a, 11, 1));
			assertTrue(host.runUntil(() -> player.isPlaying() && "Fetchable melody".equals(title(a)), 10000));
			// Download and play uses the saved file, so the service is not streaming.
			assertFalse(player.isStreaming());
			assertTrue(AppHost.rows(a).get(1).endsWith("Available offline |"));

			// pause, resume, restart and stop from the row's menu
			host.passTime(4000);
			assertTrue(context(a, 16, 1));
			assertTrue(host.runUntil(player::isPaused, 5000));
			assertTrue(context(a, 15, 1));
			assertTrue(host.runUntil(player::isPlaying, 5000));
			assertTrue(context(a, 18, 1));
			host.idle();
			assertEquals("0:00", AppHost.text(a, R.id.time_current));
			// Restart puts the position back under one second, and the label reads 0:00.
			assertTrue(player.getCurrentPosition() < 1000);
			assertTrue(context(a, 17, 1));
			assertTrue(host.runUntil(player::isStopped, 5000));
			assertTrue(context(a, 14, 0));
			assertTrue(host.runUntil(() -> player.isPlaying() && "Crate melody".equals(title(a)), 5000));

			// cancel: an unfinished request holds the server's one thread, so the download waits
			try (Socket hold = new Socket("localhost", 18080)) {
				// Only the request line is sent, with no blank line to end the headers, so the
				// server keeps waiting on this socket and the download queues behind it.
				hold.getOutputStream().write("GET /audio/held.mp3 HTTP/1.1\r\n".getBytes("UTF-8"));
				assertTrue(context(a, 12, 3));
				// While the server is held, row 3 shows Downloading….
				assertTrue(host.runUntil(() -> AppHost.rows(a).get(3).endsWith("Downloading… |"), 5000));
				assertTrue(context(a, 13, 3));
				// Lets the cancel run before the socket closes and the server is free again.
				host.idle();
			}
			AudioCacheService cache = host.service(AudioCacheService.class);
			// Once the server is free, the cache entry for episode 1 must end CANCELLED and the
			// row must lose its status.
			assertTrue(host.runUntil(() -> cache.getCacheItem("http://localhost:18080/audio/episode1.mp3").state
					== CacheItem.CacheState.CANCELLED, 10000));
			assertEquals("Episode 1 | First episode |", AppHost.rows(a).get(3));
		}
	}
}
