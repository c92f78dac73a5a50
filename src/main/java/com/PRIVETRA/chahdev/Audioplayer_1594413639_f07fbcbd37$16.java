package com.PRIVETRA.chahdev;

/**
 * Passes a track lookup result on to the player; keeps the error message for
 * error codes -3 and -1.
 */
final class Audioplayer_1594413639_f07fbcbd37$16
		implements
			TrackLookup.TrackInfoListener {
	final /* synthetic */AudioItem item;
	final /* synthetic */Audioplayer_1594413639_f07fbcbd37 audioplayer;

	Audioplayer_1594413639_f07fbcbd37$16(
			final Audioplayer_1594413639_f07fbcbd37 audioplayer,
			final AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onResult(LookupResult result) {
		// Forwards the result together with the item captured when this listener was created.
		Audioplayer_1594413639_f07fbcbd37.access$3300(audioplayer, item, result);
	}

	@Override
	public final void onError(String msg, int errorCode) {
		// Any other error code is ignored, and lookupErrorMessage keeps its previous value.
		if (errorCode == -3 ||
				errorCode == -1) {
			audioplayer.lookupErrorMessage = msg;
		}
	}
};
