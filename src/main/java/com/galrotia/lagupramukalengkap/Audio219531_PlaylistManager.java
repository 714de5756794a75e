/*
 * Runs playlist work off the main thread as a queued intent service. Load intents read a saved
 * playlist and check its age. Expand intents rebuild the shared current playlist from four
 * string-array resources and may save it, and save intents write the current playlist to a file.
 * Each step records a status in a volatile field and in private shared preferences, so the static
 * helpers can report progress to other components. Results go out as local broadcasts, and a
 * cancel intent is acted on in onStartCommand before it is queued.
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

/**
 * Intents run one at a time on the worker thread, so loading, expanding and saving never overlap
 * within one instance, while onStartCommand and onDestroy run on the main thread and touch the
 * same volatile fields.
 */
public class Audio219531_PlaylistManager extends IntentService {
    private static final String TAG = "Audio219531_PlaylistManager";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an int before widening; it is used
     * only when a load intent lacks the max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private static final String ACTION_LOAD = "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.broadcast.";
    public static final String LOAD_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String NOT_LOAD_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String EXPAND_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String SAVE_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.";
    public static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_IN_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    /**
     * Set in onCreate, which IntentService runs before any intent reaches onHandleIntent, so every
     * broadcast below can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; load and expand replace it only on success, and save reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * The worker thread assigns it while onStartCommand and onDestroy read it on the main thread
     * to cancel it; savePlaylist also replaces it with a loader wrapping the playlist being
     * written.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared in this class, so later loads in the same
     * instance report CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status given to setStatus; broadcastError and the not-loaded
     * broadcast send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio219531_PlaylistManager() {
        super(TAG);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio219531_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, fileName);
        // A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
        intent.putExtra(MAX_AGE_IN_MILLISECS_EXTRA, (long) 0);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and is young
     * enough; otherwise returns null with the reason left in status. A cancelled or failed loader
     * sets no status here, so it stays LOADING unless onHandleIntent changes it.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load so the time spent reading does not count toward the playlist's
                // age.
                long loadIntentTimestamp = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: with the 86,400,000 ms default, a loader timestamp 90,000,000 ms
                    // before the load started exceeds the limit, so the status becomes STALE and
                    // null is returned.
                    long creationAge = loadIntentTimestamp - playlistLoader.timestamp;
                    // A negative age, meaning a timestamp later than the load start, counts as
                    // stale unless the max age is zero or less.
                    if (maxAgeInMillisecs <= 0
                            || (creationAge >= 0 && creationAge <= maxAgeInMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
     * Reads the persisted status, so it works without a running service and returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored string must be a PlaylistStatus constant name, as setStatus writes it;
            // valueOf throws IllegalArgumentException for any other value.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common prefix of every action and broadcast action string in this class.
     */
    public static String getActionPrefix() {
        return "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so a cancel intent can still mark this save loader
            // cancelled, while onDestroy leaves it alone because status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }

            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(SAVE_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME_EXTRA, fileName);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.galrotia.lagupramukalengkap.Audio219531.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so getStatus called afterwards
                // from any component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name in STATUS_EXTRA so receivers can tell the
     * failure kind, which means setStatus must run before this.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            intent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so if the service dies mid-task they keep reporting
     * that task until a later status is stored.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Each branch first sets a working status so the static helpers report progress, then a final
     * status, and sends one result broadcast; an expand may add a save, and cancel sends none.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        Playlist playlist;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // A missing extra falls back to the one-day default, whereas createLoadIntent passes
            // 0.
            long maxAgeInMillisecs = intent.getLongExtra(MAX_AGE_IN_MILLISECS_EXTRA,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                playlist = loadPlaylist(fileName, maxAgeInMillisecs);
                // Cancel wins over any result: even a loaded playlist is not stored in
                // currentPlaylist, although loadPlaylist has already passed it to AudioService.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist == null) {
                    // Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader that failed without
                    // throwing, whose status is still LOADING; STATUS_EXTRA tells them apart.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(NOT_LOAD_BROADCAST);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                    playlistNotLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                } else {
                    if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(LOAD_BROADCAST);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                        playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }

            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            boolean savePlaylist = false;
            playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // Kept before playlist may be set to null, so error broadcasts still carry the
                // original id.
                String playlistId = playlist.id;
                // Each of the four resource ids defaults to 0 when the extra is absent and is
                // passed as is to getStringArray below.
                int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                int trackTypeResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                String fileName = intent.getStringExtra(FILENAME_EXTRA);
                // A null file name also passes this test, so the save flag is read and
                // savePlaylist then reports ERROR_SAVING; only an empty name skips the save.
                if (!"".equals(fileName)) {
                    savePlaylist = intent
                            .getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                }

                // Checked before any resource is read, so an earlier cancel skips expansion and
                // returns without touching currentPlaylist.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist == null) {
                    playlist = null;
                } else {

                    Resources resources = getResources();
                    if (resources == null) {
                        playlist = null;
                    } else {
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.folder);
                        if (playlistExpander == null) {
                            playlist = null;
                        } else {

                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypeResId);

                            // Carries the metadata and repeat mode over so the rebuilt playlist
                            // keeps them.
                            playlistExpander.description = playlist.description;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            playlistExpander.title = playlist.title;
                            playlistExpander.image = playlist.image;

                            playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // The expander's own cancel flag is checked after expand returns, so a cancel
                // during expansion drops the built playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist; currentPlaylist is
                    // replaced only below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(EXPAND_BROADCAST);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA,
                                playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }

                    // The save runs after the expand broadcast, so receivers see PLAYLIST_EXPANDED
                    // before PLAYLIST_SAVED, and status moves from EXPANDED to SAVING to SAVED.
                    if (savePlaylist) {
                        savePlaylist(playlist, fileName);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // For a null current playlist savePlaylist turns this into ERROR_SAVING at once.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel must act at once, not after the queued intents
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while the worker may be inside load or expand, which is why
            // the flag and both fields are volatile.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // After the stop request, onDestroy cancels any loader or expander still pending or
            // running.
            stopSelf();
        }

        // The cancel intent is still passed on and queued like any other, reaching onHandleIntent
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
