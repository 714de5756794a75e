/*
 * Drives an audio player screen: it shows a track list in a RecyclerView, sends play, pause, stop,
 * seek and skip commands to a bound AudioService, and mirrors that service's state in the
 * play/pause buttons, seek bar, time labels and track title. onStart binds the audio and cache
 * services and registers three local broadcast receivers, and onStop unbinds the services and
 * unregisters the receivers. The playlist is either built at once from resource arrays or, when it
 * is expandable, loaded, expanded and saved through the playlist manager service, whose broadcasts
 * swap in the new list and hand it to the audio service. After playback or cache changes a
 * CacheSyncTask brings each row's cache state in line with the files on disk and the track now
 * playing, and context-menu actions cover track info, sharing, caching and setting a track as a
 * ringtone, notification or alarm sound.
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
import android.text.format.DateUtils;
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

public class Audio219538 extends AndromoActivity
		implements	PlaylistAdapter.ItemClickListener,
					PlaylistAdapter.ContextMenuListener,
					View.OnClickListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

    /**
     * Applies audio service broadcasts to the player controls, but only while the service holds
     * this activity's playlist as judged by isServicePlayingPlaylist; broadcasts sent while it
     * holds another list are dropped, so the controls keep showing this list's own state. An
     * instance is registered in onStart through the local broadcast manager and unregistered in
     * onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                    intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the exact name of a PlaybackState constant;
                    // Enum.valueOf throws NullPointerException when the extra is missing and
                    // IllegalArgumentException for an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // While a track is preparing, the title is read straight from the service,
                        // the pause button is shown, blinking stops and the position is reset to
                        // the start of the track.
                        case Preparing:
                            if (audioService != null) {
                                String status = audioService.getNowPlayingText();
                                setTrackTitle(status);
                            }
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        // On stop, a non-null title other than the no-track text is blanked, while
                        // the no-track text itself is left in place. Example: a title of "Song A"
                        // becomes "", but a title equal to the no_track string stays as it is.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopTimeBlinking();
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    setTrackTitle("");
                            }
                            break;
                        // refreshPlaybackUi reloads duration, position and title from the service,
                        // and on a playing service it also starts the once-a-second progress loop.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopTimeBlinking();
                            break;
                        // A pause leaves the position where it is and makes the current time label
                        // blink until the next state change stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startTimeBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows, because each row shows its track's
                    // playing state, and then starts a fresh cache sync so the cached, playing and
                    // paused markers follow the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    syncCache();
                } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the duration that refreshPlaybackUi
                        // sets as the seek bar's maximum.
                        int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                    // A null or empty text is shown as the no-track string. When the service is
                    // stopped and the current title is something other than that string, the title
                    // is blanked instead of taking the new text; example: title "Song A", stopped
                    // service, broadcast "Song B" gives an empty title.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track)))
                                    nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                    // A broadcast error replaces the track title; an error broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }


    /**
     * Metadata displayed in the track info dialog
     */
    String trackInfoTitle;
    /**
     * Track info texts are filled by showTrackInfo or by the metadata listeners, saved in
     * onSaveInstanceState, restored in onCreate and written into the dialog by onPrepareDialog.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * Vertical scroll offset of the track info dialog; it is read from the dialog when the
	 * instance state is saved and applied again by a posted scrollTo in onPrepareDialog when the
	 * description section is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Root of the track info dialog layout; onCreateDialog replaces it each time that dialog is
	 * created, and onPrepareDialog and onSaveInstanceState look the dialog's child views up
	 * through it.
	 */
	private View trackInfoView;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppColors, and both share actions pass it
	 * to AppColors.getName to build the fallback share text.
	 */
	int listeningAccentColor = -1;

	private static boolean enabledByDefault = true;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists; it is saved across
	 * recreation and compared with the no-track string to decide whether a new title may replace
	 * the current one.
	 */
	private String statusText;
	/**
	 * Replaced in applyThemeColors by the toolbar text color or the toolbar theme's text color;
	 * used for the transport buttons, title and time labels, and for active shuffle and repeat
	 * indicators.
	 */
	private int accentColor = -536870913;
	/**
	 * Tint for inactive shuffle and repeat indicators; applyThemeColors starts it at accentColor
	 * and replaces it with the theme's secondary text color when the toolbar theme resolves.
	 */
	private int iconTintColor = -536870913;
	/**
	 * Background of the player controls; only a swatch color other than -1 reaches this field, in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private ProgressTracker progressTracker;
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * Receive bound service state, playlist, current track
	 * and playing state.
	 */

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Called on the main thread once bindService from onStart or playTrack succeeds; it takes
        // the service reference, syncs the controls and playlist with it, and runs any pending
        // auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceReference read; a null result is
            // allowed for by the null checks below, while a binder of another type would throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                // A service that was already paused on this list before binding starts the
                // blinking here, so the paused look does not depend on receiving a new state
                // broadcast.
                if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    startTimeBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, null or of size zero, is given this activity's list with
                // auto-play off and a start position of 0, so binding alone does not start
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service doesn't have a playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // A service list that is not the same as ours is left untouched, so whatever
                    // the service is playing from another list keeps playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of this playlist and
                        // update the adapter
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes precedence over autoPlayPending, and both are cleared so a
                // later reconnect doesn't start playback again. As in refreshAdapter, this path
                // plays only when the service is stopped, or paused on another playlist.
                boolean serviceIdle = audioService.isStopped() ||
                    audioService.isPaused() && ! playlist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack 3 with the service stopped plays track 3; with the
                // service paused on this same list nothing plays, yet the request is still
                // cleared.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Make sure the indicators are correct
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service is unexpectedly disconnected,
            // not when our client unbinds.
            serviceBound = false;
        }
    };

	/**
	 * Connection to the cache service; once connected it names the cache files the service should
	 * use and starts the first cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Like the audio connection, the binder is expected to be a ServiceBinder whose
			// reference leads to the AudioCacheService.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// Tell the cache service which files it should maintain
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219538_cache.dat");
            // The sync is started here because CacheSyncTask skips all its work while
            // audioCacheService is still null.
            syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service is unexpectedly disconnected,
			// not when our client unbinds.
			cacheServiceBound = false;
			progressTracker = null;
		}
	};

	/**
	 * Set on connect and cleared on an unexpected disconnect or in onStop; onStart binds the cache
	 * service only while it is false.
	 */
	private boolean cacheServiceBound;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * -1 means no sound request is waiting. This and pendingItemIndex are set together by
	 * requestRingtoneSet and requestWriteSettingsPermission and reset together to -1 when the
	 * request finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Whether the first track should start playing once the
	 * playlist and the service are both available.
	 */

	private boolean autoPlayPending;
 
	/**
	 * Task that syncs the cached item state of the playlist
	 * items with the cache service and the audio service.
	 */

	private CacheSyncTask syncTask;

