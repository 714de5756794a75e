/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued background
 * jobs, reporting each result as a local broadcast. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents; onStartCommand catches CANCEL at once, while the other actions run one at a time
 * in onHandleIntent. The three actions share the static currentPlaylist: LOAD sets it, EXPAND
 * reads it and replaces it with the expanded result, and SAVE writes it out, so EXPAND and SAVE
 * need an earlier successful load. Every step also writes a PlaylistStatus to SharedPreferences,
 * which static helpers read to report progress to other components.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galrotia.lagupramukalengkap.Playlist.PlaylistExpander;
import com.galrotia.lagupramukalengkap.Playlist.PlaylistLoader;
import com.galrotia.lagupramukalengkap.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the results
 * as local broadcasts.
 */
public class Audio219506_PlaylistManager
    extends IntentService {

    /**
     * Every action and broadcast name starts with the prefix returned by getActionPrefix; the
     * extra names below use a different prefix.
     */
    private static final String ACTION_LOAD = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.action.CANCEL";

    /**
     * Status is kept in its own private preferences file under one key, so it outlives the service
     * instance and can be read while the service is stopped.
     */
    private static final String SHARED_PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.broadcast.ERROR";

    /** See {@link #EXTRA_MAX_AGE_MILLISECS} */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * The in-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast copy its name into their intents, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the latest loader or expander so onStartCommand and onDestroy, on the main thread, can
     * cancel work running on the worker thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Convenience method for creating an {@link Intent} for launching the service to load
     * the playlist specified by <code>inFilename</code>, without a maximum age.
     */
    static Intent createLoadIntent(final Context context, final String inFilename) {
        // The explicit component makes the intent start this service; the null data URI leaves
        // only the action to select the work.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                                         Audio219506_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inFilename);
        // A max age of 0 turns the age check off in loadPlaylist, so a saved playlist of any age
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is too old, missing, unreadable, or when the
     * loader reports it was cancelled or failed; in those last two cases no status is set here, so
     * it stays LOADING.
     */
    private Playlist loadPlaylist(final String inFilename, final long inMaxAgeMillisecs) {
        Playlist result = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from when loading
                // began.
                final long now = System.currentTimeMillis();
                loader.load(this, inFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long loaderCreated = loader.timestamp;
                    final long difference = now - loaderCreated;
                    // With inMaxAgeMillisecs <= 0 any age passes. Otherwise, for example, with the
                    // 24-hour default of 86,400,000 ms and a timestamp 25 hours old, difference is
                    // 90,000,000 and the playlist is STALE. A timestamp in the future gives a
                    // negative difference and is STALE as well.
                    if (inMaxAgeMillisecs <= 0 || (difference >= 0 && difference <= inMaxAgeMillisecs)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the load here, before onHandleIntent sets
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the {@link PlaylistStatus} persisted to {@link SharedPreferences}.
     */
    static PlaylistStatus getStatus(final ContextWrapper inContextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
            inContextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            result =
                PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Lets receivers build or match the action and broadcast names without access to the private
     * constants.
     */
    public static String getActionPrefix() {
        return "com.galrotia.lagupramukalengkap.Audio219506.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param inPlaylist
     */
    static void setCurrentPlaylist(final Playlist inPlaylist) {
        currentPlaylist = inPlaylist;
    }

    /**
     * Writes inPlaylist to inFilename. A null playlist, a null or empty filename, or an
     * IOException all end in ERROR_SAVING and an error broadcast carrying the filename; success
     * ends in SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
        if (inPlaylist != null && inFilename != null && !"".equals(inFilename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new PlaylistLoader(inPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, inFilename);
                setStatus(PlaylistStatus.SAVED);
                // broadcast BROADCAST_PLAYLIST_SAVED with inFilename
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, inFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The early return keeps a successful save from falling through to the error path
                // below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(inFilename, null);
    }

    /**
     * Stores the status both in the field and in preferences; commit writes synchronously, so a
     * getStatus call made right after returning sees the new value.
     */
    private void setStatus(final PlaylistStatus inStatus) {
        this.status = inStatus;
        final SharedPreferences prefs =
            getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, inStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, which tells receivers which step failed
     * or was cancelled; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String inFilename, final String inPlaylistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (inFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, inFilename);
        }
        if (inPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public Audio219506_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audio219506_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     * @return The current playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a running instance, so they report the
     * last value written even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper inContextWrapper) {
        return getStatus(inContextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper inContextWrapper) {
        final PlaylistStatus status = getStatus(inContextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper inContextWrapper) {
        final PlaylistStatus status = getStatus(inContextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast in the action handlers goes
        // through broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled on destroy only while no save is in progress, so a running
        // save is not cut off; a running expander is always cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent inIntent) {
        if (inIntent != null) {
            final String action = inIntent.getAction();
            // Loading needs a non-empty EXTRA_FILENAME; when EXTRA_MAX_AGE_MILLISECS is absent the
            // 24-hour default applies, while createLoadIntent passes 0 to turn the check off.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs =
                    inIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check comes before the null check, so a cancelled load is
                    // reported as CANCELLED_LOADING and not as NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        // set status to CANCELLED_LOADING
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast BROADCAST_ERROR
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // broadcast BROADCAST_PLAYLIST_LOADED
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast goes out, so receivers can
                        // call getCurrentPlaylist as soon as they hear it.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                 playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // broadcast BROADCAST_PLAYLIST_NOT_LOADED
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
                        // apart; if the loader stopped without throwing, it is still LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast BROADCAST_ERROR
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current playlist, so a LOAD or setCurrentPlaylist must
                // come first; without one the result is ERROR_EXPANDING with no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // The default of 0 is not a valid resource id, so the caller must supply all
                    // four array ids or getStringArray will fail.
                    final int filesResId =
                        inIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        inIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        inIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        inIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename passes this
                    // check and is then rejected by savePlaylist, which reports ERROR_SAVING.
                    final boolean save =
                        !"".equals(filename)
                            && inIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this job started stops it before any resources
                    // are read.
                    if (cancelled) {
                        // set status to CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast BROADCAST_ERROR
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            expander =
                                new PlaylistExpander(playlist.id,
                                                     playlist.folder);
                            if (expander != null) {
                                final String[] files =
                                    resources.getStringArray(filesResId);
                                final String[] titles =
                                    resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                                // The expander receives the source playlist's metadata so the
                                // expanded playlist keeps its title, author, description and
                                // image.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.title = playlist.title;
                                expandedPlaylist =
                                    expander.expand(files, titles, descriptions, trackTypes)
                                            .build();
                            }
                        }
                    }

                    // A cancel that arrives during expand is detected here, after it returns, and
                    // takes the place of any success report.
                    if (expander != null && expander.isCancelled()) {
                        // set status to CANCELLED_EXPANDING
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // broadcast BROADCAST_ERROR
                        broadcastError(null, playlistId);
                        return;
                    }

                    // After a successful expansion AudioService is notified, currentPlaylist is
                    // replaced, PLAYLIST_EXPANDED is broadcast, and then, if asked, the new
                    // playlist is saved; the save sets SAVING and then SAVED or ERROR_SAVING, so
                    // EXPANDED is not the final status.
                    if (expandedPlaylist != null) {
                        // playlist was expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // broadcast BROADCAST_PLAYLIST_EXPANDED
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // keep reference to current playlist
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                     expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            // save the playlist
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // broadcast BROADCAST_ERROR
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast BROADCAST_ERROR
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist as it stands, whether loaded or expanded; savePlaylist
                // reports ERROR_SAVING if none has been set.
                setStatus(PlaylistStatus.SAVING);
                final String filename = inIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as soon as an intent arrives, so CANCEL can stop work already
     * running on the worker thread instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(final Intent inIntent, final int inFlags,
                              final int inStartId) {
        if (inIntent != null && ACTION_CANCEL.equals(inIntent.getAction())) {
            // The flag stops a queued EXPAND before it starts and makes LOAD report
            // CANCELLED_LOADING; the loader and expander are also told directly so a running job
            // can stop.
            cancelled = true;
            if (loader != null) {
                loader.state = LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf destroys the service once it returns, and onDestroy cancels any loader or
            // expander still pending.
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService, which queues it; onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(inIntent, inFlags, inStartId);
    }

}
