package com.PRIVETRA.chahdev;

/**
 * Fills in the track info fields from the received {@link TrackInfo} (empty
 * when there is none) and shows the track info dialog.
 */
final class Audioplayer_1594413639_f07fbcbd37$17
		implements
			TrackInfoCallback {
	final /* synthetic */AudioItem item;
	final /* synthetic */Audioplayer_1594413639_f07fbcbd37 audioplayer;

	Audioplayer_1594413639_f07fbcbd37$17(
			final Audioplayer_1594413639_f07fbcbd37 audioplayer,
			final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		Audioplayer_1594413639_f07fbcbd37.access$5300(audioplayer);
		audioplayer.infoItemTitle = item.title;
		// A null TrackInfo still shows dialog 2, with blank artist, title and album.
		if (trackInfo != null) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoTitle = trackInfo.title;
			audioplayer.infoAlbum = trackInfo.album;
		} else {
			audioplayer.infoArtist = "";
			audioplayer.infoTitle = "";
			audioplayer.infoAlbum = "";
		}
		// Notes are always cleared. The item title and path come from the item, not from the
		// lookup.
		audioplayer.infoNotes = "";
		audioplayer.infoItemPath = item.path;
		Audioplayer_1594413639_f07fbcbd37.access$5100(audioplayer);
		audioplayer.showingTrackInfo = true;
		Audioplayer_1594413639_f07fbcbd37.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
};
