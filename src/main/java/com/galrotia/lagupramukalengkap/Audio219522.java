/*
 * Shows one audio playlist in a RecyclerView and drives playback through an AudioService that is
 * bound in onStart and unbound in onStop; cache states come from an AudioCacheService that is
 * bound the same way. The playlist is either built straight from resource arrays or loaded and
 * expanded by Audio219522_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback changes come back as AudioServiceReceiver broadcasts that
 * update the seek bar, time labels, title and play/pause buttons. Shuffle and repeat modes are
 * kept in a named preferences file and copied into both this screen's playlist and the service's.
 * Each row's context menu offers track info through a background lookup and a dialog, sharing,
 * downloads, and setting the track as a ringtone, notification or alarm sound after the
 * write-settings and storage permission steps.
 */
package com.galrotia.lagupramukalengkap;

import android.Manifest.permission;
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

public class Audio219522 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener

{

    private static boolean featureFlag = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentActivityChecker navigationHelper = new AndromoActivity.ParentActivityChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppColors, and the share fallbacks use it
     * to name the app through AppColors.getName.
     */
    int accentColor = -1;

    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1, and then painted behind the
     * music controls.
     */
    private int swatchColor;


    /**
     * Used to save the first fully visible row in savePlaylistState and to scroll back to it in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;


    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager; it then
     * picks the load, expand and save paths in onCreate, onRestart and onStop. Kept across
     * recreation in the saved state.
     */
    private boolean playlistExpandable;

    /**
     * The list this screen shows; it is replaced by the service's own object when both are the
     * same list, and by the manager's list after a load or expand.
     */
    private Playlist playlist;

    /**
     * True only on a fresh start that did not come from a notification; the first bound service
     * connection or refreshPlaylistView consumes it and clears it.
     */
    private boolean autoPlay;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
     * the instance state.
     */
    private boolean needRefresh;

    /**
     * Null until the menu is created, and stays null when the refresh item was removed;
     * updateRefreshMenu and hideRefreshProgress act on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show refresh progress that came before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;

    /**
     * The three request codes double as keys that setRingtoneWithPermission and
     * onRequestPermissionsResult map to RingtoneManager types.
     */
    private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;

    private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;

    private static final int PERMISSION_REQUEST_CODE_ALARM = 3;

    /**
     * -1 means no permission flow is pending; it is always set and cleared together with
     * pendingTrackIndex.
     */
    private int permissionRequestCode = -1;

    /**
     * Row whose sound is waiting for a permission result; -1 means none, and setAsRingtone treats
     * it as an invalid index.
     */
    private int pendingTrackIndex = -1;


    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;



    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;


    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Both colours are replaced in applyThemeColors; inactiveColor tints the shuffle and repeat
     * indicators when they are off.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Last text passed to setTrackTitle, even when no view was found; compared with the no_track
     * string to decide whether a title may be overwritten.
     */
    private String currentTitle;

    /**
     * Track whose info is being fetched; non-null while a lookup runs. It is saved as a Parcelable
     * so a recreated screen restarts the lookup.
     */
    AudioItem pendingItem;

    /**
     * Taken from the binder on connect; null before the first connection and after onDestroy.
     */
    private AudioService audioService;

    /**
     * serviceBinding is true from bindService until onStop, so onStart does not bind twice while a
     * connection is still pending.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Group ids tell onContextItemSelected which action was picked; each item's own id carries the
     * row position.
     */
    private final static int MENU_GROUP_RINGTONE = 1;

    private final static int MENU_GROUP_NOTIFICATION = 2;

    private final static int MENU_GROUP_ALARM = 3;

    private final static int MENU_GROUP_SHARE = 4;

    private final static int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Feature switches read when the context menu is built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Chooses in onCreateOptionsMenu between an always-shown share action and removing it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Runs BlkBlink repeatedly while this playlist is paused, making the current time label flash.
     */
    private BlinkController blinker = new BlinkController(new BlkBlink());

    /**
     * Next visibility BlkBlink applies to the current time label; flipped on each run.
     */
    private boolean blinkVisible = false;

    /**
     * Reference from the cache binder; null until cacheConnection connects.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread, which
     * dialogs and views need.
     */
    private final Handler uiHandler = new Handler();

    /**
     * At most one sync task is kept; syncCache cancels the previous one before starting another.
     */
    private CacheSyncTask cacheSyncTask;

