/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through local broadcasts. Cancel requests are handled on the main
 * thread in onStartCommand, which flags the loader and builder that the worker is using. Each step
 * records a PlaylistStatus in a field and also in SharedPreferences, so the static helpers can
 * read progress from any context. A successful load or expand stores the playlist in a static
 * field, which later expand and save requests read. A load, or setCurrentPlaylist, must therefore
 * come before either of them.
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

public class Audio492759_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it so
	 * receivers can build the same strings.
	 */
	private static String actionPrefix = "com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.";
	/**
	 * Preferences file whose single key, STATUS, setStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager";
	
    private static final String ACTION_LOAD   = actionPrefix + "action.LOAD";
    private static final String ACTION_SAVE   = actionPrefix + "action.SAVE";
    private static final String ACTION_EXPAND   = actionPrefix + "action.EXPAND";
    private static final String ACTION_CANCEL   = actionPrefix + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    static final String EXTRA_FILES_RES_ID 	= EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID 	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID 	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so the playlist outlives a single service instance and is shared with callers
     * through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    private LocalBroadcastManager localBroadcastManager = null;

    /**
     * The next four fields are volatile because the worker thread in onHandleIntent writes them
     * while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled = false;
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only tests positive
     * limits, whereas an intent without the extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492759_PlaylistManager.class);
        intent.putExtra(Audio492759_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio492759_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    
    
    /**
     * Returns null on cancel, failure, a stale file or an I/O error, and sets the matching status
     * in the last three cases; a cancelled loader leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist result = null;

		loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    	        // The clock is read before the load starts, so the measured age does not include
    	        // the time the load takes.
    	        long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (loader.isCancelled() || loader.hasFailed()) {
    				if (loader.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return result;
    			}

    			// Example: with a limit of 86,400,000 ms (one day) and a file stamped 25 hours
    			// earlier, age is 90,000,000 ms, which exceeds the limit, so the result is STALE.
    			// A timestamp in the future gives a negative age and is also treated as stale.
    			long age = now - loader.timestamp;
    			if (maxAgeMillisecs > 0) {
    				if (age < 0 || age > maxAgeMillisecs) {
    			        setStatus(PlaylistStatus.STALE);
    			        result = null;
    			        return result;
					}
    			}
    			
				result = loader.toPlaylist(this);
			    setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the playlist as
				// current and sends its broadcast.
				AudioService.onPlaylistLoaded(result);
    		} catch (FileNotFoundException e) {
		        setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return result;
    }
    
    
    
    
    /**
     * Because the status comes from preferences, it reflects the last step even after the service
     * has stopped; it stays UNKNOWN until setStatus first runs.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	String key = "STATUS";
	        if(prefs.contains(key)) {
	        	result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
	        }
        }
        return result;
    }
    
    
    
    
    
    
	
    public static String getActionPrefix() {
    	return actionPrefix;
    	
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * The name is used for the IntentService worker thread.
     */
    public Audio492759_PlaylistManager() {
        super("Audio492759_PlaylistManager");
    }

   
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast goes through this manager, and onCreate always runs before
    	// onStartCommand and onHandleIntent.
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is only marked cancelled when the status is not SAVING, so a save in progress
    	// is not interrupted; the builder is cancelled in either case.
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
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy. The cancel intent is still passed to super, and
        // onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// The flag stays set for the rest of this instance's life and is checked after a
            	// load and before an expand.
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

    
    
    /**
     * commit() writes synchronously, so once this returns, getStatus in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus statusArg) {
        status = statusArg;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
        }
    }


    
    /**
     * The current status name lets receivers tell the kind of failure apart; filename and playlist
     * ID are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }




    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
    		final String action = intent.getAction();
    		
    		if(ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);

		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Defaults to one day.
		        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		            
		        Playlist loadedPlaylist = null;
		        // A null or empty filename never reaches the loader and is reported as
		        // ERROR_LOADING.
		        if (filename != null && !"".equals(filename)) {
		            loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
		        } else {
        	        setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		    		return;
		        }
		        
		        
		        // A cancel may arrive while the load is running. A builder cancelled by an earlier
		        // expand on the same instance also counts as a cancel here.
		        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
		    		return;
		        }
		        
		        // On success the playlist becomes current and the broadcast carries its filename
		        // and ID. Otherwise NOT_LOADED carries whatever status loadPlaylist left.
		        if (loadedPlaylist != null) {
		        	if (loadedPlaylist != null) {
			            final Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = loadedPlaylist;
	
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			            localBroadcastManager.sendBroadcast(broadcastIntent);
		        	}
		        } else {
		            final Intent loadFailedIntent = new Intent();
		            loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
		            loadFailedIntent.putExtra(EXTRA_FILENAME, filename);
		            localBroadcastManager.sendBroadcast(loadFailedIntent);
		        }
    		} else if(ACTION_EXPAND.equals(action)) {
		        // Expansion works on the current playlist; without one, it reports ERROR_EXPANDING
		        // with a null playlist ID.
		        setStatus(PlaylistStatus.EXPANDING);
		    	Playlist loadedPlaylist = currentPlaylist;
		        Playlist result = null;
		        
		        String playlistId = null;
		        int files_res_id = 0;
		        int titles_res_id = 0;
		        int descriptions_res_id = 0;
		        int track_types_res_id = 0;
		        String filename = null;
		        boolean saveAfterExpanding = false;
		        
		        if(loadedPlaylist != null) {
		        	playlistId = loadedPlaylist.id;
        			// Each resource ID defaults to 0 when its extra is missing.
        			files_res_id = intent.getIntExtra(Audio492759_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    		        titles_res_id = intent.getIntExtra(Audio492759_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    		        descriptions_res_id = intent.getIntExtra(Audio492759_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    		        track_types_res_id = intent.getIntExtra(Audio492759_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
    		        filename = intent.getStringExtra(EXTRA_FILENAME);
    		        // A null filename also passes this test, and savePlaylist then reports
    		        // ERROR_SAVING for it.
    		        if (!"".equals(filename)) {
    	        		saveAfterExpanding = intent.getBooleanExtra(Audio492759_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
    		        }
		        } else {
        	        setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistId);
		    		return;
		        }
		        
		        if (cancelled) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, loadedPlaylist.id);
		            loadedPlaylist = null;
		            return;
		        }
		        
		        if(loadedPlaylist != null) {
		        	Resources resources = getResources();
		        	if (resources != null) {
		        		result = null;
		        		// The builder starts from the current playlist's ID and title. The four
		        		// copied fields keep its metadata, and the tracks come from four parallel
		        		// string arrays.
		        		expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
		        		if (expander != null) {
			        		String[] files = resources.getStringArray(files_res_id);
			        		String[] titles = resources.getStringArray(titles_res_id);
			        		String[] descriptions = resources.getStringArray(descriptions_res_id);
			        		String[] trackTypes = resources.getStringArray(track_types_res_id);
	
	        				// A local copy of the volatile field guarantees that all the following
	        				// calls use the same builder.
	        				Playlist.PlaylistBuilder currentExpander = this.expander;
	        				currentExpander.description = loadedPlaylist.description;
	        				currentExpander.category = loadedPlaylist.category;
	        				currentExpander.author = loadedPlaylist.author;
	        				currentExpander.language = loadedPlaylist.language;
	        				Playlist.PlaylistBuilder 
	        					expanderResult =
			        				currentExpander
			        					.addTracks(
			        						files,
			        						titles,
			        						descriptions,
			        						trackTypes
			        					);
	        				result = expanderResult.build();
		        		}
		        	}
		    	}
		        // A cancel during addTracks or build is detected through the builder and reported
		        // as CANCELLED_EXPANDING rather than EXPANDED.
		        if (expander != null) {
			        if (expander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
			    		return;
			        }
		        }
		    	if(result != null) {
			        setStatus(PlaylistStatus.EXPANDED);
			        // AudioService hears of the result before it replaces the current playlist and
			        // the broadcast goes out.
			        AudioService.onPlaylistExpanded(result);
		            if(result != null) {
		                final Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                loadedPlaylist = result;
		                currentPlaylist = loadedPlaylist;
		                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		                localBroadcastManager.sendBroadcast(broadcastIntent);
		            }
		    	} else {
	        	    setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistId);
		            return;
		    	}
		     	// The save runs on the same worker thread, and its SAVING then SAVED or
		     	// ERROR_SAVING statuses overwrite EXPANDED.
		     	if (saveAfterExpanding) {
		     		savePlaylist(result, filename);
		     	}
    		} else if(ACTION_SAVE.equals(action)) {
		        setStatus(PlaylistStatus.SAVING);
		        // The save writes whatever playlist is current; if there is none, savePlaylist
		        // reports ERROR_SAVING.
		        final Playlist playlist = currentPlaylist;
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(playlist, filename);
    		}
    		// ACTION_CANCEL is handled in onStartCommand.
    	}
    }


    
    /**
     * Success returns early after broadcasting SAVED. Invalid arguments and IOException both fall
     * through to ERROR_SAVING and an error broadcast. The loader field is replaced so that a
     * cancel or onDestroy acts on the saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
        	if (loader != null) {
        		try {
					loader.save(this, filename);
		            setStatus(PlaylistStatus.SAVED);
		            final Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            localBroadcastManager.sendBroadcast(broadcastIntent);
		            return;
        		} catch (IOException e) {
					e.printStackTrace();
        		}
        	} else {
        		return;
        	}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }
}
