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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread; CANCEL is acted on
 * in onStartCommand, on the main thread, so it can interrupt work already in progress.
 */
public class Audio492756_PlaylistManager extends IntentService {	
	private static final String PACKAGE_NAME = "com.dev.app.abdelbasset.hamouda";
	private static final String CLASS_NAME = "PlaylistManager";
	
	/**
	 * Action strings include "Audio492756" but the extra keys below do not, so callers must use
	 * these constants rather than build the strings themselves.
	 */
	public static final String ACTION_LOAD = PACKAGE_NAME + ".Audio492756." + CLASS_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME + ".Audio492756." + CLASS_NAME + ".action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio492756." + CLASS_NAME + ".action.EXPAND";
	public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio492756." + CLASS_NAME + ".action.CANCEL";
	public static final String EXTRA_FILENAME = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "." + CLASS_NAME + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "." + CLASS_NAME + ".extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "." + CLASS_NAME + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE_NAME + "." + CLASS_NAME + ".extra.STATUS";
	
	public static final String ACTION_PLAYLIST_ACTION_PREFIX = PACKAGE_NAME + ".Audio492756.PlaylistManager.";
	
	/**
	 * Broadcast actions share this prefix, so they can never collide with the ACTION_* request
	 * strings above, which carry ".action." instead.
	 */
	private static final String BROADCAST_PREFIX = PACKAGE_NAME
			+ "." + "Audio492756" + "." + CLASS_NAME + ".broadcast" + ".";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * The status is kept in preferences so that the static is* queries can read it from any
	 * context, even when no instance of this service exists.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + "." + "Audio492756" + "." + CLASS_NAME;
	private static final String PREF_ID_STATUS = "STATUS";
	
	// The status of the playlist loading/saving.
	private volatile PlaylistStatus status;
	
	// Indicates that the playlist loading/saving operation has been cancelled.
	private volatile boolean cancelled; 
	
	/**
	 * Static so that setCurrentPlaylist and getCurrentPlaylist work without a service instance.
	 * EXPAND reads it and SAVE writes it out, so LOAD must succeed first.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * replaces these fields.
	 */
	private volatile Playlist.PlaylistLoader loader; // Allows access to the state of the loader.
	private volatile Playlist.PlaylistBuilder expander; // Provides access to the state of the expander.
	
	/** The manager for broadcasts. */
    private LocalBroadcastManager broadcastManager; 
	
