package com.dev.app.abdelbasset.hamouda;

import android.net.Uri;
import android.os.Environment;

import com.dev.app.abdelbasset.hamouda.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache's entries, keyed by track uri. The screens' sync tasks, the service and the
 * saver/loader threads share one map, so every access is synchronized.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String fromUri, String path, boolean deleted);
	}

	/**
	 * A shared map with no delete listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	public IStatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/** The key's entry, or a fresh empty one (not stored) when the key is unknown. */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Callers must hold the lock. An unknown key gets a new stored entry.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) items.put(key, item = new CacheItem());
		return item;
	}

	/** The key's file is kept offline. */
	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		// The cached flag alone is not enough: a missing or empty file name counts as not
		// downloaded.
		return item != null && item.cached && item.fileName != null && item.fileName.length() > 0;
	}

	/**
	 * Full path in the cache directory of the key's file. The screens pass a CacheItem.fileName
	 * instead of a uri: a key that has no entry with a file name is taken as the file name itself.
	 */
	public synchronized String getDownloadedPath(String key) {
		CacheItem item = items.get(key);
		String name = item != null && item.fileName != null && item.fileName.length() > 0 ? item.fileName : key;
		return new File(getCacheDirectory(), name).getPath();
	}

	public synchronized CacheState getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheState.NONE;
	}

	/** Sets the state (adding the entry if needed); the status listener hears of real changes. */
	public void setStatus(String key, CacheState state) {
		IStatusListener listener;
		synchronized (this) {
			CacheItem item = obtain(key);
			// Setting the same state again still adds the entry, but the listener is not notified.
			if (item.state == state) return;
			item.state = state;
			// The listener is read under the lock, and that snapshot is the one called.
			listener = statusListener;
		}
		// called outside the lock: the listener broadcasts and calls back into the service
		if (listener != null) listener.onStatusChange(key, state);
	}

	public synchronized void setFlag(String key, boolean cached) {
		obtain(key).cached = cached;
	}

	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	/**
	 * Points the key at a new file in the cache directory. A different file the key held before is
	 * no longer reachable, so it is deleted and the delete listener told the outcome.
	 */
	public void setDownloadingFile(final String key, String fileName) {
		String old;
		synchronized (this) {
			CacheItem item = obtain(key);
			old = item.fileName;
			item.fileName = fileName;
		}
		// The old file is checked and deleted outside the lock. Nothing is deleted when there was
		// no old name or it is unchanged.
		if (old == null || old.length() == 0 || old.equals(fileName)) return;
		final String path = new File(getCacheDirectory(), old).getPath();
		if (new File(path).exists()) {
			// deleteListener is read when the delete finishes, not when it starts.
			new FileDeleteTask(success -> {
				if (deleteListener != null) deleteListener.onDeleted(key, path, success);
			}).execute(path);
		}
	}

	/** A fresh file name in the cache directory, with the extension of the uri's last segment. */
	public synchronized String allocateDownloadingFilename(String uri) {
		String last = Uri.parse(uri).getLastPathSegment();
		// dot > 0 means a name that only starts with a dot has no extension. For example,
		// "song.mp3" gives "<uuid>.mp3", while "song" and ".mp3" give no extension.
		int dot = last != null ? last.lastIndexOf('.') : -1;
		String ext = dot > 0 ? last.substring(dot) : "";
		String name;
		// A new UUID is drawn only when the name is already taken on disk. The file itself is not
		// created here.
		do {
			name = UUID.randomUUID().toString() + ext;
		} while (new File(getCacheDirectory(), name).exists());
		return name;
	}

	/** The app's download folder on external storage (no Context is at hand to ask for it). */
	public String getCacheDirectory() {
		// The path does not depend on the map, so every instance uses the same folder.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dev.app.abdelbasset.hamouda/audio_cache").getPath();
	}

	/**
	 * Takes in the entries of other, which are the newer ones and win; where other's entry has no
	 * file but this map's has, the file (and its cached flag) is kept.
	 */
	public void merge(AudioCacheMap other) {
		// other is copied under its own lock, which is released before this map's lock is taken,
		// so the two locks are never held together. The copy also gives this map CacheItems of its
		// own.
		JSONObject json = other.toJson(false);
		synchronized (this) {
			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();
				CacheItem theirs = itemOf(json.optJSONObject(key)), mine = items.get(key);
				// Keys that exist only in this map are left untouched.
				if (mine != null && mine.fileName != null && theirs.fileName == null) {
					theirs.fileName = mine.fileName;
					theirs.cached = mine.cached;
				}
				items.put(key, theirs);
			}
		}
	}

	// The file format: a JSON object from uri to {"state", "cached", "file", "progress"}.

	/**
	 * A copy of the entries. For the file (saving) a download in flight is written as QUEUED: in a
	 * later run it is no longer in flight, and the screens queue it again.
	 */
	private synchronized JSONObject toJson(boolean saving) {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				CacheState state = saving && item.state == CacheState.DOWNLOADING ? CacheState.QUEUED : item.state;
				// org.json drops a key put with a null value, so a null file name is written as no
				// "file" key. itemOf reads that back as null.
				json.put(e.getKey(), new JSONObject().put("state", state.name()).put("cached", item.cached)
						.put("file", item.fileName).put("progress", item.progress));
			}
		} catch (JSONException e) {
			// The exception is wrapped as unchecked so callers need not handle JSONException.
			throw new IllegalStateException(e);
		}
		return json;
	}

	private static CacheItem itemOf(JSONObject o) {
		CacheItem item = new CacheItem();
		// A missing state gives NONE. An unknown name makes valueOf throw
		// IllegalArgumentException.
		item.state = CacheState.valueOf(o.optString("state", CacheState.NONE.name()));
		item.cached = o.optBoolean("cached");
		// A missing "cached" reads as false, and a missing "progress" reads as 0.
		item.fileName = o.has("file") ? o.optString("file") : null;
		item.progress = o.optInt("progress");
		return item;
	}

	/**
	 * Writes the map to file, through a temporary file of its own: a failed write leaves the old
	 * file, and the saver and the updater may write the same file at once.
	 */
	public void save(File file) throws IOException {
		JSONObject json = toJson(true);
		// The temp file sits in the target directory so the rename stays on one file system.
		// createTempFile gives each writer its own name.
		File tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		try (OutputStream out = new FileOutputStream(tmp)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (!tmp.renameTo(file)) throw new IOException("cannot write " + file);
	}

	/** Reads a map written by save; FileNotFoundException when there is no such file. */
	public static AudioCacheMap load(File file) throws IOException, JSONException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) data.write(buffer, 0, n);
		}
		JSONObject json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
		// A loaded map starts with no delete or status listener.
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			// A value that is not a JSON object throws JSONException and fails the whole load.
			map.items.put(key, itemOf(json.getJSONObject(key)));
		}
		return map;
	}
}
