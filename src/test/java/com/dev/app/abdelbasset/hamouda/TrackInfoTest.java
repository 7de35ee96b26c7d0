/*
 * Tests HtmlFetchTask's parsing of a status page and its error reporting, and StreamInfoTask's
 * reading of stream tags. A loopback HttpServer, started before and stopped after each test,
 * serves a single /7.html handler whose reply depends on the User-Agent header. Each test sets the
 * status and page fields before calling fetch. fetch runs the task, waits for its background work
 * and idles the main looper so the listener callbacks are collected in order.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private HttpServer server;
	private String streamUrl;
	/**
	 * The status and page fields are read by the handler on every request, so a test can change
	 * them between fetches.
	 */
	private int status;
	private String page;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Like Shoutcast: anything but a browser gets the stream.
			boolean browser = "Mozilla".equals(exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = (browser ? page : "\u00ff\u00fbstream").getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The stream url points at /stream, which has no context of its own. Only requests to
		// /7.html with User-Agent exactly Mozilla receive page, so a parsed result shows the task
		// sent both.
		streamUrl = "http://localhost:" + server.getAddress().getPort() + "/stream";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * onResult adds one entry, while onError adds two, the html argument and then the code. get()
	 * blocks until the background work finishes, and idle() then runs the main-thread callbacks.
	 */
	private List<Object> fetch() throws Exception {
		final List<Object> got = new ArrayList<>();
		new HtmlFetchTask(new HtmlFetchTask.ResultListener() {
			@Override
			public void onResult(ShoutcastInfo info) {
				got.add(info);
			}

			@Override
			public void onError(String html, int errorCode) {
				got.add(html);
				got.add(errorCode);
			}
		}).execute(streamUrl).get();
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	@Test
	public void parsesStatusPage() throws Exception {
		status = 200;
		// The body holds six integers and then the song title, separated by commas. The title
		// keeps its own comma, so only the first six commas split fields.
		page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
				+ "<body>7,1,12,100,5,128,Artist - Song, Part 2</body></html>";
		List<Object> got = fetch();
		assertEquals(1, got.size());
		ShoutcastInfo info = (ShoutcastInfo) got.get(0);
		assertEquals(Arrays.asList(7, 1, 12, 100, 5, 128), Arrays.asList(info.currentListeners,
				info.serverStatus, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Artist - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void reportsFailuresThenEmpty() throws Exception {
		status = 200;
		page = "<html><body>Icecast, not Shoutcast</body></html>";
		// A page that is not a status page gives onError with the stream url and -3, followed by
		// onResult with the empty info.
		assertEquals(Arrays.asList(streamUrl, -3, ShoutcastInfo.empty()), fetch());
		status = 404;
		// An HTTP error status is passed through as the code, here 404, and is again followed by
		// the empty info.
		assertEquals(Arrays.asList(streamUrl, 404, ShoutcastInfo.empty()), fetch());
		// With the server stopped the connection fails, which gives code -1. assertSame shows that
		// empty() returns one shared instance.
		server.stop(0);
		List<Object> got = fetch();
		assertEquals(Arrays.asList(streamUrl, -1), got.subList(0, 2));
		assertSame(ShoutcastInfo.empty(), got.get(2));
	}

	@Test
	public void readsStreamTags() throws Exception {
		String url = streamUrl + ".mp3";
		// The shadow retriever is keyed by DataSource. The .mp3 url gets title and year metadata,
		// and the bare stream url is set to throw.
		DataSource source = DataSource.toDataSource(url, Collections.<String, String>emptyMap());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(streamUrl, Collections.<String, String>emptyMap()),
				new IllegalArgumentException());
		final List<TrackInfo> got = new ArrayList<>();
		TrackInfoListener listener = new TrackInfoListener() {
			@Override
			public void onTrackInfo(TrackInfo info) {
				got.add(info);
			}
		};
		// The two tasks run one after the other, and get() waits for each to finish before the
		// next starts.
		new StreamInfoTask(listener).execute(url).get();
		new StreamInfoTask(listener).execute(streamUrl).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Song", got.get(0).title);
		assertEquals("1999", got.get(0).year);
		// A tag that was never set comes back null, and the failing source delivers a null
		// TrackInfo rather than no callback at all.
		assertNull(got.get(0).artist);
		assertNull(got.get(1));
	}
}
