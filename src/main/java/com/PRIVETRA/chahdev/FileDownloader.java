/*
 * Fetches a URI into a local file on the IntentService worker thread and announces each stage as a
 * local broadcast that carries all of the request's extras. A CANCEL intent is recorded in the
 * shared cancelled set on the main thread the moment it arrives, and is then queued like any other
 * request. Downloads handled before the cancel see the mark and stop, and handling the cancel
 * itself clears the mark. A request normally ends with a CANCELLED, DOWNLOADED or ERROR broadcast,
 * with DOWNLOADING and PROGRESS broadcasts in between when a body is read.
 */
package com.PRIVETRA.chahdev;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports each step as a
 * local broadcast carrying the request's extras.
 */
public class FileDownloader extends IntentService {
    /**
     * Action of a cancel request; only its FROM_URI extra is read, and it is matched against the
     * FROM_URI of download requests.
     */
    private static final String CANCEL = "com.PRIVETRA.chahdev.FileDownloader.action.CANCEL";

    // written on the main thread, read by the download running on the worker thread
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // seen as soon as it arrives, so a running or queued download of the URI stops
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI"));
        }
        // Passing the cancel on queues it behind the requests already waiting, which is where its
        // mark gets cleared.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra("com.PRIVETRA.chahdev.extra.FROM_URI");
        if (CANCEL.equals(intent.getAction())) {
            // the downloads queued before the cancel are done
            cancelled.remove(uri);
        } else if (cancelled.contains(uri)) {
            // A request queued before the cancel is answered without opening a connection or
            // touching its file.
            broadcast(intent, "com.PRIVETRA.chahdev.FileDownloader.broadcast.CANCELLED");
        } else {
            download(intent, uri);
        }
    }

    private void download(Intent request, String uri) {
        File file = new File(request.getStringExtra("com.PRIVETRA.chahdev.extra.TO_PATH"));
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.PRIVETRA.chahdev.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Keeps the media type before any parameters, so "audio/mpeg; charset=x" gives
            // "audio/mpeg"; a missing Content-Type header becomes the string "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            List<String> unacceptable = request.getStringArrayListExtra("com.PRIVETRA.chahdev.extra.UNACCEPTABLE_MIME_TYPES");
            // Any 2xx code passes: 200 and 206 divide to 2, while 404 divides to 4 and gives "HTTP
            // 404 " followed by the response message.
            if (code / 100 != 2) {
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else if (unacceptable != null && unacceptable.contains(type)) {
                error = "Unacceptable content type " + type;
            } else {
                // This is -1 when the server sends no length, and it is passed on unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                // DOWNLOADING is sent only after both the status check and the type check pass,
                // right before the body is read.
                broadcast(request, "com.PRIVETRA.chahdev.FileDownloader.broadcast.DOWNLOADING");
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    // The read happens before the cancel check, so a cancel stops the loop at the
                    // next read, and the bytes of that read are dropped.
                    for (int n; (n = in.read(buffer)) != -1 && !cancelled.contains(uri); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Each chunk gets its own PROGRESS broadcast carrying the running total; a
                        // 20000-byte body read in full 8192-byte pieces reports 8192, 16384 and
                        // then 20000.
                        Intent progress = broadcastIntent(request, "com.PRIVETRA.chahdev.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.PRIVETRA.chahdev.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.PRIVETRA.chahdev.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
                // The streams are closed by this point, so the partial file can be removed before
                // CANCELLED is sent.
                if (cancelled.contains(uri)) {
                    file.delete();
                    broadcast(request, "com.PRIVETRA.chahdev.FileDownloader.broadcast.CANCELLED");
                } else {
                    broadcast(request, "com.PRIVETRA.chahdev.FileDownloader.broadcast.DOWNLOADED");
                }
                // Returning here skips the ERROR broadcast below, while the finally block still
                // disconnects.
                return;
            }
        } catch (IOException e) {
            // A failed transfer leaves no partial file; if the file was never opened, the delete
            // simply finds nothing.
            file.delete();
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // This is reached from the two refusal branches and from the IOException handler, and each
        // of them sets error.
        Intent failed = broadcastIntent(request, "com.PRIVETRA.chahdev.FileDownloader.broadcast.ERROR");
        failed.putExtra("com.PRIVETRA.chahdev.extra.ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(failed);
    }

    private static Intent broadcastIntent(Intent request, String action) {
        Intent intent = new Intent(action);
        // Copying every extra of the request lets receivers tell which download a broadcast is
        // about.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, action));
    }
}
