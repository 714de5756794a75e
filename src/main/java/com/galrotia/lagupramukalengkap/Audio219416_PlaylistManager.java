/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so other components can poll progress through readStatus
 * and the is* helpers, and each outcome goes out as a local broadcast. A loaded or expanded
 * playlist is kept in the static sharedPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setSharedPlaylist call must come before them. A CANCEL intent is acted on in onStartCommand on
 * the main thread: it sets the cancel flag, cancels the current loader and expander, and stops the
 * service.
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
 * Handles potentially long-running loading, expanding and saving of playlist files on
 * a background thread.
 */
public class Audio219416_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every result and error from this service is sent through it as an
     * in-process local broadcast.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy read and
     * cancel it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Expander for the current EXPAND request, reached from the main thread by cancel handling in
     * the same way as playlistFile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by this
     * service instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; broadcasts copy its name into their STATUS extra, while the
     * persisted copy is what readStatus sees.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each request: LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes use the static getter and setter.
     */
    private static Playlist sharedPlaylist;

    public Audio219416_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio219416_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAgeMillis > 0), so
     * a loaded file is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(
                "com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.LOAD", null, context, Audio219416_PlaylistManager.class);
        i.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns UNKNOWN when the key has never been written; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusText);
        }

        return status;
    }

    /**
     * Action and broadcast names start with this prefix; extra keys use a different one without
     * the Audio219416 part.
     */
    public static String getActionPrefix() {
        return "com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that belongs to a save in progress is left alone so the save is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                // 86400000 ms (24 hours) applies only when the extra is absent; createLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlist = null;

                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel flag, a loader still running, or a cancelled expander all report
                    // CANCELLED_LOADING instead of a result.
                    if (cancelled || (playlistFile != null && playlistFile.isRunning())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // sharedPlaylist is set before the broadcast is sent, so receivers
                                // can fetch the playlist through getSharedPlaylist using the id in
                                // the extra.
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = playlist;
                                broadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached with the status loadPlaylist left behind: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            Intent errorBroadcast = new Intent();
                            errorBroadcast.setAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            errorBroadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
                            errorBroadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(errorBroadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the playlist left by an earlier LOAD or setSharedPlaylist call;
                // with none it falls to the ERROR_EXPANDING branch at the end.
                Playlist playlist = sharedPlaylist;
                Playlist expandedPlaylist = null;
                String filename;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each missing id extra defaults to 0, for which Resources.getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test ("".equals(null) is false), so with the
                    // flag set it reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel received earlier stops the request before any resource is read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The expander gets the id and folder; the four resource arrays are
                            // passed together to expand, and the result is built into a new
                            // Playlist.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The description, title, image and author are carried over from
                                // the loaded playlist.
                                playlistExpander.description = playlist.description;
                                playlistExpander.title = playlist.title;
                                playlistExpander.image = playlist.image;
                                playlistExpander.author = playlist.author;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel arriving while expand ran is checked before the result is used, so
                    // a partly built playlist is never published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Status and AudioService are updated before the broadcast;
                            // sharedPlaylist is then replaced by the expanded playlist, so a later
                            // SAVE writes the expanded version.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                sharedPlaylist = expandedPlaylist;
                                broadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Saving runs after the EXPANDED broadcast, moving the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                // Writes whatever sharedPlaylist holds now; a null playlist or a null or empty
                // filename is reported as ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if ("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing, just handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect even while the worker is busy; the intent is still passed to super and later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader is still running or
     * failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Returns null without setting a status; onHandleIntent then tells a still-running
                // loader (cancelled) apart from a failed one (not loaded).
                if (playlistFile.isRunning() || playlistFile.hasFailed()) {
                    return playlist;
                }
                long ageMillis = now - playlistFile.timestamp;

                if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    // Playlist is too old, should reload
                    setStatus(PlaylistStatus.STALE);

                    return null;
                } else {
                    // This playlist is fresh enough to use
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // Checked before anything else, so a bad request never creates a loader and leaves the
        // previous one in playlistFile.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistFile with a loader wrapping the playlist lets onDestroy see it and,
        // because the status is SAVING, leave it running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);

                // SAVED is set only when save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set first, then the name is written with commit, which writes synchronously, so
     * readStatus called elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the status before calling
     * this; the filename and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.galrotia.lagupramukalengkap.Audio219416.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the in-memory field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here as well as in isSaving below.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
}
