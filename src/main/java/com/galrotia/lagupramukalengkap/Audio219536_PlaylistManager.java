/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a larger playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus in
 * private shared preferences, so the static helpers can report progress from any context, and each
 * outcome goes out as a local broadcast. The last playlist loaded or expanded sits in a static
 * field that EXPAND and SAVE read, so those actions need an earlier LOAD or setLoadedPlaylist
 * call. CANCEL is handled in onStartCommand on the main thread rather than in the queue.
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

/**
 * An intent service for loading, expanding and saving playlists in
 * the background.
 */
public class Audio219536_PlaylistManager extends IntentService {

    /**
     * Serves both as the shared preferences file name and as the prefix of every action and
     * broadcast string, which getActionPrefix exposes to receivers.
     */
    private static final String PACKAGE_NAME = "com.galrotia.lagupramukalengkap.Audio219536.PlaylistManager";
    private static final String PREFS_NAME = PACKAGE_NAME;
    private static final String Pf_STATUS = "STATUS";

    private static final String LOAD_ACTION = PACKAGE_NAME + ".action.LOAD";
    private static final String EXPAND_ACTION = PACKAGE_NAME + ".action.EXPAND";
    private static final String SAVE_ACTION = PACKAGE_NAME + ".action.SAVE";
    private static final String CANCEL_ACTION = PACKAGE_NAME + ".action.CANCEL";

    private static final String LOADED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED_ACTION = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String ERROR_ACTION = PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * Both filename extras share one key string, so receivers read the loaded and saved filename,
     * and the filename in error broadcasts, under the same key.
     */
    private static final String Ex_LOADED_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    private static final String Ex_SAVED_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    private static final String Ex_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String Ex_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
    private static final String Ex_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String Ex_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String Ex_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String Ex_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String Ex_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String Ex_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives a service instance and is shared between queued intents and outside
     * callers of getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and not cleared again within this instance, so every later
     * intent handled by the same instance sees it.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status passed to setStatus; error and not-loaded broadcasts
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster = null;

    public Audio219536_PlaylistManager() {
        super("Audio219536_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, whereas an intent without this
     * extra falls back to one day in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audio219536_PlaylistManager.class);
        intent.putExtra(Ex_LOADED_FILENAME, filename);
        intent.putExtra(Ex_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns the loaded playlist only when the loader neither failed nor was cancelled and the
     * file is fresh enough; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading starts, so a slow load does not add to the
                // measured age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long dateCreated = loader.timestamp;
                    final long age = now - dateCreated;
                    // Example: with the one-day default of 86,400,000 ms, a file stamped two hours
                    // ago has an age of 7,200,000 and is FRESH; a timestamp in the future gives a
                    // negative age and counts as STALE unless the max age is 0 or less.
                    if ((maxAgeInMillisecs <= 0) || ((age >= 0) && (age <= maxAgeInMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist only on the fresh path; stale
                        // files are never handed on.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Reads the last stored status.
     *
     * @param context   Any context.
     * @return          Status of playlist creation.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // With no stored value the status is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Pf_STATUS)) {
            // valueOf needs the stored string to match an enum constant name exactly, which
            // setStatus guarantees by writing name().
            status = PlaylistStatus.valueOf(prefs.getString(Pf_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }


    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * A null or empty filename skips the write and goes straight to ERROR_SAVING with an error
     * broadcast; a write that throws IOException ends the same way.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader means a later cancel or onDestroy acts on this save
            // loader rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(SAVED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Ex_SAVED_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Uses commit, which writes synchronously, so the static status readers see the new value as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(Pf_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Sends the current status name, so callers must call setStatus before this for the broadcast
     * to carry the right reason.
     */
    private void broadcastError(final String filename, final String playlistID) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Ex_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(Ex_LOADED_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(Ex_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcast);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * These read the persisted status rather than the instance field, so they work from any
     * component and after the service is gone.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus localStatus = readStatus(context);
        return (localStatus == PlaylistStatus.LOADING) || 
               (localStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus localStatus = readStatus(context);
        return (localStatus == PlaylistStatus.SAVING) || 
               (localStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader whose status is SAVING is left alone, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) 
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning())) 
            expander.cancel();
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                // Marked LOADING before anything else so isLoadingOrExpanding is true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Ex_LOADED_FILENAME);
                // Defaults to one day
                final long maxAgeInMillisecs = 
                    intent.getLongExtra(Ex_MAX_AGE_MILLISECS, 
                                        86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
                    // Checked after loading, so a cancel that arrives mid-load is reported as
                    // CANCELLED_LOADING even if a playlist was produced.
                    if (cancelled || 
                        ((loader != null) && loader.isCancelled()) || 
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one that later EXPAND and
                            // SAVE intents work on.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(Ex_LOADED_FILENAME, filename);
                            broadcast.putExtra(Ex_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers stale, missing and unreadable files; the status extra says which,
                        // and stays LOADING when the loader failed or was cancelled without an
                        // exception.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(NOT_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Ex_STATUS, status.name());
                        broadcast.putExtra(Ex_LOADED_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    final String playlistID = playlist.id;
                    // Missing resource-id extras default to 0.
                    final int filesResID = intent.getIntExtra(Ex_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(Ex_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(Ex_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(Ex_TRACK_TYPES_RES_ID, 0);
                    final String savePlaylistFilename = intent.getStringExtra(Ex_LOADED_FILENAME);
                    // Example: an empty filename forces save to false; a null filename leaves the
                    // decision to the extra, and savePlaylist then rejects the null name with
                    // ERROR_SAVING.
                    final boolean save = 
                        ("".equals(savePlaylistFilename)) ? false : 
                            intent.getBooleanExtra(Ex_SAVE_AFTER_EXPANDING, false);
                    final Playlist expandedPlaylist;
                    // A cancel that came before expansion started ends the intent here, before any
                    // resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander gets the loaded playlist's id and folder, and its
                            // author, title, description and image are copied over below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResID);
                                final String[] titles = resources.getStringArray(titlesResID);
                                final String[] descriptions = resources.getStringArray(descriptionsResID);
                                final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // Reads the volatile field once so all setup and the expand call
                                // go to the same expander object.
                                final Playlist.PlaylistExpander localExpander = expander;
                                localExpander.author = playlist.author;
                                localExpander.title = playlist.title;
                                localExpander.description = playlist.description;
                                localExpander.image = playlist.image;
                                expandedPlaylist = localExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation during expand is only detected after expand returns, and it
                    // takes priority over whatever playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the broadcast and before the shared
                            // playlist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(EXPANDED_ACTION);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one, so a later SAVE
                                // writes the expanded version.
                                setLoadedPlaylist(expandedPlaylist);
                                broadcast.putExtra(Ex_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // Saving runs in the same intent, so status passes EXPANDED, then
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, savePlaylistFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                } else {
                    // Reached when nothing has been loaded, so the error broadcast carries neither
                    // a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                // Saves whatever playlist is currently shared, which may be the loaded or the
                // expanded one; savePlaylist sets SAVING again itself.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Ex_LOADED_FILENAME);
                savePlaylist(getLoadedPlaylist(), filename);
            } else if (CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handled here on the main thread because onHandleIntent would only see CANCEL after the
        // running intent had finished.
        if ((intent != null) && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) 
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null) 
                expander.cancel();

            // Stops the service, which brings onDestroy and its own cancel checks.
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
