/*
 * Plays soundboard sounds through the AudioService base class, driven by action intents.
 * onStartCommand maps each soundboard action string to a base playback method. The noisy-audio
 * receiver feeds a PAUSE intent into the same method, for example when headphones are unplugged.
 * requestFocus and releaseFocus record their success in focusState, using a cached
 * AudioFocusRequest from Android O onward and stream-based calls before that.
 */
package com.PRIVETRA.chahdev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The intent goes straight to onStartCommand rather than through startService, so
				// its component is not used for delivery and the pause runs inside this callback.
				Intent i = new Intent("com.PRIVETRA.chahdev.soundboard.action.PAUSE", null, context, AudioService.class);
				i.putExtra("com.PRIVETRA.chahdev.extra.IGNORE_PAUSE_IF_STOPPED", true);
				onStartCommand(i, 0, 0);
			}
		}
	};
	
	protected AudioFocusRequest focusRequest;
	
	@Override
	protected final void onTrackUrl(String url) {}
	
	@Override
	protected final void onTrackChange(String artist, long id) {}
	
	@Override
	protected final void onCompleted() {}
	
	@Override
	protected final void onPaused() {}
	
	@Override
	protected final void onStopped() {}

	@Override
	protected final void onResumed() {}
	
	@Override
	final int getPlayerType() {return AudioAttributes.USAGE_MEDIA;}
	
	@Override
	final int getFocusType() {return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;}
	
	@Override
	public final String getPlayAction() {return "com.PRIVETRA.chahdev.soundboard.action.PLAY";}
	
	@Override
	public final String getPauseAction() {return "com.PRIVETRA.chahdev.soundboard.action.PAUSE";}
	
	@Override
	public final String getStopAction() {return "com.PRIVETRA.chahdev.soundboard.action.STOP";}

	@Override
	public final String getSkipAction() {return "com.PRIVETRA.chahdev.soundboard.action.SKIP";}
	
	@Override
	public final String getRewindAction() {return "com.PRIVETRA.chahdev.soundboard.action.REWIND";}
	
	// when already playing, restart the sound from the beginning
    @Override
	final void onPlay(Intent intent) {
		// player is null-checked before supports() is called; if any check fails, the base onPlay
		// runs without a seek.
		if(state==State.Playing && player!=null && player.supports(PlayerController.Command.SEEK_TO)) {
			player.seekTo(0);
		}
		super.onPlay(intent);
	}
	
	@Override
	final void requestFocus() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			// focusState becomes GAINED only when the request succeeds, and no request is made
			// while already GAINED or without a focusHelper.
			if(focusState!=FocusState.GAINED && focusHelper != null && focusHelper.requestFocus(getAudioFocusRequest())) {
				focusState=FocusState.GAINED;
			}
		} else {
			// Below Android O, the stream-type request with STREAM_MUSIC is used because
			// AudioFocusRequest does not exist there.
			if(focusState!=FocusState.GAINED && focusHelper != null && focusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
				focusState=FocusState.GAINED;
			}
		}
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		// Built once and cached, so releaseFocus abandons the same request object that
		// requestFocus used. setWillPauseWhenDucked(true) makes the system report ducking to the
		// listener instead of lowering the volume itself.
		if(focusRequest==null) {
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
			.setAudioAttributes(getAudioAttributes())
			.setAcceptsDelayedFocusGain(true)
			.setWillPauseWhenDucked(true)
			.setOnAudioFocusChangeListener(focusHelper)
			.build();
		}
		return focusRequest;
	}
	
	@Override
	final void releaseFocus() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			// focusState returns to NONE only if abandoning succeeds; otherwise it stays GAINED.
			if(focusState==FocusState.GAINED && focusHelper != null && focusHelper.abandonFocus(getAudioFocusRequest())) {
				focusState=FocusState.NONE;
			}
		} else {
			if(focusState==FocusState.GAINED && focusHelper != null && focusHelper.abandonFocus()) {
				focusState=FocusState.NONE;
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Registered on the application context so that onDestroy unregisters it through the same
    	// context; any registration exception is discarded.
    	try {getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));}
    	catch(Exception e) {}
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and the empty catch absorbs it.
		try {getApplicationContext().unregisterReceiver(noisyReceiver);}
		catch(Exception e) {}
	}
	
	@Override
	public void onPrepared(MediaPlayer m) {
		// State and status text are set before updateNotification, which then shows the playing
		// state.
		setState(State.Playing);
		setStatusText(getTrackTitle()+" ("+getString(R.string.audio_notification_playing)+")");
		updateNotification();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Null intents and unrecognised actions are ignored.
		if(intent != null) {
			String action = intent.getAction();
			if("com.PRIVETRA.chahdev.soundboard.action.PLAY".equals(action)) {onPlay(intent);}
			else if("com.PRIVETRA.chahdev.soundboard.action.PAUSE".equals(action)) {pause(true);}
			else if("com.PRIVETRA.chahdev.soundboard.action.SKIP".equals(action)) {skip();}
			else if("com.PRIVETRA.chahdev.soundboard.action.STOP".equals(action)) {stop();}
			else if("com.PRIVETRA.chahdev.soundboard.action.REWIND".equals(action)) {rewind();}
			else if("com.PRIVETRA.chahdev.soundboard.action.URL".equals(action)) {playUrl(intent);}
			else if("com.PRIVETRA.chahdev.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {pauseIfPlaying();}
			else if("com.PRIVETRA.chahdev.soundboard.action.PLAY_IF_PAUSED".equals(action)) {playIfPaused(intent);}
		}
		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// intents are pending.
		return START_NOT_STICKY;
	}
}
