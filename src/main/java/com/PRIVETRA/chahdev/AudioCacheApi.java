/*
 * Lists the cache operations a bound client calls: per-key status, progress and completion
 * updates, starting and cancelling downloads, lookups of items and their files, and loading or
 * selecting a cache file.
 */
package com.PRIVETRA.chahdev;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a client bound through its LocalBinder.
 */
public interface AudioCacheApi {
    String getCacheDirectory();

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setItemProgress(String key, int progress);

    /**
     * Takes the progress before the status, the same order as AudioCacheMap.setProgressAndStatus.
     */
    void setItemStatusAndProgress(String key, int progress, CacheItem.ItemStatus status);

    void setItemComplete(String key, boolean complete);

    boolean downloadItem(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemDownloaded(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void loadAndMerge(String filename);

    void selectCacheFile(String filename);
}
