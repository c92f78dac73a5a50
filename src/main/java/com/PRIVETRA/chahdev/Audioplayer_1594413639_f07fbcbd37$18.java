package com.PRIVETRA.chahdev;

/**
 * {@link Runnable} that clears the track info fields and shows the track info
 * dialog for the given item.
 */
final class Audioplayer_1594413639_f07fbcbd37$18 implements Runnable {

	final /* synthetic */AudioItem item;

	final /* synthetic */Audioplayer_1594413639_f07fbcbd37 audioplayer;

	Audioplayer_1594413639_f07fbcbd37$18(
			final Audioplayer_1594413639_f07fbcbd37 audioplayer,
			final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as $17 with a null TrackInfo, except that access$5500 runs before the
		// fields are set instead of after showingTrackInfo is set.
		audioplayer.removeDialog(3);
		Audioplayer_1594413639_f07fbcbd37.access$5300(audioplayer);
		Audioplayer_1594413639_f07fbcbd37.access$5500(audioplayer);
		audioplayer.infoItemTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoTitle = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoNotes = "";
		audioplayer.infoItemPath = item.path;
		Audioplayer_1594413639_f07fbcbd37.access$5100(audioplayer);
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(2);
	}

}
