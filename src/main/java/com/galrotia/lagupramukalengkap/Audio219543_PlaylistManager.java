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
 * Picks up asynchronous commands to load, expand and save playlists,
 * reports on outcomes through local broadcasts.
 *
 * <ul>Commands include:
 * <li>{@link #ACTION_LOAD} or {@link #ACTION_EXPAND} to load the saved playlist or to
 * expand the current tracks respectively</li>
 * <li>{@link #ACTION_SAVE} to write the current playlist to storage</li></ul>
 *
 * ACTION_EXPAND and ACTION_SAVE can be combined by using the {@link #EXTRA_SAVE_AFTER_EXPANDING}
 * extra.
 *
 * Broadcasts on {@link #ACTION_SAVED}, {@link #ACTION_LOADED}/{@link #ACTION_NOT_LOADED} and
 * {@link #ACTION_EXPANDED} respectively, or on {@link #ACTION_ERROR} when an operation fails.
 *
 * A call to {@link #ACTION_CANCEL} can be used to cancel an in-process task.
 */
public class Audio219543_PlaylistManager extends IntentService {
    /**
     * Every command and broadcast action starts with this prefix, and getActionPrefix exposes it.
     * Extra keys use EXTRA_PREFIX, which lacks the "Audio219543" part, so the two prefixes cannot
     * be swapped.
     */
    private static final String ACTION_PREFIX =
            "com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager.";

    // commands on which the class currently listens
    /**
     * Asks the class to load the currently saved playlist if it's not older than the maximum age
     * (extra {@link #EXTRA_MAX_AGE_MILLISECS}, defaulting to one day; zero or less means no limit).
     *
     * Broadcasts on {@link #ACTION_LOADED} or {@link #ACTION_NOT_LOADED}.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Intent extra of {@link #ACTION_LOAD} to override the maximum age of the playlist in storage.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Asks the class to expand the current playlist in a background thread.
     * Requires string array resources and other info supplied in the EXTRA_* properties.
     *
     * Broadcasts on {@link #ACTION_EXPANDED}
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Asks the class to write the current playlist to the file given in {@link #EXTRA_FILENAME}.
     *
     * Broadcasts on {@link #ACTION_SAVED}
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * If intent extra field {@link #EXTRA_SAVE_AFTER_EXPANDING} is true and the filename is not
     * empty, the expanded list will be saved after expansion.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Matches the literal prefix of EXTRA_MAX_AGE_MILLISECS and EXTRA_SAVE_AFTER_EXPANDING, so all
     * extra keys share one namespace.
     */
    private static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";

    /**
     * Resource ID of the array from which the {@link #ACTION_EXPAND} will map resources to files.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Resource ID of the array from which the {@link #ACTION_EXPAND} will map resources to titles.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Resource ID of the array from which the {@link #ACTION_EXPAND} will map resources to
     * descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of the array from which the {@link #ACTION_EXPAND} will map resources to track
     * types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Name of the file the playlist is loaded from or saved to.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    // broadcast intents
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Broadcast on this action by {@link #ACTION_LOAD} when a valid {@link Playlist} was loaded.
     */
    public static final String ACTION_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast on this action by {@link #ACTION_LOAD} when we've failed to load a {@link Playlist}
     * Can pick up the status from an intent extra ({@link #EXTRA_STATUS}).
     */
    public static final String ACTION_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast on this action by {@link #ACTION_EXPAND} when an expanded playlist is available.
     */
    public static final String ACTION_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Broadcast on this action by any operation when it fails or is cancelled; the status is
     * given in {@link #EXTRA_STATUS}.
     */
    public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast on this action by {@link #ACTION_SAVE} when the playlist has been successfully
     * saved to storage.
     */
    public static final String ACTION_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Asks the class to cancel any currently running operation. The result will be broadcast as
     * {@link #ACTION_ERROR}.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // storing status in shared prefs so we can check from activities
    private static final String PREFS_NAME =
            "com.galrotia.lagupramukalengkap.Audio219543.PlaylistManager";

    // intents
    /**
     * The status of the latest process, eg. {@link PlaylistStatus#SAVING},
     * {@link PlaylistStatus#EXPANDING}
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * The ID of the relevant playlist
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * setStatus mirrors this field into shared preferences so activities can read it through
     * getStoredStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * onHandleIntent writes these on the worker thread. onStartCommand and onDestroy read them on
     * the main thread to cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ACTION_CANCEL sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance. get/setCurrentPlaylist share it with
     * callers, and ACTION_EXPAND and ACTION_SAVE work on it.
     */
    private static Playlist lastPlaylist;

    public Audio219543_PlaylistManager() {
        super("Audio219543_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the expiry check, so the saved playlist loads however old it is.
     * Without this extra the default is one day.
     */
    static Intent createLoadIntent(Context context, String savedPlaylistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219543_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an IO error. Cancel
     * and failure leave the status at LOADING and send nothing, so onHandleIntent decides what to
     * broadcast.
     */
    private Playlist loadPlaylist(final String savedPlaylistFilename,
                                  final long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load starts, so the age is measured from the start of the
                // check, not from when the read finished.
                long startChecking = System.currentTimeMillis();
                loader.load(this, savedPlaylistFilename);
                // NB if we're cancelled or failed we don't write status or broadcast
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // saved playlist expires if older than limit
                long age = startChecking - loader.timestamp;
                // Example: with a limit of 86,400,000 ms, a playlist saved 90,000,000 ms earlier
                // is STALE. A timestamp later than startChecking gives a negative age, which is
                // also STALE. A limit of zero or less skips the check entirely.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                Playlist playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before the caller broadcasts ACTION_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                // A missing file gets NOT_FOUND, kept apart from ERROR_LOADING for other IO
                // failures. The caller passes either one on in EXTRA_STATUS of ACTION_NOT_LOADED.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * A missing key gives UNKNOWN. valueOf throws IllegalArgumentException if the stored name is
     * no longer a PlaylistStatus constant, so renaming a constant breaks previously stored values.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING plus
     * ACTION_ERROR. Success sends ACTION_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader running, so the write can
            // finish.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so that ACTION_CANCEL and onDestroy act on this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a receiver of the broadcast that follows already sees the
     * new status through getStoredStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString("STATUS", status.name());
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS takes the current status, so call setStatus before this. The filename and the
     * id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and busy. LOADING counts only as loading, and SAVING only
     * as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // used for signalling
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // we need these to keep going until finished when saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a queued command waits for
     * the current one. Cancelling work already running has to happen in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // 86,400,000 ms = 24 × 60 × 60 × 1000, one day.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (savedPlaylistFilename != null && !"".equals(savedPlaylistFilename)) {
                    Playlist playlist = loadPlaylist(savedPlaylistFilename, maxAge);
                    // Checked after the load returns. A cancel overrides whatever status
                    // loadPlaylist wrote and sends ACTION_ERROR instead of LOADED or NOT_LOADED.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(savedPlaylistFilename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader failed
                        // without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(savedPlaylistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = lastPlaylist;
                if (playlist != null) {
                    String currentPlaylistId = playlist.id;
                    Playlist updatedPlaylist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    boolean saveAfterExpanding = false;
                    String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(savedPlaylistFilename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                // throws if one of the resource IDs is missing
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                updatedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand() wins over a built result: no
                    // ACTION_EXPANDED is sent and nothing is saved.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                    if (updatedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(updatedPlaylist);

                        if (updatedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before any save, so receivers and
                            // savePlaylist both see the expanded playlist.
                            lastPlaylist = updatedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, updatedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after ACTION_EXPANDED has gone out, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(updatedPlaylist, savedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String save_filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), save_filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with earlier work. super still queues the CANCEL intent, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id ends the service at once. onDestroy runs, and
                // intents still queued are not handled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
