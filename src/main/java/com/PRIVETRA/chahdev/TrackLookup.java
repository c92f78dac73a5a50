/*
 * Reads the artist, title and album of a track with MediaMetadataRetriever on a new thread, and
 * calls the listener on that same thread. A failure is reported through onError first and then
 * through onResult; only a file that cannot be opened sets failed.
 */
package com.PRIVETRA.chahdev;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

/**
 * Reads a track's artist, title and album on a background thread.
 */
final class TrackLookup {
	interface TrackInfoListener {
		void onResult(LookupResult result);

		/** errorCode -1: the file can't be opened; -3: it holds no tags. */
		void onError(String msg, int errorCode);
	}

	private TrackLookup() {}

	static void lookup(final Context context, final String path, final TrackInfoListener listener) {
		new Thread(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			LookupResult result;
			try {
				retriever.setDataSource(context, Uri.parse(path));
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				// A file counts as having no tags only when all three are missing; otherwise each
				// missing tag becomes blank, so an artist-only file gives title "" and album "".
				if (artist == null && title == null && album == null) {
					listener.onError("No tags in " + path, -3);
					result = new LookupResult(false, null);
				} else {
					result = new LookupResult(false, new TrackInfo(blank(artist), blank(title), blank(album)));
				}
			} catch (RuntimeException e) {
				listener.onError("Unable to open " + path + ": " + e, -1);
				result = new LookupResult(true, null);
			} finally {
				try {
					retriever.release();
				} catch (IOException e) {
					// nothing left to free
				}
			}
			// This follows any onError call and comes after the retriever has been released.
			listener.onResult(result);
		}).start();
	}

	private static String blank(String tag) {
		return tag == null ? "" : tag;
	}
}
