/*
 * Runs playlist work on a background worker thread: it loads a playlist file, expands it from
 * resource string arrays, and saves it. The result is kept in a static current playlist that the
 * rest of the app reads through getCurrentPlaylist. onHandleIntent takes LOAD, EXPAND and SAVE
 * intents one at a time. Each step records progress with setStatus in private shared preferences,
 * so static helpers such as readStatus can report it without a service instance. Each step ends
 * with a local broadcast: loaded, not loaded, expanded, saved or error. EXPAND works on whatever
 * currentPlaylist holds, so a LOAD or setCurrentPlaylist must come first, while CANCEL skips the
 * queue in onStartCommand.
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

public class Audio219499_PlaylistManager extends IntentService
{
	/**
	 * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylistFile, so a readable file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent( Context context, String playlistFilename )
	{
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio219499_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, playlistFilename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		return readStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored something; setStatus stores status.name(), so
	 * valueOf maps the stored string back to the same constant.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
		if ( sharedPrefs != null && sharedPrefs.contains( PLAYLIST_STATUS_PREF_KEY ) )
		{
			status = PlaylistStatus.valueOf( sharedPrefs.getString( PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}

	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = readStatus( contextWrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Static, so it outlives each service instance; replaced after a successful load or expansion
	 * and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by CANCEL and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; broadcasts put its name into EXTRA_STATUS and onDestroy
	 * checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio219499_PlaylistManager()
	{
		super( "Audio219499_PlaylistManager" );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// CANCEL is caught here because IntentService queues intents, so in onHandleIntent it
		// would only run after the current job had finished; marking the loader and expander lets
		// their running work see the cancel, and stopSelf ends the service.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) )
		{
			cancelled = true;

			if ( loader != null )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if ( expander != null )
				expander.cancel();
			
			stopSelf();
		}
		// The CANCEL intent still goes on to the queue, where onHandleIntent does nothing with it.
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// get the broadcast manager instance
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left running so the file write is not cut short; otherwise a
		// running load or save is marked cancelled, as is a pending or running expansion.
		if ( status != PlaylistStatus.SAVING )
			if ( loader != null && ( loader.isLoading() || loader.isSaving() ) )
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );

				String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
				// Falls back to one day when the extra is absent; createLoadIntent always sends 0
				// instead.
				long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS );

				if ( playlistFilename == null || "".equals( playlistFilename ) )
				{
					// Status must be set before broadcastError, because the broadcast reads
					// status.name() into EXTRA_STATUS.
					setStatus( PlaylistStatus.ERROR_LOADING );

					broadcastError( playlistFilename, null );

					return;
				}

				// load the playlist
				Playlist playlist = loadPlaylistFile( playlistFilename, maxAgeMillisecs );
				// A cancel that arrived during the load wins over any result: the playlist is
				// dropped and CANCELLED_LOADING is reported.
				if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
		
					broadcastError( playlistFilename, null );
		
					return;
				}
				if ( playlist != null )
				{
					if ( playlist != null )
					{
						// let anyone listening know we've loaded the playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// add the filename of the playlist we just loaded
						currentPlaylist = playlist;
						broadcastIntent.putExtra( EXTRA_FILENAME, playlistFilename );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
				else
				{
					// let anyone listening know the playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// status here holds the reason loadPlaylistFile left, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, playlistFilename );
					broadcastManager.sendBroadcast( broadcastIntent );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist expandedPlaylist = null;
				// Expansion uses the static current playlist; with none it goes to the final else,
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				String currentPlaylistId = null;
				if ( playlist != null )
				{
					currentPlaylistId = playlist.id;

					// get the resource ids
					int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesResId = intent.getIntExtra( EXTRA_TITLES_RID_ID, 0 );
					int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// Needs both the flag and a filename other than empty; a null filename passes
					// this test and savePlaylist then rejects it with ERROR_SAVING.
					boolean savePlaylist = !"".equals( filename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					if ( cancelled )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
					else if ( playlist == null )
						;
					else
					{
						Resources resources = getResources();
						if ( resources != null )
						{
							// Stored in the field so a CANCEL handled in onStartCommand can reach
							// it while expand runs.
							expander = new Playlist.PlaylistExpander( playlist.id, playlist.folder );
	
							if ( expander != null )
							{
								String[] files = resources.getStringArray( filesResId );
								String[] titles = resources.getStringArray( titlesResId );
								String[] descriptions = resources.getStringArray( descriptionsResId );
								String[] trackTypes = resources.getStringArray( trackTypesResId );
	
								// The expander is constructed from id and folder only, so the other
								// metadata is copied across here.
								expander.description = playlist.description;
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.image = playlist.image;
	
								// The four arrays are passed in the same order as their resource
								// ids, and build() turns the expander's result into a Playlist.
								expandedPlaylist = expander.expand( files, titles, descriptions, trackTypes ).build();
							}
						}
					}
				
					// Checked after expand returns, so a cancel during expansion throws away its
					// result.
					if ( expander != null && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					}
						
					if ( expandedPlaylist != null )
					{
						setStatus( PlaylistStatus.EXPANDED );
		
						// notify the audio service
						AudioService.onPlaylistExpanded( expandedPlaylist );
		
						if ( expandedPlaylist != null )
						{
							// let anyone listening know we've expanded the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
		
						if ( savePlaylist )
						{
							// Runs on this same worker thread after the broadcast, moving status
							// on to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else
					{
						// expanding failed, so the status is not EXPANDED
						setStatus( PlaylistStatus.ERROR_EXPANDING );

						broadcastError( null, currentPlaylistId );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, currentPlaylistId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) )
			{
				setStatus( PlaylistStatus.SAVING );				
				// savePlaylist sets SAVING again and rejects a null current playlist or a missing
				// filename.
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action ) )
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is new enough, otherwise null with the
	 * reason left in status. Example: maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
	 * now give an age of 90000000, which is over the limit, so STALE and null; a timestamp in the
	 * future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylistFile( String playlistFilename, long maxAgeMillisecs )
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if ( loader != null )
		{
			try
			{
				// Taken before load, so time spent loading does not count toward the age.
				long now = System.currentTimeMillis();

				loader.load( this, playlistFilename );

				if ( loader.isCancelled() || loader.hasFailed() )
					return playlist;

				long playlistAgeMillisecs = now - loader.timestamp;
				if ( maxAgeMillisecs > 0L && ( playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxAgeMillisecs ) )
				{
					setStatus( PlaylistStatus.STALE );
				}
				else
				{
					playlist = loader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );

					AudioService.onPlaylistLoaded( playlist );
				}
			}
			catch ( FileNotFoundException e )
			{
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// before the general one for NOT_FOUND to be reported.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();

				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a loader built around it, ending in SAVED with a PLAYLIST_SAVED
	 * broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist( Playlist playlist, String playlistFilename )
	{
		if ( playlist == null || playlistFilename == null || "".equals( playlistFilename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( playlistFilename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			
			// Replaces the loader field, so onDestroy and CANCEL act on this save; onDestroy
			// leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader( playlist );

			if ( loader != null )
			{
				try
				{
					loader.save( this, playlistFilename );
					setStatus( PlaylistStatus.SAVED );
					
					Intent intent = new Intent();
					intent.setAction( PLAYLIST_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILENAME, playlistFilename );
					broadcastManager.sendBroadcast( intent );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( playlistFilename, null );
				}
			}
		}
	}
	
	/**
	 * Keeps the in-memory status and persists its name with commit, which writes synchronously, so
	 * a readStatus call made elsewhere right after this returns sees the new value.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences( PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE );
		if ( sharedPrefs != null )
		{
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if ( sharedPrefsEditor != null )
			{
				sharedPrefsEditor.putString( PLAYLIST_STATUS_PREF_KEY, status.name() );
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * Sends PLAYLIST_ERROR with the current status name; filename and playlist id are added only
	 * when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( PLAYLIST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * 24 × 60 × 60 × 1000 ms, one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * Action and broadcast names share this prefix; the EXTRA_ keys use a different one.
	 */
	public final static String ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219499.PlaylistManager.";

	private final static String PLAYLIST_MANAGER_PREFS = "com.galrotia.lagupramukalengkap.Audio219499.PlaylistManager";
	
	private final static String PLAYLIST_STATUS_PREF_KEY = "STATUS";
	
	public final static String PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	public final static String PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	public final static String PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	public final static String PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	public final static String PLAYLIST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	public final static String EXTRA_STATUS =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";

	public final static String EXTRA_FILENAME =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";

	public final static String EXTRA_PLAYLIST_ID =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public final static String EXTRA_MAX_AGE_MILLISECS =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public final static String EXTRA_FILES_RES_ID =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";

	public final static String EXTRA_TITLES_RID_ID =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";

	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
}
