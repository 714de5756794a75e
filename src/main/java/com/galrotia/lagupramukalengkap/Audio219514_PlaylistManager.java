/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome through local broadcasts. A successful load or expand puts the playlist in
 * a static field that later expand and save requests read, so a load or a setCurrentPlaylist call
 * must come first. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, which lets the static helpers answer from any component without a service
 * instance. ACTION_CANCEL is caught in onStartCommand on the main thread so it can flag the loader
 * or expander while a request is still running.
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

public class Audio219514_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, but the extra keys below use a different one, so
     * receivers must match each constant exactly as declared.
     */
    private static final String ACTION_PREFIX              = "com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.";
    private static final String BROADCAST_PREFIX           = ACTION_PREFIX + "broadcast.";
    public  static final String ACTION_LOAD                = ACTION_PREFIX + "action.LOAD";
    public  static final String ACTION_EXPAND              = ACTION_PREFIX + "action.EXPAND";
    public  static final String ACTION_SAVE                = ACTION_PREFIX + "action.SAVE";
    public  static final String ACTION_CANCEL              = ACTION_PREFIX + "action.CANCEL";
    public  static final String EXTRA_FILENAME             = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
    public  static final String EXTRA_PLAYLIST_ID          = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long; an intent without this extra gets 86400000 ms in onHandleIntent.
     */
    public  static final String EXTRA_MAX_AGE_MILLISECS    = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public  static final String EXTRA_FILES_RES_ID         = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    public  static final String EXTRA_TITLES_RES_ID        = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    public  static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public  static final String EXTRA_TRACK_TYPES_RES_ID   = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts so receivers can tell why
     * a request failed.
     */
    public  static final String EXTRA_STATUS               = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
    public  static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public  static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public  static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public  static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Private preferences file that holds the last status under PREFERENCES_STATUS; setStatus
     * writes it and getStatus reads it.
     */
    private static final String PREFERENCES_NAME_                  = "com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager";
    private static final String PREFERENCES_STATUS                 = "STATUS";

    /**
     * Shared by every service instance and the static accessors, and it stays set after the
     * service stops, for as long as the process lives; set by a successful load or expand or by
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class resets it, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * The latest loader (also used for saving) and expander are kept here so onStartCommand and
     * onDestroy can cancel them from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * In-memory copy of the status; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager = null;

    public Audio219514_PlaylistManager() {
        super("Audio219514_PlaylistManager");
    }

    /**
     * Builds a load request whose max age of 0 accepts the file at any age, unlike an intent
     * without the extra.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Audio219514_PlaylistManager.ACTION_LOAD, null, context, Audio219514_PlaylistManager.class);
        intent.putExtra(Audio219514_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(Audio219514_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Loads fileName through a new PlaylistLoader and returns the playlist or null. It yields null
     * with STALE when a positive maxAgeMillis is exceeded or the file timestamp lies in the
     * future, NOT_FOUND on FileNotFoundException, ERROR_LOADING on any other IOException, and null
     * with the caller's status untouched when the loader ends cancelled or failed without
     * throwing. Example: now 10,000, timestamp 4,000 and max 5,000 give an age of 6,000, which
     * exceeds 5,000, so STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Sampled before load, so the age is measured from when loading began.
                long timeNow = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // A maximum age of zero or less disables the staleness check.
                    if ((maxAgeMillis > 0) && (((timeNow - playlistFile.timestamp) > maxAgeMillis) || ((timeNow - playlistFile.timestamp) < 0))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so this narrower catch comes first and
                // reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Audio219514_PlaylistManager.PREFERENCES_NAME_, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(Audio219514_PlaylistManager.PREFERENCES_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(Audio219514_PlaylistManager.PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getActionPrefix()
    {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
        currentPlaylist = playlist;
    }

    /**
     * Writes playlist to fileName and broadcasts PLAYLIST_SAVED with the file name. A null
     * playlist, a null or empty name, or an IOException each fall through to ERROR_SAVING and an
     * error broadcast carrying fileName; the success path returns early to skip that tail.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent messageIntent = new Intent();
                messageIntent.setAction(Audio219514_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(messageIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and commits the name to preferences synchronously, so a getStatus call
     * from another component sees it once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(Audio219514_PlaylistManager.PREFERENCES_NAME_, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio219514_PlaylistManager.PREFERENCES_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must set the failing status first; file name and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(Audio219514_PlaylistManager.BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These predicates read the persisted status, so they reflect the last step recorded by any
     * instance, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path broadcasts through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not marked cancelled;
        // otherwise a pending or running load is marked CANCELLED. A pending or running expander
        // is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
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
        // Runs on the worker thread, one intent at a time; LOAD, EXPAND and SAVE each set a status
        // first and report the outcome by broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio219514_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Audio219514_PlaylistManager.EXTRA_FILENAME);
                // This fallback applies only to intents built without createLoadIntent.
                long maxAgeMillis = intent.getLongExtra(Audio219514_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked before the null test so a cancelled load reports CANCELLED_LOADING
                    // through an error broadcast rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist == null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(Audio219514_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_STATUS, status.name());
                        messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(messageIntent);
                    } else {
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(Audio219514_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_FILENAME, fileName);
                            messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    }
                } else {
                    // Reached for a null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (Audio219514_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands a snapshot of the shared playlist; without a prior load or
                // setCurrentPlaylist the request ends with ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so an expansion failure reports the id of the playlist the request
                    // started from.
                    String oldPlaylistId = playlist.id;
                    Playlist newPlaylist = null;
                    // Each id must name a string-array resource; an absent extra becomes 0, which
                    // getStringArray cannot resolve and answers with Resources.NotFoundException.
                    int filesResId        = intent.getIntExtra(Audio219514_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId       = intent.getIntExtra(Audio219514_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio219514_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId   = intent.getIntExtra(Audio219514_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName       = intent.getStringExtra(Audio219514_PlaylistManager.EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null name also passes this test, leaving savePlaylist to reject it with
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        saveAfterExpanding = intent.getBooleanExtra(Audio219514_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before the expansion starts ends the request here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (playlistExpander != null) {
                                String[] files        = resources.getStringArray(filesResId);
                                String[] titles       = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes   = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's description,
                                // title, author and image; its tracks come from the four arrays.
                                playlistExpander.description = playlist.description;
                                playlistExpander.title = playlist.title;
                                playlistExpander.author = playlist.author;
                                playlistExpander.image = playlist.image;
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand takes precedence over any result, so nothing is
                    // published or saved.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // swapped below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(Audio219514_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            // Receivers read currentPlaylist.id, which is now the expanded
                            // playlist's id.
                            messageIntent.putExtra(Audio219514_PlaylistManager.EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the final status becomes
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Reports the id of the playlist that failed to expand.
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio219514_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Status is set to SAVING here and again inside savePlaylist; a null current
                // playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(Audio219514_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio219514_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it queues behind work already
     * running, so a cancel reaches the active loader or expander at once; afterwards the intent is
     * still handed to super, which queues it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio219514_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
