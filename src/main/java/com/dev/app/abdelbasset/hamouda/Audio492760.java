package com.dev.app.abdelbasset.hamouda;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as both the item listener and the
 * context-menu listener of its PlaylistAdapter; refreshPlaylistView passes this activity to the
 * adapter in each of those roles.
 */
public class Audio492760 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the application label resource has not been looked up yet; onCreate fills it from
     * AppStrings, and the share paths use it for the fallback text.
     */
    int appLabelId = -1;

    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether a newer title may
     * overwrite it.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * Text shown by the track info dialog; showTrackInfo fills it, onCreate restores it from the
     * bundle, and onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose info is being fetched; it is set before showDialog(DIALOG_GETTING_TRACK_INFO) and
     * read when that dialog is prepared, and a non-null value is saved under "GettingTrackInfo" so
     * a recreated activity knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set back to null by showTrackInfo once results arrive.
     */
    InfoLoadTask trackInfoTask;
    /**
     * Vertical scroll offset of the track info dialog, captured from the live view in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    private static boolean defaultEnabled = true;

    private int toolbarColor;

    /**
     * One checker shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Assigned in onCreate; many methods call playlistView.getAdapter() without a null check, so
     * they rely on onCreate having found the recycler.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item whose expandable action view serves as a progress indicator; null
     * until onCreateOptionsMenu runs or when the refresh action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request that could not be shown yet because the menu did not exist;
     * onCreateOptionsMenu replays it and the flag is also saved across recreation.
     */
    private boolean progressVisible;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; it is true only for playlists
     * that need expanding.
     */
    private boolean needRefreshAction;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding; the list then
     * comes from the manager service, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Ringtone request code 1, 2 or 3 and the playlist row waiting on the write-settings screen or
     * the storage permission; -1 in both fields means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingIndex = -1;

    private boolean retainingInstance;

    /**
     * Service object taken from the binder in playerConnection; null before the first connection
     * and after onDestroy, and most controls do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackSource playerType = PlaybackSource.STREAM;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * When true, the next service connection or playlist refresh starts track 0; onCreate clears
     * it and both of those paths clear it again after acting.
     */
    private boolean resumePending;
    /**
     * Starting value only; updateControlColors, called at the end of onCreate and from
     * onToolbarSwatchReady, replaces both colours before any icon uses them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false and onStop unbinds when either is true, so
     * one bind is in flight at a time.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches gating the context-menu items and their handling; they all start true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, and used to post dialog
     * and toast work from the info fetch path.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved so recreation can reopen the dialog contents.
     */
    boolean showingTrackInfo;
    /**
     * Row to play once when the activity was started with an "AutoPlayTrack" extra; -1 means none,
     * and both consumers reset it and remove the extra so a recreated activity does not play it
     * again.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Binding callbacks for AudioService; connection wires the service to this activity's playlist
     * and starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The checks below allow for audioService still being null after this cast.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Refreshed first so the seek bar, times and play or pause buttons reflect the service
            // that has just connected.
            updatePlayerUi();

            // A service that is paused on this activity's playlist makes the current-time label
            // blink, as the Paused broadcast does.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                AudioService.PlayerState playerState = audioService.getState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two lists: an empty service takes this list, a service on the same
            // list lends its own instance so current index and state are shared, and a service
            // playing some other list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist activePlaylist = audioService.getPlaylist();
                if ((activePlaylist == null) || (activePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    // Every hand-off of a playlist in this class pairs playerType 0 with
                    // setAutoResume(false).
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);

                        // The adapter is pointed at the adopted instance so rows show the
                        // service's current index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // An explicit auto-play row wins over resumePending; for example AutoPlayTrack 2
                // plays row 2, and track 0 is not started even if resumePending was also set.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    getIntent().removeExtra("AutoPlayTrack");
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }

            // The icons follow the preference-backed modes, not the modes of whichever list the
            // service holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Kept so onStop can cancel a reconciliation still running in the background.
     */
    private CacheSyncTask cacheTask;
    /**
     * Compared by isHtmlChanged to decide whether a live stream's status page must be fetched
     * again; saved and restored under the "LastBad7Html" key.
     */
    volatile String lastStatusHtml;

    private IAudioCacheService pendingCache;

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
     * manager is treated as a phone, so the ringtone item stays available in that case.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Binding callbacks for AudioCacheService; the connection selects the cache file, merges the
     * per-activity one and then reconciles cache states with a background task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // The sync task is started only after both calls, so it reads the cache state they
            // leave behind.
            audioCacheService.changeCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio492760_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio492760.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingCache = null;
        }

    };

    /**
     * With the menu built, the refresh item's action view is expanded and the flag cleared;
     * without it the flag stays true and onCreateOptionsMenu shows the progress once the item
     * exists.
     */
    private void showRefreshProgress() {
        progressVisible = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressVisible = false;
        }
    }

    /**
     * Clears the flag in both cases, so a progress request that never reached a menu is dropped
     * too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressVisible = false;
    }

    /**
     * Starts an expansion in the playlist manager service; the result arrives as a
     * PLAYLIST_EXPANDED broadcast, which PlaylistManagerReceiver reads back from the shared slot,
     * and the progress shown here stays until that broadcast or an ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492760_PlaylistManager.class);

        // The builder only carries key, modes and id; the tracks are supplied to the service
        // through the resource array ids put in the intent below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio492760/playlist_927445_532887_492760";
        builder.buildSource = Playlist.BuildSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // Placed in the shared slot before startService so the service finds it when it handles
        // the intent.
        Audio492760_PlaylistManager.setSharedPlaylist(builder.build());

        expandIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492760_track_files);
        expandIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492760_track_titles);
        expandIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492760_track_descriptions);
        expandIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492760_track_types);
        expandIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492760_playlist.json");
        // Asks the service to write the expanded list to the same JSON file that
        // requestPlaylistLoad reads.
        expandIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Writes the current list to the JSON file through the manager service, which picks the list
     * up from the shared slot set just before the intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.action.SAVE", null, this, Audio492760_PlaylistManager.class);
        saveIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492760_playlist.json");
        Audio492760_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager service to read the JSON file, passing maxAge in milliseconds; the service
     * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand
     * the list instead. Callers pass 86400000L (24 hours) or, from onCreate while restoring track
     * info, 0L.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.action.LOAD", null, this, Audio492760_PlaylistManager.class);
        loadIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492760_playlist.json");
        loadIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * False when either side is missing; otherwise Playlist.isSameAs decides, and this result
     * gates the seek bar, the broadcast receiver and the next and previous buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                result = playlist.isSameAs(activePlaylist);
            }
        }

        return result;
    }

    /**
     * Plays a row: sets the local current index, looks the item up through the adapter, hands the
     * list to the service and sends it a play intent with the index. Without an adapter item, or
     * while audioService is null, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the title view makes updatePlayerUi treat the title as unset and refill
                // it from the service's now-playing text.
                trackTitleView = null;

                // A service object that is no longer bound is bound again with the play intent,
                // and onServiceConnected then refreshes the UI; an already bound service is
                // refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the inactive colour, SHUFFLE keeps the current drawable
     * and tints it with the active colour, and any other mode draws the icon in the inactive
     * colour; all tints use SRC_IN.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color = inactiveColor;

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }

                case SHUFFLE: {
                    color = activeColor;
                    break;
                }

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, reshuffles on SHUFFLE,
     * refreshes the icon, persists the mode name and shows a toast only for a non-empty message;
     * the options menu passes null, so it shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The mode is written to whatever list the service holds, even when it is not this
        // activity's list.
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }
        // The service's list is shuffled separately only when its order differs from the local
        // list, so one list shared by both is not shuffled twice.
        if ((activePlaylist != null) && (shuffleMode == Playlist.ShuffleMode.SHUFFLE)) {
            if ((playlist == null) || (!activePlaylist.hasSameOrder(playlist))) {
                activePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // The stored name under PLAYLIST_MODE is what getShuffleMode reads back, so the preference
        // rather than either playlist decides the mode shown next time.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF gives the repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in the
     * active colour, ALL_TRACKS the repeat icon in the active colour; the colorPrimary filter set
     * inside ALL_TRACKS is followed by the SRC_IN active-colour filter after the switch, and that
     * later filter is what remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        int color = inactiveColor;

        if (repeatButton != null) {
            Drawable drawable = null;

            switch (repeatMode) {
                case OFF: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    break;
                }

                case ONE_TRACK: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }

                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatButton.setImageDrawable(drawable);
                    repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatButton.setImageDrawable(drawable);
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode through the service first and then to the local list, refreshes the
     * icon, persists the name under REPEAT_MODE and shows a toast for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is created lazily and reused, so quick successive taps replace the text of the
     * toast on screen instead of queuing several.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio492760.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The file name is not specific to this class, so any activity opening the same name reads and
     * writes the same PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored shuffle mode, defaulting to SEQUENTIAL when nothing is stored; valueOf
     * throws IllegalArgumentException for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // This fallback to the playlist, then the service, then SEQUENTIAL runs only when getPrefs
        // returned null.
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF; here the variable
     * named playlistName holds the repeat mode's name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String playlistName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playlistName);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) plus, with a playlist, its
     * player state name and current index into activity-private preferences; refreshPlaylistView
     * reads "listIndex" back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.currentIndex());
                    }

                    e.commit();
                }
            }
        }
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; it is started on
     * Paused and stopped by stopBlink, which forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Stops only when the label has been found, and restores visibility so a stop in the middle of
     * a blink never leaves the time hidden.
     */
    private void stopBlink() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once per second while it plays, updating the seek bar and the time label;
     * a position of -1 is passed to the seek bar and the label shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The chain ends as soon as the service is not playing; updatePlayerUi
                        // starts it again when playback state is refreshed.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the control strip from the service: controls are enabled only when the service
     * plays this list, and then max, progress, title and times come from it and the poller starts;
     * otherwise everything resets to the no-track state and blinking stops.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enableControls = (audioService != null) && isPlayingCurrentPlaylist();
            seekBar.setEnabled(enableControls);

            if (enableControls) {
                if (audioService.hasStarted()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced when the view reference was dropped, no title was ever
                    // set, or the placeholder is showing; any other text, such as an error message
                    // from a broadcast, is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentTime = "0:00";
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(currentTime);

                    String totalTime = "0:00";
                    // -1 from getDuration means no duration is known, and the total time then
                    // stays "0:00".
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }

                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Reacts only to user drags; a seek reaches the service only while it still plays
                // this list, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar _seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar _seekBar) { }
                });

                // The play or pause button is chosen from the service's playing state, and
                // updatePlayPauseButtons also requires this list to be the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The rows are redrawn so they pick up the reset player state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * requestCode 1, 2 and 3 mean ringtone, notification and alarm, and index is the playlist row;
     * pendingIndex holds that row. The pending pair is kept so the permission
     * callbacks can finish the request, and it is reset to -1 on every end path.
     */
    private void requestSetAudioPermission(int requestCode, int index) {
        // Stored before branching so the rationale dialog's OK handler, which reads
        // pendingRequestCode, and onRequestPermissionsResult, which reads pendingIndex, can finish
        // the request later.
        pendingRequestCode = requestCode;
        pendingIndex = index;

        // Storage write permission is required before SetRingtoneService is started; with it
        // already granted the request is carried out at once in the else branch below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a dialog explains it first; its OK button then
            // requests the permission with the stored code, and its cancel paths clear the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio492760.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }

                };

                showConfirmDialog(getString(R.string.file_save_permission_request), okListener, cancelListener);
            }
            else {
                // The answer arrives in onRequestPermissionsResult under the same code 1, 2 or 3,
                // which clears the pending pair there.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Maps code 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // code does nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    setRingtoneFromMenu(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtoneFromMenu(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtoneFromMenu(index, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * The same listener serves the OK and Cancel buttons, so each listener switches on the button
     * id, and dismissing by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * True only for a non-null URL that differs from lastStatusHtml; for example lastStatusHtml
     * null and url "a" gives true, while a null URL always gives false.
     */
    private boolean isHtmlChanged(String url) {
        boolean result = false;
        if (url != null) {
            result = !url.equals(lastStatusHtml);
        }

        return result;
    }

    /**
     * Formats an item as title, then artist, album and year in parentheses with empty parts
     * skipped, then the URI for remote items; an item with no title uses its URI alone. For
     * example title "Song", artist "", album "LP", year "" gives "Song (LP)", and the whole text
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem trackInfoItem) {
        String status = "";

        if (trackInfoItem != null) {
            String title = trackInfoItem.title;
            if ((title != null) && (title.length() > 0)) {
                StringBuilder builder = new StringBuilder();

                String artist = trackInfoItem.artist;
                String album = trackInfoItem.album;
                String year = trackInfoItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                boolean hasInfo = hasArtist || hasAlbum || hasYear;

                builder.append(title);

                if (hasInfo) {
                    builder.append(" (");

                    if (hasArtist) {
                        builder.append(artist);
                        if (hasAlbum) {
                            builder.append(", ").append(album);
                        }
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasAlbum) {
                        builder.append(album);
                        if (hasYear) {
                            builder.append(", ").append(year);
                        }
                    }
                    else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");
                }

                // A remote item's URI is appended after a space, so the shared text carries a link
                // to the stream or file.
                if (trackInfoItem.isRemote()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }

                    builder.append(trackInfoItem.uri);
                }

                status = builder.toString();

            }
            else {
                String url = trackInfoItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    status = trackInfoItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    /**
     * Ends an info fetch: the task and pending item are cleared, and on the main thread the
     * progress dialog is removed, the dialog fields are filled and the track info dialog is shown.
     * Artist, album and year are always blanked here, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        this.trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String trackInfoShoutcast = "";

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Station statistics are built only for a non-null info object that is not the
                    // ShoutcastInfo.empty() value, compared by reference; otherwise the title is
                    // the item's own title.
                    if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = trackInfoItem.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            // A non-empty song title goes below the item title after a blank line,
                            // using the platform line separator.
                            trackInfoTitle += newline + newline + trackInfo.getSongTitle();
                        }

                        StringBuilder builder = new StringBuilder();

                        // A non-zero serverStatus shows the online string, zero the offline one,
                        // followed by listener counts, peak, maximum and bitrate, one per line.
                        builder.append(getString(trackInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newline)
                                .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners))
                                .append(newline)
                                .append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

                        trackInfoShoutcast = builder.toString();
                    }
                    else {
                        trackInfoTitle = trackInfoItem.title;
                    }

                    Audio492760.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(trackInfoItem.uri);
                }
            });
        }
    }

    /**
     * Hands a row to SetRingtoneService with the item, the playlist folder and the ringtone type;
     * every refusal shows a long toast instead, naming the sound type through getRingtoneTypeName.
     * External storage must be mounted, a playlist must exist and the row must hold an item.
     */
    private void setRingtoneFromMenu(int index, int ringtoneType) {
        String sdState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams are refused first, then a ringtone on a device without
                    // telephony; notification and alarm sounds are allowed without telephony.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                    setRingtoneIntent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and shown or removed by showDialog and
     * removeDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the managed dialogs. The track info view is inflated once and kept in trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach its children, and both OK and cancel
     * clear showingTrackInfo. The progress dialog's cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                result = builder.create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling clears the task and the pending item so a recreated activity does not
                // resume the fetch, and removeDialog makes the next showDialog build and prepare
                // the dialog anew.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                result = progress;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Runs before each showing of a managed dialog; for the info dialog it copies the stored
     * fields into the view, and for the progress dialog it starts the fetch, so showing the
     * progress dialog is what begins loading track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Fields are applied only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)(trackInfoView.findViewById(R.id.title_text));
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    textView = null;

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown together for a non-empty value and all set to GONE otherwise; the
                    // album, year, station and description sections below follow the same rule.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.artist_text));

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.album_text));

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.year_text));

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)(trackInfoView.findViewById(R.id.description_text));

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (separator != null) separator.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The stored scroll offset is applied in a posted runnable so it runs
                            // after the new description text has been laid out.
                            final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (separator != null) separator.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams refetch their status page only when its URL differs from
                // lastStatusHtml and otherwise post ShowInfoRunnable directly; other items read
                // their metadata from an asset file descriptor or, for non-assets, from the stream
                // URI.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            trackInfoItem = item;
                            HtmlFetchTask task = new HtmlFetchTask(new Audio492760DetailsListener(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            mainHandler.post(new Audio492760ShowInfoRunnable(this, item));
                        }
                    }
                    else {
                        trackInfoItem = item;

                        TrackInfoListener listener = new Audio492760TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String url = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset path; for
                                // example folder "tracks" and uri "a.mp3" open "tracks/a.mp3",
                                // while a null or empty folder opens the uri as it is.
                                if ((playlistFolder != null) && (!"".equals(playlistFolder))) {
                                    url = playlistFolder + "/" + url;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(url);
                                task.execute(assetFd);
                            }
                            catch (IOException ex) {
                                // When the asset cannot be opened the fetch state is cleared and
                                // the error toast is posted to the main thread.
                                ex.printStackTrace();

                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio492760ToastRunnable(this));
                                }

                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no item to fetch, removal is posted rather than done inside
                    // onPrepareDialog, which is still preparing that same dialog.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }

                }
                break;
            }
        }
    }

    /**
     * Menu items encode the action in the group id and the playlist row in the item id. Groups 1
     * to 4 and 6 come from onCreateItemContextMenu here, and the others from the adapter's menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row index comes back as the item id; RecyclerView.NO_POSITION skips all handling and
        // defers to the superclass.
        final int index = menuItem.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneEnabled) {
                        // The ringtone chain runs in two steps: without write-settings access the
                        // system settings screen is requested first and onActivityResult resumes;
                        // with it, the storage-permission step follows directly. The same holds
                        // for codes 2 and 3 below.
                        if (canWriteSettings()) {
                            requestSetAudioPermission(1, index);
                            return true;
                        } else {
                            requestWriteSettingsPermission(1, index);
                            return true;
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(2, index);
                            return true;
                        } else {
                            requestWriteSettingsPermission(2, index);
                            return true;
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAudioPermission(3, index);
                            return true;
                        } else {
                            requestWriteSettingsPermission(3, index);
                            return true;
                        }
                    }
                    break;
                }
                // Shares the row's now-playing text as plain text through ACTION_SEND; a missing
                // playlist or item shows an error toast instead.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        int errorMessage = 0;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);

                            if (item != null) {
                                String status = buildNowPlayingText(item);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppStrings.getAppName(this, appLabelId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            }
                            else {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessage = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        } else {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Storing the item and showing the progress dialog is enough, because
                // onPrepareDialog starts the fetch for trackInfoItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                }
                // Downloads a row and plays it when the download finishes: a play intent for
                // AudioService is wrapped in a PendingIntent and handed to the cache service,
                // together with a PendingIntent that reloads the playlist file. Non-cacheable
                // items and live streams are ignored.
                case PlaylistAdapter.DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (!item.isCacheable() || item.type.isLiveStream()) {
                                return true;
                            }

                            // Fresh request codes keep each PendingIntent distinct;
                            // PendingIntent.getService with flags 0 returns an existing matching
                            // PendingIntent and keeps its old extras, so a reused code could carry
                            // another row's index.
                            int uid = RequestCodes.next();
                            String title = item.title;

                            Intent playIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_ID", playlist.id);
                            }

                            String prefix = Audio492760_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_MANAGER_PREFIX", prefix);

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TITLE", title);
                            }

                            // The load intent lets the service re-read this activity's saved
                            // playlist, identified by the playlist id and manager prefix added
                            // above.
                            Intent loadIntent = Audio492760_PlaylistManager.createLoadIntent(this, "Audio492760_playlist.json");
                            int loadUid = RequestCodes.next();

                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadUid, loadIntent, 0);
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, uid, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the pending play intent
                                // starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }
                // Queues a download for cacheable, non-live items, either through the bound
                // service or by a DOWNLOAD intent with AUTOPLAY false.
                case PlaylistAdapter.DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isCacheable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    return true;
                }
                // Cancelling needs the bound cache service; without it the item is left as it is.
                case PlaylistAdapter.CANCEL_DOWNLOAD: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    return true;
                }
                // Restarts a row from the beginning: the row the service is playing from this list
                // seeks to 0, and the stored progress of the row is reset whenever the cache
                // service is bound; the list is redrawn only when something changed.
                case PlaylistAdapter.RESTART: {
                    if ((audioService != null) && (playlist != null)) {
                        // Pause, stop and restart act on playback only when the service holds this
                        // list and its current index is this row.
                        boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                        boolean update = false;
                        if (isCurrentlyPlaying) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                // Play and resume go through playTrack and then leave the switch like the other
                // break cases.
                case PlaylistAdapter.PLAY:
                case PlaylistAdapter.RESUME: {
                    playTrack(index);
                    break;
                }
                // Only the row the service is playing from this list can be paused; the pause goes
                // to the service as an intent.
                case PlaylistAdapter.PAUSE: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentlyPlaying) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                }
                case PlaylistAdapter.STOP: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentlyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentlyPlaying) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                }
                // Deletes the cached file through the bound service or, when unbound, by a DELETE
                // intent to the cache service.
                case PlaylistAdapter.DELETE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                // Group ids not handled here go to the superclass.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            getEventName();
            getActivityTitleForAnalytics();

            // Cases that break out of the switch, including disabled features and a failed share,
            // report the item as handled.
            return true;
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Fills a row's context menu; each item uses its group id as the action and the row index as
     * its item id, which is how onContextItemSelected finds both. An invalid row or missing
     * playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item, whose title also
                    // becomes the menu header.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is hidden on devices without telephony, matching the refusal
                // in setRingtoneFromMenu.
                if (this.ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String result = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        }

        return result;
    }

    /**
     * Stores the pending ringtone request and asks the user to allow system-settings writes; OK
     * opens the system write-settings screen for this package with request code 50, and any other
     * outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // onActivityResult checks request code 50 and continues the chain only if
                        // access was actually granted.
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }

        };

        showConfirmDialog(message, okListener, cancelListener);
    }

    /**
     * Below API 23 (M) write-settings access is treated as granted; from M on
     * Settings.System.canWrite decides.
     */
    @TargetApi(23)
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * On return from the write-settings screen, a granted access with a pending pair moves on to
     * the storage-permission step; a refusal clears the pair. All results are also passed to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingIndex != -1)) {
                    requestSetAudioPermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio492760_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen in order: inflate the controls stub before looking up its buttons, set up
     * the recycler, restore saved state, read the auto-play extra, then obtain the playlist either
     * from resources or through the manager service, and finally apply colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492760_activity_title);

        // setInflatedId(View.NO_ID) lets the inflated layout keep its own id, which
        // onToolbarSwatchReady later finds as R.id.music_controls.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that updatePlayPauseButtons reuses; the
        // other controls only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the calls below use it without a null
        // check.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Looked up once; a value already set is kept.
        if (appLabelId == -1) {
            appLabelId = AppStrings.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending,
        // which makes the playlist load below ask for a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown immediately; updatePlayerUi later keeps it unless it is
            // null or the no_track placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // While the manager is still loading or expanding for an earlier instance, its broadcast
        // delivers the list, and only the flags are recomputed on a fresh start.
        if (!Audio492760_PlaylistManager.isLoadingOrExpanding(this)) {
            // With the manager idle, an expandable list is requested from the saved file, and the
            // refresh action enabled; a plain list is built here from the four track arrays and
            // shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio492760_track_types, R.array.Audio492760_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start passes 86400000L; restoring track info passes 0L.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio492760/playlist_927445_532887_492760";

                Playlist.PlaylistBuilder tracksBuilder = builder.withResources(this, R.array.Audio492760_track_files, R.array.Audio492760_track_titles,
                        R.array.Audio492760_track_descriptions, R.array.Audio492760_track_types);
                tracksBuilder.buildSource = Playlist.BuildSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.playlistId = getClass().getName();

                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // A restored instance already has these flags from the bundle, so they are recomputed
            // only on a fresh start; the list itself will arrive by broadcast once the manager
            // finishes.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio492760_track_types, R.array.Audio492760_track_files);
            }

            // An expansion still running shows the refresh progress again, which PLAYLIST_EXPANDED
            // or ERROR_EXPANDING later hides.
            if (Audio492760_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks updateControlColors to take the colours from the toolbar theme.
        updateControlColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the info fetch and the blink timer and drops the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Grants for codes 1 to 3 carry out the stored row's request with the matching ringtone type;
     * denials do nothing, and the pending pair is cleared for every code, including those passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromMenu(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Only expandable lists react: an EXPANDED status starts a new expansion, a SAVED status
     * reloads the file with a one-day maximum age (86400000L), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio492760_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog is showing; otherwise the key is omitted and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastStatusHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService and AudioCacheService, registers the four local receivers and refreshes
     * the controls. Each receiver field is null after onStop, so every start registers each
     * receiver exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackSource(this);

        // The START intent binds without starting playback; playTrack and the play button later
        // send the play intents.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, this shows the no-track state; onServiceConnected refreshes
        // it again.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is busy saving or expanding, cancels the cache
     * sync, unbinds both services and unregisters all receivers, matching what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio492760_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is unbound too, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so they are found again after a restart; updatePlayerUi and setTrackTitle look
        // them up on demand.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background colour of -1 leaves the controls strip unchanged; the text colour goes to
     * updateControlColors, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        updateControlColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Picks activeColor from the given colour or, for -1, from the toolbar theme's primary colour,
     * then derives inactiveColor from the theme's secondary colour; play, pause, previous, next,
     * title and times take the active colour, and shuffle and repeat the inactive one.
     */
    private void updateControlColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With color -1 and no toolbar_theme attribute, activeColor keeps its previous value.
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        // Without a toolbar theme the inactive colour stays equal to the active colour.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeId), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(activeColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeColor);
        }
    }

    /**
     * Keeps the share action as an always-shown icon when enabled, keeps the refresh action only
     * when needRefreshAction is set, and replays a progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured here because showRefreshProgress and hideRefreshProgress
        // work through it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressVisible) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; a false result is passed on to the superclass afterwards. The
     * shuffle entries set their mode and still return false, and the repeat entries act only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on : {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }

            case R.id.shuffle_mode_off : {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }

            case R.id.repeat_mode_all : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_single : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    result = false;
                }

                break;
            }

            case R.id.repeat_mode_off : {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    result = false;
                }

                break;
            }

            // Builds the shared text from the service's now-playing text plus the URI of a remote
            // current item; for example "Song" and a remote URI give the listening_to text
            // followed by a space and the URI. Without a started service the local current item is
            // used, and an empty result falls back to the app name.
            case R.id.share: {
                String status = "";
                if ((audioService != null) && audioService.hasStarted()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (status.length() > 0) {
                                status += " ";
                            }

                            status += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.currentIndex();
                        if (index != -1) {
                            status = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppStrings.getAppName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);

                startActivity(shareIntent);

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            // The position is saved first so refreshPlaylistView can scroll back to it when the
            // expanded list arrives.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            default : {
                result = false;
                break;
            }
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Checks the radio item that matches each stored mode before the menu opens; an unknown repeat
     * mode leaves "off" checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu sub = shuffleMode.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu sub = repeatMode.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }

                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem item = sub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Next and previous go to the service when it plays this list, and otherwise move the local
     * current index and redraw the rows; play hands this list and its current index to the
     * service; shuffle toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF
     * with a toast each time.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

                break;
            }

            // The service receives this list even when it was playing another one, so play always
            // starts this list at its current index, or 0 without a list.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent playOrPauseIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playOrPauseIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", (playlist != null) ? playlist.currentIndex() : 0);

                    playOrPauseIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);

                    startService(playOrPauseIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }

                break;
            }

            default:
                break;
        }
    }

    // Hands the given playlist to the service, keeping the service's current track when the lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a list, its shuffle state is reset; a list that matches
        // the old local one by isEqualTo, or no service list at all, is replaced directly. A list
        // that differs yet isSameAs the new one moves the service's current track onto the new
        // list first, and an unrelated list is left playing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShuffleState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service list's index is trusted only when it still points at the
                    // service's current item; otherwise the item is searched in the new list,
                    // first as an item and then by URI. For example index 3 holding a different
                    // track, with the playing item found at 5, makes 5 the new current index.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Shows the current list: the adapter is created on first use and otherwise given the new
     * list, and the saved "listIndex" scroll position is restored. With the service connected, a
     * pending auto-play row or resume is then started.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio492760);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstItem);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSameAs(activePlaylist);

                // Playback starts only when the service is stopped or paused on another list; for
                // example a service paused on this same list keeps its position and the auto-play
                // request is simply dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                getIntent().removeExtra("AutoPlayTrack");
            }
            else if (resumePending) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSameAs(activePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            resumePending = false;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service plays this list.
     */
    private void updatePlayPauseButtons(boolean isActive) {
        boolean active = isActive && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(active ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else
            if ("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so saved state and
     * updatePlayerUi's checks still see the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looked up lazily by the setters below and dropped in onStop.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Reconciles the cache service's entries with the files on storage and the service's playback
     * state, off the main thread; it returns whether anything changed, and onPostExecute redraws
     * the rows in that case. The loops check isCancelled on every item so onStop can stop it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio492760 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((owner.playlist == null) || (owner.audioCacheService == null)) {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
            }
            else {
                // exists is computed only when minimizeStorage is true; when it is false, every
                // cached flag is cleared and every DOWNLOADED entry is reset to NONE.
                boolean minimizeStorage = CacheSettings.keepCached();
                boolean resumeDownloads = CacheSettings.isAutoDownloadEnabled();

                AudioItem currentItem = null;

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, a placeholder item from
                    // AudioItem.empty() is compared instead of the service's current item.
                    currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int len = owner.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        boolean isCurrentItem = false;

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            isCurrentItem = item.isSameTrack(currentItem);

                            // A cached entry whose file is not found loses its cached flag; a
                            // DOWNLOADED entry gets the flag when its file exists and is reset to
                            // NONE otherwise, and both count as a change.
                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = minimizeStorage && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = minimizeStorage && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // A QUEUED entry is queued again when auto-download is on; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // track of this list becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;

                                if (resumeDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other state skips to the
                            // next item without marking a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a connected audio service only the file checks run, and no playback
                    // states are written.
                    int len = owner.playlist.size();
                    for (int i = 0; i < len; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.audioCacheService.isCached(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = minimizeStorage && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        owner.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = minimizeStorage && (owner.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(owner.audioCacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        owner.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * Rows are redrawn only for a run that finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = ((Boolean)result).booleanValue();

            if ((!isCancelled()) && changed && (owner.playlistView != null)) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Mirrors AudioService broadcasts in the control strip, and ignores every broadcast while the
     * service is not playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.STATE");
                intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                // Preparing shows the new title and the pause button and resets the time; Stopped
                // resets the strip and blanks any real title; Playing rebuilds the strip through
                // updatePlayerUi; Paused shows the play button and starts the blink.
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }

                }

                // Every state change redraws the rows so their play indicators follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates only when the seek bar has already been found, taking the position from
                // the SEEK_POSITION extra (0 when absent).
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else
            if ("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder; while the service is stopped and a
                // real title is showing, the title is blanked instead.
                String text = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if ((audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else
            if ("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else
            if ("com.dev.app.abdelbasset.hamouda.broadcast.ERROR".equals(action)) {
                // Error text replaces the title line; a broadcast without a message leaves the
                // title unchanged.
                String text = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list is taken from the shared
     * slot, given the stored modes, synchronised with the service and shown; a failed load falls
     * back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, against the old list: true when the
                // service has no list or holds the old one, in which case the new list is handed
                // to the service after syncing.
                boolean playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio492760_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is written back at once through savePlaylist.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updatePlayerUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else
            if ("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means the list is rebuilt by expansion, which reports back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else
            if ("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Audio492760_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Progress is hidden even when the shared slot is empty.
                hideRefreshProgress();
            }
            else
            if ("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.dev.app.abdelbasset.hamouda.Audio492760.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and valueOf throws for an unknown name;
                // only ERROR_EXPANDING needs action, to hide the refresh progress.
                String statusText = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }

                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }

                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE and DELETED broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state, so every cache change repaints them.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Null while unregistered; onStart registers a new receiver only when this is null, and onStop
     * sets it back to null.
     */
    private AudioCacheServiceReceiver cacheReceiver;

}
