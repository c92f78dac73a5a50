/*
 * Launches the Audioplayer_1594413639_f07fbcbd37 activity under Robolectric and lets
 * Host.runServices run the services it starts, so the clip list is filled before any check. Tests
 * read the list's titles and the stored status, the PLAY intent a tap queues for
 * SoundboardService, the receiver in the manifest, and the track-info dialog a long press opens,
 * with clip tags supplied through ShadowMediaMetadataRetriever.
 */
package com.PRIVETRA.chahdev;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardActivityTest {
    /**
     * The same array the app lists, so tags registered below are keyed on the exact Uris the
     * activity looks up.
     */
    private final String[] files = Host.app().getResources().getStringArray(R.array.clip_files);

    private static Audioplayer_1594413639_f07fbcbd37 start() {
        Audioplayer_1594413639_f07fbcbd37 activity =
                Robolectric.buildActivity(Audioplayer_1594413639_f07fbcbd37.class).setup().get();
        // Runs the services the activity started, which fill the clip list the tests read.
        Host.runServices();
        return activity;
    }

    private static RecyclerView clips(Audioplayer_1594413639_f07fbcbd37 activity) {
        return activity.findViewById(R.id.clips);
    }

    private static List<String> titles(Audioplayer_1594413639_f07fbcbd37 activity) {
        List<String> titles = new ArrayList<>();
        // Only the children the RecyclerView has laid out are read, each one a TextView.
        for (int i = 0; i < clips(activity).getChildCount(); i++) {
            titles.add(((TextView) clips(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static String trackInfo(Audioplayer_1594413639_f07fbcbd37 activity, int clip) throws Exception {
        clips(activity).getChildAt(clip).performLongClick();
        // Host.until keeps running services and the main looper, polling until the activity
        // reports the dialog as shown.
        Host.until(() -> activity.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Gives "title|message", the form the tests compare against.
        return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    @Test
    public void showsTheClipsAndPlaysATappedOne() {
        List<String> expected = asList("Low tone", "Middle tone", "High tone");
        assertEquals(expected, titles(start()));
        // A first launch ends with the playlist saved.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1594413639_f07fbcbd37_PlaylistManager.readStatus(Host.app()));

        // With the shared playlist cleared, a second launch reads the saved file back and ends
        // with FRESH instead of SAVED, showing the same titles.
        Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(null);
        Audioplayer_1594413639_f07fbcbd37 activity = start();
        assertEquals(expected, titles(activity));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1594413639_f07fbcbd37_PlaylistManager.readStatus(Host.app()));

        clips(activity).getChildAt(1).performClick();
        // Taken off the started-service queue without running it, so the PLAY intent itself can be
        // checked; the tapped child at index 1 becomes TRACK 1.
        Intent play = shadowOf(Host.app()).getNextStartedService();
        assertEquals("com.PRIVETRA.chahdev.soundboard.action.PLAY", play.getAction());
        assertEquals(SoundboardService.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("com.PRIVETRA.chahdev.extra.TRACK", -1));
    }

    @Test
    public void declaresTheSoundboardReceiver() {
        // Exactly one match shows the manifest declares SoundboardIntentReceiver.
        assertEquals(1, Host.app().getPackageManager().queryBroadcastReceivers(new Intent().setComponent(
                new ComponentName(Host.app(), SoundboardIntentReceiver.class)), 0).size());
    }

    @Test
    public void longPressShowsTrackInfoAndHidesThePanel() throws Exception {
        // Tags are keyed by a DataSource built from the same Uri as files[0], so the activity's
        // lookup of clip 0 finds them.
        DataSource clip = DataSource.toDataSource(Host.app(), Uri.parse(files[0]));
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_TITLE, "Beep");
        ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        Audioplayer_1594413639_f07fbcbd37 activity = start();
        // The dialog title is the clip's title; the message has one line each for artist, title,
        // album and file, every line ending in a newline.
        assertEquals("Low tone|Artist: Ann\nTitle: Beep\nAlbum: Tones\nFile: " + files[0] + "\n", trackInfo(activity, 0));
        // 600 ms passes the panel's 500 ms fade, after which it is GONE.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, activity.findViewById(R.id.sliding_panel).getVisibility());
    }

    @Test
    public void trackInfoIsBlankWithoutTagsAndAToastWhenUnreadable() throws Exception {
        // Only files[2] throws; clip 1 has neither tags nor an error, so its fields come out
        // blank.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Host.app(), Uri.parse(files[2])),
                new IllegalArgumentException("unreadable"));
        Audioplayer_1594413639_f07fbcbd37 activity = start();
        assertEquals("Middle tone|Artist: \nTitle: \nAlbum: \nFile: " + files[1] + "\n", trackInfo(activity, 1));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // Running the looper lets the dismissal reach the activity and clear showingTrackInfo.
        shadowOf(getMainLooper()).idle();
        assertFalse(activity.showingTrackInfo);

        clips(activity).getChildAt(2).performLongClick();
        // Polled like the dialog, since the failing lookup shows a toast instead.
        Host.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // no dialog 2 after the progress dialog
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertFalse(activity.showingTrackInfo);
        // The exception's own message is kept on the activity.
        assertTrue(activity.lookupErrorMessage.contains("unreadable"));
    }
}
