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
public class Audio219540_PlaylistManager extends IntentService {

    /**
     * Action strings share this prefix. PREFERENCES_NAME is this prefix without its trailing dot,
     * so changing it also changes where the status is stored.
     */
    private static final String ACTION_BASE =
				"com.galrotia.lagupramukalengkap.Audio219540.PlaylistManager.";
    
    /** Action that specifies that this service should load a
     * playlist. The filename of the playlist should be passed as the extra
     * parameter {@link #EXTRA_FILENAME}. An optional extra parameter {@link
     * #EXTRA_MAX_AGE_MILLISECS} specifies the maximum age of the playlist.
     * <p>
     * If the specified playlist is not found or is stale, this action fails,
     * with the condition stored in the current status. */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    
    /** Action to cancel the current operation. */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    
    /** Action that specifies that this service should save the
     * current playlist in the file specified by the extra parameter
     * {@link #EXTRA_FILENAME}. */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    
    /** Action that specifies that this service should expand the
     * current playlist.
     * <p>
     * The following Android resource IDs must be passed as extra parameters:
     * <ul>
     * <li>{@link #EXTRA_FILES_RES_ID}</li>
     * <li>{@link #EXTRA_TITLES_RES_ID}</li>
     * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
     * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
     * </ul> */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /**
     * Extras use a different prefix from the actions (no "Audio219540" segment). Senders and
     * receivers must use these constants, not literal copies.
     */
    private static final String EXTRA_BASE =
				"com.galrotia.lagupramukalengkap.PlaylistManager.extra.";

    /** Extra parameter that contains the playlist filename (without path). */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    
    /** Extra parameter that contains the name of the current
     * {@link PlaylistStatus}. */
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    
    /** Extra parameter that contains the playlist ID. */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    
    /** Extra parameter to an {@link #ACTION_LOAD} request that specifies the
     * maximum age of the playlist in milliseconds. If the playlist file is
     * older than this, it is considered stale.
     * <p>
     * <b>Note:</b> if this value is not specified, then it defaults to 24
     * hours. If you want to specify no upper limit to the allowable age,
     * then pass -1 for this value. */
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		                           EXTRA_BASE + "MAX_AGE_MILLISECS";
    
    /**
     * Resource ID of the string array of files for ACTION_EXPAND. An absent extra is read as 0,
     * which names no resource.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE +
    		"FILES_RES_ID";
    
    /**
     * Resource ID of the string array of titles for ACTION_EXPAND. An absent extra is read as 0.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE +
    		"TITLES_RES_ID";
    
    /**
     * Resource ID of the string array of descriptions for ACTION_EXPAND. An absent extra is read
     * as 0.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE +
    		"DESCRIPTIONS_RES_ID";
    
    /**
     * Resource ID of the string array of track types for ACTION_EXPAND. An absent extra is read as
     * 0.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE +
    		"TRACK_TYPES_RES_ID";
    
    /** Extra parameter to an {@link #ACTION_EXPAND} that causes the current
     * playlist to be saved under the filename specified by the
     * extra parameter {@link #EXTRA_FILENAME} immediately after
     * expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    				EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    
    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers registered in this
     * process get it.
     */
    private static final String BCAST_BASE =
				"com.galrotia.lagupramukalengkap.Audio219540.PlaylistManager.broadcast.";

    /** Action that indicates that the {@link #ACTION_LOAD} operation failed.
     * The filename of the playlist is passed as the extra parameter
     * {@link #EXTRA_FILENAME}. The current {@link PlaylistStatus}, which
     * contains the error condition, can be obtained from extra parameter
     * {@link #EXTRA_STATUS}. */
    private static final String BCAST_PLAYLIST_NOT_LOADED =
    									BCAST_BASE + "PLAYLIST_NOT_LOADED";
    
    /** Action that indicates that the {@link #ACTION_LOAD} operation
     * succeeded. The filename of the playlist is passed as the  extra
     * parameter {@link #EXTRA_FILENAME}. The ID of the playlist created is
     * passed as the extra parameter {@link #EXTRA_PLAYLIST_ID}. */
    private static final String BCAST_PLAYLIST_LOADED =
    									BCAST_BASE + "PLAYLIST_LOADED";
    
    /** Action that indicates that the {@link #ACTION_SAVE} operation
     * succeeded. The filename of the playlist is passed as the extra parameter
     * {@link #EXTRA_FILENAME}. */
    private static final String BCAST_PLAYLIST_SAVED = 
    							BCAST_BASE + "PLAYLIST_SAVED";
    
