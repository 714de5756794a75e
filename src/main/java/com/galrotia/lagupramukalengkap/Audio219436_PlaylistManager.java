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

public class Audio219436_PlaylistManager extends IntentService {
	
	// ACTION_x: for internal use by the PlaylistManager
	private static final String actionPrefix = "com.galrotia.lagupramukalengkap.Audio219436.PlaylistManager.";
	static final String ACTION_LOAD   = actionPrefix + "action.LOAD";
	static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	static final String ACTION_SAVE   = actionPrefix + "action.SAVE";
	static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	
	private static final String BROADCAST_LOADED   = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_LOAD_FAIL= actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED    = actionPrefix + "broadcast.PLAYLIST_SAVED";
	public  static final String BROADCAST_ERROR    = actionPrefix + "broadcast.ERROR";	
	
	// Prefix of the EXTRA_x names.
	private static final String extraPrefix = "com.galrotia.lagupramukalengkap.PlaylistManager.";
	
	/** String */
	private static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	/** String */
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	/** String */
	private static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	/** int */
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	/** int */
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	/** int */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	/** int */
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	/** boolean */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	/** long */
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	
	/** Default maximum age of a loaded playlist. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/** Key used in SharedPreferences for storing and loading the playlist status. */
	private static final String STATUS_TAG = "STATUS";
	/**
	 * Drops the trailing dot of actionPrefix, giving
	 * "com.galrotia.lagupramukalengkap.Audio219436.PlaylistManager" as the preferences file name.
	 */
	private static final String SHARED_PREF_NAME = actionPrefix.substring(0, actionPrefix.length() - 1);
	
	// Status of this service.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loader and Expander for Playlists.  Useful for interrupting.	
	private volatile Playlist.PlaylistLoader loader;	
	private volatile Playlist.PlaylistExpander expander;			
	
	// Set when a CANCEL intent arrives.
	private volatile boolean cancelled;
	
	// Local broadcasts of results and errors.
	private LocalBroadcastManager broadcastManager;
	
	// Client's current active playlist.  
	// Static, so that it can be set by this Manager and retrieved by all its Clients.
	private static Playlist currentPlaylist;
	
	/**
	 * Constructor
	 */
	public Audio219436_PlaylistManager() {
		super("Audio219436_PlaylistManager");		
	}
	