    // Toggles the current time label to make it blink while paused
    class BlkBlink implements Runnable
    {
        /**
         * Runs on each blinker tick; with no current time view it does nothing, so the flag stays
         * as it is.
         */
        public void run()
        {
            if (currentTimeView != null)
            {
                // Applies the flag and then flips it, so ticks alternate: false hides the label,
                // the next tick shows it, and so on.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * The order on connect matters: the UI is redrawn, paused blinking resumes, the two playlists
     * are reconciled, autoplay runs, and finally the mode indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {

            // The binder must be a ServiceBinder; the checks on audioService below cover a null
            // from the reference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Redrawn before the playlists are reconciled, so it reflects whatever list the
            // service already holds.
            updatePlayerUi();

            if (audioService != null)
            {
                // A paused service on this playlist resumes the blinking time label right away.
                if (isPlayingThisPlaylist())
                {

                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list that is the same playlist, this screen
            // adopts the service's object so both share the current index and state; if the
            // service has no list, ours is handed over. A different non-empty service list is left
            // alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Resetting startPosition and autoplay stops the service from acting on
                        // settings left by an earlier request.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapt != null)
                            adapt.setPlaylist(servicePlaylist);

                    }
                }
                else
                {

                    // The service had no tracks, so it receives this screen's list with playback
                    // starting from position 0 and no autoplay.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // mayStart is true only when the service is stopped, or paused on another
                // playlist; playing anything, or paused on this list, is never interrupted.
                // Example: paused on this list gives false, and nothing starts.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // A track index from the intent wins over plain autoplay. Both flags are cleared
                // even when nothing started, so only the first connection tries.
                if (autoPlayTrack >= 0)
                {
                    if (mayStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    if (mayStart)
                        playTrack(0);
                    autoPlay = false;
                }
            }

            // Modes come from the preferences file, so the indicators show the saved choice rather
            // than the service's.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the track cache so row states can show cached, downloading or playing status.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The cache file is switched before the load is requested, so the load reads this
            // screen's file.
            audioCacheService.switchFile("audio_cache.dat");

            // The key concatenates to "Audio219522_cache.dat".
            String backendKey = "Audio219522_" + "cache.dat";
            audioCacheService.requestLoad(backendKey);
            // Syncs right after the load request so the rows show the cache states.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Dropping cacheSession with the connection keeps no session from a cache that is
            // gone.
            cacheSession = null;
        }
    };

    /**
     * Keys in the named preferences file returned by getPreferences(); they store the enum
     * constant names.
     */
    private static final String REPEAT_MODE_VALUE = "REPEAT_MODE";

    private static final String PLAYLIST_MODE_VALUE = "PLAYLIST_MODE";

	/**
	 * Registered in onStart and unregistered in onStop; null means not registered.
	 */
	private AudioServiceReceiver audioBroadcastReceiver;
    private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Row to play on the first connection; -1 means none. Read from the AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;
    /**
     * Bundle and intent keys; each restore in onCreate reads what onSaveInstanceState wrote under
     * the same key.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String STATUS_TEXT = "StatusText";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set below when the restored bundle holds a pending item; it then makes the playlist load
        // use a max age of 0.
        boolean gettingTrackInfo = false;
        setToolbarTitle(R.string.Audio219522_activity_title);

        // Inflates the player controls into the stub; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {

            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout, so lookups such as
            // R.id.music_controls still find it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {

                stub.setVisibility(View.GONE);
            }
        }

        // Looked up only when not set yet; these lookups run again later whenever onStop or
        // playTrack have cleared a view field.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // The layout must contain R.id.recycler; there is no null check here, and much of the
        // class calls recyclerView directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only once; a value other than -1 is kept.
        if (accentColor == -1)
            accentColor = AppColors.getAccentColor(this);

        // A restored bundle brings back the track info dialog's text and scroll, the status text,
        // and the refresh flags.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastLoadedUrl = savedInstanceState.getString(LAST_BAD7_HTML);

            // A saved pending item means a lookup was running; onPrepareDialog restarts it from
            // this item.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The title is drawn right away so the saved status text reappears before the service
            // connects.
            currentTitle = savedInstanceState.getString(STATUS_TEXT);
            if (currentTitle != null)
            {
                setTrackTitle(currentTitle);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        boolean fromNotification = false;

        // AutoPlayTrack defaults to -1, so an intent without it asks for no specific track.
        Intent intent = getIntent();
        if (intent != null)
        {

            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: first launch from the launcher gives true; recreation or a notification launch
        // gives false.
        autoPlay = ((savedInstanceState == null) && !fromNotification);

        // When the manager is idle, this screen starts the work itself; when it is busy, a result
        // broadcast will arrive later.
        if (!Audio219522_PlaylistManager.isLoadingOrExpanding(this))
        {

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio219522_track_types, R.array.Audio219522_track_files);

            if (playlistExpandable)
            {

                needRefresh = true;
                // Max age is 0 when the track info dialog is showing or being fetched, otherwise
                // one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            }
            else
            {

                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id is used by expandPlaylist, so both paths yield playlists that
                // isSameAs can match.
                expander.id = "Audio219522/playlist_698021_495624_219522";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio219522_track_files,
                    R.array.Audio219522_track_titles, R.array.Audio219522_track_descriptions,
                    R.array.Audio219522_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                // Built with the saved modes so the list starts in the user's shuffle and repeat
                // settings.
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {

            // Only a fresh start computes expandability here; a restored bundle already carries
            // both flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio219522_track_types, R.array.Audio219522_track_files);

                needRefresh = playlistExpandable;
            }

            // An expansion already running shows progress, or records it for the menu that comes
            // later.
            if (Audio219522_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // The hardware volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adView);

        // The current display rotation is stored in the rotation field.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: showDialog builds them here once, then onPrepareDialog fills them on each
     * show.
     */
    @Override protected Dialog onCreateDialog(int id)
    {

        android.support.v7.app.AlertDialog.Builder builder;
        switch (id)
        {

            case TRACK_INFO_DIALOG:

                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent because the builder attaches it as the dialog's view;
                // onPrepareDialog and onSaveInstanceState reach the fields through this reference.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Clearing the flag on OK or cancel keeps a later recreation from
                            // showing the dialog again.
                            showingTrackInfo = false;
                        }
                    }
                );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }
                );
                return builder.create();

