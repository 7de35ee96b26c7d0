package com.dev.app.abdelbasset.hamouda;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

/** The tracks of one player screen, with the current track and the play order. */
public class Playlist {
	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum BuildSource {AUTOMATIC}

	public enum AdvanceReason {MANUAL}

	/** The track type whose file is an RSS feed, expanded into the feed's items. */
	static final String PODCAST = "podcast";

	/**
	 * Shared by every playlist, so one list's shuffles change what the next list draws;
	 * resetShuffleState swaps in a new one.
	 */
	private static Random random = new Random();

	public String id;
	public String title;
	/** The assets folder of asset tracks (none: the assets root). */
	public String folder;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public String description;
	public String category;
	public String author;
	public String language;

	final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no track. A loaded list may hold any saved value, so readers go through getItem,
	 * which yields null out of range.
	 */
	private int current = -1;
	// the play order while shuffling: item indexes, the current track first
	private int[] shuffled;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/** True when the track arrays hold a podcast entry, whose feed must be expanded. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// files is read at the types' positions, so it needs at least as many entries; a podcast
		// entry with an empty file name does not count.
		for (int i = 0; i < types.length; i++) {
			if (PODCAST.equals(types[i]) && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	/** Starts a fresh random sequence for the next shuffles. */
	public static void resetShuffleState() {
		random = new Random();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null when there is none. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The current track's index, -1 when none is selected. */
	public int currentIndex() {
		return current;
	}

	public void setCurrentIndex(int index) {
		current = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(current);
	}

	public boolean isCurrentIndex(int index) {
		return index == current;
	}

	/** The first item that is the same track, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSameTrack(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (Objects.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track of the play order. At the end it wraps to the first unless repeat
	 * is OFF, then it stays and returns false. ONE_TRACK repeats are the player's business (it
	 * replays without advancing), so a step under ONE_TRACK moves on and wraps like ALL_TRACKS.
	 */
	public boolean advance(AdvanceReason reason) {
		return step(1);
	}

	/** Moves to the previous track of the play order, with the same rules as advance. */
	public boolean previous() {
		return step(-1);
	}

	private boolean step(int delta) {
		int[] order = playOrder();
		int n = order.length;
		if (n == 0) {
			return false;
		}
		// Each track index occurs once in an order, so at most one position matches. A current
		// index not in the order (-1, or out of range after a load) counts as no current track,
		// and the step then succeeds even when repeat is OFF.
		int pos = -1;
		for (int i = 0; i < n; i++) {
			if (order[i] == current) {
				pos = i;
			}
		}
		// without a current track, either direction starts at the first one
		if (pos == -1) {
			pos = 0;
		} else {
			pos += delta;
			if (pos < 0 || pos >= n) {
				// Past either end under OFF, current is kept and false returned.
				if (repeatMode == RepeatMode.OFF) {
					return false;
				}
				// Wraps both ways, e.g. with n = 5 a position of -1 becomes 4 and a position of 5
				// becomes 0.
				pos = (pos + n) % n;
			}
		}
		current = order[pos];
		return true;
	}

	private int[] playOrder() {
		int n = items.size();
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A drawn order is kept until the track count changes, so replacing the items with as
			// many others keeps the old order. In SEQUENTIAL mode each call builds a fresh
			// identity order.
			if (shuffled == null || shuffled.length != n) {
				shuffle();
			}
			return shuffled;
		}
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		return order;
	}

	/** Draws a new shuffled play order; the current track leads and the others follow it. */
	public void shuffle() {
		int n = items.size();
		shuffled = new int[n];
		for (int i = 0; i < n; i++) {
			shuffled[i] = i;
		}
		// Fisher–Yates: every permutation is equally likely, given the shared random source.
		for (int i = n - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = shuffled[i];
			shuffled[i] = shuffled[j];
			shuffled[j] = t;
		}
		// Swaps the current track to the front, e.g. [2, 0, 1] with current 1 becomes [1, 0, 2].
		// With no current track the draw stays as it is.
		for (int i = 0; i < n; i++) {
			if (shuffled[i] == current) {
				shuffled[i] = shuffled[0];
				shuffled[0] = current;
			}
		}
	}

	/** The same playlist (by id), though perhaps another copy of it. */
	public boolean isSameAs(Playlist other) {
		return other != null && Objects.equals(id, other.id);
	}

	/** This very list, or the same playlist holding the same tracks in the same order. */
	public boolean isEqualTo(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		List<AudioItem> otherItems = ((Playlist) other).items;
		if (otherItems.size() != items.size()) {
			return false;
		}
		// Only ids and tracks are compared; title, modes and the current track may differ.
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), otherItems.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Both lists play their tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		// In SHUFFLE mode playOrder may draw a new order for either list, when its track count
		// changed since its last draw.
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	/** Reads and writes a playlist as JSON in the app's private files. */
	public static class PlaylistLoader {
		public enum LoaderState {IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED}

