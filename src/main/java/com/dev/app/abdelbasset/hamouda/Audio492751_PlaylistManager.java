/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and persists a PlaylistStatus in shared preferences
 * so other components can query progress through the static status helpers. onHandleIntent
 * dispatches on the action string. LOAD reads a file through a PlaylistLoader and keeps the result
 * in the static loadedPlaylist. EXPAND builds a new playlist from that one plus four string-array
 * resources, then may save it. SAVE writes loadedPlaylist to a file. CANCEL is handled in
 * onStartCommand on the main thread, because queued intents reach onHandleIntent only after the
 * running one finishes.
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
 * An {@link IntentService} subclass for handling playlist management
 * requests in a background thread.
 */
public class Audio492751_PlaylistManager extends IntentService {
    /**
     * Set in onCreate; every result broadcast goes through it, so broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last value written by setStatus; the error and not-loaded broadcasts
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND handling
     * on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each load or save; volatile because onStartCommand and onDestroy read it from
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Kept in a field so a CANCEL or onDestroy on the main thread can stop an expansion in
     * progress.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives a single intent and a single service instance in the same process;
     * LOAD and EXPAND replace it and SAVE writes it.
     */
    private static Playlist loadedPlaylist;

    public Audio492751_PlaylistManager() {
        super("Audio492751_PlaylistManager");
    }

    static Intent createLoadIntent(Context context,
                                   String fileName) {
        // Called by other components to build a LOAD intent.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio492751_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // the value is above 0. Without this extra, onHandleIntent would use its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns null with STALE, NOT_FOUND or ERROR_LOADING recorded. If the loader was cancelled,
     * it returns null and leaves the status untouched, and onHandleIntent then reports the
     * cancellation.
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the time spent reading the file does not count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Example: with the default max age of 86 400 000 ms, a timestamp 90 000 000
                    // ms before now gives an age above the limit, so the result is STALE. A
                    // timestamp after now gives a negative age, which also counts as stale.
                    final long age = now - loader.timestamp;
                    if ((maxAgeMilliSecs > 0l) &&
                            ((age < 0l) || (age
                                    > maxAgeMilliSecs))) {
                        // Playlist on disk is
                        // too old. Current
                        // code then returns
                        // null.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Reached only once the age check passes; AudioService is told of the playlist
                    // here, before onHandleIntent broadcasts it.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    public static final String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX =
            "com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast names nest under the action prefix; each sender adds CATEGORY_DEFAULT, so receiver
     * filters need to accept that category.
     */
    private static final String BROADCAST_PREFIX =
            ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String EXTRA_PREFIX =
            "com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The preferences file is named after the action prefix with its trailing dot removed.
     */
    private static final String PREFS_NAME =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Reads the value that setStatus persisted, so it works from any component with a context,
     * even when no service instance exists. It returns UNKNOWN if nothing has been stored yet. The
     * stored string goes to PlaylistStatus.valueOf, so it must be a constant name, which is what
     * setStatus writes.
     */
    static final PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                result =
                        PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static final boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSavingOrExpanding.
     */
    static final boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus current = getStatus(context);
        return (current == PlaylistStatus.LOADING ||
                current == PlaylistStatus.EXPANDING);
    }

    static final boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus current = getStatus(context);
        return (current == PlaylistStatus.SAVING ||
                current == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets another component replace the playlist that later EXPAND and SAVE requests work on.
     */
    static final void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, skips the disk. It sets ERROR_SAVING and
     * broadcasts an error. A successful write sets SAVED and broadcasts the file name.
     */
    private void savePlaylist(Playlist playlist,
                              String fileName) {
        boolean problem = false;
        if ((playlist == null) || (fileName == null) ||
                ("".equals(fileName))) {
            problem = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so onDestroy and a CANCEL can reach the loader while it
            // writes.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent saved = new Intent();
                saved.setAction(BROADCAST_PLAYLIST_SAVED);
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                saved.putExtra(EXTRA_FILENAME, fileName);
                broadcaster.sendBroadcast(saved);
            } catch (IOException e) {
                e.printStackTrace();
                problem = true;
            }
        }
        if (problem) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // fileName may be null here, in which case the error broadcast carries no
            // EXTRA_FILENAME.
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates both the field and the preferences. commit() writes synchronously on the calling
     * thread, so getStatus sees the new value as soon as this returns.
     */
    private final void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName,
                                String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status just set, so a receiver can tell, for example, CANCELLED_LOADING from
        // ERROR_SAVING.
        error.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            error.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any onHandleIntent runs, because every result goes out through it;
        // onCreate runs before the first intent is dispatched.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running. Otherwise an active load or save
        // loader is marked CANCELLED, and any pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) &&
                    (loader.isLoading() || loader.isSaving())) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Default max age is one day: 1000 × 60 × 60 × 24 = 86 400 000 ms.
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                (1000l * 60l * 60l * 24l));
                if ((fileName != null) && (!("".equals(fileName)))) {
                    final Playlist playlist =
                            loadPlaylist(fileName,
                                    maxAgeMilliSecs);
                    // Cancellation is checked first, so a playlist returned despite a cancel is
                    // neither stored nor broadcast, and CANCELLED_LOADING is reported instead.
                    if (cancelled ||
                            ((loader != null) &&
                                    loader.isCancelled()) ||
                            ((expander != null) &&
                                    expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                            // gets the new playlist.
                            loadedPlaylist = playlist;
                            loaded.putExtra(EXTRA_FILENAME, fileName);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loaded);
                        }
                    } else {
                        final Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist set (STALE, NOT_FOUND or
                        // ERROR_LOADING), so receivers can tell why nothing loaded.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // A missing id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so callers must supply all four ids.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null file name with the flag set still leads
                    // to savePlaylist, which then reports ERROR_SAVING.
                    final boolean saveAfter =
                            (!("".equals(fileName))) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                            false);

                    Playlist expanded = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder starts from the loaded playlist's id and title and
                            // copies its descriptive fields; its tracks come from four parallel
                            // resource arrays.
                            expander =
                                    new Playlist.PlaylistBuilder(
                                            playlist.id,
                                            playlist.title);
                            if (expander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.language = playlist.language;

                                expanded = expander.addTracks(files,
                                        titles,
                                        descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because onStartCommand may cancel the expander from the
                    // main thread while addTracks or build runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // so a later SAVE writes the expanded version.
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                        if (saveAfter) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist then sets SAVING again on success or ERROR_SAVING on bad input.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the queued intent is handled. It flags the cancel,
        // cancels the current loader and expander, and stops the service. The CANCEL intent is
        // still passed to super, which queues it for onHandleIntent, where it does nothing.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
