/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a bar of player controls, backed
 * by a bound AudioService that plays tracks and an AudioCacheService that downloads them. The
 * playlist is either built from resource arrays in onCreate or, when expandable, requested from
 * the playlist manager service and handed back through a static slot plus a local broadcast, which
 * PlaylistManagerReceiver turns into the playlist field and pushes to the player. onStart binds
 * both services and registers four local-broadcast receivers, and onStop undoes all of it, so
 * service events reach the screen only between those two calls. Shuffle and repeat modes live in a
 * shared preferences file and are read back whenever controls, menus or new playlists need them.
 * Two flows keep their state in fields across callbacks: setting a ringtone (write-settings
 * screen, storage permission, then SetRingtoneService) and showing track info (progress dialog 3,
 * a background fetch, then dialog 2).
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
import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the control buttons, as the row listener for taps
 * (onItemClick) and as the builder of each row's context menu; the context-menu choices come back
 * through onContextItemSelected, where the menu item id is the playlist index of the row.
 */
public class Audio492757 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * One checker is shared by all instances; isParentReachable asks it about this activity with
	 * the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/** Intent extra for the index of the track to auto-play on connect when playlist is ready. */
	private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

	/** Intent extra to indicate if the audio activity was opened from a notification. */
	private static final String FROM_NOTIFICATION = "fromNotification";

	/** Intent extra for the index of the selected track. */
	private static final String TRACK_INDEX = "com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX";

	/** Intent extra for the player type of the track being play. */
	private static final String PLAYER_TYPE = "com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE";

	/** Intent extra for the identifier of the current playlist. */
	private static final String PLAYLIST_ID = "com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_ID";

	/** Intent extra for the identifier of the playlist manager prefix. */
	private static final String PLAYLIST_MANAGER_PREFIX = "com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_MANAGER_PREFIX";

	/**
	 * -1 means not resolved yet; onCreate fills it from AppStrings, and the share actions use it
	 * to name the app when there is no track text to share.
	 */
	int appNameRes = - 1;

	private int toolbarColor;
	/**
	 * Each receiver field is null while unregistered: onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and sets the field back to null, so
	 * registration cannot be doubled.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created when the cache service connects and cancelled in onStop; its background pass reads
	 * the playlist, cacheService and audioService fields of this activity.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView listView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Re-read from preferences on each onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	/**
	 * One Toast is kept and its text replaced, so a quick run of shuffle or repeat taps updates
	 * one message instead of queuing several.
	 */
	private Toast toast = null;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceBindRequested is set as soon as
	 * bindService is called. onStart checks both so it never binds twice, and onStop unbinds when
	 * either is set, since a bind may still be pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which of them
	 * onContextItemSelected acts on; all start true here.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	private boolean blinkVisible = false;
	/**
	 * Built on the thread that constructs the activity, the main thread, so background fetch
	 * listeners post their dialog work through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Track whose info is being fetched for dialog 3. It is saved in the instance state, and
	 * onCreate forces a fresh playlist load when it comes back non-null.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared by every result path.
	 */
	InfoLoadTask activeTask;
	/**
	 * Volatile because it is compared against stream URLs in isNewHtml; it is saved and restored
	 * with the instance state.
	 */
	volatile String lastMetadataHtml;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
	 * child views.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is on screen; the OK button and cancel listener of that dialog reset it,
	 * and onCreate uses a restored true to force a playlist reload with max age 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings are the contents of dialog 2. The result listeners fill them,
	 * onPrepareDialog reads them, and they are saved and restored so the dialog comes back
	 * unchanged after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog 2 text, captured in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog; new results reset it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Playlist index to start playing once both the playlist and the service are ready, -1 for
	 * none. It comes from the AUTO_PLAY_TRACK extra and is consumed once, by refreshPlaylistView
	 * or onServiceConnected, which also remove the extra so a recreated activity does not start it
	 * again.
	 */
	private int autoPlayTrack = - 1;
	/**
	 * Asks for track 0 to start when the service connects or the playlist arrives; onCreate sets
	 * it false, and it is cleared once used.
	 */
	private boolean playFirstOnConnect;
	/**
	 * A refresh spinner request made before the options menu existed; onCreateOptionsMenu applies
	 * it, and it is saved across recreation.
	 */
	private boolean showRefreshProgress;
	/**
	 * True when the playlist comes through the playlist manager (load, expand, save) instead of
	 * being built from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	private boolean retainingConfig;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. The receivers
	 * compare it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;
	/**
	 * Null until the cache service connects; the download and delete actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private IAudioCacheService pendingCacheTask;

	// Colors for player controls.
	private int primaryColor = - 0x20000001;
	private int secondaryColor = - 0x20000001;

	private int displayRotation = - 1;

	/**
	 * Activity's playlist. When the service already holds a playlist that isSameAs this one,
	 * onServiceConnected replaces this field with the service's instance so both share one current
	 * index.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder on connect; onServiceDisconnected leaves it set, and onDestroy sets it
	 * to null.
	 */
	private AudioService audioService;

	/** File permissions interface. */
	private int pendingRequestType = - 1;
	private int pendingTrackIndex = - 1;

	/**
	 * Callback for the AudioService binding; on connect it syncs the playlists, restores controls
	 * and starts any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands the service over through a reference that may yield null, which is
			// why the steps below test audioService before using it.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshControls();
			// Start blinking if currently paused
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			// Load tracks to the music service
			if (playlist != null && audioService != null) {
				// When the service already has a non-empty playlist that isSameAs ours, the
				// service's instance is adopted so its current track and order are kept; a
				// different non-empty service playlist is left alone. An empty or missing one is
				// replaced by ours.
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(svcPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// A pending auto-play index wins over playFirstOnConnect, and both are cleared
				// after use. playTrack finds the item through the list adapter, so the adapter
				// must already be set for anything to play.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = - 1;
					getIntent().removeExtra(AUTO_PLAY_TRACK);
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			// Update player controls based on playlist shuffle mode.
			updateShuffleIndicator(getShuffleMode());
			// Update player controls based on playlist repeat mode.
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Callback for the cache service binding. The service is switched to the shared cache
			// file first, so entries merged from the per-activity file land in it, and only then
			// does the sync task reconcile the playlist's cache states.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio492757_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio492757.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Dropping the binding also drops any pending cache task.
			cacheBound = false;
			pendingCacheTask = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick flips blinkVisible, so the current time alternates between shown and hidden;
		// nothing happens while the view has not been looked up.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the player position once, shows it, and reschedules itself 1000 ms later while the
	 * service reports playing. It stops by itself when the service is gone, when onStop has
	 * cleared seekBar, or when playback is no longer running.
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A position of -1 is shown as 0:00; the -1 progress falls outside the bar's
				// range, and SeekBar keeps progress within that range.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/** Function to build an enhanced description from the additional fields. */
	private String describeTrack(AudioItem item) {
		// Builds the text wrapped in the listening_to string: the title, then any of album, artist
		// and year in brackets joined by commas, then the URI for remote items. For title "Intro",
		// no album, artist "Sam" and year "1999" the part is "Intro (Sam, 1999)". With an empty
		// title only the URI is used, and a null item or missing URI gives an empty part.
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.title;
			if (trackDescription != null && trackDescription.length() > 0) {
				// Check for extended info.
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					trackDescription += " (";
					if (haveAlbum) {
						trackDescription += album;
						if (haveArtist) {
							trackDescription += ", " + artist;
						}
						if (haveYear) {
							trackDescription += ", " + year;
						}
					} else if (haveArtist) {
						trackDescription += artist;
						if (haveYear) {
							trackDescription += ", " + year;
						}
					} else if (haveYear) {
						trackDescription += year;
					}
					trackDescription += ")";
				}
				// Add link info.
				if (item.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += item.uri;
				}
			} else {
				// Check for link info in place of description.
				trackDescription = item.uri;
				if (trackDescription == null || trackDescription.length() <= 0) {
					trackDescription = "";
				}
			}
		}
		return this.getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Continues a ringtone, notification or alarm request once write-settings access is known.
	 * With storage permission already granted it starts the set right away and clears the pending
	 * fields; otherwise it asks for the permission, with or without an explanation first, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestStoragePermissionForSet(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		// The requestType value (1, 2 or 3) is used as the permission request code, which is how
		// onRequestPermissionsResult knows which sound type to set.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Show permission prompt; the result arrives in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Audio492757.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE: {
								// Cancelled.
								pendingRequestType = - 1;
								pendingTrackIndex = - 1;
							}
							break;
							// Any other button reply is treated like Cancel, leaving nothing
							// pending.
							default: {
								pendingRequestType = - 1;
								pendingTrackIndex = - 1;
							}
							break;
						}
					}
				},
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelled.
						pendingRequestType = - 1;
						pendingTrackIndex = - 1;
					}
				});
			} else {
				// No explanation needed; request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestType);
			}
		} else {
			// Permission has already been granted, continue with the set-ringtone process.
			switch (requestType) {
				// Values 1 to 3 map to the RingtoneManager sound types; any other value starts
				// nothing but still clears the pending fields below.
				case 1: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				case 2: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				case 3: {
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			pendingRequestType = - 1;
			pendingTrackIndex = - 1;
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package on OK. The
	 * pending type and index stay stored so onActivityResult can carry on with request code 50;
	 * Cancel, any other button or dismissing the dialog clears them.
	 */
	private void requestWriteSettingsForSet(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Open the app's settings screen for this app,
						// continues in onActivityResult.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.abdelbasset.hamouda"));
						// 50 is the request code that onActivityResult checks.
						startActivityForResult(intent, 50);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE: {
						// Cancelled.
						pendingRequestType = - 1;
						pendingTrackIndex = - 1;
					}
					break;
					default: {
						pendingRequestType = - 1;
						pendingTrackIndex = - 1;
					}
					break;
				}
			}
		},
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelled.
				pendingRequestType = - 1;
				pendingTrackIndex = - 1;
			}
		});
	}

	/** Loads the playlist in the service. */
	private void loadPlaylist(long maxAge) {
		// Asks the playlist manager service to load the saved JSON playlist. maxAge is passed in
		// milliseconds: onCreate uses 24*60*60*1000 = 86,400,000 for a day, or 0 to force a fresh
		// result. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver.
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.LOAD", null, this,
				Audio492757_PlaylistManager.class);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492757_playlist.json");
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Shows the track info dialog for a stream, using the fetched metadata if there is any. */
	void showTrackInfo(AudioItem item, ShoutcastInfo info) {
		// Called with the result of a stream metadata fetch, possibly off the main thread. The
		// fetch bookkeeping is cleared at once, while the dialog work is posted to the main
		// handler.
		activeTask = null;
		pendingTrack = null;
		if (mainHandler != null) {
			// Ensure UI calls are made on the main thread.
			final Audio492757 me = this;
			final ShoutcastInfo data = info;
			final AudioItem trackItem = item;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					me.removeDialog(3);
					String separator = System.getProperty("line.separator");
					// The empty value is matched by identity, so only the shared empty instance,
					// or null, counts as "no metadata".
					if (data != null && data != ShoutcastInfo.empty()) {
						String summary = data.getSongTitle();
						// The current song title goes under the track title after a blank line:
						// title "Radio" and song "News" give "Radio", a blank line, then "News".
						// An empty song title leaves the track title alone.
						if (summary.length() > 0) {
							summary = separator + separator + summary;
						}
						me.trackInfoTitle = trackItem.title + summary;
						// Stream statistics, one per line: online or offline status, current and
						// unique listeners, peak, maximum and bitrate, each formatted by its
						// string resource.
						me.trackInfoShoutcast = me.getString(data.serverStatus != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator +
								me.getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners)
								+ separator +
								me.getString(R.string.metadata_peak_listeners, data.peakListeners)
								+ separator +
								me.getString(R.string.metadata_max_listeners, data.maxListeners)
								+ separator +
								me.getString(R.string.metadata_bitrate, data.bitrate);
					} else {
						me.trackInfoTitle = trackItem.title;
						me.trackInfoShoutcast = "";
					}
					me.trackInfoArtist = "";
					me.trackInfoAlbum = "";
					me.trackInfoYear = "";
					me.trackInfoDescription = trackItem.description;
					me.trackInfoScrollY = 0;
					me.showingTrackInfo = true;
					me.showDialog(2);
					me.isNewHtml(trackItem.uri);
				}
			});
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL sets the shuffle icon in the secondary color, SHUFFLE keeps the current image
		// and paints it in the primary color, and any other mode sets the icon in the secondary
		// color and returns at once.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int shuffleColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = secondaryColor;
				}
				break;
				case SHUFFLE: {
					shuffleColor = primaryColor;
				}
				break;
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity playlist, then to the service's playlist, updates the
	 * indicator and stores the mode name under PLAYLIST_MODE. The toast is shown only for a
	 * non-empty label, so the menu items, which pass null, change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String label) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		// When the service shares our instance, it was shuffled a few lines above and hasSameOrder
		// holds, so it is not shuffled a second time into a different order from the list on
		// screen.
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Preserve the order set by the UI, if there is one.
				if (playlist == null || ! svcPlaylist.hasSameOrder(playlist)) {
					svcPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
	 * primary color, and ALL_TRACKS the plain icon in the primary color; the filter applied last
	 * decides the color. Any other mode returns early with the secondary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int repeatColor;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = secondaryColor;
				}
				break;
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = primaryColor;
				}
				break;
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = primaryColor;
				}
				break;
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through its setter so playback uses it at once; the playlist
	 * field, the indicator and the stored REPEAT_MODE preference follow, and a toast appears only
	 * for a non-empty label.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String label) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0) {
			showToast(label);
		}
	}

	private void showChoiceDialog(String message,
			DialogInterface.OnClickListener onClickHandler,
			DialogInterface.OnCancelListener onCancelHandler) {
		// OK and Cancel share one click handler, which tells them apart by the button code; the
		// cancel listener covers Back or a touch outside the dialog.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickHandler)
			.setNegativeButton(android.R.string.cancel, onClickHandler)
			.setOnCancelListener(onCancelHandler).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing and the service's playlist is ours, so exactly
		// one of play and pause is visible.
		boolean showPause = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/** Returns whether the cached file at the given path exists. */
	private boolean isCachedFilePresent(String path) {
		// Resolves the name through the cache service to a local path and checks that file; false
		// while the cache service is unbound or for a null or empty name.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	private boolean isNewHtml (String url) {
		// True when the URL differs from the last one recorded; a null URL gives false.
		return url != null && ! url.equals(lastMetadataHtml);
	}

	/** Makes the service use the given playlist, keeping the current track where possible. */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping its current track. If the service's
		// playlist is neither equal to our playlist field nor isSameAs the new one, the service is
		// left untouched. Otherwise the current index is checked against the item the service is
		// playing and, when they disagree, looked up in the new playlist by item and then by URI;
		// a track at index 3 before and index 5 in the new list becomes index 5.
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// Playlist.resetShuffleState() runs before the comparisons below.
				Playlist.resetShuffleState();
				if (! svcPlaylist.isEqualTo(playlist)) {
					if (! svcPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// An index of -1 means the service's playlist has no current track, so the
					// position comes from the service's current item instead.
					int currentIdx = svcPlaylist.currentIndex();
					if (currentIdx == - 1 || ! AudioItem.isSameTrack(svcPlaylist.getItem(currentIdx),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIdx = newPlaylist.indexOf(currentItem);
							if (currentIdx == - 1) {
								currentIdx = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIdx = - 1;
						}
					}
					// An item missing from the new playlist, or no current item at all, leaves the
					// new playlist's own index unchanged.
					if (newPlaylist.isValidIndex(currentIdx)) {
						newPlaylist.setCurrentIndex(currentIdx);
					}
				}
				// Restore playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// A service without any playlist skips all of the matching above and simply receives
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	private void showToast (String text) {
		if (text != null && text.length() > 0) {
			// The Toast is made once with empty text and reused; each call only swaps the text and
			// shows it again.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int themeColor) {
		// -1 asks for the color from the toolbar theme; if the theme attribute is missing,
		// primaryColor keeps its previous value. The test is on the int value, so a swatch primary
		// of opaque white, which is also -1, takes the theme path too.
		if (themeColor == - 1) {
			int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
				primaryColor = themeColor;
			}
		} else {
			primaryColor = themeColor;
		}
		// The secondary color starts as the primary and is replaced by the theme's secondary when
		// a toolbar theme exists; shuffle and repeat indicators use it, all other controls use the
		// primary.
		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), primaryColor);
		}
		// Update buttons.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}

	/** Runs the Intent to start the ringtone service. */
	private void startSetRingtone(int idx, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid index, not a live
		// stream, and, for ringtones only, a phone-capable device. Each failure shows a toast and
		// starts nothing. On success SetRingtoneService gets the item, the playlist folder and the
		// sound type, and reports back by local broadcast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSetTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// A device without phone service cannot take a ringtone, but notification and
					// alarm sounds still go ahead.
					if (! hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Storage is not available.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText (String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes idx current in the activity playlist, then gives the whole playlist to the service and
	 * starts it with the play action and the index. The item is looked up through the list
	 * adapter, so nothing plays before the adapter is set or while the service is missing.
	 */
	private void playTrack(int idx) {
		if (playlist != null) {
			playlist.setCurrentIndex(idx);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(idx) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(TRACK_INDEX, idx);
			startService(playIntent);
			// Clearing the cached title view makes the next refreshControls replace the title with
			// the service's now-playing text, because its condition includes a null
			// trackTitleView.
			trackTitleView = null;
			// When not bound yet, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls once the binding completes.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			// Update display.
			refreshControls();
		}
	}

	private void setCurrentTimeText (String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the label used in the ringtone error toasts; any type other than the three
	 * RingtoneManager types throws IllegalArgumentException.
	 */
	private String getSetTypeLabel(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				id = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				id = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				id = R.string.alarm_sound;
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return this.getString(id);
	}

	private void setTrackTitle (String titleText) {
		// The text is recorded before the view lookup, so it is saved with the instance state even
		// when the title view is not there.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	/** Runs the Intent to expand the playlist. */
	private void expandPlaylist() {
		// Rebuilds the playlist from the resource arrays through the playlist manager. The new
		// playlist goes into the manager's static slot before startService, so it is in place when
		// the service handles EXPAND; the service saves the result afterwards and answers with
		// PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio492757_PlaylistManager.class);
		// Build the playlist and put it in a static property, where the service
		// can easily find it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio492757/playlist_" + 927445 + "_"
			+ 532887 + "_"
			+ 492757;
		builder.buildSource = Playlist.BuildSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio492757_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492757_track_files);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492757_track_titles);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492757_track_descriptions);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492757_track_types);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492757_playlist.json");
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the refresh progress now, or asks onCreateOptionsMenu to show it once the menu
		// exists.
		updateRefreshMenuItem();
	}

	private void refreshPlaylistView() {
		// Builds the adapter the first time and later only swaps its playlist, then scrolls back
		// to the listIndex position saved by savePlaybackState, and finally runs a pending
		// auto-play.
		if (listView == null) {
			return;
		}
		if (listView.getAdapter() == null) {
			listView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio492757));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
		if (playlist != null && audioService != null) {
			// Auto-play starts a track only when the service is stopped, or paused on a different
			// playlist; a session of this same playlist that is paused or running is left alone.
			// The pending index is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean isCurrentLivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only if the service is stopped, or is paused on a different
				// playlist. An active or paused session of this same playlist is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && ! isCurrentLivePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = - 1;
				getIntent().removeExtra(AUTO_PLAY_TRACK);
			} else {
				// Without a pending index or a play-first request there is nothing more to do.
				if (! playFirstOnConnect) {
					return;
				}
				boolean isCurrentLivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! isCurrentLivePlaylist) {
					playTrack(0);
				}
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * A file shared by the audio activities, holding the PLAYLIST_MODE and REPEAT_MODE names; the
	 * list scroll position goes to the per-activity preferences instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Returns the current repeat-mode setting. */
	private Playlist.RepeatMode getRepeatMode() {
		// Reads the stored name, defaulting to OFF; a stored name that is not a RepeatMode
		// constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
		// fallbacks are reached only when no preferences object comes back.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/** Returns the current shuffle-mode setting. */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL, with
		// the playlist, the service and SEQUENTIAL as fallbacks only when no preferences object
		// comes back.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	/** Saves the position of the list. */
	private void savePlaybackState() {
		// Stores the list position together with the playlist's player state and current index in
		// the per-activity preferences; it runs in onPause and before a refresh, and does nothing
		// before the layout manager exists.
		if (layoutManager != null) {
			// Fetch the first fully visible so that the list is "centered".
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// An empty or not yet laid out list gives NO_POSITION, which is stored as 0 so
			// refreshPlaylistView scrolls to the top.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Returns whether the current live playlist, if there is one, is also our playlist. */
	private boolean isCurrentPlaylistPlaying() {
		// Despite the name this does not check the player state: it is true whenever the service
		// holds a playlist that isSameAs ours, also when paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/** Returns whether settings can be modified. */
	private boolean canWriteSettings() {
		// From Android 6.0 (API 23) writing system settings needs a user grant; earlier versions
		// always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhoneService() {
		// A null TelephonyManager counts as having phone service; only a device that reports
		// PHONE_TYPE_NONE counts as lacking it.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without phone service (e.g., Wi-Fi only) report PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Shows the refresh progress, or defers it until the menu item exists. */
	private void updateRefreshMenuItem() {
		// Expanding the refresh item's action view shows the progress; without the item the
		// request is kept in showRefreshProgress for onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			showRefreshProgress = false;
		} else {
			// Defer until the options menu is created.
			showRefreshProgress = true;
		}
	}

	private void hideRefreshProgress() {
		// Clears any deferred request too, so a later onCreateOptionsMenu does not start the
		// progress again.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * The seek bar is looked up again on every call, because onStop clears it. Its max is the
	 * track duration, so progress values use the same unit as getCurrentPosition() and seekTo().
	 */
	private void refreshControls() {
		// Two outcomes: with our playlist in the service the bar is enabled and filled from the
		// service, otherwise everything is reset to the no-track state.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Before the service has started a track, only the progress is reset; duration,
				// times and title stay as they are.
				if (audioService.hasStarted()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was dropped, no text was set yet,
					// or the placeholder is showing, so an error message set by the receiver
					// survives a refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int curTime = audioService.getCurrentPosition();
					// -1 stands for an unknown position or duration, shown as 0:00.
					if (curTime != - 1) {
						seekBar.setProgress(curTime);
						setCurrentTimeText(TimeFormatter.format(curTime));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != - 1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					// Starts the once-a-second ticker, which keeps rescheduling itself while
					// playback runs.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is set on each refresh; it seeks only for changes made by the
				// user, so setProgress calls from the ticker and receivers do not seek back into
				// the track.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (! fromUser || audioService == null) return;
						if (isCurrentPlaylistPlaying()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Stopping the blink and repainting the rows matter here because a paused track of our
			// playlist may just have been replaced in the service.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = listView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Saves the playlist. */
	private void savePlaylist() {
		// The playlist is passed through the manager's static slot and written to the same JSON
		// file that loadPlaylist reads; the PLAYLIST_SAVED reply needs no handling.
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.action.SAVE", null, this,
				Audio492757_PlaylistManager.class);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492757_playlist.json");
		// Put the playlist in a static property, where the service can easily find it.
		Audio492757_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void stopBlinking() {
		// Leaves the current time visible, since the blink may have stopped while it was hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Taps on negative positions, such as NO_POSITION, are ignored; any other position is played
	 * at once.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu groups carry the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
	 * and the item id carries the playlist index, which onContextItemSelected reads back. Nothing
	 * is added for an index the playlist rejects.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
		if (playlist != null && playlist.isValidIndex(itemId)) {
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone-capable device, matching the
			// check in startSetRingtone.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492757_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The shared checker decides whether the parent screen can be reached from here.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. Its result code is not used; the
	 * permission itself is checked again, and a grant continues the pending request with the
	 * storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Proceed with deferred set operation, if any.
				if (pendingRequestType != - 1 && pendingTrackIndex != - 1) {
					requestStoragePermissionForSet(pendingRequestType, pendingTrackIndex);
				}
			} else {
				// Permission was not granted, cancel operation.
				pendingRequestType = - 1;
				pendingTrackIndex = - 1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service our playlist and the current index, or 0 when there is no playlist;
	 * pause and stop only send actions to the service.
	 */
	@Override
	public void onClick(View buttonView) {
		if (buttonView == null) return;
		int id = buttonView.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra(TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
				playIntent.putExtra(PLAYER_TYPE, 0);
				startService(playIntent);
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist, prev and next only move our own current
			// index and repaint the rows without starting playback.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, each step with its toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				}
				break;
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				}
				break;
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * Handles every row action; the menu item id is the playlist index and the group id picks the
	 * action. An item id of -1 and unknown groups go to the base class, all others report the
	 * event as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == - 1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		Intent intent = null;
		switch (groupId) {
			// Groups 1 to 3 first make sure system settings can be written, going through the
			// settings screen if not, and then continue with the storage permission.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionForSet(1, itemId);
					} else {
						requestWriteSettingsForSet(1, itemId);
					}
				}
			}
			break;
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionForSet(2, itemId);
					} else {
						requestWriteSettingsForSet(2, itemId);
					}
				}
			}
			break;
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermissionForSet(3, itemId);
					} else {
						requestWriteSettingsForSet(3, itemId);
					}
				}
			}
			break;
			case 4: {
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							String shareText = describeTrack(item);
							// The app name is the fallback text when the track gives an empty
							// share text.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									AppStrings.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
			}
			break;
			// Track info: the item is parked in pendingTrack and the progress dialog is shown;
			// onPrepareDialog for dialog 3 then starts the fetch.
			case 6: {
				// Track info.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrack = item;
						showDialog(3);
					}
				}
			}
			break;
			// Download then play: the play request is wrapped in a PendingIntent that the cache
			// service fires when the download ends. Live streams and items that cannot be cached
			// are skipped.
			case PlaylistAdapter.DOWNLOAD_AND_PLAY: {
				// Download the selected item and play it when done.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
						// Separate codes from RequestCodes.next() keep the load and play
						// PendingIntents apart, because PendingIntent matching ignores extras and
						// would otherwise hand back an existing intent.
						int requestId = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String titleText = item.title;
						Intent playIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra(TRACK_INDEX, itemId);
						playIntent.putExtra(PLAYER_TYPE, 0);
						if (currentPlaylist != null) {
							playIntent.putExtra(PLAYLIST_ID, currentPlaylist.id);
						}
						playIntent.putExtra(PLAYLIST_MANAGER_PREFIX, Audio492757_PlaylistManager.getActionPrefix());
						if (titleText != null && ! titleText.isEmpty()) {
							playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TITLE", titleText);
						}
						// The player also gets a PendingIntent that reloads this playlist from its
						// JSON file, together with the playlist id and the manager's action
						// prefix, so it can rebuild the playlist if this activity has gone.
						Intent loadIntent = Audio492757_PlaylistManager.createLoadIntent(
								this,
								"Audio492757_playlist.json");
						playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this,
								requestId,
								playIntent,
								0);
						// Without a PendingIntent there is nothing to fire after the download, so
						// a toast reports it and no download starts.
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound service is called directly; otherwise an intent starts
						// AudioCacheService with the same URI, autoplay flag and play intent.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, autoPlayIntent);
						} else {
							Intent downloadIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getEventAction();
						getActivityTitleForAnalytics();
					}
				}
			}
			break;
			// Only queues the download, with no playback afterwards; the same live-stream and
			// cacheable checks apply.
			case PlaylistAdapter.DOWNLOAD: {
				// Queue the selected item for download.
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isCacheable() && ! item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.queueDownload(item.uri);
						} else {
							Intent downloadIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
			// Needs the bound cache service; with it unbound the choice does nothing.
			case PlaylistAdapter.CANCEL_DOWNLOAD: {
				// Cancel the download of the selected item.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
			}
			break;
			// Play and Resume both go through playTrack for that index.
			case PlaylistAdapter.PLAY:
			case PlaylistAdapter.RESUME: {
				// Play or refresh the selected item.
				playTrack(itemId);
				getEventAction();
				getActivityTitleForAnalytics();
			}
			break;
			case PlaylistAdapter.PAUSE: {
				// Pause the selected item.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					// Pause and stop apply only when the row is the current track of our playlist
					// in the service; autoResume is turned off so the service does not start again
					// by itself.
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;
			case PlaylistAdapter.STOP: {
				// Stop the selected item.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;
			// Restart rewinds the player only for the current track of our playlist; for any other
			// row, it just resets the progress the cache service keeps for it. Rows are repainted
			// whenever something changed.
			case PlaylistAdapter.RESTART: {
				// Reset the selected item (if cached).
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.updateProgress(playlist.getItemUri(itemId), 0);
						}
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.updateProgress(playlist.getItemUri(itemId), 0);
						needRefresh = true;
					}
					if (needRefresh) {
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Removes the cached copy of the item, through the bound service when there is one,
			// otherwise by starting it with a DELETE intent.
			case PlaylistAdapter.DELETE_DOWNLOAD: {
				// Delete selected item (if cached).
				if (playlist != null) {
					AudioItem item = playlist.getItem(itemId);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCached(item.uri);
						} else {
							Intent deleteIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			break;
			default: {
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	/**
	 * Builds the controls and list, restores dialog and refresh state, and starts getting the
	 * playlist; service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio492757_activity_title);

		// Show player controls.
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		// The controls come from a ViewStub; when inflation gives nothing the stub is hidden and
		// the control lookups below find nothing.
		if (controls != null) {
			controls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's id off the inflated view, so R.id.music_controls keeps
			// pointing at what the layout defines rather than the inflated root.
			controls.setInflatedId(View.NO_ID);
			if (controls.inflate() == null) {
				// Unable to show player controls.
				controls.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The RecyclerView is required: later code calls listView.getAdapter() without a null
		// check.
		listView = (RecyclerView) findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(layoutManager);

		if (appNameRes == - 1) {
			appNameRes = AppStrings.getAppNameResId(this);
		}

		boolean forceRefresh;
		if (savedInstanceState != null) {
			// Restore player UI state that isn't based on data fetched from the service.
			forceRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A dialog that was open, or a fetch that was still running, counts as a reason to
			// reload the playlist without the day-long max age.
			showingTrackInfo = forceRefresh;
			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				forceRefresh = true;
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
			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			forceRefresh = false;
		}

		// The auto-play index comes from the launching intent; -1 when absent.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, - 1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		playFirstOnConnect = false;

		// Load the playlist in the background.
		if (! Audio492757_PlaylistManager.isLoading(this)) {
			// Expandable playlists are loaded by the manager in the background; a one-day max age
			// is used unless a forced refresh asks for 0. The playlist then arrives through
			// PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio492757_track_types,
					R.array.Audio492757_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(! showingTrackInfo && ! forceRefresh ? 24 * 60 * 60 * 1000L : 0L);
			} else {
				// A fixed playlist is built straight from the four resource arrays with the stored
				// shuffle and repeat modes and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio492757/playlist_" + 927445 + "_"
					+ 532887 + "_"
					+ 492757;
				builder = builder.withResources(this,
					R.array.Audio492757_track_files,
					R.array.Audio492757_track_titles,
					R.array.Audio492757_track_descriptions,
					R.array.Audio492757_track_types);
				builder.buildSource = Playlist.BuildSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is already loading, for instance for an earlier instance of this screen,
			// so no second load is started; the expandable flag comes from the saved state, or is
			// computed when there is none.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio492757_track_types,
						R.array.Audio492757_track_files);
			}
			// A running expand shows the refresh progress at once, or when the menu is ready.
			if (Audio492757_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		// Allow hardware volume keys to control our audio stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display mobile ad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the initial rotation.
		Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Records the display rotation at creation.
		if (disp != null) {
			displayRotation = disp.getRotation();
		}

		// -1 makes the control colors come from the toolbar theme until a real swatch arrives in
		// onToolbarSwatchReady.
		applyToolbarColors(- 1);
	}

	/**
	 * Dialog 2 is the track info box, dialog 3 the progress shown while info is fetched; both are
	 * built once by the base class and refilled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView because onPrepareDialog fills its
				// fields each time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			}
			case 3: {
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(this.getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling the progress dialog also cancels the running fetch; removeDialog
				// drops the dialog so the next request builds and prepares it afresh.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						if (activeTask != null) {
							activeTask.cancel(true);
							activeTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Share is always shown as an action when enabled; the refresh item is kept only for playlists
	 * that need it, and a deferred progress request is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				updateRefreshMenuItem();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Display mobile ad.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops the blink, and clearing audioService makes a progress tick that is still queued return
	 * without touching views.
	 */
	@Override
	protected void onDestroy() {
		// Cancels any running fetch, so its listener finds nothing to report to.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		pendingTrack = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Items that set success false are passed on to the base class, including the two shuffle
	 * items, which still apply their mode first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
			}
			break;
			// The list position is saved first so the refreshed list can scroll back to it.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				success = true;
			}
			break;
			// The repeat items need a playlist; without one the choice is passed on to the base
			// class.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				} else {
					success = false;
				}
			}
			break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				} else {
					success = false;
				}
			}
			break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				} else {
					success = false;
				}
			}
			break;
			// Share text comes from the running service (now-playing text plus the URI of a remote
			// item), else from the playlist's current item through describeTrack, else from the
			// app name.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasStarted()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& ! title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != - 1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
						AppStrings.getAppName(this, appNameRes));
				}
				// Set up to share whichever options are configured.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				success = true;
			}
			break;
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				success = false;
			}
			break;
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				success = false;
			}
			break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				success = true;
			}
			break;
			default:
				success = false;
				break;
		}
		if (! success) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * The list position is saved on each pause, so it survives the activity going away.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the background fetch for
	 * pendingTrack, so a new fetch runs each time the progress dialog is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section (artist, album, year, stream statistics, description) shows its
			// heading, divider and text only when its value is non-empty, and hides all three
			// otherwise; null counts as empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: this.getString(R.string.track_has_no_title));
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore the scroll position after displaying.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's layout, when the
							// ScrollView has a height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams get stream metadata; assets and other files get tag info.
			AudioItem item = pendingTrack;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URL that differs from the last one recorded starts a metadata fetch;
					// otherwise the info is shown without fetching.
					if (isNewHtml(item.uri)) {
						pendingTrack = item;
						HtmlFetchTask task = new HtmlFetchTask(new ShoutcastResultListener(this, item));
						activeTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					mainHandler.post(new TrackInfoShowRunnable(this, item));
					return;
				}
				pendingTrack = item;
				// Both the asset and the stream path report through the same listener.
				TrackInfoListener listener = new TrackInfoReadyListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					activeTask = task;
					try {
						String relPath = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are taken relative to the playlist folder when it is set:
						// folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
						String assetPath = folder != null && ! "".equals(folder) ? folder + "/" + relPath : relPath;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					} catch (IOException e) {
						// A missing asset clears the fetch state and posts the failure runnable,
						// so the progress dialog does not stay open.
						e.printStackTrace();
						activeTask = null;
						pendingTrack = null;
						if (mainHandler != null) {
							// Ensure UI calls are made on the main thread.
							mainHandler.post(new TrackInfoFailureRunnable(this));
						}
					}
					return;
				}
				// Other files are read from their URI by StreamInfoTask.
				StreamInfoTask task = new StreamInfoTask(listener);
				activeTask = task;
				task.execute(new String[] { item.uri });
				return;
			}
			// With no pending track the progress dialog is simply closed again.
			if (mainHandler != null) {
				// Ensure UI calls are made on the main thread.
				mainHandler.post(new NoTrackRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes; a repeat mode other
	 * than ONE_TRACK or ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the pendingRequestType values, so the sound type comes from the
	 * code and the track from pendingTrackIndex. A denial starts nothing, and the pending fields
	 * are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestType = - 1;
		pendingTrackIndex = - 1;
	}

	/**
	 * Only expandable playlists are refreshed when coming back: an expanded manager state expands
	 * again, a saved one reloads with the day-long max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// Refresh ads.
			AdManager.resume();

			PlaylistStatus status = Audio492757_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll position is read from the live dialog only while it is shown; otherwise no
	 * position is saved and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		// The last stream URL and the trackInfo fields are saved together, so dialog 2 and the
		// fetch check come back the same after recreation.
		outState.putString("LastBad7Html", lastMetadataHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position.
		if (showingTrackInfo && trackInfoView != null) {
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

		// Track the playlist refresh progress.
		outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and cache services, registers the four local receivers and refreshes the
	 * controls from whatever is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playbackSource = PodcastPreferences.getPlaybackSource(this);

		// The START action binds without asking for playback; serviceBindRequested blocks a second
		// bind until the connection arrives or onStop resets it.
		if (! serviceBound && ! serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.START", null, this, AudioService.class);
			intent.putExtra(PLAYER_TYPE, 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			bindService(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Cache status and delete broadcasts repaint the rows, which show each track's cache
		// state.
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// Register the broadcast receiver for music service events.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		// Register the broadcast receiver for ringtone set operations.
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		// Register the broadcast receiver for playlist events.
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Until the service connects this shows the no-track state; onServiceConnected refreshes
		// again.
		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
	 * services, unregisters all four receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the new playlist.
		if (playlistExpandable && ! Audio492757_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending is unbound too, since serviceBindRequested is set as soon as
		// bindService is called.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so later lookups find the views again; with seekBar null the progress ticker
		// stops rescheduling.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	/**
	 * A swatch of -1 leaves the control bar background alone; the colors are applied again in
	 * every case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
		if (swatchColor != - 1) {
			toolbarColor = swatchColor;
			LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
			if (controlBar != null) {
				controlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** Shows the metadata fetched for a live stream. */
	private static class HtmlResultListener implements HtmlFetchTask.ResultListener {
		/**
		 * The activity is held weakly so a slow fetch does not keep a finished activity alive;
		 * results for a collected activity are dropped.
		 */
		private final WeakReference<Audio492757> ownerRef;
		private final AudioItem item;

		HtmlResultListener(Audio492757 owner, AudioItem item) {
			this.ownerRef = new WeakReference<Audio492757>(owner);
			this.item = item;
		}

		@Override
		public void onResult(ShoutcastInfo result) {
			Audio492757 owner = ownerRef.get();
			if (owner != null) {
				owner.showTrackInfo(item, result);
			}
		}

		@Override
		public void onError(String html, int errorCode) {
		}
	}

	/** Shows the tags read from a track. */
	private static class InfoResultListener implements TrackInfoListener {
		/**
		 * Same weak hold as the stream listener; fetch fields are cleared on the reporting thread,
		 * while the dialog work is posted to the main thread.
		 */
		private final WeakReference<Audio492757> ownerRef;
		private final AudioItem item;

		InfoResultListener(Audio492757 owner, AudioItem item) {
			this.ownerRef = new WeakReference<Audio492757>(owner);
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo result) {
			final Audio492757 owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			final TrackInfo tags = result;
			owner.activeTask = null;
			owner.pendingTrack = null;
			owner.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					owner.removeDialog(3);
					// An empty or missing tag title falls back to the playlist title; null album,
					// artist or year tags are hidden later by onPrepareDialog.
					owner.trackInfoTitle = tags != null && tags.title != null && tags.title.length() > 0
							? tags.title : item.title;
					owner.trackInfoAlbum = tags != null ? tags.album : "";
					owner.trackInfoArtist = tags != null ? tags.artist : "";
					owner.trackInfoYear = tags != null ? tags.year : "";
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					owner.trackInfoScrollY = 0;
					owner.showingTrackInfo = true;
					owner.showDialog(2);
				}
			});
		}
	}

	/** Posted when the asset of a local track could not be opened. */
	private static class AssetErrorRunnable implements Runnable {
		/**
		 * Closes the progress dialog and reports that the selected item could not be read.
		 */
		private final WeakReference<Audio492757> ownerRef;
		private final AudioItem item;

		AssetErrorRunnable(Audio492757 owner, AudioItem item) {
			this.ownerRef = new WeakReference<Audio492757>(owner);
			this.item = item;
		}

		@Override
		public void run() {
			Audio492757 owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/** Posted when no track is selected. */
	private static class NoTrackRunnable implements Runnable {
		/**
		 * Closes the progress dialog when there was no track to look up.
		 */
		private final WeakReference<Audio492757> ownerRef;

		NoTrackRunnable(Audio492757 owner) {
			this.ownerRef = new WeakReference<Audio492757>(owner);
		}

		@Override
		public void run() {
			Audio492757 owner = ownerRef.get();
			if (owner == null) {
				return;
			}
			owner.removeDialog(3);
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's answers. For loaded and expanded playlists, it takes the
	 * playlist from the manager's static slot, applies the stored modes and pushes it to the
	 * service, keeping the current track.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist was loaded from JSON.
				boolean shouldRestartPlayback = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				// shouldRestartPlayback was computed before playlist is replaced, so it compares
				// the service with the old playlist: true when the service had none or had ours.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio492757_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					// Update player controls based on playlist shuffle mode.
					updateShuffleIndicator(getShuffleMode());
					// Update player controls based on playlist repeat mode.
					updateRepeatIndicator(getRepeatMode());
					// A loaded playlist is saved straight back; expanded playlists were already
					// saved by the manager because of SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (shouldRestartPlayback) {
						// Update the service playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshControls();
					// Start blinking if currently paused.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded from JSON - expand it.
				expandPlaylist();
			} else if ("com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist was expanded.
				boolean shouldRestartPlayback = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same steps as a load, without the save, and the refresh progress ends whether or
				// not a playlist came back.
				Playlist expandedPlaylist = Audio492757_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					// Update player controls based on playlist shuffle mode.
					updateShuffleIndicator(getShuffleMode());
					// Update player controls based on playlist repeat mode.
					updateRepeatIndicator(getRepeatMode());
					if (shouldRestartPlayback) {
						// Update the service playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Complete the refresh progress-action now.
				hideRefreshProgress();
			} else if (! "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.abdelbasset.hamouda.Audio492757.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, ending the refresh progress; a status name
				// that is not a PlaylistStatus constant makes valueOf throw.
				String statusKey = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
						}
						break;
						default:
							break;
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
			RecyclerView.Adapter adapter = listView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Same lifecycle as the other receivers: created in onStart when null, unregistered and
	 * cleared in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Updates the controls from player broadcasts, but only while the service's playlist is ours;
	 * events for another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED".equals(action)) {
				// An audio service state changed.
				String stateName = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.STATE");
				intent.getIntExtra(PLAYER_TYPE, 0);
				// The state extra must name a PlayerState constant; valueOf throws for anything
				// else.
				switch (AudioService.PlayerState.valueOf(stateName)) {
					// Preparing shows the pause button ahead of playback and resets the position
					// to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					// The seek bar is looked up again here because onStop may have cleared it; a
					// non-placeholder title is blanked on stop.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					// Playing refreshes everything from the service, which also restarts the
					// progress ticker.
					case Playing: {
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
					break;
					// A pause keeps the current time blinking until playback resumes or stops.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					break;
					default:
						break;
				}
				// Any state change repaints the rows, which show the per-track player state.
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text shows the placeholder; while stopped, a real text is
				// blanked instead of shown, unless the placeholder is already up.
				String titleText = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.NOW_PLAYING_TEXT");
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							titleText = "";
						}
					}
				}
				setTrackTitle(titleText);
			} else if (! "com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dev.app.abdelbasset.hamouda.broadcast.ERROR".equals(action)) {
				// Player errors replace the title with their message; a missing message leaves the
				// title as it is.
				String message = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/** Brings the cache state of the playlist items up to date. */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs on a background thread over the activity's fields and reports through its Boolean
		 * result whether any cache entry changed.
		 */
		Audio492757 activity;

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean changed = false;
			// Needs both the playlist and the cache service; otherwise it reports no change.
			if (activity.playlist != null && activity.cacheService != null) {
				// Get values once to save processing.
				boolean keepCached = CacheSettings.keepCached();
				// The settings are read once before the loop instead of once per item.
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				// With the player known, each pass also marks the live item's play state; without
				// it, only stored files are reconciled.
				if (activity.audioService != null) {
					boolean isCurrentLivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another playlist the empty item stands in for the live one, so no item
					// matches it.
					AudioItem liveItem = isCurrentLivePlaylist ?
						activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Checking isCancelled each round lets onStop end a long pass early.
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameTrack(liveItem);
							// Only items the cache service reports as cached are reconciled.
							// The current-item update below applies to every item.
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// Flagged entries keep their flag only when keepCached is on and
								// the file still exists; otherwise the flag is dropped.
								if (cacheItem.cached) {
									if (! (keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
										// No longer in cache.
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download without the flag is flagged when kept
									// and present, or reset to NONE otherwise; for example
									// keepCached on, file present, state DOWNLOADED gives
									// setFlag(uri, true) and changed true.
									if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
										// Set flag to persist.
										activity.cacheService.setFlag(uri, true);
									} else {
										// No longer in cache.
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued entries are queued again so the
								// queue keeps going; other entries marked playing or streaming
								// that are not the live current item become STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									// Keep the queue running.
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (! isCurrentLivePlaylist || ! isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Update the cache entry for the current track.
							if (isCurrentLivePlaylist && isCurrentItem) {
								// The live current item is marked STREAMING, PLAYING or PAUSED
								// from the player; a stopped player leaves its entry as it was.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Same reconciliation of flags and DOWNLOADED states as above, without any
					// play-state updates.
					int count = activity.playlist.size();
					for (int i = 0; i < count && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (! (keepCached && activity.isCachedFilePresent(cacheItem.fileName))) {
										// No longer in cache.
										activity.cacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.isCachedFilePresent(cacheItem.fileName)) {
										// Set flag to persist.
										activity.cacheService.setFlag(uri, true);
									} else {
										// No longer in cache.
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(changed);
		}

		/**
		 * Repaints the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (! isCancelled() && result && activity.listView != null) {
				RecyclerView.Adapter adapter = activity.listView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
