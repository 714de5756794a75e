/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: loading a
 * saved playlist, expanding the current playlist from string-array resources, saving it, and
 * cancelling. Each step records its progress through setStatus, which keeps the status in a field
 * and also writes it to SharedPreferences, so the static getStatus and isXxx helpers can read it
 * without holding the service instance. Results go out as LocalBroadcastManager broadcasts
 * carrying the filename, playlist id or status name. The static currentPlaylist links the actions:
 * a successful load or expand sets it, and expand and save read it, so expand and save need a
 * prior load or setCurrentPlaylist call. A cancel intent is handled at once in onStartCommand on
 * the main thread, through the volatile flags that the worker thread checks.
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

public class Audio219505_PlaylistManager extends IntentService {
	
	public static final String PACKAGE_NAME = "com.galrotia.lagupramukalengkap";
	
	// For storing status in a SharedPreferences file
	public static final String PREFS_NAME = PACKAGE_NAME + ".Audio219505.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	// Actions we listen for to start this IntentService
	public static final String ACTION_PREFIX =
			PACKAGE_NAME + ".Audio219505.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// Broadcast "actions" that we send out
	public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
			"PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// Extras we listen for when we're receiving an action to start this IntentService
	public static final String EXTRA_PREFIX =
			PACKAGE_NAME + ".PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	// Extras we use to "return" results by a broadcast
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Extras we use internally
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance between intents and is shared by load, expand
	 * and save, and by outside callers through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread. Nothing here
	 * clears it; a new service instance starts with false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio219505_PlaylistManager() {
        // Used to name the worker thread, important only for debugging.
        super("Audio219505_PlaylistManager");
    }
    
