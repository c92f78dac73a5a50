/*
 * Keeps an in-memory map of cached audio entries keyed by source URI and coordinates the
 * downloads, saves and loads that other services perform on it. Requests arrive as onStartCommand
 * intents or as direct calls through the binder. Work is handed off as intents to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their results come back as local
 * broadcasts to the four inner receivers registered in onCreate. Those receivers share state with
 * the rest of the class: the current map and its filename, a static registry of maps by filename,
 * the set of pending download keys, an active-download counter tied to the foreground
 * notification, and timestamps that decide whether the map needs saving. When the last active
 * download ends, the map is saved if changed and the service leaves the foreground.
 */
package com.PRIVETRA.chahdev;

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

import com.PRIVETRA.chahdev.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi through the public final methods below; onBind hands clients a
 * LocalBinder wrapping this instance so they can call those methods directly.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Filename of the map held in cache; it is the save target of saveCurrentCache and is stamped
     * on each download request so results can be matched back here.
     */
    private String currentKey = "";

    /**
     * When non-empty, a load that starts once the pending save ends; the saver receiver starts it
     * and then clears it.
     */
    private String queuedLoadFile = "";

    /**
     * Receives the outcome of AudioCacheUpdater runs, which the downloader receiver starts for
     * downloads that finished for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {

                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.KEY");

                // A missing or empty key makes the whole SAVED event a no-op, including autoplay.
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.PRIVETRA.chahdev.extra.PATH");

                    // The autoplay intent fires before any bookkeeping; a cancelled PendingIntent
                    // is ignored, so playback failing never blocks the counter update below.
                    boolean autoplay = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key this service counted as pending may lower activeDownloads;
                    // otherwise an unrelated result could end the foreground state early.
                    if (isPending(key)) {
                        // is the pending download
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // The empty set is dropped rather than kept; isPending treats null
                                // as "nothing pending" and addPendingDownload rebuilds it on
                                // demand.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Example: two downloads started give activeDownloads 2; the first end
                        // brings it to 1 and nothing else happens, the second brings it to 0,
                        // saves the map if dirty and removes the foreground notification. Clamping
                        // at zero keeps extra end events from driving the count negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }

                    } else {
                        // Not pending here, so only the broadcast goes out and the counter is
                        // untouched.
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // A cancelled update ends the pending download with the same bookkeeping as SAVED but
            // sends no broadcast.
            if ("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // is the pending download
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
                return;
            }

            // A failed update ends the pending download the same way, also without a broadcast.
            if ("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    // is the pending download
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. The cache filename extra is the currentKey that
     * downloadItem or cancelDownload stamped on the request.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true only when the download was requested while the same cache file was
            // current; a null filename makes it false.
            boolean isCurrent = filename != null && filename.equals(currentKey);

            if ("com.PRIVETRA.chahdev.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");
                // Results are applied only when the download belongs to the current file or the
                // current map already holds the key; everything else is ignored here.
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {

                    String path = intent.getStringExtra("com.PRIVETRA.chahdev.extra.TO_PATH");
                    // Marks the entry, records the key as pending and re-broadcasts under this
                    // service's own action. The set ignores a key that downloadItem already added.
                    cache.setStatus(key, ItemStatus.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }

            if ("com.PRIVETRA.chahdev.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {

                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Both checks below can run for one event: a key known to the current map but
                    // downloaded for another cache file updates this map and is also forwarded to
                    // AudioCacheUpdater.
                    if (isCurrent || cache.contains(key)) {
                        String path = intent.getStringExtra("com.PRIVETRA.chahdev.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, ItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the key is removed from pendingDownloads, since
                        // removal would make isPending false.
                        boolean decrement = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was requested for a different cache file (or carries no
                    // filename), so that file is updated through AudioCacheUpdater, whose outcome
                    // arrives at AudioCacheUpdaterReceiver.
                    if (!isCurrent) {

                        String path = intent.getStringExtra("com.PRIVETRA.chahdev.extra.TO_PATH");

                        // All three values are needed to build the update request; if any is null
                        // or empty the event is dropped.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updateIntent = new Intent("com.PRIVETRA.chahdev.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every original extra, autoplay included, before overriding
                            // the three that AudioCacheUpdater reads under different names.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.PRIVETRA.chahdev.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.PRIVETRA.chahdev.extra.KEY", key);
                            updateIntent.putExtra("com.PRIVETRA.chahdev.extra.PATH", path);

                            // Services started this way must call startForeground soon after
                            // starting on API 26 and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);

                        }
                    }
                }
                return;
            }

            // Progress only refreshes the notification; the map and the counters are not touched.
            if ("com.PRIVETRA.chahdev.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {

                    long currentBytes = intent.getLongExtra("com.PRIVETRA.chahdev.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.PRIVETRA.chahdev.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.PRIVETRA.chahdev.extra.TO_PATH");
                    // Shows just the last path segment. Example: "/data/files/a.mp3" gives
                    // "a.mp3"; a path with no separator is shown whole; a null path leaves the
                    // text empty.
                    String fileName = "";
                    if (path != null) {
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            fileName = path.substring(slash + 1);
                        } else {
                            fileName = path;
                        }
                    }
                    // Reuses the shared builder so title and icon stay, and posts under the
                    // foreground notification's id, which replaces that notification's content.
                    Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) currentBytes, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // The status is always set for a matching key, but the counter drops only for
            // downloads that were current or pending.
            if ("com.PRIVETRA.chahdev.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    cache.setStatus(key, ItemStatus.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {

                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // The error goes out with the downloader's message when it has one, otherwise as a
            // bare ERROR broadcast.
            if ("com.PRIVETRA.chahdev.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.contains(key))) {
                    cache.setStatus(key, ItemStatus.ERROR);
                    String message = intent.getStringExtra("com.PRIVETRA.chahdev.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        broadcastErrorMessage(message);
                    } else {
                        broadcastError();
                    }
                }
                // a pending download queued for another cache file ends here as well
                if (key != null && key.length() > 0 && (isCurrent || isPending(key))) {
                    if (pendingDownloads != null) {

                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; used to post progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * Attached to every map the service adopts. A successful delete becomes a DELETED broadcast; a
     * failure becomes an ERROR broadcast carrying the key and a message naming the file.
     */
    private AudioCacheMap.OnFileDeleteListener fileDeleteListener = new AudioCacheMap.OnFileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Optional second listener that receives each status change after the broadcast; null means
     * only the broadcast happens.
     */
    private StatusListener statusListener;

    /**
     * Attached to every adopted map. Each status change stamps lastModifiedTime, which is what
     * makes isDirty true and leads to the next save.
     */
    private StatusListener statusBroadcaster = new StatusListener() {

        @Override
        public void onStatusChanged(String key, ItemStatus status) {
            lastModifiedTime = System.currentTimeMillis();

            broadcastStatus(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Keys of downloads started or seen starting; null whenever empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set lazily, so callers never need to check for null before adding.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }


    /**
     * Ends the single pending save. Results for any other filename are ignored, so only the latest
     * startSaver call is tracked.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {

                String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {
                    // is the pendingfile

                    // changes made while the save ran keep the map dirty
                    lastSavedTime = saveStartTime;

                    // Example: a save starts at time 1000, a status change stamps 1005 and SAVED
                    // arrives; lastSavedTime becomes 1000, which is still below 1005, so the map
                    // stays dirty and the next save includes that change.
                    broadcastSaved(filename);


                    // Clearing this lets startSaver accept the same filename again.
                    pendingSaveFile = "";

                    // A load waits until the save ends so it does not run on the file while the
                    // save is still writing it.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }

                return;
            }

            // A cancelled save leaves lastSavedTime unchanged, so the map remains dirty and a
            // later saveCurrentCache tries again.
            if ("com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {

                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
                return;
            }

            // A failed save also leaves the map dirty; the error broadcast carries an empty file
            // name.
            if ("com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {

                String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");

                if (filename != null && filename.equals(pendingSaveFile)) {

                    broadcastError();

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Filename of the save in progress, or empty when none; initialised in onCreate.
     */
    private String pendingSaveFile;

    /**
     * Handles two kinds of load. Merge loads started by loadAndMerge carry the merge-and-delete
     * flag and never touch pendingLoadFile; plain loads started by startLoading are tracked
     * through pendingLoadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {

                String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // The loaded map is looked up in the static registry by filename; if nothing
                    // is registered under that name, the merge does nothing and sends no
                    // broadcast.
                    boolean deleteAndMerge = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.MERGE_AND_DELETE", false);
                    if (deleteAndMerge) {
                        boolean diffMap = false;

                        // A merge of the current file into itself is skipped.
                        if (filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap newCache = getCacheMap(filename);
                            if (newCache != null) {
                                newCache.onFileDeleteListener = fileDeleteListener;
                                newCache.statusListener = statusBroadcaster;

                                // The loaded map absorbs the current map's entries and then
                                // becomes the current map, re-registered under currentKey, so the
                                // old file's contents now live under the current file name.
                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                putCacheMap(currentKey, cache);

                                // The merged file is resolved in the app's private files directory
                                // and removed in the background; the delete result is not used.
                                File fullFile = AudioCacheService.this.getFileStreamPath(filename);

                                String fullFilePath = fullFile.getAbsolutePath();
                                if (fullFile.exists()) {

                                    DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                        @Override
                                        public void onComplete(boolean status) {

                                        }
                                    });
                                    deleteFileTask.execute(fullFilePath);
                                }

                                // Marking the old name lets loadAndMerge skip it from now on, even
                                // if the delete has not finished.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);

                                // The old name's registry entry is dropped so getCacheMap no
                                // longer returns the merged map under it.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                diffMap = true;
                            }
                        }
                        // Stamping the modified time makes the merged map dirty, so it is written
                        // under currentKey at the next save.
                        if (diffMap) {
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // is the pending filename

                        switchCache(filename, true);

                        // A load queued for this same file is now satisfied, so it is dropped.
                        if (filename.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        // Stamping the time marks the switched map dirty so it is saved later.
                        lastModifiedTime = System.currentTimeMillis();

                        broadcastLoaded(filename);


                        // Cleared only after switchCache runs: while pendingLoadFile still equals
                        // filename, a startLoading call from inside switchCache returns early
                        // instead of starting a second load, when the load began through
                        // startLoading.
                        pendingLoadFile = "";
                    } else if (filename.equals(pendingLoadFile)) {
                        // another file's map is now registered under its name
                        broadcastLoaded(filename);
                        pendingLoadFile = "";
                    }
                }
                return;
            }

            // Only the tracked plain load reports a cancel; other filenames are ignored.
            if ("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");

                if (filename != null && filename.equals(pendingLoadFile)) {

                    broadcastCancelled(filename);

                    pendingLoadFile = "";
                }
                return;
            }

            // A missing file in a merge load is recorded so loadAndMerge will not request it
            // again; for a plain load it ends the pending load with an error.
            if ("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {

                String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");

                boolean deleteAndMerge = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.MERGE_AND_DELETE", false);
                if (deleteAndMerge) {

                    AudioCacheService.markNotFound(AudioCacheService.this, filename);

                } else {
                    if (filename != null && filename.equals(pendingLoadFile)) {

                        broadcastError();

                        pendingLoadFile = "";
                    }
                }
                return;
            }

            // Merge loads fail silently; only the tracked plain load reports the error and clears
            // pendingLoadFile.
            if ("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {

                String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");

                boolean deleteAndMerge = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.MERGE_AND_DELETE", false);
                if (!deleteAndMerge) {

                    if (filename != null && filename.equals(pendingLoadFile)) {

                        broadcastError();

                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Filename of the plain load in progress, or empty when none; initialised in onCreate.
     */
    private String pendingLoadFile;

    /**
     * Each receiver field is non-null only while registered; onCreate registers only when the
     * field is null and onDestroy unregisters and clears it.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Time of the latest status change in any adopted map, or of a merge or load; zero until the
     * first change.
     */
    private long lastModifiedTime;

    /**
     * Start time of the latest save that finished successfully; compared with lastModifiedTime by
     * isDirty.
     */
    private long lastSavedTime;

    /**
     * Set when a save begins and copied into lastSavedTime only on SAVED, so changes made during
     * the save still count.
     */
    private long saveStartTime;

    /**
     * Number of download starts not yet matched by a finished, cancelled or failed pending
     * download; the service stays in the foreground while it is above zero.
     */
    private int activeDownloads;

    /**
     * Local broadcasts reach only receivers inside this app's process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Static so registered maps outlive a single service instance within the process; it is
     * created lazily as a ConcurrentHashMap, which rejects null keys and values, hence the checks
     * in putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry; a null or empty filename is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when the name is
     * unknown.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Writes the flag read by loadAndMerge under "notfound_" plus the filename; apply writes in
     * the background, while the in-memory value is visible at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Only the filename goes into the intent; the map itself is placed in the static registry
     * under that name. An empty filename, such as an unset currentKey, means nothing is saved.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // saves the audio cache map to a file
        if (filename != null && filename.length() > 0 && map != null) {
            // A repeat request for the file being saved is dropped. A request for a different file
            // replaces pendingSaveFile, after which the first save's result is ignored by the
            // receiver.
            if (filename.equals(pendingSaveFile)) {
                // is the pending file
                return;
            }
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);

            saverIntent.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);

            pendingSaveFile = filename;
            // Recorded before the saver starts so any change stamped after this point outlives the
            // save.
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, saverIntent);


        }
    }

    /**
     * Starts a plain load; a second request for the file already loading is dropped, and a
     * different file replaces the tracked one.
     */
    final void startLoading(String filename) {
        // loads the filename into the cache
        if (filename != null && filename.length() > 0) {
            if (filename.equals(pendingLoadFile)) {
                // is the pending file
                return;
            }
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

            loaderIntent.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);

            pendingLoadFile = filename;

            // Unlike saves and downloads, the loader is started with startService, not as a
            // foreground service.
            startService(loaderIntent);
            if (filename.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Makes filename the current cache. With no registered map, a placeholder is registered (with
     * merge the current map itself, so its entries are kept) and a load is started. When the load
     * finishes, LOADED calls this again with merge=true. currentKey is set in both cases, so the
     * later LOADED matches.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            if (!merge || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
                cache.statusListener = statusBroadcaster;
            }
            putCacheMap(filename, cache);

            startLoading(filename);

        } else {
            newCache.onFileDeleteListener = fileDeleteListener;
            newCache.statusListener = statusBroadcaster;

            // The identity check keeps a map from being merged into itself when the registry
            // already holds the current map under this name.
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentKey = filename;
    }

    /**
     * Saves under currentKey only when something changed since the last successful save.
     */
    private void saveCurrentCache() {
        if (isDirty()) {
            startSaver(currentKey, cache);
        }
    }

    /**
     * Saves the current map under any given name, whether or not it is dirty.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * The capacity argument given to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Tells clients a requested item already has its file on disk, so no download was started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.ALREADY_IN_CACHE");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.TO_PATH", toFile);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Java runs field initialisers in source order, so fileDeleteListener is already set here; the
     * status listener is attached in onCreate.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);

    /**
     * True when a status change came after the start of the last confirmed save. Both values start
     * at zero, so a fresh service is not dirty.
     */
    private boolean isDirty() {
        return lastModifiedTime > lastSavedTime;
    }


    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, so a receiver's filter must list that category,
     * since every category on an intent has to appear in the filter for it to match.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.DOWNLOADING");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.TO_PATH", toPath);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Sends the status as its enum name, and the key under the FILE extra rather than FROM_URI.
     */
    private void broadcastStatus(String fromUri, ItemStatus status) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.STATUS_CHANGE");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.STATUS", status.name());
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FILE", fromUri);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.DOWNLOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.TO_PATH", toPath);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.DELETED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", fromUri);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.TO_PATH", toPath);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    private void broadcastSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.SAVED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.LOADED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Reports an error with a message but no file; used for downloader failures.
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.ERROR_MESSAGE", errorMessage);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Reports an error tied to a file together with a readable message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.ERROR_MESSAGE", errorMessage);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FILE", filename);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Bare error with an empty file name, used where no message is available.
     */
    final void broadcastError() {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.ERROR");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FILE", "");

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Tells clients a save or load of this filename was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction("com.PRIVETRA.chahdev.AudioCache.broadcast.CANCELLED");
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);

        // Broadcasts the Intent to receivers
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Built once and shared by every notification the service posts.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Setters called later on the shared builder persist, so a notification built afterwards
     * carries the last content text and progress unless they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one download start; repeated startForeground calls with the same id update
     * the one notification.
     */
    private void showForegroundNotification(Notification notification) {

        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

    }


    /**
     * After onDestroy sets cache to null, this and the other accessors return fallback values
     * instead of failing.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final void setItemStatus(String key, ItemStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatusAndProgress(String key, int progress, ItemStatus status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setDownloaded(key, complete);
        }
    }

    /**
     * Returns true when the item is already pending, already on disk or now queued; false when
     * there is no cache, the key is empty or the network is unavailable, in which cases nothing
     * changes.
     */
    public final boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already in flight is not requested twice, and the counter is not raised again.
        if (isPending(key)) {
            return true;
        }
        if (cache != null) {
            if (key != null && key.length() > 0) {
                // A flagged item whose file is missing falls through and is downloaded again.
                if (!overwrite && cache.isDownloaded(key)) {

                    String path = cache.getPath(key);
                    if (new File(path).exists()) {
                        cache.setStatus(key, ItemStatus.READY);
                        broadcastAlreadyInCache(key, path);
                        return true;
                    }
                }
                // Without a network nothing is marked or queued, so the item keeps its previous
                // status.
                if (NetworkStatus.isAvailable()) {
                    cache.setStatus(key, ItemStatus.QUEUED);

                    (new File(cache.getDirectory())).mkdirs();
                    // The path is stored on the entry first and read back for the request, so the
                    // map and the downloader agree on the target file.
                    String toFile = cache.createPath(key);
                    cache.setPath(key, toFile);

                    Intent queueIntent = new Intent(this, FileDownloader.class);
                    queueIntent.putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", key);
                    queueIntent.putExtra("com.PRIVETRA.chahdev.extra.TO_PATH", cache.getPath(key));
                    queueIntent.putExtra("com.PRIVETRA.chahdev.extra.ACCEPT_HEADER", "audio/*");
                    queueIntent.putExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY", autoplay);
                    // Stamps the current cache filename so the result can be matched back or
                    // forwarded to AudioCacheUpdater if the current file changes meanwhile.
                    queueIntent.putExtra("com.PRIVETRA.chahdev.extra.AUDIO_CACHE_FILENAME", currentKey);
                    queueIntent.putExtra("com.PRIVETRA.chahdev.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        queueIntent.putExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The request itself never asks to overwrite; the overwrite argument only
                    // decides whether an existing file is reused above.
                    queueIntent.putExtra("com.PRIVETRA.chahdev.extra.OVERWRITE", false);

                    // HTML responses are listed as unacceptable for an audio download.
                    ArrayList<String> mimeTypes = new ArrayList<String>();
                    mimeTypes.add("text/html");
                    queueIntent.putStringArrayListExtra("com.PRIVETRA.chahdev.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);


                    // Foreground starts and the counter rises before the downloader is started, so
                    // the count is already up when its first broadcast arrives.
                    showForegroundNotification(getNotificationBuilder().setContentText("").build());
                    startService(queueIntent);

                    addPendingDownload(key);

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String key) {
        return downloadItem(key, false, false, null);
    }

    /**
     * Only queued or downloading items produce a cancel request; others are left as they are.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            ItemStatus status = cache.getStatus(key);
            if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) {

                Intent cancelIntent = new Intent("com.PRIVETRA.chahdev.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", key);
                cancelIntent.putExtra("com.PRIVETRA.chahdev.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.PRIVETRA.chahdev.extra.AUDIO_CACHE_FILENAME", currentKey);

                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true as soon as an item flagged downloaded is accepted, even though the delete
     * finishes later; false for an empty key or an item not flagged downloaded.
     */
    public final boolean deleteItem(final String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {

                if (cache.isDownloaded(key)) {
                    final String path = cache.getPath(key);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback reads the cache field when it runs, so it updates
                            // whichever map is current at that moment.
                            DeleteFileTask deleteFileTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                                @Override
                                public void onComplete(boolean status) {
                                    if (status) {
                                        cache.setDownloaded(key, false);

                                        cache.setStatus(key, ItemStatus.READY);

                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                                path));
                                    }
                                }
                            });
                            deleteFileTask.execute(path);
                        } else {
                            // A missing file just clears the flag and resets the status, with no
                            // DELETED broadcast.
                            cache.setDownloaded(key, false);
                            cache.setStatus(key, ItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With no cache, an empty item is returned rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isItemDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final String getItemPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Null-safe: a null key or an empty set both mean not pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Skips names marked not found and the current name; it does not touch pendingLoadFile, so it
     * neither blocks nor replaces a plain load.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                isNotFound = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!isNotFound && !filename.equals(currentKey)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);

                loaderIntent.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);
                loaderIntent.putExtra("com.PRIVETRA.chahdev.extra.MERGE_AND_DELETE", true);

                startService(loaderIntent);
            }
        }
    }

    /**
     * Selecting the current name does nothing. With a current file, its map is registered and
     * saved before switching without merge; the first selection instead merges the entries
     * gathered so far.
     */
    public final void selectCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentKey)) {
                    return;
                }

                if (currentKey != null && currentKey.length() > 0) {
                    putCacheMap(currentKey, cache);

                    saveCache(currentKey);
                } else {
                    // no current file yet: keep the entries collected so far
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only on API 26 and later; older versions use the builder
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared EMPTY instance is replaced with a fresh one before the
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
        }
        cache.statusListener = statusBroadcaster;

        if (downloaderReceiver == null) {
            // set up downloaderReceiver
            IntentFilter statusIntentFilter;

            statusIntentFilter = new IntentFilter("com.PRIVETRA.chahdev.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
        }

        if (saverReceiver == null) {
            // set up saverReceiver

            IntentFilter statusIntentFilter = new IntentFilter("com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
            // Starting from an empty name lets the receiver and startSaver compare it without a
            // null check.
            pendingSaveFile = "";
        }

        if (loaderReceiver == null) {
            // set up loaderReceiver
            IntentFilter statusIntentFilter;

            statusIntentFilter = new IntentFilter("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
            // Starting from an empty name lets the load receiver compare it without a null check.
            pendingLoadFile = "";
        }

        if (updaterReceiver == null) {
            // set up updaterReceiver

            IntentFilter statusIntentFilter = new IntentFilter("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
        }
    }

    @Override /* Called by the system each time a client starts the service */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action; an unknown action does nothing.
        String action = intent.getAction();

        if (action.equals("com.PRIVETRA.chahdev.AudioCache.action.START")) {

            // nothing to do

        } else if (action.equals("com.PRIVETRA.chahdev.AudioCache.action.SAVE_CACHE")) {


            String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");
            // An empty or missing filename falls back to the current file.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.ONLY_IF_CHANGED", false);

            // With the only-if-changed flag, a map with no changes since the last successful save
            // is not written.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }

        } else if (action.equals("com.PRIVETRA.chahdev.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");
            // Same fallback as for saving; if both are empty, startLoading ignores the request.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }

            startLoading(filename);

        } else if (action.equals("com.PRIVETRA.chahdev.AudioCache.action.SET_ITEM")) {

            // nothing to do

        } else if (action.equals("com.PRIVETRA.chahdev.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY_INTENT");
            // Outcome is reported through broadcasts; the boolean result is not used here.
            downloadItem(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.PRIVETRA.chahdev.AudioCache.action.DELETE")) {

            String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");

            // The delete result is reported through broadcasts, not through this call.
            deleteItem(key);
        }

        // Not restarted by the system if killed
        return START_NOT_STICKY;
    }

    @Override /* Called by the system when the user removes a task that belongs to the service's application */
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override /* Called by the system when all clients have disconnected from a particular interface published by the service */
    public boolean onUnbind(Intent intent) {

        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Each bind gets a new binder wrapping this same instance.
     */
    @Override /* Called when a client is binding to the service with bindService() */
    public IBinder onBind(Intent intent) {
        // A client is binding to the service with bindService()
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override /* Called by the system to notify a Service that it is no longer used and is being removed */
    public void onDestroy() {

        // Receivers are unregistered first so no broadcast arriving during teardown changes state.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            pendingSaveFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            pendingLoadFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves if dirty; since the saver receiver is already unregistered, this save's result is
        // not received here.
        saveCurrentCache();

        // Detaching the listeners stops registry maps, which are static and outlive this service,
        // from calling back into it.
        if (cache != null) {
            cache.statusListener = null;
            cache.onFileDeleteListener = null;
        }
        if (cacheMaps != null) {
            // the same for every other registered map
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.onFileDeleteListener = null;
            }
        }
        // With cache null, the API methods return their fallback values.
        cache = null;

        super.onDestroy();
    }

    @Override /* Called by the system when the overall system is running low on memory */
    public void onLowMemory() {
        super.onLowMemory();

    }

}
