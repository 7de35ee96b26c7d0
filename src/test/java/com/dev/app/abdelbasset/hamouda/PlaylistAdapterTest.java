/*
 * Puts a PlaylistAdapter in a RecyclerView of a bare activity, over three tracks (an asset, a file
 * URL and a live stream) and a cache map registered under "audio_cache.dat". The tests change the
 * playlist's current track and player state, or the cache state, then read each row's context menu
 * as a list of group ids and check the row views. layOut rebinds and lays out the rows at a fixed
 * 480×800 size, because no real frame pass runs here.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
	private static final String FILE = "http://localhost:18080/audio/sample.mp3";
	private final List<Integer> clicks = new ArrayList<>();
	private AppCompatActivity activity;
	private RecyclerView recycler;
	private Playlist playlist;
	private AudioCacheMap cache;

	@Before
	public void setUp() {
		activity = Robolectric.setupActivity(AppCompatActivity.class);
		playlist = new Playlist.PlaylistBuilder("id", "list").addTracks(
				new String[]{"sample.mp3", FILE, "http://localhost:18080/stream"},
				new String[]{"Asset", "File", "Live"}, new String[]{"a", "f", "l"},
				new String[]{"asset", "file", "stream"}).build();
		cache = new AudioCacheMap(null);
		// The adapter is given no map, so it reads this registered one; tearDown removes it again
		// so later tests don't see it.
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		// the screen's own entry: track info, group 6
		recycler.setAdapter(new PlaylistAdapter(activity, clicks::add,
				(menu, position) -> menu.add(6, position, 0, "info"), playlist, R.layout.audio_list_row_audio492751));
		activity.setContentView(recycler);
		// Rows exist, and row() works, only after layout.
		layOut();
	}

	@After
	public void tearDown() {
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private void layOut() {
		// Rebinding is needed for row text to follow a state change; menus are read afresh each
		// time and need no layout.
		recycler.getAdapter().notifyDataSetChanged();
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
	}

	private View row(int position) {
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The group ids (= commands) of the row's context menu, in order; every item id is the row. */
	private int[] menu(int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Makes the row fill the builder through its context-menu listener.
		row(position).createContextMenu(menu);
		int[] groups = new int[menu.size()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = menu.getItem(i).getGroupId();
			assertEquals(position, menu.getItem(i).getItemId());
		}
		return groups;
	}

	@Test
	public void playbackEntriesFollowTheCurrentTrackState() {
		// not current: play; an asset and a live stream get no download entries
		assertArrayEquals(new int[]{6, 14}, menu(0));
		assertArrayEquals(new int[]{6, 14, 11, 12}, menu(1));
		assertArrayEquals(new int[]{6, 14}, menu(2));
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlayerState.Playing;
		// The playing current track swaps 14 for 16, 17 and 18.
		assertArrayEquals(new int[]{6, 16, 17, 18, 11, 12}, menu(1));
		playlist.playerState = AudioService.PlayerState.Paused;
		// Paused shows 15 where playing showed 16.
		assertArrayEquals(new int[]{6, 15, 17, 18, 11, 12}, menu(1));
		// a live stream is never restarted
		playlist.setCurrentIndex(2);
		// For the current stream, restart (18) is left out.
		assertArrayEquals(new int[]{6, 15, 17}, menu(2));
		// stopped with a stored position: resume or restart from the start
		playlist.playerState = AudioService.PlayerState.Stopped;
		cache.setProgress(FILE, 5000);
		// Stopped with a stored progress of 5000: resume (15) and restart (18), without 17.
		assertArrayEquals(new int[]{6, 15, 18, 11, 12}, menu(1));
	}

	@Test
	public void downloadEntriesAndRowFollowTheCacheState() {
		TextView state = (TextView) row(1).findViewById(R.id.row_cache_state);
		// With no cache state, the row's state text is hidden.
		assertEquals(View.GONE, state.getVisibility());
		cache.setStatus(FILE, CacheItem.CacheState.DOWNLOADING);
		// While downloading, 13 replaces the two download entries.
		assertArrayEquals(new int[]{6, 14, 13}, menu(1));
		layOut();
		assertEquals("Downloading…", state.getText().toString());
		cache.setStatus(FILE, CacheItem.CacheState.DOWNLOADED);
		cache.setFlag(FILE, true);
		// Downloaded with the flag set: 19.
		assertArrayEquals(new int[]{6, 14, 19}, menu(1));
		layOut();
		assertEquals("Available offline", state.getText().toString());
		assertEquals(View.VISIBLE, state.getVisibility());
	}

	@Test
	public void rowsMarkTheCurrentTrackAndForwardClicks() {
		playlist.setCurrentIndex(2);
		layOut();
		// Non-current rows keep their marker's space (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_marker).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_marker).getVisibility());
		row(1).performClick();
		assertEquals(List.of(1), clicks);
		// Index 3 is past the three tracks and gives null.
		assertNull(((PlaylistAdapter) recycler.getAdapter()).getItem(3));
	}
}
