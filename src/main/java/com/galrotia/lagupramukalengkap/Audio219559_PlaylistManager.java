/*
 * An Android IntentService that loads, expands and saves a single shared Playlist on its worker
 * thread and reports each outcome through local broadcasts. Callers send ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent handles one at a time. Load fills the
 * static currentPlaylist, expand reads it and replaces it, and save writes it to a file. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static is…Expanding
 * helpers can query progress without a service instance. ACTION_CANCEL is acted on in
 * onStartCommand, which sets flags that the worker checks between steps.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219559_PlaylistManager extends IntentService {

	/**
	 * The preferences file holds only the last status, so other components can read it through
	 * getStatus while the service runs or after it has stopped.
	 */
	public static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String broadcast_prefix = "com.galrotia.lagupramukalengkap.Audio219559.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must use these
	 * constants rather than build the keys from prefix().
	 */
	private static final String extra_prefix = "com.galrotia.lagupramukalengkap.PlaylistManager.";
	public static final String
			ACTION_EXPAND = broadcast_prefix + "action.EXPAND",
			ACTION_LOAD = broadcast_prefix + "action.LOAD",
			ACTION_SAVE = broadcast_prefix + "action.SAVE",
			ACTION_CANCEL = broadcast_prefix + "action.CANCEL",
			BROADCAST_PLAYLIST_EXPANDED = broadcast_prefix + "broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_LOADED = broadcast_prefix + "broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = broadcast_prefix + "broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_SAVED = broadcast_prefix + "broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = broadcast_prefix + "broadcast.ERROR",
			EXTRA_STATUS = extra_prefix + "extra.STATUS",
			EXTRA_FILES_RES_ID = extra_prefix + "extra.FILES_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = extra_prefix + "extra.TRACK_TYPES_RES_ID",
			EXTRA_FILENAME = extra_prefix + "extra.FILENAME",
			EXTRA_MAX_AGE_MILLISECS = extra_prefix + "extra.MAX_AGE_MILLISECS",
			EXTRA_PLAYLIST_ID = extra_prefix + "extra.PLAYLIST_ID",
			EXTRA_SAVE_AFTER_EXPANDING = extra_prefix + "extra.SAVE_AFTER_EXPANDING",
			EXTRA_TITLES_RES_ID = extra_prefix + "extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = extra_prefix + "extra.DESCRIPTIONS_RES_ID";
	/**
	 * Static and shared across service instances: a successful load or expand sets it, expand uses
	 * it as its source, and save writes it out.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These volatile fields are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the persisted status, and broadcastError copies it into EXTRA_STATUS so receivers
	 * learn why a step failed.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio219559_PlaylistManager() {
		super("Audio219559_PlaylistManager");
	}
	
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, ctx,
				com.galrotia.lagupramukalengkap.Audio219559_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, whereas an intent without this
		// extra gets the one-day default.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null after a cancel, a failure, a stale file, a missing file or an IO error, and
	 * only a successful load sets FRESH and notifies AudioService. The loader is stored in the
	 * field first so that onStartCommand and onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the file's age.
				long millisBeforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				// With a one-day limit, a timestamp saved 25 hours earlier gives an age of
				// 90,000,000 ms, which exceeds 86,400,000 and yields STALE; a timestamp in the
				// future gives a negative age and is also treated as stale.
				long fileAge = millisBeforeLoad - loader.timestamp;
				if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				p = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null
				&& settings.contains(PREFS_KEY_STATUS)) {
			// The stored string is turned back into the enum with valueOf, so only names written
			// by setStatus are expected under this key.
			status = PlaylistStatus.valueOf(settings.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN
							.name()));
		}
		return status;
	}

	public static String prefix() {
		return broadcast_prefix;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {
		// A null playlist or an empty filename is reported like a failed write, with ERROR_SAVING
		// and an error broadcast.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			try {
				loader = new Playlist.PlaylistLoader(p);
				if (loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent finishIntent = new Intent();
					finishIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
					finishIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(finishIntent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS,
						status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because this extra reports it.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is not cancelled, so an in-progress file write is
		// allowed to finish when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = com.galrotia.lagupramukalengkap.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
			// busy from the start.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading returns, because a cancel can arrive on the main thread while
			// the file is being read.
			if (cancelRequested || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (p != null) {
				// broadcast that playlist has been loaded
				Intent finishIntent = new Intent();
				finishIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = p;
				finishIntent.putExtra(EXTRA_FILENAME, filename);
				finishIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
				broadcastManager.sendBroadcast(finishIntent);
			} else {
				// broadcast that playlist has NOT been loaded
				Intent finishIntent = new Intent();
				finishIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
				finishIntent.putExtra(EXTRA_STATUS, status.name());
				finishIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(finishIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist p = null;
			// The source is read once into a local variable, so a concurrent change to the static
			// field does not affect the rest of this expansion.
			Playlist source = currentPlaylist;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourceId = source.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titlesResId = intent
					.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false; savePlaylist then
			// rejects it with ERROR_SAVING.
			boolean isSaveAfterExpanding = (!"".equals(filename) && intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelRequested) {
				// return here, so the error branch below does not also report the missing result
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else {
				Resources res = this.getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(source.id, source.folder);
					if (expander != null) {
						// The four resource arrays are passed together to expand, and each id
						// defaults to 0 when its extra is missing.
						final String[] files = res.getStringArray(filesResId), titles = res
								.getStringArray(titlesResId), descriptions = res
								.getStringArray(descriptionsResId), trackTypesStr = res
								.getStringArray(trackTypesResId);
						// The expander's metadata is copied from the source playlist before expand
						// runs.
						Playlist.PlaylistExpander currentExpander = expander;
						currentExpander.description = source.description;
						currentExpander.title = source.title;
						currentExpander.image = source.image;
						currentExpander.author = source.author;
						p = currentExpander.expand(files, titles, descriptions, trackTypesStr)
								.build();
					}
				}
			}
			// The expander can be cancelled from onStartCommand or onDestroy while expand runs,
			// and that case is reported as a cancel instead of an expansion error.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			}
			if (p != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(p);
				if (p != null) {
					// broadcast that playlist has been expanded
					Intent finishIntent = new Intent();
					finishIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					finishIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = p;
					finishIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcastManager.sendBroadcast(finishIntent);
				}
				// Saving runs only after the expanded broadcast has gone out, so receivers hear of
				// the expansion even if the save then fails.
				if (isSaveAfterExpanding)
					savePlaylist(p, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here as well as inside savePlaylist, so the status changes before the
			// filename is validated.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the running job finished. The flags and states set here are what the worker
			// checks.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.state = com.galrotia.lagupramukalengkap.Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued, and it reaches the empty ACTION_CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
