/*
 * Tests AudioCacheService and AudioCacheMap against an HTTP server on a free local port that
 * serves one fixed 50,000-byte body under several paths, each with its own content type, status or
 * pacing. Every service is built through newCacheService, so tearDown can destroy it and
 * unregister its receivers. await stands in for the device: it runs the main looper and hands each
 * recorded startService intent to one service instance per class, until a condition holds. The
 * tests cover a download that is saved, reloaded and deleted; a change made while a save ends;
 * failed downloads; cancelling; and the map file with its merge.
 */
package com.dev.app.abdelbasset.hamouda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.abdelbasset.hamouda.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Filled in setUp with (byte) i, so the values run 0..127, then -128..-1, and repeat; every
	 * handler sends these bytes, and assertArrayEquals can check a download byte by byte.
	 */
	private static final byte[] AUDIO = new byte[50000];
	private HttpServer server;
	private String base;
	/**
	 * Holds every instance built, including one a test destroys partway, so tearDown destroys them
	 * all.
	 */
	private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
	private AudioCacheService service;
	/** Started services run in one instance per class, as on a device. */
	private final Map<String, Service> running = new HashMap<>();

	@Before
	public void setUp() throws IOException {
		// Set before setUp creates the first service, so code that reads the storage state finds
		// it mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
		// Port 0 makes the system pick a free port, so parallel runs don't collide; backlog 0
		// takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Each exchange gets its own pooled thread, so the ten-second /slow.mp3 answer does not
		// hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		// A prefix context: any path under /audio/ gets the audio body.
		server.createContext("/audio/", x -> reply(x, "audio/mpeg", 200));
		// Sends the right bytes under an HTML content type, which the error test expects to end in
		// ERROR.
		server.createContext("/page.mp3", x -> reply(x, "text/html; charset=utf-8", 200));
		// A 404 that still carries the full body.
		server.createContext("/missing.mp3", x -> reply(x, "audio/mpeg", 404));
		// Length 0 sends a chunked reply of 100 writes of 1000 bytes, 100 ms apart, about 10 s in
		// all, so a download is still running when the test cancels it; the write that fails after
		// the client leaves ends the loop.
		server.createContext("/slow.mp3", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/mpeg");
			x.sendResponseHeaders(200, 0);
			try (OutputStream out = x.getResponseBody()) {
				for (int i = 0; i < 100; i++) {
					out.write(AUDIO, 0, 1000);
					out.flush();
					Thread.sleep(100);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		server.start();
		// The host is written as localhost, although the server is bound to 127.0.0.1.
		base = "http://localhost:" + server.getAddress().getPort();
		service = newCacheService();
	}

	private AudioCacheService newCacheService() {
		// create() runs onCreate only; no start command is delivered.
		controllers.add(Robolectric.buildService(AudioCacheService.class).create());
		return controllers.get(controllers.size() - 1).get();
	}

	/**
	 * Content-Length is AUDIO.length whatever the code, so the 404 and HTML replies carry the
	 * whole body too.
	 */
	private static void reply(HttpExchange x, String type, int code) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, AUDIO.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(AUDIO);
		}
	}

	@After
	public void tearDown() {
		// receivers stay registered with the app-wide LocalBroadcastManager until destroyed
		for (ServiceController<AudioCacheService> c : controllers) c.destroy();
		server.stop(0);
	}

	/** Runs the main looper and the services started meanwhile until done holds (or fails after 10 s). */
	private void await(BooleanSupplier done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Polls every 20 ms until a 10,000 ms deadline.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Runs the tasks posted to the main thread, such as results from download threads.
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records startService calls; this loop drains them all, building and
			// creating a service with the first intent for its class, and reusing the instance
			// kept in running for later ones.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
				String name = i.getComponent().getClassName();
				Service s = running.get(name);
				if (s == null) {
					s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get();
					running.put(name, s);
				}
				// Flags are 0 and startId is always 1.
				s.onStartCommand(i, 0, 1);
			}
			// Checked only after a round of delivery, so a condition set by those services ends
			// the wait at once.
			if (done.getAsBoolean()) return;
		}
		fail("timed out");
	}

	@Test
	public void downloadIsSavedLoadedAndDeleted() throws Exception {
		String uri = base + "/audio/one.mp3";
		// The name is the map file in the app's files directory, as getFileStreamPath shows below.
		service.changeCache("test_download.dat");
		service.queueDownload(uri);
		// Waits for both the downloaded state and the saved map file.
		await(() -> service.isDownloaded(uri) && service.getFileStreamPath("test_download.dat").exists());
		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.fileName.endsWith(".mp3"));
		// the screens ask by file name, the service by uri: both give the file in the cache directory
		String path = service.getCachedPath(uri);
		assertEquals(path, service.getCachedPath(item.fileName));
		assertEquals(new File(service.cacheMap.getCacheDirectory(), item.fileName).getPath(), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// asked again for a file it holds, the service queues nothing and leaves the foreground
		assertTrue(service.queueDownload(uri));
		assertTrue(shadowOf(service).isForegroundStopped());

		// a new service instance reads the saved file back through the loader
		controllers.get(0).destroy();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Putting null under the file name drops the map held for it, so the new instance must
		// read the file.
		AudioCacheService.putCacheMap("test_download.dat", null);
		AudioCacheService other = newCacheService();
		other.changeCache("test_download.dat");
		await(() -> other.isDownloaded(uri));
		assertEquals(path, other.getCachedPath(uri));

		// The DELETE command is delivered straight to onStartCommand with the uri in the FROM_URI
		// extra.
		other.onStartCommand(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE")
				.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", uri), 0, 1);
		await(() -> !other.isDownloaded(uri));
		assertFalse(new File(path).exists());
		// A deleted download stays in the map, set back to READY.
		assertEquals(CacheState.READY, other.getCacheItem(uri).state);
	}

	@Test
	public void aChangeMadeAsASaveEndsIsSavedLater() throws Exception {
		String uri = base + "/audio/one.mp3", next = base + "/audio/two.mp3";
		File file = service.getFileStreamPath("test_later.dat");
		// A one-element array, so the anonymous receiver can count into it.
		int[] saves = {0};
		IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast.SAVED");
		// Lets the filter also match a SAVED broadcast that carries CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				saves[0]++;
			}
		}, filter);
		service.changeCache("test_later.dat");
		service.queueDownload(uri);
		// the finished download is saved; the next track is queued once the saver has written the
		// file, before the service hears that it has
		await(() -> service.isDownloaded(uri));
		long end = System.currentTimeMillis() + 10000;
		// Sleeps without running the looper, so the file can appear before the service learns that
		// the save ended; the change below falls into that window.
		do Thread.sleep(20); while (!file.exists() && System.currentTimeMillis() < end);
		service.setStatus(next, CacheState.QUEUED);
		await(() -> saves[0] == 1);
		// the service ends and saves what is not saved yet
		controllers.get(0).destroy();
		// Destroying the service makes the second save.
		await(() -> saves[0] == 2);
		// Reads the file directly: the QUEUED change made in that window reached disk.
		assertEquals(CacheState.QUEUED, AudioCacheMap.load(file).getStatus(next));
	}

	@Test
	public void httpErrorAndUnacceptableTypeAreErrors() throws Exception {
		String missing = base + "/missing.mp3", page = base + "/page.mp3";
		service.changeCache("test_error.dat");
		service.queueDownload(missing);
		service.queueDownload(page);
		// Both fail, one on the 404 status and one on the HTML content type.
		await(() -> service.getCacheItem(missing).state == CacheState.ERROR && service.getCacheItem(page).state == CacheState.ERROR);
		assertFalse(service.isDownloaded(page));
		File dir = new File(service.cacheMap.getCacheDirectory());
		assertFalse(new File(service.getCachedPath(page)).exists());
		// No file ending in .tmp is left in the cache directory.
		assertEquals(0, dir.list((d, n) -> n.endsWith(".tmp")).length);
	}

	@Test
	public void cancelStopsRunningAndStaleDownloads() throws Exception {
		String slow = base + "/slow.mp3", stale = base + "/audio/stale.mp3";
		service.changeCache("test_cancel.dat");
		service.queueDownload(slow);
		// Reached only while the slow server is still sending.
		await(() -> service.getCacheItem(slow).state == CacheState.DOWNLOADING);
		service.cancelDownload(slow);
		await(() -> service.getCacheItem(slow).state == CacheState.CANCELLED);
		assertFalse(service.isDownloaded(slow));
		assertFalse(new File(service.getCachedPath(slow)).exists());
		assertEquals(0, new File(service.cacheMap.getCacheDirectory()).list((d, n) -> n.endsWith(".tmp")).length);

		// a download left queued by an earlier run is unknown to the downloader: cancelled at once
		service.setStatus(stale, CacheState.QUEUED);
		service.cancelDownload(stale);
		await(() -> service.getCacheItem(stale).state == CacheState.CANCELLED);
	}

	@Test
	public void mapFileAndMerge() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus("a", CacheState.DOWNLOADING);
		map.setDownloadingFile("a", "a.mp3");
		map.setProgress("a", 1234);
		map.setDownloadingFile("b", "b.mp3");
		map.setFlag("b", true);
		map.setStatus("b", CacheState.DOWNLOADED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "map.dat");
		// Round trip through a real file in the app's files directory.
		map.save(file);
		AudioCacheMap read = AudioCacheMap.load(file);
		// a download in flight is not in flight in the next run: it comes back queued
		assertEquals(CacheState.QUEUED, read.getStatus("a"));
		// The progress value survives the save and load.
		assertEquals(1234, read.getItem("a").progress);
		assertTrue(read.isDownloaded("b"));
		assertFalse(read.isDownloaded("a"));
		// A downloaded path is the cache directory joined with the stored file name.
		assertEquals(read.getDownloadedPath("b"), new File(read.getCacheDirectory(), "b.mp3").getPath());

		// merged entries win, but keep the file this map holds when they have none
		AudioCacheMap newer = new AudioCacheMap(null);
		newer.setStatus("b", CacheState.PLAYING);
		newer.setStatus("c", CacheState.QUEUED);
		read.merge(newer);
		assertEquals(CacheState.PLAYING, read.getStatus("b"));
		// Still downloaded because newer has no file for "b", so read keeps "b.mp3".
		assertTrue(read.isDownloaded("b"));
		assertEquals(CacheState.QUEUED, read.getStatus("c"));
	}
}
