/*
 * Runs one audio playlist screen: a RecyclerView of tracks, a seek bar, time labels and transport
 * buttons, with playback through a bound AudioService and download states from a bound
 * AudioCacheService. The list is either built at once from resource arrays or obtained from
 * Audio219555_PlaylistManager, whose broadcasts replace it, sync it into the service and redraw
 * the adapter. Most controls act only while isCurrentPlaylist() holds; AudioServiceReceiver
 * mirrors service broadcasts and CacheSyncTask reconciles cache records in the background. onStart
 * binds both services and registers three receivers, and onStop undoes this. Pending ringtone
 * requests are carried across permission callbacks in permissionRequest and permissionArg.
 */
package com.galrotia.lagupramukalengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows. It also owns both service connections. The
 * silenced deprecation warnings come from calls such as showDialog, removeDialog and
 * Resources.getDrawable(int).
 */
@SuppressWarnings("deprecation")
public class Audio219555 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	//---------------------------------------------------------------------------------------------
	// Constants and fields
	//---------------------------------------------------------------------------------------------
	private static boolean defaultEnabled = true;
	/**
	 * Static, so all instances share one checker; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker =
		new AndromoActivity.ParentActivityChecker();

	/**
	 * Toolbar swatch color from onToolbarSwatchReady, also painted onto the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Text last put into the title view by setTrackTitle. It is saved to the bundle and compared
	 * with the no_track string to decide whether new now-playing text may replace it.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and nulled in onDestroy. It is null before the
	 * first connection, so every user checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver stateReceiver;
	private boolean cacheBound;
	/**
	 * Bound cache service; CacheSyncTask reads it from its worker thread as well as the UI thread.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Running cache reconciliation, if any. syncCache cancels the old one before starting a new
	 * one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description. It is reset to 0 for each new dialog and kept
	 * across recreation through the bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status text from setStreamTrackInfo, shown in the dialog's server section.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is running. It is saved under the GettingTrackInfo key, and onCreate
	 * reads it back and then treats track info as pending.
	 */
	AudioItem pendingItem;
	/**
	 * Background metadata lookup. Cancelling the progress dialog or destroying the activity
	 * cancels it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNewHtml: a live stream whose uri equals it gets no metadata fetch, only
	 * the empty stream info. Volatile, so a write from any thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the track list is expanded by the playlist manager rather than built directly from
	 * resources. It decides loading in onCreate, refreshing in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. The first sync with the
	 * service consumes it and starts track 0 if the service is free.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set when the instance is retained for a configuration change; onPause clears it again.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * A refresh spinner was requested before the options menu existed; onCreateOptionsMenu starts
	 * it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh entry stays in the options menu; it is true for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the track info dialog is shown. Its OK button or cancel clears it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The screen's list. It may be replaced by the service's own instance on connect or by the
	 * manager's list on a broadcast.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private ProgressTracker pendingLoad;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills in the accent color; AppColors.getName uses it for the fallback
	 * share text.
	 */
	int themeColor = -1;
	/**
	 * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and the list index it applies
	 * to. Both are kept across the rationale dialog, the system settings screen and the permission
	 * result; -1 means none.
	 */
	private int permissionRequest = -1;
	private int permissionArg = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so each message updates the same toast rather than creating
	 * another.
	 */
	private Toast toast = null;
	/**
	 * Tints for enabled and dimmed controls; applyThemeColors replaces both once a theme color is
	 * known.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBinding is set when a bind is issued, so onStart does not bind again while the
	 * connection is pending. onStop resets both only if the bind completed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenu = true;
	private boolean notificationMenu = true;
	private boolean alarmMenu = true;
	private boolean shareMenu = true;
	private boolean shareInToolbar = true;
	/**
	 * Visibility the elapsed-time label gets on the next blink step.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so posted runnables run there. It moves
	 * dialog work from lookup callbacks onto that thread.
	 */
	private final Handler uiHandler = new Handler();
	private int displayRotationValue = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is played once
	 * the playlist and service are both ready, then reset.
	 */
	private int autoPlayTrackIndex = -1;

	//==============================================================================================
	// AudioService connection
	//==============================================================================================
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		// Called when the AudioService bind completes. It grabs the service, refreshes the
		// controls and the blinker, reconciles the two playlists and honours any pending auto-play
		// request.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder's service reference is read here; the code below checks audioService for
			// null before each use.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Sync the user interface
			updateControls();

			// Sync the blinker
			if (audioService != null && isCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// A track left paused on this list brings back the blinking elapsed time, as the
				// Paused broadcast would.
				startBlinking();
			}

			// Sync the service to the current playlist
			if (playlist != null && audioService != null)
			{
				// A service list with tracks means the service already has a session, so this
				// screen's list yields to it instead of replacing it.
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// The service is already playing something
					if (playlist.isSameAs(audioServicePlaylist))
					{
						// Adopting the service's instance makes both sides share one current
						// index, mode and playback state. The adapter then draws from that same
						// object.
						playlist = audioServicePlaylist;
						// Reset so this sync neither resumes from an old position nor starts
						// playing on its own.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}
				else
				{
					// The service has not started playing anything yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Do we have a request to start playing a track now?
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist());
				// Auto-play may only take over a stopped service, or one paused on another list; a
				// playing service is never interrupted. Example: a service paused on this same
				// list gives false, so the request is dropped.
				if (autoPlayTrackIndex >= 0)
				{
					// Both flags clear even when playback was refused, so a later rebind in
					// onStart cannot replay the request. An explicit track index wins over the
					// start-of-screen default of track 0.
					if (canAutoPlay) playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart)
				{
					if (canAutoPlay) playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// Refresh the shuffle and repeat modes
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0)
		{
			// Only the bound flag changes; audioService keeps the old reference.
			serviceBound = false;
		}
	};

	//==============================================================================================
	// AudioCacheService connection
	//==============================================================================================
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Called when the cache bind completes. It points the cache at its files and starts a
		// reconciliation pass.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;

			// The service is switched to its common cache file and asked to load this screen's own
			// file before the list is walked.
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio219555_cache.dat");
			// Runs on every bind, so each onStart brings the per-track cache flags up to date.
			syncCache();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// Any load tracked for the old connection is forgotten.
			pendingLoad = null;
		}
	};

	/**
	 * Each run flips the elapsed-time label, so repeated runs while paused make it blink;
	 * stopBlinking forces it visible again. Without a label the flag is not flipped.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and elapsed time once a second while the service plays.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null) return;
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// -1 means the service has no position. The bar is still set to -1, which SeekBar
				// clamps to 0, and the label shows 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				// Reschedules itself only while playing, so a pause or stop ends the loop;
				// updateControls starts it again.
				if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	//---------------------------------------------------------------------------------------------
	// Private methods
	//---------------------------------------------------------------------------------------------
	private String buildListeningText(AudioItem item)
	{
		// Builds share text for one item. With a title the text is title (artist, album, year),
		// skipping empty parts: title A, no artist, album B and year 1999 give A (B, 1999), and no
		// parentheses appear when all three are empty. Without a title the uri alone is used. The
		// result always passes through the listening_to format, so a null item still yields that
		// string with empty text.
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum) details = details + ", " + album;
						if (hasYear) details = details + ", " + year;
					}
					else if (!hasAlbum)
					{
						// Only a year is present, e.g. A (1999).
						if (hasYear) details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear) details = details + ", " + year;
					}
					title = details + ")";
				}
				// For remote items the uri follows the title after a space; title A and uri U give
				// A U.
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0) text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Runs a ringtone request that needs the external storage write permission. The code and index
	 * are stored first, because the rationale dialog and the permission result arrive in later
	 * callbacks that read them back. With the permission already granted, it sets the sound at
	 * once and clears the stored request.
	 */
	private void saveWithPermission(int requestCode, int extra)
	{
		permissionRequest = requestCode;
		permissionArg = extra;

		// Check Android permissions
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Do we need to show rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Yes
				String message = getString(R.string.file_save_permission_request);
				// Shared by OK and Cancel, told apart by which. Only OK goes on to the system
				// permission request, whose answer lands in onRequestPermissionsResult.
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Yes
							ActivityCompat.requestPermissions(Audio219555.this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
							break;

						default:
							// No
							permissionRequest = -1;
							permissionArg = -1;
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// No
							permissionRequest = -1;
							permissionArg = -1;
							break;
						}
					}
				};
				// Dismissing by back or an outside touch clears the request too, so
				// onActivityResult cannot reuse a stale code.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						permissionRequest = -1;
						permissionArg = -1;
					}
				};

				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// No - just request permission
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// We have permission - save now
			switch (requestCode)
			{
			// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
			// Other codes save nothing but still clear the stored request.
			case 1:
				setRingtone(extra, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(extra, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(extra, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequest = -1;
			permissionArg = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this screen's saved JSON list, with maxAgeMillis
	 * as the oldest copy to accept. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast; the latter makes PlaylistManagerReceiver expand the list from
	 * resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.action.LOAD", null,
			this, Audio219555_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219555_playlist.json");
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the track info fields for a live stream. With a real result the title gets the current
	 * song after a blank line, and the status text lists online state, current and unique
	 * listeners, peak, maximum and bitrate, one per line. A null result, or TrackResult.empty(),
	 * leaves just the item title. Artist, album and year are cleared so onPrepareDialog hides
	 * those sections.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackResult result)
	{
		String info;
		if (result != null && result != TrackResult.empty())
		{
			// Platform line separator, used both for the blank line in the title and between
			// status lines.
			String newline = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0 ?
				item.title + newline + newline + result.getSongTitle() : item.title;
			info = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
				newline +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
				newline +
				getString(R.string.metadata_peak_listeners, result.peakListeners) +
				newline +
				getString(R.string.metadata_max_listeners, result.maxListeners) +
				newline +
				getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends the track info lookup.
	 */
	void endTrackInfoLookup()
	{
		// Only drops the references; a running task is not cancelled here.
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Turns the track info texts that are not set into empty ones.
	 */
	void updateTrackInfoTextdata()
	{
		if (trackInfoTitle == null) trackInfoTitle = "";
		if (trackInfoArtist == null) trackInfoArtist = "";
		if (trackInfoAlbum == null) trackInfoAlbum = "";
		if (trackInfoYear == null) trackInfoYear = "";
		if (trackInfoShoutcast == null) trackInfoShoutcast = "";
		if (trackInfoDescription == null) trackInfoDescription = "";
	}

	/**
	 * Opens the track info dialog at its top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Delivers a stream lookup result. The task references are dropped at once. The dialog swap is
	 * posted to uiHandler, so removeDialog and showDialog run on the handler's thread even when a
	 * lookup callback calls this method. Progress dialog 3 is removed before dialog 2 is shown,
	 * and the scroll resets so the new info opens at its top.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					setStreamTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Tints the shuffle button: SHUFFLE gets activeColor and SEQUENTIAL the dimmed inactiveColor.
	 * A mode with no case here falls back to the dimmed icon.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both this screen's list and the service's list, then stores it,
	 * updates the icon and shows the optional message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist audioServicePlaylist;
		if (audioService != null)
		{
			audioServicePlaylist = audioService.getPlaylist();
		}
		else
		{
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from this screen's list.
			// Example: after adoption both fields hold one object, so the first shuffle already
			// makes hasSameOrder true and the list is not shuffled twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !audioServicePlaylist.hasSameOrder(playlist)))
			{
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Stored by enum name under PLAYLIST_MODE, and getShuffleMode reads it back with valueOf.
		// commit writes synchronously.
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Sets the repeat icon and tint. OFF dims the plain icon, ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS shows the plain icon; both of the last two use activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a repeat mode to the service and to this list, updates the icon and stores the enum
	 * name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showToast(message);
	}

	/**
	 * Two-button confirm dialog. Both buttons share one listener, so callers switch on which. The
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * plays this screen's list. The views are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylist();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * True when the cache service is bound and the file for this cache name exists at the path the
	 * service resolves. CacheSyncTask calls it from its worker thread.
	 */
	private boolean fileExists(String path)
	{
		return cacheService != null && path != null && path.length() > 0 &&
			new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not write system settings. It stores the request, and on OK opens the
	 * system write-settings screen for this package with request code 50. onActivityResult then
	 * resumes through saveWithPermission, so the storage permission is asked for second.
	 */
	private void saveWithSettingsPermission(int requestCode, int extra)
	{
		permissionRequest = requestCode;
		permissionArg = extra;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequest = -1;
						permissionArg = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
						startActivityForResult(intent, 50);
						break;

					default:
						permissionRequest = -1;
						permissionArg = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					permissionRequest = -1;
					permissionArg = -1;
				}
			});
	}

	/**
	 * Hands newPlaylist to the service. If the service's list is the same playlist but not with
	 * the same tracks in the same order, the play position carries over. The service's own index is used while it
	 * still points at the playing item; otherwise the item is looked up in newPlaylist, first by
	 * item and then by uri. If the service is playing some other list, it returns early and leaves
	 * the service untouched.
	 */
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				Playlist.prepare();
				// When the service list already matches this screen's current list, the index
				// carry-over is skipped, and only the state and the list are handed over.
				if (!audioServicePlaylist.matches(playlist))
				{
					if (!audioServicePlaylist.isSameAs(newPlaylist)) return;
					int index = audioServicePlaylist.getCurrentIndex();
					// Example: the service index is 3 and its item 3 is still the playing item, so
					// newPlaylist gets index 3. If the index is -1 or points elsewhere, the
					// playing item is searched for in newPlaylist; found only by uri at 5, it
					// gives 5.
					if (index == -1 ||
						!AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves newPlaylist's own index as it was.
					if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				}
				// Copied whenever the service has a list, matching or not.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached whenever the early return is not taken; a service with no list simply
			// receives newPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Shows the message in the shared toast; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Picks activeColor and inactiveColor, then tints the controls. A color of -1 means derive it
	 * from the toolbar theme's text color; with no toolbar theme, activeColor keeps its previous
	 * value. inactiveColor is the theme's secondary text color relative to activeColor, or
	 * activeColor itself when there is no theme.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(activeColor);
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null) timeCurrent.setTextColor(activeColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat always start dimmed here; updateModeIcons brightens whichever mode is
		// on.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null) timeTotal.setTextColor(activeColor);
	}

	/**
	 * Sets one list item as the ringtone, notification or alarm sound by starting
	 * SetRingtoneService. The checks run in order: external storage mounted, playlist present,
	 * valid index, not a live stream, and a phone radio for the ringtone type. Each failure shows
	 * a long toast and stops. The service reports back through SetRingtoneReceiver broadcasts.
	 */
	private void setRingtone(int index, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}
				else
				{
					item = null;
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
			Toast.LENGTH_LONG).show();
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Plays the list item at index. The index is set first, then the service gets this list and a
	 * play intent carrying the index. Nothing is sent without an adapter item or a service.
	 * titleView is nulled so updateControls re-reads the now-playing text.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			// If the bind has not completed, the same intent is also used to bind, and
			// onServiceConnected then refreshes the controls.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	/**
	 * Returns audio_event: the lower-cased type followed by a suffix.
	 */
	private static String getEventPrefix()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Readable name of a RingtoneManager type for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int stringId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
		{
			stringId = R.string.alarm_sound;
		}
		return getString(stringId);
	}

	/**
	 * Keeps the text in statusText as well as in the view, so it survives recreation and can be
	 * compared with no_track.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setText(title);
	}

	/**
	 * Rebuilds the list from resources through the playlist manager. A bare playlist with this
	 * screen's id, modes and owner is published as the manager's current list. An EXPAND intent
	 * then names the resource arrays and asks for a save afterwards. The answer arrives as
	 * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the refresh spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio219555_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the list built directly in onCreate.
		expander.id = "Audio219555/playlist_698021_495624_219555";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio219555_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio219555_track_files);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio219555_track_titles);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio219555_track_descriptions);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio219555_track_types);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219555_playlist.json");
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Points the adapter at the current list, creating it on first use with this activity as click
	 * and context-menu listener, and restores the saved scroll row. When the service is bound, it
	 * also honours a pending auto-play request as onServiceConnected does.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio219555));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// Row saved by savePlaylistState; 0 when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Reads as stopped, or paused on another list; a playing service is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else
			{
				// With no pending request there is nothing else to do.
				if (!autoPlayOnStart) return;
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(0);
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Preferences file named explicitly rather than per activity (unlike getPreferences); it holds
	 * the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored repeat mode, OFF when unset. valueOf throws IllegalArgumentException for
	 * a stored name that is not a constant. The list and the service are consulted only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.RepeatMode mode;
		if (preferences != null)
		{
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null) return playlist.repeatMode;
			if (audioService != null) return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same pattern for shuffle, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		Playlist.ShuffleMode mode;
		if (preferences != null)
		{
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			mode = null;
		}
		if (mode == null)
		{
			if (playlist != null) return playlist.shuffleMode;
			if (audioService != null) return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row (0 when none is) in this activity's own preferences. When
	 * a list exists, it also stores the playback state name and the current index.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) position = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gates most actions: true only when both exist and the service's list is the same playlist as
	 * this screen's.
	 */
	private boolean isCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * From API 23, writing system settings needs a separate user grant; earlier versions need no
	 * check.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23) return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means no phone radio, which
	 * hides and refuses the ringtone option.
	 */
	private boolean hasCellularPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Before the menu exists, the
	 * request is only remembered in progressPending.
	 */
	private void startRefreshAnimation()
	{
		boolean pending;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			// The menu isn't ready yet - start once it is
			pending = true;
		}
		progressPending = pending;
	}

	/**
	 * Zeros the bar and the elapsed label; the bar is looked up again if onStop cleared it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Brings the controls in line with the service. When the service plays this list, the bar is
	 * enabled with max set to the duration, the title is set if none is shown, position and times
	 * are filled in, the one-second updater starts while playing, and a seek listener is attached.
	 * Otherwise everything resets to 0:00 and no_track, blinking stops and the list redraws.
	 */
	private void updateControls()
	{
		// Re-read each time because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is missing or shows no_track, so text set
					// by broadcasts is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					String time;
					if (position != -1)
					{
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						// Only user drags seek; the programmatic setProgress calls also fire this
						// callback and must not move playback. Seeking applies only to this
						// screen's list, but the label follows the drag either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylist()) audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			// recyclerView is the one set in onCreate.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Publishes this list as the manager's current one and asks the manager to save it to the
	 * screen's JSON file; the PLAYLIST_SAVED answer needs no action.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.action.SAVE", null,
			this, Audio219555_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219555_playlist.json");
		Audio219555_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a CacheSyncTask that brings the cache states of the list up to date.
	 */
	private void syncCache()
	{
		// cancel(true) also interrupts the old task's thread; its loop checks isCancelled between
		// items.
		if (cacheTask != null) cacheTask.cancel(true);
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	private void startBlinking()
	{
		if (blinker != null) blinker.start();
	}

	/**
	 * Runs only when the label exists; the blinker stops and the label is left visible, whatever
	 * step it was on.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both icons come from the stored preferences, not from the playlist fields.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	//---------------------------------------------------------------------------------------------
	// Methods
	//---------------------------------------------------------------------------------------------
	@Override
	public final void onItemClick(int index)
	{
		// A negative index, such as no adapter position, is ignored.
		if (index < 0) return;
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a row's context menu. Each entry's group id selects the action in
	 * onContextItemSelected, and its item id carries the list index. Track info is added only for
	 * a real item, the ringtone entry only on devices with a phone radio, and each other entry
	 * only if its flag is set.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu contextMenu, int listIndex)
	{
		if (playlist != null && playlist.isValidIndex(listIndex))
		{
			AudioItem item = playlist.getItem(listIndex);
			if (item != null)
			{
				// Set the context menu title to the title of the item they clicked on
				contextMenu.setHeaderTitle(item.title);

				// Add Track Info as the first entry
				contextMenu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				// Set a vague context menu title
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenu && hasCellularPhone())
				contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenu)
				contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenu) contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenu) contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio219555_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker with this activity and the material key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 returns from the write-settings screen. If the grant is now present and a request
	 * is stored, the flow continues through saveWithPermission; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50: // Coming back from the Write Settings permission activity
			if (canWriteSettings())
			{
				if (permissionRequest != -1 && permissionArg != -1)
				{
					saveWithPermission(permissionRequest, permissionArg);
				}
			}
			else
			{
				permissionRequest = -1;
				permissionArg = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons. Play hands this list to the service and starts the current
	 * index (0 without a list); pause and stop go to the service. Prev and next go through the
	 * service for the current list; otherwise they only move this list's highlight without
	 * playing. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					// Player type 0, the same value sent with the start and download-play intents.
					intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isCurrentPlaylist())
				{
					final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Dispatches a context menu choice. The group id selects the action and the item id is the
	 * list index, -1 meaning none. Each listed group returns true even when its guard skips the
	 * work; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		final int itemId = menuItem.getItemId();
		if (itemId != -1)
		{
			final int groupId = menuItem.getGroupId();
			switch (groupId)
			{
			case 1:
				if (ringtoneMenu)
				{
					// Settings write access comes first. With it, the flow goes straight to the
					// storage check; without it, the user is asked for it before anything else.
					if (canWriteSettings())
					{
						saveWithPermission(1, itemId);
					}
					else
					{
						saveWithSettingsPermission(1, itemId);
					}
				}
				break;

			case 2:
				if (notificationMenu)
				{
					if (canWriteSettings())
					{
						saveWithPermission(2, itemId);
					}
					else
					{
						saveWithSettingsPermission(2, itemId);
					}
				}
				break;

			case 3:
				if (alarmMenu)
				{
					if (canWriteSettings())
					{
						saveWithPermission(3, itemId);
					}
					else
					{
						saveWithSettingsPermission(3, itemId);
					}
				}
				break;

			// Share text comes from buildListeningText; a failed lookup shows a toast and starts
			// no share activity.
			case 4:
				if (shareMenu)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String listening = buildListeningText(item);
							if (listening.length() == 0)
							{
								listening = getString(R.string.listening_to, AppColors.getName(this, themeColor));
							}
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listening);
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
			// the actual lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						item.type.isLiveStream();

						// Get the track info on it
						pendingItem = item;
						showDialog(3);
					}
				}
				break;

			// Download, then play. A play PendingIntent carries the index, player type, playlist
			// id, manager action prefix, title, and a nested PendingIntent for loading this
			// screen's saved list; the cache service fires it when the download allows playback.
			case 11:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Fresh request codes keep these PendingIntents from matching and
						// replacing earlier ones, since PendingIntent identity includes the
						// request code.
						final int requestCode = IdGenerator.next();
						Playlist playlistToPlay = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
						if (playlistToPlay != null)
						{
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID",
								playlistToPlay.id);
						}
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
							Audio219555_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Audio219555_PlaylistManager.createLoadIntent(this,
							"Audio219555_playlist.json");
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (cacheService != null)
							{
								// The cache service fires playPendingIntent once the download allows
								// playback. When it is not bound, the same request goes out as a
								// DOWNLOAD intent with AUTOPLAY set.
								cacheService.startDownload(item.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
								intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
								intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
							return true;
						}
						// getService returned null, so nothing was started.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;

			// Download only, either through the bound service or through a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
							intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound service; when it is unbound, nothing happens.
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null) cacheService.cancelDownload(item.uri);
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop, groups 16 and 17, apply only when this list is the service's and the
			// index is valid; the row index itself is not sent.
			case 16:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isValidIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
					playlist.isValidIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Rewinds. For the current list the service seeks to 0 and the stored progress for the
			// uri is reset. For another list only the stored progress is reset, which needs the
			// cache service. The list redraws if anything changed.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean updateListView = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						updateListView = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getUri(itemId), 0);
						updateListView = true;
					}
					if (updateListView)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;

			// Deletes the cached copy, directly or through a DELETE intent when the service is
			// unbound.
			case 19:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (cacheService != null)
						{
							cacheService.delete(item.uri);
						}
						else
						{
							Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}

		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the views, restores the saved state, decides how the playlist is obtained and
	 * applies the initial colors. Service binding and receivers wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//------------------------------
		// Set up the activity
		//------------------------------
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio219555_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The controls stub gets the music_controls layout. An inflated id of -1, which is
			// View.NO_ID, keeps the layout root's own id, which onToolbarSwatchReady looks up.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);

		}
		// Get ImageButton view references
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

		// Set up RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = AppColors.getAccentColor(this);

		//------------------------------
		// Get saved instance state
		//------------------------------
		boolean trackInfoPending;
		// When restoring, trackInfoPending is true if the info dialog was open or a lookup was in
		// progress; the keys match onSaveInstanceState.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		//------------------------------
		// Get the intent info
		//------------------------------
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Was this intent from a notification?
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play happens only on a first launch that did not come from a notification. Example:
		// after rotation savedInstanceState is non-null, so it is false.
		autoPlayOnStart = !(savedInstanceState != null || fromNotification);

		//------------------------------
		// Figure out the playlist
		//------------------------------
		// Is the manager currently loading or expanding a playlist?
		if (!Audio219555_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Does the current playlist need to be expanded?
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219555_track_types,
				R.array.Audio219555_track_files);
			// An expandable list is loaded from its saved copy; a not-loaded answer leads to
			// expansion.
			if (playlistExpandable)
			{
				// Yes - load the saved copy, accepting one up to a day old unless track info is showing
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to
				// long.
				long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// No - create the list now
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio219555/playlist_698021_495624_219555";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio219555_track_files,
					R.array.Audio219555_track_titles, R.array.Audio219555_track_descriptions,
					R.array.Audio219555_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		}
		else
		{
			// The manager is busy. On a fresh start, expandability is worked out again for the
			// menu, and the result arrives later through the receiver registered in onStart.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio219555_track_types,
					R.array.Audio219555_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If we're expanding, we'll just wait for that to finish.
			if (Audio219555_PlaylistManager.isExpanding(this)) startRefreshAnimation();
		}

		//------------------------------
		// Miscellaneous
		//------------------------------
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, ad);

		// Rotation at creation, kept in displayRotationValue.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotationValue = display.getRotation();
		}

		// Initial tint from the toolbar theme; onToolbarSwatchReady may retint with a swatch
		// color.
		applyThemeColors(-1);
	}

	/**
	 * Creates the managed dialogs. Dialog 2 shows track info, and its inflated view is kept in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the indeterminate
	 * lookup progress; cancelling it stops the task and removes the dialog, so the next lookup
	 * gets a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		switch (dialogId)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog dialog = new AlertDialog.Builder(this).
				setTitle(R.string.track_info_dialog_title).
				setView(trackInfoView).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int i)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).
				create();
			return dialog;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface alertDialog)
				{
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});

			return progressDialog;

		default:
			return super.onCreateDialog(dialogId);
		}
	}

	/**
	 * Inflates the list menu. The share entry is either forced into the toolbar with an icon or
	 * removed. The refresh entry is kept for expandable lists, with its reference held for the
	 * spinner and an earlier spinner request replayed; otherwise it is removed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Do we want a Share option in the toolbar?
		if (shareInToolbar)
		{
			// Yes - adjust it
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// Set an appropriate icon
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// No - remove the menu entry
			menu.removeItem(R.id.share);
		}

		// Do we need a Refresh icon in the toolbar?
		if (refreshNeeded)
		{
			// Yes - adjust it
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) startRefreshAnimation();
		}
		else
		{
			// No - zero out the refresh item object and remove the menu entry
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, ad);
	}

	/**
	 * Cancels a running info lookup and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles options. Share prefers the service's now-playing text plus a remote uri, then this
	 * list's current item, then the app name. The shuffle entries leave handled false, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean handled = false;
		final int itemId = menuItem.getItemId();
		switch (itemId)
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.share:
			String text = "";

			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					// Text T and uri U become T U.
					if (text.length() > 0) text += " ";
					text += currentItem.uri;
				}
			}
			else if (playlist != null)
			{
				if (playlist.getCurrentIndex() != -1)
				{
					AudioItem item = playlist.getCurrentItem();
					text = buildListeningText(item);
				}
			}

			if (text.length() == 0)
			{
				String appName = AppColors.getName(this, themeColor);
				text = getString(R.string.listening_to, appName);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (!handled) return super.onOptionsItemSelected(menuItem);

		return true;
	}

	/**
	 * Stores the scroll row and playback position whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Fills dialog 2, or starts the lookup for dialog 3. For dialog 2, each section's heading,
	 * rule and text are shown only when its text is non-empty. For dialog 3 the lookup kind
	 * follows the pending item. A stream gets a metadata fetch unless its uri equals lastBadHtml,
	 * an asset is read through an asset file descriptor, and anything else is read by uri.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog theDialog)
	{
		super.onPrepareDialog(dialogId, theDialog);
		if (dialogId == 2 && showingTrackInfo && trackInfoView != null)
		{
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
			{
				// An empty title shows track_has_no_title.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
					getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View rule = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (rule != null) rule.setVisibility(View.VISIBLE);
				if (artistText != null)
				{
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (rule != null) rule.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			rule = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (rule != null) rule.setVisibility(View.VISIBLE);
				if (albumText != null)
				{
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (rule != null) rule.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			rule = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (rule != null) rule.setVisibility(View.VISIBLE);
				if (yearText != null)
				{
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (rule != null) rule.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			rule = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView serverText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (rule != null) rule.setVisibility(View.VISIBLE);
				if (serverText != null)
				{
					serverText.setText(trackInfoShoutcast);
					serverText.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (rule != null) rule.setVisibility(View.GONE);
				if (serverText != null) serverText.setVisibility(View.GONE);
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			rule = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (rule != null) rule.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Make sure the description is scrolled to the correct Y offset
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					// Posted so the scroll runs after layout, when the new text has a height to
					// scroll through.
					if (scrollView != null) scrollView.post(new Runnable()
					{
						@Override
						public final void run()
						{
							scrollView.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			}
			else
			{
				if (heading != null) heading.setVisibility(View.GONE);
				if (rule != null) rule.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
		}
		else if (dialogId == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio219555StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						// For a known bad stream uri, the dialog opens at once with the title and
						// description only.
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else
				{
					pendingItem = item;
					TrackInfoCallback listener = new Audio219555TrackInfoListener(this, item);
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try
						{
							String uri = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// The asset path is folder/uri, or uri alone when the folder is null
							// or empty. Example: folder music and uri a.mp3 open music/a.mp3.
							if (folder == null || "".equals(folder)) folder = uri;
							else
							{
								folder = folder + "/" + uri;
							}
							task.execute(getAssets().openFd(folder));
						}
						catch (IOException e)
						{
							// On a failed open, the lookup state clears and the posted
							// Audio219555BasicTrackInfoRunnable takes over with this item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Audio219555BasicTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Non-asset items are read by uri.
						FileMetadataTask task = new FileMetadataTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item to look up, for example after recreation without a saved item, the
				// progress dialog is dropped with a failure toast. This is posted for the same reason.
				if (uiHandler != null)
				{
					uiHandler.post(new Audio219555TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes before the menu
	 * shows.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean isSequential;
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				menuItem = subMenu.findItem(isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null) menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles storage permission answers for codes 1 to 3 and sets the sound at the stored index
	 * when granted. Denied or empty results do nothing, and the stored request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// Permission granted?
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Yes - set ringtone
				setRingtone(permissionArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			// Permission granted?
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Yes - set notification tone
				setRingtone(permissionArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			// Permission granted?
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// Yes - set alarm tone
				setRingtone(permissionArg, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequest = -1;
		permissionArg = -1;
	}

	/**
	 * Only expandable lists are refreshed on return. EXPANDED status re-expands from resources,
	 * SAVED reloads with a one-day age limit, and other statuses leave the list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			// Resume the ad
			AdHelper.refresh();

			// Try refreshing the playlist
			PlaylistStatus status = Audio219555_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// N.B. onRestoreInstanceState() is called after onStart(). Use savedInstanceState in
		// onCreate() to recover saved state.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back under the same keys. The scroll position is read from the
	 * view only while the info dialog is open; otherwise it is not written, and onCreate falls
	 * back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate)
	{
		super.onSaveInstanceState(outstate);
		if (pendingItem != null) outstate.putParcelable("GettingTrackInfo", pendingItem);
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", progressPending);
		outstate.putBoolean("NeedRefreshAction", refreshNeeded);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with its START action unless a bind is done or pending, then
	 * binds the cache service. It registers each of the three local receivers once and syncs the
	 * controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			// Service is not currently bound - kick it off
			serviceBinding = true;
			Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Register for updates as music plays etc.
		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null) broadcastManager.registerReceiver(stateReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then cancels
	 * the cache task, unbinds both services, unregisters the receivers, drops cached views and
	 * stops the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio219555_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbind from the service
		if (serviceBound)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister the broadcast receivers
		if (stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so the next updateControls or setTrackTitle looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Paints the controls bar with the toolbar swatch when one is given (-1 means none), then
	 * retints the controls with the theme color, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	//---------------------------------------------------------------------------------------------
	// Instance inner classes
	//---------------------------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Both ringtone outcomes are recognised, and neither changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the message
			String action = intent.getAction();
			if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED replace this list with the manager's
	 * current one, apply the stored modes, sync it into the service and redraw; LOADED also saves
	 * and refreshes the controls and blinker. NOT_LOADED falls back to expansion, and ERROR stops
	 * the spinner for a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the list is replaced, so it compares the service's list with the
				// old one. The service follows the new list only if it had none or was on this
				// screen's list.
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					updateService = audioServicePlaylist == null ||
						audioServicePlaylist.isSameAs(Audio219555.this.playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio219555_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the playing index and state into the new list before the adapter
					// draws it.
					syncWithService(playlist);
					refreshAdapter();

					updateModeIcons();

					// Save the playlist for later use
					savePlaylist();

					// If this is the currently playing playlist, update the audio service
					if (updateService)
					{
						// audioService is non-null here, since updateService can only be true when
						// it was.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Re-sync to the latest
					updateControls();

					// Sync the blinker
					if (audioService != null && isCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				expandPlaylist();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				boolean updateService = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					updateService = audioServicePlaylist == null ||
						audioServicePlaylist.isSameAs(Audio219555.this.playlist);
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio219555_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshAdapter();

					updateModeIcons();

					// If this is the currently playing playlist, update the audio service
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stops the spinner even when no list came back.
				stopRefreshAnimation();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219555.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// constant; saving and loading errors need no action.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts onto the controls, but only while the service plays this screen's
	 * list; all other broadcasts are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the message
			String action = intent.getAction();
			if (!isCurrentPlaylist()) return;
			if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action))
			{
				// Audio service state has changed (e.g. track started, paused or stopped)
				String stateString = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
				intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
				// The state name is parsed back into the enum.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
				// Preparing shows the title and the pause button at once, and the bar starts from
				// 0 before a position exists.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A stopped track blanks the title unless it already shows no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				// Playing runs updateControls, which sets the duration and restarts the progress
				// loop.
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				}

				// Re-draw the list so the view of the current track is up-to-date
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
				// Track states shown in the list also live in the cache, so every state change
				// runs a new reconciliation pass.
				syncCache();
			}
			else
			{
				if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action))
				{
					// Update the audio time/progress seekBar
					if (seekBar != null)
					{
						// A pushed position moves the bar and label without waiting for the
						// one-second updater.
						int progress = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText =
						intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
					// Empty text means no_track. Non-empty text while stopped is blanked unless
					// the title shows no_track, matching the Stopped handling.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action))
				{
					String streamError = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
					// An error message replaces the title; null is ignored.
					if (streamError != null) setTrackTitle(streamError);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each track's cache record with the files on disk and with
	 * the service's playing state, returning whether anything changed. The activity field must be
	 * set before execute. The pass reads the activity's list and services from the worker thread
	 * and stops between items once cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio219555 activity;

		@Override
		protected final Object doInBackground(Object... objects)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Check all the items in the playlist to see if they're downloaded
				boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
				boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
				if (activity.audioService != null)
				{
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// For another list, AudioItem.empty() is compared instead of the service's
					// item.
					AudioItem serviceItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.matches(serviceItem);
							// Only items the cache service knows about are checked.
							if (activity.cacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// If the item is cached but the file is gone, the flag is cleared.
								if (cacheItem.cached)
								{
									boolean exists = false;
									if (allowStreaming) exists = activity.fileExists(cacheItem.fileName);
									if (!exists)
									{
										activity.cacheService.setCachedFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Marked as downloaded but not flagged as cached - set the flag if the file exists
									boolean exists = false;
									if (allowStreaming) exists = activity.fileExists(cacheItem.fileName);
									if (exists)
									{
										activity.cacheService.setCachedFlag(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when allowed, and only if they
								// are downloadable and not live.
								if (allowDownloading && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING mark left on a track that is no
									// longer the service's current one is reset to STOPPED.
									if (!sameList || !isCurrentItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped service changes
							// nothing here.
							if (sameList && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the service only the file checks run; play states are left as they
					// are.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.isAvailable(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									boolean exists = false;
									if (allowStreaming) exists = activity.fileExists(cacheItem.fileName);
									if (!exists)
									{
										activity.cacheService.setCachedFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Marked as downloaded but not flagged as cached - set the flag if the file exists
									boolean exists = false;
									if (allowStreaming) exists = activity.fileExists(cacheItem.fileName);
									if (exists)
									{
										activity.cacheService.setCachedFlag(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			// Boxed for the untyped AsyncTask; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			boolean changed = (Boolean)result;
			// A task cancelled after finishing does not redraw; otherwise the list redraws only
			// when a record changed.
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
