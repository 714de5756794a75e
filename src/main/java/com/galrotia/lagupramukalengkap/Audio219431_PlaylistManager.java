/*
 * Runs as a background service that loads, expands and saves one playlist, taking one request at a
 * time on its worker thread and reporting each result as an in-process broadcast. A load reads a
 * file through Playlist.PlaylistLoader and can reject it as too old. An expand builds a new
 * playlist from string-array resources around the playlist held in the static lastPlaylist, and
 * can then save it. Expand and save only work after a successful load or a call to
 * setLastPlaylist. Each status change is committed to shared preferences, where readStatus and the
 * is... helpers read it back. Cancel requests are handled in onStartCommand on the main thread,
 * not in the worker queue.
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
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate worker thread.
 */
public class Audio219431_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from PREFIX. Extra keys and the preferences file name
     * are separate literals that do not share this prefix.
     */
    private static final String PREFIX = "com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.";
	private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Returns PREFIX rather than ACTION_PREFIX, so a prefix test against it matches both action
     * names and broadcast names.
     */
    public static String getActionPrefix() { return PREFIX; }

    public static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist. When the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This flag only takes effect when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String SHARED_PREFS_FILENAME = "com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager";

    /**
     * Static, so it outlives any one service instance while the process lives. It is written by
     * the worker thread and by setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Set by a cancel request on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Both fields are replaced by the worker for each job and are reached from the main thread by
     * onStartCommand and onDestroy to cancel the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The last status passed to setStatus; error and not-loaded broadcasts report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio219431_PlaylistManager() {
		super("Audio219431_PlaylistManager");
	}

    /**
     * Creates an intent that asks this service to load the playlist stored in
     * the given file.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio219431_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check. Without this extra, onHandleIntent would apply its
        // one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no max age constraint

        return intent;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error. Stale, missing
     * and error cases set their own status; a cancelled or failed loader leaves the status at
     * LOADING. Only a fresh playlist is passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        long startTime;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from before the load starts, so slow reads do not count against
                // the playlist.
                startTime = System.currentTimeMillis();

                loader.load(this, filename);

                // No status is set here, so onHandleIntent decides between a cancel and a
                // not-loaded broadcast.
                if (loader.isCancelled()
                        || loader.hasFailed()) {
                    return playlist;
                }

                // Example: startTime 10,000 and timestamp 4,000 give an age of 6,000; with a
                // maximum of 5,000 the playlist is STALE. A negative age, meaning a timestamp
                // later than the start, is also STALE.
                long age = startTime - loader.timestamp;

                if ((maxAgeMillisecs > 0)
                        && (age < 0
                            || age > maxAgeMillisecs)) {
                    // Playlist is too old!
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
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
     * Reads the persisted status rather than the instance field, so any context can call it, even
     * with no service running. It returns UNKNOWN when no status has been stored. valueOf throws
     * if the stored text matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, 0);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Sets the playlist that later EXPAND and SAVE requests work on.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
     * broadcast without touching storage. Otherwise the playlist is wrapped in a loader and
     * written, and the filename is broadcast on success.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            Intent intent;
            // Stored in the shared loader field. Because the status is SAVING at this point,
            // onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus call made right after
     * this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILENAME, 0);

        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so each caller calls setStatus before this. The filename and
     * id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // EXPANDING is counted both here and by isLoading and isSaving, because an expansion may
        // end in a save.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so broadcastManager is set whenever onHandleIntent
        // runs. Its broadcasts stay inside this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless the last status was SAVING, so a
        // save in progress is left to finish.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // Cancel a load that is still in progress
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            // Cancel an expansion that is still in progress
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
	 * Invoked on the worker thread with a request to process. Only one Intent
	 * is processed at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so callers using readStatus
                // see the request as started.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always supplies 0 here; the one-day default applies only to
				// intents built some other way.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
	
                Intent successIntent;
                Intent failureIntent;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);

                    // There are three cancellation sources: the flag set by onStartCommand, the
                    // loader's own state, and the state of an expander from an earlier job.
                    if (cancelled //handles load request cancellation notification from another thread
                            || (loader != null && loader.isCancelled()) //handles load cancellation notification from within loadPlaylist
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        failureIntent = new Intent();
                        failureIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        failureIntent.putExtra(EXTRA_STATUS, status.name());
                        failureIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(failureIntent);
                    }
                    else {
                        successIntent = new Intent();
                        successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set before the broadcast, so receivers that call getLastPlaylist get
                        // this playlist.
                        lastPlaylist = playlist;

                        successIntent.putExtra(EXTRA_FILENAME, filename);
                        successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(successIntent);
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copied once so the job works on one playlist even if setLastPlaylist runs
                // meanwhile.
                final Playlist current = lastPlaylist;
                Playlist expanded = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] types;
                String filename;
                boolean saveAfterExpanding;

                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    final String playlistId = current.id;
                    Resources resources;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false whatever the flag. A null filename with the
                    // flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that arrives before this
                    // point skips the expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                    }
                    else if (current == null
                            || (resources = getResources()) == null) {
                        expanded = null;
                    }
                    else {
                        // Stored in the field so a cancel from the main thread can reach this
                        // expander while expand runs.
                        expander = new Playlist.PlaylistExpander(current.id, current.folder);

                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(trackTypesResId);

                            // The description, title, image and author are copied so the
                            // expanded playlist keeps them.
                            expander.description = current.description;
                            expander.title = current.title;
                            expander.image = current.image;
                            expander.author = current.author;

                            expanded = expander.expand(files, titles, descriptions, types).build();
                        }
                    }

                    // A cancel raised inside expand shows here as the expander's own state.
                    if (expander != null && expander.isCancelled()) { //cancellation notification from within expander
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expanded == null) {
                        // When cancellation was already reported above, a second error broadcast
                        // is skipped.
                        if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the expanded playlist before lastPlaylist is
                        // replaced and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        Intent successIntent = null;
                        if (expanded != null) {
                            successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Later SAVE requests now write the expanded playlist instead of the
                            // loaded one.
                            lastPlaylist = expanded;

                            successIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                            broadcastManager.sendBroadcast(successIntent);
                        }

                        // The save runs after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    }


				}
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Writes the static lastPlaylist. If none has been loaded or set, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
                //no operation, already handled in onStartCommand()
			}
		}
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach the job the
     * worker is running now. The cancel intent is still passed to super and queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf with no start id stops the service even while other requests are
                // queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
