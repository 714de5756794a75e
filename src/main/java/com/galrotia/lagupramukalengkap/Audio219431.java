/*
 * Drives a screen that lists an audio playlist and controls a bound AudioService: button, row and
 * menu actions become intents or direct calls to the service, and the service's local broadcasts
 * update the title, seek bar, time labels and play/pause buttons. A second bound AudioCacheService
 * holds per-track download state, which CacheUpdateTask reconciles on a background thread.
 * Expandable playlists are loaded, expanded and saved by Audio219431_PlaylistManager; the list
 * passes through its static last-playlist slot and results arrive as broadcasts. Services are
 * bound and receivers registered in onStart, then released in onStop.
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
 * Serves as the click listener for the control buttons and as both the row click listener and the
 * row context-menu listener of the PlaylistAdapter that refreshAdapter creates, passing itself for
 * all three roles. Context menu entries encode the action in their group id and the track index in
 * their item id, and onContextItemSelected decodes both.
 */
public class Audio219431 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether a parent activity
     * can be navigated to, passing the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Extra key for the player type. Every intent built here that sets it puts 0, and
     * AudioServiceReceiver reads it back with 0 as the default.
     */
    private static final String PLAYER_TYPE = "com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE";

    /**
     * Managed dialog ids passed to showDialog and removeDialog. A track info request first shows
     * the progress dialog (3), whose preparation starts the metadata fetch; showTrackInfo then
     * removes it and shows the info dialog (2).
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. Each key string must stay
     * identical on both sides, or the restored value comes back as null or false.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_SHOUTCAST_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Further saved-state keys: whether refresh progress is waiting for the menu, whether the
     * refresh action is shown, and whether the playlist goes through the playlist manager.
     */
    private static final String START_2ND_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Key for the last title text, which onCreate restores straight into the title view.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Intent extra naming a track index to start on launch. onCreate reads it with -1 meaning
     * none, and refreshAdapter or onServiceConnected consumes it once.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Each code serves three purposes: it is the value stored in pendingRequestCode, the request
     * code passed to requestPermissions, and the selector that setRingtoneWithPermission and
     * onRequestPermissionsResult map to a RingtoneManager type. Example: 3 leads to TYPE_ALARM.
     */
    private static final int REQ_CODE_SET_RINGTONE = 1;
    private static final int REQ_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQ_CODE_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult checks it and retries
     * the pending ringtone action when the permission is now held.
     */
    private static final int REQ_CODE_CAN_WRITE_SETTINGS = 50;

    /**
     * The list view and its layout manager. The manager supplies the first fully visible row for
     * savePlaylistState, and refreshAdapter scrolls back to that row.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * -1 marks the color as not yet resolved. onCreate fills it once with the accent color, and
     * the share fallbacks pass it to AppColors.getName.
     */
    int defaultColor = -1;

    /**
     * Root of the inflated track info layout, created in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll view position.
     */
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog. showTrackInfo fills them, they survive
     * recreation through the saved bundle, and a null or empty text hides that row in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set just before the progress dialog is shown and
     * cleared when a result or a cancel arrives. It is saved under GETTING_TRACK_INFO, and a
     * restored value makes onCreate treat track info as pending.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it; showTrackInfo clears it when a result is shown.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI compared in isDifferentFromLastBad; a live stream whose URI equals it skips the
     * fetch and shows empty info. Volatile, so a write on one thread is visible to reads on
     * another. It is kept across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable reports the resource arrays as expandable. Such lists are
     * loaded, expanded and saved through Audio219431_PlaylistManager instead of being built in
     * place, and the list work in onStop and onRestart happens only for them.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not opened from the notification. It asks for track 0 to start
     * once the playlist and the service are both available, and is cleared after the first
     * attempt.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands over a non-configuration instance, and false again in
     * onPause.
     */
    private boolean retainingInstance;

    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refresh menu item, captured in onCreateOptionsMenu only when needRefreshAction is true.
     * progressPending remembers a progress request made before the item existed, and
     * needRefreshAction decides whether the item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and it is saved so the dialog's content is refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown here. onServiceConnected can replace it with the service's own instance when
     * both are the same list; after that, changes such as setCurrentIndex reach the service's list
     * too.
     */
    private Playlist playlist;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Tints for the controls: lightColor marks active controls and text, and darkColor marks an
     * inactive shuffle or repeat indicator. Both start from the same value, and applyThemeColors
     * replaces them.
     */
    private int lightColor = -536870913;
    private int darkColor = -536870913;

    private int toolbarColor;

    /**
     * Bound playback service. It is null until onServiceConnected runs and is set to null again in
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;

    /**
     * serviceBound becomes true once the connection callback has run. bindRequested stops onStart
     * from binding a second time while a bind is still in flight. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ProgressTracker pendingServiceSlot;

    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneAllowed = true;
    private boolean notificationSoundAllowed = true;
    private boolean alarmSoundAllowed = true;
    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    private boolean blinkState = false;

    /**
     * Views looked up lazily with findViewById and then cached. onStop drops titleView and
     * seekBar, so the next start looks them up again.
     */
    private SeekBar seekBar;

    private TextView trackBlinkView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it run on the UI thread. showTrackInfo and onPrepareDialog post their dialog work
     * through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;

    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it
     * when null, and onStop unregisters and clears it. cacheUpdateTask holds the latest
     * reconciliation task so it can be cancelled.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheUpdateTask cacheUpdateTask;

    /**
     * The bound cache service and whether cacheConnection has connected. Where it is null,
     * downloads and deletes fall back to intents sent to AudioCacheService, while cancel and
     * progress reset do nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Track index taken from the launch intent, or -1 when there is none. It is consumed once and
     * reset to -1 whether or not playback actually starts.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and compared with the no_track string.
     */
    private String statusText;

    // toggles the current time view on and off while blinking
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (trackBlinkView != null) {
                trackBlinkView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after each toggle, so successive runs alternate. Starting from
                // false, the first run hides the time and the second shows it again.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position. It reposts itself only while the
     * service reports playing, so pausing or stopping ends the loop until updateSeekBarAndUi
     * starts it again.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String positionText;
                    // The service returns -1 when it has no position; the bar is still given that
                    // value, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    public Audio219431() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Empty override, so the superclass implementation of onUserLeaveHint does not run for this
     * screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout through the base activity's layout hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219431_activity_title);

        // The music controls are inflated from a ViewStub. setInflatedId(View.NO_ID) leaves the
        // inflated root with the id from its own layout, so later lookups of R.id.music_controls
        // find it only if that layout declares that id. If inflation returns null, the stub is
        // hidden.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflated = musicControlsView.inflate();
            if (inflated == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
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

        // This lookup has no null check, so the layout must contain the recycler. Later methods
        // also call playlistView.getAdapter directly.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (defaultColor == -1) {
            defaultColor = AppColors.getAccentColor(this);
        }

        // Chooses the playlist load age below. It is true after recreation when the info dialog
        // was showing or a track info fetch was in progress.
        boolean trackInfoPending = showingTrackInfo;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(LAST_BAD_SHOUTCAST_HTML);

            pendingTrack = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(START_2ND_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true. A launch with fromNotification
        // true, or any recreation where savedInstanceState is non-null, such as a rotation, gives
        // false, so playback is not started again.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // get list
        if (!Audio219431_PlaylistManager.isLoading(this)) {
            // When the manager is not already working, an expandable list is requested from it.
            // The maximum age is 0 when track info is pending, and otherwise 86,400,000 ms, which
            // is 24 × 60 × 60 × 1000 or one day. A plain list is built directly from the resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219431_track_types, R.array.Audio219431_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                loadPlaylist(trackInfoPending ? 0 : 86400000L); // 1 day
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is used in requestPlaylistExpand, so lists built either way
                // carry the same id.
                expander.id = "Audio219431/playlist_698021_495624_219431";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio219431_track_files,
                        R.array.Audio219431_track_titles, R.array.Audio219431_track_descriptions,
                        R.array.Audio219431_track_types
                );
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from saved preferences, so the list starts in the modes
                // that were last stored.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // The manager is already working, so no new request is sent. Only a fresh launch
            // recomputes the flags here, because after recreation the bundle above has already
            // restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219431_track_types, R.array.Audio219431_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While an expansion is running, the refresh progress is shown now, or marked pending
            // until the menu exists.
            if (Audio219431_PlaylistManager.isExpanding(this)) {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onDestroy() {
        // Before the activity is destroyed, any running metadata task is cancelled and the pending
        // track and service references are dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same container when the base class signals a delayed ad
        // load.
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Resolves the two tints and applies them. A themeColor of -1 means the toolbar theme's text
     * color is used, and if that theme attribute resolves to 0, the previous lightColor is kept.
     * darkColor comes from the theme's secondary text color with lightColor passed in, or equals
     * lightColor when there is no toolbar theme.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                lightColor = themeColor;
            }
        } else {
            lightColor = themeColor;
        }

        darkColor = lightColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            darkColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), lightColor);
        }

        // The main controls and time labels get lightColor. The shuffle and repeat indicators
        // start with darkColor, and updateShuffleIndicator and updateRepeatIndicator later set
        // their mode-specific tint.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(lightColor);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(lightColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(lightColor);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this screen's list; for example, while the service plays another screen's list, this
     * screen still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml. Example: null gives
     * false, and a URI equal to lastBadHtml gives false, so onPrepareDialog shows empty info
     * instead of fetching.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean different;
        String lastBadHtml = this.lastBadHtml;
        if (html != null && !html.equals(lastBadHtml)) {
            different = true;
        } else {
            different = false;
        }

        return different;
    }

    /**
     * Applies a shuffle mode to both lists and stores it. The local list is reshuffled when the
     * mode is SHUFFLE. The service's list also gets the mode, but it is only shuffled when there
     * is no local list or it does not match the local one, so a matching list is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode parses back with
        // valueOf. commit writes synchronously.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null to skip the toast; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Creates the Toast once with empty text, then sets the new text and shows it on each call.
     * Empty or null text does nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL, and any other mode that is not SHUFFLE, resets the shuffle icon and dims it with
     * darkColor. SHUFFLE only changes the tint to lightColor and keeps the current icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the local list directly,
     * updates the indicator, and stores the enum name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the plain repeat icon, dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the plain icon, both tinted with lightColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Looks up the current time label on first use; this is also the view the blink runner hides
     * and shows.
     */
    private void setCurrentTime(String time) {
        if (trackBlinkView == null) {
            trackBlinkView = (TextView) findViewById(R.id.time_current);
        }
        if (trackBlinkView != null) {
            trackBlinkView.setText(time);
        }
    }

    /**
     * Looks up the total time label on first use and sets its text once it is found.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Reads the player type, binds the playback and cache services, registers the three receivers
     * and refreshes the controls. Because of the flag and null checks, a second onStart without an
     * onStop in between neither binds the playback service again nor registers the receivers
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player type 0 travel with the bind intent, and the connection arrives later in
            // playerConnection.
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Bind to the track cache; cacheConnection loads this screen's cache and syncs the list
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now-playing text, position, track and error broadcasts
        // through the local manager, so only broadcasts sent within this app reach it.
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
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // While the service is not yet connected, this shows the disabled state;
        // onServiceConnected refreshes the controls again.
        updateSeekBarAndUi();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // On every stop, expandable lists are written back through the manager, unless the manager
        // reports it is already saving.
        if (playlistExpandable) {
            if (!Audio219431_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before unbinding, so its loop stops between rows instead of
        // running on against the cache service.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding clears both flags, so the next onStart binds again. audioService keeps its
        // last value until onDestroy.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These are dropped so the next lookups fetch fresh views. hideRefreshProgress also clears
        // any pending progress request.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219431_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String getAnalyticsEventName() {
        // Example: "Audio".toLowerCase() gives "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to write the current list to Audio219431_playlist.json. The list is
     * not put in the intent; it is handed over through the static setLastPlaylist slot, which is
     * set before the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.action.SAVE", null,
                this, Audio219431_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219431_playlist.json");
        Audio219431_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, storing NO_POSITION (-1) as 0, plus the list's playback
     * state name and current index. refreshAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        if (playlistLayoutManager != null) {
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            // getPreferences gives a file private to this activity, separate from the file
            // returned by getPrefs.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());

                        int trackIndex = playlist.getCurrentIndex();

                        editor.putInt("currentTrack", trackIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager with a list from an expander that has only its id, source, modes and owner
     * set. The manager gets the resource array ids and the file name as extras and is asked to
     * save after expanding. The refresh progress stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio219431_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219431/playlist_698021_495624_219431";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio219431_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219431_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219431_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219431_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219431_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219431_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshMenu();
    }

    /**
     * Puts the current list into the recycler. The first call creates a PlaylistAdapter with this
     * activity as its three listeners; later calls only swap the list. It then scrolls to the
     * saved listIndex and runs the one-time auto-play check.
     */
    private void refreshAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio219431
                );

                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (playlistLayoutManager != null) {
                    playlistLayoutManager.scrollToPosition(listIndex);
                }
            }

            // Auto-play only starts a track when the service is stopped, or is paused on a
            // different list. It never interrupts the same list. The markers are cleared either
            // way, so a later refresh cannot trigger it again. With no service yet,
            // onServiceConnected handles it instead.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    // Example: a stopped service plays the requested index, and a service paused
                    // on another list also plays it. A service paused on this same list, or
                    // playing anything, starts nothing.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Reads the stored name, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for
     * an unknown name and never returns null, so the fallbacks below run only when getPrefs
     * returns null.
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
     * Same scheme as getShuffleMode, using REPEAT_MODE with a default of OFF.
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
     * Shared preference file that holds PLAYLIST_MODE and REPEAT_MODE for this screen.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts a CacheUpdateTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // An AsyncTask runs only once, so each call makes a fresh one. The previous task is
        // cancelled first; its loop stops at the next row check, and its onPostExecute skips the
        // redraw because it is cancelled.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Stops the blink cycle and leaves the current time visible. It does nothing until the time
     * view has been looked up.
     */
    void resetBlink() {
        if (blinkRunner != null && trackBlinkView != null) {
            blinkRunner.stop();
            trackBlinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the seek bar and labels. When the service holds this list, it enables the bar,
     * sets its maximum to the track duration, shows position and total, and starts the
     * once-a-second poll while playing. Otherwise it disables the bar, shows 0:00 in both labels
     * and the no_track title, and stops blinking.
     */
    private void updateSeekBarAndUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no meaningful
                    // title is shown yet, so a title set by a broadcast or an error is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    // Example: a duration of -1 shows 0:00; any other value is formatted by
                    // TimeFormatter.
                    String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call. Only changes made by the user seek, and
                // only while the service holds this list; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // The rows are redrawn to reflect the reset state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the text in statusText first, so it is saved even when the title view cannot be
     * found.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Runs a ringtone, notification or alarm action once write access to external storage is
     * granted. Until then, it records the action so the permission callback can run it.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // pendingTrackIndex holds the track index, not a type. pendingRequestCode holds one of
        // the REQ_CODE_SET_* values. Both stay set until the permission outcome arrives and are
        // reset to -1 afterwards.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        // Without the storage permission, a rationale dialog comes first when
        // shouldShowRequestPermissionRationale returns true. Its OK button requests the permission
        // with pendingRequestCode, and cancel or back clears the pending values. Otherwise the
        // type itself is used as the request code, so onRequestPermissionsResult can map it back.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio219431.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already granted, so the action runs now. Example: type 2 with
            // track 5 calls setRingtoneOrSound(5, TYPE_NOTIFICATION), and then the pending values
            // are cleared.
            switch (type) {
                case REQ_CODE_SET_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_CODE_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_CODE_SET_ALARM_SOUND:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and telephony is present for the ringtone type. Each failure
     * shows its own toast. On success, SetRingtoneService gets the item, the list's folder and the
     * RingtoneManager type.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument; the
     * cancel listener handles back and outside taps.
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
     * Below Build.VERSION_CODES.M there is no runtime grant for writing system settings, so the
     * check returns true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending action, then asks before opening the system settings screen for this
     * package. onActivityResult picks the action up under REQ_CODE_CAN_WRITE_SETTINGS. Declining
     * or cancelling clears both pending values.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(intent, REQ_CODE_CAN_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Maps each request code back to its ringtone type and acts only when the first result is a
     * grant; an empty result array counts as a refusal. The pending values are cleared afterwards
     * in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts playback of a row. It sets the index on the local list, reads the row through the
     * adapter, and gives the service the list, a start position of 0 and autoPlay off before the
     * PLAY intent carries the index. Nothing is sent when the adapter has no item at that index or
     * the service is not connected.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;

            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropped so the title view is looked up again on the next update.
            titleView = null;

            // If the connection was lost, the same intent is used to bind again; otherwise the
            // controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndUi();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores. pendingTrack is written only when it is set, so a
     * missing entry means no fetch was running. The scroll offset is read from the live dialog
     * only while it is showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }

        outState.putString(LAST_BAD_SHOUTCAST_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean(START_2ND_PROGRESS_WHEN_ACTION_READY, progressPending);

        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int dominantDarkColor, int mutedColor) {

        // -1 means no swatch color; any other value becomes the music controls background. The
        // muted color then becomes lightColor, or, when it is -1, the theme colors are used
        // instead.
        if (dominantDarkColor != -1) {
            toolbarColor = dominantDarkColor;
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(mutedColor);
    }

    /**
     * A missing telephony service counts as telephony present. Only a reported PHONE_TYPE_NONE
     * returns false, which removes the ringtone entry from the row menu and makes
     * setRingtoneOrSound refuse the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareMenuVisible is true, the share item is forced into the action bar with its
        // icon; otherwise it is removed.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that need it, and a progress request made before
        // the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                updateRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void updateRefreshMenu() {
        // Without a menu item yet, progressPending records the request so onCreateOptionsMenu can
        // apply it later.
        if (refreshMenuItem != null) {
            // Refresh progress is shown by expanding the item's action view; hideRefreshProgress
            // collapses it again.
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action view when it exists, and clears the pending flag in every case
     * so a later menu creation does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When processed is true, the method returns true at once; otherwise the base class
        // decides. The shuffle choices leave processed false, so after setting the mode they also
        // reach the base class.
        boolean processed = false;

        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                // This menu entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Saves the scroll position before the list is replaced, then asks the manager to
            // rebuild the list.
            case R.id.refresh:
                savePlaylistState();

                requestPlaylistExpand();

                processed = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                // Stop is sent to the service as an intent; nothing happens when the service is
                // not connected.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                processed = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat choices act only when a local list exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.share:
                // The share text depends on what is playing. If the service has a track, the text
                // is its now-playing text wrapped in listening_to, plus the URI for a radio
                // station. Otherwise it is the local current item through buildNowPlayingText. If
                // the text is still empty, a generic message is built from AppColors.getName.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String liveTitle = audioService.getNowPlayingText();
                    if (liveTitle != null && liveTitle.length() > 0 && !liveTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, liveTitle);
                    }
                    AudioItem liveTrack = audioService.getCurrentItem();
                    if (liveTrack != null && liveTrack.isRadioStation()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += liveTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                processed = true;
                break;
        }

        if (!processed) {
            boolean handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Before the menu opens, checks the submenu entries that match the stored shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                MenuItem selectedShuffleOption = shuffleSubmenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (selectedShuffleOption != null) {
                    selectedShuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Defaults to the off entry, which also covers OFF.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedRepeatOption = repeatSubmenu.findItem(menuItemId);
                if (selectedRepeatOption != null) {
                    selectedRepeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on restart. The manager's last status decides:
        // EXPANDED asks for a new expansion, SAVED reloads the saved file with a one-day maximum
        // age, and any other status sends nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio219431_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Requests the saved list file with a maximum age in milliseconds. PlaylistManagerReceiver
     * handles the loaded or not-loaded answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.action.LOAD", null,
                this, Audio219431_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219431_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The settings screen's result code is not used; canWriteSettings is checked again.
            // With the permission, the stored action is replayed, which can still ask for the
            // storage permission next. A track index of 0 is valid, so only -1 counts as unset.
            case REQ_CODE_CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the local list to the service and starts the local current index, or
            // index 0 when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                    getAnalyticsEventName();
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
                // Previous and next go to the service only when it plays this list. Otherwise they
                // only move the local cursor and redraw the rows.
                if (isPlayingCurrentPlaylist()) {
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
                if (isPlayingCurrentPlaylist()) {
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // each step with its own toast.
                switch (getRepeatMode()) {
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
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0) {
            return;
        }

        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu only for a valid index. Each entry's group id names the action and its
     * item id carries trackIndex, so onContextItemSelected needs no other state. The track info
     * entry is added only when the item exists, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem track = playlist.getItem(trackIndex);
                if (track != null) {
                    menu.setHeaderTitle(track.title);
                    menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundAllowed) {
                    menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateContextMenu; -1 is left to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // The sound entries first need the write-settings permission, which goes through the
            // settings screen, and then the storage permission through setRingtoneWithPermission.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQ_CODE_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQ_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQ_CODE_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQ_CODE_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4: // share
                // Shares this row's description; a missing item or list shows a toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackIndex);
                        if (track != null) {
                            String text = buildNowPlayingText(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getName(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default:
                switch (groupId) {
                    // Only records the track and shows the progress dialog; onPrepareDialog starts
                    // the fetch for pendingTrack.
                    case 6: // track info
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                boolean liveStream = track.type.isLiveStream();
                                pendingTrack = track;
                                showDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        }
                        break;
                    case 11: // download & play
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            // Download-and-play applies only to remote, non-live tracks. The PLAY
                            // intent carries the index, the list id, the manager prefix, an
                            // optional title and a PendingIntent that reloads the saved list. It
                            // is then wrapped in a PendingIntent that the download fires.
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                int serviceRequestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;
                                String trackTitle = track.title;

                                Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra(PLAYER_TYPE, 0);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219431_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Audio219431_PlaylistManager.createLoadIntent(this, "Audio219431_playlist.json");
                                // Each PendingIntent gets its own request code from
                                // IdGenerator.next. With flags 0, a request for an existing
                                // PendingIntent with the same request code and an equal intent
                                // would return that one instead.
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                PendingIntent autoPlayIntent =
                                        PendingIntent.getService(this, serviceRequestCode, playIntent, 0);

                                if (autoPlayIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes to AudioCacheService as a DOWNLOAD intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.uri, false, true, autoPlayIntent);
                                    } else {
                                        Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12: // download only
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                                // Download-only uses the same routing as download-and-play, with
                                // autoplay false.
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri);
                                } else {
                                    Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13: // cancel download
                        // Cancelling needs the bound cache service; without it, nothing happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                            }
                        }
                        break;
                    case 16: // pause
                        if (audioService != null && playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            // Pause, stop and reset act only when the service holds this same list
                            // and the row is its current track. Otherwise a row menu could control
                            // another list's playback.
                            boolean playingCurrentItem = samePlaylist && playlist.isCurrentIndex(trackIndex);
                            if (playingCurrentItem) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 14:
                    case 15: // play
                        // Groups 14 and 15 both play the row.
                        playTrackAt(trackIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 17: // stop
                        if (audioService != null && playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            boolean playingCurrentItem = samePlaylist && playlist.isCurrentIndex(trackIndex);
                            if (playingCurrentItem) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 18: { // reset progress
                        boolean processed = false;
                        if (audioService != null && playlist != null) {
                            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            boolean playingCurrentItem = samePlaylist && playlist.isCurrentIndex(trackIndex);
                            // For the current row of this list, the service seeks to 0, and the
                            // stored progress is reset when the cache service is bound.
                            if (playingCurrentItem) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                }
                                processed = true;
                            } else {
                                // For any other row, only the stored progress is reset, and only
                                // with a bound cache service. The rows are redrawn only when
                                // something was reset.
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                                    processed = true;
                                }
                            }
                            if (processed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: // delete
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // Delete uses the bound service when present, otherwise a DELETE
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.delete(track.uri);
                                } else {
                                    Intent intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        // Groups not handled here go to the base class; handled groups return true
                        // below.
                        return super.onContextItemSelected(item);
                }
        }

        return true;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. The info dialog inflates its view once and keeps it in
        // trackInfoView, and OK or cancel marks it closed. Cancelling the progress dialog stops a
        // running fetch and removes the dialog.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including after recreation.
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Each optional field has a heading, a divider and a text view. All three are shown
            // when the text is non-empty and hidden otherwise. The title is always shown, falling
            // back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the text has been laid out; only
                        // this branch restores trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // The fetch starts when the progress dialog is shown. Live streams go to
            // MetadataFetchTask with their URI, unless it equals lastBadHtml. Assets go to
            // AssetMetadataTask, and anything else to FileMetadataTask with its URI. Each task is
            // kept in pendingTask so it can be cancelled.
            final AudioItem track = pendingTrack;
            if (track != null) {
                boolean liveStream = track.type.isLiveStream();

                if (liveStream) {
                    String html = track.uri;

                    if (isDifferentFromLastBad(html)) {
                        pendingTrack = track;

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Audio219431StreamInfoListener(this, track));
                        pendingTask = metadataFetchTask;
                        metadataFetchTask.execute(html);
                    } else {
                        showTrackInfo(track, TrackResult.empty());
                    }
                } else {
                    pendingTrack = track;

                    TrackInfoCallback listener = new Audio219431TrackInfoListener(this, track);
                    if (track.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);

                        pendingTask = assetMetadataTask;
                        try {
                            String uri = track.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the uri unchanged.
                            String fileName = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri;
                            assetMetadataTask.execute(
                                    getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingTrack = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio219431BasicTrackInfoRunnable(this, track));
                            }
                        }
                    } else {
                        FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);

                        pendingTask = fileMetadataTask;
                        fileMetadataTask.execute(track.uri);
                    }
                }
            } else {
                // With no pending track, for example after a cancel or a restore without one, the
                // progress dialog is removed, with a failure toast. The removal is posted so it
                // runs after showDialog has finished with it.
                if (uiHandler != null) {
                    uiHandler.post(new Audio219431TrackInfoErrorRunnable(this));
                }
            }
        }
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
     * Called with a fetch result, or with TrackResult.empty() when there is none. It clears the
     * pending fetch at once, then posts the dialog work to the UI thread: remove the progress
     * dialog, fill the fields, mark the dialog as showing and show it.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        pendingTask = null;
        pendingTrack = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String trackInfoShoutcast = "";

                    String separator = System.getProperty("line.separator");

                    // result is compared by reference with TrackResult.empty(). With a real
                    // result, the title gains the song title after a blank line; for example,
                    // "Station" and "Song" give "Station", two line separators, then "Song". The
                    // status block then lists online state, listeners, peak, maximum and bitrate
                    // on five lines.
                    if (result != null && result != TrackResult.empty()) {
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline, and any other value as online.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    Audio219431.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are always blank here. The description comes from the
                    // item, and the dialog opens at the top.
                    Audio219431.this.trackInfoArtist = "";
                    Audio219431.this.trackInfoAlbum = "";
                    Audio219431.this.trackInfoYear = "";
                    Audio219431.this.trackInfoDescription = item.description;
                    Audio219431.this.trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Builds the listening_to message for a track. Example: title "Song", artist "A", no album and
     * year "1999" give "Song (A, 1999)"; album "B" and year "2001" alone give "Song (B, 2001)". A
     * radio station adds its URI after a space, and a track without a title uses its URI alone.
     * The result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem track) {
        String text = "";

        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            trackTitle += trackAlbum;
                            if (hasYear) {
                                trackTitle += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackTitle += trackYear;
                        }
                    }

                    trackTitle += ")";
                }

                text = trackTitle;

                if (track.isRadioStation()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.uri;
                }
            } else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Handles playback broadcasts only while the service holds this screen's list; all others are
     * dropped before the action is checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");

                int playerType = intent.getIntExtra(PLAYER_TYPE, 0);

                // valueOf throws for a null or unknown state text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new title and the pause button and resets the time.
                    // Paused starts the blink, and Playing runs a full refresh. Stopped resets the
                    // bar and time, and blanks the title when a title other than no_track is
                    // shown.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBarAndUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows and reconciles the cache states with the new
                // playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and the label directly, defaulting to 0 when
                    // the extra is missing.
                    int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while the service is
                // stopped and a title other than no_track is shown blanks the title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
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
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Receives the manager's answers. A loaded or expanded list replaces the local one and takes
     * the stored modes. It is then synced into the service and shown, and it is given to the
     * service when the service held no list or the same list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares against the old list;
                // it is also true when the service has no list yet.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist reloadedPlaylist = Audio219431_PlaylistManager.getLastPlaylist();

                if (reloadedPlaylist != null) {
                    playlist = reloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded list is written back through savePlaylist right away.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndUi();

                    // Blinking resumes when the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No list was loaded, so the manager is asked to expand one.
                requestPlaylistExpand();
            } else if ("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load but without calling savePlaylist, since the expansion
                // request carried SAVE_AFTER_EXPANDING. The refresh progress is hidden whether or
                // not a list arrived.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio219431_PlaylistManager.getLastPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.Audio219431.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for an unknown status. Only ERROR_EXPANDING changes the
                    // screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True when both exist and Playlist.isSameAs reports the service's list as the same list as
     * this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist playlist) {
        // The parameter shadows the field; both callers pass the field itself, so the two names
        // refer to the same list here.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches this one, nothing is recomputed. A list that
                // fails both checks returns early, and nothing is handed to the service.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: an index of -1, with the current item's URI at row 6
                    // of the new list, gives 6. An index outside the list is not applied.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = playlist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, and then replaces the service's
                // list with a start position of 0.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Runs when the playback service binds. It refreshes the controls, resumes blinking when
     * paused on this list, and reconciles the two lists. An empty service list receives this one,
     * and when both are the same list this screen adopts the service's instance, in the adapter
     * too. Then the one-time auto-play check runs with the same rules as refreshAdapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseService) {
            // The binder is a ServiceBinder whose serviceReference yields the service. A null
            // result leaves audioService null and skips the playlist work below.
            audioService = (AudioService) (((ServiceBinder) baseService).serviceReference.get());
            serviceBound = true;

            updateSeekBarAndUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) (playlistView.getAdapter());
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: a stopped service gives true, and one paused on a different list gives
                // true. A service paused on this same list, or playing, gives false.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder baseService) {
            // Once connected, the cache service switches its file, then loads this screen's cache
            // file, and a reconciliation pass starts.
            audioCacheService = (AudioCacheService) ((ServiceBinder) baseService).serviceReference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");

            audioCacheService.requestLoad("Audio219431_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag and pendingServiceSlot; audioCacheService keeps its reference.
            cacheBound = false;

            pendingServiceSlot = null;
        }
    };

    /**
     * Reconciles each row's cache entry with the files on disk and with the playback service, on a
     * background thread; activity must be set before execute. The result tells onPostExecute
     * whether any entry changed, so the rows are redrawn only in that case.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio219431 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The network policy is read once per pass. A cached entry counts as present only
                // when streaming is allowed and its file exists, so while streaming is disallowed,
                // cached flags are cleared.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloads = NetworkPolicy.isDownloadingAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The current track is taken from the service only when the service plays this
                    // list; otherwise an empty item is used for matching.
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Cancellation is checked before each row, so cancel(true) from syncCache
                        // or onStop stops the pass between rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Cached entries lose the flag when the file is gone. DOWNLOADED
                                // entries become cached when the file exists and NONE when it does
                                // not, and either outcome counts as a change.
                                if (cacheItem.cached) {
                                    boolean fileExists = allowStreaming && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, false);

                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowStreaming && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed and
                                // the track is remote and not live.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);

                                        dirty = true;
                                    }
                                }
                            }

                            // The current row becomes STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; a stopped service leaves the
                            // row as it is.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);

                                        dirty = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);

                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = allowStreaming && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, false);

                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = allowStreaming && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
