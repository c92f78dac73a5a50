/*
 * Drives two playlist manager IntentServices end to end under Robolectric through Host. Each step
 * records the local broadcasts it expects, sets or clears the manager's static playlist, then
 * starts an intent with Host.start, which runs the service's worker and the main looper so the
 * broadcasts have arrived before the assertions. One manager is reached through raw action names
 * built from FIRST, the other through its public constants and intent builders; both use the EXTRA
 * keys. The checks cover broadcast order, STATUS extras, the playlist read back from a file, the
 * player's title and the stored status.
 */
package com.PRIVETRA.chahdev;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names of the manager driven by raw strings are this prefix plus
     * "action.X" or "broadcast.X"; EXTRA plus a key such as FILENAME or STATUS names an extra for
     * both managers.
     */
    private static final String FIRST = "com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.";
    private static final String EXTRA = "com.PRIVETRA.chahdev.PlaylistManager.extra.";

    /**
     * The component must be set, because Host.runServices finds the service to start by the
     * intent's class name.
     */
    private static Intent intent(String action, Class<?> manager, String fileName) {
        return new Intent(action, null, Host.app(), manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    /**
     * With the four clip array ids and SAVE_AFTER_EXPANDING, one EXPAND fills the playlist from
     * the clip arrays and then saves it under fileName, so a single start yields both the EXPANDED
     * and the SAVED broadcast.
     */
    private static Intent expand(String action, Class<?> manager, String fileName) {
        return intent(action, manager, fileName)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.clip_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.clip_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.clip_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.clip_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * An expand adds the clips to this playlist; its id "id" is checked again after it has been
     * saved and read back.
     */
    private static Playlist empty() {
        return new Playlist.PlaylistBuilder("id", "name").build();
    }

    /** The title the player would play now, "" without a playlist. */
    private static String playerTitle() {
        // Host.service creates SoundboardService when none is running, so the title is read
        // without sending the service any command.
        return Host.service(SoundboardService.class).getTrackTitle();
    }

    @Test
    public void firstManagerExpandsSavesAndLoads() {
        List<Intent> got = Host.record(FIRST + "broadcast.PLAYLIST_EXPANDED", FIRST + "broadcast.PLAYLIST_SAVED",
                FIRST + "broadcast.PLAYLIST_LOADED");
        // EXPAND works on the current playlist, so one must be set; with none, the expand test
        // further down gets ERROR_EXPANDING.
        Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(empty());
        Host.start(expand(FIRST + "action.EXPAND", Audioplayer_1594413639_f07fbcbd37_PlaylistManager.class, "a"));
        // The expanded playlist has reached the player: its current title is that of the first
        // clip.
        assertEquals("Low tone", playerTitle());

        Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(null);
        // Both the shared playlist and AudioService are given null, so the assertions below look
        // at what the load of file "a" produced.
        AudioService.onPlaylistLoaded(null);
        Host.start(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.buildLoadIntent(Host.app(), "a"));
        // EXPANDED and SAVED come from the one expand intent, LOADED from the load, in that order.
        assertEquals(asList(FIRST + "broadcast.PLAYLIST_EXPANDED", FIRST + "broadcast.PLAYLIST_SAVED",
                FIRST + "broadcast.PLAYLIST_LOADED"), Host.actions(got));
        Playlist playlist = Audioplayer_1594413639_f07fbcbd37_PlaylistManager.getSharedPlaylist();
        assertEquals("id", playlist.id);
        assertEquals("Middle tone", playlist.tracks.get(1).title);
        assertEquals("A high beep", playlist.tracks.get(2).description);
        assertEquals("Low tone", playerTitle());
        // A successful load leaves FRESH, where a launch that expands and saves leaves SAVED.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1594413639_f07fbcbd37_PlaylistManager.readStatus(Host.app()));
    }

    @Test
    public void secondManagerExpandsSavesAndLoads() {
        List<Intent> got = Host.record(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_PLAYLIST_EXPANDED,
                Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_PLAYLIST_SAVED,
                Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_PLAYLIST_LOADED);
        Audioplayer_1594413637_fc9b62c05a_PlaylistManager.setCurrentPlaylist(empty());
        Host.start(expand(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_EXPAND,
                Audioplayer_1594413637_fc9b62c05a_PlaylistManager.class, "b"));
        assertEquals("Low tone", playerTitle());

        // Only the manager's playlist is cleared here; the track title checked below then comes
        // from file "b".
        Audioplayer_1594413637_fc9b62c05a_PlaylistManager.setCurrentPlaylist(null);
        Host.start(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.loadIntent(Host.app(), "b"));
        assertEquals(3, got.size());
        assertEquals(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_PLAYLIST_LOADED, got.get(2).getAction());
        assertEquals("High tone", Audioplayer_1594413637_fc9b62c05a_PlaylistManager.getCurrentPlaylist().tracks.get(2).title);
    }

    @Test
    public void loadReportsMissingUnreadableAndStaleFiles() throws Exception {
        // got collects the broadcasts of all four loads below, so indexes 0 to 3 follow their
        // order.
        List<Intent> got = Host.record(FIRST + "broadcast.PLAYLIST_NOT_LOADED", FIRST + "broadcast.PLAYLIST_LOADED");
        // Nothing was ever written under "missing", which is the NOT_FOUND case.
        Host.start(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.buildLoadIntent(Host.app(), "missing"));
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is Context.MODE_PRIVATE; the file exists under "junk" but its bytes are not a
        // saved playlist, which gives ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = Host.app().openFileOutput("junk", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Cleared first, so the assertNull below shows that a failed load sets no playlist.
        Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(null);
        Host.start(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.buildLoadIntent(Host.app(), "junk"));
        assertEquals(FIRST + "broadcast.PLAYLIST_NOT_LOADED", got.get(1).getAction());
        assertEquals("ERROR_LOADING", got.get(1).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.getSharedPlaylist());

        // SAVE writes the current playlist; a LOAD without a max age allows one day
        Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(empty());
        Host.start(intent(FIRST + "action.SAVE", Audioplayer_1594413639_f07fbcbd37_PlaylistManager.class, "saved"));
        Host.start(intent(FIRST + "action.LOAD", Audioplayer_1594413639_f07fbcbd37_PlaylistManager.class, "saved"));
        assertEquals(FIRST + "broadcast.PLAYLIST_LOADED", got.get(2).getAction());
        // Waiting 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS given next, so that
        // load is STALE rather than LOADED.
        Thread.sleep(5);
        Host.start(intent(FIRST + "action.LOAD", Audioplayer_1594413639_f07fbcbd37_PlaylistManager.class, "saved")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", got.get(3).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithoutPlaylistAndCancelledLoadAreErrors() throws Exception {
        // Only ACTION_ERROR is recorded, so index 0 is the expand's error and index 1 the
        // cancelled load's.
        List<Intent> got = Host.record(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_ERROR);
        Audioplayer_1594413637_fc9b62c05a_PlaylistManager.setCurrentPlaylist(null);
        Host.start(expand(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_EXPAND,
                Audioplayer_1594413637_fc9b62c05a_PlaylistManager.class, "c"));
        assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(EXTRA + "STATUS"));

        // Saving file "c" first gives the load below a file to read, so its error can only come
        // from the cancel.
        Audioplayer_1594413637_fc9b62c05a_PlaylistManager.setCurrentPlaylist(empty());
        Host.start(intent(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_SAVE,
                Audioplayer_1594413637_fc9b62c05a_PlaylistManager.class, "c"));
        // the cancel arrives while the load waits on the worker thread
        ServiceController<Audioplayer_1594413637_fc9b62c05a_PlaylistManager> manager =
                Robolectric.buildService(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.class).create();
        // A controller of its own is used instead of Host.start, which would run the worker at
        // once; hold parks a task on the worker looper, so the LOAD started next queues behind it.
        CountDownLatch cancelled = Host.hold(manager.get());
        manager.withIntent(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.loadIntent(Host.app(), "c")).startCommand(0, 1);
        // Start ids 1 and 2 keep the two commands apart; the CANCEL intent needs no component, as
        // it goes straight to this instance rather than through Host.
        manager.withIntent(new Intent(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
        cancelled.countDown();
        // Releasing the latch and idling the worker runs the queued LOAD; runServices then idles
        // the main looper, where LocalBroadcastManager delivers what the worker sent.
        shadowOf(Host.worker(manager.get())).idle();
        Host.runServices();
        assertEquals("CANCELLED_LOADING", got.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With nothing stored yet the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_1594413637_fc9b62c05a_PlaylistManager.readStatus(Host.app()));
        // Writing STATUS straight into this preferences file, without running a service, shows the
        // helpers read that key: EXPANDING counts as expanding, as loading-or-expanding and as
        // saving-or-expanding.
        Host.app().getSharedPreferences("com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.isExpanding(Host.app()));
        assertTrue(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.isLoadingOrExpanding(Host.app()));
        assertTrue(Audioplayer_1594413639_f07fbcbd37_PlaylistManager.isSavingOrExpanding(Host.app()));
        Audioplayer_1594413637_fc9b62c05a_PlaylistManager.setCurrentPlaylist(empty());
        Host.start(intent(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.ACTION_SAVE,
                Audioplayer_1594413637_fc9b62c05a_PlaylistManager.class, "d"));
        // Once the SAVE intent has run to its end the status is SAVED, and neither the saving nor
        // the loading helper reports work in progress.
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1594413637_fc9b62c05a_PlaylistManager.readStatus(Host.app()));
        assertFalse(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.isSaving(Host.app()));
        assertFalse(Audioplayer_1594413637_fc9b62c05a_PlaylistManager.isLoading(Host.app()));
    }
}
