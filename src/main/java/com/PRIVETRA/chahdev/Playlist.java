package com.PRIVETRA.chahdev;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks, with the plain settings the playlist managers copy when expanding.
 */
class Playlist {
	final String id;
	final String name;
	final List<AudioItem> tracks = new ArrayList<>();
	String source, sourceLocation, type, settings, options, metadata, extras;
	boolean autoplay;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Saves a playlist to a file of the app's files dir and reads it back. The file starts with
	 * a header: a marker and the time it was saved.
	 */
	static class PlaylistStore {
		enum StoreState {IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED}

		private static final String MARKER = "PLAYLIST";

		// set to CANCELLED from the main thread while the worker thread reads or writes
		volatile StoreState state = StoreState.IDLE;
		long savedTime;
		private Playlist playlist;
		private String fileName;

		PlaylistStore() {}

		PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/** A cancelled store stays cancelled. */
		private void enter(StoreState next) {
			if (state != StoreState.CANCELLED) {
				state = next;
			}
		}

		/**
		 * Reads the header of the file into savedTime; an unreadable header sets FAILED and throws.
		 * @throws java.io.FileNotFoundException when there is no such file
		 */
		void readHeader(Context context, String fileName) throws IOException {
			this.fileName = fileName;
			enter(StoreState.LOADING);
			open(context).close();
		}

		/** Returns the stream past the header; throws when the header is unreadable. */
		private DataInputStream open(Context context) throws IOException {
			DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
			try {
				if (MARKER.equals(in.readUTF())) {
					savedTime = in.readLong();
					return in;
				}
			} catch (EOFException | UTFDataFormatException e) {
				// unreadable header
			} catch (IOException e) {
				in.close();
				throw e;
			}
			in.close();
			enter(StoreState.FAILED);
			throw new IOException(fileName + " is not a playlist");
		}

		/**
		 * Reads the playlist of the file named in readHeader; null when cancelled.
		 */
		Playlist load(Context context) throws IOException {
			DataInputStream in = open(context);
			try {
				Playlist p = new Playlist(readString(in), readString(in));
				p.source = readString(in);
				p.sourceLocation = readString(in);
				p.type = readString(in);
				p.settings = readString(in);
				p.options = readString(in);
				p.metadata = readString(in);
				p.extras = readString(in);
				p.autoplay = in.readBoolean();
				for (int n = in.readInt(); n > 0; n--) {
					if (state == StoreState.CANCELLED) {
						return null;
					}
					p.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				enter(StoreState.DONE);
				return p;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes the playlist with the time now; a cancelled save leaves no file and throws.
		 */
		void save(Context context, String fileName) throws IOException {
			enter(StoreState.SAVING);
			Playlist p = playlist;
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
					context.openFileOutput(fileName, Context.MODE_PRIVATE)));
			try {
				out.writeUTF(MARKER);
				out.writeLong(System.currentTimeMillis());
				for (String s : new String[] {p.id, p.name, p.source, p.sourceLocation, p.type,
						p.settings, p.options, p.metadata, p.extras}) {
					writeString(out, s);
				}
				out.writeBoolean(p.autoplay);
				out.writeInt(p.tracks.size());
				for (AudioItem item : p.tracks) {
					if (state == StoreState.CANCELLED) {
						break;
					}
					writeString(out, item.path);
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.type);
				}
			} finally {
				out.close();
			}
			if (state == StoreState.CANCELLED) {
				context.deleteFile(fileName);
				throw new IOException("saving " + fileName + " cancelled");
			}
			enter(StoreState.DONE);
		}

		boolean isLoading() {
			return state == StoreState.LOADING;
		}

		boolean isSaving() {
			return state == StoreState.SAVING;
		}

		boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		boolean hasFailed() {
			return state == StoreState.FAILED;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Builds a playlist from string arrays; the fields set on it are copied into the playlist.
	 */
	static class PlaylistBuilder {
		String source, sourceLocation, type, settings, options, metadata, extras;
		boolean autoplay;
		private final Playlist playlist;
		private volatile boolean cancelled, started, built;

		PlaylistBuilder(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/** Adds one track per entry; stops adding once cancelled. */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			for (int i = 0; i < files.length && !cancelled; i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		Playlist build() {
			started = true;
			playlist.source = source;
			playlist.sourceLocation = sourceLocation;
			playlist.type = type;
			playlist.autoplay = autoplay;
			playlist.settings = settings;
			playlist.options = options;
			playlist.metadata = metadata;
			playlist.extras = extras;
			built = true;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return !started;
		}

		boolean isBuilding() {
			return started && !built;
		}
	}
}
