/*
 * Loads, expands and saves a playlist on the IntentService worker thread, chosen by the intent
 * action in onHandleIntent: loading goes through loadPlaylistFile, expanding builds a
 * Playlist.PlaylistExpander from four string-array resources, and saving goes through
 * savePlaylist. Every step records a PlaylistStatus through setStatus, which also writes it to
 * SharedPreferences, so the static queries can read it from any context. The static
 * currentPlaylist carries the result of a load or expand into later expand and save requests, so
 * those need a playlist loaded or set first. Results go out as local broadcasts through the
 * LocalBroadcastManager set up in onCreate. Cancelling happens in onStartCommand on the main
 * thread, which flags the loader or expander that the worker is running.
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

public class Audio219538_PlaylistManager extends IntentService {
    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy read it on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Only ACTION_CANCEL sets this and nothing resets it, so once set, every later load in this
     * instance ends as CANCELLED_LOADING and every later expand as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; expand and save read it.
     */
    private static Playlist currentPlaylist = null; // playlist currently in memory

    private LocalBroadcastManager broadcastManager = null; // for sending broadcasts to subscribed receivers

    public Audio219538_PlaylistManager() {
        super("Audio219538_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with max age 0, so loadPlaylistFile accepts a file of any
     * age; without that extra, onHandleIntent would fall back to PLAYLIST_MAX_AGE_MILLISECS.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio219538_PlaylistManager.ACTION_LOAD, null, context, Audio219538_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0); // zero skips the age check
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or still running, or when the file is stale,
     * missing or unreadable. In the cancelled or running case the status stays as the caller left it.
     */
    private Playlist loadPlaylistFile(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before the load, so the age runs from the request to
                // loader.timestamp; with maxAge 86400000 and a timestamp two days old, ageMillis
                // is 172800000, which is over the limit and gives STALE, and a timestamp in the
                // future gives a negative age that is also STALE.
                long requestTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // No status is set here, so a loader that was cancelled through onStartCommand, or
                // is still running, leaves LOADING in place for onHandleIntent to judge.
                if (this.loader.isCancelled() || this.loader.isRunning()) {
                    return playlist;
                }
                long ageMillis = requestTimeMillis - this.loader.timestamp;
                if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // FRESH is recorded only after the age check passes, and AudioService gets the
                // playlist before onHandleIntent broadcasts it.
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist); // hand the loaded playlist to the service
                // normal exit is here - playlist is good
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to give NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);  // file not found
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);  // file IO error
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted and falls back to UNKNOWN when no key is stored;
     * valueOf would throw if the stored string were not a constant name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, ctx.MODE_PRIVATE);
        if (prefs != null) {
            // restore the stored status, if available
            if (prefs.contains(PREF_KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio219538_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and the error broadcast;
     * otherwise the playlist is wrapped in a loader and written, and success gives SAVED plus
     * PLAYLIST_SAVED carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);  // trying to save null data
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing loader here, together with the SAVING status set just above, is what lets
        // onDestroy leave this write running.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(Audio219538_PlaylistManager.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Audio219538_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);  // file IO error
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The static queries read the stored value rather than this field, so every status change has
     * to go through here to be seen outside the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persist the status
        SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_KEY_STATUS, status.name());
                // commit writes synchronously, so the stored status is in place before the next
                // step runs; every caller is on the worker thread.
                edit.commit();
            }
        }
    }

    /**
     * One action covers every failure and cancel, and receivers tell them apart by EXTRA_STATUS,
     * which takes the current field, so setStatus has to run before this; filename and id extras
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries reflect the last stored status even when the service is not running, because a
     * value such as EXPANDING stays stored until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        if (getStoredStatus(ctx) == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this manager; onCreate runs before onHandleIntent, so it is
        // set by then.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding still in progress, unless saving
        if (status != PlaylistStatus.SAVING && this.loader != null && (
                this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status, while a loader is spared when the status
        // is SAVING.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // LOADING is stored first, so isLoadingOrExpanding reports true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day, while buildLoadIntent sends 0 so that any age is
                // accepted.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylistFile(filename, maxAge);
                // The cancel check comes before the null check, so a load interrupted by
                // ACTION_CANCEL reports CANCELLED_LOADING and not PLAYLIST_NOT_LOADED; an expander
                // cancelled during an earlier expand also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // EXTRA_STATUS carries whatever loadPlaylistFile left: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING if the loader had not finished.
                if (playlist == null) {
                    // failed!
                    Intent rintent = new Intent();
                    rintent.setAction(PLAYLIST_NOT_LOADED);
                    rintent.addCategory(Intent.CATEGORY_DEFAULT);
                    rintent.putExtra(EXTRA_STATUS, this.status.name());
                    rintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(rintent);
                    return;
                }
                // else normal exit
                if (playlist != null) { // returning null means error or cancelled
                    // PlaylistLoaded
                    Intent rintent = new Intent();
                    rintent.setAction(PLAYLIST_LOADED);
                    rintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast is sent.
                    this.currentPlaylist = playlist;
                    rintent.putExtra(EXTRA_FILENAME, filename);
                    rintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(rintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                String playlist_id = null;
                // Expanding works only on a playlist already in memory; without one it fails with
                // ERROR_EXPANDING and the error broadcast has neither filename nor id.
                Playlist playlist = this.currentPlaylist;
                if (playlist == null) {
                    // failed! We're trying to expand something that doesn't exist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filename, playlist_id);
                    return;
                }
                playlist_id = playlist.id;
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean writeExpandedFile = false;
                // A null filename also passes this test, in which case savePlaylist later sets
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    writeExpandedFile = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Expand the playlist from the track resource arrays.
                Playlist expandedPlaylist = null;
                // Cancellation is checked before any resource work, and the report carries the
                // playlist id instead of the filename.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.folder);
                        if (this.expander != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] types = null;
                            // The four arrays are read and passed to expand in the same order:
                            // files, titles, descriptions, types.
                            files = resources.getStringArray(files_res_id);
                            titles = resources.getStringArray(titles_res_id);
                            descriptions = resources.getStringArray(descriptions_res_id);
                            types = resources.getStringArray(types_res_id);

                            // copy the playlist's fields into the expander
                            this.expander.title = playlist.title;
                            this.expander.image = playlist.image;
                            this.expander.description = playlist.description;
                            this.expander.author = playlist.author;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                // ACTION_CANCEL can cancel the expander while expand runs; this is checked before
                // the null test, so a cancel is reported as CANCELLED_EXPANDING and not
                // ERROR_EXPANDING.
                if (this.expander != null && this.expander.isCancelled()) {
                    // handle cancel
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                    return;
                }
                if (expandedPlaylist == null) {
                    // failed!
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                } else {
                    // now completed
                    this.setStatus(PlaylistStatus.EXPANDED);

                    // hand the expanded playlist to the service
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast expanded with playlist id - we must have a good one
                    if (expandedPlaylist != null) { // returning null means error or cancelled
                        // PlaylistExpanded
                        Intent rintent = new Intent();
                        rintent.setAction(PLAYLIST_EXPANDED);
                        rintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later ACTION_SAVE
                        // writes the expanded version.
                        this.currentPlaylist = expandedPlaylist; // store expanded version
                        rintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(rintent);
                    }
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (writeExpandedFile) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; if nothing was loaded, currentPlaylist is null
                // and the save ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = this.currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a loader or expander that is busy on the worker; a cancel routed through onHandleIntent
        // would wait behind the running job.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf leads to onDestroy, which checks loader and expander again; the cancel
                // intent still goes to super and is queued, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The error broadcast action is this prefix plus broadcast.ERROR and has no constant of its
     * own; getActionPrefix exposes the prefix.
     */
    private static final String ACTION_PREFIX =
            "com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.";
    /**
     * setStatus and getStoredStatus must use this same file name and PREF_KEY_STATUS for the
     * stored status to round-trip.
     */
    private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PACKAGE_NAME = "com.galrotia.lagupramukalengkap";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    /**
     * 1000 * 60 * 60 * 24 is 86400000, which fits in int arithmetic before widening to long; it is
     * the default for EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day
}
