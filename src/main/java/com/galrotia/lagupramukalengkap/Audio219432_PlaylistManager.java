/*
 * Runs playlist work on the IntentService worker thread and reports each outcome as a local
 * broadcast: LOAD reads a playlist file, EXPAND builds a larger playlist from the loaded one plus
 * string-array resources, and SAVE writes the loaded playlist to a file. CANCEL is handled
 * earlier, in onStartCommand on the main thread, so it can interrupt the loader or expander while
 * a queued job is running. The static loadedPlaylist carries the result of a successful LOAD or
 * EXPAND to later EXPAND and SAVE jobs, so those need a prior LOAD or setLoadedPlaylist call;
 * without one, EXPAND reports ERROR_EXPANDING and SAVE reports ERROR_SAVING. Every status change
 * is also written to shared preferences, where loadStatus and the isLoading, isExpanding and
 * isSaving checks read it back.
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

public class Audio219432_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is set only by a successful load or expand
	 * or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because the worker thread writes it while main-thread callbacks such as onDestroy
	 * read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it so that a cancel sent while they wait
	 * or run makes them report a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds whichever loader loadPlaylist or savePlaylist created last, so CANCEL and onDestroy
	 * can mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a LOAD request for the file; when the max-age extra is absent, onHandleIntent falls
	 * back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context,
				Audio219432_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check.
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so destroying the service does not cancel a save
		// that is in progress.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
						"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
				// The one-day default applies only to LOAD intents built without createLoadIntent.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);

				// A null filename also gives an error broadcast without a FILENAME extra, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) { // config error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED, even though loadPlaylist
					// returns null in both cases.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) { // load error
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is whatever loadPlaylist last set, for example
						// STALE or NOT_FOUND.
						broadcastIntent.putExtra(
								"com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else { // load success, if not cancelled
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers can fetch the
							// playlist with getLoadedPlaylist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra(
									"com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ((getPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlist = null;
				boolean savePlaylist = false;
				setStatus(PlaylistStatus.EXPANDING);

				Playlist pl = loadedPlaylist;
				if (pl != null) {
					// Holding on to this for the error status broadcast
					// even if playlist is changed.
					String playlistId = pl.id;

					// Each resource id defaults to 0 when its extra is missing.
					final int fArrayResId = intent.getIntExtra(
							"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 0);
					final int tArrayResId = intent.getIntExtra(
							"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int dArrayResId = intent.getIntExtra(
							"com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int tTypesArrayResId = intent.getIntExtra(
							"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra(
							"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(
							"com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						savePlaylist = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if ((pl != null)) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so that CANCEL or onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(
									pl.id, pl.folder);

							if (expander != null) {
								String[] files = resources
										.getStringArray(fArrayResId);
								String[] titles = resources
										.getStringArray(tArrayResId);
								String[] descriptions = resources
										.getStringArray(dArrayResId);
								String[] trackTypes = resources
										.getStringArray(tTypesArrayResId);

								// Carry the details of the loaded playlist over.
								expander.author = pl.author;
								expander.image = pl.image;
								expander.description = pl.description;
								expander.title = pl.title;

								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();

							}
						}
					}

					// Cancellation is checked first, so an expand that was cancelled reports
					// CANCELLED_EXPANDING whatever expand returned.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the playlist before the broadcast goes out
						// and before loadedPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(getPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					// With no loaded playlist there is no id, so the error broadcast has neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((getPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves the playlist from the last load or expand; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist,
						intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME"));

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every action and broadcast name is built from this prefix, for example the prefix plus
	 * "action.LOAD".
	 */
	public static String getPrefix() {
		return "com.galrotia.lagupramukalengkap.Audio219432.PlaylistManager.";
	}

	/**
	 * Returns a playlist only when it loads and is fresh, and returns null otherwise. The age is
	 * now minus the loader's timestamp: with a one-day maximum, a file stamped two days earlier is
	 * 172800000 ms old, which is over 86400000, so the status is STALE. A negative age, meaning a
	 * timestamp in the future, also counts as stale, and a maximum of 0 or less turns the check
	 * off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		PlaylistStatus statusOnError = PlaylistStatus.ERROR_LOADING;

		if (loader != null) {
			try {
				// The time is read before loading, so the time spent loading does not add to the
				// playlist's age.
				long currentTimeMillisecs = System.currentTimeMillis();

				loader.load(this, filename);

				if (loader.isCancelled() || loader.isCancelled()) {
					// Interrupted while loading; the status is left as it is.
				} else {
					long playlistAgeMillisecs = currentTimeMillisecs
							- loader.timestamp;

					if ((maxAgeMillisecs > 0)
							&& ((playlistAgeMillisecs < 0) || (playlistAgeMillisecs > maxAgeMillisecs))) {
						statusOnError = PlaylistStatus.STALE;
						setStatus(statusOnError);
					} else {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// to get NOT_FOUND.
				statusOnError = PlaylistStatus.NOT_FOUND;
				setStatus(statusOnError);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(statusOnError);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field; onDestroy checks for the SAVING status so it does not
			// cancel this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(Audio219432_PlaylistManager.this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory status and also commits it to shared preferences; commit writes
	 * synchronously, so loadStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.galrotia.lagupramukalengkap.Audio219432.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status along with whichever of filename and playlist id are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.galrotia.lagupramukalengkap.Audio219432.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return ((status == PlaylistStatus.EXPANDING));
	}

	/**
	 * EXPANDING also counts as saving, so during an expand isLoading, isExpanding and isSaving all
	 * return true.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = loadStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	public Audio219432_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio219432_PlaylistManager");
	}

}
