package com.dev.app.abdelbasset.hamouda;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The outside servers of the tracks, on this machine (http://localhost:18080/, as the track arrays
 * name them): an audio file, a podcast feed, a live stream and its Shoutcast 7.html status page.
 */
final class LocalServer implements AutoCloseable {
	static final String BASE = "http://localhost:18080";
	/**
	 * Read on every request to /7.html, so a test can swap the page while the server runs; nothing
	 * resets it between tests.
	 */
	static String statusPage = "<html><body>5,1,12,100,4,128,Test Song, Live</body></html>";
	/** How long /audio/ takes to answer (a slow network), so a download can be cancelled midway. */
	static volatile long audioDelayMillis;
	private final HttpServer server;

	LocalServer() throws IOException {
		// Read once, relative to the working directory, so runs must start at the module root;
		// /audio/ and /stream serve these same bytes.
		byte[] audio = Files.readAllBytes(Paths.get("src/main/assets/sample.mp3"));
		server = bind();
		server.createContext("/audio/", exchange -> {
			try {
				// Written by the test thread and read here on the server thread. An interrupt cuts
				// the wait short, and the file is still sent.
				Thread.sleep(audioDelayMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			send(exchange, "audio/mpeg", audio);
		});
		// The stream ignores the delay and answers at once.
		server.createContext("/stream", exchange -> send(exchange, "audio/mpeg", audio));
		server.createContext("/7.html", exchange -> send(exchange, "text/html",
				statusPage.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/feed.xml", exchange -> send(exchange, "application/rss+xml", ("<?xml version=\"1.0\"?>"
				+ "<rss version=\"2.0\"><channel><title>Local feed</title>"
				+ "<item><title>Episode 1</title><description>First episode</description>"
				+ "<enclosure url=\"" + BASE + "/audio/episode1.mp3\" type=\"audio/mpeg\" length=\"16774\"/></item>"
				+ "<item><title>Episode 2</title><description>Second episode</description>"
				+ "<enclosure url=\"" + BASE + "/audio/episode2.mp3\" type=\"audio/mpeg\" length=\"16774\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8)));
		server.start();
	}

	/** The port may still be held by another test run on this machine: it is waited for (2 min). */
	private static HttpServer bind() throws IOException {
		// Deadline of 120000 ms (2 min); a failed bind is retried every 200 ms until then.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				return HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrupted) {
					// An interrupt gives up and rethrows the bind failure.
					throw e;
				}
			}
		}
	}

	private static void send(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		// Stops without waiting for exchanges still running, which frees port 18080 for the next
		// run.
		server.stop(0);
	}
}
