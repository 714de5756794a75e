/*
 * Runs playlist work one intent at a time on the IntentService worker thread. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND builds a fuller playlist from four
 * string-array resources and can go on to save it. SAVE writes the current playlist. Each result
 * sits in a static field that static accessors share, and the status is written to private shared
 * preferences so other components can poll it. Outcomes go out as local broadcasts. EXPAND and
 * SAVE work on whatever an earlier LOAD or EXPAND left in the static field.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler
 * thread and reports the results through local broadcasts.
 */
public class Audio219438_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy read and write it on the main thread while
     * onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the status that setStatus also persists; broadcasts read this copy rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and can be read through getLoadedPlaylist
     * or set through setLoadedPlaylist without a running service.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL intent and never cleared, so once set it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audio219438_PlaylistManager()
    {
        // The name passed to IntentService labels its worker thread.
        super("Audio219438_PlaylistManager");
    }

    // INTENT creation helpers

    static Intent createLoadIntent(Context context, String filename)
    {
        // The action string equals getActionPrefix() plus "action.LOAD", which onHandleIntent
        // matches.
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.action.LOAD", null, context,
                Audio219438_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file loaded through
        // this helper is accepted however old it is.
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // HELPERS

    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        // Returns null for every outcome except FRESH, including cancelled or failed loads that
        // throw nothing.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // Taken before load() so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed load leaves playlist null and sets no status here, so the
                // caller sees whatever status was current.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // For example, with max age DAY_IN_MILLIS (86,400,000) and a timestamp
                    // 90,000,000 ms before now, age is 90,000,000, which exceeds the limit, so the
                    // result is STALE and no playlist is returned.
                    long age = now - playlistFile.timestamp;
                    // a positive maximum age marks older (or future-dated) files as stale
                    if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager", Context.MODE_PRIVATE);
        // Only setStatus writes this key, and it stores enum names, so valueOf turns a stored
        // value back into its constant; a missing key yields UNKNOWN.
        return (sharedPreferences != null && sharedPreferences.contains(
                "STATUS")) ? PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix()
    {
        // Action and broadcast names share this prefix (for example, prefix plus
        // "broadcast.ERROR"), while extra keys use a different one without "Audio219438".
        return "com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean playlistSaveOK = false;
        // A null or empty filename or a null playlist skips the save and ends in ERROR_SAVING with
        // an error broadcast, whose filename may then be null.
        if (playlist != null && filename != null && !"".equals(
                filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    // Reached only if save returns without throwing; an IOException leaves status
                    // at SAVING until ERROR_SAVING is set below.
                    playlistSaveOK = true;
                    setStatus(PlaylistStatus.SAVED);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
            if (playlistSaveOK)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together, so polling callers and later broadcasts
     * agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes before returning, so a static getStatus call made right after
                // already sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status as an extra, so every caller sets the error status first and then
     * calls this; filename and playlistId are added only when non-null.
     */
    private void broadcastError(@Nullable String filename, @Nullable String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These status queries read the persisted value, so they work from any ContextWrapper without
     * binding to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playListManagerStatus = getStatus(contextWrapper);
        return playListManagerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playListManagerStatus = getStatus(contextWrapper);
        return playListManagerStatus == PlaylistStatus.LOADING ||
                playListManagerStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus playListManagerStatus = getStatus(contextWrapper);
        return playListManagerStatus == PlaylistStatus.SAVING ||
                playListManagerStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the loader is left alone, so a save under way is not flagged
        // as cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving()))
        {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.action.LOAD".equals(action))
            {
                // Persisted before the filename is checked, so pollers see LOADING even for a
                // request that then fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = null;
                long max_age_millisecs;
                Playlist playlist = null;
                Intent broadcastIntent;
                filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                max_age_millisecs = intent.getLongExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any of three cancel signals counts: the service flag, the loader state, or
                    // an expander left from an earlier EXPAND.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null)
                    {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing loaded, for example STALE
                        // or NOT_FOUND.
                        broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting, so a receiver that calls
                            // getLoadedPlaylist gets this playlist.
                            loadedPlaylist = playlist;

                            broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Intent broadcastIntent;
                String playlistId = null;
                Playlist playlist = null;
                Playlist expandedPlaylist = null;
                int files_res_id;
                int titles_res_id;
                int descriptions_res_id;
                int track_types_res_id;
                String filename;
                boolean autoSave;
                // EXPAND needs a playlist from an earlier LOAD or EXPAND, and without one it
                // reports ERROR_EXPANDING with neither filename nor id.
                playlist = loadedPlaylist;
                if (playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource, because
                    // getStringArray is called on all of them and the default is 0.
                    files_res_id = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", 0);
                    titles_res_id = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptions_res_id = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    track_types_res_id = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                    // A null filename still gives autoSave true when the flag is set, since only
                    // the empty string is excluded; savePlaylist then reports ERROR_SAVING.
                    autoSave = !("".equals(filename)) && intent.getBooleanExtra(
                            "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        // Returns early, so nothing else is sent for this intent and
                        // loadedPlaylist keeps the unexpanded playlist.
                        return;
                    }
                    else
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expander copies the loaded playlist's id, folder and metadata.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                            if (expander != null)
                            {
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expandedPlaylist = expander.expand(
                                        resources.getStringArray(files_res_id),
                                        resources.getStringArray(titles_res_id),
                                        resources.getStringArray(descriptions_res_id),
                                        resources.getStringArray(track_types_res_id)).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand() takes priority, even if build()
                    // returned a playlist.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before the broadcast and
                        // before any automatic save.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaces the loaded playlist, so a later EXPAND or SAVE works on the
                            // expanded one.
                            loadedPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (autoSave)
                        {
                            // The save sends its own PLAYLIST_SAVED or error broadcast after
                            // PLAYLIST_EXPANDED and moves the status from EXPANDED to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE writes whatever loadedPlaylist holds, which may be the loaded or the
                // expanded version; a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME");
                savePlaylist(loadedPlaylist, filename);
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            // This runs on the main thread as soon as the intent arrives, instead of waiting
            // behind queued work, so it can flag a load or expansion already in progress.
            if ("com.galrotia.lagupramukalengkap.Audio219438.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service makes onDestroy run its own cancel checks as well.
                stopSelf();
            }
        }

        // CANCEL intents are still passed on and queued, and so reach the empty branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
