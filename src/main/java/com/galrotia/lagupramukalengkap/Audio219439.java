/*
 * Shows a track list with play, pause, previous, next, shuffle and repeat controls, and drives
 * playback through a bound AudioService and download state through a bound AudioCacheService. The
 * playlist is either built straight from array resources or, when those resources make it
 * expandable, obtained from Audio219439_PlaylistManager through LOAD, EXPAND and SAVE intents. The
 * manager's outcomes come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves, cancels the cache sync and releases
 * them, so the service and receiver fields are checked for null before use. Shuffle and repeat
 * modes are read from shared preferences first. Track info flows from the context menu through
 * progress dialog 3, a metadata task and showTrackInfo into dialog 2.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own view click, row click and row context-menu listener; refreshList passes this
 * instance three times to the PlaylistAdapter constructor.
 */
public class Audio219439 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean firstRun = true;

	/**
	 * Static, so one checker is shared by all instances of this screen; isParentReachable asks it
	 * with the string "material".
	 */
	private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * 0xffffffff is -1 as an int, so onCreate replaces this start value with
	 * AppColors.getAccentColor; both share actions pass the result to AppColors.getName for their
	 * fallback text.
	 */
	int accentColor = 0xffffffff;

	/**
	 * Obtained in onCreate; onStart registers the three receivers on it and onStop unregisters
	 * them, so the broadcasts this screen handles are in-process local ones.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Its adapter is created once by refreshList and afterwards only given new playlists.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The playlist shown in the list. It is replaced wholesale when the manager broadcasts a
	 * loaded or expanded playlist, and onServiceConnected swaps in the service's own instance when
	 * both are the same playlist, so the two then share one object and its modes and index.
	 */
	private Playlist playlist;
	/**
	 * Last text handed to setTrackTitle. Several paths compare it with the no_track string to
	 * decide whether the title may be overwritten, and it is saved under "StatusText" and restored
	 * in onCreate.
	 */
	private String statusText;
	private TextView currentTimeView;		// Current time text view cache.
	private TextView totalTimeView;			// Current total time text view cache.
	/**
	 * Cleared by playTrack and onStop so the next setTrackTitle looks the view up again;
	 * refreshControls also treats a null cache as a reason to rewrite the title from the service.
	 */
	private TextView trackTitleView;		// Current track title text view cache.
	/**
	 * refreshControls looks it up again on every call and onStop clears it; progressRunnable
	 * returns at once when it is null, which ends the once-a-second polling loop.
	 */
	private SeekBar seekBar;

	/**
	 * Visibility the next blink tick applies to the current-time view; each tick flips it.
	 */
	private boolean controlsBlinkOn = false;
	private ProgressTracker progressTracker;
	/**
	 * Bound to the looper of the thread that constructs the activity; showTrackInfo and the dialog
	 * 3 fallbacks post through it, so that work runs there whatever thread triggers it.
	 */
	private final Handler handler = new Handler();

	/**
	 * serviceBound is set only in audioConnection's callback, while serviceBinding marks a
	 * bindService call already made; onStart binds only when both are false, so a pending bind is
	 * not repeated, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only for an
	 * expandable playlist, and it survives recreation under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu replays
	 * it once refreshItem is found. Saved under "StartProgressWhenActionReady".
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	/**
	 * Taken from the binder in onServiceConnected. onStop unbinds but leaves the reference, which
	 * is cleared only in onDestroy, so calls between those two still reach the last service
	 * object.
	 */
	private AudioService audioService;

	/**
	 * Bound in onStart and released in onStop; while it is null the context menu download and
	 * delete actions start AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * syncCache cancels the previous task before starting a new one, and onStop cancels and drops
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Compared with a live stream's uri by isDifferentFromLastBadHtml; a match makes dialog 3 skip
	 * the metadata fetch and show the basic info. Saved under "LastBad7Html" and declared
	 * volatile, so a write made on another thread is visible to the dialog code.
	 */
	volatile String lastBadHtml;
	/**
	 * Content view of dialog 2, inflated when that dialog is created; onPrepareDialog fills its
	 * sections and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	private boolean retainingInstance;
	/**
	 * Track whose info is being fetched; non-null means a fetch is in progress.
	 * onSaveInstanceState stores it as "GettingTrackInfo" and onCreate restores it, so preparing
	 * dialog 3 again restarts the fetch; its presence also makes onCreate pass a zero max age to
	 * loadPlaylist.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running metadata task, cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/*package*/ boolean showingTrackInfo;
	/**
	 * Scroll offset of dialog 2's scroll view, captured while saving state and reapplied by
	 * onPrepareDialog after layout; 0 opens the info at its top.
	 */
	int trackInfoScrollY;
	/**
	 * These six texts are what dialog 2 shows. applyTrackInfo fills them, state saving carries
	 * them across recreation, and onPrepareDialog hides the heading, divider and text of any
	 * section whose value is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Request code and row index of a pending ringtone, notification or alarm request, or -1 for
	 * none. They carry the request through the rationale dialog, the write-settings screen and the
	 * permission callback, and each outcome resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" intent extra and wins over shouldAutoPlay,
	 * which is true only for a fresh start not opened from a notification. onServiceConnected and
	 * refreshList each consume them once both playlist and service are present, so whichever runs
	 * first does the playing.
	 */
	private boolean shouldAutoPlay;
	private int autoPlayTrack = -1;
	/**
	 * True when the track resources need expanding by the playlist manager; decides whether onStop
	 * saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * Each receiver is null while unregistered; onStart creates and registers one only when its
	 * field is null, and onStop unregisters and nulls it.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast, so a new mode message replaces the text of the same toast
	 * object.
	 */
	private Toast toast = null;

	/**
	 * primaryColor tints active controls and texts, secondaryColor tints the shuffle and repeat
	 * indicators in their off state; applyThemeColors recomputes both from the toolbar theme or
	 * the swatch color.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = primaryColor;
	private int toolbarColor;

	private boolean serviceBinding = false;

	/**
	 * Private and not assigned elsewhere in this class, so each context menu entry and the share
	 * menu are offered; onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu test
	 * them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	private int displayRotation = -1;

	/**
	 * Receives the AudioService once bound, then adopts or hands over the playlist, restores the
	 * paused blink, performs any pending auto-play and redraws the mode indicators.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder service = (ServiceBinder) binder;
			audioService = (AudioService) service.serviceReference.get();
			serviceBound = true;

			// Runs before the playlist sync below, so the seek bar and buttons reflect the
			// service's state at binding time.
			refreshControls();

			if(audioService != null && isServicePlayingPlaylist())
			{
				if(audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startControlsBlink();
				}
			}

			if(playlist != null && audioService != null)		// Update old playlist from service
			{
				// With a non-empty service playlist that isSameAs ours, the service's instance
				// replaces ours so list and service share current index and state; with a
				// different non-empty one, the service keeps it; with none or an empty one, ours
				// is handed over. Both handover paths reset startPosition and turn auto-play off.
				Playlist oldPlaylist = audioService.getPlaylist();
				if(oldPlaylist != null && oldPlaylist.size() != 0)
				{
					if(playlist.isSameAs(oldPlaylist))
					{
						playlist = oldPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if(adapter != null) adapter.setPlaylist(oldPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Plays only when the service is stopped, or paused on another playlist. Example:
				// launched with AutoPlayTrack 4 while the service is paused on this same playlist,
				// nothing restarts, yet the flags are cleared so refreshList will not try again.
				if(autoPlayTrack >= 0)
				{
					boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if(shouldAutoPlay)
				{
					boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					{
						playTrack(0);
					}
					shouldAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Gives the cache service this screen's file names, then syncs the list rows with its state;
	 * on disconnect the bound flag drops.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder service = (ServiceBinder) binder;
			cacheService = (AudioCacheService) service.serviceReference.get();
			cacheBound = true;

			// switchFile and requestLoad run before syncCache, which reads the cache entry of each
			// track.
			cacheService.switchFile("audio_cache.dat");
			cacheService.requestLoad("Audio219439_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			progressTracker = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		// Shows the time view when controlsBlinkOn is true and hides it otherwise, then flips the
		// flag, so successive ticks alternate; stopControlsBlink forces it visible afterwards.
		@Override
		public final void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(controlsBlinkOn ? View.VISIBLE : View.INVISIBLE);
				controlsBlinkOn = !controlsBlinkOn;
			}
		}
	});

	/**
	 * Polls the service position and mirrors it in the seek bar and current-time text. It reposts
	 * itself a second later only while the service is playing, so pausing or stopping ends the
	 * loop; refreshControls starts it.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService == null || seekBar == null)
			{
				return;
			}

			int time = audioService.getPosition();
			// -1 means no position, and the time text then shows 0:00.
			if(time != -1)
			{
				seekBar.setProgress(time);
				setCurrentTime(TimeFormatter.format(time));
			}
			else
			{
				seekBar.setProgress(time);
				setCurrentTime("0:00");
			}
			if(audioService.isPlaying())
			{
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * True when the service holds a playlist that isSameAs ours, whatever its playback state; the
	 * receivers, controls and prev/next buttons use it to act only on this screen's playlist.
	 */
	private boolean isServicePlayingPlaylist()
	{
		boolean isPlaying = false;

		if(audioService != null && playlist != null)
		{
			if(playlist.isSameAs(audioService.getPlaylist()))
			{
				isPlaying = true;
			}
		}

		return isPlaying;
	}

	/**
	 * Maps a RingtoneManager type to its display string and throws for any other value;
	 * setAsSound, the only caller, passes only the three handled types.
	 */
	private String getSoundTypeName(int type)
	{
		int resId = 0;

		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Builds the share text for a track. With a title it gives the title plus a parenthesised list
	 * of the non-empty artist, album and year, then the uri for remote items; without a title it
	 * gives the uri or nothing. Example: title Song, no artist, album Live, year 1999 gives "Song
	 * (Live, 1999)". The result is wrapped in the listening_to format string.
	 */
	private String describeTrack(AudioItem trackItem)
	{
		String trackDescription = "";

		if(trackItem != null)
		{
			if(trackItem.title != null && trackItem.title.length() > 0)
			{
				trackDescription = trackItem.title;
				String artist = trackItem.artist;
				String album = trackItem.album;
				String year = trackItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				if(haveArtist || haveAlbum || haveYear)
				{
					trackDescription += " (";
					if(haveArtist)
					{
						trackDescription += artist;
						if(haveAlbum)
						{
							trackDescription += ", " + album;
							if(haveYear)
							{
								trackDescription += ", " + year;
							}
						}
						else if(haveYear)
						{
							trackDescription += ", " + year;
						}
					}
					else if(haveAlbum)
					{
						trackDescription += album;
						if(haveYear)
						{
							trackDescription += ", " + year;
						}
					}
					else if(haveYear)
					{
						trackDescription += year;
					}

					trackDescription += ")";
				}

				// The uri is added only on the titled path; the untitled path below uses the uri
				// alone.
				if(trackItem.isRemote())
				{
					if(trackDescription.length() > 0)
					{
						trackDescription += " ";
					}

					trackDescription += trackItem.uri;
				}
			}
			else
			{
				String trackUrl = trackItem.uri;
				if(trackUrl != null && trackUrl.length() > 0)
				{
					trackDescription = trackItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Stores the request in the pending fields, then checks storage write permission. Without it,
	 * a rationale dialog whose OK asks the system, or a direct request, leads to
	 * onRequestPermissionsResult. With it, codes 1, 2 and 3 map to ringtone, notification and
	 * alarm and act at once.
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								// Reads the field because the listener runs later;
								// onRequestPermissionsResult dispatches on this code.
								ActivityCompat.requestPermissions(Audio219439.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1: setAsSound(position, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(position, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing
	 * maxAgeMilliseconds as its max age extra; the outcome arrives as a broadcast to
	 * PlaylistManagerReceiver, which expands the playlist on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.action.LOAD", null, this, Audio219439_PlaylistManager.class);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219439_playlist.json");
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(serviceIntent);
	}

	/**
	 * Fills the six dialog texts. For a non-null result other than the TrackResult.empty()
	 * instance, the title gets two line separators and the stream's song title appended, and the
	 * shoutcast text becomes five lines: online or offline status, current and unique listeners,
	 * peak, maximum and bitrate. Artist, album and year are cleared on both paths, and the
	 * description comes from the item.
	 */
	private void applyTrackInfo(AudioItem trackItem, TrackResult result)
	{
		String shoutcast;

		if(result != null && result != TrackResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			String metadataTitle = result.getSongTitle();
			// An empty stream title leaves the plain track title, without the separators.
			if(metadataTitle.length() > 0)
			{
				trackInfoTitle = trackItem.title + lineSeparator + lineSeparator + metadataTitle;
			}
			else
			{
				trackInfoTitle = trackItem.title;
			}

			shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
			shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
			shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
			shoutcast += lineSeparator;
			shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = trackItem.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Ends the track info lookup.
	 */
	static void clearTrackInfoState(Audio219439 activity)
	{
		// With both cleared no fetch counts as in progress, so state saving no longer stores
		// GettingTrackInfo.
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * Turns the track info texts that are not set into empty ones.
	 */
	static void updateTrackInfoFields(Audio219439 activity)
	{
		// Keeps set values and turns only nulls into empty strings; onPrepareDialog treats both as
		// a missing section.
		activity.trackInfoTitle = activity.trackInfoTitle != null ? activity.trackInfoTitle : "";
		activity.trackInfoArtist = activity.trackInfoArtist != null ? activity.trackInfoArtist : "";
		activity.trackInfoAlbum = activity.trackInfoAlbum != null ? activity.trackInfoAlbum : "";
		activity.trackInfoYear = activity.trackInfoYear != null ? activity.trackInfoYear : "";
		activity.trackInfoShoutcast = activity.trackInfoShoutcast != null ? activity.trackInfoShoutcast : "";
		activity.trackInfoDescription = activity.trackInfoDescription != null ? activity.trackInfoDescription : "";
	}

	/**
	 * Opens the track info dialog at its top.
	 */
	static void resetTrackInfoView(Audio219439 activity)
	{
		// The next preparation of dialog 2 then posts a scroll to 0.
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Called with a finished lookup. The pending state is cleared at once on the calling thread;
	 * the dialog work is posted to handler, where it closes progress dialog 3, fills the texts,
	 * resets the scroll, marks the info as showing and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackResult result)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog discards the managed progress dialog, so the next showDialog(3)
					// builds a fresh one.
					Audio219439.this.removeDialog(3);

					applyTrackInfo(trackItem, result);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLastBadHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Applies a repeat mode to the service, the playlist and the indicator, then commits it under
	 * "REPEAT_MODE". getRepeatMode reads that preference first, so the stored value is what the
	 * indicators and menus see later. A non-empty modeName is shown as a toast; the menu paths
	 * pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String modeName)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}

		if(playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences preferences = getAudioActivityPrefs();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if(modeName != null && modeName.length() > 0)
		{
			showToast(modeName);
		}
	}

	/**
	 * Sets the shuffle mode on both playlists, shuffling when turning shuffle on, then updates the
	 * indicator and commits "PLAYLIST_MODE". When the service holds the same instance as playlist,
	 * hasSameOrder is true after the first shuffle, so that list is not shuffled twice; a separate
	 * service playlist whose order then differs, or any service playlist when playlist is null, is
	 * shuffled on its own.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String modeName)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = newMode;

			if(newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(oldPlaylist != null)
		{
			oldPlaylist.shuffleMode = newMode;

			if(newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !oldPlaylist.hasSameOrder(playlist) : true))
			{
				oldPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences preferences = getAudioActivityPrefs();
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if(modeName != null && modeName.length() > 0)
		{
			showToast(modeName);
		}
	}

	/**
	 * Sequential and unknown modes reset the shuffle icon in the secondary color; SHUFFLE keeps
	 * the current drawable and only switches to the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			switch(shuffleMode)
			{
				case SEQUENTIAL:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE:
				{
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * OFF and unknown modes show the repeat icon in the secondary color, ONE_TRACK the repeat-one
	 * icon and ALL_TRACKS the repeat icon, both in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
		if(button != null)
		{
			switch(repeatMode)
			{
				case OFF:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Both modes come from preferences through the getters, not from the playlist fields.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * True only with a bound cache service and a non-empty argument whose getFilePath result
	 * exists on disk; CacheSyncTask passes a cache item's fileName here.
	 */
	private boolean cachedFileExists(String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * False for a null url; true when lastBadHtml is null and url is not.
	 */
	private boolean isDifferentFromLastBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	// Copies the service's playback position into a freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's playlist matches the playlist field, the index copy is
				// skipped and only the state is carried over; otherwise it must be the same
				// playlist as newPlaylist, or nothing is handed over.
				if(!servicePlaylist.matches((Object) playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// The service's index is kept only when its item equals the service's current
					// item; otherwise the current item is looked up in the new playlist by item,
					// then by uri. Example: if getItem(2) differs from the current item and that
					// item sits at index 7 of the new list, index 7 is set; if neither lookup
					// finds it, -1 fails isValidIndex and the index stays.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// Carries the service's playback state into the new playlist before the handover,
				// so savePlaybackState later records it.
				newPlaylist.playbackState = audioService.getState();
			}

			// The handover also happens when the service had no playlist; startPosition is reset
			// to 0 each time.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the shown
	 * one, a failed load triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old one; also true when the service holds none.
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Modes from preferences override whatever the loaded playlist carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio219439_PlaylistManager.getLastPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();
					// Only the loaded path saves here; the expanded path below does not.
					savePlaylist();

					// A service that was on the old playlist, or had none, gets the new instance
					// even when syncServicePlaylist returned early.
					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();

					if(audioService != null && isServicePlayingPlaylist())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startControlsBlink();
						}
					}
				}
			}
			else if("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio219439_PlaylistManager.getLastPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					updateModeIndicators();

					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs whether or not a playlist was returned, ending the animation started by
				// expandPlaylist.
				stopRefreshAnimation();
			}
			else if("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// valueOf needs the exact constant name; only ERROR_EXPANDING has a visible
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_SAVING: break;
						case ERROR_EXPANDING: stopRefreshAnimation(); break;
						case ERROR_LOADING: break;
						default: break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors service broadcasts in the control bar; anything arriving while the service holds
	 * another playlist is dropped before any view is touched.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isServicePlayingPlaylist())
			{
				return;
			}

			if("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
				int playerTypeIndex = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
				// The state string must name a PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

				switch(state)
				{
					// Preparing shows the pause button at once and restarts progress from zero,
					// taking the title from the service.
					case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopControlsBlink();

						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						// The title is cleared unless it already shows the no_track text. Example:
						// after a track titled Song stops, the title becomes empty; if it read
						// no_track, it stays.
						resetProgress();
						updatePlayPauseButtons(false);
						stopControlsBlink();

						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					case Playing:
					{
						refreshControls();
						updatePlayPauseButtons(true);
						stopControlsBlink();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startControlsBlink();
						break;
					}
					default:
					{
						break;
					}
				}

				// After any state change the rows are redrawn and a cache sync restarts, which
				// rewrites PLAYING, STREAMING or PAUSED for the current row.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
				syncCache();
			}
			else if("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position extra defaults to 0 when missing.
					int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string; while the service is stopped, any
				// other text is blanked unless the title already reads no_track.
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by its which argument; a
	 * back-cancel goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
		.setMessage(message)

		.setPositiveButton(android.R.string.ok, clickListener)
		.setNegativeButton(android.R.string.cancel, clickListener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Modes are stored in this named preferences file, while savePlaybackState and refreshList use
	 * getPreferences for the list position.
	 */
	private SharedPreferences getAudioActivityPrefs()
	{
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads "REPEAT_MODE" with OFF as the default, so with preferences available the result is
	 * never null and the fallbacks below run only when getSharedPreferences returns null. A stored
	 * name that is not a RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences preferences = getAudioActivityPrefs();
		if(preferences != null)
		{
			String stateString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(stateString);
		}

		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}

	/**
	 * Same scheme as getRepeatMode, with "PLAYLIST_MODE" and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioActivityPrefs();
		if(preferences != null)
		{
			String stateString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(stateString);
		}

		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Before Android M no per-app gate is checked here, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Without a TelephonyManager the device counts as having telephony; PHONE_TYPE_NONE means no
	 * phone radio.
	 */
	private boolean hasTelephony()
	{
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Validates, then delegates to SetRingtoneService: external storage must be mounted, a
	 * playlist and valid index must exist, live streams are refused, and ringtones need telephony.
	 * The service gets the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int soundType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if(trackItem != null)
				{
					if(trackItem.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						if(hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", trackItem);
							serviceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up lazily and cached; nothing happens when the layout lacks it.
	 */
	private void setCurrentTime(String time)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if(currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if(totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	/**
	 * Re-finds the seek bar if onStop cleared it, then zeroes the bar and the time text.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if(seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Color -1 means take the text color from the toolbar theme; if that theme attribute resolves
	 * to 0, primaryColor keeps its earlier value. The secondary color is derived from the theme
	 * and the new primary, or equals the primary when no theme exists. Example: with no toolbar
	 * theme and color -1, both equal the current primaryColor.
	 */
	private void applyThemeColors(int color)
	{
		if(color == -1)
		{
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeResId));
			}
		}
		else
		{
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeResId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeResId), primaryColor);
		}

		ImageView button = (ImageView) findViewById(R.id.play);
		if(button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.pause);
		if(button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		button = (ImageView) findViewById(R.id.prev);
		if(button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.next);
		if(button != null)
		{
			button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView) findViewById(R.id.indicator_repeat);
		if(button != null)
		{
			button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * Starts a track of this playlist by index. The playlist index moves even without a service;
	 * the row's item comes from the adapter, and only with an item and a service is the playlist
	 * handed over and a play intent sent with TRACK_INDEX. The title cache is dropped so the next
	 * title update looks the view up again.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if(trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			trackTitleView = null;

			// When not bound yet, the play intent doubles as the bind intent; otherwise the
			// controls refresh at once.
			if(!serviceBound)
			{
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshControls();
			}
		}
	}

	/**
	 * Starts a CacheSyncTask that brings the cache states of the list up to date.
	 */
	private void syncCache()
	{
		// cancel(true) makes isCancelled true, which the loop in doInBackground checks per track,
		// and AsyncTask then skips onPostExecute for the old task.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The task reads the activity's fields from its background thread through this reference.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	private void startControlsBlink()
	{
		if(blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stops only when the time view is cached, then forces it visible so a hidden blink phase does
	 * not stick.
	 */
	private void stopControlsBlink()
	{
		if(blinker != null)
		{
			if(currentTimeView != null)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Records the first fully visible row, or 0 when none is, in this activity's private
	 * preferences, together with the playlist's playback state name and current index.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if(sharedPreferences != null)
			{
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if(playlist != null)
					{
						String playerStateString = playlist.playbackState.name();
						editor.putString("playerState", playerStateString);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself is passed through the manager's
	 * static setLastPlaylist, set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.action.SAVE", null, this, Audio219439_PlaylistManager.class);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219439_playlist.json");
		Audio219439_PlaylistManager.setLastPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * statusText changes even when the title view cannot be found.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if(trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Shows exactly one of play and pause when both exist. Pause is shown only when playing is
	 * true and the service holds this playlist; example: playing true while the service is on
	 * another playlist still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isServicePlayingPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts an expansion through the manager service with the four track array resource ids,
	 * asking it to save afterwards. The playlist registered beforehand through setLastPlaylist
	 * carries this list's id, source, current modes and owner class. The refresh animation starts
	 * here and stops on PLAYLIST_EXPANDED or an expansion error.
	 */
	private void expandPlaylist()
	{
		Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219439_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio219439/playlist_698021_495624_219439";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio219439_PlaylistManager.setLastPlaylist(expander.build());

		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219439_track_files);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219439_track_titles);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219439_track_descriptions);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219439_track_types);
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219439_playlist.json");
		serviceIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		startRefreshAnimation();
	}

	/**
	 * Shows the playlist: creates the adapter on the first call and swaps the playlist into it
	 * afterwards, scrolls to the saved list position, and runs any pending auto-play under the
	 * same rule as onServiceConnected.
	 */
	private void refreshList()
	{
		if(recyclerView != null)
		{
			if(recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219439));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null) adapter.setPlaylist(playlist);
			}

			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if(sharedPreferences != null)
			{
				int listIndex = sharedPreferences.getInt("listIndex", 0);
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if(playlist != null && audioService != null)
			{
				if(autoPlayTrack >= 0)
				{
					boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					{
						playTrack(autoPlayTrack);
					}

					autoPlayTrack = -1;
					shouldAutoPlay = false;
				}
				else if(shouldAutoPlay)
				{
					boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
					if(audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying))
					{
						playTrack(0);
					}

					shouldAutoPlay = false;
				}
			}
		}
	}

	/**
	 * Without a menu item yet, the request stays in startProgressWhenReady for
	 * onCreateOptionsMenu; with one, the item's action view is expanded and the flag cleared.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenReady = true;
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. With the service on this playlist the bar is
	 * enabled, sized to the duration and positioned, and the seek listener is installed; otherwise
	 * the bar is disabled, the times read 0:00, the title shows no_track and the blink stops.
	 */
	private void refreshControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if(audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if(audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the shown one only when no title view is cached,
					// no status text is set, or it reads no_track, so an error message set from a
					// broadcast stays.
					if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getPosition();
					if(currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00 instead.
					if(totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					// Starts the one-second progress loop only while playing; progressRunnable
					// ends it by not reposting.
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Replaced on each refresh. Only user drags act: they seek when the service holds
				// this playlist and update the time text in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser && audioService != null)
						{
							if(isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopControlsBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the track info state and the flags onCreate restores. The scroll offset is read from
	 * the live dialog view only while dialog 2 is showing; otherwise the key is not written and
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		boolean getTrackInfo = pendingTrackInfoItem != null;
		if(getTrackInfo)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219439_activity_title);

		// Inflates the control bar into the stub; NO_ID lets the inflated root keep the id its
		// layout declares, and a null result hides the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if(musicControlsView == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Wires the play, pause, previous, next, shuffle and repeat views, where present, to
		// onClick.
		if(playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if(button != null)
		{
			button.setOnClickListener(this);
		}

		// Used without a null check, so the layout must contain this view; the adapter is attached
		// later by refreshList.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1)
		{
			accentColor = AppColors.getAccentColor(this);
		}

		boolean getTrackInfo = false;

		// Restores what onSaveInstanceState wrote; a restored pending item means a fetch resumes
		// when dialog 3 is prepared.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			getTrackInfo = pendingTrackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of track 0 applies only to a fresh start not opened from a notification; an
		// AutoPlayTrack extra is taken regardless.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable list is loaded from its saved file and arrives
		// by broadcast, while a plain list is built synchronously from the array resources. When
		// the manager is busy, its result arrives by broadcast; the flags are computed only on a
		// fresh start because recreation restored them.
		if(!Audio219439_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219439_track_types, R.array.Audio219439_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;

				// Accept a cached playlist up to one day old unless track info is being restored.
				long maxAgeMilliseconds = showingTrackInfo || getTrackInfo ? 0L : 86400000L;
				loadPlaylist(maxAgeMilliseconds);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio219439/playlist_698021_495624_219439";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio219439_track_files, R.array.Audio219439_track_titles, R.array.Audio219439_track_descriptions, R.array.Audio219439_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();

				refreshList();
			}
		}
		else
		{
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio219439_track_types, R.array.Audio219439_track_files);
				needRefreshAction = playlistExpandable;
			}

			if(Audio219439_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
		// one.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A color of -1 leaves the control bar background as it is; bumpedColor is passed on, where -1
	 * again means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bumpedColor)
	{
		if(color != -1)
		{
			toolbarColor = color;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bumpedColor);
	}

	/**
	 * The share item, when visible, is pinned to the toolbar with the share icon; the refresh item
	 * stays only when needRefreshAction is set, and a deferred animation is replayed on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if(startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returns true for handled items; the shuffle entries report unhandled, so
	 * super.onOptionsItemSelected also receives them after the mode change.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// The list position is saved first, so the refreshList that follows PLAYLIST_EXPANDED
			// scrolls back to it.
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			}
			// Text comes from the service's now-playing text plus the uri of a remote current item
			// when the service has a track, otherwise from this playlist's current item; if still
			// empty, the name from AppColors.getName fills the listening_to string.
			case R.id.share:
			{
				String linkText = "";
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						linkText = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote())
					{
						if(linkText.length() > 0)
						{
							linkText += " ";
						}
						linkText += currentItem.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					linkText = describeTrack(playlist.getCurrentItem());
				}

				if(linkText.length() == 0)
				{
					linkText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}

		if(!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Binds the audio service with the START action unless already bound or binding, binds the
	 * cache service, registers the three receivers, then refreshes the controls from whatever
	 * service reference is held.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
		if(!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219439.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshControls();
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentActivityChecker.isReachable(this, "material");
	}

	/**
	 * For an expandable list, a manager status of EXPANDED starts another expansion and SAVED
	 * reloads the file with a one-day limit; other statuses leave the shown list.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio219439_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Return from the write-settings screen opened by requestWriteSettingsPermission: with the
	 * permission granted the pending request moves on to the storage permission step, otherwise it
	 * is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:		// Write settings permission dialog.
			{
				if(canWriteSettings())
				{
					if(pendingRequestCode != -1 && pendingPosition != -1)
					{
						requestRingtonePermission(pendingRequestCode, pendingPosition);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 act on pendingPosition only when the first result is granted; every
	 * call ends with both pending fields reset, including codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:		// Set ringtone file save permission from audio list.
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:		// Set notification sound file save permission from audio list.
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:		// Set alarm file save permission from audio list.
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Saves the list position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops the view caches, so onStart can
	 * set them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			if(!Audio219439_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Cancels any running metadata fetch and drops the service reference that onStop kept.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio219439_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getAnalyticsEventName()
	{
		return ("Audio").toLowerCase() + "_event";
	}

	/**
	 * Routes the control bar buttons. Play hands this playlist to the service and starts at its
	 * current index; prev and next go to the service only when it holds this playlist, otherwise
	 * they just move this playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int viewId = view.getId();

			if (viewId == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (viewId == R.id.prev)
			{
				if(isServicePlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if(isServicePlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a toast
				// naming the result.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;		// Shuffle is on.
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;	// Shuffle is off.
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;	// Repeat mode is off.
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if(position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action as the group id and the track index as the item id, which
	 * onContextItemSelected reads back. Track info is offered only for a non-null item, and the
	 * ringtone entry only on devices with telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int index)
	{
		if(playlist != null && playlist.isValidIndex(index))
		{
			AudioItem trackItem = playlist.getItem(index);
			if(trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(ringtoneEnabled && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if(notificationSoundEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if(alarmSoundEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if(shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null)
		{
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if(shuffleMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleMenu.findItem(id);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null)
		{
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if(repeatMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if(item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index set by onCreateContextMenu; -1 goes straight to super.
		int itemId = item.getItemId();

		if(itemId != -1)
		{
			switch(item.getGroupId())
			{
				case 6:		// Track info.
				{
					// Sets the pending item and opens progress dialog 3, whose onPrepareDialog
					// picks the fetch task.
					if(playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null)
						{
							boolean needsTrackInfo = !trackItem.type.isLiveStream();
							pendingTrackInfoItem = trackItem;
							showDialog(3);
						}
					}
					break;
				}

				// Without write-settings permission the user is sent to that screen first, and
				// onActivityResult resumes with the storage permission step.
				case 1:		// Ringtone.
				{
					if(ringtoneEnabled)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(1, itemId);
						}
						else
						{
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				}

				case 2:		// Notification sound.
				{
					if(notificationSoundEnabled)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(2, itemId);
						}
						else
						{
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				}

				case 3:		// Alarm sound.
				{
					if(alarmSoundEnabled)
					{
						if(canWriteSettings())
						{
							requestRingtonePermission(3, itemId);
						}
						else
						{
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				}

				// Shares describeTrack's text as plain text; a missing playlist or item produces
				// an error toast instead.
				case 4:		// Share.
				{
					Intent shareIntent = null;

					if(shareEnabled)
					{
						if(playlist != null)
						{
							AudioItem trackItem = playlist.getItem(itemId);
							if(trackItem != null)
							{
								String linkText = describeTrack(trackItem);
								if(linkText.length() == 0)
								{
									linkText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, linkText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if(shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				}

				// Downloads the track, then plays it through a PendingIntent to AudioService
				// carrying the index, playlist id, manager prefix, title and a second
				// PendingIntent that reloads the saved playlist. PendingIntents that differ only
				// in extras are matched by request code, so each gets one from IdGenerator.next.
				// Without a bound cache service the same PendingIntent goes in a DOWNLOAD intent
				// with AUTOPLAY true.
				case 11:		// Download and play when done.
				{
					if(playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							int requestCode = IdGenerator.next();
							Playlist trackPlaylist = playlist;
							String trackTitle = trackItem.title;
							Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
							if(trackPlaylist != null)
							{
								playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", trackPlaylist.id);
							}
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219439_PlaylistManager.getActionPrefix());
							if(trackTitle != null && !trackTitle.isEmpty())
							{
								playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Audio219439_PlaylistManager.createLoadIntent(this, "Audio219439_playlist.json");
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if(pendingIntent != null)
							{
								if(cacheService != null)
								{
									cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", trackItem.uri);
									serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}

								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Plain download of a downloadable, non-live track, through the bound cache
				// service or a DOWNLOAD intent with AUTOPLAY false.
				case 12:		// Download.
				{
					if(playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
						{
							if(cacheService != null)
							{
								cacheService.download(trackItem.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", trackItem.uri);
								serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				}

				case 13:		// Cancel download.
				{
					if(playlist != null && cacheService != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null)
						{
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				}

				case 14:
				case 15:		// Play.
				{
					playTrack(itemId);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and stop act only on the current track of this playlist while the service
				// holds it, resetting startPosition and auto-play first.
				case 16:		// Pause.
				{
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}

				case 17:		// Stop.
				{
					if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
					}
					break;
				}

				// For the current track the service seeks to 0 and setProgress2 resets the cache
				// progress; for other tracks only setProgress2 runs. Rows redraw only when
				// something was done.
				case 18:		// Rewind to start.
				{
					if(audioService != null && playlist != null)
					{
						boolean handled = false;

						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null)
							{
								cacheService.setProgress2(playlist.getUri(itemId), 0);
							}
							handled = true;
						}
						else if(cacheService != null)
						{
							cacheService.setProgress2(playlist.getUri(itemId), 0);
							handled = true;
						}

						if(handled)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes the cached copy through the bound cache service, or through a DELETE
				// intent when none is bound.
				case 19:		// Delete cached file.
				{
					if(playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if(trackItem != null)
						{
							if(cacheService != null)
							{
								cacheService.delete(trackItem.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", trackItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;
				}

				default:
				{
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Reconciles cache metadata with the files and playback state for each track on a background
	 * thread, returning whether anything changed so onPostExecute redraws rows only then. It reads
	 * the activity's fields directly through the activity reference.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio219439 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] args)
		{
			boolean hasChanged = false;

			if(activity.playlist != null && activity.cacheService != null)
			{
				// The network policies are read once per run and applied to each track.
				boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
				boolean allowDownloads = NetworkPolicy.isDownloadingAllowed();

				if(activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, tracks are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if(isCancelled())
						{
							break;
						}
						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if(trackItem != null)
						{
							String url = trackItem.uri;
							boolean isCurrentPlaylistCurrentItem = trackItem.matches(currentItem);

							// If the cached file was removed, clean-up cache meta-data.
							if(activity.cacheService.isAvailable(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.cached)
								{
									// A cached flag survives only when streaming is allowed and
									// the file exists. Example: with streaming disallowed, the
									// flag is cleared even with the file on disk.
									if(!(allowStreaming && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setCachedFlag(url, false);
										hasChanged = true;
									}
								}
								else
								{
									// A DOWNLOADED entry without the flag is flagged when
									// streaming is allowed and the file exists, otherwise reset to
									// NONE; either way a change is reported.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if(allowStreaming && activity.cachedFileExists(cacheItem.fileName))
										{
											activity.cacheService.setCachedFlag(url, true);
										}
										else
										{
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}

										hasChanged = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the track is downloadable and not live.
								if(allowDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if(trackItem.isDownloadable() && !trackItem.type.isLiveStream())
									{
										activity.cacheService.download(trackItem.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if(!isCurrentPlaylist || !isCurrentPlaylistCurrentItem)
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										hasChanged = true;
									}
								}
							}
							// Runs outside the isAvailable check, so the current track gets
							// STREAMING, PLAYING or PAUSED from the service's live state whatever
							// its cache entry says.
							if(isCurrentPlaylist && isCurrentPlaylistCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									hasChanged = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									hasChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the file cleanup runs; playback marks are left
					// untouched.
					int trackCount = activity.playlist.size();
					for(int trackIndex = 0; trackIndex < trackCount; trackIndex++)
					{
						if(isCancelled())
						{
							break;
						}
						AudioItem trackItem = activity.playlist.getItem(trackIndex);
						if(trackItem != null)
						{
							// If the cached file was removed, clean-up cache meta-data.
							String url = trackItem.uri;
							if(activity.cacheService.isAvailable(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if(cacheItem.cached)
								{
									if(!(allowStreaming && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setCachedFlag(url, false);
										hasChanged = true;
									}
								}
								else
								{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										if(allowStreaming && activity.cachedFileExists(cacheItem.fileName))
										{
											activity.cacheService.setCachedFlag(url, true);
										}
										else
										{
											activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
										}
										hasChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			return new Boolean(hasChanged);
		}

		/**
		 * A cancelled task changes nothing; otherwise rows redraw only when doInBackground
		 * reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean hasChanged = (Boolean) result;
			if(!isCancelled())
			{
				if(hasChanged)
				{
					if(activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Builds the two managed dialogs. Dialog 3 is an indeterminate progress dialog whose cancel
	 * aborts a running fetch; dialog 2 shows the inflated track info view, and OK or cancel clears
	 * showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case 3:		// Getting track info.
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
						}
					}
				});

				dialog = progressDialog;

				break;
			}
			case 2:		// Track info.
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Inflated without a parent and handed to the dialog; onPrepareDialog fills it on
				// each show.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = (new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create());

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown: for dialog 2 it fills the texts, for dialog 3 it
	 * starts the fetch that suits the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case 2:		// Track info.
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView textView;
					View headingView;
					View lineView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if(textView != null)
					{
						// An empty title shows the track_has_no_title text instead.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}

					// Artist, album, year, shoutcast and description each follow the same rule:
					// heading, divider and text are shown with the value when it is non-empty and
					// all hidden otherwise.
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if(textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied only when a description is shown,
							// and posted so it runs after the view is laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if(lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if(textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:		// Getting track info.
			{
				// Chooses the metadata source: live streams use MetadataFetchTask unless their uri
				// equals lastBadHtml, assets an AssetMetadataTask on a descriptor opened from the
				// app's assets, and other items a FileMetadataTask on the uri. Each listener
				// receives the activity and the track.
				if(pendingTrackInfoItem != null)
				{
					final AudioItem trackItem = pendingTrackInfoItem;
					if(trackItem.type.isLiveStream())
					{
						if(isDifferentFromLastBadHtml(trackItem.uri))
						{
							pendingTrackInfoItem = trackItem;
							MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio219439StreamInfoListener(this, trackItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[] { trackItem.uri });
						}
						else
						{
							// A stream whose uri matches lastBadHtml skips the network fetch and
							// shows the basic info with an empty result.
							showTrackInfo(trackItem, TrackResult.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = trackItem;
						TrackInfoCallback callback = new Audio219439TrackInfoListener(this, trackItem);
						if(trackItem.isAsset())
						{
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							trackInfoTask = assetTask;
							try
							{
								String fromUri = trackItem.uri;
								String assetFolder = (playlist != null) ? playlist.folder : null;
								// Example: folder audio and uri song.mp3 give audio/song.mp3; a
								// null or empty folder leaves song.mp3.
								String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + fromUri : fromUri;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							}
							catch(IOException exception)
							{
								// An asset that cannot be opened clears the fetch state and posts
								// a runnable that shows basic info for the track.
								exception.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if(handler != null)
								{
									handler.post(new Audio219439BasicTrackInfoRunnable(this, trackItem));
								}
							}
						}
						else
						{
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { trackItem.uri });
						}
					}
				}
				else
				{
					// Shown with no pending item, for example after recreation without a fetch in
					// progress, the progress dialog closes itself with a failure toast.
					if(handler != null)
					{
						handler.post(new Audio219439TrackInfoErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * Ignores null or empty text; the shared toast is created lazily with empty text and then
	 * reused.
	 */
	private void showToast(String newText)
	{
		if(newText != null && newText.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(toast != null)
			{
				toast.setText(newText);
				toast.show();
			}
		}
	}

	/**
	 * Stores the pending request and asks for confirmation; OK opens the system write-settings
	 * screen for this app's package with request code 50, which onActivityResult handles, while
	 * cancel, back or any other button drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingPosition = position;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clickListener, cancelListener);
	}
}
