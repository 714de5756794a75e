/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. A load reads a file through
 * Playlist.PlaylistLoader and checks its age. An expand builds a new playlist from four
 * string-array resources plus the metadata of the current playlist. A save writes the current
 * playlist back to a file. Progress is kept in the status field and mirrored to shared
 * preferences, so the static query methods can read it from other components. The static
 * currentPlaylist is shared between actions: load and expand replace it, and expand and save read
 * it.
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

public class Audio219555_PlaylistManager extends IntentService {

  private static final String TAG = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * 86400000 ms is 24 hours, used only when an ACTION_LOAD intent has no max-age extra;
   * createLoadIntent always puts 0, so its intents skip the age check.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

  private static final String ACTION_LOAD = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Written by the worker thread through setStatus and read on the main thread in onDestroy, hence
   * volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced by each load and save, and read by onStartCommand and onDestroy on the main thread,
   * so a cancel reaches whichever loader is current.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only in onStartCommand and never reset here, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a single service instance within the process.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  public Audio219555_PlaylistManager() {
    super("Audio219555_PlaylistManager");
  }

  /**
   * Creates an Intent to load a playlist in the Audio219555.PlaylistManager service.
   *
   * @param context the context in which the new Intent will operate
   * @param filename the name of the playlist file to load
   * @return an Intent to load a playlist in the Audio219555.PlaylistManager service
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio219555_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist skip the staleness check.
    long maxAgeMilliSecs = 0l;
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
    return intent;
  }

  /**
   * Loads a playlist from the specified file. A maxAgeMilliSecs parameter specifies how old, in
   * milliseconds, the playlist may be before it is considered stale.
   *
   * @param filename the name of the playlist file to load
   * @param maxAgeMilliSecs the maximum age of a playlist in milliseconds before it is considered stale; 0 or less disables the check
   * @return the loaded playlist; null if the playlist could not be loaded or was stale
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    PlaylistStatus newStatus = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so the age is measured from the start of the load.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // On cancel or failure without an exception, null is returned and the status is left as it
        // was (LOADING when called from onHandleIntent).
        if (loader.isCancelled() || loader.hasFailed()) {
          return playlist;
        }
        // Example: timestamp 1000, now 5000, max 3000 gives an age of 4000 > 3000, so STALE; a
        // negative age (timestamp in the future) is also stale.
        long age = now - loader.timestamp;
        if (maxAgeMilliSecs > 0) {
          if ((age < 0) || (age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
        }
        playlist = loader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException e) {
        newStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(newStatus);
    }
    return playlist;
  }

  /**
   * Reads the status mirrored by setStatus and returns UNKNOWN if none was ever written; valueOf
   * throws IllegalArgumentException if the stored string is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(TAG, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(value);
    }
    return status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.LOADING)
      || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return ((status == PlaylistStatus.SAVING)
      || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * Sets the current playlist.
   *
   * @param playlist the current playlist
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Gets the current playlist.
   *
   * @return the current playlist
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * The error flag starts true, so a null playlist, a null or empty filename, or an IOException
   * all end in ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    boolean error = true;
    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      // The loader field is replaced with one wrapping this playlist, so a cancel or onDestroy
      // during the save targets it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        error = false;
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit writes synchronously, so the stored status is already updated when the following
        // broadcast is received.
        editor.commit();
      }
    }
  }

  /**
   * The current status name is included so receivers can tell the cause; the filename and playlist
   * id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Gets the name prefix common to all actions supported by this service.
   *
   * @return the name prefix common to all actions supported by this service
   */
  public static String getActionPrefix() {
    // Every ACTION_ and BROADCAST_ constant begins with this prefix; the EXTRA_ constants do not.
    return TAG + ".";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, since every action path sends broadcasts through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) {
      return;
    }
    String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {

      // LOADING is recorded before the filename is validated.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

      // Checked after the load returns; the expander field may still hold an expander from an
      // earlier expand, and its cancelled state also counts here.
      if (cancelled
        || ((loader != null) && loader.isCancelled())
        || ((expander != null) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {
        if (playlist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is replaced only on a successful load, so a stale or missing file
          // keeps the previous one.
          currentPlaylist = playlist;
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else {
        // The status sent here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader
        // failed without throwing.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
      }
    } else if (ACTION_EXPAND.equals(action)) {

      String filename;
      setStatus(PlaylistStatus.EXPANDING);
      String playlistId;
      // Expansion works from a snapshot of the current playlist, which a load must have set (or
      // setCurrentPlaylist) beforehand.
      Playlist original = currentPlaylist;
      Playlist playlist = null;
      boolean save = false;
      if (original != null) {
        playlistId = original.id;
        // The four resource ids default to 0; getStringArray on an id that does not exist throws
        // Resources.NotFoundException, which is not caught here.
        int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename still sets save to true when the flag is set; savePlaylist then reports
        // ERROR_SAVING.
        if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
          save = true;
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        } else if (original != null) {
          Resources resources = getResources();
          if (resources != null) {
            // A new expander is created for each request and stored in the field, so a cancel from
            // onStartCommand can reach it.
            expander = new Playlist.PlaylistExpander(original.id, original.folder);
            if (expander != null) {
              String[] filesList = resources.getStringArray(filesResourceId);
              String[] titlesList = resources.getStringArray(titlesResourceId);
              String[] descriptionsList = resources.getStringArray(descriptionsResourceId);
              String[] trackTypesList = resources.getStringArray(trackTypesResourceId);
              Playlist.PlaylistExpander playlistExpander = expander;
              // The author, description, title and image are copied so the expanded playlist keeps
              // the original's metadata.
              playlistExpander.author = original.author;
              playlistExpander.description = original.description;
              playlistExpander.title = original.title;
              playlistExpander.image = original.image;
              playlist = playlistExpander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
            }
          }
        }
        if (((expander != null) && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before currentPlaylist is replaced and the EXPANDED broadcast is
          // sent.
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
          if (save) {
            // The save runs after the EXPANDED broadcast, so receivers see EXPANDED followed by
            // SAVED or an error.
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        // No current playlist exists, so no playlist id can be reported.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (ACTION_SAVE.equals(action)) {

      // savePlaylist sets SAVING again only if its inputs are valid; otherwise the status goes
      // straight to ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect at once, even
   * while the worker is busy with an earlier intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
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
    // The cancel intent is still passed to super and so is queued; onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {

    // The loader is not cancelled while the status is SAVING, so a save already in progress is
    // left to finish.
    if ((status != PlaylistStatus.SAVING)) {
      if ((loader != null) && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // An expander that is running or pending is cancelled, so its expand returns and
    // onHandleIntent reports CANCELLED_EXPANDING.
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

}
