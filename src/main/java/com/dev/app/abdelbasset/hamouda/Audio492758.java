/*
 * Runs a music screen that shows one playlist in a RecyclerView and sends play, pause, seek,
 * shuffle, repeat, ringtone, share, download and track-info requests to bound services through
 * start intents. The playlist is built in onCreate from resource arrays, or it arrives later
 * through PlaylistManagerReceiver, which replaces the playlist field, syncs it into the player
 * service and refreshes the adapter. onStart binds the services and registers the four local
 * receivers, and onStop releases them, so player broadcasts only reach the controls between those
 * two calls. Previous, next, pause and stop act on the service only while isPlayingThisPlaylist
 * holds; otherwise they move the local cursor or show a toast. Shuffle and repeat choices are
 * stored in a named preferences file and read back whenever a playlist is built or the options
 * menu is prepared.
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

import com.dev.app.abdelbasset.hamouda.AudioService.PlayerState;
import com.dev.app.abdelbasset.hamouda.Playlist.AdvanceReason;
import com.dev.app.abdelbasset.hamouda.Playlist.BuildSource;
import com.dev.app.abdelbasset.hamouda.Playlist.RepeatMode;
import com.dev.app.abdelbasset.hamouda.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Player screen for one fixed playlist. It loads or expands the playlist through
 * Audio492758_PlaylistManager, binds to AudioService for playback and AudioCacheService for
 * downloads, and reflects player broadcasts in the controls and the list.
 */
