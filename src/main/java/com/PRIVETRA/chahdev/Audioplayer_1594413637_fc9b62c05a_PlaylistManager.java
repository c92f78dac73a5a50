/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome by local broadcast and keeps a status name in shared preferences, which other components
 * poll through readStatus and the is* helpers. onHandleIntent dispatches on the ACTION_* strings:
 * LOAD reads a file through PlaylistStore, EXPAND rebuilds the current playlist from four
 * string-array resources through PlaylistBuilder, and SAVE writes the current playlist. The static
 * currentPlaylist is shared state: LOAD and EXPAND set it, and EXPAND and SAVE read it. A CANCEL
 * intent is caught in onStartCommand, which flags the store and the builder.
 */
package com.PRIVETRA.chahdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594413637_fc9b62c05a_PlaylistManager extends IntentService {

	/**
	 * Besides prefixing actions and broadcasts, this names the shared-preferences file that
	 * readStatus and saveStatus use, so changing it loses any stored status.
	 */
	private static final String PACKAGE_NAME = "com.PRIVETRA.chahdev.Audioplayer_1594413637_fc9b62c05a.PlaylistManager";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PACKAGE_NAME = "com.PRIVETRA.chahdev.PlaylistManager";

	/**
	 * Matched with equals in onHandleIntent and onStartCommand; getActionPrefix returns the common
	 * prefix with a trailing dot.
	 */
	static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
	static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

	private static final String BROADCAST_NAME = PACKAGE_NAME + ".broadcast";

	static final String ACTION_PLAYLIST_LOADED = BROADCAST_NAME + ".PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_NAME + ".PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_NAME + ".PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = BROADCAST_NAME + ".PLAYLIST_SAVED";

	/**
	 * Error broadcasts carry EXTRA_STATUS with the status name, plus the filename or playlist id
	 * when the caller knows it.
	 */
	static final String ACTION_ERROR = BROADCAST_NAME + ".ERROR";

	static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses 86400000 ms, which is one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of four string arrays that are read together during EXPAND; each defaults to 0
	 * when absent.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";

	private static final String SHARED_PREFERENCES_STATUS_KEY = "STATUS";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile. It
	 * is never reset, so every later intent handled by this instance sees it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it
	 * for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load and save. onStartCommand and onDestroy may set its state to CANCELLED
	 * from another thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist, without synchronization.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1594413637_fc9b62c05a_PlaylistManager() {
		super("Audioplayer_1594413637_fc9b62c05a_PlaylistManager");
	}

	// Returns intent to load playlist from file
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1594413637_fc9b62c05a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // any age
		return intent;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable or cancelled. When readHeader
	 * reports cancel without throwing, the status is left as the caller set it; an
	 * unreadable header throws, so the status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {

		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		try {
			// The time is taken before the header read, so the read itself does not count toward
			// the age.
			long now = System.currentTimeMillis();
			playlistStore.readHeader(this, fileName);
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				playlist = null;
			} else {
				// Example: with savedTime 1000 ms ago and a limit of 86400000, the age is 1000 and
				// the playlist loads. A savedTime in the future gives a negative age, which counts
				// as STALE unless the limit is zero or less.
				long age = now - playlistStore.savedTime;
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					// playlist hasn't expired
					playlist = playlistStore.load(this);
					// AudioService is told of the playlist here, before onHandleIntent broadcasts
					// ACTION_PLAYLIST_LOADED.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file gets its own status, separate from other IO failures; onHandleIntent
			// then sends NOT_LOADED carrying that status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1594413637_fc9b62c05a_PlaylistManager.currentPlaylist = playlist;
	}

	// Returns action prefix
	public static String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}

	private void savePlaylist(final Playlist p, final String fileName) {
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
		if (p != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(p);
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// The return skips the error path; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus _status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREFERENCES_STATUS_KEY)) {
			// A stored name that matches no PlaylistStatus constant makes valueOf throw, so
			// renaming enum constants affects values already stored.
			_status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return _status;
	}

	static boolean isLoading(final ContextWrapper cw) {
		PlaylistStatus _status = readStatus(cw);
		// EXPANDING counts here and also in isSaving.
		return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus _status = readStatus(cw);
		return _status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so the new status is on disk before the worker moves on to
		// the next step.
		saveStatus(SHARED_PREFERENCES_STATUS_KEY, status);
	}

	static boolean isSaving(final ContextWrapper cw) {
		PlaylistStatus _status = readStatus(cw);
		return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// broadcaster is set in onCreate, so the broadcast helpers work only after the service is
		// created.
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This is skipped while the status is SAVING. A store that is loading, or saving under
		// another status, is flagged cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (playlistBuilder != null && (playlistBuilder.isBuilding() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so pollers see it at once.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
				// Cancellation wins over a loaded result: a playlist read before the cancel is
				// dropped and never becomes currentPlaylist.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled())
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					Intent sendIntent = new Intent();
					sendIntent.setAction(ACTION_PLAYLIST_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					sendIntent.putExtra(EXTRA_FILENAME, fileName);
					sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(sendIntent);
				} else {
					Intent sendIntent = new Intent();
					sendIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is NOT_FOUND, STALE or ERROR_LOADING. It is still LOADING if
					// the store reported failure or cancel without throwing.
					sendIntent.putExtra(EXTRA_STATUS, status.name());
					sendIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(sendIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change the
			// playlist in mid-build.
			final Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;
			String playlistId = null;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename leaves the flag as sent, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(fileName) ? false
						: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// The builder takes the original id and name, and then its source,
						// location, type and autoplay, so the expanded playlist keeps the same id.
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistBuilder.source = playlist.source;
						playlistBuilder.sourceLocation = playlist.sourceLocation;
						playlistBuilder.type = playlist.type;
						playlistBuilder.autoplay = playlist.autoplay;
						expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
				// A cancel seen before building is already reported. Builder cancellation is checked
				// next, so a cancelled build reports CANCELLED_EXPANDING even if build returned a
				// playlist.
				if (cancelled) {
					// already reported above
				} else if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before currentPlaylist is replaced and the EXPANDED
					// broadcast is sent.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent sendIntent = new Intent();
					sendIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					sendIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(sendIntent);
					if (saveAfterExpanding) {
						// Runs after the EXPANDED broadcast, so the status moves on from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, fileName);
					}
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Set again inside savePlaylist; a null currentPlaylist there leads to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so a cancel takes effect while an earlier intent
		// is still running on the worker thread. stopSelf then leads to onDestroy, which applies
		// the same flags.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			// cancel any action in progress
			stopSelf();
		}
		// CANCEL intents still go to super, so they are queued and reach onHandleIntent, where
		// nothing is done with them.
		return super.onStartCommand(intent, flags, startId);
	}

}
