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

/**
 * Service class for loading, saving, and expanding playlists.
 */
public class Audioplayer_1594413639_f07fbcbd37_PlaylistManager extends IntentService {
	// intent actions, extras and preference keys
	private static final String ACTION_LOAD_PLAYLIST =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST_LOAD =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_FILESPEC =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_STATUS =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.PRIVETRA.chahdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME =
		"com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000. Used only when a LOAD intent carries no max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;  // one day

	// data
	private volatile Playlist.PlaylistStore loader;  // internal object used to load
													 // and save playlists
	private volatile Playlist.PlaylistBuilder expander;  // internal object to expand playlists
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * Nothing here resets it, so it stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;  // set to true when a CANCEL action arrives

	// members - the following is used to determine what the service was doing
	//  when it was destroyed
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// members - the following permits notification of other components of this app
	//  of playlist changes (e.g., playlist loading, saving)
	private LocalBroadcastManager broadcastManager;

	// members
	private static Playlist sharedPlaylist = null;  // the Playlist shared with the rest of the app

	// ******************************
	//  Private methods
	// ******************************

	/**
	 * A convenience method for the <code>PlaylistManager</code> class which returns true
	 *  if the playlist is in the process of being expanded and false otherwise.
	 * @param c any <code>ContextWrapper</code> object, such as a <code>Service</code> or
	 *          an <code>Activity</code>.
	 * @return true if the playlist is expanding and false otherwise.
	 */
	static boolean isExpanding(ContextWrapper c) {
		// These helpers read the persisted status, so they work from any component even when the
		// service is not running. The value is whatever was last written, which may come from an
		// earlier run.
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}  // end isExpanding

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.LOADING ||
			   currentStatus == PlaylistStatus.EXPANDING;
	}  // end isLoadingOrExpanding

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.SAVING ||
			   currentStatus == PlaylistStatus.EXPANDING;
	}  // end isSavingOrExpanding

	/**
	 * A convenience method for the <code>PlaylistManager</code> class which returns the active
	 *  playlist; that is the <code>Playlist</code> last loaded or expanded by this service.
	 * @return the active <code>Playlist</code>.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}  // end getSharedPlaylist

	// *****************************************************
	//  Package-private methods (for use by other methods)
	// *****************************************************

	/**
	 * Builds an <code>Intent</code> which asks this service to load the given playlist file,
	 *  without any maximum age.
	 */
	static Intent buildLoadIntent(Context c, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, c,
			Audioplayer_1594413639_f07fbcbd37_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILESPEC, playlistFilename);
		// Put explicitly, since a missing extra would default to one day in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}  // end buildLoadIntent

	/**
	 * Loads a Playlist from file.  If <code>maxAgeMilliseconds</code> is positive and the
	 * stored Playlist is older than that (or its time lies in the future), the status is
	 * set to STALE and no Playlist is returned.
	 * @param playlistFilename the name of the file holding the Playlist.
	 * @param maxAgeMilliseconds the maximum age, in milliseconds, that the Playlist is
	 *        allowed to be.  A zero value implies no maximum age.
	 * @return the loaded Playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		try {
			// record the current time, for later use in determining elapsed time
			long now = System.currentTimeMillis();

			// attempt to load the Playlist from its file
			loader.readHeader(this, playlistFilename);

			// skip fetching the Playlist if the load was cancelled or failed
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// now is taken before the load, so the time spent loading is not counted.
				// Example: now 100,000,000 and saved time 20,000,000 give age 80,000,000,
				// within one day (86,400,000); a negative age means the stored time lies in
				// the future.
				long age = now - loader.savedTime;
				// A max age of zero or less turns the age check off.
				if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);

				// hand the fetched Playlist to the AudioService
				AudioService.onPlaylistLoaded(playlist);
			}  // end get Playlist from loader
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}  // end try load Playlist...

		return playlist;
	}  // end loadPlaylist

	/**
	 * A convenience method for the <code>PlaylistManager</code> class which returns the current
	 *  status of the <code>PlaylistManager</code> object.  The status tells what the class
	 *  was doing the last time it was running.
	 * @param c any <code>ContextWrapper</code> object, such as a <code>Service</code> or
	 *          an <code>Activity</code>.
	 * @return the status of the <code>PlaylistManager</code> object; by default,
	 * <code>PlaylistStatus.UNKNOWN</code>.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored text is not a current
				// constant name, so renaming a PlaylistStatus constant breaks reading a previously
				// saved status.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}  // end readStatus

	/**
	 * Returns the prefix shared by the action names of the <code>Intent</code>s handled and
	 *  broadcast by this service.
	 */
	public static String getPackagePrefix() {
		// Every ACTION constant starts with this prefix; the EXTRA keys use a different one.
		return "com.PRIVETRA.chahdev.Audioplayer_1594413639_f07fbcbd37.PlaylistManager.";
	}  // end getPackagePrefix

	/**
	 * This package access method sets the sharedPlaylist variable so that it is accessible
	 *  for other objects.
	 * @param playlist the Playlist object that is being shared
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}  // end setSharedPlaylist

	/**
	 * Saves the given Playlist to the given file and broadcasts the result.  Invoke this
	 *  method from onHandleIntent().
	 * @param playlist the Playlist to be saved
	 * @param playlistFilename the name of the file the Playlist is saved to
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// Reports ERROR_SAVING for a missing playlist or a null or empty name; with a null name,
		// the error broadcast carries no file extra.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			// there is no Playlist to be saved - raise an error and return
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier store, so onDestroy and CANCEL act on this save.
			loader = new Playlist.PlaylistStore(playlist);
			try {
				// save the Playlist to file
				loader.save(this, playlistFilename);

				setStatus(PlaylistStatus.SAVED);

				// notify listeners that the Playlist has been saved
				sendSavedBroadcast(playlistFilename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(playlistFilename, null);
			}  // end try save Playlist
		} // end if playlist and playlist filename not null
	}  // end savePlaylist

	/**
	 * Keeps the field, used in this instance's broadcasts, and the persisted preference, read by
	 * the static helpers, in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}  // end setStatus

	/**
	 * This method sends out a local broadcast that a Playlist has been saved.
	 */
	private void sendSavedBroadcast(String playlistFilename) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ACTION_PLAYLIST_SAVED);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendIntent.putExtra(EXTRA_PLAYLIST_FILESPEC, playlistFilename);
		broadcastManager.sendBroadcast(sendIntent);
	}  // end sendSavedBroadcast

	/**
	 * This service uses the SharedPreferences mechanism to store various information
	 *  about the playlist load process, etc.
	 * @param key the key to the preference element
	 * @param value the value (cast as a <code>PlaylistStatus</code>) to be written to
	 *              the shared preferences related to this Service instance.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so a receiver that calls readStatus after a
				// broadcast sees the status set before it.
				editor.commit();
			}
		}
	}  // end writeStatus

	/**
	 * This method sends out a local broadcast that an operation on a Playlist has failed
	 *  or was cancelled; the current status is sent along.
	 */
	private void sendErrorBroadcast(String playlistFilename, String playlistId) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(ACTION_ERROR);
		sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so every caller sets the status before calling this.
		sendIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (playlistFilename != null) {
			sendIntent.putExtra(EXTRA_PLAYLIST_FILESPEC, playlistFilename);
		}
		if (playlistId != null) {
			sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(sendIntent);
	}  // end sendErrorBroadcast

	// ******************************
	//  Lifecycle methods
	// ******************************

	public Audioplayer_1594413639_f07fbcbd37_PlaylistManager() {
		super("Audioplayer_1594413639_f07fbcbd37_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}  // end onCreate

	@Override
	public void onDestroy() {
		// A store is left alone while the status is SAVING; otherwise a store still loading or
		// saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
			(loader != null && (loader.isLoading() || loader.isSaving()))) {
			// the service is going away while the loader is still busy; cancel it
			loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		if (expander != null) {
			if (expander.isPending() || expander.isBuilding()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}  // end onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports the load while it runs.
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILESPEC);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_PLAYLIST_AGE_MILLISECS);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					// no file name was given
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(playlistFilename, null);
				} else {
					// attempt to load the given playlist
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Cancellation wins over a loaded playlist, which is then neither shared nor
					// broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(playlistFilename, null);
					} else if (playlist != null) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(ACTION_PLAYLIST_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Shared before broadcasting so receivers calling getSharedPlaylist
						// see the new playlist.
						Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(playlist);

						sendIntent.putExtra(EXTRA_PLAYLIST_FILESPEC, playlistFilename);
						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(sendIntent);
					} else {
						Intent sendIntent = new Intent();
						sendIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing was loaded, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						sendIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						sendIntent.putExtra(EXTRA_PLAYLIST_FILESPEC, playlistFilename);
						broadcastManager.sendBroadcast(sendIntent);
					}
				}  // end load Playlist
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding needs a playlist already loaded or expanded in this process.
				Playlist currentPlaylist = sharedPlaylist;
				if (currentPlaylist == null) {
					// there is no Playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					String playlistId = currentPlaylist.id;
					// All four ids must be supplied; 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for an unknown id.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILESPEC);
					// An empty name turns saving off; a null name does not, and savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// A cancel arriving after this check is seen through expander.cancel() below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, currentPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							// the tracks to add come from string array resources
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps the id, name, settings, options,
							// metadata and extras of the current one.
							expander.settings = currentPlaylist.settings;
							expander.options = currentPlaylist.options;
							expander.metadata = currentPlaylist.metadata;
							expander.extras = currentPlaylist.extras;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					if (cancelled) {
						// already reported above
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						Intent sendIntent = new Intent();
						sendIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Shared before broadcasting, as for a load.
						Audioplayer_1594413639_f07fbcbd37_PlaylistManager.setSharedPlaylist(playlist);

						sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(sendIntent);

						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}  // end expand Playlist
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null shared playlist ends in ERROR_SAVING.
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_PLAYLIST_FILESPEC));
			}
			// ACTION_CANCEL_PLAYLIST_LOAD is handled in onStartCommand()
		}
	}  // end onHandleIntent

	/**
	 * Listens for the arrival of a CANCEL action; in this case immediately cancel the loader
	 * {@code loader} and the expander {@code expander}, and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, before it is queued, so CANCEL
		// takes effect while a LOAD or EXPAND is still running on the single worker thread;
		// onHandleIntent would only see it after that work ended.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() ends the service, so intents still queued behind the running one are
				// not handled, and onDestroy runs.
				stopSelf();
			}
		}
		// The super call still queues every intent, CANCEL included; onHandleIntent matches no
		// branch for CANCEL and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}  // end onStartCommand

}  // end outer class
