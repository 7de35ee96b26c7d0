/*
 * Each request's uri is stored in jobs with its own cancel flag and queued on the single worker
 * thread, so downloads run one at a time in arrival order. A second request for a uri that is
 * still pending is ignored. Cancel sets the flag, and download checks it before starting and after
 * each read. When a job ends, its entry is removed and stopIfIdle is posted to the main thread, so
 * the service stops once no job is left. Data goes to TO_PATH plus ".tmp" and is renamed to
 * TO_PATH only after a full, uncancelled read.
 */
package com.dev.app.abdelbasset.hamouda;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other on a worker thread, and reports
 * through LocalBroadcastManager. The CANCEL action is handled at once: a queued or running
 * download of FROM_URI stops and reports CANCELLED.
 */
public class FileDownloader extends Service {
	private static final String PREFIX = "com.dev.app.abdelbasset.hamouda.";
	public static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	public static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
	public static final String EXTRA = PREFIX + "extra.";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** Requests not finished yet, by uri, with their cancel flag. */
	private final Map<String, AtomicBoolean> jobs = new ConcurrentHashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			AtomicBoolean cancelled = jobs.get(fromUri);
			if (cancelled != null) {
				cancelled.set(true);
			} else {
				// nothing of this uri runs here (e.g. a state left from an earlier run): confirm at once
				broadcast("CANCELLED", intent, null);
				stopIfIdle();
			}
		} else if (jobs.putIfAbsent(fromUri, new AtomicBoolean()) == null) {
			// putIfAbsent returns null only for the first request of this uri, so a duplicate
			// neither queues a second job nor replaces the existing flag.
			worker.execute(() -> {
				// The entry is removed only after download returns, so this get always finds the
				// flag registered just above, including one a later CANCEL has set.
				download(intent, jobs.get(fromUri));
				// The entry must be removed before stopIfIdle runs, or the check would still see
				// this job and the service would not stop.
				jobs.remove(fromUri);
				mainHandler.post(this::stopIfIdle);
			});
		}
		// If the process is killed, the service is not restarted and its pending jobs are not
		// redone.
		return START_NOT_STICKY;
	}

	private void stopIfIdle() {
		if (jobs.isEmpty()) stopSelf();
	}

	@Override
	public void onDestroy() {
		// Queued downloads that have not started are dropped and send no broadcast at all.
		worker.shutdownNow();
		super.onDestroy();
	}

	private void download(Intent intent, AtomicBoolean cancelled) {
		File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// DOWNLOADED passes the autoplay request back as received
		Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		Intent downloaded = new Intent().putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent)
				.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
		if (cancelled.get()) {
			broadcast("CANCELLED", intent, null);
			return;
		}
		// An existing target without OVERWRITE counts as already downloaded, and no request is
		// made.
		if (to.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			broadcast("DOWNLOADED", intent, downloaded);
			return;
		}
		broadcast("DOWNLOADING", intent, null);
		File tmp = new File(to.getPath() + ".tmp");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any 2xx status passes, for example 206; 404 gives 4 and becomes an ERROR broadcast.
			if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared: "Audio/MPEG; charset=x" is compared as
			// "audio/mpeg".
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				throw new IOException("Unacceptable content type " + type);

			// getContentLengthLong returns -1 when the length is unknown, so TOTAL_BYTES can be
			// -1.
			long total = connection.getContentLengthLong(), done = 0, lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// The check comes after a read but before the write, so cancelled data is
					// never written; breaking out closes both streams before the cancel branch
					// below deletes the temp file.
					if (cancelled.get()) break;
					out.write(buffer, 0, n);
					done += n;
					// progress at most twice a second
					long now = System.currentTimeMillis();
					// lastReport starts at 0, so the first chunk always sends a PROGRESS
					// broadcast.
					if (now - lastReport >= 500) {
						lastReport = now;
						Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
						broadcast("PROGRESS", intent, progress);
					}
				}
			}
			if (cancelled.get()) {
				tmp.delete();
				broadcast("CANCELLED", intent, null);
				return;
			}
			to.delete();
			if (!tmp.renameTo(to)) throw new IOException("Cannot write " + to);
			broadcast("DOWNLOADED", intent, downloaded);
		} catch (IOException | RuntimeException e) {
			tmp.delete();
			String message = e.getMessage();
			broadcast("ERROR", intent, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message != null ? message : e.toString()));
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	/** Sends FileDownloader.broadcast.NAME for the request, with the extras of more if given. */
	private void broadcast(String name, Intent request, Intent more) {
		Intent intent = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
				.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"))
				.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		// The extras of more are applied last, so they win over the echoed keys.
		if (more != null) intent.putExtras(more);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
