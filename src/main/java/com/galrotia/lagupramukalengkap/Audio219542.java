/*
 * Runs a screen that lists audio tracks in a RecyclerView above a bar of play, pause, skip,
 * shuffle and repeat controls, backed by a bound AudioService that plays and an AudioCacheService
 * that keeps each track's cache state. onCreate builds a fixed playlist straight from resource
 * arrays; an expandable one is instead requested from Audio219542_PlaylistManager, which loads a
 * saved JSON file and, when that fails, expands it from the resources, answering with local
 * broadcasts. Each playlist that arrives is handed to the adapter and reconciled with the list the
 * player already holds. onStart binds both services and registers three local receivers, and
 * onStop unbinds and unregisters them. Shuffle and repeat choices live in shared preferences and
 * are copied into the playlist and the player on every change, while long-press menus lead to
 * ringtone setting behind permission prompts, sharing, cache downloads and a track-info dialog fed
 * by background metadata tasks.
 */
package com.galrotia.lagupramukalengkap;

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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the player bar buttons and as the row-click and context-menu
 * listener that refreshList hands to PlaylistAdapter, so taps on rows and long presses all land in
 * methods of this class.
 */
public class Audio219542 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	// Used to determine whether parent activities are reachable
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		// Reads the class names from the activity_000_classes string array resource.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker, passing this activity and the fixed key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	// The currently assigned activity color
	int appColor = -1;

	// Data for displaying and restoring track info
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
	 * dialog's scroll view, onCreate restores it, onPrepareDialog scrolls back to it, and
	 * showTrackInfo resets it to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track info dialog (id 2). setTrackInfo fills them, onPrepareDialog shows
	 * each one only when non-empty, and they are written to and read back from the saved instance
	 * state so the dialog's content survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Player service binding and control
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called for the player until onStop, so onStart does not
	 * issue a second bind while the first connection is still pending; onServiceConnected does not
	 * clear it.
	 */
	private boolean serviceBinding = false;
	private AudioService playerService;
	/**
	 * Connection to AudioService. On connect it reconciles the displayed playlist with whatever
	 * the service already holds and then performs at most one pending auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service instance comes out of the binder's serviceReference; every use below
			// checks it for null.
			playerService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Run before the playlist reconciliation so the seek bar, times and buttons reflect
			// the service as it was found.
			updateControls();

			// A service already paused on this screen's playlist gets the blinking elapsed-time
			// label at once, just as the Paused case in AudioServiceReceiver does.
			if (playerService != null && isPlayingCurrentPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			// Update the playlist if needed
			if (currentPlaylist != null && playerService != null)
			{
				Playlist playerPlaylist = playerService.getPlaylist();
				if (playerPlaylist != null && playerPlaylist.size() != 0)
				{
					// When the service already holds a list that isSameAs the displayed one, the
					// service's instance replaces currentPlaylist and the adapter's list, so the
					// screen and the player share one object with one current index and playback
					// state.
					if (currentPlaylist.isSameAs(playerPlaylist))
					{
						currentPlaylist = playerPlaylist;
						// startPosition and auto-play are reset on the service each time this
						// class hands it a list or acts on its current track; the same pair of
						// lines recurs in playTrack and the context menu actions.
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playerPlaylist);
						}
					}
				}
				else
				{
					// The service hasn't been given a playlist yet, or the playlist is empty.
					playerService.setPlaylist(currentPlaylist);
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
				}

				// serviceIdle decides whether a pending auto-play may start: the service is idle
				// when stopped, or when paused on some other list. For example, a service paused
				// on this very list is not idle, so returning to the screen does not restart the
				// track that was paused.
				boolean serviceHasPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
				boolean serviceIdle = playerService.isStopped() || (playerService.isPaused() && !serviceHasPlaylist);
				// An explicit AutoPlayTrack index from the start intent wins over
				// playFirstOnStart; both are cleared whether or not playback starts, so the
				// request is used only once.
				if (autoPlayTrack >= 0)
				{
					if (serviceIdle)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnStart = false;
				}
				else if (playFirstOnStart)
				{
					if (serviceIdle)
					{
						playTrack(0);
					}
					playFirstOnStart = false;
				}
			}
			// Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back
			// on the service when no preferences are available.
			refreshModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared here; playerService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Cache service binding and control
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Connection to AudioCacheService; the sync started on connect is what brings the row cache
	 * states in line with the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Use the cache file names of the old list activities.
			cacheService.switchFile("audio_cache.dat");
			// requestLoad follows switchFile, and syncCache runs only after cacheService is set,
			// since CacheSyncTask does nothing while cacheService is null.
			cacheService.requestLoad("Audio219542_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			// progressTracker is dropped together with the binding.
			progressTracker = null;
		}
	};

	// Current playlist (list of currently displayed files)
	private Playlist currentPlaylist;

	/**
	 * Toolbar colour reported to onToolbarSwatchReady, used as the background of the music
	 * controls bar.
	 */
	private int toolbarColor;

	// Playlist and playback options and control
	private boolean playlistExpandable;
	/**
	 * True only on a fresh start that did not come from a notification; the first connected
	 * service or refreshList consumes it by playing track 0 if the service is idle, and then
	 * clears it.
	 */
	private boolean playFirstOnStart;
	private boolean retainingInstance;

	// UI elements and data
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
	 * playlists and it survives recreation through the saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * Set when startRefresh is called before the options menu exists; onCreateOptionsMenu then
	 * starts the refresh indicator once refreshItem is known.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	private int rotation = -1;
	/**
	 * True while the track info dialog is showing; its OK and cancel handlers clear it, and
	 * onCreate restores it, which also makes a reopened screen load the playlist with a zero max
	 * age.
	 */
	boolean showingTrackInfo;
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is absent. Several branches
	 * compare it with the no_track string to decide whether a new title may replace it, and it is
	 * saved across recreation.
	 */
	private String statusText;
	/**
	 * Visibility the blinker will give the elapsed-time label on its next tick.
	 */
	private boolean labelVisible = false;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Colours for icons and text; applyThemeColors replaces both with theme-derived values, and
	 * inactiveColor marks the shuffle and repeat indicators while their mode is off.
	 */
	private int normalColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * One Toast reused by showToast, so consecutive mode messages replace each other's text.
	 */
	private Toast toast = null;
	/**
	 * Feature switches for the context menu and the share action. Each starts true and is not
	 * reassigned in this class; onCreateContextMenu adds an entry and onContextItemSelected acts
	 * on it only while its switch is on.
	 */
	private boolean notificationEnabled = true;
	private boolean ringtoneEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	private boolean alarmEnabled = true;
	private ProgressTracker progressTracker;

	// Local broadcast support
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Local broadcast receivers, registered in onStart when null and unregistered then set back to
	 * null in onStop, so null means not registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The most recent cache sync; syncCache cancels it before starting another, and onStop cancels
	 * and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	// Content-related variables, accessed from inner classes
	AudioItem infoItem;
	/**
	 * Running metadata lookup for the track info dialog and, in infoItem, the track it is for.
	 * Cancelling the progress dialog or destroying the activity cancels the task; showTrackInfo
	 * clears both once a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL whose live-stream metadata lookup last failed with error -3 or -1. It is written from
	 * the MetadataFetchTask error callback and read in onPrepareDialog, hence volatile; a matching
	 * URL skips the network fetch and opens the dialog without stream details.
	 */
	volatile String lastBadUrl;
	/**
	 * Track index from the start intent's AutoPlayTrack extra, or -1 when none; consumed once by
	 * onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	// Handler from which track info updates are posted
	private final Handler handler = new Handler();

	// Blinks the "time elapsed" label while paused
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each run toggles the label: with labelVisible true it shows the label and flips the
			// flag to false, so the next run hides it, which produces the blink while paused.
			if (timeCurrent != null)
			{
				timeCurrent.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
				labelVisible = !labelVisible;
			}
		}
	});

	/**
	 * Polls the service about once per second while it plays, re-posting itself through the seek
	 * bar; the chain stops as soon as isPlaying is false, and a run returns at once when
	 * playerService is null.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (playerService == null) return;
			if (seekBar != null)
			{
				int curPosition = playerService.getPosition();
				// A position of -1 means the service has none to report; the seek bar receives -1,
				// which it clamps to its minimum, and the label shows 0:00.
				if (curPosition != -1)
				{
					seekBar.setProgress(curPosition);
					setCurrentTime(timeText(curPosition));
				}
				else
				{
					seekBar.setProgress(curPosition);
					setCurrentTime("0:00");
				}

				if (playerService.isPlaying())
				{
					// Reschedules only while playing; a pause or stop ends the polling until
					// updateControls posts it again.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	// Run when the player connects to the service, disconnects, or when we load a new playlist
	private void updateControls()
	{
		// The seek bar is looked up on every call because onStop drops the cached reference. With
		// no seek bar in the layout nothing at all is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls come alive only when the service holds this screen's playlist; otherwise
			// the code after this block resets everything to the idle look.
			if (playerService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (playerService.hasTrack())
				{
					seekBar.setMax(playerService.getDuration());

					// The title is rewritten only when trackTitleView has not been looked up yet,
					// no status was set, or the status is the no_track placeholder, so error text
					// from a broadcast survives. playTrack nulls trackTitleView to force a rewrite
					// after a track change.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(playerService.getNowPlayingText());
					}

					int curPosition = playerService.getPosition();
					String currentTime;
					if (curPosition != -1)
					{
						seekBar.setProgress(curPosition);
						currentTime = timeText(curPosition);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);

					// A duration of -1 shows as 0:00 rather than being formatted.
					int maxTime = playerService.getDuration();
					setTotalTime(maxTime != -1 ? timeText(maxTime) : "0:00");

					if (playerService.isPlaying())
					{
						// Starts the one-second progress polling; progressUpdater keeps itself
						// going from here.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new listener is installed on every call. User drags seek the service only
				// while it is on this playlist, but the elapsed label follows the thumb either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && playerService != null)
						{
							// Only move the player if it's playing the current playlist
							if (isPlayingCurrentPlaylist())
							{
								playerService.seekTo(progress);
							}
							setCurrentTime(timeText(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{ }

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{ }
				});

				// playerService is non-null here because the enclosing branch requires it.
				updatePlayPauseButtons(playerService.isPlaying());
				return;
			}

			// Reset the seek bar so it's disabled and has no duration set
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(this.getString(R.string.no_track));
			stopBlink();
			// Rows are redrawn so any playing or paused state shown on them is cleared.
			RecyclerView.Adapter listAdapter = recycler.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads the repeat mode saved under REPEAT_MODE, OFF by default. Enum valueOf either returns a
	 * constant or throws, so repeatMode stays null only when getPrefs yields no preferences; only
	 * then are the playlist's, then the service's mode, then OFF used.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Return the saved repeat mode, or the playlist's or player's if there is none.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
			{
				return currentPlaylist.repeatMode;
			}
			if (playerService != null)
			{
				return playerService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Applies the mode everywhere it lives: service, displayed playlist, indicator and the
	 * REPEAT_MODE preference, in that order. A null or empty description shows no toast, which is
	 * how the options menu calls it; the indicator button passes a message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String description)
	{
		if (playerService != null)
		{
			playerService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode right after this sees the new
				// value.
				editor.commit();
			}
		}
		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * OFF is drawn in inactiveColor, ONE_TRACK and ALL_TRACKS in normalColor. ONE_TRACK also swaps
	 * in its own icon.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// The indicator is looked up on each call; a layout without it makes this a no-op.
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			default:
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default;
	 * the fallbacks to playlist, service and SEQUENTIAL apply only when getPrefs yields no
	 * preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Return the saved shuffle mode, or the playlist's or player's if there is none.
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
			{
				return currentPlaylist.shuffleMode;
			}
			if (playerService != null)
			{
				return playerService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to the displayed playlist first and then to the service's list, so the
	 * order comparison below can see the order just produced; indicator and preference follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String description)
	{
		Playlist playerPlaylist;
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			// Every call with SHUFFLE reshuffles, even when the list was already shuffled, because
			// the current mode is not checked first.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}
		if (playerService != null)
		{
			playerPlaylist = playerService.getPlaylist();
		}
		else
		{
			playerPlaylist = null;
		}
		if (playerPlaylist != null)
		{
			playerPlaylist.shuffleMode = shuffleMode;
			// The player's list is shuffled only when hasSameOrder says it does not already
			// follow currentPlaylist's order; shuffling it again would drop the order just made
			// above. With no currentPlaylist it is always shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !playerPlaylist.hasSameOrder(currentPlaylist) : true))
			{
				playerPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (description != null && description.length() > 0)
		{
			showToast(description);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and uses normalColor. SEQUENTIAL and any other value reset
	 * the icon and use inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// Looked up per call; without the view nothing changes.
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SHUFFLE:
					shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// Refreshes the shuffle and repeat indicator images.
	private void refreshModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Handler for the context menu. The item ID is the list position of the selected track.
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateContextMenu uses the row position as the item id and the action as the group id,
		// so both come straight off the MenuItem here; an id of -1 is left to the superclass.
		int position = item.getItemId();
		if (position == -1) return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. With
			// write-settings access the storage permission step comes next; without it the system
			// settings page is opened first and onActivityResult resumes the request.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
					else
					{
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestSetRingtone(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
					else
					{
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
					}
				}
				break;
			// Shares a text/plain description of the selected track built by nowPlayingText; a
			// missing playlist or item shows an error toast and nothing is sent.
			case 4:
				if (shareEnabled)
				{
					Intent sendIntent = null;
					if (currentPlaylist != null)
					{
						AudioItem selectedItem = currentPlaylist.getItem(position);
						if (selectedItem != null)
						{
							String shareText = nowPlayingText(selectedItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppColors.getName(this, appColor));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			// Downloads the track into the cache and gives the cache service a PendingIntent that
			// starts playback of this position. Only downloadable items that are not live streams
			// qualify; any other item is ignored without a message.
			case 11:
				// Download to the cache, then play
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						// Get a unique request code for this track
						int requestCode = IdGenerator.next();

						Playlist playlist = currentPlaylist;

						// Get item title (for notification display)
						String title = selectedItem.title;

						// Get a PendingIntent for playback start
						Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
						// The play intent carries the position, player type 0, the playlist id,
						// the manager's action prefix and, when present, the title for the
						// notification.
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219542_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
						}

						Intent playlistLoadIntent = Audio219542_PlaylistManager.createLoadIntent(this, "Audio219542_playlist.json");
						// A second PendingIntent, with its own request code, wraps the manager's
						// load intent for this screen's playlist file and travels inside the play
						// intent as an extra.
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

						// requestCode, fresh from IdGenerator, keeps this PendingIntent distinct
						// from earlier ones, since Android hands back an existing PendingIntent
						// when request code and intent match and does not compare extras.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service takes the request directly; otherwise a
							// DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
							// the service.
							if (cacheService != null)
							{
								cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
							}
							else
							{
								// Use an intent to start the service and download this item
								Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Same eligibility as group 11, but the download is not tied to playback: the bound
			// service's download call, or a DOWNLOAD intent with AUTOPLAY false.
			case 12:
				// Download in the background without playing
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(selectedItem.uri);
						}
						else
						{
							// Use an intent to start the service and download this item without playing
							Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			case 13:
				// Cancel the download to the cache
				if (currentPlaylist != null && cacheService != null)
				{
					// Cancelling needs a bound cache service; no intent is sent for it.
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both just play the selected row.
			case 14:
			case 15:
				playTrack(position);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this list and the selected row is its
			// current index; for any other row they do nothing.
			case 16:
				// Pause when the selected track is playing
				if (playerService != null && currentPlaylist != null && currentPlaylist.isSameAs(playerService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
					Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
					startService(pauseIntent);
				}
				break;
			case 17:
				// Stop when the selected track is playing
				if (playerService != null && currentPlaylist != null && currentPlaylist.isSameAs(playerService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
				{
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
				break;
			// Rewinding the current track seeks the service to 0; for any other track only the
			// cached progress is reset, which needs a bound cache service. Rows are redrawn only
			// when one of these happened.
			case 18:
				// Rewind the selected track
				if (playerService != null && currentPlaylist != null)
				{
					boolean changed = false;
					if (currentPlaylist.isSameAs(playerService.getPlaylist()) && currentPlaylist.isCurrentIndex(position))
					{
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						playerService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress2(currentPlaylist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(currentPlaylist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter listAdapter = recycler.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached copy, through the bound service or a DELETE intent when unbound.
			case 19:
				// Delete from cache
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null)
					{
						if (cacheService != null)
						{
							cacheService.delete(selectedItem.uri);
						}
						else
						{
							// Use an intent to start the service and delete this item
							Intent deleteFileIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							deleteFileIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", selectedItem.uri);
							startService(deleteFileIntent);
						}
					}
				}
				break;
			// Stores the item in infoItem and shows progress dialog 3; onPrepareDialog then starts
			// the matching metadata task.
			case 6:
				// Get track info
				if (currentPlaylist != null)
				{
					AudioItem selectedItem = currentPlaylist.getItem(position);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						infoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group, even one whose switch is off or whose checks failed, reports the
		// item as consumed.
		return true;
	}

	// Name of the analytics event for this activity type
	private static String eventName()
	{
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// WRITE_SETTINGS permission, needed to change the default ringtone
	private int pendingType = -1;
	/**
	 * pendingType (one of the REQUEST_WRITE_EXTERNAL_STORAGE codes) and pendingTrack hold the
	 * sound type and row waiting on a permission answer; -1 in both means nothing is pending. They
	 * carry the request across to onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingTrack = -1;
	/**
	 * Request code for the system write-settings screen, kept apart from the storage codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs the special write-settings grant; below that
		// it is treated as available.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the request, then explains the need in a dialog. OK opens this package's
	 * write-settings page with REQUEST_WRITE_SETTINGS; Cancel, any other button and dismissing the
	 * dialog all clear the pending fields, so a late result finds nothing to resume.
	 */
	private void requestWriteSettings(int type, int track)
	{
		pendingType = type;
		pendingTrack = track;
		String permissionDescription = getString(R.string.write_settings_permission_request);

		showPermissionDialog(permissionDescription, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
						{
							// Reset permission request parameters because we will no longer request it.
							pendingType = -1;
							pendingTrack = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Reset permission request parameters because we will no longer request it.
					pendingType = -1;
					pendingTrack = -1;
				}
			}
		);
	}

	// WRITE_EXTERNAL_STORAGE permission request codes, one per sound type
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	/**
	 * These codes serve both as the type argument of requestSetRingtone and as the permission
	 * request code, so onRequestPermissionsResult can tell the sound type from the code alone.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Records the request first so the permission callbacks know the row. Without storage
	 * permission it either shows the rationale dialog or asks directly, using type as the request
	 * code, and returns; with permission it sets the sound at once and clears the pending fields.
	 */
	private void requestSetRingtone(int type, int track)
	{
		pendingType = type;
		pendingTrack = track;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String permissionDescription = getString(R.string.file_save_permission_request);

				showPermissionDialog(permissionDescription, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingType still holds the type recorded above, so this
									// request code matches the one the direct request below would
									// use.
									ActivityCompat.requestPermissions(Audio219542.this,
														new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									// Reset permission request parameters because we will no longer request it.
									pendingType = -1;
									pendingTrack = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Reset permission request parameters because we will no longer request it.
							pendingType = -1;
							pendingTrack = -1;
						}
					}
				);
				return;
			}

			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Maps the request code to the matching RingtoneManager type; any other value does
		// nothing.
		switch (type)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// The permission has already been granted, so clear the pending state.
		pendingType = -1;
		pendingTrack = -1;
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and for the ringtone type a telephony-capable device. The first failing check shows a toast;
	 * passing all of them hands the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setRingtone(int position, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			int warningMessageId = R.string.unable_to_set_no_external_storage;
			// ringtoneTypeName throws for anything but the three RingtoneManager types, which are
			// the only ones the callers pass.
			String warningDetail = ringtoneTypeName(type);
			String warningMessage = getString(warningMessageId, warningDetail);
			Toast.makeText(this, warningMessage, Toast.LENGTH_LONG).show();
		}
		else
		{
			if (currentPlaylist != null)
			{
				AudioItem selectedItem;
				if (currentPlaylist.isValidIndex(position))
				{
					selectedItem = currentPlaylist.getItem(position);
				}
				else
				{
					selectedItem = null;
				}
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						int warningMessageId = R.string.unable_to_set_live_stream;
						String warningDetail = ringtoneTypeName(type);
						String warningMessage = getString(warningMessageId, warningDetail);
						Toast.makeText(this, warningMessage, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						int warningMessageId = R.string.unable_to_set_ringtone_on_wifi;
						Toast.makeText(this, warningMessageId, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Use an intent to start the service and set this item
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						setRingtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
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
	}

	private boolean isPhoneCapable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as capable; only a reported phone type of PHONE_TYPE_NONE
		// returns false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Localised name of a RingtoneManager type for warning messages; an unknown type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type)
	{
		int messageId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				messageId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				messageId = R.string.alarm_sound;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				messageId = R.string.notification_sound;
				break;
			}

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(messageId);
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument; back
	 * or a touch outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String permissionDescription, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
			.setMessage(permissionDescription)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0) return;

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the row as current, then plays it only if the adapter has an item there and the
	 * service reference exists; otherwise just the selection changes. The row index goes to the
	 * service as TRACK_INDEX, together with currentPlaylist.
	 */
	private void playTrack(int position)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(position);
		}

		PlaylistAdapter listAdapter = (PlaylistAdapter)recycler.getAdapter();
		// The item comes from the adapter rather than currentPlaylist, so playing requires the
		// adapter that refreshList installs.
		AudioItem selectedTrack = (listAdapter != null ? (AudioItem) listAdapter.getItem(position) : null);

		if (selectedTrack != null && playerService != null)
		{
			playerService.setPlaylist(currentPlaylist);
			playerService.startPosition = 0;
			playerService.setAutoPlay(false);

			// Start playback of the selected track
			Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
			playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
			startService(playIntent);

			// Nulling the cached title view makes updateControls rewrite the title for the new
			// track.
			trackTitleView = null;

			// When the service is not bound yet, the same play intent is used to bind;
			// onServiceConnected then refreshes the controls, and serviceBinding stops onStart
			// from binding again.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// Entries use the action as group id and the row as item id, matching
		// onContextItemSelected. An out-of-range row adds nothing; the info entry needs an actual
		// item, and the ringtone entry also needs a telephony-capable device.
		if (currentPlaylist == null) return;
		if (!currentPlaylist.isValidIndex(position)) return;
		AudioItem selectedTrack = currentPlaylist.getItem(position);
		if (selectedTrack != null)
		{
			menu.setHeaderTitle(selectedTrack.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && isPhoneCapable())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	// Starts a CacheSyncTask that brings the cache states of the list up to date.
	private void syncCache()
	{
		// Only one sync runs at a time: the previous one is cancelled with interruption. owner is
		// set before execute because doInBackground reads all state through it.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	// Starts blinking the "time elapsed" label.
	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	// Stops the blink and shows the "time elapsed" label.
	private void stopBlink()
	{
		// Stopping requires the label to have been looked up; afterwards the label is forced
		// visible so a blink never leaves it hidden.
		if (blinker != null && timeCurrent != null)
		{
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	// Run when we load a new playlist
	private void refreshList()
	{
		// Creates the adapter on first use, passing this activity as item-click and context-menu
		// listener, and afterwards only swaps its playlist.
		if (recycler == null) return;

		if (recycler.getAdapter() == null)
		{
			recycler.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio219542));
		}
		else
		{
			PlaylistAdapter listAdapter = (PlaylistAdapter)recycler.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(currentPlaylist);
			}
		}

		// Load previous position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the row stored by savePosition under listIndex, or the top row when
			// nothing was stored.
			int listPosition = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listPosition);
			}
		}

		// Runs a pending auto-play only when the service is already connected; otherwise
		// onServiceConnected performs the same checks later. The idle rule matches
		// onServiceConnected: stopped, or paused on a different list.
		if (currentPlaylist != null && playerService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean serviceHasPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !serviceHasPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				// Without a pending request there is nothing to start.
				if (!playFirstOnStart) return;

				boolean serviceHasPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped() || (playerService.isPaused() && !serviceHasPlaylist))
				{
					playTrack(0);
				}
			}
			playFirstOnStart = false;
		}
	}

	// Asks the playlist manager to expand the playlist from the track resources.
	private void expandPlaylist()
	{
		// Starts a rebuild of the playlist from the track resource arrays. The skeleton built here
		// carries the id, source, current modes and owner class, and is placed in the manager
		// through setCurrentPlaylist before the EXPAND intent goes out; the manager saves the
		// result and reports PLAYLIST_EXPANDED or ERROR, while startRefresh shows the progress
		// indicator meanwhile.
		Intent expandIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio219542_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio219542/playlist_698021_495624_219542";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio219542_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219542_track_files);
		expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219542_track_titles);
		expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219542_track_descriptions);
		expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219542_track_types);
		expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219542_playlist.json");
		expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		startRefresh();
	}

	/**
	 * Asks the manager to load the saved playlist file if it is younger than the given age;
	 * onRestart and a normal onCreate pass 86400000 ms, one day. The answer is a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maximumAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.action.LOAD", null, this, Audio219542_PlaylistManager.class);
		loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219542_playlist.json");
		loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMilliseconds);
		this.startService(loadIntent);
	}

	/**
	 * The manager takes the playlist from its static slot, which is filled before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.action.SAVE", null, this, Audio219542_PlaylistManager.class);
		saveIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219542_playlist.json");
		Audio219542_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		this.startService(saveIntent);
	}

	// Hands a newly loaded playlist to the player, keeping the player's current track if it
	// is also in the new playlist.
	private void applyPlaylist(Playlist playlist)
	{
		// Does nothing unless both the service and the new playlist exist. A service with no list
		// simply receives the new one. If its list matches currentPlaylist, only the playback
		// state is copied; otherwise the new list is taken only when it isSameAs the service's
		// list, with its current index set to where the service's current item sits in it.
		if (playerService != null && playlist != null)
		{
			Playlist playerPlaylist = playerService.getPlaylist();
			if (playerPlaylist != null)
			{
				Playlist.prepare();
				if (!playerPlaylist.matches(currentPlaylist))
				{
					if (!playerPlaylist.isSameAs(playlist))
					{
						return;
					}
					// The service list's own index is kept when its item is the service's current
					// item; otherwise the new list is searched for that item, then for its URI.
					// Example: the service's list says index 3 but the service plays X, found at
					// index 5 of the new list, so index 5 becomes current; if X is absent, the
					// index stays unchanged.
					int index = playerPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), playerService.getCurrentItem()))
					{
						AudioItem playerItem = playerService.getCurrentItem();
						if (playerItem != null)
						{
							index = playlist.indexOf(playerItem);
							if (index == -1)
							{
								index = playlist.indexOfUri(playerItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state, which savePosition later
				// records.
				playlist.playbackState = playerService.getState();
			}
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
		}
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity
		// preferences that getPreferences returns and that hold the list position.
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Saves the list position and the playlist's state.
	private void savePosition()
	{
		// Stores the first fully visible row, or 0 when there is none and the layout manager
		// returns -1, together with the playlist's playback state name and current index. Runs on
		// every pause and before a manual refresh.
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == -1)
			{
				listPosition = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listPosition);
					if (currentPlaylist != null)
					{
						editor.putString("playerState", currentPlaylist.playbackState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True when the service holds a list that isSameAs the displayed one, whatever its
		// playback state; paused and stopped count as well.
		return playerService != null && currentPlaylist != null && currentPlaylist.isSameAs(playerService.getPlaylist());
	}

	private boolean isCachedOnDisk(String fileName)
	{
		// A cache entry counts as on disk only with a bound cache service and a non-empty file
		// name whose path exists.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns from the write-settings screen. With the grant, a recorded request resumes
		// through requestSetRingtone, which still checks storage permission; without it the
		// request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingType != -1 && pendingTrack != -1)
				{
					requestSetRingtone(pendingType, pendingTrack);
				}
			}
			else
			{
				// Reset pending permission request parameters.
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type; a grant sets the sound for pendingTrack, a denial
		// does nothing, and in every case the pending fields are cleared afterwards.
		switch (requestCode)
		{
			case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	private void setTotalTime(String totalTime)
	{
		// These setters look their view up lazily and cache it; onStop drops trackTitleView and
		// seekBar so they are looked up again after a restart.
		if (timeTotal == null)
		{
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) timeTotal.setText(totalTime);
	}

	private void setCurrentTime(String currentTime)
	{
		if (timeCurrent == null)
		{
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) timeCurrent.setText(currentTime);
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is absent, so the comparisons against no_track
		// still see the latest text.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	private static String timeText(int millisecs)
	{
		return TimeFormatter.format(millisecs);
	}

	private void resetProgressDisplay()
	{
		// Used for the Stopped state: progress goes to zero and the label to 0:00, while the total
		// time and seek bar maximum are left as they were.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Shows the pause button while the current playlist is playing, the play button otherwise.
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only when isPlaying is true and the service's list isSameAs the
		// displayed one; in every other case the play button shows, so exactly one of the two is
		// visible when both exist.
		boolean isPlayingCurrentPlaylist = false;
		if (isPlaying && currentPlaylist != null && playerService != null)
		{
			isPlayingCurrentPlaylist = currentPlaylist.isSameAs(playerService.getPlaylist());
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlayingCurrentPlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlayingCurrentPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Receives AudioService broadcasts through the LocalBroadcastManager registration made in
	 * onStart.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Don't push changes that originate from other playlists to the UI
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action))
			{
				// The STATE extra names an AudioService.PlaybackState constant. Preparing shows
				// the new title with a zeroed position, Stopped resets progress and blanks a real
				// title, Playing refreshes all controls, and Paused starts the blink.
				String playbackStateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
				intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackStateName))
				{
					case Preparing:
						if (playerService != null)
						{
							setTrackTitle(playerService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgressDisplay();
						updatePlayPauseButtons(false);
						stopBlink();
						// A real title is blanked on stop, but the no_track placeholder stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn and the cache states resynced, so
				// the playing, streaming or paused mark moves to the right row.
				RecyclerView.Adapter listAdapter = recycler.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
				syncCache();
			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position in milliseconds, 0 when the extra is absent.
					int curPosition = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(curPosition);
					setCurrentTime(timeText(curPosition));
				}
			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. Non-empty text while the service is stopped becomes
				// empty instead, unless the title already shows no_track, so a stopped player
				// shows a blank title rather than the last track.
				String newStatusText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
				if (newStatusText == null || newStatusText.length() == 0)
				{
					newStatusText = getString(R.string.no_track);
				}
				else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					newStatusText = "";
				}
				setTrackTitle(newStatusText);
			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action))
			{
				// Error text replaces the title; an intent without a message leaves the title as
				// is.
				String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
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

	// Brings the cache states of the playlist's items in line with the files on disk and the
	// player's state.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by syncCache before execute; every read of activity state goes through it.
		 */
		Audio219542 owner;

		@Override
		protected final Object doInBackground(Object[] parameters)
		{
			// Runs off the main thread. With a player, each row is reconciled in three steps: the
			// cached flag against the disk and streaming policy, queued or outdated playing
			// states, then the current track's state from the service. Without a player only the
			// first step runs. Returns whether anything changed.
			boolean cacheChanged = false;
			if (owner.currentPlaylist != null && owner.cacheService != null)
			{
				// Policies are read once per run, so a change during the run takes effect on the
				// next sync.
				boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
				boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
				if (owner.playerService != null)
				{
					boolean isPlayingCurrentPlaylist = owner.currentPlaylist.isSameAs(owner.playerService.getPlaylist());
					// When the service holds another list, the player item is AudioItem.empty(),
					// so no row matches it.
					AudioItem playerItem = (isPlayingCurrentPlaylist ? owner.playerService.getCurrentItem() : AudioItem.empty());
					int size = owner.currentPlaylist.size();
					// isCancelled is checked on every row, so a cancel from syncCache or onStop
					// ends the loop early.
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = owner.currentPlaylist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						boolean isPlayingCurrentTrack = item.matches(playerItem);
						if (owner.cacheService.isAvailable(uri))
						{
							CacheItem cacheItem = owner.cacheService.getItem(uri);
							// A cached flag survives only while streaming is allowed and the file
							// still exists. A DOWNLOADED entry without the flag gains it under the
							// same conditions and otherwise drops back to NONE; either way the
							// change is counted.
							if (cacheItem.cached)
							{
								if (!allowStreaming || !owner.isCachedOnDisk(cacheItem.fileName))
								{
									owner.cacheService.setCachedFlag(uri, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (allowStreaming && owner.isCachedOnDisk(cacheItem.fileName))
								{
									owner.cacheService.setCachedFlag(uri, true);
								}
								else
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads start only while downloading is allowed, and never
							// for items that can't be cached or that are live streams.
							if (allowDownloading && cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									owner.cacheService.download(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!isPlayingCurrentPlaylist || !isPlayingCurrentTrack))
							{
								// The item is marked as playing, but isn't the player's current item.
								owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
						// The player's current row is marked STREAMING or PLAYING while playing
						// and PAUSED while paused; this also runs for rows the cache service does
						// not report as available.
						if (isPlayingCurrentPlaylist && isPlayingCurrentTrack)
						{
							if (owner.playerService.isPlaying())
							{
								if (owner.playerService.isStreaming())
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								cacheChanged = true;
							}
							else if (owner.playerService.isPaused())
							{
								owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else
				{
					int size = owner.currentPlaylist.size();
					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem item = owner.currentPlaylist.getItem(index);
						if (item == null) continue;
						String uri = item.uri;
						if (!owner.cacheService.isAvailable(uri)) continue;
						CacheItem cacheItem = owner.cacheService.getItem(uri);
						if (cacheItem.cached)
						{
							if (!allowStreaming || !owner.isCachedOnDisk(cacheItem.fileName))
							{
								owner.cacheService.setCachedFlag(uri, false);
								cacheChanged = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if (allowStreaming && owner.isCachedOnDisk(cacheItem.fileName))
							{
								owner.cacheService.setCachedFlag(uri, true);
							}
							else
							{
								owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							cacheChanged = true;
						}
					}
				}
			}
			// Boxed because this raw AsyncTask passes its result as Object.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled()
		{ }

		@Override
		protected final void onPostExecute(Object result)
		{
			// Runs on the main thread; rows are redrawn only for an uncancelled run that changed
			// something.
			Boolean cacheChanged = (Boolean)result;
			if (!isCancelled() && cacheChanged.booleanValue() && owner.recycler != null)
			{
				RecyclerView.Adapter listAdapter = owner.recycler.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receives the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts for this
	 * screen's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean playlistLoaded = "com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (playlistLoaded)
			{
				// playerUsesThisList is decided before currentPlaylist is replaced, so it compares the
				// player's list with the old one. It is true when the player has no list yet, or
				// was already on this activity's list. Moving it below the assignment would
				// compare against the new list instead.
				boolean playerUsesThisList = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(currentPlaylist)));
				// Modes are taken from the preferences before the new list is installed, so they
				// override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio219542_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// applyPlaylist aligns the new list's index and state with the service,
					// refreshList installs it in the adapter and may auto-play, and the indicators
					// follow.
					applyPlaylist(currentPlaylist);
					refreshList();
					refreshModeIndicators();

					// Save the loaded playlist to reset the expiration time
					savePlaylist();

					// applyPlaylist returns early when the service's list neither matches nor
					// isSameAs the new one; this assignment still hands the new list to a service
					// that had no list or was on this screen's previous list.
					if (playerUsesThisList)
					{
						playerService.setPlaylist(currentPlaylist);
						playerService.startPosition = 0;
					}
					// Controls and blink are refreshed because the displayed list object has
					// changed.
					updateControls();
					if (playerService != null && isPlayingCurrentPlaylist()
							&& playerService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Load failed because the file doesn't exist or is too old.
				expandPlaylist();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same ordering as the loaded case: playerUsesThisList is decided against the previous
				// currentPlaylist before it is replaced.
				boolean playerUsesThisList = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSameAs(currentPlaylist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Unlike the loaded case nothing is saved here, since the expand request asked the
				// manager to save afterwards.
				Playlist loadedPlaylist = Audio219542_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					applyPlaylist(currentPlaylist);
					refreshList();
					refreshModeIndicators();

					if (playerUsesThisList)
					{
						playerService.setPlaylist(currentPlaylist);
						playerService.startPosition = 0;
					}
				}
				// The refresh indicator stops even when no playlist came back.
				stopRefresh();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING gets a response: it stops the refresh indicator that
					// expandPlaylist started. Saving and loading errors are ignored here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Called when a lookup finishes. The task fields are cleared at once, and the UI work is
	 * posted to the handler created with the activity on the main thread: the progress dialog is
	 * removed, the fields filled, the scroll reset and the info dialog shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		infoTask = null;
		infoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run()
				{
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	// Ends the track info lookup, so a later cancel finds no task.
	void endTrackInfoLookup()
	{
		infoTask = null;
		infoItem = null;
	}

	// Turns the track info texts that are not set into empty ones.
	void updateTrackInfoTextdata()
	{
		trackInfoTitle = (trackInfoTitle != null ? trackInfoTitle : "");
		trackInfoArtist = (trackInfoArtist != null ? trackInfoArtist : "");
		trackInfoAlbum = (trackInfoAlbum != null ? trackInfoAlbum : "");
		trackInfoYear = (trackInfoYear != null ? trackInfoYear : "");
		trackInfoShoutcast = (trackInfoShoutcast != null ? trackInfoShoutcast : "");
		trackInfoDescription = (trackInfoDescription != null ? trackInfoDescription : "");
	}

	// Opens the track info dialog at its top.
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	private boolean isNewBadUrl(String url)
	{
		// A null URL is never new; with no failure recorded, any other URL is.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * With a stream result, the title gains the stream's song title two line breaks below when
	 * there is one, and the stream section lists status, current and unique listeners, peak,
	 * maximum and bitrate on five lines. Without a result only the item title is kept. Artist,
	 * album and year are always empty here, so their dialog sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackResult result)
	{
		String shoutcastInfo;
		// The no-result marker is recognised by reference comparison with TrackResult.empty().
		if (result != null && result != TrackResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (result.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title);
			// A status of 0 reads as offline, any other value as online.
			shoutcastInfo =
						getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
									+ lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
									+ lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
									+ lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners)
									+ lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Managed dialogs: 2 is the track info dialog, 3 the progress dialog shown while a lookup
	 * runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag keeps a recreated screen from treating the
								// dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running task and removes the dialog, so the next
						// showDialog(3) builds it anew. With no task running the dialog just
						// closes.
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							infoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Dialog 2 is filled from the stored fields each time it shows; dialog 3 is where the
		// metadata lookup actually begins.
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

				boolean hasDescription = showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
				// The scroll position is restored only when a description is shown, and through a
				// posted runnable so it is applied after the dialog's layout.
				if (hasDescription)
				{
					// Restore the scroll position of the description
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = this.infoItem;
			if (item != null)
			{
				// Live streams get a network metadata fetch unless the URL is the one that last
				// failed; then the dialog opens straight away without stream details.
				if (item.type.isLiveStream())
				{
					if (isNewBadUrl(item.uri))
					{
						this.infoItem = item;
						MetadataFetchTask.ResultListener shoutcastListener = new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onResult(TrackResult result)
							{
								showTrackInfo(item, result);
							}

							@Override
							public void onError(String url, int error)
							{
								// Only errors -3 and -1 mark the URL as bad, so it is not fetched
								// again. Any other error leaves lastBadUrl unchanged.
								switch (error)
								{
									case -3:
									case -1:
										lastBadUrl = url;
										break;
									default:
										break;
								}
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(shoutcastListener);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackResult.empty());
					return;
				}
				this.infoItem = item;
				TrackInfoCallback fileInfoListener = new TrackInfoListener(this, item);
				// Asset items read their metadata from an AssetFileDescriptor. The path joins the
				// playlist folder and the item URI: folder "music" and URI "a.mp3" give
				// "music/a.mp3", while a null or empty folder gives "a.mp3".
				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(fileInfoListener);
					infoTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						this.infoItem = null;
						if (handler != null)
						{
							// The item's own title and description are shown instead, through the
							// handler, after this prepare call has returned.
							handler.post(new TrackDetailsRunnable(this, item));
						}
						return;
					}
				}
				// Any other item passes its URI to FileMetadataTask; both file tasks report to the
				// same TrackInfoListener.
				FileMetadataTask mediaTask = new FileMetadataTask(fileInfoListener);
				infoTask = mediaTask;
				mediaTask.execute(new String[]{item.uri});
				return;
			}
			// With no item to fetch, the progress dialog is removed and a failure toast shown,
			// again posted so it happens after the prepare call.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Toast.makeText(Audio219542.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	// Shows a heading, line and text of the track info dialog if the value isn't empty, hides
	// them otherwise. Returns whether the text view was filled.
	private boolean showInfoSection(int headingId, int lineId, int textId, String value)
	{
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView)trackInfoView.findViewById(textId);
		// Returns true only when the value is non-empty and the text view exists; an empty or null
		// value hides all three views.
		if (value != null && value.length() > 0)
		{
			if (heading != null)
			{
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null)
			{
				line.setVisibility(View.VISIBLE);
			}
			if (text != null)
			{
				text.setText(value);
				text.setVisibility(View.VISIBLE);
				return true;
			}
		}
		else
		{
			if (heading != null)
			{
				heading.setVisibility(View.GONE);
			}
			if (line != null)
			{
				line.setVisibility(View.GONE);
			}
			if (text != null)
			{
				text.setVisibility(View.GONE);
			}
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled decides whether the superclass also sees the item. The shuffle entries leave it
		// false, so after setShuffleMode they pass on to super as well; the repeat entries count
		// as handled only with a playlist.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This entry only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// Expand playlist
				savePosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The text comes from the player when it has a track loaded. A radio station adds
				// its URI after the title.
				if (playerService != null && playerService.hasTrack())
				{
					String trackTitle = playerService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem playerItem = playerService.getCurrentItem();
					if (playerItem != null && playerItem.isRadioStation())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}
						nowPlayingText += playerItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					// The playlist isn't assigned to the player; share the selected track.
					nowPlayingText = nowPlayingText(currentPlaylist.getCurrentItem());
				}
				// With nothing else found, the text falls back to listening_to formatted with
				// AppColors.getName for appColor.
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to, AppColors.getName(this, appColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Stops the service whatever list it is playing.
			case R.id.stop:
				// Stop playback
				if (playerService != null)
				{
					Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts only. For example, title "A",
	 * no album, artist "B", year "C" gives "A (B, C)". A radio station adds a space and its URI. An
	 * item without a title uses its URI, and a null item gives an empty name. The result is
	 * wrapped in the listening_to string.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear)
				{
					trackTitle += " (";
					// Album comes first, then artist and year, each after a comma: title "A",
					// album "X", artist "B" and no year give "A (X, B)".
					if (hasAlbum)
					{
						trackTitle += trackAlbum;
						if (hasArtist)
						{
							trackTitle += ", " + trackArtist;
						}
						if (hasYear)
						{
							trackTitle += ", " + trackYear;
						}
					}
					else
					{
						if (hasArtist)
						{
							trackTitle += trackArtist;
							if (hasYear)
							{
								trackTitle += ", " + trackYear;
							}
						}
						else if (hasYear)
						{
							trackTitle += trackYear;
						}
					}
					trackTitle += ")";
				}
				name = item.isRadioStation() ? (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri : trackTitle;
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					name = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The same string serves as the toolbar title set in onCreate.
		return this.getString(R.string.Audio219542_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle and repeat modes in their sub-menus.
		SubMenu subMenu;
		// Check marks follow the saved modes: any shuffle mode but SEQUENTIAL checks
		// shuffle_mode_on, and a repeat mode outside the three listed falls to repeat_mode_off.
		boolean shuffling;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				shuffling = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
				item = subMenu.findItem(shuffling ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		int checkedItemId = 0;
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					default:
					case OFF:
						checkedItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedItemId = R.id.repeat_mode_all;
						break;
				}
				item = subMenu.findItem(checkedItemId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Reload or re-expand an expandable playlist on restart.
	@Override
	protected void onRestart()
	{
		// Only expandable playlists are revisited: EXPANDED status means re-expanding, SAVED means
		// loading the file if it is under a day old, and any other status leaves the list as it
		// is.
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio219542_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Shows the refresh progress indicator, or remembers to show it once the menu exists.
	private void startRefresh()
	{
		boolean pending;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
		{
			pending = true;
		}
		refreshPending = pending;
	}

	private void stopRefresh()
	{
		// refreshPending is cleared even without a menu, so a recreated menu does not restart the
		// indicator.
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is read on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind service
		if (!serviceBound && !serviceBinding)
		{
			// Binding uses a START intent with player type 0; serviceBinding guards against
			// binding again before the connection arrives.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Update the activity on future service state changes
		if (audioReceiver == null)
		{
			// Each receiver is created and registered only when null, and onStop unregisters and
			// nulls it, so each start registers it once.
			IntentFilter statusIntentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
			}
		}

		// Initialize ringtone set broadcast receiver
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		// Listen to the playlist manager
		if (playlistReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219542.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistManagerIntentFilter);
			}
		}

		// Shows the idle controls until the service connects and calls updateControls again.
		updateControls();
	}

	@Override
	protected void onStop()
	{
		// Teardown mirrors onStart: an expandable playlist is saved unless the manager is busy
		// saving or expanding, the sync is cancelled, both services unbound, all three receivers
		// unregistered, two cached views dropped and the refresh indicator stopped.
		super.onStop();

		// Save the current playlist so that it can be reloaded on returning to the activity.
		if (playlistExpandable)
		{
			if (!Audio219542_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		// Clean up sync task
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Unbind service
		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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
		// The title view and seek bar are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	@Override
	protected void onDestroy()
	{
		// Also cancel the track info task if it's running
		if (infoTask != null)
		{
			// A running lookup is cancelled and both lookup fields cleared before the activity
			// goes.
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		playerService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position is saved on every pause.
		savePosition();
		retainingInstance = false;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
		// -1 means no toolbar colour; the text colour goes to applyThemeColors in every case.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	private void applyThemeColors(int textColor)
	{
		// With textColor -1, the normal colour comes from the toolbar theme's text colour. If that
		// attribute is absent, normalColor keeps its previous value.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
				this.normalColor = textColor;
			}
		}
		else
		{
			this.normalColor = textColor;
		}
		this.inactiveColor = this.normalColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			// inactiveColor is derived from the toolbar text colour by getSecondaryTextColor. The shuffle
			// and repeat indicators start in it and are recoloured by their mode updaters.
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), this.normalColor);
		}

		// Play, pause, prev, next and the time texts take normalColor; the shuffle and repeat
		// indicators start in inactiveColor until refreshModeIndicators recolours them for their
		// modes.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}

		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(normalColor);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags that the activity is being kept across a configuration change; onPause sets it
		// back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// A pending lookup's item is saved so onCreate can set infoItem again and load the
		// playlist with a zero max age.
		super.onSaveInstanceState(outState);
		if (infoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", infoItem);
		}

		outState.putString("LastBad7Html", this.lastBadUrl);

		// Save track info values
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the
		// stored value is whatever was set last.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save the refresh state so that it's restored after an orientation change
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		// These flags matter most when onCreate finds the manager busy, because that branch
		// recomputes them only on a fresh start.
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onClick(View v)
	{
		// Routes control taps by view id.
		if (v == null) return;

		int id = v.getId();
		if (id == R.id.play)
		{
			if (playerService != null)
			{
				// Play hands currentPlaylist to the service and starts its current index, or index
				// 0 when there is no playlist.
				playerService.setPlaylist(currentPlaylist);
				playerService.startPosition = 0;

				Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
				playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				eventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (playerService != null)
			{
				Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (playerService != null)
			{
				Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Skip to previous track
			if (isPlayingCurrentPlaylist())
			{
				// With the service on this list, skipping goes through the service; otherwise only
				// the displayed list's current index moves and the rows are redrawn, without
				// starting playback. The next branch works the same way.
				Intent skipIntent = new Intent(playerService.getPrevAction(), null, this, playerService.getClass());
				startService(skipIntent);
			}
			else if (currentPlaylist != null)
			{
				currentPlaylist.previous();
				RecyclerView.Adapter listAdapter = recycler.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			// Skip to next track
			if (isPlayingCurrentPlaylist())
			{
				Intent skipIntent = new Intent(playerService.getNextAction(), null, this, playerService.getClass());
				startService(skipIntent);
			}
			else if (currentPlaylist != null)
			{
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter listAdapter = recycler.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
			// state in a toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			switch (repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The broadcast manager is fetched first because onStart registers every receiver through
		// it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio219542_activity_title);

		// Inflate the playback controls
		ViewStub navigationControlLayout = (ViewStub)findViewById(R.id.music_controls);
		if (navigationControlLayout != null)
		{
			// The controls stub is inflated with the music_controls layout; NO_ID as the inflated
			// id lets the inflated root keep its own id. A null inflation hides the stub.
			navigationControlLayout.setLayoutResource(R.layout.music_controls);
			navigationControlLayout.setInflatedId(View.NO_ID);
			View inflatedLayout = navigationControlLayout.inflate();
			if (inflatedLayout == null)
			{
				navigationControlLayout.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recycler = (RecyclerView)findViewById(R.id.recycler);
		// Rows have a fixed size, and the layout manager is kept for scrolling back and saving the
		// position.
		recycler.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// appColor is resolved once, from the accent colour, and is later used by the share
		// fallbacks.
		if (appColor == -1)
		{
			appColor = AppColors.getAccentColor(this);
		}
		boolean gettingTrackInfo;
		// A recreated screen restores the dialog fields, status text and refresh flags.
		// gettingTrackInfo is true when the info dialog was showing or a lookup was pending, which
		// makes the playlist load below use a max age of 0.
		if (savedInstanceState != null)
		{
			// Read saved status
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (infoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restore state of refresh controls
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}
		Intent startIntent = this.getIntent();
		boolean fromNotification = false;
		if (startIntent != null)
		{
			// AutoPlayTrack defaults to -1, meaning no request; fromNotification defaults to
			// false.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-playing the first track is reserved for a fresh launch that did not come from a
		// notification.
		playFirstOnStart = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded through it, while a fixed
		// playlist is built from the resource arrays right here and shown at once.
		if (!Audio219542_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219542_track_types, R.array.Audio219542_track_files);
			if (playlistExpandable)
			{
				// Any saved playlist is accepted while track info is shown
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// The fixed list gets the same id that expandPlaylist uses, plus the saved modes
				// and this class as owner.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio219542/playlist_698021_495624_219542";
				Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, R.array.Audio219542_track_files, R.array.Audio219542_track_titles,
						R.array.Audio219542_track_descriptions, R.array.Audio219542_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.ownerClassName = this.getClass().getName();
				currentPlaylist = loadedBuilder.build();
				refreshList();
			}
		}
		else
		{
			// The playlist manager is busy; the list is refreshed when it's done.
			if (savedInstanceState == null)
			{
				// Without saved state both flags are computed from the resources; a recreated
				// screen keeps the restored ones. The refresh indicator starts only if the manager
				// is expanding rather than loading.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219542_track_types, R.array.Audio219542_track_files);
			}

			if (Audio219542_PlaylistManager.isExpanding(this))
			{
				startRefresh();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With the share action on, the share item always shows in the app bar with the share
		// icon; otherwise it is removed.
		if (shareActionEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove share button
			menu.removeItem(R.id.share);
		}

		// Remove the refresh button if no refresh is necessary
		if (refreshNeeded)
		{
			// refreshItem is kept only when a refresh may be needed, and a refresh requested
			// before the menu existed starts now; otherwise the item is removed and refreshItem
			// cleared so startRefresh and stopRefresh skip it.
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				startRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The banner is loaded again when a delayed ad load is signalled.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Receives the SetRingtoneService results; both the success and the error action are received
	 * without any action taken.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
}
