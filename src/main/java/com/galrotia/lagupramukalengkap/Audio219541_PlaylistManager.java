/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND builds a new playlist from the current one plus string-array resources and
 * can chain a save, and SAVE writes the current playlist to a file. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the volatile cancelled, loader and expander
 * fields that the worker checks. Steps record a PlaylistStatus in shared preferences, which the
 * static status helpers read from other components. Outcomes go out as local broadcasts whose
 * action is the prefix plus a broadcast name. The static currentPlaylist carries a loaded or
 * expanded playlist into later EXPAND and SAVE requests.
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

public class Audio219541_PlaylistManager extends IntentService {

    // PlaylistManager actions
    private static final String LOAD = "action.LOAD";
    private static final String EXPAND = "action.EXPAND";
    private static final String SAVE = "action.SAVE";
    private static final String CANCEL = "action.CANCEL";

    // PlaylistManager broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    // PlaylistManager extras
    private static final String FILENAME_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MS_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCS_RES_ID_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Name of the shared preferences holding the status
    private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager";

    // Used for Status shared preference
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE read it as their source,
     * and it is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;  // the loaded or expanded playlist
    /**
     * In-memory copy of the last status written by setStatus; broadcastError sends its name, so
     * setStatus must run before broadcastError for the broadcast to carry the right reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only in onStartCommand on the main thread, and only ever to true; the worker reads
     * it after a load and before an expand, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on the worker thread for each load or save and read on the main thread by
     * onStartCommand and onDestroy, hence volatile; the expander below is shared the same way.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;

    public Audio219541_PlaylistManager() {
        super("Audio219541_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, while an intent without this
     * extra would get the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(getActionPrefix() + LOAD, null, context,
            Audio219541_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MS_EXTRA, (long) 0);  // always load
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when the loader is cancelled or fails, or the file is
     * stale, missing or unreadable; the stale, missing and unreadable cases also record their own
     * status. Example with maxAgeMilliSecs 86400000: a file timestamp 172800000 ms before
     * startTime gives an age of 172800000, above the limit, so STALE; a timestamp after startTime
     * gives a negative age, also STALE.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                // Status is left as LOADING from onHandleIntent here; the caller tells a cancel
                // apart by asking the loader itself.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;  // may be null
                }
                long playlistAge = startTime - loader.timestamp;
                if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts the load.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.galrotia.lagupramukalengkap.Audio219541.PlaylistManager.";
    }

    /**
     * These checks read the persisted status, not the instance field, so they work from any
     * component with a ContextWrapper even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException for
     * a stored name that matches no constant; setStatus writes only name() values, so these
     * round-trip. Mode 0 is MODE_PRIVATE, the mode setStatus uses.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS_KEY)) {
            String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it wraps the playlist in a fresh loader kept in the loader field, so a
     * CANCEL arriving meanwhile sets that loader's state. It then reports SAVED with the filename,
     * or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Now save the playlist to a file
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Let anyone who wants to know that the playlist file was saved.
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first; commit() writes synchronously, so readStatus in any caller sees
     * the new value once setStatus returns.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPref =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS_EXTRA is always set from the current status; filename and playlist id are added only
     * when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcaster is set before the
        // worker sends anything.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isCancelled())) {
                // Cancel the loader if running, but not while saving.
                // Let a save finish even if the PlaylistManager is killed while saving.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isRunning())) {
            expander.cancel();  // Cancel the expander if running or stopping.
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; IntentService delivers queued intents here one after another,
        // so LOAD, EXPAND and SAVE never overlap each other.
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + LOAD).equals(action)) {
                // Load an existing playlist file into memory.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Defaults to one day.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MS_EXTRA, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the null test because a cancelled load also
                    // returns null; in the other order it would be broadcast as NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Covers stale, missing and unreadable files; STATUS_EXTRA carries which
                        // one it was.
                        Intent notFoundErrorIntent = new Intent();
                        notFoundErrorIntent.setAction(getActionPrefix() +
                            BROADCAST_PLAYLIST_NOT_LOADED);
                        notFoundErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundErrorIntent.putExtra(STATUS_EXTRA, status.name());
                        notFoundErrorIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(notFoundErrorIntent);
                    } else if (playlist != null) {
                        // Loaded the playlist.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set only on success, so a failed or stale load leaves the previous
                        // playlist in place.
                        currentPlaylist = playlist;  // success!
                        resultIntent.putExtra(FILENAME_EXTRA, filename);
                        resultIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + EXPAND).equals(action)) {
                // Create the Playlist instance from a set of String arrays in resources.
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist already in currentPlaylist, from an earlier load or
                // setCurrentPlaylist; without one, the outer else reports ERROR_EXPANDING with no
                // filename or id.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String playlistId = oldPlaylist.id;

                    // Read the resource ids of the string arrays from the Intent.
                    int playlistFilesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int playlistTitlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int playlistDescriptionsResId = intent.getIntExtra(DESCS_RES_ID_EXTRA, 0);
                    int playlistTrackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename turns off the chained save; a null filename does not, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ?
                                                     false :
                                                     intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                                         false);

                    Playlist newPlaylist = null;
                    // A CANCEL seen before any resources are read ends the request at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so that a CANCEL handled in
                            // onStartCommand meanwhile can call cancel() on it.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
                            if (expander != null) {
                                String[] fileNames = res.getStringArray(playlistFilesResId);
                                String[] titles = res.getStringArray(playlistTitlesResId);
                                String[] descriptions = res.getStringArray(playlistDescriptionsResId);
                                String[] trackTypes = res.getStringArray(playlistTrackTypesResId);

                                // Copy fields from the old playlist into the expander.
                                expander.image = oldPlaylist.image;
                                expander.title = oldPlaylist.title;
                                expander.description = oldPlaylist.description;
                                expander.author = oldPlaylist.author;

                                newPlaylist = expander.expand(fileNames, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a null result, so a cancelled expand is reported as
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        // Expander was cancelled, so report it.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist, before currentPlaylist switches
                        // to it.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Use the expanded playlist as active.
                        if (newPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Switched only after AudioService has been told and the status is
                            // EXPANDED.
                            currentPlaylist = newPlaylist;  // success!
                            resultIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }

                        // The save runs on this same worker thread after the expanded broadcast,
                        // moving the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + SAVE).equals(action)) {
                // Save the current playlist to a file.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; when nothing has been loaded or expanded
                // it is null, and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + CANCEL).equals(action)) {
                // Do nothing.  This action is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // Cancel actions are handled here so that they take effect
            // while another intent is still being handled.
            String action = intent.getAction();
            if ((getActionPrefix() + CANCEL).equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
