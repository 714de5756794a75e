/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome to the app through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static read helpers can
 * report progress to other components without binding to the service. The loaded or expanded
 * playlist is kept in a static field: a load sets it, and an expand reads it, replaces it with the
 * expanded result and can then save it. A cancel request is caught in onStartCommand on the main
 * thread and flags the loader or expander that the worker thread is using.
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

public class Audio219429_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.galrotia.lagupramukalengkap.Audio219429.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.galrotia.lagupramukalengkap.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    public static final String ACTION_LOAD = PREFIX+".action.LOAD";
    public static final String ACTION_CANCEL = PREFIX+".action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX+".action.EXPAND";
    public static final String ACTION_SAVE = PREFIX+".action.SAVE";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX+".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX+".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX+".broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";

    /**
     * One day in milliseconds (1000·60·60·24 = 86,400,000). It fits in an int, and it applies only
     * when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;
    
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * it into EXTRA_STATUS, so each must run after the matching setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile. savePlaylist reuses this field for the object that writes the file.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never reset, so it stays true until this service instance is
     * gone.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives one service instance and can be read or replaced through
     * the static accessors.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    public Audio219429_PlaylistManager() {
        super(Audio219429_PlaylistManager.class.getSimpleName());
    }

    public static String getPrefix() {
        return PREFIX + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio219429_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Sets the max age to 0, which loadPlaylist treats as "accept any age", so this intent never
     * yields STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219429_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when setStatus has never stored a value. Only setStatus writes the key,
     * always as an enum name, so valueOf receives a valid PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // During SAVING, playlistLoader is the object writing the file, so it is left running
        // rather than marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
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
                // A missing extra falls back to the one-day default, while createLoadIntent sends
                // 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // The expander is checked as well because it may still hold a cancelled expander
                // from an earlier expand in this instance.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist returns null for a stale, missing or unreadable file, or after the
                // loader failed without an exception. The status extra lets receivers tell these
                // apart; in the last case it is still LOADING.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver can read it through
                    // getCurrentPlaylist right away.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding works on the current playlist, so a load or setCurrentPlaylist must
                // come first; otherwise ERROR_EXPANDING is reported.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                String pid = playlist.id;
                // Each id defaults to 0, which is never a valid resource, so getStringArray below
                // throws unless the caller supplies all four ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here. A null filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Playlist expanded = null;
                // A cancel that arrived before this intent was handled stops the work before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before the work starts, so a cancel from
                        // onStartCommand can reach it during expand/build.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = playlist.description;
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.image = playlist.image;

                            // The four arrays are passed together, so they are presumably matched
                            // by index; build produces the new playlist.
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // A cancel that lands during expand or build wins over any result, so no EXPANDED
                // broadcast goes out for a cancelled run.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                    return;
                }
                
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expanded);
                    
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    
                    if (saveAfterExpanding) {
                        // Status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, and either a saved or an error broadcast follows the
                        // expanded one.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again once its inputs pass its checks; a null current
                // playlist or a missing filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file loads, is not cancelled and is fresh enough;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        
        // Kept in the field before loading starts, so a cancel can mark it while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is taken before the load. Example: maxAge 86,400,000 and a timestamp two
            // days old give an age of 172,800,000, which is over the limit, so the result is
            // STALE.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // Returns null with the status still LOADING, and onHandleIntent's cancel check
            // decides what to report.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                return playlist;
            }
            
            // A non-positive maximum age accepts a playlist of any age.
            long age = now - playlistLoader.timestamp;
            // A negative age means the stored timestamp lies in the future, which is also treated
            // as stale when a limit is set.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistLoader.getPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            
            AudioService.onPlaylistLoaded(playlist);
            
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader that writes it to filename, and broadcasts PLAYLIST_SAVED on
     * success or an error otherwise.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader in the field, which is why onDestroy checks for SAVING
        // before marking it cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) { return; }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the shared preference together. commit writes synchronously, so
     * readStatus in other components sees the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(SHARED_PREF_STATUS, status.name());
                sharedPrefEditor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must cope with either
     * being absent, as in expand errors, which carry no filename.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
