package com.PRIVETRA.chahdev;

import android.widget.Toast;

/**
 * {@link Runnable} to display error message indicating that
 * track information is unavailable.
 */
final class Audioplayer_1594413639_f07fbcbd37$19 implements Runnable {

	final /* synthetic */Audioplayer_1594413639_f07fbcbd37 audioplayer;

	Audioplayer_1594413639_f07fbcbd37$19(
			final Audioplayer_1594413639_f07fbcbd37 audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		// Only removes dialog 3. Unlike $17 and $18, it shows no dialog and leaves the info fields
		// and showingTrackInfo as they were.
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
