/*
 * Shows a list of tracks and drives playback through a bound AudioService, and reflects the
 * service's state from the local broadcasts it sends. The activity sends play, pause, stop, next
 * and previous to the service as started-service intents, and AudioServiceReceiver updates the
 * controls when the service reports back. The playlist is either built at once from resource
 * arrays or, when it is expandable, loaded and expanded by Audio492755_PlaylistManager, whose
 * results come back as broadcasts and through that manager's static loaded-playlist slot. Once the
 * cache service binds, PlaylistSyncTask matches each track's cache entry against playback and the
 * files on disk. Shuffle and repeat modes are stored in shared preferences and copied onto both
 * the activity's playlist and the service's queue.
 */
package com.dev.app.abdelbasset.hamouda;

import android.Manifest;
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
 * Acts as the click listener for the player buttons and as both PlaylistAdapter listener
 * interfaces. Row taps land in onItemClick, and long-press menus are built by
 * onCreateItemContextMenu and handled in onContextItemSelected. Each of the four broadcast
 * receivers is an inner class so it can reach the activity's fields directly; all four are
 * registered in onStart and removed again in onStop.
 */
public class Audio492755 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the fixed string "material".
     */
    private static AndromoActivity.ParentChecker sharedState = new AndromoActivity.ParentChecker();

    /**
     * Holds the text last passed to setTrackTitle, even when the title view could not be found.
     * Other code compares it with the no_track string to decide whether a new now-playing text may
     * replace it or a stop should blank it. It is saved and restored across recreation.
     */
    private String statusText;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager service
     * must build. It selects the asynchronous load path in onCreate and gates the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Asks for track 0 to be played once both a playlist and the audio service are present, when
     * no AutoPlayTrack index was given. refreshAdapter and onServiceConnected test it and clear it
     * after acting. onCreate starts it at false.
     */
    private boolean autoPlayPending;

    /**
     * Set just before the framework retains a non-configuration instance, and cleared again in the
     * next onPause.
     */
    private boolean retainingInstance;

    // UI elements
    protected RecyclerView recyclerView;
    /**
     * savePlaybackState stores its first completely visible row as listIndex, and refreshAdapter
     * scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action in the options menu, or null before the menu exists or when refreshNeeded
     * is false. Its expanded action view serves as the busy indicator while the playlist manager
     * expands the list.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the busy indicator that arrived before refreshItem existed;
     * onCreateOptionsMenu replays it. It is saved in instance state, so a rotation during
     * expansion keeps the indicator.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. onCreate sets it from
     * the playlist's expandability.
     */
    private boolean refreshNeeded;

    // Track info
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Content of the track-info dialog, written by showTrackInfo and read by onPrepareDialog. A
     * null or empty value hides that section's heading, divider and text, and an empty title is
     * shown as track_has_no_title.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose details are being fetched while the progress dialog is up. onPrepareDialog
     * starts the fetch from it, and onSaveInstanceState stores it so a recreated activity starts
     * the fetch again. showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch, kept so that the progress dialog's cancel and onDestroy can call
     * cancel(true) on it. It is null when no fetch runs.
     */
    InfoLoadTask infoTask;
    /**
     * isNewTrack compares a stream uri against this value; an equal uri skips a new HTML fetch and
     * posts Audio492755ShowInfoRunnable instead. It is saved under the key LastBad7Html, and
     * onCreate reads it back under the same spelling.
     */
    volatile String lastBadHtml;
    private View trackInfoView;

    // Playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // Ringtone setter
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Read back by onActivityResult when the write-settings screen returns, so the flow can go on
     * to the storage-permission step with the same menu group.
     */
    private int permissionRequestCode = -1;
    /**
     * Read by onRequestPermissionsResult, which receives only the request code, to learn which row
     * to use once storage permission is granted.
     */
    private int pendingTrackIndex = -1;

    // Background color for media player controls
    private int toolbarColor;

    // Audio service
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackSource streamType = PlaybackSource.STREAM;
    /**
     * bindRequested is set before bindService, so onStart or playTrackAt does not bind a second
     * time while the connection callback is still pending. serviceBound becomes true in
     * onServiceConnected. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false, bindRequested = false;
    /**
     * Feature switches. The first four decide which context-menu entries exist and whether their
     * handlers act; shareMenuEnabled keeps or removes the share action in the options menu.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;

    // Broadcast manager for audio service state changes
    private LocalBroadcastManager localBroadcastManager;

    // Music controls
    private ImageButton playButton, pauseButton;

    // Blinks the current time while paused
    private boolean blinkVisible = false;

    // Progress bar
    private final Handler handler = new Handler();
    /**
     * Looked up again on every updatePlayerControls call and set to null in onStop; resetSeekBar
     * also looks it up again when it is missing.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by the set* helpers. trackTitleView is reset to null in playTrackAt and
     * onStop, which forces a fresh lookup and also lets updatePlayerControls treat a null view as
     * a title that is not yet filled.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    /**
     * The list shown in the rows. onServiceConnected may replace it with the service's own
     * instance, and PlaylistManagerReceiver with the manager's result, so a reference kept
     * elsewhere can go stale.
     */
    private Playlist playlist;

    // Cache service
    private boolean cacheBound;
    /**
     * Set to null when the cache service disconnects.
     */
    private IAudioCacheService cacheTask;
    /**
     * The bound cache service, set in cacheConnection. The download actions call it directly when
     * it is present, and otherwise send an equivalent intent to AudioCacheService.
     */
    private AudioCacheService cacheService;

    // Formatting and color
    int appNameRes = -1;
    /**
     * A single Toast reused by showToast, so several messages in quick succession replace the
     * visible text rather than queue up as separate toasts.
     */
    private Toast toast = null;
    /**
     * Starting colours for the controls and indicators. applyToolbarColors overwrites both, either
     * from the theme or from the toolbar swatch.
     */
    private int accentColor = 0xDFFFFFFF, iconColor = 0xDFFFFFFF;

    /**
     * Row index requested by the launching intent's AutoPlayTrack extra, or -1. It is used once:
     * refreshAdapter or onServiceConnected acts on it, then resets it to -1 and removes the extra,
     * so a recreated activity does not start it again.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    /**
     * Current cache-matching task. It is started after the cache service connects and cancelled in
     * onStop.
     */
    private PlaylistSyncTask syncTask;

    /**
     * Ids of the managed dialogs shown through showDialog. onCreateDialog builds them, and
     * onPrepareDialog fills them or starts the work they wait on.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Builds a share line from a track's metadata: the title, then artist, album and year in
     * parentheses, joined by commas and skipping empty parts. For example, title Song, artist A,
     * no album and year 1999 give Song (A, 1999); an album alone gives Song (Alb). Remote tracks
     * get a space and their uri appended. Without a title the uri alone is used. The result always
     * goes through the listening_to string, even when nothing was found.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title, artist, album, year;
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // For remote tracks the uri follows the text, separated by a space.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // Untitled track: fall back to the raw uri. With no uri either, nowPlaying stays
                // empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second step of the ringtone flow, reached once write-settings access is held. It stores the
     * menu group (1 ringtone, 2 notification, 3 alarm) and the row before any asynchronous step.
     * If storage permission is already granted, the sound is set at once. Otherwise the permission
     * is requested, either directly or after a rationale dialog, and onRequestPermissionsResult
     * finishes the job using the stored row.
     */
    private void handleStoragePermission(int ringtoneType, int trackPosition) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackPosition;
        // Check storage permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system suggests explaining the request first. Only the OK button goes on to ask;
            // cancel, back or any other button abandons the flow by resetting both stored values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still holds ringtoneType here, so the
                                    // answer reaches onRequestPermissionsResult with request code
                                    // 1, 2 or 3.
                                    ActivityCompat.requestPermissions(
                                        Audio492755.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the permission is requested at once. The stored
                // values stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(
                        Audio492755.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission is already present, so the menu group is translated into the
            // RingtoneManager type. A group outside 1 to 3 does nothing but still ends the flow.
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio492755_PlaylistManager to load the saved JSON playlist. maxAge travels as the
     * MAX_AGE_MILLISECS extra: onCreate passes 86400000 normally and 0 when a track-info dialog
     * was involved. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver; the second leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent;
        // Load playlist
        intent = new Intent(
                "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.action.LOAD",
                null, this, Audio492755_PlaylistManager.class);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492755_playlist.json");
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Completion path for a stream's details fetch. It clears the fetch state at once, then posts
     * the dialog work to the handler. With metadata other than the empty sentinel, the title gets
     * the stream's current song after a blank line, and the status block lists online state,
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are blanked
     * and the scroll is reset to the top. showingTrackInfo is set before showDialog so that
     * onPrepareDialog fills the view.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss getting track info dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // empty() is compared by reference, so only that exact sentinel instance
                    // counts as having no metadata.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        String trackInfoTitle;
                        String newLine = System.getProperty("line.separator");
                        // Format track info about shoutcast stream
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        String shoutcastInfo;
                        // Any non-zero serverStatus is reported as online.
                        shoutcastInfo = getString(metadata.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                        Audio492755.this.trackInfoTitle = trackInfoTitle;
                        Audio492755.this.trackInfoShoutcast = shoutcastInfo;
                    } else {
                        Audio492755.this.trackInfoTitle = track.title;
                        Audio492755.this.trackInfoShoutcast = "";
                    }
                    Audio492755.this.trackInfoArtist = "";
                    Audio492755.this.trackInfoAlbum = "";
                    Audio492755.this.trackInfoYear = "";
                    Audio492755.this.trackInfoDescription = track.description;
                    Audio492755.this.trackInfoScrollY = 0;
                    Audio492755.this.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrack(track.uri);
                }
            });
        }
    }

    /**
     * The activity's playlist and the service's queue are updated separately. The queue is
     * reshuffled only when its order differs from the activity's playlist (hasSameOrder), so the
     * same list is never shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        boolean reshuffle;
        Playlist queuePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The activity's list is reshuffled on every call with SHUFFLE; choosing SEQUENTIAL
            // only changes the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        queuePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (queuePlaylist != null) {
            queuePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist there is nothing to compare against, so the queue is
                // reshuffled.
                reshuffle = playlist != null ? !queuePlaylist.hasSameOrder(playlist) : true;
                if (reshuffle) {
                    queuePlaylist.shuffle();
                }
            }
        }
        // The chosen mode is stored under PLAYLIST_MODE. getShuffleMode reads that preference
        // first, so it takes precedence over both playlists' fields.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any other mode except SHUFFLE, restores the plain shuffle icon tinted with
     * iconColor. SHUFFLE keeps the current drawable and tints it with accentColor, so the active
     * mode stands out from the other indicators.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the icon and tint per mode: the repeat icon for OFF and ALL_TRACKS, the repeat-one
     * icon for ONE_TRACK. OFF uses iconColor and the two active modes use accentColor. The final
     * setColorFilter call runs in every case, so for ALL_TRACKS it replaces the primary-colour
     * filter set in that branch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist, the indicator and the
     * REPEAT_MODE preference that getRepeatMode reads first. The service or the playlist may be
     * null; the preference and the indicator change anyway. A toast appears only for a non-empty
     * message, so the options menu passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener handles both buttons, and callers tell them apart by the id argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing with back calls cancelListener instead, so
     * callers reset their state in both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    // Update play/pause button visibility based on service state
    private void updatePlayPauseButtons(boolean running) {
        // running alone is not enough: the pause button shows only when the service's queue is
        // this activity's playlist. For example, when the service is playing another screen's
        // list, running is true but playing is false, so the play button stays visible here.
        boolean playing = running && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!playing) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. When lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewTrack(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the ringtone flow when write-settings access is missing. It stores the group
     * and row, asks for confirmation, and on OK opens this package's write-settings screen with
     * request code 50. On return, onActivityResult checks the grant and, if it is held, goes on to
     * handleStoragePermission with the stored values. Cancel, back or a denied grant resets both
     * values to -1.
     */
    private void handleWriteSettingsPermission(int ringtoneType, int trackPosition) {
        permissionRequestCode = ringtoneType;
        pendingTrackIndex = trackPosition;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent;
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open system settings to grant write permission
                            intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dev.app.abdelbasset.hamouda"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Ignores null or empty messages. The toast is created once with empty text, and each later
     * call sets its text and shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the player controls. A colour of -1 means derive it from the theme: accentColor
     * becomes the toolbar theme's primary colour, or keeps its previous value when the theme
     * attribute is missing. iconColor is then the theme's secondary colour for that accent, or the
     * accent itself. The accent goes on play, pause, previous, next, the title and both times, and
     * iconColor on the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // Use accent color for text and icons
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconColor = accentColor;
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        // Colorize previous and next buttons
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators use the icon color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks the request before handing it to SetRingtoneService. External storage must be
     * mounted, a playlist must exist, the index must be valid and the track must not be a live
     * stream. Each failed check shows its own long toast and sends nothing. Only the ringtone type
     * also needs telephony, so notification and alarm sounds can be set when the phone type is
     * NONE. The service receives the item, the playlist folder and the RingtoneManager type;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtoneFromItem(int listIndex, int ringtoneType) {
        // Check for external storage
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Check for playlist
            if (playlist != null) {
                // Check for selected track
                AudioItem audioItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) :
                        null;
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set ringtone, notification, or alarm from this track
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts playback of a row. The index is stored on the playlist first, so the selection moves
     * even when nothing can be played. Playback needs both a row item from the adapter and a
     * service reference. The service receives this playlist, then a play intent carrying the
     * index. If the service is not yet bound, the same intent is used to bind, and
     * onServiceConnected refreshes the controls; otherwise they are refreshed here.
     */
    private void playTrackAt(int trackIndex) {
        AudioItem audioItem;
        PlaylistAdapter adapter;
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        audioItem = null;
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // playerType is reset to 0 and auto-resume is disabled because the track index travels
            // in the intent extra.
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPlayAction(),
                            null, Audio492755.this, audioService.getClass());
            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlayerControls treat the title as unset
            // and fill it from the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update player controls
                updatePlayerControls();
            }
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns audio_event: the lower-cased literal plus a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        String eventName = "";

        eventName += "Audio".toLowerCase() + "_event";
        return eventName;
    }

    // Get ringtone type string
    private String getRingtoneTypeName(int ringtoneType) {
        // Maps a RingtoneManager type to its display name for toasts; any other value throws
        // IllegalArgumentException. Its only caller, setRingtoneFromItem, receives just the three
        // handled types.
        int res = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons with no_track
     * reflect the title that was asked for.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Expand playlist in background service
    private void expandPlaylist() {
        // Has the playlist manager service rebuild the playlist from the resource arrays. A
        // playlist with the same key, modes and id but no tracks goes into the manager's static
        // slot first. The resource ids, the JSON file name and SAVE_AFTER_EXPANDING then travel in
        // the intent. The busy indicator shown here is hidden on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        Intent intent = new Intent(
                "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio492755_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio492755/playlist_927445_532887_492755";
        builder.buildSource = Playlist.BuildSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Playlist initialPlaylist = builder.build();
        Audio492755_PlaylistManager.setLoadedPlaylist(initialPlaylist);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492755_track_files);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492755_track_titles);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492755_track_descriptions);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492755_track_types);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492755_playlist.json");
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // Refresh playlist adapter
    private void refreshAdapter() {
        // Attaches or updates the adapter, restores the saved scroll row, then decides on
        // auto-play. An explicit AutoPlayTrack index plays only when the service is stopped, or
        // paused on a different playlist; for example, index 3 with the service playing this list
        // does nothing. The index and the intent extra are discarded either way, so the request
        // runs once. Without an index, track 0 plays under the same rule when autoPlayPending is
        // set.
        SharedPreferences preferences;
        int index;
        PlaylistAdapter adapter;

        if (recyclerView == null) {
            return;
        }
        // The adapter is created once. Later calls only swap the playlist it reads, which covers a
        // playlist replaced after loading.
        if (recyclerView.getAdapter() == null) {
            // Create and attach adapter
            adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio492755);
            recyclerView.setAdapter(adapter);
        } else {
            // Update adapter
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is written by savePlaybackState, in onPause and before a refresh. It is 0
            // when nothing was saved.
            index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without a playlist or a service nothing is decided, and a pending request stays until
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean playAutomatically = false;
            boolean sameAsService = false;

            if (autoPlayTrack >= 0) {
                sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay happens only if the service is stopped, or is paused on a different
                // playlist. Active playback of the same playlist is never interrupted.
                playAutomatically = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
                if (playAutomatically) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                getIntent().removeExtra("AutoPlayTrack");
            } else {
                if (!autoPlayPending) {
                    // Nothing was requested, so the method leaves without touching
                    // autoPlayPending.
                    return;
                }
                sameAsService = playlist.isSameAs(audioService.getPlaylist());
                playAutomatically = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
                if (playAutomatically) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, which stores the scroll row and player state for this activity only.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the preference first, defaulting to the OFF name. valueOf either returns a constant or
     * throws for an unknown stored name. The fallback chain (playlist, then service, then OFF)
     * therefore runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences;
        String modeName;
        Playlist.RepeatMode repeatMode;

        preferences = getAudioPreferences();
        // Find repeat mode in preferences
        repeatMode = null;
        if (preferences != null) {
            modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // If repeat mode is not found in preferences, get mode from loaded playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: the PLAYLIST_MODE preference with a SEQUENTIAL default.
     * The chain of playlist, service and SEQUENTIAL runs only when preferences are unavailable,
     * and an unrecognised stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Find shuffle mode in preferences
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String shuffleModeName = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            // Get shuffle mode from playlist or audio service
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first completely visible row (0 when no row is fully visible), plus the
     * playlist's player state and current index. Nothing is written when the layout manager does
     * not exist yet.
     */
    private void savePlaybackState() {
        int listIndex;

        listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's queue is this activity's playlist by isSameAs, whatever the play
     * state. AudioServiceReceiver and the controls use it to ignore a service that is busy with
     * another list.
     */
    private boolean isPlayingCurrentPlaylist() {

        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    // Check whether app can write system settings
    private boolean canWriteSettings() {
        // The write-settings grant only exists from API 23, so older systems are treated as
        // holding it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    /**
     * Treats the device as a phone unless its phone type is NONE, and assumes telephony when no
     * TelephonyManager is returned.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            telephony = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    /**
     * Expands the refresh item's action view as the busy indicator. Before the menu exists, the
     * request is kept in progressRunning, which onCreateOptionsMenu checks after inflating.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the busy indicator and drops any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Runs once the audio service binds. It reads the service from the binder's reference,
     * refreshes the controls, and restarts the blink if this playlist is paused. An empty queue
     * receives this playlist. If the queue already holds the same playlist, the activity adopts
     * the service's instance so the rows show its index and state. A pending auto-play then
     * starts, and the indicators are recomputed because the mode lookups may consult the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Each later step in this method checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Update player controls
            updatePlayerControls();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist queuePlaylist;
                queuePlaylist = audioService.getPlaylist();
                if (queuePlaylist == null || queuePlaylist.size() == 0) {
                    // Set audio service to use current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else {
                    // A queue holding a different playlist is not replaced here; only an auto-play
                    // below hands this list to the service.
                    if (playlist.isSameAs(queuePlaylist)) {
                        // Use audio service's playlist
                        playlist = queuePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queuePlaylist);
                        }
                    }
                }
                // Whichever of this callback and refreshAdapter first sees both a playlist and the
                // service performs the auto-play. Here it plays without refreshAdapter's
                // stopped-or-paused check. Clearing the index, the extra and autoPlayPending
                // prevents a second start on the next bind.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    getIntent().removeExtra("AutoPlayTrack");
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * The cache service is pointed at audio_cache.dat and given Audio492755_cache.dat through
     * mergeAndDelete. Only after both calls return is PlaylistSyncTask started to check every
     * row's cache entry.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Upgrade cache to current format
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio492755_cache.dat");
            syncTask = new PlaylistSyncTask();
            syncTask.activity = Audio492755.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Checks cache entries against files and playback on a background thread, reading the
     * activity's playlist, services and settings through its activity field. It returns whether
     * any entry changed, and onPostExecute repaints the rows only in that case. onStop cancels it,
     * and each row loop stops at its next isCancelled check.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio492755 activity;

        @Override
        protected final Object doInBackground(Object[] arr) {
            int index, count;
            String uri;
            boolean changed = false;
            AudioItem audioItem;
            CacheItem.CacheState state;

            if (activity.playlist != null && activity.cacheService != null) {
                // Cache settings are read once per run, so a change during the loop applies on the
                // next run.
                boolean keepCached = CacheSettings.keepCached();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another playlist an empty item stands in for the current track, so no
                    // row of this list matches it.
                    AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean sameItem = audioItem.isSameTrack(currentItem);
                            // Keep audio cache in sync with playback position
                            if (activity.cacheService.isCached(uri)) {
                                // A cached flag is kept only when keepCached is on and the file
                                // still exists. A finished download without the flag gets the flag
                                // when the file is kept and present; otherwise its status falls
                                // back to NONE. For example, with keepCached off, a flagged row
                                // loses its flag and the run counts as changed.
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!keepCached || !cachedTrackExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && cachedTrackExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                // With auto download on, QUEUED entries are queued again, but only
                                // for cacheable tracks that are not live streams. In every other
                                // case, a row still marked PLAYING or STREAMING is reset to
                                // STOPPED, unless it is the service's current track in this list.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    boolean update = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                                    if (update && (!currentPlaylist || !sameItem)) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's entry is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. In any other state,
                            // continue skips the update.
                            if (currentPlaylist && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else
                                    continue;
                                activity.cacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service reference only the file and flag checks run;
                    // playback states stay as stored.
                    count = activity.playlist.size();
                    for (index = 0; index < count && !isCancelled(); index++) {
                        audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            // Keep audio cache in sync with playback position
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!keepCached || !cachedTrackExists(activity, cacheItem.fileName)) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (keepCached && cachedTrackExists(activity, cacheItem.fileName)) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed for AsyncTask's Object signature and cast back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            // A cancelled run leaves the rows untouched.
            if (!isCancelled()) {
                // If anything changed, update list view
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Toggles the current-time text between visible and invisible on each BlinkTimer tick. It
     * starts when this playlist is paused; hideTimeDisplay stops it and makes the text visible
     * again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            boolean visible;
            if (currentTimeView != null) {
                visible = blinkVisible;
                currentTimeView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !visible;
            }
        }
    });

    /**
     * Puts the current list into the manager's static loaded-playlist slot, then starts the SAVE
     * action for the JSON file.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent(
                "com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.action.SAVE",
                null, this, Audio492755_PlaylistManager.class);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492755_playlist.json");
        Audio492755_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Update player controls
    private void updatePlayerControls() {
        // Aligns the seek bar, times, title and play/pause buttons with the service, but only when
        // the seek bar exists. If the service is serving this playlist, the bar follows its
        // duration and position, and while playing the once-a-second progressUpdater starts.
        // Otherwise the bar is disabled and zeroed, the title shows no_track, blinking stops and
        // the rows are repainted.
        final int MILLISECS_PER_SEC = 1000;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasStarted()) {
                    int duration, position;

                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced only when none is showing yet or it shows no_track, so
                    // an error or stream title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeString = "0:00";
                    position = audioService.getCurrentPosition();
                    // -1 stands for an unknown position, and the bar and time then show zero.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);
                    String totalTimeString = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTimeString);
                    // Start progress updates
                    if (audioService.isPlaying()) {
                        // This posts the first progressUpdater run; that runnable posts itself
                        // again each second while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, MILLISECS_PER_SEC);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Update progress bar when user seeks
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. They seek the service when it is serving this
                        // playlist, and the time label follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // Update play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is absent or busy with another list, so an idle player is shown.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Update play and pause buttons
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Display static message in track title view
                setTrackTitle(getString(R.string.no_track));
                hideTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A file counts as present only when its name is non-empty and it exists at the path the cache
     * service resolves for it. Without a cache service the answer is false.
     */
    private static boolean cachedTrackExists(Audio492755 activity, String filename) {
        return activity.cacheService != null && filename != null && filename.length() > 0
                && new File(activity.cacheService.getCachedPath(filename)).exists();
    }

    /**
     * Periodic refresh of the bar and the current time. It reschedules itself one second later
     * only while the service is playing, so the loop ends on pause or stop; updatePlayerControls
     * starts it again on the next Playing state.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            final int MILLISECS_PER_SEC = 1000;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // continue to update progress bar every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, MILLISECS_PER_SEC);
                    }
                }
            }
        }
    };

    // Show time display and stop blinking
    private void hideTimeDisplay() {
        // Stopping alone could leave the text hidden mid-blink, so it is also made visible. Both
        // steps need the time view; if it was never looked up, nothing happens.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Reset the seek bar and the current time
    private void resetSeekBar() {
        // Looked up again because onStop sets seekBar to null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // Permission flow state. The menu group 1, 2 or 3 goes into permissionRequestCode and
        // doubles as the runtime-permission request code. The list index goes into
        // pendingTrackIndex. Both are reset to -1 on every path that ends the flow, so -1 in
        // either field means no request is pending.
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // Without storage permission, the ringtone is set later from onRequestPermissionsResult,
        // which reads the index back from pendingTrackIndex.
        setCurrentTime("0:00");
    }

    // Hand the loaded playlist to the audio service, keeping the current track
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded playlist to the service without losing the playing
        // track. Callers assign it to the playlist field first, so the isEqualTo test compares the
        // queue with the new list itself. A queue that belongs to a different playlist is left
        // untouched and the method returns. Otherwise the current index is recovered: from the
        // queue when it still points at the playing item, else by searching the new list for that
        // item and then for its uri. For example, a track moved from row 2 to row 5 is found at 5.
        AudioItem playingItem;

        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.resetShuffleState();
                // Check whether loaded playlist was re-expanded
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find index of current item
                    int index = serviceList.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            // Track may have moved within list, so find index of matching item
                            index = newPlaylist.indexOf(playingItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            // No current item in the service: index -1 is invalid, so the new list
                            // keeps its own index.
                            index = -1;
                        }
                    }
                    // Set new playlist's index to match the index of the queued playlist
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Set new playlist's state from queued playlist
                newPlaylist.playerState = audioService.getState();
            }
            // Set new playlist as queued playlist
            audioService.setPlaylist(newPlaylist);
            // The service queue now holds the new list, whether or not it held one before.
            audioService.playerType = 0;
        }
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE and DELETED broadcasts, and removed in
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows show each track's cache state, so every cache change repaints them.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Listens for SetRingtoneService's success and error broadcasts; neither branch changes
     * anything in the activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Drives the playlist life cycle from the manager's broadcasts. LOADED and EXPANDED both adopt
     * the manager's static list, reapply the stored repeat and shuffle modes, hand the list to the
     * service and refresh the rows. LOADED also saves the list and refreshes the controls, while
     * EXPANDED also hides the busy indicator. NOT_LOADED starts an expansion, SAVED changes
     * nothing, and ERROR hides the indicator only when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;

            String action = intent.getAction();

            if ("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service queue is empty
                // or held the previous list, meaning the service should follow the new one. With
                // no service it is false, which also keeps the dereference below from running.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Playlist has been loaded
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio492755_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded list carried, so the
                    // preferences decide both modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the JSON file through savePlaylist.
                    savePlaylist();
                    if (samePlaylist) {
                        // Set playlist to use loaded location
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerControls();
                    // A paused session of this list restarts the time blink after the controls
                    // have been rebuilt.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else {
                if ("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist was usable, so the list is built from the resource arrays
                    // instead.
                    expandPlaylist();
                } else {
                    if ("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        samePlaylist = audioService != null && (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                        // Playlist has been refreshed
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                        Playlist loadedPlaylist = Audio492755_PlaylistManager.getLoadedPlaylist();
                        if (loadedPlaylist != null) {
                            playlist = loadedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            updateServicePlaylist(playlist);
                            refreshAdapter();
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (samePlaylist) {
                                // Set playlist to use loaded location
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 0;
                            }
                        }
                        // Hidden whether or not the manager supplied a list.
                        hideRefreshAction();
                    } else {
                        if ("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                        } else {
                            if ("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String playlistStatus = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS");
                                if (playlistStatus != null) {
                                    // valueOf requires the STATUS extra to name a PlaylistStatus
                                    // constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                                    switch (status) {
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_SAVING:
                                            break;
                                        case ERROR_EXPANDING:
                                            hideRefreshAction();
                                            break;
                                        default:
                                            break;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
    }

    // Broadcast receiver for audio service state changes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's broadcasts, but only while the service is serving this
         * playlist. STATE_CHANGED updates the controls per state and repaints the rows.
         * POSITION_CHANGED moves the bar and time, NOW_PLAYING_TEXT_CHANGED sets the title, and
         * ERROR shows the service's message as the title. TRACK_CHANGED is received but changes
         * nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore messages sent by audio service about other playlists
            if (isPlayingCurrentPlaylist()) {
                if ("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.STATE");
                    intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);

                    // Update UI based on current state
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Preparing: show the service's now-playing text, switch to the pause
                        // button, stop any blink, and zero the bar and time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            hideTimeDisplay();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Stopped: zero the bar, show the play button and stop blinking.
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            hideTimeDisplay();
                            // Clear title
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                // Cleared to an empty title only when something other than
                                // no_track was showing.
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing: a full refresh, which also restarts the once-a-second
                            // progress loop.
                            updatePlayerControls();
                            updatePlayPauseButtons(true);
                            hideTimeDisplay();
                            break;
                        case Paused:
                            // Paused: show the play button and blink the current time.
                            updatePlayPauseButtons(false);
                            // If paused, start current time blinking
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    if ("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    } else {
                        if ("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String title = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.NOW_PLAYING_TEXT");
                            // An empty text becomes no_track. A real text that arrives while the
                            // service is stopped is replaced by an empty title, unless no_track or
                            // nothing is showing, in which case the text itself is used.
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.no_track);
                            } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                                // ignore message because stopped
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    title = ""; // clear title
                                }
                            }
                            // Update track title
                            setTrackTitle(title);
                        } else if (!"com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED".equals(action)
                                && "com.dev.app.abdelbasset.hamouda.broadcast.ERROR".equals(action)) {
                            // Only the ERROR action reaches this branch; a missing message leaves
                            // the title unchanged.
                            String errorMessage = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setTrackTitle(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored; any other row starts
     * playing.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), and the item id carries the row position, which
     * onContextItemSelected reads back. Track info appears only for a real item, and the ringtone
     * entry also needs telephony. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = "";
        String name = "";

        name = getString(R.string.Audio492755_activity_title);
        if (name != null) {
            title = name;
        }
        return title;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedState.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service, even when the service was serving
                    // another list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else {
                        if (id == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                intent = new Intent(audioService.getPreviousAction(),
                                    null, this, audioService.getClass());
                                startService(intent);
                            } else if (playlist != null) {
                                // Only the local selection moves; no playback starts.
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (id == R.id.next) {
                                if (isPlayingCurrentPlaylist()) {
                                    intent = new Intent(audioService.getNextAction(),
                                        null, this, audioService.getClass());
                                    startService(intent);
                                } else if (playlist != null) {
                                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (id == R.id.indicator_shuffle) {
                                    // getShuffleMode reads the stored preference, so the toggle
                                    // flips the mode that was saved.
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                            getString(R.string.audio_shuffle_is_on));
                                    } else {
                                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                            getString(R.string.audio_shuffle_is_off));
                                    }
                                } else {
                                    if (id == R.id.indicator_repeat) {
                                        Playlist.RepeatMode mode = getRepeatMode();
                                        switch (mode) {
                                            case OFF:
                                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                    getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                    getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(Playlist.RepeatMode.OFF,
                                                    getString(R.string.repeat_is_off));
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        Intent intent;

        int listIndex = item.getItemId();
        if (listIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                // Retrieve track info
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            case 1:
                if (ringtoneEnabled) {
                    // When write-settings access is missing, the confirmation step comes first and
                    // leads back into handleStoragePermission through onActivityResult.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, listIndex);
                    } else {
                        handleWriteSettingsPermission(1, listIndex);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, listIndex);
                    } else {
                        handleWriteSettingsPermission(2, listIndex);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, listIndex);
                    } else {
                        handleWriteSettingsPermission(3, listIndex);
                    }
                }
                return true;
            case 4:
                // Share the selected track
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String nowPlaying = formatNowPlaying(audioItem);
                            // Falls back to the app name when the formatted text is empty.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case PlaylistAdapter.DOWNLOAD_AND_PLAY:
                // Download the track and play it when done
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Prepares a deferred play request for after the download. It is a
                        // PendingIntent for AudioService's PLAY action with the row, player type,
                        // playlist id, manager prefix and title. It carries a nested PendingIntent
                        // built from the manager's load intent for the JSON file. Each
                        // PendingIntent gets its own request code from RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", listIndex);
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio492755_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio492755_PlaylistManager.createLoadIntent(this, "Audio492755_playlist.json");
                        playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Sent through the bound cache service when there is one, otherwise as
                            // a DOWNLOAD intent with AUTOPLAY set. Either way the play
                            // PendingIntent is handed over.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", true);
                                intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            break;
                        }
                        // Reached only when no play PendingIntent was returned.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case PlaylistAdapter.DOWNLOAD:
                // Download the track
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A plain download without auto-play, queued directly or sent as an
                        // intent.
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case PlaylistAdapter.CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case PlaylistAdapter.PLAY:
            case PlaylistAdapter.RESUME:
                playTrackAt(listIndex);
                break;
            case PlaylistAdapter.PAUSE:
                // Pause and stop act only on the row that is the current track of the service's
                // queue, and only when that queue is this playlist; other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case PlaylistAdapter.STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case PlaylistAdapter.RESTART:
                // Restarting the current track seeks the service to 0 and zeroes its cached
                // progress. For any other row only the cached progress is zeroed, which needs the
                // cache service. Rows repaint only when something was reset.
                if (audioService != null && playlist != null) {
                    boolean resetProgress = false;

                    // Reset audio service
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        // Reset audio cache
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(listIndex), 0);
                        }
                        resetProgress = true;
                    } else {
                        // Reset audio cache
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(listIndex), 0);
                            resetProgress = true;
                        }
                    }
                    if (resetProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case PlaylistAdapter.DELETE_DOWNLOAD:
                if (playlist != null) {
                    audioItem = playlist.getItem(listIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deletes the downloaded file directly, or through a DELETE intent to
                            // the cache service.
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent(
                                    "com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ViewStub stub;
        ImageButton imageButton;
        boolean getInfo;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio492755_activity_title);

        // Set up music controls
        stub = ((ViewStub) findViewById(R.id.music_controls));
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that inflates nothing is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get playlist view and data set
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            // Not returning from orientation change; get default icon resource
            appNameRes = AppStrings.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // getInfo is true when the info dialog was showing or a fetch was pending; it makes
            // the load below pass a max age of 0.
            getInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                getInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Update playlist controls
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            getInfo = false;
        }
        Intent intent;
        intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent carries no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, its broadcast refreshes the adapter, so nothing is
        // built here.
        if (!Audio492755_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio492755_track_types, R.array.Audio492755_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !getInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio492755/playlist_927445_532887_492755";
                // Get resources
                builder = builder.withResources(this,
                        R.array.Audio492755_track_files,
                        R.array.Audio492755_track_titles,
                        R.array.Audio492755_track_descriptions,
                        R.array.Audio492755_track_types);
                builder.buildSource = Playlist.BuildSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                playlist = builder.build();
                // audioService is still null during onCreate, so refreshAdapter only attaches the
                // rows, and any auto-play waits for onServiceConnected.
                refreshAdapter();
            }
        } else {
            // When loading playlist, adapter is refreshed in playlist loaded callback
            if (savedInstanceState == null) {
                // On a fresh start during a running load, the expandable state is computed again;
                // after recreation the saved flags are kept.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio492755_track_types, R.array.Audio492755_track_files);
            }
            if (Audio492755_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        ProgressDialog progressDialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                // Inflate track info view and add to dialog builder
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        // Clear flag when user dismisses dialog
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancel task when user dismisses dialog
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean selected;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show share button in ActionBar
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Disable share button
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when the item stays in the menu. Otherwise it is null, and
        // showRefreshAction falls back to progressRunning.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        selected = super.onCreateOptionsMenu(inflater, menu, false);

        return selected;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel any running track info task
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        progressBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        int itemId = item.getItemId();
        boolean refresh;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                refresh = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the expansion so that refreshAdapter can restore
                // it afterwards.
                savePlaybackState();
                expandPlaylist();
                // Track the click on this menu item
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                refresh = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    refresh = true;
                    break;
                }
                refresh = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    refresh = true;
                    break;
                }
                refresh = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    refresh = true;
                    break;
                }
                refresh = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasStarted()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else {
                    // Playback stopped; if there is a selected item, get text from it
                    if (playlist != null && playlist.currentIndex() != -1) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                // Use app name if there is no track
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppStrings.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                refresh = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                refresh = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                refresh = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                refresh = true;
                break;
            default:
                refresh = false;
                break;
        }

        if (!refresh) {
            //  Handle item selection
            boolean selected;
            selected = super.onOptionsItemSelected(item);

            return selected;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem audioItem;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                // Fill in the view's track information
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the scroll happens after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            if (id == DIALOG_TRACK_INFO_PROGRESS) {
                audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Source is web stream
                        if (isNewTrack(audioItem.uri)) {
                            // A stream uri equal to lastBadHtml is not fetched again; its info is
                            // shown from a posted runnable instead.
                            pendingItem = audioItem;
                            HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio492755DetailsListener(this, audioItem));
                            infoTask = htmlTask;
                            htmlTask.execute(new String[]{audioItem.uri});
                        } else {
                            handler.post(new Audio492755ShowInfoRunnable(this, audioItem));
                        }
                    } else {
                        // Source is local
                        pendingItem = audioItem;
                        TrackInfoListener resultCallback = new Audio492755TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            // Source is asset
                            AssetInfoTask assetTask = new AssetInfoTask(resultCallback);
                            infoTask = assetTask;
                            // Assets sit under the playlist folder when one is set: folder audio
                            // and uri a.mp3 open audio/a.mp3. If opening fails, the fetch state is
                            // cleared and a toast is posted.
                            try {
                                String audioFilename = audioItem.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFilename = audioFolder + "/" + audioItem.uri;
                                }
                                // Open audio asset (include sub-folder if present)
                                AssetFileDescriptor descriptor = getAssets().openFd(audioFilename);
                                // Execute metadata retrieval task
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio492755ToastRunnable(this));
                                }
                            }
                        } else {
                            // Source is file
                            StreamInfoTask streamTask = new StreamInfoTask(resultCallback);
                            // Any other local track is read through its uri by StreamInfoTask.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No pending track; remove the progress dialog
                    if (handler != null) {
                        // Nothing to fetch, so removal of the progress dialog is posted rather
                        // than done during preparation.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        MenuItem menuItem;
        Playlist.RepeatMode repeatMode;

        int menuItemId;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                menuItem = submenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio492755_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    startPlaylistLoad(86400000L);
                }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save update status
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlaybackSource(this);

        if (!serviceBound && !bindRequested) {
            // Bind to service
            bindRequested = true;
            Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // When this connection arrives, it switches the cache file and starts
            // PlaylistSyncTask.
            bindService(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Register to receive messages from service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter;

            // Register to receive messages from SetRingtoneService
            filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter;

            // Register to receive messages from playlist manager
            filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492755.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio492755_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            // Unregister receiver
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            // Unregister receiver
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            // Unregister receiver
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, final int toolbarColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
