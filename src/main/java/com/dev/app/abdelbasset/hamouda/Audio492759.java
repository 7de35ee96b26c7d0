/*
 * Shows one audio playlist in a RecyclerView under a bar of playback controls and drives playback
 * through a bound AudioService, while a bound AudioCacheService tracks downloads. The playlist is
 * built in onCreate from resource arrays or, when expandable, requested from
 * Audio492759_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist shared with the service. onStart binds both services and registers four receivers, and
 * onStop saves, unbinds and unregisters them, so service calls are guarded by null checks. Shuffle
 * and repeat modes persist in shared preferences. A long-press menu offers ringtone, notification
 * and alarm sounds behind a permission chain, sharing, track info and download actions.
 */
package com.dev.app.abdelbasset.hamouda;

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
 * Serves as the click listener for the control bar and as the row and context-menu listener that
 * PlaylistAdapter calls back, so taps on rows land in onItemClick and long-press menus are filled
 * by onCreateItemContextMenu and handled by onContextItemSelected.
 */
public class Audio492759 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached, passing the string material.
     */
    private static AndromoActivity.ParentChecker appHelper;
    /**
     * Filled from the binder in audioConnection.onServiceConnected and set to null in onDestroy.
     * Most methods test it for null before use, and much of the screen depends on whether its
     * playlist isSameAs this.playlist.
     */
    private AudioService audioService;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the toast
     * already showing instead of queueing a second toast.
     */
    private Toast toast;
    /**
     * Tints the play, pause, previous and next buttons, the title and time texts, and an active
     * shuffle or repeat indicator. applyThemeColors replaces the constructor's starting value with
     * a colour from the toolbar theme or the toolbar swatch.
     */
    private int primaryColor;
    /**
     * Tints the shuffle and repeat indicators when their mode is off. applyThemeColors derives it
     * from the toolbar theme and leaves it equal to primaryColor when the theme attribute is
     * missing.
     */
    private int secondaryColor;
    /**
     * Set when bindService has been called but onServiceConnected has not run yet. Together with
     * serviceBound it keeps onStart from binding twice, and onStop unbinds when either flag is
     * set, so a bind still in progress is also undone.
     */
    private boolean serviceBinding;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. playTrackAt reads it to
     * decide between binding again and refreshing the controls at once.
     */
    private boolean serviceBound;
    /**
     * Guards the cache binding the way serviceBound guards the audio one: onStart binds only while
     * it is false and onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * Cache service taken from the binder. Download, cancel and delete actions call it directly
     * when it is set and otherwise mostly send a start intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created in onCreate. Many handlers call recyclerView.getAdapter() without a null check on
     * the view, so they rely on onCreate having run, and the adapter itself exists only after
     * refreshAdapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver field is created and registered in onStart only while it is null and is
     * unregistered and set back to null in onStop, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records, started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * This screen's playlist. It is replaced by the service's own object when both are the same
     * playlist at connect time, and by the manager's current playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;
    /**
     * When true, track 0 is played once both the playlist and the service are available, in
     * onServiceConnected or refreshAdapter, whichever finds both first.
     */
    private boolean autoPlayPending;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none. It takes precedence over
     * autoPlayPending and is reset to -1 after use, with the extra removed from the intent.
     */
    private int autoPlayTrack;
    /**
     * The four show flags start true and decide which long-press entries onCreateItemContextMenu
     * adds; onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneAction;
    private boolean showNotificationAction;
    private boolean showAlarmAction;
    private boolean showShareAction;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept as an always-shown action or
     * removed.
     */
    private boolean showShareMenu;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; the playlist is
     * then loaded or expanded by the manager, saved on stop and checked again on restart. Saved in
     * the bundle as PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it follows playlistExpandable and is saved in
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are written by showTrackInfo, read by
     * onPrepareDialog, and saved and restored through the bundle so the dialog comes back with the
     * same content after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent. Several places
     * compare it with the no_track string to decide whether the title may be replaced, and it is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as the GettingTrackInfo
     * parcelable and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo.
     */
    InfoLoadTask metadataTask;
    /**
     * Uri whose station page fetch failed, checked by hasNewHtml. Being volatile, a write from any
     * thread is seen by the next read on the main thread. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Content of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    private IAudioCacheService serviceBinderHolder;
    private int toolbarColor;
    private boolean resumed;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation;
    /**
     * Set when the refresh spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu calls showRefreshProgress again when it sees it, and it is saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressing;
    private MenuItem refreshItem;
    /**
     * Phase of the blink cycle: the blink runnable shows the time text when this is true and hides
     * it otherwise, then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. showTrackInfo
     * posts its dialog work to it, and onPrepareDialog posts its fallback and error runnables to
     * it.
     */
    private final Handler mainHandler;
    private BlinkTimer blinkTimer;
    /**
     * Updates the seek bar and the current time once and posts itself again after 1000 ms while
     * the service plays.
     */
    private Runnable progressUpdater;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Resource id of the app name, resolved in onCreate while it is still -1; the share text falls
     * back to that name.
     */
    int appIndex;
    /**
     * Which sound type is being set while permissions are sought: 1 ringtone, 2 notification, 3
     * alarm, -1 none. It doubles as the permission request code, so onRequestPermissionsResult
     * switches on the same values.
     */
    private int pendingPermissionRequest;
    /**
     * Playlist index the pending sound request applies to, or -1. Both pending fields survive the
     * detour through the system settings screen and are cleared together whenever the chain ends.
     */
    private int pendingPermissionTrack;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackSource sourceType;
    
    static {
        Audio492759.enabled = true;
        Audio492759.appHelper = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Sets the field defaults, including the -1 markers for no pending permission, no auto-play
     * track and unknown rotation, and builds the service connections and runnables as anonymous
     * classes that reach back into this activity.
     */
    public Audio492759() {
        this.appIndex = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
        this.sourceType = PlaybackSource.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneAction = true;
        this.showNotificationAction = true;
        this.showAlarmAction = true;
        this.showShareAction = true;
        this.showShareMenu = true;
        this.blinkVisible = false;
        this.mainHandler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // On connect it takes the service from the binder, refreshes the controls, restarts the
        // pause blink, reconciles the two playlists and then performs any pending auto-play.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder is a ServiceBinder whose serviceRef field is read with get(), so
                // audioService can still be null here. Every use below checks it for null first.
                Audio492759.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio492759.this.serviceBound = true;
                Audio492759.this.refreshPlayerUi();
                if (Audio492759.this.audioService != null && Audio492759.this.isPlayingThisPlaylist() && Audio492759.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Audio492759.this.blinkTimer != null) {
                        Audio492759.this.blinkTimer.start();
                    }
                }
                // Playlists are reconciled three ways. A non-empty service playlist that isSameAs
                // this one replaces this.playlist, so both sides share one object with the
                // service's index and state. An empty or absent service playlist is replaced by
                // this one. A non-empty service playlist that is a different playlist is left
                // alone, and neither copy changes.
                if (Audio492759.this.playlist != null && Audio492759.this.audioService != null) {
                    final Playlist servicePlaylist = Audio492759.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio492759.this.playlist.isSameAs(servicePlaylist)) {
                            Audio492759.this.playlist = servicePlaylist;
                            Audio492759.this.audioService.playerType = 0;
                            Audio492759.this.audioService.setAutoResume(false);
                            // The adapter is pointed at the shared object so row highlighting
                            // follows the service's current index.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio492759.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio492759.this.audioService.setPlaylist(Audio492759.this.playlist);
                        Audio492759.this.audioService.playerType = 0;
                        Audio492759.this.audioService.setAutoResume(false);
                    }
                    // Auto-play runs here only when this.playlist is set, since the block sits
                    // inside that check; otherwise refreshAdapter handles it once the playlist
                    // arrives. Removing the extra keeps onCreate from reading the index again when
                    // the activity is recreated with the same intent.
                    if (Audio492759.this.autoPlayTrack >= 0) {
                        Audio492759.this.playTrackAt(Audio492759.this.autoPlayTrack);
                        Audio492759.this.autoPlayTrack = -1;
                        Audio492759.this.getIntent().removeExtra("AutoPlayTrack");
                        Audio492759.this.autoPlayPending = false;
                    }
                    else if (Audio492759.this.autoPlayPending) {
                        Audio492759.this.playTrackAt(0);
                        Audio492759.this.autoPlayPending = false;
                    }
                }
                // The indicators are redrawn now that getShuffleMode and getRepeatMode can fall
                // back to the service when no preferences are available.
                Audio492759.this.updateShuffleIndicator(Audio492759.this.getShuffleMode());
                Audio492759.this.updateRepeatIndicator(Audio492759.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio492759.this.serviceBound = false;
            }
        };
        // On connect it makes audio_cache.dat the active cache and only then merges in
        // Audio492759_cache.dat, so the merged entries land in the shared file; after that
        // CacheSyncTask reconciles the records with the files on disk.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {
                Audio492759.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio492759.this.cacheBound = true;
                Audio492759.this.audioCacheService.changeCache("audio_cache.dat");
                Audio492759.this.audioCacheService.mergeAndDelete("Audio492759_cache.dat");
                Audio492759.this.cacheTask = new CacheSyncTask();
                // activity must be set before execute because doInBackground reads every field
                // through it.
                Audio492759.this.cacheTask.activity = Audio492759.this;
                Audio492759.this.cacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio492759.this.cacheBound = false;
                Audio492759.this.serviceBinderHolder = null;
            }
        };
        // Blinks the current position text while playback is paused
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The view is found lazily by setCurrentTimeText, so there may be nothing to blink
                // yet. INVISIBLE (4) rather than GONE keeps the text's space, so the controls do
                // not shift on each tick.
                if (Audio492759.this.currentTimeView != null) {
                    final TextView timeView;
                    int visibility;
                    if (Audio492759.this.blinkVisible) {
                        timeView = Audio492759.this.currentTimeView;
                        visibility = 0;
                    }
                    else {
                        timeView = Audio492759.this.currentTimeView;
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Audio492759.this.blinkVisible = !Audio492759.this.blinkVisible;
                }
            }
        });
        // A position of -1 means the service has no position yet; setProgress clamps it to the
        // bar's range and the text shows 0:00. Each run reschedules itself only while the service
        // is playing, and onStop nulls seekBar, which also stops the chain.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio492759.this.audioService != null) {
                    if (Audio492759.this.seekBar != null) {
                        final int position = Audio492759.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio492759.this.seekBar.setProgress(position);
                            Audio492759.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio492759.this.seekBar.setProgress(position);
                            Audio492759.this.setCurrentTimeText("0:00");
                        }
                        if (Audio492759.this.audioService.isPlaying()) {
                            Audio492759.this.seekBar.postDelayed(Audio492759.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Builds the share and now-playing sentence for one item. With title Song, artist Band and
     * year 1999 it makes Song (Band, 1999); album alone makes Song (Album). A remote item also
     * gets its uri after a space. Without a title the uri alone is used, and a null item or one
     * with neither gives an empty string. The result is always passed through the listening_to
     * string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String string = audioItem.title;
            if (string != null && string.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists artist, album and year in that order,
                // comma-separated and skipping empty ones, and is added only when at least one of
                // them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String detailed = string + " (";
                    if (hasArtist) {
                        detailed += artist;
                        if (hasAlbum) {
                            detailed = detailed + ", " + album;
                        }
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        detailed = detailed + album;
                        if (hasYear) {
                            detailed = detailed + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        detailed = detailed + year;
                    }
                    string = detailed + ")";
                }
                if (audioItem.isRemote()) {
                    s = ((string.length() > 0) ? (string + " ") : string) + audioItem.uri;
                }
                else {
                    s = string;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                s = audioItem.uri;
            }
        }
        return this.getString(R.string.listening_to, s);
    }
    
    /**
     * Step that needs external-storage write access before setAsRingtone runs. If the permission
     * is already granted the sound is set at once and the pending fields cleared. Otherwise the
     * request is made, after an explanation dialog when the platform asks for a rationale, with
     * the sound type as request code, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int pendingPermissionRequest, final int pendingPermissionTrack) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrack = pendingPermissionTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            // Any other button drops the pending request, just as a cancel does.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The field was set from the parameter above, so the request code
                                // is the sound type 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio492759.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio492759.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Audio492759.this.pendingPermissionRequest = -1;
                                Audio492759.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio492759.this.pendingPermissionRequest = -1;
                        Audio492759.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
            return;
        }
        // Maps the stored kind to a RingtoneManager type; any other kind sets nothing.
        switch (pendingPermissionRequest) {
            case 1: {
                this.setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the second one makes PlaylistManagerReceiver expand the playlist from resources instead.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.action.LOAD", null, this, Audio492759_PlaylistManager.class);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492759_playlist.json");
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }
    
    /**
     * Final step of a track info fetch. The fetch fields are cleared at once, and the dialog work
     * is posted to mainHandler so it runs on the handler's thread whatever thread called this. The
     * pendingTrack parameter shadows the field, so the runnable still has the track after the
     * field is nulled.
     */
    void showTrackInfo(final AudioItem pendingTrack, final ShoutcastInfo metadata) {
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog 3 is removed, not just dismissed, so the next
                    // showDialog(3) builds it again through onCreateDialog and onPrepareDialog
                    // starts a new fetch.
                    Audio492759.this.removeDialog(3);
                    String shoutcastText;
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no metadata.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        String title;
                        // The song title is added under the title after a blank line, for example
                        // "Title\n\nSong" on a system whose line separator is "\n".
                        if (metadata.getSongTitle().length() > 0) {
                            title = pendingTrack.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        }
                        else {
                            title = pendingTrack.title;
                        }
                        Audio492759.this.trackInfoTitle = title;
                        // The server text lists online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each on its
                        // own line.
                        shoutcastText = Audio492759.this.getString((metadata.serverStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio492759.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + Audio492759.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + Audio492759.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + Audio492759.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio492759.this.trackInfoTitle = pendingTrack.title;
                        shoutcastText = "";
                    }
                    Audio492759.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so onPrepareDialog hides those three
                    // sections; this dialog shows only title, server text and description.
                    Audio492759.this.trackInfoArtist = "";
                    Audio492759.this.trackInfoAlbum = "";
                    Audio492759.this.trackInfoYear = "";
                    Audio492759.this.trackInfoDescription = pendingTrack.description;
                    // A fresh dialog starts scrolled to the top; onPrepareDialog applies this
                    // value.
                    Audio492759.this.trackInfoScrollY = 0;
                    Audio492759.this.showingTrackInfo = true;
                    Audio492759.this.showDialog(2);
                    Audio492759.this.hasNewHtml(pendingTrack.uri);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL shows the shuffle icon in secondaryColor, SHUFFLE keeps the current icon in
     * primaryColor, and any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to this playlist and to the service's playlist, redraws the indicator,
     * stores the enum name under PLAYLIST_MODE for getShuffleMode and shows the message, which the
     * options menu passes as null to stay silent. commit writes synchronously, so the stored mode
     * is in place before the method returns.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE calls a reordering method here; switching to SEQUENTIAL just sets the
            // mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds a playlist in the same order as this one, it is not
                // shuffled a second time. Otherwise the two copies would end up in different
                // orders.
                final boolean b = this.playlist == null || !playlist.hasSameOrder(this.playlist);
                if (b) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor
     * and ALL_TRACKS the repeat icon in primaryColor, so the icon tells one from all and the
     * colour tells on from off.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Tells the service, updates this playlist, redraws the indicator, stores the enum name under
     * REPEAT_MODE for getRepeatMode and shows the message if one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument;
     * dismissing with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only when playing is
     * true and the service's playlist is this one, so playback of a different playlist leaves play
     * visible here. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingThisPlaylist()) {
            showPause = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True for a non-null uri that differs from the last failed one; a null uri gives false, which
     * onPrepareDialog treats like a known failure.
     */
    private boolean hasNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }
    
    /**
     * First step of the sound chain on platforms where writing system settings needs a grant.
     * After confirmation it opens the system screen for this package with request code 50;
     * onActivityResult then checks the grant and continues with requestStoragePermission using the
     * same pending fields.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionTrack) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dev.app.abdelbasset.hamouda"));
                        Audio492759.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio492759.this.pendingPermissionRequest = -1;
                        Audio492759.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio492759.this.pendingPermissionRequest = -1;
                Audio492759.this.pendingPermissionTrack = -1;
            }
        });
    }
    
    /**
     * Empty and null messages show nothing.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }
    
    /**
     * A value of -1 means no colour was given: primaryColor then comes from the toolbar theme, and
     * stays as it was when the theme attribute resolves to 0. secondaryColor starts equal to
     * primaryColor and is replaced from the same theme when it exists. Both colours are then
     * pushed onto the controls of the bar. onCreate calls this with -1 and onToolbarSwatchReady
     * with the swatch colour.
     */
    private void applyThemeColors(final int primaryColor) {
        if (primaryColor == -1) {
            final int primaryFromTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (primaryFromTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, primaryFromTheme));
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        final int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRes), this.primaryColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream and, for a ringtone, that the device has
     * telephony; the first failure shows a long toast. Only then is SetRingtoneService started
     * with the item, the playlist folder and the type.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * The view is looked up once and cached; a missing view makes this a no-op.
     */
    private void setTotalTimeText(final String s) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(s);
        }
    }
    
    /**
     * Moves this playlist to index n and, when the adapter has an item there and a service
     * reference is held, hands the playlist to the service and starts its play action for that
     * index. Starting the service, not only binding it, keeps it running after this screen
     * unbinds.
     */
    private void playTrackAt(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem)playlistAdapter.getItem(n) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 0;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Clearing trackTitleView makes refreshPlayerUi treat the title as unset, so it writes
            // the service's now-playing text for the new track.
            this.trackTitleView = null;
            // If the binding was lost, binding again lets onServiceConnected refresh the controls;
            // otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, 1);
            }
            else {
                this.refreshPlayerUi();
            }
        }
    }
    
    private void setCurrentTimeText(final String s) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(s);
        }
    }
    
    /**
     * Always returns audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels for
     * toasts; any other value throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(final int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Publishes a playlist built without resource arrays, carrying this screen's key, modes and
     * id, as the manager's current playlist, then asks the manager to expand it from the four
     * resource arrays and save the result as JSON. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio492759_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio492759/playlist_927445_532887_492759";
        playlistBuilder.buildSource = Playlist.BuildSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.playlistId = this.getClass().getName();
        Audio492759_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492759_track_files);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492759_track_titles);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492759_track_descriptions);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492759_track_types);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492759_playlist.json");
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }
    
    /**
     * Creates the adapter on the first call and afterwards just points it at the current playlist,
     * then scrolls back to the row saved as listIndex by savePlaylistState.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio492759));
            }
            else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's private file, separate from the getPrefs file that
            // holds the modes.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // Auto-play fires here only if the service is stopped, or is paused on a
                // different playlist. A service already playing this playlist or another one is
                // never interrupted. The request is consumed either way.
                if (this.autoPlayTrack >= 0) {
                    final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                        this.playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.getIntent().removeExtra("AutoPlayTrack");
                }
                else {
                    if (!this.autoPlayPending) {
                        return;
                    }
                    final boolean sameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
                        this.playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }
    
    /**
     * Named preferences file for the shuffle and repeat modes, so any code that opens the same
     * name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is missing. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The playlist and service
     * fallbacks run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode valueOf = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            valueOf = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        Playlist.RepeatMode c;
        if ((c = valueOf) == null) {
            if (this.playlist != null) {
                c = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                c = this.audioService.getRepeatMode();
            }
            else {
                c = Playlist.RepeatMode.OFF;
            }
        }
        return c;
    }
    
    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode valueOf = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            valueOf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        Playlist.ShuffleMode sequential;
        if ((sequential = valueOf) == null) {
            if (this.playlist != null) {
                sequential = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                sequential = this.audioService.getShuffleMode();
            }
            else {
                sequential = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sequential;
    }
    
    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible and
     * findFirstCompletelyVisibleItemPosition returns -1, plus the playlist's player state name and
     * current index. Nothing is saved before onCreate has made the layout manager.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Despite the name it does not look at the player state: it is true whenever the service is
     * bound and holds a playlist that isSameAs this one, whether playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    /**
     * Below API 23 there is no runtime grant for system settings, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    private boolean hasTelephony() {
        // A missing TelephonyManager is treated as having telephony.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * With the menu item present the spinner shows now; without it the request is remembered in
     * refreshProgressing for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean refreshProgressing;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            refreshProgressing = false;
        }
        else {
            refreshProgressing = true;
        }
        this.refreshProgressing = refreshProgressing;
    }
    
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressing = false;
    }
    
    /**
     * Rebuilds the control bar from the service. When the service holds this playlist the bar is
     * enabled and, once playback has started, gets the duration as maximum, the position and both
     * times, and the one-second updater starts if playing. Otherwise everything resets to 0:00
     * with the no_track title, the blink stops and the list repaints. The seek bar is looked up
     * each time because onStop drops it.
     */
    private void refreshPlayerUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasStarted()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it still
                    // reads no_track, so text set by the broadcast receiver, such as an error
                    // message, is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String formatted_time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        formatted_time = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        formatted_time = "0:00";
                    }
                    this.setCurrentTimeText(formatted_time);
                    final int duration;
                    String formatted_total_time;
                    if ((duration = this.audioService.getDuration()) != -1) {
                        formatted_total_time = TimeFormatter.format(duration);
                    }
                    else {
                        formatted_total_time = "0:00";
                    }
                    this.setTotalTimeText(formatted_total_time);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // Only user drags seek; the flag is false for the setProgress calls of the
                        // updater and the receiver, which would otherwise seek the player every
                        // second. A drag while the service holds another playlist only moves the
                        // time text.
                        if (b && Audio492759.this.audioService != null) {
                            if (Audio492759.this.isPlayingThisPlaylist()) {
                                Audio492759.this.audioService.seekTo(n);
                            }
                            Audio492759.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Hands this.playlist to the manager through its static current playlist rather than the
     * intent, then asks for a save to the JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.action.SAVE", null, this, Audio492759_PlaylistManager.class);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492759_playlist.json");
        Audio492759_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * The timer can stop during the hidden phase, so the time text is made visible again
     * explicitly.
     */
    private void resetBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Carries the service's playback position and state over to a freshly loaded playlist
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Callers assign the new playlist to this.playlist first, so isEqualTo compares the
        // service's copy with the new playlist itself and, when they match, index recovery is
        // skipped. A service holding a different playlist is left untouched. Otherwise the new
        // playlist takes the service's state and is given to the service, also when the service
        // had no playlist at all.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShuffleState();
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is looked up in the new playlist, first as an item
                    // and then by uri: a reload that moved the playing track from row 4 to row 7
                    // ends with index 7. An index not valid in the new playlist leaves its index
                    // as built.
                    int currentIndex = servicePlaylist.currentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // playerType is set to 0 on every hand-over in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 0;
        }
    }
    
    /**
     * Tapping a row plays that track; a negative position, such as RecyclerView.NO_POSITION, is
     * ignored.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getAnalyticsEvent();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * The track index is passed as each entry's item id and the group id names the action. The
     * track info entry is added only when the item exists, and the ringtone entry also needs
     * telephony, matching the check in setAsRingtone.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int group) {
        if (this.playlist != null && this.playlist.isValidIndex(group)) {
            final AudioItem item = this.playlist.getItem(group);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, group, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneAction && this.hasTelephony()) {
                contextMenu.add(1, group, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationAction) {
                contextMenu.add(2, group, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmAction) {
                contextMenu.add(3, group, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareAction) {
                contextMenu.add(4, group, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio492759_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio492759.appHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present
     * and a request is pending, the chain continues to the storage permission; otherwise the
     * pending request is dropped. Every result also reaches the superclass.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending fields must still be set; a request cleared meanwhile, for example
                // by a dismissed dialog, is not resumed.
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrack != -1) {
                    this.requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the control bar. Previous and next go to the service only while it holds this
     * playlist; otherwise they move this playlist's cursor and repaint the list, so the
     * highlighted row changes without anything playing.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts it at the current index, or 0
            // when there is no playlist; it needs a service reference and does not bind one.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.currentIndex() : 0);
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEvent();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                switch (this.getRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Handles both the long-press entries and the row actions of PlaylistAdapter; the item id is
     * the track index in each case.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item with the id -1 is passed to the superclass untouched.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info shows progress dialog 3; onPrepareDialog then starts the fetch for
        // pendingTrack, and showTrackInfo later swaps the progress dialog for dialog 2.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrack = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // The group ids match those added in onCreateItemContextMenu: 1 ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info. The item id is the track index passed as the menu item id.
        switch (groupId) {
            // Each sound kind asks for the write-settings grant first when it is missing, and
            // otherwise goes straight to the storage permission step.
            case 1: {
                if (this.showRingtoneAction) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.showNotificationAction) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.showAlarmAction) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case 4: {
                // Sharing uses buildNowPlayingText for the long-pressed track and starts a
                // plain-text SEND intent; a missing playlist or item shows a toast and sends
                // nothing.
                if (this.showShareAction) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.buildNowPlayingText(item);
                            String shareText;
                            if (nowPlayingText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppStrings.getAppName(this, this.appIndex));
                            }
                            else {
                                shareText = nowPlayingText;
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-and-play needs a cacheable item that is not a live stream. The bound cache
            // service gets the PendingIntent directly; without it, a DOWNLOAD start intent carries
            // the uri and the PendingIntent with autoplay on.
            case PlaylistAdapter.DOWNLOAD_AND_PLAY: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Two separate ids from RequestCodes keep the play PendingIntent and
                        // the load PendingIntent from replacing each other. The play intent
                        // carries the playlist id and a load intent so the service can rebuild the
                        // playlist when the download finishes.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_MANAGER_PREFIX", Audio492759_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio492759_PlaylistManager.createLoadIntent(this, "Audio492759_playlist.json");
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent itemIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (itemIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true, itemIntent);
                            }
                            else {
                                final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
                                intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT", itemIntent);
                                this.startService(intent);
                            }
                            getAnalyticsEvent();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only queues the uri, through the bound service or a start intent with
            // autoplay off.
            case PlaylistAdapter.DOWNLOAD: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; no start intent is sent for it.
            case PlaylistAdapter.CANCEL_DOWNLOAD: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            case PlaylistAdapter.PLAY:
            case PlaylistAdapter.RESUME: {
                this.playTrackAt(itemId);
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the row that is the current track, and only when the
            // service's playlist is this one.
            case PlaylistAdapter.PAUSE: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean b = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (b) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            case PlaylistAdapter.STOP: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                }
                break;
            }
            // Restart rewinds the player when the row is the current track of this playlist, and
            // resets the cached progress to 0 whenever the cache service is bound. With the cache
            // service unbound and another row chosen, nothing happens and the list is not
            // repainted.
            case PlaylistAdapter.RESTART: {
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.updateProgress(this.playlist.getItemUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletion goes through the bound cache service or a DELETE start intent.
            case PlaylistAdapter.DELETE_DOWNLOAD: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(item.uri);
                        }
                        else {
                            final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Sets up the screen in order: control bar from its stub, click listeners, list, restored
     * dialog and menu state, auto-play request, then the playlist itself. The controls are looked
     * up only after the stub is inflated because they live in the inflated layout.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio492759_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appIndex == -1) {
            this.appIndex = AppStrings.getAppNameResId(this);
        }
        // The manager gets a maximum age of 86,400,000 ms, or 24 hours, unless this flag or the
        // field says track info was showing or being fetched when the state was saved, in which
        // case it gets 0.
        boolean showingTrackInfo;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressing = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no auto-play request; onServiceConnected or refreshAdapter consume a real
            // index.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made and the
        // playlist arrives through PlaylistManagerReceiver.
        if (!Audio492759_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492759_track_types, R.array.Audio492759_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.loadPlaylist(n);
            }
            else {
                // A non-expandable playlist is built right here from the four resource arrays with
                // the persisted modes and the class name as id, and the adapter is created at
                // once. The service is bound only later in onStart, so any auto-play waits for
                // onServiceConnected.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio492759/playlist_927445_532887_492759";
                final Playlist.PlaylistBuilder withResources = playlistBuilder.withResources(this, R.array.Audio492759_track_files, R.array.Audio492759_track_titles, R.array.Audio492759_track_descriptions, R.array.Audio492759_track_types);
                withResources.buildSource = Playlist.BuildSource.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.playlistId = this.getClass().getName();
                this.playlist = withResources.build();
                this.refreshAdapter();
            }
        }
        else {
            if (bundle == null) {
                // needRefreshAction follows playlistExpandable here; with a bundle both come from
                // the saved state instead, and a running expansion shows the spinner.
                this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492759_track_types, R.array.Audio492759_track_files));
            }
            if (Audio492759_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The current rotation is stored in lastRotation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        this.applyThemeColors(-1);
    }
    
    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * loads. Content is filled in onPrepareDialog, not here, because a managed dialog is created
     * once and reused.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // Closing either way clears showingTrackInfo, so the dialog is not
                        // reopened after recreation.
                        Audio492759.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio492759.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next request creates a fresh one.
                        if (Audio492759.this.metadataTask != null) {
                            Audio492759.this.metadataTask.cancel(true);
                            Audio492759.this.metadataTask = null;
                            Audio492759.this.pendingTrack = null;
                            Audio492759.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Share becomes an always-shown action (value 2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or is
     * removed, and the refresh item is kept only when needRefreshAction is set; a spinner
     * requested earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressing) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any info fetch and stops the blink timer; the service bindings and receivers are
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.blinkTimer.stop();
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Repeat items act only when a playlist exists. The shuffle items apply the mode but leave the
     * handled flag false, so the superclass also receives them. Refresh saves the scroll state
     * before expanding the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEvent();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.share: {
                // The share text comes from the service's now-playing text when playback has
                // started, with the uri appended after a space for a remote item; otherwise from
                // the playlist's current item; and when both give nothing, from the app name.
                String string = "";
                if (this.audioService != null && this.audioService.hasStarted()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String s;
                        if ((s = string).length() > 0) {
                            s = string + " ";
                        }
                        string = s + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.currentIndex() != -1) {
                    string = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String nowPlayingText;
                if (string.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppStrings.getAppName(this, this.appIndex));
                }
                else {
                    nowPlayingText = string;
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        boolean handled;
        if (b) {
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }
    
    /**
     * Saves scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.resumed = false;
    }
    
    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the view from the trackInfo
     * fields; each of artist, album, year, server info and description hides its heading, divider
     * and text together when empty.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // An empty or missing title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the description has been laid out
                        // and its height is known.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio492759.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (n == 3) {
            // For dialog 3 it starts the fetch for pendingTrack, which may have been restored from
            // the bundle: live streams fetch the station page unless that uri failed before,
            // assets are read from the app's assets under the playlist folder, and anything else
            // is read as a stream. Without a pending track the progress dialog is removed.
            final AudioItem pendingTrack = this.pendingTrack;
            if (pendingTrack != null) {
                if (pendingTrack.type.isLiveStream()) {
                    if (this.hasNewHtml(pendingTrack.uri)) {
                        this.pendingTrack = pendingTrack;
                        // For live streams the station page is fetched once per uri. A failed
                        // fetch records the uri in lastBadHtml, and later requests for that same
                        // uri skip the fetch and show empty metadata.
                        final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(new TrackInfoResultListener(this, pendingTrack));
                        this.metadataTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { pendingTrack.uri });
                        return;
                    }
                    this.mainHandler.post(new TrackInfoFallbackTask(this, pendingTrack));
                    return;
                }
                this.pendingTrack = pendingTrack;
                final TrackInfoListener infoLoadListener = new TrackInfoLoadedListener(this, pendingTrack);
                if (pendingTrack.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(infoLoadListener);
                    this.metadataTask = assetInfoTask;
                    try {
                        final String uri = pendingTrack.uri;
                        final String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        // An asset path gets the folder prefix when one is set: folder music and
                        // uri a.mp3 give music/a.mp3, while a null or empty folder leaves the uri
                        // as is.
                        final String s = (audioFolder != null && !"".equals(audioFolder)) ? (audioFolder + "/" + uri) : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        return;
                    }
                    catch (IOException ex) {
                        // An asset that cannot be opened ends the fetch at once and posts the
                        // error runnable instead of leaving the progress dialog up.
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrack = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new TrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }
                final StreamInfoTask streamInfoTask = new StreamInfoTask(infoLoadListener);
                this.metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[] { pendingTrack.uri });
                return;
            }
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio492759.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Codes 1 to 3 come from requestStoragePermission and name the sound type. Only the first
     * result is checked because one permission was asked for; an empty array counts as denied.
     * Other codes go to the superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * Only for an expandable playlist: resumes ads and, by the manager's stored status, expands
     * again after EXPANDED or reloads the saved JSON with a 24-hour maximum age after SAVED; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Audio492759_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves what onCreate restores: the pending fetch track, the failed uri, dialog 2's content,
     * the refresh and expandable flags and the title text. The scroll offset is read from the live
     * view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressing);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the audio service with its START action unless a binding exists or is in progress,
     * binds the cache service, and registers the receivers with LocalBroadcastManager, which
     * delivers only broadcasts sent inside this process. bindService flag 1 is
     * Context.BIND_AUTO_CREATE. The final refreshPlayerUi draws from whatever service reference is
     * held now, and onServiceConnected redraws once the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlaybackSource(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlayerUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, releases whichever bindings are held and all registered receivers, and drops
     * cached views. Nulling seekBar also ends the one-second updater, which does nothing without
     * it.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio492759_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }
    
    /**
     * A toolbar colour of -1 leaves the control bar background alone; the second value goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    /**
     * Runs on a background thread and brings the cache records of this playlist's tracks in line
     * with the files on disk and, when the audio service is bound, with what it is playing. It
     * returns whether any record changed, and onPostExecute repaints the list only then. The loops
     * stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio492759 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // With keepCached false every cached file counts as absent, so flags are cleared
                // and DOWNLOADED records fall back to NONE.
                final boolean cachingAllowed = CacheSettings.keepCached();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // With another playlist in the service, samePlaylist is false, so the
                        // status updates at the end of the loop are skipped because they also
                        // require it.
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // A record flagged cached loses the flag when its file is gone or
                                // caching is off. A DOWNLOADED record that is not flagged gains
                                // the flag when its file exists and is reset to NONE when it does
                                // not.
                                if (cacheItem.cached) {
                                    final boolean cached = cachingAllowed && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!cached) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean cached = cachingAllowed && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued records are handed to the download queue when auto
                                // download is on; a PLAYING or STREAMING mark left on a track that
                                // is not the service's current one becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; in other states its record is left as
                            // it is.
                            if (samePlaylist && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    final AudioCacheService cacheService = this.activity.audioCacheService;
                                    CacheItem.CacheState cacheState;
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(uri, cacheState);
                                    changed = true;
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run, and playback statuses
                    // are left as they are.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    final boolean cached = cachingAllowed && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    final boolean cached = cachingAllowed && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (cached) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * Runs on the main thread; a cancelled task or an unchanged cache repaints nothing.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            if (!this.isCancelled() && (Boolean)o && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The rows show each track's cache state, so every cache change repaints them.
            final RecyclerView.Adapter adapter = Audio492759.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Registered in onStart for the cache STATUS_CHANGE and DELETED broadcasts.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Broadcasts are ignored unless the service holds this playlist, so playback of a different
     * playlist does not change these controls. STATE_CHANGED updates the bar for the new state and
     * repaints the list, POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title
     * and ERROR shows its message as the title; TRACK_CHANGED needs nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio492759.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.STATE");
                intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows pause right away and rewinds the bar before a position
                    // exists.
                    case Preparing: {
                        if (Audio492759.this.audioService != null) {
                            Audio492759.this.setTrackTitle(Audio492759.this.audioService.getNowPlayingText());
                        }
                        Audio492759.this.updatePlayPauseButtons(true);
                        Audio492759.this.resetBlink();
                        if (Audio492759.this.seekBar != null) {
                            Audio492759.this.seekBar.setProgress(0);
                        }
                        Audio492759.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped rewinds the bar, shows play, stops the blink and clears the title
                    // unless it already reads no_track.
                    case Stopped: {
                        if (Audio492759.this.seekBar == null) {
                            Audio492759.this.seekBar = (SeekBar) Audio492759.this.findViewById(R.id.seekbar);
                        }
                        if (Audio492759.this.seekBar != null) {
                            Audio492759.this.seekBar.setProgress(0);
                        }
                        Audio492759.this.setCurrentTimeText("0:00");
                        Audio492759.this.updatePlayPauseButtons(false);
                        Audio492759.this.resetBlink();
                        if (Audio492759.this.statusText != null && !Audio492759.this.statusText.equals(Audio492759.this.getString(R.string.no_track))) {
                            Audio492759.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the one-second updater, and
                    // stops any blink.
                    case Playing: {
                        Audio492759.this.refreshPlayerUi();
                        Audio492759.this.updatePlayPauseButtons(true);
                        Audio492759.this.resetBlink();
                        break;
                    }
                    // Paused starts the blink of the time text.
                    case Paused: {
                        Audio492759.this.updatePlayPauseButtons(false);
                        if (Audio492759.this.blinkTimer != null) {
                            Audio492759.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = Audio492759.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio492759.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.SEEK_POSITION", 0);
                    Audio492759.this.seekBar.setProgress(intExtra);
                    Audio492759.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text falls back to no_track. A text arriving while the service is
                // stopped and a real title is shown blanks the title instead, matching the Stopped
                // state handling.
                String s = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.NOW_PLAYING_TEXT");
                if (s != null && s.length() != 0) {
                    if (Audio492759.this.audioService != null && Audio492759.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio492759.this.statusText != null && !Audio492759.this.statusText.equals(Audio492759.this.getString(R.string.no_track))) {
                        s = "";
                    }
                }
                else {
                    s = Audio492759.this.getString(R.string.no_track);
                }
                Audio492759.this.setTrackTitle(s);
            }
            else if (!"com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED".equals(action) && "com.dev.app.abdelbasset.hamouda.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio492759.this.setTrackTitle(stringExtra);
                }
            }
        }
    }
    
    /**
     * Handles the manager's replies. LOADED and EXPANDED adopt the manager's current playlist with
     * the persisted modes, reconcile it with the service and redraw; LOADED also saves it and
     * refreshes the bar. NOT_LOADED falls back to expanding from resources. SAVED needs nothing,
     * and ERROR stops the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service is bound and either has no
                // playlist or holds the one this screen showed, so the service is given the new
                // playlist again afterwards.
                boolean b = true;
                if (Audio492759.this.audioService == null || (Audio492759.this.audioService.getPlaylist() != null && !Audio492759.this.audioService.getPlaylist().isSameAs(Audio492759.this.playlist))) {
                    b = false;
                }
                // Modes are taken from preferences and written onto the new playlist, so the
                // loaded playlist's own modes do not replace the user's choice.
                final Playlist.RepeatMode repeatMode = Audio492759.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio492759.this.getShuffleMode();
                final Playlist currentPlaylist = Audio492759_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio492759.this.playlist = currentPlaylist;
                    Audio492759.this.playlist.repeatMode = repeatMode;
                    Audio492759.this.playlist.shuffleMode = shuffleMode;
                    Audio492759.this.syncWithServicePlaylist(Audio492759.this.playlist);
                    Audio492759.this.refreshAdapter();
                    Audio492759.this.updateShuffleIndicator(Audio492759.this.getShuffleMode());
                    Audio492759.this.updateRepeatIndicator(Audio492759.this.getRepeatMode());
                    Audio492759.this.savePlaylist();
                    // After syncWithServicePlaylist has already set the playlist, this repeats
                    // setPlaylist and resets playerType. It happens only when the service had been
                    // on this activity's playlist or on none.
                    if (b) {
                        Audio492759.this.audioService.setPlaylist(Audio492759.this.playlist);
                        Audio492759.this.audioService.playerType = 0;
                    }
                    Audio492759.this.refreshPlayerUi();
                    if (Audio492759.this.audioService != null && Audio492759.this.isPlayingThisPlaylist() && Audio492759.this.audioService.getState() == AudioService.PlayerState.Paused && Audio492759.this.blinkTimer != null) {
                        Audio492759.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio492759.this.expandPlaylist();
            }
            else if ("com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean b2 = true;
                if (Audio492759.this.audioService == null || (Audio492759.this.audioService.getPlaylist() != null && !Audio492759.this.audioService.getPlaylist().isSameAs(Audio492759.this.playlist))) {
                    b2 = false;
                }
                final Playlist.RepeatMode repeatMode = Audio492759.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio492759.this.getShuffleMode();
                final Playlist currentPlaylist = Audio492759_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio492759.this.playlist = currentPlaylist;
                    Audio492759.this.playlist.repeatMode = repeatMode;
                    Audio492759.this.playlist.shuffleMode = shuffleMode;
                    Audio492759.this.syncWithServicePlaylist(Audio492759.this.playlist);
                    Audio492759.this.refreshAdapter();
                    Audio492759.this.updateShuffleIndicator(Audio492759.this.getShuffleMode());
                    Audio492759.this.updateRepeatIndicator(Audio492759.this.getRepeatMode());
                    if (b2) {
                        Audio492759.this.audioService.setPlaylist(Audio492759.this.playlist);
                        Audio492759.this.audioService.playerType = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to give.
                Audio492759.this.hideRefreshProgress();
            }
            else if (!"com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.dev.app.abdelbasset.hamouda.Audio492759.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio492759.this.hideRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