	public Audio492756_PlaylistManager() {
		super("Audio492756_PlaylistManager");
		
		// UNKNOWN stays in memory until the first setStatus; readStatus reports only the status
		// that was last saved to preferences.
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an new Intent that can be sent to <code>PlaylistManager</code> with
	 * <code>ACTION_LOAD</code>.
	 * @param context the context creating the Intent.
	 * @param filename the name of the file to load.
	 * @return a new Intent for communicating with <code>PlaylistManager</code>.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio492756_PlaylistManager.class);	
		intent.putExtra(EXTRA_FILENAME, filename);
		// An intent built without this extra makes onHandleIntent fall back to DAY_IN_MILLIS, so
		// any file older than one day is reported as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check.
		return intent;
	}
	
	/**
	 * Loads a playlist from disk and performs basic validation.
	 * @param filename the name of the file containing a playlist.
	 * @param maxAge 0 if we don't care if the file is old, otherwise the time in milliseconds.
	 * @return the playlist information or <code>null</code> if something went wrong.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null with status STALE, NOT_FOUND or ERROR_LOADING, and also after a cancelled
		// load, in which case the status is left at LOADING.
		Playlist playListInfo = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is taken before the load, so a slow load does not add to the file's
				// measured age.
				long now = System.currentTimeMillis();			
				
				loader.load(this, filename);
                long age = now - loader.timestamp;
				
				 if (!loader.isCancelled() && !loader.hasFailed()) {
					if(maxAge > 0) {
						// A negative age means the timestamp lies in the future; it is treated as
						// stale. For example, with maxAge 3600000, an age of 4000000 is stale.
						if(age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playListInfo = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Pass the loaded playlist to the audio service.
					AudioService.onPlaylistLoaded(playListInfo);					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
		
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
        return playListInfo;
    }
	
	/**
	 * Returns <code>PlaylistStatus</code> stored in preferences or <code>PlaylistStatus.UNKNOWN</code>.
	 * @param context a Context that is used to access the preferences.
	 * @return the status of playlist operations.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;	
		
		// Retrieve the state of loading / saving operations.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);	
		if(prefs != null) {
			if(prefs.contains(PREF_ID_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no constant,
				// for example after an enum constant is renamed.
				status = PlaylistStatus.valueOf(
					prefs.getString(PREF_ID_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * Returns the action prefix for client software.
	 * @return the action prefix for client software.
	 */
	public static String getActionPrefix() {
		return ACTION_PLAYLIST_ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Saves the current playlist to disk.
	 * @param currentPlaylist the current playlist.
	 * @param filename the name of the file to create on disk.
	 */
	private void savePlaylist(Playlist currentPlaylist, String filename) {
		// Attempt to save the playlist to a file.
		if(currentPlaylist != null && filename != null && !"".equals(filename)) {
	
			setStatus(PlaylistStatus.SAVING);
				
			// The loader field is reused here, so a CANCEL that arrives during a save marks this
			// saver as cancelled. onDestroy spares it only while the status is SAVING.
			loader = new Playlist.PlaylistLoader(currentPlaylist);
					
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				// Notify listeners that we've saved the playlist.
				Intent broadcastIntent = new Intent();			
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
				// Returning here skips the error path below, which every failure falls through to.
				return;
			} 
			catch(IOException e) {
				e.printStackTrace();
			}
		} 
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the state and saves it in preferences.
	 * @param status the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null) {
				editor.putString(PREF_ID_STATUS, status.name());
				// commit() writes synchronously, so another process or component that reads the
				// status straight after this call sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts <code>ACTION_ERROR</code>.
	 * @param filename the name of the file concerned or <code>null</code> if unknown.
	 * @param playlistId the id of the playlist for which an error occurred or <code>null</code> if unknown.
	 */
	private void broadcastError(String filename, String playlistId) {		
		// Notify listeners that we've encountered an error.
		Intent broadcastIntent = new Intent();			
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// This sends the status already set by the caller, so setStatus must be called before
		// broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if(playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns if a playlist is being expanded.
	 * @param context a context used to retrieve preferences.
	 * @return if a playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether loading or expanding.
	 * @param context a context used to retrieve preferences.
	 * @return <code>true</code> if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whether saving or expanding.
	 * @param context a context used to retrieve preferences.
	 * @return <code>true</code> if saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so intents must be handled only after onCreate has
		// run.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}

	@Override
	public void onDestroy() {
		// Cancel the loader unless it is saving.
		if(status != PlaylistStatus.SAVING && 
		   loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist fetchedPlaylist = null;
		
		if(intent != null) {
			final String action = intent.getAction();
				
			if(ACTION_LOAD.equals(action)) {					
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents that lack this extra get a one-day limit; createLoadIntent passes 0 so
				// that any age is accepted.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// Check for valid data before attempting to load from disk.
				if(filename != null && !"".equals(filename)) {
					fetchedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel flag from an earlier CANCEL is never reset, so every later LOAD on
					// this instance is reported as CANCELLED_LOADING. An old cancelled expander
					// also blocks loads.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
						if(fetchedPlaylist != null) {
							if(fetchedPlaylist != null) {
								// Notify listeners that we've loaded a playlist.
								Intent broadcastIntent = new Intent();			
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast goes out, so
								// receivers can call getCurrentPlaylist straight away.
								currentPlaylist = fetchedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, fetchedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify listeners that a playlist didn't get loaded and tell  
							// them why no playlist was loaded.
							Intent broadcastIntent = new Intent();			
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist; a cancelled load leaves it at
							// LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}else if(ACTION_EXPAND.equals(action)) {	
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistInfo = currentPlaylist;
				
				if(playlistInfo != null) {
					String id = playlistInfo.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not caught here; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = 
						"".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						
					Playlist expandedPlaylist = null;
					
					// Skip expanding if already cancelled.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistInfo.id);
						return;
					} else if(playlistInfo != null) {
						Resources resources = getResources();
						
						if(resources != null) {
							expander = new Playlist.PlaylistBuilder(playlistInfo.id, playlistInfo.title);
							if(expander != null) {
								// A missing extra gives resource id 0, and getStringArray(0)
								// throws Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
							
								expander.description = playlistInfo.description;
								expander.category = playlistInfo.category;
								expander.author = playlistInfo.author;
								expander.language = playlistInfo.language;
								
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Report a cancel; the cancelled flag is left set.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else { 
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Notify the audio service that the playlist was expanded.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							// Notify listeners that we've expanded a playlist.
							if(expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();			
								broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Save the playlist after expanding, if requested.
							if(saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; setting it here first makes isSavingOrExpanding
				// true even before the null checks run.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));				
			} else if(ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				// This is never cleared, and the instance lives on until the queue drains, so
				// requests already queued also see the cancel.
				cancelled = true;
				
				// Cancel any running loader and expander.
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service once onHandleIntent returns, and onDestroy cancels
				// whatever is still running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
