/*
 * Runs playlist load, expand and save requests one Intent at a time on the IntentService worker
 * thread and reports their outcomes as local broadcasts. Each step records a PlaylistStatus both
 * in a volatile field and in a SharedPreferences entry, so other components can poll progress
 * through readStatus and the isLoading, isExpanding and isSaving helpers without binding to the
 * service. A fresh load or a finished expand replaces the static currentPlaylist, which later
 * EXPAND and SAVE requests read, so a playlist must be loaded or set before either of them. CANCEL
 * is acted on in onStartCommand on the main thread, which sets flags that the worker thread checks
 * between steps.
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
 * This is the {@link android.app.Service} that manages the loading, expanding
 * and saving of Playlists. Intents can be sent to the Service to request any of
 * the following operations:<dl> <dt>LOAD</dt><dd>Loads a Playlist from a file
 * and returns an indication of whether the Playlist is fresh or stale. If the
 * Playlist is fresh, it replaces the current Playlist.</dd>
 * <dt>EXPAND</dt><dd>Expands the current Playlist from string array resources
 * named in the Intent, optionally saving it afterwards.</dd>
 * <dt>SAVE</dt><dd>Saves the current Playlist to the file named in the
 * Intent.</dd> <dt>CANCEL</dt><dd>Cancels any existing activity in the
 * Service.</dd> </dl>
 */
public class Audio219556_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread replaces these objects while onStartCommand and
     * onDestroy, on the main thread, read them and mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a CANCEL intent, so for the rest of this service instance LOAD
     * reports CANCELLED_LOADING and EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast read their STATUS extra from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it survives this service being destroyed between requests and stays reachable
     * through the package-level getter and setter.
     */
    private static Playlist currentPlaylist;

    public Audio219556_PlaylistManager() {
        super("Audio219556_PlaylistManager");
    }

    /**
     * Action and broadcast strings below begin with this prefix; the extra keys use a different
     * prefix without the Audio219556 part.
     */
    public static String getActionPrefix() {
        return "com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The MAX_AGE extra is 0, which loadPlaylist treats as accepting any file age, so a load
     * started from this intent is never reported as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.action.LOAD", null,
                context, Audio219556_PlaylistManager.class);
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The status is read from the same preferences file and key that setStatus writes, so it
     * outlives the service; after the service stops, the last value such as SAVED or ERROR_LOADING
     * is still returned. A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager", 0);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the playlist only when it is fresh; stale, missing or unreadable files, or a loader
     * that is still running or was cancelled, all give null. The age is measured from a time taken
     * before the load starts, so the time the load takes is not counted: with maxAge 86400000 and
     * a file stamped 1000 ms before that moment, age is 1000 and the file is FRESH, while a
     * timestamp later than that moment gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field so that a CANCEL or onDestroy can mark this loader cancelled while
        // load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isRunning() && !playlistLoader.isCancelled()) {
                    long age = now - playlistLoader.timestamp;
                    // a non-positive maximum age accepts any file
                    if ((maxAge <= 0L) || ((age >= 0L) && (age <= maxAge))) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about a fresh playlist here, before
                        // onHandleIntent decides whether to broadcast PLAYLIST_LOADED or a
                        // cancellation error.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    // The status is left at LOADING in this case, and onHandleIntent reports it
                    // either as a cancellation or in the PLAYLIST_NOT_LOADED broadcast.
                    playlist = null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all leave saved false and end
     * in ERROR_SAVING and an ERROR broadcast; a null filename is left out of that broadcast, while
     * an empty one is included.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the save starts, and onDestroy checks it so that it does not
            // mark this loader cancelled during the write.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first because broadcastError and the other broadcasts take their STATUS
     * extra from it. commit writes synchronously, so a readStatus call made after this returns
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any request is handled; every broadcast goes through it, so only
        // receivers registered in this app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled by the service shutting down.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * onHandleIntent - respond to an action intent:<dl>
     * <dt>LOAD</dt>
     * <dd>load the Playlist file using the filename in the intent's FILENAME
     * extra and broadcast PLAYLIST_LOADED if it is fresh or
     * PLAYLIST_NOT_LOADED if it is stale, not found or could not be read</dd>
     * <dt>EXPAND</dt>
     * <dd>expand the current Playlist from the string array resources named in
     * the intent's extras, broadcast PLAYLIST_EXPANDED and, if
     * SAVE_AFTER_EXPANDING is set, save it to the file named by FILENAME</dd>
     * <dt>SAVE</dt>
     * <dd>save the current Playlist to the file named by the intent's FILENAME
     * extra and broadcast PLAYLIST_SAVED</dd> </dl>
     * Failures and cancellations are broadcast as ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                // An intent without the extra uses 86400000 ms as the maximum age;
                // createLoadIntent always sets it to 0.
                long maxAge = intent.getLongExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A null or empty filename skips loading and broadcasts ERROR with status
                // ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // A CANCEL that arrived during the load wins even if the file loaded fresh:
                    // the status becomes CANCELLED_LOADING and currentPlaylist is not replaced,
                    // although the audio service was already notified inside loadPlaylist.
                    if (!cancelled && ((playlistLoader == null) || !playlistLoader.isRunning())
                            && ((playlistExpander == null) || !playlistExpander.isRunning())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only here on the load path, so stale
                                // or failed loads keep the previous playlist.
                                currentPlaylist = playlist;
                                bIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                                bIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                        } else {
                            Intent bIntent = new Intent();
                            bIntent.setAction("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason the playlist was not used, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            bIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
                            bIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so the whole expand works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist myPlaylist = currentPlaylist;
                if (myPlaylist != null) {
                    String playlistId = myPlaylist.id;
                    // A missing resource id extra gives 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    boolean saveAfterExpanding = false;
                    String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so saving may still be requested and then
                    // ends in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    if (!cancelled) {
                        if (myPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field so that onStartCommand or onDestroy can
                                // cancel the expander while it runs.
                                playlistExpander = new Playlist.PlaylistExpander(myPlaylist.id,
                                        myPlaylist.folder);
                                if (playlistExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The expanded playlist keeps the current one's id, folder,
                                    // title, image, description and author. Only the tracks
                                    // come from the resource arrays.
                                    playlistExpander.title = myPlaylist.title;
                                    playlistExpander.image = myPlaylist.image;
                                    playlistExpander.description = myPlaylist.description;
                                    playlistExpander.author = myPlaylist.author;
                                    playlist = playlistExpander.expand(files, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Returns after this broadcast, so the check below does not send a further
                        // ERROR broadcast for the null playlist.
                        broadcastError(null, myPlaylist.id);
                        return;
                    }
                    // A cancel that reached the expander during expand makes the result
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if ((playlistExpander == null) || !playlistExpander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Listeners receive the expanded playlist. currentPlaylist is
                            // replaced just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                bIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID",
                                        playlist.id);
                                broadcastManager.sendBroadcast(bIntent);
                            }
                            // The save runs after the PLAYLIST_EXPANDED broadcast, so receivers
                            // get that first and then PLAYLIST_SAVED or ERROR, while the status
                            // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the ERROR broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and handles a null current playlist or filename
                // as a save error.
                setStatus(PlaylistStatus.SAVING);
                Playlist myPlaylist = currentPlaylist;
                String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                savePlaylist(myPlaylist, filename);
            } else if ("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
     * request is still being handled on the worker thread. The CANCEL intent is still passed to
     * super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null)
                && "com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf without a start id asks the service to stop regardless of other requests
            // that have been started.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * STATUS comes from the status field, so callers set the status before calling this; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.galrotia.lagupramukalengkap.Audio219556.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
