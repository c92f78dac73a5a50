package com.PRIVETRA.chahdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the playlist managers hand on, or a URL, holding audio focus
 * and a foreground notification while it plays. Subclasses say how focus is held and get the
 * on... hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {
	enum State {Stopped, Preparing, Playing, Paused}

	enum FocusState {NONE, GAINED}

	private static final String EXTRA_TRACK = "com.PRIVETRA.chahdev.extra.TRACK";
	private static final String CHANNEL = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	// static, so a playlist loaded before the service starts is kept
	private static volatile Playlist playlist;

	State state = State.Stopped;
	FocusState focusState = FocusState.NONE;
	PlayerController player;
	AudioFocusHelper focusHelper;
	private int track;
	private String url;  // the URI playUrl plays; null while a playlist track plays
	private String statusText = "";

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	protected abstract void onTrackUrl(String url);

	protected abstract void onTrackChange(String artist, long id);

	protected abstract void onCompleted();

	protected abstract void onPaused();

	protected abstract void onStopped();

	protected abstract void onResumed();

	/** The usage of the player's audio attributes. */
	abstract int getPlayerType();

	/** The focus gain asked for by AudioFocusHelper.requestFocus(int). */
	abstract int getFocusType();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	abstract void requestFocus();

	abstract void releaseFocus();

	abstract AudioFocusRequest getAudioFocusRequest();

	@Override
	public void onCreate() {
		super.onCreate();
		focusHelper = new AudioFocusHelper(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		halt();
		super.onDestroy();
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(getPlayerType()).build();
	}

	/**
	 * Plays the track whose index is in the extra TRACK, the current one when it is absent;
	 * resumes the current one when paused and leaves it playing when it plays.
	 */
	void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK, track);
		boolean current = !intent.hasExtra(EXTRA_TRACK) || (url == null && index == track);
		if (!current || state == State.Stopped) {
			playTrack(index);
		} else if (state == State.Paused) {
			resume();
		}
	}

	private void playTrack(int index) {
		Playlist p = playlist;
		if (p != null && index >= 0 && index < p.tracks.size()) {
			AudioItem item = p.tracks.get(index);
			track = index;
			url = null;
			prepare(item.path);
			onTrackChange(item.description, index);
		}
	}

	private void prepare(String uri) {
		requestFocus();
		if (player == null) {
			player = new PlayerController(this);
		}
		try {
			player.play(this, Uri.parse(uri));
			setState(State.Preparing);
		} catch (IOException e) {
			halt();
		}
	}

	private void resume() {
		requestFocus();
		player.start();
		setState(State.Playing);
		showStatus(R.string.audio_notification_playing);
		onResumed();
	}

	/** Pauses a playing track; giveUpFocus says whether focus goes with it. */
	void pause(boolean giveUpFocus) {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
			if (giveUpFocus) {
				releaseFocus();
			}
			showStatus(R.string.audio_notification_paused);
			onPaused();
		}
	}

	void skip() {
		playTrack(track + 1);
	}

	/** Restarts the current track from 0. */
	void rewind() {
		if (player != null && player.supports(PlayerController.Command.SEEK_TO)) {
			player.seekTo(0);
			if (state == State.Paused) {
				resume();
			}
		}
	}

	void stop() {
		halt();
		onStopped();
	}

	/** Called by the player when a track has played to its end. */
	void trackEnded() {
		halt();
		onCompleted();
	}

	private void halt() {
		if (player != null) {
			player.release();
			player = null;
		}
		releaseFocus();
		setState(State.Stopped);
		stopForeground(true);
	}

	/** Plays the intent's data URI. */
	void playUrl(Intent intent) {
		Uri data = intent.getData();
		if (data != null) {
			url = data.toString();
			prepare(url);
			onTrackUrl(url);
		}
	}

	void pauseIfPlaying() {
		if (state == State.Playing) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (state == State.Paused) {
			onPlay(intent);
		}
	}

	void setState(State state) {
		this.state = state;
	}

	void setStatusText(String text) {
		statusText = text;
	}

	String getTrackTitle() {
		if (url != null) {
			return Uri.parse(url).getLastPathSegment();
		}
		Playlist p = playlist;
		return p != null && track < p.tracks.size() ? p.tracks.get(track).title : "";
	}

	private void showStatus(int resId) {
		setStatusText(getTrackTitle() + " (" + getString(resId) + ")");
		updateNotification();
	}

	/** Shows the title and the status text in the foreground, with pause, skip and stop. */
	void updateNotification() {
		Notification notification = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getTrackTitle())
				.setContentText(statusText)
				.setOnlyAlertOnce(true)
				.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), command(getPauseAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.skip), command(getSkipAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), command(getStopAction()))
				.build();
		startForeground(NOTIFICATION_ID, notification);
	}

	private PendingIntent command(String action) {
		return PendingIntent.getService(this, 0, new Intent(action, null, this, getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
