package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the
 * results through local broadcasts. The current status is also kept in shared preferences.
 */
public class Audio219508_PlaylistManager extends IntentService {

	/**
	 * Loader of the playlist that is currently being loaded or saved
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The expander for the expansion in progress. It is kept in a field so onStartCommand and
	 * onDestroy can cancel it while expand runs.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Broadcast Manager
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set when a cancel request arrives. Loading/Expanding will be set to 'cancelled' depending on whichever is running
	 */
	private volatile boolean cancelled;

	/**
	 * Status Management
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the current playlist outlives this service instance. Expand and save work on
	 * whatever was last set here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Name of the shared preferences that hold the status
	 */
	private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager";

	/**
	 * Intent Actions
	 */
	private static final String IBASE = "com.galrotia.lagupramukalengkap.Audio219508.PlaylistManager.";

	// Command to load a playlist from a file
	private static final String ACTION_LOAD = IBASE + "action.LOAD";

	// Command to expand the playlist
	private static final String ACTION_EXPAND = IBASE + "action.EXPAND";

	// Command to save the playlist
	private static final String ACTION_SAVE = IBASE + "action.SAVE";

	// Command to stop the worker from running
	private static final String ACTION_CANCEL = IBASE + "action.CANCEL";

	/**
	 * Broadcasts sent to report results
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = IBASE + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = IBASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = IBASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = IBASE + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = IBASE + "broadcast.ERROR";

	/**
	 * Broadcast Extras
	 */
	private static final String EXTRA_BASE = "com.galrotia.lagupramukalengkap.PlaylistManager.";

	public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Prefix of this service's intent actions
	 */
	public static String getPackagePrefix() {
		return IBASE;
	}

