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

import com.galrotia.lagupramukalengkap.AudioService.PlaybackState;
import com.galrotia.lagupramukalengkap.Playlist.AdvanceReason;
import com.galrotia.lagupramukalengkap.Playlist.PlaylistExpander;
import com.galrotia.lagupramukalengkap.Playlist.PlaylistSource;
import com.galrotia.lagupramukalengkap.Playlist.RepeatMode;
import com.galrotia.lagupramukalengkap.Playlist.ShuffleMode;
import com.galrotia.lagupramukalengkap.PlaylistAdapter.ContextMenuListener;
import com.galrotia.lagupramukalengkap.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio219440 extends AndromoActivity implements View.OnClickListener,
		ItemClickListener, ContextMenuListener {
	int accentColor = -1;

	private static final String CACHE_FILE_NAME =
			"audio_cache.dat";

	private static AndromoActivity.ParentActivityChecker parentChecker =
		new AndromoActivity.ParentActivityChecker();

	private static final String PLAYLIST_FILE_NAME =
			"Audio219440_playlist.json";

	// Current playlist.
	private Playlist playlist;

	private static boolean hasUrls = true;


	//
	// Return an event name that can be used when reporting analytics
	// events for this activity.
	//
	private static String getAnalyticsEventName() {
		// This gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	//
	// Return the activity type for the activity that can be used when
	// reporting analytics events for this module.
	//
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}


	// Request codes for permissions.
	private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * -1 means no permission request is waiting. Both fields are set and cleared together.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;

	// Player type to use.
	private PlayerType playerType = PlayerType.STREAM;


	// Dialogs.
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;


	private Toast toast = null;

	// Foreground colors for the player controls.
	private int normalColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;


	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested is set as soon as bindService
	 * is called, so a second bind is not requested while one is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Indicates whether we are displaying track information.
	boolean showingTrackInfo;


	// Track information dialog fields.
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Features.
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;


	// Whether the blinking current time is shown on the next blink.
	private boolean timerVisible = false;

	private final Handler handler = new Handler();

	private int rotation = -1;


	// Playlist state.
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefresh;
	private boolean playlistExpandable;

	private ProgressTracker cacheListener;

	// Current item whose information is being retrieved.
	AudioItem pendingTrack;

	// Currently active information task, if any.
	TrackInfoTask currentMetadataTask;

	// URL of last failed fetch.
	volatile String lastFailedUrl;


	// Instance of service.
	private AudioService audioService;

	// Instance of cache service.
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	// True if content should play automatically when activity starts.
	private boolean autoPlayPending;

	// Receives broadcasts from the audio service.
	private AudioServiceReceiver audioServiceReceiver;

	// Receives broadcasts from the ringtone service.
	private SetRingtoneReceiver ringtoneReceiver;

	// Receives broadcasts from the playlist manager.
	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager.
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheTask;

	// Track to play if one was passed in the launching intent.
	private int autoPlayTrack = -1;


	// Text view that contains the elapsed time of the current track.
	private TextView currentTimeView;
	// Text view that contains the total time of the current track.
	private TextView totalTimeView;

	// Text view that contains the title of the current track.
	private TextView trackTitleView;

	// Tracks the current status text.
	private String statusText;

	// Current seek bar.
	private SeekBar seekBar;

	// Play and pause buttons.
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Background color of the player controls.
	private int toolbarColor;

	private View trackInfoView;


	/**
	 * This polls the service once a second. Each run reschedules itself only while isPlaying()
	 * holds, so the loop ends by itself when playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();

					// -1 means the service has no position yet; the time text shows 0:00 in that
					// case.
					if (progress == -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					else {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}

					// Only set up another update if the audio service is still playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		} // run()
	}; // progressUpdater


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219440_activity_title);
	}


	/**
	 * Each tick shows or hides the elapsed-time text and then flips timerVisible, so the time
	 * blinks while paused. stopBlinking ends this and leaves the text visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Toggle the current time indicator.
			if (Audio219440.this.currentTimeView != null) {
				Audio219440.this.currentTimeView.setVisibility(
						Audio219440.this.timerVisible ? View.VISIBLE : View.INVISIBLE);
				Audio219440.this.timerVisible = !Audio219440.this.timerVisible;
			}
		} // run()
	}); // blinkTimer


	//
	// Called to process a context menu request for an item in the list view.
	//
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int position) {

		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem listItem = playlist.getItem(position);

		// Set the menu title to the name of the track, if we have it.
		if (listItem != null) {
			contextMenu.setHeaderTitle(listItem.title);
			// Track info is offered only when the row has an item. Every entry carries the list
			// position as its item id and the action as its group id: 1 ringtone, 2 notification,
			// 3 alarm, 4 share, 6 track info. onContextItemSelected switches on these groups.
			contextMenu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		}
		else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is left out when hasTelephony reports no phone.
		if (ringtoneEnabled && hasTelephony()) {
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}


	/**
	 * Builds the share text: the title, then any of album, artist and year in brackets joined by
	 * commas, then the URI after a space. For title "Song", no album, artist "Band", year "1999"
	 * and URI "a.mp3" this gives "Song (Band, 1999) a.mp3". Without a title only the URI is used.
	 * The result is always passed through the listening_to format string.
	 */
	private String getTrackDescription(AudioItem item) {
		String description = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				description = item.title;

				if (haveAlbum || haveArtist || haveYear) {
					description += " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
						}
						if (haveYear) {
							description += ", " + year;
						}
					}
					else {
						if (haveArtist) {
							description += artist;
							if (haveYear) {
								description += ", " + year;
							}
						}
						else {
							if (haveYear) {
								description += year;
							}
						}
					}
					description += ")";
				}

				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				if (item.uri != null && item.uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to,
						description);
	}


	//////////////////////////////////////////////////////////////////////////
	// Requests permission to write to external storage if necessary.
	//////////////////////////////////////////////////////////////////////////
	private void requestRingtonePermission(final int requestCode, final int position) {
		// These are stored before any dialog opens, because the rationale dialog's OK button and
		// onRequestPermissionsResult read them later. pendingPosition holds the list position
		// to act on.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Permission is not yet granted.
			// Check whether a rationale is necessary.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// This will be called if the user cancels the request.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					} // onCancel()
				}; // cancelListener

				// This will be called if the user clicks OK or cancel.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio219440.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						} // switch (which)
					} // onClick()
				}; // clickListener

				String message = getString(R.string.file_save_permission_request);

				showConfirmDialog(message, clickListener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Storage permission is already held, so the sound is set at once and the pending
			// request is cleared.
			switch (requestCode) {
				case REQUEST_CODE_RINGTONE_PERMISSION:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION_PERMISSION:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM_PERMISSION:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	} // requestRingtonePermission()


	//////////////////////////////////////////////////////////////////////
	//
	// Start loading the playlist.
	// Param: maxAge
	// Maximum age in milliseconds for the saved playlist.
	//////////////////////////////////////////////////////////////////////
	private void startPlaylistLoad(long maxAge) {
		Intent loadPlaylistIntent = new Intent(
				"com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.action.LOAD", null,
				Audio219440.this, Audio219440_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadPlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent);
	} // startPlaylistLoad()


	//////////////////////////////////////////////////////////////////////
	//
	// Receiver for results from setting ringtone/notification/alarm sound.
	//
	//////////////////////////////////////////////////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	//////////////////////////////////////////////////////////////////////
	//
	// Receiver for messages from the playlist manager.
	//
	//////////////////////////////////////////////////////////////////////
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// wasPlaying must be worked out before the playlist field is replaced, because it
			// compares the service's list with the old one. A service with no playlist at all
			// counts as playing ours.
			if ("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Set a flag if the playlist was currently being played by the service.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));

				// Keep the current repeat/shuffle modes for the new playlist instance.
				RepeatMode currentRepeatMode = getRepeatMode();
				// Both modes are read before the field is replaced, because getRepeatMode and
				// getShuffleMode can fall back to the current playlist.
				ShuffleMode currentShuffleMode = getShuffleMode();

				// Get the loaded playlist.
				Playlist audioPlaylist = Audio219440_PlaylistManager.getCurrentPlaylist();

				if (audioPlaylist != null) {
					playlist = audioPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Attempt to match the current track with the current service playlist.
					syncPlaylist(playlist);

					// Refresh the track list.
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the new playlist.
					savePlaylist();

					// Send the player service the new playlist if we were playing.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A service that is paused on this list starts the blinking elapsed time
					// again, as onServiceConnected does.
					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expansion.
				expandPlaylist();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Set a flag if the playlist was currently being played by the service.
				boolean wasPlaying = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Keep the current repeat/shuffle modes for the new playlist instance.
				RepeatMode currentRepeatMode = getRepeatMode();
				ShuffleMode currentShuffleMode = getShuffleMode();

				// Get the expanded playlist.
				Playlist audioPlaylist = Audio219440_PlaylistManager.getCurrentPlaylist();

				// Unlike the loaded case, the expanded list is not saved here: expandPlaylist
				// already asks the manager to save after expanding.
				if (audioPlaylist != null) {
					playlist = audioPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Attempt to match the current track with the current service playlist.
					syncPlaylist(playlist);

					// Refresh the track list.
					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Send the player service the new playlist if we were playing.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// This runs even when no playlist came back, so the refresh indicator does not
				// stay on after an expansion attempt.
				hideRefreshProgress();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing.
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						// Only a failed expansion has a visible effect: the refresh indicator
						// started by expandPlaylist is turned off.
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						default:
							break;
					}
				}
			}
		}
	}


	//////////////////////////////////////////////////////////////////////
	//
	// Receiver for messages from the cache service.
	//
	//////////////////////////////////////////////////////////////////////
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		} // onReceive()
	} // AudioCacheServiceReceiver


	//////////////////////////////////////////////////////////////////////
	//
	// Receiver for messages sent by AudioService.
	//
	//////////////////////////////////////////////////////////////////////
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored while the service is absent or playing a different
			// playlist, so playback started from another list does not move these controls.
			if (!isServicePlayingPlaylist()) {
				return;
			}


			if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {

				String stateString = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
				intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException when the state extra is missing, and
				// IllegalArgumentException for a name that matches no state.
				switch (PlaybackState.valueOf(stateString)) {
					case Playing:
						refreshPlaybackUi();

						// true here means playback is active, so the pause button is shown.
						updatePlayPauseButtons(true);

						stopBlinking();

						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;

					case Stopped:
						// onStop clears the seek bar reference, so it may have to be looked up
						// again here.
						if (seekBar == null) {
							seekBar =
									(SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						stopBlinking();

						// The no-track placeholder is kept; any real title is blanked while
						// stopped.
						if (statusText == null || statusText.equals(getString(R.string.no_track))) {
							// Do nothing.
						}
						else {
							// Clear the current track name.
							setTrackTitleText("");
						}

						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");

						break;

					default:
						break;

				}

				// Refresh the list display.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				syncCache();
			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra(
									"com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");

				// Empty text falls back to the no-track placeholder. A real title that arrives
				// while the service is stopped is blanked, unless the placeholder is already
				// showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					// Clear the track title while stopped.
					nowPlaying = "";
				}

				setTrackTitleText(nowPlaying);

			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
				// Get the error string from the intent.
				String errorString = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");

				if (errorString != null) {
					setTrackTitleText(errorString);
				}
			}
		} // onReceive()
	} // AudioServiceReceiver


	//
	// Called when the toolbar color has been set.
	//
	@Override
	protected void onToolbarSwatchReady(final int color, int themeColor) {
		// -1 means there is no swatch colour; the controls keep their background, but the
		// foreground colours are still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		// This will set the appropriate colors for foreground items.
		applyToolbarTheme(themeColor);
	}


	private void applyToolbarTheme(int color) {
		// Resolve the text or icon color from the toolbar theme if no color was given.
		if (color == -1) {
			// -1 means no colour was given. The text colour of the resolved toolbar theme is then
			// used, or normalColor stays as it was if there is no theme.
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, theme));
			}
		}
		else {
			normalColor = color;
		}

		// Default the inactive color to the normal color.
		inactiveColor = normalColor;

		// If we have a toolbar theme, then generate a contrasting "active" color.
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// inactiveColor equals normalColor unless a toolbar theme exists to tint it from.
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, theme), normalColor);
		}

		ImageView iconView;

		// Play icon.
		iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause icon.
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		// Track title view.
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		// Track elapsed time view.
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}

		// Previous icon.
		iconView = (ImageView) findViewById(R.id.prev);
		if (iconView != null) {
			iconView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}

		// Next icon.
		iconView = (ImageView) findViewById(R.id.next);
		if (iconView != null) {
			iconView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}


		// Shuffle indicator.
		iconView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator.
		iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (iconView != null) {
			iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Track total time view.
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(normalColor);
		}
	}


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	//
	// Updates the shuffle mode indicator to show the current shuffle mode.
	//
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			// Shuffle on uses the normal colour, and sequential uses the inactive colour.
			switch (mode) {
				case SHUFFLE:
					button.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}


	//
	// Sets the shuffle mode.
	//
	private void setShuffleMode(ShuffleMode mode, String showMessage) {
		if (playlist != null) {
			// Turning shuffle on reshuffles the local list every time, even if it was already
			// shuffled.
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Update the audio service's playlist too. It is only reshuffled
		// if it is not compatible with the local playlist.
		Playlist currentList = null;

		if (audioService != null) {
			currentList = audioService.getPlaylist();
		}

		if (currentList != null) {
			currentList.shuffleMode = mode;

			if (mode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !currentList.matches(playlist)) {
					currentList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the playlist mode as a preference.
		SharedPreferences sharedPref = getAudioPreferences();
		if (sharedPref != null) {
			SharedPreferences.Editor prefEditor = sharedPref.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				// From now on the stored value is what getShuffleMode returns, ahead of the
				// playlist's own field.
				prefEditor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}


	//
	// Updates the repeat mode indicator to show the current repeat mode.
	//
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView imageView =
				(ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

			}
		}
	}


	//
	// Sets the repeat mode.
	//
	private void setRepeatMode(RepeatMode mode, String showMessage) {
		// Send the repeat mode to the audio service.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		// Update the repeat indicator to show the current mode.
		updateRepeatIndicator(mode);

		// Save the repeat mode as a preference.
		SharedPreferences sharedPref = getAudioPreferences();

		if (sharedPref != null) {
			SharedPreferences.Editor prefEditor = sharedPref.edit();

			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}

		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}


	//
	// Shows either the play or the pause button depending on the playing flag.
	//
	private void updatePlayPauseButtons(boolean playing) {
		// Ensure that we are currently playing this audioService's playlist.
		if (playing && isServicePlayingPlaylist()) {
			playing = true;
		}
		else {
			playing = false;
		}

		// A true playing value shows the pause button and hides play, and callers pass true while
		// playback is active. The value was forced to false above unless the service is playing
		// this playlist.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	} // updatePlayPauseButtons()


	private void setTrackTitleText(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}


	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}


	//
	// Returns true if the audio service's playlist matches the
	// current activity's playlist, and false otherwise.
	//
	private boolean isServicePlayingPlaylist() {
		// Most controls and broadcasts are gated on this. A missing service or a missing playlist
		// counts as not playing.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}


	//
	// Returns true if the cached file with the given name exists.
	//
	private boolean cachedFileExists(String fileName) {
		// False for a null or empty name, or when the cache service is not bound, before the file
		// system is checked.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}


	//
	// Hands the given playlist to the audio service, keeping the track that
	// the service is currently on.
	//
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// This compares the service's list with the activity's current playlist field, not
				// with the argument. When the service already holds an equal list, the track
				// matching below is skipped and only the playback state is copied.
				if (!servicePlaylist.matches((Object) playlist)) {
					// A service playlist that is not the same as the new one is left alone: the
					// method returns without handing anything to the service.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept only while it still points at the item the
					// service reports as current. Otherwise the item is looked up in the new list,
					// first as an item and then by its URI.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes over the service's playback state along with the track
				// position.
				newPlaylist.playbackState = audioService.getState();
			}
			// This is also reached when the service had no playlist at all; the new list is then
			// handed over with no index matching.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}


	private void playTrack(int index) {
		// Update the current track of the playlist.
		if (playlist != null) {
			// The index is moved on the playlist before the service receives it.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				(AudioItem)adapter.getItem(index) :
				null;

		// Nothing starts when the adapter has no item at the index or the service is not
		// connected, although the playlist index has already moved.
		if (item != null && audioService != null) {
			// Set the playlist and play the track.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, Audio219440.this,
					audioService.getClass());

			intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);

			// Start the service and begin playing.
			startService(intent);

			// Cleared so that setTrackTitleText looks the title view up again.
			trackTitleView = null;

			// Bind to this service.
			if (!serviceBound) {
				// Not bound yet, so bind now and return; onServiceConnected refreshes the controls
				// once the binding completes.
				bindRequested = true;
				bindService(intent, playServiceConnection,
						Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	} // playTrack()


	//
	// Asks the ringtone service to set the item at the position as the given sound type.
	//
	private void setRingtoneFromItem(int position, int ringtoneType) {
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// stream, and telephony for the ringtone type. Each failure shows a toast and stops.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Don't attempt to get an item if we don't have a valid index.
		AudioItem item =
				playlist.isValidIndex(position) ? playlist.getItem(position) : null;


		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Cannot set ringtones for streams.
		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();

			return;
		}

		// Ringtone is not supported on devices without telephony.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Dispatch request.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

		intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	} // setRingtoneFromItem()


	private String getRingtoneTypeName(int ringtoneType) {
		int formatId;
		// Only the three RingtoneManager types used by the context menu are accepted; any other
		// value throws IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				formatId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				formatId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				formatId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(formatId);
	}


	//
	// This is the connection to the play service.
	//
	private ServiceConnection playServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
											   IBinder iBinder) {
					audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();

					serviceBound = true;

					refreshPlaybackUi();

					if (audioService != null && isServicePlayingPlaylist()
							&& audioService.getState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}

					// A service with no tracks is given this playlist. A service already on an
					// equal playlist keeps its own instance, and the activity and adapter switch
					// to that instance so both share one state.
					if (playlist != null && audioService != null) {
						Playlist servicePlaylist = audioService.getPlaylist();

						if (servicePlaylist == null ||
								servicePlaylist.size() == 0) {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
						}
						else if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter =
									(PlaylistAdapter)recyclerView.getAdapter();

							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
						// A track from the launching intent takes precedence over the plain
						// autoplay flag, which starts at track 0. Both are used up here.
						boolean serviceIdle = audioService.isStopped() ||
								(audioService.isPaused() && !isServicePlayingPlaylist());
						if (autoPlayTrack >= 0) {
							if (serviceIdle) {
								playTrack(autoPlayTrack);
							}
							autoPlayTrack = -1;
							autoPlayPending = false;
						}
						else if (autoPlayPending) {
							if (serviceIdle) {
								playTrack(0);
							}

							autoPlayPending = false;
						}
					}

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				} // onServiceConnected()


				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					serviceBound = false;
				}
			}; // playServiceConnection


	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className,
											   IBinder iBinder) {
					audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();

					cacheBound = true;

					audioCacheService.switchFile(CACHE_FILE_NAME);
					audioCacheService.requestLoad("Audio219440_cache.dat");
					syncCache();
				}


				@Override
				public void onServiceDisconnected(ComponentName componentName) {
					cacheBound = false;
					cacheListener = null;
				}
			}; // cacheServiceConnection


	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint()


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This is the return from the system write-settings screen. If access was granted, the
		// stored request continues into the storage-permission step; otherwise it is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Continue with the request that was waiting for the settings permission.
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					requestRingtonePermission(pendingRequestCode, pendingPosition);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	} // onActivityResult()


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater =
						LayoutInflater.from(this);

				// Inflate the view which contains the dialog message.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the progress dialog cancels the fetch and drops pendingTrack.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentMetadataTask != null) {
							currentMetadataTask.cancel(true);
							currentMetadataTask = null;

							pendingTrack = null;

							// The dialog is removed rather than kept, so the next showDialog
							// builds it again.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

				dialog = progress;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play always hands the activity's playlist to the service first, and starts at its
			// current index, or at 0 without a playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, Audio219440.this,
							audioService.getClass());

					intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} // play
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, Audio219440.this,
							audioService.getClass());

					startService(intent);
				}
			} // pause
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, Audio219440.this,
							audioService.getClass());

					startService(intent);
				}
			} // stop
			else if (viewId == R.id.prev) {
				// When the service is not playing this playlist, previous and next only move this
				// playlist's cursor and redraw the list; nothing starts playing.
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(),
							null, Audio219440.this,
							audioService.getClass());

					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} // prev
			else if (viewId == R.id.next) {
				if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, Audio219440.this,
							audioService.getClass());

					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} // next
			else if (viewId == R.id.indicator_shuffle) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} // indicator_shuffle
			else if (viewId == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();

				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			} // indicator_repeat
		}
	} // onClick();


	//
	// Called when an item in the adapter is clicked.
	//
	@Override
	public void onItemClick(int itemId) {
		if (itemId < 0) {
			return;
		}

		playTrack(itemId);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	} // onItemClick()


	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio219440_PlaylistManager.class);


		// Create a playlist builder.
		PlaylistExpander builder = new PlaylistExpander(this);

		builder.id = "Audio219440/playlist_698021_495624_219440";

		builder.source = PlaylistSource.AUTOMATIC;

		// Set the shuffle and repeat modes to the currently active ones.
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Build the playlist and set it as the current static playlist
		// for the playlist manager.
		Audio219440_PlaylistManager.setCurrentPlaylist(builder.build());


		// Track data is passed as resource array ids rather than as values.
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio219440_track_files);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio219440_track_titles);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio219440_track_descriptions);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio219440_track_types);

		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// This asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED
		// handler does not save.
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


		startService(intent);

		// The refresh indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// arrives.
		showRefreshProgress();
	} // expandPlaylist()


	//
	// Called to refresh the RecyclerView after setting a new or updated playlist.
	//
	private void refreshAdapter() {
		if (recyclerView == null) {
			// View not yet initialized.
			return;
		}

		// The adapter is created once; later playlists are swapped into it.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter =
					new PlaylistAdapter(this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio219440);

			recyclerView.setAdapter(adapter);
		}
		else {
			// Adapter already exists. Only need to set the list.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the previously saved position.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null) {
			// This scrolls to the first fully visible row that savePlaybackState stored, or to the
			// top if none was stored.
			int scrollPosition = sharedPref.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPosition);
			}
		}


		// Set up the initial play track.
		if (playlist != null && audioService != null) {

			// A launched track is played only when the service is stopped, or is paused on a
			// different playlist, and it is used up either way. The plain autoplay flag follows
			// the same rule with track 0.
			if (autoPlayTrack >= 0) {
				boolean servicePlaylistSame =
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				}
				else if (audioService.isPaused()) {
					if (!servicePlaylistSame) {
						playTrack(autoPlayTrack);
					}
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending) {
				boolean servicePlaylistSame =
						playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(0);
				}
				else if (audioService.isPaused()) {
					if (!servicePlaylistSame) {
						playTrack(0);
					}
				}
			}
			else {
				return;
			}

			autoPlayPending = false;
		}
	} // refreshAdapter()


	private void showRefreshProgress() {
		// Without a menu item yet, the request is kept in startProgressWhenReady and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else {
			// Show the progress once the menu item is available.
			startProgressWhenReady = true;
		}
	}


	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	//
	// Updates the seek bar, time texts, track title and buttons from the audio service.
	//
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// When the service is missing or on another playlist, everything is reset to the
			// no-track state and the method returns early.
			if (audioService == null || !isServicePlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitleText(getString(R.string.no_track));

				stopBlinking();

				// Refresh the list display.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			// Check if the service has a track.
			if (audioService.hasTrack()) {
				// An existing real title is kept; the service's title is used only when none is
				// shown or the placeholder is.
				seekBar.setMax(audioService.getDuration());

				// Keep an existing track title; otherwise take it from the service.
				if (trackTitleView != null && statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					// Do nothing.
				}
				else {
					setTrackTitleText(audioService.getNowPlayingText());
				}

				// -1 from getPosition or getDuration means the value is not known yet, and 0:00 is
				// shown.
				int elapsedTime = audioService.getPosition();

				if (elapsedTime != -1) {
					seekBar.setProgress(elapsedTime);

					setCurrentTimeText(TimeFormatter.format(elapsedTime));
				}
				else {
					seekBar.setProgress(0);

					setCurrentTimeText("0:00");
				}

				int totalTime = audioService.getDuration();

				if (totalTime != -1) {
					String timeString;
					timeString = TimeFormatter.format(totalTime);

					setTotalTimeText(timeString);
				}
				else {
					setTotalTimeText("0:00");
				}

				// The one-second progress loop starts only while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Set the seek bar listener.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// We're only interested in the user actually dragging the slider.
					if (fromUser && audioService != null) {
						// Only the user's own drags seek, and only while the service plays this
						// playlist; the time text follows the thumb either way.
						if (isServicePlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

				}
			});

			// isPlaying is passed as the playing argument, so true shows the pause button.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	} // refreshPlaybackUi()


	//
	// Save the playlist to a file.
	//
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
				"com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.action.SAVE", null,
				Audio219440.this, Audio219440_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// The manager saves its shared current playlist, so that playlist is set before the
		// service is started.
		Audio219440_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	} // savePlaylist();


	//
	// Starts a CacheSyncTask that brings the cache states of the list up to date.
	//
	private void syncCache() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}


	//
	// Stops blinking the current time and makes the time indicator visible.
	//
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one on screen instead
			// of queueing behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}


	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		// PHONE_TYPE_NONE means the device has no telephony.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}


	/**
	 * Ends the track info lookup.
	 */
	void resetTrackInfo() {
		currentMetadataTask = null;
		pendingTrack = null;
	}


	/**
	 * Turns the track info texts that are not set into empty ones.
	 */
	void fillEmptyTrackInfoTexts() {
		trackInfoTitle = (trackInfoTitle != null) ? trackInfoTitle : "";
		trackInfoArtist = (trackInfoArtist != null) ? trackInfoArtist : "";
		trackInfoAlbum = (trackInfoAlbum != null) ? trackInfoAlbum : "";
		trackInfoYear = (trackInfoYear != null) ? trackInfoYear : "";
		trackInfoShoutcast = (trackInfoShoutcast != null) ? trackInfoShoutcast : "";
		trackInfoDescription = (trackInfoDescription != null) ? trackInfoDescription : "";
	}


	/**
	 * Opens the track info dialog at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}


	/**
	 * The task and pending item are cleared at once. The dialog work is then posted to handler,
	 * which was created on the thread that built the activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		currentMetadataTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// A null or empty result shows only the item's title.
					if (result == null || result == TrackResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// A result.status of 0 reads as offline, and any other value as online.
						String separator = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Build the Shoutcast description.
						trackInfoShoutcast = getString(result.status != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								separator +
								getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								separator +
								getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year are always cleared here, so onPrepareDialog hides
					// those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastFailedUrl(item.uri);
				} // run()
			});
		}
	}


	/**
	 * True for any non-null URL other than the last one whose Shoutcast fetch returned no result;
	 * false for null.
	 */
	private boolean differsFromLastFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}


	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		View headingView, lineView;

		if (id == DIALOG_TRACK_INFO) {
			// The fields come from showTrackInfo or the saved state. Nothing is filled in unless
			// showingTrackInfo is set and the view has been inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			// Initialize all fields with the current values
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
			}

			// Set the artist fields. Hide them if no value exists.
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

			// Each optional section hides its heading, divider line and text together when its
			// value is empty.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);

			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);

			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);

			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// Restore the scroll position after layout.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the text has been laid out;
						// trackInfoScrollY may come from the saved state.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} // textView
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} // DIALOG_TRACK_INFO
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrack;
			// With no item to fetch, the dialog removes itself on the next handler turn instead of
			// staying up.
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio219440TrackInfoErrorRunnable(this));
				}
				return;
			}

			// A stream's Shoutcast info is fetched only if its URL is not the last one that
			// failed, and a null result records that URL as failed. A repeat of the failed URL
			// shows the empty result at once.
			if (item.type.isLiveStream()) {
				// Only fetch the stream's information if its URL has not failed before.
				if (differsFromLastFailedUrl(item.uri)) {
					pendingTrack = item;

					MetadataFetchTask task = new MetadataFetchTask(new Audio219440StreamInfoListener(this, item));
					currentMetadataTask = task;
					task.execute(new String[]{item.uri});
					return;
				}

				showTrackInfo(item, TrackResult.empty());
				return;
			} // If the item is a stream.

			pendingTrack = item;

			TrackInfoCallback listener = new Audio219440TrackInfoListener(this, item);

			if (item.isAsset()) {
				AssetMetadataTask assetTask = new AssetMetadataTask(listener);
				currentMetadataTask = assetTask;
				try {
					String uri = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					// Asset paths are taken relative to the playlist folder when one is set:
					// folder "songs" and URI "a.mp3" give "songs/a.mp3".
					String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					return;
				}
				catch (IOException e) {
					// An asset that cannot be opened still shows the dialog, with the empty
					// result, on the next handler turn.
					e.printStackTrace();
					currentMetadataTask = null;
					pendingTrack = null;
					if (handler != null) {
						handler.post(new Audio219440BasicTrackInfoRunnable(this, item));
					}
					return;
				}
			} // If the item is a local asset file.

			FileMetadataTask fileTask = new FileMetadataTask(listener);
			currentMetadataTask = fileTask;
			fileTask.execute(new String[]{item.uri});
		} // DIALOG_GETTING_TRACK_INFO
	}


	private void requestWriteSettingsPermission(final int requestCode, final int position) {
		// These are stored before the dialog so that onActivityResult can continue the request
		// after the settings screen closes.
		pendingRequestCode = requestCode;
		pendingPosition = position;

		// This will be called if the user cancels the request.
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			} // onCancel()
		}; // cancelListener

		// This will be called if the user clicks OK or cancel.
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens the write-settings page for this app.
						intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));

						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPosition = -1;
						break;
				} // switch (which)
			} // onClick()
		}; // clickListener

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, clickListener, cancelListener);
	} // requestWriteSettingsPermission()


	private boolean canWriteSettings() {
		// Before API 23 there is no separate write-settings permission, so this is true there.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}


	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_RINGTONE_PERMISSION:
				// The list position comes from pendingPosition, which
				// requestRingtonePermission stored. An empty result array, which an interrupted
				// request can produce, is treated as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_CODE_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_CODE_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
		}

		// Clear the pending request codes.
		pendingRequestCode = -1;
		pendingPosition = -1;
	} // onRequestPermissionsResult()


	private SharedPreferences getAudioPreferences() {
		// Repeat and shuffle modes live in this named file, which any code in the app opening the
		// same name sees. List position and playback state go to the activity's own getPreferences
		// file.
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", Context.MODE_PRIVATE);
	}


	//////////////////////////////////////////////////////////////////////
	//
	// getRepeatMode()
	//
	// Gets the repeat mode.
	// Returns: A value from RepeatMode indicating the repeat mode.
	//////////////////////////////////////////////////////////////////////
	private RepeatMode getRepeatMode() {
		SharedPreferences sharedPref = getAudioPreferences();

		// Load the repeat mode.
		RepeatMode mode = null;

		if (sharedPref != null) {
			// valueOf never returns null, so the fallbacks below apply only when there are no
			// preferences, and a stored name that matches no constant throws
			// IllegalArgumentException. With nothing stored, the default is OFF rather than the
			// playlist's mode.
			mode = RepeatMode.valueOf(
					sharedPref.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (mode == null) {
			// No value was set.
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}

		return mode;
	} // getRepeatMode()


	//////////////////////////////////////////////////////////////////////
	//
	// getShuffleMode()
	//
	// Gets the shuffle mode.
	// Returns: A value from ShuffleMode indicating the shuffle mode.
	//////////////////////////////////////////////////////////////////////
	private ShuffleMode getShuffleMode() {
		SharedPreferences sharedPref = getAudioPreferences();

		// Load the shuffle mode.
		ShuffleMode mode = null;

		if (sharedPref != null) {
			// The same rules as getRepeatMode apply; with nothing stored, the default is
			// SEQUENTIAL.
			mode = ShuffleMode.valueOf(
					sharedPref.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	} // getShuffleMode()


	//////////////////////////////////////////////////////////////////////
	//
	// savePlaybackState()
	//
	// Save the current playback state.
	//////////////////////////////////////////////////////////////////////
	private void savePlaybackState() {
		if (layoutManager != null) {
			int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible; the list then returns to the top on the next
			// refresh.
			if (scrollPosition == -1) {
				scrollPosition = 0;
			}

			// Save the first item position to the preferences.
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);

			if (sharedPref != null) {
				SharedPreferences.Editor prefEditor = sharedPref.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", scrollPosition);

					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	} // savePlaybackState()


	//////////////////////////////////////////////////////////////////////
	//
	// Called when a context menu item is selected.
	//
	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();

		// An item id of -1 carries no list position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		switch (groupId) {
			case 1:
				// Set ringtone.
				if (ringtoneEnabled) {
					// When write-settings access is missing it is obtained first; onActivityResult
					// then continues into the storage-permission request. The notification and
					// alarm cases follow the same path.
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
					}
				}
				break;

			case 2:
				// Set notification sound.
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
					}
				}
				break;

			case 3:
				// Set alarm sound.
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(REQUEST_CODE_ALARM_PERMISSION, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, position);
					}
				}
				break;

			case 4:
				// Share.
				if (shareEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(position);

						if (item != null) {
							String description = getTrackDescription(item);

							if (description.length() == 0) {
								description =
										getString(R.string.listening_to,
												AppColors.getName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				// Track information.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						// The item is stored before showDialog because onPrepareDialog reads
						// pendingTrack to start the fetch.
						pendingTrack = item;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case 11:
				// Download the item and play it when the download completes.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator, so a new
						// request is not matched to an earlier PendingIntent whose intent is
						// equal.
						int playRequestCode = IdGenerator.next();

						// Create an intent that will be used to play the item after download completes.
						Intent playTrackIntent = new Intent(
								"com.galrotia.lagupramukalengkap.audio.action.PLAY",
								null, Audio219440.this,
								AudioService.class);

						playTrackIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
						playTrackIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playTrackIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", playlist.id);
						}

						playTrackIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
								Audio219440_PlaylistManager.getActionPrefix());

						if (item.title != null && !item.title.isEmpty()) {
							playTrackIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", item.title);
						}

						// Create a load intent so that the playlist can be reloaded when the request completes.
						Intent loadPlaylistIntent = Audio219440_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);

						PendingIntent loadPlaylistPending = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
						playTrackIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);


						PendingIntent playTrackPending = PendingIntent.getService(
								this, playRequestCode, playTrackIntent, 0);

						if (playTrackPending != null) {
							// With the cache service bound, the download starts directly.
							// Otherwise a DOWNLOAD intent carries the same URI and the play
							// PendingIntent to the service.
							if (audioCacheService != null) {
								audioCacheService.startDownload(
										item.uri, false, true, playTrackPending);
							}
							else {
								// The cache service is not bound, so send the request to it.
								Intent requestIntent = new Intent(
										"com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								requestIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
								requestIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
								requestIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", playTrackPending);

								startService(requestIntent);
							} // If the service is not active.

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				// Download and cache.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						}
						else {
							// The cache service is not bound, so send the request to it.
							Intent requestIntent = new Intent(
									"com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							requestIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);
							requestIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);

							startService(requestIntent);
						} // If the service is not active.
					}
				}
				break; // Download and cache.

			case 13:
				// Cancel download.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			// Groups 14 and 15 both play the item at the position.
			case 14:
			case 15:
				playTrack(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause here, and stop in the next case, act only when the service is playing this
			// playlist and the position is its current track.
			case 16:
				// Pause now.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent pauseTrackIntent = new Intent(
							audioService.getPauseAction(),
							null, Audio219440.this,
							audioService.getClass());

					startService(pauseTrackIntent);
				}
				break;

			case 17:
				// Stop playing now.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					Intent stopTrackIntent = new Intent(
							audioService.getStopAction(),
							null, Audio219440.this,
							audioService.getClass());

					startService(stopTrackIntent);
				}
				break;

			case 18:
				// Reset track progress.
				if (audioService != null && playlist != null) {
					boolean updateAdapter = false;

					// The service seeks to 0 only for its current track. The cached progress for
					// the item's URI is reset whenever the cache service is bound, and the list is
					// redrawn only when something was reset.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						// Clear the track progress.
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}

						updateAdapter = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(position), 0);

						updateAdapter = true;
					}

					if (updateAdapter) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Remove local file.
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);

					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(item.uri);
						}
						else {
							// The cache service is not bound, so send the request to it.
							Intent requestIntent = new Intent(
									"com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);

							requestIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", item.uri);

							startService(requestIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group reports the selection as consumed, even when a feature flag or a
		// null check made it do nothing.
		return true;
	} // onContextItemSelected()


	//////////////////////////////////////////////////////////////////////
	//
	// Called to create the options menu.
	//
	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Remove the refresh menu item if it isn't supported.
		if (needRefresh) {
			// The refresh item is kept only when the playlist can be refreshed. A spin requested
			// before the menu existed is applied now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	} // onCreateOptionsMenu()


	//////////////////////////////////////////////////////////////////////
	//
	// Called prior to the options menu being shown so that we can set
	// the currently-selected item.
	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = null;
		SubMenu subMenu = null;
		int itemId;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				itemId = R.id.repeat_mode_off;

				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				item = subMenu.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	} // onPrepareOptionsMenu()


	//////////////////////////////////////////////////////////////////////
	//
	// Called when an options menu item is selected.
	//
	//////////////////////////////////////////////////////////////////////
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;

		switch (item.getItemId())  {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before the expansion replaces the list, so
				// refreshAdapter can scroll back to it.
				savePlaybackState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());

					startService(intent);
				}

				processed = true;
				break;

			case R.id.share:
				String description = "";

				// Construct a description based on the audio service.
				if (audioService != null && audioService.hasTrack()) {
					// Start with the track title if we have it and aren't stopped.
					String title = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a title. The current item's URI
					// follows after a space when it has one.
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (description.length() > 0) {
							description += " ";
						}
						description += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = getTrackDescription(playlist.getCurrentItem());
				}

				if (description.length() == 0) {
					description = getString(R.string.listening_to,
							AppColors.getName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);

				startActivity(intent);

				processed = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					processed = true;
					setRepeatMode(RepeatMode.OFF, null);
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					processed = true;
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					processed = true;
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				break;

			case R.id.shuffle_mode_off:
				// The shuffle entries leave processed false, so the superclass also sees the
				// selection.
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;

			default:
				// Let the superclass handle it.
				break;
		} // switch()


		if (!processed) {
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	} // onOptionsItemSelected()


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Inject the ads.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}


	//////////////////////////////////////////////////////////////////////
	//
	// onCreate
	//
	//////////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Save the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219440_activity_title);

		// Create the controls layout.
		ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
		if (controlsView != null) {
			controlsView.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
			controlsView.setInflatedId(-1);
			View layout = controlsView.inflate();

			if (layout == null) {
				// If we can't inflate, hide the viewstub.
				controlsView.setVisibility(View.GONE);
			}
		}

		// Play button.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause button.
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Previous button.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Next button.
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Shuffle indicator.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		// Repeat indicator.
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Track list.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}


		boolean gettingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			// This will cause a new task to be spawned for the same item.
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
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

			if (statusText != null) {
				setTrackTitleText(statusText);
			}


			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}


		// See if we had a track specified for autoplay.
		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means the launching intent asked for no particular track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Only set autoplay if this is a fresh start that was not launched from a notification.
		autoPlayPending = savedInstanceState == null &&
				!fromNotification;

		boolean jsonLoading = Audio219440_PlaylistManager.isLoading(this);

		if (!jsonLoading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio219440_track_types,
					R.array.Audio219440_track_files);

			// When Playlist.isExpandable reports true, the list is loaded through the playlist
			// manager and the refresh action is enabled. Otherwise it is built at once from the
			// resource arrays.
			if (playlistExpandable) {
				needRefresh = true;

				// A saved playlist up to 86,400,000 ms (24 hours) old is accepted. A max age of 0
				// is passed instead when the track info dialog was showing or being fetched before
				// the restart.
				startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
			}
			else {
				// Create a playlist builder.
				PlaylistExpander builder = new PlaylistExpander(this);

				builder.id = "Audio219440/playlist_698021_495624_219440";

				builder = builder.fromResources(this, R.array.Audio219440_track_files,
						R.array.Audio219440_track_titles,
						R.array.Audio219440_track_descriptions,
						R.array.Audio219440_track_types);

				builder.source = PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				refreshAdapter();
			}
		}
		else {
			// A restored instance keeps the flags read from the bundle; only a fresh start
			// recomputes them while the manager is busy.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio219440_track_types,
						R.array.Audio219440_track_files);
			}

			if (Audio219440_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		// Inject the ads.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));


		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the colour from the toolbar theme.
		applyToolbarTheme(-1);
	} // onCreate()


	//
	// Override onStart() to bind the audio service.
	//
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bindService while a bind is pending. playTrack sets it too,
		// and onStop clears both flags after unbinding.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.galrotia.lagupramukalengkap.audio.action.START", null, this,
					AudioService.class);

			serviceIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the track cache; cacheServiceConnection loads this screen's cache and syncs the
		// list.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create and register the audio service broadcast receiver.

		if (audioServiceReceiver == null) {
			// Each receiver is created only when its field is null, and onStop unregisters it and
			// clears the field, so every start registers each receiver once.
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		// Create and register the ringtone receiver.

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}

		// Create and register the playlist manager receiver.

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219440.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}

		// This also runs before the service connects; with no service, the controls are reset to
		// the no-track state.
		refreshPlaybackUi();
	} // onStart()


	@Override
	protected void onResume() {
		super.onResume();
	} // onResume()


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);


		// Save the pending track info request, if any.
		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastFailedUrl);

		// Store data used by the dialog.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read and written only while the dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	} // onSaveInstanceState()


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist is refreshed. EXPANDED runs the expansion again, SAVED
		// reloads the file with the 24-hour limit, and any other status leaves the list alone.
		if (playlistExpandable) {
			AdHelper.refresh();

			// Determine whether we should refresh the playlist content.
			PlaylistStatus status = Audio219440_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position, playback state and current track are written on every pause, so
		// refreshAdapter can scroll back later.
		savePlaybackState();

		retainingInstance = false;
	}


	@Override
	protected void onStop() {
		super.onStop();

		// This is skipped while the playlist manager already has a save under way.
		if (playlistExpandable && !Audio219440_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}


		if (serviceBound) {
			unbindService(playServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Release the audio service receiver.

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Release the ringtone setter receiver.

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Release the playlist manager receiver.

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	} // onStop()


	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled and forgotten along with the pending item.
		if (currentMetadataTask != null) {
			currentMetadataTask.cancel(true);
			currentMetadataTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	} // onDestroy()


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	} // onBackPressed()


	//
	// Updates the cache status of the playlist's items in the background.
	//
	final class CacheSyncTask extends AsyncTask {
		Audio219440 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			// This runs only with a playlist and a bound cache service. The result reports whether
			// any cache entry changed.
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
				boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
				// With the audio service connected, play status is reconciled as well; without it,
				// only the saved and downloaded flags are.
				if (activity.audioService != null) {
					boolean servicePlaylistSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = servicePlaylistSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// isCancelled is checked on every item, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A saved entry whose file is gone, or for which streaming is
								// not allowed, loses its saved flag. A downloaded but unsaved
								// entry becomes saved if its file exists, and is reset to NONE if
								// not.
								if (cacheItem.cached) {
									if (!(allowStreaming && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowStreaming && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// Queued remote non-stream items are downloaded while downloading
								// is allowed. A PLAYING or STREAMING mark on any item other than the
								// service's current one becomes STOPPED.
								if (allowDownloading && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!servicePlaylistSame || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other service state leaves
							// it unchanged.
							if (servicePlaylistSame && isCurrentItem) {
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (allowStreaming && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCachedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowStreaming && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only after a run that finished uncancelled and changed
			// something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

} // Audio219440
