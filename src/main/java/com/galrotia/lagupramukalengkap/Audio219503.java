/*
 * Shows a track list with music controls, plays tracks through a bound AudioService and keeps
 * per-track download and cache states through a bound AudioCacheService. The playlist comes either
 * straight from resource arrays or from the Audio219503_PlaylistManager service, which answers
 * with local broadcasts handled by PlaylistManagerReceiver; it also comes back when AudioService
 * already holds an equal playlist. Most UI updates are gated on isServicePlayingThisPlaylist, so
 * broadcasts and controls only affect the screen while the service holds this list. onStart binds
 * both services and registers the receivers, and onStop saves an expandable playlist and undoes
 * that setup. Context-menu actions cover track info dialogs filled by async lookups, sharing,
 * downloads, and setting a track as ringtone, notification or alarm sound after a permission
 * chain.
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
 * Acts as click listener for the control buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows; refreshPlaylistView passes this activity for both adapter listener roles
 * when it creates the adapter.
 */
public class Audio219503 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  //
  // Constants
  //

  // Intent extras
  private static final String EXTRA_TRACK_INDEX = "com.galrotia.lagupramukalengkap.extra.TRACK_INDEX";
  /**
   * Every intent in this class that carries this extra puts 0 into it.
   */
  private static final String EXTRA_PLAYER_TYPE = "com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE";

  // File the playlist is stored in
  private static final String PLAYLIST_FILENAME = "Audio219503_playlist.json";

  // Request code for the system write settings screen
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

  // Dialog ids
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Showing this dialog is what starts a lookup: onPrepareDialog reads pendingTrackItem for this
   * id and launches the matching metadata task, so pendingTrackItem must be set before showDialog
   * is called.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  // Context menu groups
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  /**
   * Groups 1 to 3 also serve as permission request codes: requestRingtonePermission passes the
   * group as the request code, and onRequestPermissionsResult switches on these same values to
   * pick the ringtone type.
   */
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  /**
   * onContextItemSelected handles each of these groups; the menu item id carries the row position,
   * so a handler reads the track from the playlist by that id.
   */
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET = 18;
  private static final int MENU_GROUP_DELETE = 19;

  // CheckingParents
  private static AndromoActivity.ParentActivityChecker parentChecker =
      new AndromoActivity.ParentActivityChecker();

  //
  // Fields
  //

  // Animation
  private boolean startProgressWhenReady;
  /**
   * When true, onCreateOptionsMenu keeps the refresh item; onCreate sets it when the playlist can
   * be expanded, and the value is carried through the saved instance state.
   */
  private boolean needRefreshAction;
  /**
   * Null until the options menu is built or when the refresh item was removed;
   * startRefreshAnimation then only records startProgressWhenReady, and onCreateOptionsMenu
   * replays the animation once the item exists.
   */
  private MenuItem refreshMenuItem;

  // Track Info
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog; onSaveInstanceState reads it from the dialog's scroll
   * view, onPrepareDialog scrolls back to it after layout, and new lookups reset it to 0.
   */
  int trackInfoScrollY;
  /**
   * True from the moment a track info dialog is shown until its OK button or cancel clears it; at
   * creation it makes loadPlaylist accept no stored age, so a showing dialog forces a max age of
   * 0.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * For live streams showTrackInfo fills this with a line-separated summary of status, listener
   * counts and bitrate; file lookups and empty results set it to "".
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The running metadata lookup; the progress dialog's cancel listener and onDestroy cancel it,
   * and endTrackInfoLookup or showTrackInfo clear it when results arrive.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Item whose info is being fetched; it is saved as a parcelable so a lookup in progress is
   * restarted after the activity is recreated, and it also makes onCreate treat track info as
   * pending.
   */
  AudioItem pendingTrackItem;
  /**
   * Read by differsFromLastFailedUrl: when a live stream's uri equals this value, no fetch is
   * started and the dialog opens with an empty result. It is persisted under the "LastBad7Html"
   * key; volatile makes a write from another thread visible to the UI thread.
   */
  volatile String lastFailedUrl;

  // Current color
  int accentColor = -1;

  // Color of toolbar_theme or toolbar; for play and pause buttons, etc.
  private int themeColor = -536870913;

  // Icon tint for the shuffle and repeat indicators
  private int iconTint = -536870913;

  // Background color of the music controls
  private int toolbarColor;

  // Permission
  private int permissionRequestCode = -1;
  /**
   * Together with permissionRequestCode this holds the menu group and row across the
   * write-settings screen and the runtime permission prompt; -1 in either means nothing is
   * pending, and every exit path of those flows resets both.
   */
  private int pendingTrackPosition = -1;

  // Preferences
  private PlayerType playerType = PlayerType.STREAM;

  // Player
  private Playlist playlist;
  /**
   * Taken from the binder in onServiceConnected and dropped in onDestroy; because the binder
   * reference may yield null, almost every method tests it before use.
   */
  private AudioService audioService;
  /**
   * Set by onServiceConnected and cleared on disconnect and in onStop; onStop only unbinds when
   * this is true.
   */
  private boolean serviceBound = false;
  /**
   * Marks a bind already requested, so onStart does not issue a second bindService while the first
   * connection is still pending.
   */
  private boolean serviceStarting = false;
  /**
   * Each receiver is created and registered in onStart and unregistered and set to null in onStop,
   * so a null field means the receiver is not registered.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;

  // Views
  protected RecyclerView playlistView;
  /**
   * Used by savePlaybackState to record the first fully visible row under "listIndex", which
   * refreshPlaylistView scrolls back to.
   */
  protected LinearLayoutManager layoutManager;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Cached lookup of the title view; playTrack and onStop set it to null, and refreshPlayerUi
   * treats null as a signal to overwrite the title with the service's now-playing text.
   */
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * One Toast reused by showToast, so repeated shuffle or repeat changes replace the shown text
   * rather than queueing new toasts.
   */
  private Toast toast = null;
  /**
   * Last text passed to setTrackTitle, kept even when the view is missing; comparisons with the
   * no_track string decide whether a title may be overwritten or cleared, and it is restored from
   * the saved instance state.
   */
  private String statusText;

  // Options
  private boolean showRingtoneOption = true;
  /**
   * These flags gate both the context menu entries and their handlers; all are true in this class.
   */
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  /**
   * When true the toolbar share item is pinned as an action; otherwise onCreateOptionsMenu removes
   * it.
   */
  private boolean showShareAction = true;

  // Blinking of the current time while paused
  private boolean blinkOn = false;

  /**
   * Created on the main thread with the activity, so runnables posted from lookup callbacks run on
   * the UI thread where dialogs can be shown and removed.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded from the default display in onCreate; -1 until then.
   */
  private int displayRotation = -1;

  //Playlist
  private boolean playlistExpandable;
  /**
   * Track index from the "AutoPlayTrack" launch extra, -1 when absent; whichever of
   * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes it
   * once, even if playback is not started.
   */
  private int autoPlayTrack = -1;
  /**
   * True only on a fresh launch that did not come from a notification; it asks for track 0 to
   * start once the playlist and service are both available.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity is being kept for a configuration change and cleared again in onPause.
   */
  private boolean configChanging;

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder localBinder) {
      // The service hands itself back through ServiceBinder; the reference read here can be null,
      // which the checks below handle.
      ServiceBinder binder = (ServiceBinder) localBinder;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      // The UI is refreshed before the playlist reconciliation below, so it first reflects
      // whatever the service was already doing.
      refreshPlayerUi();
      // A service paused on this playlist starts the time-blink straight away, so returning to the
      // screen shows the paused state.
      if (audioService != null && isServicePlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (titleBlinkTimer != null) {
            titleBlinkTimer.start();
          }
        }
      }
      // Reconciles the two playlists: a service with no tracks takes this one without starting
      // playback, while a service holding an equal list is kept and this activity and its adapter
      // switch to the service's instance so both share one current index and state.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          // Make sure activity's current playlist is a reference to the same one
          // being used by AudioService
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Auto-play must not interrupt anything: it is allowed only when the service is stopped,
        // or paused on a different playlist. For example, a service playing another list gives
        // false here, so the launch request is dropped.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          // The request is cleared whether or not it played, so a later reconnection does not
          // start playback again.
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // Indicators are drawn from the stored preferences after binding, since those preferences
      // override the playlist's own modes.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheServiceBound;
  private ProgressTracker progressTracker;
  private CacheSyncTask cacheSyncTask;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder localBinder) {
      ServiceBinder binder = (ServiceBinder) localBinder;
      // The reference can be null if the service is gone; the calls below assume it is present.
      audioCacheService = (AudioCacheService) binder.serviceReference.get();
      cacheServiceBound = true;
      // The service's file is switched before requesting this screen's cache file, and the state
      // scan runs only after that load is requested, so it reads this screen's cache entries.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.requestLoad("Audio219503_cache.dat");
      syncCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The tracker belongs to the bound service, so it is dropped together with the connection.
      progressTracker = null;
    }
  };

  // Toggles the visibility of the current time while paused
  private BlinkController titleBlinkTimer = new BlinkController(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Each tick toggles the current time between visible and invisible; blinkOn flips after
        // every tick, so alternate ticks show and hide the text while paused.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  //
  // Methods
  //

  /**
   * Starts a CacheSyncTask that brings the cache states of the list up to date.
   */
  private void syncCache() {
    // Only one scan runs at a time: an earlier task is cancelled before a new one starts, and its
    // loop checks isCancelled before each item so it stops early.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    cacheSyncTask.execute();
  }

  private void startRefreshAnimation() {

    // If the menu is not built yet, the request is remembered in startProgressWhenReady and
    // onCreateOptionsMenu calls this method again once the refresh item exists.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {

    // The flag is cleared even without a menu item, so a pending animation is not replayed by a
    // later onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  // Refresh the player UI based on its current state
  private void refreshPlayerUi() {

    // The seek bar is looked up on each call because onStop sets the field to null; the branch
    // below either mirrors the service's track on this playlist or resets every control to the
    // idle state.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && this.isServicePlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView != null) {
            // An existing title is kept unless it is missing or the no_track placeholder, so an
            // error message or a broadcast title already on screen is not replaced; after
            // playTrack clears trackTitleView the title is overwritten unconditionally.
            if (statusText == null
                || statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(audioService.getNowPlayingText());
            }
          } else {
            setTrackTitle(audioService.getNowPlayingText());
          }
          // The service reports -1 when the position is unknown, which is shown as 0:00 with the
          // bar at the start.
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int length = audioService.getDuration();
          setTotalTimeText(length != -1 ? TimeFormatter
              .format(length) : "0:00");
          // Starts the one-second progress loop; progressRunnable reposts itself only while the
          // service is still playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service holds this playlist; the time label
        // follows the drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            if (fromUser && audioService != null) {
              if (Audio219503.this.isServicePlayingThisPlaylist()) {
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
      } else {
        // Idle state: controls disabled and zeroed, blinking stopped, and the rows redrawn so no
        // row keeps a now-playing mark.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private boolean isServicePlayingThisPlaylist() {
    // Compares playlists with isSameAs, not the playback state, so it stays true while the service
    // is paused or stopped on this list.
    return audioService != null && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  private void updatePlayPauseButtons(boolean playing) {
    // A true argument is turned to false when the service is on another playlist, so this screen
    // shows the play button rather than pause.
    playing = playing && isServicePlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean differsFromLastFailedUrl(String url) {
    // Returns false for a null uri or a uri equal to the last failed one; with lastFailedUrl still
    // null, any non-null uri gives true.
    return (url != null && !url.equals(lastFailedUrl));
  }

  // Builds the text shared for the given track
  private String getNowPlayingText(AudioItem audioItem) {
    // Builds the share text: the title gets a parenthesised list of the non-empty artist, album
    // and year, a remote item appends its uri, and an item without a title falls back to its uri;
    // the result is wrapped in the listening_to string.
    String text = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parentheses are added only when at least one detail exists; for example title "T", no
        // artist, album "L" and no year give "T (L)".
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty on this path, so the uri is always joined to it with a single
        // space.
        if (audioItem.isRemote()) {
          text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
        } else {
          text = title;
        }
      } else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    buildAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    // Each entry's item id is the row position and its group id the action; onContextItemSelected
    // reads both back.
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(
            MENU_GROUP_TRACK_INFO,
            position,
            0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is only offered when hasTelephony reports phone service.
      if (showRingtoneOption && hasTelephony()) {
        menu.add(
            MENU_GROUP_SET_RINGTONE,
            position,
            0,
            R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(
            MENU_GROUP_SET_NOTIFICATION,
            position,
            0,
            R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(
            MENU_GROUP_SET_ALARM,
            position,
            0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(
            MENU_GROUP_SHARE,
            position,
            0,
            R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    // Play hands this playlist to the service and starts it at the playlist's current index;
    // without a bound service nothing happens.
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        startService(intent);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      // While the service holds this playlist it moves the track itself; otherwise only the local
      // cursor moves and the rows are redrawn so the highlight follows.
      if (isServicePlayingThisPlaylist()) {
        startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isServicePlayingThisPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between two modes, and repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS,
      // then back to OFF, each step saved and announced by a toast.
      if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      switch (loadRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row position set by onCreateContextMenu; -1 marks an item that did not
    // come from that menu and is passed to the superclass.
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }
    switch (item.getGroupId()) {

      case MENU_GROUP_TRACK_INFO: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();

            // Show when ready
            pendingTrackItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }

      case MENU_GROUP_SHARE: {
        if (showShareOption) {
          Intent shareIntent = null;
          int errorMessageResourceId = 0;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Share text comes from the tapped row, not the playing track; an empty result falls
              // back to the accent color name.
              String nowPlayingText = getNowPlayingText(audioItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              errorMessageResourceId = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorMessageResourceId = R.string.error_no_playlist;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          } else {
            Toast.makeText(
                this,
                errorMessageResourceId,
                Toast.LENGTH_LONG).show();
          }
        }
        break;
      }

      case MENU_GROUP_SET_RINGTONE: {
        if (showRingtoneOption) {
          // Without the system write-settings grant the user is sent to the settings screen first,
          // and onActivityResult continues with the storage permission step.
          if (canWriteSettings()) {
            requestRingtonePermission(MENU_GROUP_SET_RINGTONE, position);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, position);
          }
        }
        break;
      }

      case MENU_GROUP_SET_NOTIFICATION: {
        if (showNotificationOption) {
          if (canWriteSettings()) {
            requestRingtonePermission(MENU_GROUP_SET_NOTIFICATION, position);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, position);
          }
        }
        break;
      }

      case MENU_GROUP_SET_ALARM: {
        if (showAlarmOption) {
          if (canWriteSettings()) {
            requestRingtonePermission(MENU_GROUP_SET_ALARM, position);
          } else {
            requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, position);
          }
        }
        break;
      }

      // Builds a PendingIntent that starts AudioService at this row once the download finishes. It
      // carries the playlist id, the manager's action prefix, the title, and a nested
      // PendingIntent that reloads the saved playlist before playing. Each PendingIntent gets its
      // own request code from IdGenerator, so earlier ones with equal actions are not reused.
      case MENU_GROUP_DOWNLOAD_AND_PLAY: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable()
              && !audioItem.type.isLiveStream()) {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;

            // Create the Intent to start AudioService
            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra(EXTRA_TRACK_INDEX, position);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                Audio219503_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
            }

            // PlaylistManager Load Intent to restore the playlist before a Play Intent
            Intent playlistManagerLoadIntent =
                Audio219503_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), playlistManagerLoadIntent, 0));
            PendingIntent pendingIntent = PendingIntent.getService(
                this,
                requestCode,
                playIntent,
                0);

            // Send any valid Intent
            if (pendingIntent != null) {
              // A bound cache service takes the request directly; otherwise an explicit DOWNLOAD
              // intent with AUTOPLAY true starts the service with the same PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              buildAnalyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(
                  this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }

      case MENU_GROUP_DOWNLOAD: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable()
              && !audioItem.type.isLiveStream()) {

            // Try to use bound service first
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              // Service not bound, send an explicit Intent to start
              Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
                  this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }

      case MENU_GROUP_CANCEL_DOWNLOAD: {
        // Cancelling needs the bound cache service; without it the request is dropped.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }

      case MENU_GROUP_PLAY:
      case MENU_GROUP_RESUME: {
        // Play and resume share one path, which restarts the row through playTrack.
        playTrack(position);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }

      case MENU_GROUP_PAUSE: {
        // Pause and stop only act when the tapped row is the current track of the playlist the
        // service holds.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      }

      case MENU_GROUP_STOP: {
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      }

      case MENU_GROUP_RESET: {
        boolean trackReset = false;
        // For the current track of the service's playlist the player seeks to 0 and the stored
        // progress is cleared; any other row only has its stored progress cleared, which needs the
        // cache service. Rows are redrawn only when something was reset.
        if (audioService != null && playlist != null) {
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
            }
            trackReset = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(position), 0);
              trackReset = true;
            }
          }
          if (trackReset) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      case MENU_GROUP_DELETE: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            // A bound cache service deletes directly; otherwise an explicit DELETE intent carries
            // the uri.
            if (audioCacheService != null) {
              audioCacheService.delete(audioItem.uri);
            } else {
              Intent cacheIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null,
                  this.getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
              startService(cacheIntent);
            }
          }
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Every handled group reports the event as consumed, even when its guard skipped the action.
    return true;
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      int index;
      // An empty or unlaid list returns NO_POSITION, which is stored as 0.
      index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      // These are the activity's own private preferences, separate from the shared file used for
      // repeat and shuffle; commit writes synchronously, so the values are stored before onPause
      // returns.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getAudioPreferences() {
    // Holds the REPEAT_MODE and PLAYLIST_MODE keys read and written by the mode methods.
    return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      // A missing key gives OFF; valueOf throws IllegalArgumentException if the stored text is not
      // a RepeatMode name.
      repeatMode = Playlist.RepeatMode.valueOf(
          prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    // The fallback chain of playlist, service, then OFF is reached only when the preferences
    // object is null.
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

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      // A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
      shuffleMode = Playlist.ShuffleMode.valueOf(
          prefs.getString("PLAYLIST_MODE",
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

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode is applied to the service, to the activity's playlist, to the indicator and to the
    // preferences, in that order, and a non-empty message is shown as a toast.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      // OFF and ALL_TRACKS use the same repeat icon and differ only in tint: iconTint for OFF,
      // themeColor for ALL_TRACKS; ONE_TRACK switches to the repeat-one icon.
      switch (repeatMode) {
        case OFF: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          // This second setColorFilter replaces the one set just above, so themeColor is the tint
          // that stays.
          repeatView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      // Choosing SHUFFLE reshuffles the activity's playlist each time, even if shuffle was already
      // on.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service's list is shuffled separately only when there is no activity playlist or the
      // two do not match, so a list shared by both is not shuffled twice.
      if (mode == Playlist.ShuffleMode.SHUFFLE
          && (playlist == null || !servicePlaylist.matches(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          // SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
          shuffleView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  private void showToast(String message) {
    // Empty messages are skipped; the Toast is created once and its text replaced on later calls.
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

  // Save the adapter's playlist in AudioActivity storage
  private void savePlaylist() {
    // The playlist is handed over through the manager's static loaded-playlist slot before the
    // SAVE intent is sent; the manager replies with PLAYLIST_SAVED or an ERROR broadcast.
    Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.action.SAVE",
        null, this, Audio219503_PlaylistManager.class);
    intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio219503_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  // Expand the current playlist in the playlist manager service
  private void expandPlaylist() {
    // The manager rebuilds the playlist from the four resource arrays into a template built here
    // with the fixed id, current modes and owner class, then saves it. The answer arrives as
    // PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until one of them stops it.
    Intent expandIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio219503_PlaylistManager.class);
    Playlist.PlaylistExpander playlistExpander =
        new Playlist.PlaylistExpander(this);
    playlistExpander.id = "Audio219503/playlist_698021_495624_219503";
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = loadShuffleMode();
    playlistExpander.repeatMode = loadRepeatMode();
    playlistExpander.ownerClassName = this.getClass().getName();
    Audio219503_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
    expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio219503_track_files);
    expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio219503_track_titles);
    expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio219503_track_descriptions);
    expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio219503_track_types);
    expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  // Load the current playlist in the playlist manager service
  private void loadPlaylist(long maxAge) {
    // maxAge is in milliseconds; onCreate and onRestart pass 86400000, which is 24 hours, and 0
    // when a track info dialog is showing or pending. The manager answers with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED.
    Intent loadIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.action.LOAD",
        null, this, Audio219503_PlaylistManager.class);
    loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME",
        PLAYLIST_FILENAME);
    loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  // Hand a newly loaded playlist to AudioService, keeping the service's current track
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // Hands a freshly loaded playlist to the service while keeping the service's track. The
    // service's current index is reused unless it is -1 or points at a different item than the one
    // playing; then the playing item is searched in the loaded list by item and then by uri. For
    // example, a playing item found at 4 sets the loaded list's index to 4, and the service's
    // playback state is copied onto the loaded list.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // A service playlist that matches the activity's previous list skips the index search; one
        // that matches neither the old list nor the loaded one is left untouched by the early
        // return.
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = loadedPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        loadedPlaylist.playbackState = audioService.getState();
      }
      // A service with no playlist yet also receives the loaded one here.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  private void refreshPlaylistView() {
    // The adapter is created once and later only given the new playlist, so row listeners and the
    // recycler's state are kept; the list then scrolls to the saved "listIndex".
    if (playlistView == null) {
      return;
    }
    if (playlistView.getAdapter() == null) {
      playlistView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219503));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }

    // The same one-shot auto-play rule as in onServiceConnected, so a launch request is served by
    // whichever path has both the playlist and the service first.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !isSamePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private void applyThemeColors(int color) {
    // -1 means no explicit color: themeColor is then taken from the text color of the
    // toolbar_theme style, and kept unchanged if that attribute does not resolve.
    if (color == -1) {
      int themeResourceId = ThemeUtils.resolveResourceId(
          Audio219503.this, R.attr.toolbar_theme);
      if (themeResourceId != 0) {
        themeColor = ThemeUtils.getTextColor(
            ThemeUtils.obtainStyle(Audio219503.this, themeResourceId));
      }
    } else {
      themeColor = color;
    }

    // iconTint defaults to themeColor and becomes the style's secondary text color when a toolbar
    // theme exists, with themeColor passed as that lookup's fallback.
    iconTint = themeColor;

    int themeResourceId = ThemeUtils.resolveResourceId(Audio219503.this, R.attr.toolbar_theme);
    if (themeResourceId != 0) {
      iconTint = ThemeUtils.getSecondaryTextColor(
          ThemeUtils.obtainStyle(this, themeResourceId), themeColor);
    }

    // Play, pause, prev, next and both time labels take themeColor, while the shuffle and repeat
    // indicators take the dimmer iconTint until a mode is turned on.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackView = (TextView) findViewById(R.id.track_title);
    if (trackView != null) {
      trackView.setTextColor(themeColor);
    }

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(themeColor);
    }

    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
    }

    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(themeColor);
    }
  }

  private void playTrack(int position) {
    if (playlist != null) {
      // The index is set before the play intent, so a service that takes this playlist starts at
      // that row.
      playlist.setCurrentIndex(position);
    }
    // The item is read from the adapter, so nothing plays when the adapter is missing or has no
    // item at that position.
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra(EXTRA_TRACK_INDEX, position);
        startService(intent);
        // Clearing the cached view makes refreshPlayerUi overwrite the title with the new track's
        // text.
        trackTitleView = null;
        // After a disconnect the service is bound again with the same intent; otherwise the UI is
        // refreshed at once.
        if (serviceBound == false) {
          serviceStarting = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
          refreshPlayerUi();
        }
      }
    }
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when no title view exists, so later checks and the saved state
    // still see the text.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  private void stopTitleBlink() {
    // The blink may have left the time label invisible, so stopping also forces it visible again.
    if (titleBlinkTimer != null && currentTimeView != null) {
      titleBlinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 no separate grant exists, so the check passes.
    boolean can = true;
    if (Build.VERSION.SDK_INT >= 23) {
      can = Settings.System.canWrite(this);
    }
    return can;
  }

  private void requestWriteSettingsPermission(final int type, final int position) {
    // The group and row are kept in fields because the answer arrives later in onActivityResult;
    // the negative button and cancel both clear them.
    permissionRequestCode = type;
    pendingTrackPosition = position;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The settings screen is opened for this app's package, and
                // WRITE_SETTINGS_REQUEST_CODE routes the return to onActivityResult.
                intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackPosition = -1;
          }
        });
  }

  private void requestRingtonePermission(int type, int position) {

    permissionRequestCode = type;
    pendingTrackPosition = position;
    // When WRITE_EXTERNAL_STORAGE is missing, a rationale dialog may run before the request; the
    // menu group is used as request code so onRequestPermissionsResult knows which sound type to
    // set.
    int permissionCheck =
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      boolean needRationale =
          ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);
      if (needRationale) {

        // Need rationale
        final String message = getString(R.string.file_save_permission_request);

        // Use a dialog to get confirmation before requesting the permission
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Request the permission
                    ActivityCompat.requestPermissions(Audio219503.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    pendingTrackPosition = -1;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
              }
            });
      } else {

        // No need for rationale, just request
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {

      // We already have the permission
      switch (type) {
        case MENU_GROUP_SET_RINGTONE:
          setAsRingtoneOrSound(
              position, RingtoneManager.TYPE_RINGTONE);
          break;
        case MENU_GROUP_SET_NOTIFICATION:
          setAsRingtoneOrSound(
              position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case MENU_GROUP_SET_ALARM:
          setAsRingtoneOrSound(
              position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      pendingTrackPosition = -1;
    }
  }

  private void setAsRingtoneOrSound(int position, int type) {
    // External storage must be mounted; live streams are refused; a ringtone on a device without
    // telephony is refused. Otherwise SetRingtoneService receives the item, the playlist folder
    // and the type, and reports back through SetRingtoneReceiver.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getTypeLabel(type)), Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Get the type label
   *
   * @param type The type constant
   * @return the type label
   * @throws IllegalArgumentException if parameter is not an RingtoneManager type constant
   */
  private String getTypeLabel(int type) {
    // Any type other than the three RingtoneManager constants throws, so callers pass only those
    // values.
    int resourceId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resourceId);
  }

  /**
   * Uses the TelephonyManager to detect if we
   * have telephone service.
   *
   * @return true if the device has telephone service,
   *     else false.
   */
  private boolean hasTelephony() {
    TelephonyManager manager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only a reported phone type of
    // PHONE_TYPE_NONE gives false.
    return (manager == null
        || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {

    // The same listener serves both buttons and tells them apart by the which argument; cancelling
    // through back or an outside tap goes to cancelListener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Computes the analytics event name.
   *
   * @return  the analytics event name
   */
  private static String buildAnalyticsEventName() {

    // Returns "audio_event": the type name lower-cased and joined to "event" with an underscore.
    String typeEvent = "Audio";
    return typeEvent.toLowerCase() + "_" + "event";
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // onCreate inflates the controls, wires the buttons, restores saved state, reads the launch
    // extras and then gets the playlist either from the manager or straight from resources.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio219503_activity_title);

    // Inflate the music controls
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated controls keep the id from their own layout instead of taking one
      // from the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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

    // The recycler is used without a null check, so the audio_main layout must contain it.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppColors.getAccentColor(this);
    }

    // Restore the saved state
    boolean trackInfoPending;
    if (savedInstanceState != null) {
      // A pending lookup item also counts as track info pending, which later forces loadPlaylist
      // to accept no stored age.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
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
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    } else {
      fromNotification = false;
    }
    // Auto-play of track 0 is only requested on a fresh start not coming from a notification; for
    // example a rotation restores state and gives false.
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // If the manager is already loading, the playlist is left null here and arrives later through
    // PlaylistManagerReceiver.
    if (!Audio219503_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio219503_track_types,
          R.array.Audio219503_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // With no dialog showing or pending a saved playlist up to 86400000 ms old is accepted;
        // otherwise 0 is passed.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // A playlist that cannot be expanded is built synchronously from the four resource arrays
        // with the stored modes and shown at once.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio219503/playlist_698021_495624_219503";
        Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this,
            R.array.Audio219503_track_files,
            R.array.Audio219503_track_titles,
            R.array.Audio219503_track_descriptions,
            R.array.Audio219503_track_types);
        trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        trackExpander.shuffleMode = loadShuffleMode();
        trackExpander.repeatMode = loadRepeatMode();
        trackExpander.ownerClassName = getClass().getName();
        playlist = trackExpander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start during a load the expandable flag is recomputed, since no saved value
        // exists to restore it.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio219503_track_types, R.array.Audio219503_track_files);
      }
      if (Audio219503_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // Starts from the theme's colors; onToolbarSwatchReady may apply a toolbar color later.
    applyThemeColors(-1);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Sets the configChanging flag and returns the non-configuration
   * instance data of the super-class.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag marks a configuration change, such as a rotation, and onPause clears it again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the track info dialog state, the refresh action state
   * and the status text.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The pending item is saved so an interrupted lookup restarts; the scroll offset is read from
    // the dialog only while it is showing, otherwise the last stored value is written.
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to the screen an expandable playlist is refreshed according to the manager's
    // stored status: EXPANDED rebuilds it, SAVED reloads it if at most 86400000 ms old.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Audio219503_PlaylistManager.getStoredStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Binding, receiver registration and the UI refresh happen here because onStop undoes each of
    // them.
    playerType = PodcastPreferences.getPlayerType(this);
    if (serviceBound == false && serviceStarting == false) {

      // Bind to AudioService
      serviceStarting = true;
      // The START intent binds with BIND_AUTO_CREATE; the playlist reconciliation and any
      // auto-play happen in onServiceConnected.
      Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra(EXTRA_PLAYER_TYPE, 0);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
    if (!cacheServiceBound) {
      // The cache connection loads this screen's cache and starts the state scan when it connects.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Service broadcasts arrive through LocalBroadcastManager, so only intents sent within this
      // app reach the receiver.
      IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
      filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Called before the service connects, so on a cold start the controls first show the idle
    // state.
    refreshPlayerUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and current track are written on every pause, including configuration
    // changes.
    savePlaybackState();
    configChanging = false;
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving it.
    if (playlistExpandable && !Audio219503_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    // The scan is cancelled before the cache service is unbound, since its loop reads the
    // service's items.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarting = false;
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
    // View references are dropped so the next start looks them up again; the refresh animation is
    // stopped because the menu may be rebuilt.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // A lookup still running is cancelled, and the pending item and service reference are dropped
    // so no later callback uses them.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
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
    // Whether the parent screen can be reached is decided by the shared checker for the "material"
    // key.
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the write-settings round trip is handled: if the grant is now present the storage
    // permission step continues with the saved group and row; otherwise the pending state is
    // cleared.
    switch (requestCode) {
      case WRITE_SETTINGS_REQUEST_CODE:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
            requestRingtonePermission(permissionRequestCode, pendingTrackPosition);
          }
        } else {
          permissionRequestCode = -1;
          pendingTrackPosition = -1;
        }
        break;
      default:
        // Nothing else to do
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the menu groups passed by requestRingtonePermission; an empty grantResults
    // array, as after a dismissed prompt, does nothing. The pending state is cleared afterwards in
    // every case.
    switch (requestCode) {
      case MENU_GROUP_SET_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case MENU_GROUP_SET_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case MENU_GROUP_SET_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtoneOrSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackPosition = -1;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Load the banner ad if there is one
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, adLayout);
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    // -1 means no toolbar color; the controls then keep their background and only the text-based
    // colors are reapplied.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsView != null) {
        controlsView.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(textColor);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio219503_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned as an action with its icon, or removed entirely.
    if (showShareAction) {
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
    // The refresh item exists only for expandable playlists; a request remembered by
    // startRefreshAnimation before the menu existed is replayed here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The superclass variant with the inflater and a false flag is used; its return value becomes
    // this method's result.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // The checked entries in the shuffle and repeat submenus follow the stored preferences,
    // refreshed each time the menu opens.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        int shuffleModeResId = R.id.shuffle_mode_off;
        if (loadShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleModeResId = R.id.shuffle_mode_on;
        }
        MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeResId);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        int repeatModeResourceId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeResourceId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeResourceId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem repeatModeItem = repeatMenu.findItem(repeatModeResourceId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int id = item.getItemId();
    switch (id) {

      case R.id.refresh: {
        // Refresh records the scroll position first, then asks the manager to rebuild the playlist
        // from resources.
        savePlaybackState();
        expandPlaylist();
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.share: {

        String nowPlayingText = "";
        // With a loaded track the service's now-playing text is used, skipping the no_track
        // placeholder, and a remote item's uri is appended; otherwise the playlist's current row
        // is described; if nothing was built the accent color name fills the text.
        if (audioService != null && audioService.hasTrack()) {
          final String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.uri;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
          }
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppColors.getName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);

        handled = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        // These cases leave handled false, so the superclass also receives the item after the mode
        // is set.
        handled = false;
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }

      case R.id.repeat_mode_off: {
        // Repeat changes from the menu need a playlist; without one the item falls through to the
        // superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      }

      default:
        break;
    }

    // Unhandled items go to the superclass, whose answer becomes the result.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Each optional section, artist, album, year, stream status and description, shows its
        // heading, line and text only when its value is non-empty; the title falls back to
        // track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {

          TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleTextView != null) {
            titleTextView.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out its content;
                // scrolling earlier would land short of the saved offset.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }

          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        // This case starts the lookup: a live stream uses MetadataFetchTask unless its uri is the
        // last failed one, an asset uses AssetMetadataTask on a file descriptor, and any other
        // file uses FileMetadataTask on its uri.
        final AudioItem audioItem = pendingTrackItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (differsFromLastFailedUrl(audioItem.uri)) {

              // Save for possible future failure
              pendingTrackItem = audioItem;

              // Get track info for live stream in an AsyncTask
              MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataResultListener(this, audioItem));
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{audioItem.uri});

            } else {

              // Show the results dialog
              showTrackInfo(audioItem, TrackResult.empty());
            }

          } else {

            // Save info for the dialog
            pendingTrackItem = audioItem;

            // Get track info for audio file in an AsyncTask
            TrackInfoCallback listener = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo trackInfo) {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                endTrackInfoLookup();
                trackInfoTitle = audioItem.title;
                if (trackInfo != null) {
                  trackInfoArtist = trackInfo.artist;
                  trackInfoAlbum = trackInfo.album;
                  trackInfoYear = trackInfo.year;
                } else {
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                }
                // Shoutcast is always cleared because TrackInfo supplies none here.
                trackInfoShoutcast = "";
                trackInfoDescription = audioItem.description;
                fillEmptyTrackInfoTexts();
                showingTrackInfo = true;
                resetTrackInfoScroll();
                showDialog(DIALOG_TRACK_INFO);
              }
            };

            // Assets are read through an AssetFileDescriptor, other files by their uri
            if (audioItem.isAsset()) {

              AssetMetadataTask assetTask = new AssetMetadataTask(listener);
              trackInfoTask = assetTask;
              try {
                String filename = audioItem.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                // The playlist folder is prefixed to asset names; for example folder "audio" and
                // uri "a.mp3" open "audio/a.mp3".
                if (folder != null && !"".equals(folder)) {
                  filename = folder + '/' + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                assetTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException e) {

                // On an open failure the lookup state is cleared and RefreshTrackInfoRunnable is
                // posted to the handler, and the return skips the break below.
                e.printStackTrace();

                trackInfoTask = null;
                pendingTrackItem = null;

                if (handler != null) {
                  handler.post(new RefreshTrackInfoRunnable(this, audioItem));
                }
                return;
              }

            } else {
              FileMetadataTask fileTask = new FileMetadataTask(listener);
              trackInfoTask = fileTask;
              fileTask.execute(new String[]{audioItem.uri});
            }
          }

        } else {
          // No pending item means nothing to fetch: the progress dialog is removed and an
          // internal_error toast shown, posted so it runs after the dialog preparation finishes.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                Toast.makeText(Audio219503.this,
                    R.string.internal_error, Toast.LENGTH_LONG).show();
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {

      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling kills the task and removes the dialog, so the next showDialog creates and
        // prepares a new one; with no task running, cancelling only closes it.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progress;
        break;
      }

      case DIALOG_TRACK_INFO: {
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Audio219503.this)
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
              }})
            .create();
        break;
      }

      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  /**
   * Ends the track info lookup.
   */
  void endTrackInfoLookup() {
    // Called from the file lookup callback once results arrive, so a later cancel finds no task.
    trackInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * Turns the track info texts that are not set into empty ones.
   */
  void fillEmptyTrackInfoTexts() {
    // null values become "", so later length checks and saved state never see null.
    trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
    trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
    trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
    trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
    trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
    trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
  }

  /**
   * Opens the track info dialog at its top.
   */
  void resetTrackInfoScroll() {
    // New results open at the top rather than at a previous dialog's offset.
    trackInfoScrollY = 0;
  }

  void showTrackInfo(AudioItem audioItem, TrackResult trackResult) {
    final AudioItem finalAudioItem = audioItem;
    final TrackResult finalTrackResult = trackResult;
    // Lookup state is cleared before posting, so a cancel arriving in between finds no task.
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {

          // Make sure the getting info message is removed
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // The empty result is compared by identity with TrackResult.empty(); that case, or null,
          // shows only the item title and a blank stream section.
          if (finalTrackResult == null || finalTrackResult == TrackResult.empty()) {

            // Info was not found
            trackInfoTitle = finalAudioItem.title;
            trackInfoShoutcast = "";

          } else {

            // Info was found
            String separator = System.getProperty("line.separator");
            // A found song title is placed after a blank line; for example "Radio" and "Song"
            // become "Radio", two separators, then "Song".
            if (finalTrackResult.getSongTitle().length() > 0) {
              trackInfoTitle = finalAudioItem.title + separator + separator +
                  finalTrackResult.getSongTitle();
            } else {
              trackInfoTitle = finalAudioItem.title;
            }
            // A status of 0 shows the offline text and any other value the online text, followed
            // by one line each for listeners, peak, maximum and bitrate.
            String onlineStatus = finalTrackResult.status != 0
                ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = onlineStatus + separator +
                getString(R.string.metadata_current_listeners,
                    finalTrackResult.currentListeners, finalTrackResult.uniqueListeners) + separator +
                getString(R.string.metadata_peak_listeners,
                    finalTrackResult.peakListeners) + separator +
                getString(R.string.metadata_max_listeners,
                    finalTrackResult.maxListeners) + separator +
                getString(R.string.metadata_bitrate,
                    finalTrackResult.bitrate);
          }

          // Live stream results carry no artist, album or year, so those sections are hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = finalAudioItem.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);

          differsFromLastFailedUrl(finalAudioItem.uri);
        }
      });
    }
  }

  // Brings the cache states of the playlist items up to date
  final class CacheSyncTask extends AsyncTask {

    /**
     * Runs off the UI thread over the playlist, fixing each cache entry: cached flags are checked
     * against files on disk, queued items are downloaded when the network policy allows, and stale
     * PLAYING or STREAMING states become STOPPED, while the service's current item gets its live
     * state. It returns whether anything changed.
     */
    @Override
    protected Object doInBackground(Object[] params) {

      boolean updated = false;
      // Without a playlist or a bound cache service nothing is checked and false is returned.
      if (playlist != null && audioCacheService != null) {

        // Get current network policy
        boolean streamingAllowed = NetworkPolicy.isStreamingAllowed();
        boolean downloadAllowed = NetworkPolicy.isDownloadingAllowed();

        if (audioService != null) {

          // See if AudioService is playing this playlist
          boolean serviceUsesPlaylist = playlist.isSameAs(audioService.getPlaylist());

          // Save current item
          AudioItem currentItem;
          if (serviceUsesPlaylist) {
            currentItem = audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }

          // Check each item
          final int count = playlist.size();
          // The cancel check runs before each item, so syncCache or onStop can stop a long scan
          // midway.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.matches(currentItem);

              // Check item state
              if (audioCacheService.isAvailable(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);

                // If marked as cached but the file does not exist, fix the status
                if (cacheItem.cached) {
                  boolean fileExists = false;
                  // When streaming is not allowed by the network policy, fileExists stays false, so
                  // a cached flag is cleared and a DOWNLOADED row is reset to NONE.
                  if (streamingAllowed && audioCacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String outFilePath = audioCacheService.getFilePath(cacheItem.fileName);
                    File outFile = new File(outFilePath);
                    fileExists = outFile.exists();
                  }
                  if (!fileExists) {
                    audioCacheService.setCachedFlag(uri, false);
                    updated = true;
                  }

                  // If downloaded but not marked as cached, update status
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;
                  if (streamingAllowed && audioCacheService != null
                      && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String outFilePath = audioCacheService.getFilePath(cacheItem.fileName);
                    File outFile = new File(outFilePath);
                    fileExists = outFile.exists();
                  }
                  if (fileExists) {
                    audioCacheService.setCachedFlag(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }

                // If queued, try to download when policy allows
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when the policy allows downloads; live
                // streams and undownloadable items stay queued.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    audioCacheService.download(audioItem.uri);
                  }

                  // If playing/streaming but not the current track of this playlist, set as stopped
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  // A row left in PLAYING or STREAMING becomes STOPPED unless it is the service's
                  // current track on this playlist.
                  boolean need = true;
                  if (serviceUsesPlaylist && isCurrentItem) {
                    need = false;
                  }
                  if (need) {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              // The current track's state is set from the service even when the cache has no entry
              // for it: STREAMING or PLAYING while playing, PAUSED while paused, nothing when
              // stopped.
              if (serviceUsesPlaylist && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  updated = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  updated = true;
                }
              }
            }
          }

        } else {

          // Without AudioService only the cached flags are checked
          final int count = playlist.size();
          // Without the service only the cached flags are reconciled: cached with file is skipped;
          // cached without file loses the flag; DOWNLOADED with file gains it; DOWNLOADED without
          // file resets to NONE; any other state is skipped.
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              if (audioCacheService.isAvailable(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);
                boolean fileExists = false;
                if (streamingAllowed && audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                  String outFilePath = audioCacheService.getFilePath(cacheItem.fileName);
                  File outFile = new File(outFilePath);
                  fileExists = outFile.exists();
                }
                if (cacheItem.cached) {
                  if (fileExists) {
                    continue;
                  }
                  audioCacheService.setCachedFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (fileExists) {
                    audioCacheService.setCachedFlag(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      // The flag is boxed because this AsyncTask is declared without type parameters.
      return new Boolean(updated);
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task does not redraw; otherwise rows are redrawn only when the scan changed
      // something.
      final Boolean updated = (Boolean) result;
      if (!isCancelled()) {
        if (updated && playlistView != null) {
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Registered in onStart for the service's local broadcasts; every broadcast is ignored unless
   * the service holds this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isServicePlayingThisPlaylist()) {
        return;
      }
      // AudioService state changed
      if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // The state arrives as an enum name and is converted with valueOf.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
          case Preparing: {
            // Preparing shows the new title, the pause button and a zeroed time before playback
            // actually starts.
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }

          case Playing: {
            // Playing re-reads everything from the service, which also restarts the one-second
            // progress loop.
            refreshPlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          }

          case Paused: {
            updatePlayPauseButtons(false);
            // Paused starts the time-blink, which stopTitleBlink ends on the next play, prepare or
            // stop.
            if (titleBlinkTimer != null) {
              titleBlinkTimer.start();
            }
            break;
          }

          case Stopped: {
            // The seek bar field may be null after onStop, so it is looked up again before
            // zeroing.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // A real title is blanked on stop; the no_track placeholder is left as is.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          default:
            break;
        }
        // Each state change redraws the rows and reruns the cache scan so row badges follow the
        // player.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        syncCache();

        // The progress has changed
      } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The broadcast position is shown directly; a missing extra counts as 0.
          final int seekPosition = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }

        // The now playing text has changed
      } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder; while the service is stopped, new text is
        // blanked if a real title was showing.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null
              && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);

        // The current track has changed
      } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {

        // The player experienced an error
      } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
        // The error text replaces the title only when the broadcast carries one.
        String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Registered in onStart for the two outcomes of SetRingtoneService; neither changes the
      // screen.
      final String action = intent.getAction();

      if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do
      } else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles the manager's results: a loaded or expanded playlist replaces the current one, a
      // missing one triggers a rebuild, and an expansion error stops the refresh animation.
      final String action = intent.getAction();
      if ("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // See whether the service uses the current playlist
        boolean isSameAsServicePlaylist = true;
        // With && binding tighter than ||, this reads: no service, or a service whose playlist
        // exists and differs. For example a service with no playlist keeps true, so the new list
        // is handed to it below.
        if (audioService == null
            || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          isSameAsServicePlaylist = false;
        }

        // Update the adapter
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        Playlist loadedPlaylist = Audio219503_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // The loaded playlist is saved back right away, with the stored modes applied.
          savePlaylist();

          if (isSameAsServicePlaylist) {
            // isSameAsServicePlaylist can only be true with a service present, so no null check is
            // needed here.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          refreshPlayerUi();
          // A service paused on this playlist resumes the time-blink after the reload.
          if (audioService != null && isServicePlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (titleBlinkTimer != null) {
                titleBlinkTimer.start();
              }
            }
          }
        }

      // Playlist was not loaded
      } else if ("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

        // Expand in this case
        expandPlaylist();

      // Playlist was expanded
      } else if ("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // See whether the service uses the current playlist
        boolean isSameAsServicePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist)) {
          isSameAsServicePlaylist = false;
        }

        // Update the adapter
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // Same adoption as for a loaded playlist, but without saving or refreshing the player; the
        // animation stops even when no playlist arrived.
        Playlist loadedPlaylist = Audio219503_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());

          if (isSameAsServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();

      } else if ("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      // An error has occurred
      } else if ("com.galrotia.lagupramukalengkap.Audio219503.PlaylistManager.broadcast.ERROR".equals(action)) {

        // Check the playlist status
        String playlistStatusString =
            intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
        if (playlistStatusString != null) {
          PlaylistStatus playlistStatus =
              PlaylistStatus.valueOf(playlistStatusString);
          // Only an expansion error affects the screen, by stopping the refresh animation; save
          // and load errors are only read.
          switch (playlistStatus) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            case ERROR_SAVING:
            case ERROR_LOADING:
            default: {
              break;
            }
          }
        }
      }
    }
  }

  // Updates the seek bar and the current time while playing
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Polls the service every 1000 ms; the loop ends as soon as the service is not playing, and
      // refreshPlayerUi or a Playing broadcast starts it again.
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          // An unknown position of -1 is passed to the seek bar as is and the label reads 0:00.
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };
}
