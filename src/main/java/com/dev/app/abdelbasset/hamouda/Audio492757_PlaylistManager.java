/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * records each step as a PlaylistStatus both in memory and in shared preferences, and reports
 * outcomes through local broadcasts. A load reads a saved copy through a PlaylistLoader and
 * accepts it only if it is young enough. An accepted playlist becomes the static currentPlaylist
 * when its loaded broadcast is sent. Expand and save both work from currentPlaylist, so a
 * successful load or a setCurrentPlaylist call must come first. Cancel requests skip the queue in
 * onStartCommand and act on the loader and builder held in volatile fields.
 */
package com.dev.app.abdelbasset.hamouda;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio492757_PlaylistManager extends IntentService {

    /**
     * The name passed up is the name IntentService gives its worker thread.
     */
    public Audio492757_PlaylistManager() {
        super("Audio492757_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is caught here, on the main thread, because onHandleIntent runs queued intents
        // one by one and would only reach it after the current load or expand had returned. It
        // marks the running loader and builder as cancelled, and onHandleIntent checks those marks
        // once they return. The literal equals ACTION_CANCEL.
        if (intent != null && "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super, but onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and onCreate runs before any intent is
        // delivered.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load or save is cancelled on destroy unless the in-memory status is SAVING, so
        // a save already under way, including one started after expanding, is not cancelled here.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist expandedPlaylist;
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            String playlistId;
            Intent notLoadedIntent;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max age extra, a saved copy older than one day counts as
                // stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, before any loader is
                // made.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the result, since a cancelled load also returns
                // null. Any of the three cancel markers counts.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loadedPlaylist == null) {
                    notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                } else {
                    // The broadcast helper also stores the playlist as currentPlaylist for later
                    // expand and save requests.
                    broadcastPlaylistLoaded(loadedPlaylist, filename);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist. Without
                // one, the error broadcast carries neither a filename nor an id.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = sourcePlaylist.id;
                // Callers must pass all four string-array resource ids, because the 0 default
                // names no resource.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null one with the flag set still tries to
                // save, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point ends the expand without building
                // anything.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder is kept in the field rather than a local, so onStartCommand
                        // and onDestroy can cancel it while addTracks runs.
                        this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.category = sourcePlaylist.category;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.language = sourcePlaylist.language;
                            expandedPlaylist = this.playlistExpander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // Cancellation is checked before the null result, so a cancelled build reports
                // CANCELLED_EXPANDING, not ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    // EXPANDED is recorded and AudioService is told before the broadcast, which
                    // also makes the expanded playlist current. An optional save then moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before the call so that onDestroy leaves the new loader alone. The
                // file name comes straight from the intent, and a null or empty one fails in
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the saved copy only when it is fresh, otherwise null, and leaves a status for the
     * caller. A loader that is cancelled without failing sets no status, so the status stays at
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before load, so the time spent loading is not counted in the
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example with the default one-day limit of 86,400,000 ms: a copy saved
                    // 90,000,000 ms ago is STALE, and one saved 3,600,000 ms ago is FRESH. A
                    // timestamp in the future gives a negative age and is STALE unless the limit
                    // is non-positive.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    // a non-positive maximum age accepts a saved copy of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        // Only a fresh copy is converted and passed to AudioService.
                        // currentPlaylist is set later, when the loaded broadcast goes out.
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // for a missing file to give NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query it, even after this
     * service instance has stopped. UNKNOWN is returned when nothing has been stored, and valueOf
     * throws if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREF_NAME_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input fails before any I/O. The new loader, built from the playlist,
        // replaces the shared playlistLoader field.
        if (playlist == null || filename == null || "".equals(filename) || (playlistLoader = new Playlist.PlaylistLoader(playlist)) == null) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        try {
            // SAVED is recorded only after save returns, and the saved broadcast names the file.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra(EXTRA_FILENAME, filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            // An I/O failure reports ERROR_SAVING together with the filename.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * currentPlaylist is set before the broadcast is sent, so a receiver reacting to it can read
     * the playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * An expanded playlist follows the same steps: it replaces currentPlaylist, and the broadcast
     * carries only its id.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the in-memory status that broadcasts read and persists its name with commit, which
     * writes synchronously, so the static status queries see the change once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_NAME_STATUS, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so every caller sets the failing status first. The
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The static playlist is shared by every instance and by callers, and outlives each service
     * instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as accepting a saved
     * copy of any age. The literal keys equal EXTRA_FILENAME and EXTRA_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String playlistName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio492757_PlaylistManager.class);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", playlistName);

        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String ACTION_LOAD = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through the local broadcast manager, each with the DEFAULT category.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences file that this class writes only the status into, under PREF_NAME_STATUS.
     */
    private static final String PREFS_NAME = "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile. It
     * starts at UNKNOWN for each new instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Builder and loader of the current job, kept in fields so that cancel and onDestroy can reach
     * them from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist;
}
