/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome to local broadcast receivers. A load reads a file through a
 * PlaylistLoader and rejects it if its timestamp is older than a maximum age. An expand takes the
 * shared static currentPlaylist, builds a larger playlist from four string-array resources, and
 * can save the result. Each step writes a status to the instance field and to SharedPreferences,
 * so other components can query it through the static helpers without binding. Cancel requests
 * arrive on the main thread through onStartCommand and stop work already in progress by flagging
 * the loader and the expander that the worker is using.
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

public class Audio219440_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any single service instance and is visible to getCurrentPlaylist
     * callers. In this class it is replaced only after a successful, uncancelled load or
     * expansion, apart from setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * These four are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL in onStartCommand; nothing in this class clears it, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public static final String ACTION_PREFIX = "com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.";

    public static final String ACTIONS_BCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    public static final String STATUS_BCAST_ERROR = ACTIONS_BCAST_PREFIX + "ERROR";

    public static final String STATUS_BCAST_PLAYLIST_LOADED = ACTIONS_BCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String STATUS_BCAST_PLAYLIST_NOT_LOADED = ACTIONS_BCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String STATUS_BCAST_PLAYLIST_EXPANDED = ACTIONS_BCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String STATUS_BCAST_PLAYLIST_SAVED = ACTIONS_BCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String PLAYLIST_MANAGER_PREFS = "com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager";

    /**
     * Key under which setStatus stores the enum constant's name; getStatus turns it back with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";


    public Audio219440_PlaylistManager() {
        super("Audio219440_PlaylistManager");
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so a file with any timestamp is
     * accepted; without this extra the default would be one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio219440_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Works from any context, even when the service is not running, because it reads only the
     * persisted preference; an absent key gives UNKNOWN. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences pref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if ((pref != null) && pref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so during an expansion isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio219440_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading is cancelled, but not while the status is SAVING, so a save
        // that is writing is left to finish. The loader is cancelled by setting its state
        // directly.
        if (((status != PlaylistStatus.SAVING) && (storage != null)) &&
                (storage.isLoading() || storage.isSaving())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * onHandleIntent() is called on a worker thread and may take arbitrarily
     * long to complete.  onDestroy() may cancel the running load or expansion,
     * in which case it should exit as quickly as possible.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so getStatus callers see LOADING while the blocking load
                // runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    // Load the playlist from specified filename.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // After the blocking load, any of three cancellation signals discards the
                    // result: the service flag, the loader's state or the expander's state. The
                    // status that loadPlaylist set, such as FRESH, is then overwritten with
                    // CANCELLED_LOADING and currentPlaylist keeps its old value.
                    if (!cancelled &&
                            ((storage == null) || !storage.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast an intent to update users on our progress.
                            if (playlist != null) {
                                final Intent updateIntent = new Intent();
                                updateIntent.setAction(STATUS_BCAST_PLAYLIST_LOADED);
                                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sendBroadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                updateIntent.putExtra(EXTRA_FILENAME, filename);
                                updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(updateIntent);
                            }
                        } else {
                            // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader reports failure
                            // without throwing.
                            final Intent updateIntent = new Intent();
                            updateIntent.setAction(STATUS_BCAST_PLAYLIST_NOT_LOADED);
                            updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            updateIntent.putExtra(EXTRA_STATUS, status.name());
                            updateIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(updateIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Error - can't load file without a filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                boolean save = false;

                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                Playlist playlist = null;

                if (loadedPlaylist != null) {

                    final String loadedPlaylistId = loadedPlaylist.id;

                    // All four extras must name string-array resources; a missing one defaults to
                    // 0, and getStringArray rejects that with Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {

                        // Save the expanded playlist afterwards if requested.
                        save = true;
                    }

                    // The service flag is checked only here, before expansion starts; a cancel
                    // that arrives later reaches the expander through cancel().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {

                            // Title, author, description and image are copied from the loaded
                            // playlist, so the expanded playlist keeps that metadata.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId),
                                        titles = resources.getStringArray(titlesResId),
                                        descriptions = resources.getStringArray(descriptionsResId),
                                        trackTypes = resources.getStringArray(trackTypesResId);
                                expander.author = loadedPlaylist.author;
                                expander.description = loadedPlaylist.description;
                                expander.title = loadedPlaylist.title;
                                expander.image = loadedPlaylist.image;

                                // This blocking call can be cut short from the main thread by
                                // expander.cancel() in onStartCommand or onDestroy.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Detect if expansion was canceled midstream.

                    if ((expander != null) && (expander.isCancelled())) {
                        // Cancellation takes precedence even when expand returned a playlist;
                        // currentPlaylist then keeps the unexpanded one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // This receives playlist, the playlist as it is after
                            // expansion.
                            AudioService.onPlaylistExpanded(playlist);

                            // AudioService has already received the expanded playlist above,
                            // before currentPlaylist is replaced and the broadcast goes out.
                            if (playlist != null) {
                                final Intent updateIntent = new Intent();
                                updateIntent.setAction(STATUS_BCAST_PLAYLIST_EXPANDED);
                                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(updateIntent);
                            }

                            // The save runs after the EXPANDED broadcast. It moves the status on
                            // to SAVING and then to SAVED or ERROR_SAVING, so the last persisted
                            // status describes the save.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; a null currentPlaylist or filename ends
                // in ERROR_SAVING and an error broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before IntentService queues the intent, so a cancel acts at
        // once on work in progress instead of waiting behind it. The CANCEL intent is still queued
        // by super and reaches onHandleIntent, which ignores it.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id stops the service even if intents are still queued, which
            // leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The current time is taken before the load, so time spent reading the file does not count
     * toward the file's age. For example, with the one-day default of 86,400,000 ms, a file
     * stamped 90,000,000 ms before that time gives STALE and null. A timestamp in the future gives
     * a negative age, which is also STALE unless the max age is 0 or less.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                final long loadedMillis = System.currentTimeMillis();

                storage.load(this, filename);

                // When the loader is cancelled or has failed without throwing, null is returned
                // and the status stays as the caller set it.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long filetimeMillis = storage.timestamp,
                            ageMillis = loadedMillis - filetimeMillis;

                    if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
                        playlist = storage.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before this method returns, so it is notified even
                        // if the caller then detects cancellation and discards the result.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Does not load the playlist if it is too old.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the next one to be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Replaces the storage field with a loader that wraps the playlist, so cancellation and
     * onDestroy act on this save. Every path ends in a broadcast: PLAYLIST_SAVED after a
     * successful write, or an error broadcast for bad input or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent updateIntent = new Intent();
                updateIntent.setAction(STATUS_BCAST_PLAYLIST_SAVED);
                updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
                updateIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(updateIntent);
                return;
            } catch (final IOException ie) {
                ie.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns, from any
     * component, sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences pref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (pref != null) {
            final SharedPreferences.Editor edit = pref.edit();

            if (edit != null) {
                edit.putString(PREF_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is read from the status field, so callers set the status first, as every call
     * site here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent updateIntent = new Intent();
        updateIntent.setAction(STATUS_BCAST_ERROR);
        updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        updateIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            updateIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            updateIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(updateIntent);
    }
}
