/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND
 * builds a new playlist from the current one plus four string-array resources through a
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus both in a volatile field and in a private SharedPreferences file, so the static
 * status checks work from any Context. The static currentPlaylist carries results between intents:
 * LOAD and EXPAND replace it, while EXPAND and SAVE read it. A CANCEL intent is handled on the
 * main thread in onStartCommand, which flags the loader and expander the worker may be using.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219550_PlaylistManager extends IntentService {
    /**
     * Written by setStatus on the worker thread and read on the main thread by onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a service instance; an EXPAND or SAVE intent handled by a later
     * instance still sees the playlist from an earlier LOAD.
     */
    private static Playlist currentPlaylist;

    private static final String _PKGPFX = "com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager.";
    /**
     * Actions and broadcasts use the first prefix and extras use this one, so receivers must match
     * these exact strings.
     */
    private static final String _EXTRAPFX = "com.galrotia.lagupramukalengkap.PlaylistManager.";

    public static final String ACTION_LOAD = _PKGPFX + "action.LOAD";
    public static final String ACTION_EXPAND = _PKGPFX + "action.EXPAND";
    public static final String ACTION_SAVE = _PKGPFX + "action.SAVE";
    public static final String ACTION_CANCEL = _PKGPFX + "action.CANCEL";

    public static final String EXTRA_FILENAME = _EXTRAPFX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = _EXTRAPFX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = _EXTRAPFX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRAPFX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRAPFX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRAPFX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = _EXTRAPFX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = _EXTRAPFX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = _EXTRAPFX + "extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = _PKGPFX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = _PKGPFX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = _PKGPFX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = _PKGPFX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = _PKGPFX + "broadcast.ERROR";


    /**
     * Kept in fields so that onDestroy and onStartCommand on the main thread can cancel the
     * operation running on the worker; each load or save replaces the loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
     * instance reports a cancellation.
     */
    private volatile boolean cancelled;


    public Audio219550_PlaylistManager() {
        super("Audio219550_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist; without this extra, onHandleIntent
     * would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio219550_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when the load finished without cancellation or failure and passed
     * the age check; otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or
     * leaves the status as it was when the loader reports cancellation or failure without
     * throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retval = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // now is taken before load(). Example: timestamp 1000, now
                    // 5000, max age 3000 gives age 4000, so STALE. A negative age (a timestamp
                    // later than now) is also STALE. A max age of 0 or less accepts any
                    // age.
                    long age = now - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        retval = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores currentPlaylist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(retval);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one, since FileNotFoundException is a
                // subclass; a missing file becomes NOT_FOUND, any other read error ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Reads the status persisted by setStatus from the same preference file, so it needs no
     * reference to a service instance. Returns UNKNOWN until a status has been stored; valueOf
     * throws IllegalArgumentException if the stored text names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager", MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            retval = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    public static String getPackagePrefix() {
        return _PKGPFX;
    }

    /**
     * Sets the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
     * filename, or an IOException from save all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast the PLAYLIST_SAVED message.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Skips the error path below, which runs only when the guard fails or save throws.
                return;

            } catch (IOException e) {
                e.printStackTrace();
                // Broadcast the ERROR_SAVING message (below).
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so a getStatus call made after this returns already sees
     * newStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219550.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers set the failure status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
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
     * This and the next two checks read the persisted status, not the field, so they reflect the
     * last setStatus call made by any instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager; onCreate runs before any intent reaches
        // onHandleIntent, so it is set in time.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel all IO operations being performed by this thread.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day: 24 * 60 * 60 * 1000 = 86400000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null &&!"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A load that returned is still reported as cancelled when the service flag or
                    // either helper was cancelled meanwhile; the expander check also covers one
                    // left from an earlier EXPAND intent.
                    if (!cancelled
                            && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled()) ) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_LOADED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers calling
                                // getCurrentPlaylist get this playlist.
                                currentPlaylist = playlist;
                                result.putExtra(EXTRA_FILENAME, filename);
                                result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(result);
                            }
                        } else {
                            // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or still
                            // LOADING when the loader stopped without throwing; that status goes
                            // out in EXTRA_STATUS.
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;

                // Read once so the expansion uses one source even if setCurrentPlaylist runs
                // meanwhile.
                Playlist src_playlist = currentPlaylist;
                if (src_playlist != null) {
                    playlistId = src_playlist.id;
                    Playlist dest_playlist = null;

                    // The caller must supply all four array resource ids; a missing extra reads as
                    // 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, which is not "", so the save flag is still read;
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src_playlist.id);
                        return;

                    } else if (src_playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(src_playlist.id, src_playlist.folder);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Metadata is copied from the source; only the track lists come
                                // from the resource arrays.
                                playlistExpander.author = src_playlist.author;
                                playlistExpander.description = src_playlist.description;
                                playlistExpander.title = src_playlist.title;
                                playlistExpander.image = src_playlist.image;

                                dest_playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation reported by the expander wins over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (dest_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which becomes currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(dest_playlist);

                        if (dest_playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = dest_playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, dest_playlist.id);

                            broadcastManager.sendBroadcast(result);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners get the
                        // expansion before PLAYLIST_SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(dest_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when currentPlaylist is null, so there is nothing to expand and no
                    // id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself and sends its own success or error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The CANCEL intent is still passed to super below; onHandleIntent has no branch
                // for this action.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
