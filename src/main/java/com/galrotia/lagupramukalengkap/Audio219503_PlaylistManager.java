/*
 * An IntentService that loads a playlist from a file, expands the currently loaded playlist with
 * entries taken from string-array resources, and saves it, reporting each outcome as a local
 * broadcast. Requests arrive as intents carrying the action names built from getActionPrefix.
 * onHandleIntent processes them one at a time on a worker thread, while onStartCommand sees cancel
 * requests first so it can flag the running loader or expander. Every status change goes through
 * setStatus into private SharedPreferences, so the static helpers such as isLoading can query
 * progress without a service instance. The static loadedPlaylist carries a load or expansion
 * result on to later expand and save requests.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio219503_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread; broadcastError and the not-loaded broadcast read this field, not the stored
	 * copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // kept in preferences between executions
	private volatile Playlist.PlaylistLoader loader; // used to load and save playlists
	private volatile Playlist.PlaylistExpander expander; // used to expand playlists
	/**
	 * Only ever set to true, by a cancel request in onStartCommand, so every later load or expand
	 * handled by this same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; expand and save requests both read it.
	 */
	private static Playlist loadedPlaylist; // last loaded or expanded playlist
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Uses the same preferences file and key that setStatus writes and returns UNKNOWN when
	 * nothing is stored yet; valueOf accepts the value because setStatus stores only enum names.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand request can
	 * finish by saving the result.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/*
	 * Prefix of the action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.";
	}
	private static final String etx_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
	private static final String etx_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
	private static final String etx_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String etx_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String etx_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String etx_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String etx_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String etx_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String etx_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String a_LOAD = getActionPrefix() + "action.LOAD";
	private static final String a_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String a_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String a_SAVE = getActionPrefix() + "action.SAVE";
	private static final String b_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String b_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String b_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String b_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String b_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int. It applies only when a load
	 * intent lacks the max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours
    
    public Audio219503_PlaylistManager() {
        super("Audio219503_PlaylistManager");
    }
    
    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(a_LOAD, null, context, Audio219503_PlaylistManager.class);
		intent.putExtra(Audio219503_PlaylistManager.etx_FILENAME, filename);
		intent.putExtra(Audio219503_PlaylistManager.etx_MAX_AGE_MILLISECS, (long) 0);
		return intent;
    }
    
    /**
     * Returns the playlist only when it loaded and is fresh, recording FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING; on cancellation or a failure without an exception it returns null and leaves
     * the status at LOADING. Keeping the loader in the field lets onDestroy and a cancel request
     * reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	PlaylistStatus status;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started
				// rather than from when the read finished.
				long currentTimeMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				else {
					long loaderAgeMillisecs = currentTimeMillisecs - loader.timestamp;
					// && binds tighter than ||, so a max age of 0 or less skips the check.
					// Example: max 86,400,000 and a timestamp two hours old gives an age of
					// 7,200,000, which is fresh; a timestamp in the future gives a negative age,
					// which is stale.
					if (maxAgeMillisecs <= 0 || loaderAgeMillisecs >= 0 && loaderAgeMillisecs <= maxAgeMillisecs) {
						Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before the caller broadcasts
						// it.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
					else {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
			}
			catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because both branches of the try return.
			setStatus(status);
		}
		return null;
    }
    
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. While the status is SAVING, onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		PlaylistStatus status;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(b_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(etx_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
				}
			}
			else {
				return;
			}
		}
		else {
			status = PlaylistStatus.ERROR_SAVING;
		}
		setStatus(status);
		broadcastError(filename, null);
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before broadcasting; null
	 * filename or playlist id extras are simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(b_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(etx_STATUS, status.name());
		if (filename != null) intent.putExtra(etx_FILENAME, filename);
		if (playlistId != null) intent.putExtra(etx_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so a getStoredStatus call made right afterwards sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEdit = preferences.edit();
			if (preferencesEdit != null) {
				preferencesEdit.putString("STATUS", status.name());
				preferencesEdit.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast method uses it and
		// the broadcasts stay inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this); 
	}
	
    @Override
    public void onDestroy() {
    	// The loader is cancelled by setting its state directly, but only when no save is in
    	// progress.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) { // a running save is not interrupted
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a cancel reaches the loader or expander
     * while the worker is still busy. The cancel intent is still passed to super and queued, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			String action = intent.getAction();
			if (a_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (a_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(etx_FILENAME);
        		// Falls back to 24 hours when the extra is missing; intents from createLoadIntent
        		// always carry 0.
        		long maxAgeMillisecs = intent.getLongExtra(etx_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        		if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Cancellation is checked before the result, so a cancel flag set during the
	        		// load is reported as CANCELLED_LOADING.
	        		if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	        		}
	        		else if (playlist != null) {
	    				if (playlist != null) { // do not send a broadcast if the playlist is null
							Intent generatedIntent = new Intent();
							generatedIntent.setAction(b_PLAYLIST_LOADED);
							generatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Replaced only on success, so a failed load keeps the previously
		    				// loaded playlist for later expand or save requests.
		    				loadedPlaylist = playlist;
							generatedIntent.putExtra(etx_FILENAME, filename);
	    					generatedIntent.putExtra(etx_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(generatedIntent);
	    				}
	        		}
	        		else {
						Intent generatedIntent = new Intent();
						generatedIntent.setAction(b_PLAYLIST_NOT_LOADED);
						generatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
	    				// LOADING when the loader failed or was cancelled without an exception.
	    				generatedIntent.putExtra(etx_STATUS, status.name());
						generatedIntent.putExtra(etx_FILENAME, filename);
						broadcastManager.sendBroadcast(generatedIntent);
	        		}
        		}
        		else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
				}
            }
            else if (a_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion works on the static loaded playlist, so a load must have succeeded
            	// first; otherwise ERROR_EXPANDING is broadcast with no ids.
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null) {
                	Playlist expandedPlaylist = null;
	        		// The ids default to 0, so callers must supply all four ids, each naming a
	        		// string array, for getStringArray below to succeed.
	        		int filesResId = intent.getIntExtra(etx_FILES_RES_ID, 0);
	        		int titlesResId = intent.getIntExtra(etx_TITLES_RES_ID, 0);
	        		int descriptionsResId = intent.getIntExtra(etx_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesResId = intent.getIntExtra(etx_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(etx_FILENAME);
	        		// Saving is allowed only when the intent also names a non-empty file.
	        		boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(etx_SAVE_AFTER_EXPANDING, false) : false;
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError((String) null, playlist.id);
	            		return;
	        		}
	        		else if (playlist != null) {
	    				Resources resources = getResources();
	    				if (resources != null) {
				    		// The new expander gets the old playlist's id and folder, and the
				    		// lines below copy its description, author, title and image, so the
				    		// expanded playlist keeps that metadata.
				    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
				    		if (expander != null) {
					    		String[] audioFiles = resources.getStringArray(filesResId);
					    		String[] audioTitles = resources.getStringArray(titlesResId);
					    		String[] audioDescriptions = resources.getStringArray(descriptionsResId);
					    		String[] audioTrackTypes = resources.getStringArray(trackTypesResId);
					    		expander.description = playlist.description;
					    		expander.author = playlist.author;
					    		expander.title = playlist.title; // taken over from the old playlist
					    		expander.image = playlist.image;
					    		expandedPlaylist = expander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
			    			}
	    				}
	        		}
	        		// A cancel that reached the expander during expand wins over any result it
	        		// built.
	        		if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError((String) null, playlist.id);
	        		}
	        		else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) { // do not send a broadcast if the playlist is not expanded
							Intent generatedIntent = new Intent();
							generatedIntent.setAction(b_PLAYLIST_EXPANDED);
							generatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Replacing the loaded playlist means a later save request writes the
		    				// expanded version.
		    				loadedPlaylist = expandedPlaylist;
	    					generatedIntent.putExtra(etx_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(generatedIntent);
						}
						// Saving moves the status on through SAVING to SAVED or ERROR_SAVING,
						// overwriting EXPANDED, and sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
	        		}
	        		else {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError((String) null, playlist.id);
	        		}
            	}
            	else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError((String) null, (String) null);
            	}
            }
            else if (a_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		// Saves whatever loadedPlaylist currently holds; when it is null, savePlaylist
        		// reports ERROR_SAVING.
        		savePlaylist(loadedPlaylist, intent.getStringExtra(etx_FILENAME));
            }
            else if (a_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }
}