    /** Action that indicates that the {@link #ACTION_EXPAND} operation
     * succeeded. The ID of the expanded playlist is passed as the extra
     * parameter {@link #EXTRA_PLAYLIST_ID}. */
    private static final String BCAST_PLAYLIST_EXPANDED = BCAST_BASE + 
    										         "PLAYLIST_EXPANDED";
    
    /** Action that indicates that an operation failed or was cancelled. */
    private static final String BCAST_ERROR = BCAST_BASE + "ERROR";
    
    /** Name of the preferences file in which to store {@link
     * PlaylistStatus}. */
    private static final String PREFERENCES_NAME = ACTION_BASE.substring(0,
    								ACTION_BASE.length() - 1);
    
    /** Parameter that stores the play list status. */
    private static final String PREF_STATUS = "STATUS";

    /** Defines the current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * These are volatile because ACTION_CANCEL and onDestroy run on the main thread, while
	 * onHandleIntent runs on the worker thread and uses these objects.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by ACTION_CANCEL and never cleared here. Once it is set, a later LOAD on this
	 * instance ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate. Every broadcast path uses it, so none may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	/** The playlist that was loaded/expanded most recently by an {@link
	 * #ACTION_LOAD} or {@link #ACTION_EXPAND} action, respectively.
	 */
	private static Playlist currentPlaylist;

