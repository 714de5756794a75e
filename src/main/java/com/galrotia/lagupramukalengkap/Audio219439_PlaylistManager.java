/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through in-process local broadcasts. Each job records its progress as a PlaylistStatus,
 * kept both in a volatile field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding helpers can query it from other components. A load stores its result in the static
 * lastPlaylist. An expand reads lastPlaylist and replaces it with the expanded result, and a save
 * writes a playlist to a file, so expand and save depend on an earlier load. Cancel intents are
 * handled in onStartCommand on the main thread, which sets flags the worker checks after each
 * step.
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
 * Intents are processed one at a time on a single background thread; the volatile fields are the
 * ones also touched from the main thread by onStartCommand and onDestroy.
 */
public class Audio219439_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share the prefix returned by getActionPrefix, while the extras use a
     * shorter prefix without the numbered segment.
     */
    public static final String ACTION_CANCEL = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.action.SAVE";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * broadcastError sends this for every kind of failure, including loading, expanding and
     * cancellation, not only saving; receivers must read EXTRA_STATUS to tell them apart.
     */
    public static final String BROADCAST_PLAYLIST_SAVE_ERROR = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_FILE_AGE = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFERENCE_KEY = "STATUS";
    /**
     * Static, so it outlives a single service instance within the process and carries a loaded
     * playlist over to later EXPAND and SAVE intents; it is not persisted.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand on the main thread and read by the worker, so a cancel can land while
     * a job is in progress.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Starts as UNKNOWN for each new instance; setStatus keeps it in step with the stored
     * preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio219439_PlaylistManager() {
        super(Audio219439_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, so any saved file is accepted;
     * an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_FILE_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader reports
     * cancelled or failed; in that last case no exception is thrown and the status is left as
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load is running.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                    long age = currentTimeMillis - this.playlistFile.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, which exceeds maxAge, so the result is STALE. A timestamp in the
                    // future gives a negative age and is also STALE. A maxAge of 0 or less skips
                    // this check entirely.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent checks for cancellation
                    // and sends the LOADED broadcast.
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

    /**
     * Falls back to UNKNOWN when no status has been stored yet; mode 0 is Context.MODE_PRIVATE.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);
        return (sharedPreferences == null || !sharedPreferences.contains(PLAYLIST_STATUS_PREFERENCE_KEY)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PLAYLIST_STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is passed on to broadcastError, which then leaves the filename extra
        // out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader's state untouched.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader reference, so a later cancel targets this save loader.
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile != null) {
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value; the blocking write happens on the worker thread.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_STATUS_PREFERENCE_KEY, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The current status is attached, so callers must call setStatus before this to report the
     * right failure kind.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVE_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand job reads
     * lastPlaylist and can end with a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so results reach only receivers in the same
        // process, and the manager must exist before onHandleIntent runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running loader cancelled, unless the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that is pending or running is cancelled.
        if (!(this.playlistExpander == null || !(this.playlistExpander.isPending() || this.playlistExpander.isRunning() || this.playlistExpander == null))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            // Status becomes LOADING before the filename is validated, so a bad request still
            // passes through LOADING on its way to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancel that arrives after a
                // successful load still reports CANCELLED_LOADING and leaves lastPlaylist
                // unchanged.
                if (this.cancelled || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Set before broadcasting, so a receiver that reacts at once by sending
                        // EXPAND or SAVE finds the new playlist.
                        lastPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a change to the static field during the job does not
                // affect this expand.
                Playlist sourcePlaylist = lastPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // Resource ids default to 0 when missing; the arrays are then looked up with
                    // that id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped for an empty filename. A null filename still allows the
                    // save, which savePlaylist then reports as ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Only a cancel received before expansion starts is caught here; a later
                    // cancel is detected through the expander below.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        playlist = null;
                        return;
                    } else if (sourcePlaylist != null) {
                        playlist = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // Only id and folder go into the constructor; title, author,
                            // description and image are copied onto the expander before expand is
                            // called.
                            this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.title = sourcePlaylist.title;
                                expander.author = sourcePlaylist.author;
                                expander.description = sourcePlaylist.description;
                                expander.image = sourcePlaylist.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancelled expander yields CANCELLED_EXPANDING. Otherwise a null result,
                    // for example when resources are unavailable, yields ERROR_EXPANDING.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (playlist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also becomes
                        // lastPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // From here on, later SAVE intents write the expanded playlist, not
                            // the one that was loaded.
                            lastPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (!saveAfterExpanding) {
                            return;
                        }
                        // The save runs within the same job, so its status replaces EXPANDED, and
                        // SAVED or an error broadcast follows the EXPANDED broadcast.
                        savePlaylist(playlist, fileName);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached when no playlist has been loaded yet; the error carries neither a
                // filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null lastPlaylist or a missing filename ends in ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (!ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy with an earlier intent,
        // which is why cancellation works through volatile flags and not through the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // stopSelf leads to onDestroy, which also cancels pending or running work.
            stopSelf();
        }
        // The cancel intent is still queued; when onHandleIntent reaches it, none of the branches
        // acts on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
