/*
 * Holds cache items in a LinkedHashMap kept in access order. A put that pushes the size past
 * maxItems drops the least recently used entry and deletes that entry's file. Setters create
 * missing items through obtain, while getters return CacheItem.empty() and add nothing. write and
 * read store the items in a binary stream, eldest first. merge copies another map's items in.
 */
package com.PRIVETRA.chahdev;

import android.net.Uri;
import android.os.Environment;

import com.PRIVETRA.chahdev.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items by key, in least-recently-used order. Past maxItems the eldest item leaves
 * and its file is deleted. Used from the service and from the saver's, loader's and updater's
 * threads, hence synchronized.
 */
public class AudioCacheMap {
    public interface OnFileDeleteListener {
        void onFileDeleted(String key, String file, boolean success);
    }

    /**
     * With maxItems 0, every put evicts the entry it just added, so this map never holds an item.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are package fields set from outside. A null listener is skipped.
     */
    OnFileDeleteListener onFileDeleteListener;
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, OnFileDeleteListener onFileDeleteListener) {
        this.onFileDeleteListener = onFileDeleteListener;
        // Access order means get, and put on an existing key, move the entry to the young end.
        // With maxItems 2, putting a and b, getting a and then putting c evicts b.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after each put, so at most one entry leaves per put.
                if (size() <= maxItems) {
                    return false;
                }
                // This runs inside the put and so under the caller's lock on this map. The
                // listener is called while that lock is held.
                deleteFile(eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(CacheItem item) {
        File file = new File(item.path);
        // An empty path means no file was assigned. The listener hears only of files that existed
        // when the delete was tried.
        if (item.path.length() > 0 && file.exists()) {
            boolean success = file.delete();
            if (onFileDeleteListener != null) {
                onFileDeleteListener.onFileDeleted(item.key, item.path, success);
            }
        }
    }

    /** The item of the key, added when missing. */
    private CacheItem obtain(String key) {
        // items.get counts as an access, so every setter also refreshes the item's place in the
        // eviction order.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            // This put may evict the eldest item and delete its file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key is not added, so lookups never grow the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, ItemStatus status) {
        CacheItem item = obtain(key);
        // The listener fires only on a real change: setting the same status twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress is set before status, so a listener reacting to the status already finds the new
     * progress.
     */
    public synchronized void setProgressAndStatus(String key, int progress, ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /**
     * A path in getDirectory() keeping the URI's file name, numbered when another key or another
     * file already has it.
     */
    public synchronized String createPath(String key) {
        // A key ending in /clips/bell.mp3 gives bell.mp3. A key with no path segment falls back to
        // "audio".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        // If bell.mp3 is taken, this tries 1_bell.mp3, then 2_bell.mp3, and so on. Each try
        // prefixes the original name, not the last try.
        for (int n = 1; isTaken(file.getAbsolutePath(), key); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getAbsolutePath();
    }

    /**
     * The first item holding the path decides: the same key may reuse it even if the file exists,
     * and another key may not. Only paths no item holds are checked on disk.
     */
    private boolean isTaken(String path, String key) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) {
                return !item.key.equals(key);
            }
        }
        return new File(path).exists();
    }

    public synchronized String getFileName(String key) {
        String path = getPath(key);
        // An empty path yields "" instead of a name taken from an empty File.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /** The app's folder on the device's external storage, since a map has no Context. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.PRIVETRA.chahdev/files/audio_cache").getAbsolutePath();
    }

    /** Adds the other map's items; for a key in both, the other's wins. */
    public void merge(AudioCacheMap other) {
        // copyItems runs under the other map's lock and each put runs under this one, so the two
        // locks are never held together. The copies stop later changes to the other map from
        // reaching this one.
        for (CacheItem item : other.copyItems()) {
            synchronized (this) {
                // Items arrive eldest first, so the other map's order is kept at the young end.
                // Each put may evict and delete this map's eldest file.
                items.put(item.key, item);
            }
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>();
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key);
            copy.path = item.path;
            copy.status = item.status;
            copy.progress = item.progress;
            copy.downloaded = item.downloaded;
            copies.add(copy);
        }
        return copies;
    }

    /** Writes the items, eldest first. */
    public synchronized void write(OutputStream stream) throws IOException {
        // The stream is flushed but not closed, so the caller still owns it. The layout is a
        // count, then per item: key, path, status name, progress and the downloaded flag.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.key);
            out.writeUTF(item.path);
            // Statuses are stored by enum name, so renaming a constant makes earlier files fail in
            // read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
        out.flush();
    }

    /** Adds the items written by write. */
    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        // Items are added to any already present. Putting them in eldest-first order restores the
        // saved recency order. An empty stream throws EOFException at readInt.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.path = in.readUTF();
            // An unknown name throws IllegalArgumentException, and items read before it stay in
            // the map.
            item.status = ItemStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
            items.put(item.key, item);
        }
    }
}
