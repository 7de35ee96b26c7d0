/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to
 * a field and to SharedPreferences, so static helpers such as isLoading can read the last status
 * from any context without binding to the service. The loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE intents work on, so a LOAD normally has to come before
 * them. A CANCEL intent is handled in onStartCommand on the main thread, where it sets flags that
 * the worker checks after each long step.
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

public class Audio492762_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance and still holds the last playlist after the
	 * service stops, for as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never cleared here, so every later load or expand on this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    
	public Audio492762_PlaylistManager() {
		super("Audio492762_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded through
	 * this intent is accepted however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent in = new Intent(Audio492762_PlaylistManager.ACTION_LOAD, null, context, Audio492762_PlaylistManager.class);
		in.putExtra(Audio492762_PlaylistManager.EXTRA_FILENAME, filename);
		in.putExtra(Audio492762_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return in;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		if (null == storage) return playlist;
		try {
			long start = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load returns null without setting a status, so the persisted status
			// stays LOADING unless onHandleIntent overwrites it.
			if (storage.isCancelled()) return playlist;
			if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			
			// The age is measured from the moment the load began. A timestamp in the future gives
			// a negative age and counts as stale. For example, with the one-day default of
			// 86,400,000 ms, a file saved 90,000,000 ms before the start is STALE and null is
			// returned.
			long age = start - storage.timestamp;
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			playlist = storage.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told here, before onHandleIntent checks for cancellation, so it can
			// receive a playlist even when the intent is later reported as CANCELLED_LOADING.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((null != preferences) && preferences.contains(PREFERENCE_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is rejected before any I/O. The error broadcast then leaves out
		// the filename extra when it is null.
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		if (null == storage) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent in = new Intent();
			in.setAction(BROADCAST_PLAYLIST_SAVED);
			in.addCategory(Intent.CATEGORY_DEFAULT);
			in.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(in);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns. The field is updated first because broadcastError reads it for
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null == preferences) return;
		SharedPreferences.Editor editor = preferences.edit();
		if (null == editor) return;
		editor.putString(PREFERENCE_STATUS, status.name());
		editor.commit();
	}
	
	/**
	 * Callers set the failing status first, because EXTRA_STATUS carries the current field value.
	 * Null arguments are left out of the intent rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent in = new Intent();
		in.setAction(BROADCAST_ERROR);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			in.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			in.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(in);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, because an expand may
		// end with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel all ongoing and pending async tasks
		if ((status != PlaylistStatus.SAVING) && (null != storage) && (storage.isSaving() || storage.isLoading())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) return;
		String action = intent.getAction();
		
		if (Audio492762_PlaylistManager.ACTION_LOAD.equals(action)) {
			// Status is set to LOADING before the filename is validated, so readers see LOADING
			// even for a request that fails at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
			// absent. An explicit 0 disables the check.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if ((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over any result, because the flags may have been set from the main
			// thread while loadPlaylist was running.
			if (cancelled || ((null != storage) && storage.isCancelled()) || ((null != expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist) {
				if (null != playlist) {
					Intent in = new Intent();
					in.setAction(BROADCAST_PLAYLIST_LOADED);
					in.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before the broadcast goes out, so receivers
					// calling getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					in.putExtra(EXTRA_FILENAME, filename);
					in.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(in);
				}
			} else {
				Intent in = new Intent();
				in.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				in.addCategory(Intent.CATEGORY_DEFAULT);
				// The status explains why nothing was loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				in.putExtra(EXTRA_STATUS, status.name());
				in.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(in);
			}
		}
		
		else if (Audio492762_PlaylistManager.ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever playlist the last load or expand left in the static field. With
			// none, the outer else reports ERROR_EXPANDING without an id.
			Playlist playlist = currentPlaylist;
			Playlist expanded = null;
			String playlistId = null;
			if (null != playlist) {
				playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename gives null, which passes this test. savePlaylist then rejects
				// it with ERROR_SAVING.
				boolean saveAfterBuilding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (null != playlist) {
					Resources res = getResources();
					if (null != res) {
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (null != expander) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.language = playlist.language;
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// The builder can be cancelled from onStartCommand while addTracks runs, so this
				// is checked before the result is used.
				if ((null != expander) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (null != expanded) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the static field and the broadcast are
					// updated.
					AudioService.onPlaylistExpanded(expanded);
					if (null != expanded) {
						Intent in = new Intent();
						in.setAction(BROADCAST_PLAYLIST_EXPANDED);
						in.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						in.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(in);
					}
					if (saveAfterBuilding) {
						// Status then moves from EXPANDED to SAVING and on to SAVED or
						// ERROR_SAVING, with the matching broadcast.
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		}
		
		else if (Audio492762_PlaylistManager.ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the current static playlist. If none was loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		
		else if (Audio492762_PlaylistManager.ACTION_CANCEL.equals(action)) {
			// Cancel command is handled in onStartCommand(), not in here
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			
			// Runs on the main thread before the intent is queued, so it can interrupt a job the
			// worker is still busy with.
			if (Audio492762_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel all ongoing and pending async tasks
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, but it does nothing when it reaches
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Exposed through getActionPrefix so callers can build matching action strings or filters.
	 */
	private static final String ACTION_PREFIX = "com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.";
	
	/**
	 * All status reads and writes use this private preferences file under the PREFERENCE_STATUS
	 * key.
	 */
	private static final String PREFERENCES_NAME = "com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	// Input actions
	
	/**
	 * Attempts to load a playlist. If successful, it is set as current playlist and a BROADCAST_PLAYLIST_LOADED
	 * broadcast action is sent out. If it could not be loaded, a BROADCAST_PLAYLIST_NOT_LOADED action is sent.
	 * Required Intent extra is EXTRA_FILENAME for the playlist filename.
	 * Optional Intent extra is EXTRA_MAX_AGE_MILLISECS to specify how old a playlist can be
	 * before it is considered stale, default to one day.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Expands the current playlist with more track information. If successful, the playlist is replaced
	 * by the more detailed playlist and a BROADCAST_PLAYLIST_EXPANDED broadcast action is sent out.
	 * Required Intent extras are EXTRA_FILES_RES_ID for the array resource with track file names,
	 * EXTRA_TITLES_RES_ID for the array resource with track titles, EXTRA_DESCRIPTIONS_RES_ID for
	 * the array resource with track descriptions and EXTRA_TRACK_TYPES_RES_ID for the array resource
	 * with track types.
	 * Optional Intent extra is EXTRA_SAVE_AFTER_EXPANDING which if 'true', the expanded playlist is saved
	 * under EXTRA_FILENAME followed by a BROADCAST_PLAYLIST_SAVED broadcast action if successfully saved.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Saves the current playlist under EXTRA_FILENAME, then sends BROADCAST_PLAYLIST_SAVED on
	 * success or BROADCAST_ERROR on failure.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Stops all pending and running work. Handled in onStartCommand.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
    // Output broadcast actions
    
	/**
	 * Broadcast action fired after a playlist was loaded and set as current playlist.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_FILENAME and EXTRA_STATUS, which gives the reason nothing was loaded.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Carries EXTRA_PLAYLIST_ID of the expanded playlist, which is already current by the time
	 * this is sent.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the EXTRA_FILENAME that was written.
	 */
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Broadcast action fired after an async operation fail to complete (cancel, error).
	 */
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
    // Intent extras
    
	private static final String EXTRA_FILES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds a PlaylistStatus constant name, which receivers can turn back into the enum with
	 * valueOf.
	 */
	private static final String EXTRA_STATUS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID";
	
}
