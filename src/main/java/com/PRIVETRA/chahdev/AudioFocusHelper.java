package com.PRIVETRA.chahdev;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks for and gives up audio focus for an AudioService, pausing it on a loss and resuming what
 * a transient loss paused once focus comes back.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;
	private boolean resumeOnGain;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** Asks for focus of the service's focus type on the given stream. */
	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, service.getFocusType())
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (resumeOnGain) {
				resumeOnGain = false;
				service.playIfPaused(new Intent());
			}
		} else if (service.state == AudioService.State.Playing) {
			// a transient loss keeps the focus, so the gain that follows resumes
			resumeOnGain = focusChange != AudioManager.AUDIOFOCUS_LOSS;
			service.pause(!resumeOnGain);
		}
	}
}
