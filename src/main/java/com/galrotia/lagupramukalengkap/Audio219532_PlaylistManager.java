/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent branches on the intent action: load reads a
 * file through a Playlist.PlaylistLoader and checks its age, expand builds a new playlist from
 * string-array resources around the loaded one, and save writes the loaded playlist back out.
 * Every step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static helpers can read progress without an instance. The loaded playlist lives in a
 * static field shared across service instances. Cancel requests are acted on in onStartCommand, on
 * the main thread, while an earlier intent may still be running.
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

public class Audio219532_PlaylistManager
extends IntentService {

	/**
	 * Prefix for both the action names and the broadcast names below.
	 */
	private static final String ACTION_PREFIX =
			"com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager.";
	
	private static final String PREFERENCES_NAME =
			"com.galrotia.lagupramukalengkap.Audio219532.PlaylistManager";
	
	/**
	 * Package-private so callers in the package can build intents with the same extra keys.
	 */
	static final String EXTRA_PREFIX =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +
			"DESCRIPTIONS_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	
	private static final String STATUS_PREFERENCE_KEY = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_PREFIX =
			ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +
			"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +
			"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +
			"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Mirrors the last status written by setStatus, so broadcastError and onDestroy can read it
	 * without going to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, see the object the worker
	 * thread is using and can cancel it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand.
	 */
	private static Playlist loadedPlaylist;
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio219532_PlaylistManager() {
		super("Audio219532_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the staleness check, because loadPlaylist compares age only when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(final Context peerContext,
			final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null,
				peerContext, Audio219532_PlaylistManager.class);
				
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Reads the persisted status rather than the field, so any context can ask without holding the
	 * service.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus curStatus = readStatus(contextWrapper);
		return curStatus == PlaylistStatus.LOADING ||
			curStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus curStatus = readStatus(contextWrapper);
		return curStatus == PlaylistStatus.SAVING ||
			curStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns null on stale, cancelled, failed, missing or unreadable files. A cancelled or failed
	 * load leaves the status at LOADING, since neither path calls setStatus. Example: with maxAge
	 * 86400000 and a stored timestamp two days old, age is 172800000, which is greater than
	 * maxAge, so the result is STALE and null. A timestamp in the future gives a negative age and
	 * is also treated as stale.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAge) {
			
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Taken before load, so the age is measured from when the load started.
				final long curTime = System.currentTimeMillis();
		
				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled()) {
					if (!playlistStore.hasFailed()) {
						if (maxAge > 0) {
							long age = curTime - playlistStore.timestamp;
						
							if (age < 0 || age > maxAge) {
								setStatus(PlaylistStatus.STALE);
								
								return null;
							}
						}
					
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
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
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * error starts as true, so every path that does not finish the write ends in ERROR_SAVING and
	 * an error broadcast. That covers a null playlist, a null or empty filename and an
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
		
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
				
					error = false;
				
					setStatus(PlaylistStatus.SAVED);
			
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the next step or broadcast
	 * runs.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				MODE_PRIVATE);
				
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
	
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE_KEY, newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string matches no PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains(STATUS_PREFERENCE_KEY)) {
				status = Enum.valueOf(PlaylistStatus.class,
						prefs.getString(STATUS_PREFERENCE_KEY,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager =
				android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while the status is SAVING, so a write in progress is left
		// alone at shutdown.
		if (status != PlaylistStatus.SAVING && playlistStore != null &&
				(playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// onStartCommand runs before the intent is queued, so a cancel reaches the running loader
		// or expander at once instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// Attempt to stop loading or saving as soon as possible.
			
			if (playlistStore != null) {
				playlistStore.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
						
				if (filename != null && !"".equals(filename)) {	
					final Playlist loadedPlaylist = loadPlaylist(filename,
							maxAge);

					// Cancellation is checked after loadPlaylist returns. An expander left
					// cancelled by an earlier expand also makes this load count as cancelled.
					if (cancelled || (playlistStore != null &&
							playlistStore.isCancelled()) || (playlistExpander != null &&
							playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
							
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent otherIntent = new Intent();
								
								otherIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The static field is set before sending, so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								Audio219532_PlaylistManager.loadedPlaylist =
										loadedPlaylist;
								otherIntent.putExtra(EXTRA_FILENAME, filename);
								otherIntent.putExtra(EXTRA_PLAYLIST_ID,
										loadedPlaylist.id);
									
								broadcastManager.sendBroadcast(otherIntent);
							}
						} else {
							Intent otherIntent = new Intent();
									
							otherIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the miss, for example STALE or NOT_FOUND, or
							// LOADING when the loader failed or was cancelled without an
							// exception.
							otherIntent.putExtra(EXTRA_STATUS, status.name());
							otherIntent.putExtra(EXTRA_FILENAME, filename);
									
							broadcastManager.sendBroadcast(otherIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Takes a snapshot of the shared static field, so the whole expansion works on one
				// playlist.
				final Playlist srcPlaylist = loadedPlaylist;
							
				if (srcPlaylist != null) {
					final String sourceId = srcPlaylist.id;
					// A missing extra gives resource id 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,	0);
					final int trackTypesArrayId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. When save is requested, savePlaylist then
					// rejects the null and ends in ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist dstPlaylist;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	
						broadcastError(null, srcPlaylist.id);
						
						dstPlaylist = null;
						return;
					} else if (srcPlaylist != null) {
						final Resources res = getResources();
						
						if (res != null) {
							playlistExpander =
									new Playlist.PlaylistExpander(srcPlaylist.id,
											srcPlaylist.folder);
						
							if (playlistExpander != null) {
								final String[] filenames =
										res.getStringArray(filesArrayId);
								final String[] titles =
										res.getStringArray(titlesArrayId);
								final String[] description =
										res.getStringArray(descriptionsArrayId);
								final String[] trackTypes =
										res.getStringArray(trackTypesArrayId);
								
								// Source metadata is copied onto the expander before expand, so
								// the built playlist keeps the title, author, description and
								// image.
								playlistExpander.description = srcPlaylist.description;
								playlistExpander.title = srcPlaylist.title;
								playlistExpander.author = srcPlaylist.author;
								playlistExpander.image = srcPlaylist.image;
								dstPlaylist =
										playlistExpander.expand(filenames, titles, description,
										trackTypes).build();
							} else {
								dstPlaylist = null;
							}
						} else {
							dstPlaylist = null;
						}
					} else {
						dstPlaylist = null;
					}
						
					// An expander cancellation wins even when a playlist was built.
					if (playlistExpander != null && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			
						broadcastError(null, sourceId);
					} else {
						if (dstPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist before the broadcast
							// goes out.
							AudioService.onPlaylistExpanded(dstPlaylist);
								
							if (dstPlaylist != null) {
								Intent otherIntent = new Intent();
										
								otherIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								otherIntent.addCategory(Intent.CATEGORY_DEFAULT);
										
								Audio219532_PlaylistManager.loadedPlaylist =
										dstPlaylist;
								otherIntent.putExtra(EXTRA_PLAYLIST_ID,
										dstPlaylist.id);
									
								broadcastManager.sendBroadcast(otherIntent);
							}
							
							// Saving runs after the expanded broadcast. The final status then
							// becomes SAVED or ERROR_SAVING instead of EXPANDED.
							if (save) {
								savePlaylist(dstPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							
							broadcastError(null, sourceId);
						}
					}
				} else {
					// Reached when no playlist has been loaded yet, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. A null loaded playlist or a missing
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(loadedPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
