/*
 * Runs as an IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it, and reports each outcome as a local broadcast. Every status
 * change goes through setStatus, which keeps it in a volatile field and also commits it to shared
 * preferences, so the static helpers such as isExpanding can read it from any ContextWrapper. The
 * playlist is kept in a static field between intents, so EXPAND and SAVE work on whatever the last
 * successful LOAD or EXPAND stored there. Cancellation is handled in onStartCommand, on the
 * calling thread, so it can reach a loader or expander that the worker thread is still running.
 */
package com.galrotia.lagupramukalengkap;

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
 * A service that loads, expands and saves playlists in the background.
 */
public class Audio219519_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219519.PlaylistManager.";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Broadcast names build on ACTION_PREFIX, while EXTRA_PREFIX is a separate string, so extra
	 * keys do not share the action prefix.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	private static final String SHARED_PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219519.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand writes them from the main thread while
	 * onHandleIntent reads them on the worker thread; each operation replaces loader or expander,
	 * so a cancel reaches only the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio219519_PlaylistManager() {
		super("Audio219519_PlaylistManager");
	}

	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audio219519_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
		// maxAgeMillis is greater than 0.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when loading is cancelled, fails, is stale, the file is missing or an
	 * IOException occurs; on cancel or failure the status is left unchanged (LOADING when called
	 * from onHandleIntent).
	 */
	private Playlist loadPlaylist(String path, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				long modificationTime = System.currentTimeMillis();
				this.loader.load(this, path);
				if (this.loader.isCancelled() || this.loader.hasFailed()) {
					return playlist;
				}

				long age = modificationTime - this.loader.timestamp;
				// Example with maxAgeMillis 86,400,000 (one day): a timestamp 10 hours old gives
				// an age of 36,000,000 and passes, while one 25 hours old is STALE. A negative
				// age, meaning a timestamp in the future, is also STALE.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(SHARED_PREFS_NAME, 0);
		// Enum.valueOf throws IllegalArgumentException if the stored string is not a
		// PlaylistStatus name.
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			// Retrieve the status from shared preferences. If the activity has
			// been killed, the values of that enum will have been retained.
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the status saved in preferences, not the instance field, so code outside
	 * the service can call them.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String path) {
		// A null playlist, a null path or an empty path skips the save and falls through to
		// ERROR_SAVING and an error broadcast, just as an IOException does.
		if (playlist != null && path != null && !"".equals(path)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);

					// Send broadcast that the playlist was saved.
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent
							.addCategory(android.content.Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, path);
					this.broadcastManager.sendBroadcast(savedIntent);
					// Returning here keeps the error handling below for failed saves only.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(path, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Mode 0 is MODE_PRIVATE, and commit writes synchronously, so a readStatus call made just
		// after this one already sees the new value.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers call setStatus before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader once we're saving.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving()) {
					// Setting the state directly is how this class cancels a loader;
					// onStartCommand does the same.
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves a playlist, depending on the intent's action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename != null && !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// A loaded playlist is dropped and reported as CANCELLED_LOADING if the
					// service-wide flag is set, the loader was cancelled, or an expander left from
					// an earlier EXPAND was cancelled.
					if (!this.cancelled
							&& (this.loader == null || !this.loader
									.isCancelled())
							&& (this.expander == null || !this.expander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(android.content.Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast is sent, so
								// receivers that call getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent
										.putExtra(EXTRA_PLAYLIST_ID,
												playlist.id);
								this.broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							// Send broadcast that the playlist wasn't loaded.
							Intent notLoadedIntent = new Intent();
							// EXTRA_STATUS lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
							// apart, or LOADING when the loader failed or was cancelled without
							// changing the status.
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent
									.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS,
									this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					// The id is kept before expansion so error broadcasts name the playlist the
					// caller asked to expand.
					String originalPlaylistId = playlist.id;
					// Resource ids default to 0, which getStringArray cannot resolve, so the
					// caller supplies all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename does not, and then
					// savePlaylist rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(filename) ? false
							: intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							// The expander starts from the original id and folder, and the
							// metadata lines below carry author, title, description and image over
							// to the expanded playlist.
							this.expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.folder);
							if (this.expander != null) {
								String[] files = r
										.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);

								this.expander.author = playlist.author;
								this.expander.title = playlist.title;
								this.expander.description = playlist.description;
								this.expander.image = playlist.image;

								expandedPlaylist = this.expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancel during expansion is reported as
					// cancelled even if build() returned a playlist.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null,
								originalPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Send broadcast that the playlist was expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(android.content.Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// a SAVE intent afterwards saves the expanded version.
						setCurrentPlaylist(expandedPlaylist);
						String expandedPlaylistId = expandedPlaylist.id;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylistId);
						this.broadcastManager.sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so the saved status then
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null,
								originalPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here as well puts SAVING in
				// place before the null and empty checks run.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handling CANCEL here, before the intent is queued, lets it take effect while the
			// worker thread is still busy with an earlier intent; onHandleIntent receives the
			// CANCEL intent later and does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		// The intent, including CANCEL, is still passed to IntentService so that it is queued and
		// delivered to onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
