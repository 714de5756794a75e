/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * LOAD runs loadPlaylist. EXPAND builds a larger playlist from the static current playlist plus
 * string-array resources and can chain into savePlaylist. SAVE writes the current playlist. Every
 * status change goes through setStatus, which keeps the status in a volatile field and in
 * SharedPreferences, so the static helpers can read it from other contexts. Cancellation arrives
 * on the main thread in onStartCommand, which marks the loader and expander that the worker
 * checks.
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

public class Audio219527_PlaylistManager extends IntentService {
	/**
	 * Preference file holding the last status under PREF_STATUS. setStatus writes it and
	 * getStoredStatus reads it.
	 */
	private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager";
	public static String getActionPrefix() {
		return "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.";
	}
	private static final String ACTION_LOAD = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.galrotia.lagupramukalengkap.Audio219527.PlaylistManager.broadcast.ERROR";
	/**
	 * Extras use a shorter prefix than the action strings, so receivers must read them with
	 * exactly these keys.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Used only when a LOAD intent lacks the max-age extra. createLoadIntent always puts 0, which
	 * turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 1 day

	/**
	 * Static, so it outlives the service instance. EXPAND and SAVE read it, and successful LOAD
	 * and EXPAND replace it before broadcasting.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL and never reset, so it stays true for any intent this instance still
	 * handles.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on each load or save, so a cancel reaches only the most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio219527_PlaylistManager() {
		super("Audio219527_PlaylistManager");
	}

	/**
	 * A max age of 0 fails the maxAgeMillis>0 test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio219527_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, stale, missing or unreadable, setting STALE, NOT_FOUND or
	 * ERROR_LOADING. On cancel the status stays LOADING until onHandleIntent sets
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader!=null){
			try{
				// Taken before the load, so the time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.isCancelled()){
					return playlist;
				}
				long age = now - loader.timestamp;
				// Example: maxAge 86400000 with a timestamp two days old gives age 172800000,
				// which is over the limit, so the playlist is STALE. A timestamp in the future
				// gives a negative age and is also stale.
				if(maxAgeMillis>0 && (age<0 || age>maxAgeMillis)){
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch(FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING plus an
	 * error broadcast. Success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field while status is SAVING, so onDestroy leaves this loader
			// running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader!=null){
				try{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Stored values come from status.name() in setStatus,
	 * so valueOf maps them back to the enum.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs!=null){
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	        }
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if(prefs!=null){
        	SharedPreferences.Editor editor = prefs.edit();
        	if(editor!=null){
        		editor.putString(PREF_STATUS, status.name());
        		// commit writes synchronously, so the new status is stored before any broadcast
        		// that follows.
        		editor.commit();
        	}
    	}
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio219527_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    /**
     * These helpers check the persisted status, not the instance field, so an activity can call
     * them without a service instance.
     */
    static boolean isExpanding(ContextWrapper audioActivity) {
		return (getStoredStatus(audioActivity)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper audioActivity){
		PlaylistStatus status = getStoredStatus(audioActivity);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper audioActivity){
		PlaylistStatus status = getStoredStatus(audioActivity);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
    public void onCreate(){
    	super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

	/**
	 * A load is cancelled through its state field unless a save is in progress. A pending or
	 * running expander is cancelled regardless of status.
	 */
	public void onDestroy() {
		if(status!=PlaylistStatus.SAVING){ // don't interrupt saving
			if(loader!=null && (loader.isRunning() || loader.isPending())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander!=null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * CANCEL is handled here on the main thread because onHandleIntent would see it only after the
	 * current job ends. The intent is still passed to super, so it is also queued and reaches the
	 * empty CANCEL branch.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader!=null){
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander!=null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					playlist = null;
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after loading returns. An expander left from an earlier EXPAND that
					// was cancelled also counts as a cancelled load.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						playlist = null;
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers can fetch it
						// through getCurrentPlaylist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist current = getCurrentPlaylist();
				if (current != null) {
					String id = current.id;
					// Missing resource ids default to 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);	
					// Saves only if the flag is true and the filename is not empty. A null
					// filename passes this test, but savePlaylist then ends it with ERROR_SAVING.
					boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This check runs before expanding. Cancels that arrive during the expansion
					// are caught by the expander check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlist = null;
						broadcastError((String)null, current.id);
						return;
					} else {
						if (current != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander keeps the current playlist's id, folder and metadata,
								// adding tracks from the resource arrays.
								expander = new Playlist.PlaylistExpander(current.id, current.folder);
								if(expander!=null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.title = current.title;
									expander.image = current.image;
									expander.description = current.description;
									expander.author = current.author;
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander was cancelled while it ran, either by onStartCommand or by
					// onDestroy.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, id);
						return;
					}
					// playlist stays null when getResources returned null.
					if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, id);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if(save){
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here even for invalid input. savePlaylist then replaces it with ERROR_SAVING
				// or SAVED.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status before calling. Filename and id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId!=null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
