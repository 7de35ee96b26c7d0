/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it can flag the job that is
 * running. Each job records its progress through setStatus, which keeps the status in a volatile
 * field and in private SharedPreferences, so the static getStatus, isLoading, isSaving and
 * isExpanding helpers can read it from other classes. Outcomes go out as local broadcasts carrying
 * the filename, playlist id or status name. The static loadedPlaylist is set by a successful load
 * or expand, or by setLoadedPlaylist, and is what EXPAND and SAVE work on, so one of those must
 * come first.
 */
package com.dev.app.abdelbasset.hamouda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492755_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance; the broadcast helpers write it on the worker
	 * thread and the static getters read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * updates it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so a cancel reaches whichever loader ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and cleared nowhere here, so every later LOAD or EXPAND handled by
	 * this same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio492755_PlaylistManager() {
		super("Audio492755_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when the status isn't SAVING, so a save under way is
		// not cut off; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// CANCEL is handled here, before the intent is queued, because onHandleIntent only
			// runs after the current job ends. The intent is still passed to super and later
			// reaches onHandleIntent, which has no branch for it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is one day; createLoadIntent passes 0, which
				// turns off the age check in loadPlaylist.
				final long maxAgeMS = intent.getLongExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMS);
				// Any of the three cancel signals wins over the result, so a playlist that did
				// load is still reported as CANCELLED_LOADING. Otherwise a null playlist yields a
				// NOT_LOADED broadcast whose status tells why, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (p == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio492755_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						broadcastPlaylistLoaded(filename, p);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist p = null;
				setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylist;
				// Expanding builds on whatever playlist was last loaded, expanded or set; with
				// none, the job ends at ERROR_EXPANDING with no playlist id.
				final Playlist parent = loadedPlaylist;
				String parentPlaylistId = null;
				if (parent != null) {
					parentPlaylistId = parent.id;
					// Each id names a string array resource, and the four arrays are handed
					// together to addTracks.
					final int filesResId = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME");
					// A save is requested only when SAVE_AFTER_EXPANDING is true and the filename
					// isn't empty; a missing filename passes this test, but savePlaylist then ends
					// in ERROR_SAVING.
					savePlaylist = !"".equals(filename) && intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						p = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parent.id);
						return;
					} else if (parent != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the parent's id and title and then its
							// description, author, category and language, so the expanded playlist
							// keeps the parent's identity.
							expander = new Playlist.PlaylistBuilder(parent.id, parent.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = parent.description;
								expander.author = parent.author;
								expander.category = parent.category;
								expander.language = parent.language;
								p = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel seen by the builder is checked before the result, so a build that
					// still returned a playlist is reported as cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					} else if (p != null) {
						// Order: the status becomes EXPANDED, the audio service is told, the
						// broadcast replaces loadedPlaylist, and only then is the playlist saved,
						// leaving the final status at SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						broadcastPlaylistExpanded(p);
						if (savePlaylist) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes the current loadedPlaylist; when none is set, savePlaylist reports
				// ERROR_SAVING.
				final Playlist p = loadedPlaylist;
				final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			}
		}
	}

	/**
	 * Builds an explicit LOAD intent with a max age of 0, so the file is accepted however old its
	 * timestamp is.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audio492755_PlaylistManager.class);
		i.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without setting a status, and onHandleIntent then
				// turns the leftover LOADING into CANCELLED_LOADING; a failed load sets
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					p = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured from the time taken before loading, so the load itself isn't
					// counted. Example: now 10000 and timestamp 4000 give an age of 6000; with a
					// max age of 5000 the playlist is STALE, with 0 it is accepted.
					long age = now - loader.timestamp;
					// a positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						p = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						p = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// notify audio service that the playlist has been loaded
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, NOT_FOUND, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Reads the value setStatus writes under the same preferences name and key. With no stored
	 * value it returns UNKNOWN, and a stored string that isn't a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Matches the shared leading part of the ACTION_ and BROADCAST_ constants; the extra keys use
	 * a different prefix.
	 */
	public static String getPackagePrefix() {
		return "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand may end with a
	 * save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * usually follows; the field copy feeds the STATUS extra of later broadcasts.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences sp = getSharedPreferences("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", stat.name());
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist p, String filename) {

		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The new loader replaces the field, so onDestroy and a CANCEL act on this save rather
		// than on an earlier load.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio492755_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra is taken from the current status, so callers set the status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio492755_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (p != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio492755_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getLoadedPlaylist see the new playlist.
			loadedPlaylist = p;
			broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", filename);
			broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID", p.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist p) {
		if (p != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio492755_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist becomes the loaded one, so a later EXPAND builds on it and a
			// later SAVE writes it.
			loadedPlaylist = p;
			broadcastIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID", p.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

}
