/*
 * Shows a fixed audio playlist with play, pause, previous, next, seek, shuffle and repeat
 * controls. Playback runs in a bound AudioService, and downloads run in a bound AudioCacheService.
 * Audio492751_PlaylistManager loads, expands and saves the playlist as a JSON file. Results come
 * back as local broadcasts to inner receivers, which update the shared `playlist` field and pass
 * it to the service. onStart binds both services and registers every receiver, and onStop undoes
 * each step, so UI updates arrive only while the activity is started. Context-menu actions cover
 * track info, sharing, cache handling and setting a track as ringtone, notification or alarm sound
 * after permission checks.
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
 * Implements the click listener for the transport buttons and the playlist adapter's item-click
 * and context-menu callbacks, so rows and buttons all route back into this activity.
 */
public class Audio492751 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Keys for the Bundle written in onSaveInstanceState and read back in onCreate. Changing a key
	 * on only one side silently loses that value after recreation.
	 */
	private final static String TRACK_INFO_TASK_EXTRA_KEY = "GettingTrackInfo";
	private final static String TRACK_INFO_LAST_BAD7_HTML_EXTRA_KEY = "LastBad7Html";
	private final static String TRACK_INFO_SHOWING_EXTRA_KEY = "ShowingTrackInfo";
	private final static String TRACK_INFO_TITLE_EXTRA_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM_EXTRA_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST_EXTRA_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR_EXTRA_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_EXTRA_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION_EXTRA_KEY = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y_EXTRA_KEY = "TrackInfoScrollY";
	private final static String PROGRESS_STARTED_EXTRA_KEY = "StartProgressWhenActionReady";
	private final static String REFRESH_VISIBLE_EXTRA_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE_EXTRA_KEY = "PlaylistIsExpandable";
	private final static String STATUS_TEXT_EXTRA_KEY = "StatusText";

	/**
	 * Intent extra holding a track index to start playing once the service is reachable. It is
	 * removed from the intent after use, so a recreated activity does not start the track again.
	 */
	private final static String AUTOPLAY_TRACK_KEY = "AutoPlayTrack";

	/**
	 * Ids for the managed showDialog/onCreateDialog/onPrepareDialog dialogs. Preparing
	 * DIALOG_GETTING_TRACK_INFO is what starts the background info fetch.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * These codes serve as permission request codes and as the remembered requestType during the
	 * write-settings detour. onRequestPermissionsResult and requestSetRingtone map 1, 2 and 3 to
	 * the ringtone, notification and alarm types.
	 */
	private final static int REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE_TYPE = 1;
	private final static int REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION_SOUND_TYPE = 2;
	private final static int REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM_SOUND_TYPE = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private final static int ACTIVITY_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabled = true;
	/**
	 * Shared static helper that isParentReachable consults.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	/**
	 * -1 means the app name resource has not been resolved yet; onCreate fills it in.
	 */
	int appNameRes = -1;
	/**
	 * A set-as-sound request waiting behind a permission dialog or the settings screen. -1 in
	 * either field means nothing is pending, and every outcome path resets both fields to -1.
	 */
	private int requestType = -1;
	private int requestTrack = -1;
	private PlaybackSource playerType = PlaybackSource.STREAM;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;

	/**
	 * Maps a RingtoneManager type to its localized label for error toasts. Any other value throws
	 * IllegalArgumentException, so callers may pass only the three sound types.
	 */
	private String getSetTypeLabel(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and telephony present when a ringtone is requested. The first failure shows a toast
	 * and stops. Only when all checks pass are the item, the playlist folder and the type handed
	 * to SetRingtoneService through startService.
	 */
	private void setAsRingtone(int trackPosition, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (!mounted) {
			String typeText = getSetTypeLabel(type);
			Toast.makeText(Audio492751.this,
					getString(R.string.unable_to_set_no_external_storage, typeText),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = null;
			// An out-of-range position leaves item null and falls through to the
			// could-not-get-item toast.
			if (playlist.isValidIndex(trackPosition)) {
				item = playlist.getItem(trackPosition);
			}
			if (item != null) {
				// Live-stream items are refused for every sound type, not only ringtones.
				if (item.type.isLiveStream()) {
					String typeText = getSetTypeLabel(type);
					Toast.makeText(Audio492751.this,
							getString(R.string.unable_to_set_live_stream, typeText),
							Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio492751.this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(Audio492751.this, SetRingtoneService.class);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(Audio492751.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio492751.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * The list shown in the RecyclerView. When the service already holds an equivalent list,
	 * onServiceConnected replaces this with the service's own instance, so later edits reach the
	 * service's list too.
	 */
	private Playlist playlist;
	/**
	 * Null until the binding completes and again after onDestroy; nearly every use checks for null
	 * first.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Runs once the AudioService binding completes. It repaints the player, restarts the blink if
	 * paused, and reconciles playlists: the service takes ours if it has none, or we adopt its
	 * instance if it is the same list. It then performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder audioBinder = (ServiceBinder) iBinder;
			// The binder exposes the service through serviceRef; get() may yield null, which the
			// later checks allow for.
			audioService = (AudioService) audioBinder.serviceRef.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlayerState state = audioService.getState();
				if (state == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist existing = audioService.getPlaylist();
				// An empty service list (size 0) is treated like no list, so ours is installed and
				// auto-resume turned off.
				if (existing == null || existing.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					// Sharing the service's instance keeps its current index and player state,
					// instead of pushing a fresh copy that would lose them.
					if (playlist.isSameAs(existing)) {
						playlist = existing;
						audioService.playerType = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(existing);
						}
					}
				}
				// An explicit track from the launching intent takes priority over plain auto-play
				// of track 0. Both flags are cleared so a later reconnect does not restart
				// playback.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					getIntent().removeExtra(AUTOPLAY_TRACK_KEY);
					needsAutoPlay = false;
				} else if (needsAutoPlay) {
					playTrack(0);
					needsAutoPlay = false;
				}
			}

			// Indicators read the modes from preferences, which win over whatever the service's
			// playlist carries.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			updateShuffleIndicator(shuffleMode);
			Playlist.RepeatMode repeatMode = getRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	// toggles the current time label while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkVisible, so the label alternates between visible and invisible.
			// showBlink stops the timer and forces the label visible again.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Polls the playback position once a second and reposts itself only while the service reports
	 * playing. After a pause or stop the loop ends on its own; refreshPlayerUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getCurrentPosition();
					// A position of -1 means none is known, and the label then shows 0:00.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
	 * telephony. Used both to hide the ringtone menu entry and to refuse ringtone requests.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * progressStarted records that the refresh spinner was requested before the menu item existed,
	 * so onCreateOptionsMenu can apply it later. refreshNeeded decides whether the refresh item
	 * stays in the menu. Both survive recreation through the Bundle.
	 */
	private boolean progressStarted;
	private boolean refreshNeeded;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Receives AudioService broadcasts. Everything is dropped unless the service is playing this
	 * activity's playlist, so another list's state never reaches these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			// State changes update buttons, time and blink, then repaint every row so each row's
			// play state matches the service.
			if ("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.STATE");
				intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
				// valueOf throws if the extra is null or not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch (state) {
					// Stopped resets the seek bar and time to zero and shows the play button. The
					// title is cleared unless it already reads the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						showBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						showBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayButtons(true);
						showBlink();
						break;
					// Paused leaves the position as is and starts the blink, so the frozen time
					// flashes.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter rvAdapter = Audio492751.this.recyclerView.getAdapter();
				if (rvAdapter != null) {
					rvAdapter.notifyDataSetChanged();
				}
			} else if ("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no-track label. While stopped, any text is blanked
				// unless the title already shows no-track, which matches the Stopped branch above.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.dev.app.abdelbasset.hamouda.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
				// A null error message leaves the current title unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results for load, expand, save and error requests.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Example: with no service, wasPlaying is false. If the service holds a different
				// list, it is false. If the service holds no list or the same list, it stays true
				// and the loaded list is handed to the service below.
				boolean wasPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					wasPlaying = false;
				}
				// Modes are read before the loaded list replaces the field, and written onto it,
				// so the user's stored modes override whatever the file contained.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through its static slot rather than in the
				// broadcast.
				Playlist loadedPlaylist = Audio492751_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The loaded list goes to the service with the playing track kept selected,
					// then the rows are rebuilt and the list is saved back through the manager.
					mergePlaylistSaved(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							AudioService.PlayerState state = audioService.getState();
							if (state == AudioService.PlayerState.Paused) {
								if (blinkTimer != null) {
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When nothing usable could be loaded, the playlist is rebuilt from the bundled
				// resource arrays.
				expandPlaylist();
			} else if ("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaying = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					wasPlaying = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio492751_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistSaved(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshSpin();
			} else if ("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws if the status text is not a PlaylistStatus name. Only
					// ERROR_EXPANDING has an effect: it stops the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpin();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the cache service's status-change and deleted broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show each track's cache state, so every cache change repaints them.
			RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
			if (rvAdapter != null) {
				rvAdapter.notifyDataSetChanged();
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;

	private Toast toast = null;
	/**
	 * Reuses a single Toast, so repeated shuffle or repeat taps replace the text instead of
	 * queueing toasts. Null or empty messages show nothing.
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
	 * Both colors start equal and are replaced in applyColorTheme; the indicator methods then
	 * choose between them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int actionBarDividerColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorTheme(actionBarDividerColor);
	}
	/**
	 * The active color comes from the divider color, or from the toolbar theme's primary color
	 * when that is -1. The inactive color comes from the theme's secondary color derived from the
	 * active one, and stays equal to the active one when no theme resolves. Transport buttons,
	 * title and times get the active color, while shuffle and repeat start inactive until their
	 * indicators are updated.
	 */
	private void applyColorTheme(int actionBarDividerColor) {
		if (actionBarDividerColor == -1) {
			int colorThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (colorThemeRes != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, colorThemeRes));
			}
		} else {
			this.activeColor = actionBarDividerColor;
		}
		this.inactiveColor = this.activeColor;

		int colorThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (colorThemeRes != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, colorThemeRes), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Exactly one of play or pause is visible. Pause shows only when the service is playing this
	 * activity's playlist, so another list's playback still shows play here. The views are looked
	 * up lazily because the fields can still be null.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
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

	/**
	 * Stops the blink and leaves the time label visible; without the timer or the label it does
	 * nothing.
	 */
	private void showBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rebuilds the player area from the service. The seek bar is looked up again on every call
	 * because onStop clears the field. With no service, or another playlist playing, the controls
	 * are disabled and reset to no-track. Otherwise the max, position, times and title come from
	 * the service, and polling starts if it is playing.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showBlink();
				RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
				if (rvAdapter != null) {
					rvAdapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				boolean hasStarted = audioService.hasStarted();
				if (hasStarted) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is overwritten only when the view is not known yet or the status
					// is empty or no-track. This keeps an error message from a broadcast, while
					// playTrack clears titleView to force a fresh title.
					if (titleView == null || (statusText == null
							|| statusText.equals(getString(R.string.no_track)))) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int progress = audioService.getCurrentPosition();
					String timeText;
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);

					// A duration of -1 (unknown) shows 0:00 as the total time.
					duration = audioService.getDuration();
					timeText = "0:00";
					if (duration != -1) {
						timeText = TimeFormatter.format(duration);
					}
					setTotalTimeText(timeText);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on each refresh. Only user drags seek, and only
				// while this playlist is playing; the label follows the drag even when no seek is
				// sent.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekbar) {
					}
				});

				boolean isPlaying = false;
				isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			}
		}
	}

	private int toolbarColor;

	/**
	 * Returns the fixed string "audio_event".
	 */
	private static String getEventName() {
		String eventName = "Audio".toLowerCase();
		eventName += "_event";
		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492751_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" tag.
		return activityHelper.isParentReachable(this, "material");
	}

	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Preferences win: a missing key yields SEQUENTIAL, and the playlist or service is consulted
	 * only if no preferences object is returned. valueOf throws if a stored value is not a
	 * ShuffleMode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleText = prefs.getString(PLAYLIST_MODE_KEY,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same precedence as getShuffleMode: a stored mode, else OFF when the key is missing. The
	 * playlist or service is consulted only without preferences, and an unknown stored name makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatText = prefs.getString(REPEAT_MODE_KEY,
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatText);
		}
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
	 * The file name is not tied to this class, so any code that opens the same name shares these
	 * shuffle and repeat modes. Scroll position uses getPreferences instead, which is per
	 * activity.
	 */
	private android.content.SharedPreferences getPrefs() {
		android.content.SharedPreferences prefs = getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity",
				Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Remembers the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package, and its result comes back in onActivityResult. Cancel or dismiss
	 * clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int track) {
		requestType = requestCode;
		requestTrack = track;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.abdelbasset.hamouda"));
						startActivityForResult(intent, ACTIVITY_MANAGE_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						requestTrack = -1;
						requestType = -1;

				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestTrack = -1;
				requestType = -1;
			}
		};
		showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's static
	 * slot, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.action.SAVE", null,
				this, Audio492751_PlaylistManager.class);
		String playlistFilename = "Audio492751_playlist.json";
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio492751_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Collapses the refresh action view and clears progressStarted, so a later menu creation does
	 * not restart the spinner.
	 */
	private void stopRefreshSpin() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		this.progressStarted = false;
	}

	/**
	 * If the menu item does not exist yet, progressStarted stays true and onCreateOptionsMenu
	 * expands it once the menu is built.
	 */
	private void updateRefreshItem() {
		boolean needsProgress = true;
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			needsProgress = false;
		}
		this.progressStarted = needsProgress;
	}

	/**
	 * Seeds an empty playlist that carries the key "Audio492751/playlist_927445_532887_492751",
	 * the class-name id and the current modes. The manager then fills it from the four resource
	 * arrays and saves it because SAVE_AFTER_EXPANDING is true. The refresh spinner runs until the
	 * EXPANDED or ERROR broadcast arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio492751_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio492751.this);
		String path = Audio492751.class.getSimpleName();
		String playlistId = "playlist_927445_532887_492751";
		path += "/" + playlistId;
		builder.key = path;
		builder.buildSource = Playlist.BuildSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		String id = getClass().getName();
		builder.playlistId = id;
		Playlist seedPlaylist = builder.build();
		Audio492751_PlaylistManager.setLoadedPlaylist(seedPlaylist);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio492751_track_files);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio492751_track_titles);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio492751_track_descriptions);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio492751_track_types);
		String playlistFilename = "Audio492751_playlist.json";
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	/**
	 * Compared by isDifferentHtml and kept across recreation in the Bundle.
	 */
	volatile String lastHtml;
	/**
	 * Inflated in onCreateDialog. It is read by onPrepareDialog to fill the info dialog and by
	 * onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Contents of the track-info dialog. They are kept in fields so onPrepareDialog can redraw
	 * them after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Track whose info is still being fetched. It is saved as a Parcelable, and its presence in
	 * onCreate marks info as still loading.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	InfoLoadTask trackInfoTask;

	/**
	 * Called by the info listeners with a finished result. The pending fields are cleared at once
	 * so a save does not restart the fetch, and the dialog work is posted to the main handler.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					String shoutcastText = "";
					// Example: a track titled "Live" with stream song "Tune" becomes "Live", two
					// line separators, then "Tune". A non-zero serverStatus reads as online,
					// followed by listener, peak, maximum and bitrate lines.
					if (metadata != null && metadata != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");

						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = track.title
									+ separator + separator
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = track.title;
						}
						shoutcastText = getString(metadata.serverStatus != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_peak_listeners,
								metadata.peakListeners);
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_max_listeners,
								metadata.maxListeners);
						shoutcastText += separator;
						shoutcastText += getString(R.string.metadata_bitrate,
								metadata.bitrate);
					} else {
						trackInfoTitle = track.title;
					}
					Audio492751.this.trackInfoShoutcast = shoutcastText;
					// Artist, album and year are cleared so onPrepareDialog hides those sections
					// for this result.
					Audio492751.this.trackInfoArtist = "";
					Audio492751.this.trackInfoAlbum = "";
					Audio492751.this.trackInfoYear = "";
					Audio492751.this.trackInfoDescription = track.description;
					// A fresh result always opens scrolled to the top.
					Audio492751.this.trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(track.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active color. SEQUENTIAL and any other mode
	 * restore the shuffle icon with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			int color = 0;
			switch (shuffleMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive color and ONE_TRACK the repeat-one icon in the
	 * active color. ALL_TRACKS shows the repeat icon; its primary-color filter is then replaced by
	 * the active color at the end. Unknown modes return early with the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int color = 0;
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(Audio492751.this,
							R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicator.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Saves the first fully visible row (-1 when none, stored as 0) for refreshList to scroll back
	 * to. Player state and current index are written too when a playlist exists. commit writes
	 * synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (visibleIndex == -1) {
				visibleIndex = 0;
			}
			android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				android.content.SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", visibleIndex);
					if (playlist != null) {
						AudioService.PlayerState status = playlist.playerState;
						editor.putString("playerState", status.name());
						int currentTrack = playlist.currentIndex();
						editor.putInt("currentTrack", currentTrack);
					}
					editor.commit();
				}
			}
		}
	}

	private int lastRotation = -1;
	private boolean playlistExpandable;
	private int autoPlayTrack = -1;
	private boolean needsAutoPlay;
	private boolean configChanging;

	protected android.support.v7.widget.RecyclerView recyclerView;

	/**
	 * On connect, the cache switches to the shared "audio_cache.dat" record file and merges the
	 * older per-activity file "Audio492751_cache.dat" into it. A CacheSyncTask then checks each
	 * row's cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			ServiceBinder audioCacheBinder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) audioCacheBinder.serviceRef.get();
			cacheBound = true;

			String cacheStatePath = "audio_cache.dat";
			cacheService.changeCache(cacheStatePath);
			String oldFilename = Audio492751.class.getSimpleName() + "_cache.dat";
			cacheService.mergeAndDelete(oldFilename);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio492751.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			loadTask = null;
		}
	};

	private AudioCacheService cacheService;
	private IAudioCacheService loadTask;
	private boolean cacheBound;
	private boolean serviceBindPending;
	private CacheSyncTask cacheSyncTask;

	// hands a reloaded playlist to the service, keeping the playing track selected
	private void mergePlaylistSaved(Playlist saved) {
		if (audioService != null && saved != null) {
			Playlist playback = audioService.getPlaylist();
			if (playback != null) {
				// Shuffle state is reset before the lists are compared or handed over.
				Playlist.resetShuffleState();
				// When the service list is not equal to ours but is the same list as the saved
				// one, the playing track is located in the saved copy. A service list for a
				// different playlist causes an early return, so the service keeps its own list.
				if (!playback.isEqualTo(playlist)) {
					if (!playback.isSameAs(saved)) {
						return;
					}
					int playbackTrack = playback.currentIndex();
					// Example: the service's index is 3 but item 3 is no longer its current item.
					// The current item is then looked up in saved by item, and by URI if that
					// fails. -1 leaves saved's index unchanged.
					if (playbackTrack == -1
							|| !AudioItem.isSameTrack(playback.getItem(playbackTrack), audioService.getCurrentItem())) {
						AudioItem itemToFind = audioService.getCurrentItem();
						if (itemToFind != null) {
							playbackTrack = saved.indexOf(itemToFind);
							if (playbackTrack == -1) {
								playbackTrack = saved.indexOfUri(itemToFind.uri);
							}
						} else {
							playbackTrack = -1;
						}
					}
					if (saved.isValidIndex(playbackTrack)) {
						saved.setCurrentIndex(playbackTrack);
					}
				}
				// Carries the live player state onto the list before the service receives it. With
				// no service playlist at all, saved is still handed over below.
				saved.playerState = audioService.getState();
			}
			audioService.setPlaylist(saved);
			audioService.playerType = 0;
		}
	}

	/**
	 * Creates the adapter once and only swaps the playlist afterwards, then scrolls to the row
	 * saved by savePlaybackState. Auto-play starts only when the service is stopped, or paused on
	 * a different list, so a track already playing or paused here is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio492751));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		android.content.SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				getIntent().removeExtra(AUTOPLAY_TRACK_KEY);
			} else {
				// Without a requested track or auto-play, it returns before needsAutoPlay is
				// reset.
				if (!needsAutoPlay) {
					return;
				}
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
					playTrack(0);
				}
			}
			needsAutoPlay = false;
		}
	}

	/**
	 * Background check of each row's cache record against the files on disk. The activity field
	 * must be set before execute. onStop cancels the task, and the loops check isCancelled between
	 * items.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio492751 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean uiInvalidated = false;

			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.keepCached();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// When the service plays another list, an empty item is used for comparison,
					// so no row counts as the playback item.
					boolean wasPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem playback = wasPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlaybackItem = item.isSameTrack(playback);
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record flagged as cached keeps the flag only if caching is
								// enabled and its file exists. For example, a flagged track whose
								// file was deleted has its flag cleared.
								if (cacheItem.cached) {
									boolean cached = false;
									if (cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cached = true;
									}
									if (!cached) {
										activity.cacheService.setFlag(uri, false);
										uiInvalidated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = false;
									if (cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cached = true;
									}
									if (cached) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									uiInvalidated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, QUEUED items are queued again unless they
								// are live streams or not cacheable. A leftover PLAYING or
								// STREAMING mark on anything but the current playback item becomes
								// STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!wasPlaying || !isPlaybackItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										uiInvalidated = true;
									}
								}
							}

							// The service's current item then receives its real mark: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (wasPlaying && isPlaybackItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									uiInvalidated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									uiInvalidated = true;
								}
							}
						}
					}
				} else {
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.isCached(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean cached = false;
									if (cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cached = true;
									}
									if (!cached) {
										activity.cacheService.setFlag(uri, false);
										uiInvalidated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = false;
									if (cacheEnabled && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists()) {
										cached = true;
									}
									if (cached) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									uiInvalidated = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(uiInvalidated);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows are repainted only if some record changed and the task was not cancelled.
			Boolean uiInvalidated = (Boolean) result;
			if (!isCancelled() && uiInvalidated) {
				if (activity.recyclerView != null) {
					android.support.v7.widget.RecyclerView.Adapter rvAdapter = activity.recyclerView.getAdapter();
					if (rvAdapter != null) {
						rvAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread;
	 * info results from background tasks pass through it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Both time setters look the view up lazily; onStop does not clear these fields, unlike
	 * titleView and seekBar.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Example: title "Song" with artist "B" becomes "Song (B)", and a remote item appends " " plus
	 * its URI. An item without a title uses its URI instead. The result is always wrapped in the
	 * listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String shareTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				shareTitle = title;
				if (item.isRemote()) {
					if (shareTitle.length() > 0) {
						shareTitle += " ";
					}
					shareTitle += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					shareTitle = item.uri;
				}
			}
		}
		shareTitle = getString(R.string.listening_to, shareTitle);
		return shareTitle;
	}

	/**
	 * Mirror of the title text. It is compared against the no-track string in several places and
	 * kept across recreation.
	 */
	private String statusText;
	private void setTrackTitle(String title) {
		String actualTitle = title;
		statusText = actualTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(actualTitle);
		}
	}

	/**
	 * The item id of each entry is the track position. Groups 1 to 4 and 6 are dispatched in
	 * onContextItemSelected. The info entry appears only for a non-null item, and the ringtone
	 * entry also requires telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
		if (playlist != null && playlist.isValidIndex(trackPosition)) {
			AudioItem item = playlist.getItem(trackPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				int infoId = 6;
				menu.add(infoId, trackPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;
	/**
	 * With the storage permission granted, it sets the sound at once and clears the pending
	 * request. Otherwise it asks the system directly, or first shows a rationale dialog whose OK
	 * asks with the remembered requestType. The system's answer returns in
	 * onRequestPermissionsResult.
	 */
	private void requestSetRingtone(int requestCode, int track) {
		requestType = requestCode;
		requestTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = false;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationale = true;
			}
			if (!showRationale) {
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			} else {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
								ActivityCompat.requestPermissions(Audio492751.this, permissions, requestType);
								break;
							default:
								requestTrack = -1;
								requestType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						requestTrack = -1;
						requestType = -1;
					}
				};
				showConfirmDialog(message, clickListener, cancelListener);
			}
		} else {
			switch (requestCode) {
				case REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE_TYPE:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION_SOUND_TYPE:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM_SOUND_TYPE:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			requestType = -1;
			requestTrack = -1;
		}
	}

	/**
	 * True only for a non-null value that differs from lastHtml; a null input gives false.
	 */
	private boolean isDifferentHtml(String currentHtml) {
		if (currentHtml != null && !currentHtml.equals(lastHtml)) {
			return true;
		}
		return false;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Wires the controls and list, restores state, then picks one of three playlist paths. If the
	 * manager is idle and the list is expandable, it loads from file. If the manager is idle and
	 * the list is fixed, it builds from resources. If the manager is busy, it waits for its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio492751_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id that the inflated root has in its own layout.
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		boolean loadTrackInfo = false;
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

		recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameRes == -1) {
			appNameRes = AppStrings.getAppNameResId(this);
		}

		if (savedInstanceState != null) {
			loadTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_EXTRA_KEY);
			showingTrackInfo = loadTrackInfo;
			lastHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD7_HTML_EXTRA_KEY);
			// A saved pending track means info was still loading. The managed progress dialog is
			// recreated, and its preparation restarts the fetch.
			pendingTrack = savedInstanceState.getParcelable(TRACK_INFO_TASK_EXTRA_KEY);
			if (pendingTrack != null) {
				loadTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_EXTRA_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_EXTRA_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_EXTRA_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_EXTRA_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_EXTRA_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_EXTRA_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_EXTRA_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_EXTRA_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressStarted = savedInstanceState.getBoolean(PROGRESS_STARTED_EXTRA_KEY);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_VISIBLE_EXTRA_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_EXTRA_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_KEY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsAutoPlay = false;

		if (!Audio492751_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio492751_track_types, R.array.Audio492751_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Allows a cached file up to a day old, 24 × 60 × 60 × 1000 = 86,400,000 ms. An
				// open or loading info dialog sets the age to 0.
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				if (showingTrackInfo || loadTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Fixed lists skip the manager and are built straight from the four resource
				// arrays with the same key and id as expandPlaylist.
				Playlist.PlaylistBuilder initialBuilder = new Playlist.PlaylistBuilder(Audio492751.this);
				String path = Audio492751.class.getSimpleName();
				String playlistId = "playlist_927445_532887_492751";
				path += "/" + playlistId;
				initialBuilder.key = path;
				Playlist.PlaylistBuilder builder = initialBuilder.withResources(
						this, R.array.Audio492751_track_files,
						R.array.Audio492751_track_titles, R.array.Audio492751_track_descriptions,
						R.array.Audio492751_track_types);
				builder.buildSource = Playlist.BuildSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				String id = getClass().getName();
				builder.playlistId = id;
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy, expandability is recomputed only on a fresh start,
			// because a restored Bundle already carries it. A running expansion resumes the
			// spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio492751_track_types, R.array.Audio492751_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio492751_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyColorTheme(-1);
	}

	/**
	 * The manager gets the file name and maximum age. PLAYLIST_LOADED is adopted by the receiver,
	 * and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.action.LOAD", null,
				this, Audio492751_PlaylistManager.class);
		String playlistFilename = "Audio492751_playlist.json";
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	/**
	 * Shuffle entries leave handled false, so their result comes from the superclass. Repeat
	 * entries count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is saved before rebuilding, so the list returns to the same
				// row.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.share:
				handled = true;
				String shareUri = "";

				// Share text priority: the service's now-playing text plus a remote URI, then the
				// playlist's current item, then the app name.
				if (audioService != null && audioService.hasStarted()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareUri = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareUri.length() > 0) {
							shareUri += " ";
						}
						shareUri += currentItem.uri;
					}
				} else if (playlist != null && playlist.currentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					shareUri = describeItem(currentItem);
				}
				if (shareUri.length() == 0) {
					String appName = AppStrings.getAppName(this, appNameRes);
					shareUri = getString(R.string.listening_to, appName);
				}
				android.content.Intent sharingIntent = new android.content.Intent(
						android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUri);
				startActivity(sharingIntent);
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Sets our list's index, then needs both an adapter item and a service. Without a service only
	 * the index moves. The play intent names the track by TRACK_INDEX. Clearing titleView makes
	 * refreshPlayerUi rewrite the title, and an unbound service is bound with the same intent.
	 */
	private void playTrack(int trackPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		item = adapter != null ? adapter.getItem(trackPosition) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent resultIntent = new Intent(audioService.getPlayAction(),
						null, Audio492751.this,
						audioService.getClass());
				resultIntent.putExtra(
						"com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", trackPosition);
				startService(resultIntent);
				titleView = null;
				if (!serviceBound) {
					serviceBindPending = true;
					bindService(resultIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	@Override
	public void onItemClick(int trackPosition) {
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (trackPosition < 0) {
			return;
		}
		playTrack(trackPosition);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					android.content.Intent resultIntent = new Intent(audioService.getPlayAction(),
									null,
									Audio492751.this, audioService.getClass());
					// Play resumes the playlist's current index, or 0 when there is no playlist.
					int currentItem = 0;
					if (playlist != null) {
						currentItem = playlist.currentIndex();
					}
					resultIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", currentItem);
					resultIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
					startService(resultIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null,
							Audio492751.this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null,
							Audio492751.this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While this list is playing, previous and next go to the service. Otherwise only
				// the local cursor moves and the rows repaint, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null,
							Audio492751.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					android.support.v7.widget.RecyclerView.Adapter rvAdapter
							= Audio492751.this.recyclerView.getAdapter();
					if (rvAdapter != null) {
						rvAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio492751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null,
							Audio492751.this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					android.support.v7.widget.RecyclerView.Adapter rvAdapter
							= Audio492751.this.recyclerView.getAdapter();
					if (rvAdapter != null) {
						rvAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio492751.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffle = getShuffleMode();
				String message = null;
				// Shuffle toggles between its two modes. Repeat cycles OFF → ONE_TRACK →
				// ALL_TRACKS → OFF, and an unknown mode returns without any change.
				if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffle = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffle = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffle, message);
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();
				String message = null;
				switch (repeat) {
					case ONE_TRACK:
						repeat = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						break;
					case ALL_TRACKS:
						repeat = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						break;
					case OFF:
						repeat = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						break;
					default:
						return;
				}
				setRepeatMode(repeat, message);
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// The single test for whether the service is playing this activity's list; it requires
		// both objects and isSameAs.
		return (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Applies the mode to our list and the service's list, then saves it. The service list is
	 * reshuffled only if ours is missing or the orders differ; when both fields hold one instance,
	 * the first shuffle already reordered it and a second one is skipped.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist actualPlaylist = null;
		if (audioService != null) {
			actualPlaylist = audioService.getPlaylist();
		}
		if (actualPlaylist != null) {
			actualPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null) {
					actualPlaylist.shuffle();
				} else if (!actualPlaylist.hasSameOrder(playlist)) {
					actualPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Preference keys inside the getPrefs file, read by getShuffleMode and getRepeatMode.
	 */
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * The service is told first, then our list, then the indicator and preferences; a non-empty
	 * message also shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		android.content.SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being retained across a configuration change; onPause clears
		// the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * For the info dialog, each artist, album, year, stream or description section is hidden with
	 * its heading and divider when empty. For the progress dialog, preparing it starts the right
	 * fetch for the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleView.setText(getString(R.string.track_has_no_title));
						} else {
							titleView.setText(trackInfoTitle);
						}
					}

					TextView artistView;
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}

					TextView albumView;
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}

					TextView yearView;
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}

					TextView shoutcastView;
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}

					TextView descriptionView;
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout, restoring
								// the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem pendingStreamTrack = this.pendingTrack;
				// With nothing pending, the dialog is removed through a post instead of during its
				// own preparation.
				if (pendingStreamTrack == null) {
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				} else if (pendingStreamTrack.type.isLiveStream()) {
					String trackHtml = pendingStreamTrack.uri;
					// When the URI matches lastHtml, the details are shown directly. Otherwise an
					// HTML fetch task runs and reports to a details listener.
					if (!isDifferentHtml(trackHtml)) {
						mainHandler.post(new Audio492751ShowInfoRunnable(this, pendingStreamTrack));
					} else {
						pendingTrack = pendingStreamTrack;
						HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio492751DetailsListener(this, pendingStreamTrack));
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{trackHtml});
					}
				} else {
					pendingTrack = pendingStreamTrack;
					TrackInfoListener callback = new Audio492751TrackInfoListener(this, pendingStreamTrack);

					if (pendingStreamTrack.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String assetPath = pendingStreamTrack.uri;
							// Example: folder "music" and URI "a.mp3" open the asset
							// "music/a.mp3"; an empty or null folder uses the URI alone.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// A missing asset clears the pending task and track, and a toast is
							// posted instead of the dialog.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (mainHandler != null) {
								mainHandler.post(new Audio492751ToastRunnable(this));
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{pendingStreamTrack.uri});
					}
				}
				break;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the playback source preference into playerType on each start.
		playerType = PodcastPreferences.getPlaybackSource(this);

		// The pending flag prevents a second bind while the first is still connecting. The null
		// checks below keep each receiver from being registered twice.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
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
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dev.app.abdelbasset.hamouda.Audio492751.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Runs before the service connects, so the first paint usually shows no-track until
		// onServiceConnected repaints.
		refreshPlayerUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable lists, the manager's last status decides the reload: EXPANDED triggers
		// expandPlaylist, SAVED triggers a load with a one-day maximum age, and any other status
		// does nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio492751_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves only when the manager is not already saving or expanding.
		if (playlistExpandable) {
			if (!Audio492751_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A pending bind is unbound as well, since bindService was already called for it.
		if (serviceBound || serviceBindPending) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next refreshPlayerUi and setTrackTitle look the views up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpin();
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch so its listener does not show a dialog after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrack = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar when enabled. Refresh is removed unless the list is
		// expandable, and a spinner requested earlier is applied now that the item exists.
		if (shareInActionBar) {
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
		if (!refreshNeeded) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressStarted) {
				updateRefreshItem();
			}
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position and the group id selects the action; -1 is left to the
		// superclass.
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		} else {
			int groupId = item.getGroupId();
			// Group 6 is the track-info entry that onCreateItemContextMenu adds. The item id carries
			// the track position.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(id);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingTrack = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			} else {
				// Per-row actions use the adapter's group constants, and each needs a valid item.
				// When the cache service is not bound, download and delete go through startService
				// intents instead.
				switch (groupId) {
					case PlaylistAdapter.DOWNLOAD:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(id);
							if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.queueDownload(item1.uri);
								} else {
									Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item1.uri);
									intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						break;
					case PlaylistAdapter.DELETE_DOWNLOAD:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(id);
							if (item1 != null) {
								if (cacheService != null) {
									cacheService.deleteCached(item1.uri);
								} else {
									Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item1.uri);
									startService(intent);
								}
							}
						}
						break;
					// For the service's current track, restart seeks to 0 and resets the stored
					// progress. For any other track it only resets stored progress, which requires
					// the cache service.
					case PlaylistAdapter.RESTART:
						if (audioService != null && playlist != null) {
							boolean handled = false;
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
								audioService.playerType = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (cacheService != null) {
									cacheService.updateProgress(playlist.getItemUri(id), 0);
								}
								handled = true;
							} else {
								if (cacheService != null) {
									cacheService.updateProgress(playlist.getItemUri(id), 0);
									handled = true;
								}
							}
							if (handled) {
								RecyclerView.Adapter rvAdapter = Audio492751.this.recyclerView.getAdapter();
								if (rvAdapter != null) {
									rvAdapter.notifyDataSetChanged();
								}
							}
						}
						break;
					case PlaylistAdapter.STOP:
						if (audioService != null && playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
								audioService.playerType = 0;
								audioService.setAutoResume(false);
								startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
							}
						}
						break;
					case PlaylistAdapter.PAUSE:
						if (audioService != null && playlist != null) {
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
								audioService.playerType = 0;
								audioService.setAutoResume(false);
								startService(new Intent(audioService.getPauseAction(),
										null, Audio492751.this,
										audioService.getClass()));
							}
						}
						break;
					case PlaylistAdapter.RESUME:
					case PlaylistAdapter.PLAY:
						playTrack(id);
						getEventName();
						getActivityTitleForAnalytics();
						break;
					case PlaylistAdapter.CANCEL_DOWNLOAD:
						if (playlist != null) {
							if (cacheService != null) {
								AudioItem item1 = playlist.getItem(id);
								if (item1 != null) {
									cacheService.cancelDownload(item1.uri);
								}
							}
						}
						break;
					// Builds a PLAY intent for this index, adds a load intent for the playlist
					// file, and wraps it in a PendingIntent that is passed to the cache service.
					// Distinct codes from RequestCodes.next() keep the two PendingIntents from
					// matching each other.
					case PlaylistAdapter.DOWNLOAD_AND_PLAY:
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(id);
							if (item1 != null) {
								if (item1.isCacheable() && !item1.type.isLiveStream()) {
									int requestNotificationId = RequestCodes.next();
									Playlist cachedPlaylist = playlist;
									String trackTitle = item1.title;
									Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.PLAY", null,
											Audio492751.this, AudioService.class);
									intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", id);
									intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
									if (cachedPlaylist != null) {
										intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_ID", cachedPlaylist.id);
									}
									String actionPrefix = Audio492751_PlaylistManager.getActionPrefix();
									intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
									if (trackTitle != null && !trackTitle.isEmpty()) {
										intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TITLE", trackTitle);
									}
									String playlistFilename = "Audio492751_playlist.json";
									Intent loadIntent = Audio492751_PlaylistManager.createLoadIntent(
											this, playlistFilename);
									PendingIntent loadPendingIntent = PendingIntent.getService(
											this, RequestCodes.next(), loadIntent, 0
									);
									intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
									PendingIntent pendingIntent = PendingIntent.getService(this,
											requestNotificationId, intent, 0);
									if (pendingIntent != null) {
										if (cacheService != null) {
											cacheService.startDownload(item1.uri, false, true, pendingIntent);
										} else {
											Intent cacheIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", item1.uri);
											cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", true);
											cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT",
													pendingIntent);
											startService(cacheIntent);
										}
									} else {
										Toast.makeText(this,
												R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
										// Without a PendingIntent no download starts, and true is
										// returned after the toast.
										return true;
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
							}
						}
						break;
					case 4:
						if (!shareEnabled) {
							break;
						}
						android.content.Intent sharingIntent = null;
						if (playlist != null) {
							AudioItem item1 = playlist.getItem(id);
							if (item1 != null) {
								String shareTitle = describeItem(item1);
								if (shareTitle.length() == 0) {
									shareTitle = getString(R.string.listening_to,
											AppStrings.getAppName(Audio492751.this, appNameRes));
								}
								sharingIntent = new android.content.Intent(
										android.content.Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTitle);
							} else {
								Toast.makeText(Audio492751.this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Audio492751.this,
									R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
						break;
					// Groups 3, 2 and 1 match the alarm, notification and ringtone entries added
					// by onCreateItemContextMenu. Each first passes the write-settings check, then
					// the storage permission check.
					case 3:
						if (alarmEnabled) {
							if (!canWriteSettings()) {
								requestWriteSettings(REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM_SOUND_TYPE,
										id);
							} else {
								requestSetRingtone(REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM_SOUND_TYPE,
										id);
							}
						}
						break;
					case 2:
						if (notificationEnabled) {
							if (!canWriteSettings()) {
								requestWriteSettings(
										REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION_SOUND_TYPE,
										id);
							} else {
								requestSetRingtone(REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION_SOUND_TYPE,
										id);
							}
						}
						break;
					case 1:
						if (ringtoneEnabled) {
							if (!canWriteSettings()) {
								requestWriteSettings(REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE_TYPE,
										id);
							} else {
								requestSetRingtone(REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE_TYPE,
										id);
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Back from the write-settings screen: if writing is now allowed, the remembered request
		// moves on to the storage permission step; otherwise it is dropped.
		if (requestCode == ACTIVITY_MANAGE_WRITE_SETTINGS_PERMISSION) {
			if (!canWriteSettings()) {
				requestTrack = -1;
				requestType = -1;
			} else {
				if (requestType != -1 && requestTrack != -1) {
					requestSetRingtone(requestType, requestTrack);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE_TYPE:
			case REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION_SOUND_TYPE:
			case REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM_SOUND_TYPE:
				// Only a grant sets the sound, using the track stored before the request. Both
				// request fields are cleared whatever the answer.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					int ringtoneType = RingtoneManager.TYPE_RINGTONE;
					switch (requestCode) {
						case REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE_TYPE:
							ringtoneType = RingtoneManager.TYPE_RINGTONE;
							break;
						case REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION_SOUND_TYPE:
							ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
							break;
						case REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM_SOUND_TYPE:
							ringtoneType = RingtoneManager.TYPE_ALARM;
							break;
						default:
							break;
					}
					setAsRingtone(requestTrack, ringtoneType);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		requestType = -1;
		requestTrack = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset. OK and cancel both mark the dialog closed.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch only when a task exists, and then removes the dialog
				// so it is not restored.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll row and player state on every pause.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu is shown.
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The scroll offset is read from the live view only while the info dialog shows. Otherwise
		// the key is omitted and onCreate falls back to 0.
		if (pendingTrack != null) {
			outState.putParcelable(TRACK_INFO_TASK_EXTRA_KEY, pendingTrack);
		}
		outState.putString(TRACK_INFO_LAST_BAD7_HTML_EXTRA_KEY, lastHtml);
		outState.putBoolean(TRACK_INFO_SHOWING_EXTRA_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_EXTRA_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_EXTRA_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_EXTRA_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_EXTRA_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_EXTRA_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_EXTRA_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_EXTRA_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_STARTED_EXTRA_KEY, progressStarted);
		outState.putBoolean(REFRESH_VISIBLE_EXTRA_KEY, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE_EXTRA_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_EXTRA_KEY, statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the activity layout through the superclass's content hook.
		setContentView(R.layout.audio_main);
	}
}
