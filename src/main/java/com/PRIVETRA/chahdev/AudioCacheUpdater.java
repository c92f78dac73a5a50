/*
 * Records a finished download for one key in the cache file named by AUDIO_CACHE_FILENAME, running
 * in the foreground. It uses the map registered with AudioCacheService, or reads the file when
 * none is registered. It then marks the item, writes the map back through AudioCacheSaver.save,
 * and broadcasts SAVED with the path and autoplay extras, or ERROR. Both broadcasts carry the key.
 */
package com.PRIVETRA.chahdev;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in the map of another cache file, AUDIO_CACHE_FILENAME, and saves
 * that map to its file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.PRIVETRA.chahdev.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.PRIVETRA.chahdev.extra.KEY");
        String path = intent.getStringExtra("com.PRIVETRA.chahdev.extra.PATH");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read here is not registered, so it exists only for this one save. A
                // missing file throws FileNotFoundException and ends in ERROR.
                map = AudioCacheLoader.read(this, filename);
            }
            // The status is set last, so a status listener already sees the downloaded flag and
            // the path. When the map is the registered one, the service's copy in memory changes
            // too.
            map.setDownloaded(key, true);
            map.setPath(key, path);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            result = new Intent("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("com.PRIVETRA.chahdev.extra.PATH", path);
            result.putExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY", false));
            // The autoplay intent is passed on unchanged and may be null.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY_INTENT");
            result.putExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.PRIVETRA.chahdev.AudioCacheUpdater.broadcast.ERROR");
        }
        // The key is added for both SAVED and ERROR.
        result.putExtra("com.PRIVETRA.chahdev.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
