/*
 * Runs a screen that lists audio tracks in a RecyclerView and sends play, pause, seek, shuffle and
 * repeat requests to a bound AudioService, while the controls mirror the service's state. onStart
 * binds the playback and cache services and registers four local broadcast receivers; onStop
 * unbinds and unregisters them all, so service broadcasts reach this screen only while it is
 * started. When the track arrays can be expanded, the playlist comes from a playlist manager
 * service that loads, expands and saves a JSON file and reports each result by broadcast;
 * otherwise onCreate builds it straight from resource arrays. Context menu actions can set a track
 * as a ringtone, notification or alarm sound after permission steps, share it, show its details in
 * dialogs filled by background tasks, or drive the cache service's downloads. Shuffle and repeat
 * choices persist in one named preferences file, and list position and player state in the
 * activity's own preferences.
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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;

public class Audio492762 extends AndromoActivity implements PlaylistAdapter.ContextMenuListener, 
		View.OnClickListener, PlaylistAdapter.PlaylistItemListener {
	
	/**
	 * These three codes do several jobs at once: context-menu group ids, runtime permission
	 * request codes, and the type argument of setRingtoneWithPermission, which maps each to a
	 * sound type below. onContextItemSelected switches on the group id, so they must stay distinct
	 * from ACTION_SHARE, ACTION_TRACK_INFO and the PlaylistAdapter group ids; a duplicate case
	 * label would not compile.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Together with pendingIndex, this holds one set-sound request while a permission dialog or
	 * the system settings screen is open; -1 in either means no request is pending. Every outcome
	 * path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingIndex = -1;
	
	/**
	 * Sound type codes sent in SetRingtoneService's RINGTONE_TYPE extra and mapped to display
	 * names by getSoundTypeName, which throws for any value other than 1, 2 or 4.
	 */
	private static final int RINGTONE = 1;
	private static final int NOTIFICATION_SOUND = 2;
	private static final int ALARM_SOUND = 4;
	
	/**
	 * Ids for the managed dialogs: the details dialog and the indeterminate progress dialog shown
	 * while details are fetched. onCreateDialog builds them and onPrepareDialog fills or starts
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * Context-menu group ids for sharing a track and for showing its details, checked in
	 * onContextItemSelected alongside the REQUEST_SET_* codes.
	 */
	private static final int ACTION_SHARE = 4;
	private static final int ACTION_TRACK_INFO = 6;
	
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable hands it this
	 * activity and a theme string.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	
	/**
	 * Replaced in onStart with the value read from PodcastPreferences; STREAM is only the value
	 * before the first onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	private Toast toast = null;
	/**
	 * Starting control colors, used until applyThemeColors resolves them from the toolbar theme;
	 * the inactive color begins equal to the active one.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * Set from onToolbarSwatchReady and applied as the background of the music controls bar.
	 */
	private int toolbarColor;
	
	/**
	 * serviceBinding is raised just before bindService and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false, so a bind still in flight is not repeated, and
	 * onStop unbinds when either is true, because a binding that has not connected yet still has
	 * to be released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started by the cache service connection and cancelled in onStop. Its loops check isCancelled
	 * for each track, so the cancel stops the scan part way through.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * These flags decide which context-menu entries are offered, and onContextItemSelected checks
	 * them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true the share item is pinned to the toolbar with its own icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareAsAction = true;
	
	/**
	 * Flipped on every blinker tick, so the elapsed-time label alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Inflated anew each time onCreateDialog builds the details dialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the details dialog, carried across recreation and reapplied after the
	 * dialog lays out; showTrackInfo resets it to 0 for newly fetched details.
	 */
	int trackInfoScrollY;
	/**
	 * Content of the details dialog. A null or empty value hides that section's heading, divider
	 * and text. All six are saved and restored with the instance state.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	
	/**
	 * The track whose details are being fetched. Cleared when the details arrive, when the fetch
	 * fails or when the progress dialog is cancelled. A restored non-null value also makes
	 * onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running details task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	InfoLoadTask infoLoader;
	/**
	 * URL that isNewHtml compares against: a live stream whose URL equals it skips the HTML fetch
	 * and shows its details directly. Because the field is volatile, a write made on any thread is
	 * visible to the others.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the track arrays need the playlist manager to expand them. It chooses between
	 * building from resources and loading the JSON file, and it decides whether onStop saves the
	 * playlist and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	
	/**
	 * A request to play track 0 once both a playlist and the service are available. refreshList
	 * and onServiceConnected consume it and clear it after acting.
	 */
	private boolean pendingPlay;
	/**
	 * Raised when the framework asks for state to carry across a configuration change, and cleared
	 * again in onPause.
	 */
	private boolean configChanging;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh item from the last options menu, or null when the menu was built without it. The
	 * refresh animation runs on this item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when startRefreshAnimation ran before any refresh menu item existed.
	 * onCreateOptionsMenu replays the animation once the item appears.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the options menu keeps the refresh item. It is raised for playlists that the
	 * manager expands.
	 */
	private boolean refreshPending;
	/**
	 * True while the details dialog is up. The dialog's OK and cancel handlers clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * The list this screen shows. It can be swapped for the service's matching instance on connect
	 * or for a playlist the manager has just loaded or expanded.
	 */
	private Playlist playlist;
	
	private IAudioCacheService pendingCache;
	
	/**
	 * Resolved once in onCreate and passed to AppStrings.getAppName to build the share text used
	 * when no track details are available.
	 */
	int themeIndex = -1;
	
	/**
	 * Created during construction, which for an activity happens on the main thread, so every
	 * runnable posted here runs on the UI thread, including those posted from the details
	 * callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of refreshList
	 * or onServiceConnected plays it first resets it and removes the extra, so a recreated
	 * activity does not play it again.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to tell a real title from the idle text.
	 */
	private String statusText;
	
	/**
	 * Saves the scroll row and playback progress to the activity's private preferences.
	 * refreshList reads listIndex back to restore the scroll position.
	 */
	private void savePlaylistPosition() {
		if(layoutManager != null) {
			// NO_POSITION (-1) comes back when no row is fully visible, such as an empty list or
			// one row taller than the screen, so 0 is stored in its place.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) index = 0;
			
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					
					if(playlist != null) {
						// The player state is stored by enum name, and currentTrack can be -1 when
						// the playlist has no current index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before onPause or the
					// refresh action carries on.
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio492762_activity_title);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio492762_activity_title);
		
		// Swaps the music controls into the layout. NO_ID leaves the inflated root with the id
		// from its own layout rather than an id assigned by the stub.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicStub != null) {
			musicStub.setLayoutResource(R.layout.music_controls);
			musicStub.setInflatedId(View.NO_ID);
			View musicControls = musicStub.inflate();
			if(musicControls == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are looked up only when not yet cached, and all six control buttons route
		// to this activity's onClick.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton ib = (ImageButton) findViewById(R.id.prev);
		if(ib != null) {
			ib.setOnClickListener(this);
		}
		
		ib = (ImageButton) findViewById(R.id.next);
		if(ib != null) {
			ib.setOnClickListener(this);
		}
		
		ib = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(ib != null) {
			ib.setOnClickListener(this);
		}
		
		ib = (ImageButton) findViewById(R.id.indicator_repeat);
		if(ib != null) {
			ib.setOnClickListener(this);
		}
		
		// The recycler is used without a null check here and in many methods below, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Kept when already set, so the name lookup runs only once per instance.
		if(themeIndex == -1) {
			themeIndex = AppStrings.getAppNameResId(this);
		}
		
		// true when a track info dialog was showing or being loaded
		boolean showDialog = false;
		// Restores what onSaveInstanceState wrote; the key strings on both sides must match
		// exactly.
		if(savedInstanceState != null) {
			showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showDialog;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as a showing dialog too, which below makes the
			// playlist load with a max age of 0.
			if(pendingItem != null) {
				showDialog = true;
			}
			
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title right away, so the text survives recreation before the service
			// connects and updatePlayerUi runs.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restores the refresh flags. onCreateOptionsMenu then replays an animation that was
			// running when the activity was torn down.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if(intent != null) {
			// A value of -1 means no automatic play was requested; refreshList or
			// onServiceConnected acts on any other value.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.pendingPlay = false;
		
		// When the playlist manager is not already loading, the list is either built here from
		// resource arrays or requested from the manager. If a load is already running, its
		// broadcast to PlaylistManagerReceiver will deliver the playlist instead.
		if(!Audio492762_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio492762_track_types, R.array.Audio492762_track_files);
			if(!this.playlistExpandable) {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This key and the playlistId set below are the same values expandPlaylist uses,
				// so a built list and an expanded list describe the same playlist.
				builder.key = "Audio492762/playlist_927445_532887_492762";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, 
						R.array.Audio492762_track_files, 
						R.array.Audio492762_track_titles, 
						R.array.Audio492762_track_descriptions, 
						R.array.Audio492762_track_types);
				// Shuffle and repeat come from the stored preferences, so a rebuilt list keeps the
				// user's last choices.
				resourceBuilder.buildSource = Playlist.BuildSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = getClass().getName();
				this.playlist = resourceBuilder.build();
				// The list is ready at once here, so refreshList can attach the adapter and act on
				// an auto-play request without waiting for a broadcast.
				refreshList();
			} else {
				// Expandable lists are loaded from the saved JSON file. A file older than 86400000
				// ms, which is 24 hours, is not accepted, and a max age of 0 is passed instead
				// when details dialog state was restored.
				this.refreshPending = true;
				long age = 86400000L;
				if(this.showingTrackInfo || showDialog) {
					age = 0;
				}
				loadPlaylist(age);
			}
		} else {
			// A fresh start recomputes whether the list expands; on recreation the restored value
			// is kept.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio492762_track_types, R.array.Audio492762_track_files);
				this.refreshPending = this.playlistExpandable;
			}
			
			// The animation is only flagged here, because the refresh menu item does not exist yet
			// during onCreate.
			if(Audio492762_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Points the hardware volume keys at the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 makes applyThemeColors read the control color from the toolbar theme rather than use
		// a given color.
		applyThemeColors(-1);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Builds the toolbar menu. Sharing is either pinned or removed, and the refresh item is kept
	 * only for expandable playlists, whose manager work it starts.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareAsAction) {
			MenuItem mi = menu.findItem(R.id.share);
			if(mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Holding the item lets startRefreshAnimation and stopRefreshAnimation reach it later. An
		// animation requested while no item existed (refreshAnimating) is started now.
		if(this.refreshPending) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
	 * mode other than SEQUENTIAL checks shuffle on, and an unmatched repeat mode checks repeat
	 * off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if(mi != null) {
			SubMenu sm = mi.getSubMenu();
			if(sm != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subitem = sm.findItem(id);
				if(subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		
		mi = menu.findItem(R.id.repeat_mode);
		if(mi != null) {
			SubMenu sm = mi.getSubMenu();
			if(sm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subitem = sm.findItem(id);
				if(subitem != null) {
					subitem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Handles toolbar actions. Shuffle choices leave handled false, so the superclass also
	 * receives the item, and repeat choices do the same when no playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		boolean handled = true;
		
		switch(id) {
			case R.id.share:
				String shareString = "";
				
				// While the service has started, the share text comes from it. For example, a
				// remote track titled Song with URI U gives listening_to(Song) followed by a space
				// and U; a blank or no_track title leaves only the URI.
				if(audioService != null && audioService.hasStarted()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(shareString.length() > 0) {
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				} else if(playlist != null && playlist.currentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareString = describeItem(audioItem);
				}
				
				// The last fallback shares the app name, so the sent text is never empty.
				if(shareString.length() == 0) {
					shareString = getString(R.string.listening_to, 
							AppStrings.getAppName(this, themeIndex));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			// Saves the scroll position first, because expanding swaps in a new playlist and
			// refreshList then scrolls back to the saved row.
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio492762.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The stop action is sent as a service start intent, so the service carries it out
			// even if this screen is unbound by then.
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio492762.this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		
		if(!handled) {
			return super.onOptionsItemSelected(item);
		} else {
			return true;
		}
	}
	
	/**
	 * Connects to the services and receivers this screen needs while visible; onStop releases each
	 * of them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		this.playerType = PodcastPreferences.getPlaybackSource(this);
		
		// Raising serviceBinding before bindService keeps a repeated onStart from binding twice
		// while the connection is pending. The START intent carries player type 0, the same value
		// the rest of this screen uses.
		if(!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent playIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.START", null, 
					this, AudioService.class);
			playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The cache service connection starts CacheSyncTask once it connects.
		if(!this.cacheBound) {
			bindService(new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.START", null, 
					this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Every receiver is registered with LocalBroadcastManager, so it only hears broadcasts
		// sent through that manager inside this process.
		if(this.serviceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if(serviceReceiver != null) {
            	this.broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
		}
		
		if(this.cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.cacheReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(cacheReceiver, intentFilter);
		}
		
		if(this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
            	this.broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
		}
		
		if(this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				this.broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
		
		// Shows the idle state until the service connects; onServiceConnected calls this again
		// with real data.
		updatePlayerUi();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Saves the details dialog state, refresh flags and title that onCreate restores. The keys
	 * must match those read there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is stored only while the dialog is showing and its view exists;
		// otherwise onCreate falls back to 0.
		if(showingTrackInfo) {
			if(trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * The flag is raised only here and is cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Coming back from the stopped state reloads the playlist from the manager according to the
	 * status it last recorded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio492762_PlaylistManager.readStatus(this);
			// EXPANDED starts a fresh expansion and SAVED reloads the JSON file with the 24-hour
			// limit; any other status changes nothing.
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status == PlaylistStatus.SAVED) {
				long age = 86400000L;
				loadPlaylist(age);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saving the scroll position here means refreshList can restore it after a rotation or a
		// return to this screen.
		savePlaylistPosition();
		this.configChanging = false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Hands the playlist to the manager for saving unless a save is already running, so stops
		// in quick succession do not queue duplicate writes.
		if(this.playlistExpandable && !Audio492762_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		
		// Unbinding while a bind is only pending also releases it; both flags are cleared so the
		// next onStart binds again.
		if(this.serviceBound || this.serviceBinding) {
			unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		
		if(this.cacheBound) {
			unbindService(this.cacheConnection);
			this.cacheBound = false;
		}
		
		if(this.cacheReceiver != null) {
			this.broadcastManager.unregisterReceiver(cacheReceiver);
			this.cacheReceiver = null;
		}
		
		if(this.serviceReceiver != null) {
			this.broadcastManager.unregisterReceiver(serviceReceiver);
            this.serviceReceiver = null;
		}
		
		if(this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
		}
		
		if(this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
		}
		
		// Dropping the cached title view and seek bar makes updatePlayerUi and setTrackTitle look
		// them up again. A null titleView also lets updatePlayerUi rewrite the title from the
		// service.
		titleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	/**
	 * Asks SetRingtoneService to install a track as the given sound type. Checks run in order:
	 * external storage mounted, playlist present, index valid, item found, not a live stream, and
	 * telephony available when the type is RINGTONE. Each failed check shows a toast and returns
	 * without starting the service.
	 */
	private void startSetRingtoneService(int index, int type) {
		boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(!mounted) {
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), 
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if(playlist != null) {
			AudioItem item = null;
			if(playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream, 
						getSoundTypeName(type)), 
						Toast.LENGTH_LONG).show();
					return;
				} else if(!isPhoneCapable() && type == RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				
				// The service receives the item, the playlist folder so it can resolve the file,
				// and the sound type code. Its result comes back through SetRingtoneReceiver's
				// actions.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
			return;
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Cancels the details task and stops the blinker before super.onDestroy, so no fetch result or
	 * blink tick arrives after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		if(this.infoLoader != null) {
			this.infoLoader.cancel(true);
			this.infoLoader = null;
		}
		this.pendingItem = null;
		
		this.blinker.stop();
		this.audioService = null;
		
		super.onDestroy();
	}
	
	/**
	 * Builds the two managed dialogs; any other id goes to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is inflated anew for each created dialog and kept in trackInfoView, so
				// onPrepareDialog and onSaveInstanceState always work with the current dialog's
				// view.
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int button) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						})
						.create();
			// The progress dialog runs while details load. Cancelling it cancels the task and
			// removes the dialog, so the next request builds a fresh one and onPrepareDialog
			// starts a new fetch.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if(infoLoader != null) {
							infoLoader.cancel(true);
							infoLoader = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Called each time a managed dialog is shown. For the details dialog it fills the view from
	 * the info fields; for the progress dialog it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		
		switch(id) {
			case DIALOG_TRACK_INFO:
				if(this.showingTrackInfo) {
					if(this.trackInfoView != null) {
						// A null or empty title shows the track_has_no_title text. Every other
						// section below is hidden entirely (heading, divider and text) when its
						// value is null or empty.
						TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
						if(titleText != null) {
							String title = this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : 
									getString(R.string.track_has_no_title);
							titleText.setText(title);
						}
						
						View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
						if(this.infoArtist != null && this.infoArtist.length() > 0) {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if(artistText != null) {
								artistText.setText(this.infoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} else {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if(artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
						
						View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
						View albumLine = this.trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
						if(this.infoAlbum != null && this.infoAlbum.length() > 0) {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if(albumText != null) {
								albumText.setText(this.infoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} else {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if(albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if(albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
						
						View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
						View yearLine = this.trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
						if(this.infoYear != null && this.infoYear.length() > 0) {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if(yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if(yearText != null) {
								yearText.setText(this.infoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} else {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if(yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if(yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
						
						View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
						if(this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if(shoutcastText != null) {
								shoutcastText.setText(this.infoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} else {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if(shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
						
						View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
						if(this.infoDescription != null && this.infoDescription.length() > 0) {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if(descriptionText != null) {
								descriptionText.setText(this.infoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								
								// Posted so the scroll happens after the dialog lays out its
								// content and the scroll range is known. Only the description
								// branch restores the offset.
								final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null) {
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if(descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			// Starting the fetch from here means it also starts when the framework shows this
			// dialog again after recreation, with pendingItem restored from the saved state.
			case DIALOG_GETTING_TRACK_INFO:
				if(this.pendingItem != null) {
					final AudioItem audioItem = this.pendingItem;
					if(audioItem.type.isLiveStream()) {
						// Live streams fetch HTML details through Audio492762DetailsListener
						// unless the URL equals lastBadHtml. In that case
						// Audio492762ShowInfoRunnable is posted to show details without fetching.
						if(isNewHtml(audioItem.uri)) {
							this.pendingItem = audioItem;
							HtmlFetchTask task = new HtmlFetchTask(new Audio492762DetailsListener(this, audioItem));
							infoLoader = task;
							task.execute(new String[]{audioItem.uri});
						} else {
							handler.post(new Audio492762ShowInfoRunnable(this, audioItem));
						}
					} else {
						this.pendingItem = audioItem;
						TrackInfoListener listener = new Audio492762TrackInfoListener(this, audioItem);
						// Bundled assets are read through a file descriptor. The playlist folder
						// is prefixed to the path, so folder audio and URI a.mp3 open audio/a.mp3;
						// an empty or null folder leaves the URI as is.
						if(audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoLoader = task;
							try {
								String path = audioItem.uri;
								
								String audioFolder = this.playlist != null ? this.playlist.folder : null;
								if(audioFolder != null && !"".equals(audioFolder)) {
									path = audioFolder + "/" + path;
								}
								
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch(IOException e) {
								e.printStackTrace();
								infoLoader = null;
								this.pendingItem = null;
								if(handler != null) {
									handler.post(new Audio492762ToastRunnable(this));
								}
							}
						} else {
							// Any other item has its details read from the URI by StreamInfoTask.
							// The listener then passes the result back to this activity.
							StreamInfoTask task = new StreamInfoTask(listener);
							infoLoader = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to fetch. Removal and the toast are
					// posted so they happen after this prepare call returns.
					if(handler != null) {
						handler.post(new Runnable() {
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audio492762.this,
									R.string.unable_to_get_track_info, 
									Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}
	
	/**
	 * Called when a fetch finishes. Loader and pending item are cleared at once, but the dialog
	 * swap and field writes are posted to the UI-thread handler, because the caller may run
	 * elsewhere.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
		this.infoLoader = null;
		this.pendingItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// The metadata is compared by reference with the empty value. With song text
					// present, a station title Radio and song Tune become Radio, a blank line,
					// then Tune.
					if(metadata != null && metadata != ShoutcastInfo.empty()) {
						String newline = System.getProperty("line.separator");

						if(metadata.getSongTitle().length() > 0) {
							infoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
						} else {
							infoTitle = audioItem.title;
						}
						
						// A nonzero serverStatus reads as online. Listener counts and bitrate
						// follow on separate lines built from formatted string resources.
						String serverInfo = getString(metadata.serverStatus != 0 ? 
							R.string.metadata_status_online : R.string.metadata_status_offline);
						serverInfo += newline + getString(R.string.metadata_current_listeners, 
							metadata.currentListeners, metadata.uniqueListeners);
						serverInfo += newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						serverInfo += newline + getString(R.string.metadata_max_listeners, metadata.maxListeners);
						serverInfo += newline + getString(R.string.metadata_bitrate, metadata.bitrate);
						
						infoShoutcast = serverInfo;
					} else {
						infoTitle = audioItem.title;
						infoShoutcast = "";
					}
					
					// Artist, album and year are always blanked here, and the description comes
					// from the playlist item. The scroll offset resets so new details open at the
					// top.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays. Completion arrives
	 * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), 
				Audio492762_PlaylistManager.class);
		
		// The manager reads the playlist to expand from a static holder, so it must be set before
		// the service is started. The key and id match the ones onCreate uses.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio492762/playlist_927445_532887_492762";
		builder.buildSource = Playlist.BuildSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio492762_PlaylistManager.setCurrentPlaylist(builder.build());
		
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492762_track_files);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492762_track_titles);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492762_track_descriptions);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492762_track_types);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492762_playlist.json");
		// With this extra set the manager also writes the expanded result to the JSON file named
		// above, so later loads can use it.
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// The animation stops when PLAYLIST_EXPANDED or ERROR_EXPANDING arrives, or in onStop.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to read the JSON file no older than the given age. The reply is
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent loadIntent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.action.LOAD", null, 
				this, 
				Audio492762_PlaylistManager.class);
		loadIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492762_playlist.json");
		loadIntent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}
	
	/**
	 * Lowercasing Audio and appending _event always gives audio_event.
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Audio".toLowerCase();
		eventName += "_event";
		return eventName;
	}
	
	/**
	 * Attaches or updates the adapter for the current playlist, restores the saved scroll row, and
	 * then acts on a pending auto-play or play request if the service is bound.
	 */
	private void refreshList() {
		if(this.recyclerView == null) return;
		
		// The adapter is created once and later reused through setPlaylist, which keeps its
		// listeners and row layout.
		if(this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, 
					R.layout.audio_list_row_audio492762));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if(adapter != null) {
                adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(index);
			}
		}
		
		// Without a bound service both requests stay in place, and onServiceConnected handles them
		// when the binding completes.
		if(playlist != null && audioService != null) {
			if(this.autoPlayTrack >= 0) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				boolean sameAsService = playlist.isSameAs(servicePlaylist);
				// Reads as isStopped() || (isPaused() && !sameAsService), since && binds tighter
				// than ||; a paused service on the same playlist is left alone.
				if(audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(this.autoPlayTrack);
				}

                // The request is consumed even when playback was left alone, so it cannot fire
                // later on another call.
                this.autoPlayTrack = -1;
                this.getIntent().removeExtra("AutoPlayTrack");
			} else {
				// Without a pending play request there is nothing more to do, and the method
				// returns before the flag is reset.
				if(!this.pendingPlay) {
					return;
				}

				Playlist servicePlaylist = audioService.getPlaylist();
				
				boolean sameAsService = playlist.isSameAs(servicePlaylist);
				if(audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}
			
			this.pendingPlay = false;
		}
	}
	
	/**
	 * Reads the stored repeat mode with OFF as the default. valueOf throws
	 * IllegalArgumentException if the stored name is not a constant. The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode repeatMode = null;
		if(preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", 
					Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if(audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode for the shuffle mode stored under PLAYLIST_MODE, with
	 * SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if(preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if(audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}
	
	/**
	 * A named preferences file separate from getPreferences. It holds the shuffle and repeat
	 * choices that setShuffleMode and setRepeatMode write.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.dev.app.abdelbasset.hamouda.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Gives the manager the current playlist through its static holder, then starts SAVE to write
	 * it to the JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.action.SAVE", null, this, 
				Audio492762_PlaylistManager.class);
		intent.putExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.FILENAME", "Audio492762_playlist.json");
		
		Audio492762_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Gives the display name used in the storage and live-stream error toasts.
	 */
	private String getSoundTypeName(int soundType) {
		String typeName = "";
		switch(soundType) {
			case RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case NOTIFICATION_SOUND:
				typeName = getString(R.string.notification_sound);
				break;
			case ALARM_SOUND:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	/**
	 * Negative positions are ignored; any other row click starts that track.
	 */
	@Override
	public void onItemClick(int index) {
		if(index < 0) return;
		
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the long-press menu for a row. The item id of every entry is the row position and the
	 * group id names the action, which is how onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				
				menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry appears only on devices that report telephony; notification,
			// alarm and share depend only on their flags.
			if(this.ringtoneEnabled && isPhoneCapable()) {
				menu.add(REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(this.notificationEnabled) {
				menu.add(REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(this.alarmEnabled) {
				menu.add(REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(this.shareEnabled) {
				menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Treats the device as able to ring unless the TelephonyManager reports PHONE_TYPE_NONE. A
	 * missing TelephonyManager also counts as capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = 
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		if(telephonyManager != null) {
			if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Dispatches a context-menu choice. The group id selects the action and the item id is the row
	 * position set by onCreateItemContextMenu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int context = item.getItemId();
		
		// Entries added without an id, such as those from the superclass, carry -1 and go straight
		// to the superclass.
		if(context == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch(item.getGroupId()) {
			// Setting a sound needs two grants. With system settings already writable the flow
			// moves to the storage permission check; otherwise the user is first sent to the
			// write-settings screen, and onActivityResult continues from there.
			case REQUEST_SET_RINGTONE:
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, context);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, context);
					}
					return true;
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, context);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, context);
					}
					return true;
				}
				break;
			case REQUEST_SET_ALARM:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_ALARM, context);
					} else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, context);
					}
					return true;
				}
				break;
			case ACTION_SHARE:
				if(shareEnabled) {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(context);
						if(audioItem != null) {
							String shareString = describeItem(audioItem);
							
							if(shareString.length() == 0) {
								shareString = getString(R.string.listening_to, 
										AppStrings.getAppName(this, themeIndex));
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
					
					if(intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// Stores the item and shows the progress dialog. onPrepareDialog then starts the
			// matching background fetch.
			case ACTION_TRACK_INFO:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(context);
					if(audioItem != null) {
						audioItem.type.isLiveStream();
						this.pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Downloads the track and lets the cache service start playback afterwards. It wraps a
			// PLAY intent for AudioService, carrying the track index, playlist id and title, in a
			// PendingIntent that fires when the download ends.
			case PlaylistAdapter.DOWNLOAD_AND_PLAY:
				// download the track and play it once it is cached
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(context);
					if(audioItem != null) {
						if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next(), one for the play intent and one for the
							// playlist reload intent.
							int pending = RequestCodes.next();
							Playlist tempPlaylist = this.playlist;
							String tempTitle = audioItem.title;
							
							Intent audioIntent = new Intent("com.dev.app.abdelbasset.hamouda.audio.action.PLAY",
								null, this, AudioService.class);
							audioIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", context);
							audioIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
							if(tempPlaylist != null) {
								audioIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_ID", tempPlaylist.id);
							}
							audioIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_MANAGER_PREFIX", Audio492762_PlaylistManager.getActionPrefix());
							
							if(tempTitle != null && !tempTitle.isEmpty()) {
								audioIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TITLE", tempTitle);
							}
							
							// The nested reload intent lets the playback side reload this playlist
							// from the JSON file before playing the downloaded track.
							Intent reloadIntent = Audio492762_PlaylistManager.createLoadIntent(this, "Audio492762_playlist.json");
							audioIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYLIST_LOAD_INTENT", 
									PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));
							
							PendingIntent pendingIntent = PendingIntent.getService(this, pending, audioIntent, 0);
							if(pendingIntent != null) {
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent with the same URI and autoplay intent starts the service.
								if(this.cacheService != null) {
									this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
									Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				return true;
			case PlaylistAdapter.DOWNLOAD:
				// download the track without playing it
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(context);
					// Only cacheable items that are not live streams are queued, the same rule
					// used for download-and-play.
					if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if(cacheService != null) {
							this.cacheService.queueDownload(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				return true;
			case PlaylistAdapter.CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one the choice is only consumed.
				if(playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(context);
					if(audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case PlaylistAdapter.PLAY:
			case PlaylistAdapter.RESUME:
				playTrack(context);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause, stop and restart set player type 0 and turn auto-resume off, so the service
			// does not resume the track on its own after the user acted.
			case PlaylistAdapter.PAUSE:
				if(audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// Pause, stop and rewind act only when the service plays this playlist and the
					// row is its current track.
					boolean sameAsService = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(context);
					if(sameAsService) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, Audio492762.this, audioService.getClass());
						startService(pauseIntent);
						return true;
					}
				}
				return true;
			case PlaylistAdapter.STOP:
				if(audioService != null && playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sameAsService = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(context);
					if(sameAsService) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						
						Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio492762.this, audioService.getClass());
						startService(stopIntent);
						return true;
					}
				}
				return true;
			// On the service's current track this seeks to 0 and resets the cached progress. On
			// any other track only the cached progress resets, and only while the cache service is
			// bound. The list repaints after either change.
			case PlaylistAdapter.RESTART:
				if(audioService != null && playlist != null) {
					boolean refreshList = false;
					
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean sameAsService = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(context);
					if(sameAsService) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if(this.cacheService != null) {
							String trackId = playlist.getItemUri(context);
							this.cacheService.updateProgress(trackId, 0);
						}
						refreshList = true;
					} else {
						if(cacheService != null) {
							String trackId = playlist.getItemUri(context);
							this.cacheService.updateProgress(trackId, 0);
							refreshList = true;
						}
					}
					
					if(refreshList) {
						RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					}
				}
				return true;
			// Removes the cached copy, directly when the cache service is bound or through a
			// DELETE intent otherwise.
			case PlaylistAdapter.DELETE_DOWNLOAD:
				if(playlist != null) {
					AudioItem audioItem = playlist.getItem(context);
					if(audioItem != null) {
						if(cacheService != null) {
							this.cacheService.deleteCached(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
	/**
	 * Builds the share text for an item. Title Song with artist A and album B gives Song (A, B);
	 * with only a year Y it gives Song (Y). A remote item adds a space and its URI, an untitled
	 * item uses its URI alone, and the result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean validArtist = artist != null && artist.length() > 0;
				boolean validAlbum = album != null && album.length() > 0;
				boolean validYear = year != null && year.length() > 0;
				
				if(validArtist || validAlbum || validYear) {
					title += " (";
					
					if(validArtist) {
						title += artist;
						if(validAlbum) {
							title += ", " + album;
						}
						if(validYear) {
							title += ", " + year;
						}
					} else if(validAlbum) {
						title += album;
						if(validYear) {
							title += ", " + year;
						}
					} else if(validYear) {
						title += year;
					}
					
					title += ")";
				}
				
				description = title;
				
				if(item.isRemote()) {
					if(description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				title = item.uri;
				if(title != null && title.length() > 0) {
					description = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * True for any non-null URL other than lastBadHtml, which decides whether a live stream's HTML
	 * is fetched.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Checks the file on disk at the path the cache service gives for it. The result is false
	 * whenever the cache service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}
	
	/**
	 * Sets the sound once external storage write permission is granted. The type doubles as the
	 * permission request code, so onRequestPermissionsResult can tell which sound type to set.
	 */
	private void setRingtoneWithPermission(int type, int index) {
		this.permissionRequestCode = type;
		this.pendingIndex = index;
		
		if(ContextCompat.checkSelfPermission(this, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a confirm dialog comes first. Only its OK
			// button requests the permission; cancel or dismiss clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								pendingIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio492762.this, 
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						permissionRequestCode = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
						listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				}, type);
			}
		} else {
			// With the permission already granted the matching sound type is set at once and the
			// pending request is cleared.
			switch(type) {
				case REQUEST_SET_RINGTONE:
					startSetRingtoneService(index, RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					startSetRingtoneService(index, NOTIFICATION_SOUND);
					break;
				case REQUEST_SET_ALARM:
					startSetRingtoneService(index, ALARM_SOUND);
					break;
			}
			this.permissionRequestCode = -1;
			this.pendingIndex = -1;
		}
	}
	
	/**
	 * Before Android M, writing system settings needed no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}
	
	/**
	 * Records the request, then explains and sends the user to the system screen that grants
	 * write-settings access. Request code 50 is matched in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		this.permissionRequestCode = type;
		this.pendingIndex = index;
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int buttonId) {
				switch(buttonId) {
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dev.app.abdelbasset.hamouda"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the button id; back or outside taps
	 * go to the cancel listener.
	 */
	private void showConfirmDialog(String body, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(body)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	/**
	 * For request code 50, settings access is checked again on return. If granted, the stored
	 * request resumes through setRingtoneWithPermission, which may still ask for the storage
	 * permission; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(this.permissionRequestCode != -1 && this.pendingIndex != -1) {
						setRingtoneWithPermission(this.permissionRequestCode, this.pendingIndex);
					}
				} else {
					this.permissionRequestCode = -1;
					this.pendingIndex = -1;
				}
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * An empty grant array counts as a denial. The pending request is cleared in every case,
	 * including request codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case REQUEST_SET_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.pendingIndex, RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.pendingIndex, NOTIFICATION_SOUND);
				}
				break;
			case REQUEST_SET_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.pendingIndex, ALARM_SOUND);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		this.permissionRequestCode = -1;
		this.pendingIndex = -1;
	}
	
	/**
	 * Reuses a single Toast and updates its text each time. Null or empty messages show nothing.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Colors the playback controls. With -1, the active color is the toolbar theme's primary
	 * color, and it keeps its previous value when the theme attribute is missing; any other value
	 * is used as given. The inactive color is the theme's secondary color with the active color as
	 * fallback.
	 */
	private void applyThemeColors(int defaultControlColor) {
		int toolbarTheme = -1;
		
		if(defaultControlColor == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
				defaultControlColor = ThemeUtils.getPrimaryColor(theme);
				this.activeColor = defaultControlColor;
			}
		} else {
			this.activeColor = defaultControlColor;
		}
		
		this.inactiveColor = this.activeColor;
		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
			this.inactiveColor = ThemeUtils.getSecondaryColor(theme, this.activeColor);
		}
		
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if(playImageView != null) {
			playImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView image = (ImageView) findViewById(R.id.pause);
		if(image != null) {
			image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}
		
		image = (ImageView) findViewById(R.id.prev);
		if(image != null) {
			image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView) findViewById(R.id.next);
		if(image != null) {
			image.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start with the inactive color; updateShuffleIcon and updateRepeatIcon
		// switch them to the active color when a mode is on.
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if(image != null) {
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if(image != null) {
			image.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * SEQUENTIAL restores the plain icon in the inactive color and SHUFFLE keeps the current
	 * drawable in the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImageView = 
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleImageView != null) {
			int color;
			switch(shuffleMode) {
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveColor;
					break;
				case SHUFFLE:
					color = this.activeColor;
					break;
				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			
			shuffleImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
	 * ALL_TRACKS the plain icon; both of the latter end in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = 
				(ImageView) findViewById(R.id.indicator_repeat);
		if(repeatImageView != null) {
			int color;
			switch(repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.inactiveColor;
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.activeColor;
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = this.activeColor;
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Collapses the refresh item's action view and clears the deferred flag, so a later
	 * onCreateOptionsMenu does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Expands the refresh item's action view. With no item yet, it only raises refreshAnimating
	 * for onCreateOptionsMenu to act on.
	 */
	private void startRefreshAnimation() {
		if(this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.refreshAnimating = false;
		} else {
			this.refreshAnimating = true;
		}
	}
	
	/**
	 * Moves the playlist to the index and asks the service to play it. When the service is not
	 * bound only the index changes. The item is read from the adapter, so a position the adapter
	 * cannot resolve sends nothing.
	 */
	private void playTrack(final int index) {
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = 
                (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? 
                adapter.getItem(index) : null;
		
		if(audioItem != null) {
			if(audioService != null) {
				// The service receives this playlist before the PLAY intent, so the index in the
				// intent refers to this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				
				Intent playIntent = new Intent(audioService.getPlayAction(), 
						null, 
						Audio492762.this, 
						audioService.getClass());
				playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", index);
				startService(playIntent);
				
				// Dropping the cached title view makes updatePlayerUi take the new now-playing
				// text.
				titleView = null;
				
				// When the connection was lost, the same intent is used to bind again, and
				// onServiceConnected refreshes the UI; otherwise the UI refreshes now.
				if(!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerUi();
				}
			}
		}
	}

	/**
	 * Links the bound service to this screen's playlist and carries out any play request that
	 * waited for the binding.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
			updatePlayerUi();
			
			// A paused service on our playlist starts the blinking elapsed time at once, matching
			// what the PAUSED broadcast would do.
			if(audioService != null && isPlaybackActive()) {
				if(audioService.getState() == AudioService.PlayerState.Paused) {
					if(blinker != null) {
						blinker.start();
					}
				}
			}
			
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service gets our playlist. A matching one replaces ours, so the
				// service, adapter and screen share one instance and its current index. An
				// unrelated playlist is left alone.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else if(playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					
					PlaylistAdapter adapter = 
	                        (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Auto-play takes precedence over a plain play request, and both are cleared after
				// the first is carried out.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					getIntent().removeExtra("AutoPlayTrack");
					pendingPlay = false;
				} else if(pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Shows pause while playing and play otherwise. Playing counts only when the service holds
	 * this screen's playlist, so a different playlist playing elsewhere still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlaybackActive();
		
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when both the service and the playlist exist and the service's playlist matches
	 * ours by isSameAs.
	 */
	private boolean isPlaybackActive() {
		return audioService != null && playlist != null ? 
			playlist.isSameAs(audioService.getPlaylist()) : false;
	}
	
	/**
	 * Background pass that brings the cache records for this playlist in line with the files on
	 * disk and with playback. It reads the activity's fields from the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the connection callback assigns it right after construction.
		 */
		Audio492762 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			
			Playlist tempPlaylist = this.activity.playlist;
			if(tempPlaylist != null && this.activity.cacheService != null) {
				// Both settings are read once per run: keepCached decides whether finished
				// downloads stay marked offline, and auto-download lets queued entries be queued
				// again.
				boolean syncKeepOffline = CacheSettings.keepCached();
				boolean syncResumeQueued = CacheSettings.isAutoDownloadEnabled();
				
				if(this.activity.audioService != null) {
					Playlist servicePlaylist = this.activity.audioService.getPlaylist();
					boolean sameAsService = this.activity.playlist.isSameAs(servicePlaylist);
					// The service's current item counts only when the service plays this playlist;
					// otherwise the empty item cannot match any track.
					AudioItem audioItem = sameAsService ? 
						this.activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = this.activity.playlist.size();
					for(int i = 0; i < size; i++) {
						if(this.isCancelled()) break;
						
						AudioItem tempItem = this.activity.playlist.getItem(i);
						if(tempItem != null) {
							String id = tempItem.uri;
							boolean isCurrent = tempItem.isSameTrack(audioItem);
							if(this.activity.cacheService.isCached(id)) {
								CacheItem item = this.activity.cacheService.getCacheItem(id);
								// A cached entry loses its flag when offline keeping is off or its
								// file is gone. A DOWNLOADED entry gains the flag when offline
								// keeping is on and the file exists, and otherwise drops back to
								// NONE.
								if(item.cached) {
									if(!(syncKeepOffline && this.activity.cachedFileExists(item.fileName))) {
										this.activity.cacheService.setFlag(id, false);
										updated = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									if(syncKeepOffline && this.activity.cachedFileExists(item.fileName)) {
										this.activity.cacheService.setFlag(id, true);
									} else {
										this.activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								
								CacheItem.CacheState state = item.state;
								if(syncResumeQueued && state == CacheItem.CacheState.QUEUED) {
									if(tempItem.isCacheable() && !tempItem.type.isLiveStream()) {
										this.activity.cacheService.queueDownload(tempItem.uri);
									}
								} else if(state == CacheItem.CacheState.PLAYING || 
										state == CacheItem.CacheState.STREAMING) {
									if(!sameAsService || !isCurrent) {
										this.activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							
							// The current track's record is then set to STREAMING, PLAYING or
							// PAUSED from the live service, so the rows show real playback.
							if(sameAsService) {
								if(isCurrent) {
									if(this.activity.audioService.isPlaying()) {
										if(this.activity.audioService.isStreaming()) {
											this.activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
											updated = true;
										} else {
											this.activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
											updated = true;
										}
									} else if(this.activity.audioService.isPaused()) {
										this.activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// Without a bound playback service only the file checks run; playback states
					// are left as they are.
					int size = this.activity.playlist.size();
					for(int i = 0; i < size; i++) {
						if(this.isCancelled()) break;
						
						AudioItem tempItem = this.activity.playlist.getItem(i);
						if(tempItem != null) {
							String id = tempItem.uri;
							if(this.activity.cacheService.isCached(id)) {
								CacheItem item = this.activity.cacheService.getCacheItem(id);
								if(item.cached) {
									if(!(syncKeepOffline && this.activity.cachedFileExists(item.fileName))) {
										this.activity.cacheService.setFlag(id, false);
										updated = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									if(syncKeepOffline && this.activity.cachedFileExists(item.fileName)) {
										this.activity.cacheService.setFlag(id, true);
									} else {
										this.activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if(this.activity.playlist != null) {
				
			}
			
			// Boxed so onPostExecute can tell whether any record changed.
			return new Boolean(updated);
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if(!this.isCancelled()) {
				if(updated && this.activity.recyclerView != null) {
					RecyclerView.Adapter<?> adapter = 
							(RecyclerView.Adapter<?>) this.activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the playback bar from the service. The seek bar is looked up each time, and without
	 * one nothing is updated at all.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(audioService != null && isPlaybackActive()) {
				this.seekBar.setEnabled(true);
				
				boolean hasTrack = audioService.hasStarted();
				
				if(hasTrack) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is rewritten only when no title view is cached or the shown text
					// is empty or the idle text, so a title set by a broadcast is not overwritten.
					if(titleView == null || statusText == null || 
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					
					String text = "";
					// A position of -1 shows 0:00 at progress 0; the total time treats -1 the same
					// way.
					if(position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					
					int durationTime = audioService.getDuration();
					text = "";
					if(durationTime != -1) {
						text = TimeFormatter.format(durationTime);
					} else {
						text = "0:00";
					}
					setTotalTime(text);
					
					// While playing, progressUpdater takes over the once-a-second refresh from
					// here.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// The listener is attached each time the UI refreshes. It seeks only on user drags
				// and only while the service plays this playlist, but the time label follows the
				// drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
						if(!fromUser || audioService == null) return;
						
						if(isPlaybackActive()) {
							audioService.seekTo(newProgress);
						}
						
						setCurrentTime(TimeFormatter.format(newProgress));
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter<?> adapter = 
						(RecyclerView.Adapter<?>) this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Control views are found lazily and cached; onStop clears titleView and seekBar so they are
	 * looked up again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	
	private TextView titleView;

	/**
	 * statusText is updated even when the title view cannot be found, so the text is still saved
	 * and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if(this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if(this.titleView != null) {
			this.titleView.setText(title);
		}
	}
	
	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}
	
	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}
	
	/**
	 * Applies a shuffle mode to this playlist, the service's playlist and the stored preference.
	 * Choosing SHUFFLE reshuffles this playlist. The service's copy is reshuffled only when we
	 * have no playlist or hasSameOrder reports an order different from ours.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		Playlist audioServicePlaylist = null;
		
		if(this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		
		if(this.audioService != null) {
			audioServicePlaylist = this.audioService.getPlaylist();
		}
		
		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			
			boolean invalid = this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true;
			if(mode == Playlist.ShuffleMode.SHUFFLE && invalid) {
				audioServicePlaylist.shuffle();
			}
		}
		
		// The toolbar menu passes a null message, so only the on-screen button shows a toast.
		updateShuffleIcon(mode);
		
		SharedPreferences preferences = getModePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon and stores the
	 * choice; a toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if(this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		SharedPreferences preferences = getModePreferences();
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if(toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Colors the controls bar once the toolbar colors are ready. A colorPrimary of -1 keeps the
	 * current background, and a defaultControlColor of -1 makes applyThemeColors resolve the color
	 * from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int colorPrimary, final int defaultControlColor) {
		if(colorPrimary != -1) {
			this.toolbarColor = colorPrimary;
			
			LinearLayout layout = (LinearLayout) 
					findViewById(R.id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		
		applyThemeColors(defaultControlColor);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Handles the playback bar buttons.
	 */
	@Override
	public void onClick(View view) {
		if(view == null) return;
		
		switch(view.getId()) {
			case R.id.play:
				int playIndex = 0;
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					
					Intent playIntent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist; the
					// service receives the playlist first, so the index refers to it.
					playIndex = playlist != null ? playlist.currentIndex() : 0;
					playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.TRACK_INDEX", playIndex);
					playIntent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio492762.this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
						Audio492762.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// While the service plays this playlist, previous and next go to the service.
				// Otherwise they only move the playlist's current index and repaint the rows,
				// without starting playback.
				if(isPlaybackActive()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
						Audio492762.this, audioService.getClass());
					startService(prevIntent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = 
							(RecyclerView.Adapter<?>) this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if(isPlaybackActive()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
						Audio492762.this, audioService.getClass());
					startService(nextIntent);
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = 
							(RecyclerView.Adapter<?>) this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			// Each tap moves repeat one step: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS,
			// and ALL_TRACKS becomes OFF.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
				}
				break;
		}
	}
	
	/**
	 * Refreshes the seek bar and elapsed time, then schedules itself again 1000 ms later while the
	 * service is playing. A pause, a stop or an unbound service ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService == null) return;
			
			if(seekBar != null) {
				int position = audioService.getCurrentPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				
				boolean playing = audioService.isPlaying();
				
				if(playing) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Stops blinking and makes the elapsed time visible again. Nothing happens before the time
	 * view has been looked up.
	 */
	private void stopBlink() {
		if(this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Each tick flips the elapsed-time label between visible and invisible, which marks the paused
	 * state; the Paused broadcast starts it and stopBlink ends it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() { 
		@Override
		public void run() {
			if(currentTimeView != null) {
				int visible = 0;
				if(blinkVisible) { 
					visible = View.VISIBLE; 
				} else { 
					visible = View.INVISIBLE; 
				}
				currentTimeView.setVisibility(visible);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Applies the service's broadcasts to the playback bar, but only while the service plays this
	 * screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean playbackActive = isPlaybackActive();
			
			if(!playbackActive) {
				return;
			}
			
			if("com.dev.app.abdelbasset.hamouda.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.STATE");
				intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.PLAYER_TYPE", 0);
				
				// valueOf throws when the state extra is missing or is not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
				switch(state) {
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null) {
							blinker.start();
						}
						break;
					// A stop resets the bar and blanks the title unless it already shows the idle
					// text.
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the upcoming title and the pause button right away, before
					// the first position update.
					case Preparing:
						if(audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
				}
				
				// The rows show playback state, so they repaint after every state change.
				RecyclerView.Adapter<?> adapter = 
						(RecyclerView.Adapter<?>) recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.dev.app.abdelbasset.hamouda.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.dev.app.abdelbasset.hamouda.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if("com.dev.app.abdelbasset.hamouda.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the idle text. Real text arriving after a stop is
				// blanked while a title is shown, so the stopped bar keeps no old title.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if(audioService != null) {
						AudioService.PlayerState serviceState = audioService.getState();
						if(serviceState == AudioService.PlayerState.Stopped && statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if("com.dev.app.abdelbasset.hamouda.broadcast.TRACK_CHANGED".equals(action)) {
			} else if("com.dev.app.abdelbasset.hamouda.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
				if(errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.dev.app.abdelbasset.hamouda.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.dev.app.abdelbasset.hamouda.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The rows show each track's cache state, so every cache change repaints them.
			RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Registered in onStart and unregistered and cleared in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * Applies the playlist manager's results: it adopts a loaded or expanded playlist, starts an
	 * expansion when loading failed, and ends the refresh animation on completion or expansion
	 * failure.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean activePlaylistChanged = false;
			
			Playlist.RepeatMode mode;
			Playlist.ShuffleMode shuffle;
			
			Playlist loadedPlaylist;
			if("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked against the old playlist before it is replaced: the service switches to
				// the new list only when it has no playlist or was playing the one this screen
				// showed.
				activePlaylistChanged = audioService != null && 
						(audioService.getPlaylist() == null || 
						audioService.getPlaylist().isSameAs(playlist));
				
				mode = getRepeatMode();
				shuffle = getShuffleMode();
				
				loadedPlaylist = Audio492762_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// The stored shuffle and repeat choices override whatever the file held.
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is handed back for saving right away.
					savePlaylist();
					
					if(activePlaylistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					
					updatePlayerUi();
					
					if(audioService != null && isPlaybackActive()) {
						if(audioService.getState() == AudioService.PlayerState.Paused) {
							if(blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old file leads to a full expansion from the resource arrays.
				expandPlaylist();
			} else if("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				activePlaylistChanged = audioService != null && 
					(audioService.getPlaylist() == null || 
					audioService.getPlaylist().isSameAs(playlist));
				
				mode = getRepeatMode();
                shuffle = getShuffleMode();
				
				loadedPlaylist = Audio492762_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					// Same steps as a load, without the save, since the expand request already
					// asked the manager to save.
					playlist = loadedPlaylist;
					playlist.repeatMode = mode;
					playlist.shuffleMode = shuffle;
					syncWithService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if(activePlaylistChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.dev.app.abdelbasset.hamouda.Audio492762.PlaylistManager.broadcast.ERROR".equals(action)) {
				String errorCode = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.PlaylistManager.extra.STATUS");
				
				if(errorCode != null) {
					// valueOf throws for a status name that PlaylistStatus does not define. Only
					// an expansion error needs action, to stop the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	/**
	* Hands the given playlist to the service. If the service holds a matching playlist,
	* the given playlist moves to the service's current track and takes over its player state;
	* if the service holds an unrelated playlist, nothing changes.
	*/
	private void syncWithService(Playlist activePlaylist) {
		if(audioService != null && activePlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				// Shuffle state is reset before the service's playlist is compared with ours.
				Playlist.resetShuffleState();

				// The comparison uses the playlist field, not the argument. Every caller here
				// passes that field. When the two playlists are equal, index alignment is skipped
				// but the player state is still copied.
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSameAs(activePlaylist)) {
						return;
					}

					// The service's index is kept only if it still points at the item actually
					// playing. Otherwise the playing item is looked up in our list, first by item
					// and then by URI; a miss leaves our index unchanged.
					int activeIndex = servicePlaylist.currentIndex();
					if(activeIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							activeIndex = activePlaylist.indexOf(currentItem);
							if(activeIndex == -1) {
								activeIndex = activePlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							activeIndex = -1;
						}
					}

					if(activePlaylist.isValidIndex(activeIndex)) {
						activePlaylist.setCurrentIndex(activeIndex);
					}
				}

				activePlaylist.playerState = audioService.getState();
			}

			// Also runs when the service had no playlist, which makes this list the service's
			// list.
			audioService.setPlaylist(activePlaylist);
			audioService.playerType = 0;
		}
	}
	
	/**
	 * Connects the cache service and then reconciles the cache with playback.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// The cache file is switched and the second file merged before the sync task starts,
			// so the task reads the records the service now uses.
			cacheService.changeCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio492762_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio492762.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCache = null;
		}
	};
	
	/**
	 * True only between onServiceConnected and a disconnect or onStop, and checked by onStart
	 * before binding.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
}
