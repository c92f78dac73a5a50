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

import java.util.Collections;
import java.util.List;

/**
 * The soundboard: shows the clips of its playlist, plays one on a tap and shows its track info
 * on a long press.
 */
public class Audioplayer_1594413639_f07fbcbd37 extends Activity {
	private static final String PLAYLIST_FILE = "soundboard.playlist";

	// the track info shown by dialog 2, set by $16 to $19
	String lookupErrorMessage;
	String infoItemTitle;
	String infoArtist;
	String infoTitle;
	String infoAlbum;
	String infoNotes;
	String infoItemPath;
	boolean showingTrackInfo;
	private String infoText = "";

	private SlidingPanel panel;
	private final ClipAdapter adapter = new ClipAdapter();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intent.getAction())) {
				// first start: the clips go into an empty playlist, saved for the starts after it
				Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(
						new Playlist.PlaylistBuilder("soundboard", getString(R.string.app_name)).build());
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
		IntentFilter filter = new IntentFilter(
				"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	private void play(int index) {
		Intent play = new Intent("com.PRIVETRA.chahdev.soundboard.action.PLAY", null, this, SoundboardService.class);
		play.putExtra("com.PRIVETRA.chahdev.extra.TRACK", index);
		startService(play);
	}

	private void showTrackInfo(AudioItem item) {
		showDialog(3);
		TrackLookup.lookup(this, item.path, new Audioplayer_1594413639_f07fbcbd37$16(this, item));
	}

	/** Shows the lookup's outcome on the main thread. */
	private void onLookupResult(final AudioItem item, final LookupResult result) {
		runOnUiThread(() -> {
			if (result.failed) {
				new Audioplayer_1594413639_f07fbcbd37$19(this).run();
			} else if (result.trackInfo != null) {
				new Audioplayer_1594413639_f07fbcbd37$17(this, item).onTrackInfo(result.trackInfo);
			} else {
				new Audioplayer_1594413639_f07fbcbd37$18(this, item).run();
			}
		});
	}

	/** Removes dialog 2 of an earlier clip, so it is built anew. */
	private void removeTrackInfoDialog() {
		removeDialog(2);
	}

	private void buildTrackInfoText() {
		infoText = getString(R.string.track_info, infoArtist, infoTitle, infoAlbum, infoItemPath, infoNotes);
	}

	private void hidePanel() {
		panel.hide();
	}

	static void access$3300(Audioplayer_1594413639_f07fbcbd37 activity, AudioItem item, LookupResult result) {
		activity.onLookupResult(item, result);
	}

	static void access$5300(Audioplayer_1594413639_f07fbcbd37 activity) {
		activity.removeTrackInfoDialog();
	}

	static void access$5100(Audioplayer_1594413639_f07fbcbd37 activity) {
		activity.buildTrackInfoText();
	}

	static void access$5500(Audioplayer_1594413639_f07fbcbd37 activity) {
		activity.hidePanel();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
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
			play(getAdapterPosition());
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(adapter.clips.get(getAdapterPosition()));
			return true;
		}
	}
}