public class Audio492758 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance of the screen; isParentReachable asks it about this activity with
	 * the "material" key.
	 */
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

	/**
	 * Starts at -1, meaning not yet resolved. onCreate fills it from AppStrings.getAppNameResId,
	 * and both share paths use it to build the app-name fallback text when no item description is
	 * available.
	 */
	int titleResId = -1;

	/**
	 * Holds which set-as action waits for a permission: 1 ringtone, 2 notification sound, 3 alarm
	 * sound. -1 means nothing is pending. It is always reset together with pendingSubCode once a
	 * request is granted, refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index of the item waiting to be set. The permission callback only gets the request
	 * code, so the index has to be kept here until onRequestPermissionsResult or onActivityResult
	 * reads it.
	 */
	private int pendingSubCode = -1;
	
	// These fields keep track of the current track info dialog data
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it, and
	 * onPrepareDialog scrolls back to it after a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Set before the "getting track info" progress dialog (id 3) is shown and cleared when a fetch
	 * finishes or is cancelled.
	 */
	AudioItem pendingItem;				// The audio item we're supposed to be getting metadata for
	// Fetchers
	InfoLoadTask infoTask;
	/**
	 * Compared with an item's uri in isDifferentFromLastBad. When the uri matches, onPrepareDialog
	 * skips the HTML fetch for a live stream and shows the info it already has. It is saved and
	 * restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist can be grown from the resource arrays through the playlist manager.
	 * Such playlists are loaded from and saved to Audio492758_playlist.json and get a refresh menu
	 * item.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshAdapter or player connection starts track 0 and then clears the
	 * flag. onCreate resets it to false. An autoplay track takes priority over it in both places.
	 */
	private boolean needsReload;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs with needRefresh set. While a load or expansion runs,
	 * its action view is expanded as a busy indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a busy indicator was requested before the menu item existed.
	 * onCreateOptionsMenu then expands the item once it is created. The value is saved across
	 * restarts as "StartProgressWhenActionReady".
	 */
	private boolean refreshing;
	/**
	 * Decides whether the options menu keeps the refresh item. It is true only when the playlist
	 * is expandable.
	 */
	private boolean needRefresh;
	
	/**
	 * Reread from PodcastPreferences in every onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	
	// Get the services we will be using
	private AudioService audioService;
	/**
	 * Each receiver field is null while unregistered. onStart registers a receiver only when its
	 * field is null, and onStop unregisters it and nulls the field, so a receiver is never
	 * registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Set by cacheConnection. onStart binds the cache service only while it is false, and onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	/**
	 * A fresh task is started on every cache connection. onStop cancels it so a running pass stops
	 * between items.
	 */
	private PlaylistCacheTask cacheTask;

	private View trackInfoView;
	private Playlist playlist;
	private IAudioCacheService cacheBinding;

	/**
	 * True from the moment bindService is called until onStop. It stops onStart from binding a
	 * second time while a connection is still pending, and it tells onStop to unbind even if
	 * onServiceConnected has not run yet.
	 */
	private boolean serviceBinding = false;
	private Toast toast = null;

	private boolean serviceBound = false;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra; -1 means none. The player
	 * connection or refreshAdapter consumes it once and removes the extra, so a recreated activity
	 * does not start the track again.
	 */
	private int autoPlayTrack = -1;
	
	private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. Several paths compare it with R.string.no_track to decide
	 * whether a real title is showing before they overwrite it.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which context actions
	 * onContextItemSelected will run.
	 */
	private boolean alarmEnabled = true;
	private boolean showShareAction = true;
	private boolean shareEnabled = true;
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;

	/**
	 * Flipped on every blink tick. The time label is made visible when the flag is true and hidden
	 * when it is false, so two ticks make one on-off cycle.
	 */
	private boolean blinkState = false;
	private final Handler handler = new Handler();
	private int rotationValue = -1;
	/**
	 * Once the cache service connects, the screen keeps a direct reference to it and then runs
	 * PlaylistCacheTask to line up cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			// The binder is cast to ServiceBinder and its serviceRef dereferenced to reach the
			// service object itself.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio492758_cache.dat");
			// The task starts only after the two cache-file calls, so it inspects the cache as
			// those calls leave it.
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio492758.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Flashes the current-time label while playback is paused. stopBlink halts it and leaves the
	 * label visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * On connection, the screen refreshes its controls, starts the pause blink if needed, and
	 * makes sure the service and the screen share one playlist. It then consumes a pending
	 * autoplay or reload request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			// A pause that started before this screen bound is shown by the blinking time label,
			// just as a live Paused broadcast would show it.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				// This local shadows the field; the field is reached through Audio492758.this.
				Playlist playlist = audioService.getPlaylist();
				// The service already holds a non-empty playlist. It is adopted only when isSameAs
				// says it is this screen's playlist; otherwise the service is left alone.
				if (playlist != null && playlist.size() != 0) {
					if (Audio492758.this.playlist.isSameAs(playlist)) {
						// After this assignment the screen and the service hold the same Playlist
						// object, so index and state changes made by the service show up in this
						// screen's list.
						Audio492758.this.playlist = playlist;
						// Player type 0 and auto-resume off hand the playlist over without starting
						// playback.
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it is given this screen's
					// playlist.
					audioService.setPlaylist(Audio492758.this.playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// An explicit autoplay track wins over a reload request. Both cases clear
				// needsReload so track 0 does not start afterwards.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					getIntent().removeExtra("AutoPlayTrack");
					needsReload = false;
				} else if (needsReload) {
					playTrack(0);
					needsReload = false;
				}
			}
			// Saved preferences decide the icons, not the adopted playlist's own modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Polls the player once per second to move the seek bar and the time label. It stops
	 * rescheduling itself as soon as the service reports it is not playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				// Example: a position of 65000 ms sets the bar to 65000 and the label to
				// TimeFormatter's text for that value.
				final int position = audioService.getCurrentPosition();
				// getCurrentPosition returns -1 when no position is known; the label then falls back to
				// "0:00".
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// SeekBar clamps -1 to its minimum, so the bar shows the start.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Gets a formatted string that describes the audio item. The return value
	 * is suitable for sharing.
	 */
	private String describeItem(final AudioItem audioItem) {
		// Builds the text inside the listening_to string. Example: title "Song", artist "A", no
		// album and year "2001" gives "Song (A, 2001)". A remote item then gets a space and its
		// uri appended. With no title, the uri alone is used. If both are missing, an empty string
		// is formatted.
		String description = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				String s = title;
				// The bracket part lists artist, album and year in that order, joined by ", ", and
				// is left out entirely when all three are empty.
				if (hasArtist || hasAlbum || hasYear) {
					String detailed = s + " (";
					if (hasArtist) {
						detailed += artist;
						if (hasAlbum) {
							detailed = detailed + ", " + album;
						}
						if (hasYear) {
							detailed = detailed + ", " + year;
						}
					} else if (hasAlbum) {
						detailed += album;
						if (hasYear) {
							detailed = detailed + ", " + year;
						}
					} else if (hasYear) {
						detailed += year;
					}
					s = detailed + ")";
				}
				description = s;
				// For remote items the uri is appended so the person receiving the share can open
				// the stream.
				if (audioItem.isRemote()) {
					if (s.length() > 0) {
						description = s + " ";
					} else {
						description = s;
					}
					description += audioItem.uri;
				}
			} else {
				if (audioItem.uri != null) {
					if (audioItem.uri.length() > 0) {
						description = audioItem.uri;
					}
				}
			}
		}
		return this.getString(R.string.listening_to, new Object[] { description });
	}

	/**
	 * Runs a set-as request once WRITE_EXTERNAL_STORAGE is granted. If the permission is missing,
	 * it shows a rationale dialog or asks directly, and onRequestPermissionsResult finishes the
	 * job with the same request code. If the permission is already held, it maps request codes 1,
	 * 2 and 3 to ringtone types 1, 2 and 4. Example: requestCode 3 with subCode 5 sets item 5 as
	 * the alarm sound.
	 */
	private void requestSetAs(final int requestCode, final int subCode) {
		this.pendingRequestCode = requestCode;
		this.pendingSubCode = subCode;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						switch (n) {
							// Any other button, or cancelling the dialog, drops the pending request.
							case DialogInterface.BUTTON_POSITIVE: {
								// The field is read rather than the parameter because this
								// listener runs later; the rationale dialog does not change the
								// value in between.
								ActivityCompat.requestPermissions(Audio492758.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								return;
							}
							default: {
								Audio492758.this.pendingRequestCode = -1;
								Audio492758.this.pendingSubCode = -1;
								return;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingSubCode = -1;
					}
				});
			} else {
				// No rationale is needed, so the system dialog appears at once. The pending codes
				// stay set for the callback to read.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		} else {
			// Request code 3 maps to type 4 because typeLabel and SetRingtoneService use 4 for the
			// alarm sound.
			switch (requestCode) {
				default: {
					break;
				}
				case 1: {
					setRingtoneFromItem(subCode, 1);
					break;
				}
				case 2: {
					setRingtoneFromItem(subCode, 2);
					break;
				}
				case 3: {
					setRingtoneFromItem(subCode, 4);
					break;
				}
			}
			this.pendingRequestCode = -1;
			this.pendingSubCode = -1;
		}
	}

	/**
	 * Starts a playlist load.
	 * @param maxAgeMillis
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		// Sends a LOAD request to the playlist manager for Audio492758_playlist.json. onCreate
		// passes 86400000 ms, one day, on a normal start and 0 when a track info dialog is being
		// restored; onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED,
		// PLAYLIST_NOT_LOADED or ERROR broadcast to PlaylistManagerReceiver.
		final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.action.LOAD", (Uri)null, this, Audio492758_PlaylistManager.class);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492758_playlist.json");
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Takes fetched info for an item and shows it in dialog 2. It clears the pending fetch at
	 * once, then posts the UI work to the handler: it removes progress dialog 3, fills the
	 * trackInfo fields and shows dialog 2, whose views onPrepareDialog fills from those fields.
	 * Artist, album and year are blanked, so only the title, the stream block and the description
	 * can appear.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		this.pendingItem = null;
		this.infoTask = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String trackInfoShoutcast;
					// ShoutcastInfo.empty() is compared by reference, so only that exact instance
					// counts as no stream data.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						final String property = System.getProperty("line.separator");
						// Example: item title "Radio" with song title "Tune" becomes "Radio", two
						// line separators, then "Tune".
						if (shoutcastInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + property + property + shoutcastInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// One line per figure: online or offline status (serverStatus non-zero
						// means online), current and unique listeners, peak listeners, max
						// listeners and bitrate.
						trackInfoShoutcast = getString(shoutcastInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + getString(R.string.metadata_current_listeners, new Object[] { shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners }) + property + getString(R.string.metadata_peak_listeners, new Object[] { shoutcastInfo.peakListeners }) + property + getString(R.string.metadata_max_listeners, new Object[] { shoutcastInfo.maxListeners }) + property + getString(R.string.metadata_bitrate, new Object[] { shoutcastInfo.bitrate });
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					Audio492758.this.trackInfoShoutcast = trackInfoShoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the shuffle mode and shows the given message, if any.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String s) {
		// Sets the mode on both the screen's playlist and the service's playlist. The service's
		// list is shuffled only when its order differs from the screen's, or when the screen has
		// no playlist, so a list whose order already matches the freshly shuffled one is not
		// shuffled a second time. The mode is persisted as the enum name under PLAYLIST_MODE.
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		} else {
			playlist = null;
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIcon(shuffleMode);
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
	 * Draws the shuffle button. SHUFFLE only changes the tint to the active colour and keeps
	 * whatever drawable is set. SEQUENTIAL and any other value reset the drawable and use the
	 * inactive colour.
	 */
	private void updateShuffleIcon(final ShuffleMode shuffleMode) {
		final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sets the repeat mode and shows the given message, if any.
	 */
	private void setRepeatMode(final RepeatMode defaultRepeatMode, final String s) {
		// The service gets the mode through setRepeatMode, while the screen's playlist gets it as
		// a plain field. The enum name is stored under REPEAT_MODE for getSavedRepeatMode.
		if (this.audioService != null) {
			this.audioService.setRepeatMode(defaultRepeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = defaultRepeatMode;
		}
		this.updateRepeatIcon(defaultRepeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", defaultRepeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * ONE_TRACK gets its own repeat-one drawable. OFF and ALL_TRACKS share the plain repeat
	 * drawable and differ only in tint: inactive for OFF, active for ALL_TRACKS.
	 */
	private void updateRepeatIcon(final RepeatMode repeatMode) {
		final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
				case OFF: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id it receives.
	 * The cancel listener covers Back and taps outside the dialog.
	 */
	private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * The pause button shows only while the service is playing this screen's playlist; in every
	 * other case the play button shows. Both views are looked up lazily and then cached in fields.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean showPause = playing && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false for a null uri. Example: when lastBadHtml equals "x", the uri "x" gives false
	 * and "y" gives true.
	 */
	private boolean isDifferentFromLastBad(final String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}

	// true if the cached file at the given path exists
	private boolean isCachedFileAvailable(final String path) {
		// Resolves the cache entry's file name to a path through the cache service and checks that
		// the file exists on disk. It is false when the cache service is not bound or the name is
		// null or empty. PlaylistCacheTask calls it from its background thread.
		return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * One Toast object is reused, so a new message replaces the text of the visible one instead of
	 * queueing behind it.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * On OK, opens the system screen for the write-settings permission, and the result arrives in
	 * onActivityResult with request code 50. That handler retries requestSetAs with the codes
	 * saved here. Cancel or Back clears them.
	 */
	private void requestWriteSettings(final int requestCode, final int subCode) {
		this.pendingRequestCode = requestCode;
		this.pendingSubCode = subCode;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int n) {
				switch (n) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dev.app.abdelbasset.hamouda"));
						Audio492758.this.startActivityForResult(intent, 50);
						return;
					}
					default: {
						Audio492758.this.pendingRequestCode = -1;
						Audio492758.this.pendingSubCode = -1;
						return;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingSubCode = -1;
			}
		});
	}

	/**
	 * The view is looked up only once; onStop does not clear this cached reference.
	 */
	private void setTotalTime(final String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Derives a secondary colour from the toolbar theme. The input comes back unchanged when the
	 * theme attribute resolves to 0.
	 */
	private int blendColor(final int color) {
		int blended = color;
		final int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeAttrId != 0) {
			blended = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeAttrId), color);
		}
		return blended;
	}

	/**
	 * Both colours are overwritten by applyThemeColors, which runs at the end of onCreate and
	 * again whenever the toolbar swatch is ready.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Sets the active colour either from the given value or, when n is -1, from the toolbar
	 * theme's primary colour. The inactive colour is derived from it. Play, pause, previous, next
	 * and the time and title texts get the active colour. The shuffle and repeat indicators start
	 * with the inactive colour until their update methods recolour them.
	 */
	private void applyThemeColors(int n) {
		if (n == -1) {
			final int themeAttrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeAttrId != 0) {
				n = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeAttrId));
				this.activeColor = n;
			}
		} else {
			this.activeColor = n;
		}
		this.inactiveColor = this.blendColor(this.activeColor);
		final ImageView imageView = (ImageView)this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView viewById = (TextView)this.findViewById(R.id.track_title);
		if (viewById != null) {
			viewById.setTextColor(this.activeColor);
		}
		final TextView viewById2 = (TextView)this.findViewById(R.id.time_current);
		if (viewById2 != null) {
			viewById2.setTextColor(this.activeColor);
		}
		final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
		if (imageView4 != null) {
			imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (imageView5 != null) {
			imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (imageView6 != null) {
			imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView viewById3 = (TextView)this.findViewById(R.id.time_total);
		if (viewById3 != null) {
			viewById3.setTextColor(this.activeColor);
		}
	}

	/**
	 * Asks SetRingtoneService to install the item at itemIndex as ringtone type ringtoneType (1,
	 * 2 or 4). Each failed check shows a long toast and starts nothing. Needs mounted external
	 * storage and a playlist, and the index must be valid and not a live stream.
	 */
	private void setRingtoneFromItem(final int itemIndex, final int ringtoneType) {
		// Each failed check returns before SetRingtoneService is started.
		boolean allowed = false;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem itemAt;
				if (this.playlist.isValidIndex(itemIndex)) {
					itemAt = this.playlist.getItem(itemIndex);
				} else {
					itemAt = null;
				}
				if (itemAt != null) {
					if (itemAt.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.typeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are always allowed. A phone ringtone (type 1)
					// needs telephony, and hasTelephony also counts a device without a
					// TelephonyManager as having it.
					if (this.hasTelephony() || ringtoneType != 1) {
						allowed = true;
					}
					if (!allowed) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService does the work with the item, the playlist's folder and
					// the type. SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR
					// actions.
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM", itemAt);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.typeLabel(ringtoneType) }), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looked up lazily. The blink timer and stopBlink use the same cached view.
	 */
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then, if the adapter holds an item at that index and the service
	 * is known, hands the playlist to the service and starts it with a play intent carrying the
	 * index. Without a service only the cursor moves. The title view is dropped so the next
	 * setTrackTitle looks it up again.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		final AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItem(currentIndex) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setAutoResume(false);
			// The action and the class both come from the service object, so the intent always
			// targets the running service's own play action.
			final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
			intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.serviceBinding = true;
				// Binding with the play intent creates the connection whose callback then syncs
				// the controls.
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.syncPlayerUi();
			}
		}
	}

	/**
	 * Creates the event name used for analytics tracking.
	 */
	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Returns the name of the given ringtone type as a string.
	 * @param type the ringtone type
	 */
	private String typeLabel(final int type) {
		// Maps the set-as types 1, 2 and 4 to their display strings for the error toasts. Any
		// other value throws IllegalArgumentException.
		int resId;
		switch (type) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
			case 1: {
				resId = R.string.ringtone;
				break;
			}
			case 2: {
				resId = R.string.notification_sound;
				break;
			}
			case 4: {
				resId = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(resId);
	}

	/**
	 * The text is stored even when the view is missing, so onSaveInstanceState can still persist
	 * it.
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
	 * Expands the playlist by loading tracks from resource files.
	 */
	private void expandPlaylist() {
		// Builds an empty automatic playlist with the saved modes and this class name as id, and
		// publishes it as the manager's current playlist. It then asks the manager to expand it
		// from the four resource arrays and save the result to Audio492758_playlist.json. The busy
		// indicator stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
		final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio492758_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		// Same key as the resource playlist built in onCreate, so both construction paths describe
		// the same list.
		playlistBuilder.key = "Audio492758/playlist_927445_532887_492758";
		playlistBuilder.buildSource = BuildSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getSavedShuffleMode();
		playlistBuilder.repeatMode = this.getSavedRepeatMode();
		playlistBuilder.playlistId = this.getClass().getName();
		// The playlist is published before startService so it is already in place when the EXPAND
		// request is sent.
		Audio492758_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492758_track_files);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492758_track_titles);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492758_track_descriptions);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492758_track_types);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492758_playlist.json");
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshItem();
	}

	/**
	 * Creates the adapter the first time; after that it only swaps the playlist into it. It
	 * restores the scroll position saved by savePlaylistState, then decides whether to start
	 * playback.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio492758));
			} else {
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(this.playlist);
				}
			}
			// These are the activity-private preferences, a different file from getPrefs, which
			// holds the modes.
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			if (this.playlist != null && this.audioService != null) {
				if (this.autoPlayTrack >= 0) {
					final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
					// Playback is started only if the service is stopped, or is paused on
					// another playlist. This way a track the user is already playing is not
					// restarted.
					if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
						this.playTrack(this.autoPlayTrack);
					}
					this.autoPlayTrack = -1;
					this.getIntent().removeExtra("AutoPlayTrack");
				} else {
					// Returning early only happens when needsReload is already false, so skipping
					// the reset below changes nothing.
					if (!this.needsReload) {
						return;
					}
					final boolean samePlaylist2 = this.playlist.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist2) {
						this.playTrack(0);
					}
				}
				this.needsReload = false;
			}
		}
	}

	// returns the settings that control playback
	private SharedPreferences getPrefs() {
		// A named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
		// activity-private file that holds listIndex, playerState and currentTrack.
		return this.getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity", Context.MODE_PRIVATE);
	}

	// gets the saved repeat mode from settings
	private RepeatMode getSavedRepeatMode() {
		// A missing key reads as OFF. The fallback to the playlist or the service is reached only
		// when getPrefs returns null. valueOf throws IllegalArgumentException for a stored string
		// that is not a constant name. Example: a stored "ONE_TRACK" returns RepeatMode.ONE_TRACK.
		final SharedPreferences prefs = this.getPrefs();
		RepeatMode mode;
		if (prefs != null) {
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	// gets the saved shuffle mode from settings
	private ShuffleMode getSavedShuffleMode() {
		// Works like getSavedRepeatMode: a missing key reads as SEQUENTIAL, and the playlist or
		// service is consulted only when getPrefs returns null.
		final SharedPreferences prefs = this.getPrefs();
		ShuffleMode mode;
		if (prefs != null) {
			mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// saves the track number of the topmost visible item in the list
	// and the current playback state.
	private void savePlaylistState() {
		// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible; that is
		// stored as 0. The player state and current index are saved only when a playlist exists.
		if (this.layoutManager != null) {
			int completelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (completelyVisibleItemPosition == -1) {
				completelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", completelyVisibleItemPosition);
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
	 * False whenever the service or the playlist is missing. Whether the two playlists are the
	 * same is left to Playlist.isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so the answer is true. From API
	 * 23 it depends on Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager counts as telephony, so only a reported PHONE_TYPE_NONE disables
	 * the ringtone option.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Without a menu item, refreshing stays true so onCreateOptionsMenu can show the indicator
	 * later. With the item present, the action view is expanded at once and the flag is cleared.
	 */
	private void showRefreshItem() {
		this.refreshing = (this.refreshMenuItem == null);
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
		}
	}

	/**
	 * Collapses the busy indicator, if the item exists, and drops any deferred request.
	 */
	private void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshing = false;
	}

	/**
	 * Finds the seek bar again on every call, because onStop nulls it. When the service is not
	 * playing this playlist, the controls are reset to an idle "no track" state. Otherwise the bar
	 * gets the duration as its max, the position and labels are filled, polling starts while
	 * playing, and a seek listener is installed.
	 */
	private void syncPlayerUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				this.setTrackTitle(this.getString(R.string.no_track));
				this.stopBlink();
				// Rows are repainted because their per-track state depends on whether this
				// playlist is the one playing.
				final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				// Before the service has started a track, the bar is enabled but left at 0, and
				// the labels are not touched.
				if (this.audioService.hasStarted()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service text replaces the title only when no real title is showing, so a
					// title set by a broadcast is not overwritten here.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags are handled. The service seeks only when it is playing
						// this playlist; otherwise only the label follows the thumb.
						if (fromUser && audioService != null) {
							if (Audio492758.this.isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							Audio492758.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
					
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	// saves the playlist
	private void savePlaylist() {
		// Publishes the screen's playlist as the manager's current playlist and asks the manager
		// to save it to Audio492758_playlist.json. Completion arrives as a PLAYLIST_SAVED
		// broadcast, which the receiver ignores.
		final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.action.SAVE", (Uri)null, this, Audio492758_PlaylistManager.class);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492758_playlist.json");
		Audio492758_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	// when the service is already playing an equivalent playlist.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.resetShuffleState();
				// When the service's playlist already equals the screen's, the search for the
				// playing track is skipped and only the state is copied.
				if (!servicePlaylist.isEqualTo(this.playlist)) {
					// The service is playing a different playlist, so the method returns without
					// replacing it.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Example: if the service's index is 3 but item 3 is not what the service is
					// actually playing, the new list is searched for the current item, first by
					// item and then by uri. The index is applied only when it is valid in the new
					// list.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Carries the service's player state into the new list so rows show the right play
				// or pause state.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 0;
		}
	}

	/**
	 * Stopping only happens when the label exists, and the label is left visible so a pause blink
	 * never leaves it hidden.
	 */
	private void stopBlink() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as a row with no adapter position, are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the playlist index, and onContextItemSelected reads both back. Invalid
	 * indexes produce an empty menu. The info entry needs a non-null item, and the ringtone entry
	 * needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu contextMenu, final int i) {
		if (this.playlist != null && this.playlist.isValidIndex(i)) {
			final AudioItem itemAt = this.playlist.getItem(i);
			if (itemAt != null) {
				contextMenu.setHeaderTitle(itemAt.title);
				contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio492758_activity_title);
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
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachability.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettings. If the permission is now granted and both
	 * pending codes are set, requestSetAs runs again and may still ask for storage. If the
	 * permission is still missing, the request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != -1 && this.pendingSubCode != -1) {
					this.requestSetAs(this.pendingRequestCode, this.pendingSubCode);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingSubCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Gets called when the user clicks on one of the Play, Pause, etc. buttons. Tells the
	 * audio service to carry out the action.
	 */
	@Override
	public void onClick(final View view) {
		// Play always sends the playlist to the service with the current index, or 0 when there is
		// no playlist. Previous and next ask the service only while it plays this playlist;
		// otherwise they move the local cursor and repaint the list without starting playback.
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
					intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.currentIndex() : 0);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes, based on the saved value rather than the
				// playlist field.
				if (this.getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: a saved
				// ONE_TRACK becomes ALL_TRACKS with the "repeating all songs" toast.
				switch (this.getSavedRepeatMode()) {
					case OFF: {
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set by onCreateItemContextMenu or the adapter, and the
		// group id selects the action. Handled groups return true; unknown groups and an item id
		// of -1 go to the superclass. Example: group 3 with id 5 sets track 5 as the alarm sound
		// after both permission checks.
		final int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1: {
					if (this.ringtoneEnabled) {
						// Write-settings permission is checked first. When it is missing, the
						// request detours through the system settings screen and resumes in
						// onActivityResult.
						if (this.canWriteSettings()) {
							this.requestSetAs(1, itemId);
						} else {
							this.requestWriteSettings(1, itemId);
						}
					}
					break;
				}
				case 2: {
					if (this.notificationEnabled) {
						if (this.canWriteSettings()) {
							this.requestSetAs(2, itemId);
						} else {
							this.requestWriteSettings(2, itemId);
						}
					}
					break;
				}
				case 3: {
					if (this.alarmEnabled) {
						if (this.canWriteSettings()) {
							this.requestSetAs(3, itemId);
						} else {
							this.requestWriteSettings(3, itemId);
						}
					}
					break;
				}
				case 4: {
					if (this.shareEnabled) {
						Intent intent = null;
						if (this.playlist != null) {
							final AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								String string = this.describeItem(audioItem);
								// Fallback text naming the app, used when the description comes
								// back empty.
								if (string.length() == 0) {
									string = this.getString(R.string.listening_to, AppStrings.getAppName(this, this.titleResId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", string);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							this.startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// onPrepareDialog reads pendingItem to choose and start the fetcher,
							// so it has to be set before showDialog.
							this.pendingItem = audioItem;
							this.showDialog(3);
						}
					}
					break;
				}
				// Downloads the track and plays it when the download finishes. A PendingIntent for
				// AudioService's play action carries the index, player type, playlist id, manager
				// prefix, optional title and a nested PendingIntent that reloads the playlist.
				// Each PendingIntent gets its own code from RequestCodes.next(), because
				// PendingIntents with the same code and an equal intent would share one instance.
				case PlaylistAdapter.DOWNLOAD_AND_PLAY: {
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							final int nextId = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String title = audioItem.title;
							final Intent playIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_MANAGER_PREFIX", Audio492758_PlaylistManager.getActionPrefixForStatic());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TITLE", title);
							}
							final Intent loadIntent = Audio492758_PlaylistManager.createLoadIntent(this, "Audio492758_playlist.json");
							playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent service = PendingIntent.getService(this, nextId, playIntent, 0);
							if (service != null) {
								// With the cache service bound, the download is started directly;
								// otherwise a DOWNLOAD start intent carries the same autoplay
								// PendingIntent.
								if (this.audioCacheService != null) {
									this.audioCacheService.startDownload(audioItem.uri, false, true, service);
								} else {
									final Intent downloadIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT", service);
									this.startService(downloadIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Queues a download without playing it. Live streams and items that are not
				// cacheable are skipped.
				case PlaylistAdapter.DOWNLOAD: {
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.queueDownload(audioItem.uri);
							} else {
								final Intent downloadIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
					break;
				}
				// Cancelling needs a bound cache service; otherwise nothing happens.
				case PlaylistAdapter.CANCEL_DOWNLOAD: {
					if (this.playlist != null && this.audioCacheService != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case PlaylistAdapter.PLAY:
				case PlaylistAdapter.RESUME: {
					this.playTrack(itemId);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				}
				case PlaylistAdapter.PAUSE: {
					// Pause and stop act only when the chosen row is the service's current track
					// in this same playlist, so a menu on another row cannot pause what is
					// playing.
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass()));
					}
					break;
				}
				case PlaylistAdapter.STOP: {
					if (this.audioService != null && this.playlist != null
							&& this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
						this.audioService.playerType = 0;
						this.audioService.setAutoResume(false);
						this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
					}
					break;
				}
				case PlaylistAdapter.RESTART: {
					// For the service's current track, restart seeks to 0 and resets the stored
					// progress. For any other track only the stored progress is reset, which needs
					// the cache service. Rows are repainted only when something was reset.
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
						} else if (this.audioCacheService != null) {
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
				// Deletes the cached copy directly when the cache service is bound, or through a
				// DELETE start intent when it is not.
				case PlaylistAdapter.DELETE_DOWNLOAD: {
					if (this.playlist != null) {
						final AudioItem audioItem = this.playlist.getItem(itemId);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCached(audioItem.uri);
							} else {
								final Intent deleteIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
								this.startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order: the controls stub is inflated, buttons and the list are wired, saved state
		// is restored, the autoplay extra is read, the playlist source is chosen, and the theme
		// colours are applied last.
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio492758_activity_title);
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID as the inflated id, the inflated layout keeps the id written in its
			// own XML.
			viewStub.setInflatedId(-1);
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
		if (this.titleResId == -1) {
			this.titleResId = AppStrings.getAppNameResId(this);
		}
		
		boolean showingInfo;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.<AudioItem>getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as showing info, so the load below uses a max
			// age of 0.
			if (this.pendingItem != null) {
				showingInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			if ((this.statusText = savedInstanceState.getString("StatusText")) != null) {
				this.setTrackTitle(this.statusText);
			}
			this.refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// The extra is removed only after the track has started, so it survives a recreation
			// that happens before the service connects.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.needsReload = false;
		// If the manager is already loading or expanding, for example after a rotation, no second
		// request is sent. The running one will reach PlaylistManagerReceiver.
		if (!Audio492758_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492758_track_types, R.array.Audio492758_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Example: a fresh start passes 86400000 ms, one day. A restart while the track
				// info dialog or its fetch is active passes 0.
				this.startPlaylistLoad(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
			} else {
				// Playlist is not expandable... use the tracks from
				// the resources
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.key = "Audio492758/playlist_927445_532887_492758";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.withResources(this, R.array.Audio492758_track_files, R.array.Audio492758_track_titles, R.array.Audio492758_track_descriptions, R.array.Audio492758_track_types);
				resourceBuilder.buildSource = BuildSource.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getSavedShuffleMode();
				resourceBuilder.repeatMode = this.getSavedRepeatMode();
				resourceBuilder.playlistId = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshAdapter();
			}
		} else {
			// The playlist manager is already loading or expanding the playlist.
			if (savedInstanceState == null) {
				// On a restored start the flags from the saved state are kept, so they are
				// recomputed only on a fresh start.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio492758_track_types, R.array.Audio492758_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			// Shows the busy indicator during an expansion; PLAYLIST_EXPANDED or ERROR_EXPANDING
			// hides it.
			if (Audio492758_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.rotationValue = defaultDisplay.getRotation();
		}
		// -1 tells applyThemeColors to take the colour from the toolbar theme.
		this.applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog and
		// onSaveInstanceState can reach it. OK and cancel both clear showingTrackInfo. Dialog 3 is
		// the indeterminate "getting track info" progress dialog.
		switch (id) {
			case 2: {
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int number) {
						Audio492758.this.showingTrackInfo = false;
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						Audio492758.this.showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running fetch and clears pendingItem, so no late result
				// reaches the dialog.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						// Only acts while a fetch is running. Once showTrackInfo has cleared
						// infoTask, cancelling leaves the state alone.
						if (Audio492758.this.infoTask != null) {
							Audio492758.this.infoTask.cancel(true);
							Audio492758.this.infoTask = null;
							Audio492758.this.pendingItem = null;
							Audio492758.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater supportMenuInflater = this.getMenuInflater();
		supportMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshing) {
				this.showRefreshItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(supportMenuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The info fetch is cancelled and the blink stopped. Bindings and receivers were already
		// released in onStop, and the service reference is dropped here.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.blinkTimer.stop();
		this.audioService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		// Items left unhandled fall through to the superclass. The shuffle items keep handled
		// false, so they reach it too after the mode changes.
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position first so refreshAdapter can restore it after the
				// expansion.
				this.savePlaylistState();
				this.expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share: {
				String s = "";
				// The service's now-playing text is preferred, with the uri appended for a remote
				// item. If the service has not started, the playlist's current item is described
				// instead. An empty result falls back to the app name.
				if (this.audioService != null && this.audioService.hasStarted()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						s = this.getString(R.string.listening_to, new Object[] { trackTitle });
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.currentIndex() != -1) {
					s = this.describeItem(this.playlist.getCurrentItem());
				}
				String shareText = s;
				if (s.length() == 0) {
					shareText = this.getString(R.string.listening_to, AppStrings.getAppName(this, this.titleResId));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(intent);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat items are handled only when a playlist exists; otherwise they pass to
				// the superclass.
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}
	
	/**
	 * Saves the scroll position when the activity gets paused.
	 */
	@Override
	protected void onPause() {
		// Writes listIndex, which refreshAdapter reads back to restore the scroll position.
		super.onPause();
		this.savePlaylistState();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 3 this picks a fetcher for pendingItem and stores it in infoTask so the
		// cancel listener can stop it. For dialog 2 it fills the views from the trackInfo fields.
		super.onPrepareDialog(id, dialog);
		if (id != 2) {
			if (id != 3) {
				return;
			} else {
				final AudioItem audioItem = this.pendingItem;
				if (audioItem != null) {
					// Live streams use HtmlFetchTask, unless the uri equals lastBadHtml; then the
					// info runnable is posted directly without a fetch.
					if (audioItem.type.isLiveStream()) {
						if (this.isDifferentFromLastBad(audioItem.uri)) {
							this.pendingItem = audioItem;
							final HtmlFetchTask fetcher = new HtmlFetchTask(new Audio492758DetailsListener(this, audioItem));
							infoTask = fetcher;
							fetcher.execute(new String[] { audioItem.uri });
						} else {
							this.handler.post(new Audio492758ShowInfoRunnable(this, audioItem));
						}
						return;
					}
					this.pendingItem = audioItem;
					final TrackInfoListener infoListener = new Audio492758TrackInfoListener(this, audioItem);
					// Asset items are read through an AssetFileDescriptor, which needs the
					// playlist folder joined to the uri.
					if (audioItem.isAsset()) {
						final AssetInfoTask assetInfoFetcher = new AssetInfoTask(infoListener);
						infoTask = assetInfoFetcher;
						try {
							String uri = audioItem.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
								uri = folder + "/" + uri;
							}
							assetInfoFetcher.execute(new AssetFileDescriptor[] { this.getAssets().openFd(uri) });
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and a
							// toast runnable is posted; no task runs.
							ex.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio492758ToastRunnable(this));
							}
						}
						return;
					}
					// All other items, local or remote files, are read by StreamInfoTask from the
					// uri.
					final StreamInfoTask fileInfoFetcher = new StreamInfoTask(infoListener);
					infoTask = fileInfoFetcher;
					fileInfoFetcher.execute(new String[] { audioItem.uri });
				} else {
					if (this.handler != null) {
						// With no item to fetch, the progress dialog is removed and an error toast
						// shown, posted to the handler so it runs after preparation finishes.
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								Toast.makeText(Audio492758.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				return;
			}
		} else {
			// Each section has a heading, a divider line and a text. A section shows only when its
			// field is non-empty and is hidden entirely otherwise.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = this.trackInfoTitle;
					// A missing or empty title shows the "track has no title" string instead of a
					// blank line.
					if (text == null || text.length() <= 0) {
						text = this.getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
				final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
				} else {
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
				final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
				final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
				} else {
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
				final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
				final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
				} else {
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
				final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
				} else {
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
				final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (viewById9 != null) {
						viewById9.setVisibility(View.VISIBLE);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(View.VISIBLE);
					}
					if (textView6 != null) {
						textView6.setText(this.trackInfoDescription);
						textView6.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog lays out the new
							// text; scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio492758.this.trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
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
				return;
			}
		}
	}

	// Checks the current shuffle and repeat modes in their submenus.
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Checks the shuffle submenu entry that matches the saved mode.
				final MenuItem item2 = subMenu.findItem((this.getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item2 != null) {
					item2.setChecked(true);
				}
			}
		}
		final MenuItem item3 = menu.findItem(R.id.repeat_mode);
		if (item3 != null) {
			final SubMenu subMenu2 = item3.getSubMenu();
			if (subMenu2 != null) {
				// OFF is the default choice, used for any mode other than ALL_TRACKS or ONE_TRACK.
				int n = R.id.repeat_mode_off;
				switch (this.getSavedRepeatMode()) {
					case ALL_TRACKS: {
						n = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						n = R.id.repeat_mode_single;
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

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, using the index kept in
		// pendingSubCode. A refusal does nothing. The pending codes are cleared on every path.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingSubCode, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingSubCode, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtoneFromItem(this.pendingSubCode, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		this.pendingRequestCode = -1;
		this.pendingSubCode = -1;
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, the saved manager status decides what happens: EXPANDED
		// expands again and SAVED reloads with a one-day max age. Any other status leaves the list
		// as it is.
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus status = Audio492758_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the refresh state and the status text.
	 */
	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		// A pending item is saved only while a fetch runs; onCreate treats its presence as an
		// unfinished info request.
		if (this.pendingItem != null) {
			state.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		state.putString("LastBad7Html", this.lastBadHtml);
		state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
			if (viewById != null) {
				// The scroll is read from the live view here because the field only changes when
				// the dialog is saved.
				this.trackInfoScrollY = viewById.getScrollY();
				state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", this.trackInfoTitle);
		state.putString("TrackInfoAlbum", this.trackInfoAlbum);
		state.putString("TrackInfoArtist", this.trackInfoArtist);
		state.putString("TrackInfoYear", this.trackInfoYear);
		state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		state.putString("TrackInfoDescription", this.trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", this.refreshing);
		state.putBoolean("NeedRefreshAction", this.needRefresh);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		state.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to the audio service if not already bound, registers the broadcast receivers
	 * and updates the player controls.
	 */
	@Override
	protected void onStart() {
		// Binds the player service if not bound or binding, and the cache service, and registers
		// the four local receivers once each. Each is paired with the unregistering in onStop.
		super.onStart();
		// Reread on every start so a changed playback source preference applies.
		this.playerType = PodcastPreferences.getPlaybackSource(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			// The START action with player type 0 creates the service if needed. playerConnection
			// then syncs the playlist.
			final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.START", (Uri)null, this, AudioService.class);
			intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection starts PlaylistCacheTask every time it connects, so each start runs
		// a reconciliation pass.
		if (!this.cacheBound) {
			this.bindService(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.START", (Uri)null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter2 = new IntentFilter("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET");
			intentFilter2.addAction("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR");
			intentFilter2.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter3.addAction("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
			}
		}
		// Brings the controls up to date right away, before the service connection reports back.
		this.syncPlayerUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding it, then
		// releases everything onStart acquired. The seek bar and title views are dropped so the
		// next start finds them again.
		super.onStop();
		if (this.playlistExpandable && !Audio492758_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// A binding that is still pending must be released as well, because bindService has
		// already been called for it.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheBound) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		if (this.cacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(final int n, final int n2) {
		// n is the toolbar colour, -1 when there is none, and paints the controls bar. n2 goes to
		// applyThemeColors, where -1 means the theme colour is used.
		if (n != -1) {
			this.toolbarColor = n;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(n2);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; it reads only
	 * the action.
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

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist, reapply the saved modes, sync
	 * it into the service and refresh the list. LOADED also saves the playlist and refreshes the
	 * controls and the blink. EXPANDED hides the busy indicator. NOT_LOADED starts an expansion
	 * from resources. An ERROR with ERROR_EXPANDING hides the indicator, and SAVED needs nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Only hand the playlist to the service when the service is running and
			// is not playing a different playlist.
			boolean updateService = true;
			if ("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This check runs before the playlist field is replaced, so it compares the
				// service's list with the list shown before the load.
				if (Audio492758.this.audioService == null
						|| Audio492758.this.audioService.getPlaylist() != null && !Audio492758.this.audioService.getPlaylist().isSameAs(Audio492758.this.playlist)) {
					updateService = false;
				}
				final RepeatMode savedRepeatMode = Audio492758.this.getSavedRepeatMode();
				final ShuffleMode savedShuffleMode = Audio492758.this.getSavedShuffleMode();
				final Playlist currentPlaylist = Audio492758_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio492758.this.playlist = currentPlaylist;
					Audio492758.this.playlist.repeatMode = savedRepeatMode;
					Audio492758.this.playlist.shuffleMode = savedShuffleMode;
					Audio492758.this.syncServicePlaylist(Audio492758.this.playlist);
					Audio492758.this.refreshAdapter();
					Audio492758.this.updateShuffleIcon(Audio492758.this.getSavedShuffleMode());
					Audio492758.this.updateRepeatIcon(Audio492758.this.getSavedRepeatMode());
					Audio492758.this.savePlaylist();
					if (updateService) {
						// updateService stays true only when audioService is non-null, so this
						// call cannot hit a null service.
						Audio492758.this.audioService.setPlaylist(Audio492758.this.playlist);
						Audio492758.this.audioService.playerType = 0;
					}
					Audio492758.this.syncPlayerUi();
					if (Audio492758.this.audioService != null && Audio492758.this.isPlayingThisPlaylist()
							&& Audio492758.this.audioService.getState() == PlayerState.Paused) {
						if (Audio492758.this.blinkTimer != null) {
							Audio492758.this.blinkTimer.start();
						}
					}
				}
				return;
			}
			if ("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so one is built by expanding from the
				// resource arrays.
				Audio492758.this.expandPlaylist();
				return;
			}
			if ("com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio492758.this.audioService == null
						|| Audio492758.this.audioService.getPlaylist() != null && !Audio492758.this.audioService.getPlaylist().isSameAs(Audio492758.this.playlist)) {
					updateService = false;
				}
				final RepeatMode savedRepeatMode = Audio492758.this.getSavedRepeatMode();
				final ShuffleMode savedShuffleMode = Audio492758.this.getSavedShuffleMode();
				final Playlist currentPlaylist = Audio492758_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio492758.this.playlist = currentPlaylist;
					Audio492758.this.playlist.repeatMode = savedRepeatMode;
					Audio492758.this.playlist.shuffleMode = savedShuffleMode;
					Audio492758.this.syncServicePlaylist(Audio492758.this.playlist);
					Audio492758.this.refreshAdapter();
					Audio492758.this.updateShuffleIcon(Audio492758.this.getSavedShuffleMode());
					Audio492758.this.updateRepeatIcon(Audio492758.this.getSavedRepeatMode());
					if (updateService) {
						Audio492758.this.audioService.setPlaylist(Audio492758.this.playlist);
						Audio492758.this.audioService.playerType = 0;
					}
				}
				Audio492758.this.hideRefreshItem();
				return;
			}
			if (!"com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dev.app.abdelbasset.hamouda.Audio492758.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status string that is not a
				// PlaylistStatus name.
				final String stringExtra = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
					switch (value) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							Audio492758.this.hideRefreshItem();
							return;
						}
						default: {
							return;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Registered for the cache STATUS_CHANGE and DELETED broadcasts.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The rows show each track's cache state, so every cache change repaints them.
			final RecyclerView.Adapter adapter = Audio492758.this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// another playlist's playback never changes these controls.
			final String action = intent.getAction();
			if (!Audio492758.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.STATE");
				intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
				switch (PlayerState.valueOf(stringExtra)) {
					// Preparing shows the pause button before audio starts and resets the bar and
					// the time label.
					case Preparing: {
						if (Audio492758.this.audioService != null) {
							Audio492758.this.setTrackTitle(Audio492758.this.audioService.getNowPlayingText());
						}
						Audio492758.this.updatePlayPauseButtons(true);
						Audio492758.this.stopBlink();
						if (Audio492758.this.seekBar != null) {
							Audio492758.this.seekBar.setProgress(0);
						}
						Audio492758.this.setCurrentTime("0:00");
						break;
					}
					case Playing: {
						Audio492758.this.syncPlayerUi();
						Audio492758.this.updatePlayPauseButtons(true);
						Audio492758.this.stopBlink();
						break;
					}
					// Paused keeps the position shown and starts the blink.
					case Paused: {
						Audio492758.this.updatePlayPauseButtons(false);
						if (Audio492758.this.blinkTimer != null) {
							Audio492758.this.blinkTimer.start();
						}
						break;
					}
					// Stopped resets the position and clears a real title to an empty string. "No
					// track" stays as it is.
					case Stopped: {
						if (Audio492758.this.seekBar == null) {
							Audio492758.this.seekBar = (SeekBar)Audio492758.this.findViewById(R.id.seekbar);
						}
						if (Audio492758.this.seekBar != null) {
							Audio492758.this.seekBar.setProgress(0);
						}
						Audio492758.this.setCurrentTime("0:00");
						Audio492758.this.updatePlayPauseButtons(false);
						Audio492758.this.stopBlink();
						if (Audio492758.this.statusText != null && !Audio492758.this.statusText.equals(Audio492758.this.getString(R.string.no_track))) {
							Audio492758.this.setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}
				// The rows show each track's play state, so they are repainted after every state
				// change.
				final RecyclerView.Adapter adapter = Audio492758.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio492758.this.seekBar != null) {
					final int position = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.SEEK_POSITION", 0);
					Audio492758.this.seekBar.setProgress(position);
					Audio492758.this.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s;
				// An empty text becomes "no track". A new text that arrives while stopped blanks
				// the title instead, unless "no track" is already showing.
				if ((s = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.NOW_PLAYING_TEXT")) == null || s.length() == 0) {
					s = Audio492758.this.getString(R.string.no_track);
				} else if (Audio492758.this.audioService != null && Audio492758.this.audioService.getState() == PlayerState.Stopped && Audio492758.this.statusText != null && !Audio492758.this.statusText.equals(Audio492758.this.getString(R.string.no_track))) {
					s = "";
				}
				Audio492758.this.setTrackTitle(s);
			} else if (!"com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED".equals(action)) {
				// A player error replaces the title with the error message; a null message leaves
				// the title unchanged.
				if ("com.dev.app.abdelbasset.hamouda.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio492758.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Runs in the background, reading the activity's fields directly, and brings the cache entries
	 * of every playlist item in line with the files on disk and with the player state. It returns
	 * whether any entry changed, and onPostExecute repaints the rows in that case.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Audio492758 activity;

		// Inspects the state of the playlist and the media cache and makes it
		// so that the media cache is in sync with the playlist.
		@Override
		protected final Object doInBackground(final Object... array) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				// keepCached decides whether downloaded files count; resumeQueued decides whether
				// queued entries are requeued.
				final boolean keepCached = CacheSettings.keepCached();
				final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() stands for the current
					// item, so no row matches it.
					final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem itemAt = this.activity.playlist.getItem(i);
						if (itemAt != null) {
							final String uri = itemAt.uri;
							final boolean sameTrack = itemAt.isSameTrack(current);
							if (this.activity.audioCacheService.isCached(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached flag is kept only while keeping is enabled and the
									// file exists; otherwise it is cleared.
									if (!(keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
										this.activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A finished download without the flag gets the flag when the
									// file exists and keeping is on; otherwise it falls back to
									// NONE.
									if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setFlag(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries are requeued only with auto-download on, and
								// never for live streams or items that are not cacheable.
								if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
									if (itemAt.isCacheable() && !itemAt.type.isLiveStream()) {
										this.activity.audioCacheService.queueDownload(itemAt.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other state leaves it
							// unchanged through the continue.
							if (samePlaylist && sameTrack) {
								CacheItem.CacheState cacheState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										cacheState = CacheItem.CacheState.STREAMING;
									} else {
										cacheState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									cacheState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setStatus(uri, cacheState);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the cached flags and DOWNLOADED entries are
					// reconciled; play states are left alone.
					final int size = this.activity.playlist.size();
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem itemAt = this.activity.playlist.getItem(i);
						if (itemAt != null) {
							final String uri = itemAt.uri;
							if (this.activity.audioCacheService.isCached(uri)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									this.activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
										this.activity.audioCacheService.setFlag(uri, true);
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}
			// The Boolean tells onPostExecute whether a repaint is needed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object o) {
			final Boolean result = (Boolean)o;
			// A cancelled pass, such as one stopped by onStop, does not repaint.
			if (!this.isCancelled() && result && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
