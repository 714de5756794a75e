/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it. Each job is started by an
 * Intent tagged with one of the action strings. onHandleIntent dispatches on that action, and
 * every path records its progress through setStatus, which keeps the status in a field and in
 * private shared preferences so the static helpers can read it from other components. Results go
 * out as LocalBroadcastManager broadcasts. Loaded or expanded playlists are kept in the static
 * currentPlaylist, which expand and save read, so a load or setCurrentPlaylist must come first.
 * Cancel intents are caught in onStartCommand, which runs on the main thread while the worker may
 * be busy.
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
 * This {@link IntentService} loads, expands and saves playlists on
 * a background thread.
 */
public class Audio219544_PlaylistManager extends IntentService {
    // Static fields
    private static final String ACTION_BASE = "com.galrotia.lagupramukalengkap.Audio219544.PlaylistManager.";
    /**
     * Action strings all share ACTION_BASE, which getActionPrefix exposes so other code can match
     * or build them.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Every broadcast below is sent only through the local broadcaster, with CATEGORY_DEFAULT
     * added.
     */
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    /**
     * Name of the private preferences file; setStatus and getStatus both use the key "STATUS"
     * inside it.
     */
    private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219544.PlaylistManager";

    /**
     * Extras use their own prefix and are public so callers can fill in the intents they send
     * here.
     */
    private static final String EXTRA_BASE = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns the age check off, and newLoadIntent sends 0L. An intent
     * without this extra falls back to DEFAULT_MAX_PLAYLIST_AGE_MILLISECS.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in int arithmetic before
     * widening to long.
     */
    public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Static, so the playlist outlives a single service instance within the process and can be
     * reached by the static getters.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save so that onStartCommand and onDestroy can mark the running
     * loader as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent. That instance then calls stopSelf, so later jobs on the same
     * instance see it as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every method that broadcasts depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio219544_PlaylistManager() {
        super("Audio219544_PlaylistManager");
    }

    /**
     * @param context Context that will be passed to {@link android.content.Context#startService(android.content.Intent)}
     * @param playlistFilename The filename of the playlist
     * @return Intent to load the playlist specified by <code>filename</code>
     */
    static Intent newLoadIntent(final Context context,
                                final String playlistFilename) {
        // Explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219544_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero disables the age check, so this intent loads the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * @param filename Filename of the playlist to load
     * @param maxAgeMillisecs Maximum age of the playlist. The age is calculated by
     *                        subtracting the loader's timestamp from the current time.
     *                        If the playlist is found to be older than this value
     *                        (or in the future) the playlist will not be loaded and
     *                        <code>null</code> will be returned.
     *                        A zero value or less indicates no max age and disables this
     *                        feature.
     * @return The playlist that was loaded, or <code>null</code>
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // If the loader was cancelled or reports failure, no status is set here and null
                // is returned. The status stays at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: now 10,000,000 and timestamp 9,000,000 give an age of 1,000,000,
                    // which is within the default 86,400,000, so the playlist is fresh. A negative
                    // age means a timestamp in the future and also counts as stale.
                    long playlistAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 ||
                            playlistAge > maxAgeMillisecs)) {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Load the playlist and hand it to AudioService
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @param context Context used to read the shared preferences
     * @return <code>PlaylistStatus</code> of the playlist
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Stays UNKNOWN when nothing has been recorded yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                            PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // The stored text comes from setStatus via name(), so valueOf maps it back to the same
            // constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the <code>playlist</code> to the file specified by <code>filename</code>.
     * A {@link Audio219544_PlaylistManager#BROADCAST_PLAYLIST_SAVED} will be broadcast on success or
     * {@link Audio219544_PlaylistManager#BROADCAST_ERROR} on failure.
     *
     * @param playlist Playlist to save
     * @param filename If null or empty, an error will be broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // The status is set to ERROR_SAVING before broadcasting because broadcastError reads the
        // status field.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so a cancel can reach it, although onDestroy leaves a
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    // Reached only when save returned without throwing.
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated first so broadcastError and onDestroy on this instance see the new
        // value.
        status = newStatus;

        // Save to shared preferences so any activities can figure out what's going on
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so a getStatus call made
                // afterwards reads this value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcast an error with a status of <code>status</code>
     * @param playlistFilename Filename to include, if not null
     * @param playlistId Playlist id to include, if not null
     */
    private void broadcastError(final String playlistFilename,
                                final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses whatever status is current, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These status checks read the preferences rather than the field, so they work from any
     * ContextWrapper and report the last recorded status, even when no job is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to this service's context; it must be ready before onHandleIntent broadcasts
        // anything.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy. Loads, and loaders saving under another
        // status, are marked CANCELLED.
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
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so observers see it even
                // when the load then fails.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                            DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                // Null or empty filenames fail at once with ERROR_LOADING and never create a
                // loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading. A cancel that arrived mid-load wins
                    // over any playlist that was returned.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast;
                            if (playlist != null) {
                                // Broadcast the playlist as VALID
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Saved as the current playlist so that later expand and save
                                // intents work on it.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Broadcast the playlist as bad
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                            // the loader reported failure.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a local copy so the static field can be replaced later without
                // affecting this pass.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = unexpandedPlaylist.id;

                    Playlist playlist = null;
                    Resources resources = null;
                    String[] uriStrings = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypeIds = null;
                    String filename = null;
                    boolean saveAfterExpanding = false;

                    // Each array id defaults to 0 when the extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeIdsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saving can still be requested;
                    // savePlaylist then reports ERROR_SAVING for it.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // An early cancel check, made before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // Stored in the field so onStartCommand or onDestroy can cancel it
                                // while expand runs.
                                expander = new Playlist.PlaylistExpander(
                                                            unexpandedPlaylist.id,
                                                            unexpandedPlaylist.folder);

                                if (expander != null) {
                                    uriStrings = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypeIds = resources.getStringArray(trackTypeIdsResId);
                                    
                                    // The new playlist keeps the metadata of the unexpanded one;
                                    // only the tracks come from the resources.
                                    expander.description = unexpandedPlaylist.description;
                                    expander.title = unexpandedPlaylist.title;
                                    expander.author = unexpandedPlaylist.author;
                                    expander.image = unexpandedPlaylist.image;

                                    // The four arrays are passed by position, so the same index in
                                    // each describes one track.
                                    playlist = expander.expand(uriStrings, titles,
                                                    descriptions, trackTypeIds).build();
                                }
                            }
                        }
                    }

                    // An expander cancelled during expand wins over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // Broadcast the playlist as VALID
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before currentPlaylist
                            // is replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            Intent broadcast;
                            if (playlist != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }

                            // Should the playlist now be saved?
                            if (saveAfterExpanding) {
                                // Saving runs on the same worker pass, moving the status from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            // Broadcast the playlist as expand error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING; with no current
                // playlist it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              final int flags,
                              final int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread while the worker may be mid-job. The volatile fields
                // make these writes visible to it.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Ends the service, which leads to onDestroy and its own cancellation of a pending
                // or running expander.
                stopSelf();
            }
        }

        // The super call still queues the intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
