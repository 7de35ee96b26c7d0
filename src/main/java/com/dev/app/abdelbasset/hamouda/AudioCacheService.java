/*
 * Keeps an in-memory AudioCacheMap for the currently selected cache file and coordinates four
 * helper services: FileDownloader fetches audio, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, and AudioCacheUpdater records a finished download into a cache file that is no
 * longer current. Requests arrive as onStartCommand actions or as calls on the bound
 * IAudioCacheService. Results come back as local broadcasts to four inner receivers, which update
 * the map, track pending URIs and re-send them as AudioCache broadcasts. A counter of active
 * downloads keeps the service in the foreground; when it drops to zero the map is saved if it
 * changed and the foreground notification is removed. Maps are kept by filename in a static
 * registry, so they outlive a single service instance.
 */
package com.dev.app.abdelbasset.hamouda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dev.app.abdelbasset.hamouda.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through ServiceBinder and call the IAudioCacheService methods on
 * it directly, while started clients use the actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements IAudioCacheService
{
    /**
     * Handles FileDownloader broadcasts. An event counts only when it names the current cache file
     * or a URI already known to the current map, except the DOWNLOADED path, which also hands
     * downloads for other cache files to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.AUDIO_CACHE_FILENAME");
            // The downloader gets AUDIO_CACHE_FILENAME from startDownload, so a download begun
            // under cache "a" and finishing after a switch to "b" arrives with "a" and gives false
            // here; a missing extra also gives false.
            boolean is_current_filename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI");

                // A null or empty URI is ignored, as is one that belongs neither to the current
                // cache file nor to the current map.
                if(fromUri != null && fromUri.length() > 0 && (is_current_filename || cacheMap.hasItem(fromUri)))
                {
                    final String toPath = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheState.DOWNLOADING);

                    // startDownload already added this URI; the set ignores the duplicate, so this
                    // only matters for downloads the service did not queue itself.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }

            if("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0)
                {
                    if(is_current_filename || cacheMap.hasItem(fromUri))
                    {
                        final String toPath = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            // A cancelled PendingIntent is swallowed so that the pending
                            // bookkeeping and the DOWNLOADED broadcast below still run.
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT");
                            if(pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch(final PendingIntent.CanceledException e) {}
                            }
                        }

                        // Must be computed before removePending, because removePending clears the
                        // entry isPending reads and the download would then never release the
                        // active-download counter.
                        boolean stopDownloader = is_current_filename || isPending(fromUri);

                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);

                        if(stopDownloader)
                            finishDownload();
                    }

                    // Runs whether or not the block above did. For cache "a" finishing while "b"
                    // is current, b's map is updated above only if it holds the URI, and the
                    // updater is always asked to record it in "a". A missing cache filename or
                    // TO_PATH makes startUpdater return at once.
                    if(!is_current_filename)
                    {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH");
                        startUpdater(audioCacheFilename, fromUri, toPath, intent);
                    }
                }
            }

            else if("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (is_current_filename || cacheMap.hasItem(fromUri)))
                {
                    // Both byte counts default to 0 when the extra is missing and are cast to int
                    // for the progress bar.
                    final long progressBytes = intent.getLongExtra("com.dev.app.abdelbasset.hamouda.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.dev.app.abdelbasset.hamouda.extra.TOTAL_BYTES", 0);

                    final String toPath = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH");
                    // Shows only the last path segment, for example "/x/cache/track.mp3" becomes
                    // "track.mp3"; a missing path shows an empty line.
                    final String title = toPath != null?fileNameOf(toPath):"";

                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id as the startForeground call in startDownload, so the
                    // foreground notification is updated in place instead of a second one
                    // appearing.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (is_current_filename || cacheMap.hasItem(fromUri)))
                {
                    // The status is recorded for any matching URI, but the counter is released
                    // only for downloads of the current file or ones this service marked pending;
                    // finishDownload clamps the counter at zero.
                    cacheMap.setStatus(fromUri, CacheState.CANCELLED);
                    if(is_current_filename || isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }

            else if("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 && (is_current_filename || cacheMap.hasItem(fromUri)))
                {
                    // The ERROR status is stored first so that map listeners see it before any
                    // client reacts to the broadcast.
                    cacheMap.setStatus(fromUri, CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE");
                    if(errorMessage != null && errorMessage.length() > 0)
                    {
                        // With a message the client gets the URI in FILE plus the text; without
                        // one, broadcastError sends an ERROR with an empty FILE and no message.
                        final Intent errorIntent = new Intent()
                                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.ERROR")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE", errorMessage)
                                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILE", fromUri);

                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();

                    // Same release rule as for CANCELLED: only downloads this service counted, or
                    // ones for the current file, call finishDownload.
                    if(is_current_filename || isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Reacts only to the file in savingFilename, so late results from an older save are ignored.
     * Every outcome clears savingFilename, which unblocks startSaver's duplicate check, and then
     * starts any load deferred in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save calls markSaved. It records when the save started, so
                    // with a start at t=100, a change at t=150 and SAVED at t=200, lastSaveTime is
                    // 100, which is below 150, and the change still counts as unsaved.
                    markSaved();
                    broadcastSaved(filename);
                    savingFilename = "";
                    // A load queued in nextFilename waits until the saver has finished; it then
                    // goes through startLoader and the name is cleared so it is not started twice.
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // No markSaved here, so changes stay unsaved and the next saveIfChanged tries
                // again.
                final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
            else if("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // The ERROR broadcast sent to clients carries no filename, only the generic error
                // form.
                final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if(nextFilename != null && nextFilename.length() > 0)
                    {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader results: merge-and-delete loads requested by mergeAndDelete,
     * flagged with MERGE_AND_DELETE, and normal loads started through startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
                if(filename != null && filename.length() > 0)
                {
                    // mergeCache looks up the map stored under this filename; if there is none it
                    // returns false and nothing is marked or broadcast.
                    final boolean merge_and_delete = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.MERGE_AND_DELETE", false);
                    if(merge_and_delete)
                    {
                        if(mergeCache(filename))
                        {
                            markChanged();
                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFilename))
                    {
                        // The loaded file is still current. switchCache with merge_current true
                        // folds entries set on the placeholder map made when the switch began into
                        // the loaded map; if the registry still holds that same placeholder,
                        // nothing is merged.
                        switchCache(filename, true);
                        if(filename.equals(nextFilename)) nextFilename = "";

                        markChanged();
                        broadcastLoaded(filename);

                        // Cleared last so that startLoader will accept this file again later.
                        loadingFilename = "";
                    }
                    else if(filename.equals(loadingFilename))
                        loadingFilename = "";
                }
            }
            else if("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");

                if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    // reinitialize
                    loadingFilename = "";
                }

            }
            else if("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
                final boolean merge_and_delete = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.MERGE_AND_DELETE", false);
                if(merge_and_delete)
                {
                    // Remembers the missing file in preferences so that mergeAndDelete never asks
                    // for it again; clients get no broadcast for this.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    // reinitialize
                    loadingFilename = "";
                }
            }
            else if("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
                final boolean merge_and_delete = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped and leave no not-found marker, so a later
                // mergeAndDelete for the same file will try again.
                if(!merge_and_delete && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    // reinitialize
                    loadingFilename = "";
                }

            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, started by startUpdater. They are keyed by the KEY
     * extra (the URI) and never touch cacheMap, because the entry belongs to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();
            if("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.KEY");

                if(fromUri != null && fromUri.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
                    if(autoplay)
                    {
                        // A cancelled PendingIntent is swallowed, as in the downloader receiver,
                        // so the bookkeeping below still runs.
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT");
                        if(pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch(final PendingIntent.CanceledException e) {}
                        }
                    }

                    // If the DOWNLOADED handler already removed this URI because it was also in
                    // the current map, only the broadcast is repeated here; otherwise the counter
                    // is released once.
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }

            else if("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.KEY");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // Only a pending URI releases the counter, so an updater result for a download
                    // this service never counted leaves activeDownloads unchanged.
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }

            else if("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.KEY");

                if(fromUri != null && fromUri.length() > 0)
                {
                    // An updater error is not re-broadcast to clients; it only releases the
                    // counter of a pending download.
                    if(isPending(fromUri))
                    {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Stay null until onCreate registers them and become null again in onDestroy; the null checks
     * there keep any receiver from being registered or unregistered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * An empty currentFilename means no cache file is selected yet; changeCache then adopts the
     * first requested file without saving.
     */
    private String currentFilename = "";
    /**
     * Holds a load that waits for the running save; startLoader and the saver receiver clear it
     * once the load starts.
     */
    private String nextFilename = "";

    /**
     * All three are currentTimeMillis values. Changes are unsaved while lastChangeTime is greater
     * than lastSaveTime, and saveStartTime remembers when the save now running began.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Counts downloads that hold the foreground notification; finishDownload lowers it and clamps
     * it at zero.
     */
    private int activeDownloads;
    /**
     * URIs this service has queued and not yet seen finish; null rather than empty whenever
     * nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file the loader is reading, or "" when idle; both this and savingFilename start
     * as null and are set to "" in onCreate.
     */
    private String loadingFilename;
    /**
     * Name of the file the saver is writing, or "" when idle; startSaver refuses a second save of
     * the same name while one is running.
     */
    private String savingFilename;

    /* package */ LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so maps registered here survive the service being destroyed; putCacheMap creates it
     * lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Turns a deletion result reported by an AudioCacheMap into either a DELETED broadcast or an
     * ERROR carrying a localized "unable to delete" message with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(final String fromUri, final String path, boolean deleted)
        {
            if(deleted)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /* package */ AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Takes the part after the last '/', or failing that after the last '\\': "a/b.mp3" gives
     * "b.mp3", "c:\\x\\y.mp3" gives "y.mp3", "z.mp3" is returned whole, a trailing separator gives
     * "" and null gives "".
     */
    private static String fileNameOf(final String path)
    {
        if(path == null) return "";
        int sep = path.lastIndexOf('/');
        if(sep < 0) sep = path.lastIndexOf('\\');
        if(sep >= 0) return path.substring(sep + 1);
        return path;
    }

    /**
     * Built once and reused. Whatever a caller sets, such as content text or progress, stays in
     * the builder for the next build. The "audio_cache" channel id matches the channel created in
     * onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Every status change from the current map stamps lastChangeTime, so the next saveIfChanged
     * writes it, then sends STATUS_CHANGE and, when one is set, passes the change to listener.
     */
    private IStatusListener statusListener = new IStatusListener()
    {
        @Override
        public final void onStatusChange(final String fromUri, final CacheState cacheState)
        {
            markChanged();
            broadcastStatusChange(fromUri, cacheState);
            if(listener != null)
                listener.onStatusChange(fromUri, cacheState);
        }
    };

    private void markChanged()
    {
        // Wall-clock time in milliseconds; compared only against lastSaveTime.
        lastChangeTime = System.currentTimeMillis();
    }

    private void markSaved()
    {
        // Uses the save's start time rather than the current time, so changes made while the saver
        // was running stay unsaved.
        lastSaveTime = saveStartTime;
    }

    private boolean hasUnsavedChanges()
    {
        // For example lastChangeTime 500 against lastSaveTime 400 gives true; once a save that
        // began at 600 completes, lastSaveTime is 600 and this gives false.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(final String filename)
    {
        // Saves whether or not anything changed; startSaver still skips an empty name, a null map,
        // or a file already being saved.
        startSaver(filename, cacheMap);
    }

    private void saveIfChanged()
    {
        // Always writes under currentFilename, even when the last save went to another file.
        if(hasUnsavedChanges())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /* package */ void broadcastStatusChange(final String filename, final CacheState cacheState)
    {
        // The status is sent as the enum constant's name, so a receiver can turn it back with
        // CacheState.valueOf. All AudioCache broadcasts here go through the local broadcast
        // manager with CATEGORY_DEFAULT.
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.STATUS", cacheState.name())
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastDownloading(final String fromUri, final String toPath)
    {
        // Sent once the downloader reports that it has started; TO_PATH may be null if the
        // downloader left that extra out.
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", fromUri)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastDownloaded(final String fromUri, final String toPath)
    {
        // Sent from both the downloader and the updater receivers, so one download can produce two
        // DOWNLOADED broadcasts when it was also in the current map.
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", fromUri)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastDeleted(final String fromUri, final String toPath)
    {
        // Sent by the delete listener and by deleteCached after a successful delete; TO_PATH is
        // the removed file's path.
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", fromUri)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.SAVED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastLoaded(final String filename)
    {
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastCancelled(final String filename)
    {
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastError()
    {
        // Generic error: FILE is empty and there is no ERROR_MESSAGE, so clients cannot tell which
        // item failed.
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /* package */ void broadcastErrorFor(final String file, final String errorMessage)
    {
        // Same action as broadcastError but with the URI in FILE and a message, which is how the
        // delete paths report failures.
        final Intent intent = new Intent()
                .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.ERROR_MESSAGE", errorMessage)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILE", file);

        broadcastManager.sendBroadcast(intent);
    }

    private void addPending(final String fromUri)
    {
        // Created on first use; an ArraySet ignores a URI that is already present.
        if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    private void removePending(final String fromUri)
    {
        if(pendingDownloads != null)
        {
            pendingDownloads.remove(fromUri);
            // Drops the set when it empties so that isPending can stop at the null check.
            if(pendingDownloads.isEmpty()) pendingDownloads = null;
        }
    }

    /* package */ boolean isPending(final String fromUri)
    {
        // A null URI is never pending.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A null filename is not allowed (length() is called on it) and an empty one is ignored. When
     * no file is selected yet, the target is adopted, merging current entries into a cached map
     * for it. Otherwise the current map is stored, a save is started and the switch happens
     * without merging. With "a" current and "b" requested, a's map is registered and saved, then
     * b's map is taken from the registry or loaded.
     */
    public void changeCache(final String filename)
    {
        if(filename.length() > 0)
        {
            if(cacheMap != null)
            {
                if(filename.equals(currentFilename)) return;
                if(currentFilename == null || currentFilename.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // Also reached when cacheMap is null after onDestroy; the switch then starts from a
            // fresh or cached map without saving anything.
            switchCache(filename, false);
        }
    }

    /**
     * Skipped for the current file and for any file whose "notfound_" flag is set in the
     * "AudioCacheService" preferences. Otherwise the loader is started in merge mode, and its
     * LOADED result leads to mergeCache. A null filename is not allowed.
     */
    public void mergeAndDelete(final String filename)
    {
        if(filename.length() > 0)
        {
            boolean not_found = false;
            if(filename.length() > 0)
            {
                final SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(sharedPreferences != null)
                {
                    not_found = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }

            if(!not_found && !filename.equals(currentFilename))
            {
                final Intent intent = new Intent(this, AudioCacheLoader.class)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME", filename)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Static so it only needs a Context. apply() writes the flag in the background, and nothing
     * here ever clears it, so the file stays excluded from mergeAndDelete.
     */
    private static void markNotFound(final Context context, final String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(sharedPreferences != null)
            {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the filename goes into the intent; the map itself is left in the static registry under
     * that name before the saver starts. saveStartTime is taken here for markSaved.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap)
    {
        if(filename == null || filename.length() == 0) return;
        if(cacheMap == null) return;
        if(filename.equals(savingFilename)) return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        putCacheMap(filename, cacheMap);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME", filename);

        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service; on Android O and later such a service is expected to
        // call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /* package */ void startLoader(final String filename)
    {
        // An empty name is ignored, and a file already loading is not loaded again.
        // loadingFilename is set before the service starts so that a second request in between is
        // rejected.
        if(filename == null || filename.length() == 0) return;
        if(filename.equals(loadingFilename)) return;

        final Intent intent = new Intent(this, AudioCacheLoader.class)
                .putExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        // Clears a deferred load of the same file so that the saver receiver does not start it
        // again.
        if(filename.equals(nextFilename))
            nextFilename = "";
    }

    /**
     * The currentFilename parameter hides the field: it is the cache file named in the DOWNLOADED
     * broadcast, not this service's current file. All three strings must be non-empty.
     */
    private void startUpdater(final String currentFilename, final String fromUri, final String toPath, final Intent fromIntent)
    {
        if(currentFilename == null || currentFilename.isEmpty()) return;
        if(fromUri == null || fromUri.isEmpty()) return;
        if(toPath == null || toPath.isEmpty()) return;

        final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if(fromIntent != null)
        {
            // Copies every extra of the downloader broadcast, autoplay ones included, then
            // overwrites the cache filename and adds KEY and PATH, which the updater receiver
            // reads back.
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.KEY", fromUri);
        intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns true only when a map for filename is registered. That map becomes the current map
     * with current entries merged into it and is stored under currentFilename. The file itself is
     * then deleted in the background, flagged not found and removed from the registry under its
     * own name.
     */
    private boolean mergeCache(final String filename)
    {
        if(filename == null || filename.length() == 0) return false;
        if(filename.equals(currentFilename)) return false;

        AudioCacheMap newCacheMap = getCacheMap(filename);
        if(newCacheMap != null)
        {
            if(newCacheMap != null)
            {
                newCacheMap.deleteListener = deleteListener;
                newCacheMap.statusListener = statusListener;

                // use newCacheMap, merging data from current cacheMap
                if(newCacheMap != cacheMap && cacheMap != null)
                {
                    // The loaded map absorbs the current one rather than the other way round, so
                    // the merged result is a new object and the old current map is dropped.
                    newCacheMap.merge(cacheMap);
                }
                cacheMap = newCacheMap;
                putCacheMap(currentFilename, cacheMap);
            }

            // getFileStreamPath resolves the name inside the app's private files directory, which
            // is where this cache file is deleted.
            File tempFile = getFileStreamPath(filename);
            final String temppath = tempFile.getAbsolutePath();
            if(tempFile.exists())
            {
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onComplete(boolean success)
                    {
                    }
                });
                // The callback ignores the result, so a failed delete is not reported and the file
                // is still flagged not found below.
                deleteTask.execute(temppath);
            }

            markNotFound(this, filename);

            if(filename != null && filename.length() > 0 && cacheMaps != null)
                cacheMaps.remove(filename);
            return true;
        }

        return false;
    }

    /**
     * When no map is registered for filename, a fresh empty map is registered and the loader is
     * started; the loader receiver later swaps the real data in. A registered map is reused, and
     * merge_current decides whether the outgoing map's entries are folded into it.
     */
    private void switchCache(final String filename, final boolean merge_current)
    {
        AudioCacheMap newCacheMap = getCacheMap(filename);
        if(newCacheMap == null)
        {
            // no cache in memory yet: start with an empty one and load the file
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);

            startLoader(filename);
        }
        else
        {
            // Listeners are attached again because onDestroy sets them to null on maps that stay
            // in the registry.
            newCacheMap.deleteListener = deleteListener;
            newCacheMap.statusListener = statusListener;

            if(merge_current && cacheMap != null)
            {
                // use newCacheMap, merging data from current cacheMap
                if(newCacheMap != cacheMap)
                {
                    newCacheMap.merge(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }

        // Set in both branches; the loader receiver accepts a LOADED result as a switch only when
        // its filename equals this value.
        currentFilename = filename;
    }

    private void finishDownload()
    {
        // For two downloads the counter goes 2 to 1 and the service stays in the foreground; the
        // second call brings it to 0, which saves any changes and removes the notification. An
        // extra call finds it at 0 and leaves it there.
        activeDownloads--;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this same instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; this creates the "audio_cache"
        // channel that getNotificationBuilder uses, with low importance, hidden on the lock
        // screen, with no badge, light or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a null map or the shared AudioCacheMap.EMPTY instance, so that the status
        // listener set next is never attached to the shared empty map.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only when its field is null, with CATEGORY_DEFAULT added to
        // the filter.
        if(downloaderReceiver == null)
        {
            final IntentFilter downloaderFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dev.app.abdelbasset.hamouda.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if(saverReceiver == null)
        {
            final IntentFilter saverFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFilename starts as null; it is set to "" here so that the idle state is
                // always the empty string.
                savingFilename = "";
            }
        }

        if(loaderReceiver == null)
        {
            final IntentFilter loaderFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Same for loadingFilename: idle means "" from here on.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null)
        {
            final IntentFilter updaterFilter = new IntentFilter("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dev.app.abdelbasset.hamouda.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers go first, so that no result broadcast reaches this instance while it is being
        // torn down.
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFilename before saveIfChanged below means a save of the same file
            // still in flight does not block this final save.
            savingFilename = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The result of this save is never received by this instance, because the saver receiver
        // is already unregistered.
        saveIfChanged();

        // NOTE important to also null the cacheMap deleteListener and the statusListener
        // the AudioCacheMap instance can live on, since it may be cached in cacheMaps

        if(cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Once cacheMap is null, the public query methods return false, "" or CacheItem.empty(),
        // and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // Each intent must be non-null and carry an action. With START_NOT_STICKY the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();
        if(action.equals("com.dev.app.abdelbasset.hamouda.AudioCache.action.START"))
        {
            // nothing to do
        }

        else if(action.equals("com.dev.app.abdelbasset.hamouda.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if that is empty too,
            // startSaver ignores the request.
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            // With ONLY_IF_CHANGED set, nothing is saved unless lastChangeTime is after
            // lastSaveTime.
            boolean only_if_changed = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.ONLY_IF_CHANGED", false);
            if(!only_if_changed || hasUnsavedChanges())
            {
                saveCache(filename);
            }
        }

        else if(action.equals("com.dev.app.abdelbasset.hamouda.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FILENAME");
            // Same fallback as for SAVE_CACHE; startLoader then skips a file that is already
            // loading.
            if((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;

            startLoader(filename);
        }

        else if(action.equals("com.dev.app.abdelbasset.hamouda.AudioCache.action.SET_ITEM"))
        {
            // nothing to do
        }

        else if(action.equals("com.dev.app.abdelbasset.hamouda.AudioCache.action.DOWNLOAD"))
        {
            final String from_uri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT");

            // Results are reported only through broadcasts; the boolean returned by startDownload
            // is ignored here.
            startDownload(from_uri, overwrite, autoplay, autoplayIntent);
        }

        else if(action.equals("com.dev.app.abdelbasset.hamouda.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI");

            // The return value is dropped; a failed background delete is reported by an ERROR
            // broadcast.
            deleteCached(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent)
    {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public boolean queueDownload(final String fromUri)
    {
        // Queues without overwrite or autoplay.
        return startDownload(fromUri, false, false, null);
    }

    public boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent)
    {
        // A URI already pending returns true without raising the counter again.
        if(isPending(fromUri)) return true;

        // Show foreground notification
        final Notification notfication = getNotificationBuilder()
                .setContentText("")
                .build();

        // Every call that gets past the pending check raises the counter and enters the
        // foreground; finishDownload lowers it, also when nothing is queued below, and when it
        // reaches zero the service saves and leaves the foreground.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notfication);

        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Unless overwrite is set, a file that is recorded as downloaded and still on disk is
            // reported as ALREADY_IN_CACHE with status READY, and the counter raised above is
            // released at once. If the recorded file is gone, the code falls through and downloads
            // it again.
            if(!overwrite && cacheMap.isDownloaded(fromUri))
            {
                String cachedPath = cacheMap.getDownloadedPath(fromUri);
                if(new File(cachedPath).exists())
                {
                    cacheMap.setStatus(fromUri, CacheState.READY);

                    final Intent intent = new Intent()
                            .setAction("com.dev.app.abdelbasset.hamouda.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", fromUri)
                            .putExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH", cachedPath);

                    broadcastManager.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
            // Without external write permission nothing is queued and the method returns false,
            // after finishDownload has released the counter and foreground raised above.
            if(DeviceUtils.hasExternalWRPermission())
            {
                // QUEUED is set before the downloader is started, which also lets cancelDownload
                // act before any DOWNLOADING broadcast arrives.
                cacheMap.setStatus(fromUri, CacheState.QUEUED);

                // ensure directory exists before downloader is started
                final File cacheDir = new File(cacheMap.getCacheDirectory());
                // The result of mkdirs is not checked.
                if(!cacheDir.exists()) cacheDir.mkdirs();

                // The new file name is stored in the map first, and TO_PATH below is read back
                // from the map after that.
                String to_filename = cacheMap.allocateDownloadingFilename(fromUri);
                cacheMap.setDownloadingFile(fromUri, to_filename);

                // AUDIO_CACHE_FILENAME records which cache file was current when the download
                // began; the receiver compares it with currentFilename to route the result.
                final Intent intent = new Intent(this, FileDownloader.class)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", fromUri)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.TO_PATH", cacheMap.getDownloadedPath(fromUri))
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY", autoplay)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.AUDIO_CACHE_FILENAME", currentFilename)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.TIMESTAMP", System.currentTimeMillis());

                if(pendingIntent != null)
                    intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.AUTOPLAY_INTENT", pendingIntent);

                intent.putExtra("com.dev.app.abdelbasset.hamouda.extra.OVERWRITE", false);

                final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dev.app.abdelbasset.hamouda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // From here the counter stays raised until a DOWNLOADED, CANCELLED or ERROR path
                // calls finishDownload for this URI.
                addPending(fromUri);
                return true;
            }
        }

        // Reached when cacheMap is null, the URI is null or empty, or the permission check fails;
        // the counter and foreground raised above are released.
        finishDownload();
        return false;
    }

    @Override
    public void cancelDownload(final String fromUri)
    {
        // Only QUEUED or DOWNLOADING items are cancelled. The status changes later, when the
        // downloader's CANCELLED broadcast arrives.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            final CacheState status = cacheMap.getStatus(fromUri);
            if(status == CacheState.QUEUED
                    || status == CacheState.DOWNLOADING)
            {
                final Intent intent = new Intent("com.dev.app.abdelbasset.hamouda.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.FROM_URI", fromUri)
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.dev.app.abdelbasset.hamouda.extra.AUDIO_CACHE_FILENAME", currentFilename)
                        ;

                startService(intent);
            }
        }
    }

    public boolean deleteCached(final String fromUri)
    {
        // Needs a live map, a non-empty URI, the permission reported by
        // DeviceUtils.hasExternalWRPermission() and an entry marked downloaded; otherwise it
        // returns false.
        if(cacheMap != null && fromUri != null && fromUri.length() > 0 && DeviceUtils.hasExternalWRPermission() && cacheMap.isDownloaded(fromUri))
        {
            final String path = cacheMap.getDownloadedPath(fromUri);
            if(path != null && path.length() > 0)
            {
                // delete the file in the background and update the cache map if it was deleted
                final File file = new File(path);
                // The map is captured now, so the callback updates the map that owned the file
                // even if the current cache changes before the delete finishes.
                final AudioCacheMap map = cacheMap;
                if(file.exists())
                {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean success)
                        {
                            if(success)
                            {
                                map.setFlag(fromUri, false);
                                map.setStatus(fromUri, CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleteTask.execute(path);
                    // Returns true once the delete is scheduled; the outcome arrives later as
                    // DELETED or ERROR.
                    return true;
                }

                // The file is already gone, so the entry is reset right away and no DELETED
                // broadcast is sent.
                cacheMap.setFlag(fromUri, false);
                cacheMap.setStatus(fromUri, CacheState.READY);
            }
            // Also returns true when the recorded path is empty, although nothing was changed.
            return true;
        }
        return false;
    }

    @Override
    public boolean isDownloaded(final String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.isDownloaded(fromUri);
        return false;
    }

    @Override
    public CacheItem getCacheItem(final String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getItem(fromUri);
        // After onDestroy callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    @Override
    public String getCachedPath(final String fromUri)
    {
        if(cacheMap != null)
            return cacheMap.getDownloadedPath(fromUri);
        // Returns "" after onDestroy; otherwise whatever path the map has recorded.
        return "";
    }

    public boolean isCached(final String fromUri)
    {
        // True for any URI the map knows, downloaded or not.
        if(cacheMap != null)
            return cacheMap.hasItem(fromUri);
        return false;
    }

    public static AudioCacheMap getCacheMap(final String filename)
    {
        // Returns null for an empty name or before anything has been registered.
        if(filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    public static void putCacheMap(final String filename, final AudioCacheMap cacheMap)
    {
        // An empty name is ignored and a null map removes the entry; the registry is created on
        // first use.
        if(filename == null || filename.length() <= 0) return;

        if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if(cacheMaps != null)
        {
            if(cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    private IStatusListener listener;

    @Override
    public void updateProgress(final String fromUri, final int progress)
    {
        // Progress goes only to the current map and is ignored after onDestroy.
        if(cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public void setStatus(final String fromUri, final CacheState status)
    {
        // Status changes made through the current map reach statusListener, which stamps the
        // change time and broadcasts STATUS_CHANGE.
        if(cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    public void setFlag(final String fromUri, final boolean flag)
    {
        // Does nothing when cacheMap is null.
        if(cacheMap != null)
            cacheMap.setFlag(fromUri, flag);
    }

}
