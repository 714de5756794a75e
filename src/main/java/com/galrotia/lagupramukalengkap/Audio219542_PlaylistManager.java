/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and stores a status value in private shared
 * preferences that the static helpers read back. A load reads a file through a PlaylistLoader,
 * rejects it as stale by the age of its timestamp, and on success puts it in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, replaces currentPlaylist and may then save it. A save writes currentPlaylist to a
 * file. Expand and save need currentPlaylist to be set first, by a load or setCurrentPlaylist,
 * while cancel requests are caught early in onStartCommand.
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

public class Audio219542_PlaylistManager extends IntentService {

	/**
	 * Replaced on every load and every save; volatile because onStartCommand and onDestroy read it
	 * on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last value passed to setStatus; error and not-loaded broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set to true only in onStartCommand and never cleared, so once a cancel arrives, later load
	 * and expand intents handled by this instance are also reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared across service instances and with callers through the static accessors; holds the
	 * last playlist that was loaded or expanded successfully.
	 */
	private static Playlist currentPlaylist = null;

	private static final String ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.";
	private static final String PKG_NAME = "com.galrotia.lagupramukalengkap.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_PLAYLIST_ID = PKG_NAME + "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = PKG_NAME + "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = PKG_NAME + "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PKG_NAME + "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PKG_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PKG_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_MAX_AGE_MILLISECS = PKG_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PKG_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PKG_NAME + "PlaylistManager.extra.STATUS";
	
	private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	public Audio219542_PlaylistManager() {
		super("Audio219542_PlaylistManager");
		
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Reads the status persisted by setStatus and falls back to UNKNOWN when none is stored;
	 * Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
	     if (prefs != null && prefs.contains(PREF_STATUS)) {
	     	String savedStatus = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
	     	result = PlaylistStatus.valueOf(savedStatus);
	     }
    	
    	return result;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		boolean result = false; 
		PlaylistStatus status = getStatus(wrapper);
		result = status == PlaylistStatus.EXPANDING;

		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		boolean result = false; 
		PlaylistStatus status = getStatus(wrapper);
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		boolean result = false; 
		PlaylistStatus status = getStatus(wrapper);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests maxAgeMilliSecs >
	 * 0; an intent without this extra would fall back to the one-day default.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio219542_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, playlistFile);
		// ...and no MAX_AGE ;-)
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when no save is running, so a save still being
		// written is not flagged; an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Default used when the extra is missing: 24 * 60 * 60 * 1000 = 86,400,000 ms, one
				// day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// loading counts as cancelled when the service, the loader or the expander was cancelled
					if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled())) {
						// This overrides any status loadPlaylist set, FRESH included, so the
						// success broadcast is skipped even when a playlist was read.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(filename, loadedPlaylist);
					}
					else {
						// loadPlaylist returned null: the status sent is STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader reported failure without
						// throwing.
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot, so the whole expand works from one playlist even if currentPlaylist
				// is replaced partway through.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist playlist = null;
				
				String playlistId = sourcePlaylist.id;
				
				// All four ids must be present; a missing one stays 0, which getStringArray cannot
				// resolve, and it throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty-string test, so with the flag set, savePlaylist
				// gets null and ends in ERROR_SAVING with an error broadcast.
				boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 
				
				Resources res = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					playlist = null;
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {	
					res = getResources();
					if (res != null) {
						// The new expander inherits the source playlist's id, folder and metadata,
						// so the expanded playlist keeps the same id for receivers.
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							this.expander.author = sourcePlaylist.author;
							this.expander.description = sourcePlaylist.description;
							this.expander.title = sourcePlaylist.title;
							this.expander.image = sourcePlaylist.image;
							playlist = expander.expand(files, titles, 
									descriptions, trackTypes).build();	
						}
					}
				}

				// Checked after expand returns, because a cancel from the main thread can reach
				// the expander while expand is still running.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					playlist = null;
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is notified before currentPlaylist is replaced and the
					// broadcast is sent.
					AudioService.onPlaylistExpanded(playlist);
							
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
				        broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        currentPlaylist = playlist;
				        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcastManager.sendBroadcast(broadcastIntent);
					}
				
					// Saving moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING, so isExpanding is false by then.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// With no current playlist, savePlaylist skips writing and reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {		
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind a long load or expand; the cancel
			// intent is still queued and later reaches onHandleIntent, which ignores it.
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
	
	/**
	 * Returns null for a cancelled, failed, stale or missing file and sets the status to match;
	 * the time is taken before load, so age is measured from the start of the load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					result = null;
				}
				else {
					long lastModified = loader.timestamp;

					long age = now - lastModified;
					
					// Example: with the 86,400,000 ms default, a timestamp 90,000,000 ms old gives
					// age greater than the maximum, so the result is STALE; a timestamp later than
					// now gives a negative age and is also stale.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						result = null;
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only this path sets currentPlaylist, later in broadcastPlaylistLoaded,
						// after AudioService has already been given the playlist.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reports SAVED with a saved broadcast only when the write finishes without an IOException; a
	 * null playlist or a null or empty filename goes straight to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set here too because the expand path calls this method while the status is still
			// EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the load loader, so onDestroy and a cancel now act on this save loader.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);
	
				saved = true;
	                        
			}
			catch (IOException e) {
				e.printStackTrace();
				
	            saved = false;
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        broadcastManager.sendBroadcast(broadcastIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	     
	     if (prefs != null) {
	     	SharedPreferences.Editor edit = prefs.edit();
	     	if (edit != null) {
	     		edit.putString(PREF_STATUS, status.name());
	     		edit.commit();
	     	}
	     }    	     

	}
	
	/**
	 * Filename and playlist id are added only when non-null; receivers tell the failure apart by
	 * the status name.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // playlist that was just loaded.
        currentPlaylist = loadedPlaylist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
}
