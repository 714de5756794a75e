/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action. Each step records a PlaylistStatus both in a volatile field and in
 * private shared preferences, so the static helpers can report progress to any ContextWrapper
 * without a reference to the service. Outcomes go out as local broadcasts carrying the filename,
 * the playlist id or the status name. The loaded or expanded playlist lives in a static field that
 * outlives the service instance, and expand and save both read that field, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread, where they cancel the running loader or expander instead of waiting behind it in the
 * queue.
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
 * Background service that loads, expands and saves the current Playlist. The
 * status of the last request is kept in the shared preferences, and results
 * are reported through local broadcasts.
 */
public class Audio219524_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
	 * receivers; the extras use their own prefix below.
	 */
	private static final String ACTION_PREFIX = 
		"com.galrotia.lagupramukalengkap.Audio219524.PlaylistManager.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PREFIX = 
		"com.galrotia.lagupramukalengkap.PlaylistManager.extra.";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = 
		EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = 
		EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = 
		EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Private preferences file holding only the last status, so readStatus can see it from a
	 * caller that has no reference to the service.
	 */
	private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219524.PlaylistManager";
	
	private static final String PREFS_STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; it is only ever set to true, and stopSelf follows right after.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives the service instance, which the IntentService tears down
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	
	public Audio219524_PlaylistManager() {
		super("Audio219524_PlaylistManager");
	}
	
	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist; an intent without
	 * this extra gets 86400000 ms, one day, instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent res = new Intent(ACTION_LOAD, null, context, 
				Audio219524_PlaylistManager.class);
		res.putExtra(EXTRA_FILENAME, filename);
		res.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return res;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the data is
	 * fresh enough, otherwise null. If the load is cancelled or fails without throwing, the status
	 * stays LOADING and the caller decides what to report. The clock is read before load, so time
	 * spent loading does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist res = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if((!loader.isCancelled()) && (!loader.hasFailed())) {
					long ageMillis = nowMillis - loader.timestamp;
					// With maxAgeMillis 1000 and a timestamp 5000 ms before now, the age 5000
					// exceeds 1000 and the result is STALE with no playlist; a negative age,
					// meaning a timestamp in the future, is also treated as stale.
					if((maxAgeMillis > 0) && ((ageMillis < 0) || 
							(ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						res = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(res);
					}
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return res;
	}
	
	/**
	 * A null playlist or a null or empty filename ends in ERROR_SAVING with an error broadcast and
	 * nothing written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// The SAVING status stops onDestroy from cancelling this loader while it writes.
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so a cancel request arriving in onStartCommand can reach
			// the save too.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Takes the status name from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING));
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet, for example before the service has handled
	 * any request.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if((preferences != null) && preferences.contains(PREFS_STATUS_KEY)) {
        	String s = preferences.getString(PREFS_STATUS_KEY, 
        			PlaylistStatus.UNKNOWN.name());
        	res = PlaylistStatus.valueOf(s);
        }
		return res;
	}
	
	/**
	 * commit writes synchronously, so a readStatus made after this returns already sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus statusValue) {
		status = statusValue;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = 
				prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREFS_STATUS_KEY, statusValue.name());
				prefsEditor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running loader unless we are still saving, and
		// any running expander.
		if((status != PlaylistStatus.SAVING) && (loader != null) && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || 
				expander.isRunning())) {
			expander.cancel();
		}
        super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000);
				// An empty or missing filename fails at once, before any loader is created.
				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the null result because a cancelled load also
					// returns null; this way it is reported as CANCELLED_LOADING rather than as
					// not loaded.
					if(cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						// Sends the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						Intent broadcastIntent = new Intent();
				    	broadcastIntent.setAction(
				    			ACTION_PLAYLIST_NOT_LOADED);
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    	broadcastManager.sendBroadcast(broadcastIntent);
					} else {
				    	if(playlist != null) {
				    		Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Stored before the broadcast goes out, so receivers calling
					    	// getCurrentPlaylist get the new playlist.
					    	currentPlaylist = playlist;
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
				    	}
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of currentPlaylist, and its id is kept for the broadcasts
				// even if expansion yields nothing.
				final Playlist original = currentPlaylist;
				if(original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = original.id;
				// Every resource id defaults to 0 when the extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Saving is only requested for a filename that is not empty; a null filename still
				// passes here, and savePlaylist then reports ERROR_SAVING.
				if(!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				playlist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						// The expander takes id and folder from the original, and the remaining
						// metadata is copied below.
						expander = new Playlist.PlaylistExpander(original.id, original.folder);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							currentExpander.description = original.description;
							currentExpander.image = original.image;
							currentExpander.author = original.author;
							currentExpander.title = original.title;
							playlist = currentExpander.expand(files, titles, 
									descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation takes precedence over any result, so a cancelled expansion is never
				// broadcast as expanded.
				if((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is called with the expanded playlist, before currentPlaylist switches
					// to it.
					AudioService.onPlaylistExpanded(playlist);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					// The save runs after the EXPANDED broadcast, so the status moves on from
					// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again, either to SAVING or to ERROR_SAVING when its
				// inputs are rejected.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {	// don't actually do anything here,
										// since onStartCommand(...) captures the 
										// message
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
	 * effect while a long load or expand is still running on the worker thread; the cancel intent
	 * is still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
