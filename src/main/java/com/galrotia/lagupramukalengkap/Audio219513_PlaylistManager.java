/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a status both in a field and
 * in private SharedPreferences, so the static helpers can report progress from any context without
 * binding to the service. Loading reads a file through a PlaylistLoader, withholds results older
 * than a maximum age, and publishes fresh ones to the static currentPlaylist and to AudioService.
 * Expanding builds a fuller playlist from four string-array resources and can chain into a save.
 * Cancel requests skip the queue in onStartCommand and flag the loader and expander, so a running
 * handler reports a cancellation instead of a result.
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

public class Audio219513_PlaylistManager extends IntentService {
    private static final String TAG = "Audio219513_PlaylistManager";
    /**
     * PREFIX is exposed through getPrefix, while BROADCAST_PREFIX is only used here to build the
     * ERROR action in broadcastError.
     */
    private static final String PREFIX = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.broadcast.";
    
    /**
     * The status is stored as an enum name under PREFS_STATUS_KEY in this file, which writeStatus
     * fills and readStatus reads.
     */
    private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.action.SAVE";
    private static final String ACTION_PLAYLIST_LOADED = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.galrotia.lagupramukalengkap.Audio219513.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Extra keys use a shorter prefix than the actions, so senders and receivers must use these
     * exact constants.
     */
    private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";

    /**
     * Static so it outlives a single service instance; the loaded and expanded broadcasts replace
     * it, and EXPAND and SAVE read it when they are handled.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, and kept in a field so onStartCommand and onDestroy can
     * cancel the one in progress.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * IntentService needs a no-argument constructor so the system can create it; TAG becomes the
     * worker thread's name.
     */
    public Audio219513_PlaylistManager() {
        super(TAG);
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist (it needs maxAgeMillis > 0), so
     * any timestamp is accepted; the 24-hour default applies only to intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audio219513_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work while the
     * service is stopped; the last written status stays in place after the work ends.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string always comes from
     * status.name() in writeStatus, so valueOf maps it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PREFS_STATUS_KEY)) {
            String statusName = pref.getString(PREFS_STATUS_KEY,
                PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent can be delivered when the system restarts the service; there is nothing to
        // do then.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so readers see progress at once;
            // a bad name then moves it to ERROR_LOADING.
            writeStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L);
            if (filename == null || "".equals(filename)) {
                writeStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // loadPlaylist writes STALE, FRESH, NOT_FOUND or ERROR_LOADING itself and returns null
            // for everything except a fresh load.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // If loading or expanding was cancelled, report the
            // cancellation instead of the result.
            if (cancelled
                    || (fileStore != null && fileStore
                            .isCancelled()) || (expander != null && expander.isCancelled())) {
                writeStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The NOT_LOADED broadcast carries the status that loadPlaylist left behind, so a
            // receiver can tell a stale file from a missing or unreadable one.
            if (playlist != null) {
                broadcastPlaylistLoaded(playlist, filename);
            } else {
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            writeStatus(PlaylistStatus.EXPANDING);

            // Initialize for Expander
            Playlist playList = currentPlaylist;
            Playlist playlistExpanded = null;
            String originalPlaylistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            boolean saveAfter = false;
            String filename = null;

            // currentPlaylist is read once into playList, so a replacement arriving during
            // expansion does not change what is expanded.
            if (playList != null) {

                originalPlaylistId = playList.id;

                // Missing ids default to 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id it cannot find, so callers must supply all
                // four.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null one still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If the service was cancelled, skip expanding
                if (cancelled) {
                    writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playList.id);
                    return;
                } else {
                    // Expand using the string-array resources
                    Resources r = null;

                    if (playList != null) {
                        r = this.getResources();
                    }

                    // Create the expander for this playlist
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(
                                playList.id,
                                playList.folder);

                        // Expand the playlist
                        if (expander != null) {
                            String[] files = r.getStringArray(filesResId);
                            String[] titles = r.getStringArray(titlesResId);
                            String[] descriptions = r.getStringArray(descriptionsResId);
                            String[] trackTypes = r.getStringArray(trackTypesResId);

                            // The expander is built from id and folder only, so the remaining
                            // header fields are copied onto it by hand.
                            expander.author = playList.author;
                            expander.description = playList.description;
                            expander.title = playList.title;
                            expander.image = playList.image;

                            // build() turns the filled expander into the new Playlist, which stays
                            // null if the resource step was skipped.
                            playlistExpanded = expander.expand(
                                    files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // If the expander was cancelled, report the cancellation
            if (expander != null && expander.isCancelled()) {
                writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            // Order matters: status goes to EXPANDED, AudioService is told, the broadcast replaces
            // currentPlaylist, and only then does the optional save move the status to SAVING and
            // then SAVED or ERROR_SAVING.
            if (playlistExpanded != null) {
                writeStatus(PlaylistStatus.EXPANDED);
                AudioService
                        .onPlaylistExpanded(playlistExpanded);
                broadcastPlaylistExpanded(playlistExpanded);
                if (saveAfter) {
                    savePlaylist(playlistExpanded, filename);
                }
            } else {
                writeStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVE writes whatever currentPlaylist holds when this intent is handled; savePlaylist
            // writes SAVING again after its own checks.
            writeStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is flagged as cancelled unless the status is SAVING,
        // so a save started by this service is left to finish.
        if (status != PlaylistStatus.SAVING && fileStore != null
            && (fileStore.isLoading() || fileStore.isSaving())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Only an expander that is pending or running is cancelled; a finished one is left alone.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running on the worker thread; the same intent still goes to super and later
        // does nothing in onHandleIntent.
        final String action = (intent != null ? intent.getAction() : null);
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename,
            long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each load, kept in fileStore so a cancel can flag it.
        fileStore = new Playlist.PlaylistLoader();
        if (fileStore == null) {
            return playlist;
        }
        try {
            // now is taken before the load, so age is measured from when the request began.
            final long now = System.currentTimeMillis();
            fileStore.load(this, filename);
            if (fileStore.isCancelled()
                    || fileStore.hasFailed()) {
                return playlist;
            }
            // With maxAgeMillis 86400000, a timestamp 3600000 ms old gives age 3600000 and is
            // fresh; a timestamp in the future gives a negative age and is treated as STALE.
            final long age = now - fileStore.timestamp;
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                writeStatus(PlaylistStatus.STALE);
            } else {
                playlist = fileStore.getPlaylist(this);
                writeStatus(PlaylistStatus.FRESH);
                // AudioService hears only about fresh loads; currentPlaylist is set later, in
                // broadcastPlaylistLoaded.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException, which
            // keeps NOT_FOUND separate from ERROR_LOADING.
            writeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (nothing loaded yet) or a null or empty name fails straight away with
        // ERROR_SAVING and an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        writeStatus(PlaylistStatus.SAVING);
        // Saving wraps the playlist in its own loader, replacing fileStore so onDestroy sees the
        // save.
        fileStore = new Playlist.PlaylistLoader(
                playlist);
        if (fileStore == null) {
            return;
        }
        try {
            fileStore.save(this, filename);
            writeStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set and the preference committed synchronously, so readStatus sees the new
     * value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist
        // gets the playlist this broadcast announces.
        currentPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status current at send time, which loadPlaylist has just set.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the static playlist is swapped before receivers are told.
        currentPlaylist = playlist;
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        // All failures share one action; EXTRA_STATUS tells them apart, and the filename and
        // playlist id extras are added only when they are not null.
        i.setAction(BROADCAST_PREFIX + "ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }
}
