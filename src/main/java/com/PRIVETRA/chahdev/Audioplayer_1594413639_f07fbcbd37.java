/*
 * Lists the clips of the shared soundboard playlist, asks the player service to play a clip's
 * index on a tap, and shows a clip's tags on a long press. onCreate registers playlistReceiver
 * before asking the playlist manager to load the saved file. When nothing is loaded, the receiver
 * has the manager expand the clip resource arrays into an empty playlist and save it, and the
 * playlist that ends up loaded or expanded goes to ClipAdapter. A long press shows progress dialog
 * 3 and starts a track lookup; its listener moves to the main thread and picks one of three
 * handlers, which write the info fields, build infoText and show dialog 2 from them.
 */
package com.PRIVETRA.chahdev;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The soundboard: shows the clips of its playlist, plays one on a tap and shows its track info
 * on a long press.
 */
public class Audioplayer_1594413639_f07fbcbd37 extends Activity {
	/**
	 * One file name serves both the load request and the save after expanding, so the clips
	 * expanded on the first start are what later loads find.
	 */
	private static final String PLAYLIST_FILE = "soundboard.playlist";

	// the track info shown by dialog 2, set by the lookup classes below
	String lookupErrorMessage;
	/**
	 * Read by buildTrackInfoText and onCreateDialog; package-private so the static handler classes
	 * can write them through their activity reference.
	 */
	String infoItemTitle;
	String infoArtist;
	String infoTitle;
	String infoAlbum;
	String infoNotes;
	String infoItemPath;
	/**
	 * Set when dialog 2 is shown and cleared again by that dialog's dismiss listener.
	 */
	boolean showingTrackInfo;
	private String infoText = "";

	private SlidingPanel panel;
	private final ClipAdapter adapter = new ClipAdapter();

	/**
	 * Handles the three actions registered in onCreate; any action but PLAYLIST_NOT_LOADED means
	 * the shared playlist is ready to show.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intent.getAction())) {
				// first start: the clips go into an empty playlist, saved for the starts after it
				Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(
						new Playlist.PlaylistBuilder("soundboard", getString(R.string.app_name)).build());
				// Asks the manager to fill the shared playlist from four parallel resource arrays,
				// one entry per clip, and save it to PLAYLIST_FILE; the EXPANDED broadcast that
				// follows reaches the else branch.
				Intent expand = new Intent("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.action.EXPAND",
						null, context, Audioplayer_1594413639_f07fbcbd37_PlaylistManager.class);
				expand.putExtra("com.PRIVETRA.chahdev.PlaylistManager.extra.FILES_RES_ID", R.array.clip_files);
				expand.putExtra("com.PRIVETRA.chahdev.PlaylistManager.extra.TITLES_RES_ID", R.array.clip_titles);
				expand.putExtra("com.PRIVETRA.chahdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.clip_descriptions);
				expand.putExtra("com.PRIVETRA.chahdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.clip_track_types);
				expand.putExtra("com.PRIVETRA.chahdev.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
				expand.putExtra("com.PRIVETRA.chahdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				adapter.show(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.getSharedPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		panel = findViewById(R.id.sliding_panel);
		RecyclerView clips = findViewById(R.id.clips);
		clips.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		clips.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
		clips.setAdapter(adapter);
		// CATEGORY_DEFAULT is added, as Host.record also does, because a broadcast matches only
		// when each of its categories is in the filter.
		IntentFilter filter = new IntentFilter(
				"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered before this start, so the load's outcome broadcast cannot
		// arrive with no receiver to take it.
		startService(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void play(int index) {
		// The extra uses the same key that AudioService.onPlay reads as its track index.
		Intent play = new Intent("com.PRIVETRA.chahdev.soundboard.action.PLAY", null, this, SoundboardService.class);
		play.putExtra("com.PRIVETRA.chahdev.extra.TRACK", index);
		startService(play);
	}

	private void showTrackInfo(AudioItem item) {
		// The progress dialog stays up until a result handler calls removeDialog(3); the listener
		// carries this clip so the result can be shown against it.
		showDialog(3);
		TrackLookup.lookup(this, item.path, new TrackLookupListener(this, item));
	}

	/** Shows the lookup's outcome on the main thread. */
	private void onLookupResult(final AudioItem item, final LookupResult result) {
		// The handlers run inside this runnable, so dialogs and fields are touched on the UI
		// thread whatever thread the listener is called on. A failed result wins over any
		// trackInfo it carries, and a result that did not fail but has no trackInfo shows the
		// dialog with blank tags.
		runOnUiThread(() -> {
			if (result.failed) {
				new ShowLookupFailure(this).run();
			} else if (result.trackInfo != null) {
				new ShowTrackInfo(this, item).onTrackInfo(result.trackInfo);
			} else {
				new ShowBlankTrackInfo(this, item).run();
			}
		});
	}

	/** Removes dialog 2 of an earlier clip, so it is built anew. */
	private void removeTrackInfoDialog() {
		removeDialog(2);
	}

	private void buildTrackInfoText() {
		// Fills R.string.track_info with artist, title, album, path and notes, in that order; it
		// must run before showDialog(2), since onCreateDialog reads infoText only when it builds
		// the dialog.
		infoText = getString(R.string.track_info, infoArtist, infoTitle, infoAlbum, infoItemPath, infoNotes);
	}

