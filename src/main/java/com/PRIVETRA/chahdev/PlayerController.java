package com.PRIVETRA.chahdev;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Wraps the MediaPlayer of an AudioService: it starts playing once prepared, then tells the
 * service, and tells it when a track ends.
 */
class PlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	enum Command {SEEK_TO}

	private final AudioService service;
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private boolean prepared;

	PlayerController(AudioService service) {
		this.service = service;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
	}

	/** Prepares the URI asynchronously; it plays once prepared. */
	void play(Context context, Uri uri) throws IOException {
		prepared = false;
		mediaPlayer.reset();
		mediaPlayer.setAudioAttributes(service.getAudioAttributes());
		mediaPlayer.setDataSource(context, uri);
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		mp.start();
		service.onPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		service.trackEnded();
	}

	/** Whether the player can do the command now: SEEK_TO once prepared with a known duration. */
	boolean supports(Command command) {
		return command == Command.SEEK_TO && prepared && mediaPlayer.getDuration() > 0;
	}

	void seekTo(int msec) {
		mediaPlayer.seekTo(msec);
	}

	void start() {
		mediaPlayer.start();
	}

	void pause() {
		mediaPlayer.pause();
	}

	void release() {
		mediaPlayer.release();
	}
}
