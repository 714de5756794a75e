/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, while cancel requests are caught earlier in onStartCommand so they can reach a
 * job that is already running. Each step records a PlaylistStatus in the volatile field and in a
 * private SharedPreferences entry, which the static query helpers read back. Results go out as
 * local broadcasts. A successful load or expand also publishes the playlist through the static
 * currentPlaylist, which expand and save then read, so expanding needs a playlist published
 * earlier in the same process.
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
 * Service that loads, expands and saves the playlist.
 * Broadcasts back success and error messages, and keeps the playlist status in a preference
 * so that other components can query it.
 */
public class Audio219522_PlaylistManager extends IntentService {
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
	 * report this field, not the preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Holds the loader of the latest load or save, so onDestroy and the cancel path can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it is shared by every instance in the process and outlives the service between
	 * intents.
	 */
	private static Playlist currentPlaylist;
	public static String getActionPrefix() {
		return "com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.";
	}
	private static final String ACTION_PREFIX = getActionPrefix();
	private static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";
	
	// Incoming actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Outgoing broadcasts
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	// Preference name and key
	private static final String PREFERENCE_NAME = ACTION_PREFIX.substring(
			0, ACTION_PREFIX.length() - (1));
	/**
	 * The preference file name is ACTION_PREFIX without its trailing dot; this key holds the
	 * status as an enum constant name.
	 */
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException
	 * for a stored string that is not a constant name, and setStatus is the only writer in this
	 * class.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_KEY_STATUS)) {
			String statusString = prefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * True for LOADING or EXPANDING; every other status, UNKNOWN included, gives false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = getStatus(context);
		loading = (status == PlaylistStatus.LOADING);
		if (!loading && status == PlaylistStatus.EXPANDING) {
			loading = true;
		}
		return loading;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = getStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}

	/**
	 * True for SAVING or EXPANDING, because an expand can end with a save inside the same intent.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		saving = (status == PlaylistStatus.SAVING);
		if (!saving && status == PlaylistStatus.EXPANDING) {
			saving = true;
		}
		return saving;
	}
	
	/**
	 *
	 * @param context Context used for service operations
	 * @param fileName name of the playlist file
	 * @return intent to start the service with
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 switches off the staleness check in loadPlaylist, overriding the 24-hour
		// default that onHandleIntent uses when this extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio219522_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	
	
	/**
	 * Synchronous wrapper for load service operation.
	 * 
	 * @param fileName name of the playlist file
	 * @param maxAgeMillisecs files older than this, or dated in the future, are considered STALE; 0 or less disables the check
	 * @return null if error occurs, Playlist otherwise
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file is not
				// added to the file's age.
				long currentMillisecs = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader reports cancelled or failed without throwing, playlist stays null
				// and the status is left as the caller set it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAgeMillisecs = currentMillisecs - (loader.timestamp);
					// Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, the
					// age exceeds the limit, so the status becomes STALE and null is returned; a
					// negative age from a future stamp is also stale, and a maxAge of 0 or less
					// always counts as fresh.
					boolean isFresh = !(maxAgeMillisecs > 0
							&& (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs));
					if (!isFresh) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves the playlist and broadcasts the result.
	 * 
	 * @param playlist playlist to save
	 * @param fileName name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Null or empty inputs skip the save entirely and fall through to the ERROR_SAVING path
		// below.
		boolean saved = ((playlist != null) && (fileName != null) && !"".equals(fileName));
		if (saved) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier load; because status is SAVING, onDestroy
			// will not mark this one cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					// Returning here is what keeps a successful save out of the error branch
					// below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					saved = false;
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	public Audio219522_PlaylistManager() {
		super("Audio219522_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled only when no save is running, so a save in progress is not cut
		// short by the service being destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Sets status and drops this information in a preference accessible to all client.
	 * 
	 * @param status new status for this Playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference write; commit writes synchronously, so getStatus
		// called from another component sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current status as an error.
	 * 
	 * @param fileName String
	 * @param playlistId String
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		// Reports the status most recently set, so callers must call setStatus with the error
		// status before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Updated on each successful load and expand.
	 * 
	 * @return the current playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio219522_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, before it is queued, so a cancel
		// can flag work already running on the worker thread; the cancel intent is still passed to
		// super and reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			Playlist configuredPlaylist = null;
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra
				// is absent; createLoadIntent always passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)24 * (long)60 * (long)60 * (long)1000);
				
				boolean error = (fileName == null) || "".equals(fileName);
				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// A cancel can arrive while loadPlaylist runs, so the result is discarded if
					// any cancel flag is set, even when a playlist was returned.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						configuredPlaylist = loadedPlaylist;
						
						if (configuredPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// publish the updated playlist as the active one, and broadcast to other listening components
							setCurrentPlaylist(configuredPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, configuredPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);							
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// if the loader failed or was cancelled without throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean error = false;
				String playlistId = null;
			
				Playlist loadedPlaylist = getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlistId = loadedPlaylist.id;
					// extract what was sent to us by the client
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving can be requested without a
					// name; savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Checked once before expanding; a cancel that arrives during expand is caught
					// by the expander check further down.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {					
						Resources resources = null;
						if (loadedPlaylist != null) {
							resources = getResources();
							if (resources != null) {
								final String playlistFolder = loadedPlaylist.folder;
								// The new expander takes its id and folder from the loaded
								// playlist, and the metadata copied below carries over to the
								// built result.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, playlistFolder);
								
								if (expander != null) {
									String[] tracks = resources.getStringArray(filesResId);
									String[] trackTitles = resources.getStringArray(titlesResId);
									String[] trackDescs = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									expander.title = loadedPlaylist.title;
									expander.author = loadedPlaylist.author;
									expander.description = loadedPlaylist.description;
									expander.image = loadedPlaylist.image;
									
									configuredPlaylist = expander.expand(
											tracks, trackTitles, trackDescs, trackTypes).build();
								}
							}
						} 
					}
					
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expander is neither published nor saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (configuredPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);	
						// The audio service is told before the broadcast and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(configuredPlaylist);
													
						// publish the expanded playlist and broadcast it
						if (configuredPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							playlistId = configuredPlaylist.id;
							// Replacing the current playlist means later saves and expands work on
							// the expanded version.
							setCurrentPlaylist(configuredPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						// The save runs inside this same intent, so status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(configuredPlaylist, filename);
						}
					} else {
						// A null result with no cancellation, for example when getResources
						// returned null, is reported as ERROR_EXPANDING.
						error = true;
					}
					
					if (error) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no playlist published yet, there is no id to report, so the error
					// broadcast carries neither a filename nor an id.
					error = true;
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whichever playlist the last successful load or expand published; if none
				// exists, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
}