	/** Create a new action request for this service to load
	 * a playlist. The filename of the playlist is passed as the extra
	 * parameter {@link #EXTRA_FILENAME}; the age of the playlist is not
	 * checked.
	 * 
	 * @param context
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness check, because loadPlaylist compares age only
        // when maxAge > 0.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                    						Audio219540_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// don't check age
        return loadIntent;
	}
	
	/** Convenience method to centralize the code for loading a playlist.
	 * The outcome is recorded in the current status.
	 * 
	 * @param filename specifies the playlist
	 * @param maxAge specifies the oldest permissible data
	 * @return loaded and built {@link Playlist} object, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	
		// Stays null on failure, staleness or cancellation. The caller tells these apart through
		// the status and the loader state.
		Playlist result = null;		// result to be returned
		
		// Create the playlist loader
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return result;
		}
		
		// Load and build the playlist.
		
		try {
			// Age is measured from this moment, before the load runs.
			long time = System.currentTimeMillis();		// time load starts
			playlistLoader.load(this, filename);
			
			// A loader that is still active or is cancelled yields no playlist, and the status is
			// left as the caller set it.
			if (!playlistLoader.isRunning() && !playlistLoader.isCancelled()) {
				long age = time - playlistLoader.timestamp;
				// Example: maxAge 86,400,000 (one day) and loadedAtMillis 90,000,000 ms before
				// time gives STALE. A negative age, meaning loadedAtMillis is later than time, is
				// also STALE. A maxAge of 0 or -1 skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// FRESH is stored only after build returns. AudioService is notified after the
					// status change.
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch (FileNotFoundException eF) {
			// This handler must come before the IOException handler, because FileNotFoundException
			// is an IOException. In the other order the code does not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException eO) {
			eO.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	
	/** Returns the current playlist status as stored in local shared
	 * preferences.
	 * @param context
	 * @return current status of play list processing (see {@link
	 * PlaylistStatus}). If the status cannot be determined
	 * {@link PlaylistStatus#UNKNOWN} is returned.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		// Returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences
								(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(
									preferences.getString(PREF_STATUS,
											PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/** Returns the action name prefix.
	 * 
	 * @return action base
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/** Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Convenience method to centralize the code that saves a playlist.
	 * 
	 * @param playlist  to be saved
	 * @param filename  to save it under
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// A missing playlist or an empty filename fails before SAVING is stored. Receivers get
		// ERROR with status ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
		}
        // This covers the save-after-expanding path. onDestroy checks SAVING so that it does not
        // cancel a file write in progress.
        setStatus(PlaylistStatus.SAVING);
        
    	// Create the playlist loader
    	
    	playlistLoader = new Playlist.PlaylistLoader(playlist);
    	if (playlistLoader == null) {
    		return;
    	}
		
		// Save the playlist
		
		try {
			// keeps the IOException handler below reachable
			if (false) {
				throw (IOException) null;
			}
			playlistLoader.save(this, filename);
			
			// If we get here, the operation succeeded. Broadcast it.
			
            setStatus(PlaylistStatus.SAVED);
            // SAVED is committed before the broadcast, so a receiver that calls getStatus sees it.
            Intent savedAction = new Intent();
            savedAction.setAction(BCAST_PLAYLIST_SAVED).
                            addCategory(Intent.CATEGORY_DEFAULT).
                            putExtra(EXTRA_FILENAME, filename);
            // Broadcast to any receivers
            broadcastManager.sendBroadcast(savedAction);
		}
		catch (IOException eO) {
			eO.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		}
	}
    
    /** Update current playlist status stored in local shared preferences. */
    private void setStatus(PlaylistStatus status) {
    	// broadcastError reads the field. The static queries read the preferences copy, so both
    	// must be updated together.
    	this.status = status;
    	SharedPreferences preferences = getSharedPreferences
    							(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (preferences != null) {
    		SharedPreferences.Editor editor = preferences.edit();
    		if (editor != null) {
    			editor.putString(PREF_STATUS, status.name());
    			// commit writes synchronously, so the new status is persisted before any broadcast
    			// that follows.
    			editor.commit();
    		}
    	}
    }
    
    /**
     * Sends the current status field, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String playlistId) {
    	final Intent badAction = new Intent();
    	badAction.setAction(BCAST_ERROR).
    	         addCategory(Intent.CATEGORY_DEFAULT).
    	         putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		badAction.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		badAction.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        // Broadcast to any receivers
        broadcastManager.sendBroadcast(badAction);

    }

	/**
	 * This static is shared by every service instance and reader in the process, and is assigned
	 * without synchronization.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	/**
	 * These queries read the persisted status. A status left at EXPANDING or LOADING stays that
	 * way until the next setStatus, even across restarts.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	/////////////////////////////////////////////////////
	// Override Android life cycle methods
	/////////////////////////////////////////////////////
	
    public Audio219540_PlaylistManager() {
        // Name of the worker thread.
        super("Audio219540_PlaylistManager");
    }
 	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.
									 getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is left alone so the file write can finish.
		// Otherwise an active load or save is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = 
                		Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles one intent at a time on its worker thread, so these actions never
        // overlap. Cancellation is therefore handled in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // The default 24*60*60*1000 = 86,400,000 is computed as an int and then widened.
                // It fits, but a large enough multiple of days would overflow before widening.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default limit is one day (in milliseconds)
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                											24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist records STALE, NOT_FOUND, ERROR_LOADING or FRESH in the status.
                Playlist playlist = loadPlaylist(filename, maxAge);
               	/* If this operation was cancelled, broadcast the fact that
               	 * the operation was cancelled.
            	 */
                if (cancelled || (playlistLoader != null && 
                								playlistLoader.isRunning())
                			|| (playlistExpander != null &&
                				 playlistExpander.isCancelled())) {
					// This overwrites any status loadPlaylist stored, including FRESH, and the
					// loaded playlist is not published.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
                }
                
                // currentPlaylist is replaced before the broadcast, so receivers can fetch it with
                // getCurrentPlaylist.
                if (playlist != null) {
                	if (playlist != null) {
	                	Intent loadedAction = new Intent();
	                    loadedAction.setAction(BCAST_PLAYLIST_LOADED).
	                                    addCategory(Intent.CATEGORY_DEFAULT);
	                	// Keep a local copy of the loaded playlist.
	                	currentPlaylist = playlist;
	                    loadedAction.putExtra(EXTRA_FILENAME, filename);
	                    loadedAction.putExtra(EXTRA_PLAYLIST_ID,
	                    						playlist.id);
	                    // Broadcast to any listeners
	                    broadcastManager.sendBroadcast(loadedAction);
                	}
                }
                else {
                	// The extra carries the status loadPlaylist stored, so receivers can tell a
                	// stale playlist from a missing or unreadable one.
                	Intent notLoadedAction = new Intent();
                	notLoadedAction.setAction(BCAST_PLAYLIST_NOT_LOADED).
                	         addCategory(Intent.CATEGORY_DEFAULT).
                	         putExtra(EXTRA_STATUS, status.name()).
                	         putExtra(EXTRA_FILENAME, filename);
                    // Broadcast to any receivers
                    broadcastManager.sendBroadcast(notLoadedAction);

                }
            }
            /* Expand the current playlist. The resource IDs for files, titles,
             * descriptions and track types are passed as extra parameters.
             */
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
            	Resources res;
            	// The static field is read once here, so a concurrent setCurrentPlaylist does not
            	// change the input during expansion.
            	Playlist iPlaylist = currentPlaylist;
            	if (iPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	Playlist oPlaylist = null;
            	// The ID is kept for error broadcasts after expansion.
            	String playlistId = iPlaylist.id;
            	String[] files;
            	String[] titles;
            	String[] descriptions;
            	String[] trackTypes;
            	int filesResId;
            	int titlesResId;
            	int descriptionsResId;
            	int trackTypesResId;
            	String filename;
            	boolean saveAfterExpanding = false;
            	
            	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	descriptionsResId = intent.getIntExtra(
            			EXTRA_DESCRIPTIONS_RES_ID, 0);
            	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
            			0);
            	filename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null filename passes this test. savePlaylist then rejects it with
            	// ERROR_SAVING.
            	if (!"".equals(filename)) {
                	saveAfterExpanding = intent.getBooleanExtra
            			(EXTRA_SAVE_AFTER_EXPANDING, false);
            	}
            	/* If this operation was cancelled, broadcast the fact that
            	 * the operation was cancelled.
            	 */
            	if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, iPlaylist.id);
					return;
				}
            	else if ((res = getResources()) != null) {
	            	// The field is replaced so that ACTION_CANCEL and onDestroy reach this
	            	// expander.
	            	playlistExpander = new Playlist.PlaylistExpander(
	            			iPlaylist.id, iPlaylist.folder);
	            	if (playlistExpander != null) {
	            		// Each ID must name a string-array resource. The four arrays are passed to
	            		// expand in this order.
	            		files = res.getStringArray(filesResId);
	            		titles = res.getStringArray(titlesResId);
	            		descriptions = res.getStringArray(descriptionsResId);
	            		trackTypes = res.getStringArray(trackTypesResId);
	            		/* Initialize the new playlist expander object with the
	            		 * current playlist's metadata.
	            		 */
	            		playlistExpander.description = iPlaylist.description;
	            		playlistExpander.title = iPlaylist.title;
	            		playlistExpander.image = iPlaylist.image;
	            		playlistExpander.author = iPlaylist.author;
	            		oPlaylist = playlistExpander.expand
	            			(files, titles, descriptions, trackTypes).build();
	            	}
            	}
            	/* If this operation was cancelled, playlistExpander will not be
            	 * null and will report the cancellation. In this case,
            	 * broadcast the fact that the operation was cancelled.
            	 */
            	if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Cancellation takes precedence over a built result. oPlaylist is then
					// discarded and currentPlaylist is unchanged.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

            	// If we got here with a playlist, then expanding succeeded.
            	if (oPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
            		AudioService.onPlaylistExpanded(oPlaylist);
                	// Keep a local copy of the expanded playlist.
                	if (oPlaylist != null) {
	                	Intent expandedAction = new Intent();
	                	expandedAction.setAction(BCAST_PLAYLIST_EXPANDED).
	                	               addCategory(Intent.CATEGORY_DEFAULT);
	                	// currentPlaylist is replaced before the broadcast.
	                	currentPlaylist = oPlaylist;
	                	expandedAction.putExtra(EXTRA_PLAYLIST_ID,
	                			oPlaylist.id);
	                    // Broadcast to any listeners
	                    broadcastManager.sendBroadcast(expandedAction);
	                }
                	// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED and then
                	// SAVED or ERROR.
                	if (saveAfterExpanding) {
                		savePlaylist(oPlaylist, filename);
                	}
                }
            	else {
            		// Reached when getResources returned null or build returned null.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
            	}
            }
            /* Save the current playlist in a file. The filename is passed as
             * the extra parameter EXTRA_FILENAME.
             */
            else if (ACTION_SAVE.equals(action)) {
                // If no playlist has been loaded or expanded, savePlaylist ends with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra
                								(EXTRA_FILENAME));
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread, so it takes effect while onHandleIntent is still
            // busy. The flags reach the worker through the volatile fields.
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
    			if (playlistLoader != null) {
                    playlistLoader.state = 
                    		Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (playlistExpander != null) {
    				playlistExpander.cancel();
    			}
    			// Stopping leads to onDestroy, which also cancels an expander that is still
    			// running or queued.
    			stopSelf();
            }
        }
		// The cancel intent is still queued and later reaches onHandleIntent, where it matches no
		// action.
		return super.onStartCommand(intent, flags, startId);
	}
}
