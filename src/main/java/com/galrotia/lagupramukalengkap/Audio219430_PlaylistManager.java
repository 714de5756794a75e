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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread. 
 */
public class Audio219430_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix. Extra keys use extra_prefix
	 * instead, which lacks the Audio219430 segment, so the two prefixes are not interchangeable.
	 */
	private static final String action_prefix = "com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager.";

	/** Prefix of the {@link Intent} extra keys used by this Service. */
	private static final String extra_prefix = "com.galrotia.lagupramukalengkap.PlaylistManager.";

	/** Name of the shared preferences holding the status of this Service. */
	private static final String prefs_name = "com.galrotia.lagupramukalengkap.Audio219430.PlaylistManager";
	
	/** 
	 * An {@link Intent} action value that signals this Service to load a playlist.
	 * Usage: 
	 * <pre>
	 * Intent intent = Audio219430_PlaylistManager.createLoadIntent(context, playlistFilename);
	 * context.startService(intent);
	 * </pre>
	 * 
	 * @see #createLoadIntent(Context, String)
	 */	
	private static final String action_load = action_prefix + "action.LOAD";

	/** 
	 * An {@link Intent} action value that signals this Service to expand a playlist.
	 */	
	private static final String action_expand = action_prefix + "action.EXPAND";

	/** 
	 * An {@link Intent} action value that signals this Service to save a playlist.
	 */	
	private static final String action_save = action_prefix + "action.SAVE";

	/** 
	 * An {@link Intent} action value that signals this Service to cancel whatever tasks
	 * it may be performing.
	 */	
	private static final String action_cancel = action_prefix + "action.CANCEL";

	/**
     * An {@link Intent} action value that signals this Service has loaded a playlist.
     */
    private static final String broadcast_loaded = action_prefix + "broadcast.PLAYLIST_LOADED";
	
    /**
     * An {@link Intent} action value that signals this Service has failed to load a playlist.
     */
    private static final String broadcast_not_loaded = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An {@link Intent} action value that signals this Service has expanded a playlist.
     */
    private static final String broadcast_expanded = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * An {@link Intent} action value that signals this Service has failed a task.
     */
    private static final String broadcast_error = action_prefix + "broadcast.ERROR";
    
    /**
     * An {@link Intent} action value that signals this Service has saved a playlist.
     */
    private static final String broadcast_saved = action_prefix + "broadcast.PLAYLIST_SAVED";
    
    /**
     * An {@link Intent} extra key for the name of a file to load from.
     */
    private static final String extra_filename = extra_prefix + "extra.FILENAME";
    
	/**
     * An {@link Intent} extra key for the resource ID of an array of track files.
     */
	private static final String extra_files_resid = extra_prefix + "extra.FILES_RES_ID";
    
	/**
     * An {@link Intent} extra key for the resource ID of an array of track titles.
     */
	private static final String extra_titles_resid = extra_prefix + "extra.TITLES_RES_ID";

	/**
     * An {@link Intent} extra key for the resource ID of an array of track descriptions.
     */
    private static final String extra_descriptions_resid = extra_prefix + "extra.DESCRIPTIONS_RES_ID";

	/**
     * An {@link Intent} extra key for the resource ID of an array of track file types.
     */
	private static final String extra_track_types_resid = extra_prefix + "extra.TRACK_TYPES_RES_ID";

	/**
     * An {@link Intent} extra key for a flag signalling whether this Service should save a 
     * playlist after it is expanded.
     */
	private static final String extra_save_after_expanding = extra_prefix + "extra.SAVE_AFTER_EXPANDING";
	
    /**
     * An {@link Intent} extra key for a unique identifier of a loaded or expanded playlist.
     */
    private static final String extra_playlist_id = extra_prefix + "extra.PLAYLIST_ID";
    
    /**
     * An {@link Intent} extra key indicating the current status of this Service.
     * @see PlaylistStatus
     */
    private static final String extra_status = extra_prefix + "extra.STATUS";

    /** 
     * An {@link Intent} extra key indicating the maximum age of a playlist in a file 
     * after which the playlist is deemed to be too old for use.
     */
    private static final String extra_max_age_millisecs = extra_prefix + "extra.MAX_AGE_MILLISECS";

    /** The {@link PlaylistStatus} of this Service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Whether the current task should stop. */
    private volatile boolean cancelled;

    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Assigned in onCreate, so it is null before then. Broadcasts sent through it stay inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio219430_PlaylistManager() {
        super("Audio219430_PlaylistManager");
    }

    public static String getActionPrefix() {
    	return action_prefix;
    }
    
    /**
     * Utility method for creating an {@link Intent} that starts this {@link Service} and 
     * tells it to load the given playlist.
     * 
     * Note: the {@link Intent} is created with action {@link #action_load}.
     * 
     * @param context
     * @param playlistFilename	name of file to load playlist from.
     * 
     * @return an {@link Intent} telling <code>context</code> to start the {@link Audio219430_PlaylistManager} 
     * service and load the playlist in <code>filename</code>.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = new Intent(action_load, null, context, Audio219430_PlaylistManager.class);
		loadIntent.putExtra(extra_filename, playlistFilename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through
        // this intent is accepted however old it is.
        loadIntent.putExtra(extra_max_age_millisecs, 0L);
		return loadIntent;
    }

    /** Returns the currently-loaded playlist. */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /** Sets the currently-loaded playlist. */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * Reads the status persisted by setStatus, so callers outside this Service see the last stored
     * state. Returns UNKNOWN when nothing has been stored yet. The stored string must be a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences s = ctx.getSharedPreferences(prefs_name, MODE_PRIVATE);

        if(!(null == s || !s.contains("STATUS"))) {
    		status = PlaylistStatus.valueOf(s.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}

    	return status;
    }

    static boolean isLoading(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. The status
     * set here is what the caller later broadcasts.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	
		if(null != loader) {
	    	try {
	    		// The time is taken before the load, so time spent reading the file is not counted
	    		// in the age.
	    		long now = System.currentTimeMillis();
	    		
				loader.load(this, playlistFilename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
		        	long ageInMilliseconds = now - loader.timestamp;
		        	// The check runs only when maxAgeMillisecs > 0. A timestamp in the future also
		        	// counts as stale. Example: max 86,400,000 ms and a file written 25 h ago
		        	// gives an age of 90,000,000 ms, so the status is STALE and the result is
		        	// null.
		        	if(0 < maxAgeMillisecs && (ageInMilliseconds < 0 || ageInMilliseconds > maxAgeMillisecs)) {
		        		setStatus(PlaylistStatus.STALE);
		        		return null;
		        	}
	
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Inform the AudioService of the loaded playlist.
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, writes nothing and is reported as
    	// ERROR_SAVING.
    	if(null != playlist && null != filename && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	
			// The save runs through the loader field, so a cancel from onStartCommand reaches it.
			// onDestroy leaves it running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	
			if(null != loader) {
	    		try {
					loader.save(this, filename);
	    		} catch (IOException e) {					
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
					return;
					
	    		}
				
	    		// SAVED is set before the broadcast, so listeners that query getStatus see the
	    		// final state.
	    		setStatus(PlaylistStatus.SAVED);

	    		// Notify anyone listening, that the playlist has been saved.
	        	Intent savedIntent = new Intent();
	        	
	        	savedIntent.setAction(broadcast_saved);
	        	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

	        	savedIntent.putExtra(extra_filename, filename);

	        	broadcaster.sendBroadcast(savedIntent);
	    	}
    	} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
        SharedPreferences s = getSharedPreferences(prefs_name, MODE_PRIVATE);
        
        if(null != s) {
            SharedPreferences.Editor e = s.edit();
            
            if(null != e) {
            	// The key must match the one read in getStatus.
            	e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

	private void broadcastError(String filename, String playlistID) {
    	Intent errorIntent = new Intent();
    	
    	errorIntent.setAction(broadcast_error);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	// Carries whatever status was set last, so callers must call setStatus before
    	// broadcastError.
    	errorIntent.putExtra(extra_status, status.name());
    	
    	if(null != filename) {
    		errorIntent.putExtra(extra_filename, filename);
    	}
    	
    	if(null != playlistID) {
        	errorIntent.putExtra(extra_playlist_id, playlistID);
    	}

    	broadcaster.sendBroadcast(errorIntent);
	}

    /**
     * Static, so the loaded playlist outlives this IntentService, which stops once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;
    
    /** Creates a PlaylistManager. */
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// Cancel any running loads.
		if(status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			// A save in progress is not cut off when the Service is destroyed.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if(null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction(); 
            
            if(action_load.equals(action)) {
            	// This intent is to load a playlist.
            	
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(extra_filename);
            	
            	// Only load the playlist file if it is fresh (TTL has not expired).
            	long maxAgeMillisecs = intent.getLongExtra(extra_max_age_millisecs, 1 * 24 * 60 * 60 * 1000);
            	
            	if(null == filename || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	// maxAgeMillisecs falls back to one day (24*60*60*1000 = 86,400,000 ms) only
	            	// when the extra is absent. createLoadIntent always sets it to 0.
	            	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

	            	// Cancellation takes priority over a returned playlist and is reported as
	            	// CANCELLED_LOADING.
	            	if(cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	            	} else if(null != playlist) {
	                	if(null != playlist) {
	    		        	// Notify anyone listening, that the playlist has been loaded.
	    		        	Intent loadedIntent = new Intent();
	    		        	
	    		        	loadedIntent.setAction(broadcast_loaded);
	    		        	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        	
	    		        	// Set the current Playlist.
	    		        	currentPlaylist = playlist;

	    		        	loadedIntent.putExtra(extra_filename, filename);
	    		        	loadedIntent.putExtra(extra_playlist_id, playlist.id);
	    		
	    		        	broadcaster.sendBroadcast(loadedIntent);
	                	}
	            	} else {
	            		// Notify anyone listening, that the playlist has failed to load.
	        	    	Intent errorIntent = new Intent();
	        	    	
	        	    	errorIntent.setAction(broadcast_not_loaded);
	        	    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

	            		// The status tells listeners why the load failed: STALE, NOT_FOUND or
	            		// ERROR_LOADING. It stays LOADING when the loader failed without throwing.
	            		errorIntent.putExtra(extra_status, status.name());
	            		errorIntent.putExtra(extra_filename, filename);
	    		
	        	    	broadcaster.sendBroadcast(errorIntent);
	            	}
            	}
            } else if(action_expand.equals(action)) {
            	// This intent is to expand a playlist.

            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// This local shadows the static field, so writes to the field in this branch must
            	// use the class-qualified name.
            	Playlist currentPlaylist = getCurrentPlaylist();

            	if(null != currentPlaylist) {
	            	String currentPlaylistID = currentPlaylist.id;
	            	
	            	Playlist expandedPlaylist = null;
	            	
	            	// All four IDs must be supplied. 0 is not a valid resource ID, so
	            	// getStringArray would throw Resources.NotFoundException.
	            	int filesResID = intent.getIntExtra(extra_files_resid, 0);
	            	int titlesResID = intent.getIntExtra(extra_titles_resid, 0);
	            	int descriptionsResID = intent.getIntExtra(extra_descriptions_resid, 0);
	            	int trackTypesResID = intent.getIntExtra(extra_track_types_resid, 0);
	            	String filename = intent.getStringExtra(extra_filename);
	            	// A null filename passes this test. savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false);

	            	// A cancel received before expansion starts skips the expansion entirely.
	            	if(cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylist.id);
	            		
	            		expandedPlaylist = null;
	            		return;
	            	} else if(null != currentPlaylist) {
		            	Resources resources = getResources();
		            	
		            	if(null != resources) {
	            		expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
	            		
	            		if(null != expander) {
			            	String[] files = resources.getStringArray(filesResID);
			            	String[] titles = resources.getStringArray(titlesResID);
			            	String[] descriptions = resources.getStringArray(descriptionsResID);
			            	String[] trackTypes = resources.getStringArray(trackTypesResID);
			            	        		            
			            	expander.description = currentPlaylist.description;
			            	expander.title = currentPlaylist.title;
			            	expander.author = currentPlaylist.author;
			            	expander.image = currentPlaylist.image;
			            	
				            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	            		}
		            	}
	            	}
		            
		            // A cancel during expansion discards any built playlist, and the current
		            // playlist stays unchanged.
		            if(null != expander && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, currentPlaylistID);
	            		
	            		expandedPlaylist = null;
		            } else if(null != expandedPlaylist) {
	            		// Replace the reference to the currently-loaded Playlist, with the superset
	            		// Playlist.
	            		setStatus(PlaylistStatus.EXPANDED);

	            		// Inform the AudioService that the current Playlist has been expanded.
	            		AudioService.onPlaylistExpanded(expandedPlaylist);
	            		
	                	if(null != expandedPlaylist) {
	    		        	// Notify anyone listening, that the playlist has been expanded.
	    		        	Intent expandIntent = new Intent();
	    		        	
	    		        	expandIntent.setAction(broadcast_expanded);
	    		        	expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		        	
	    		        	// Set the current Playlist.
	    		        	Audio219430_PlaylistManager.currentPlaylist = expandedPlaylist;

	    		        	expandIntent.putExtra(extra_playlist_id, expandedPlaylist.id);
	    		
	    		        	broadcaster.sendBroadcast(expandIntent);
	                	}
	                	
	                	// The save runs after the EXPANDED broadcast, so the status then moves on
	                	// to SAVING and then SAVED or ERROR_SAVING.
	                	if(saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, filename);
	                	}
	                
	                } else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, currentPlaylistID);
	                	
	                }
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if(action_save.equals(action)) {
            	// A missing playlist or filename ends as ERROR_SAVING with an error broadcast.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(extra_filename));
                
            } else if(action_cancel.equals(action)) {
        		// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			
			// Cancel is handled here because onHandleIntent runs queued intents one at a time, so
			// a cancel would otherwise wait behind the task it should stop.
			if(action_cancel.equals(action)) {
				cancelled = true;
				
				if(null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(null != expander) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		// The cancel intent is still queued as well, and is ignored when onHandleIntent reaches
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
