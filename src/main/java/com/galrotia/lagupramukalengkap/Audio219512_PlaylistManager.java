/*
 * Runs playlist loading, expansion and saving as queued jobs on one background worker, and reports
 * each outcome through local broadcasts. Requests arrive as intents: LOAD reads a playlist file
 * and checks its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. CANCEL is acted on at once in onStartCommand rather than
 * waiting in the queue. A successfully loaded or expanded playlist is kept in a static field,
 * where later EXPAND and SAVE jobs and the static accessors can reach it. Each status change is
 * also written to private shared preferences, which the static status queries read back without a
 * service instance.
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

public class Audio219512_PlaylistManager extends IntentService
{
  public static final String     PREFIX               = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.";
  public static final String     PREF_NAME            = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager";
  public static final String     KEY_STATUS           = "STATUS";
  public static final String     EXTRA_FILENAME       = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
  public static final String     EXTRA_PLAYLIST_ID    = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
  public static final String     EXTRA_FILES_RES_ID   = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
  public static final String     EXTRA_TITLES_RES_ID  = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
  public static final String     EXTRA_DESCRIPTIONS_RES_ID  = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String     EXTRA_TRACK_TYPES_RES_ID  = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String     EXTRA_STATUS         = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
  public static final String     EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String     EXTRA_MAX_AGE_MILLISECS   = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String     ACTION_LOAD          = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.action.LOAD";
  public static final String     ACTION_SAVE          = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.action.SAVE";
  public static final String     ACTION_CANCEL        = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.action.CANCEL";
  public static final String     ACTION_EXPAND        = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.action.EXPAND";
  public static final String     BROADCAST_PLAYLIST_LOADED     = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String     BROADCAST_PLAYLIST_NOT_LOADED = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String     BROADCAST_PLAYLIST_SAVED = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String     BROADCAST_PLAYLIST_EXPANDED   = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String     BROADCAST_ERROR      = "com.galrotia.lagupramukalengkap.Audio219512.PlaylistManager.broadcast.ERROR";
  public static final String     DEFAULT_MAX_AGE_MILLISECS = "86400000"; // 24 hours in milliseconds
  
  /**
   * Static so it outlives each service instance. It is set by successful loads and expansions or
   * by setCurrentPlaylist, and read by EXPAND, SAVE and getCurrentPlaylist.
   */
  private static Playlist        currentPlaylist;
  
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while jobs run on the
   * worker thread; it mirrors the value that setStatus persists.
   */
  private volatile PlaylistStatus status;
  /**
   * Only a CANCEL intent sets this, and it is never reset, so every later LOAD or EXPAND handled
   * by this instance reports cancellation.
   */
  private volatile boolean       cancelled;
  /**
   * Replaced by each load or save and kept in a field so that a cancel or onDestroy can mark it
   * cancelled while it runs.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  
  public Audio219512_PlaylistManager()
  {
    super( "Audio219512_PlaylistManager" );
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Sets a maximum age of zero, which loadPlaylist treats as no limit, so the file is accepted
   * however old it is. The 24-hour default applies only when the extra is absent.
   */
  static Intent createLoadIntent( Context context, String filename )
  {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audio219512_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME, filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    return intent;
  }
  
  /**
   * Returns the playlist only when the loader finished without being cancelled or failing and the
   * file is fresh enough. Otherwise it returns null with the status already set. If the loader
   * reports failure without throwing, the status stays LOADING.
   */
  private Playlist loadPlaylist( String filename, long maxAgeMilliseconds )
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if( loader != null )
    {
      try {
        long now = System.currentTimeMillis();
        loader.load( this, filename );
        if( ! loader.isCancelled() && ! loader.hasFailed() )
        {
          long timestamp = loader.timestamp;
          long age = now - timestamp;
          // Age is measured from a time taken before loading. With now at 100000 and a timestamp
          // of 40000, age is 60000, which passes an 86400000 limit. A timestamp later than now
          // gives a negative age and counts as STALE.
          if( maxAgeMilliseconds <= 0L || ( ( age >= 0 ) && ( age <= maxAgeMilliseconds ) ) )
          {
            playlist = loader.getPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
            // AudioService is notified here, before onHandleIntent checks for cancellation.
            AudioService.onPlaylistLoaded( playlist );
          }
          else
            setStatus( PlaylistStatus.STALE );
        }
      }
      catch( FileNotFoundException fnfe )
      {
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch( IOException ioe )
      {
        ioe.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    
    return playlist;
  }
  
  /**
   * Reads the persisted value, so it reflects the last status written by any instance, and gives
   * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored string
   * is not a PlaylistStatus name.
   */
  static PlaylistStatus getStatus( ContextWrapper context )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    SharedPreferences prefs = context.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
    if( ( prefs != null ) && ( prefs.contains( KEY_STATUS ) ) )
    {
      String defaultStatus = PlaylistStatus.UNKNOWN.name();
      String prefsStatus = prefs.getString( KEY_STATUS, defaultStatus );
      status = PlaylistStatus.valueOf( prefsStatus );
    }
    
    return status;
  }

  public static String getPrefix()
  {
    return PREFIX;
  }

  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
   * and an error broadcast that carries the filename. Only success returns early, after
   * broadcasting PLAYLIST_SAVED.
   */
  private void savePlaylist( Playlist playlist, String filename )
  {
    if( playlist != null )
    {
      if( ( filename != null ) && ( ! "".equals( filename ) ) )
      {
        setStatus( PlaylistStatus.SAVING );
        
        loader = new Playlist.PlaylistLoader( playlist );
        if( loader != null )
        {
          try {
            loader.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            
            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_SAVED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( EXTRA_FILENAME, filename );
            broadcastManager.sendBroadcast( intent );
            
            return;
          }
          catch( IOException ioe )
          {
            ioe.printStackTrace();
          }
        }
      }
    }
    
    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( filename, null );
  }

  /**
   * Updates the field and commits synchronously, so the static queries see the new value as soon
   * as this returns.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    
    SharedPreferences prefs = getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE );
    if( prefs != null )
    {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if( prefsEditor != null )
      {
        prefsEditor.putString( KEY_STATUS, status.name() );
        prefsEditor.commit();
      }
    }
  }

  /**
   * Sends the current status name along with whichever of filename and playlist id are non-null,
   * so receivers learn which failure state was reached.
   */
  private void broadcastError( String filename, String playlistId )
  {
    // Broadcast error
    Intent intent = new Intent();
    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    intent.putExtra( EXTRA_STATUS, status.name() );
    if( filename != null )
      intent.putExtra( EXTRA_FILENAME, filename );
    if( playlistId != null )
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    broadcastManager.sendBroadcast( intent );
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These checks read the persisted status, so any context can call them without binding to the
   * service.
   */
  static boolean isExpanding( ContextWrapper context )
  {
    return ( getStatus( context ) == PlaylistStatus.EXPANDING );
  }

  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    PlaylistStatus status = getStatus( context );
    return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    // Needs a Context, so it is created here rather than in the constructor; every broadcast in
    // this class goes through it.
    broadcastManager = LocalBroadcastManager.getInstance( this );
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish, and only a running load is marked cancelled. A pending
    // or running expansion is cancelled in every case.
    if( status != PlaylistStatus.SAVING )
    {
      if( ( loader != null ) && ( loader.isLoading() || loader.isSaving() ) )
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    
    if( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) )
      expander.cancel();
    
    super.onDestroy();
  }
  
  /** 
   * The IntentService calls this method from the default worker thread 
   * (worker means it is called off the UI thread) with the intent that 
   * started the service. When this method returns, IntentService stops 
   * the service, as appropriate.
   */
  @Override
  protected void onHandleIntent( Intent intent )
  {
    if( intent != null )
    {
      final String action = intent.getAction();
      if( ACTION_LOAD.equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );

        String filename = intent.getStringExtra( EXTRA_FILENAME );
        // When the extra is absent, the 24-hour default string is parsed; createLoadIntent always
        // sets zero instead.
        long maxAgeMilliseconds = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, Long.valueOf( DEFAULT_MAX_AGE_MILLISECS ) );
        
        if( ( filename == null ) || ( "".equals( filename ) ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
          return;
        }

        Playlist playlist = loadPlaylist( filename, maxAgeMilliseconds );
        
        // Cancellation takes priority over a successful load: a playlist already handed to
        // AudioService is still reported as CANCELLED_LOADING.
        if( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) )
        {
          setStatus( PlaylistStatus.CANCELLED_LOADING );
          broadcastError( filename, null );
          return;
        }
        
        if( playlist != null )
        {
          if( playlist != null )
          {
            // Success: broadcast result
            Intent successIntent = new Intent();
            successIntent.setAction( BROADCAST_PLAYLIST_LOADED );
            successIntent.addCategory( Intent.CATEGORY_DEFAULT );
            // Stored only on success, so a later EXPAND or SAVE works on this playlist.
            currentPlaylist = playlist;
            successIntent.putExtra( EXTRA_FILENAME, filename );
            successIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
            broadcastManager.sendBroadcast( successIntent );
          }
        }
        else  // Unable to load playlist
        {
          // Note: status is already set

          // Failure: broadcast result
          Intent errorIntent = new Intent();
          errorIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
          errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
          // The status here is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader
          // reported failure without throwing.
          errorIntent.putExtra( EXTRA_STATUS, status.name() );
          errorIntent.putExtra( EXTRA_FILENAME, filename );
          broadcastManager.sendBroadcast( errorIntent );
        }
      }
      else if( ACTION_EXPAND.equals( action ) )
      {
        setStatus( PlaylistStatus.EXPANDING );

        // Read once, so the whole expansion works on one snapshot even if another call replaces
        // the static field.
        final Playlist unexpandedPlaylist = currentPlaylist;
        
        if( unexpandedPlaylist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }
        
        String playlistId = unexpandedPlaylist.id;

        // All four resource ids must be supplied, because the default 0 is not a valid resource id
        // and getStringArray would throw Resources.NotFoundException.
        int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
        int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
        int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
        int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        // A null filename still allows saveAfter, which then ends in ERROR_SAVING inside
        // savePlaylist; only an empty string turns it off.
        boolean saveAfter = ( ( ! "".equals( filename ) ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ) );
        
        //
        // Expand playlist
        //
        
        Playlist expandedPlaylist = null;
        
        if( cancelled )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, unexpandedPlaylist.id );
          return;
        }
        else if( unexpandedPlaylist != null )
        {
          Resources resources = getResources();
          if( resources != null )
          {
            expander = new Playlist.PlaylistExpander( unexpandedPlaylist.id, unexpandedPlaylist.folder );
            if( expander != null )
            {
              final String[] filesArray = resources.getStringArray( filesResId );
              final String[] titlesArray = resources.getStringArray( titlesResId );
              final String[] descriptionsArray = resources.getStringArray( descriptionsResId );
              final String[] trackTypesArray = resources.getStringArray( trackTypesResId );
              
              // Metadata is copied from the unexpanded playlist so the built result keeps its
              // author, description, title and image.
              expander.author = unexpandedPlaylist.author;
              expander.description = unexpandedPlaylist.description;
              expander.title = unexpandedPlaylist.title;
              expander.image = unexpandedPlaylist.image;
            
              expandedPlaylist = expander.expand( filesArray, titlesArray, descriptionsArray, trackTypesArray )
                                         .build();
            }
          }
        }
        
        // Checked after expand returns, because a CANCEL can arrive while the expansion is
        // running.
        if( ( expander != null ) && expander.isCancelled() )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistId );
          return;
        }
        
        if( expandedPlaylist != null )
        {
          setStatus( PlaylistStatus.EXPANDED );

          // AudioService receives the expanded playlist before the broadcast goes out.
          AudioService.onPlaylistExpanded( expandedPlaylist );
          
          if( expandedPlaylist != null )
          {
            // Success: broadcast result
            Intent successIntent = new Intent();
            successIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            successIntent.addCategory( Intent.CATEGORY_DEFAULT );
            currentPlaylist = expandedPlaylist;
            successIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
            broadcastManager.sendBroadcast( successIntent );
          }
          
          // The save runs after the EXPANDED broadcast, so receivers may see the expansion before
          // they get the save result.
          if( saveAfter )
            savePlaylist( expandedPlaylist, filename );
        }
        else  // Unable to expand playlist
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }
      }
      else if( ACTION_SAVE.equals( action ) )
      {
        setStatus( PlaylistStatus.SAVING );
        // Saves whichever playlist was last loaded, expanded or set; with none, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
      }
      else if( ACTION_CANCEL.equals( action ) )
      {
        // Handled in onStartCommand()
      }
    }
  }
  
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // Runs on the main thread, so cancellation takes effect at once instead of waiting behind the
    // job on the worker. The intent is still passed on and later reaches onHandleIntent, which
    // ignores it.
    if( ( intent != null ) && ACTION_CANCEL.equals( intent.getAction() ) )
    {
      cancelled = true;
      if( loader != null )
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if( expander != null )
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand( intent, flags, startId );
  }
}
