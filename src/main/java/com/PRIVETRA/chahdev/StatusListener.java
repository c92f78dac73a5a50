/*
 * Receives a cache item's new status, named by its key.
 */
package com.PRIVETRA.chahdev;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.ItemStatus status);
}
