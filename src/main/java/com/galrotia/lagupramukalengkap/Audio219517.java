/*
 * Shows one fixed audio playlist as a list with a player bar, and drives playback through
 * AudioService while AudioCacheService tracks which tracks are downloaded. onCreate builds the
 * Playlist straight from resource arrays, or, for an expandable list, asks
 * Audio219517_PlaylistManager to load or expand it and waits for PlaylistManagerReceiver to
 * install the result. onStart binds both services and registers three local broadcast receivers.
 * playerConnection then reconciles the activity's playlist with the player's and runs the one-time
 * auto-play, and onStop undoes the binds and registrations. The fields playlist, playerService and
 * cacheService are shared by the UI callbacks, the receivers and CacheSyncTask, which reads them
 * on a background thread. Ringtone, notification and alarm commands pass through a system settings
 * check, a storage permission request and setAsTone, with requestType and selectedItem carrying
 * the pending choice between those steps.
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

public class Audio219517 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean active = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent activity
     * can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    private int toolbarColor;

    private String statusText;

    /**
     * Taken from the binder in playerConnection and cleared in onDestroy. Until the bind completes
     * it is null, so paths that touch the player check it first or go through
     * isPlayingThisPlaylist, which returns false on null.
     */
    private AudioService playerService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache binding connects. CacheSyncTask does no work while it is null, and
     * several context menu commands then send an intent to AudioCacheService instead of calling
     * it.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The running cache reconciliation, if any. syncCache cancels it before starting another and
     * onStop cancels it, so at most one task started here is tracked at a time.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated when dialog 2 is created and reused by onPrepareDialog to fill the fields;
     * onSaveInstanceState reads its scroll view to keep the scroll offset across recreation.
     */
    private View trackInfoDialogView;

    /**
     * Text and scroll offset of the track info dialog. showTrackInfoDialog fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose information is being looked up; non-null while a lookup is pending. It is
     * saved as a parcelable and restored in onCreate, where a restored value also sets the
     * playlist cache age to zero.
     */
    AudioItem gettingTrackInfo;
    /**
     * The lookup task started in onPrepareDialog for dialog 3; it is canceled when the progress
     * dialog is canceled and in onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Live stream URL compared in isNewMetadata; a track whose URL equals it gets no stats query.
     * It is saved under the key "LastBad7Html". Being volatile, a write from any thread is seen by
     * the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Set when Playlist.isExpandable reports that the resource arrays need expanding. The list
     * then comes from Audio219517_PlaylistManager through broadcasts rather than being built in
     * onCreate, onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification. playerConnection or
     * refreshPlaylistAdapter, whichever first finds both the playlist and the service, may start
     * track 0 and then clears it.
     */
    private boolean autoPlayOnStart;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, or null before the menu exists and when the menu drops it;
     * stopRefreshAnimation and startRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by stopRefreshAnimation when it runs before refreshMenuItem exists, so
     * onCreateOptionsMenu repeats the call once the item is found; startRefreshAnimation clears
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is only set for expandable playlists and is
     * carried across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should show its contents. Both ways of closing the dialog
     * clear it, and it is saved so the fields can be refilled after recreation.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private ProgressTracker serviceCallback;

    private SeekBar seekbar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton buttonPlay;
    private ImageButton buttonPause;

    /**
     * -1 marks it unset; onCreate fills it from AppColors.getAccentColor, and it is passed to
     * AppColors.getName when share text falls back to the app name.
     */
    int defaultTextColor = -1;

    /**
     * The tone command waiting on a permission: requestType is the context menu group (1 ringtone,
     * 2 notification, 3 alarm) and selectedItem the track index, both -1 when nothing is pending.
     * They survive the settings screen and the permission prompt and are reset after each outcome.
     */
    private int requestType = -1;
    private int selectedItem = -1;

    /**
     * Replaced in onStart by the player type stored in PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing another.
     */
    private Toast toast = null;

    /**
     * accentColor colors the playback controls and the active mode indicators, tintColor the
     * inactive indicators. Both keep these initial values until setAudioThemeColors replaces them
     * from the toolbar theme or a swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is requested and serviceBound when the connection
     * arrives. onStart binds only while both are false, so repeated starts do not stack binds, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the context menu entries and the handlers for them; all start out true in this class.
     */
    private boolean enableRingtoneCmd = true;
    private boolean enableNotificationCmd = true;
    private boolean enableAlarmCmd = true;
    private boolean enableShareCmd = true;
    /**
     * When true the share item is forced into the toolbar with an icon, otherwise it is removed
     * from the menu.
     */
    private boolean showShareIconInActionBar = true;

    /**
     * Visibility to apply at the next blink tick; it flips every tick so the current time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the dialog
     * work in showTrackInfoDialog, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It takes precedence over
     * autoPlayOnStart and is consumed once the playlist and service are both available.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Runs when AudioService binds: stores the service, refreshes the player bar, then makes the
     * activity and the player share one playlist and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // The binder carries a reference to the service; its get() result may be null, which
            // the steps below check.
            playerService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff, so the bar first reflects whatever the player
            // already holds.
            refreshPlaybackUi();

            if (playerService != null) {
                // A player already paused on this playlist gets the blinking time display that
                // stopBlink otherwise turns off.
                if (isPlayingThisPlaylist()
                        && (playerService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && playerService != null) {
                Playlist playerPlaylist = playerService.getPlaylist();
                // If the player holds a non-empty list that isSameAs this one, the activity adopts
                // the player's instance so both see the same current index and state. If the
                // player holds nothing, this list is handed to it. A non-empty list that differs
                // is left in the player untouched.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    if (playlist.isSameAs(playerPlaylist)) {
                        playlist = playerPlaylist;
                        playerService.startPosition = 0;
                        playerService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);
                }

                // Auto-play may start only when the player is stopped, or paused on another list,
                // so a session of this list is never interrupted. Example: a player paused on this
                // list gives false and nothing starts.
                boolean mayAutoPlay = playerService.isStopped()
                        || (playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()));
                // An explicit track index wins over autoPlayOnStart. Both flags are cleared
                // whether or not play started, so auto-play is attempted only once.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators follow the saved preferences, not the player's own modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Runs when AudioCacheService binds; selects the cache files and starts a reconciliation of
     * the list's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio219517_cache.dat");
            // CacheSyncTask can only do work once cacheService is set, since it returns false at
            // once when the field is null.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            serviceCallback = null;
        }
    };

    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        /**
         * Toggles the visibility of the current time text while playback is paused.
         */
        @Override
        public void run() {
            // Skipped while the time view has not been looked up yet; the flag then does not
            // change either.
            if (currentTimeView != null) {
                currentTimeView
                        .setVisibility(blinkVisible ? View.VISIBLE
                                : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the player's position, then repeats after 1000 ms while
     * the player is playing. Once playback stops the chain ends until refreshPlaybackUi posts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekbar != null) {
                    int position = playerService.getPosition();
                    // -1 means no position is known; the text then reads 0:00.
                    if (position != -1) {
                        seekbar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekbar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekbar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores dialog and refresh state from the bundle, and builds
     * or requests the playlist; binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219517_activity_title);

        // The control bar lives in a ViewStub. -1 (View.NO_ID) keeps the inflated layout's own id,
        // and the stub is hidden if inflate returns null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control routes clicks to onClick, which dispatches on the view id; buttons missing
        // from the layout are skipped.
        if (buttonPlay == null) {
            buttonPlay = (ImageButton) findViewById(R.id.play);
        }
        if (buttonPlay != null) {
            buttonPlay.setOnClickListener(this);
        }

        if (buttonPause == null) {
            buttonPause = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonPause != null) {
            buttonPause.setOnClickListener(this);
        }

        ImageButton buttonPrev = (ImageButton) findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener(this);
        }

        ImageButton buttonNext = (ImageButton) findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener(this);
        }

        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener(this);
        }
        ImageButton buttonRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTextColor == -1) {
            defaultTextColor = AppColors.getAccentColor(this);
        }

        // firstRun is true only when a track info lookup was in progress at save time; it and
        // showingTrackInfo both force a cache age of 0 for the playlist load below.
        boolean firstRun = false;
        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                firstRun = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is shown again at once, before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean mainActivityWasRestarted = false;

        if (intent != null) {
            // -1 when the extra is absent. A launch from the notification counts as a restart and
            // suppresses autoPlayOnStart.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            mainActivityWasRestarted = intent.getBooleanExtra(
        "fromNotification", false);
        }
        // Example: a launcher start gives true; a rotation (bundle present) or a notification tap
        // gives false.
        autoPlayOnStart = (savedInstanceState == null) && !mainActivityWasRestarted;

        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast delivers the list. The expandable flags are computed only on a fresh create,
        // because a restored bundle already carries them.
        if (Audio219517_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio219517_track_types, R.array.Audio219517_track_files);
            }

            // An expansion in progress expands the refresh action view, or defers that until the
            // menu exists.
            if (Audio219517_PlaylistManager.isExpanding(this)) {
                stopRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219517_track_types, R.array.Audio219517_track_files);

            // Expandable lists are loaded from the saved JSON file through the manager; the reply
            // arrives in PlaylistManagerReceiver.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Cached playlist is accepted for a day unless track info is being restored
                long maxAgeMilliSecs = 0;
                if (!showingTrackInfo && !firstRun) {
                    // 1000 * 60 * 60 * 24 = 86,400,000 ms.
                    maxAgeMilliSecs = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A non-expandable list is built directly from the resource arrays with the saved
                // modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander;

                expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist gives its expander the same id, so both construction paths label
                // the list alike.
                expander.id = "Audio219517/playlist_698021_495624_219517";
                expander = expander.fromResources(this, R.array.Audio219517_track_files,
        R.array.Audio219517_track_titles,
        R.array.Audio219517_track_descriptions,
        R.array.Audio219517_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentLayout);

        WindowManager wm = (WindowManager) this
                .getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks setAudioThemeColors to take the color from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        setAudioThemeColors(-1);
    }

    /**
     * Shows the current playlist, scrolls to the row saved by savePlaylistState, and performs
     * pending auto-play if the service is already bound. Its auto-play block mirrors
     * playerConnection: whichever of the two runs when both playlist and service exist starts play
     * and clears the flags, so play starts at most once.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later lists are swapped into it so the RecyclerView keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio219517));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist == null) || (playerService == null)) {
            return;
        }

        if (autoPlayTrackIndex >= 0) {
            boolean isSamePlaylist = playlist.isSameAs(playerService
                    .getPlaylist());
            if (playerService.isStopped()
                    || (playerService.isPaused() && !isSamePlaylist)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayOnStart = false;
        } else if (autoPlayOnStart) {
            boolean isSamePlaylist = playlist.isSameAs(playerService
                    .getPlaylist());
            if (playerService.isStopped()
                    || (playerService.isPaused() && !isSamePlaylist)) {
                playTrackAt(0);
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
        "com.galrotia.lagupramukalengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset. valueOf throws IllegalArgumentException for
     * a stored name that is not a RepeatMode constant. The fallback chain below is reached only if
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs
                    .getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, under the same rules as
     * getSavedRepeatMode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the player
     * holds this list. Example: a player playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingPlaylist = false;

        if (playing && isPlayingThisPlaylist()) {
            isPlayingPlaylist = true;
        }

        if (buttonPlay == null) {
            buttonPlay = (ImageButton) findViewById(R.id.play);
        }
        if (buttonPlay != null) {
            if (isPlayingPlaylist) {
                buttonPlay.setVisibility(View.GONE);
            } else {
                buttonPlay.setVisibility(View.VISIBLE);
            }
        }

        if (buttonPause == null) {
            buttonPause = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonPause != null) {
            if (isPlayingPlaylist) {
                buttonPause.setVisibility(View.VISIBLE);
            } else {
                buttonPause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {

        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * statusText mirrors the shown title so it is saved across recreation and compared with
     * no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // titleView is cleared in onStop and playTrackAt, so the view is looked up again on the
        // next call.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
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

    /**
     * A color of -1 takes the text color of the toolbar_theme style, keeping the previous accent
     * when that attribute does not resolve. tintColor is the theme's secondary text color derived
     * from the accent.
     */
    private void setAudioThemeColors(int color) {
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, resId));
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, resId), accentColor);
        }

        ImageView buttonPlay = (ImageView) findViewById(R.id.play);
        if (buttonPlay != null) {
            buttonPlay.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView buttonPause = (ImageView) findViewById(R.id.pause);
        if (buttonPause != null) {
            buttonPause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(accentColor);
        }

        // Transport buttons and times take the accent; the mode indicators take the tint until
        // updateShuffleIndicator and updateRepeatIndicator set them by mode.
        ImageView indicator = (ImageView) findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219517_activity_title);
    }

    /**
     * A backgroundColor of -1 leaves the control bar's background alone; detailColor goes to
     * setAudioThemeColors, where -1 also falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int detailColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        setAudioThemeColors(detailColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Share either stays in the toolbar with an icon or is removed. Refresh stays only when
     * needRefreshAction is set; if its view was to be expanded before the menu existed, that is
     * done now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareIconInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                stopRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Group ids encode the command and item ids the track index, which onContextItemSelected reads
     * back, so the group numbers here must match its switch. An invalid index adds nothing.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int itemIndex) {
        if ((playlist == null) || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);

            // Track info (group 6) is offered only for an existing item.
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone command needs telephony; hasPhone also returns true when no
        // TelephonyManager is available.
        if (enableRingtoneCmd && hasPhone()) {
            menu.add(1, itemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (enableNotificationCmd) {
            menu.add(2, itemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (enableAlarmCmd) {
            menu.add(3, itemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (enableShareCmd) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The request code is the pending requestType passed by checkPermissionAndSetTone. Alarm
     * requests (3) become tone type 4, which getToneTypeName expects. The pending request is
     * cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(final int permissionCode,
            final String[] permissions, final int[] grantResults) {
        switch (permissionCode) {
        case 3:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsTone(selectedItem, 4);
            }
            break;

        case 2:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsTone(selectedItem, 2);
            }
            break;

        case 1:
            if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsTone(selectedItem, 1);
            }
            break;

        default:
            super.onRequestPermissionsResult(permissionCode, permissions,
                    grantResults);
        }

        requestType = -1;
        selectedItem = -1;
    }

    /**
     * An item id of -1 carries no track index, so the superclass handles the item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;

        // Group ids: 1 to 3 tones, 4 share, 6 track info, 11 download and play, 12 download, 13
        // cancel download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19 delete the
        // cached file.
        switch (item.getGroupId()) {
        case 1:
            if (enableRingtoneCmd) {
                // Write settings must be granted first. Without it the system settings screen is
                // offered, and onActivityResult resumes with the same type and index.
                if (canWriteSettings()) {
                    checkPermissionAndSetTone(1, selectedIndex);
                } else {
                    requestWriteSettingsPermission(1,
                            selectedIndex);
                }
            }
            break;

        case 2:
            if (enableNotificationCmd) {
                if (canWriteSettings()) {
                    checkPermissionAndSetTone(2, selectedIndex);
                } else {
                    requestWriteSettingsPermission(2,
                            selectedIndex);
                }
            }
            break;

        case 3:
            if (enableAlarmCmd) {
                if (canWriteSettings()) {
                    checkPermissionAndSetTone(3, selectedIndex);
                } else {
                    requestWriteSettingsPermission(3,
                            selectedIndex);
                }
            }
            break;

        case 4:
            if (enableShareCmd) {
                intent = null;
                String message;
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(selectedIndex);
                    if (audio != null) {
                        message = buildNowPlayingText(audio);
                        // An empty message falls back to the listening_to text with the app name.
                        if (message.length() == 0) {
                            String appName = AppColors
                                    .getName(this, defaultTextColor);
                            message = getString(R.string.listening_to,
                                    appName);
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT,
                                message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem audio = playlist.getItem(selectedIndex);
                if (audio != null) {
                    audio.type.isLiveStream();

                    gettingTrackInfo = audio;

                    // Dialog 3 is the progress dialog; preparing it starts the lookup for
                    // gettingTrackInfo.
                    showDialog(3);
                }
            }
            break;

        case 12:
            if (playlist != null) {
                final AudioItem audio = playlist
                        .getItem(selectedIndex);
                if (audio != null) {
                    boolean liveStream = audio.type
                                .isLiveStream();
                    // Only remote, non-live tracks are downloaded. The bound service is called
                    // directly; without a binding, an intent starts AudioCacheService with
                    // AUTOPLAY false.
                    if ((audio.isRemote()) && !liveStream) {
                        if (cacheService != null) {
                            cacheService.download(audio.uri);
                        } else {
                            intent = new Intent(
                                    "com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI",
                                    audio.uri);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        case 19:
            if (playlist != null) {
                AudioItem audio = playlist.getItem(selectedIndex);
                if (audio != null) {
                    if (cacheService != null) {
                        // Deletion goes to the bound service or, without a binding, by intent.
                        cacheService.delete(audio.uri);
                    } else {
                        intent = new Intent(
                                "com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI",
                                audio.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case 18:
            // When the chosen track is the current track of the player's list, the player also
            // seeks to 0; otherwise only the stored progress in the cache service is reset, which
            // needs the binding. The list redraws only if something was reset.
            if ((playerService != null) && (playlist != null)) {
                boolean isSelectedTrackPlaying = (playlist
                        .isSameAs(playerService.getPlaylist()))
                        && playlist.isCurrentIndex(selectedIndex);
                boolean resetProgress = false;
                if (isSelectedTrackPlaying) {
                    playerService.startPosition = 0;

                    playerService.setAutoPlay(false);
                    playerService.seekTo(0);

                    if (cacheService != null) {
                        cacheService.setProgress2(playlist
                                .getUri(selectedIndex), 0);
                    }
                    resetProgress = true;
                } else if (cacheService != null) {
                    cacheService.setProgress2(
                            playlist.getUri(selectedIndex), 0);
                    resetProgress = true;
                }
                if (resetProgress) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 17:
            if ((playerService != null) && (playlist != null)) {
                boolean isSelectedTrackPlaying = (playlist
                        .isSameAs(playerService.getPlaylist()))
                        && playlist.isCurrentIndex(selectedIndex);
                // Stop here, like pause in group 16, acts only when the chosen track is the
                // player's current track in this list; other tracks are ignored.
                if (isSelectedTrackPlaying) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);

                    intent = new Intent(playerService.getStopAction(), null,
                            this, playerService.getClass());
                    startService(intent);

                }
            }
            break;

        case 16:
            if ((playerService != null) && (playlist != null)) {
                boolean isSelectedTrackPlaying = (playlist
                        .isSameAs(playerService.getPlaylist()))
                        && playlist.isCurrentIndex(selectedIndex);
                if (isSelectedTrackPlaying) {
                    playerService.startPosition = 0;
                    playerService.setAutoPlay(false);

                    intent = new Intent(playerService.getPauseAction(), null,
                            this, playerService.getClass());
                    startService(intent);

                }
            }
            break;

        case 11:
            // Download then play: a PLAY pending intent with the track index, playlist id, manager
            // prefix, title and a load pending intent for the playlist file goes to the cache
            // service together with the download request.
            if (playlist != null) {
                AudioItem audio = playlist.getItem(selectedIndex);
                if ((audio != null) && audio.isRemote()
                        && !audio.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator.next, so an
                    // earlier one with the same action is not matched and reused.
                    int pendingIntentId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audio.title;
                    Intent autoPlayIntent = new Intent(
                            "com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this,
                            AudioService.class);
                    autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX",
                            selectedIndex);
                    autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio219517_PlaylistManager.getPackagePrefix());
                    if ((title != null) && !title.isEmpty()) {
                        autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio219517_PlaylistManager.createLoadIntent(this,
                            "Audio219517_playlist.json");
                    autoPlayIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(
                            this, pendingIntentId, autoPlayIntent, 0);
                    if (pendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(audio.uri, false, true,
                                    pendingIntent);
                        } else {
                            intent = new Intent(
                                    "com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI",
                                    audio.uri);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }

                }
            }
            break;

        case 13:
            if ((playlist != null) && (cacheService != null)) {
                AudioItem audio = playlist.getItem(selectedIndex);
                if (audio != null) {
                    cacheService.cancelDownload(audio.uri);
                }
            }
            break;

        case 15:
        case 14:
            playTrackAt(selectedIndex);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }

        playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentLayout);
    }

    /**
     * Dispatches on the view id of the control that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getId() == R.id.play) {
            if (playerService != null) {
                // Play hands this list to the player and starts it at the list's current index, or
                // 0 without a list.
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                Intent intent = new Intent(
                        playerService.getPlayAction(), null, this,
                        playerService.getClass());
                int startIndex = 0;
                if (playlist != null) {
                    startIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", startIndex);
                intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(
                        playerService.getPauseAction(), null, this,
                        playerService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(
                        playerService.getStopAction(), null, this,
                        playerService.getClass());
                startService(intent);

            }
        } else if (v.getId() == R.id.prev) {
            // Prev and next go to the player only while it holds this list; otherwise they just
            // move the list's current index and redraw, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        playerService.getPrevAction(), null, this,
                        playerService.getClass());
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
        } else if (v.getId() == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        playerService.getNextAction(), null, this,
                        playerService.getClass());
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
        } else if (v.getId() == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast.
            if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (v.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeat = getSavedRepeatMode();

            switch (repeat) {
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

    /**
     * expandingPlaylist records that an item was handled here; handled items return true without
     * the superclass. The shuffle items leave it false, so they also reach the superclass, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String savedPlaylistFileName;
        boolean expandingPlaylist = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (playerService != null) {
                final Intent intent = new Intent(
                        playerService.getStopAction(), null, this,
                        playerService.getClass());
                startService(intent);
            }
            expandingPlaylist = true;
            break;

        case R.id.share:
            expandingPlaylist = true;

            // The share text is built in savedPlaylistFileName: the player's now playing text
            // unless it is no_track, plus a radio station's URL; else the list's current item;
            // else the app name.
            savedPlaylistFileName = "";
            if ((playerService != null) && playerService.hasTrack()) {
                String title = playerService.getNowPlayingText();
                if ((title != null) && (title.length() > 0)
                        && !title.equals(getString(R.string.no_track))) {
                    savedPlaylistFileName = getString(
                            R.string.listening_to, title);
                }
                AudioItem currentItem = playerService
                        .getCurrentItem();
                if ((currentItem != null) && currentItem.isRadioStation()) {
                    if (savedPlaylistFileName.length() > 0) {
                        savedPlaylistFileName += " ";
                    }
                    savedPlaylistFileName += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                savedPlaylistFileName = buildNowPlayingText(playlist
                        .getCurrentItem());
            }
            if (savedPlaylistFileName.length() == 0) {
                savedPlaylistFileName = getString(R.string.listening_to,
                        AppColors.getName(this, defaultTextColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    savedPlaylistFileName);
            startActivity(shareIntent);

            break;

        case R.id.goto_current_track:
            expandingPlaylist = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                expandingPlaylist = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                expandingPlaylist = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                expandingPlaylist = true;
            }
            break;

        case R.id.refresh:
            // The list position is saved before the manager rebuilds the list.
            savePlaylistState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            expandingPlaylist = true;
            break;

        default:
            break;
        }

        if (!expandingPlaylist) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Two managed dialogs: 2 shows track info, 3 a cancellable progress dialog during the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
        case 2:
            trackInfoDialogView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            dlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)

                    .setView(trackInfoDialogView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    // Both closing paths clear the flag so the info is not shown
                                    // again after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;

        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Canceling stops the lookup and removes the dialog, so the next showDialog(3)
                    // creates and prepares it afresh.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            dlg = progress;
            break;

        default:
            dlg = null;
            break;
        }

        if (dlg == null) {
            return super.onCreateDialog(id);
        }
        return dlg;
    }

    /**
     * Marks the radio items that match the saved modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.shuffle_mode_on;

                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedId = R.id.shuffle_mode_off;
                }

                MenuItem radioItem = subMenu.findItem(checkedId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu subMenu = mode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getSavedRepeatMode();

                int checkedId = R.id.repeat_mode_off;
                switch (repeat) {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;
                
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                }

                MenuItem radioItem = subMenu.findItem(checkedId);
                if (radioItem != null) {
                    radioItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For dialog 2 the stored texts are copied into the view; for dialog 3 the lookup matching the
     * kind of track starts, so each showing of dialog 3 begins a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section (heading, line, text) is shown only when its text is non-empty; a
            // missing title shows track_has_no_title instead.
            if (showingTrackInfo && (trackInfoDialogView != null)) {

                TextView text = (TextView) trackInfoDialogView
                        .findViewById(R.id.title_text);
                if (text != null) {

                    if ((trackInfoTitle != null)
                            && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoDialogView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoDialogView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoDialogView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoDialogView.findViewById(R.id.album_heading);
                line = trackInfoDialogView.findViewById(R.id.album_line);
                text = (TextView) trackInfoDialogView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoDialogView.findViewById(R.id.year_heading);
                line = trackInfoDialogView.findViewById(R.id.year_line);
                text = (TextView) trackInfoDialogView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoDialogView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoDialogView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoDialogView
                        .findViewById(R.id.description_heading);
                line = trackInfoDialogView.findViewById(R.id.description_line);
                text = (TextView) trackInfoDialogView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoDialogView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the text has not been laid out yet; the
                            // offset is applied only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if (id == 3) {
            final AudioItem getting = gettingTrackInfo;
            if (getting != null) {
                if (getting.type
                        .isLiveStream()) {
                    // Live streams are queried for stream stats unless the URL equals lastBadHtml.
                    // In that case the dialog opens with TrackResult.empty() and no stats.
                    if (isNewMetadata(getting.uri)) {
                        gettingTrackInfo = getting;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio219517StreamInfoListener(this, getting));
                        metadataTask = task;
                        task.execute(new String[] { getting.uri });
                    } else {
                        showTrackInfoDialog(getting, TrackResult.empty());
                    }
                } else {
                    // Other tracks report to Audio219517TrackInfoListener: assets through a file
                    // descriptor, everything else through FileMetadataTask with the URI.
                    gettingTrackInfo = getting;
                    TrackInfoCallback metadataListener = new Audio219517TrackInfoListener(this, getting);
                    if (getting.isAsset()) {
                        boolean success = false;

                        AssetMetadataTask assetTask = new AssetMetadataTask(
                                metadataListener);
                        metadataTask = assetTask;

                        try {

                            final String path = getting.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folderName = (playlist != null) ? playlist.folder : null;
                            String assetFileName = path;
                            if ((folderName != null) && !"".equals(folderName)) {
                                assetFileName = folderName + "/"
                                        + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(
                                    assetFileName);
                            assetTask.execute(new AssetFileDescriptor[] { afd });
                            success = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                            success = false;
                        }

                        // When the asset cannot be opened, the lookup state is cleared and
                        // Audio219517BasicTrackInfoRunnable is posted instead.
                        if (!success) {
                            metadataTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio219517BasicTrackInfoRunnable(this, getting));
                            }
                        }
                    } else {
                        FileMetadataTask task = new FileMetadataTask(
                                metadataListener);
                        metadataTask = task;
                        task.execute(new String[] { getting.uri });
                    }

                }
            } else if (handler != null) {
                // No pending item: the progress dialog is removed with a failure toast.
                handler.post(new Audio219517TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Every key written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the dialog is shown; otherwise no offset key is
        // written and onCreate reads 0.
        if (showingTrackInfo && (trackInfoDialogView != null)) {
            View scrollView = trackInfoDialogView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
     * Maps tone types 1, 2 and 4 to display names; any other value, including the alarm request
     * code 3, throws IllegalArgumentException.
     */
    private String getToneTypeName(int type) {
        int id;
        switch (type) {
        case 1:
            id = R.string.ringtone;
            break;

        case 4:
            id = R.string.alarm_sound;
            break;

        case 2:
            id = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Below API 23 no grant is needed, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Stores the pending request, then offers the system write settings screen for this package;
     * its result comes back to onActivityResult under request code 50. Declining or canceling
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        requestType = type;
        selectedItem = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            requestType = -1;
                            selectedItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestType = -1;
                        selectedItem = -1;
                    }
                });
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is returned.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null)
                || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False for null and for the URL recorded in lastBadHtml.
     */
    private boolean isNewMetadata(String targetUrl) {
        return (targetUrl != null) && !targetUrl.equals(lastBadHtml);
    }

    /**
     * A cached file counts only when the cache service is bound and gives a path to an existing
     * file for a non-empty name.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup() {
        metadataTask = null;
        gettingTrackInfo = null;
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
     * Clears the lookup state at once, then on the handler's thread closes the progress dialog and
     * opens dialog 2 with the item's title, description and any stream stats.
     */
    void showTrackInfoDialog(final AudioItem targetItem,
            final TrackResult stats) {

        metadataTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title = null;
                    String shoutcast = null;
                    // TrackResult.empty() is compared by identity and means no stats. Only the
                    // title and an empty stats section are shown.
                    if ((stats != null) && (stats != TrackResult.empty())) {
                        String linefeed = System
                                .getProperty("line.separator");
                        title = targetItem.title;
                        // With stats, a non-empty song title is added under the track title after
                        // a blank line.
                        if (stats.getSongTitle().length() > 0) {
                            title += linefeed + linefeed + stats.getSongTitle();
                        }
                        // A nonzero status shows as online. The listener counts and bitrate
                        // follow, one per line.
                        shoutcast = getString(stats.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + linefeed
                                + getString(
                        R.string.metadata_current_listeners,
                                        Integer.valueOf(stats.currentListeners),
                                        Integer.valueOf(stats.uniqueListeners))
                                + linefeed
                                + getString(
                        R.string.metadata_peak_listeners,
                                        Integer.valueOf(stats.peakListeners))
                                + linefeed
                                + getString(
                        R.string.metadata_max_listeners,
                                        Integer.valueOf(stats.maxListeners))
                                + linefeed
                                + getString(
                        R.string.metadata_bitrate,
                                        Integer.valueOf(stats.bitrate));
                    } else {
                        title = targetItem.title;
                        shoutcast = "";
                    }

                    // Artist, album and year are emptied so those sections stay hidden, and the
                    // scroll resets to the top.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = targetItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadata(targetItem.uri);
                }
            });
        }

    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A radio
     * station adds its URL after a space, an item without a title uses its URL, and a null item
     * gives an empty name; the result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String name = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String title = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                name = title;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        } else if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                if (item.isRadioStation()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * The pending request is stored first because the rationale dialog and the permission prompt
     * report back later. requestType doubles as the permission request code, which
     * onRequestPermissionsResult maps back.
     */
    private void checkPermissionAndSetTone(int type, int itemIndex) {
        requestType = type;
        selectedItem = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat
                                            .requestPermissions(
                                                    Audio219517.this,
                                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    requestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    requestType = -1;
                                    selectedItem = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestType = -1;
                                selectedItem = -1;
                            }
                        });
            } else {
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                requestType);
            }
        } else {
            // Request type 3 (alarm) maps to tone type 4
            switch (requestType) {
            // Permission already granted: set the tone at once, mapping alarm 3 to 4, and clear
            // the pending request.
            case 1:
                setAsTone(selectedItem, 1);
                break;

            case 2:
                setAsTone(selectedItem, 2);
                break;

            case 3:
                setAsTone(selectedItem, 4);
                break;
            }
            requestType = -1;
            selectedItem = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, a playlist and a valid item exist, the item
     * is not a live stream, and ringtones have a phone; any failure shows a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the tone type. The local
     * selectedItem hides the field of the same name.
     */
    private void setAsTone(int itemIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    selectedItem = playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    boolean liveStream = selectedItem.type
                                .isLiveStream();
                    if (liveStream) {
                        String text = getToneTypeName(type);
                        String msg = getString(
                                R.string.unable_to_set_live_stream,
                                text);
                        Toast toast = Toast.makeText(this, msg,
                                Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasPhone() && (type == 1)) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);

                        Toast toast = Toast.makeText(this, msg,
                                Toast.LENGTH_LONG);
                        toast.show();

                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra(
                                "com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);

                    Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);

                Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String text = getToneTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    text);

            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Binds the player and the cache, registers the three local receivers, and refreshes the bar;
     * each step is skipped while still active, and onStop reverses them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The bind intent carries the START action and player type 0.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The track cache is bound too; cacheConnection loads this screen's cache and syncs the list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null; onStop unregisters them and clears
        // the fields.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause.
        savePlaylistState();

        configChanging = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), with the list's
     * playback state and current index, into the activity's own preferences;
     * refreshPlaylistAdapter reads listIndex back. commit writes synchronously.
     */
    private void savePlaylistState() {
        int listIndex = 0;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playbackState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the list into the manager's static slot, then asks the manager service to save it to
     * Audio219517_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.SAVE", null, this,
                Audio219517_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219517_playlist.json");
        Audio219517_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code 50 is the write settings screen from requestWriteSettingsPermission. If the
     * grant is now present and a request is pending, the permission check continues; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((requestType != -1) && (selectedItem != -1)) {
                    checkPermissionAndSetTone(requestType, selectedItem);
                }
            } else {
                requestType = -1;
                selectedItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then undoes what
     * onStart set up. The title view and seek bar cleared here are looked up again on next use.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio219517_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;

        seekbar = null;

        // Collapses the refresh action view and clears any deferred expansion.
        startRefreshAnimation();
    }

    /**
     * Records a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running lookup and drops the lookup item and player reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;

        playerService = null;

        super.onDestroy();
    }

    /**
     * Sets the list's current index, then starts the play action for that index when the adapter
     * has an item there and a player is known. Without a bound connection it binds again with the
     * same intent; otherwise it refreshes the bar. With no player nothing plays.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(itemIndex);
        } else {
            track = null;
        }
        if (track != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.startPosition = 0;
                playerService.setAutoPlay(false);
                Intent intent = new Intent(
                        playerService.getPlayAction(), null, this,
                        playerService.getClass());

                intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", itemIndex);

                startService(intent);
                // The title view is looked up again on the next setTrackTitle.
                titleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * False while no player is bound or no list exists.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (playerService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(playerService
                        .getPlaylist());
            }
        }

        return result;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it to the JSON file;
     * the result arrives as PLAYLIST_EXPANDED. An expander without tracks, carrying the id,
     * source, saved modes and owner class, goes into the static slot first; then the refresh view
     * is expanded.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio219517_PlaylistManager.class);

        Playlist.PlaylistExpander loader = new Playlist.PlaylistExpander(this);
        loader.id = "Audio219517/playlist_698021_495624_219517";
        loader.source = Playlist.PlaylistSource.AUTOMATIC;
        loader.shuffleMode = getSavedShuffleMode();
        loader.repeatMode = getSavedRepeatMode();
        loader.ownerClassName = this.getClass().getName();
        Audio219517_PlaylistManager.setLastPlaylist(loader.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio219517_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio219517_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio219517_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio219517_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219517_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        stopRefreshAnimation();
    }

    /**
     * Expands the refresh action view; without a menu item yet it sets startProgressWhenReady so
     * onCreateOptionsMenu repeats this call.
     */
    private void stopRefreshAnimation() {
        boolean progressFinished = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressFinished = true;
        }

        startProgressWhenReady = !progressFinished;
    }

    /**
     * Collapses the refresh action view if present and clears the deferred request.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * For an expandable list the manager's last status decides: EXPANDED runs a new expansion,
     * SAVED reloads the file if it is at most a day old, and other statuses leave the list as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio219517_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    /**
     * Sends LOAD with the file name and maximum age to the manager. PlaylistManagerReceiver
     * handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.action.LOAD", null,
                this, Audio219517_PlaylistManager.class);

        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219517_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(intent);
    }

    /**
     * Hands a new list to the player while keeping its place. When the player's list does not
     * match ours but isSameAs the new one, the current index carries over: the player's own index
     * if it still points at the player's item, else that item's position in the new list, found by
     * item then by URI. Example: the playing item now at index 2 sets index 2. A player list not
     * isSameAs the new one returns early.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if ((playerService != null) && (newPlaylist != null)) {
            Playlist playerPlaylist = playerService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.prepare();
                if (!playerPlaylist.matches(playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = playerPlaylist
                            .getCurrentIndex();

                    if ((currentTrackIndex == -1)
                            || !AudioItem.areSame(
                                    playerPlaylist.getItem(currentTrackIndex),
                                    playerService.getCurrentItem())) {
                        AudioItem pausedItem = playerService
                                .getCurrentItem();
                        if (pausedItem != null) {
                            currentTrackIndex = newPlaylist
                                    .indexOf(pausedItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist
                                        .indexOfUri(pausedItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The player's state is copied so the list reflects it.
                newPlaylist.playbackState = playerService
                        .getState();
            }

            playerService.setPlaylist(newPlaylist);
            playerService.startPosition = 0;
        }
    }

    /**
     * Sets the shuffle mode on both lists. The player's list is shuffled only when its order
     * differs from ours, so a list already in our order is not shuffled twice. The mode is saved
     * as PLAYLIST_MODE, and a toast follows only when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playerPlaylist = null;
        if (playerService != null) {
            playerPlaylist = playerService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;

                if (playlist != null) {
                    sameList = playerPlaylist.hasSameOrder(playlist);
                }
                if (!sameList) {
                    playerPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode to the player and the list, updates the indicator and saves REPEAT_MODE; a
     * toast follows only when a message is given, as with the buttons but not the menu.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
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

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colors it with the accent; other modes restore the
     * shuffle icon in the tint color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
                
            default:
                indicator
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS end up in the accent color,
     * OFF and unknown modes in the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            
            default:
                indicator
                        .setImageDrawable(getResources()
                                .getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Looks up the seek bar each time, then either ties the bar to the player, when it holds this
     * list, or resets everything to the no track state.
     */
    private void refreshPlaybackUi() {
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        if (seekbar != null) {
            if ((playerService != null) && isPlayingThisPlaylist()) {
                seekbar.setEnabled(true);
                if (playerService.hasTrack()) {
                    int duration = playerService.getDuration();
                    seekbar.setMax(duration);
                    // The player's now playing text replaces the title only when no title view is
                    // known yet or the title is no_track, so texts set by broadcasts are kept.
                    if ((titleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekbar.setProgress(currentPosition);
                        String currentTime = TimeFormatter
                                .format(currentPosition);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekbar.setProgress(0);
                        String currentTime = "0:00";
                        setCurrentTimeText(currentTime);
                    }
                    // A duration of -1 shows 0:00.
                    duration = playerService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    if (playerService.isPlaying()) {
                        // Starts the once-a-second progress loop while playing.
                        seekbar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekbar.setProgress(0);
                }

                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekbar,
                            int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code is ignored here.
                        if (fromUser) {
                            if (playerService != null) {
                                if (isPlayingThisPlaylist()) {
                                    playerService.seekTo(progress);
                                }

                                String currentTime = TimeFormatter
                                        .format(progress);
                                setCurrentTimeText(currentTime);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // Nothing of this list is loaded: the bar is disabled and reset, blinking stops,
                // and the list redraws.
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dlg.show();
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // A running task is canceled, and onPostExecute skips canceled tasks, so only the newest
        // sync updates the display.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * Stops blinking and leaves the time shown; does nothing while the time view is unknown.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        String activity = "Audio".toLowerCase();
        return activity + "_event";
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player's state on a
     * background thread, reading the owner's fields directly; onPostExecute redraws the list if
     * any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio219517 owner;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean updateDisplay = false;
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                // With streaming disallowed no cached file counts as valid, so cached flags are
                // cleared.
                boolean streamingEnabled = NetworkPolicy.isStreamingAllowed();
                boolean downloadEnabled = NetworkPolicy.isDownloadingAllowed();

                if (owner.playerService != null) {
                    boolean playerPlaying = owner.playlist.isSameAs(owner.playerService.getPlaylist());
                    // When the player holds another list AudioItem.empty() is used as its track,
                    // and isPlayerTrack is only acted on together with playerPlaying.
                    AudioItem playerTrack = playerPlaying ? owner.playerService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String trackUrl = track.uri;
                        boolean isPlayerTrack = track.matches(playerTrack);

                        if (owner.cacheService.isAvailable(trackUrl)) {
                            CacheItem cacheItem = owner.cacheService.getItem(trackUrl);
                            // A cached flag without a valid file is cleared. A DOWNLOADED track
                            // without the flag either gains it, when its file is valid, or drops
                            // back to NONE.
                            if (cacheItem.cached) {
                                boolean cacheFileIsValid = streamingEnabled
                                        && owner.cacheFileExists(cacheItem.fileName);
                                if (!cacheFileIsValid) {
                                    owner.cacheService.setCachedFlag(trackUrl, false);
                                    updateDisplay = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileIsValid = streamingEnabled
                                            && owner.cacheFileExists(cacheItem.fileName);
                                    if (cacheFileIsValid) {
                                        owner.cacheService.setCachedFlag(trackUrl, true);
                                    } else {
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updateDisplay = true;
                                }
                            }
                            CacheItem.CacheState cacheStatus = cacheItem.state;
                            // Queued remote non-live tracks are sent to download when downloads
                            // are allowed; a PLAYING or STREAMING mark on any track other than the
                            // player's current one becomes STOPPED.
                            if (downloadEnabled && (cacheStatus == CacheItem.CacheState.QUEUED)) {

                                if (track.isRemote()
                                            && !track.type
                                                        .isLiveStream()) {
                                    owner.cacheService.download(track.uri);
                                }
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING)
                                    || (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                if (!playerPlaying || !isPlayerTrack) {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updateDisplay = true;
                                }
                            }
                        }

                        // The player's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped player leaves it alone.
                        if (playerPlaying && isPlayerTrack) {
                            if (owner.playerService.isPlaying()) {
                                if (owner.playerService.isStreaming()) {
                                    owner.cacheService.setStatus(trackUrl,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(trackUrl,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updateDisplay = true;
                            } else if (owner.playerService.isPaused()) {
                                owner.cacheService.setStatus(trackUrl,
                                        CacheItem.CacheState.PAUSED);
                                updateDisplay = true;
                            }
                        }

                    }
                } else {
                    // Without a player only the cached flags are reconciled; continue skips tracks
                    // that need no change, so they do not set updateDisplay.
                    int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String trackUrl = track.uri;
                        if (owner.cacheService.isAvailable(trackUrl)) {
                            CacheItem cacheItem = owner.cacheService.getItem(trackUrl);
                            if (cacheItem.cached) {
                                boolean cacheFileIsValid = streamingEnabled
                                        && owner.cacheFileExists(cacheItem.fileName);
                                if (cacheFileIsValid) {
                                    continue;
                                }
                                owner.cacheService.setCachedFlag(trackUrl, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheFileIsValid = streamingEnabled
                                        && owner.cacheFileExists(cacheItem.fileName);
                                if (cacheFileIsValid) {
                                    owner.cacheService.setCachedFlag(trackUrl, true);
                                } else {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            updateDisplay = true;
                        }
                    }
                }
            }

            return new Boolean(updateDisplay);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updateDisplay) {
            // A canceled task does not touch the list, since a newer sync may be running.
            if (!isCancelled() && updateDisplay) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the bar from player broadcasts and ignores all of them while the player holds
     * another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handle state changes
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                // Preparing shows the player's text and the pause button and resets progress
                // before playback begins.
                case Preparing:
                    if (playerService != null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    stopBlink();

                    if (seekbar != null) {
                        seekbar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                {
                    refreshPlaybackUi();

                    updatePlayPauseButtons(true);

                    stopBlink();

                    break;
                }

                // Paused shows play and starts the blinking time display.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;

                // Stopped resets progress and controls and clears the title unless it already
                // reads no_track.
                case Stopped:
                    if (seekbar == null) {
                        seekbar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekbar != null) {
                        seekbar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    stopBlink();

                    if ((statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Every state change redraws the list and reruns the cache sync so the track marks
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekbar != null) {
                    // Defaults to 0 when the extra is missing.
                    int currentPosition = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekbar.setProgress(currentPosition);
                    String currentTime = TimeFormatter
                            .format(currentPosition);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String currentSong = intent
                        .getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped and a real title is
                // shown, incoming text blanks the title instead.
                if ((currentSong == null) || (currentSong.length() == 0)) {
                    currentSong = getString(R.string.no_track);
                } else {
                    if ((playerService != null)
                            && (playerService
                                    .getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        currentSong = "";
                    }
                }
                setTrackTitle(currentSong);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; no toast is shown.
                String msg = intent
                        .getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Receives the manager's results, installs the new list and moves the refresh view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is false when no service is bound or it holds a different
                // playlist. It stays true when the service has no playlist at all.
                boolean samePlaylist = true;
                // The check runs before the field is replaced, so it compares the player's list
                // with the old one.
                if ((playerService == null)
                        || ((playerService.getPlaylist() != null)
                                && !playerService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager hands over the list through its static slot; the saved modes
                // override whatever the file held.
                Playlist newPlaylist = Audio219517_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    // samePlaylist is only true with a bound player, so playerService is not null
                    // here.
                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A player paused on this list restarts the blinking time display.
                    if (playerService != null) {
                        if (isPlayingThisPlaylist()
                                && (playerService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No loaded list: the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED without the save, since the expand request
                // already asked for saving; the refresh view then collapses.
                boolean samePlaylist = true;
                if ((playerService == null)
                        || ((playerService.getPlaylist() != null)
                                && !playerService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist newPlaylist = Audio219517_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (samePlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }

                startRefreshAnimation();
            } else if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.Audio219517.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error collapses the refresh view; load and save errors change
                // nothing. valueOf throws for an unknown status name.
                String statusString = intent
                        .getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        startRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }

            }
        }
    }
}
