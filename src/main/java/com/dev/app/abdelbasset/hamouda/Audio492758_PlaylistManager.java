/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome by a local broadcast carrying the filename
 * or playlist id. The loaded or expanded playlist is kept in a static field shared with the
 * package, and each step writes its status to shared preferences so readStatus and its helpers can
 * check progress from any context. Cancellation arrives through onStartCommand on the main thread,
 * which flags the running loader or builder; onHandleIntent checks those flags after the work
 * returns. Expansion acts on whatever playlist an earlier load left in the static field.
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

/**
 * Loads, expands and saves playlists in the background
 * 
 */
public class Audio492758_PlaylistManager extends IntentService {

	/**
	 * The prefix names the preferences file and starts every action and broadcast string, so
	 * changing it changes all of them together.
	 */
	private static final String PREFIX = "com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager";
    static final String PLAYLIST_MANAGER_PREFERENCES_NAME = PREFIX;

	/**
	 * Returns the prefix with a trailing dot, so callers can match any action or broadcast name
	 * built from it.
	 */
	public static String getActionPrefixForStatic() {
        return PREFIX + ".";
    }

    public static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

	public static final String EXTRA_FILENAME = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID";
	// If the playlist found in the file is older than this, it's treated as stale: e.g. 24 hours
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; casting the first factor to long makes the whole
	 * product long arithmetic. It applies only when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = (long)24*60*60*1000;
	// When expanding, point to string-array resources
	public static final String EXTRA_FILES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // On expansion, if true then the playlist is saved under the current filename (EXTRA_FILENAME)
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extras for broadcasting
	public static final String EXTRA_STATUS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast names share the action prefix; the error broadcast built in broadcastError, for
	 * instance, is PREFIX + ".broadcast.ERROR".
	 */
	private static final String BROADCAST_PREFIX = PREFIX + ".";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";

    // Cached
    private LocalBroadcastManager broadcaster;

    // Current playlist: can be null
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives this service instance between requests; it is written by
     * successful loads and expansions on the worker thread.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads or saves a playlist file
    private volatile Playlist.PlaylistLoader loader;
    // Expands a playlist from resources
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set to true by an ACTION_CANCEL intent on the main thread; the worker checks it after a load
     * and before an expansion.
     */
    private volatile boolean cancelled;

	public Audio492758_PlaylistManager() {
		super("Audio492758_PlaylistManager");
	}

