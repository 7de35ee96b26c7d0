/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * status field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers. The loaded or expanded playlist is kept in a static field
 * shared by all instances. EXPAND and SAVE work on that playlist, so a successful LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, which flags the running loader and builder and stops the service.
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

public class Audio492748_PlaylistManager extends IntentService {
    /**
     * Shared across instances and with callers through getCurrentPlaylist and setCurrentPlaylist;
     * replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist; // The current playlist
    /**
     * Holds the last value given to writeStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status; // The status of the playlist loader
    /**
     * Loader for the current load or save, replaced on each one so onStartCommand and onDestroy
     * can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistBuilder expander; // for expansions
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only by CANCEL on the main thread and checked by the worker after loading and before
     * expanding; nothing resets it to false.
     */
    private volatile boolean cancelled;

    public Audio492748_PlaylistManager() {
        super("Audio492748_PlaylistManager");
        // A new instance starts at UNKNOWN, while the stored preference may still hold a status
        // written by an earlier instance.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The max age of 0 turns off the freshness check in loadPlaylist, so a saved file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio492748_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static final String ACTION_PREFIX =
            "com.dev.app.abdelbasset.hamouda" +
                    ".Audio492748.PlaylistManager.";

    static final String EXTRA_FILENAME =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * EXPAND extras
     */
    static final String EXTRA_FILES_RES_ID =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "" +
            "com.dev.app.abdelbasset.hamouda" +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions to be executed asynchronously
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action" + "" +
            ".EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action" +
            ".CANCEL";

    /**
     * Broadcasts
     */
    static final String BC_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast when a playlist is loaded.
     */
    static final String BC_ACTION_LOADED = BC_ACTION_PREFIX + "PLAYLIST_LOADED";
    static final String BC_ACTION_NOT_LOADED = BC_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BC_ACTION_EXPANDED = BC_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BC_ACTION_SAVED = BC_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast when any action fails or is cancelled
     */
    static final String BC_ACTION_ERROR = BC_ACTION_PREFIX + "ERROR";
    /**
     * Carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    static final String EXTRA_STATUS =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.dev.app.abdelbasset.hamouda" +
                    ".PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Private preferences file holding the last status under SP_STATUS; writeStatus writes it and
     * readStatus reads it.
     */
    static final String SP_NAME =
            "com.dev.app.abdelbasset.hamouda" +
                    ".Audio492748.PlaylistManager";
    static final String SP_STATUS = "STATUS";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Loads the playlist from the given file. Since this is
     * called from onHandleIntent, it's already running on a worker thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Assigning store before loading lets a cancel from the main thread reach this load.
        store = new Playlist.PlaylistLoader();
        if (null == store)
            return null;
        try {
            long now = System.currentTimeMillis();
            // Load
            store.load(this, filename);
            // A cancelled load returns null without writing a status; onHandleIntent then sees the
            // cancelled loader and reports CANCELLED_LOADING.
            if (store.isCancelled()) return playlist;
            if (store.hasFailed()) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // Check file age
            long timestamp = store.timestamp;
            long age = now - timestamp;
            // A maxAgeMillis of zero or less skips this check. Otherwise a future timestamp
            // (negative age) or an age over the limit gives STALE. With the one-day default, a
            // file saved 25 hours ago has age 90,000,000 ms, which exceeds 86,400,000 ms, so it is
            // rejected.
            if (!(maxAgeMillis <= 0) && ((age < 0) || (age > maxAgeMillis))) {
                writeStatus(PlaylistStatus.STALE);
                return null;
            }

            // Make playlist
            playlist = store.toPlaylist(this);
            // FRESH is written and AudioService told here; the static currentPlaylist is set later
            // by onHandleIntent.
            writeStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper parent) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = parent.getSharedPreferences(SP_NAME, MODE_PRIVATE);
        // Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored name matches no PlaylistStatus constant.
        if (null != prefs && prefs.contains(SP_STATUS))
            status = PlaylistStatus.valueOf(
                    prefs.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        // These helpers read the stored status again on every call rather than the status field,
        // so they work without a service instance.
        PlaylistStatus status = Audio492748_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return Audio492748_PlaylistManager.readStatus(cw)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Audio492748_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast sent by onHandleIntent, savePlaylist and broadcastError goes through
        // this local manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader is not marked cancelled while the status is SAVING. Otherwise a loader still
        // loading or saving is marked CANCELLED, and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != store && (store.isLoading() || store.isSaving())) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so an empty or null name still
            // moves the stored status from LOADING to ERROR_LOADING.
            writeStatus(PlaylistStatus.LOADING);
            final Playlist loaded;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default is used only when the extra is absent, and createLoadIntent
            // always puts 0.
            final long maxAgeMillis = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS,
                    1000L * 60 * 60 * 24); // Default is one day
            if (null == filename || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            loaded = loadPlaylist(filename, maxAgeMillis);
            // A cancel seen after loading overrides any loaded playlist. The result is discarded
            // and CANCELLED_LOADING is broadcast as an error. This check also applies when the
            // current expander is cancelled.
            if (cancelled ||
                    ((null != store) && store.isCancelled())
                    || ((null != expander) && expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (null != loaded) {
                if (null != loaded) {
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BC_ACTION_LOADED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the LOADED broadcast is sent, so
                    // receivers that call getCurrentPlaylist get the new playlist.
                    currentPlaylist = loaded;
                    bcIntent.putExtra(EXTRA_FILENAME, filename);
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                    localBroadcastManager.sendBroadcast(bcIntent);
                }
            } else {
                // The NOT_LOADED broadcast carries the status written by loadPlaylist, such as
                // NOT_FOUND, STALE or ERROR_LOADING.
                Intent bcIntent = new Intent();
                bcIntent.setAction(BC_ACTION_NOT_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcIntent.putExtra(EXTRA_STATUS, status.name());
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(bcIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expanded = null;
            writeStatus(PlaylistStatus.EXPANDING);
            // Expansion builds on the static current playlist. Without one, ERROR_EXPANDING is
            // broadcast with neither filename nor id.
            Playlist playlist = getCurrentPlaylist();
            if (null != playlist) {
                String playlistId = playlist.id;
                // Each extra names a string-array resource; the four arrays are read and passed to
                // addTracks in this order.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the extra asks for it, and is turned off for an empty
                // filename. A null filename still lets save run, and savePlaylist then reports
                // ERROR_SAVING.
                boolean save = "".equals(filename) ?
                        false :
                        intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel received before expansion starts ends the request here with
                // CANCELLED_EXPANDING.
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (null != playlist) {
                    Resources resources = getResources();
                    if (null != resources) {
                        // Assigning expander lets a cancel from the main thread reach it. The
                        // builder starts with the current playlist's id and title and gets its
                        // description, category, author and language copied before tracks are
                        // added.
                        expander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.title);
                        if (null != expander) {
                            String[] files = resources.getStringArray(
                                    filesResId);
                            String[] titles = resources.getStringArray(
                                    titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.language = playlist.language;
                            expanded = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // A cancel during addTracks or build is detected only afterwards, and any built
                // playlist is dropped.
                if ((null != expander)
                        && expander.isCancelled()) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != expanded) {
                    // AudioService is told before currentPlaylist is replaced and the EXPANDED
                    // broadcast sent. The optional save then runs on the same worker thread and
                    // overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
                    writeStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (null != expanded) {
                        Intent bcIntent = new Intent();
                        bcIntent.setAction(BC_ACTION_EXPANDED);
                        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        bcIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        localBroadcastManager.sendBroadcast(bcIntent);
                    }
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static current playlist. If there is no playlist or no filename,
            // savePlaylist reports ERROR_SAVING.
            writeStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
            return;
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }



    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before any loader is created.
        if (null == playlist || null == filename || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // Replacing store lets onStartCommand cancel this save; onDestroy leaves it alone while
        // the status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (null == store) {
            return;
        }
        try {
            store.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            Intent bcIntent = new Intent();
            bcIntent.setAction(BC_ACTION_SAVED);
            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(bcIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every caller writes the failure status first, because the broadcast reads EXTRA_STATUS from
     * the field. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcIntent = new Intent();
        bcIntent.setAction(BC_ACTION_ERROR);
        bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            bcIntent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(bcIntent);
    }

    private void writeStatus(PlaylistStatus status) {
        // The field is updated first. commit then writes the preference synchronously on the
        // calling thread, so readStatus sees the new value once this returns.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(SP_NAME, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(SP_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * On CANCEL, command the loader and the expander to stop and shut
     * down the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL reaches a load, save or
        // expansion already running in onHandleIntent instead of waiting behind it. super still
        // queues the CANCEL intent, which onHandleIntent ignores.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (null != store) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