/**
 * Runs on a background thread and corrects each playlist item's record in the cache service: it
 * clears or sets the cached flag by checking the file on disk, starts queued downloads, stops
 * stale PLAYING or STREAMING marks and marks the track the service is playing. doInBackground
 * returns whether any record was written, and onPostExecute then redraws the list on the UI
 * thread. The activity field must be set before execute, which syncCache does, and the walk stops
 * early once the task is cancelled.
 */
final class CacheSyncTask extends AsyncTask<Integer, Void, Boolean> {
	Audio219538 activity;

	@Override

	protected Boolean doInBackground(Integer... params) {
		boolean updated;

		// Becomes true as soon as any cache record is changed; it decides whether onPostExecute
		// redraws the rows.
		updated = false;

		// Without a playlist or a bound cache service the task does nothing and reports no change.
		if (activity.playlist != null &&
			activity.audioCacheService != null) {

			boolean networkAccessAllowed;
			boolean downloadingAllowed;
			int playlistLength;

			// Both policy flags are read once per run, so a policy change during the walk only
			// takes effect on the next sync.
			networkAccessAllowed = NetworkPolicy.isAllowed();
			downloadingAllowed = NetworkPolicy.isDownloadingAllowed();

			if (activity.audioService != null) {
				boolean playingPlaylist;
				AudioItem playingItem;

				// Only when the service holds this same list can a row be the playing one;
				// otherwise a placeholder item is compared, and every later use of itemPlaying is
				// also guarded by playingPlaylist.
				playingPlaylist = activity.playlist.isSameAs(
														activity.audioService.getPlaylist());

				if (playingPlaylist) {
					playingItem = activity.audioService.getCurrentItem();
				}
				else {
					playingItem = AudioItem.empty();
				}

				playlistLength = activity.playlist.size();

				// isCancelled is checked before each item, so a sync cancelled by syncCache or
				// onStop stops part way; records already corrected stay corrected.
				for (int i = 0; i < playlistLength && ! isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);

					if (item != null) {
						String itemUrl = item.uri;
						boolean itemPlaying = item.matches(playingItem);

						// Items the cache service has no record for skip the cache checks but can
						// still be marked as playing further down.
						if (activity.audioCacheService.isAvailable(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

							// Verify that the item's cached state is still valid

							if (cacheItem.cached) {
								// A cached flag is kept only when network access is allowed and
								// the file is found through isCachedFilePresent; if either fails,
								// the flag is cleared and the run counts as an update.
								boolean cacheFileExists = (
									networkAccessAllowed &&
									activity.isCachedFilePresent(cacheItem.fileName));

								if ( ! cacheFileExists) {
									activity.audioCacheService.setCachedFlag(itemUrl, false);

									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download without the cached flag is settled here: the
								// flag is set when its file is present, and otherwise the status
								// falls back to NONE. Both outcomes count as an update.
								boolean cacheFileExists = (
									networkAccessAllowed &&
									activity.isCachedFilePresent(cacheItem.fileName));

								if (cacheFileExists) {
									activity.audioCacheService.setCachedFlag(itemUrl, true);
								}
								else {
									// Downloaded, but the file is gone
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}

								updated = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// Start queued downloads if downloading is allowed

							if (downloadingAllowed &&
								 cacheState == CacheItem.CacheState.QUEUED) {

								if (item.isDownloadable() && ! item.type.isLiveStream()) {
									activity.audioCacheService.download(item.uri);
								}
							}

							// If item was PLAYING or STREAMING, stop if not still
							// playing or streaming
							
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
									 cacheState == CacheItem.CacheState.STREAMING) &&
									 ( ! playingPlaylist || ! itemPlaying)) {
								activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}

						// If playing the item from the playlist, show its
						// playback state

						if (playingPlaylist && itemPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(
																itemUrl,
																CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setStatus(
																itemUrl,
																CacheItem.CacheState.PLAYING);
								}
								updated = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(
															itemUrl,
															CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			}
			else {
				// Without a bound audio service only the file checks run; queued downloads and
				// playing marks are left for a sync made with the service connected.
				playlistLength = activity.playlist.size();

				for (int i = 0; i < playlistLength && ! isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);

					if (item != null) {
						String itemUrl = item.uri;

						if (activity.audioCacheService.isAvailable(itemUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);

							if (cacheItem.cached) {
								boolean cacheFileExists = (
									networkAccessAllowed &&
									activity.isCachedFilePresent(cacheItem.fileName));

								if ( ! cacheFileExists) {
									activity.audioCacheService.setCachedFlag(itemUrl, false);

									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheFileExists = (
									networkAccessAllowed &&
									activity.isCachedFilePresent(cacheItem.fileName));

								if (cacheFileExists) {
									activity.audioCacheService.setCachedFlag(itemUrl, true);
								}
								else {
									activity.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
								}

								updated = true;
							}
						}
					}
				}
			}
		}

		// true means at least one record was written during this run.
		return new Boolean(updated);
	}

	@Override

	protected void onCancelled() {
	}

	@Override

	protected void onPostExecute(Boolean updated) {
		// Only a run that wrote a record redraws the list; a run that changed nothing leaves the
		// rows as they are.
		if ( ! isCancelled() && updated) {
			if (activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}; // end CacheSyncTask

	private int displayRotation = -1;

	/**
	 * If not negative, auto-play the specified track index
	 * when the playlist and the service are available.
	 */

	private int autoPlayTrack = -1;

	/**
	 * If true, the playlist is managed by Audio219538_PlaylistManager.
	 */

	private boolean playlistExpandable;

	/**
	 * Set when the system asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop;
	 * serviceBinding marks that bindService has been called, so onStart does not bind a second
	 * time, and onStop clears it together with serviceBound.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;

	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists
	 * and it is saved across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Set when refresh progress should show but the refresh menu item does not exist yet;
	 * onCreateOptionsMenu applies and clears it.
	 */
	private boolean showRefreshProgress;
	private MenuItem refreshMenuItem;

	/**
	 * The four allow flags gate the ringtone, notification, alarm and share options both when the
	 * context menu is built and when one of its items is chosen.
	 */
	private boolean ringtoneAllowed = true;

	private boolean notificationSoundAllowed = true;

	private boolean alarmSoundAllowed = true;

	private boolean shareAllowed = true;

	private boolean shareMenuVisible = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * One Toast is created lazily and reused by showToast, so a new message replaces the text of
	 * the one already showing.
	 */
	private Toast toast = null;
	private boolean timeBlinkVisible = false;
	/**
	 * The Handler is created with the activity on the main thread, so runnables posted to it run
	 * on the UI thread after the current call returns.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Blinks the current time view while playback is paused.
	 */

	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the current flag and then flips it, so successive ticks alternate
			// VISIBLE and INVISIBLE; the tick rate is set by BlinkController, started on pause and
			// stopped on play, prepare or stop.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = ! timeBlinkVisible;
			}
		}
	});

	/**
	 * True while the track info dialog holds data to show; its OK button and cancel clear it, and
	 * it is saved so a recreated activity refills the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose metadata the loading dialog is fetching; set before
	 * showDialog(LOAD_TRACK_INFO_DIALOG) and cleared when the fetch ends, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch, kept so that cancelling the loading dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with stream uris by isLastHtmlChanged and saved across recreation; being volatile,
	 * a read sees the latest write made on any thread.
	 */
	volatile String lastBad7Html;

	/**
	 * True only for a non-null value that differs from lastBad7Html; the field itself is not
	 * updated. Example: with lastBad7Html null, any non-null uri gives true, which makes
	 * onPrepareDialog start a stream metadata fetch.
	 */
	private boolean isLastHtmlChanged(String currentHtml) {
		return (
			currentHtml != null &&
			! currentHtml.equals(lastBad7Html)
		);
	}

	/**
	 * Receive results of ringtone set service intents.
	 */

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			}
			else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Receive results of Audio219538_PlaylistManager.
	 */

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			// PLAYLIST_LOADED: the saved list replaces ours, takes the saved repeat and shuffle
			// modes, is handed to the audio service, shown and saved again.
			if ("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				boolean activeListIsService;

				// Decided before playlist is replaced: it stays true only when a service exists
				// and holds either no list or one that is the same as the old list, and it is
				// false when there is no service.
				activeListIsService = true;

				if (audioService == null ||
					audioService.getPlaylist() != null &&
					! audioService.getPlaylist().isSameAs(playlist)) {

					activeListIsService = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// The loaded list is read from the manager's static holder, not from the broadcast
				// intent; when that holder is empty the current list is kept unchanged.
				Playlist loadedPlaylist = Audio219538_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateIndicators();
					// Make sure the changes are saved
					savePlaylist();

					if (activeListIsService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// The controls are refreshed after the swap because isServicePlayingPlaylist
					// now compares the service's list with the new one.
					refreshPlaybackUi();

					if (audioService != null) {
						if (isServicePlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
							startTimeBlinking();
					}
				}
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// No usable saved list, so the list is rebuilt from resources through the manager;
				// expandPlaylist also shows refresh progress.
				expandPlaylist();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// PLAYLIST_EXPANDED follows the same steps as PLAYLIST_LOADED, except that the
				// list is not saved again here and the refresh progress is hidden even when the
				// manager returns no list.
				boolean activeListIsService;

				activeListIsService = true;

				if (audioService == null ||
					audioService.getPlaylist() != null &&
					! audioService.getPlaylist().isSameAs(playlist)) {

					activeListIsService = false;
				}

				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio219538_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateIndicators();
					if (activeListIsService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshMenuProgress();
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			}
			else if ("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
					String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
					if (status != null) {
						// The STATUS extra must be a PlaylistStatus name; only an expand error
						// hides the refresh progress, while save and load errors leave the screen
						// unchanged.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshMenuProgress();
							break;
						default:
							break;
						}
					}
				}
			}
	}

	/**
	 * Fill in the track info dialog, or start fetching the
	 * metadata for the progress dialog.
	 * @param infoDialogId The ID passed when we construct the
	 * Dialog.
	 */

	@Override

	protected void onPrepareDialog(final int infoDialogId, Dialog dialog) {
		super.onPrepareDialog(infoDialogId, dialog);
		// Android calls this each time a managed dialog is shown, after onCreateDialog on first
		// use, so both dialogs are filled from the current fields on every show.
		if (infoDialogId == TRACK_INFO_DIALOG) {
			// The dialog is filled only while showingTrackInfo is set; once OK or cancel has
			// cleared it, the views keep whatever they last showed.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = null;
						if (trackInfoTitle != null && trackInfoTitle.length()>0) {
							title = trackInfoTitle;
						}
						else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					// Each optional section has a heading, a divider line and a text view; all
					// three are shown for a non-empty value and set to GONE for null or empty, so
					// no blank section remains.
					View headingView;
					View lineView;
					TextView dataView;

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length()>0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoArtist);
							dataView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (dataView != null) dataView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length()>0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoAlbum);
							dataView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (dataView != null) dataView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length()>0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoYear);
							dataView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (dataView != null) dataView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length()>0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoShoutcast);
							dataView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (dataView != null) dataView.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					dataView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length()>0) {
						if (headingView != null) headingView.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (dataView != null) {
							dataView.setText(trackInfoDescription);
							dataView.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog has been laid out,
							// when the scroll view knows its content height; the offset comes from
							// trackInfoScrollY.
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView theScrollView = scrollView;
								// Restore the saved scroll position
								theScrollView.post(new Runnable() {
									@Override
									public void run() {
										theScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (headingView != null) headingView.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (dataView != null) dataView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (infoDialogId == LOAD_TRACK_INFO_DIALOG) {
			// The item was stored in pendingTrackItem before showDialog; live streams get stream
			// statistics through MetadataFetchTask, other items get tag metadata from an asset or
			// from a file or URL.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (isLastHtmlChanged(trackItem.uri)) {
						// Get metadata from the stream
						pendingTrackItem = trackItem;
						MetadataFetchTask task = new MetadataFetchTask(new Audio219538StreamInfoListener(this, trackItem));
						metadataTask = task;
						task.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, TrackResult.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;

					final TrackInfoCallback handler = new Audio219538TrackInfoListener(this, trackItem);

					// Asset paths are relative to the playlist's folder when it has one: folder
					// "music" and uri "a.mp3" open "music/a.mp3", while a null or empty folder
					// leaves the uri as it is.
					if (trackItem.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(handler);
						metadataTask = task;
						try {
							String trackUri = trackItem.uri;
							String audioResourceFolder = (playlist != null) ? playlist.folder : null;
							if (audioResourceFolder != null &&
								! "".equals(audioResourceFolder)) {
								trackUri = audioResourceFolder + "/" + trackUri;
							}
							AssetFileDescriptor afd =
								getAssets().openFd(trackUri);

							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException e) {
							// If the asset can't be opened, the request is dropped and the item's own
							// title and description are shown. The call is posted so it runs after
							// onPrepareDialog returns.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Audio219538BasicTrackInfoRunnable(this, trackItem));
							}
						}
					}
					else {
						// Non-asset items go to FileMetadataTask with the uri as given, without
						// the folder prefix used for assets.
						final FileMetadataTask task = new FileMetadataTask(handler);
						metadataTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
				// With no pending item the loading dialog is removed, with a failure toast. The
				// removal is posted so it doesn't happen while that dialog is being prepared.
				if (uiHandler != null) {
					// The error runnable receives only the activity, so no item or task is
					// involved in this path.
					uiHandler.post(new Audio219538TrackInfoErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Clean up references to the metadata task and the service.
	 */

	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled with interruption allowed, and the pending item and
		// service reference are dropped; unbinding the services is left to onStop.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The names of the parent activity classes come from the activity_000_classes string
		// array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The write-settings screen reports back here; the permission is checked directly rather
		// than through resultCode. When granted and a request is parked, the sound request
		// resumes; when refused, the parked request is dropped.
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Start pending ringtone operation
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestRingtoneSet(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override

	protected boolean isDetailActivity() {
		return false;
	}

	@Override

	protected boolean isParentReachable() {
		return parentActivityChecker.isReachable(this, "material");
	}

	@Override

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override

	protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {

		// -1 means no swatch color: the controls keep their background, but theme colors are still
		// applied with the given text color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			// Use the toolbar color for the player controls
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(toolbarTextColor);
	}

	@Override

	protected void onUserLeaveHint() {
	}

	@Override

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Ends the metadata request.
	 */
	void resetTrackInfoState() {
		metadataTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Turns the track info texts that are not set into empty ones.
	 */
	void prepareTrackInfoDisplay() {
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
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clear the pending metadata request and show the track
	 * info dialog with the given metadata.
	 */

	void showTrackInfo(final AudioItem trackItem,
							   final TrackResult trackResult) {
		// The request is finished before the dialog appears, so cancelling the loading dialog from
		// now on finds no task and leaves that dialog alone.
		metadataTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) {
			// Posting puts the dialog swap on the UI thread after the current call returns, which
			// matters when this is called from inside onPrepareDialog for the loading dialog.
			uiHandler.post(new Runnable() {
				@Override

				public void run() {
					removeDialog(LOAD_TRACK_INFO_DIALOG);

					String shoutcastInfo;

					// A result counts as missing when it is null or is the very object returned by
					// TrackResult.empty(), compared by reference.
					if (trackResult != null && trackResult != TrackResult.empty()) {

						String nl = System.getProperty("line.separator");

						// Example: item title "Radio X" and song title "Song Y" give "Radio X", an
						// empty line, then "Song Y"; an empty song title leaves just the item
						// title.
						if (trackResult.getSongTitle().length() > 0) {
							trackInfoTitle = (trackItem.title + nl + nl + trackResult.getSongTitle());
						}
						else {
							trackInfoTitle = trackItem.title;
						}

						int statusId;
						// A non-zero status shows the online text and zero the offline text.
						if (trackResult.status != 0) {
							// Stream is online
							statusId = R.string.metadata_status_online;
						}
						else {
							statusId = R.string.metadata_status_offline;
						}

						// The stream info is five lines joined with the platform line separator:
						// status, current listeners out of the maximum, peak, maximum and bitrate.
						shoutcastInfo = (
							getString(statusId) +
							nl +
							getString(
								R.string.metadata_current_listeners,
								trackResult.currentListeners,
								trackResult.maxListeners) +
							nl +
							getString(
								R.string.metadata_peak_listeners,
								trackResult.peakListeners) +
							nl +
							getString(
								R.string.metadata_max_listeners,
								trackResult.maxListeners) +
							nl +
                            getString(R.string.metadata_bitrate,
                                    trackResult.bitrate));
					}
					else {
						trackInfoTitle = trackItem.title;
						shoutcastInfo = "";
					}

					// This path empties artist, album and year, so those sections are hidden; the
					// description comes from the item itself and the dialog opens scrolled to the
					// top.
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					isLastHtmlChanged(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text. A titled item gives "title (album, artist, year)" with only the parts
	 * present, plus the uri after a space for remote items; an untitled item gives its uri alone.
	 * Example: title "Song", artist "Ann", year "1999" and no album give "Song (Ann, 1999)". The
	 * text is passed through the listening_to format in every case, including when it is empty.
	 */
	private String describeTrack(AudioItem trackItem) {
		String trackDescription = "";
		if (trackItem != null) {
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = trackItem.album;
				String trackArtist = trackItem.artist;
				String trackYear = trackItem.year;
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasArtist) {
							trackTitle += ", " + trackArtist;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (hasArtist) {
						trackTitle += trackArtist;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					}
					else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				if (trackItem.isRemote()) {
					if (trackTitle.length() > 0)
						trackTitle += " ";

					trackTitle += trackItem.uri;
				}
				trackDescription = trackTitle;
			}
			else {
				trackTitle = trackItem.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					trackDescription = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Resolves the accent color, either the given toolbar text color or, for -1, the toolbar
	 * theme's text color, and an icon tint from the theme's secondary text color. The accent goes
	 * to play, pause, prev, next, the title and both time labels, and the tint to the shuffle and
	 * repeat indicators. When the theme does not resolve, the earlier accent color stays in use.
	 */
	private void applyThemeColors(int toolbarTextColor) {

		// Accent color

		if (toolbarTextColor != -1) {
			accentColor = toolbarTextColor;
		}
		else {
			// Use the foreground color of the toolbar theme
			int themeForAccentColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeForAccentColor != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeForAccentColor));
			}
		}

		// Icon tint color

		iconTintColor = accentColor;

		// The tint starts as the accent color and is replaced only when the toolbar theme
		// attribute resolves to a style.
		int themeForIconTint = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeForIconTint != 0) {
			iconTintColor = ThemeUtils.getSecondaryTextColor(
									ThemeUtils.obtainStyle(this, themeForIconTint),
									accentColor);
		}

		// Play button

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause button

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}

		// Prev button

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Next button

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle indicator

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat indicator

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	@Override

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio219538_activity_title);
	}

	@Override

	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play first hands our playlist to the service, so pressing it takes the service over
			// from whatever list it held, and then starts the list's current index, or 0 when
			// there is no list.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					else {
						trackIndex = 0;
					}
					playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();

					getActivityTitleForAnalytics();

				}
			}
			else if (id == R.id.pause) {
				// Pause and stop are sent by intent whenever the service is known, whichever list
				// it currently holds.
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev) {
				// Forward to the service only if it is playing this
				// activity's playlist

				if (isServicePlayingPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					// With the service not on this list, prev only moves the list's current index
					// and redraws the rows; nothing starts playing.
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
			}
			else if (id == R.id.next) {
				// Forward to the service only if it is playing this
				// activity's playlist

				if (isServicePlayingPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					// As with prev, next without the service on this list moves the index with a
					// MANUAL advance reason and redraws; no track plays.
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved preference rather than the playlist field, so the
				// stored mode decides the next state.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode at each step.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override

	public boolean onContextItemSelected(MenuItem item) {
		// Context items carry the track index as their item id and the action as their group id;
		// groups 1 to 4 and 6 match the GROUP_ constants used when the menu is built.
		int itemIndex = item.getItemId();

		if (itemIndex != -1) {
			int groupId = item.getGroupId();
			boolean userAction = false;
			switch (groupId) {
			case 1: // ringtone
				// Setting a sound needs the write-settings permission first; without it the
				// request is parked and the user is asked to open the system settings screen, and
				// onActivityResult resumes it.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSet(RINGER_PERMISSION_REQUEST_CODE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(RINGER_PERMISSION_REQUEST_CODE, itemIndex);
					}
				}
				break;
			case 2: // notification
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSet(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, itemIndex);
					}
				}
				break;
			case 3: // alarm
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestRingtoneSet(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemIndex);
					}
					else {
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, itemIndex);
					}
				}
				break;
			case 4: // share
				if (shareAllowed) {
					Intent sharing = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							String trackTitle = describeTrack(audioItem);

							if (trackTitle.length()==0) {
								trackTitle = getString(
														R.string.listening_to,
														AppColors.getName(this, listeningAccentColor));
							}
							sharing = new Intent(android.content.Intent.ACTION_SEND);
							sharing.setType("text/plain");
							sharing.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
						}
						else {
							Toast.makeText(
							  this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								 .show();
						}
					}
					else {
						Toast.makeText(
						  this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
					if (sharing != null) {
						startActivity(sharing);
					}
				}
				break;
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						boolean fromSHOUTcast = audioItem.type.isLiveStream();
						// The item is stored in pendingTrackItem before showDialog, because
						// onPrepareDialog for the loading dialog reads it from there.
						pendingTrackItem = audioItem;
						showDialog(LOAD_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11: // stream
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Stream-then-play: a PendingIntent that plays this index in the audio
						// service, with the list id, manager prefix, title and a PendingIntent
						// that reloads the saved list, goes to the cache service as the download's
						// autoplay action. Each PendingIntent gets its own request code from
						// IdGenerator, so it does not match an earlier one built from an equal
						// intent.
						int requestId = IdGenerator.next();

						Playlist currentPlaylist = this.playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219538_PlaylistManager.getActionPrefix());

						if (trackTitle != null && ! trackTitle.isEmpty()) {
							playIntent.putExtra(
								"com.galrotia.lagupramukalengkap.extra.TITLE",
								trackTitle);
						}

						Intent loadPlaylist = Audio219538_PlaylistManager.buildLoadIntent(this, "Audio219538_playlist.json");

						playIntent.putExtra(
						  "com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
						  PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

						PendingIntent autoplayIntent =
							PendingIntent.getService(this, requestId, playIntent, 0);

						if (autoplayIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent, and startService starts the cache
							// service if it is not running.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent startDownload = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startDownload.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
								startDownload.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
								startDownload.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(startDownload);
							}
							userAction = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								 .show();
						}
					}
				}
				break;
			case 12: // cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Caching downloads the file with autoplay off, directly or through the
						// DOWNLOAD intent when the service is not bound.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						}
						else {
							Intent startDownloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startDownloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
							startDownloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
							startService(startDownloadIntent);
						}
					}
				}
				break;
			case 13: // uncache
				// Cancelling a download needs the bound cache service; with it unbound this choice
				// does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // start-play
			case 15: // cached-play
				// Groups 14 and 15 both start the chosen track through playTrack.
				playTrack(itemIndex);
				userAction = true;
				break;
			case 16: // cached-pause
				// Pause acts only when the service holds this list and the chosen row is its
				// current track.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent cachedPauseIntent;
						cachedPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(cachedPauseIntent);
					}
				}
				break;
			case 17: // cached-stop
				// Stop follows the same rule as pause: the service must hold this list and the row
				// must be its current track.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent cachedStopIntent;
						cachedStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(cachedStopIntent);
					}
				}
				break;
			case 18: // rewind
				if (audioService != null && playlist != null) {
					// The current track is sought to 0 in the service and its stored progress
					// reset; another track only has its stored progress reset, which needs the
					// cache service. The rows are redrawn only when one of the two happened.
					boolean currentTrackRewound = false;
					boolean otherTrackRewound = false;
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
						}
						currentTrackRewound = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
						otherTrackRewound = true;
					}

					if (currentTrackRewound || otherTrackRewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Deletion goes to the bound cache service directly, or as a DELETE
							// intent when it is not bound.
							audioCacheService.delete(audioItem.uri);
						}
						else {
							Intent deleteDownloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteDownloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
							startService(deleteDownloadIntent);
						}
					}
				}
				break;
			default:
				// Unknown groups are passed to the superclass; every handled group returns true,
				// even when its action found nothing to do.
				return super.onContextItemSelected(item);
			}

			if (userAction) {
				getAnalyticsEventName();

				getActivityTitleForAnalytics();
			}

			return true;
		}

		// An item id of -1 carries no track index, so the superclass handles it.
		return super.onContextItemSelected(item);
	}

	/**
	 * Initialize UI and playlist data structures.
	 */

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The broadcast manager is obtained before any receiver is registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219538_activity_title);

		// Music player controls

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The player controls layout is inflated into the stub; with an inflated id of -1 the
		// inflated layout keeps its own id, and the stub is hidden when nothing was inflated.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause buttons are cached in fields because updatePlayPauseButtons toggles them
		// often; the other buttons only need their click listener.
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
		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Track list

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// The layout must contain R.id.recycler, since this and many later methods use
		// recyclerView without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (listeningAccentColor == -1) {
			listeningAccentColor = AppColors.getAccentColor(this);
		}

		boolean trackInfoPending = false;
		// A saved pendingTrackItem means a metadata fetch was under way; trackInfoPending then
		// makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoPending = true;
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
				setTrackTitle(statusText);
			}

			showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean restartedFromNotification = false;

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 means no track was requested by the start intent.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

			restartedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-playing the first track is wanted only on a fresh start that did not come from the
		// notification; a recreated activity or a notification tap leaves playback as it is.
		autoPlayPending = savedInstanceState == null && ! restartedFromNotification;

		// While the manager is already loading or expanding, no new load starts here; the list
		// arrives through PlaylistManagerReceiver.
		boolean playlistManagerRunning = Audio219538_PlaylistManager.isLoadingOrExpanding(this);
		if ( ! playlistManagerRunning) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219538_track_types, R.array.Audio219538_track_files);

			if (playlistExpandable) {
				// Let the PlaylistManager service load the playlist
				needRefresh = true;
				// A maximum age of one day is passed normally, and 0 while the track info dialog
				// is showing or being fetched.
				long maxAgeMilliseconds = 0L;
				if ( ! this.showingTrackInfo && ! trackInfoPending) {
					maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMilliseconds);
			}
			else {

				// Build the playlist from the track resources

				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Id, source, owner and saved modes must stay equal to those set in expandPlaylist,
				// so both routes build lists with the same identity. The owner is the activity's
				// class name.
				playlistExpander.id = "Audio219538/playlist_698021_495624_219538";

				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(
					this,
					R.array.Audio219538_track_files,
					R.array.Audio219538_track_titles,
					R.array.Audio219538_track_descriptions,
					R.array.Audio219538_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getSavedShuffleMode();
				resourceExpander.repeatMode = getSavedRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// The list is built on the spot, so the adapter is set at once; with no service
				// bound yet, refreshAdapter leaves auto-play to onServiceConnected.
				playlist = resourceExpander.build();

				refreshAdapter();
			}
		}
		else {
			// On a fresh start the expandable flag is computed from the resources; after
			// recreation the saved value is kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219538_track_types, R.array.Audio219538_track_files);
			}

			if (Audio219538_PlaylistManager.isExpanding(this)) {
				// Playlist update is in progress; show progress
				showRefreshMenuProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// The display rotation at creation time is recorded in displayRotation.
			displayRotation = display.getRotation();
		}

		// Colors are applied once with -1, meaning no toolbar text color yet; onToolbarSwatchReady
		// applies them again when a swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Called when showDialog() is called.
	 */

	@Override

	protected Dialog onCreateDialog(final int infoDialogId) {
		switch (infoDialogId) {
		case TRACK_INFO_DIALOG:
			final Dialog trackInfoDialog;

			// The view is replaced each time the dialog is created, so trackInfoView points at the
			// views of the dialog now in use.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(
				android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear showingTrackInfo, so onPrepareDialog stops
						// refilling the dialog and the saved state marks it closed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(
				new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			return trackInfoDialog;
		case LOAD_TRACK_INFO_DIALOG:
			final ProgressDialog loadTrackInfoDialog;
			loadTrackInfoDialog = new ProgressDialog(this);
			loadTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			loadTrackInfoDialog.setIndeterminate(true);
			loadTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the loading dialog stops the fetch only while a task is running;
					// removeDialog then drops the dialog so the next show creates it fresh.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(LOAD_TRACK_INFO_DIALOG);
					}
				}
			});
			return loadTrackInfoDialog;
		default:
			break;
		}
		return super.onCreateDialog(infoDialogId);
	}

	@Override

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists; its reference lets progress be shown
		// on it, and a progress request made before the menu existed is applied now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showRefreshProgress) {
				showRefreshMenuProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override

	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio checks follow the saved modes each time the menu is prepared.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();

	@Override

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;
		case R.id.share:
			// Share text order: the service's now-playing text, unless it is the no-track text,
			// plus the uri of a remote current item; otherwise the described current row of our
			// list; and when both are empty, the listening_to text with the accent color's name.
			String trackTitle = "";
			if (audioService != null && audioService.hasTrack()) {
				String audioItemTitle = audioService.getNowPlayingText();
				if (audioItemTitle != null && audioItemTitle.length() > 0 &&
					! audioItemTitle.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, audioItemTitle);
				}

				AudioItem trackItem = audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}

					trackTitle += trackItem.uri;
				}
			}
			else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackTitle = describeTrack(playlist.getCurrentItem());
				}
			}
			if (trackTitle.length() == 0) {
				trackTitle = getString(R.string.listening_to, AppColors.getName(this, listeningAccentColor));
			}
			Intent sharing = new Intent(android.content.Intent.ACTION_SEND);
			sharing.setType("text/plain");
			sharing.putExtra(
				  android.content.Intent.EXTRA_TEXT,
				  trackTitle);
			startActivity(sharing);
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the rebuild so that refreshAdapter scrolls back to
			// it afterwards.
			savePlaybackState();
			expandPlaylist();
			getAnalyticsEventName();

			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// The repeat choices count as handled only when a playlist exists; otherwise the
			// superclass gets the item.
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
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		if ( ! handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Save the list position and playback state.
	 */

	@Override
	protected void onPause() {
		super.onPause();

		// The first fully visible row, the playback state and the current track are written to the
		// activity's preferences.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Check with the playlist manager whether the playlist
	 * needs to be expanded or reloaded.
	 */

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are checked: status EXPANDED rebuilds the list from resources,
		// SAVED reloads it with a one-day maximum age, and any other status leaves the list as it
		// is.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus = Audio219538_PlaylistManager.getStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBad7Html);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise the key is
		// omitted and onCreate reads 0.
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

		savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Bind the audio service and register the broadcast
	 * receivers.
	 */

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerMode = PodcastPreferences.getPlayerType(this);

		// serviceBinding keeps a second bind from being issued while one made here or by playTrack
		// has not been undone by onStop.
		if ( ! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent audioIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound as well; cacheConnection hands it this activity's cache file
		// and syncs the list.
		if ( ! cacheServiceBound) {
			// The cache service is bound whenever this activity is started and not yet bound to
			// it.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop nulls
		// the fields, so each start registers each receiver once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// The controls are updated with whatever service reference is held now; onServiceConnected
		// refreshes them again once the bind completes.
		refreshPlaybackUi();
	}

	/**
	 * Save the playlist if needed, unbind the service and
	 * unregister the broadcast receivers.
	 */

	@Override
	protected void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable && ! Audio219538_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound, since the task reads
		// that service.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The title view and seek bar are forgotten here and looked up again on the next update.
		trackTitleView = null;
		seekBar = null;

		// Refresh progress is hidden on stop; onRestart or onCreate starts it again when an expand
		// is still running.
		hideRefreshMenuProgress();
	}

	/**
	 * Update UI to current service state.  
	 */

	private void refreshPlaybackUi() {

		// Progress seek bar position and current time TextView

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// All updates hang on the seek bar: without it in the layout nothing changes. With the
		// service on this list the bar is enabled and synced; otherwise the panel is reset to the
		// no-track state.
		if (seekBar != null) {
			boolean serviceActive = audioService != null && isServicePlayingPlaylist();
			if (serviceActive) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The bar's maximum is the track duration, so progress values are positions in
					// the same unit.
					seekBar.setMax(audioService.getDuration());

					// Don't overwrite a status text other than "no track"
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getPosition();
					// -1 means the position is unknown; the bar and label then show the start.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Total playback time TextView

					int totalTime = audioService.getDuration();
					// -1 means the duration is unknown, shown as 0:00.
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}

					// Progress updater

					if (audioService.isPlaying()) {
						// Starts the one-second progress loop; progressUpdater reposts itself
						// while the service plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Dragging seeks the service only while it holds this list, and the time label
				// follows the drag in both cases; programmatic progress changes are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override

					public void onProgressChanged(
											SeekBar seekBar, 
											int progress,
											boolean fromUser) {
						// Update the time if user drags the slider
						if (fromUser && audioService != null) {
							// Tell the service where to seek to
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Play and pause buttons

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// With no service or another list in the service, the bar is disabled, times reset
				// to 0:00, the title shows the no-track text and the rows are redrawn without a
				// playing mark.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.string.no_track));

				stopTimeBlinking();

				// Mark all items as not currently playing

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; a layout without it makes the call a no-op.
	 */
	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Puts the bar and current time back to the start, looking the bar up if onStop had cleared
	 * it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * SHUFFLE only gives the icon the accent tint and keeps the drawable already set; SEQUENTIAL
	 * and any other mode restore the shuffle icon with the muted tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Update playlist and player shuffle mode to the specified
	 * value, save the setting to preferences, and present an
	 * optional Toast message.
	 * @param shuffleMode The mode to change to.
	 * @param optionalMessage If non-null and not empty, a Toast
	 *   message to present after the mode is changed.
	 */

	private void setShuffleMode(
						  Playlist.ShuffleMode shuffleMode,
						  String optionalMessage) {

		// Our list is reshuffled every time SHUFFLE is chosen, even when it was already shuffling.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its order differs from ours, or when we
			// have no list; when the two lists already share one order, a second shuffle is
			// avoided.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences appPrefs = getAudioPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null) {
				// The mode is stored under PLAYLIST_MODE as its enum name, and getSavedShuffleMode
				// reads it back with valueOf; commit writes it synchronously.
				appPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				appPrefsEditor.commit();
			}
		}

		if (optionalMessage != null && optionalMessage.length() > 0) {
			showToast(optionalMessage);
		}
	}

	/**
	 * @param repeatMode The repeat mode.
	 */

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon,
			// OFF with the muted tint and ALL_TRACKS with the accent color.
			switch (repeatMode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and to our list, updates the indicator, stores the mode
	 * under REPEAT_MODE and shows the optional toast.
	 */
	private void setRepeatMode(
						  Playlist.RepeatMode repeatMode,
						  String optionalMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences appPrefs = getAudioPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor appPrefsEditor = appPrefs.edit();
			if (appPrefsEditor != null) {
				appPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
				appPrefsEditor.commit();
			}
		}

		if (optionalMessage != null && optionalMessage.length() > 0) {
			showToast(optionalMessage);
		}
	}

	private void updateIndicators() {
		// Both indicators follow the saved preferences rather than the playlist fields.
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * Show/hide play/pause button visibility.
	 */

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button is shown only when playing and the service holds this list; in every
		// other case the play button shows instead, so exactly one of the two is visible.
		boolean enabledAsPlaying;
		if (playing && isServicePlayingPlaylist()) {
			enabledAsPlaying = true;
		}
		else {
			enabledAsPlaying = false;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enabledAsPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enabledAsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Start playing the selected track, binding the service
	 * if it isn't bound yet.
	 */

	private void playTrack(int trackIndex) {

		// The index is set on our list first, so the list handed to the service and the
		// highlighted row agree on the track.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read through the adapter; with no adapter, no item at that index or no
		// service nothing plays, though the list index has already moved.
		AudioItem trackItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

		if (trackItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// Look up the title view again on the next update
			trackTitleView = null;

			// When the service is not bound, binding with the play intent lets onServiceConnected
			// refresh the controls; otherwise they are refreshed right away.
			if ( ! serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Set the track title text and remember it as the status text.
	 */

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text is still saved and
		// compared later.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Start a CacheSyncTask that brings the cache states of the list up to date.
	 */

	private void syncCache() {
		// Only one sync is kept: the previous task is cancelled before a new one is created,
		// linked to this activity and started.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new CacheSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	private void startTimeBlinking() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Stop blinking and leave the current time view visible.
	 */

	private void stopTimeBlinking() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each run sets the bar and label from the service position and reposts itself one second
	 * later while the service plays; once playback stops, the chain ends by itself.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));
					}
					else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Refresh progress once every second while playing
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override

	public void onItemClick(int itemIndex) {
		// Negative indexes are ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Show the options for a track in the list context menu.
	 * @param menu The menu to show the options in.
	 * @param itemIndex The index of the clicked track.
	 */

	@Override

	public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		// Items get the row index as item id and the action as group id, which
		// onContextItemSelected switches on; the ringtone option is added only when
		// hasCellularRadio reports a radio.
		if (playlist != null) {
			if (playlist.isValidIndex(itemIndex)) {
				AudioItem trackItem = playlist.getItem(itemIndex);
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasCellularRadio()) {
					menu.add(GROUP_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundAllowed) {
					menu.add(GROUP_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundAllowed) {
					menu.add(GROUP_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * @param requestCode The permission request code, which also
	 *   selects the ringtone type.
	 * @param itemIndex The index of the selected track.
	 */

	private void requestRingtoneSet(int requestCode, int itemIndex) {
		// The request code goes into pendingRequestCode and the item index into pendingItemIndex.
		// onActivityResult passes them back in that order, and onRequestPermissionsResult reads
		// the item from pendingItemIndex.
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		// Storage permission is checked first. When a rationale is warranted, a confirm dialog
		// comes first and its OK requests the permission with the parked code; when already
		// granted, the sound is set at once and the parked request is cleared. Example: request
		// code 1 sets a ringtone, 2 a notification sound, 3 an alarm sound.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio219538.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override

					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(
								  getString(R.string.file_save_permission_request),
								  listener,
								  cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			// Permission already granted; start pending request
			switch (requestCode) {
			case RINGER_PERMISSION_REQUEST_CODE:
				setRingtoneFromItem(itemIndex, RINGTONE_TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
				setRingtoneFromItem(itemIndex, RINGTONE_TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSION_REQUEST_CODE:
				setRingtoneFromItem(itemIndex, RINGTONE_TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Handle results of the storage permission request made
	 * before setting a ringtone, notification or alarm sound.
	 * @param requestCode The requestCode API parameter
	 * @param permissions The permissions requested
	 * @param grantResults The results of the request
	 */

	@Override

	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// A granted result sets the sound for pendingItemIndex; any result, granted or not, clears
		// the parked request afterwards.
		switch (requestCode) {
		case RINGER_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND_PERMISSION_REQUEST_CODE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromItem(pendingItemIndex, RINGTONE_TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Attempts to set the selected file as the phone ringtone,
	 * notification sound or alarm sound.
	 * @param position The position in the displayed list.
	 */

	private void setRingtoneFromItem(int position, int ringtoneType) {
		// External storage must be in the mounted state before a sound can be set.
		boolean externalStorageMounted = "mounted".equals(Environment.getExternalStorageState());

		if (externalStorageMounted) {
			if (playlist != null) {
				// Get selected list item
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// Cannot set a live stream as ringtone
						Toast.makeText(
										this,
										getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG).show();
					}
					else if (hasCellularRadio() || ringtoneType != RINGTONE_TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
					else {
						Toast.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three sound types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId = -1;
		switch (ringtoneType) {
		case RINGTONE_TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RINGTONE_TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RINGTONE_TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * Ask the PlaylistManager service to expand the playlist
	 * from the track resources and save it.
	 */


	private void expandPlaylist() {

		// The list built here carries only id, source, owner and saved modes. Track data goes in as
		// the four resource array ids, and the result is saved to the same JSON file that
		// loadPlaylist reads.
		Intent startIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219538_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio219538/playlist_698021_495624_219538";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getSavedShuffleMode();
		playlistExpander.repeatMode = getSavedRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		// Hand the playlist to the manager service
		Audio219538_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		// Resource array ids, not the arrays' contents, are put into the intent.
		startIntent.putExtra(
						  "com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
						  R.array.Audio219538_track_files);
		startIntent.putExtra(
						  "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
						  R.array.Audio219538_track_titles);
		startIntent.putExtra(
						  "com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						  R.array.Audio219538_track_descriptions);
		startIntent.putExtra(
						  "com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						  R.array.Audio219538_track_types);

		startIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219538_playlist.json");

		// SAVE_AFTER_EXPANDING asks the manager to save the result, and the PLAYLIST_EXPANDED
		// handler does not save again.
		startIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);

		// Progress stays until the PLAYLIST_EXPANDED broadcast or an expand error hides it.
		showRefreshMenuProgress();
	}

	/**
	 * Asks the manager to load the saved JSON list with the given maximum age;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.action.LOAD", null, this, Audio219538_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219538_playlist.json");
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219538.PlaylistManager.action.SAVE", null, this, Audio219538_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219538_playlist.json");
		// The list is passed through the manager's static holder before the SAVE intent is sent,
		// since the intent carries only the file name.
		Audio219538_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Set the adapter for the current playlist, restore the
	 * list position and start any pending auto-play.
	 */

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219538));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
		if (activityPrefs != null) {
			// The first visible row saved by savePlaybackState is restored, 0 when none was saved.
			int listIndex = activityPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Same auto-play rule as onServiceConnected; with no service yet, both flags are kept for
		// it. Example: autoPlayPending true and a stopped service plays track 0.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if ( ! autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && ! samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Hand the given playlist to the service, keeping the
	 * service's current track and state if it is playing the
	 * same playlist.
	 */

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands the new list to the service while keeping its place. If the service's list already
		// matches ours, only the state is copied. If it is not the same list as the new one, the
		// service keeps its own and nothing is handed over. Otherwise the service's current track
		// is found in the new list, by its old index when that still holds the playing item, else
		// by item, else by uri. Example: the playing track moved from index 4 to index 6, so index
		// 6 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if ( ! servicePlaylist.matches(playlist)) {
					if ( ! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 ||
						! AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {

						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							currentTrack = newPlaylist.indexOf(serviceItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}

					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1, meaning no row is completely visible, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
			if (activityPrefs != null) {
				SharedPreferences.Editor editor = activityPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * A stored REPEAT_MODE must be a RepeatMode name, since valueOf throws on any other text; with
	 * nothing stored, OFF is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences appPrefs = getAudioPreferences();
		Playlist.RepeatMode repeatMode;
		if (appPrefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null) {
				return audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * A stored PLAYLIST_MODE must be a ShuffleMode name; with nothing stored, SEQUENTIAL is
	 * returned.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences appPrefs = getAudioPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (appPrefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Request codes 1 to 3 equal context group ids 1 to 3, and onContextItemSelected passes them
	 * on as permission request codes; requestRingtoneSet and onRequestPermissionsResult map each
	 * to one of the RINGTONE_TYPE values.
	 */
	private static final int RINGER_PERMISSION_REQUEST_CODE = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ALARM_SOUND = 3;
	private static final int GROUP_SHARE = 4;

	private static final int TRACK_INFO_DIALOG = 2;
	private static final int LOAD_TRACK_INFO_DIALOG = 3;

	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	private static final String ANALYTICS_TYPE = "Audio";

	/**
	 * Yields "audio_event": "Audio" lower-cased followed by "_event".
	 */
	private static String getAnalyticsEventName() {
		return ANALYTICS_TYPE.toLowerCase() + "_event";
	}

	/**
	 * Shuffle and repeat modes live in this named preferences file; list position and playback
	 * state go to the activity's own preferences instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Null or empty messages are ignored; one Toast is reused, so a new message replaces the text
	 * of the one showing.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
	 * the dialog another way calls cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Without the refresh item the request is kept in showRefreshProgress for onCreateOptionsMenu;
	 * with it, the action view expands now and the flag is cleared.
	 */
	private void showRefreshMenuProgress() {
		showRefreshProgress = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			showRefreshProgress = false;
		}
	}

	/**
	 * The flag is cleared whether or not the refresh item exists.
	 */
	private void hideRefreshMenuProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showRefreshProgress = false;
	}

	/**
	 * True when the service holds this activity's list according to isSameAs, whether or not it is
	 * actually playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return (
			audioService != null &&
			playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * A null or empty file name counts as absent, and the cache service supplies the full path to
	 * check.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null &&
			fileName != null &&
			fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private boolean hasCellularRadio() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			// Either we have a cellular radio or we have no telephony manager
			return true;
		}
		return false;
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Parks the request and asks in a dialog; OK opens the system write-settings screen for this
	 * package with WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which onActivityResult handles, while
	 * Cancel or dismissing clears the parked request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettings.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
					startActivityForResult(writeSettings, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override

			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(
						  getString(R.string.write_settings_permission_request),
						  listener,
						  cancelListener);
	}
}
