package com.PRIVETRA.chahdev;

/**
 * One entry of an AudioCacheMap: where the remote file at key is kept and how far it got.
 */
public class CacheItem {
    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    final String key;
    String path = "";
    ItemStatus status = ItemStatus.READY;
    int progress;
    boolean downloaded;

    CacheItem(String key) {
        this.key = key;
    }

    /** The item of a key with no entry. */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
