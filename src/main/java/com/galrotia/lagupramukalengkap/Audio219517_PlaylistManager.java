/*
 * Runs playlist loading, expansion and saving as queued intents on the single worker thread of an
 * IntentService, one intent at a time. Each step records a status in a volatile field and in
 * shared preferences, so the static helpers can read the last status from other components.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in the static
 * lastPlaylist, which EXPAND and SAVE read, so a LOAD or a setLastPlaylist call has to come before
 * them. CANCEL is handled in onStartCommand on the main thread and sets flags that the worker
 * checks between steps.
 */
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
 * An IntentService subclass that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audio219517_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared by every instance of the service and by callers of the static
	 * accessors. It is set by a successful load or expand, or by setLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Assigned in onCreate, so every broadcast stays inside the app process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These three fields are volatile so that a CANCEL handled on the main thread reaches the task
	 * the worker is running now. The cancelled flag is set only in onStartCommand.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile boolean cancelled;

	public Audio219517_PlaylistManager() {
		super("Audio219517_PlaylistManager");
	}

	/**
	 * Sets a max age of 0, which turns off the staleness check in loadPlaylist; without this
	 * extra, onHandleIntent uses a default of 86400000 ms (one day).
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.LOAD",
								null,
								context,
								Audio219517_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, failure, stale data or an exception, and a playlist only after
	 * setting FRESH and notifying AudioService. On cancel or failure the status is left at
	 * whatever the caller set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask != null) {
			try {
				// The time is taken before the load, so the age counts from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (loadTask.isCancelled() || loadTask.hasFailed()) {
					return playlist;
				}
				//Note maxAge > 0 => not always loading playlist
				final long age = now - loadTask.timestamp;
				// Example: if maxAge is 86400000 and the saved timestamp is 90000000 ms older than
				// now, age > maxAge, so the result is STALE. A timestamp in the future gives a
				// negative age and also counts as stale.
				if (maxAgeMilliSecs > 0 &&
					(age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loadTask.getPlaylist(this);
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

	/**
	 * Reads the status that setStatus last persisted, with mode 0 (private). A missing key gives
	 * UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp =
						context.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager", 0);
		if (sp != null &&
			sp.contains("STATUS")) {

			//Note that 'Enum.valueOf()' throws IllegalArgumentException
			//if string is not recognized.
			status = PlaylistStatus.valueOf(
						sp.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * This prefix begins the action and broadcast strings. The extra keys use a different prefix,
	 * "com.galrotia.lagupramukalengkap.PlaylistManager.extra.".
	 */
	public static String getPackagePrefix() {
		return "com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		Audio219517_PlaylistManager.lastPlaylist = playlist;
	}

	/**
	 * Checks its input before setting SAVING, so a bad request moves straight to ERROR_SAVING.
	 * Because loadTask is replaced here and the status is SAVING, onDestroy will not cancel this
	 * save.
	 */
	private void savePlaylist(Playlist pls, final String filename) {
		if (pls == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loadTask = new Playlist.PlaylistLoader(pls);
		if (loadTask == null) {
			return;
		}
		try {
			loadTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	//The status is also written to shared preferences so that it can be
	//read from other components with the static helpers below.
	private void setStatus(PlaylistStatus status) {
		// Keep setStatus before broadcastError, because broadcastError reads this field. commit()
		// writes at once, so the new status is persisted before any broadcast goes out.
		this.status = status;
		final SharedPreferences sp =
				getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager", 0);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Receivers learn the cause from the STATUS extra. Filename and id are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These helpers check only the persisted value, so they report the last status written even if
	 * the service is no longer running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//Stop a pending or running load task unless a playlist is being saved.
		if (status != PlaylistStatus.SAVING &&
			loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
			// The loader is stopped by setting its state directly, while the expander is stopped
			// through cancel().
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action;
		String filename;
		String playlistId;

		if (intent == null) {
			return;
		}
		action = intent.getAction();
		if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is written before the filename is checked, so readers see the request as
			// started at once.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after loading and wins over any loaded result.
			if (cancelled || (loadTask != null && loadTask.isCancelled()) ||
				(expandTask != null && expandTask.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// lastPlaylist is updated before the broadcast is sent, so a receiver that
					// calls getLastPlaylist gets the new playlist.
					lastPlaylist = playlist;
					broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			// Reached when loadPlaylist returns null without cancelling. STATUS holds the status
			// it left behind, such as STALE, NOT_FOUND or ERROR_LOADING.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
			broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} else if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the stored playlist, not from any extra in the intent.
			Playlist playlist = lastPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			// Each of the four array ids defaults to 0, so the caller has to supply all of them.
			final int filesResId = intent.getIntExtra(
								"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 0);

			final int titlesResId = intent.getIntExtra(
								"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra(
								"com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId =
							intent.getIntExtra(
											"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
			boolean savePlaylist;
			// Only an empty filename turns saving off here. If the filename is null and
			// SAVE_AFTER_EXPANDING is set, savePlaylist later reports ERROR_SAVING.
			if ("".equals(filename)) {
				savePlaylist = false;
			} else {
				savePlaylist = intent.getBooleanExtra(
								"com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}

			Playlist expanded = null;
			if (cancelled) {
				//Returns here, so the error reporting below does not also
				//report it.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

					if (expandTask != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The expander is built from id and folder only, so the other metadata is
						// copied over for the expanded playlist.
						expandTask.author = playlist.author;
						expandTask.description = playlist.description;
						expandTask.title = playlist.title;
						expandTask.image = playlist.image;

						// The arrays are passed in this order: files, titles, descriptions, then
						// track types.
						expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns, so a CANCEL that arrives during expansion throws away
			// the result.
			if ((expandTask != null && expandTask.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
			}

			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before the broadcast is sent.
				AudioService.onPlaylistExpanded(expanded);
				if (expanded != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
									"com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = expanded;
					broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID",
									expanded.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
				// and then to SAVED or ERROR_SAVING.
				if (savePlaylist) {
					savePlaylist(expanded, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.SAVE".equals(action)) {
			// If lastPlaylist is null, savePlaylist changes this to ERROR_SAVING and sends an
			// error broadcast.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(lastPlaylist, intent.getStringExtra(
							"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME"));
		} else if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.CANCEL".equals(action)) {
			//Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as having an empty action.
		final String action = intent != null ? intent.getAction() : "";
		if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, but onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
