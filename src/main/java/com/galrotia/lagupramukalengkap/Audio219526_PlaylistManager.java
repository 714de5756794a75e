/*
 * Runs load, expand and save requests for one shared playlist on the IntentService worker thread,
 * one at a time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, so other components can read progress through
 * the static status helpers. The playlist lives in a static field: a load or expand replaces it on
 * success, an expand starts from it, and a save writes it to a file. Cancel requests are handled
 * in onStartCommand on the main thread, so they can reach a loader or expander that is busy on the
 * worker thread.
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
 * Loads, expands and saves the current playlist in the background and reports
 * the outcome through local broadcasts.
 */
public class Audio219526_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.";
	/**
	 * Preferences file that holds only the STATUS key, which setStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219526.PlaylistManager";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds status.name() at the time of sending, on NOT_LOADED and ERROR broadcasts.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	private static final String STATUS_TAG = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read these while
	 * onHandleIntent on the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist is shared by every instance and outlives one run of the service
	 * within the process.
	 */
	private static volatile Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request on the main thread and read by the worker before expanding and after
	 * loading.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager manager;
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_TAG)) {
			String statusName = prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(statusName);
		}
		return ret;
	}	
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every later broadcast finds the manager
        // set.
        manager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
	
	public Audio219526_PlaylistManager() {
		// The name is used for the worker thread that runs onHandleIntent.
		super("Audio219526_PlaylistManager");
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                handleActionLoad(fileName, maxAge);
            } else if (ACTION_EXPAND.equals(action)) {
            	// Status is written before the playlist check, so a missing playlist ends as
            	// ERROR_EXPANDING with an error broadcast that has no ID.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = getCurrentPlaylist();
            	if (playlist != null) {
	            	String playlistID = playlist.id; 
	            	// A missing extra gives 0, and all four IDs go to getStringArray, so each must
	            	// name a string-array resource.
	            	final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
	            	// Example: fileName "" gives false whatever the extra says; fileName null with
	            	// the extra true gives true, and savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = (("".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); 
	            	Playlist newPlaylist = null;
	            	// Checked before any resources are read, so a cancel that arrives earlier
	            	// skips the expansion entirely.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError((String) null, playlist.id);
	            		newPlaylist = null;
	            		return;
	            	} else {
	            		if (playlist != null) {
	                		Resources res = getResources(); 
	                		if (res != null) {
	                			// A new expander is stored in the field so a cancel request can
	                			// stop it mid-expansion; id and folder come through the
	                			// constructor and the other metadata is copied below.
	                			expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
	                			if (expander != null) {
	          			    		String[] files = res.getStringArray(filesResID);
	           			    		String[] titles = res.getStringArray(titlesResID);
	           			    		String[] descriptions = res.getStringArray(descriptionsResID);
	           			    		String[] tracktypes = res.getStringArray(trackTypesResID);
	                        		expander.author = playlist.author; 
	                        		expander.description = playlist.description;
	                        		expander.title = playlist.title; 
	                        		expander.image = playlist.image;
	                        		newPlaylist = expander
	                        			.expand(files, titles, descriptions, tracktypes)
	                        			.build();		
	                			}
	                		}                		               		
	            		}
	            	}
	            	// Cancellation is tested before the result, so a cancelled expansion reports
	            	// CANCELLED_EXPANDING even if build returned a playlist.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError((String) null, playlistID);
	            	} else 		
	            	if (newPlaylist != null) {
	            		// AudioService is told first, then the static playlist is replaced before
	            		// the broadcast, so receivers calling getCurrentPlaylist see the expanded
	            		// one.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(newPlaylist);
	            		if (newPlaylist != null) {
	            			Intent expanded = new Intent();
	            			expanded.setAction(PLAYLIST_EXPANDED);
	            			expanded.addCategory(Intent.CATEGORY_DEFAULT);
	            			currentPlaylist = newPlaylist;
	            			expanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	            			manager.sendBroadcast(expanded);                			
	            		}	
	                	// The save runs on the same worker thread after the broadcast, and its
	                	// status overwrites EXPANDED.
	                	if (saveAfterExpanding) {
	                		savePlaylist(newPlaylist, fileName);
	                	}
	            	} else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError((String) null, playlistID);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError((String) null, (String) null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever playlist is current; with none, savePlaylist reports
            	// ERROR_SAVING.
            	final Playlist playlist = getCurrentPlaylist();
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, fileName); 
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
	
    /**
     * The loader wraps the playlist for writing and replaces the loader field. Only IOException is
     * caught; either failure path sets ERROR_SAVING and broadcasts an error carrying fileName when
     * it is not null.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
        	this.loader = new Playlist.PlaylistLoader(playlist);
        	if (this.loader != null) {
        		boolean saveFailed = false;
        		try {
        			loader.save(this, fileName);
        			saveFailed = false;
        		} catch (IOException e) {
        			e.printStackTrace();
        			saveFailed = true;
        		}
        		if (!saveFailed) {
        			setStatus(PlaylistStatus.SAVED);
        			Intent saved = new Intent();
        			saved.setAction(PLAYLIST_SAVED);
        			saved.addCategory(Intent.CATEGORY_DEFAULT);
        			saved.putExtra(EXTRA_FILENAME, fileName);
        			manager.sendBroadcast(saved);        			
        		} else {
        			setStatus(PlaylistStatus.ERROR_SAVING);
        			broadcastError(fileName, null);
        		}
        	}
    	}
    }
    
    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING on those failures. If the loader
     * ends cancelled or failed without throwing, it also returns null but leaves the status as
     * LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
    	this.loader = new Playlist.PlaylistLoader();
    	Playlist.PlaylistLoader current = this.loader;
    	Playlist playlist = null;
    	if (current != null) {
    		PlaylistStatus failure;
    		try {
    			// Taken before the load, so time spent reading the file does not count toward the
    			// playlist's age.
    			final long now = System.currentTimeMillis();
    			loader.load(this, fileName);
    			if (!loader.isCancelled() && !loader.hasFailed()) { // neither cancelled nor failed
    				// Example: with maxAge 86400000 and a copy written 25 h ago, age is 90000000,
    				// so it is STALE. A negative age means the timestamp lies in the future.
    				final long age = now - loader.timestamp;
    				// a positive maxAge rejects copies older than maxAge
                	if (maxAge > 0 && (age < 0 || age > maxAge)) {
                		setStatus(PlaylistStatus.STALE);
                		return null;
                	}
               		// The playlist is built only after the age check passes; FRESH is set before
               		// AudioService is notified.
               		playlist = loader.getPlaylist(this);                    		
               		setStatus(PlaylistStatus.FRESH);
               		AudioService.onPlaylistLoaded(playlist);
               		return playlist;
    			}
    			return playlist;
    		} catch (FileNotFoundException e) {
    			failure = PlaylistStatus.NOT_FOUND;
    		} catch (IOException e) {
    			e.printStackTrace();
    			failure = PlaylistStatus.ERROR_LOADING;
    		}
    		setStatus(failure);
    	}
    	return playlist;
    }
    
    /**
     * The name is checked here, so loadPlaylist always gets a non-empty fileName.
     */
    private void handleActionLoad(String fileName, long maxAge) {
    	if (fileName == null || "".equals(fileName)) {
    		setStatus(PlaylistStatus.ERROR_LOADING);
    		broadcastError(fileName, null);
    		return;
    	}
    	Playlist playlist = loadPlaylist(fileName, maxAge);
    	// Cancellation wins over any result, so a playlist loaded just before a cancel is dropped
    	// and not made current.
    	if (cancelled
    			|| (loader != null && loader.isCancelled())
    			|| (expander != null && expander.isCancelled())) { // cancelled
    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    		broadcastError(fileName, null);
    	} else    	
		if (playlist == null) {
			// Receivers read EXTRA_STATUS to tell why nothing loaded: STALE, NOT_FOUND,
			// ERROR_LOADING, or LOADING when the loader failed without an exception.
			Intent notloaded = new Intent();
           	notloaded.setAction(PLAYLIST_NOT_LOADED);
			notloaded.addCategory(Intent.CATEGORY_DEFAULT);
			notloaded.putExtra(EXTRA_STATUS, status.name());
			notloaded.putExtra(EXTRA_FILENAME, fileName);
        	manager.sendBroadcast(notloaded);        			
		} else {
			Intent loaded = new Intent();
        	loaded.setAction(PLAYLIST_LOADED);
        	loaded.addCategory(Intent.CATEGORY_DEFAULT);
        	// Set before the broadcast so receivers can fetch the loaded playlist with
        	// getCurrentPlaylist.
        	currentPlaylist = playlist;
        	loaded.putExtra(EXTRA_FILENAME, fileName);
        	loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	manager.sendBroadcast(loaded);
		}

    }
    
    /**
     * commit writes synchronously, so a getStatus call on another thread sees the new value as
     * soon as this returns; the field keeps the value for broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_TAG, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Sends the current status field, so callers set the status first.
     */
    private void broadcastError(String fileName, String playlistID) {
		Intent error = new Intent();
    	error.setAction(ERROR);
    	error.addCategory(Intent.CATEGORY_DEFAULT);
    	error.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null) {
    		error.putExtra(EXTRA_FILENAME, fileName);
    	}
    	if (playlistID != null) {
    		error.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	}   			
    	manager.sendBroadcast(error);
    }
    
    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running on the worker thread; the cancel intent is still queued and does nothing in
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		// stop any loading or expanding in progress
        		if ((this.loader != null)) {
        			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if ((this.expander != null)) {
        			this.expander.cancel();
        		}
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The loader is cancelled only if the status is not SAVING, while an unfinished expander is
     * cancelled in any case.
     */
    @Override
    public void onDestroy() {
        // stop unfinished loading and expanding, but let a save complete
    	if (status != PlaylistStatus.SAVING) {
    		if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
        super.onDestroy();
    }

    /**
     * Builds an explicit intent for this service that loads fileName with no age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio219526_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	intent.putExtra(EXTRA_MAX_AGE, 0L); // 0 disables the age check
    	return intent;
    }
}
