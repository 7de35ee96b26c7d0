/*
 * Drives AudioService through its start commands under Robolectric, with ShadowMediaPlayer making
 * every source last 1000 ms and prepare at once. A local broadcast receiver records each
 * STATE_CHANGED, TRACK_CHANGED and ERROR broadcast in events, as the state extra when present,
 * else as the action's last part. send delivers one command and then runs the main looper. The
 * tests check play, pause, stop and error; the end of a track under each repeat mode; and how a
 * newly loaded playlist takes over or starts a pending PLAY.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String P = "com.dev.app.abdelbasset.hamouda.";
	private static final String URL = "http://localhost:18080/audio/";
	private final List<String> events = new ArrayList<>();
	private AudioService service;
	private Playlist list;

	@Before
	public void setUp() {
		// every source lasts one second and prepares at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		list = playlist("p1");
		service.setPlaylist(list);
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + b);
		}
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(P + "extra.STATE");
				// "broadcast." is 10 characters, so for example P + "broadcast.ERROR" gives
				// "ERROR".
				events.add(state != null ? state : intent.getAction().substring(P.length() + 10));
			}
		}, filter);
	}

	private static Playlist playlist(String id) {
		// Parallel arrays of locations, titles, an empty third field and types: an asset and two
		// URL tracks.
		return new Playlist.PlaylistBuilder(id, "Songs").addTracks(
				new String[] {"sample.mp3", URL + "b.mp3", URL + "c.mp3"}, new String[] {"A", "B", "C"},
				new String[] {"", "", ""}, new String[] {"asset", "file", "file"}).build();
	}

	private void send(String action, int index) {
		// -1 is passed for commands that don't pick a track.
		service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		events.clear();
		// Moves the looper clock 1100 ms, past the 1000 ms length, so the track completes; events
		// is cleared first, so only what the end causes is left.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playPauseResumeStopAndErrors() {
		send("PLAY", 1);
		assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), events);
		// Track 1 is a URL track, so it streams.
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("B", service.getNowPlayingText());
		assertEquals(AudioService.PlayerState.Playing, list.playerState);
		assertEquals(1000, service.getDuration());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		send("PAUSE", -1);
		send("PLAY", 1); // the paused track resumes, it is not opened again
		assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing", "Paused", "Playing"), events);

		send("STOP", -1);
		assertTrue(service.isStopped());
		// A stopped player reports position -1.
		assertEquals(-1, service.getCurrentPosition());

		send("PLAY", 0); // an asset track
		assertTrue(service.isPlaying() && !service.isStreaming());

		// Makes preparing track 2 throw, giving TRACK_CHANGED, then ERROR, then Stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "c.mp3"), new IOException("gone"));
		events.clear();
		send("PLAY", 2);
		assertEquals(List.of("TRACK_CHANGED", "ERROR", "Stopped"), events);
	}

	@Test
	public void endOfTrackFollowsRepeatModeAndNextPrevious() {
		send("PLAY", 2);
		finishTrack(); // OFF: the last track ends the playback
		assertEquals(List.of("Stopped"), events);
		// With repeat off the index stays on the last track.
		assertEquals(2, list.currentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2);
		finishTrack();
		// ALL_TRACKS wraps from index 2 to 0 and keeps playing.
		assertEquals(0, list.currentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// ONE_TRACK plays index 0 again, with the full change, prepare and play sequence.
		finishTrack();
		assertEquals(List.of("TRACK_CHANGED", "Preparing", "Playing"), events);
		assertEquals(0, list.currentIndex());

		send("NEXT", -1);
		assertEquals("B", service.getNowPlayingText());
		send("PREVIOUS", -1);
		assertEquals(0, list.currentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void loadedPlaylistsTakeOverOrStartPendingPlay() {
		send("PLAY", 1);
		Playlist copy = playlist("p1");
		// A loaded copy with the same id takes over the current index and player state.
		AudioService.onPlaylistLoaded(copy);
		idle();
		assertEquals(1, copy.currentIndex());
		assertEquals(AudioService.PlayerState.Playing, copy.playerState);

		// a download notification's PLAY for another list waits for that list to be loaded
		Intent load = new Intent(P + "PlaylistManager.action.LOAD").setClassName(service, P + "Audio492751_PlaylistManager");
		// The PLAY names list p2 and carries a PendingIntent that starts the load; the assertion
		// below shows that the load is started.
		service.onStartCommand(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", "p2").putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
		assertEquals(load.getAction(), shadowOf(service.getApplication()).getNextStartedService().getAction());
		Playlist other = playlist("p2");
		AudioService.onPlaylistLoaded(other);
		idle();
		// Once p2 arrives it becomes the service's playlist, and the pending index 2 ("C") plays.
		assertEquals(other, service.getPlaylist());
		assertEquals("C", service.getNowPlayingText());
		assertTrue(service.isPlaying());
	}
}
