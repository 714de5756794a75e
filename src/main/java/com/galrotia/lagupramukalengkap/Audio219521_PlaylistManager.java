/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A load reads a saved playlist
 * through Playlist.PlaylistLoader, checks its age and stores it in the static currentPlaylist. An
 * expand rebuilds currentPlaylist from four string array resources through
 * Playlist.PlaylistExpander, and can save the result afterwards. Every step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * isLoading can read it from any ContextWrapper. Cancel requests are caught in onStartCommand,
 * before they are queued, by setting flags that onHandleIntent and the worker objects check.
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

public class Audio219521_PlaylistManager extends IntentService {

    /**
     * The public ACTION_ constants are built from this value once, when the class initialises, and
     * getActionPrefix returns it to callers.
     */
    private static String actionPrefix = "com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file where setStatus stores the status name under
     * STATUS_KEY.
     */
    private static final String PREFERENCES_NAME = "com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager";

    /**
     * Every extra key below is formed from this prefix, so senders and broadcast receivers must
     * use these constants rather than literal keys.
     */
    private static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Action that loads a playlist from the file named by {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_LOAD = actionPrefix + "action.LOAD";

    /**
     * Action that expands the current playlist from string array resources.
     */
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

    /**
     * Action that saves the current playlist to the file named by {@link #EXTRA_FILENAME}.
     */
    public static final String ACTION_SAVE = actionPrefix + "action.SAVE";

    /**
     * Action that cancels the running playlist operation.
     */
    public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

    private static final String BROADCAST_ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.";

    /**
     * Broadcast action sent when a playlist has been successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast action sent when a playlist has been successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast action sent when a playlist has been successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast action sent when an attempt to load the playlist is not successful.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action used to indicate that an error has occurred.
     */
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * The filename of persisted playlist
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * The maximum age the playlist can be before it will not be loaded, in milliseconds
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * The string array resource that contains the streaming audio files
     */
    private static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * The string array resource that contains the titles of the streaming audio files
     */
    private static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * The string array resource that contains the descriptions of the streaming audio files
     */
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * The string array resource that contains the track types of the streaming audio files
     */
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * When true and the filename extra is not empty, an expand saves the expanded playlist to that
     * filename once it has been broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The status of a playlist operation, contained in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Identifier of the persisted playlist being loaded or saved
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; only a successful load or expand replaces it here.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read it to cancel,
     * while onHandleIntent replaces it on the worker thread.
     */
    volatile private Playlist.PlaylistLoader playlistLoader;

    volatile private Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel request; nothing here clears it, so once set it turns every later load and
     * expand handled by this instance into a cancellation.
     */
    volatile private boolean cancelled;

    /**
     * Kept in step with the stored preference by setStatus, and copied into the error and
     * not-loaded broadcasts as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio219521_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio219521_PlaylistManager");
    }

    /**
     * Reads the last status stored by setStatus; a missing key or missing preferences gives
     * UNKNOWN, and a stored string that is not a PlaylistStatus name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static Intent createLoadIntent(
            Context packageContext,
            String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, packageContext,
                Audio219521_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 accepts a saved playlist of any age, unlike the 24 hour default
        // onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist.
     *
     * @param filename the file name of saved playlist, if not new
     * @param maxAgeMillis the maximum age of the playlist in persistent storage before it is
     *                     considered stale, in milliseconds.  Zero or negative implies any age.
     *
     * @return the playlist object or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled or fails without throwing, result stays null and the
                // status stays LOADING; onHandleIntent then reports either a cancellation or a
                // not-loaded broadcast.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // For example, with maxAgeMillis 86,400,000 and a timestamp 1,000 ms before
                    // now, age is 1,000 and the playlist is accepted; a timestamp later than now
                    // gives a negative age and STALE, unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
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
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the failure apart by this status name, for example CANCELLED_LOADING
        // versus ERROR_EXPANDING; filename and playlist id are attached only when known.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, because an expand can
        // be followed by a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager, so onHandleIntent depends on onCreate having run
        // first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone; otherwise an active load or save is
        // marked cancelled, and an active expander is cancelled below.
        if (status != PlaylistStatus.SAVING && (playlistLoader != null &&
                (playlistLoader.isLoading() || playlistLoader.isSaving()))) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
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
                // Without the extra, playlists older than 24 hours (86,400,000 ms) count as stale
                // and are not loaded.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // The expander check also catches an expand cancelled earlier in this
                    // instance, since playlistExpander keeps its last value.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only when a playlist was loaded, so a failed
                            // load keeps the previous one.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of currentPlaylist, so a change to the static field during
                // the expand does not affect this run.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource extra gives 0, which is never a valid resource id.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it and sets ERROR_SAVING.
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this request started stops it here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander keeps the playlist id and folder, and the copied fields
                            // below keep the playlist's settings in the expanded result.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResourceId);
                                // Copies the description, shuffle, repeat and title so they
                                // survive the expansion.
                                playlistExpander.description = playlist.description;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.title = playlist.title;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types; the expander pairs them up.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is detected here, after the build.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs only after the expanded broadcast, so the status moves on
                        // from EXPANDED to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself, then SAVED or ERROR_SAVING, so the SAVING
                // status set just above is overwritten.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, after which onDestroy cancels any loader or
                // expander still active.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and it reaches the empty ACTION_CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