	// Creates an intent for loading
	static Intent createLoadIntent(Context context, String playlistFilename) {
		// An explicit component intent, so only this service receives it.
		Intent i = new Intent(ACTION_LOAD, null, context, Audio492758_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 makes loadPlaylist skip the staleness test, so a file of any age is
		// accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
     * request already running in onHandleIntent instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Detect cancellation
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag that the operations should be aborted
                cancelled = true;
                // Setting the loader's state to CANCELLED lets it stop mid-load; the null checks
                // cover a cancel that arrives before any load or expansion has started.
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Stop when done cancelling
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Cancels any running loader or expander
    @Override
    public void onDestroy() {
        // Don't interrupt the loader while saving
        if (status != PlaylistStatus.SAVING) {
            // Stop loading
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Stop expanding
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

	/**
	 * Runs on the single worker thread, one intent at a time in arrival order, so load, expand and
	 * save never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the 24-hour default applies; createLoadIntent always passes 0,
				// which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Attempt to load
				Playlist playlist = null;
				// Null and empty filenames both take the error path; for null, broadcastError
				// leaves out the filename extra.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				}
				else {
		            // Missing filename - broadcast and return
                    setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		            return;
				}

				// If cancelled, broadcast error and return without loading
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Checked only after loading returns, so a cancel during the load discards any
                    // playlist read and the static current playlist is not replaced.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
				}

				// Broadcast as appropriate
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success; a missing, stale or failed load leaves the
                    // previous playlist current.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else
				{
					// No playlist
                    Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why nothing loaded, e.g. NOT_FOUND for a
					// missing file, STALE for an old one, ERROR_LOADING for a read failure.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} // onLoad

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

		        // Get current playlist
                Playlist playlist = currentPlaylist;
                // Expansion needs a playlist already in the static field; without one, an error
                // broadcast with neither filename nor id is sent.
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Expand using resources
                    boolean saveAfterExpanding = false;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag needs the boolean extra set to true and a filename that is not the
                    // empty string; a missing filename still sets it, and savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // Stays null unless the builder runs, so a null Resources object ends in the
                    // ERROR_EXPANDING branch.
                    Playlist newPlaylist = null;
                    // If cancelled, don't expand
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Otherwise initiate an expander
                    else {
                        Resources res = getResources();
                        // Check resources
                        if (res != null) {
                            // Initialize
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            // Null check
                            if (expander != null) {
                                // Load relevant string arrays
                                String[] files; String[] titles; String[] descriptions; String[] trackTypes;
                                // All four arrays are read before the builder runs and are handed
                                // to addTracks in the order files, titles, descriptions, track
                                // types.
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                // Copy the metadata, then add the tracks
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.language = playlist.language;
                                // The built playlist takes its id and title from the builder's
                                // constructor and its other metadata from the four fields copied
                                // above.
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check cancelled again
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during addTracks or build is seen here only after they return,
                        // so the result is dropped and the current playlist is kept.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Check the result of expansion
                    if (newPlaylist != null) {
                        // Expanded playlist exists
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Set the new playlist as current and broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before any save, so a later ACTION_SAVE in the queue saves the
                        // expanded playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);

                        // Save after expanding
                        if (saveAfterExpanding) {
                            // Saving follows the EXPANDED broadcast, so receivers get EXPANDED
                            // first and then SAVED or an error.
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    }
                    else {
                        // Error expanding
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } // onExpand

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                // Get playlist to save and filename to save it as
                Playlist playlist = currentPlaylist;
				// Filename passed in the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist turns a null current playlist or a missing filename into an
                // ERROR_SAVING broadcast.
                savePlaylist(playlist, filename);
            } // onSave

			else if (ACTION_CANCEL.equals(action)) {
                // Handled at UI thread in onStartCommand
			} // onCancel

		} // if intent != null
	}

	// Loads a playlist from file data: never called on the UI thread
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Load playlist
		Playlist playlist = null;
        // A fresh loader per call, kept in the field so onStartCommand and onDestroy can cancel
        // it.
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward its age.
				final long now = System.currentTimeMillis();
                loader.load(this, filename);
				// A cancelled load sets no status here; the caller then sees loader.isCancelled()
				// and reports CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Broadcast at the caller
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Check if playlist file data is not stale; stale playlist is no good
					final long fileAge = now - loader.timestamp;
					// Age counts from the loader's timestamp. With maxAge 86,400,000 and a
					// timestamp 90,000,000 ms before now, the age exceeds the limit and gives
					// STALE; a timestamp after now gives a negative age, also STALE; maxAge 0
					// accepts any age.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						// Attempt load
	                    playlist = loader.toPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);

	        			// Notify the audio service
	        			AudioService.onPlaylistLoaded(playlist);
					}
					// File too old: no further processing
					else {
                        // File present but older than the limit
                        setStatus(PlaylistStatus.STALE);
					}
				}                
			}
			// File is missing
			catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				// Return nothing
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Non-null only when the load finished, was not cancelled or failed, and passed the age
		// test.
		return playlist;
	}
	
	/**
	 * Saves through a new loader and broadcasts SAVED on success; a failed precondition or an
	 * IOException falls through to a single ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Marks SAVING so onDestroy does not cancel the loader while the file is being
            // written.
            setStatus(PlaylistStatus.SAVING);

            // Save playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Set status in preferences
                setStatus(PlaylistStatus.SAVED);

                // Broadcast
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                // Returning here skips the shared error tail below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the volatile field for this instance and in shared preferences under
     * "STATUS", where readStatus can read it from other components.
     */
    private void setStatus(PlaylistStatus status) {
        // Remember status
        this.status = status;

        // Get preferences
        SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        if (pref != null) {
            // Set preferences
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the stored status is up to date before the
                // worker continues and before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Every failure and cancellation goes out on one action; receivers tell them apart by the
     * status extra, which holds the value set just before each call.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);                        
		}
        if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

	// Returns the playlist status as read from the shared preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
        	status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;        
	}

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);        
	}

   static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);        
	}

    // Service methods

    @Override
    public void onCreate() {
        // The broadcaster is cached here, before any intent reaches onHandleIntent, so the
        // broadcast calls use it without a null check.
        super.onCreate();

        // Cache
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
}
