/*
 * Robolectric tests that drive AudioCacheService downloads against an HttpServer on a local port.
 * The server sends 20000 zero bytes as audio/mpeg for paths ending in .mp3 and 100 bytes as
 * text/html for other paths, with status 404 for paths starting with /missing. The tests cover a
 * full download with its progress notification and autoplay intent, refused downloads, a download
 * attempt with no network, cancelling a queued download, and a download that finishes after
 * another cache file was selected.
 */
package com.PRIVETRA.chahdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String CACHE = "com.PRIVETRA.chahdev.AudioCache.broadcast.";
    private HttpServer server;
    private String base;
    private final AudioCacheService service = Host.service(AudioCacheService.class);
    private final List<Intent> got = Host.record(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED",
            CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR");

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // For example, /missing.mp3 gets a 404 with a 20000-byte audio/mpeg body, and
            // /page.html gets a 200 with 100 bytes of text/html.
            byte[] body = new byte[path.endsWith(".mp3") ? 20000 : 100];
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void downloadsAnItemIntoTheCache() {
        // the progress notification, as each step of the downloader shows it
        List<Integer> shown = new ArrayList<>();
        // Each PROGRESS broadcast from the downloader records the progress value the download
        // notification shows at that moment; the last value must equal the 20000 bytes of the
        // body.
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(Host.app().getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, new IntentFilter("com.PRIVETRA.chahdev.FileDownloader.broadcast.PROGRESS"));
        // At the end, the test checks that this "autoplay" intent is the first broadcast sent
        // through the app.
        PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("autoplay"), 0);
        Host.start(new Intent("com.PRIVETRA.chahdev.AudioCache.action.DOWNLOAD", null, Host.app(), AudioCacheService.class)
                .putExtra("com.PRIVETRA.chahdev.extra.FROM_URI", base + "bell.mp3")
                .putExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY", true)
                .putExtra("com.PRIVETRA.chahdev.extra.AUTOPLAY_INTENT", autoplay));
        assertEquals(CACHE + "DOWNLOADING", got.get(0).getAction());
        assertEquals(CACHE + "DOWNLOADED", got.get(1).getAction());
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(base + "bell.mp3").status);
        // The saved file holds the whole 20000-byte body and is named after the last path segment
        // of the URI.
        assertEquals(20000, new File(service.getItemPath(base + "bell.mp3")).length());
        assertEquals("bell.mp3", service.getItemFileName(base + "bell.mp3"));
        assertEquals("autoplay", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
        assertEquals(20000, (int) shown.get(shown.size() - 1));

        // A second download of a cached URI is still accepted; it is answered with
        // ALREADY_IN_CACHE and leaves the service out of the foreground.
        assertTrue(service.download(base + "bell.mp3"));
        Host.runServices();
        assertEquals(CACHE + "ALREADY_IN_CACHE", got.get(2).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsLeaveNoFile() {
        // page.html is served with a 200 but as text/html, and missing.mp3 as audio/mpeg but with
        // a 404; each must end in ERROR with no file at its path.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            assertTrue(service.download(base + name));
            Host.runServices();
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getItemPath(base + name)).exists());
        }
        assertEquals(CACHE + "ERROR", got.get(1).getAction());

        Intent noNetwork = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        Host.app().sendBroadcast(noNetwork.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.runServices();
        // While NetworkStatus reports no network, download refuses at once by returning false.
        assertFalse(service.download(base + "bell.mp3"));
        Host.app().sendBroadcast(noNetwork.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        Host.runServices();
        assertTrue(NetworkStatus.isAvailable());
        // the attempt without network left no download notification behind
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        // FileDownloader is built by hand so the test delivers its intents itself, in order: the
        // download first, then the cancel.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        CountDownLatch busy = Host.hold(downloader.get());
        service.download(base + "bell.mp3");
        downloader.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 1);
        // Both intents pass through startCommand before the worker is idled, so the cancel mark
        // set in onStartCommand is already there when the download is handled, and CANCELLED
        // follows without a file.
        service.cancelDownload(base + "bell.mp3");
        downloader.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
        busy.countDown();
        shadowOf(Host.worker(downloader.get())).idle();
        Host.runServices();
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(base + "bell.mp3").status);
        assertFalse(new File(service.getItemPath(base + "bell.mp3")).exists());
    }

    @Test
    public void aDownloadForAnotherCacheFileUpdatesThatFile() {
        // Both downloads are queued while A is selected but run only after B is selected; the
        // finished bell.mp3 must end up in A, not in B.
        service.selectCacheFile("A");
        Host.runServices();
        service.download(base + "bell.mp3");
        service.download(base + "missing.mp3");
        service.selectCacheFile("B");
        Host.runServices();
        assertFalse(service.hasItem(base + "bell.mp3"));
        // the failed download of the file left ends too
        assertTrue(shadowOf(service).isForegroundStopped());

        // With null registered under A, selecting it again must show bell.mp3 as downloaded, with
        // its file still in place.
        AudioCacheService.putCacheMap("A", null);
        service.selectCacheFile("A");
        Host.runServices();
        assertTrue(service.isItemDownloaded(base + "bell.mp3"));
        assertTrue(new File(service.getItemPath(base + "bell.mp3")).exists());
    }
}
