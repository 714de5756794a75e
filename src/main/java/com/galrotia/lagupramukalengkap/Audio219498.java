/*
 * Drives a music screen that lists one playlist in a RecyclerView, controls playback through a
 * bound AudioService and shows each row's download and play state kept by a bound
 * AudioCacheService. onCreate builds the playlist straight from resource arrays, or for an
 * expandable list asks Audio219498_PlaylistManager to load or expand it; the manager answers with
 * local broadcasts that PlaylistManagerReceiver turns into a new list, a hand-over to the service
 * and a redraw. onStart binds both services and registers three receivers, and onStop unbinds and
 * unregisters them. Playback commands reach the service as started intents, and its state
 * broadcasts drive the seek bar, play/pause buttons and blinking time text. Shuffle and repeat
 * modes are read first from shared preferences, which the toggles also write.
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
import android.content.res.Resources;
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
import android.os.Parcelable;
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

public class Audio219498 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Display rotation read once in onCreate; it stays -1 if the default display cannot be
     * obtained.
     */
    private int rotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheUpdateTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState while the
     * dialog shows and reapplied by onPrepareDialog; a fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog (id 2). showTrackInfo and the metadata callbacks fill
     * them, onSaveInstanceState stores them and onCreate reads them back, so a dialog open during
     * recreation reappears with the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. A non-null value means dialog 3 is pending;
     * onPrepareDialog reads it to start the lookup, and it is cleared when the lookup ends, fails
     * or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, kept so that cancelling dialog 3 or destroying the screen can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Stream URL compared by differsFromLastBadHtml; when a live stream's URL equals it,
     * onPrepareDialog skips the network lookup and opens the dialog with an empty result. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes from Audio219498_PlaylistManager instead of being built in
     * place; it decides whether onStop saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * One-shot flag for a fresh launch: play the first track once both playlist and service are
     * available, then clear it.
     */
    private boolean autoPlay;
    private LocalBroadcastManager localBroadcastManager;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ProgressTracker trackRequest;
    private boolean cacheBound;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Tint for play, pause, prev, next and the time and title texts; inactiveColor tints the
     * shuffle and repeat indicators when their mode is off. applyThemeColors overwrites both
     * initial values.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected; bindRequested keeps onStart from issuing
     * a second bind while one is already requested. onStop clears both after unbinding a connected
     * service.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAvailable = true;
    /**
     * Phase of the blinking current-time text; flipped by each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * onServiceConnected or refreshList, whichever first sees both a playlist and the service.
     */
    private int autoPlayIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index remembered while a
     * permission dialog or the settings screen is open; -1 means nothing pending. Every outcome
     * path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * -1 until onCreate fills it with the accent color; it is later passed to AppColors.getName to
     * build the fallback share text.
     */
    int themeColor = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Connection to the player service. On connect it reconciles the service's playlist with this
     * screen's, runs any pending autoplay and redraws the controls; on disconnect it only clears
     * serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands the service over through serviceReference; the later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A service already paused on this playlist starts the blinking time display right
            // after binding, without waiting for a state broadcast.
            if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's playlist but is told not to autoplay;
                // whether to start a track is decided further down.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equal playlist, the screen adopts the
                    // service's instance, so both share one object with one current index, and the
                    // adapter is repointed at it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The service counts as idle when stopped, or when paused on a different playlist.
                // Autoplay only starts a track then, so a session of this playlist that is playing
                // or paused is left alone.
                boolean serviceIdle = audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlayingThisPlaylist());
                // A requested index wins over plain autoplay, and both are cleared either way so
                // each launch autoplays at most once. Example: AutoPlayTrack 3 with a stopped
                // service plays track 3 and sets autoPlayIndex back to -1.
                if (autoPlayIndex >= 0) {
                    if (serviceIdle) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (serviceIdle) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
            // The shuffle and repeat icons are redrawn from the stored modes after every connect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the track cache service. On connect it selects the shared cache file, requests
     * this screen's cache data and starts a cache sync; onStop unbinds it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchFile runs before requestLoad, and syncCache comes last so the rows are checked
            // against the cache just requested.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio219498_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            trackRequest = null;
        }
    };
    /**
     * Each tick flips the current-time text between visible and invisible; stopBlinking stops the
     * timer and leaves the text visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current-time text from the service position, then reposts itself
     * after 1000 ms only while the service reports playing, so the loop ends by itself after pause
     * or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                String text = "0:00";
                // A position of -1 means the service has none; the text then stays "0:00" while
                // the bar is handed -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Sets up the controls and list, restores dialog and spinner state after recreation, decides
     * autoplay and obtains the playlist, then applies the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219498_activity_title);
        // Inflate music controls
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of being given
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View contentView = viewStub.inflate();
            if (contentView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons switches them often;
        // prev, next and the two indicators are looked up once only to attach this activity as
        // their click listener.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler, since these calls do not check for null;
        // setHasFixedSize tells RecyclerView that item changes do not resize the list view itself.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only while still -1, so a value set earlier is kept.
        if (themeColor == -1) {
            themeColor = AppColors.getAccentColor(this);
        }
        boolean fromNotification = false;
        // After recreation, dialog texts, the pending lookup item, the status title and the
        // spinner and refresh flags come back under the same keys onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
            // startProgressWhenReady means a spinner was requested before the menu existed.
            // onCreateOptionsMenu starts it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so a rotation does not start the
            // requested track again.
            autoPlayIndex = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay applies only to a fresh launch that did not come from the notification.
        autoPlay = savedInstanceState == null && !fromNotification;
        String playlistKey = "Audio219498/playlist_698021_495624_219498";
        // If the manager is already loading or expanding, no new job is started and the screen
        // waits for its broadcast. Otherwise an expandable list is loaded from file, and any other
        // list is built from resource arrays on the spot.
        if (!Audio219498_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219498_track_types, R.array.Audio219498_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 while a track info dialog is shown or pending, otherwise 86400000
                // ms, which is 24 hours.
                loadPlaylistFromFile((showingTrackInfo || trackInfoItem != null ? 0L : 86400000L));
            } else {
                // Non-expandable lists are built synchronously from the files, titles,
                // descriptions and types arrays with the stored shuffle and repeat modes, then
                // shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = playlistKey;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio219498_track_files, R.array.Audio219498_track_titles, R.array.Audio219498_track_descriptions, R.array.Audio219498_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation the values restored
            // from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219498_track_types, R.array.Audio219498_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion already in progress shows the spinner; if the menu does not exist yet,
            // showRefreshSpinner defers it.
            if (Audio219498_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, linearLayout);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false. Example:
     * lastBadHtml null and url "x" gives true.
     */
    private boolean differsFromLastBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Handles the music control buttons. Play, pause and stop are sent to the service; prev and
     * next go to the service only when it holds this playlist; the indicators toggle shuffle and
     * cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service, replacing whatever it held, and
            // starts the playlist's current index (0 without a playlist) with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev goes to it; otherwise only the local
                // current index moves back and the list is redrawn to mark the new row.
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                // Same split as prev: the service advances when it holds this playlist, otherwise
                // the local playlist moves forward with reason MANUAL.
                if (isServicePlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL; the toast text
                // confirms the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, one step per tap.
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219498_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent class names come from the string array activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * A background of -1 leaves the controls' background untouched; textColor goes to
     * applyThemeColors, where -1 falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds the managed dialogs: 2 shows the track info texts, 3 is an indeterminate progress
     * dialog while a lookup runs. Content and lookup start are done in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: { // Show track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is
                            // not brought back by the next save and restore.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: { // Get track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the lookup and clears the pending item so it is not restarted,
                // then removes the dialog so the next showDialog(3) builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before a managed dialog is shown. For dialog 2 it fills the sections from the trackInfo
     * fields; for dialog 3 it starts the lookup for trackInfoItem, so a progress dialog restored
     * after recreation starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // Show track info
                // Title always shows, falling back to a no-title string; each later section
                // (artist, album, year, shoutcast, description) shows its heading, rule and text
                // only when its string is non-empty, otherwise all three are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    // Update contents of info dialog
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView;
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) { headingView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) { headingView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) { headingView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) { headingView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) { headingView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Restore vertical scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) { headingView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            } case 3: { // Get track info
                if (trackInfoItem != null) {
                    final AudioItem track = trackInfoItem;
                    // Live streams are queried over the network with MetadataFetchTask and a
                    // TrackResultListener, unless their URL equals lastBadHtml, in which case the
                    // dialog opens at once with TrackResult.empty().
                    if (track.type.isLiveStream()) {
                        if (differsFromLastBadHtml(track.uri)) {
                            trackInfoItem = track;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackResultListener(this, track));
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, TrackResult.empty());
                        }
                    } else {
                        // Not a live stream
                        trackInfoItem = track;
                        // Non-live tracks read their tags from the audio itself: asset tracks
                        // through an AssetFileDescriptor, others through their URI.
                        TrackInfoCallback callback = new TrackInfoResultCallback(this, track);
                        if (track.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String assetPath = track.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item URI when a
                                // folder is set; folder "music" and uri "a.mp3" give
                                // "music/a.mp3", while a null or empty folder keeps the URI as it
                                // is.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending state is cleared
                                // before the dialog shows the item's own title and description,
                                // so a restore does not retry it.
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, track));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{track.uri});
                        }
                    }
                } else {
                    // With no pending item nothing can be looked up. The removal and toast are
                    // posted so they run after the current showDialog call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                String msg = getString(R.string.track_has_no_info, "");
                                Toast.makeText(Audio219498.this, msg, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-visible action when sharing is
     * available, and keeps the refresh item only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAvailable) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is remembered for the spinner; a spinner requested before the menu existed,
        // marked by startProgressWhenReady, is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries matching the stored modes every time the menu opens; any repeat
     * mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatOptionId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: repeatOptionId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatOptionId = R.id.repeat_mode_all; break;
                }
                item = subMenu.findItem(repeatOptionId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, shuffle, repeat, refresh and stop; anything not marked handled is passed on
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String title;
        String description;
        Intent intent;
        int id = item.getItemId();
        if (id == R.id.share) {
            description = "";
            // With a track in the service, the share text is "listening to" plus its now-playing
            // text, unless that is empty or the no-track string, followed by the stream URL for
            // radio stations. Otherwise it comes from the playlist's current item.
            if (audioService != null && audioService.hasTrack()) {
                title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRadioStation()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Still empty after both sources, the text falls back to "listening to" with the name
            // AppColors.getName gives for themeColor.
            if (description.length() == 0) {
                description = getString(R.string.listening_to, AppColors.getName(this, themeColor));
            }
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_all) {
            // Repeat entries act only when a playlist exists; without one they fall through to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Scroll position and current track are saved before a new expansion, which also shows
            // the refresh spinner.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Each entry's item id is the row position and its group id is the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group and
     * reads the row from the item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }  else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device has a phone radio or the
            // telephony service cannot be obtained.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Runs the action picked from a row's context menu, with the group id as action and the item
     * id as row index. Every known group marks the item handled even when its checks fail, so only
     * unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                // Sound actions first need the system write-settings permission; without it the
                // user is sent to the settings screen and onActivityResult continues.
                // setRingtoneWithPermission then checks storage permission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    handled = true;
                    break;
                // Share builds text with buildNowPlayingText; missing playlist or item shows an
                // error toast and no chooser starts.
                case 4:
                    if (shareEnabled) {
                        String msg;
                        if (playlist != null) {
                            final AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildNowPlayingText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppColors.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // trackInfoItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the lookup.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.type.isLiveStream()) {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            } else {
                                trackInfoItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Download and play: for a downloadable non-live track, a PendingIntent is built
                // that starts AudioService on this index once the download completes, carrying
                // playlist id, manager prefix, title and a second PendingIntent that reloads the
                // saved playlist file.
                case 11: // Download and play
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each PendingIntent
                            // distinct, because PendingIntents whose intents differ only in extras
                            // and share a request code are treated as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219498_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio219498_PlaylistManager.createLoadIntent(this, "Audio219498_playlist.json");
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent playerPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playerPendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent to AudioCacheService carries the URI, AUTOPLAY
                                // true and the player PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(track.uri, false, true, playerPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", playerPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Plain download of a downloadable non-live track, through the bound cache service
                // or a DOWNLOAD intent with AUTOPLAY false.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling a download needs a bound cache service; without one nothing happens.
                case 13: // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the index is
                // valid; otherwise the item is consumed with no effect.
                case 16: // Pause
                    if (audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index))) {
                        handled = true;
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                    break;
                case 17: // Stop
                    if (audioService == null || playlist == null || !(playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index))) {
                        handled = true;
                        break;
                    }
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                    break;
                // Clears stored progress to 0 in the cache; when the service holds this playlist
                // it also seeks to 0. The list is redrawn only if something was reset.
                case 18: { // Clear progress
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the offline file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: // Delete offline file
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Binds the player and cache services and registers the service, ringtone and playlist
     * receivers, each only if not already done, then draws the controls before any connection
     * arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 0; bindRequested prevents a
        // second bind before onServiceConnected runs.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so the next onStart registers a new one.
        if (audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, this shows the not-playing state: disabled bar, "0:00" times
        // and the no-track title.
        updatePlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and current track on every pause; configChanging is reset
        // here after onRetainCustomNonConfigurationInstance set it.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio219498_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled, since it reads fields of this activity and the cache
        // service is being unbound next.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // bindRequested is reset only together with serviceBound after a completed connection.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached title and seek bar views are dropped so the next update looks them up again, and
        // the refresh spinner is collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the pending item dropped so nothing reopens a dialog
        // on a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When a stopped screen comes back, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED expands again, SAVED reloads from file with a 24-hour
     * maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219498_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the dialog texts, flags, pending item and status title under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = (View)trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the system write-settings screen opened by
        // requestWriteSettingsPermission. If the permission is now granted, the remembered type
        // and index continue into setRingtoneWithPermission; otherwise the pending pair is
        // cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionArg);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, linearLayout);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed to requestPermissions. A granted result
     * sets the remembered track as ringtone, notification or alarm sound; the pending pair is
     * cleared afterwards for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionArg = -1;
    }

//region Section color
    /***
     * Apply the section color to the music controls
     * @param mainColor Color to apply, or -1 to use the text color of the toolbar theme
     */
    private void applyThemeColors(int mainColor) {
        // Text color
        if (mainColor == -1) {
            // With no text color given, the toolbar theme's text color is used; if that theme
            // cannot be resolved (id 0), activeColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mainColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                activeColor = mainColor;
            }
        } else {
            activeColor = mainColor;
        }
        // inactiveColor starts equal to activeColor and is replaced by the theme's secondary text
        // color when the theme resolves; the shuffle and repeat indicators use it, every other
        // control uses activeColor.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), activeColor);
        }
        ImageView tempView;
        tempView = (ImageView)findViewById(R.id.play);
        if (tempView != null) { tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        tempView = (ImageView)findViewById(R.id.pause);
        if (tempView != null) { tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        TextView tempText = (TextView)findViewById(R.id.track_title);
        if (tempText != null) { tempText.setTextColor(activeColor); }
        tempText = (TextView)findViewById(R.id.time_current);
        if (tempText != null) { tempText.setTextColor(activeColor); }
        tempView = (ImageView)findViewById(R.id.prev);
        if (tempView != null) { tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        tempView = (ImageView)findViewById(R.id.next);
        if (tempView != null) { tempView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
        tempView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (tempView != null) { tempView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        tempView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tempView != null) { tempView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
        tempText = (TextView)findViewById(R.id.time_total);
        if (tempText != null) { tempText.setTextColor(activeColor); }
    }
//endregion

//region Ringtone
    /***
     * Set the specified track as ringtone, notification sound or alarm sound
     * If the user does not have correct permission settings, request them
     * @param type Sound type: ringtone, notification, alarm
     * @param index Index of the track in the list
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        // Type and index are stored first so the permission dialog and onRequestPermissionsResult
        // can finish the job later.
        pendingPermissionRequest = type;
        pendingPermissionArg = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests a rationale, a confirm dialog explains the need first; OK
            // requests the permission, while cancel or dismiss clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio219498.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), answerListener, cancelListener);
            } else { // Request permission immediately; onRequestPermissionsResult() will be called with result
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We should already have permission
            switch (type) {
                case 1: setRingtone(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtone(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtone(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * Asks the user to open the system write-settings page for this package; the page returns to
     * onActivityResult with code 50, which resumes using the stored type and index. Cancel or
     * dismiss clear them.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionArg = index;
        DialogInterface.OnClickListener answerListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI names this package so the settings page opens for this app.
                        settingsIntent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), answerListener, cancelListener);
    }

    /**
     * Set the specified track as ringtone, notification or alarm by starting SetRingtoneService
     * @param index Index of the track in the list
     * @param type Sound type
     * @see RingtoneManager for the types of sound
     */
    private void setRingtone(final int index, final int type) {
        // Each failed check shows a toast instead: external storage not mounted, no playlist,
        // invalid index, live stream, or ringtone on a device without telephony. Notification and
        // alarm sounds skip the telephony check.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (!track.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item as a Parcelable, the playlist
                            // folder and the RingtoneManager type.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", (Parcelable)track);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /***
     * This is a receiver for intent action com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET and com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR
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
//endregion

    /**
     * Ends the track info lookup.
     */
    void resetTrackInfoState() {
        metadataTask = null;
        trackInfoItem = null;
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
     * Clears the pending lookup at once, then on the main thread closes the progress dialog, fills
     * the info texts and opens dialog 2 scrolled to the top.
     */
    void showTrackInfo(final AudioItem track, final TrackResult trackResult) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    String separator = System.getProperty("line.separator");
                    // A result compared by identity with TrackResult.empty() counts as no result
                    // and keeps just the item title. Otherwise a song title is added after two
                    // line separators: item "Radio" and song "Tune" give "Radio", two separators,
                    // "Tune".
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        if (trackResult.getSongTitle().length() > 0) {
                            title = track.title + separator + separator + trackResult.getSongTitle();
                        } else {
                            title = track.title;
                        }
                        // The shoutcast block is one line each: online when status is nonzero,
                        // else offline, then current and unique listeners, peak listeners, maximum
                        // listeners and bitrate.
                        shoutcast = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += separator + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners);
                        shoutcast += separator + getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
                        shoutcast += separator + getString(R.string.metadata_max_listeners, trackResult.maxListeners);
                        shoutcast += separator + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        title = track.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied, so those sections are hidden, and the
                    // description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Builds the event name "audio_event" from the screen type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Moves the local current index first, even without a service. The track is taken from the
     * adapter, so a position it cannot resolve, or an unbound service, plays nothing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
        if (track != null && audioService != null) {
            // The service gets this playlist and a PLAY intent for the position; titleView is
            // dropped so the next title update looks the view up again.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            // Not yet bound, the play intent is reused to bind, and onServiceConnected redraws the
            // controls; when bound the controls are redrawn now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Asks the manager to load Audio219498_playlist.json if it is no older than the given age.
     * PlaylistManagerReceiver handles the answer: a loaded list is installed, and a not-loaded
     * answer starts an expansion.
     */
    private void loadPlaylistFromFile(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.action.LOAD", null, this, Audio219498_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219498_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static current playlist before the save intent
     * starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.action.SAVE", null, this, Audio219498_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219498_playlist.json");
        Audio219498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a playlist with this screen's id, source and stored modes, passes it through
     * setCurrentPlaylist, and sends the four resource array ids for the manager to expand.
     * SAVE_AFTER_EXPANDING also asks for the JSON file to be written; the spinner shows until
     * PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219498_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio219498/playlist_698021_495624_219498";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio219498_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219498_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219498_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219498_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219498_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219498_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist later, then scrolls to the
     * row savePlaybackState stored.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219498));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // The one-shot autoplay check mirrors onServiceConnected, because whichever of playlist
        // and service arrives last must start the requested track.
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlayingThis = (playlist.isSameAs(servicePlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingThis)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlay = false;
            } else if (autoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlayingThis = (playlist.isSameAs(servicePlaylist));
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlayingThis)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Player preferences are shared by name, apart from this activity's own getPreferences file
     * that holds the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF when missing; valueOf throws on a name that is not a
     * RepeatMode. The playlist and service are consulted only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String playMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(playMode);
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
     * Same lookup as getRepeatMode with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            String playMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playMode);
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * False when the service or playlist is missing; otherwise isSameAs decides.
     */
    private boolean isServicePlayingThisPlaylist() {
        boolean is = false;
        if (audioService != null && playlist != null) {
            is = playlist.isSameAs(audioService.getPlaylist());
        }
        return is;
    }

    /**
     * Before Android M there is no write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)Audio219498.this.getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With no refresh item yet, the flag stays true and onCreateOptionsMenu expands the item once
     * the menu exists.
     */
    private void showRefreshSpinner() {
        startProgressWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in inactiveColor; SHUFFLE keeps the
     * current icon and uses activeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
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
     * OFF and unknown modes show the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one
     * icon; ONE_TRACK and ALL_TRACKS end tinted with activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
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
     * Pause shows only when playing is true and the service holds this playlist; otherwise play
     * shows. One of the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = (playing && isServicePlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((show ? View.GONE : View.VISIBLE));
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((show ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Looks up the seek bar on each call. When the service holds this playlist, the bar, times,
     * title and buttons follow the service and the progress loop starts if playing; otherwise
     * everything resets to "0:00", the no-track title and a redrawn list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status text exists, or it is the no-track text, so an error message shown
                    // earlier is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String text = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    text = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) { // Runs the progress updater for as long as the audio is playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // text follows the thumb on any drag while the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else { // The service is not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts a CacheUpdateTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // An earlier task is cancelled first, and a cancelled task skips its adapter refresh, so
        // only the newest one redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Does nothing until the time view has been looked up; otherwise the timer stops and the text
     * is left visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts;
     * empty text shows nothing.
     */
    private void setToastText(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Example: title "Song", artist "A" and album "B" give "Song (A, B)"; only present parts join,
     * separated by ", ". Radio stations also append their URI, and an item with no title falls
     * back to its URI. The result is always wrapped in the "listening to" string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String trackText = "";
        if (track != null) {
            final String title = track.title;
            if (title != null && title.length() > 0) {
                trackText = title;
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += artist;
                        if (hasAlbum) {
                            trackText += ", " + album;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasAlbum) { // No artist
                        trackText += album;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else { // No artist or album
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (track.isRadioStation()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    trackText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * One listener serves both buttons and tells them apart by which; cancelListener covers back
     * or outside taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener answerListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, answerListener)
                .setNegativeButton(android.R.string.cancel, answerListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Hands pl to the service. If the service's playlist does not match the playlist field but
     * isSameAs pl, pl's current index is taken from the service: its own index while that still
     * points at the service's current item, else the item's index in pl, then its URI index.
     */
    private void syncPlaylistToService(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist neither matches the playlist field nor isSameAs pl,
                // the method returns and the service keeps its own list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(pl)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // pl takes over the service's playback state before replacing the service's
                // playlist.
                pl.playbackState = audioService.getState();
            }
            audioService.setPlaylist(pl);
            audioService.startPosition = 0;
        }
    }

    /**
     * The local list is reshuffled on every switch to SHUFFLE. The service's list is shuffled only
     * when hasSameOrder reports a different order from the local one, or when there is no local
     * list; then the icon is redrawn and the mode stored.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            setToastText(feedback);
        }
    }

    /**
     * The service, the local playlist, the icon and the stored preference all receive the new
     * repeat mode; feedback is toasted only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            setToastText(feedback);
        }
    }

    /**
     * Receives the playlist manager's broadcasts when the playlist loads or expands, or when an error occurs
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Installs loaded or expanded playlists from the manager's static current playlist,
         * expands when loading failed, and hides the spinner after expansion or an expansion
         * error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist loadedPlaylist = null;
                // Decided before the list is replaced: the service receives the new list only if
                // it had none or was holding this screen's list.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio219498_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The stored repeat and shuffle modes override the ones inside the loaded
                    // list.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The installed list is written straight back through the manager.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    // A paused session of this list starts blinking at once, since no state
                    // broadcast may arrive for it.
                    if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio219498_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when the manager held no playlist, so the spinner cannot stay on.
                hideRefreshSpinner();
            } else if ("com.galrotia.lagupramukalengkap.Audio219498.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name PlaylistStatus does not define; only
                    // ERROR_EXPANDING changes anything, by hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service holds this
     * playlist; every other broadcast is dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingThisPlaylist()) { // The service is not playing this playlist
                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the new title and the pause button with the bar and time
                    // back at 0; Playing redraws everything, which also restarts the progress
                    // loop.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio219498.this.seekBar != null) {
                            Audio219498.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused switches to the play button and blinks the frozen time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blink current position
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (Audio219498.this.seekBar == null) {
                            Audio219498.this.seekBar = (SeekBar) Audio219498.this.findViewById(R.id.seekbar);
                        }
                        if (Audio219498.this.seekBar != null) {
                            Audio219498.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is blanked, while the no-track text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and resyncs cache states, so the row marks
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; a stopped service blanks the text when a
                // real title was showing, matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks the cache service entry for each track on a background thread, reading the activity's
     * fields directly, and reports whether anything changed; onPostExecute redraws the list only
     * for a change in a task that was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio219498 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Refresh adapter
            boolean changedCache = (Boolean)result;
            if (!isCancelled() && changedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedCache = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Streaming permission decides whether a cached file still counts; download
                // permission decides whether queued tracks start downloading.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Outside this playlist the current track is AudioItem.empty(), so no row
                    // matches it and no row is marked as playing.
                    AudioItem currentTrack = (isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int size = activity.playlist.size();
                    for (int k = 0; k < size; ++k) {
                        // The loop checks for cancellation before each row, so cancelling stops it
                        // between rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(k);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean same = audioItem.matches(currentTrack);
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // An item that is cached but whose file is gone, or for which streaming
                                // is not allowed, loses its flag. An item that is downloaded but
                                // not flagged is flagged if the file exists, and otherwise reset
                                // to NONE.
                                if (cacheItem.cached) {
                                    boolean cachedFilePresent = (allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!cachedFilePresent) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFilePresent = (allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (cachedFilePresent) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download only when the network policy allows
                                // downloading and the track is streamable and not live. A row still
                                // marked playing or streaming that is no longer current is set to
                                // STOPPED.
                                if (allowDownloading && state == CacheItem.CacheState.QUEUED) {
                                    // Only download non-live tracks
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isSamePlaylist || !same) { // Not the current track any more
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changedCache = true;
                                    }
                                }
                            }
                            // Runs even for rows the cache does not report as available: the
                            // current track becomes STREAMING or PLAYING while the service plays,
                            // PAUSED while paused, and each such update counts as a change.
                            if (isSamePlaylist && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changedCache = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                } else { // No audio service
                    // Without a player only the flag and file checks run; queued downloads and
                    // play states are left as they are.
                    int size = activity.playlist.size();
                    for (int k = 0; k < size; ++k) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(k);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cachedFilePresent = (allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!cachedFilePresent) {
                                        activity.audioCacheService.setCachedFlag(url, false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFilePresent = (allowStreaming && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (cachedFilePresent) {
                                        activity.audioCacheService.setCachedFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the untyped AsyncTask passes an Object to onPostExecute,
            // which unboxes it again.
            return (Boolean)changedCache;
        }
    }
}