            case GETTING_TRACK_INFO_DIALOG:

                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling stops the running lookup, forgets the item and removes the dialog so
                // the next request builds a fresh one.
                p.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return p;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share action is forced into the toolbar when enabled; the refresh item stays only while
     * needRefresh is true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // The item is kept so progress can be shown on it; a request made before the menu
            // existed is replayed now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshMenu();
        }
        else
        {
            // Clearing the reference makes updateRefreshMenu record requests instead of acting on
            // a removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(  R.id.contentAdLayout);
        AdHelper.loadBanner(this, adView);
    }

    @Override
    protected void onDestroy()
    {

        // Cancels a running lookup and forgets its item so nothing is saved or shown after the
        // screen is gone.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Only the reference is dropped; the unbinding happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String s;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This item always shows the no-current-track toast and counts as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text comes from the service's now-playing text, with a radio station's URI
            // appended; otherwise from this playlist's current item; otherwise it names the app.
            case R.id.share:
                s = "";

                if (audioService != null && audioService.hasTrack()) {

                    String title = audioService.getNowPlayingText();
                    // An empty now-playing text, or one equal to no_track, adds no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {

                        s = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    // Example: title "Morning" on a radio station with URI u gives the
                    // listening_to text for "Morning", then a space, then u.
                    if ((audioItem != null && audioItem.isRadioStation())) {

                        if (s.length() > 0) {
                            s += " ";
                        }
                        s = s + audioItem.uri;
                    }
                } else if ((playlist != null && playlist.getCurrentIndex() != -1)) {

                    s = getNowPlayingText(playlist.getCurrentItem());
                }

                if (s.length() == 0)
                {

                    s = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, s);

                this.startActivity(sendIntent);
                handled = true;
                break;
            // Saves the scroll position, then starts an expansion, which also shows refresh
            // progress.
            case R.id.refresh:

                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items count as handled only when a playlist exists; otherwise they go on to
            // super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // handled stays false for both shuffle items, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Stop goes to the service as a start intent with the service's stop action.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio219522.this, audioService.getClass()));
                handled = true;
                break;
           default:
                break;
        }
        return (handled == true) ? true : super.onOptionsItemSelected(item);
    }

    @Override protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and current track on every pause.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        // For TRACK_INFO_DIALOG the saved fields fill the views; for GETTING_TRACK_INFO_DIALOG the
        // lookup starts here, so a dialog restored after recreation runs it again.
        super.onPrepareDialog(id, dialog);
        AudioItem audioItem;
        switch (id)
        {

            case TRACK_INFO_DIALOG:

                // Runs only when showingTrackInfo is set and the view was inflated in
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null)
                {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or missing title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text are shown or hidden together:
                    // a non-empty value shows all three, while empty or null hides all three with
                    // GONE so no gap is left.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {

                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {

                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {

                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {

                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {

                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {

                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {

                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {

                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {

                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted because the text has not been laid out yet;
                            // scrolling now would be cut to the old content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    }
                    else
                    {

                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the metadata lookup for pendingItem; the result arrives through the listener
            // objects, which receive this activity.
            case GETTING_TRACK_INFO_DIALOG:

                audioItem = pendingItem;
                if (audioItem != null)
                {
                    // A live stream is fetched only when its URI differs from lastLoadedUrl;
                    // otherwise the dialog shows at once with an empty result.
                    if (audioItem.type.isLiveStream())
                    {
                        if (hasNewUrl(audioItem.uri))
                        {

                            pendingItem = audioItem;
                            // The fetch task runs on the stream URI and reports to the stream info
                            // listener for this item; infoTask is kept so a cancel can stop it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio219522StreamInfoListener(this, audioItem));
                            infoTask = fetchTask;
                            fetchTask.execute(new String[] {audioItem.uri});
                        }
                        else
                        {

                            // An empty result makes fillStreamTrackInfo show only the item's title
                            // and description.
                            showTrackInfo(audioItem, TrackResult.empty());
                        }
                    }
                    else
                    {

                        // Non-stream tracks are read either from an APK asset or from a file path,
                        // both through the same listener.
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new Audio219522TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                // Example: folder "songs" and URI "a.mp3" open "songs/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String filename = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // descriptor, which the catch below turns into the basic info
                                // view.
                                AssetFileDescriptor descriptor = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] {descriptor});
                            }
                            catch (IOException e)
                            {
                                // State is cleared so no cancelled or restored path treats the
                                // failed lookup as running.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null)
                                {
                                    // The removal is posted, not called directly, because this
                                    // code is still running inside the dialog's own prepare step.
                                    // The item's own title and description are shown instead.
                                    uiHandler.post(new Audio219522BasicTrackInfoRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // Any other non-stream track is read from its URI as a file path.
                            FileMetadataTask fileTask = new FileMetadataTask(listener);
                            infoTask = fileTask;
                            fileTask.execute(new String[] {audioItem.uri});
                        }
                    }
                }
                else
                {
                    // The dialog may be restored with no pending item, for example after a cancel.
                    // It is closed, with a failure toast, on the next main-thread turn.
                    if (uiHandler != null)
                    {
                        // Posted so the dialog is closed after the prepare step has returned.
                        uiHandler.post(new Audio219522TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Runs before each menu show, so the checked shuffle and repeat entries follow the saved
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu sub;
        
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode sMode = getShuffleMode();
                // SEQUENTIAL checks "off"; any other shuffle mode checks "on".
                item = sub.findItem((sMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode rMode = getRepeatMode();
                // Starts at "off" in case the switch meets a mode it does not list.
                int repeatId = R.id.repeat_mode_off;
                switch (rMode)
                {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                item = sub.findItem(repeatId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage permission request made by setRingtoneWithPermission; a grant sets the
     * stored row's sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE_RINGTONE:
                {

                    // An empty results array, which a cancelled request can give, counts as a
                    // denial and does nothing.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE_NOTIFICATION:
                {

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_REQUEST_CODE_ALARM:
                {

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending values are always cleared, also after denials and codes passed to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return; a fixed list needs no work.
        if (playlistExpandable)
        {

            AdHelper.refresh();

            // EXPANDED triggers a new expansion, SAVED a load allowing one day of age; any other
            // status does nothing.
            PlaylistStatus status = Audio219522_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is under way; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back, so the dialog state and status text survive
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup runs; the restore then gets null and starts no lookup.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(LAST_BAD7_HTML, lastLoadedUrl);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll position is taken only while the dialog is up; otherwise no value is written
        // and the restore uses 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, currentTitle);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again in case it changed while the screen was away.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once at a time; onStop resets both flags.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // Binds with the START action and player type 0; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.START", null, Audio219522.this, AudioService.class);
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The track cache is bound too; cacheConnection loads this screen's cache and syncs the
        // list.
        if (!cacheBound)
        {
            // The cache is bound on each start because onStop always unbinds it.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only if onStop cleared it,
        // so none is registered twice.
        if (audioBroadcastReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrotia.lagupramukalengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioBroadcastReceiver = new AudioServiceReceiver();
            if (audioBroadcastReceiver != null) {
                broadcastManager.registerReceiver(audioBroadcastReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
			IntentFilter intentFilter = new IntentFilter("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the connection exists, so it first shows the idle state, until
        // onServiceConnected redraws.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding, either of
        // which already writes it.
        if (playlistExpandable)
        {
            if (!Audio219522_PlaylistManager.isSavingOrExpanding(this))
            {

                savePlaylist();
            }
        }

        // The sync task reads the cache service, so it is cancelled before that service is
        // unbound.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // serviceBinding is reset too, so the next onStart binds again; audioService keeps its
        // reference until onDestroy.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioBroadcastReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioBroadcastReceiver);
            audioBroadcastReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again when next needed, for example seekBar in the Stopped
        // broadcast and in updatePlayerUi.
        trackTitleView = null;
        seekBar = null;

        // Clears any refresh progress and a pending progress request.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedColor, int tintColor)
    {
        // -1 means no swatch; the tint is still applied below.
        if (darkMutedColor != -1)
        {

            swatchColor = darkMutedColor;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(swatchColor);
        }

        applyThemeColors(tintColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
        }
    }

    /**
     * Follows the service's broadcasts for state, position, now-playing text, track changes and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored when the service is unbound or holds another playlist,
            // errors included.
            if (!isPlayingThisPlaylist())
            {

                return;
            }
            if ("com.galrotia.lagupramukalengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.STATE");
                intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState constant name; valueOf throws for null
                // or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state)
                {
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before resetting to 0.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the no_track text.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // While preparing, the pause button already shows, so the user can stop a
                        // slow start.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blinking the time label marks the paused state until a later state stops
                        // it.
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // Rows are redrawn for every state change, and the cache states are synced to the
                // new playback state.
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null)
                    ad.notifyDataSetChanged();
                syncCache();
            }
            else if ("com.galrotia.lagupramukalengkap.broadcast.POSITION_CHANGED".equals(action))
            {

                // Position updates are dropped while the seek bar is not looked up.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.galrotia.lagupramukalengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.galrotia.lagupramukalengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {

                String nowPlaying = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a stopped service blanks the title unless it
                // already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {

                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {

                    if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.galrotia.lagupramukalengkap.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.galrotia.lagupramukalengkap.broadcast.ERROR".equals(action))
            {

                // An error message takes the title's place; a broadcast without one changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.galrotia.lagupramukalengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	@Override
	protected void setContentView()
	{
		// Sets the audio_main layout for this screen.
		setContentView(R.layout.audio_main);

	}

   @Override public void onItemClick(int adapterPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (adapterPosition >= 0)
        {
            playTrack(adapterPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        // Reads the parent activity class names from the activity_000_classes array.
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio219522_activity_title);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {

        if (view != null)
        {

            int id = view.getId();

            // Play hands this playlist to the service and starts it at the list's current index,
            // or 0 when there is no list.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio219522.this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, Audio219522.this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Audio219522.this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // With the service on this list, the service moves back; otherwise only the local
                // cursor moves and the rows redraw, and nothing plays.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null, Audio219522.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, Audio219522.this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Moves the local cursor forward with the MANUAL reason when the service is
                    // not on this list.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                Playlist.ShuffleMode sMode = getShuffleMode();
                if (sMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                Playlist.RepeatMode rMode = getRepeatMode();
                switch (rMode)
                {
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
	public void onCreateContextMenu(ContextMenu menu, int adapterPosition)
	{

		// Invalid rows get no menu entries at all.
		if ((playlist != null) && (playlist.isValidIndex(adapterPosition)))
		{

			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// The item id is the row position and the group names the action;
				// onContextItemSelected reads both back.
				menu.add(MENU_GROUP_TRACK_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{ 
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when hasTelephony returns true. setAsRingtone
			// checks the same condition again.
			if (ringtoneEnabled  && hasTelephony())
			{
	            menu.add(MENU_GROUP_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled )
			{
	            menu.add(MENU_GROUP_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
	            menu.add(MENU_GROUP_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
			}

		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The row position travels as the item id; -1 goes straight to super.
		int adapterPosition = item.getItemId();
        if (adapterPosition != -1)
        {

            switch (item.getGroupId())
            {
                // For each sound type, granted write-settings access moves on to the storage
                // permission step, otherwise the system settings screen is requested first.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
							setRingtoneWithPermission(PERMISSION_REQUEST_CODE_RINGTONE, adapterPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, adapterPosition);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, adapterPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION, adapterPosition);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(PERMISSION_REQUEST_CODE_ALARM, adapterPosition);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM, adapterPosition);
                        }
                    }
                    break;
                // Shares a text built by getNowPlayingText for the chosen row; a missing item or
                // playlist shows an error toast instead.
                case MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem mi = playlist.getItem(adapterPosition);
                            if (mi != null)
                            {
                                String text = getNowPlayingText(mi);
                                if (text.length() == 0)
                                {

                                    text = getString(R.string.listening_to, AppColors.getName(this, accentColor));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Both branches do the same: record the item and show the progress dialog, whose
                // prepare step starts the lookup.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null)
                        {
                            if (audioItem.type.isLiveStream())
                            {
                                pendingItem = audioItem;
                                showDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                            else
                            {
                                pendingItem = audioItem;
                                showDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                    break;
                case 11:
                    // Download the track and play it when the download is done
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own IdGenerator request code, so two
                            // downloads' intents do not replace each other's extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galrotia.lagupramukalengkap.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", adapterPosition);
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio219522_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TITLE", title);
                            }
                            // A PendingIntent for reloading this playlist from its JSON file
                            // travels with the play request.
                            Intent loadIntent = Audio219522_PlaylistManager.createLoadIntent(this, "Audio219522_playlist.json");
                            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null)
                            {
                                // A bound cache starts the download directly; otherwise the same
                                // data goes to AudioCacheService as a DOWNLOAD intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(audioItem.uri, false, true, service);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                // Returns early on success; if no PendingIntent was made, the
                                // toast shows and the case ends at break.
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    // Download the track without playing it
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrotia.lagupramukalengkap.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel a running download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both ids play the chosen row.
                case 14:
                case 15:
                    playTrack(adapterPosition);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pausing acts only on the row that is current in the service's copy of this
                // playlist.
                case 16:
                    // Pause the track if it is the current one
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the track if it is the current one
                    if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // The current row is sought to 0 and its cached progress reset; another row only
                // has its cached progress reset, and only with a bound cache.
                case 18:
                    // Rewind the track to the start
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress2(playlist.getUri(adapterPosition), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(adapterPosition), 0);
                            changed = true;
                        }

                        // Rows are redrawn only when a position was actually reset.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(adapterPosition);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // A bound cache deletes directly; otherwise a DELETE intent
                                // carries the URI.
                                audioCacheService.delete(audioItem.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.galrotia.lagupramukalengkap.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrotia.lagupramukalengkap.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to super, so other menus still work.
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean canWriteSettings()
    {
        // From API 23 write access is a special grant checked with Settings.System.canWrite;
        // before that it is granted at install, so true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

	/**
	 * Second permission step: with storage access the sound is set at once; otherwise the request
	 * code and row are kept for the asynchronous answer.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		boolean havePermission = (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!havePermission)
        {
            // When Android advises a rationale, a confirm dialog explains first; only OK sends the
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE))
            {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int buttonId)
                        {
                            switch (buttonId)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    {

                                        // Uses the stored request code, which equals requestCode
                                        // unless another flow replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Audio219522.this,
                                            new String[] { permission.WRITE_EXTERNAL_STORAGE },
                                            permissionRequestCode);
                                    }
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    {

                                        // Cancel or any other button abandons the flow and clears
                                        // the pending values.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {

                ActivityCompat.requestPermissions(this,
                    new String[] { permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else
        {

            // The request code decides the sound type, as in onRequestPermissionsResult.
            switch (requestCode)
            {

                case PERMISSION_REQUEST_CODE_RINGTONE:
                    {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case PERMISSION_REQUEST_CODE_NOTIFICATION:
                    {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case PERMISSION_REQUEST_CODE_ALARM:
                    {
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step: records the pending row and type, then offers the system
     * write-settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {

        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int buttonId)
                {

                    switch (buttonId)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app only.
                                intent.setData(Uri.parse("package:com.galrotia.lagupramukalengkap"));

                                // The answer arrives in onActivityResult under REQUEST_PERMISSIONS
                                // (50).
                                startActivityForResult(intent, REQUEST_PERMISSIONS);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            {

                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The grant is read back with canWriteSettings; resultCode is not used.
		if (requestCode == REQUEST_PERMISSIONS)
		{

            if (canWriteSettings())
            {

                // Continues to the storage step only when both pending values survived.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
                {

                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {

                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    private boolean isPlayingThisPlaylist()
    {
        // True when bound and the service's list isSameAs this one, whatever the playback state.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; PHONE_TYPE_NONE, as on a device with no
        // phone radio, gives false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Setting a sound needs mounted external storage and a valid row that is not a live stream. A
     * ringtone is also refused when hasTelephony returns false. The work itself goes to
     * SetRingtoneService, and its outcome comes back as a SetRingtoneReceiver broadcast.
     */
    private void setAsRingtone(int trackNumber, int ringtoneType)
    {

        String status = Environment.getExternalStorageState();

        // Any storage state other than MEDIA_MOUNTED, such as read-only or removed, shows the
        // no-external-storage toast.
        if (Environment.MEDIA_MOUNTED.equals(status))
        {

            if (playlist != null)
            {

                // An invalid index, including -1, gives null and the could-not-get-item toast.
                AudioItem mi = (playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null);
                if (mi != null)
                {

                    if (mi.type.isLiveStream())
                    {

                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {

                        // The item, its folder and the RingtoneManager type go to
                        // SetRingtoneService.
                        Intent sourceIntent = new Intent(this, SetRingtoneService.class);
                        sourceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_ITEM", mi);
                        sourceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        sourceIntent.putExtra("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(sourceIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType)
    {

        int id;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
	}

    /**
     * Runs on a background thread and reads the activity's fields there; activity must be set
     * before execute, as syncCache does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio219522 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            // Reported to onPostExecute, which redraws the rows only when a state changed.
            boolean changed = false;

            // Without a playlist or a bound cache the task changes nothing.
            if (activity.playlist != null && activity.audioCacheService != null)  
            {
                // The two network policies are read once per run.
                boolean allowStreaming = NetworkPolicy.isStreamingAllowed();
                boolean enableDownload = NetworkPolicy.isDownloadingAllowed();

                // With the service bound, playing states are synced too; without it only file
                // presence is checked.
                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, currentItem is AudioItem.empty(), and every
                    // currentTrack test below is paired with playingThis anyway.
                    AudioItem currentItem = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < n && !isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.matches(currentItem);

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached entry keeps its flag only when the file check finds the
                                // file. The check runs only when streaming is allowed and a file
                                // name is known, so with streaming not allowed fileExists stays
                                // false and the flag is cleared.
                                if (cacheItem.cached)
                                {

                                    boolean fileExists = false;
                                    if (allowStreaming &&
                                        activity.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(path);
                                        fileExists = f.exists();
                                    }

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {

                                    boolean fileExists = false;
                                    if (allowStreaming &&
                                        activity.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(path);
                                        fileExists = f.exists();
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the cacheItem fetched at the top of this
                                // iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when the policy allows it and
                                // the item is a downloadable non-stream.
                                if (enableDownload && state == CacheItem.CacheState.QUEUED)
                                {

                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }

                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {

                                    // A row marked PLAYING or STREAMING that is not the service's
                                    // current track of this list goes to STOPPED.
                                    if (!playingThis || !currentTrack)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current row takes its state from the service: playing and
                            // streaming give STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED, and any other state leaves it.
                            if (playingThis && currentTrack)
                            {
                                AudioCacheService cacheService = activity.audioCacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {

                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {

                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    cacheService.setStatus(uri, newState);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {

                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Same file checks as above, with no playback state sync since no service is
                    // bound.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n && !isCancelled()); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isAvailable(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached)
                                {

                                    boolean fileExists = false;
                                    if (allowStreaming &&
                                        activity.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(path);
                                        fileExists = f.exists();
                                    }

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {

                                    boolean fileExists = false;
                                    if (allowStreaming &&
                                        activity.audioCacheService != null &&
                                        (cacheItem.fileName != null && cacheItem.fileName.length() > 0))
                                    {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(path);
                                        fileExists = f.exists();
                                    }

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setCachedFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else
            {

                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;

                }
            }

            // Boxed because the raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();
            // Runs on the main thread; a cancelled task or no change leaves the rows as they are.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private void updatePlayerUi()
    {
        // Looked up on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The seek bar works only while the service is on this playlist; otherwise the player
            // shows the idle state.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {

                    int secs = audioService.getDuration();
                    seekBar.setMax(secs);

                    // The title is replaced only when no view is known yet, no title was set, or
                    // it shows no_track.
                    if (trackTitleView == null || currentTitle == null || currentTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    secs = audioService.getPosition();
                    // -1 from getPosition resets the bar and label to 0:00.
                    if (secs != -1)
                    {
                        seekBar.setProgress(secs);
                        setCurrentTime(TimeFormatter.format(secs));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    secs = audioService.getDuration();
                    if (secs != -1)
                    {
                        setTotalTime(TimeFormatter.format(secs));
                    }
                    else
                    {
                       setTotalTime("0:00");
                    }

                    // While playing, progressRunnable is posted one second later and then reposts
                    // itself.
                    if (audioService.isPlaying())
                    {

                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {

                    seekBar.setProgress(0);
                }

                // The listener is set again on each call; only user drags seek, and only on this
                // list, but the label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {

                            if (audioService != null)
                            {

                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                }
                );

                // The buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {

                // Idle state: disabled bar, 0:00 labels, no_track title, no blinking, rows
                // redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapt = recyclerView.getAdapter();
                if (adapt != null)
                    adapt.notifyDataSetChanged();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only for this playlist, so another list's playback shows the play button
        // here. Exactly one of the two buttons is visible.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup so comparisons with no_track work even when no view was
        // found.
        currentTitle = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);  
    }

    private void setCurrentTime(String currentTime)
    {

        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);  
    }

    private void setTotalTime(String totalTime)
    {

        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);  
    }

    private void savePlaylistState()
    {

        if (layoutManager != null)
        {
            // NO_POSITION, as when no row is fully visible, is saved as 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION)
                pos = 0;

            // Activity.getPreferences(int) is this activity's private file, separate from the
            // named file used for modes; commit writes synchronously.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {

                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Places a playlist built with only id, source, modes and owner as the manager's current one,
     * then asks the manager to fill it from the resource arrays and save it. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {

        Intent expandIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio219522_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio219522/playlist_698021_495624_219522";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio219522_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio219522_track_files);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio219522_track_titles);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio219522_track_descriptions);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio219522_track_types);
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219522_playlist.json");
        expandIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // Shows refresh progress, or records the request when the menu is not ready.
        updateRefreshMenu();

    }

    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            // The adapter is created once and afterwards only gets the new playlist, so the view
            // keeps its adapter.
            if (recyclerView.getAdapter() == null)
            {

                PlaylistAdapter adapt = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio219522);
                recyclerView.setAdapter(adapt);
            }
            else
            {

                PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapt != null)
                    adapt.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {

                // Scrolls back to the row saved by savePlaylistState; 0 when none was saved.
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {

                    layoutManager.scrollToPosition(index);
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                // Same autoplay rules as the service connection: start only a stopped service, or
                // one paused on another list.
                if (autoPlayTrack >= 0)
                {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {

                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    {

                        playTrack(0);
                    }
                }
                // Autoplay is cleared whenever a playlist and a bound service were present, even
                // if nothing started.
                autoPlay = false;
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter leads to an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent loadIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.action.LOAD", null,
            this, Audio219522_PlaylistManager.class);
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219522_playlist.json");
        loadIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(loadIntent);
    }

    // Hands the newly loaded playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's list does not match the old one, work goes on only if the
                // service's list is the same playlist as the new one; otherwise it returns without
                // touching the service.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service's own index is kept when it still points at the item being
                    // played; otherwise the item is found in the new list, first as an item, then
                    // by URI. Example: the played track moved from row 3 to 5, so indexOf gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null)
                        {
                            index = newPlaylist.indexOf(ai);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(ai.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index not found, -1, leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before being handed over.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the old one.
                boolean playingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // The modes are read from preferences first so the new list keeps the user's
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands results through its static current playlist; a null result
                // changes nothing.
                Playlist serverPlaylist = Audio219522_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null)
                {
                    playlist = serverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back so the file matches what is on screen.
                    savePlaylist();

                    if (playingSamePlaylist)
                    {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {

                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {

                // No saved list could be loaded, so the list is built by expanding the resources.
                expandPlaylist();
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as a load, but without saving here, since expandPlaylist asked the manager
                // to save after expanding; progress is hidden even if no list came back.
                boolean playingSamePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist serverPlaylist = Audio219522_PlaylistManager.getCurrentPlaylist();
                if (serverPlaylist != null)
                {
                    playlist = serverPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingSamePlaylist)
                    {

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                }

                hideRefreshProgress();
            }
            else if ("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error hides the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galrotia.lagupramukalengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.galrotia.lagupramukalengkap.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    private void applyThemeColors(int tintColor)
    {

        // -1 takes the text colour of the toolbar theme; if that style cannot be resolved,
        // activeColor keeps its previous value.
        if (tintColor == -1)
        {

            int styleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleResourceId != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, styleResourceId));
                activeColor = tintColor;
            }
        }
        else
        {

            activeColor = tintColor;
        }
        // Inactive starts as active, then becomes the theme's secondary text colour when the
        // toolbar style resolves.
        inactiveColor = activeColor;

        int styleResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleResourceId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainStyle(this, styleResourceId), activeColor);
        }

        // Play, pause, prev, next, title and both times take activeColor; shuffle and repeat start
        // with inactiveColor until their indicators are redrawn.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(activeColor);
        }
        
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Example: "Song" with album "A", artist "B", year "1999" gives "Song (A, B, 1999)"; with only
     * a year, "Song (1999)". A radio station adds a space and its URI; no title falls back to the
     * URI. The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem mi)
    {
        String nowPlayingText = "";

        if (mi != null)
        {
			String title = mi.title;
			if (title != null && title.length() > 0)
			{
				String album = mi.album;
				String artist = mi.artist;
				String year = mi.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				nowPlayingText = title;
				if (hasAlbum || hasArtist || hasYear)
				{

					nowPlayingText += " (";

					if (hasAlbum)
					{
						nowPlayingText = nowPlayingText + album;
						nowPlayingText = (hasArtist ? nowPlayingText + ", " + artist : nowPlayingText);
						nowPlayingText = (hasYear ? nowPlayingText + ", " + year : nowPlayingText);
					}
					else if (hasArtist)
					{
						nowPlayingText = nowPlayingText + artist;
						nowPlayingText = (hasYear ? nowPlayingText + ", " + year : nowPlayingText);
					}
					else
					{
						nowPlayingText = (hasYear ? nowPlayingText + year : nowPlayingText);
					}

					nowPlayingText += ")";
				}

				if (mi.isRadioStation())
				{

					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += mi.uri;
				}
			}
			else
			{

				String uri = mi.uri;
				if (uri != null && uri.length() > 0)
				{

					nowPlayingText = mi.uri;
				}
			}
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

	private static String getAnalyticsEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves OK and Cancel, told apart by buttonId; back or touching outside
        // goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Always clears startProgressWhenReady, so a menu created later does not show progress again.
     */
    private void hideRefreshProgress()
    {

        if (refreshMenuItem != null)
        {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Without a menu item yet, startProgressWhenReady records the request, and
     * onCreateOptionsMenu acts on it later.
     */
    private void updateRefreshMenu()
    {

        MenuItem refreshItem = refreshMenuItem;
        if (refreshItem != null)
        {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {

            startProgressWhenReady = true;
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.galrotia.lagupramukalengkap.Audio219522.PlaylistManager.action.SAVE", null,
            this, Audio219522_PlaylistManager.class);
        saveIntent.putExtra("com.galrotia.lagupramukalengkap.PlaylistManager.extra.FILENAME", "Audio219522_playlist.json");
        // The manager saves its static current playlist, so this list is placed there before the
        // SAVE intent starts.
        Audio219522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Bundle key for the pending track info item.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private int rotation = -1;

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String LAST_BAD7_HTML = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Inflated in onCreateDialog; null until the track info dialog is first built.
     */
    private View trackInfoView;
    /**
     * The track info values shown by the dialog; saved and restored with the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    private void playTrack(int pos)
    {

        if (playlist != null)
        {
            // The cursor moves first, even when nothing can be played below.
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter at pos; with no item or no service nothing is sent.
        AudioItem audioItem = (adapt != null ? (AudioItem)adapt.getItem(pos) : null);

        if (audioItem != null && audioService != null)
        {
            // Hands the list over, resets startPosition and autoplay, then sends PLAY with the
            // track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio219522.this, audioService.getClass());
            playIntent.putExtra("com.galrotia.lagupramukalengkap.extra.TRACK_INDEX", pos);
            startService(playIntent);

            // Cleared so setTrackTitle looks the view up again.
            trackTitleView = null;

            // Without a bound service, the same play intent is used for binding, and
            // onServiceConnected redraws the player.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // SHUFFLE reshuffles this list at once; SEQUENTIAL only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
        if (serviceList != null)
        {

            serviceList.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only when its order differs from ours; the same
                // shared object is not shuffled twice.
                if ((playlist != null ? !serviceList.hasSameOrder(playlist) : true))
                    serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Saved in the named file so getShuffleMode returns it later.
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_VALUE, shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        // The service gets the mode through setRepeatMode; this list only gets the field.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_VALUE, repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuff = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            // valueOf never returns null, so the fallbacks below run only when the preferences
            // file is missing; an unknown stored name throws.
            shuff = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_VALUE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuff == null)
        {

            if (playlist != null)
            {

                shuff = playlist.shuffleMode;
            }
            else if (audioService != null)
            {

                shuff = audioService.getShuffleMode();
            }
            else
            {

                shuff = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuff;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            // Same as for shuffle: with preferences present this returns the stored mode, or OFF
            // when none is stored.
            repeat = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_VALUE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeat == null)
        {

            if (playlist != null)
            {

                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {

                repeat = audioService.getRepeatMode();
            }
            else
            {

                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private SharedPreferences getPreferences()
    {
        // One named file shared by the screens that ask for this name.
        return getSharedPreferences("com.galrotia.lagupramukalengkap.AudioActivity", MODE_PRIVATE);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            // OFF shows the repeat icon in inactiveColor; ONE_TRACK shows the repeat-one icon;
            // ALL_TRACKS ends with activeColor, as the last setColorFilter replaces the earlier
            // one.
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            // SHUFFLE keeps the current icon and only tints it with activeColor.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Starts a CacheSyncTask that brings the cache states of the list up to date.
     */
    private void syncCache()
    {
        // An AsyncTask runs only once, so each sync creates a new task after cancelling the old
        // one.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void stopBlinking()
    {
        // Forces the label visible so blinking never leaves it hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and time label once a second and reposts itself only while the service
     * plays.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {

                if (seekBar != null)
                {
                    int seconds = audioService.getPosition();
                    // -1 sets the label to 0:00.
                    if (seconds != -1)
                    {
                        seekBar.setProgress(seconds);
                        setCurrentTime(TimeFormatter.format(seconds));
                    }
                    else
                    {
                        seekBar.setProgress(seconds);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {

                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Non-null while a track info lookup runs; the cancel paths stop it and set it to null.
     */
    TrackInfoTask infoTask;
    /**
     * Restored from the saved state and compared by hasNewUrl.
     */
    volatile String lastLoadedUrl;

    private boolean hasNewUrl(String url)
    {
        // Example: lastLoadedUrl "u1" and url "u2" give true; null url gives false.
        return url != null && !url.equals(lastLoadedUrl);
    }

    // Fills the track info fields from stream metadata
    private void fillStreamTrackInfo(AudioItem item, TrackResult result)
    {
        // Compared by identity with TrackResult.empty().
        if (result != null && result != TrackResult.empty())
        {
            String nl = System.getProperty("line.separator");

            trackInfoTitle = item.title;
            if (result.getSongTitle().length() > 0)
            {
                // The stream's song title follows the item title after a blank line.
                trackInfoTitle += nl + nl + result.getSongTitle();
            }

            trackInfoShoutcast = "";
            // Any non-zero status counts as online.
            trackInfoShoutcast += getString((result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + nl;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;

            trackInfoShoutcast = "";
        }

        // Stream info has no artist, album or year, so those sections are hidden.
        trackInfoArtist = "";

        trackInfoAlbum = "";

        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Ends the track info lookup.
     */
    void endTrackInfoLookup()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Turns the track info texts that are not set into empty ones.
     */
    void updateTrackInfoTextdata()
    {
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
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final TrackResult result)
    {
        // Cleared at once so no cancel path stops a finished lookup.
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            // Posted because this can be called from a task callback; removeDialog makes the next
            // progress dialog be built again.
            uiHandler.post(
                new Runnable()
                {
                    public void run()
                    {
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                        fillStreamTrackInfo(item, result);

                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG);

                        hasNewUrl(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private ProgressTracker cacheSession;
    /**
     * 24 × 60 × 60 × 1000.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Dialog ids for showDialog, onCreateDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_PERMISSIONS = 50;
}
