/*
 * Loads a saved cache file on the IntentService worker thread, registers the resulting map with
 * AudioCacheService under the file's name, and reports the outcome in a local broadcast. The
 * broadcast is LOADED, FILE_NOT_FOUND or ERROR, and it carries the file name and echoes the
 * request's MERGE_AND_DELETE flag. AudioCacheUpdater also calls read directly.
 */
package com.PRIVETRA.chahdev;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The stream is closed by try-with-resources even when map.read throws.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            // Items past the default size are evicted as they are read, which deletes their files
            // without telling any listener.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            return map;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");
        String action;
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            action = "com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            // not a cache file
            action = "com.PRIVETRA.chahdev.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);
        // The flag is false when the request lacks it, so a receiver can tell what to do with the
        // loaded map.
        result.putExtra("com.PRIVETRA.chahdev.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.PRIVETRA.chahdev.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
