/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each stage also writes a PlaylistStatus to SharedPreferences, so other
 * components can poll it through the static getStatus helpers. onHandleIntent picks the work by
 * action: load reads a file with a PlaylistLoader and checks its age, expand builds a new playlist
 * from four string-array resources with a PlaylistExpander and can then save it, and save writes
 * the shared static currentPlaylist. Cancel intents are acted on in onStartCommand on the main
 * thread, which sets volatile flags and cancels the loader or expander that the worker thread is
 * using.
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

public class Audio219516_PlaylistManager extends IntentService {

	/**
	 * Each action and broadcast name is the package prefix plus a suffix, for example ACTION_LOAD
	 * is getPackagePrefix() followed by "action.LOAD".
	 */
	private static final String ACTION_LOAD = 
			getPackagePrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = 
			getPackagePrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = 
			getPackagePrefix() + "action.SAVE";
	private static final String ACTION_CANCEL =
			getPackagePrefix() + "action.CANCEL";

	static final String LOAD_PLAYLIST_BROADCAST = 
			getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	static final String NO_PLAYLIST_LOADED_BROADCAST = 
			getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = 
			getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_BROADCAST = 
			getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ERROR_BROADCAST = 
			getPackagePrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_ID = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_ID = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_ID = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_ID = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";

	public static final String PREF_FILE = 
			"com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the last value written by setStatus and is sent as EXTRA_STATUS in error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set on the main thread by onStartCommand and read by the worker thread, hence volatile;
	 * nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Shared by every instance and replaced only after a successful load or expand, before the
	 * matching broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio219516_PlaylistManager() {
		super("Audio219516_PlaylistManager");
	}

	public static String getPackagePrefix() {
		return "com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, 
				Audio219516_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE, 0L);
		return i;
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale, or on an I/O
	 * error; STALE, NOT_FOUND and ERROR_LOADING are recorded here for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		try {
			// Taken before loading, so the time spent reading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			// a positive maximum age rejects files saved too long ago or in the future
			long age = now - loader.timestamp;
			// Example: with maxAgeMillis 86400000 and a file saved 25 hours ago, age is 90000000,
			// which exceeds the limit, so the status becomes STALE.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A missing key gives UNKNOWN; a stored name that matches no enum constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		String statusName = PlaylistStatus.UNKNOWN.name();
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			statusName = prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name());
		}
		return PlaylistStatus.valueOf(statusName);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, which is acceptable because every caller runs on
				// the worker thread.
				editor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
				getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
				getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The current status tells receivers which stage failed; filename and playlist id are added
	 * only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio219516_PlaylistManager.ERROR_BROADCAST);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = 
				LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use for saving is left alone so an in-progress save is not cut short; other
		// pending or running work is cancelled.
		if (status != PlaylistStatus.SAVING 
				&& loader != null 
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		Playlist playlist = null;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the limit is 86400000 ms, one day; newLoadIntent always
			// passes 0 instead.
			final long maxAgeMillis = 
					intent.getLongExtra(EXTRA_MAX_AGE, 86400000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading because onStartCommand can cancel the loader mid-load; even a
			// loaded playlist is then discarded.
			if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(LOAD_PLAYLIST_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before sending so a receiver calling getCurrentPlaylist sees the
					// new playlist.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				// The status extra shows why nothing loaded, such as STALE or NOT_FOUND.
				Intent i = new Intent();
				i.setAction(NO_PLAYLIST_LOADED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the shared currentPlaylist, so a load must have
			// succeeded first.
			playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each id must name a string-array resource; an absent extra gives 0, for which
			// getStringArray throws Resources.NotFoundException.
			int filesId = intent.getIntExtra(EXTRA_FILES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_ID, 0);
			String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this check; savePlaylist then rejects it with ERROR_SAVING
			// after the expanded broadcast.
			if (!"".equals(saveFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					expander = 
							new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] files = 
								res.getStringArray(filesId);
						String[] titles = 
								res.getStringArray(titlesId);
						String[] descriptions = 
								res.getStringArray(descriptionsId);
						String[] trackTypes = 
								res.getStringArray(trackTypesId);
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.title = playlist.title;
						expander.image = playlist.image;
						expandedPlaylist = expander.expand(files, 
								titles, 
								descriptions, 
								trackTypes).build();
					}
				}
			}
			// onStartCommand or onDestroy may cancel the expander while expand runs, so the result
			// is dropped in that case.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then currentPlaylist is replaced and broadcast, and
				// only then is the optional save run.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(PLAYLIST_EXPANDED_BROADCAST);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveFilename);
				}
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds now, which may be null if nothing has loaded
			// yet.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null 
				|| filename == null 
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so onDestroy's SAVING check is what keeps this save from being
		// cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED_BROADCAST);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		// True only for a non-null cancel intent; running on the main thread lets it stop work the
		// worker thread is busy with.
		if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
