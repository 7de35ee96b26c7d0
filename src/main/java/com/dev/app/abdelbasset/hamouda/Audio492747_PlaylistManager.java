/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker and
 * reports each outcome as a local broadcast. Every status change goes both to a volatile field and
 * to private SharedPreferences, so other components read progress through the static helpers
 * without binding. The result lives in a static currentPlaylist that outlives service instances;
 * EXPAND and SAVE work on whatever it holds, so a LOAD or setCurrentPlaylist must come first.
 * Cancel intents are caught in onStartCommand on the main thread, setting flags and cancelling the
 * current loader or builder, which the worker checks after each step.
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

public class Audio492747_PlaylistManager extends IntentService {
	/**
	 * Preferences file name, also the base of getPrefix.
	 */
	private static final String PREFS = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	public static final String EXTRA_STATUS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_PLAYLIST_AGE_MS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_ERROR = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_LOAD = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dev.app.abdelbasset.hamouda.Audio492747.PlaylistManager.action.CANCEL";
	/**
	 * Static, so it survives service destruction within the process; replaced only on a successful
	 * load or expand, or via setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each operation; onStartCommand and onDestroy cancel whichever instance these
	 * fields hold at that moment.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check, so a saved playlist of any age is accepted;
	 * without this extra LOAD uses one day.
	 */
	static Intent createLoadIntent(Context activity, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, activity, Audio492747_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness or a missing file; on a plain cancel it leaves
	 * status at LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillis) {
		Playlist playlist = null;
		try {
			this.playlistLoader = new Playlist.PlaylistLoader();
			if (this.playlistLoader != null) {
				// The time is taken before loading so age counts from the request; e.g. a one-day
				// limit and a two-day-old timestamp mark it STALE, as does a timestamp in the
				// future.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, playlistFile);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long age = now - this.playlistLoader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = this.playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before the caller publishes it and
				// broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper cw) {
		SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A stored name that is not a PlaylistStatus constant makes valueOf throw
		// IllegalArgumentException.
		return (prefs == null || !prefs.contains(PREFS_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_STATUS, newStatus.name());
				// commit writes synchronously, so the status is visible to other readers as soon
				// as this returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(String playlistFile, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory("android.intent.category.DEFAULT");
		// The status name lets receivers tell which step failed; file and id are added only when
		// non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (playlistFile != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		// These checks read the persisted status, not the field, so they work from any context
		// whether or not the service is running.
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio492747_PlaylistManager() {
		super("Audio492747_PlaylistManager");
	}

	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public void onDestroy() {
		// The loader is not cancelled while status is SAVING, so an in-progress save can finish; a
		// pending or running builder is cancelled.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String playlistFile;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				long maxPlaylistAgeMs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MS, DateUtils.DAY_IN_MILLIS);
				if (playlistFile != null) {
					if (!"".equals(playlistFile)) {
						Playlist playlist = loadPlaylist(playlistFile, maxPlaylistAgeMs);
						// Cancellation is checked after the load returns and wins over a loaded
						// playlist, which is then dropped.
						if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(playlistFile, null);
							return;
						} else if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
								return;
							}
							return;
						} else {
							// Carries whatever status loadPlaylist left, letting receivers tell
							// stale from missing or failed.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory("android.intent.category.DEFAULT");
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFile);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
							return;
						}
					}
				}
				// Reached only for a null or empty filename.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFile, null);
			} else if (ACTION_EXPAND.equals(action)) {
				String playlistId;
				setStatus(PlaylistStatus.EXPANDING);
				boolean doSave;
				Resources res;
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// All four extras must name string array resources; an absent one defaults to
					// 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					doSave = !"".equals(playlistFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						res = getResources();
						if (res != null) {
							// The builder starts from the current playlist's id and title, then
							// its other metadata is copied before the resource tracks are added.
							this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (this.playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
								playlistBuilder.category = currentPlaylist.category;
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.author = currentPlaylist.author;
								playlistBuilder.language = currentPlaylist.language;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during the build drops its result and ends in
					// CANCELLED_EXPANDING.
					if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
						if (expandedPlaylist != null) {
							// Order is status, AudioService notice, replacing currentPlaylist with
							// the broadcast, then the optional save, which moves status on to
							// SAVING and SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory("android.intent.category.DEFAULT");
								currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								this.broadcastManager.sendBroadcast(expandedIntent);
							}
							if (doSave) {
								savePlaylist(expandedPlaylist, playlistFile);
								return;
							}
							return;
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again and reports errors itself, including a null
				// currentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches work already
		// running; the cancel intent is still queued, and onHandleIntent ignores it.
		if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels anything still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getPrefix() {
		return PREFS + ".";
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so a cancel can reach it, though onDestroy skips it while
		// status is SAVING.
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader != null) {
			try {
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory("android.intent.category.DEFAULT");
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Lets other code seed the playlist used by EXPAND and SAVE without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
