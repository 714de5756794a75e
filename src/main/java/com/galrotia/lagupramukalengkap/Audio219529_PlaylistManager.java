/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * volatile status field and in SharedPreferences, so the static status queries can read it from
 * any context without a service instance. A successful load or expand replaces the static
 * currentPlaylist, which an expand builds on and a save writes out. Cancel requests are caught in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and cancels the live
 * loader or expander while onHandleIntent may still be busy.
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
 * Service for loading and saving playlists.
 */
public class Audio219529_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219529.PlaylistManager.";
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Preferences file holding the persisted status under the key "STATUS"; in this class
     * getStatus reads it and setStatus writes it.
     */
    private static final String SHARED_PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219529" + ".PlaylistManager";
    static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Intent action for loading a playlist file.
     *
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Extras:
    private static final String EXTRA_FILENAME
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    /**
     * Read only by ACTION_LOAD; when the extra is absent onHandleIntent uses 24 * 60 * 60 * 1000 =
     * 86,400,000 ms, and a value of 0 or less turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent action for expanding the current playlist from resource arrays.
     *
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Extras:
    static final String EXTRA_FILES_RES_ID
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The file written after expanding is the one named by EXTRA_FILENAME in the same intent.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Intent action for saving the current playlist.
     *
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Intent action for cancelling an ongoing playlist load or expand operation.
     *
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcast intent extras:
    /**
     * Playlist id extra of loaded and expanded broadcasts, optional in error broadcasts.
     */
    static final String EXTRA_BROADCAST_PLAYLIST_ID
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Filename extra of loaded, not loaded and saved broadcasts, optional in error broadcasts.
     */
    private static final String EXTRA_BROADCAST_FILENAME
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    /**
     * Status extra of not loaded and error broadcasts.
     */
    private static final String EXTRA_BROADCAST_STATUS
            = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";

    /**
     * Last value passed to setStatus, kept in memory for broadcast extras and onDestroy; volatile
     * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the latest load or save, kept so onStartCommand and onDestroy can mark it
     * cancelled from the main thread while it runs.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Expander of the latest expand, kept so a cancel or onDestroy can reach it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL in onStartCommand and checked by onHandleIntent after a load and before
     * an expand starts.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared by the load, expand and save
     * paths and by callers of getCurrentPlaylist; null until a load succeeds or setCurrentPlaylist
     * is called.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers registered
     * with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio219529_PlaylistManager() {
        super("Audio219529_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; max age 0 makes loadPlaylist skip the staleness
     * check, so a saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219529_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets callers without a service instance read the persisted status; returns UNKNOWN before
     * setStatus has ever run. setStatus stores a constant's name, which valueOf turns back into
     * the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Runs a PlaylistLoader synchronously and returns its playlist, or null when the loader was
     * cancelled or failed, the file is missing or unreadable, or the file is too old. It sets
     * STALE, FRESH, NOT_FOUND or ERROR_LOADING; a cancelled or failed loader leaves the status as
     * the caller set it.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxPlaylistAgeInMillisecs) {
        Playlist result = null;
        
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }
        try {
            // now is taken before load, so time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            long fileAge;
            playlistLoader.load(this, playlistFilename);
            if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                fileAge = (now - playlistLoader.timestamp);
                // Example: max age 86,400,000 and a file saved 90,000,000 ms before now gives
                // fileAge 90,000,000, over the limit, so STALE and null; a timestamp later than
                // now gives a negative age and is also stale.
                if (maxPlaylistAgeInMillisecs > 0
                        && (fileAge < 0 || fileAge > maxPlaylistAgeInMillisecs)) {
                    // The saved playlist is stale, so it is not loaded.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, before onHandleIntent stores it as
                    // currentPlaylist and sends the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                }
            }           
        } catch (FileNotFoundException e) {
            // Caught before IOException because FileNotFoundException is its subclass; swapping
            // the two would report a missing file as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Writes playlist through a PlaylistLoader and reports SAVED with a saved broadcast, or
     * ERROR_SAVING with an error broadcast; a null playlist or a null or empty name fails at once
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String fileNameToSave) {
        if (playlist == null || fileNameToSave == null || "".equals(fileNameToSave)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileNameToSave, null);
            return;
        }

        // SAVING is set before the write, and onDestroy does not mark the loader cancelled while
        // this status holds.
        setStatus(PlaylistStatus.SAVING);
        
        // Replaces any loader left from a load, so a later cancel or onDestroy acts on this save's
        // loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
			playlistLoader.save(this, fileNameToSave);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_BROADCAST_FILENAME, fileNameToSave);
			broadcastManager.sendBroadcast(broadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileNameToSave, null);
		}
        
    }

    /**
     * Sets the in-memory field first, then persists with commit(), which writes synchronously, so
     * the static status queries see the new value once this returns. Broadcasts read the field, so
     * setStatus must run before they are built.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs
                = getSharedPreferences(SHARED_PREFS_NAME, 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field, so it tells receivers which step failed, for example
     * CANCELLED_LOADING or ERROR_SAVING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filenameOrUri, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());

        if (filenameOrUri != null) {
            broadcast.putExtra(EXTRA_BROADCAST_FILENAME, filenameOrUri);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the shared playlist that expand and save start from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they reflect the last step recorded by any
     * instance, including one that has since been destroyed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every handler path broadcasts through it and onHandleIntent runs
        // only after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled, except while the status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Resources resources;
        String[] playlistFiles;
        String[] trackTitles;
        String[] trackDescriptions;
        String[] trackTypes;
        Playlist newPlaylist = null;
        boolean saveAfterExpanding = false;
        String action = intent.getAction();

        // LOADING is persisted first so isLoadingOrExpanding reports true while the file is read.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Default 86,400,000 ms applies only when the extra is absent; createLoadIntent always
            // supplies 0.
            long maxPlaylistAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    (24 * 60 * 60 * 1000));
            // A null or empty name fails before any loader is created, with ERROR_LOADING in the
            // error broadcast.
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            Playlist playlist = loadPlaylist(playlistFilename, maxPlaylistAgeInMillisecs);

            // Any of three cancel signals ends the load as CANCELLED_LOADING before the result is
            // looked at, so a playlist read just before a cancel is not stored or broadcast,
            // though loadPlaylist may already have passed it to AudioService.
            if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
            else if (playlistLoader != null && playlistLoader.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            else if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }
            
            // A null result is broadcast with the status loadPlaylist left, such as STALE or
            // NOT_FOUND, so receivers can tell why nothing was loaded.
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_BROADCAST_STATUS, status.name());
                broadcast.putExtra(EXTRA_BROADCAST_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                
                // Stored before the broadcast is sent so receivers calling getCurrentPlaylist get
                // the new playlist.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_BROADCAST_FILENAME, playlistFilename);
                broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand builds on the current playlist, so it fails with ERROR_EXPANDING when none is
            // set.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist previousPlaylist = getCurrentPlaylist();
            if (previousPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Id kept up front for the error broadcasts after expanding.
            String previousPlaylistId = previousPlaylist.id;

            // Each id must name a string-array resource; the default 0 names no resource.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename still sets the flag when the extra is true, and savePlaylist then
            // reports ERROR_SAVING.
            if (!("".equals(playlistFilename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                saveAfterExpanding = true;
            }

            resources = getResources();
            // Cancelled before expanding started: no new playlist is built.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylist.id);
                return;
            } else if (previousPlaylist != null && resources != null) {
                // The expanded playlist keeps the previous id and folder, and the next lines copy
                // its other metadata.
                playlistExpander = new Playlist.PlaylistExpander(
                        previousPlaylist.id, previousPlaylist.folder);
                if (playlistExpander != null) {
                    playlistFiles = resources.getStringArray(filesResId);
                    trackTitles = resources.getStringArray(titlesResId);
                    trackDescriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);
                    playlistExpander.author = previousPlaylist.author;
                    playlistExpander.description = previousPlaylist.description;
                    playlistExpander.title = previousPlaylist.title;
                    playlistExpander.image = previousPlaylist.image;
                    newPlaylist = playlistExpander.expand(playlistFiles, trackTitles, trackDescriptions,
                            trackTypes).build();
                }
            }
            // A cancel that reaches the expander during expand wins over its result, which is then
            // not stored.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousPlaylistId);
                return;
            }
            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, previousPlaylistId);
                return;
            } else {
                // EXPANDED is set and AudioService notified before currentPlaylist is replaced and
                // the expanded broadcast sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                
                if (newPlaylist == null) {
                    return;
                } else {
                	currentPlaylist = newPlaylist;
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_BROADCAST_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                
                // Saving runs after the expanded broadcast, so receivers get that first and then a
                // separate saved or error broadcast, and the persisted status moves on to SAVING
                // and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, playlistFilename);
                }     
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when the worker reaches this intent, so a save
            // queued after a load or expand writes that result.
            savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancelling is handled in onStartCommand.
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread when the intent arrives, not when the worker reaches it, so
            // the flags are set while a load or expand is still running.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats its own cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still handed to IntentService and queued; onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