	private void hidePanel() {
		panel.hide();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog, once built, is kept and shown again, so id 2 reflects new fields only after
		// removeDialog(2) makes this method run again.
		if (id == 2) {
			Dialog dialog = new AlertDialog.Builder(this).setTitle(infoItemTitle).setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(d -> showingTrackInfo = false);
			return dialog;
		} else if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	private final class ClipAdapter extends RecyclerView.Adapter<ClipHolder> {
		private List<AudioItem> clips = Collections.emptyList();

		void show(Playlist playlist) {
			// Keeps the playlist's own track list rather than a copy, then redraws every row.
			clips = playlist.tracks;
			notifyDataSetChanged();
		}

		@Override
		public ClipHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new ClipHolder(getLayoutInflater().inflate(R.layout.clip, parent, false));
		}

		@Override
		public void onBindViewHolder(ClipHolder holder, int position) {
			((TextView) holder.itemView).setText(clips.get(position).title);
		}

		@Override
		public int getItemCount() {
			return clips.size();
		}
	}

	private final class ClipHolder extends RecyclerView.ViewHolder
			implements SelectiveDividerItemDecoration.DividerSelector, View.OnClickListener, View.OnLongClickListener {
		ClipHolder(View view) {
			super(view);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public boolean isDividable() {
			return true;
		}

		@Override
		public void onClick(View view) {
			// The adapter position is the track index, because the rows follow the playlist's
			// track order.
			play(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(adapter.clips.get(getAdapterPosition()));
			return true;
		}
	}

	/**
	 * Passes a track lookup result on to the player; keeps the error message for
	 * error codes -3 and -1.
	 */
	static final class TrackLookupListener implements TrackLookup.TrackInfoListener {
		final AudioItem item;
		final Audioplayer_1594413639_f07fbcbd37 audioplayer;

		TrackLookupListener(
				final Audioplayer_1594413639_f07fbcbd37 audioplayer,
				final AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void onResult(LookupResult result) {
			audioplayer.onLookupResult(item, result);
		}

		@Override
		public final void onError(String msg, int errorCode) {
			// Other error codes are dropped; for either case nothing is shown from this method.
			if (errorCode == -3 ||
					errorCode == -1) {
				audioplayer.lookupErrorMessage = msg;
			}
		}
	}

	/**
	 * Fills in the track info fields from the received {@link TrackInfo} (empty
	 * when there is none) and shows the track info dialog.
	 */
	static final class ShowTrackInfo implements TrackInfoCallback {
		final AudioItem item;
		final Audioplayer_1594413639_f07fbcbd37 audioplayer;

		ShowTrackInfo(
				final Audioplayer_1594413639_f07fbcbd37 audioplayer,
				final AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Closes the lookup's progress dialog and drops the earlier track info dialog before
			// rewriting the fields that dialog is built from.
			audioplayer.removeDialog(3);
			audioplayer.removeTrackInfoDialog();
			audioplayer.infoItemTitle = item.title;
			// On the path from onLookupResult trackInfo is never null; the blank branch covers a
			// call made with null.
			if (trackInfo != null) {
				audioplayer.infoArtist = trackInfo.artist;
				audioplayer.infoTitle = trackInfo.title;
				audioplayer.infoAlbum = trackInfo.album;
			} else {
				audioplayer.infoArtist = "";
				audioplayer.infoTitle = "";
				audioplayer.infoAlbum = "";
			}
			audioplayer.infoNotes = "";
			audioplayer.infoItemPath = item.path;
			// Must come after every field is set, because the text is built once from their
			// current values.
			audioplayer.buildTrackInfoText();
			audioplayer.showingTrackInfo = true;
			audioplayer.hidePanel();
			audioplayer.showDialog(2);
		}
	}

	/**
	 * {@link Runnable} that clears the track info fields and shows the track info
	 * dialog for the given item.
	 */
	static final class ShowBlankTrackInfo implements Runnable {

		final AudioItem item;

		final Audioplayer_1594413639_f07fbcbd37 audioplayer;

		ShowBlankTrackInfo(
				final Audioplayer_1594413639_f07fbcbd37 audioplayer,
				final AudioItem item) {
			this.audioplayer = audioplayer;
			this.item = item;
		}

		@Override
		public final void run() {
			// Same outcome as ShowTrackInfo with a null TrackInfo, except that hidePanel runs
			// before the fields are set instead of after showingTrackInfo is set.
			audioplayer.removeDialog(3);
			audioplayer.removeTrackInfoDialog();
			// Runs before the fields are set, unlike in ShowTrackInfo, where it runs after
			// showingTrackInfo is set.
			audioplayer.hidePanel();
			audioplayer.infoItemTitle = item.title;
			audioplayer.infoArtist = "";
			audioplayer.infoTitle = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoNotes = "";
			audioplayer.infoItemPath = item.path;
			audioplayer.buildTrackInfoText();
			audioplayer.showingTrackInfo = true;
			audioplayer.showDialog(2);
		}

	}

	/**
	 * {@link Runnable} to display error message indicating that
	 * track information is unavailable.
	 */
	static final class ShowLookupFailure implements Runnable {

		final Audioplayer_1594413639_f07fbcbd37 audioplayer;

		ShowLookupFailure(
				final Audioplayer_1594413639_f07fbcbd37 audioplayer) {
			this.audioplayer = audioplayer;
		}

		@Override
		public final void run() {
			// Only removes dialog 3. Unlike ShowTrackInfo and ShowBlankTrackInfo, it shows no
			// dialog and leaves the info fields and showingTrackInfo as they were.
			audioplayer.removeDialog(3);
			// The activity serves as the toast's context; no dialog is shown, and nothing is
			// removed but dialog 3.
			Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
					.show();
		}

	}
}
