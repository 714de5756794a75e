/*
 * Runs playlist jobs (load, expand, save) one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static query helpers can read it without a service instance.
 * The loaded or expanded playlist is kept in a static field shared with other components. Cancel
 * intents are intercepted in onStartCommand on the main thread, which sets flags and cancels the
 * loader or expander that the worker thread checks after its work returns.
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

public class Audio219498_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME    = "com.galrotia.lagupramukalengkap.";
    /**
     * Ends with a dot so action and broadcast names can be appended directly.
     */
    private static final String PREFIX          = PACKAGE_NAME + "Audio219498.PlaylistManager.";

    public static final  String EXTRA_FILES_RES_ID          = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
    public static final  String EXTRA_TITLES_RES_ID         = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
    public static final  String EXTRA_DESCRIPTIONS_RES_ID   = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final  String EXTRA_TRACK_TYPES_RES_ID    = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final  String EXTRA_FILENAME              = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
    public static final  String EXTRA_MAX_AGE_MILLISECS     = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final  String EXTRA_SAVE_AFTER_EXPANDING  = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final  String EXTRA_PLAYLIST_ID           = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Error and not-loaded broadcasts carry the status name under this key, so receivers can tell
     * which failure happened.
     */
    private static final String EXTRA_STATUS                = PACKAGE_NAME + "PlaylistManager.extra.STATUS";

    private static final String ACTION_LOAD     = PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL   = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND   = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE     = PREFIX + "action.SAVE";

    public static final  String BROADCAST_PLAYLIST_LOADED       = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final  String BROADCAST_PLAYLIST_NOT_LOADED   = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final  String BROADCAST_PLAYLIST_EXPANDED     = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final  String BROADCAST_PLAYLIST_SAVED        = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final  String BROADCAST_ERROR                 = PREFIX + "broadcast.ERROR";

    /**
     * Drops the trailing dot of PREFIX, giving
     * "com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager".
     */
    private static final String PREFS_NAME       = PREFIX.substring(0,PREFIX.length() - 1);
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance for as long as the process lives; load and
     * expand replace it only on success.
     */
    private static Playlist                         currentPlaylist;
    private LocalBroadcastManager                   broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus                 status               = PlaylistStatus.UNKNOWN;
    private volatile boolean                        cancelled;
    private volatile Playlist.PlaylistLoader        loader;
    private volatile Playlist.PlaylistExpander      expander;

    /**
     * Reads the persisted status, so it reflects the last setStatus call even after the service
     * has stopped. It returns UNKNOWN when the key was never written; only setStatus writes the
     * key, always as an enum name, so valueOf gets a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null && preferences.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These predicates each re-read preferences, so two calls in a row may see different statuses
     * while a job runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; the one-day default in
     * onHandleIntent applies only when this extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219498_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,            fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,   (long)0);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        Audio219498_PlaylistManager.currentPlaylist = playlist;
    }

    public Audio219498_PlaylistManager() {
        super("Audio219498_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress keeps its loader uncancelled, while a pending or running load is
        // marked cancelled; an expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before any checks, so isLoadingOrExpanding reports true for the
            // whole job, including the empty-name error path.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // 86400000 ms is 24 hours, used only when the caller supplied no max age.
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
            // Cancellation is checked only after loadPlaylist returns, so a cancel that arrives
            // mid-load still discards any playlist it produced.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }

            // A non-null playlist means the status is FRESH; it becomes the current playlist
            // before the loaded broadcast is sent.
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                return;
            }

            // Reached when nothing usable came back; the status here is STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING if the loader reported failure without an exception.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS,   status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on the playlist from a previous load or expand, so without one it
            // fails immediately.
            Playlist oldPlaylist                = getCurrentPlaylist();
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist newPlaylist                = null;
            String playlistId                   = oldPlaylist.id;
            // Callers must supply all four array ids; with the 0 default, the getStringArray calls
            // below fail to find a resource.
            int filesResId                      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId                     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId               = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId                 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename                     = intent.getStringExtra(EXTRA_FILENAME);

            // Saving needs both the flag and a non-empty name. A null name passes this test but is
            // rejected in savePlaylist, which then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // The cancelled flag is set by onStartCommand and stays true for the rest of this
            // service instance, so later expand intents also stop here.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it while expand
                    // runs on the worker thread.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                    if (expander != null) {
                        String[] fileNames          = resources.getStringArray(filesResId);
                        String[] titles             = resources.getStringArray(titlesResId);
                        String[] descriptions       = resources.getStringArray(descriptionsResId);
                        String[] trackTypes         = resources.getStringArray(trackTypesResId);
                        // Playlist-level metadata carries over from the old playlist; only the
                        // tracks come from the four resource arrays.
                        expander.description = oldPlaylist.description;
                        expander.image       = oldPlaylist.image;
                        expander.author      = oldPlaylist.author;
                        expander.title = oldPlaylist.title;
                        newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Catches a cancel that arrived while expand was running; newPlaylist is discarded
            // even if it was built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist != null) {
                // AudioService receives the new playlist before the current playlist is replaced.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // The save reports its own outcome through PLAYLIST_SAVED or an error broadcast,
                // moving the status from EXPANDED through SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no file name, savePlaylist ends in ERROR_SAVING and an
            // error broadcast.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // an earlier job is still running rather than waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the load succeeds and its age fits maxAgeMilliSecs. With a
     * one-day max and a timestamp two hours old, oldness is 7200000, so the status is FRESH. A
     * timestamp in the future gives a negative oldness and counts as STALE unless the max age is 0
     * or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Sampled before the load, so the time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                // a non-positive max age accepts a playlist of any age
                long oldness = now - loader.timestamp;
                if (maxAgeMilliSecs <= 0 || (oldness >= 0 && oldness <= maxAgeMilliSecs)) {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader and stores it in the loader field; onDestroy leaves it
     * uncancelled because the status is SAVING. Any rejected input or IOException falls through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so callers set the error status first; the filename
     * and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