	/**
	 * Create an intent to load an existing playlist from the given file, whatever its age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio219508_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Default constructor
	 */
	public Audio219508_PlaylistManager() {
		super("Audio219508_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created in onCreate, so it is ready before any intent reaches onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is not cancelled while the status is SAVING, so a save that is underway is not
	 * marked cancelled when the service is destroyed.
	 */
	@Override
	public void onDestroy() {

		// Playlist currently loading?
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// Cancel it
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Playlist currently expanding?
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel it
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Handles the load, expand, save and cancel actions
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// If it's a load intent
			if (ACTION_LOAD.equals(action)) {
				// Set the status
				setStatus(PlaylistStatus.LOADING);

				// Get data from the Intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 86400000 ms, which is 24 hours.
				// createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Must have a filename
				if (filename == null || "".equals(filename)) {
					// Broadcast an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist loadedPlaylist = null;

				// Load the playlist from the filename provided
				loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// If either the loader or expander have been cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Playlist failed to load
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// This overwrites any status loadPlaylist set, even when a playlist was
					// loaded.
					broadcastError(filename, null);
					return;
				}

				// If the playlist loaded, broadcast it
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						// Broadcast that playlist has loaded
						Intent updateIntent = new Intent();
						updateIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the current playlist
						setCurrentPlaylist(loadedPlaylist);

						// Set the playlist's id and filename
						updateIntent.putExtra(EXTRA_FILENAME, filename);
						updateIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

						// Broadcast the updated intent
						broadcastManager.sendBroadcast(updateIntent);
					}
				} else {
					// Broadcast that we were unable to load playlist
					Intent updateIntent = new Intent();
					// The status tells receivers why loading failed: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING when the loader reports failure without
					// throwing.
					updateIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra(EXTRA_STATUS, status.name());
					updateIntent.putExtra(EXTRA_FILENAME, filename);
					// Broadcast the updated intent
					broadcastManager.sendBroadcast(updateIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Any resource ID extra that is missing stays 0. Each one must name a string
				// array.
				int filesResId = 0;
				int trackTypesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				String playlistId = null;

				// Get the current playlist
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;

				// Get the parameters to expand the playlist
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename that is not empty. A null filename
				// gets past this check, but savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}

				Playlist builtPlaylist = null;

				// If expander has been cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Get resources
					Resources res = this.getResources();
					if (res != null) {
						// Create a playlist expander
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null) {
							// The arrays are read in this order, but expand takes them as files,
							// titles, descriptions, track types.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// This local copy keeps the expansion working on one expander even if
							// the volatile field is reassigned.
							Playlist.PlaylistExpander playlistExpander = expander;
							// These values are copied from the current playlist so the built
							// playlist keeps them.
							playlistExpander.title = playlist.title;
							playlistExpander.description = playlist.description;
							playlistExpander.author = playlist.author;
							playlistExpander.image = playlist.image;
							// Expand the playlist
							builtPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// If expander has been cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (builtPlaylist != null) {
					// The status is set before the broadcast so receivers that read it see
					// EXPANDED.
					setStatus(PlaylistStatus.EXPANDED);

					// Hand the expanded playlist to the audio service
					AudioService.onPlaylistExpanded(builtPlaylist);

					if (builtPlaylist != null) {
						Intent updateIntent = new Intent();
						updateIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set the current playlist
						setCurrentPlaylist(builtPlaylist);

						updateIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);

						// Broadcast the updated intent
						broadcastManager.sendBroadcast(updateIntent);
					}

					// Save after expanding
					if (saveAfterExpanding) {
						// This saves the built playlist, which is now the current one.
						savePlaylist(builtPlaylist, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Save the playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs at once on the main thread.
			// onHandleIntent only sees queued intents one at a time, after the current work ends.
			if (ACTION_CANCEL.equals(action)) {
				// No code shown clears this, so later loads and expands in this instance report
				// cancellation.
				cancelled = true;

				// If a playlist is being loaded or saved
				if (loader != null) {
					// Cancel it
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// If a playlist is being expanded
				if (expander != null) {
					// Cancel it
					expander.cancel();
				}

				// Stop the worker
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				long nowMillisecs = System.currentTimeMillis();

				loader.load(this, playlistFilename);

				// Only go on if loading was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: modified 25 h ago with a 24 h max age is stale. A negative age,
					// meaning the file is dated in the future, is also stale.
					long ageMillisecs = nowMillisecs - loader.timestamp;
					// A max age of zero or less accepts any age
					if (maxAgeMillisecs > 0L && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
						// TOO stale
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					loadedPlaylist = loader.getPlaylist(this);

					// Set status - fresh
					setStatus(PlaylistStatus.FRESH);

					// Hand it to the audio service
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} catch (FileNotFoundException e) {
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
			    e.printStackTrace();
				// Problem
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Returns null when loading was cancelled or failed, or the file was stale, not found, or
		// unreadable.
		return loadedPlaylist;
	}

	/**
	 * The result is always broadcast: PLAYLIST_SAVED on success, otherwise ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedPlaylist = false;
		// Need a playlist and a filename to save to
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set status
			setStatus(PlaylistStatus.SAVING);

			// Create a loader
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			// Save playlist
			try {
				loader.save(this, filename);
				savedPlaylist = true;
				// Set status
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				// savedPlaylist stays false, so ERROR_SAVING is reported below.
				e.printStackTrace();
			}
		}

		// If save succeeded
		if (savedPlaylist) {
			Intent updateIntent = new Intent();
			updateIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(updateIntent);
		} else {
			// Set status
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is kept in both the field and preferences so the static getters can read it from
	 * other components.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so the status is stored before any broadcast sent
				// after this call.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent updateIntent = new Intent();
		updateIntent.setAction(BROADCAST_ERROR);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers tell failures apart by this status name.
		updateIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			updateIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Broadcast the error
		broadcastManager.sendBroadcast(updateIntent);
	}

	/**
	 * Returns UNKNOWN if no status was ever stored. The stored string must be a PlaylistStatus
	 * name for valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio219508_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;

		expanding = getStatus(context) == PlaylistStatus.EXPANDING;

		return expanding;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean loading = false;

		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

		return loading;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean saving = false;

		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving.
		saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

		return saving;
	}
}
