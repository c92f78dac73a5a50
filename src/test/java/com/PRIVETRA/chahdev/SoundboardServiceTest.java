/*
 * Checks SoundboardService's commands under Robolectric. setUp gives AudioService a playlist from
 * the clip arrays, registers media info for each clip and one URL so ShadowMediaPlayer can prepare
 * them, captures the shadow of every MediaPlayer created, and gets the running service from Host.
 * send then starts it with an action and an optional TRACK, and each test reads its state, audio
 * focus, player state and foreground notification.
 */
package com.PRIVETRA.chahdev;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.PRIVETRA.chahdev.soundboard.action.";
    /**
     * Serves only as a key for ShadowMediaPlayer's media info and as the data of the URL action;
     * the notification shows its last path segment.
     */
    private static final String URL = "http://127.0.0.1/clips/bell.mp3";
    private SoundboardService service;
    /**
     * Replaced by the create listener each time the service makes a new MediaPlayer, so it is the
     * latest one's shadow.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        Resources res = Host.app().getResources();
        String[] files = res.getStringArray(R.array.clip_files);
        // Hands the service a playlist directly, without running a playlist manager.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistBuilder("id", "name").addTracks(files,
                res.getStringArray(R.array.clip_titles), res.getStringArray(R.array.clip_descriptions),
                res.getStringArray(R.array.clip_track_types)).build());
        for (String file : new String[] {files[0], files[1], files[2], URL}) {
            // MediaInfo(60000, 0) is a 60000 ms duration with no preparation delay, so preparing
            // needs no looper time.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse(file)),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // Taken before any command so tests can read its fields; send reaches this same instance
        // while Host keeps it.
        service = Host.service(SoundboardService.class);
    }

    private void send(String action, Integer track) {
        Intent intent = new Intent(ACTION + action, null, Host.app(), SoundboardService.class);
        if (track != null) {
            intent.putExtra("com.PRIVETRA.chahdev.extra.TRACK", track);
        }
        Host.start(intent);
    }

    private String notificationText() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void playsAClip() {
        send("PLAY", 1);
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals(AudioService.FocusState.GAINED, service.focusState);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals("Middle tone (Playing)", notificationText());
    }

    @Test
    public void commandsControlPlayback() {
        // Nothing plays yet, so pausing leaves the service Stopped.
        send("PAUSE_IF_PLAYING", null);
        assertEquals(AudioService.State.Stopped, service.state);
        send("PLAY", 0);
        // Half a second of playback moves the position, so position 0 after playing track 0 again
        // shows it restarted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        send("PLAY", 0);
        assertEquals(0, player.getCurrentPositionRaw());
        assertEquals(AudioService.State.Playing, service.state);

        send("PAUSE", null);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals("Low tone (Paused)", notificationText());
        send("PLAY_IF_PAUSED", null);
        assertEquals(AudioService.State.Playing, service.state);
        assertEquals("Low tone (Playing)", notificationText());

        // SKIP moves from track 0 to track 1; after another 500 ms REWIND puts the position back
        // to 0.
        send("SKIP", null);
        assertEquals("Middle tone (Playing)", notificationText());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        send("REWIND", null);
        assertEquals(0, player.getCurrentPositionRaw());

        // The URL action takes its clip from the intent's data Uri rather than a TRACK extra.
        Host.start(new Intent(ACTION + "URL", Uri.parse(URL), Host.app(), SoundboardService.class));
        assertEquals("bell.mp3 (Playing)", notificationText());

        send("STOP", null);
        assertEquals(AudioService.State.Stopped, service.state);
        assertEquals(AudioService.FocusState.NONE, service.focusState);
        // STOP also gives up audio focus and drops the player.
        assertNull(service.player);
    }

    @Test
    public void noisyAudioAndFocusLossPause() {
        send("PLAY", 2);
        // A global broadcast, not a local one; idling the main looper delivers it.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(getMainLooper()).idle();
        assertEquals(AudioService.State.Paused, service.state);

        send("PLAY", null);
        // A transient loss pauses but keeps focus GAINED and a regain resumes, while a permanent
        // loss pauses and drops focus to NONE.
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(AudioService.FocusState.GAINED, service.focusState);
        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.state);

        service.focusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.State.Paused, service.state);
        assertEquals(AudioService.FocusState.NONE, service.focusState);
    }
}
