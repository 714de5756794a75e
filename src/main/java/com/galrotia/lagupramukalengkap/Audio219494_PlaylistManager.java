/*
 * An IntentService that loads, expands and saves playlists on its worker thread, and reports each
 * outcome in two ways: it writes a PlaylistStatus to shared preferences and sends a local
 * broadcast. LOAD reads a stored playlist through a PlaylistLoader and rejects it if it is older
 * than a maximum age. If it is accepted, it becomes the static current playlist. EXPAND builds a
 * new playlist from four string-array resources and the current playlist's metadata, replaces the
 * current playlist with it, and can then save it. SAVE writes the current playlist to a file.
 * CANCEL is caught in onStartCommand before queueing, and it flags and cancels whatever loader or
 * expander is active.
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

public class Audio219494_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives the service instance: LOAD and EXPAND set it, and EXPAND, SAVE and
     * getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing clears it, so once set it marks every later LOAD or EXPAND in this instance as
     * cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Held in fields so onStartCommand and onDestroy, on the main thread, can cancel whichever
     * operation is running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status;

    public Audio219494_PlaylistManager() {
        super("Audio219494_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Sets the maximum age to 0, so the stored playlist is accepted however old it is. An intent
     * with no age extra gets the one-day default (86400000 ms) in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent loadPlaylist = new Intent("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.LOAD", null, context, Audio219494_PlaylistManager.class);
        loadPlaylist.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", playlistFilename);
        loadPlaylist.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadPlaylist;
    }

    /**
     * Returns null when the loader is cancelled or fails, leaving status as LOADING. It also
     * returns null on staleness (STALE), a missing file (NOT_FOUND) and other I/O errors
     * (ERROR_LOADING). On success it sets FRESH and hands the playlist to AudioService before the
     * caller publishes it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The clock is read before loading, so age is measured from when the load started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return playlist;
                }
                // For example, a timestamp 1000 ms before the start gives age 1000, which is
                // accepted under the 86400000 default. A timestamp in the future gives a negative
                // age, which counts as stale whenever the maximum is positive.
                final long age = currentTimeMillis - this.loader.timestamp;
                // a non-positive maximum age means the stored playlist never expires
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preference file and key that setStatus writes, so it sees the latest status
     * from any instance; if nothing is stored, it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio219494_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. On an I/O error the stack trace is printed and the same error path follows.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; the SAVING status set just above is what keeps onDestroy
            // from cancelling this save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the status is in preferences before the next step, such as a
     * broadcast, runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status field, so every caller sets the failure status first.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio219494_PlaylistManager.currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expansion looks busy to
     * either check.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save is not cut short; a pending or running
        // load or expansion is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is written before the filename is checked, so a missing filename briefly
            // shows LOADING and then ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked after loading, so any of the three flags gives CANCELLED_LOADING even if a
            // playlist came back. The expander check also sees an expander left over from an
            // earlier EXPAND in this instance.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                final Intent loaded = new Intent();
                loaded.setAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loaded.addCategory("android.intent.category.DEFAULT");
                // Set before the broadcast so receivers can already read it through
                // getCurrentPlaylist.
                Audio219494_PlaylistManager.currentPlaylist = playlist;
                loaded.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                loaded.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                this.broadcastManager.sendBroadcast(loaded);
                return;
            }
            final Intent notLoaded = new Intent();
            notLoaded.setAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory("android.intent.category.DEFAULT");
            // STATUS here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader reported
            // failure without an exception.
            notLoaded.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", this.status.name());
            notLoaded.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoaded);
            return;
        }
        if ("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            final Playlist current = Audio219494_PlaylistManager.currentPlaylist;
            if (current == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = current.id;
            // The caller must supply all four resource ids; the default 0 names no resource for
            // getStringArray.
            final int filesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
            // A missing filename is null, which passes the empty check. Save is then attempted,
            // and savePlaylist rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            // Checked before the expander is built, so a cancel that arrived earlier skips the
            // resource reads entirely.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, current.id);
                return;
            } else if (current != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The new expander takes the current id and folder; description, image, author
                    // and title are copied over next.
                    this.expander = new Playlist.PlaylistExpander(current.id, current.folder);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander expander = this.expander;
                        expander.description = current.description;
                        expander.image = current.image;
                        expander.author = current.author;
                        expander.title = current.title;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that arrives during expand wins over any result it produced.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (expanded != null) {
                // EXPANDED is set before the broadcast. If a save follows, the status then moves
                // to SAVING and on to SAVED or ERROR_SAVING.
                this.setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist, which currentPlaylist also becomes just below.
                AudioService.onPlaylistExpanded(expanded);
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory("android.intent.category.DEFAULT");
                Audio219494_PlaylistManager.currentPlaylist = expanded;
                expandedIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                this.broadcastManager.sendBroadcast(expandedIntent);
                if (saveAfterExpanding) {
                    // Saves the expanded playlist passed in directly, and it is also already the
                    // current playlist.
                    this.savePlaylist(expanded, filename);
                }
            } else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself, or ERROR_SAVING if there is no current
            // playlist.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Audio219494_PlaylistManager.currentPlaylist, intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME"));
        }
        // cancel requests are handled in onStartCommand
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as soon as the intent arrives, while the worker may still be
        // handling an earlier intent. The CANCEL intent is still passed to super, so it is queued
        // and later matches no branch in onHandleIntent.
        if (intent != null && "com.galrotia.lagupramukalengkap.Audio219494.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
