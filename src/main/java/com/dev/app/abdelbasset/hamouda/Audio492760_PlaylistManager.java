/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file into a playlist, rejects
 * it when it is older than the requested age, and stores it as the static shared playlist. An
 * expand builds a new playlist from that shared one plus four string-array resources, and may then
 * save it. A save writes the shared playlist to a file. Each stage records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll it through readStatus,
 * while cancel intents take effect in onStartCommand.
 */
package com.dev.app.abdelbasset.hamouda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492760_PlaylistManager extends IntentService {

		private static final String ACTION_LOAD_PLAYLIST = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.action.LOAD";
		private static final String ACTION_EXPAND_PLAYLIST = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.action.EXPAND";
		private static final String ACTION_SAVE_PLAYLIST = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.action.SAVE";
		private static final String ACTION_CANCEL = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.action.CANCEL";

		//Broadcast Actions
		private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_LOADED";
		private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_SAVED";
		private static final String BROADCAST_ACTION_ERROR = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.ERROR";

		//Parameters
		public static final String EXTRA_STATUS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS";
		public static final String EXTRA_FILENAME = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_FILES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String EXTRA_PLAYLIST_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID";
		public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final long DEFAULT_MAX_AGE = 86400000L; // one day in ms

	private static final String PREFS_NAME = "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Cuts the load action just before "action.LOAD", which gives the prefix shared by all four
	 * action strings: "com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.".
	 */
	public static String getActionPrefix() {
	    return ACTION_LOAD_PLAYLIST.substring(0, ACTION_LOAD_PLAYLIST.indexOf("action.LOAD"));
	}

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist shared between the handled intents
	private static Playlist sharedPlaylist = null;
	/**
	 * Static, so the playlist outlives one service instance; expand and save read it, and a
	 * successful load or expand replaces it.
	 */
	static Playlist getSharedPlaylist() { return sharedPlaylist; }

	// Set when a cancel request arrives
	private volatile boolean cancelled;

	// Loader and expander of the current operation
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Both fields are set on the worker thread for the running operation and read on the main
	 * thread by onStartCommand and onDestroy, so a cancel can reach the loader or builder in use.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private LocalBroadcastManager localBroadcaster;

	public Audio492760_PlaylistManager() {
		super("Audio492760_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a file of any age loads;
	 * an intent without this extra would get DEFAULT_MAX_AGE instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio492760_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns a playlist only after a successful, uncancelled, fresh load, and passes it to
	 * AudioService. Otherwise it returns null with the reason left in status (STALE, NOT_FOUND or
	 * ERROR_LOADING), or with status still LOADING after a cancel, which the caller detects
	 * separately.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Create the playlist loader
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					if (maxAge > 0) {
						long age = now - playlistLoader.timestamp;
						// A timestamp in the future gives a negative age and is also treated as
						// stale. Example: with maxAge 86400000 and a file stamped 25 hours
						// earlier, age is 90000000, which exceeds maxAge, so the result is STALE
						// and null.
						if (age < 0 || age > maxAge) {
							updateStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = playlistLoader.toPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);

					// Hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistLoader.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static void setSharedPlaylist(Playlist playlist) {
		 sharedPlaylist = playlist;
	 }

	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is wrapped in a loader and written, followed by either a
	 * saved broadcast or, after an IOException, the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		updateStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);

			Intent bcastIntent = new Intent();
			bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			bcastIntent.putExtra(EXTRA_FILENAME, filename);
			localBroadcaster.sendBroadcast(bcastIntent);

			// Keeps the success path away from the error reporting below, which only an
			// IOException reaches.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the enum name with commit, which writes synchronously, so the persisted value is in
	 * place before the caller goes on to broadcast.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs == null) return;

		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;

		editor.putString(PREFS_STATUS, newStatus.name());
		editor.commit();
	}

	/**
	 * Gives UNKNOWN when no status has been stored yet; a stored name that is not a PlaylistStatus
	 * constant would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The status extra carries whatever updateStatus set last, so each caller sets the failure
	 * status first for receivers to see the reason.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ACTION_ERROR);
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		localBroadcaster.sendBroadcast(bcastIntent);
	}

	/**
	 * These helpers read the persisted status rather than the field, so any ContextWrapper can use
	 * them without holding the service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would
	    // reach it only after the running operation. It marks the loader and builder cancelled so
	    // the worker's later checks see it.
	    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	    	cancelled = true;
	    	if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	if (playlistExpander != null) playlistExpander.cancel();
	    	stopSelf();
	    }
        // The superclass still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left untouched, so a save in progress is not marked
		// cancelled; otherwise an active load or save is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();

		// LOADING is set before validation so pollers see the operation at once; maxAge defaults
		// to one day when the intent lacks the extra.
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

			// A cancel arriving at any point before this check, even after a successful load,
			// gives CANCELLED_LOADING and discards the loaded playlist.
			if (cancelled
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (loadedPlaylist != null) {
				if (loadedPlaylist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Store the loaded playlist as the shared playlist
					Audio492760_PlaylistManager.sharedPlaylist = loadedPlaylist;
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

					localBroadcaster.sendBroadcast(bcastIntent);
				}
			} else {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status tells receivers why nothing loaded, for example STALE or
				// NOT_FOUND.
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(bcastIntent);
			}

		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

			updateStatus(PlaylistStatus.EXPANDING);
			String filename;

			// Expand works only on the shared playlist left by an earlier load or expand; without
			// one it fails with ERROR_EXPANDING.
			Playlist currentPlaylist = sharedPlaylist;

			if (currentPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistID = currentPlaylist.id;
			// Each id must name a string array resource; 0 is used when the extra is absent.
			int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Save is requested only when the flag is set and the filename is not empty. A missing
			// filename still passes the empty check, and savePlaylist then reports ERROR_SAVING.
			boolean savePl = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Now do the expanding.
					playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions = resources.getStringArray(descriptionsResID);
						String[] trackTypes = resources.getStringArray(trackTypesResID);

						// The expansion settings are copied from the current playlist
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.category = currentPlaylist.category;
						playlistExpander.author = currentPlaylist.author;
						playlistExpander.language = currentPlaylist.language;

						// The builder starts from the current playlist's id and title, then
						// receives its description, category, author and language before the four
						// arrays add the tracks.
						expandedPlaylist = playlistExpander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// A cancel during the build is reported as CANCELLED_EXPANDING even when build
			// returned a playlist.
			if ((playlistExpander != null && playlistExpander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}

			if (expandedPlaylist != null) {

				// Order: status, then AudioService, then the shared playlist and broadcast, then
				// the optional save, whose SAVING and SAVED statuses overwrite EXPANDED.
				updateStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Store the expanded playlist as the shared playlist
					Audio492760_PlaylistManager.sharedPlaylist = expandedPlaylist;

					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					localBroadcaster.sendBroadcast(bcastIntent);
				}

				if (savePl) {
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// Saves whatever the shared playlist holds now; if none is set, savePlaylist reports
			// ERROR_SAVING.
			updateStatus(PlaylistStatus.SAVING);
			Playlist playlist = sharedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing! onStartCommand handles this
		}
	}
}
