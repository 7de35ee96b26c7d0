/*
 * Exercises Playlist building, JSON save and load, podcast feed expansion, track navigation under
 * repeat and shuffle modes, and the expandability check under Robolectric. Each test builds its
 * lists through PlaylistBuilder, mostly via the shared threeTracks fixture, and then asserts on
 * the resulting Playlist. The podcast test runs a loopback HttpServer on a free port for the
 * duration of the test and stops it in a finally block.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * The Robolectric application context, which the loader uses for saving and reading files and
	 * the isExpandable check uses for resource lookups.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Returns a new list on every call, so tests can mutate one instance or compare two
	 * independent ones. The four parallel arrays hold uri, title, description and type per track,
	 * and the types are asset, file and stream in that order.
	 */
	private static Playlist threeTracks() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "Key/list");
		builder.description = "Desc";
		builder.language = "en";
		return builder.addTracks(new String[]{"a.mp3", "http://localhost/b.mp3", "http://localhost/live"},
				new String[]{"A", "B", "C"}, new String[]{"da", "db", "dc"},
				new String[]{"asset", "file", "stream"}).build();
	}

	@Test
	public void savedListLoadsBackWithItsFieldsAndTimestamp() throws Exception {
		Playlist list = threeTracks();
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Sets a non-default repeat mode and index so the round trip proves both are stored rather
		// than defaulted.
		list.setCurrentIndex(1);
		// Recorded before saving so the loaded timestamp can be bounded between this moment and
		// the moment after loading.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(list).save(context, "p.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "p.json");
		Playlist loaded = loader.toPlaylist(context);
		assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
		assertEquals("list", loaded.id);
		assertEquals("Key/list", loaded.title);
		assertEquals("Desc", loaded.description);
		assertEquals("en", loaded.language);
		assertNull(loaded.author);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.currentIndex());
		assertEquals("db", loaded.getItem(1).description);
		assertEquals(AudioItem.Type.STREAM, loaded.getItem(2).type);
		// isEqualTo compares content, while the reference check proves that loading produced a
		// separate object.
		assertTrue(loaded.isEqualTo(list) && loaded != list);
		// After one title changes, isEqualTo fails but isSameAs still holds, so isSameAs does not
		// look at item titles.
		loaded.getItem(2).title = "other";
		assertFalse(loaded.isEqualTo(list));
		assertTrue(loaded.isSameAs(list));

		// Loading a name that was never saved must throw FileNotFoundException. fail() catches the
		// case where the load returns normally.
		try {
			new Playlist.PlaylistLoader().load(context, "absent.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}

	@Test
	public void podcastEntryExpandsToFeedItemsAndADeadFeedFailsTheBuild() throws Exception {
		// Port 0 makes the OS choose a free port, which is read back when base is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			// The feed has three items, but the middle one has no enclosure. The CDATA description
			// is expected back with its markup intact.
			byte[] body = ("<rss><channel><title>Show</title>"
					+ "<item><title>Ep 1</title><description><![CDATA[<b>one</b>]]></description>"
					+ "<enclosure url=\"http://localhost:18080/1.mp3\" type=\"audio/mpeg\"/></item>"
					+ "<item><title>No audio</title></item>"
					+ "<item><title>Ep 2</title><enclosure url=\"http://localhost:18080/2.mp3\"/></item>"
					+ "</channel></rss>").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Playlist list = new Playlist.PlaylistBuilder("id", "t").addTracks(
					new String[]{"a.mp3", base + "/feed.xml"}, new String[]{"A", "Feed"},
					new String[]{"", ""}, new String[]{"asset", "podcast"}).build();
			// One asset plus the two feed items that carry an enclosure, so the item without audio
			// is dropped.
			assertEquals(3, list.size());
			assertEquals("Ep 1", list.getItem(1).title);
			assertEquals("<b>one</b>", list.getItem(1).description);
			assertEquals("http://localhost:18080/2.mp3", list.getItem(2).uri);
			assertTrue(list.getItem(2).isCacheable());

			// No context is registered for /gone.xml, so the server answers 404. build then
			// returns null instead of a partial list, and the builder does not report itself as
			// cancelled.
			Playlist.PlaylistBuilder dead = new Playlist.PlaylistBuilder("id", "t");
			assertNull(dead.addTracks(new String[]{base + "/gone.xml"}, new String[]{"F"},
					new String[]{""}, new String[]{"podcast"}).build());
			assertFalse(dead.isCancelled());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void advanceAndPreviousFollowRepeatModeAndShuffleOrder() {
		Playlist list = threeTracks();
		// A fresh list advances to index 0, and with repeat off previous returns false from index
		// 0.
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.currentIndex());
		assertFalse(list.previous());
		list.setCurrentIndex(2);
		// With repeat off, advancing from the last index, 2, returns false and leaves the index at
		// 2.
		assertFalse(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, list.currentIndex());
		// ALL_TRACKS wraps both ways: advance goes from 2 to 0 and previous goes from 0 back to 2.
		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(list.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, list.currentIndex());
		assertTrue(list.previous());
		assertEquals(2, list.currentIndex());

		// Shuffles with repeat off, then advances until advance returns false, collecting each
		// distinct index visited.
		list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		list.repeatMode = Playlist.RepeatMode.OFF;
		list.setCurrentIndex(1);
		list.shuffle();
		Set<Integer> seen = new HashSet<>();
		seen.add(list.currentIndex());
		while (list.advance(Playlist.AdvanceReason.MANUAL)) {
			seen.add(list.currentIndex());
		}
		// the shuffled order starts at the current track and plays every track once
		assertEquals(3, seen.size());
		// Two separately built fixtures share an order, while the shuffled list's order differs
		// from the unshuffled one.
		assertTrue(threeTracks().hasSameOrder(threeTracks()));
		assertFalse(list.hasSameOrder(threeTracks()));
	}

	@Test
	public void expandableOnlyWithAPodcastEntry() {
		// The app's own arrays must contain a podcast type, while the framework phoneTypes array,
		// used for both types and files, contains none.
		assertTrue(Playlist.isExpandable(context, R.array.Audio492751_track_types, R.array.Audio492751_track_files));
		assertFalse(Playlist.isExpandable(context, android.R.array.phoneTypes, android.R.array.phoneTypes));
		// 65000 ms is 65 s, which is 1 min 5 s, giving "1:05". 3723000 ms is 3723 s, which is 1 h
		// 2 min 3 s, giving "1:02:03", with minutes and seconds padded to two digits.
		assertEquals("1:05", TimeFormatter.format(65000));
		assertEquals("1:02:03", TimeFormatter.format(3723000));
	}
}
