/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as stale when its timestamp is outside the allowed age, and
 * on success passes it to AudioService and stores it in the static currentPlaylist. An expand
 * builds a new playlist from currentPlaylist plus four string-array resources, then may save it.
 * Every step writes its PlaylistStatus to shared preferences so other components can poll it
 * through getStatus, while cancel requests arrive on the main thread and set flags that the worker
 * checks.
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

public class Audio219535_PlaylistManager extends IntentService {

	private final static String ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219535.PlaylistManager.";
	
	/**
	 * Preferences file holding the single "STATUS" key written by setStatus and read by getStatus.
	 */
	private final static String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219535.PlaylistManager";
	
	static final String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		
		PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		ERROR = ACTION_PREFIX + "broadcast.ERROR",
		
		EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	private LocalBroadcastManager cbm;
	
	/**
	 * Static, so it outlives a single service instance; set by broadcastLoaded and
	 * broadcastExpanded and used as the source for ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are volatile because onStartCommand runs on the main thread and cancels them while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	public Audio219535_PlaylistManager() {
		super("Audio219535_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		cbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is marked cancelled unless a save is in progress, so a save is left to
		// finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel is handled here, on the main thread, because queued intents only reach
			// onHandleIntent after the current one finishes; the intent is still queued by super
			// and ignored there.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default is 86400000 ms, which is 24 hours;
				// getLoadIntent passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylist(filename, maxAge);
					// A cancel that arrives during the load takes priority even if the file was
					// read, and is reported as CANCELLED_LOADING in an ERROR broadcast.
					if (!cancelled &&
							(playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						// When pl is null, the NOT_LOADED broadcast carries whatever status
						// loadPlaylist left, such as STALE or NOT_FOUND.
						if (pl != null) {
							// Broadcast playlist loaded message
							broadcastLoaded(filename, pl);
						} else {
							// Broadcast playlist not loaded message
							broadcastNotLoaded(filename);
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
				Playlist pl = null;
				Playlist orig = currentPlaylist;
				String plId = null;
				boolean success = false;
				if (orig != null) {
					plId = orig.id;
					// Callers must supply all four resource ids, because each is passed straight
					// to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports ERROR_SAVING
					// instead of writing.
					boolean save = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (!cancelled) {
						if (orig != null) {
							Resources res = getResources();
							if (res != null) {
								// The new expander keeps the original id and folder and copies
								// author, title, description and image before expanding the four
								// arrays.
								playlistExpander = new Playlist.PlaylistExpander(orig.id, orig.folder);
								if (playlistExpander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(typesResId);
									// Reads the volatile field once, so every call below uses the
									// same expander.
									final Playlist.PlaylistExpander playlistExpander = this.playlistExpander;
									playlistExpander.author = orig.author;
									playlistExpander.title = orig.title;
									playlistExpander.description = orig.description;
									playlistExpander.image = orig.image;
									pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					} else {
						// A cancel seen before expansion reports the original id and returns, so
						// nothing is expanded or saved.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					}
					// A cancel during expand wins even when a playlist was built, and nothing is
					// saved.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (pl != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService, currentPlaylist and the broadcast all get the
							// expanded pl.
							AudioService.onPlaylistExpanded(pl);
							if (pl != null) {
								// Broadcast playlist expanded message
								broadcastExpanded(pl);
								success = true;
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, plId);
							success = false;
						}
						// The save runs only after a successful expand, and its own SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (success && save) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename yields ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	static Intent
	getLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio219535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String
	getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void
	setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	static PlaylistStatus
	getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private Playlist
	loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load returns null and leaves the status unchanged.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					pl = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, while currentPlaylist is only set later
                    // by broadcastLoaded when the load was not cancelled.
                    AudioService.onPlaylistLoaded(pl);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	private void
	savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with one that wraps pl, so cancel and onDestroy act on the
			// saver; onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastLoaded(String filename, Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Storing pl here makes it the source for later expand and save requests.
			currentPlaylist = pl;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			cbm.sendBroadcast(intent);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components choose the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		cbm.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status lets receivers tell apart why the load produced nothing.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		cbm.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are added only when known, so receivers must allow for either being
		// absent.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		cbm.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist pl) {
		if (pl != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the original as currentPlaylist.
			currentPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			cbm.sendBroadcast(intent);
		}
	}

	/**
	 * These checks read the persisted status, so they work from any context even when the service
	 * is not running, and they reflect the last setStatus call.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
        boolean result = (status == PlaylistStatus.LOADING);
        if (!result) result = (status == PlaylistStatus.EXPANDING);
        return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
        boolean result = (status == PlaylistStatus.SAVING);
        if (!result) result = (status == PlaylistStatus.EXPANDING);
        return result;
	}
}
