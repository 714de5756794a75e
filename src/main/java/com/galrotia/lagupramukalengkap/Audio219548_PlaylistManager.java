/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome as a local broadcast. The current PlaylistStatus is kept in a field and also committed
 * to private SharedPreferences, so other components can poll it through the static helpers
 * readStatus, isBusyLoading, isBusySaving and isExpanding. onHandleIntent dispatches on the intent
 * action. LOAD reads a file through a PlaylistLoader. EXPAND builds a new playlist from the static
 * loadedPlaylist plus four string-array resources and can then save it. SAVE writes
 * loadedPlaylist. Because loadedPlaylist is static, EXPAND and SAVE depend on an earlier
 * successful LOAD or a setLoadedPlaylist call. CANCEL is acted on in onStartCommand, on the main
 * thread, while a job may still be running.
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

public class Audio219548_PlaylistManager extends IntentService
{
	/**
	 * Last value passed to setStatus; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, and read by onStartCommand and onDestroy to cancel the job in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; it is the hand-off between LOAD and later
	 * EXPAND or SAVE jobs.
	 */
	private static Playlist loadedPlaylist;

	
    public Audio219548_PlaylistManager()
    {
        super("Audio219548_PlaylistManager");
    }

    
    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, since that check needs a positive limit.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio219548_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return(intent);
    }
    

	/**
	 * Returns null for a stale, missing, unreadable, cancelled or failed load. For cancelled or
	 * failed loads no status is set here, so the status stays LOADING. Example: with a max age of
	 * 86,400,000 and a file stamped 25 hours earlier, fileAge is 90,000,000, which exceeds the
	 * limit, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				long fileAge;
				// Captured before the load, so time spent reading is not counted in the file's
				// age.
				long now = System.currentTimeMillis();
	
		        loader.load(this, filename);

		        if (!loader.isCancelled() && !loader.hasFailed())
				{
					fileAge = now - loader.timestamp;
					
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if ((maxAgeMillisecs > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told about the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException exc)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exc)
			{
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
    }
    
    
	/**
	 * Stored strings come only from setStatus via status.name(), so they round-trip through
	 * valueOf. When no key is stored yet, UNKNOWN is returned.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if ((prefs != null) && prefs.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
    	
    	return(status);
    }
 

	/**
	 * Shared prefix for the ACTION_ constants built in the static initialisers at the end of the
	 * class.
	 */
	public static String getActionPrefix()
    {
    	return("com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager.");
    }


	/**
	 * Lets a caller provide the playlist that a later EXPAND or SAVE will use, without running a
	 * LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	
	/**
	 * A null playlist, or a null or empty filename, leads to ERROR_SAVING and an error broadcast,
	 * as does an IOException. On success the status becomes SAVED and PLAYLIST_SAVED is sent with
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			error = true;
		}
		else
		{
			// Set before writing, so isBusySaving reports true and onDestroy skips the soft cancel
			// while the save runs.
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the shared loader field lets a CANCEL in onStartCommand reach this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException exc)
				{
					error = true;
					exc.printStackTrace();
				}
			}
		}

		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Updates the field first, then commits synchronously, so another component calling readStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences prefs;

		this.status = status;
		
		prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
     	
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	
    /**
     * Sends the current status name with the error, so receivers can tell which step failed and
     * whether it was a cancellation.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		// Depending on the error status, the method may be called without
		// the caller knowing the filename or playlist ID
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(intent);
    }
    
    
    static Playlist getLoadedPlaylist()
    {
    	return(loadedPlaylist);
    }


	static boolean isExpanding(ContextWrapper wrapper)
    {
    	return(readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }
	
	
	/**
	 * EXPANDING counts as busy here and in isBusySaving, so pollers see the service as occupied
	 * during an expansion, which can end in a save.
	 */
	static boolean isBusyLoading(ContextWrapper wrapper)
    {
    	PlaylistStatus status;
    	boolean result = false;
    	
    	status = readStatus(wrapper);
    	
    	if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
    	{
    		result = true;
    	}
    	
    	return(result);
    }
 

	static boolean isBusySaving(ContextWrapper wrapper)
    {
    	PlaylistStatus status;
    	boolean result = false;
    	
    	status = readStatus(wrapper);
    	
    	if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
    	{
    		result = true;
    	}
    	
    	return(result);
    }
 

	@Override
    public void onCreate()
    {
    	super.onCreate();
    	
    	// onCreate runs before any onHandleIntent call, so every broadcast can use this manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
   }
    
    
	@Override
    public void onDestroy()
    {
		// Saving is different from other operations in that it's not soft-cancelled
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
    }
	

	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order.
	 */
	@Override
    protected void onHandleIntent(Intent intent)
    {
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				String filename;
				long maxAgeMillisecs;
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default is 24 hours, or 86,400,000 ms.
				// createLoadIntent always sets 0 instead.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked after the load returns and takes priority over
					// reporting a null playlist.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent notFoundIntent = new Intent();
						
						notFoundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent.putExtra(EXTRA_STATUS, status.name());
						notFoundIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(notFoundIntent);
					}
					else if (playlist != null)
					{
						Intent successIntent;
						
						successIntent = new Intent();
						successIntent.setAction(ACTION_PLAYLIST_LOADED);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist.
						loadedPlaylist = playlist;
						
						successIntent.putExtra(EXTRA_FILENAME, filename);
						successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	
						broadcastManager.sendBroadcast(successIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist;
				Playlist playlistToExpand;
				Playlist playlistToSave = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename = null;
				boolean saveAfterExpanding = false;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on the shared playlist; if none is set, the job ends with ERROR_EXPANDING
				// and no playlist id.
				playlist = loadedPlaylist;
				
				if (playlist != null)
				{
					String playlistId = playlist.id;
					
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// A null filename passes this check because "".equals(null) is false. It then
					// reaches savePlaylist, which rejects it with ERROR_SAVING.
					saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
						
					playlistToExpand = playlist;
					
					// A cancel that arrives before expansion starts returns at once, so no save
					// follows.
					if (cancelled)
					{
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						playlist = null;
						Resources res = getResources();
						
						if (res != null)
						{
							// The expander gets the source id and folder, then copies the
							// descriptive fields, before the four resource arrays are expanded and
							// built into a new playlist.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
							
							if (expander != null)
							{
								String fileNames[];
								String trackTitles[];
								String trackDescriptions[];
								String trackTypes[];
			
								fileNames = res.getStringArray(filesResId);
								trackTitles = res.getStringArray(titlesResId);
								trackDescriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.title = playlistToExpand.title;
								expander.image = playlistToExpand.image;
								
								playlist = expander.expand(fileNames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand returns, because a cancel can arrive from the main
					// thread while it runs.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
	
						if (playlist != null)
						{
							Intent expandedIntent = new Intent();
							
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlist;
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						if (saveAfterExpanding)
						{
							playlistToSave = playlist;
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				
				// The save runs after the EXPANDED broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (playlistToSave != null)
				{
					savePlaylist(playlistToSave, filename);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				Playlist playlist;
				String filename;
				
				// If loadedPlaylist is null, savePlaylist ends this job with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				playlist = loadedPlaylist;
				
				filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
    }

	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect on the running
	 * job right away. The intent is still passed to super, which queues it, and onHandleIntent
	 * then reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}
			
			stopSelf();			
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}

	
	
	/**
	 * The preferences file name and the status key must stay the same for both setStatus and
	 * readStatus. The extras use a different prefix from the actions.
	 */
	private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219548.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

}
