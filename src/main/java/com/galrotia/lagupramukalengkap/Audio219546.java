/*
 * Drives a playlist screen: a RecyclerView of tracks, play, pause, prev, next, shuffle and repeat
 * controls, a seek bar, and a per-track context menu for ringtones, sharing, downloads and track
 * info. The activity binds to AudioService for playback and to AudioCacheService for per-track
 * cache state in onStart, and releases both in onStop, so either service field can be null at any
 * point. The playlist is either built straight from resource arrays or loaded and expanded by the
 * Audio219546_PlaylistManager service. In that second case it arrives through a local broadcast to
 * PlaylistManagerReceiver, which passes it through syncServicePlaylist and refreshAdapter.
 * Playback changes come back as local broadcasts to AudioServiceReceiver, which redraws the
 * controls and restarts a background CacheSyncTask. Setting a ringtone runs through a chain of
 * write-settings and storage permission steps, with pendingRequestCode and pendingTrackIndex
 * carrying the request between the callbacks.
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
 * Serves as the click listener for the control buttons and as the playlist adapter's row-tap and
 * context-menu callback, so every user action on the screen ends up in a method of this class.
 */
public class Audio219546 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	// constants
	private static final int PLAYLIST_EXPIRATION_MILLISECS = 1 * 24 * 60 * 60
			* 1000;

	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending ringtone request once the user returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * These three codes are stored in pendingRequestCode and double as permission request codes,
	 * so the same value selects the ringtone type in checkStoragePermissionThenSave and in
	 * onRequestPermissionsResult; -1 in pendingRequestCode means nothing is pending.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * Ids for the managed dialogs: the info dialog is created in onCreateDialog and filled in
	 * onPrepareDialog, and the progress dialog's onPrepareDialog is what starts the metadata
	 * lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids pick the action, while each menu item's id carries the playlist
	 * position, which is why onContextItemSelected switches on the group and reads the track index
	 * from getItemId.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int GROUP_SET_ALARM_SOUND = 3;
	private static final int GROUP_SHARE_TRACK = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD_TRACK = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_RESUME_TRACK = 14;
	private static final int GROUP_PLAY_TRACK = 15;
	private static final int GROUP_PAUSE_TRACK = 16;
	private static final int GROUP_STOP_TRACK = 17;
	private static final int GROUP_REWIND_TRACK = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	// static variables
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	// inner classes
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Applies playback broadcasts from AudioService to this screen's controls; onStart registers
	 * it with the local broadcast manager and onStop unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every branch below updates shared controls, so the playlist check runs first and
			// drops broadcasts about a playlist other than this screen's.
			String action = intent.getAction();

			// do nothing else if another playlist is current
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
				intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the name of a PlaybackState constant, because valueOf
				// throws for any other string.
				switch (AudioService.PlaybackState.valueOf(state)) {
				// A new track is loading: the title is taken from the service, the pause button is
				// shown, any blink stops, and the seek position and time reset to zero.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					break;

				// refreshControls re-reads duration and position from the service and restarts the
				// one-second progress poll while playing.
				case Playing:
					refreshControls();

					updatePlayPauseButtons(true);

					stopBlinking();
					break;

				// Pausing shows the play button and starts blinking the current time; stopBlinking
				// in the other states undoes this.
				case Paused:
					updatePlayPauseButtons(false);

					if (blinker != null) {
						blinker.start();
					}

					break;

				// onStop sets seekBar to null, so a Stopped broadcast arriving before the controls
				// are refreshed looks the view up again instead of skipping the reset.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();

					// unset now-playing text unless it already shows "no track"
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						// The title is blanked only if it does not already read "no track", so a
						// screen that never played anything keeps that text.
						setTitleText("");
					}

					break;

				default:
					break;
				}

				// After any state change the rows are redrawn and a fresh cache sync runs, so
				// per-row states such as playing or paused follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				syncCache();
			} else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and is shown both on the seek bar and as
				// formatted time text.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(
							"com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			} else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// An empty or missing text becomes the "no track" string; a non-empty text while
				// the service is stopped is blanked, unless the title already reads "no track".
				// Example: text "Song A" with the service Stopped and the title "Song A" gives an
				// empty title.
				String nowPlaying = intent
						.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTitleText(nowPlaying);
			} else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
				// An error message replaces the title text; a missing message leaves the title as
				// it is.
				String errorMsg = intent
						.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");

				if (errorMsg != null) {
					setTitleText(errorMsg);
				}
			}
		}

	}

	/**
	 * Checks in the background each playlist item's cache record against the files on disk and the
	 * service's playback state, then redraws the list on the UI thread if any record changed. The
	 * owner field must be set before execute, which syncCache does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio219546 owner;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changes = false;

			if (owner.playlist != null && owner.cacheService != null) {
				// The network policy flags are read once per pass and applied to every item in the
				// loop.
				boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
				boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();

				AudioService service = owner.audioService;

				if (service != null) {
					boolean playlistIsCurrent = owner.playlist.isSameAs(service
							.getPlaylist());

					// When the service is on another playlist, the current item is
					// AudioItem.empty(), so item.matches finds no current row and no row gets a
					// live playback state.
					AudioItem currentItem = (playlistIsCurrent ? service
							.getCurrentItem() : AudioItem.empty());

					int trackCount = owner.playlist.size();

					changes |= cacheAndSync(owner.playlist, service,
							playlistIsCurrent, currentItem, trackCount,
							allowStreaming, allowDownloading);
				} else {
					// Without a bound audio service only the files on disk are checked; playback
					// states are left untouched.
					int trackCount = owner.playlist.size();

					changes |= checkCachedFiles(owner.playlist, trackCount,
							allowStreaming);
				}
			}

			return new Boolean(changes);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changes = (Boolean) result;

			if (!isCancelled() && changes) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * Runs the file checks of checkCachedFiles and adds three steps: it starts downloads for
		 * queued items, marks stale playing or streaming records as stopped, and writes the live
		 * state of the current item. Returns true if any record was written.
		 */
		private boolean cacheAndSync(Playlist playlist, AudioService service,
				boolean playlistIsCurrent, AudioItem currentItem,
				int trackCount, boolean allowStreaming, boolean allowDownloading) {
			boolean changes = false;

			// The loop checks isCancelled on every item, so a sync replaced by syncCache or
			// stopped in onStop ends early.
			for (int trackIndex = 0; trackIndex < trackCount
					&& !isCancelled(); ++trackIndex) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					String itemKey = item.uri;

					boolean itemIsCurrent = item.matches(currentItem);

					if (owner.cacheService.isAvailable(itemKey)) {
						CacheItem cacheItem = owner.cacheService.getItem(itemKey);

						// A record flagged as cached whose file is missing loses the flag.
						// itemExists also stays false when streaming is not allowed or the file
						// name is empty, and the flag is then cleared as well.
						if (cacheItem.cached) {
							boolean itemExists = false;

							if (allowStreaming && owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								itemExists = new File(
										owner.cacheService
												.getFilePath(cacheItem.fileName))
										.exists();
							}

							if (!itemExists) {
								owner.cacheService.setCachedFlag(itemKey,
										false);
								changes = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean itemExists = false;

							if (allowStreaming && owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								itemExists = new File(
										owner.cacheService
												.getFilePath(cacheItem.fileName))
										.exists();
							}

							if (itemExists) {
								owner.cacheService.setCachedFlag(itemKey, true);
							} else {
								owner.cacheService.setStatus(itemKey,
										CacheItem.CacheState.NONE);
							}
							changes = true;
						}

						// The state examined here is the one held by the cacheItem fetched at the
						// top of this item's step.
						CacheItem.CacheState itemState = cacheItem.state;

						// Queued items start downloading only when the policy allows downloads and
						// the item is downloadable and not a live stream.
						if (allowDownloading && itemState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								owner.cacheService.download(item.uri);
							}
						} else if (itemState == CacheItem.CacheState.PLAYING
								|| itemState == CacheItem.CacheState.STREAMING) {
							boolean isReallyPlaying = (playlistIsCurrent && itemIsCurrent);
							if (!isReallyPlaying) {
								owner.cacheService
										.setStatus(itemKey, CacheItem.CacheState.STOPPED);
								changes = true;
							}
						}
					}

					// The current item's live state is written whether or not the cache reported
					// it as available: STREAMING or PLAYING while playing, PAUSED while paused,
					// and nothing when the service is stopped.
					if (playlistIsCurrent) {
						if (itemIsCurrent) {
							if (service.isPlaying()) {
								if (service.isStreaming()) {
									owner.cacheService.setStatus(itemKey,
											CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setStatus(itemKey,
											CacheItem.CacheState.PLAYING);
								}
								changes = true;
							} else if (service.isPaused()) {
								owner.cacheService.setStatus(itemKey,
										CacheItem.CacheState.PAUSED);
								changes = true;
							}
						}
					}
				}
			}
			return changes;
		}

		/**
		 * Runs when no audio service is bound: it repairs only the cached flag and the DOWNLOADED
		 * records against the files on disk, using the same rules as cacheAndSync.
		 */
		private boolean checkCachedFiles(Playlist playlist, int trackCount,
				boolean allowStreaming) {
			boolean changes = false;

			for (int trackIndex = 0; trackIndex < trackCount
					&& !isCancelled(); ++trackIndex) {
				AudioItem item = playlist.getItem(trackIndex);

				if (item != null) {
					String itemKey = item.uri;

					if (owner.cacheService.isAvailable(itemKey)) {
						CacheItem cacheItem = owner.cacheService.getItem(itemKey);

						if (cacheItem.cached) {
							boolean itemExists = false;

							if (allowStreaming && owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								itemExists = new File(
										owner.cacheService
												.getFilePath(cacheItem.fileName))
										.exists();
							}

							if (!itemExists) {
								owner.cacheService.setCachedFlag(itemKey,
										false);
								changes = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							boolean itemExists = false;

							if (allowStreaming && owner.cacheService != null
									&& cacheItem.fileName != null
									&& cacheItem.fileName.length() > 0) {
								itemExists = new File(
										owner.cacheService
												.getFilePath(cacheItem.fileName))
										.exists();
							}

							if (itemExists) {
								owner.cacheService.setCachedFlag(itemKey, true);
							} else {
								owner.cacheService.setStatus(itemKey,
										CacheItem.CacheState.NONE);
							}
							changes = true;
						}

					}
				}
			}

			return changes;
		}
	}

	// fields
	int accentColor = -1;

	/**
	 * Replaced in onStart from PodcastPreferences each time the screen becomes visible.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Tint for the active controls; applyThemeColors replaces this default with the toolbar
	 * theme's text colour or the swatch button colour.
	 */
	private int primaryColor = 0xdfffffff;

	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyThemeColors derives it
	 * from primaryColor.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * serviceBound is set in onServiceConnected. serviceBindPending covers the time between
	 * bindService and that callback, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;

	private boolean serviceBindPending = false;

	/**
	 * These flags decide which context menu entries onCreateContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;

	private boolean notificationMenuEnabled = true;

	private boolean alarmMenuEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share action from the options menu.
	 */
	private boolean shareActionEnabled = true;

	/**
	 * Holds the last text passed to setTitleText, even when the title view is missing, so later
	 * code can check for "no track"; it is saved across recreation.
	 */
	private String statusText;

	/**
	 * The blink state: the next blinker tick shows the time view when true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	private int lastRotationIndex = -1;

	private int toolbarColor;

	/**
	 * True when the track types need the playlist manager to load or expand the playlist, rather
	 * than building it from resources on the spot.
	 */
	private boolean playlistExpandable;

	/**
	 * Set only on a fresh launch that did not come from a notification. It asks refreshAdapter or
	 * onServiceConnected, whichever runs with both playlist and service ready, to start track 0.
	 */
	private boolean startPlayback;

	private boolean retainingInstance;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	/**
	 * Records a refresh animation requested before the options menu created its refresh item;
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh action; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	private View trackInfoView;

	private LocalBroadcastManager broadcastManager;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioServiceReceiver audioReceiver;

	private AudioCacheService cacheService;

	private boolean cacheBound;

	/**
	 * The list shown by the adapter. It may be replaced by the service's copy in
	 * onServiceConnected or by the manager's copy in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	/**
	 * Together with pendingTrackIndex, this carries a ringtone request across the dialogs and
	 * system screens; -1 in both means no request is pending.
	 */
	private int pendingRequestCode = -1;

	private int pendingTrackIndex = -1;

	/**
	 * True while the track info dialog should be showing. It is saved in instance state, and
	 * onPrepareDialog fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;

	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	private ProgressTracker progressTracker;

	/**
	 * The item whose info is being looked up. It is parcelled in onSaveInstanceState, so a
	 * recreated activity resumes the lookup.
	 */
	AudioItem pendingItem;

	/**
	 * The running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	private SetRingtoneReceiver ringtoneReceiver;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private CacheSyncTask cacheSyncTask;

	private TextView titleView;

	private AudioService audioService;

	/**
	 * The uri that isNewHtml rejects: a live stream whose uri equals it gets empty info instead of
	 * a network fetch. The value is saved and restored across recreation.
	 */
	volatile String lastBadHtml;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Each tick flips the current-time view between visible and invisible; ticks are ignored until
	 * the time view has been looked up.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second and reschedules itself only while the service is
	 * playing, so the poll ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getPosition();

				// The service reports -1 when no position is known, and the time text then reads
				// 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}

	};

	/**
	 * On connect it takes the service from the binder, reconciles the service's playlist with this
	 * screen's, and handles any pending autoplay request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder reference can give null, which is why the code below checks audioService
			// before each use.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			refreshControls();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, is given this screen's playlist
				// without starting playback.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					// the service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds this playlist, the screen adopts the
					// service's instance, so its current index and playback state drive both the
					// rows and the controls.
					if (playlist.isSameAs(currentPlaylist)) {
						// use the service's copy of this playlist
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}

				// Playback is started only when the service is idle: either stopped, or paused on
				// a different playlist. A service already paused on this playlist keeps its
				// position.
				boolean serviceOnOtherPlaylist = !playlist.isSameAs(audioService
						.getPlaylist());
				boolean serviceIdle = audioService.isStopped() ||
						(audioService.isPaused() && serviceOnOtherPlaylist);
				// A track requested through the launch intent takes precedence over startPlayback,
				// and both requests are cleared, so a second connection does not play again.
				if (autoPlayTrack >= 0) {
					int trackIndex = autoPlayTrack;

					if (serviceIdle) {
						playTrack(trackIndex);
					}

					autoPlayTrack = -1;
					startPlayback = false;
				} else if (startPlayback) {
					if (serviceIdle) {
						playTrack(0);
					}

					startPlayback = false;
				}
			}

			// The indicators are drawn from the stored preferences, so they are correct even when
			// no playlist has arrived yet.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	private int autoPlayTrack = -1;

	/**
	 * Binding the cache service loads this screen's cache records and then runs a first sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The switch to the shared cache file comes before requestLoad, which names this
			// screen's own cache file.
			cacheService.switchFile("audio_cache.dat");

			cacheService.requestLoad("Audio219546" + "_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The tracker belongs to the cache service session, so it is dropped when that
			// connection ends.
			progressTracker = null;
		}

	};

	/**
	 * Builds share text from the item's tags. Example: title "Song", artist "A", no album, year
	 * "1999" gives "Song (A, 1999)"; a radio station also gets " " plus its uri; an item without a
	 * title uses its uri. The result is then placed into the listening_to format string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;

				boolean hasArtist = itemArtist != null
						&& itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					itemTitle += " (";

					if (hasArtist) {
						itemTitle += itemArtist;

						if (hasAlbum) {
							itemTitle += ", " + itemAlbum;
						}

						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasAlbum) {
						itemTitle += itemAlbum;

						if (hasYear) {
							itemTitle += ", " + itemYear;
						}
					} else if (hasYear) {
						itemTitle += itemYear;
					}

					itemTitle += ")";
				}

				nowPlaying = itemTitle;

				if (item.isRadioStation()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}

					nowPlaying += item.uri;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}

		// Even for a null item the result goes through listening_to, which is called here with an
		// empty argument.
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	/**
	 * Records the request as pending, then either asks for storage permission or, if it is already
	 * granted, sets the sound right away and clears the pending values. A permission request
	 * reuses requestCode, so onRequestPermissionsResult can tell which sound type to set.
	 */
	private void checkStoragePermissionThenSave(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (showRationale) {
				// showConfirmDialog attaches this one listener to both buttons, so which tells OK
				// apart from Cancel; any button other than OK drops the pending request.
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio219546.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}

					}

				};

				DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}

				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						onClick, onCancel);
			} else {
				// When no rationale is needed, the request goes straight to the system, and the
				// answer arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setRingtoneFromItem(trackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM_SOUND:
				setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAge is passed on as
	 * the permitted age in milliseconds, and the result comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.action.LOAD",
				null, this, Audio219546_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219546"
				+ "_playlist.json");
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Fills the track info fields for the dialog. Artist, album and year are always cleared, and
	 * the description comes from the item.
	 */
	private void loadTrackInfo(AudioItem item, TrackResult autoDjResult) {
		String metadata;

		// The result is compared by identity with TrackResult.empty(), so only a result from a
		// real fetch adds stream details.
		if (autoDjResult != null && autoDjResult != TrackResult.empty()) {
			String separator = System.getProperty("line.separator");

			// With a song title, the dialog title becomes the item title, a blank line and the
			// song title. Example: "Radio X" with song "Tune" gives "Radio X", an empty line, then
			// "Tune".
			trackInfoTitle = ((autoDjResult.getSongTitle().length() > 0) ? item.title
					+ separator + separator + autoDjResult.getSongTitle() : item.title);
			// The metadata text joins status, current and unique listeners, peak, maximum and
			// bitrate, one per line, with the platform line separator.
			metadata = getString(autoDjResult.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
					+ separator + getString(R.string.metadata_current_listeners, autoDjResult.currentListeners, autoDjResult.uniqueListeners)
					+ separator
					+ getString(R.string.metadata_peak_listeners, autoDjResult.peakListeners)
					+ separator
					+ getString(R.string.metadata_max_listeners, autoDjResult.maxListeners)
					+ separator
					+ getString(R.string.metadata_bitrate, autoDjResult.bitrate);
		} else {
			trackInfoTitle = item.title;
			metadata = "";
		}

		trackInfoShoutcast = metadata;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the fetch task's result listener. The work is posted to the main thread before
	 * any dialog is touched. The task and pendingItem are cleared first, so a later save does not
	 * restart the fetch.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult autoDjResult) {
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog is removed before the info fields are loaded and the
					// info dialog is shown, so the two never appear together.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					loadTrackInfo(item, autoDjResult);
					// Each new result opens at the top; only a restored dialog keeps a saved
					// scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * Ends the track info lookup, so a later cancel finds no task.
	 */
	void endTrackInfoLookup() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * Turns the track info texts that are not set into empty ones.
	 */
	void fillEmptyTrackInfoTexts() {
		trackInfoTitle = (trackInfoTitle != null ? trackInfoTitle : "");
		trackInfoArtist = (trackInfoArtist != null ? trackInfoArtist : "");
		trackInfoAlbum = (trackInfoAlbum != null ? trackInfoAlbum : "");
		trackInfoYear = (trackInfoYear != null ? trackInfoYear : "");
		trackInfoShoutcast = (trackInfoShoutcast != null ? trackInfoShoutcast : "");
		trackInfoDescription = (trackInfoDescription != null ? trackInfoDescription : "");
	}

	/**
	 * The info dialog opens at its top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode both to this screen's playlist and to the service's playlist, redraws the
	 * indicator, stores the mode name under PLAYLIST_MODE, and toasts the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		Playlist currentPlaylist = (audioService != null ? audioService
				.getPlaylist() : null);
		if (playlist != null) {
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// When the service's playlist matches this one, it is not shuffled a second
					// time after the shuffle above.
					if (!currentPlaylist.matches(playlist)) {
						currentPlaylist.shuffle();
					}
				} else {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE tints the indicator with the active colour; SEQUENTIAL and any other mode reset the
	 * icon and use the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));

				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleIndicator
						.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from preferences, with OFF as the default. The playlist, service and OFF
	 * fallbacks apply only when getPrefs returns null, and a stored name that is not a RepeatMode
	 * constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs
					.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK switches
	 * to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both are tinted with the active
	 * colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator
						.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));

				int colorAttr = ThemeUtils.resolveColor(this,
						R.attr.colorPrimary);
				repeatIndicator.setColorFilter(colorAttr);

				repeatIndicator.setColorFilter(primaryColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the playlist, redraws the indicator, persists REPEAT_MODE
	 * and toasts the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One click listener serves both buttons, so callers must switch on which; back or an outside
	 * tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button is shown only when playing is true and the service holds this playlist; in
	 * every other case the play button is shown. Both views are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false for a null uri and for the uri stored in lastBadHtml; onPrepareDialog uses
	 * this to skip a network fetch.
	 */
	private boolean isNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Stores the request as pending and asks the user to allow system-settings writes; on OK it
	 * opens this package's write-settings screen, and onActivityResult continues with the storage
	 * check.
	 */
	private void requestWriteSettingsThenSave(final int requestCode,
			final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dlg, int which) {
				switch (which) {
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					Uri packageUri = Uri
							.parse("package:com.galrotia.lagupramukalengkap");
					intent.setData(packageUri);
					startActivityForResult(intent,
							REQUEST_CODE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}

		};

		DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				onClick, onCancel);
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's current
	 * track. When the service holds an unrelated playlist, it returns without replacing it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				// When the service's list already matches this screen's list, the index search is
				// skipped and only the playback state is copied.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int serviceTrackIndex = servicePlaylist.getCurrentIndex();

					// The service's index is trusted only if the item at that index is still the
					// service's current item; otherwise the current item is searched for in the
					// new list.
					boolean serviceTrackNotCurrent = (serviceTrackIndex == -1)
							|| !AudioItem.areSame(
									servicePlaylist.getItem(serviceTrackIndex),
									audioService.getCurrentItem());

					if (serviceTrackNotCurrent) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							// Items are found first by equality and then by uri. Example: the
							// service is on index 3, but its current item now sits at index 5 of
							// the new list, so index 5 becomes current.
							serviceTrackIndex = newPlaylist.indexOf(currentItem);

							if (serviceTrackIndex == -1) {
								serviceTrackIndex = newPlaylist
										.indexOfUri(currentItem.uri);
							}
						} else {
							serviceTrackIndex = -1;
						}
					}

					// An index that was not found (-1) or is out of range leaves the new
					// playlist's current index unchanged.
					if (newPlaylist.isValidIndex(serviceTrackIndex)) {
						newPlaylist.setCurrentIndex(serviceTrackIndex);
					}
				}

				newPlaylist.playbackState = audioService.getState();
			}

			// A service with no playlist also gets the new one here, even though none of the
			// checks above ran.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is reused, so fast repeated messages replace each other instead of queueing;
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Picks the active colour and tints the controls with it. With -1 the colour comes from the
	 * toolbar theme's text colour, and primaryColor keeps its current value if no theme is
	 * resolved. The inactive colour is then the theme's secondary text colour, derived from the
	 * active one.
	 */
	private void applyThemeColors(int defaultColor) {
		if (defaultColor == -1) {
			int buttonThemeResId = ThemeUtils.resolveResourceId(this,
					R.attr.toolbar_theme);

			if (buttonThemeResId != 0) {
				Context themeContext = ThemeUtils.obtainStyle(this,
						buttonThemeResId);

				int themeColor = ThemeUtils.getTextColor(themeContext);

				primaryColor = themeColor;
			}
		} else {
			primaryColor = defaultColor;
		}

		// inactiveColor starts equal to primaryColor and changes only when a toolbar theme is
		// found.
		inactiveColor = primaryColor;

		int buttonThemeResId = ThemeUtils.resolveResourceId(this,
				R.attr.toolbar_theme);

		if (buttonThemeResId != 0) {
			Context themeContext = ThemeUtils.obtainStyle(this,
					buttonThemeResId);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		TextView currentTextView = (TextView) findViewById(R.id.time_current);

		if (currentTextView != null) {
			currentTextView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);

		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(R.id.next);

		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator
					.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator
					.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTextView = (TextView) findViewById(R.id.time_total);

		if (totalTextView != null) {
			totalTextView.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream,
	 * and a phone radio for ringtones. If all pass, SetRingtoneService is started with the item,
	 * the playlist folder and the sound type; each failed check shows its own toast.
	 */
	private void setRingtoneFromItem(int trackIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularPhone()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);

						intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);

						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist to trackIndex and, when the adapter gives an item and the service is
	 * bound, starts the service's play action for that index. If either is missing, only the
	 * current index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached view makes the next setTitleText look the title view up again.
			titleView = null;

			if (!serviceBound) {
				serviceBindPending = true;
				// The bind reuses the play intent; serviceBindPending stops onStart from binding a
				// second time before the connection arrives.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshControls();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		String typeName = "Audio".toLowerCase();
		return typeName + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label string; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		int labelResId;

		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			labelResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			labelResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			labelResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(labelResId);
	}

	/**
	 * statusText is updated even if the title view cannot be found, so later "no track" checks and
	 * saved state match what was requested.
	 */
	private void setTitleText(String text) {
		statusText = text;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Registers a freshly built playlist with the manager as its current one, then asks the
	 * manager service to expand it from the resource arrays and save the result to the JSON file.
	 * The refresh animation runs until the PLAYLIST_EXPANDED or expand error broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio219546_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
				this);

		playlistExpander.id = "Audio219546/playlist_698021_495624_219546";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		Audio219546_PlaylistManager.setCurrentPlaylist(playlistExpander
				.build());

		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio219546_track_files);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio219546_track_titles);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio219546_track_descriptions);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio219546_track_types);

		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219546"
				+ "_playlist.json");

		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Attaches or updates the adapter with the current playlist, scrolls to the row saved by
	 * savePlaybackState, and then runs any pending autoplay. Nothing happens if onCreate has not
	 * yet set up the recycler view.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();

		if (adapter == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(
							this,
							this,
							this,
							playlist,
							R.layout.audio_list_row_audio219546));
		} else {
			PlaylistAdapter audioAdapter = (PlaylistAdapter) adapter;
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {
			// listIndex is the first fully visible row written by savePlaybackState, and 0 when
			// none was saved.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {

			// Autoplay here happens only if the service is stopped, or is paused on a different
			// playlist. A service already playing this playlist is left alone. autoPlayTrack is
			// consumed either way.
			if (autoPlayTrack >= 0) {
				boolean serviceOnOtherPlaylist = !playlist.isSameAs(audioService
						.getPlaylist());

				if (audioService.isStopped() || 
						(audioService.isPaused() && serviceOnOtherPlaylist)
				   ) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!startPlayback) {
				// With no autoplay request pending, the method returns here.
				return;
			} else {
				boolean serviceOnOtherPlaylist = !playlist.isSameAs(audioService
						.getPlaylist());

				if (audioService.isStopped() || 
						(audioService.isPaused() && serviceOnOtherPlaylist)) {
					playTrack(0);
				}
			}

			startPlayback = false;
		}
	}

	/**
	 * Shuffle and repeat settings use this named file; the scroll and playback values in
	 * savePlaybackState use getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads PLAYLIST_MODE with SEQUENTIAL as the default; the fallbacks apply only when getPrefs
	 * returns null, and an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 if none) and, when a playlist exists, its playback
	 * state name and current index. Nothing is written before onCreate creates the layout manager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}

	}

	/**
	 * True only when the service is bound, a playlist exists, and the service holds the same
	 * playlist; most control updates depend on this test.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null && playlist.isSameAs(audioService
					.getPlaylist()));
	}

	/**
	 * Before API 23 no runtime permission is needed to write system settings, so the method
	 * returns true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= 23) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Defaults to true when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasCellularPhone() {
		boolean hasCellularPhone = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();

			hasCellularPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasCellularPhone;
	}

	/**
	 * If the refresh menu item does not exist yet, the request is stored in
	 * startProgressWhenReady, and onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation() {
		boolean startWhenReady = true;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}

		startProgressWhenReady = startWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and buttons from the service. When this playlist is not
	 * the service's, everything resets to zero and "no track"; otherwise position and duration are
	 * read, the poll is started while playing, and a seek listener is attached.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopBlinking();

				// Rows are redrawn in the reset case as well, so no row keeps a stale playing
				// mark.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The service's text replaces the title only when no title is shown or it
					// reads "no track", so an error message set by the receiver stays visible.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					duration = audioService.getDuration();

					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only drags by the user seek the service, and only when it is playing
						// this playlist; otherwise just the time label follows the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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

				updatePlayPauseButtons(audioService.isPlaying());

			}
		}
	}

	/**
	 * Starts a CacheSyncTask that brings the cache states of the list up to date.
	 */
	private void syncCache() {
		// Cancelling the previous task first means only one pass writes cache records at a time. A
		// new task is created each time because an AsyncTask can be executed only once.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.action.SAVE", null,
				this, Audio219546_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219546"
				+ "_playlist.json");
		Audio219546_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Ends the blink of the current time and leaves the time shown. Nothing happens before the
	 * time view has been found by an earlier lookup.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Negative positions from the adapter are ignored; any other position starts playback through
	 * playTrack.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		String eventName = getEventName();
		String activityName = getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row's menu: a track info entry when the item exists, then ringtone (phones only),
	 * notification, alarm and share entries, as enabled. Every entry carries the position as its
	 * item id.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				String title = item.title;
				menu.setHeaderTitle(title);
				menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasCellularPhone()) {
				menu.add(GROUP_SET_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(GROUP_SET_NOTIFICATION_SOUND, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(GROUP_SET_ALARM_SOUND, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE_TRACK, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219546_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * On return from the write-settings screen, the pending request continues with the storage
	 * check only if permission was granted and a request is still pending; otherwise it is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermissionThenSave(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control buttons. Play, pause and stop send service actions; prev and next go
	 * through the service when it holds this playlist, and otherwise move this playlist's current
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();

		if (viewId == R.id.play) {
			if (audioService == null) {
				return;
			}

			// Play hands this playlist to the service and starts at its current index, or at index
			// 0 when there is no playlist.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			int trackIndex = (playlist != null ? playlist.getCurrentIndex()
					: 0);
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			startService(intent);

			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();
		} else if (viewId == R.id.pause) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getPauseAction(), null,
					this, audioService.getClass());

			startService(intent);
		} else if (viewId == R.id.stop) {
			if (audioService == null) {
				return;
			}

			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());

			startService(intent);
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());

				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any other stored mode is treated like
			// SHUFFLE and switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();

			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
			// step.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * The menu item id is the playlist position set in onCreateContextMenu; an id of -1 goes
	 * straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		AudioService service = null;
		Playlist currentPlaylist = null;

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						audioItem.type.isLiveStream();

						// Showing the progress dialog triggers onPrepareDialog, which starts the
						// lookup for pendingItem.
						pendingItem = (audioItem);

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;

			case GROUP_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					// When settings can already be written, the storage permission step runs next;
					// otherwise the write-settings request comes first and continues in
					// onActivityResult.
					if (canWriteSettings()) {
						checkStoragePermissionThenSave(REQUEST_SET_RINGTONE,
								trackIndex);
						return true;
					}

					requestWriteSettingsThenSave(REQUEST_SET_RINGTONE,
							trackIndex);
					return true;
				}
				break;

			case GROUP_SET_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSave(
								REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
						return true;
					}

					requestWriteSettingsThenSave(
							REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
					return true;
				}

				break;

			case GROUP_SET_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionThenSave(
								REQUEST_SET_ALARM_SOUND, trackIndex);
						return true;
					}

					requestWriteSettingsThenSave(REQUEST_SET_ALARM_SOUND,
							trackIndex);
					return true;
				}

				break;

			// Shares the item's formatted text as plain text through the system share sheet; a
			// missing item or playlist shows an error toast instead.
			case GROUP_SHARE_TRACK:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String nowPlaying = formatNowPlaying(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(
										R.string.listening_to,
										AppColors
												.getName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;

			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			case GROUP_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.delete(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.galrotia.lagupramukalengkap.extra.FROM_URI",
								audioItem.uri);
						startService(intent);

						return true;
					}
				}
				break;

			// Schedules a download that starts playback when it finishes. The PLAY intent carries
			// the track index, playlist id, manager prefix, title and a pending intent that
			// reloads the saved playlist, and it is wrapped in a PendingIntent that the cache
			// service fires after the download.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// system does not merge it with an earlier one built from an equal intent.
						int requestCode = IdGenerator.next();

						Playlist localPlaylist = playlist;

						String title = audioItem.title;

						Intent autoPlayIntent = (new Intent(
								"com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class));

						autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX",
								trackIndex);
						autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE",
								0);

						if (localPlaylist != null) {
							autoPlayIntent.putExtra(
									"com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID",
									localPlaylist.id);
						}

						autoPlayIntent
								.putExtra(
										"com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
										Audio219546_PlaylistManager
												.getPrefix());

						if (title != null && !title.isEmpty()) {
							autoPlayIntent.putExtra(
									"com.galrotia.lagupramukalengkap.extra.TITLE", title);
						}

						String filename = "Audio219546"
								+ "_playlist.json";
						Intent loadPlaylistIntent = Audio219546_PlaylistManager
								.createLoadIntent(this, filename);

						int loadRequestCode = IdGenerator.next();
						PendingIntent loadPendingIntent = PendingIntent
								.getService(this, loadRequestCode,
										loadPlaylistIntent, 0);

						autoPlayIntent
								.putExtra(
										"com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
										loadPendingIntent);

						PendingIntent afterDownloadIntent = PendingIntent
								.getService(this, requestCode,
										autoPlayIntent, 0);

						if (afterDownloadIntent != null) {
							// Without a bound cache service, the same request is sent to
							// AudioCacheService as a DOWNLOAD intent with the autoplay flag and
							// the PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri,
										false, true, afterDownloadIntent);
							} else {
								Intent serviceIntent = new Intent(
										"com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent
										.putExtra(
												"com.galrotia.lagupramukalengkap.extra.FROM_URI",
												audioItem.uri);
								serviceIntent
										.putExtra(
												"com.galrotia.lagupramukalengkap.extra.AUTOPLAY",
												true);
								serviceIntent
										.putExtra(
												"com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT",
												afterDownloadIntent);
								startService(serviceIntent);
							}
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						String eventName = getEventName();
						String activityName = getActivityTitleForAnalytics();

						return true;
					}
				}
				break;

			// Downloads without autoplay, either through the bound cache service or through a
			// DOWNLOAD intent when it is not bound; live streams and non-downloadable items are
			// skipped.
			case GROUP_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
							return true;
						}

						Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY",
								false);

						startService(intent);

						return true;
					}
				}
				break;

			// Pause and stop are sent only when the service holds this playlist and the index is
			// valid.
			case GROUP_PAUSE_TRACK:
				if (audioService != null && playlist != null) {
					service = audioService;
					currentPlaylist = service.getPlaylist();

					boolean playlistInService = (playlist
							.isSameAs(currentPlaylist) && playlist
							.isValidIndex(trackIndex));

					if (playlistInService) {
						service.startPosition = 0;
						service.setAutoPlay(false);

						Intent intent = new Intent(service.getPauseAction(), null,
								this, service.getClass());

						startService(intent);

						return true;
					}
				}
				break;

			case GROUP_STOP_TRACK:
				if (audioService != null && playlist != null) {
					service = audioService;

					currentPlaylist = service.getPlaylist();

					boolean playlistInService = (playlist
							.isSameAs(currentPlaylist) && playlist
							.isValidIndex(trackIndex));

					if (playlistInService) {
						service.startPosition = 0;
						service.setAutoPlay(false);

						Intent intent = new Intent(service.getStopAction(), null,
								this, service.getClass());

						startService(intent);

						return true;
					}
				}
				break;

			case GROUP_RESUME_TRACK:
			case GROUP_PLAY_TRACK:
				playTrack(trackIndex);

				String eventName = getEventName();
				String activityName = getActivityTitleForAnalytics();

				return true;

			// Rewinding the current playlist seeks the service to 0 and clears the stored
			// progress. For another playlist only the stored progress is cleared, which needs the
			// cache service. Rows are redrawn only when something changed.
			case GROUP_REWIND_TRACK:
				if (audioService != null && playlist != null) {
					service = audioService;
					currentPlaylist = service.getPlaylist();

					boolean playlistInService = (playlist
							.isSameAs(currentPlaylist) && playlist
							.isValidIndex(trackIndex));

					boolean progressChanged = false;

					if (playlistInService) {
						service.startPosition = 0;
						service.setAutoPlay(false);

						service.seekTo(0);

						progressChanged = true;

						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
					} else {
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
							progressChanged = true;
						}
					}

					if (progressChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();

							return true;
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}

			// Groups that left the switch by break without acting still report the menu item as
			// handled.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the controls and the list, restores saved dialog and status state, reads autoplay
	 * requests from the launch intent, and chooses the playlist source. The source is a manager
	 * load for expandable playlists, a direct build from resources otherwise, or nothing when the
	 * manager is already busy and its broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219546_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's own id on the inflated layout, so R.id.music_controls later
			// finds the controls container in onToolbarSwatchReady.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		boolean restoringTrackInfo = false;

		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			// The key strings here must stay the same as those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");

			// A parcelled pending item means a lookup was running, so it counts as restoring track
			// info for the load age chosen below.
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		boolean fromNotification = false;

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// auto-start playback on a fresh launch, but not when restoring state or coming from a notification
		startPlayback = (savedInstanceState == null && !fromNotification);

		if (!Audio219546_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219546_track_types, R.array.Audio219546_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A max age of 0 is passed while track info is showing or being restored;
				// otherwise the one-day constant is passed, 1 * 24 * 60 * 60 * 1000 = 86,400,000
				// ms.
				boolean trackInfoInactive = !(showingTrackInfo || restoringTrackInfo);
				long maxAge = trackInfoInactive ? PLAYLIST_EXPIRATION_MILLISECS : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						this);

				playlistExpander.id = "Audio219546/playlist_698021_495624_219546";

				playlistExpander = playlistExpander.fromResources(this,
						R.array.Audio219546_track_files,
						R.array.Audio219546_track_titles,
						R.array.Audio219546_track_descriptions,
						R.array.Audio219546_track_types);

				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();

				playlist = playlistExpander.build();

				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// While the manager is busy, the flags are recomputed only on a fresh launch; a
				// restored instance keeps its saved flags.
				boolean needsExpansion = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio219546_track_types, R.array.Audio219546_track_files);
				playlistExpandable = needRefreshAction = needsExpansion;
			}

			// An expansion already in progress restarts the refresh animation, so the user sees
			// the work going on.
			if (Audio219546_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadBanner(this, adViewLayout);

		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			lastRotationIndex = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a button
		// colour.
		applyThemeColors(-1);
	}

	/**
	 * Creates the info dialog around an inflated layout kept in trackInfoView, and an
	 * indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									showingTrackInfo = false;
								}

							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}

					})
					.create();

			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);

			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancel has an effect only while a task is recorded, and the dialog is
					// removed so that the next showDialog creates a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			dlg = progress;
			break;

		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	/**
	 * Shows share as an action when enabled and keeps the refresh item only when needRefreshAction
	 * is set. A refresh animation waiting in startProgressWhenReady is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		AdHelper.loadBanner(this, adViewLayout);
	}

	/**
	 * Cancels any running metadata task and drops the item and service references before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu. Shuffle items leave handled false and also reach the superclass,
	 * and repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Share text comes from the service's now-playing text with a radio uri appended, else
		// from the playlist's current item, else from the app name.
		case R.id.share:
			String nowPlaying = "";

			if (audioService != null && audioService.hasTrack()) {
				String currentTitle = audioService.getNowPlayingText();

				if (currentTitle != null && currentTitle.length() > 0
						&& !currentTitle.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, currentTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();

				if (currentItem != null && currentItem.isRadioStation()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = formatNowPlaying(playlist.getCurrentItem());
			}

			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppColors.getName(this, accentColor));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			startActivity(intent);

			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved before expansion, so refreshAdapter can restore it when
			// the expanded playlist arrives.
			savePlaybackState();

			expandPlaylist();

			String eventName = getEventName();
			String activityName = getActivityTitleForAnalytics();

			handled = true;
			break;

		default:
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		if (!handled) {
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll position and playback state are saved every time the screen goes into the
		// background.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Fills the info dialog each time it is shown: each field's heading, divider and text are
	 * hidden when empty. For the progress dialog it starts the metadata lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String textToShow;

					// An empty title shows the "no title" string instead of a blank line.
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						textToShow = getString(R.string.track_has_no_title);
					} else {
						textToShow = trackInfoTitle;
					}

					titleTextView.setText(textToShow);
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null
						|| trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription == null
						|| trackInfoDescription.length() <= 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted, so it runs after the dialog has laid out its
							// text; an immediate scrollTo would act on an unmeasured view.
							scrollView.post(new Runnable() {

								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}

							});
						}
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Starts the metadata fetch when the progress dialog appears. Streams are fetched over
			// the network unless their uri equals lastBadHtml, in which case the dialog shows
			// empty info. Assets and files read their own tags.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;

						MetadataFetchTask fetchTask = new MetadataFetchTask(
								new Audio219546StreamInfoListener(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					pendingItem = item;

					TrackInfoCallback listener = new Audio219546TrackInfoListener(this, item);

					final String fileUri = item.uri;

					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(listener);
						trackInfoTask = assetTask;

						try {
							String assetPath = fileUri;
							String assetsFolder = (playlist != null ? playlist.folder : null);

							if (assetsFolder != null && !"".equals(assetsFolder)) {
								assetPath = assetsFolder + "/" + fileUri;
							}

							// Opening the descriptor can throw IOException, in which case the
							// catch below falls back to the item's own title and description.
							AssetFileDescriptor assetFd = getAssets().openFd(assetPath);

							assetTask.execute(assetFd);
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingItem = null;

							// The asset cannot be opened, so its own title and description are
							// shown.
							if (handler != null) {
								handler.post(new Audio219546BasicTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask fileTask = new FileMetadataTask(listener);
						trackInfoTask = fileTask;
						// Items that are neither assets nor live streams are read from the file at
						// their uri.
						fileTask.execute(fileUri);
					}
				}
			} else {
				// Nothing to look up: the progress dialog is removed with a failure toast.
				if (handler != null) {
					handler.post(new Audio219546TrackInfoErrorRunnable(this));
				}
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; any mode other
	 * than SEQUENTIAL checks shuffle-on, and an unknown repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		boolean shuffleIsOn = (shuffleMode != Playlist.ShuffleMode.SEQUENTIAL);

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				int[] shuffleModeResId = { R.id.shuffle_mode_off,
						R.id.shuffle_mode_on };

				int selectedShuffleResId = (shuffleIsOn ? shuffleModeResId[1]
						: shuffleModeResId[0]);

				MenuItem selectedShuffleItem = shuffleModeMenu
						.findItem(selectedShuffleResId);
				if (selectedShuffleItem != null) {
					selectedShuffleItem.setChecked(true);
				}
			}
		}

		Playlist.RepeatMode repeatMode = getRepeatMode();

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				int selectedPlaylistRepeatResId;

				switch (repeatMode) {
				default:
				case OFF:
					selectedPlaylistRepeatResId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					selectedPlaylistRepeatResId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					selectedPlaylistRepeatResId = R.id.repeat_mode_all;
					break;
				}

				MenuItem selectedRepeatItem = repeatModeMenu
						.findItem(selectedPlaylistRepeatResId);
				if (selectedRepeatItem != null) {
					selectedRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Grants set the sound for pendingTrackIndex using the type chosen by the request code;
	 * denials and empty results do nothing. The pending values are cleared after every result,
	 * including results passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case REQUEST_SET_NOTIFICATION_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case REQUEST_SET_ALARM_SOUND: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				setRingtoneFromItem(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On returning to an expandable playlist, it expands again if the last status was EXPANDED, or
	 * reloads with the one-day limit if it was SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Audio219546_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_EXPIRATION_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This flag is set just before a configuration change and reset in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll position is captured only while the info dialog is showing; otherwise the
	 * previous trackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView
						.findViewById(R.id.scrollview);

				if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services and registers the three local receivers, each only once. It then redraws
	 * the controls, which show the reset state until the audio connection arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			// The START intent is used only for binding; nothing calls startService with it here.
			Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The track cache is bound; cacheConnection loads this screen's cache and syncs the list.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");

			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = (new SetRingtoneReceiver());
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = (new PlaylistManagerReceiver());
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync before unbinding the cache service, then unbinds and unregisters everything
	 * and clears the cached views, so onStart re-creates all of them.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio219546_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are cleared so the lazy lookups find them again after the next start.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int buttonColor) {
		// -1 means that no background colour came with the swatch, so the controls background is left
		// as it is.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(buttonColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receive notifications from the SetRingtoneService
	 * 
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED adopt the manager's playlist with the
	 * stored modes and sync it to the service, NOT_LOADED falls back to an expansion, and an
	 * expand error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: the service counts as current when it
				// has no playlist or holds the old one, so it is handed the new list below.
				boolean playlistIsCurrent = (audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio219546_PlaylistManager
						.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synced before the adapter refresh, so any autoplay in
					// refreshAdapter compares against the service's updated playlist.
					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved back through the manager right away.
					savePlaylist();

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();

					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing was saved, or what was saved was too old, so the playlist is rebuilt by
				// expanding the resource lists.
				expandPlaylist();
			} else if ("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistIsCurrent = (audioService != null
						&& (audioService.getPlaylist() == null || audioService
						.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio219546_PlaylistManager
						.getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlist = currentPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.galrotia.lagupramukalengkap.Audio219546.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent
						.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// STATUS must be the name of a PlaylistStatus constant, because valueOf throws
					// for any other string; only ERROR_EXPANDING changes the screen.
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(statusText);

					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;

					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
						break;
					}
				}
			}
		}

	}

}
