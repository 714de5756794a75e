/*
 * Shows one playlist of audio tracks in a RecyclerView with a control panel beneath it. Playback
 * runs through a bound AudioService, track caching through a bound AudioCacheService, and playlist
 * loading, expanding and saving through Audio219521_PlaylistManager. A playlist marked expandable
 * is requested from the manager by intent and arrives later through PlaylistManagerReceiver; any
 * other playlist is built at once from resource arrays. Service state comes back as local
 * broadcasts to AudioServiceReceiver, which updates the seek bar, title and play/pause buttons,
 * while a CacheSyncTask reconciles each track's cache state in the background. Binding and
 * receiver registration happen in onStart and are undone in onStop, and shuffle and repeat modes
 * persist in shared preferences that are read back whenever a playlist is built or shown.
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
 * This activity displays a playlist or set of playlists and can be used to play
 * the tracks. It contains an inner class, {@link AudioServiceReceiver}, which
 * is used to listen for broadcasts sent by the {@link AudioService}.
 */
public class Audio219521 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * The dialog ID for the dialog in which the track's metadata is displayed.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * The dialog ID for the dialog displayed which prompts the user while track
     * information is fetched.
     */
    static final int PROGRESS_DIALOG_ID = 3;

    // Accent color used for the app name in the shared "listening to" text
    int accentColor = -1;

    /**
     * Each of the three receivers is created and registered with the local broadcast manager in
     * onStart only while its field is null, then unregistered and reset to null in onStop, so a
     * non-null field means that receiver is currently registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The one CacheSyncTask in flight, if any; syncCache cancels the previous task before it
     * starts a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept from onCreateOptionsMenu so the refresh animation can expand
     * and collapse its action view; null until the menu exists, or when the refresh item was
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested while refreshItem was still null;
     * onCreateOptionsMenu starts it once the item exists, and the flag survives recreation through
     * the saved state.
     */
    private boolean progressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set
     * whenever the playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, or by the manager's playlist after a load or expand, so the service and
     * the adapter can hold the same object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private ProgressTracker progressTracker;
    /**
     * True when the track type and file resources describe a playlist the manager must expand;
     * this switches loading, saving and the refresh action over to the manager.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; the first chance to
     * play with a connected service starts track 0 and then clears it.
     */
    private boolean autoPlayOnStart;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept so the title can be saved and restored and compared
     * against the no-track text.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, captured when state is saved and reapplied
     * after the description has been filled in.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata lookup is pending; it is saved as a parcelable, so after recreation
     * onCreate counts a pending lookup as showing track info.
     */
    AudioItem trackInfoItem;
    /**
     * These six texts are what onPrepareDialog places in the track info dialog; a null or empty
     * text hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live stream uri compared by isNewPage: when an item's uri equals it, the network query is
     * skipped and an empty result is shown instead; it is carried through saved state.
     */
    volatile String lastBadPage;

    /**
     * Yields "audio_event", lowercasing the type name and appending a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Controls color in control panel at bottom of the screen
    private int controlColor = 0xDFFFFFFF;
    // Color of the shuffle and repeat indicators
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Last background color received in onToolbarSwatchReady, applied to the control panel.
     */
    private int toolbarColor;

    /**
     * Set from the binder when the audio service connects. It is kept after the unbind in onStop
     * and cleared only in onDestroy, so a non-null value does not mean the service is still bound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set only when the cache service connects, and cleared when it is unbound or disconnects.
     */
    private boolean cacheBound;
    /**
     * Keeps a second bind from being issued while one is outstanding, since serviceBound turns
     * true only once the connection callback runs; onStop resets it.
     */
    private boolean bindRequested = false;
    /**
     * The permission flow's context: the context-menu group (1 ringtone, 2 notification, 3 alarm)
     * and the track index waiting for permission; both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast, created lazily and reused by showToast.
     */
    private Toast toast = null;

    /**
     * Gate the ringtone, notification, alarm and share entries, both when the context menu is
     * built and when one of them is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides whether the share item appears in the options menu as an always-visible action or is
     * removed from it.
     */
    private boolean showShareItem = true;

    /**
     * Alternates on each BlinkController tick to switch the current time view between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created along with the activity, so work posted to it runs on the main thread; track info
     * results are posted here before the dialogs are changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until a display is found.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed by the
     * first auto-play attempt made with a connected service.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void setContentView() {
        // The layout must provide R.id.recycler, which onCreate uses without a null check, and may
        // provide the music_controls stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending lookup is stored; onCreate takes its presence as a sign that the track
        // info flow was under way.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Kept so isNewPage compares against the same uri after recreation.
        outState.putString("LastBad7Html", lastBadPage);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is shown and its view exists; otherwise
        // no offset is written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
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

        // The refresh-animation flag, the menu flag and expandability are restored in onCreate, so
        // the menu and the loading path match the previous instance.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is retaining a non-configuration instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched first, because onStart registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio219521_activity_title);

        // The control panel is inflated from a stub. NO_ID as the inflated id keeps the ids
        // declared inside music_controls, so the play, pause, prev, next and indicator buttons
        // found below resolve to views in the inflated panel.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            // When inflation yields no view, the stub is hidden so it takes no space.
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when it is not already cached, then wired to onClick,
        // which dispatches on the view id; a button absent from the layout is skipped.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Used without a null check here and in later list refreshes, so the layout must contain
        // this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // can specify this if the changes in content do not affect the layout size of the container
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the accent color as not yet resolved, so it is looked up once per instance.
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        // showingTrackInfoState is true when the dialog was showing or a lookup was pending;
        // onCreate uses it to pass a maximum age of 0 instead of one day when loading.
        boolean showingTrackInfoState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoState = showingTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, so the panel does not display the no-track text
            // before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack is read from the intent even on recreation, while auto-play on start is
        // limited to a fresh launch that did not come from the notification.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist is either requested from it
        // (expandable) or built at once from the resource arrays; when it is loading, this
        // instance only waits for the manager's broadcast.
        if (!Audio219521_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219521_track_types,
                    R.array.Audio219521_track_files);
            if (this.playlistExpandable) {
                needRefreshAction = true;
                // One day is 24*60*60*1000 = 86,400,000 ms; with track info showing or pending,
                // the age passed is 0 instead.
                long maxAge = showingTrackInfo || showingTrackInfoState ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is assembled from the four parallel resource arrays
                // with the saved shuffle and repeat modes, and shown without involving the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same id, so both paths describe the same playlist.
                expander.id = "Audio219521/playlist_698021_495624_219521";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                        R.array.Audio219521_track_files,
                        R.array.Audio219521_track_titles,
                        R.array.Audio219521_track_descriptions,
                        R.array.Audio219521_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh start; on recreation it comes from the
            // saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio219521_track_types,
                        R.array.Audio219521_track_files);
                needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress keeps its refresh animation across recreation;
            // PLAYLIST_EXPANDED or an expansion error stops it.
            if (Audio219521_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // getDefaultDisplay can give null, in which case rotation stays -1.
        WindowManager w = (WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 asks applyThemeColors to derive the control color from the toolbar theme rather than
        // from a swatch.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded again into the same container once the base activity signals a
        // delayed ad load.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reread on every start, so a preference change made elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 0. The connection callback is what sets
        // serviceBound, so bindRequested keeps repeated starts from binding twice before it fires.
        if (serviceBound == false) {
            if (!bindRequested) {
                bindRequested = true;
                Intent startIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START",
                        null, this, AudioService.class);
                startIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                bindService(startIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }

        // The track cache is bound too; cacheServiceConnection loads this screen's cache and
        // syncs the list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // A receiver is registered only when its field is null, which pairs each registration with
        // the unregister in onStop; broadcasts sent while stopped are not received.
        if (audioServiceReceiver == null) {
            // These five service broadcasts are dispatched by action in AudioServiceReceiver.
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

        // Load, not-loaded, saved, expanded and error results from the playlist manager all arrive
        // through this one receiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start this runs before the service connects, so it shows the idle state;
        // onServiceConnected refreshes the panel again.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reconciled: an EXPANDED status triggers another expansion,
        // and a SAVED status reloads the saved file with a one-day maximum age; any other status
        // leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219521_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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

        // Writes the list scroll position and the playback state into this activity's preferences
        // whenever it leaves the foreground.
        savePreferences();

        // Clears the mark set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    /**
     * The body is empty and super is not called, so nothing runs on this hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager unless a save is already in
        // progress.
        if (playlistExpandable) {
            if (!Audio219521_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // The background sync reads activity fields and the cache service, so it is cancelled
        // before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // bindRequested is reset together with serviceBound so the next onStart binds again;
        // audioService keeps its reference.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregistering here matches the registration in onStart, so no broadcast reaches this
        // activity while it is stopped.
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

        // The cached views are dropped so the next refresh looks them up again; a null
        // trackTitleView also makes refreshPlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh view and clears progressPending.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A metadata lookup still running is cancelled, so it does not report to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219521_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The string argument is passed unchanged to the shared checker.
        return parentActivityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share item is forced into the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (showShareItem) {
            MenuItem sendItem = menu.findItem(R.id.share);
            if (sendItem != null) {
                sendItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                sendItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is remembered only while the refresh action is wanted; an animation
        // requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // The checked radio entry mirrors the saved shuffle mode: SEQUENTIAL checks off, and any
        // other mode checks on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSubMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                // The default label sits on OFF, so any other repeat mode also checks the off
                // entry.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;
                switch (mode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false means the item is also passed to the base class, whose result then decides
        // the return value.
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Handle item selection
        switch (item.getItemId()) {
            // Shuffle changes apply and persist even without a playlist, and the item is still
            // passed to the base class afterwards.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat changes need a playlist; without one, the item goes to the base class
            // instead.
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            // The share text prefers what the service is playing: its now-playing title unless
            // that is empty or the no-track text, plus the stream uri for a radio station. Without
            // a service track it describes the list's current item; if the result is still empty,
            // listening_to is built from AppColors.getName with the accent color.
            case R.id.share: {
                String listeningToText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isRadioStation()) {
                            if (listeningToText.length() > 0) {
                                listeningToText += " ";
                            }
                            listeningToText += nowPlayingItem.uri;
                        }
                    }
                } else {
                    // -1 means the list has no current item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        listeningToText = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to,
                            AppColors.getName(this, accentColor));
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        listeningToText);
                startActivity(sendIntent);
                break;
            }

            // Stores the scroll position first, then asks the manager to rebuild the playlist from
            // resources, which also starts the refresh animation.
            case R.id.refresh: {
                savePreferences();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            // The stop request goes through startService, using the service's own stop action and
            // class.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // This entry always answers with a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
        }

        // Returns false only when the item was not handled here and the base class declined it
        // too.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action, as
        // onCreateContextMenu sets them up; -1 is not a track.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        boolean logEvent = false;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. Write-settings permission
            // is checked first (always granted below API 23) and storage permission only after it;
            // the group number doubles as the permission request code.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                break;

            // Shares one track's description, or the listening_to fallback when that is empty; a
            // missing playlist or item gives an error toast instead.
            case 4: {
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String listeningToText = getListeningToText(audioItem);
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AppColors.getName(this, accentColor));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                                    listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }

            // Remembers the item and opens the progress dialog; onPrepareDialog starts the actual
            // metadata lookup for trackInfoItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Queues a download of a downloadable, non-live track, either directly on the bound
            // cache service or, when it is not bound, through a DOWNLOAD intent with auto-play
            // off.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", url);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs both the playlist and the bound cache service; without them the
            // choice does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        audioCacheService.cancelDownload(url);
                    }
                }
                break;
            }

            // Resets a track's saved progress to 0. If it is the current track of the service's
            // copy of this same playlist, the service also seeks to 0 with auto-play off. The rows
            // are redrawn only when something changed.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingIndex;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        isPlayingIndex = playlist.isCurrentIndex(track);
                    } else {
                        isPlayingIndex = false;
                    }
                    if (isPlayingIndex) {
                        changed = true;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(track), 0);
                        }
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(track), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Downloads a track and plays it afterwards: a PLAY intent for this track and playlist
            // is wrapped in a PendingIntent that is handed to the cache service along with the
            // download request.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not merged with an earlier PendingIntent built from an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219521_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                        }
                        // A second PendingIntent, wrapping the manager's load intent for this
                        // playlist file, travels inside the play intent.
                        Intent loadIntent = Audio219521_PlaylistManager.createLoadIntent(this, "Audio219521_playlist.json");
                        playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            // Only a started download sets logEvent.
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Pause here, like stop in group 17, acts only when the chosen track is the current
            // track of the service's copy of this same playlist; the start position is reset and
            // auto-play turned off first.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        isPlaying = playlist.isCurrentIndex(track);
                    } else {
                        isPlaying = false;
                    }
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying;
                    isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track);
                    if (isPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Both groups play the chosen track through playTrack.
            case 15:
            case 14: {
                playTrack(track);
                logEvent = true;
                break;
            }

            // Deletes the cached file for the track, directly on the bound cache service or
            // otherwise through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        String url = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.delete(url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the base class, and its result is returned.
            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. On return, a granted
        // permission continues with the storage step for the remembered track; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Fills the reused dialog view each time it is shown. Each section's heading, divider line
        // and text are shown only when its text is non-empty, so a null or empty value hides all
        // three.
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                final ScrollView scrollView = (ScrollView) trackInfoView
                        .findViewById(R.id.scrollview);

                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // A blank title falls back to the track_has_no_title string rather than hiding
                    // the row.
                    textView.setText((trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll offset is restored in a posted runnable, so it runs after the
                        // new text has been laid out; it is posted only when a description is
                        // shown.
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
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == PROGRESS_DIALOG_ID) {
            // The fetch method depends on the item type. Live streams are queried over the network
            // unless the source is lastBadPage. Assets are read from the APK, and everything else
            // is read as a file. Each result ends in the track info dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri is null or equals lastBadPage skips the network
                    // query and goes straight to an empty result.
                    if (isNewPage(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio219521StreamInfoListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback metadataCallback = new Audio219521TrackInfoListener(this, item);

                    // Asset tracks are opened from the APK through a file descriptor, with a
                    // non-empty playlist folder prefixed; for example, folder "songs" and uri
                    // "a.mp3" open "songs/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task =
                                new AssetMetadataTask(metadataCallback);
                        trackInfoTask = task;
                        String filename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }

                        // openFd throws IOException when the asset cannot be opened; the lookup
                        // state is then cleared before the fallback runnable is posted.
                        try {
                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removal is posted to the handler, so the progress dialog is taken
                            // down after the current prepare pass finishes rather than from inside
                            // it, and the item's own title and description are shown.
                            if (handler != null) handler.post(new Audio219521BasicTrackInfoRunnable(this, item));
                        }
                    } else {
                        FileMetadataTask task =
                                new FileMetadataTask(metadataCallback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted instead.
                if (handler != null) handler.post(new Audio219521TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case TRACK_INFO_DIALOG_ID:
                // The view is inflated each time the dialog is created and kept in trackInfoView,
                // so onPrepareDialog can fill it on every showing.
                LayoutInflater layoutInflator = LayoutInflater.from(this);
                trackInfoView = layoutInflator.inflate(
                        R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Both closing paths clear showingTrackInfo, so a
                                        // recreated activity does not show the dialog again.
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

            case PROGRESS_DIALOG_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running lookup, forgets its item and removes the dialog, so
                // the next request builds a fresh one; nothing happens when no task is stored.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup() {
        // The task and the item are cleared together, so a later state save does not record a
        // pending lookup.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata() {
        // Each unset text becomes "", which onPrepareDialog treats like null and hides.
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
        // Resetting the offset to 0 makes the posted scroll in onPrepareDialog land at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Builds the track info texts from a live stream result and swaps the progress dialog for the
     * track info dialog. The lookup state is cleared at once, while the UI work is posted to the
     * main-thread handler.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackResult trackResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // A null result, or the empty result from TrackResult.empty() (compared by
                    // reference), yields only the item title and no status block.
                    if (trackResult != null &&
                            trackResult != TrackResult.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // A non-empty song title is placed under the item title after two line
                        // separators: "Station", a blank line, then "Song".
                        if (trackResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    lineSep + lineSep + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status block has five lines: online when status is non-zero and
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        String shoutcast = getString(trackResult.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSep + getString(
                                R.string.metadata_current_listeners,
                                trackResult.currentListeners, trackResult.uniqueListeners) +
                                lineSep + getString(
                                R.string.metadata_peak_listeners,
                                trackResult.peakListeners) +
                                lineSep + getString(
                                R.string.metadata_max_listeners,
                                trackResult.maxListeners) +
                                lineSep + getString(
                                R.string.metadata_bitrate,
                                trackResult.bitrate);
                        trackInfoShoutcast = shoutcast;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, which hides those sections, and the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewPage(item.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadPage; a null uri counts as not new.
     */
    private boolean isNewPage(String page) {
        return (page != null && !page.equals(lastBadPage));
    }

    /*
     * Handles the onClick events for the buttons pressed by the user.
     */
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; a null view is ignored.
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play: {
                // Play hands this screen's playlist to the service and starts it at the list's
                // current index, or at 0 without a playlist; a current index of -1 is passed on
                // unchanged. Nothing happens while audioService is unset.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) trackIndex = playlist.getCurrentIndex();
                    startIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // When the service holds this same playlist, previous and next go to the service;
            // otherwise only the list's current index moves and the rows are redrawn.
            case R.id.prev:
                if (isServicePlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                if (isServicePlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // The shuffle indicator toggles on the saved mode: SEQUENTIAL turns shuffle on, and
            // any other mode turns it off.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
            // a toast for the new mode each time.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int track) {
        // Negative positions are ignored.
        if (track < 0) return;

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int track) {
        // No entries are added for a missing playlist or an invalid index.
        if (playlist == null || !playlist.isValidIndex(track)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(track);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track index becomes the item id and the action becomes the group id, which
            // onContextItemSelected decodes; group 6 is track info.
            menu.add(6, track, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled) {
            // The ringtone entry is offered only on devices that report a phone type.
            if (hasPhone()) {
                menu.add(1, track, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationMenuEnabled) {
            menu.add(2, track, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, track, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, track, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request codes are the context-menu groups, so 1, 2 and 3 select the ringtone type.
        // The track comes from pendingTrackIndex because the result carries none. An empty grant
        // array, as after an interrupted request, is treated as a refusal.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared after every result, whether it was handled here or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to read the saved playlist file with the given maximum age. The outcome
     * returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent(
                "com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.action.LOAD",
                null,
                this,
                Audio219521_PlaylistManager.class);
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219521_playlist.json");
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio219521_PlaylistManager.class);
        // The manager receives a template playlist with this screen's id, modes and owner class,
        // plus the four resource array ids from which it fills in the tracks; SAVE_AFTER_EXPANDING
        // asks it to write the result to the playlist file as well.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219521/playlist_698021_495624_219521";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio219521_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219521_track_files);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219521_track_titles);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219521_track_descriptions);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219521_track_types);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219521_playlist.json");
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise only progressPending
     * is set, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, restores the
     * saved scroll position and, when the service is connected, carries out a pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio219521));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is the first fully visible row saved by savePreferences, or 0 when nothing
            // was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits for both a playlist and a service. A track from the intent wins over
        // auto-play on start, and either one plays only when the service is stopped, or paused on
        // a different playlist, so a track already playing is not interrupted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed after one attempt, whether or not it played.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With neither kind of auto-play pending, this returns with the flags untouched.
                return;
            }
            // Auto-play on start is attempted once.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes, separate from the activity-private
     * preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.galrotia.lagupramukalengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The fallback chain of playlist, then service,
     * then OFF is reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * PLAYLIST_MODE holds the shuffle mode name and defaults to SEQUENTIAL; the same parsing and
     * fallback rules as in getSavedRepeatMode apply.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Nothing is written without a layout manager. The row index becomes 0 when no row is fully
     * visible (NO_POSITION); the playback state name and the current index are added when a
     * playlist exists. commit writes synchronously.
     */
    private void savePreferences() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * The playlist is placed in the manager's current-playlist slot before the SAVE intent is
     * sent, since the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.action.SAVE",
                null,
                this,
                Audio219521_PlaylistManager.class);
        saveIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219521_playlist.json");
        Audio219521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True when the service is connected and holds a playlist that isSameAs this one, whether or
     * not anything is playing.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hands the loaded playlist to the service, keeping the service's current track if it plays the same list
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new playlist. When the service's list
        // neither matches nor isSameAs the new one, the method returns and the service keeps its
        // own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign playlist before calling, so this compares the service's list with
                // the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is carried over, unless it is -1 or does not point
                    // at the item the service is playing; then the playing item is looked up in
                    // the new list, first by item and then by uri. For example, a playing uri now
                    // at position 1 moves the new current index to 1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False for a null or empty name or without the cache service; otherwise checks whether a file
     * exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Marks the track current, then sends a PLAY intent for it when audioService is set; the
     * adapter must hold an item at that position. When the connection was lost, the same intent
     * also rebinds the service; otherwise the panel is refreshed at once.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) audioItem = (AudioItem) adapter.getItem(track);

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", track);
                startService(playIntent);
                // Clearing the cached title view makes the next refreshPlaybackUi write the title.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * seekBar is looked up on every call, because onStop drops it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this same playlist drives the panel; otherwise the panel is
            // reset to the idle state with the no-track title.
            boolean servicePlaying = (audioService != null &&
                    isServicePlayingPlaylist());
            if (servicePlaying) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // this forces the track title to be set
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // -1 from the service means no position or duration; both are then shown as
                    // 0:00.
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    position = audioService.getDuration();
                    if (position == -1) {
                        timeText = "0:00";
                    } else {
                        timeText = TimeFormatter.format(position);
                    }
                    setTotalTimeText(timeText);

                    // While playing, progressRunnable refreshes the position every 1000 ms and
                    // reschedules itself.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeks the service when the user drags the seek bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the time text follows the drag either way.
                        if (fromUser && audioService != null) {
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

                updatePlayControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayControls(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts; for example, title "Song", no
     * album, artist "X" and year "1999" give "Song (X, 1999)", and with no parts only the title
     * remains. Radio stations get their uri appended after a space, an item without a title uses
     * its uri, and the text is always wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningTo = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    listeningTo = trackTitle + " (";
                    if (hasAlbum) {
                        listeningTo += album;
                        if (hasArtist) {
                            listeningTo += ", " + artist;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasArtist) {
                        listeningTo += artist;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }

                    listeningTo += ")";
                } else {
                    listeningTo = trackTitle;
                }

                if (audioItem.isRadioStation()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += audioItem.uri;
                }
            } else if (audioItem.uri != null &&
                    audioItem.uri.length() > 0) {
                listeningTo = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * The text is recorded as statusText even when the view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Pause shows only when the service is playing this same playlist; otherwise play shows,
     * whatever the flag passed in.
     */
    private void updatePlayControls(boolean playing) {
        boolean servicePlaying = (playing && isServicePlayingPlaylist());

        if (playButton == null) playButton = (ImageButton)
                findViewById(R.id.play);

        if (playButton != null) {
            playButton.setVisibility(servicePlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)
                findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setVisibility(servicePlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the mode to this screen's list, shuffling it when shuffle is turned on, then to the
     * service's list. It then updates the indicator, persists the mode name and shows the optional
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistFromService;

        if (audioService != null) {
            playlistFromService = audioService.getPlaylist();
        } else {
            playlistFromService = null;
        }

        if (playlistFromService != null) {
            playlistFromService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled on its own only when there is no local list, or
                // when hasSameOrder reports that its order differs from the local one.
                boolean clonedPlaylist = false;
                if (playlist != null) {
                    if (!playlistFromService.hasSameOrder(playlist)) {
                        clonedPlaylist = true;
                    }
                } else {
                    clonedPlaylist = true;
                }
                if (clonedPlaylist) {
                    playlistFromService.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the local list, updates the indicator and persists
     * REPEAT_MODE; unlike shuffle, nothing is reordered.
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
     * SEQUENTIAL draws the shuffle icon in the dimmer indicator color, and SHUFFLE tints the
     * current icon with the control color; colorResId holds a color value, not a resource id.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int colorResId;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorResId = indicatorColor;
                    break;

                case SHUFFLE:
                    colorResId = controlColor;
                    break;

                default:
                    btn.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            btn.setColorFilter(colorResId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. The
     * tint left in place is indicatorColor for OFF and controlColor for the two active modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // An AsyncTask runs only once, so each sync cancels the previous task and starts a new one
        // that reaches this activity through its activity field.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Stops the blinking and leaves the current time visible; this needs both the controller and
     * the time view.
     */
    private void resetBlink() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time view between visible and invisible; the Paused state starts
     * it, and resetBlink stops it.
     */
    private BlinkController blinkController =
            new BlinkController(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(titleBlinkOn ?
                                View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    /**
     * A controlColor of -1 (0xFFFFFFFF as an int) means taking the text color of the toolbar
     * theme; if that theme attribute is absent, the previous control color is kept. indicatorColor
     * becomes the toolbar style's secondary text color, or the control color when there is no
     * toolbar theme.
     */
    private void applyThemeColors(int controlColor) {
        Context toolbarStyle;
        int resId;

        if (controlColor == -1) {
            resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context styledContext = ThemeUtils.obtainStyle(this, resId);
                controlColor = ThemeUtils.getTextColor(styledContext);

                this.controlColor = controlColor;
            }
        } else {
            this.controlColor = controlColor;
        }
        this.indicatorColor = this.controlColor;

        resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            toolbarStyle = ThemeUtils.obtainStyle(this, resId);
            this.indicatorColor = ThemeUtils.getSecondaryTextColor(toolbarStyle, this.controlColor);
        } else {
            this.indicatorColor = this.controlColor;
        }

        // Play, pause, prev, next and the title and time texts use the control color, while the
        // shuffle and repeat indicators use indicatorColor.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int detailColor) {
        // A backgroundColor of -1 means no swatch color is available, and the control-panel background
        // is left unchanged.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The detail color becomes the control color; -1 resolves it from the theme again.
        applyThemeColors(detailColor);
    }

    /**
     * Each call replaces the text of the one reused Toast and shows it again.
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
     * Below API 23 there is no write-settings permission to check, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Remembers the pending action and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; cancel, any
     * other button or dismissal clears the pending state.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                writeSettingsIntent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));

                                startActivityForResult(writeSettingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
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
                }
                , new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the pending action first, because the permission result and the rationale dialog read
     * it from the fields. With storage permission already granted, the ringtone service starts at
     * once and the pending state is cleared.
     */
    private void requestStoragePermission(final int requestCode, final int track) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = track;

        boolean alreadyHaveStoragePermission = (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);

        if (!alreadyHaveStoragePermission) {
            /*
                * If the user previously denied this permission then show a
                * message explaining why this permission is needed
                */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK in this dialog requests the permission using pendingRequestCode as read at
                // click time.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio219521.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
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
                        }
                        , new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else { // no explanation needed, request the permission
                // The answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 start nothing, but they still clear the pending state.
            switch (requestCode) {
                case 1:
                    startRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startRingtoneService(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream and, for the ringtone type only, that the device
     * has a phone. Each failure shows its own toast; only full success starts SetRingtoneService
     * with the item, folder and type.
     */
    private void startRingtoneService(int track, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio219521.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(Audio219521.this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                    "com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra(
                                    "com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra(
                                    "com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Audio219521.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio219521.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio219521.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio219521.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used above are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The same listener serves OK and Cancel, and tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * On connect, the binder's service reference becomes audioService and the panel is refreshed.
     * The two playlists are then reconciled: a non-empty service playlist that isSameAs this one
     * replaces the local object, so both share it; otherwise the local list is handed to the
     * service. Pending auto-play runs next, and the indicators are redrawn from the saved modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // A service paused on this playlist starts the blinking time display.
                if (isServicePlayingPlaylist() && audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();

                if (playlistFromService != null &&
                        playlistFromService.size() != 0) {
                    if (playlist.isSameAs(playlistFromService)) {
                        playlist = playlistFromService;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed when the service is stopped, or paused on some other
                // playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlayingPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // Both auto-play flags are cleared after the intent's track has been tried, so
                    // it is attempted only once.
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService stays set, which lets playTrack rebind through
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                    cacheBound = true;
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.requestLoad("Audio219521_cache.dat");
                    syncCache();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Disconnection clears the flag and the progress tracker, while
                    // audioCacheService keeps its reference.
                    cacheBound = false;
                    progressTracker = null;
                }
            };

    /**
     * Reschedules itself every 1000 ms only while the service reports playing; a -1 position goes
     * to the seek bar as is and is shown as 0:00. The runnable stops once onStop has dropped the
     * seek bar or when audioService is unset.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(position);
                    String timeText = "0:00";
                    setCurrentTimeText(timeText);
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Reports a phone unless the TelephonyManager says PHONE_TYPE_NONE; without a TelephonyManager
     * it assumes there is one.
     */
    private boolean hasPhone() {
        boolean hasPhone = false;
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            }
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Receives the audio service's local broadcasts, but acts on them only while the service holds
     * this same playlist; all others are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist() == false) return;

            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Playing refreshes the whole panel. Preparing shows the new title and resets
                    // the time to 0:00. Stopped resets the seek bar and time and blanks the title
                    // unless it already is the no-track text. Paused starts the blinking time.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        resetBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayControls(false);
                        resetBlink();
                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows and resyncs the cache states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCache();
            } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates touch the panel only while the seek bar is cached.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeString = TimeFormatter.format(progress);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track string. While the service is stopped, a title
                // other than the no-track text is blanked instead of being replaced.
                String text = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                // An error message replaces the title text.
                if (message != null) {
                    setTrackTitle(message);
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
     * Handles the manager's results. For LOADED and EXPANDED, samePlaylist is computed before
     * playlist is replaced, comparing the service's list with the old one: a service with no list
     * counts as same, and no service at all counts as different.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist workingPlaylist =
                        Audio219521_PlaylistManager.getCurrentPlaylist();
                // The loaded list gets the saved modes, is offered to the service, shown, and
                // written back through savePlaylist. When samePlaylist held, the service is then
                // given the list outright, even if applyServicePlaylist kept the service's own
                // list.
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on the new list starts the blinking time.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file is not loaded, the playlist is expanded from resources
                // instead.
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist workingPlaylist =
                        Audio219521_PlaylistManager.getCurrentPlaylist();
                // The expanded list is applied like a loaded one but not saved here, since the
                // expand request already asked the manager to save it; the refresh animation stops
                // whether or not a playlist arrived.
                if (workingPlaylist != null) {
                    playlist = workingPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrotia.lagupramukalengkap.Audio219521.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                // Only an expansion error stops the refresh animation, and loading and saving
                // errors change nothing; the status name must be a PlaylistStatus constant.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Runs on a background thread, reads the activity's playlist and services directly, and
     * returns whether any cache state changed, so the rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio219521 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The network policy is read once per run.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean allowDownloading = NetworkPolicy.isDownloadingAllowed();

                // With the audio service set, each item is reconciled and the current item's
                // status follows the service; without it, only the cached flags are reconciled.
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // When this playlist is not the service's, AudioItem.empty() is used as the
                    // playing item, so no item matches it.
                    AudioItem nowPlayingAudioItem = playlistIsPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int listSize = activity.playlist.size();
                    // isCancelled is checked on each pass, so a cancel from syncCache or onStop
                    // ends the loop early.
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String sourceFile = audioItem.uri;
                            boolean isPlayingAudioItem = audioItem.matches(nowPlayingAudioItem);

                            if (activity.audioCacheService.isAvailable(sourceFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceFile);

                                // A cached flag survives only while streaming is allowed and the
                                // file exists; otherwise it is cleared. A DOWNLOADED item without
                                // the flag gets it under the same condition, or else its state
                                // drops to NONE.
                                if (cacheItem.cached) {
                                    if (!(allowStreaming && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCachedFlag(sourceFile, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowStreaming && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(sourceFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceFile,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading when downloading is allowed and
                                // the track is downloadable and not live. An item left PLAYING or
                                // STREAMING that is not the service's current item is set to
                                // STOPPED.
                                if (allowDownloading &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playlistIsPlaying || !isPlayingAudioItem)) {
                                    activity.audioCacheService.setStatus(sourceFile,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise through
                            // continue.
                            if (playlistIsPlaying && isPlayingAudioItem) {
                                CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setStatus(sourceFile,
                                        state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service the same cached-flag rules apply, and continue skips items
                    // that already agree, so they do not count as changed.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null) {
                            String sourceFile = audioItem.uri;

                            if (activity.audioCacheService.isAvailable(sourceFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(sourceFile);

                                if (cacheItem.cached) {
                                    if (allowStreaming && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCachedFlag(sourceFile, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowStreaming && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCachedFlag(sourceFile,
                                                true);
                                    } else {
                                        activity.audioCacheService.setStatus(sourceFile,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed, because the raw AsyncTask types are Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            boolean changed = changedResult.booleanValue();
            if (isCancelled() == false) {
                if (changed == true) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