	/**
	 * Create and populate a LOAD intent.
	 * @param ctx  Context for the Intent
	 * @param plFileName  File to be loaded
	 * @return  The newly created Intent (note: should call ctx.startService() immediately!)
	 */
	static Intent createLoadIntent(Context ctx, String plFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio219436_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, plFileName);
		// A value of 0 turns off the age check in load(). The 24-hour default applies only when
		// this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no maximum age
		return intent;
	}
	
	/**
	 * Returns the PlaylistManager's prefix for its Action.* constants
	 * @return "com.galrotia.lagupramukalengkap.Audio219436.PlaylistManager."
	 */
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Obtain this Manager's (remembered) status from SharedPreferences
	 * @param ctx  Context for retrieving SharedPreferences
	 * @return this Manager's Status (or the default "UNKNOWN")
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_TAG)) {
			// The stored string must name a PlaylistStatus constant, because valueOf throws
			// IllegalArgumentException for any other name.
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_TAG, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	/**
	 * Set the current Playlist.  To be called by Clients.
	 * @param pl The new Playlist to be set as the "current", or null
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Store given status in SharedPreferences, for future retrieval by other Activities.
	 * @param newStatus The new Status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE); 
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(STATUS_TAG, status.name());
    			// commit() writes synchronously, so a getStatus() call from another component sees
    			// the new status as soon as setStatus returns.
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * For broadcasting an Error event.  Contains the Status and the given Parameters (as Extras).
	 * @param fileName  File Name that was being processed when the error occurred, or null
	 * @param playlistId  Playlist ID that was being processed when the error occurred, or null
	 */
	private void broadcastError(String fileName, String playlistId) {
		// The status travels as its enum name, so receivers must use PlaylistStatus.valueOf to
		// read it back.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Obtain a reference to the client's current active playlist.
	 * @return The current (in memory) Playlist, or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This reads the persisted status, not the volatile field, so any Activity or Service can call
	 * it.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true while Expanding is in progress, or Loading.
	 * @param ctx  Activity, Service or other Context
	 * @return true if Loading or Expanding, else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns true while Expanding or Saving is in progress.
	 * @param ctx  Activity, Service or other Context
	 * @return true if Expanding or Saving, else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
		
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * A save in progress is not interrupted. Only a reading or writing loader outside SAVING is
	 * marked CANCELLED.
	 */
	@Override
    public void onDestroy() {
		// Cancel a running loader (unless saving) and a running expander.
    	if (status != PlaylistStatus.SAVING && loader != null && 
    		(loader.isLoading() || loader.isSaving())) {        
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    	}   		
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}    	       		
        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {		
		// There is nothing to do without an intent.
		if (intent == null) return;
		final String action = intent.getAction();		
		final Resources r;
		
		if (ACTION_LOAD.equals(action)) {			
			setStatus(PlaylistStatus.LOADING);
			// If load intent is successful, send broadcast to BROADCAST_LOADED.
			// If unable, BROADCAST_LOAD_FAIL.
			final String plFile = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);		
			
			if (plFile == null || 
				"".equals(plFile)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(plFile, null);				
			} else {			
				// load() sets STALE, NOT_FOUND, ERROR_LOADING or FRESH itself. The cancellation
				// check below takes priority even when a playlist was returned.
				Playlist pl = load(plFile, maxAge);							
							
				// If loader was cancelled. 
				if (cancelled || 
					loader != null && loader.isCancelled() ||
					expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(plFile, null);
					
				} else if (pl != null) {
					callAfterLoad(pl, plFile);
					
				} else {
		    		// EXTRA_STATUS tells the client the reason. It is whatever load() set, or
		    		// LOADING if the loader reported failure.
		    		Intent intentLoadFail = new Intent();
		    		intentLoadFail.setAction(BROADCAST_LOAD_FAIL);
		    		intentLoadFail.addCategory(Intent.CATEGORY_DEFAULT);
		    		intentLoadFail.putExtra(EXTRA_STATUS, status.name());
		    		intentLoadFail.putExtra(EXTRA_FILENAME, plFile);
		    		broadcastManager.sendBroadcast(intentLoadFail); 
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {			
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist pl = currentPlaylist;
			if (pl != null) {
				Playlist expandedPl = null;
				// The id is kept because error broadcasts report the id the client already holds,
				// not the expanded playlist's id.
				final String oldPlaylistId = pl.id;
				// A missing resource id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so callers must supply all four ids.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAfterExpandingFile = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test, and save() then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(saveAfterExpandingFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));			
				
				if (cancelled) { 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					r = getResources();
					if (r != null) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.folder);
						if (expander != null) {
							String[] files = r.getStringArray(filesId);
							String[] titles = r.getStringArray(titlesId);
							String[] descriptions = r.getStringArray(descriptionsId);
							String[] tracktypes = r.getStringArray(trackTypesId);
							// pl's details are carried over so the expanded playlist keeps them.
							expander.description = pl.description;
							expander.title = pl.title;
							expander.image = pl.image;
							expander.author = pl.author;
							expandedPl = expander.expand(files, titles, descriptions, tracktypes).build();
						}
					}
				}	
					
				if (expander != null && expander.isCancelled()) {
					// If cancelling while in the midst of expanding, notify client!
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					
				} else if (expandedPl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives expandedPl, which callAfterExpand also makes the
					// current playlist.
					AudioService.onPlaylistExpanded(expandedPl);
					
					// This runs before the save, so currentPlaylist is already the expanded
					// playlist. The status then goes EXPANDED, SAVING, SAVED or ERROR_SAVING.
					callAfterExpand(expandedPl, oldPlaylistId);			
					
					// Save the expanded playlist if requested.
					if (saveAfterExpanding) {
						// Save expandedPlaylist, not the unexpanded one.
						save(expandedPl, saveAfterExpandingFile);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}				
      		
			} else {
				// There is no valid "current-Playlist".
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
							
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist is current when the intent is handled. A null playlist
			// or an empty name yields ERROR_SAVING and an error broadcast.
			save(currentPlaylist, fileName);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Not handled here, but in onStartCommand().  
		}
	}

	/**
	 * Load a Playlist from the given file and set the resulting status.
	 * @param plFileName  Name of the file to be loaded
	 * @param maxAgeMillis  maximum acceptable age (since last updated). If exceeded, load() returns null.
	 * @return Playlist or null
	 */
	private Playlist load(String plFileName, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		Playlist pl = null;
		try { 
			long now = System.currentTimeMillis();
			// The time is taken before the read, so the time spent reading never counts toward the
			// playlist's age.
			loader.load(this, plFileName);
			// If cancelled or failed after loading 			
			if (loader.isCancelled() || loader.hasFailed()) return null; 
			
			// If too old
			long age = now - loader.timestamp;
			// A negative age, meaning a timestamp later than now, also counts as stale. Example:
			// with the 86,400,000 ms default, a file written 25 hours ago has an age of
			// 90,000,000, so the result is STALE and null.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null; 
			}			
			
			// FRESH is set before AudioService is notified, so it sees the final status.
			pl = loader.getPlaylist(this);
		
			setStatus(PlaylistStatus.FRESH);		
			AudioService.onPlaylistLoaded(pl);	
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (IOException e) { 
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		
		return pl;
	}
	
	private void callAfterLoad(Playlist pl, String plFileName) {
		if (pl != null) {
			Intent intent = new Intent();
    		intent.setAction(BROADCAST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The playlist is set before the broadcast, so receivers calling getCurrentPlaylist()
    		// get the new one.
    		currentPlaylist = pl;
			intent.putExtra(EXTRA_FILENAME, plFileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);			
		}
	}
	
	private void callAfterExpand(Playlist pl, String plId) {
		if (pl != null) {
			Intent intent = new Intent();
    		intent.setAction(BROADCAST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The current playlist is replaced before broadcasting, for the same reason as in
    		// callAfterLoad.
    		currentPlaylist = pl;
			intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
			broadcastManager.sendBroadcast(intent);			
		}
	}
	
	/**
	 * Save given Playlist to a file.
	 * @param plToSave  The PL to be saved
	 * @param fileToSaveTo  file name (relative) to which the PL will be saved to
	 */
	private void save(Playlist plToSave, String fileToSaveTo) {
		if (plToSave == null ||
			fileToSaveTo == null ||
			"".equals(fileToSaveTo)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Nothing valid to save.
			broadcastError(fileToSaveTo, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The writer is stored in the loader field so that CANCEL can reach it. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(plToSave);
			if (loader == null) return;
			try {
				loader.save(this, fileToSaveTo);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intent = new Intent();
	    		intent.setAction(BROADCAST_SAVED);
	    		intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileToSaveTo);
				broadcastManager.sendBroadcast(intent);
				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileToSaveTo, null);
			}
		}
	}
	
    /**
     * IntentService runs onStartCommand on the main thread before it queues the intent. A CANCEL
     * therefore reaches the loader and expander while onHandleIntent is still busy on the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {            
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// This flag is never reset, so any LOAD or EXPAND already queued on this instance
            	// reports cancellation.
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
        // The CANCEL intent is still queued here and later reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
	
}
