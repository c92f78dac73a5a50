/*
 * Robolectric tests of AudioCacheService's cache files and item deletion: saving a map to a named
 * file and reading it back, merging another file once, deleting a downloaded item while offline,
 * evicting the eldest item of a full map, and reporting files that cannot be deleted. Each test
 * records the SAVED, LOADED, ERROR and DELETED broadcasts in got, in order, and asserts on them
 * after letting the started services run.
 */
package com.PRIVETRA.chahdev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String CACHE = "com.PRIVETRA.chahdev.AudioCache.";
    private static final String KEY = "http://127.0.0.1/clips/bell.mp3";
    /**
     * Counts the maps made by selectMapWithFile, so each one is registered under its own name:
     * with-file0, with-file1 and so on.
     */
    private int maps;
    private final AudioCacheService service = Host.service(AudioCacheService.class);
    private final List<Intent> got = Host.record(CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
            CACHE + "broadcast.ERROR", CACHE + "broadcast.DELETED");

    private static Intent command(String action) {
        return new Intent(CACHE + "action." + action, null, Host.app(), AudioCacheService.class);
    }

    /** Makes a map holding KEY downloaded at a file the current one, through the registry. */
    private File selectMapWithFile(int maxItems, boolean deletable) throws Exception {
        File file = new File(Host.app().getFilesDir(), "bell.mp3");
        // When deletable is false, bell.mp3 is made a directory with a child, so File.delete on it
        // fails because the directory is not empty.
        assertTrue(deletable ? file.createNewFile() : new File(file, "inside").mkdirs());
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        map.setPath(KEY, file.getPath());
        map.setDownloaded(KEY, true);
        AudioCacheService.putCacheMap("with-file" + maps, map);
        service.selectCacheFile("with-file" + maps++);
        return file;
    }

    @Test
    public void savesTheCacheAndLoadsItBack() {
        // an item downloaded before the first file is chosen is kept
        service.setItemComplete(KEY, true);
        service.selectCacheFile("one");
        Host.runServices();
        assertTrue(service.isItemDownloaded(KEY));
        Host.start(command("SAVE_CACHE").putExtra("com.PRIVETRA.chahdev.extra.FILENAME", "one"));
        service.selectCacheFile("two");
        Host.runServices();
        // The newly selected file "two" starts without the item.
        assertFalse(service.hasItem(KEY));

        // With null registered under "one", selecting it again must bring the item back from what
        // was saved.
        AudioCacheService.putCacheMap("one", null);
        service.selectCacheFile("one");
        Host.runServices();
        assertTrue(service.isItemDownloaded(KEY));
        // The expected list compares only the last dot-separated segment of each recorded action,
        // so "...AudioCache.broadcast.SAVED" counts as "SAVED".
        Host.start(command("LOAD_CACHE"));
        // "one" and "two" are missing at first; leaving a file saves it
        assertEquals(asList("ERROR", "SAVED", "SAVED", "ERROR", "SAVED", "LOADED", "LOADED"),
                Host.actions(got).stream().map(a -> a.substring(a.lastIndexOf('.') + 1)).toList());
    }

    @Test
    public void mergesAnotherFileOnce() throws Exception {
        service.selectCacheFile("other");
        service.setItemComplete(KEY, true);
        service.selectCacheFile("main");
        Host.runServices();
        AudioCacheService.putCacheMap("other", null);
        assertFalse(service.hasItem(KEY));

        service.loadAndMerge("other");
        // Waits until the merged file is gone from the files dir; only then is the item checked,
        // and a second merge under the same name must start no service.
        Host.until(() -> !Host.app().getFileStreamPath("other").exists());
        assertTrue(service.isItemDownloaded(KEY));
        service.loadAndMerge("other");
        assertNull(shadowOf(Host.app()).peekNextStartedService());
    }

    @Test
    public void deletesADownloadedItem() throws Exception {
        File file = selectMapWithFile(10, true);
        // deleting needs no network
        Intent offline = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Host.app().sendBroadcast(offline.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.start(command("DELETE").putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", KEY));
        Host.app().sendBroadcast(offline.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The wait also covers the second connectivity broadcast, so NetworkStatus reads available
        // again when the test ends.
        Host.until(() -> !got.isEmpty() && NetworkStatus.isAvailable());
        assertEquals(CACHE + "broadcast.DELETED", got.get(0).getAction());
        assertFalse(file.exists());
        assertFalse(service.isItemDownloaded(KEY));
    }

    @Test
    public void aFullMapEvictsItsEldestItemAndItsFile() throws Exception {
        // The map has room for 2 items, and KEY plus two queued URIs makes 3, so KEY, the oldest,
        // is evicted, its file is deleted, and a DELETED broadcast names it.
        File file = selectMapWithFile(2, true);
        service.setItemStatus("http://127.0.0.1/two.mp3", CacheItem.ItemStatus.QUEUED);
        service.setItemStatus("http://127.0.0.1/three.mp3", CacheItem.ItemStatus.QUEUED);
        Host.runServices();
        assertFalse(service.hasItem(KEY));
        assertFalse(file.exists());
        assertEquals(KEY, got.get(0).getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI"));
        assertEquals(CACHE + "broadcast.DELETED", got.get(0).getAction());
    }

    @Test
    public void filesThatCannotBeDeletedAreErrors() throws Exception {
        // This is a one-item map whose file is a non-empty directory; deleteItem still returns
        // true, but the outcome is an ERROR broadcast.
        File file = selectMapWithFile(1, false);
        assertTrue(service.deleteItem(KEY));
        Host.until(() -> !got.isEmpty());
        String error = Host.app().getString(R.string.unable_to_delete_file, file.getPath());
        assertEquals(error, got.get(0).getStringExtra("com.PRIVETRA.chahdev.extra.ERROR_MESSAGE"));
        // Queuing a second item into the one-item map evicts KEY, and the failed delete gives the
        // same message again.
        service.setItemStatus("http://127.0.0.1/two.mp3", CacheItem.ItemStatus.QUEUED);
        Host.runServices();
        assertEquals(error, got.get(1).getStringExtra("com.PRIVETRA.chahdev.extra.ERROR_MESSAGE"));

        // an item whose file is gone is only marked; one not downloaded is not deleted
        assertTrue(new File(file, "inside").delete() && file.delete());
        // This second call registers with-file1, and deleting the returned file leaves KEY marked
        // downloaded with nothing at its path.
        selectMapWithFile(1, true).delete();
        assertTrue(service.deleteItem(KEY));
        assertFalse(service.isItemDownloaded(KEY));
        assertFalse(service.deleteItem(KEY));
        Host.runServices();
        assertFalse(Host.actions(got).contains(CACHE + "broadcast.DELETED"));
    }
}
