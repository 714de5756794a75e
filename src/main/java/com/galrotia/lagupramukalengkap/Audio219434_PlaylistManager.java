/*
 * Runs playlist work (loading from a file, expanding a template into full tracks, saving to a
 * file) one request at a time on the IntentService worker thread, while CANCEL is handled at once
 * on the main thread in onStartCommand. LOAD and EXPAND put their result in the static
 * currentPlaylist, and EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come before
 * them. Each step records a PlaylistStatus both in memory and in SharedPreferences under "STATUS",
 * so other components can poll it through readStatus and the isLoading, isExpanding and isSaving
 * helpers. Results and errors go out as local broadcasts carrying the filename, playlist id or
 * status.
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

public class Audio219434_PlaylistManager extends IntentService {

	// Name of the SharedPreferences file that holds the status
	private static final String PREFERENCES_NAME = "com.galrotia.lagupramukalengkap.Audio219434.PlaylistManager";

	/**
	 * Actions, and the broadcasts built on them, share this prefix so they stay within this
	 * package's namespace.
	 */
	public static final String ACTION_PREFIX = PREFERENCES_NAME + ".";

	// Actions that the service can perform

	// Load a playlist from a file

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	// Expand a template playlist into a real playlist
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Save a currently expanded playlist to a file
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Cancel all pending actions in the queue
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	protected static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";

	// Extra parameters for intents

	// The filename of the playlist being operated on
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	// The maximum age of a cached playlist
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Status of the playlist after an operation was requested
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// The ID of the playlist being operated on
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// String resource identifiers that will be used to expand a template playlist
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Should an expanded playlist be saved to a file
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Prefix for all broadcasts
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	// Broadcasts that the service can send

	protected static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	protected static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	protected static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	protected static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Default maximum age of a cached playlist
	private static final long DEFAULT_MAX_CACHE_AGE_MILLISECS = 86400000L;// 1
																			// day

	// The Playlist currently being operated on
	private static Playlist currentPlaylist;

	/**
	 * Volatile because it is written on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	// Cancel all pending actions
	// Pending actions should abort as soon as possible, without doing any work.
	private volatile boolean cancelled;

	// Broadcasts messages
	private LocalBroadcastManager broadcaster;

	// The current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio219434_PlaylistManager() {
		super(Audio219434_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 disables the cache-age check in loadPlaylist, so a file of any age is
	 * accepted; leaving the extra out would instead apply the one-day default.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio219434_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the loaded playlist, or null when loading was cancelled or failed, the file is too
	 * old, missing or unreadable; except for cancel or failure, the reason is left in status for
	 * the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxCacheAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {

			try {
				// Taken before loading so the age is measured against when the request began, not
				// when reading finished.
				long loaderStartTime = System.currentTimeMillis();
				loader.load(this, filename);

				//
				// Stop if the loading process was cancelled or failed.
				//

				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}

				// Accept any version of the file if the max cache age was
				// specified as zero or less, otherwise
				// its age should be between zero and the maximum age allowed.
				long cacheAge = loaderStartTime - loader.timestamp;
				// Example: start 1000, file timestamp 400 gives age 600; with max 500 the file is
				// STALE and null is returned. A timestamp later than the start gives a negative
				// age and is also STALE.
				if ((maxCacheAge > 0L) && ((cacheAge < 0L) || (cacheAge > maxCacheAge))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told of the new playlist before the caller broadcasts it.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus, so it works from any context even when this service
	 * is not running; with no stored value it gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != settings && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE will use without going through LOAD.
	 */
	static void setCurrentPlaylist (Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Writes through the loader field, so onDestroy can see a save in progress; a null playlist or
	 * a null or empty filename yields ERROR_SAVING and an error broadcast without touching
	 * storage.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		if ((null == playlist) || (null == playlistFilename) || ("".equals(playlistFilename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (null != loader) {
			try {

				loader.save(this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(intent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != settings) {
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (null != settingsEditor) {
				settingsEditor.putString("STATUS", newStatus.name());
				settingsEditor.commit();
			}
		}
	}

	/**
	 * The current status name is always attached so receivers can tell which step failed; filename
	 * and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == readStatus(context));
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end with
	 * a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While SAVING the loader is left running so the file is not left half written; any other
	 * loader or expander work is cancelled.
	 */
	@Override
	public void onDestroy() {

		// Don't stop the loader after starting the save process,
		// otherwise the save may be aborted.
		if (PlaylistStatus.SAVING != status) {
			if ((null != loader) && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// If no max age for the cache was supplied, use the default value.
			long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_CACHE_AGE_MILLISECS);
			if ((null == playlistFilename) || ("".equals(playlistFilename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			// Load the playlist from the file
			Playlist playlist = loadPlaylist(playlistFilename, maxCacheAge);
			// Cancellation is checked after loading, because the CANCEL flags are set from the
			// main thread while the load is running.
			if (cancelled || ((null != loader) && loader.isCancelled())
					|| ((null != expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
			} else if (null != playlist) {
				if (null != playlist) {
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver that sends EXPAND or SAVE at once
					// finds this playlist.
					currentPlaylist = playlist;
					loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(loadIntent);
				}
			} else {
				// The status attached here lets the receiver tell STALE, NOT_FOUND and
				// ERROR_LOADING apart.
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadIntent.putExtra(EXTRA_STATUS, status.name());
				loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(loadIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Read once into a local so the whole expansion works on one playlist object.
			Playlist plainPlaylist = currentPlaylist;
			if (null == plainPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = plainPlaylist.id;

			// Each of the four ids must name an existing string array; the default 0 names none,
			// and getStringArray then throws Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; the save flag itself defaults to false.
			boolean saveAfterExpanding = ((null == filename) || !"".equals(filename))
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Checked before the costly expansion so a queued EXPAND after a CANCEL does no work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plainPlaylist.id);
				return;

			} else {
				Resources resources = getResources();

				if (null != resources) {
					// Kept in a field so onStartCommand and onDestroy can cancel it while expand
					// is running.
					expander = new Playlist.PlaylistExpander(plainPlaylist.id, plainPlaylist.folder);
					if (null != expander) {

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.description = plainPlaylist.description;
						expander.title = plainPlaylist.title;
						expander.image = plainPlaylist.image;
						expander.author = plainPlaylist.author;
						// The template's description, title, image and author are copied over so
						// the expanded playlist keeps them.
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// An expansion cancelled mid-way is reported as cancelled rather than as expanded,
			// even if a playlist was built.
			if (((null != expander) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				if (null != playlist) {
					Intent expandIntent = new Intent();
					expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = playlist;
					expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcaster.sendBroadcast(expandIntent);
				}

				// savePlaylist replaces the EXPANDED status with SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = currentPlaylist;
			savePlaylist(playlist, playlistFilename);
		} else if (ACTION_CANCEL.equals(action)) {
			// CANCEL behaves differently from the other actions, and so is
			// handled in onStartCommand()
			;
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches work already
	 * running instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Loading and expanding threads check the cancelled flag and abort
				cancelled = true;

				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}
		// The CANCEL intent is still handed to super; if it reaches onHandleIntent there it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
