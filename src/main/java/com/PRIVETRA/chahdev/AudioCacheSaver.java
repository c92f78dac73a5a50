/*
 * Writes a cache map registered with AudioCacheService to the app's private file of the same name,
 * while running in the foreground. It then broadcasts SAVED, or ERROR when no map is registered or
 * writing fails, with the file name. Its notification builder is shared with AudioCacheUpdater.
 */
package com.PRIVETRA.chahdev;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap registered under FILENAME to that file of the app, in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Differs from AudioService's 1 and AudioCacheUpdater's 3, so each service has its own
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the cache's helper services, on the "audio_cache" channel. */
    static Notification notification(Context context) {
        // The builder uses the "audio_cache" channel id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build();
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's earlier contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // write holds the map's lock, so changes from other threads wait until the file is
            // written.
            map.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service goes foreground on every start request, before super queues the intent for
        // onHandleIntent.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so it covers both an unregistered map and a failed write.
        String action = "com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                action = "com.PRIVETRA.chahdev.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(action);
        result.putExtra("com.PRIVETRA.chahdev.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