    /**
     * Builds an explicit intent for this service that the caller can pass to startService; the
     * load then runs with no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio219505_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
    }
    
    /**
     * Returns null on every path except a fresh, successful, uncancelled load. Start time is taken
     * before load() so a slow read does not add to the age. Example: with maxAgeMillis 86,400,000
     * and a timestamp 25 hours old, age is 90,000,000, so status becomes STALE and null is
     * returned. A timestamp in the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
	    	try {
	    		long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		// A cancelled or failed loader returns null without touching the status, so it
	    		// stays at the LOADING set by onHandleIntent.
	    		if (!playlistLoader.isCancelled()) {
	    			if (!playlistLoader.hasFailed()) {
			    		long lastModified = playlistLoader.timestamp;
			    		long age = now - lastModified;
			    		if (maxAgeMillis > 0) {
				    		if (age < 0 || age > maxAgeMillis) {
				    			setStatus(PlaylistStatus.STALE);
				    			return playlist;
				    		}
			    		}
			    		playlist = playlistLoader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
		    			// AudioService is told before onHandleIntent stores the playlist as
		    			// current and sends the loaded broadcast.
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
    
    /**
     * Reads the persisted value, so it reflects the last setStatus even from a component with no
     * service reference; UNKNOWN when the key was never written. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    	if (settings != null && settings.contains(PREFS_STATUS)) {
    		status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException while saving all end in
     * ERROR_SAVING plus an error broadcast; only a completed save reaches SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
    		playlistLoader = new Playlist.PlaylistLoader(playlist);
    		if (playlistLoader == null) {
    			return;
    		}
    		try {
    			playlistLoader.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			Intent broadcastIntent = new Intent();
    			broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    		    broadcaster.sendBroadcast(broadcastIntent);
    		    return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit() writes synchronously, so a getStatus call right after this returns the new value;
     * the field copy is what broadcastError and the not-loaded broadcast report.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	if (settings != null) {
    		SharedPreferences.Editor prefsEditor = settings.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(PREFS_STATUS, newStatus.name());
    			prefsEditor.commit();
    		}
    	}
    }
    
    /**
     * Sends the current status name, so callers set the failure status first and receivers can
     * tell a cancel from an error; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
	    broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Like the two helpers below, this tests the persisted status, so it can be called from
     * outside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (PlaylistStatus.EXPANDING == getStatus(context));
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }
    
    @Override
    public void onCreate() {
      super.onCreate();
      // Created before any intent is handled; every broadcast in this class goes through it.
      broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is left alone while saving, so an ongoing save is not flagged as cancelled;
    	// an active expander is always cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (playlistLoader != null) {
    			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) { 
        		playlistExpander.cancel();
        	}
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent pass 0, which turns off the age check in
				// loadPlaylist; other load intents without the extra get the one-day limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel can arrive from onStartCommand while the load runs, so the service
					// flag, the loader state and the expander state are all checked before
					// anything is reported as loaded.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
							(playlistExpander == null || !playlistExpander.isCancelled())) {
						// playlist could be null if previously saved copy not found or too old
						if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The static current playlist changes only on a successful,
				    		// uncancelled load.
				    		currentPlaylist = playlist;
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcaster.sendBroadcast(broadcastIntent);
				    	} else {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The status tells the reason, such as STALE, NOT_FOUND,
				    		// ERROR_LOADING, or LOADING when the loader failed or was cancelled
				    		// without throwing.
				    		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcaster.sendBroadcast(broadcastIntent);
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
				Playlist playlist = null;
				// This local shadows the static field of the same name.
				Playlist currentPlaylist = getCurrentPlaylist();
			    if (currentPlaylist != null) {
			    	String currentPlaylistId = currentPlaylist.id;
			    	// The four resource ids default to 0 when the extras are missing, and
			    	// getStringArray would then throw Resources.NotFoundException, so expand
			    	// intents must carry all of them.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null filename passes the empty-string test, so if the save flag is set,
			    	// savePlaylist receives null and ends in ERROR_SAVING with an error broadcast.
			    	boolean saveAfterExpanding = (!"".equals(filename) &&
			    			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion started stops here, before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
				        	playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
				        			currentPlaylist.folder);
				        	if (playlistExpander != null) {
				    	    	String[] filesRes = res.getStringArray(filesResId);
				    	    	String[] titlesRes = res.getStringArray(titlesResId);
				    	    	String[] descriptionsRes = res.getStringArray(descriptionsResId);
				    	    	String[] trackTypesRes = res.getStringArray(trackTypesResId);
				    	    	Playlist.PlaylistExpander expander = playlistExpander;
				    	    	// The expander takes the description, title, image and author
				    	    	// from the playlist being expanded.
				    	    	expander.description = currentPlaylist.description;
				    	    	expander.title = currentPlaylist.title;
				    	    	expander.image = currentPlaylist.image;
				    	    	expander.author = currentPlaylist.author;
				    	    	// The four string arrays are passed to the expander as parallel
				    	    	// lists of files, titles, descriptions and track types.
				    	    	playlist = expander
				    	    		.expand(filesRes, titlesRes, descriptionsRes, trackTypesRes).build();
				        	}
						}
					}

			    	// A cancel during expansion takes priority over any playlist that was built.
			    	if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService gets the expanded playlist. The expanded one
			    		// replaces the static current playlist only afterwards.
			    		AudioService.onPlaylistExpanded(playlist);
			    		// Apparently null not possible at this point, but left in for consistency
			    		if (playlist != null) {
				    		Intent broadcastIntent = new Intent();
				    		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
				    		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Set before the broadcast goes out, so receivers calling
				    		// getCurrentPlaylist get the expanded playlist.
				    		setCurrentPlaylist(playlist);
				    		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcaster.sendBroadcast(broadcastIntent);
			    		}

			    		if (saveAfterExpanding) {
			    			// The save runs inside the same intent, so the status goes from
			    			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
			    			savePlaylist(playlist, filename);
			    		}
			    	} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, currentPlaylistId);
			    	}
			    } else {
			    	// With no current playlist there is nothing to expand, and no id to report.
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    }
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the cancel takes
		// effect while the worker thread is still busy. The cancel intent still reaches
		// onHandleIntent through super, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
