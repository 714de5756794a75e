/*
 * Runs playlist jobs one at a time on a background worker: it loads a playlist file with an age
 * check, expands the current playlist from string-array resources, and saves it back to a file.
 * Callers start it with LOAD, EXPAND, SAVE or CANCEL intents. Results go out as local broadcasts
 * carrying a filename, playlist id or status, and loaded or expanded playlists are also passed to
 * AudioService. The playlist in use lives in a static field, so EXPAND and SAVE act on whatever
 * the last LOAD, EXPAND or setCurrentPlaylist left there. Each status change is also written to
 * shared preferences, which the static queries read.
 */
package com.galrotia.lagupramukalengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galrotia.lagupramukalengkap.Playlist.PlaylistExpander;
import com.galrotia.lagupramukalengkap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219546_PlaylistManager extends IntentService
{

	// Definisi Actions
	public static final String PREFIX = "com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.";
	public static final String ACTION_LOAD = PREFIX
			+ "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX
			+ "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX
			+ "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX
			+ "action.CANCEL";

	// Broadcast Actions
	public static final String BROADCAST_PREFIX = PREFIX
			+ "broadcast.";
	public static final String PLAYLIST_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
			+ "PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX
			+ "PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST_PREFIX
			+ "PLAYLIST_SAVED";
	public static final String ERROR = BROADCAST_PREFIX + "ERROR";

	// Extras
	public static final String EXTRA_STATUS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS";
	/**
	 * Extra keys use a shorter prefix than the action strings, so senders and receivers must use
	 * these constants rather than building keys from PREFIX.
	 */
	public static final String EXTRA_FILENAME = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Nama shared preferences untuk status
	private static final String PREFS_NAME = "com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager";

	// Default Age (Max Age)
	public static final long DEFAULT_MAX_AGE = 86400000; // One Day Milliseconds

	// Status Playlist
	public static final String STATUS = "STATUS";

	// Daftar Playlist Saat Ini ..
	private static Playlist currentPlaylist;

	// Loader Playlist
	private volatile PlaylistLoader loader;

	// Expander Playlist
	private volatile PlaylistExpander expander;

	// cancel flag untuk loader dan expander
	private volatile boolean cancelled;

	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the last status, read by broadcastError, the not-loaded broadcast and
	 * onDestroy; getStatus reads the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Membuat intent untuk action ACTION_LOAD dengan nama file yang diberikan.
	 */
	static Intent createLoadIntent(Context context, String file)
	{
		// Explicit intent aimed at this service; the zero max age means the file is accepted
		// however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio219546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, file);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Fungsi load playlist (worker thread)
	 * 
	 * @param filename
	 *            -- nama file playlist
	 * @param maxAgeMilliSecs
	 *            -- usia maksimum file (0 = tanpa batas)
	 * @return playlist yang dimuat, atau null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Periksa usia file playlist
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, no status is set here and null is
				// returned; the caller then tells cancellation apart by asking the loader.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example with the default max age: a timestamp two days old gives age
					// 172800000 > 86400000, so the status becomes STALE and null is returned. A
					// timestamp later than now gives a negative age, which is also stale. With a
					// max age of 0 the check is skipped.
					long age = now - loader.timestamp;
					boolean stale = maxAgeMilliSecs > 0
							&& (age < 0 || age > maxAgeMilliSecs);
					if (stale)
					{
						// File playlist sudah kedaluwarsa
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// File playlist masih valid
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// Because the method then returns null, the status set in either catch block
				// reaches receivers through EXTRA_STATUS of the PLAYLIST_NOT_LOADED broadcast.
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

	/**
	 * Mendapatkan status saat ini.
	 */
	static PlaylistStatus getStatus(ContextWrapper host)
	{
		// Reads the persisted status, so it reflects the last setStatus of any instance, and it is
		// UNKNOWN before any job has run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = host.getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if ((sharedPrefs != null) && (sharedPrefs.contains(STATUS)))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Mengatur playlist saat ini ..
	 * 
	 * @param current
	 */
	static void setCurrentPlaylist(Playlist current)
	{
		currentPlaylist = current;
	}

	/**
	 * Menyimpan status
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Save the status in shared preferences ..
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows, and a receiver calling getStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Menyimpan playlist ke file
	 * 
	 * @param p
	 *            -- playlist yang disimpan ..
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		boolean canBroadcastSaved = false;
		// A null playlist, a null filename or an empty filename skips saving and falls through to
		// the ERROR_SAVING branch below.
		if ((p != null) && (filename != null) && (!"".equals(filename)))
		{
			// Set current status ..
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a CANCEL arriving now marks this save loader;
			// onDestroy leaves it alone because the status is SAVING.
			loader = new PlaylistLoader(p);
			if (loader == null)
			{
				return;
			}
			try
			{
				// Save it (BLOCK)
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// dan broadcast
				canBroadcastSaved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (canBroadcastSaved)
		{
			// Broadcast saved playlist
			Intent savedIntent = new Intent();
			savedIntent
					.setAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		}
		else
		{
			// Reached on invalid input and on an IOException; the error broadcast then carries
			// ERROR_SAVING as its status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Siarkan kesalahan
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Error. Broadcast.
		Intent errorIntent = new Intent();
		errorIntent
				.setAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every job reports failure and cancellation through this one ERROR action, so the status
		// name is what tells receivers which stage ended it.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Mendapatkan playlist saat ini.
	 * 
	 * @return playlist saat ini.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Periksa apakah pengelola masih sibuk (mengexpand daftar).
	 */
	static boolean isExpanding(ContextWrapper host)
	{
		return (getStatus(host) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Periksa apakah pengelola masih sibuk (loading atau expanding)
	 */
	static boolean isLoadingOrExpanding(ContextWrapper host)
	{
		PlaylistStatus status = getStatus(host);
		// A status left at LOADING, for example when the loader fails without throwing, keeps this
		// returning true until a later job sets another status.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Periksa apakah pengelola masih sibuk (saving atau expanding)
	 */
	static boolean isSavingOrExpanding(ContextWrapper host)
	{
		PlaylistStatus status = getStatus(host);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio219546_PlaylistManager()
	{
		// The name is given to the single worker thread that runs onHandleIntent one intent at a
		// time.
		super("Audio219546_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		// broadcastManager is set here before any intent is handled. Every broadcast in this class
		// goes through it, so receivers must register with LocalBroadcastManager.
		super.onCreate();
		// Dapatkan local broadcast manager
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * Skips the loader while SAVING so that a save in progress is not marked cancelled; a load, or
	 * an expand still running on the worker, is flagged so it can stop early.
	 */
	@Override
	public void onDestroy()
	{
		// Batalkan loader saat ini.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isLoading() || loader.isSaving()))
		{
			// Tandai loader sebagai dibatalkan ..
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();
			// Status goes to LOADING before the filename is checked, so even a bad request shows
			// as loading until the error status replaces it.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				// Load playlist
				String file = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the one-day limit; intents from createLoadIntent
				// carry 0 and so skip the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE);
				if ((file != null) && (!"".equals(file)))
				{
					Playlist p = loadPlaylist(file, maxAge);
					// Any of three signals counts as cancellation: the instance-wide flag, the
					// loader, or an expander left from an earlier EXPAND on this instance.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Siarkan kesalahan
						broadcastError(file, null);
					}
					else
					{
						if (p != null)
						{
							// Loaded Playlist and file
							if (p != null)
							{
								// Broadcast Intent ..
								Intent playlistIntent = new Intent();
								// currentPlaylist is replaced before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist gets this playlist.
								playlistIntent
										.setAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Tandai ini sebagai current playlist ..
								currentPlaylist = p;
								playlistIntent.putExtra(EXTRA_FILENAME, file);
								playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
										p.id);
								broadcastManager.sendBroadcast(playlistIntent);
							}
						}
						else
						{
							// Error
							Intent noPlaylistIntent = new Intent();
							// A null result covers stale, missing, unreadable and failed files.
							// Receivers tell these apart by EXTRA_STATUS, which is still LOADING
							// when the loader failed without an exception.
							noPlaylistIntent
									.setAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							noPlaylistIntent.putExtra(EXTRA_STATUS,
									status.name());
							// Memberi filename
							noPlaylistIntent.putExtra(EXTRA_FILENAME, file);
							broadcastManager.sendBroadcast(
									noPlaylistIntent);
						}
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING, with the filename
					// extra added only when it is non-null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND needs a current playlist; with none, p stays null and the request ends as
				// ERROR_EXPANDING with no playlist id.
				setStatus(PlaylistStatus.EXPANDING);
				// Expand playlist, dan kemudian atur sebagai "current playlist"
				Playlist current = currentPlaylist;
				Playlist p = null;
				// Buat simpan playlist yang diusulkan
				boolean saveAfterExpand = false;
				String playlistId = null;
				String filename = null;
				if (current != null)
				{
					playlistId = current.id;
					// Dapatkan resource konten playlist dan daftar
					int filesResId = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);
					int titlesResId = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test; if saving was requested,
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!("".equals(filename)))
					{
						saveAfterExpand = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrived before expansion starts ends the request at once with
					// CANCELLED_EXPANDING and the current playlist id.
					if (!cancelled)
					{
						if (current != null)
						{
							// Expand
							Resources res = getResources();
							if (res != null)
							{
								expander = new PlaylistExpander(
										current.id, current.folder);
								if (expander != null)
								{
									// Each resource id is read with getStringArray, so all four
									// extras must name string-array resources; the arrays are
									// passed to the expander in this order.
									String[] urls = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] types = res
											.getStringArray(trackTypesResId);
									// The expander is built from the current playlist's id and
									// folder, and these four fields are copied across so the
									// rebuilt playlist keeps them.
									expander.description = current.description;
									expander.title = current.title;
									expander.author = current.author;
									expander.image = current.image;
									// BLOCK ..
									p = expander.expand(urls, titles,
											descriptions, types)
											.build();
								}
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
				}
				// Cancellation is checked before p, so a cancel during expansion is reported even
				// if expand returned a playlist.
				if (current != null && expander != null && expander.isCancelled())
				{
					// Mendapat pembatalan selama expansi ..
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				}
				else if (p != null)
				{
					// Expanded, beri tahu AudioService ..
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, as do the broadcast and
					// currentPlaylist.
					AudioService.onPlaylistExpanded(p);
					// Broadcast diperluas playlist ..
					if (p != null)
					{
						// Intent
						Intent playlistIntent = new Intent();
						// By this point the status is EXPANDED and AudioService already has the
						// playlist; currentPlaylist is replaced and receivers are told afterwards.
						playlistIntent
								.setAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tandai ini sebagai current playlist
						currentPlaylist = p;
						// Extra
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
					// Simpan playlist (jika diminta - BLOCK)
					if (saveAfterExpand)
					{
						// Runs on this worker after the expanded broadcast, moving the status on
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(p, filename);
					}
				}
				else
				{
					// Error .. broadcast
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever playlist is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				// Save the current playlist
				Playlist p = currentPlaylist;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Pembatalan ditangani di onStartCommand ..
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
	 * effect while an earlier job is still blocking the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action;
		if (intent != null)
		{
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Never cleared in this class, so every later LOAD or EXPAND handled by this same
				// instance is reported as cancelled.
				cancelled = true;
				if (loader != null)
				{
					// Tandai loader sebagai dibatalkan ..
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Hentikan service
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
