/*
 * Drives one MediaPlayer through the Stopped, Preparing, Playing and Paused states for the current
 * item of a Playlist that a bound screen hands in. onStartCommand maps action intents to play,
 * pause, stop and playlist moves. open releases the old player and chooses an asset descriptor, a
 * downloaded copy from the cache map or the network uri, then prepares asynchronously so that
 * onPrepared starts playback. Every state change goes through setState, which mirrors it into the
 * playlist, broadcasts it and enters or leaves the foreground, while a static instance lets
 * playlist managers pass in freshly loaded lists, which are applied on the main thread.
 */
package com.dev.app.abdelbasset.hamouda;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist and reports every change through local broadcasts.
 * Screens bind to it, hand it their playlist, then send the PLAY/PAUSE/STOP/NEXT/PREVIOUS actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Preparing lasts from prepareAsync until onPrepared; a failed open ends in Stopped.
	 */
	public enum PlayerState {Stopped, Preparing, Playing, Paused}

	private static final String P = "com.dev.app.abdelbasset.hamouda.";
	private static final String EXTRA = P + "extra.";
	private static final String CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	// the running service, for the playlist managers' static calls
	private static volatile AudioService instance;

	/**
	 * Read from each start intent's PLAYER_TYPE extra, keeping the last value when the extra is
	 * absent, and echoed in every STATE_CHANGED broadcast.
	 */
	public int playerType;
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem item;
	/**
	 * True when the current track plays from its uri rather than from an asset or a downloaded
	 * file.
	 */
	private boolean streaming;
	private String nowPlaying = "";
	private PlayerState state = PlayerState.Stopped;
	// set by a PLAY that waits for its playlist to be loaded; a screen handing over its own list clears it
	private boolean autoResume;
	/**
	 * The playlist id and track index a deferred PLAY waits for; takeOver reads them only while
	 * autoResume is set.
	 */
	private String pendingId;
	private int pendingIndex;
	private Handler handler;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		// takeOver is called on a manager's worker thread and posts to this main-looper handler,
		// so the player and these fields are changed on the main thread.
		handler = new Handler(Looper.getMainLooper());
		broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		// Published only after the handler and broadcaster exist, because takeOver uses both.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared before release, so a late playlist callback finds no service to post to.
		instance = null;
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			// A restart with no intent, or an intent with no action, does nothing, and
			// START_NOT_STICKY keeps the system from recreating the service after it is killed.
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Deferred only when a load intent and an id are both given and the service has no
			// list or a different one; if the id equals the current playlist's id, the track plays
			// at once.
			if (load != null && id != null && (playlist == null || !id.equals(playlist.id))) {
				// From the download notification: the playlist is loaded first, onPlaylistLoaded plays it.
				autoResume = true;
				pendingId = id;
				pendingIndex = index;
				String title = intent.getStringExtra(EXTRA + "TITLE");
				if (title != null) {
					setNowPlaying(title);
				}
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load will never reach onPlaylistLoaded, so the wait is dropped
					// and error reports the failure, which also stops the service.
					autoResume = false;
					error(e.toString());
				}
			} else {
				play(index);
			}
		} else if (action.equals(getPauseAction())) {
			// Ignored in every state but Playing, so a player that is still preparing is not
			// paused.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (playlist != null && action.equals(getNextAction())) {
			// open runs only when the playlist reports that it moved.
			if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				open();
			}
		} else if (playlist != null && action.equals(getPreviousAction())) {
			if (playlist.previous()) {
				open();
			}
		}
		return START_NOT_STICKY;
	}

	// resumes the paused track, keeps a track that already plays, otherwise opens the track
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		// An invalid index, such as the -1 default when TRACK_INDEX is absent, falls back to the
		// current index, or to 0 when currentIndex is -1; if that index is invalid too, nothing
		// plays.
		if (!playlist.isValidIndex(index)) {
			index = Math.max(playlist.currentIndex(), 0);
			if (!playlist.isValidIndex(index)) {
				return;
			}
		}
		AudioItem target = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		// If the target is the same track and the player is paused, the existing player resumes.
		// If it is the same track and the player is playing or preparing, it is left alone. A
		// stopped player, or a different track, is opened fresh.
		if (state == PlayerState.Paused && AudioItem.isSameTrack(item, target)) {
			player.start();
			setState(PlayerState.Playing);
		} else if (state == PlayerState.Stopped || !AudioItem.isSameTrack(item, target)) {
			open();
		}
	}

	// the downloaded copy of a remote track, or null
	static String cachedPath(String uri) {
		// Looks only at the map published as audio_cache.dat, and only while AudioCacheService
		// holds it; the exists check catches an entry whose file is gone.
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		if (cache != null && cache.isDownloaded(uri)) {
			String path = cache.getDownloadedPath(uri);
			if (new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void open() {
		// From here player is null until a new one is built, so a missing current item leaves the
		// state Stopped with no player.
		release();
		item = playlist.getCurrentItem();
		if (item == null) {
			setState(PlayerState.Stopped);
			return;
		}
		setNowPlaying(item.title != null ? item.title : "");
		// Listeners hear of the new track before it is prepared.
		broadcaster.sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist folder when one is set: folder "news"
				// and uri "a.mp3" open "news/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				String path = cachedPath(item.uri);
				// A track with no downloaded copy plays from its uri and counts as streaming.
				streaming = path == null;
				player.setDataSource(streaming ? item.uri : path);
			}
			// Set before prepareAsync, so the foreground notification is already up while the
			// player buffers.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure to open broadcasts an error and stops the whole service.
			error(e.toString());
		}
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
		// stopSelf ends the started state; the service stays alive while screens are still bound
		// to it.
		stopSelf();
	}

	private void error(String message) {
		broadcaster.sendBroadcast(new Intent(P + "broadcast.ERROR")
				.putExtra(EXTRA + "ERROR_MESSAGE", "Unable to play " + nowPlaying + " (" + message + ")"));
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	// the end of a track follows the repeat mode; Playlist.advance applies shuffle order and wraps
	@Override
	public void onCompletion(MediaPlayer mp) {
		// ONE_TRACK reopens the current index without advancing. Otherwise the next track opens if
		// advance moves, and the service stops if it does not; with no playlist, getRepeatMode
		// gives OFF and this also stops.
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK || playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
			open();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		error("error " + what + ", " + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(PlayerState s) {
		state = s;
		if (playlist != null) {
			// Mirrored into the playlist, so screens that read the list see the player's state.
			playlist.playerState = s;
		}
		broadcaster.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
				.putExtra(EXTRA + "STATE", s.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
		// The service is in the foreground only while preparing or playing; paused or stopped
		// removes both the notification and the foreground state.
		if (s == PlayerState.Playing || s == PlayerState.Preparing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		} else {
			stopForeground(true);
		}
	}

	private android.app.Notification buildNotification() {
		// back to the screen whose list plays (its id is the screen's class name), else the app's start
		Intent screen = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (playlist != null && playlist.id != null) {
			// If the id names no activity in this package, the launch intent is kept.
			Intent own = new Intent().setClassName(this, playlist.id);
			if (own.resolveActivity(getPackageManager()) != null) {
				screen = own;
			}
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlaying)
				.setOngoing(true);
		if (screen != null) {
			// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request
			// code 0, so the latest target screen is used.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen.putExtra("fromNotification", true),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void setNowPlaying(String text) {
		nowPlaying = text;
		broadcaster.sendBroadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
	}

	// Called on a playlist manager's worker thread with a list just loaded or just expanded. The
	// list the service waits for is played; another copy of the list the service plays takes over
	// its current index and state.
	public static void onPlaylistLoaded(Playlist loaded) {
		takeOver(loaded, true);
	}

	public static void onPlaylistExpanded(Playlist expanded) {
		takeOver(expanded, false);
	}

	private static void takeOver(final Playlist list, final boolean loaded) {
		final AudioService s = instance;
		if (s == null || list == null) {
			return;
		}
		s.handler.post(() -> {
			// Plays a loaded list only if its id is the one awaited, and only once, because
			// autoResume is cleared first; an expanded list never triggers playback.
			if (loaded && s.autoResume && list.id != null && list.id.equals(s.pendingId)) {
				s.autoResume = false;
				s.setPlaylist(list);
				s.play(s.pendingIndex);
			} else if (s.playlist != null && list != s.playlist && list.isSameAs(s.playlist)) {
				list.setCurrentIndex(s.playlist.currentIndex());
				list.playerState = s.state;
			}
		});
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		// Swaps the list without touching the player; the new list's playerState is only updated
		// on the next setState.
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public PlayerState getState() {
		return state;
	}

	public boolean hasStarted() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	// playing from the network rather than from an asset or the download cache
	public boolean isStreaming() {
		// streaming keeps its last value after a stop, so the state check is needed.
		return state != PlayerState.Stopped && streaming;
	}

	public int getCurrentPosition() {
		// Gives -1 unless the player is playing or paused; while preparing it also gives -1, since
		// the player may not be ready.
		return hasStarted() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasStarted() ? player.getDuration() : -1;
	}

	public void seekTo(int millis) {
		if (hasStarted()) {
			player.seekTo(millis);
			// The broadcast carries the requested millis, not a position read back from the
			// player.
			broadcaster.sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
		}
	}

	public String getNowPlayingText() {
		return nowPlaying;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public String getPlayAction() {
		return P + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return P + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return P + "audio.action.STOP";
	}

	public String getNextAction() {
		return P + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return P + "audio.action.PREVIOUS";
	}

	public Playlist.RepeatMode getRepeatMode() {
		// OFF and SEQUENTIAL are the defaults reported before any playlist is set.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// The mode is stored on the list, so it is dropped when there is no playlist, and a new
		// list brings its own mode.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}
}
