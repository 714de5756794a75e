/*
 * Shows one playlist of audio tracks in a list with music controls, and drives playback by binding
 * to AudioService and sending it intent actions, while AudioCacheService tracks downloaded copies
 * of tracks. The playlist is either built at once from resource arrays or produced in the
 * background by Audio219514_PlaylistManager, which reports back through local broadcasts handled
 * by PlaylistManagerReceiver. onStart binds both services and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so activity and service are linked only while the
 * activity is started. The playlist field is the main shared state: mergePlaylist and
 * serviceConnection keep it in step with the service's playlist, and the shuffle and repeat modes
 * are stored in shared preferences. Row context menus set tracks as system sounds after the
 * settings and storage permissions are granted, open a track info dialog filled by background
 * metadata tasks, and control downloads.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Receives row clicks and row context-menu requests from PlaylistAdapter, and clicks from the
 * control buttons that onCreate wires to this activity.
 */
public class Audio219514 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	private static boolean enableDefaults = true;

    /**
     * -1 means not yet resolved; onCreate fills it from AppColors, and the share actions fall back
     * to AppColors.getName with it when they have no track text.
     */
    int accentColor = -1;
    private int toolbarColor;

	/**
	 * Holds a ringtone request while permission dialogs or the system settings screen are open, so
	 * the request can be resumed later. The code is 1, 2 or 3 (ringtone, notification, alarm) and
	 * the value is the playlist position; -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestValue = -1;

	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast so a new message replaces the old text instead of queuing
	 * another toast.
	 */
	private Toast toast = null;

	private LocalBroadcastManager broadcastManager;

	private AudioService audioService;

	/**
	 * True from onServiceConnected until the service disconnects or onStop unbinds it; onStart
	 * binds again only while it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private ProgressTracker pendingCacheRequest;
	/**
	 * At most one cache sync runs at a time: syncCache cancels the previous task, and onStop
	 * cancels and drops it.
	 */
	private CacheStatusTask cacheTask;

	/**
	 * The activity's own playlist. After the audio service connects it can be replaced by the
	 * service's playlist object, so changes made through either reference may be seen by both.
	 */
	private Playlist playlist;

	/**
	 * Placeholder tints; applyToolbarColors overwrites both in onCreate and again when the toolbar
	 * swatch is ready. The shuffle and repeat indicators use activeColor when a mode is on and
	 * inactiveColor when it is off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested blocks a second bindService call in the gap between requesting the bind
	 * and the connection callback; onStop clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * needRefreshAction decides whether the refresh item stays in the options menu.
	 * startProgressWhenReady records that the refresh animation was asked for before the menu
	 * existed, so onCreateOptionsMenu can start it.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	/**
	 * One-shot auto-play request from the launch intent. Whichever of refreshAdapter or
	 * serviceConnection first has both a playlist and a service consumes it, and both flags are
	 * then cleared.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;

	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Toggled by the blinker on each run to show or hide the current time.
	 */
	private boolean blinkVisible = false;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Mirrors the text last set on the track title. Several handlers compare it with the no_track
	 * string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;

	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Set when the instance is kept for a configuration change and cleared in onPause.
	 */
	private boolean retainedForConfig;

	/**
	 * Created on the thread that creates the activity; background metadata callbacks use it to
	 * post dialog work to that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Handles results from Audio219514_PlaylistManager. A loaded or expanded playlist replaces the
	 * field, a failed load falls back to expanding from resources, and an expansion error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Computed against the playlist held before the replacement below. It becomes false
			// when the service is null, or when the service has a playlist that is not the same as
			// this one. It stays true only for a bound service whose playlist is null or the same
			// as the activity's.
			boolean playlistMatchesAudioService = true;
			String action = intent.getAction();
			if ("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check to see if the service playlist should be replaced
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					playlistMatchesAudioService = false;
				}

				// Save repeat mode and shuffle mode before retrieving new playlist
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio219514_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// Carries the current index and playback state over from the service's
					// playlist before the list is redrawn.
					mergePlaylist(playlist);
					refreshAdapter();

					// Update indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Save the playlist
					savePlaylist();

					// The flag is false whenever audioService is null, so this dereference is
					// reached only with a bound service.
					if (playlistMatchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update UI
					refreshPlaybackUi();

					// After a reload, a paused track of this playlist starts the blinking time
					// again.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Playlist not loaded - expand
				expandPlaylist();
			} else if ("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check to see if the service playlist should be replaced
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					// Same check as the loaded branch: a missing service, or a service playing a
					// different playlist, keeps the service playlist untouched.
					playlistMatchesAudioService = false;
				}

				// Save repeat mode and shuffle mode before retrieving new playlist
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio219514_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					mergePlaylist(playlist);
					refreshAdapter();

					// Update indicators
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// This branch does not call savePlaylist, because expandPlaylist asks the
					// manager to save after expanding, and it leaves the playback UI as it is.
					if (playlistMatchesAudioService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner started by
				// expandPlaylist always ends on this broadcast.
				stopRefreshAnimation();
			} else if ("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra holds a PlaylistStatus name; valueOf throws if the name is
				// unknown. Only ERROR_EXPANDING has an effect, by stopping the refresh animation.
				String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch(PlaylistStatus.valueOf(status)) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives newPlaylist to the service while keeping the service's place in it. With no service
	 * playlist it is handed over directly. If the service playlist matches the activity's field,
	 * the index is kept as is. Otherwise a playlist that is not the same as newPlaylist stops
	 * here. Example: service index -1 with current item X, and X at index 5 in newPlaylist, so
	 * indexOf gives 5 and newPlaylist's current index becomes 5; if neither indexOf nor indexOfUri
	 * finds X, newPlaylist keeps its own index.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (!audioServicePlaylist.matches(playlist)) {
					if (!audioServicePlaylist.isSameAs(newPlaylist)) {
						// Unable to match playlists - giving up
						return;
					}
					// Playlist data changed - look for current track
					int index = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only when the item at that index is its
					// current item; otherwise the current item is searched for in the new list,
					// first by item and then by URI.
					if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Current index is not valid, so look for the current item in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Keep the playback state of the service playlist
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// Cache management
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Assumes the binder is a ServiceBinder whose reference still holds the service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.requestLoad("Audio219514_cache.dat");
			syncCache();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheRequest = null;
		}
	};

	/**
	 * On connect it refreshes the controls, reconciles the two playlists, runs any pending
	 * auto-play, and redraws the mode indicators.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// Check to see if audio service is already playing
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// Three cases. A service with a null or empty playlist takes the activity's playlist.
			// A service holding the same playlist lends its object to the activity and adapter, so
			// both share one index and state. A service playing a different playlist is left
			// alone.
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// audioService has null or empty playlist, so reset it from activity playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioServicePlaylist)) {
					// Make activity playlist match service playlist
					playlist = audioServicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Auto-start playback if requested
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingCurrentPlaylist());
				// A specific track from the launch intent wins over auto-play from the start, and
				// both are cleared after one attempt whether or not playback began.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Follows AudioService broadcasts, but every action is ignored unless the service is playing
	 * the activity's own playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
				String actionName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
				intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no PlaybackState.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(actionName);

				switch(state) {
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						startBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again before use.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startBlinking();
						// The title is cleared on stop unless it already shows the no_track text.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						startBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
				}
				// Every state change redraws the rows and resyncs cache states, since row icons
				// depend on the playing item.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				syncCache();
			} else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same scale as seekTo and getDuration, which set the
					// seek bar's maximum.
					int seekPosition = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. While stopped, a non-empty text is
				// blanked unless the title currently shows no_track.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (Audio219514.this.statusText != null) {
								if (!Audio219514.this.statusText.equals(getString(R.string.no_track))) {
									nowPlayingText = "";
								}
							}
						}
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a missing message leaves the title
				// unchanged.
				String errorText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Each run flips the current time between visible and invisible, so repeated runs make it
	 * blink while paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				// Show or hide indicator
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Change visibility state
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Builds the sharing text from the title plus whichever of album, artist and year are set, in
     * that order, inside parentheses. Example: title "Song", no album, artist "Band", year "1999"
     * gives "Song (Band, 1999)". A radio station then gets its URI appended after a space. With no
     * title the URI alone is used, and a null item gives an empty string. The result is always
     * passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String statusText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = false;
                boolean showArtist = false;
                boolean showYear = false;

                if (album != null && album.length() > 0) {
                    showAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    showArtist = true;
                }
                if (year != null && year.length() > 0) {
                    showYear = true;
                }

                if (showAlbum || showArtist || showYear) {
                    statusText = title + " (";
                    if (showAlbum) {
                        statusText += album;
                        if (showArtist) {
                            statusText += ", " + artist;
                        }
                        if (showYear) {
                            statusText = statusText + ", " + year;
                        }
                    } else if (showArtist) {
                        statusText += artist;
                        if (showYear) {
                            statusText += ", " + year;
                        }
                    } else if (showYear) {
                        statusText += year;
                    }
                    statusText += ")";
                } else {
                    statusText = title;
                }
                if (item.isRadioStation()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    statusText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusText);
    }

	/**
	 * Posts itself again every 1000 ms only while the service is playing, so it stops on its own
	 * once playback ends; refreshPlaybackUi starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
				} else {
					// A position of -1 means the service has no position, so the label shows 0:00.
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Keep seek bar updated while playing
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
		}
	};


	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than maxAge
	 * milliseconds. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.action.LOAD", null, this,
				Audio219514_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219514_playlist.json");
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219514_activity_title);
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * State of the track info dialog (id 2). onSaveInstanceState stores it and onCreate restores
	 * it so the dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose metadata is being fetched while the progress dialog (id 3) is up;
	 * onPrepareDialog reads it to start the fetch, and it is saved across recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared by isNewLastBadHtml with a stream URI; a live stream whose URI equals it skips the
	 * network fetch. Persisted across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * Ends the track info lookup.
	 */
	void endTrackInfoLookup() {
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Turns the track info texts that are not set into empty ones.
	 */
	void updateTrackInfoTextdata() {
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
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Can be called from a background task, so all dialog work is posted to the handler. It
	 * removes the progress dialog, fills the track info fields from the item and the stream
	 * result, and shows dialog 2. Artist, album and year are cleared because only stream data is
	 * shown here.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		pendingTrackInfoItem = null;
		metadataTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastInfo = "";
					// An identity check: only the shared empty result object counts as no data,
					// and then just the item title is shown.
					if (result != null && result != TrackResult.empty()) {
						String newline = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							// The stream's current song is shown under the item title, separated
							// by a blank line.
							trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status selects the online text. Listener counts, peak,
						// maximum and bitrate follow, each on its own line.
						shoutcastInfo = getString(result.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline);
                        shoutcastInfo += newline + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2); // track info
					isNewLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Looks up the view lazily and does nothing if the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
		if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
	}

	private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
		if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
	}

    /**
     * statusText is updated even when the view is missing, so later no_track comparisons see the
     * intended text.
     */
    private void setTrackTitle(String text) {
		statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
	}

	private static String getEventName() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the RingtoneManager type constants 1, 2 and 4 to labels; any other value throws, so
	 * callers must pass one of these three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * Records the request first so the dialog and permission callbacks can resume it. Without
	 * storage permission it either shows a rationale dialog or asks directly, and
	 * onRequestPermissionsResult receives the result under the same request code. With permission,
	 * codes 1, 2 and 3 become ringtone types 1, 2 and 4, and the pending pair is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int value) {
		pendingRequestCode = requestCode;
		pendingRequestValue = value;
		// Check permission
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch(i) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the argument because this listener
								// runs after the dialog is answered.
								ActivityCompat.requestPermissions(Audio219514.this, new String[]{
												Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestValue = -1;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestValue = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
			return;
		}
		// Example: code 3 with position 7 calls setAsRingtoneType(7, 4), the alarm type.
		switch (requestCode) {
			case 1: // Ringtone
				setAsRingtoneType(value, 1);
				break;
			case 2: // Notification sound
				setAsRingtoneType(value, 2);
				break;
			case 3: // Alarm sound
				setAsRingtoneType(value, 4);
				break;
		}
		// Clear the handled request
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button argument; cancelling
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks in turn that external storage is mounted, the playlist exists, the position is valid,
	 * the item is not a live stream, and, for ringtones, that the device has telephony. Each
	 * failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtoneType(int position, int type) {
		// Check to see if external storage is available
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Get selected item
		AudioItem item = null;
		// A missing playlist and an invalid position lead to different toasts: the first here, the
		// second through the null item below.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			// Attempt to set ringtone with selected item
			if (item.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							 Toast.LENGTH_LONG).show();
				return;
			}

			// Check to see whether this is a device that supports phone calls
			if (!isVoiceCapable() && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							   Toast.LENGTH_LONG).show();
				return;
			}

			// Parcel the AudioItem, set the save folder, and set the ringtone type
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);

			// Start service
			startService(intent);
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Counts a device as voice capable unless its TelephonyManager reports PHONE_TYPE_NONE; with
	 * no TelephonyManager the answer stays true.
	 */
	private boolean isVoiceCapable() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				// Can't use TYPE_RINGTONE on WiFi only devices
				result = false;
			}
		}
		return result;
	}

	/**
	 * Publishes a playlist shell carrying the id, current modes and owner class through the
	 * manager's static hand-off, then passes the resource arrays that list the tracks. The manager
	 * saves after expanding and answers with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio219514_PlaylistManager.class);
		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);
		builder.id = "Audio219514/playlist_698021_495624_219514";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();

		Playlist currentPlaylist = builder.build();
		Audio219514_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219514_track_files);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219514_track_titles);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219514_track_descriptions);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219514_track_types);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219514_playlist.json");
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
		startRefreshAnimation();
	}

	/**
	 * If the menu has not been built yet, the request is kept in startProgressWhenReady and
	 * started by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar each time, since onStop clears it. Without a service playing this
	 * playlist, the controls reset to an idle no_track state. Otherwise they show the service's
	 * duration, position and title, and a seek listener is attached.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				// No service running - disable seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startBlinking();
				// Reset adapter
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Reset listeners for existing service
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is filled only when it is empty or shows no_track, so error texts
					// and text already set are kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// View currently empty - fill with track title
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks only when the service plays this playlist, but the time label
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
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
	 * Creates the adapter once and afterwards just swaps its playlist. It restores the scroll
	 * position saved as "listIndex" by savePlaybackState, then tries any pending auto-play. Does
	 * nothing before onCreate has set recyclerView.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio219514));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" lives in the activity's own preferences, which are separate from the
			// named file returned by getPrefs.
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		// Start playback if playlist isn't playing
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(audioServicePlaylist);
				// Auto-play fires only when the service is stopped, or paused on a different
				// playlist. The flags are cleared either way, so only one attempt is made.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayOnStart = false;

			} else if (autoPlayOnStart) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean playlistsMatch = playlist.isSameAs(audioServicePlaylist);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * The named file that holds REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Moves the playlist to the track, gives the playlist to the service, and sends the play
	 * action with the index. The item is taken from the adapter, so nothing is sent when the
	 * adapter is missing or has no item there, or when the service is not bound.
	 */
	private void playTrack(int trackIndex) {
		// Update playlist object with new track index
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		// Update adapter with new track index
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces the next setTrackTitle to look the view up again.
			trackTitleView = null;

			// Binds if needed; the connection callback then refreshes the UI, otherwise it is
			// refreshed here.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only while the service plays this
	 * activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Only show the playing state for the current playlist
		isPlaying = isPlaying && isPlayingCurrentPlaylist();

		// Play button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Determines whether a reference differs from the last bad HTML reference.
	 * @param html Network URL or file name, or empty string
	 * @return True if not null and different from the last bad HTML reference
	 */
	private boolean isNewLastBadHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks that the cache file exists
	 * on disk.
	 */
	private boolean isCachedFilePresent(String cacheFile) {
		return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
				&& new File(audioCacheService.getFilePath(cacheFile)).exists();
	}

	/**
	 * The gate used throughout: the service exists and holds the same playlist as the activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * The stored name wins, with OFF as the default when the key is absent. Enum.valueOf returns a
	 * value or throws, so the playlist and service fallbacks apply only when getPrefs returns
	 * null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
	 * Same rule as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Both modes use the same icon: SHUFFLE is tinted activeColor and SEQUENTIAL inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			int shuffleColor = inactiveColor;
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleColor = activeColor;
					break;
				case SEQUENTIAL:
					btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				default:
					btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					btnShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btnShuffle.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted activeColor
	 * at the end; OFF shows the repeat icon in inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView btnRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (btnRepeat != null) {
			int repeatColor = inactiveColor;
			switch (repeatMode) {
				case ONE_TRACK:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = activeColor;
					break;
				case ALL_TRACKS:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btnRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = activeColor;
					break;
				case OFF:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				default:
					btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					btnRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			btnRepeat.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service, the playlist, the indicator and the stored preference, in
	 * that order. commit writes synchronously. A null or empty message shows no toast, which is
	 * how the menu items call it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shuffling reorders the activity playlist at once; the service playlist has its mode set
	 * either way.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.isSameAs(playlist)) {
					// Shuffle the service playlist only if it differs from the activity playlist
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String name = shuffleMode.name();
				editor.putString("PLAYLIST_MODE", name);
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Ignores empty messages and reuses a single Toast.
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

	/**
	 * Saves the first fully visible row (0 when none is fully visible) with the playlist's
	 * playback state and current index. Runs in onPause and before a refresh; it does nothing
	 * until the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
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
	 * The playlist is passed through the manager's static hand-off before the SAVE request starts,
	 * so the service finds it when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.action.SAVE", null, this,
				Audio219514_PlaylistManager.class);
		intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219514_playlist.json");
		Audio219514_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinking and leaves the time showing. Has no effect until currentTimeView has been
	 * found.
	 */
	private void startBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts a CacheStatusTask that brings the cache states of the list up to date.
	 */
	private void syncCache() {
		// cancel(true) on the old task means only the newest sync can redraw the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheStatusTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Negative positions are ignored; otherwise the tapped row starts playing.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id selects the action and its item id carries the row position;
	 * onContextItemSelected decodes both. The ringtone entry appears only on devices with
	 * telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isVoiceCapable()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationSoundEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmSoundEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A -1 item id goes to the superclass. Groups 1 to 3 first need the system settings
	 * permission: if it is missing, the request is stored and resumed in onActivityResult. Unknown
	 * groups go to the superclass, and every known group consumes the event even when it did
	 * nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			boolean needListRefresh = false; // Only refresh if something's changed
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneEnabled) {
						// Example: a notification request for row 4 with settings permission
						// granted calls setSoundWithPermission(2, 4).
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2: // notification sound
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3: // alarm sound
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				case 4: // share
					if (shareEnabled) {
						Intent shareMusicIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// The share text is built from the selected row, not from the
								// playing track.
								String statusText = buildNowPlayingText(selectedItem);
								if (statusText.length() == 0) {
									statusText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
								}
								shareMusicIntent = new Intent(Intent.ACTION_SEND);
								shareMusicIntent.setType("text/plain");
								shareMusicIntent.putExtra(Intent.EXTRA_TEXT, statusText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareMusicIntent != null) {
							startActivity(shareMusicIntent);
						}
					}
					return true;
				// Shows the progress dialog; onPrepareDialog for id 3 starts the metadata fetch
				// for pendingTrackInfoItem.
				case 6: // track info
					if (playlist != null) {
						AudioItem itemAtIndex = playlist.getItem(position);
						if (itemAtIndex != null) {
							itemAtIndex.type.isLiveStream();
							pendingTrackInfoItem = itemAtIndex;
							showDialog(3); // wait for track info
						}
					}
					return true;
				// Only remote, non-live items can be downloaded. The completion PendingIntent asks
				// AudioService to play this index, and carries the playlist id, the manager
				// prefix, the title and a nested PendingIntent that reloads the playlist file.
				// Each PendingIntent gets its own IdGenerator request code, so the two are not
				// merged.
				case 11: // download and play track
					if (playlist != null) {
						AudioItem itemToDownloadAndPlay = playlist.getItem(position);
						if (itemToDownloadAndPlay != null && itemToDownloadAndPlay.isRemote() &&
								!itemToDownloadAndPlay.type.isLiveStream()) {
							// Build the completion intent for the download
							int autoPlayIntegerId = IdGenerator.next();
							AudioItem autoPlayItem = itemToDownloadAndPlay;
							Playlist autoPlayPlaylist = playlist;
							int autoPlayIndex = position;
							String title = autoPlayItem.title;
							// Create an intent to start AudioService
							Intent appIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this,
									AudioService.class);
							appIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", autoPlayIndex);
							appIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
							// Parcel the playlist id
							if (autoPlayPlaylist != null) {
								appIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", autoPlayPlaylist.id);
							}
							appIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219514_PlaylistManager.getActionPrefix());
							// Parcel title, if not empty
							if (title != null && !title.isEmpty()) {
								appIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
							}
							// Parcel the playlist load intent
							Intent playlistLoadIntent = Audio219514_PlaylistManager.createLoadIntent(this, "Audio219514_playlist.json");
							appIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
							// Create the intent
							PendingIntent completionIntent = PendingIntent.getService(this,
									autoPlayIntegerId, appIntent, 0);

							// Tell cache manager to download and play the item
							if (completionIntent != null) {
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent with the same data starts it.
								if (audioCacheService != null) {
									audioCacheService.startDownload(itemToDownloadAndPlay.uri, false, true, completionIntent);
								} else {
									Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", itemToDownloadAndPlay.uri);
									intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
									intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", completionIntent);
									startService(intent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Downloads without auto-play, under the same remote and non-live rule.
				case 12: // download track
					if (playlist != null) {
						AudioItem itemToDownload = playlist.getItem(position);
						if (itemToDownload != null && itemToDownload.isRemote() && !itemToDownload.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(itemToDownload.uri);
							} else {
								Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", itemToDownload.uri);
								intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; otherwise nothing happens.
				case 13: // cancel current download
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItemToCancel = playlist.getItem(position);
						if (currentItemToCancel != null) {
							audioCacheService.cancelDownload(currentItemToCancel.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) reach the service only when it plays this playlist and
				// the position is valid.
				case 16:
					if (audioService != null && playlist != null) {
						boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(position);
						if (isServiceTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(position);
						if (isServiceTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Rewinds the service when this track's playlist is playing, and clears the saved
				// progress for the row's URI in the cache service; the list is redrawn only if
				// something changed.
				case 18: // reset progress
					if (audioService != null && playlist != null) {
						boolean isServiceTrack = playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isValidIndex(position);
						if (isServiceTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							}
							needListRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							needListRefresh = true;
						}
						if (needListRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the row's cached copy, directly or through a DELETE intent when the
				// cache service is not bound.
				case 19: // delete cache
					if (playlist != null) {
						AudioItem itemToDelete = playlist.getItem(position);
						if (itemToDelete != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(itemToDelete.uri);
							} else {
								Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", itemToDelete.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
        } else {
            return super.onContextItemSelected(item);
        }
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the activity playlist and its current index to the service. Prev and next send
	 * service actions while the service plays this playlist; otherwise they only move the local
	 * index and redraw. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int buttonId = view.getId();
			Intent intent = null;
			if (buttonId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a playlist the index sent is 0.
					intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (buttonId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (buttonId == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (buttonId == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (buttonId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	 * Stores the request and asks for confirmation. OK opens the system screen for modifying
	 * settings for this package under request code 50, and any other button or a cancel clears the
	 * pending request.
	 */
	private void requestWriteSettingsPermission(int code, int value) {
		pendingRequestCode = code;
		pendingRequestValue = value;
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch(i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingRequestValue = -1;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestValue = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener,
				cancelListener);
	}

	/**
	 * Before Android 6 (API 23) the permission is not checked and the answer is always true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Check to see if app can modify system settings (required for Android 6+)
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * On return from the settings screen, the stored request is resumed only if permission is now
	 * granted and both pending fields are set; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50: // Write settings
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestValue != -1) {
						setSoundWithPermission(pendingRequestCode, pendingRequestValue);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestValue = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Managed dialogs. Id 2 inflates trackInfoView and keeps it for onPrepareDialog to fill. Id 3
     * is an indeterminate progress dialog whose cancel aborts the metadata task. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog;
        switch (id) {
        	case 2: // Track info dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
			case 3: // Preparing track info dialog
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog discards the dialog, so the next showDialog(3) builds a
						// fresh one.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	/**
	 * Cancels any metadata task and drops the service reference; unbinding itself happens in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Loads the banner into the content ad layout again after the base class's delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Redraw & refresh ad view
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the controls and list, restores dialog and menu state, reads the auto-play extras,
	 * then either builds the playlist at once or asks the manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio219514_activity_title);

		// Music controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			View musicControlsLayout = musicControlsStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, since it is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Convert row number to color value
		if (accentColor == -1) {
			accentColor = AppColors.getAccentColor(this);
		}

		// Restore saved instance state
		boolean trackInfoPending = false;
		// trackInfoPending is true if the dialog was showing or a lookup was in progress, and then
		// the saved playlist is not used.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Set status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Action bar
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			// Playlist
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Set defaults
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Example: a fresh launch with AutoPlayTrack=2 and no fromNotification sets
			// autoPlayTrack to 2 and autoPlayOnStart to true; any saved state or a notification
			// launch turns auto-play from the start off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// Request playlist
		if (!Audio219514_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio219514_track_types, R.array.Audio219514_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Make sure refresh option is displayed
				// Only use a saved playlist if track info isn't being shown
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Playlist can be created immediately
				Playlist.PlaylistExpander builder = new Playlist.
						PlaylistExpander(this);
				builder.id = "Audio219514/playlist_698021_495624_219514";
				builder = builder.fromResources(this,
						R.array.Audio219514_track_files, R.array.Audio219514_track_titles,
						R.array.Audio219514_track_descriptions, R.array.Audio219514_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// Playlist manager is loading or expanding a playlist
			if (savedInstanceState == null) {
				// The chained assignment sets both flags to the same result.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio219514_track_types, R.array.Audio219514_track_files);
			}

			if (Audio219514_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Music controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad banner
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, contentAdLayout);

		// Save current orientation
		Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take its colors from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * -1 in intVibrantColor means no vibrant color, and the controls keep their background.
	 */
	@Override
	protected void onToolbarSwatchReady(int intVibrantColor, int selectedColor) {
		// Use the vibrant color to change the color of the background of the music controls
		if (intVibrantColor != -1) {
			toolbarColor = intVibrantColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// Apply toolbar colors
		applyToolbarColors(selectedColor);
	}

	/**
	 * activeColor is the selected color, or the toolbar theme's text color when selectedColor is
	 * -1; inactiveColor is the theme's secondary text color, falling back to activeColor. Both are
	 * then applied as tints to the controls, labels and indicators.
	 */
	private void applyToolbarColors(int selectedColor) {
		if (selectedColor == -1) {
			// Check for theme background color
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId));
			}
		} else {
			activeColor = selectedColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarThemeId), activeColor);
		}

		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusTextView = (TextView)findViewById(R.id.track_title);
		if (statusTextView != null) {
			statusTextView.setTextColor(activeColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}

		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Playlist indicators
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	/**
	 * The share item is kept only when share is enabled. The refresh item is kept only when
	 * needRefreshAction is set, and a deferred refresh animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareActionItem != null) {
					shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
		} else {
			menu.removeItem(R.id.share);
		}

		// Get refresh menu item so we can start and stop animation
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start the animation if a refresh was requested before the menu existed
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null; // Reset
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null) {
			SubMenu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null) {
				int repeatModeId = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case OFF:
						repeatModeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
				}
				subMenuItem = subMenu.findItem(repeatModeId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items return true. The shuffle entries leave dispatched false, so they also go to
	 * the superclass and its result is returned. Repeat entries need a playlist; otherwise they
	 * too go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean dispatched = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				dispatched = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					dispatched = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					dispatched = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					dispatched = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				dispatched = true;
				break;
			// The scroll position and playback state are saved before the playlist is rebuilt.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				dispatched = true;
				break;
			case R.id.share:
				String statusText = "";
				// Uses the service's now-playing text and appends a radio station URI. Without a
				// track it uses the playlist's current item, and falls back to an accent-color
				// based text when everything is empty.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						statusText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRadioStation()) {
						if (statusText.length() > 0) {
							statusText += " ";
						}
						statusText += currentItem.uri;
					}
				} else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() == -1) {
                            statusText = "";
                        } else {
                            statusText = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
				}
				if (statusText.length() == 0) {
					statusText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
				}
				Intent shareMusicIntent = new Intent(Intent.ACTION_SEND);
				shareMusicIntent.setType("text/plain");
				shareMusicIntent.putExtra(Intent.EXTRA_TEXT, statusText);
				startActivity(shareMusicIntent);
				dispatched = true;
				break;
		}
		if (!dispatched) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, so scroll and playback state survive the process being stopped.
		savePlaybackState();
		retainedForConfig = false;
	}

	/**
	 * Codes 1 to 3 come from setSoundWithPermission. An empty result array is treated as denied.
	 * The pending request is cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: // Ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // Notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // Alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingRequestValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// In all cases, clear the pending request
		pendingRequestCode = -1;
		pendingRequestValue = -1;
	}

	/**
	 * For id 2, each section's heading, divider and text are shown only when its value is
	 * non-empty, and the description's saved scroll is restored after layout through post. For id
	 * 3 the metadata fetch is started: a live stream uses a network fetch unless its URI equals
	 * lastBadHtml, an asset uses its file descriptor, and other items use a file task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: // Track info
				if (showingTrackInfo && trackInfoView != null) {
					TextView textTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textTitleView != null) {
						textTitleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: // Getting track info
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					if (item.type.isLiveStream()) {
						// Live streams fetch their metadata from the server
						if (isNewLastBadHtml(item.uri)) {
							// The listener reports back through this activity, which ends in
							// showTrackInfo.
							MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio219514StreamInfoListener(this, item));
							metadataTask = fetchTask;
							fetchTask.execute(item.uri);
						} else {
							showTrackInfo(item, TrackResult.empty());
						}
					} else {
						// Other tracks read their metadata from the audio file
						TrackInfoCallback infoCallback = new Audio219514TrackInfoListener(this, item);

						// Determine whether to use local metadata retriever, or asset file descriptor
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(infoCallback);
							metadataTask = assetTask;
							try {
								// Build complete file name
								String uri = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								String fileName;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an
								// empty or null folder uses the uri alone.
								if (folder == null || "".equals(folder)) {
									fileName = uri;
								} else {
									fileName = folder + "/" + uri;
								}

								// Start background task
								assetTask.execute(getAssets().openFd(fileName));
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									// Error occurred while retrieving track info - missing file
									handler.post(new Audio219514BasicTrackInfoRunnable(this, item));
								}
							}
						} else {
							// Local file background task retrieves metadata
							FileMetadataTask fileTask = new FileMetadataTask(infoCallback);
							metadataTask = fileTask;
							fileTask.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// No pending item: the progress dialog is removed with a failure toast.
					handler.post(new Audio219514TrackInfoErrorRunnable(this));
				}
				break;
		}
	}


	/**
	 * An expandable playlist is refreshed on restart: EXPANDED status re-expands from resources,
	 * SAVED reloads the file with the 24-hour limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh playlist when activity is restarted if playlist can be expanded
		if (playlistExpandable) {
			// Refresh ad
			AdHelper.refresh();

			// Check playlist manager to see whether to expand or load
			PlaylistStatus status = Audio219514_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

	/**
	 * The scroll offset is saved only while the dialog is showing; the other track info fields are
	 * saved regardless of whether it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save whether track info is active
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					// Save scroll Y
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// Save track info screen dialog fields so we can restore the dialog
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Get status of menu items and save in instance state
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Activity playlist status
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services once each and registers the three receivers, which onStop
	 * nulls so they can be registered again here. It then refreshes the controls, before the
	 * services have connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get player type
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind audio service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Bind the track cache; cacheServiceConnection loads this screen's cache and syncs the list
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}

		// Register broadcast receiver
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter audioPlaylistFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioPlaylistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioPlaylistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioPlaylistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioPlaylistFilter.addAction("com.galrotia.lagupramukalengkap.Audio219514.PlaylistManager.broadcast.ERROR");
			audioPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, audioPlaylistFilter);
			}
		}

		// Update UI
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, then stops
	 * the cache sync, unbinds both services and unregisters the receivers. Cached view references
	 * are dropped so later lookups find the current views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio219514_PlaylistManager.isSavingOrExpanding(this)) {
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
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Supplies the layout that the base class sets as the content view.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Synchronizes the cache state of the playlist items with the cache service and the player
	final class CacheStatusTask extends AsyncTask {
		Audio219514 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean streamingAllowed = NetworkPolicy.isStreamingAllowed();
				boolean downloadAllowed = NetworkPolicy.isDownloadingAllowed();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, every row is treated as not current,
					// because isCurrent only counts together with playingThisPlaylist.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									// A cached flag is cleared unless streaming is allowed and the
									// cached file still exists.
									if (!(streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setCachedFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setCachedFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued remote, non-live item starts downloading only when the
								// network policy allows downloads.
								if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change in any other state.
							if (playingThisPlaylist && isCurrent) {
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
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCachedFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (streamingAllowed && activity.isCachedFilePresent(cacheItem.fileName)) {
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
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only for a sync that was not cancelled and changed something, and only once
		 * recyclerView has been set.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
