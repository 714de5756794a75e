/*
 * Lists audio tracks and drives a bound playback service from them: buttons, row taps and
 * context-menu actions become intents or direct calls on the service, and its local broadcasts
 * plus a one-second poll keep the seek bar, times, title and play/pause buttons current. The list
 * is built from string-array resources, directly or through a playlist-manager service that loads,
 * expands and saves it and reports back by broadcast. A second bound service holds per-track
 * download state, which CacheSyncTask reconciles with disk and playback on a background thread.
 * Services and receivers are attached in onStart and released in onStop, and shuffle and repeat
 * modes persist in shared preferences.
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

/**
 * The activity listens to its own control buttons and is also the adapter's row-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach onCreateContextMenu
 * with the row position.
 */
public class Audio219516 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares it. isParentReachable passes it the "material" key to ask
     * whether the parent screen can be navigated to.
     */
    private static AndromoActivity.ParentActivityChecker featureChecker = new AndromoActivity.ParentActivityChecker();
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not resolved yet. onCreate fills it from AppColors once, and share messages that
     * have nothing better to say pass it to AppColors.getName.
     */
    int accentColor = -1;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding marks a bind request in flight, and serviceBound marks a live connection.
     * onStart binds only when both are false, so repeated starts never stack bind requests. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These hold the group id of a ringtone, notification or alarm action (1, 2 or 3) and the list
     * position it targets while a permission is obtained. -1 in either means nothing is pending.
     * They carry the request across the trip to system settings and back into onActivityResult or
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Icon and text tints for the controls. applyToolbarTheme replaces both. The shuffle and
     * repeat indicators use activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private MenuItem refreshItem;
    /**
     * Set when updateRefreshItem runs before the options menu exists, so that onCreateOptionsMenu
     * expands the refresh item later. It is saved with the instance state, so the indicator
     * returns after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry. onCreate derives it from
     * playlistExpandable, so only a managed list offers refresh.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist-manager service manages the list: it is loaded from that service's
     * file, expanded and saved in onStop. When false, onCreate builds the list directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * The text last written to the title view. refreshControls and the broadcast handlers compare
     * it with the no_track string to decide whether to overwrite the title or blank it.
     */
    private String statusText;
    /**
     * Pending auto-play request. shouldAutoPlay starts track 0, and autoPlayIndex (from the
     * AutoPlayTrack extra, -1 for none) starts a chosen track instead. The first of
     * onServiceConnected and refreshAdapter to find both the service and the list uses them up.
     */
    private boolean shouldAutoPlay;
    private int autoPlayIndex = -1;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the paused-time blink. Each blinkTimer tick applies it to the elapsed-time view and
     * then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retained;
    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Connection to the playback service. Each connection refreshes the controls, reconciles the
     * service's list with this screen's, carries out any pending auto play and repaints the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service object through serviceReference, so this screen calls
            // the service's methods directly rather than only sending it intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshControls();
            // If the service is paused on this playlist when it connects, the elapsed time blinks
            // as it does after the Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Reconciles the lists. A service with no tracks takes this screen's list, without
            // auto play. A service that already holds the same list lends its instance to the
            // screen and the adapter, so index and state changes made by either side are seen by
            // both. A service holding some other non-empty list keeps it.
            Playlist currentPlaylist;
            if (playlist != null && audioService != null) {
                currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Auto play must not cut into other playback, so it runs only when the service is
                // stopped or is paused on another list. If the service is playing or paused on
                // this list, canAutoPlay is false and reopening the screen leaves playback alone.
                // The pending request is still cleared, so it cannot fire later.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist());
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    shouldAutoPlay = false;
                } else if (shouldAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    shouldAutoPlay = false;
                }
            }
            // The indicators read the modes from preferences first, so they show the saved choice
            // rather than whatever the service held.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag drops here. audioService keeps its reference until onDestroy clears
        // it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ProgressTracker pendingInfoRequest;
    /**
     * Connection to the download cache service. On connect it selects the shared cache file,
     * requests this screen's own cache file and starts a CacheSyncTask so the rows show current
     * download states. On disconnect it clears the flag and pendingInfoRequest.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName serviceComponent, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // switchFile comes before requestLoad, and both come before syncCache, so the sync
            // starts only after the service has been pointed at its files.
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio219516_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName serviceComponent) {
            cacheBound = false;
            pendingInfoRequest = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Blinks the elapsed-time view while playback is paused. The Paused broadcast starts it, as
     * does a paused state found on connect or after a list load. hideStatusText stops it and
     * leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The progress poll. Each run copies the service's position into the seek bar and the elapsed
     * label, then reposts itself one second later while the service reports playing. It therefore
     * ends on its own once playback stops or pauses, or when onStop nulls seekBar. A position of
     * -1 means none: the bar gets -1, which ProgressBar clamps to 0, and the label reads 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Play and pause share one spot, and updatePlayPauseButtons keeps exactly one of them visible.
     * Both are cached because that swap happens on every state change.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track-info dialog (id 2). It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. They are set just before dialog 2 is shown, saved in
     * onSaveInstanceState and restored in onCreate, so an open dialog comes back with the same
     * text and scroll offset after recreation. A null or empty field hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be open. Its OK button and cancel clear it, and when it is
     * restored as true, onCreate forces a fresh playlist load with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The metadata lookup behind the progress dialog (id 3) and the item it is for. pendingItem is
     * saved across recreation, and onPrepareDialog for id 3 starts a lookup for whatever
     * pendingItem holds.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * The URI that hasNewHtml compares against. A live stream with exactly this URI skips the
     * network lookup and shows empty metadata. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * One reusable Toast, so quickly repeated mode changes replace its text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private int toolbarColor;

    /**
     * The Handler attaches to the looper of the constructing thread, which for an activity is the
     * main thread. Runnables posted to it from task callbacks therefore touch views and dialogs on
     * the UI thread.
     */
    public Audio219516() {
        this.handler = new Handler();
        this.serviceBinding = false;
    }

    /**
     * Lower-cases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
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
     * A swatchColor of -1 means no swatch, and the controls bar keeps its background. The icon
     * tints follow textColor either way. A textColor of -1 makes applyToolbarTheme fall back to
     * the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        LinearLayout layout;
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio219516_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        // Local broadcasts are how the playback, ringtone and playlist-manager services report
        // back. onStart registers the receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio219516_activity_title);
        // The controls bar is a ViewStub filled with the music_controls layout. Once inflated,
        // that layout replaces the stub, so the button lookups below find the inflated views. A
        // failed inflation hides the stub.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Each listener is attached only if its view exists, so a layout that lacks some of these
        // buttons still works. All of them route to onClick.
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
        // The layout must contain R.id.recycler, because recyclerView is used without null checks
        // from here on. setHasFixedSize tells the RecyclerView that adapter changes do not change
        // its own size, so it does not relayout itself on each change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        // Restores what onSaveInstanceState wrote, so the keys must match those exactly, including
        // "LastBad7Html". A restored pendingItem means a metadata lookup was running, and that
        // later forces a fresh playlist load.
        boolean hasSavedState = savedInstanceState != null;
        boolean hasPendingMetadata = false;
        if (hasSavedState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasPendingMetadata = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also restores statusText, which refreshControls checks before
            // replacing the title.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto play is meant for a fresh launch only. Recreation (saved state present) and
        // launches from the playback notification both set shouldAutoPlay to false. Rotating the
        // screen, for example, gives hasSavedState true, so playback is not restarted from track
        // 0.
        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        shouldAutoPlay = !hasSavedState && !fromNotification;
        // When the manager is already loading or expanding, no new request is sent. The list then
        // arrives with that job's broadcast once onStart has registered playlistReceiver.
        if (!Audio219516_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio219516_track_types, R.array.Audio219516_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day; it is sent as
                // MAX_AGE_MILLISECS with the load request. The limit drops to 0 when a track-info
                // dialog or lookup is being restored.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || hasPendingMetadata) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built synchronously from the files, titles,
                // descriptions and types arrays. It carries the current shuffle and repeat modes
                // and is shown straight away. Its id is the same one expandPlaylist gives its
                // expander.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio219516/playlist_698021_495624_219516";
                expander = expander.fromResources(this, R.array.Audio219516_track_files, R.array.Audio219516_track_titles, R.array.Audio219516_track_descriptions, R.array.Audio219516_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flags are worked out
            // here; after recreation the restored values stand. If the manager is expanding, the
            // refresh indicator is requested, and it appears once the menu exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio219516_track_types, R.array.Audio219516_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio219516_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats this.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Sets the initial tint from the theme. onToolbarSwatchReady recolours the controls once a
        // swatch is known.
        applyToolbarTheme(-1);
    }

    /**
     * Computes activeColor and inactiveColor, then tints the controls. Play, pause, prev, next,
     * the title and both time labels get activeColor. Shuffle and repeat get inactiveColor until
     * updateShuffleIndicator or updateRepeatIndicator recolours them. -1 means take the text
     * colour of the toolbar_theme style. If that attribute resolves to 0, activeColor keeps its
     * previous value.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, themeAttr));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }
        // inactiveColor starts equal to activeColor, so it has a value even when no theme
        // attribute is found. Otherwise it becomes the theme's secondary text colour, derived from
        // activeColor.
        inactiveColor = activeColor;
        int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, themeAttr), activeColor);
        }
        ImageView view;
        TextView timeView;
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
    }

    /**
     * When sharing is enabled, Share becomes an action-bar icon; otherwise it is removed. Refresh
     * is kept only when needRefreshAction holds. Its item is remembered so updateRefreshItem and
     * hideRefreshProgress can expand and collapse its action view, and any request recorded in
     * startProgressWhenReady is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries to match the stored modes each time the menu opens. For shuffle,
     * SEQUENTIAL checks "off" and any other mode checks "on". For repeat, ALL_TRACKS checks "all",
     * ONE_TRACK checks "single" and anything else checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the superclass also sees the item. The shuffle entries leave it
        // false, so they change the mode and still pass the item on. The repeat entries count as
        // handled only when a list exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop goes through startService with the service's own stop action, as the
                // control buttons do.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.share: {
                // The message is chosen in this order. First comes the service's now-playing text,
                // unless it is empty or equals the no_track string, with the stream URI appended
                // for radio stations. Next comes describeTrack of the list's current item. Last
                // comes a listening_to line built from AppColors.getName. A radio station with no
                // usable title text yields just its URI.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRadioStation()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, new Object[]{AppColors.getName(this, accentColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // Only shows the no_current_track message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position and state first. Then it asks the manager to rebuild
                // the list from resources and save it. The new list arrives as PLAYLIST_EXPANDED,
                // and the refresh indicator runs until then.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reconnects everything onStop released. It binds the playback service with the START action,
     * binds the cache service and registers the three receivers for local broadcasts. It then
     * redraws the controls from whatever service state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The track cache is bound too; cacheConnection loads this screen's cache and syncs the list.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        IntentFilter filter;
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls them, so each start pairs with a single registration.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            filter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    /**
     * Releases what onStart acquired, in this order. It saves an expandable list unless the
     * manager is already saving or expanding, cancels the cache sync, unbinds both services and
     * unregisters the receivers. Nulling titleView and seekBar makes refreshControls look them up
     * again, and progressUpdater stops at its null check.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio219516_PlaylistManager.isSavingOrExpanding(this)) {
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
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Creates the two managed dialogs. Dialog 2 shows track info from the trackInfo fields. Dialog
     * 3 is an indeterminate progress dialog shown while a lookup runs. Their contents, and the
     * lookup itself, are set up in onPrepareDialog, which runs on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup, clears its item and discards
                // the cached dialog, so a later showDialog(3) builds a fresh one. Nothing happens
                // when no task is pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For dialog 2 it copies the trackInfo fields into the view, hiding
     * the heading, divider and text of every section whose value is null or empty. For dialog 3 it
     * starts the lookup for pendingItem, so showDialog(3) is what triggers metadata retrieval.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View heading;
        TextView tv;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title is replaced by track_has_no_title rather than hidden, so the
                    // dialog keeps a title line.
                    String text = trackInfoTitle;
                    if (text == null || text.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    tv.setText(text);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                TextView tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoAlbum);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv2 != null) {
                        tv2.setText(trackInfoShoutcast);
                        tv2.setVisibility(View.VISIBLE);
                    }
                }
                tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv2 != null) {
                        tv2.setVisibility(View.GONE);
                        // With no description the method ends here, which also skips restoring the
                        // scroll offset.
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv2 != null) {
                    tv2.setText(trackInfoDescription);
                    tv2.setVisibility(View.VISIBLE);
                    ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        final ScrollView scrollView = scroller;
                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text. ScrollView clamps scrollTo to its content, so an earlier call
                        // could be cut short.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // For live streams whose URI differs from lastBadHtml, MetadataFetchTask fetches
            // stream metadata and hands it to a ShowTrackInfoResultListener built for this
            // activity and item. A URI equal to lastBadHtml goes straight to showTrackInfo with
            // TrackResult.empty(), which shows only the title and description.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new ShowTrackInfoResultListener(this, item));
                        pendingTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackResult.empty());
                    return;
                }
                pendingItem = item;
                // Receives tag metadata for asset and file tracks. On success it fills the
                // trackInfo fields and swaps the progress dialog for dialog 2. A null result
                // instead posts UnableToGetTrackInfoRunnable and returns.
                TrackInfoCallback metadataReceiver = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo result) {
                        pendingTask = null;
                        pendingItem = null;
                        // Null metadata fields become "", so onPrepareDialog hides those sections
                        // and does not show "null". The tags hold no title: the item's is shown.
                        if (result != null) {
                            String album = result.album;
                            String artist = result.artist;
                            String title = item.title;
                            String year = result.year;
                            if (album == null) {
                                album = "";
                            }
                            trackInfoAlbum = album;
                            if (artist == null) {
                                artist = "";
                            }
                            trackInfoArtist = artist;
                            if (title == null) {
                                title = "";
                            }
                            trackInfoTitle = title;
                            if (year == null) {
                                year = "";
                            }
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                        } else if (handler != null) {
                            handler.post(new UnableToGetTrackInfoRunnable(Audio219516.this));
                            return;
                        }
                        // The dialog swap is posted to the handler so it runs on the main thread,
                        // whichever thread delivers the result. Dialog 3 is removed before dialog
                        // 2 is shown.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened with AssetManager.openFd, relative to the list's folder when
                // one is set. Folder "songs" and URI "a.mp3" open "songs/a.mp3", while an empty
                // folder leaves "a.mp3". If opening fails, the lookup is dropped and a toast names
                // the URI.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataReceiver);
                    pendingTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio219516.this, getString(R.string.unable_to_get_track_info_failed_lookup, new Object[]{item.uri}), Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Any other item goes to FileMetadataTask with its URI.
                FileMetadataTask fileTask = new FileMetadataTask(metadataReceiver);
                pendingTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when dialog 3 is shown with no pendingItem. The dialog is removed and a
            // no-selection message is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio219516.this, getString(R.string.unable_to_get_track_info_no_selection), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache() {
        // Only one sync runs at a time: a running task is cancelled first. A cancelled AsyncTask
        // ends in onCancelled instead of onPostExecute, so it no longer redraws the rows. owner
        // must be set before execute, because doInBackground reads everything through it.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
    }

    /**
     * True for any non-null URI other than lastBadHtml. A null URI is never new, and when
     * lastBadHtml is null every non-null URI is new.
     */
    private boolean hasNewHtml(String htmlFile) {
        return htmlFile != null && !htmlFile.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable list is brought up to date from the
     * manager's status. EXPANDED runs expansion again, SAVED reloads the file with the one-day
     * limit (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio219516_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = (long) ((24 * 60) * 60) * 1000;
                loadPlaylist(age);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, playback state and current index on every pause.
        // refreshAdapter later scrolls back to the saved row.
        savePlaybackState();
        retained = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels an outstanding metadata lookup so its result is not delivered to a destroyed
        // screen. audioService is dropped because onStop has already unbound the service.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each menu item encodes the list position as its item id and the action as its group id,
        // as onCreateContextMenu adds them. An id of -1 carries no position, so the item goes to
        // the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        String message;
        switch (item.getGroupId()) {
            // For ringtone, notification and alarm: if WRITE_SETTINGS is granted, the request goes
            // on to the storage-permission step; otherwise it is parked and the user is asked to
            // grant the permission in system settings. A disabled entry is consumed with no
            // action.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                        return true;
                    }
                    requestWriteSettingsPermission(1, position);
                    return true;
                }
                return true;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                        return true;
                    }
                    requestWriteSettingsPermission(2, position);
                    return true;
                }
                return true;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                        return true;
                    }
                    requestWriteSettingsPermission(3, position);
                    return true;
                }
                return true;
            // Share builds its text with describeTrack. When the list or item is missing, a toast
            // explains why and no share intent is started.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            message = describeTrack(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, new Object[]{AppColors.getName(this, accentColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Track info only records the item and shows dialog 3; onPrepareDialog performs the
            // lookup.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;
            // Download then play, for remote tracks that are not live streams. A PLAY intent for
            // this index and list is wrapped in a PendingIntent and given to the cache service:
            // directly when it is bound, or through a DOWNLOAD intent otherwise. Each
            // PendingIntent gets a fresh request code from IdGenerator, so the system keeps them
            // apart rather than reusing an earlier one.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        message = track.title;
                        intent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", position);
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio219516_PlaylistManager.getPackagePrefix());
                        if (!(message == null || message.isEmpty())) {
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", message);
                        }
                        Intent loadIntent = Audio219516_PlaylistManager.newLoadIntent(this, "Audio219516_playlist.json");
                        // A PendingIntent that loads this screen's saved playlist file travels
                        // inside the PLAY intent as PLAYLIST_LOAD_INTENT, next to the manager
                        // prefix and the playlist id.
                        intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        } else if (cacheService != null) {
                            cacheService.startDownload(track.uri, false, true, pendingIntent);
                            // This uses break instead of return, so the analytics-name calls after
                            // the switch also run.
                            break;
                        } else {
                            intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                            break;
                        }
                    }
                }
                return true;
            // Download only, with the same eligibility as above and no auto play.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isRemote() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                            return true;
                        } else {
                            intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (!(playlist == null || cacheService == null)) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop apply only when the service holds this list and the position is
            // valid. The intent carries no index, so it acts on the service's current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Resets the stored progress. When the service holds this list, the service also seeks
            // to 0. Otherwise only the cache's saved progress for that URI is zeroed, which needs
            // the bound cache service. The rows are redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached copy, directly through the bound service or with a DELETE intent
            // when the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.delete(track.uri);
                            return true;
                        } else {
                            intent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", track.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Routes the control bar's buttons. The transport buttons talk to the service by intent, while
     * shuffle and repeat toggle their modes and show a short message.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            Playlist.RepeatMode repeatMode;
            if (id == R.id.play) {
                // Play hands this list to the service and starts it at the list's current index,
                // or at 0 when there is no list. Prev and Next move that index whenever the
                // service holds another list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // When the service holds this list, the command goes to the service. Otherwise
                // only the list's current index moves and the rows are redrawn, so the next Play
                // starts from there.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a matching message at
                // each step.
                String repeatmsg = null;
                repeatMode = getRepeatMode();
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    repeatmsg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatmsg);
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    repeatmsg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatmsg);
                } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                    repeatmsg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, repeatmsg);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Only valid positions get a menu. The item id is the position and the group id is the
        // action, which onContextItemSelected decodes. The track-info entry needs an item, and the
        // ringtone entry needs a device with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. The permission is
        // checked again instead of relying on resultCode. On success the parked request continues;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action group from setRingtoneWithPermission. A grant is a first
        // result of 0 (PERMISSION_GRANTED), and groups 1, 2 and 3 become ringtone types 1, 2 and
        // 4. Whatever the outcome, the parked request is cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate. The scroll offset is written only while dialog 2
        // is showing; otherwise no offset is saved and onCreate reads 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the hand-over; onPause clears the mark again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Plays one row. It moves the list's current index. Then, only if the adapter has an item at
     * that position and the service is known, it gives the service this list and sends PLAY with
     * the index. titleView is dropped so the title is looked up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // If the connection was lost, the same PLAY intent is used to bind again and the
            // controls refresh on connect; otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * Asks the manager to read the saved JSON file if it is younger than maxAge. The manager
     * answers with PLAYLIST_LOADED, handled by adopting the list, or with PLAYLIST_NOT_LOADED,
     * which makes the receiver expand from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.action.LOAD", null, this, Audio219516_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219516_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the manager to build the list from the four resource arrays and save it. The expander
     * here sets only id, source, modes and owner. Its result is parked in the manager's static
     * slot, and the intent carries the array resource ids and the filename. The new list arrives
     * as PLAYLIST_EXPANDED, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio219516_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219516/playlist_698021_495624_219516";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio219516_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219516_track_files);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219516_track_titles);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219516_track_descriptions);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219516_track_types);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219516_playlist.json");
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * The intent names only the file. The list itself travels through the manager's static slot,
     * which is why setCurrentPlaylist has to come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.action.SAVE", null, this, Audio219516_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219516_playlist.json");
        Audio219516_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current list. It creates the adapter on first use, with this screen as row and
     * menu listener, and otherwise swaps the adapter's list. It then scrolls to the row saved by
     * savePlaybackState. When both the service and the list exist, it settles any pending auto
     * play under the same rule as onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            int index;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio219516));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (playlist != null && audioService != null) {
                boolean issame;
                // Auto play starts only when the service is stopped, or is paused on a different
                // playlist. The pending index is always used up here, and shouldAutoPlay is
                // cleared once a service and playlist exist.
                if (autoPlayIndex >= 0) {
                    issame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !issame)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else if (shouldAutoPlay) {
                    issame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !issame)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Preferences decide: the stored name, or SEQUENTIAL if none was stored. The list and the
     * service are asked only when getPrefs returns null. valueOf throws on a name that is not a
     * constant, and setShuffleMode stores only name() values.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Follows the same scheme as getShuffleMode, defaulting to OFF; setRepeatMode writes
     * REPEAT_MODE.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Modes live in this named file, which any screen using the same name shares. The list
     * position and playback state go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when no row is fully visible (-1). commit writes
            // synchronously, so the values exist before the screen goes away.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True whenever the service holds a list equal to this screen's, whether playback is
        // playing, paused or stopped.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedFileAvailable(String file) {
        // True only with a bound cache service, a non-empty name and a file at the path the
        // service maps that name to.
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
    }

    // Moves the service onto the reloaded playlist, keeping the current track if the service was playing it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Callers have already stored newPlaylist in playlist, so this compares the
                // service's list with the new one. If they match, the new list only takes the
                // service's state before replacing it. If they differ and are not the same list,
                // the method returns and the service keeps its list.
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carries the service's current track into the new list. The old index is kept
                    // when it still points at the service's current item. Otherwise that item is
                    // searched for in the new list, first by item and then by URI. For example, if
                    // the service played "b.mp3" and the reloaded list holds it at 4, the search
                    // yields 4. When it is not found, the new list's index stays unchanged.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem oldItem = audioService.getCurrentItem();
                        if (oldItem != null) {
                            currentIndex = newPlaylist.indexOf(oldItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(oldItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list inherits the service's playback state, so the adapter shows that
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both buttons share one listener, told apart by its which argument. A back-press cancellation
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updateRefreshItem() {
        // Expands the refresh item's action view while expansion runs. If no menu exists yet, the
        // request is stored in startProgressWhenReady for onCreateOptionsMenu.
        boolean startProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Collapses the action view and drops any stored request.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. They are live only when the service holds this list:
     * the bar's max becomes the duration, the position and times are shown, the one-second poll
     * starts while playing, and a seek listener is attached. Otherwise everything resets to 0:00,
     * the no_track title and the play button, and the rows are redrawn.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                String time;
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when no title view is cached yet, no text has
                    // been set, or the text is the no_track string. This keeps an error text from
                    // the ERROR broadcast in place across a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1, like a position of -1, shows 0:00.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    // Only user drags seek, and only while the service still holds this list; the
                    // elapsed label follows the drag either way.
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideStatusText();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * This stops the blinking of the elapsed time and makes it visible. The Paused broadcast
     * starts the blinking again.
     */
    private void hideStatusText() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the shown title, so it is saved with the instance state and checked
        // by refreshControls and the broadcast handlers.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Zeroes the bar and the label. The bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause;
        // Pause shows only while the service is playing and holds this list; otherwise play shows.
        // The two buttons' visibilities are set opposite to each other.
        if (!isPlaying || !isPlayingCurrentPlaylist()) {
            showPause = false;
        } else {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            // SHUFFLE keeps the current icon and tints it with the active colour. SEQUENTIAL and
            // any other value restore the shuffle icon and tint it with the inactive colour.
            switch (playlistMode) {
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            // ONE_TRACK swaps in the repeat-one icon, while OFF, ALL_TRACKS and any other value
            // use the plain repeat icon. ONE_TRACK and ALL_TRACKS end with the active tint; OFF
            // and other values end with the inactive one.
            switch (repeatMode) {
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
     * Applies the mode to this screen's list and to the service's list, stores it, and shows
     * message if there is one. The service's list is shuffled separately only when it is not the
     * same list as this screen's. After onServiceConnected has made them one object, the single
     * shuffle() above covers both.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !pl.isSameAs(playlist))) {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on this screen's list, repaints the indicator, stores the
     * choice and shows message if there is one. Unlike shuffle, nothing is reordered.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistRepeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistRepeat);
        }
        if (playlist != null) {
            playlist.repeatMode = playlistRepeat;
        }
        updateRepeatIndicator(playlistRepeat);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", playlistRepeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs a special permission that
        // Settings.System.canWrite reports. Earlier versions grant it with the install, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Parks the request, then asks for confirmation. OK (which is -1, BUTTON_POSITIVE) opens the
     * system write-settings screen for this app with request code 50, and onActivityResult resumes
     * from there. Cancel (-2), any other button, or a dismissal drops the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    /**
     * The second step checks the external-storage permission. If it is missing, either a rationale
     * dialog leads to the request, or the request is made at once. Both use the action group as
     * the request code, so onRequestPermissionsResult can resume. If the permission is held,
     * groups 1, 2 and 3 map to ringtone types 1, 2 and 4, and the parked request is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;
        // A check result other than 0 (PERMISSION_GRANTED) means the permission is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio219516.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                setRingtone(position, 1);
                break;
            case 2:
                setRingtone(position, 2);
                break;
            case 3:
                setRingtone(position, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    private void setRingtone(int position, int ringtoneType) {
        // Requires mounted external storage, a list, a valid item, and an item that is not a live
        // stream; type 1 also needs a device with telephony. SetRingtoneService does the work,
        // given the item, the list's folder and the type. Each failed check shows a toast naming
        // the reason.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                Intent intent;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasCellularPhone() || ringtoneType != 1) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager is treated as having a
        // phone, so the ringtone entry stays available.
        if (manager == null || manager.getPhoneType() != 0) {
            return true;
        }
        return false;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only 1, 2 and 4 are valid, and anything else throws. Callers must therefore pass the
        // mapped type, not the action group; the alarm group 3 must become 4.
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

    private void showToast(String message) {
        // Empty messages show nothing. Later messages replace the text of the single Toast.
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

    private String describeTrack(AudioItem item) {
        String desc;
        // Builds "title (album, artist, year)", leaving out missing parts, and leaves out the
        // brackets when all three are missing; radio stations then get their URI appended. Title
        // "Song", album "Live", no artist and year "1999" give "Song (Live, 1999)". An item with
        // no title uses its URI alone. The result is wrapped in the listening_to string even for a
        // null item.
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    title = item.uri;
                }
            } else {
                title = item.title;
                desc = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumavail = desc != null && desc.length() > 0;
                boolean artistavail = artist != null && artist.length() > 0;
                boolean yearavail = year != null && year.length() > 0;
                if (albumavail || artistavail || yearavail) {
                    title = title + " (";
                    if (albumavail) {
                        title = title + desc;
                        if (artistavail) {
                            title = title + ", " + artist;
                        }
                        if (yearavail) {
                            title = title + ", " + year;
                        }
                    } else if (artistavail) {
                        title = title + artist;
                        if (yearavail) {
                            title = title + ", " + year;
                        }
                    } else if (yearavail) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRadioStation()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{title});
    }

    /**
     * With no metadata, or TrackResult.empty(), only the track title is shown and the stream
     * section is empty. Otherwise the stream title follows two line separators, and the listener
     * statistics fill the stream section. Artist, album and year are cleared, so those sections
     * are hidden.
     */
    void showTrackInfo(final AudioItem track, final TrackResult metadata) {
        // Clears the lookup state at once and posts the dialog work to the main thread.
        pendingTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    removeDialog(3);
                    // The comparison is by identity, so only the instance returned by empty()
                    // counts as no metadata.
                    if (metadata == null || metadata == TrackResult.empty()) {
                        trackInfoTitle = track.title;
                        shoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        String trackTitle = track.title;
                        String streamTitle = metadata.getSongTitle();
                        // A non-empty stream title goes under the track title after two line
                        // separators. For example, "Station" and "Song" give "Station", a blank
                        // line, then "Song".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = trackTitle + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = trackTitle;
                        }
                        // A status of 0 reads as offline and anything else as online. The listener
                        // counts and the bitrate each take one line.
                        String status = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        shoutcast = status + separator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}) + separator + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}) + separator + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}) + separator + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)});
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace this screen's list with
     * the manager's current one while keeping the user's modes. NOT_LOADED falls back to expanding
     * from resources, and SAVED needs nothing. An ERROR reporting ERROR_EXPANDING stops the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist = true;
            String action;
            PlaylistStatus status;
            Playlist.RepeatMode oldRepeat;
            Playlist.ShuffleMode oldShuffle;
            Playlist newPlaylist;
            action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist stays true only when there is a service whose list is empty or the
                // same as the screen's old list. audioService is therefore non-null wherever
                // samePlaylist is tested below, and in that case the service is switched to the
                // new list outright.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                // The modes are read before the swap, so the user's stored choice replaces
                // whatever the loaded list carried.
                oldRepeat = getRepeatMode();
                oldShuffle = getShuffleMode();
                newPlaylist = Audio219516_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back to the file with the modes applied.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // As on connect, a service already paused on this list restarts the blink.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    samePlaylist = false;
                }
                oldRepeat = getRepeatMode();
                oldShuffle = getShuffleMode();
                newPlaylist = Audio219516_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh indicator stops even when the manager had no list to hand over.
                hideRefreshProgress();
            } else if (!"com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.galrotia.lagupramukalengkap.Audio219516.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String name = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                    if (name != null) {
                        // valueOf throws for a name that is not a PlaylistStatus constant.
                        status = PlaylistStatus.valueOf(name);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshProgress();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action)) {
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
     * Applies playback broadcasts to the controls, but only when the service holds this screen's
     * list, so playback of another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                String text;
                if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackState = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                    intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    // Preparing shows the pause button, the new title and zeroed progress. Stopped
                    // resets progress and blanks a real title. Playing rebuilds everything through
                    // refreshControls, which restarts the poll. Paused shows the play button and
                    // starts the blink.
                    switch (AudioService.PlaybackState.valueOf(playbackState)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            hideStatusText();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            hideStatusText();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            refreshControls();
                            updatePlayPauseButtons(true);
                            hideStatusText();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Any state change also resyncs the cache states and redraws the rows, which
                    // display those states.
                    syncCache();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Seek-position broadcasts update the bar and label directly; if there is
                        // no bar, nothing is updated.
                        int position = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                } else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                    if (!(text == null || text.length() == 0)) {
                        // New text that arrives while playback is stopped blanks the title, as the
                        // Stopped case does, unless the title already shows no_track. Empty text
                        // shows no_track.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                        setTrackTitle(text);
                        return;
                    }
                    setTrackTitle(getString(R.string.no_track));
                    return;
                } else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                        if (text != null) {
                            setTrackTitle(text);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track records with disk and playback, off the main
     * thread. For each track the service knows: a cached flag survives only if streaming is
     * allowed and the file exists; a DOWNLOADED entry becomes cached or is reset to NONE; QUEUED
     * tracks start downloading when allowed. With a service, the current track is marked PLAYING,
     * STREAMING or PAUSED, and stale marks become STOPPED. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by syncCache before execute; every field is read through it.
         */
        Audio219516 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.cacheService != null) {
                // Both network policies are read once per run.
                boolean canStream = NetworkPolicy.isStreamingAllowed();
                boolean canDownload = NetworkPolicy.isDownloadingAllowed();
                String url;
                CacheItem cacheInfo;
                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service holds another list, isCurrentTrack is only used together
                    // with isSamePlaylist below, so the empty item it is compared against does not
                    // affect the outcome.
                    AudioItem currentTrack = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop checks isCancelled on each step, so a newer syncCache stops this
                    // run between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            url = track.uri;
                            boolean isCurrentTrack = track.matches(currentTrack);
                            if (owner.cacheService.isAvailable(url)) {
                                cacheInfo = owner.cacheService.getItem(url);
                                if (cacheInfo.cached) {
                                    // A cached entry keeps its flag only if streaming is allowed
                                    // and its file exists; otherwise the flag is cleared.
                                    if (!(canStream && owner.isCachedFileAvailable(cacheInfo.fileName))) {
                                        owner.cacheService.setCachedFlag(url, false);
                                        needUpdate = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (canStream && owner.isCachedFileAvailable(cacheInfo.fileName)) {
                                        owner.cacheService.setCachedFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }
                                CacheItem.CacheState status = cacheInfo.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isRemote() && !track.type.isLiveStream()) {
                                        owner.cacheService.download(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other service state
                            // it is left as it is.
                            if (isSamePlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(url, newState);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and DOWNLOADED entries are
                    // reconciled. No downloads start and no playback marks change.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            url = track.uri;
                            if (owner.cacheService.isAvailable(url)) {
                                cacheInfo = owner.cacheService.getItem(url);
                                if (cacheInfo.cached) {
                                    if (canStream && owner.isCachedFileAvailable(cacheInfo.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setCachedFlag(url, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canStream && owner.isCachedFileAvailable(cacheInfo.fileName)) {
                                        owner.cacheService.setCachedFlag(url, true);
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService audioCacheService = owner.cacheService;
            }
            // The Boolean result reaches onPostExecute on the main thread.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the run changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