		/** Set to CANCELLED from another thread to stop a load or save between tracks. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the list was saved (ms since the epoch). */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		/** Reads fileName; throws FileNotFoundException when there is none. */
		public void load(Context context, String fileName) throws IOException {
			// State moves from LOADING to DONE or FAILED. A cancel between items returns without
			// setting the playlist or timestamp, and state stays CANCELLED.
			state = LoaderState.LOADING;
			try (InputStream in = context.openFileInput(fileName)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// A null fallback gives null for absent keys. That matches save, because
				// org.json's put drops a key whose value is null.
				Playlist p = new Playlist(json.optString("id", null), json.optString("title", null));
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.category = json.optString("category", null);
				p.author = json.optString("author", null);
				p.language = json.optString("language", null);
				// These keys, each item's type and timestamp are required. An absent one throws
				// JSONException, which is reported as an IOException with state FAILED.
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.current = json.getInt("current");
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					if (isCancelled()) {
						return;
					}
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
							o.optString("uri", null), AudioItem.Type.valueOf(o.getString("type")));
					item.album = o.optString("album", null);
					item.artist = o.optString("artist", null);
					item.year = o.optString("year", null);
					p.items.add(item);
				}
				// Read last, so only a complete load sets it.
				timestamp = json.getLong("timestamp");
				playlist = p;
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}

		/** The playlist read by load. */
		public Playlist toPlaylist(Context context) {
			// Null until a load completes, unless the loader was built with a playlist.
			return playlist;
		}

		/** Writes the loader's playlist to fileName, stamped with the current time. */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.SAVING;
			// A cancel between items returns before the file is opened, so the existing file stays
			// as it was.
			Playlist p = playlist;
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items) {
					if (isCancelled()) {
						return;
					}
					array.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("uri", item.uri).put("album", item.album).put("artist", item.artist)
							.put("year", item.year).put("type", item.type.name()));
				}
				// The same instant goes into the file and into timestamp, so a later load reads
				// back this value.
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", now).put("id", p.id).put("title", p.title)
						.put("folder", p.folder).put("description", p.description).put("category", p.category)
						.put("author", p.author).put("language", p.language)
						.put("shuffleMode", p.shuffleMode.name()).put("repeatMode", p.repeatMode.name())
						.put("current", p.current).put("items", array);
				// MODE_PRIVATE replaces the file's whole content.
				try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				timestamp = now;
				state = LoaderState.DONE;
			} catch (IOException | JSONException e) {
				state = LoaderState.FAILED;
				throw e instanceof IOException ? (IOException) e : new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the track arrays. A podcast entry is expanded: its RSS feed is
	 * fetched (so it must run off the main thread) and each item with an enclosure becomes a FILE
	 * track. A feed that cannot be read, or a cancel, makes build() return null.
	 */
	public static class PlaylistBuilder {
		/**
		 * Stage only moves forward: PENDING, then RUNNING on the first addTracks, then DONE on
		 * build.
		 */
		private static final int PENDING = 0, RUNNING = 1, DONE = 2;

		/** The list's storage key, kept as its title (the manager's expander copies it back). */
		public String key;
		public String playlistId;
		public BuildSource buildSource;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String description;
		public String category;
		public String author;
		public String language;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile int stage = PENDING;
		/**
		 * Volatile because cancel can be called from another thread than the one building.
		 */
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String title) {
			playlistId = id;
			key = title;
		}

		public boolean isPending() {
			return stage == PENDING;
		}

		public boolean isRunning() {
			return stage == RUNNING;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** addTracks with the four string-array resources. */
		public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** Adds one track per entry; types are "asset", "file", "stream" or "podcast". */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			stage = RUNNING;
			// Stops at a cancel or at the first unreadable feed, and the remaining entries are
			// never read. titles, descriptions and types need at least files.length entries.
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				if (PODCAST.equals(types[i])) {
					addFeed(files[i]);
				} else {
					items.add(new AudioItem(titles[i], descriptions[i], files[i],
							AudioItem.Type.valueOf(types[i].toUpperCase(Locale.US))));
				}
			}
			return this;
		}

		private void addFeed(String url) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(connection.getInputStream(), null);
				AudioItem item = null;
				String text = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
						event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// Resetting at each start tag leaves text holding the last text run before
						// an end tag. An element with no text ends up as null.
						text = null;
						if ("item".equals(name)) {
							item = new AudioItem(null, null, null, AudioItem.Type.FILE);
						} else if (item != null && "enclosure".equals(name)) {
							// This is null when the enclosure has no url attribute, and the item
							// is then dropped.
							item.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.TEXT) {
						text = parser.getText().trim();
					} else if (event == XmlPullParser.END_TAG && item != null) {
						if ("title".equals(name)) {
							item.title = text;
						} else if ("description".equals(name)) {
							item.description = text;
						} else if ("item".equals(name)) {
							// an item without an enclosure has nothing to play
							if (item.uri != null) {
								items.add(item);
							}
							item = null;
						}
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// Items parsed before the error stay in the list, but build returns null.
				failed = true;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		/** The playlist, or null when the build was cancelled or a feed could not be read. */
		public Playlist build() {
			stage = DONE;
			if (cancelled || failed) {
				return null;
			}
			Playlist p = new Playlist(playlistId, key);
			p.items.addAll(items);
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			p.description = description;
			p.category = category;
			p.author = author;
			p.language = language;
			return p;
		}
	}
}
