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
 * Runs load, expand and save requests one at a time on a worker thread. Each status is also
 * written to shared preferences, so other components can read it without binding.
 */
public class Audio219552_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.galrotia.lagupramukalengkap" +
			".Audio219552" + ".PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_STATUS =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so the loaded playlist outlives each service instance and is the one
	 * getCurrentPlaylist and setCurrentPlaylist share.
	 */
	private static Playlist currentPlaylist; // the playlist that is currently loaded (if any)
	/**
	 * The volatile fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread by onHandleIntent.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistFile; // the playlist being loaded or saved
	private volatile Playlist.PlaylistExpander playlistExpander; // the playlist being expanded
	private volatile boolean cancelled; // if the user asked to cancel operation
	private LocalBroadcastManager localBroadcaster;
	
	public Audio219552_PlaylistManager() {
		super(Audio219552_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Build an intent that asks this service to load a playlist. 
	 * 
	 * @param context
	 * @param filename
	 * @return The intent, you can add more data to it using extras if needed
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio219552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);		
		// A max age of 0 turns the staleness check off. An intent without this extra gets a
		// one-day limit in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Load the specified playlist.
	 * 
	 * @param filename name of the playlist file
	 * @param maxAgeMillisecs maximum age of the file, in milliseconds. If 0 file
	 * age is not checked. If file is stale, no playlist is built.
	 * @return the loaded playlist, or null if it could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist result = null;
		if(playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's age.
				long milliseconds = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// No status is set on this path. The caller sees CANCELLED_LOADING for a cancel,
				// and for a failure its broadcast still carries LOADING.
				if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return result;  // loading was cancelled or failed
				}
				long age = milliseconds - playlistFile.timestamp;
				if(maxAgeMillisecs > 0) {
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// With a one-day limit (86,400,000 ms), a file saved 25 hours ago gives
					// 90,000,000 and is rejected.
					if(age < 0 || age > maxAgeMillisecs) { // file is stale
						setStatus(PlaylistStatus.STALE);
						return result;
					}
				}
				result = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// The audio service gets the new playlist before onHandleIntent sends the loaded
				// broadcast.
				AudioService.onPlaylistLoaded(result);
				
			} catch (FileNotFoundException notFoundException) {
				// This catch must stay above the IOException one, since FileNotFoundException is a
				// subclass and would otherwise be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return result;
	}

	/**
	 * Get the current status of the playlist manager.
	 * 
	 * @param context The context the request is made from
	 * @return the playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the preferences, not the field, so callers with only a context see the latest
		// status. UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Get the action prefix for broadcast intents from playlist manager.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {return ACTION_PREFIX;}
	
	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist.
	 * 
	 * @param playlist
	 * @param filename
	 * 
	 * @see Playlist.PlaylistLoader#save(Context, String) 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING. A null
		// filename is left out of the error broadcast.
		if(playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if(playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcaster.sendBroadcast(broadcast);
				// Returning here skips the error handling below, which only a failed save reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the playlist status. Creates and store the shared preferences for the
	 * first time if needed.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status; // store the new status value in the manager field too		
		// store the STATUS value in the shared preferences
		SharedPreferences prefs = 
			getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219552.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message. Status is registered in EXTRA_STATUS.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
		// Reads the status field, so setStatus must run before this call for the broadcast to
		// carry the right value.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * Get a reference to the current playlist.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {return currentPlaylist;}

	/**
	 * Check if playlist is being expanded.
	 * 
	 * @param context context to query
	 * @return true is playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Are we loading or expanding the playlist now?
	 * 
	 * @param context context to query
	 * @return true we're loading or expanding the playlist now
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Are we saving or expanding the playlist now?
	 * 
	 * @param context context to query
	 * @return true we're saving or expanding the playlist now
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Loader work is marked cancelled only when status is not SAVING, so a save in progress is
		// allowed to finish.
		if(status != PlaylistStatus.SAVING && playlistFile != null && 
		(playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && 
		(playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time. Every outcome sets a status before
	 * its broadcast so the two agree.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if(filename != null && ! "".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was built.
					if(cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if(playlist != null) {
							if(playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced only on success. A failed or
								// cancelled load keeps the previous one.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcaster.sendBroadcast(broadcast);
							}
							return;
						}
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast" + ".PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);				
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING after a failure without an exception.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						localBroadcaster.sendBroadcast(broadcast);						
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy, so a call to setCurrentPlaylist during expansion does not change the
				// playlist being expanded.
				Playlist _currentPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if(_currentPlaylist!= null) {
					String playlistId = _currentPlaylist.id;
					// The resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so save can be true. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					boolean save = (! "".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, _currentPlaylist.id);
						return;
					} else {
						if(_currentPlaylist != null) {
							Resources res = getResources();
							if(res != null) {
								playlistExpander = 
									new Playlist.PlaylistExpander(_currentPlaylist.id,
									_currentPlaylist.folder);
								if(playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									playlistExpander.image = _currentPlaylist.image;
									playlistExpander.description = _currentPlaylist.description;
									playlistExpander.title = _currentPlaylist.title;
									playlistExpander.author = _currentPlaylist.author;
									expandedPlaylist = 
											playlistExpander.expand(files , titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Gets the expanded playlist, before currentPlaylist is swapped to it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							localBroadcaster.sendBroadcast(broadcast);
						}
						// Saving follows the expanded broadcast, so receivers see
						// PLAYLIST_EXPANDED before any saved or error broadcast.
						if(save) savePlaylist(expandedPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Set here so isSavingOrExpanding is true as soon as the intent is taken from the
				// queue.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Nothing left to do, because onStartCommand already applied the cancel.
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request stops the running work at once, before it reaches the queue
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(playlistExpander != null) playlistExpander.cancel();
			// stopSelf with no start id stops the service with intents still queued. Pending
			// requests are dropped, and onDestroy cancels work still running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
